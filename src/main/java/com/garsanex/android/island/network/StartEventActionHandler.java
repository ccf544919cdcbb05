/*
 * Handles the server's "startEvent" action by reading the event id, type and duration from params,
 * then optional lifeCounter, displayable, icon, options, loadedIcons and delayStart. Optional
 * values fall back to defaults when missing or malformed, and activation is queued on the GL
 * thread through the events service.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

/**
 * Handler for start server event action
 */
public class StartEventActionHandler implements NetworkActionManager.NetworkActionHandler {
    /**
     * Default life counter used when lifeCounter is absent or not a number.
     */
    private static final int LIFE_COUNTER_BIG = 1000000;
	@Override
	public boolean processAction(HashMap<String, Object> params) {
		int eventId = 0;
        final String fType;
        int delay;
        try {
        // A missing eventId throws here, as do a non-numeric id string or a non-string type; any
        // of these makes the method return false without activating anything, while an id of
        // another class stays 0.
        Log.e("eventID class", ""+params.get("eventId").getClass());
        if(params.get("eventId") instanceof String)
            eventId = Integer.parseInt((String)params.get("eventId"));
        else if(params.get("eventId") instanceof Integer)
            eventId = (Integer) params.get("eventId");
        fType = (String)params.get("type");
        delay = AndroidHelpers.getIntValue(params.get("duration"));
        }
        catch (Exception e){
            return false;
        }
        // A parse failure keeps the default instead of failing the whole action.
        int temp = LIFE_COUNTER_BIG;
        try {
            final String lifeCounterStr = (String)params.get("lifeCounter");
            if(lifeCounterStr != null) {
                temp = Integer.parseInt(lifeCounterStr);
            }
        }
        catch (Exception e){
        }
        final int fLifeCounter = temp;
        boolean fDefaultDisplayable = true;
        try {
            final String displayableStr = (String)params.get("displayable");
            if(displayableStr != null) {
                fDefaultDisplayable = Boolean.parseBoolean(displayableStr);
            }
        }
        catch (Exception e){
        }

        final boolean fDisplayable = fDefaultDisplayable;

        final long fTimeEnd;
        // For automatic start the end is now in epoch seconds plus duration, e.g. now 1,000,000
        // and duration 3600 give 1,003,600.
        long timeEnd = System.currentTimeMillis() / 1000L + delay;
        String icon = null;
        try {
            icon = (String) params.get("icon");
        }
        catch (Exception e){
        }
        final String fIcon = icon;
        HashMap options = null;
        try {
            options = (HashMap) params.get("options");
        }
        catch (Exception e){

        }
        final HashMap fOptions = options;
        HashMap loadedIcons = null;
        try {
            loadedIcons = (HashMap) params.get("loadedIcons");
        }
        catch (Exception e){
        }
        final HashMap fLoadedIcons = loadedIcons;
        boolean manualActivation = false;
        try {
            String temp1 = (String)params.get("delayStart");
            if(temp1 != null) {
                manualActivation = Boolean.parseBoolean(temp1);
            }
            else
                manualActivation = false;
        }
        catch (Exception e){
            manualActivation = false;
        }
        final boolean fManualActivation = manualActivation;

        // With delayStart "true" the raw duration is passed as the end value instead of an
        // absolute time.
        if(fManualActivation)
            fTimeEnd = Integer.valueOf(delay).longValue();
        else
            fTimeEnd = timeEnd;

        final int fEventId = eventId;
        // Activation runs later on the GL thread; this method returns before it happens and always
        // reports false here.
        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getEvents().activateEvent(fEventId, fType, fTimeEnd, fLifeCounter, fDisplayable, fIcon, fOptions, fLoadedIcons, fManualActivation);
            }
        });

        return false;
	}

	@Override
	public String actionCanProcess() {
		return "startEvent";
	}
}
