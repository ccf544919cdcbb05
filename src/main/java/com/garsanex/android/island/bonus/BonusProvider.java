/*
 * Supplies a list of BonusItem objects and accepts a reset request.
 */
package com.garsanex.android.island.bonus;

import java.util.ArrayList;

public interface BonusProvider {
    ArrayList<BonusItem> getItems();
    void reset();
}
