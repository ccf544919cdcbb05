/*
 * Shows the lottery window at the result stage, with no remaining time and the boolean flag set to
 * true, where the other lottery handlers pass false. Only the ignore button has an effect, and
 * status changes are ignored.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.island.ui.LotteryWindow;

import java.util.HashMap;

public class LotteryResultEventHandler extends EventHandler implements EventHandlerInterface {

	static final String eventType = "lotteryResult";

	public LotteryResultEventHandler(int id, HashMap<String, Object> options) {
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
            }

            @Override
            public void onBuy1() {
            }

            @Override
            public void onBuy2() {
            }
        }, 0, true, mOptions);
	}

	@Override
	public String type() {
		return eventType;
	}

	@Override
	public void setStatus(int newStatus) {
	}
}
