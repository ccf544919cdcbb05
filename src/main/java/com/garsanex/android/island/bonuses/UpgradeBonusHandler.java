/*
 * Lets the player pick a building and upgrades it without charge. initBonus registers the roll
 * bonus, subscribes to "NotifySelectBuilding" and queues a task that hides the main panel, shows a
 * hint and posts "ActionSelectBuilding" with a validator. The validator keeps the last accepted
 * building in mSelectedBuilding and chooses the hint from that state, with a separate
 * first-rejection message for gold-upgrade buildings. A "placed" notification calls
 * onBuildingSelected. It upgrades only buildings that pass buildingFilter, then always unregisters
 * the observer and clears the fields, so each initBonus call serves one placement.
 */
package com.garsanex.android.island.bonuses;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.buildings.AdminBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.BonusService;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class UpgradeBonusHandler implements BonusHandler {

	public static final String sType = "upgradeBonus";
	
	private BonusApplyInterface mCallback;
	private NotificationObserver mObserver;
	/**
	 * Null until the validator accepts a building; it decides between the plain error hint and
	 * ending the current selection.
	 */
	private Building mSelectedBuilding;
	
	@Override
	public String getBonusType() {
		return sType;
	}

	private void onBuildingSelected(Building bld)
	{
		// A null or filtered-out building gets no upgrade and no onApplied call, but the bonus
		// still ends below.
		if(bld != null && buildingFilter(bld))
		{
			ServiceLocator.getMap().getController().upgradeBuildingWithoutCharge(bld);
			if(mCallback != null) mCallback.onApplied();
		}
		
		// Unregistering here means a second placement notification no longer reaches this handler
		// unless initBonus runs again.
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
		
		// Registered before the validator is built, so allRollBonusesCanBeApplied already counts
		// this type on the first check.
		bonuses.addRollBonus(sType);
		
		final MapPlacingLayer.SelectBuildingValidator validator = new MapPlacingLayer.SelectBuildingValidator() {
			@Override
			public boolean canSelect(Building bld) {
				boolean canApply = bonuses.allRollBonusesCanBeApplied(bld);
				if(canApply) {
					mSelectedBuilding = bld;
					MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("upgradeHint"));
				}
				else {
					if(mSelectedBuilding == null) {
						// Only a first rejection picks the gold-specific text; a rejection after
						// an earlier acceptance always shows "upgradeError".
						if(bld.isGoldUpdate()) {
							MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("upgradeError2"));
						}
						else
							MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("upgradeError"));
					}
					else {
						// Dropping the earlier acceptance, ending the placing layer's selection
						// and disabling OK together stop a rejected building from being confirmed.
						mSelectedBuilding = null;
						MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("upgradeError"));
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
				// Only placements finish the bonus; other notifications leave the observer
				// subscribed.
				if(map != null && map.containsKey("placed")) {
					onBuildingSelected((Building)map.get("building"));
				}
			}
		};
    	NotificationCenter.defaultCenter().addObserver(mObserver);
    	
    	// The observer was registered just above, so the reply to the queued
    	// "ActionSelectBuilding" post is caught.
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
		// Admin buildings, base buildings, resource upgrades, piastre-profit buildings and gold
		// upgrades are all excluded, so only upgrades of other kinds are given free.
		return (bld.canUpgrade() && !bld.isUpgradeForResources() && !bld.isPiastresProfit()
				&& !(bld instanceof AdminBuilding) && !BonusHandlerHelper.isBase(bld) && !bld.isGoldUpdate());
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
