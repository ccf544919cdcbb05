/*
 * A single-method callback that BonusHandler.initBonus receives alongside the bonus info.
 */
package com.garsanex.android.island.bonuses;

public interface BonusApplyInterface
{
    void onApplied();
}
