/*
 * Runs a matching event whose settings come from the "vd15" event config, spawning walkers around
 * the "pier" building and rewarding the player for tapping them. The current stage, kept in
 * options, is set from whichever configured stage building exists or has been counted. At stage 0
 * or below, badge walkers spawn in pairs; the first tap costs one energy, and two taps on walkers
 * with the same badge id grant the stage resource. At higher stages, single exchange walkers open
 * give, change or take trade dialogs instead. setStatus(0) registers EventBus listeners and fills
 * the map, status 1 or 2 tears it down, and one scheduled executor runs the timed flip-backs and
 * the refill, with the flip-backs sent to the UI through runOnUi.
 */
package com.garsanex.android.island.events;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.EventRewardDialog;
import com.garsanex.android.island.dialogs.ExchangeWalkerDialog;
import com.garsanex.android.island.dialogs.MapEffects;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.creatures.BarUnit;
import com.garsanex.android.island.creatures.TargetPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ValentineDayEvent extends EventActionBase implements EventHandler {
    /**
     * Read once when the class loads, and shared by every config getter below. The casts there
     * assume the exact boxed types (Integer, Double, Boolean) and nested maps and lists, and a
     * missing key fails when its value is unboxed.
     */
    public static HashMap<String, Object> config = (HashMap<String, Object>)GameConfig.getEvents().get("vd15");

    /**
     * First walker flipped in the current match attempt, or null when none is selected;
     * onWalkerClicked treats a non-null value as "waiting for a partner".
     */
    private BarUnit activeWalker;
    /**
     * Second flipped walker; it is non-null only between checkPair and either completePair or the
     * delayed flip-back.
     */
    private BarUnit partnerWalker;
    private EventListener mapLoadedListener;
    private EventListener buildingBuiltListener;
    private EventListener islandLoadingListener;
    /**
     * Taken from the user profile at construction and used by the exchange dialogs to test, take
     * and add single resources.
     */
    private ResourceManager resourceStorage;
    /**
     * Set for the span of updateWalkers so that a nested call returns at once instead of spawning
     * a second batch.
     */
    boolean inStageUpdate;

    /**
     * Pair walkers, added two at a time by loadPage or one at a time as a rebirth; the
     * "activeCount" option is kept in step by createWalker and removeWalker.
     */
    private ArrayList<BarUnit> walkers = null;
    /**
     * Exchange walkers that removeAllWalkers and removeSingleWalker detach and drop from the
     * scene.
     */
    private ArrayList<TargetPicker> singleWalkers = null;

    /**
     * Single-thread timer for flip-backs and the refill after the last pair; after shutdownNow it
     * rejects new tasks, so each new timer first builds a new instance.
     */
    private ScheduledThreadPoolExecutor executor;

    public ValentineDayEvent(int id, HashMap<String, Object> data) {
        super(id, data);
        resourceStorage = ServiceLocator.getUserProfile().getResourceManager();
        walkers = new ArrayList<BarUnit>();
        singleWalkers = new ArrayList<TargetPicker>();
        // Created up front so that the first shutdownNow in checkPair or the islandLoading
        // listener has an instance to act on.
        executor = new ScheduledThreadPoolExecutor(1);
        inStageUpdate = false;
    }

    @Override
    public String getName2() {
        return "valentine_day15";
    }

    @Override
    public String ignoreEvent() {
        return "events/event_default.png";
    }

    @Override
    public void refresh() {
        // Reopens the event reward dialog with the remaining time.
        refreshEnergy();
    }

    @Override
    public void setStatus(int status) {
        // Status 0 starts the event and status 1 or 2 ends it; any other value changes nothing.
        if(status == 0) {
            if (eventManager.getEvent(eventId) != null) {
            }

            // Each map load clears the walkers and rebuilds them for the current stage.
            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object sender, Object data) {
                    onMapLoaded();
                }
            };
            EventBus.getInstance().addListener(mapLoadedListener);

            // A newly built building can move the event to that building's stage.
            buildingBuiltListener = new EventListener("NotifyBuildingBuilt") {
                @Override
                public void onEvent(Object sender, Object data) {
                    onBuildingBuilt((Building)data);
                }
            };
            // Cancels pending timer tasks and forgets the selection and the counters without
            // detaching any walker nodes.
            islandLoadingListener = new EventListener("NotifyIslandLoading") {
                @Override
                public void onEvent(Object sender, Object data) {
                    try {
                        // shutdownNow drops queued flip-back and refill tasks, and any exception
                        // it raises is ignored.
                        if (executor !=null)
                            executor.shutdownNow();
                    } catch (Exception e) {}
                        if (activeWalker != null) {
                            activeWalker = null;
                        }
                        if (partnerWalker != null) {
                            partnerWalker = null;
                        }
                        walkers.clear();
                        options.put("activeCount", 0);
                        singleWalkers.clear();
                        options.put("activeSingleWalkerChangeCount", 0);
                        options.put("activeSingleWalkerTakeCount", 0);
                        options.put("activeSingleWalkerGiveCount", 0);
                }
            };
            EventBus.getInstance().addListener(buildingBuiltListener);

            // Called directly so that a map that is already loaded gets walkers without waiting
            // for the next NotifyMapLoaded.
            onMapLoaded();
        } else if (status == 1 || status == 2) {
            EventBus.getInstance().removeListener(mapLoadedListener);
            EventBus.getInstance().removeListener(buildingBuiltListener);
            EventBus.getInstance().removeListener(islandLoadingListener);

            // Unregisters before teardown so that no listener can respawn walkers afterwards.
            onStageRemoved();
        }
    }

    /**
     * Moves only forward or onto the same stage. With the current stage at 1, building the stage 3
     * building calls setStage(3, true), while a stage 0 building, or one found in no stage (-2),
     * is ignored. An equal index still runs setStage, which resets stageClicked and respawns the
     * walkers.
     */
    private void onBuildingBuilt(Building building) {
        int newStage = getStageIndex(building.getBuildingId());
        int stage = getCurrentStage();

        if (newStage != -2 && newStage >= stage) {
            setStage(newStage, true);
        }
    }

    /**
     * Scans from the last stage down, so a building listed in several stages maps to the highest
     * index. -2 means not found and is kept apart from the -1 that getCurrentStage uses for "no
     * stage yet".
     */
    private int getStageIndex(String buildingId) {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)config.get("stages");
        for (int i = stages.size() - 1; i >= 0; --i) {
            String building = (String)stages.get(i).get("building");
            if (buildingId.equals(building))
                return i;
        }
        return -2;
    }

    /**
     * An index past the end is ignored. Otherwise the stage is stored, stageClicked is reset,
     * every walker is removed, and walkers are respawned only when updateWalkers is true;
     * tryAdvanceStage passes false for a building in state 1.
     */
    private void setStage(int newStage, boolean updateWalkers) {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)config.get("stages");
        if (newStage < stages.size()) {
            Log.v(getClass().getName(), "new stage = " + String.valueOf(newStage));
            options.put("currentStage", newStage);
            options.put("stageClicked", 0);
            removeAllWalkers();
            if (updateWalkers)
                this.updateWalkers();
        }
    }

    /**
     * Detaches and removes every walker of both kinds from the scene and zeroes all four counters,
     * but leaves activeWalker and partnerWalker as they are.
     */
    private void removeAllWalkers() {
        PersonController personController = ServiceLocator.getMapController().getPersonController();
        for(BarUnit e : walkers) {
            e.detach();
            personController.removeTouristFromScene(e);
        }
        walkers.clear();
        options.put("activeCount", 0);
        for(TargetPicker picker : singleWalkers) {
            picker.detach();
            personController.removeTouristFromScene(picker);
        }
        singleWalkers.clear();
        options.put("activeSingleWalkerChangeCount", 0);
        options.put("activeSingleWalkerTakeCount", 0);
        options.put("activeSingleWalkerGiveCount", 0);
    }

    /**
     * Stage -1 (none reached) and stage 0 get badge pairs, and any higher stage gets exchange
     * walkers.
     */
    private void updateWalkers() {
        if (inStageUpdate)
            return;
        inStageUpdate = true;
        if (getCurrentStage() <= 0) {
            resetWalkers();
        } else
            updateSingleWalkers();
        inStageUpdate = false;
    }

    /**
     * Reuses a nonzero activeCount and otherwise falls back to the stage's menCount; with
     * activeCount 0 and menCount 6, six walkers (three pairs) are requested. The counter is zeroed
     * first because createWalker adds one for each walker it places.
     */
    private void resetWalkers() {
        int currentStage = getCurrentStage();
        int activeCount = getActiveCount();
        int needCount = getMenCount(currentStage);
        int desiredCount = (activeCount != 0)?activeCount:needCount;
        options.put("activeCount", 0);
        addWalkerPairs(desiredCount);
    }

    // add a number of walker pairs
    private void addWalkerPairs(int count) {
        // The count is in walkers, not pairs. Zero returns quietly, and an odd count is logged and
        // skipped as a whole.
        if (count == 0)
            return;
        if (count % 2 != 0) {
            Log.v(getClass().getName(), "trying to add odd number of walkers!");
            return;
        }

        ArrayList<String> badges = (ArrayList<String>)config.get("badges");
        int badgeCount = 0;
        for (int i = 0; i < count/2; ++i) {
            // Badge indexes cycle through the configured list: 8 walkers with 3 badges give pairs
            // on badges 0, 1, 2, 0. An empty badge list makes this modulo throw
            // ArithmeticException.
            badgeCount = i % badges.size();
            loadPage(badgeCount, badges.get(badgeCount));
        }
    }

    /**
     * Both walkers get the same index string as their badge id, which checkPair compares, and the
     * boolean picks the side. A pair enters the list only when both spawn; if the second fails,
     * the first is taken off the scene and its count is given back.
     */
    protected void loadPage(int index, String classNameId) {
        BarUnit barUnit = createWalker(String.valueOf(index), classNameId, true);
        if (barUnit != null) {
            BarUnit barMate = createWalker(String.valueOf(index), classNameId, false);
            if (barMate != null) {
                walkers.add(barUnit);
                walkers.add(barMate);
            } else removeWalker(barUnit);
        }
    }

    /**
     * Decrements activeCount whether or not the walker was in the list, so each created walker
     * should be removed once.
     */
    private void removeWalker(BarUnit walker) {
        walker.detach();
        walkers.remove(walker);
        options.put("activeCount", getActiveCount() - 1);
        ServiceLocator.getMapController().getPersonController().removeTouristFromScene(walker);
    }

    /**
     * Needs the building with id "pier" as a BrokenPierBuilding. Both placeRandomly and
     * chanceRoll(0.1f) must return true; otherwise the failure is logged and null is returned.
     * Arrival opens the tap handling and leaving triggers the rebirth in onWalkerRemove.
     */
    private BarUnit createWalker(String index, String classNameId, boolean leftSide) {
        BrokenPierBuilding pier = (BrokenPierBuilding)ServiceLocator.getMapController().getBuildings().findById("pier");
        if (pier != null) {
            final BarUnit walker = new BarUnit(pier.getGrid(), pier, leftSide);

            if (walker.placeRandomly() && walker.chanceRoll(0.1f)) {
                walker.setBadgeImage(getBadge(getCurrentStage()));
                walker.setBadgeId(String.valueOf(index));
                walker.attachBar(classNameId);

                final PersonController personController = ServiceLocator.getMapController().getPersonController();
                walker.setArrivalListener(new ArrivalListener() {
                    @Override
                    public void onArrive() {
                        onWalkerClicked(walker);
                    }

                    @Override
                    public void onLeave() {
                        onWalkerRemove(walker);
                    }
                });
                personController.addTouristToScene(walker);
                // Counted only after the walker is in the scene, so failed attempts leave
                // activeCount unchanged.
                options.put("activeCount", getActiveCount() + 1);
                return walker;
            } else {
                Log.e(getClass().getName(), "could not add walker!");
            }
        }
        return null;
    }

    /**
     * Builds the replacement before dropping the old walker, reusing its badge id and the
     * isLarge() flag as the side; a non-numeric id falls back to badge 0. On success the count
     * nets out: with 4 active, the create makes 5 and the remove makes 4. On failure it falls to
     * 3, and respawning waits until it reaches 0.
     */
    private void onWalkerRemove(BarUnit walker) {
        // rebirth
        Log.v(getClass().getName(), "onWalkerRemove");
        ArrayList<String> badges = (ArrayList<String>)config.get("badges");
        String index = walker.getBadgeId();
        int badgeIndex = 0;
        try {
            badgeIndex = Integer.parseInt(index);
        } catch(NumberFormatException e) {
        }
        BarUnit rebirth = createWalker(index, badges.get(badgeIndex), walker.isLarge());
        removeWalker(walker);

        // The old walker is always dropped and a successful replacement takes its place. Once no
        // pair walkers are left, a new set is spawned.
        if (rebirth != null) {
            walkers.add(rebirth);
        } else {
            if (getActiveCount() <= 0)
                updateWalkers();
            Log.v(getClass().getName(), "can't replace walker!");
        }
    }

    /**
     * With a selection pending, this tap picks the partner. Otherwise stage -1 shows the disabled
     * dialog, and any other stage tries to select the walker at the cost of one energy.
     */
    private void onWalkerClicked(BarUnit walker) {
        if (activeWalker != null) {
            selectPartner(walker);
        } else {
            int currentStage = getCurrentStage();
            if (currentStage == -1) {
                showDisabledDialog();
            } else
                activateWalker(walker);
        }
    }

    /**
     * The build button opens the info window for the "VD_hotel_heart" building.
     */
    protected void showDisabledDialog() {
        Resources res = org.cocos2d.h.c.h().b().getResources();

        MessageDialog.show(res.getString(R.string.infoTitleText), res.getString(R.string.valentine15DayDisabledText),
                           res.getString(R.string.buttonBuildText),
                           new MessageDialog.Callback() {

                               @Override
                               public void onClick() {
                                   BuildingInfoWindow.showInfo("VD_hotel_heart");
                               }
                           }, null, null, null);
    }

    /**
     * Tapping the active walker again does nothing. A third tap while a mismatched pair is still
     * showing cancels the timer, flips both back and makes the tapped walker the new active
     * walker, which charges one more energy through activateWalker.
     */
    protected void selectPartner(BarUnit walker) {
        if (activeWalker != walker) {
            if (partnerWalker == null) {
                partnerWalker = walker;
                walker.flipAnimated();
                SoundManager.playEffect(R.raw.badge_rotate);
                checkPair();
            } else {
                // re-select new active walker
                executor.shutdownNow();
                // Nulled so that activateWalker skips its own shutdownNow and builds a fresh
                // executor.
                executor = null;
                activeWalker.flipAnimated();
                activeWalker = null;
                partnerWalker.flipAnimated();
                partnerWalker = null;
                activateWalker(walker);
            }
        }
    }

    /**
     * On matching badge ids, the open-badge timer from activateWalker is cancelled before the
     * reward is applied. On a mismatch, both walkers stay face up and are flipped back after
     * secondBadgeDelay seconds.
     */
    private void checkPair() {
        String activeId = activeWalker.getBadgeId();
        String partnerId = partnerWalker.getBadgeId();
        if (activeId.equals(partnerId)) {
            executor.shutdownNow();
            completePair();
        } else {
            executor.shutdownNow();
            // A shut-down executor rejects new tasks, so a new one is needed for the delayed
            // flip-back.
            executor = new ScheduledThreadPoolExecutor(1);
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    // Scheduled tasks run on the executor thread, so the flip is handed to
                    // runOnUi, and the null checks cover a selection that was cleared before the
                    // delay ended.
                    ServiceLocator.getGameController().runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            if (activeWalker != null) {
                                activeWalker.flipAnimated();
                                activeWalker = null;
                            }
                            if (partnerWalker != null) {
                                partnerWalker.flipAnimated();
                                partnerWalker = null;
                            }
                        }
                    });
                }
            }, getSecondBadgeDelay(), TimeUnit.SECONDS);
        }
    }

    private void completePair() {
        int thisStageClicked = getStageClicked();
        int currentStage = getCurrentStage();
        int count = getActiveCount();
        // count predicts activeCount after the two removeWalker calls below: with activeCount 2 it
        // becomes 0, so this is the last pair of the batch.
        thisStageClicked += 2;
        count -= 2;
        options.put("stageClicked", thisStageClicked);

        String resource = getStageResource(currentStage);
        // One unit of the stage resource is credited here, before the animation; applyPairResult
        // later spawns the on-map reward at the meeting point.
        ServiceLocator.getUserProfile().getResourceManager().addResource(resource, 1L);
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("resource", resource);

        // determine reward effects
        boolean lastClick = count <= 0;
        if (shouldSpawnFlowers(lastClick))
            result.put("flowers", 1);
        // rollEnergyDrop grants the energy itself; the drop is forced on the last pair only when
        // needEnergyDropAtLast is set, and otherwise it is rolled against energyDropProb.
        if (rollEnergyDrop(lastClick && needEnergyDropAtLast()))
            result.put("energy", getEnergyDropCount());
        if (lastClick)
            result.put("effect", "heart");
        else
            result.put("effect", "bomb");

        // Must run before the removals and nulling below, because it reads the bars from both
        // selected walkers.
        animateToBuilding(result);
        removeWalker(activeWalker);
        removeWalker(partnerWalker);
        activeWalker = null;
        partnerWalker = null;

        // Stages without an achiCounter entry skip the achievement increment.
        String achiCounter = getAchievementCounter(currentStage);
        if (achiCounter != null) {
            AchievementManager.getInstance().increaseCounter(1L, achiCounter);
        }

        // After the last pair the batch is refilled 3000 ms later; a new executor is needed
        // because checkPair already shut the old one down.
        if (lastClick) {
            executor = new ScheduledThreadPoolExecutor(1);
            // add a number of walkers
            final int _count = 3000;
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    org.cocos2d.h.c dir = org.cocos2d.h.c.h();
                    dir.f().a(new Runnable() {
                        @Override
                        public void run() {
                            updateWalkers();
                        }
                    });
                }
            }, _count, TimeUnit.MILLISECONDS);
        }
        SoundManager.playEffect(R.raw.pair_clicked);
    }

    private String getAchievementCounter(int stage) {
        HashMap<String, Object> data = getStageData(stage);
        return (String)data.get("achiCounter");
    }

    /**
     * Stops the bars' running actions, resets their scale to 1 and their positions, then moves
     * both bars from their walkers to the "status_layer" layer. Both move toward dest over a time
     * based on bar1's distance at 700 units per second, so a distance of 350 takes 0.5 s. Only
     * bar2's sequence applies the reward, so it is applied once.
     */
    private void animateToBuilding(HashMap<String, Object> reward) {
        org.cocos2d.h.g bar1 = activeWalker.getBar();
        org.cocos2d.h.g bar2 = partnerWalker.getBar();
        org.cocos2d.m.d bar1Pos = bar1.getPosition();
        org.cocos2d.m.d bar2Pos = bar2.getPosition();
        org.cocos2d.m.d dest = org.cocos2d.m.d.d(bar1Pos, bar2Pos);
        bar1.stopAllActions();
        bar2.stopAllActions();
        bar1.setScale(1.f);
        bar2.setScale(1.f);
        bar1.setPosition(bar1Pos);
        bar2.setPosition(bar2Pos);
        activeWalker.removeBar();
        partnerWalker.removeBar();
        ServiceLocator.getResourceLoader().getLayer("status_layer").getLayerAt(bar1.p()).addChild(bar1);
        ServiceLocator.getResourceLoader().getLayer("status_layer").getLayerAt(bar2.p()).addChild(bar2);

        float distance = org.cocos2d.m.d.f(bar1Pos, dest);

        final float BAR_SPEED = 700.f;
        float moveTime = distance/BAR_SPEED;
        org.cocos2d.a.d.j move1 = org.cocos2d.a.d.j.b(moveTime, dest);
        org.cocos2d.a.d.j move2 = org.cocos2d.a.d.j.b(moveTime, dest);

        org.cocos2d.a.c.b remove = org.cocos2d.a.c.b.b(new NoOpCallback() {
            @Override
            public void invoke(Object sender) {
                removeEffectNode(sender);
            }
        }, "invoke");

        org.cocos2d.a.c.c applyResult = org.cocos2d.a.c.c.a(new NoOpCallback() {
            @Override
            public void invoke(Object sender, Object data) {
                applyPairResult(sender, data);
            }
        }, "invoke", reward);

        org.cocos2d.a.d.n sequence1 = org.cocos2d.a.d.n.a(move1, remove);
        org.cocos2d.a.d.n sequence2 = org.cocos2d.a.d.n.a(move2, remove, applyResult);

        bar1.runAction(sequence1);
        bar2.runAction(sequence2);
    }

    /**
     * Runs when a bar finishes its move and removes it, with cleanup, from the status_layer
     * sublayer that animateToBuilding added it to.
     */
    public void removeEffectNode(Object sender) {
        org.cocos2d.h.g cocosNode = (org.cocos2d.h.g)sender;
        ServiceLocator.getResourceLoader().getLayer("status_layer").getLayerAt(cocosNode.p()).removeChild(cocosNode, true);
    }

    /**
     * The sender is bar2's node, so rewards and effects appear where it stopped. The "heart"
     * effect marks the last pair and the "bomb" effect, shown as a heartBig.png sparkle, marks any
     * other pair.
     */
    public void applyPairResult(Object _location, Object _reward) {
        org.cocos2d.h.f location = (org.cocos2d.h.f)_location;
        if (_reward != null) {
            HashMap<String, Object> reward = (HashMap<String, Object>)_reward;
            String resource = (String)reward.get("resource");
            ServiceLocator.getMapController().spawnReward(1, "resource", resource, location.getPositionRef());

            Integer flowers = (Integer)reward.get("flowers");
            if (flowers != null) {
                ServiceLocator.getMapController().spawnReward(flowers, "resource", "vd15_flowers", location.getPositionRef());
            }
            Integer energy = (Integer)reward.get("energy");
            if (energy != null) {
                ServiceLocator.getMapController().spawnReward(energy, "energy", null, location.getPositionRef());
            }

            String effect = (String)reward.get("effect");
            if (effect != null) {
                if(effect.equals("heart"))
                    MapEffects.addHeartPair(location.getPositionRef());
                else if (effect.equals("bomb"))
                    MapEffects.addSparkle(location.getPositionRef(), "heartBig.png");
            }
        }
    }

    private boolean shouldSpawnFlowers(boolean lastClick) {
        // Returns false for every input, so completePair never adds a "flowers" entry.
        return false;
    }

    /**
     * With energyDropProb 0.25, about one pair in four drops energy. energyDropCount is granted
     * immediately, and the returned flag only tells completePair to show it.
     */
    private boolean rollEnergyDrop(boolean mustDrop) {
        boolean result = false;
        if (mustDrop || (Math.random() < getEnergyDropProb())) {
            result = true;
        }

        if(result) {
            ServiceLocator.getUserProfile().giveEnergy(getEnergyDropCount());
        }

        return result;
    }

    protected void activateWalker(BarUnit walker) {
        // Charges one energy up front; without enough energy the not-enough-energy window opens
        // and nothing is selected.
        if(ServiceLocator.getUserProfile().tryChangeEnergy(-1L)) {
            activeWalker = walker;
            SoundManager.playEffect(R.raw.badge_rotate);
            walker.flipAnimated();
            if(executor != null) {
                executor.shutdownNow();
            }
            // If no partner is tapped within openBadgePeriod seconds, the walker flips back on the
            // UI thread. A mismatch in checkPair replaces this timer, and a match cancels it.
            executor = new ScheduledThreadPoolExecutor(1);
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.getGameController().runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            if (activeWalker != null) {
                                activeWalker.flipAnimated();
                                activeWalker = null;
                            }
                        }
                    });
                }
            }, getOpenBadgePeriod(), TimeUnit.SECONDS);
        } else {
            WindowUtils.showNotEnoughEnergy();
        }
    }

    private String getBadge(int stageIndex) {
        // Stage -1 uses stage 0's badge so that walkers spawned before any stage still get an
        // image.
        if (stageIndex == -1)
            stageIndex = 0;
        HashMap<String, Object> data = getStageData(stageIndex);
        return (String)data.get("badge");
    }

    private int getCurrentStage() {
        Integer value = (Integer)options.get("currentStage");
        // -1 means the currentStage option was never set, which onWalkerClicked treats as the
        // event not yet unlocked.
        return value == null?-1:value;
    }
    private int getActiveCount() {
        Integer value = (Integer)options.get("activeCount");
        return value == null?0:value;
    }
    private int getStageClicked() {
        Integer value = (Integer)options.get("stageClicked");
        return value == null?0:value;
    }

    /**
     * Stage -1 reads stage 0's menCount, and the value must be an Integer.
     */
    private int getMenCount(int stageIndex) {
        if (stageIndex == -1)
            stageIndex = 0;
        HashMap<String, Object> data = getStageData(stageIndex);
        return (Integer)data.get("menCount");
    }

    private double getEnergyDropProb() {
        // Must be a Double in the config; an Integer value fails the cast.
        return (Double)config.get("energyDropProb");
    }

    private int getEnergyDropCount() {
        return (Integer)config.get("energyDropCount");
    }

    private String getStageResource(int stageIndex) {
        HashMap<String, Object> data = getStageData(stageIndex);
        String result = (String)data.get("resource");
        return result;
    }

    private int getOpenBadgePeriod() {
        return (Integer) config.get("openBadgePeriod");
    }

    private int getSecondBadgeDelay() {
        return (Integer)config.get("secondBadgeDelay");
    }

    private boolean needEnergyDropAtLast() {
        return (Boolean)config.get("needEnergyDropAtLast");
    }

    /**
     * -1 maps to stage 0, and an index past the end returns null, which the callers here
     * dereference without a check.
     */
    private HashMap<String, Object> getStageData(int stage) {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>)config.get("stages");
        if (stage == -1)
            stage = 0;
        return stage < stages.size()?stages.get(stage):null;
    }

    /**
     * Runs only when the game controller is not dirty, the pier exists and its getBaseCost() is
     * false. Reaching the added pier badge reopens the reward dialog through refreshEnergy.
     */
    private void addPierHeart() {
        BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
        if (!ServiceLocator.getGameController().isDirty() && pier != null) {
            if (!pier.getBaseCost()) {
                pier.addPierBadgeFlagged("pier_heart_back.png", true, new ArrivalListener() {
                    @Override
                    public void onArrive() {
                        refreshEnergy();
                    }

                    @Override
                    public void onLeave() {
                    }
                });

                ClickableNode node = pier.getPierBadge();
                if (node != null) {
                    // Runs a two-step action sequence on a pier_heart.png sprite centred on the
                    // badge by a middle anchor at half the badge's content size.
                    org.cocos2d.a.d.n sequence = org.cocos2d.a.d.n.a(
                            org.cocos2d.a.d.m.a(0.1f, 1.3f),
                            org.cocos2d.a.d.m.a(0.5f, 1.f));
                    org.cocos2d.h.g cocosNode = org.cocos2d.h.g.a("pier_heart.png", true);
                    cocosNode.runAction(org.cocos2d.a.a.c.a(sequence));
                    cocosNode.setAnchorPoint(0.5f, 0.5f);
                    cocosNode.setPosition(node.getContentSize().a * 0.5f, node.getContentSize().b * 0.5f);
                    node.addChild(cocosNode);
                }

            }
        }
    }

    private void onMapLoaded() {
        // Everything is cleared first, so a map reload starts with no walkers and zero counts.
        removeAllWalkers();
        options.put("activeCount", 0);
        options.put("activeSingleWalkerChangeCount", 0);
        options.put("activeSingleWalkerTakeCount", 0);
        options.put("activeSingleWalkerGiveCount", 0);
        addPierHeart();
        // updateWalkers runs only when no stage decision was made; when tryAdvanceStage returns
        // true, setStage has either respawned the walkers or deliberately left them empty.
        if (!tryAdvanceStage()) {
            updateWalkers();
        }
    }

    /**
     * Removes the pier badge, every walker, and each resource listed in removeResources, if that
     * list is configured.
     */
    private void onStageRemoved() {
        BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
        if (pier != null) {
            pier.removePierBadge();
        }
        removeAllWalkers();
        if (getRemoveResources() != null)
            ServiceLocator.getUserProfile().getResourceManager().removeAllResources(getRemoveResources());
    }

    // returns whether we have advanced at all - NOTE it may be that no updates were made
    private boolean tryAdvanceStage() {
        int stageCount = getStageCount();
        ObjectList<Building> buildings = ServiceLocator.getMapController().getBuildings();
        for (int i = stageCount - 1; i >= 0; --i) {
            String building = getStageBuilding(i);
            Building target = buildings.findById(building);
            if (AchievementManager.getInstance().getCounter("count_total_" + building) > 0) {
                setStage(i, true);
                return true;
            }
            if (target == null) {
                continue;
            }
            int stage = getCurrentStage();
            if (i >= stage) {
                if (target.getState() == 1) {
                    setStage(i, false);
                }
                return true;
            }
            // Stops at a present building below the current stage, so lower stages are never
            // checked.
            break;
        }
        return false;
    }

    private int getStageCount() {
        return ((ArrayList<HashMap<String, Object>>)config.get("stages")).size();
    }
    private String getStageBuilding(int stage) {
        HashMap<String, Object> data = getStageData(stage);
        String result = (String)data.get("building");
        return result;
    }

    private void refreshEnergy() {
        if (!ServiceLocator.getGameController().isDirty()) {
            // The remaining time is the event end time minus now, cast to int; the event must
            // still be known to the event manager.
            EventRewardDialog.show((int)(long)(eventManager.getEvent(eventId).getEndTime() - GameTimer.getCurrentTime()), "vd15");
        }
    }

    // Couple exchange code
    private void updateSingleWalkers() {
        // Give runs before change and take, and a give or take walker spawns only when anyVisited
        // agrees with its condition.
        updateGiveWalkers();
        updateChangeWalkers();
        updateTakeWalkers();
    }

    private void updateChangeWalkers() {
        int activeCount = getChangeWalkerCount();

        // Tops change walkers up to MAX_WALKERS: with 4 active, 2 spawns are tried. A spawn can
        // fail, and a negative difference spawns nothing.
        int spawnCount = MAX_WALKERS - activeCount;
        spawnSingleWalkers(spawnCount, 1);
    }

    private void updateGiveWalkers() {
        int activeCount = getGiveWalkerCount();
        // At most one give walker, and only while anyVisited reports none of the necessary
        // resources; the take walker uses the opposite condition.
        if(activeCount >= 1 || TargetPicker.anyVisited(getNecessaryResources())) {
            return;
        }
        // The counter is zeroed before spawning so that it counts only the new walker.
        options.put("activeSingleWalkerGiveCount", 0);
        spawnSingleWalkers(1, 0);
    }

    private void updateTakeWalkers() {
        int activeCount = getTakeWalkerCount();
        if(activeCount >= 1 || !TargetPicker.anyVisited(getNecessaryResources())) {
            return;
        }
        options.put("activeSingleWalkerTakeCount", 0);
        spawnSingleWalkers(1, 2);
    }

    /**
     * The cost icons are the names from giveWalker.needResource, and the reward icons are
     * picker.toName followed by any giveAdditionalResources. Accepting with the needed resources
     * takes them, adds one toName, removes this walker and may spawn a take walker. Closing or
     * declining leaves the walker in place.
     */
    private void showGiveExchange(final TargetPicker picker) {
        HashMap<String, Object> data = getGiveWalkerConfig();

        ArrayList<HashMap<String, Object>> needResources = (ArrayList<HashMap<String, Object>>)data.get("needResource");

        ArrayList<HashMap<String, Object>> twoIcons = new ArrayList<HashMap<String, Object>>();
        {
            for(HashMap<String, Object> res : needResources) {
                HashMap<String, Object> iconData = new HashMap<String, Object>();
                iconData.put("name", (String)res.get("name"));
                twoIcons.add(iconData);
            }
        }

        ArrayList<String> exDataStrings = data.containsKey("giveAdditionalResources")
                ? (ArrayList<String>)data.get("giveAdditionalResources")
                : new ArrayList<String>();
        ArrayList<HashMap<String, Object>> giveIcons = new ArrayList<HashMap<String, Object>>();
        {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("name", picker.toName);
            giveIcons.add(item);
            for(String s : exDataStrings) {
                item = new HashMap<String, Object>();
                item.put("name", s);
                giveIcons.add(item);
            }
        }

        // Captured under a final name for use inside the listener.
        final HashMap<String, Object> finalData = data;

        ExchangeWalkerDialog.showDialog(twoIcons, giveIcons, new ExchangeWalkerDialog.ExchangeWalkerListener() {
            @Override
            public void onClose() {}
            @Override
            public void onAccept() {
                if(!ServiceLocator.getUserProfile().hasResources(needResources)) {
                    MessageDialog.show(
                            IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                            IslandGameController.getLocalizedStringById(R.string.exchange_walker_not_resources_text),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText), null, null, null);
                } else {
                    ServiceLocator.getUserProfile().takeResources(needResources);
                    resourceStorage.addResource(picker.toName, 1L);
                    removeSingleWalker(picker);
                    updateTakeWalkers();

                    ServiceLocator.getMapController().spawnReward(1, "resource", picker.toName, picker.getTargetPosition());

                    // When giveBonus is set, that bonus table is rolled, added to the server store
                    // and spawned at the walker's target position.
                    if (finalData.containsKey("giveBonus")) {
                        ArrayList<RewardItem> list = BonusTable.loadByName((String)finalData.get("giveBonus")).rollDefault();
                        ServiceLocator.getServerStore().addRewards(list);
                        ServiceLocator.getMapController().spawnRewards(list, picker.getTargetPosition());
                    }
                }
            }
            @Override
            public void onDecline() {}
        }, null, IslandGameController.getLocalizedStringById(R.string.exchange_walker_give_text),
                "vd_exchange_icon.png",
                IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                null, null, null, null, null);
    }

    /**
     * Offers one fromName for one toName plus any giveAdditionalResources, with the configured
     * "energy" shown on both buttons. Accepting checks the resource and then the energy, and
     * declining also charges the energy; both remove the walker and top the change walkers up
     * again.
     */
    private void showChangeExchange(final TargetPicker picker) {
        ArrayList<HashMap<String, Object>> twoIcons = new ArrayList<HashMap<String, Object>>();
        {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("name", picker.fromName);
            item.put("count", 1);
            twoIcons.add(item);
        }
        ArrayList<HashMap<String, Object>> exData = new ArrayList<HashMap<String, Object>>();
        {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("name", picker.toName);
            exData.add(item);
        }

        final HashMap<String, Object> data = getChangeWalkerConfig();
        ArrayList<String> exDataStrings = data.containsKey("giveAdditionalResources")
                ? (ArrayList<String>)data.get("giveAdditionalResources")
                : new ArrayList<String>();
        {
            HashMap<String, Object> item;
            for(String s : exDataStrings) {
                item = new HashMap<String, Object>();
                item.put("name", s);
                exData.add(item);
            }
        }
        // CommonUtils.toInt reads the energy value; both buttons check with hasEnergy(-energy) and
        // then charge with giveEnergy(-energy).
        final int energy = CommonUtils.toInt(data.get("energy"));

        ExchangeWalkerDialog.showDialog(
                twoIcons, exData, new ExchangeWalkerDialog.ExchangeWalkerListener() {
                    @Override
                    public void onClose() {}
                    @Override
                    public void onAccept() {
                        if(!resourceStorage.hasResource(picker.fromName, 1)) {
                            MessageDialog.show(
                                           IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                                           IslandGameController.getLocalizedStringById(R.string.exchange_walker_not_resources_text),
                                           IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                                           null, null, null);
                        } else if(!ServiceLocator.getUserProfile().hasEnergy(-energy)) {
                            WindowUtils.showNotEnoughEnergy();
                        } else {
                            ServiceLocator.getUserProfile().giveEnergy(-energy);

                            resourceStorage.removeResource(picker.fromName, 1L);
                            resourceStorage.addResource(picker.toName, 1L);
                            removeSingleWalker(picker);
                            updateChangeWalkers();

                            ServiceLocator.getMapController().spawnReward(1, "resource", picker.toName, picker.getTargetPosition());

                            if (data.containsKey("giveBonus")) {
                                ArrayList<RewardItem> list = BonusTable.loadByName((String)data.get("giveBonus")).rollDefault();
                                ServiceLocator.getServerStore().addRewards(list);
                                ServiceLocator.getMapController().spawnRewards(list, picker.getTargetPosition());
                            }
                        }
                    }
                    @Override
                    public void onDecline() {
                        if(!ServiceLocator.getUserProfile().hasEnergy(-energy)) {
                            WindowUtils.showNotEnoughEnergy();
                        } else {
                            ServiceLocator.getUserProfile().giveEnergy(-energy);

                            removeSingleWalker(picker);
                            updateChangeWalkers();
                        }
                    }
        }, null, IslandGameController.getLocalizedStringById(R.string.exchange_walker_change_text),
                "vd_exchange_icon.png",
                IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                "action_energy_drop.png",
                String.valueOf(energy),
                IslandGameController.getLocalizedStringById(R.string.disagreeText),
                "action_energy_drop.png",
                String.valueOf(energy));
    }

    /**
     * Takes one fromName and the configured energy with no toName in return; only giveBonus, if
     * present, pays out. Success removes the walker and may spawn a give walker. Only the accept
     * button has a label, and declining is a no-op.
     */
    private void showTakeExchange(final TargetPicker picker) {
        ArrayList<HashMap<String, Object>> twoIcons = new ArrayList<HashMap<String, Object>>();
        {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("name", picker.fromName);
            item.put("count", 1);
            twoIcons.add(item);
        }

        final HashMap<String, Object> data = getTakeWalkerConfig();
        ArrayList<String> exDataStrings = data.containsKey("giveAdditionalResources")
                ? (ArrayList<String>)data.get("giveAdditionalResources")
                : new ArrayList<String>();
        ArrayList<HashMap<String, Object>> exData = new ArrayList<HashMap<String, Object>>();
        {
            HashMap<String, Object> item;
            for(String s : exDataStrings) {
                item = new HashMap<String, Object>();
                item.put("name", s);
                exData.add(item);
            }
        }
        final int energy = CommonUtils.toInt(data.get("energy"));

        ExchangeWalkerDialog.showDialog(
                twoIcons, exData, new ExchangeWalkerDialog.ExchangeWalkerListener() {
                    @Override
                    public void onClose() {}
                    @Override
                    public void onAccept() {
                        if(!resourceStorage.hasResource(picker.fromName, 1)) {
                            MessageDialog.show(
                                    IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                                    IslandGameController.getLocalizedStringById(R.string.exchange_walker_not_resources_text),
                                    IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                                    null, null, null);
                        } else if(!ServiceLocator.getUserProfile().hasEnergy(-energy)) {
                            WindowUtils.showNotEnoughEnergy();
                        } else {
                            ServiceLocator.getUserProfile().giveEnergy(-energy);

                            resourceStorage.removeResource(picker.fromName, 1L);
                            removeSingleWalker(picker);
                            updateGiveWalkers();

                            if (data.containsKey("giveBonus")) {
                                ArrayList<RewardItem> list = BonusTable.loadByName((String)data.get("giveBonus")).rollDefault();
                                ServiceLocator.getServerStore().addRewards(list);
                                ServiceLocator.getMapController().spawnRewards(list, picker.getTargetPosition());
                            }
                        }
                    }
                    @Override
                    public void onDecline() {}
                }, null, IslandGameController.getLocalizedStringById(R.string.exchange_walker_take_text),
                "vd_exchange_icon.png",
                IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                "action_energy_drop.png",
                String.valueOf(energy),
                null,null,null);
    }

    // walker modes: 0 = give, 1 = change, 2 = take
    private void dispatchSingleWalker(TargetPicker picker) {
        // Any mode other than 0, 1 or 2 opens no dialog.
        switch(picker.mode) {
            case 1:
                showChangeExchange(picker);
                break;
            case 0:
                showGiveExchange(picker);
                break;
            case 2:
                showTakeExchange(picker);
                break;
        }
    }

    /**
     * Runs when an exchange walker leaves; it stays in the scene and its counter is unchanged.
     */
    private void resetSingleWalker(TargetPicker picker) {
        picker.reset();
    }

    /**
     * Decrements the counter that matches the walker's mode; an unknown mode changes no counter
     * but still removes the walker from the scene.
     */
    private void removeSingleWalker(TargetPicker picker) {
        picker.detach();
        singleWalkers.remove(picker);
        switch(picker.mode) {
            case 0: {
                int count = getGiveWalkerCount();
                options.put("activeSingleWalkerGiveCount", count - 1);
                break;
            }
            case 1: {
                int count = getChangeWalkerCount();
                options.put("activeSingleWalkerChangeCount", count - 1);
                break;
            }
            case 2: {
                int count = getTakeWalkerCount();
                options.put("activeSingleWalkerTakeCount", count - 1);
                break;
            }
        }
        ServiceLocator.getMapController().getPersonController().removeTouristFromScene(picker);
    }

    /**
     * Each attempt is independent, failed spawns are not retried, and a count of zero or less does
     * nothing.
     */
    private void spawnSingleWalkers(int count, int mode) {
        for(int i=0; i<count; i++) {
            spawnSingleWalker(mode);
        }
    }

    /**
     * Starts at the pier's position with the necessary-resources list. chooseRoute must succeed
     * first, then both applyRoute and chanceRoll(0.1f); otherwise null is returned. Arrival opens
     * the mode's dialog and leaving resets the walker.
     */
    private TargetPicker spawnSingleWalker(int mode) {
        BrokenPierBuilding pier = (BrokenPierBuilding)ServiceLocator.getMapController().getBuildings().findById("pier");
        if (pier != null) {
            final TargetPicker picker = new TargetPicker(
                    pier.getGrid(),
                    org.cocos2d.m.d.c(pier.getPosition().a, pier.getPosition().b),
                    mode, getNecessaryResources()
                    );

            if (!picker.chooseRoute()) {
                return null;
            }
            if (picker.applyRoute() && picker.chanceRoll(0.1f)) {
                // Every mode currently gets the same background image.
                switch(mode) {
                    case 0:
                        picker.setBackground("badge_vd_back_1.png");
                        break;
                    case 1:
                        picker.setBackground("badge_vd_back_1.png");
                        break;
                    case 2:
                        picker.setBackground("badge_vd_back_1.png");
                        break;
                    default:
                        break;
                }

                final PersonController personController = ServiceLocator.getMapController().getPersonController();
                picker.setArrivalListener(new ArrivalListener() {
                    @Override
                    public void onArrive() {
                        dispatchSingleWalker(picker);
                    }

                    @Override
                    public void onLeave() {
                        resetSingleWalker(picker);
                    }
                });
                personController.addTouristToScene(picker);

                // Counted only after the walker is in the scene, mirroring the decrement in
                // removeSingleWalker.
                switch(mode) {
                    case 0: {
                        int count = getGiveWalkerCount();
                        options.put("activeSingleWalkerGiveCount", count + 1);
                        break;
                    }
                    case 1: {
                        int count = getChangeWalkerCount();
                        options.put("activeSingleWalkerChangeCount", count + 1);
                        break;
                    }
                    case 2: {
                        int count = getTakeWalkerCount();
                        options.put("activeSingleWalkerTakeCount", count + 1);
                        break;
                    }
                }
                return picker;
            } else {
                Log.e(getClass().getName(), "could not add walker!");
            }
        }
        return null;
    }

    // config stuff
    private ArrayList<String> getNecessaryResources() {
        // The list that TargetPicker.anyVisited checks to choose between give and take walkers; it
        // is also passed to each new picker.
        return (ArrayList<String>)config.get("necessaryResources");
    }

    private ArrayList<String> getRemoveResources() {
        return (ArrayList<String>)config.get("removeResources");
    }

    private HashMap<String, Object> getGiveWalkerConfig() {
        // Each exchange getter reads one sub-map under exchangeWalker, and a missing
        // exchangeWalker map throws here.
        HashMap<String, Object> exchange = (HashMap<String, Object>)config.get("exchangeWalker");
        HashMap<String, Object> done = (HashMap<String, Object>)exchange.get("giveWalker");
        return done;
    }

    private HashMap<String, Object> getChangeWalkerConfig() {
        HashMap<String, Object> exchange = (HashMap<String, Object>)config.get("exchangeWalker");
        HashMap<String, Object> done = (HashMap<String, Object>)exchange.get("changeWalker");
        return done;
    }

    private HashMap<String, Object> getTakeWalkerConfig() {
        HashMap<String, Object> exchange = (HashMap<String, Object>)config.get("exchangeWalker");
        HashMap<String, Object> done = (HashMap<String, Object>)exchange.get("takeWalker");
        return done;
    }

    // option stuff
    private int getChangeWalkerCount() {
        // Each counter reads as 0 when its option was never set.
        Integer value = (Integer)options.get("activeSingleWalkerChangeCount");
        return value == null?0:value;
    }

    private int getTakeWalkerCount() {
        Integer value = (Integer)options.get("activeSingleWalkerTakeCount");
        return value == null?0:value;
    }

    private int getGiveWalkerCount() {
        Integer value = (Integer)options.get("activeSingleWalkerGiveCount");
        return value == null?0:value;
    }

    /**
     * Upper bound used by updateChangeWalkers for change walkers only; give and take walkers are
     * capped at one each.
     */
    private static int MAX_WALKERS = 6;
}
