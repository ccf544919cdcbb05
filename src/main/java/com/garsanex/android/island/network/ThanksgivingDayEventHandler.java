/*
 * Runs the Thanksgiving event: it spawns turkey visitors on the home island and on friends'
 * islands, puts a badge on the pier and logs completion when the main building is built. When the
 * status becomes active, setStatus registers three notification observers, and start sets special
 * flag 2 and makes this handler the person controller's visitor delegate before visitors are
 * topped up. Home spawns run one second apart on a single-thread executor, and each one is queued
 * onto the OpenGL thread before it touches the map. When onAllDestroyed fires, one more visitor is
 * added a minute later. On a friend's island, a session kept in the social custom data picks a
 * strategy and moves one step further for each new friend visited. Completion, expiry or removal
 * undoes all of this and clears the session data.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.ResourceManager;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class ThanksgivingDayEventHandler extends EventHandler implements EventHandlerInterfaceEx, PersonController.VisitorDelegate {

    /**
     * Key returned by type(), and also passed to the progress window and to the completion log
     * event.
     */
    public static final String eventType = "thanksgiving_day";

    /**
     * Building whose construction, when the counter reads 1, is logged as the event being
     * completed.
     */
    private final static String sMainBuildingName = "tg_building_big_turkey_13";

    /**
     * Listens for NotifyIslandLoading and cancels both spawn executors, so that spawns still
     * pending do not run against the island being loaded.
     */
    private NotificationObserver mIslandUnloadingObserver;
    private NotificationObserver mBuildingBuiltObserver;
    private NotificationObserver mShipObserver;

    /**
     * Holds the current batch of staggered home spawns; each call to addMonsters replaces it.
     */
    private ScheduledThreadPoolExecutor mMonstersAddExecutor;
    /**
     * Holds the single delayed spawn scheduled by onAllDestroyed.
     */
    private ScheduledThreadPoolExecutor mOneMonsterAddExecutor;

    public ThanksgivingDayEventHandler(int eventId, HashMap<String, Object> data) {
        super(eventId, data);
    }

    @Override
    public String type() {
        return eventType;
    }
@Override
    public void setStatus(int status) {
        // The observers are kept in fields so that the terminal branch removes the same instances
        // it registered here.
        if(status == Event.EVENT_STATUS_ACTIVE)
        {
            mShipObserver = new NotificationObserver("NotifyBoatArrived") {
                @Override
                public void onMessage(Object notification, Object arg) {
                    // Each boat arrival applies the delegate, badge and flag again and tops up the
                    // visitors.
                    start();
                    checkMonsters();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mShipObserver);

            mBuildingBuiltObserver = new NotificationObserver("NotifyBuildingBuilt") {
                @Override
                public void onMessage(Object notification, Object arg) {
                    onBuildingBuilt((Building)arg);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mBuildingBuiltObserver);

            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object notification, Object arg) {
                    // Exceptions from shutdownNow are swallowed so the notification handler
                    // returns normally.
                    try {
                        if (mMonstersAddExecutor != null) {
                            mMonstersAddExecutor.shutdownNow();
                        }

                        if (mOneMonsterAddExecutor != null) {
                            mOneMonsterAddExecutor.shutdownNow();
                        }
                    } catch (Exception e) {

                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);

            // start already calls showUI, so showUI runs twice here; the second call adds nothing
            // once the pier reports hasBadge().
            start();
            showUI();
            checkMonsters();
        }
        else if(status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT)
        {
            // The ship, building and loading observers are all removed here.
            NotificationCenter.defaultCenter().removeObserver(mShipObserver);
            NotificationCenter.defaultCenter().removeObserver(mBuildingBuiltObserver);
            NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
            stop();
        }


    }

    private void start() {

        setupMonsterDelegate();

        showUI();

        // The value 2 is set here and cleared with the same value in stop.
        ServiceLocator.getGameService().setSpecialFlags(2);
    }

    private void stop() {

        // The pier is looked up under the key "pier", and the null check means stop still works on
        // a map without one.
        PierBuilding building = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        if (building != null) {
            building.setAnimatedBadge(null, null);
        }

        PersonController personCont = ServiceLocator.getMap().getPersonController();
        personCont.removeAllVisitors();
        // Detaching the delegate stops onAllDestroyed callbacks, so no new respawn gets scheduled
        // after teardown.
        personCont.setVisitorDelegate(null);

        if (mOneMonsterAddExecutor != null) {
            try {
                mOneMonsterAddExecutor.shutdownNow();
            } catch (Exception e) {
            }
        }

        if (mMonstersAddExecutor != null) {
            try {
                mMonstersAddExecutor.shutdownNow();
            } catch (Exception e) {
            }
        }
        ServiceLocator.getGameService().resetSpecialFlags(2);

        // Once these four keys are removed, monsterSessionStart reads null on the next visit, so
        // checkGuestMonsters starts a fresh session.
        HashMap<String, Object> socData = ServiceLocator.getSocial().getCustomSocData();
        if (socData != null) {
            socData.remove("monsterSessionStart");
            socData.remove("lastIdx");
            socData.remove("strategyNum");
            socData.remove("visitedFriends");
        }
    }

    /**
     * Cancels the previous batch, then schedules monCount attempts at i seconds each; for example,
     * 3 gives attempts at 0 s, 1 s and 2 s. A count of zero or less schedules nothing.
     */
    private void addMonsters(int monCount) {

        if (mMonstersAddExecutor != null) {
            try {
                mMonstersAddExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mMonstersAddExecutor = new ScheduledThreadPoolExecutor(1);

        for(int i = 0; i < monCount; i++) {
            mMonstersAddExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // This check runs on the executor thread. If the player is a guest or not on
                    // map 0, the rest of the batch is cancelled instead of being skipped one
                    // attempt at a time.
                    if (!ServiceLocator.getGameService().isGuestMode() && ServiceLocator.getGameService().getCurrentMapIndex() == 0) {
                        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                ConfigService Config = ServiceLocator.getGlobalConfig();
                                PersonController personCont = ServiceLocator.getMap().getPersonController();

                                // The count and state are checked again on the GL thread because
                                // they may have changed between scheduling and running.
                                if(!canAddMonster())
                                    return;

                                GameService gameService = ServiceLocator.getGameService();
                                boolean guestMode = gameService.isGuestMode();
                                boolean isGoing = gameService.isGoing();

                                if (guestMode || isGoing)
                                    return;

                                // Home visitors use the same kind, "thanxgiving", as the
                                // friend-island visitors.
                                personCont.addVisitor("thanxgiving", getRandomModel((HashMap<String, Object>)Config.get("monsters")));

                            }
                        });
                    }
                    else {
                        try {
                            mMonstersAddExecutor.shutdownNow();
                        } catch (Exception e) {
                        }
                    }
                }
            }, i * 1000, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * Adds a visitor only if none are present, so a visitor that appeared during the minute's
     * delay prevents the extra one.
     */
    private void addOneMonster() {
        if (ServiceLocator.getGameService().isGuestMode())
            return;

        PersonController personCont = ServiceLocator.getMap().getPersonController();
        ArrayList<MapTouchStaff> list = personCont.getVisitorList();
        HashMap<String, Object> cfg = (HashMap<String, Object>)ServiceLocator.getGlobalConfig().get("monsters");

        if (list.size() == 0)
            personCont.addVisitor("thanxgiving", getRandomModel(cfg));
    }

    /**
     * Ignores the config and always returns "Turkey".
     */
    private static String getRandomModel(HashMap<String, Object> config) {
        return "Turkey";
    }
/**
 * Returns early while the batch still has queued spawns. Otherwise it cancels the finished batch
 * and any pending respawn, then schedules one addOneMonster that runs 60 seconds later on the GL
 * thread.
 */
@Override
    public void onAllDestroyed() {

        if (mMonstersAddExecutor != null) {
            try {
                if (mMonstersAddExecutor.getQueue().size() > 0)
                    return;

                mMonstersAddExecutor.shutdownNow();
            } catch (Exception e) {
            }
        }

        int monsterInterval = 60 * 1000;

        if (mOneMonsterAddExecutor != null) {
            try {
                mOneMonsterAddExecutor.shutdownNow();
            } catch (Exception e) {
            }
        }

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
        }, monsterInterval, TimeUnit.MILLISECONDS);
    }

    private void setupMonsterDelegate() {
        PersonController personCont = ServiceLocator.getMap().getPersonController();
        personCont.setVisitorDelegate(this);
    }

    /**
     * Compares the live visitor count with totalMonsterCount from the global config; for example,
     * a total of 5 with 5 visitors present still returns true.
     */
    private boolean canAddMonster(){

        // сколько всего должно быть монстров в данный момент
        int totalCount = (int)ServiceLocator.getGlobalConfig().get("totalMonsterCount");

        PersonController personCont = ServiceLocator.getMap().getPersonController();
        ArrayList<MapTouchStaff> list = personCont.getVisitorList();

        return list.size() <= totalCount;
    }
@Override
    public String iconName() {
        return "events/icon_thanksgiving_day.png";
    }
@Override
    public void iconAction() {
        // The window receives the time remaining, computed as the event end minus the current
        // TimeSource time and cast to long.
        HolidayProgressWindow.show((long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic() ), eventType);
    }

    /**
     * Builds one entry for each of the four fruit resources, in a fixed order, holding the
     * player's current count from the profile's resource manager.
     */
    @Override
    public ArrayList<HashMap<String, Object>> getStatus()
    {
        ArrayList<String> types = new ArrayList<String>();
        types.add("orange");
        types.add("vine");
        types.add("berry");
        types.add("apple");

        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        for (String t : types) {
            HashMap<String, Object> res = new HashMap<String, Object>();
            res.put("type", "resource");
            res.put("subtype", t);
            res.put("current", rm.resourceCount(t));
            result.add(res);
        }

        return result;
    }

    /**
     * The badge is added only on map 0, outside guest mode, and when the pier has no badge yet, so
     * repeated calls never replace it.
     */
    private void showUI() {

        PierBuilding building = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        boolean isGuestMode = ServiceLocator.getGameService().isGuestMode();
        if (ServiceLocator.getGameService().getCurrentMapIndex() == 0 && !isGuestMode && !building.hasBadge()) {
            building.setAnimatedBadge("pier_turkey", new MapTouchDelegate() {
                @Override
                public void onTouch() {
                    // Touching the badge while in guest mode does nothing.
                    if (!ServiceLocator.getGameService().isGuestMode()) {
                        HolidayProgressWindow.show((long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic()), eventType);
                    }
                }

                @Override
                public void onShouldBeRemoved() {
                }
            });
        }
    }

    /**
     * Logs completion only when the achievement counter count_now_ plus the building name reads 1.
     * Later copies push the counter above 1, so the event is logged once.
     */
    private void onBuildingBuilt(Building building) {
        if (building.name().equals(sMainBuildingName)) {
            long counter = AchievementsLogic.sharedLogic().valueForCounter("count_now_" + building.name());
            if (counter == 1) {
                LogManager.instance().logEvent("event_completed", "eventType", eventType);
            }
        }
    }

    /**
     * Guests get the friend-session logic; otherwise the home island is topped up.
     */
    private void checkMonsters() {

        if (!ServiceLocator.getGameService().isGuestMode()) {
            checkHomeMonsters();
        }
        else {
            checkGuestMonsters();
        }
    }

    /**
     * Tops up to totalMonsterCount from getConfig; for example, a total of 5 with 2 visitors
     * present calls addMonsters(3). Maps other than index 0 are ignored.
     */
    private void checkHomeMonsters() {
        if (ServiceLocator.getGameService().getCurrentMapIndex() != 0)
            return;


        PersonController personCont = ServiceLocator.getMap().getPersonController();
        ArrayList<MapTouchStaff> list = personCont.getVisitorList();

        // сколько всего должно быть монстров в данный момент
        int totalCount = (int)ServiceLocator.getConfig().get("totalMonsterCount");
        addMonsters(totalCount - list.size());
    }

    /**
     * Acts only on the island of a friend. A session lasts friendMonsterPeriod, in TimeSource
     * units, from monsterSessionStart. Within a session, each distinct friend moves lastIdx
     * forward by one step of the chosen strategy, and a repeat visit to the same friend spawns
     * nothing.
     */
    private void checkGuestMonsters() {

        IslandSocialManager social = ServiceLocator.getSocial();
        String currentGuestId = ServiceLocator.getGameService().guestId();

        if (currentGuestId == null)
            return;

        boolean isOurFriend = social.isPlayerFriend(currentGuestId);
        if (!isOurFriend)
            return;

        PersonController personCont = ServiceLocator.getMap().getPersonController();
        ConfigService Config = ServiceLocator.getGlobalConfig();

        int monsterSessionPeriod = (int)Config.get("friendMonsterPeriod");
        HashMap<String, Object> orders = (HashMap<String, Object>)Config.get("friendMonstersOrders");

        ArrayList<ArrayList<String>> strategies = (ArrayList<ArrayList<String>>)orders.get("thx");

        HashMap<String, Object> socData = social.getCustomSocData();

        boolean startNewSession = false;

        Double lastSessionStart = (Double)socData.get("monsterSessionStart");
        if (lastSessionStart == null) {
            startNewSession = true;
        }
        else if (lastSessionStart + monsterSessionPeriod <= TimeSource.timeStatic()) {
            startNewSession = true;
        }

        int idx = 0;
        int curStrategyNum = 0;
        ArrayList<String> visitedFriends = null;

        if (startNewSession) {

            socData.put("monsterSessionStart", TimeSource.timeStatic());

            socData.put("lastIdx", 0);

            // The strategy is chosen at random, seeded with the current time in milliseconds.
            curStrategyNum = new Random(System.currentTimeMillis()).nextInt(strategies.size());
            socData.put("strategyNum", curStrategyNum);

            visitedFriends = new ArrayList<String>();
            socData.put("visitedFriends", visitedFriends);

            idx = 0;

        } else {

            idx = (Integer)socData.get("lastIdx");

            // The limit uses the length of strategy 0 for every strategy. For example, with 3
            // steps idx goes 0, 1, 2, and later visits in the same session spawn nothing.
            if (idx >= strategies.get(0).size() - 1) {
                return;
            }

            visitedFriends = (ArrayList<String>)socData.get("visitedFriends");
            if (visitedFriends != null && visitedFriends.contains(currentGuestId))
                return;

            idx += 1;
            socData.put("lastIdx", idx);

            curStrategyNum = (Integer)socData.get("strategyNum");
        }

        // Recording the friend stops a return visit to them within the session from moving the
        // step forward.
        visitedFriends.add(currentGuestId);

        Log.v("thanksgivingday", "cur strategy: " + curStrategyNum);
        Log.v("thanksgivingday", "cur idx: " + idx);

        ArrayList<String> curStrategy = strategies.get(curStrategyNum);
        String stepModels = curStrategy.get(idx);
        // Each step is a comma-separated list of model names, and each name becomes one visitor;
        // for example, "Turkey,Turkey" spawns two.
        String[] models = stepModels.split(",");
        for(String s : models) {
            personCont.addVisitor("thanxgiving", s);
        }
    }


}
