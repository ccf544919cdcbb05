/*
 * Runs a boss event that keeps a visitor walking from the pier to the admin building on the home
 * island until the player has fought this boss. While the event is active, a one-second timer
 * reads the boss's fights counter. A positive count completes the event; otherwise the boss window
 * is shown once, and that fact is saved as "windowIsShow" in the options. Observers drop the
 * walkers and the timer before an island loads, then restart the timer and re-add a walker after a
 * map loads. Tapping a walker opens the same boss window.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.boss.BossAccentWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class BossAccentEventHandler extends EventHandler implements EventHandlerInterface
{
    public final static String eventType = "accentBoss";
    /**
     * Upper bound on walkers alive at once; checkWalkers adds one only while the list is shorter
     * than this.
     */
    private static final int WALKER_COUNT = 1;
    private static final String DEFAULT_WALKER_BADGE = "badge_accent_walker.png";
    private static final int DEFAULT_WALKER_MODEL = 7;
    private static final String BOSS_IDENT = "bossId";

    private ScheduledThreadPoolExecutor mExecutorLocal;
    private ArrayList<MapTouchStaff> mWalkers;
    private String mBossId;
    /**
     * Saved into the options under "windowIsShow" and read back in the constructor, so the window
     * opens automatically at most once across reloads of the event.
     */
    private boolean mShowWindow;
    private int mFightsCount;
    private String mWalkerBadgeIcon;
    private int mWalkerModel;
    private NotificationObserver mIslandSwitchedObserver;
    private NotificationObserver mIslandUnloadingObserver;

    public BossAccentEventHandler(int id, HashMap<String, Object> options)
    {
        super(id, options);
        mBossId = String.valueOf(mOptions.get(BOSS_IDENT));
        // The flag is restored only when the options already hold it; otherwise it stays false.
        if (options.containsKey("windowIsShow")) {
            mShowWindow = AndroidHelpers.getBooleanValue(mOptions.get("windowIsShow"));
        }
        if( options.containsKey("walker_badge")) {
            mWalkerBadgeIcon = (String)options.get("walker_badge");
        }
        else {
            mWalkerBadgeIcon = DEFAULT_WALKER_BADGE;
        }
        if( options.containsKey("walker_model")) {
            mWalkerModel = AndroidHelpers.getIntValue(options.get("walker_model"));
        }
        else {
            mWalkerModel = DEFAULT_WALKER_MODEL;
        }

        mWalkerModel = DEFAULT_WALKER_MODEL;

        mWalkers = new ArrayList<MapTouchStaff>();
    }

    @Override
    public void setStatus(int status)
    {
        // The timer starts before the observers are attached, and a walker is placed at once if
        // conditions allow.
        if( status == Event.EVENT_STATUS_ACTIVE ) {
            start();
            mIslandSwitchedObserver = new NotificationObserver("NotifyMapLoaded")
            {
                @Override
                public void onMessage(Object sender, Object param)
                {
                    // Acts only while this event is still active; the timer is restarted here
                    // because the island-loading observer stopped it.
                    if(ServiceLocator.getEvents().getActiveEventByID(mEventId) != null) {
                        if (mExecutorLocal == null) {
                            start();
                        }
                        checkWalkers();
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandSwitchedObserver);

            // Walkers are dropped before another island loads; this also stops the timer, which is
            // restarted once a map has loaded.
            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading")
            {
                @Override
                public void onMessage(Object sender, Object param)
                {
                    removeAllWalkers();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);
            checkWalkers();
        }
        else if(status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            // stop also shuts the executor down; the second stopExecutor call then finds the field
            // null and does nothing.
            stop();
            stopExecutor();
            NotificationCenter.defaultCenter().removeObserver(mIslandSwitchedObserver);
        }
    }

    private void stopExecutor()
    {
        // The field is set back to null so that start, guarded by a null check in the map-loaded
        // observer, creates a new executor.
        if (mExecutorLocal != null) {
            try { mExecutorLocal.shutdownNow(); } catch( Exception e) { }
            mExecutorLocal = null;
        }
    }

    private void checkWalkers()
    {
        // No walker is spawned in guest mode or on any map other than index 0.
        if (ServiceLocator.getGameService().isGuestMode())
            return;

        if (ServiceLocator.getGameService().getCurrentMapIndex() != 0)
            return;

        mFightsCount = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter("count_boss_" + mBossId + "_fights_amount"));
        // With WALKER_COUNT 1, an empty list and a fights count of 0 gives 1 - 0 = 1 > 0, so one
        // walker is added; once the boss has been fought, none are added.
        if ((WALKER_COUNT - mWalkers.size()) > 0 && mFightsCount <= 0) {
            addWalker();
        }
    }

    public void addWalker()
    {
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        // Nothing happens without a pier; the path runs from the pier to the admin building, and
        // the walker is registered only if its first 0.1 step succeeds.
        PierBuilding entrance = (PierBuilding) buildings.get("pier");
        Building admin = buildings.get("admin");

        if(entrance != null) {
            final MapTouchStaff walker = new MapTouchStaff(entrance.getMap(), Constants.PIER_COORD, false, mWalkerModel);
            RoadPath p = entrance.getMap().findPathFrom(entrance, admin, 1);

            if (p != null) {
                walker.setPath(p);
                if( walker.step(0.1f) ) {
                    walker.setBadge(mWalkerBadgeIcon);

                    final PersonController person = ServiceLocator.getMap().getPersonController();
                    walker.setDelegate(new MapTouchDelegate()
                    {
                        @Override
                        public void onTouch() {
                            onWalkerCliked();
                        }

                        @Override
                        public void onShouldBeRemoved()
                        {
                            // When a walker finishes, it is dropped from the list and the map, and
                            // checkWalkers may spawn a replacement while the boss is still
                            // unfought.
                            mWalkers.remove(walker);
                            person.removeVisitorWithoutEffect(walker);
                            checkWalkers();
                        }
                    });

                    person.addVisitor(walker);
                    mWalkers.add(walker);
                    // A second check right after adding finds the list full, so no further walker
                    // is created.
                    checkWalkers();
                }
                else {
                    Log.e(getClass().getName(), "could not add walker!");
                }
            }
        }
    }

    private void onWalkerCliked()
    {
        BossAccentWindow.show(mBossId, null);
    }

    private void start() {
        // Ticks every 1000 ms after a first delay of 1000 ms on its own thread; ticks are skipped
        // while the director is paused, and the work is queued to the OpenGL view's thread so
        // updateTimer runs alongside rendering.
        mExecutorLocal = new ScheduledThreadPoolExecutor(1);
        mExecutorLocal.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run()
            {
                if(!CCDirector.sharedDirector().getIsPaused()){
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                    {
                        @Override
                        public void run() {
                            updateTimer();
                        }
                    });
                }
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    private void stop() {
        removeAllWalkers();
    }

    @Override
    public void iconAction() {
        showWindow();
    }

    private void updateTimer() {
        // Completion is driven only by this counter; the event manager's completeEvent is called
        // on every tick while the count stays positive.
        mFightsCount = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter("count_boss_"+mBossId+"_fights_amount"));
        if (mFightsCount>0) {
            ServiceLocator.getEvents().completeEvent(mEventId);
        }
        else {
            if (!mShowWindow) {
                showWindow();
            }
        }
    }


    /**
     * Returns false without setting the flag while the director is paused, so the next timer tick
     * tries again.
     */
    private boolean showWindow() {
        if (CCDirector.sharedDirector().getIsPaused()) {
            return false;
        }

        mShowWindow = true;
        mOptions.put("windowIsShow", mShowWindow);


        // Clears the event's "new" mark before opening the window.
        ServiceLocator.getEvents().getActiveEventByID(mEventId).setIsNew(false);

        BossAccentWindow.show(mBossId, null);
        return true;
    }

    private void removeAllWalkers()
    {
        // Stopping the executor here means the timer stays off until a map-loaded notification or
        // a new ACTIVE status starts it again.
        stopExecutor();

        PersonController person = ServiceLocator.getMap().getPersonController();
        for(MapTouchStaff s : mWalkers) {
            person.removeVisitorWithoutEffect(s);
        }
        mWalkers.clear();
    }

    @Override
    public String iconName()
    {
        return "events/event_boss.png";
    }

    @Override
    public String type()
    {
        return eventType;
    }


}
