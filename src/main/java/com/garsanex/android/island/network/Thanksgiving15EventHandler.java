/*
 * Runs a seasonal island event. It keeps the player's progress through an ordered list of stages
 * read from the static event description, and stores every progress flag in the persisted options
 * map. It spawns clickable walkers near the pier for the minigame of whichever stage is current.
 * setStatus drives the lifecycle: activation ensures the boss exists, registers map, island and
 * building notification observers, and calls start(); completion or expiry calls stop() and
 * removes the boss. Building notifications map a building name to a stage index and call
 * moveToStage. moveToStage skips completed stages, clears every walker and rebuilds the current
 * stage's walkers through checkStageWalkers. Delayed badge updates run on one shared single-thread
 * scheduled executor and then hop to the GL thread.
 */
package com.garsanex.android.island.network;

import android.graphics.Bitmap;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.persons.PairWalker;
import com.garsanex.android.island.persons.TwentyOneWalkerSystem;
import com.garsanex.android.island.services.MapService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.WarehouseService;
import com.garsanex.android.island.ui.BonusChestAwardWindow;
import com.garsanex.android.island.ui.NewEventWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

/**
 * Inherited state (mEventId, mOptions, mManager) is used throughout; mOptions is the persisted
 * store for every stage key such as currentStage, stage_N_completed, badgeSequence, combo and
 * mWalkers.
 */
public class Thanksgiving15EventHandler extends EventHandler implements EventHandlerInterface {
    public final static String sEventType = "thanksgiving15";
    /**
     * Loaded once at class initialisation; every stage lookup below reads its "stages" list, whose
     * indices are the stage numbers stored in currentStage.
     */
    public static HashMap<String, Object> sEventDesc = (HashMap<String, Object>) StaticInfo.events().get(sEventType);

    /**
     * Stage numbers are indices into the "stages" list; STAGE_INVALID is what stageForBuilding
     * returns when no stage uses a building, and index 3 is handled by the walker system case in
     * checkStageWalkers.
     */
    public final static int STAGE_INVALID = -2;
    public final static int STAGE_PREPARE = -1;
    public final static int STAGE_2 = 1;
    public final static int STAGE_3 = 2;

    private NotificationObserver mMapLoadedObserver;
    private NotificationObserver mIslandUnloadingObserver;
    private NotificationObserver mBuildingPlacedObserver;
    private NotificationObserver mBuildingBuiltObserver;

    /**
     * Per stage-1 walker, the position of the target badge inside that walker's six-badge
     * sequence, or -1 if the target never entered it; check2StageBadges compares walker tags
     * against these.
     */
    private int[] m2StageIds;
    /**
     * Per stage-1 walker, six indices into m2StageBadges: slot 0 is always the back badge and
     * slots 1 to 5 are the badges shown in turn as the walker is tapped.
     */
    private int[][] mWalkersSequences;
    /**
     * Index 0 holds the back badge and the rest are the hidden badges, so sequences store
     * positions into this list rather than names.
     */
    private ArrayList<String> m2StageBadges;
    private ArrayList<PairWalker> m2StageWalkers;
    private TwentyOneWalkerSystem mWalkerSystem;
    private ScheduledThreadPoolExecutor mExecutor;
    private final int SEQUENCE_SIZE = 5;

    private PairWalker m3StageMan;
    ArrayList<PairWalker> m3StageWalkers;
    /**
     * True while the stage-2 sequence is being played back on the man; man clicks are ignored
     * until the last scheduled task clears it.
     */
    private boolean m3StageIsBadgeSwapInProgress;
    private String mBossId;
    private String mObjectType;

    /**
     * Guards against a second stage-1 tap while the 400 ms delayed badge update for the previous
     * tap is still pending.
     */
    private boolean m2StageWalkerTouched;

    public Thanksgiving15EventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);

        m3StageWalkers = new ArrayList<PairWalker>();
        m2StageWalkers = new ArrayList<PairWalker>();
        // The boss id and its object type are resolved once here and reused when setStatus adds or
        // removes the boss.
        mBossId = getBossId();
        mObjectType = ServiceLocator.getProfileState().getBossManager().getObjectType(mBossId);
        m2StageBadges = new ArrayList<String>();
        // The back badge goes first so it lands at index 0, which make2StageBadgesSequence and
        // setup2StageWalker rely on.
        m2StageBadges.add(String.valueOf(getStageDesc(1).get("backBadge")));
        m2StageBadges.addAll((ArrayList<String>)getStageDesc(1).get("hiddenBadges"));
    }

    private String getBossId() {
        return (String)getStageDesc(1).get("boss_id");
    }

    public HashMap<String, Object> options() {
        return mOptions;
    }

    /**
     * Activation creates fresh observer objects each time and keeps only the latest references,
     * which stop() later unregisters.
     */
    @Override
    public void setStatus(int status) {
        if (status == Event.EVENT_STATUS_ACTIVE) {
            // The boss is added only if absent, so reactivating the event does not create a
            // duplicate.
            if (!ServiceLocator.getProfileState().getBossManager().bossExist(mBossId)) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("eventId", mEventId);
                ServiceLocator.getProfileState().getBossManager().addBoss(mBossId, mObjectType, params);
            }
            // After each map load the walkers are rebuilt, the shared executor is recreated if an
            // island unload shut it down, and the pier badge is re-added.
            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object arg1, Object arg2) {
                    addWalkers();
                    getExecutor();
                    showThanksgivingUI();
                    ServiceLocator.getGameService().setSpecialFlags(2);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);
            // On island unload pending delayed tasks are cancelled and both tap guards are reset,
            // so no stale guard blocks input on the next island.
            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object arg1, Object arg2) {
                    stopExecutor();
                    m2StageWalkerTouched = false;
                    m3StageIsBadgeSwapInProgress = false;
                    removeAllWalkers();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);
            mBuildingPlacedObserver = new NotificationObserver("NotifyPlaceBuilding") {
                @Override
                public void onMessage(Object arg1, Object arg2) {
                    // The payload is expected to be a map carrying placed, state and building
                    // keys, read by onPlaceBuilding.
                    onPlaceBuilding((HashMap<String, Object>) arg2);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mBuildingPlacedObserver);
            mBuildingBuiltObserver = new NotificationObserver("NotifyBuildingBuilt") {
                @Override
                public void onMessage(Object arg1, Object arg2) {
                    onBuildingBuilt((Building)arg2);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mBuildingBuiltObserver);
            start();
        } else if (status == Event.EVENT_STATUS_COMPLETED ||
                status == Event.EVENT_STATUS_EXPIRED ||
                status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            // Completion, expiry and removal of an old event all tear down the same way: walkers,
            // executor, configured resources and observers, then the boss.
            stop();
            ServiceLocator.getProfileState().getBossManager().removeBoss(mBossId);
        }
    }

    @Override
    public void iconAction() {
        showEventWindow();
    }

    private void showEventWindow() {
        if (!ServiceLocator.getGameService().isGuestMode()) {
            // The remaining time is the event end minus the current time source value, narrowed to
            // int for the window.
            int eventEnd = (int) (long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic());
            NewEventWindow.show(eventEnd, sEventType, mOptions);
        }
    }

    private void start() {
        // loadOptions must run first, because it marks completed stages and sets currentStage,
        // which both the UI and addWalkers read.
        loadOptions();
        showThanksgivingUI();
        addWalkers();
    }

    private void stop() {
        removeAllWalkers();
        stopExecutor();
        // Resources are removed from the warehouse only when the description lists a
        // removeResources entry.
        if (removableResources() != null)
            ServiceLocator.getProfileState().getResourceManager().removeResourcesFromWarehouse(removableResources());
        NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
        NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
        NotificationCenter.defaultCenter().removeObserver(mBuildingPlacedObserver);
        NotificationCenter.defaultCenter().removeObserver(mBuildingBuiltObserver);
    }

    /**
     * Rebuilds stage completion from what the player already owns. Each stage counts as done when
     * its tracked building exists in the warehouse or on the map, and the reward building's
     * presence sets rewardBuildingTaken.
     */
    private void loadOptions() {
        MapService map = ServiceLocator.getMap();
        WarehouseService warehouse = ServiceLocator.getWarehouse();
        ArrayList<HashMap<String,Object>> stages = (ArrayList<HashMap<String,Object>>)sEventDesc.get("stages");
        String reward = (String)sEventDesc.get("reward_building");
        int rewardCount = 0;
        try {
            // Any exception from either counter is treated as owning none, so a failed lookup
            // leaves the reward untaken rather than aborting loading.
            rewardCount = warehouse.countBuildingsByName(reward) + map.countBuildingsByName(reward);
        } catch (Exception e) {
            rewardCount = 0;
            e.printStackTrace();
        }
        boolean rewardTaken = (rewardCount > 0);
        int stageCount = stagesCount();
        for (int i = 0; i < stageCount; ++i) {
            HashMap<String, Object> stageData = stages.get(i);
            String buildingName;
            // Stages shown with a building icon are tracked by their reward building's name; other
            // stages are tracked by their icon object.
            if (String.valueOf(stageData.get("icon")).equals("building_icon")) {
                HashMap<String, Object> rewardData = (HashMap<String, Object>)stageData.get("reward");
                buildingName = String.valueOf(rewardData.get("name"));
            } else {
                buildingName = String.valueOf(stageData.get("icon_object"));
            }
            int count = 0;
            try {
                count = warehouse.countBuildingsByName(buildingName) + map.countBuildingsByName(buildingName);
            } catch (Exception e) {
                e.printStackTrace();
                count = 0;
            }
            // Stage 0 is marked completed only when firstStageRewardTaken is already in the
            // options, so owning its building alone does not skip it. Later stages need only a
            // count above zero.
            if (count > 0 && (i != 0 || mOptions.containsKey("firstStageRewardTaken")))
                mOptions.put("stage_" + i + "_completed", true);
        }
        mOptions.put("rewardBuildingTaken", rewardTaken);
        // Starting from stage 0 lets moveToStage skip past every stage just marked completed.
        moveToStage(0, true);
    }

    private ArrayList<String> removableResources() {
        return (ArrayList<String>)sEventDesc.get("removeResources");
    }

    private void stopExecutor() {
        if (mExecutor != null) {
            try {
                // shutdownNow cancels pending delayed badge updates; clearing the field lets
                // getExecutor build a new executor on the next use.
                mExecutor.shutdownNow();
                mExecutor = null;
            } catch (Exception e) {}
        }
    }

    private ScheduledThreadPoolExecutor getExecutor() {
        if (mExecutor == null) {
            mExecutor = new ScheduledThreadPoolExecutor(1);
        }
        return mExecutor;
    }

    private void onBuildingBuilt(Building building) {
        int newStage = stageForBuilding(building.name());
        int curStage = currentStage();
        // Unlike onPlaceBuilding this also accepts the current stage itself, so finishing a
        // building of the current stage rebuilds that stage's walkers. The reward flag is set only
        // inside this branch.
        if (newStage != STAGE_INVALID && newStage >= curStage) {
            moveToStage(newStage, true);
            if (building.name().equals(String.valueOf(sEventDesc.get("reward_building")))) {
                mOptions.put("rewardBuildingTaken", true);
            }
        }
    }

    private void onPlaceBuilding(HashMap<String, Object> dic) {
        Boolean placed = (Boolean)dic.get("placed");
        Integer state = (Integer)dic.get("state");
        // Only a successful placement whose state value is 2 is handled; any other payload is
        // ignored.
        if (placed != null && placed && state != null && state == 2) {
            Building building = (Building)dic.get("building");
            String buildingName = building.name();
            int newStage = stageForBuilding(buildingName);
            int curStage = currentStage();
            // While the stored stage is STAGE_PREPARE, a building that maps to stage 0 or below
            // does not move the stage.
            boolean correctStage = (curStage == STAGE_PREPARE && newStage <= 0) ? false : true;
            // Placement only ever moves the stage strictly forward.
            if (correctStage && newStage != STAGE_INVALID && newStage > curStage) {
                moveToStage(newStage, true);
            }
            // The reward flag is set on placement whatever stage the building maps to.
            if (buildingName.equals(String.valueOf(sEventDesc.get("reward_building")))) {
                mOptions.put("rewardBuildingTaken", true);
            }
        }
    }

    private int stageForBuilding(String buildingName) {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)sEventDesc.get("stages");
        int stagesCount = stages.size();
        // The search runs from the last stage down, so if two stages name the same building the
        // higher index wins.
        for (int i = stagesCount - 1; i >= 0; --i) {
            HashMap<String, Object> stage = stages.get(i);
            String building = (String)stage.get("building");
            if (buildingName.equals(building))
                return i;
        }
        return STAGE_INVALID;
    }

    /**
     * Moves to new_stage, or past it through completed stages, then clears all walkers and
     * rebuilds them when check_walkers is true.
     */
    public void moveToStage(int new_stage, boolean check_walkers) {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)sEventDesc.get("stages");
        int resultingStage = new_stage;
        int stageIndex = new_stage;
        // skip stages that are already completed
        while (stageIndex < stages.size() - 1 && mOptions.containsKey("stage_" + stageIndex + "_completed")) {
            resultingStage = ++stageIndex;
        }
        // A request past the end of the list leaves currentStage and the walkers untouched.
        if (resultingStage < stages.size()) {
            mOptions.put("currentStage", resultingStage);
            removeAllStageWalkers();
            if (check_walkers) {
                checkStageWalkers();
            }
        }
    }

    public int currentStage() {
        Integer currentStage = (Integer)mOptions.get("currentStage");
        // With no stored stage the event counts as being at stage 0.
        return (currentStage == null) ? 0 : currentStage;
    }

    private void addWalkers() {
        removeAllWalkers();
        int currentMapIndex = ServiceLocator.getGameService().getCurrentMapIndex();
        // Walkers are spawned only on the first map; on any other map they stay removed.
        if (currentMapIndex != 0) {
            return;
        }

        // When checkBuildingsDone returns true it has already set the stage itself, so the usual
        // walker check is skipped.
        if (!checkBuildingsDone()) {
            checkStageWalkers();
        }
    }

    private int stagesCount() {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)sEventDesc.get("stages");
        return stages.size();
    }

    private String stageBuilding(int stageNumber) {
        HashMap<String, Object> stageDesc = getStageDesc(stageNumber);
        String building = (String)stageDesc.get("building");
        return building;
    }

    /**
     * Used only before any stage is stored: it walks stages from last to first and settles on the
     * highest stage whose building was ever counted or is on the map. It returns true when it
     * moved the stage itself.
     */
    private boolean checkBuildingsDone() {
        if(mOptions.containsKey("currentStage"))
            return false;
        int stages = stagesCount();
        MapService currentMap = ServiceLocator.getMap();
        MapObjectCollection<Building> buildings = currentMap.getBuildings();
        int stageIndex = stages - 1;
        while (stageIndex >= 0) {
            String building = stageBuilding(stageIndex);
            Building b = buildings.get(building);
            // A positive lifetime counter for the building moves straight to that stage with
            // walkers, even if the building is no longer on the map.
            long buildingCount = AchievementsLogic.sharedLogic().valueForCounter("count_total_" + building);
            if(buildingCount > 0) {
                moveToStage(stageIndex, true);
                return true;
            }
            if (b != null) {
                if (stageIndex >= currentStage()) {
                    // When the building is on the map but its state is not 1, the stage is left as
                    // it is; when the state is 1 the stage moves but walkers are not built.
                    if(b.state() == 1)
                        moveToStage(stageIndex, false);
                    return true;
                }
                return false;
            }
            stageIndex--;
        }
        return false;
    }

    private void removeAllWalkers() {
        removeAllStageWalkers();
    }

    /**
     * Clears walkers of every stage type regardless of the current stage, so changing stage never
     * leaves walkers of the previous stage behind. The walker system object itself is kept for
     * reuse.
     */
    private void removeAllStageWalkers() {
        if (mWalkerSystem != null) {
            mWalkerSystem.removeNotifyBar();
            mWalkerSystem.removeAllWalkers();
        }
        remove2StageWalkers();
        remove3StageMan();
        remove3StageWalkers();
    }

    /**
     * Reentrancy guard: check2StageBadges and the walker removal delegates can call back into
     * checkStageWalkers while it is already running.
     */
    boolean isCurrentlyAddingWalkers = false;
    public void checkStageWalkers() {
        // Guests get no stage walkers at all.
        if (ServiceLocator.getGameService().isGuestMode()) return;

        if (isCurrentlyAddingWalkers) return;
        isCurrentlyAddingWalkers = true;

        int stage = currentStage();
        // Stage 0 and any stage beyond 3 have no walkers.
        switch (stage) {
            case STAGE_2: check2StageWalkers(); break;
            case STAGE_3: check3StageWalkers(); break;
            case 3: check4stStageWalkers(); break;
        }
        isCurrentlyAddingWalkers = false;
    }

    private HashMap<String,Object> getStageDesc(int stageNumber) {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>) sEventDesc.get("stages");
        // STAGE_PREPARE (-1) reads the first stage's description; any index at or past the end
        // yields null.
        if (stageNumber == -1)
            stageNumber = 0;
        if (stageNumber < stages.size())
            return stages.get(stageNumber);
        else
            return null;
    }

    /**
     * Each walker is removed from the scene and from the person controller's clickable list before
     * the list is cleared.
     */
    private void remove2StageWalkers() {
        PersonController pc = ServiceLocator.getMap().getPersonController();
        for (final PairWalker walker: m2StageWalkers) {
            walker.removeSelf();
            pc.removeClickablePerson(walker);
        }
        m2StageWalkers.clear();
    }

    private void check2StageWalkers() {
        final int count = AndroidHelpers.getIntValue(getStageDesc(1).get("menCount"));
        int realCount = m2StageWalkers.size();
        // If the configured number of walkers already exists, they and their sequences are kept.
        if (realCount == count) return;
        remove2StageWalkers();
        m2StageIds = new int[count];
        mWalkersSequences = new int[count][6];
        // One target badge is shared by all walkers in this round, drawn with random_int(1, size)
        // over a list whose index 0 is the back badge.
        int rand = AndroidHelpers.random_int(1, m2StageBadges.size());
        final String idBadge = m2StageBadges.get(rand);
        // Shared across all walkers of this round, so make2StageBadgesSequence can cap how often
        // each badge is used.
        HashMap<String, Object> takenBadges = new HashMap<String, Object>();
        PersonController pc = ServiceLocator.getMap().getPersonController();
        final PierBuilding pierBuilding = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        if (pierBuilding != null && pc != null) {
            for (int i = 0 ; i < count ; ++i) {
                final PairWalker walker = new PairWalker(pierBuilding.getMap(), pierBuilding, AndroidHelpers.random_int(1, 4));
                // A walker is kept only if it gets a path and its first step succeeds, so fewer
                // than menCount may spawn; the next check then sees a short count and rebuilds.
                if (walker.genInitialPath()) {
                    if (walker.step(0.1f)) {
                        m2StageWalkers.add(walker);
                        // The walker's position in the list is used as its index rather than the
                        // loop counter, so sequences and target positions stay aligned with
                        // m2StageWalkers when some spawns fail.
                        setup2StageWalker(m2StageWalkers.size() - 1, idBadge, walker, takenBadges);
                        pc.addClickablePerson(walker);
                    }
                }
            }
        }
    }

    /**
     * The walker starts showing the back badge with sequence slot 1 loaded on its hidden side. Its
     * tag counts taps and comes to mean the sequence slot currently shown.
     */
    private void setup2StageWalker(final int i, String idBadge, final PairWalker walker, HashMap<String, Object> takenBadges) {
        mWalkersSequences[i] = make2StageBadgesSequence(i, idBadge, takenBadges);
        String firstBadge = m2StageBadges.get(0);
        String secondBadge = m2StageBadges.get(this.mWalkersSequences[i][1]);
        walker.setBadge(firstBadge);
        walker.setTag("0");
        walker.setSecondBadge(secondBadge);
        walker.setDelegate(new MapTouchDelegate() {
            public void onTouch() {
                Thanksgiving15EventHandler.this.on2StageWalkerTouch(walker);
            }
            public void onShouldBeRemoved() {
                Thanksgiving15EventHandler.this.checkStageWalkers();
            }
        });
    }

    /**
     * Builds a six-badge sequence: the back badge, then five picks. The target badge is forced in
     * at pick position i unless a random pick already added it. The other picks come from the free
     * badges, excluding ones already in this sequence or used three times across walkers this
     * round.
     */
    private int[] make2StageBadgesSequence(int id, String idBadge, HashMap<String, Object> takenBadges) {
        ArrayList<String> sequence = new ArrayList<String>();
        sequence.add(m2StageBadges.get(0));
        ArrayList<String> freeBadges = (ArrayList<String>) m2StageBadges.clone();
        int i = AndroidHelpers.random_int(1, 5);
        int counter = 0;
        while (counter < 5) {
            int randBadge;
            String stringValue;
            // Example: with i = 3 and the target not yet picked, the fourth pick (counter 3) is
            // the target badge, which is also removed from the free list.
            if (!sequence.contains(idBadge) && counter == i) {
                freeBadges.remove(idBadge);
                stringValue = idBadge;
                sequence.add(idBadge);
            } else {
                randBadge = AndroidHelpers.random_int(1, freeBadges.size());
                try {
                    // drop badges already in the sequence or used three times
                    while ((sequence.contains(freeBadges.get(randBadge)) ||
                            AndroidHelpers.getIntValue(takenBadges.get(freeBadges.get(randBadge))) == 3) &&
                            freeBadges.size() >= 2) {
                        freeBadges.remove(randBadge);
                        randBadge = AndroidHelpers.random_int(1, freeBadges.size());
                    }
                } catch (IndexOutOfBoundsException e) { e.printStackTrace(); }
                stringValue = freeBadges.get(randBadge);
                freeBadges.remove(randBadge);
                sequence.add(stringValue);
            }
            // Every pick, forced or random, bumps that badge's shared usage count.
            takenBadges.put(stringValue, AndroidHelpers.getIntValue(takenBadges.get(stringValue)) + 1);
            ++counter;
        }
        // indexOf gives -1 when the target never made it into this sequence, which
        // check2StageBadges treats as a cue to rebuild.
        m2StageIds[id] = sequence.indexOf(idBadge);
        int[] stageBadgesSequence = new int[6];
        for (i = 0; i < 6; ++i) {
            stageBadgesSequence[i] = m2StageBadges.indexOf(sequence.get(i));
        }
        return stageBadgesSequence;
    }

    private void on2StageWalkerTouch(final PairWalker walker) {
        if (m2StageWalkerTouched) {
            return;
        }
        m2StageWalkerTouched = true;
        CCDirector.sharedDirector().getActivity().getResources();

        // The first tap ever only shows the intro alert and charges nothing; from then on taps
        // flip badges.
        if (AndroidHelpers.getBooleanValue(mOptions.get("firstStageBadgeClicked"))) {
            // Energy is charged once per round: the flag stays true until check2StageBadges
            // succeeds and resets it. A failed charge shows the alert and releases the tap guard.
            if (!AndroidHelpers.getBooleanValue(mOptions.get("firstStageWalkerEnergyApplied")) &&
                    !ServiceLocator.getProfileState().tryToApplyEnergy(AndroidHelpers.getIntValue(getStageDesc(1).get("walkerClickCost")))) {
                WindowUtils.showNotEnoughActionEnergyAlert();
                m2StageWalkerTouched = false;
                return;
            }
            mOptions.put("firstStageWalkerEnergyApplied", true);

            // The flip is immediate, but the hidden side is reloaded 400 ms later on the GL
            // thread, after the flip has had time to show.
            walker.swapBadges();
            String number = walker.getTag();
            walker.setTag(String.valueOf(AndroidHelpers.getIntValue(number) + 1));

            // The index is taken now so the delayed task reads this walker's sequence even if it
            // runs later.
            final int walker_index = m2StageWalkers.indexOf(walker);
            ScheduledThreadPoolExecutor executor = getExecutor();
            executor.schedule(new Runnable() {
                public void run() {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        public void run() {
                            String number = walker.getTag();
                            int idx = AndroidHelpers.getIntValue(number);
                            // Which side receives the next badge depends on whether the walker is
                            // currently swapped, so the hidden face is always the one updated.
                            if (walker.getIsBadgeSwapped()) {
                                // After tap k the walker shows slot k, and the hidden side gets
                                // slot k+1. Tag 5 shows slot 5 and preloads slot 1. Tag 6 wraps to
                                // 1, because slot 1 is then showing, and preloads slot 2.
                                if (idx > 4 && idx < 6) {
                                    walker.setBadge(m2StageBadges.get(mWalkersSequences[walker_index][1]));
                                } else {
                                    if (idx > 5) {
                                        walker.setTag(String.valueOf(1));
                                        idx = 1;
                                    }
                                    walker.setBadge(m2StageBadges.get(mWalkersSequences[walker_index][idx + 1]));
                                }
                            } else {
                                if (idx > 4 && idx < 6) {
                                    walker.setSecondBadge(m2StageBadges.get(mWalkersSequences[walker_index][1]));
                                } else {
                                    if (idx > 5) {
                                        walker.setTag(String.valueOf(1));
                                        idx = 1;
                                    }
                                    walker.setSecondBadge(m2StageBadges.get(mWalkersSequences[walker_index][idx + 1]));
                                }
                            }
                            // A successful match pays the stage bonus at the tapped walker and
                            // resets the energy flag, so the next round charges again.
                            if (check2StageBadges()) {
                                mOptions.put("firstStageWalkerEnergyApplied", false);
                                Bonus bonus = Bonus.makeBonus(String.valueOf(getStageDesc(1).get("bonus")));
                                ArrayList<BonusDropItem> list = bonus.apply();
                                ServiceLocator.getBonuses().applyDropItems(list);
                                ServiceLocator.getMap().showBonuses(list, walker.position());
                            }
                            // The guard is released only after the delayed update finishes, so
                            // taps during the 400 ms window are dropped.
                            m2StageWalkerTouched = false;
                        }
                    });
                }
            }, 400, TimeUnit.MILLISECONDS);
        } else {
            mOptions.put("firstStageBadgeClicked", true);
            // The intro alert is built on the Android UI thread; a missing image just shows the
            // alert without one.
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    String title = Game.getStringById(R.string.thanksgiving15_stage_2_title);
                    String text = Game.getStringById(R.string.thanksgiving15_stage_2_text);
                    String ok = Game.getStringById(R.string.buttonOkText);
                    Bitmap image = null;
                    try {
                        image = ServiceLocator.getContentService().getImage("icons/resources/tg15_chef_hat.png");
                    } catch (Exception e) {
                    }
                    new AlertLayer(title, text, ok, null, null, null, null, false, null).setImage(image);
                }
            });
            m2StageWalkerTouched = false;
        }
    }

    /**
     * Returns true only when every walker's tag equals the position of the target badge in its
     * sequence, meaning all walkers currently show the target.
     */
    private boolean check2StageBadges() {
        for (int i = 0; i < m2StageIds.length && i < m2StageWalkers.size(); ++i) {
            // A walker whose sequence lacks the target can never match, so all stage-1 walkers are
            // rebuilt and the check fails.
            if (m2StageIds[i] < 0) {
                remove2StageWalkers();
                check2StageWalkers();
                return false;
            } else if (AndroidHelpers.getIntValue(m2StageWalkers.get(i).getTag()) != m2StageIds[i]) {
                return false;
            }
        }
        int counter = 0;
        // On success with a full set of walkers, the same walkers get a new target and new
        // sequences; with a short set they are removed and respawned through checkStageWalkers
        // instead.
        if (m2StageWalkers != null && m2StageWalkers.size() == AndroidHelpers.getIntValue(getStageDesc(1).get("menCount"))) {
            int rand = AndroidHelpers.random_int(1, m2StageBadges.size());
            String idBadge = m2StageBadges.get(rand);
            HashMap<String, Object> takenBadges = new HashMap<String, Object>();
            for (final PairWalker walker : m2StageWalkers) {
                walker.resetBadgeSwapped();
                setup2StageWalker(counter, idBadge, walker, takenBadges);
                ++counter;
            }
        } else {
            remove2StageWalkers();
            checkStageWalkers();
        }
        return true;
    }

    private void check3StageWalkers() {
        // An empty pending sequence means no round is in progress, so only the man is shown.
        // Otherwise one walker per pending badge is restored, which lets a round survive an island
        // reload.
        ArrayList<String> sequence = getBadgeSequence();
        if(sequence.size() == 0)
            add3StageMan();
        else
            for (String badge: sequence)
                add3StageWalkers(badge);
    }

    private void check4stStageWalkers() {
        // The system is created once and reused; both delegate callbacks persist its state into
        // the options under mWalkers.
        if (mWalkerSystem == null) {
            TwentyOneWalkerSystem.WalkerDelegate delegate = new TwentyOneWalkerSystem.WalkerDelegate() {
                @Override
                public void onClick(PairWalker walker, int id) {
                    mOptions.put("mWalkers", mWalkerSystem.save());
                }
                @Override
                public void save() {
                    mOptions.put("mWalkers", mWalkerSystem.save());
                }
            };
            mWalkerSystem = new TwentyOneWalkerSystem("twentyOneTgWalker", delegate);
        }

        // Saved state is restored if present; otherwise a fresh walker is spawned.
        if (mOptions.containsKey("mWalkers"))
            mWalkerSystem.load((HashMap<String, Object>)mOptions.get("mWalkers"));
        else
            mWalkerSystem.respawnWalker();
        mWalkerSystem.addNotifyBar();
    }

    /**
     * Returns the stored list itself when present, so callers that modify it change the stored
     * sequence directly.
     */
    private ArrayList<String> getBadgeSequence() {
        if (mOptions.containsKey("badgeSequence"))
            return (ArrayList<String>)mOptions.get("badgeSequence");
        return new ArrayList<String>();
    }

    private void setBadgeSequence(ArrayList<String> sequence) {
        mOptions.put("badgeSequence", sequence);
    }

    private void cleanBadgeSequence() {
        mOptions.put("badgeSequence", new ArrayList<String>());
    }

    private void addBadgeToSequence(String badge) {
        ArrayList<String> sequence = getBadgeSequence();
        sequence.add(badge);
        setBadgeSequence(sequence);
    }

    private void removeBadgeFromSequence(int idx) {
        ArrayList<String> sequence = getBadgeSequence();
        if (idx < sequence.size()) {
            sequence.remove(idx);
            setBadgeSequence(sequence);
        }
    }

    /**
     * Builds the next stage-2 round from the current combo. The combo is clamped into the
     * configured lists to choose the sequence length and how many distinct badges it uses.
     */
    private void generateBadgeSequence() {
        cleanBadgeSequence();

        ArrayList<String> sequence = (ArrayList<String>)getStageDesc(2).get("badge_sequence");
        ArrayList<Integer> badgeCount = (ArrayList<Integer>)getStageDesc(2).get("badge_count_at_combo");
        ArrayList<Integer> size = (ArrayList<Integer>)getStageDesc(2).get("sequence_size");
        int idx;
        int sSize;
        int bCount;
        int cCount = getCombo();
        // Example: combo 5 with a four-entry sequence_size list gives idx 3; a negative combo
        // gives idx 0.
        idx = Math.min(cCount, size.size()-1);
        idx = Math.max(0, idx);
        sSize = AndroidHelpers.getIntValue(size.get(idx));
        bCount = AndroidHelpers.getIntValue(badgeCount.get(idx));

        int[] random = new int[bCount];
        Random r = new Random();

        // Picks bCount distinct badge indices by retrying duplicates, so bCount must not exceed
        // the number of configured badges or this loop cannot finish.
        for (int i=0; i<bCount; i++) {
            random[i] = r.nextInt(sequence.size());
            boolean identical = false;
            for (int j=0; j<i; j++)
                if (random[i] == random[j])
                    identical = true;
            if(identical)
                i--;
        }

        // The first bCount positions use each distinct pick once and later positions reuse a
        // random one. Example: bCount 2 and sSize 4 give [a, b, x, y] with x and y drawn from a
        // and b.
        for (int i=0; i<sSize; i++) {
            int pos = i<bCount ? random[i] : random[r.nextInt(bCount)];
            addBadgeToSequence(sequence.get(pos));
        }
    }

    /**
     * Plays the pending sequence on the man, one badge per second, then replaces him with walkers.
     * It takes over the shared executor, so any pending stage-1 updates are cancelled.
     */
    private void swap3StageBadge(final PairWalker _walker) {
        if(mExecutor != null)
            mExecutor.shutdownNow();
        m3StageIsBadgeSwapInProgress = true;
        mExecutor = new ScheduledThreadPoolExecutor(1);
        // Size + 1 tasks are scheduled: tasks 0 to size-1 show one badge each, and the extra final
        // task ends playback. Example: three badges give tasks at 0, 1, 2 and 3 seconds.
        for(int i=0; i<=getBadgeSequence().size(); i++) {
            final int idx = i;
            mExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.getGameService().runOnGlThread(new Runnable() {
                        @Override
                         public void run() {
                            // Each task reads the sequence when it runs rather than capturing it,
                            // and the last one spawns one walker per badge and unblocks man
                            // clicks.
                            if(idx == getBadgeSequence().size()) {
                                remove3StageMan();
                                remove3StageWalkers();
                                for(String badge: getBadgeSequence())
                                    add3StageWalkers(badge);
                                m3StageIsBadgeSwapInProgress = false;
                            }
                            else if(m3StageMan != null) {
                                // The first task loads badge 0 on the hidden side. Later tasks put
                                // the previous badge in front and the current one behind, then
                                // flip, so each step animates from the last badge to the next.
                                if(idx == 0)
                                    m3StageMan.setSecondBadge(getBadgeSequence().get(idx)+".png");
                                else {
                                    m3StageMan.setBadge(getBadgeSequence().get(idx-1)+".png");
                                    m3StageMan.setSecondBadge(getBadgeSequence().get(idx) + ".png");
                                }
                                m3StageMan.swapBadges();
                                m3StageMan.resetBadgeSwapped();
                            }
                        }
                    });
                }
            }, i*1000, TimeUnit.MILLISECONDS);
        }
    }

    private void remove3StageWalker(PairWalker _walker) {
        _walker.removeSelf();
        m3StageWalkers.remove(_walker);
        PersonController pc = ServiceLocator.getMap().getPersonController();
        pc.removeClickablePerson(_walker);
    }

    private void remove3StageMan() {
        if(m3StageMan != null) {
            m3StageMan.removeSelf();
            PersonController pc = ServiceLocator.getMap().getPersonController();
            pc.removeClickablePerson(m3StageMan);
            m3StageMan = null;
        }
    }

    /**
     * The first click shows the rules and starts a round from the alert's OK button without
     * charging energy. Later clicks charge the stage energy before starting a round.
     */
    private void on3StageManClick(final PairWalker _walker) {
        if(m3StageIsBadgeSwapInProgress)
            return;
        if(!AndroidHelpers.getBooleanValue(mOptions.get("isFirstClickDone")))
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = Game.getStringById(R.string.thanksgiving15_stage3_start_title);
                    String text = Game.getStringById(R.string.thanksgiving15_stage3_start_text);
                    String ok = Game.getStringById(R.string.buttonOkText);
                    // The combo is reset before the first round, so the opening sequence uses the
                    // first entries of the size lists.
                    setCombo(0);
                    AlertLayer.OnClickListener listener = new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            generateBadgeSequence();
                            swap3StageBadge(_walker);
                        }
                    };
                    Bitmap image = null;
                    try {image = ServiceLocator.getContentService().getImage("icons/resources/tg15_whisk_soup.png");} catch (Exception e) {}
                    new AlertLayer(title, text, ok, listener, null, null, null, false, null).setImage(image);
                }
            });
        else {
            int energy = thirdStageEnergyClick();
            // When energy is short only the alert is shown and no round starts, but
            // isFirstClickDone is still set below.
            if (!ServiceLocator.getProfileState().canApplyEnergy(-energy))
                WindowUtils.showNotEnoughActionEnergyAlert();
            else {
                ServiceLocator.getProfileState().applyEnergy(-energy);
                generateBadgeSequence();
                swap3StageBadge(_walker);
            }
        }
        mOptions.put("isFirstClickDone", true);
    }

    /**
     * Spawns one walker carrying a badge. Its tag "questWalker;<badge>" is what
     * on3StageWalkerClick splits to check the order.
     */
    private void add3StageWalkers(String badge) {
        PierBuilding pierBuilding = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        final Random random = new Random();
        if (pierBuilding != null) {
            final PairWalker walker = new PairWalker(pierBuilding.getMap(), pierBuilding, random.nextBoolean());
            if (walker.genInitialPath()) {
                if (walker.step(0.1f)) {
                    walker.setTag("questWalker" + ";" + badge);
                    walker.setBadge(badge + ".png");
                    final PersonController pc = ServiceLocator.getMap().getPersonController();
                    walker.setDelegate(new MapTouchDelegate() {
                        public void onTouch() {
                            Thanksgiving15EventHandler.this.on3StageWalkerClick(walker);
                        }
                        // Left empty so that removing a sequence walker does not trigger a walker
                        // rebuild.
                        public void onShouldBeRemoved() {

                        }
                    });
                    pc.addClickablePerson(walker);
                    m3StageWalkers.add(walker);
                }
            }
        }
    }

    /**
     * Any existing man is removed first, so at most one is kept in m3StageMan.
     */
    private void add3StageMan() {
        if(m3StageMan != null)
            remove3StageMan();
        PierBuilding pierBuilding = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        final Random random = new Random();
        if (pierBuilding != null) {
            final PairWalker mainCookie = new PairWalker(pierBuilding.getMap(), pierBuilding, 0);
            if (mainCookie.genInitialPath()) {
                if (mainCookie.step(0.1f)) {
                    // The tag has no ';', so clicks routed to on3StageWalkerClick for the man fail
                    // its two-part check and are ignored.
                    mainCookie.setTag("questMan");
                    mainCookie.setBadge(get3StageBadgeName() + ".png");
                    final PersonController pc = ServiceLocator.getMap().getPersonController();
                    mainCookie.setDelegate(new MapTouchDelegate() {
                        public void onTouch() {
                            Thanksgiving15EventHandler.this.on3StageManClick(mainCookie);
                        }
                        public void onShouldBeRemoved() {

                        }
                    });
                    pc.addClickablePerson(mainCookie);
                    m3StageMan = mainCookie;
                }
            }
        }
    }

    private int getCombo() {
        int combo = AndroidHelpers.getIntValue(mOptions.get("combo"));
        return combo;
    }

    public void setCombo(int combo) {
        mOptions.put("combo", combo);
    }

    private void incCombo() {
        int combo = getCombo();
        ++combo;
        setCombo(combo);
    }

    /**
     * Ends a round: a failure resets the combo and a success increases it. Either way the sequence
     * and walkers are cleared and a fresh man is spawned.
     */
    private void update3StageWalker(boolean reset) {
        if (reset)
            setCombo(0);
        else
            incCombo();
        cleanBadgeSequence();
        remove3StageWalkers();
        remove3StageMan();
        add3StageMan();
    }

    private void remove3StageWalkers() {
        if(m3StageWalkers == null)
            return;
        for (PairWalker walker: m3StageWalkers) {
            walker.removeSelf();
            ServiceLocator.getMap().getPersonController().removeClickablePerson(walker);
        }
        m3StageWalkers.clear();
    }

    private void on3StageWalkerClick(PairWalker walker) {
        if(walker == null)
            return;
        String info = walker.getTag();
        String[] separated = info.split(";");

        // Ignores tags that do not split into exactly two parts and clicks when no round is
        // pending.
        if(separated.length != 2 || getBadgeSequence() == null || getBadgeSequence().size() <= 0)
            return;

        String name = separated[0];
        String badge = separated[1];

        if(name.equals("questWalker")) {
            // Walkers must be clicked in sequence order: only the first pending badge counts, and
            // it is removed from the front.
            if(badge.equals(getBadgeSequence().get(0))) {
                removeBadgeFromSequence(0);
                remove3StageWalker(walker);
                if(getBadgeSequence().size() == 0) {
                    // The combo is increased before the reward window reads it. Example: finishing
                    // at combo 7 makes it 8 and pays the combo-8 bonus.
                    update3StageWalker(false);
                    showRewardWindow(walker);
                } else {
                    showClickBonus(walker);
                }
            } else {
                // A wrong badge ends the round at once with the combo reset to 0.
                showFailWindow();
                update3StageWalker(true);
            }
        }
    }

    private void showClickBonus(PairWalker walker) {
        Bonus bonus = Bonus.makeBonus((String) getStageDesc(2).get("click_bonus"));
        ArrayList<BonusDropItem> list = bonus.apply();
        ServiceLocator.getBonuses().applyDropItems(list);
        ServiceLocator.getGameService().getCurrentMap().showBonuses(list, walker.position());
    }

    private void showFailWindow() {
        String title = Game.getStringById(R.string.thanksgiving15_stage3_failure_title);
        String text = Game.getStringById(R.string.thanksgiving15_stage3_failure_text);
        String ok = Game.getStringById(R.string.buttonOkText);
        AlertLayer.showAlert(title, text, ok, null, null, null);
    }

    /**
     * Pays and shows the reward for a finished round. The icon and the bonus are chosen by the
     * combo already increased by update3StageWalker.
     */
    private void showRewardWindow(PairWalker walker) {
        ArrayList<BonusDropItem> bonuses = null;
        Bitmap icon = null;
        try {
            icon = ServiceLocator.getContentService().getImage("icons/progress_bar/radian_progress_" + getCombo() + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String title = null;
        String text = null;
        String subtitle;
        // Exactly 8 and 12 or more get their own bonuses; every other combo pays the current
        // stage's full_bonus.
        if (getCombo() == 8) {
            Bonus bonus = Bonus.makeBonus("bonus_thanksgiving15_stage3_combo_8");
            bonuses = bonus.apply();
            title = Game.getStringById(R.string.thanksgiving15_stage3_combo_8_title);
            text = Game.getStringById(R.string.thanksgiving15_stage3_combo_8_text);
        } else if (getCombo() >= 12) {
            Bonus bonus = Bonus.makeBonus("bonus_thanksgiving15_stage3_combo_12");
            bonuses = bonus.apply();
            title = Game.getStringById(R.string.thanksgiving15_stage3_combo_12_title);
            text = Game.getStringById(R.string.thanksgiving15_stage3_combo_12_text);
        } else {
            Bonus bonus = Bonus.makeBonus((String) getStageDesc(currentStage()).get("full_bonus"));
            bonuses = bonus.apply();
            title = Game.getStringById(R.string.thanksgiving15_stage3_reward_title);
            text = Game.getStringById(R.string.thanksgiving15_stage3_reward_text);
        }
        ServiceLocator.getBonuses().applyDropItems(bonuses);
        ServiceLocator.getGameService().getCurrentMap().showBonuses(bonuses, walker.position());
        String names = Game.getStringById(R.string.patrick_stage3_reward_combo_12_title);
        // The last character of the localised title is dropped before the progress counter is
        // appended. Example: combo 5 yields the trimmed title, a line break and " 5/12".
        names = names.substring(0, names.length() - 1);
        subtitle = names + "\n " + String.valueOf(getCombo()) + "/12";
        // The combo restarts at 0 once it reaches 12, after the subtitle has already shown 12/12
        // or more.
        if (getCombo() >= 12)
            setCombo(0);
        BonusChestAwardWindow.show(bonuses, title, text, icon, null, Game.getStringById(R.string.getReward), true, false, subtitle);
    }

    private String get3StageBadgeName() {
        return (String)getStageDesc(2).get("badge");
    }

    /**
     * Returns the stage's click_bonus unless the combo is exactly 8 or 12, which map to fixed
     * bonus names.
     */
    private String getBonusName() {
        String bonusName = (String)getStageDesc(2).get("click_bonus");
        if(getCombo() == 8) return "bonus_sp_stage_3_combo_8";
        else if(getCombo() == 12) return "bonus_sp_stage_3_combo_12";
        return bonusName;
    }

    private int thirdStageEnergyClick() {
        int energy = AndroidHelpers.getIntValue(getStageDesc(2).get("energy"));
        return energy;
    }

    /**
     * Called on start and on every map load; the hasBadge check keeps the animated pier badge from
     * being added twice. Tapping it opens the event window unless in guest mode.
     */
    private void showThanksgivingUI() {
        PierBuilding pierBuilding = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        if (!ServiceLocator.getGameService().isGuestMode() && pierBuilding != null && !pierBuilding.hasBadge()) {

            pierBuilding.setAnimatedBadge("pier_turkey", new MapTouchDelegate() {
                public void onTouch() {
                    if (!ServiceLocator.getGameService().isGuestMode())
                        Thanksgiving15EventHandler.this.showEventWindow();
                }
                public void onShouldBeRemoved() {
                }
            });
        }
    }

    @Override
    public String type() {
        return sEventType;
    }

    @Override
    public String iconName() {
        return "events/event_default.png";
    }
}
