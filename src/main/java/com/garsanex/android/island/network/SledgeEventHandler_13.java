/*
 * Runs a seasonal event on the home island (map index 0) that keeps badged walkers spawning at the
 * pier and walking toward the admin building. setStatus with the active status registers a
 * map-loaded and an island-loading observer and calls start. start sets special flag 2, zeroes the
 * counters, makes this object the visitor delegate and tops up walkers. Completion, expiry or
 * removal calls stop, which clears visitors and shuts down the spawn executors. Tapping a walker
 * either shows a blocking alert or charges its energy cost, removes it, counts an achievement and
 * refills once all tracked walkers are gone.
 */
package com.garsanex.android.island.network;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.buildings.SledgeBuilding_13;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.HolidayProgressWindow4;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.ActionCallback;
import org.cocos2d.actions.instant.CCCallback;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGPoint;

public class SledgeEventHandler_13 extends EventHandler implements EventHandlerInterfaceEx, PersonController.VisitorDelegate {
    public static final String sEventType = "sledge13";
    public static final String sBuilding = "sledge_building_13";
    public static final String sRewardBuilding = "xmas_tree_3_13";

    private static Random mRandom = new Random();

    /**
     * Read from the static event table once, when the class loads; the static fields below unpack
     * prices, reset period, effects, bonuses and the visitor descriptions from it.
     */
    public static HashMap<String, Object> sEventDesc = (HashMap<String, Object>) StaticInfo.events().get(sEventType);
    public static String mResourceName = (String) sEventDesc.get("targetResource");
    /**
     * The three presentPrice entries are the resource thresholds; mThirdCount is also the cap that
     * onVisitorCliked checks, so a target resource count at or above it blocks further clicks.
     */
    public static int mFirstCount = ((ArrayList<Integer>) sEventDesc.get("presentPrice")).get(0);
    public static int mSecondCount = ((ArrayList<Integer>) sEventDesc.get("presentPrice")).get(1);
    public static int mThirdCount = ((ArrayList<Integer>) sEventDesc.get("presentPrice")).get(2);
    public static int [] sResourcesCount = {mFirstCount, mSecondCount, mThirdCount};
    public static int mResetPeriod = (Integer) sEventDesc.get("resetPeriod");
    public static HashMap<String, Object> mEffects = (HashMap<String, Object>)sEventDesc.get("effects");
    public static ArrayList<String> mBonuses = (ArrayList<String>) sEventDesc.get("presentBonuses");
    static {
        SoundSystem.preLoadSound(R.raw.snowman);
        SoundSystem.preLoadSound(R.raw.gift_open);
    }

    /**
     * Alert kinds for showAlert; BUILD_BUILDING_FIRST shows no text alert but opens the building's
     * placement window through actionBuild.
     */
    private static final  int BUILD_BUILDING_FIRST = 0;
    private static final  int TAKE_PRESENT_FIRST = 1;
    private static final  int SLEDGE_OVERFLOW = 2;

    private String mWalkersBadgeIcon = "badge_xmas_letter.png";
    /**
     * Walkers spawned by this handler; onAllDestroyed only refills when this list is empty, so
     * every removal path takes the walker out of it.
     */
    private ArrayList<MapTouchStaff> mWalkers = new ArrayList<MapTouchStaff>();
    private NotificationObserver mShipObserver;
    private NotificationObserver mMapLoadedObserver;
    private NotificationObserver mIslandUnloadingObserver;

    /**
     * Holds the staggered spawn tasks from addWalkers; each call shuts the previous executor down
     * and creates a new one.
     */
    private ScheduledThreadPoolExecutor mMonstersAddExecutor;
    private ScheduledThreadPoolExecutor mOneMonsterAddExecutor;

    public SledgeEventHandler_13(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }

    @Override
    public void iconAction() {
        // Looks the event up by type, not by mEventId; remaining seconds are end time minus
        // current epoch seconds, e.g. an end of 1000 at time 400 gives 600.
        if (ServiceLocator.getEvents().getActiveEventByType(sEventType) != null){
            long duration = ServiceLocator.getEvents().getActiveEventByType(sEventType).timeEnd() - System.currentTimeMillis()/1000;

            HolidayProgressWindow4.show(duration, sEventType);
        }
    }

    private void start(){
        // Flag 2 stays set while the event runs and is cleared again in stop; the counters are
        // zeroed on every start, including each return to the home map.
        ServiceLocator.getGameService().setSpecialFlags(2);
        setActiveCount(0);
        setTargetCount(0);
        setupMonsterDelegate();
        checkMonsters();
    }

    private void stop(){
        // Visitors are removed and the delegate detached before the executors stop; exceptions
        // from shutdownNow are swallowed so the flag reset at the end still runs.
        PersonController pc = ServiceLocator.getMap().getPersonController();
        pc.removeAllVisitors();
        pc.setVisitorDelegate(null);
        if (mOneMonsterAddExecutor != null){
            try {
                mOneMonsterAddExecutor.shutdownNow();
            }catch (Exception e){}
        }
        if (mMonstersAddExecutor != null){
            try {
                mMonstersAddExecutor.shutdownNow();
            }catch (Exception e){}
        }
        ServiceLocator.getGameService().resetSpecialFlags(2);

    }

    @Override
    public void setStatus(int status) {
        if (status == Event.EVENT_STATUS_ACTIVE) {
            // Re-runs start each time a map finishes loading, but only for the home map, so
            // walkers and flags come back after visiting another island.
            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object sender, Object data) {
                    GameService gs = ServiceLocator.getGameService();
                    if (gs.getCurrentMapIndex() != 0)
                        return;
                    SledgeEventHandler_13.this.start();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);
            // When an island starts loading, pending spawns are cancelled so scheduled walkers are
            // not added while the map is being replaced.
            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object sender, Object data) {
                    try {
                        if (mMonstersAddExecutor != null)
                            mMonstersAddExecutor.shutdownNow();
                        if (mOneMonsterAddExecutor != null)
                            mOneMonsterAddExecutor.shutdownNow();
                    }catch (Exception e){}
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);
            start();
         } else if (status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            // Only the map-loaded observer is removed here; stop then clears walkers, delegate and
            // executors.
            NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
            stop();
        }
    }

    private void showAlert(int type){
        // Runs on the Android UI thread, where the alerts are built and the string resources read.
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources r = CCDirector.sharedDirector().getActivity().getResources();
                if (type == BUILD_BUILDING_FIRST)
                    actionBuild(sBuilding);
                else  if (type == TAKE_PRESENT_FIRST){
                    AlertLayer.showAlert(r.getString(R.string.sledge_event_take_present_title), r.getString(R.string.sledge_event_take_present_text),
                            r.getString(R.string.sledge_event_take_present_button), null, null, null);
                }else if (type == SLEDGE_OVERFLOW) {
                    AlertLayer.showAlert(r.getString(R.string.sledge_event_sledge_overflow_title), r.getString(R.string.sledge_event_sledge_overflow_text),
                            r.getString(R.string.buttonOkText), null, null, null);
                }
            }
        });


    }

    /**
     * Shows one clickable drop of the resource named under "resource" in mDesc at the given point.
     */
    protected void showDrops(CGPoint dropsPoint, HashMap<String, Object>mDesc){
        String res = (String) mDesc.get("resource");
        ServiceLocator.getMap().showClickableDrop(1, "resource", res, dropsPoint);
    }

    /**
     * Stored in mOptions under "activeCount"; start resets it, and "targetCount" below, to 0.
     */
    private void setActiveCount(int count){
        mOptions.put("activeCount", count);
    }

    private void setTargetCount(int count){
        mOptions.put("targetCount", count);
    }

    private void actionBuild(final String name){
        // Placement is only offered on the home map; elsewhere a notice is shown and nothing is
        // placed.
        if (ServiceLocator.getGameService().getCurrentMapIndex() != 0){
            Resources resources = CCDirector.sharedDirector().getActivity().getResources();
            AlertLayer.showAlert(resources.getString(R.string.sledge_2nd_part_alert_title),resources.getString(R.string.sledge_2nd_part_alert_text),
                    resources.getString(R.string.buttonOkText), null);
            return;
        }

        // The window is built on the GL thread and only when checkMaxCount(name) returns true; its
        // button hides the shop and holiday windows before posting ActionPlaceBuilding with the
        // building name.
        GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
            @Override
            public void perform(GL10 gl) {
                if(ServiceLocator.getMap().getController().checkMaxCount(name)){
                    InfoWindow.show(sBuilding, false, null, null, null, false, true, false, null, new InfoWindow.OnClick() {
                        @Override
                        public void onClick() {
                            SoundSystem.playSound(R.raw.mouse_click);
                            NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
                            NotificationCenter.defaultCenter().postNotification("ActionValentineWindowHide", null, null);
                            NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", null, name);
                        }
                    }, null, null);
                }
            }
        });
    }
    private void checkMonsters() {
        GameService gs = ServiceLocator.getGameService();
        // Guests never get walkers.
        if (gs.isGuestMode()) return;
        checkHomeMonsters();
    }

    /**
     * Returns false only when the visitor count is above totalMonsterCount; it counts every entry
     * in the controller's visitor list, not just this handler's walkers.
     */
    private boolean canAddMonster(){
        PersonController pc = ServiceLocator.getMap().getPersonController();
        ArrayList<MapTouchStaff> visitors = pc.getVisitorList();
        int max_count = (int)sEventDesc.get("totalMonsterCount");
        int current_count = visitors.size();


        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        rm.resourceCount("xmas_letter");
        if (current_count > max_count) return false;
        return true;
    }

    private void addWalkers(int max_count) {
        if (mMonstersAddExecutor != null) {
            try {
                mMonstersAddExecutor.shutdownNow();
            }catch (Exception ex){ex.printStackTrace();}
        }
        // Single-thread executor with one task per walker, the i-th delayed i seconds, e.g.
        // max_count 3 spawns at 0, 1000 and 2000 ms; zero or a negative count schedules nothing.
        mMonstersAddExecutor = new ScheduledThreadPoolExecutor(1);
        for (int i = 0 ;i < max_count; ++i){
            mMonstersAddExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // Each tick cancels all remaining spawns as soon as the player is a guest or
                    // off the home map.
                    if (ServiceLocator.getGameService().isGuestMode() || ServiceLocator.getGameService().getCurrentMapIndex() != 0) {
                        try {mMonstersAddExecutor.shutdownNow();}catch (Exception ex){}
                        return;
                    }
                    // The walker is added on the GL thread, where the count limit and gs.isGoing
                    // are checked again just before adding.
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            if (canAddMonster() == false) return;
                            GameService gs = ServiceLocator.getGameService();
                            if (gs.isGuestMode() || gs.isGoing())return;
                            addWalker();
                        }
                    });
                }
            }, i*1000, TimeUnit.MILLISECONDS);
        }
    }

    private void checkHomeMonsters() {
        GameService gs = ServiceLocator.getGameService();
        if (gs.getCurrentMapIndex() != 0) return;
        PersonController pc = ServiceLocator.getMap().getPersonController();
        ArrayList<MapTouchStaff> visitors = pc.getVisitorList();
        int max_count = (int)sEventDesc.get("totalMonsterCount");
        int current_count = visitors.size();
        // The gap to the limit, e.g. a limit of 10 with 7 visitors schedules 3; when visitors
        // already exceed the limit the value is negative and the loop adds none.
        int need_to_add = max_count - current_count;
        addWalkers(need_to_add);
    }

    private HashMap<String, Object> getVisitors(){
        return (HashMap<String, Object>) sEventDesc.get("visitors");
    }

    private HashMap<String, Object> getVisitor(String name) {
        return (HashMap<String, Object>) getVisitors().get(name);
    }

    private int getModel(HashMap<String, Object> desc){
        return AndroidHelpers.getIntValue(desc.get("model"));
    }

    /**
     * Picks one of five visitor keys, default0 to default4, which getVisitor then looks up in the
     * event's visitors table.
     */
    private static String getRandomVisitor(){
        return String.format("default%d",mRandom.nextInt(5));
    }

    private void addWalker() {
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        PierBuilding pier = (PierBuilding) buildings.get("pier");
        Building admin = buildings.get("admin");
        final PersonController pc = ServiceLocator.getMap().getPersonController();
        if (pier == null)  return;
        String visitor_type = getRandomVisitor();
        final HashMap<String, Object>visitorDesc = getVisitor(visitor_type);
        // The random instance index only ends up in the walker's tag.
        int visitor_index = Helpers.getRandomIndex((ArrayList<HashMap<String, Object>>)visitorDesc.get("instances"));
        int visitor_model = getModel(visitorDesc);
        // The walker starts at the pier coordinate and follows the road from pier to admin; if no
        // path exists or the first 0.1 step fails, it is dropped before being registered anywhere.
        MapTouchStaff walker = new MapTouchStaff(pier.getMap(), Constants.PIER_COORD, false, visitor_model);
        RoadPath path = pier.getMap().findPathFrom(pier, admin, 1);
        if (path == null) return;
        walker.setPath(path);
        if (!walker.step(0.1f)) {
            Log.e(getClass().getName(), "could not add walker!");
            return;
        }
        walker.setBadge(mWalkersBadgeIcon);
        // Tag format is event_visitor_index, e.g. sledge13_default2_4; the click handler splits it
        // on underscores.
        walker.setTag(sEventType+"_"+visitor_type+"_"+String.valueOf(visitor_index));
        walker.setDelegate(new MapTouchDelegate() {
            @Override
            public void onTouch() {
                onVisitorCliked(walker, visitorDesc);
            }

            @Override
            public void onShouldBeRemoved() {
                mWalkers.remove(walker);
                pc.removeVisitorWithoutEffect(walker);
                onAllDestroyed();
            }
        });
        pc.addVisitor(walker);
        mWalkers.add(walker);

    }

    private boolean onVisitorCliked(final MapTouchStaff walker, HashMap<String, Object> desc) {
        boolean flag = false;
        // Checks run in order and only the first hit shows an alert: no sledge building, then a
        // present waiting in state 1, then the target resource already at mThirdCount.
        int buildings_count = ServiceLocator.getMap().countBuildingsByName(sBuilding);
        if (buildings_count == 0) {
            showAlert( BUILD_BUILDING_FIRST);
            flag = true;
        }else if ((ServiceLocator.getMap().getBuildings().get(sBuilding) != null) && (((SledgeBuilding_13)ServiceLocator.getMap().getBuildings().get(sBuilding)).getCurrentPresentState() ==
                1)){
            showAlert( TAKE_PRESENT_FIRST);
            flag = true;
        } else if (ServiceLocator.getProfileState().getResourceManager().resourceCount(mResourceName) >= mThirdCount){
            showAlert( SLEDGE_OVERFLOW);
            flag = true;
        }

        if (!flag) {
            SoundSystem.playSound(R.raw.upgrade);
            int cost = AndroidHelpers.getIntValue(desc.get("energy"));

            // Guests pay nothing; others pay the visitor's "energy" value, applied as a negative
            // amount; if it cannot be applied the walker stays and the not-enough-energy alert is
            // shown.
            int value = ServiceLocator.getGameService().isGuestMode() ? 0 : cost;
            if (ServiceLocator.getProfileState().tryToApplyEnergy(-value)) {
                PersonController pc = ServiceLocator.getMap().getPersonController();
                // The callback runs after the controller's removal action: badge cleared,
                // resources shown, achievement counted and the walker untracked before the refill
                // check.
                pc.removeVisitor(walker, CCCallback.action(new ActionCallback() {
                    @Override
                    public void execute() {
                        walker.setBadge(null);
                        PersonController pc = ServiceLocator.getMap().getPersonController();
                        pc.showVisitorResources(walker);
                        String tag = walker.getTag();
                        // The first tag piece is the event type, so a tag like sledge13_default2_4
                        // adds 1 to "count_sledge13_men_clicked".
                        String parts[] = tag.split("_");
                        String vt = parts[0];
                        AchievementsLogic al = AchievementsLogic.sharedLogic();
                        al.addValue(1L, "count_" + vt + "_men_clicked");
                        mWalkers.remove(walker);
                        onAllDestroyed();
                    }
                }));
            } else {
                WindowUtils.showNotEnoughActionEnergyAlert();
            }
        }
        // True when an alert blocked the click, false when payment was attempted.
        return flag;
    }

    @Override
    public void onAllDestroyed() {
        // Refills only when every tracked walker is gone, so a new batch starts after the previous
        // one is used up.
        if (mWalkers.size() == 0) checkMonsters();
    }

    private void setupMonsterDelegate(){
        PersonController pc = ServiceLocator.getMap().getPersonController();
        pc.setVisitorDelegate(this);
    }

    @Override
    public ArrayList<HashMap<String, Object>> getStatus() {
        // Reports the current counts of three holiday resources as resource entries, always in the
        // same order.
        ArrayList<HashMap<String, Object>> status = new ArrayList<HashMap<String, Object>>();
        ArrayList<String> resources = new ArrayList<String>();
        resources.add("xmas_letter");
        resources.add("xmas_snowflake");
        resources.add("xmas_paper_angel");
        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        for (String name : resources) {
            HashMap<String, Object> c = new HashMap<String, Object>();
            c.put("type", "resource");
            c.put("subtype", name);
            c.put("current", rm.resourceCount(name));
            status.add(c);
        }
        return status;
    }

    @Override
    public String iconName() {
        return "events/icon_sledge_event.png";
    }

    @Override
    public String type() {
        return sEventType;
    }
}
