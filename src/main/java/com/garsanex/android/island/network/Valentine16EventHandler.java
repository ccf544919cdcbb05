/*
 * Runs the "vd16" seasonal event on the island map. Activation clears leftover resources from
 * "vd15" once, registers observers for map load, island unload and building completion, and
 * rebuilds stage progress from the stage buildings the player owns. Stage progress, reward status
 * and per-type walker counters all live in the shared mOptions map, so moveToStage, currentStage
 * and the walker counters read and write the same keys. The prepare stage and stages 1 and 3 use a
 * pair-badge walker system that grants bonuses on click. Stage 2 spawns exchange walkers from the
 * pier that trade resources and energy through an exchange window.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.persons.ExchangeWalker;
import com.garsanex.android.island.persons.PairBadgeWalkerSystem;
import com.garsanex.android.island.persons.PairWalker;
import com.garsanex.android.island.services.MapService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.WarehouseService;
import com.garsanex.android.island.ui.ExchangeWalkerWindow;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.Thanksgiving14Window;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

/**
 * Event handler whose lifecycle is driven by setStatus; every stage rule is read from the static
 * "vd16" description rather than hard-coded.
 */
public class Valentine16EventHandler extends EventHandler implements EventHandlerInterface
{
    /**
     * Key used to fetch this event's description from StaticInfo.events() and passed to the event
     * window.
     */
    public static final String sEventType = "vd16";
    /**
     * Resolved once at class load; holds "stages", "reward_building", "badges", "backBadge" and
     * "removeResources", and every stage lookup below reads it.
     */
    public static HashMap<String, Object> sEventDesc = (HashMap<String, Object>)StaticInfo.events().get(sEventType);

    private NotificationObserver mMapLoadedObserver;
    private NotificationObserver mIslandUnloadingObserver;
    private NotificationObserver mBuildingBuiltObserver;
    private NotificationObserver mBuildingPlacedObserver;

    /**
     * STAGE_INVALID is what stageForBuilding returns when no stage names the building;
     * STAGE_PREPARE is what currentStage returns while no "currentStage" option is stored.
     */
    public static final int STAGE_INVALID = -2;
    public static final int STAGE_PREPARE = -1;

    /**
     * Stage constants double as indexes into the "stages" list, so STAGE_2 reads the second stage
     * entry.
     */
    public static final int STAGE_1 = 0;
    public static final int STAGE_2 = 1;
    public static final int STAGE_3 = 2;

    /**
     * Built lazily by check1StageWalkers and shared by the prepare stage, stage 1 and stage 3;
     * remove1StageWalkers nulls it so the next check builds a fresh one.
     */
    private PairBadgeWalkerSystem m1StageWalkerSystem;
    /**
     * Live stage-2 walkers; the "activeWalkersCount"+type counters in mOptions must move in step
     * with this list, which removeSingleWalker and addExchangeWalker both do.
     */
    private ArrayList<ExchangeWalker> mExchangeWalkers;

    /**
     * Target count of change walkers; with 4 active, checkSingleChangeWalkers adds 2.
     */
    private static int MAX_CHANGEWALKER = 6;

    /**
     * Used by the exchange windows to check, take and add single units of a resource.
     */
    private ResourceManager mResManager;

    /**
     * Single-thread executor created on demand by getExecutor and discarded by stopExecutor.
     */
    private ScheduledThreadPoolExecutor mExecutor;

    public Valentine16EventHandler(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
        mResManager = ServiceLocator.getProfileState().getResourceManager();
    }

    public HashMap<String, Object> options()
    {
        return mOptions;
    }

    /**
     * Active status sets up cleanup, observers and walkers; completed, expired and remove-old
     * statuses tear everything down; any other status does nothing.
     */
    public void setStatus(int status)
    {
        if (status == Event.EVENT_STATUS_ACTIVE)
        {
            // The flag, matched exactly under the key as written, makes the "vd15" cleanup run
            // once for these options instead of on every activation.
            if (!AndroidHelpers.getBooleanValue(mOptions.get("oldResoucesRemoved")))
            {
                // Assumes the "vd15" description and its "removeResources" list are present.
                HashMap<String, Object> prevEventDesc = (HashMap<String, Object>)StaticInfo.events().get("vd15");
                ArrayList<String> removableResources = (ArrayList<String>)prevEventDesc.get("removeResources");
                ServiceLocator.getProfileState().getResourceManager().removeResourcesFromWarehouse(removableResources);
                mOptions.put("oldResoucesRemoved", true);
            }

            // Each map load rebuilds options, badge and walkers, then sets special flag 2 on the
            // game service.
            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded")
            {
                @Override
                public void onMessage(Object object, Object data)
                {
                    Valentine16EventHandler.this.start();
                    ServiceLocator.getGameService().setSpecialFlags(2);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

            // Before another island loads, walkers and the executor are dropped so nothing from
            // this map stays registered.
            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading")
            {
                @Override
                public void onMessage(Object object, Object data)
                {
                    Valentine16EventHandler.this.stopExecutor();
                    Valentine16EventHandler.this.removeAllWalkers();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);

            // Completed buildings are forwarded so the event can advance stages and record the
            // reward building.
            mBuildingBuiltObserver = new NotificationObserver("NotifyBuildingBuilt")
            {
                public void onMessage(Object object, Object data)
                {
                    Valentine16EventHandler.this.onBuildingBuilt((Building)data);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mBuildingBuiltObserver);

            // Starts at once as well, rather than waiting for the next map-load notification.
            start();
        }
        else if (status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT)
        {
            stop();
        }
    }

    public void iconAction()
    {
        showEventWindow();
    }

    /**
     * Guest mode shows nothing; otherwise the remaining time is event end minus now, e.g. end 1000
     * and now 400 give 600.
     */
    private void showEventWindow()
    {
        if (!ServiceLocator.getGameService().isGuestMode())
        {
            int eventTimeLeft = (int) (long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic());
            Thanksgiving14Window.show(eventTimeLeft, sEventType);
        }
    }

    /**
     * loadOptions must run first: it stores the current stage that addWalkers and
     * checkStageWalkers read to decide which walkers to create.
     */
    private void start()
    {
        loadOptions();
        showPierUI();
        addWalkers();
    }

    /**
     * Reverses start and setStatus: walkers, pier badge and executor go, this event's own
     * resources are cleared when the description lists any, and all three observers are
     * unregistered.
     */
    private void stop()
    {
        removeAllWalkers();
        removePierUI();
        stopExecutor();
        if (removableResources() != null)
        {
            ServiceLocator.getProfileState().getResourceManager().removeResourcesFromWarehouse(removableResources());
        }
        NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
        NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
        NotificationCenter.defaultCenter().removeObserver(mBuildingBuiltObserver);
    }

    /**
     * Rebuilds stage progress from buildings found in the warehouse or on the map, then picks the
     * starting stage through moveToStage.
     */
    private void loadOptions()
    {
        MapService map = ServiceLocator.getMap();
        WarehouseService warehouse = ServiceLocator.getWarehouse();

        ArrayList<HashMap<String,Object>> stages = (ArrayList<HashMap<String, Object>>) sEventDesc.get("stages");
        String rewardBuildingName = (String)sEventDesc.get("reward_building");

        // A failed count prints its stack trace and leaves the count at 0, so the reward counts as
        // not taken.
        int rewardBC = 0;
        try
        {
            rewardBC = warehouse.countBuildingsByName(rewardBuildingName) + map.countBuildingsByName(rewardBuildingName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        boolean rewardBuildingTaken = rewardBC > 0;

        //check stages
        int stagesCount = stagesCount();
        // Owning stage i's building marks the stage before it as completed: with stages [a, b, c],
        // owning a sets "stage_prepare_completed" and owning b sets "stage_0_completed". Flags are
        // only added here, never cleared.
        for (int i = 0; i < stagesCount; i++)
        {

            HashMap<String,Object> stageMap = stages.get(i);
            // String.valueOf turns a missing "building" entry into the text "null", which no real
            // building name is expected to match.
            String bName = String.valueOf(stageMap.get("building"));

            int bc = 0;
            try
            {
                bc = warehouse.countBuildingsByName(bName) + map.countBuildingsByName(bName);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (bc > 0)
            {
                if (i == 0)
                {
                    mOptions.put("stage_prepare_completed", true);
                }
                else
                {
                    mOptions.put("stage_" + (i - 1) + "_completed", true);
                }
            }
        }
        mOptions.put("rewardBuildingTaken", rewardBuildingTaken);

        //default prepare stage if nothing found
        if (mOptions.containsKey("stage_prepare_completed"))
        {
            moveToStage(0, true);
        }
        else
        {
            moveToStage(STAGE_PREPARE, true);
        }

    }

    /**
     * Returns null when the description has no "removeResources", which stop checks before using
     * it.
     */
    private ArrayList<String> removableResources()
    {
        return (ArrayList<String>)sEventDesc.get("removeResources");
    }

    /**
     * shutdownNow interrupts a running task and drops queued ones; any exception is swallowed, and
     * the field is cleared only if the shutdown call returned normally.
     */
    private void stopExecutor()
    {
        if (mExecutor != null)
        {
            try
            {
                mExecutor.shutdownNow();
                mExecutor = null;
            }
            catch (Exception e)
            {
            }
        }
    }

    private ScheduledThreadPoolExecutor getExecutor()
    {
        if (mExecutor == null)
        {
            mExecutor = new ScheduledThreadPoolExecutor(1);
        }
        return mExecutor;
    }

    /**
     * Moves the event forward only: a building for a stage at or below the current one is ignored.
     * For example, the current stage is -1 and the stage-0 building completes, so moveToStage(0)
     * runs and may skip further over completed flags.
     */
    private void onBuildingBuilt(Building building)
    {
        int stageNum = stageForBuilding(building.name());
        int curStage = currentStage();

        //move to the next stage
        if (stageNum != STAGE_INVALID && stageNum > curStage)
        {
            moveToStage(stageNum, true);
        }

        // The reward flag is set here and in onPlaceBuilding, and nothing in this handler clears
        // it.
        if (building.name().equals(String.valueOf(sEventDesc.get("reward_building"))))
        {
            mOptions.put("rewardBuildingTaken", true);
        }
    }

    /**
     * Acts only when the context reports placed true and state 2; the null checks come first so
     * neither Boolean nor Integer is unboxed from null.
     */
    private void onPlaceBuilding(HashMap<String, Object> context)
    {
        Boolean placed = (Boolean)context.get("placed");
        Integer state = (Integer)context.get("state");
        if (placed == null || !placed || state == null || state != 2)
        {
            return;
        }

        String buildingName = ((Building) context.get("building")).name();
        int curStage = currentStage();
        int stageNum = stageForBuilding(buildingName);

        //in the prepare stage only buildings of later stages move the event on
        boolean shouldMove = !(curStage == STAGE_PREPARE && stageNum <= STAGE_1);
        //build stage building, move to it and update walkers
        if (shouldMove && stageNum != STAGE_INVALID && stageNum > curStage)
        {
            moveToStage(stageNum, true);
        }

        if (buildingName.equals(String.valueOf(sEventDesc.get("reward_building"))))
        {
            mOptions.put("rewardBuildingTaken", true);
        }
    }

    //the last stage building has index = size-1
    private int stageForBuilding(String buildingName)
    {
        // STAGE_INVALID is returned when no stage names the building.
        int stageBuildingIndex = STAGE_INVALID;
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)sEventDesc.get("stages");
        // Scanning from the end means that when two stages share a building name, the higher stage
        // index wins.
        for (int i = stages.size() - 1; i >= 0; i--)
        {
            HashMap<String, Object> stageDesc = stages.get(i);
            if (buildingName.equals(stageDesc.get("building")))
            {
                stageBuildingIndex = i;
                break;
            }
        }
        return stageBuildingIndex;
    }

    /**
     * Starts at index and steps past each consecutive "stage_i_completed" flag, stopping at the
     * first missing one and never going beyond the last stage. With index 0 and flags for 0 and 1
     * set, the new stage is 2. An index past the list leaves everything unchanged.
     */
    public void moveToStage(int index, boolean shouldUpdateWalkers)
    {
        ArrayList<HashMap<String,Object>> stages = (ArrayList<HashMap<String,Object>>)sEventDesc.get("stages");
        int newStage = index;
        // The bound size-1 caps newStage at the last stage index when the walk starts inside the
        // list.
        for (int i = index; i < stages.size() - 1; i++)
        {
            if (mOptions.containsKey("stage_"+i+"_completed"))
            {
                newStage++;
            }
            else
            {
                break;
            }
        }
        if (newStage < stages.size())
        {
            mOptions.put("currentStage", newStage);
            // Old stage walkers are always dropped before new ones are added, so stages never mix
            // walker kinds; passing false leaves the map without stage walkers.
            removeAllStageWalkers();
            if (shouldUpdateWalkers)
            {
                checkStageWalkers();
            }
        }
    }

    public int currentStage()
    {
        // A missing "currentStage" means no stage was stored yet, which is treated as the prepare
        // stage.
        Integer stageNum = (Integer)mOptions.get("currentStage");
        if (stageNum == null)
        {
            return STAGE_PREPARE;
        }
        return stageNum;
    }

    /**
     * Clears any existing walkers, then adds walkers only on map index 0; when checkBuildingsDone
     * already settled the stage it returns true and no walkers are added here.
     */
    private void addWalkers()
    {
        removeAllWalkers();
        if (ServiceLocator.getGameService().getCurrentMapIndex() != 0)
        {
            return;
        }
        if (!checkBuildingsDone())
        {
            checkStageWalkers();
        }
    }

    //elements amount
    private int stagesCount()
    {
        return ((ArrayList<HashMap<String,Object>>)sEventDesc.get("stages")).size();
    }

    private String stageBuilding(int stage)
    {
        return (String)getStageDesc(stage).get("building");
    }

    /**
     * Fallback that derives the stage when no "currentStage" is stored, scanning stages from last
     * to first.
     */
    private boolean checkBuildingsDone()
    {
        // Once loadOptions has stored any stage this returns false at once, so addWalkers goes
        // straight to checkStageWalkers.
        if (mOptions.containsKey("currentStage"))
        {
            return false;
        }

        int stagesCount = stagesCount();
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();

        for (int i = stagesCount - 1; i >= 0; i--)
        {
            String buildingName = stageBuilding(i);
            Building building = buildings.get(buildingName);
            // An achievement counter "count_total_<building>" above zero jumps straight to that
            // stage, with walkers.
            if (AchievementsLogic.sharedLogic().valueForCounter("count_total_"+buildingName) > 0)
            {
                moveToStage(i, true);
                return true;
            }

            //building exists: move to its stage once it is done
            if (building != null)
            {
                if (i >= currentStage())
                {
                    // Only a building in state 1 moves the stage, and it does so without walkers;
                    // any building found returns true, so addWalkers adds no walkers.
                    if (building.state() == 1) //move to the stage
                    {
                        moveToStage(i, false);
                    }
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Stage walkers are the only walkers this handler tracks, so removing them clears everything.
     */
    private void removeAllWalkers()
    {
        removeAllStageWalkers();
    }

    private void removeAllStageWalkers()
    {
        remove1StageWalkers();
        remove2StageWalkers();
    }

    /**
     * Creates the walkers that match the current stage: pair walkers for prepare, stage 1 and
     * stage 3, exchange walkers for stage 2, and none for other values or in guest mode.
     */
    public void checkStageWalkers()
    {
        if (ServiceLocator.getGameService().isGuestMode())
        {
            return;
        }

        // The flag turns away a nested call made while walkers are still being added; it is reset
        // only after the stage dispatch returns.
        if (isCurrentlyAddingWalkers)
        {
            return;
        }
        isCurrentlyAddingWalkers = true;

        int currentStage = currentStage();
        if (currentStage == STAGE_PREPARE || currentStage == STAGE_1)
        {
            check1StageWalkers();
        }
        else if (currentStage == STAGE_2)
        {
            check2StageWalkers();
        }
        else if (currentStage == STAGE_3)
        {
            check1StageWalkers();
        }

        isCurrentlyAddingWalkers = false;
    }

    /**
     * The prepare stage shares the first stage's description. Indexes past the list return null,
     * which callers then call get on; indexes below STAGE_PREPARE reach ArrayList.get unchanged.
     */
    private HashMap<String,Object> getStageDesc(int stage)
    {
        HashMap<String, Object> stageDesc = null;
        ArrayList<HashMap<String,Object>> stagesArr = (ArrayList<HashMap<String,Object>>)sEventDesc.get("stages");

        if (stage == STAGE_PREPARE)
        {
            stage = STAGE_1;
        }

        if (stage < stagesArr.size())
        {
            stageDesc = stagesArr.get(stage);
        }
        return stageDesc;
    }

    /**
     * Badges the pier so a tap opens the event window; it skips guest mode, a missing pier, and a
     * pier that already has a badge, so repeated map loads do not stack badges.
     */
    private void showPierUI()
    {
        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");

        if (ServiceLocator.getGameService().isGuestMode() || pier == null || pier.hasBadge())
        {
            return;
        }

        pier.setBadge("pier_heart_back.png", true, new MapTouchDelegate()
        {
            @Override
            public void onTouch()
            {
                Valentine16EventHandler.this.showEventWindow();
            }

            @Override
            public void onShouldBeRemoved()
            {

            }
        });

        // heart animation
        ClickableImage badge = pier.getBadge();
        if (badge != null)
        {
            // The heart grows to 1.3 in 0.1 s, eases back to 1.0 over 0.5 s, and repeats forever.
            CCScaleTo scaleUp = CCScaleTo.action(0.1f, 1.3f);
            CCScaleTo scaleDown = CCScaleTo.action(0.5f, 1.0f);
            CCSequence seq = CCSequence.actions(scaleUp, scaleDown);
            CCSprite heartSprite = CCSprite.sprite("pier_heart.png", true);
            heartSprite.runAction(CCRepeatForever.action(seq));
            heartSprite.setAnchorPoint(0.5f, 0.5f);
            // Half the badge's content size plus a 0.5 anchor centres the heart on the badge.
            heartSprite.setPosition(badge.getContentSize().width * 0.5f, badge.getContentSize().height * 0.5f);
            badge.addChild(heartSprite);
        }
    }

    /**
     * Mirrors showPierUI's guards, so it only removes a badge that is present.
     */
    private void removePierUI()
    {
        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");

        if (ServiceLocator.getGameService().isGuestMode() || pier == null || !pier.hasBadge())
        {
            return;
        }
        pier.removeBadge();
    }

    /**
     * Re-entry guard for checkStageWalkers; package-private, unlike the other fields.
     */
    boolean isCurrentlyAddingWalkers = false;
    /**
     * The system is created once and its walker count, badges and back badge come from the first
     * stage's description; checkWalkers runs on every call.
     */
    private void check1StageWalkers()
    {
        if (m1StageWalkerSystem == null)
        {
            PairBadgeWalkerSystem.WalkerDelegate delegate = new PairBadgeWalkerSystem.WalkerDelegate()
            {
                @Override
                public void onPairClicked(boolean isGroup, final PairWalker walker)
                {
                    // Group and single clicks draw different bonus ids, always from the first
                    // stage's description, whatever the current stage is.
                    String bonusKey = isGroup ? "groupBonus" : "bonus";

                    String bonusId = (String)getStageDesc(STAGE_1).get(bonusKey);
                    ArrayList<BonusDropItem> dropItems = Bonus.makeBonus(bonusId).apply();

                    ServiceLocator.getBonuses().applyDropItems(dropItems);
                    ServiceLocator.getGameService().getCurrentMap().showBonuses(dropItems, walker.position());
                }

                @Override
                public boolean onClick()
                {
                    // In the prepare stage the click is refused with an alert whose button opens
                    // the info window for the first stage's building; every other stage returns
                    // true.
                    if (currentStage() == STAGE_PREPARE)
                    {
                        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                                Game.getStringById(R.string.vd16_build_chapel),
                                Game.getStringById(R.string.buttonBuildText),
                                new AlertLayer.OnClickListener()
                                {
                                    @Override
                                    public void onClick()
                                        {
                                            InfoWindow.show((String) Valentine16EventHandler.this.getStageDesc(STAGE_1).get("building"));
                                        }
                                },
                                null);
                        return false;
                    }

                    return true;
                }

                @Override
                public void onActiveCountChange(int count)
                {

                }
            };

            int walkersCount = AndroidHelpers.getIntValue(getStageDesc(STAGE_1).get("walkersCount"));
            ArrayList<String> badges = (ArrayList<String>)sEventDesc.get("badges");
            String backBadge = (String)sEventDesc.get("backBadge");

            m1StageWalkerSystem = new PairBadgeWalkerSystem(walkersCount, badges, backBadge, STAGE_1, delegate);
        }
        m1StageWalkerSystem.checkWalkers();
    }

    private void remove1StageWalkers()
    {
        if (m1StageWalkerSystem != null)
        {
            m1StageWalkerSystem.removeAllWalkers();
            m1StageWalkerSystem = null;
        }
    }

    /**
     * Always removes the head because removeSingleWalker takes it out of the list; walking the
     * list with an iterator instead would fail on concurrent modification. The list stays
     * allocated, and the counters for the three types are zeroed afterwards.
     */
    private void remove2StageWalkers()
    {
        if (mExchangeWalkers != null)
        {
            while (mExchangeWalkers.size() > 0)
            {
                ExchangeWalker w = mExchangeWalkers.get(0);
                removeSingleWalker(w);
            }
            for (int i = 0; i < 3; i++)
            {
                setActiveWalkersCount(i, 0);
            }
        }
    }

    /**
     * Undoes every step of addExchangeWalker: sprite, list entry, per-type counter (clamped at 0)
     * and clickable registration.
     */
    private void removeSingleWalker(ExchangeWalker walker)
    {
        walker.removeSelf();
        mExchangeWalkers.remove(walker);
        setActiveWalkersCount(walker.mType, getActiveWalkersCount(walker.mType) - 1);
        ServiceLocator.getMap().getPersonController().removeClickablePerson(walker);
    }

    /**
     * The first call creates the list and zeroes all three counters. Give, change and take checks
     * then run in that order.
     */
    private void check2StageWalkers()
    {
        if (mExchangeWalkers == null)
        {
            mExchangeWalkers = new ArrayList<ExchangeWalker>();
            for (int i = 0; i < 3; i++)
            {
                setActiveWalkersCount(i, 0);
            }
        }

        checkSingleGiveWalker();
        checkSingleChangeWalkers();
        checkSingleTakeWalker();
    }

    // walker types: 0 - give, 1 - change, 2 - take
    private void checkSingleGiveWalker()
    {
        // A give walker spawns only when none is active and the player lacks the exchange
        // resources; the take check uses the opposite condition, so one call never spawns both.
        if (getActiveWalkersCount(ExchangeWalker.TYPE_GIVE) == 0 &&
                !ExchangeWalker.weHaveNecessaryResources(exchangeResources()))
        {
            addExchangeWalkers(1, ExchangeWalker.TYPE_GIVE);
        }
    }

    private void checkSingleChangeWalkers()
    {
        // When the count is already at or above MAX_CHANGEWALKER, need is zero or negative and the
        // loop adds nothing.
        int need = MAX_CHANGEWALKER - getActiveWalkersCount(ExchangeWalker.TYPE_CHANGE);
        addExchangeWalkers(need, ExchangeWalker.TYPE_CHANGE);
    }

    private void checkSingleTakeWalker()
    {
        if (getActiveWalkersCount(ExchangeWalker.TYPE_TAKE) == 0 &&
                ExchangeWalker.weHaveNecessaryResources(exchangeResources()))
        {
            addExchangeWalkers(1, ExchangeWalker.TYPE_TAKE);
        }
    }

    /**
     * Failed spawns are logged and not retried, so the counter stays below target until the next
     * check.
     */
    private void addExchangeWalkers(int count, int type)
    {
        for (int i = 0; i < count; i++)
        {
            ExchangeWalker w = addExchangeWalker(type);
            if (w == null)
            {
                Log.e(getClass().getName(), "could not add walker!");
            }
        }
    }

    /**
     * Returns null without registering anything when there is no pier or when setup fails.
     */
    private ExchangeWalker addExchangeWalker(int type)
    {
        final PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        if (pier == null)
        {
            return null;
        }
        // Each walker starts at the pier and carries the stage-2 exchange resource list.
        final ExchangeWalker walker = new ExchangeWalker(pier.getMap(), CGPoint.ccp(pier.coord().x, pier.coord().y), type, exchangeResources());
        // Short-circuit order matters: the path is generated only after resources, and the first
        // step only after the path.
        if (walker.generateResources() && walker.genInitialPath() && walker.step(0.1f))
        {
            walker.setBadge((String)sEventDesc.get("backBadge"));
            walker.setDelegate(new MapTouchDelegate()
            {
                @Override
                public void onTouch()
                {
                    Valentine16EventHandler.this.onSingleWalkerTouch(walker);
                }

                @Override
                public void onShouldBeRemoved()
                {
                    Valentine16EventHandler.this.onSingleWalkerRemove(walker);
                }
            });
            // Registration, list entry and counter increment happen together so removeSingleWalker
            // can undo them exactly.
            ServiceLocator.getMap().getPersonController().addClickablePerson(walker);
            mExchangeWalkers.add(walker);
            setActiveWalkersCount(type, getActiveWalkersCount(type) + 1);
            return walker;
        }
        else
        {
            return null;
        }
    }

    /**
     * Unknown walker types are ignored.
     */
    private void onSingleWalkerTouch(ExchangeWalker walker)
    {
        switch (walker.mType)
        {
            case ExchangeWalker.TYPE_TAKE:
                onSingleTakeWalkerTouch(walker);
                break;
            case ExchangeWalker.TYPE_GIVE:
                onSingleGiveWalkerTouch(walker);
                break;
            case ExchangeWalker.TYPE_CHANGE:
                onSingleChangeWalkerTouch(walker);
                break;
        }
    }

    /**
     * The contains check stops a walker already removed through a trade from being removed and
     * decremented a second time.
     */
    private void onSingleWalkerRemove(ExchangeWalker walker)
    {
        walker.onWalkerRemove();
        if (mExchangeWalkers != null && mExchangeWalkers.contains(walker))
            removeSingleWalker(walker);
    }

    /**
     * Index 0 is the give walker config. Its fixed "needResource" list is the price, and the
     * reward is one unit of the walker's give resource plus any configured extras.
     */
    private void onSingleGiveWalkerTouch(final ExchangeWalker walker)
    {
        final HashMap<String, Object> config = getWalkerConfig(0);
        final ArrayList<HashMap<String,Object>> needRes = (ArrayList<HashMap<String,Object>>)config.get("needResource");
        ArrayList<HashMap<String,Object>> giveRes = new ArrayList<HashMap<String, Object>>();

        // The give entry has only a name; the amount actually added is fixed at 1 below.
        HashMap<String,Object> giveResource = new HashMap<String, Object>();
        giveResource.put("name", walker.mGiveResource);
        giveRes.add(giveResource);

        ArrayList<HashMap<String,Object>> giveAdditionalResources = (ArrayList<HashMap<String,Object>>)config.get("giveAdditionalResources");
        if (giveAdditionalResources != null)
        {
            giveRes.addAll(giveAdditionalResources);
        }

        ExchangeWalkerWindow.show(needRes, giveRes, new ExchangeWalkerWindow.ExchangeWindowDelegate()
        {
            @Override
            public void onClose()
            {

            }

            @Override
            public void onOk()
            {
                // Checks that the full needResource list can be applied before anything changes,
                // so a failed trade leaves the profile as it was.
                if (!ServiceLocator.getProfileState().canApplyResources(needRes))
                {
                    AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                                         Game.getStringById(R.string.exchange_walker_not_resources_text),
                                         Game.getStringById(R.string.buttonOkText), null, null, null);
                }
                else
                {
                    ServiceLocator.getProfileState().applyResources(needRes);
                    Valentine16EventHandler.this.mResManager.addResource(walker.mGiveResource, 1L);
                    ServiceLocator.getMap().showClickableDrop(1, "resource", walker.mGiveResource, walker.position());
                    if (config.containsKey("giveBonus"))
                    {
                        String bonusId = (String)config.get("giveBonus");
                        ArrayList<BonusDropItem> dropItems = Bonus.makeBonus(bonusId).apply();
                        ServiceLocator.getBonuses().applyDropItems(dropItems);
                        ServiceLocator.getMap().showBonuses(dropItems, walker.position());
                    }
                    // After the trade the player may now hold the exchange resources, so
                    // checkSingleTakeWalker may spawn a take walker; the give walker itself is not
                    // replaced here.
                    removeSingleWalker(walker);
                    checkSingleTakeWalker();
                }
            }

            @Override
            public void onDeny()
            {

            }
        },
        null, Game.getStringById(R.string.exchange_walker_give_text), "vd_exchange_icon.png",
        Game.getStringById(R.string.buttonOkText), null, null, null, null, null);
    }

    /**
     * Index 1 is the change walker config: one unit of the walker's need resource plus the stage-2
     * energy cost buys one unit of its give resource and any extras.
     */
    private void onSingleChangeWalkerTouch(final ExchangeWalker walker)
    {
        final HashMap<String, Object> config = getWalkerConfig(1);
        ArrayList<HashMap<String,Object>> needRes = new ArrayList<HashMap<String, Object>>();
        HashMap<String,Object> needResource = new HashMap<String, Object>();
        needResource.put("name", walker.mNeedResource);
        needResource.put("count", 1);
        needRes.add(needResource);
        ArrayList<HashMap<String,Object>> giveRes = new ArrayList<HashMap<String, Object>>();
        HashMap<String,Object> giveResource = new HashMap<String, Object>();
        giveResource.put("name", walker.mGiveResource);
        giveRes.add(giveResource);
        ArrayList<HashMap<String,Object>> giveAdditionalResources = (ArrayList<HashMap<String,Object>>)config.get("giveAdditionalResources");
        if (giveAdditionalResources != null)
        {
            giveRes.addAll(giveAdditionalResources);
        }
        // With a cost of 5, both buttons show "5" and each path applies -5 energy.
        final int energy = exchangeEnergyCost();

        ExchangeWalkerWindow.show(needRes, giveRes, new ExchangeWalkerWindow.ExchangeWindowDelegate()
        {
            @Override
            public void onClose()
            {
            }

            @Override
            public void onOk()
            {
                // The resource check comes before the energy check, so a player short on both sees
                // only the resource alert.
                if (! Valentine16EventHandler.this.mResManager.canApplyResource(walker.mNeedResource, 1))
                {
                    AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                                         Game.getStringById(R.string.exchange_walker_not_resources_text),
                                         Game.getStringById(R.string.buttonOkText), null, null, null);
                }
                else
                {
                    if (!ServiceLocator.getProfileState().canApplyEnergy(-energy))
                    {
                        WindowUtils.showNotEnoughActionEnergyAlert();
                    }
                    else
                    {
                        ServiceLocator.getProfileState().applyEnergy(-energy);
                        Valentine16EventHandler.this.mResManager.applyResource(walker.mNeedResource, 1L);
                        Valentine16EventHandler.this.mResManager.addResource(walker.mGiveResource, 1L);
                        ServiceLocator.getMap().showClickableDrop(1, "resource", walker.mGiveResource, walker.position());
                        if (config.containsKey("giveBonus"))
                        {
                            String bonusId = (String)config.get("giveBonus");
                            ArrayList<BonusDropItem> dropItems = Bonus.makeBonus(bonusId).apply();
                            ServiceLocator.getBonuses().applyDropItems(dropItems);
                            ServiceLocator.getMap().showBonuses(dropItems, walker.position());
                        }
                        Valentine16EventHandler.this.removeSingleWalker(walker);
                        // A replacement spawns immediately, keeping the change walker count at its
                        // target when the spawn succeeds.
                        Valentine16EventHandler.this.checkSingleChangeWalkers();
                    }
                }
            }

            @Override
            public void onDeny()
            {
                // Declining also costs the same energy and removes the walker, and a replacement
                // is spawned just as after a trade.
                if (!ServiceLocator.getProfileState().canApplyEnergy(-energy)) {
                    WindowUtils.showNotEnoughActionEnergyAlert();
                } else {
                    ServiceLocator.getProfileState().applyEnergy(-energy);
                    Valentine16EventHandler.this.removeSingleWalker(walker);
                    Valentine16EventHandler.this.checkSingleChangeWalkers();
                }
            }
        },
        null, Game.getStringById(R.string.exchange_walker_change_text), "vd_exchange_icon.png",
        Game.getStringById(R.string.buttonOkText), "action_energy_drop.png", String.valueOf(energy),
        Game.getStringById(R.string.disagreeText), "action_energy_drop.png", String.valueOf(energy));
    }

    /**
     * Index 2 is the take walker config: it takes one unit of the walker's need resource and
     * energy, and gives only the configured extras and bonus, with no clickable drop.
     */
    private void onSingleTakeWalkerTouch(final ExchangeWalker walker)
    {
        final HashMap<String, Object> config = getWalkerConfig(2);
        ArrayList<HashMap<String,Object>> needRes = new ArrayList<HashMap<String, Object>>();
        HashMap<String,Object> needResource = new HashMap<String, Object>();
        needResource.put("name", walker.mNeedResource);
        needResource.put("count", 1);
        needRes.add(needResource);

        ArrayList<HashMap<String,Object>> giveRes = new ArrayList<HashMap<String, Object>>();
        ArrayList<HashMap<String,Object>> giveAdditionalResources = (ArrayList<HashMap<String,Object>>)config.get("giveAdditionalResources");
        if (giveAdditionalResources != null)
        {
            giveRes.addAll(giveAdditionalResources);
        }

        final int energy = exchangeEnergyCost();

        ExchangeWalkerWindow.show(needRes, giveRes, new ExchangeWalkerWindow.ExchangeWindowDelegate()
        {
            @Override
            public void onClose()
            { }

            @Override
            public void onOk()
            {
                if (!Valentine16EventHandler.this.mResManager.canApplyResource(walker.mNeedResource, 1)) {
                    AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                                         Game.getStringById(R.string.exchange_walker_not_resources_text),
                                                            Game.getStringById(R.string.buttonOkText), null, null, null);
                } else {
                    if (!ServiceLocator.getProfileState().canApplyEnergy(-energy)) {
                        WindowUtils.showNotEnoughActionEnergyAlert();
                    } else {
                        ServiceLocator.getProfileState().applyEnergy(-energy);
                        Valentine16EventHandler.this.mResManager.applyResource(walker.mNeedResource, 1L);

                        if (config.containsKey("giveBonus")) {
                            String bonusId = (String) config.get("giveBonus");
                            ArrayList<BonusDropItem> dropItems = Bonus.makeBonus(bonusId).apply();
                            ServiceLocator.getBonuses().applyDropItems(dropItems);
                            ServiceLocator.getMap().showBonuses(dropItems, walker.position());
                        }
                        Valentine16EventHandler.this.removeSingleWalker(walker);
                        // Once the resource is handed over, a give walker spawns if the player now
                        // lacks the exchange resources; declining does nothing and the walker
                        // stays.
                        Valentine16EventHandler.this.checkSingleGiveWalker();
                    }
                }
            }

            @Override
            public void onDeny()
            { }
        }, null, Game.getStringById(R.string.exchange_walker_take_text), "vd_exchange_icon.png",
             Game.getStringById(R.string.buttonOkText), "action_energy_drop.png", String.valueOf(energy), null, null, null);
    }

    private int getActiveWalkersCount(int type)
    {
        // Counters sit in mOptions under "activeWalkersCount0" to "activeWalkersCount2", one per
        // walker type.
        return AndroidHelpers.getIntValue(mOptions.get("activeWalkersCount"+type));
    }

    private void setActiveWalkersCount(int type, int count)
    {
        // Clamping means decrementing a zero counter leaves it at 0.
        if (count < 0) count = 0;
        mOptions.put("activeWalkersCount"+type, count);
    }

    /**
     * Read from the second stage's description on each call.
     */
    private int exchangeEnergyCost()
    {
        return AndroidHelpers.getIntValue(getStageDesc(STAGE_2).get("exchangeEnergyCost"));
    }

    private ArrayList<String> exchangeResources()
    {
        return (ArrayList<String>)getStageDesc(STAGE_2).get("exchangeResources");
    }

    /**
     * The "exchangeWalkers" list must hold at least three entries in type order, because types are
     * used directly as indexes.
     */
    private HashMap<String, Object> getWalkerConfig(int type)
    {
        ArrayList<HashMap<String, Object>> walkers = (ArrayList<HashMap<String, Object>>)getStageDesc(STAGE_2).get("exchangeWalkers");
        return walkers.get(type);
    }

    /**
     * Every status uses the same default icon.
     */
    @Override
    public String iconName() {
        return "events/event_default.png";
    }

    public String type()
    {
        return sEventType;
    }
}
