/*
 * Describes one shop entry: its getters feed a dialog cell's texts, icons, count and price, and
 * buy reports the outcome through a PvpManager.ResultCallback.
 */
package com.garsanex.android.island.ac.dialog;

import com.garsanex.android.island.pvp.PvpManager;

import java.util.ArrayList;
import java.util.HashMap;

public interface ShopItem {

    String getId();
    String getType();
    String getIconPath();
    String getDescription();
    String getSubIconPath();
    String getTabIcon();
    ArrayList<HashMap<String, Object>> getRequirements();
    int getCount();

    void buy(PvpManager.ResultCallback callback);
}
