/*
 * Keeps one MapQuestState per opened treasure map, keyed by map name, and ties them to the game
 * through event bus listeners. Map configs come from GameConfig as a list, each with a name, an
 * exp threshold, an order and a step tree under step and next_steps. updateAvailableMaps opens a
 * map once the player's experience reaches its threshold. After that, quest-finish events flow
 * through onQuestFinished to every open map, where a tracked step whose quest is unlocked becomes
 * pending. After such changes the total pending count is broadcast as
 * NotificationPendingStepsCountChanged, and all maps round-trip through saveState and loadState
 * under the mapsStates key.
 */
package com.garsanex.android.island.treasure;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.ui.TreasureMapsWindow;
import com.garsanex.android.island.bridge.TreasureMapQuest;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class TreasureMapManager {
    /**
     * Handles for the three bus listeners; each registerListeners call creates and adds new ones
     * and overwrites these references.
     */
    EventListener questFinishListener;
    EventListener gameUpdatedListener;
    EventListener checkMapsListener;


    /**
     * Kept in config order, which matters because updateAvailableMaps treats the first two entries
     * specially.
     */
    private ArrayList<Object> mapConfigs;
    /**
     * Only maps the player has opened have an entry, so lookups for maps not yet reached return
     * null.
     */
    private HashMap<String, MapQuestState> mapStates;


    public TreasureMapManager() {
        mapConfigs = GameConfig.getInstance().getTreasureMaps();
        mapStates = new HashMap<String, MapQuestState>();
        // Listeners are active from construction, before any saved state is loaded.
        registerListeners();
    }

    public void loadState(HashMap<String, Object> saved_state) {
        HashMap<String, HashMap<String, Object>> mapsSavedState = (HashMap<String, HashMap<String, Object>>) saved_state.get("mapsStates");
        int numPending = 0;

        for (String mapName : mapsSavedState.keySet()) {
            // Saved maps with no matching config are skipped, so they are missing from the next
            // saveState.
            HashMap<String, Object> mapConfig = getMapConfig(mapName);
            if (mapConfig != null) {
                // The constructor first seeds tracking from the config's first step, which may
                // unlock its quest. restoreState then replaces every collection with the saved
                // ones.
                MapQuestState mapState = new MapQuestState(mapConfig);
                mapState.restoreState(mapsSavedState.get(mapName));
                mapStates.put(mapName, mapState);

                // Iterates over a copy because onQuestFinished can remove entries from the live
                // trackedSteps through markStepPending. Changing the map while iterating it
                // directly would throw a ConcurrentModificationException.
                HashMap<String, String> trackedSteps = new HashMap<String, String>((HashMap<String, String>) mapsSavedState.get(mapName).get("trackedSteps"));
                for (String stepName : trackedSteps.keySet()) {
                    String quest = trackedSteps.get(stepName);
                    onQuestFinished(quest);
                }

                ArrayList<String> list = (ArrayList<String>) mapsSavedState.get(mapName).get("pendingAwardSteps");
                numPending += list.size();
            }
        }
        // Any pending award across the loaded maps switches the toolbar indicator on once.
        if (numPending > 0) {
            IslandScene.getInstance().getToolbar().updateTreasureIndicator(1);
        }

        EventBus.getInstance().notifyListeners("NotificationPendingStepsCountChanged", null, getPendingCount());
    }

    public HashMap<String, Object> saveState() {
        HashMap<String, Object> res = new HashMap<String, Object>();
        HashMap<String, HashMap<String, Object>> mapsSavedState = new HashMap<String, HashMap<String, Object>>();
        for (String mapName : mapStates.keySet()) {
            MapQuestState mapState = mapStates.get(mapName);
            mapsSavedState.put(mapName, mapState.saveState());
        }
        res.put("mapsStates", mapsSavedState);
        return res;
    }

    public void resetAll() {
        for (String mapName : mapStates.keySet()) {
            MapQuestState mapState = mapStates.get(mapName);
            mapState.reset();
        }
        // Opened maps come back only through later updateAvailableMaps calls.
        mapStates.clear();

        IslandScene.getInstance().getToolbar().resetTreasureIndicator();

        EventBus.getInstance().notifyListeners("NotificationPendingStepsCountChanged", null, 0);

        registerListeners();
    }

    public void openWindow() {
        ServiceLocator.getAchievementTracker().showQuest(new TreasureMapQuest());
    }

    protected void registerListeners() {
        questFinishListener = new EventListener("NotifyQuestFinish") {
            @Override
            public void onEvent(final Object sender, Object param) {
                String finishedQuestName = (String) sender;

                // Ignores events that carry no quest name in their sender.
                if ((mapStates==null)||(finishedQuestName==null))
                    return;

                onQuestFinished(finishedQuestName);
            }
        };
        EventBus.getInstance().addListener(questFinishListener);

        gameUpdatedListener = new EventListener("NotifyGameUpdated") {
            @Override
            public void onEvent(Object sender, Object param) {
                refreshMaps();
            }
        };
        EventBus.getInstance().addListener(gameUpdatedListener);

        checkMapsListener = new EventListener("NotifyCheckTreasureMaps") {
            @Override
            public void onEvent(Object sender, Object param) {
                // A Boolean sender sets first_time. Any other sender, including null, runs a plain
                // refresh with first_time false.
                if ((sender != null) && (sender instanceof Boolean))
                    updateAvailableMaps(((Boolean)sender).booleanValue());
                else
                    refreshMaps();
            }
        };
        EventBus.getInstance().addListener(checkMapsListener);
    }

    public void refreshMaps() {
       updateAvailableMaps(false);
    }

    public void updateAvailableMaps(boolean first_time) {
        boolean added = false;
        String mapName = null;
        for (int i = 0; i < mapConfigs.size(); i++) {
            HashMap<String, Object> mapCfg = (HashMap<String, Object>) mapConfigs.get(i);
            long expLevel = CommonUtils.toLong(mapCfg.get("exp"));
            // on the first check the first two maps are opened regardless of experience
            if (ServiceLocator.getUserProfile().getExperience() >= expLevel || (i<2 && first_time)) {
                mapName = (String)mapCfg.get("name");
                // Maps that are already open are skipped, so repeated refreshes keep their
                // progress.
                if (!mapStates.containsKey(mapName)) {
                    MapQuestState mapState = new MapQuestState(mapCfg);
                    mapStates.put(mapName, mapState);
                    // Replays the new map's tracked quests so a step whose quest is already
                    // unlocked turns pending at once.
                    mapState.trackQuests();
                    added = true;
                }
            }
        }
        // mapName is the last qualifying map in config order, whether or not it was one just
        // added, and the window switches to it.
        if (added) {
            IslandScene.getInstance().getToolbar().updateTreasureIndicator(-1);
            TreasureMapsWindow.setCurrentMap(mapName);
        }
    }

    public ArrayList<String> getSortedMapNames() {
        Comparator<String> compByOrder = new Comparator<String>() {
            @Override
            public int compare(String map1, String map2) {
                // Order values are parsed from their string form, so both numbers and numeric
                // strings work. A missing config or order throws.
                int order1 = Integer.valueOf(String.valueOf(getMapConfig(map1).get("order")));
                int order2 = Integer.valueOf(String.valueOf(getMapConfig(map2).get("order")));
                // Ascending order; for example, orders 3 and 1 put the second map first.
                // Collections.sort is stable, so ties keep the HashMap key order.
                return order1 > order2 ? 1 : order1 < order2 ? -1 : 0;
            }
        };

        ArrayList<String> names = new ArrayList<String>(mapStates.keySet());
        Collections.sort(names, compByOrder);
        return names;
    }

    public HashMap<String, Object> getMapConfig(String name) {
        for (Object map_obj : mapConfigs) {
            HashMap<String, Object> map = (HashMap<String, Object>) map_obj;
            // Calling equals on name means a config without a name never matches, while a null
            // name throws.
            if (name.equals(map.get("name")))
                return map;
        }
        return null;
    }

    /**
     * Flattens the step tree depth-first, each parent before its children, and children in
     * next_steps order.
     */
    public ArrayList<HashMap<String,Object>> getAllSteps(HashMap<String, Object> mapConfig) {
        ArrayList<HashMap<String,Object>> result = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> first_step = (HashMap<String, Object>)mapConfig.get("step");
        collectSteps(result, first_step);
        return result;
    }

    protected void collectSteps(ArrayList<HashMap<String,Object>> result, HashMap<String, Object> step) {
        result.add(step);
        if (step.containsKey("next_steps")) {
            ArrayList<HashMap<String,Object>> next_steps = (ArrayList<HashMap<String,Object>>) step.get("next_steps");
            for (HashMap<String, Object> next_step : next_steps) {
                collectSteps(result, next_step);
            }
        }
    }

    public MapQuestState getMapState(String name) {
        return mapStates.get(name);
    }

    public void updateMapQuest(String name, MapQuestState mapState) {
        // Yields the step name tracked for this quest, or null when this map is not waiting on it.
        String step = mapState.findTrackedStepByQuest(name);
        if (step != null) {
            String mapName = "";
            // MapQuestState does not override equals, so this finds the key of this same instance;
            // the last match wins.
            for (String tempMapName : mapStates.keySet()) {
                MapQuestState mapState2 = mapStates.get(tempMapName);
                if (mapState2.equals(mapState)) {
                    mapName = tempMapName;
                }
            }
            // Looks up the step config by step name in the map's tree.
            HashMap<String, Object> stepCfg = getStepByQuest(mapName, step);
            // Only an unlocked quest moves the step to pending; otherwise the step stays tracked.
            if (ServiceLocator.getAchievementTracker().isUnlocked(name))
                markMapPending(mapState, stepCfg);
        }
    }

    public void onQuestFinished(String name) {
        if (name!=null) {
            Collection<MapQuestState> allMapQuests = mapStates.values();
            // Every opened map is checked, so one quest can advance steps on several maps.
            for (MapQuestState mapState : allMapQuests) {
                updateMapQuest(name, mapState);
            }
        }
    }

    public void markMapPending(MapQuestState mapState, HashMap<String, Object> stepCfg) {
        mapState.markStepPending(stepCfg);
    }

    public void completeMapStep(MapQuestState mapState, HashMap<String, Object> stepCfg) {
        mapState.completeStep((String) stepCfg.get("name"), stepCfg);
    }

    public HashMap<String,Object> getStepByQuest(String mapName, String quest) {
        HashMap<String, Object> mapCfg = getMapConfig(mapName);
        HashMap<String,Object> step = (HashMap<String,Object>) mapCfg.get("step");
        return findStep(step, quest);
    }

    protected HashMap<String,Object> findStep(HashMap<String, Object> step, String quest) {
        // A depth-first search on the name key that returns the first match, or null when none is
        // found. A step without a name throws a NullPointerException.
        if (step.get("name").equals(quest))
            return step;

        ArrayList<HashMap<String,Object>> next_steps = (ArrayList<HashMap<String,Object>>) step.get("next_steps");
        if (next_steps != null) {
            for (HashMap<String, Object> next_step : next_steps) {
                HashMap<String,Object> ss = findStep(next_step, quest);
                if (ss != null)
                    return ss;
            }
        }
        return null;
    }

    /**
     * Sums the unclaimed awards of all opened maps; with no maps open the result is 0.
     */
    public int getPendingCount() {
        int numPending = 0;
        for (String mapName : mapStates.keySet()) {
            MapQuestState mapState = mapStates.get(mapName);
            numPending+=mapState.getPendingAwardCount();
        }
        return numPending;
    }
}
