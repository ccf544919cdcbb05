/*
 * Runs a multi-stage island event whose progress is kept in the shared `options` map and whose
 * stage definitions come from the static `config` entry "independence15". setStatus(0) registers
 * bus listeners and calls refreshStage, and building placed/built messages move the current stage
 * forward through setStage, which clears the event walkers and may respawn those of the new stage.
 * Stage 0 (and -1) is a badge-flipping puzzle on walkers from the pier, stage 1 keeps
 * give/change/take exchange walkers, stage 2 spawns boss walkers on a timer, and stage 3 is a
 * memory game where a quest man reveals a badge sequence that must be tapped back in order. Timed
 * steps run on single-thread ScheduledThreadPoolExecutor instances and are passed on to another
 * runner before touching walkers. setStatus(1 or 2) removes the listeners and tears the walkers
 * and executors down.
 */
package com.garsanex.android.island.events;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.CountdownDialog;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.GameCounters;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.NamedCollection;
import com.garsanex.android.island.Path;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceStorage;
import com.garsanex.android.island.Texture;
import com.garsanex.android.island.bonus.Bonus;
import com.garsanex.android.island.bonus.Reward;
import com.garsanex.android.island.bosses.Boss;
import com.garsanex.android.island.buildings.Pier;
import com.garsanex.android.island.core.ServiceLocator;
import com.garsanex.android.island.dialogs.BossWalkerDialog;
import com.garsanex.android.island.dialogs.BuildWindow;
import com.garsanex.android.island.dialogs.EnergyShortageDialog;
import com.garsanex.android.island.dialogs.EventInfoWindow;
import com.garsanex.android.island.dialogs.ExchangeDialog;
import com.garsanex.android.island.dialogs.ResourceDialogLauncher;
import com.garsanex.android.island.dialogs.RewardDialog;
import com.garsanex.android.island.walkers.BadgeWalker;
import com.garsanex.android.island.walkers.ExchangeWalker;
import com.garsanex.android.island.walkers.ExchangeWalkerBase;
import com.garsanex.android.island.world.BossWalker;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.world.TapListener;
import com.garsanex.android.island.world.WalkerController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.a.d_2;

public class IndependenceEvent extends EventActionBase implements EventHandler {
    /**
     * Shared by every instance and read once when the class loads. getStageConfig,
     * indexOfStageBuilding, getStageCount and setStage all cast its "stages" list, so a stage
     * number in this class is a position in that list; "reward_building" and "removeResources" are
     * read from the same map.
     */
    public static HashMap<String, Object> config = (HashMap<String, Object>)GameConfig.getEvents().get("independence15");
    private EventListener mapLoadedListener;
    private EventListener placeBuildingListener;
    private EventListener buildingBuiltListener;

    private EventListener islandLoadingListener;

    /**
     * Shared by two features: the stage-3 badge reveal (startWalkingSequence) and the delayed face
     * update after a stage-0 tap. It is shut down by stopEvent4 and by the island-loading
     * listener, and recreated on demand.
     */
    private ScheduledThreadPoolExecutor sequenceExecutor;
    /**
     * True from the start of startWalkingSequence until its last scheduled step runs, or until
     * stopEvent4; onWalkerTouched ignores taps on the quest man while it is set, so a second
     * reveal cannot start over a running one.
     */
    private boolean isSequenceRunning;
    /**
     * The single stage-3 walker tagged "questMan"; null when none is on the map.
     * removeSpecialWalker and spawnQuestMan keep it to at most one.
     */
    private BadgeWalker questWalker;

    private EventListener weaponWalkerRemoveListener;
    /**
     * For walker i of stage 0, the slot (0..5) of its badge cycle that holds the shared click
     * badge, or -1 if pickBadgeIndices could not place it; checkStageComplete compares each
     * walker's tag with this value.
     */
    private int[] walkerTargetIndices;
    /**
     * Six indices into stageBadges per stage-0 walker: slot 0 is the back badge, slots 1..5 are
     * the faces cycled through by taps.
     */
    private int[][] walkerBadgeIndices;
    /**
     * Back badge at index 0 followed by the configured hidden badges; rebuilt by
     * spawnFirstStageWalkers and set to null by clearStageWalkers, so it only holds values while
     * stage-0 walkers exist.
     */
    private ArrayList<String> stageBadges;
    /**
     * Created lazily by scheduleWalkerRemoval for stage-2 boss walkers and shut down only in
     * stopEvent4; whether it is null decides if the saved removal time is used for the first
     * delay.
     */
    private ScheduledThreadPoolExecutor walkerSpawnExecutor;
    private ResourceStorage resourceStorage;

    /**
     * Blocks a nested spawnStageWalkers call made while one is already running; it is reset at the
     * end of that call.
     */
    boolean isApplyingStage = false;
    /**
     * Volatile because it is cleared inside runnables run after the 400 ms delay as well as on the
     * tap path; taps on stage-0 walkers arriving while it is true are dropped.
     */
    private volatile boolean isClickBusy = false;

    /**
     * Stage-3 walkers that each carry one badge of the sequence, tagged "questWalker;<badge>".
     */
    ArrayList<BadgeWalker> questWalkers;

    private String bossId;
    private String bossSaveKey;
    private HashMap<String, Object> bossConfig;
    /**
     * Boss walkers currently on the map; its size is compared with the configured maximum before
     * another one is spawned.
     */
    private ArrayList<BossWalker> removableWalkers;
    private String bossName;

    /**
     * The same list object is stored in options under "changePair", so saved exchange offers
     * survive a reload and a respawned walker with the same tag offers the same trade until
     * removeSingleWalker drops it.
     */
    private ArrayList<HashMap<String, Object>> changePairs;

    private ArrayList<BadgeWalker> stageWalkers = new ArrayList<BadgeWalker>();
    private ArrayList<ExchangeWalker> singleWalkers = new ArrayList<ExchangeWalker>();

    /**
     * Needs the stage list to have an entry at index 2, because getBossId reads "boss_id" from
     * stage 2 and the boss config is looked up by that id before anything else runs.
     */
    public IndependenceEvent(int eventId, HashMap<String, Object> options) {
        super(eventId, options);

        resourceStorage = ServiceLocator.getUserProfile().getResourceStorage();

        questWalkers = new ArrayList<BadgeWalker>();

        bossId = getBossId();
        bossSaveKey = ServiceLocator.getUserProfile().getBossManager().getBossKey(bossId);
        HashMap<String, Object> configEntry = (HashMap<String, Object>) GameConfig.getInstance().getBosses().get(bossId);
        bossConfig = (HashMap<String, Object>)(configEntry.get(BossEventKeys.KEY_BOSS));

        removableWalkers = new ArrayList<BossWalker>();
        bossName = (String)bossConfig.get(BossEventKeys.KEY_WALKER);

        // Reuses the saved pair list when the event options already hold one; otherwise starts
        // empty and spawnSingleWalker stores it on the first new pair.
        if (this.options.containsKey("changePair"))
            changePairs = (ArrayList<HashMap<String, Object>>) this.options.get("changePair");
        else
            changePairs = new ArrayList<HashMap<String, Object>>();
    }

    @Override
    public String getName2() {
        return "independence15";
    }

    @Override
    public String ignoreEvent() {
        return "events/event_easter.png";
    }

    /**
     * Reopens the event info window; scheduleReward does nothing while the game is paused.
     */
    @Override
    public void refresh() {
        this.scheduleReward();
    }

    /**
     * Status 0 starts the event; 1 and 2 both stop it; any other value is ignored. this15 lets the
     * anonymous listeners call back into this instance.
     */
    @Override
    public void setStatus(int status) {
        final IndependenceEvent this15 = this;
        if (status == 0) {
            // The boss is registered once, with the event id in its data, so a restart of the
            // event reuses the saved boss entry.
            if(!ServiceLocator.getUserProfile().getBossManager().hasBoss(this.bossId)) {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("eventId", this.eventId);
                ServiceLocator.getUserProfile().getBossManager().addBoss(this.bossId, this.bossSaveKey, data);
            }

            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object obj, Object arg1) {
                    d_2.a().d(this);
                    // After a map load the stage is rebuilt from options, recreating whatever
                    // walkers the saved stage needs.
                    this15.refreshStage();
                }
            };
            EventBus.getInstance().addListener(mapLoadedListener);

            placeBuildingListener = new EventListener("NotifyPlaceBuilding") {
                @Override
                public void onEvent(Object obj, Object arg1) {
                    this15.onBuildingPlaced((HashMap<String, Object>)arg1);
                }
            };
            EventBus.getInstance().addListener(placeBuildingListener);

            buildingBuiltListener = new EventListener("NotifyBuildingBuilt") {
                @Override
                public void onEvent(Object obj, Object arg1) {
                    this15.onBuildingBuilt((Building)arg1);
                }
            };
            EventBus.getInstance().addListener(buildingBuiltListener);

            // created here, but only removed below; it is not registered
            islandLoadingListener = new EventListener("NotifyIslandLoading") {
                @Override
                public void onEvent(Object obj, Object arg1) {
                    // Stopping the executor drops any pending stage-0 or stage-3 steps; the
                    // exception is swallowed so the counters below are still reset.
                    if (sequenceExecutor != null) {
                        try {
                            sequenceExecutor.shutdownNow();
                            sequenceExecutor = null;
                        } catch (Exception e) {}
                    }
                    singleWalkers.clear();
                    options.put("activeSingleWalkerChangeCount", 0);
                    options.put("activeSingleWalkerTakeCount", 0);
                    options.put("activeSingleWalkerGiveCount", 0);
                }
            };

            this.weaponWalkerRemoveListener = new EventListener("NotifyWeaponWalkerRemove") {
                @Override
                public void onEvent(Object obj, Object arg1) {
                    // The message object carries a boss id; only walkers of this event's boss are
                    // removed.
                    String bossId = (String)obj;
                    if(bossId.equals(this15.bossId)) {
                        this15.removeRemovableWalkers();
                    }
                }
            };
            EventBus.getInstance().addListener(this.weaponWalkerRemoveListener);

            // Builds the stage at once so walkers appear without waiting for a map-loaded message.
            refreshStage();

        } else if (status == 1 || status == 2) {
            EventBus.getInstance().removeListener(mapLoadedListener);
            EventBus.getInstance().removeListener(placeBuildingListener);
            EventBus.getInstance().removeListener(buildingBuiltListener);
            EventBus.getInstance().removeListener(islandLoadingListener);
            EventBus.getInstance().removeListener(this.weaponWalkerRemoveListener);
            // Runs after the listeners are gone, so no bus message can respawn walkers during
            // teardown.
            stopEvent4();
        }
    }

    /**
     * Clears every event walker, restores the pier badge, then lets resolveStage pick or restore
     * the stage. resolveStage returns true when it has already set up a stage itself; only on
     * false are stage walkers spawned here. Boss walkers are handled separately by
     * scheduleWalkerRemoval, which acts only at stage 2.
     */
    private void refreshStage() {
        resetStage();
        showPierHint();

        if (!resolveStage()) {
            spawnStageWalkers();
        }

        scheduleWalkerRemoval();
    }

    /**
     * Removes the pier badge, all walkers and both executors, then takes back every resource
     * listed under "removeResources" so event items do not outlive the event.
     */
    private void stopEvent4() {
        Pier pier = (Pier)(ServiceLocator.getMapController().getBuildings().findByName("pier"));
        if (pier != null) {
            pier.removePierBadge();
        }

        resetStage();
        if (sequenceExecutor != null) {
            sequenceExecutor.shutdownNow();
            sequenceExecutor = null;
        }
        isSequenceRunning = false;
        if (walkerSpawnExecutor != null) {
            walkerSpawnExecutor.shutdownNow();
            walkerSpawnExecutor = null;
        }
        if(getRemovableResources() != null) {
            ServiceLocator.getUserProfile().getResourceStorage().removeResources(getRemovableResources());
        }
    }

    /**
     * -1 means no stage has been stored yet; getStageConfig and spawnStageWalkers treat it like
     * stage 0.
     */
    public int getCurrentStage() {
        Integer result = (Integer)options.get("currentStage");
        if(result == null) {
            return -1;
        }
        return result;
    }

    /**
     * Maps -1 to 0 and returns null for an index past the end; with three stages, index 3 gives
     * null and callers that read a key from it would fail.
     */
    private HashMap<String, Object> getStageConfig(int index) {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)config.get("stages");
        if(index == -1) {
            index = 0;
        }
        if(index < stages.size()) {
            return stages.get(index);
        } else {
            return null;
        }
    }

    /**
     * Searches from the last stage down, so when two stages name the same building the later one
     * wins. -2 means "not a stage building", kept apart from -1, which getCurrentStage uses for
     * "no stage yet".
     */
    private int indexOfStageBuilding(String building) {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)config.get("stages");
        for (int i=stages.size()-1;i>=0;i--) {
            HashMap<String, Object> stageOptions = stages.get(i);
            Object stageBuilding = stageOptions.get("building");
            if(building.equals(stageBuilding)) {
                return i;
            }
        }
        return -2;
    }

    private int getStageCount() {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)config.get("stages");
        return stages.size();
    }

    private String getStageBuilding(int stageNumber) {
        HashMap<String, Object> stageOptions = getStageConfig(stageNumber);
        return (String)(stageOptions.get("building"));
    }

    /**
     * Reacts only to a placement that reports placed=true and state 2. The stage only moves
     * forward: with stage 1 current, placing the stage-3 building calls setStage(3, false), while
     * placing the stage-0 building changes nothing. From stage -1, a stage-0 building
     * (buildingStage 0) does not count because updateStage is false; a later stage's building
     * does. notify=false leaves the new stage's walkers unspawned until the building is finished
     * or the map reloads.
     */
    private void onBuildingPlaced(HashMap<String, Object> info) {
        Boolean placed = (Boolean)info.get("placed");
        Integer status = (Integer)info.get("state");
        if (placed != null && placed.booleanValue() && status != null && status.intValue() == 2) {
            Building building = (Building)(info.get("building"));
            String buildingName = building.getName();
            int stage = getCurrentStage();
            int buildingStage = indexOfStageBuilding(buildingName);

            boolean updateStage = (stage != -1 || buildingStage > 0);
            if (updateStage && buildingStage != -2 && (buildingStage > stage)) {
                setStage(buildingStage, false);
            }

            if(buildingName.equals(String.valueOf(config.get("reward_building")))) {
                options.put("rewardBuildingTaken", true);
            }
        }
    }

    /**
     * Unlike placement, finishing the building of the current stage (stageLocal equal to stage)
     * also applies, so walkers of that stage are respawned with notify=true; from -1, finishing
     * the stage-0 building moves to stage 0.
     */
    private void onBuildingBuilt(Building building) {
        int stageLocal = indexOfStageBuilding(building.getName());
        int stage = getCurrentStage();

        if ((stageLocal != -2) && (stageLocal >= stage)) {
            setStage(stageLocal, true);

            if(building.getName().equals(String.valueOf(config.get("reward_building")))) {
                options.put("rewardBuildingTaken", true);
            }
        }
    }

    /**
     * The window gets the time left as event end time minus the current game time, cast to int.
     */
    private void scheduleReward() {
        if(!ServiceLocator.getGameController().isPaused()) {
            int delay = (int)(long)(eventManager.getEvent(this.eventId).getEndTime() - GameTimer.getCurrentTime());
            EventInfoWindow.show(delay, "independence15", options);
        }
    }

    private ArrayList<String> getRemovableResources() {
        return (ArrayList<String>)config.get("removeResources");
    }

    /**
     * Without a saved stage, walks the stages from last to first. A positive
     * "count_total_<building>" counter means the building was completed, so that stage is set with
     * walkers and true is returned. A building found on the map but not yet counted returns true,
     * setting its stage without walkers only when its state is 1. Example: stages [a, b, c], c not
     * built, b on the map in state 1: stage 1 is stored and no walkers spawn. When no stage
     * building exists, false lets refreshStage spawn the stage -1 walkers.
     */
    private boolean resolveStage() {
        if (!options.containsKey("currentStage")) {
            int stageCount = getStageCount();
            NamedCollection<Building> buildings = ServiceLocator.getMapController().getBuildings();
            for (int i=stageCount-1;i>=0;i--) {
                String building = getStageBuilding(i);
                Building myBuilding = buildings.findByName(building);
                long buildingCount = GameCounters.getInstance().getCounter("count_total_" + building);

                if(buildingCount > 0) {
                    setStage(i, true);
                    return true;
                }

                if (myBuilding != null) {
                    if (i>=getCurrentStage()) {
                        if (myBuilding.getState() == 1) {
                            setStage(i, false);
                        }

                        return true;
                    }
                    // Reached only when a building is found below the stored stage; the scan stops
                    // and false is returned.
                    break;
                }
            }
            return false;
        }
        // A saved stage is reapplied with walkers; returning false makes refreshStage call
        // spawnStageWalkers once more, which spawnFirstStageWalkers and the exchange ensure
        // methods skip when their walkers are already present.
        setStage(getCurrentStage(), true);
        return false;
    }

    /**
     * Numbers at or past the end of the stage list are ignored. The stage is stored before
     * resetStage and spawnStageWalkers because both read it back through getCurrentStage. With
     * notify false the old walkers are still cleared but none are spawned for the new stage.
     */
    public void setStage(int stageNum, boolean notify) {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)config.get("stages");
        if (stageNum < stages.size()) {
            Log.v(getClass().getName(), "new stage = " + String.valueOf(stageNum));
            options.put("currentStage", stageNum);

            resetStage();

            if(notify) {
                spawnStageWalkers();
            }

            scheduleWalkerRemoval();
        }
    }

    /**
     * Clears walkers of every stage, not only the current one, so switching stages never leaves
     * walkers of the previous stage behind; changePairs and the badge sequence are kept.
     */
    private void resetStage() {
        clearStageWalkers();
        clearSingleWalkers();
        clearWalkers();
        removeRemovableWalkers();
        options.put("activeCount", 0);
    }

    private void clearWalkers() {
        removeSpecialWalker();
        removeQuestWalkers();
    }

    /**
     * Adds the pier badge only when the game is not paused, the pier exists and has no badge yet,
     * so repeated refreshes do not stack badges; tapping it reopens the info window.
     */
    protected void showPierHint() {
        final Pier pier = (Pier)(ServiceLocator.getMapController().getBuildings().findByName("pier"));
        if(!ServiceLocator.getGameController().isPaused() && (pier != null) && !pier.hasPierBadge()) {
            TapListener pierCallback = new TapListener() {
                public void onTap() {
                    if(!ServiceLocator.getGameController().isPaused()) {
                        scheduleReward();
                    }
                }
                public void onRemove() {}
            };

            pier.addPierBadge("icon_alienhead.png", false, pierCallback);

            pier.getPierBadge().runAction(org.cocos2d.a.a.c.a(org.cocos2d.a.d.n.a(
                    org.cocos2d.a.d.m.a(0.4f, 0.68f),
                    org.cocos2d.a.d.m.a(0.4f, 0.8f))));
        }
    }

    /**
     * Stage 2 has no case: its boss walkers come from scheduleWalkerRemoval. Nothing is spawned
     * while the game is paused or while another call is in progress.
     */
    private void spawnStageWalkers() {
        if (!ServiceLocator.getGameController().isPaused() && !isApplyingStage) {
            isApplyingStage = true;
            int stageNum = getCurrentStage();
            switch(stageNum) {
                case -1:
                case 0:
                    spawnFirstStageWalkers();
                    break;
                case 1:
                    updateSingleWalkers();
                    break;
                case 3:
                    spawnQuestWalkers();
                    break;
            }
            isApplyingStage = false;
        }
    }

    /**
     * Destroys the walker, drops it from questWalkers and from the map's walker controller, so a
     * matched walker is gone before the next tap is checked.
     */
    private void removeQuestWalker(BadgeWalker walker) {
        walker.destroy();
        questWalkers.remove(walker);
        ServiceLocator.getMapController().getWalkers().removeWalker(walker);
    }

    private void removeSpecialWalker() {
        if (questWalker != null) {
            questWalker.destroy();
            ServiceLocator.getMapController().getWalkers().removeWalker(questWalker);
            questWalker = null;
        }
    }

    private void removeQuestWalkers() {
        if (questWalkers != null) {
            for (BadgeWalker w : questWalkers) {
                w.destroy();
                ServiceLocator.getMapController().getWalkers().removeWalker(w);
            }
            questWalkers.clear();
        }
    }

    /**
     * Returns the list stored in options, so removing from it changes saved state directly; the
     * fresh empty list for a missing key is only stored once saveBadgeSequence or
     * resetBadgeSequence runs.
     */
    private ArrayList<String> getBadgeSequence() {
        if(options.containsKey("badgeSequence"))
            return (ArrayList<String>)options.get("badgeSequence");
        else
            return new ArrayList<String>();
    }

    /**
     * Stage 3's "badge" is the icon the quest man shows while idle.
     */
    private String getBadgeName() {
        HashMap<String, Object> stageOptions = getStageConfig(3);
        String badgeName = (String)(stageOptions.get("badge"));
        return badgeName;
    }

    /**
     * The tag "questWalker;<badge>" is what checkBadgeMatch splits to learn which badge this
     * walker carries. The walker is kept only if a route is found and spawn succeeds, so fewer
     * walkers than badges can appear.
     */
    private void spawnQuestWalker(final String badge) {
        Pier pier = (Pier)(ServiceLocator.getMapController().getBuildings().findByName("pier"));
        final Random random = new Random();
        if (pier != null) {
            final BadgeWalker walker = new BadgeWalker(pier.getWorld(), pier, 21);
            if (walker.findRoute() && walker.spawn(0.1f)) {
                walker.setTag("questWalker;" + badge);
                walker.setBadge(badge + ".png");

                WalkerController personController = ServiceLocator.getMapController().getWalkers();
                TapListener callback = new TapListener() {
                    public void onTap() {
                        checkBadgeMatch(walker);
                    }
                    public void onRemove() {}
                };
                walker.setTapListener(callback);
                personController.addWalker(walker);
                questWalkers.add(walker);
            }
        }
    }

    /**
     * An index past the end is ignored and nothing is saved.
     */
    private void removeBadgeAt(int index) {
        ArrayList<String> sequence = getBadgeSequence();
        if(index < sequence.size()) {
            sequence.remove(index);
            saveBadgeSequence(sequence);
        }
    }

    private void saveBadgeSequence(ArrayList<String> sequence) {
        options.put("badgeSequence", sequence);
    }

    /**
     * Needs a tag of exactly two ';'-separated parts with "questWalker" first and a non-empty
     * sequence; anything else is ignored. The tapped badge must equal the head of the sequence.
     * Example: sequence [star, moon]; tapping moon first shows the failure dialog and resets the
     * combo to 0. Tapping star removes it and gives the click bonus; tapping moon then empties the
     * sequence, so resetQuest(false) raises the combo before giveFinalReward reads it, making a
     * first full success count as combo 1.
     */
    private void checkBadgeMatch(BadgeWalker thisWalker) {
        if(thisWalker == null) {
            return;
        }
        String tag = thisWalker.getTag();
        String[] tags = tag.split(";");
        if (tags.length != 2 || getBadgeSequence() == null || getBadgeSequence().size() <= 0) return;
        String walkerTag = tags[0];
        String badge = tags[1];
        if (!walkerTag.equals("questWalker")) {
            return;
        }
        if(badge.equals(getBadgeSequence().get(0))) {
            removeBadgeAt(0);
            removeQuestWalker(thisWalker);

            if(getBadgeSequence().size() == 0) {
                resetQuest(false);
                giveFinalReward(thisWalker);
            } else {
                giveClickBonus(thisWalker);
            }
        } else {
            showFailure();
            resetQuest(true);
        }
    }

    private void resetBadgeSequence() {
        options.put("badgeSequence", new ArrayList<String>());
    }

    private int getCombo() {
        return CommonUtils.toInt(options.get("combo"));
    }

    public void setCombo(int value) {
        options.put("combo", value);
    }

    private void incrementCombo() {
        setCombo(getCombo() + 1);
    }

    /**
     * A failure zeroes the combo and a success adds one; in both cases the sequence and all
     * stage-3 walkers are cleared and a new quest man is spawned for the next round.
     */
    private void resetQuest(final boolean failed) {
        if(failed) {
            setCombo(0);
        } else {
            incrementCombo();
        }
        resetBadgeSequence();
        removeQuestWalkers();
        removeSpecialWalker();
        spawnQuestMan();
    }

    /**
     * Partial-match reward: the stage-3 "click_bonus" is applied and shown at the tapped walker's
     * position.
     */
    private void giveClickBonus(BadgeWalker questWalker) {
        HashMap<String, Object> stageOptions = getStageConfig(3);
        String bonusName = (String)(stageOptions.get("click_bonus"));
        Bonus bonus = Bonus.get(bonusName);

        ArrayList<Reward> rewards = bonus.getRewards();
        ServiceLocator.getBonusManager().applyRewards(rewards);
        ServiceLocator.getGameController().getPlayerStats().showRewards(rewards, questWalker.getPosition());
    }

    private void showFailure() {
        String titleText = IslandGameController.getLocalizedStringById(R.string.failure_title);
        String mainText = IslandGameController.getLocalizedStringById(R.string.independence_stage4_failure_text);
        String okText = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
        MessageDialog.show(
            titleText,
            mainText,
            okText,
            null, null, null
        );
    }

    /**
     * The icon file is chosen by the combo before any reset. Combo 8 is tested first and gives its
     * own bonus; 12 or more gives the combo-12 bonus, resets the combo to 0 and bumps a game
     * counter; any other value gives the current stage's "full_bonus". Example: combo 12 loads the
     * icon for 12, then the progress line reads "0/12".
     */
    private void giveFinalReward(BadgeWalker walker) {
        Bitmap icon = null;
        try {
            icon = ServiceLocator.getAssetLoader().loadBitmap("icons/progress_bar/radian_progress_"+String.valueOf(getCombo())+".png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ArrayList<Reward> rewards;
        String title;
        String mainText;

        if (getCombo() == 8) {
            rewards = Bonus.get("bonus_independence15_stage_4_combo_8").getRewards();
            title = IslandGameController.getLocalizedStringById(R.string.independence_stage4_combo8_title);
            mainText = IslandGameController.getLocalizedStringById(R.string.independence_stage4_combo8_text);
        } else if (getCombo() >= 12) {
            setCombo(0);
            rewards = Bonus.get("bonus_independence15_stage_4_combo_12").getRewards();
            title = IslandGameController.getLocalizedStringById(R.string.independence_stage4_combo12_title);
            mainText = IslandGameController.getLocalizedStringById(R.string.independence_stage4_combo12_text);
            GameCounters.getInstance().incrementCounter(1L, "count_independence15_stage_4_combo");
        } else {
            HashMap<String, Object> stageOptions = getStageConfig(getCurrentStage());
            String bonusName = (String)(stageOptions.get("full_bonus"));
            Bonus bonus = Bonus.get(bonusName);
            rewards = bonus.getRewards();
            title = IslandGameController.getLocalizedStringById(R.string.boss_victory);
            mainText = IslandGameController.getLocalizedStringById(R.string.independence_stage4_reward_text);
        }
        ServiceLocator.getBonusManager().applyRewards(rewards);
        ServiceLocator.getGameController().getPlayerStats().showRewards(rewards, walker.getPosition());

        String progress = IslandGameController.getLocalizedStringById(R.string.patrick_stage3_reward_combo_12_title);
        // Drops the last character of the localized title before appending the combo progress on a
        // new line.
        progress = progress.substring(0, progress.length() - 1);
        progress += "\n " + String.valueOf(getCombo()) + "/12";

        String okText = IslandGameController.getLocalizedStringById(R.string.getReward);
        RewardDialog.show(rewards, title, mainText, icon, null, okText, true, Boolean.valueOf(false), progress);
    }

    /**
     * Ignored while a reveal is running. The first touch is free: combo is set to 0 and the
     * sequence starts only after the dialog's OK, with the dialog built in a runnable passed to
     * runOnUiThread. Later touches spend the stage-3 energy cost first and start at once; an
     * energy shortage returns before anything changes.
     */
    private void onWalkerTouched(final BadgeWalker walker) {
        if(isSequenceRunning)
            return;
        boolean isFirstClickDone = CommonUtils.toBoolean(options.get("isFirstClickDone"));
        if(!isFirstClickDone) {
            final Runnable showDialog = new Runnable() {
                @Override
                public void run() {
                    String textStage4Title = IslandGameController.getLocalizedStringById(R.string.independence_stage4_start_title);
                    String textStage4Text = IslandGameController.getLocalizedStringById(R.string.independence_stage4_start_text);
                    String buttonText = IslandGameController.getLocalizedStringById(R.string.buttonOkText);

                    setCombo(0);

                    MessageDialog.Callback cb = new MessageDialog.Callback() {
                        @Override
                        public void onOk() {
                            fillBadgeSequence();
                            startWalkingSequence(walker);
                        }
                    };

                    Bitmap questIcon = null;
                    try {
                        questIcon = ServiceLocator.getAssetLoader().loadBitmap("icon_alienhead.png");
                    } catch (Exception ex) {
                    }

                    MessageDialog target = new MessageDialog(textStage4Title, textStage4Text, buttonText, cb, null, null, null, false, null);
                    target.showWithIcon(questIcon);
                }
            };
            org.cocos2d.h.c.h().b().runOnUiThread(showDialog);
        } else {
            final int energy = getEnergyCost();
            if(!ServiceLocator.getUserProfile().canChangeEnergy(-energy)) {
                EnergyShortageDialog.show();
                return;
            }
            ServiceLocator.getUserProfile().changeEnergy(-energy);
            fillBadgeSequence();
            startWalkingSequence(walker);
        }
        // Set as soon as the first dialog is queued, not when OK is pressed, so closing that
        // dialog another way still makes the next touch cost energy.
        options.put("isFirstClickDone", true);
    }

    private int getEnergyCost() {
        HashMap<String, Object> stageOptions = getStageConfig(3);
        int energy = CommonUtils.toInt(stageOptions.get("energy"));
        return energy;
    }

    /**
     * Schedules size+1 steps, one per second from 0 ms, each passed to runOnGameThread. Step k
     * below size puts badge k on the quest man's hidden face (with badge k-1 on the visible one)
     * and flips it; step size removes the quest man and spawns one walker per badge. Example:
     * three badges reveal at 0, 1 and 2 s, and the walkers appear at 3 s. The sequence is read
     * again when each step runs.
     */
    private void startWalkingSequence(final BadgeWalker questWalker) {
        if(sequenceExecutor != null) {
            sequenceExecutor.shutdownNow();
        }
        isSequenceRunning = true;
        sequenceExecutor = new ScheduledThreadPoolExecutor(1);
        for (int i=0;i<=getBadgeSequence().size();i++) {
            final int step = i;
            sequenceExecutor.schedule(new Runnable() {
                public void run() {
                    ServiceLocator.getGameController().runOnGameThread(new Runnable() {
                        public void run() {
                            // the badges are shown on the quest man, not on the touched walker
                            BadgeWalker questMan = IndependenceEvent.this.questWalker;
                            if (step == getBadgeSequence().size()) {
                                removeSpecialWalker();
                                removeQuestWalkers();
                                for (String str : getBadgeSequence()) {
                                    spawnQuestWalker(str);
                                }
                                isSequenceRunning = false;
                            } else {
                                if(questMan != null) {
                                    if(step == 0) {
                                        questMan.setNextBadge(getBadgeSequence().get(step) + ".png");
                                    } else {
                                        questMan.setBadge(getBadgeSequence().get(step-1) + ".png");
                                        questMan.setNextBadge(getBadgeSequence().get(step) + ".png");
                                    }
                                    questMan.flipBadge();
                                    questMan.resetBadge();
                                }
                            }
                        }
                    });
                }
            }, i*1000, TimeUnit.MILLISECONDS);
        }
    }

    private void addBadge(String badge) {
        ArrayList<String> sequence = getBadgeSequence();
        sequence.add(badge);
        saveBadgeSequence(sequence);
    }

    /**
     * Starts from an empty sequence. The combo is clamped to the last index of "sequence_size":
     * with four sizes, combo 5 uses index 3. That entry gives the length, and the same index of
     * "badge_count_at_combo" limits how many leading entries of "badge_sequence" may be drawn;
     * badges are drawn with repeats allowed.
     */
    private void fillBadgeSequence() {
        resetBadgeSequence();
        HashMap<String, Object> stageOptions = getStageConfig(3);
        ArrayList<String> stageBadges = (ArrayList<String>)(stageOptions.get("badge_sequence"));
        ArrayList<Object> badgeCountAtCombo = (ArrayList<Object>)(stageOptions.get("badge_count_at_combo"));
        ArrayList<Object> sequenceSize = (ArrayList<Object>)(stageOptions.get("sequence_size"));

        int combo = getCombo();
        combo = Math.max(0, Math.min(combo, sequenceSize.size()-1));
        int sequenceLength = CommonUtils.toInt(sequenceSize.get(combo));
        int badgeCount = CommonUtils.toInt(badgeCountAtCombo.get(combo));

        Random randomGen = new Random();
        for (int i=0;i<sequenceLength;i++) {
            String badge = stageBadges.get(randomGen.nextInt(badgeCount));
            addBadge(badge);
        }
    }

    /**
     * Any existing quest man is removed first, so at most one is kept in questWalker; if route or
     * spawn fails, questWalker stays null.
     */
    private void spawnQuestMan() {
        if (questWalker != null) {
            removeSpecialWalker();
        }
        Pier pier = (Pier)(ServiceLocator.getMapController().getBuildings().findByName("pier"));
        final Random random = new Random();
        if (pier != null) {
            final BadgeWalker walker = new BadgeWalker(pier.getWorld(), pier, 21);
            if (walker.findRoute() && walker.spawn(0.1f)) {
                walker.setTag("questMan");
                walker.setBadge(getBadgeName() + ".png");

                WalkerController personController = ServiceLocator.getMapController().getWalkers();
                TapListener callback = new TapListener() {
                    public void onTap() {
                        onWalkerTouched(walker);
                    }
                    public void onRemove() {}
                };
                walker.setTapListener(callback);
                personController.addWalker(walker);
                questWalker = walker;
            }
        }
    }

    /**
     * An empty sequence means no round is in progress, so the quest man is shown; a saved
     * non-empty sequence restores one walker per badge still to be matched.
     */
    private void spawnQuestWalkers() {
        ArrayList<String> sequence = getBadgeSequence();
        if(sequence.size() == 0) {
            spawnQuestMan();
        } else {
            for(String str : sequence) {
                spawnQuestWalker(str);
            }
        }
    }


    /**
     * Does nothing when stageWalkers already holds "menCount" walkers. Otherwise builds
     * stageBadges, picks one click badge shared by all walkers this round, and passes a shared
     * usedBadges map so pickBadgeIndices can limit how often a badge appears across walkers.
     */
    private void spawnFirstStageWalkers() {
        HashMap<String, Object> stageOptions = getStageConfig(0);
        int menCount = CommonUtils.toInt(stageOptions.get("menCount"));
        if (stageWalkers.size() == menCount) return;

        clearStageWalkers();

        String backBadge = String.valueOf(stageOptions.get("backBadge"));
        stageBadges = new ArrayList<String>();
        stageBadges.add(backBadge);
        stageBadges.addAll((ArrayList<String>)(stageOptions.get("hiddenBadges")));
        walkerTargetIndices = new int[menCount];
        walkerBadgeIndices = new int[menCount][6];

        int clickBadgeIndex = CommonUtils.randomInt(1, stageBadges.size());
        final String clickBadge = stageBadges.get(clickBadgeIndex);
        final HashMap<String, Object> usedBadges = new HashMap<String, Object>();

        for (int i=0;i<menCount;i++) {
            Pier pier = (Pier)(ServiceLocator.getMapController().getBuildings().findByName("pier"));
            if (pier != null) {
                final BadgeWalker walker = new BadgeWalker(pier.getWorld(), pier, 21);
                if (walker != null) {
                    if (walker.findRoute() && walker.spawn(0.1f)) {
                        final WalkerController personController = ServiceLocator.getMapController().getWalkers();
                        // stageWalkers.size() is used as the id, not the loop counter, so ids stay
                        // contiguous with the list even when a spawn fails and rows of the arrays
                        // match walker positions.
                        setupWalker(stageWalkers.size(), clickBadge, walker, usedBadges);
                        personController.addWalker(walker);
                        stageWalkers.add(walker);
                    }
                } else {
                    Log.e(getClass().getName(), "could not add walker!");
                }
            }
        }
    }

    /**
     * The walker starts showing the back badge with tag "0"; the tag then counts taps and equals
     * the visible slot of its cycle. Its hidden face is loaded with slot 1 so the first flip shows
     * it.
     */
    private void setupWalker(int walkerId, final String clickBadge, final BadgeWalker walker, final HashMap<String, Object> usedBadges) {
        HashMap<String, Object> stageOptions = getStageConfig(0);
        String backBadge = String.valueOf(stageOptions.get("backBadge"));

        walkerBadgeIndices[walkerId] = pickBadgeIndices(walkerId, stageBadges.get(0), clickBadge, usedBadges);

        String clickBadgeLocal = stageBadges.get(walkerBadgeIndices[walkerId][1]);
        walker.setBadge(backBadge);
        walker.setTag("0");
        walker.setNextBadge(clickBadgeLocal);

        TapListener callback = new TapListener() {
            public void onTap() {
                onFirstStageWalkerTap(walker);
            }
            public void onRemove() {
                onFirstStageWalkerRemove();
            }
        };
        walker.setTapListener(callback);
    }

    /**
     * Slot 0 is the start badge; the loop fills slots 1..5, putting the shared click badge at the
     * loop step equal to clickBadgeIndex unless it is already present. Other slots take random
     * badges from a copy of stageBadges, discarding candidates already in this walker's cycle or
     * used three times across walkers until fewer than two remain. Each pick is removed from the
     * copy and counted in usedBadges.
     */
    private int[] pickBadgeIndices(int walkerId, String startBadge, String clickBadge, HashMap<String, Object> usedBadges) {
        ArrayList<String> selectedBadges = new ArrayList<String>();
        int[] badgeIndices = new int[6];
        selectedBadges.add(startBadge);
        int clickBadgeIndex = CommonUtils.randomInt(1, 5);
        ArrayList<String> sources = (ArrayList<String>)stageBadges.clone();
        for(int i=0;i<5;i++) {
            String nextBadge;
            if(selectedBadges.contains(clickBadge) || i != clickBadgeIndex) {
                int randomBadgeIndex = CommonUtils.randomInt(1, sources.size());
                try {
                    while (selectedBadges.contains(sources.get(randomBadgeIndex))
                            || CommonUtils.toInt(usedBadges.get(sources.get(randomBadgeIndex))) == 3)
                        if (sources.size() < 2) {
                            break;
                        } else {
                            sources.remove(randomBadgeIndex);
                            randomBadgeIndex = CommonUtils.randomInt(1, sources.size());
                        }
                } catch (IndexOutOfBoundsException ex) {ex.printStackTrace();}
                nextBadge = sources.get(randomBadgeIndex);
                sources.remove(randomBadgeIndex);
            } else {
                sources.remove(clickBadge);
                nextBadge = clickBadge;
            }

            selectedBadges.add(nextBadge);
            usedBadges.put(nextBadge, CommonUtils.toInt(usedBadges.get(nextBadge))+1);
        }
        // indexOf gives the click badge's slot, or -1 when it was never placed; checkStageComplete
        // respawns all walkers when it finds -1.
        walkerTargetIndices[walkerId] = selectedBadges.indexOf(clickBadge);
        // indices pointed to full set
        for(int i=0;i<6;i++) {
            // Names are turned back into indices of the full stageBadges list, which the tap
            // handler uses to set faces.
            badgeIndices[i] = stageBadges.indexOf(selectedBadges.get(i));
        }
        return badgeIndices;
    }

    /**
     * Before the intro, a tap at stage -1 offers to build the stage-0 building; at stage 0 it
     * shows the intro once and marks it done. After that, the click cost is spent once per round,
     * guarded by "firstStageWalkerEnergyApplied", which is cleared when a round completes. Every
     * path clears isClickBusy: directly after a dialog or an energy shortage, or at the end of the
     * delayed face update.
     */
    private void onFirstStageWalkerTap(final BadgeWalker walker) {
        if(isClickBusy)
            return;
        isClickBusy = true;
        Resources res = org.cocos2d.h.c.h().b().getResources();
        boolean badgeClicked = CommonUtils.toBoolean(options.get("firstStageBadgeClicked"));
        if(badgeClicked) {
            boolean stepApplied = CommonUtils.toBoolean(options.get("firstStageWalkerEnergyApplied"));
            if(stepApplied || ServiceLocator.getUserProfile().spendEnergy(CommonUtils.toInt(getStageConfig(0).get("walkerClickCost")))) {
                options.put("firstStageWalkerEnergyApplied", true);
                walker.flipBadge();
                // The tag goes up by one per tap, keeping it equal to the slot now visible.
                String tag = "" + String.valueOf(CommonUtils.toInt((Object) walker.getTag()) + 1);
                walker.setTag(tag);
                final int walkerIndex = stageWalkers.indexOf(walker);
                if (sequenceExecutor == null || sequenceExecutor.isShutdown()) {
                    sequenceExecutor = new ScheduledThreadPoolExecutor(1);
                }
                // 400 ms after the flip the face that is now hidden is loaded with the following
                // slot. Slots cycle 1..5: tag 1..4 loads slot tag+1, tag 5 loads slot 1, and tag 6
                // is reset to 1 and loads slot 2, since the tap that reached 6 showed slot 1
                // again.
                sequenceExecutor.schedule(new Runnable() {
                    public void run() {
                        org.cocos2d.h.c.h().f().a(new Runnable() {
                            public void run() {
                                int num = CommonUtils.toInt((Object) walker.getTag());
                                // Which setter gets the following badge depends on which face is
                                // hidden after the flip.
                                if (!walker.isBadgeFlipped()) {
                                    if (num > 4 && num < 6) {
                                        walker.setNextBadge(stageBadges.get(walkerBadgeIndices[walkerIndex][1]));
                                    } else {
                                        if (num > 5) {
                                            num = 1;
                                            walker.setTag("" + 1);
                                        }

                                        walker.setNextBadge(stageBadges.get(walkerBadgeIndices[walkerIndex][num + 1]));
                                    }
                                } else {
                                    if (num > 4 && num < 6) {
                                        walker.setBadge(stageBadges.get(walkerBadgeIndices[walkerIndex][1]));
                                    } else {
                                        if (num > 5) {
                                            num = 1;
                                            walker.setTag("" + 1);
                                        }
                                        walker.setBadge(stageBadges.get(walkerBadgeIndices[walkerIndex][num + 1]));
                                    }
                                }
                                // A completed round gives the stage-0 "bonus" at the tapped walker
                                // and lets the next round charge the click cost again.
                                if(checkStageComplete()) {
                                    options.put("firstStageWalkerEnergyApplied", false);
                                    String bonusName = String.valueOf(getStageConfig(0).get("bonus"));
                                    Bonus bonus = Bonus.get(bonusName);
                                    ArrayList<Reward> resources = bonus.getRewards();

                                    ServiceLocator.getBonusManager().applyRewards(resources);
                                    ServiceLocator.getMapController().showRewards(resources, walker.getPosition());
                                }
                                isClickBusy = false;
                            }
                        });
                    }
                }, 400, TimeUnit.MILLISECONDS);
            } else {
                EnergyShortageDialog.show();
                isClickBusy = false;
            }
        } else {
            if(getCurrentStage() == -1) {
                MessageDialog.showWithButtons(
                        IslandGameController.getLocalizedStringById(R.string.independence15_0_stage_title),
                        IslandGameController.getLocalizedStringById(R.string.independence15_0_stage_text),
                        res.getString(R.string.buildItText),
                        new MessageDialog.Callback() {
                            @Override
                            public void onOk() {
                                BuildWindow.show(String.valueOf(getStageConfig(0).get("building")));
                            }
                        },
                        null, null, null
                )
                ;
                isClickBusy = false;
            } else {
                options.put("firstStageBadgeClicked", true);
                Runnable showDialog = new Runnable() {
                    public void run() {
                        String textStage = IslandGameController.getLocalizedStringById(R.string.independence15_1_stage_title);
                        String textStageText = IslandGameController.getLocalizedStringById(R.string.independence15_1_stage_text);
                        String buttonText = IslandGameController.getLocalizedStringById(R.string.buttonOkText);

                        Bitmap questIcon = null;
                        try {
                            questIcon = ServiceLocator.getAssetLoader().loadBitmap("icon_alienhead.png");
                        } catch (Exception ex) {
                        }

                        MessageDialog dialog = new MessageDialog(textStage, textStageText, buttonText, null, null, null, null, false, null);
                        dialog.showWithIcon(questIcon);
                    }
                };
                org.cocos2d.h.c.h().b().runOnUiThread(showDialog);
                isClickBusy = false;
            }
        }
    }

    /**
     * A round is complete only when every walker's tag equals its target slot, meaning all show
     * the click badge. A walker with target -1 makes it rebuild all walkers and return false. On
     * completion, a walker count that no longer matches "menCount" triggers a full respawn;
     * otherwise each walker is reset and given a new cycle around a new click badge. Returns true
     * only on completion.
     */
    private boolean checkStageComplete() {
        boolean stageComplete = false;
        for(int i=0;i<stageWalkers.size();i++) {
            if(walkerTargetIndices[i] < 0) {
                clearStageWalkers();
                spawnFirstStageWalkers();
                return stageComplete;
            }
            int currentPosition = CommonUtils.toInt((Object) stageWalkers.get(i).getTag());
            if(currentPosition != walkerTargetIndices[i])
                return stageComplete;
        }

        if ((stageWalkers==null) || (stageWalkers.size()!=CommonUtils.toInt(getStageConfig(0).get("menCount")))) {
            clearStageWalkers();
            spawnStageWalkers();
        } else {
            int clickBadgeIndex = CommonUtils.randomInt(1, stageBadges.size());
            final String clickBadge = stageBadges.get(clickBadgeIndex);
            final HashMap<String, Object> usedBadges = new HashMap<String, Object>();

            int i = 0;
            for (BadgeWalker walker : stageWalkers) {
                walker.resetBadge();
                setupWalker(i++, clickBadge, walker, usedBadges);
            }
        }
        stageComplete = true;
        return stageComplete;
    }

    /**
     * spawnFirstStageWalkers does nothing while stageWalkers still holds "menCount" walkers.
     */
    private void onFirstStageWalkerRemove() {
        spawnStageWalkers();
        Log.v(getClass().getName(), "on1stStageWalkerRemove");
    }

    /**
     * Also drops stageBadges, so the index arrays become meaningless until spawnFirstStageWalkers
     * rebuilds it.
     */
    private void clearStageWalkers() {
        WalkerController personController = ServiceLocator.getMapController().getWalkers();
        for (BadgeWalker walker : stageWalkers) {
            walker.destroy();
            personController.removeWalker(walker);
        }
        stageWalkers.clear();

        stageBadges = null;
    }

    /**
     * changePairs is left intact, so walkers spawned again with the same tags offer their saved
     * trades.
     */
    private void clearSingleWalkers() {
        WalkerController personController = ServiceLocator.getMapController().getWalkers();
        for (ExchangeWalker walker : singleWalkers) {
            walker.destroy();
            personController.removeWalker(walker);
        }
        singleWalkers.clear();
    }

    private ExchangeWalker findSingleWalker(String tag) {
        for (ExchangeWalker w : singleWalkers) {
            if (w.getTag().equals(tag)) {
                return w;
            }
        }
        return null;
    }

    /**
     * Returns an empty map when no pair has the tag, which spawnSingleWalker takes as "generate a
     * new trade"; with duplicate tags the last match wins.
     */
    private HashMap<String, Object> findChangePair(String tag) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        for(HashMap<String, Object> pair : changePairs) {
            String pairTag = (String)pair.get("tag");
            if(pairTag.equals(tag))
                result = pair;
        }
        return result;
    }

    /**
     * Types are 0 give, 1 change, 2 take, as dispatchWalkerType shows; the tag is
     * "independence15_walker_<type>_<number>". A saved pair overrides the generated trade;
     * otherwise generateExchange picks one, and on failure null is returned with nothing spawned.
     * The new pair is stored before the route check, so a failed spawn keeps it for the next try
     * with that tag. Returns the walker only when it is on the map.
     */
    private ExchangeWalkerBase spawnSingleWalker(int walkerType, int walkerNumber) {
        Pier pier = (Pier)(ServiceLocator.getMapController().getBuildings().findByName("pier"));
        if (pier != null) {
            // The give walker gets 21 for this constructor argument and the others -1.
            int delay = (walkerType == 0) ? 21 : -1;
            org.cocos2d.m.d currentPos = org.cocos2d.m.d.c(pier.getPosition().a, pier.getPosition().b);
            final ExchangeWalker walker = new ExchangeWalker(pier.getWorld(), currentPos, walkerType, getNecessaryResources(), delay);
            String walkerTag = "independence15_walker_" + String.valueOf(walkerType) + "_" + String.valueOf(walkerNumber);
            walker.setTag(walkerTag);

            HashMap<String, Object> changePair = findChangePair(walkerTag);
            if(changePair.size() > 0) {
                int type = CommonUtils.toInt(changePair.get("type"));
                String need = (String)changePair.get("need");
                String give = (String)changePair.get("give");
                walker.walkerType = type;
                walker.needResource = need;
                walker.giveResource = give;
            } else {
                if (walker.generateExchange()) {
                    HashMap<String, Object> pair = new HashMap<String, Object>();
                    pair.put("tag", walkerTag);
                    pair.put("type", walkerType);
                    pair.put("need", walker.needResource);
                    pair.put("give", walker.giveResource);
                    changePairs.add(pair);
                    options.put("changePair", changePairs);
                } else {
                    return null;
                }
            }

            if (walker.findRoute() && walker.spawn(0.1f)) {
                switch (walkerType){
                    case 0:
                        walker.setBadge("badge_ufo.png");
                        break;
                    case 1:
                        walker.setBadge("badge_ufo.png");
                        break;
                    case 2:
                        walker.setBadge("badge_ufo.png");
                        break;
                }

                final WalkerController personController = ServiceLocator.getMapController().getWalkers();
                final ExchangeWalker tappedWalker = walker;
                TapListener callback = new TapListener() {
                    public void onTap() {
                        onSingleWalkerTapped(tappedWalker);
                    }
                    public void onRemove() {
                        onSingleWalkerRemove(tappedWalker);
                    }
                };
                walker.setTapListener(callback);
                personController.addWalker(walker);
                singleWalkers.add(walker);
                return walker;
            } else {
                Log.e(getClass().getName(), "could not add walker!");
            }
        }
        return null;
    }

    /**
     * Order matters: ensureTakeWalker spawns nothing while a give walker exists, so a give walker
     * added first keeps the take walker away.
     */
    private void updateSingleWalkers() {
        if (canSpawnWalkers()) {
            ensureGiveWalker();
            ensureChangeWalkers();
            ensureTakeWalker();
        }
    }

    private boolean canSpawnWalkers() {
        return true;
    }

    private ArrayList<ExchangeWalker> getWalkersOfType(int type) {
        ArrayList<ExchangeWalker> results = new ArrayList<ExchangeWalker>();
        for(ExchangeWalker walker : singleWalkers) {
            if(walker.walkerType == type) {
                results.add(walker);
            }
        }
        return results;
    }

    /**
     * At most one give walker, and only while ExchangeWalkerBase.needResourcesFor returns false
     * for the stage's necessary resources.
     */
    private void ensureGiveWalker() {
        int giveWalkerCount = getWalkersOfType(0).size();
        if ((giveWalkerCount < 1) && !ExchangeWalkerBase.needResourcesFor(getNecessaryResources())) {
            spawnSingleWalker(0, 0);
        }
    }

    /**
     * Give and take walkers alternate: a take walker is added only when neither kind exists;
     * accepting a give dialog calls this, and accepting a take dialog calls ensureGiveWalker
     * instead.
     */
    private void ensureTakeWalker() {
        int takeWalkerCount = getWalkersOfType(2).size();
        int giveWalkerCount = getWalkersOfType(0).size();
        if ((takeWalkerCount < 1) && giveWalkerCount==0) {
            spawnSingleWalker(2, 0);
        }
    }

    /**
     * Keeps three change walkers, numbered 0 to 2, and refills any missing number by its tag.
     */
    private void ensureChangeWalkers() {
        for (int i=0;i<3;i++) {
            String walkerTag = "independence15_walker_" + String.valueOf(1) + "_" + String.valueOf(i);
            if(findSingleWalker(walkerTag) == null) {
                spawnSingleWalker(1, i);
            }
        }
    }

    /**
     * Offers the walker's give resource plus the configured additional resources with nothing
     * asked in return. Accept checks and spends the energy, adds one give resource, removes the
     * walker, tries to add a take walker and applies the optional "giveBonus"; a shortage leaves
     * the walker in place.
     */
    private void showGiveDialog(final ExchangeWalker walker) {
        final HashMap<String, Object> config = getGiveConfig();
        ArrayList<HashMap<String, Object>> neededResources = (ArrayList<HashMap<String, Object>>)config.get("needResource");
        ArrayList<HashMap<String, Object>> todoResources = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> data = new HashMap<String, Object>();
        for(HashMap<String, Object> resource : neededResources) {
            data.put("name", (String)resource.get("name"));
            todoResources.add(data);
        }

        ArrayList<String> walkerResources = new ArrayList<String>();
        if(config.containsKey("giveAdditionalResources")) {
            walkerResources = (ArrayList<String>) config.get("giveAdditionalResources");
        }
        ArrayList<HashMap<String, Object>> newResources = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> walkerResourceData = new HashMap<String, Object>();
        walkerResourceData.put("name", walker.giveResource);
        newResources.add(walkerResourceData);
        for(String resourceName : walkerResources) {
            walkerResourceData = new HashMap<String, Object>();
            walkerResourceData.put("name", resourceName);
            newResources.add(walkerResourceData);
        }

        final int energy = CommonUtils.toInt(config.get("energy"));

        ExchangeDialog.Listener callback = new ExchangeDialog.Listener() {
            @Override
            public void onClose() {
            }
            @Override
            public void onAccept() {
                if(!ServiceLocator.getUserProfile().canChangeEnergy(-energy)) {
                    EnergyShortageDialog.show();
                } else {
                    ServiceLocator.getUserProfile().changeEnergy(-energy);
                    resourceStorage.addResource(walker.giveResource, 1L);
                    removeSingleWalker(walker);
                    ensureTakeWalker();
                    ServiceLocator.getMapController().showResourceGain(1, "resource", walker.giveResource, walker.getPosition());
                    if(config.containsKey("giveBonus")) {
                        Bonus bonus = Bonus.get((String)config.get("giveBonus"));
                        ArrayList<Reward> rewards = bonus.getRewards();
                        ServiceLocator.getBonusManager().applyRewards(rewards);
                        ServiceLocator.getMapController().showRewards(rewards, walker.getPosition());
                    }
                }
            }
            @Override
            public void onDecline() {
            }
        };


        final String caption = IslandGameController.getLocalizedStringById(R.string.independence15_2_stage_walker_title);
        final String text = IslandGameController.getLocalizedStringById(R.string.independence15_2_stage_walker_give_text);
        final String image = "badge_ufo_large.png";
        final String button0Text = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
        final String button0Icon = "action_energy_drop.png";
        final String textRewardEnergy = String.valueOf(energy);

        ExchangeDialog.show(
                new ArrayList<HashMap<String, Object>>(),
                newResources,
                callback,
                caption,
                text,
                image,
                button0Text,
                button0Icon,
                textRewardEnergy,
                null,
                null,
                null
        );
    }

    /**
     * Accept checks the needed resource before energy, then swaps one need for one give, removes
     * the walker and refills change and take walkers. Declining also costs the same energy and
     * dismisses the walker.
     */
    private void showChangeDialog(final ExchangeWalker walker) {
        ArrayList<HashMap<String, Object>> needResources = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map1 = new HashMap<String, Object>();
        map1.put("name", walker.needResource);
        map1.put("count", 1);
        needResources.add(map1);

        ArrayList<HashMap<String, Object>> bonusResources = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map2 = new HashMap<String, Object>();
        map2.put("name", walker.giveResource);
        bonusResources.add(map2);

        final HashMap<String, Object> config = getChangeConfig();
        ArrayList<String> list = new ArrayList<String>();
        if(config.containsKey("giveAdditionalResources"))
            list = (ArrayList<String>)config.get("giveAdditionalResources");
        HashMap<String, Object> additionalItem;
        for(String str : list) {
            additionalItem = new HashMap<String, Object>();
            additionalItem.put("name", str);
            bonusResources.add(additionalItem);
        }

        final int energy = CommonUtils.toInt(config.get("energy"));

        ExchangeDialog.Listener callback = new ExchangeDialog.Listener() {
            @Override
            public void onClose() {
            }
            @Override
            public void onAccept() {
                if(!resourceStorage.hasResource(walker.needResource, 1)) {
                    MessageDialog.show(
                            IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                            IslandGameController.getLocalizedStringById(R.string.exchange_walker_not_resources_text),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                            null, null, null
                    );
                } else if(!ServiceLocator.getUserProfile().canChangeEnergy(-energy)) {
                    EnergyShortageDialog.show();
                } else {
                    ServiceLocator.getUserProfile().changeEnergy(-energy);
                    resourceStorage.takeResource(walker.needResource, 1L);
                    resourceStorage.addResource(walker.giveResource, 1L);
                    removeSingleWalker(walker);
                    ensureChangeWalkers();
                    ensureTakeWalker();
                    ServiceLocator.getMapController().showResourceGain(1, "resource", walker.giveResource, walker.getPosition());
                    if(config.containsKey("giveBonus")) {
                        Bonus bonus = Bonus.get((String)config.get("giveBonus"));
                        ArrayList<Reward> rewards = bonus.getRewards();
                        ServiceLocator.getBonusManager().applyRewards(rewards);
                        ServiceLocator.getMapController().showRewards(rewards, walker.getPosition());
                    }
                }
            }
            @Override
            public void onDecline() {
                if(!ServiceLocator.getUserProfile().canChangeEnergy(-energy)) {
                    EnergyShortageDialog.show();
                } else {
                    ServiceLocator.getUserProfile().changeEnergy(-energy);
                    removeSingleWalker(walker);
                    ensureChangeWalkers();
                    ensureTakeWalker();
                }
            }
        };


        final Random random = new Random();
        final String caption = IslandGameController.getLocalizedStringById(R.string.independence15_2_stage_walker_title);
        // nextInt(2) yields 0 or 1, so the text key ends in _1 or _2.
        final String textKey = "independence15_2_stage_walker_change_text_" + String.valueOf(1 + random.nextInt(2));
        final String text = IslandGameController.getLocalizedString(textKey);
        final String image = "badge_ufo_large.png";
        final String button0Text = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
        final String button0Icon = "action_energy_drop.png";
        final String textRewardEnergy = String.valueOf(energy);
        final String button1Text = IslandGameController.getLocalizedStringById(R.string.disagreeText);
        final String button1Icon = "action_energy_drop.png";
        final String textRemoveEnergy = String.valueOf(energy);

        ExchangeDialog.show(
                needResources,
                bonusResources,
                callback,
                caption,
                text,
                image,
                button0Text,
                button0Icon,
                textRewardEnergy,
                button1Text,
                button1Icon,
                textRemoveEnergy
        );
    }

    /**
     * Accept takes one needed resource and gives nothing but the optional "giveBonus"; afterwards
     * a give walker may be spawned and the change walkers are refilled.
     */
    private void showTakeDialog(final ExchangeWalker walker) {
        ArrayList<HashMap<String, Object>> needResources = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map1 = new HashMap<String, Object>();
        map1.put("name", walker.needResource);
        map1.put("count", 1);
        needResources.add(map1);

        final HashMap<String, Object> config = getTakeConfig();
        ArrayList<String> conditionalResources = new ArrayList<String>();
        if(config.containsKey("giveAdditionalResources"))
            conditionalResources = (ArrayList<String>)config.get("giveAdditionalResources");
        ArrayList<HashMap<String, Object>> bonusResources = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> additionalItem;
        for(String str : conditionalResources) {
            additionalItem = new HashMap<String, Object>();
            additionalItem.put("name", str);
            bonusResources.add(additionalItem);
        }

        final int energy = CommonUtils.toInt(config.get("energy"));


        ArrayList<String> conditionalImages = new ArrayList<String>();
        conditionalImages.add("alien_walker_take_weapon_icon.png");

        ExchangeDialog.Listener callback = new ExchangeDialog.Listener() {
            @Override
            public void onClose() {
            }
            @Override
            public void onAccept() {
                if(!resourceStorage.hasResource(walker.needResource, 1)) {
                    MessageDialog.show(
                            IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                            IslandGameController.getLocalizedStringById(R.string.exchange_walker_not_resources_text),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                            null, null, null
                    );
                } else if(!ServiceLocator.getUserProfile().canChangeEnergy(-energy)) {
                    EnergyShortageDialog.show();
                } else {
                    ServiceLocator.getUserProfile().changeEnergy(-energy);
                    resourceStorage.takeResource(walker.needResource, 1L);
                    removeSingleWalker(walker);
                    ensureGiveWalker();
                    ensureChangeWalkers();
                    if(config.containsKey("giveBonus")) {
                        Bonus bonus = Bonus.get((String)config.get("giveBonus"));
                        ArrayList<Reward> rewards = bonus.getRewards();
                        ServiceLocator.getBonusManager().applyRewards(rewards);
                        ServiceLocator.getMapController().showRewards(rewards, walker.getPosition());
                    }
                }
            }
            @Override
            public void onDecline() {
            }
        };


        final String caption = IslandGameController.getLocalizedStringById(R.string.independence15_2_stage_walker_title);
        final String text = IslandGameController.getLocalizedStringById(R.string.independence15_2_stage_walker_take_text);
        final String image = "badge_ufo_large.png";
        final String button0Text = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
        final String button0Icon = "action_energy_drop.png";
        final String textRewardEnergy = String.valueOf(energy);

        ExchangeDialog.showWithImages(
                needResources,
                bonusResources,
                conditionalImages,
                callback,
                caption,
                text,
                image,
                button0Text,
                button0Icon,
                textRewardEnergy,
                null,
                null,
                null
        );
    }

    /**
     * The first tap on any exchange walker shows a countdown dialog and opens the trade from its
     * OK callback; later taps open it directly.
     */
    private void onSingleWalkerTapped(final ExchangeWalker walker) {
        boolean firstTouchDone = CommonUtils.toBoolean(options.get("singleWalkerFirstTouch"));
        if(!firstTouchDone) {
            showFirstTouchDialog(new CountdownDialog.Callback() {
                public void onOk() {
                    dispatchWalkerType(walker);
                }
            });
        } else {
            dispatchWalkerType(walker);
        }
    }

    private void dispatchWalkerType(ExchangeWalker w) {
        switch (w.walkerType){
            case 0:
                showGiveDialog(w);
                break;
            case 1:
                showChangeDialog(w);
                break;
            case 2:
                showTakeDialog(w);
                break;
        }
    }

    private void showFirstTouchDialog(CountdownDialog.Callback cb) {
        String caption = IslandGameController.getLocalizedStringById(R.string.independence15_2_stage_walker_first_click_title);
        String text = IslandGameController.getLocalizedStringById(R.string.independence15_2_stage_walker_first_click_text);
        String button = IslandGameController.getLocalizedStringById(R.string.buttonOkText);

        CountdownDialog.show(caption, text, button, cb, null, null);
        // Stored as soon as the dialog is shown, so dismissing it another way still skips it next
        // time.
        options.put("singleWalkerFirstTouch", true);
    }

    private void onSingleWalkerRemove(ExchangeWalker walker) {
        walker.walkAway();
    }

    /**
     * Dropping the change pair lets the next walker with the same tag get a freshly generated
     * trade.
     */
    private void removeSingleWalker(ExchangeWalker walker) {
        walker.destroy();
        singleWalkers.remove(walker);
        String tag = walker.getTag();
        removeChangePair(tag);
        WalkerController personController = ServiceLocator.getMapController().getWalkers();
        personController.removeWalker(walker);
    }

    private void removeChangePair(String tag) {
        HashMap<String, Object> removeData = null;
        for(HashMap<String, Object> data : changePairs) {
            String pairTag = (String)data.get("tag");
            if(tag.equals(pairTag))
                removeData = data;
        }
        if(removeData != null)
            changePairs.remove(removeData);
    }

    /**
     * Exchange settings live under stage 1's "exchangeWalker" with "giveWalker", "changeWalker"
     * and "takeWalker" subsections.
     */
    private HashMap<String, Object> getExchangeConfig() {
        HashMap<String, Object> stageOptions = getStageConfig(1);
        return (HashMap<String, Object>)(stageOptions.get("exchangeWalker"));
    }

    private HashMap<String, Object> getGiveConfig() {
        return (HashMap<String, Object>)(getExchangeConfig()).get("giveWalker");
    }

    private HashMap<String, Object> getChangeConfig() {
        return (HashMap<String, Object>)(getExchangeConfig()).get("changeWalker");
    }

    private HashMap<String, Object> getTakeConfig() {
        return (HashMap<String, Object>)(getExchangeConfig()).get("takeWalker");
    }

    private ArrayList<String> getNecessaryResources() {
        HashMap<String, Object> stageOptions = getStageConfig(1);
        return (ArrayList<String>)(stageOptions.get("necessaryResources"));
    }

    private String getBossId() {
        HashMap<String, Object> stageOptions = getStageConfig(2);
        return (String)(stageOptions.get("boss_id"));
    }

    private void removeRemovableWalkers() {
        WalkerController personController = ServiceLocator.getMapController().getWalkers();
        for(BossWalker walker : removableWalkers) {
            personController.removeBossWalker(walker);
        }
        removableWalkers.clear();
    }

    /**
     * Resource counts in the boss config are read as costs: hasResource is asked for -count.
     * Example: count -5 with 2 held gives need 3; with a storage limit of 10 the resource dialog
     * opens for 3 and false is returned. When all resources suffice and energy is zero or
     * affordable, count is added, energy is spent, badge progress and the boss bonus are applied,
     * rewards are shown at the sprite centre, the walker is removed and another spawn is queued.
     */
    private void onRemovableWalkerTapped(final BossWalker walker) {
        final String title = IslandGameController.getLocalizedString((String) bossConfig.get(BossEventKeys.KEY_TITLE));
        final String text = IslandGameController.getLocalizedString((String) bossConfig.get(BossEventKeys.KEY_TEXT));
        final String picture = (String) bossConfig.get(BossEventKeys.KEY_PICTURE);
        final ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) bossConfig.get(BossEventKeys.KEY_RESOURCES);
        final int energy = CommonUtils.toInt(bossConfig.get(BossEventKeys.KEY_ENERGY));
        BossWalkerDialog.show(title, picture, text, 0, 0, 0, list, energy, new BossWalkerDialog.Callback () {
            @Override
            public boolean onAccept() {
                boolean res = false;
                if (list!=null){
                    ResourceStorage storage = ServiceLocator.getUserProfile().getResourceStorage();
                    for(int i=0;i<list.size();i++){
                        HashMap<String, Object> config = list.get(i);
                        int count = CommonUtils.toInt(config.get(BossEventKeys.KEY_COUNT));
                        String name = (String)config.get(BossEventKeys.KEY_NAME);
                        if (!storage.hasResource(name, -count)){
                            int need = (int)(-count - storage.getResourceCount(name));
                            int max = GameConfig.getResourceType(name);
                            int limit = ServiceLocator.getUserProfile().getResourceStorage().getStorageLimit(max);
                            int maxCount = (need<limit) ? need : limit;
                            ResourceDialogLauncher.show(name, max, maxCount, maxCount);
                            return res;
                        }
                    }
                }
                if (energy <= 0 || ServiceLocator.getUserProfile().canChangeEnergy(-energy)){
                    for(int i=0;list!=null && i<list.size();i++){
                        HashMap<String, Object> config = list.get(i);
                        String name = (String)config.get(BossEventKeys.KEY_NAME);
                        int count = CommonUtils.toInt(config.get(BossEventKeys.KEY_COUNT));
                        ServiceLocator.getUserProfile().getResourceStorage().addResource(name, (long) count);
                    }
                    ServiceLocator.getUserProfile().changeEnergy(-energy);

                    String badge = (String)bossConfig.get(BossEventKeys.KEY_BADGE);
                    if (badge!=null){
                        GameCounters.getInstance().addProgress(1L, badge);
                    }

                    Bonus bonus = Bonus.get((String) bossConfig.get(BossEventKeys.KEY_BONUS));
                    String source = (String) bossConfig.get(BossEventKeys.KEY_SOURCE);
                    ArrayList<Reward> resources = ServiceLocator.getBonusManager().applyBonus(bonus, source);
                    org.cocos2d.m.d pos = walker.getPosition();
                    org.cocos2d.m.f size = walker.getSprite().getContentSize();
                    pos = org.cocos2d.m.d.c(pos.a + size.a / 2.0f, pos.b + size.b / 2.0f);
                    ServiceLocator.getMapController().showRewards(resources, pos);

                    ServiceLocator.getMapController().getWalkers().removeBossWalker(walker);
                    removableWalkers.remove(walker);
                    scheduleWalkerRemoval();
                    res = true;
                } else {
                    EnergyShortageDialog.show();
                }
                return res;
            }

            @Override
            public boolean onCancel() {
                return true;
            }
        });
    }

    /**
     * Queues one spawn only at stage 2 while the boss is active or fighting, the game is not
     * paused, no modal is open and fewer than the maximum walkers exist. The first call after
     * creating the executor shortens the interval by the time since the last removal: interval 60,
     * removal at 1000 s, now 1030 s gives 30 s, clamped at 0. The cap is checked again when the
     * spawn runs.
     */
    private void scheduleWalkerRemoval() {
        Boss boss = ServiceLocator.getUserProfile().getBossManager().getBoss(bossId);
        if (boss != null && getCurrentStage() == 2
                && (boss.getState() == Boss.STATE_ACTIVE || boss.getState() == Boss.STATE_FIGHTING)
                && !ServiceLocator.getGameController().isPaused()
                && ServiceLocator.getGameController().getModalState() == 0) {
            final int maxWalkers = CommonUtils.toInt(bossConfig.get(BossEventKeys.KEY_MAX_WALKERS));
            if (maxWalkers - removableWalkers.size() > 0) {
                int delay = CommonUtils.toInt(bossConfig.get(BossEventKeys.KEY_INTERVAL));
                if (walkerSpawnExecutor == null) {
                    walkerSpawnExecutor = new ScheduledThreadPoolExecutor(1);
                    // the first walker after a restart keeps the interval since the last removal
                    if (options.containsKey("lastWalkerRemoveTime")) {
                        delay = (int) (CommonUtils.toDouble(options.get("lastWalkerRemoveTime")) + delay
                                - System.currentTimeMillis() / 1000L);
                        Log.v("stamp", String.valueOf(delay));
                        if (delay < 0) {
                            delay = 0;
                        }
                    }
                }
                walkerSpawnExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        org.cocos2d.h.c.h().f().a(new Runnable() {
                            @Override
                            public void run() {
                                if (maxWalkers - removableWalkers.size() > 0) {
                                    spawnRemovableWalker();
                                }
                            }
                        });
                    }
                }, delay, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * The walker follows a path from the pier to the admin building; without a path nothing is
     * spawned. A successful spawn queues the next one, so walkers keep coming until the cap is
     * reached.
     */
    public void spawnRemovableWalker() {
        NamedCollection<Building> buildings = ServiceLocator.getMapController().getBuildings();
        Pier pier = (Pier)(buildings.findByName("pier"));
        Building admin = buildings.findByName("admin");
        if (pier != null) {
            int delay = CommonUtils.toInt(bossConfig.get(BossEventKeys.KEY_DELAY));
            final BossWalker walker = new BossWalker(pier.getWorld(), Texture.DENSITY, false, delay);
            Path place = pier.getWorld().findPath(pier, admin, 1);
            if (place != null) {
                walker.setPath(place);

                if (walker.spawn(0.1f)) {
                    walker.setTexture(bossName);

                    final WalkerController personController = ServiceLocator.getMapController().getWalkers();
                    TapListener walkerCallback = new TapListener() {
                        @Override
                        public void onTap() {
                            onRemovableWalkerTapped(walker);
                            options.put("lastWalkerRemoveTime", new Double(System.currentTimeMillis() / 1000L));
                        }

                        @Override
                        public void onRemove() {
                            // A walker leaving by itself frees a slot, records the time and queues
                            // a replacement.
                            removableWalkers.remove(walker);
                            personController.removeBossWalker(walker);
                            options.put("lastWalkerRemoveTime", new Double(System.currentTimeMillis() / 1000L));
                            scheduleWalkerRemoval();
                        }
                    };
                    walker.setTapListener(walkerCallback);

                    personController.addBossWalker(walker);
                    removableWalkers.add(walker);

                    scheduleWalkerRemoval();
                } else {
                    Log.e(getClass().getName(), "could not add walker!");
                }

            }
        }
    }

}
