/*
 * Lets the player pick a building and sell it at a bonus rate of its base cost. initBonus fixes
 * the rate, registers the roll bonus, subscribes to "NotifySelectBuilding" and queues the
 * selection request with a validator that shows the sale amount as a hint. The rate comes from the
 * dictionary's "rate" entry or, failing that, the global "buildingSellRate". A building with
 * enchantments first gets a yes/no warning; a static flag keeps a second warning from opening
 * while one is shown. onBuildingSelected sells only when both buildingFilter and the map
 * controller allow it, then unregisters and clears the fields either way.
 */
package com.garsanex.android.island.bonuses;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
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
import java.util.Random;

import org.cocos2d.nodes.CCDirector;

public class SellBonusHandler implements BonusHandler {

	public static final String sType = "sellBonus";

	private BonusApplyInterface mCallback;
	private NotificationObserver mObserver;
	/**
	 * Fraction of baseCost used both for the hint amount and for sellBuilding.
	 */
	private double mSellRate;
	private Building mSelectedBuilding;
	/**
	 * Static, so it is shared by every instance. It is set while the enchantment warning is open,
	 * and either button clears it.
	 */
	private static boolean sIsAlertShowed;
	
	@Override
	public String getBonusType() {
		return sType;
	}

	private void onBuildingSelected(Building bld)
	{
		if(bld != null && buildingFilter(bld))
		{
			MapController controller = ServiceLocator.getMap().getController();
			// The controller has the last word even after buildingFilter passes. If it refuses,
			// there is no sale and no callback, yet the cleanup below still ends the bonus.
			if(controller.canDestroyEnergyBuilding(bld)) {
				controller.sellBuilding(bld, mSellRate);
				if(mCallback != null) mCallback.onApplied();
			}
		}
		
		NotificationCenter.defaultCenter().removeObserver(mObserver);
		mCallback = null;
		mObserver = null;
		mSelectedBuilding = null;
	}

	@Override
	public void onApply(Object callbackData) {
		
	}

	@Override
	public boolean buildingFilter(Building bld) {
		return bld.canDestroy() && bld.state() != Building.STATE_BROKEN && bld.money2() == 0 && bld.money1() != 0 && !bld.name().equals("pearl_caravan");
	}

	/**
	 * Returns null only when "rate" is absent, so initBonus can fall back to the global rate.
	 * String.valueOf accepts a number or a string, and more than two parts yields 0.0.
	 */
	private Double getRate(HashMap<String, Object> dict) {
		Double rate = null;
		if(dict.containsKey("rate")) {
			rate = 0.0;
			String[] parts = String.valueOf(dict.get("rate")).split(";");
			if(parts.length == 1) {
				rate = AndroidHelpers.getDoubleValue(parts[0]);
			}
			else if(parts.length == 2) {
				// A "min;max" range is scaled to hundredths, e.g. "0.2;0.5" gives min 20, max 50
				// and a result of (20 + nextInt(31)) / 100, from 0.20 up to 0.50.
				int min = (int)(AndroidHelpers.getDoubleValue(parts[0])*100);
				int max = (int)(AndroidHelpers.getDoubleValue(parts[1])*100);
				Random random = new Random();
				rate = (double)(min + random.nextInt(max - min + 1)) / 100;
			}
		}
		return rate;
	}
	
	/**
	 * The range form makes the hint show a generic percent text instead of a computed coin amount.
	 */
	public boolean isPercent(HashMap<String, Object> dict) {
		if(!dict.containsKey("rate")) return false;
		return String.valueOf(dict.get("rate")).split(";").length > 1;
	}
	
	@Override
	public void initBonus(final HashMap<String, Object> dict, BonusApplyInterface callback) {
		mCallback = callback;
		final BonusService bonuses = ServiceLocator.getBonuses();
		
		bonuses.addRollBonus(sType);
		Number rate = getRate(dict);
		if(rate == null) rate = (Number)ServiceLocator.getGlobalConfig().get("buildingSellRate");
		mSellRate = rate.doubleValue();
		final MapPlacingLayer.SelectBuildingValidator validator = new MapPlacingLayer.SelectBuildingValidator() {
			@Override
			public boolean canSelect(Building bld) {
				boolean canApply = bonuses.allRollBonusesCanBeApplied(bld);
				if(canApply) {
					mSelectedBuilding = bld;
					String hint;
					if(isPercent(dict)) {
						hint = Game.getStringById(R.string.sellPercentHint);
					}
					else {
						// For example, baseCost 1000 at rate 0.35 shows (int)350.0 = 350.
						hint = String.format(Game.getStringById("sellHint"), (int)(mSelectedBuilding.baseCost() * mSellRate));
					}
					MainScene.instance().getMyTestPanel().setHintText(hint);
				}
				else {
					if(mSelectedBuilding == null) {
						MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("sellError"));
					}
					else {
						mSelectedBuilding = null;
						MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("sellError"));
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
				if(map != null) {
					final Building bld = (Building) map.get("building");
					final boolean isPlaced = map.containsKey("placed");
					
					if (bld != null && bld.getEnchants().size() > 0) {

						if (!sIsAlertShowed) {
							sIsAlertShowed = true;
							// The counter is written here with the value 1; nothing in this class
							// reads it back.
							GameCounters.instance().setValue(1L, "sellBldWithEnchantAlertAlreadyShowed");
							String title = Game.getStringById(R.string.warningTitleText);
							String msg = Game.getStringById(R.string.sell_building_with_enchant_alert);
							String yesBtnText = Game.getStringById(R.string.buttonYesText);
							String noBtnText = Game.getStringById(R.string.buttonNoText);
							AlertLayer.showAlert(title, msg, yesBtnText, new AlertLayer.OnClickListener() {
								@Override
								public void onClick() {
									// Yes sells only when the notification was a placement; for
									// other enchanted notifications the warning is all that
									// happens.
									if (isPlaced) {
										onBuildingSelected(bld);
									}
									sIsAlertShowed = false;
								}
							}, noBtnText, new AlertLayer.OnClickListener() {
								@Override
								public void onClick() {
									// No only clears map marks, which leaves the observer
									// subscribed so a later placement still reaches this handler.
									ServiceLocator.getMap().unmarkAllObjects();
									sIsAlertShowed = false;
								}
							});
						}
					} else {
						// Buildings without enchantments go straight to the sale on placement,
						// just as in the other selection-based bonuses.
						if (isPlaced) {
							onBuildingSelected(bld);
						}
					}
				}
			}
		};
    	NotificationCenter.defaultCenter().addObserver(mObserver);
    	
    	// The observer is already registered when this queued task posts "ActionSelectBuilding",
    	// so no selection reply is lost.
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
