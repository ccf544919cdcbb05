// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.config;

import android.util.Log;

public class ccMacros {
    public static void CCLOG(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void CCLOGERROR(String tag, String msg) {
        Log.e(tag, msg);
    }
}
