/*
 * Keeps the player's gift boxes keyed by id, saves and loads them, and posts
 * NotificationGiftBoxChanged when the set changes. For marathon boxes, the buff of the day comes
 * from the box's marathon_buffs config list, indexed by the game's marathon day. Performing boxes
 * are tied to that buff: load keeps them only while it is active, and the NotifyBuffComplete
 * observer removes them once it completes.
 */
package com.garsanex.android.island;

import android.util.Log;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class BuffGiftBoxManager {
	private HashMap<String, BuffGiftBox> mBoxes;
	private BuffsManager mManager;

	public BuffGiftBoxManager() {
		mBoxes = new HashMap<String, BuffGiftBox>();
		// The buffs manager must already exist in profile state here; it is captured once.
		mManager = ServiceLocator.getProfileState().getBuffsManager();

		// mNotifyBuffChanged is a field initializer, so it is already set when this line runs.
		NotificationCenter.defaultCenter().addObserver(mNotifyBuffChanged);
	}

	public void removeBox(String id, boolean updatePanel) {
		mBoxes.remove(id);
		if (updatePanel)
			notifyPanel();
	}

	public void reset() {
		mBoxes = new HashMap<String, BuffGiftBox>();
		notifyPanel();
	}

	public HashMap<String, BuffGiftBox> getBoxes() {
		return mBoxes;
	}

	public BuffGiftBox getBox(String id) {
		return mBoxes.get(id);
	}

	public HashMap<String, Object> save() {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		for (String id : mBoxes.keySet())
			dict.put(id, mBoxes.get(id).save());

		return dict;
	}

	public void addBox(String id) {
		BuffGiftBox data = new BuffGiftBox(id);
		mBoxes.put(id, data);
		notifyPanel();
	}

	public void removeAllBoxes() {
		// remove buffs by box id 
		for (String boxId : mBoxes.keySet()) { 
			// Each box must have a non-empty marathon_buffs list here, since an empty one makes
			// the modulo in getBuffNameForCurrentDay throw ArithmeticException.
			String buffId = mBoxes.get(boxId).getBuffNameForCurrentDay(); 
			if (buffId != null) 
				mManager.removeBuffs(buffId, false);
		}
		mBoxes.clear();
		notifyPanel();
	}
	
	public void removeAllUnActiveBoxes() {
		// remove boxes whose buff is not present
		HashMap<String, BuffGiftBox> boxes = new HashMap();
		for (String boxId : mBoxes.keySet()) { 
			BuffGiftBox box = mBoxes.get(boxId);
			String buffId = box.getBuffNameForCurrentDay(); 
			if (!ServiceLocator.getProfileState().getBuffsManager().getBuffs().containsKey(buffId)) {
				boxes.put(boxId, box);
			}
		}
		
		for (String boxId : boxes.keySet()) {
			removeBox(boxId, false);
		}
		if (boxes.size() > 0)
			notifyPanel();
	}

	@SuppressWarnings("unchecked")
	public void load(HashMap<String, Object> dict) {
		// Entries are added to the current map without clearing it first.
		for (String id : dict.keySet()) {
			BuffGiftBox box = new BuffGiftBox((HashMap<String, Object>) dict.get(id));
			// A marathon box that was already performing is dropped on load once its buff is no
			// longer active.
			if (box.getStatus() == BuffGiftBox.STATUS_PERFORM && hasBuffsList(id)) {
				String buffId = box.getBuffNameForCurrentDay();
				if (ServiceLocator.getProfileState().getBuffsManager().isBuffActive(buffId))
					// keep the box only while its buff is active
					mBoxes.put(id, box);
			} else {
				mBoxes.put(id, box);
			}
		}

		if (mBoxes.size() > 0)
			notifyPanel();
	}

	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> getBoxInfo(String id) {
		HashMap<String, Object> boxes = (HashMap<String, Object>) ServiceLocator.getGlobalConfig()
				.get("gift_box");
		// Null when the id has no gift_box entry.
		return (HashMap<String, Object>) boxes.get(id);
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<String> getBuffsList(String id) {
		ArrayList<String> list = new ArrayList<String>();
		HashMap<String, Object> info = getBoxInfo(id);
		if (info != null) {
			// Gives the empty list for an unknown box but null for an entry without
			// marathon_buffs; hasBuffsList treats both as having no list.
			list = (ArrayList<String>) info.get("marathon_buffs");
		}
		return list;
	}

	private static boolean hasBuffsList(String id) {
		ArrayList<String> list = getBuffsList(id);
		return list != null && !list.isEmpty();
	}

	public static String getType(String id) {
		return (String) getBoxInfo(id).get("type");
	}

	public void notifyPanel() {
		NotificationCenter.defaultCenter()
				.postNotification("NotificationGiftBoxChanged", null, null);
	}

	public String getBuffNameForCurrentDay(String id, boolean checkTime) {
		int timeStarted = ServiceLocator.getGameService().getLastMarathon();
		int curDay = ServiceLocator.getGameService().getMarathonDay();
		if (curDay < 0)
			curDay = 0;

		// The day wraps over the list, so with three buffs marathon day 4 picks index 1. A
		// negative day counts as day 0.
		int buffId = curDay % getBuffsList(id).size();
		if (checkTime) {
			String name = getBuffsList(id).get(buffId);
			long endTime = ServiceLocator.getProfileState().getBuffsManager()
					.getTimeForBuff(name);
			// 172800 seconds = 48 hours
			if ((timeStarted + 172800 - endTime) < TimeSource
					.timeStatic()) {
				// The time check passed, so the next buff is used and the index wraps: with three
				// buffs, index 2 becomes 0.
				buffId++;
				if (buffId < 0)
					buffId = 0;
				buffId = buffId % getBuffsList(id).size();
			}
		}

		return getBuffsList(id).get(buffId);		
	}

	NotificationObserver mNotifyBuffChanged = new NotificationObserver(
			"NotifyBuffComplete") {

		@Override
		public void onMessage(Object sender, Object param) {
			String name = (String) param;
			// Keys are copied because removeBox changes mBoxes inside the loop. Only performing
			// boxes that have a buff list are matched against the completed buff's name, which
			// arrives as param.
			for (String box : new ArrayList<String>(mBoxes.keySet())) {
				if (mBoxes.get(box).getStatus() != BuffGiftBox.STATUS_PERFORM || !hasBuffsList(box))
					continue;
				String boxBuffName = mBoxes.get(box).getBuffNameForCurrentDay();
				if (boxBuffName.equals(name)) {
					removeBox(box, true);
					Log.d(BuffGiftBox.TAG, "remove box=" + box + "with buff=" + boxBuffName);
				}
			}
		}
	};
}
