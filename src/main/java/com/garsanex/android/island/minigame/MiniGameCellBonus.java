/*
 * Describes a bonus on a cell as a type string, a numeric value and an icon string.
 */
package com.garsanex.android.island.minigame;

public class MiniGameCellBonus {
    public String mType;
    public  float mValue;
    public String mIcon;

    /**
     * These are the type strings for mType, but the constructor accepts any string without
     * checking.
     */
    public static final String SAME_ITEM_TYPE = "sameItem";
    public static final String ADDITIONAL_TIME_TYPE = "additionalTime";
    public static final String FREE_STEP_TYPE = "freeStep";
    public static final String MULTI_SCORE_TYPE = "multiScore";


    public MiniGameCellBonus(String type, float value, String icon) {
        mType = type;
        mValue = value;
        mIcon = icon;
    }
}
