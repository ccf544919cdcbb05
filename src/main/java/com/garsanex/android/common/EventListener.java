/*
 * Base type for bus subscribers; its event name is set once at construction and keys its group on
 * the bus.
 */
package com.garsanex.android.common;

public abstract class EventListener
{
    String eventName = "";

    public abstract void onEvent(Object sender, Object params);

    public EventListener(String eventId)
    {
        this.eventName = eventId;
    }
}
