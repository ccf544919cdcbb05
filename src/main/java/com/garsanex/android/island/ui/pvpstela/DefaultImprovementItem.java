/*
 * Abstract base for improvement items that stores every display and price field behind plain
 * getters and setters, leaving only buy to subclasses.
 */
package com.garsanex.android.island.ui.pvpstela;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class DefaultImprovementItem implements ImprovementItem {
    public static final String TYPE_REWARD = "reward";
    /**
     * The fields are package-visible, so subclasses and code in this package can fill them without
     * the setters.
     */
    String mElementId;
    String mElementType;
    String mIcon;
    String mDesc;
    String mGroupId;
    String mImproveIcon;
    String mId;
    /**
     * Kept apart from mElementType; getType returns this field, not the element's type.
     */
    String mType;
    /**
     * Price entries as maps. The stela window shows a price only when this list holds exactly one
     * entry, reading its subType, value and optional type keys.
     */
    ArrayList<HashMap<String, Object>> mPrice;
    /**
     * Shown as the number on the item's icon, and 0 when never set.
     */
    int mLevel;

    @Override
    public String getElementId() {
        return mElementId;
    }

    public void setElementId(String mElementId) {
        this.mElementId = mElementId;
    }

    @Override
    public String getElementType() {
        return mElementType;
    }

    public void setElementType(String mElementType) {
        this.mElementType = mElementType;
    }

    @Override
    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String mIcon) {
        this.mIcon = mIcon;
    }

    @Override
    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String mDesc) {
        this.mDesc = mDesc;
    }

    @Override
    public String getImproveIcon() {
        return mImproveIcon;
    }

    public void setImproveIcon(String mImproveIcon) {
        this.mImproveIcon = mImproveIcon;
    }

    @Override
    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String mGroupId) {
        this.mGroupId = mGroupId;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getPrice() {
        return mPrice;
    }

    public void setPrice(ArrayList<HashMap<String, Object>> mPrice) {
        this.mPrice = mPrice;
    }

    @Override
    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    @Override
    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    @Override
    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int mLevel) {
        this.mLevel = mLevel;
    }
}
