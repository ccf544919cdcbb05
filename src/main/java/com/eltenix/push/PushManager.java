/*
 * Process-wide singleton holding the app's push listener; getInstance is synchronized for lazy
 * creation, and the volatile field lets other threads see a newly set listener.
 */
package com.eltenix.push;

/**
 * Holds the app's push listener.
 */
public final class PushManager {

    private static PushManager instance;

    private volatile PushListener pushListener;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public PushListener getPushListener() {
        return pushListener;
    }

    public void setPushListener(PushListener pushListener) {
        this.pushListener = pushListener;
    }
}
