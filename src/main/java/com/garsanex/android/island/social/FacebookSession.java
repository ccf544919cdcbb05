/*
 * Creates a single Facebook client, plus an AsyncFacebookRunner that wraps it, when the class
 * loads and keeps both in static fields. isAuthorized reads a volatile flag, so a read from any
 * thread sees the latest written value.
 */
package com.garsanex.android.island.social;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

public class FacebookSession
{

    private static final String FACEBOOK_ID = "YOUR_FACEBOOK_APP_ID";

    private static Facebook facebook;
    private static AsyncFacebookRunner facebookRunner;

    private static boolean initialized = false;

    private static volatile boolean authorized = false;

    private static String ssoDataName = "AndroidSSO_data";

    static
    {
        facebook = new Facebook(FacebookSession.FACEBOOK_ID);
        facebookRunner = new AsyncFacebookRunner(facebook);
    }


    /**
     * Returns whether the Facebook session is authorized.
     */
    public static boolean isAuthorized()
    {
        return authorized;
    }

}
