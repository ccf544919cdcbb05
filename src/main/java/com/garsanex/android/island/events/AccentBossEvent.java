/*
 * Drives an event in which a single walker carrying a badge travels from the pier building to the
 * admin building until the boss has been fought, and which shows the boss dialog. setStatus(0)
 * starts a one-second repeating scheduler, registers map-loaded and island-loading listeners and
 * tries a first spawn; statuses 1 and 2 remove the walkers, stop the scheduler and unregister the
 * map listener. Each tick re-reads the per-boss fight counter from AchievementManager and either
 * shows the event or tries the dialog. Spawning is chained: adding a walker and a walker leaving
 * each call checkSpawn again.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.dialogs2.BossAccentDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AccentBossEvent extends EventActionBase implements EventHandler
{
    /**
     * Field initializers run after the super constructor call, so this reads the inherited options
     * field as that constructor left it; a missing key gives the string "null".
     */
    private String bossId = String.valueOf(options.get("bossId"));
    private int walkerModel;
    /**
     * Copy of the achievement counter count_boss_<bossId>_fights_amount, refreshed by checkSpawn
     * and by every tick; zero or less means no fight is recorded yet.
     */
    private int fightCount;
    /**
     * Restored from the windowIsShow option, so a dialog already shown earlier is not offered
     * again by the ticks.
     */
    private boolean windowShown;
    /**
     * Single-thread executor ticking once per second; null while stopped, which the map-loaded
     * listener checks to restart it.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Walkers on the map; checkSpawn spawns only while this list is empty.
     */
    private ArrayList<BubbleCreature> walkers;
    private EventListener mapLoadedListener;
    private EventListener islandLoadingListener;
    private String badgeImage;

    public AccentBossEvent(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);

        if(options.containsKey("windowIsShow"))
            windowShown = CommonUtils.toBoolean(this.options.get("windowIsShow"));

        if(options.containsKey("walker_badge"))
            badgeImage= (String) options.get("walker_badge");
        else
            badgeImage="badge_accent_walker.png";

        if(options.containsKey("walker_model"))
            walkerModel = CommonUtils.toInt(options.get("walker_model"));
        else
            walkerModel = 7;
        walkerModel = 7;

        walkers = new ArrayList<BubbleCreature>();
    }

    @Override
    public String getName2()
    {
        return "accentBoss";
    }

    @Override
    public void setStatus(int status)
    {

        // Status 0 starts the event; 1 and 2 both end it.
        if(status==0)
        {
            startScheduler();

            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object sender, Object param) {
                    // An island load runs clearWalkers, which nulls the scheduler, so the first
                    // map load afterwards starts a new one.
                    if (scheduler == null) {
                        startScheduler();
                    }
                    // Walkers are spawned after a map load only when the repository has a window
                    // for this event.
                    if(ServiceLocator.getItemRepository().findEventWindow(eventId) != null) {
                        checkSpawn();
                    }

                }
            };
            EventBus.getInstance().addListener(mapLoadedListener);


            islandLoadingListener = new EventListener("NotifyIslandLoading") {
                @Override
                public void onEvent(Object sender, Object param) {
                    // Clearing walkers also stops the scheduler, which is restarted once a map
                    // has loaded.
                    clearWalkers();
                }
            };
            EventBus.getInstance().addListener(islandLoadingListener);

            // Covers the map that is already loaded; later maps go through the listener.
            checkSpawn();
        }
        else if(status==1 || status==2)
        {
            resetWalkers();
            stopScheduler();

            EventBus.getInstance().removeListener(mapLoadedListener);
        }

    }

    /**
     * shutdownNow cancels the repeating tick; any exception is swallowed and the field is nulled
     * either way, so startScheduler later builds a fresh executor.
     */
    private void stopScheduler()
    {
        if(scheduler != null)
        {
            try {
                scheduler.shutdownNow();
            } catch (Exception e) {
            }

            scheduler = null;
        }
    }

    private void checkSpawn()
    {
        // Returns without spawning while the controller is dirty or mid-tick; the next map load or
        // walker departure calls this again.
        if(ServiceLocator.getGameController().isDirty() || ServiceLocator.getGameController().getTick()!=0)
        {
            return;
        }

        AchievementManager sharedManager = AchievementManager.getInstance();

        fightCount = CommonUtils.toInt(sharedManager.getCounter("count_boss_"+bossId+"_fights_amount"));

        // at most one walker at a time, and only while the boss has not been fought
        if(1-walkers.size()>0 && fightCount <=0)
            spawnWalker();
    }

    /**
     * Creates a walker on the pier's map and routes it along the connection path to the admin
     * building; nothing happens when the pier is missing or no path is found. update(0.1f) must
     * return true before the walker gets its badge and is registered with the camera's
     * PersonController, otherwise only an error is logged. Arrival opens the boss dialog; leaving
     * removes the walker and asks checkSpawn for the next one.
     */
    public void spawnWalker()
    {
        ObjectList<Building> objects = ServiceLocator.getMapController().getObjects();
        final BrokenPierBuilding pier = (BrokenPierBuilding) objects.findById("pier");
        Building adminBuillding = objects.findById("admin");
        if (pier != null) {
            int model =walkerModel ;
            final BubbleCreature walker = new BubbleCreature(pier.getMap(), ScreenConstants.MEDIUM_SIZE, false, model);

            TileSelection path = pier.getMap().findConnectionPath(pier, adminBuillding, 1);
            if (path != null) {
                walker.setPath(path);
                if (walker.update(0.1f)) {
                    walker.setBubbleImage(badgeImage);
                    final PersonController pc = ServiceLocator.getMapController().getCamera();
                    walker.setListener(new ArrivalListener() {
                        @Override
                        public void onArrive() {
                            openBossWindow();
                        }

                        @Override
                        public void onLeave() {
                            // Removing it from the list first lets the following checkSpawn see 1
                            // - 0 = 1 free slot and spawn a replacement.
                            walkers.remove(walker);
                            pc.removeSpawned(walker);

                            checkSpawn();
                        }
                    });
                    pc.addVisitor(walker);
                    walkers.add(walker);

                    // The new walker is already in the list, so 1 - 1 = 0 and this call spawns
                    // nothing more.
                    checkSpawn();
                }
                else
                    Log.e(getClass().getName(), "could not add walker!");
            }
        }
    }

    private void openBossWindow() {
        BossAccentDialog.show(bossId,null);
    }

    /**
     * Runs after a 1000 ms delay, then every 1000 ms. The executor thread does not call
     * onSchedulerTick itself: when org.cocos2d.h.c.h().d() is false it wraps the call in a
     * Runnable passed to org.cocos2d.h.c.h().f().a(...), and when it is true that tick is skipped.
     */
    private void startScheduler()
    {
        scheduler = new ScheduledThreadPoolExecutor(1);
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if(!org.cocos2d.h.c.h().d()) {
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
                            onSchedulerTick();
                        }
                    });
                }
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    private void resetWalkers()
    {
        clearWalkers();
    }

    @Override
    public String ignoreEvent()
    {
        return "events/event_boss.png";
    }

    @Override
    public void refresh()
    {
        tryShowWindow();
    }

    /**
     * Once the counter is above zero every tick asks the item repository to show the event; before
     * that, tryShowWindow is retried each tick until it succeeds and sets windowShown.
     */
    private void onSchedulerTick()
    {

        AchievementManager sharedManager = AchievementManager.getInstance();

        fightCount = CommonUtils.toInt(sharedManager.getCounter("count_boss_"+bossId+"_fights_amount"));

        if(fightCount>0) {
            ServiceLocator.getItemRepository().showEvent(eventId);
        }
        else if(!windowShown) {
            tryShowWindow();
        }


    }



    /**
     * Returns true only when the dialog was opened, which needs the same d() check to be false and
     * an event window to exist. The flag is written into options under the key the constructor
     * reads, and the event window is hidden before the dialog opens. refresh calls this whatever
     * windowShown holds.
     */
    private boolean tryShowWindow()
    {
        boolean res = false;
        if(!(org.cocos2d.h.c.h().d()) && ServiceLocator.getItemRepository().findEventWindow(eventId) != null) {
            windowShown = true;
            options.put("windowIsShow", windowShown);
            // The window is known to exist here, as checked above in the same way as the map
            // listener does.
            ServiceLocator.getItemRepository().findEventWindow(eventId).setVisible(false);

            BossAccentDialog.show(bossId,null);
            res = true;
        }

        return res;
    }


    /**
     * Stops the scheduler first, then detaches each walker from the camera's PersonController and
     * empties the list; the map-loaded listener relies on the scheduler being null afterwards.
     */
    private void clearWalkers()
    {
        stopScheduler();

        PersonController pc = ServiceLocator.getMapController().getCamera();

        for(BubbleCreature walker: walkers) {
            pc.removeSpawned(walker);
        }

        walkers.clear();
    }
}
