/*
 * Runs Facebook authorization through the older Facebook SDK object, which is created on first use
 * and kept for later calls. authorize opens the login dialog and reports completion as onSuccess,
 * and a Facebook error, dialog error or cancel as onError. The host activity must forward its
 * onActivityResult here so the SDK can finish the flow, and getAccessToken then reads the token
 * from that same object.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FacebookProvider2 implements FacebookAuthorizer {
	private volatile Facebook facebook;
	private final Logger logger = Logger.getLogger("FacebookProvider3");
	private long lastConnectTime = 0;
	
	@Override
	public void authorize(final Activity activity, List<String> permissions, final AuthCallback callback) {
		if (facebook == null) {
			facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		}
		// Calls within 2000 ms of the last accepted one are dropped with no callback at all, so a
		// repeated tap cannot open a second dialog; for example, a call 1500 ms after the previous
		// one does nothing.
		if (System.currentTimeMillis() - lastConnectTime >= 2000) {
			lastConnectTime = System.currentTimeMillis();
			Facebook.DialogListener listener = new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					callback.onSuccess();
				}
				
				@Override
				public void onFacebookError(FacebookError e) {
					callback.onError();
				}
				
				@Override
				public void onError(DialogError e) {
					callback.onError();
				}
				
				@Override
				public void onCancel() {
					callback.onError();
				}
			};
			
			String[] nativePermissions = new String[permissions.size()];
			for (int i = 0; i < permissions.size(); i++) {
				nativePermissions[i] = permissions.get(i);
			}
			
			try {
				// Single-instance activities use the overload that also passes Activity.RESULT_OK;
				// if the launch mode cannot be read, the plain overload is used after logging the
				// error.
				if(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
					facebook.authorize(activity, nativePermissions, Activity.RESULT_OK, listener);
				} else {
					facebook.authorize(activity, nativePermissions, listener);
				}
			} catch (PackageManager.NameNotFoundException e) {
				logger.log(Level.SEVERE, "Could not extract activity launch mode", e);
				facebook.authorize(activity, nativePermissions, listener);
			}
		}
	}
	
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (facebook != null) {
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}
	
	@Override
	public String getAccessToken() {
		// Returns null until authorize has run at least once.
		return facebook == null ? null : facebook.getAccessToken();
	}
}
