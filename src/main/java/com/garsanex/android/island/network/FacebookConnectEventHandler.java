/*
 * Runs the "facebookConnect" event. While the event is active, an observer of
 * "NotifyFacebookGroupVisited" sets "fbGroupVisited" to true in the shared options map. A
 * completed, expired or removed-as-old status unregisters that observer. Tapping the icon opens
 * the Facebook event window with the time left until the event ends.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.ui.FacebookEventWindow;

import java.util.ArrayList;
import java.util.HashMap;

public class FacebookConnectEventHandler extends EventHandler implements EventHandlerInterfaceEx
{
	public static final String eventType = "facebookConnect";

	private NotificationObserver mGroupVisited;

	public FacebookConnectEventHandler(int eventId, HashMap<String, Object> options)
	{
		super(eventId, options);
	}
	
	public String type()
	{
		return eventType;
	}
	
	public String iconName()
	{
		return "events/event_facebook.png";
	}
	
	public void iconAction()
	{
		// The time left is the event's end time minus the current time, cast to long.
		FacebookEventWindow.show((long)(mManager.<Event>event(mEventId).timeEnd() - TimeSource.timeStatic()), mOptions);
	}

	public void setStatus(int status)
	{
		// Any status other than the four handled here leaves the observer as it is.
		if(status == Event.EVENT_STATUS_ACTIVE)
		{
			mGroupVisited = new NotificationObserver(
			"NotifyFacebookGroupVisited") {
				@Override
				public void onMessage(Object notification, Object userInfo) {
					FacebookConnectEventHandler.this.mOptions.put("fbGroupVisited", true);
				}
			};
			NotificationCenter.defaultCenter().addObserver(mGroupVisited);
		}
		else if((status == Event.EVENT_STATUS_COMPLETED) || (status == Event.EVENT_STATUS_EXPIRED) || (status == Event.EVENT_STATUS_REMOVE_OLD_EVENT))
		{
			NotificationCenter.defaultCenter().removeObserver(mGroupVisited);
		}
		
	}
	
	public ArrayList<HashMap<String, Object>> getStatus()
	{
		// Always an empty list, so this event reports no status entries.
		return new ArrayList<HashMap<String,Object>>();
	}
}
