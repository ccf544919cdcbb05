/*
 * Runs a timed arena event that keeps badge-carrying walkers moving from the pier while it is
 * active, each of which can be tapped to pay for an award. The constructor reads the arena entry
 * for pvpId from GameConfig, namely the building name and the walkers sub-map, which supplies the
 * cap, interval, model, badge, dialog texts, charges, counter and bonus keys. setStatus(0) calls
 * enableArena to start spawning and to create and activate the battle, and it registers listeners
 * for island loading and map loading. setStatus(1 or 2) reverses those steps. Spawning is a chain:
 * scheduleNextSpawn queues one delayed spawn, and spawnWalker, the reward confirm and a walker's
 * leave callback each call it again, so the walkers list, options' lastWalkerRemoveTime and
 * walkerScheduler are shared by all of these steps.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.dialogs.AwardDialog;
import com.garsanex.android.island.dialogs.ResourceDialogLauncher;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.ac.pvp.PvpEventWindow;
import com.garsanex.android.island.pvp.ArenaBuilding;
import com.garsanex.android.island.pvp.PvpBattle;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PvpArenaWalkers extends BaseEvent implements EventHandler {

    /**
     * Key of this arena in GameConfig's pvp arena map, taken as String.valueOf(info's pvpId), so a
     * missing value becomes the string null. It is also the battle lookup key and part of the
     * resource limit name resources_pvp_arena_<pvpId>.
     */
    private String pvpId;
    private String buildingName;
    /**
     * Walkers sub-map of the arena entry; every walker and reward setting is read from it. If the
     * entry has no walkers map, the constructor throws NullPointerException when it reads
     * badgeSrc.
     */
    private HashMap<String,Object> pvpData;
    private String badgeSrc;
    /**
     * Kept as fields so that setStatus(1 or 2) can remove the same listener instances it
     * registered.
     */
    private EventListener islandLoadingListener;
    private EventListener mapLoadedListener;

    /**
     * Single-thread timer for pending spawns. It stays null until a scheduleNextSpawn call passes
     * its guards, and cancelScheduler resets it to null, so the next creation recomputes the first
     * delay from lastWalkerRemoveTime.
     */
    private ScheduledThreadPoolExecutor walkerScheduler;
    /**
     * Walkers currently on the map; its size is compared with the configured count to cap
     * spawning.
     */
    private ArrayList<BubbleCreature> walkers;

    public static String walkersKey = "walkers";
    public static String intervalKey = "interval";
    public static String countKey = "count";
    public static String modelKey = "model";

    public static String counterKey = "counter";
    public static String counterSteelRandomKey = "counter_steel_random";

    public static String badgeSrcKey = "badge_src";
    public static String titleKey = "title";
    public static String textKey = "text";
    public static String imageKey = "image";
    public static String resourcesChargeKey = "resources_charge";
    public static String energyChargeKey = "energy_charge";
    public static String nameKey = "name";
    /**
     * Same text as countKey, but used for the count of each entry in the resources_charge list,
     * not for the walker cap.
     */
    public static String countAmountKey = "count";

    public static String bonusKey = "bonus";

    /**
     * Looks up the arena entry for pvpId twice; if pvpId has no entry, the cast-and-get throws
     * NullPointerException.
     */
    public PvpArenaWalkers(int eventId, HashMap<String, Object> info) {
        super(eventId, info);
        pvpId = String.valueOf(info.get("pvpId"));
        buildingName = (String) ((HashMap<String, Object>)GameConfig.getInstance().getPvpArena().get(pvpId)).get("building_name");
        pvpData = (HashMap<String, Object>) ((HashMap<String, Object>)GameConfig.getInstance().getPvpArena().get(pvpId)).get(walkersKey);
        walkers = new ArrayList<BubbleCreature>();
        badgeSrc = (String) pvpData.get(badgeSrcKey);
    }

    @Override
    public String getName2() {
        return "pvpArena";
    }

    /**
     * The result comes only from setArenaBuildingActive(1, buildingName); creating and tagging the
     * battle does not affect it.
     */
    private boolean activateArenaBuilding()
    {
        boolean result = false;
        // The battle for this pvpId is created first, so the lookup finds it and it is tagged with
        // this event id.
        ServiceLocator.getSoundManager().createBattle(this.getPvpId());
        PvpBattle battle = ServiceLocator.getSoundManager().findBattle(this.getPvpId());
        if(battle != null) {
            battle.setEventId(this.eventId);
        }
        result = ServiceLocator.getSoundManager().setArenaBuildingActive(1, this.buildingName);
        return result;
    }

    private boolean deactivateArenaBuilding()
    {
        boolean result = false;
        PvpBattle battle = ServiceLocator.getSoundManager().findBattle(this.getPvpId());
        // The battle is removed and the building deactivated only when a battle exists with
        // status 0. Otherwise the method returns false and changes nothing.
        if(battle != null && battle.getStatus() == 0) {
            ServiceLocator.getSoundManager().removeBattle(this.getPvpId());
            result = ServiceLocator.getSoundManager().setArenaBuildingActive(0, this.buildingName);
        }

        return result;
    }

    @Override
    public void setStatus(int status) {
        // Status 0 starts the event. lastWalkerRemoveTime is seeded with 0 only when absent, so a
        // time saved earlier is kept; with 0 the first computed delay is negative and is clamped
        // to an immediate spawn.
        if(status == 0) {
            ServiceLocator.getGameController().setHealth(2);

            if (!options.containsKey("lastWalkerRemoveTime")) {
                options.put("lastWalkerRemoveTime", 0);
            }

            enableArena();
            // After a map load, spawning restarts only if the event still exists in the item
            // repository. The island-loading listener has already shut the scheduler down, so this
            // call builds a new one and waits out the remainder of the interval since the last
            // removal.
            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object target, Object data) {
                    Event event = ServiceLocator.getItemRepository().findEvent(eventId);
                    if(event == null) {
                        return;
                    }
                    scheduleNextSpawn();
                }
            };

            islandLoadingListener = new EventListener("NotifyIslandLoading") {
                @Override
                public void onEvent(Object target, Object data) {
                    removeWalkers();
                }
            };

            EventBus.getInstance().addListener(islandLoadingListener);
            EventBus.getInstance().addListener(mapLoadedListener);
        }

        else if (status == 1 || status == 2) {
            disableArena();
            ServiceLocator.getGameController().setCoins(2);
            EventBus.getInstance().removeListener(mapLoadedListener);
            EventBus.getInstance().removeListener(islandLoadingListener);
        }
    }

    @Override
    public String getImagePath() {
        return "events/event_boss.png";
    }

    /**
     * If the arena building is on the map, only its getLuxuryExchangeRate is called. Otherwise
     * isBadgeClick=true is put on the city entry, or failing that on the loaded layout. Any
     * exception here is printed, and the window is still opened below.
     */
    @Override
    public void refresh() {
        try
        {
            Building building = (Building)ServiceLocator.getMapController().getBuildings().findById(this.buildingName);
            HashMap<String,Object> building_city = ArenaBuilding.findBuildingInCityByName(this.buildingName);
            HashMap<String, Object> building_layout = ArenaBuilding.loadLayout(this.buildingName);

            if (building != null) {
                ArenaBuilding building_arena = (ArenaBuilding)building;
                building_arena.getLuxuryExchangeRate();
            }
            else {
                if(building_city != null) {
                    building_city.put("isBadgeClick", Boolean.valueOf(true));
                }
                else if(building_layout != null) {
                    building_layout.put("isBadgeClick", Boolean.valueOf(true));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Seconds left, from the end time in seconds minus the current time in seconds: an end of
        // 1000 with the clock at 940 gives 60.
        int buildingProduceRemains = (int) (eventManager.findEvent(eventId).getTimeEnd() - System.currentTimeMillis()/1000);

        // A positive count_now_<buildingName> counter opens the battle's join dialog, and nothing
        // opens if there is no battle; otherwise the event window shows the remaining seconds.
        if(AchievementManager.getInstance().getCounter("count_now_" + this.buildingName) > 0) {
            PvpBattle battle = ServiceLocator.getSoundManager().findBattle(this.pvpId);
            if(battle != null) {
                battle.showJoinDialog();
            }
        } else {
            PvpEventWindow.show(this.pvpId, buildingProduceRemains);
        }
    }

    private void enableArena() {
        scheduleNextSpawn();
        ServiceLocator.getUserProfile().getResourceStore().setLimit("resources_pvp_arena_" + this.pvpId, 0);
        activateArenaBuilding();
    }

    /**
     * Walkers are removed first, which also shuts the scheduler down, so no queued spawn runs
     * after the arena is disabled.
     */
    private void disableArena() {
        removeWalkers();
        ServiceLocator.getUserProfile().getResourceStore().setLimit("resources_pvp_arena_" + this.pvpId, 1);
        deactivateArenaBuilding();
    }

    /**
     * Each call queues at most one spawn attempt. Nothing is queued while the game controller is
     * dirty or its tick is nonzero, or once walkers already number count or more.
     */
    private void scheduleNextSpawn() {
        if (ServiceLocator.getGameController().isDirty() || ServiceLocator.getGameController().getTick() != 0) {
            return;
        }

        final int maxWalkers = CommonUtils.toInt(pvpData.get(countKey));
        if (maxWalkers - walkers.size() <= 0) {
            return;
        }

        // The delay is interval seconds, except when a new scheduler is created: then it is
        // lastWalkerRemoveTime + interval - now, floored at 0. For example, a removal at 1000 with
        // interval 300 gives 100 at 1200, and at 1400 gives -100, which becomes 0.
        int delay = CommonUtils.toInt(pvpData.get(intervalKey));

        if(walkerScheduler == null) {
            walkerScheduler = new ScheduledThreadPoolExecutor(1);
            if (options.containsKey("lastWalkerRemoveTime")) {
                delay = (int)(CommonUtils.toDouble(options.get("lastWalkerRemoveTime"))+delay - System.currentTimeMillis()/1000);

                Log.v("stamp", String.valueOf(delay));

                if (delay<0) {
                    delay = 0;
                }
            }
        }

        // The cap is checked again when the task runs, because other queued tasks may have added
        // walkers meanwhile; of two tasks racing for the last free slot, only the first spawns.
        walkerScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                org.cocos2d.h.c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        if (maxWalkers - walkers.size() > 0) {
                            spawnWalker();
                        }
                    }
                });
            }
        }, delay, TimeUnit.SECONDS);
    }

    /**
     * Returns without a walker, and without queuing another spawn, when there is no pier or when
     * the pier's grid finds no spawn tile between the pier and the admin building. The walker is
     * kept only if its first update(0.1f) returns true.
     */
    public void spawnWalker() {
        ObjectList<Building> buildings = ServiceLocator.getMapController().getBuildings();
        BrokenPierBuilding pier = (BrokenPierBuilding)buildings.findById("pier");
        Building store = buildings.findById("admin");
        if (pier == null) {
            return;
        }

        int walkerModel = CommonUtils.toInt(pvpData.get(modelKey));

        final BubbleCreature walker = new BubbleCreature(pier.getGrid(), ScreenConstants.MEDIUM_SIZE, false, walkerModel);
        TileSelection sel = pier.getGrid().findSpawnTile(pier, store, 1);
        if (sel == null) {
            return;
        }

        walker.setPath(sel);
        boolean walkerPrepared = walker.update(0.1f);
        if (walkerPrepared) {
            walker.setBubbleImage(badgeSrc);
            final PersonController personController = ServiceLocator.getMapController().getPersonController();
            // Arriving opens the paid award dialog, and the walker stays until the player
            // confirms; leaving drops the walker at once and continues the spawn chain.
            walker.setListener(new ArrivalListener() {
                @Override
                public void onArrive() {
                    collectWalkerReward(walker);
                    options.put("lastWalkerRemoveTime", new Double(System.currentTimeMillis()/1000));
                }

                @Override
                public void onLeave() {
                    walkers.remove(walker);
                    personController.removeSpawned(walker);

                    options.put("lastWalkerRemoveTime", new Double(System.currentTimeMillis()/1000));

                    scheduleNextSpawn();
                }
            });
            personController.addVisitor(walker);
            walkers.add(walker);
            // Chains the next spawn right away, so walkers keep appearing one interval apart until
            // count is reached.
            scheduleNextSpawn();
        }
        else {
            Log.e(getClass().getName(), "could not add walker!");
        }
    }

    /**
     * Builds the award dialog from pvpData's title, text, image, resources_charge list and
     * energy_charge. Confirm charges the player, pays out and removes the walker; decline only
     * closes the dialog and leaves the walker walking.
     */
    private void collectWalkerReward(final BubbleCreature walker) {
        SoundManager.playEffect(R.raw.mouse_click);

        String title = IslandGameController.getLocalizedString((String) pvpData.get(titleKey));
        String text = IslandGameController.getLocalizedString((String) pvpData.get(textKey));
        String imageName = (String) pvpData.get(imageKey);
        final ArrayList rewards = (ArrayList)pvpData.get(resourcesChargeKey);
        final int energy = CommonUtils.toInt(pvpData.get(energyChargeKey));

        AwardDialog.show(title, imageName, text, 0, 0, 0, rewards, energy, new AwardDialog.AwardDialogCallback() {

            @Override
            public boolean confirm() {
                boolean shouldClose = false;

                // This first pass only checks. Each entry's count is negated for hasResourceCount,
                // so charges are stored as negative counts. The first shortfall opens a purchase
                // dialog and returns false, which keeps the award dialog open with nothing
                // charged.
                if ( rewards != null) {
                    ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
                    for ( int i = 0; i < rewards.size(); i++) {
                        HashMap<String, Object> res = (HashMap<String, Object>) rewards.get(i);
                        int count = CommonUtils.toInt(res.get(PvpArenaWalkers.countAmountKey));
                        String resName = (String) res.get(PvpArenaWalkers.nameKey);
                        boolean check = resourceManager.hasResourceCount(resName,-count);
                        if (!check) {
                            int price = GameConfig.getItemSecondaryPrice(resName);
                            // The shortfall for a count of -5 with 2 held is 3. It is then capped
                            // at getRollDurationShort(price) and used as both limits of the
                            // purchase dialog.
                            long needCount = (int) (-count - resourceManager.getResourceCount(resName));
                            int maxCount= ServiceLocator.getUserProfile().getResourceManager().getRollDurationShort(price);
                            needCount = needCount >= maxCount ? maxCount : needCount;

                            ResourceDialogLauncher.showWithLimits(resName, price, (int)needCount, (int)needCount);

                            return shouldClose;

                        }
                    }
                }

                // Energy is checked only after every resource passes, so a failure here still
                // leaves everything uncharged.
                if (energy > 0 && !ServiceLocator.getUserProfile().canAfford(-energy)) {
                    WindowUtils.showNotEnoughEnergy();
                    return shouldClose;
                }

                // The second pass adds each stored count, so an entry of -5 removes 5.
                if (rewards != null) {
                    ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
                    for ( int i = 0; i < rewards.size(); i++) {
                        HashMap<String, Object> res = (HashMap<String, Object>) rewards.get(i);
                        String resName = (String) res.get(nameKey);
                        int count = CommonUtils.toInt(res.get(countAmountKey));
                        resourceManager.addResource(resName,count);
                    }
                }

                ServiceLocator.getUserProfile().addEnergy(-energy);

                String counter = (String) pvpData.get(counterKey);

                if(counter != null) {
                    AchievementManager.getInstance().increaseCounter(1, counter);
                }
                BonusTable bonus = BonusTable.loadByName((String) pvpData.get(bonusKey));
                String upgrader = (String) pvpData.get(counterSteelRandomKey);
                // From this line on, rewards means the rolled reward items and no longer the
                // charge list.
                ArrayList<RewardItem> rewards = ServiceLocator.getServerStore().rollBonus(bonus, upgrader);

                // Rewards appear at the walker's position offset by half of its sprite's content
                // size.
                org.cocos2d.m.d walkerPosition = walker.getPosition();
                org.cocos2d.m.f size = walker.getSprite().getContentSize();
                org.cocos2d.m.d badgePosition = org.cocos2d.m.d.c(walkerPosition.a + size.a/2.0F, walkerPosition.b + size.b/2.0F);
                ServiceLocator.getMapController().showRewards(rewards, badgePosition);

                // The walker is removed from both the map and the list before rescheduling, so the
                // freed slot counts toward the next spawn.
                ServiceLocator.getMapController().getPersonController().removeSpawned(walker);
                walkers.remove(walker);
                scheduleNextSpawn();
                shouldClose = true;

                return shouldClose;
            }

            @Override
            public boolean decline() {
                boolean shouldClose = true;
                return shouldClose;
            }
        });
    }

    /**
     * The scheduler is cancelled first so a queued spawn cannot add a walker while the list is
     * being emptied. lastWalkerRemoveTime is not updated here.
     */
    private void removeWalkers() {
        cancelScheduler();

        PersonController personController = ServiceLocator.getMapController().getPersonController();

        for (BubbleCreature walker : walkers) {
            personController.removeSpawned(walker);
        }

        walkers.clear();
    }

    /**
     * shutdownNow drops pending spawns and any exception is ignored. Nulling the field makes the
     * next scheduleNextSpawn build a fresh executor and recompute its delay.
     */
    private void cancelScheduler() {
        if (walkerScheduler != null) {
            try {
                walkerScheduler.shutdownNow();
            } catch (Exception e) {

            }
            walkerScheduler = null;
        }
    }

    public String getPvpId() {
        return this.pvpId;
    }
}
