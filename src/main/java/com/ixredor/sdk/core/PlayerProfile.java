/*
 * Serializable player state: current level, last info update time, a user id, a queue of batches
 * waiting to be sent and every transaction id seen. Failed batches go in with addBatch, and
 * ConfigListener drains them oldest first through pollBatch.
 */
package com.ixredor.sdk.core;

import java.io.Serializable;
import java.util.ArrayList;

public class PlayerProfile implements Serializable {

	public static final String TAG = PlayerProfile.class.getSimpleName();

	private int level = 1;
	private long lastUpdateTime;
	
	private String userId = "";

	private ArrayList batches = new ArrayList();
	private ArrayList transactionIds = new ArrayList();

	public final int getLevel() {
		return level;
	}

	public final void setLevel(int i) {
		level = i;
	}

	public final void setLastUpdateTime(long time) {
		lastUpdateTime = time;
	}

	public final synchronized void addBatch(EventBatch batch) {
		// At 100 queued batches the oldest is dropped before adding, so the queue holds at most
		// 100.
		if (batches.size() >= 100 && batches.size() != 0) {
			batches.remove(0);
		}

		batches.add(batch);
	}

	public final String getUserId() {
		return userId;
	}

	/**
	 * Returns true when the id was already recorded; otherwise records it and returns false, so a
	 * caller acts on each id once.
	 */
	public final boolean checkAndAddTransactionId(String transactionId) {
		boolean result;

		if (transactionIds.contains(transactionId)) {
			result = true;
		} else {
			transactionIds.add(transactionId);
			result = false;
		}

		return result;
	}

	/**
	 * Returns null when the queue is empty.
	 */
	public final EventBatch pollBatch() {
		EventBatch result;

		if (batches.size() == 0)
			result = null;
		else {
			result = (EventBatch) batches.get(0);
			batches.remove(0);
		}

		return result;
	}

	public final int getBatchCount() {
		return batches.size();
	}

	public final long getLastUpdateTime() {
		return lastUpdateTime;
	}

	@Override
	public final String toString() {
		return (new StringBuilder()).append("Level: ").append(level)
				.append(" UserId: ").append(userId).toString();
	}

}
