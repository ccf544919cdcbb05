/*
 * Runs an island event whose stages (indexes 0 to 3), buildings, bonuses and walker settings come
 * from the static independence15 description, with all progress kept in the options map. Status
 * changes register or remove map notifications. Each activation and each map load rebuilds the
 * pier badge and, through moveToStage, the clickable walkers for the current stage; placing or
 * building a stage's building moves the stage forward. Stage 0, and the preparation stage before
 * it, use badge walkers that must all show a shared target badge. Stage 1 uses give, change and
 * take exchange walkers whose trades are persisted, and stage 2 sends timed weapon walkers while
 * its boss is ready or fighting. Stage 3 plays a badge sequence on a quest man that the player
 * repeats by touching quest walkers, building a combo; delayed work runs on single-thread
 * schedulers and is posted back to the GL thread.
 */
package com.garsanex.android.island.network;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.boss.Boss;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.persons.ExchangeWalker;
import com.garsanex.android.island.persons.LinearExchangeWalker;
import com.garsanex.android.island.persons.PairWalker;
import com.garsanex.android.island.services.MapService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.WarehouseService;
import com.garsanex.android.island.ui.BonusChestAwardWindow;
import com.garsanex.android.island.ui.ExchangeWalkerWindow;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.NewEventWindow;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.TouristWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

/**
 * Inherits mEventId, mOptions and mManager from EventHandler. mOptions is the map passed to the
 * constructor and holds every piece of event progress used here: currentStage, stage_N_completed,
 * combo, badgeSequence, changePair and the one-time touch flags.
 */
public class IndependenceDayEventHandler extends EventHandler implements EventHandlerInterface
{
    /**
     * Key of this event in StaticInfo.events() and the value type() reports.
     */
    public static final String eventType = "independence15";
    /**
     * Loaded once when the class initializes and shared by every instance. The code reads its
     * stages list (one map per stage index), reward_building and removeResources.
     */
    public static HashMap<String, Object> sEventDesc = (HashMap<String, Object>) StaticInfo.events().get(eventType);
    /**
     * Value currentStage() returns while no currentStage key is stored. Both sentinels lie below
     * every real index, so a comparison such as bldStage > curStage treats the preparation stage
     * as earlier than stage 0.
     */
    private static final int STAGE_PREPARE = -1;
    /**
     * Returned by stageForBuilding when no stage names the building; callers test for it before
     * comparing stages.
     */
    private static final int STAGE_INVALID = -2;
    /**
     * Exchange walker tags are this prefix plus the type, "_" and the slot index, so type value 1
     * in slot 2 gives independence15_walker_1_2. The tag is the key of the walker's persisted
     * trade in changePair.
     */
    private static final String STAGE_2_WALKER_TAG_PREFIX = "independence15_walker_";
    /**
     * Number of change-walker slots, indexes 0 to 2, that checkSingleChangeWalker keeps filled.
     */
    private static final int MAX_STAGE_2_CHANGE_WALKER = 3;

    /**
     * For each first-stage walker, six indexes into m1stStageBadges. Entry 0 is the background
     * badge; entries 1 to 5 are the badges the walker cycles through on touch.
     */
    private int[][] walkers_sequences;
    /**
     * For each first-stage walker, the position in its own sequence that holds the shared pier
     * badge, or -1 if that badge is absent. A round is won when every walker's touch tag equals
     * this value.
     */
    private int[] target_ids;
    /**
     * Resolved when the instance is created, because field initializers run before the constructor
     * body. Exchange walkers charge and grant resources through it.
     */
    private ResourceManager mResManager = ServiceLocator.getProfileState().getResourceManager();
    private NotificationObserver mMapLoadedObserver;
    private NotificationObserver mBuildingPlacedObserver;
    private NotificationObserver mBuildingBuiltObserver;
    private NotificationObserver mIslandUnloadingObserver;
    /**
     * Quest man of stage 3, touched to start a sequence. It is null when not on the map, for
     * example after its path failed or after the sequence was handed out as quest walkers.
     */
    private PairWalker mQuestMan;
    /**
     * One map per exchange walker, holding tag, type, need and give. After the first
     * addExchangeWalker this is the same list stored under changePair, so removing an entry here
     * also changes the persisted state.
     */
    private ArrayList<HashMap<String, Object>> mStage2WalkerResources;
    /**
     * Reentrancy guard for checkWalkers: a nested call made while walkers are being added returns
     * at once.
     */
    boolean isCurrentlyAddingWalkers = false;
    /**
     * Touch lock for first-stage walkers. It is set when a touch is accepted and cleared on every
     * exit, including inside the delayed GL-thread task, so a touch on any walker is ignored until
     * the previous badge update finishes. It is volatile because the queued task writes it and the
     * touch handler reads it.
     */
    private volatile boolean m1stStageWalkerTouched = false;
    /**
     * True while swapThirdStageBadge plays the sequence on the quest man. Quest man clicks are
     * ignored until the last scheduled task, or the island-loading observer, clears it.
     */
    private boolean mIsThirdStageBadgeSwapInProgress;
    /**
     * Quest walkers, one per badge left in the sequence, each tagged questWalker;<badge>.
     */
    ArrayList<PairWalker> mQuestWalkers = new ArrayList<PairWalker>();
    private ArrayList<PairWalker> mFirstStageWalkers = new ArrayList<PairWalker>();
    private ArrayList<LinearExchangeWalker> mStage2Walker= new ArrayList<LinearExchangeWalker>();
    /**
     * Badge names for stage 0: index 0 is backBadge, followed by the hiddenBadges list.
     * walkers_sequences store indexes into it. remove1stStageWalkers sets it to null until
     * check1stStageWalkers rebuilds it.
     */
    private ArrayList<String> m1stStageBadges;
    /**
     * Single-thread scheduler shared by the delayed first-stage badge updates and the stage-3
     * sequence playback. It is shut down and dropped when an island loads and in stop().
     */
    private ScheduledThreadPoolExecutor mExecutor;
    /**
     * Walker settings of the boss named by stage 2, read with BossBattleEventHandler keys for
     * model, badge, charges, bonus, total count and interval.
     */
    private HashMap<String,Object> mWalkersOptions;

    /**
     * Weapon walkers now on the map. Its size, compared with the configured total, decides whether
     * checkWeaponWalkers schedules another walker.
     */
    private ArrayList<MapTouchStaff> mWeaponWalkers;
    private String mWalkersBadgeIcon;
    private String mBossId;
    private String mObjectType;
    /**
     * Scheduler for weapon walker arrivals. It is created by the first checkWeaponWalkers call
     * that needs one and shut down in stop().
     */
    private ScheduledThreadPoolExecutor mVisitorsAddExecutor;
    private NotificationObserver mWeaponWalkerRemoveObserver;

    /**
     * Resolves the stage-2 boss and its walker settings from static data, then restores the
     * persisted exchange trades from the changePair option when present.
     */
    public IndependenceDayEventHandler( int eventId, HashMap<String, Object> tmpOptions)
    {
        super( eventId, tmpOptions);

        mWeaponWalkers = new ArrayList<MapTouchStaff>();
        // getBossId reads only the static description, so it works before any instance state
        // exists.
        mBossId = getBossId();
        mObjectType = ServiceLocator.getProfileState().getBossManager().getObjectType(mBossId);
        mWalkersOptions = (HashMap<String, Object>) ((HashMap<String, Object>) StaticInfo.instance().getBosses().get(mBossId)).get(BossBattleEventHandler.WALKERS_OPTIONS_KEY);
        mWalkersBadgeIcon = (String)mWalkersOptions.get(BossBattleEventHandler.WALKER_BADGE_SRC);

        // Taking the stored list rather than a copy keeps later removals visible in mOptions.
        if (mOptions.containsKey("changePair"))
            mStage2WalkerResources = (ArrayList<HashMap<String, Object>>)mOptions.get("changePair");
        else
            mStage2WalkerResources = new ArrayList<HashMap<String, Object>>();
    }

    /**
     * Returns the live options map, not a copy, so callers see and can change the persisted state.
     */
    public HashMap<String, Object> options()
    {
        return mOptions;
    }

    @Override
    public void iconAction()
    {
        // Touching the event icon opens the same window as touching the pier badge.
        showEventWindow();
    }

    /**
     * Active status wires up the observers and builds the event on the current map. Completed,
     * expired or removed status tears all of it down and removes the boss. Any other status does
     * nothing.
     */
    @Override
    public void setStatus( int status)
    {
        if( status == Event.EVENT_STATUS_ACTIVE)
        {
            // Creates the boss only once, tagged with this event's id; a repeated activation keeps
            // the existing boss.
            if (!ServiceLocator.getProfileState().getBossManager().bossExist(mBossId))
            {
                HashMap<String,Object> options = new HashMap<String, Object>();
                options.put("eventId", mEventId);
                ServiceLocator.getProfileState().getBossManager().addBoss(mBossId, mObjectType, options);
            }

            // Each map load rebuilds walkers and stage state through start(), because walkers
            // belong to the map that was shown.
            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
                public void onMessage(Object obj, Object arg) {
                    CCScheduler.sharedScheduler().pause(this);
                    start();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

            // Placement reports carry placed, state and building entries; onPlaceBuilding acts
            // only on a completed placement.
            mBuildingPlacedObserver = new NotificationObserver("NotifyPlaceBuilding") {
                public void onMessage( Object obj, Object arg){
                    onPlaceBuilding( (HashMap<String, Object> ) arg);
                }
            };
            NotificationCenter.defaultCenter().addObserver( mBuildingPlacedObserver);

            // A finished construction can advance the stage and restore walkers, which a plain
            // placement does not do.
            mBuildingBuiltObserver = new NotificationObserver( "NotifyBuildingBuilt") {
                public void onMessage( Object obj, Object arg){
                    onBuildingBuilt( (Building)arg);
                }
            };
            NotificationCenter.defaultCenter().addObserver( mBuildingBuiltObserver);

            // Before another island loads, pending timed tasks are cancelled and transient touch
            // and swap state is reset. This keeps queued badge updates from running against
            // walkers of the previous island.
            mIslandUnloadingObserver = new NotificationObserver( "NotifyIslandLoading") {
                public void onMessage( Object obj, Object arg){
                        if (mExecutor != null)
                        {
                            try
                            {
                                // shutdownNow drops the queued badge tasks. Any exception is
                                // swallowed so that loading continues.
                                mExecutor.shutdownNow();
                                mExecutor = null;
                            } catch (Exception e)
                            {
                            }
                        }
                        // Must be cleared here: the cancelled final swap task would otherwise have
                        // cleared it, and quest man clicks would stay blocked.
                        mIsThirdStageBadgeSwapInProgress = false;
                        m1stStageWalkerTouched = false;
                        // Only the walker list is cleared. The persisted trades in changePair
                        // stay, so walkers recreated for the same tags come back with the same
                        // trades.
                        mStage2Walker.clear();
                        // Per-island counters stored in options restart at zero.
                        mOptions.put("activeSingleWalkerChangeCount",0);
                        mOptions.put("activeSingleWalkerTakeCount",0);
                        mOptions.put("activeSingleWalkerGiveCount",0);

                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);

            // The notification object is a boss id, and only this event's boss clears its weapon
            // walkers. A non-String object would fail the cast.
            mWeaponWalkerRemoveObserver = new NotificationObserver("NotifyWeaponWalkerRemove") {
                @Override
                public void onMessage(Object obj, Object arg) {
                    if (((String) obj).equals(mBossId))
                        removeAllWeaponWalkers();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mWeaponWalkerRemoveObserver);

            // Builds state for the map already shown, without waiting for the next map load.
            start();
        } else if( (status == Event.EVENT_STATUS_COMPLETED) || (status == Event.EVENT_STATUS_EXPIRED) || (status == Event.EVENT_STATUS_REMOVE_OLD_EVENT)){
            // All five observers are removed before cleanup, so no late notification rebuilds
            // walkers.
            NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
            NotificationCenter.defaultCenter().removeObserver( mBuildingPlacedObserver);
            NotificationCenter.defaultCenter().removeObserver(mBuildingBuiltObserver);
            NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
            NotificationCenter.defaultCenter().removeObserver(mWeaponWalkerRemoveObserver);
            stop();
            // The boss is removed with the event, matching its creation on activation.
            ServiceLocator.getProfileState().getBossManager().removeBoss(mBossId);
        }
    }

    /**
     * Order matters. Walkers are cleared first. checkBuildingsDone may then set a stage from map
     * buildings, and checkWalkers runs only when it reports false. loadOptions runs last and calls
     * moveToStage(0, true), which clears walkers again and recreates them for the stage it settles
     * on.
     */
    private void start(){
        removeAllWalkers();
        addPierBadge();
        if (!checkBuildingsDone())
            checkWalkers();
        checkWeaponWalkers();
        loadOptions();
    }

    /**
     * Marks stages complete from owned buildings. A stage whose icon is building_icon counts as
     * done when its reward building is in the warehouse or on the map. A counting failure is
     * logged and treated as zero.
     */
    private void loadOptions(){
        MapService map = ServiceLocator.getMap();
        WarehouseService warehouse = ServiceLocator.getWarehouse();
        ArrayList<HashMap<String, Object>> stagesArr = (ArrayList<HashMap<String, Object>>)sEventDesc.get("stages");
        String reward_building = (String)sEventDesc.get("reward_building");
        int rewardBuildingsCount = 0;
        try
        {
            rewardBuildingsCount = warehouse.countBuildingsByName(reward_building) + map.countBuildingsByName(reward_building);
        } catch( Exception e) {
            e.printStackTrace();
        }
        // True when the event's reward building exists anywhere, on the map or in the warehouse.
        boolean rewardBuildingTaken = rewardBuildingsCount > 0;

        for (int stg=0; stg<stagesCount(); stg++){
            HashMap<String, Object>stageDesc = stagesArr.get(stg);
            if (String.valueOf(stageDesc.get("icon")).equals("building_icon")){
                HashMap<String, Object>reward = (HashMap<String, Object>)stageDesc.get("reward");
                String reward_name = String.valueOf(reward.get("name"));
                int building_count = 0;
                try
                {
                    building_count = warehouse.countBuildingsByName(reward_name) + map.countBuildingsByName(reward_name);
                } catch( Exception e) {
                    e.printStackTrace();
                }
                if (building_count > 0)
                    mOptions.put("stage_"+String.valueOf(stg)+"_completed",true);
            }
        }

        // Stage 2 counts as done when the reward building is owned or when the
        // thirdStageRewardTaken key exists at all; its value is never read.
        if (rewardBuildingTaken || mOptions.containsKey("thirdStageRewardTaken"))
            mOptions.put("stage_2_completed",true);
        mOptions.put("rewardBuildingTaken",rewardBuildingTaken);

        // Starting from 0, moveToStage skips every stage flagged complete. With stages 0 and 1
        // complete out of four it settles on 2. With none complete it stores 0, even when a higher
        // stage was stored before.
        moveToStage(0, true);
    }

    /**
     * Reverses start(): removes the pier badge, every walker and both schedulers, clears the touch
     * and swap flags, and takes the event's removeResources out of the warehouse.
     */
    private void stop(){
        // With no pier on the map there is no badge to remove.
        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get( "pier");
        if( pier != null)
            pier.removeBadge();
        removeAllWalkers();
        if (mExecutor != null)
            mExecutor.shutdownNow();
        mExecutor = null;
        mIsThirdStageBadgeSwapInProgress = false;
        m1stStageWalkerTouched = false;
        if (mVisitorsAddExecutor != null)
            mVisitorsAddExecutor.shutdownNow();
        mVisitorsAddExecutor = null;
        // The description may have no removeResources entry, in which case the accessor returns
        // null and nothing is removed.
        if (removableResources()!=null)
            ServiceLocator.getProfileState().getResourceManager().removeResourcesFromWarehouse(removableResources());
    }

    public int currentStage(){
        // The stored value must be an Integer; when it is absent, the stage is the preparation
        // stage.
        Integer stageInt = (Integer)mOptions.get("currentStage");
        return stageInt == null ? STAGE_PREPARE : stageInt;
    }

    /**
     * Maps a stage index to its description and returns null past the last stage. Callers pass
     * STAGE_PREPARE or a non-negative index; any other negative value would reach get and throw.
     */
    private HashMap<String, Object> getStageDesc(int stage){
        // the preparation stage uses the first stage's description
        ArrayList<HashMap<String, Object>> stagesArr = (ArrayList<HashMap<String, Object>>)sEventDesc.get("stages");
        HashMap<String, Object> stageDesc = null;
        if (stage == STAGE_PREPARE) stage = 0;
        if (stage < stagesArr.size())
           stageDesc  = stagesArr.get(stage);
        return stageDesc;
    }

    /**
     * Searches from the last stage down, so a building named by several stages resolves to the
     * highest index. For example, a building listed in stages 0 and 2 yields 2.
     */
    private int stageForBuilding(String bldName) {
        ArrayList<HashMap<String, Object>> stagesArr = (ArrayList<HashMap<String, Object>>)sEventDesc.get("stages");
        String stageBuilding;
        HashMap<String, Object> stageDesc;
        for (int stg=stagesArr.size()-1; stg>=0; stg--){
            stageDesc = stagesArr.get(stg);
            stageBuilding = (String)stageDesc.get("building");
            if (bldName.equals(stageBuilding))
                return stg;
        }
        return STAGE_INVALID;
    }

    private int stagesCount()
    {
        return ((ArrayList<HashMap<String, Object>>)sEventDesc.get("stages")).size();
    }

    /**
     * Throws when stg is past the last stage, because getStageDesc then returns null.
     * checkBuildingsDone only passes indexes below stagesCount().
     */
    private String stageBuilding(int stg) {
        HashMap<String, Object> stageDesc = getStageDesc(stg);
        return (String)stageDesc.get("building");
    }

    private void onPlaceBuilding(HashMap<String, Object> args)
    {
        Boolean placed = (Boolean)args.get("placed");
        Integer state = (Integer)args.get("state");
        // Acts only when placed is true and state equals 2; both are null-checked before unboxing.
        if ((placed != null) && placed && (state != null) && (state == 2)) {
            Building b = (Building)args.get("building");
            String bldName = b.name();
            int curStage = currentStage();

            int bldStage = stageForBuilding(bldName);
            // During the preparation stage only buildings of stage 1 or later start the event.
            // With curStage -1, a stage-0 building gives startOk false and a stage-1 building
            // gives true.
            boolean startOk = (curStage != STAGE_PREPARE) || (bldStage > 0);
            // Moves forward only, and with complete_last false. Walkers are removed and only
            // weapon walkers are checked until the building is built.
            if (startOk && (bldStage != STAGE_INVALID) && (bldStage > curStage))
                moveToStage(bldStage, false);
            // The reward flag is set on any completed placement of the reward building, whatever
            // stage that building belongs to.
            if (bldName.equals(String.valueOf(sEventDesc.get("reward_building"))))
                mOptions.put("rewardBuildingTaken", true);
        }
    }

    /**
     * A building finished for the current stage or a later one re-enters moveToStage with walkers
     * restored. A stage-0 building built during preparation (-1) moves to stage 0. Buildings of
     * earlier stages are ignored, and then the reward flag is not set either.
     */
    private void onBuildingBuilt(Building building) {
        int bldStage = stageForBuilding(building.name());
        int curStage = currentStage();
        if ((bldStage != STAGE_INVALID) && (bldStage >= curStage))
        {
            moveToStage(bldStage, true);
            if (building.name().equals(String.valueOf(sEventDesc.get("reward_building"))))
                mOptions.put("rewardBuildingTaken", true);
        }
    }

    private void showEventWindow(){
        if (!ServiceLocator.getGameService().isGuestMode()){
            // Time left is the event's end time minus the current time from TimeSource, narrowed
            // to int for the window. Guests see no window.
            int timeEnd = (int)(long) (mManager.event(mEventId).timeEnd() - (TimeSource.timeStatic()));
            NewEventWindow.show(timeEnd, eventType, mOptions);
        }
    }

    private ArrayList<String> removableResources() {
        return  (ArrayList<String>)sEventDesc.get("removeResources");
    }

    /**
     * Returns true when it settled the stage from buildings, so start() can skip checkWalkers.
     * With a currentStage already stored, it re-enters that stage with walkers and returns false.
     */
    private boolean checkBuildingsDone() {
        if (mOptions.containsKey("currentStage")){
            moveToStage(currentStage(), true);
        }else{
            int stagesCount = stagesCount();
            MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
            String stgBld;
            Building building;
            // Scans from the last stage down so the most advanced stage found wins. With four
            // stages, no counters, and the stage-2 building on the map in state 1, the scan passes
            // stage 3, calls moveToStage(2, false) and returns true.
            for (int stg=stagesCount-1; stg >=0; stg-- )
            {
                stgBld = stageBuilding(stg);
                building = buildings.get(stgBld);
                // A positive achievement counter count_total_<building> means that building was
                // completed before. That stage is entered with walkers and the scan stops.
                if (AchievementsLogic.sharedLogic().valueForCounter("count_total_"+stgBld)>0) {
                    moveToStage(stg, true);
                    return true;
                }else if(building != null){
                    if( stg >= currentStage())
                    {
                        // State 1 moves to the stage without walkers. Any other state returns true
                        // with the stage unchanged, so no walkers are added.
                        int state = building.state();
                        if( state == 1)
                            moveToStage( stg, false);
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Advances past stages flagged stage_N_completed but never beyond the last index, which is
     * stored even when flagged. With four stages, a call for stage 1 with stages 1 and 2 complete
     * stores 3. newStage and currentStage always move together.
     */
    public void moveToStage(int stage, boolean complete_last){
        int newStage = stage;
        ArrayList<HashMap<String, Object>> stagesArr = (ArrayList<HashMap<String, Object>>) sEventDesc.get("stages");
        int currentStage = stage;
        while ((currentStage < stagesArr.size()-1) && (mOptions.containsKey("stage_"+ String.valueOf(currentStage)+"_completed"))){
            currentStage += 1;
            newStage += 1;
        }
        if (newStage < stagesArr.size()){
            Log.v(getClass().getName(), "new stage = "+String.valueOf(newStage));
            mOptions.put("currentStage", newStage);

            // Walkers of the old stage are always removed; complete_last decides whether walkers
            // of the new stage are created now. Weapon walkers are checked either way, because
            // they depend only on stage 2 and the boss state.
            removeAllWalkers();
            if (complete_last)
            checkWalkers();
            checkWeaponWalkers();
        }
    }

    private void removeAllWalkers(){
            remove1stStageWalkers();
            removeStage2Walkers();
            removeAllQuestStageWalker();
            removeAllWeaponWalkers();

            // Besides removing every walker kind, resets the activeCount option to 0.
            mOptions.put("activeCount", 0);
    }

    private void removeAllQuestStageWalker(){
        removeQuestMan();
        removeQuestWalkers();
    }

    /**
     * Adds the touchable, pulsing badge to the pier once. An existing badge is kept, and guests
     * get none.
     */
    protected void addPierBadge()
    {
        final PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        if( !ServiceLocator.getGameService().isGuestMode() && (pier != null) && !pier.hasBadge())
        {
            MapTouchDelegate touchDelegate = new MapTouchDelegate() {
                public void onShouldBeRemoved() {
                }

                public void onTouch() {
                    // The guest check is repeated at touch time.
                    if( !ServiceLocator.getGameService().isGuestMode())
                        showEventWindow();
                }
            };
            pier.setBadge("icon_alienhead.png", false, touchDelegate);

            // Pulses forever between scale 0.68 and 0.8, taking 0.4 s each way, so one cycle lasts
            // 0.8 s.
            CCRepeatForever swapAction = CCRepeatForever.action(CCSequence.actions(CCScaleTo.action(0.4F, 0.68F), CCScaleTo.action(0.4F, 0.8F)));
            pier.getBadge().runAction(swapAction);
        }
    }

    /**
     * Creates walkers for the current stage. The preparation stage and stage 0 share the badge
     * walkers, stage 1 gets the exchange walkers and stage 3 the quest walkers. Stage 2 has no
     * case here; its weapon walkers come from checkWeaponWalkers. Guests get no walkers.
     */
    private void checkWalkers()
    {
        if (ServiceLocator.getGameService().isGuestMode())
            return;
        if (isCurrentlyAddingWalkers)
            return;

        isCurrentlyAddingWalkers = true;

        int stage = currentStage();
        switch (stage){
            case STAGE_PREPARE:
                check1stStageWalkers();
                break;
            case 0:
                check1stStageWalkers();
                break;
            case 1:
                checkSingleWalker();
                break;
            case 3:
                checkQuestWalker();
                break;
        }

        isCurrentlyAddingWalkers = false;
    }

    //-------------------- 4th stage -----------------------------
    private void removeQuestWalker(PairWalker questWalker) {
        questWalker.removeSelf();
        mQuestWalkers.remove(questWalker);
        ServiceLocator.getMap().getPersonController().removeClickablePerson(questWalker);
    }

    /**
     * Does nothing when no quest man exists, and leaves mQuestMan null.
     */
    private void removeQuestMan(){
        if (mQuestMan != null) {
            mQuestMan.removeSelf();
            ServiceLocator.getMap().getPersonController().removeClickablePerson(mQuestMan);
            mQuestMan = null;
        }
    }

    private void removeQuestWalkers() {

        if( mQuestWalkers == null) {
            return;
        }
        for (final PairWalker walker : mQuestWalkers) {
            walker.removeSelf();
            ServiceLocator.getMap().getPersonController().removeClickablePerson(walker);
        }
        mQuestWalkers.clear();
    }

    /**
     * Returns the stored list itself when present, so changes to it alter mOptions. Otherwise it
     * returns a new empty list that is not stored until setBadgeSequence runs.
     */
    private ArrayList<String> getBadgeSequence(){
        if (mOptions.containsKey("badgeSequence"))
            return (ArrayList<String>)mOptions.get("badgeSequence");
        else {
            return new ArrayList<String>();
        }
    }

    /**
     * Badge of the quest man, taken from the stage-3 description.
     */
    private String getQuestBadgeName(){
        HashMap<String, Object> stageDesc = getStageDesc(3);
        return (String)stageDesc.get("badge");
    }

    /**
     * Adds one quest walker from the pier showing the badge. onQuestWalkerClick splits the tag on
     * the semicolon and needs exactly two parts, so a badge containing ';' would never match. If
     * the path cannot be generated nothing is added, while the badge stays in the sequence.
     */
    private void addQuestWalkers(String newBadge){
        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get( "pier");
        Random generator = new Random();
        if (pier != null) {
            final PairWalker walker = new PairWalker(pier.getMap(), pier, 21);
            if( walker.genInitialPath() && walker.step(0.1f)){
                walker.setTag("questWalker;"+newBadge);
                walker.setBadge(newBadge+".png");
                final PersonController pc = ServiceLocator.getMap().getPersonController();
                walker.setDelegate(new MapTouchDelegate() {
                    @Override
                    public void onShouldBeRemoved() {
                    }

                    @Override
                    public void onTouch() {
                        onQuestWalkerClick(walker);
                    }
                });

                pc.addClickablePerson(walker);
                mQuestWalkers.add(walker);
            }
        }
    }

    /**
     * Indexes past the end of the sequence are ignored.
     */
    private void removeBadgeFromSequence(int stg){
        ArrayList<String> badges = getBadgeSequence();
        if (stg < badges.size()) {
            badges.remove(stg);
            setBadgeSequence(badges);
        }
    }

    private void setBadgeSequence(ArrayList<String> seq){
        mOptions.put("badgeSequence",seq);
    }

    /**
     * A touch is correct when the walker's badge equals the head of the sequence, so walkers
     * sharing a badge can be touched in either order: with sequence [a, b, a], either a walker is
     * correct first. A correct touch removes the head and the walker. A wrong touch resets the
     * combo and restarts with a new quest man.
     */
    private void onQuestWalkerClick(PairWalker walker) {
        if (walker == null)
            return;

        // Tags that are not of the form questWalker;<badge> are ignored, and so is any touch while
        // the sequence is empty.
        String[] t = walker.getTag().split(";");
        if (t.length != 2)
            return;
        if (getBadgeSequence() == null || getBadgeSequence().size() <= 0) {
            return;
        }
        String tag = t[0];
        String badge = t[1];
        if (tag.equals("questWalker")) {
            if (badge.equals(getBadgeSequence().get(0))){
                removeBadgeFromSequence(0);
                removeQuestWalker(walker);
                // The sequence is finished. The combo is incremented before showRewardWindow reads
                // it, so a run that ends at combo 7 is rewarded as combo 8.
                if (getBadgeSequence().size() == 0){
                    updateQuestWalker(false);
                    showRewardWindow(walker);
                }else {
                    showClickBonus(walker);
                }
            }else{
                // Failure resets the combo to 0 and discards the rest of the sequence.
                showFailWindow();
                updateQuestWalker(true);
            }

        }
    }

    private void cleanBadgeSequence() {
        mOptions.put("badgeSequence", new ArrayList<String>());
    }

    /**
     * Number of sequences completed in a row, stored in options under combo.
     */
    private int getCombo() {
        return AndroidHelpers.getIntValue(mOptions.get("combo"));
    }
    public void setCombo(int val) {
        mOptions.put("combo", val);
    }

    private void incCombo() {
        int c = getCombo();
        setCombo(c + 1);
    }

    /**
     * f true means failure and resets the combo; false means success and adds one. Either way the
     * sequence and all quest walkers are cleared and a new quest man is placed.
     */
    private void updateQuestWalker(boolean f){
        if (f) setCombo(0);else incCombo();
        cleanBadgeSequence();
        removeQuestWalkers();
        removeQuestMan();
        addQuestMan();
    }

    /**
     * Bonus for a correct touch that does not finish the sequence, taken from click_bonus of stage
     * 3 and shown where the walker stood.
     */
    private void showClickBonus(PairWalker walker) {
        HashMap<String, Object> stageDesc = getStageDesc(3);
        ArrayList<BonusDropItem> drops = Bonus.makeBonus((String)stageDesc.get("click_bonus")).apply();
        ServiceLocator.getBonuses().applyDropItems( drops );
        ServiceLocator.getGameService().getCurrentMap().showBonuses( drops, walker.position());
    }

    private void showFailWindow() {
        final String title = Game.getStringById(R.string.failure_title);
        String msg = Game.getStringById(R.string.independence_stage4_failure_text);
        String ok = Game.getStringById(R.string.buttonOkText);
        AlertLayer.showAlert(title, msg, ok, null, null, null);
    }

    /**
     * Grants the reward for a finished sequence according to the combo. Exactly 8 gives the
     * combo-8 bonus. 12 or more resets the combo to 0, gives the combo-12 bonus and sets the
     * achievement counter. Any other value gives the stage's full_bonus, so combos 9 to 11 get the
     * plain reward.
     */
    private void showRewardWindow(PairWalker walker){
        ArrayList<BonusDropItem> drops;
        Bitmap progressImage = null;

        String title;
        String buttonText = Game.getStringById(R.string.getReward);
        String message;
        String additionalInfo;

        try
        {
            // The progress image is loaded before the combo-12 reset, so a run reaching 12 shows
            // radian_progress_12. A load failure leaves the image null.
            progressImage = ServiceLocator.getContentService().getImage("icons/progress_bar/radian_progress_" + getCombo() + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getCombo() == 8){
            drops = Bonus.makeBonus("bonus_independence15_stage_4_combo_8").apply();
            title = Game.getStringById(R.string.independence_stage4_combo8_title);
            message = Game.getStringById(R.string.independence_stage4_combo8_text);
        }else if(getCombo() >= 12) {
            setCombo(0);
            drops = Bonus.makeBonus("bonus_independence15_stage_4_combo_12").apply();
            title = Game.getStringById(R.string.independence_stage4_combo12_title);
            message = Game.getStringById(R.string.independence_stage4_combo12_text);
            AchievementsLogic.sharedLogic().setValue(1L, "count_independence15_stage_4_combo");
        }else{
            drops = Bonus.makeBonus((String)getStageDesc(currentStage()).get("full_bonus")).apply();
            title = Game.getStringById(R.string.boss_victory);
            buttonText = Game.getStringById(R.string.getReward);
            message = Game.getStringById(R.string.independence_stage4_reward_text);
        }

        ServiceLocator.getBonuses().applyDropItems( drops );
        ServiceLocator.getGameService().getCurrentMap().showBonuses( drops, walker.position());


        // Drops the last character of the title string and appends the combo as read after any
        // reset. Combo 5 shows "\n 5/12", while a finished 12 shows 0/12.
        String combo = Game.getStringById(R.string.patrick_stage3_reward_combo_12_title);
        additionalInfo = combo.substring(0, combo.length()-1) +"\n "+String.valueOf(getCombo())+"/12";

        BonusChestAwardWindow.show(drops, title, message, progressImage, null, buttonText, true, false, additionalInfo);
    }

    private boolean isFirstClickDone(){
        return AndroidHelpers.getBooleanValue(mOptions.get("isFirstClickDone"));
    }

    /**
     * Clicks are ignored during playback. The very first click is free and shows an intro alert on
     * the UI thread; its OK generates and plays the sequence. Later clicks cost the stage-3 energy
     * and then play a new sequence.
     */
    private void onQuestManClick(final PairWalker _walker) {
        if (mIsThirdStageBadgeSwapInProgress)
            return;

        if(!isFirstClickDone()){
            final PairWalker walker = _walker;
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    String title = Game.getStringById(R.string.independence_stage4_start_title);
                    String message = Game.getStringById(R.string.independence_stage4_start_text);
                    String button = Game.getStringById(R.string.buttonOkText);
                    // The combo restarts at 0 before the first sequence.
                    setCombo(0);
                    AlertLayer.OnClickListener oa = new AlertLayer.OnClickListener() {
                        public void onClick() {
                            generateBadgeSequence();
                            swapThirdStageBadge(walker);
                        }
                    };

                    Bitmap icon = null;
                    try
                    {
                        icon = ServiceLocator.getContentService().getImage("icon_alienhead.png");
                    } catch (Exception e) {
                    }
                    AlertLayer a = new AlertLayer( title, message, button, oa, null, null, null, false, null);
                    a.setImage( icon);
                }
            });
        }else {
            // The configured energy is positive and applied negated: energy 5 is checked and
            // applied as -5.
            int energy = -thirdStageEnergyClick();
            if (!ServiceLocator.getProfileState().canApplyEnergy(energy)) {
                WindowUtils.showNotEnoughActionEnergyAlert();
                return;
            }else{
                ServiceLocator.getProfileState().applyEnergy(energy);
            }

            generateBadgeSequence();
            swapThirdStageBadge(_walker);
        }

        // Set after either branch, including the first one while its alert is still open. A second
        // tap before OK therefore already costs energy.
        mOptions.put("isFirstClickDone", true);
    }

    private int thirdStageEnergyClick(){
        HashMap<String, Object> stageDesc = getStageDesc(3);
        return AndroidHelpers.getIntValue(stageDesc.get("energy"));
    }

    /**
     * Plays the sequence on the quest man with one task per badge, at 0, 1000, 2000 ms and so on,
     * plus a final task; each task is posted to the GL thread. Task i loads badge i as the second
     * badge, with badge i-1 as the first when i > 0, then swaps. The final task, at the index
     * equal to the sequence size, replaces the quest man with one quest walker per badge and ends
     * playback; a sequence of 3 ends at 3000 ms.
     */
    private void swapThirdStageBadge(PairWalker walker)
    {
        // Cancels any previous playback or pending first-stage update; the new scheduler replaces
        // mExecutor for both uses.
        if (mExecutor != null)
            mExecutor.shutdownNow();
        mIsThirdStageBadgeSwapInProgress = true;

        int sequenceSize = (getBadgeSequence().size());
        mExecutor = new ScheduledThreadPoolExecutor(1);
        for (int idx=0;idx<=sequenceSize;idx++)
        {
            final int finalIdx = idx;
            mExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.getGameService().runOnGlThread(new Runnable() {
                        @Override
                        public void run() {

                            int tag = finalIdx;
                            // Compared with the sequence size at run time, not the size captured
                            // when the tasks were scheduled.
                            if (tag == getBadgeSequence().size()){
                                removeQuestMan();
                                removeQuestWalkers();
                                for (final String b:getBadgeSequence()) {
                                    addQuestWalkers(b);
                                }
                                mIsThirdStageBadgeSwapInProgress = false;
                            } else if( mQuestMan != null) {
                                if( tag == 0) {
                                    mQuestMan.setSecondBadge( getBadgeSequence().get(tag) + ".png");
                                } else {
                                    mQuestMan.setBadge( getBadgeSequence().get( tag - 1) + ".png");
                                    mQuestMan.setSecondBadge( getBadgeSequence().get( tag) + ".png");
                                }
                                mQuestMan.swapBadges();
                                mQuestMan.resetBadgeSwapped();
                            }
                        }
                    });

                }
            }, idx * 1000, TimeUnit.MILLISECONDS);
        }
    }



    /**
     * Stores the list back because getBadgeSequence may have returned a new list that was never
     * stored.
     */
    private void addBadgeToSequence(String badge){
        ArrayList<String> badges = getBadgeSequence();
        badges.add(badge);
        setBadgeSequence(badges);
    }

    /**
     * Builds a new sequence whose length and badge pool depend on the combo, clamped to the last
     * configured entry. With sequence_size [3, 4, 5], badge_count_at_combo [2, 3, 4] and combo 7,
     * the index is 2, so five badges are drawn with repetition from the first four names of
     * badge_sequence.
     */
    private void generateBadgeSequence(){
        cleanBadgeSequence();
        HashMap<String, Object> stageDesc = getStageDesc(3);
        ArrayList<String> badges = (ArrayList<String>)stageDesc.get("badge_sequence");
        ArrayList<Integer> badges_count_at_combo = (ArrayList<Integer>) stageDesc.get("badge_count_at_combo");
        ArrayList<Integer> sequence_size = (ArrayList<Integer>)stageDesc.get("sequence_size");

        // Clamps the combo to 0..size-1 of sequence_size; badge_count_at_combo must have at least
        // as many entries.
        int combo = Math.max(Math.min(getCombo(),sequence_size.size()-1),0);
        int seq_size = AndroidHelpers.getIntValue(sequence_size.get(combo));
        int a = AndroidHelpers.getIntValue(badges_count_at_combo.get(combo));
        Random r = new Random();
        for (int stg=0; stg<seq_size; stg++)
        {
            // nextInt(a) needs a above 0, and a must not exceed the size of the badge list, or the
            // draw throws.
            addBadgeToSequence(badges.get(r.nextInt(a)));
        }
    }

    /**
     * Replaces any current quest man with a new one from the pier. If path generation fails,
     * mQuestMan stays null.
     */
    private void addQuestMan(){
        if (mQuestMan != null)
            removeQuestMan();
        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get( "pier");
        Random generator = new Random();
        if (pier != null) {
            final PairWalker walker = new PairWalker(pier.getMap(), pier, 21);
            if( walker.genInitialPath() && walker.step(0.1f)){
                walker.setTag("questMan");
                walker.setBadge(getQuestBadgeName()+".png");
                final PersonController pc = ServiceLocator.getMap().getPersonController();
                walker.setDelegate(new MapTouchDelegate() {
                    @Override
                    public void onShouldBeRemoved() {
                    }

                    @Override
                    public void onTouch() {
                        onQuestManClick(walker);
                    }
                });

                pc.addClickablePerson(walker);
                mQuestMan = walker;
            }
        }
    }

    /**
     * An unfinished sequence persisted in options is restored as quest walkers, one per remaining
     * badge. With no sequence, the quest man is placed so a new one can start.
     */
    private void checkQuestWalker()
    {
        ArrayList<String> badges = getBadgeSequence();

        if (badges.size() == 0)
            addQuestMan();
        else
            for (final String b:badges)
            {
                addQuestWalkers(b);
            }
    }

    //-------------------- 1st stage -----------------------------

    private void check1stStageWalkers()
    {
        int menCount = AndroidHelpers.getIntValue(getStageDesc(0).get("menCount"));
        if (mFirstStageWalkers.size() != menCount)
        {
            remove1stStageWalkers();
            String backgroundBadge = String.valueOf(getStageDesc(0).get("backBadge"));
            m1stStageBadges = new ArrayList<String>();
            m1stStageBadges.add(backgroundBadge);
            m1stStageBadges.addAll((ArrayList<String>)getStageDesc(0).get("hiddenBadges"));

            target_ids = new int[menCount];
            walkers_sequences = new int[menCount][6];
            // The pier badge index is drawn with a lower bound of 1, past the background badge at
            // index 0.
            int pierBadge = AndroidHelpers.random_int(1, m1stStageBadges.size());
            String firstBadge = m1stStageBadges.get(pierBadge);
            HashMap<String, Object> countBadges = new HashMap<String, Object>();
            for (int idx=0;idx<menCount;idx++)
            {
                final PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get( "pier");
                if (pier != null) {
                    PairWalker walker = new PairWalker(pier.getMap(), pier, 21);
                    if( walker.genInitialPath() && walker.step(0.1f)){
                        final PersonController pc = ServiceLocator.getMap().getPersonController();
                        // The walker index is the number of walkers added so far, so indexes stay
                        // dense when a walker fails its path. Rows of target_ids and
                        // walkers_sequences beyond that count keep their zero defaults.
                        setup1stStageWalker(mFirstStageWalkers.size(), firstBadge, walker, countBadges);
                        pc.addClickablePerson(walker);
                        mFirstStageWalkers.add(walker);
                    }
                }
            }
        }
    }

    /**
     * Shows the background badge, loads entry 1 of the new sequence as the second badge, and
     * resets the touch tag to 0.
     */
    private void setup1stStageWalker(int walker_index,String pierBadge, PairWalker walker, HashMap<String, Object> countBadges)
    {
        String backgroundBadge = String.valueOf(getStageDesc(0).get("backBadge"));
        walkers_sequences[walker_index] = make1stStageBadgesSequence(walker_index,m1stStageBadges.get(0),pierBadge, countBadges);
        String secondBadge = m1stStageBadges.get(walkers_sequences[walker_index][1]);
        walker.setBadge(backgroundBadge);
        walker.setTag("0");
        walker.setSecondBadge(secondBadge);
        walker.setDelegate( new MapTouchDelegate() {

            @Override
            public void onTouch() {on1stStageWalkerTouch(walker);}
            @Override
            public void onShouldBeRemoved() {on1stStageWalkerRemove();}
        });
    }

    /**
     * Builds one walker's six-badge list: the background badge, then five non-repeating badges
     * drawn from a copy of m1stStageBadges, with the pier badge forced at position pierIndex+1
     * unless already drawn. It records where the pier badge landed in target_ids and returns the
     * list as indexes. With m1stStageBadges [back, A, B, C, D, E, F], the list [back, C, A, F, B,
     * E] returns [0, 3, 1, 6, 2, 5], and pier badge A gives target 2.
     */
    private int[] make1stStageBadgesSequence(int walker_index, String backBadge, String pierBadge, HashMap<String, Object> countBadges)
    {
        ArrayList<String> walker_badges = new ArrayList<String>();

        int[] walker_badges_sequence = new int[6];
        walker_badges.add(backBadge);
        // Works on a copy so that removals leave the shared badge list untouched.
        ArrayList<String> badges = (ArrayList<String>)m1stStageBadges.clone();
        int pierIndex = AndroidHelpers.random_int(1, 5);

        for (int idx=0;idx<5;idx++)
        {
            String localBadge = "";
            if (!(walker_badges.contains(pierBadge)) && (idx==pierIndex))
            {
                localBadge = pierBadge;
                badges.remove(pierBadge);
            }
            else
            {
                int bdx = AndroidHelpers.random_int(1, badges.size());
                try {
                    // Redraws while the candidate is already in this walker's list, or has been
                    // used three times across walkers, as long as at least two candidates remain.
                    // Each rejected candidate is removed from the copy and cannot come back for
                    // this walker.
                    while (   ( walker_badges.contains(badges.get(bdx)) || (AndroidHelpers.getIntValue(countBadges.get(badges.get(bdx))) == 3) ) && (badges.size()>=2)) {
                        badges.remove(bdx);
                        bdx = AndroidHelpers.random_int(1, badges.size());
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                localBadge = badges.get(bdx);
                badges.remove(bdx);
            }

            walker_badges.add(localBadge);
            // Counts how often each badge is used across all walkers of the build.
            countBadges.put(localBadge,AndroidHelpers.getIntValue(countBadges.get(localBadge))+1);
        }
        // -1 when the pier badge never made it into the list.
        target_ids[walker_index] = walker_badges.indexOf(pierBadge);

        for (int idx=0;idx<6;idx++)
        {
            walker_badges_sequence[idx] = m1stStageBadges.indexOf(walker_badges.get(idx));
        }
        return walker_badges_sequence;
    }


    /**
     * The first accepted touch only explains the stage. In preparation it offers the stage-0
     * building; otherwise it shows the intro alert and sets firstStageBadgeClicked. Later touches
     * pay walkerClickCost once per round, flip the walker's badges and count the touch in its tag.
     * After 400 ms, the next badge is loaded on the GL thread and the round is tested for
     * completion.
     */
    private void on1stStageWalkerTouch(final PairWalker walker)
    {
        if (m1stStageWalkerTouched)
            return;

        m1stStageWalkerTouched = true;

        Resources res = CCDirector.sharedDirector().getActivity().getResources();
        if (AndroidHelpers.getBooleanValue(mOptions.get("firstStageBadgeClicked")))
        {
            if (!(AndroidHelpers.getBooleanValue(mOptions.get("firstStageWalkerEnergyApplied"))))
            {
                // On failure the energy alert is shown and the touch lock is released; the round
                // stays unpaid.
                if(ServiceLocator.getProfileState().tryToApplyEnergy(AndroidHelpers.getIntValue(getStageDesc(0).get("walkerClickCost"))) == false) {
                    WindowUtils.showNotEnoughActionEnergyAlert();
                    m1stStageWalkerTouched = false;
                    return;
                }
            }
            // Marks the round as paid; the flag is cleared again when a round completes.
            mOptions.put("firstStageWalkerEnergyApplied", true);

            walker.swapBadges();
            // The tag counts touches and equals the index, in the walker's sequence, of the badge
            // now showing.
            walker.setTag("" + (AndroidHelpers.getIntValue(walker.getTag())+1));
            final int walker_index = mFirstStageWalkers.indexOf(walker);

            if (mExecutor == null)
                mExecutor = new ScheduledThreadPoolExecutor(1);

            mExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // Loads the badge for the next touch into the first or second slot,
                            // chosen by getIsBadgeSwapped(). The badge is normally entry tag+1, or
                            // entry 1 after tag 5, and a tag past 5 wraps to 1. Touches one
                            // through six therefore show entries 1, 2, 3, 4, 5 and then 1 again.
                            int tag = AndroidHelpers.getIntValue(walker.getTag());
                            if (walker.getIsBadgeSwapped())
                            {
                                if ((tag>4) && (tag< 6))
                                    walker.setBadge(m1stStageBadges.get(walkers_sequences[walker_index][1]));
                                else
                                {
                                    if (tag>5)
                                    {
                                        tag = 1;
                                        walker.setTag(""+1);
                                    }
                                    walker.setBadge(m1stStageBadges.get(walkers_sequences[walker_index][tag+1]));
                                }
                            }
                            else
                            {
                                if ((tag>4) &&(tag< 6))
                                    walker.setSecondBadge(m1stStageBadges.get(walkers_sequences[walker_index][1]));
                                else
                                {
                                    if (tag>5)
                                    {
                                        tag = 1;
                                        walker.setTag(""+1);
                                    }
                                    walker.setSecondBadge(m1stStageBadges.get(walkers_sequences[walker_index][tag+1]));
                                }
                            }
                            // A completed round pays the stage-0 bonus at this walker, and the
                            // next round must be paid for again.
                            boolean isCompl = check1stStageBadges();
                            if (isCompl)
                            {
                                mOptions.put("firstStageWalkerEnergyApplied", false);
                                ArrayList<BonusDropItem> drops = Bonus.makeBonus(String.valueOf(getStageDesc(0).get("bonus"))).apply();
                                ServiceLocator.getBonuses().applyDropItems(drops);
                                ServiceLocator.getMap().showBonuses(drops, walker.position());
                            }
                            // Releases the touch lock only after the update, so touches during the
                            // 400 ms wait are ignored.
                            m1stStageWalkerTouched = false;
                        }
                    });
                }
            }, 400, TimeUnit.MILLISECONDS);

        }
        else
        {
            // Until stage 0 is reached, touches only advertise the stage-0 building, and
            // firstStageBadgeClicked stays unset.
            if (currentStage() == STAGE_PREPARE)
            {
                String title = Game.getStringById(R.string.independence15_0_stage_title);
                String message = Game.getStringById(R.string.independence15_0_stage_text);
                String button = res.getString(R.string.buildItText);
                AlertLayer.OnClickListener oa = new AlertLayer.OnClickListener() {
                    public void onClick() {
                        InfoWindow.show(String.valueOf(getStageDesc(0).get("building")));
                    }
                };

                AlertLayer.showAlert( title, message, button, oa, null, null, null);
                m1stStageWalkerTouched = false;
                return;
            }


            // The intro alert is shown once; from the next touch on, the puzzle runs.
            mOptions.put("firstStageBadgeClicked", true);
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    String title = Game.getStringById(R.string.independence15_1_stage_title);
                    String message = Game.getStringById(R.string.independence15_1_stage_text);
                    String button = Game.getStringById(R.string.buttonOkText);

                    Bitmap icon = null;
                    try {
                        icon = ServiceLocator.getContentService().getImage("icon_alienhead.png");
                    } catch (Exception e) {
                    }
                    AlertLayer a = new AlertLayer( title, message, button, null, null, null, null, false, null);
                    a.setImage( icon);
                }
            });
            m1stStageWalkerTouched = false;
        }
    }

    /**
     * Returns true when every walker's tag equals its target, then gives all walkers fresh
     * sequences around a new pier badge. A target of -1 rebuilds the walkers and returns false. A
     * walker count other than menCount removes the walkers and reruns checkWalkers.
     */
    private boolean check1stStageBadges(){
        for (int idx=0; idx < mFirstStageWalkers.size();idx++)
        {
            if (target_ids[idx] < 0)
            {
                remove1stStageWalkers();
                check1stStageWalkers();
                return false;
            }

            if (AndroidHelpers.getIntValue(mFirstStageWalkers.get(idx).getTag()) != target_ids[idx])
                    return false;
        }
        if ((mFirstStageWalkers != null) && (mFirstStageWalkers.size() == AndroidHelpers.getIntValue(getStageDesc(0).get("menCount")))) {
            int pierBadge = AndroidHelpers.random_int(1, m1stStageBadges.size());
            String firstBadge = m1stStageBadges.get(pierBadge);
            HashMap<String, Object> countBadges = new HashMap<String, Object>();
            int idx=0;
            for (PairWalker walker : mFirstStageWalkers) {
                walker.resetBadgeSwapped();
                setup1stStageWalker(idx, firstBadge, walker, countBadges);
                idx += 1;
            }
        }
        else {
            remove1stStageWalkers();
            checkWalkers();
        }

        return true;
    }

    /**
     * A first-stage walker reported that it should be removed; checkWalkers re-checks the walkers
     * for the current stage.
     */
    private void on1stStageWalkerRemove(){
        checkWalkers();
        Log.v(getClass().getName(), "on1stStageWalkerRemove");
    }

    /**
     * Also drops m1stStageBadges, so a rebuild has to go through check1stStageWalkers.
     */
    private void remove1stStageWalkers()
    {
        PersonController pc = ServiceLocator.getMap().getPersonController();
        for (PairWalker walker : mFirstStageWalkers) {
            walker.removeSelf();
            pc.removeClickablePerson(walker);
        }
        mFirstStageWalkers.clear();
        m1stStageBadges = null;
    }
    
    //-------------------- 2nd stage -----------------------------

    private void removeStage2Walkers()
    {
        PersonController pc = ServiceLocator.getMap().getPersonController();
        for (LinearExchangeWalker walker : mStage2Walker) {
            walker.removeSelf();
            pc.removeClickablePerson(walker);
        }
        mStage2Walker.clear();
    }

    private void addExchangeWalkers(int type, int maxCount) {
        for (int idx=0; idx < maxCount; idx++)
            addExchangeWalker(type, idx);
    }

    /**
     * Returns null when no tracked walker has the tag.
     */
    private LinearExchangeWalker getStage2ChangeWalkerByTag(String tag) {
        for (LinearExchangeWalker walker : mStage2Walker)
            if (walker.getTag().equals(tag))
                return walker;
        return null;
    }

    /**
     * Returns the last entry with this tag, or an empty map when there is none; callers test its
     * size.
     */
    private HashMap<String, Object> getStage2ChangeWalkerResourceByTag(String tag) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        for (HashMap<String, Object> walker_resource : mStage2WalkerResources) {
            if (walker_resource.get("tag").equals(tag))
                result = walker_resource;
        }
        return result;
    }

    /**
     * Creates one exchange walker at the pier for a type and slot. A persisted trade for its tag
     * is restored; otherwise generateResources picks one and it is persisted under changePair.
     * Give walkers use model 21 and the other types pass -1. Returns null when there is no pier,
     * no trade can be generated, or no path is found; in that last case the persisted trade
     * remains for the next attempt.
     */
    private ExchangeWalker addExchangeWalker(int type, int idx) {
        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get( "pier");
        if (pier != null) {
            int walkerModel = -1;
            if (type == ExchangeWalker.TYPE_GIVE)
                walkerModel = 21;
            LinearExchangeWalker walker = new LinearExchangeWalker( pier.getMap(), CGPoint.ccp( pier.coord().x, pier.coord().y), type, necessaryResources(), walkerModel);
            
            String walkerTag = STAGE_2_WALKER_TAG_PREFIX + String.valueOf(type) + "_" + String.valueOf(idx);
            walker.setTag(walkerTag);
            
            HashMap<String, Object> lastResources = getStage2ChangeWalkerResourceByTag(walkerTag);
            if (lastResources.size() > 0)
            {
                int lastResType = AndroidHelpers.getIntValue(lastResources.get("type"));
                String lastResNeed = (String)lastResources.get("need");
                String lastResGive = (String)lastResources.get("give");
                // The restored fields are written directly after construction, replacing what the
                // constructor set.
                walker.mType = lastResType;
                walker.mNeedResource = lastResNeed;
                walker.mGiveResource = lastResGive;
            }
            else
            {
                if (walker.generateResources() == false)
                    return null;
                HashMap<String, Object> resources = new HashMap<String, Object>();
                resources.put("tag", walkerTag);
                resources.put("type", type);
                resources.put("need",walker.mNeedResource);
                resources.put("give",walker.mGiveResource);
                mStage2WalkerResources.add(resources);
                // The first put stores the list in options; later puts store the same list again.
                mOptions.put("changePair", mStage2WalkerResources);
            }

            if( walker.genInitialPath() && walker.step(0.1f)){

                // Types 0, 1 and 2 all show the same UFO badge; any other value gets no badge.
                switch (type) {
                    case 0:
                        walker.setBadge( "badge_ufo.png");
                        break;
                    case 1:
                        walker.setBadge( "badge_ufo.png");
                        break;
                    case 2:
                        walker.setBadge( "badge_ufo.png");
                        break;
                }


                PersonController pc = ServiceLocator.getMap().getPersonController();

                final LinearExchangeWalker _walker = walker;
                walker.setDelegate( new MapTouchDelegate() {

                    @Override
                    public void onTouch() {onStage2WalkerTouch(_walker);}
                    @Override
                    public void onShouldBeRemoved() {onStage2WalkerRemove(_walker);}
                });
                pc.addClickablePerson(walker);
                mStage2Walker.add(walker);

                return walker;
            }else{
                Log.e(getClass().getName(), "could not add walker!");
            }
        }
        return null;
    }

    private boolean checkResForStop(){
        // Always true, so checkSingleWalker always continues.
        return true;
    }

    /**
     * Give runs before take because a take walker is added only while no give walker exists. If
     * the player lacks the necessary resources, a give walker appears and the take walker is
     * skipped.
     */
    private void checkSingleWalker(){
        if (!checkResForStop())
            return;
        checkSingleGiveWalker();
        checkSingleChangeWalker();
        checkSingleTakeWalker();
    }

    private ArrayList<LinearExchangeWalker> getStage2WalkersByType(int type) {
        ArrayList<LinearExchangeWalker> result = new ArrayList<LinearExchangeWalker>();
        for (LinearExchangeWalker walker : mStage2Walker) {
            if (walker.mType == type)
                result.add(walker);
        }
        return result;
    }

    /**
     * Adds at most one give walker, and only while ExchangeWalker.weHaveNecessaryResources is
     * false for the stage-1 necessaryResources list.
     */
    private void checkSingleGiveWalker() {
        ArrayList<LinearExchangeWalker> giveWalkers = getStage2WalkersByType(ExchangeWalker.TYPE_GIVE);
        if ((giveWalkers.size() < 1) && (ExchangeWalker.weHaveNecessaryResources(necessaryResources()) == false))
            addExchangeWalker(ExchangeWalker.TYPE_GIVE, 0);
    }

    /**
     * Adds at most one take walker, and only when no give walker exists.
     */
    private void checkSingleTakeWalker(){
        int takeCount = getStage2WalkersByType(ExchangeWalker.TYPE_TAKE).size();
        int giveCount = getStage2WalkersByType(ExchangeWalker.TYPE_GIVE).size();
        if ((takeCount < 1) && (giveCount == 0))
            addExchangeWalker(ExchangeWalker.TYPE_TAKE, 0);
    }

    /**
     * Fills each of the three change slots whose tagged walker is missing.
     */
    private void checkSingleChangeWalker(){
        for (int idx = 0; idx < MAX_STAGE_2_CHANGE_WALKER; idx++)
        {
            String walkerTag = STAGE_2_WALKER_TAG_PREFIX + String.valueOf(ExchangeWalker.TYPE_CHANGE) + "_" + String.valueOf(idx);
            LinearExchangeWalker changeWalker = getStage2ChangeWalkerByTag(walkerTag);
            if (changeWalker == null)
                addExchangeWalker(ExchangeWalker.TYPE_CHANGE, idx);
        }
    }

    /**
     * The give walker asks only for energy. OK charges the configured energy, adds one of its give
     * resource, removes the walker and may add a take walker, then grants the optional giveBonus.
     * The additional resources are listed in the window only.
     */
    private void onStage2GiveWalkerTouch(final LinearExchangeWalker walker) {
        HashMap<String, Object> give = giveWalkerConfig();

        ArrayList<HashMap<String, Object>> needArr = (ArrayList<HashMap<String, Object>>)give.get("needResource");
        ArrayList<HashMap<String, Object>> taskResources = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> default_need = new HashMap<String, Object>();
        for (HashMap<String, Object> res:needArr) {
            default_need.put("name", (String)res.get("name"));
            taskResources.add(default_need);
        }

        ArrayList<String> giveAdditionalResources;
        if (give.containsKey("giveAdditionalResources"))
            giveAdditionalResources = (ArrayList<String>)give.get("giveAdditionalResources");
        else
            giveAdditionalResources = new ArrayList<String>();

        ArrayList<HashMap<String, Object>> additionalInfo = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("name", walker.mGiveResource);
        additionalInfo.add(info);
        for (String res:giveAdditionalResources)
        {
            HashMap<String, Object> res_info = new HashMap<String, Object>();
            res_info.put("name", res);
            additionalInfo.add(res_info);
        }

        // The configured energy is positive and applied negated.
        final int energy = AndroidHelpers.getIntValue(give.get("energy"));
        final HashMap<String, Object> _give = give;
        ExchangeWalkerWindow.show(new ArrayList<HashMap<String, Object>>(), additionalInfo, new ExchangeWalkerWindow.ExchangeWindowDelegate() {
            @Override
            public void onDeny() {}

            @Override
            public void onOk() {
                if (!ServiceLocator.getProfileState().canApplyEnergy(-energy)) {
                    WindowUtils.showNotEnoughActionEnergyAlert();
                }else {
                    ServiceLocator.getProfileState().applyEnergy(-energy);
                    mResManager.addResource(walker.mGiveResource, 1L);
                    removeStage2Walker(walker);
                    checkSingleTakeWalker();
                    ServiceLocator.getMap().showClickableDrop(1, "resource", walker.mGiveResource, walker.position());
                    if (_give.containsKey("giveBonus"))
                    {
                        String bonus_name = (String)_give.get("giveBonus");
                        ArrayList<BonusDropItem> drops = Bonus.makeBonus(bonus_name).apply();
                        ServiceLocator.getBonuses().applyDropItems(drops);
                        ServiceLocator.getMap().showBonuses(drops, walker.position());
                    }
                }
            }

            @Override
            public void onClose() {}
        }
        , Game.getStringById(R.string.independence15_2_stage_walker_title)
        , Game.getStringById(R.string.independence15_2_stage_walker_give_text)
        , "badge_ufo_large.png"
        , Game.getStringById(R.string.buttonOkText)
        , "action_energy_drop.png"
        , String.valueOf(energy)
        , null //cancel text
        , null //cancel icon
        , null); //cancel subtitle

    }

    /**
     * A change walker trades one need resource for one give resource, plus energy. Deny also costs
     * energy and removes the walker without a trade. Both paths then refill the change slots and
     * may add a take walker.
     */
    private void onStage2ChangeWalkerTouch(final LinearExchangeWalker walker)
    {
        ArrayList<HashMap<String, Object>> exchange = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("name", walker.mNeedResource);
        item.put("count", 1);
        exchange.add(item);
        ArrayList<HashMap<String, Object>> additionalInfo = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("name", walker.mGiveResource);
        additionalInfo.add(info);

        final HashMap<String, Object> cw = changeWalkerConfig();
        ArrayList<String> giveAdditionalResources;
        if (cw.containsKey("giveAdditionalResources"))
            giveAdditionalResources = (ArrayList<String>)cw.get("giveAdditionalResources");
        else
            giveAdditionalResources = new ArrayList<String>();
        for (String res:giveAdditionalResources)
        {
            HashMap<String, Object> res_info = new HashMap<String, Object>();
            res_info.put("name", res);
            additionalInfo.add(res_info);
        }

        final int energy = AndroidHelpers.getIntValue(cw.get("energy"));
        String firstStageTemplate = "independence15_2_stage_walker_change_text_";
        Random r = new Random();
        // Picks text variant 1 or 2 by name, for example
        // independence15_2_stage_walker_change_text_2.
        String nextStage = firstStageTemplate + String.valueOf(r.nextInt(2)+1);

        ExchangeWalkerWindow.show(exchange, additionalInfo, new ExchangeWalkerWindow.ExchangeWindowDelegate() {

            @Override
            public void onOk() {
                // The resource is checked before energy, so a player lacking both sees only the
                // resource alert.
                if (!mResManager.canApplyResource(walker.mNeedResource, 1)) {
                    String title = Game.getStringById(R.string.warningTitleText);
                    String message = Game.getStringById(R.string.exchange_walker_not_resources_text);
                    String ok = Game.getStringById(R.string.buttonOkText);
                    AlertLayer.showAlert(title, message, ok, null, null, null);
                }else {
                    if (!ServiceLocator.getProfileState().canApplyEnergy(-energy)) {
                        WindowUtils.showNotEnoughActionEnergyAlert();
                    }else {
                        ServiceLocator.getProfileState().applyEnergy(-energy);
                        mResManager.applyResource(walker.mNeedResource, 1L);
                        mResManager.addResource(walker.mGiveResource, 1L);
                        // Removal drops the persisted trade, so the refill that follows generates
                        // a new trade for the freed slot.
                        removeStage2Walker(walker);
                        checkSingleChangeWalker();
                        checkSingleTakeWalker();
                        ServiceLocator.getMap().showClickableDrop(1, "resource", walker.mGiveResource, walker.position());
                        if (cw.containsKey("giveBonus"))
                        {
                            String bonus_name = (String)cw.get("giveBonus");
                            ArrayList<BonusDropItem> drops = Bonus.makeBonus(bonus_name).apply();
                            ServiceLocator.getBonuses().applyDropItems(drops);
                            ServiceLocator.getMap().showBonuses(drops, walker.position());
                        }
                    }
                }
            }

            @Override
            public void onDeny() {
                if (!ServiceLocator.getProfileState().canApplyEnergy(-energy)) {
                    WindowUtils.showNotEnoughActionEnergyAlert();
                }else {
                    ServiceLocator.getProfileState().applyEnergy(-energy);
                    removeStage2Walker(walker);
                    checkSingleChangeWalker();
                    checkSingleTakeWalker();
                }
            }

            @Override
            public void onClose() {}
        }
        , Game.getStringById(R.string.independence15_2_stage_walker_title)
        , Game.getStringById(nextStage)
        , "badge_ufo_large.png"
        , Game.getStringById(R.string.buttonOkText)
        , "action_energy_drop.png"
        , String.valueOf(energy) //OK cost
        , Game.getStringById(R.string.disagreeText)//cancel text
        , "action_energy_drop.png"//cancel icon
        , String.valueOf(energy)); //cancel subtitle
    }

    /**
     * A take walker costs one need resource and energy and gives back only the optional bonus.
     * Afterwards a give walker may appear and the change slots are refilled. Deny does nothing and
     * leaves the walker in place.
     */
    private void onStage2TakeWalkerTouch(final LinearExchangeWalker walker) {
        ArrayList<HashMap<String, Object>> exchange = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("name", walker.mNeedResource);
        item.put("count", 1);
        exchange.add(item);

        final HashMap<String, Object> take = takeWalkerConfig();

        ArrayList<String> giveAdditionalResources;
        if (take.containsKey("giveAdditionalResources"))
            giveAdditionalResources = (ArrayList<String>)take.get("giveAdditionalResources");
        else
            giveAdditionalResources = new ArrayList<String>();
        ArrayList<HashMap<String, Object>> additionalInfo = new ArrayList<HashMap<String, Object>>();
        for (String add_give:giveAdditionalResources)
        {
            HashMap<String, Object> info = new HashMap<String, Object>();
            info.put("name", add_give);
            additionalInfo.add(info);
        }

        final int energy = AndroidHelpers.getIntValue(take.get("energy"));

        ArrayList<String> additionalIcons = new ArrayList<String>();
        // Extra icon shown in the window only.
        additionalIcons.add("alien_walker_take_weapon_icon.png");

        ExchangeWalkerWindow.show(exchange, additionalInfo, additionalIcons, new ExchangeWalkerWindow.ExchangeWindowDelegate() {
            @Override
            public void onOk() {
                if (!mResManager.canApplyResource(walker.mNeedResource, 1)) {
                    String title = Game.getStringById(R.string.warningTitleText);
                    String message = Game.getStringById(R.string.exchange_walker_not_resources_text);
                    String ok = Game.getStringById(R.string.buttonOkText);
                    AlertLayer.showAlert(title, message, ok, null, null, null);
                }else {
                    if (!ServiceLocator.getProfileState().canApplyEnergy(-energy)) {
                        WindowUtils.showNotEnoughActionEnergyAlert();
                    }else {
                        ServiceLocator.getProfileState().applyEnergy(-energy);
                        mResManager.applyResource(walker.mNeedResource, 1L);
                        removeStage2Walker(walker);
                        checkSingleGiveWalker();
                        checkSingleChangeWalker();
                        if (take.containsKey("giveBonus"))
                        {
                            String bonus_name = (String)take.get("giveBonus");
                            ArrayList<BonusDropItem> drops = Bonus.makeBonus(bonus_name).apply();
                            ServiceLocator.getBonuses().applyDropItems(drops);
                            ServiceLocator.getMap().showBonuses(drops, walker.position());
                        }
                    }
                }
            }

            @Override
            public void onDeny() { }

            @Override
            public void onClose() {}
        }
        , Game.getStringById(R.string.independence15_2_stage_walker_title)
        , Game.getStringById(R.string.independence15_2_stage_walker_take_text)
        , "badge_ufo_large.png"
        , Game.getStringById(R.string.buttonOkText)
        , "action_energy_drop.png"
        , String.valueOf(energy) //OK cost
        , null //cancel text
        , null //cancel icon
        , null); //cancel subtitle
    }

    /**
     * The first touch of any exchange walker shows an explanatory alert and handles the walker
     * only from its OK. The flag is set right after the alert is shown, so later touches go
     * straight through.
     */
    private void onStage2WalkerTouch(final LinearExchangeWalker walker) {
        if(AndroidHelpers.getBooleanValue(mOptions.get("singleWalkerFirstTouch")) == false){
            AlertSingleLayer.OnClickListener oa = new AlertSingleLayer.OnClickListener() {
                @Override
                public void onClick() {
                    onStage2WalkerRealTouch(walker);
                }
            };
            stage2WalkerFirstClick(oa);
        }else {
            onStage2WalkerRealTouch(walker);
        }
    }

    /**
     * Dispatches on the walker's current mType, which may be a restored value.
     */
    private void onStage2WalkerRealTouch(LinearExchangeWalker walker) {
        switch (walker.mType){
            case ExchangeWalker.TYPE_GIVE:
                onStage2GiveWalkerTouch(walker);
                break;
            case ExchangeWalker.TYPE_CHANGE:
                onStage2ChangeWalkerTouch(walker);
                break;
            case ExchangeWalker.TYPE_TAKE:
                onStage2TakeWalkerTouch(walker);
                break;
        }
    }

    private void stage2WalkerFirstClick(AlertSingleLayer.OnClickListener oa)
    {
        String title = Game.getStringById(R.string.independence15_2_stage_walker_first_click_title);
        String msg = Game.getStringById(R.string.independence15_2_stage_walker_first_click_text);
        String button = Game.getStringById(R.string.buttonOkText);
        AlertSingleLayer.showAlert( title, msg, button, oa, null, null);
        mOptions.put("singleWalkerFirstTouch", true);
    }

    /**
     * The walker left on its own. Bookkeeping runs only if it is still tracked, and that drops its
     * persisted trade; no replacement is requested here.
     */
    private void onStage2WalkerRemove(LinearExchangeWalker walker){
        walker.onWalkerRemove();
        if (mStage2Walker.contains(walker))
            removeStage2Walker(walker);
    }


    /**
     * Removes the walker from the map, the list, the persisted trades and the clickable set.
     */
    private void removeStage2Walker(LinearExchangeWalker walker) {
        walker.removeSelf();
        mStage2Walker.remove(walker);
        removeStage2WalkerResourceByTag(walker.getTag());
        ServiceLocator.getMap().getPersonController().removeClickablePerson(walker);
    }

    /**
     * Removes only the last matching entry, so at most one entry per call.
     */
    private void removeStage2WalkerResourceByTag(String tag) {
        HashMap<String, Object> toRemove = null;
        for (HashMap<String, Object> walker_resource : mStage2WalkerResources) {
            if (tag.equals((String)walker_resource.get("tag")))
                toRemove = walker_resource;
        }
        if(toRemove != null)
            mStage2WalkerResources.remove(toRemove);
    }

    /**
     * Exchange walker settings live under exchangeWalker in the stage-1 description. Its
     * giveWalker, changeWalker and takeWalker sub-maps hold energy, giveBonus and
     * giveAdditionalResources.
     */
    private HashMap<String, Object> getExchangeConfig(){
        return (HashMap<String, Object>)getStageDesc(1).get("exchangeWalker");
    }

    private HashMap<String, Object> giveWalkerConfig(){
        return (HashMap<String, Object>)getExchangeConfig().get("giveWalker");
    }

    private HashMap<String, Object> changeWalkerConfig(){
        return (HashMap<String, Object>)getExchangeConfig().get("changeWalker");
    }

    private HashMap<String, Object> takeWalkerConfig(){
        return (HashMap<String, Object>)getExchangeConfig().get("takeWalker");
    }

    /**
     * Resources whose absence lets a give walker appear.
     */
    private ArrayList<String> necessaryResources(){
        return (ArrayList<String>)getStageDesc(1).get("necessaryResources");
    }

    private ArrayList<HashMap<String, Object>> resourcesForStopWalkerAdd(){
        return (ArrayList<HashMap<String, Object>>)getStageDesc(1).get("resourcesForStop");
    }

    //-------------------- 3rd stage -----------------------------
    private String getBossId(){
        HashMap<String, Object> stageDesc = getStageDesc(2);
        return (String)stageDesc.get("boss_id");
    }

    /**
     * Takes every weapon walker off the map without removal effects and forgets all of them.
     */
    private void removeAllWeaponWalkers()
    {
        PersonController pc = ServiceLocator.getMap().getPersonController();
        for (MapTouchStaff walker: mWeaponWalkers)
            pc.removeVisitorWithoutEffect( walker);
        mWeaponWalkers.clear();
    }

    /**
     * Opens the helper window for a weapon walker. OK first checks each resource charge and the
     * energy; a shortfall opens a purchase slider or the energy alert and returns false. Otherwise
     * it applies the charges, counts the achievement, grants the walker bonus at the sprite's
     * centre, removes the walker and schedules the next one.
     */
    private void onWeaponWalkerClick(final MapTouchStaff _walker) {

        String title = Game.getStringById((String)mWalkersOptions.get(BossBattleEventHandler.WALKER_TITLE));
        String text = Game.getStringById((String)mWalkersOptions.get(BossBattleEventHandler.WALKER_TEXT));
        String walkerImage = (String)mWalkersOptions.get(BossBattleEventHandler.WALKER_IMAGE);
        final ArrayList<HashMap<String,Object>> resCharge = (ArrayList<HashMap<String,Object>>)mWalkersOptions.get(BossBattleEventHandler.WALKER_RES_CHARGE);
        final int energyCharge = AndroidHelpers.getIntValue(mWalkersOptions.get(BossBattleEventHandler.WALKER_ENERGY_CHARGE));
        TouristWindow.showTouristHelper(title, walkerImage, text, 0, 0, 0, resCharge, energyCharge, new TouristWindow.TouristWindowDelegate() {
            @Override
            public boolean onOk() {

                if (resCharge != null) {
                    ResourceManager res_manager = ServiceLocator.getProfileState().getResourceManager();
                    for (int i =0; i<resCharge.size();i++)
                    {
                        HashMap<String, Object> res = resCharge.get(i);
                        int res_count = AndroidHelpers.getIntValue(res.get(BossBattleEventHandler.WALKER_RES_COUNT));
                        String res_name = (String)res.get(BossBattleEventHandler.WALKER_RES_NAME);
                        if( !res_manager.canApplyResource( res_name, res_count))
                        {
                            // Charges are stored as negative counts. With count -5 and 2 owned,
                            // -(-5) - 2 gives 3 missing, capped at what
                            // getMaxResourceCountDueThePrice allows for the resource's money2
                            // price.
                            int count = (int)(-res_count - res_manager.resourceCount( res_name));

                            int maxAmount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(StaticInfo.getResourceMoney2Cost( res_name));
                            if( count > maxAmount) {
                                count = maxAmount;
                            }
                            SliderWindow.show( res_name, StaticInfo.getResourceMoney2Cost( res_name), count, count);
                            return false;
                        }
                    }
                }
                // A zero energy charge skips the energy check.
                if (energyCharge > 0 && !ServiceLocator.getProfileState().canApplyEnergy(-energyCharge)) {
                    WindowUtils.showNotEnoughActionEnergyAlert();
                    return false;
                }

                if (resCharge != null) {
                    for (int i =0; i<resCharge.size();i++)
                    {
                        HashMap<String, Object> res = resCharge.get(i);
                        String res_name = (String)res.get(BossBattleEventHandler.WALKER_RES_NAME);
                        int res_count = AndroidHelpers.getIntValue(res.get(BossBattleEventHandler.WALKER_RES_COUNT));
                        // Adding the negative count deducts the charge.
                        ServiceLocator.getProfileState().getResourceManager().addResource(res_name, res_count);
                    }
                }
                ServiceLocator.getProfileState().applyEnergy(-energyCharge);

                String countName = (String)mWalkersOptions.get(BossBattleEventHandler.WALKER_COUNTER);
                if(countName!=null){
                    AchievementsLogic.sharedLogic().addValue( 1L, countName);
                }

                // The walker bonus is applied through the bonuses service, with the name under
                // WALKER_COUNTER_STEEL_RND as the second argument; the resulting drops are what
                // gets shown.
                Bonus receivedBonus = Bonus.makeBonus(((String)mWalkersOptions.get(BossBattleEventHandler.WALKER_BONUS)));
                String bonus_name = (String)mWalkersOptions.get(BossBattleEventHandler.WALKER_COUNTER_STEEL_RND);
                ArrayList<BonusDropItem> drops = ServiceLocator.getBonuses().applyBonus(receivedBonus, bonus_name);

                CGPoint coord = _walker.position();
                CGSize size = _walker.getSprite().getContentSize();
                // Centres the bonus drop on the sprite by adding half its content size to its
                // position.
                coord = CGPoint.ccp( coord.x + size.width / 2, coord.y + size.height / 2);

                ServiceLocator.getMap().showBonuses( drops, coord);
                ServiceLocator.getMap().getPersonController().removeVisitorWithoutEffect(_walker);
                mWeaponWalkers.remove(_walker);
                // Schedules a replacement while the walker count is below the configured total.
                checkWeaponWalkers();
                return true;
            }

            @Override
            public boolean onCancel() {

                return true;
            }
        });
    }


    /**
     * Schedules one weapon walker after the appear interval, in seconds. It does so only when the
     * boss exists and is ready or fighting, the stage is 2, the player is not a guest, the first
     * map is shown, and fewer walkers exist than WALKER_TOTAL_COUNT. Each added walker calls this
     * method again, so walkers chain up to the total.
     */
    private void checkWeaponWalkers(){
        Boss boss = ServiceLocator.getProfileState().getBossManager().getBossById(mBossId);
        if (boss != null  && (currentStage() == 2) && ((boss.status() == Boss.BOSS_STATUS_READY) || (boss.status() == Boss.BOSS_STATUS_FIGHT)))
            if (!ServiceLocator.getGameService().isGuestMode() && (ServiceLocator.getGameService().getCurrentMapIndex() == 0)) {
                final int total = AndroidHelpers.getIntValue(mWalkersOptions.get(BossBattleEventHandler.WALKER_TOTAL_COUNT));
                if (total - mWeaponWalkers.size() > 0) {
                    int interval = AndroidHelpers.getIntValue(mWalkersOptions.get(BossBattleEventHandler.WALKER_APPEAR_INTERVAL));
                    // Only the first scheduling counts time already passed since the last walker
                    // left. With interval 60, last removal at 1000 s and now 1030 s, the delay is
                    // 30 s, floored at 0. Later calls use the full interval.
                    if (mVisitorsAddExecutor == null) {
                        mVisitorsAddExecutor = new ScheduledThreadPoolExecutor(1);
                        if (mOptions.containsKey("lastWalkerRemoveTime")) {
                            interval = (int) (AndroidHelpers.getDoubleValue(mOptions.get("lastWalkerRemoveTime")) + interval - System.currentTimeMillis()/1000);
                            Log.v("stamp",String.valueOf(interval));
                            if (interval < 0)
                                interval = 0;
                        }
                    }
                    mVisitorsAddExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {

                            CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    // Rechecked on the GL thread because several scheduled tasks
                                    // may be pending and the walker count can change meanwhile.
                                    if (total - mWeaponWalkers.size() > 0){
                                        addWeaponWalker();
                                    }
                                }

                            });


                        }
                    }, interval, TimeUnit.SECONDS);

                }
            }
    }

    /**
     * Creates a weapon walker at the pier coordinate that walks the road from the pier to admin;
     * without a pier or a path nothing is added. Touching the walker opens the helper window, and
     * reaching the end of the path removes it. Both record the time, in seconds, that
     * checkWeaponWalkers uses.
     */
    public void addWeaponWalker(){
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        PierBuilding pier = (PierBuilding)buildings.get( "pier");
        Building bld = buildings.get( "admin");
        if (pier != null) {
            int walkerModelId = AndroidHelpers.getIntValue(mWalkersOptions.get(BossBattleEventHandler.WALKER_MODEL));
            MapTouchStaff walker = new MapTouchStaff( pier.getMap(), Constants.PIER_COORD, false, walkerModelId);

            RoadPath path = pier.getMap().findPathFrom( pier, bld, 1);
            if (path != null) {
                walker.setPath( path);
                if( walker.step(0.1f)){

                    walker.setBadge(mWalkersBadgeIcon);
                    final PersonController pc = ServiceLocator.getMap().getPersonController();
                    final MapTouchStaff _walker = walker;
                    walker.setDelegate( new MapTouchDelegate() {
                        @Override
                        public void onTouch() {
                            onWeaponWalkerClick( _walker );
                            // Recorded at touch time, whether or not the window's OK follows.
                            mOptions.put("lastWalkerRemoveTime", new Double(System.currentTimeMillis()/1000L));
                        }
                        @Override
                        public void onShouldBeRemoved() {
                            mWeaponWalkers.remove( _walker );
                            pc.removeVisitorWithoutEffect(_walker);
                            mOptions.put("lastWalkerRemoveTime", new Double(System.currentTimeMillis()/1000L));
                            checkWeaponWalkers();
                        }
                    });
                    pc.addVisitor(  walker);
                    mWeaponWalkers.add( walker);
                    // Chains the next arrival while the count is below the total.
                    checkWeaponWalkers();
                }else{
                    Log.e(getClass().getName(), "could not add walker!");
                }
            }
        }
    }

    @Override
    public String iconName()
    {
        // Fixed icon for the event button.
        return "events/event_easter.png";
    }

    @Override
    public String type()
    {
        return eventType;
    }

}
