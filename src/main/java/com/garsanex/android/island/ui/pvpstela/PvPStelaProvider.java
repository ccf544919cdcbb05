/*
 * Supplies the full list of improvement items for the PvP stela screens.
 */
package com.garsanex.android.island.ui.pvpstela;

import java.util.ArrayList;

public interface PvPStelaProvider {
    ArrayList<ImprovementItem> allItems();
}
