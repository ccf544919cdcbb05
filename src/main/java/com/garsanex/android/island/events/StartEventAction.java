/*
 * Parses a startEvent parameter map into typed values and passes them to the item repository's
 * init. A failure reading eventId, type or duration ends the action with false. The optional
 * fields keep their defaults when they are missing or of the wrong type. The init call is wrapped
 * in a Runnable given to org.cocos2d.h.c.h().f().a rather than run inline.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.core.ServiceLocator;

import java.util.HashMap;

public class StartEventAction implements ActionDispatcher.ActionHandler {

    @Override
    public String getActionName() {
        return "startEvent";
    }

    @Override
    public boolean handle(HashMap<String, Object> params) {
        // eventId stays 0 when the value is neither a String nor an Integer. A missing eventId
        // makes getClass() throw, and the catch turns that into a false return.
        int eventId = 0;
        String type;
        int duration;
        try {
            Log.e("eventID class", "" + params.get("eventId").getClass());
            if (params.get("eventId") instanceof String)
                eventId = Integer.parseInt((String) params.get("eventId"));
            else if (params.get("eventId") instanceof Integer)
                eventId = (Integer) params.get("eventId");
            type = (String) params.get("type");
            duration = CommonUtils.toInt(params.get("duration"));
        } catch (Exception ex) {
            return false;
        }

        // Duration in seconds is added to the current time in seconds, so duration 600 at time
        // 1000 gives endTime 1600.
        final long endTime = duration + (System.currentTimeMillis() / 1000L);

        // Only a String value is parsed. Any other type fails the cast, the exception is swallowed
        // and 1000000 remains.
        int lifeCounter = 1000000;
        try {
            String value = (String) params.get("lifeCounter");
            if (value != null) {
                lifeCounter = Integer.parseInt(value);
            }
        } catch (Exception ignore) {

        }

        boolean displayable = true;
        try {
            String value = (String) params.get("displayable");
            if (value != null) {
                // Boolean.parseBoolean yields true only for "true" in any letter case, so "yes" or
                // "1" turn display off.
                displayable = Boolean.parseBoolean(value);
            }
        } catch (Exception ignore) {

        }

        // For icon, options and loadedIcons, a value of another type throws ClassCastException,
        // which is ignored and leaves the field null.
        String icon = null;
        try {
            icon = (String)params.get("icon");
        } catch (Exception ignore) {

        }

        HashMap options = null;
        try {
            options = (HashMap)params.get("options");
        } catch (Exception ignore) {

        }

        HashMap icons = null;
        try {
            icons = (HashMap)params.get("loadedIcons");
        } catch (Exception ignore) {

        }

        boolean delayStart = false;
        try {
            String value = (String) params.get("delayStart");
            if (value != null) {
                delayStart = Boolean.parseBoolean(value);
            }
        } catch (Exception ignore) {

        }


        // with a delayed start the raw duration is passed on instead of the end time
        final long finalEndTime = delayStart ? Integer.valueOf(duration) : endTime;
        final int eventIdArg = eventId;
        // Holds either the end time or the raw duration, depending on delayStart.
        final long finalDuration = finalEndTime;
        final int lifeCounterArg = lifeCounter;
        final boolean displayableArg = displayable;
        final String iconArg = icon;
        final HashMap optionsArg = options;
        final HashMap loadedIcons = icons;
        final boolean delayStartArg = delayStart;
        org.cocos2d.h.c.h().f().a(new Runnable() {
                          @Override
                          public void run() {
                              ServiceLocator.getItemRepository().init(eventIdArg, type, finalDuration, lifeCounterArg, displayableArg, iconArg, optionsArg, loadedIcons, delayStartArg);
                          }
                      }
        );


        // Both return paths give false, even after init has been handed off.
        return false;
    }

}
