/*
 * Unlocks treasure maps from static config by player experience and keeps one TreasureMapState per
 * unlocked map, keyed by map name. Each config map is a dictionary with a name, an exp threshold,
 * an order and a tree of steps linked through next_steps, which the lookup helpers walk depth
 * first. Quest-finish, game-update and check-maps notifications drive checkSteps and checkMaps,
 * and checkSteps forwards a finished quest to every map state that tracks it. load and dictionary
 * convert the states to and from a mapsStates dictionary, and reset discards them and registers
 * the observers again.
 */
package com.garsanex.android.island.treasure;

import android.graphics.Point;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.activators.TreasureMapActivator;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.TreasureMapsWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class TreasureMapsManager {
	public static final String AWARD_STEP = "award_step";
	public static final String NEXT_STEPS = "next_steps";
	public static final String STEP = "step";
	public static final String NAME = "name";
	public static final String VALUE = "value";
	public static final String POS_PERC = "pos_percentage";
	public static final String AWARD = "award";
	public static final String MONEY1_AWARD = "money1";
	public static final String MONEY2_AWARD = "money2";
	public static final String MONEY3_AWARD = "money3";
	public static final String EXP_AWARD = "exp";
	public static final String COUNTER = "counter";
	public static final String BACKGROUND = "background";
	public static final String ORDER = "order";
	public static final String SRC = "src";
	
	/**
	 * Posted with the total count of pending-award steps over all maps as its parameter.
	 */
	public static final String NOTIFICATION_PENDING_STEPS_COUNT_CHANGED = "NotificationPendingStepsCountChanged";
	
	
	
	public TreasureMapsManager() {
		// Field initializers have already run, so _data and _maps exist before the observers are
		// registered.
		init();
	}
	
	public void load(HashMap<String, Object> dict) {
		HashMap<String, Object> maps = (HashMap<String, Object>) dict.get("mapsStates");
		int pendingStepsCount = 0;
		
		for (String key : maps.keySet()) {
			// Saved maps that no longer appear in the config are dropped.
			HashMap<String, Object> mapInfo = getMapInfo(key);
			if (mapInfo != null) {
				// The constructor activates and tracks the first step, and then load overwrites
				// all collections with the saved ones.
				TreasureMapState mapState = new TreasureMapState(mapInfo);
				mapState.load((HashMap<String, Object>) maps.get(key));
				_maps.put(key, mapState);
				
				// Iterates a copy because checkSteps can complete a step and remove it from the
				// tracked map that load stored in the state.
				HashMap <String, String> stepsMap = new HashMap<String, String>((HashMap <String, String>)((HashMap<String, Object>)maps.get(key)).get("trackedSteps"));
				Set<String> keySet = stepsMap.keySet();
				for (String step : keySet) {
					String questName = stepsMap.get(step);
					checkSteps(questName);
				}
				ArrayList <String> pendingSteps = (ArrayList<String>) (((HashMap<String, Object>)maps.get(key)).get("pendingAwardSteps"));
				pendingStepsCount += pendingSteps.size();
			}
		}
		if (pendingStepsCount>0)
		{
			MainScene.instance().getSidePanel().onTreasureMapStatusChanged(1);
		}
		NotificationCenter.defaultCenter().postNotification(NOTIFICATION_PENDING_STEPS_COUNT_CHANGED, null, getPendingAwardStepsCount());
	}
	
	public void registerActivator() {
		ServiceLocator.getQuestService().registerActivator(new TreasureMapActivator());
	}

	public HashMap<String, Object> dictionary() {
		HashMap<String, Object> res = new HashMap<String, Object>();
		HashMap<String, Object> maps = new HashMap<String, Object>();
		for (String key : _maps.keySet()) {
			maps.put(key, _maps.get(key).dictionary());
		}
		res.put("mapsStates", maps);
		return res;
	}
	
	public void reset() {
		for (String key: _maps.keySet()) {
			_maps.get(key).reset();
		}
		_maps.clear();
		MainScene.instance().getSidePanel().stopTreasureIconAnimation();
		NotificationCenter.defaultCenter().postNotification(TreasureMapsManager.NOTIFICATION_PENDING_STEPS_COUNT_CHANGED, null, 0);
		// init registers a fresh set of three observers.
		init();
	}
	
	protected void init() {
		questFinishObserver = new NotificationObserver("NotifyQuestFinish") {
			@Override
			public void onMessage(Object sender, Object param) {
				// The quest name arrives as the notification sender.
				String questName = (String)sender;
				if (_maps != null && questName != null) {
					checkSteps(questName);
				}
			}
		};
		NotificationCenter.defaultCenter().addObserver(questFinishObserver);
		
		upgradeGameObserver = new NotificationObserver("NotifyGameUpdated") {
			@Override
			public void onMessage(Object sender, Object param) {
				checkMaps();
			}
		};
		NotificationCenter.defaultCenter().addObserver(upgradeGameObserver);
		
		checkMapsObserver = new NotificationObserver("NotifyCheckTreasureMaps") {
			@Override
			public void onMessage(Object sender, Object param) {
				// A Boolean sender decides whether the first two maps are unlocked regardless of
				// experience.
				if (sender != null && sender instanceof Boolean)
					checkMaps(((Boolean)sender).booleanValue());
				else
					checkMaps();
			}
		};

		NotificationCenter.defaultCenter().addObserver(checkMapsObserver);
	}
	
	public void checkMaps() {
		checkMaps(false);
	}
	
	public void checkMaps(boolean firstMapAsAvailable) {
		boolean newMap = false;
		String mapName = null;
		for (int i=0; i < _data.size(); ++i) {
			HashMap<String,Object> map = (HashMap<String,Object>)_data.get(i);
			long neededExp = AndroidHelpers.getLongValue(map.get(EXP_AWARD));
			// A map unlocks once profile exp reaches its exp value, or when it is one of the first
			// two config entries and the flag is set.
			if (ServiceLocator.getProfileState().getExp() >= neededExp || (i < 2 && firstMapAsAvailable)) {
				// mapName is overwritten for every qualifying map, including ones already
				// unlocked, so the window later opens on the last qualifying map in config order;
				// e.g. with 500 exp and thresholds 0, 300, 1000 it opens on the second map.
				mapName = (String)map.get(NAME);
				if (!_maps.containsKey(mapName)) {
					TreasureMapState mapState = new TreasureMapState(map);
					_maps.put(mapName, mapState);
					// The state is added to _maps first, so the checks it triggers also reach this
					// new map.
					mapState.checkTrackedSteps();
					newMap = true;
				}
			}
		}
		if (newMap) {
			MainScene.instance().getSidePanel().onTreasureMapStatusChanged(-1);
			TreasureMapsWindow.setCurrentMap(mapName);
		}
	}
	
	public ArrayList<String> getSortedMapsNames() {
		final Comparator<String> compOrder = new Comparator<String>()
		{
			public int compare(String a, String b) {
				// Order values are compared as integers parsed from their string form, so "2"
				// sorts before "10"; each name in _maps needs config info here.
				int oA = Integer.valueOf(String.valueOf(getMapInfo(a).get(ORDER)));
				int oB = Integer.valueOf(String.valueOf(getMapInfo(b).get(ORDER)));
				if (oA > oB) return 1;
				if (oA < oB) return -1;
				return 0;
			}
		};
		ArrayList<String> mapNames = new ArrayList<String>(_maps.keySet());
		Collections.sort(mapNames, compOrder);
		
		return mapNames;
	}
	
	public HashMap<String, Object> getMapInfo(String name) {
		for (HashMap<String,Object> map: (ArrayList<HashMap<String,Object>>) (ArrayList) _data) {
			// Linear search over the config list; returns null when no map has this name.
			if (name.equals(map.get(NAME))) {
				return map;
			}
		}
		return null;
	}
	
	public ArrayList<HashMap<String,Object>> getStepsInfo(HashMap<String,Object> map) {
		ArrayList<HashMap<String,Object>> steps = new ArrayList<HashMap<String,Object>>();
		
		collectStepsInfo(steps, (HashMap<String,Object>)map.get(STEP));
		
		return steps;
	}
	
	public ArrayList<HashMap<String,Object>> getStepsInfo(String mapName) {
		return getStepsInfo(getMapInfo(mapName));
	}
	
	protected void collectStepsInfo(ArrayList<HashMap<String,Object>> steps, HashMap<String,Object> step){
		// Pre-order depth first: a step comes before all the steps that follow it, and a step
		// listed under two parents appears twice.
		steps.add(step);
		if (step.containsKey(NEXT_STEPS)) {
			ArrayList<HashMap<String,Object>> nextSteps = (ArrayList<HashMap<String,Object>>)step.get(NEXT_STEPS);
			for (HashMap<String,Object> next: nextSteps) {
				collectStepsInfo(steps, next);
			}
		}
	}
	
	public TreasureMapState getMapState(String mapName){
		return _maps.get(mapName);
	}
	
	public void checkSteps(String questName, TreasureMapState mapState) {
		String stepName = mapState.getTrackedStepByQuestName(questName);
		
		if (stepName != null) {
			String mapName = "";
			for (String key : _maps.keySet()) {
				// TreasureMapState does not override equals, so this matches the same object;
				// there is no break, so the last match wins.
				if (_maps.get(key).equals(mapState))
				{
					mapName = key;
				}
			}
			HashMap<String,Object> step = getStepInfo(mapName, stepName);
			
			// The step only advances to pending once its quest is reported finished; otherwise it
			// stays tracked.
			if (ServiceLocator.getQuestService().isQuestFinished(questName)) {
				completeStep(mapState, step);
			}
		}
	}

	public void checkSteps(String questName) {
		if (questName == null) return;
		
		for (TreasureMapState mapState : _maps.values()) {
			checkSteps(questName, mapState);
		}
	}
	/**
	 * First phase: the step moves from tracked to pending award.
	 */
	public void completeStep(TreasureMapState state, HashMap<String,Object> step) {
		state.completeStep(step);
	}
	
	/**
	 * Second phase: the step moves from pending to finished, and the steps after it begin to be
	 * tracked.
	 */
	public void realFinishStep(TreasureMapState state, HashMap<String,Object> step) {
		
		String stepName =  (String)step.get(NAME);
		state.realFinishStep(stepName, step);
	}

	public HashMap<String, Object> getStepInfo(String mapName, String stepName) {
		HashMap<String, Object> map = getMapInfo(mapName);
		return findStepInfo((HashMap<String,Object>)map.get(STEP), stepName);
	}
	
	protected HashMap<String, Object> findStepInfo(HashMap<String,Object> step, String name) {
		// Depth-first search that returns the first step with this name, or null when the subtree
		// has none.
		if (step.get(NAME).equals(name))
			return step;
			
		ArrayList<HashMap<String, Object>> nextSteps = (ArrayList<HashMap<String, Object>>)step.get(NEXT_STEPS);
		if (nextSteps != null) {
			for (HashMap<String, Object> nextStep : nextSteps) {
				HashMap<String,Object> targetStep = findStepInfo(nextStep, name);
				if (targetStep != null)
					return targetStep;
			}
		}
		
		return null;
	}
	
	public int getPendingAwardStepsCount() {
		int count = 0;
		for (String key : _maps.keySet()) {
			count += _maps.get(key).getPendingAwardStepsCount();
		}
		return count;
	}
	
	// parse position string and return Point()
	public Point getPosition(String positionStr) {
		Point res = new Point();
		if (positionStr == null)
			return res;
		// E.g. "120,45" yields (120, 45); a null string gives (0, 0), and a part that is not an
		// integer makes parseInt throw NumberFormatException.
		String pos[] = positionStr.split(",");
		if (pos.length != 2) {
			Log.e(this.getClass().getName(), "invalid treasure step position ");
			return res;
		}
		res.x = Integer.parseInt(pos[0]);
		res.y = Integer.parseInt(pos[1]);
		return res;
	}
	
	/**
	 * Static config list of map dictionaries, read once when this manager is built.
	 */
	private ArrayList<Object> _data = StaticInfo.instance().treasureMaps();
	/**
	 * Unlocked map states keyed by map name.
	 */
	private HashMap<String, TreasureMapState> _maps = new HashMap<String, TreasureMapState>();
	
	NotificationObserver questFinishObserver;
	NotificationObserver checkMapsObserver;
	NotificationObserver upgradeGameObserver;
}
