/*
 * Holds app-wide fixed values: the portal host URIs for production, release-candidate and test
 * builds plus a push-open callback, numeric network error codes, path fragments, storage key
 * names, blank-page markup, and a set of named page paths wrapped in Location. The URIs are built
 * once during class initialization by hostURI, so each field is set before any caller reads it.
 */
package com.elravo.fzmobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Constants {
	public static final int VERSION = 20902;
	
	/**
	 * Parses the string into a URI; on a syntax error it logs a severe message without the
	 * exception and returns null, so a URI field below would then hold null rather than failing
	 * class loading.
	 */
	private static URI hostURI(String host) {
		URI hostURI = null;
		try {
			hostURI = new URI(host);
		} catch (URISyntaxException e) {
			Logger.getLogger("URI parser").log(Level.SEVERE, "Some error on parsing String to URI");
		}
		return hostURI;
	}
	
	public static final URI HOST_URI_PRODUCTION = hostURI("https://production.portal.example");
	public static final URI HOST_URI_RC = hostURI("http://rc.portal.example");
	public static final URI HOST_URI_TEST = hostURI("http://test.portal.example");
	public static final URI GCM_CLICK_CALLBACK_URI = hostURI("https://push.notify.example/event/open/");

	/**
	 * Distinct small integers let a single int report which network failure occurred; the values 1
	 * to 5 carry no ordering meaning in the shown code.
	 */
	public static final int ERROR_CODE_CONNECT_TIMEOUT = 1;
	public static final int ERROR_CODE_AUTHORIZE = 2;
	public static final int ERROR_CODE_HOST_NOT_FOUND = 3;
	public static final int ERROR_CODE_IO = 4;
	public static final int ERROR_CODE_NETWORK_UNAVAILABLE = 5;

	public static final String HIDDEN_PATH = "/scripts";
	public static final String EVENTS_PATH = "/events/push/";
	public static final String KEY_SETTINGS = "KEY_SETTINGS";
	public static final String KEY_XLD_COOKIE = "KEY_XLD_COOKIE";
	public static final String FUNZAY_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String GCM_SENDER_ID = "gcm_sender_id";
	public static final String PUSH_TOKEN = "push_token";
	public static final String EVENTS_NUMBER = "events_number";
	public static final String NEWS_NUMBER = "news_number";
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	public static final String EMPTY_HTML = "<html><body></body></html>";
	public static final String EMPTY_HTML_URL = "about:blank";
	public static final String DEFAULT_DATA_ROOT = "file://android_assets/";

	public static class Location {
		public static final Location PAGE_SUPPORT_FAQ = new Location("/support/faq");
		public static final Location PAGE_SUPPORT_NEW = new Location("/support/new");
		public static final Location PAGE_SUPPORT_HISTORY = new Location("/support/history");
		public static final Location PAGE_GAMES = new Location("/games");
		public static final Location PAGE_NEWS_FEED = new Location("/newsfeed");
		public static final Location PAGE_PROFILE = new Location("/profile");
		public static final Location PAGE_CLANS = new Location("/clans");
		public static final Location PAGE_NEWS = new Location("/news");
		public static final Location PAGE_EMPTY = new Location("");

		private final String location;

		public Location(String location) {
			this.location = location;
		}

		@Override
		public String toString() {
			return location;
		}

		/**
		 * Two Location objects match when their path strings are equal, so a newly built
		 * Location("/games") equals PAGE_GAMES.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof Location && this.location.equals(((Location) o).location);
		}
	}

}
