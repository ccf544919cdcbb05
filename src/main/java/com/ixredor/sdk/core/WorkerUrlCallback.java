/*
 * Turns the worker URL response body into a ServerConfig and passes it to the listener. An empty
 * body or one that is not valid JSON yields null, which makes ConfigListener fall back to the
 * config saved in storage; missing JSON fields leave the count, interval and params count at their
 * defaults.
 */
package com.ixredor.sdk.core;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixredor.sdk.network.ConfigCallback;
import com.a.b.network.HttpResponse2;
import com.a.b.network.HttpCallback;
import com.ixredor.sdk.utils.log.DebugLog;

final class WorkerUrlCallback implements HttpCallback {
	private ConfigCallback listener;

	WorkerUrlCallback(ConfigCallback listener) {
		this.listener = listener;
	}

	@Override
	public final void onResponse(HttpResponse2 response) {
		ServerConfig config;

		try {
			if (!response.getBody().equals("")) {
				JSONObject object = new JSONObject(response.getBody());
				config = new ServerConfig(object);
			} else {
				config = null;
			}
		} catch (JSONException e) {
			DebugLog.error("MetricsSdk", "", e);
			config = null;
		}

		if (listener != null)
			listener.onConfigReceived(config);
	}
}
