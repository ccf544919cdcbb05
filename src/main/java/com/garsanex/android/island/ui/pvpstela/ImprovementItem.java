/*
 * Describes one stela improvement: what it upgrades, its icons, description, group, price entries
 * and level, plus buy, which reports its outcome through a PvPManager request delegate.
 */
package com.garsanex.android.island.ui.pvpstela;

import com.garsanex.android.island.pvp.PvPManager;

import java.util.ArrayList;
import java.util.HashMap;

public interface ImprovementItem {
    public String getElementId();
    public String getElementType();
    public String getIcon();
    public String getDesc();
    public String getImproveIcon();
    public String getGroupId();
    public ArrayList<HashMap<String, Object>> getPrice();
    public void buy(PvPManager.PvPRequestDelegate delegate);
    public String getId();
    public String getType();
    public int getLevel();
}
