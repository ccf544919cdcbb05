/*
 * Runs a boss battle event. When the event becomes active, it registers the boss, loads its
 * resource pack and keeps a set number of clickable walkers travelling from the pier to the admin
 * building on the home map. When the event ends, it removes the walkers and either completes the
 * boss or clears its figure from the map. Walker settings come from the boss's static "walkers"
 * options, which the constructor reads once. checkWalkers and addWalker form a loop: adding a
 * walker, removing one or accepting one's offer calls checkWalkers again, which schedules the next
 * spawn on a one-thread executor and hands it to the OpenGL thread. The shared state is mWalkers,
 * mVisitorsAddExecutor and the "lastWalkerRemoveTime" entry in mOptions, and removeAllWalkers
 * resets the first two.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.boss.Boss;
import com.garsanex.android.island.boss.BossPerson;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.TouristWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class BossBattleEventHandler extends EventHandler implements EventHandlerInterface {

    public static final String eventType = "bossBattle";
    private static final String BOSS_IDENT = "bossId";
    public static String WALKERS_OPTIONS_KEY = "walkers";
    public static String WALKER_MODEL = "model";
    public static String WALKER_BADGE_SRC = "badge_src";
    public static String WALKER_TITLE = "title";
    public static String WALKER_TEXT = "text";
    public static String WALKER_IMAGE = "image";
    public static String WALKER_RES_CHARGE = "resources_charge";
    public static String WALKER_ENERGY_CHARGE = "energy_charge";
    public static String WALKER_ENERGY_CHARGE_FARM = "energy_charge_farm";
    /**
     * WALKER_RES_COUNT and WALKER_TOTAL_COUNT are both "count" because the first is read from each
     * resource-charge entry and the second from the walkers options map itself.
     */
    public static String WALKER_RES_COUNT = "count";
    public static String WALKER_RES_NAME = "name";
    public static String WALKER_TOTAL_COUNT = "count";
    public static String WALKER_APPEAR_INTERVAL = "interval";
    public static String WALKER_BONUS = "bonus";
    public static String WALKER_BONUS_FARM = "bonus_farm";
    public static String WALKER_COUNTER = "counter";
    public static String WALKER_COUNTER_STEEL_RND = "counter_steel_random";

    private NotificationObserver mIslandSwitchedObserver;
    private NotificationObserver mIslandUnloadingObserver;
    /**
     * Created lazily by checkWalkers and discarded by stopExecutor. A null value tells
     * checkWalkers to recompute the first delay from lastWalkerRemoveTime.
     */
    private ScheduledThreadPoolExecutor mVisitorsAddExecutor;
    private String mBossId;
    private String mObjectType;
    private HashMap<String, Object> mWalkersOptions;
    /**
     * Walkers this handler has put on the map. Its size compared with the configured total decides
     * whether another spawn is scheduled.
     */
    private ArrayList<MapTouchStaff> mWalkers;
    private String mWalkersBadgeIcon;


    /**
     * Resolves the boss id from the event options and reads the walker settings from the static
     * boss data, so the id is expected to exist there.
     */
    public BossBattleEventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);

        mBossId = String.valueOf(mOptions.get(BOSS_IDENT));
        mObjectType = ServiceLocator.getProfileState().getBossManager().getObjectType(mBossId);

        HashMap<String, Object> bossData = (HashMap<String, Object>) StaticInfo.instance().getBosses().get(mBossId);
        mWalkersOptions = (HashMap<String, Object>) bossData.get(WALKERS_OPTIONS_KEY);

        mWalkers = new ArrayList<MapTouchStaff>();

        mWalkersBadgeIcon = (String) mWalkersOptions.get(WALKER_BADGE_SRC);
    }

    /**
     * Starts the spawn loop, then calls addPackWithDuration with 0. Pirate ship bosses use the
     * shared "resources_ship_boss" pack, and every other boss uses a pack named after its id.
     */
    private void start() {
        checkWalkers();

        if(mObjectType != null && mObjectType.equals("pirateShipBoss")){
            ServiceLocator.getProfileState().contentManager().addPackWithDuration("resources_ship_boss",0);
        }
        else {
            ServiceLocator.getProfileState().contentManager().addPackWithDuration("resources_boss_" + mBossId, 0);
        }
    }

    /**
     * Mirror of start: stops the executor and clears the walkers, then calls addPackWithDuration
     * with 1 on the same pack name.
     */
    private void stop() {
        removeAllWalkers();

        if(mObjectType != null && mObjectType.equals("pirateShipBoss")){
            ServiceLocator.getProfileState().contentManager().addPackWithDuration("resources_ship_boss",1);
        }
        else {
            ServiceLocator.getProfileState().contentManager().addPackWithDuration("resources_boss_" + mBossId, 1);
        }
    }

    /**
     * Active status sets up the boss, special flag 2 and the walker loop, and any end status tears
     * them down. The boss is added only when the manager lacks it, so activating again does not
     * create a duplicate, and it carries the event id in its options.
     */
    @Override
    public void setStatus(int status) {
        if (status == Event.EVENT_STATUS_ACTIVE) {
            if (!ServiceLocator.getProfileState().getBossManager().bossExist(mBossId)) {
                HashMap<String, Object> options = new HashMap<>();
                options.put("eventId", mEventId);

                ServiceLocator.getProfileState().getBossManager().addBoss(mBossId, mObjectType, options);
            }

            ServiceLocator.getGameService().setSpecialFlags(2);

            // Seeding 0 makes the first delay computed in checkWalkers negative, and it is clamped
            // to 0, so the first walker appears at once. A value that already exists is kept, so
            // the remaining wait carries over.
            if (!mOptions.containsKey("lastWalkerRemoveTime"))
                mOptions.put("lastWalkerRemoveTime", 0);

            start();

            // Each map load runs the spawn check again, but only while the event manager still
            // lists this event as active.
            mIslandSwitchedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object sender, Object data) {
                    if (ServiceLocator.getEvents().getActiveEventByID(mEventId) != null)
                        checkWalkers();
                }
            };

            // Walkers are cleared before an island switch, which also shuts down the executor so
            // that scheduled spawns that have not fired yet are dropped.
            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object sender, Object data) {
                    removeAllWalkers();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);
            NotificationCenter.defaultCenter().addObserver(mIslandSwitchedObserver);
        } else if (status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            // The boss is looked up before stop(). When the manager no longer has it, the boss
            // figure is removed from the current map by its static object_type. Otherwise the boss
            // is flagged with setNeedComplete.
            Boss boss = ServiceLocator.getProfileState().getBossManager().getBossById(mBossId);
            stop();
            if(boss == null){
                LogicMap map = ServiceLocator.getGameService().getCurrentMap();
                HashMap<String, Object> bossStrings = (HashMap<String, Object>) StaticInfo.instance().getBosses().get(mBossId);
                String objectType = (String) bossStrings.get("object_type");
                MapObject object = map.getLandObjects().get(objectType);
                if(object != null && object instanceof BossPerson){
                    BossPerson bossPerson = (BossPerson) object;
                    bossPerson.removeObject();
                    bossPerson.removeBadge();
                }
            }
            else
                boss.setNeedComplete(true);

            // Clears the flag set on activation and unregisters both observers, so map loads no
            // longer trigger spawn checks.
            ServiceLocator.getGameService().resetSpecialFlags(2);

            NotificationCenter.defaultCenter().removeObserver(mIslandSwitchedObserver);
            NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
        }
    }

    /**
     * Opens the boss window only while the boss manager still holds the boss. Otherwise the tap
     * does nothing.
     */
    @Override
    public void iconAction() {
        Boss boss = ServiceLocator.getProfileState().getBossManager().getBossById(mBossId);
        if(boss != null){
            boss.openWindow();
        }
    }

    @Override
    public String iconName() {
        return "events/event_boss.png";
    }

    @Override
    public String type() {
        return eventType;
    }

    /**
     * shutdownNow drops scheduled spawns that have not fired yet. Nulling the field lets the next
     * checkWalkers build a fresh executor and recompute the delay.
     */
    private void stopExecutor() {
        if (mVisitorsAddExecutor != null) {
            try {
                mVisitorsAddExecutor.shutdownNow();
            } catch (Exception e) {
            }
            mVisitorsAddExecutor = null;
        }
    }

    /**
     * Stops the executor first, then takes each tracked walker off the map without an effect and
     * empties the list, leaving the handler ready for a fresh checkWalkers.
     */
    private void removeAllWalkers(){
        stopExecutor();

        PersonController personController = ServiceLocator.getMap().getPersonController();
        for (MapTouchStaff touchStaff: mWalkers){
            personController.removeVisitorWithoutEffect(touchStaff);
        }
        mWalkers.clear();
    }

    /**
     * The boss counts as farming when its chest generation time is positive. getBossById's result
     * is used directly, so the boss must exist.
     */
    private boolean bossInFarm(){
        Boss boss = ServiceLocator.getProfileState().getBossManager().getBossById(mBossId);

        return boss.timeChestGeneration() > 0;
    }
    /**
     * Uses the farm energy charge only when the boss is farming and that key exists, and the
     * regular charge otherwise.
     */
    private int getWalkerEnergyCharge() {
        int ec = 0;
        if(bossInFarm() && mWalkersOptions.containsKey(WALKER_ENERGY_CHARGE_FARM))
            ec = AndroidHelpers.getIntValue(mWalkersOptions.get(WALKER_ENERGY_CHARGE_FARM));
        else
            ec = AndroidHelpers.getIntValue(mWalkersOptions.get(WALKER_ENERGY_CHARGE));
        return ec;
    }

    /**
     * Applies the same farm fallback to the bonus id.
     */
    private String getWalkerBonus(){
        String bonus;
        if(bossInFarm() && mWalkersOptions.containsKey(WALKER_BONUS_FARM))
            bonus = (String) mWalkersOptions.get(WALKER_BONUS_FARM);
        else
            bonus = (String) mWalkersOptions.get(WALKER_BONUS);
        return bonus;
    }

    /**
     * Shows the walker's offer window. Confirming pays the configured resources and energy, drops
     * the bonus at the walker and removes it, while cancelling leaves the walker in place. Every
     * charge is checked before any is deducted, so a refusal at any check takes nothing.
     */
    private void onWalkerCliked(final MapTouchStaff walker) {
        final String title = Game.getStringById((String) mWalkersOptions.get(WALKER_TITLE));
        final String text = Game.getStringById((String) mWalkersOptions.get(WALKER_TEXT));
        String image = (String) mWalkersOptions.get(WALKER_IMAGE);
        final ArrayList<HashMap<String, Object>> resCharge = (ArrayList<HashMap<String, Object>>) mWalkersOptions.get(WALKER_RES_CHARGE);

        final int energyCharge = getWalkerEnergyCharge();

        TouristWindow.showTouristHelper(title, image, text, 0, 0, 0, resCharge, energyCharge, new TouristWindow.TouristWindowDelegate() {
            @Override
            public boolean onOk() {
                if (resCharge != null) {
                    ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
                    for (int i = 0; i < resCharge.size(); i++) {
                        // Resource counts are stored as negative costs and checked as they are.
                        HashMap<String, Object> item = resCharge.get(i);
                        int resCount = AndroidHelpers.getIntValue(item.get(WALKER_RES_COUNT));
                        String resName = (String) item.get(WALKER_RES_NAME);

                        if (!resourceManager.canApplyResource(resName, resCount)) {
                            // Example: a cost of -5 with 2 in stock gives a shortfall of 3, capped
                            // by what can be bought at the premium price.
                            int missingCount = (int) (-resCount - resourceManager.resourceCount(resName));
                            int money2Cost = StaticInfo.getResourceMoney2Cost(resName);
                            int maxCount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(money2Cost);
                            if (missingCount >= maxCount)
                                missingCount = maxCount;

                            SliderWindow.show(resName, money2Cost, missingCount, missingCount);
                            return false;
                        }
                    }
                }

                // Energy is tested as the negative amount about to be applied. A zero charge skips
                // the test, and applyEnergy below then applies 0.
                if (energyCharge > 0 && !ServiceLocator.getProfileState().canApplyEnergy(-energyCharge)) {
                    WindowUtils.showNotEnoughActionEnergyAlert();
                    return false;
                }

                // The counts are negative, so adding them deducts the cost that was checked above.
                if (resCharge != null) {
                    for (int i=0; i < resCharge.size(); i++) {
                        HashMap<String, Object> item = resCharge.get(i);
                        String resName = (String) item.get(WALKER_RES_NAME);
                        int resCount = AndroidHelpers.getIntValue(item.get(WALKER_RES_COUNT));

                        ServiceLocator.getProfileState().getResourceManager().addResource(resName, resCount);
                    }
                }

                ServiceLocator.getProfileState().applyEnergy(-energyCharge);

                // The achievement counter named in the options, if any, grows by one for each
                // accepted walker.
                String counter = (String) mWalkersOptions.get(WALKER_COUNTER);
                if(counter != null)
                    AchievementsLogic.sharedLogic().addValue(1L, counter);

                // The bonus choice depends on the farm state at the moment of confirming. The
                // steel-random option is passed as its raw string, which is null when the key is
                // absent.
                final Bonus bonus = Bonus.makeBonus(getWalkerBonus());
                String steelRandomCount = (String) mWalkersOptions.get(WALKER_COUNTER_STEEL_RND);
                ArrayList<BonusDropItem> bonusDropItems = ServiceLocator.getBonuses().applyBonus(bonus, steelRandomCount);
                CGPoint pos = walker.position();
                CGSize size = walker.getSprite().getContentSize();

                // Bonuses drop from the centre of the walker's sprite. For example, a walker at
                // (100, 40) with a 30x60 sprite drops at (115, 70).
                CGPoint bonusPos = CGPoint.ccp(pos.x + size.width / 2, pos.y + size.height / 2);
                ServiceLocator.getMap().showBonuses(bonusDropItems, bonusPos);

                // Removing the walker and calling checkWalkers schedules its replacement.
                // lastWalkerRemoveTime was already stamped when the walker was touched.
                ServiceLocator.getMap().getPersonController().removeVisitorWithoutEffect(walker);
                mWalkers.remove(walker);

                checkWalkers();

                return true;
            }

            @Override
            public boolean onCancel() {
                return true;
            }
        });
    }


    /**
     * Spawns only on the home map (index 0) and outside guest mode. Each call schedules at most
     * one spawn, and only while there are fewer walkers than the configured total. The new
     * walker's own checkWalkers call schedules the next one, so walkers appear one per interval
     * until the total is reached.
     */
    private void checkWalkers(){
        if(ServiceLocator.getGameService().isGuestMode() || ServiceLocator.getGameService().getCurrentMapIndex() != 0)
            return ;

        final int total = AndroidHelpers.getIntValue(mWalkersOptions.get(WALKER_TOTAL_COUNT));

        int toAdd = total - mWalkers.size();
        if(toAdd > 0) {
            int interval = AndroidHelpers.getIntValue(mWalkersOptions.get(WALKER_APPEAR_INTERVAL));

            // The shortened delay applies only when the executor is newly created. Later spawns on
            // the same executor wait the full interval.
            if (mVisitorsAddExecutor == null) {
                mVisitorsAddExecutor = new ScheduledThreadPoolExecutor(1);

                // Wait only the rest of the interval since the last walker was removed
                if (mOptions.containsKey("lastWalkerRemoveTime")) {
                    double delay = AndroidHelpers.getDoubleValue(mOptions.get("lastWalkerRemoveTime"));
                    // Gives the remaining wait in seconds. For example, a last removal at 1000
                    // with an interval of 60 and a current time of 1030 gives sec = 30, and a wait
                    // that has already passed gives a negative value, which is clamped to 0.
                    int sec = (int) (delay + interval - System.currentTimeMillis() / 1000);

                    Log.v("stamp", String.valueOf(sec));
                    interval = (sec > 0) ? sec : 0;
                }
            }

            mVisitorsAddExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // The timer fires on the executor thread, so the walker is created on the
                    // OpenGL thread. The count is checked there again in case the walkers filled
                    // up in the meantime.
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {

                            if (total - mWalkers.size() > 0) {
                                addWalker();
                            }
                        }
                    });
                }
            }, interval, TimeUnit.SECONDS);
        }
    }


    /**
     * Creates one walker at the pier coordinate that walks from the pier to the admin building. It
     * returns without adding anything when there is no pier, no path or the first step fails. In
     * those cases checkWalkers is not called, so spawning waits until another trigger, such as a
     * map load or a walker removal, runs it.
     */
    public void addWalker() {
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        PierBuilding sourceBuilding = (PierBuilding) buildings.get("pier");
        Building destBuilding = buildings.get("admin");

        if (sourceBuilding == null)
            return ;

        int modelId = AndroidHelpers.getIntValue(mWalkersOptions.get(WALKER_MODEL));
        final MapTouchStaff walker = new MapTouchStaff(sourceBuilding.getMap(), Constants.PIER_COORD, false, modelId);
        RoadPath path = sourceBuilding.getMap().findPathFrom(sourceBuilding, destBuilding, 1);
        if(path == null) {
            return ;
        }

        walker.setPath(path);
        // A false result from the first 0.1 step aborts before the walker is registered or
        // tracked.
        if (!walker.step(0.1f)) {
            Log.e(this.getClass().getName(), "could not add walker!");
            return ;
        }

        walker.setBadge(mWalkersBadgeIcon);

        final PersonController controller = ServiceLocator.getMap().getPersonController();
        walker.setDelegate(new MapTouchDelegate() {
            @Override
            public void onTouch() {
                onWalkerCliked(walker);
                // The removal time is stamped on touch, whether or not the offer is then
                // confirmed. It is stored in whole seconds as a Double, matching how checkWalkers
                // reads it.
                mOptions.put("lastWalkerRemoveTime", new Double(System.currentTimeMillis() / 1000));
            }

            @Override
            public void onShouldBeRemoved() {
                mWalkers.remove(walker);
                controller.removeVisitorWithoutEffect(walker);
                mOptions.put("lastWalkerRemoveTime", new Double(System.currentTimeMillis() / 1000));

                checkWalkers();
            }
        });

        // Registering and tracking the walker come before checkWalkers, so the count it compares
        // includes this walker.
        controller.addVisitor(walker);
        mWalkers.add(walker);
        checkWalkers();
    }

}
