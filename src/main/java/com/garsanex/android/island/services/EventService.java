/*
 * Tracks game events by integer id and by type string. Events are activated with an end time,
 * status, parallel flag, icon and parameter map, completed by id, and looked up as single Event
 * objects or as lists filtered by type or status. The longer activateEvent overload adds guest
 * parameters and a parallelPlay flag, and completeEvent has an addToLog variant.
 */
package com.garsanex.android.island.services;

import com.garsanex.android.island.network.Event;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.types.CGPoint;

public interface EventService {

    void activateEvent(int eventId, String eventType, long endTime, int status, boolean parallel, String icon, HashMap<String, Object> params);
    void activateEvent(int eventId, String eventType, long endTime, int status, boolean parallel, String icon, HashMap<String, Object> params, HashMap<String, Object> guestParams, boolean parallelPlay);

    void completeEvent(int eventId);
    void completeEvent(int eventId, boolean addToLog);

    Event event(int eventId);

    void checkUniversalActionBonus(String key);

    /**
     * Same as the overload above, but it also passes a CGPoint position.
     */
    void checkUniversalActionBonus(String key, CGPoint point);

    Event getActiveEventByType(String type);
    Event getEventByType(String eventType);
    int getEventStatusByType(String eventType);

    Event getActiveEventByID(int eventId);
    ArrayList<Event> getActiveEventArrayByType(String eventType,boolean onlyEndCheck);

    void takeLifeEvent(int eventId);

    void setCurrentStage(int eventId, int state);
    int getCurrentStage(int eventId);

    ArrayList<Event> eventsByStatus(int status);

    void forceShutdownDelayedEvent(Event event);

    void registerUniversalActivator();

    void notifyEvents();
}
