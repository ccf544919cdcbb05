/*
 * Runs a Halloween event on the island map. Setting the status to active registers two
 * notification observers, marks the pier boat as special, puts a bat badge on the pier and starts
 * spawning monster visitors through the PersonController. Setting it to completed, expired or
 * removed undoes all of this in stop(). On the player's own island, monsters are spawned one per
 * second up to a configured total. On a friend's island, they are chosen from configured orders
 * tracked per session in the social manager's custom data. Background executors only time the
 * spawns; the map changes themselves are queued onto the OpenGL view's thread.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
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
import com.garsanex.android.island.ui.Halloween14Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

/**
 * Acts as the event handler for this event and, through start(), as the PersonController's visitor
 * delegate, so it receives onAllDestroyed.
 */
public class Halloween14EventHandler extends EventHandler implements EventHandlerInterface, PersonController.VisitorDelegate {
    public Halloween14EventHandler(int eventId, HashMap<String,Object> options) {
        super(eventId, options);
    }

    /**
     * The active branch sets up observers before start(). start() itself calls showHalloweenUI
     * when a pier exists, so the badge setup can run twice; the hasBadge check keeps it to one
     * badge.
     */
    @Override
    public void setStatus(int status) {

        if (status == Event.EVENT_STATUS_ACTIVE) {
            // On each pirate ship arrival, the boat is re-marked as special and monsters are
            // topped up again.
            mShipObserver = new NotificationObserver("NotifyPirateArrived") {
                @Override
                public void onMessage(Object notification, Object data) {
                    Halloween14EventHandler.this.start();
                    checkMonsters();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mShipObserver);

            // When an island starts loading, pending spawn timers are cancelled so queued
            // additions do not run against the map being left.
            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object notification, Object data) {

                    // останавливаем добавление монстров
                    try {
                        if (mMonstersAddExecutor != null)
                            mMonstersAddExecutor.shutdownNow();
                        if (mOneMonsterAddExecutor != null)
                            mOneMonsterAddExecutor.shutdownNow();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);

            this.start();

            showHalloweenUI();
            checkMonsters();
        }
        else if (status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            NotificationCenter.defaultCenter().removeObserver(mShipObserver);
            NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
            this.stop();
        }
    }

    /**
     * Grants the reward only for a placement with placed true and state 2, and only for the
     * building named by "reward_building" in the "hw14" events config. For example, placed true
     * with state 1 returns at once.
     */
    private void onPlaceBuilding(final HashMap<String,Object> data) {
        Boolean placed = (Boolean)data.get("placed");
        Integer state = (Integer)data.get("state");
        if (placed == null || !placed || state == null || state != 2)
            return;

        Building building = (Building)data.get("building");

        HashMap<String, Object> cfg = (HashMap<String, Object>)StaticInfo.instance().getEventsConfig().get("hw14");
        if (!(((String) cfg.get("reward_building")).equals(building.name())))
            return;

        // A null result is treated as not yet rewarded, so the reward is applied once per event
        // options map.
        Boolean alreadyGot = AndroidHelpers.getBooleanValue(mOptions.get("rewardApply"));
        if (alreadyGot == null || !alreadyGot)
            applyReward();
    }

    /**
     * Builds the bonus named by "rewardBonus", applies it to get drop items, animates them, then
     * registers the bonus and saves the game.
     */
    private void applyReward() {
        // The flag is set before anything else, so a later placement of the same building sees it
        // and skips the reward.
        mOptions.put("rewardApply", true);

        HashMap<String, Object> cfg = (HashMap<String, Object>)StaticInfo.instance().getEventsConfig().get("hw14");
        Bonus bonus = Bonus.makeBonus((String) cfg.get("rewardBonus"));
        ArrayList<BonusDropItem> bonuses = bonus.apply();

        LogicMap map = ServiceLocator.getGameService().getCurrentMap();
        MapObject building = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding();
        // Without a default drop building there is no animation, but the bonus is still applied
        // and saved. The target is the sprite position plus half its size: position (100,200) with
        // size 40x60 gives (120,230).
        if (building != null) {
            CGPoint pos = building.getSpr().getPosition();
            CGSize size = building.getSpr().getContentSize();
            CGPoint targetPos = CGPoint.ccp(pos.x + size.width / 2, pos.y + size.height / 2);

            map.showBonuses(bonuses, targetPos);

        }

        ServiceLocator.getBonuses().applyBonus(bonus);
        ServiceLocator.getGameService().saveGame();
    }

    @Override
    public String iconName() {
        // No icon name is supplied; the pier badge and the boat serve as entry points instead.
        return null;
    }     // определяет иконку

    @Override
    public String type() {
        return null;
    }

    @Override
    public void iconAction() {
        // Passes the remaining seconds as an int: timeEnd 1000 and a current time of 400 give 600.
        Halloween14Window.show((int) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic()));
    }            // по тапу на иконке

    /**
     * Marks the boat special and makes tapping it open the event window, except in guest mode. It
     * then becomes the visitor delegate and sets special flag 1, which stop() resets.
     */
    private void start() {
        PierBuilding pier = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        if (pier != null) {
            Boat b = pier.getBoat();
            if (b != null) {
                b.setSpecial(true);
                b.setDelegate(new MapTouchDelegate() {
                    @Override
                    public void onTouch() {
                        if (!ServiceLocator.getGameService().isGuestMode()) {
                            long t = (long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic());
                            Halloween14Window.show((int) t);
                        }
                    }

                    @Override
                    public void onShouldBeRemoved() {
                    }
                });
            }

            showHalloweenUI();
        }

        setupMonsterDelegate();

        ServiceLocator.getGameService().setSpecialFlags(1);
    }


    /**
     * The badge is shown only outside guest mode, on a pier that has no badge yet. The energy bar
     * is added in every case.
     */
    private void showHalloweenUI() {
        PierBuilding pier = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");

        if(!ServiceLocator.getGameService().isGuestMode())
        if (pier != null) {
            if (!pier.hasBadge()) {
                pier.setAnimatedBadge("pier_bat", new MapTouchDelegate() {
                    @Override
                    public void onTouch() {
                        if (!ServiceLocator.getGameService().isGuestMode()) {
                            long t = (long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic());
                            Halloween14Window.show((int) t);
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


    /**
     * Reverses start(): clears the badge and the boat's special state, removes every visitor,
     * detaches the delegate and cancels both executors.
     */
    private void stop() {
        PierBuilding pier = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
        if (pier != null) {
            pier.setAnimatedBadge(null, null);

            Boat b = pier.getBoat();
            if (b != null) {
                b.setSpecial(false);
                b.setDelegate(null);
            }
        }

        PersonController pc = ServiceLocator.getMap().getPersonController();
        pc.removeAllVisitors();
        pc.setVisitorDelegate(null);

        try {
            if (mOneMonsterAddExecutor != null)
                mOneMonsterAddExecutor.shutdownNow();
        } catch(Exception e){}

        try {
            if (mMonstersAddExecutor != null)
                mMonstersAddExecutor.shutdownNow();
        } catch(Exception e){}

        GameService gs = ServiceLocator.getGameService();
        gs.resetSpecialFlags(1);

        // Dropping the session keys means the next guest visit after the event restarts
        // checkGuestMonsters with a new session.
        IslandSocialManager mgr = ServiceLocator.getSocial();
        HashMap<String, Object> customSocData = mgr.getCustomSocData();
        if (customSocData != null) {
            customSocData.remove("monsterSessionStart");
            customSocData.remove("lastIdx");
            customSocData.remove("strategyNum");
            customSocData.remove("visitedFriends");
        }
    }

    /**
     * Refuses only when the visitor count is strictly above "totalMonsterCount". With a total of
     * 5, five visitors still return true and six return false.
     */
    private boolean canAddMonster() {
        ConfigService config = ServiceLocator.getConfig();
        ArrayList<MapTouchStaff> monsters = ServiceLocator.getMap().getPersonController().getVisitorList();
        int totalMonsterCount = (int)config.get("totalMonsterCount");
        if (monsters.size() > totalMonsterCount)
            return false;

        return true;
    }

    /**
     * Times a single respawn one minute after all visitors are destroyed.
     */
    private ScheduledThreadPoolExecutor mOneMonsterAddExecutor;
    /**
     * Spaces out a batch of spawns; replaced on each addMonsters call.
     */
    private ScheduledThreadPoolExecutor mMonstersAddExecutor;
    /**
     * Task i runs after i seconds, giving delays of 0, 1000 and 2000 ms for three monsters. A zero
     * or negative count schedules nothing.
     */
    private void addMonsters(final int monstersCount) {

        try {
            if (mMonstersAddExecutor != null)
                mMonstersAddExecutor.shutdownNow();
        } catch(Exception e){
            e.printStackTrace();
        }

        // Whatever batch was pending is shut down first, so only the newest batch keeps running.
        mMonstersAddExecutor = new ScheduledThreadPoolExecutor(1);
        for(int i = 0; i < monstersCount; ++i) {
            mMonstersAddExecutor.schedule(new Runnable() {

                @Override
                public void run() {
                    // This check runs on the executor thread. Once the player is in guest mode or
                    // on a map other than index 0, the whole executor is shut down and its
                    // remaining tasks are dropped.
                    if (!ServiceLocator.getGameService().isGuestMode() && ServiceLocator.getGameService().getCurrentMapIndex() == 0) {
                        // The visitor is added on the GL view's thread, where the scene is
                        // changed. The cap, guest mode and isGoing are checked again there because
                        // state may have changed since scheduling.
                        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                ConfigService config = ServiceLocator.getGlobalConfig();
                                PersonController personController = ServiceLocator.getMap().getPersonController();

                                if (!canAddMonster()) {
                                    return;
                                }

                                boolean shouldAdd = true;
                                GameService gs = ServiceLocator.getGameService();
                                if (gs.isGuestMode() || gs.isGoing())
                                    shouldAdd = false;

                                if (!shouldAdd)
                                    return;

                                // A random monster id is picked from the global config under
                                // "monsters" then "hw14". Clicking the monster re-runs
                                // checkMonsters, which schedules replacements up to the total.
                                HashMap<String, Object> monsters = (HashMap<String, Object>) ((HashMap<String, Object>) config.get("monsters")).get("hw14");
                                String id = Helpers.getRandomKey(monsters);
                                String quest = "count_halloween_14_creatures_click";
                                personController.addVisitor("hw14", id, quest, new PersonController.PersonClickDelegate() {
                                    @Override
                                    public boolean onClick() {
                                        checkMonsters();
                                        return false;
                                    }
                                });
                            }
                        });
                    }
                    else {

                        try {
                            mMonstersAddExecutor.shutdownNow();
                        } catch(Exception e){}
                    }
                }
            }, 1000 * i, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Schedules as many monsters as are missing from the total. With a total of 8 and 3 visitors
     * present, 5 are scheduled; if the count already exceeds the total, the result is negative and
     * nothing is added.
     */
    private void checkHomeMonsters() {
        PersonController personController = ServiceLocator.getMap().getPersonController();
        ConfigService config = ServiceLocator.getGlobalConfig();
        int totalMonsterCount = (int) config.get("totalMonsterCount");
        int monstersCount = totalMonsterCount - personController.getVisitorList().size();
        Log.v("halloween", "add " + String.valueOf(monstersCount) + " monsters");
        addMonsters(monstersCount);
    }

    /**
     * Only a friend's island gets monsters. The session state in custom social data consists of
     * monsterSessionStart, lastIdx, strategyNum and visitedFriends.
     */
    private void checkGuestMonsters() {
        IslandSocialManager mgr = ServiceLocator.getSocial();
        GameService gs = ServiceLocator.getGameService();
        String guest = gs.guestId();
        if (guest == null)
            return;

        if (!mgr.isPlayerFriend(guest))
            return;

        PersonController personController = ServiceLocator.getMap().getPersonController();
        ConfigService config = ServiceLocator.getGlobalConfig();
        int friendMonsterPeriod = (int) config.get("friendMonsterPeriod");
        ArrayList<ArrayList<String>> orders = (ArrayList)((HashMap)config.get("friendMonstersOrders")).get("hw14");

        HashMap<String, Object> customSocData = mgr.getCustomSocData();
        Double sessionStartDbl = (Double) customSocData.get("monsterSessionStart");

        // Начинаем новую сессию визитов к друзьям
        if (sessionStartDbl == null || sessionStartDbl + friendMonsterPeriod <= TimeSource.timeStatic()) {
            customSocData.put("monsterSessionStart", TimeSource.timeStatic());
            customSocData.put("lastIdx", 0);
            Random rnd = new Random(System.currentTimeMillis());
            int strategyNum = rnd.nextInt(orders.size());
            customSocData.put("strategyNum", strategyNum);
            ArrayList<String> visitedFriends = new ArrayList<String>();
            customSocData.put("visitedFriends", visitedFriends);
        }
        else {
            // Within a session, each new friend advances the index by one. The bound comes from
            // the first order row: with rows of 3 entries, friends get entries 0, 1 and 2, and a
            // fourth friend gets nothing.
            int lastIdx = (int) customSocData.get("lastIdx");

            if (lastIdx >= orders.get(0).size() - 1)
                return;

            ArrayList<String> visitedFriends = (ArrayList<String>)customSocData.get("visitedFriends");
            // Revisiting a friend already counted in this session adds no monsters and does not
            // advance the index.
            if (visitedFriends != null && visitedFriends.contains(guest))
                return;

            ++lastIdx;
            customSocData.put("lastIdx", lastIdx);
        }

        int lastIdx = (int) customSocData.get("lastIdx");
        ArrayList<String> visitedFriends = (ArrayList<String>)customSocData.get("visitedFriends");
        // The guest is recorded in both branches, so a repeat visit in the same session is caught
        // by the check above.
        visitedFriends.add(guest);
        int strategyNum = (int) customSocData.get("strategyNum");

        Log.v("halloween", "cur strategy: " + String.valueOf(strategyNum));
        Log.v("halloween", "cur idx: " + String.valueOf(lastIdx));

        // Each order entry is a comma-separated list of monster ids: an entry "a,b" adds two
        // visitors directly, with no timer and no click delegate.
        String curStrategyStr = orders.get(strategyNum).get(lastIdx);
        String[] curStrategy = curStrategyStr.split(",");
        for(String el : curStrategy) {
            Log.v("halloween", "add " + String.valueOf(el));
            personController.addVisitor("hw14", el);
        }
    }

    /**
     * Sends the player's own island to the timed batch spawn and guest visits to the friend
     * session orders.
     */
    private void checkMonsters() {
        if (!ServiceLocator.getGameService().isGuestMode())
            checkHomeMonsters();
        else
            checkGuestMonsters();
    }

    /**
     * Adds one random monster only outside guest mode and only if no visitor is present when the
     * task runs.
     */
    private void addOneMonster() {
        if (!ServiceLocator.getGameService().isGuestMode()) {
            PersonController personController = ServiceLocator.getMap().getPersonController();
            ArrayList<MapTouchStaff> monsters = personController.getVisitorList();
            ConfigService config = ServiceLocator.getGlobalConfig();
            HashMap<String, Object> monstersConfig = (HashMap<String, Object>) ((HashMap<String, Object>) config.get("monsters")).get("hw14");
            if (monsters.size() == 0) {
                personController.addVisitor("hw14", Helpers.getRandomKey(monstersConfig));
                Log.v("halloween", "add single monster");
            }
        }
    }

    /**
     * Cancels any batch still pending, then schedules a single respawn one minute later. A
     * previous single-respawn timer is shut down first, so repeated calls keep only the latest
     * one.
     */
    @Override
    public void onAllDestroyed() {
        try {
            if (mMonstersAddExecutor != null)
                mMonstersAddExecutor.shutdownNow();
        } catch(Exception e){
            e.printStackTrace();
        }

        if (mOneMonsterAddExecutor != null)
            mOneMonsterAddExecutor.shutdownNow();
        mOneMonsterAddExecutor = new ScheduledThreadPoolExecutor(1);
        mOneMonsterAddExecutor.schedule(new Runnable() {

            @Override
            public void run() {

                // The executor thread only waits out the delay; the addition itself is queued onto
                // the GL view's thread.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        addOneMonster();
                    }
                });
            }
        }, 60 * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Registering this handler is what routes onAllDestroyed here; stop() sets the delegate back
     * to null.
     */
    private void setupMonsterDelegate() {
        PersonController pc = ServiceLocator.getMap().getPersonController();
        pc.setVisitorDelegate(this);
    }

    private NotificationObserver mShipObserver;
    NotificationObserver mIslandUnloadingObserver;

    /**
     * Type string for this event handler.
     */
    static public final String eventType = "halloween14";
}
