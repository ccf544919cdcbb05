/*
 * Lets an activity schedule local notifications by sending messages to a separately running
 * notification service over a bound Messenger. connect starts and binds the service; when the
 * connection arrives, the messenger is stored and a cancel-all message is sent at once. While
 * messenger is null, every show, cancel and enable request is dropped without error. Each show
 * method builds a NotificationInfo, and scheduleInfo stamps absolute times, a policy number and a
 * per-instance sequence id on it before sending it as a what 0 message. The public schedule and
 * set methods only forward to these, and pickRandomEntry returns a random entry for a key from a
 * plist config.
 */
package com.garsanex.android.common.notify;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import com.garsanex.android.island.R;
import com.garsanex.android.island.util.CheckFileSum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.cocos2d.utils.PlistParser;

public class NotificationHelper
{
    private Activity activity;
    private Messenger messenger;
    /**
     * Stamped as the notify id on each scheduled message and then incremented; it starts at 0 for
     * every helper instance and is not stored anywhere.
     */
    private int sequenceNumber = 0;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // This will be called when the service bind is successful.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            messenger = new Messenger(service);

            // Sending cancel-all here, not in connect, matters because cancelAll drops its message
            // while messenger is still null.
            cancelAll();
        }

        // This will be called when service crashes.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // From here on, sends are dropped until a later bind delivers a new binder.
            messenger = null;
            Log.v("NotificationHelper", "Service disconnected!");
        }
    };

    public NotificationHelper(Activity activity)
    {
        super();

        this.activity = activity;
    }

    public static int notificationIcon()
    {
        return R.drawable.icon_notification;
    }

    public void bind()
    {
        connect();
    }

    public void unbind()
    {
        disconnect();
    }

    public void enablePush(boolean newValue)
    {
        setEnabled(newValue);
    }

    public HashMap <String, Object> getNotificationByType(String type)
    {
        return pickRandomEntry(type);
    }

    /**
     * The wrappers pass tickerText on as the info key and icon as its notificationId, so these
     * arguments change meaning on the way down.
     */
    public void scheduleLocalNotification(String tickerText, int icon, String title, String text, long startAfter)
    {
        showDelayed(tickerText, icon, title, text, startAfter);
    }

    public void scheduleLocalNotification(String tickerText, int icon, String title, String text, long startAfter, long showFor)
    {
        showWithExpiry(tickerText, icon, title, text, startAfter, showFor);
    }

    public void scheduleLocalNotificationPeriod(String tickerText, int icon, String title, String text, long startAfter, long intervalTime)
    {
        showRepeating(tickerText, icon, title, text, startAfter, intervalTime);
    }

    public void setNewVerNotification(String tickerText, int icon, String title, String text)
    {
        showUpdatePrompt(tickerText, icon, title, text);
    }

    public void setCustomNotification(String tickerText, int icon, String title, String text)
    {
        showNotice(tickerText, icon, title, text);
    }

    public void setEventNotification(String tickerText, int icon, String title, String text)
    {
        showAlert(tickerText, icon, title, text);
    }

    public void connect()
    {
        Intent serviceIntent = new Intent(activity, NotificationService.class);
        activity.startService(serviceIntent);
        // Bind flags are 0, without BIND_AUTO_CREATE, so the binding does not create the service;
        // the startService call before it is what brings the service up and keeps it running after
        // unbinding.
        activity.bindService(serviceIntent, serviceConnection, 0);
    }

    public void disconnect()
    {
        // Only unbinds once onServiceConnected has run; before that, or after a service crash has
        // cleared messenger, nothing is unbound.
        if(messenger != null)
        {
            activity.unbindService(serviceConnection);
            messenger = null;
        }
    }

    private NotificationInfo createInfo(String key, int notificationId, RemoteViews rView, String title, String text)
    {
        NotificationInfo info = new NotificationInfo(key, notificationId, rView, title, text);
        info.setActionType(0);
        // Action type 0 carries this app's package name as its parameter; showUpdatePrompt sets
        // type 1 with a market URI instead.
        info.setActionParam(this.activity.getPackageName());

        return info;
    }

    /**
     * startAfter and removeAfter are millisecond offsets from the same current time. Policy values
     * used by callers are 0 for delayed, expiring and repeating, 1 for the update prompt, 2 for
     * alerts and 3 for notices.
     */
    private void scheduleInfo(NotificationInfo info, int policy, long startAfter, long intervalTime, long removeAfter)
    {
        Message msg = Message.obtain(null, 0, 0, 0);

        long now = System.currentTimeMillis();
        info.setRunDate(now + startAfter);
        // A removeAfter of 0 or less leaves the remove date unset. Because both offsets count from
        // now, startAfter 10000 with removeAfter 30000 puts removal 20000 ms after the run date.
        if(removeAfter > 0)
            info.setRemoveDate(now + removeAfter);
        info.setPeriod(intervalTime);
        info.setType(policy);
        info.setNotifyId(sequenceNumber);

        Bundle data = new Bundle();
        // The info travels as a serialized map; RemoteViews cannot go inside that map, so it is
        // added as a separate parcelable, and only when present.
        data.putSerializable("notification", info.toMap());
        RemoteViews rView = info.getRemoteViews();
        if(rView != null)
            data.putParcelable("rView", rView);

        msg.setData(data);

        // The id is consumed before sending, so it advances even if the send later fails with a
        // RemoteException.
        sequenceNumber++;
        sendMessage(msg);
    }

    private void sendMessage(Message msg)
    {
        if(messenger != null)
        {
            try
            {
                messenger.send(msg);
            }
            catch(RemoteException e)
            {
                Log.e("NotificationHelper", "Failed to send message to the service!");
                e.printStackTrace();
            }
        }
    }

    public void showDelayed(String key, int notificationId, String title, String text, long startAfter)
    {
        if(messenger != null)
        {
            NotificationInfo info = createInfo(key, notificationId, null, title, text);
            if(info == null)
                return;

            scheduleInfo(info, 0, startAfter, 0, 0);
        }
    }

    public void showWithExpiry(String key, int notificationId, String title, String text, long startAfter, long showFor)
    {
        if(messenger != null)
        {
            NotificationInfo info = createInfo(key, notificationId, null, title, text);
            if(info == null)
                return;

            // showFor is applied as the remove offset from now, not from the run date.
            scheduleInfo(info, 0, startAfter, 0, showFor);
        }
    }

    public void showRepeating(String key, int notificationId, String title, String text, long startAfter, long intervalTime)
    {
        if(messenger != null)
        {
            NotificationInfo info = createInfo(key, notificationId, null, title, text);
            if(info == null)
                return;

            scheduleInfo(info, 0, startAfter, intervalTime, 0);
        }
    }

    public void showUpdatePrompt(String key, int notificationId, String title, String text)
    {
        // Unlike the other show methods, this one also requires non-null title and text, and it is
        // shown at once with no delay.
        if((messenger == null) || (title == null) || (text == null))
            return;

        NotificationInfo info = new NotificationInfo(key, notificationId, null, title, text);
        info.setActionType(1);
        info.setActionParam("market://details?id=" + this.activity.getPackageName());

        scheduleInfo(info, 1, 0, 0, 0);
    }

    public void showNotice(String key, int notificationId, String title, String text)
    {
        if(messenger != null)
        {
            NotificationInfo info = createInfo(key, notificationId, null, title, text);
            if(info == null)
                return;

            scheduleInfo(info, 3, 0, 0, 0);
        }
    }

    public void showAlert(String key, int notificationId, String title, String text)
    {
        if(messenger != null)
        {
            NotificationInfo info = createInfo(key, notificationId, null, title, text);
            if(info == null)
                return;

            scheduleInfo(info, 2, 0, 0, 0);
        }
    }

    public void cancelAll()
    {
        // Logs at error level on every call, including calls made before a connection exists.
        Log.e("NotificationHelper", "cancelAll");

        if(messenger == null)
            return;

        Message msg = Message.obtain(null, 1, 0, 0);
        sendMessage(msg);
    }

    public void setEnabled(boolean newValue)
    {
        // No messenger check is needed here because sendMessage already drops the message when
        // there is no connection.
        Message msg = Message.obtain(null, 3, 0, 0);
        Bundle data = new Bundle();
        data.putBoolean("enable", newValue);
        msg.setData(data);
        sendMessage(msg);
    }

    private HashMap <String, Object> loadConfig()
    {
        CheckFileSum stream = new CheckFileSum("config/notifications.plist", 0);

        return PlistParser.parse(stream.getInputStream());
    }

    @SuppressWarnings("unchecked")
    public HashMap <String, Object> pickRandomEntry(String key)
    {
        HashMap <String, Object> configObject = new HashMap <String, Object> ();

        HashMap <String, Object> config = loadConfig();

        // If the key is missing, values is null and size throws a NullPointerException; an empty
        // list makes nextInt(0) throw IllegalArgumentException.
        ArrayList <HashMap <String, Object>> values = (ArrayList <HashMap <String, Object>>)config.get(key);

        int count = values.size();
        Random rand = new Random();
        // Picks uniformly: a list of 3 entries gives nextInt(3) in 0 to 2. The stored map itself
        // is returned, and the map built at the start of this method is discarded.
        configObject = values.get(rand.nextInt(count));

        return configObject;
    }
}
