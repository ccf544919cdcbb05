/*
 * An event handler of type "auction" whose icon opens the auction window with the event's title,
 * text, remaining seconds and auction id, taken from the options map and from the event manager
 * provided by the EventHandler base.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.ui.AuctionWindow;
import com.garsanex.android.island.ui.InfoWindow;

import java.util.HashMap;

public class AuctionEventHandler extends EventHandler implements EventHandlerInterface {

    public static final String eventType = "auction";

    public AuctionEventHandler(int eventId, HashMap<String, Object> options){
        super(eventId, options);
    }

    @Override
    public String type() {
        return eventType;
    }

    @Override
    public String iconName() {
        return "events/event_buildings_back_2.png";
    }

    @Override
    public void iconAction() {
        String title = (String) mOptions.get("title");
        String text = (String) mOptions.get("text");

        try {
            // A "pool" value that is not a HashMap makes the cast throw, which ends the icon
            // action without opening the window.
            HashMap<String, Object> items = (HashMap<String, Object>) mOptions.get("pool");
        } catch (Exception ignored) {
            return;
        }

        // The end time is compared with the current time in whole seconds; for example, an end of
        // 1000 at a current time of 940 leaves 60 seconds.
        long endTime = mManager.event(mEventId).timeEnd();

        String auctionId = "";
        // Without the key, the id stays an empty string; any other value is turned into text with
        // String.valueOf.
        if (mOptions.containsKey("auctionId")){
            auctionId = String.valueOf(mOptions.get("auctionId"));
        }

        AuctionWindow.show(title, text, AndroidHelpers.getIntValue(endTime - (System.currentTimeMillis() / 1000)), mEventId, auctionId);
    }

    /**
     * Shows the info window for the "building" option, and does nothing when that option is
     * absent.
     */
    public void action() {
        String title = (String) mOptions.get("building");
        if (title != null) {
            InfoWindow.show(title);
        }
    }

    /**
     * The status is ignored.
     */
    @Override
    public void setStatus(int status) {

    }
}
