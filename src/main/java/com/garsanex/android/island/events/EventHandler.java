/*
 * Contract GameEvent uses to push status to a per-type handler and read its strings.
 */
package com.garsanex.android.island.events;

public interface EventHandler {
    public void setStatus(int status);
    public String getName2();
    public String ignoreEvent();
    public void refresh();
}
