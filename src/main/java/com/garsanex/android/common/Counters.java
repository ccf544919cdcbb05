/*
 * Holds named long counters in one map that can be saved as a dictionary and loaded back;
 * instance() lazily creates one shared GameCounters. loadFromDictionary adopts the given map
 * itself and renames keys that begin with "count_now_%@", and the renamed entries can be fetched
 * once through getKeysForAdd. The write methods put values under a lock on the instance, and reads
 * go through AndroidHelpers.getLongValue.
 */
package com.garsanex.android.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Counters {
    /**
     * Renamed entries from the last load, kept until getKeysForAdd takes them.
     */
    private HashMap<String, Object> keysForAdd = null;
    private HashMap<String, Object> _data;
    private static GameCounters sInstance;

    /**
     * The game's shared counters, saved under "gameCounters"; AchievementsLogic keeps its own.
     */
    public static synchronized GameCounters instance() {
        if (sInstance == null) {
            sInstance = new GameCounters();
        }
        return sInstance;
    }

	public Counters() {
        _data = new HashMap<String, Object>(10);
    }

	public void reset() {
        _data.clear();
	}
	
	/**
	 * Returns the live map, not a copy, so changes made through it change the counters.
	 */
	public HashMap<String, Object> dictionary() {
		return _data;
	}

    /**
     * Hands back the renamed entries and clears them, so a second call returns null.
     */
    public HashMap<String, Object> getKeysForAdd() {
        HashMap<String, Object> res = keysForAdd;
        keysForAdd = null;
        return res;
    }

	public void loadFromDictionary(HashMap<String, Object> dictionary) {
        _data = dictionary;
        HashSet<String> keysForRemove = null;
        for (Map.Entry<String, Object> entry : dictionary.entrySet()) {
            // The prefix is 12 characters long, so "count_now_%@wood" becomes "count_now_wood".
            if (entry.getKey().startsWith("count_now_%@")) {
                String key = "count_now_" + entry.getKey().substring(12);
                if (keysForAdd == null) {
                    keysForAdd = new HashMap<String, Object>();
                }
                keysForAdd.put(key, entry.getValue());
                if (keysForRemove == null) {
                    keysForRemove = new HashSet<String>();
                }
                keysForRemove.add(entry.getKey());
            }
        }
        // Keys are removed and added only after the loop, because changing the map during entrySet
        // iteration would throw.
        if (keysForRemove != null) {
            for (String key : keysForRemove) {
                _data.remove(key);
            }
        }
        if (keysForAdd != null) {
            for (Map.Entry<String, Object> entry : keysForAdd.entrySet()) {
                _data.put(entry.getKey(), entry.getValue());
            }
        }
	}

	/**
	 * Stores value only when it is larger than the current reading, so the counter keeps the
	 * maximum seen.
	 */
	public void maxValue(long value, String counterName) {
        if (AndroidHelpers.getLongValue(_data.get(counterName)) < value) {
            synchronized (this) {
                _data.put(counterName, value);
            }
        }
	}
	
	/**
	 * Reads the current value, adds to it and writes the sum back; only the write is inside the
	 * lock.
	 */
	public void addValue(long value, String counterName) {
        long total = AndroidHelpers.getLongValue(_data.get(counterName));
        total += value;
        synchronized (this) {
            _data.put(counterName, total);
        }
	}
	
	public void setValue(long value, String counterName) {
        synchronized (this) {
            _data.put(counterName, value);
        }
	}

    public void removeValue(String counterName) {
        if(_data.containsKey(counterName)){
            synchronized (this) {
                _data.remove(counterName);
            }
        }
    }
	
	public long valueForCounter(String name) {
		return AndroidHelpers.getLongValue(_data.get(name));
	}
}
