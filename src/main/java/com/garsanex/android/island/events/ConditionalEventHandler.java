/*
 * Handler whose getConditions result GameEvent.getStateMap exports under "conditions".
 */
package com.garsanex.android.island.events;

public interface ConditionalEventHandler extends EventHandler {
    Object getConditions();
}
