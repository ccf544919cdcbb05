/*
 * Maps the two money choices to PurchaseGiftWindow tabs, dollar to 1 and piastres to 2, and posts
 * each showTab call through c.h().f() instead of running it directly.
 */
package com.garsanex.android.island.dialogs;

import org.cocos2d.h.c;

public class MoneyTypeActions {
	private static boolean locked = false;
	
	public static void selectDollar() {
		c.h().f().post(new Runnable() {
			public void run() {
				PurchaseGiftWindow.showTab(1);
			}
		});
	}
	
	public static void selectPiastres() {
		c.h().f().post(new Runnable() {
			public void run() {
				PurchaseGiftWindow.showTab(2);
			}
		});
	}
}
