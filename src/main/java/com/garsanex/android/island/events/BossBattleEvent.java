/*
 * Runs a boss battle in which walkers described by the boss's walkers map in GameConfig come from
 * the pier to the admin building, each offering a paid reward on arrival. Starting (status 0) adds
 * the boss to the boss store if absent, sets the boss's resource charge to 0 and schedules spawns;
 * ending (1 or 2) sets that charge to 1, clears walkers and either flags the stored BossBattle for
 * completion or disposes and resets the boss sprite on the map. Spawns are one-shot delays on a
 * single-thread executor that are queued again after each spawn, reward and departure. The time of
 * the last removal is kept in options so that a newly created scheduler waits only the rest of the
 * interval.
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
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.boss.BossBattle;
import com.garsanex.android.island.boss.BossSprite;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.dialogs.AwardDialog;
import com.garsanex.android.island.dialogs.BuySliderDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BossBattleEvent extends EventActionBase  implements EventHandler
{
    /**
     * walkersKey selects the sub-map held in bossData; the keys up to bonusKey are looked up
     * inside that sub-map.
     */
    static public String walkersKey = "walkers";
    static public String intervalKey = "interval";
    static public String maxWalkersKey = "count";
    static public String modelKey = "model";
    static public String counterKey = "counter";
    static public String steelRandomCounterKey = "counter_steel_random";

    static public String badgeSrcKey = "badge_src";

    static public String titleKey = "title";
    static public String textKey = "text";
    static public String imageKey = "image";

    /**
     * nameKey and itemCountKey are read from each entry of the resources_charge list, not from
     * bossData; itemCountKey shares the string "count" with maxWalkersKey at that other level.
     */
    static public String resourcesChargeKey = "resources_charge";
    static public String energyChargeKey = "energy_charge";
    static public String nameKey = "name";
    static public String itemCountKey = "count";

    static public String bonusKey = "bonus";

    private String bossId = String.valueOf(options.get("bossId"));
    /**
     * A value of pirateShipBoss makes the resource charge key resources_ship_boss instead of
     * resources_boss_<bossId>.
     */
    private String bossType = ServiceLocator.getUserProfile().getBossStore().getBossType(bossId);


    /**
     * The boss entry for bossId must exist and hold a walkers map, otherwise the constructor
     * throws when it reads the badge; every spawn, interval and reward setting below comes from
     * this map.
     */
    private HashMap<String, Object> bossData = (HashMap<String, Object>) ((HashMap<String, Object>) GameConfig.getInstance().getBosses().get(bossId)).get(walkersKey);
    /**
     * Created lazily by scheduleWalkerSpawn and nulled by stopScheduler; the resume delay is
     * applied only when it is created.
     */
    private ScheduledThreadPoolExecutor scheduler;
    private ArrayList<BubbleCreature> walkers;
    private EventListener mapLoadedListener;
    private EventListener islandLoadingListener;


    private String badgeImage;

    public BossBattleEvent(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);

        walkers = new ArrayList<BubbleCreature>();
        badgeImage = (String) bossData.get(badgeSrcKey);
    }

    @Override
    public String getName2()
    {
        return "bossBattle";
    }

    /**
     * Schedules spawning and sets the boss's resource charge to 0; acquireBossResources does the
     * reverse, clearing walkers and setting the charge to 1.
     */
    private void releaseBossResources()
    {
        scheduleWalkerSpawn();
        if(bossType!=null && bossType.equals("pirateShipBoss")){
            ServiceLocator.getUserProfile().getResourceCharges().setResourceCharge("resources_ship_boss", 0);
        }
        else {
            ServiceLocator.getUserProfile().getResourceCharges().setResourceCharge("resources_boss_" + bossId , 0);
        }
    }

    private void acquireBossResources()
    {
        clearWalkers();
        if(bossType!=null && bossType.equals("pirateShipBoss")){
            ServiceLocator.getUserProfile().getResourceCharges().setResourceCharge("resources_ship_boss",1);
        }
        else
            ServiceLocator.getUserProfile().getResourceCharges().setResourceCharge("resources_boss_"+bossId,1);

    }


    @Override
    public void setStatus(int status)
    {
        if(status==0)
        {

            // The boss is added only once, with this event's id in its params, so restarting the
            // event keeps an existing BossBattle.
            if(!ServiceLocator.getUserProfile().getBossStore().hasBoss(bossId)){
                HashMap<String,Object> params = new HashMap<String,Object>();
                params.put("eventId",eventId);
                ServiceLocator.getUserProfile().getBossStore().addBoss(bossId,bossType,params);
            }
            ServiceLocator.getGameController().setHealth(2);
            // With a stored time of 0 the first delay works out as interval minus the current
            // epoch seconds, a large negative number clamped to 0, so the first walker is
            // scheduled without waiting.
            if(!options.containsKey("lastWalkerRemoveTime")) {
                options.put("lastWalkerRemoveTime",0);
            }
            releaseBossResources();
            // Spawning resumes after a map load only when the repository has a window for this
            // event.
            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object sender, Object param) {
                    if(ServiceLocator.getItemRepository().findEventWindow(eventId) != null) {
                        scheduleWalkerSpawn();
                    }
                }
             };

            // An island load clears walkers and stops the scheduler; the next map load recreates
            // it through scheduleWalkerSpawn.
            islandLoadingListener = new EventListener("NotifyIslandLoading") {
                @Override
                public void onEvent(Object sender, Object param) {
                    clearWalkers();
                }
            };
            EventBus.getInstance().addListener(islandLoadingListener);

            EventBus.getInstance().addListener(mapLoadedListener);
        }
        else if(status==1 || status==2)
        {
            BossBattle boss =  ServiceLocator.getUserProfile().getBossStore().getBossBattle((Object)bossId);
            acquireBossResources();

            // Without a stored battle, the sprite found in the map tiles under the config's
            // object_type is disposed and reset, provided it is a BossSprite; with one, the battle
            // is flagged to complete.
            if(boss==null) {
                IslandMap islandMap  = ServiceLocator.getGameController().getPlayerStats();
                String type = (String) ((HashMap<String, Object>) GameConfig.getInstance().getBosses().get(bossId)).get("object_type");
                IslandObject bossSprite = islandMap.getTiles().getTileIndex(type);

                if((bossSprite!=null)&&(bossSprite instanceof BossSprite))
                {
                    ((BossSprite)bossSprite).dispose();
                    ((BossSprite)bossSprite).resetState();
                }
            }
            else {
                boss.setNeedComplete(true);
            }
            ServiceLocator.getGameController().setCoins(2);
            EventBus.getInstance().removeListener(mapLoadedListener);
        }

    }

    @Override
    public String ignoreEvent()
    {
        return "events/event_boss.png";
    }

    @Override
    public void refresh()
    {
        // Forwards to the stored battle's onClick; does nothing when the boss store has no battle
        // for this id.
        BossBattle boss =  ServiceLocator.getUserProfile().getBossStore().getBossBattle((Object)bossId);
        if(boss!=null)
            boss.onClick();

    }

    /**
     * Swallows any shutdown exception and nulls the field either way, so the next
     * scheduleWalkerSpawn builds a new executor and recomputes the resume delay.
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

    /**
     * Stops the scheduler first, then detaches every walker from the camera's PersonController and
     * empties the list.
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

    /**
     * Shows an AwardDialog filled from the boss config. Confirm checks and charges the listed
     * resources and energy, rolls the bonus table and spawns the rewards at the walker, then
     * removes the walker and schedules the next; decline does nothing else and the walker stays.
     */
    private void showRewardDialog(final BubbleCreature walker)
    {
        final String title = IslandGameController.getLocalizedString((String)bossData.get(titleKey));
        final String text = IslandGameController.getLocalizedString((String)bossData.get(textKey));
        final String image = (String)bossData.get(imageKey);

        final ArrayList<HashMap<String,Object>> resources = (ArrayList<HashMap<String,Object>>)bossData.get(resourcesChargeKey);
        final int energyCharge = CommonUtils.toInt(bossData.get(energyChargeKey));

        AwardDialog.show(title,image,text,0,0,0, resources,energyCharge,new AwardDialog.AwardDialogCallback(){
            @Override
            public boolean confirm()
            {
                boolean res = false;

                if(resources!=null)
                {
                    ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();

                    for(int i=0;i<resources.size();i++)
                    {
                        HashMap<String,Object> dict = resources.get(i);

                        // The configured count is negated for the check and later passed to
                        // addResource as is; for example a count of -3 checks for 3 and then adds
                        // -3.
                        int count = - CommonUtils.toInt(dict.get(itemCountKey));
                        String name = (String)dict.get(nameKey);

                        // The first resource that falls short opens a buy dialog and returns false
                        // before anything is charged. The amount offered is the shortfall capped
                        // at getRollDurationShort(price): needing 5 with 2 held gives 3, cut to 2
                        // if the cap is 2.
                        if(!resourceManager.hasResourceCount(name, count)) {
                            int missing = (int) (count - resourceManager.getResourceCount(name));

                            int price = GameConfig.getItemSecondaryPrice(name);
                            int maxCount = ServiceLocator.getUserProfile().getResourceManager().getRollDurationShort(price);

                            if(missing>=maxCount)
                                missing = maxCount;

                            BuySliderDialog.showWithLimits(name, price, missing, missing);
                            return res;
                        }
                    }
                }

                // With a positive energy charge, a failed trySpendEnergy shows the
                // not-enough-energy window and returns false before any resource is taken.
                if( energyCharge>0 && ! ServiceLocator.getUserProfile().trySpendEnergy(-energyCharge)) {
                    WindowUtils.showNotEnoughEnergy();
                }
                else
                {
                    if(resources!=null)
                    {
                        for(int i=0;i<resources.size();i++)
                        {
                            HashMap<String,Object> dict = resources.get(i);
                            String name = (String)dict.get(nameKey);
                            int count = CommonUtils.toInt(dict.get(itemCountKey));

                            ServiceLocator.getUserProfile().getResourceManager().addResource(name, count);
                        }
                    }

                    ServiceLocator.getUserProfile().spendEnergy(-energyCharge);
                    // The optional achievement counter goes up by one per confirmed reward.
                    String achievementCounter = (String)bossData.get(BossBattleEvent.counterKey);
                    if (achievementCounter != null) {
                        AchievementManager.getInstance().increaseCounter(1,achievementCounter);
                    }

                    String bonusType = (String)bossData.get(bonusKey);
                    BonusTable bonusTable = BonusTable.loadByName(bonusType);

                    // The bonus table named in the config is rolled through the server store
                    // together with the configured random counter name.
                    String randomCounterName = (String)bossData.get(BossBattleEvent.steelRandomCounterKey);
                    ArrayList<RewardItem> rewards = ServiceLocator.getServerStore().rollBonus(bonusTable,randomCounterName);

                    // rewards appear at the centre of the walker's sprite
                    org.cocos2d.m.d position1 = walker.getPosition();
                    org.cocos2d.m.f walkerSize =  walker.getSprite().getContentSize();
                    // Half of walkerSize.a is added to position1.a and half of walkerSize.b to
                    // position1.b; a = 40, b = 60 at (100, 200) gives (120, 230).
                    float offsetX = walkerSize.a/2.0f;
                    float offsetY = walkerSize.b/2.0f;
                    org.cocos2d.m.d position = org.cocos2d.m.d.c(position1.a+offsetX,position1.b+offsetY);

                    ServiceLocator.getMapController().spawnItems(rewards,position);
                    // The walker is removed here rather than through onLeave, and
                    // scheduleWalkerSpawn then queues a spawn for the freed slot.
                    ServiceLocator.getMapController().getCamera().removeSpawned(walker);
                    walkers.remove(walker);
                    scheduleWalkerSpawn();

                    res = true;
                }
                return res;
            }

            @Override
            public boolean decline()
            {
                return true;
            }

        });
    }

    /**
     * Queues one delayed spawn per call while fewer than count walkers exist, and returns early
     * while the controller is dirty or mid-tick. The interval is in seconds.
     */
    private void scheduleWalkerSpawn()
    {
        if(ServiceLocator.getGameController().isDirty() || ServiceLocator.getGameController().getTick()!=0) {
            return;
        }

        final int maxWalkers = CommonUtils.toInt((bossData.get(maxWalkersKey)));

        if(maxWalkers-walkers.size()>0)
        {
            int timeout = CommonUtils.toInt(bossData.get(intervalKey));

            // The delay is shortened only when the executor is first created; later calls reuse it
            // and wait the full interval.
            if(scheduler==null) {
                scheduler = new ScheduledThreadPoolExecutor(1);
                // only the rest of the interval since the last walker was removed is waited
                if(options.containsKey("lastWalkerRemoveTime")) {
                    double lastTime = CommonUtils.toDouble(options.get("lastWalkerRemoveTime"));
                    // Interval 60 with the last removal 45 s ago gives 60 + (now - 45) - now = 15;
                    // the compound assignment narrows the double sum back to an int, and a
                    // negative result becomes 0.
                    timeout += lastTime - System.currentTimeMillis()/1000;
                    Log.v("stamp",String.valueOf(timeout));
                    if(timeout<0) {
                        timeout=0;
                    }
                }
            }

            // The executor thread only passes the spawn to org.cocos2d.h.c.h().f().a(...); the
            // free slot is checked again there because other queued spawns may have added walkers
            // in the meantime.
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
                            if ((maxWalkers - walkers.size()) > 0) {
                                spawnWalker();
                            }
                        }
                    });
                }
            }, timeout, TimeUnit.SECONDS);
        }
    }

    /**
     * Routes a walker of the configured model from the pier to the admin building; nothing happens
     * when the pier is missing or no path exists, and update(0.1f) must succeed before the walker
     * gets its badge and is registered.
     */
    public void spawnWalker()
    {
        ObjectList<Building> objects = ServiceLocator.getMapController().getObjects();
        final BrokenPierBuilding pier = (BrokenPierBuilding) objects.findById("pier");
        Building adminBuillding = objects.findById("admin");
        if (pier != null) {
            int model = CommonUtils.toInt(bossData.get(modelKey));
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
                            showRewardDialog(walker);
                            // Stores the arrival time in epoch seconds as a Double; only a
                            // scheduler created later reads it to shorten its first delay.
                            options.put("lastWalkerRemoveTime",new Double(System.currentTimeMillis()/1000));
                        }

                        @Override
                        public void onLeave() {
                            walkers.remove(walker);
                            pc.removeSpawned(walker);
                            // A departure both frees the slot and restarts the interval before the
                            // next spawn is queued.
                            options.put("lastWalkerRemoveTime",new Double(System.currentTimeMillis()/1000));
                            scheduleWalkerSpawn();
                        }
                    });
                    pc.addVisitor(walker);
                    walkers.add(walker);

                    // The new walker is already counted, so another spawn is queued only while the
                    // list is still below count.
                    scheduleWalkerSpawn();
                }
                else
                    Log.e(getClass().getName(), "could not add walker!");
            }
        }
    }

}
