/*
 * Contract for one shop entry: display text, two money costs, resource requirements, payment type,
 * price, availability flags and quantity, plus execute to carry out the entry.
 */
package com.garsanex.android.island.action;

import java.util.ArrayList;

public interface Action {
    public String getTitle();
    public String getSubtitle();
    public int getMoney1();
    public int getMoney2();
    public ArrayList<Object> getResources();
    public int getPaymentType();
    public int getPrice();
    public boolean isPremium();
    public boolean isAvailable();
    public int getQuantity();
    public void execute();
}
