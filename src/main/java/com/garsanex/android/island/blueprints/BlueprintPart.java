/*
 * Describes one blueprint part by blueprint name and part number, and derives from them a map form
 * and two image names; for example, wonder and 3 give wonder_part_3.png and wonder_shop_3.png.
 */
package com.garsanex.android.island.blueprints;

import java.util.HashMap;

public class BlueprintPart {

    private int _number;
    private String _blueprint_name;

    public BlueprintPart(String blueprintName, int number) {
        _blueprint_name = blueprintName;
        _number = number;
    }

    public int getNumber() {
        return _number;
    }

    public void setNumber(int number) {
        this._number = number;
    }

    public String getBlueprintName() {
        return _blueprint_name;
    }

    public void setBlueprintName(String name) {
        _blueprint_name = name;
    }

    /**
     * Builds a new map on each call, with the keys "number" and "blueprint_name".
     */
    public HashMap<String, Object> getBlueprintPart () {
        HashMap part = new HashMap();
        part.put("number", _number);
        part.put("blueprint_name", _blueprint_name);
        return part;
    }

    public String icon() {
        return String.format("%s_part_%d.png", _blueprint_name, _number);
    }

    public String traderIcon() {
        return String.format("%s_shop_%d.png", _blueprint_name, _number);
    }
    
}
