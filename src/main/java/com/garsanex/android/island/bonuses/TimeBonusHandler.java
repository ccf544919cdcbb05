/*
 * Lets the player pick a building and cut its remaining rest-state time by a bonus amount.
 * initBonus stores the bonus dictionary in mCurBonus, registers the roll bonus, subscribes to
 * "NotifySelectBuilding" and queues the selection request with a validator that updates the hint.
 * On a placement notification, onBuildingSelected checks the building's state. It asks bonusValue
 * for the reduction, caps it at the building's restTime and applies it, then unregisters and
 * clears every field. Because bonusValue reads mCurBonus, it returns 0 before initBonus and after
 * a selection finishes.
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

public class TimeBonusHandler implements BonusHandler {

	public static final String sType = "timeBonus";
	
	private BonusApplyInterface mCallback;
	private NotificationObserver mObserver;
	/**
	 * Dictionary of the active bonus; bonusValue reads its "value" entry until onBuildingSelected
	 * clears it.
	 */
	private HashMap<String, Object> mCurBonus;
	private Building mSelectedBuilding;
	
	@Override
	public String getBonusType() {
		return sType;
	}

	/**
	 * Runs once per initBonus; a null or filtered-out building skips the reduction and the
	 * callback but still unregisters the observer.
	 */
	private void onBuildingSelected(Building bld)
	{
		if(bld != null && buildingFilter(bld))
		{
			int reduceTime = bonusValue(bld);
			// The reduction never exceeds the time left: a rolled 300 against a restTime of 120
			// reduces by 120.
			bld.reduceRestStateTime(Math.min(reduceTime, bld.restTime()));
			if(mCallback != null) mCallback.onApplied();
		}
		
		// Cleared only after bonusValue has read mCurBonus above.
		NotificationCenter.defaultCenter().removeObserver(mObserver);
		mCurBonus = null;
		mCallback = null;
		mObserver = null;
		mSelectedBuilding = null;
	}

	@Override
	public void onApply(Object callbackData) {
		
	}

	@Override
	public boolean buildingFilter(Building bld) {
		// Only these four state codes qualify; a building in any other state ends the selection
		// with no effect.
		int state = bld.state();
		return (state == 1 || state == 5 || state == 7 || state == 4);
	}

	@Override
	public void initBonus(final HashMap<String, Object> dict, BonusApplyInterface callback) {
		mCurBonus = dict;
		mCallback = callback;
		final BonusService bonuses = ServiceLocator.getBonuses();
		
		bonuses.addRollBonus(sType);
		
		final MapPlacingLayer.SelectBuildingValidator validator = new MapPlacingLayer.SelectBuildingValidator() {
			@Override
			public boolean canSelect(Building bld) {
				boolean canApply = bonuses.allRollBonusesCanBeApplied(bld);
				if(canApply) {
					mSelectedBuilding = bld;
					MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("speedupHint"));
				}
				else {
					if(mSelectedBuilding == null) {
						MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("speedupError"));
					}
					else {
						mSelectedBuilding = null;
						MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("speedupError"));
						MapPlacingLayer.instance().selectionEnded();
						MainScene.instance().getMyTestPanel().disableItemOk();
					}
				}
				return canApply;
			}
		};
		mObserver = new NotificationObserver("NotifySelectBuilding") {
			@Override
			public void onMessage(Object sender, Object data) {
				
				HashMap<String, Object> map = (HashMap<String, Object>)data;
				if(map != null && map.containsKey("placed")) {
					onBuildingSelected((Building)map.get("building"));
				}
			}
		};
    	NotificationCenter.defaultCenter().addObserver(mObserver);

		CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
			@Override
			public void run() {
				MainScene.instance().getMainPanel().hidePanel(true);
				MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("selectBuildingHint"));
				NotificationCenter.defaultCenter().postNotification("ActionSelectBuilding", null, validator);
			}
		});
	}

	@Override
	public int bonusValue(Object param) {
		// The param argument is not used; the amount comes only from mCurBonus, and a range is
		// rolled afresh on every call.
		int res = 0;
		if(mCurBonus != null) {
			String[] parts = String.valueOf(mCurBonus.get("value")).split(";");
			if(parts.length == 1) {
				res = AndroidHelpers.getIntValue(parts[0]);
			}
			else if(parts.length == 2) {
				// A value with more than two parts matches neither branch and gives 0.
				int min = AndroidHelpers.getIntValue(parts[0]);
				int max = AndroidHelpers.getIntValue(parts[1]);
				Random random = new Random();
				// For "min;max" the result runs from min to max, e.g. "60;120" gives 60 to
				// 120.
				res = min + random.nextInt(max - min + 1);
			}
		}
		return res;
	}

	@Override
	public void load(HashMap<String, Object> params) {
		
	}

	@Override
	public HashMap<String, Object> save() {
		return null;
	}
}
