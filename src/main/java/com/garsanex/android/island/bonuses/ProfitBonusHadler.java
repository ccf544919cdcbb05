/*
 * Runs a per-building profit bonus. The player picks a building through a "NotifySelectBuilding"
 * observer and a validator posted with "ActionSelectBuilding". A building that passes the filter
 * gets a fraction from the bonus "value", which is either fixed or drawn at random from a
 * "min;max" range. The fraction is stored in mBonuses under the building's uniq string, which save
 * and load persist. bonusValue reads it as a percent, and onApply drops it after use.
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
import java.util.Random;

import org.cocos2d.nodes.CCDirector;

public class ProfitBonusHadler implements BonusHandler {

	public final static String sType = "profitBonus"; 
	private Building mSelectedBuilding;
	private BonusApplyInterface mCallback;
	private NotificationObserver mObserver;

	private HashMap<String, Object> mCurBonus;	
	private HashMap<String, Object> mBonuses = new HashMap<String, Object>();
	
	@Override
	public boolean buildingFilter(Building building) {
		// The building must be working, have a positive cash capacity, not earn piastres, and not
		// be a base building.
		return (building.state() == Building.STATE_WORKING) && (building.maxCash() > 0) 
				&& !building.isPiastresProfit() && !BonusHandlerHelper.isBase(building);
	}

	private double getValue() {
		// String.valueOf copes with either a number or a string in "value"; a missing key gives
		// "null", which is passed on as a single part.
		String bonusString = String.valueOf(mCurBonus.get("value"));
		double res=0;
		String[] vals = bonusString.split(";");
		if(vals.length==1) {
			res = AndroidHelpers.getDoubleValue(vals[0]);
		} else if(vals.length==2) {
			// The bounds are converted to percents and cast to int, which drops any fraction of a
			// percent before the draw.
			double min = AndroidHelpers.getDoubleValue(vals[0])*100;
			double max = AndroidHelpers.getDoubleValue(vals[1])*100;
			Random r = new Random();
			// nextInt(max-min+1)+min gives min..max. For "0.1;0.3" this is 10..30,
			// which becomes 0.10..0.30.
			res = (r.nextInt((int)max-(int)min+1)+(int)min);
			res /= 100;
		}
		// A string with more than two parts leaves res at 0.
		return res;
	}

	private void onBuildingSelected(Building building) {
		if(building != null && buildingFilter(building)) {
			// The value is drawn once, at selection time, so a building keeps the same random
			// profit until onApply removes it.
			mBonuses.put(String.valueOf(building.getUniq()), getValue());
			if(mCallback!=null) {
				mCallback.onApplied();
			}
		}
		// Cleanup runs on every outcome, so a rejected or null building also ends this bonus's
		// listening and drops its callback.
		NotificationCenter.defaultCenter().removeObserver(mObserver);
		mCallback = null;
		mObserver = null;
		mSelectedBuilding = null;
	}

	@Override
	public void load(HashMap<String, Object> dict) {
		if(dict != null) {
			mBonuses = dict;
		}
	}

	@Override
	public HashMap<String, Object> save() {
		return mBonuses;
	}

	@Override
	public void initBonus(HashMap<String, Object> dict,BonusApplyInterface callback) {
		mCurBonus = dict;
		mCallback = callback;
		final BonusService bservice = ServiceLocator.getBonuses();
		bservice.addRollBonus(sType);
		
		MapPlacingLayer.SelectBuildingValidator validator = new MapPlacingLayer.SelectBuildingValidator() {

			@Override
			public boolean canSelect(Building building) {
				boolean res = bservice.allRollBonusesCanBeApplied(building);
				// Same three outcomes as the destroy bonus: accept and remember; error hint if
				// nothing was accepted yet; or clear the pick, end the selection and disable the
				// OK item.
				if (res) {
					mSelectedBuilding = building;
					MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("profitHint"));
				} else if(mSelectedBuilding == null) {
					MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("profitError"));
				} else {
					mSelectedBuilding = null;
					MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("profitError"));
					MapPlacingLayer.instance().selectionEnded();
					MainScene.instance().getMyTestPanel().disableItemOk();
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
	public void onApply(Object object) {
		if(object instanceof Building) {
			String key = String.valueOf(((Building)object).getUniq());
			// Removing the key after the bonus is used keeps the profit from being applied a
			// second time.
			mBonuses.remove(key);
		}
	}

	@Override
	public int bonusValue(Object object) {
		if(object instanceof Building) {
			String key = String.valueOf(((Building)object).getUniq());
			if(mBonuses.containsKey(key)) {
				double val = ((Number)mBonuses.get(key)).doubleValue();
				// Example: a stored 0.2 gives 20; a non-building object or an unknown key gives 0.
				return (int) Math.round(val*100);
			}
		}
		return 0;
	}

	@Override
	public String getBonusType() {
		return sType;
	}

}
