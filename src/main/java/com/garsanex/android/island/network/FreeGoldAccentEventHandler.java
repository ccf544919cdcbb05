/*
 * Runs the "freeGoldAccent" event, which puts a walking character on the home island that opens
 * the free gold window when tapped. Activation adds a special-offer button to the top panel and
 * records the "free_gold_offers_view_count" counter as a baseline. It shows the window once unless
 * the options say it was already shown, and registers observers for map loading and island
 * loading. Each walker check first compares the counter with the baseline and completes the event
 * once the count has risen; otherwise it re-adds a missing walker. Any other status removes the
 * button and every walker.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.TopPanel;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.FreeGoldAccentWindow;
import com.garsanex.android.island.ui.PurchaseGiftsWindow;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.GLResourceHelper;

public class FreeGoldAccentEventHandler extends EventHandler implements EventHandlerInterface {
    public static final String mEventType = "freeGoldAccent";

    /**
     * checkWalkers adds a walker only while mWalkers holds fewer than this many.
     */
    private static final int WALKER_COUNT = 1;
    private static final int DEFAULT_WALKER_MODEL = 7;
    private static final String DEFAULT_WALKER_BADGE = "badge_accent_walker.png";
    private static final int DEFAULT_WALKER_PERIOD= 3600;

    private int mViewsCount;
    /**
     * Counter value taken in start(); a later count above it means the offer was viewed and the
     * event completes.
     */
    private long mOldViewsCount;
    private long mLastTimeWalkerAdd = 0;
    private int mWalkerPeriod = 0;
    private int mWalkerModel;
    private String mWalkerBadgeIcon;
    /**
     * Mirrored into the options under "windowIsShow", so a handler rebuilt from those options does
     * not show the window again.
     */
    private boolean mShowWindow;
    private NotificationObserver mIslandSwitchedObserver;
    private NotificationObserver mIslandUnloadingObserver;
    private ArrayList<MapTouchStaff> mWalkers;

    public FreeGoldAccentEventHandler(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
        if (options.containsKey("windowIsShow")) {
            mShowWindow = AndroidHelpers.getBooleanValue(mOptions.get("windowIsShow"));
        }
        if (options.containsKey("walker_badge")) {
            mWalkerBadgeIcon = (String)options.get("walker_badge");
        } else {
            mWalkerBadgeIcon = DEFAULT_WALKER_BADGE;
        }
        if (options.containsKey("walker_model")) {
            mWalkerModel = AndroidHelpers.getIntValue(options.get("walker_model"));
        } else {
            mWalkerModel = DEFAULT_WALKER_MODEL;
        }
        if (options.containsKey("add_period")) {
            mWalkerPeriod = AndroidHelpers.getIntValue(options.get("add_period"));
        } else {
            mWalkerPeriod = DEFAULT_WALKER_PERIOD;
        }
        mWalkers = new ArrayList<MapTouchStaff>();
    }

    public void setStatus(int status)
    {
        // The active status builds everything up; every other status tears it down.
        if(status == Event.EVENT_STATUS_ACTIVE)
        {
            addHintButton();
            start();
            mIslandSwitchedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object notification, Object userInfo) {
                    // The map-loaded observer acts only while the event is still active, because
                    // it can fire after completion.
                    if (ServiceLocator.getEvents().getActiveEventByID(mEventId) != null) {
                        checkWalkers();
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandSwitchedObserver);
            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object notification, Object userInfo) {
                    removeAllWalkers();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);
            // Checks right away, because the current map may already be loaded.
            checkWalkers();
        }
        else
        {
            // Passing true keeps the top panel button while a purchaseGifts or luckyStar event is
            // still active.
            removeHintButton(true);
            stop();
            NotificationCenter.defaultCenter().removeObserver(mIslandSwitchedObserver);
        }
    }

    /**
     * updateTimer runs first, so a risen counter completes the event before any walker is added.
     * Example: baseline 3 and counter 3 adds a walker when none exists. At counter 4 the event
     * completes and the size check at the end stays false.
     */
    private void checkWalkers() {
        updateTimer();
        // Guests and maps other than index 0 get no walker.
        if ((ServiceLocator.getGameService().isGuestMode())|| (ServiceLocator.getGameService().getCurrentMapIndex() != 0)) {
            return;
        }
        mViewsCount = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter("free_gold_offers_view_count"));
        if (((WALKER_COUNT - mWalkers.size()) > 0) && (mViewsCount <= mOldViewsCount)) {
            addWalker();
        }
    }

    /**
     * Requires a "pier" building; without one nothing is added. The walker starts at PIER_COORD
     * and follows a path from the pier to the "admin" building. It is registered only if that path
     * exists and its first 0.1 step succeeds.
     */
    public void addWalker()
    {
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        PierBuilding building = (PierBuilding)buildings.get("pier");
        Building adminBuilding = buildings.get("admin");
        if(building == null)
        {
            return;
        }
        final MapTouchStaff walker = new MapTouchStaff(building.getMap(), Constants.PIER_COORD, false, mWalkerModel);
        RoadPath path = building.getMap().findPathFrom(building, adminBuilding, 1);
        if(path != null)
        {
            walker.setPath(path);
            if(walker.step(0.1f))
            {
                walker.setBadge(mWalkerBadgeIcon);
                final PersonController controller = ServiceLocator.getMap().getPersonController();
                walker.setDelegate(new MapTouchDelegate() {
                    @Override
                    public void onTouch()
                    {
                        onWalkerCliked();
                    }

                    @Override
                    public void onShouldBeRemoved()
                    {
                        mWalkers.remove(walker);
                        controller.removeVisitorWithoutEffect(walker);
                        checkWalkers();
                    }
                });
                controller.addVisitor(walker);
                mWalkers.add(walker);
                // Stored in whole seconds since the epoch.
                mLastTimeWalkerAdd = System.currentTimeMillis() / 1000;
                // With one walker now in the list the size check fails, so this call only re-reads
                // the counter.
                checkWalkers();
            }
            else {
                Log.e(this.getClass().getName(), "could not add walker!");
            }
        }
    }

    private void onWalkerCliked()
    {
        FreeGoldAccentWindow.show(null);
    }

    /**
     * Must run before checkWalkers uses the baseline in the active branch.
     */
    private void start()
    {
        mOldViewsCount = AchievementsLogic.sharedLogic().valueForCounter("free_gold_offers_view_count");
        if (!mShowWindow) {
            showWindow();
        }
    }

    private void stop()
    {
        removeAllWalkers();
    }

    private void updateTimer()
    {
        mViewsCount = AndroidHelpers.getIntValue(AchievementsLogic.sharedLogic().valueForCounter("free_gold_offers_view_count"));
        if (mViewsCount > mOldViewsCount) {
            ServiceLocator.getEvents().completeEvent(mEventId);
        }
    }

    /**
     * While the director is paused nothing is shown, false is returned and mShowWindow stays
     * false. Otherwise the shown flag is saved to the options and the active event is marked as no
     * longer new.
     */
    private boolean showWindow()
    {
        if (CCDirector.sharedDirector().getIsPaused()) {
            return false;
        }
        mShowWindow = true;
        mOptions.put("windowIsShow", mShowWindow);
        ServiceLocator.getEvents().getActiveEventByID(mEventId).setIsNew(false);
        FreeGoldAccentWindow.show(null);
        return true;
    }

    /**
     * Walkers leave without an effect, and the list is cleared so the size check can add new ones.
     * This runs on island loading and on stop.
     */
    private void removeAllWalkers()
    {
        PersonController personController = ServiceLocator.getMap().getPersonController();
        for (MapTouchStaff walker : mWalkers) {
            personController.removeVisitorWithoutEffect(walker);
        }
        mWalkers.clear();
    }

    /**
     * The icon tap is recorded as a click before the window opens.
     */
    @Override
    public void iconAction()
    {
        onClick();
        FreeGoldAccentWindow.show(null);
    }

    private void onSpecialOfferButton() {
        this.onClick();
        PurchaseGiftsWindow.showDialog();
    }

    public void onClick() {
        // Stored in the options so that isClick reads it back.
        mOptions.put("isClick", true);
    }

    public boolean isClick() {
        return AndroidHelpers.getBooleanValue(mOptions.get("isClick"));
    }

    protected void addHintButton() {

        // A tap on the top panel button records a click and opens the purchase gifts dialog.
        TopPanel.CustomButtonDelegate delegate = new TopPanel.CustomButtonDelegate() {
            @Override
            public void onClick() {
                FreeGoldAccentEventHandler.this.onSpecialOfferButton();
            }
        };

        MainScene.instance().getTopPanel().addSpecialOfferButton(delegate);
    }

    protected void rmOffer() {
        // The button is removed inside a GL resource task queued through GLResourceHelper rather
        // than directly.
        GLResourceHelper.sharedHelper().perform((new GLResourceHelper.GLResorceTask() {
            @Override
            public void perform(GL10 gl) {
                MainScene.instance().getTopPanel().removeSpecialOfferButton();
            }
        }));
    }

    protected void removeHintButton(boolean checkOtherEvents) {
        // With no button present, an error is logged and nothing is removed.
        if (MainScene.instance().getTopPanel().getSpecialOfferButton() == null) {
            Log.e("HintButton", "try to remove illegal Special Offers HintButton");
            return;
        }

        if (checkOtherEvents) {
            if (!otherEventInProgress()) {
                rmOffer();
            }
        }
        else {
            rmOffer();
        }
    }


    private boolean otherEventInProgress() {

        // Other events that share the special-offer button.
        Event purchaseGiftsEvent = ServiceLocator.getEvents().getActiveEventByType("purchaseGifts");
        Event luckyStarEvent = ServiceLocator.getEvents().getActiveEventByType("luckyStar");

        return purchaseGiftsEvent != null|| luckyStarEvent != null;

    }

    @Override
    public String iconName() {
        // No icon name for this event.
        return null;
    }

    @Override
    public String type() {
        return mEventType;
    }
}
