// Stand-in for the sugree Twitter client (a hobby library served by no registry): never authorised. authorize answers onError,
// the session is never valid, and there are no tokens.
package com.sugree.twitter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.net.MalformedURLException;

public class Twitter {
    public interface DialogListener {
        void onComplete(Bundle values);

        void onTwitterError(TwitterError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Twitter(String consumerKey, String consumerSecret) {
    }

    /**
     * Fails at once here; the library opens a login dialog.
     */
    public void authorize(Context context, Handler handler, DialogListener listener) {
        listener.onError(new DialogError("not authorised", -1, null));
    }

    public void restoreSession(Context context, String accessToken, String secretToken) {
    }

    public String logout(Context context) throws MalformedURLException, IOException {
        return "true";
    }

    public boolean isSessionValid() {
        return false;
    }

    public String getAccessToken() {
        return null;
    }

    public String getSecretToken() {
        return null;
    }
}
