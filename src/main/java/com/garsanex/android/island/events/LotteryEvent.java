/*
 * Drives the lottery event. refresh opens LotteryWindow with the seconds left until the event's
 * end and wires each ticket panel to consume its own purchase. setStatus reacts to status 2 by
 * scheduling a follow-up "lotteryWaitResult" event under the same id, icon and options, ending 14
 * days from now. Status 1 does nothing.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.dialogs.LotteryWindow;

import java.util.HashMap;

public class LotteryEvent extends EventActionBase implements EventHandler
{
    /**
     * Prevents scheduling the waiting event twice when status 2 arrives more than once on this
     * instance.
     */
    private boolean wasResultRequested = false;

    public LotteryEvent(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
    }

    @Override
    public String getName2()
    {
        return "lottery";
    }

    @Override
    public String ignoreEvent()
    {
        return "events/event_lotto.png";
    }

    @Override
    public void refresh()
    {
        // Time is in seconds, matching getTimeEnd. For example, an end 1000 s after now gives a
        // timeLeft of 1000.
        long now = System.currentTimeMillis()/1000l;

        long timeLeft = eventManager.getEventInfo(eventId).getTimeEnd() - now;

        LotteryWindow.LotteryWindowCallback callback = new LotteryWindow.LotteryWindowCallback()
        {
            @Override
            public void onFacebookShare() {}

            @Override
            public void onIgnore()
            {
                showIgnoreWarning();
            }

            // Each panel consumes a different ticket purchase id.
            @Override
            public void onPanel1Selected()
            {
                PurchaseManager2.getInstance().consumePurchase("com.elravo.pia.lotteryticket1");
            }

            @Override
            public void onPanel2Selected()
            {
                PurchaseManager2.getInstance().consumePurchase("com.elravo.pia.lotteryticket2");
            }
        };

        LotteryWindow.show(callback, timeLeft, false, options);
    }

    @Override
	public void setStatus(int status)
	{
        if (status != 0)
        {
            if (status == 2 && !wasResultRequested)
            {
                wasResultRequested = true;

                long now = System.currentTimeMillis()/1000l;
                long startTime = now;
                // 14*24*60*60 = 1,209,600 seconds, counted from now.
                long duration = 14*24*60*60; //14 days

                long endTime = startTime + duration;
                String icon = eventManager.getEventInfo(eventId).getIcon();

                eventManager.addEvent(eventId, "lotteryWaitResult", endTime, 1000, true, icon, options);
            }
        }
	}
}
