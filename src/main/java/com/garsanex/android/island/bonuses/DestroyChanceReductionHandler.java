/*
 * Runs a bonus that lowers a building's break chance. The player picks a building through the same
 * observer, validator and queued "ActionSelectBuilding" flow as the destroy bonus. The picked
 * building then gets the fraction from the bonus dictionary's "value", stored in mBonuses under
 * the string form of its getUniq() key. bonusValue reports that fraction as a whole percent, and
 * onApply removes the entry, so each stored reduction is consumed once. save and load persist
 * mBonuses itself.
 */
package com.garsanex.android.island.bonuses;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.BonusService;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class DestroyChanceReductionHandler implements BonusHandler {
	
	public final static String sType ="breakChanceReductionBonus";
	
	/**
	 * Set by initBonus and read by getValue, so onBuildingSelected depends on initBonus having run
	 * first.
	 */
	private HashMap<String, Object> mCurBonus;	
	/**
	 * Pending reductions keyed by building uniq as a string; values are read back as Number.
	 */
	private HashMap<String, Object> mBonuses = new HashMap<String, Object>();
	
	private BonusApplyInterface mCallback;
	private Building mSelectedBuilding;
	private NotificationObserver mObserver;


	@Override
	public boolean buildingFilter(Building building) {
		building.state();
		return building.canBreak();
	}

	private double getValue() {
		return AndroidHelpers.getDoubleValue(mCurBonus.get("value"));
	}
	
	private void onBuildingSelected(Building building) {
		if(building != null && buildingFilter(building)) {
			// A second pick of the same building overwrites its earlier value instead of adding to
			// it.
			mBonuses.put(String.valueOf(building.getUniq()), getValue());
			if(mCallback!=null) {
				mCallback.onApplied();
			}
		}
		NotificationCenter.defaultCenter().removeObserver(mObserver);
		// The callback is cleared on every outcome, so a failed pick still needs a new initBonus
		// call to report success.
		mCallback = null;
		mObserver = null;
		mSelectedBuilding = null;
	}

	@Override
	public void initBonus(HashMap<String, Object> dict, BonusApplyInterface callback) {
		mCurBonus = dict;
		mCallback = callback;
		final BonusService bservice = ServiceLocator.getBonuses();
		bservice.addRollBonus(sType);
		
		MapPlacingLayer.SelectBuildingValidator validator = new MapPlacingLayer.SelectBuildingValidator() {

			@Override
			public boolean canSelect(Building building) {
				// This validator has only two branches. A rejection after an accepted pick leaves
				// mSelectedBuilding and the hint unchanged and does not end the selection.
				boolean res = bservice.allRollBonusesCanBeApplied(building);
				if (res) {
					mSelectedBuilding = building;
					MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("scrollDestroyChanceHint"));
				} else if(mSelectedBuilding == null) {
					MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("enchantRepairCostError"));
				}
				return res;
			}

		};

		mObserver = new NotificationObserver("NotifySelectBuilding") {
			@SuppressWarnings("unchecked")
			@Override
			public void onMessage(Object sender, final Object data) {
				HashMap<String, Object> map = (HashMap<String, Object>) data;
				if (map != null && map.containsKey("placed")) {
					onBuildingSelected((Building)map.get("building"));
				}
			}
		};
		NotificationCenter.defaultCenter().addObserver(mObserver);
		final MapPlacingLayer.SelectBuildingValidator finalValidator = validator;

		CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
			@Override
			public void run() {
				MainScene.instance().getMainPanel().hidePanel(true);
				MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("selectBuildingHint"));
				NotificationCenter.defaultCenter().postNotification(
						"ActionSelectBuilding", null, finalValidator);

			}});
	}

	@Override
	public int bonusValue(Object object) {
		if(object instanceof Building) {
			String key = String.valueOf(((Building)object).getUniq());
			if(mBonuses.containsKey(key)) {
				// Example: a stored 0.25 gives round(25.0) = 25; 0.125 gives round(12.5) = 13.
				double val = ((Number)mBonuses.get(key)).doubleValue();
				return (int) Math.round(val*100);
			} else {
				return 0;
			}
		}
		return 0;
	}

	@Override
	public void onApply(Object object) {
		if(object instanceof Building) {
			String key = String.valueOf(((Building)object).getUniq());
			// Removing the entry once the reduction is used makes bonusValue return 0 for this
			// building afterwards.
			mBonuses.remove(key);
		}
	}

	@Override
	public HashMap<String, Object> save() {
		return mBonuses;
	}

	@Override
	public void load(HashMap<String, Object> dict) {
		if(dict!=null) {
			// A null dictionary keeps the current map. Otherwise the loaded map replaces it
			// wholesale and is used as is.
			mBonuses = dict;
		}
	}

	@Override
	public String getBonusType() {
		return sType;
	}

}
