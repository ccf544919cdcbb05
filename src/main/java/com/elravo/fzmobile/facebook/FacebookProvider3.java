/*
 * Runs Facebook authorization through the Session-based Facebook SDK, building a fresh session
 * that does not cache its token. While the session opens for publishing it is made the active
 * session, so onActivityResult, which forwards to whichever session is active, reaches it. When
 * the session opens or closes, the callback stores the token or reports an error, removes itself
 * and restores the previously active session.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.List;

public class FacebookProvider3 implements FacebookAuthorizer {
	private static boolean IsLegacy = false;
	
	private volatile Session lastSession;
	/**
	 * Stays empty until a session opens; a later failed attempt leaves the earlier token in place.
	 */
	private volatile String token = "";
	private long lastConnectTime = 0;
	
	@Override
	public void authorize(final Activity activity, List<String> permissions, final AuthCallback callback) {
		
		Session session = new Session.Builder(activity)
			.setApplicationId("YOUR_FACEBOOK_APP_ID")
			.setTokenCachingStrategy(new NonCachingTokenCachingStrategy())
			.build();
		
		// Calls within 2000 ms of the last accepted one do nothing and get no callback, though a
		// session object has already been built above.
		if (System.currentTimeMillis() - lastConnectTime >= 2000) {
			lastConnectTime = System.currentTimeMillis();
			
			lastSession = Session.getActiveSession();
			Session.setActiveSession(session);
			
			Session.StatusCallback temporaryCallback = new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (state.isOpened()) {
						token = session.getAccessToken();
						
						callback.onSuccess();
						session.removeCallback(this);
						Session.setActiveSession(lastSession);
					} else if (state.isClosed()) {
						callback.onError();
						session.removeCallback(this);
						Session.setActiveSession(lastSession);
					}
				}
			};
			
			Session.OpenRequest openRequest = new Session.OpenRequest(activity)
					.setPermissions(permissions)
					.setCallback(temporaryCallback);
			
			openRequest.setIsLegacy(IsLegacy);
			
			session.openForPublish(openRequest);
		}
	}
	
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data); 
		}
	}
	
	@Override
	public String getAccessToken() {
		return token;
	}
}
