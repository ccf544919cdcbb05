/*
 * Adds a way to read the handler's status.
 */
package com.garsanex.android.island.network;

public interface EventHandlerInterfaceEx extends EventHandlerInterface {

    Object getStatus();
}
