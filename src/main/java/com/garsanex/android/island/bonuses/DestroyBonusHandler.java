/*
 * Runs the "destroy a building for free" bonus. initBonus registers the bonus as a roll bonus,
 * listens for "NotifySelectBuilding", and queues an event on the GL thread that posts
 * "ActionSelectBuilding" with a validator, which puts the map into building selection. The
 * validator updates hint text as the player picks. When a building arrives with the "placed" key,
 * onBuildingSelected checks it, asks for confirmation if the building has enchants, then starts
 * destruction without charge and calls the callback. Nothing is persisted: load ignores its input
 * and save returns null.
 */
package com.garsanex.android.island.bonuses;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapController;
import com.garsanex.android.island.services.BonusService;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class DestroyBonusHandler implements BonusHandler {
	
	/**
	 * Key returned by getBonusType and registered through addRollBonus, so it has to match the
	 * bonus type the bonus service uses.
	 */
	public final static String sType = "destroyBonus"; 
	
	private BonusApplyInterface mCallback;
	/**
	 * Last building the validator accepted; the validator uses it to tell a first rejection from a
	 * rejection that follows an accepted pick.
	 */
	private Building mSelectedBuilding;
	private NotificationObserver mObserver;

	@Override
	public boolean buildingFilter(Building building) {
		return building.canDestroy();
	}

	@Override
	public void load(HashMap<String, Object> dict) { }

	@Override
	public HashMap<String, Object> save() {
		return null;
	}

	/**
	 * Called once per selection. The observer is removed at the end whatever the outcome, so a
	 * null building or one failing the filter still ends the listening.
	 */
	private void onBuildingSelected(final Building building) {
		if(building != null && buildingFilter(building)) {
			final MapController controller = ServiceLocator.getMap().getController();
			// If the map controller refuses an energy-building destroy, nothing is destroyed and
			// the callback is not called.
			if (controller.canDestroyEnergyBuilding(building)) {
				if (building.getEnchants().size() > 0) {
					
					String alertMess = Game.getStringById(R.string.destroy_building_with_enchant_alert);
					String title = Game.getStringById(R.string.warningTitleText);
					String yesText = Game.getStringById(R.string.buttonYesText);
					String noText = Game.getStringById(R.string.buttonNoText);
					// Only the "yes" button has a listener; the "no" button gets null, so
					// declining leaves the building standing and does not call the callback.
					AlertLayer.showAlert(title, alertMess, yesText,
							new AlertLayer.OnClickListener() {
								@Override
								public void onClick() {
					            	controller.destroyBuildingBeganWithoutCharge(building);
					            	if(mCallback!=null){
					            		mCallback.onApplied();
					            	}
					            	// Clearing the callback after the first call means a later
					            	// selection cannot report the bonus as applied again.
					            	mCallback = null;
								}
					}, noText,
					null);
				} else {
	            	controller.destroyBuildingBeganWithoutCharge(building);
	            	if(mCallback!=null){
	            		mCallback.onApplied();
	            	}
	            	mCallback = null;
				}
				
			}
		}
		// Unregistering here stops later selection notifications from reaching a handler whose
		// selection is already over.
		NotificationCenter.defaultCenter().removeObserver(mObserver);
		mObserver = null;
		mSelectedBuilding = null;
	}

	@Override
	public void initBonus(HashMap<String, Object> dict, BonusApplyInterface callback) {
		mCallback = callback;
		final BonusService bservice = ServiceLocator.getBonuses();
		bservice.addRollBonus(sType);
		
		MapPlacingLayer.SelectBuildingValidator validator = new MapPlacingLayer.SelectBuildingValidator() {

			@Override
			public boolean canSelect(Building building) {
				// There are three outcomes: accept and remember the building; reject with an error
				// hint if nothing was accepted yet; or, after an accepted building, forget it, end
				// the selection and disable the OK item.
				boolean res = bservice.allRollBonusesCanBeApplied(building);
				if (res) {
					mSelectedBuilding = building;
					MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("destroyHint"));
				} else if(mSelectedBuilding == null) {
					MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("destroyError"));
				} else {
					mSelectedBuilding = null;
					MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("destroyError"));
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
				// Selection notifications without the "placed" key are ignored, so only a
				// confirmed pick reaches onBuildingSelected.
				if (map != null && map.containsKey("placed")) {
					onBuildingSelected((Building)map.get("building"));
				}
			}
		};
		NotificationCenter.defaultCenter().addObserver(mObserver);
		final MapPlacingLayer.SelectBuildingValidator finalValidator = validator;
		// The observer is registered before this event is queued, so the selection result cannot
		// arrive before anyone is listening.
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
	}

	@Override
	public int bonusValue(Object object) {
		return 0;
	}

	@Override
	public String getBonusType() {
		return sType;
	}

}
