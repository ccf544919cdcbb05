/*
 * Posts event batches to a node server and asks a fixed endpoint for a worker server address.
 * sendBatch starts sendBatchWithRetry with a count of 1; a non-empty batch without a node address
 * goes back to SdkCore instead. Responses are handled by SendCallback or WorkerUrlCallback, run
 * through RequestTask.
 */
package com.ixredor.sdk.core;

import android.content.Context;

import com.ixredor.sdk.platform.device.DeviceIdUtils;
import com.ixredor.sdk.network.ConfigCallback;
import com.a.b.network.HttpRequest;
import com.a.b.network.RequestTask;
import com.ixredor.sdk.utils.log.DebugLog;

public class EventSender {
	private static String TAG = EventSender.class.getSimpleName();

	public static void sendBatch(Context context, String nodeUrl,
			EventBatch batch) {
		sendBatchWithRetry(context, nodeUrl, batch, 1);
	}

	/**
	 * The result reaches the listener only through WorkerUrlCallback, not as a return value.
	 */
	public static void requestWorkerUrl(ConfigCallback listener) {
		HttpRequest request = new HttpRequest(
				"https://sdknode-1.metrics.example:8090/web");
		request.addParameter("f", "get_worker_server_url_v2");
		request.addParameter("id", SdkCore.getInstance().getAppKey());
		request.setPost(true);
		(new RequestTask(new WorkerUrlCallback(listener))).execute(new HttpRequest[] { request });
	}

	static void sendBatchWithRetry(Context context, String nodeUrl,
			EventBatch batch, int retryCount) {
		if (batch != null) {
			// Null or empty batches are dropped without any request or log.
			if (batch.getEventCount() != 0) {
				// A missing address keeps the batch in SdkCore rather than losing it.
				if (nodeUrl == null || nodeUrl.isEmpty()) {
					DebugLog.info(TAG, "Not active node server. Save ...");
					SdkCore.getInstance().addEventBatch(batch);
				} else {
					HttpRequest request = new HttpRequest(nodeUrl + "/core");
					request.addParameter("uid",
							DeviceIdUtils.getUid(context));
					request.addParameter("id", SdkCore
							.getInstance().getAppKey());
					request.setPost(true);
					// The body uses the platform default charset.
					request.setBody(batch.toJson().toString().getBytes());
					(new RequestTask(new SendCallback(retryCount, context,
							nodeUrl, batch))).execute(new HttpRequest[] { request });
				}
			}
		}
	}
}
