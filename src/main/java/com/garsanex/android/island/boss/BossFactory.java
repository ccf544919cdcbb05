/*
 * Builds a Boss from its id, unique id and new-boss flag.
 */
package com.garsanex.android.island.boss;

public interface BossFactory {
    Boss createBoss(String id, long uniqId, boolean newBoss);
}
