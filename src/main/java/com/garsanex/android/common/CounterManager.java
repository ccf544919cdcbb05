/*
 * Process-wide singleton that forwards counter reads and writes to one CounterStore and converts
 * the store's contents to and from a map held under the key "counters" for saving. Export leaves
 * out keys starting with "$". Import replaces the store's map with the one under "counters", and
 * does nothing for a null argument or a missing entry.
 */
package com.garsanex.android.common;

import java.util.HashMap;

public class CounterManager {
    private static volatile CounterManager instance = new CounterManager();

    public static CounterManager getInstance() {
        return instance;
    }

    private CounterStore store = new CounterStore();

    private CounterManager() {

    }

    public HashMap<String, Object> exportCounters() {
        HashMap<String, Object> exportedCounters = new HashMap<String, Object>();

        HashMap<String, Object> counters = store.getCounters();
        HashMap<String, Object> saveCounter = new HashMap<String, Object>();
        for (String key : counters.keySet()) {
            if (!key.startsWith("$"))
                saveCounter.put(key, counters.get(key));
        }

        exportedCounters.put("counters", saveCounter);
        return exportedCounters;
    }

    public void importCounters(HashMap<String, Object> importedCounters) {
        if (importedCounters != null) {
            // The cast is unchecked, so a value under "counters" that is not a HashMap throws
            // ClassCastException here.
            HashMap<String, Object> counters = (HashMap<String, Object>) importedCounters.get("counters");
            if (counters != null) {
                // The store keeps this map object itself, so later counter changes write into the
                // caller's map.
                store.setCounters(counters);
            }
        }
    }

    public void add(long offset, String key) {
        store.add(offset, key);
    }

    public void set(long value, String key) {
        store.set(value, key);
    }

    public void remove(String key) {
        store.remove(key);
    }

    public long get(String key) {
        return store.get(key);
    }

    public void clear() {
        store.clear();
    }
}
