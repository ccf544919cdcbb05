/*
 * Handles the server config once the worker URL request finishes: it installs the received config,
 * or the one saved in storage when none came, then restarts the flush timer with the config's
 * interval. It then sends the current batch if it has reached the config's count and sends every
 * batch queued in the player profile. When the stored update time divided by 86400 falls below the
 * current time divided by 86400, it adds app, device and user info events to the current batch.
 * All state lives on shared SdkCore fields, so initialize must already have loaded the profile and
 * batch.
 */
package com.ixredor.sdk.core;

import com.a.b.b.b.event.info.AppInfoEvent;
import com.a.b.b.b.event.info.DeviceInfoEvent;
import com.a.b.b.b.event.info.UserInfoEvent;
import com.ixredor.sdk.network.ConfigCallback;
import com.ixredor.sdk.utils.DeviceUtils;
import com.ixredor.sdk.utils.StorageUtils;
import com.ixredor.sdk.utils.log.DebugLog;

final class ConfigListener implements ConfigCallback {
	private SdkCore core;

	ConfigListener(SdkCore core) {
		this.core = core;
	}

	@Override
	public final void onConfigReceived(ServerConfig config) {
		// Set worker url
		if (config != null) {
			core.config = config;
		} else {
			ServerConfig serverConfigTmp = (ServerConfig) StorageUtils.load(core.context,
					ServerConfig.class, ServerConfig.TAG);
			core.config = serverConfigTmp;
		}

		if (core.handler != null) {
			// Removing any pending flush before posting keeps a single scheduled flush; with the
			// default interval of 120 it next runs 120000 ms later.
			core.handler.removeCallbacks(core.flushTask);
			core.handler.postDelayed(core.flushTask,
					core.config.getTimeForRequestMillis());
		}

		// Send stored current batch
		if (core.currentBatch.getEventCount() >= core.config
				.getCountForRequest()) {
			EventSender.sendBatch(core.context, core.config.getWorker(),
					core.currentBatch);

			// The replacement batch starts with an untimestamped slot for the player's current
			// level.
			core.currentBatch = new EventBatch(core.playerProfile.getLevel());
		}

		// Send other players batches
		int i = 0;
		// The count is read once before the loop because each pollBatch call shrinks the profile's
		// list.
		for (int count = core.playerProfile.getBatchCount(); i < count; i++) {
			EventBatch batch = core.playerProfile.pollBatch();

			EventSender.sendBatch(core.context, core.config.getWorker(), batch);
		}

		// Send info day by day
		long lastUpdateDay = core.playerProfile.getLastUpdateTime() / 86400L;
		long currentDay = DeviceUtils.currentTimeMillis() / 86400L;
		if (currentDay > lastUpdateDay) {

			// Each info event is added only if the current batch holds no event of that name yet,
			// compared ignoring case across both maps, so repeated config replies in the same
			// window do not add it twice.
			if (!core.currentBatch.containsEvent("ai")) {
				
				AppInfoEvent event = new AppInfoEvent(core.context);
				
				core.addEventInternal(core.playerProfile.getLevel(), event);

			} else {
				DebugLog.debug("MetricsSdk", "Application Info Already exist");
			}

			if (!core.currentBatch.containsEvent("di")) {
				DeviceInfoEvent event = new DeviceInfoEvent(core.context);
				
				core.addEventInternal(core.playerProfile.getLevel(), event);
			
			} else {
				DebugLog.debug("MetricsSdk", "Device Info Already exist");
			}

			if (!core.currentBatch.containsEvent("ui")) {
				
				UserInfoEvent event = new UserInfoEvent(core.context);
				
				
				core.addEventInternal(core.playerProfile.getLevel(), event);
			
			} else {
				DebugLog.debug("MetricsSdk", "User Info Already exist");
			}

			// Storing the current time raises the stored quotient, so the info events are not
			// added again until the current quotient grows past it.
			core.playerProfile.setLastUpdateTime(DeviceUtils
					.currentTimeMillis());
		}
	}
}
