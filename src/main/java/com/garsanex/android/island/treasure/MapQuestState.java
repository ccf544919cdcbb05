/*
 * Holds one treasure map's progress as three step-name collections and a completion flag.
 * trackedSteps maps each step to the quest it waits on, pendingAwardSteps holds steps whose quest
 * is done but whose award is unclaimed, and finishSteps holds claimed steps. markStepPending moves
 * a step from tracked to pending; completeStep moves it from pending to finished and then starts
 * tracking its next_steps. The treasure map manager drives these calls and reads the pending count
 * for its total across maps.
 */
package com.garsanex.android.island.treasure;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.ui.TreasureMapsWindow;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class MapQuestState {
    private String mapName;
    protected ArrayList<String> finishSteps;
    /**
     * Keyed by step name with the quest name as value, so one quest can be found through
     * findTrackedStepByQuest by scanning the values.
     */
    protected HashMap<String, String> trackedSteps;
    protected ArrayList<String> pendingAwardSteps;
    private boolean isFinish;

    /**
     * Leaves every collection null, so methods that touch them throw until restoreState assigns
     * them.
     */
    public MapQuestState() {
    }

    public MapQuestState(HashMap<String, Object> mapConfig) {
        finishSteps = new ArrayList<String>();
        trackedSteps = new HashMap<String, String>();
        pendingAwardSteps = new ArrayList<String>();
        isFinish = false;
        // Only the map's first step is seeded here; later steps are added as completeStep walks
        // next_steps.
        loadStep(mapConfig);
    }

    /**
     * Replays each tracked quest through the manager, which marks the step pending when that quest
     * is already unlocked.
     */
    public void trackQuests() {
        for (String quest_name : trackedSteps.keySet()) {
            String quest = trackedSteps.get(quest_name);
            ServiceLocator.getGameController().getTreasureMapManager().onQuestFinished(quest);
        }
    }

    public void restoreState(HashMap<String, Object> saved_state) {
        // The saved collections are stored as they are, so this state and the saved map share the
        // same list and map objects.
        finishSteps = (ArrayList<String>) saved_state.get("finishSteps");
        trackedSteps = (HashMap<String, String>) saved_state.get("trackedSteps");
        pendingAwardSteps = (ArrayList<String>) saved_state.get("pendingAwardSteps");
        // Unboxes directly, so a saved map without an isFinish entry throws a
        // NullPointerException.
        isFinish = (Boolean) saved_state.get("isFinish");
        // Any unclaimed award switches the toolbar treasure indicator on with the value 1.
        if (getPendingAwardCount() > 0) {
            IslandScene.getInstance().getToolbar().updateTreasureIndicator(1);
        }
    }

    public HashMap<String, Object> saveState() {
        HashMap<String, Object> res = new HashMap<String, Object>(4);
        res.put("finishSteps", finishSteps);
        res.put("trackedSteps", trackedSteps);
        res.put("pendingAwardSteps", pendingAwardSteps);
        res.put("isFinish", isFinish);
        return res;
    }

    public void reset() {
        finishSteps.clear();
        trackedSteps.clear();
        pendingAwardSteps.clear();
        isFinish = false;
    }

    protected void loadStep(HashMap<String, Object> mapConfig) {
        HashMap<String, Object> step = (HashMap<String, Object>) mapConfig.get("step");
        mapName = (String) mapConfig.get("name");
        String quest = (String) step.get("quest");
        String step_name = (String) step.get("name");
        // The first step is tracked only when its quest is not yet unlocked. The quest is then
        // unlocked with ensureUnlocked, so a quest that was already unlocked leaves the first step
        // untracked.
        if (!ServiceLocator.getAchievementTracker().isUnlocked(quest)) {
            ServiceLocator.getAchievementTracker().ensureUnlocked(quest);
            trackedSteps.put(step_name, quest);
        }
    }

    public void markStepPending(HashMap<String, Object> step) {
        String name = (String) step.get("name");
        // Removing before adding keeps a step from being both tracked and pending after a single
        // call.
        trackedSteps.remove(name);
        pendingAwardSteps.add(name);

        // Sends the manager's total across all maps, not this map's own count, so listeners get
        // one number for every map.
        EventBus.getInstance().notifyListeners("NotificationPendingStepsCountChanged", null, ServiceLocator.getGameController().getTreasureMapManager().getPendingCount());

        // Points the maps window at this map, the one that just gained a pending step.
        TreasureMapsWindow.setCurrentMap(mapName);
    }

    public void completeStep(String name, HashMap<String, Object> step) {
        if (pendingAwardSteps.contains(name) && finishSteps.contains(name)) {

        }
        pendingAwardSteps.remove(name);
        finishSteps.add(name);

        // Adds 1 to the completed-steps achievement counter on each call.
        AchievementManager.getInstance().increaseCounter(1, "count_treasure_steps_completed");

        // Child steps become tracked and their quests are unlocked and replayed through the
        // manager at once. A child whose quest is already unlocked therefore turns pending within
        // this same call.
        if (step.containsKey("next_steps")) {
            ArrayList<HashMap<String, Object>> next_steps = (ArrayList<HashMap<String, Object>>) step.get("next_steps");
            for (HashMap<String, Object> next_step : next_steps) {
                String next_step_name = (String) next_step.get("name");
                String quest = (String) next_step.get("quest");
                if (!trackedSteps.containsKey(name)) {
                    trackedSteps.put(next_step_name, quest);
                    if (quest != null)
                        ServiceLocator.getAchievementTracker().ensureUnlocked(quest);
                    ServiceLocator.getGameController().getTreasureMapManager().onQuestFinished(quest);
                }
            }
        }

        EventBus.getInstance().notifyListeners("NotificationPendingStepsCountChanged", null, ServiceLocator.getGameController().getTreasureMapManager().getPendingCount());
    }

    public boolean isStepFinished(String name) {
        return finishSteps.contains(name);
    }

    public boolean isStepTracked(String name) {
        return trackedSteps.containsKey(name);
    }

    public String findTrackedStepByQuest(String quest_name) {
        for (String step : trackedSteps.keySet()) {
            String quest = trackedSteps.get(step);
            if (quest != null && quest.equals(quest_name))
                return step;
        }
        return null;
    }

    public boolean isPendingAward(String name) {
        return pendingAwardSteps.contains(name);
    }

    public int getPendingAwardCount() {
        return pendingAwardSteps.size();
    }

    /**
     * Sets the flag and adds 1 to the maps-completed counter; each call counts again.
     */
    public void finish() {
        isFinish = true;
        AchievementManager.getInstance().increaseCounter(1, "count_treasure_maps_completed");
    }

    public boolean isFinished() {
        return isFinish;
    }
}
