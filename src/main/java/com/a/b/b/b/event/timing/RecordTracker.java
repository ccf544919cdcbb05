/*
 * Holds a two-level map of TimeRecord objects and applies one time period to every record in it.
 */
package com.a.b.b.b.event.timing;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class RecordTracker implements Serializable {
    public static final String TAG = RecordTracker.class.getSimpleName();
    private HashMap records = new HashMap<>();

    /**
     * Walks each inner map's values and calls TimeRecord.addDuration with the same bounds on every
     * record; an empty map does nothing.
     */
    public void addDuration(long periodStart, long periodEnd) {
        Iterator iter = this.records.values().iterator();
        while (iter.hasNext()) {
            Iterator it = ((HashMap) iter.next()).values().iterator();

            while (it.hasNext()) {
                ((TimeRecord) it.next()).addDuration(periodStart, periodEnd);
            }
        }
    }
}
