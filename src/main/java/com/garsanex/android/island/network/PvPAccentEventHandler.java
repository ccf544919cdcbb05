/*
 * Runs a PvP challenge event for the id in the "pvpId" option. Activation copies the
 * "count_pvp_<id>_fights_amount" counter into a "..._fights_count_on_start_accent" counter as a
 * baseline and starts a one-second timer. Outside guest mode on map index 0, it keeps one
 * clickable walker going from the pier toward the "admin" building while the fights counter is
 * zero or less. Each tick compares the two counters: once fights exceed the baseline, the event is
 * completed, the reward granted once and the baseline raised. Before that, the event window is
 * shown if it has not been shown yet. Island loading removes the walkers and stops the timer; the
 * next map load restarts both.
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
import com.garsanex.android.island.ui.pvp.PvPAccentWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class PvPAccentEventHandler  extends EventHandler implements EventHandlerInterface {
    private String mPvPId;
    private static final String PVP_IDENT = "pvpId";

    /**
     * The latest read of the fights counter and of the stored baseline; both are reread from
     * AchievementsLogic before each use.
     */
    private int mFightsCount;
    private int mFightsCountOnStart;

    /**
     * Null means no timer is running; the map-load observer relies on this to restart it.
     */
    private ScheduledThreadPoolExecutor mExecutorLocal;

    /**
     * Kept in the options as "windowIsShow" and read back in the constructor, so the automatic
     * window opens only once.
     */
    private boolean mShowWindow;

    private static final int DEFAULT_WALKER_MODEL = 7;
    private static final String DEFAULT_WALKER_BADGE = "badge_accent_walker.png";

    private ArrayList<MapTouchStaff> mWalkers;
    /**
     * Target number of walkers; checkWalkers only adds one while fewer exist.
     */
    private static final int WALKER_COUNT = 1;


    public static final String eventType = "accentPvP";

    public PvPAccentEventHandler(int eventId, HashMap<String, Object> extra) {
        super(eventId, extra);
        // String.valueOf turns a missing id into the text "null", which then becomes part of every
        // counter key.
        mPvPId = String.valueOf(mOptions.get(PVP_IDENT));
        if (extra.containsKey("windowIsShow"))
            mShowWindow = AndroidHelpers.getBooleanValue(mOptions.get("windowIsShow"));

        // Badge and model come from the extras when present, otherwise from the defaults above.
        if (extra.containsKey("walker_badge"))
            mWalkerBadgeIcon = (String)extra.get("walker_badge");
        else
            mWalkerBadgeIcon = DEFAULT_WALKER_BADGE;

        if (extra.containsKey("walker_model"))
            mWalkerModel = AndroidHelpers.getIntValue(extra.get("walker_model"));
        else
            mWalkerModel = DEFAULT_WALKER_MODEL;

        mWalkers = new ArrayList<MapTouchStaff>();
    }

    private NotificationObserver mIslandSwitchedObserver;
    private NotificationObserver mIslandUnloadingObserver;

    private int mWalkerModel;
    private String mWalkerBadgeIcon;

    @Override
    public void setStatus(int status) {
        if (status == Event.EVENT_STATUS_ACTIVE)
        {
            start();

            mIslandSwitchedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object object, Object data) {
                    // Acts only while the event is still listed as active, restarting a timer that
                    // an island unload stopped.
                    Event event = ServiceLocator.getEvents().getActiveEventByID(mEventId);
                    if ( event != null)
                    {
                        if (mExecutorLocal == null)
                            startExecutor();
                        checkWalkers();
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandSwitchedObserver);

            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object object, Object data) {
                    removeAllWalkers();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);


            checkWalkers();
        }
        else if ((status == Event.EVENT_STATUS_COMPLETED) || (status == Event.EVENT_STATUS_EXPIRED) || (status == Event.EVENT_STATUS_REMOVE_OLD_EVENT))
        {
            // stop() already shuts the timer through removeAllWalkers, so stopExecutor then finds
            // the field null.
            stop();
            stopExecutor();
            NotificationCenter.defaultCenter().removeObserver(mIslandSwitchedObserver);
        }
    }

    private void stopExecutor()
    {
        if (mExecutorLocal != null)
        {
            try
            {
                // shutdownNow cancels the repeating task. Any exception is only printed, and the
                // field is cleared either way so the next start builds a fresh pool.
                mExecutorLocal.shutdownNow();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            mExecutorLocal = null;
        }
    }

    private void checkWalkers()
    {
        // Walkers appear only outside guest mode and on map index 0.
        if ( (!ServiceLocator.getGameService().isGuestMode() )&& (ServiceLocator.getGameService().getCurrentMapIndex() == 0) )
        {
            mFightsCount = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter("count_pvp_" + mPvPId + "_fights_amount"));
            mFightsCountOnStart = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter("count_pvp_" + mPvPId + "_fights_count_on_start_accent"));
            int walkerCount = WALKER_COUNT - mWalkers.size();
            // The check uses the total fights count, not its difference from the baseline. With no
            // walkers and zero fights, one is added; once one exists, walkerCount is 0 and nothing
            // more is added.
            if ((walkerCount > 0) && (mFightsCount <= 0))
            {
                addWalker();
            }
        }
    }

    public void addWalker()
    {
        MapObjectCollection<Building> buildings =  ServiceLocator.getMap().getBuildings();

        // The walker starts at Constants.PIER_COORD and follows the road path from the pier to the
        // "admin" building. Without a pier or a path, nothing is added.
        PierBuilding pier =(PierBuilding) buildings.get("pier");
        Building bank = buildings.get("admin");

        if (pier != null)
        {
            final  MapTouchStaff walker = new MapTouchStaff(pier.getMap(), Constants.PIER_COORD, false, mWalkerModel);

            RoadPath roadPath = pier.getMap().findPathFrom(pier, bank, 1);

            if (roadPath != null)
            {
                walker.setPath(roadPath);
                // The walker is registered only if its first 0.1 step succeeds; otherwise an error
                // is logged.
                if (walker.step(0.1F))
                {
                    walker.setBadge( mWalkerBadgeIcon);

                    final PersonController controller = ServiceLocator.getMap().getPersonController();
                    walker.setDelegate(new MapTouchDelegate() {
                            public void onTouch()
                            {
                                onWalkerCliked();
                            }
                            // After a walker is dropped from the list and the controller,
                            // checkWalkers adds a replacement while the fight conditions still
                            // hold.
                            public void onShouldBeRemoved() {
                                mWalkers.remove(walker);

                                controller.removeVisitorWithoutEffect(walker);
                                checkWalkers();
                            }
                    });
                    controller.addVisitor(walker);
                    mWalkers.add(walker);

                    // This re-check returns at once here, because the list now holds WALKER_COUNT
                    // walkers.
                    checkWalkers();

                } else
                    Log.e(getClass().getName(), "could not add walker!");
            }
        }
    }

    private void onWalkerCliked()
    {
        PvPAccentWindow.show(mPvPId, null);
    }

    private void start()
    {
        // The current fights total becomes the baseline, so only fights after activation count
        // toward completion.
        mFightsCountOnStart = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter("count_pvp_" + mPvPId + "_fights_amount"));
        AchievementsLogic.sharedLogic().setValue(mFightsCountOnStart, "count_pvp_" + mPvPId + "_fights_count_on_start_accent");

        startExecutor();
    }

    private void startExecutor()
    {
        // Uses a single thread: the first run comes after 1000 ms, then one every 1000 ms. Ticks
        // are skipped while the director is paused, and updateTimer is queued onto the OpenGL view
        // rather than run on the pool thread.
        mExecutorLocal = new ScheduledThreadPoolExecutor(1);
        mExecutorLocal.scheduleAtFixedRate(new Runnable() {
            public void run()
            {
                if (!CCDirector.sharedDirector().getIsPaused())
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        public void run() {
                            updateTimer();
                        }
                    });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    private void stop()
    {
        removeAllWalkers();
    }

    @Override
    public String iconName() {
        return "events/event_boss.png";
    }

    @Override
    public void iconAction() {
        showWindow();
    }

   private void award()
   {
        // The "rewardGive" option guards against granting the reward twice.
        if (!mOptions.containsKey("rewardGive"))
        {

            HashMap<String, Object> pvpInfo = (HashMap<String, Object>) StaticInfo.instance().getPvP().get(mPvPId);
            if (pvpInfo != null && pvpInfo.containsKey("accent_award_list"))
            {

                Bonus bon = Bonus.makeBonus((String) pvpInfo.get("accent_award_list"));
                ArrayList<BonusDropItem> bonus = bon.apply();
                LogicMap map = ServiceLocator.getGameService().getCurrentMap();
                MapObject object = map.getBuildings().get((String) pvpInfo.get("building_name"));
                if (object == null)
                    object = map.getDefaultDropBuilding();
                if (object != null)
                {
                    CGPoint point = object.getSpr().getPosition();
                    CGSize size = object.getSpr().getContentSize();
                    // Drops are shown at the centre of the PvP entry's "building_name" building,
                    // or of the default drop building. For example, position (100,40) with size
                    // (60,80) gives the point (130,80).
                    map.showBonuses(bonus, CGPoint.ccp(point.x + size.width / 2, point.y + size.height / 2));
                }

                ServiceLocator.getBonuses().applyBonus(bon);

                mOptions.put("rewardGive", true);

                AlertLayer.showAlert(
                        Game.getStringById("reward_boldness_pvp_" + mPvPId),
                        Game.getStringById("reward_boldness_the_end_text_pvp_" + mPvPId),
                        Game.getStringById("buttonOkText"), null);
            }
        }
   }

    private void updateTimer()
    {
        mFightsCount = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter("count_pvp_" + mPvPId + "_fights_amount"));
        mFightsCountOnStart = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter("count_pvp_" + mPvPId + "_fights_count_on_start_accent"));

        // For example, a baseline of 5 and 6 fights give a difference of 1, which completes the
        // event. Raising the baseline to 6 then brings the difference back to 0.
        if ((mFightsCount - mFightsCountOnStart)>0)
        {
            ServiceLocator.getEvents().completeEvent(mEventId);
            award();
            AchievementsLogic.sharedLogic().addValue(1, "count_pvp_" + mPvPId + "_fights_count_on_start_accent");
        }
        else if(!mShowWindow)
        {
            // showWindow returns false while the director is paused, leaving mShowWindow false so
            // the next tick tries again.
            showWindow();
        }

    }

    private boolean showWindow()
    {
        if(CCDirector.sharedDirector().getIsPaused())
            return false;

        mShowWindow = true;
        mOptions.put("windowIsShow", mShowWindow);
        // Clears the "new" mark on the active event before the window opens.
        ServiceLocator.getEvents().getActiveEventByID(mEventId).setIsNew(false);
        PvPAccentWindow.show(mPvPId, null);
        return true;
    }

    private void removeAllWalkers()
    {
        // This also stops the timer, so an island unload halts completion checks until the next
        // map load of an active event starts the timer again.
        stopExecutor();

        // Each walker is removed without effect and the list is cleared, so checkWalkers can add
        // new walkers after the next map load.
        PersonController controller = ServiceLocator.getMap().getPersonController();
        for (MapTouchStaff walker : mWalkers)
            controller.removeVisitorWithoutEffect(walker);
        mWalkers.clear();
    }

    @Override
    public String type() {
        return eventType;
    }
}
