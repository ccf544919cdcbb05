/*
 * Runs a seasonal mini-game on the island map: walkers carrying badges are spawned around the pier
 * building, the player taps them to flip their badges, and each target badge (large "1") yields
 * the stage resource plus chance drops. Stage progress lives in the persistent options map under
 * "currentStage", "activeCount" and "targetCount", and it moves forward through bus notifications
 * sent when event buildings are placed or finished. Per-stage data such as building, badges and
 * men counts comes from the static "patricks_day" config. setStatus(0) registers the bus listeners
 * and calls resetEvent, which adds the pier clover and the side-panel button, syncs the stage from
 * the map and spawns walkers; status 1 or 2 removes the listeners and tears everything down. Timed
 * steps run on a single-thread scheduler that is replaced, not reused, after each cancellation.
 */
package com.garsanex.android.island.events;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandInfoPanel;
import com.garsanex.android.island.ImageAlertDialog;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.HolidayProgressWindow2;
import com.garsanex.android.island.dialogs.MapEffects;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.creatures.BarUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public class PatrickDayEvent extends EventActionBase implements ConditionalEventHandler {
    /**
     * Loaded once when the class initialises and shared by every instance; the getters below cast
     * and unbox its values directly, so a missing key fails with an exception rather than a
     * default.
     */
    public static HashMap<String, Object> config = (HashMap<String, Object>) GameConfig.getEvents().get("patricks_day");

    /**
     * Walkers currently on the map. addWalker, removeWalker and clearWalkers keep this list in
     * step with the activeCount and targetCount counters in options.
     */
    private ArrayList<BarUnit> walkers = new ArrayList();
    /**
     * Walker whose badge is flipped and waiting for the open-badge timer; null when no flip is
     * pending.
     */
    private BarUnit clickedWalker;
    /**
     * A fresh executor is created after each shutdownNow because a shut-down executor rejects any
     * further scheduled tasks.
     */
    private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    /**
     * Id returned by the side panel's addButton; later used to look the button up, animate it and
     * remove it.
     */
    private int leprechaunButtonId;
    /**
     * True while a large badge is resolving or a takeover flip is running; onWalkerClicked ignores
     * taps and checkLeprechaunHint refuses while it is set.
     */
    private boolean bonusActive;
    private Random random = new Random();

    private EventListener mapLoadedListener;
    private EventListener placeBuildingListener;
    private EventListener buildingBuiltListener;
    private EventListener islandLoadingListener;

    @Override
    public Object getConditions() {
        // Conditions are the player's current counts of the four event resources listed in
        // getRewardItems.
        return getRewardItems();
    }

    public PatrickDayEvent(int _eventId, HashMap<String, Object> _options) {
        super(_eventId, _options);
    }

    private int getCurrentStage() {
        // -1 means no stage has been entered yet; the stage getters below treat -1 as stage 0.
        Integer res = (Integer) options.get("currentStage");
        if (res == null) return -1;
        return res.intValue();
    }

    private int getActiveCount() {
        Integer res = (Integer) options.get("activeCount");
        if (res == null) return 0;
        return res.intValue();
    }

    private void setActiveCount(int _count) {
        // Stored in options rather than a field so the count survives with the event's saved
        // state.
        options.put("activeCount", _count);
    }

    private int getTargetCount() {
        Integer res = (Integer) options.get("targetCount");
        if (res == null) return 0;
        return res.intValue();
    }

    private void setTargetCount(int _count) {
        options.put("targetCount", _count);
    }

    private int getOpenBadgePeriod() {
        // Seconds a tapped badge stays open; onWalkerTapped schedules with TimeUnit.SECONDS.
        return (Integer) config.get("openBadgePeriod");
    }

    private double getCommonResDropProb() {
        // Compared against Math.random(), so a value of 0.25 drops the common resource on roughly
        // one completion in four.
        return (Double) config.get("commonResDropProb");
    }

    private String getCommonRes() {
        return (String) config.get("commonRes");
    }

    private double getEnergyDropProb() {
        return (Double) config.get("energyDropProb");
    }

    private int getEnergyDropCount() {
        return (Integer) config.get("energyDropCount");
    }

    private int getOpenAllCost() {
        return (Integer) config.get("openAllCost");
    }

    private HashMap<String, Object> getStage(int _stageNum) {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>) config.get("stages");

        // Pre-stage calls (-1) read the first stage's config; an index at or past the end returns
        // null.
        if (_stageNum == -1)
            _stageNum = 0;

        if (_stageNum < stages.size())
            return stages.get(_stageNum);

        return null;
    }

    private int findStageIndex(String _buildingId) {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>) config.get("stages");
        // Searches from the last stage down, so a building listed in several stages resolves to
        // the highest index; -2 means not found and stays distinct from the -1 "no stage" marker.
        for (int i = stages.size() - 1; i >= 0; i--) {
            String building = (String) stages.get(i).get("building");
            if (_buildingId.equals(building))
                return i;
        }
        return -2;
    }

    private int getStageCount() {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>) config.get("stages");
        return stages.size();
    }

    private String getResource(int _stage) {
        HashMap<String, Object> stage = getStage(_stage);
        return (String) stage.get("resource");
    }

    private String getAchiCounter(int _stage) {
        HashMap<String, Object> stage = getStage(_stage);
        return (String) stage.get("achiCounter");
    }

    private String getBuilding(int _stage) {
        HashMap<String, Object> stage = getStage(_stage);
        return (String) stage.get("building");
    }

    private String getBadge(int _stage) {
        if (_stage == -1)
            _stage = 0;

        HashMap<String, Object> stage = getStage(_stage);
        return (String) stage.get("badge");
    }

    private String getBackBadge(int _stage) {
        if (_stage == -1)
            _stage = 0;

        HashMap<String, Object> stage = getStage(_stage);
        return (String) stage.get("backBadge");
    }

    private String getTargetBadge() {
        return (String) config.get("targetBadge");
    }

    /**
     * Number of walkers spawned for one fill of this stage.
     */
    private int getMenCount(int _stage) {
        if (_stage == -1)
            _stage = 0;

        HashMap<String, Object> stage = getStage(_stage);
        return ((Integer) stage.get("menCount")).intValue();
    }

    /**
     * How many of the stage's walkers carry the target badge.
     */
    private int getStageTargetCount(int _stage) {
        if (_stage == -1)
            _stage = 0;

        HashMap<String, Object> stage = getStage(_stage);
        return ((Integer) stage.get("targetCount")).intValue();
    }

    /**
     * Walks stages from last to first and stops at the first stage whose building was ever built
     * or is placed. A built one (achievement counter above zero) enters that stage with walkers. A
     * placed one at or above the current stage enters it without walkers only when its state is 1,
     * and still reports success. Example: current stage 0, stage 2 absent, stage 1 placed with
     * state 1 gives enterStage(1, false) and true, so resetEvent skips its refill.
     */
    private boolean syncStage() {
        final int total = getStageCount();
        ObjectList<Building> buildings = ServiceLocator.getMapController().getBuildings();

        for (int i = total - 1; i >= 0; i--) {
            String building = getBuilding(i);
            Building placed = buildings.findById(building);

            // The per-building total counter shows whether this stage's building has ever been
            // completed.
            long totalBuilt = AchievementManager.getInstance().getCounter("count_total_" + building);
            if (totalBuilt > 0) {
                enterStage(i, true);
                return true;
            }

            if (placed == null)
                continue;

            if (i >= getCurrentStage()) {
                if (placed.getState() == 1)
                    enterStage(i, false);
                return true;
            }

            // The newest placed building belongs to an earlier stage than the stored one, so the
            // stored stage is kept and resetEvent refills walkers for it.
            return false;
        }

        return false;
    }

    /**
     * Zeroing the counters first makes refillWalkers fall back to the stage's configured counts. A
     * successful sync that enters a built stage already spawns walkers, so the refill only runs
     * when sync fails.
     */
    private void resetEvent() {
        setActiveCount(0);
        setTargetCount(0);
        clearWalkers();
        bonusActive = false;

        setupButtons();
        boolean synced = syncStage();
        if (!synced)
            refillWalkers();
    }

    /**
     * Stage numbers past the configured list are ignored. With _isPlaced false the map is left
     * without walkers until a later refill.
     */
    private void enterStage(final int _stageNum, boolean _isPlaced) {
        final int total = getStageCount();
        if (_stageNum >= total)
            return;

        Log.v(this.getClass().getName(), "new stage = " + String.valueOf(_stageNum));

        options.put("currentStage", _stageNum);
        options.put("stageClicked", 0);

        // Old walkers belong to the previous stage's badges, so they are always removed before any
        // respawn.
        clearWalkers();
        if (_isPlaced)
            refillWalkers();
    }

    private void removeWalker(BarUnit _walker) {
        _walker.detach();
        walkers.remove(_walker);
        setActiveCount(getActiveCount() - 1);
        // Only target walkers lower targetCount; completeWalker reads it right after this call to
        // decide whether the group is finished.
        if (_walker.getLarge().equals("1"))
            setTargetCount(getTargetCount() - 1);

        PersonController personController = ServiceLocator.getMapController().getPersonController();
        personController.removeBarFromScene(_walker);
    }

    private boolean rollDrop(boolean _forced) {
        // A forced drop skips the random roll; either way the resource is granted here, and the
        // return value only tells the caller to show it.
        boolean shouldDrop = _forced || (Math.random() < getCommonResDropProb());
        if (shouldDrop) {
            ServiceLocator.getUserProfile().getResourceManager().addResource(getCommonRes(), 1L);
        }

        return shouldDrop;
    }

    private boolean rollEnergyDrop(boolean _forced) {
        // Energy is added here when forced or when the roll succeeds.
        boolean shouldDrop = _forced || (Math.random() < getEnergyDropProb());
        if (shouldDrop) {
            ServiceLocator.getUserProfile().addEnergy(getEnergyDropCount());
        }

        return false;
    }

    /**
     * Plays the visual for a reward map built by completeWalker. "bomb" shows a sparkle and the
     * floating reward labels at once. "flowerEffect" first shows spinning sprites, rewrites the
     * same map to "bomb" and replays itself after 700 ms. The rewrite is what ends the chain;
     * without it the replay would schedule itself forever.
     */
    public void playEffect(org.cocos2d.m.d windowPoint, final Object data) {
        if (data == null) return;
        final HashMap<String, Object> rewards = (HashMap<String, Object>) data;

        String effect = (String) rewards.get("effect");
        if (effect == null) return;

        final String effectImage = (String) rewards.get("effectImage");
        if (effect.equals("bomb")) {
            MapEffects.addSparkle(windowPoint, effectImage);

            applyRewards(windowPoint, rewards);

        } else if (effect.equals("flowerEffect")) {
            final float SCALE = 0.7f;
            final float ALPHA = 0.8f;
            MapEffects.addSpinningSprites(windowPoint, effectImage, SCALE, ALPHA);

            rewards.put("effect", "bomb");

            org.cocos2d.h.c.h().f().postDelayed(new Runnable() {
                @Override
                public void run() {
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        public void run() {
                            playEffect(windowPoint, data);
                        }
                    });
                }
            }, 700L);
        }
    }

    /**
     * Only shows floating labels; the resources themselves were already granted in completeWalker
     * and rollDrop. The stage resource always shows as 1, while the common resource and energy
     * show only when their keys are present.
     */
    protected void applyRewards(org.cocos2d.m.d windowPoint, HashMap<String, Object> rewards) {
        // Применяем эффекты
        String badge = (String) rewards.get("resource");
        ServiceLocator.getMapController().showFloatingReward(1, "resource", badge, windowPoint);

        String commonRes = getCommonRes();
        // The common resource is keyed by its own id in the reward map, matching how
        // completeWalker stores it.
        Integer commonResCount = (Integer) rewards.get(commonRes);
        if (commonResCount != null)
            ServiceLocator.getMapController().showFloatingReward(commonResCount.intValue(), "resource", commonRes, windowPoint);

        Integer energyCount = (Integer) rewards.get("energy");
        if (energyCount != null)
            ServiceLocator.getMapController().showFloatingReward(energyCount.intValue(), "energy", null, windowPoint);
    }

    /**
     * Requires clickedWalker to be set. Grants one stage resource, removes the walker and checks
     * whether any target walkers remain. Example with stage targetCount 2: the first target leaves
     * targetCount 1, so drops are random and a "bomb" effect plays. The second leaves 0, so drops
     * are forced, the "flowerEffect" plays, all walkers are cleared and a refill is scheduled 5 s
     * later.
     */
    private void completeWalker() {
        int stage = getCurrentStage();
        String resID = getResource(stage);
        ServiceLocator.getUserProfile().getResourceManager().addResource(resID, 1L);

        HashMap<String, Object> rewards = new HashMap<>();
        rewards.put("resource", resID);
        // The node position is captured before removal so the effect plays where the walker stood.
        org.cocos2d.m.d windowPoint = clickedWalker.getBarNode();

        removeWalker(clickedWalker);
        clickedWalker = null;

        // True once the last target walker of the current group is gone; this triggers the group
        // finale.
        final boolean collectGroup = getTargetCount() <= 0;

        boolean dropCommon = rollDrop(collectGroup);
        if (dropCommon)
            rewards.put(getCommonRes(), 1);


        boolean dropEnergy = rollEnergyDrop(collectGroup);
        if (dropEnergy)
            rewards.put("energy", getEnergyDropCount());

        rewards.put("effectImage", "icons/resources/clover_large.png");

        if (collectGroup)
            rewards.put("effect", "flowerEffect");
        else
            rewards.put("effect", "bomb");

        playEffect(windowPoint, (Object) rewards);


        // The achievement counter is optional per stage; stages without one skip the increment.
        String achiCounter = getAchiCounter(getCurrentStage());
        if (achiCounter != null)
            AchievementManager.getInstance().increaseCounter(1L, achiCounter);

        if (collectGroup) {
            // Clearing zeroes both counters, so the delayed refill starts a full new group from
            // the stage config.
            clearWalkers();

            scheduler = new ScheduledThreadPoolExecutor(1);
            scheduler.schedule(new Runnable() {
                public void run() {
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        public void run() {
                            refillWalkers();
                        }
                    });
                }
            }, 5000L, TimeUnit.MILLISECONDS);
        }

        SoundManager.playEffect(R.raw.badge_done);
    }

    /**
     * Gated by canSpend(-1L); otherwise the not-enough-energy window opens. The badge flips at
     * once, any pending timer is cancelled, and after the open period the task runs on the game
     * thread. A target walker then completes; a plain walker flips back with an error sound.
     * bonusActive blocks other taps while a target is pending.
     */
    protected void onWalkerTapped(final BarUnit walker) {
        if (ServiceLocator.getUserProfile().canSpend(-1L)) {
            clickedWalker = walker;
            SoundManager.playEffect(R.raw.badge_rotate);
            walker.flipAnimated();

            if (scheduler != null)
                scheduler.shutdownNow();

            final boolean large = clickedWalker.getLarge().equals("1");

            if (large)
                bonusActive = true;

            scheduler = new ScheduledThreadPoolExecutor(1);
            scheduler.schedule(new Runnable() {
                public void run() {
                    ServiceLocator.getGameController().runOnGameThread(new Runnable() {
                        public void run() {
                            // A click on another walker, a takeover or island loading may have
                            // cleared clickedWalker after the task started; the task then does
                            // nothing.
                            if (clickedWalker == null)
                                return;

                            if (large) {
                                bonusActive = false;
                                completeWalker();

                            } else {
                                //поднимаем обратно
                                clickedWalker.flipAnimated();
                                SoundManager.playEffect(R.raw.badge_error);
                                clickedWalker = null;
                            }
                        }
                    });
                }
            }, getOpenBadgePeriod(), TimeUnit.SECONDS);
        } else
            WindowUtils.showNotEnoughEnergy();
    }

    /**
     * Shows the event intro picture dialog with a title and an OK button, built inside a Runnable
     * passed to runOnUiThread.
     */
    private void showIntroDialog() {
        org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources res = org.cocos2d.h.c.h().b().getResources();
                String caption = res.getString(R.string.patrickDayTitle);
                String buttonText = res.getString(R.string.buttonOkText);

                new ImageAlertDialog(caption, R.drawable.tut_patrik_window, buttonText, null);
            }
        });
    }

    /**
     * Reached through each walker's arrival listener. The gates run in order: with no stage the
     * disabled dialog opens; during a bonus the tap is ignored; until the leprechaun button has
     * been used the intro dialog opens instead. Tapping the flipped walker again does nothing,
     * while tapping a different one cancels its timer and flips it back first.
     */
    private void onWalkerClicked(BarUnit walker) {
        if (getCurrentStage() == -1) {
            showDisabledDialog();
            return;
        } else if (bonusActive) {
            return;
        }
        if (!options.containsKey("lepreButtonCliked")) {
            showIntroDialog();
            return;
        }


        if (clickedWalker != null) {
            if (walker != clickedWalker) {
                scheduler.shutdownNow();
                clickedWalker.flipAnimated();
                clickedWalker = null;
            } else {
                return;
            }
        }

        onWalkerTapped(walker);
    }

    /**
     * Confirming opens the info window for building "sp_fountain_14".
     */
    protected void showDisabledDialog() {
        Resources res = org.cocos2d.h.c.h().b().getResources();
        MessageDialog.show(res.getString(R.string.infoTitleText),
                res.getString(R.string.patrickDayDisabledText),
                res.getString(R.string.buttonBuildText),
                new MessageDialog.Callback() {
                    @Override
                    public void onConfirm() {
                        BuildingInfoWindow.showInfo("sp_fountain_14");
                    }
                },
                null, null, null);
    }

    /**
     * Only logs; the walker stays in the list and counters until clearWalkers or removeWalker
     * runs.
     */
    private void onWalkerRemoved(BarUnit _walker) {
        Log.v(this.getClass().getName(), "onWalkerRemove");
    }

    /**
     * Detaches every walker from the scene, then empties the list and zeroes both counters, so no
     * walker state is left behind.
     */
    private void clearWalkers() {
        final PersonController personController = ServiceLocator.getMapController().getPersonController();

        for (final BarUnit walker : walkers) {
            walker.detach();
            personController.removeBarFromScene(walker);
        }

        walkers.clear();

        setActiveCount(0);
        setTargetCount(0);
    }

    /**
     * Needs the "pier" building and returns null without it. attachWithChance is only tried after
     * placeRandomly succeeds. The front shows the stage badge and the back shows the target or
     * stage back badge. Counters rise only on success, so a failed placement leaves fewer walkers
     * than requested.
     */
    private BarUnit addWalker(boolean _isTarget, String badge, String badgeBack) {
        BrokenPierBuilding building = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
        if (building == null) return null;

        final BarUnit walker = new BarUnit(building.getGrid(), building, random.nextBoolean());
        if (walker.placeRandomly() && walker.attachWithChance(0.1f)) {

            walker.setLarge(_isTarget ? "1" : "0");

            walker.setFrontBadge(badge);
            walker.attachBar(badgeBack);

            final PersonController personController = ServiceLocator.getMapController().getPersonController();

            // Arrival on a walker is how taps reach onWalkerClicked.
            walker.setArrivalListener(new ArrivalListener() {
                @Override
                public void onArrive() {
                    onWalkerClicked(walker);
                }

                @Override
                public void onLeave() {
                    onWalkerRemoved(walker);
                }
            });

            personController.addBarToScene(walker);

            setActiveCount(getActiveCount() + 1);
            if (_isTarget)
                setTargetCount(getTargetCount() + 1);
            walkers.add(walker);

            return walker;
        }

        Log.e(this.getClass().getName(), "could not add walker!");
        return null;
    }


    /**
     * Spawns _count walkers, of which _total are meant to be targets. A zero count does nothing,
     * and a target total above the count is refused with a log. Each entry of the shuffled list
     * decides whether that walker gets the target back badge; e.g. a count of 6 and a total of 2
     * gives six addWalker calls.
     */
    private void addTargetWalkers(int _count, int _total) {
        if (_count != 0) {
            if (_total > _count) {
                Log.v(this.getClass().getName(), "trying to add too much target walkers!");
                return;
            }

            int stage = getCurrentStage();
            String stageBadge = getBadge(stage);
            String stageBack = getBackBadge(stage);
            String targetBadge = getTargetBadge();

            ArrayList<Boolean> targetList = CommonUtils.shuffledBooleanList(_count, _total);

            for (int i = 0; i < _count; i++) {
                if (targetList.get(i)) {
                    addWalker(targetList.get(i), stageBadge, targetBadge);
                    Log.v("addWalker", "targetBadge");
                } else {
                    addWalker(targetList.get(i), stageBadge, stageBack);
                    Log.v("addWalker", "stageBadge");
                }
            }
        }
    }

    /**
     * Reuses the stored counts when both are non-zero, otherwise uses the stage config. Example:
     * stored 4 and 1 respawns four walkers with one target, while stored 3 and 0 falls back to the
     * configured menCount and targetCount.
     */
    private void refillWalkers() {
        int stage = getCurrentStage();

        int activeMen = getActiveCount();
        int targetMen = getTargetCount();

        if ((activeMen == 0) || (targetMen == 0)) {
            activeMen = getMenCount(stage);
            targetMen = getStageTargetCount(stage);
        }

        // Zeroed before spawning because addWalker increments both counters for each walker it
        // places.
        setActiveCount(0);
        setTargetCount(0);

        addTargetWalkers(activeMen, targetMen);
    }

    /**
     * Removes everything this event put on the map: the pier badge, the walkers and the side-panel
     * button.
     */
    private void shutdownEvent() {
        BrokenPierBuilding building = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
        if (building != null)
            building.removePierBadge();

        clearWalkers();

        removeLeprechaunButton();
    }

    protected void removeLeprechaunButton() {
        // Logs and returns when no button has the stored id, so a second call is harmless.
        if (IslandScene.getInstance().getSidePanel().getButton(leprechaunButtonId) == null) {
            Log.e("HintButton", "try to remove illegal Lepre HintButton");
            return;
        } else {
            // The removal is deferred through a GL10 callback, so the id is copied now;
            // addLeprechaunButton reassigns the field right after calling this.
            final int buttonId = leprechaunButtonId;
            org.cocos2d.opengl.g.a().a(new org.cocos2d.opengl.g.a_2() {
                @Override
                public void a(GL10 gl) {
                    IslandScene.getInstance().getSidePanel().removeButton(buttonId);
                }
            });
        }

    }

    private void setupButtons() {
        addPierClover();
        addLeprechaunButton();
    }

    /**
     * Added only when the game is not busy, the pier exists and getBaseCost is false. Tapping the
     * badge clears the event's new flag and saves items, plays the opening sound only once per
     * event, then shows the progress window.
     */
    protected void addPierClover() {
        BrokenPierBuilding building = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
        if (!ServiceLocator.getGameController().isBusy() && building != null && !building.getBaseCost()) {
            building.addPierBadgeFlagged("pier_clover.png", true, new ArrivalListener() {
                public void onArrive() {
                    if (!ServiceLocator.getGameController().isBusy()) {
                        GameEvent eventEntry = eventManager.getEvent(eventId);
                        // timeEnd is in seconds, so the current time in milliseconds is divided by
                        // 1000 to get the seconds left.
                        long isLeftTime = eventEntry.getTimeEnd() - System.currentTimeMillis() / 1000;
                        boolean event_is_new = eventEntry.isNew();
                        if (event_is_new) {
                            eventEntry.setNew(false);
                            ServiceLocator.getItemRepository().saveItems();
                        }
                        String isFirstOpen = (String) options.get("isFirstOpen");
                        if (isFirstOpen == null) {
                            SoundManager.playEffect(R.raw.easter_event_window);
                            options.put("isFirstOpen", "true");
                        }
                        HolidayProgressWindow2.show(isLeftTime, eventManager.getEvent(eventId).getActivationTime() / 1000, eventManager.getEvent(eventId).getTimeEnd(), "patrick", false, false);
                    }
                }

                public void onLeave() {
                }
            });

            ClickableNode pierBadge = building.getPierBadge();
            if (pierBadge != null) {
                org.cocos2d.a.a.c rotation = org.cocos2d.a.a.c.a(org.cocos2d.a.d.l.a(5.0F, 360.0F));
                pierBadge.runAction(rotation);
            }
        }
    }


    /**
     * Any previous button is removed first so repeated resets do not stack buttons. The button is
     * added only at tutorial step 0, and its click runs a paid takeover. Until "lepreButtonCliked"
     * is set it pulses to draw attention; checkLeprechaunHint stops that animation.
     */
    protected void addLeprechaunButton() {
        removeLeprechaunButton();
        if (ServiceLocator.getGameController().getTutorialStep() == 0) {
            IslandInfoPanel.ClickAction clickCallback = new IslandInfoPanel.ClickAction() {
                @Override
                public void onClick() {
                    takeover(false);
                }
            };
            leprechaunButtonId = IslandScene.getInstance().getSidePanel().addButton("button_leprechaun_norm.png", "button_leprechaun_on.png", org.cocos2d.m.d.a(-100.0F, -75.0F), clickCallback);

            if (!options.containsKey("lepreButtonCliked")) {
                float duration = 0.5f;
                float targetScale = 1.2f;
                org.cocos2d.a.a.c zoomAnimation = org.cocos2d.a.a.c.a(org.cocos2d.a.d.n.a(org.cocos2d.a.d.m.a(duration, targetScale), org.cocos2d.a.d.m.a(duration, 1.0f)));
                IslandScene.getInstance().getSidePanel().getButton(leprechaunButtonId).runAction(zoomAnimation);
            }
        }
    }

    /**
     * Returns whether a takeover may proceed. On the very first use it shows the hint dialog
     * instead, whose confirm and dismiss callbacks both run a free takeover on the game thread.
     * Afterwards it refuses while a bonus runs or no walkers are active.
     */
    private boolean checkLeprechaunHint(){
        if (getCurrentStage() == -1) {
            showDisabledDialog();
            return false;
        }
        if (!options.containsKey("lepreButtonCliked")) {
            Resources res = org.cocos2d.h.c.h().b().getResources();
            MessageDialog.Callback openAllCallback = new MessageDialog.Callback() {
                @Override
                public void onConfirm() {
                    ServiceLocator.getGameController().runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            takeover(true);
                        }
                    });
                }
            };
            IslandScene.getInstance().getSidePanel().getButton(leprechaunButtonId).stopAllActions();
            MessageDialog.show(res.getString(R.string.infoTitleText),
                    res.getString(R.string.patrickGameHint),
                    res.getString(R.string.patrickGameHintButton),
                    openAllCallback,
                    null,
                    null,
                    openAllCallback);

            // Set before the dialog callback can fire, so the forced takeover it triggers passes
            // this check instead of reopening the hint.
            options.put("lepreButtonCliked", true);
            return false;
        }

        if (bonusActive || getActiveCount() == 0)
            return false;
        else
            return true;
    }



    /**
     * A forced takeover skips the energy check. Any flip in progress is cancelled and reset
     * without animation. Then every walker flips and, 400 ms later on the game thread, flips again
     * and bonusActive clears. Taps are blocked in between.
     */
    private void takeover(final boolean forced) {
        if(checkLeprechaunHint()== false)
            return;

        if (!forced && !ServiceLocator.getUserProfile().canSpend(-getOpenAllCost())) {
            WindowUtils.showNotEnoughEnergy();
            return;
        }

        if (scheduler != null)
            scheduler.shutdownNow();

        if (clickedWalker != null) {
            clickedWalker.resetFlip();
            clickedWalker = null;
        }

        hideWalkers();

        scheduler = new ScheduledThreadPoolExecutor(1);
        bonusActive = true;
        scheduler.schedule(new Runnable() {
            public void run() {
                ServiceLocator.getGameController().runOnGameThread(new Runnable() {
                    public void run() {
                        hideWalkers();
                        bonusActive = false;
                    }
                });
            }
        }, 400, TimeUnit.MILLISECONDS);

        SoundManager.playEffect(R.raw.badge_takeover);
    }

    protected void hideWalkers() {
        for (final BarUnit walker : walkers) {
            walker.flipAnimated();
        }
    }

    /**
     * Reacts only to placements with state 2, and only moves the stage forward; unknown buildings
     * (-2) are ignored. With no stage yet, placing the first stage's building (index 0) does not
     * start the event. Example: current 0 and placed stage 1 building gives enterStage(1, false),
     * which clears walkers without respawning.
     */
    private void onBuildingPlaced(HashMap<String, Object> _params) {
        Boolean isPlaced = (Boolean) _params.get("placed");
        Integer buildingState = (Integer) _params.get("state");
        if (isPlaced == null) return;

        if (isPlaced && buildingState != null && buildingState == 2) {
            Building building = (Building) _params.get("building");
            final String buildingName = building.getObjectId();

            final int active = getCurrentStage();
            final int newStage = findStageIndex(buildingName);

            if (((active != -1) || (newStage > 0)) && (newStage != -2)) {
                if (newStage > active)
                    enterStage(newStage, false);
            }
        }
    }

    /**
     * A finished building whose stage is at or above the current one enters that stage and spawns
     * walkers. Example: current -1 and first stage building built gives 0 >= -1, so enterStage(0,
     * true). An equal stage also re-enters, replacing the walkers with a fresh group.
     */
    private void onBuildingBuilt(Building building) {
        final String buildingName = building.getObjectId();

        final int active = findStageIndex(buildingName);
        final int prev = getCurrentStage();

        if ((active != -2) && (active >= prev))
            enterStage(active, true);
    }

    @Override
    public String getName2() {
        return "patricks_day";
    }

    /**
     * Status 0 registers four bus listeners and resets the event; status 1 or 2 removes them and
     * tears down. Other values change nothing. The listeners are kept in fields so the same
     * instances can be removed later.
     */
    @Override
    public void setStatus(int newStatus) {
        if (newStatus == 0) {
            GameEvent event = eventManager.getEvent(eventId);
            if (event != null) {
            }

            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                public void onEvent(Object _sender, Object _data) {
                    resetEvent();
                }
            };
            EventBus.getInstance().addListener(mapLoadedListener);

            placeBuildingListener = new EventListener("NotifyPlaceBuilding") {
                public void onEvent(Object _sender, Object _data) {
                    HashMap<String, Object> map = (HashMap<String, Object>) _data;
                    onBuildingPlaced(map);
                }
            };
            EventBus.getInstance().addListener(placeBuildingListener);

            buildingBuiltListener = new EventListener("NotifyBuildingBuilt") {
                public void onEvent(Object _sender, Object _data) {
                    onBuildingBuilt((Building) _data);
                }
            };

            // Island loading drops the walker references and counters without touching the scene,
            // cancels the timer and removes the button; a later NotifyMapLoaded rebuilds
            // everything through resetEvent.
            islandLoadingListener = new EventListener("NotifyIslandLoading") {
                public void onEvent(Object _sender, Object _data) {
                    if (scheduler != null) {
                        try {
                            // Any exception from cancelling the timer is swallowed so the rest of
                            // this cleanup still runs.
                            scheduler.shutdownNow();
                        } catch (Exception e) { }
                    }

                    if (clickedWalker != null) {
                        clickedWalker = null;
                    }
                    walkers.clear();
                    setActiveCount(0);
                    setTargetCount(0);
                    removeLeprechaunButton();
                }
            };

            EventBus.getInstance().addListener(buildingBuiltListener);
            EventBus.getInstance().addListener(islandLoadingListener);

            resetEvent();
        } else if ((newStatus == 1) || (newStatus == 2)) {
            EventBus.getInstance().removeListener(mapLoadedListener);
            EventBus.getInstance().removeListener(placeBuildingListener);
            EventBus.getInstance().removeListener(buildingBuiltListener);
            EventBus.getInstance().removeListener(islandLoadingListener);

            shutdownEvent();
        }
    }

    @Override
    public String ignoreEvent() {
        return "events/event_patrick_day.png";
    }

    @Override
    public void refresh() {

        long isLeftTime = eventManager.getEvent(eventId).getTimeEnd() - System.currentTimeMillis()/1000;
        long bonusTime = eventManager.getEvent(eventId).getActivationTime()/1000;
        long endTime = eventManager.getEvent(eventId).getTimeEnd();
        String isFirstOpen = (String) options.get("isFirstOpen");
        if(isFirstOpen == null) {
            SoundManager.playEffect(R.raw.easter_event_window);
            options.put("isFirstOpen", "true");
        }
        HolidayProgressWindow2.show(isLeftTime,bonusTime,endTime, "patrick" ,false ,  false);
    }

    /**
     * Builds one map per event resource with its type, subtype and current count, in the fixed
     * order horseshoe, rainbow, buckle, shorts.
     */
    public ArrayList<HashMap<String, Object>> getRewardItems() {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        ArrayList<String> itemTypes = new ArrayList<>();
        itemTypes.add("horseshoe");
        itemTypes.add("rainbow");
        itemTypes.add("buckle");
        itemTypes.add("shorts");

        ResourceManager mng = ServiceLocator.getUserProfile().getResourceManager();

        for (String item : itemTypes) {
            HashMap<String, Object> res = new HashMap<>();
            res.put("type", "resource");
            res.put("subtype", item);
            res.put("current", mng.getResourceCount(item));

            result.add(res);
        }

        return result;
    }
}
