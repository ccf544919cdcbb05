/*
 * Tracks open timed events by name and per-name slot id so they can be ended later. addTimedEvent
 * opens a new CustomEventRecord in slot 0 for a new name, or in a slot chosen by getFreeId,
 * allowing up to 100 open instances per name. endCustomEvent ends one, removes it and hands it
 * back. updateDurations adds an elapsed interval to every open record.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

public final class TimedEventsStorage implements Serializable {
    private static final long serialVersionUID = 5L;
    public final static String NAME = TimedEventsStorage.class.getSimpleName();
    /**
     * Maps event name to slot id (0 to 99) to open record; a name keeps its inner map, even when
     * empty, after all its records end.
     */
    private HashMap<String, HashMap<Integer, CustomEventRecord>> recordsByName;

    public TimedEventsStorage() {
        recordsByName = new HashMap<String, HashMap<Integer, CustomEventRecord>>();
    }

    public final int addTimedEvent(final String eventName, final CustomEventParams startParams) {
        final HashMap<Integer, CustomEventRecord> instances = recordsByName.get(eventName);
        if (instances == null) {
            HashMap<Integer, CustomEventRecord> eventRecords = new HashMap<Integer, CustomEventRecord>();
            eventRecords.put(0, new CustomEventRecord(startParams, true));
            recordsByName.put(eventName, eventRecords);
            return 0;
        } else {
            // When all 100 slots are taken, getFreeId picks the slot of the oldest record, and the
            // new record replaces it, so that record is dropped without being ended.
            int freeId = getFreeId(instances);
            // -1 tells the caller no slot was found, which happens when all 100 slots are full and
            // no record started before the current time.
            if (freeId < 0 || freeId >= 100) {
                return -1;
            } else {
                instances.put(freeId, new CustomEventRecord(startParams, true));
                return freeId;
            }
        }
    }

    public final CustomEventRecord endCustomEvent(final String eventName, final int id, final CustomEventParams endParams) {
        final HashMap<Integer, CustomEventRecord> instances = recordsByName.get(eventName);
        if (instances != null) {
            CustomEventRecord result = instances.get(id);
            if (result != null) {
                result.endEvent(endParams);
            }
            // The slot is removed even if it held nothing; null comes back for an unknown name or
            // an empty slot.
            instances.remove(id);
            return result;
        }
        return null;
    }

    /**
     * Each record clamps startTime to its own start before adding currTime minus it. Exceptions
     * are only printed, so records visited before a failure keep their update.
     */
    public final void updateDurations(final long startTime, final long currTime) {
        try {
            if (recordsByName != null && recordsByName.size() > 0) {
                for (final HashMap<Integer, CustomEventRecord> records : recordsByName.values()) {
                    for (CustomEventRecord record : records.values()) {
                        record.updateDuration(startTime, currTime);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns the first unused id, or else the id of the oldest record
    public final int getFreeId(final HashMap<Integer, CustomEventRecord> instances) {
        // Scans ids 0 to 99 in order and returns at the first gap; otherwise it tracks the
        // strictly earliest start time, starting from now. With all slots full and slot 37 started
        // earliest, it returns 37; if no record started before now, it returns -1.
        long startEventTime = DeviceUtils.getCurrentUnixTime();
        int result = -1;
        for (int count = 0; count < 100; count++) {
            CustomEventRecord record = instances.get(count);
            if (record == null) {
                return count;
            }
            if (startEventTime > record.getStartTime()) {
                startEventTime = record.getStartTime();
                result = count;
            }
        }
        return result;
    }

}
