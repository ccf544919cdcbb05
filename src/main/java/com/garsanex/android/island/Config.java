/*
 * Parses a property-list file, read through CheckFileSum's stream, into a key-value map and serves
 * lookups by key.
 */
package com.garsanex.android.island;

import android.app.Activity;

import com.garsanex.android.island.services.ConfigService;
import com.garsanex.android.island.util.CheckFileSum;

import java.util.HashMap;

import org.cocos2d.utils.PlistParser;

public class Config implements ConfigService {
    private HashMap<String, Object> data;

    public Config(String filename, long crc) {
        CheckFileSum sum = new CheckFileSum(filename, 0);
        data = PlistParser.parse(sum.getInputStream());
    }

    public Config(Activity activity, String filename, long crc) {
        CheckFileSum sum = new CheckFileSum(activity, filename, 0);
        data = PlistParser.parse(sum.getInputStream());
    }

    /**
     * Returns null for a missing key, and callers cast the value themselves.
     */
    public Object get(String key) {
        return data.get(key);
    }
}
