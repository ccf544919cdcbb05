/*
 * Lets an Activity start and bind a service, then send it Messenger messages that carry a
 * parameter map. bind starts the service and binds without auto-create. The connection callback
 * stores the service Messenger, which serviceConnected, sendMessage and unbind all check. Messages
 * are built on the UI thread and carry a reply Messenger whose handler routes replies to
 * handleMessage.
 */
package com.garsanex.android.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;

public class RemoteServiceHelper implements Handler.Callback {

    private Messenger mService;

    private Activity mActivity;

    public RemoteServiceHelper(Activity activity) {
        mActivity = activity;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            Log.v(this.getClass().getSimpleName(), "Service disconnected!");
        }
    };

    /**
     * startService creates the service, since bindService with flags 0 does not create it.
     * mService is set only when onServiceConnected fires, so serviceConnected returns false until
     * then.
     */
    public void bind(Class<?> serviceClass) {
        Intent intent = new Intent(mActivity, serviceClass);
        mActivity.startService(intent);
        mActivity.bindService(intent, mConnection, 0);
    }

    public boolean serviceConnected() {
        return mService != null;
    }

    /**
     * Skipped when mService is null, including after onServiceDisconnected has cleared it.
     */
    public void unbind() {
        if (mService != null) {
            mActivity.unbindService(mConnection);
            mService = null;
        }
    }

    /**
     * The map goes into the Bundle as a Serializable under params. The reply Handler is created on
     * the UI thread, so replies run handleMessage on the main looper.
     */
    public void sendMessage(final int messageCode, final HashMap<String, Object> params) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain(null, messageCode, 0, 0);
                Bundle bundle = new Bundle();
                bundle.putSerializable("params", params);
                msg.setData(bundle);
                Handler locHandler = new Handler(RemoteServiceHelper.this);
                msg.replyTo = new Messenger(locHandler);
                sendServiceMessage(msg);
            }
        });
    }

    /**
     * Messages sent while not connected are dropped without notice.
     */
    private void sendServiceMessage(Message msg) {
        if (mService != null) {
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                Log.e(this.getClass().getSimpleName(), "Failed to send message to the service!");
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

}
