/*
 * Holds the shared fields of a ShopItem behind plain getters and setters, leaving buy to
 * subclasses.
 */
package com.garsanex.android.island.ac.dialog;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ShopItemBase implements ShopItem {
    /**
     * name and subType are stored here but are not part of ShopItem, and name has no getter in
     * this class.
     */
    String name;
    String id;
    String type;
    String iconPath;
    String description;
    String subIconPath;
    String tabIcon;
    String subType;
    /**
     * count stays 0 until setCount is called; the dialog shows it as the cell's count text.
     */
    int count;

    /**
     * Stored as given, without a copy, and null until set; the dialog uses it only when it holds
     * exactly one requirement.
     */
    ArrayList<HashMap<String, Object>> requirements;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getSubIconPath() {
        return subIconPath;
    }

    public void setSubIconPath(String subIconPath) {
        this.subIconPath = subIconPath;
    }

    @Override
    public String getTabIcon() {
        return tabIcon;
    }

    public void setTabIcon(String tabIcon) {
        this.tabIcon = tabIcon;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getRequirements() {
        return requirements;
    }

    public void setRequirements(ArrayList<HashMap<String, Object>> requirements) {
        this.requirements = requirements;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public void setName(String name){
        this.name = name;
    }

    @Override
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
