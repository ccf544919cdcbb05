/*
 * Keeps the game's event list and serves it through the item repository interface: adding,
 * replacing, finishing, looking up by id or type, and saving or loading. Status values drive the
 * behaviour: 0 marks an active event, 1 a finished one, and save keeps only statuses 0, 4 and 5.
 * Most lookups go through getItemsByType, which filters by status and orders by activation time,
 * newest first. Changes that others should notice end in reset, which broadcasts
 * "NotificationEventsChanged" on the event bus, and a tick checks every event for having ended.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.services.ItemRepository;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.a.d_2;

public class EventManager implements ItemRepository, org.cocos2d.a.f
{
	/**
	 * Holds events of every status; finished events stay here with status 1 until they are
	 * replaced, stored over or cleared by reset2 or load.
	 */
	private ArrayList<GameEvent> events = new ArrayList<GameEvent>();
	
	public EventManager()
	{
		d_2.a().a(this, this, 1.0f, false);
	}

	@Override
	protected void finalize() throws Throwable
	{
		d_2.a().a(this);

		super.finalize();
	}

    public void reset2() {
        // Marks each event finished without a notification per event, then clears the list and
        // sends a single notification at the end.
        for(int i = 0; i < events.size(); i++) { 
            finishEventById(events.get(i).getEventId(), false);
        }
        events.clear();
        notifyIfAnyReady(false);
        reset();
    }
	
	public void load(HashMap<String, Object> state) 
	{
		// A null state, or one without "events", leaves the current list untouched.
		if (state == null || !state.containsKey("events")) {
			return;
		}
		this.events.clear();
		
		ArrayList<HashMap<String, Object>> eventArr = (ArrayList<HashMap<String, Object>>) state.get("events");
		if (eventArr != null) {
			// Walks the saved array backward and inserts each event at the front, so the list
			// keeps the saved order; if an id appears twice, the later entry is kept and the
			// earlier one ignored.
			for (int i = eventArr.size() - 1; i >= 0; i--) {
				HashMap<String, Object> eventState = eventArr.get(i);
				
				if (getItemAt(((Integer) eventState.get("eventId")).intValue()) != null) {
					// event exists -> ignore state
				} else {
					GameEvent event = new GameEvent();
					events.add(0, event);
					event.updateFromMap(eventState);
				}
			}
		}
		
		reset();
	}
	
	public HashMap<String, Object> save() 
	{
		HashMap<String, Object> res = new HashMap<String, Object>();
		
		ArrayList<HashMap<String, Object>> eventArr = new ArrayList<HashMap<String, Object>>();
		
		for (GameEvent ev : this.events) {
			// Statuses 0, 4 and 5 are saved; finished events and any other status are dropped.
			if (ev.getStatus() == 0 || ev.getStatus() == 5) {
				eventArr.add(ev.toMap());
			}
			if (ev.getStatus() == 4) {
			    eventArr.add(ev.toMap()); 
			}
		}
		
		res.put("events", eventArr);
		
		return res;
	}
	
	@Override
	public void reset() 
	{
		EventBus.getInstance().notifyListeners("NotificationEventsChanged", null, null);
	}
	
	@Override
	public void addItem(int eventId, String eventType, long endTime, int consequence, boolean justCreate, String type, HashMap<String, Object> options) 
	{
		GameEvent event = new GameEvent(eventId);
		// Any event with the same id is finished and removed first, so if init then fails, that id
		// has no event at all.
		replaceEvent(event);
		if (event.init(eventId, eventType, endTime, consequence, justCreate, type, options, null, false)) {
			attachEvent(event);
			event.setStatus(0);
			EventLogger.getInstance().logEvent("eas", "eventType", eventType);
			reset();
			ServiceLocator.getGameController().onEventAdded();
		}
	}
	
	@Override
	public void addItemWithExtras(int eventId, String eventType, long endTime, int consequence, boolean justCreate, String type, HashMap<String, Object> options, HashMap<String, Object> metameras, boolean ignoreEffects) 
	{
		GameEvent event = new GameEvent(eventId);
		replaceEvent(event);
		if (event.init(eventId, eventType, endTime, consequence, justCreate, type, options, metameras, ignoreEffects)) {
			attachEvent(event);
			
			// With ignoreEffects the event gets status 5, so getItemById, findItemByKey, findItems
			// and countItems, which only search statuses 0 and 4, skip it.
			if (ignoreEffects) {
			    event.setStatus(5);
			} else {
			    event.setStatus(0);
			}
			
			EventLogger.getInstance().logEvent("eas", "eventType", eventType);
			
			reset();
			ServiceLocator.getGameController().onEventAdded();
		}
	}
	
	@Override
	public void setItemFlag(int eventId, boolean delete) 
	{
		GameEvent event = findEventById(eventId);
		if (event != null) {
			event.setStatus(1);
			// Only a true delete flag broadcasts the change; otherwise the status changes
			// silently.
			if (delete) {
				reset();
			}
		}
	}

    @Override
    public void removeItemsOfType(int eventId)
    {
        setItemFlag(eventId, true);
    }	
	
	@Override
	public void clearSlot(int itemId) 
	{
		GameEvent event = findEventById(itemId);
		// Example: a life counter of 2 drops to 1 and the event stays; the next call drops it to
		// 0, and the event is finished with a broadcast.
		int lifeCounter = event.getLifeCounter() - 1;
		event.setLifeCounter(lifeCounter);
		if (lifeCounter <= 0) {
			removeItemsOfType(itemId);
		}
	}	
	
	@Override
	public ArrayList<GameEvent> getItemsByType(int status) 
	{
		ArrayList<GameEvent> events = new ArrayList<GameEvent>();
		for (GameEvent event : this.events) {
			if (event.getStatus() == status) {
				events.add(event);
			}
		}
		
		// newest activation first
		Collections.sort(events, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareActivation((GameEvent) lhs, (GameEvent) rhs);
			}
		
			public int compareActivation(GameEvent lhs, GameEvent rhs) 
			{
				// The long difference is reduced to -1, 0 or 1 before the cast, so large gaps
				// cannot overflow int. Negating gives descending order: times 200 and 100 yield
				// -1, which puts 200 first.
				long result = lhs.getActivationTime() - rhs.getActivationTime();
				long value = ((result > 0) ? (long) 1 : ((result == 0) ? (long) 0 : (long) -1));
				return -(int) value;
			}
		});
		
		return events;
	}
	
	@Override
	public GameEvent getItemAt(int eventId) 
	{
		GameEvent event = findEventById(eventId);
		return event;
	}	
	
	private void attachEvent(GameEvent event) 
	{
		events.add(event);
	}
	
	private void replaceEvent(GameEvent event) 
	{
		GameEvent outdatedEvent = findEventById(event.getEventId());
		if (outdatedEvent != null) {
			finishEventById(outdatedEvent.getEventId(), true);
			events.remove(outdatedEvent);
		}
	}
	
	@Override
	public void storeItem(GameEvent event) 
	{
		GameEvent outdatedEvent = findEventById(event.getEventId());
		// Only an incoming event with status 4 replaces a stored one with the same id; the old one
		// is finished and removed, and the incoming event is not added here.
		if (outdatedEvent != null && event.getStatus() == 4) {
			finishEventById(outdatedEvent.getEventId(), true);
			events.remove(outdatedEvent);
		}
	}
	
	private void finishEventById(int eventId, boolean delete) 
	{
		GameEvent event = findEventById(eventId);
		if (event != null) {
			event.setStatus(1);
			if (delete) {
				reset();
			}
		}
	}
	
	/**
	 * Linear search over events of every status, returning the first match or null.
	 */
	private GameEvent findEventById(int eventId) 
	{
		GameEvent needed = null;
		Iterator<GameEvent> it = events.iterator();
		while (it.hasNext()){
			GameEvent event = it.next();
			if (event.getEventId() == eventId) {
				needed = event;
				break;
			}
		}
		return needed;
	}
	
	private void notifyIfAnyReady(boolean removeReady) 
	{
		boolean isNeedToEnded = false;
		// Calls checkEnded on every event instead of stopping at the first ended one, then sends
		// at most one broadcast.
		for (int i = 0; i < (int) events.size(); i++) {
			GameEvent event = events.get(i);	
			if (event.checkEnded()) {
				isNeedToEnded = true;
			}
		}
		if (removeReady && isNeedToEnded) {
			reset();
		}
	}
	
	// scheduler tick, once a second
	@Override
	public void a(float delta) 
	{
		notifyIfAnyReady(true);
	}

    @Override
    public int countItems(String key)
    {
        ArrayList<GameEvent> events = getItemsByType(0);
        for(GameEvent event : events)
        {
            if (event.getType().equals(key))
            {
                // Returns 0 when an active event of the given type exists and -1 otherwise, not a
                // count.
                return 0;
            }
        }
        return -1;
    }

    @Override
    public GameEvent getItemByName(String key)
    {
        Iterator<GameEvent> it = events.iterator();
        while (it.hasNext()){
            GameEvent event = it.next();
            if (event.getType().equals(key)) {
                return event;
            }
        }

        return null;
    }

    @Override
    public ArrayList<GameEvent>findItems(String key, boolean searchAll)
    {
        ArrayList<GameEvent> events = new ArrayList<GameEvent>();
        // Active matches come first, each group newest first; searchAll appends matches with
        // status 4.
        ArrayList<GameEvent> availableEvents = getItemsByType(0);
        for(GameEvent event :availableEvents)
        {
            if(event.getType().equals(key))   {
                events.add(event);
            }
        }
        if(searchAll==true)
        {
            ArrayList<GameEvent> enablesEvents = getItemsByType(4);
            for(GameEvent enabledEvent :enablesEvents)
            {
                if(enabledEvent.getType().equals(key))   {
                    events.add(enabledEvent);
                }
            }
        }
        return events;
    }

    @Override
    public GameEvent findItemByKey(String key)
    {
        // Prefers an active match; status 4 events are searched only when no active event has the
        // type.
        ArrayList<GameEvent> events = getItemsByType(0);
        for(GameEvent event : events)
        {
            if (event.getType().equals(key))
            {
                return event;
            }
        }
        events = getItemsByType(4);
        for(GameEvent event : events)
        {
            if (event.getType().equals(key))
            {
                return event;
            }
        }
        return null;
    }

    @Override
    public GameEvent getItemById(int key)
    {
        // Only active (status 0) events can be found; an event with that id in any other status
        // yields null.
        Iterator<GameEvent> it = getItemsByType(0).iterator();
        while (it.hasNext()){
            GameEvent event = it.next();
            if (event.getEventId() == key) {
                return event;
            }
        }

        return null;
    }

    public Object getSavedEvents()
    {
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        // Collects the state maps of active events, newest first, skipping any event whose map is
        // null.
        ArrayList<GameEvent> events = getItemsByType(0);
        for (int i = 0; i < events.size(); i++ )
        {
            if(i  < events.size()) {
                HashMap<String, Object> object = events.get(i).getStateMap();
                if(object != null)
                    items.add(object);
            }
        }
        return items;
    }


}
