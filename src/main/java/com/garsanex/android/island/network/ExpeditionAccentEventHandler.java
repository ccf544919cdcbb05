/*
 * Runs an event that ends once the total-expeditions achievement counter rises above its value
 * when the event became active. Activation stores that baseline and starts a one-second timer that
 * queues a check on the OpenGL thread. It also places a walker on map 0, routed from pier to admin
 * building, that opens the accent window when touched. The check completes and awards the event
 * when the total passes the baseline; otherwise it opens the window once. Completion, expiry or
 * removal stops the timer and clears the walkers. Map-load and island-loading notifications re-add
 * or remove walkers.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.expedition.ExpeditionAccentWindow;
import com.garsanex.android.island.ui.expedition.ExpeditionWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class ExpeditionAccentEventHandler extends EventHandler implements EventHandlerInterface {
    private static final String DEFAULT_WALKER_BADGE = "badge_accent_walker.png";
    public static final String eventType = "accentExpedition";
    private static final String counterExpAmountTotal = "expeditions_sended_total";
    private static final int DEFAULT_WALKER_MODEL = 7;
    /**
     * At most this many walkers exist; checkWalkers adds one only while fewer are listed.
     */
    private static final int WALKER_COUNT = 1;


    private String mWalkerBadgeIcon;
    private int mWalkerModel;
    private ArrayList<MapTouchStaff> mWalkers;
    /**
     * Whether the window was already shown; mirrored in the options under "windowIsShow".
     */
    private boolean mShowWindow;
    private int mExpeditionCount;
    /**
     * Baseline total, also stored in the counter "count_expeditions_count_on_start_accent" so each
     * tick can reread it.
     */
    private int mExpeditionCountOnStart;

    private ScheduledThreadPoolExecutor mExecutorLocal;
    private NotificationObserver mIslandSwitchedObserver;
    private NotificationObserver mIslandUnloadingObserver;

    public ExpeditionAccentEventHandler(int eventId, HashMap<String, Object> options){
        super(eventId, options);


        // Restored only when present; otherwise it stays false and the first tick without progress
        // opens the window.
        if (options.containsKey("windowIsShow")) {
            mShowWindow = AndroidHelpers.getBooleanValue(mOptions.get("windowIsShow"));
        }
        if (options.containsKey("walker_badge"))
            mWalkerBadgeIcon = (String) options.get("walker_badge");
        else
            mWalkerBadgeIcon = DEFAULT_WALKER_BADGE;

        if (options.containsKey("walker_model"))
            mWalkerModel = AndroidHelpers.getIntValue(options.get("walker_model"));
        else
            mWalkerModel = DEFAULT_WALKER_MODEL;

        mWalkers = new ArrayList<>();
    }

    @Override
    public String type() {
        return eventType;
    }

    @Override
    public String iconName() {
        return "events/icon_event_elena.png";
    }

    @Override
    public  void setStatus(int status) {
        // Activation stores the baseline and starts the timer first, then registers both observers
        // and tries to add a walker.
        if (status == Event.EVENT_STATUS_ACTIVE) {
            start();

            mIslandSwitchedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object sender, Object data) {
                    // After a map load, walkers are restored only while this event is still
                    // active.
                    if (ServiceLocator.getEvents().getActiveEventByID(mEventId) != null)
                        checkWalkers();
                }
            };

            NotificationCenter.defaultCenter().addObserver(mIslandSwitchedObserver);

            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object sender, Object data) {
                    removeAllWalkers();
                }
            };

            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);

            checkWalkers();
        }
        else if (status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            stop();
            stopExecutor();
            NotificationCenter.defaultCenter().removeObserver(mIslandSwitchedObserver);
        }
    }

    private void stopExecutor(){
        if (mExecutorLocal != null) {
            try {
                mExecutorLocal.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mExecutorLocal = null;
        }
    }

    private void checkWalkers(){
        // Walkers appear only on map index 0 and never in guest mode.
        if (!ServiceLocator.getGameService().isGuestMode() && ServiceLocator.getGameService().getCurrentMapIndex() == 0) {
            mExpeditionCount = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter(counterExpAmountTotal));
            mExpeditionCountOnStart = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter("count_expeditions_count_on_start_accent"));
            // With one walker listed, walkCount is 0 and nothing is added.
            int walkCount = WALKER_COUNT - mWalkers.size();
            // mExpeditionCount here is the lifetime total, so a walker is added only while that
            // total is zero or less.
            if ((walkCount > 0) && (mExpeditionCount <= 0)) {
                addWalker();
            }
        }
    }

    public void addWalker() {

        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        PierBuilding pier = (PierBuilding)buildings.get("pier");
        Building admin = buildings.get("admin");

        if (pier != null) {
            // The walker starts at the pier coordinate with the configured model.
            final MapTouchStaff walker = new MapTouchStaff(pier.getMap(), Constants.PIER_COORD, false, mWalkerModel);
            final PersonController controller = ServiceLocator.getMap().getPersonController();
            // The route runs from the pier to the admin building; without a path no walker is
            // created.
            RoadPath rPath = pier.getMap().findPathFrom(pier,admin,1);
            if (rPath != null) {
                walker.setPath(rPath);
                // A first step of 0.1 decides whether the walker is used; only then does it get
                // its badge and listener and join the map.
                if (walker.step(0.1f)) {
                    walker.setBadge(mWalkerBadgeIcon);
                    final ExpeditionAccentEventHandler self = this;
                    walker.setDelegate(new MapTouchDelegate(){

                        @Override
                        public void onTouch() {
                            self.onWalkerCliked();
                        }

                        @Override
                        public void onShouldBeRemoved() {
                            // When the walker is done it leaves the list and the map, and
                            // checkWalkers may add a new one under the same conditions.
                            mWalkers.remove(walker);
                            controller.removeVisitorWithoutEffect(walker);
                            self.checkWalkers();
                        }
                    } );
                    controller.addVisitor(walker);
                    mWalkers.add(walker);
                    // The walker count now equals WALKER_COUNT, so this check adds nothing more.
                    this.checkWalkers();
                }
                else Log.e(getClass().getName(),"could not add walker!");
            }
        }
    }

    private void onWalkerCliked(){
        ExpeditionAccentWindow.show();
    }

    private void start()
    {
        // The baseline is the current total, written to the counter so updateTimer reads the same
        // value back.
        this.mExpeditionCountOnStart = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter(counterExpAmountTotal));
        AchievementsLogic.sharedLogic().setValue(this.mExpeditionCountOnStart, "count_expeditions_count_on_start_accent");

        mExecutorLocal = new ScheduledThreadPoolExecutor(1);
        // The executor thread skips ticks while the director is paused and otherwise queues
        // updateTimer on the GL view's thread. The first run comes after 1000 ms, then every 1000
        // ms.
        mExecutorLocal.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if(CCDirector.sharedDirector().getIsPaused())
                    return;
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        updateTimer();
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    private void stop()
    {
        stopExecutor();
        removeAllWalkers();
    }

    @Override
    public void iconAction() {
        showWindow();
    }

    private void award()
    {
        // The "rewardGive" key in the options makes the award one-time.
        if (this.mOptions.containsKey("rewardGive"))
            return;
        HashMap<String,Object> expeditionCenter = StaticInfo.instance().getExpeditionCenter();
        // Without "accent_award_list" in the expedition center info, no bonus, flag or alert is
        // given.
        if (expeditionCenter != null && expeditionCenter.containsKey("accent_award_list"))
        {
            String list = (String) expeditionCenter.get("accent_award_list");
            Bonus bonus = Bonus.makeBonus(list);
            ArrayList<BonusDropItem> addedItems = bonus.apply();
            LogicMap islands = ServiceLocator.getGameService().getCurrentMap();
            MapObject building = islands.getBuildings().get("expeditionary_center");
            if (building == null)
                building = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding();
            if (building != null) {
                CGPoint p = building.getSpr().getPosition();
                CGSize size = building.getSpr().getContentSize();
                // Shows the items at the sprite position plus half its content size: position
                // (100,40) with size 60x20 gives (130,50).
                p = CGPoint.ccp( p.x + size.width / 2, p.y + size.height / 2);
                islands.showBonuses(addedItems, p);
            }
            ServiceLocator.getBonuses().applyBonus(bonus);
            mOptions.put("rewardGive", true);

            AlertLayer.OnClickListener openEventWindowCallback = new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    ExpeditionWindow.show();
                }
            };

            String title=Game.getStringById("reward_boldness_pvp_2");
            String message=Game.getStringById("reward_boldness_the_end_text_expedition");
            String okButton = Game.getStringById("boss_android_event_window_attack_button");
            AlertLayer.showAlert(title, message, okButton, openEventWindowCallback);
        }
    }

    private void updateTimer()
    {

        this.mExpeditionCount = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter(counterExpAmountTotal));
        this.mExpeditionCountOnStart = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter("count_expeditions_count_on_start_accent"));
        // Baseline 5 and total 6 give 1, which completes the event and gives the award.
        int value = this.mExpeditionCount -  mExpeditionCountOnStart;
        if (value > 0) {
            ServiceLocator.getEvents().completeEvent(this.mEventId);
            award();
            // Raises the stored baseline by one, for example from 5 to 6.
            AchievementsLogic.sharedLogic().addValue(1L, "count_expeditions_count_on_start_accent");
        }
        else if (this.mShowWindow == false)
            this.showWindow();
    }

    private boolean showWindow()
    {
        // While paused nothing is shown and the flag stays false, so a later tick tries again.
        if (CCDirector.sharedDirector().getIsPaused())
            return false;
        this.mShowWindow = true;
        mOptions.put("windowIsShow", this.mShowWindow );
        // Clears the new mark on the active event with this id before the window opens.
        ServiceLocator.getEvents().getActiveEventByID(this.mEventId).setIsNew(false);
        ExpeditionAccentWindow.show();
        return true;
    }

    private void removeAllWalkers(){
        PersonController controller = ServiceLocator.getMap().getPersonController();
        // Removes each walker from the map without effect, then empties the list. Called by stop
        // and on island loading.
        for (MapTouchStaff walker : mWalkers) {
            controller.removeVisitorWithoutEffect(walker);
        }
        mWalkers.clear();
    }
}
