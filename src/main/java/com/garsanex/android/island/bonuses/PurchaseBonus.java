/*
 * Adds display data to a Bonus: an icon name, a best-deal flag and a description. Only the
 * three-argument constructor sets them; the empty constructor leaves them null and false.
 */
package com.garsanex.android.island.bonuses;

public class PurchaseBonus extends Bonus {

	private String mIcon;
	private boolean mIsBestDeal;
	private String mDescription;
	
	public PurchaseBonus(){}
	
	public PurchaseBonus(String icon, boolean isBestDeal, String description){
		mIcon = icon;
		mIsBestDeal = isBestDeal;
		mDescription = description;
	}
	
	public String getIcon() {
		return mIcon;
	}

	public boolean isBestDeal() {
		return mIsBestDeal;
	}

	public String getDescription() {
		return mDescription;
	}
	
	
}
