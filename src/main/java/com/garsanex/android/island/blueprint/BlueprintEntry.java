/*
 * Immutable pair of a blueprint name and a number, which can be turned into a map for storage or
 * transfer.
 */
package com.garsanex.android.island.blueprint;

import java.util.HashMap;

public class BlueprintEntry {

    private int number;
    private String blueprintName;

    public BlueprintEntry(String blueprintName, int number) {
        this.blueprintName = blueprintName;
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public String getBlueprintName() {
        return blueprintName;
    }

    /**
     * Each call builds a new map with the keys "number" (boxed as an Integer) and
     * "blueprint_name".
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> params = new HashMap<>();

        params.put("number", number);
        params.put("blueprint_name", blueprintName);

        return params;
    }
}
