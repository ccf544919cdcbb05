/*
 * Abstract base for shop entries that keeps the display and price data behind the ShopItem getters
 * in plain fields, filled through setters. activate is left to subclasses, and update does nothing
 * here.
 */
package com.garsanex.android.island.ui.shop;

import java.util.ArrayList;

public abstract class DefaultShopItem implements ShopItem {
    String 	 _icon;
    String   _caption;
    int      _discount;
    /**
     * A long, unlike _money2, to match getMoney1 in ShopItem.
     */
    long  	 _money1;
    int		 _money2;
    /**
     * Held by reference: setResources stores the caller's list, so later changes to that list show
     * through getResources.
     */
    ArrayList<Object> _resources;
    int		 _friends;
    /**
     * Returned as-is by getPriceMask; ShopItem declares PRICE_MONEY1 through PRICE_NONE as the
     * values 1 to 4.
     */
    int		 _priceMask;
    boolean  _checked;
    boolean  _locked;
    int      _size;
    int      _level;

    @Override
    public String getIcon() {
        return _icon;
    }

    @Override
    public ArrayList<Object> getResources() {
        return _resources;
    }

    /**
     * Empty hook that subclasses can override to refresh their fields.
     */
    public void update() {
    }

    @Override
    public String getCaption() {
        return _caption;
    }

    @Override
    public long getMoney1() {
        return _money1;
    }

    @Override
    public int getMoney2() {
        return _money2;
    }

    @Override
    public int getFriends() {
        return _friends;
    }

    @Override
    public int getPriceMask() {
        return _priceMask;
    }

    @Override
    public boolean isChecked() {
        return _checked;
    }

    @Override
    public boolean isLocked() {
        return _locked;
    }

    @Override
    public int getSize() {
        return _size;
    }

    @Override
    public int discount() {
        return _discount;
    }

    @Override
    public int getLevel() {
        return _level;
    }

    public void setIcon(String val) {
        _icon = val;
    }

    public void setCaption(String val) {
        _caption = val;
    }

    public void setMoney1(long val) {
        _money1 = val;
    }

    public void setMoney2(int val) {
        _money2 = val;
    }

    public void setResources(ArrayList<Object> val) {
        _resources = val;
    }

    public void setFriends(int val) {
        _friends = val;
    }

    public void setPriceMask(int val) {
        _priceMask = val;
    }

    public void setChecked(boolean val) {
        _checked = val;
    }

    public void setLocked(boolean val) {
        _locked = val;
    }

    public void setSize(int val) {
        _size = val;
    }

    public void setLevel(int val) {
        _level = val;
    }

    public void setDiscount(int val) {
        _discount = val;
    }
}
