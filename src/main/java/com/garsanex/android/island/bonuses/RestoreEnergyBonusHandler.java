/*
 * Refills one energy pool in the player profile at once inside initBonus, with no map selection,
 * observer or stored state. The bonus dictionary's "type" entry picks the pool: "general" (also
 * used when the key is absent), "pvp" or "minigame". A pool is refilled only while it is below its
 * maximum, and then the callback's onApplied runs. Otherwise an alert built from Android string
 * resources tells the player the pool cannot be restored, and the callback is not called.
 */
package com.garsanex.android.island.bonuses;

import android.app.Activity;
import android.content.res.Resources;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class RestoreEnergyBonusHandler implements BonusHandler {

	public static final String sType = "restoreEnergyBonus";

	@Override
	public String getBonusType() {
		return sType;
	}

	@Override
	public void onApply(Object callbackData) {
		
	}

	@Override
	public void initBonus(final HashMap<String, Object> dict, BonusApplyInterface callback) {
		ProfileStateSevice prof = ServiceLocator.getProfileState(); 
		String type = "general";
		// Any "type" other than the three handled ones matches no branch, so nothing is refilled,
		// no alert appears and the callback is not called.
		if(dict.containsKey("type")) type = (String)dict.get("type");
		if(type.equals("general")) {
			// A full pool is refused: for example, with energy 50 and a maximum of 50 the alert is
			// shown instead of a refill.
			if(prof.getEnergy() < prof.maxEnergy()) {
				prof.refillEnergy();
				if(callback != null) callback.onApplied();
			}
			else {
				// Resources come from the Activity held by the cocos2d director, so the alert text
				// follows the device locale.
				Activity activity = CCDirector.sharedDirector().getActivity();
	        	Resources res = activity.getResources();
				AlertLayer.showAlert(res.getString(R.string.error), res.getString(R.string.cant_restore_energy_text), res.getString(R.string.buttonCloseText), null);
			}			
		}
		else if(type.equals("pvp")) {
			// PvP energy is kept per group, and the dictionary's "pvpEnergy" entry names the group
			// to compare and refill.
			String group = (String)dict.get("pvpEnergy");
			if(prof.getPvPEnergy(group) < prof.maxPvPEnergy(group)) {
				prof.refillPvPEnergy(group);
				if(callback != null) callback.onApplied();
			}
			else {
				Activity activity = CCDirector.sharedDirector().getActivity();
	        	Resources res = activity.getResources();
				AlertLayer.showAlert(res.getString(R.string.warningTitleText), res.getString(R.string.cant_restore_pvp_energy_text), res.getString(R.string.buttonCloseText), null);
			}
		}
		else if(type.equals("minigame")) {
			if(prof.getMinigameEnergy() < prof.maxMinigameEnergy()) {
				prof.refillMinigameEnergy();
				if(callback != null) callback.onApplied();
			}
			else {
				Activity activity = CCDirector.sharedDirector().getActivity();
	        	Resources res = activity.getResources();
				AlertLayer.showAlert(res.getString(R.string.error), res.getString(R.string.cant_restore_minigame_energy_text), res.getString(R.string.buttonCloseText), null);
			}
		}
		
	}

	@Override
	public boolean buildingFilter(Building bld) {
		// No building takes part in this bonus, so every building passes.
		return true;
	}

	@Override
	public int bonusValue(Object param) {
		return 0;
	}

	@Override
	public void load(HashMap<String, Object> params) {
		
	}

	@Override
	public HashMap<String, Object> save() {
		return null;
	}
}
