/*
 * Declares an event log holding named events, per-Building enable flags and timestamps. logEvent
 * returns an int and takes a flag that chooses whether to record, and both events and history come
 * back as lists of string-keyed maps.
 */
package com.garsanex.android.island.services;

import com.garsanex.android.island.bonus.rewards.CellPurchaseAction;
import com.garsanex.android.island.building2.Building;

import java.util.ArrayList;
import java.util.HashMap;

public interface EventLog {

    int logEvent(String eventName, boolean record);

    boolean isRecording();

    int getCount();

    void setEnabledFor(Building building, boolean enabled);

    ArrayList<HashMap<String, Object>> getEvents();

    void forgetEvent(Building building);

    ArrayList<HashMap<String, Object>> getHistory();

    void removeEvent(String name);

    void removeAt(int index);

    void addListener(CellPurchaseAction action);

    boolean hasEvent(Building building);

    void addTimestamp(Long timestamp);
    void removeTimestamp(Long timestamp);
}
