/*
 * Serializable record of a timed span with an ID, start and end times, an accumulated duration and
 * a timed flag, printed by toString.
 */
package com.a.b.b.b.event.timing;

import java.io.Serializable;

public class TimeRecord implements Serializable {
    private long endTime;
    private int duration;
    private boolean timed;
    private int recordId;
    private long startTime;

    // Adds the part of the given period that lies after this record's start
    public void addDuration(long periodStart, long periodEnd) {
        // For example, start 100 with period 50..300 adds 200, while start 40 with the same period
        // adds 250.
        if (this.startTime > periodStart) {
            // The sum is computed as a long and then cast to int, so totals beyond the int range
            // wrap.
            this.duration = (int) (((long) this.duration) + (periodEnd - this.startTime));
        } else {
            this.duration = (int) (((long) this.duration) + (periodEnd - periodStart));
        }
    }

    @Override
    public final String toString() {
        String str = "";
        return str + "Record Id: " + this.recordId + " StartTime: " + this.startTime + " EndTime: " + this.endTime + " Duration: " + this.duration + " IsTimed: " + this.timed;
    }
}
