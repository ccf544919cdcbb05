/*
 * Holds the records of a custom event grouped by event name and turns them into JSON. Each
 * constructor seeds the map with one name and one record. That record is either a fresh
 * CustomEventRecord built from start parameters or one passed in. addEntry then merges another
 * event's per-name lists into this one, size sums the records over all names, and toJSON emits one
 * object per name holding the JSON of each of its records.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.cheat.AppInfoHelper;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomEvent extends AggregatedMetric<CustomEvent> {

    /**
     * Set only by the constructors; later merges may add records under other names without
     * changing it.
     */
    private String eventName;
    private HashMap<String, ArrayList<CustomEventRecord>> recordsByName;

    public CustomEvent(final String eventName) {
        this(eventName, null, false);
    }

    public CustomEvent(final String eventName, final CustomEventParams startParams) {
        this(eventName, startParams, false);
    }

    /**
     * The two shorter constructors delegate here with timing off, and the one-argument form also
     * passes no start parameters. The record's start time is taken when it is built here.
     */
    public CustomEvent(final String eventName, final CustomEventParams startParams, final boolean isTimedEvent) {
        super("Custom Event", "ce");
        this.eventName = eventName;
        recordsByName = new HashMap<String, ArrayList<CustomEventRecord>>();
        recordsByName.put(eventName, new ArrayList<CustomEventRecord>());
        recordsByName.get(eventName).add(new CustomEventRecord(startParams, isTimedEvent));
    }

    /**
     * This constructor builds an event under the given event name from
     * an existing record.
     */
    public CustomEvent(final String eventName, final CustomEventRecord record) {
        super("Custom Event", "ce");
        this.eventName = eventName;
        recordsByName = new HashMap<String, ArrayList<CustomEventRecord>>();
        recordsByName.put(eventName, new ArrayList<CustomEventRecord>());
        recordsByName.get(eventName).add(record);
    }

    public final String getEventName() {
        return eventName;
    }

    @Override
    public final boolean addEntry(final CustomEvent additionalMetric) {
        if (additionalMetric != null) {
            for (final Map.Entry<String, ArrayList<CustomEventRecord>> customEvent : additionalMetric.recordsByName.entrySet()) {
                // A name not yet present adopts the other event's list object itself rather than a
                // copy, so later additions under that name in either metric show up in both.
                if (recordsByName.get(customEvent.getKey()) == null) {
                    recordsByName.put(customEvent.getKey(), customEvent.getValue());
                } else {
                    // Records for an existing name are appended in order, and identical records
                    // are kept as separate entries rather than merged.
                    recordsByName.get(customEvent.getKey()).addAll(customEvent.getValue());
                }
            }
            // True only when a non-null metric was merged; a null argument leaves this event
            // unchanged and yields false.
            return true;
        }
        return false;
    }

    @Override
    public final int size() {
        int size = 0;
        Collection<ArrayList<CustomEventRecord>> records = recordsByName.values();
        for (final ArrayList<CustomEventRecord> recordList : records) {
            size += recordList.size();
        }
        return size;
    }

    @Override
    public final JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            final JSONArray customEvents = new JSONArray();

            for (final Map.Entry<String, ArrayList<CustomEventRecord>> ce : recordsByName.entrySet()) {
                final JSONObject customEventData = new JSONObject();
                // Names are encoded with UTF-8 through AppInfoHelper only here, at output time.
                customEventData.put("name", AppInfoHelper.encode(ce.getKey(), "UTF-8"));
                final JSONArray events = new JSONArray();
                for (final CustomEventRecord cer : ce.getValue()) {
                    // Each record adds its own JSON object from toJSONString, which may also fill
                    // in the end parameters of timed records.
                    events.put(cer.toJSONString());
                }
                customEventData.put("entries", events);
                customEvents.put(customEventData);
            }
            result.put("entries", customEvents);

        } catch (Exception e) {
            // On failure the error is printed, and result is returned without the entries key.
            e.printStackTrace();
        }
        return result;
    }
}
