/*
 * Runs a staged seasonal event on the home map. When activated it subscribes to map and building
 * notifications, keeps the current stage and all progress in the persistent mOptions map, and
 * spawns clickable walkers whose kind depends on that stage. Stages advance when buildings named
 * in the description's "stages" list are placed or built, through moveToStage, which skips stages
 * already flagged completed. Apart from stages, a one-second executor drives updateTimer, which
 * spawns up to ten "clicker" walkers per 30-minute period from chances based on three building
 * counters and saves their types so loadClickerWalker can recreate them. stop undoes what
 * setStatus and start set up.
 */
package com.garsanex.android.island.network;

import android.graphics.Bitmap;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Boat;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.TopPanel;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.persons.PairBadgeWalkerSystem;
import com.garsanex.android.island.persons.PairWalker;
import com.garsanex.android.island.services.MapService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.WarehouseService;
import com.garsanex.android.island.ui.BonusChestAwardWindow;
import com.garsanex.android.island.ui.Halloween15Stage2WalkerWindow;
import com.garsanex.android.island.ui.NewEventWindow;
import com.garsanex.android.island.ui.QuizWindow;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.boss.BossFaqWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGPoint;

/**
 * mOptions, mEventId and mManager are inherited from EventHandler; setStatus, called by the event
 * system, is the entry point that starts or stops everything else.
 */
public class Halloween15EventHandler extends EventHandler implements EventHandlerInterface
{
    /**
     * Cap on live clicker walkers: updateTimer and loadClickerWalker compare
     * mClickerWalkers.size() with it before adding, and updateTimer also limits the periods it
     * handles in one call to this many.
     */
    private static final int MAX_CLICKER_WALKER_COUNT = 10;
    /**
     * Compared with differences of System.currentTimeMillis()/1000, so the period is wall-clock
     * seconds, not game ticks.
     */
    private static final int CLICKER_WALKER_CHECK_PERIOD = 1800; //30 minutes in secs

    /**
     * Type codes saved in the "clickerWalkers" list of mOptions and passed to addClickerWalker;
     * each selects a walker model and the name used in tags, tap counters and bonus ids.
     */
    private static final int CLICKER_WALKER_TYPE_ZOMBIE = 0;
    private static final int CLICKER_WALKER_TYPE_GHOST = 1;
    private static final int CLICKER_WALKER_TYPE_VAMPIRE = 2;

    /**
     * Key used to fetch the event description from StaticInfo.events() and passed to
     * NewEventWindow.
     */
    public static final String sEventType = "halloween15";

    /**
     * Read once at class load; the code reads its "stages", "reward_building", "removeResources"
     * and "clicker" entries.
     */
    public static HashMap<String, Object> sEventDesc = (HashMap<String, Object>)StaticInfo.events().get(sEventType);

    /**
     * STAGE_INVALID is what stageForBuilding returns when no stage names a building; STAGE_PREPARE
     * is tested in onPlaceBuilding and mapped to stage 0 by getStageDesc.
     */
    public static final int STAGE_INVALID = -2;
    public static final int STAGE_PREPARE = -1;

    private ResourceManager mResManager;
    /**
     * Created by startExecutor and shut down and nulled by stopExecutor.
     */
    private ScheduledThreadPoolExecutor mExecutorLocal;
    /**
     * These observers are created when status turns active and removed again in stop.
     */
    private NotificationObserver mMapLoadedObserver;
    private NotificationObserver mIslandUnloadingObserver;
    private NotificationObserver mBuildingPlacedObserver;
    private NotificationObserver mBuildingBuiltObserver;
    private NotificationObserver mBuildingRemovedObserver;

    /**
     * Set while checkStageWalkers runs so a nested call made during that run returns at once.
     */
    boolean isCurrentlyAddingWalkers = false;

    /**
     * Built lazily by check4stStageWalkers for stage index 3 and then reused;
     * removeAllStageWalkers empties it but keeps the instance.
     */
    private PairBadgeWalkerSystem mWalkerSystem;
    /**
     * Walkers spawned for stage indexes 1 and 2; each is also registered with the person
     * controller as clickable, so removal has to undo both.
     */
    private ArrayList<PairWalker> mStage2Walkers;
    private ArrayList<PairWalker> mStage3Walkers;
    /**
     * Live clicker walkers; their types are mirrored in the "clickerWalkers" list of mOptions so
     * they can be rebuilt after a reload.
     */
    private ArrayList<MapTouchStaff> mClickerWalkers;


    public static final String VAMPIRE_BUTTON = "button_vampire.png";
    /**
     * -1 means no hint button is on the top panel; updateTimer calls checkHintButton only while it
     * is -1, and removeHintButton resets it.
     */
    private int mVampireButtonTag = -1;
    private int mVampireLabelTag;
    /**
     * Guard so checkHintButton does not start building a second button while one is being added.
     */
    boolean isCurrentlyCreatingVampireButton = false;

    /**
     * Takes the resource manager from the profile state at construction, so that state must
     * already exist. The walker lists start empty; nothing is spawned until setStatus receives the
     * active status.
     */
    public Halloween15EventHandler(int id, HashMap<String, Object> options)
    {
        super(id, options);

        mResManager = ServiceLocator.getProfileState().getResourceManager();

        mStage2Walkers = new ArrayList<PairWalker>();
        mStage3Walkers = new ArrayList<PairWalker>();
        mClickerWalkers = new ArrayList<MapTouchStaff>();
    }

    /**
     * Returns the live options map itself, so changes made through it become part of the event's
     * stored state.
     */
    public HashMap<String, Object> options()
    {
        return mOptions;
    }

    public String type()
    {
        return null;
    }

    public String iconName()
    {
        return "events/event_default.png";
    }

    /**
     * On the active status it registers four observers and calls start; on completed, expired or
     * remove-old-event it calls stop. Any other status changes nothing. stop removes the observers
     * held in these fields.
     */
    public void setStatus(int status)
    {
        if(status == Event.EVENT_STATUS_ACTIVE)
        {
            // Each map load rebuilds walkers from scratch, because addWalkers begins by removing
            // all of them.
            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded")
            {
                public void onMessage(Object sender, Object data)
                {
                    addWalkers();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

            // The timer thread is stopped first so no further ticks are scheduled while walkers
            // and the hint button are being removed.
            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading")
            {
                public void onMessage(Object sender, Object data)
                {
                    stopExecutor();
                    removeAllWalkers();
                    removeHintButton();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);


            mBuildingPlacedObserver = new NotificationObserver("NotifyPlaceBuilding")
            {
                public void onMessage(Object sender, Object data)
                {
                    // The payload is a map; onPlaceBuilding reads its "placed", "state" and
                    // "building" entries.
                    Halloween15EventHandler.this.onPlaceBuilding((HashMap<String, Object>)data);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mBuildingPlacedObserver);

            mBuildingBuiltObserver = new NotificationObserver("NotifyBuildingBuilt")
            {
                public void onMessage(Object sender, Object data)
                {
                    // For this notification the payload is the building itself.
                    Halloween15EventHandler.this.onBuildingBuilt((Building)data);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mBuildingBuiltObserver);

            start();
        }
        else if(status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT)
        {
            stop();
        }
    }

    /**
     * Acts only on a successful placement whose state is 2. In the prepare stage, a building whose
     * stage is 0 or lower (STAGE_INVALID included) is ignored; otherwise the event jumps to the
     * building's stage only when it lies beyond the current one, never backwards. Example: current
     * stage 1, building listed at stage 3, so moveToStage(3, true) runs and may go further if
     * stage 3 is flagged completed. The reward-building flag is set whatever the stage check
     * decided.
     */
    private void onPlaceBuilding(HashMap<String, Object> data)
    {
    	Boolean placed = (Boolean)data.get("placed");
    	Integer state = (Integer)data.get("state");

        if(placed != null && placed && state != null)
        {
        	if(state == 2)
            {
                Building building = (Building)data.get("building");
                String name = building.name();
                int myStage = currentStage();
                int checkStage = stageForBuilding(name);

                // True unless the event is in the prepare stage and the building's stage is 0 or
                // below; since STAGE_INVALID is -2 it falls under that test too.
                boolean needProcess = (myStage == STAGE_PREPARE && checkStage <= 0 ? false : true);

                if(needProcess)
                {
                    if(checkStage != STAGE_INVALID && checkStage > myStage)
                    {
                        moveToStage(checkStage, true);
                    }
                }

                // String.valueOf turns a missing entry into the text "null", so the comparison
                // runs even when the description has no reward building.
                String rewardBuilding = String.valueOf(sEventDesc.get("reward_building"));
                if(name.equals(rewardBuilding))
                    mOptions.put("rewardBuildingTaken", true);
            }
        }
    }

    /**
     * Unlike placement, a finished building also re-enters its own stage (>=), so moveToStage can
     * step past it if it is flagged completed and the stage walkers are rebuilt. The reward flag
     * is set here only when that stage check passes.
     */
    private void onBuildingBuilt(Building building)
    {
        int checkStage = stageForBuilding(building.name());
        int myStage = currentStage();

        if(checkStage != STAGE_INVALID && checkStage >= myStage)
        {
            moveToStage(checkStage, true);
            String rewardBuilding = String.valueOf(sEventDesc.get("reward_building"));
            if(building.name().equals(rewardBuilding))
                mOptions.put("rewardBuildingTaken", true);
        }

    }

    /**
     * shutdownNow interrupts the timer thread and drops pending runs; any exception is ignored so
     * teardown carries on. Nulling the field makes later calls do nothing until startExecutor runs
     * again.
     */
    private void stopExecutor()
    {
        if(mExecutorLocal != null)
        {
            try
            {
                mExecutorLocal.shutdownNow();
            }
            catch (Exception e)
            {
            }

            mExecutorLocal = null;
        }
    }

    /**
     * When the director is not paused, one tick runs at once on the calling thread, so due spawns
     * and the countdown text appear without waiting for the first scheduled run.
     */
    private void startExecutor()
    {
        if ( !CCDirector.sharedDirector().getIsPaused() )
        {
            updateTimer();
            updateTimerText();
        }
        // A single background thread hands updateTimer to the GL thread once per second after a one-second delay,
        // doing nothing while the director is paused. Any earlier executor must already be
        // stopped, because this field is overwritten without shutting the old one down.
        mExecutorLocal = new ScheduledThreadPoolExecutor(1);
        mExecutorLocal.scheduleAtFixedRate(new Runnable() {
            public void run() {
                if ( !CCDirector.sharedDirector().getIsPaused() ) {
                    // updateTimer changes map objects and the walker lists, so it is handed to the
                    // GL thread; updateTimerText does its own hand-off.
                    ServiceLocator.getGameService().runOnGlThread(new Runnable() {
                        public void run() {
                            updateTimer();
                        }
                    });
                    updateTimerText();
                }
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * The boat and badge hooks need a "pier" building on the map and are skipped without one,
     * while options, the special flag and walkers are still loaded. loadOptions must come before
     * addWalkers so the stage and completion flags it writes are in place when walkers are chosen.
     */
    private void start()
    {
        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        if(pier != null)
        {
            Boat boat = pier.getBoat();
            if(boat != null)
            {
                // Marks the boat special and routes its taps to the event window outside guest
                // mode; stop clears both.
                boat.setSpecial(true);

                boat.setDelegate(new MapTouchDelegate() {
                    @Override
                    public void onShouldBeRemoved() {}
                    @Override
                    public void onTouch() {
                        if (!ServiceLocator.getGameService().isGuestMode()) {
                            showEventWindow();
                        }
                    }
                });
            }

            showHalloweenUI();
        }

        loadOptions();

        // stop clears the same flag value with resetSpecialFlags(1).
        ServiceLocator.getGameService().setSpecialFlags(1);

        addWalkers();
    }

    /**
     * Adds the animated pier badge only outside guest mode and only when the pier has no badge
     * yet, so repeated starts do not add a second one. The tap handler tests guest mode again
     * because the tap comes later than this check.
     */
    private void showHalloweenUI()
    {
        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        if(!ServiceLocator.getGameService().isGuestMode()) {

            if (pier != null && !pier.hasBadge()) {
                pier.setAnimatedBadge("pier_bat", new MapTouchDelegate() {
                    @Override
                    public void onShouldBeRemoved() {}
                    @Override
                    public void onTouch() {
                    if (!ServiceLocator.getGameService().isGuestMode()) {
                        showEventWindow();
                    }
                    }
                });
            }
        }
    }

    /**
     * Walkers exist only on map index 0; on any other map everything is removed and nothing is
     * added. Stage walkers are checked only when checkBuildingsDone returns false, since a true
     * result means it already moved the stage itself. Clicker walkers and the timer load in both
     * cases.
     */
    private void addWalkers()
    {
        removeAllWalkers();

        if(ServiceLocator.getGameService().getCurrentMapIndex() != 0)
            return;

        if(!checkBuildingsDone())
        {
            checkStageWalkers();
        }

        loadClickerWalker();
    }

    /**
     * Reverses start and setStatus: removes walkers, strips the event-only warehouse resources
     * when the description lists any, clears the pier badge and boat hook and the special flag,
     * unregisters the observers, stops the timer thread and removes the hint button.
     */
    private void stop()
    {
        removeAllWalkers();

        //remove special resources
        if(removableResources() != null)
            ServiceLocator.getProfileState().getResourceManager().removeResourcesFromWarehouse(removableResources());

        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        if(pier != null)
        {
            pier.setAnimatedBadge(null, null);

            Boat boat = pier.getBoat();
            if ( boat != null )
            {
                boat.setSpecial(false);
                boat.setDelegate(null);
            }
        }

        ServiceLocator.getGameService().resetSpecialFlags(1);

        NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
        NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
        NotificationCenter.defaultCenter().removeObserver(mBuildingPlacedObserver);
        NotificationCenter.defaultCenter().removeObserver(mBuildingBuiltObserver);
        stopExecutor();

        removeHintButton();
    }

    /**
     * Rebuilds completion flags from what the player owns. For each stage, the building named by
     * the reward (when the icon is "building_icon") or by "icon_object" marks it done if at least
     * one copy is in the warehouse or on the map; stage 0 also needs the "firstStageRewardTaken"
     * option. Flags are only added, never cleared. moveToStage(0, true) then walks forward over
     * done stages: with four stages and stages 0 and 1 flagged, the current stage becomes 2.
     */
    private void loadOptions()
    {
        MapService mapService = ServiceLocator.getMap();
        WarehouseService warehouse =  ServiceLocator.getWarehouse();

        ArrayList<HashMap<String,Object>> stages = (ArrayList<HashMap<String,Object>>)sEventDesc.get("stages");

        String rewardBuilding = (String)sEventDesc.get("reward_building");
        int countRewardBuilding = 0;
        // A failing lookup counts as zero copies; the stack trace is printed and loading
        // continues.
        try
        {
            countRewardBuilding = warehouse.countBuildingsByName(rewardBuilding) + mapService.countBuildingsByName(rewardBuilding);
        }
        catch(Exception e)
        {
            countRewardBuilding = 0;
            e.printStackTrace();
        }
        boolean isRewardTaken = (countRewardBuilding > 0 ? true : false);

        HashMap<String,Object> stageDesc;
        int stageCount = stagesCount();
        for(int stage=0; stage<stageCount; stage++)
        {
            stageDesc = stages.get(stage);
            String icon = String.valueOf(stageDesc.get("icon"));
            String building;
            if(icon.equals("building_icon"))
                building = String.valueOf(((HashMap)stageDesc.get("reward")).get("name"));
            else
                building = String.valueOf(stageDesc.get("icon_object"));

            boolean done;
            try
            {
                int count = warehouse.countBuildingsByName(building) + mapService.countBuildingsByName(building);
                // Done means at least one copy and, for stage 0 only, the first-stage reward
                // option also present.
                done = (count > 0 && (stage != 0 || (stage == 0 && mOptions.containsKey("firstStageRewardTaken"))) ? true : false);
            }
            catch(Exception e)
            {
                done = false;
                e.printStackTrace();
            }

            if(done)
                mOptions.put("stage_"+stage+"_completed", true);
        }

        // Overwrites the stored reward flag with the recount, so it can change to false here as
        // well as true.
        mOptions.put("rewardBuildingTaken", isRewardTaken);
        moveToStage(0, true);
    }

    /**
     * Yields null when the description has no "removeResources" entry; stop checks for that before
     * using it.
     */
    private ArrayList<String> removableResources()
    {
        Object o = sEventDesc.get("removeResources");
        return (ArrayList<String>)o;
    }

    private void removeAllWalkers()
    {
        removeAllStageWalkers();
        removeClickerWalkers();
    }

    /**
     * Empties both stage walker lists and the pair system without discarding it, so
     * check4stStageWalkers can reuse that system later.
     */
    private void removeAllStageWalkers()
    {
        removeStage2Walkers();
        removeStage3Walkers();

        if ( mWalkerSystem != null )
        {
            mWalkerSystem.setActiveCount(0);
            mWalkerSystem.removeAllWalkers();
        }
    }


    /**
     * Dispatches on the stage index: 1 spawns the pumpkin-badge walkers, 2 the quiz walkers, 3 the
     * pair-badge system; stage 0 and any other index spawn nothing. Nothing happens in guest mode.
     */
    public void checkStageWalkers()
    {
        if(ServiceLocator.getGameService().isGuestMode()) return;

        if(isCurrentlyAddingWalkers)
            return;

        isCurrentlyAddingWalkers = true;

        int stage = currentStage();
        if(stage == 1)
        {
            check2stStageWalkers();
        }
        else if(stage == 2)
        {
            check3stStageWalkers();
        }
        else if(stage == 3)
        {
            check4stStageWalkers();
        }

        isCurrentlyAddingWalkers = false;
    }
// stage 2

    private void check2stStageWalkers()
    {
        // Rebuilds the stage-1 walker set only when its size differs from "menCount" in stage 1's
        // description; a matching size leaves walkers as they are. A walker whose initial path or
        // first step fails is dropped, so fewer may spawn, and the next check then rebuilds the
        // whole set. Each spawned walker is tagged with the event id, gets the pumpkin badge and
        // is registered as clickable.
        if(ServiceLocator.getGameService().getCurrentMapIndex() != 0)
            return;
        
        int requestedCount = AndroidHelpers.getIntValue(getStageDesc(1).get("menCount"));

        if(mStage2Walkers.size() != requestedCount)
        {
            removeStage2Walkers();

            for(int count = 0; count < requestedCount; count++)
            {
                final PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
                final PairWalker walker = new PairWalker(pier.getMap(), pier, true);

                // Both the path and a first 0.1 step must succeed before the walker is kept and
                // registered.
                if(walker.genInitialPath() && walker.step(0.1f))
                {
                    walker.setTag("halloween15_"+mEventId+"_stage2");
                    walker.setBadge("hw15_badge_pumpkin.png");
                    walker.setDelegate(new MapTouchDelegate() {
                        @Override
                        public void onShouldBeRemoved() {}
                        @Override
                        public void onTouch() {
                            onStage2WalkerClick(walker);
                        }
                    });

                    ServiceLocator.getMap().getPersonController().addClickablePerson(walker);

                    mStage2Walkers.add(walker);
                }
            }
        }
    }

    /**
     * Each walker leaves the scene and the person controller before the list is cleared.
     */
    private void removeStage2Walkers()
    {
        PersonController personController = ServiceLocator.getMap().getPersonController();
        for(MapTouchStaff walker : mStage2Walkers)
        {
            walker.removeSelf();
            personController.removeClickablePerson(walker);
        }
        mStage2Walkers.clear();
    }

    /**
     * The list is now shorter than menCount, so the following checkStageWalkers rebuilds the full
     * set for the current stage.
     */
    private void removeStage2Walker(PairWalker walker)
    {
        walker.removeSelf();
        mStage2Walkers.remove(walker);
        ServiceLocator.getMap().getPersonController().removeClickablePerson(walker);

        checkStageWalkers();
    }

    /**
     * The very first click only shows the stage hint and sets "isStage2FirstClickDone"; no energy
     * is spent and the walker stays. Later clicks need the stage's "clickEnergy" available, and it
     * is charged before the mini-game window opens, so closing the window with no result keeps the
     * charge and the walker. Success grants the drop and removes the walker; failure removes it
     * and shows an alert.
     */
    private void onStage2WalkerClick(final PairWalker walker)
    {
        boolean isFirst = AndroidHelpers.getBooleanValue(mOptions.get("isStage2FirstClickDone"));
        if(!isFirst)
        {
            showCurrentStageHint();
            mOptions.put("isStage2FirstClickDone", true);
            return;
        }

        // The cost is passed as a negative delta, the same value later given to tryToApplyEnergy.
        if(!ServiceLocator.getProfileState().canApplyEnergy(-AndroidHelpers.getIntValue(getStageDesc(1).get("clickEnergy"))))
        {
            WindowUtils.showNotEnoughActionEnergyAlert();
            return;
        }

        ServiceLocator.getProfileState().tryToApplyEnergy(-AndroidHelpers.getIntValue(getStageDesc(1).get("clickEnergy")));

        Halloween15Stage2WalkerWindow.show(getStageDesc(1), Game.getStringById(R.string.halloween_stage2_walker_help_title), Game.getStringById(R.string.agent_green), new Halloween15Stage2WalkerWindow.WalkerDelegate() {
            public void onDialogClose()
            {
            }

            public void onSuccess()
            {
                stage2Reward(walker);
                removeStage2Walker(walker);
            }

            public void onFail()
            {
                removeStage2Walker(walker);

                String title = Game.getStringById(R.string.halloween15_stage2_walker_wrong_title);
                String text = Game.getStringById(R.string.halloween15_stage2_walker_wrong_text);
                String btn1 = Game.getStringById(R.string.birthdayBasket_event_take_present_button);
                AlertLayer.showAlert(title, text, btn1, null, null, null);
            }
        });
    }

// stage 3

    private void check3stStageWalkers()
    {
        // Same rebuild rule as stage 1, but for stage index 2: the count comes from that stage's
        // "menCount", walkers use model 9, and taps open the quiz.
        if(ServiceLocator.getGameService().getCurrentMapIndex() != 0)
            return;
        
        int requestedCount = AndroidHelpers.getIntValue(getStageDesc(2).get("menCount"));

        if(mStage3Walkers.size() != requestedCount)
        {
            removeStage3Walkers();

            for(int count = 0; count < requestedCount; count++)
            {
                final PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
                final PairWalker walker = new PairWalker(pier.getMap(), pier, true);
                walker.setModel(9);

                if(walker.genInitialPath() && walker.step(0.1f))
                {
                    walker.setTag("halloween15_"+mEventId+"_stage3");
                    walker.setBadge("hw15_badge_pumpkin.png");
                    walker.setDelegate(new MapTouchDelegate() {
                        @Override
                        public void onShouldBeRemoved() {}
                        @Override
                        public void onTouch() {
                            onStage3WalkerClick(walker);
                        }
                    });

                    ServiceLocator.getMap().getPersonController().addClickablePerson(walker);

                    mStage3Walkers.add(walker);
                }
            }
        }
    }

    /**
     * Each walker leaves the scene and the person controller before the list is cleared.
     */
    private void removeStage3Walkers()
    {
        PersonController personController = ServiceLocator.getMap().getPersonController();
        for(PairWalker walker : mStage3Walkers)
        {
            walker.removeSelf();
            personController.removeClickablePerson(walker);
        }
        mStage3Walkers.clear();
    }

    /**
     * Same as removeStage2Walker: the shortened list makes checkStageWalkers rebuild the set for
     * the current stage.
     */
    private void removeStage3Walker(PairWalker walker)
    {
        walker.removeSelf();
        mStage3Walkers.remove(walker);
        ServiceLocator.getMap().getPersonController().removeClickablePerson(walker);

        checkStageWalkers();
    }

    /**
     * The first click only shows the hint and sets "isStage3FirstClickDone". Later clicks charge
     * the stage's "clickEnergy" and open a quiz. A right answer takes that question out of the
     * pool until it is refilled, raises the combo and shows the reward window; a wrong answer
     * shows an alert and resets the combo to 0.
     */
    private void onStage3WalkerClick(final PairWalker walker)
    {
        boolean isFirst = AndroidHelpers.getBooleanValue(mOptions.get("isStage3FirstClickDone"));
        if(!isFirst)
        {
            showCurrentStageHint();
            mOptions.put("isStage3FirstClickDone", true);
            return;
        }

        if(!ServiceLocator.getProfileState().canApplyEnergy(-AndroidHelpers.getIntValue(getStageDesc(2).get("clickEnergy"))))
        {
            WindowUtils.showNotEnoughActionEnergyAlert();
            return;
        }

        ServiceLocator.getProfileState().tryToApplyEnergy(-AndroidHelpers.getIntValue(getStageDesc(2).get("clickEnergy")));

        QuizWindow.show(
                Game.getStringById(R.string.halloween_stage3_walker_help_title),
                Game.getStringById(R.string.vampire_name),
                "npc_avatar_vampire.png",
                generateQuiz(),
                new QuizWindow.QuizDelegate() {
                    @Override
                    public void onRight(HashMap<String, Object> answer) {

                        // Kept as a boxed Integer so remove(Object) drops that value from the pool
                        // rather than the element at that position.
                        Integer quizIndex = AndroidHelpers.getIntValue(answer.get("index"));
                        availableQuizIndex().remove(quizIndex);

                        incCombo();

                        showStage3QuizRewardWindow(walker);
                    }

                    @Override
                    public void onWrong(HashMap<String, Object> answer) {
                        String title = Game.getStringById(R.string.halloween15_stage2_walker_wrong_title);
                        String text = Game.getStringById(R.string.quiz_wrong_answer_alert_text);
                        String btn1 = Game.getStringById(R.string.buttonOkText);
                        AlertLayer.showAlert(title, text, btn1, null, null, null);

                        setCombo(0);
                    }
                }
        );
    }

    /**
     * Runs after incCombo, so the combo already counts this answer. The "quiz" reward id gets
     * "_combo_6" at exactly 6 and "_combo_12" at 12 or more, and the combo is reset at 12 or more.
     * curCombo is read before that reset, so the message still shows e.g. "12/12"; the icon also
     * uses the value before the reset, e.g. combo 7 loads radian_progress_7.png.
     */
    private void showStage3QuizRewardWindow(final PairWalker walker)
    {
        String title = Game.getStringById(R.string.boss_victory);
        String text = Game.getStringById(R.string.quiz_victory_text);
        String rewardId = (String)((HashMap<String,Object>)getStageDesc(2).get("quiz")).get("reward");
        int curCombo = getCombo();

        Bitmap iconImage = null;
        try
        {
            // A missing image leaves the icon null; the stack trace is printed and the window
            // still opens.
            iconImage = ServiceLocator.getContentService().getImage("icons/progress_bar/radian_progress_"+getCombo()+".png");
        }
        catch (Exception e)
        {
            iconImage = null;
            e.printStackTrace();
        }

        if ( getCombo() == 6 )
        {
            text = Game.getStringById(R.string.quiz_victory_combo_6_text);
            if ( rewardId != null ) rewardId += "_combo_6";
        }
        else if ( getCombo() >= 12 )
        {
            setCombo(0);
            text = Game.getStringById(R.string.quiz_victory_combo_12_text);
            if ( rewardId != null ) rewardId += "_combo_12";
        }

        Bonus bonus = Bonus.makeBonus(rewardId);
        ArrayList<BonusDropItem> items = bonus.apply();

        ServiceLocator.getBonuses().applyDropItems(items);
        ServiceLocator.getGameService().getCurrentMap().showBonuses(items, walker.position());

        String comboMessage = Game.getStringById(R.string.patrick_stage3_reward_combo_12_title);
        // Cuts the last character of the localized title and appends a newline, a space and the
        // combo, e.g. curCombo 3 gives "...\n 3/12".
        comboMessage = comboMessage.substring(0, comboMessage.length()-1) + '\n' + " " + String.valueOf(curCombo) + "/12";

        BonusChestAwardWindow.show(items, title, text, iconImage, null, Game.getStringById(R.string.getReward), true, false, comboMessage);
    }

    /**
     * Refills the pool with every index from startIndex to lastIndex inclusive and shuffles it;
     * startIndex 1 and lastIndex 10 give ten entries. It edits the list stored in mOptions, so the
     * refill persists.
     */
    private void reStoreQuizIndexArray()
    {
        HashMap<String,Object> quiz = (HashMap<String,Object>)getStageDesc(2).get("quiz");

        int firstIndex = AndroidHelpers.getIntValue(quiz.get("startIndex"));
        int lastIndex = AndroidHelpers.getIntValue(quiz.get("lastIndex"));

        availableQuizIndex().clear();
        for(;firstIndex < (lastIndex+1); firstIndex++)
        {
            availableQuizIndex().add(firstIndex);
        }

        Collections.shuffle(availableQuizIndex());
    }

    /**
     * Shuffles the pool, refilling it when three or fewer entries are left, then takes position 0
     * as the right answer and the next answersCount-1 positions as wrong ones, so all answers are
     * distinct pool entries. The pool must then hold at least answersCount entries. Example: pool
     * [4, 9, 2, 7] and answersCount 3 give right answer 4 and wrong answers 9 and 2. The answers
     * are shuffled again so the right one is not always first.
     */
    private HashMap<String, Object> generateQuiz()
    {
        HashMap<String,Object> quiz = (HashMap<String,Object>)getStageDesc(2).get("quiz");

        String answerPattern = (String)quiz.get("answerPattern");
        String questionPattern = (String)quiz.get("questionPattern");

        HashMap<String,Object> quizInfo = new HashMap<String, Object>();

        quizInfo.put("question1", Game.getStringById(R.string.tell_me_phobia_name));

        Collections.shuffle(availableQuizIndex());
        if(availableQuizIndex().size() <= 3)
            reStoreQuizIndexArray();

        int rightQuizIndex = availableQuizIndex().get(0);
        quizInfo.put("rightAnswerIndex", rightQuizIndex);
        // The question and answer resource ids are built by giving the index, as a string, to the
        // description's format patterns.
        String questionResourceId = String.format(questionPattern, String.valueOf(rightQuizIndex));
        quizInfo.put("question2", Game.getStringById(questionResourceId));

        ArrayList<HashMap<String, Object>> answers = new ArrayList<HashMap<String, Object>>();
        HashMap<String,Object> answer = new HashMap<String, Object>();
        answer.put("index", rightQuizIndex);
        String debugFind = String.valueOf(rightQuizIndex);
        String answerResourceId = String.format(answerPattern, String.valueOf(rightQuizIndex));
        answer.put("text", Game.getStringById(answerResourceId));
        answers.add(answer);

        int count = AndroidHelpers.getIntValue(quiz.get("answersCount"));
        for(int i = 0; i < count-1; i++)
        {
            answer = new HashMap<String, Object>();
            int index = availableQuizIndex().get(i+1);
            debugFind += ", "+ index;
            answer.put("index", index);
            answerResourceId = String.format(answerPattern, String.valueOf(index));
            answer.put("text", Game.getStringById(answerResourceId));
            answers.add(answer);
        }

        Collections.shuffle(answers);
        quizInfo.put("answers", answers);

        return quizInfo;
    }

    public void iconAction()
    {
        showEventWindow();
    }

    /**
     * Passes the seconds left, event end time minus the current time, and the live options;
     * nothing opens in guest mode.
     */
    private void showEventWindow()
    {
	    if (!ServiceLocator.getGameService().isGuestMode()) {
            NewEventWindow.show((int)(long)(mManager.event(mEventId).timeEnd() - TimeSource.timeStatic()), sEventType, mOptions);
        }
    }

    /**
     * No stored stage means stage 0.
     */
    public int currentStage()
    {
        Integer stage = (Integer) mOptions.get("currentStage");
        return (stage == null ? 0 : stage);
    }

    /**
     * STAGE_PREPARE reads stage 0's description; an index at or past the end of the list yields
     * null.
     */
    private HashMap<String,Object> getStageDesc(int stage)
    {
        ArrayList<HashMap<String,Object>> stages = (ArrayList<HashMap<String,Object>>)sEventDesc.get("stages");
        if(stage == STAGE_PREPARE)
            stage = 0;
        return (stage < stages.size() ? stages.get(stage) : null);
    }

    /**
     * Searches from the last stage down, so a building listed at several stages maps to the
     * highest index; STAGE_INVALID when no stage names it.
     */
    private int stageForBuilding(String buildingName)
    {
        int stageCount = stagesCount();
        ArrayList<HashMap<String,Object>> stages = (ArrayList<HashMap<String,Object>>)sEventDesc.get("stages");

        for(int i=stageCount-1; i>=0; i--)
        {
            Object building = stages.get(i).get("building");
            if(buildingName.equals(building))
                return i;
        }

        return STAGE_INVALID;
    }

    /**
     * From start, steps forward over stages flagged "stage_N_completed" but never past the last
     * index, so the last stage is chosen even when flagged. Example: four stages with 1 and 2
     * flagged, start 1, gives stage 3. The result is stored even when it is lower than the current
     * stage; callers compare first when that matters. Stage walkers are always cleared, and
     * respawned only when checkWalkers is true.
     */
    public void moveToStage(int start, boolean checkWalkers)
    {
        int stage = start;
        ArrayList<HashMap<String,Object>> stages = (ArrayList<HashMap<String,Object>>)sEventDesc.get("stages");
        while((stage < stages.size()-1) && mOptions.containsKey("stage_"+stage+"_completed"))
        {
            stage++;
        }

        // The loop never goes past size-1, so this fails only when start itself is at or past the
        // end of the list.
        if(stage < stages.size())
        {
            Log.v(getClass().getName(), "new stage = " + String.valueOf(stage));
            mOptions.put("currentStage", stage);
            removeAllStageWalkers();

            if(checkWalkers)
                checkStageWalkers();
        }
    }

    /**
     * Scans only while no "currentStage" is stored; otherwise it returns false. Stages are checked
     * from last to first: the first stage whose total-built counter is above zero becomes current
     * with walkers and returns true. Failing that, the first stage whose building is on the map
     * decides: if it is at or above the current stage, true is returned, moving there without
     * walkers only when the building's state is 1; if it is below, false. With no match at all,
     * false.
     */
    private boolean checkBuildingsDone()
    {
        if(mOptions.containsKey("currentStage"))
            return false;

        int countStages = stagesCount();
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        for(int stage=countStages-1; stage>=0; stage--)
        {
            String buildingName = stageBuilding(stage);
            Building building = buildings.get(buildingName);
            long count = AchievementsLogic.sharedLogic().valueForCounter("count_total_"+buildingName);

            if(count > 0)
            {
                moveToStage(stage, true);
                return true;
            }

            if(building != null)
            {
                if(stage >= currentStage())
                {
                    if(building.state() == 1)
                        moveToStage(stage, false);

                    return true;
                }
                else
                    return false;
            }
        }

        return false;
    }

    /**
     * Size of the description's "stages" list.
     */
    private int stagesCount()
    {
        ArrayList<HashMap<String,Object>> stages = (ArrayList<HashMap<String,Object>>)sEventDesc.get("stages");
        return stages.size();
    }

    private String stageBuilding(int stage)
    {
        // The stage's "building" entry; stageForBuilding and checkBuildingsDone compare against
        // it.
        HashMap<String,Object> stageDesc = getStageDesc(stage);
        return (String)stageDesc.get("building");
    }

    /**
     * Only stages 1 and 2 have hint texts and icons; any other stage posts an alert with empty
     * strings and no image. The values are copied into final locals for the Runnable, which builds
     * the AlertLayer on the OpenGL view's thread through post.
     */
    public void showCurrentStageHint()
    {
        String title = "";
        String text = "";
        String button = "";
        Bitmap image = null;

        int currentStage = currentStage();
        if(currentStage == 1)
        {
            title = Game.getStringById(R.string.halloween_stage2_walker_help_title);
            text = Game.getStringById(R.string.halloween_stage2_walker_help_msg);
            button = Game.getStringById(R.string.birthdayBasket_event_take_present_button);
            image = ServiceLocator.getContentService().getImage("icons/"+mResManager.resourceIcon("fabric_hw_jacks_lamp"));
        }
        else if(currentStage == 2)
        {
            title = Game.getStringById(R.string.halloween_stage3_walker_help_title);
            text = Game.getStringById(R.string.halloween_stage3_walker_help_msg);
            button = Game.getStringById(R.string.birthdayBasket_event_take_present_button);
            image = ServiceLocator.getContentService().getImage("icons/"+mResManager.resourceIcon("hw_bat"));
        }

        final String finalTitle = title;
        final String finalText = text;
        final String finalButton = button;
        final Bitmap finalImage = image;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                AlertLayer alert = new AlertLayer(finalTitle, finalText, finalButton, null, null, null, null, false, null);
                alert.setImage(finalImage);
            }
        });
    }

    /**
     * Uses a fixed bonus id; the items are applied to the profile and then shown on the map at the
     * walker's position.
     */
    private void stage2Reward(PairWalker walker)
    {
        Bonus bonus = Bonus.makeBonus("bonus_hw15_stage2_walker_drop");
        ArrayList<BonusDropItem> items = bonus.apply();

        ServiceLocator.getBonuses().applyDropItems(items);
        ServiceLocator.getGameService().getCurrentMap().showBonuses(items, walker.position());

        String title = Game.getStringById(R.string.halloween15_stage2_walker_right_title);
        String text = Game.getStringById(R.string.halloween15_stage2_walker_right_text);
        String btn1 = Game.getStringById(R.string.buttonOkText);
        AlertLayer.showAlert(title, text, btn1, null, null, null);
    }

    /**
     * Returns the list stored in mOptions, creating and storing an empty one on first use, so
     * edits made by callers persist.
     */
    private ArrayList<Integer> availableQuizIndex()
    {
        ArrayList<Integer> arr = new ArrayList<Integer>();

        if(mOptions.containsKey("availableQuizIndex"))
            arr = (ArrayList<Integer>)mOptions.get("availableQuizIndex");
        else
            mOptions.put("availableQuizIndex", arr);

        return arr;
    }

    private int getCombo()
    {
        return AndroidHelpers.getIntValue(mOptions.get("combo"));
    }

    /**
     * Stores the combo and copies it to an achievement counter. Reaching exactly 6 or exactly 12
     * adds one to the matching milestone counter each time; resetting to 0 also writes 0 to the
     * main counter.
     */
    public void setCombo(int combo)
    {
        mOptions.put("combo", combo);

        AchievementsLogic.sharedLogic().setValue(combo, "count_hw15_quiz_combo");

        if ( combo == 6 ) {
            AchievementsLogic.sharedLogic().addValue(1, "count_hw15_quiz_combo_6");
        }
        if ( combo == 12 ) {
            AchievementsLogic.sharedLogic().addValue(1, "count_hw15_quiz_combo_12");
        }
    }

    private void incCombo()
    {
        setCombo(getCombo()+1);
    }

    /**
     * Seconds since the epoch of the last spawn check, or 0 when none is stored.
     */
    private Long lastCheckTime()
    {
        Long value = 0L;
        value = AndroidHelpers.getLongValue(mOptions.get("lastCheckTime"));
        return value;
    }

    public void setLastCheckTime(long newTime)
    {
        mOptions.put("lastCheckTime", newTime);
    }

    /**
     * Works only on map 0 and below the walker cap. Until any grave, evil tree or tomb is counted
     * nothing happens unless the event already started; the first time one is counted it marks the
     * event started and backdates the check time by one period so a cycle is due at once. Whole
     * elapsed periods are counted, the check time moves on by exactly those periods so the
     * remainder carries over, and at most ten are handled. Example: 5000 s elapsed gives 2 cycles,
     * advances 3600 s and carries 1400 s.
     */
    public void updateTimer()
    {
        if(ServiceLocator.getGameService().getCurrentMapIndex() != 0)
            return;

        if ( mClickerWalkers.size() >= MAX_CLICKER_WALKER_COUNT ) return;

        int graveCount = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter("count_now_hw_grave"));
        int evilTreeCount = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter("count_now_hw_evil_tree"));
        int tombCount = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter("count_now_hw_tomb"));
        int total = graveCount + evilTreeCount + tombCount;
        if ( total < 1 ) {
            if ( !AndroidHelpers.getBooleanValue(mOptions.get("isEventStarted")) ) return;
        } else {
            if ( !AndroidHelpers.getBooleanValue(mOptions.get("isEventStarted")) ) {
                mOptions.put("isEventStarted", true);
                // Backdating by one period makes the difference below at least 1800 on this same
                // call, so one cycle runs immediately.
                long lastCheckTime = System.currentTimeMillis() / 1000 - CLICKER_WALKER_CHECK_PERIOD;
                setLastCheckTime(lastCheckTime);
            }
        }
        
        if ( mVampireButtonTag == -1 ) {
            // Creates the top-panel button and countdown once the event has started and no button
            // is present.
            checkHintButton();
        }

        long lastCheckTime = lastCheckTime();
        // With no stored time, counting starts now, so the first spawn comes after a full period.
        if ( lastCheckTime == 0 ) {
            lastCheckTime = System.currentTimeMillis() / 1000;
            setLastCheckTime(lastCheckTime);
        }
        long curTime = System.currentTimeMillis() / 1000;

        long checkTimeDiff = curTime - lastCheckTime;
        if ( checkTimeDiff < CLICKER_WALKER_CHECK_PERIOD ) return;

        int cyclesCount = AndroidHelpers.getIntValue(checkTimeDiff / CLICKER_WALKER_CHECK_PERIOD);
        setLastCheckTime(lastCheckTime + cyclesCount * CLICKER_WALKER_CHECK_PERIOD);
        cyclesCount = Math.min(MAX_CLICKER_WALKER_COUNT, cyclesCount);

        Random rand = new Random();
        for ( int i = 0; i < cyclesCount; ++i ) {
            // One roll from 1 to 100 per cycle is compared with all three chances, so a cycle can
            // add up to three walkers. Example: 2 tombs (40) and 1 evil tree (20): a roll of 15
            // adds a vampire and a ghost, 30 only a vampire, 50 nothing.
            int chance = rand.nextInt(100) + 1;
            if ( chance < vampireChance() ) {
                int walkerCount = mClickerWalkers.size();
                // Returning here ends all remaining cycles once the cap is reached partway
                // through.
                if ( walkerCount >= MAX_CLICKER_WALKER_COUNT ) return;
                addClickerWalker(true, CLICKER_WALKER_TYPE_VAMPIRE);
            }
            if ( chance < ghostChance() ) {
                int walkerCount = mClickerWalkers.size();
                if ( walkerCount >= MAX_CLICKER_WALKER_COUNT ) return;
                addClickerWalker(true, CLICKER_WALKER_TYPE_GHOST);
            }
            if ( chance < zombieChance() ) {
                int walkerCount = mClickerWalkers.size();
                if ( walkerCount >= MAX_CLICKER_WALKER_COUNT ) return;
                addClickerWalker(true, CLICKER_WALKER_TYPE_ZOMBIE);
            }
        }
    }

    /**
     * 20 per counted building, capped at 100: 3 graves give 60 and 6 or more give 100.
     */
    private int zombieChance() {
        return Math.min(100, (int)AchievementsLogic.sharedLogic().valueForCounter("count_now_hw_grave")*20);
    }
    private int ghostChance() {
        return Math.min(100, (int)AchievementsLogic.sharedLogic().valueForCounter("count_now_hw_evil_tree")*20);
    }
    private int vampireChance() {
        return Math.min(100, (int)AchievementsLogic.sharedLogic().valueForCounter("count_now_hw_tomb")*20);
    }

// clicker walkers
    private void addClickerWalker(boolean needSave, int type)
    {
        // Spawns one walker at the pier coordinate on a path from the pier to the "admin"
        // building; nothing is added, and the type is not saved, if the pier is missing, no path
        // is found or the first step fails. Codes outside the three types fall back to the zombie
        // model and name. needSave is false when rebuilding saved walkers so they are not recorded
        // twice.
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        final PierBuilding pier = (PierBuilding)buildings.get("pier");
        Building admin = buildings.get("admin");

        final int finType = type;
        String walkerResName = "zombie";
        int walkerModel = 11;
        if ( type == CLICKER_WALKER_TYPE_ZOMBIE ) {
            walkerResName = "zombie";
            walkerModel = 11;
        } else if ( type == CLICKER_WALKER_TYPE_GHOST ) {
            walkerResName = "ghost";
            walkerModel = 10;
        } else if ( type == CLICKER_WALKER_TYPE_VAMPIRE ) {
            walkerResName = "vampire";
            walkerModel = 9;
        }

        String resName = "halloween15_"+mEventId+"_clicker_"+walkerResName;

        if(pier != null)
        {
            final MapTouchStaff walker = new MapTouchStaff(pier.getMap(), Constants.PIER_COORD, false, walkerModel);
            RoadPath newPath = pier.getMap().findPathFrom(pier, admin, 3);
            if(newPath != null)
            {
                walker.setPath(newPath);
                if(walker.step(0.1f))
                {
                    walker.setTag(resName);
                    walker.setBadge("badgeVampire.png");
                    final String finResName = walkerResName;
                    walker.setDelegate(new MapTouchDelegate() {
                        @Override
                        public void onShouldBeRemoved() {}
                        @Override
                        public void onTouch() {
                            // A tap needs the clicker energy. It then removes the walker and one
                            // saved entry of its type, adds one to a per-type tap counter in
                            // mOptions and applies the per-type bonus at the walker's position.
                            if(!ServiceLocator.getProfileState().canApplyEnergy(-clickerApplyEnergy()))
                            {
                                WindowUtils.showNotEnoughActionEnergyAlert();
                                return;
                            }

                            ServiceLocator.getProfileState().applyEnergy(-clickerApplyEnergy());

                            walker.removeSelf();
                            mClickerWalkers.remove(walker);
                            ServiceLocator.getMap().getPersonController().removeClickablePerson(walker);

                            removeClickerFromOptions(finType);

                            int clickCount = AndroidHelpers.getIntValue(mOptions.get("count_hw15_clicker_walker_"+finResName));
                            clickCount += 1;
                            mOptions.put("count_hw15_clicker_walker_"+finResName, clickCount);

                            Bonus bonus = Bonus.makeBonus("bonus_hw15_clicker_"+finResName);
                            ArrayList<BonusDropItem> items = bonus.apply();

                            ServiceLocator.getBonuses().applyDropItems(items);
                            ServiceLocator.getGameService().getCurrentMap().showBonuses(items, walker.position());
                        }
                    });

                    ServiceLocator.getMap().getPersonController().addVisitor(walker);
                    mClickerWalkers.add(walker);

                    if ( needSave ) {
                        saveClickerWalker(finType);
                    }
                }
            }
        }
    }

    /**
     * Appends the type to the saved list, creating it on first use; one entry per live walker,
     * duplicates included.
     */
    private void saveClickerWalker(int type)
    {
        ArrayList<Integer> walkersList = new ArrayList<Integer>();
        if(mOptions.containsKey("clickerWalkers"))
            walkersList = (ArrayList<Integer>)mOptions.get("clickerWalkers");

        walkersList.add(type);

        mOptions.put("clickerWalkers", walkersList);
    }

    /**
     * With no saved list it only starts the timer. Otherwise it stops the timer, clears current
     * walkers, recreates one walker per saved type up to the cap without saving again, then
     * restarts the timer. Codes outside the three types are skipped, and entries whose walker
     * fails to spawn stay in the list.
     */
    private void loadClickerWalker()
    {
        if(!mOptions.containsKey("clickerWalkers"))
        {
            startExecutor();
            return;
        }

        stopExecutor();

        removeClickerWalkers();

        ArrayList<Integer> walkersList = (ArrayList<Integer>)mOptions.get("clickerWalkers");
        for(int type : walkersList)
        {
            if ( type == CLICKER_WALKER_TYPE_ZOMBIE && mClickerWalkers.size() < MAX_CLICKER_WALKER_COUNT ) {
                addClickerWalker(false, CLICKER_WALKER_TYPE_ZOMBIE);
            } else if ( type == CLICKER_WALKER_TYPE_GHOST && mClickerWalkers.size() < MAX_CLICKER_WALKER_COUNT ) {
                addClickerWalker(false, CLICKER_WALKER_TYPE_GHOST);
            } else if ( type == CLICKER_WALKER_TYPE_VAMPIRE && mClickerWalkers.size() < MAX_CLICKER_WALKER_COUNT ) {
                addClickerWalker(false, CLICKER_WALKER_TYPE_VAMPIRE);
            }
        }

        startExecutor();
    }

    /**
     * Removes the first saved entry equal to type: [2, 0, 2] with type 2 becomes [0, 2]. findId is
     * a boxed Integer, so remove(Object) removes by value and not by position.
     */
    private void removeClickerFromOptions(int type)
    {
        if(!mOptions.containsKey("clickerWalkers"))
            return;

        ArrayList<Integer> walkersList = (ArrayList<Integer>)mOptions.get("clickerWalkers");

        Integer findId = null;
        for(Integer id : walkersList)
        {
            if(id == type && findId == null)
                findId = id;
        }

        if ( findId != null ) {
            walkersList.remove(findId);
        }

        mOptions.put("clickerWalkers", walkersList);
    }

    /**
     * Clears only the scene and the live list; the saved types in mOptions stay, so
     * loadClickerWalker can recreate the walkers.
     */
    private void removeClickerWalkers()
    {
        PersonController personController = ServiceLocator.getMap().getPersonController();
        for(MapTouchStaff walker : mClickerWalkers)
        {
            walker.removeSelf();
            personController.removeClickablePerson(walker);
        }
        mClickerWalkers.clear();
    }

    /**
     * Reads "energy" from the description's "clicker" section; callers pass its negation as the
     * energy delta.
     */
    public int clickerApplyEnergy()
    {
        HashMap<String,Object> desc = (HashMap<String,Object>)sEventDesc.get("clicker");
        int energy = AndroidHelpers.getIntValue(desc.get("energy"));
        return energy;
    }

// stage 4

    private void check4stStageWalkers()
    {
        // Builds the pair-badge system once from stage 3's "menCount" and "badge_sequence", then
        // asks it to check its walkers on every call. Its delegate grants "pairBonus" for a
        // clicked pair, or "groupBonus" when groupClicked is true, at the walker's position.
        if ( mWalkerSystem == null )
        {
            Object sequence = getStageDesc(3).get("badge_sequence");

            PairBadgeWalkerSystem.WalkerDelegate delegate = new PairBadgeWalkerSystem.WalkerDelegate()
            {
                @Override
                public boolean onClick()
                {
                    return true;
                }

                @Override
                public void onActiveCountChange(int count)
                {
                }

                @Override
                public void onPairClicked(boolean groupClicked, PairWalker walker)
                {
                    String bonusId = (String)getStageDesc(3).get("pairBonus");
                    if ( groupClicked )
                        bonusId = (String)getStageDesc(3).get("groupBonus");

                    Bonus bonus = Bonus.makeBonus(bonusId);
                    ArrayList<BonusDropItem> items = bonus.apply();

                    ServiceLocator.getBonuses().applyDropItems(items);
                    ServiceLocator.getGameService().getCurrentMap().showBonuses(items, walker.position());
                }
            };

            int menCount = AndroidHelpers.getIntValue(getStageDesc(3).get("menCount"));

            mWalkerSystem = new PairBadgeWalkerSystem(
                    menCount,
                    (ArrayList<String>)sequence,
                    "hw15_badge_pumpkin.png",
                    0,
                    delegate
            );
        }

        mWalkerSystem.checkWalkers();
    }


// hint button

    protected void removeHintButton()
    {
        // Nothing happens when the panel has no button for the current tag. Removal runs as a GL
        // resource task, and the tag returns to -1 only inside that task, so updateTimer recreates
        // the button only after the old one is gone.
        if (MainScene.instance().getTopPanel().getCustomButton(mVampireButtonTag) == null) return;

        GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
            public void perform(GL10 gl) {
                MainScene.instance().getTopPanel().removeCustomButton(mVampireButtonTag);
                MainScene.instance().getTopPanel().removeCustomLabelWithText(mVampireLabelTag);
                mVampireButtonTag = -1;
            }
        });
    }

    /**
     * Opens the FAQ page and records the first click so checkHintButton will not start the pulse
     * again, then stops the current pulse and restores normal scale.
     */
    private void onHintButton()
    {
        BossFaqWindow.show("hw15_faq.html");

        mOptions.put("vampireButtonFirstClick", true);
        CCMenuItem button = MainScene.instance().getTopPanel().getCustomButton(mVampireButtonTag);
        if ( button != null ) {
            button.stopAllActions();
            button.setScale(1.0f);
        }
    }

    private boolean ifValkerChance() {
        return ghostChance() > 0 || zombieChance() > 0 || vampireChance() > 0;
    }

    /**
     * Shows the seconds until the next spawn check, last check time plus 1800 minus now, falling
     * back to the event's activation time when no check time is stored. Example: a check 1000 s
     * ago leaves 800 s, formatted by timeStr. The label, child tag 1 of the item, is updated only
     * when the item exists and has both a parent and a grandparent.
     */
    private void updateTimerText() {

        // Label changes go through the GL thread because this method is called from the executor
        // thread.
        ServiceLocator.getGameService().runOnGlThread(new Runnable() {
            public void run() {

                            CCMenuItem timerLabelItem = MainScene.instance().getTopPanel().getCustomLabelWithText(mVampireLabelTag);
                            if ( timerLabelItem != null ) {
                                long lastCheckTime = lastCheckTime();
                                if ( lastCheckTime == 0 ) {
                                    Event event = ServiceLocator.getEvents().getActiveEventByID(mEventId);
                                    if ( event != null ) {
                                        lastCheckTime = event.activationTime();
                                    }
                                }
                        String str = AndroidHelpers.timeStr((int) ((lastCheckTime + CLICKER_WALKER_CHECK_PERIOD) - (System.currentTimeMillis() / 1000)));
                                if ( str != null && str.length() > 0 ) {
                                    CCNode parent = timerLabelItem.getParent();
                                    if ( parent != null && parent.getParent() != null ) {
                                        CCLabel timerLabel = (CCLabel) timerLabelItem.getChildByTag(1);
                                        timerLabel.setString(str);
                                    }
                                }
                            }
                        }
                    });
    }

    /**
     * Requires the event to be started and active and the current map to be index 0. Adds the
     * button and its clock label at the same position; the label's first text from
     * "firstStageWalkersTimeToShow" is replaced once the queued updateTimerText runs. Until the
     * first click the button pulses between scale 1.0 and 1.2, half a second each way, forever.
     */
    protected void checkHintButton()
    {
        if (AndroidHelpers.getBooleanValue(mOptions.get("isEventStarted")) == false) return;

        Event event = ServiceLocator.getEvents().getActiveEventByID(mEventId);
        if ( event == null ) return;

        int mapIndex = ServiceLocator.getGameService().getCurrentMapIndex();
        if (mapIndex != 0) {
            return;
        }

        if (isCurrentlyCreatingVampireButton) return;
        isCurrentlyCreatingVampireButton = true;

        TopPanel.CustomButtonDelegate delegate = new TopPanel.CustomButtonDelegate() {
            @Override
            public void onClick()
            {
                onHintButton();
            }
        };
        CGPoint pos = CGPoint.make(-190, -100);
        mVampireButtonTag = MainScene.instance().getTopPanel().addCustomButton(VAMPIRE_BUTTON, VAMPIRE_BUTTON, pos, delegate);
        String str = AndroidHelpers.timeStr((int)(AndroidHelpers.getLongValue(mOptions.get("firstStageWalkersTimeToShow"))-(System.currentTimeMillis()/1000)));
        mVampireLabelTag = MainScene.instance().getTopPanel().addCustomLabelWithText(str, "clock_panel.png", pos, 1);
        updateTimerText();

        if ( AndroidHelpers.getBooleanValue(mOptions.get("vampireButtonFirstClick")) == false ) {
            CCMenuItem button = MainScene.instance().getTopPanel().getCustomButton(mVampireButtonTag);
            button.runAction(
                    CCRepeatForever.action(
                            CCSequence.actions(
                                    CCScaleTo.action(0.5f,1.2f),
                                    CCScaleTo.action(0.5f,1.0f)
                            )
                    )
            );
        }

        isCurrentlyCreatingVampireButton = false;
    }
}
