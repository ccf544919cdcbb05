/*
 * Runs a seasonal island event while it is active. It marks the pier's boat and adds a pier badge;
 * touching either opens a progress window showing the time left. It also spawns monster visitors.
 * When the event becomes active it subscribes to pirate-arrival and island-loading notifications:
 * the first reruns setup and the monster check, and the second cancels pending spawns. At home,
 * monsters are topped up to a configured count one per second by a single-thread scheduled
 * executor whose tasks move onto the OpenGL thread. On a friend's island, a session kept in the
 * social manager's custom data map picks which monsters appear. On completion, expiry or removal,
 * stop undoes the flags, badge, visitors, executors and session data.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.Boat;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.services.ConfigService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;
import com.garsanex.android.island.ui.HolidayProgressWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

/**
 * Registers itself with the map's person controller as the visitor delegate in
 * setupMonsterDelegate, and the controller's delegate is cleared again in stop.
 */
public class HalloweenEventHandler extends EventHandler implements EventHandlerInterfaceEx, PersonController.VisitorDelegate {
    /**
     * Serves as the type() value, the log tag and the type passed to HolidayProgressWindow.
     */
    public final static String eventType = "halloween";
    /**
     * Pirate-arrival observer, added on activation and removed when the event ends.
     */
    private NotificationObserver mShipObserver;
    /**
     * Island-loading observer; it only shuts down the two spawn executors.
     */
    private NotificationObserver mIslandUnloadingObserver;
    /**
     * Holds the batch of timed home-island spawns; each addMonsters call shuts down the previous
     * instance and replaces it.
     */
    private ScheduledThreadPoolExecutor mMonstersAddExecutor;
    /**
     * Holds the single delayed spawn scheduled by onAllDestroyed.
     */
    private ScheduledThreadPoolExecutor mOneMonsterAddExecutor;


    /**
     * Looks up the pier building under the key "pier". If it exists, it marks the boat special,
     * makes boat touches open the progress window and shows the event UI. Independently of the
     * pier, it installs the visitor delegate and sets special flag 1 on the game service. Pirate
     * arrivals rerun it, so a newly arrived boat is marked too.
     */
    private void start(){
        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        if (pier != null){
            Boat boat = pier.getBoat();
            if (boat != null){
                boat.setSpecial(true);
                boat.setDelegate(new MapTouchDelegate() {
                    @Override
                    public void onTouch() {
                        if (!ServiceLocator.getGameService().isGuestMode()) {
                            // The remaining time is timeEnd minus now, truncated by the long cast,
                            // e.g. 1000.7 - 400.2 = 600.5 becomes 600.
                            HolidayProgressWindow.show((long)(mManager.event(mEventId).timeEnd() - TimeSource.timeStatic()), eventType);
                        }
                    }

                    @Override
                    public void onShouldBeRemoved() {

                    }
                });
            }
            // Only reached when the pier exists; showHalloweenUI checks hasBadge itself, so
            // calling it again from setStatus adds no second badge.
            showHalloweenUI();
        }
        setupMonsterDelegate();
        ServiceLocator.getGameService().setSpecialFlags(1);
    }

    /**
     * Reverses start: clears the badge, the boat marking, all visitors and the delegate. It stops
     * both executors and clears special flag 1. It also removes the friend-visit session keys, so
     * the next activation begins a fresh session.
     */
    private void stop(){
        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        if (pier != null){
            pier.setAnimatedBadge(null, null);
            Boat boat = pier.getBoat();
            if (boat != null){
                boat.setSpecial(false);
                boat.setDelegate(null);
            }
        }
        PersonController personController = ServiceLocator.getMap().getPersonController();
        personController.removeAllVisitors();
        personController.setVisitorDelegate(null);
        // shutdownNow drops spawns that are scheduled but not yet started.
        if (mOneMonsterAddExecutor != null){
            try {
                mOneMonsterAddExecutor.shutdownNow();
            } catch (Exception ignored) {
            }
        }
        if (mMonstersAddExecutor != null){
            try {
                mMonstersAddExecutor.shutdownNow();
            } catch (Exception ignored) {
            }
        }
        ServiceLocator.getGameService().resetSpecialFlags(1);
        HashMap<String, Object> socData = ServiceLocator.getSocial().getCustomSocData();
        if (socData != null){
            socData.remove("monsterSessionStart");
            socData.remove("lastIdx");
            socData.remove("strategyNum");
            socData.remove("visitedFriends");
        }
    }

    /**
     * Reads totalMonsterCount from getConfig; unboxing throws if the key is absent. The comparison
     * is inclusive: with a maximum of 5 and 5 visitors present, it returns true.
     */
    private boolean canAddMonster(){
        ConfigService conf = ServiceLocator.getConfig();
        PersonController personController = ServiceLocator.getMap().getPersonController();
        ArrayList<MapTouchStaff> listVisitors = personController.getVisitorList();

        int maxMonstersCount = (Integer)conf.get("totalMonsterCount");

        return listVisitors.size() <= maxMonstersCount;
    }

    /**
     * Schedules totalMonsters spawns at 0, 1000, 2000 ... ms, so 3 gives delays of 0, 1000 and
     * 2000. A zero or negative count schedules nothing, but the executor is still replaced.
     */
    private void addMonsters(int totalMonsters){
        if (mMonstersAddExecutor != null){
            try {
                mMonstersAddExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A single worker thread, so the spawns fire one after another.
        mMonstersAddExecutor = new ScheduledThreadPoolExecutor(1);

        for(int i = 0; i < totalMonsters; i++){
            mMonstersAddExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // Rechecked when each task fires because the player may have left the home map
                    // (index 0) during the delay; shutting down here cancels every later spawn in
                    // the batch.
                    if (ServiceLocator.getGameService().isGuestMode() || ServiceLocator.getGameService().getCurrentMapIndex() != 0){
                        try {
                            mMonstersAddExecutor.shutdownNow();
                        } catch (Exception ignored) {
                        }
                    } else {
                        // Map changes are posted to the OpenGL thread rather than made on the
                        // executor thread.
                        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                ConfigService config = ServiceLocator.getGlobalConfig();
                                PersonController personController = ServiceLocator.getMap().getPersonController();
                                // The count is checked again on the GL thread, since other
                                // visitors may have been added since scheduling.
                                if (!canAddMonster()){
                                    return;
                                }
                                GameService gameService = ServiceLocator.getGameService();
                                if (!gameService.isGuestMode() && !gameService.isGoing()) {
                                    // The monster key is a random key of the "hw" entry in the
                                    // global config's "monsters" map.
                                    personController.addVisitor("hw", Helpers.getRandomKey((HashMap) ((HashMap) config.get("monsters")).get("hw")), "count_halloween_creatures_click", null);
                                }
                            }
                        });
                    }
                }
            }, (i * 1000), TimeUnit.MILLISECONDS); //add monsters one second apart
        }

    }

    /**
     * Schedules the deficit between the configured total and the current visitors, e.g. 8 - 3 = 5
     * spawns. If there are more visitors than the total, the negative result spawns none.
     */
    private void checkHomeMonsters(){
        ConfigService globalConfig = ServiceLocator.getGlobalConfig();
        PersonController personController = ServiceLocator.getMap().getPersonController();
        int totalMonsterCount = (Integer)globalConfig.get("totalMonsterCount");
        int addMonsterCount = totalMonsterCount - personController.getVisitorList().size();
        Log.v(eventType, "add " + String.valueOf(addMonsterCount) + " monsters");
        addMonsters(addMonsterCount);
    }

    /**
     * Acts only for a non-null guest ID that belongs to a friend. Within one session, each newly
     * visited friend advances lastIdx through the session's chosen order, and that step's
     * comma-separated monster keys are added. Repeat visits and exhausted orders add nothing.
     */
    private void checkGuestMonsters(){
        IslandSocialManager socialManager = ServiceLocator.getSocial();
        GameService gameService = ServiceLocator.getGameService();
        String curGuestId = gameService.guestId();
        if (curGuestId == null){
            return;
        }
        if (!socialManager.isPlayerFriend(curGuestId)){
            return;
        }
        PersonController personController = ServiceLocator.getMap().getPersonController();
        ConfigService globalConfig = ServiceLocator.getGlobalConfig();
        int friendMonsterPeriod = (Integer)globalConfig.get("friendMonsterPeriod");
        ArrayList<String> friendsList = null;
        HashMap<String, ArrayList<ArrayList<String>>> monstersOrders = (HashMap<String, ArrayList<ArrayList<String>>>)globalConfig.get("friendMonstersOrders");
        ArrayList<ArrayList<String>> orders = monstersOrders.get("hw");
        HashMap<String, Object> customSocData = socialManager.getCustomSocData();
        Double sessionStartTime = (Double)customSocData.get("monsterSessionStart");
        int idx = 0;
        int strategyNum = 0;
        // within a running session each newly visited friend advances the order index,
        // otherwise a new session starts with a random strategy
        if (sessionStartTime != null && sessionStartTime + friendMonsterPeriod > TimeSource.timeStatic()){
            idx = (Integer)customSocData.get("lastIdx");
            // The cap comes from the first order's length for every strategy. With 4 entries, the
            // session stops once idx reaches 3, giving 4 visits with monsters in total.
            if (idx >= (orders.get(0).size()) - 1){
                return;
            }
            friendsList = (ArrayList<String>)customSocData.get("visitedFriends");
            // A friend already visited in this session gets no monsters again.
            if (friendsList != null && friendsList.contains(curGuestId)){
                return;
            }
            idx++;
            // The advanced index is saved before it is used below.
            customSocData.put("lastIdx", idx);
            strategyNum = (Integer)customSocData.get("strategyNum");
        } else {
            customSocData.put("monsterSessionStart", TimeSource.timeStatic());
            customSocData.put("lastIdx", 0);
            // Picks a strategy from 0 to orders.size() - 1, seeded with the current time in ms.
            strategyNum = new Random(System.currentTimeMillis()).nextInt(orders.size());
            customSocData.put("strategyNum", strategyNum);
            // The same list object is stored in the map, so adding the guest below also updates
            // the stored session data.
            friendsList = new ArrayList<String>();
            customSocData.put("visitedFriends", friendsList);
        }
        // Recording the guest makes later visits within the session skip this friend.
        friendsList.add(curGuestId);
        Log.v(eventType, "cur strategy: " + String.valueOf(strategyNum));
        Log.v(eventType, "cur idx: " + String.valueOf(idx));
        // The entry is a comma-separated key list, e.g. "a,b" adds visitors a and b.
        String monsterStr = orders.get(strategyNum).get(idx);
        String[] monsterList = monsterStr.split(",");
        for (String key : monsterList) {
            Log.v(eventType, "add " + key);
            personController.addVisitor("hw", key);
        }
    }


    /**
     * Home players get the count top-up; guests get the friend-session monsters.
     */
    private void checkMonsters(){
        if (!ServiceLocator.getGameService().isGuestMode()) {
            checkHomeMonsters();
        } else {
            checkGuestMonsters();
        }
    }

    /**
     * Adds one random monster, only at home and only when no visitors are present at the moment it
     * runs.
     */
    private void addOneMonster(){
        if (!ServiceLocator.getGameService().isGuestMode()) {
            PersonController personController = ServiceLocator.getMap().getPersonController();
            ArrayList<MapTouchStaff> listVisitors = personController.getVisitorList();
            HashMap<String, Object> monsters = (HashMap<String, Object>) ((HashMap) ServiceLocator.getGlobalConfig().get("monsters")).get("hw");
            if (listVisitors.size() == 0) {
                personController.addVisitor("hw", Helpers.getRandomKey(monsters));
                Log.v(eventType, "add single monster");
            }
        }
    }

    /**
     * The badge is guarded by hasBadge and is never added for guests. The energy bar is added on
     * every call, without that guard.
     */
    private void showHalloweenUI(){
        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        if (!ServiceLocator.getGameService().isGuestMode() && pier != null && !pier.hasBadge()) {
            pier.setAnimatedBadge("pier_bat", new MapTouchDelegate() {
                @Override
                public void onTouch() {
                    if (!ServiceLocator.getGameService().isGuestMode()){
                        HolidayProgressWindow.show((long)(mManager.event(mEventId).timeEnd() - TimeSource.timeStatic()), eventType);
                    }

                }

                @Override
                public void onShouldBeRemoved() {
                }
            });
        }
        MainScene.instance().getEnergyPanel().addEnergyBar();
    }

    public HalloweenEventHandler(int eventId, HashMap<String, Object> args) {
        super(eventId, args);
    }

    /**
     * Cancels any pending batch spawns and replaces the single-spawn executor. After 60 s it
     * queues addOneMonster on the GL thread, which still adds a monster only if the visitor list
     * is empty then.
     */
    @Override
    public void onAllDestroyed() {
        if (mMonstersAddExecutor != null){
            try {
                mMonstersAddExecutor.shutdownNow();
            } catch (Exception ignored){
            }
        }
        // The previous one-monster executor is shut down before a new one is created.
        if (mOneMonsterAddExecutor != null)
            mOneMonsterAddExecutor.shutdownNow();
        mOneMonsterAddExecutor = new ScheduledThreadPoolExecutor(1);
        mOneMonsterAddExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        addOneMonster();
                    }
                });
            }
        }, 60000, TimeUnit.MILLISECONDS); //one minute
    }

    /**
     * stop sets the delegate back to null.
     */
    private void setupMonsterDelegate(){
        PersonController personController = ServiceLocator.getMap().getPersonController();
        personController.setVisitorDelegate(this);
    }

    @Override
    public String type() {
        return eventType;
    }

    /**
     * Activation registers both observers, then runs start, showHalloweenUI and checkMonsters.
     * Completed, expired and remove-old statuses remove the pirate observer and run stop. Any
     * other status does nothing.
     */
    @Override
    public void setStatus(int status) {
        if (status == Event.EVENT_STATUS_ACTIVE) {
            mManager.event(mEventId);
            mShipObserver = new NotificationObserver("NotifyPirateArrived") {
                @Override
                public void onMessage(Object obj, Object data) {
                    // Each pirate arrival re-marks the boat and runs another monster check.
                    HalloweenEventHandler.this.start();
                    HalloweenEventHandler.this.checkMonsters();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mShipObserver);

            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object obj, Object data) {
                    // Cancels pending spawns so none are scheduled to run after another island
                    // starts loading.
                    try {
                        if (mMonstersAddExecutor != null){
                            mMonstersAddExecutor.shutdownNow();
                        }
                        if (mOneMonsterAddExecutor != null){
                            mOneMonsterAddExecutor.shutdownNow();
                        }
                    } catch (Exception ignored) {
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);

            this.start();
            showHalloweenUI();
            checkMonsters();
        } else if (status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            NotificationCenter.defaultCenter().removeObserver(mShipObserver);
            this.stop();
        }
    }
    /**
     * Opens the same progress window as a pier touch, but without the guest-mode check.
     */
    @Override
    public void iconAction() {
        HolidayProgressWindow.show((long)(mManager.event(mEventId).timeEnd() - TimeSource.timeStatic()), eventType);
    }

    @Override
    public String iconName() {
        return "events/pumpkin1.png";
    }

    /**
     * Returns one entry per listed resource, in the fixed order given. Each entry holds type
     * "resource", the resource name as subtype, and the profile's current count.
     */
    @Override
    public ArrayList<HashMap<String, Object>> getStatus() {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();

        ArrayList<String> resources1 = new ArrayList<String>();
        resources1.add("bone");
        resources1.add("candle");
        resources1.add("hw_bat");
        resources1.add("hw_wizard_hat");

        ResourceManager manager = ServiceLocator.getProfileState().getResourceManager();
        for (String resource : resources1){
            HashMap<String, Object> info = new HashMap<String, Object>();
            info.put("type", "resource");
            info.put("subtype", resource);
            info.put("current", manager.resourceCount(resource));
            result.add(info);
        }

        return result;
    }


}
