/*
 * An event entry whose icon path and info view both come from the windowType option. The icon is
 * events/icon_<windowType>.png, and refreshing asks the quest tracker to show info for that type.
 * A missing windowType yields events/icon_null.png, and status changes are ignored.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class ShowEventInfoAction extends BaseEvent implements EventHandler {

    public ShowEventInfoAction(int eventId, HashMap<String, Object> options){
        super(eventId, options);
    }

    @Override
    public String getName2() {
        return "showEventInfo";
    }

    @Override
    public void setStatus(int status) {
    }

    @Override
    public String getActionName() {
        String winType = (String) options.get("windowType");
        String windowTypePath = String.format("events/icon_%s.png", winType);
        return windowTypePath;
    }

    @Override
    public void refresh() {
        String winType = (String) options.get("windowType");
        ServiceLocator.getQuestTracker().showEventInfo(winType);
    }
}
