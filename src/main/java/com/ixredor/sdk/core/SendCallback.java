/*
 * Handles the HTTP reply for a sent batch: any code other than 200 triggers another send with the
 * retry count raised by one, and a failure past that queues the batch in the player profile, which
 * ConfigListener drains on the next config.
 */
package com.ixredor.sdk.core;

import android.content.Context;

import com.a.b.network.HttpResponse2;
import com.a.b.network.HttpCallback;
import com.ixredor.sdk.utils.log.DebugLog;

final class SendCallback implements HttpCallback {
	private EventBatch batch;
	private Context context;
	private String nodeUrl;
	private int retryCount;

	SendCallback(int retryCount, Context context, String nodeUrl,
			EventBatch batch) {
		this.retryCount = retryCount;
		this.context = context;
		this.nodeUrl = nodeUrl;
		this.batch = batch;
	}

	@Override
	public final void onResponse(HttpResponse2 response) {
		// Example: with retryCount 0, a failure resends with 1; a failure at 1 is past the limit,
		// so the batch is queued instead.
		if (response.getCode() == 200)
			DebugLog.debug("MetricsSdk", "Metric storage has been send successfully");
		else if (retryCount <= 0)
			EventSender.sendBatchWithRetry(context, nodeUrl, batch,
					retryCount + 1);
		else
			SdkCore.getInstance().addEventBatch(batch);
	}

}
