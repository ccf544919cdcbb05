/*
 * Pairs a booster type name with a float value, both set once and read only through getters.
 */
package com.garsanex.android.island.minigame;

public class MinigameBooster {
    private String type;
    private float value;

    public MinigameBooster(String type, float value) {
        this.type = type;
        this.value = value;

    }

    public String getType(){
        return type;
    }

    public float getValue(){
        return value;
    }
}
