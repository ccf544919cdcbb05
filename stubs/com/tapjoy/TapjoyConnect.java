// Stand-in for the Tapjoy SDK's TapjoyConnect (not served by any registry): connects to nothing, records nothing and shows no offers.
// As with the SDK, there is no instance until requestTapjoyConnect has run.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {
    private static TapjoyConnect instance;

    private TapjoyConnect() {
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        if (instance == null) {
            instance = new TapjoyConnect();
        }
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setUserID(String userId) {
    }

    public void appPause() {
    }

    public void appResume() {
    }

    /**
     * Shows nothing; the SDK opens its offer wall.
     */
    public void showOffers() {
    }
}
