/*
 * Subclass of MinigameBooster that adds no members; its constructor passes type and value to the
 * superclass unchanged.
 */
package com.garsanex.android.island.minigame;

public class MiniGameBooster extends MinigameBooster {
    public MiniGameBooster(String type, float value) {
        super(type, value);
    }
}
