/*
 * Shows LotteryWindow in its result mode (third argument true) with no remaining time. Only the
 * ignore button does anything, and setStatus ignores every status, so this event schedules nothing
 * further.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.island.dialogs.LotteryWindow;

import java.util.HashMap;

public class LotteryResultEvent extends EventActionBase implements EventHandler
{
    public LotteryResultEvent(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
    }

    @Override
    public String getName2()
    {
        return "lotteryResult";
    }

    /**
     * No status triggers any work here, unlike LotteryEvent, which chains to the waiting event on
     * status 2.
     */
    @Override
	public void setStatus(int status)
	{

	}

    @Override
    public String ignoreEvent()
    {
        return "events/event_lotto_02.png";
    }

    @Override
    public void refresh()
    {
        LotteryWindow.LotteryWindowCallback callback = new LotteryWindow.LotteryWindowCallback()
        {
            @Override
            public void onFacebookShare() {}

            @Override
            public void onIgnore()
            {
                showIgnoreWarning();
            }

            @Override
            public void onPanel1Selected() {}

            @Override
            public void onPanel2Selected() {}
        };

        LotteryWindow.show(callback, 0, true, options);
    }
}
