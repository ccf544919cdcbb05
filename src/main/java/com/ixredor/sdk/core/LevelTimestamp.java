/*
 * Key pairing a player level with the time it was reached, or 0 when no time was taken; it has no
 * setters, and equals and hashCode use both fields so it can key the batch maps.
 */
package com.ixredor.sdk.core;

import java.io.Serializable;

import com.ixredor.sdk.utils.DeviceUtils;

public class LevelTimestamp implements Serializable {

	private int level = 1;
	private long timestamp = 0;

	public LevelTimestamp() {
	}

	public LevelTimestamp(int level, boolean withTimestamp) {
		this.level = level;
		if (withTimestamp)
			timestamp = DeviceUtils.currentTimeMillis();
	}

	public int getLevel() {
		return level;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public final boolean equals(Object o) {
		boolean result;

		if (this == o)
			result = true;
		else if (!(o instanceof LevelTimestamp))
			result = false;
		else {
			LevelTimestamp lt = (LevelTimestamp) o;
			if (level != lt.level)
				result = false;
			else
				result = timestamp == lt.timestamp;
		}
		
		return result;
	}

	@Override
	public final int hashCode() {
		// Example: level 3 with timestamp 0 hashes to 93; the XOR folds the long's high 32 bits
		// into the low ones.
		return level * 31 + (int) (timestamp ^ timestamp >>> 32);
	}

	@Override
	public final String toString() {
		return "Level: " + level + " Timestamp: " + timestamp;
	}

}
