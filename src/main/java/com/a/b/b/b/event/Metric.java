/*
 * Base for events that can be merged or counted; by default no event is a duplicate and the value
 * is zero.
 */
package com.a.b.b.b.event;

import com.ixredor.sdk.model.tracking.Event;

public class Metric extends Event {

    protected Metric(String name, String shortName) {
        super(name, shortName);
    }

    public boolean isDuplicate(Event e) {
        return false;
    }

    public int getValue() {
        return 0;
    }

}
