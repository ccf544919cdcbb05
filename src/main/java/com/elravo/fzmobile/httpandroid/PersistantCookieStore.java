/*
 * Keeps cookies in an in-memory map mirrored to a private SharedPreferences file, one JSON string
 * per cookie keyed by name, domain and path. The constructor loads every stored entry and then
 * purges expired ones. Each add, remove, purge or clear commits its change at once, so the map and
 * the preferences stay in step.
 */
package com.elravo.fzmobile.httpandroid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cookie store kept in the application's preferences, so that the portal session outlives the
 * process.
 */
public class PersistantCookieStore implements CookieStore {
	private static final String PREFERENCES_NAME = "FzCookieStore";

	private final SharedPreferences preferences;
	/**
	 * A ConcurrentHashMap, so reads and writes from several threads do not fail, and clearExpired
	 * can iterate while others change it.
	 */
	private final Map<String, Cookie> cookies = new ConcurrentHashMap<String, Cookie>();

	public PersistantCookieStore(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			// Entries that are not valid JSON or lack a name decode to null and are skipped, but
			// they stay in the preferences file.
			Cookie cookie = decode(String.valueOf(entry.getValue()));
			if (cookie != null) {
				cookies.put(entry.getKey(), cookie);
			}
		}
		clearExpired(new Date());
	}

	@Override
	public void addCookie(Cookie cookie) {
		String key = keyOf(cookie);
		// An already expired cookie works as a delete, which is how a server drops a cookie.
		if (cookie.isExpired(new Date())) {
			removeCookie(cookie);
			return;
		}
		cookies.put(key, cookie);
		// commit writes synchronously on the calling thread.
		preferences.edit().putString(key, encode(cookie)).commit();
	}

	public void removeCookie(Cookie cookie) {
		String key = keyOf(cookie);
		cookies.remove(key);
		preferences.edit().remove(key).commit();
	}

	@Override
	public List<Cookie> getCookies() {
		// Returns a copy, so changing the list does not change the store.
		return new ArrayList<Cookie>(cookies.values());
	}

	@Override
	public boolean clearExpired(Date date) {
		boolean removed = false;
		SharedPreferences.Editor editor = preferences.edit();
		for (Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Cookie> entry = it.next();
			// Expired entries leave both the map and the preferences, with a single commit that
			// happens only if any expired.
			if (entry.getValue().isExpired(date)) {
				it.remove();
				editor.remove(entry.getKey());
				removed = true;
			}
		}
		if (removed) {
			editor.commit();
		}
		return removed;
	}

	@Override
	public void clear() {
		cookies.clear();
		preferences.edit().clear().commit();
	}

	private static String keyOf(Cookie cookie) {
		// A cookie "sid" with domain "h" and path "/" gives "sid@h/"; the same name under another
		// path is a separate entry.
		return cookie.getName() + "@" + cookie.getDomain() + cookie.getPath();
	}

	private static String encode(Cookie cookie) {
		JSONObject json = new JSONObject();
		try {
			json.put("name", cookie.getName());
			json.put("value", cookie.getValue());
			json.put("domain", cookie.getDomain());
			json.put("path", cookie.getPath());
			if (cookie.getExpiryDate() != null) {
				// A cookie without an expiry date is stored without the field and loads back with
				// no expiry, so isExpired never drops it.
				json.put("expiry", cookie.getExpiryDate().getTime());
			}
		} catch (JSONException e) {
			return null;
		}
		return json.toString();
	}

	private static Cookie decode(String data) {
		try {
			JSONObject json = new JSONObject(data);
			// The name is required; a missing value, domain or path comes back as null.
			BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.optString("value", null));
			cookie.setDomain(json.optString("domain", null));
			cookie.setPath(json.optString("path", null));
			if (json.has("expiry")) {
				cookie.setExpiryDate(new Date(json.getLong("expiry")));
			}
			return cookie;
		} catch (JSONException e) {
			return null;
		}
	}
}
