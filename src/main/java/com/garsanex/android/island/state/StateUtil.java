/*
 * Turns a per-level event count list from the global config into the experience values at which
 * those events fall, spacing each level's events evenly between its start and end experience.
 */
package com.garsanex.android.island.state;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

final public class StateUtil {
	
	public static ArrayList<Integer> fillRandomEventsExp(String str) {
		String randomEvents = (String)ServiceLocator.getGlobalConfig().get(str);
		ArrayList<Integer> events = AndroidHelpers.parseStringToNumericArray(randomEvents);
		ArrayList<Integer> eventsExps = new ArrayList<Integer>(events.size());
		int levelCount = ServiceLocator.getProfileState().getLevelCount();
		for (int i = 1; i < levelCount; i++) {
			// Entry 0 is never read; entry i is the number of events between level i-1 and level
			// i.
			int levelEvents = events.get(i);
			if (levelEvents > 0) {
				int prevExp = (int)ServiceLocator.getProfileState().getExpForLevel(i - 1);
				int curExp = (int)ServiceLocator.getProfileState().getExpForLevel(i);
				int eventSpan = (curExp - prevExp) / levelEvents;
				for (int j = 0; j < levelEvents; j++) {
					// Each event sits in the middle of its slice; e.g. 100 to 200 exp with 4
					// events gives a span of 25 and the values 112, 137, 162 and 187.
					int eventExp  = (int) (prevExp + eventSpan * (j + 0.5f));
					eventsExps.add(eventExp);
				}
			}
		}
		return eventsExps;
	}
}
