/*
 * An event handler of type "bankInfo" whose icon action opens the bank info window on the Android
 * UI thread, passing it the whole options map.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.island.ui.BankInfoWindow;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class BankInfoEventHandler extends EventHandler implements EventHandlerInterface {
    public static final String sEventType = "bankInfo";

    public BankInfoEventHandler(int eventId, HashMap<String, Object> options){
        super(eventId, options);
    }

    @Override
    public String type() {
        return sEventType;
    }

    @Override
    public String iconName() {
        return "events/event_purchase_bonuses.png";
    }

    @Override
    public void iconAction() {
        // The options are read inside the runnable, when the UI thread runs it, not at the moment
        // the icon is tapped.
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = (String) mOptions.get("title");
                String text = (String) mOptions.get("text");
                // Both title and text must be non-null strings, although the window receives the
                // full map rather than these two values.
                if (title != null && text != null) {
                    BankInfoWindow.showWindow(mOptions);
                }
            }
        });
    }

    /**
     * The status is ignored.
     */
    @Override
    public void setStatus(int status) {

    }
}
