/*
 * Runs a seasonal event on the island map. While the event is active, it badges the pier, opens
 * the event window when the pier is touched, and spawns visiting creatures through the map's
 * person controller, acting as that controller's visitor delegate. setStatus is the entry point.
 * Activation registers two observers: a boat arrival restarts the UI and spawning, and island
 * loading cancels pending spawn timers. Ending statuses remove both observers and tear everything
 * down. On the home island, creatures are topped up to a configured total on a background
 * executor, and each addition is queued onto the OpenGL thread; on a friend's island, a
 * per-session strategy kept in the social custom data decides which creatures appear for each
 * visited friend.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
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

public class Thanksgiving14EventHandler extends EventHandler implements EventHandlerInterface, PersonController.VisitorDelegate {

    /**
     * Key for this event in the events config, the monsters config and the friend-orders config;
     * it is also the visitor kind passed to addVisitor.
     */
    public static final String eventType = "thanksgiving14";
    /**
     * Holds the staggered batch of home-island additions and is replaced on each addMonsters call.
     */
    private ScheduledThreadPoolExecutor mMonstersAddExecutor;
    /**
     * Holds the single delayed replacement scheduled by onAllDestroyed.
     */
    private ScheduledThreadPoolExecutor mOneMonsterAddExecutor;
    private NotificationObserver mShipObserver;
    NotificationObserver mIslandUnloadingObserver;

    public Thanksgiving14EventHandler(int eventId, HashMap<String, Object> data) {
        super(eventId, data);
    }

    public String type() {
        return null;
    }

    /**
     * Only the active status and the three ending statuses do anything; any other status is
     * ignored.
     */
    public void setStatus(int status) {
        if (status == Event.EVENT_STATUS_ACTIVE) {
            mShipObserver = new NotificationObserver("NotifyBoatArrived") {
                @Override
                public void onMessage(Object sender, Object data) {
                    // A boat arrival reinstalls the badge and visitor delegate and recounts
                    // creatures for whichever island is now shown.
                    start();
                    checkMonsters();
                }
            };

            NotificationCenter.defaultCenter().addObserver(mShipObserver);

            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object sender, Object obj) {
                    try {
                        // Cancelling here stops already-scheduled tasks from adding creatures
                        // while another island is loading.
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


            // start sets the visitor delegate before checkMonsters adds creatures, so their
            // destruction reaches onAllDestroyed.
            start();
            showThanksgivingUI();
            checkMonsters();

        } else if (status == Event.EVENT_STATUS_COMPLETED ||
                status == Event.EVENT_STATUS_EXPIRED ||
                status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            // Both observers are removed before teardown, so a later boat arrival cannot restart
            // the event.
            NotificationCenter.defaultCenter().removeObserver(mShipObserver);
            NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);

            stop();
        }
    }

    private void onPlaceBuilding(HashMap<String, Object> data) {
        Boolean placed = (Boolean) data.get("placed");
        Integer state = (Integer) data.get("state");

        // Only a placed building in state 2 counts; a missing key counts the same as not placed.
        if (placed == null || placed == false || state == null || state != 2)
            return;

        Building building = (Building) data.get("building");

        HashMap<String, Object> config = (HashMap<String, Object>) StaticInfo.instance().getEventsConfig().get(eventType);
        // Any building other than the configured reward building is ignored.
        if (!config.get("reward_building").equals(building.name()))
            return;

        // The rewardApply flag in mOptions makes the reward a one-time grant.
        if (!AndroidHelpers.getBooleanValue(mOptions.get("rewardApply"))) {
            applyReward();
        }
    }

    private void applyReward() {
        // The flag is set before the bonus is built, so a failure further down still leaves the
        // reward marked as granted.
        mOptions.put("rewardApply", true);

        HashMap<String, Object> config = (HashMap<String, Object>) StaticInfo.instance().getEventsConfig().get(eventType);

        Bonus bonus = Bonus.makeBonus((String) config.get("rewardBonus"));
        // The items returned by apply() are used only for the drop animation below; applyBonus
        // later passes the bonus itself to the bonus service.
        ArrayList<BonusDropItem> items = bonus.apply();

        LogicMap map = ServiceLocator.getGameService().getCurrentMap();
        MapObject dropObj = map.getDefaultDropBuilding();
        if (dropObj != null) {
            CGPoint pos = dropObj.getSpr().getPosition();
            CGSize size = dropObj.getSpr().getContentSize();
            // Drops appear at the centre of the default drop building's sprite; for example,
            // position (100, 50) with size 40x20 gives (120, 60). Without a drop building, there
            // is no animation, but the bonus is still applied.
            map.showBonuses(items, CGPoint.ccp(pos.x + size.width / 2, pos.y + size.height / 2));
        }

        ServiceLocator.getBonuses().applyBonus(bonus);
        // Saving persists both the rewardApply flag and the granted bonus.
        ServiceLocator.getGameService().saveGame();
    }

    public void iconAction() {
        // The remaining time is the event end minus the current time, truncated to int.
        int timeLeft = (int)(mManager.event(mEventId).timeEnd() - TimeSource.timeStatic());
        Thanksgiving14Window.show(timeLeft, eventType);
    }

    private void start() {
        showThanksgivingUI();
        setupMonsterDelegate();
    }

    private void showThanksgivingUI() {
        LogicMap logicMap = ServiceLocator.getMap();
        PierBuilding pier = (PierBuilding)logicMap.getBuildings().get("pier");
        GameService gameService = ServiceLocator.getGameService();

        // No badge is set in guest mode, when the map has no pier, or when the pier already has a
        // badge.
        if (!gameService.isGuestMode() && pier != null && pier.hasBadge() == false)
            pier.setAnimatedBadge("pier_turkey", new MapTouchDelegate() {
                public void onTouch() {
                    // Guest mode is checked again at touch time because it can change after the
                    // badge was set.
                    if (!ServiceLocator.getGameService().isGuestMode()) {
                        long timeLeft = (long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic());
                        Thanksgiving14Window.show((int)timeLeft, eventType);
                    }
                }

                public void onShouldBeRemoved() {}
            });

        // An energy bar is added on every call, including both calls made during activation.
        MainScene.instance().getEnergyPanel().addEnergyBar();
    }

    private void stop() {
        LogicMap logicMap = ServiceLocator.getMap();
        PierBuilding pier = (PierBuilding) logicMap.getBuildings().get("pier");
        if (pier != null) {
            pier.setAnimatedBadge(null, null);
        }

        PersonController pc = logicMap.getPersonController();
        // Clearing the visitors and the delegate stops this handler from receiving further visitor
        // callbacks.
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

        // The friend-session keys written by checkGuestMonsters are dropped, so a later event
        // starts a fresh session.
        HashMap<String, Object> customSocialData = ServiceLocator.getSocial().getCustomSocData();
        if (customSocialData != null) {
            customSocialData.remove("monsterSessionStart");
            customSocialData.remove("lastIdx");
            customSocialData.remove("strategyNum");
            customSocialData.remove("visitedFriends");
        }
    }

    // ----------------------
    // Monsters
    // ----------------------
    private boolean canAddMonster() {
        ConfigService globalConfig = ServiceLocator.getConfig();
        LogicMap logicMap = ServiceLocator.getMap();
        PersonController pc = logicMap.getPersonController();
        ArrayList<MapTouchStaff> monsters = pc.getVisitorList();

        int total = (Integer)globalConfig.get("totalMonsterCount");
        int count = monsters.size();

        // Returns true while count <= total, so at exactly the total one more may still be added;
        // for example, total 5 with 5 visitors gives true.
        return !(count > total);
    }

    private void addMonsters(int count) {
        if (mMonstersAddExecutor != null) {
            try {
                mMonstersAddExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A single thread runs the tasks at 0, 1000, 2000 ms and so on; a count of zero or less
        // schedules nothing.
        mMonstersAddExecutor = new ScheduledThreadPoolExecutor(1);

        for (int i = 0; i < count; i++) {
            mMonstersAddExecutor.schedule(new Runnable() {
                public void run() {
                    // This check runs on the executor thread, while map changes are queued onto
                    // the OpenGL thread. Being away from the home island (index 0) or in guest
                    // mode shuts the executor down, which drops the remaining tasks.
                    if (!ServiceLocator.getGameService().isGuestMode() && ServiceLocator.getGameService().getCurrentMapIndex() == 0)
                        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                            public void run() {
                                ConfigService globalConfig = ServiceLocator.getGlobalConfig();
                                PersonController pc = ServiceLocator.getMap().getPersonController();

                                // Checked again at run time because visitors may have been added
                                // or removed since scheduling.
                                if (!canAddMonster())
                                    return;

                                GameService gameService = ServiceLocator.getGameService();
                                if (!gameService.isGuestMode() && !gameService.isGoing()) {
                                    HashMap<String, Object> monstersConfig = (HashMap<String, Object>) ((HashMap<String, Object>)globalConfig.get("monsters")).get(eventType);
                                    // The creature is a random key from this event's monster
                                    // config.
                                    pc.addVisitor(eventType, Helpers.getRandomKey(monstersConfig), "count_thanksgiving_14_creatures_click", null);
                                }
                            }
                        });
                    else
                        try {
                            mMonstersAddExecutor.shutdownNow();
                        } catch (Exception e) {
                        }
                }
            }, 1000 * i, TimeUnit.MILLISECONDS);
        }
    }

    private void checkHomeMonsters() {
        LogicMap logicMap = ServiceLocator.getMap();
        PersonController pc = logicMap.getPersonController();

        ArrayList<MapTouchStaff> monsters = pc.getVisitorList();
        int total = (Integer)ServiceLocator.getGlobalConfig().get("totalMonsterCount");
        // For example, total 5 with 2 visitors gives 3 additions one second apart; with more
        // visitors than the total, num is negative and nothing is added.
        int num = total - monsters.size();

        Log.v(eventType, "add " + String.valueOf(num) + " monsters");

        addMonsters(num);
    }

    private void checkGuestMonsters() {
        IslandSocialManager social = ServiceLocator.getSocial();
        String guestId = ServiceLocator.getGameService().guestId();

        // Only a friend's island gets creatures; with no guest id or a non-friend, nothing
        // changes.
        if (guestId == null)
            return;

        if (!social.isPlayerFriend(guestId))
            return;

        LogicMap logicMap = ServiceLocator.getMap();
        PersonController pc = logicMap.getPersonController();
        ConfigService globalConfig = ServiceLocator.getGlobalConfig();

        int friendMonsterPeriod = (Integer)globalConfig.get("friendMonsterPeriod");
        ArrayList<ArrayList> strategies = ((HashMap<String, ArrayList>)globalConfig.get("friendMonstersOrders")).get(eventType);

        HashMap<String, Object> customSocialData = social.getCustomSocData();

        Double sessionStart = (Double)customSocialData.get("monsterSessionStart");
        int lastIdx;
        int strategyNum;
        ArrayList<String> visitedFriends;

        // A session lasts friendMonsterPeriod from its start. A missing or expired session resets
        // the index to 0, picks a random strategy and starts an empty visited list.
        if (sessionStart == null || sessionStart + friendMonsterPeriod <= TimeSource.timeStatic()) {
            customSocialData.put("monsterSessionStart", TimeSource.timeStatic());

            lastIdx = 0;
            customSocialData.put("lastIdx", lastIdx);

            Random random = new Random(System.currentTimeMillis());
            strategyNum = random.nextInt(strategies.size());
            customSocialData.put("strategyNum", strategyNum);

            visitedFriends = new ArrayList<String>();
            customSocialData.put("visitedFriends", visitedFriends);

        } else {
            lastIdx = (Integer)customSocialData.get("lastIdx");
            // The bound is the length of strategy 0 for every strategy; with four entries, indexes
            // 0 through 3 are used, one per newly visited friend, and then the method returns
            // early.
            if (lastIdx >= strategies.get(0).size() - 1)
                return;

            visitedFriends = (ArrayList<String>)customSocialData.get("visitedFriends");
            // Each friend yields creatures at most once per session.
            if (visitedFriends != null && visitedFriends.contains(guestId))
                return;

            lastIdx++;
            customSocialData.put("lastIdx", lastIdx);

            strategyNum = (Integer)customSocialData.get("strategyNum");
        }

        // The list is the same object stored in customSocialData, so adding here records the visit
        // there as well.
        visitedFriends.add(guestId);

        Log.v("halloween", "cur strategy: " + String.valueOf(strategyNum));
        Log.v("halloween", "cur idx: " + String.valueOf(lastIdx));
        ArrayList<String> orders = strategies.get(strategyNum);
        String monstersList = orders.get(lastIdx);
        // Each order entry is a comma-separated list of creature names; for example, "a,b" adds
        // two visitors.
        String[] monsterNames = monstersList.split(",");

        for (String name : monsterNames) {
            Log.v("halloween", "add " + name);
            pc.addVisitor(eventType, name);
        }
    }

    private void checkMonsters() {
        if (!ServiceLocator.getGameService().isGuestMode())
            checkHomeMonsters();
        else
            checkGuestMonsters();
    }

    /**
     * A replacement is added only on the home island, and only when no visitors remain.
     */
    private void addOneMonster() {
        if (!ServiceLocator.getGameService().isGuestMode()) {
            LogicMap logicMap = ServiceLocator.getMap();
            PersonController pc = logicMap.getPersonController();
            ArrayList<MapTouchStaff> monsters = pc.getVisitorList();

            ConfigService globalConfig = ServiceLocator.getGlobalConfig();

            HashMap<String, Object> monstersConfig = (HashMap<String, Object>) ((HashMap<String, Object>)globalConfig.get("monsters")).get(eventType);
            if (monsters.size() == 0) {
                pc.addVisitor(eventType, Helpers.getRandomKey(monstersConfig));
                Log.v("halloween", "add single monster");
            }
        }
    }

    /**
     * Called through the VisitorDelegate interface. It cancels any pending batch, then schedules
     * one replacement after 60000 ms (one minute).
     */
    public void onAllDestroyed() {
        if (mMonstersAddExecutor != null) {
            try {
                mMonstersAddExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The previous one-monster executor is shut down first, so only one delayed addition is
        // pending at a time.
        if (mOneMonsterAddExecutor != null) {
            try {
                mOneMonsterAddExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mOneMonsterAddExecutor = new ScheduledThreadPoolExecutor(1);
        mOneMonsterAddExecutor.schedule(new Runnable() {
            public void run() {
                // Queued onto the OpenGL thread, like the batch additions, so map changes stay on
                // that thread.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    public void run() {
                        addOneMonster();
                    }
                });
            }
        }, 60000, TimeUnit.MILLISECONDS);
    }

    private void setupMonsterDelegate() {
        PersonController pc = ServiceLocator.getMap().getPersonController();
        // Registers this handler as the controller's VisitorDelegate, which is how onAllDestroyed
        // gets called.
        pc.setVisitorDelegate(this);
    }

    public String iconName() {
        return null;
    }
}
