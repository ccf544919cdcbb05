/*
 * Sends an install-stats request when a network is reachable, carrying the event code, a fixed
 * value 43, the installation GUID and the referrer stored in shared preferences. A stored referrer
 * containing "gipartner_" is cut down to that part; any other referrer is sent whole. The request
 * goes through the shared RequestManager, or through a new one when none exists.
 */
package com.garsanex.android.island.referrer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.garsanex.android.common.InstallationId;
import com.garsanex.android.common.RequestManager;

public class ReferrerReporter
{
    private static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null with no active network; the resulting exception is
            // caught and treated as offline.
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        }
        catch (Exception e) {
            return false;
        }
    }

    public static void sendStats(Context context, int event)
    {
        if (!isNetworkAvailable(context))
            return;

        SharedPreferences settings = context.getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE);
        String rawReferrer = settings.getString("referrer", "");
        String referrer = rawReferrer;
        boolean sended = false;
        if (!rawReferrer.equals("")) {
            // Example: "a=1&gipartner_x&b=2" becomes "gipartner_x", and with no '&' after the
            // marker the rest of the string is kept.
            int index = rawReferrer.indexOf("gipartner_");
            if (index != -1) {
                sended = true;
                int ind = rawReferrer.indexOf('&', index);
                if (ind != -1)
                    referrer = rawReferrer.substring(index, ind);
                else
                    referrer = rawReferrer.substring(index);
            }
        }

        StringBuilder params = new StringBuilder(200);
        params.append("e=").append(event).append("&p=").append(43);
        params.append("&u=").append(InstallationId.getGuid(context));
        // Encoded because the referrer may contain '&' or '=' and is placed inside a query string.
        params.append("&r=").append(Uri.encode(referrer));

        RequestManager requestManager = RequestManager.getInstance();
        boolean instantiated = false;
        if (requestManager == null) {
            requestManager = new RequestManager(context);
            instantiated = true;
        }

        // The last argument is false only when the manager was created here.
        requestManager.requestInBackground("https://stats.example/stats.php", params.toString(), 0, !instantiated);
    }

}
