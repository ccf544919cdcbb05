/*
 * Keeps the list of game events plus a stage per universal event, and saves and loads both as
 * maps. activateEvent drops any event with the same id before adding the new one. Methods here
 * then move events through active, delayed, completed, expired and removed statuses, and a
 * once-a-second scheduler tick checks each for expiry. Changes post "NotificationEventsChanged".
 * Lookups by type or id walk the list. Active universal_island events turn named actions into
 * bonuses and register their handlers as quest activators.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.services.EventService;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.UpdateCallback;
import org.cocos2d.types.CGPoint;

public class EventManager implements UpdateCallback, EventService {

    /**
     * Events in insertion order. removeOldEvent before each add and the id check in load keep ids
     * unique, and lookups return the first match.
     */
    private ArrayList<Event> mEvents = new ArrayList<>();
    /**
     * Stage per universal event, keyed by the event id as a string and saved with the events.
     */
    private HashMap<String, Object> mCurrentStageForUniversalEvents = new HashMap<>();

    public EventManager() {
        // Has update called every 1.0 seconds on the shared scheduler, not paused; finalize
        // unschedules it.
        CCScheduler.sharedScheduler().schedule(this, this, 1.0f, false);
    }

    /* (non-Javadoc)
        * @see java.lang.Object#finalize()
        */
    @Override
    protected void finalize() throws Throwable {
        CCScheduler.sharedScheduler().unscheduleUpdate(this);
        super.finalize();
    }

    // Empty all events
    public void reset()
    {
        // Gives every event the completed status, without a notification per event, before the
        // list is dropped.
        for(int i=0; i<mEvents.size(); i++) {
            forceCompleteEvent(mEvents.get(i).eventId(), false);
        }

        mEvents.clear();

        mCurrentStageForUniversalEvents.clear();

        // With the list now empty this finds nothing to expire; the single notification below
        // follows instead.
        checkEvents(false);
        notifyEvents();
    }

    @SuppressWarnings("unchecked")
    public void load(HashMap<String, Object> options) {
        // A null map, or one without "events", leaves the current events and stages as they are.
        if(options == null)
            return;
        if (!options.containsKey("events"))
            return;

        mEvents.clear();

        ArrayList<HashMap<String, Object>> events = (ArrayList<HashMap<String, Object>>) options.get("events");
        if (events != null) {
            // Walks the saved list backwards and inserts each new event at index 0, so order is
            // kept: saved [A,B,C] builds [C], [B,C], [A,B,C]. With a repeated id the later saved
            // entry is loaded first and the earlier one is skipped.
            for (int i = events.size() - 1; i >= 0; i--) {
                HashMap<String, Object> state = events.get(i);
                Event event = event((Integer) (state.get("eventId")));
                if (event == null) {
                    event = new Event();
                    mEvents.add(0, event);
                    event.load(state);
                }
            }
        }

        // The stage map is replaced only when saved; otherwise the previous stages stay.
        if (options.containsKey("mCurrentStageForUniversalEvents")){
            mCurrentStageForUniversalEvents = (HashMap<String, Object>)options.get("mCurrentStageForUniversalEvents");
        }

        notifyEvents();
    }

    public HashMap<String, Object> save() {
        HashMap<String, Object> options = new HashMap<>();
        ArrayList<HashMap<String, Object>> events = new ArrayList<>();

        // Only active, delayed-start and delayed-finish events are saved, so completed, expired
        // and removed ones are gone after the next load.
        for (Event event : mEvents) {
            if (event.status() == Event.EVENT_STATUS_ACTIVE
                    || event.status() == Event.EVENT_STATUS_DELAYED_START)
                events.add(event.save());
            if (event.status() == Event.EVENT_STATUS_DELAYED_FINISH)
                events.add(event.save());
        }

        options.put("events", events);
        options.put("mCurrentStageForUniversalEvents", mCurrentStageForUniversalEvents);

        return options;
    }

    @Override
    public void notifyEvents() {
        Object object = null;
        NotificationCenter.defaultCenter().postNotification("NotificationEventsChanged", object, null);
    }

    @Override
    public void activateEvent(int eventId,
                              String eventType,
                              long duration,
                              int lifeCounter,
                              boolean isNew,
                              String iconName,
                              HashMap<String, Object> options
    ) {
        // Short form: no new options and not paused.
        activateEvent(eventId, eventType, duration, lifeCounter, isNew, iconName, options, null, false);
    }

    @Override
    public void activateEvent(int eventId,
                              String eventType,
                              long duration,
                              int lifeCounter,
                              boolean isNew,
                              String iconName,
                              HashMap<String, Object> options,
                              HashMap<String, Object> newOptions,
                              boolean paused
    ) {
        // remove old events
        Event event = new Event(eventId);
        // Any event with this id is marked removed, announced and taken out before setup, even if
        // setup then fails.
        removeOldEvent(event);

        // On false nothing is added, logged, announced or saved.
        boolean result = event.setupEvent(eventId, eventType, duration, lifeCounter, isNew, iconName, options, newOptions, paused);

        if (result) {
            addEvent(event);
            // A paused activation waits in delayed-start status; otherwise it is active at once.
            if (paused)
                event.setStatus(Event.EVENT_STATUS_DELAYED_START);
            else
                event.setStatus(Event.EVENT_STATUS_ACTIVE);

            LogManager.instance().logEvent("eas", "eventType", eventType);

            notifyEvents();
            // Saves right away, so save() already holds the new event.
            ServiceLocator.getGameService().saveGame();
        }
    }

    @Override
    public void completeEvent(int eventId, boolean notify) {
        // Unknown ids are ignored.
        Event event = getEvent(eventId);
        if (event != null) {
            event.setStatus(Event.EVENT_STATUS_COMPLETED);
            if (notify)
                notifyEvents();
        }
    }

    @Override
    public void completeEvent(int eventId) {
        completeEvent(eventId, true);
    }

    @Override
    public void takeLifeEvent(int eventId) {
        Event event = getEvent(eventId);
        // Each call takes one life. A counter of 2 becomes 1, and the next call brings it to 0 and
        // completes the event with a notification.
        int newLifeCounter = event.lifeCounter() - 1;
        event.setLifeCounter(newLifeCounter);
        if (newLifeCounter <= 0)
            completeEvent(eventId);
    }

    @Override
    public ArrayList<Event> eventsByStatus(int status)
    {
        final ArrayList<Event> events = new ArrayList<>();

        for (Event event : mEvents) {
            if (event.status() == status)
                events.add(event);
        }

        // sort by event activation time
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event event1, Event event2) {
                // Sorts newest first. With times 100 and 200, diff is -100 and the comparator
                // returns 1, so the later event comes first. Taking the sign avoids casting a long
                // difference to int.
                long diff = event1.activationTime()-event2.activationTime();
                return -(diff > 0 ? 1 : diff == 0 ? 0 : -1);
            }
        });

        return events;
    }

    @Override
    public Event event(int eventId) {
        return getEvent(eventId);
    }

    // ----------------------------------------------------------------------
    // Private
    // ----------------------------------------------------------------------
    private void addEvent(Event event) {
        mEvents.add(event);
    }

    private void removeOldEvent(Event event) {
        // The removed status is set and announced while the old event is still listed; only then
        // is it taken out.
        Event oldEvent = getEvent(event.eventId());

        if (oldEvent != null) {
            oldEvent.setStatus(Event.EVENT_STATUS_REMOVE_OLD_EVENT);
            notifyEvents();
            // remove event in list
            mEvents.remove(oldEvent);
        }
    }

    @Override
    public void forceShutdownDelayedEvent(Event event) {
        // The status tested is the passed event's, but the event completed and removed is the
        // listed one with that id. Nothing happens unless the passed event is in delayed-finish
        // status.
        Event oldEvent = getEvent(event.eventId());

        if(oldEvent != null){
            if(event.status() == Event.EVENT_STATUS_DELAYED_FINISH){
                forceCompleteEvent(oldEvent.eventId(), true);

                // remove event in list
                mEvents.remove(oldEvent);
            }
        }
    }

    private void forceCompleteEvent(int eventId, boolean notify) {
        Event event = getEvent(eventId);
        if (event != null) {
            event.setStatus(Event.EVENT_STATUS_COMPLETED);
            if (notify)
                notifyEvents();
        }
    }

    private void forceExpireEvent(int eventId, boolean notify) {
        Event event = getEvent(eventId);
        if (event != null) {
            event.setStatus(Event.EVENT_STATUS_EXPIRED);
            if (notify)
                notifyEvents();
        }
    }

    private Event getEvent(int eventId) {
        for (Event existing : mEvents) {
            if (existing.eventId() == eventId)
                return existing;
        }
        return null;
    }

    private void checkEvents(boolean notify) {
        boolean expired = false;
        // Checks every event even after one expires, and posts at most one notification per pass.
        for (int i=0; i<mEvents.size(); i++) {
            if (mEvents.get(i).checkExpiration())
                expired = true;
        }
        if (notify && expired)
            notifyEvents();
    }

    // ----------------------------------------------------------------------
    // update
    // ----------------------------------------------------------------------
    @Override
    public void update(float dt) {
        // Runs each scheduler tick and notifies only when some event expired.
        checkEvents(true);
    }

    @Override
    public int getEventStatusByType(String type){
        ArrayList<Event> activeEvents = eventsByStatus(Event.EVENT_STATUS_ACTIVE);
        for (Event active : activeEvents){
            if (active.getType().equals(type)){
                return Event.EVENT_STATUS_ACTIVE;
            }
        }

        return -1;
    }

    @Override
    public Event getEventByType(String type){
        // Searches every status and returns the first listed match, not the newest.
        Event foundEvent = null;

        for (Event candidate : mEvents){
            if (candidate.getType().equals(type)){
                foundEvent = candidate;
                return foundEvent;
            }
        }

        return foundEvent;
    }

    @Override
    public ArrayList<Event> getActiveEventArrayByType(String type, boolean searchForDelayed){
        // Active matches come first, newest first, followed by delayed-finish matches when
        // searchForDelayed is set.
        ArrayList<Event> activeEvents = eventsByStatus(Event.EVENT_STATUS_ACTIVE);
        ArrayList<Event> foundEvents = new ArrayList<>();

        for (Event active : activeEvents){
            if (active.getType().equals(type)){
                foundEvents.add(active);
            }
        }

        if(searchForDelayed){
            ArrayList<Event> delayedEvents = eventsByStatus(Event.EVENT_STATUS_DELAYED_FINISH);

            for (Event delayed : delayedEvents){
                if (delayed.getType().equals(type)){
                    foundEvents.add(delayed);
                }
            }
        }

        return foundEvents;
    }

    @Override
    public Event getActiveEventByType(String type){
        // Prefers the newest active event of the type, then the newest delayed-finish one; null if
        // neither exists.
        Event foundEvent = null;

        ArrayList<Event> activeEvents = eventsByStatus(Event.EVENT_STATUS_ACTIVE);
        for (Event active : activeEvents){
            if (active.getType().equals(type)){
                foundEvent = active;
                return foundEvent;
            }
        }

        ArrayList<Event> delayedEvents = eventsByStatus(Event.EVENT_STATUS_DELAYED_FINISH);

        for (Event delayed : delayedEvents){
            if (delayed.getType().equals(type)){
                foundEvent = delayed;
                return foundEvent;
            }
        }


        return foundEvent;
    }

    @Override
    public Event getActiveEventByID(int eventID){
        // Searches active events only, so a delayed or completed event with this id gives null.
        Event foundEvent = null;

        ArrayList<Event> activeEvents = eventsByStatus(Event.EVENT_STATUS_ACTIVE);
        for (Event active : activeEvents){
            if (active.eventId() == eventID){
                foundEvent = active;
                return foundEvent;
            }
        }

        return foundEvent;
    }

    /**
     * Collects the status maps of active events, newest first, leaving out handlers that return
     * null.
     */
    public Object getEventsStatus(){

        ArrayList<HashMap<String, Object>> statuses = new ArrayList<>();
        ArrayList<Event> activeEvents = eventsByStatus(Event.EVENT_STATUS_ACTIVE);

        for(int i=0; i<activeEvents.size(); i++){
            if(i < activeEvents.size()){
                HashMap<String, Object> eventStatus = activeEvents.get(i).getStatus();
                if(eventStatus != null){
                    statuses.add(eventStatus);
                }
            }
        }

        return statuses;
    }

    @Override
    public void checkUniversalActionBonus (String actionString){
        checkUniversalActionBonus(actionString, null);
    }

    @Override
    public void checkUniversalActionBonus (String actionString, CGPoint position){
        // Only active universal_island events give bonuses here; delayed-finish ones are not
        // consulted.
        ArrayList<Event> activeEvents = ServiceLocator.getEvents().getActiveEventArrayByType("universal_island", false);
        for(Event event : activeEvents){
            // The cast requires events of this type to carry a UniversalEventHandler.
            UniversalEventHandler handler = (UniversalEventHandler)event.handler();

            ArrayList<HashMap<String, Object>> currentEventBonusesArray = handler.getActionBonusesDictByType(actionString);

            for(HashMap<String, Object> bonusDict : currentEventBonusesArray){
                ServiceLocator.getProfileState().checkArtType(bonusDict);
                Bonus bonus = Bonus.makeBonus(bonusDict);
                // apply returns the drop items it produced; each is passed to the bonus service
                // and all are shown at one point.
                ArrayList<BonusDropItem> addedItems = bonus.apply();

                for(BonusDropItem item : addedItems){
                    ServiceLocator.getBonuses().applyDropItem(item);
                }

                CGPoint localPosition = CGPoint.zero();

                // Without a position the items appear at the status point of the current map's
                // default drop building.
                if(position == null){
                    localPosition = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding().statusPosition();
                } else {
                    localPosition = position;
                }

                ServiceLocator.getMap().showBonuses(addedItems, localPosition);
            }
        }
    }

    @Override
    public int getCurrentStage(int eventID){
        // Uses the id as a string key, matching setCurrentStage; a missing entry passes null to
        // getIntValue.
        return AndroidHelpers.getIntValue(mCurrentStageForUniversalEvents.get(String.valueOf(eventID)));
    }

    @Override
    public void setCurrentStage(int eventID, int newStage){
        mCurrentStageForUniversalEvents.put(String.valueOf(eventID), newStage);
    }

    @Override
    public void registerUniversalActivator(){
        // Unlike checkUniversalActionBonus this includes delayed-finish universal events, so their
        // handlers are registered too.
        ArrayList<Event> activeUniversalEvents = getActiveEventArrayByType("universal_island", true);

        for(Event event : activeUniversalEvents){
            UniversalEventHandler universalHandler = (UniversalEventHandler)event.handler();
            ServiceLocator.getQuestService().registerActivator(universalHandler);
        }
    }

}
