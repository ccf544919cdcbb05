/*
 * Declares a store of string-keyed entries returned as HashMaps, with per-key count, dirty and
 * lock checks, and separate key sets for all, changed, deleted and removed keys.
 */
package com.garsanex.android.island.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public interface KeyValueStore {
    HashMap<String, Object> getEntry(String key);

    int getCountOf(String key);

    Set<String> getKeys();

    Set<String> getAllKeys();

    Set<String> getChangedKeys();

    Set<String> getDeletedKeys();

    Set<String> getRemovedKeys();

    boolean isDirty(String key);

    boolean isLocked(String key);

    ArrayList<Object> getQueue();

    ArrayList<Object> getSnapshot();

    ArrayList<Object> getPending();

    void clearCache();
}
