/*
 * Builds, once, a lookup from symbol name to SymbolsInfo by parsing the symbols.plist file through
 * a CheckFileSum input stream. Each top-level plist entry becomes one SymbolsInfo holding its
 * base, origin and optional children. The shared instance is built when the class is initialised,
 * so the parsing happens then, and later calls only read the map.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.util.CheckFileSum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;

import org.cocos2d.utils.PlistParser;

public class SymbolsInfoCache
{
    /**
     * Built eagerly in the static initialiser, so an exception while parsing surfaces as a class
     * initialisation error on first use of the class.
     */
    public static final SymbolsInfoCache instance = new SymbolsInfoCache();

    private HashMap<String, SymbolsInfo> data;
    
    public SymbolsInfoCache()
    {
        data = new HashMap<String, SymbolsInfo>();
        
        HashMap<String, Object> symbolsInfo = PlistParser.parse((new CheckFileSum("symbols.plist", 2)).getInputStream());
        
        SymbolsInfo temp;
        HashMap<String, Object> objectInfo;
        ArrayList<HashMap<String, Object>> childrenList;
        ArrayList<HashMap<String, Object>> childrenInfo;

        for (Entry<String, Object> entry : symbolsInfo.entrySet()) {
            objectInfo = (HashMap<String, Object>) entry.getValue();

            temp = new SymbolsInfo();
            temp.base = (String) objectInfo.get("base");
            temp.originx = (Integer) objectInfo.get("originx");
            temp.originy = (Integer) objectInfo.get("originy");

            childrenInfo = (ArrayList<HashMap<String, Object>>) objectInfo.get("children");

            if (childrenInfo != null) {
                // The children list is copied into a fresh list, but the child dictionaries
                // themselves are the parser's objects. Entries without "children" leave the field
                // at whatever SymbolsInfo initialises it to.
                childrenList =  new ArrayList<HashMap<String, Object>>();

                for (HashMap<String, Object> dict: childrenInfo) {
                    childrenList.add(dict);
                }
                temp.children = childrenList;
            }
            data.put(entry.getKey(), temp);
        }
    }
    
    public SymbolsInfo infoWithName(String name)
    {
        // Returns null for names missing from the plist; use contains to tell them apart.
        return data.get(name);
    }
    
    public boolean contains(String name)
    {
        return data.containsKey(name);
    }     
}
