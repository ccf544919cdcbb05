package com.eltenix.core.logic;

import android.content.Context;

/**
 * The SDK's core. Its start (which takes the app's context and keys and reaches the SDK's server),
 * its metric storage and its sender are not part of this tree, and nothing starts it: it stays
 * unstarted, has no context and holds no events to send.
 */
public final class SDKClient {

    private static SDKClient instance;

    private Context context;
    private boolean firstLaunch;

    private SDKClient() {
    }

    /**
     * Created lazily; synchronized so concurrent first calls still share one instance.
     */
    public static synchronized SDKClient getInstance() {
        if (instance == null) {
            instance = new SDKClient();
        }
        return instance;
    }

    /**
     * Always null, since nothing assigns context; callers must handle that.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Always false, since nothing sets it.
     */
    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    /**
     * Does nothing; no events are held to send.
     */
    public void sendBufferedEvents() {
    }
}
