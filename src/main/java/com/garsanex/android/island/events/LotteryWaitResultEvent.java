/*
 * Shows LotteryWindow while the lottery result is pending, with no timer and not in result mode.
 * Its share button opens the "fbUrl" option as a VIEW intent, and ignore shows the warning. Status
 * 0 marks the event's info inactive.
 */
package com.garsanex.android.island.events;

import android.content.Intent;
import android.net.Uri;

import com.garsanex.android.island.dialogs.LotteryWindow;

import org.cocos2d.h.c;

import java.util.HashMap;

public class LotteryWaitResultEvent extends EventActionBase implements EventHandler
{
    public LotteryWaitResultEvent(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
    }

    @Override
    public String getName2()
    {
        return "lotteryWaitResult";
    }

    @Override
	public void setStatus(int status)
	{
        // Only status 0 deactivates. Other values leave the event info as it is.
        if (status == 0)
        {
            eventManager.getEventInfo(eventId).setActive(false);
        }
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
            public void onFacebookShare()
            {
                // Nothing happens when options or the "fbUrl" entry is missing. The value must be
                // a String and is parsed as a URI before the intent is started.
                if (options != null)
                {
                    String fbUrl = (String)options.get("fbUrl");
                    if (fbUrl != null)
                    {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(fbUrl));
                        c.h().b().startActivity(i);
                    }
                }
            }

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

        LotteryWindow.show(callback, 0, false, options);
    }
}
