/*
 * Lets the player pick a building on the map and repairs it for free as a bonus. initBonus
 * registers the bonus type with the bonus service and subscribes an observer to
 * "NotifySelectBuilding". It then queues a task that hides the main panel, shows a hint and posts
 * "ActionSelectBuilding" with a validator that updates the hint as buildings are offered. A
 * notification carrying a "placed" key reaches onBuildingSelected. That method repairs the
 * building if buildingFilter accepts it, then always unregisters the observer and clears the
 * fields, so each initBonus call serves a single placement.
 */
package com.garsanex.android.island.bonuses;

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

public class RepairBonusHandler implements BonusHandler {

	/**
	 * Returned by getBonusType and registered as a roll bonus in initBonus.
	 */
	public static final String sType = "repairBonus";
	
	private BonusApplyInterface mCallback;
	private NotificationObserver mObserver;
	/**
	 * Last building the validator accepted; null means none has been accepted yet, and that
	 * chooses which rejection branch runs.
	 */
	private Building mSelectedBuilding;
	
	@Override
	public String getBonusType() {
		return sType;
	}

	/**
	 * Repairs only non-null buildings that pass buildingFilter and only then calls onApplied; a
	 * rejected building still ends the bonus through the cleanup below.
	 */
	private void onBuildingSelected(Building bld)
	{
		if(bld != null && buildingFilter(bld))
		{
			ServiceLocator.getMap().getController().repairBuildingWithoutCharge(bld);
			
			if(mCallback != null) mCallback.onApplied();
		}
		
		

		// The observer is removed before mObserver is nulled because this field is the only
		// reference kept here to unregister it.
		NotificationCenter.defaultCenter().removeObserver(mObserver);
		mCallback = null;
		mObserver = null;
		mSelectedBuilding = null;
	}

	@Override
	public void onApply(Object callbackData) {
		
	}

	@Override
	public void initBonus(final HashMap<String, Object> dict, BonusApplyInterface callback) {
		mCallback = callback;
		final BonusService bonuses = ServiceLocator.getBonuses();
		
		// Registered before the validator exists, so allRollBonusesCanBeApplied already sees this
		// type when the first building is checked.
		bonuses.addRollBonus(sType);

		final MapPlacingLayer.SelectBuildingValidator validator = new MapPlacingLayer.SelectBuildingValidator() {
			@Override
			public boolean canSelect(Building bld) {
				boolean canApply = bonuses.allRollBonusesCanBeApplied(bld);
				if(canApply) {
					mSelectedBuilding = bld;
					MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("repairHint"));
				}
				else {
					// A first rejection only changes the hint. A rejection after an earlier
					// acceptance also clears that acceptance, ends the current selection on the
					// placing layer and disables the OK item.
					if(mSelectedBuilding == null) {
						MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("repairError"));
					}
					else {
						mSelectedBuilding = null;
						MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("repairError"));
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
				// Notifications without "placed" are ignored and leave the observer subscribed.
				if(map != null && map.containsKey("placed")) {
					onBuildingSelected((Building)map.get("building"));
				}
			}
		};
    	NotificationCenter.defaultCenter().addObserver(mObserver);
    	
    	// The observer is added first, so a reply to "ActionSelectBuilding" arriving from the
    	// queued task cannot be missed.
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
	public boolean buildingFilter(Building bld) {
		// Besides canRepair, three named buildings and any base building are excluded from the
		// free repair.
		return (bld.canRepair() && !bld.name().equals("hotel_atlass") && !bld.name().equals("trader") 
				&& !bld.name().equals("pier") && !BonusHandlerHelper.isBase(bld));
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
