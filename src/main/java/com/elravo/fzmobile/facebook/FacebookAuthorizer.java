/*
 * Contract for starting a Facebook login from an activity, passing the activity result back to it,
 * and reading the resulting access token afterwards.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface FacebookAuthorizer {
	void authorize(Activity activity, List<String> permissions, AuthCallback callback);
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
	String getAccessToken();
}
