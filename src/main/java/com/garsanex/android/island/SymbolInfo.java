/*
 * Plain holder for one entry of symbols.plist, filled by SymbolRegistry.
 */
package com.garsanex.android.island;

import java.util.ArrayList;
import java.util.HashMap;

public class SymbolInfo {

    public String base;
    public ArrayList<HashMap<String, Object>> children;
    public int originX;
    public int originY;
}
