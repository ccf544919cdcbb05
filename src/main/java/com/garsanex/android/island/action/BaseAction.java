/*
 * Keeps the common state of a shop action in plain fields, returned by the Action getters and
 * filled by public setters; subclasses add their own fields and implement only execute.
 */
package com.garsanex.android.island.action;

import java.util.ArrayList;

public abstract class BaseAction implements Action {

    /**
     * Fields are package-private, so subclasses in the impl package reach them only through these
     * getters and setters.
     */
    String title;
    String subtitle;
    int money1;
    int money2;
    /**
     * Subclasses read each entry as a map with name and count keys; getResources returns this same
     * list, and it stays null until set.
     */
    ArrayList<Object> resources;
    int maxCount;
    /**
     * BuyRegionAction checks money2 funds when this is 2 and money1 funds for any other value.
     */
    int paymentType;
    /**
     * BuyRegionAction compares this with the player's experience, not with a currency balance.
     */
    int price;
    boolean premium;
    boolean available;
    int sortOrder;
    int quantity;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public int getMoney1() {
        return money1;
    }

    @Override
    public int getMoney2() {
        return money2;
    }

    @Override
    public ArrayList<Object> getResources() {
        return resources;
    }

    @Override
    public int getPaymentType() {
        return paymentType;
    }

    @Override
    public int getPrice() {
        return price;
    }

    @Override
    public boolean isPremium() {
        return premium;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public int getQuantity() {
        return quantity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setMoney1(int money1) {
        this.money1 = money1;
    }

    public void setMoney2(int money2) {
        this.money2 = money2;
    }

    public void setResources(ArrayList<Object> resources) {
        this.resources = resources;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
