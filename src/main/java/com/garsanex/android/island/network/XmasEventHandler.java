/*
 * Runs a seasonal holiday event on the player's island by reacting to event status changes and app
 * notifications. When the event becomes active it registers observers for boat arrival, building
 * completion, map loading and island loading, shows a pier badge and energy bar, and populates the
 * map with themed visitors. On the home map visitors are added in timed batches on background
 * executors, and each add is handed to the OpenGL thread through queueEvent. On a friend's island
 * a stored per-session strategy decides which visitors appear. When the event ends the observers
 * are removed, visitors cleared and the executors shut down.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapObjectCollection;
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
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class XmasEventHandler extends EventHandler implements EventHandlerInterfaceEx{
    private NotificationObserver mShipObserver;
    private NotificationObserver mBuildingBuiltObserver;
    private NotificationObserver mIslandUnloadingObserver;
    private NotificationObserver mMapLoadedObserver;
    private final static String sMainBuildingName = "xmas_castle_2_12";
    public final static String eventType = "xmas";
    /**
     * Batch executor built by addMonsters; it is replaced on each call and shut down by stop, by
     * the island-loading observer, or by its own tasks when the player leaves the home map.
     */
    private ScheduledThreadPoolExecutor mMonstersAddExecutor;
    /**
     * Executor for the delayed single visitor armed when all visitors are destroyed; the delegate
     * creates a new one each time.
     */
    private ScheduledThreadPoolExecutor mOneMonsterAddExecutor;

    /**
     * Installs the visitor delegate and sets special flag 4 on the game service; stop undoes both,
     * so the two run as a pair.
     */
    private void start()
    {
        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        setupMonsterDelegate();
        ServiceLocator.getGameService().setSpecialFlags(4);
    }

    /**
     * Clears the pier badge when a pier exists, removes every visitor and the delegate, shuts down
     * both executors if present, then clears flag 4; exceptions from shutdownNow are swallowed.
     */
    private void stop()
    {
        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        if (pier != null)
            pier.setAnimatedBadge(null, null);
        PersonController personController = ServiceLocator.getMap().getPersonController();
        personController.removeAllVisitors();
        personController.setVisitorDelegate(null);
        if (mOneMonsterAddExecutor != null) {
            try {
                mOneMonsterAddExecutor.shutdownNow();
            } catch (Exception exception){

            }
        }
        if (mMonstersAddExecutor != null) {
            try {
                mMonstersAddExecutor.shutdownNow();
            } catch (Exception exception){

            }
        }
        ServiceLocator.getGameService().resetSpecialFlags(4);
    }

    /**
     * Picks a model key by cumulative probability: with entries whose probabilities are 0.3 and
     * 0.7 in iteration order and a draw of 0.5, the running total is 0.3 then 1.0, so the second
     * key is returned. If the total never reaches the draw the last key visited is returned, and
     * an empty map yields null. Order follows HashMap key iteration.
     */
    private static String getRandomModel(HashMap<String, Object> monstersSettings)
    {
        double random_value = Math.random();
        double current_probability = 0;
        String key = null;
        for (Iterator<String> it = monstersSettings.keySet().iterator(); it.hasNext();) {
            key = it.next();
            current_probability += (double) ((HashMap<String, Object>) monstersSettings.get(key)).get("probability");
            if (random_value <= current_probability){
                break;
            }
        }

        return key;
    }

    /**
     * Allows another add while the visitor list holds ten or fewer entries.
     */
    private boolean canAddMonster(){
        return ServiceLocator.getMap().getPersonController().getVisitorList().size() <= 10;
    }

    /**
     * Discards any earlier batch, then schedules count tasks one second apart: for count 3 they
     * fire at 0, 1000 and 2000 ms. A count of zero or less schedules nothing but still replaces
     * the executor.
     */
    private void addMonsters(int count)
    {
        if (mMonstersAddExecutor != null) {
            try {
                mMonstersAddExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mMonstersAddExecutor = new ScheduledThreadPoolExecutor(1);
        for (int idx = 0; idx < count; ++idx)
        {
            mMonstersAddExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // Runs on the executor thread; leaving the home map or entering guest mode
                    // cancels every remaining task in the batch.
                    if (ServiceLocator.getGameService().isGuestMode() || ServiceLocator.getGameService().getCurrentMapIndex() != 0)
                    {
                        try {
                            mMonstersAddExecutor.shutdownNow();
                        } catch (Exception e){}
                        return;
                    }
                    // The visitor is added on the OpenGL thread, where the limit and guest or
                    // travel state are checked again because they may have changed since
                    // scheduling.
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            ConfigService config = ServiceLocator.getGlobalConfig();
                            PersonController personController = ServiceLocator.getMap().getPersonController();
                            if (!canAddMonster())
                                return;
                            GameService service = ServiceLocator.getGameService();
                            if (service.isGuestMode()|| service.isGoing())
                                return;
                            personController.addVisitor("xmas", getRandomModel((HashMap<String, Object>) ((HashMap<String, Object>) config.get("monsters")).get("xmas")));
                        }
                    });
                }
            }, idx * 1000, TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Fills the home map up to ten visitors: with four present, six are scheduled.
     */
    private void checkHomeMonsters()
    {
        if (ServiceLocator.getGameService().getCurrentMapIndex() != 0)
            return;
        PersonController personController = ServiceLocator.getMap().getPersonController();
        int countToAdd = 10 - personController.getVisitorList().size();
        Log.v("xmas", "add " + String.valueOf(countToAdd) + " snowmans");
        addMonsters(countToAdd);
    }

    /**
     * Applies to a friend's island only; with no guest id or a guest who is not a friend, nothing
     * is added. Session data lives in the social manager's custom data map, which this method both
     * reads and updates.
     */
    private void checkGuestMonsters()
    {
        IslandSocialManager socManager = ServiceLocator.getSocial();
        String curFriendGuestId = ServiceLocator.getGameService().guestId();

        if (curFriendGuestId == null)
            return;
        if (!socManager.isPlayerFriend(curFriendGuestId))
            return;

        PersonController personController = ServiceLocator.getMap().getPersonController();
        ConfigService config = ServiceLocator.getGlobalConfig();
        // Period length is compared with TimeSource seconds: a session started at 1000 with a
        // period of 3600 expires once the time reaches 4600.
        int friendMonsterPeriod = (Integer)config.get("friendMonsterPeriod");
        ArrayList<ArrayList<String>> strategies = (ArrayList<ArrayList<String>>)((HashMap<String, Object>) config.get("friendMonstersOrders")).get("xmas");

        HashMap<String,Object> customSocData = socManager.getCustomSocData();
        int strategyNum, lastIdx;
        Double monsterSessionStart = (Double)customSocData.get("monsterSessionStart");
        // Start a new session when none exists or the previous one has expired
        if (monsterSessionStart == null || ((monsterSessionStart + friendMonsterPeriod) <= TimeSource.timeStatic()))
        {
            customSocData.put("monsterSessionStart", TimeSource.timeStatic());
            lastIdx = 0;
            customSocData.put("lastIdx", lastIdx);
            // A fresh session picks a random strategy and resets the step index and the
            // visited-friends list.
            strategyNum = new Random(System.currentTimeMillis()).nextInt(strategies.size());
            customSocData.put("strategyNum", strategyNum);
            customSocData.put("visitedFriends", new ArrayList<String>());
        }
        else
        {
            lastIdx = (Integer)customSocData.get("lastIdx");
            // The step limit comes from the first strategy's length, so every strategy is expected
            // to have the same number of steps: with three steps, visits advance the index 0, 1, 2
            // and then stop adding.
            int maxIdx = strategies.get(0).size() - 1;
            if (lastIdx >= maxIdx)
                return;

            ArrayList<String> visitedFriends = (ArrayList<String>)customSocData.get("visitedFriends");
            // A friend already visited in this session adds nothing and does not advance the step.
            if (visitedFriends != null && visitedFriends.contains(curFriendGuestId))
                return;
            // Moves to the next step before it is used, so the first visit in a session uses step
            // 0 and each later new friend uses the following step.
            customSocData.put("lastIdx", ++lastIdx);
            strategyNum = (Integer)customSocData.get("strategyNum");


        }

        // Records the current friend in the session's list, which the branch above created or
        // which must already exist.
        ArrayList<String> visitedFriends = (ArrayList<String>)customSocData.get("visitedFriends");
        visitedFriends.add(curFriendGuestId);
        Log.v("xmas", "cur strategy: " + String.valueOf(strategyNum));
        Log.v("xmas", "cur idx: " + String.valueOf(lastIdx));
        ArrayList<String> curStrategy = strategies.get(strategyNum);
        // Each step is a comma-separated list of model keys; every key becomes one visitor added
        // immediately on this thread.
        String[] keys = curStrategy.get(lastIdx).split(",");
        for (String key:keys)
            personController.addVisitor("xmas", key);
    }

    /**
     * Dispatches on guest mode: home islands get timed batches, friends' islands get
     * strategy-driven visitors.
     */
    private void checkMonsters()
    {
        if (!ServiceLocator.getGameService().isGuestMode())
        {
            checkHomeMonsters();
        }
        else
        {
            checkGuestMonsters();
        }
    }

    /**
     * The pier badge is shown only on the player's own home map, and only if the pier has no badge
     * already; the energy bar is added in every case.
     */
    private void showXMasUI()
    {
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        if (!ServiceLocator.getGameService().isGuestMode() && ServiceLocator.getGameService().getCurrentMapIndex() == 0)
        {
            PierBuilding pier = ((PierBuilding)buildings.get("pier"));
            if (!pier.hasBadge())
            {
                pier.setAnimatedBadge("pier_snowman", new MapTouchDelegate() {
                    @Override
                    public void onTouch() {
                        if (!ServiceLocator.getGameService().isGuestMode())
                            HolidayProgressWindow.show((long)(mManager.event(mEventId).timeEnd() - TimeSource.timeStatic()), "xmas");
                    }

                    @Override
                    public void onShouldBeRemoved() {

                    }
                });
            }
        }
        MainScene.instance().getEnergyPanel().addEnergyBar();
    }

    public XmasEventHandler(final int eventId, final HashMap<String, Object> config) {
        super(eventId, config);
    }

    private void addOneMonster()
    {
        if (ServiceLocator.getGameService().isGuestMode() || ServiceLocator.getGameService().getCurrentMapIndex() != 0)
            return;
        PersonController personController = ServiceLocator.getMap().getPersonController();
        ArrayList<MapTouchStaff> visitors = personController.getVisitorList();
        ConfigService config = ServiceLocator.getGlobalConfig();
        HashMap<String, Object>  monstersSettings = (HashMap<String, Object>)((HashMap<String, Object>) config.get("monsters")).get("xmas");
        if (visitors.size() == 0) {
            personController.addVisitor("xmas", getRandomModel(monstersSettings));
        }
    }

    /**
     * When every visitor is gone, a pending batch is left to refill the map; only when its queue
     * is empty is it shut down and a one-minute timer armed for a single replacement.
     */
    private void setupMonsterDelegate()
    {
        PersonController personController = ServiceLocator.getMap().getPersonController();
        personController.setVisitorDelegate(new PersonController.VisitorDelegate() {
            @Override
            public void onAllDestroyed() {
                if (mMonstersAddExecutor != null)
                {
                    try {
                        if (mMonstersAddExecutor.getQueue().size() > 0)
                            return;
                        mMonstersAddExecutor.shutdownNow();
                    } catch (Exception e) {

                    }
                }
                // Each time all visitors are destroyed, the previous single-thread executor is shut
                // down and a new one is created. The field holds only the latest one.
                if (mOneMonsterAddExecutor != null) {
                    try {
                        mOneMonsterAddExecutor.shutdownNow();
                    } catch (Exception e) {

                    }
                }
                mOneMonsterAddExecutor = new ScheduledThreadPoolExecutor(1);
                // After 60000 ms the add is moved to the OpenGL thread, and addOneMonster adds a
                // visitor only if the map is still empty and the player is at home.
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
                }, 60000, TimeUnit.MILLISECONDS);
            }
        });
    }

    /**
     * Active status registers the four observers, updates the UI and visitors, then calls start.
     * Completed, expired and remove-old statuses tear everything down through stop; other statuses
     * do nothing.
     */
    @Override
    public void setStatus(final int status) {
        if (status == Event.EVENT_STATUS_ACTIVE)
        {
            // A boat arrival reinstalls the delegate and flag, then repopulates visitors for
            // whichever island was reached.
            mShipObserver = new NotificationObserver("NotifyBoatArrived") {
                @Override
                public void onMessage(Object o, Object o2) {
                    start();
                    checkMonsters();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mShipObserver);
            mBuildingBuiltObserver = new NotificationObserver("NotifyBuildingBuilt") {
                @Override
                public void onMessage(Object sender, final Object data) {
                    onBuildingBuilt((Building)data);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mBuildingBuiltObserver);
            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object o, Object o2) {
                    showXMasUI();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);
            showXMasUI();
            checkMonsters();
            // Cancels pending visitor adds while another island loads, so tasks for the old map do
            // not run.
            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object o, Object o2) {
                    try {
                        if (mMonstersAddExecutor != null)
                            mMonstersAddExecutor.shutdownNow();
                        if (mOneMonsterAddExecutor != null)
                            mOneMonsterAddExecutor.shutdownNow();
                    } catch (Exception e) {

                    }

                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);
            start();
        } else if (status == Event.EVENT_STATUS_COMPLETED
                || status == Event.EVENT_STATUS_EXPIRED
                || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT
                )
        {
            // The ship, building, map-loaded and loading observers are all removed here.
            NotificationCenter.defaultCenter().removeObserver(mShipObserver);
            NotificationCenter.defaultCenter().removeObserver(mBuildingBuiltObserver);
            NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
            NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
            stop();
        }
    }

    @Override
    public String type() {
        return eventType;
    }

    @Override
    public String iconName() {
        return "events/icon_xmas.png";
    }

    @Override
    public void iconAction() {
        // Opens the same progress window as the pier badge, without the guest-mode check the badge
        // applies.
        HolidayProgressWindow.show((long)(mManager.event(mEventId).timeEnd() - TimeSource.timeStatic()), "xmas");
    }

    /**
     * Logs the event as completed when the achievements counter for the main holiday building
     * reads exactly one, that is, after the first copy is built.
     */
    private void onBuildingBuilt(final Building building)
    {
        if (building.name().equals(sMainBuildingName))
        {
            long cnt = AchievementsLogic.sharedLogic().valueForCounter("count_now_" + building.name());
            if (cnt == 1)
            {
                LogManager.instance().logEvent("event_completed", "eventType", XmasEventHandler.eventType);
            }
        }
    }

    /**
     * Returns one entry per holiday resource, five in all, each with type, subtype and the current
     * count from the profile's resource manager.
     */
    @Override
    public ArrayList<HashMap<String, Object>> getStatus() {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        ArrayList<String> stats = new ArrayList<String>();
        stats.add("snowball");
        stats.add("elfhat");
        stats.add("xmasstar");
        stats.add("candycane");
        stats.add("pinecone");
        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
        HashMap<String, Object> curStat = null;
        for (String name:stats)
        {
            curStat = new HashMap<String, Object>();
            curStat.put("type", "resource");
            curStat.put("subtype", name);
            curStat.put("current", resourceManager.resourceCount(name));
            result.add(curStat);
        }
        return result;
    }
}
