/*
 * Stores the bonus dictionary, shows an info alert with its percentage and calls the callback at
 * once. bonusValue then reports that percentage for any object until onApply clears it. save and
 * load persist the same dictionary.
 */
package com.garsanex.android.island.bonuses;

import android.content.res.Resources;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.map.Building;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class EconomyBonusHandler implements BonusHandler {

	public final static String sType = "economyBonus";
	
	private HashMap<String, Object> mCurBonus;
	
	@Override
	public boolean buildingFilter(Building building) {
		return true;
	}

	@Override
	public void load(HashMap<String, Object> dict) {
		if(dict != null) {
			mCurBonus = dict;
		}
	}

	@Override
	public HashMap<String, Object> save() {
		return mCurBonus;
	}

	@Override
	public void initBonus(HashMap<String, Object> dict, BonusApplyInterface callback) {
		mCurBonus = dict;
		// The argument is ignored; the value comes from mCurBonus, which was just set, so this
		// must follow the assignment above.
		int val = bonusValue(null);
		Resources res = CCDirector.sharedDirector().getActivity().getResources();
		String title = res.getString(R.string.infoTitleText);
		String message = String.format(res.getString(R.string.economyBonusDesc), val);
		String ok = res.getString(R.string.buttonOkText);
		AlertLayer.showAlert(title, message, ok,null);
		if(callback!=null){
			callback.onApplied();
		}
	}

	@Override
	public void onApply(Object object) {
		mCurBonus = null;
	}

	@Override
	public int bonusValue(Object object) {
		if(mCurBonus==null) {
			return 0;
		}
		// "value" must be a Double or the cast fails. Example: 0.15 becomes round(15.0) = 15.
		return (int) Math.round(((Double)mCurBonus.get("value"))*100);
	}

	@Override
	public String getBonusType() {
		return sType;
	}

}
