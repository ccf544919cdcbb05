/*
 * Common contract for shop entries: getters for display and price data, plus activate, which each
 * item implements to react when chosen. The PRICE_* constants number the price kinds from 1 to 4.
 */
package com.garsanex.android.island.ui.shop;

import java.util.ArrayList;

public interface ShopItem {
    public final static int 	PRICE_MONEY1 	= 1;
    public final static int     PRICE_MONEY2     = 2;
    public final static int     PRICE_RESOURCES  = 3;
    public final static int     PRICE_NONE		= 4;

    String					 getIcon();
    String					 getCaption();
    long					 getMoney1();
    int					 	 getMoney2();
    ArrayList<Object>       getResources();
    int					 	 getFriends();
    int					 	 getPriceMask();
    boolean				 	 isChecked();
    boolean				 	 isLocked();
    int					 	 getSize();
    int					     getLevel();
    int						 discount();
    void				 	 activate();
}
