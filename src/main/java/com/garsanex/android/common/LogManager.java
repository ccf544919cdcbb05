/*
 * Queues analytics events in memory, moves them into two on-disk lists, low and urgent, and posts
 * them to a remote endpoint in batches of at most thirty. logEvent stamps each event and calls
 * checkAndUpload, which a timer also calls every ten minutes. isNeedToUpload decides whether to
 * send, preUploadLogs drains the in-memory cache into the two file lists, and uploadLogs chains
 * batches through the request callbacks. The _isRun flag allows one upload chain at a time and is
 * cleared only in onLogsSent or onLogsSendError, which write the remaining lists back. init must
 * run once, with the game director's activity already present, before instance returns anything
 * but null.
 */
package com.garsanex.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class LogManager
{
    /**
     * Cap on low-priority events kept for upload; when it is exceeded, the oldest entries at the
     * head of the low list are dropped.
     */
    private static final int MAX_LOW_EVENTS_CAPACITY = 700;
    /**
     * Extra batches sent in one chain while urgent events remain; together with the first batch
     * this allows up to four requests.
     */
    private static final int MAX_ATTEMPTS_QTY = 3;
    /**
     * Batch size for one request, and also the count of stored low plus cached events that
     * triggers an upload.
     */
    private static final int UPLOAD_BARRIER = 30;
    /**
     * Seconds between timed checks, used as both the initial delay and the period.
     */
    private static final int UPLOAD_INTERVAL = 600;

    /**
     * Files for the three queues; each stores its list under the key "logs".
     */
    private static final String lowLogsFilename = "lowlogs.sav";
    private static final String urgentLogsFileName = "urgentlogs.sav";
    private static final String cachedLogsFilename = "cachedlogs.sav";

    private static volatile LogManager _instance;

    public static final String EVENT_LEVEL_UP = "elu";
    public static final String EVENT_QUEST_STARTED = "quest_started";
    public static final String EVENT_QUEST_FINISHED = "quest_finished";
    public static final String EVENT_GOLD_ITEM_BOUGHT = "egi";
    public static final String EVENT_MONEY_ITEM_BOUGHT = "money1_item_bought";
    public static final String EVENT_GOLD_ITEM_RECEIVED = "egr";
    public static final String EVENT_EXPEDITION_SCHEDULED = "event_expedition_scheduled";
    public static final String EVENT_EXPEDITION_STARTED = "event_expedition_started";
    public static final String EVENT_CLAN_SHOP_ITEM_BOUGHT = "clan_shop_item_bought";
    public static final String EVENT_FABRIC_WH_EXPAND_BOUGHT = "fabric_wh_expand_bought";
    public static final String EVENT_MASTER_PACK_BOUGHT = "variousStuffPack";
    public static final String EVENT_BIG_BF_REWARD_TAKEN = "big_black_friday_reward_taken";
    public static final String EVENT_WW_CRAFT = "ww_start_craft";
    public static final String EVENT_WW_OPEN_CASKET = "ww_open_bonus";
    public static final String EVENT_TUTOR_START = "tutorial_start";
    public static final String EVENT_TUTOR_FINISH = "tutorial_finish";
    public static final String EVENT_TUTOR_STEP = "tutorial_step";
    public static final String EVENT_DUMMY_PURCHASES_DONE = "event_purchases_dummy_done";
    public static final String EVENT_BUFF_APPLY = "buff_apply";
    public static final String EVENT_BOSS_CHEST_DROP = "event_boss_chest_drop";
    public static final String EVENT_BOSS_WEAPON_BOUGHT_MONEY2 = "event_boss_weapon_bought_money2";
    public static final String EVENT_BOSS_WEAPON_BOUGHT_MONEY1 = "event_boss_weapon_bought_money1";
    public static final String EVENT_BOSS_TOURIST_WEAPON_DROP = "event_boss_tourist_weapon_drop";
    public static final String EVENT_IDOL_DONATE_MONEY = "event_idol_donate_money";
    public static final String EVENT_MINIGAME_SCORE = "event_minigame_score";
    public static final String EVENT_BEACH_MINIGAME_FINISHED = "beach_minigame_finished";
    public static final String EVENT_MINIGAME_DAILY_REWARD_TAKEN = "beach_minigame_daily_reward_taken";
    public static final String EVENT_FREE_GOLD_BUTTON_CLICK = "button_click";
    public static final String EVENT_FREE_GOLD_BUTTON_VIDEO = "button_video";
    public static final String EVENT_FREE_GOLD_BUTTON_MORE_OFFERS = "button_more_offers";
    public static final String EVENT_FREE_GOLD_BANK_BUTTON = "free_gold_bank_button";
    public static final String EVENT_FREE_GOLD_BANK_VISITS = "bank_visits";
	public static final String EVENT_STELA_UPGRADED = "stela_upgrade";
    public static final String EVENT_FB_PURSUIT_REWARD_TAKEN = "event_fb_pursuit_reward_taken";
    public static final String EVENT_FB_PURSUIT_INVITE_SENT = "event_fb_pursuit_invite_sent";

    public static final String EVENT_ACTION_END = "eae";
    public static final String EVENT_ACTION_START = "eas";
    public static final String EVENT_ACTION_COMPLETED = "event_completed";
    public static final String EVENT_CONTEXT_PURCHASE_BUY = "context_purchase_buy";

    public static final String EVENT_CHESTPURSUIT = "event_pursuit";
    public static final String EVENT_RANDOM_CHEST_BOUGHT = "event_random_chest_bought";
    public static final String EVENT_RANDOM_CHEST_DROP = "event_random_chest_drop";
    public static final String EVENT_CHESTPURSUIT_CHEST_BOUGHT = "event_chestpursuit_chest_bought";
    public static final String EVENT_CHESTPURSUIT_TOTAL_MONEY2_FOR_ENERGYBAR = "event_chestpursuit_total_money2_for_energybar_refilling";
    public static final String EVENT_CHESTPURSUIT_POINTS_BOUGHT = "event_chestpursuit_points_bought";
    public static final String EVENT_CHESTPURSUIT_BUILDING_BUILT = "event_chestpursuit_building_built";
    public static final String EVENT_CHESTPURSUIT_TOTAL_WALKERS_CLICKED = "event_chestpursuit_total_walkers_clicked";

    public static final String ENCHANT_ACTION_INSTALL = "enchant_action_craft";
    public static final String ENCHANT_ACTION_CRAFT = "enchant_action_craft";
    public static final String ENCHANT_ACTION_CRAFT_SPEEDUP = "enchant_action_craft_speedup";

    public static final String EVENT_INAPP_BUILDING_SET = "event_innapp_building_set";
    public static final String EVENT_INAPP_BUILDING_BUY = "event_innapp_building_buy";

    public static final String EVENT_FB_REGISTERED  = "facebookRegistered";
    public static final String EVENT_FB_GROUP_VISITED = "communityVisited";

    public static final String EVENT_CHEAT_ACTIVITY = "cheatActivity";

    public static final String EVENT_ORIENTATION_START_PORTRAIT = "event_orientation_start_portrait";
    public static final String EVENT_ORIENTATION_CHANGED = "event_orientation_changed";
    public static final String EVENT_ORIENTATION_KEEP_ROTATION = "event_orientation_keep_rotation";

    private Context _context;
    /**
     * Id given to the next event; it is restored from shared preferences and written back only by
     * saveState, so ids continue across launches only as far as the last save.
     */
    private long _incrementId;
    private ScheduledThreadPoolExecutor _executor;
    /**
     * Events logged since the last upload began; urgent ones carry an isUrgent key until
     * preUploadLogs moves them.
     */
    private Vector<HashMap<String, Object>> _cachedLogs;
    /**
     * Set by setForceUploadFlag and consumed by the next isNeedToUpload, whether or not an upload
     * then starts.
     */
    private boolean _forceUpload;

    private String _appUrl;
    /**
     * Sizes of the on-disk low and urgent lists, kept in step by storeLowLogs and storeUrgentLogs
     * so that checks need not read the files.
     */
    private int _lowLogsCount;
    private int _urgentLogsCount;
    private RequestManager.RequestAdapter _currentRequestAdapter;
    /**
     * True from the moment preUploadLogs starts a chain until a callback ends it; both
     * isNeedToUpload and preUploadLogs check it.
     */
    private volatile boolean _isRun;

    /**
     * The counts are read from the files before the cache is filled, and pullOldLogs must run
     * after _cachedLogs is non-null because it appends to it. Shared preferences come from the
     * director's activity, not from the passed context.
     */
    private LogManager(Context context)
    {
        _context = context;

        setRelease(true);

        _forceUpload = false;

        _lowLogsCount = getLowLogs().size();
        _urgentLogsCount = getUrgentLogs().size();

        _cachedLogs = restoreCachedLogs();
        if (_cachedLogs == null)
            _cachedLogs = new Vector<HashMap<String, Object>>();

        pullOldLogs();

        SharedPreferences settings = CCDirector.sharedDirector().getActivity().getSharedPreferences("log_event_id", 0);
        _incrementId = settings.getLong("mIncrementId", 0);

        _isRun = false;

        // The first timed check fires only after UPLOAD_INTERVAL; uploads before then are started
        // from logEvent.
        scheduleCheckAndUpload();
    }

    /**
     * Later calls keep the first instance and ignore their context.
     */
    public static void init(Context context)
    {
        if (_instance == null)
            _instance = new LogManager(context);
    }

    public static LogManager instance()
    {
        return _instance;
    }

    /**
     * true selects the production endpoint over HTTPS, false selects the test endpoint over plain
     * HTTP; the constructor picks production.
     */
    public void setRelease(boolean value)
    {

        if (value)
		{
        	_appUrl = "https://events.example/ep.php";

		}
			else
        		_appUrl = "http://events-test.example/ep.php";
    }

    private void scheduleCheckAndUpload()
    {
        // Stops the previous timer so that reset does not leave two periodic tasks running.
        if (_executor != null)
        {
            try {
                _executor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        _executor = new ScheduledThreadPoolExecutor(1);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                checkAndUpload();
            }
        };

        // A single thread runs checkAndUpload, which is synchronized with logEvent on this object.
        _executor.scheduleAtFixedRate(task, UPLOAD_INTERVAL, UPLOAD_INTERVAL, TimeUnit.SECONDS);
    }

    /**
     * Merges events from two older save files, tmplogs.sav under tmpevents and logs.sav under
     * events, into the cache, deleting each file once read so its events are merged only once.
     */
    private void pullOldLogs()
    {
        HashMap<String, Object> dict;
        dict = SaveHelpers.readSaveDictFromPath(_context, "tmplogs.sav");
        if (dict != null)
        {
            ArrayList<HashMap<String, Object>> events = (ArrayList<HashMap<String, Object>>)dict.get("tmpevents");
            if (events != null)
                _cachedLogs.addAll(events);
            File file = new File(_context.getFilesDir(), "tmplogs.sav");
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        dict = SaveHelpers.readSaveDictFromPath(_context, "logs.sav");
        if (dict != null)
        {
            ArrayList<HashMap<String, Object>> events = (ArrayList<HashMap<String, Object>>)dict.get("events");
            if (events != null)
                _cachedLogs.addAll(events);
            File file = new File(_context.getFilesDir(), "logs.sav");
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs both from the timer thread and from logEvent; synchronization keeps a timed check from
     * interleaving with an event being added.
     */
    public synchronized void checkAndUpload()
    {
        if (isNeedToUpload())
        {
            preUploadLogs();
        }
    }

    private boolean isNeedToUpload()
    {
        // An upload starts when there are stored urgent entries, thirty or more low plus cached
        // events, a forced flag or a profile level of five or less, but only while no chain is
        // running. Example: 20 low on disk and 10 cached make 30, which meets UPLOAD_BARRIER.
        boolean toUpload = !_isRun
                && ((_urgentLogsCount > 0)
                || (UPLOAD_BARRIER <= _lowLogsCount + _cachedLogs.size())
                || _forceUpload
                || ServiceLocator.getProfileState().getLevel() <= 5); // Send Logs once for 10 minutes at first levels of gameplay
        // A cached urgent event also asks for an upload. This scan runs even while a chain is
        // running, in which case preUploadLogs returns at its _isRun check.
        if (!toUpload)
        {
            for (HashMap<String, Object> event : _cachedLogs)
                if (event.containsKey("isUrgent"))
                    toUpload = true;
        }
        _forceUpload = false;
        return toUpload;
    }

    /**
     * Only the cheat activity event counts as urgent.
     */
    public boolean eventIsUrgent(HashMap<String, Object> event)
    {
        String eventName = (String)event.get("name");
        if (eventName.equals(EVENT_CHEAT_ACTIVITY))
            return true;
        else
            return false;
    }

    private void preUploadLogs()
    {
        if (_isRun)
            return;

        // When offline nothing moves, and the cache is kept for a later check.
        if (!isOnline())
            return;

        // Set before any request, so the timer and logEvent do not start a second chain while this
        // one waits for its callbacks.
        _isRun = true;

        ArrayList<HashMap<String, Object>> low = getLowLogs();
        ArrayList<HashMap<String, Object>> urgent = getUrgentLogs();
        int newLoq = 0;
        // The isUrgent marker is stripped before an event joins the urgent list, so it is neither
        // sent nor stored; newLoq counts only the low events added now.
        for (HashMap<String, Object> event : _cachedLogs)
        {
            if (event.containsKey("isUrgent"))
            {
                event.remove("isUrgent");
                urgent.add(event);
            }
            else
            {
                newLoq++;
                low.add(event);
            }
        }
        // The cache is emptied in memory here; its file is rewritten by saveState in the
        // callbacks.
        _cachedLogs.clear();

        // Trims the low list from its oldest end. Example: 690 stored plus 20 new gives a
        // difference of 10, so the first 10 entries are removed and 700 remain.
        int difference = (_lowLogsCount + newLoq) - MAX_LOW_EVENTS_CAPACITY;
        if (difference > 0)
        {
            for (int i = 0; i < difference; i++)
            {
                if (!low.isEmpty())
                    low.remove(0);
            }
        }

        uploadLogs(low, urgent, 0);
    }

    protected void uploadLogs(final ArrayList<HashMap<String, Object>> low, final ArrayList<HashMap<String, Object>> urgent, final int attemptNumber)
    {
        // Urgent events take the first places in the batch, at most thirty of them.
        final ArrayList<HashMap<String, Object>> uForUpload = new ArrayList<HashMap<String, Object>>(Math.min(UPLOAD_BARRIER, urgent.size()));
        for (int i = 0; i < UPLOAD_BARRIER && i < urgent.size(); i++)
            uForUpload.add(urgent.get(i));

        // Low-priority events fill the rest of one upload batch
        final ArrayList<HashMap<String, Object>> lowforUpload = new ArrayList<HashMap<String, Object>>(UPLOAD_BARRIER - uForUpload.size() + 1);
        // Example: 5 urgent and 100 low events give a batch of 5 urgent followed by 25 low.
        int currentCounter = uForUpload.size();
        for (int i = 0; i < low.size() && currentCounter < UPLOAD_BARRIER; i++, currentCounter++)
            lowforUpload.add(low.get(i));

        Gson gson = new Gson();
        // uForUpload now holds the whole batch, urgent first; onLogsSent relies on this when it
        // removes the sent items from both lists.
        uForUpload.addAll(lowforUpload);
        String json = gson.toJson(uForUpload);

        // The adapter captures the full lists and this attempt number, so each callback continues
        // the same chain.
        _currentRequestAdapter = new RequestManager.RequestAdapter() {
            @Override
            public void onSuccess(int status, byte[] response)
            {
                onLogsSent(low, urgent, lowforUpload, uForUpload, attemptNumber);
            }

            @Override
            public void onFailure() {
                onLogsSendError(low, urgent);
            }
        };

        // The batch is sent as a JSON array appended to the sendEvents request body.
        RequestManager.instance().sendPostRequest(_appUrl, "sendEvents&json=" + json, 15000, 1, _currentRequestAdapter);
    }

    /**
     * On failure nothing is removed: both lists, including the batch just tried, are written back
     * and the chain ends, so the next check retries them.
     */
    private void onLogsSendError(final ArrayList<HashMap<String, Object>> low, final ArrayList<HashMap<String, Object>> urgent) {
        _currentRequestAdapter = null;
        storeLowLogs(low);
        storeUrgentLogs(urgent);
        saveState();
        _isRun = false;
    }

    private void onLogsSent(final ArrayList<HashMap<String, Object>> low, final ArrayList<HashMap<String, Object>> urgent, final ArrayList<HashMap<String, Object>> lowforUpload, final ArrayList<HashMap<String, Object>> uForUpload, final int attemptNumber) {
        // Sent events leave both lists. Remaining urgent events are sent in another batch while
        // attemptNumber is below MAX_ATTEMPTS_QTY, and each such batch is again topped up with low
        // events.
        low.removeAll(lowforUpload);
        urgent.removeAll(uForUpload);

        _currentRequestAdapter = null;

        if ((urgent.size() > 0) && (attemptNumber < MAX_ATTEMPTS_QTY))
            uploadLogs(low, urgent, attemptNumber + 1);
        else
        {
            // Whatever remains, including urgent events left after the attempt limit, goes back to
            // disk for the next check.
            storeLowLogs(low);
            storeUrgentLogs(urgent);
            saveState();
            _isRun = false;
        }
    }

    /**
     * Rewrites the whole file and sets the count from the list written, so the count matches the
     * file.
     */
    private void storeLowLogs(ArrayList<HashMap<String, Object>> logs)
    {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("logs", logs);
        SaveHelpers.saveDictToPath(_context, dict, lowLogsFilename);
        _lowLogsCount = logs.size();
    }

    /**
     * Returns an empty list when the file cannot be read, as on first launch.
     */
    private ArrayList<HashMap<String, Object>> getLowLogs()
    {
        HashMap<String, Object> dict = SaveHelpers.readSaveDictFromPath(_context, lowLogsFilename);
        if (dict != null)
            return (ArrayList<HashMap<String, Object>>)dict.get("logs");
        else
        {
            return new ArrayList<HashMap<String, Object>>(3);
        }
    }

    private void storeUrgentLogs(ArrayList<HashMap<String, Object>> logs)
    {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("logs", logs);
        SaveHelpers.saveDictToPath(_context, dict, urgentLogsFileName);
        _urgentLogsCount = logs.size();
    }

    private ArrayList<HashMap<String, Object>> getUrgentLogs()
    {
        HashMap<String, Object> dict = SaveHelpers.readSaveDictFromPath(_context, urgentLogsFileName);
        if (dict != null)
            return (ArrayList<HashMap<String, Object>>)dict.get("logs");
        else
        {
            return new ArrayList<HashMap<String, Object>>(3);
        }
    }

    /**
     * Stores the cache under "logs" in cachedlogs.sav; restoreCachedLogs reads it back as a Vector
     * at startup.
     */
    private void storeCachedLogs(Vector<HashMap<String, Object>> logs)
    {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("logs", logs);
        SaveHelpers.saveDictToPath(_context, dict, cachedLogsFilename);
    }

    private Vector<HashMap<String, Object>> restoreCachedLogs()
    {
        HashMap<String, Object> dict = SaveHelpers.readSaveDictFromPath(_context, cachedLogsFilename);
        if (dict != null)
            return (Vector<HashMap<String, Object>>)dict.get("logs");
        else
        {
            return new Vector<HashMap<String, Object>>(3);
        }
    }

    /**
     * Returns true only if an active network is connected or connecting; any exception, such as
     * when there is no active network, yields false.
     */
    public boolean isOnline()
    {
        boolean result = false;
        try
        {
            ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            if (netInfo.isConnectedOrConnecting())
                result = true;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Writes the cache and the next event id; commit writes the preferences synchronously.
     */
    public void saveState()
    {
        storeCachedLogs(_cachedLogs);

        SharedPreferences settings = CCDirector.sharedDirector().getActivity().getSharedPreferences("log_event_id", 0);
        SharedPreferences.Editor ed = settings.edit();
        ed.putLong("mIncrementId", _incrementId);
        ed.commit();
    }

    /**
     * Empties all three files, which also sets both counts to zero, and restarts the timer. The
     * reset id reaches preferences only at the next saveState.
     */
    public void reset()
    {
        storeLowLogs(new ArrayList<HashMap<String, Object>>(0));
        storeUrgentLogs(new ArrayList<HashMap<String, Object>>(0));
        storeCachedLogs(new Vector<HashMap<String, Object>>(0));

        _cachedLogs.clear();
        _incrementId = 0;
        _currentRequestAdapter = null;

        scheduleCheckAndUpload();
    }

    /**
     * Arguments are read as key, value pairs. Example: ("a", 1, "b", 2) gives {a=1, b=2}; a pair
     * whose key is not a String is skipped, and an odd argument count drops every pair.
     */
    public void logEvent(String name, Object ... params)
    {

        HashMap<String, Object> paramsDict = new HashMap<String, Object>();
        if (params != null && params.length % 2 == 0)
        {
            int count = params.length / 2;
            for (int i = 0; i < count; ++i)
            {
                Object key = params[i * 2];
                if (key instanceof String)
                    paramsDict.put((String)key, params[i * 2 + 1]);
            }
        }

        logEvent(name, paramsDict);
    }

    /**
     * Adds name, id and time to the caller's map itself, so the map must be mutable; any keys
     * named name, eventId or date are replaced.
     */
    public synchronized void logEvent(String name, HashMap<String, Object> params)
    {
        params.put("name", name);
        params.put("eventId", _incrementId);
        params.put("date", (long) TimeSource.timeStatic());

        _incrementId++;

        if (eventIsUrgent(params))
            params.put("isUrgent", true);

        _cachedLogs.add(params);

        // An urgent event makes checkAndUpload find its marker in the cache and try to upload at
        // once.
        checkAndUpload();
    }

    /**
     * Reads the disk lists fresh and prints them, then the cache, at verbose level.
     */
    public void showEventsInLogCat()
    {
        ArrayList<HashMap<String, Object>> uForUpload = getUrgentLogs();
        ArrayList<HashMap<String, Object>> lowforUpload = getLowLogs();

        Log.v("LogManager", "Urgent");
        for (int i = 0; i < uForUpload.size(); i++)
        {
            Log.v("LogManager", uForUpload.get(i).toString());
        }
        Log.v("LogManager", "Low");
        for (int i = 0; i < lowforUpload.size(); i++)
        {
            Log.v("LogManager", lowforUpload.get(i).toString());
        }

        Log.v("LogManager", "Cached");
        for (int i = 0; i < _cachedLogs.size(); i++)
        {
            Log.v("LogManager", _cachedLogs.get(i).toString());
        }
    }

    /**
     * Takes effect at the next check only.
     */
    public void setForceUploadFlag()
    {
        _forceUpload = true;
    }

    public void logTutorStep(int step)
    {//tutorial_step
        // logEvent replaces this date with its own when it stamps the map.
        long date = System.currentTimeMillis() / 1000;
        logEvent(LogManager.EVENT_TUTOR_STEP, "date", date, "step_number", step);        
    }

    /**
     * Logs an event named after the given state.
     */
    public void logTutorState(String state){
        long time = System.currentTimeMillis() / 1000;
        logEvent(state, "date", time);
    }

    public void onDestroy()
    {

    }

}
