/*
 * An Android bound service that keeps a table of notifications, posts them through the system
 * notification manager, and persists the table and a few counters. Clients send Messages to its
 * Messenger to add a notification, clear everything, clear and stop, or switch server polling on
 * or off. A single scheduler thread calls onTick every five seconds. Each tick fires local type-0
 * notifications that are due and drops expired ones. At most once an hour, it also sends a request
 * whose parsed data drives the notifications registered for push types 1, 2 and 3. State is read
 * from SharedPreferences and a dictionary file on create and on each start, and written back after
 * changes and on destroy.
 */
package com.garsanex.android.common.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.widget.RemoteViews;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.SaveDictFiles;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NotificationService extends Service {
    private NotificationManager notificationManager;
    /**
     * Colon-separated event ids from the last server response; the next response is compared
     * against it to find new events, and an empty string means none are remembered.
     */
    protected String lastEventString;
    protected boolean pushEnabled;
    protected RequestManager client;
    /**
     * Numeric id of the most recent custom notify payload; while it is -1 the next payload is only
     * remembered, not shown.
     */
    protected int lastCustomNotifyId = -1;
    /**
     * Version code of the installed package, refreshed on each start; a larger server build
     * triggers the type-1 notification and then replaces this value.
     */
    protected int currentBuild;

    /**
     * Id of the type-0 notification currently posted, or -1; posting another type-0 cancels this
     * one first, so at most one is on screen.
     */
    protected int activeNotifyId = -1;

    // <notifyId, NotificationInfo>
    private ConcurrentHashMap<Integer, NotificationInfo> notifications;

    // <type, notifyId>
    private ConcurrentHashMap<Integer, Integer> pushNotifications;

    /**
     * Runs onTick on its own thread while messages arrive on the handler's thread, which is why
     * both tables are concurrent maps.
     */
    private ScheduledThreadPoolExecutor scheduler;


    /**
     * Not persisted, so after a restart it is 0 and the first tick with push enabled and push
     * types registered sends a request at once.
     */
    private long nextCheckTime;

    /**
     * Binder handed to clients in onBind; every Message sent through it is dispatched to
     * MessageHandler.
     */
    final Messenger messenger = new Messenger(new MessageHandler());

    public NotificationService() {
        Log.i("NotificationService", "ctor");

        // Both maps exist before onCreate because loadNotifications fills the first and may
        // replace the second.
        notifications = new ConcurrentHashMap<Integer, NotificationInfo>();
        pushNotifications = new ConcurrentHashMap<Integer, Integer>();
    }

    public void onCreate() {
        Log.i("NotificationService", "onCreate()");
        // Also called from onStartCommand, so stored entries are read again on each start and put
        // over entries with the same id.
        loadPrefs();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        client = new RequestManager(this);
        client.setSkipSignCheck(true);
        client.setSkipRandCheck(true);

        scheduler = new ScheduledThreadPoolExecutor(1);
        // First tick five seconds after creation, then every five seconds; with one thread, ticks
        // never overlap.
        scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                onTick();
            }
        }, 5000, 5000, TimeUnit.MILLISECONDS);

        super.onCreate();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("NotificationService", "onStartCommand()");
        // Stays -1 when the package lookup fails, so any positive server build counts as newer.
        currentBuild = getVersionCode();
        loadPrefs();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("NotificationService", "onBind()");
        return messenger.getBinder();
    }

    public void onDestroy() {
        Log.i("NotificationService", "onDestroy()");
        savePrefs();
        scheduler.shutdownNow();
        super.onDestroy();
    }


    protected void loadPrefs() {
        SharedPreferences settings = getSharedPreferences("NotifyServicePrefs", 0);
        // First-run defaults are no remembered events, no custom id and push disabled.
        lastEventString = settings.getString("mLastEventString", "");
        lastCustomNotifyId = settings.getInt("mLastCustomNotifyId", -1);
        pushEnabled = settings.getBoolean("mPushEnabled", false);

        loadNotifications();
    }

    private void loadNotifications() {
        HashMap<String, Object> data = SaveDictFiles.readDict(this, "notifications.sav");
        if (data != null) {
            // Expects the map type that saveNotifications writes under this key.
            ConcurrentHashMap<Integer, Integer> push = (ConcurrentHashMap<Integer, Integer>) data.get("mPushNotifications");
            if (push != null) {
                pushNotifications = push;
            }

            HashMap<Integer, HashMap<String, Object>> notifs = (HashMap<Integer, HashMap<String, Object>>) data.get("mNotifications");
            if (notifs != null) {
                // Each stored dict is rebuilt through NotificationInfo.fromMap; entries not in the
                // file remain in the table.
                for (int id : notifs.keySet()) {
                    HashMap<String, Object> dict = notifs.get(id);
                    notifications.put(id, NotificationInfo.fromMap(dict));
                }
            }

            Log.i("NotificationService", String.format("loaded %d notifications, %d push", notifications.keySet().size(), pushNotifications.keySet().size()));
        }
    }

    protected void savePrefs() {
        Log.i("NotificationService", "save()");
        SharedPreferences.Editor editor = getSharedPreferences("NotifyServicePrefs", 0).edit();
        // When the value is null, the key is not written and the previously stored string stays.
        if (lastEventString != null) {
            editor.putString("mLastEventString", lastEventString);
        }
        editor.putInt("mLastCustomNotifyId", lastCustomNotifyId);
        editor.putBoolean("mPushEnabled", pushEnabled);
        // commit writes synchronously; a failure is only logged, and the notification file is
        // still saved.
        boolean ok = editor.commit();
        if (!ok) {
            Log.e("NotificationService", "failed to save prefs!");
        }

        saveNotifications();
    }

    protected void saveNotifications() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        HashMap<Integer, HashMap<String, Object>> notifs = new HashMap<Integer, HashMap<String, Object>>();
        // Each entry is turned into a plain map keyed by its notify id so the file holds map data
        // rather than NotificationInfo objects.
        for (int id : notifications.keySet()) {
            NotificationInfo info = notifications.get(id);
            notifs.put(id, info.toMap());
        }

        data.put("mNotifications", notifs);
        data.put("mPushNotifications", pushNotifications);

        Log.i("NotificationService", String.format("saved %d notifications, %d push", notifs.keySet().size(), pushNotifications.keySet().size()));
        if (!SaveDictFiles.saveDict(this, data, "notifications.sav")) {
            Log.e(getClass().getSimpleName(), "failed to save notifs");
        }
    }

    protected void setPushEnabled(boolean val) {
        pushEnabled = val;
        if (pushEnabled) {
            // Enabling delays the first request by an hour: with now 1,000,000 ms, nextCheckTime
            // becomes 4,600,000. Disabling leaves it as is, and ticks simply stop requesting.
            nextCheckTime = System.currentTimeMillis() + (60*60*1000);
        }
        savePrefs();
    }

    protected void onTick() {
        fireDueNotifications();
    }

    /**
     * Returns the notify id that addNotification registered for a push type, or -1 if that type
     * was never registered.
     */
    protected int getPushNotifyId(int type) {
        Integer key = new Integer(type);
        Integer notifyId = pushNotifications.get(key);
        return (notifyId != null) ? notifyId.intValue() : -1;
    }

    protected int getVersionCode() {
        int versionCode = -1;

        try {
            String pkgName = getPackageName();
            versionCode = getPackageManager().getPackageInfo(pkgName, 0).versionCode;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Only ids present in the table are posted. For type 0, the previous active id is cancelled
     * before posting; if it is the same id, it is cancelled and then posted again.
     */
    protected void showNotification(int notifyId, Notification notification) {
        NotificationInfo info = notifications.get(notifyId);

        if (notification != null && info != null) {
            if (info.getType() == 0) {
                cancelNotification(activeNotifyId);
                activeNotifyId = notifyId;
            }
            notificationManager.notify(notifyId, notification);
        }
    }

    protected void cancelNotification(int notifyId) {
        // Negative ids are ignored, so cancelling an absent active notification (-1) does nothing.
        if (notifyId >= 0) {
            notificationManager.cancel(notifyId);

            if (notifyId == activeNotifyId) {
                activeNotifyId = -1;
            }
        }
    }

    protected void onBuildUpdate(HashMap<String, Object> data) {
        Integer key = new Integer(getPushNotifyId(1));
        NotificationInfo info = notifications.get(key);
        if (info != null) {
            Object obj = data.get("build");
            // Only an Integer build counts. For example, with currentBuild 41 a server value of 42
            // posts the notification and sets 42; a later 42 posts nothing.
            if (obj != null && obj instanceof Integer && ((Integer)obj > currentBuild)) {
                currentBuild = (Integer)obj;
                Notification notification = info.buildNotification(this);
                showNotification(key.intValue(), notification);
            }
        }
    }

    /**
     * Shows the server's notify payload through the type-3 entry. Title, text and id must all be
     * strings, and a non-numeric id parses to -1.
     */
    @SuppressWarnings("unchecked")
    protected void handleNotifyEvent(HashMap<String, Object> data) {
        Integer key = new Integer(getPushNotifyId(3));
        NotificationInfo info = notifications.get(key);
        if (info != null && data.containsKey("notify")) {
            try {
                String title = null;
                String text = null;
                String id = null;
                HashMap<String, Object> notifyInfo = (HashMap<String, Object>) data.get("notify");
                try {
                    title = (String) notifyInfo.get("title");
                    text = (String) notifyInfo.get("text");
                    id = (String) notifyInfo.get("id");
                }
                catch (ClassCastException ignored) {}

                if (id != null && title != null && text != null) {
                    int key2 = -1;
                    try {
                        key2 = Integer.parseInt(id);
                    }
                    catch (NumberFormatException ignored) {}

                    // Trace: with the stored id at -1, payload "7" is only stored; "8" then posts
                    // and stores 8; "8" again posts nothing. A lower id is stored too, so after
                    // "5" a later "6" posts.
                    if (lastCustomNotifyId != -1 && key2 > lastCustomNotifyId) {
                        info.setTitle(title);
                        info.setText(text);
                        Notification notification = info.buildNotification(this);
                        showNotification(key.intValue(), notification);
                    }
                    lastCustomNotifyId = key2;
                }
            }
            catch (ClassCastException ignored) {}
        }
    }

    /**
     * Joins the string ids in list order, skipping events without one: ids "a", none and "b" give
     * "a:b".
     */
    protected String joinIds(ArrayList<HashMap<String, Object>> events) {
        StringBuffer buf = new StringBuffer();
        boolean first = true;;
        for (HashMap<String, Object> event : events) {
            Object obj = event.get("id");
            if (obj instanceof String) {
                if (!first) {
                    buf.append(":");
                }
                else {
                    first = false;
                }
                buf.append((String) obj);
            }
        }
        return buf.toString();
    }

    /**
     * Finds the newest event whose id was not in the previous response, shows it through the
     * type-2 entry, then remembers the current ids.
     */
    @SuppressWarnings("unchecked")
    protected void handleEvents(HashMap<String, Object> data) {
        if (data.containsKey("events")) {
            ArrayList<HashMap<String, Object>> events;
            try {
                events = (ArrayList<HashMap<String, Object>>) data.get("events");
            }
            catch (ClassCastException ignored) {
                return;
            }
            // An empty list clears the memory, so every event in the next response counts as
            // unseen.
            if (events.size() == 0) {
                lastEventString = "";
            }
            else {
                if (lastEventString != null) {
                    StringTokenizer st = new StringTokenizer(lastEventString, ":");
                    ArrayList<String> existingEvents = new ArrayList<String>();
                    while (st.hasMoreElements()) {
                        String id = (String) st.nextElement();
                        existingEvents.add(id);
                    }

                    // Scans from the end and stops at the first unseen id, so at most one
                    // notification per response. With "a:b" remembered and events a, b, c, d, only
                    // d is shown.
                    for (int i = events.size() - 1; i >= 0; i--) {
                        HashMap<String, Object> event = events.get(i);
                        Object obj = event.get("id");

                        if ((obj instanceof String) && !existingEvents.contains((String) obj)) {
                            Integer key = new Integer(getPushNotifyId(2));
                            NotificationInfo info = notifications.get(key);
                            if (info != null) {
                                try {
                                    String text = (String) event.get("text");
                                    String title = (String) event.get("title");

                                    // A missing or empty title or text keeps the entry's earlier
                                    // title and text, but the notification is still posted.
                                    if (text != null && title != null && title.length() > 0 && text.length() > 0) {
                                        info.setTitle(title);
                                        info.setText(text);
                                    }
                                }
                                catch (ClassCastException ignored) {}

                                Notification notification = info.buildNotification(this);
                                showNotification(key.intValue(), notification);
                            }
                            break;
                        }
                    }
                }
                // Ids are remembered even when no type-2 entry is registered.
                lastEventString = joinIds(events);
            }
        }
    }

    /**
     * Returns false after a "stop" action has cleared everything and stopped the service, telling
     * the caller to skip the remaining handlers.
     */
    protected boolean handleActions(HashMap<String, Object> data) {
        if (data.containsKey("actions")) {
            ArrayList<String> actions = null;
            try {
                actions = (ArrayList<String>) data.get("actions");
            }
            catch (ClassCastException ignored) {}

            if (actions != null && actions.contains("stop")) {
                clearAll();
                stopSelf();
                return false;
            }
        }

        return true;
    }

    protected void requestAppInfo() {
        RequestManager.RequestListener listener = new RequestManager.RequestListener() {

            public void onProgress(ByteArrayOutputStream response) {
                return;
            }

            public void onRawResponse(int code, byte[] response) {
                // The body is decoded with the platform default charset before RequestManager
                // parses it.
                String serverResponse = new String(response);
                HashMap<String, Object> jsonResponse = client.parseResponse(code, serverResponse);

                if (jsonResponse != null && !jsonResponse.containsKey("error") && jsonResponse.containsKey("data") ) {
                    HashMap<String, Object> data = null;
                    try {
                        data = (HashMap<String, Object>)jsonResponse.get("data");
                    }
                    catch (ClassCastException ignored) {}

                    if (data != null) {
                        // Holding the service's monitor lets only one response at a time update
                        // the table and counters.
                        synchronized (NotificationService.this) {
                            // Actions run first so a stop prevents the other handlers. The final
                            // savePrefs stores the updated event string and custom id.
                            if (handleActions(data)) {
                                onBuildUpdate(data);

                                handleNotifyEvent(data);
                                handleEvents(data);
                                savePrefs();
                            }
                        }
                    }
                }
            }

            public void getUidList() {
                // Saves the current state through savePrefs.
                savePrefs();
            }

            public boolean isCancelled() {
                return false;
            }

        };

        // The request names the fields the handlers read: build, events and notify.
        client.requestPost("https://app.example/ep.php",
                "getAppInfo&params=build:version:events:notify",
                10000,
                1,
                listener
        );
    }

    /**
     * Drives local type-0 notifications, then decides whether to poll the server.
     */
    protected void fireDueNotifications() {
        long now = System.currentTimeMillis();
        ArrayList<Integer> toRemove = new ArrayList<Integer>();

        for (Integer id : notifications.keySet()) {
            NotificationInfo info = notifications.get(id);
            if (info == null) {
                continue;
            }

            if (info.getType() == 0) {
                // An unfired entry whose run date has passed is dropped unshown if its remove date
                // has also passed. Otherwise it is posted, and a positive period reschedules it:
                // with period 60000 it runs again at now + 60000 and stays unfired. Without a
                // period it is marked fired.
                if (!info.isFired()) {
                    if (info.getRunDate() <= now) {
                        if (info.getRemoveDate() > 0 && info.getRemoveDate() <= now) {
                            toRemove.add(id);
                            continue;
                        }
                        Notification notification = info.buildNotification(this);
                        showNotification(info.getNotifyId(), notification);
                        long period = info.getPeriod();
                        if (period > 0) {
                            info.setRunDate(now + period);
                        } else {
                            info.setFired(true);
                        }
                    }
                    continue;
                }

                // A fired entry with a remove date is cancelled and dropped once that date passes;
                // without one it is dropped at once, leaving its notification posted.
                if (info.getRemoveDate() > 0) {
                    if (info.getRemoveDate() <= now) {
                        cancelNotification(id.intValue());
                        toRemove.add(id);
                    }
                    continue;
                }
                toRemove.add(id);
            }
        }

        // Entries are collected during the scan and removed after it.
        for (Integer id : toRemove) {
            notifications.remove(id);
        }

        // Polling needs push enabled, the check time reached and at least one push type
        // registered; the next check is set an hour ahead whatever the response.
        if (pushEnabled && nextCheckTime <= now && pushNotifications.size() > 0) {
            requestAppInfo();
            nextCheckTime = now + (60*60*1000);
        }
    }

    protected void addNotification(Bundle data) {
        // The bundle's "notification" map is converted by NotificationInfo.fromMap; nothing is
        // added when it returns null.
        NotificationInfo info = NotificationInfo.fromMap((HashMap<String, Object>) data.get("notification"));
        if (info != null) {


            int type = info.getType();
            int notifyId = info.getNotifyId();

            // A non-zero type registers this id for that push type, replacing any earlier id of
            // the same type.
            if (type != 0) {
                pushNotifications.put(type, notifyId);
            }

            notifications.put(notifyId, info);
			
			// Optional RemoteViews are attached when present; an unparcelling failure is only
			// logged, and the entry is kept without them.
			try {
				RemoteViews rView = (RemoteViews) data.get("rView");
				if (rView != null)
					info.setRemoteViews(rView);
			}
			catch (BadParcelableException ex)
			{
				ex.printStackTrace();
			}

            // A type-0 entry that is already due fires now rather than on the next tick, up to
            // five seconds later.
            if (info.getRunDate() <= System.currentTimeMillis() && type == 0) {
                fireDueNotifications();
            }
        }
    }

    /**
     * Turns push off, cancels every posted notification, empties both tables and saves the empty
     * state so a later load finds nothing.
     */
    protected void clearAll() {
        pushEnabled = false;
        notificationManager.cancelAll();
        pushNotifications.clear();
        notifications.clear();
        savePrefs();
    }

    /**
     * Code 0 adds the notification in the bundle, 1 clears all, 2 clears and stops the service,
     * and 3 sets push from "enable" (default true); other codes go to Handler.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();

            switch (msg.what) {
                case 0:
                    if (data != null) {
                        addNotification(data);
                    }
                    break;

                case 1:
                    clearAll();
                    break;

                case 2:
                    clearAll();
                    stopSelf();
                    break;

                case 3:
                    setPushEnabled(data.getBoolean("enable", true));
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }


}
