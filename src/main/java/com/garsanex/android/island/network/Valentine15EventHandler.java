/*
 * Runs a Valentine event as a minigame of walkers that leave the pier, with stages, spawn counts,
 * badges, timings and drop odds all read from the static "vd15" description. While the event is
 * active it listens for map loads, finished buildings and island unloading; start() clears any
 * walkers, decorates the pier and works out the stage from the buildings the player has. Stage 0,
 * or no stage yet, spawns pairs of walkers for a matching game. Each tap reveals a badge, and two
 * walkers with the same tag form a match that grants the stage resource, effects and achievements.
 * Later stages spawn give, change and take walkers that open resource exchange windows instead.
 * Live counts and the stage persist in mOptions, and delayed badge flips and refills run on a
 * one-thread scheduler that hands its work back to the GL thread.
 */
package com.garsanex.android.island.network;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.persons.ExchangeWalker;
import com.garsanex.android.island.persons.PairWalker;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.Effects;
import com.garsanex.android.island.ui.ExchangeWalkerWindow;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.Thanksgiving14Window;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.instant.CCCallFuncND;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class Valentine15EventHandler extends EventHandler implements EventHandlerInterface {

    /**
     * Identifier returned by type().
     */
    public static final String eventType = "valentine_day15";

    /**
     * Read once when the class loads; every stage, badge, probability and timing lookup in the
     * handler goes through this map, and the casts in the getters throw if an entry has another
     * type.
     */
    public static HashMap<String, Object> sEventDesc = (HashMap<String, Object>)StaticInfo.events().get("vd15");

    /**
     * Taken from the profile state when the handler is built; the exchange-walker callbacks add
     * and spend resources through it.
     */
    private ResourceManager mResManager = ServiceLocator.getProfileState().getResourceManager();

    /**
     * First walker of the guess in progress, with its badge revealed; null means no guess is open.
     */
    private PairWalker mWalker1;
    /**
     * Second revealed walker of the guess; it is only set while mWalker1 is set.
     */
    private PairWalker mWalker2;
    /**
     * Guard so checkWalkers() does not start a second spawn pass while one is still running.
     */
    boolean isCurrentlyAddingWalkers = false;

    /**
     * Pair walkers now on the map; the two walkers of a pair share the same string tag.
     */
    private ArrayList<PairWalker> mWalkers = new ArrayList<PairWalker>();

    /**
     * Returned by stageForBuilding() when no stage names the building.
     */
    private final static int STAGE_INVALID = -2;
    /**
     * Stage used while mOptions holds no "currentStage"; the stage-description getters treat it as
     * stage 0.
     */
    private final static int STAGE_PREPARE = -1;

    /**
     * Runs the badge flip-back timers and the refill after the last pair; it is replaced after
     * shutdownNow() because a shut-down executor accepts no new tasks.
     */
    private ScheduledThreadPoolExecutor mExecutor = new ScheduledThreadPoolExecutor(1);

    private NotificationObserver mMapLoadedObserver;
    private NotificationObserver mBuildingBuiltObserver;
    private NotificationObserver mIslandUnloadingObserver;

    public Valentine15EventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }

    /**
     * Stored stage from the persisted options, or STAGE_PREPARE when none has been saved yet.
     */
    private int currentStage() {
        Integer stage = (Integer)mOptions.get("currentStage");
        if (stage == null)
            return STAGE_PREPARE;
        return stage.intValue();
    }

    /**
     * ACTIVE registers the three observers and calls start() at once; COMPLETED, EXPIRED and
     * REMOVE_OLD_EVENT unregister them and call stop().
     */
    @Override
    public void setStatus(int status) {
        if (status == Event.EVENT_STATUS_ACTIVE) {
            mManager.event(mEventId);

            // A map reload rebuilds walkers and the pier decoration from scratch through start().
            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object sender, Object data) {
                    start();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

            mBuildingBuiltObserver = new NotificationObserver("NotifyBuildingBuilt") {
                @Override
                public void onMessage(Object sender, Object data) {
                    onBuildingBuilt((Building) data);
                }
            };

            // Cancels pending timers and forgets all walkers and counters while the island
            // unloads, but calls no removeSelf() on the walkers.
            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object sender, Object data) {
                    // shutdownNow() cancels queued flip-back or refill tasks so they do not run
                    // after the island is gone.
                    if (mExecutor != null)
                        try {
                            mExecutor.shutdownNow();
                        } catch (Exception e) {
                    }

                    if (mWalker1 != null)
                        mWalker1 = null;
                    if (mWalker2 != null)
                        mWalker2 = null;
                    mWalkers.clear();
                    mOptions.put("activeCount", 0);

                    mSingleWalkers.clear();
                    mOptions.put("activeSingleWalkerChangeCount", 0);
                    mOptions.put("activeSingleWalkerTakeCount", 0);
                    mOptions.put("activeSingleWalkerGiveCount", 0);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);

            NotificationCenter.defaultCenter().addObserver(mBuildingBuiltObserver);
            start();
        } else if (status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
            NotificationCenter.defaultCenter().removeObserver(mBuildingBuiltObserver);
            NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
            stop();
        }
    }

    /**
     * Acts only on a placement whose data says placed is true and state is 2, and it only ever
     * moves the stage forward without spawning walkers. Example: current STAGE_PREPARE and a
     * stage-0 building gives no change; current 0 and a stage-2 building calls moveToStage(2,
     * false).
     */
    private void onPlaceBuilding(HashMap<String, Object> data) {
        Boolean placed = (Boolean)data.get("placed");
        Integer state = (Integer)data.get("state");
        if (placed == null || !placed.booleanValue() || state == null || state != 2)
            return;

        Building building = (Building) data.get("building");
        String buildingName = building.name();
        int currentStage = currentStage();
        int buildingStage = stageForBuilding(buildingName);
        boolean statusChanged = false;
        // With no stage yet, a building of stage 0 or an unknown one (-2) never starts a stage.
        if (currentStage == STAGE_PREPARE && buildingStage <= 0)
            statusChanged = false;
        else
            statusChanged = true;
        if (statusChanged && buildingStage == STAGE_INVALID)
            statusChanged = false;
        if (statusChanged && buildingStage <= currentStage)
            statusChanged = false;
        if (statusChanged) {
            moveToStage(buildingStage, false);
        }
    }

    /**
     * A finished building for the current or a later stage resets that stage and spawns its
     * walkers. Example: stored stage 1 and the stage-1 building built again still calls
     * moveToStage(1, true), so walkers respawn; an earlier stage's building is ignored.
     */
    private void onBuildingBuilt(Building building) {
        String buildingName = building.name();
        int stage = stageForBuilding(buildingName);
        int currentStage = currentStage();
        if (stage == STAGE_INVALID)
            return;
        if (stage < currentStage)
            return;
        moveToStage(stage, true);
    }

    /**
     * Scans from the last stage down, so if several stages name the same building the highest
     * index wins.
     */
    private int stageForBuilding(String buildingName) {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String,Object>>)sEventDesc.get("stages");
        for (int i = stages.size() - 1; i >= 0; i--) {
            HashMap<String, Object> stage = stages.get(i);
            if (buildingName.equals((String) stage.get("building")))
                return i;
        }
        return STAGE_INVALID;
    }

    /**
     * Out-of-range stages are ignored. Otherwise it saves the stage, zeroes the click count and
     * clears every walker; new walkers appear only when newBuilding is true.
     */
    private void moveToStage(int stage, boolean newBuilding) {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String,Object>>)sEventDesc.get("stages");
        if (stage >= stages.size())
            return;

        Log.v(getClass().getName(), "new stage = " + String.valueOf(stage));
        mOptions.put("currentStage",stage);
        mOptions.put("stageClicked", 0);
        removeAllWalkers();

        if (newBuilding)
            checkWalkers();
    }

    /**
     * Takes both pair and exchange walkers off the map and out of the person controller, then
     * zeroes all four counters so they match the empty lists.
     */
    private void removeAllWalkers() {
        PersonController personController = ServiceLocator.getMap().getPersonController();
        for (PairWalker walker : mWalkers) {
            walker.removeSelf();
            personController.removeClickablePerson(walker);
        }

        mWalkers.clear();
        mOptions.put("activeCount", 0);

        for (ExchangeWalker walker : mSingleWalkers) {
            walker.removeSelf();
            personController.removeClickablePerson(walker);
        }

        mSingleWalkers.clear();
        mOptions.put("activeSingleWalkerChangeCount", 0);
        mOptions.put("activeSingleWalkerTakeCount", 0);
        mOptions.put("activeSingleWalkerGiveCount", 0);
    }

    /**
     * Stage 0 and STAGE_PREPARE use the pair game, while any later stage uses exchange walkers.
     */
    private void checkWalkers() {
        if (isCurrentlyAddingWalkers)
            return;
        isCurrentlyAddingWalkers =true;

        if (currentStage() <= 0)
            checkPairWalkers();
        else
            checkSingleWalker();

        isCurrentlyAddingWalkers = false;
    }

    /**
     * Keeps the current number of pair walkers, or falls back to the stage's "menCount" when none
     * are active. The counter is reset to 0 first because addWalker() increments it once for each
     * walker it creates. Example: 0 active and menCount 8 calls addWalkers(8), which spawns four
     * pairs.
     */
    private void checkPairWalkers() {
        int stage = currentStage();

        int active = activeCount();
        int max = maxActiveCount(stage);

        if (active == 0) {
            // no walkers yet: start with the stage maximum
            active = max;
        }
        mOptions.put("activeCount", 0);
        addWalkers(active);
    }

    /**
     * Spawns count/2 pairs and refuses odd counts, since each tag needs exactly two walkers. The
     * pair index wraps over the badge list. Example: count 8 with 3 badges gives indexes 0, 1, 2,
     * 0, so two pairs carry tag "0" and any two of those four walkers match.
     */
    private void addWalkers (int count)
    {
        if(count == 0)
            return;

        if(count%2 != 0){
            Log.v(getClass().getName(), "trying to add odd number of walkers!");
            return;
        }

        ArrayList<String> badges = (ArrayList<String>)sEventDesc.get("badges");
        for (int i = 0; i < count/2; i++) {
            int index = i % badges.size();
            String badge2 = badges.get(index);
            addPair(index, badge2);
        }
    }

    /**
     * Creates a man and a woman with the same tag. If the second cannot spawn, the first is
     * removed again so no walker is left without a partner; removeWalker() also undoes its counter
     * increment.
     */
    protected void addPair(int first, String badge2) {
        PairWalker walker1 = addWalker(String.valueOf(first), badge2, true);
        if (walker1 != null) {
            PairWalker walker2 = addWalker(String.valueOf(first), badge2, false);
            if (walker2 == null) {
                removeWalker(walker1);
            } else {
                mWalkers.add(walker1);
                mWalkers.add(walker2);
            }
        }
    }

    /**
     * Also decrements "activeCount", so each call must match one successful addWalker().
     */
    private void removeWalker(PairWalker walker) {
        walker.removeSelf();
        mWalkers.remove(walker);
        mOptions.put("activeCount", activeCount() - 1);
        ServiceLocator.getMap().getPersonController().removeClickablePerson(walker);
    }

    /**
     * Spawns a walker at the pier; it needs the "pier" building, an initial path and a first 0.1
     * step to succeed. The stage badge is set as the visible badge and the pair's badge as the
     * second one, which swapBadges() reveals. The caller must add the returned walker to mWalkers.
     */
    private PairWalker addWalker(String tag, String badge2, boolean isMan) {
        Building building = ServiceLocator.getMap().getBuildings().get("pier");
        if (building != null) {
            final PairWalker walker = new PairWalker(building.getMap(), (PierBuilding)building, isMan);
            if (walker.genInitialPath()) {
                if (walker.step(0.1f)) {
                    walker.setBadge(stageBadge(currentStage()));
                    // The tag is the pair index as text; onWalkerRemove() and checkForPair()
                    // depend on it.
                    walker.setTag(String.valueOf(tag));
                    walker.setSecondBadge(badge2);
                    PersonController personController = ServiceLocator.getMap().getPersonController();
                    walker.setDelegate(new MapTouchDelegate() {
                        @Override
                        public void onTouch() {
                            onWalkerTouch(walker);
                        }

                        @Override
                        public void onShouldBeRemoved() {
                            onWalkerRemove(walker);
                        }
                    });
                    personController.addClickablePerson(walker);
                    // Counted only after the walker is fully set up and registered, so a failed
                    // spawn leaves "activeCount" unchanged.
                    mOptions.put("activeCount", activeCount() + 1);
                    return walker;
                }
            }

            Log.e(getClass().getName(), "could not add walker!");
        }

        return null;
    }

    /**
     * When a walker asks to be removed, a walker with the same tag and gender replaces it so its
     * pair stays complete; a tag that does not parse falls back to index 0. If no replacement can
     * spawn, the walker is dropped, and once none remain a refill is tried.
     */
    private void onWalkerRemove(PairWalker walker) {
        Log.v(getClass().getName(), "onWalkerRemove");
        ArrayList<String> badges = (ArrayList<String>)sEventDesc.get("badges");
        String tag = walker.getTag();
        int t = 0;
        try {
            t = Integer.parseInt(tag);
        } catch (NumberFormatException e) {
        }

        String badge2 = badges.get(t);
        PairWalker newWalker = addWalker(tag, badge2, walker.isMan());
        if (newWalker == null) {
            removeWalker(walker);
            if (activeCount() <= 0)
                checkWalkers();
            Log.v(getClass().getName(), "can't replace walker!");
        } else {
            // Removing after the replacement is added leaves "activeCount" unchanged overall: +1
            // from addWalker(), then -1 here.
            removeWalker(walker);
            mWalkers.add(newWalker);
        }
    }

    /**
     * With a first pick open, any tap counts as the second pick; otherwise, before any stage, the
     * tap only shows the warning and costs no energy.
     */
    private void onWalkerTouch(PairWalker walker){
        if(mWalker1 != null){ // pair is already opened
            onSecondClick(walker);
        }else{
            if (currentStage() == STAGE_PREPARE) {
                showEventWarning();
                return;
            }

            onFirstClick(walker);
        }
    }

    /**
     * The alert's build button opens the info window for "VD_hotel_heart".
     */
    protected void showEventWarning() {
        Resources res = CCDirector.sharedDirector().getActivity().getResources();
        AlertLayer.showAlert(res.getString(R.string.infoTitleText),
                res.getString(R.string.valentine15DayDisabledText),
                res.getString(R.string.buttonBuildText),
                new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        InfoWindow.show("VD_hotel_heart");
                    }
                },
                null,
                null,
                null);
    }

    /**
     * Tapping the already-open walker again does nothing. If two walkers are already revealed and
     * waiting to flip back, their timer is cancelled, both flip back now, and the tap starts a new
     * guess through onFirstClick(), which charges energy again.
     */
    protected void onSecondClick(final PairWalker walker) {
        if (mWalker1 == walker)
            return;

        if (mWalker2 == null) {
            mWalker2 = walker;
            walker.swapBadges();
            SoundSystem.playSound(R.raw.badge_rotate);
            checkForPair();
        } else {
            mExecutor.shutdownNow();
            mExecutor = null;
            mWalker1.swapBadges();
            mWalker1 = null;
            mWalker2.swapBadges();
            mWalker2 = null;
            onFirstClick(walker);
        }
    }

    /**
     * Both branches first cancel the timer set by onFirstClick(). Equal tags count as a match;
     * otherwise both badges stay visible for secondBadgeDelay seconds and are then flipped back on
     * the GL thread.
     */
    private void checkForPair() {
        if(mWalker1.getTag().equals(mWalker2.getTag())){
            mExecutor.shutdownNow();
            // walkers are equal
            onPairClicked();
        }else{
            mExecutor.shutdownNow();
            mExecutor = new ScheduledThreadPoolExecutor(1);
            mExecutor.schedule(new Runnable() {
                public void run() {
                    // The flip runs through runOnGlThread so the badge swap happens on the GL
                    // thread, not on the executor's thread.
                    ServiceLocator.getGameService().runOnGlThread(new Runnable() {
                        public void run() {
                            if (mWalker1 != null) {
                                mWalker1.swapBadges();
                                mWalker1 = null;
                            }

                            if (mWalker2 != null) {
                                mWalker2.swapBadges();
                                mWalker2 = null;
                            }
                        }
                    });
                }
            }, secondBadgeDelay(), TimeUnit.SECONDS);
        }
    }

    /**
     * Adds 2 to the stage click count and grants one unit of the stage resource. lastPair is
     * worked out before the walkers are removed: with activeCount 2 the local value is 0, so the
     * match shows the heart effect, may force an energy drop and schedules a refill.
     */
    private void onPairClicked() {
        int stageClicked = stageClicked() + 2;
        int activeCount = activeCount() - 2;
        mOptions.put("stageClicked", stageClicked);

        int currentStage = currentStage();
        String resource = stageResource(currentStage);
        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
        resourceManager.addResource(resource, 1);
        HashMap<String, Object> dropInfo = new HashMap<String, Object>();
        dropInfo.put("resource", resource);
        boolean lastPair = activeCount <= 0;

        if (checkForFlowersDrop(lastPair)) {
            dropInfo.put("flowers", 1);
        }

        boolean needEnergy = lastPair && needDropEnergyAtLast();
        if (checkForEnergyDrop(needEnergy)) {
            dropInfo.put("energy", energyDropCount());
        }

        if (lastPair)
            dropInfo.put("effect", "heart");
        else
            dropInfo.put("effect", "bomb");

        // Must run before removeWalker(), because it reads both walkers' revealed badges.
        showPairEffect(dropInfo);

        removeWalker(mWalker1);
        removeWalker(mWalker2);
        mWalker1 = null;
        mWalker2 = null;

        String achi = stageAchiCounter(currentStage);
        if (achi != null)
            AchievementsLogic.sharedLogic().addValue(1, achi);

        if (lastPair) {
            // A new executor is needed because checkForPair() has already shut the old one down.
            mExecutor = new ScheduledThreadPoolExecutor(1);

            mExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // After 3000 ms the refill is queued on the OpenGL view's thread, where the
                    // walker sprites live.
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // final code to run on GLES thread
                            checkWalkers();
                        }
                    });
                }
            }, 3000, TimeUnit.MILLISECONDS);
        }

        SoundSystem.playSound(R.raw.pair_clicked);
    }

    /**
     * Stages without "achiCounter" return null, and no achievement is counted.
     */
    private String stageAchiCounter(int currentStage) {
        HashMap<String, Object> stage = getStageDesc(currentStage);
        return (String)stage.get("achiCounter");
    }

    /**
     * Moves both revealed badges off the walkers onto the "status_layer" sheet and slides them to
     * their midpoint at 700 units per second. Example: badges 140 apart each travel 70 in 0.1 s.
     * Only the second sequence runs the effects, so the drops appear once.
     */
    private void showPairEffect(HashMap<String, Object> dropInfo) {
        CCSprite badge1 = mWalker1.getSecondBadge();
        CCSprite badge2 = mWalker2.getSecondBadge();

        CGPoint pos1 = badge1.getPosition();
        CGPoint pos2 = badge2.getPosition();

        CGPoint targetPos = CGPoint.ccpMidpoint(pos1, pos2);

        badge1.stopAllActions();
        badge2.stopAllActions();

        // Stopping the actions and resetting scale and position removes any pulse the badges had
        // on the walker.
        badge1.setScale(1.0f);
        badge2.setScale(1.0f);
        badge1.setPosition(pos1);
        badge2.setPosition(pos2);

        mWalker1.removeSecondBadge();
        mWalker2.removeSecondBadge();

        ServiceLocator.getGraphicsService().getSheetProvider("status_layer").getSpriteSheet(badge1.getTexture())
                .addChild(badge1);
        ServiceLocator.getGraphicsService().getSheetProvider("status_layer").getSpriteSheet(badge2.getTexture())
                .addChild(badge2);

        float dist = CGPoint.ccpDistance(pos1, targetPos);
        float time = dist / 700.0f;

        CCMoveTo move1 = CCMoveTo.action(time, targetPos);
        CCMoveTo move2 = CCMoveTo.action(time, targetPos);

        CCCallFuncN remove = CCCallFuncN.action(new CallFuncDelegate() {
            @Override
            public void invoke(Object _this) {
                onRemoveBadges(_this);
            }
        }, "invoke");

        CCCallFuncND effects = CCCallFuncND.action(new CallFuncDelegate() {
            @Override
            public void invoke(Object _this, Object data) {
                onShowEffects(_this, data);
            }
        }, "invoke", dropInfo);

        CCSequence seq1 = CCSequence.actions(move1, remove);
        CCSequence seq2 = CCSequence.actions(move2, remove, effects);

        badge1.runAction(seq1);
        badge2.runAction(seq2);
    }

    /**
     * Called when a badge reaches the midpoint; it takes the badge off the sheet it was moved
     * onto, with cleanup.
     */
    public void onRemoveBadges(Object _this){
        CCSprite badge = (CCSprite)_this;
        ServiceLocator.getGraphicsService().getSheetProvider("status_layer").getSpriteSheet(badge.getTexture())
                .removeChild(badge, true);
    }

    /**
     * _this is the moved badge, so all drops and the heart or bomb effect appear at the midpoint;
     * missing drop keys are skipped.
     */
    public void onShowEffects(Object _this, Object data) {
        CCNode walker = (CCNode)_this;
        HashMap<String, Object> dropInfo = (HashMap<String, Object>)data;

        if (dropInfo == null)
            return;

        String resource = (String)dropInfo.get("resource");
        ServiceLocator.getMap().showClickableDrop(1, "resource", resource, walker.getPositionRef());

        Integer nFlowers = (Integer)dropInfo.get("flowers");
        if (nFlowers != null) {
            ServiceLocator.getMap().showClickableDrop(nFlowers.intValue(), "resource", "vd15_flowers", walker.getPositionRef());
        }

        Integer nEnergy = (Integer)dropInfo.get("energy");
        if (nEnergy != null) {
            ServiceLocator.getMap().showClickableDrop(nEnergy.intValue(), "energy", null, walker.getPositionRef());
        }

        String effectName = (String)dropInfo.get("effect");
        if (effectName != null) {
            if (effectName.equals("heart")) {
                Effects.heartShine(walker.getPositionRef());
            } else if (effectName.equals("bomb")) {
                Effects.bombShine(walker.getPositionRef(), "heartBig.png");
            }
        }
    }

    /**
     * necessarily forces the drop; otherwise it happens with probability energyDropProb, for
     * example about one match in four at 0.25. Energy is added here, and onShowEffects() only
     * shows the drop.
     */
    private boolean checkForEnergyDrop(boolean necessarily) {
        boolean needDrop = necessarily ? true : Math.random() < energyDropProb();
        if (needDrop)
            ServiceLocator.getProfileState().applyEnergy(energyDropCount());
        return needDrop;
    }

    /**
     * Charges 1 energy through tryToApplyEnergy(-1) and reveals the walker's badge. Unless a
     * second pick cancels it, the badge flips back after openBadgePeriod seconds. Without energy
     * only the alert is shown and no pick opens.
     */
    protected void onFirstClick(final PairWalker walker){
        if (ServiceLocator.getProfileState().tryToApplyEnergy(-1))
        {
            mWalker1 = walker;
            SoundSystem.playSound(R.raw.badge_rotate);
            walker.swapBadges();

            // Cancels any earlier flip-back or refill timer before scheduling this one.
            if (mExecutor != null)
                mExecutor.shutdownNow();

            mExecutor = new ScheduledThreadPoolExecutor(1);

            mExecutor.schedule(new Runnable() {
                public void run() {
                    ServiceLocator.getGameService().runOnGlThread(new Runnable() {
                        public void run() {
                            if (mWalker1 != null) {
                                mWalker1.swapBadges();
                                mWalker1 = null;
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
     * The visible badge is the stage's "badge"; STAGE_PREPARE uses stage 0's.
     */
    private String stageBadge(int currentStage) {
        if (currentStage == STAGE_PREPARE)
            currentStage = 0;
        HashMap<String, Object> stage = getStageDesc(currentStage);
        return (String)stage.get("badge");
    }

    /**
     * Number of walkers matched in the current stage; missing counts as 0.
     */
    private int stageClicked() {
        Integer _stageClicked = (Integer)mOptions.get("stageClicked");
        return (_stageClicked == null) ? 0 : _stageClicked;
    }

    /**
     * Pair walkers now counted on the map; missing counts as 0.
     */
    private int activeCount() {
        Integer count = (Integer)mOptions.get("activeCount");
        return (count == null) ? 0 : count;
    }

    /**
     * Stage's "menCount", with STAGE_PREPARE read as stage 0.
     */
    private int maxActiveCount(int currentStage) {
        if (currentStage == STAGE_PREPARE)
            currentStage = 0;
        HashMap<String, Object> stage = getStageDesc(currentStage);
        return (Integer)stage.get("menCount");
    }

    private double flowersDropProb() {
        return (Double)sEventDesc.get("flowersDropProb");
    }

    /**
     * Probability compared against Math.random() in checkForEnergyDrop().
     */
    private double energyDropProb() {
        return (Double)sEventDesc.get("energyDropProb");
    }

    private int energyDropCount() {
        return (Integer)sEventDesc.get("energyDropCount");
    }

    private String stageResource(int currentStage) {
        HashMap<String, Object> stage = getStageDesc(currentStage);
        return (String)stage.get("resource");
    }

    /**
     * Seconds a lone first pick stays revealed.
     */
    private int openBadgePeriod() {
        return (Integer)sEventDesc.get("openBadgePeriod");
    }

    /**
     * Seconds both badges stay visible after a wrong second pick.
     */
    private int secondBadgeDelay() {
        return (Integer)sEventDesc.get("secondBadgeDelay");
    }

    private boolean needDropEnergyAtLast() {
        return (Boolean)sEventDesc.get("needEnergyDropAtLast");
    }

    /**
     * Maps STAGE_PREPARE to 0 and returns null past the last stage; callers that call get() on the
     * result need an in-range stage.
     */
    private HashMap<String, Object> getStageDesc(int currentStage) {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String,Object>>)sEventDesc.get("stages");
        if (currentStage == STAGE_PREPARE)
            currentStage = 0;
        if (currentStage < stages.size())
            return stages.get(currentStage);
        return null;
    }

    @Override
    public String type() {
        return eventType;
    }

    @Override
    public String iconName() {
        return "events/event_default.png";
    }

    @Override
    public void iconAction() {
        showEventWindow();
    }

    /**
     * Skipped in guest mode, without a pier, or when the pier already has a badge; that last check
     * keeps repeated start() calls from stacking badges. It adds a heart that grows to 1.3 in 0.1
     * s and returns to 1.0 over 0.5 s, looping forever.
     */
    private void showEventUI() {
        PierBuilding building = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        if (ServiceLocator.getGameService().isGuestMode() || building == null || building.hasBadge())
            return;
        building.setBadge("pier_heart_back.png", true, new MapTouchDelegate() {
            @Override
            public void onTouch() {
                showEventWindow();
            }

            @Override
            public void onShouldBeRemoved() {
            }
        });

        ClickableImage badge = building.getBadge();
        if (badge != null) {
            final CCSequence seq = CCSequence.actions(CCScaleTo.action(0.1f, 1.3f),
                    CCScaleTo.action(0.5f, 1.0f));
            CCSprite heart = CCSprite.sprite("pier_heart.png", true);
            heart.runAction(CCRepeatForever.action(seq));
            heart.setAnchorPoint(0.5f, 0.5f);
            heart.setPosition(badge.getContentSize().width * 0.5f,
                    badge.getContentSize().height * 0.5f);
            badge.addChild(heart);
        }
    }

    /**
     * Zeroes everything before the stage check so earlier walkers or counters cannot leak into the
     * new layout. checkBuildingsDone() may spawn walkers itself; only when it returns false are
     * walkers spawned for the stored stage.
     */
    private void start() {
        removeAllWalkers();
        mOptions.put("activeCount", Integer.valueOf(0));
        mOptions.put("activeSingleWalkerChangeCount", Integer.valueOf(0));
        mOptions.put("activeSingleWalkerTakeCount", Integer.valueOf(0));
        mOptions.put("activeSingleWalkerGiveCount", Integer.valueOf(0));
        showEventUI();

        if (!checkBuildingsDone())
            checkWalkers();
    }

    /**
     * Removes the pier badge and every walker, then takes the event's "removeResources" out of the
     * warehouse when that list is configured.
     */
    private void stop() {
        PierBuilding building = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        if (building != null) {
            building.removeBadge();
        }
        removeAllWalkers();
        if (removableResources() != null)
            ServiceLocator.getProfileState().getResourceManager().removeResourcesFromWarehouse(removableResources());
    }

    /**
     * Walks from the last stage down. The first stage whose building has ever been counted in
     * "count_total_" wins and spawns walkers. Otherwise, the first stage with its building on the
     * map decides: if it is below the stored stage, it returns false and the stored stage is kept;
     * if not, a building in state 1 switches stage without spawning. Example: stored stage 1, with
     * the stage-1 building placed in state 1, calls moveToStage(1, false) and returns true, so no
     * walkers spawn.
     */
    private boolean checkBuildingsDone() {
        int stagesCount = stagesCount();
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        for (int currentStage = stagesCount - 1; currentStage >= 0; currentStage--) {
            String buildingName = stageBuilding(currentStage);
            Building building = buildings.get(buildingName);
            long totalCount = AchievementsLogic.sharedLogic().valueForCounter("count_total_" + buildingName);

            if (totalCount > 0) {
                moveToStage(currentStage, true);
                return true;
            }

            if (building != null) {
                if (currentStage < currentStage()) {
                    return false;
                } else {
                    if (building.state() == 1)
                        moveToStage(currentStage, false);
                    return true;
                }
            }
        }

        return false;
    }

    private int stagesCount() {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String,Object>>)sEventDesc.get("stages");
        return stages.size();
    }

    private String stageBuilding(int currentStage) {
        HashMap<String, Object> stage = getStageDesc(currentStage);
        return (String)stage.get("building");
    }

    /**
     * Passes the seconds left, event end minus current time narrowed to int, and the "vd15" key to
     * the event window; guests get nothing.
     */
    private void showEventWindow() {
        if(!ServiceLocator.getGameService().isGuestMode())
        {
            Thanksgiving14Window.show((int)(long)(mManager.event(mEventId).timeEnd() - TimeSource.timeStatic()), "vd15");
        }
    }

    /**
     * Number of change walkers that checkSingleChangeWalker() tops up to.
     */
    private static int MAX_CHANGEWALKER = 6;
    /**
     * Exchange walkers now on the map, of all three types.
     */
    private ArrayList<ExchangeWalker> mSingleWalkers = new ArrayList<ExchangeWalker>();

    /**
     * Order matters only in that give and take depend on opposite results of the same resource
     * check, so at most one of them is spawned.
     */
    private void checkSingleWalker() {
        checkSingleGiveWalker();
        checkSingleChangeWalker();
        checkSingleTakeWalker();
    }

    /**
     * Adds enough change walkers to reach MAX_CHANGEWALKER. Example: 4 active adds 2; a count at
     * or above the maximum adds none.
     */
    private void checkSingleChangeWalker() {
        int activeChange = activeSingleWalkerChangeCount();
        int walkersChange = MAX_CHANGEWALKER - activeChange;
        addExchangeWalkers(walkersChange, ExchangeWalker.TYPE_CHANGE);
    }

    /**
     * Spawns one give walker, only when none is active and the player lacks some of the necessary
     * resources.
     */
    private void checkSingleGiveWalker() {
        int activeGive = activeSingleWalkerGiveCount();
        if (activeGive >= 1)
            return;

        boolean weHaveAll = ExchangeWalker.weHaveNecessaryResources(necessaryResources());
        if (weHaveAll)
            return;

        // Reaching this line means the count was below 1, so it is set to 0 before the spawn
        // increments it.
        mOptions.put("activeSingleWalkerGiveCount", 0);
        addExchangeWalkers(1, ExchangeWalker.TYPE_GIVE);
    }

    /**
     * Spawns one take walker, only when none is active and the player already holds all the
     * necessary resources.
     */
    private void checkSingleTakeWalker() {
        int activeTake = activeSingleWalkerTakeCount();
        if (activeTake >= 1)
            return;

        boolean weHaveAll = ExchangeWalker.weHaveNecessaryResources(necessaryResources());
        if (!weHaveAll)
            return;

        mOptions.put("activeSingleWalkerTakeCount", 0);
        addExchangeWalkers(1, ExchangeWalker.TYPE_TAKE);
    }

    /**
     * The window lists the needed resources by name only, from the give config's "needResource",
     * and shows the walker's give resource plus any configured extras. On OK it first checks that
     * all needed resources can be paid, and an alert leaves everything unchanged if not.
     */
    private void onSingleGiveWalkerTouch(final ExchangeWalker walker) {
        HashMap<String, Object> config = giveWalkerConfig();

        final ArrayList<HashMap<String, Object>> needResources = (ArrayList<HashMap<String, Object>>)config.get("needResource");
        ArrayList<HashMap<String, Object>> needForExchange = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> item;
        for (HashMap<String, Object> needResource : needResources) {
            String resName = (String)needResource.get("name");
            item = new HashMap<String, Object>();
            item.put("name", resName);
            needForExchange.add(item);
        }

        ArrayList<String> giveAdditionalResources = new ArrayList<String>();
        if (config.containsKey("giveAdditionalResources"))
            giveAdditionalResources = (ArrayList<String>)config.get("giveAdditionalResources");
        final ArrayList<HashMap<String, Object>> giveResources = new ArrayList<HashMap<String, Object>>();
        item = new HashMap<String, Object>();
        item.put("name", walker.mGiveResource);
        giveResources.add(item);
        for (String resName : giveAdditionalResources) {
            item = new HashMap<String, Object>();
            item.put("name", resName);
            giveResources.add(item);
        }

        final HashMap<String, Object> config2 = config;
        ExchangeWalkerWindow.show(needForExchange, giveResources, new ExchangeWalkerWindow.ExchangeWindowDelegate() {
            public void onClose(){
            }
            public void onDeny(){
            }
            public void onOk(){
                if (!ServiceLocator.getProfileState().canApplyResources(needResources)) {
                    AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                            Game.getStringById(R.string.exchange_walker_not_resources_text),
                            Game.getStringById(R.string.buttonOkText),
                            null,
                            null,
                            null);
                    return;
                }

                ServiceLocator.getProfileState().applyResources(needResources);
                mResManager.addResource(walker.mGiveResource, 1);
                removeSingleWalker(walker);
                // Having gained a resource, the player may now hold the full set, so a take walker
                // may spawn.
                checkSingleTakeWalker();
                ServiceLocator.getMap().showClickableDrop(1, "resource", walker.mGiveResource, walker.position());
                // The optional "giveBonus" is built, applied and shown at the walker's position.
                if (config2.containsKey("giveBonus")) {
                    Bonus giveBonus = Bonus.makeBonus((String)config2.get("giveBonus"));
                    ArrayList<BonusDropItem> bonusDrop = giveBonus.apply();
                    ServiceLocator.getBonuses().applyDropItems(bonusDrop);
                    ServiceLocator.getMap().showBonuses(bonusDrop, walker.position());
                }
            }
        }, null, Game.getStringById(R.string.exchange_walker_give_text),
                "vd_exchange_icon.png", Game.getStringById(R.string.buttonOkText), null, null,
                null, null, null);
    }

    /**
     * Offers one unit of the walker's give resource for one unit of its need resource, at the
     * energy cost in the change config. Deny pays the energy just to dismiss the walker. OK checks
     * the resource, then the energy, before spending anything, so a failed check changes nothing.
     */
    private void onSingleChangeWalkerTouch(final ExchangeWalker walker) {
        ArrayList<HashMap<String, Object>> need = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("name", walker.mNeedResource);
        item.put("count", 1);
        need.add(item);
        ArrayList<HashMap<String, Object>> give = new ArrayList<HashMap<String, Object>>();
        item = new HashMap<String, Object>();
        item.put("name", walker.mGiveResource);
        give.add(item);
        HashMap<String, Object> config = changeWalkerConfig();
        ArrayList<String> giveAdditionalResources = new ArrayList<String>();
        if (config.containsKey("giveAdditionalResources"))
            giveAdditionalResources = (ArrayList<String>)config.get("giveAdditionalResources");
        for (String resName : giveAdditionalResources) {
            item = new HashMap<String, Object>();
            item.put("name", resName);
            give.add(item);
        }

        final HashMap<String, Object> config2 = config;
        // Used for the button labels; each callback reads the config again when it runs.
        int energyToSpend = AndroidHelpers.getIntValue(config.get("energy"));
        ExchangeWalkerWindow.show(need, give, new ExchangeWalkerWindow.ExchangeWindowDelegate() {
            public void onClose(){
            }
            public void onDeny(){
                int energyToSpend = AndroidHelpers.getIntValue(config2.get("energy"));
                if (!ServiceLocator.getProfileState().canApplyEnergy(-energyToSpend)) {
                    WindowUtils.showNotEnoughActionEnergyAlert();
                    return;
                }

                ServiceLocator.getProfileState().applyEnergy(-energyToSpend);
                removeSingleWalker(walker);
                // Dismissing a change walker immediately tops the group back up to
                // MAX_CHANGEWALKER.
                checkSingleChangeWalker();
            }
            public void onOk(){
                if (!mResManager.canApplyResource(walker.mNeedResource, 1)) {
                    AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                            Game.getStringById(R.string.exchange_walker_not_resources_text),
                            Game.getStringById(R.string.buttonOkText),
                            null,
                            null,
                            null);
                    return;
                }

                int energyToSpend = AndroidHelpers.getIntValue(config2.get("energy"));
                if (!ServiceLocator.getProfileState().canApplyEnergy(-energyToSpend)) {
                    WindowUtils.showNotEnoughActionEnergyAlert();
                    return;
                }

                ServiceLocator.getProfileState().applyEnergy(-energyToSpend);
                mResManager.applyResource(walker.mNeedResource, 1);
                mResManager.addResource(walker.mGiveResource, 1);
                removeSingleWalker(walker);
                checkSingleChangeWalker();
                ServiceLocator.getMap().showClickableDrop(1, "resource", walker.mGiveResource, walker.position());
                if (config2.containsKey("giveBonus")) {
                    Bonus giveBonus = Bonus.makeBonus((String)config2.get("giveBonus"));
                    ArrayList<BonusDropItem> bonusDrop = giveBonus.apply();
                    ServiceLocator.getBonuses().applyDropItems(bonusDrop);
                    ServiceLocator.getMap().showBonuses(bonusDrop, walker.position());
                }
            }
        }, null, Game.getStringById(R.string.exchange_walker_change_text),
                "vd_exchange_icon.png", Game.getStringById(R.string.buttonOkText),
                "action_energy_drop.png", String.valueOf(energyToSpend),
                Game.getStringById(R.string.disagreeText),
                "action_energy_drop.png", String.valueOf(energyToSpend));
    }

    /**
     * Charges one unit of the walker's need resource plus the configured energy; the window lists
     * any "giveAdditionalResources". Resource and energy are both checked before either is spent.
     */
    private void onSingleTakeWalkerTouch(final ExchangeWalker walker) {
        ArrayList<HashMap<String, Object>> need = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("name", walker.mNeedResource);
        item.put("count", 1);
        need.add(item);
        HashMap<String, Object> config = takeWalkerConfig();
        ArrayList<String> giveAdditionalResources = new ArrayList<String>();
        if (config.containsKey("giveAdditionalResources"))
            giveAdditionalResources = (ArrayList<String>)config.get("giveAdditionalResources");
        final ArrayList<HashMap<String, Object>> give = new ArrayList<HashMap<String, Object>>();
        for (String resName : giveAdditionalResources) {
            item = new HashMap<String, Object>();
            item.put("name", resName);
            give.add(item);
        }

        final HashMap<String, Object> config2 = config;
        int energyToSpend = AndroidHelpers.getIntValue(config.get("energy"));
        ExchangeWalkerWindow.show(need, give, new ExchangeWalkerWindow.ExchangeWindowDelegate() {
            public void onClose(){
            }
            public void onDeny(){
            }
            public void onOk(){
                if (!mResManager.canApplyResource(walker.mNeedResource, 1)) {
                    AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                            Game.getStringById(R.string.exchange_walker_not_resources_text),
                            Game.getStringById(R.string.buttonOkText),
                            null,
                            null,
                            null);
                    return;
                }

                int energyToSpend = AndroidHelpers.getIntValue(config2.get("energy"));
                if (!ServiceLocator.getProfileState().canApplyEnergy(-energyToSpend)) {
                    WindowUtils.showNotEnoughActionEnergyAlert();
                    return;
                }

                ServiceLocator.getProfileState().applyEnergy(-energyToSpend);
                mResManager.applyResource(walker.mNeedResource, 1);
                removeSingleWalker(walker);
                // After paying, the player may no longer hold every necessary resource, so a give
                // walker may spawn.
                checkSingleGiveWalker();
                if (config2.containsKey("giveBonus")) {
                    Bonus giveBonus = Bonus.makeBonus((String)config2.get("giveBonus"));
                    ArrayList<BonusDropItem> bonusDrop = giveBonus.apply();
                    ServiceLocator.getBonuses().applyDropItems(bonusDrop);
                    ServiceLocator.getMap().showBonuses(bonusDrop, walker.position());
                }
            }
        }, null, Game.getStringById(R.string.exchange_walker_take_text),
                "vd_exchange_icon.png", Game.getStringById(R.string.buttonOkText),
                "action_energy_drop.png", String.valueOf(energyToSpend),
                null, null,
                null);
    }

    /**
     * Sends a tap to the window for the walker's type; any other type is ignored.
     */
    private void onSingleWalkerTouch(ExchangeWalker walker) {
        switch (walker.mType) {
            case ExchangeWalker.TYPE_GIVE:
                onSingleGiveWalkerTouch(walker);
                break;
            case ExchangeWalker.TYPE_CHANGE:
                onSingleChangeWalkerTouch(walker);
                break;
            case ExchangeWalker.TYPE_TAKE:
                onSingleTakeWalkerTouch(walker);
                break;
        }
    }

    /**
     * Lets the walker run its own removal step, then drops it only while the person controller
     * still lists it, which keeps the type counter from being decremented for a walker already
     * taken off the controller. No replacement is spawned here.
     */
    private void onSingleWalkerRemove(final ExchangeWalker walker) {
        walker.onWalkerRemove();
        if (ServiceLocator.getMap().getPersonController().getPersons().contains(walker))
            removeSingleWalker(walker);
    }

    /**
     * Decrements the counter for the walker's type, so each call must match one successful
     * addExchangeWalker().
     */
    private void removeSingleWalker(ExchangeWalker walker) {
        walker.removeSelf();
        mSingleWalkers.remove(walker);
        switch (walker.mType) {
            case ExchangeWalker.TYPE_GIVE:
                mOptions.put("activeSingleWalkerGiveCount", activeSingleWalkerGiveCount() - 1);
                break;
            case ExchangeWalker.TYPE_CHANGE:
                mOptions.put("activeSingleWalkerChangeCount", activeSingleWalkerChangeCount() - 1);
                break;
            case ExchangeWalker.TYPE_TAKE:
                mOptions.put("activeSingleWalkerTakeCount", activeSingleWalkerTakeCount() - 1);
                break;
        }
        ServiceLocator.getMap().getPersonController().removeClickablePerson(walker);
    }

    /**
     * Failed spawns are not retried, so fewer than number walkers may appear.
     */
    private void addExchangeWalkers(int number, int type) {
        for (int i = 0; i < number; i++) {
            addExchangeWalker(type);
        }
    }

    /**
     * Spawns at the pier's coordinates with the event's necessary resources. It returns null
     * without a pier, when generateResources() fails, or when the path or first 0.1 step fails.
     * The type counter is incremented only on success.
     */
    private ExchangeWalker addExchangeWalker(int type) {
        PierBuilding building = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        if (building != null) {
            final ExchangeWalker walker = new ExchangeWalker(building.getMap(),
                    CGPoint.ccp(building.coord().x, building.coord().y), type, necessaryResources());
            if (!walker.generateResources())
                return null;

            if (walker.genInitialPath()) {
                if (walker.step(0.1f)) {
                    switch (type) {
                        case ExchangeWalker.TYPE_GIVE:
                            walker.setBadge("badge_vd_back_1.png");
                            break;
                        case ExchangeWalker.TYPE_CHANGE:
                            walker.setBadge("badge_vd_back_1.png");
                            break;
                        case ExchangeWalker.TYPE_TAKE:
                            walker.setBadge("badge_vd_back_1.png");
                            break;
                    }
                    PersonController personController = ServiceLocator.getMap().getPersonController();
                    walker.setDelegate(new MapTouchDelegate() {
                        @Override
                        public void onTouch() {
                            onSingleWalkerTouch(walker);
                        }

                        @Override
                        public void onShouldBeRemoved() {
                            onSingleWalkerRemove(walker);
                        }
                    });
                    personController.addClickablePerson(walker);
                    switch (type) {
                        case ExchangeWalker.TYPE_GIVE:
                            mOptions.put("activeSingleWalkerGiveCount", activeSingleWalkerGiveCount() + 1);
                            break;
                        case ExchangeWalker.TYPE_CHANGE:
                            mOptions.put("activeSingleWalkerChangeCount", activeSingleWalkerChangeCount() + 1);
                            break;
                        case ExchangeWalker.TYPE_TAKE:
                            mOptions.put("activeSingleWalkerTakeCount", activeSingleWalkerTakeCount() + 1);
                            break;
                    }
                    return walker;
                }
            }

            Log.e(getClass().getName(), "could not add walker!");
        }

        return null;
    }

    private boolean checkForFlowersDrop(boolean necessarily) {
        return false;
    }

    /**
     * Resource names checked by weHaveNecessaryResources() to choose between give and take
     * walkers.
     */
    private ArrayList<String> necessaryResources() {
        return (ArrayList<String>)sEventDesc.get("necessaryResources");
    }

    private ArrayList<String> removableResources() {
        return (ArrayList<String>)sEventDesc.get("removeResources");
    }

    /**
     * Change walkers now counted; missing counts as 0.
     */
    private int activeSingleWalkerChangeCount() {
        Integer count = (Integer)mOptions.get("activeSingleWalkerChangeCount");
        return (count == null) ? 0 : count;
    }

    /**
     * Take walkers now counted; missing counts as 0.
     */
    private int activeSingleWalkerTakeCount() {
        Integer count = (Integer)mOptions.get("activeSingleWalkerTakeCount");
        return (count == null) ? 0 : count;
    }

    /**
     * Give walkers now counted; missing counts as 0.
     */
    private int activeSingleWalkerGiveCount() {
        Integer count = (Integer)mOptions.get("activeSingleWalkerGiveCount");
        return (count == null) ? 0 : count;
    }

    /**
     * The "giveWalker" entry under the description's "exchangeWalker" map; the other two getters
     * read the change and take entries the same way.
     */
    private HashMap<String, Object> giveWalkerConfig() {
        HashMap<String, Object> config = (HashMap<String, Object>)sEventDesc.get("exchangeWalker");
        return (HashMap<String, Object>)config.get("giveWalker");
    }

    private HashMap<String, Object> changeWalkerConfig() {
        HashMap<String, Object> config = (HashMap<String, Object>)sEventDesc.get("exchangeWalker");
        return (HashMap<String, Object>)config.get("changeWalker");
    }

    private HashMap<String, Object> takeWalkerConfig() {
        HashMap<String, Object> config = (HashMap<String, Object>)sEventDesc.get("exchangeWalker");
        return (HashMap<String, Object>)config.get("takeWalker");
    }
}
