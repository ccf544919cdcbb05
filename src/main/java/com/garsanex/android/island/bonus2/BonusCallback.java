/*
 * A single no-argument hook that Bonus.loadWithCallback receives.
 */
package com.garsanex.android.island.bonus2;

public interface BonusCallback {
    public abstract void execute();
}
