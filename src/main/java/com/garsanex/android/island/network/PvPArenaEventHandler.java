/*
 * Runs a timed PvP arena event. While the event is active, it enables the arena through the PvP
 * manager and keeps clickable walkers on the home map, each walking from the pier toward the admin
 * building. setStatus drives start and stop and registers observers for map loading and island
 * unloading. checkWalkers schedules addWalker on a single-thread executor that hands off to the
 * OpenGL thread. Each added or removed walker calls checkWalkers again, so walkers refill one at a
 * time up to the configured total. The mOptions key lastWalkerRemoveTime, in seconds, carries the
 * spawn delay across reloads.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.pvp.PvP;
import com.garsanex.android.island.pvp.PvPArena;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.TouristWindow;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.pvp.PvPEventWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class PvPArenaEventHandler extends EventHandler implements EventHandlerInterface {

    public static final String mEventType = "pvpArena";
    public static final String PVP_IDENT = "pvpId";

    static public String WALKERS_OPTIONS_KEY            = "walkers";
    static public String WALKER_IMAGE                   = "image";
    static public String WALKER_MODEL                   = "model";
    static public String WALKER_TITLE                   = "title";
    static public String WALKER_TEXT                    = "text";
    static public String WALKER_ENERGY_CHARGE           = "energy_charge";
    static public String WALKER_RES_CHARGE              = "resources_charge";
    static public String WALKER_RES_COUNT               = "count";
    static public String WALKER_RES_NAME                = "name";
    static public String WALKER_COUNTER                 = "counter";
    static public String WALKER_BONUS                   = "bonus";
    static public String WALKER_COUNTER_STEEL_RND       = "counter_steel_random";
    static public String WALKER_APPEAR_INTERVAL         = "interval";
    static public String WALKER_TOTAL_COUNT             = "count";
    static public String WALKER_BADGE_SRC               = "badge_src";

    /**
     * Key into the PvP static info; the constructor reads both the arena building name and the
     * walker settings from that entry.
     */
    private String mPvPId;
    private String mArenaBuilding;
    /**
     * Walker settings map, read with the WALKER_* keys. WALKER_TOTAL_COUNT is read from this map,
     * while WALKER_RES_COUNT is read from each resource-charge entry, so the two keys share the
     * same text without clashing.
     */
    private HashMap<String,Object> mWalkersOptions;
    /**
     * Created lazily by checkWalkers and set back to null by stopExecutor; a null value tells
     * checkWalkers to recompute the first delay from lastWalkerRemoveTime.
     */
    private ScheduledThreadPoolExecutor mVisitorsAddExecutor;
    private NotificationObserver mIslandSwitchedObserver;
    private NotificationObserver mIslandUnloadingObserver;
    /**
     * Walkers currently on the map. Its size is compared with the configured total to decide
     * whether another walker should be scheduled.
     */
    private ArrayList<MapTouchStaff> mWalkers;
    private String mWalkersBadgeIcon;

    public PvPArenaEventHandler(int evId, HashMap<String, Object> options)
    {
        super(evId, options);
        mPvPId = String.valueOf(options.get(PVP_IDENT));
        // Both lookups assume StaticInfo has a PvP entry for this id; otherwise the cast chain
        // fails in the constructor.
        mArenaBuilding = (String)((HashMap<String,Object>)StaticInfo.instance().getPvP().get(mPvPId)).get("building_name");
        mWalkersOptions = (HashMap<String,Object>)((HashMap<String,Object>)StaticInfo.instance().getPvP().get(mPvPId)).get(WALKERS_OPTIONS_KEY);
        mWalkers = new ArrayList<>();
        mWalkersBadgeIcon = (String)mWalkersOptions.get(WALKER_BADGE_SRC);
    }

    /**
     * Registers the PvP, links it to this event so it can find the event again, and marks the
     * arena building active (status 1). It returns the manager's result for that status change.
     */
    private boolean activateArena()
    {
        ServiceLocator.getPvPManager().addPvP(getPvPId());
        PvP pvp = ServiceLocator.getPvPManager().getPvP(getPvPId());
        if(pvp != null)
        {
            pvp.setEventId(mEventId);
        }

        return ServiceLocator.getPvPManager().setArenaStatus(1,mArenaBuilding);
    }

    private boolean deactivateArena()
    {
        PvP pvp = ServiceLocator.getPvPManager().getPvP(getPvPId());
        // Teardown happens only while the PvP reports status 0; in any other status the arena is
        // left registered and false is returned.
        if(pvp != null && pvp.getStatus() == 0)
        {
            ServiceLocator.getPvPManager().removePvP(getPvPId());
            return ServiceLocator.getPvPManager().setArenaStatus(0,mArenaBuilding);
        }

        return false;
    }

    public void setStatus(int newStatus)
    {
        // Activation sets special flag 2, starts spawning and enables the arena, then subscribes
        // to map events; the completed, expired and remove states undo all of this in reverse.
        if (newStatus == Event.EVENT_STATUS_ACTIVE){
            ServiceLocator.getGameService().setSpecialFlags(2);

            // With a default of 0, the first delay computes as 0 + interval - now, which is
            // negative, so the clamp in checkWalkers makes the first walker appear at once.
            if(!mOptions.containsKey("lastWalkerRemoveTime"))
                mOptions.put("lastWalkerRemoveTime",0);
            start();

            mIslandSwitchedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object subject, Object data) {
                    // A map load can arrive after the event has ended, so walkers are only
                    // restored while the manager still lists this event as active.
                    if(ServiceLocator.getEvents().getActiveEventByID(mEventId) != null)
                        checkWalkers();
                }
            };

            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object subject, Object data) {
                    // Walkers belong to the map being unloaded, so they and any pending spawn are
                    // dropped; the next map load refills them through checkWalkers.
                    removeAllWalkers();
                }
            };

            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);
            NotificationCenter.defaultCenter().addObserver(mIslandSwitchedObserver);

        }
        else if (newStatus == Event.EVENT_STATUS_COMPLETED || newStatus == Event.EVENT_STATUS_EXPIRED || newStatus == Event.EVENT_STATUS_REMOVE_OLD_EVENT)
        {
            stop();
            ServiceLocator.getGameService().resetSpecialFlags(2);
            NotificationCenter.defaultCenter().removeObserver(mIslandSwitchedObserver);
            NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
        }
    }

    public void iconAction()
    {
        try {
            // The arena may stand on the current map, on another map, or in the warehouse. Only
            // the first case gets a direct click; the other two just have an isBadgeClick flag set
            // on their stored data.
            Building building = ServiceLocator.getMap().getBuildings().get(mArenaBuilding);
            HashMap<String,Object> otherMapPvpArena = PvPArena.arenaOnOtherMap(mArenaBuilding);
            HashMap<String,Object> warehousePvpArena = PvPArena.arenaOnWarehouse(mArenaBuilding);

            if(building != null)
                ((PvPArena) building).click();
            else if(otherMapPvpArena != null)
            {
                otherMapPvpArena.put("isBadgeClick", true);
            }
            else if(warehousePvpArena != null)
                warehousePvpArena.put("isBadgeClick",true);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // timeEnd is compared in seconds, so the millisecond clock is divided by 1000 first.
        int secondsToEnd = (int)(mManager.event(mEventId).timeEnd() - (System.currentTimeMillis() / 1000));
        String arenaCounter = "count_now_"+mArenaBuilding;
        // A positive achievement counter for this building opens the PvP's own window; otherwise
        // the event info window opens with the time remaining.
        if(AchievementsLogic.sharedLogic().valueForCounter(arenaCounter) > 0)
        {
            PvP pvp = ServiceLocator.getPvPManager().getPvP(mPvPId);
            if(pvp != null)
                pvp.openWindow();
        }
        else
            PvPEventWindow.show(mPvPId,secondsToEnd);
    }

    public String iconName()
    {
        return "events/event_boss.png";
    }

    public String type()
    {
        return mEventType;
    }

    private void start()
    {
        // Walkers are scheduled before the arena is activated; the content pack for this PvP id is
        // registered with duration 0 here and with 1 in stop.
        checkWalkers();

        ServiceLocator.getProfileState().contentManager().addPackWithDuration("resources_pvp_arena_"+mPvPId,0);
        activateArena();
    }

    private void stop()
    {
        removeAllWalkers();
        ServiceLocator.getProfileState().contentManager().addPackWithDuration("resources_pvp_arena_"+mPvPId,1);
        deactivateArena();
    }

    private void checkWalkers()
    {
        // Walkers only spawn on the player's own first map (index 0) and never in guest mode;
        // otherwise nothing is scheduled.
        if(ServiceLocator.getGameService().isGuestMode() || ServiceLocator.getGameService().getCurrentMapIndex() != 0)
            return;

        int total = AndroidHelpers.getIntValue(mWalkersOptions.get(WALKER_TOTAL_COUNT));
        if(total - mWalkers.size() > 0)
        {
            int walkerAppearanceInterval = AndroidHelpers.getIntValue(mWalkersOptions.get(WALKER_APPEAR_INTERVAL));
            // The stored delay is reused only when the executor is new. Example:
            // lastWalkerRemoveTime 1000, interval 300, now 1200 gives a wait of 100 seconds; at
            // now 1400 it gives -100, which is clamped to 0.
            if(mVisitorsAddExecutor == null)
            {
                mVisitorsAddExecutor = new ScheduledThreadPoolExecutor(1);
                if(mOptions.containsKey("lastWalkerRemoveTime"))
                {
                    walkerAppearanceInterval = (int)(AndroidHelpers.getDoubleValue(mOptions.get("lastWalkerRemoveTime"))
                            + walkerAppearanceInterval - System.currentTimeMillis() / 1000);
                    Log.v("stamp",String.valueOf(walkerAppearanceInterval));
                    if(walkerAppearanceInterval < 0)
                        walkerAppearanceInterval = 0;
                }
            }

            // The delayed task runs on the executor thread and queues the real work on the GL
            // thread. The count is checked again there because other scheduled tasks may already
            // have filled the slots.
            mVisitorsAddExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            if(total - mWalkers.size() > 0)
                                addWalker();
                        }
                    });
                }
            },walkerAppearanceInterval,TimeUnit.SECONDS);
        }
    }

    public void addWalker()
    {
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        // Without a pier, no walker is added and no further spawn is scheduled from here. The path
        // to admin is searched even if admin is null, and a null path also stops the spawn.
        PierBuilding pier = (PierBuilding)buildings.get("pier");
        Building admin = buildings.get("admin");
        if(pier != null)
        {
            final int walkerModel = AndroidHelpers.getIntValue(mWalkersOptions.get(WALKER_MODEL));
            final MapTouchStaff walker = new MapTouchStaff(pier.getMap(), Constants.PIER_COORD, false,walkerModel);
            RoadPath path = pier.getMap().findPathFrom(pier, admin, 1);
            if(path != null)
            {
                walker.setPath(path);

                // The walker is kept only if its first step of 0.1 succeeds; on failure it is
                // neither registered nor tracked, and the chain of checkWalkers calls stops.
                if (walker.step(0.1f))
                {
                    walker.setBadge(mWalkersBadgeIcon);
                    final PersonController controller = ServiceLocator.getMap().getPersonController();
                    walker.setDelegate(new MapTouchDelegate() {
                        // A touch only opens the offer window; the walker stays until onOk removes
                        // it. The timestamp is still updated, which resets the next spawn delay.
                        @Override
                        public void onTouch() {
                            onWalkerCliked(walker);
                            mOptions.put("lastWalkerRemoveTime",new Double(System.currentTimeMillis() / 1000));
                        }

                        @Override
                        public void onShouldBeRemoved() {
                            // When the walker finishes or is removed, its slot is freed and the
                            // timestamp is stored, so a replacement is scheduled with the full
                            // interval.
                            mWalkers.remove(walker);
                            controller.removeVisitorWithoutEffect(walker);
                            mOptions.put("lastWalkerRemoveTime",new Double(System.currentTimeMillis() / 1000));
                            checkWalkers();
                        }
                    });
                    controller.addVisitor(walker);
                    mWalkers.add(walker);
                    // Chains the next spawn; this repeats until mWalkers reaches the configured
                    // total.
                    checkWalkers();
                } else
                    Log.e(getClass().getName(), "could not add walker!");
            }
        }
    }

    private void onWalkerCliked(final MapTouchStaff walker)
    {
        SoundSystem.playSound(R.raw.mouse_click);

        String title = Game.getStringById((String)mWalkersOptions.get(WALKER_TITLE));
        String comment = Game.getStringById((String)mWalkersOptions.get(WALKER_TEXT));
        String picture = (String)mWalkersOptions.get(WALKER_IMAGE);
        final ArrayList<HashMap<String,Object>> resCharge = (ArrayList<HashMap<String,Object>>)mWalkersOptions.get(WALKER_RES_CHARGE);
        final int energyCharge = AndroidHelpers.getIntValue(mWalkersOptions.get(WALKER_ENERGY_CHARGE));
        // onOk runs every check before charging anything, so a failed check returns false and
        // leaves the walker and the resources untouched.
        TouristWindow.showTouristHelper(title, picture, comment,0,0,0,resCharge,energyCharge,new TouristWindow.TouristWindowDelegate() {
            @Override
            public boolean onOk() {

                if(resCharge != null) {
                    ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
                    for(int i = 0; i < resCharge.size(); ++i) {

                        HashMap<String, Object> charge = resCharge.get(i);
                        // Charge counts are added to the stock as they are, so a cost is stored as
                        // a negative amount.
                        int resAmount = AndroidHelpers.getIntValue(charge.get(WALKER_RES_COUNT));
                        String resName = (String) charge.get(WALKER_RES_NAME);
                        if(!rm.canApplyResource(resName, resAmount))
                        {
                            // Example: a charge of -50 with 20 in stock gives need = 50 - 20 = 30.
                            // The amount is capped at the most the player can buy, then the
                            // purchase slider opens.
                            int need = (int) (-resAmount - rm.resourceCount(resName));
                            int priceInMoney = StaticInfo.getResourceMoney2Cost(resName);
                            int maxResCount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(priceInMoney);
                            if(need >= maxResCount)
                                need = maxResCount;

                            SliderWindow.show(resName, priceInMoney, need, need);
                            return false;
                        }
                    }
                }
                // Energy is checked only after every resource charge passes, and only when the
                // charge is positive.
                if(energyCharge > 0 && !ServiceLocator.getProfileState().canApplyEnergy(-energyCharge)) {
                    WindowUtils.showNotEnoughActionEnergyAlert();
                    return false;
                }

                if(resCharge != null) {
                    for(int i = 0; i < resCharge.size(); ++i) {
                        HashMap<String, Object> charge = resCharge.get(i);
                        String resName = (String) charge.get(WALKER_RES_NAME);
                        int resAmount = AndroidHelpers.getIntValue(charge.get(WALKER_RES_COUNT));
                        ServiceLocator.getProfileState().getResourceManager().addResource(resName,resAmount);
                    }
                }

                // This runs even when the energy charge is zero, in which case it adds nothing.
                ServiceLocator.getProfileState().applyEnergy(-energyCharge);

                String counter = (String)mWalkersOptions.get(WALKER_COUNTER);
                if(counter != null)
                    AchievementsLogic.sharedLogic().addValue(1L, counter);
                Bonus bonus = Bonus.makeBonus((String) mWalkersOptions.get(WALKER_BONUS));
                String mechanicMarker = (String) mWalkersOptions.get(WALKER_COUNTER_STEEL_RND);
                // The random-steal marker from the settings is passed with the bonus; the drops
                // returned are shown at the centre of the walker's sprite.
                ArrayList<BonusDropItem> drops = ServiceLocator.getBonuses().applyBonus(bonus,mechanicMarker);

                CGPoint walkerPosition = walker.position();
                CGSize walkerSize = walker.getSprite().getContentSize();
                CGPoint dropCoord = CGPoint.ccp(walkerPosition.x + (walkerSize.width / 2), walkerPosition.y + (walkerSize.height / 2));
                ServiceLocator.getMap().showBonuses(drops,dropCoord);

                // The walker is removed without the onShouldBeRemoved delegate, so this path does
                // not update lastWalkerRemoveTime, and checkWalkers schedules the next walker
                // itself.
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

    private void removeAllWalkers()
    {
        // The executor is stopped first so that no queued spawn adds a walker while the list is
        // being cleared.
        stopExecutor();
        PersonController personController = ServiceLocator.getMap().getPersonController();
        for(MapTouchStaff walker : mWalkers)
        {
            personController.removeVisitorWithoutEffect(walker);
        }

        mWalkers.clear();
    }

    private void stopExecutor()
    {
        if (mVisitorsAddExecutor != null) {
            try {
                // shutdownNow cancels pending scheduled spawns; any exception it throws is
                // ignored, and the field is cleared anyway.
                mVisitorsAddExecutor.shutdownNow();
            } catch (Exception e) {
            }
            mVisitorsAddExecutor = null;
        }
    }

    public String getPvPId()
    {
        return mPvPId;
    }

}
