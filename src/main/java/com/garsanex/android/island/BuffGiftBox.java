/*
 * Holds one gift box's id and status and converts them to and from a dictionary with the keys id
 * and status. Activating a box sets it to STATUS_PERFORM. For boxes whose configured type is
 * marathon, it also adds the buff that the manager picks for the current day.
 */
package com.garsanex.android.island;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class BuffGiftBox {
	public static final String TAG = "GiftBox";

	public static final int STATUS_WAIT = 0;
	public static final int STATUS_PERFORM = 1;

	private String mId;
	private int mStatus;

	private static final String MARATHON_BUFF_TYPE = "marathon";

	public BuffGiftBox(HashMap<String, Object> dict) {
		mId = (String) dict.get("id");
		mStatus = AndroidHelpers.getIntValue(dict.get("status"));
	}

	public BuffGiftBox(String id) {
		mId = id;
		mStatus = STATUS_WAIT;
	}

	public String getId() {
		return mId;
	}

	public int getStatus() {
		return mStatus;
	}

	public HashMap<String, Object> save() {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("id", mId);
		dict.put("status", mStatus);

		return dict;
	}

	public void activate() {
		mStatus = STATUS_PERFORM;
		
		String curBoxType = BuffGiftBoxManager.getType(mId);
		if (curBoxType.equals(MARATHON_BUFF_TYPE))
			activateBuff();
	}

	/**
	 * Passes checkTime true, so the manager may move on to the next buff in the list.
	 */
	public String getBuffNameForCurrentDay() {
		String name = ServiceLocator.getProfileState().getGiftBoxManager()
				.getBuffNameForCurrentDay(mId, true);
		return name;
	}

	public void activateBuff() {
		String name = getBuffNameForCurrentDay();
		Log.d(TAG, "activate buff name=" + name);
		ServiceLocator.getProfileState().getBuffsManager().addBuffs(name, false);
	}
}
