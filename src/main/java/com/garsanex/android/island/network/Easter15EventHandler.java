/*
 * Runs a three-stage seasonal event on the home island. Each stage has its own group of clickable
 * walkers that leave from the pier. Observers registered in setStatus rerun start() when a map
 * loads, and they move the current stage forward when a stage building is placed or finished. The
 * current stage, the completion flags and the minigame progress all live in the shared mOptions
 * map, and every stage change goes through moveToStage. The first-stage and second-stage minigames
 * use a one-thread executor to delay badge changes. That work is then posted back onto the OpenGL
 * thread, and touch flags block new input until it runs.
 */
package com.garsanex.android.island.network;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.R;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.persons.PairWalker;
import com.garsanex.android.island.services.MapService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.WarehouseService;
import com.garsanex.android.island.ui.Easter15Stage3WalkerWindow;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.Thanksgiving14Window;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;

/**
 * Event handler registered under the "easter15" type. It reads stage definitions from the static
 * "stages" list and persists player progress through the inherited mOptions map.
 */
public class Easter15EventHandler extends EventHandler implements EventHandlerInterface {

    public static final String eventType = "easter15";
    /**
     * Sentinel stage before stage 0 is reached. getStageDesc maps it onto stage 0's description,
     * and currentStage returns it when no stage has been stored yet.
     */
    private static final int STAGE_PREPARE = -1;
    /**
     * Value returned by stageForBuilding when a building belongs to no stage. Callers must check
     * for it before comparing stages.
     */
    private static final int STAGE_INVALID = -2;

    /**
     * Re-entrancy guard for checkWalkers. Removal callbacks and bonus handlers call checkWalkers
     * again while walkers are being rebuilt, and this flag turns those nested calls into no-ops.
     */
    boolean isCurrentlyAddingWalkers = false;

    private NotificationObserver mBuildingBuiltObserver;
    private NotificationObserver mBuildingPlacedObserver;
    private NotificationObserver mIslandUnloadingObserver;
    private NotificationObserver mMapLoadedObserver;

    /**
     * Holds the most recent one-thread delay executor created by a touch handler. Each executor is
     * shut down right after scheduling, so its one pending task still runs. The island-loading
     * observer calls shutdownNow on whichever executor is stored here to drop pending work.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    /**
     * Blocks further first-stage touches until the delayed badge update has run. It is volatile
     * because it is written both from touch handling and from the runnable queued to the OpenGL
     * thread.
     */
    private volatile boolean m1stStageWalkerTouched = false;
    /**
     * True while a second-stage round is in progress. While it is set, further touches are neither
     * charged energy again nor reshuffled.
     */
    private boolean mIsAnyOfSecondStageWalkerClicked = false;
    /**
     * Blocks second-stage touches until the delayed reset for the previous touch has finished.
     */
    private boolean mIsSecondStageWalkerTouched = false;
    /**
     * Tag of the last walker touched in the correct order, or -1 when none has been. The next
     * correct walker must carry this value plus one.
     */
    private int m2ndStagePreviousIndex = -1;

    private ArrayList<PairWalker> mFirstStageWalkers;
    private ArrayList<PairWalker> mSecondStageWalkers;
    private ArrayList<MapTouchStaff> mThirdStageWalkers;
    /**
     * Tag of the most recently removed third-stage walker. add3rdStageWalkers reuses it for new
     * walkers in place of a generated tag.
     */
    String nextTag = null;

    /**
     * Badge pool for the first-stage game. Index 0 is the back badge and the hidden badges follow
     * it. Sequences store indices into this list, so it must not change while walkers exist.
     */
    private ArrayList<String> m1stStageBadges;

    /**
     * Static description of the event, read once when the class loads. Every stage lookup in this
     * class reads from it.
     */
    static public HashMap<String,Object>sEventDesc = (HashMap)StaticInfo.events().get(eventType);

    public Easter15EventHandler(int eventId, HashMap<String,Object>options) {
        super(eventId, options);

        // The lists are created up front so the remove methods can iterate them before anything
        // has been spawned.
        mFirstStageWalkers = new ArrayList<>();
        mSecondStageWalkers = new ArrayList<>();
        mThirdStageWalkers = new ArrayList<>();
    }

    @Override
    public void iconAction() {
        // Both the event icon and the pier badge open the same window through showEventWindow.
        showEventWindow();
    }

    /**
     * Starting the event registers four observers and then calls start() right away. Completing,
     * expiring or removing it unregisters those observers and calls stop() to remove the badge,
     * the walkers and the event resources.
     */
    public void setStatus(int state) {
        if(state == Event.EVENT_STATUS_ACTIVE) {
            mManager.event(mEventId);

            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
                public void onMessage(Object sender, Object data)
                {
                    // Pauses scheduling for this observer object before rebuilding the event state
                    // for the newly loaded map.
                    CCScheduler.sharedScheduler().pause(this);
                    start();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

            mBuildingPlacedObserver = new NotificationObserver("NotifyPlaceBuilding")
            {
                public void onMessage(Object sender, Object data)
                {
                    onPlaceBuilding((HashMap<String,Object>)data);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mBuildingPlacedObserver);

            mBuildingBuiltObserver = new NotificationObserver("NotifyBuildingBuilt") {
                public void onMessage(Object sender, Object data)
                {
                    onBuildingBuilt((Building)data);
                }
            };

            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                public void onMessage(Object object, Object data) {
                    // Cancels any pending delayed badge task so it cannot touch walkers that
                    // belong to the island being left. It also clears the touch locks so that
                    // input is not blocked after the next load.
                    if (mExecutor != null) {
                        try {
                            mExecutor.shutdownNow();
                            mExecutor = null;
                        }
                        catch (Exception e) {}
                    }
                    m1stStageWalkerTouched = false;
                    mIsSecondStageWalkerTouched = false;
                    mThirdStageWalkers.clear();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);


            NotificationCenter.defaultCenter().addObserver(mBuildingBuiltObserver);
            // Builds the state at once for the map that is already loaded. Later loads go through
            // mMapLoadedObserver.
            start();
        }
        else if (state == Event.EVENT_STATUS_COMPLETED || state == Event.EVENT_STATUS_EXPIRED || state == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
            NotificationCenter.defaultCenter().removeObserver(mBuildingPlacedObserver);
            NotificationCenter.defaultCenter().removeObserver(mBuildingBuiltObserver);
            NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
            stop();
        }
    }


    /**
     * Order matters here. loadOptions settles the current stage before addWalkers decides which
     * walker group to spawn.
     */
    private void start() {
        loadOptions();
        addPierBadge();
        addWalkers();
    }

    /**
     * Works out the stage from what the player owns, counting both the warehouse and the map.
     * Owning stage i's building marks the stage before it as complete, and stage 0's building
     * marks the prepare step complete. For example, owning only stage 1's building stores
     * "stage_0_completed". A failed count is treated as zero.
     */
    private void loadOptions() {
        MapService map = ServiceLocator.getMap();
        WarehouseService warehouse = ServiceLocator.getWarehouse();

        ArrayList<Object> stages = (ArrayList<Object>)sEventDesc.get("stages");
        String rewardBuilding = (String)sEventDesc.get("reward_building");
        int num_builds = 0;
        try {
            num_builds += warehouse.countBuildingsByName(rewardBuilding);
            num_builds += map.countBuildingsByName(rewardBuilding);
        }
        catch (Exception e) {
            e.printStackTrace();
            num_builds = 0;
        }
        // This uses the reward building's count from the first try block, before num_builds is
        // reused for the per-stage counts.
        boolean rewardBuildingTaken = num_builds > 0;

        for (int i = 0; i < stagesCount(); i++) {
            HashMap<String,Object> stage = (HashMap<String,Object>)stages.get(i);
            String stageBuilding = String.valueOf(stage.get("building"));
            num_builds = 0;
            try {
                num_builds += warehouse.countBuildingsByName(stageBuilding);
                num_builds += map.countBuildingsByName(stageBuilding);
            }
            catch (Exception e) {
                e.printStackTrace();
                num_builds = 0;
            }

            if (num_builds > 0)
            {
                if (i == 0) {
                    mOptions.put("stage_prepare_completed", true);
                }
                else {
                    mOptions.put("stage_" + (i - 1) + "_completed", true);
                }
            }
        }
        mOptions.put("rewardBuildingTaken", rewardBuildingTaken);

        // moveToStage then skips forward past any stage flagged as complete.
        if (mOptions.containsKey("stage_prepare_completed"))
            moveToStage(0, true);
        else
            moveToStage(STAGE_PREPARE, true);
    }

    private void addWalkers()
    {
        removeAllWalkers();

        // Walkers spawn only on the map with index 0. On any other map, the earlier
        // removeAllWalkers leaves none.
        if (ServiceLocator.getGameService().getCurrentMapIndex() != 0)
            return;

        // If checkBuildingsDone finds a stage building and returns true, it has already dealt with
        // the stage change itself, so walkers are not checked here.
        if (!checkBuildingsDone())
        {
                checkWalkers();
        }
    }

    private void removeAllWalkers()
    {
        remove1stStageWalkers();
        remove2ndStageWalkers();
        remove3rdStageWalkers();
    }

    private void stop() {
        // The pier badge is looked up by the map key "pier". If there is no pier, only the walkers
        // and the resources are cleaned up.
        final PierBuilding building = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        if (building != null) {
            building.removeBadge();
        }
        remove1stStageWalkers();
        remove2ndStageWalkers();
        remove3rdStageWalkers();

        // Removes the event-only resources named by the "removeResources" list, if the description
        // has one.
        if (removableResources() != null)
        {
            ServiceLocator.getProfileState().getResourceManager().removeResourcesFromWarehouse(removableResources());
        }
    }

    private int currentStage()
    {
        // A missing value means no stage has been stored yet, which is read as STAGE_PREPARE.
        Integer stage = (Integer)mOptions.get("currentStage");
        if (stage == null) {
            stage = STAGE_PREPARE;
        }
        return stage;
    }

    private HashMap<String,Object> getStageDesc(int stage) {
        ArrayList<Object>stages = (ArrayList<Object>)sEventDesc.get("stages");
        // The prepare step shares stage 0's description, which holds its building, badges and
        // bonus.
        if (stage == STAGE_PREPARE)
            stage = 0;

        // Returns null for any index at or past the number of stages, so callers that dereference
        // the result must stay in range.
        if (stage < stages.size())
        {
            return (HashMap<String,Object>)stages.get(stage);
        }
        else
            return null;
    }

    private int stageForBuilding(String building)
    {
        ArrayList<Object>stages = (ArrayList<Object>)sEventDesc.get("stages");
        // Searches from the last stage down, so if a building appears in two stages the later
        // stage wins.
        for (int i = stages.size() - 1; i >= 0; i--) {
            HashMap<String, Object> stage = (HashMap<String, Object>) stages.get(i);
            if (building.equals(stage.get("building"))) {
                    return i;
            }
        }

        return STAGE_INVALID;
    }

    private int stagesCount()
    {
        return ((ArrayList<Object>)sEventDesc.get("stages")).size();
    }

    private String stageBuilding(int idx)
    {
        // idx must be a valid stage, because getStageDesc returns null when it is out of range.
        return (String)getStageDesc(idx).get("building");
    }

    private void onPlaceBuilding(HashMap<String, Object> data)
    {
        Boolean placed = (Boolean)data.get("placed");
        Integer state = (Integer)data.get("state");
        // Only placements with placed == true and state 2 are handled. Every other notification is
        // ignored.
        if ((placed == null) || (!placed) || (state == null) || (state != 2))
            return;
        Building building = (Building)data.get("building");
        String name = building.name();
        int cur_stage = currentStage();

        int building_stage = stageForBuilding(name);

        // During the prepare step, placing stage 0's own building does not advance anything; only
        // buildings from later stages do. A move caused by placement never goes backward, and it
        // passes false, so the walkers are cleared and not respawned.
        if (cur_stage != STAGE_PREPARE || building_stage > 0) {
            if ((building_stage != STAGE_INVALID) && (building_stage > cur_stage))
            {
                moveToStage(building_stage, false);
            }
        }
    }

    private void onBuildingBuilt(Building building) {
        int stage = stageForBuilding(building.name());
        int currentStage = currentStage();
        // A finished building moves the event to its stage, or re-enters the current stage, with
        // walkers respawned. Buildings from earlier stages are ignored.
        if (stage != STAGE_INVALID && stage >= currentStage)
        {
            moveToStage(stage, true);
        }

        // This alert fires for this building name whatever the stage is.
        if (building.name().equals("easter_artist_house")) {
            AlertLayer.showAlert(Game.getStringById(R.string.new_match3_game_alert_title),
                    Game.getStringById(R.string.new_match3_game_alert_text),
                    Game.getStringById(R.string.buttonOkText), null, null, null);
        }
    }

    private void showEventWindow() {
        // Guests cannot open the event window.
        if (ServiceLocator.getGameService().isGuestMode())
            return;
        // The remaining time is the event's end time minus the current time source value, narrowed
        // to an int.
        int timeout = (int)(long)(mManager.event(mEventId).timeEnd() - TimeSource.timeStatic());
        Thanksgiving14Window.show(timeout, eventType);
    }

    private ArrayList<String> removableResources()
    {
        return (ArrayList<String>)sEventDesc.get("removeResources");
    }
    private boolean checkBuildingsDone()
    {
        // Does nothing once a stage has been stored, and returns false so that addWalkers goes on
        // to spawn walkers.
        if (mOptions.containsKey("currentStage"))
            return false;

        int count = stagesCount();
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();

        // Scans stages from the last to the first. A stage whose building counter is above zero
        // becomes current with walkers, and true is returned. If a stage's building is on the map
        // but its counter is not above zero, the method either returns false, when that stage is
        // behind the current one, or returns true and skips walkers, first advancing without
        // walkers when the building's state is 1.
        for (int i = count - 1; i >= 0; i--)
        {
            String building = stageBuilding(i);
            Building building_object = buildings.get(building);
            if (AchievementsLogic.sharedLogic().valueForCounter("count_total_" + building) > 0)
            {
                moveToStage(i, true);
                return true;
            }
            else if (building_object != null)
            {
                if (i < currentStage())
                {
                    return false;
                }

                if (building_object.state() == 1)
                {
                    moveToStage(i, false);
                }
                return true;
            }
        }
        return false;
    }

    private void moveToStage(int idx, boolean add_walkers)
    {
        ArrayList<Object>stages = (ArrayList<Object>)sEventDesc.get("stages");

        // full_idx advances in step with idx; the loop uses it for its bound checks. The skipping
        // stops at the last stage, so with three stages where "stage_0_completed" and
        // "stage_1_completed" are set, moveToStage(0, ...) lands on 2. For STAGE_PREPARE the key
        // looked up is "stage_-1_completed".
        int full_idx = idx;
        // Skip stages that are already completed
        while ((full_idx < stages.size() - 1) && mOptions.containsKey("stage_" + idx + "_completed"))
        {
            idx++;
            full_idx++;
        }
        if (full_idx < stages.size())
        {
            // Every stage change clears all walker groups. Only callers that pass add_walkers
            // spawn the new stage's group.
            mOptions.put("currentStage", idx);
            removeAllWalkers();
            if (add_walkers)
                checkWalkers();
        }
    }

    protected void addPierBadge() {
        PierBuilding building = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        // A badge is added only for non-guests, and only if the pier has none yet, so calling
        // start() again does not stack badges.
        if (!ServiceLocator.getGameService().isGuestMode() && building != null && !building.hasBadge()) {
            building.setBadge("icons/resources/decoratedEgg_large.png", false, new MapTouchDelegate() {
                @Override
                public void onTouch() {
                    if(!ServiceLocator.getGameService().isGuestMode())
                        showEventWindow();
                }

                @Override
                public void onShouldBeRemoved() {

                }
            });

            // Pulses the badge without end: it scales down to 0.82 over 0.4 seconds and then back
            // to 1 over 0.4 seconds.
            CCRepeatForever animation = CCRepeatForever.action(CCSequence.actions(CCScaleTo.action(0.4f, 0.82f), CCScaleTo.action(0.4f, 1f)));
            building.getBadge().runAction(animation);
        }
    }

    public boolean needHintButtonAnimation() {
        // The hint button keeps animating until setButtonAnimationClicked has stored the flag.
        return !AndroidHelpers.getBooleanValue(mOptions.get("hintButtonWindowClicked"));
    }

    public void setButtonAnimationClicked() {
        mOptions.put("hintButtonWindowClicked", true);
    }

    @Override
    public String iconName() {
        return "events/event_easter.png";
    }

    @Override
    public String type() {
        return eventType;
    }

    /************ HANDLE HINT BUTTON ************/

    public void showCurrentStageHint() {
        // Stages -1 to 2 each have a title, a text and a button label. Any other stage leaves the
        // title empty, so no alert is shown.
        String title = "";
        String message = "";
        String action = "";
        switch (currentStage()) {
            case -1:
                title = Game.getStringById(R.string.easter15_0_stage_title);
                message = Game.getStringById(R.string.easter15_0_stage_text);
                action = Game.getStringById(R.string.patrickGameHintButton);
                break;
            case 0:
                title = Game.getStringById(R.string.easter15_1_stage_title);
                message = Game.getStringById(R.string.easter15_1_stage_text);
                action = Game.getStringById(R.string.buttonOkText);
                break;
            case 1:
                title = Game.getStringById(R.string.easter15_2_stage_title);
                message = Game.getStringById(R.string.easter15_2_stage_text);
                action = Game.getStringById(R.string.buttonOkText);
                break;
            case 2:
                title = Game.getStringById(R.string.easter15_3_stage_title);
                message = Game.getStringById(R.string.easter15_3_stage_text);
                action = Game.getStringById(R.string.buttonOkText);
                break;
            default:
                break;
        }
        if(!title.equals("")) {
            AlertLayer.showAlert(title, message, action, null, null, null);
        }
    }

    /************ HANDLE WALKERS ************/

    private void checkWalkers() {
        // Chooses the walker group from the current stage. The prepare step and stage 0 both use
        // the first-stage game. Stage 2 keeps the second-stage walkers running and adds the
        // third-stage ones.
        if(ServiceLocator.getGameService().isGuestMode())
            return;

        if(isCurrentlyAddingWalkers)
            return;

        isCurrentlyAddingWalkers = true;

        switch (currentStage()) {
            case STAGE_PREPARE:
            case 0:
                check1stStageWalkers();
                break;
            case 1:
                check2ndStageWalkers();
                break;
            case 2:
                check2ndStageWalkers();
                check3rdStageWalkers();
                break;
            default:
                break;
        }

        isCurrentlyAddingWalkers = false;
    }

    /************ HANDLE 1st STAGE WALKERS ************/

    private int[] target_ids;
    /**
     * Holds one badge sequence for each first-stage walker: six indices into m1stStageBadges, with
     * position 0 being the back badge. The target_ids array declared above it holds, for each
     * walker, the sequence position of the round's target badge, or -1 if that badge did not make
     * it into the sequence.
     */
    private int[][] walkers_sequences;

    private void check1stStageWalkers() {

        int targetWalkersCount = AndroidHelpers.getIntValue(getStageDesc(0).get("menCount"));
        // Rebuilds the whole group only when the number of live walkers differs from menCount.
        // This includes the case where a walker has dropped out after its path ended.
        if (mFirstStageWalkers.size() != targetWalkersCount) {
            remove1stStageWalkers();

            String backBadge = String.valueOf(getStageDesc(0).get("backBadge"));
            m1stStageBadges = new ArrayList<>();
            this.m1stStageBadges.add(backBadge);
            this.m1stStageBadges.addAll((ArrayList<String>) this.getStageDesc(0).get("hiddenBadges"));


            target_ids = new int[targetWalkersCount];
            walkers_sequences = new int[targetWalkersCount][5+1];
            // One target badge is chosen for the whole round, starting from index 1, past the back
            // badge at index 0. Every walker's sequence is built to include it.
            int targetIdx = AndroidHelpers.random_int(1, m1stStageBadges.size());
            String targetBadge = m1stStageBadges.get(targetIdx);

            // This map is shared by all walkers in the round and counts how often each badge has
            // been used. make1stStageBadgesSequence uses it to stop one badge from filling more
            // than three slots across the group.
            HashMap<String, Object> countBadges = new HashMap<>();
            for (int i = 0; i < targetWalkersCount; ++i) {
                PierBuilding building = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");

                if (building != null) {
                    // A walker is kept only if it gets a starting path and can take its first
                    // step. The sequence index passed to setup is the list size, so it matches the
                    // walker's position in mFirstStageWalkers.
                    PairWalker walker = new PairWalker(building.getMap(), building, new Random().nextBoolean());
                    boolean isGenPathSuccess = walker.genInitialPath();
                    if (isGenPathSuccess && walker.step(0.1f)) {
                        PersonController personController = ServiceLocator.getMap().getPersonController();
                        setup1stStageWalker(mFirstStageWalkers.size(), targetBadge, walker, countBadges);
                        personController.addClickablePerson(walker);
                        mFirstStageWalkers.add(walker);
                    }
                }
            }
        }
    }

    private void setup1stStageWalker(int index, String targetBadge, final PairWalker walker, HashMap<String, Object> countBadges){

        String backBadge = String.valueOf(this.getStageDesc(0).get("backBadge"));

        final int ii = index;
        // The walker starts showing the back badge, with sequence position 1 ready as its hidden
        // face. The tag "0" records that no badge from the sequence has been revealed yet.
        this.walkers_sequences[index] = this.make1stStageBadgesSequence(index, this.m1stStageBadges.get(0), targetBadge, countBadges);

        String secondBadge = this.m1stStageBadges.get(this.walkers_sequences[ii][1]);

        walker.setBadge(backBadge);
        walker.setTag("0");
        walker.setSecondBadge(secondBadge);


        walker.setDelegate(new MapTouchDelegate() {
            @Override
            public void onTouch() {
                on1stStageWalkerTouch(walker);
            }

            @Override
            public void onShouldBeRemoved() {
                on1stStageWalkerRemove();
            }
        });
    }

    private int[] make1stStageBadgesSequence(int index, String firstBadge, String targetBadge, HashMap<String, Object> countBadges) {
        // Builds the walker's sequence of six badges. The back badge goes at position 0, and five
        // picks fill positions 1 to 5, drawn from a copy of the pool so that each pick can be
        // removed from it.
        ArrayList sequence = new ArrayList(5+1);
        int[] indexSequence = new int[5+1];

        sequence.add(firstBadge); // 0

        ArrayList remainBadges = (ArrayList)m1stStageBadges.clone();
        int targetPos = AndroidHelpers.random_int(1, 5);



        for (int i = 0; i < 5; ++i) {
            String badge = null;
            // The target badge is put in at the randomly drawn step, unless it is already in the
            // sequence.
            if ( (sequence.contains(targetBadge) == false) && (i == targetPos) ) {
                // Selected target one
                badge = targetBadge;
                remainBadges.remove(badge);
            }
            else {
                // not target one
                int ridx = AndroidHelpers.random_int(1, remainBadges.size());
                badge = (String)remainBadges.get(ridx);

                // Draws again while the pick is already in this sequence or has been used three
                // times in the round. It gives up once two or fewer candidates remain, so a small
                // pool can still produce repeats.
                while (
                        ( (sequence.contains(badge) == true) || (AndroidHelpers.getIntValue(countBadges.get(badge)) == 3) ) &&
                        ( remainBadges.size() > 2)
                        )
                {
                    // It is not target but not appropriate
                    remainBadges.remove(ridx);
                    ridx = AndroidHelpers.random_int(1, remainBadges.size());
                    badge = (String)remainBadges.get(ridx);
                }
                remainBadges.remove(ridx);

            }

            sequence.add(badge); // 1..5
            countBadges.put(badge, AndroidHelpers.getIntValue(countBadges.get(badge)) + 1);
        }

        // indexOf returns -1 if the target never got into the sequence. check1stStageBadges treats
        // that as a bad round and rebuilds the walkers.
        target_ids[index] = sequence.indexOf(targetBadge);
        for (int i = 0; i < indexSequence.length; ++i) {
            indexSequence[i] = m1stStageBadges.indexOf(sequence.get(i));
        }

        return indexSequence;
    }


    private void on1stStageWalkerTouch(final PairWalker walker) {
        if (m1stStageWalkerTouched) {
            return;
        }

        m1stStageWalkerTouched = true;
        Resources res = CCDirector.sharedDirector().getActivity().getResources();
        // The first touch only shows a hint. During the prepare step, its button opens the info
        // window for stage 0's building. After that, the badge game begins and the intro flag is
        // stored, so the hint is not shown again.
        if (AndroidHelpers.getBooleanValue(mOptions.get("firstStageBadgeClicked")) == true) {
            // Energy is charged once per solved round. The flag stays set until a success clears
            // it, so later touches in the same round cost nothing. If there is not enough energy,
            // the lock is released and nothing changes.
            if (
                    AndroidHelpers.getBooleanValue(mOptions.get("firstStageWalkerEnergyApplied")) == false &&
                            !ServiceLocator.getProfileState().tryToApplyEnergy(AndroidHelpers.getIntValue(getStageDesc(0).get("walkerClickCost")))
                    ) {
                WindowUtils.showNotEnoughActionEnergyAlert();
                m1stStageWalkerTouched = false;
                return;
            }
            mOptions.put("firstStageWalkerEnergyApplied", true);

            // The swap reveals the face that was prepared earlier. The tag then counts the
            // sequence position now shown, going 1, 2 and so on.
            walker.swapBadges();
            walker.setTag(""+(AndroidHelpers.getIntValue(walker.getTag())+1));

            final int walkerIndex = mFirstStageWalkers.indexOf(walker);

            mExecutor = new ScheduledThreadPoolExecutor(1);
            mExecutor.schedule(new Runnable(){
                public void run() {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        public void run()
                        {
                            // This fills in the face that is now hidden with the next badge. When
                            // the tag is 1 to 3, position tag+1 is prepared. At tag 5 the sequence
                            // wraps and prepares position 1. At tag 6, on the touch after the
                            // wrap, the tag resets to 1 and position 2 is prepared. For example,
                            // the fifth touch shows position 5 and prepares position 1, and the
                            // sixth shows position 1 with the tag reset to 1.
                            int tagValue = AndroidHelpers.getIntValue(walker.getTag());
                            if(walker.getIsBadgeSwapped()){
                                if((tagValue > 4) && (tagValue < 6))
                                    walker.setBadge(m1stStageBadges.get(walkers_sequences[walkerIndex][1]));
                                else {
                                    if (tagValue > 5) {
                                        walker.setTag("" + 1);
                                        tagValue = 1;
                                    }
                                    walker.setBadge(m1stStageBadges.get(walkers_sequences[walkerIndex][tagValue + 1]));
                                }
                            }
                            else
                            {
                                if((tagValue > 4) && (tagValue < 6))
                                    walker.setSecondBadge(m1stStageBadges.get(walkers_sequences[walkerIndex][1]));
                                else {
                                    if (tagValue > 5) {
                                        walker.setTag("" + 1);
                                        tagValue = 1;
                                    }
                                    walker.setSecondBadge(m1stStageBadges.get(walkers_sequences[walkerIndex][tagValue + 1]));
                                }
                            }

                            // The check runs after each touch's delayed update. A success clears
                            // the energy flag so that the next round charges again, and the stage
                            // bonus drops at the touched walker's position.
                            if (check1stStageBadges()) {
                                mOptions.put("firstStageWalkerEnergyApplied", false);

                                Bonus bonus = Bonus.makeBonus(String.valueOf(getStageDesc(0).get("bonus")));
                                ArrayList<BonusDropItem>drops = bonus.apply();

                                ServiceLocator.getBonuses().applyDropItems(drops);
                                ServiceLocator.getMap().showBonuses(drops, walker.position());
                            }

                            // The lock is released only after the delayed update has run on the
                            // OpenGL thread, 400 ms after the touch.
                            m1stStageWalkerTouched = false;
                        }
                    });
                }
            }, 400, TimeUnit.MILLISECONDS);
            mExecutor.shutdown();


        } else {
            if (currentStage() == STAGE_PREPARE) {
                AlertLayer.showAlert(Game.getStringById(R.string.easter15_0_stage_title),
                        Game.getStringById(R.string.easter15_0_stage_text),
                        res.getString(R.string.patrickGameHintButton),
                        new AlertLayer.OnClickListener() {
                            @Override
                            public void onClick() {
                                InfoWindow.show(String.valueOf(getStageDesc(0).get("building")));
                            }
                        }, null, null, null);
                m1stStageWalkerTouched = false;
            } else {
                mOptions.put("firstStageBadgeClicked", true);
                AlertLayer.showAlert(Game.getStringById(R.string.easter15_1_stage_title),
                        Game.getStringById(R.string.easter15_1_stage_text),
                        Game.getStringById(R.string.buttonOkText), null);
                m1stStageWalkerTouched = false;
            }
        }
    }

    /**
     * Succeeds when, for every live walker at position i, the tag matches target_ids[i], meaning
     * each walker is showing the target badge at the same moment. A -1 in target_ids aborts the
     * check and respawns the group.
     */
    private boolean check1stStageBadges() {
        boolean fSuccess = true;
        for (int i = 0; i < target_ids.length; ++i) {
            if (target_ids[i] < 0) {
                remove1stStageWalkers();
                check1stStageWalkers();
                fSuccess = false;
                break;
            }
            else if (i < mFirstStageWalkers.size() && AndroidHelpers.getIntValue(mFirstStageWalkers.get(i).getTag()) != target_ids[i]) {
                fSuccess = false;
                break;
            }
        }

        if (fSuccess == true) {
            // On success, if the group is complete, each walker gets a new target and a new
            // sequence in place, and its swap state is reset. A group with fewer walkers than
            // menCount is torn down and rebuilt through checkWalkers.
            if (mFirstStageWalkers != null &&
                    mFirstStageWalkers.size() == AndroidHelpers.getIntValue(getStageDesc(0).get("menCount"))) {
                int idWalker = 0;
                int targetIdx = AndroidHelpers.random_int(1, m1stStageBadges.size());
                String targetBadge = m1stStageBadges.get(targetIdx);
                HashMap<String, Object> countBadges = new HashMap<>();
                for (PairWalker walker : mFirstStageWalkers) {
                    walker.resetBadgeSwapped();
                    setup1stStageWalker(idWalker, targetBadge, walker, countBadges);

                    idWalker++;
                }
            } else {
                remove1stStageWalkers();
                checkWalkers();
            }
        }
        return fSuccess;
    }

    private void on1stStageWalkerRemove() {
        // A walker that leaves makes the group smaller than menCount, so checkWalkers rebuilds all
        // first-stage walkers.
        checkWalkers();
        Log.v(getClass().getName(), "on1stStageWalkerRemove");
        return;
    }

    private void remove1stStageWalkers() {
        PersonController personController = ServiceLocator.getMap().getPersonController();
        for (PairWalker walker : mFirstStageWalkers) {
            walker.removeSelf();
            personController.removeClickablePerson(walker);
        }
        mFirstStageWalkers.clear();
        // The badge pool is cleared together with the walkers. The next spawn builds a new pool.
        m1stStageBadges = null;
    }

    /************ HANDLE 2nd STAGE WALKERS ************/
    private void check2ndStageWalkers() {
        // menCount must be nine or less. Each walker takes one of the nine path ids, and the draw
        // loop keeps retrying until it finds one that is still free.
        int targetWalkersCount = AndroidHelpers.getIntValue(getStageDesc(1).get("menCount"));
        if (mSecondStageWalkers.size() != targetWalkersCount) {
            remove2ndStageWalkers();

            int[] paths = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8};
            for (int i = 0; i < targetWalkersCount; ++i) {
                int selectIdx = AndroidHelpers.random_int(0, 8);
                while (paths[selectIdx] < 0) {
                    selectIdx = AndroidHelpers.random_int(0, 8);
                }
                PierBuilding building = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");

                if (building != null) {
                    PairWalker walker = new PairWalker(building.getMap(), building, paths[selectIdx]);
                    // A path that has been used is marked -1 so that no two walkers share one.
                    paths[selectIdx] = -1;

                    boolean isGenPathSuccess = walker.genInitialPath();
                    if (isGenPathSuccess && walker.step(0.1f)) {
                        PersonController personController = ServiceLocator.getMap().getPersonController();
                        setup2ndStageWalker(i, walker);
                        personController.addClickablePerson(walker);
                        mSecondStageWalkers.add(walker);
                    }
                }
            }
        }
    }

    private void setup2ndStageWalker(final int idx, final PairWalker walker) {

        String backBadge = String.valueOf(this.getStageDesc(1).get("backBadge"));
        walker.setBadge(backBadge);
        // The tag starts as the spawn index. A touch handler that begins a new round replaces it
        // with the walker's position after shuffling.
        walker.setTag(""+idx);
        walker.setDelegate(new MapTouchDelegate() {
            @Override
            public void onTouch() {
                on2ndStageWalkerTouch(walker);
            }

            @Override
            public void onShouldBeRemoved() {
                // A walker leaving triggers a respawn check and also abandons the order the player
                // has built up so far.
                checkWalkers();
                m2ndStagePreviousIndex = -1;
            }
        });
    }

    private void on2ndStageWalkerTouch(final PairWalker walker) {
        if (mIsSecondStageWalkerTouched || walker.isWalkerClicked()) {
            return;
        }
        mIsSecondStageWalkerTouched = true;

        // The very first touch only shows the stage intro and stores its flag. No energy is
        // charged for it.
        if (AndroidHelpers.getBooleanValue(mOptions.get("secondStageBadgeClicked")) == false) {
            mOptions.put("secondStageBadgeClicked", true);
            AlertLayer.showAlert(Game.getStringById(R.string.easter15_2_stage_title),
                    Game.getStringById(R.string.easter15_2_stage_text),
                    Game.getStringById(R.string.buttonOkText), null);
            mIsSecondStageWalkerTouched = false;
        } else {
            // When a round begins, energy is charged, the walker list is shuffled and the touched
            // walker is swapped into slot 0. All tags are then rewritten from the new positions.
            // As a result, the first walker touched always has tag 0 and counts as correct, and
            // the player must find the rest in tag order.
            if (mIsAnyOfSecondStageWalkerClicked == false) {
                if (!ServiceLocator.getProfileState().tryToApplyEnergy(AndroidHelpers.getIntValue(getStageDesc(1).get("walkerClickCost")))) {
                    WindowUtils.showNotEnoughActionEnergyAlert();
                    mIsSecondStageWalkerTouched = false;
                    return;
                }

                Collections.shuffle(mSecondStageWalkers);
                PairWalker anotherWalker = mSecondStageWalkers.get(0);

                int walkerIndex = mSecondStageWalkers.indexOf(walker);
                mSecondStageWalkers.set(walkerIndex, anotherWalker);
                mSecondStageWalkers.set(0, walker);

                int i = 0;

                for (PairWalker w : mSecondStageWalkers) {
                    w.setTag("" + i);
                    i++;
                }
            }

            mIsAnyOfSecondStageWalkerClicked = true;
            String badge;
            int sound = 0;
            // A touch is correct when the walker's tag equals the previous index plus one. For
            // example, with menCount 3, touching tags 0, 1 and 2 in that order raises the index to
            // 2, which equals menCount − 1, and this completes the round.
            if (AndroidHelpers.getIntValue(walker.getTag()) == ++m2ndStagePreviousIndex) {
                badge = String.valueOf(this.getStageDesc(1).get("goodBadge"));
                if (m2ndStagePreviousIndex == AndroidHelpers.getIntValue(getStageDesc(1).get("menCount")) - 1) {
                    sound = R.raw.quest;
                    SoundSystem.playSound(sound);
                    // Completion resets the round, so the next touch is charged again and
                    // reshuffles. After one second, all revealed badges turn back and the stage
                    // bonus drops.
                    mIsAnyOfSecondStageWalkerClicked = false;
                    m2ndStagePreviousIndex = -1;
                    mExecutor = new ScheduledThreadPoolExecutor(1);
                    mExecutor.schedule(new Runnable() {
                        public void run() {
                            CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                                public void run() {
                                    swapAll2ndStageBadges();

                                    Bonus bonus = Bonus.makeBonus(String.valueOf(getStageDesc(1).get("bonus")));
                                    ArrayList<BonusDropItem> drops = bonus.apply();

                                    ServiceLocator.getBonuses().applyDropItems(drops);
                                    ServiceLocator.getMap().showBonuses(drops, walker.position());

                                    mIsSecondStageWalkerTouched = false;
                                }
                            });
                        }
                    }, 1000, TimeUnit.MILLISECONDS);
                    mExecutor.shutdown();
                } else {
                    // A correct touch that does not end the round only locks input for 400 ms.
                    mExecutor = new ScheduledThreadPoolExecutor(1);
                    mExecutor.schedule(new Runnable() {
                        public void run() {
                            mIsSecondStageWalkerTouched = false;
                        }
                    }, 400, TimeUnit.MILLISECONDS);
                    mExecutor.shutdown();
                }


            } else {
                // A wrong touch restarts the count from -1 but leaves the round flag set. The
                // player can therefore retry the same hidden order without paying or reshuffling,
                // and all revealed badges turn back after one second.
                m2ndStagePreviousIndex = -1;
                sound = R.raw.invader_3;

                badge = String.valueOf(this.getStageDesc(1).get("badBadge"));

                mExecutor = new ScheduledThreadPoolExecutor(1);
                mExecutor.schedule(new Runnable() {
                    public void run() {
                        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                            public void run() {
                                swapAll2ndStageBadges();
                                mIsSecondStageWalkerTouched = false;
                            }
                        });
                    }
                }, 1000, TimeUnit.MILLISECONDS);
                mExecutor.shutdown();
            }

            // The result badge is written onto the hidden face, and then the faces are swapped so
            // that it shows. The walker is marked as clicked, so touching it again is ignored
            // until swapAll2ndStageBadges clears the mark.
            if (walker.getIsBadgeSwapped()) {
                walker.setBadge(badge);
            } else {
                walker.setSecondBadge(badge);
            }
            if (sound != 0) {
                SoundSystem.playSound(sound);
            }
            walker.setIsClicked(true);
            walker.swapBadges();
        }
    }

    private void swapAll2ndStageBadges() {
        // Only clicked walkers are restored. The back badge goes onto the hidden face, the faces
        // are swapped back, and the click mark is cleared.
        for (PairWalker w : mSecondStageWalkers) {
            if (w.isWalkerClicked()) {
                if (w.getIsBadgeSwapped()) {
                    w.setBadge(String.valueOf(this.getStageDesc(1).get("backBadge")));
                } else {
                    w.setSecondBadge(String.valueOf(this.getStageDesc(1).get("backBadge")));
                }
                w.swapBadges();
                w.setIsClicked(false);
            }
        }
    }

    private void remove2ndStageWalkers() {
        PersonController personController = ServiceLocator.getMap().getPersonController();
        for (PairWalker walker : mSecondStageWalkers) {
            walker.removeSelf();
            personController.removeClickablePerson(walker);
        }
        mSecondStageWalkers.clear();
        // The order progress is cleared too, so a rebuilt group starts over from tag 0.
        m2ndStagePreviousIndex = -1;
    }

    /************ HANDLE 3rd STAGE WALKERS ************/
    private void check3rdStageWalkers() {
        // Tops up the group to the configured count. If there are already that many walkers or
        // more, the difference is zero or less and nothing is added.
        int count = AndroidHelpers.getIntValue(this.getStageDesc(2).get("count"));
        add3rdStageWalkers(count - mThirdStageWalkers.size());
    }

    private void add3rdStageWalkers(int count) {
        for (int i = 0; i < count; ++i) {
            MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();

            PierBuilding building = (PierBuilding) buildings.get("pier");
            Building adminBuilding = buildings.get("admin");
            if (building != null) {
                MapTouchStaff walker = new MapTouchStaff(building.getMap(), Constants.PIER_COORD, false, -1);
                // Each walker follows a road path from the pier to the admin building. A missing
                // path skips that walker, so the group can end up smaller than count.
                RoadPath path = building.getMap().findPathFrom(building, adminBuilding, 1); // TO ADMIN
                if (path == null)
                    continue;
                walker.setPath(path);

                boolean isGenPathSuccess = walker.step(0.1f);
                if (isGenPathSuccess) {

                    walker.setBadge("badgeEggs.png");
                    // If a walker was removed earlier, its tag is reused. Otherwise the tag is
                    // made from the current group size.
                    String tag = (this.nextTag != null) ? this.nextTag : ("easterThirdStageWalker_" + mThirdStageWalkers.size());
                    walker.setTag(tag);

                    PersonController personController = ServiceLocator.getMap().getPersonController();
                    setup3rdStageWalker(walker);
                    personController.addClickablePerson(walker);
                    mThirdStageWalkers.add(walker);
                } else
                    Log.e(this.getClass().getName(), "could not add third stage walker!");
            }
        }
    }

    private HashMap<String, Object> getThirdStageConditions() {
        return (HashMap<String, Object>)(mOptions.get("thirdStageConditions"));
    }
    /**
     * Conditions are created once for each tag and saved in mOptions, so a walker's trade stays
     * the same across touches. The reward is the first drop of a fixed bonus. The name of the
     * demand bonus is built from that drop's saved name with its first nine characters removed.
     */
    private HashMap<String, Object> generateThirdStageCondition(String tag) {
        if (getThirdStageConditions() == null)
            mOptions.put("thirdStageConditions", new HashMap<String, Object>());

        if (getThirdStageConditions().containsKey(tag))
            return (HashMap<String, Object>)getThirdStageConditions().get(tag);

        HashMap<String, Object> item = new HashMap<>();

        Bonus gives = Bonus.makeBonus("bonus_easter15_stage3_reward");
        HashMap<String, Object> givesTaked = gives.apply().get(0).save();
        item.put("gives", givesTaked);
        String askBonusId = "bonus_easter15_stage3_" + String.valueOf(givesTaked.get("mDropName")).substring(9) + "_demand";

        Bonus asks = Bonus.makeBonus(askBonusId);
        ArrayList<HashMap<String, Object>> asksTaked = new ArrayList<>();
        for (BonusDropItem asksItem : asks.apply()) {
            asksTaked.add(asksItem.save());
        }
        item.put("asks", asksTaked);

        getThirdStageConditions().put(tag, item);
        return item;
    }
    private void setup3rdStageWalker(final MapTouchStaff walker) {
        walker.setDelegate(new MapTouchDelegate() {
            @Override
            public void onTouch() {
                on3rdStageWalkerTouch(walker);
            }

            @Override
            public void onShouldBeRemoved() {
                remove3rdStageWalker(walker);
            }
        });
    }

    private void on3rdStageWalkerTouch(final MapTouchStaff walker) {

        Easter15Stage3WalkerWindow.show(walker,
                generateThirdStageCondition(walker.getTag()),
                new Easter15Stage3WalkerWindow.Easter15Stage3WalkerDelegate() {
            @Override
            public void removeWalker() {
                remove3rdStageWalker(walker);
            }
        });
    }

    private void remove3rdStageWalker(MapTouchStaff walker) {
        // The removed walker's tag is kept for its replacement. Its saved conditions are dropped,
        // so the replacement gets a new trade.
        nextTag = walker.getTag();
        if ( (getThirdStageConditions() != null) && (getThirdStageConditions().containsKey(walker.getTag())) ) {
            getThirdStageConditions().remove(walker.getTag());
        }
        walker.removeSelf();
        mThirdStageWalkers.remove(walker);
        ServiceLocator.getMap().getPersonController().removeClickablePerson(walker);
        // Refills the third-stage group through the usual stage dispatch.
        checkWalkers();
    }

    private void remove3rdStageWalkers() {
        PersonController personController = ServiceLocator.getMap().getPersonController();
        // This removes walkers without touching their saved conditions or nextTag.
        for (MapTouchStaff walker : mThirdStageWalkers) {
            walker.removeSelf();
            personController.removeClickablePerson(walker);
        }
        mThirdStageWalkers.clear();
    }
}
