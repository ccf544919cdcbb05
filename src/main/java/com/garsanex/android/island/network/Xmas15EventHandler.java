/*
 * Runs a staged island event while it is active, moving the player through stages stored under
 * "currentStage" in mOptions and spawning different walkers on the main map for each stage. While
 * active it listens for four notifications: map loaded, island loading, building placed and
 * building built. The current stage is worked out from which stage buildings already exist
 * (loadOptions, checkBuildingsDone) and is changed through moveToStage, which skips stages flagged
 * as completed and then rebuilds the walkers. Stage index 1 uses a SameBadgeWalkerSystem, index 2
 * a memory round where badge walkers must be clicked in a generated order to build a combo, and
 * index 3 a PairBadgeWalkerSystem that pays pair or group bonuses. The timed badge-swap animation
 * runs on a single-thread scheduled executor whose steps are posted back to the GL thread, and
 * progress such as stage, combo, badge sequence and first-click flags is kept in mOptions.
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
import com.garsanex.android.island.persons.PairBadgeWalkerSystem;
import com.garsanex.android.island.persons.PairWalker;
import com.garsanex.android.island.persons.SameBadgeWalkerSystem;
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

public class Xmas15EventHandler extends EventHandler implements EventHandlerInterface
{
    /**
     * Key used both to look up sEventDesc in StaticInfo.events() and as the value returned by
     * type().
     */
    static final public String sEventType = "xmas15";
    /**
     * Returned by stageForBuilding when no stage lists the building; callers test for it before
     * moving stages.
     */
    static public final int STAGE_INVALID = -2;
    /**
     * getStageDesc maps this value to stage description 0, and onPlaceBuilding treats it specially
     * so that stage 0 buildings do not advance the event.
     */
    static public final int STAGE_PREPARE = -1;
    static public final int STAGE_2 = 1;
    /**
     * Static event description read once when the class loads; this code reads its "stages",
     * "reward_building" and "removeResources" entries.
     */
    public static HashMap<String, Object> sEventDesc = (HashMap<String, Object>) StaticInfo.events().get(sEventType);

    private SameBadgeWalkerSystem m2StageWalkerSystem;
    private PairBadgeWalkerSystem mWalkerSystem;
    private PairWalker m3StageMan;
    /**
     * Re-entry guard for checkStageWalkers, true only while the stage switch is running.
     */
    boolean isCurrentlyAddingWalkers = false;
    /**
     * True from the start of swap3StageBadge until its last scheduled step runs or stopExecutor
     * runs; on3StageManClick ignores clicks while it is set.
     */
    private boolean m3StageIsBadgeSwapInProgress;
    /**
     * Badge walkers of the memory round, kept so they can be taken off the map and out of the
     * person controller together.
     */
    ArrayList<PairWalker> m3StageWalkers = new ArrayList<PairWalker>();
    /**
     * Single-thread scheduler for badge-swap steps; getExecutor creates it lazily and
     * swap3StageBadge replaces it.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    /**
     * The four observers are kept in fields so that stop() can unregister the same instances it
     * registered.
     */
    private NotificationObserver mBuildingBuiltObserver;
    private NotificationObserver mBuildingPlacedObserver;
    private NotificationObserver mIslandUnloadingObserver;
    private NotificationObserver mMapLoadedObserver;

    public Xmas15EventHandler(int id, HashMap<String, Object> options)
    {
        super(id, options);
    }

    public HashMap<String, Object> options(){
        return mOptions;
    }

    @Override
    public void setStatus(int status){
        // Activation registers the observers and then calls start(); completed, expired and
        // remove-old statuses call stop(), and every other status does nothing.
        if (status == Event.EVENT_STATUS_ACTIVE){
            // After a map loads, walkers are rebuilt, the executor is made sure to exist, the pier
            // badge is restored and the game service receives special flag value 2.
            this.mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object sender, Object data) {
                    addWalkers();
                    getExecutor();
                    showXmasUI();
                    ServiceLocator.getGameService().setSpecialFlags(2);
                }
            };

            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

            // Registered for "NotifyIslandLoading": pending swap steps are cancelled before the
            // walkers are removed, so no queued step can spawn walkers onto the island being
            // replaced.
            this.mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object sender, Object data) {
                    stopExecutor();
                    removeAllWalkers();
                }
            };

            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);

            this.mBuildingPlacedObserver = new NotificationObserver("NotifyPlaceBuilding") {
                @Override
                public void onMessage(Object sender, Object data) {
                    // The notification data is a map carrying "placed", "state" and "building"
                    // entries.
                    onPlaceBuilding((HashMap<String, Object>)data);
                }
            };

            NotificationCenter.defaultCenter().addObserver(mBuildingPlacedObserver);
            this.mBuildingBuiltObserver = new NotificationObserver("NotifyBuildingBuilt") {
                @Override
                public void onMessage(Object sender, Object data) {
                    onBuildingBuilt((Building)data);
                }
            };

            NotificationCenter.defaultCenter().addObserver(mBuildingBuiltObserver);

            // start() runs right away as well, so walkers appear without waiting for the next
            // map-loaded notification.
            start();
        }
        else if (status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT)
            stop();
    }

    @Override
    public void iconAction(){
        // Tapping the event icon opens the same window as touching the pier badge.
        showEventWindow();
    }

    private void showEventWindow(){

        if (!ServiceLocator.getGameService().isGuestMode()){
            // The remaining time is the event end minus the current time, narrowed to int through
            // long; for example an end of 5000 and a current time of 3200 give 1800.
            NewEventWindow.show((int)(long)(mManager.event(mEventId).timeEnd() - TimeSource.timeStatic()), sEventType, this.mOptions);
        }
    }

    private void start(){
        // loadOptions runs first so that "currentStage" and the completion flags are set before
        // the UI and walkers read them.
        loadOptions();
        showXmasUI();
        addWalkers();
    }

    private void loadOptions(){
        MapService mapService = ServiceLocator.getMap();
        WarehouseService warehouseService = ServiceLocator.getWarehouse();
        // Each stage is identified by one building: either the reward building named in its
        // "reward" map when its icon is "building_icon", or its "icon_object" otherwise.
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)sEventDesc.get("stages");
        String rewardBuildingName = (String)sEventDesc.get("reward_building");
        int rewardBuildingCount = 0;
        // The reward building is counted in both the warehouse and on the map; if counting throws,
        // the count stays 0 and the reward counts as not taken.
        try {
            rewardBuildingCount =
                    warehouseService.countBuildingsByName(rewardBuildingName) +
                            mapService.countBuildingsByName(rewardBuildingName);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        boolean rewardBuildingTaken = (rewardBuildingCount > 0);
        int count = stagesCount();
        for (int i = 0; i < count; i++){
            HashMap<String, Object> stageDesc = stages.get(i);
            String building = "";
            if (String.valueOf(stageDesc.get("icon")).equals("building_icon")){
                HashMap<String, Object> building_reward = ((HashMap<String, Object>)stageDesc.get("reward"));
                building = String.valueOf(building_reward.get("name"));
            }
            else {
                building = String.valueOf(stageDesc.get("icon_object"));
            }
            int buildingsCount = 0;
            try {
                buildingsCount =
                        warehouseService.countBuildingsByName(building) +
                                mapService.countBuildingsByName(building);
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // A stage is flagged completed when its building exists, but stage 0 also needs
            // "firstStageRewardTaken" in mOptions; for example, with buildings for stages 0 and 1
            // present and no such key, only stage_1_completed is set and moveToStage(0) then stays
            // at 0.
            if ((buildingsCount > 0) && ((i != 0) || (mOptions.containsKey("firstStageRewardTaken")))){
                mOptions.put("stage_" + i + "_completed", true);
            }
        }
        // The reward flag is recomputed from actual building counts on every load, which replaces
        // any earlier value.
        mOptions.put("rewardBuildingTaken", rewardBuildingTaken);
        // Starting from 0 lets moveToStage skip forward past every completed stage and rebuild the
        // walkers of the stage it lands on.
        moveToStage(0, true);
    }

    private void stop(){
        // Walkers are removed and pending swap steps dropped before the event's resources are
        // removed and its observers unregistered.
        removeAllWalkers();
        stopExecutor();

        // removableResources() is null when the description has no "removeResources" entry, in
        // which case the warehouse is left unchanged.
        if (removableResources() != null)
            ServiceLocator.getProfileState().getResourceManager().removeResourcesFromWarehouse(removableResources());
        NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
        NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
        NotificationCenter.defaultCenter().removeObserver(mBuildingPlacedObserver);
        NotificationCenter.defaultCenter().removeObserver(mBuildingBuiltObserver);

    }

    private ArrayList<String> removableResources() {

        return (ArrayList<String>)sEventDesc.get("removeResources");
    }

    private void stopExecutor(){
        if (mExecutor != null) {
            try {
                // shutdownNow drops pending badge-swap steps, so the swap flag is cleared here
                // as the final step will not run.
                mExecutor.shutdownNow();
                // Clearing the field lets getExecutor create a fresh scheduler the next time a map
                // loads; exceptions from shutdown are ignored.
                mExecutor = null;
                m3StageIsBadgeSwapInProgress = false;
            } catch (Exception e) {

            }
        }
    }

    private ScheduledThreadPoolExecutor getExecutor(){
        // One worker thread, so scheduled swap steps run one after another.
        if (mExecutor == null)
            mExecutor =	new ScheduledThreadPoolExecutor(1);

        return mExecutor;
    }

    private void onBuildingBuilt(Building building){
        // A finished building moves the event when its stage is at or above the current one; an
        // equal stage still reruns the skip logic and rebuilds the walkers.
        int stageOfBuilding = stageForBuilding(building.name());
        int stage = currentStage();
        if ((stageOfBuilding != STAGE_INVALID) && (stageOfBuilding >= stage)){
            moveToStage(stageOfBuilding, true);
            // The reward flag is only set here when the building also belongs to a stage at or
            // above the current one.
            if (building.name().equals(String.valueOf(sEventDesc.get("reward_building")))){
                mOptions.put("rewardBuildingTaken", true);
            }
        }
    }

    private void onPlaceBuilding(HashMap<String, Object> placeInfo){
        Boolean success = (Boolean)placeInfo.get("placed");
        Integer state = (Integer)placeInfo.get("state");
        // Only successful placements reported with state 2 are handled; anything else, including
        // missing entries, is ignored.
        if ((success != null) && (success.booleanValue() == true) && (state != null) && (state == 2)){
            Building building = (Building)placeInfo.get("building");
            String buildingName = building.name();
            int stage = currentStage();

            boolean tryToMoveStage = true;
            // In the prepare stage a stage 0 building would otherwise count as higher (0 > -1) and
            // move the event; unknown buildings (-2) are excluded here as well.
            if ((stage == STAGE_PREPARE) && (stageForBuilding(buildingName) <= 0)){
                tryToMoveStage = false;
            }

            int stageOfBuilding = stageForBuilding(buildingName);
            // Unlike onBuildingBuilt, the stage must be strictly higher than the current one.
            if (tryToMoveStage && (stageOfBuilding != STAGE_INVALID) && (stageOfBuilding > stage)){
                moveToStage(stageOfBuilding, true);
            }
            // The reward flag is set for any successful placement of the reward building, whatever
            // the stage.
            if (buildingName.equals(String.valueOf(sEventDesc.get("reward_building")))){
                mOptions.put("rewardBuildingTaken", true);
            }
        }
    }

    private int stageForBuilding(String buildingName){

        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)sEventDesc.get("stages");
        int count = stages.size();
        // The scan runs from the last stage down, so if two stages name the same building the
        // higher index is returned.
        for (int i = count - 1; i >= 0; i--){
            String building = (String)stages.get(i).get("building");
            if (buildingName.equals(building)){
                return i;
            }
        }
        return STAGE_INVALID;
    }

    public void moveToStage(int stageNumber, boolean updateWalkers){

        int question_index = stageNumber;
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)sEventDesc.get("stages");
        int count = stages.size();
        // The loop skips completed stages but never goes past the last index; for example, with 4
        // stages and flags for stages 1 and 2, moveToStage(1) stores 3, and a completed last stage
        // is still reachable.
        while (question_index < count - 1){
            String stageCompleted = "stage_" + question_index + "_completed";
            if (mOptions.containsKey(stageCompleted)){
                question_index++;
            }
            else {
                break;
            }
        }
        // A stageNumber at or beyond the stage count changes nothing.
        if (question_index < count) {
            mOptions.put("currentStage", question_index);
            // Walkers of every stage are cleared even when updateWalkers is false, so that call
            // leaves the map without stage walkers.
            removeAllStageWalkers();
            if (updateWalkers)
                checkStageWalkers();
        }
    }

    public int currentStage(){
        Integer stage = (Integer) mOptions.get("currentStage");
        // With no stored stage the event is treated as being at stage 0.
        if (stage == null)
            stage = 0;
        return stage;
    }

    private void addWalkers(){
        removeAllWalkers();

        int mapIndex = ServiceLocator.getGameService().getCurrentMapIndex();
        // Walkers only exist on map index 0; on other maps the old walkers are still cleared
        // first.
        if (mapIndex != 0)
            return;

        // When checkBuildingsDone settles the stage it has already dealt with the walkers itself,
        // so checkStageWalkers only runs when it returns false.
        if (!checkBuildingsDone())
            checkStageWalkers();
    }

    private int stagesCount(){
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)sEventDesc.get("stages");
        return stages.size();
    }

    private String stageBuilding(int stageIndex){
        HashMap<String, Object> stageDesc = getStageDesc(stageIndex);
        return (String)stageDesc.get("building");
    }

    //Return true if an existing stage building determined the current stage
    private boolean checkBuildingsDone(){
        // Only runs before any stage has been stored; after that the stored stage is trusted.
        if (mOptions.containsKey("currentStage"))
            return false;

        int count = stagesCount();
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        for (int i = count - 1; i >= 0; i--){
            String buildingName = stageBuilding(i);
            Building building = buildings.get(buildingName);
            String badgeCounter = "count_total_" + buildingName;
            // An achievement counter "count_total_<building>" above zero moves straight to that
            // stage with walkers; the first stage from the top that has a counter or a building on
            // the map decides the result.
            long countFirst = AchievementsLogic.sharedLogic().valueForCounter(badgeCounter);

            if (countFirst > 0) {
                moveToStage(i, true);
                return true;
            } else if (building != null){
                if (i >= currentStage()){
                    // A stage building in state 1 moves to that stage without spawning walkers; in
                    // any other state the stage is left unchanged, yet true is still returned, so
                    // no walkers are added.
                    if (building.state() == 1){
                        moveToStage(i, false);
                    }
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private void removeAllWalkers()
    {
        removeAllStageWalkers();
    }

    private void removeAllStageWalkers(){
        remove2StageWalkers();
        remove3StageMan();
        remove3StageWalkers();

        // The pair-badge system object is kept and only emptied, while the stage 1 system is
        // released and later recreated from its saved state.
        if (mWalkerSystem != null){
            mWalkerSystem.setActiveCount(0);
            mWalkerSystem.removeAllWalkers();
        }
    }

    public void checkStageWalkers(){

        // Guest mode never gets stage walkers.
        if (ServiceLocator.getGameService().isGuestMode())
            return;

        if (isCurrentlyAddingWalkers)
            return;

        isCurrentlyAddingWalkers = true;

        int stage = currentStage();
        // The cases are zero-based stage indexes matching getStageDesc(1), (2) and (3); stage 0
        // and any other value spawn nothing.
        switch (stage){
            case 1:{
                check2StageWalkers();
                break;
            }
            case 2:{
                check3StageWalkers();
                break;
            }
            case 3:{
                check4StageWalkers();
                break;
            }
        }
        isCurrentlyAddingWalkers = false;
    }

    private HashMap<String, Object> getStageDesc(int stageIndex){
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)sEventDesc.get("stages");
        // The prepare stage shares the description of stage 0; an index past the end gives null.
        if (stageIndex == STAGE_PREPARE) {
            stageIndex = 0;
        }
        if (stageIndex < stages.size()) {
            return stages.get(stageIndex);
        }
        return null;
    }

    private void showXmasUI(){

        // The badge is only added when the pier exists and has none, so repeated calls from start
        // and map loading do not stack badges.
        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        if ((ServiceLocator.getGameService().isGuestMode() == false) && pier != null) {
            if (pier.hasBadge() == false)
                pier.setAnimatedBadge("pier_snowman", new MapTouchDelegate() {
                    @Override
                    public void onShouldBeRemoved() {
                    }

                    @Override
                    public void onTouch() {
                        // Guest mode is checked again at touch time because the badge can outlive
                        // a change of mode.
                        if (ServiceLocator.getGameService().isGuestMode() == false)
                            showEventWindow();
                    }
                });

        }
    }

    ////////////////////// 2 Stage //////////////////////////////////////////////////////////////////

    private void check2StageWalkers(){

        // The system is created once per entry into the stage and restored from
        // "2StageWalkerSystem" when a saved state exists.
        if (m2StageWalkerSystem == null){
            String walkerSystemName = (String)getStageDesc(1).get("walkerSystem");

            m2StageWalkerSystem =
                    new SameBadgeWalkerSystem(walkerSystemName, new SameBadgeWalkerSystem.WalkerDelegate() {
                        @Override
                        public void onClick() {
                            // The system's state is saved into mOptions on every click, which is
                            // what lets a recreated system reload its progress.
                            mOptions.put("2StageWalkerSystem", m2StageWalkerSystem.save());
                        }
                    });
            if (mOptions.containsKey("2StageWalkerSystem")){
                m2StageWalkerSystem.load((HashMap<String, Object>)mOptions.get("2StageWalkerSystem"));
            }
        }
        m2StageWalkerSystem.checkWalkers();

    }

    private void remove2StageWalkers(){
        if (m2StageWalkerSystem != null){
            // Setting the field to null makes the next check2StageWalkers build a new system from
            // the saved state.
            m2StageWalkerSystem.removeWalkers();
            m2StageWalkerSystem = null;
        }
    }

    ////////////////////// 3 Stage //////////////////////////////////////////////////////////////////

    private void check3StageWalkers(){

        ArrayList<String> sequence = getBadgeSequence();
        // An empty sequence means no round is running, so only the quest man is shown; otherwise
        // the walkers for the badges still left are rebuilt, for example after an island reload.
        if (sequence.size() == 0)
            add3StageMan();
        else {
            for (String badgeName: sequence) {
                add3StageWalkers(badgeName);
            }
        }
    }

    private ArrayList<String> getBadgeSequence(){

        if (mOptions.containsKey("badgeSequence")){
            // The stored list itself is returned, so changes made through it also change mOptions.
            return (ArrayList<String>)mOptions.get("badgeSequence");
        }
        else
            return new ArrayList<String>();
    }

    private void setBadgeSequence(ArrayList<String> list){

        mOptions.put("badgeSequence", list);
    }

    private void cleanBadgeSequence(){

        mOptions.put("badgeSequence", new ArrayList<String>());
    }

    private void addBadgeToSequence(String name){

        ArrayList<String> list = getBadgeSequence();
        list.add(name);
        setBadgeSequence(list);
    }

    private void removeBadgeFromSequence(int index){

        ArrayList<String> list = getBadgeSequence();
        // An index past the end is ignored.
        if (index < list.size()){
            list.remove(index);
            setBadgeSequence(list);
        }
    }

    private void generateBadgeSequence(){

        cleanBadgeSequence();
        // Three parallel lists from stage description 2 are indexed by the current combo: the
        // badge pool, how many distinct badges to use and how long the sequence is.
        ArrayList<String> possibleBadges = (ArrayList<String>)getStageDesc(2).get("badge_sequence");
        ArrayList<Integer> badgeCountInCombo = (ArrayList<Integer>)getStageDesc(2).get("badge_count_at_combo");
        ArrayList<Integer> sequenceLengthesInCombo = (ArrayList<Integer>)getStageDesc(2).get("sequence_size");

        int currentCombo = getCombo();
        // The combo is clamped into the list range, so for example combo 7 with four configured
        // lengths uses index 3.
        if (currentCombo >= sequenceLengthesInCombo.size())
            currentCombo = sequenceLengthesInCombo.size() - 1;
        if (currentCombo < 0)
            currentCombo = 0;

        int currentSequenceLength = AndroidHelpers.getIntValue(sequenceLengthesInCombo.get(currentCombo));
        int currentBadgesCount = AndroidHelpers.getIntValue(badgeCountInCombo.get(currentCombo));
        int[] indexes = new int[currentBadgesCount];

        Random randomizer = new Random();
        // Draws distinct pool indexes; a repeat sets the flag and decrements i so the same slot is
        // drawn again.
        for (int i = 0; i < currentBadgesCount; i++){
            indexes[i] = randomizer.nextInt(possibleBadges.size());
            boolean isUnique = false;
            for (int j = 0; j < i; j++){
                if (indexes[i] == indexes[j]){
                    isUnique = true;
                }
            }
            if (isUnique)
                i--;
        }

        // The first positions list each distinct badge once in draw order and the rest are picked
        // at random from them; for example, with 3 badges drawn as pool entries 4, 1 and 7 and a
        // length of 5, the sequence starts 4, 1, 7 followed by two random entries from those
        // three.
        for (int i = 0; i < currentSequenceLength; i++){
            int badgeIndex;
            if (i < currentBadgesCount)
                badgeIndex = indexes[i];
            else {
                int index = randomizer.nextInt(currentBadgesCount);
                badgeIndex = indexes[index];
            }
            addBadgeToSequence(possibleBadges.get(badgeIndex));
        }
    }

    private void swap3StageBadge(final PairWalker man){

        // Any earlier animation is cancelled so that two swap runs cannot update the quest man at
        // the same time.
        if (mExecutor != null)
            mExecutor.shutdownNow();

        m3StageIsBadgeSwapInProgress = true;
        mExecutor = new ScheduledThreadPoolExecutor(1);

        int timeout = 1000;
        // The sequence has size plus one steps spaced 1000 ms apart; for a sequence of 3 they run
        // at 0, 1, 2 and 3 seconds, and the last one replaces the man with three walkers.
        for (int i = 0; i <= getBadgeSequence().size(); i++){
            final int idx = i;
            Runnable command = new Runnable() {
                @Override
                public void run() {
                    // Each step is posted to the GL thread because it changes walkers on the map.
                    ServiceLocator.getGameService().runOnGlThread(new Runnable() {
                        @Override
                        public void run() {
                            // The sequence is read again when the step runs, and the final step is
                            // the only one that clears the in-progress flag.
                            if (idx == getBadgeSequence().size()){
                                remove3StageMan();
                                remove3StageWalkers();
                                for (String badgeName: getBadgeSequence()){
                                    add3StageWalkers(badgeName);
                                }
                                m3StageIsBadgeSwapInProgress = false;
                            }
                            else if (m3StageMan != null) {
                                // The first step only shows the first badge as the second badge;
                                // later steps show the pair of previous and current badges before
                                // swapping.
                                if (idx == 0) {
                                    m3StageMan.setSecondBadge(getBadgeSequence().get(idx) + ".png");
                                }
                                else {
                                    m3StageMan.setBadge(getBadgeSequence().get(idx - 1) + ".png");
                                    m3StageMan.setSecondBadge(getBadgeSequence().get(idx) + ".png");
                                }
                                m3StageMan.swapBadges();
                                m3StageMan.resetBadgeSwapped();
                            }
                        }
                    });
                }
            };
            mExecutor.schedule(command, timeout * i, TimeUnit.MILLISECONDS);
        }
    }

    private void remove3StageWalker(PairWalker walker){

        walker.removeSelf();
        // The walker is also dropped from the tracking list so that remove3StageWalkers does not
        // touch it again.
        m3StageWalkers.remove(walker);

        MapService map = ServiceLocator.getMap();
        map.getPersonController().removeClickablePerson(walker);
    }

    private void remove3StageMan(){

        if (m3StageMan != null) {
            m3StageMan.removeSelf();

            MapService map = ServiceLocator.getMap();
            map.getPersonController().removeClickablePerson(m3StageMan);
            m3StageMan = null;
        }
    }

    private void on3StageManClick(final PairWalker man){

        // Clicks during the animation are ignored so the sequence cannot be regenerated halfway
        // through.
        if (m3StageIsBadgeSwapInProgress)
            return;

        boolean isFirstClickDone = AndroidHelpers.getBooleanValue(mOptions.get("isFirstClickDone"));
        // The very first click only shows the intro alert, costs no energy and starts no round;
        // the combo is reset inside the UI-thread runnable, so that happens later than this method
        // returns.
        if (isFirstClickDone == false){

            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final String title = Game.getStringById(R.string.xmas15_stage3_start_title);
                    final String message = Game.getStringById(R.string.xmas15_stage3_start_text);
                    final String buttonOk = Game.getStringById(R.string.buttonOkText);

                    setCombo(0);
                    AlertLayer.OnClickListener listener = new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {

                        }
                    };
                    Bitmap image = null;
                    try {
                        image = ServiceLocator.getContentService().getImage("icons/resources/xmas15_present.png");
                    } catch (Exception e) {
                    }
                    new AlertLayer(title, message, buttonOk, listener, null, null, null, false, null).setImage(image);
                }
            });
        } else {
            int energy = thirdStageEnergyClick();
            // Energy is applied as a negative amount; for example, a stage "energy" of 5 checks
            // and applies -5.
            if (ServiceLocator.getProfileState().canApplyEnergy(0 - energy)){
                ServiceLocator.getProfileState().applyEnergy(0 - energy);
            }else {
                WindowUtils.showNotEnoughActionEnergyAlert();
                // Returning here leaves the current round and sequence as they were.
                return;
            }

            generateBadgeSequence();
            swap3StageBadge(man);
        }
        // Reached by the intro branch and by a paid click, so only the very first click shows the
        // intro.
        mOptions.put("isFirstClickDone", true);
    }

    private void add3StageWalkers(final String badgeName){

        MapService map = ServiceLocator.getMap();
        PierBuilding pier = (PierBuilding)map.getBuildings().get("pier");

        if (pier != null) {
            // The walker is added only if both its initial path and its first step succeed, so
            // fewer walkers than badges can appear.
            final PairWalker walker = new PairWalker(pier.getMap(), pier, 13);
            if (walker.genInitialPath()) {
                if (walker.step(0.1f)){
                    // The tag "questWalker;<badge>" is split again by on3StageWalkerClick to check
                    // the clicked badge.
                    walker.setTag("questWalker;"+badgeName);
                    walker.setBadge(badgeName + ".png");
                    PersonController pc = map.getPersonController();
                    walker.setDelegate(new MapTouchDelegate() {
                        @Override
                        public void onShouldBeRemoved() {

                        }

                        @Override
                        public void onTouch() {
                            on3StageWalkerClick(walker);
                        }
                    });
                    pc.addClickablePerson(walker);

                    m3StageWalkers.add(walker);
                }
            }
        }
    }

    private void add3StageMan(){

        // Any previous man is removed first so that only one quest man exists.
        if (m3StageMan != null)
            remove3StageMan();

        MapService map = ServiceLocator.getMap();
        PierBuilding pier = (PierBuilding)map.getBuildings().get("pier");
        Random random = new Random();

        if (pier != null) {
            // Unlike the badge walkers, the man's constructor receives a random boolean.
            final PairWalker walker = new PairWalker(pier.getMap(), pier, random.nextBoolean());
            if (walker.genInitialPath()) {
                if (walker.step(0.1f)){
                    walker.setTag("questMan");
                    walker.setBadge(get3StageBadgeName() + ".png");
                    PersonController pc = map.getPersonController();
                    walker.setDelegate(new MapTouchDelegate() {
                        @Override
                        public void onShouldBeRemoved() {

                        }

                        @Override
                        public void onTouch() {
                            on3StageManClick(walker);
                        }
                    });
                    pc.addClickablePerson(walker);

                    m3StageMan = walker;
                }
            }
        }
    }

    private int getCombo(){
        // The combo is kept in mOptions so it carries over between rounds.
        return AndroidHelpers.getIntValue(mOptions.get("combo"));
    }

    public void setCombo(int combo){
        mOptions.put("combo", combo);
    }

    private void incCombo(){
        int combo = getCombo();
        combo++;
        setCombo(combo);
    }

    private void update3StageWalker(boolean comboReset){
        // A failed round resets the combo and a completed one adds one; in both cases a new round
        // starts with a cleared sequence and a fresh quest man.
        if (comboReset)
            setCombo(0);
        else
            incCombo();

        cleanBadgeSequence();
        remove3StageWalkers();
        remove3StageMan();
        add3StageMan();
    }

    private void remove3StageWalkers(){

        if (m3StageWalkers == null)
            return;

        // The list is cleared only after the loop, so it is not changed while it is being
        // iterated.
        for (PairWalker walker: m3StageWalkers){
            walker.removeSelf();

            MapService map = ServiceLocator.getMap();
            map.getPersonController().removeClickablePerson(walker);
        }
        m3StageWalkers.clear();
    }

    private void on3StageWalkerClick(PairWalker walker){
        if (walker == null)
            return;

        // Only tags with exactly two parts and the "questWalker" prefix are handled, and an empty
        // sequence means there is no round to check against.
        final String[] ending = (walker.getTag()).split(";");
        if (ending.length != 2)
            return;
        if ((getBadgeSequence() == null) || (getBadgeSequence().size() <= 0))
            return;

        if (ending[0].equals("questWalker")) {

            final String badgeName = ending[1];
            // Only the head of the sequence counts as correct; for example, with sequence [a, b]
            // clicking b first fails the round and resets the combo.
            if (badgeName.equals(getBadgeSequence().get(0))) {
                removeBadgeFromSequence(0);
                remove3StageWalker(walker);
                if (getBadgeSequence().size() == 0){
                    // The combo is raised before the reward window is built, so the reward and
                    // progress text use the new combo value.
                    update3StageWalker(false);
                    showRewardWindow(walker);
                }
                else {
                    showClickBonus(walker);
                }
            } else {
                showFailWindow();
                update3StageWalker(true);
            }
        }
    }


    private void showClickBonus(PairWalker man){

        // Each correct click that does not end the round pays the stage's "click_bonus" at the
        // walker's position.
        Bonus bonus = Bonus.makeBonus((String)getStageDesc(2).get("click_bonus"));
        ArrayList<BonusDropItem> items = bonus.apply();
        ServiceLocator.getBonuses().applyDropItems(items);
        ServiceLocator.getGameService().getCurrentMap().showBonuses(items, man.position());
    }

    private void showFailWindow(){
        String title = Game.getStringById(R.string.xmas15_stage3_failure_title);
        String text = Game.getStringById(R.string.xmas15_stage3_failure_text);
        String buttonText = Game.getStringById(R.string.buttonOkText);
        AlertLayer.showAlert(title, text, buttonText, null, null, null);
    }

    private void showRewardWindow(PairWalker man){
        // The progress icon name uses the combo number, for example radian_progress_8.png; if
        // loading fails the icon stays null.
        final String radianName = "icons/progress_bar/radian_progress_";
        Bitmap iconImage = null;
        try {
            iconImage = ServiceLocator.getContentService()
                    .getImage(radianName + getCombo() + ".png");
        }
        catch (Exception e){
            e.printStackTrace();
        }

        String title;
        ArrayList<BonusDropItem> items;
        String text;
        Bonus bonus;
        // A combo of exactly 8 and a combo of 12 or more pay special bonuses, and 12 or more also
        // sets an achievement counter to 1; every other combo pays the current stage's
        // "full_bonus".
        if (getCombo() == 8){
            title = Game.getStringById(R.string.xmas15_stage3_combo_8_title);
            text = Game.getStringById(R.string.xmas15_stage3_combo_8_text);
            bonus = Bonus.makeBonus("bonus_xmas15_stage3_combo_8");
            items = bonus.apply();
        }
        else if (getCombo() >= 12){
            title = Game.getStringById(R.string.xmas15_stage3_combo_12_title);
            text = Game.getStringById(R.string.xmas15_stage3_combo_12_text);
            bonus = Bonus.makeBonus("bonus_xmas15_stage3_combo_12");
            items = bonus.apply();
            AchievementsLogic.sharedLogic().setValue(1L, "count_xmas15_stage3_combo");
        }
        else {
            title = Game.getStringById(R.string.xmas15_stage3_reward_title);
            text = Game.getStringById(R.string.xmas15_stage3_reward_text);
            bonus = Bonus.makeBonus((String)(getStageDesc(currentStage()).get("full_bonus")));
            items = bonus.apply();
        }
        ServiceLocator.getBonuses().applyDropItems(items);
        ServiceLocator.getGameService().getCurrentMap().showBonuses(items, man.position());

        String radianText = Game.getStringById(R.string.patrick_stage3_reward_combo_12_title);
        // The title string loses its last character and gets the combo count appended, for example
        // "…\n 12/12".
        radianText = radianText.substring(0, radianText.length() - 1);
        radianText += "\n " + String.valueOf(getCombo()) + "/12";
        // The combo is reset only after the text is built, so the window still shows 12/12 while
        // the next round starts from 0.
        if (getCombo() >= 12)
            setCombo(0);

        BonusChestAwardWindow.show(items, title, text, iconImage, null, Game.getStringById(R.string.getReward), true, false, radianText);
    }

    private String get3StageBadgeName(){

        // Badge shown on the quest man before a round starts.
        return (String)getStageDesc(2).get("badge");
    }

    private int thirdStageEnergyClick(){

        // Energy cost of each paid click on the quest man, read from stage description 2.
        return AndroidHelpers.getIntValue(getStageDesc(2).get("energy"));
    }

    ////////////////////// 4 Stage //////////////////////////////////////////////////////////////////

    private void check4StageWalkers(){
        // Built once per handler; removeAllStageWalkers only empties it, so the same system and
        // its state are reused when the stage is re-entered.
        if (mWalkerSystem == null){

            Integer count;
            ArrayList<String> sequence = (ArrayList<String>)getStageDesc(3).get("badge_sequence");
            PairBadgeWalkerSystem.WalkerDelegate delegate = new PairBadgeWalkerSystem.WalkerDelegate() {
                @Override
                public boolean onClick() {

                    boolean isFirstClickDone2 = AndroidHelpers.getBooleanValue(mOptions.get("isFirstClickDone2"));
                    // The first click shows the intro alert and returns false; every later click
                    // returns true, and the flag is stored in mOptions so the intro is not shown
                    // again.
                    if (isFirstClickDone2 == false){

                        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                final String title = Game.getStringById(R.string.xmas15_stage4_start_title);
                                final String message = Game.getStringById(R.string.xmas15_stage4_start_text);
                                final String buttonOk = Game.getStringById(R.string.buttonOkText);

                                setCombo(0);
                                AlertLayer.OnClickListener listener = new AlertLayer.OnClickListener() {
                                    @Override
                                    public void onClick() {

                                    }
                                };
                                Bitmap image = null;
                                try {
                                    image = ServiceLocator.getContentService().getImage("icons/resources/xmas15_sock.png");
                                } catch (Exception e) {
                                }
                                new AlertLayer(title, message, buttonOk, listener, null, null, null, false, null).setImage(image);
                            }
                        });
                        mOptions.put("isFirstClickDone2", true);
                        return false;
                    }
                    else {
                        mOptions.put("isFirstClickDone2", true);
                        return true;
                    }
                }

                @Override
                public void onPairClicked(boolean isGroup, PairWalker walker) {

                    String pairBonusName = (String)getStageDesc(3).get("pairBonus");

                    // A group match pays "groupBonus" and a single pair pays "pairBonus", shown at
                    // the clicked walker's position.
                    Bonus bonus = Bonus.makeBonus(isGroup ? (String)getStageDesc(3).get("groupBonus") : pairBonusName);
                    ArrayList<BonusDropItem> items = bonus.apply();
                    ServiceLocator.getBonuses().applyDropItems(items);
                    ServiceLocator.getGameService().getCurrentMap().showBonuses(items, walker.position());
                }

                @Override
                public void onActiveCountChange(int count) {

                }
            };
            // "menCount" from stage description 3 sets how many walkers the system manages.
            count = AndroidHelpers.getIntValue(getStageDesc(3).get("menCount"));


            mWalkerSystem = new PairBadgeWalkerSystem(
                    count, sequence, "xmass15_present_badge.png", 0, delegate);
        }
        // Runs on every stage check, so each map load or stage refresh lets the system restore its
        // walkers.
        mWalkerSystem.checkWalkers();
    }

    @Override
    public String iconName() {
        // The event always uses the default event icon.
        return "events/event_default.png";
    }

    @Override
    public String type() {
        return sEventType;
    }

}
