/*
 * Shows a Facebook connect dialog for an event and, while the event is active, records in its
 * options when a "NotifyFacebookGroupVisited" notification arrives.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.dialogs.FacebookConnectDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class FacebookConnectEvent extends EventActionBase implements ConditionalEventHandler
{
	private EventListener groupObserver;
	
	@Override
	public Object getConditions()
	{
		return createList();
	}

	public FacebookConnectEvent(int eventId, HashMap<String, Object> options) 
	{
		super(eventId, options);
	}
	
	@Override
	public String getName2() 
	{
		return "facebookConnect";
	}
	
	@Override
	public String ignoreEvent() 
	{
		return "events/event_facebook.png";
	}
	
	@Override
	public void refresh() 
	{
		// The remaining time passed to the dialog is the event's end time minus the current game
		// time.
		FacebookConnectDialog.show((long) (eventManager.getItemAt(eventId).getTimeEnd() - GameTimer.getCurrentTime()), this.options);
	}
	
	@Override
	public void setStatus(int status) 
	{		
		// Status 0 subscribes; 1 or 2 unsubscribes that same listener.
		if (status == 0) 
		{
            groupObserver = new EventListener("NotifyFacebookGroupVisited"){
                @Override
                public void onEvent(Object sender, Object param) {
                    options.put("fbGroupVisited", true);
                }
            };
            EventBus.getInstance().addListener(groupObserver);
		} 
		else if (status == 1 || status == 2) 
		{
			EventBus.getInstance().removeListener(groupObserver);
		}
	}
	
	/**
	 * Returns a new empty list each time, so getConditions yields no conditions.
	 */
	public ArrayList<HashMap<String, Object>> createList()
	{
		ArrayList<HashMap<String, Object>> condItems = new ArrayList<HashMap<String, Object>>();

		return condItems;
	}
}
