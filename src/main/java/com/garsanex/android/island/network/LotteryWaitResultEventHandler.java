/*
 * Handles the stage between the lottery and its result. Its icon opens the lottery window with no
 * remaining time, and the visit button opens the "fbUrl" from the event options. Once the event
 * becomes active, its timer is hidden.
 */
package com.garsanex.android.island.network;

import android.content.Intent;
import android.net.Uri;

import com.garsanex.android.island.ui.LotteryWindow;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class LotteryWaitResultEventHandler extends EventHandler implements EventHandlerInterface {

    public static final String eventType = "lotteryWaitResult";

	public LotteryWaitResultEventHandler(int id, HashMap<String, Object> options) {
		super(id, options);
	}

	@Override
	public String iconName() {
		return "events/event_lotto_02.png";
	}

	@Override
	public void iconAction() {
        LotteryWindow.show(new LotteryWindow.LotteryWindowDelegate() {
            @Override
            public void onIgnore() {
                actionCancel();
            }

            @Override
            public void onVisitFb() {
                // Does nothing when the event has no options or no "fbUrl" entry. Otherwise it
                // opens the URL with an ACTION_VIEW intent from the current activity.
                if (mOptions != null) {
                    String fbUrl = (String) mOptions.get("fbUrl");
                    if (fbUrl != null) {
                        Intent httpIntent = new Intent(
                                Intent.ACTION_VIEW, Uri.parse(fbUrl));
                        CCDirector.sharedDirector().getActivity().startActivity(httpIntent);
                    }
                }
            }

            @Override
            public void onBuy1() {
            }

            @Override
            public void onBuy2() {
            }
        }, 0, false, mOptions);
	}

	@Override
	public String type() {
		return eventType;
	}

	@Override
	public void setStatus(int newStatus) {
        // On activation, the event's timer is hidden because this stage only waits for the result.
        // Other statuses are ignored.
        if (newStatus == Event.EVENT_STATUS_ACTIVE) {
            Event e = mManager.event(mEventId);
            e.setTimerDisplayable(false);
        }
	}
}
