/*
 * Runs a PvP event for one arena. While the player has no recorded fights there, it keeps a single
 * badge-carrying walker on the path from the pier to the admin building, and the walker's arrival
 * opens the arena dialog. On start it copies the current fight count into a second achievement
 * counter as a baseline. A one-second poll then compares the two counters, and once the count
 * passes the baseline it finishes the event, grants the arena's award table once and advances the
 * baseline. Map-load and island-loading bus listeners tear down and rebuild the walker and the
 * poller around island changes, sharing the walkers list and the scheduler field.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.ac.pvp.AccentDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Spawns a walker with a badge that walks from the pier to the office; its listener opens the PvP accent window.
 * PvP fight counters are polled once a second; after a new fight the event ends and the reward is dropped near a building.
 */

public class AccentPvPEvent extends EventActionBase implements EventHandler {
    /**
     * Arena key from the options. It is spliced into every achievement counter name and
     * localization key below, and a missing option gives the text "null" through String.valueOf.
     */
    private String pvpId = "";
    private EventListener mapLoadedListener;
    private EventListener islandLoadingListener;
    /**
     * Latest values of the two achievement counters, reread from AchievementManager before each
     * use; fightsAtStart mirrors the stored baseline counter, not a private snapshot.
     */
    private int fightsAmount;
    private int fightsAtStart;
    /**
     * Set once showPvpWindow has opened the dialog, so the poll does not reopen it every second.
     */
    private boolean windowShown;
    /**
     * Walkers currently on the map; spawnWalkerIfNeeded caps the size at one.
     */
    private ArrayList<BubbleCreature> walkers;
    private String walkerBadge;
    private int walkerModel;
    /**
     * Single-thread poller; null when stopped, which the map-load listener takes as the signal to
     * start it again.
     */
    private ScheduledThreadPoolExecutor scheduler;

    public AccentPvPEvent(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
        pvpId = String.valueOf(this.options.get("pvpId"));

        // Restores the flag from the same options key that showPvpWindow writes, so options that
        // already carry it keep the dialog from showing again.
        if (options.containsKey("windowIsShow")) {
            windowShown = CommonUtils.toBoolean(this.options.get("windowIsShow"));
        }

        // Badge image and creature model fall back to defaults when the options omit them.
        if (options.containsKey("walker_badge")){
            walkerBadge = (String)options.get("walker_badge");
        }
        else{
            walkerBadge = "badge_accent_walker.png";
        }
        if (options.containsKey("walker_model")){
            walkerModel = CommonUtils.toInt(options.get("walker_model"));
        }
        else {
            walkerModel = 7;
        }

        walkers = new ArrayList<BubbleCreature>();
    }

    @Override
    public String getName2() {
        return "accentPvP";
    }

    @Override
    public void setStatus(int status) {
        // Status 0 starts the event; 1 and 2 both tear it down; any other value does nothing.
        if (status == 0) {

            // The baseline is written before polling starts. Starting again resets the baseline to
            // the current count, so earlier fights never count.
            startTimer();
            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object sender, Object data) {
                    // The event may already be gone from the repository, and then this listener
                    // does nothing.
                    GameEvent e = ServiceLocator.getItemRepository().getEvent(eventId);
                    if (e == null)
                        return;

                    // Island loading stops and nulls the poller through removeAllWalkers, so
                    // polling resumes here.
                    if (scheduler == null)
                        schedulePolling();
                    spawnWalkerIfNeeded();
                }
            };
            EventBus.getInstance().addListener(mapLoadedListener);

            // Walkers belong to the island being left, so they are dropped before the next one
            // loads; this also stops the poller.
            islandLoadingListener = new EventListener("NotifyIslandLoading") {
                @Override
                public void onEvent(Object sender, Object data) {
                    removeAllWalkers();
                }
            };
            EventBus.getInstance().addListener(islandLoadingListener);
            // Spawns at once as well, without waiting for the next map-load notification.
            spawnWalkerIfNeeded();
        } else if (status == 1 || status == 2) {
            // endEvent already stops the timer, so stopTimer then finds it null and does nothing.
            endEvent();
            stopTimer();
            EventBus.getInstance().removeListener(mapLoadedListener);
        }
    }

    private void stopTimer() {
        if (scheduler != null) {
            try {
                // shutdownNow cancels the periodic task; an exception is only printed, so the
                // field is still cleared.
                scheduler.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            scheduler = null;
        }
    }

    private void spawnWalkerIfNeeded(){
        // Spawning is considered only when the controller is not dirty and its tick is 0;
        // otherwise the counters are not read here.
        if (!ServiceLocator.getGameController().isDirty() && ServiceLocator.getGameController().getTick() == 0){

            fightsAmount = CommonUtils.toInt(AchievementManager.getInstance().getCounter("count_pvp_"+pvpId+"_fights_amount"));
            fightsAtStart = CommonUtils.toInt(AchievementManager.getInstance().getCounter("count_pvp_"+pvpId+"_fights_count_on_start_accent"));
            // Free room under a cap of one walker: an empty list gives 1 and one walker gives 0.
            int maxWalkersAmount = 1 - walkers.size();

            // Walkers stop once any fight is recorded for this arena. For example, a count of 0
            // with no walker spawns one, while a count of 1 never does.
            if ((maxWalkersAmount > 0) && (fightsAmount <= 0)) {
                spawnWalker();
            }
        }
    }

    /**
     * Walks from the object with id "pier" to the one with id "admin", and nothing happens when
     * the pier is absent or no path is found. The pier object is cast to BrokenPierBuilding, so
     * another type under that id throws ClassCastException.
     */
    public void spawnWalker() {
        ObjectList<Building> objects = ServiceLocator.getMapController().getObjects();
        BrokenPierBuilding start = (BrokenPierBuilding) objects.findById("pier");
        Building finish = objects.findById("admin");
        if (start != null) {
            int model = walkerModel;
            final BubbleCreature walker = new BubbleCreature(start.getGrid(), ScreenConstants.MEDIUM_SIZE, false, model);

            TileSelection path = start.getGrid().findConnectionPath(start, finish, 1);
            if (path != null) {
                walker.setPath(path);
                // A first 0.1 update must succeed before the walker is registered; on failure it
                // is only logged and never added to the list.
                if (walker.update(0.1f)) {
                    walker.setBubbleImage(walkerBadge);
                    final PersonController controller = ServiceLocator.getMapController().getCamera();
                    // Arrival opens the dialog. Leaving removes the walker from both the list and
                    // the camera controller and may then spawn a replacement, so walkers keep
                    // cycling until a fight is recorded.
                    walker.setListener(new ArrivalListener() {
                        @Override
                        public void onArrive() {
                            openPvpWindow();
                        }

                        @Override
                        public void onLeave() {
                            walkers.remove(walker);
                            controller.removeSpawned(walker);
                            spawnWalkerIfNeeded();
                        }
                    });
                    controller.addVisitor(walker);
                    walkers.add(walker);
                    // With the new walker counted, this call finds no room and spawns nothing; it
                    // only repeats the counter reads.
                    spawnWalkerIfNeeded();
                } else {
                    Log.e(getClass().getName(), "could not add walker!");
                }
            }
        }
    }

    private void openPvpWindow(){
        AccentDialog.show(pvpId, null);
    }

    private void startTimer() {
        // Copies the current fight count into the baseline counter, so the poll treats any later
        // increase as a new fight.
        fightsAtStart = CommonUtils.toInt(AchievementManager.getInstance().getCounter("count_pvp_"+pvpId+"_fights_amount"));
        AchievementManager.getInstance().setCounter(fightsAtStart, "count_pvp_" + pvpId + "_fights_count_on_start_accent");
        schedulePolling();
    }

    private void schedulePolling() {
        // One worker thread; the first run comes after one second and then every second until
        // stopTimer shuts it down.
        scheduler = new ScheduledThreadPoolExecutor(1);
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // On ticks where this guard is true nothing happens. Otherwise checkFightProgress
                // is wrapped in a Runnable and handed on instead of running on the pool thread.
                if (!org.cocos2d.h.c.h().d()) {

                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
                            checkFightProgress();
                        }
                    });
                }
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    private void endEvent() {
        removeAllWalkers();
    }

    @Override
    public String ignoreEvent() {
        return "events/event_boss.png";
    }

    @Override
    public void refresh() {
        // Reopens the dialog whatever windowShown holds, as long as the guard in showPvpWindow
        // allows it.
        showPvpWindow();
    }

    private void giveReward() {
        // The options flag makes the reward one-time. It is set only after an award, so a missing
        // arena config or award list leaves it unset and the next call tries again.
        if (!options.containsKey("rewardGive")) {
            HashMap<String, Object> pvpIdMap = (HashMap<String, Object>)GameConfig.getInstance().getPvpArena().get(pvpId);
            if (pvpIdMap != null && pvpIdMap.containsKey("accent_award_list")) {
                BonusTable bt = BonusTable.loadByName((String)pvpIdMap.get("accent_award_list"));
                ArrayList<RewardItem> list = bt.rollDefault();
                IslandMap islandX = ServiceLocator.getGameController().getPlayerStats();
                IslandObject target = islandX.getObjects().findById((String)pvpIdMap.get("building_name"));
                // Without the configured building, the fallback depends on the tick: 0 uses
                // "admin", 1 uses "admin2", and any other value leaves no target.
                if (target == null) {
                    if (ServiceLocator.getGameController().getTick() == 0)
                        target = islandX.getObjects().findById("admin");
                    else if (ServiceLocator.getGameController().getTick() == 1)
                        target = islandX.getObjects().findById("admin2");
                }
                // With no target the items are not spawned on the map, but applyBonus below still
                // applies the table.
                if (target != null) {
                    org.cocos2d.m.d mp = target.getMainSprite().getPosition();
                    org.cocos2d.m.f ms = target.getMainSprite().getContentSize();
                    // The drop point is the sprite position offset by half its content size on
                    // each component; for example, position 100 and size 40 give 120.
                    islandX.spawnItems(list, org.cocos2d.m.d.c(mp.a + ms.a / 2, mp.b + ms.b / 2));
                }
                ServiceLocator.getServerStore().applyBonus(bt);
                options.put("rewardGive", true);
                MessageDialog.show(
                        IslandGameController.getLocalizedString("reward_boldness_pvp_"+pvpId),
                        IslandGameController.getLocalizedString("reward_boldness_the_end_text_pvp_"+pvpId),
                        IslandGameController.getLocalizedString("buttonOkText"),
                        null);
            }
        }
    }

    private void checkFightProgress() {
        // Both counters are reread on every poll, so changes made elsewhere are picked up.
        fightsAmount = CommonUtils.toInt(AchievementManager.getInstance().getCounter("count_pvp_"+pvpId+"_fights_amount"));
        fightsAtStart = CommonUtils.toInt(AchievementManager.getInstance().getCounter("count_pvp_"+pvpId+"_fights_count_on_start_accent"));
        // A positive gap means a fight after the baseline. With baseline 3 and count 4 the gap is
        // 1, so the event finishes, the reward is granted and the baseline moves to 4, making the
        // next gap 0.
        if (fightsAmount - fightsAtStart > 0) {
            ServiceLocator.getItemRepository().finishEvent(eventId);
            giveReward();
            AchievementManager.getInstance().increaseCounter(1L, "count_pvp_"+pvpId+"_fights_count_on_start_accent");
        } else {
            // With no new fight yet, the dialog opens once, on the first poll where
            // showPvpWindow's guard allows it.
            if (!windowShown)
                showPvpWindow();
        }
    }

    private boolean showPvpWindow() {
        // Returns false and changes nothing when the guard is true; the poll then retries a second
        // later while windowShown stays false.
        if (!org.cocos2d.h.c.h().d()) {
            windowShown = true;
            // Saved in options so the constructor can restore it.
            options.put("windowIsShow", windowShown);
            GameEvent ge = ServiceLocator.getItemRepository().getEvent(eventId);
            ge.setNew(false);
            AccentDialog.show(pvpId, null);
            return true;
        }
        return false;
    }

    private void removeAllWalkers() {
        // Polling stops here too; the map-load listener starts it again.
        stopTimer();
        PersonController ctrl = ServiceLocator.getMapController().getCamera();
        for (BubbleCreature bc: walkers)
            ctrl.removeSpawned(bc);
        walkers.clear();
    }
}
