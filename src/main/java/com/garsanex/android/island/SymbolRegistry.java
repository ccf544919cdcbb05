/*
 * Reads symbols.plist once, when the static sharedInstance is initialised, and converts each entry
 * into a SymbolInfo indexed by its key.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.util.CheckedFileStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// registry of predefined symbols loaded from a single plist
public class SymbolRegistry {
    public static final SymbolRegistry sharedInstance = new SymbolRegistry();

    private HashMap<String, SymbolInfo> symbols;

    @SuppressWarnings("unchecked")
    public SymbolRegistry() {
        symbols = new HashMap<String, SymbolInfo>();
        HashMap<String,Object> dict = org.cocos2d.utils.g.a(new CheckedFileStream("symbols.plist", 0x02).getStream());

        for (Map.Entry<String, Object> entry : dict.entrySet()) {
            String key = entry.getKey();
            HashMap<String, Object> value = (HashMap<String, Object>) entry.getValue();
            SymbolInfo si = new SymbolInfo();
            si.base = (String)value.get("base");
            // originx and originy must be Integer values: a missing one throws
            // NullPointerException on unboxing, and any other type throws ClassCastException,
            // which fails the whole registry.
            si.originX = (Integer)value.get("originx");
            si.originY = (Integer)value.get("originy");
            Object childrenObj = value.get("children");
            // children stays null when an entry has none; otherwise it is a new list holding the
            // same child maps.
            if (childrenObj != null) {
                ArrayList<HashMap<String, Object>> children = (ArrayList<HashMap<String, Object>>) childrenObj;
                si.children = new ArrayList<HashMap<String, Object>>();
                for (HashMap<String, Object> child : children) {
                    si.children.add(child);
                }
            }

            symbols.put(key, si);
        }
    }

    public SymbolInfo getSymbol(String symbolName) {
        return symbols.get(symbolName);
    }

    /**
     * Matches getSymbol(name) != null, because the constructor never stores a null value.
     */
    public boolean hasSymbol(String name) {
        return symbols.containsKey(name);
    }
}
