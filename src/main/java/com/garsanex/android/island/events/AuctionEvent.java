/*
 * Event handler of type "auction". When its timer is started, it opens the auction dialog with the
 * title, text and optional auction id from the options map and the remaining seconds; setStatus
 * does nothing.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.dialogs.AuctionDialog;

import java.util.HashMap;

public class AuctionEvent extends EventActionBase implements EventHandler {
    @Override
    public String getEventType()
    {
        return "auction";
    }

    @Override
    public void setStatus(int status) {

    }

    @Override
    public String getIconPath() {
        return "events/event_buildings_back_2.png";
    }

    @Override
    public void startTimer() {

        String title = (String) options.get("title");
        String text = (String) options.get("text");

        try {
            HashMap<String, Object> auctionPool = (HashMap<String, Object>) options.get("pool");
        } catch (Exception e) {
            return;
        }

        // Remaining time is the event end time, taken as seconds, minus the current time in
        // seconds; for example, an end of 1000 at a current time of 940 gives 60.
        long endTime = eventManager.getEvent(eventId).getEndTime();
        String auctionOpId = "";
        if (options.containsKey("auctionId")) {
            auctionOpId = String.valueOf(options.get("auctionId"));
        }

        AuctionDialog.show(title, text, CommonUtils.toInt(endTime - System.currentTimeMillis()/1000), eventId, auctionOpId);
    }

    public AuctionEvent(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }
}
