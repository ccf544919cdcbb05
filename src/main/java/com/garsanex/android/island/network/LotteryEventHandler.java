/*
 * Drives the active lottery event. Its icon opens the lottery window, showing the seconds left and
 * offering two ticket purchases. When the event expires or is removed, setStatus reactivates the
 * same event id as a lotteryWaitResult event lasting two weeks. The mDisabled flag makes that
 * switch happen at most once per handler.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.ui.LotteryWindow;

import java.util.HashMap;

public class LotteryEventHandler extends EventHandler implements EventHandlerInterface {

    public static final String eventType = "lottery";

    /**
     * Set on the first expiry or removal, so repeated status changes do not reactivate the event
     * again.
     */
    private boolean mDisabled = false;

	public LotteryEventHandler(int id, HashMap<String, Object> options) {
		super(id, options);
	}

	@Override
	public String iconName() {
		return "events/event_lotto.png";
	}

	@Override
	public void iconAction() {
		Event e = mManager.event(mEventId);
        long now = System.currentTimeMillis() / 1000l;
        // Event end times are in seconds, so the current time is divided down from milliseconds
        // before the subtraction.
        long leftTime = e.timeEnd() - now;
        LotteryWindow.show(new LotteryWindow.LotteryWindowDelegate() {
            @Override
            public void onIgnore() {
                actionCancel();
            }

            @Override
            public void onVisitFb() {
            }

            @Override
            public void onBuy1() {
                // Each buy button starts a purchase of a fixed ticket product without first
                // loading product info.
                IslandPurchaseManager.getInstance().buyProductWithoutInfo("com.elravo.pia.lotteryticket1");
            }

            @Override
            public void onBuy2() {
                IslandPurchaseManager.getInstance().buyProductWithoutInfo("com.elravo.pia.lotteryticket2");
            }
        }, leftTime, false, mOptions);
	}

	@Override
	public String type() {
		return eventType;
	}

    @Override
    public void setStatus(int newStatus) {
        if (newStatus == Event.EVENT_STATUS_ACTIVE) {
        } else if (newStatus == Event.EVENT_STATUS_EXPIRED || newStatus == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            if(!mDisabled) {
                mDisabled = true;

                Event e = mManager.event(mEventId);

                String icon = e.getIconName();

                long currentTime = System.currentTimeMillis() / 1000l;

                // two weeks, in seconds
                long eventTime = 60 * 60 * 24 * 14;

                String eventType = LotteryWaitResultEventHandler.eventType;

                int priority = 1000;
                boolean autostart = true;
                // Reuses the same event id, icon and options, so the waiting stage keeps the
                // lottery's data. It starts automatically with priority 1000.
                mManager.activateEvent(mEventId, eventType, currentTime + eventTime, priority, autostart, icon, mOptions);
            }
        }
    }
}
