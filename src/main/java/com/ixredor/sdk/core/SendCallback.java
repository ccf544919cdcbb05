package com.ixredor.sdk.core;

import android.content.Context;

import com.ixredor.sdk.network.HttpResponse2;
import com.ixredor.sdk.network.ResponseCallback;
import com.ixredor.sdk.utils.log.DebugLog;

final class SendCallback implements ResponseCallback {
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
		if (response.getStatusCode() == 200)
			DebugLog.debug("MetricsSdk", "Metric storage has been send successfully");
		else if (retryCount <= 0)
			EventSender.sendBatchWithRetry(context, nodeUrl, batch,
					retryCount + 1);
		else
			SdkCore.getInstance().addEventBatch(batch);
	}

}
