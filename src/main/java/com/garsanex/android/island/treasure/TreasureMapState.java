/*
 * Holds one treasure map's progress as three step sets: steps waiting on their quest (step name to
 * quest name), steps whose quest is done but whose award is pending, and finished steps. A step
 * moves through them in that order. init or realFinishStep tracks a step and activates its quest,
 * completeStep moves it to pending once the quest is finished, and realFinishStep moves it to
 * finished and tracks the steps that follow. The manager drives these calls and receives
 * checkSteps requests back, while dictionary and load carry the sets across saves.
 */
package com.garsanex.android.island.treasure;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.TreasureMapsWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class TreasureMapState {
	/**
	 * Leaves every collection null; only the map-taking constructor prepares a usable state.
	 */
	public TreasureMapState() {}
	public TreasureMapState(HashMap<String, Object> map) {
		_finishSteps = new ArrayList<String>();
		_trackedSteps = new HashMap<String, String>();
		_pendingAwardSteps = new ArrayList<String>();
		_isFinish = false;
		// Runs after the collections exist because init writes into _trackedSteps.
		init(map);
	}
	
	public void checkTrackedSteps() {
		Set<String> keySet = _trackedSteps.keySet();
		for (String stepName : keySet){
			String questName = _trackedSteps.get(stepName);
			// Each request scans every map the manager holds for a step tracked against this quest
			// and completes it when the quest is already finished.
			ServiceLocator.getGameService().getTreasureMapsManager().checkSteps(questName);
	    }
	}
	
	public void load(HashMap<String, Object> dict) {
		// The saved collections themselves replace the ones built by the constructor, including
		// any first step that init tracked.
		_finishSteps = (ArrayList<String>) dict.get("finishSteps");
		_trackedSteps = (HashMap<String, String>) dict.get("trackedSteps");
		_pendingAwardSteps = (ArrayList<String>) dict.get("pendingAwardSteps");
		_isFinish = (Boolean) dict.get("isFinish");
		if (getPendingAwardStepsCount()>0)
		{
			// Lights the side panel when awards are still waiting after a load.
			MainScene.instance().getSidePanel().onTreasureMapStatusChanged(1);
		}
	}
	
	public HashMap<String, Object> dictionary() {
		HashMap<String, Object> res = new HashMap<String, Object>(4);
		// The live collections are stored rather than copies, so later changes to this state also
		// show in the returned map.
		res.put("finishSteps", _finishSteps);
		res.put("trackedSteps", _trackedSteps);
		res.put("pendingAwardSteps", _pendingAwardSteps);
		res.put("isFinish", _isFinish);
		return res;
	}
	
	public void reset() {
		_finishSteps.clear();
		_trackedSteps.clear();
		_pendingAwardSteps.clear();
		_isFinish = false;
	}
	
	protected void init(HashMap<String, Object> map) {
		HashMap<String, Object> firstStep = (HashMap<String, Object>)map.get("step");
		mMapName = (String) map.get("name");
		
		String questName = (String) firstStep.get("quest");
		String stepName = (String) firstStep.get("name");
		
		// A first step whose quest is already finished is neither tracked nor added to the
		// finished steps here.
		if (!ServiceLocator.getQuestService().isQuestFinished(questName)) {
			ServiceLocator.getQuestService().activateQuest(questName);
			_trackedSteps.put(stepName, questName);
		}
	}
	
	public void completeStep(HashMap<String, Object> step) {
		String stepName = (String) step.get("name");
		_trackedSteps.remove(stepName);
		// The step now waits for its award; the posted count is the pending total over all maps,
		// not just this one.
		_pendingAwardSteps.add(stepName);
		
		NotificationCenter.defaultCenter().postNotification(TreasureMapsManager.NOTIFICATION_PENDING_STEPS_COUNT_CHANGED, null, ServiceLocator.getGameService().getTreasureMapsManager().getPendingAwardStepsCount());
		TreasureMapsWindow.setCurrentMap(mMapName);
	}
	
	public void realFinishStep(String stepName, HashMap<String, Object> stepInfo) {
		boolean nw = _pendingAwardSteps.contains(stepName);
		boolean fnw = _finishSteps.contains(stepName);
		_pendingAwardSteps.remove(stepName);
		_finishSteps.add(stepName);
		AchievementsLogic.sharedLogic().addValue(1l, "count_treasure_steps_completed");
		
		if (stepInfo.containsKey(TreasureMapsManager.NEXT_STEPS)) {
			ArrayList<HashMap<String, Object>> nextSteps = (ArrayList<HashMap<String, Object>>) stepInfo.get(TreasureMapsManager.NEXT_STEPS);
			// Each following step is tracked and its quest activated, and the checkSteps call then
			// completes it at once if that quest is already finished.
			for (HashMap<String, Object> next : nextSteps) {
				String name = (String) next.get(TreasureMapsManager.NAME);
				String questName = (String)next.get("quest");
				
				if (_trackedSteps.containsKey(stepName)) {
					continue;
				}
				_trackedSteps.put(name, questName);
				if (questName != null) {
					ServiceLocator.getQuestService().activateQuest(questName);
				}
				ServiceLocator.getGameService().getTreasureMapsManager().checkSteps(questName);
			}
		}
		NotificationCenter.defaultCenter().postNotification(TreasureMapsManager.NOTIFICATION_PENDING_STEPS_COUNT_CHANGED, null, ServiceLocator.getGameService().getTreasureMapsManager().getPendingAwardStepsCount());
	}
	
	public boolean isStepFinish(String stepName) {
		if (_finishSteps.contains(stepName))
			return true;
		return false;
	}
	
	public void addStepInFinish(String stepName) {
		if (!_finishSteps.contains(stepName))
			_finishSteps.add(stepName);
	}
	
	public boolean isStepTracked(String stepName) {
		if (_trackedSteps.containsKey(stepName))
			return true;
		return false;
	}
	
	public String getTrackedStepByQuestName(String questName) {
		// HashMap order is unspecified, so if several tracked steps share one quest, which of them
		// is returned is not defined.
		Set<String> keySet = _trackedSteps.keySet();
		for (String stepName : keySet) {
			String nextQuestName = _trackedSteps.get(stepName);
			if (nextQuestName != null && nextQuestName.equals(questName)) {
				return stepName;
			}
		}
		return null;
	}	
	
	public boolean isStepPendingAward(String stepName) {
		if (_pendingAwardSteps.contains(stepName))
			return true;
		return false;
	}
	
	public void addStepInPending(String stepName) {
		if (!_pendingAwardSteps.contains(stepName))
			_pendingAwardSteps.add(stepName);
	}
	public int getPendingAwardStepsCount() {
		return _pendingAwardSteps.size();
	}
	
	public void setFinishState() {
		_isFinish = true;
		// Adds to the maps-completed achievement on every call.
		AchievementsLogic.sharedLogic().addValue(1l, "count_treasure_maps_completed");
	}
	
	public boolean isFinish() {
		return _isFinish;
	}
	
	private String mMapName;
		
	protected ArrayList<String> _finishSteps;
	protected HashMap<String, String> _trackedSteps;
	protected ArrayList<String> _pendingAwardSteps;
	private boolean _isFinish;
}
