/*
 * Holds named counters as a map of Objects that are read as longs through CommonUtils.toLong, with
 * get, set, add, setIfGreater and remove working on that map. setCounters adopts a supplied map
 * and renames every key starting with "count_now_%@" to "count_now_" plus the rest of the key. It
 * records the renamed entries in pendingCounters, which takePendingCounters hands out once and
 * then resets to null. The write operations synchronize on this instance.
 */
package com.garsanex.android.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class CounterStore {

    private HashMap<String, Object> pendingCounters = null;
    private HashMap<String, Object> counters = new HashMap<String, Object>(10);

    public void clear() {
        counters.clear();
    }

    public HashMap<String, Object> getCounters() {
        return counters;
    }

    /**
     * The renamed entries are returned only once; a second call returns null until setCounters
     * runs again.
     */
    public HashMap<String, Object> takePendingCounters() {
        HashMap<String, Object> value = this.pendingCounters;
        this.pendingCounters = null;
        return value;
    }

    public void setCounters(HashMap<String, Object> counters) {
        this.counters = counters;
        this.pendingCounters = null;
        HashSet<String> deletes = null;

        for (Map.Entry<String, Object> entry : this.counters.entrySet()) {
            if (entry.getKey().startsWith("count_now_%@")) {
                // The prefix "count_now_%@" is 12 characters, so "count_now_%@coins" becomes
                // "count_now_coins".
                String newKey = "count_now_" + entry.getKey().substring(12);
                if (pendingCounters == null)
                    pendingCounters = new HashMap<String, Object>();
                pendingCounters.put(newKey, entry.getValue());

                if (deletes == null)
                    deletes = new HashSet<String>();

                deletes.add(entry.getKey());
            }
        }

        // Old keys are collected first and removed after the loop, because removing while
        // iterating entrySet would throw ConcurrentModificationException.
        if (deletes != null) {
            for (String key : deletes) {
                this.counters.remove(key);
            }
        }

        // Renamed entries are put back after the deletions; if the new key already existed, the
        // pending value overwrites it.
        if (pendingCounters != null) {
            for (Map.Entry<String, Object> entry : pendingCounters.entrySet()) {
                this.counters.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void setIfGreater(long newValue, String name) {
        long oldVal = CommonUtils.toLong(counters.get(name));
        // Only a strictly larger value replaces the stored one, so an equal value leaves the map
        // unchanged.
        if (oldVal < newValue) {
            synchronized (this) {
                counters.put(name, newValue);
            }
        }
    }

    public void add(long offset, String key) {
        // The new value is the current value plus the offset, so a stored 5 with offset 3 becomes
        // 8, and a negative offset counts down.
        long newValue = CommonUtils.toLong(counters.get(key)) + offset;
        synchronized (this) {
            counters.put(key, newValue);
        }
    }

    public void set(long value, String key) {
        synchronized (this) {
            counters.put(key, value);
        }
    }

    public void remove(String key) {
        if (counters.containsKey(key)) {
            synchronized (this) {
                counters.remove(key);
            }
        }
    }

    public long get(String key) {
        return CommonUtils.toLong(counters.get(key));
    }
}
