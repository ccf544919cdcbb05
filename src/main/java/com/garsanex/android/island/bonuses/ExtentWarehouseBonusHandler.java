/*
 * Applies a one-shot warehouse extension: it adds the integer "value" from the bonus dictionary to
 * warehouse capacity and calls the callback. It keeps no state of its own.
 */
package com.garsanex.android.island.bonuses;

import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class ExtentWarehouseBonusHandler implements BonusHandler {

	public final static String sType ="extendWarehouse"; 
	
	
	@Override
	public boolean buildingFilter(Building building) {
		return true;
	}

	@Override
	public void load(HashMap<String, Object> dict) { }

	@Override
	public HashMap<String, Object> save() {
		return null;
	}

	@Override
	public void initBonus(HashMap<String, Object> dict,BonusApplyInterface callback) {
		// With a null dictionary or no "value", capacity is unchanged and the callback is not
		// called.
		if(dict == null) {
			return;
		}
		
		// The cast needs an Integer; a value stored as another numeric type throws
		// ClassCastException.
		Integer val = (Integer)dict.get("value");
		if(val != null) {
			ServiceLocator.getWarehouse().increaseCapacity(val);
			if(callback != null) {
				callback.onApplied();
			}
		}
	}

	@Override
	public void onApply(Object object) { }

	@Override
	public int bonusValue(Object object) {
		return 0;
	}

	@Override
	public String getBonusType() {
		return sType;
	}

}
