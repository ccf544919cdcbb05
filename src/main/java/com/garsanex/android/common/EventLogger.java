/*
 * Buffers analytics events and uploads them as JSON in batches of at most 30. New events sit in
 * pendingEvents, which persist writes to cachedlogs.sav. At send time they are moved into the
 * lowlogs.sav and urgentlogs.sav lists, which keep each event until an upload gets a response.
 * addEvent stamps each event and calls flushIfNeeded, which a single-thread scheduler also runs
 * every 600 seconds; shouldSend decides, sendPending sorts and trims, and sendEvents posts a batch
 * and chains more while urgent events remain. init must run before getInstance returns non-null,
 * and construction needs the cocos2d director's activity.
 */
package com.garsanex.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.google.gson.Gson;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unchecked")
public class EventLogger
{
    /**
     * These counts mirror the list sizes last written by saveLowLogs and saveUrgentLogs, so
     * shouldSend can decide without reading files.
     */
    private int lowLogCount;
    private int urgentLogCount;
	private ScheduledThreadPoolExecutor mSheduler;
    private Vector<HashMap<String, Object>> pendingEvents;
    private Context mContext;
    /**
     * Set by sendPending and cleared only when an upload cycle ends in onSendFailed or in
     * onSendSucceeded's final branch. It is volatile because the scheduler thread also reads it.
     */
    private volatile boolean sending;
    /**
     * Increments once per event. persist stores it under mIncrementId in the "log_event_id"
     * preferences, and the constructor restores it from there.
     */
    private long eventIdCounter;
    private static volatile EventLogger instance;
    private RequestManager.CancellableRequestListener pendingRequest;
    /**
     * A one-shot flag: shouldSend clears it on every call, whatever that call decides.
     */
    private boolean forceSend;
    private String endpointUrl;

    /**
     * Only the first call creates the logger; later calls, even with another context, change
     * nothing.
     */
    public static void init(Context context)
    {
        if(instance == null)
        {
            instance = new EventLogger(context);
        }
    }

    public static EventLogger getInstance()
    {
        return instance;
    }

    private EventLogger(Context context)
    {
        mContext = context;

        setTestServer(true);

        forceSend = false;

        lowLogCount = loadLowLogs().size();
        urgentLogCount = loadUrgentLogs().size();

        // loadCachedLogs returns null when cachedlogs.sav exists but has no "logs" entry, which is
        // why a fresh Vector is substituted.
        pendingEvents = loadCachedLogs();
        if(pendingEvents == null) 
            pendingEvents = new Vector<HashMap<String, Object>>();

        loadSavedLogs();
        
        SharedPreferences sp = org.cocos2d.nodes.CCDirector.sharedDirector().getActivity().getSharedPreferences("log_event_id", Context.MODE_PRIVATE);
        eventIdCounter = sp.getLong("mIncrementId", 0);

        sending = false;

        // The first scheduled check runs 600 seconds after construction; earlier sends happen only
        // through addEvent.
        rescheduleFlush();
    }

    public void setTestServer(boolean flag) {
        endpointUrl = flag ? "http://events.primary.example/ep.php" : "http://events.secondary.example/ep.php";
    }

    /**
     * Any previous executor is shut down first, so reset leaves exactly one periodic flush
     * running.
     */
    private void rescheduleFlush()
    {
		if(mSheduler != null)
		{
			try
            {
				mSheduler.shutdownNow();
			}
            catch (Exception e)
            {
				e.printStackTrace();
			}
		}
		
		mSheduler = new ScheduledThreadPoolExecutor(1);

        mSheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
                flushIfNeeded();
			}
		}, 600, 600, TimeUnit.SECONDS);
	}
    
    /**
     * Merges events from tmplogs.sav (key "tmpevents") and logs.sav (key "events") into
     * pendingEvents. Each file that was read is deleted so its events are imported only once.
     */
    private void loadSavedLogs()
    {
    	HashMap<String, Object> tmplogs = SaveDictFiles.readDict(mContext, "tmplogs.sav");
    	if(tmplogs != null)
    	{
    		ArrayList<HashMap<String, Object>> evs = (ArrayList<HashMap<String, Object>>)tmplogs.get("tmpevents");
    		if(evs != null)
    		{
    			pendingEvents.addAll(evs);
    		}
    		
    		File f = new File(mContext.getFilesDir(), "tmplogs.sav");
    		try {
    			f.delete();
    		}
            catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	HashMap<String, Object> logs = SaveDictFiles.readDict(mContext, "logs.sav");
    	if(logs != null)
    	{
    		ArrayList<HashMap<String, Object>> evs = (ArrayList<HashMap<String, Object>>)logs.get("events");
    		if(evs != null)
    		{
    			pendingEvents.addAll(evs);
    		}
    		
    		File f = new File(mContext.getFilesDir(), "logs.sav");
    		try {
    			f.delete();
    		}
            catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }

    /**
     * Synchronized because it runs both on callers of addEvent and on the scheduler thread.
     */
    public synchronized void flushIfNeeded()
    {
        if(shouldSend())
        {
            sendPending();
        }
    }

    /**
     * Sending is wanted when urgent events are on file, when saved low events plus pending ones
     * reach 30 (for example 25 + 5), when forced, or when the user's level is 5 or below. The scan
     * for pending "isUrgent" events runs even while sending is true; sendPending's own guard then
     * stops the upload.
     */
    private boolean shouldSend()
    {
        boolean shouldSend = (!sending && (urgentLogCount > 0
             || (lowLogCount + pendingEvents.size()>= 30) 
             || forceSend
             || ServiceLocator.getUserProfile().getLevel() <= 5));

        if(!shouldSend)
        {
            for (HashMap<String, Object> event : pendingEvents) {
                if(event.containsKey("isUrgent"))
                    shouldSend = true;
            }
        }

        forceSend = false;

        return shouldSend;
    }

    /**
     * Only an event named "cheatActivity" is treated as urgent.
     */
    public boolean isCheatEvent(HashMap<String, Object> event)
    {
        String name = (String)event.get("name");
        if(name.equals("cheatActivity"))
            return true;
        return false;
    }

    private void sendPending()
    {
        if(sending)
            return;
        // Without a network the events stay in pendingEvents and sending stays false, so a later
        // check retries.
        if(!isNetworkAvailable())
            return;

        sending = true;

        final ArrayList<HashMap<String, Object>> lowLogs = loadLowLogs();
        final ArrayList<HashMap<String, Object>> urgentLogs = loadUrgentLogs();

        int savedEventsCount = 0;

        // The "isUrgent" marker is stripped before the event moves to the urgent list, so it is
        // neither uploaded nor stored.
        for (HashMap<String, Object> item : pendingEvents) {
            if(item.containsKey("isUrgent"))
            {
                item.remove("isUrgent");
                urgentLogs.add(item);
            }
            else
            {
                ++savedEventsCount;
                lowLogs.add(item);
            }
        }
        pendingEvents.clear();

        // The low list is capped at 700 by dropping the oldest entries from the front. For
        // example, with 690 saved and 20 new events, overCount is 10 and the first 10 entries are
        // removed.
        if(lowLogCount + savedEventsCount > 700)
        {
            int overCount = lowLogCount + savedEventsCount - 700;
            for(int i = 0; i < overCount; ++i)
            {
                if(!lowLogs.isEmpty())
                    lowLogs.remove(0);
            }
        }

        sendEvents(lowLogs, urgentLogs, 0);
    }

    /**
     * Each batch takes up to 30 urgent events first and fills the remaining slots with low events.
     * With 12 urgent and 50 low events, the batch holds all 12 urgent and the first 18 low, since
     * j runs from 12 to 29.
     */
    protected void sendEvents(final ArrayList<HashMap<String, Object>> lowLogs, final ArrayList<HashMap<String, Object>> urgentLogs, final int attempt)
    {
        final int maxEventsPerRequest = 30;

        final ArrayList<HashMap<String, Object>> urgentArray = new ArrayList<HashMap<String, Object>>(Math.min(maxEventsPerRequest, urgentLogs.size()));
        for(int i = 0; i < maxEventsPerRequest && i < urgentLogs.size(); ++i)
            urgentArray.add(urgentLogs.get(i));

        final ArrayList<HashMap<String, Object>> lowArray = new ArrayList<HashMap<String, Object>>(maxEventsPerRequest - urgentArray.size() + 1);
        for(int i = 0, j = urgentArray.size(); i < lowLogs.size() && j < maxEventsPerRequest; ++i, ++j)
            lowArray.add(lowLogs.get(i));

        Gson nn = new Gson();
        // After this, urgentArray holds the whole batch, low items included, and it is what gets
        // serialized and later removed.
        urgentArray.addAll(lowArray);
        final String jsonEventStr = nn.toJson(urgentArray);

        // Any raw response counts as success, whatever the response code. getUidList is the
        // callback this listener treats as failure.
        pendingRequest = new RequestManager.CancellableRequestListener()
        {
            @Override
            public void onRawResponse(int responseCode, byte[] bytes) {
                onSendSucceeded(lowLogs, urgentLogs, lowArray, urgentArray, attempt);
            }

            @Override
            public void getUidList()
            {
                onSendFailed(lowLogs, urgentLogs);
            }
        }; 

        // The body is the literal "sendEvents&json=" followed by the JSON array.
        String params = "sendEvents&json=" + jsonEventStr;
        RequestManager.getInstance().requestPost(endpointUrl, params, 15000, 1, pendingRequest);
    }

    /**
     * Both full lists are written back, so no event from this cycle is lost. persist also saves
     * events added to pendingEvents since it was cleared.
     */
    private void onSendFailed(final ArrayList<HashMap<String, Object>> lowLogs, final ArrayList<HashMap<String, Object>> urgentLogs)
    {
        pendingRequest = null;
        
        saveLowLogs(lowLogs);
        saveUrgentLogs(urgentLogs);
        persist();
        sending = false;
    }

    /**
     * removeAll matches entries by map equality, so events are removed by content. Requests are
     * chained only while urgent events remain, for attempts 0 through 3 at most, so one flush
     * makes at most four requests; other low events wait for the next flush.
     */
    private void onSendSucceeded(ArrayList<HashMap<String, Object>> lowLogs, ArrayList<HashMap<String, Object>> urgentLogs, ArrayList<HashMap<String, Object>> lowArray, ArrayList<HashMap<String, Object>> urgentArray, int attempt)
    {
        lowLogs.removeAll(lowArray);
        urgentLogs.removeAll(urgentArray);
        
        pendingRequest = null;

        if(urgentLogs.size() > 0 && attempt < 3)
        {
            sendEvents(lowLogs, urgentLogs, attempt + 1);
        }
        else
        {
            saveLowLogs(lowLogs);
            saveUrgentLogs(urgentLogs);

            persist();
            sending = false;
        }
    }

    private void saveLowLogs(ArrayList<HashMap<String, Object>> lowLogs)
    {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("logs", lowLogs);
        SaveDictFiles.saveDict(mContext, res, "lowlogs.sav");

        // Keeping the count in step with the file is what lets shouldSend and the 700 cap work
        // without reading the file.
        lowLogCount = lowLogs.size();
    }

    /**
     * If no file exists, an empty list is returned. A file without a "logs" entry yields null.
     */
    private ArrayList<HashMap<String, Object>> loadLowLogs()
    {
        HashMap<String, Object> res = SaveDictFiles.readDict(mContext, "lowlogs.sav");

        if(res != null)
            return (ArrayList<HashMap<String, Object>>)res.get("logs");

        return new ArrayList<HashMap<String, Object>>(3);
    }

    private void saveUrgentLogs(ArrayList<HashMap<String, Object>> urgentLogs)
    {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("logs", urgentLogs);
        SaveDictFiles.saveDict(mContext, res, "urgentlogs.sav");

        urgentLogCount = urgentLogs.size();
    }

    private ArrayList<HashMap<String, Object>> loadUrgentLogs()
    {
        HashMap<String, Object> res = SaveDictFiles.readDict(mContext, "urgentlogs.sav");

        if(res != null)
            return (ArrayList<HashMap<String, Object>>)res.get("logs");

        return new ArrayList<HashMap<String, Object>>(3);
    }

    private void saveCachedLogs(Vector<HashMap<String, Object>> cachedLogs)
    {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("logs", cachedLogs);
        SaveDictFiles.saveDict(mContext, res, "cachedlogs.sav");
    }

    private Vector<HashMap<String, Object>> loadCachedLogs()
    {
        HashMap<String, Object> res = SaveDictFiles.readDict(mContext, "cachedlogs.sav");

        if(res != null)
            return (Vector<HashMap<String, Object>>)res.get("logs");

        return new Vector<HashMap<String, Object>>(3);
    }

    /**
     * Any exception gives false, including the case where Android reports no active network and
     * getActiveNetworkInfo returns null.
     */
    public boolean isNetworkAvailable()
    {
        boolean res = false;

        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            res = connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
        }
        catch (Exception e)
        {
        }

        return res;
    }

    public void onPause()
    {

    }

    /**
     * Saves pendingEvents and the event counter. The low and urgent files are written separately
     * by the send callbacks.
     */
    public void persist()
    {
        saveCachedLogs(pendingEvents);

        SharedPreferences sp = org.cocos2d.nodes.CCDirector.sharedDirector().getActivity().getSharedPreferences("log_event_id", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong("mIncrementId", eventIdCounter);
        edit.commit();
    }

    /**
     * Empties the three stores and the counter, and restarts the timer. The zeroed counter reaches
     * preferences only at the next persist.
     */
    public void reset()
    {
        saveLowLogs(new ArrayList<HashMap<String, Object>>(0));
        saveUrgentLogs(new ArrayList<HashMap<String, Object>>(0));
        saveCachedLogs(new Vector<HashMap<String, Object>>(0));

        pendingEvents.clear();

        eventIdCounter = 0;
        
        pendingRequest = null;
        
        rescheduleFlush();
    }

    /**
     * Parameters are read as key/value pairs. An odd count drops them all, so logEvent("x", "a",
     * 1, "b") records only the stamped fields. Pairs with a non-String key are skipped.
     */
    public void logEvent(String name, Object ... parameters)
    {
        HashMap<String, Object> eventParams = new HashMap<String, Object>();
        if(parameters != null && parameters.length % 2 == 0)
        {
            for (int i = 0; i < parameters.length / 2; ++i)
            {
                Object key = parameters[i * 2];
                if (key instanceof String)
                {
                    eventParams.put((String) key, parameters[i * 2 + 1]);
                }
            }
        }

        addEvent(name, eventParams);
    }

    /**
     * Mutates the caller's map. Caller-supplied "name", "eventId" and "date" are overwritten, so
     * the "date" that logTutorialStep passes is replaced by GameTimer's time.
     */
    public synchronized void addEvent(String name, HashMap<String, Object> parameters)
    {
        parameters.put("name", name);
        parameters.put("eventId", eventIdCounter++);
        parameters.put("date", (long)GameTimer.getCurrentTime());
        if(isCheatEvent(parameters))
            parameters.put("isUrgent", true);

        pendingEvents.add(parameters);

        flushIfNeeded();
    }

    /**
     * Does not send by itself; the next flushIfNeeded call, from addEvent or the timer, sees the
     * flag.
     */
    public void markForceSend()
    {
        forceSend = true;
    }

    public void logTutorialStep(int step)
    {
        logEvent("tutorial_step", "date", System.currentTimeMillis() / 1000, "step_number", step);
    }
}
