/*
 * Collects tracking events for one upload, keyed by a level-and-timestamp pair. Plain events go
 * into a list per key, while Metric events go into a name-keyed map per key, so each name is
 * stored once. addLevel creates the empty slots for a level, addEvent files an event under the
 * first key found with that level, getEventCount sizes the batch for the flush check, and toJson
 * merges every key of the same level into one JSON object for sending.
 */
package com.ixredor.sdk.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ixredor.sdk.model.tracking.Event;
import com.a.b.b.b.event.Metric;
import com.ixredor.sdk.utils.log.DebugLog;

public class EventBatch implements Serializable {

	public static final String TAG = EventBatch.class.getSimpleName();

	/**
	 * Maps each LevelTimestamp to an ArrayList of Event; several keys can share one level when
	 * their timestamps differ.
	 */
	private HashMap simpleEvents;
	/**
	 * Maps each LevelTimestamp to a HashMap from metric name to Metric.
	 */
	private HashMap aggregatedEvents;
	/**
	 * Counts only the levels added with a timestamp, which getEventCount adds on top of the stored
	 * events.
	 */
	private int count;

	public EventBatch() {
		count = 0;
		simpleEvents = new HashMap();
		aggregatedEvents = new HashMap();
	}

	public EventBatch(int level) {
		this();
		addLevel(level, false);
	}

	/**
	 * Returns the batch grouped by level:
	 * {level: {timestamp: ..., events: {name: ...}}}
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {

			// Keys with the same level write into the same JSON object; if several carry a nonzero
			// timestamp, the one iterated last wins, and HashMap order decides which that is.
			for (Iterator entryIterator = simpleEvents.entrySet().iterator(); entryIterator
					.hasNext();) {
				java.util.Map.Entry entry = (java.util.Map.Entry) entryIterator.next();
				LevelTimestamp lt = (LevelTimestamp) entry.getKey();
				String level = String.valueOf(lt.getLevel());

				if (!json.has(level))
					json.put(level, new JSONObject());

				JSONObject l = json.getJSONObject(level);
				if (!l.has("events"))
					l.put("events", new JSONObject());

				if (lt.getTimestamp() != 0L)
					l.put("timestamp", lt.getTimestamp());

				JSONObject names = l.getJSONObject("events");
				for (Iterator eventIterator = ((ArrayList) entry.getValue()).iterator(); eventIterator
						.hasNext();) {
					Event e = (Event) eventIterator.next();
					if (!names.has(e.getName()))
						names.put(e.getName(), new JSONArray());

					names.getJSONArray(e.getName()).put(e.toJson());
				}
			}

			for (Iterator entryIterator = aggregatedEvents.entrySet().iterator(); entryIterator
					.hasNext();) {
				java.util.Map.Entry entry = (java.util.Map.Entry) entryIterator.next();
				LevelTimestamp lt = (LevelTimestamp) entry.getKey();
				String level = String.valueOf(lt.getLevel());

				if (!json.has(level))
					json.put(level, new JSONObject());

				JSONObject l = json.getJSONObject(level);
				if (!l.has("events"))
					l.put("events", new JSONObject());

				if (lt.getTimestamp() != 0L)
					l.put("timestamp", lt.getTimestamp());

				JSONObject names = l.getJSONObject("events");
				// Only the first Metric met under a name is written, as its entries array; a later
				// key of the same level with the same name is skipped.
				for (Iterator metricIterator = ((HashMap) entry.getValue()).entrySet()
						.iterator(); metricIterator.hasNext();) {
					java.util.Map.Entry me = (java.util.Map.Entry) metricIterator.next();
					Metric m = (Metric) me.getValue();
					if (!names.has(m.getName()))
						names.put(m.getName(), m.toJson().get("entries"));
				}
			}

		} catch (Exception e) {
			DebugLog.error(TAG, "", e);
		}

		return json;
	}

	/**
	 * Creates a storage for level
	 * 
	 * @param level
	 *            Level of player at the moment
	 * @param withTimestamp
	 *            Whether the level gets the current time and counts as an event
	 */
	public void addLevel(int level, boolean withTimestamp) {
		// Each timestamped call makes a new key, since equals compares the timestamp too;
		// untimestamped calls for one level share the key with timestamp 0.
		LevelTimestamp lt = new LevelTimestamp(level, withTimestamp);

		if (simpleEvents.get(lt) == null)
			simpleEvents.put(lt, new ArrayList());

		if (aggregatedEvents.get(lt) == null)
			aggregatedEvents.put(lt, new HashMap());

		if (withTimestamp)
			count++;
	}

	/**
	 * Add event to batch
	 * 
	 * @param level
	 *            Level of player at the moment
	 * @param event
	 *            Concrete event
	 * @return Result of adding the event to the batch
	 */
	public synchronized boolean addEvent(int level, Event event) {

		// Takes the first key whose level matches; when the level has several keys, HashMap order
		// decides which one.
		LevelTimestamp lt = null;
		Iterator keyIterator = simpleEvents.keySet().iterator();
		do {
			if (!keyIterator.hasNext())
				break;

			LevelTimestamp obj = (LevelTimestamp) keyIterator.next();
			if (obj.getLevel() == level) {
				lt = obj;
				break;
			}
		} while (true);

		// With no key for the level, the event goes under level 1 without a timestamp.
		if (lt == null)
			lt = new LevelTimestamp(1, false);

		boolean result;

		if (event instanceof Metric) {
			if (aggregatedEvents.get(lt) == null)
				aggregatedEvents.put(lt, new HashMap());

			String name = event.getName();
			Metric m = (Metric) event;
			// For a name already held, the stored Metric's isDuplicate result is returned and the
			// new Metric object is not stored.
			if (((HashMap) aggregatedEvents.get(lt)).containsKey(name))
				result = ((Metric) ((HashMap) aggregatedEvents.get(lt))
						.get(name)).isDuplicate(m);
			else {
				((HashMap) aggregatedEvents.get(lt)).put(name, m);
				result = true;
			}
		} else {
			if (simpleEvents.get(lt) == null)
				simpleEvents.put(lt, new ArrayList());

			// ArrayList.add always returns true, so plain events always report success.
			result = ((ArrayList) simpleEvents.get(lt)).add(event);
		}

		return result;
	}

	/**
	 * Checks if event with such name is present in a batch
	 * 
	 * @param evName
	 *            Event name, compared ignoring case
	 */
	public boolean containsEvent(String evName) {
		for (Iterator listIterator = simpleEvents.values().iterator(); listIterator.hasNext();) {
			ArrayList list = (ArrayList) listIterator.next();
			Iterator eventIterator = list.iterator();
			while (eventIterator.hasNext()) {
				Event e = (Event) eventIterator.next();
				if (e.getName().equalsIgnoreCase(evName))
					return true;
			}
		}

		for (Iterator mapIterator = aggregatedEvents.values().iterator(); mapIterator.hasNext();) {
			HashMap map = (HashMap) mapIterator.next();
			Iterator nameIterator = map.keySet().iterator();
			while (nameIterator.hasNext()) {
				String name = (String) nameIterator.next();
				if (name.equalsIgnoreCase(evName))
					return true;
			}
		}

		return false;
	}

	/**
	 * Returns number of events in current batch
	 */
	public int getEventCount() {
		// Example: one timestamped level, three plain events and one metric whose getValue is 2
		// give 1 + 3 + 2 = 6.
		int result = count;

		for (Iterator entryIterator = simpleEvents.entrySet().iterator(); entryIterator.hasNext();) {
			java.util.Map.Entry entry = (java.util.Map.Entry) entryIterator.next();
			result += ((ArrayList) entry.getValue()).size();
		}

		for (Iterator entryIterator = aggregatedEvents.entrySet().iterator(); entryIterator.hasNext();) {
			java.util.Map.Entry entry = (java.util.Map.Entry) entryIterator.next();
			for (Iterator metricIterator = ((HashMap) entry.getValue()).values().iterator(); metricIterator
					.hasNext();) {
				Metric m = (Metric) metricIterator.next();
				result += m.getValue();
			}

		}

		return result;
	}

	@Override
	public final String toString() {
		return "\n Simple: " + simpleEvents + "\n Aggregated: "
				+ aggregatedEvents;
	}

}
