/*
 * Runs a region discount event. While active, it lowers the premium price of the next purchasable
 * ground region and applies the cut again on each map load. The event completes itself when that
 * region is bought outside guest mode. Prices are changed in place in the region service's info
 * list and are restored by reloading that list when the event ends or the region is bought.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.services.RegionService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.SuperSaleWindow;

import java.util.ArrayList;
import java.util.HashMap;

public class BuyRegionEventHandler extends EventHandler implements EventHandlerInterface {

    public static final String eventType = "regionDiscount";
    public static final int DEFAULT_DISCOUNT_VALUE = 50;

    private NotificationObserver mRegionObserver;
    private NotificationObserver mIslandSwitchedObserver;
    private int mNextRegion;

    public BuyRegionEventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }

    /**
     * Reads the "sale" percentage. The default of 50 applies only when the options map itself is
     * null.
     */
    private int discountValue() {
        return mOptions != null ? AndroidHelpers.getIntValue(mOptions.get("sale")) : DEFAULT_DISCOUNT_VALUE;
    }

    private void overloadRegions() {
        RegionService regionService = ServiceLocator.getRegions();
        mNextRegion = regionService.nextGroundRegion();
        int discount = discountValue();

        // A discount is applied only when a next region exists and the percentage is strictly
        // between 0 and 100. The list is indexed from the region shift, so next region 7 with a
        // shift of 3 reads entry 4.
        if (mNextRegion > 0 && discount > 0 && discount < 100) {
            int index = mNextRegion - regionService.regionShift();
            ArrayList<Object> regionsInfo = regionService.regionsInfo();

            if (index >= 0 && index < regionsInfo.size()) {
                HashMap<String, Object> region = (HashMap<String, Object>)regionsInfo.get(index);
                if (region != null) {
                    int price = (Integer)region.get("money2");
                    region.put("origPrice", price);
                    // Keeps the original price under "origPrice" and stores the rounded discounted
                    // price. For example, 99 at 50 percent gives 49.5, which rounds to 50.
                    region.put("money2", (int)Math.round((float) price * (1.0 - discount / 100.0)));
                    region.put("discount", discount);
                }
            }
        }
    }

    private void restoreRegions() {
        RegionService regionService = ServiceLocator.getRegions();
        regionService.reloadRegionsInfo();
    }

    /**
     * Completes only for an unlock of the discounted region. Other regions leave the event
     * running.
     */
    private void onRegionBuy(Object parameters) {
        if (parameters != null) {
            int region = (Integer) parameters;
            if (mNextRegion > 0 && region == mNextRegion) {
                if (!ServiceLocator.getGameService().isGuestMode()) {
                    restoreRegions();
                    completeEvent();
                }
            }
        }
    }

    @Override
    public void setStatus(int status) {
        if (status == Event.EVENT_STATUS_ACTIVE) {
            mRegionObserver = new NotificationObserver("NotifyRegionUnlocked") {
                @Override
                public void onMessage(Object o, Object parameters) {
                    onRegionBuy(parameters);
                }
            };
            mIslandSwitchedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object o, Object parameters) {
                    overloadRegions();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mRegionObserver);
            NotificationCenter.defaultCenter().addObserver(mIslandSwitchedObserver);
            overloadRegions();
        } else if (status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            NotificationCenter.defaultCenter().removeObserver(mIslandSwitchedObserver);
            NotificationCenter.defaultCenter().removeObserver(mRegionObserver);
            restoreRegions();
        }
    }

    @Override
    public void iconAction() {
        // Remaining seconds from now until the event's end time.
        int timeLeft = (int)(mManager.event(mEventId).timeEnd() - System.currentTimeMillis() / 1000);
        SuperSaleWindow.show(discountValue(), timeLeft);
    }

    @Override
    public String iconName() {
        return "events/eventRegionDiscount.png";
    }

    @Override
    public String type() {
        return eventType;
    }
}
