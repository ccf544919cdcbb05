/*
 * Runs a timed social event on the island map: while the event is active it keeps one clickable
 * walker on the main map and, about once a second, opens the group invitation window until that
 * window has been shown once. Activating through setStatus registers a map-loaded and an
 * island-loading observer, places the walker and starts a one-thread timer. A completed, expired
 * or removed status stops the timer and takes the walkers off the map. Timer ticks are handed to
 * the OpenGL view's event queue, so updateTimer and showWindow run on the GL thread rather than
 * the timer thread. Whether the window was shown is kept in mOptions under "windowIsShow", and the
 * constructor reads that key back.
 */
package com.garsanex.android.island.social.vk;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.network.EventHandler;
import com.garsanex.android.island.network.EventHandlerInterface;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class VkGroupAccentEventHandler extends EventHandler implements EventHandlerInterface {
    /**
     * Returned by type() and used by VkGroupAccentWindow to find this event among the active
     * events.
     */
    public static final String eventType = "accentVk";
    private static final String WALKER_BADGE = "badge_accent_walker_VK.png";
    private static final int WALKER_MODEL = 7;

    /**
     * Set by showWindow; once true, timer ticks no longer open the window.
     */
    private boolean mShowWindow;

    /**
     * Walkers this handler has put on the map; checkWalkers adds one only while this list is
     * empty.
     */
    private ArrayList<MapTouchStaff> mWalkers;
    /**
     * Null until startExecutor runs and again after stopExecutor.
     */
    private ScheduledThreadPoolExecutor mExecutorLocal;
    private NotificationObserver mIslandSwitchedObserver;
    private NotificationObserver mIslandUnloadingObserver;

    public VkGroupAccentEventHandler(int eventId, HashMap<String, Object> params) {
        super(eventId, params);

        // When the key is absent the flag stays false, so the first timer tick that finds the
        // director running opens the window.
        if (params.containsKey("windowIsShow"))
            mShowWindow = AndroidHelpers.getBooleanValue(mOptions.get("windowIsShow"));

        mWalkers = new ArrayList<MapTouchStaff>();
    }

    @Override
    public void setStatus(int status) {
        if(status == Event.EVENT_STATUS_ACTIVE) {
            // After a map loads, the walker check runs only if the event is still in the active
            // list.
            mIslandSwitchedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object sender, Object data) {
                    Event event = ServiceLocator.getEvents().getActiveEventByID(mEventId);
                    if (event != null) {
                        checkWalkers();
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandSwitchedObserver);

            // Drops the walkers as soon as another island starts loading.
            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object sender, Object data) {
                    removeAllWalkers();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);

            // Places a walker on the current map right away instead of waiting for the next map
            // load.
            checkWalkers();
            startExecutor();
        } else if (status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            stopExecutor();
            removeAllWalkers();
            
            NotificationCenter.defaultCenter().removeObserver(mIslandSwitchedObserver);
        }
    }

    private void startExecutor() {
        mExecutorLocal = new ScheduledThreadPoolExecutor(1);
        // First tick after 1000 ms, then every 1000 ms; a tick is skipped while the director is
        // paused, for example while the window itself has paused it.
        mExecutorLocal.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if(!CCDirector.sharedDirector().getIsPaused()) {
                    // queueEvent moves the work onto the GL thread, where the map and window code
                    // are called.
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            updateTimer();
                        }
                    });
                }
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    private void stopExecutor() {
        if (mExecutorLocal != null) {
            try {
                // shutdownNow cancels the repeating task; a tick already handed to the GL queue
                // can still run afterwards.
                mExecutorLocal.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mExecutorLocal = null;
        }
    }

    private void updateTimer() {
        // Example: the player taps the walker, showWindow sets the flag, and every later tick
        // returns here without doing anything.
        if(!mShowWindow) {
            showWindow();
        }
    }

    private void checkWalkers() {
        // Guests never get a walker.
        if(ServiceLocator.getGameService().isGuestMode()) {
            return;
        }
        // Only map index 0 gets a walker; on other maps the list is left as it is.
        if(ServiceLocator.getGameService().getCurrentMapIndex() == 0) {
            int walkerCount = mWalkers.size();
            if(walkerCount > 0) {
                return;
            }
            addWalker();
        }
    }

    public void addWalker() {

        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();

        // The walker is created at Constants.PIER_COORD and follows a road path from the pier to
        // the "admin" building.
        PierBuilding pier = (PierBuilding)buildings.get("pier");
        Building startPos = buildings.get("admin");

        // Without a pier no walker is placed, and checkWalkers will try again on the next map
        // load.
        if(pier == null) return;

        final MapTouchStaff walker = new MapTouchStaff(pier.getMap(), Constants.PIER_COORD, false, WALKER_MODEL);
        RoadPath p = pier.getMap().findPathFrom(pier, startPos, 1);
        if (p != null) {
            walker.setPath(p);
            // The walker is registered only if its first step succeeds; otherwise it is logged and
            // dropped.
            if (walker.step(0.1f)) {
                walker.setBadge(WALKER_BADGE);

                final PersonController controller = ServiceLocator.getMap().getPersonController();
                walker.setDelegate(new MapTouchDelegate() {
                    @Override
                    public void onTouch() {
                        VkGroupAccentEventHandler.this.onWalkerCliked();
                    }

                    @Override
                    public void onShouldBeRemoved() {
                        // When the controller removes the walker, it is taken off the list and
                        // checkWalkers spawns a replacement if the player is still on map 0.
                        mWalkers.remove(walker);
                        controller.removeVisitorWithoutEffect(walker);
                        checkWalkers();
                    }
                });

                controller.addVisitor(walker);

                mWalkers.add(walker);

                checkWalkers();
            } else {
                Log.e(getClass().getName(), "could not add walker!");
            }
        }
    }

    private void onWalkerCliked() {
        showWindow();
    }

    @Override
    public void iconAction() {
        showWindow();
    }

    private void showWindow() {

        // While the director is paused (VkGroupAccentWindow.show pauses it) the flag stays unset,
        // so a later tick tries again.
        if(CCDirector.sharedDirector().getIsPaused()) {
            return;
        }

        // The flag is written into mOptions, so the constructor reads it back under the same key.
        mShowWindow = true;
        mOptions.put("windowIsShow", mShowWindow);

        Event eventLocal = ServiceLocator.getEvents().getActiveEventByID(mEventId);
        if(eventLocal != null) {
            eventLocal.setIsNew(false);
        }

        // A second call while the window is open does nothing, because show() checks its static
        // flag.
        VkGroupAccentWindow.show();
    }

    private void removeAllWalkers() {
        // Each walker is removed without its removal effect, then the list is emptied so
        // checkWalkers can add a new one.
        PersonController controller = ServiceLocator.getMap().getPersonController();
        for(MapTouchStaff walker : mWalkers) {
            controller.removeVisitorWithoutEffect(walker);
        }

        mWalkers.clear();
    }

    @Override
    public String iconName() {
        return "events/island_icon_event_VK.png";
    }

    @Override
    public String type() {
        return eventType;
    }

}
