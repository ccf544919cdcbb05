/*
 * Groups a bonus's type name, float value and icon name in public fields set by the constructor.
 */
package com.garsanex.android.island.minigame;

public class CellBonus {
    public String bonusType;
    public float bonusValue;
    public String bonusIcon;

    public CellBonus(String type, float value, String icon) {
        bonusType = type;
        bonusValue = value;
        bonusIcon = icon;
    }
}
