/*
 * Runs a map event in which walkers, each carrying a front badge and a hidden back badge, leave
 * the pier; tapping them costs energy and pays out a resource or a bonus. setStatus registers
 * notification observers when the event becomes active and calls start(); it removes them and
 * calls stop() when the event ends. Counters and flags live in the inherited mOptions map, so they
 * are shared by every step. On the player's own map, home walkers are tapped to find the target
 * ones. In guest mode, friend walkers are spawned on each friend visit, following a visit plan
 * kept in social data.
 */
package com.garsanex.android.island.network;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.TopPanel;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.ComicsBuilding;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.persons.PairWalker;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;
import com.garsanex.android.island.ui.Effects;
import com.garsanex.android.island.ui.SuperHeroWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class SuperHeroEventHandler extends EventHandler implements EventHandlerInterfaceEx {

    /**
     * Tags set on home walkers. removeWalker and onFirstClick compare against WALKER_TARGET_TAG to
     * tell target walkers from common ones.
     */
    private static final String WALKER_TARGET_TAG = "1";
    private static final String WALKER_COMMON_TAG = "0";

    /**
     * Sentinel stage values. STAGE_INVALID is returned by currentStageBuilding when no comics
     * building exists. STAGE_PREPARE is the fallback of currentStage when nothing is stored, and
     * getStageDesc reads it as stage 0.
     */
    private static final int STAGE_INVALID = -2;
    private static final int STAGE_PREPARE = -1;

    public static final String sEventType = "superhero";
    public static final String sBuilding = "comic_book_store";
    /**
     * Event description, read once when the class loads. It holds "stages", "price", "building",
     * "targetBadge", timing values and the friend visit plans.
     */
    public static HashMap<String, Object> sEventDesc = (HashMap<String, Object>)StaticInfo.events().get(sEventType);

    /**
     * Home walkers currently on the map. mWalkersFriend holds the guest-mode walkers. Each list is
     * cleared by its own removal methods.
     */
    private ArrayList<PairWalker> mWalkers = new ArrayList<PairWalker>();
    private ArrayList<MapTouchStaff> mWalkersFriend = new ArrayList<MapTouchStaff>();
    /**
     * The single walker whose back badge is currently shown after a tap, or null. Its timer is the
     * task pending in mExecutor.
     */
    private PairWalker mWalker1;
    /**
     * True while a reveal is in progress, either all badges from the hint button or a target
     * walker's badge. While it is set, onHomeWalkerTouch and canOpenAll refuse to act.
     */
    private boolean mBadgesOpened;
    /**
     * Single-thread scheduler for the one pending badge timer or respawn. Callers shut it down and
     * create a new one, since a shut-down executor accepts no new tasks.
     */
    private ScheduledThreadPoolExecutor mExecutor = new ScheduledThreadPoolExecutor(1);


    private NotificationObserver mBuildingBuiltObserver;
    private NotificationObserver mNextStageObserver;
    private NotificationObserver mMapLoadedObserver;
    private NotificationObserver mShipObserver;
    private NotificationObserver mResourcesBoughtObserver;
    private Random mRandom;
    /**
     * Tag returned by the top panel for the hint button; it is used later to find, pulse and
     * remove that button.
     */
    private int mHintButtonTag;

    /**
     * Scheduler for the staggered friend walker spawns. It is replaced on each addVisitors call,
     * which drops spawns still pending.
     */
    private ScheduledThreadPoolExecutor mVisitorsAddExecutor;

    public SuperHeroEventHandler(int theId, HashMap<String, Object> theParams) {
        super(theId, theParams);
        mRandom = new Random();
    }

    /**
     * Sets up the event for the current map: resets the walker counters, shows the hint button if
     * it is still needed, then spawns walkers. Callers are setStatus(ACTIVE) and the map-loaded
     * observer, the latter only on map index 0.
     */
    private void start() {

        ServiceLocator.getProfileState().contentManager().addPackWithDuration("resources_superhero_day_set", 0);
        ServiceLocator.getGameService().setSpecialFlags(2);
        setActiveCount(0);
        setTargetCount(0);
        mBadgesOpened = false;

        // Runs on the GL thread because it touches the top panel. The hint button is added only
        // when the stage asks for it, the owned resource is still below the price count, and the
        // map at index 0 is shown.
        GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
            public void perform(GL10 gl) {
                if (needHintButton(currentStage(), "HomeWalkers")) {
                    int activeCount;
                    String name = stageResource(currentStage(), "HomeWalkers");
                    activeCount = (int) ServiceLocator.getProfileState().getResourceManager().resourceCount(name);
                    if (activeCount < stageResourcesCount(currentStage(), "HomeWalkers") && ServiceLocator.getGameService().getCurrentMapIndex() == 0)
                        addHintButton();
                }
            }
        });
        checkWalkers();
    }

    /**
     * Reverses start(): clears the special flag, removes walkers with effects and the hint button,
     * drops the achievement value, and re-adds the content pack with duration 1 instead of the 0
     * used in start().
     */
    private void stop() {
        ServiceLocator.getGameService().resetSpecialFlags(2);
        removeAllWalkers(true);
        removeHintButton();
        AchievementsLogic.sharedLogic().removeValue("count_superhero_stage");
        ServiceLocator.getProfileState().contentManager().addPackWithDuration("resources_superhero_day_set", 1);
    }

    /**
     * Unlike removeAllWalkers, this leaves friend walkers alone and shows the boots icon instead
     * of the clover. In guest mode it removes no walkers but still zeroes both counters.
     */
    private void removeAllHomeWallkers(boolean theUseEffect) {
        PersonController pc = ServiceLocator.getMap().getPersonController();
        if (!ServiceLocator.getGameService().isGuestMode()) {
            for (MapTouchStaff ws : mWalkers) {
                HashMap<String, Object> options  = new HashMap<String, Object>();
                if (theUseEffect) {
                    CGPoint pos = ws.position();
                    SoundSystem.playSound(R.raw.villain_disappear);
                    options.put("effectImage", "icons/resources/boots_large.png");
                    options.put("effect", "bomb");
                    showEffects(pos, options);
                }
                ws.removeSelf();
                pc.removeClickablePerson(ws);
            }
            mWalkers.clear();
        }
        setActiveCount(0);
        setTargetCount(0);
    }

    /**
     * Drops every friend walker without effects. The counters are not touched.
     */
    private void removeAllFriendWalkers() {
        PersonController pc = ServiceLocator.getMap().getPersonController();
        for (MapTouchStaff ws : mWalkersFriend) {
            ws.removeSelf();
            pc.removeClickablePerson(ws);
        }
        mWalkersFriend.clear();
    }

    /**
     * Outside guest mode it clears home walkers, optionally with a sound and a bomb effect at each
     * one. In guest mode it clears friend walkers silently. In both cases the counters end at 0,
     * which checkHomeWalkers reads as "use the stage's configured counts".
     */
    private void removeAllWalkers(boolean theUseEffect) {
        PersonController pc = ServiceLocator.getMap().getPersonController();
        if (!ServiceLocator.getGameService().isGuestMode()) {
            for (MapTouchStaff ws : mWalkers) {
                HashMap<String, Object> options  = new HashMap<String, Object>();
                if (theUseEffect) {
                    CGPoint pos = ws.position();
                    SoundSystem.playSound(R.raw.villain_disappear);
                    options.put("effectImage", "icons/resources/clover_large.png");
                    options.put("effect", "bomb");
                    showEffects(pos, options);
                }
                ws.removeSelf();
                pc.removeClickablePerson(ws);
            }
            mWalkers.clear();
        } else {
            for (MapTouchStaff ws : mWalkersFriend) {
                ws.removeSelf();
                pc.removeClickablePerson(ws);
            }
            mWalkersFriend.clear();
        }
        setActiveCount(0);
        setTargetCount(0);
    }

    /**
     * Any ComicsBuilding being built triggers a full stage move that respawns walkers. The guard
     * skips the move only when the building's stage reads STAGE_INVALID.
     */
    private void onBuildingBuild(Building theBuilding) {
        int stage = STAGE_INVALID;
        if (theBuilding instanceof ComicsBuilding) {
            stage = currentStage();
        }
        if (stage != STAGE_INVALID) {
            moveToStage(true);
        }
    }

    /**
     * Stores the building's stage in mOptions so that currentStage and the friend walker code can
     * read it when the building is not on the map. It then refreshes the achievement value, the
     * hint button and the walkers.
     */
    private void moveToStage(boolean theNeedUpdateWalkers) {
        mOptions.put("currentStage", currentStageBuilding());
        // Stage 0 sets the achievement value to 1 and adds the static badge to the comics
        // building. Every other stage sets the value to 0.
        if (currentStage() == 0){
            AchievementsLogic.sharedLogic().setValue(1L, "count_superhero_stage");
            ComicsBuilding building = (ComicsBuilding) ServiceLocator.getMap().getBuildings().get(sBuilding);
            if (building != null)
                building.addStaticBadge();
        } else {
            AchievementsLogic.sharedLogic().setValue(0L, "count_superhero_stage");
        }
        GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
            public void perform(GL10 gl) {
                if (needHintButton(currentStage(), "HomeWalkers")) {
                    int activeCount;
                    String name = stageResource(currentStage(), "HomeWalkers");
                    activeCount = (int) ServiceLocator.getProfileState().getResourceManager().resourceCount(name);
                    if (activeCount < stageResourcesCount(currentStage(), "HomeWalkers") && ServiceLocator.getGameService().getCurrentMapIndex() == 0)
                        addHintButton();
                }
            }
        });
        // Old walkers are always removed, and the counters are zeroed. The
        // NotifySuperheroBuildingUpdate path passes false, so it leaves the map with no walkers
        // until another checkWalkers call.
        removeAllWalkers(false);
        if (theNeedUpdateWalkers)
            checkWalkers();
    }

    /**
     * Reads the "needHintButton" flag from the given walker type's entry in the stage description.
     * It is false when the entry or the flag is absent.
     */
    private boolean needHintButton(int curStage, String needWalkers){
        HashMap<String, Object> desc = getStageDesc(curStage);
        HashMap<String, Object> info = (HashMap<String, Object>) desc.get(needWalkers);
        if (info != null && info.containsKey("needHintButton")){
            return (boolean)info.get("needHintButton");
        }
        return false;
    }

    /**
     * ACTIVE creates and registers five observers, then calls start(). COMPLETED, EXPIRED and
     * REMOVE_OLD_EVENT unregister the same five objects, which is why they are kept in fields, and
     * then call stop().
     */
    public void setStatus(int theStatus) {
        if (theStatus == Event.EVENT_STATUS_ACTIVE) {
            mBuildingBuiltObserver = new NotificationObserver("NotifyBuildingBuilt") {
                public void onMessage(Object sender, Object info) {
                    onBuildingBuild((Building)info);
                }
            };

            NotificationCenter.defaultCenter().addObserver(mBuildingBuiltObserver);

            mNextStageObserver = new NotificationObserver("NotifySuperheroBuildingUpdate") {
                public void onMessage(Object sender, Object info) {
                    moveToStage(false);
                }
            };

            NotificationCenter.defaultCenter().addObserver(mNextStageObserver);

            // Every map load first drops the hint button. Only a load of map index 0 restarts the
            // event.
            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
                public void onMessage(Object sender, Object info) {
                    removeHintButton();
                    if (ServiceLocator.getGameService().getCurrentMapIndex() != 0)
                        return;
                    start();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

            // Friend walkers are spawned when a boat arrives, and only in guest mode.
            mShipObserver = new NotificationObserver("NotifyBoatArrived") {
                public void onMessage(Object sender, Object info) {
                    if (ServiceLocator.getGameService().isGuestMode() ) {
                        checkWalkers();
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(mShipObserver);

            // After a purchase, reaching the stage's price count for a walker type removes that
            // type's walkers. For home walkers the hint button is also removed. When the stage has
            // no FriendWalkers entry, the friend name is null and only the home check can match.
            mResourcesBoughtObserver = new NotificationObserver("NotifyResourcesBought") {
                public void onMessage(Object sender, Object info) {
                    String homeWalkersResource = stageResource(currentStage(), "HomeWalkers");
                    String friendsWalkersResource = getStageDesc(currentStage()).containsKey("FriendWalkers")
                            ? stageResource(currentStage(), "FriendWalkers") : null;
                    String name = (String)info;
                    if (name.equals(homeWalkersResource)) {
                        int activeCount = (int) ServiceLocator.getProfileState().getResourceManager().resourceCount(name);
                        if (activeCount >= stageResourcesCount(currentStage(), "HomeWalkers")) {
                            removeAllHomeWallkers(true);
                            removeHintButton();
                        }
                    } else if (name.equals(friendsWalkersResource)) {
                        int activeCount = (int) ServiceLocator.getProfileState().getResourceManager().resourceCount(name);
                        if (activeCount >= stageResourcesCount(currentStage(), "FriendWalkers")) {
                            removeAllFriendWalkers();
                        }
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(mResourcesBoughtObserver);

            start();
        }
        else if (theStatus == Event.EVENT_STATUS_COMPLETED ||
                 theStatus == Event.EVENT_STATUS_EXPIRED ||
                 theStatus == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            // Removal happens before stop() so that no notification can call back into the handler
            // while it is being torn down.
            NotificationCenter.defaultCenter().removeObserver(mBuildingBuiltObserver);
            NotificationCenter.defaultCenter().removeObserver(mNextStageObserver);
            NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
            NotificationCenter.defaultCenter().removeObserver(mShipObserver);
            NotificationCenter.defaultCenter().removeObserver(mResourcesBoughtObserver);
            stop();
        }
    }

    private String stageBadge(HashMap<String, Object> theStage) {
        return (String)theStage.get("badge");
    }

    private String stageBackBadge(HashMap<String, Object> theStage) {
        return (String)theStage.get("backBadge");
    }

    private int stageActiveCount(int theStageNum, String theWalkerType) {
        return (Integer)((HashMap<String, Object>)getStageDesc(theStageNum).get(theWalkerType)).get("menCount");
    }

    private int stageTargetCount(int theStage, String theWalkerType) {
        return (Integer)((HashMap<String, Object>)getStageDesc(theStage).get(theWalkerType)).get("targetCount");
    }

    /**
     * Looks up the stage's resource name for the walker type, then scans the event "price" list
     * for an entry with that "resource" and returns its "count". For example, with price
     * [{resource:"r", count:10}] and a stage resource of "r", the result is 10. With no match it
     * returns 0, so checks such as resCount < needCount fail for any non-negative owned count.
     */
    private int stageResourcesCount(int theStage, String theWalkerType) {
        String resName = stageResource(theStage, theWalkerType);
        ArrayList<Object> prices = buildingPrice();
        for (int i = 0; i < prices.size(); ++i) {
            HashMap<String, Object> price = (HashMap<String, Object>)prices.get(i);
            if (price != null)
            if (resName.equals((String)price.get("resource"))){
                return (Integer)price.get("count");
            }
        }
        return 0;
    }

    private String stageBonus(int theStage, String theWalkerType) {
        return (String)((HashMap<String, Object>)getStageDesc(theStage).get(theWalkerType)).get("bonus");
    }

    private String targetBadge() {
        return (String)sEventDesc.get("targetBadge");
    }

    private ArrayList<Object> buildingPrice() {
        return (ArrayList<Object>)sEventDesc.get("price");
    }

    private String buildingName() {
        return (String)sEventDesc.get("building");
    }

    private int openBadgePeriod() {
        return (Integer)sEventDesc.get("openBadgePeriod");
    }

    private int openAllCost() {
        return (Integer)sEventDesc.get("openAllCost");
    }

    /**
     * Maps STAGE_PREPARE to stage 0. It returns null when the index is at or past the end of
     * "stages".
     */
    private HashMap<String, Object> getStageDesc(int theStage) {
        ArrayList<Object> descs = (ArrayList<Object>)sEventDesc.get("stages");
        if (theStage == STAGE_PREPARE)
            theStage = 0;
        return theStage < descs.size() ? (HashMap<String, Object>)descs.get(theStage) : null;
    }

    private String stageResource(int theStage, String theWalkerType) {
        return (String)((HashMap<String, Object>)getStageDesc(theStage).get(theWalkerType)).get("resource");
    }

    private boolean isNeedHomeWalkersAtStage(int theStage) {
        ArrayList<Object> stages = (ArrayList<Object>)sEventDesc.get("stages");
        // STAGE_INVALID and STAGE_PREPARE are rejected here, so a map without the comics building
        // spawns no walkers. Stages at or past stages.size() are rejected as well.
        if (stages != null && theStage < stages.size() && theStage != STAGE_INVALID && theStage != STAGE_PREPARE) {
            HashMap<String, Object> desc = (HashMap<String, Object>)stages.get(theStage);
            if (stages != null && desc.containsKey("HomeWalkers"))
                return true;
        }
        return false;
    }

    /**
     * Uses the same bounds as the home check, but looks for a "FriendWalkers" entry.
     */
    private boolean isNeedFriendWalkersAtStage(int theStage) {
        ArrayList<Object> stages = (ArrayList<Object>)sEventDesc.get("stages");
        if (stages != null && theStage < stages.size() && theStage != STAGE_INVALID && theStage != STAGE_PREPARE) {
            HashMap<String, Object> desc = (HashMap<String, Object>)stages.get(theStage);
            if (stages != null && desc.containsKey("FriendWalkers"))
                return true;
        }
        return false;
    }

    /**
     * Spawns common walkers first, then target walkers. For example, men 5 and target 2 give 3
     * walkers with the stage back badge and 2 with the event's targetBadge as their second badge.
     * Men 0 adds nothing; target above men only logs.
     */
    private void addHomeWalkers(int theMenCount, int theTargetCount) {
        if (theMenCount == 0)
            return;
        if (theTargetCount > theMenCount) {
            Log.v(this.getClass().getName(), "trying to add too much target walkers!");
        } else {
            HashMap<String, Object> homeWalkersDesc = currentStageHomeDesc(currentStage());
            if (homeWalkersDesc == null)
                return;
            String badge = stageBadge(homeWalkersDesc);
            String backBadge = stageBackBadge(homeWalkersDesc);
            String targetBadge =  targetBadge();
            for (int i=0; i<theMenCount-theTargetCount; ++i)
                addHomeWalker(false, badge, backBadge);
            for (int i=0; i<theTargetCount; ++i)
                addHomeWalker(true, badge, targetBadge);
        }
    }

    /**
     * Home walkers are spawned on the own map and friend walkers in guest mode.
     */
    private void checkWalkers() {
        if (!ServiceLocator.getGameService().isGuestMode()) {
            checkHomeWalkers();
        } else {
            checkGuestWalkers();
        }
    }
    /**
     * Respawns home walkers while the stage still needs its resource.
     */
    private void checkHomeWalkers(){
        if (!isNeedHomeWalkersAtStage(currentStage()))
            return;
        int activeCount = activeCount();
        int targetCount = targetCount();
        // Counters left in mOptions from earlier spawns are reused. Once either counter is 0, the
        // stage's configured "menCount" and "targetCount" are used instead. For example, stored 4
        // active and 1 target respawns 4 walkers with 1 target.
        if (activeCount == 0 || targetCount == 0) {
            activeCount = stageActiveCount(currentStage(), "HomeWalkers");
            targetCount = stageTargetCount(currentStage(), "HomeWalkers");
        }
        // Zeroed before spawning because addHomeWalker increments both counters for each walker it
        // actually places. Without this the counts would double.
        setActiveCount(0);
        setTargetCount(0);
        String name = stageResource(currentStage(), "HomeWalkers");
        int resCount = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(name);
        int needCount = stageResourcesCount(currentStage(), "HomeWalkers");
        if (resCount < needCount){
            removeAllWalkers(false);
            addHomeWalkers(activeCount, targetCount);
        }
    }
    /**
     * Reads the stage from the building named by the event's "building" key. It gives
     * STAGE_INVALID when that entry is missing or is not a ComicsBuilding.
     */
    private int currentStageBuilding() {
        int stage = STAGE_INVALID;
        Building cbs = ServiceLocator.getMap().getBuildings().get(buildingName());
        if (cbs instanceof ComicsBuilding)
            stage = ((ComicsBuilding) cbs).getCurrentStage();
        return stage;
    }

    /**
     * Prefers the live comics building's stage and otherwise uses the value moveToStage stored.
     * The starting value is overwritten on every path.
     */
    private int currentStage() {
        int stage = -STAGE_INVALID;
        ComicsBuilding cbs;
        // A building under sBuilding that is not a ComicsBuilding makes the cast throw. That is
        // caught and treated like a missing building.
        try {
            cbs = ((ComicsBuilding)ServiceLocator.getMap().getBuildings().get(sBuilding));
        } catch (Exception e) {
            cbs = null;
            e.printStackTrace();
        }
        if (cbs != null)
            stage = cbs.getCurrentStage();
        else {
            Integer st = (Integer)mOptions.get("currentStage");
            stage = (st == null) ? STAGE_PREPARE : st;
        }
        return stage;
    }

    /**
     * Returns the stage's "HomeWalkers" map, or null when the stage has no such entry.
     */
    private HashMap<String, Object> currentStageHomeDesc(int theStage) {
        ArrayList<Object> stages = (ArrayList<Object>)sEventDesc.get("stages");
        if (theStage <= stages.size()){
            HashMap<String, Object> stageDesc = (HashMap<String, Object>)stages.get(theStage);
            if (stageDesc.containsKey("HomeWalkers"))
                return (HashMap<String, Object>)stageDesc.get("HomeWalkers");
            else
                return null;
        }
        return null;
    }

    /**
     * Unlike currentStageHomeDesc, there is no bounds check here. The caller must pass a valid
     * stage index.
     */
    private HashMap<String, Object> currentStageFriendDesc(int theStage) {
        ArrayList<Object> stages = (ArrayList<Object>)sEventDesc.get("stages");
        HashMap<String, Object> stageDesc = (HashMap<String, Object>)stages.get(theStage);
        if (stageDesc.containsKey("FriendWalkers"))
            return (HashMap<String, Object>)stageDesc.get("FriendWalkers");
        else
            return null;
    }

    /**
     * Places one home walker at the pier and returns it, or null when there is no pier or the
     * walker cannot start moving. The counters and mWalkers change only on success.
     */
    private PairWalker addHomeWalker(boolean isTarget, String theBadge, String theBackBadge) {
        PairWalker walker = null;

        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");

        if (pier != null) {
            walker = new PairWalker(pier.getMap(), pier, 4);

            // step is tried only after a path was generated. The walker is kept only if both calls
            // succeed.
            if (walker.genInitialPath() && walker.step(0.1f)) {
                walker.setTag(isTarget ? WALKER_TARGET_TAG : WALKER_COMMON_TAG);
                walker.setBadge(theBadge);
                walker.setSecondBadge(theBackBadge);
                final PairWalker thisWalker = walker;

                final PersonController pc = ServiceLocator.getMap().getPersonController();
                // Touches are routed to onHomeWalkerTouch. The empty onShouldBeRemoved means home
                // walkers leave the map only through this handler's removal methods.
                walker.setDelegate(new MapTouchDelegate() {
                    public void onTouch() {
                        onHomeWalkerTouch(thisWalker);
                    }

                    public void onShouldBeRemoved() {
                    }
                });

                pc.addClickablePerson(walker);
                setActiveCount(activeCount() + 1);
                if (isTarget)
                    setTargetCount(targetCount() + 1);
                mWalkers.add(walker);
            } else {
                Log.e(this.getClass().getName(), "could not add walker!");
                walker = null;
            }
        }

        return walker;
    }

    /**
     * Removal is deferred to the GL thread. The tag is copied first so that a later addHintButton,
     * which changes mHintButtonTag, does not redirect this removal.
     */
    protected void removeHintButton() {
        if (MainScene.instance().getTopPanel().getCustomButton(mHintButtonTag) == null){
            Log.e("HintButton", "try to remove illegal SuperHero HintButton");
            return;
        }
        final int buttonTag = mHintButtonTag;
        GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
            public void perform(GL10 gl) {
                MainScene.instance().getTopPanel().removeCustomButton(buttonTag);
            }
        });
    }

    /**
     * No button is shown before the stage is known. Any existing button is replaced.
     */
    protected void addHintButton() {
        if (currentStage() == STAGE_PREPARE)
            return;
        TopPanel.CustomButtonDelegate buttDel = new TopPanel.CustomButtonDelegate() {
            public void onClick() {
                onHintButton(false);
            }
        };

        if (MainScene.instance().getTopPanel().getCustomButton(mHintButtonTag) != null) {
            removeHintButton();
        }

        mHintButtonTag = MainScene.instance().getTopPanel().addCustomButton("island_energyicon_superhero_norm.png", "island_energyicon_superhero_on.png", CGPoint.make(-100.0f, -75.0f), buttDel);
        // Until the first tap has shown the explanation alert, the button pulses between scale 1.0
        // and 1.2, each half taking 0.5 s. canOpenAll stops the pulsing.
        if (!mOptions.containsKey("lepreButtonCliked")) {
            MainScene.instance().getTopPanel().getCustomButton(mHintButtonTag).runAction(CCRepeatForever.action(CCSequence.actions(CCScaleTo.action(0.5f, 1.2f), CCScaleTo.action(0.5f, 1.0f))));
        }
    }

    /**
     * The first call stops the pulse, shows the explanation alert, sets the flag and returns
     * false. The alert's listener later calls onHintButton(true), which then passes this check.
     * After that, a reveal is refused while one is already running or when no walkers are counted.
     */
    private boolean canOpenAll() {
        if (currentStage() == STAGE_PREPARE)
            return false;
        if (!mOptions.containsKey("lepreButtonCliked")) {
            final Resources res = CCDirector.sharedDirector().getActivity().getResources();
            final AlertLayer.OnClickListener l = new AlertLayer.OnClickListener() {
                public void onClick() {
                    ServiceLocator.getGameService().runOnGlThread(new Runnable() {
                        public void run() {
                            onHintButton(true);
                        }
                    });
                }
            };
            MainScene.instance().getTopPanel().getCustomButton(mHintButtonTag).stopAllActions();
            String message = res.getString(R.string.superhero_button_first_tap_text);
            AlertLayer.showAlert(res.getString(R.string.superhero_button_first_tap_title), message, res.getString(R.string.patrickGameHintButton), l, null, null, l);
            mOptions.put("lepreButtonCliked", true);
            return false;
        } else {
            if (mBadgesOpened || activeCount() == 0)
                return false;
            return true;
        }
    }

    /**
     * Reveals every home walker's back badge for 400 ms. A forced call, from the first-tap alert,
     * skips the openAllCost energy charge.
     */
    private void onHintButton(boolean isForce) {
        if (!canOpenAll())
            return;

        if (!isForce) {
            if (!ServiceLocator.getProfileState().tryToApplyEnergy(-openAllCost())) {
                WindowUtils.showNotEnoughActionEnergyAlert();
                return;
            }
        }
        // Cancels the pending close timer of a single tapped walker. That walker's badge is closed
        // directly just below, so every walker flips from the same side.
        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }
        if (mWalker1 != null) {
            mWalker1.closeBadge();
            mWalker1 = null;
        }

        // The reveal is a swap to the back badges; the scheduled swap restores the front badges.
        // The flag blocks taps in between.
        swapAllBadges();
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mBadgesOpened = true;
        mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getGameService().runOnGlThread(new Runnable() {
                    public void run() {
                        swapAllBadges();
                        mBadgesOpened = false;
                    }
                });
            }
        }, 400, TimeUnit.MILLISECONDS);
        SoundSystem.playSound(R.raw.villain_show_all);
    }

    protected void swapAllBadges() {
        for (PairWalker w : mWalkers) {
            w.swapBadges();
        }
    }

    /**
     * Handles a tap on a home walker. Taps are ignored during a reveal, and the first tap before
     * the tutorial flag only shows the tutorial.
     */
    private void onHomeWalkerTouch(MapTouchStaff theWalker) {
        if (mBadgesOpened)
            return;

        if (!mOptions.containsKey("lepreButtonCliked")) {
            showTut();
            return;
        }

        // Tapping the walker that is already open does nothing. Tapping another one cancels the
        // open walker's timer and flips it back before opening the new one.
        if (mWalker1 != null) {
            if (theWalker == mWalker1)
                return;
            mExecutor.shutdownNow();
            mWalker1.swapBadges();
            mWalker1 = null;
        }

        onFirstClick((PairWalker)theWalker);
    }

    /**
     * Pays out for a found target walker after its reveal period, then removes it. The very first
     * payout of the event gives one unit of the stage resource as a clickable drop. Every later
     * payout applies the stage bonus instead.
     */
    private void onTargetClicked(PairWalker theWalker) {
        String name = stageResource(currentStage(), "HomeWalkers");
        int count = 1;
        CGPoint pos = theWalker.position();
        CGSize sz = theWalker.getSprite().getContentSize();
        // The drop point is the sprite's centre. For example, position (100, 40) and size 60×80
        // give (130, 80).
        CGPoint drop_pos = CGPoint.ccp(pos.x + sz.width/2, pos.y + sz.height / 2);

        HashMap<String, Object> options  = new HashMap<String, Object>();
        ArrayList<BonusDropItem> bonuses = null;
        if (onHomeWalkersClick() == 0) {
            ServiceLocator.getProfileState().getResourceManager().addResource(name, 1L);
            ServiceLocator.getMap().showClickableDrop(count, "resource", name, drop_pos);
            mOptions.put("onHomeWalkersClick", 1);
        } else {
            Bonus bonus = Bonus.makeBonus(stageBonus(currentStage(), "HomeWalkers"));
            bonuses = ServiceLocator.getBonuses().applyBonus(bonus);
            if (bonuses != null)
                ServiceLocator.getMap().showBonuses(bonuses, drop_pos);
        }

        options.put("resource", name);

        // mWalker1 is the walker being paid for, and removeWalker lowers both counters.
        removeWalker(mWalker1);
        mWalker1 = null;

        // Last means no target walkers remain after this removal. In that case the drop gets no
        // bomb effect, because showEffects draws nothing without an "effect" entry.
        boolean isLastWalker = targetCount() <= 0;
        options.put("effectImage", "icons/" + ServiceLocator.getProfileState().getResourceManager().certIcon(name));
        if (!isLastWalker)
            options.put("effect", "bomb");
        showEffects(drop_pos, options);

        // After the last target, the other walkers vanish with effects. Five seconds later
        // checkWalkers runs on the GL view thread, and because the counters are now 0 it respawns
        // from the stage configuration.
        if (isLastWalker) {
            removeAllWalkers(true);
            mExecutor = new ScheduledThreadPoolExecutor(1);
            mExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        public void run() {
                            checkWalkers();
                        }
                    });
                }
            }, 5, TimeUnit.SECONDS);
        }
        SoundSystem.playSound(R.raw.villain_found);

        // Once the owned resource reaches the price count, the stage needs no more walkers and no
        // hint button.
        int activeCount = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(name);
        int needCount = stageResourcesCount(currentStage(), "HomeWalkers");
        if (activeCount >= needCount){
            removeAllWalkers(true);
            removeHintButton();
        }
    }

    /**
     * Only the "bomb" effect draws anything, using "effectImage". Other or missing effects are
     * ignored.
     */
    public void showEffects(CGPoint pos, Object options) {
        if (options != null) {
            HashMap<String, Object> e = (HashMap<String, Object>)options;
            String effect = (String)e.get("effect");
            if (effect != null) {
                String image = (String)e.get("effectImage");
                if (effect.equals("bomb")) {
                    Effects.bombShine(pos, image);
                } else if (effect.equals("flowerEffect")) {

                }
            }
        }
    }

    /**
     * Builds the tutorial alert on the Android UI thread.
     */
    private void showTut(){
        final Activity activity = CCDirector.sharedDirector().getActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Resources res = activity.getResources();
                String title = res.getString(R.string.superhero_event_name);
                String buttonOk = res.getString(R.string.buttonOkText);
                new AlertLayer(title, null, null, null, buttonOk, null, null, false, null).setImage(R.drawable.comics_tutor);
            }
        });
    }

    /**
     * Shows a single clickable drop of the resource named in the options.
     */
    protected void showDrops(CGPoint pos, HashMap<String, Object> options) {
        int count = 1;
        String name = (String)options.get("resource");
        ServiceLocator.getMap().showClickableDrop(count, "resource", name, pos);
    }

    /**
     * Opens one walker's back badge for openBadgePeriod seconds at a cost of 1 energy. With too
     * little energy it only shows the alert.
     */
    protected void onFirstClick(final PairWalker theWalker) {
        final boolean isTarget;

        if (ServiceLocator.getProfileState().tryToApplyEnergy(-1L)) {
            mWalker1 = theWalker;
            SoundSystem.playSound(R.raw.badge_rotate);
            theWalker.swapBadges();

            if (mExecutor != null) {
                mExecutor.shutdownNow();
            }

            isTarget = mWalker1.getTag().equals(WALKER_TARGET_TAG);

            // For a target walker, the flag blocks all further taps and the hint until the reward
            // is paid.
            if (isTarget)
                mBadgesOpened = true;
            mExecutor = new ScheduledThreadPoolExecutor(1);
            mExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        ServiceLocator.getGameService().runOnGlThread(new Runnable() {
                            public void run() {
                                // mWalker1 is null if the walker was closed or replaced meanwhile.
                                // In that case the timer does nothing.
                                if (mWalker1 != null) {
                                    if (isTarget) {
                                        mBadgesOpened = false;
                                        onTargetClicked(theWalker);
                                    } else {
                                        mWalker1.swapBadges();
                                        mWalker1 = null;
                                    }
                                }
                            }
                        });
                    }
            }, openBadgePeriod(), TimeUnit.SECONDS);
        } else {
            WindowUtils.showNotEnoughActionEnergyAlert();
        }
    }

    /**
     * The counters read 0 when they have never been stored.
     */
    private int activeCount() {
        Integer cnt = (Integer)mOptions.get("activeCount");
        return (cnt == null) ? 0 : cnt;
    }

    private void setActiveCount(int theCount) {
        mOptions.put("activeCount", theCount);
    }

    private int targetCount() {
        Integer cnt = (Integer)mOptions.get("targetCount");
        return (cnt == null) ? 0 : cnt;
    }

    /**
     * Becomes 1 after the first target payout; onTargetClicked uses it to choose between the
     * resource and the bonus.
     */
    private int onHomeWalkersClick() {
        Integer cnt = (Integer)mOptions.get("onHomeWalkersClick");
        return (cnt == null) ? 0 : cnt;
    }

    private void setTargetCount(int theCount) {
        mOptions.put("targetCount", theCount);
    }

    /**
     * In guest mode on a friend's map, spawns the number of friend walkers given by the current
     * visit plan. The plan state lives in the social "superhero" data: session start time,
     * "lastIdx", "strategyNum" and "visitedFriends".
     */
    private void checkGuestWalkers() {
        if (!isNeedFriendWalkersAtStage(currentStage()))
            return;
        IslandSocialManager social = ServiceLocator.getSocial();
        String friendId = ServiceLocator.getGameService().guestId();
        if (friendId == null)
            return;
        if (!social.isPlayerFriend(friendId))
            return;

        // "friendOrders" is a list of plans. Each plan is a list of visitor counts stored as
        // strings.
        int period = (Integer)sEventDesc.get("friendVisitorPeriod");
        ArrayList<Object> arr = (ArrayList<Object>)sEventDesc.get("friendOrders");

        int st = 0;

        HashMap<String, Object> socParams = getCustomSocData();
        Double d= (Double)socParams.get("friendVisitorSessionStart");
        Integer curIdx = 0;
        ArrayList<String> visitedFriends;
        // Inside an open session, each new friend visited advances the plan by one step. A repeat
        // visit or a finished plan spawns nothing. For example, with plans [["3","2","1"]], the
        // first friend gets 3, the next gets 2, the third gets 1, and a fourth gets none.
        if (d != null && (d + period) > TimeSource.timeStatic()) {
            curIdx = (Integer)socParams.get("lastIdx");

            // The length of the first plan bounds the index for whichever plan was chosen.
            if (curIdx >= ((ArrayList<Object>)arr.get(0)).size() - 1)
                return;

            visitedFriends = (ArrayList<String>)socParams.get("visitedFriends");
            if (visitedFriends != null && visitedFriends.contains(friendId))
                return;
            curIdx++;
            socParams.put("lastIdx", curIdx);
            st = (Integer)socParams.get("strategyNum");
        } else {
            // With no session, or once the period has passed, a new session starts at index 0 with
            // a randomly chosen plan and an empty visited list.
            socParams.put("friendVisitorSessionStart", TimeSource.timeStatic());
            socParams.put("lastIdx", 0);
            st = mRandom.nextInt(arr.size());
            socParams.put("strategyNum", st);
            visitedFriends = new ArrayList<String>();
            socParams.put("visitedFriends", visitedFriends);
        }
        visitedFriends.add(friendId);
        // The count is parsed from the chosen plan's string at the current index.
        int needVisitors = AndroidHelpers.getIntValue((String)((ArrayList<Object>)arr.get(st)).get(curIdx));
        addVisitors(needVisitors);
    }

    /**
     * Returns the event's map inside the social custom data, creating and storing it on first use
     * so that later writes land in that shared map.
     */
    private HashMap<String, Object> getCustomSocData() {
        IslandSocialManager social = ServiceLocator.getSocial();
        HashMap<String, Object> data = (HashMap<String, Object>)social.getCustomSocData().get("superhero");
        if (data == null) {
            data = new HashMap<String, Object>();
            social.getCustomSocData().put("superhero", data);
        }
        return data;
    }

    /**
     * Schedules one spawn per second, at 0, 1000, 2000 ms and so on. Each spawn runs on the GL
     * view thread and re-checks the limit first. Spawns still pending from an earlier call are
     * cancelled.
     */
    private void addVisitors(int theCount) {
        if (mVisitorsAddExecutor != null) {
            try{
                mVisitorsAddExecutor.shutdownNow();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        mVisitorsAddExecutor = new ScheduledThreadPoolExecutor(1);
        for (int i=0; i<theCount; ++i) {
            mVisitorsAddExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        public void run() {
                            if (!canAddFriendWalker()) {
                                return;
                            }
                            addFriendWalker();
                        }
                    });
                }
            }, i*1000, TimeUnit.MILLISECONDS);
        }
    }
    /**
     * Limits friend walker spawns using the stage stored in mOptions rather than the live
     * building.
     */
    private boolean canAddFriendWalker(){
        // No walker is added if "currentStage" was never stored, that is, if moveToStage has not
        // run since the options were created.
        Integer storedStage = (Integer)mOptions.get("currentStage");
        if (storedStage == null)
            return false;
        int stage = storedStage;
        int menCount = (Integer)currentStageFriendDesc(stage).get("menCount");
        return (mWalkersFriend.size() <= menCount);
    }

    /**
     * Spawns one friend walker that walks a road path from the pier to the "admin" building.
     * Nothing is added when there is no pier or no path.
     */
    private void addFriendWalker() {
        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        Building admin = ServiceLocator.getMap().getBuildings().get("admin");
        if (pier == null)
            return;

        RoadPath rp = pier.getMap().findPathFrom(pier, admin, 1);
        if (rp == null)
            return;

        PairWalker walker = new PairWalker(pier.getMap(), pier, 4);

        if (walker.genInitialPath() && walker.step(0.1f)) {
            // This tag is neither walker tag, so target checks never match friend walkers.
            walker.setTag("superhero_default");
            final HashMap<String, Object> friendWalkersDesc = currentStageFriendDesc((Integer)mOptions.get("currentStage"));
            walker.setBadge(stageBadge(friendWalkersDesc));
            walker.setPath(rp);
            
            final PairWalker thisWalker = walker;

            final PersonController pc = ServiceLocator.getMap().getPersonController();
            // Unlike home walkers, friend walkers remove themselves when the map asks them to, for
            // example at the end of their path.
            walker.setDelegate(new MapTouchDelegate() {
                public void onTouch() {
                    onFriendWalkerTouch(thisWalker);
                }

                @Override
                public void onShouldBeRemoved() {
                    removeFriendWalker(thisWalker);
                }
            });

            // Friend walkers raise the active counter but never the target counter.
            pc.addClickablePerson(walker);
            setActiveCount(activeCount() + 1);
            mWalkersFriend.add(walker);
        } else {
            Log.e(this.getClass().getName(), "could not add walker!");
        }
    }

    /**
     * A tap costs 1 energy and applies the stage's FriendWalkers bonus. Once the owned resource
     * reaches its price count, all remaining friend walkers are removed.
     */
    private void onFriendWalkerTouch(MapTouchStaff theWalker) {
        if (!ServiceLocator.getProfileState().tryToApplyEnergy(-1L)) {
            WindowUtils.showNotEnoughActionEnergyAlert();
            return;
        }
        String name = stageResource(currentStage(), "FriendWalkers");
        Bonus bonus = Bonus.makeBonus(stageBonus(currentStage(), "FriendWalkers"));
        ArrayList<BonusDropItem> bonuses = ServiceLocator.getBonuses().applyBonus(bonus);
        if (bonuses != null) {
            CGPoint pos = theWalker.position();
            CGSize sz = theWalker.getSprite().getContentSize();
            CGPoint drop_pos = CGPoint.ccp(pos.x + sz.width/2, pos.y + sz.height / 2);
            ServiceLocator.getMap().showBonuses(bonuses, drop_pos);
        }

        SoundSystem.playSound(R.raw.olympic_sound);

        removeFriendWalker(theWalker);

        HashMap<String, Object> options  = new HashMap<String, Object>();
        options.put("resource", name);
        options.put("effectImage", "icons/" + ServiceLocator.getProfileState().getResourceManager().certIcon(name));
        options.put("effect", "bomb");
        showEffects(theWalker.position(), options);

        int activeCount = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(name);
        int needCount = stageResourcesCount(currentStage(), "FriendWalkers");
        if (activeCount >= needCount)
            removeAllWalkers(true);
    }

    /**
     * Takes one home walker off the map and out of mWalkers. It lowers the active counter, and the
     * target counter too for a target-tagged walker.
     */
    private void removeWalker(MapTouchStaff theWalker) {
        theWalker.removeSelf();
        mWalkers.remove(theWalker);
        setActiveCount(activeCount() - 1);
        if (theWalker.getTag().equals(WALKER_TARGET_TAG))
            setTargetCount(targetCount() - 1);

        PersonController pc = ServiceLocator.getMap().getPersonController();
        pc.removeClickablePerson(theWalker);
    }

    private void removeHomeWalker(MapTouchStaff theWalker) {
        Log.v(this.getClass().getName(), "onWalkerRemove");
    }

    /**
     * The badge is cleared before removal. Only the active counter is lowered.
     */
    private void removeFriendWalker(MapTouchStaff theWalker) {
        theWalker.setBadge(null);
        theWalker.removeSelf();
        mWalkersFriend.remove(theWalker);
        setActiveCount(activeCount() - 1);

        PersonController pc = ServiceLocator.getMap().getPersonController();
        pc.removeClickablePerson(theWalker);
    }

    /**
     * Opens the event window for the comics building's stage, or for STAGE_PREPARE when the
     * building is absent.
     */
    public void iconAction() {
        ComicsBuilding cb = (ComicsBuilding)ServiceLocator.getMap().getBuildings().get(sBuilding);
        int stage = STAGE_PREPARE;
        if (cb != null) {
            stage = cb.getCurrentStage();
        }
        SuperHeroWindow.show(sBuilding, stage);
    }

    public String type() {
        return sEventType;
    }

    @Override
    public String iconName() {
        return "events/event_superhero.png";
    }

    /**
     * The first entry holds the current stage. One entry follows for each price item, giving the
     * resource name, the required count and the owned count.
     */
    public ArrayList<HashMap<String, Object>>getStatus() {
        ArrayList<HashMap<String, Object>> status = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> stageStatus = new HashMap<String, Object>();

        stageStatus.put("stage", currentStage());
        status.add(stageStatus);

        ArrayList<Object> batchPrice = (ArrayList<Object>)sEventDesc.get("price");
        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        for (Object o : batchPrice) {
            HashMap<String, Object> h = new HashMap<String, Object>();
            HashMap<String, Object> priceItem = (HashMap<String, Object>)o;
            String res = (String) priceItem.get("resource");
            h.put("type", "resource");
            h.put("subtype", res);
            h.put("required", priceItem.get("count"));
            h.put("current", rm.resourceCount(res));
            status.add(h);
        }
        return status;
    }
}
