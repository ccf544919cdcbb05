/*
 * Holds one dealer-shop entry as five string fields with plain getters and setters. There is no
 * validation, and any field that is not set reads as null.
 */
package com.garsanex.android.island.ui.dealershop;

public class ShopDealerItem {

    /**
     * These fields have package access, so classes in the dealershop package can read or write
     * them without the accessors.
     */
    String _title;
    String _text;
    String _icon;
    String _iconPrice;
    String _price;




    public void setTitle(String title) {
        _title = title;
    }

    public String getTitle() {
        return _title;
    }

    public void setText(String text) {
        _text = text;
    }

    public String getText() {
        return _text;
    }

    public void setIcon(String icon) {
        _icon = icon;
    }

    public String getIcon() {
        return _icon;
    }

    public void setIconPrice(String iconPrice) {
        _iconPrice = iconPrice;
    }

    public String getIconPrice() {
        return _iconPrice;
    }

    public void setPrice(String price) {
        _price = price;
    }

    public String getPrice() {
        return _price;
    }

}
