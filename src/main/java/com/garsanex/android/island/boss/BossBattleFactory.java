/*
 * Builds a BossBattle or subclass from a boss id and unique id.
 */
package com.garsanex.android.island.boss;

public interface BossBattleFactory {
    BossBattle create(String bossId_, long uniqId_,  boolean makeWeapons);
}
