/*
 * Runs the xmas14 event on the island map. While active, it makes the pier's boat and badge open
 * the event window, raises special flag 4 and fills the map with visiting monsters; stop undoes
 * all of this. setStatus is the entry point: it registers boat-arrived, island-loading and
 * map-loaded observers that re-run start and checkMonsters, and unregisters them on the closing
 * statuses. Spawning uses two single-thread executors kept in fields, whose tasks hand work to the
 * OpenGL thread. On the player's own island the target is ten visitors; on a friend's island a
 * configured order decides the monsters.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.Boat;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.services.ConfigService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;
import com.garsanex.android.island.ui.Thanksgiving14Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

/**
 * Acts as the PersonController visitor delegate once setupMonsterDelegate registers it, which is
 * how onAllDestroyed gets called.
 */
public class Xmas14EventHandler extends EventHandler implements EventHandlerInterface, PersonController.VisitorDelegate {
    public static final String eventType = "xmas14";

    /**
     * The observers are kept in fields so that the closing statuses can remove the very same
     * instances that were added.
     */
    private NotificationObserver mShipObserver;
    NotificationObserver mIslandUnloadingObserver;
    private NotificationObserver mMapLoadedObserver;

    /**
     * Each executor is replaced rather than reused: the previous instance is shut down before a
     * new one is assigned.
     */
    private ScheduledThreadPoolExecutor mMonstersAddExecutor;
    private ScheduledThreadPoolExecutor mOneMonsterAddExecutor;

    public Xmas14EventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }

    @Override
    public void setStatus(int status) {
        // The active branch applies the event immediately and also installs observers that reapply
        // it after a boat arrival or a map load.
        if (status == Event.EVENT_STATUS_ACTIVE) {
            mShipObserver = new NotificationObserver("NotifyBoatArrived") {
                @Override
                public void onMessage(Object notifyingObject, Object userData) {
                    // A newly arrived boat has no special flag or delegate, so start runs again
                    // for it before the monsters are topped up.
                    start();
                    checkMonsters();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mShipObserver);

            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object notifyingObject, Object userData) {
                    // Shutting down both executors drops any queued monster additions, so they
                    // cannot fire after the island has changed.
                    try {
                        if (mMonstersAddExecutor != null)
                            mMonstersAddExecutor.shutdownNow();

                        if (mOneMonsterAddExecutor != null)
                            mOneMonsterAddExecutor.shutdownNow();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);

            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object notifyingObject, Object userData) {
                    if ((status == Event.EVENT_STATUS_COMPLETED) || (status == Event.EVENT_STATUS_EXPIRED) || (status == Event.EVENT_STATUS_REMOVE_OLD_EVENT)) {
                        stop();
                    } else {
                        showEventUI();

                        // UI is shown on any map, but the boat setup and the monsters are applied
                        // only on map index 0.
                        if (ServiceLocator.getGameService().getCurrentMapIndex() != 0) {
                            return;
                        }

                        start();
                        checkMonsters();
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

            start();
            showEventUI();
            checkMonsters();
        } else if ((status == Event.EVENT_STATUS_COMPLETED) || (status == Event.EVENT_STATUS_EXPIRED) || (status == Event.EVENT_STATUS_REMOVE_OLD_EVENT)) {
            // Removing all three observers keeps later notifications from restarting the event
            // after it has ended.
            NotificationCenter.defaultCenter().removeObserver(mShipObserver);
            NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
            NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);

            stop();
        }
    }

    /**
     * Completes the event only when the option flag "placed" is true, "state" is 2, and the
     * building's name equals the configured reward_building. If either option is missing, nothing
     * happens.
     */
    private void onPlaceBuilding(HashMap<String, Object> options) {
        Boolean dropped = (Boolean) options.get("placed");
        Integer state = (Integer) options.get("state");

        if ((dropped != null) && dropped) {
            if ((state != null) && (state == 2)) {
                Building building = (Building) options.get("building");
                HashMap<String, Object> eventsCfg = StaticInfo.instance().getEventsConfig();
                String rewardBuilding = (String) ((HashMap<String, Object>) eventsCfg.get(eventType)).get("reward_building");
                if (rewardBuilding.equals(building.name())) {
                    completeEvent();
                }
            }
        }
    }


    /**
     * Marks the reward as applied in the options, then builds the configured reward bonus and
     * applies it. The drops appear at the centre of the default drop building's sprite, so a
     * sprite at (100, 200) with size 40x60 shows them at (120, 230). The game is saved afterwards.
     */
    private void applyReward() {
        mOptions.put("rewardApply", true);
        HashMap<String, Object> eventsCfg = StaticInfo.instance().getEventsConfig();
        String rewardBonus = (String) ((HashMap<String, Object>) eventsCfg.get(eventType)).get("rewardBonus");
        Bonus bonus = Bonus.makeBonus(rewardBonus);
        ArrayList<BonusDropItem> drops = bonus.apply();

        LogicMap curMap = ServiceLocator.getGameService().getCurrentMap();
        MapObject dropBldn = curMap.getDefaultDropBuilding();

        if (dropBldn != null) {
            CGPoint point = dropBldn.getSpr().getPosition();
            CGSize size = dropBldn.getSpr().getContentSize();
            curMap.showBonuses(drops, CGPoint.ccp(point.x + size.width / 2, point.y + size.height / 2));
        }

        ServiceLocator.getBonuses().applyBonus(bonus);
        ServiceLocator.getGameService().saveGame();

    }

    @Override
    public String iconName() {
        return null;
    }

    @Override
    public void iconAction() {
        // The window receives the seconds left until the event ends, truncated to int.
        Thanksgiving14Window.show((int) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic()), eventType);
    }

    @Override
    public String type() {
        return null;
    }


    /**
     * Boat setup happens only if a "pier" building exists and has a boat. The visitor delegate and
     * special flag 4 are set even when there is no pier.
     */
    private void start() {
        PierBuilding pier = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        if (pier != null) {
            Boat ship = pier.getBoat();
            if (ship != null) {
                ship.setSpecial(true);
                // Touching the special boat opens the event window with the remaining seconds; in
                // guest mode the touch does nothing.
                ship.setDelegate(new MapTouchDelegate() {
                    @Override
                    public void onShouldBeRemoved() {
                    }

                    @Override
                    public void onTouch() {
                        GameService gs = ServiceLocator.getGameService();
                        if (!gs.isGuestMode()) {
                            long diff = (long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic());
                            Thanksgiving14Window.show((int) diff, eventType);
                        }
                    }
                });
            }
            showEventUI();
        }

        setupMonsterDelegate();

        ServiceLocator.getGameService().setSpecialFlags(4);
    }

    private void showEventUI() {
        PierBuilding pier = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        GameService gs = ServiceLocator.getGameService();
        //add badge
        if (!gs.isGuestMode() && pier != null && !pier.hasBadge()) {
            pier.setAnimatedBadge("pier_snowman", new MapTouchDelegate() {
                @Override
                public void onShouldBeRemoved() {
                }

                @Override
                public void onTouch() {
                    GameService gs = ServiceLocator.getGameService();
                    if (!gs.isGuestMode()) {
                        long diff = (long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic());
                        Thanksgiving14Window.show((int) diff, eventType);
                    }
                }
            });
        }

        MainScene.instance().getEnergyPanel().addEnergyBar();
    }

    /**
     * Clears the pier badge, restores the boat and removes every visitor together with the
     * delegate. It then cancels both executors, ignoring any shutdown errors, resets flag 4, and
     * deletes the guest-session keys so that the next activation starts a fresh session.
     */
    private void stop() {
        PierBuilding pier = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        if (pier != null) {
            pier.setAnimatedBadge(null, null);

            Boat ship = pier.getBoat();
            if (ship != null) {
                ship.setSpecial(false);
                ship.setDelegate(null);
            }
        }
        PersonController pc = ServiceLocator.getMap().getPersonController();
        pc.removeAllVisitors();
        pc.setVisitorDelegate(null);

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

        ServiceLocator.getGameService().resetSpecialFlags(4);

        HashMap<String, Object> communityCustomData = ServiceLocator.getSocial().getCustomSocData();
        if (communityCustomData != null) {
            communityCustomData.remove("monsterSessionStart");
            communityCustomData.remove("lastIdx");
            communityCustomData.remove("strategyNum");
            communityCustomData.remove("visitedFriends");
        }

    }

    private static final int TOTAL_MONSTERS_COUNT = 10;

    private boolean canAddMonster() {
        ServiceLocator.getConfig();
        PersonController pc = ServiceLocator.getMap().getPersonController();
        ArrayList<MapTouchStaff> visitors = pc.getVisitorList();

        // This returns true up to and including ten existing visitors, so an addition made at ten
        // brings the count to eleven.
        if (visitors.size() <= TOTAL_MONSTERS_COUNT) {
            return true;
        }
        return false;
    }

    /**
     * Cancels the previous batch, then schedules count tasks one second apart, so a count of 3
     * runs at 0, 1000 and 2000 ms. A count of zero or less schedules nothing.
     */
    private void addMonsters(final int count) {
        if (mMonstersAddExecutor != null) {

            try {
                mMonstersAddExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mMonstersAddExecutor = new ScheduledThreadPoolExecutor(1);

        for (int i = 0; i < count; i++) {
            mMonstersAddExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    GameService gs = ServiceLocator.getGameService();
                    // On a guest island or any map other than index 0, the first task to run shuts
                    // the executor down, cancelling the rest of the batch.
                    if (gs.isGuestMode() || (ServiceLocator.getGameService().getCurrentMapIndex() != 0)) {
                        try {
                            mMonstersAddExecutor.shutdownNow();
                        } catch (Exception e) {
                        }
                        return;
                    }
                    // The scene-graph change is handed to the GL thread; the checks are repeated
                    // there because state may have changed meanwhile.
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {

                            ConfigService globalCfg = ServiceLocator.getGlobalConfig();
                            final PersonController pc = ServiceLocator.getMap().getPersonController();

                            if (!canAddMonster()) {
                                return;
                            }

                            GameService gs = ServiceLocator.getGameService();
                            if (gs.isGuestMode() || gs.isGoing()) {
                                return;
                            }

                            // The monster is a random key from the xmas14 entry of the global
                            // "monsters" config. Clicking it calls checkMonsters, which refills
                            // the island back toward ten.
                            final String monster = Helpers.getRandomKey((HashMap<String, Object>) ((HashMap<String, Object>) globalCfg.get("monsters")).get("xmas14"));
                            pc.addVisitor("xmas14", monster, "count_xmas_14_creatures_click", new PersonController.PersonClickDelegate() {
                                @Override
                                public boolean onClick() {
                                    checkMonsters();
                                    return false;
                                }
                            });

                        }
                    });
                }
            }, i * 1000, TimeUnit.MILLISECONDS);
        }
    }

    private void checkHomeMonsters() {
        PersonController pc = ServiceLocator.getMap().getPersonController();
        ConfigService globalCfg = ServiceLocator.getGlobalConfig();

        int existCount = pc.getVisitorList().size();
        // With 7 visitors present, 10 - 7 = 3 monsters are scheduled. With more than ten the count
        // is negative, so no new ones are added, though the old batch is still cancelled.
        int count = TOTAL_MONSTERS_COUNT - existCount;

        addMonsters(count);
    }

    /**
     * Only a friend's island is handled. A session begins when no start time is stored or
     * friendMonsterPeriod seconds have passed since it. Each new friend visited within the session
     * advances lastIdx by one, and the monsters come from the comma-separated entry
     * orders[strategyNum][lastIdx].
     */
    private void checkGuestMonsters() {
        IslandSocialManager sem = ServiceLocator.getSocial();
        GameService gs = ServiceLocator.getGameService();
        String gid = gs.guestId();
        if (gid == null) {
            return;
        }

        if (sem.isPlayerFriend(gid) == false) {
            return;
        }

        PersonController pc = ServiceLocator.getMap().getPersonController();
        ConfigService globalCfg = ServiceLocator.getGlobalConfig();

        final int FRIENDS_MONSTERS_PERIOD = (Integer) globalCfg.get("friendMonsterPeriod");

        ArrayList<ArrayList<String>> orders = (ArrayList<ArrayList<String>>) ((HashMap<String, Object>) globalCfg.get("friendMonstersOrders")).get("xmas14");
        HashMap<String, Object> communityCustomData = sem.getCustomSocData();

        ArrayList<String> visitedFriends = null;
        int lastIdx = 0;
        int strategyNum = 0;
        Double c = (Double) communityCustomData.get("monsterSessionStart");

        // With a period of 3600 and a stored start of 1000, a visit at time 4600 satisfies 1000 +
        // 3600 <= 4600 and starts a new session with a random strategy and an empty visited list.
        if ((c == null) || (c + FRIENDS_MONSTERS_PERIOD <= TimeSource.timeStatic())) {
            communityCustomData.put("monsterSessionStart", TimeSource.timeStatic());
            communityCustomData.put("lastIdx", 0);
            lastIdx = 0;
            strategyNum = new Random(System.currentTimeMillis()).nextInt(orders.size());
            communityCustomData.put("strategyNum", strategyNum);
            visitedFriends = new ArrayList<String>();
            communityCustomData.put("visitedFriends", visitedFriends);

        } else {
            lastIdx = (Integer) communityCustomData.get("lastIdx");
            // The end is measured against the first order's length. With a size of 5, a stored
            // index of 4 stops here, while 3 advances to 4.
            if (lastIdx >= orders.get(0).size() - 1) {
                return;
            }

            visitedFriends = (ArrayList<String>) communityCustomData.get("visitedFriends");
            // A friend already in the list gets no monsters again during the same session, and the
            // index does not advance.
            if ((visitedFriends != null) && visitedFriends.contains(gid)) {
                return;
            }

            communityCustomData.put("lastIdx", ++lastIdx);
            strategyNum = (Integer) communityCustomData.get("strategyNum");
        }

        visitedFriends.add(gid);
        String strategy = orders.get(strategyNum).get(lastIdx);
        String[] monsters = strategy.split(",");

        for (String monster : monsters) {
            pc.addVisitor(eventType, monster);
        }
    }

    private void checkMonsters() {
        GameService gs = ServiceLocator.getGameService();
        if (!gs.isGuestMode()) {
            checkHomeMonsters();
        } else {
            checkGuestMonsters();
        }
    }

    /**
     * Adds a single random xmas14 monster, but only on the player's own island and only when no
     * visitors remain.
     */
    private void addOneMonster() {
        GameService gs = ServiceLocator.getGameService();
        if (!gs.isGuestMode()) {
            ConfigService globalCfg = ServiceLocator.getGlobalConfig();
            PersonController pc = ServiceLocator.getMap().getPersonController();
            ArrayList<MapTouchStaff> visitors = pc.getVisitorList();

            HashMap<String, Object> monsters = (HashMap<String, Object>) ((HashMap<String, Object>) globalCfg.get("monsters")).get(eventType);
            if (visitors.size() == 0) {
                String monster = Helpers.getRandomKey(monsters);
                pc.addVisitor(eventType, monster);
            }
        }
    }


    /**
     * Called through the visitor delegate. It cancels any pending batch and schedules one monster
     * after 60000 ms, that is, one minute, run on the GL thread.
     */
    @Override
    public void onAllDestroyed() {

        if (mMonstersAddExecutor != null) {

            try {
                mMonstersAddExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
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
        }, 60000, TimeUnit.MILLISECONDS);
    }

    /**
     * Registering this handler is what lets PersonController report back through onAllDestroyed.
     */
    private void setupMonsterDelegate() {
        PersonController pc = ServiceLocator.getMap().getPersonController();
        pc.setVisitorDelegate(this);
    }

}
