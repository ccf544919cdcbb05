/*
 * Runs on the SDK handler each interval: it sends and replaces the current batch once a config and
 * a batch exist, then schedules itself again after the config's interval, removing any pending
 * copy first.
 */
package com.ixredor.sdk.core;

final class FlushTask implements Runnable {
	private SdkCore core;

	FlushTask(SdkCore core) {
		this.core = core;
	}

	@Override
	public final void run() {
		if (core.config != null && core.currentBatch != null)
			core.rotateBatch();

		if (core.handler != null) {
			core.handler.removeCallbacks(core.flushTask);
			core.handler.postDelayed(core.flushTask,
					core.config.getTimeForRequestMillis());
		}
	}
}
