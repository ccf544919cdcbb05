/*
 * Maps quest names to Action callbacks and, acting as a QuestTracker, runs the matching callback
 * when completeQuest reports that quest.
 */
package com.garsanex.android.island.dialogs;

import java.util.HashMap;

import com.garsanex.android.island.services.QuestTracker;

public class ActionRegistry implements QuestTracker {
	private HashMap<String, Action> actions = new HashMap<String, Action>();
	
	public void register(String what, Action action) {
		actions.put(what, action);
	}
	
	@Override
	public void completeQuest(String name) {
		if (actions.containsKey(name))
			actions.get(name).run();
	}
}
