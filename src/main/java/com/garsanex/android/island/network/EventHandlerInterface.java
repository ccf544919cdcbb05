package com.garsanex.android.island.network;

public interface EventHandlerInterface {
    String type();  // Каждое событие уникально описывается типом, строкой vs integer id
    String iconName(); //Иконка для меню
    /**
     * Called when the menu icon for this event is activated.
     */
    void iconAction();
    /**
     * Receives the event status codes used by EventManager, for example 0 active, 1 completed, 2
     * expired, 4 delayed, 5 paused, 6 replaced.
     */
    void setStatus(int status);
}
