/*
 * Handler for the "march8" event: tapping its icon shows MarchWindow with the time left until the
 * event ends and the options, and status changes do nothing.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.ui.MarchWindow;

import java.util.HashMap;

public class March8EventHandler extends EventHandler implements EventHandlerInterface
{

    /**
     * Loaded from the StaticInfo "march8" event description when the class initializes.
     */
    public static HashMap<String,Object> sEventDesc = (HashMap<String,Object>)StaticInfo.events().get("march8");

    public final static String eventType = "march8";
    public March8EventHandler(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
    }

    @Override
    public String type()
    {
        return eventType;
    }

    @Override
    public String iconName() {
    	return "events/march8_event_icon.png";
    }

	@Override
	public void iconAction() {
        MarchWindow.show((long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic()), mOptions);
	}

	@Override
	public void setStatus(int status) {	
	}


	
}
