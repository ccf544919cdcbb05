package com.garsanex.android.island;

/**
 * Debug hooks of the cheat windows.
 */
public class Cheats {

    /**
     * Receives the battle id typed into the resource cheat window.
     */
    public interface BattleDelegate {
        /**
         * Gets the id exactly as typed; no check is made here.
         */
        void onBattleId(String id);
    }
}
