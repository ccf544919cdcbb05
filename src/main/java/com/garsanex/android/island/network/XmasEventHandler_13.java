/*
 * Runs the "xmas13" holiday event on the island map. setStatus with an active status registers
 * notification observers, shows the pier badge and energy bar, and makes this handler the person
 * controller's visitor delegate. On the home island, snowman walkers are spawned one per second on
 * a background executor but created on the OpenGL thread, then walk from the pier toward the admin
 * building. In guest mode on a friend's island, visitors are taken from a per-session strategy
 * list kept in social data. Clicking a walker spends energy and bumps achievement counters; once
 * no walkers remain, checkMonsters refills them; stop tears everything down.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.services.ConfigService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;
import com.garsanex.android.island.ui.HolidayProgressWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.actions.ActionCallback;
import org.cocos2d.actions.instant.CCCallback;
import org.cocos2d.nodes.CCDirector;

public class XmasEventHandler_13 extends EventHandler implements EventHandlerInterfaceEx, PersonController.VisitorDelegate{

    public static final String eventType = "xmas13";
    private final static String sMainBuildingName = "xmas_fortress";

    /**
     * Shared across handler instances; used only to pick which of the four default visitor kinds a
     * new walker is.
     */
    private static Random mRandom = new Random();
    /**
     * Read once at class load from the static events table; the walker count ("totalMonsterCount")
     * and per-visitor descriptions ("visitors") come from here.
     */
    public static HashMap<String, Object> sEventDesc = (HashMap<String, Object>)StaticInfo.events().get(eventType);

    private NotificationObserver mShipObserver;
    private NotificationObserver mBuildingBuiltObserver;
    private NotificationObserver mIslandUnloadingObserver;
    private NotificationObserver mMapLoadedObserver;
    private String mWalkersBadgeIcon = "badgeSnowflake.png";
    /**
     * Only walkers spawned by addWalker on the home island are tracked here; visitors added by
     * name in checkGuestMonsters are not, so in guest mode this list stays empty.
     */
    private ArrayList<MapTouchStaff> mWalkers = new ArrayList<MapTouchStaff>();

    /**
     * Replaced on every addWalkers call and shut down by removeAllWalkers, so spawn tasks pending
     * from an earlier batch never add extra walkers.
     */
    private ScheduledThreadPoolExecutor mMonstersAddExecutor;

    public XmasEventHandler_13(int eventId, HashMap<String, Object> eventDesc) {
        super(eventId, eventDesc);
    }

    /**
     * Sets the same special flag bit that stop resets, zeroes the progress counters in the options
     * map, takes over visitor callbacks and then fills the map with monsters.
     */
    private void start(){
        ServiceLocator.getGameService().setSpecialFlags(4);
        setActiveCount(0);
        setTargetCount(0);
        setupMonsterDelegate();
        checkMonsters();
    }

    /**
     * Order matters: visitors and walkers are removed before the delegate-free controller could
     * call back into onAllDestroyed, and observers are unregistered last so no notification
     * restarts the event.
     */
    private void stop(){
        PierBuilding pier = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        if(pier!=null) pier.setAnimatedBadge(null, null);

        PersonController controller = ServiceLocator.getMap().getPersonController();
        controller.removeAllVisitors();
        controller.setVisitorDelegate(null);
        removeAllWalkers();

        ServiceLocator.getGameService().resetSpecialFlags(4);
        removeAllObservers();
    }

    private void removeAllObservers(){
        NotificationCenter.defaultCenter().removeObserver(mShipObserver);
        NotificationCenter.defaultCenter().removeObserver(mBuildingBuiltObserver);
        NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
        NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
    }

    private boolean canAddWalkers(){
        PersonController controller = ServiceLocator.getMap().getPersonController();
        ArrayList<MapTouchStaff> visitors = controller.getVisitorList();
        int max = visitors.size();

        // Проверяем не превышен ли уже лимит посетителей
        if(visitors.size()>max){
            return false;
        }

        return true;
    }

    /**
     * Tops the walker list up to the configured total. Example: totalMonsterCount 5 with 2 live
     * walkers gives delta 3, so three spawn tasks are scheduled.
     */
    private void checkHomeMonsters(){
        if(!(ServiceLocator.getGameService().getCurrentMapIndex() == 0)){ return; }

        int totalMonsterCount = (Integer)sEventDesc.get("totalMonsterCount");
        int walkersCount = mWalkers.size();
        int delta = totalMonsterCount - walkersCount;

        addWalkers(delta);
    }

    /**
     * Only runs while visiting a friend. A session lasts "friendMonsterPeriod" seconds from
     * monsterSessionStart; within it, each distinct friend visited advances lastIdx by one along
     * the chosen strategy, and a repeat visit to the same friend adds nothing.
     */
    private void checkGuestMonsters(){
        IslandSocialManager socManager = ServiceLocator.getSocial();
        String guestId = ServiceLocator.getGameService().guestId();
        if(guestId == null) return;
        if(!socManager.isPlayerFriend(guestId)) return;

        PersonController personController = ServiceLocator.getMap().getPersonController();
        ConfigService conf = ServiceLocator.getGlobalConfig();

        int period = (Integer)conf.get("friendMonsterPeriod");
        HashMap friendMonstersOrders = (HashMap)conf.get("friendMonstersOrders");
        ArrayList event_orders = (ArrayList)friendMonstersOrders.get("xmas");
        HashMap<String, Object> soc_data = socManager.getCustomSocData();

        Double monsterSessionStart = (Double)soc_data.get("monsterSessionStart");
        int current_idx, strategyNum;
        ArrayList<String> visitedFriends;
        // Example: period 3600, session start 1000, now 2000 is still inside the session; with
        // lastIdx 1 and the first strategy holding 4 entries, 1 < 3 so this visit uses index 2.
        // The bound always comes from the first strategy's length, whatever strategyNum is.
        if(monsterSessionStart!= null && monsterSessionStart + period > TimeSource.timeStatic()) {
            current_idx = (Integer)soc_data.get("lastIdx");
            if(current_idx < ((ArrayList)event_orders.get(0)).size() - 1) {
                visitedFriends = (ArrayList<String>)soc_data.get("visitedFriends");

                if(visitedFriends != null && visitedFriends.contains(guestId)) {
                    return;
                }

                current_idx++;
                soc_data.put("lastIdx", current_idx);
                strategyNum = (Integer)soc_data.get("strategyNum");
            } else {
                return; // Лимит друзей исчерпан
            }
        } else {
            // New session: restart at index 0, store the start time, pick one strategy at random
            // from the configured list and begin a fresh visited-friends list, all written back
            // into the shared social data map.
            current_idx = 0;
            soc_data.put("monsterSessionStart", TimeSource.timeStatic());
            soc_data.put("lastIdx", current_idx);

            Random rand = new java.util.Random(System.currentTimeMillis());
            strategyNum = rand.nextInt(event_orders.size());
            soc_data.put("strategyNum", strategyNum);

            visitedFriends = new ArrayList<String>();
            soc_data.put("visitedFriends", visitedFriends);
        }

        visitedFriends.add(guestId);

        Log.v("xmas", "cur strategy: " + String.valueOf(strategyNum)); Log.v("xmas", "cur idx: " + String.valueOf(current_idx));
        // Each strategy entry is a comma-separated list of visitor names; "a,b" adds two visitors
        // of kind "xmas".
        String strtg = (String)((ArrayList)event_orders.get(strategyNum)).get(current_idx);
        String[] monsName = strtg.split(",");

        for(String sN: monsName){
            personController.addVisitor("xmas", sN);
        }
    }

    private void checkMonsters(){
        if(!ServiceLocator.getGameService().isGuestMode()) {
            this.checkHomeMonsters();
        } else {
            this.checkGuestMonsters();
        }
    }

    /**
     * Schedules count tasks on a single-thread executor at 0, 1000, 2000 ms and so on. Zero or
     * negative count schedules nothing but still cancels the previous batch.
     */
    private void addWalkers(int count){

        if(mMonstersAddExecutor != null){
            try{
                mMonstersAddExecutor.shutdownNow();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        mMonstersAddExecutor = new ScheduledThreadPoolExecutor(1);
        for (int i = 0; i < count; ++i) {
            mMonstersAddExecutor.schedule(new Runnable() {
                @Override
                public void run() {

                    // Re-checked when each task fires: if the player has since gone visiting or
                    // switched maps, the rest of the batch is cancelled instead of spawning
                    // walkers on the wrong island.
                    if(ServiceLocator.getGameService().isGuestMode() || !(ServiceLocator.getGameService().getCurrentMapIndex() == 0)){
                        try {
                            mMonstersAddExecutor.shutdownNow();
                        } catch (Exception ex){}
                        return;
                    }

                    final Runnable makeWalkers = new Runnable() {
                        @Override
                        public void run() {

                            if (!canAddWalkers()) {
                                return;
                            }

                            GameService gs = ServiceLocator.getGameService();
                            // Не в гостях и не в путешествии
                            if (!gs.isGuestMode() && !gs.isGoing()) {
                                addWalker();
                            }
                        }
                    };

                    // Walker creation touches map and scene objects, so it is handed to the OpenGL
                    // view's event queue rather than run on the executor thread.
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(makeWalkers);

                }
            }, i * 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Picks a random visitor kind and instance, builds a walker at the pier coordinate and routes
     * it toward the admin building. Without a pier or a route nothing is added.
     */
    private void addWalker(){
        final MapObjectCollection<Building> b = ServiceLocator.getMap().getBuildings();
        final PierBuilding pier = (PierBuilding)b.get("pier");
        final Building admin = b.get("admin");
        final PersonController controller = ServiceLocator.getMap().getPersonController();

        if(pier == null) return;

        final String visitor = getRandomVisitor();
        final HashMap<String, Object> visitorDesc = getVisitor(visitor);

        final ArrayList<HashMap<String, Object>> instances = (ArrayList<HashMap<String, Object>>) visitorDesc.get("instances");
        final int index = Helpers.getRandomIndex(instances);
        int modelIndex = getModel(visitorDesc);

        final MapTouchStaff walker = new MapTouchStaff(pier.getMap(), Constants.PIER_COORD, false, modelIndex);

        RoadPath path = pier.getMap().findPathFrom(pier, admin, 1);
        if(path == null) return;

        walker.setPath(path);
        // An initial 0.1 step places the walker on its path; if that fails it is never registered
        // with the controller or the list.
        boolean ok = walker.step(0.1f);

        if(ok) {

            walker.setBadge(mWalkersBadgeIcon);
            // Tag format is "xmas13_<visitor>_<instance>", for example "xmas13_default2_0".
            walker.setTag(eventType + "_" + visitor + "_" + String.valueOf(index));
            walker.setDelegate(new MapTouchDelegate() {
                @Override
                public void onTouch() {
                    onVisitorCliked(walker, visitorDesc);
                }

                @Override
                public void onShouldBeRemoved() {
                    // A walker that leaves the map on its own is dropped silently and may trigger
                    // a refill through onAllDestroyed.
                    mWalkers.remove(walker);
                    controller.removeVisitorWithoutEffect(walker);
                    onAllDestroyed();
                }
            });
            controller.addVisitor(walker);
            mWalkers.add(walker);
        } else {
            Log.e(this.getClass().getName(), "could not add walker!");
        }
    }

    private static String getRandomVisitor(){
        // nextInt(4) yields 0 to 3, so the name is one of default0 to default3, which must exist
        // under "visitors" in the event description.
        int i = mRandom.nextInt(4);
        return String.format("default%d", i);
    }

    private HashMap<String, Object> getVisitors(){
        return (HashMap<String, Object>)sEventDesc.get("visitors");
    }

    private HashMap<String, Object> getVisitor(String name){
        final HashMap<String, Object> visitors = getVisitors();
        return (HashMap<String, Object>) visitors.get(name);
    }

    private int getModel(HashMap<String, Object> visitor){
        final Object modelRaw = visitor.get("model");
        return AndroidHelpers.getIntValue(modelRaw);
    }

    /**
     * Energy cost comes from the visitor description but is zero in guest mode; if the profile
     * cannot pay, the walker stays and an alert is shown instead.
     */
    private void onVisitorCliked(final MapTouchStaff walker, HashMap<String, Object> visitor){

        SoundSystem.playSound(R.raw.upgrade);

        final int energyRequired = AndroidHelpers.getIntValue(visitor.get("energy"));
        final int energyRequest = ServiceLocator.getGameService().isGuestMode()? 0: energyRequired;

        final boolean ok = ServiceLocator.getProfileState().tryToApplyEnergy(-energyRequest);
        if(ok) {
            PersonController controller = ServiceLocator.getMap().getPersonController();
            controller.removeVisitor(walker, CCCallback.action(new ActionCallback() {
                @Override
                public void execute() {
                    // Runs after the controller's removal effect finishes: the badge is cleared,
                    // the visitor's resources are shown and the walker leaves the list before
                    // refilling is checked.
                    walker.setBadge(null);

                    ServiceLocator.getMap().getPersonController().showVisitorResources(walker);

                    String tags[] = walker.getTag().split("_");
                    // tags[0] is the event type, not the visitor kind, so with tag
                    // "xmas13_default2_0" the counter bumped is "count_xmas13_men_clicked".
                    String visitorName = tags[0];

                    AchievementsLogic.sharedLogic().addValue(1L, "count_" + visitorName + "_men_clicked");
                    AchievementsLogic.sharedLogic().addValue(1L, "count_snowman_clicked");

                    mWalkers.remove(walker);
                    onAllDestroyed();
                }
            }));
        } else {
            WindowUtils.showNotEnoughActionEnergyAlert();
        }

    }

    @Override
    public void onAllDestroyed(){
        if(mWalkers.size()==0) checkMonsters();
    }

    /**
     * Stored in the inherited options map under "activeCount"; start resets it to 0.
     */
    private void setActiveCount(int count){
        mOptions.put("activeCount", count);
    }

    private void setTargetCount(int count){
        mOptions.put("targetCount", count);
    }

    /**
     * Called on island unload and from stop; removes each walker from the scene and the
     * controller, then cancels pending spawns so none reappear after the map changes.
     */
    private void removeAllWalkers(){
        PersonController controller = ServiceLocator.getMap().getPersonController();
        for(MapTouchStaff walker: mWalkers){
            walker.removeSelf();
            controller.removeClickablePerson(walker);
        }
        mWalkers.clear();

        stopExecutors();
    }

    private void showXMasUI(){
        MapObjectCollection<Building> b = ServiceLocator.getMap().getBuildings();
        // The pier badge is only set up on the home island outside guest mode, and only when the
        // pier exists and has no badge yet. The energy bar is added in every case.
        if (!ServiceLocator.getGameService().isGuestMode() && (ServiceLocator.getGameService().getCurrentMapIndex() == 0)) {
            final PierBuilding pier = (PierBuilding) b.get("pier");
            if (pier != null && !pier.hasBadge()) {
                pier.setAnimatedBadge("pier_" + "snowman", new MapTouchDelegate() {
                    @Override
                    public void onTouch() {
                        if(!ServiceLocator.getGameService().isGuestMode()) {
                            // Seconds remaining until the event's end time, truncated to a whole
                            // number.
                            long timeLeft = (long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic());
                            HolidayProgressWindow.show(timeLeft, eventType);
                        }
                    }

                    @Override
                    public void onShouldBeRemoved() {

                    }
                });
            }
        }
        MainScene.instance().getEnergyPanel().addEnergyBar();
    }

    private void setupMonsterDelegate(){
        PersonController controller = ServiceLocator.getMap().getPersonController();
        controller.setVisitorDelegate(this);
    }

    /**
     * Only the active status registers observers; completed, expired and old-event statuses go
     * straight to stop, which also unregisters them.
     */
    @Override
    public void setStatus(final int status) {
        if( status == Event.EVENT_STATUS_ACTIVE ){
            // A boat arriving while in guest mode means a friend's island was reached, so guest
            // visitors are added then.
            mShipObserver = new NotificationObserver("NotifyBoatArrived") {
                @Override
                public void onMessage(Object sender, Object data) {
                    if(ServiceLocator.getGameService().isGuestMode()){
                        checkMonsters();
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(mShipObserver);

            mBuildingBuiltObserver = new NotificationObserver("NotifyBuildingBuilt") {
                @Override
                public void onMessage(Object sender, Object data) {
                    Building building = (Building)data;
                    onBuildingBuilt(building);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mBuildingBuiltObserver);

            // On every map load, the pier badge and energy bar are shown again, and monsters are
            // restarted only on the home map (index 0).
            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object sender, Object data) {
                    if(status==Event.EVENT_STATUS_COMPLETED || status==Event.EVENT_STATUS_EXPIRED || status==Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
                        stop();
                    } else {
                        showXMasUI();

                        int index = ServiceLocator.getGameService().getCurrentMapIndex();
                        if(index != 0) return;

                        start();
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

            // Walkers belong to the current map's scene, so they are cleared before another island
            // loads.
            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading"){
                @Override
                public void onMessage(Object sender, Object data) {
                    removeAllWalkers();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);

            showXMasUI();
            // start calls checkMonsters again; on the home island that second addWalkers call
            // shuts down this first executor, cancelling its tasks that have not yet run.
            checkMonsters();
            start();

        } else if( status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            stop();
        }
    }

    private void stopExecutors(){
        try {
            if(mMonstersAddExecutor!=null) mMonstersAddExecutor.shutdownNow();
        } catch (Exception ex) {}
    }

    @Override
    public void iconAction() {
        long timeLeft = (long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic());
        HolidayProgressWindow.show( timeLeft, eventType );
    }

    private void onBuildingBuilt(Building building){
        // Если построена крепость, считаем что ивент завершен
        if( building.name().equals(sMainBuildingName) ){
            // Проверка, что это первое строительство здания
            if( AchievementsLogic.sharedLogic().valueForCounter("count_now_" + building.name())==1 ) {
                LogManager.instance().logEvent("event_completed", "eventType", eventType);
            }
        }
    }

    @Override
    public ArrayList<HashMap<String, Object>> getStatus() {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();

        ArrayList<String> resources = new ArrayList<String>();
        resources.add("snowball");
        resources.add("candycane");
        resources.add("ball");
        resources.add("bells");

        ResourceManager manager = ServiceLocator.getProfileState().getResourceManager();
        for(String sub_type : resources){
            HashMap<String, Object> element = new HashMap<String, Object>();
            element.put("type", "resource");
            element.put("subtype", sub_type);
            element.put("current", manager.resourceCount(sub_type));
            result.add(element);
        }

        return result;
    }

    @Override
    public String iconName() {
        return "events/icon_xmas.png";
    }

    @Override
    public String type() {
        return eventType;
    }
}
