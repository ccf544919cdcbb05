package com.ixredor.sdk.core;

import java.io.Serializable;

import org.json.JSONObject;

public class ServerConfig implements Serializable {

	public static final String TAG = ServerConfig.class.getSimpleName();

	/**
	 * timeForRequest is in seconds. These defaults stay in place when the server omits a field.
	 */
	private long timeForRequest = 120L;
	private int countForRequest = 10;
	private int eventParamsCount = 10;
	private String worker = "";

	public ServerConfig() {
	}

	/**
	 * Create from JSONObject
	 * 
	 * @param json
	 *            Server response, may be null
	 */
	public ServerConfig(JSONObject json) {
		if (json != null) {
			// optString returns "" for a missing worker, which the sender treats as no worker and
			// queues the batches.
			worker = json.optString("worker");
			countForRequest = json.optInt("countForRequest", countForRequest);
			timeForRequest = json.optLong("timeForRequest", timeForRequest);
			eventParamsCount = json.optInt("eventParamsCount", eventParamsCount);
		}
	}

	/**
	 * Exchange frequency. Returns in milliseconds
	 */
	public final long getTimeForRequestMillis() {
		// For example, the default of 120 gives 120000 ms.
		return timeForRequest * 1000;
	}

	/**
	 * Returns count of event in one exchange
	 */
	public final int getCountForRequest() {
		return countForRequest;
	}

	/**
	 * Returns url of worker server
	 */
	public final String getWorker() {
		return worker;
	}

}
