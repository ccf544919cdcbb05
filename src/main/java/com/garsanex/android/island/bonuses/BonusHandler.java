/*
 * Contract for a bonus effect: it filters buildings, loads and saves its state as maps, takes
 * bonus info with a BonusApplyInterface callback, and reports its value and type.
 */
package com.garsanex.android.island.bonuses;

import com.garsanex.android.island.map.Building;

import java.util.HashMap;

public interface BonusHandler
{
    public boolean buildingFilter(Building building);
    public void load(HashMap<String, Object> info);
    public void initBonus(HashMap<String, Object> bonusInfo, BonusApplyInterface callback);
    public void onApply(Object data);
    public HashMap<String, Object> save();
    public int bonusValue(Object objectFilter);
    public String getBonusType();
}
