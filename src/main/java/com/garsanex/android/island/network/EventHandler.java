/*
 * Base for event handlers: it holds an event id and its options map and reaches the event service
 * to complete the event or take one life from it. Cancelling takes two warning alerts in turn.
 * Only confirming the first and then the second marks the event completed. The second button of
 * each alert has no listener.
 */
package com.garsanex.android.island.network;

import android.app.Activity;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.EventService;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class EventHandler {
	protected int mEventId;
	protected EventService mManager;
	/**
	 * Options passed at construction; subclasses read and write their own keys in this same map.
	 */
	protected HashMap<String, Object> mOptions;
	
	public EventHandler(int eventId, HashMap<String, Object> options) {
		super();
		mEventId = eventId;
		mOptions = options;
		// The event service is fetched once here and kept for completeEvent and takeLifeEvent.
		mManager = ServiceLocator.getEvents();
	}
	
	public void completeEvent() {
		mManager.completeEvent(mEventId);
	}
	
	public void takeLifeEvent() {
		mManager.takeLifeEvent(mEventId);		
	}

	/**
	 * First confirmation step: the yes button's listener opens the second warning through ignore,
	 * and the no button gets a null listener.
	 */
	public void actionCancel() {
		Activity activity = CCDirector.sharedDirector().getActivity();
		String message = activity.getString(R.string.ignoreEventWarning1);
		String okButton =  activity.getString(R.string.buttonYesText);
		String cancelButton = activity.getString(R.string.buttonNoText);

		AlertLayer.OnClickListener callback = new AlertLayer.OnClickListener() {
			@Override
			public void onClick() {
				ignore();
			}
		};

		AlertLayer.showAlert(activity.getString(R.string.warningTitleText), message, okButton, callback, cancelButton, null, null, true);
	}

	private void ignore() {
		Activity activity = CCDirector.sharedDirector().getActivity();
		String message = activity.getString(R.string.ignoreEventWarning2);
		String okButton =  activity.getString(R.string.ignoreText);
		String cancelButton = activity.getString(R.string.buttonCancelText);

		AlertLayer.OnClickListener callback = new AlertLayer.OnClickListener() {
			@Override
			public void onClick() {
				reallyIgnore();
			}
		};

		AlertLayer.showAlert(activity.getString(R.string.warningTitleText), message, okButton, callback, cancelButton, null, null, true);
	}
	
	/**
	 * Looks up the service again and completes the event with notify true, so event-change
	 * listeners are told.
	 */
	private void reallyIgnore() {
		ServiceLocator.getEvents().completeEvent(mEventId, true);
	}
}
