/*
 * Carries out the player's actions on buildings on an island map and keeps the wallet, the user
 * profile and the achievement counters in step with each action. Most actions pair a check method
 * with a perform method. The check (canUpgrade, canSpeedup, canRepair, checkBuildRequirements and
 * the like) shows a dialog on failure and returns false. The perform method then charges through
 * the EnergyState wallet or the profile, grants experience, and ends by raising counters, EventBus
 * notifications, pursuit points and bonus effects. updateCounters raises the count_now keys that
 * updateCurrentCounters lowers. A collect-all run sets collectMode and sums each building's gains
 * into the collected fields, and collectAllByMode reports those fields afterwards.
 */
package com.garsanex.android.island.building2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterManager;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.ShortPoint;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.contracts.Contract;
import com.garsanex.android.island.dialogs.BuildingWindow;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.player.EnergyState;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.services.ServerStore;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.StateStore;
import com.garsanex.android.island.social.SocialSharing;
import com.garsanex.android.island.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * One instance acts on many buildings. The collect totals, collectMode and skipLimit are shared by
 * every call made on it, so a collect-all run and single collects see the same fields.
 */
public class BuildingActions {
	/**
	 * The map supplies tile counts, tile indexes, pursuit icons and the collect-all walk. The
	 * EnergyState is used as the wallet for bucks, staff and energy.
	 */
	public BuildingActions(IslandMap map, EnergyState state) {
		this.island = map;
		this.wallet = state;
	}
	
	/**
	 * Starts construction of a placed building. It charges the price, grants build experience,
	 * reserves staff, takes negative energy use, removes the blueprint and sets state 1. When
	 * building_data is passed, its money1, money2 and resources are used as they stand. Otherwise
	 * the building's rounded prices and its own resources are used, and the economy discount is
	 * applied.
	 */
	public void buildBuilding(Building building, boolean decorative, HashMap<String, Object> building_data) {
		// Only states 0 and 9 can be built. Any other state returns before anything is charged or
		// counted.
		if(building.getState() != 0 && building.getState() != 9)
			return;
		int cost_b, cost_p;
		if(building_data != null) {
			cost_b = CommonUtils.toInt(building_data.get("money1"));
			cost_p = CommonUtils.toInt(building_data.get("money2"));
		}
		else {
			cost_b = building.getMoney1Rounded();
			cost_p = building.getMoney2Rounded();
		}
		int exp = building.getRewardExp();
		int staff = building.getStaffUse();
		int energy = building.getEnergyUse();

		// The buff counts are read as percentages. For example, counts of 10 and 20 give 0.1 and
		// 0.2, so a base of 100 exp becomes 100 + 100 * 0.3 = 130. The compound assignment
		// truncates the float result back to an int.
		float expBonusAddAndBuild = (float)ServiceLocator.getServerStore().readCount("global_increase_exp_for_build_and_upgrade_buff") / 100;
		float expBonusBuild = (float)ServiceLocator.getServerStore().readCount("global_increase_exp_for_build_buff") / 100;
		if (expBonusAddAndBuild > 0 || expBonusBuild > 0) {
			exp += exp * (expBonusAddAndBuild + expBonusBuild);
		}

		// While this quest step is active for this object, each build start raises the quest's
		// per-object base counter.
		if(ServiceLocator.getAchievementTracker().isQuestStepActive("quest_between_tutor_and_7lvl_1", "building_base", building.getObjectId()))
			AchievementManager.getInstance().increaseCounter(1L, "counter_elena_quest_" + building.getObjectId() + "_base");

        // The resource map comes from the same source as the prices. spendResources below is given
        // this map, and only for a charged build.
        HashMap<String, Object> resources = (building_data == null) ? building.getResources2() : (HashMap<String, Object>) building_data.get("resources");
		if( building_data == null ) {
			ServerStore store = ServiceLocator.getServerStore();
			// economyBonus is read as a percent discount. A value of 20 gives a factor of 0.8, so
			// a price of 1000 becomes 800 after rounding. The discount is applied only when the
			// building's own prices are used.
			float bonusEconomy = 1.0f - (float)store.findRecordIndex("economyBonus", null) / 100;
			// The economyBonus entry is written with null only for a real purchase: not a present,
			// with some non-zero price, and not decorative. The discount factor has already been
			// read above.
			if(!building.isPresent() && (cost_b > 0 || cost_p > 0) && !decorative)
				store.putValue("economyBonus", null);
			cost_b = Math.round(cost_b * bonusEconomy);
			cost_p = Math.round(cost_p * bonusEconomy);
		}

		// Presents skip both payment and experience. State 9 and decorative buildings still get
		// experience but are not charged.
		if(!building.isPresent()) {
			if(building.getState() != 9) {
				if(!decorative) {
					// Prices are positive, so they are passed negated. spendPiastres takes signed
					// amounts across this class: it is called with a negative amount to charge
					// here, and with a positive amount to pay out in collect and addReward.
					wallet.addBucks(-cost_b);
					if(cost_p != 0) {
						ServiceLocator.getUserProfile().spendPiastres(-cost_p);
						EventLogger.getInstance().logEvent("egi", "type", "building", "cost", cost_p, "itemId", building.getObjectId());
					}
					ServiceLocator.getUserProfile().spendResources(resources);
				}
			}
			ServiceLocator.getUserProfile().addExp(exp);
			building.applyToField(0, 0, exp, null);
		}
		// Staff is reserved for every build that gets past the state check, presents included.
		// destroyBuilding and collectProfit return it with the opposite sign.
		wallet.addUsedStaff(staff);
		
		String blueprint = building.getBlueprint();
		if(blueprint != null)
			ServiceLocator.getUserProfile().getBlueprints().removeBlueprint(blueprint);

		// Only a negative energy use is applied here. Positive electricity use is handled
		// separately, in onBuildingBuilt.
		if(energy < 0)
			wallet.addEnergy(energy);

		// Listeners and the sound run before the state changes to 1. The controller update after
		// that sees the building already under construction.
		EventBus.getInstance().notifyListeners("ActionBuildingBuy", null, building);
		SoundManager.playEffect(R.raw.object_installation);
		building.setState(1);
		ServiceLocator.getGameController().update();
		// A footprint type that the map does not allow only triggers the no-place notification.
		// The build itself has already been committed and charged.
		if(!island.isTypeAllowed(building.getFootprint()))
			EventBus.getInstance().notifyListeners("NotifyMapNoPlace", null, building.getFootprint());
		ServiceLocator.getGameController().clearEffects();

		logChestPursuitBuilt(building);
	}

	/**
	 * Runs when construction completes. It charges positive electricity use and finishes the
	 * building. updateCounters then counts it as both built and present. After that come
	 * achievement counters keyed by group, tag, object id and the getTileCount()+1 suffix,
	 * followed by events, social posts, pursuit points and the build bonus effect.
	 */
	public void onBuildingBuilt(Building building) {
		int energy = building.getElectricityUse();
		if ( energy > 0 ) {
			wallet.addUsedEnergy(energy);
		}

		building.finishBuilding();
		
		// With true, updateCounters also raises the lifetime count_build and count_total keys.
		// hasPrevBuilding and checkBuildRequirements later read those keys.
		updateCounters(building, true);

		ArrayList<String> groups = building.getGroup();
		if(groups != null) {
			for(String group : groups) {
				AchievementManager.getInstance().increaseCounter(1L, "count_" + group + "_building");
				// Keys carry getTileCount()+1 as a one-based suffix. For example, a tile count of
				// 0 and a group of park give count_park_building_1.
				AchievementManager.getInstance().increaseCounter(1L, "count_" + group + "_building_" + String.valueOf(island.getTileCount() + 1));
			}
		}
		
		if(building.hasBuildingTag()) {
			AchievementManager.getInstance().increaseCounter(1L, "count_build_building");
			AchievementManager.getInstance().increaseCounter(1L, "count_build_building_" + String.valueOf(island.getTileCount() + 1));
			if(building.hasBlueprint()) {
				AchievementManager.getInstance().increaseCounter(1L, "count_blueprint_buildings");
				AchievementManager.getInstance().increaseCounter(1L, "count_blueprint_buildings_" + String.valueOf(island.getTileCount() + 1));
			}
		}
		
		// With a tile count of 1 and a footprint of 4, the key is count_build_on_2_4.
		AchievementManager.getInstance().increaseCounter(1L, "count_build_on_" + String.valueOf(island.getTileCount() + 1) + "_" + String.valueOf(building.getFootprint()));

		if(building.isPaidBuilding())
			AchievementManager.getInstance().increaseCounter(1L, "count_build_game");
		if(building.isMoneyBuilding())
			AchievementManager.getInstance().increaseCounter(1L, "count_build_gold");
		if(building.isPlant()) {
			AchievementManager.getInstance().increaseCounter(1L, "count_build_plant");
			AchievementManager.getInstance().increaseCounter(1L, "count_build_plant_" + String.valueOf(island.getTileCount() + 1));
		}
		if(building.isMonument())
			AchievementManager.getInstance().increaseCounter(1L, "count_build_monument");
		if(building.getProfit() > 0)
			CounterManager.getInstance().add(1L, "count_pay_building");
		
		// The decorate counters are raised only for monuments or presents that belong to groups.
		// The same groups were already counted as buildings above.
		if( groups != null && (building.isMonument() || building.isPresent()) ) {
			for(String group : groups) {
				AchievementManager.getInstance().increaseCounter(1L, "count_" + group + "_decorate");
				AchievementManager.getInstance().increaseCounter(1L, "count_" + group + "_decorate_" + String.valueOf(island.getTileCount() + 1));
			}
		}
		
		// This check reads the map controller's tile count, not the island field's, and requires
		// it to be exactly 1.
		if(building.getObjectId().equals("india_hotel") && ServiceLocator.getMapController().getTileCount() == 1)
			AchievementManager.getInstance().increaseCounter(1L, "count_build_total_india_hotel2");
		
		if (building.getObjectId().equals("present_smallpool_1"))
			AchievementManager.getInstance().increaseCounter(1L, "count_build_total_present_smallpool_1");
		
		if(ServiceLocator.getAchievementTracker().isQuestStepActive("quest_between_tutor_and_7lvl_3", "after_quest_start", building.getObjectId()))
			AchievementManager.getInstance().setCounter(1L, "counter_elena_quest_build_" + building.getObjectId());

		countSpecialBuildings(building.getObjectId());

		EventBus.getInstance().notifyListeners("NotifyBuildingBuilt", null, building);

		// Plants are never shared to social networks. Every other finished building posts to both.
		if(!building.isPlant()) {
			SocialSharing.postFacebookNewBuilding(building.getObjectId());
			SocialSharing.postTwitterNewBuilding(building.getObjectId());
		}

		if (building.getObjectId().equals("craft_building")) {
			AchievementManager.getInstance().setCounter(1L, "craft_building_build_after_168");
		}

		// handleStelaBuilt swallows its own exceptions, so the pursuit points and bonus effect
		// below still run.
		handleStelaBuilt(building.getObjectId());

		// Action code 3 selects the entries whose action is build in awardPursuitPoints.
		awardPursuitPoints(building, 3);
		playBuildEffect(building);

		ServiceLocator.getGameController().clearEffects();
	}

	/**
	 * Advances the game controller only for pvp_stela. Any exception is printed and dropped, so
	 * the rest of onBuildingBuilt still completes.
	 */
	private void handleStelaBuilt(String objectId) {
		if(objectId.equals("pvp_stela")) {
			try {
				ServiceLocator.getGameController().advanceTick();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * setCounter marks one-off completion flags at 1, so repeated builds leave them at 1.
	 * count_complete_event is incremented, so several event buildings add up. The two VD buildings
	 * do both.
	 */
	private void countSpecialBuildings(String objectId) {
		if(objectId.equals("tg_building_big_turkey")) {
			AchievementManager.getInstance().setCounter(1L, "count_tg_completed");
		}
		if (objectId.equals("xmas_castle_2") || objectId.equals("xmas_fortress")) {
			AchievementManager.getInstance().setCounter(1L, "count_xmas_completed");
		}
		if (objectId.equals("VD_castle_13")) {
			AchievementManager.getInstance().setCounter(1L, "count_total_VD_castle_13");
			AchievementManager.getInstance().increaseCounter(1L, "count_complete_event");
		}
		if (objectId.equals("VD_hotel_married_14")) {
			AchievementManager.getInstance().setCounter(1L, "count_total_VD_hotel_married_14");
			AchievementManager.getInstance().increaseCounter(1L, "count_complete_event");
		}
		if (objectId.equals("easter_palace")) {
			AchievementManager.getInstance().increaseCounter(1L, "count_complete_event");
		}
		if (objectId.equals("spacestation")) {
			AchievementManager.getInstance().increaseCounter(1L, "count_complete_event");
		}
		if (objectId.equals("dino_park")) {
			AchievementManager.getInstance().increaseCounter(1L, "count_complete_event");
		}
		if (objectId.equals("birthday_tigertrampoline")) {
			AchievementManager.getInstance().increaseCounter(1L, "count_complete_event");
		}
	}
	
    /**
     * Returns false without a dialog when the building does not need enchanting. It returns false
     * with the bucks dialog when the building's priority exceeds the counter value, and true
     * otherwise. sellBuilding uses it as its first gate.
     */
    public boolean checkEnergy(Building building) {
    	if( !building.needsEnchant() )
    		return false;
    	if( building.getPriority() > ServiceLocator.getCounter().getValue() ) {
    		WindowUtils.showNotEnoughMoneyDialog(0);
    		return false;
    	}
    	return true;
    }

    /**
     * Gives back positive electricity use with a negative addUsedEnergy, the reverse of
     * onBuildingBuilt. It then plays the teardown sound and starts destruction.
     */
    public void demolish(Building building) {
    	int energyUse = building.getElectricityUse();
    	if( energyUse > 0 )
    		wallet.addUsedEnergy(-energyUse);
    	SoundManager.playEffect(R.raw.object_pulling_down);
    	building.startDestroying();
    }

    /**
     * Refuses when removing this building's electricity would drop used energy below the energy
     * limit. For example, used 50, use 20 and limit 40 give 30 < 40, so the warning shows and
     * false is returned. Buildings with zero or negative electricity use always pass.
     */
    public boolean canBuildWithEnergy(Building building) {
    	int energy = building.getElectricityUse();
    	boolean warning = (energy > 0) && ((wallet.getUsedEnergy() - energy) < wallet.getEnergyLimit());
    	if(warning) {
    		Context context = org.cocos2d.h.c.h().b();
    		MessageDialog.show(
    				context.getString(R.string.warningTitleText),
    				context.getString(R.string.notEnoughEnergyAfterDemolition),
    				context.getString(R.string.buttonCloseText),
    				null);
    	}
    	return !warning;
    }

    /**
     * Both checks must pass. The building's priority is then charged through addBucks(-reward) and
     * recorded as the destroy money before demolish releases energy and starts destruction.
     */
    public void sellBuilding(Building building) {
    	if (!checkEnergy(building) || !canBuildWithEnergy(building))
    		return;

    	int reward = building.getPriority();
    	wallet.addBucks(-reward);
    	building.setDestroyMoneyPaid(reward);
    	demolish(building);
    }

    /**
     * Type 0 adds bucks, type 1 adds piastres through the signed spendPiastres, and type 2 adds
     * experience. Any other type does nothing. rollRandomEvent only passes type 0.
     */
    private void addReward(int type, int count) {
    	switch(type) {
    	case 0: wallet.addBucks(count); break;
    	case 1: ServiceLocator.getUserProfile().spendPiastres(count); break;
    	case 2: ServiceLocator.getUserProfile().addExp(count); break;
    	default:
    	}
    }

	/**
	 * May pay a random bucks bonus after a collect (0), a repair (1) or a destroy (2). Each action
	 * has a list of experience thresholds, and an achievement counter holds the index of the next
	 * unused threshold. Once the player's exp passes that threshold, the bonus fires with the
	 * action's probability and the index moves forward. When the list is used up, the
	 * dropProbAfterExpEnd setting gives the chance instead.
	 */
	private void rollRandomEvent(Building building, int action) {
        // Buildings with footprint bit 4 set, and buildings paid with piastres, never roll.
        if( (building.getFootprint() & 4) != 0 )
            return;
        if(building.isPaidWithPiastres()) {
        	return;
        }

        ArrayList<Integer> table = null;

    	float probability = 0.0f;
    	int reward = 0;
    	String icon = null;
    	String counter = null, counterExp = null;

    	switch(action) {
		case 0: {
			table = ServiceLocator.getUserProfile().getTimedList();
			probability = 0.75f;
            // The reward is a random multiple of profit, rounded to tens. A factor of 1.5 on a
            // profit of 120 gives 180 / 10 = 18, then 18 * 10 = 180.
            reward = Math.round(CommonUtils.randomFloat(1.f, 2.3f) * building.getProfit() / 10) * 10;
			icon = "Collect";
            counter = "counter_random_event_collect";
            counterExp = "last_exp_random_event_collect";
			break;
		}
    	case 1: {
    		table = ServiceLocator.getUserProfile().getRepairList();
			probability = 0.75f;
    		reward = Math.round(CommonUtils.randomFloat(2.f, 3.3f) * building.getRepairCost() / 10) * 10;
    		icon = "Repair";
            counter = "counter_random_event_repair";
            counterExp = "last_exp_random_event_repair";
    		break;
    	}
    	case 2: {
    		reward = Math.round(CommonUtils.randomFloat(2.f, 3.3f) * building.getPriority() / 10) * 10;
    		// A destroy sets probability 0, so the check below returns before the null table would
    		// be read.
    		probability = 0.0f;
    		icon = "Destroy";
    		counter = "counterRandomEventDestroy";
    		table = null;
    		counterExp = "last_exp_random_event_destroy";
    		break;
    	}
    	default:
    		return;
    	}

    	// A zero reward, for example from a profit under about 5, also ends the roll with nothing
    	// paid.
    	if(probability <= 0.f || reward <= 0)
    		return;

    	// The counter value is the index into the threshold list. An index at or past the end
    	// sends the roll to the fallback branch.
    	int current_index = (int) AchievementManager.getInstance().getCounter(counter);
		if (current_index < table.size()) {
			int level = table.get(current_index);

			// The random draw and the exp threshold must both pass. For example, with the list
			// [100, 500, 2000], index 0 and exp 700, the threshold is 100, so any draw under 0.75
			// pays.
			if (CommonUtils.randomFloat(0.f, 1.f) < probability && ServiceLocator.getUserProfile().getExp() > level) {
				addReward(0, reward);

				int new_index;
				// After the last threshold, the index is set to the list size, so later rolls use
				// the fallback chance. Otherwise the new index comes from findInsertIndex on the
				// current exp.
				if (current_index >= table.size() - 1)
					new_index = table.size();
				else new_index = CollectionUtils.findInsertIndex(table, ServiceLocator.getUserProfile().getExp());

				AchievementManager.getInstance().setCounter(new_index, counter);
				// The player's exp at the moment of the reward is stored next to the index.
				AchievementManager.getInstance().setCounter(ServiceLocator.getUserProfile().getExp(), counterExp);

				WindowUtils.showBonus(icon, reward, 0);

				int countBuckets = ((Integer)ServiceLocator.getValueProvider().getValue("piastresExchangeRate")) * 0 + reward;
				AchievementManager.getInstance().increaseCounter(countBuckets, "counter_collected_bonuses");
			}
		} else {
			// If reading or converting the setting fails, the exception is swallowed and no bonus
			// is paid for that roll.
			try {
				float prob_after_xp_end = CommonUtils.toFloat(ServiceLocator.getSettingsReader().getSetting("dropProbAfterExpEnd"));

				if (CommonUtils.randomFloat(0.f, 1.f) < prob_after_xp_end) {
					addReward(0, reward);
					WindowUtils.showBonus(icon, reward, 0);
					int countBuckets = ((Integer)ServiceLocator.getValueProvider().getValue("piastresExchangeRate")) * 0 + reward;
					AchievementManager.getInstance().increaseCounter(countBuckets, "counter_collected_bonuses");
				}
			} catch (Exception ignored) {

			}
		}
	}

	/**
	 * Pays out a share of the building's money1 price and takes the building out of the live
	 * counters. Staff is returned, negative energy use is given back and the electricity value is
	 * passed negated to setMaxCount. The income is earn times money1, truncated: earn 0.5 on 1000
	 * gives 500. finishDestroy then lowers the count_now keys and the luxury level.
	 */
	public void collectProfit(Building building, double earn) {
		// The same energy-limit check as selling applies. A refusal shows the dialog and leaves
		// everything unchanged.
		if(!canBuildWithEnergy(building)) return;
		int staff = building.getStaffUse();
		int energy = building.getEnergyUse();
		int powerBack = building.getElectricityUse();
		if(powerBack > 0)
			ServiceLocator.getCounter().setMaxCount(-powerBack);
		wallet.addUsedStaff(-staff);
		if(energy < 0)
			wallet.addEnergy(-energy);
		int income = (int)(earn * building.getMoney1());
		ServiceLocator.getUserProfile().spendBucks(income);
		building.applyToField(income, 0, 0, null);
		ServiceLocator.getServerStore().putValue("profitBonus", building);
		finishDestroy(building);
        building.setStateStartTime();
		building.setHighlighted(true);
		ServiceLocator.getGameController().clearEffects();
	}

	/**
	 * Removes a building from play. Staff and negative energy use are returned first. A
	 * non-present building also grants clean experience, rolls the destroy event and pursuit
	 * points, releases its enchant counters and shows the destroy effect. Every building then goes
	 * through finishDestroy and the destroy counters.
	 */
	public void destroyBuilding(Building building) {
		int staff = building.getStaffUse();
		int energy = building.getEnergyUse();
		wallet.addUsedStaff(-staff);
		if(energy < 0)
			wallet.addEnergy(-energy);
		if(!building.isPresent()) {
			int exp = building.getCleanExp();
			ServiceLocator.getUserProfile().addExp(exp);
			building.applyToField(0, 0, exp, null);
			// Action 2 has probability 0 in rollRandomEvent, so this call returns without paying.
			rollRandomEvent(building, 2);
			awardPursuitPoints(building, 2);
			ServiceLocator.getServerStore().putValue("profitBonus", building);

			// Each enchant name's _count_now counter is lowered by one before the state store
			// restores the building's enchant state.
			if(building.getEnchantNames().size() > 0) {
				ArrayList<String> enchantNames = building.getEnchantNames();
				for(String name : enchantNames) {
					AchievementManager.getInstance().increaseCounter(-1L, name + "_count_now");
				}
				ServiceLocator.getStateStore().restore(building);
			}
			playDestroyEffect(building);
		}
		finishDestroy(building);

		AchievementManager.getInstance().increaseCounter(1L, "count_destroy");
		if(building.hasBuildingTag()) {
			AchievementManager.getInstance().increaseCounter(1L, "count_destroy_building");
			AchievementManager.getInstance().increaseCounter(1L, "count_destroy_building_" + String.valueOf(island.getTileCount() + 1));
		}
		ServiceLocator.getGameController().clearEffects();
	}
	
	/**
	 * Always passes true, so the building's total cost is also taken off count_luxury_level.
	 */
	public void finishDestroy(Building building) {
		updateCurrentCounters(building, true);
	}
	
	/**
	 * Lowers every count_now key that updateCounters raised for this building, including the tag,
	 * group and energy variants, each with the getTileCount()+1 suffix where updateCounters uses
	 * one. Each decrement is followed by addToCounter(0, ...) on the same key. Only
	 * count_luxury_level depends on destroyOrCancel.
	 */
	public void updateCurrentCounters(Building building, Boolean destroyOrCancel) {
		if(building.hasBuildingTag()) {
			AchievementManager.getInstance().increaseCounter(-1L, "count_now_buildings_" + String.valueOf(island.getTileCount() + 1) + "_" + String.valueOf(building.getFootprint()));
			AchievementManager.getInstance().increaseCounter(-1L, "count_now_buildings_" + String.valueOf(island.getTileCount() + 1));
		}
		String counter_name = "count_now_" + building.getObjectId();
		AchievementManager.getInstance().increaseCounter(-1L, counter_name);
		AchievementManager.getInstance().addToCounter(0, counter_name);
		String counterNow_Tilecount = "count_now_" + building.getObjectId() + "_" + String.valueOf(island.getTileCount() + 1);
		AchievementManager.getInstance().increaseCounter(-1L, counterNow_Tilecount);
		AchievementManager.getInstance().addToCounter(0, counterNow_Tilecount);
		
		ArrayList<String> groups = building.getGroup();
		if(groups != null) {
			for(String group : groups) {
				AchievementManager.getInstance().increaseCounter(-1L, "count_now_group_" + group);
				AchievementManager.getInstance().addToCounter(0, "count_now_group_" + group);
				AchievementManager.getInstance().increaseCounter(-1L, "count_now_group_" + group + "_" + String.valueOf(island.getTileCount() + 1));
				AchievementManager.getInstance().addToCounter(0, "count_now_group_" + group + "_" + String.valueOf(island.getTileCount() + 1));
			}
		}

		if(building.getEnergyUse() > 0) {
			String counter_name_for_energy = "count_now_energy_" + building.getObjectId();
			AchievementManager.getInstance().increaseCounter(-1L, counter_name_for_energy);
			AchievementManager.getInstance().addToCounter(0, counter_name_for_energy);
			AchievementManager.getInstance().increaseCounter(-1L, counter_name_for_energy + "_" + String.valueOf(island.getTileCount() + 1));
			AchievementManager.getInstance().addToCounter(0, counter_name_for_energy + "_" + String.valueOf(island.getTileCount() + 1));
		}
		building.afterStop();

		// Sends the same Notify_count_now_<id> event that updateCounters and onRelocated send, so
		// listeners for that object see the change.
		EventBus.getInstance().notifyListeners("Notify_" + counter_name, null, null);

		if(destroyOrCancel)
			AchievementManager.getInstance().increaseCounter(-building.getTotalCost(), "count_luxury_level");

		// The building's bonuses go through updateBatch here and through saveBatch in
		// updateCounters.
		ServiceLocator.getServerStore().updateBatch(building.getBonuses());
	}
	
	/**
	 * With buildOrRestore true, the lifetime count_build and count_total keys are raised as well.
	 * The count_now keys, luxury level, start hook and bonus save run on every call. For example,
	 * object hotel with a tile count of 0 raises count_now_hotel and count_now_hotel_1.
	 */
	public void updateCounters(Building building, boolean buildOrRestore) {

		if( buildOrRestore )
		{
			AchievementManager.getInstance().increaseCounter(1L, "count_build");

			String counter_name = "count_total_" + building.getObjectId();
			AchievementManager.getInstance().increaseCounter(1L, counter_name);
			AchievementManager.getInstance().increaseCounter(1L, "count_total_" + building.getObjectId() + "_" + String.valueOf(island.getTileCount() + 1));

			if(building.getEnergyUse() > 0) {
				AchievementManager.getInstance().increaseCounter(1L, "count_total_energy_buildings");
				AchievementManager.getInstance().increaseCounter(1L, "count_total_energy_buildings_" + String.valueOf(island.getTileCount() + 1));
			}
			ArrayList<String> groups = building.getGroup();
			if(groups != null) {
				for(String group : groups) {
					AchievementManager.getInstance().increaseCounter(1L, "count_total_group_" + group);
					AchievementManager.getInstance().increaseCounter(1L, "count_total_group_" + group + "_" + String.valueOf(island.getTileCount() + 1));
				}
			}
		}
		// The luxury level grows by the building's total cost here, and finishDestroy takes the
		// same amount off.
		AchievementManager.getInstance().increaseCounter(building.getTotalCost(), "count_luxury_level");
		if(building.hasBuildingTag()) {
			AchievementManager.getInstance().increaseCounter(1L, "count_now_buildings_" + String.valueOf(island.getTileCount() + 1));
			AchievementManager.getInstance().increaseCounter(1L, "count_now_buildings_" + String.valueOf(island.getTileCount() + 1) + "_" + String.valueOf(building.getFootprint()));
		}
		
		String counter_name = "count_now_" + building.getObjectId();
		AchievementManager.getInstance().increaseCounter(1L, counter_name);
		String counter_name_for_tile = "count_now_" + building.getObjectId() + "_" + String.valueOf(island.getTileCount() + 1);
		AchievementManager.getInstance().increaseCounter(1L, counter_name_for_tile);

		if(building.getEnergyUse() > 0) {
			String counter_name_for_energy = "count_now_energy_" + building.getObjectId();
			AchievementManager.getInstance().increaseCounter(1L, counter_name_for_energy);
			AchievementManager.getInstance().increaseCounter(1L, counter_name_for_energy + "_" + String.valueOf(island.getTileCount() + 1));
		}
		ArrayList<String> groups = building.getGroup();
		if(groups != null) {
			for(String group : groups) {
				AchievementManager.getInstance().increaseCounter(1L, "count_now_group_" + group);
				AchievementManager.getInstance().increaseCounter(1L, "count_now_group_" + group + "_" + String.valueOf(island.getTileCount() + 1));
			}
		}

        building.afterStart();
		EventBus.getInstance().notifyListeners("Notify_" + counter_name, null, null);
        ServiceLocator.getServerStore().saveBatch(building.getBonuses());
	}

	/**
	 * Only state 5 can be cancelled. Positive electricity use is added to used energy, half of
	 * getSpentMoney() is added back as bucks, and the state is reset. Other states are ignored.
	 */
	public void cancelBuilding(Building building) {
		int state = building.getState();
		if (state == 5)
		{
			int energy = building.getElectricityUse();
			if(energy > 0)
			{
				wallet.addUsedEnergy(energy);
			}
			wallet.addBucks(building.getSpentMoney() / 2L);
			building.resetState();
		}
	}

	/**
	 * Picks entry n of the upgrade-resource list, which holds one list per upgrade level. It
	 * returns null when the building has no list.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<Object> getBuildingList(Building building, int n) {
		ArrayList<Object> list = building.getUpgradeResources();
		return (list != null) ? (ArrayList<Object>)list.get(n) : null;
	}

	/**
	 * Without upgrade resources, only the upgrade cost is compared with the counter value, and the
	 * bucks dialog shows on a shortfall. With resources, every item in the current level's list is
	 * compared with the player's bucks, piastres or named resource. Any shortfall makes the result
	 * false without a dialog, but the loop still checks every item.
	 */
	public boolean canUpgrade(Building building)
	{
		boolean result = false;
		if (building.canUpgrade())
		{
			if (!building.hasUpgradeResources())
			{
				int price = building.getUpgradeCost();
				if (price > ServiceLocator.getCounter().getValue())
					WindowUtils.showNotEnoughMoneyDialog(0);
				else result = true;
			}
			else
			{
				result = true;
				for (HashMap<String, Object> itemdata : (ArrayList<HashMap<String, Object>>) (ArrayList) getBuildingList(building, building.getUpgradeLevel()))
				{
					String type = (String)itemdata.get("type");

					long price = CommonUtils.toLong(itemdata.get("count"));

					long self;
					// The type money1 is compared with bucks and money2 with piastres. Any other
					// type is treated as a resource name.
					if(type.equals("money1"))	self = ServiceLocator.getUserProfile().getBucks();
					else if(type.equals("money2"))	self = ServiceLocator.getUserProfile().getPiastres();
					else self = ServiceLocator.getUserProfile().getResources().getResourceCount(type);
					if (price > self) result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Grants upgrade experience raised by the build-and-upgrade buff. For example, 200 exp with a
	 * buff of 25 gives 200 + 50 = 250. It then sets state 4 and status 3 and shows the gain on the
	 * field.
	 */
	public void applyUpgradeReward(Building building) {
		int exp = building.getExpBonus();
		float expBonusAddAndBuild = (float)ServiceLocator.getServerStore().readCount("global_increase_exp_for_build_and_upgrade_buff") / 100;

		if (expBonusAddAndBuild > 0) {
			exp += exp * (expBonusAddAndBuild);
		}

		ServiceLocator.getUserProfile().addExp(exp);

		SoundManager.playEffect(R.raw.upgrade);
		building.setState(4);
		building.setStatus(3);
		building.applyToField(0, 0, exp, null);
	}

	public void upgrade(Building building)
	{
		performUpgrade(building, true);
	}
	
	/**
	 * Starts an upgrade once canUpgrade passes. When needCheckCost is false, nothing is charged
	 * but the affordability check still runs. The resource path removes each listed item and also
	 * charges the upgrade cost in bucks. The NotifyBuildingUpgrade event carries false here and
	 * true from onUpgraded, which tells start apart from finish.
	 */
	public void performUpgrade(Building building, boolean needCheckCost)
	{
		if(canUpgrade(building))
		{
			if(needCheckCost) {
				if (!building.hasUpgradeResources()) {
					int price = building.getUpgradeCost();
					wallet.addBucks(-price);
				} else {
					for (HashMap<String, Object> item_data : (ArrayList<HashMap<String, Object>>) building.getUpgradeResources().get(building.getUpgradeLevel())) {
						String type = (String) item_data.get("type");
						int value = CommonUtils.toInt(item_data.get("count"));
						ServiceLocator.getUserProfile().getResources().removeResource(type, value);
					}
					int price = building.getUpgradeCost();
					wallet.addBucks(-price);
				}
			}
			applyUpgradeReward(building);
			playUpgradeEffect(building);
			EventBus.getInstance().notifyListeners("NotifyBuildingUpgrade", new Boolean(false), building);
		}
	}
	
	/**
	 * Completes an upgrade. Positive upgrade energy is added to used energy, and the luxury level
	 * grows by the upgrade cost read before building.upgrade() runs. Then come the special
	 * counters, the hotdog tutorial step, pursuit points, the level-up effect, the finish event
	 * and social posts.
	 */
	public void onUpgraded(Building building)
	{
		int energy = building.getUpgradeEnergyWithBonus();
		if(energy > 0)
			wallet.addUsedEnergy(energy);

        AchievementManager.getInstance().increaseCounter(building.getUpgradeCost(), "count_luxury_level");
		building.upgrade();
		if(building.getObjectId().equals("hotdog"))
		{
			AchievementManager.getInstance().increaseCounter(1L, "count_hotdog_upgrade");
			// During the tutorial, a hotdog upgrade finished while step 4 is current advances the
			// tutorial.
			if( !TutorialManager.getInstance().isOver() && TutorialManager.getInstance().getCurrentStepId() == 4)
				TutorialManager.getInstance().advanceStep();
		}
		if (building.hasAchiForSpecialLvl()) {
			if (building.getUpgradeLevel() == building.getAchiForSpecialLvl())
				AchievementManager.getInstance().increaseCounter(1L, "count_" + building.getObjectId() + "_upgrade_level");
		}
		// The level checks below read getUpgradeLevel after upgrade() has run. Level 5 counts as a
		// perfect upgrade for every object except admin and craft_building.
		if (!building.getObjectId().equals("admin") && !building.getObjectId().equals("craft_building")) {
			if (building.getUpgradeLevel() == 5) {
				AchievementManager.getInstance().increaseCounter(1L, "count_" + building.getObjectId() + "_perfect_upgrade");
				AchievementManager.getInstance().increaseCounter(1L, "count_perfect_upgrade");
			}
		}
		
		if(ServiceLocator.getAchievementTracker().isQuestStepActive("quest_between_tutor_and_7lvl_2", "building_upgrade", building.getObjectId()))
			AchievementManager.getInstance().setCounter(1L, "counter_elena_quest_" + building.getObjectId() + "_upgrade_building");

		if(!building.getObjectId().equals("admin"))
		{
			if(building.getProfit() > 0)
				AchievementManager.getInstance().increaseCounter(1L, "count_simple_upgrade");
		}

		awardPursuitPoints(building, 4);

		playLevelUpEffect(building);
		EventBus.getInstance().notifyListeners("NotifyBuildingUpgrade", new Boolean(true), building);

		SocialSharing.postFacebookBuildingUpgrade(building.getObjectId(), String.valueOf(building.getUpgradeLevel()));
		SocialSharing.postTwitterBuildingUpgrade(building.getObjectId());
	}
	
	public boolean isBuildFinished(Building building) {
		return building.isActiveState();
	}
	
	/**
	 * The building must be in its active state, and the player must hold at least getSpeedTier
	 * piastres. Each failure shows its own dialog.
	 */
	public boolean canInstantSpeedup(Building building) {
		if(!building.isActiveState())
		{
			WindowUtils.showCantCompleteError();
			return false;
		}
		else if(ServiceLocator.getUserProfile().getPiastres() < building.getSpeedTier())
		{
			WindowUtils.showNotEnoughMoneyDialog(1);
			return false;
		}
		return true;
	}

	/**
	 * Same state check, but the bucks speed-up cost is compared with the counter value.
	 */
	public boolean canSpeedup(Building building) {
		if(!building.isActiveState())
		{
			WindowUtils.showCantCompleteError();
			return false;
		}
		else if(building.getSpeedupCost() > ServiceLocator.getCounter().getValue())
		{
			WindowUtils.showNotEnoughMoneyDialog(0);
			return false;
		}
		return true;
	}

	/**
	 * Same state check, using the repair speed-up cost against the counter value.
	 */
	public boolean canFastSpeedup(Building building) {
		if(!building.isActiveState()) {
			WindowUtils.showCantCompleteError();
			return false;
		} else if(building.getRepairSpeedupCost() > ServiceLocator.getCounter().getValue()) {
			WindowUtils.showNotEnoughMoneyDialog(0);
			return false;
		}
		return true;
	}

	public void instantSpeedup(Building building) {
        finishConstruction(building,false);
	}

    /**
     * Finishes a wait for piastres. When free is false, canInstantSpeedup must pass, base-cost
     * experience is granted and skipWait ends the wait. When free is true, only the piastre
     * balance is checked. In both cases getSpeedTier piastres are charged, the action is logged
     * and the speed-up counter is raised.
     */
    public void finishConstruction(Building building, boolean free) {
        // The timeout is refreshed before any check, so it happens even when the speed-up is
        // refused.
        building.updateStateTimeout();
        if(!free) {
            if(!canInstantSpeedup(building))
                return;
            int exp = building.getBaseCost();
            ServiceLocator.getUserProfile().addExp(exp);

            SoundManager.playEffect(R.raw.upgrade);
            building.applyToField(0, 0, exp, null);
        }
        else {
            if (ServiceLocator.getUserProfile().getPiastres() < building.getSpeedTier()) {
                WindowUtils.showNotEnoughMoneyDialog(1);
                return;
            }
        }
        int price = building.getSpeedTier();
        ServiceLocator.getUserProfile().spendPiastres(-price);

        EventLogger.getInstance().logEvent("egi", "type", "action", "itemId", "instantSpeedup", "cost", price);

        if(!free) {
            building.skipWait();
        }
        AchievementManager.getInstance().increaseCounter(1L, "count_instant_speedup");
        // If any contract is tied to this building's unique id, the first one is completed.
        if (ServiceLocator.getPurchaseManager().getContractsByBuilding(String.valueOf(building.getUniqueId())).size() > 0) {
            Contract contract = (Contract) ServiceLocator.getPurchaseManager().getContractsByBuilding(String.valueOf(building.getUniqueId())).get(0);
            contract.complete();
        }
    }

	/**
	 * Pays getSpeedupCost bucks to halve the remaining wait. The player receives the building's
	 * cash-repair value as experience.
	 */
	public void speedupBuild(Building building) {
        building.updateStateTimeout();
		if(canSpeedup(building))
		{
			int price = building.getSpeedupCost();
			wallet.addBucks(-price);
			int exp = building.getCashRepair();
			ServiceLocator.getUserProfile().addExp(exp);

			SoundManager.playEffect(R.raw.upgrade);
			building.payHalf();
			AchievementManager.getInstance().increaseCounter(1L, "count_speedup");
			building.applyToField(0, 0, exp, null);
		}
	}

	/**
	 * Pays the repair speed-up cost in bucks for payQuarter. It shares count_speedup with
	 * speedupBuild.
	 */
	public void speedupUpgrade(Building building) {
        building.updateStateTimeout();
		if(canFastSpeedup(building))
		{
			int price = building.getRepairSpeedupCost();
			wallet.addBucks(-price);
			int exp = building.getExpRepair();
			ServiceLocator.getUserProfile().addExp(exp);

			SoundManager.playEffect(R.raw.upgrade);
			building.payQuarter();
			AchievementManager.getInstance().increaseCounter(1L, "count_speedup");
			building.applyToField(0, 0, exp, null);
		}
	}

	/**
	 * A building that is not broken always gives false. For hotel_atlass in that case, the piastre
	 * dialog also shows when the repair cost exceeds piastres. A broken building passes when its
	 * repair cost fits the counter value.
	 */
	public boolean canRepair(Building building) {
		if(!building.isBroken()) {
			if(building.getObjectId().equals("hotel_atlass")) {
				if(building.getRepairCost() > ServiceLocator.getUserProfile().getPiastres()) {
					WindowUtils.showNotEnoughMoneyDialog(1);
					return false;
				}
			}
			return false;
		}
		if(building.getRepairCost() > ServiceLocator.getCounter().getValue()) {
			WindowUtils.showNotEnoughMoneyDialog(0);
			return false;
		}
		return true;
	}

	/**
	 * Grants a random experience reward and starts the repair. It may also add a wonder resource
	 * and show the repair bonus.
	 */
	public void finishInstall(Building building) {
		int reward = building.getRandomReward();
		ServiceLocator.getUserProfile().addExp(reward);
		SoundManager.playEffect(R.raw.object_installation);
		building.startRepair();
		playWonderBonus(building);
		playRepairEffect(building);
		building.applyToField(0, 0, reward, null);
	}

	/**
	 * Charges the repair cost in bucks only after canRepair passes, then hands over to
	 * finishInstall.
	 */
	public void purchaseBuilding(Building building) {
		if(canRepair(building))
		{
			int cost = building.getRepairCost();
			wallet.addBucks(-cost);
			finishInstall(building);
		}
	}

	/**
	 * Finishes a repair and runs the repair-related rewards: random event action 1, pursuit action
	 * 1 and the repair counters.
	 */
	public void repair(Building building) {
		building.finishRepair();
		rollRandomEvent(building, 1);
		awardPursuitPoints(building, 1);
		AchievementManager.getInstance().increaseCounter(1L, "count_repair");
		AchievementManager.getInstance().increaseCounter(1L, "count_repair_" + String.valueOf(island.getTileCount() + 1));

		if(building.getObjectId().equals("elizabeth_hotel"))
			AchievementManager.getInstance().increaseCounter(1L, "count_repair" + "_elizabeth_hotel");
	}

	/**
	 * collectMode 0, a single collect, and 1, the mode collectAllWithCost uses, defer to
	 * clearSprites. Mode 2 accepts only buildings with a positive profit in state 3. Any other
	 * mode refuses.
	 */
	public boolean isCollectable(Building building) {
		boolean result = true;
		if (collectMode == 0 || collectMode == 1)
			result = building.clearSprites();
		else if (collectMode == 2) {
			if(building.getProfit() <= 0 || building.getState() != 3)
				result = false;
		} else
			result = false;
		return result;
	}

    /**
     * Pays what a building has collected. A piastre building adds piastres. Other buildings add
     * bucks plus any enchant bonus, and can earn precision counters. Experience is then added with
     * its own enchant bonus. Gains go into the collect-all totals, and floating amounts and sound
     * play only outside collect-all. The clearSprites result decides whether random rewards and
     * pursuit points follow.
     */
    public void collect(Building building) {
        if( !isCollectable(building) ) {
            return;
        }

        // A pending flag shows the debuff alert once and is cleared, so the next collect does not
        // repeat it.
        if(ServiceLocator.getUserProfile().getPendingFlag().isPending()) {
            WindowUtils.showDefaultDebuffAlert();
            ServiceLocator.getUserProfile().getPendingFlag().setPending(false);
        }

        Random rand = new Random();
        // One draw is shared by every enchant check below, for both the money and the experience
        // bonuses.
        double val = rand.nextDouble();

        int payment = building.getCollectedAmount();

		int multiplierBucks = 0,
				multiplierPiastres = 0;
        String effectSprite = null;
        boolean random;

        if(building.isPaidWithPiastres()) {
            // A piastre building with nothing to pay returns before any counter, sound or state
            // change.
            if ( payment > 0 ) {
                random = building.clearSprites();
				ServiceLocator.getUserProfile().spendPiastres(payment);
				EventLogger.getInstance().logEvent("egr", "type", "building", "itemId", building.getObjectId(), "cost", -payment);
                addCollected(0, payment, 0);
            } else {
                return;
            }
        } else {
            random = building.clearSprites();
            ServerStore store = ServiceLocator.getServerStore();
            ArrayList<String> enchantNames = building.getEnchantNames();
            // Each enchant with an enchantProfitProbability key assigns its bonus when the draw is
            // within its scale, so the last matching enchant sets the value. For example, a ratio
            // of 0.2 on a payment of 300 gives 60 extra bucks.
            for (String name : enchantNames) {
                if (ServiceLocator.getStateStore().listKeys(name).contains("enchantProfitProbability")) {
                    Number enchantVal = ServiceLocator.getStateStore().getRatio(name, "enchantProfitProbability");
                    if (val <= Double.valueOf(ServiceLocator.getStateStore().getScale(name, "enchantProfitProbability")).doubleValue())
                        multiplierBucks = (int) Math.round(enchantVal.doubleValue() * payment);
                }
            }

			wallet.addBucks(payment + multiplierBucks);
            store.putValue("profitBonus", building);
            addCollected(payment + multiplierBucks, 0, 0);
        }

		if(!building.isPaidWithPiastres()) {
			// With a collect time of 100, an elapsed time within 2 of 100 hits green and one
			// within 2 of 70 hits gold. Either hit sets multiplierPiastres to the build time in
			// seconds. Gold is checked second, so it wins if both match.
			if(Math.abs(building.getElapsedTime() - building.getCollectTime()) < 2) {
				multiplierPiastres = building.getBuildTimeSeconds();
				AchievementManager.getInstance().increaseCounter(multiplierPiastres, "summ_precision_green_buck");
				effectSprite = "snipe_green.png";
			}
			if(Math.abs(building.getElapsedTime() - building.getCollectTime() * 0.7f) < 2) {
				multiplierPiastres = building.getBuildTimeSeconds();
				AchievementManager.getInstance().increaseCounter(multiplierPiastres, "summ_precision_yellow_buck");
				effectSprite = "snipe_gold.png";
			}
		}

        // xmas_tree_3 gives no collect experience and no field text.
        if(!building.getObjectId().equals("xmas_tree_3")) {
            int exp = building.getPayExp();
            StateStore state = ServiceLocator.getStateStore();
            ArrayList<String> enchantNames = building.getEnchantNames();
            // Experience enchants add to each other, unlike the bucks bonus. For example, 50 exp
            // with a matching ratio of 0.1 becomes 55.
            for (String name : enchantNames) {
                if (state.listKeys(name).contains("enchantExpPercentProbability")) {
                    Number val_exp = state.getRatio(name, "enchantExpPercentProbability");
                    if (val <= Double.valueOf(state.getScale(name, "enchantExpPercentProbability")).doubleValue())
                        exp += (int) Math.round(val_exp.doubleValue() * exp);
                }
            }
            ServiceLocator.getUserProfile().addExp(exp);
            addCollected(0, 0, exp);
            // During collect-all the floating amounts are skipped, and collectAllByMode shows the
            // summed totals instead.
            if(!isCollecting()) {
				if (building.isPaidWithPiastres())
					building.applyToFieldArea(0, payment, 0, multiplierBucks, exp, null);
				else
					building.applyToFieldAreaWithMode(payment, 0, multiplierBucks, 0, exp, effectSprite, multiplierPiastres);
            }
        }

		// The first hotdog payment sets the first counter. Later payments fill the second counter
		// only once the hotdog has been upgraded.
		if(building.getObjectId().equals("hotdog")) {
			if(AchievementManager.getInstance().getCounter("count_hotdog_paytimes") == 0)
				AchievementManager.getInstance().increaseCounter(payment, "count_hotdog_paytimes");
			else if(AchievementManager.getInstance().getCounter("count_hotdog_paytimes_2") == 0) {
				if(building.getUpgradeLevel() > 0)
					AchievementManager.getInstance().increaseCounter(payment, "count_hotdog_paytimes_2");
			}

		}
		if(!isCollecting()) {
			SoundManager.playEffect(building.getClickSoundRes());
		}
        building.startCollecting();

		AchievementManager.getInstance().increaseCounter(1L, "count_collect");
		if(building.getObjectId().equals("building_airship"))
			AchievementManager.getInstance().increaseCounter(1L, "count_collect_airship");
		if(!building.isPaidWithPiastres())
			AchievementManager.getInstance().increaseCounter(payment, "summ_collect");

		if(random) {
			rollRandomEvent(building, 0);
			playWonderBonus(building);
			playCollectEffect(building);
			awardPursuitPoints(building, 0);
		}

		// The building's drop map goes through payPrice at the building's position.
		payPrice(building.getDrop(), building.getPosition(), false);
    }

    /**
     * For each chestPursuit event that lists this object, a fresh random float is drawn per
     * matching entry. The entry's points are awarded when its action matches the code and the draw
     * is below its chance. Codes are 0 collect, 1 repair, 2 destroy, 3 build and 4 upgrade. The
     * return value is always false.
     */
    public boolean awardPursuitPoints(Building building, int action) {
		String objectId = building.getObjectId();

		ArrayList<GameEvent> events = ServiceLocator.getItemRepository().getEventsByType("chestPursuit", false);
		if(events != null) {
			for (GameEvent event : events) {
				ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) event.getOptions().get("buildings");

				if(buildings != null) {
					String diamond_icon;
					// A style option selects the icon. For example, style gold gives
					// pursuit_gold.png, and no style gives pursuit_diamond.png.
					if(event.getOptions().containsKey("style"))
						diamond_icon = String.format("pursuit_%s.png", (String) event.getOptions().get("style"));
					else diamond_icon = "pursuit_diamond.png";
					String points_id = (String) event.getOptions().get("points_id");

					for(HashMap<String, Object> b : buildings) {
						if(b.get("name").equals(objectId)) {
							String act = String.valueOf(b.get("action"));
							// The chance is cast to String and parsed. For example, a chance of
							// "0.3" and a draw of 0.25 award the points.
							Double chance = Double.valueOf((String) b.get("chance"));

							float rand = new Random().nextFloat();
							Log.e("", "rand=" + rand + " chance=" + chance);

							switch(action) {
								case 0:
									if(act.equals("collect") && rand < chance) {
										int amount = Integer.parseInt(String.valueOf(b.get("points")));
										island.showPursuitPoints(amount, building.getPosition(), diamond_icon);
										ServiceLocator.getUserProfile().addPursuitPoints(amount, points_id);
									}
									break;
								case 3:
									if(act.equals("build") && rand < chance) {
										int amount = Integer.parseInt(String.valueOf(b.get("points")));
										island.showPursuitPoints(amount, building.getPosition(), diamond_icon);
										ServiceLocator.getUserProfile().addPursuitPoints(amount, points_id);
									}
									break;
								case 4:
									if(act.equals("upgrade") && rand < chance) {
										int amount = Integer.parseInt(String.valueOf(b.get("points")));
										island.showPursuitPoints(amount, building.getPosition(), diamond_icon);
										ServiceLocator.getUserProfile().addPursuitPoints(amount, points_id);
									}
									break;
								case 1:
									if(act.equals("repair") && rand < chance) {
										int amount = Integer.parseInt(String.valueOf(b.get("points")));
										island.showPursuitPoints(amount, building.getPosition(), diamond_icon);
										ServiceLocator.getUserProfile().addPursuitPoints(amount, points_id);
									}

									break;
								case 2:
									if(act.equals("destroy") && rand < chance) {
										int amount = Integer.parseInt(String.valueOf(b.get("points")));
										island.showPursuitPoints(amount, building.getPosition(), diamond_icon);
										ServiceLocator.getUserProfile().addPursuitPoints(amount, points_id);
									}
									break;

							}
						}
					}
				}
			}
		}
        return false;
    }

    /**
     * Applies a price map with the keys money1, money2, exp and resources, each value cast
     * directly to Integer. A null or empty map returns true. If the player lacks the bucks or
     * piastres, the matching dialog shows and false is returned with nothing applied. Otherwise
     * each positive amount is applied with a flying icon, and listed resources are added.
     */
    public boolean payPrice(HashMap<String, Object> price, org.cocos2d.m.d position, boolean force) {
		boolean result = false;
		if(price!= null && price.size() > 0) {
			int bucks =0, piastres = 0, exp = 0;
			HashMap<String, Integer> resources = null;

			if(price.containsKey("money1"))
				bucks = (Integer)price.get("money1");
			if(price.containsKey("money2"))
				piastres = (Integer)price.get("money2");
			if(price.containsKey("exp"))
				exp = (Integer)price.get("exp");
			if(price.containsKey("resources"))
				resources = (HashMap<String, Integer>)price.get("resources");

			if(!ServiceLocator.getUserProfile().hasBucks(bucks)){
				WindowUtils.showNotEnoughMoneyDialog(0);
			}
			else if(!ServiceLocator.getUserProfile().hasPiastres(piastres)) {
				WindowUtils.showNotEnoughMoneyDialog(1);
			}
			else {
				if(bucks > 0) {
					ServiceLocator.getMapController().getCamera().addFlyingIcon("money_bucks.png", position);
					ServiceLocator.getUserProfile().spendBucks(bucks);
				}

				if(piastres > 0) {
					ServiceLocator.getMapController().getCamera().addFlyingIcon("money_piastre.png", position);
					ServiceLocator.getUserProfile().spendPiastres(piastres);
				}

				if(exp > 0 ) {
					ServiceLocator.getMapController().getCamera().addFlyingIcon("fly_xp_light.png", position);
					ServiceLocator.getUserProfile().addExp(exp);
				}
				if(resources != null && resources.size() > 0) {
					for(String key : resources.keySet()) {
						int value = resources.get(key);
						ServiceLocator.getMapController().getCamera().addFlyingIcon("icons/" + ServiceLocator.getUserProfile().getResources().getResourceIcon(key), position);
						ServiceLocator.getUserProfile().getResources().addResource(key, value);
					}
				}
				result = true;
			}
		}
		else result = true;
		return result;
	}

	/**
	 * Adds one wonder resource and places a resource tile at the building sprite's position,
	 * offset by half its content size. It happens when Math.random() is at most the
	 * resourceBonusProb setting, so 0.1 fires about one time in ten.
	 */
	private void playWonderBonus(Building building) {
		double prob = (Double)ServiceLocator.getSettingsReader().getSetting("resourceBonusProb");
		if(Math.random() <= prob) {
			ResourceManager res = ServiceLocator.getUserProfile().getResources();
			String icon = res.getCraftText("wonder");
			res.addResource(icon, 1L);
			org.cocos2d.m.d bestPos = building.sprite.getPosition();
			org.cocos2d.m.f buildingSize = building.sprite.getContentSize();
			bestPos = org.cocos2d.m.d.a(bestPos.a + buildingSize.a / 2, bestPos.b + buildingSize.b / 2);
			island.placeTile(1, "resource", icon, bestPos);
		}
	}

	/**
	 * A null bonus name does nothing. Otherwise the named bonus table is turned into reward items
	 * through the server store and spawned at the sprite's position, offset by half its content
	 * size. The play*Effect methods below only choose which bonus name of the building to pass.
	 */
	private void spawnBonusEffect(String bonusName, Building building) {
		if(bonusName != null) {
			HashMap<String, Object> params = BonusTable.loadByName(bonusName);
			ArrayList<RewardItem> items = ServiceLocator.getServerStore().listItems(params);

			org.cocos2d.m.d position = building.sprite.getPositionRef();
			org.cocos2d.m.f buildingSize = building.sprite.getContentSize();
			position = org.cocos2d.m.d.c(position.a + buildingSize.a / 2, position.b + buildingSize.b / 2);

			island.spawnItems(items, position);
		}
	}

	private void playCollectEffect(Building building) {
		spawnBonusEffect(building.getPayBonus(), building);
	}

	private void playRepairEffect(Building building) {
		spawnBonusEffect(building.getRepairBonus(), building);
	}

	private void playUpgradeEffect(Building building) {
		spawnBonusEffect(building.getUpgradeBonus(), building);
	}

	private void playLevelUpEffect(Building building) {
		spawnBonusEffect(building.getUpgradeFinishedBonus(), building);
	}

	private void playDestroyEffect(Building building) {
		spawnBonusEffect(building.getDestroyBonus(), building);
	}

	private void playBuildEffect(Building building) {
		spawnBonusEffect(building.getConstructBonus(), building);
	}

	public boolean isRelocatable(Building building) {
		return building.isSellable();
	}

	/**
	 * A building that is not sellable cannot be moved, and the piastre dialog is shown instead of
	 * starting the move.
	 */
	public void relocate(Building building) {
		if( !isRelocatable(building) ) {
			WindowUtils.showNotEnoughMoneyDialog(1);
		} else {
			startRelocate(building);
		}
	}

	public void startRelocate(Building building) {
		EventBus.getInstance().notifyListeners("ActionRelocateBuilding", null, building);
	}

	/**
	 * Called after a move. The relocate counter is raised only when the position differs from
	 * getOldPosition and the tutorial is over. The count_now event fires either way, and the
	 * building's energy state is restored.
	 */
	public void onRelocated(Building building, ShortPoint oldPos) {
        SoundManager.playEffect(R.raw.object_installation);
		ShortPoint place = building.getOldPosition();
        if ((place.x != oldPos.x || place.y != oldPos.y) && TutorialManager.getInstance().isOver()) {
            AchievementManager.getInstance().increaseCounter(1L, "count_relocate");
        }
        String in = "count_now_" + building.getObjectId();
        EventBus.getInstance().notifyListeners("Notify_" + in, null, null);
        building.restoreEnergyState();

		if (building.getObjectId().equals("xmas_castle_2_12") || building.getObjectId().equals("xmas_fortress"))
		{
			AchievementManager.getInstance().setCounter(1, "count_xmas_completed");
		}
    }

	public TextView createTextView(String text, String color_val, boolean bold) {
		return createTextView(text, color_val, bold, 14);
	}

	/**
	 * The colour must be a string Color.parseColor accepts, or it throws. The size goes to
	 * setTextSize, and the one-line overload passes 14.
	 */
	public TextView createTextView(String text, String color_val, boolean bold, int size) {
		final Context context = org.cocos2d.h.c.h().b().getApplicationContext();
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(Color.parseColor(color_val));
		if(bold == true)
			view.setTypeface(null, Typeface.BOLD);
		view.setTextSize(size);
		return view;
	}

	/**
	 * The colour "-1" marks "keep the layout's colour" for createItemCell.
	 */
	private View createCaptionCell(String text, String value, String iconName, int numbers) {
		return createItemCell(text, value, new String("-1"), false, iconName, numbers);
	}

	/**
	 * Bonus rows show their value in bold green, and other rows keep the default look.
	 */
	private View createCaptionCell(String text, String value, String iconName, int numbers, boolean isBonus) {
		if(isBonus)
			return createItemCell(text, value, "#0E760E", true, iconName, numbers);
		return createItemCell(text, value, new String("-1"), false, iconName, numbers);
	}

	/**
	 * Inflates one info row and fills its caption, value and icon. A missing icon is logged and
	 * the row is kept. Any row after the first, where numbers is non-zero, gets a negative top
	 * margin of 4 dp. For example, a density of 2 gives -8 px.
	 */
	private View createItemCell(String text, String value, String color, boolean bold, String iconName, int numbers) {
		final Context context = org.cocos2d.h.c.h().b().getApplicationContext();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout itemLayout = (RelativeLayout) inflater.inflate(R.layout.building_view_item_cell, null, false);

		TextView caption = (TextView)itemLayout.findViewById(R.id.item_caption);
		ImageView icon = (ImageView)itemLayout.findViewById(R.id.item_image);
		TextView itemValue = (TextView)itemLayout.findViewById(R.id.item_value);

		itemValue.setText(value);
		if(!color.equals("-1"))
			itemValue.setTextColor(Color.parseColor(color));

		caption.setText(text);

		if(bold == true)
			itemValue.setTypeface(null, Typeface.BOLD);

		try {
			icon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/building/" + iconName));
		} catch (Exception e) {
			Log.e("Building", "icon item lost");
		}

		if(numbers != 0) {
			TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
			lp.setMargins(0, CommonUtils.toInt(-4f * density), 0, 0);
			itemLayout.setLayoutParams(lp);
		}

		return itemLayout;
	}

	/**
	 * Clears the layout and adds info rows for one building: price, income, energy, staff,
	 * experience, construction time, count against the limit, rating, bonus texts and a plant,
	 * monument or shop label. Data comes from building_data when given, otherwise from the
	 * key-value store. pos counts the caption rows, so the first one keeps its default spacing.
	 */
	public void fillInfoLayout(LinearLayout view, String id, boolean isUpgrade, HashMap<String, Object> building_data) {
		view.removeAllViews();

		HashMap<String, Object> data = new HashMap<String, Object>();
		if(building_data == null)
			data = ServiceLocator.getKeyValueStore().getBuildingData(id);
		else
			data = building_data;

        boolean isPiastres = data.containsKey("piastres");
        boolean isBonus = false;

        int pos = 0;
        
        if(id.equals("world_wonder"))
        	view.addView(createTextView(IslandGameController.getLocalizedStringById(R.string.ww_info_text), "#733600", false));

		if(!isUpgrade) {
			int payment_b = 0, payment_p = 0;
			try {
				payment_b = CommonUtils.toInt(data.get("money1"));
			} catch(Exception ex) {

			}
			try {
				payment_p = CommonUtils.toInt(data.get("money2"));
			} catch(Exception ex) {

			}
            // The economy discount applies only to catalogue data, as in buildBuilding.
            if (building_data == null) {
                ServerStore store = ServiceLocator.getServerStore();
                float bonusEconomy = 1.0f - (float) store.findRecordIndex("economyBonus", null) / 100;
                payment_b = Math.round(payment_b * bonusEconomy);
                payment_p = Math.round(payment_p * bonusEconomy);
            }

			String costTitle = IslandGameController.getLocalizedString("priceMoney1ComplexTextCaption");
			// A bucks price is shown when there is one. The piastre price is shown only when there
			// is no bucks price.
			if(payment_b > 0) {
				String costText = IslandGameController.getLocalizedString("priceMoney1ComplexTextValue");
				view.addView(createCaptionCell(costTitle,
						String.format(costText, CommonUtils.formatNumberWithSpaces(payment_b)), "cash.png", pos++));
			} else if(payment_p > 0) {
				String costText = IslandGameController.getLocalizedString("priceMoney2ComplexTextValue");
				view.addView(createCaptionCell(costTitle,
						String.format(costText, CommonUtils.formatNumberWithSpaces(payment_p)), "cash_piaster.png", pos++));
			}
		}

		int bucks = 0;
		try {
			bucks = CommonUtils.toInt(data.get("max_cash"));
		}catch(Exception ex) {

		}

		if(bucks > 0) {
			String caption = IslandGameController.getLocalizedString("maxCashComplexTextMoney1Caption");
			String costText;
			String iconName;

			// The piastres key switches both the value text and the icon to the piastre versions.
			if(isPiastres) {
				costText = IslandGameController.getLocalizedString("maxCashComplexTextMoney2Value");
				iconName = "cash_piastr_by.png";
			} else {
				costText = IslandGameController.getLocalizedString("maxCashComplexTextMoney1Value");
				iconName = "cash_by.png";
			}
			int delget = 0;
			try {
				delget = CommonUtils.toInt(data.get("pay_time"));
			} catch(Exception ex) {

			}
			String timeFormat = IslandUtils.formatDuration(delget);

			view.addView(createCaptionCell(caption,
					String.format(String.format(costText, CommonUtils.formatNumberWithSpaces(bucks), timeFormat)), iconName, pos++));
		}

		int energy = 0;
		try {
			energy = CommonUtils.toInt(data.get("energy"));
		}catch(Exception ex) {

		}
		if(energy > 0) {
			String caption = IslandGameController.getLocalizedString("energyUseComplexTextCaption");
			String costText = IslandGameController.getLocalizedString("energyUseComplexTextValue");
			view.addView(createCaptionCell(caption, "+" + String.format(costText, energy), "energy_use.png", pos++));
		}
		else if(energy < 0) {
			String caption = IslandGameController.getLocalizedString("energyUseComplexTextCaption");
			String costText = IslandGameController.getLocalizedString("energyUseComplexTextValue");
			view.addView(createCaptionCell(caption, String.format(costText, energy), "energy_use.png", pos++));
		}

		int staff = 0;
		try {
			staff = CommonUtils.toInt(data.get("staff"));
		}catch(Exception ex) {

		}
		if(staff < 0) {
			String caption = IslandGameController.getLocalizedString("staffUseComplexTextCaption");
			String costText = IslandGameController.getLocalizedString("staffUseComplexTextValue");
			view.addView(createCaptionCell(caption, String.format(costText, staff), "staff.png", pos++));
		}

		String pack = (String)data.get("pack");
		boolean isPacked = (pack != null && !pack.equals(""));
		boolean isDynamic = data.containsKey("not_decrease_exp");

		int lvl_build = 0;
		try {
			lvl_build = CommonUtils.toInt(data.get("level"));
		}catch(Exception ex) {

		}
		int payment_p = 0;
		try {
			payment_p = CommonUtils.toInt(data.get("money2"));
		}catch(Exception ex) {

		}
		// Items paid in piastres, packed items and items with not_decrease_exp keep their full
		// experience. Any other item gets getLevelPenalty. For example, 200 exp with a penalty of
		// 0.5 shows 100.
		float levelPenalty = ((payment_p > 0 || isPacked || isDynamic) ? 1.0f : getLevelPenalty(lvl_build));

		int exp = 0;
		// pearl_caravan shows its raw experience, with no level penalty.
		if(id.equals("pearl_caravan")) {
			exp = CommonUtils.toInt(data.get("exp"));
		}
		else {
			try {
				exp = (int)(levelPenalty * (CommonUtils.toInt(data.get("exp"))));
			}
			catch(Exception ex) {

			}
		}
		if(exp > 0)
		{
			int expBonusAdd = ServiceLocator.getServerStore().lookupIndex("global_increase_exp_for_build_buff", "add");
			float expBonusPercent = (float)ServiceLocator.getServerStore().lookupIndex("global_increase_exp_for_build_buff", "mult") / 100;


			int expBonusAddAndBuild = ServiceLocator.getServerStore().lookupIndex("global_increase_exp_for_build_and_upgrade_buff", "add");
			float expBonusPercentAndBuild = (float)ServiceLocator.getServerStore().lookupIndex("global_increase_exp_for_build_and_upgrade_buff", "mult") / 100;

            String expText = IslandGameController.getLocalizedString("experienceComplexTextValue");
            String expCaption = IslandGameController.getLocalizedString("experienceComplexTextCaption");

			// The preview adds both buffs' percentages, then their flat adds. For example, 100 exp
			// with multipliers of 10 and 20 and adds of 5 and 0 shows 130 + 5 = 135.
			String expBut = String.format(expText, (int)(exp * (1 + expBonusPercentAndBuild + expBonusPercent)) + (expBonusAddAndBuild + expBonusAdd));

            // Any non-zero buff marks the row as a bonus row. The flag is reset after the row so
            // the next row starts plain.
            if(!isBonus && (expBonusAddAndBuild > 0 || expBonusPercentAndBuild > 0 || expBonusAdd > 0 || expBonusPercent > 0))
                isBonus = true;

				view.addView(createCaptionCell(expCaption, expBut, "exp.png", pos++, isBonus));
				isBonus = false;
		}
		
		int constructTime = 0;
		int buildTimeAdd = 0;
		try {
			constructTime = CommonUtils.toInt(data.get("construct_time"));
		}catch(Exception ex) {

		}
		float buildTimePercentNow = 0.0f ;
		// Only energy-producing buildings take the energy build-time buff's flat add and
		// percentage.
		if(energy > 0) {
			buildTimeAdd += ServiceLocator.getServerStore().lookupIndex("global_decrease_build_time_energy_building_buff", "add");
			buildTimePercentNow += (float)ServiceLocator.getServerStore().lookupIndex("global_decrease_build_time_energy_building_buff", "mult") / 100;
		}

		if(constructTime > 0) {
			float buildTimePercent =  buildTimePercentNow + (float)ServiceLocator.getServerStore().lookupIndex("global_decrease_construct_time_building_buff", "mult") / 100;
			int buildTimeAddNow = ServiceLocator.getServerStore().lookupIndex("global_decrease_build_time_energy_building_buff", "add");
			float buildTimePercentAdd = (float)ServiceLocator.getServerStore().lookupIndex("global_decrease_build_time_energy_building_buff", "mult") / 100;
			String caption = IslandGameController.getLocalizedString("constructTimeComplexTextCaption");
			String costText = IslandGameController.getLocalizedString("constructTimeComplexTextValue");
			// The shown time is the flat add plus the construction time scaled by 1 + percent. For
			// example, 3600 with a summed mult of -25 shows 2700.
			String timeFormat = IslandUtils.formatDuration(buildTimeAdd + (int)((constructTime) * (1 + buildTimePercent)));

			if(!isBonus && (buildTimePercent != 0.0f || buildTimeAddNow != 0 || buildTimePercentAdd != 0.0f))
				isBonus = true;


			view.addView(createCaptionCell(caption, String.format(costText, timeFormat), "constract_time.png", pos++, isBonus));
			isBonus = false;
		}

		int maxcount = 0;
		try {
			maxcount = CommonUtils.toInt(data.get("maxcount"));
		}catch(Exception ex) {

		}
		// The shown count is the event-log count plus the map's tile index for this id. With a
		// positive maxcount it is shown as "count of max".
		int tempStatus = ServiceLocator.getEventLog().countOf(id, false) + ServiceLocator.getMapController().getTileIndex(id);

		if(maxcount > 0) {
			String costText = IslandGameController.getLocalizedString("maxBuildingCountComplexTextValueFrom");
			view.addView(createCaptionCell(IslandGameController.getLocalizedString("maxBuildingCountComplexTextCaption"),
					String.format(costText, tempStatus, maxcount), "building_count.png", pos++));
		}
		else {
			String costText = IslandGameController.getLocalizedString("maxBuildingCountComplexTextValue");
			view.addView(createCaptionCell(IslandGameController.getLocalizedString("maxBuildingCountComplexTextCaption"),
					String.format(costText, tempStatus), "building_count.png", pos++));
		}

		if(data.containsKey("rating_point")) {
			String costText = IslandGameController.getLocalizedString("ratingPointComplexTextValue");
			view.addView(createCaptionCell(IslandGameController.getLocalizedString("ratingPointComplexTextCaption"),
					String.format(costText, CommonUtils.toInt(data.get("rating_point"))), null, pos++));
		}

		ArrayList<String> bonuses = (ArrayList<String>)data.get("bonuses");
		if(bonuses != null) {
			for(String name : bonuses) {
				if(name.length() > 0) {
					String text = IslandGameController.getLocalizedString(String.format("bonus_%s_text", name));
					HashMap<String, Object> bonusValues = (HashMap<String, Object>)ServiceLocator.getValueProvider().getValue("bonuses");
					// Bonus values are shown without their sign, so both raising and lowering
					// bonuses read as positive numbers.
					int value = Math.abs((Integer)((HashMap<String, Object>)bonusValues.get(name)).get("value"));
					view.addView(createTextView(String.format(text, value), "#733600", false));
				}
			}
		}

        boolean plant = CommonUtils.toBoolean(data.get("plant"));
        boolean monument = CommonUtils.toBoolean(data.get("monument"));
		boolean shopLabel = data.containsKey("shopLabel");

		// The plant or monument note is shown only when there is no shop label. A monument that
		// has resources gets a smaller spacer of size 5.
		if((plant || monument) && !shopLabel) {
			if(plant)
			{
				view.addView(createTextView("\n", "#733600", false));
				view.addView(createTextView(IslandGameController.getLocalizedString("plantDefaulText"), "#733600", false));
			}
			else if(monument)
			{
				if(!data.containsKey("resources")) {
					view.addView(createTextView("\n", "#733600", false));
				} else {
					view.addView(createTextView("\n", "#733600", false, 5));
				}

				view.addView(createTextView(IslandGameController.getLocalizedString("monumentDefaulText"), "#733600", false));
			}
		}
		
		if(shopLabel) {
			view.addView(createTextView(IslandGameController.getLocalizedString((String)data.get("shopLabel")), "#733600", false));
		}
	}

	/**
	 * Builds a plain-text summary of a catalogue building for the given id. Values are cast
	 * straight to Integer, and a failed cast is swallowed, so that value stays 0 and its line is
	 * skipped. The economy discount is always applied, and a last line notes the level needed when
	 * it is above the player's level.
	 */
	public String buildInfoText(String id, boolean isUpgrade) {
		StringBuilder text = new StringBuilder(100);
		Context context = org.cocos2d.h.c.h().b();

		HashMap<String, Object> data = ServiceLocator.getKeyValueStore().getBuildingData(id);

        boolean isPiastres = data.containsKey("piastres");

		if(!isUpgrade) {
			int payment_b = 0, payment_p = 0;
			try {
				payment_b = (Integer)data.get("money1");
			} catch(Exception ex) {

			}
			try {
				payment_p = (Integer)data.get("money2");
			} catch(Exception ex) {

			}

			ServerStore store = ServiceLocator.getServerStore();
			float bonusEconomy = 1.0f - (float)store.findRecordIndex("economyBonus", null) / 100;
			payment_b = Math.round(payment_b * bonusEconomy);
			payment_p = Math.round(payment_p * bonusEconomy);

			if(payment_b > 0) {
				text.append(String.format(context.getString(R.string.priceMoney1Text), payment_b));
				text.append("\n");
			}
			else if(payment_p > 0) {
				text.append(String.format(context.getString(R.string.priceMoney2Text), payment_p));
				text.append("\n");
			}
		}

		int bucks = 0;
		try {
			bucks = (Integer)data.get("max_cash");
		}catch(Exception ex) {

		}
		if(bucks > 0) {
			int delget = 0;
			try {
				delget = (Integer)data.get("pay_time");
			} catch(Exception ex) {

			}
			// Times here use formatClockTime, while the layout version uses formatDuration.
			String costText = isPiastres ? context.getString(R.string.maxCashTextMoney2) : context.getString(R.string.maxCashText);
			String timeFormat = CommonUtils.formatClockTime(delget);
			text.append(String.format(costText, bucks, timeFormat));
            text.append("\n");
		}

		int energy = 0;
		try {
			energy = (Integer)data.get("energy");
		}catch(Exception ex) {

		}
		if(energy > 0) {
			text.append(String.format(context.getString(R.string.generateEnergyText), energy));
			text.append("\n");
		}
		else if(energy < 0) {
			text.append(String.format(context.getString(R.string.consumeEnergyText), -energy));
			text.append("\n");
		}

		int staff = 0;
		try {
			staff = (Integer)data.get("staff");
		}catch(Exception ex) {

		}
		if(staff < 0) {
			text.append(String.format(context.getString(R.string.needStaffText), -staff));
			text.append("\n");
		}

		int size = 0;
		try {
			size = (Integer)data.get("size");
		}catch(Exception ex) {

		}
		// The size value fills both placeholders of the size text.
		text.append(String.format(context.getString(R.string.sizeText), size, size));
		text.append("\n");

        int lvl_build = 0;
        try {
            lvl_build = (Integer)data.get("level");
        }catch(Exception ex) {

        }

		int payment_p = 0;
		try {
		payment_p = (Integer)data.get("money2");
	}catch(Exception ex) {

	}
        String pack = (String)data.get("pack");
		boolean isPacked = (pack != null && !pack.equals(""));
		boolean isDynamic = data.containsKey("not_decrease_exp");

		float levelPenalty = ((payment_p > 0 || isPacked || isDynamic) ? 1.0f : getLevelPenalty(lvl_build));
        int exp = 0;
		try {
			exp = (int)(((Integer)data.get("exp")) * levelPenalty);
		}catch(Exception ex) {

		}
		if(exp > 0) {
			text.append(String.format(org.cocos2d.h.c.h().b().getString(R.string.experienceText), exp));
			text.append("\n");
		}
		
		int constructTime = 0;
		try {
			constructTime = (Integer)data.get("construct_time");
		}catch(Exception ex) {

		}
		if(constructTime > 0) {
			text.append(String.format(context.getString(R.string.constructTimeText), CommonUtils.formatClockTime(constructTime)));
			text.append("\n");
		}

		ArrayList<String> bonuses = (ArrayList<String>)data.get("bonuses");
		if(bonuses != null) {
			for(String name : bonuses) {
				if(name.length() > 0) {
					String text2 = IslandGameController.getLocalizedString(String.format("bonus_%s_text", name));
					HashMap<String, Object> bonusValues = (HashMap<String, Object>)ServiceLocator.getValueProvider().getValue("bonuses");
					text.append(String.format(text2, Math.abs((Integer)((HashMap<String, Object>)bonusValues.get(name)).get("value"))));
					text.append("\n");
				}
			}
		}

		int maxcount = 0;
		try {
			maxcount = (Integer)data.get("maxcount");
		}catch(Exception ex) {

		}
		if(maxcount > 0) {
			text.append(String.format(context.getString(R.string.maxBuildingCount), maxcount));
			text.append("\n");
		}
		
		int level = 0;
		try {
			level = (Integer)data.get("level");
		}catch(Exception ex) {

		}
		if(level > ServiceLocator.getUserProfile().getLevel()) {
			text.append("\n");
			text.append(String.format(context.getString(R.string.canBeAvailableOnLevelText), level));
			text.append("\n");
		}

		return text.toString();
    }
	
	/**
	 * Scales build experience by how many levels the player is above the building. Differences of
	 * 4 and 5 give 0.75, 6 gives 0.5, 7 to 9 give 0.25 and 10 or more give 0.12. Anything under 4,
	 * including negative differences, gives 1.0. For example, a player at level 15 and a building
	 * at level 9 give a difference of 6, so 0.5.
	 */
	public float getLevelPenalty(int lvl_build) {
		int lvl = ServiceLocator.getUserProfile().getLevel();
		int diff = lvl - lvl_build;
		switch(diff) {
		case 4: return 0.75f;
		case 5: return 0.75f;
		case 6: return 0.5f;
		case 7: return 0.25f;
		case 8: return 0.25f;
		case 9: return 0.25f;
		default: {
			if(diff >= 10)
				return 0.12f;
			return 1.0f;
		}
		}
	}

	/**
	 * Sets collectMode so that collect and isCollecting treat each call as part of a batch. It
	 * zeroes the totals and has the map collect income. The mode goes back to 0 before the totals
	 * from addCollected are shown at the centre. It returns true, and raises count_collect_all,
	 * when any total is positive.
	 */
	public boolean collectAllByMode(int mode) {
		collectMode = mode;
		resetCollection();
        island.collectIncome();
        collectMode = 0;
        island.showRewardAtCenter(collectedBucks, collectedPiastres, collectedExp);
        boolean enabled = collectedBucks > 0 || collectedPiastres > 0 || collectedExp > 0;
        if(enabled) {
			AchievementManager.getInstance().increaseCounter(1L, "count_collect_all");
		}
        return enabled;
	}

    public void collectAll() {
        collectAllWithCost(false);
    }

	/**
	 * Unless free, the player needs at least 1 piastre to start. The piastre is charged and logged
	 * only when something was actually collected. A free run logs a cost of 0.
	 */
	public void collectAllWithCost(boolean free) {
        if(!free && ServiceLocator.getUserProfile().getPiastres() < 1L) {
            WindowUtils.showNotEnoughMoneyDialog(1);
            return;
        }

		if(collectAllByMode(1)) {
            SoundManager.playEffect(R.raw.click_to_collect_profit);
            if(!free) {
                ServiceLocator.getUserProfile().spendPiastres(-1L);
                EventLogger.getInstance().logEvent("egi", "type", "action", "itemId", "collectAll", "cost", 1);
            }
            else
                EventLogger.getInstance().logEvent("egi", "type", "action", "itemId", "collectAll", "cost", 0);
		}
	}

	/**
	 * Needs 3 piastres up front. They are charged only when the map reports at least one building.
	 * More than 3 buildings also raises count_repair_all.
	 */
	public void repairAll() {
		if(ServiceLocator.getUserProfile().getPiastres() < 3L) {
            WindowUtils.showNotEnoughMoneyDialog(1);
			return;
		}

		int count = island.sellRentableBuildings();

		if(count > 0) {
            ServiceLocator.getUserProfile().spendPiastres(-3L);
            EventLogger.getInstance().logEvent("egi", "type", "action", "itemId", "instantRepair", "cost", 3);
            SoundManager.playEffect(R.raw.object_installation);
            if (count > 3)
            	AchievementManager.getInstance().increaseCounter(1L, "count_repair_all");
		}
	}

	/**
	 * Reads the building's required level, which is 0 when missing or not an Integer, and defers
	 * to isLevelAvailable.
	 */
	public boolean isAvailableAtLevel(String id) {
		boolean state = false;
		HashMap<String, Object> data = ServiceLocator.getKeyValueStore().getBuildingData(id);
		int level = 0;
		try {
			level = (Integer)data.get("level");
		}catch(Exception ex) {

		}
		state = isLevelAvailable(level);
		return state;
	}
	
	/**
	 * The min-level buff lowers the required level. For example, level 10 with a buff of 2 passes
	 * for a player at level 8, because 10 - 2 <= 8.
	 */
	public boolean isLevelAvailable(int level){
		boolean state = false;
        int countBonusMinLevel = ServiceLocator.getServerStore().readCount("global_decrease_building_min_level_buff");

		int level_bonus = countBonusMinLevel;
		if(level - level_bonus <= ServiceLocator.getUserProfile().getLevel())
			state = true;
		return state;
	}

	/**
	 * Buildings without prev_building always pass. Otherwise the count_total_<prev> counter raised
	 * by updateCounters must be above zero.
	 */
	public boolean hasPrevBuilding(String id) {
		boolean state = false;
		HashMap<String, Object> data = ServiceLocator.getKeyValueStore().getBuildingData(id);
		if(data.containsKey("prev_building")) {
			String prev_b = null;
			try {
				prev_b = (String)data.get("prev_building");
			}catch(Exception ex) {

			}
			state = (prev_b != null && AchievementManager.getInstance().getCounter("count_total_" + prev_b) > 0);
		}
		else state = true;
		return state;
	}

	public boolean canBuildMore(String id) {
		return isUnderLimit(id, false);
	}
	
	/**
	 * A maxcount of 0, or a missing maxcount, means no limit. For example, with maxcount 3, 2 on
	 * the map and 1 in the event log give 3, which is not below 3, so the result is false.
	 */
	public boolean isUnderLimit(String id, boolean withBought) {
		boolean state = false;
		HashMap<String, Object> data = ServiceLocator.getKeyValueStore().getBuildingData(id);
		
    	int maxcount = 0;
		try {
			maxcount = (Integer)data.get("maxcount");
		}catch(Exception ex) {

		}
        int tempStatus = island.getTileIndex(id) + ServiceLocator.getEventLog().countOf(id, withBought);
        if (maxcount == 0 || tempStatus < maxcount)
            state = true;
        return state;
	}

	/**
	 * Gives the same sum that isUnderLimit compares with maxcount.
	 */
	public int countBuildings(String id, boolean withBought) {
		int tempStatus = island.getTileIndex(id) + ServiceLocator.getEventLog().countOf(id, withBought);
		return tempStatus;
	}
	
	/**
	 * Runs every check, including the count limit.
	 */
	public boolean canBuild(String id) {
		return checkBuildRequirements(id, true, true, true, true, true, null);
	}
	
	/**
	 * bLight turns the count-limit check on or off, and all other checks stay on.
	 */
	public boolean canBuildOpt(String id, boolean bLight) {
		return checkBuildRequirements(id, bLight, true, true, true, true, null);
	}
	
	@SuppressWarnings("deprecation")
	public boolean checkBuildRequirements(String id, boolean limits, boolean money, boolean resources, boolean prev, boolean economy, HashMap<String, Object> building_data) {
		HashMap<String, Object> data;
		if(building_data == null) data = ServiceLocator.getKeyValueStore().getBuildingData(id);
		else data = building_data;

		int payment_b = 0, payment_p = 0;

		if(data.containsKey("prev_building")) {
			String prev_b = null;
			try {
				prev_b = (String)data.get("prev_building");
			}catch(Exception ex) {

			}
			if(prev && prev_b != null && AchievementManager.getInstance().getCounter("count_total_" + prev_b) == 0) {
				Context context = org.cocos2d.h.c.h().b();
				String title = context.getString(R.string.warningTitleText);
				String text = context.getString(R.string.prev_building_error_text);
				String neg = context.getString(R.string.buttonCloseText);
				MessageDialog.show(title, String.format(text, IslandGameController.getLocalizedString(prev_b)), neg, null);
				return false;
			}
		}

		// Presents skip reading their price and checking resources, so their payments stay 0 and
		// the money checks below pass.
		if(!data.containsKey("present")) {
			try {
				payment_b = (Integer)data.get("money1");
			} catch(Exception ex) {

			}
			try {
				payment_p = (Integer)data.get("money2");
			} catch(Exception ex) {

			}

			if(resources) {
				HashMap<String, Object> resources_list = (HashMap<String, Object>) data.get("resources");
				if (!ServiceLocator.getUserProfile().hasResources(resources_list)) {
					if (CommonUtils.toBoolean(data.get("doNotOpenShop"))) {
						MessageDialog.show(
								IslandGameController.getLocalizedStringById(R.string.warningTitleText),
								IslandGameController.getLocalizedStringById(R.string.not_enough_res_for_building_text),
								IslandGameController.getLocalizedStringById(R.string.buttonOkText),
								null
						);
					} else if (data.containsKey("specialNotEnoughResText"))
						WindowUtils.showBuyPrompt(null, false, IslandGameController.getLocalizedString(String.valueOf(data.get("specialNotEnoughResText"))));
					else WindowUtils.showResourcesPrompt();
					return false;
				}
			}
		}


		int staff_use = 0;
		try {
			staff_use = (Integer)data.get("staff");
		}catch(Exception ex) {

		}
		int energy = 0;
		try {
			energy = (Integer)data.get("energy");
		}catch(Exception ex) {

		}

		int lvl_b = 0;
		try {
			lvl_b = (Integer)data.get("level");
		}catch(Exception ex) {

		}

		ServerStore store = ServiceLocator.getServerStore();
		if( economy ) {
			float bonusEconomy = 1.0f - (float) store.findRecordIndex("economyBonus", null) / 100;
			payment_b = Math.round(payment_b * bonusEconomy);
			payment_p = Math.round(bonusEconomy * payment_p);
		}
		// While the tutorial runs, only items flagged tutorial at or below the player's level
		// pass. All later checks are skipped.
		if( !TutorialManager.getInstance().isOver() ) {
			boolean tutor = false;
			try {
				tutor = (Boolean)data.get("tutorial");
			}catch(Exception ex) {

			}
			if(!tutor) return false;
            if( lvl_b > ServiceLocator.getUserProfile().getLevel() )	return false;
            return true;
        }

		int region = (Integer)data.get("region");

		GameController controller = ServiceLocator.getGameController();

        // Region 1 requires the controller to be enabled for its subtitle, and region 4 requires
        // the controller to hold the key for it. Other regions have no lock.
        if(region == 1) {
            if (!controller.isEnabled(controller.getSubtitle())) {
                MessageDialog.show(
                        org.cocos2d.h.c.h().b().getString(R.string.warningTitleText),
                        org.cocos2d.h.c.h().b().getString(R.string.mapLockedText),
                        org.cocos2d.h.c.h().b().getString(R.string.buttonCloseText),
                        null
                );
                return false;
            }
        }
		else if(region == 4) {
            if (!controller.hasKey(controller.getSubtitle())) {
                MessageDialog.show(
                        org.cocos2d.h.c.h().b().getString(R.string.warningTitleText),
                        org.cocos2d.h.c.h().b().getString(R.string.mapLockedTextWater),
                        org.cocos2d.h.c.h().b().getString(R.string.buttonCloseText),
                        null
                );
                return false;
            }
        }

        if( !isLevelAvailable(lvl_b) ) {
            String title = org.cocos2d.h.c.h().b().getString(R.string.warningTitleText);
			String text = org.cocos2d.h.c.h().b().getString(R.string.notEnoughXPError);
			String neg = org.cocos2d.h.c.h().b().getString(R.string.buttonOkText);
			MessageDialog.show(title, String.format(text, lvl_b), neg, null, null, null);
			return false;
		}

		// The public skipLimit field lets callers bypass the count limit even when limits is true.
		if(limits && !canBuildMore(id) && !skipLimit) {
			MessageDialog.show(
					org.cocos2d.h.c.h().b().getString(R.string.warningTitleText),
					org.cocos2d.h.c.h().b().getString(R.string.maxLimitBoughtError),
					org.cocos2d.h.c.h().b().getString(R.string.buttonCloseText),
					null);
			return false;
		}


		if( !wallet.canTakeStaff(staff_use) ) {
			String title = org.cocos2d.h.c.h().b().getString(R.string.warningTitleText);
			String text = org.cocos2d.h.c.h().b().getString(R.string.notEnoughStaffError);
			String count = String.format(org.cocos2d.h.c.h().b().getString(R.string.staffCountError), -staff_use - (ServiceLocator.getCounter().getMaxCount() - (ServiceLocator.getCounter().getStep())));
			String neg = org.cocos2d.h.c.h().b().getString(R.string.buttonCloseText);
			String pos = null;
			MessageDialog.Callback cb = null;
			// Only when the map's tile count is 0 does the staff dialog get a hire button, which
			// opens the admin building's window and hides the shop.
			if(island.getTileCount() == 0) {
				pos = org.cocos2d.h.c.h().b().getString(R.string.butHireText);
				cb = new MessageDialog.Callback() {
					@Override
					public void onConfirm() {
						BuildingWindow.open((Building) ServiceLocator.getMapController().getObjects().findObject("admin"));
						EventBus.getInstance().notifyListeners("ActionHideShop", null, null);
					}
				};
			}

			MessageDialog.show(title, text + "\n" + count, pos, cb, null, null);
			return false;
		}
		
		// Only buildings that consume energy, shown as negative energy, are checked. The dialog's
		// buy button opens shop tab 2.
		if( !wallet.canAffordEnergy(energy) && energy < 0 ) {
			String title = org.cocos2d.h.c.h().b().getString(R.string.warningTitleText);
			String text = org.cocos2d.h.c.h().b().getString(R.string.notEnoughEnergyError);
			String count = String.format(org.cocos2d.h.c.h().b().getString(R.string.energyCountError), -(ServiceLocator.getCounter().getUsedEnergyDummy() - (ServiceLocator.getCounter().getMin())) - energy);
			String neg = org.cocos2d.h.c.h().b().getString(R.string.buttonCloseText);
			String pos = org.cocos2d.h.c.h().b().getString(R.string.buttonBuyText);
			MessageDialog.Callback cb = new MessageDialog.Callback() {
				@Override
				public void onConfirm() {
					IslandScene.getInstance().getShopController().openTab(2);
				}
			};
			MessageDialog.show(title, text + "\n" + count, pos, cb, null, null);
			return false;
		}

		
		// Prices are passed negated, the same sign buildBuilding uses when charging through
		// addBucks and spendPiastres.
		if( money && !wallet.hasBucks(-payment_b) ) {
			WindowUtils.showNotEnoughMoneyDialog(0);
			return false;
		}
		
		if( money && !ServiceLocator.getUserProfile().hasPiastres(-payment_p) ) {
			WindowUtils.showNotEnoughMoneyDialog(1);
			return false;
		}
		return true;
	}
	
	/**
	 * Rounds down to tens below 10000 and to hundreds otherwise. For example, 987 gives 980 and
	 * 12345 gives 12300.
	 */
	private int roundValue(int value) {
		if(value < 10000)	return (value / 10) * 10;
		if(value < 100000)	return (value / 100) * 100;
		return (value / 100) * 100;
	}

    /**
     * Works only while the controller's frame count is positive. It saves that count minus one as
     * the guest counter, then pays a level-based reward. At level 9, 90 + (int)e^3 * 15 = 90 + 20
     * * 15 = 390, which stays 390 after rounding. The player also gets exp equal to the level, two
     * bonus effects, the clean counters and one more clean count.
     */
    public void cleanBuilding(Building building) {
        int val = ServiceLocator.getGameController().getFrameCount();
		if (val > 0) {
	        val--;
	        ServiceLocator.getSocialService().saveGuestCounter(ServiceLocator.getGameController().getMapKey(), val);
	        int lvl = ServiceLocator.getUserProfile().getLevel();
	        int value = roundValue(lvl * 10 + (int)Math.exp(Math.sqrt(lvl)) * 15);
	        ServiceLocator.getUserProfile().addExp(lvl);
	        ServiceLocator.getCounter().setValue(value);
	        island.showRewardFor(building, value, 0, 0, 0, lvl, null);
	        spawnBonusEffect("bonus_cleanup", building);
	        spawnBonusEffect(building.getCleanBonus(), building);
	        AchievementManager.getInstance().increaseCounter(1L, "count_clean");
			AchievementManager.getInstance().increaseCounter(1L, "count_clean" + "_" + String.valueOf(island.getTileCount() + 1));
			AchievementManager.getInstance().increaseCounter(1L, "count_today_clean");
			int result_clean_count = ServiceLocator.getSocialService().getCleanCount() + 1;
			ServiceLocator.getSocialService().setCleanCount(result_clean_count);
		}
    }

	/**
	 * Running totals for a collect-all run, zeroed by resetCollection and raised by addCollected.
	 */
	private int collectedBucks = 0;
	private int collectedPiastres = 0;
	private int collectedExp = 0;
	private int collectCount = 0;
	/**
	 * 0 means a single collect. collectAllByMode holds its mode here only while the map collects
	 * income.
	 */
	private int collectMode = 0;
	/**
	 * When true, checkBuildRequirements skips the count limit.
	 */
	public boolean skipLimit = false;

	private IslandMap island;
	private EnergyState wallet;

    public boolean isCollecting() {
        return collectMode != 0;
    }

	/**
	 * Zeroes the totals and the count before a collect-all run, so an earlier run does not leak
	 * into the shown totals.
	 */
	public void resetCollection() {
		collectedBucks = 0;
		collectedPiastres = 0;
		collectedExp = 0;
		collectCount = 0;
	}

	/**
	 * Adds one building's gains to the totals. collect calls it once for money and once for
	 * experience.
	 */
	public void addCollected(int bucks, int piastres, int exp) {
		collectedBucks += bucks;
		collectedPiastres += piastres;
		collectedExp += exp;
		++collectCount;
	}

	/**
	 * Logs, for each chestPursuit event that lists the new building, the seconds since the event's
	 * activation. For example, 90000 ms gives 90. The break stops after the first matching entry,
	 * so each event logs at most once.
	 */
	private void logChestPursuitBuilt(Building building) {
		ArrayList<GameEvent> events = ServiceLocator.getItemRepository().getEventsByType("chestPursuit", false);
		for (GameEvent event : events) {
			String pointsId = (String) event.getOptions().get("points_id");

			ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) event.getOptions().get("buildings");
			if (buildings != null) {
				for (HashMap<String, Object> fields : buildings) {
					if (fields.get("name").equals(building.getObjectId())) {
						long time = (System.currentTimeMillis() - event.getActivationTime()) / 1000;
						EventLogger.getInstance().logEvent("event_chestpursuit_building_built", "name", building.getObjectId(), "points_id", pointsId, "time", time);
						break;
					}
				}
			}
		}
	}
}
