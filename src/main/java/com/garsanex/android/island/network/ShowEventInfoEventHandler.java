/*
 * Defines an event whose icon and tap action both come from its "windowType" option. The icon path
 * is built from that option, and a tap shows the window of that name. Status changes are ignored.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class ShowEventInfoEventHandler extends EventHandler implements EventHandlerInterface {

    public static final String eventType = "showEventInfo";

    public ShowEventInfoEventHandler(int eventId, HashMap<String, Object> options){
        super(eventId, options);
    }

    @Override
    public String iconName() {
        // For example, a windowType of "shop" gives "events/icon_shop.png".
        String imagePathFormat = "events/icon_%s.png";
        String imageIcon = (String)mOptions.get("windowType");
        return String.format(imagePathFormat, imageIcon);
    }

    @Override
    public void iconAction() {
        String windowType = (String) mOptions.get("windowType");
        ServiceLocator.getWindowsService().showWindow(windowType);
    }

    @Override
    public void setStatus(int status) {
    }

    @Override
    public String type() {
        return eventType;
    }
}
