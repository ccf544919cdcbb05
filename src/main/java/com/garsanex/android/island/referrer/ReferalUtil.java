/*
 * Sends a usage event as a GET stat request, but only when the device has a network. The request
 * carries the installation id and the stored referrer, cut down to its gipartner_ parameter when
 * one is present.
 */
package com.garsanex.android.island.referrer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.garsanex.android.common.InstallationId;
import com.garsanex.android.common.RequestManager;

public class ReferalUtil {
	public static final int INSTALLED = 3;
	public static final int STARTS = 4;
	public static final int LEVEL3 = 5;

	private static boolean isOnline(Context context)
	{
		try {
			ConnectivityManager cm =
					(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Any failure, including having no active network, counts as offline.
			return cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception e)
		{
			return false;
		}
	}

	static public void sendStat(Context context, int event) {
		if (!isOnline(context))
			return;

		String r = context.getSharedPreferences("ApplicationPrefsFile", 0).getString("referrer", "");

		if (!r.equals(""))
		{
			int i = r.indexOf("gipartner_");
			if (i != -1)
			{
				// Example: for a referrer of x=1&gipartner_ab&y=2 this keeps gipartner_ab; with no
				// later ampersand it runs to the end of the string.
				int j = r.indexOf('&', i);
				r = r.substring(i, j == -1 ? r.length(): j);
			}
		}

		StringBuilder sb = new StringBuilder(200);
		sb.append("e=").append(event).append("&p=").append(43);
		sb.append("&u=").append(InstallationId.getGuid(context));
		String res = sb.append("&r=").append(Uri.encode(r)).toString();

		RequestManager reqManager = RequestManager.instance();
		// Reuses the shared request manager when one exists, otherwise builds one from the
		// context.
		final boolean needToRelease = reqManager == null;
		if (needToRelease)
			reqManager = new RequestManager(context);
		final String url = "https://stats.example/stats.php";
		reqManager.sendSimpleGetStat(url, res, 0, !needToRelease);
	}
}
