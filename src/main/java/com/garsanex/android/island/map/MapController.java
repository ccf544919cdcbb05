/*
 * Applies the money, staff, energy, experience and counter effects of building actions on one map:
 * construct, destroy, sell, upgrade, speed up, repair, collect, relocate and friend cleanup. Most
 * actions come as a can… check that shows an alert and returns false, a …Began step that charges
 * and starts the building's state change, and an …Ended step that credits energy, bumps
 * achievement counters, drops bonuses and posts notifications. Money1, staff and energy mostly go
 * through the MapState given at construction, while money2, exp and resources go through the
 * profile state from ServiceLocator. A collect-all mode, set only inside collectAllWithoutCharge,
 * changes which buildings payBuilding accepts and sums the rewards for a single popup. The class
 * also builds shop info rows and plain info text from map object config.
 */
package com.garsanex.android.island.map;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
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

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.CellCoord;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.contracts.Contract;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.BonusService;
import com.garsanex.android.island.services.EnchantService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.MapService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.WarehouseService;
import com.garsanex.android.island.social.SocialHelper;
import com.garsanex.android.island.state.MapState;
import com.garsanex.android.island.ui.BuildingWindowNew;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.WindowsManager;
import com.garsanex.android.island.util.ArrayUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class MapController
{
	/**
	 * The map whose buildings this controller acts on; its 0-based map index plus one becomes the
	 * suffix of per-map counters, so index 0 produces names ending in "_1".
	 */
	private LogicMap _map;

	/**
	 * Map state given at construction; it receives most money1, used-staff and energy changes,
	 * while several checks read ServiceLocator.getMapState() instead.
	 */
	private MapState mMapState;
	
	/**
	 * Values for _collectAllMode. NONE and WAIT_CASH both let the building decide through canPay,
	 * while NO_WAIT_CASH accepts any building in the working state with positive max cash.
	 */
	public static final int COLLECT_MODE_NONE = 0;
	public static final int COLLECT_MODE_WAIT_CASH = 1;
	public static final int COLLECT_MODE_NO_WAIT_CASH = 2;
	/**
	 * Starts at COLLECT_MODE_NONE through Java's default 0; collectAllWithoutCharge sets it just
	 * before _map.collectAll and puts it back to NONE right after, and isCollectAllMode reads it
	 * to hide per-building popups and sounds.
	 */
	private int _collectAllMode;
	/**
	 * Running totals fed by addCollectAll, cleared by resetCollectAll and shown together by
	 * collectAllWithoutCharge after a collect-all pass.
	 */
	private int _collectAllMoney1;
	private int _collectAllMoney2;
	private int _collectAllExp;
	/**
	 * Counts addCollectAll calls, not buildings: payBuilding calls addCollectAll once for the
	 * money and again for exp, so one collected building adds 2, except xmas_tree_3, which adds 1.
	 */
	private int _collectAllNumber;
	/**
	 * When true, canConstructBuildingByName lets a build through even when checkMaxCount reports
	 * the limit is reached.
	 */
	public boolean ignoremaxcount = false;

	/**
	 * Keeps both references without copying; every later call uses these same objects.
	 */
	public MapController(LogicMap map, MapState mapState)
	{
		_map = map;
		mMapState = mapState;
	}

	/**
	 * Starts construction of a placed building: picks the price, charges it unless the building is
	 * free, a present or bought, grants build exp, takes staff and consumer energy, consumes a
	 * matching blueprint and moves the building to the building state. When EventInfo is given,
	 * its money1, money2 and resources are used as they are; otherwise the building's discounted
	 * price is reduced further by the economyBonus factor.
	 */
	public void constructBuildingBegan(Building bld, boolean free, HashMap<String, Object> EventInfo)
	{
		// only placed (0) or bought (9) buildings can be constructed
		if (bld.state() != Building.STATE_PLACING && bld.state() != Building.STATE_SPECIAL_PLACING)
			return;

		// Prices come from the event map when present, so callers passing EventInfo decide the
		// final price; the economy factor below is skipped for them.
		int money1;
		int money2;
		if (EventInfo != null)
		{
			money1 = AndroidHelpers.getIntValue(EventInfo.get("money1"));
			money2 = AndroidHelpers.getIntValue(EventInfo.get("money2"));
		}
		else
		{
			money1 = bld.money1WithDiscount();
			money2 = bld.money2WithDiscount();
		}
		// Build exp is raised by both the build-and-upgrade buff and the build-only buff, read as
		// percentages.
		int exp = bld.buildingExp();
		int staff = bld.staff();
		int energy = bld.energy();

        BonusService bsv = ServiceLocator.getBonuses();
        float buildExpBonusValueALL = bsv.valueForBuffParam("global_increase_exp_for_build_and_upgrade_buff")/100.f;
        float buildExpBonusValue = bsv.valueForBuffParam("global_increase_exp_for_build_buff")/100.f;
        if(buildExpBonusValueALL > 0 || buildExpBonusValue > 0){
            // The compound assignment truncates back to int; for example, exp 45 with buffs 10 and
            // 20 gives 45 + 13.5 = 58.5, stored as 58.
            exp += exp*(buildExpBonusValueALL+buildExpBonusValue);
        }

        // Counts this building for a quest only while the quest service reports that special
        // condition for this building name.
        if  (ServiceLocator.getQuestService().checkForSpecialCondition("quest_between_tutor_and_7lvl_1", "building_base", bld.name()))
        {
            AchievementsLogic.sharedLogic().addValue(1, "counter_elena_quest_" + bld.name() + "_base");
        }


		// Resources follow the same source rule as money: the building's own list, or the event
		// map's "resources" entry.
		HashMap<String, Object> resources;

		if (EventInfo == null)
			resources = bld.resources();
		else
			resources = (HashMap<String, Object>)EventInfo.get("resources");
		
		if (EventInfo == null)
        {
            // factor is read before the bonus is reported as applied, so this purchase still gets
            // the discount; for example, money1 1000 with an economyBonus of 20 gives factor 0.8
            // and a charge of 800.
            BonusService bonusesSvc = ServiceLocator.getBonuses();
            float factor = 1.f - bonusesSvc.instantBonusValue("economyBonus", null)/100.f;

			// The economyBonus is reported as used only for a paid, non-present building with a
			// nonzero price.
			if (!bld.isPresent() && (money1 > 0 || money2 > 0) && !free)
            {
                bonusesSvc.onInstantBonusApplied("economyBonus", null);
            }

			// Math.round on a float yields an int; 333 at factor 0.85 is 283.05, which rounds to
			// 283.
			money1 = Math.round(money1*factor);
			money2 = Math.round(money2*factor);
        }

		// Charging is skipped for presents, for the special-placing state and for free builds,
		// although exp, staff and energy below are still applied.
		if (!bld.isPresent() && bld.state() != Building.STATE_SPECIAL_PLACING && !free)
		{
			mMapState.applyMoney1(-money1);

			// Money2 is charged and logged only when nonzero; money1 is passed through even when
			// it is 0.
			if (money2 != 0)
            {
                ServiceLocator.getProfileState().applyMoney2(-money2);
                LogManager.instance().logEvent("egi", "type", "building", "cost", money2, "itemId", bld.name());
            }

			ServiceLocator.getProfileState().applyResources(resources);
		}

		// Exp is granted for every construction, including free ones, and shown over the building.
		ServiceLocator.getProfileState().applyExp(exp);
		bld.showBonus(0, 0, exp, null);
	
		// Staff is always reserved here; sellBuilding and destroyBuildingEnded reverse it with
		// -staff.
		mMapState.applyUsedStaff(staff);

		// A building made from a blueprint removes the matching blueprint by its parent name once
		// construction starts.
		String bp = bld.getBluePrint();
		if (bp != null)
		{
			ServiceLocator.getProfileState().getBlueprintManager().deleteBlueprintByParentName(bp);
		}
		
		// Only energy consumers (negative energy) reserve energy at start; producers add their
		// output in constructBuildingEnded through effectiveEnergy.
		if (energy < 0)
			mMapState.applyUsedEnergy(energy);

		NotificationCenter.defaultCenter().postNotification("ActionBuildingBuy", null, bld);
		SoundSystem.playSound(R.raw.object_installation);

		// Moving to the building state makes a repeated call return at the state check, so the
		// cost cannot be charged twice.
		bld.setState(Building.STATE_BUILDING);

		
		ServiceLocator.getGameService().checkForUnlockRegionDialog();
		
		// After this building takes its place, a notification warns when its region type has no
		// room left for another building.
		if (!_map.canAddBuilding(bld.regionType()))
		{
			NotificationCenter.defaultCenter().postNotification("NotifyMapNoPlace", null, bld.regionType());
		}
		
		ServiceLocator.getGameService().setNeedUploadSave();

        // Logs how long after each chestPursuit event's activation this listed building was
        // started.
        checkForChestPursuitBuilding(bld);
	}


	/**
	 * Finishes construction: credits producer energy, lets the building finish, registers it
	 * through buildingReturnToGame with lifetime counters, then updates many achievement counters
	 * and runs event, social, chest pursuit and bonus hooks.
	 */
	public void constructBuildingEnded(Building bld)
	{
		// Positive effective energy is added to total energy here; destroy and sell remove the
		// same effectiveEnergy amount.
		int energy = bld.effectiveEnergy();
		if (energy > 0)
        {
            mMapState.applyTotalEnergy(energy);
        }

		bld.buildEnd();

		// Passing true also bumps lifetime "count_total_" counters, which a plain return to the
		// game skips.
		buildingReturnToGame(bld, true);

        // Each group name feeds a global and a per-map counter; group "hotel" on map index 0 gives
        // "count_hotel_building" and "count_hotel_building_1".
        ArrayList<String> group = bld.group();
        if (group != null)
        {
            for (String groupName : group)
            {
                AchievementsLogic.sharedLogic().addValue(1, "count_" + groupName + "_building");
                AchievementsLogic.sharedLogic().addValue(1, "count_" + groupName + "_building_" + String.valueOf(_map.getMapIndex() + 1));
            }
        }
        if (bld.isBuilding())
        {
            AchievementsLogic.sharedLogic().addValue(1, "count_build_building");
            AchievementsLogic.sharedLogic().addValue(1, "count_build_building_" + String.valueOf(_map.getMapIndex() + 1));
            if (bld.isBlueprint())
            {
                AchievementsLogic.sharedLogic().addValue(1, "count_blueprint_buildings");
                AchievementsLogic.sharedLogic().addValue(1, "count_blueprint_buildings_" + String.valueOf(_map.getMapIndex() + 1));
            }
        }
        // Counter name joins map number and region type; map index 1 and region type 2 give
        // "count_build_on_2_2".
        AchievementsLogic.sharedLogic().addValue(1, "count_build_on_" + String.valueOf(_map.getMapIndex() + 1)+ "_" + String.valueOf(bld.regionType()));

        if (bld.isBucksBuilding())
            AchievementsLogic.sharedLogic().addValue(1, "count_build_game");

        if (bld.isGoldenBuilding())
            AchievementsLogic.sharedLogic().addValue(1, "count_build_gold");

		if (bld.isPlant())
        {
            AchievementsLogic.sharedLogic().addValue(1, "count_build_plant");
            AchievementsLogic.sharedLogic().addValue(1, "count_build_plant_" + String.valueOf(_map.getMapIndex() + 1));
        }

		if (bld.isMonument())
			AchievementsLogic.sharedLogic().addValue(1, "count_build_monument");
		
		// Any building that produces cash counts as a paying building in GameCounters.
		if  (bld.maxCash() > 0)
	    {
	        GameCounters.instance().addValue(1, "count_pay_building");
	    }
		
        // Decorate counters are raised only for monuments and presents that belong to groups.
        if (group != null && (bld.isMonument() || bld.isPresent())) {
            for (String groupName : group)
            {
                AchievementsLogic.sharedLogic().addValue(1, "count_" + groupName + "_decorate");
                AchievementsLogic.sharedLogic().addValue(1, "count_" + groupName + "_decorate_" + String.valueOf(_map.getMapIndex() + 1));
            }
        }

		// Reads the map index from the service map, where 1 is the second map.
		if  (bld.name().equals("india_hotel")&& (ServiceLocator.getMap().getMapIndex() == 1))
			AchievementsLogic.sharedLogic().addValue(1, "count_build_total_india_hotel2");
		if  (bld.name().equals("present_smallpool_1"))
			AchievementsLogic.sharedLogic().addValue(1, "count_build_total_present_smallpool_1");
		
		// Sets a quest flag to 1 rather than adding, so repeated builds keep the counter at 1.
		if (ServiceLocator.getQuestService().checkForSpecialCondition("quest_between_tutor_and_7lvl_3", "after_quest_start", bld.name()))
        {
            AchievementsLogic.sharedLogic().setValue(1, "counter_elena_quest_build_" + bld.name());
        }
		
		checkCompleteEvents(bld.name());
		
		NotificationCenter.defaultCenter().postNotification("NotifyBuildingBuilt", null, bld);

        // Plants are not posted to the social networks; every other building is.
        if (!bld.isPlant()){
            SocialHelper.facebookConstructBuilding(bld.name());
            SocialHelper.twConstructBuilding(bld.name());
        }

        if (bld.name().equals("craft_building"))
            AchievementsLogic.sharedLogic().setValue(1, "craft_building_build_after_168");

        // Follow-up hooks run after all counters are raised, so any check that reads counters sees
        // this building counted.
        checkPvPStelaWalker(bld.name());
        checkForChestPursuit(bld, 3);
        checkConstructBonuses(bld);
        ServiceLocator.getEvents().checkUniversalActionBonus("universal_bonus_building_construct_" + bld.name(), bld.statusPosition());
		ServiceLocator.getGameService().setNeedUploadSave();
	}
	
	/**
	 * Removes the PvP stela walker when a pvp_stela is built; any exception is printed and
	 * swallowed so the rest of constructBuildingEnded still runs.
	 */
	private void checkPvPStelaWalker(String buildingName)
	{
	    if (buildingName.equals("pvp_stela"))
        {
            try
            {
                ServiceLocator.getGameService().removePvPStelaWalker();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Marks event completion counters for specific finale building names: setValue(1) records a
	 * completed flag, while addValue on "count_complete_event" adds one per finished event
	 * building. The VD castle and hotel do both.
	 */
	private void checkCompleteEvents(String buildingName)
	{
	    if (buildingName.equals("tg_building_big_turkey"))
        {
	        AchievementsLogic.sharedLogic().setValue(1, "count_tg_completed");
        }

        if (buildingName.equals("xmas_castle_2") || buildingName.equals("xmas_fortress"))
        {
            AchievementsLogic.sharedLogic().setValue(1, "count_xmas_completed");
        }
        if (buildingName.equals("VD_castle_13"))
        {
            AchievementsLogic.sharedLogic().setValue(1, "count_total_VD_castle_13");
	        AchievementsLogic.sharedLogic().addValue(1, "count_complete_event");
        }
        if (buildingName.equals("VD_hotel_married_14"))
        {
            AchievementsLogic.sharedLogic().setValue(1, "count_total_VD_hotel_married_14");
	        AchievementsLogic.sharedLogic().addValue(1, "count_complete_event");
        }
        if (buildingName.equals("easter_palace"))
        {
	        AchievementsLogic.sharedLogic().addValue(1, "count_complete_event");
        }
		if (buildingName.equals("spacestation"))
        {
	        AchievementsLogic.sharedLogic().addValue(1, "count_complete_event");
        }
		if (buildingName.equals("dino_park"))
        {
	        AchievementsLogic.sharedLogic().addValue(1, "count_complete_event");
        }
		if (buildingName.equals("birthday_tigertrampoline"))
        {
	        AchievementsLogic.sharedLogic().addValue(1, "count_complete_event");
        }
		if (buildingName.equals("candy_castle_clicker"))
        {
	        AchievementsLogic.sharedLogic().addValue(1, "count_complete_event");
        }
		if (buildingName.equals("vd_cupid_mansion_clicker"))
        {
	        AchievementsLogic.sharedLogic().addValue(1, "count_complete_event");
        }
		if (buildingName.equals("independence_embassy_clicker"))
        {
	        AchievementsLogic.sharedLogic().addValue(1, "count_complete_event");
        }
		if (buildingName.equals("xmas_snowball_clicker"))
        {
	        AchievementsLogic.sharedLogic().addValue(1, "count_complete_event");
        }
		if (buildingName.equals("spd_cathedral_16"))
        {
	        AchievementsLogic.sharedLogic().addValue(1, "count_complete_event");
        }
		if (buildingName.equals("easter_tree_16"))
        {
	        AchievementsLogic.sharedLogic().addValue(1, "count_complete_event");
        }
		if (buildingName.equals("tg_seventh_heaven_clicker"))
        {
	        AchievementsLogic.sharedLogic().addValue(1, "count_complete_event");
        }
		if (buildingName.equals("hw_vampire_castle_clicker"))
        {
	        AchievementsLogic.sharedLogic().addValue(1, "count_complete_event");
        }
	}

	/**
	 * Refuses buildings that cannot be destroyed without an alert, and refuses with the money1
	 * alert when destroyCost exceeds the money1 of the service map state.
	 */
	public boolean canDestroyBuilding(Building bld)
	{
		if (!bld.canDestroy())
		{
			return false;
		}

		int costM1 = bld.destroyCost();

		if (costM1 > ServiceLocator.getMapState().getMoney1())
		{
			WindowUtils.showNotEnoughMoneyAlert(0);
			return false;
		}
		
		return true;
	}

	
	/**
	 * Starts demolition without charging: the building's energy output is removed at once, while
	 * its staff and consumer energy stay reserved until destroyBuildingEnded.
	 */
	public void destroyBuildingBeganWithoutCharge(Building bld)
	{
		int energy = bld.effectiveEnergy();
		if (energy > 0)
		{
			mMapState.applyTotalEnergy(-energy);
		}

		SoundSystem.playSound(R.raw.object_pulling_down);
		bld.destroyBegan();
	}
	
	/**
	 * Blocks removing a producer whose output is still needed: with total 100, used 80 and a
	 * building giving 30, 100 - 30 = 70 < 80, so an alert shows and false is returned. Buildings
	 * with zero or negative effective energy always pass.
	 */
	public boolean canDestroyEnergyBuilding(Building bld)
	{
	    int energy = bld.effectiveEnergy();
	    boolean error = false;
        if (energy > 0)
        {
            if(mMapState.getTotalEnergy()-energy < mMapState.getUsedEnergy())
                error = true;
        }
        
        if (error)
        {
        	AlertLayer.showAlert(CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText),
            		CCDirector.sharedDirector().getActivity().getString(R.string.notEnoughEnergyAfterDemolition),
                    CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText), null);
        }

	    return !error;
	}

	/**
	 * Runs the money check and then the energy check, each with its own alert, before charging;
	 * the charged amount is stored on the building so cancelDestroy can refund half of it.
	 */
	public void destroyBuildingBegan(Building bld)
	{
		if (!canDestroyBuilding(bld))
			return;
		
		if (!canDestroyEnergyBuilding(bld))
            return;

		int costM1 = bld.destroyCost();

		mMapState.applyMoney1(-costM1);
		bld.setDestroyMoneyPayed(costM1);

		destroyBuildingBeganWithoutCharge(bld);
	}
	
	// type: 0 money1, 1 money2, 2 exp
	private void applyBonus(int type, int value)
	{
		// Only types 0, 1 and 2 change anything; any other value does nothing.
		// checkForBonusWithBuilding passes type 0 only, so its random bonus is always paid in
		// money1.
		switch (type)
		{
			case 0:
				mMapState.applyMoney1(value);
				break;
				
			case 1:
                ServiceLocator.getProfileState().applyMoney2(value);
				break;
				
			case 2:
                ServiceLocator.getProfileState().applyExp(value);
				break;
		}
	}
	
	// type: 0 collect, 1 repair, 2 destroy
	private void checkForBonusWithBuilding(Building bld, int type)
	{
		// Buildings whose region type has the bit with value 4 set, and buildings whose profit is
		// in piastres, get no random action bonus.
		int regionType = bld.regionType();

		if ((regionType & 4) != 0)
			return;

		if (bld.isPiastresProfit())
            return;
		
		ArrayList<Integer> array = null;
		String counterName = null;
		String lastExpName = null;
		String message = null;
		float probabilityMax = 0.0f;
		int value = 0;
		
		// Each action type selects an exp threshold list, a counter holding the current index into
		// it, the counter that records the exp at the last bonus, and a popup message.
		switch (type)
		{
			case 1:
				probabilityMax = 0.75f;

				array = ServiceLocator.getProfileState().getRandomEventRepairExp();
				// Bonus size is cost times a random factor, rounded to tens: repairCost 300 at
				// factor 2.5 gives 750 / 10 = 75, and 75 * 10 = 750; 301 at 2.5 gives 75.25,
				// rounded to 75, so 750.
				value = Math.round(bld.repairCost()*AndroidHelpers.randomFloat(2.0f, 3.3f)/10)*10;
				counterName = "counter_random_event_repair";
				lastExpName = "last_exp_random_event_repair";
				message = "Repair";
				break;

			case 0:
				probabilityMax = 0.75f;

				array = ServiceLocator.getProfileState().getRandomEventCollectExp();
				// Collect bonus scales with max cash: 500 at factor 1.37 gives 685 / 10 = 68.5,
				// rounded to 69, so 690.
				value = Math.round(bld.maxCash()*AndroidHelpers.randomFloat(1.0f, 2.3f)/10)*10;
				counterName = "counter_random_event_collect";
				lastExpName = "last_exp_random_event_collect";
				message = "Collect";
				break;

			case 2:
				// destroying never gives a random bonus
				probabilityMax = 0.0f;

				array = null;
				value = Math.round(bld.destroyCost()*AndroidHelpers.randomFloat(2.0f, 3.3f)/10)*10;
				counterName = "counterRandomEventDestroy";
				lastExpName = "last_exp_random_event_destroy";
				message = "Destroy";
				break;
		};
		
		// Returns when no probability is set or the rounded value is 0, for example when maxCash
		// is below 5 at the lowest factor.
		if (probabilityMax <= 0 || value <= 0)
			return;
		
		// The counter's value is used as the index of the next exp threshold in the list.
		int idx = (int)(AchievementsLogic.sharedLogic().valueForCounter(counterName));

		// Once the index has passed the end of the list, the chance comes from the global
		// "dropProbAfterExpEnd" setting; the whole branch is inside a try, so any exception there
		// skips the bonus silently.
		if (idx >= array.size())
		{
			try
			{
				float probability = AndroidHelpers.getFloatValue(ServiceLocator.getGlobalConfig().get("dropProbAfterExpEnd"));
				float rand = AndroidHelpers.randomFloat(0, 1);
				
				if (rand < probability)
				{
                    applyBonus(0, value);
					WindowUtils.showBonus(message, value, 0);
					
					int bonusMoney2 = 0;
					// With bonusMoney2 fixed at 0 the exchange-rate product is 0, so the
					// collected-bonuses counter grows by exactly value.
					int piastresIncBank = value + bonusMoney2*((Integer)ServiceLocator.getConfig().get("piastresExchangeRate")).intValue();

					AchievementsLogic.sharedLogic().addValue(piastresIncBank, "counter_collected_bonuses");
				}
			}
			catch (Exception e)
			{

			}
		}
		else
		{
			// While thresholds remain, the bonus needs both a random value under 0.75 and player
			// exp above the current threshold.
			int expEnd = array.get(idx).intValue();

			float rand = AndroidHelpers.randomFloat(0, 1);

			if (rand < probabilityMax && ServiceLocator.getProfileState().getExp() > expEnd)
			{
                applyBonus(0, value);
				// At the last index the stored index jumps to array.size(), which sends later
				// calls to the fallback branch; otherwise it becomes ArrayUtil.findMinIdx for the
				// current exp. The exp at this bonus is then recorded.
				idx = idx >= array.size() - 1 ? array.size() : ArrayUtil.findMinIdx(array, ServiceLocator.getProfileState().getExp());
				AchievementsLogic.sharedLogic().setValue(idx, counterName);
				AchievementsLogic.sharedLogic().setValue(ServiceLocator.getProfileState().getExp(), lastExpName);
				
				WindowUtils.showBonus(message, value, 0);

				int bonusMoney2 = 0;
				int piastresIncBank = value + bonusMoney2*((Integer)ServiceLocator.getConfig().get("piastresExchangeRate")).intValue();
				AchievementsLogic.sharedLogic().addValue(piastresIncBank, "counter_collected_bonuses");
			}
		}
	}
	

	/**
	 * Sells at once instead of waiting for demolition: after the energy check, it releases
	 * producer energy, staff and consumer energy, refunds money1 times coefficient, removes the
	 * building's counters and bonuses, then detaches the building and flags it for removal.
	 */
	public void sellBuilding(Building bld, double coefficient)
	{
		if (!canDestroyEnergyBuilding(bld))
            return;

		int staff = bld.staff();
		int energy = bld.energy();
		int effectiveEnergy = bld.effectiveEnergy();

		if (effectiveEnergy > 0)
            ServiceLocator.getMapState().applyTotalEnergy(-effectiveEnergy);

		mMapState.applyUsedStaff(-staff);

		if (energy < 0)
            mMapState.applyUsedEnergy(-energy);

        // The refund is truncated toward zero: money1 999 at coefficient 0.5 is 499.5, so 499 is
        // credited to the profile state.
        int money1 = (int) ((double)bld.money1() * coefficient);
        ServiceLocator.getProfileState().applyMoney1(money1);
        bld.showBonus(money1, 0, 0, null);

        ServiceLocator.getBonuses().onInstantBonusApplied("profitBonus", bld);

		// Counters and bonuses are removed while the building is still attached; removeSelf and
		// the removal flag come after.
		buildingRemoveFromGame(bld);
		bld.removeSelf();
		bld.setShouldBeRemoved(true);

		ServiceLocator.getGameService().setNeedUploadSave();
	}

	/**
	 * Completes demolition: releases staff and consumer energy, which
	 * destroyBuildingBeganWithoutCharge left reserved. Non-present buildings also give destroy
	 * exp, bonus rolls, chest pursuit points, profitBonus reporting, enchant cleanup and destroy
	 * bonuses. Every building then has its counters removed and adds to the destroy counters.
	 */
	public void destroyBuildingEnded(Building bld)
	{
		int staff = bld.staff();
		int energy = bld.energy();

		mMapState.applyUsedStaff(-staff);

		if (energy < 0)
            mMapState.applyUsedEnergy(-energy);

		if (!bld.isPresent())
        {
            int exp = bld.destroyExp();

            ServiceLocator.getProfileState().applyExp(exp);
            bld.showBonus(0, 0, exp, null);

            checkForBonusWithBuilding(bld, 2);
            checkForChestPursuit(bld, 2);

            ServiceLocator.getBonuses().onInstantBonusApplied("profitBonus", bld);

            // Each enchant on the building lowers its "<enchant>_count_now" counter by 1 before
            // the enchant service removes the enchants' instant effects.
            if (bld.getEnchants().size() > 0) {
                for (String s : bld.getEnchants()) {
                    AchievementsLogic.sharedLogic().addValue(-1, s + "_count_now");
                }
                ServiceLocator.getEnchantService().onAllInstantEnchantRemove(bld);
            }

            checkDestroyBonuses(bld);
        }
        // The universal destroy bonus is checked for presents too, using the building's status
        // position.
        ServiceLocator.getEvents().checkUniversalActionBonus("universal_bonus_building_destroy_" + bld.name(), bld.statusPosition());
		buildingRemoveFromGame(bld);

		
		AchievementsLogic.sharedLogic().addValue(1, "count_destroy");
		
        if  (bld.isBuilding())
        {
            AchievementsLogic.sharedLogic().addValue(1, "count_destroy_building");
            AchievementsLogic.sharedLogic().addValue(1, "count_destroy_building_" + String.valueOf(_map.getMapIndex() + 1));
        }
		
		if (bld.isPlant())
        {
            AchievementsLogic.sharedLogic().addValue(1, "count_destroy_plant");
            AchievementsLogic.sharedLogic().addValue(1, "count_destroy_plant_" + String.valueOf(_map.getMapIndex() + 1));
        }

        AchievementsLogic.sharedLogic().addValue(1, "count_destroy_" + bld.name());
		
		ServiceLocator.getGameService().setNeedUploadSave();
	}


	/**
	 * Default removal also subtracts the building's luxury level.
	 */
	public void buildingRemoveFromGame(Building bld)
	{
		buildingRemoveFromGame(bld, true);
	}

	/**
	 * Reverses the current-count counters that buildingReturnToGame raised, at global, per-map,
	 * group and energy level; each decrement except the "count_now_buildings_" pair is followed by
	 * maxValue(0, …) on the same counter. Lifetime "count_total_" counters are left as they are.
	 */
	public void buildingRemoveFromGame(Building bld, Boolean updateLuxury)
	{
        if  (bld.isBuilding())
        {
            AchievementsLogic.sharedLogic().addValue(-1, "count_now_buildings_" + String.valueOf(_map.getMapIndex() + 1) + "_" + String.valueOf(bld.regionType()));
            AchievementsLogic.sharedLogic().addValue(-1, "count_now_buildings_" + String.valueOf(_map.getMapIndex() + 1));
        }

		String nowCounter = "count_now_" + bld.name();
		AchievementsLogic.sharedLogic().addValue(-1, nowCounter);
        AchievementsLogic.sharedLogic().maxValue(0, nowCounter);

		String mapCounter = "count_now_" + bld.name() + "_" + String.valueOf(_map.getMapIndex() + 1);
		AchievementsLogic.sharedLogic().addValue(-1, mapCounter);
        AchievementsLogic.sharedLogic().maxValue(0, mapCounter);

        ArrayList<String> bldGroup = bld.group();
        if (bldGroup != null)
        {
            for (String groupName : bldGroup)
            {
                AchievementsLogic.sharedLogic().addValue(-1, "count_now_group_" + groupName);
                AchievementsLogic.sharedLogic().maxValue(0, "count_now_group_" + groupName);

                AchievementsLogic.sharedLogic().addValue(-1, "count_now_group_" + groupName + "_" + String.valueOf(_map.getMapIndex() + 1));
                AchievementsLogic.sharedLogic().maxValue(0, "count_now_group_" + groupName + "_" + String.valueOf(_map.getMapIndex() + 1));
            }
        }

		if (bld.energy() > 0)
		{
			String energyCounter = "count_now_energy_" + bld.name();
			AchievementsLogic.sharedLogic().addValue(-1, energyCounter);
            AchievementsLogic.sharedLogic().maxValue(0, energyCounter);

			AchievementsLogic.sharedLogic().addValue(-1, energyCounter + "_" + String.valueOf(_map.getMapIndex() + 1));
            AchievementsLogic.sharedLogic().maxValue(0, energyCounter + "_" + String.valueOf(_map.getMapIndex() + 1));
		}

		// The building's own hook runs first, then listeners for "Notify_count_now_<name>" and the
		// general removal are told, and the building's bonuses are removed last.
		bld.onBuildingRemoveFromGame();
		NotificationCenter.defaultCenter().postNotification("Notify_" + nowCounter, null, null);
		NotificationCenter.defaultCenter().postNotification("NotifyBuildingRemoved", bld, null);

        // Callers passing false keep count_luxury_level unchanged for this removal.
        if (updateLuxury)
        {
            AchievementsLogic.sharedLogic().addValue(-bld.luxuryLevel(), "count_luxury_level");
        }

		ServiceLocator.getBonuses().removeBonuses(bld.bonuses());
	}

	/**
	 * Registers a building as present on the map: raises current-count counters, adds luxury and
	 * adds its bonuses. With updateTotalCounter true it also raises lifetime and build counters;
	 * constructBuildingEnded is the caller in this class that passes true.
	 */
	public void buildingReturnToGame(Building bld, boolean updateTotalCounter)
	{
		if (updateTotalCounter)
		{
			AchievementsLogic.sharedLogic().addValue(1, "count_build");
			
			String totalCounter = "count_total_" + bld.name();
			AchievementsLogic.sharedLogic().addValue(1, totalCounter);
			AchievementsLogic.sharedLogic().addValue(1, "count_total_" + bld.name() + "_" + String.valueOf(_map.getMapIndex() + 1));

			if (bld.energy() > 0)
            {
                AchievementsLogic.sharedLogic().addValue(1, "count_total_energy_buildings");
                AchievementsLogic.sharedLogic().addValue(1, "count_total_energy_buildings_" + String.valueOf(_map.getMapIndex() + 1));
            }

            ArrayList<String> bldGroup = bld.group();
            if (bldGroup != null)
            {
                for (String groupName : bldGroup)
                {
                    AchievementsLogic.sharedLogic().addValue(1, "count_total_group_" + groupName);
                    AchievementsLogic.sharedLogic().addValue(1, "count_total_group_" + groupName + "_" + String.valueOf(_map.getMapIndex() + 1));
                }
            }
		}

        // Luxury is added on every return, while removal subtracts it only when updateLuxury is
        // true.
        AchievementsLogic.sharedLogic().addValue(bld.luxuryLevel(), "count_luxury_level");

		if (bld.isBuilding())
        {
            AchievementsLogic.sharedLogic().addValue(1, "count_now_buildings_" + String.valueOf(_map.getMapIndex() + 1));
            AchievementsLogic.sharedLogic().addValue(1, "count_now_buildings_" + String.valueOf(_map.getMapIndex() + 1) + "_" + String.valueOf(bld.regionType()));
        }

		String nowCounter = "count_now_" + bld.name();
		AchievementsLogic.sharedLogic().addValue(1, nowCounter);
		AchievementsLogic.sharedLogic().addValue(1, "count_now_" + bld.name() + "_" + String.valueOf(_map.getMapIndex() + 1));

		if (bld.energy() > 0)
        {
            String energyCounter = "count_now_energy_" + bld.name();
            AchievementsLogic.sharedLogic().addValue(1, energyCounter);
            AchievementsLogic.sharedLogic().addValue(1, energyCounter + "_" + String.valueOf(_map.getMapIndex() + 1));
        }

        ArrayList<String> bldGroup = bld.group();
        if (bldGroup != null)
        {
            for (String groupName : bldGroup)
            {
                AchievementsLogic.sharedLogic().addValue(1, "count_now_group_" + groupName);
                AchievementsLogic.sharedLogic().addValue(1, "count_now_group_" + groupName + "_" + String.valueOf(_map.getMapIndex() + 1));
            }
        }

		bld.onBuildingReturnToGame();
		NotificationCenter.defaultCenter().postNotification("Notify_" + nowCounter, null, null);

		ServiceLocator.getBonuses().addBonuses(bld.bonuses());
	}

	/**
	 * Undoes a started demolition: restores the producer energy removed at the start and refunds
	 * half of the paid cost, using integer division, so a payment of 75 returns 37.
	 */
	public void cancelDestroy(Building bld)
	{
		// only a building being destroyed (state 5) can be restored
		if (bld.state() != Building.STATE_DESTROYING)
			return;
		
		int energy = bld.effectiveEnergy();
		if (energy > 0)
		{
			mMapState.applyTotalEnergy(energy);
		}

		mMapState.applyMoney1(bld.getDestroyMoneyPayed()/2);

		bld.destroyCancel();
	}

	/**
	 * Returns the resource entries for the given upgrade level, or null when the building has no
	 * upgrade resources.
	 */
	private ArrayList<Object> getResAtLevel(Building bld, int level)
	{
		ArrayList<Object> resUp = bld.getResourcesForUpdate();
		
		return resUp != null ? (ArrayList<Object>)resUp.get(level) : null;
	}

	/**
	 * Reads the entries for the building's current upgrade level and returns the count of the last
	 * entry whose type matches, or 0 when none match.
	 */
	private int getResourcesYouNeed(Building bld, int level, String type)
	{
		int u_level = bld.upgradeLevel();

		int count = 0;

        ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>)bld.getResourcesForUpdate().get(u_level);

		for (HashMap<String, Object> iter : resources)
        {
			if (((String)iter.get("type")).equals(type))
            {
				count = AndroidHelpers.getIntValue(iter.get("count"));
			}
		}

        return count;
    }
	
	/**
	 * Money upgrades check gold against money2 or upgradeCost against map-state money1, each with
	 * its alert. Resource upgrades check every entry of the current level against profile money1,
	 * money2 or the resource count, without an alert, and fail if any entry falls short.
	 */
	public boolean canUpgradeBuilding(Building bld)
	{
		if (!bld.canUpgrade())
        {
            return false;
        }
		
		boolean canUpdate = true;
		
		if (!bld.isUpgradeForResources())
        {
            if(bld.isGoldUpdate())
            {
                int goldCost = bld.upgradeGoldCost();
                if (goldCost > ServiceLocator.getProfileState().getMoney2())
                {
                    WindowUtils.showNotEnoughMoneyAlert(1);
                    return false;
                }
            }
            else
            {
                int price = bld.upgradeCost();
                if (price > ServiceLocator.getMapState().getMoney1())
                {
                    WindowUtils.showNotEnoughMoneyAlert(0);
                    return false;
                }
            }
            
            return true;
		}
		else
        {
            // The double cast reinterprets the untyped level list as a list of maps with "type"
            // and "count" keys.
            ArrayList<HashMap<String, Object>> lvlRes = (ArrayList<HashMap<String, Object>>)(ArrayList)getResAtLevel(bld, bld.upgradeLevel());

			for (HashMap<String, Object> iter : lvlRes)
            {
				String type = (String)iter.get("type");
				long price = AndroidHelpers.getLongValue(iter.get("count"));

				if (type.equals("money1"))
                {
					if (price > ServiceLocator.getProfileState().getMoney1())
						canUpdate = false;
				}
				else if (type.equals("money2"))
                {
					if (price > ServiceLocator.getProfileState().getMoney2())
						canUpdate = false;
				}
				else
                {
					if (price > ServiceLocator.getProfileState().getResourceManager().resourceCount(type))
						canUpdate = false;
				}

			}
			
		};

		return canUpdate;
	}

	/**
	 * Starts an upgrade without charging: grants upgrade exp raised by the build-and-upgrade buff
	 * only, plays the sound, and sets the upgrading state and status 3; for example, exp 40 with a
	 * 25 percent buff gives 50.
	 */
	public void upgradeBuildingWithoutCharge(Building bld)
	{
		int exp = bld.upgradeExp();

        BonusService bsv = ServiceLocator.getBonuses();
        float buildExpBonusValue = bsv.valueForBuffParam("global_increase_exp_for_build_and_upgrade_buff")/100.f;
        if(buildExpBonusValue > 0){
            exp += exp*buildExpBonusValue;
        }

        ServiceLocator.getProfileState().applyExp(exp);

		SoundSystem.playSound(R.raw.upgrade);

		bld.setState(Building.STATE_UPGRADING);
		bld.setStatus(3);

		bld.showBonus(0, 0, exp, null);
	}

	public void upgradeBuildingBegan(Building bld)
	{
        upgradeBuildingBegan(bld, true);
    }

	/**
	 * Checks affordability even when useCost is false; useCost only decides whether money or
	 * resources are taken before the upgrade starts.
	 */
	public void upgradeBuildingBegan(Building bld, boolean useCost)
	{
		if (!canUpgradeBuilding(bld))
			return;

        if (useCost)
        {
            if (!bld.isUpgradeForResources())
            {
                int price = bld.upgradeCost();
                
                if (bld.isGoldUpdate())
                {
                    int goldCost = bld.upgradeGoldCost();
                    
                    ServiceLocator.getProfileState().applyMoney2(-goldCost);
                    // The logged level is the current _upgradeLevel plus one, the level this
                    // upgrade reaches.
                    LogManager.instance().logEvent("egi", "type", "golden_upgrade", "itemId", bld.name(), "cost", goldCost, "upgradeLevel",
                       AndroidHelpers.getIntValue(bld._upgradeLevel + 1));
                }
                else
                    mMapState.applyMoney1(-price);
            }
            else
            {
                // Resource upgrades pass each entry's count to applyResource, then also charge the
                // gold cost or upgradeCost in money1.
                ArrayList<Object> lvlRes = (ArrayList<Object>)bld.getResourcesForUpdate().get(bld.upgradeLevel());

                for (Object iter : lvlRes)
                {
                    HashMap<String, Object> res = (HashMap<String, Object>)iter;
                    String type = (String)res.get("type");
                    int price = AndroidHelpers.getIntValue(res.get("count"));
                    ServiceLocator.getProfileState().getResourceManager().applyResource(type, price);
                }
                int price = bld.upgradeCost();
                if (bld.isGoldUpdate())
                {
                    int goldCost = bld.upgradeGoldCost();
                    ServiceLocator.getProfileState().applyMoney2(-goldCost);
                }
                else
                    mMapState.applyMoney1(-price);
            }
        }

		upgradeBuildingWithoutCharge(bld);
		checkUpgradeBonuses(bld);

		// The Boolean tells listeners which phase: false when an upgrade starts, true when
		// upgradeBuildingEnded posts it.
		NotificationCenter.defaultCenter().postNotification("NotifyBuildingUpgrade", new Boolean (false), bld);
	}

	/**
	 * Finishes an upgrade: adds upgrade energy, adds upgradeCost to count_luxury_level, lets the
	 * building finish, then raises counters that read upgradeLevel after upgradeEnd has run.
	 */
	public void upgradeBuildingEnded(Building bld)
	{
		int energy = bld.upgradeEnergy();
		if (energy > 0)
        {
            mMapState.applyTotalEnergy(energy);
        }
		
		AchievementsLogic.sharedLogic().addValue(bld.upgradeCost(), "count_luxury_level");

		bld.upgradeEnd();
		
		// The hotdog upgrade also moves an unfinished tutorial on from step 4.
		if (bld.name().equals("hotdog"))
        {
            AchievementsLogic.sharedLogic().addValue(1, "count_hotdog_upgrade");

            // tutorial step 4 waits for the hotdog upgrade
            if (!TutorialController.sharedController().isOver() && TutorialController.sharedController().currentStep() == 4)
            {
                TutorialController.sharedController().nextStep();
            }
        }
		
        // The special-level counter is raised only when the building defines that achievement and
        // its level equals the special level.
        if  (bld.haveAchiForUpgradeToSpecialLevel() && bld.upgradeLevel() == bld.upgradeToSpecialLevel())
           AchievementsLogic.sharedLogic().addValue(1, "count_" + bld.name() + "_upgrade_level");
		
		// Reaching level 5 counts as a perfect upgrade for every building except admin and
		// craft_building.
		if (!bld.name().equals("admin") && !bld.name().equals("craft_building") && bld.upgradeLevel() == 5)
        {
            AchievementsLogic.sharedLogic().addValue(1, "count_" + bld.name() + "_perfect_upgrade");
            AchievementsLogic.sharedLogic().addValue(1, "count_perfect_upgrade");
        }
			
		if  (ServiceLocator.getQuestService().checkForSpecialCondition("quest_between_tutor_and_7lvl_2", "building_upgrade", bld.name()))
        {
            AchievementsLogic.sharedLogic().setValue(1, "counter_elena_quest_" + bld.name() + "_upgrade_building");
        }
		
		// Simple upgrades count only cash-producing buildings other than admin.
		if  (!bld.name().equals("admin") && bld.maxCash() > 0)
        {
            AchievementsLogic.sharedLogic().addValue(1, "count_simple_upgrade");
        }
		
		AchievementsLogic.sharedLogic().addValue(1, "count_upgrade_" + bld.name());
        // The level counter uses the level after the upgrade, for example
        // "count_upgrade_hotdog_level_2".
        AchievementsLogic.sharedLogic().addValue(1, "count_upgrade_" + bld.name() + "_level_" + bld.upgradeLevel());

        checkForChestPursuit(bld, 4);
        checkUpgradeFinishedBonuses(bld);

        ServiceLocator.getEvents().checkUniversalActionBonus("universal_bonus_building_upgrade_" + bld.name(), bld.statusPosition());

		NotificationCenter.defaultCenter().postNotification("NotifyBuildingUpgrade", new Boolean (true), bld);

        SocialHelper.facebookUpgradeBuilding(bld.name(), String.valueOf(bld.upgradeLevel()));
        SocialHelper.twUpgradeBuilding(bld.name());
	}

	/**
	 * Same test as canSpeedupInstantBuilding without the alert or price check, for callers that
	 * only need to know whether the button applies.
	 */
	public boolean canSpeedupBuilding(Building bld)
	{
		if (!bld.canSpeedup())
        {
            return false;
        }
		else
        {
           return true;
        }
	}

	/**
	 * Instant finish costs money2 (instantFinishCost); speedup1 and speedup5 below cost money1
	 * from the service map state.
	 */
	public boolean canSpeedupInstantBuilding(Building bld)
	{
		if (!bld.canSpeedup())
		{
			WindowUtils.showCantCompleteAlert();
			return false;
		}

		if (ServiceLocator.getProfileState().getMoney2() < bld.instantFinishCost())
		{
			WindowUtils.showNotEnoughMoneyAlert(1);
			return false;
		}
		
		return true;
	}

	public boolean canSpeedup1Building(Building bld)
	{
		if (!bld.canSpeedup())
		{
			WindowUtils.showCantCompleteAlert();
			return false;
		}

		if (bld.speedup1Cost() > ServiceLocator.getMapState().getMoney1())
		{
			WindowUtils.showNotEnoughMoneyAlert(0);
			return false;
		}
		
		return true;
	}

	public boolean canSpeedup5Building(Building bld)
	{
		if (!bld.canSpeedup())
		{
			WindowUtils.showCantCompleteAlert();
			return false;
		}

		if (bld.speedup5Cost() > ServiceLocator.getMapState().getMoney1())
		{
			WindowUtils.showNotEnoughMoneyAlert(0);
			return false;
		}
		
		return true;
	}

	public void speedupInstantBuilding(Building bld)
	{
		speedupInstantBuilding(bld, false);
	}

	/**
	 * Refreshes the building with update() before any check or price read. With rewardDelivered
	 * false it checks, grants speedup exp and finishes the building; with true it only checks
	 * money2 and skips exp, sound and instantFinish. Both paths charge instantFinishCost in
	 * money2, log it and count the speedup.
	 */
	public void speedupInstantBuilding(Building bld, boolean rewardDelivered)
	{
		bld.update();

		if (!rewardDelivered)
		{
			if (!canSpeedupInstantBuilding(bld))
				return;

			int exp = bld.speedupGoldExp();

			ServiceLocator.getProfileState().applyExp(exp);
			SoundSystem.playSound(R.raw.upgrade);

			bld.showBonus(0, 0, exp, null);
		}
		else
		{
			if (ServiceLocator.getProfileState().getMoney2() < bld.instantFinishCost())
			{
				WindowUtils.showNotEnoughMoneyAlert(1);
				return;
			}
		}

		int m2 = bld.instantFinishCost();
		
		ServiceLocator.getProfileState().applyMoney2(-m2);		
		LogManager.instance().logEvent("egi", "type", "action", "itemId",
				"instantSpeedup", "cost", m2);


		if (!rewardDelivered)
			bld.instantFinish();

		AchievementsLogic.sharedLogic().addValue(1, "count_instant_speedup");
		
		// When contracts are attached to this building's unique id, only the first one is
		// completed.
		if (ServiceLocator.getContractsManager().getBuildingContracts(String.valueOf(bld.getUniq())).size() > 0)
		{
			ServiceLocator.getContractsManager().getBuildingContracts(String.valueOf(bld.getUniq())).get(0).complete(); 
		}


	}

	/**
	 * Speeds the timer by the building's speedup1 step: refresh, check, charge money1, grant exp,
	 * then apply the speedup and count it.
	 */
	public void speedup1Building(Building bld)
	{
		bld.update();

		if (!canSpeedup1Building(bld))
			return;

		int m1 = bld.speedup1Cost();
		
		mMapState.applyMoney1(-m1);

		int exp = bld.speedup1Exp();

		ServiceLocator.getProfileState().applyExp(exp);
		SoundSystem.playSound(R.raw.upgrade);

		bld.speedup1();
		
		AchievementsLogic.sharedLogic().addValue(1, "count_speedup");
		bld.showBonus(0, 0, exp, null);
	}

	/**
	 * Same sequence as speedup1Building with the speedup5 cost, exp and timer step.
	 */
	public void speedup5Building(Building bld)
	{
		bld.update();

		if (!canSpeedup5Building(bld))
			return;

		int m1 = bld.speedup5Cost();
		
		mMapState.applyMoney1(-m1);

		int exp = bld.speedup5Exp();

		ServiceLocator.getProfileState().applyExp(exp);
		SoundSystem.playSound(R.raw.upgrade);

		bld.speedup5();
		
		AchievementsLogic.sharedLogic().addValue(1, "count_speedup");

		bld.showBonus(0, 0, exp, null);
	}

	/**
	 * If the building cannot be repaired, hotel_atlass shows the money2 alert when repairCost
	 * exceeds money2 and helicopter_area the money1 alert when it exceeds money1, and false is
	 * returned in every case. Otherwise repairCost is compared with the service map state's
	 * money1.
	 */
	public boolean canRepairBuilding(Building bld)
	{
		if (!bld.canRepair())
        {
            if (bld.name().equals("hotel_atlass") && bld.repairCost() > ServiceLocator.getProfileState().getMoney2())
            {
                WindowUtils.showNotEnoughMoneyAlert(1);
                return false;
            }
            else if (bld.name().equals("helicopter_area") && bld.repairCost() > ServiceLocator.getProfileState().getMoney1())
			{
				WindowUtils.showNotEnoughMoneyAlert(0);
			}			
			
            return false;
        }

		if (bld.repairCost() > ServiceLocator.getMapState().getMoney1())
		{
			WindowUtils.showNotEnoughMoneyAlert(0);
			return false;
		}
		
		return true;
	}

	/**
	 * Repairs without charging: grants repair exp, repairs the building, then rolls the resource
	 * bonus and drops the repair bonus. The random money bonus and chest pursuit come later in
	 * repairBuildingEnded.
	 */
	public void repairBuildingWithoutCharge(Building bld)
	{
		int exp = bld.repairExp();

		ServiceLocator.getProfileState().applyExp(exp);

		SoundSystem.playSound(R.raw.object_installation);

		bld.repair();

		checkForResourceBonus(bld);
		checkRepairBonuses(bld);

		bld.showBonus(0, 0, exp, null);
	}

	public void repairBuildingBegan(Building bld)
	{
		if (!canRepairBuilding(bld))
			return;

		int repair_price = bld.repairCost();

		mMapState.applyMoney1(-repair_price);

		repairBuildingWithoutCharge(bld);
	}

	/**
	 * Closes a repair: ends the repair state, rolls the random money bonus and chest pursuit,
	 * checks the universal repair bonus, and raises global, per-map and per-name repair counters.
	 */
	public void repairBuildingEnded(Building bld)
	{
		bld.repairEnd();

		checkForBonusWithBuilding(bld, 1);
        checkForChestPursuit(bld, 1);

        ServiceLocator.getEvents().checkUniversalActionBonus("universal_bonus_building_repair_" + bld.name(), bld.statusPosition());

        AchievementsLogic.sharedLogic().addValue(1, "count_repair");
        AchievementsLogic.sharedLogic().addValue(1, "count_repair_" + String.valueOf(_map.getMapIndex() + 1));
        AchievementsLogic.sharedLogic().addValue(1, "count_repair_" + bld.name());
        if (bld.name().equals("elizabeth_hotel"))
            AchievementsLogic.sharedLogic().addValue(1, "count_repair" +"_elizabeth_hotel");
    }

	/**
	 * Outside NO_WAIT_CASH the building decides through canPay; in NO_WAIT_CASH any building with
	 * positive max cash that is in the working state is accepted.
	 */
	public boolean canPayBuilding(Building bld)
	{
		boolean canpay = false;
		
		switch (_collectAllMode)
		{
			case COLLECT_MODE_NONE:
			case COLLECT_MODE_WAIT_CASH:
				canpay = bld.canPay();
				break;

			case COLLECT_MODE_NO_WAIT_CASH:
				// state 3: cash is ready to be collected
				if (bld.maxCash() > 0 && bld.state() == Building.STATE_WORKING)
                {
                    canpay = true;
                }
				break;
		}
		
		return canpay;
	}

	/**
	 * Collects a building's cash: piastre buildings pay calcCash in money2, others pay money1 plus
	 * any enchant extra. Exp with enchant extras and precision rewards follow, then popups, sound,
	 * afterPay and counters; bonus rolls run only if the building could pay on its own, and the
	 * drop dictionary is applied at the end.
	 */
	public void payBuilding(Building bld)
	{
		if (!canPayBuilding(bld))
			return;

		// The debuff alert shows once, since the flag is cleared right after.
		if (ServiceLocator.getProfileState().getBuffsManager().isDeBuffAlertOn())
        {
            WindowUtils.showDeBuffAlert();
            ServiceLocator.getProfileState().getBuffsManager().setDeBuffAlertOn(false);
        }

        // One random draw is shared by every enchant roll in this collection: with probVal 0.3, a
        // money enchant at chance 0.5 fires while an exp enchant at chance 0.2 does not.
        double probVal = new Random().nextDouble();
        int enchantCash = 0;

		// Cash is computed before afterPay, which runs near the end, so the amount reflects the
		// state before collection.
		int refundCash = bld.calcCash();
		boolean payed;
        int enchantExp = 0;
        int percVal = 0;

        if (bld.isPiastresProfit())
        {
            // A piastre building with nothing to pay returns before any reward, counter or sound.
            if (refundCash <= 0) {
                return;
            }
            // canPay is read before afterPay; in NO_WAIT_CASH mode a building can be collected
            // while canPay is false, and the bonus rolls below are then skipped.
            payed = bld.canPay();

            ServiceLocator.getProfileState().applyMoney2(refundCash);
            LogManager.instance().logEvent("egr", "type", "building", "itemId", bld.name(), "cost", -refundCash);

            addCollectAll(0, refundCash, 0);
        }
        else
        {
            payed = bld.canPay();

            BonusService bonuses = ServiceLocator.getBonuses();

            // Each enchant with the profit handler may set enchantCash; a later matching enchant
            // replaces the earlier amount instead of adding. For example, value 0.2 on a refund of
            // 500 gives 100.
            for (String eid : bld.getEnchants()) {
                if (ServiceLocator.getEnchantService().getEnchantHandlerNames(eid).contains("enchantProfitProbability")) {

                Number value = ServiceLocator.getEnchantService().enchantValue(eid, "enchantProfitProbability");
                double prob = Double.valueOf(ServiceLocator.getEnchantService().enchantProbability(eid, "enchantProfitProbability"));
                if (probVal <= prob) {
                    enchantCash =  (int)Math.round(value.doubleValue()*refundCash);
                }


                }

            }
            // Base cash and enchant extra are credited and added to the collect-all totals as one
            // sum.
            mMapState.applyMoney1(refundCash+enchantCash);
            bonuses.onInstantBonusApplied("profitBonus", bld);
            addCollectAll(refundCash+enchantCash, 0, 0);
        }


		String snipeIcon = null;
        percVal = 0;
		if (!bld.isPiastresProfit())
        {
            // Collecting within 2 time units of collectTime gives the green precision reward;
            // collectTime 10 matches state times strictly between 8 and 12.
            if (Math.abs(bld.stateTime() - bld.collectTime()) < 2.0f)
            {
                percVal = bld.precisionBonus();
                AchievementsLogic.sharedLogic().addValue(percVal, "summ_precision_green_buck");
                snipeIcon = "snipe_green.png";

            }
            
            // The yellow window is centred on 70 percent of collectTime and is checked second, so
            // it wins when both match: with collectTime 10, a state time of 8.5 lies in both
            // windows and gets the yellow icon.
            if (Math.abs(bld.stateTime() - bld.collectTime()*0.7f) < 2.0f)
            {
                percVal = bld.precisionBonus();
                AchievementsLogic.sharedLogic().addValue(percVal, "summ_precision_yellow_buck");
                snipeIcon = "snipe_gold.png";
            }
        }

        // xmas_tree_3 grants no collect exp and shows no popup.
        if (!bld.name().equals("xmas_tree_3"))
        {
            enchantExp = bld.payExp();
            EnchantService enchantSvc = ServiceLocator.getEnchantService();

            for(String eid : bld.getEnchants()) {
                if (enchantSvc.getEnchantHandlerNames(eid).contains("enchantExpPercentProbability")) {

                Number valueExp = enchantSvc.enchantValue(eid, "enchantExpPercentProbability");
                double probExp = Double.valueOf(enchantSvc.enchantProbability(eid, "enchantExpPercentProbability"));
                // Several exp enchants compound because each multiplies the running total: two
                // enchants of 0.5 on 40 give 60, then 90.
                if (probVal <= probExp) {

                    // The exp enchant value multiplies the base exp. Example: value 0.5 on 40
                    // base exp adds 20.
                    enchantExp +=  (int)Math.round(valueExp.doubleValue()*enchantExp);
                }


                }

            }
            ServiceLocator.getProfileState().applyExp(enchantExp);
            addCollectAll(0, 0, enchantExp);

            // Single collections show their popup here; in collect-all mode the totals are shown
            // once by collectAllWithoutCharge instead.
            if (!isCollectAllMode())
            {
                if(bld.isPiastresProfit())
                    bld.showBonus(0, refundCash, 0, enchantCash, enchantExp, null);
                else
                    bld.showBonus(refundCash, 0,enchantCash, 0,enchantExp, snipeIcon, percVal);
            }
        }
		
		// Records the first hotdog collection amount, then the first amount collected after the
		// hotdog has been upgraded; each counter is written only while it is still 0.
		if (bld.name().equals("hotdog"))
        {
			if (AchievementsLogic.sharedLogic().valueForCounter("count_hotdog_paytimes") == 0)
				AchievementsLogic.sharedLogic().addValue(refundCash, "count_hotdog_paytimes");
			else if (AchievementsLogic.sharedLogic().valueForCounter("count_hotdog_paytimes_2") == 0 && bld.upgradeLevel() > 0)
				AchievementsLogic.sharedLogic().addValue(refundCash, "count_hotdog_paytimes_2");
		}

		if (!isCollectAllMode())
		{
			SoundSystem.playSound(bld.collectSoundId());
		}
		
		bld.afterPay();
		
		AchievementsLogic.sharedLogic().addValue(1, "count_collect");
		AchievementsLogic.sharedLogic().addValue(1, "count_collect_" + bld.name());
		
		//check for achievemnt
		if (bld.name().equals("building_airship"))
			AchievementsLogic.sharedLogic().addValue(1, "count_collect_airship");
		
		if (!bld.isPiastresProfit())
        {
            AchievementsLogic.sharedLogic().addValue(refundCash, "summ_collect");
        }

        // Random money, resource, pay bonus and chest pursuit rolls need the building to have been
        // payable on its own.
        if (payed)
        {
            checkForBonusWithBuilding(bld, 0);
            checkForResourceBonus(bld);
            checkPayBonuses(bld);

            checkForChestPursuit(bld, 0);
        }

        // The building's drop dictionary is applied on every collection, and its return value is
        // ignored.
        dropItemsWithDictionary(bld.drop(), bld.statusPosition(), false);

        ServiceLocator.getEvents().checkUniversalActionBonus("universal_bonus_building_pay_" + bld.name(), bld.statusPosition());

	}

    // actionType: 0 collect, 1 repair, 2 destroy, 3 build, 4 upgrade
    public boolean checkForChestPursuit(Building bld, int actionType)
    {
        // For each active chestPursuit event with a "buildings" list, every entry naming this
        // building whose "action" matches actionType gets a fresh random roll; a roll under
        // "chance" shows clickable points with the event's style icon (default
        // pursuit_diamond.png) and credits them under the event's points_id. The result is always
        // false.
        String bName = bld.name();
        ArrayList<Event> events = ServiceLocator.getEvents().getActiveEventArrayByType("chestPursuit", false);
        if (events != null)
        {
            for (Event e : events)
            {
                HashMap<String, Object> options = e.getOptions();

                ArrayList buildings;
                if ((buildings = (ArrayList)options.get("buildings")) != null)
                {
                    String icon;
                    if ((options.containsKey("style")))
                    {
                        // An event with style "gold" would use "pursuit_gold.png".
                        icon = String.format("pursuit_%s.png", (String)(options.get("style")));
                    }
                    else
                    {
                        icon = "pursuit_diamond.png";
                    }

                    String pointsId = (String)options.get("points_id");

                    for (Object ob : buildings)
                    {
                        HashMap<String, String> buildingItem = (HashMap<String, String>)ob;
                        if (buildingItem.get("name").equals(bName))
                        {
                            String action = String.valueOf(buildingItem.get("action"));

                            Double chance = Double.valueOf(buildingItem.get("chance"));

                            // Each matching entry gets its own Random and draw, so two entries for
                            // one building roll independently.
                            float rand = new Random().nextFloat();

                            Log.e("", "rand="+rand+" chance="+chance);

                            switch (actionType)
                            {
                                case 0:
                                    if (action.equals("collect"))
                                    {
                                        if (rand < chance)
                                        {
                                            // Points are stored as text in the event options and
                                            // parsed with Integer.parseInt.
                                            int points = Integer.parseInt(String.valueOf(buildingItem.get("points")));
                                            _map.showClickablePursuitPoints(points, bld.statusPosition(), icon);
                                            ServiceLocator.getProfileState().applyChestPursuitPoints(points, pointsId, e.eventId(), "collect_" + bName);
                                        }
                                    }
                                    break;
                                case 3:
                                    if (action.equals("build"))
                                    {
                                        if (rand < chance)
                                        {
                                            int points = Integer.parseInt(String.valueOf(buildingItem.get("points")));
                                            _map.showClickablePursuitPoints(points, bld.statusPosition(), icon);
                                            ServiceLocator.getProfileState().applyChestPursuitPoints(points, pointsId, e.eventId(), "build_" + bName);
                                        }
                                    }
                                    break;
                                case 4:
                                    if (action.equals("upgrade"))
                                    {
                                        if (rand < chance)
                                        {
                                            int points = Integer.parseInt(String.valueOf(buildingItem.get("points")));
                                            _map.showClickablePursuitPoints(points, bld.statusPosition(), icon);
                                            ServiceLocator.getProfileState().applyChestPursuitPoints(points, pointsId, e.eventId(), "upgrade_" + bName);
                                        }
                                    }
                                    break;
                                case 2:
                                    if (action.equals("destroy"))
                                    {
                                        if (rand < chance)
                                        {
                                            int points = Integer.parseInt(String.valueOf(buildingItem.get("points")));
                                            _map.showClickablePursuitPoints(points, bld.statusPosition(), icon);
                                            ServiceLocator.getProfileState().applyChestPursuitPoints(points, pointsId, e.eventId(), "destroy_" + bName);
                                        }
                                    }
                                    break;
                                case 1:
                                    if (action.equals("repair"))
                                    {
                                        if (rand < chance)
                                        {
                                            int points = Integer.parseInt(String.valueOf(buildingItem.get("points")));
                                            _map.showClickablePursuitPoints(points, bld.statusPosition(), icon);
                                            ServiceLocator.getProfileState().applyChestPursuitPoints(points, pointsId, e.eventId(), "repair_" + bName);
                                        }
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
	 * Applies a reward dictionary of money1, money2, exp and resources at a point, each shown as a
	 * clickable drop. Both money amounts are checked before anything is applied, so a failing
	 * check shows the alert, returns false and grants nothing. A null or empty dictionary returns
	 * true without effect.
	 */
	public boolean dropItemsWithDictionary(HashMap<String, Object> dict, CGPoint point, boolean isPlot)
    {
        if (dict != null && dict.size() > 0)
        {
            int bucks = 0;
            int piastres = 0;
            int xp = 0;
            HashMap<String, Integer> resources = null;

            // Values are cast straight to Integer, so the dictionary must hold boxed ints under
            // these keys.
            if (dict.containsKey("money1"))
            {
                bucks = (Integer)dict.get("money1");
            }
            if (dict.containsKey("money2"))
            {
                piastres = (Integer)dict.get("money2");
            }
            if (dict.containsKey("exp"))
            {
                xp = (Integer)dict.get("exp");
            }


            if (dict.containsKey("resources"))
            {
                resources = (HashMap<String, Integer>)dict.get("resources");
            }

            if (!ServiceLocator.getProfileState().canApplyMoney1((long) bucks))
            {
                WindowUtils.showNotEnoughMoneyAlert(0);
                return false;
            }
            if (!ServiceLocator.getProfileState().canApplyMoney2((long) piastres))
            {
                WindowUtils.showNotEnoughMoneyAlert(1);
                return false;
            }

            if (bucks > 0)
            {
                ServiceLocator.getMap().getPersonController().showClickableDrop("money_bucks.png", point);
                ServiceLocator.getProfileState().applyMoney1((long) bucks);
            }

            if (piastres > 0)
            {
                ServiceLocator.getMap().getPersonController().showClickableDrop("money_piastre.png", point);
                ServiceLocator.getProfileState().applyMoney2((long) piastres);
            }

            if (xp > 0)
            {
                ServiceLocator.getMap().getPersonController().showClickableDrop("fly_xp_light.png", point);
                ServiceLocator.getProfileState().applyExp(xp);
            }


            // Resources are added without a prior check, one drop icon per resource name taken
            // from the resource manager.
            if (resources != null && resources.size() > 0)
            {
                for (String resource : resources.keySet())
                {
                    int count = resources.get(resource);
                    String image = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(resource);
                    ServiceLocator.getMap().getPersonController().showClickableDrop(image, point);
                    ServiceLocator.getProfileState().getResourceManager().addResource(resource, count);
                }
            }
        }

        return true;
    }

	/**
	 * Rolls the global "resourceBonusProb" chance; on success one random "wonder" resource is
	 * added and dropped at the sprite's centre, so position (100, 50) with size 40 by 60 drops at
	 * (120, 80).
	 */
	private void checkForResourceBonus(Building bld)
	{
		double resChance = (Double)ServiceLocator.getGlobalConfig().get("resourceBonusProb");

		double rand = Math.random();

		if (rand <= resChance)
		{
			ResourceManager	rm = ServiceLocator.getProfileState().getResourceManager();
			String res = rm.getRandomResource("wonder");

            rm.addResource(res, 1L);
			
			CGPoint point = bld.spr.getPosition();
			CGSize size = bld.spr.getContentSize();
			
			point = CGPoint.make(point.x + size.width/2, point.y + size.height/2);
			_map.showClickableDrop(1, "resource", res, point);
		}
	}

    /**
     * Builds a bonus from its id, applies it through the bonus service and shows the resulting
     * items at the sprite's centre; a null id does nothing.
     */
    private void dropBonuses(String bonusId, Building bld)
    {
        if (bonusId != null)
        {
            Bonus b = Bonus.makeBonus(bonusId);

            ArrayList<BonusDropItem> items = ServiceLocator.getBonuses().applyBonus(b);
            CGPoint dropPoint = bld.spr.getPositionRef();
            CGSize size = bld.spr.getContentSize();

            dropPoint = CGPoint.ccp(dropPoint.x + size.width/2, dropPoint.y + size.height/2);

            _map.showBonuses(items, dropPoint);
        }
    }

    /**
     * These wrappers each feed one building-specific bonus id into dropBonuses; a building without
     * that bonus returns null and nothing drops.
     */
    private void checkPayBonuses(Building bld)
    {
        dropBonuses(bld.getPayBonus(), bld);
    }

    private void checkRepairBonuses(Building bld)
    {
        dropBonuses(bld.getRepairBonus(), bld);
    }

    private void checkUpgradeBonuses(Building bld)
    {
        dropBonuses(bld.getUpgradeBonus(), bld);
    }

    private void checkUpgradeFinishedBonuses(Building bld)
    {
        dropBonuses(bld.getUpgradeFinishedBonus(), bld);
    }

    private void checkDestroyBonuses(Building bld)
    {
        dropBonuses(bld.getDestroyBonus(), bld);
    }

    private void checkConstructBonuses(Building bld)
    {
        dropBonuses(bld.getConstructBonus(), bld);
    }
	
    /**
     * Only the building's own canMove is consulted; no money is checked here.
     */
    public boolean canRelocateBuilding(Building bld)
    {
        if (!bld.canMove())
        {
            return false;
        }

        return true;
    }

	/**
	 * A building that cannot move makes the money2 alert appear, then nothing else happens.
	 */
	public void relocateBuildingBegan(Building bld)
	{
		if (!canRelocateBuilding(bld))
        {
            WindowUtils.showNotEnoughMoneyAlert(1);
			return;
        }
		
		relocateBuildingBeganNoCheck(bld);
	}

	/**
	 * Relocation itself is done by listeners of ActionRelocateBuilding, which receive the building
	 * as the notification object.
	 */
	public void relocateBuildingBeganNoCheck(Building bld)
	{
		NotificationCenter.defaultCenter().postNotification("ActionRelocateBuilding", null, bld);
	}

	/**
	 * Ends a move: counts it only when the position really changed and the tutorial is over,
	 * refreshes listeners of the building's current-count counter, and lets the building finish
	 * the move.
	 */
	public void relocateBuildingEnded(Building bld, CellCoord newPos)
	{
		SoundSystem.playSound(R.raw.object_installation);

		CellCoord oldPos = bld.coord();

		if (oldPos.x != newPos.x || oldPos.y != newPos.y)
        {
            if (TutorialController.sharedController().isOver())
            {
                AchievementsLogic.sharedLogic().addValue(1, "count_relocate");
            }
        }

		String nowCounter = "count_now_" + bld.name();
		NotificationCenter.defaultCenter().postNotification("Notify_" + nowCounter, null, null);
		
		bld.onRelocateEnded();
		
		// Moving either xmas finale building also marks the xmas event as completed.
		if  (bld.name().equals("xmas_castle_2_12") || bld.name().equals("xmas_fortress"))
	       AchievementsLogic.sharedLogic().setValue(1, "count_xmas_completed");
	}

	/**
	 * Short overload with bgIdx -1, which is nonzero, so the row gets the negative top margin.
	 */
	private View constaractView(String text, String elemText, String icon)
	{
		return constaractView(text, elemText, icon, -1);
	}
	
	/**
	 * Text size is in the TextView's default unit and drops by 2 in portrait, so the default 14
	 * becomes 12.
	 */
	public TextView constaractTextView(String text, String color, boolean bold, int size)
    {
        Context context = CCDirector.sharedDirector().getActivity().getApplicationContext();
        TextView tim = new TextView(context);

        if (WindowsManager.orientation() == Configuration.ORIENTATION_PORTRAIT)
            size -= 2;

        tim.setText(text);
        tim.setTextColor(Color.parseColor(color));

        if (bold)
            tim.setTypeface(null, Typeface.BOLD);

        tim.setTextSize(size);

        return tim;
    }
    public TextView constaractTextView(String text, String color, boolean bold)
    {
        return constaractTextView(text, color, bold, 14);
    }
	
	
	/**
	 * The "-1" colour value means the value text keeps the layout's colour.
	 */
	private View constaractView(String text, String elemText, String icon, int bgIdx)
	{
		return constaractView(text, elemText, new String("-1"), false, icon, bgIdx);
	}
	
	/**
	 * With stroke true the value is drawn bold in green to mark that a buff changed it.
	 */
	private View constaractView(String text, String elemText, String icon, int bgIdx, boolean stroke)
	{
		if (stroke)
			return constaractView(text, elemText, "#0E760E", true, icon, bgIdx);
		else
			return constaractView(text, elemText, new String("-1"), false, icon, bgIdx);
	}
	
	/**
	 * Inflates the landscape or portrait cell layout, fills caption, value and icon from
	 * "icons/building/" plus the icon name, and logs a failed image load instead of throwing. Any
	 * nonzero bgIdx sets a top margin of -4 density-scaled pixels, so at density 2 the margin is
	 * -8 pixels.
	 */
	private View constaractView(String text, String elemText, String color, boolean bold, String icon, int bgIdx)
	{
		Context context = CCDirector.sharedDirector().getActivity().getApplicationContext();
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		RelativeLayout layout = null;

		if (WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE)
			layout = (RelativeLayout)inflater.inflate(R.layout.building_view_item_cell, null, false);
		else
			layout = (RelativeLayout)inflater.inflate(R.layout.building_view_item_cell_vertical, null, false);
		
		TextView textView = (TextView) layout.findViewById(R.id.item_caption);
		
		ImageView iconView = (ImageView) layout.findViewById(R.id.item_image);
		
		TextView elemTextView = (TextView) layout.findViewById(R.id.item_value);



		
		elemTextView.setText(elemText);
		
		if (!color.equals("-1"))
        {
            elemTextView.setTextColor(Color.parseColor(color));
        }

		textView.setText(text);
		
		if (bold)
			elemTextView.setTypeface(null, Typeface.BOLD);


		
		try
        {
            Bitmap bm = ServiceLocator.getContentService().getImage("icons/building/" + icon);
			iconView.setImageBitmap(bm);
        }
		catch (Exception e)
        {
            Log.e("Building", "icon item lost");
        }

		if (bgIdx != 0)
		{
			TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

            int scale = -4;
            scale = AndroidHelpers.getIntValue(scale * CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density);

			params.setMargins(0, scale, 0, 0);
			layout.setLayoutParams(params);
		}
		
		return layout;
	}
	
	/**
	 * Rebuilds the info panel for a shop or map object: clears the layout, then adds rows for
	 * price, profit, energy, staff, exp, build time, count, rating, bonuses and footer text. marg
	 * counts rows already added and is passed as bgIdx, so only rows added with marg 0 skip the
	 * negative margin.
	 */
	public void contexViewByName(LinearLayout layout, String name, boolean payedAction, HashMap<String, Object> shopItem)
	{
	    layout.removeAllViews();

	    HashMap<String, Object> mapObject = new HashMap<>();
	    
	    if (shopItem == null)
	        mapObject = ServiceLocator.getMapObjectInfo().info(name);
	    else
	        mapObject = shopItem;

        boolean piastres = false;

        // Presence of the "piastres" key, whatever its value, switches the profit row to money2
        // wording and icon.
        if (mapObject.containsKey("piastres"))
        {
	        piastres = true;
        }
        
        int marg = 0;

        if (name.equals("world_wonder"))
        {
            TextView textView = constaractTextView(Game.getStringById(R.string.ww_info_text), "#733600", false);
            layout.addView(textView);
        }
	    
	    if (!payedAction)
	    {
	        int price1 = 0;
            try {
                price1 = AndroidHelpers.getIntValue(mapObject.get("money1"));
            } catch (Exception e) {
            }
            int price2 = 0;
            try {
                price2 = AndroidHelpers.getIntValue(mapObject.get("money2"));
            } catch (Exception e) {
            }

	        // The economy discount is applied only to config lookups, matching
	        // constructBuildingBegan, which discounts only when no EventInfo is given.
	        if (shopItem == null)
            {
                float factor = 1.f - ServiceLocator.getBonuses().instantBonusValue("economyBonus", null)/100.f;

                price1 = Math.round(price1*factor);
                price2 = Math.round(price2*factor);
            }

            String caption = Game.getStringById("priceMoney1ComplexTextCaption");

            // Only one price row is shown: money1 when positive, otherwise money2.
            if (price1 > 0)
            {
                View contex = constaractView(caption, String.format(Game.getStringById("priceMoney1ComplexTextValue"), AndroidHelpers.formatNumberWithComas2(price1)), "cash.png", 0);
                layout.addView(contex);
                marg++;
            }
            else if (price2 > 0)
            {
                View contex = constaractView(caption, String.format(Game.getStringById("priceMoney2ComplexTextValue"), AndroidHelpers.formatNumberWithComas2(price2)), "cash_piaster.png", 0);
                layout.addView(contex);
                marg++;
            }
        }
        
        int max_cash = 0;
        
        try
        {
            max_cash = AndroidHelpers.getIntValue(mapObject.get("max_cash"));
        }
        catch (Exception e)
        {
        }

        if (max_cash > 0)
        {
            int payTime = 0;
            try {
                payTime = AndroidHelpers.getIntValue(mapObject.get("pay_time"));
            } catch (Exception e) {
            }

            // The profit row combines max cash with the pay interval formatted by
            // Helpers.timeStrSecond.
            String msg = String.valueOf(piastres?Game.getStringById("maxCashComplexTextMoney2Value"):Game.getStringById("maxCashComplexTextMoney1Value"));

            String icon = String.valueOf(piastres?"cash_piastr_by.png":"cash_by.png");
                        
            String val = Helpers.timeStrSecond(payTime);
            
            msg = String.format(msg, AndroidHelpers.formatNumberWithComas2(max_cash), val);
            
            View contex = constaractView(Game.getStringById("maxCashComplexTextMoney1Caption"), String.format(msg), icon, marg);
            layout.addView(contex);

            marg++;
        }
        
        int energy = 0;

        try
        {
            energy = AndroidHelpers.getIntValue(mapObject.get("energy"));
        }
        catch (Exception e)
        {
        }

        // Producers show their energy with a leading "+", consumers show the negative number; zero
        // adds no row.
        if (energy > 0)
        {
            String msg = String.valueOf(Game.getStringById("energyUseComplexTextValue"));
            View contex = constaractView(Game.getStringById("energyUseComplexTextCaption"), "+" + String.format(msg, energy), "energy_use.png", marg);
            layout.addView(contex);
            marg++;
        }
        else if (energy < 0)
        {
            String msg = String.valueOf(Game.getStringById("energyUseComplexTextValue"));
            View contex = constaractView(Game.getStringById("energyUseComplexTextCaption"), String.format(msg, energy), "energy_use.png", marg);
            layout.addView(contex);
            marg++;
        }

        int staff = 0;
        
      try
      {
          staff = AndroidHelpers.getIntValue(mapObject.get("staff"));
      }
      catch (Exception e)
      {
      }

    // Staff is listed only when negative, the case the staff check in canConstructBuildingByName
    // guards.
    if (staff < 0)
    {
        String msg = String.valueOf(Game.getStringById("staffUseComplexTextValue"));
        View contex = constaractView(Game.getStringById("staffUseComplexTextCaption"), String.format(msg, staff), "staff.png", marg);
        layout.addView(contex);
        marg++;
    }

        float discount = 1;

        int level = 0;

        int money2 = 0;

        try
        {
            level = AndroidHelpers.getIntValue(mapObject.get("level"));
        }
        catch (Exception e)
        {
        }

        try
        {
            money2 = AndroidHelpers.getIntValue(mapObject.get("money2"));
        }
        catch (Exception e)
        {
        }



        // A "pack" entry counts only when present and not the empty string.
        boolean pack = mapObject.get("pack") == null || mapObject.get("pack").equals("") ? false : true;
        boolean notDecreaseExp = mapObject.containsKey("not_decrease_exp");

        // Items bought with money2, packs and items marked not_decrease_exp show full exp; others
        // are scaled by expCoefForBuildingLevel.
        if (money2 > 0 || pack || notDecreaseExp)
            discount = 1.f;
        else
            discount = expCoefForBuildingLevel(level);

        int xp = 0;

        // pearl_caravan always shows its config exp unscaled.
        if (name.equals("pearl_caravan")) {
            xp = AndroidHelpers.getIntValue(mapObject.get("exp"));
        } else {
            try {
                xp = (int)  (AndroidHelpers.getIntValue(mapObject.get("exp")) * discount);
            } catch (Exception e) {
            }

        }



        if (xp > 0)
        {
        	BonusService bsv = ServiceLocator.getBonuses();

        	float exp_mult_b_g = 0;
        	float exp_mult_a_g = 0;
        	int exp_add_b_g = 0;
        	int exp_add_a_g = 0;
        	
            exp_add_b_g = bsv.valueForBuffParam("global_increase_exp_for_build_and_upgrade_buff", "add");
            exp_add_a_g = bsv.valueForBuffParam("global_increase_exp_for_build_buff", "add");
            exp_mult_b_g = bsv.valueForBuffParam("global_increase_exp_for_build_and_upgrade_buff", "mult")/100.f;
            exp_mult_a_g = bsv.valueForBuffParam("global_increase_exp_for_build_buff", "mult")/100.f;
        	
            int exp_add = exp_add_b_g + exp_add_a_g;
            
            // Multipliers apply before the flat additions: xp 100 with multipliers 10 and 20
            // percent and additions 5 and 0 gives 130 + 5 = 135. The row turns bold green when any
            // of the four buff values is positive.
            xp = (int)(xp*(exp_mult_b_g + 1.f + exp_mult_a_g));
            xp += exp_add;
            
            String msg = Game.getStringById("experienceComplexTextValue");
            View contex = constaractView(Game.getStringById("experienceComplexTextCaption"), String.format(msg, xp), "exp.png", marg, (exp_add_b_g > 0 || exp_mult_b_g > 0 || exp_add_a_g > 0 || exp_mult_a_g > 0));
            layout.addView(contex);
            marg++;
        }
        
        int constract_time = 0;
        
        try
        {
            constract_time = AndroidHelpers.getIntValue(mapObject.get("construct_time"));
        }
        catch (Exception e)
        {
        }
        
        // energy buildings get their own construct time buff
        int energy_time_add = 0;
        float energy_time_mult = 0;

        if (energy > 0)
        {
            energy_time_add = ServiceLocator.getBonuses().valueForBuffParam("global_decrease_build_time_energy_building_buff", "add");
            energy_time_mult = ServiceLocator.getBonuses().valueForBuffParam("global_decrease_build_time_energy_building_buff", "mult")/100.f;
        }
 
        
        if (constract_time > 0)
        {
            float constract_time_mult = energy_time_mult + ServiceLocator.getBonuses().valueForBuffParam("global_decrease_construct_time_building_buff", "mult")/100.f;
            
            // Build time is scaled and then offset: 3600 with a combined multiplier of 0.1 and an
            // addition of 60 gives 3960 + 60 = 4020 seconds.
            constract_time = (int) (constract_time*(1+constract_time_mult)) + energy_time_add;
            
            
            
            String msg = Game.getStringById("constructTimeComplexTextValue");
            msg = String.format(msg, Helpers.timeStrSecond(constract_time));

            // The highlight reads the energy-building buff again without checking energy, so that
            // buff alone can mark the row even for non-energy buildings.
            View contex = constaractView(Game.getStringById("constructTimeComplexTextCaption"), msg, "constract_time.png", marg, constract_time_mult != 0 || ServiceLocator.getBonuses().valueForBuffParam("global_decrease_build_time_energy_building_buff", "add") != 0 || ServiceLocator.getBonuses().valueForBuffParam("global_decrease_build_time_energy_building_buff", "mult")/100.f != 0);
            layout.addView(contex);
            marg++;
        }
        
        int maxcount = 0;
        try
        {
            maxcount = AndroidHelpers.getIntValue(mapObject.get("maxcount"));
        }
        catch (Exception e)
        {
        }

        // Counts owned copies in both the warehouse and the map.
        int countNow = ServiceLocator.getWarehouse().countBuildingsByName(name, false) + ServiceLocator.getMap().countBuildingsByName(name);
        
        // With a limit the row reads as "count of limit"; without one it shows the count alone.
        if (maxcount > 0)
        {
        	String msg = Game.getStringById("maxBuildingCountComplexTextValueFrom");
            View contex = constaractView(Game.getStringById("maxBuildingCountComplexTextCaption"), String.format(msg, countNow, maxcount), "building_count.png", marg);
            layout.addView(contex);
        }
        else
        {
        	String msg = Game.getStringById("maxBuildingCountComplexTextValue");
        	View contex = constaractView(Game.getStringById("maxBuildingCountComplexTextCaption"), String.format(msg, countNow), "building_count.png", marg);
        	layout.addView(contex);
        }
        marg++;

        if (mapObject.containsKey("rating_point"))
        {
            String msg = Game.getStringById("ratingPointComplexTextValue");
            msg = String.format(msg, AndroidHelpers.getIntValue(mapObject.get("rating_point")));

            View contex = constaractView(Game.getStringById("ratingPointComplexTextCaption"), msg, null, marg);
            layout.addView(contex);
            marg++;
        }

        ArrayList<String> bonuses = (ArrayList<String>)mapObject.get("bonuses");

        if (bonuses != null)
        {
            // Each non-empty bonus id uses the text "bonus_<id>_text" and the absolute config
            // value, so a value of -15 is shown as 15.
            for (String iter : bonuses)
            {
                if (iter.length() > 0)
                {
                    String bonus_name = String.format("bonus_%s_text", iter);

                    String msg = Game.getStringById(bonus_name);

                    HashMap<String, HashMap<String, Object>> value = (HashMap<String, HashMap<String, Object>>)ServiceLocator.getConfig().get("bonuses");
                    int val = Math.abs(((Integer)value.get(iter).get("value")).intValue());

                    msg = String.format(msg, val);

                    TextView textView = constaractTextView(msg, "#733600", false);
                    layout.addView(textView);
                }
            }
                
            // marg grows once for the whole bonus block, not once per bonus line.
            marg++;
        }

        boolean pl = AndroidHelpers.getBooleanValue(mapObject.get("plant"));
        boolean mon = AndroidHelpers.getBooleanValue(mapObject.get("monument"));

        String addText = null;

        TextView textView = null;

        boolean shop_label = mapObject.containsKey("shopLabel") ? true : false;

        // Plants and monuments get a spacer and a default footer unless a shop label replaces it;
        // monuments with resources get a smaller spacer of size 5.
        if ((pl || mon) && !shop_label)
        {
            if (pl)
            {
                textView = constaractTextView("\n", "#733600", false);
                layout.addView(textView);
                addText = Game.getStringById("plantDefaulText");
                textView = constaractTextView(addText, "#733600", false);
                layout.addView(textView);

            }
            else if (mon)
            {
                if (!mapObject.containsKey("resources"))
                {
                    textView = constaractTextView("\n", "#733600", false);
                    layout.addView(textView);
                }
                else
                {
                    textView = constaractTextView("\n", "#733600", false, 5);
                    layout.addView(textView);
                }

                addText = Game.getStringById("monumentDefaulText");
                textView = constaractTextView(addText, "#733600", false);
                layout.addView(textView);
            }
        }
        
        if (shop_label)
        {
        	String msg = Game.getStringById((String)mapObject.get("shopLabel"));
        	textView = constaractTextView(msg, "#733600", false);
        	layout.addView(textView);
        }
	}

	/**
	 * Builds the same object info as plain text lines instead of views. Values use direct Integer
	 * casts, so a missing or non-Integer value is caught and left at 0. The economy discount is
	 * always applied, and a level note is added when the object unlocks above the player's level.
	 */
	public String contextStrByName(String name, boolean payedAction)
	{
	    StringBuilder info = new StringBuilder(100);

        String str;
	    
        Resources res = CCDirector.sharedDirector().getActivity().getResources();
        
        HashMap<String, Object> mapObject = ServiceLocator.getMapObjectInfo().info(name);
        
        boolean piastres = false;
        
        if (mapObject.containsKey("piastres"))
        {
	        piastres = true;
        }
        
	    if (!payedAction)
	    {
	        int price1 = 0;

	        try
            {
                price1 = (Integer)mapObject.get("money1");
            } 
	        catch (Exception e)
            {
            }
	        
	        int price2 = 0;
	        
	        try
            {
                price2 = (Integer)mapObject.get("money2");
            }
	        catch (Exception e)
            {
            }

            float factor = 1.f - ServiceLocator.getBonuses().instantBonusValue("economyBonus", null)/100.f;

            price1 = Math.round(price1*factor);
            price2 = Math.round(price2*factor);

            if (price1 > 0)
            {
                str = res.getString(R.string.priceMoney1Text);
                str = String.format(str, price1);
                info.append(str);
                info.append("\n");
            }
            else if (price2 > 0)
            {
                str = res.getString(R.string.priceMoney2Text);
                str = String.format(str, price2);
                info.append(str);
                info.append("\n");
            }
        }

        int max_cash = 0;
        
        try
        {
            max_cash = (Integer)mapObject.get("max_cash");
        }
        catch (Exception e)
        {
        }
        
        if (max_cash > 0)
        {
            int payTime = 0;
            try
            {
                payTime = (Integer)mapObject.get("pay_time");
            }
            catch (Exception e)
            {
            }

            String msg = piastres? res.getString(R.string.maxCashTextMoney2):res.getString(R.string.maxCashText);
            String val = AndroidHelpers.timeStr(payTime);
            msg = String.format(msg, max_cash, val);
            
            info.append(msg);
            info.append("\n");
        }
        
        int energy = 0;
        
        try
        {
            energy = (Integer)mapObject.get("energy");
        }
        catch (Exception e)
        {
        }

        if (energy > 0)
        {
            str = res.getString(R.string.generateEnergyText);
            str = String.format(str, energy);
            info.append(str);
            info.append("\n");
        }
        else if (energy < 0)
        {
        		// Consumption is printed as a positive number by negating energy.
        		str = res.getString(R.string.consumeEnergyText);
        		str = String.format(str, -energy);
        		info.append(str);
        		info.append("\n");
        }
            
        int staff = 0;
        
        try
        {
            staff = (Integer)mapObject.get("staff");
        } 
        catch (Exception e)
        {
        }

        if (staff < 0)
        {
            str = res.getString(R.string.needStaffText);
            str = String.format(str, -staff);
            info.append(str);
            info.append("\n");
        }
            
        	int size = 0;

        	try
            {
                size = (Integer)mapObject.get("size");
            }
        	catch (Exception e)
            {
            }

	    str = res.getString(R.string.sizeText);
	    // Size is passed twice because the size text takes both dimensions from the one value.
	    str = String.format(str, size, size);
	    info.append(str);
	    info.append("\n");
            
    	int level = 0;
    	
    	try
        {
            level = (Integer)mapObject.get("level");
        }
    	catch (Exception e)
        {
        }
    	
    	int money2 = 0;

        try
        {
            money2 = (Integer)mapObject.get("money2");
        }
        catch (Exception e)
        {
        }

    	// Exp discounting follows the same money2, pack and not_decrease_exp rule as
    	// contexViewByName.
    	boolean pack = mapObject.get("pack") == null || mapObject.get("pack").equals("") ? false : true;
        boolean notDecreaseExp = mapObject.containsKey("not_decrease_exp");

    	float discount = 1.f;

    	if (money2 > 0 || pack || notDecreaseExp)
    	    discount = 1.f;
    	else
    	    discount = expCoefForBuildingLevel(level);
    	
    	int xp = 0;

        try
        {
            xp = (int)(((Integer)mapObject.get("exp")) * discount);
        } 
        catch (Exception e)
        {
        }

        if (xp > 0)
        {
            str = res.getString(R.string.experienceText);
            str = String.format(str, xp);
            info.append(str);
            info.append("\n");
        }

        int construct_time = 0;
        
        try
        {
            construct_time = (Integer)mapObject.get("construct_time");
        }
        catch (Exception e)
        {
        }
        
        if (construct_time > 0)
        {
            str = res.getString(R.string.constructTimeText);
            str = String.format(str, AndroidHelpers.timeStr(construct_time));
            info.append(str);
            info.append("\n");
        }

        ArrayList<String> bonuses = (ArrayList<String>)mapObject.get("bonuses");

        if (bonuses != null)
        {
        	for (String iter : bonuses)
	        {
        		if (iter.length() > 0)
                {
                    String bonus_name = String.format("bonus_%s_text", iter);

                    str = Game.getStringById(bonus_name);

                    HashMap<String, HashMap<String, Object>> value = (HashMap<String, HashMap<String, Object>>)ServiceLocator.getConfig().get("bonuses");
                    int val = Math.abs(((Integer)value.get(iter).get("value")).intValue());

                    str = String.format(str, val);

                    info.append(str);
                    info.append("\n");
                }
	        }
    	}

        int maxcount = 0;
        
        try
        {
            maxcount = (Integer)mapObject.get("maxcount");
        }
        catch (Exception e)
        {
        }

        if (maxcount > 0)
        {
            str = res.getString(R.string.maxBuildingCount);
            str = String.format(str, maxcount);
            info.append(str);
            info.append("\n");
        }
        
        // Level is read again for the availability note after the exp and count lines.
        level = 0;
        
        try
        {
            level = (Integer)mapObject.get("level");
        }
        catch (Exception e)
        {
        }

        if (level > ServiceLocator.getProfileState().getLevel())
        {
            info.append("\n");
            
            str = res.getString(R.string.canBeAvailableOnLevelText);
            str = String.format(str, level);
            info.append(str);
            info.append("\n");
        }
        
	    return info.toString();
	}
	
	/**
	 * Scales build exp by how far the player's level is above the object's: a gap of 4 or 5 gives
	 * 0.75, 6 gives 0.5, 7 to 9 give 0.25 and 10 or more 0.12. Player 20 and building 14 give a
	 * gap of 6, so 0.5; gaps of 3 or less, including negative ones, give 1.
	 */
	public float expCoefForBuildingLevel(int blvl)
	{
	    int lvl = ServiceLocator.getProfileState().getLevel();
	    
	    int delta = lvl - blvl;
	    
	    if (delta >= 10)
	        return 0.12f;
        else if (delta >= 7)
            return 0.25f;
        else if (delta > 5)
            return 0.5f;
        else if (delta > 3)
            return 0.75f;
        
        return 1f;
	}
	
	/**
	 * Runs one collect-all pass in the given mode with fresh totals, returns to single mode before
	 * showing the totals at the centre, and returns true when any total is positive, which also
	 * raises count_collect_all.
	 */
	public boolean collectAllWithoutCharge(int costMode)
	{
		_collectAllMode = costMode;
		resetCollectAll();
		_map.collectAll();
		
		boolean retVal = false;
		
		_collectAllMode = COLLECT_MODE_NONE;
		
		_map.showBonusAtCenterWithMoney1(_collectAllMoney1, _collectAllMoney2, _collectAllExp);
		if (_collectAllMoney1 > 0 || _collectAllMoney2 > 0 || _collectAllExp > 0)
        {
            retVal = true;
        }
		
		if (retVal)
        {
            AchievementsLogic.sharedLogic().addValue(1, "count_collect_all");
        }
		
		return retVal;
	}


	public void collectAll()
	{
        collectAll(false);
    }

	/**
	 * Costs 1 money2 unless withoutCharge; the money is checked first but taken only when
	 * something was collected, otherwise an alert says nothing was payable and nothing is charged.
	 */
	public void collectAll(boolean withoutCharge)
	{
		if (!withoutCharge && ServiceLocator.getProfileState().getMoney2() < 1)
		{
			WindowUtils.showNotEnoughMoneyAlert(1);
			return;
		}

		if (collectAllWithoutCharge(COLLECT_MODE_WAIT_CASH))
		{
            SoundSystem.playSound(R.raw.click_to_collect_profit);

            if (!withoutCharge)
            {
                ServiceLocator.getProfileState().applyMoney2(-1);
                LogManager.instance().logEvent("egi", "type", "action", "itemId", "collectAll", "cost", 1);
            }
            else
                LogManager.instance().logEvent("egi", "type", "action", "itemId", "collectAll", "cost", 0);

        }
		else 
		{
			AlertLayer.showAlert(Game.getStringById("oops2_text"), Game.getStringById("noPayableBuildingsAlertText"), Game.getStringById("buttonOkText"), null);
		}
	}

	/**
	 * Needs 3 money2 up front; _map.repairAll returns a count, where 0 shows a no-broken-buildings
	 * alert without charge, and a positive count charges 3 and logs it. Repairing more than 3 at
	 * once adds to count_repair_all.
	 */
	public void repairAll()
	{
		if (ServiceLocator.getProfileState().getMoney2() < 3)
		{
			WindowUtils.showNotEnoughMoneyAlert(1);
			return;
		}

		int res = _map.repairAll();
		
		if (res == 0)
		{
			AlertLayer.showAlert(Game.getStringById("buttonHurrahText"), Game.getStringById("noBrokenBuildingsAlertText"), Game.getStringById("buttonOkText"), null);
		}
		else if (res > 0)
		{
            ServiceLocator.getProfileState().applyMoney2(-3);
			LogManager.instance().logEvent("egi", "type", "action", "itemId", "instantRepair", "cost", 3);

            SoundSystem.playSound(R.raw.object_installation);

            if (res > 3)
            {
                AchievementsLogic.sharedLogic().addValue(1, "count_repair_all");
            }
        }
	}

	/**
	 * A missing or non-Integer level leaves 0, which passes whenever the level buff is not
	 * negative.
	 */
	public boolean canConstructBuildingOnLevelByName(String name)
	{
		HashMap<String, Object> mapObject = ServiceLocator.getMapObjectInfo().info(name);
		
		int level = 0;
		
		try
		{
			level = (Integer)mapObject.get("level");
		}
		catch (Exception e) 
		{
		}

		if (!checkForConstructingLevel(level))
			return false;
		
		return true;
	}
	
	/**
	 * The level buff lowers the required level: building level 12 with buff 2 needs 12 - 2 = 10,
	 * which a level-10 player meets.
	 */
	public boolean checkForConstructingLevel(int level)
	{
	    return (level - ServiceLocator.getBonuses().valueForBuffParam("global_decrease_building_min_level_buff")) <= ServiceLocator.getProfileState().getLevel();
	}

	/**
	 * Objects without "prev_building" pass; otherwise at least one copy of the named building must
	 * exist on the map or in the warehouse. An exception while counting leaves 0, so the check
	 * fails.
	 */
	public boolean canConstructBuildingOnNextBuildingByName(String name)
	{
		HashMap<String, Object> mapObject = ServiceLocator.getMapObjectInfo().info(name);
		
		if (!mapObject.containsKey("prev_building"))
			return true;
		
		String prev_building = null;
		
		try
		{
			prev_building = (String) mapObject.get("prev_building");
		}
		catch (Exception e) {}
		
		MapService mapSvc = ServiceLocator.getMap();
		WarehouseService warehouseSvc = ServiceLocator.getWarehouse();
		
		int count = 0;
		try
        {
            count = (warehouseSvc.countBuildingsByName(prev_building) + mapSvc.countBuildingsByName(prev_building));
        }
		catch (Exception e)
        {
            e.printStackTrace();
        }

		if (prev_building == null || count <= 0)
			return false;
		
		return true;
	}

	public boolean checkMaxCount(String name)
	{
		return checkMaxCount(name, false);
	}

	/**
	 * A maxcount of 0 or absent means no limit; otherwise map plus warehouse copies must stay
	 * below it, so maxcount 3 with 2 placed and 1 stored fails because 3 is not below 3.
	 */
	public boolean checkMaxCount(String name, boolean ignoreBlueprints)
	{
		HashMap<String, Object> mapObject = ServiceLocator.getMapObjectInfo().info(name);

		int maxcount = 0;
		try
        {
            maxcount = (Integer)mapObject.get("maxcount");
        } 
		catch (Exception e)
        {

        }
		
		int count = _map.countBuildingsByName(name) + ServiceLocator.getWarehouse().countBuildingsByName(name, ignoreBlueprints);

		return maxcount == 0 || count < maxcount ? true : false;
	}
	
	public int getBuildingCount(String name, boolean ignoreBlueprints)
	{
	    return getBuildingCount(name, ignoreBlueprints, false);
	}
	
	/**
	 * Sums map and warehouse copies, letting callers leave out blueprints and festival buildings.
	 */
	public int getBuildingCount(String name, boolean ignoreBlueprints, boolean ignoreFestivalBuildings)
	{
		return  _map.countBuildingsByName(name, ignoreFestivalBuildings) + ServiceLocator.getWarehouse().countBuildingsByName(name, ignoreBlueprints, ignoreFestivalBuildings);
	}

	public boolean canConstructBuildingByName(String name)
	{
		return canConstructBuildingByName(name, true, true, true, true, true, null);
	}
	
	public boolean canConstructBuildingByName(String name, boolean checkCount)
	{
		return canConstructBuildingByName(name, checkCount, true, true, true, true, null);
	}
	
	/**
	 * Runs the build checks in a fixed order and returns false with an alert at the first failure:
	 * prerequisite, resources, tutorial, region lock, level, count limit, staff, energy, then
	 * money. The checkCount, checkMoney, checkResources and applyEconomy flags skip or adjust
	 * single steps. With showAlert false a missing prerequisite does not block the build.
	 */
	public boolean canConstructBuildingByName(String name, boolean checkCount, boolean checkMoney, boolean checkResources, boolean showAlert, boolean applyEconomy, HashMap<String, Object> shopItem)
	{
    	HashMap<String, Object> objectInfo = null;
    	
    	if (shopItem == null)
        {
            objectInfo = ServiceLocator.getMapObjectInfo().info(name);
        }
        else
        {
            objectInfo = shopItem;
        }

		
    	if (objectInfo.containsKey("prev_building"))
    	{
    		String prevBuilding = null;
    		
    		try
			{
				prevBuilding = (String) objectInfo.get("prev_building");
			}
			catch (Exception e) {}

        	MapService mapSvc = ServiceLocator.getMap();
            WarehouseService warehouseSvc = ServiceLocator.getWarehouse();

            int count = 0;
    		try
            {
                count = warehouseSvc.countBuildingsByName(prevBuilding) + mapSvc.countBuildingsByName(prevBuilding);
            }
    		catch (Exception e)
            {
                e.printStackTrace();
            }
            
    		if (showAlert && prevBuilding != null && count == 0)
            {
                String msg1 = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
                String msg2 = CCDirector.sharedDirector().getActivity().getString(R.string.prev_building_error_text);
                String button = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText);

                AlertLayer.showAlert(msg1, String.format(msg2, Game.getStringById(prevBuilding)), button, null);

                return false;
            }
    	}

        int m1 = 0;
        int m2 = 0;

        // Presents skip reading the price and the resource check, so m1 and m2 stay 0 for them.
        if (objectInfo.containsKey("present") == false)
        {
    		try
            {
                m1 = (Integer)objectInfo.get("money1");
            }
    		catch (Exception e)
            {

            }
    		
    		try
            {
                m2 = (Integer)objectInfo.get("money2");
            }
    		catch (Exception e)
            {
            }
    		
    		if (checkResources)
            {
                HashMap<String, Object> resources = (HashMap<String, Object>)objectInfo.get("resources");

                if (!ServiceLocator.getProfileState().canApplyResources(resources))
                {
                    // The resource alert depends on config: a plain warning when doNotOpenShop is
                    // set, a custom text when specialNotEnoughResText exists, otherwise the
                    // default alert.
                    boolean dontOpenShop = AndroidHelpers.getBooleanValue(objectInfo.get("doNotOpenShop"));
                    if (dontOpenShop)
                    {
                        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(R.string.not_enough_res_for_building_text),
                                             Game.getStringById(R.string.buttonOkText), null);
                        return false;
                    }
                    else if (objectInfo.containsKey("specialNotEnoughResText"))
                    {
                        WindowUtils.showNotEnoughResourcesAlert(null, false, Game.getStringById(String.valueOf(objectInfo.get("specialNotEnoughResText"))));
                    }
                    else
                    {
                        WindowUtils.showNotEnoughResourcesAlert();
                    }

                    return false;
                }
            }
        }

        int staff = 0;
        
        try
        {
            staff = (Integer)objectInfo.get("staff");
        }
        catch (Exception e)
        {
        }
        
        int energy = 0;
        
        try
        {
            energy = (Integer)objectInfo.get("energy");
        }
        catch (Exception e)
        {}
        
        int level = 0;
        
        try
        {
            level = (Integer)objectInfo.get("level");
        }
        catch (Exception e)
        {
        }
        
        BonusService bonusesSvc = ServiceLocator.getBonuses();

        if (applyEconomy)
        {
            float factor = 1.f - bonusesSvc.instantBonusValue("economyBonus", null)/100.f;

            m1 = Math.round(m1*factor);
            m2 = Math.round(m2*factor);
        }
        
        // While the tutorial runs, only objects flagged "tutorial" at or below the player's level
        // may be built, and every later check is skipped.
        if (!TutorialController.sharedController().isOver())
        {
        	boolean tutorial = false;
        	
        	try
        	{
        		tutorial = (Boolean) objectInfo.get("tutorial");
        	}
        	catch (Exception e) {}
        	
        	if (!tutorial || level > ServiceLocator.getProfileState().getLevel())
        		return false;
        	else
        		return true;
        }
        
        int region = (Integer) objectInfo.get("region");
        GameService cns = ServiceLocator.getGameService();
		
		// Region 1 needs the current map to be active and region 4 needs its water region active;
		// map index 2 uses its own locked text for both.
		if (region == 1 && !cns.isMapActive(cns.getCurrentMapIndex()))
		{
			String msg1 = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
			String msg2 = CCDirector.sharedDirector().getActivity().getString(R.string.mapLockedText);
			msg2 = cns.getCurrentMapIndex() == 2 ? CCDirector.sharedDirector().getActivity().getString(R.string.mapLockedTextPart3) : msg2;
			String button = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText);
			AlertLayer.showAlert(msg1, msg2, button, null);
			return false;
		}
		else if (region == 4 && !cns.isWaterRegionMapActive(cns.getCurrentMapIndex()))
		{
			String msg1 = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
			String msg2 = CCDirector.sharedDirector().getActivity().getString(R.string.mapLockedTextWater);
			msg2 = cns.getCurrentMapIndex() == 2 ? CCDirector.sharedDirector().getActivity().getString(R.string.mapLockedTextPart3) : msg2;
			String button = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText);
			AlertLayer.showAlert(msg1, msg2, button, null);
			return false;
		}
        
        if (!checkForConstructingLevel(level))
        {
           
            String msg1 = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
            String msg2 = CCDirector.sharedDirector().getActivity().getString(R.string.notEnoughXPError);
            String ok = CCDirector.sharedDirector().getActivity().getString(R.string.buttonOkText);

            AlertLayer.showAlert(msg1, String.format(msg2, level), ok, null, null, null);
            return false;
        }

        if (checkCount)
        {
            if (!checkMaxCount(name) && !ignoremaxcount)
            {
                String msg1 = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
                String msg2 = CCDirector.sharedDirector().getActivity().getString(R.string.maxLimitBoughtError);
                String button = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText);
                AlertLayer.showAlert(msg1, msg2, button, null);
                return false;
            }
        }
        
        if (!mMapState.canApplyStaff(staff))
        {
        	String msgt = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
        	String msg1 = CCDirector.sharedDirector().getActivity().getString(R.string.notEnoughStaffError);
            String msg2 = CCDirector.sharedDirector().getActivity().getString(R.string.staffCountError);

            // The message shows the missing staff: staff -5 with 10 total and 8 used gives 5 - 2 =
            // 3. Only map index 0 offers a hire button, which opens the admin building window and
            // hides the shop.
            msg2 = String.format(msg2, -staff-(ServiceLocator.getMapState().getTotalStaff()-ServiceLocator.getMapState().getUsedStaff()));
            String close = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText);
            
            String butName = null;
            AlertLayer.OnClickListener listener = null;
            
            if (_map.getMapIndex() == 0)
            {
                butName = CCDirector.sharedDirector().getActivity().getString(R.string.butHireText);
                listener = new AlertLayer.OnClickListener()
                {
                	@Override
                    public void onClick()
                    {
                        BuildingWindowNew.showWithBuilding(ServiceLocator.getMap().getBuildings().get("admin"));
                        NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
                    }
                };
            }

            AlertLayer.showAlert(msgt, msg1+"\n"+msg2, butName, listener, null, null);

            return false;
        }

        // Only consumers are checked: energy -20 with total 100 and used 90 reports -(10) + 20 =
        // 10 missing, and the buy button opens shop tab 2.
        if (!mMapState.canApplyEnergy(energy) && energy < 0)
        {
            String msgt = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
            String msg1 = CCDirector.sharedDirector().getActivity().getString(R.string.notEnoughEnergyError);
            String msg2 = CCDirector.sharedDirector().getActivity().getString(R.string.energyCountError);
            
            msg2 = String.format(msg2, -(ServiceLocator.getMapState().getTotalEnergy()-ServiceLocator.getMapState().getUsedEnergy())-energy);
            String close = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText);
            String buttonName = CCDirector.sharedDirector().getActivity().getString(R.string.buttonBuyText);

            AlertLayer.OnClickListener listener = new AlertLayer.OnClickListener()
            {
            	@Override
                public void onClick()
                {
                    MainScene.instance().getShopPanel().showAtTab(2);
                }
            };

            AlertLayer.showAlert(msgt, msg1+"\n"+msg2, buttonName, listener, null, null);

            return false;
        }
        
        // Money is checked last, after the economy factor has already reduced m1 and m2.
        if (checkMoney)
	    {
	        if (!mMapState.canApplyMoney1(-m1))
	        {
	            WindowUtils.showNotEnoughMoneyAlert(0);
	            return false;
	        }
	
	        if (!ServiceLocator.getProfileState().canApplyMoney2(-m2))
	        {
	            WindowUtils.showNotEnoughMoneyAlert(1);
	            return false;
	        }
	    }
	    
	    return true;
	}

	/**
	 * Rounds down to tens below 10000 and to hundreds from there on: 1234 becomes 1230 and 23456
	 * becomes 23400.
	 */
	private int beautifulInteger(int val)
	{
		if (val < 10000)
			return val/10*10;
		else if (val < 100000)
			return val/100*100;
		else
			return val/100*100;
	}
	
	/**
	 * Rewards a visitor for cleaning a friend's building while clean uses remain: the remaining
	 * count is lowered for this guest, the player gets exp equal to their level and money1 from a
	 * level formula, and two bonus drops follow. Level 16 gives 160 + (int)e^4 * 15 = 160 + 54 *
	 * 15 = 970, which stays 970.
	 */
	public void friendCleanBuilding(Building bld)
	{
	    int clean_count = ServiceLocator.getGameService().friendCleanAvailableCount();
	    if (clean_count <= 0)
	        return;
	    
	    clean_count--;

	    ServiceLocator.getSocial().setCleanAvailableCount(ServiceLocator.getGameService().guestId(), clean_count);
	    
	    int level = ServiceLocator.getProfileState().getLevel();
	    int cash = beautifulInteger(level*10 + (int)Math.exp(Math.sqrt(level))*15);

        ServiceLocator.getProfileState().applyExp(level);
        ServiceLocator.getMapState().applyMoney1(cash);

        _map.showBonusAtBuilding(bld, cash, 0,0,0,level, null);

        dropBonuses("bonus_cleanup", bld);
        dropBonuses(bld.getCleanBonus(), bld);

        AchievementsLogic.sharedLogic().addValue(1, "count_clean");
        AchievementsLogic.sharedLogic().addValue(1, "count_clean_" + String.valueOf(_map.getMapIndex() + 1));
        AchievementsLogic.sharedLogic().addValue(1, "count_today_clean");

        // The social total is read, raised by one and written back.
        int totalClean = ServiceLocator.getSocial().totalCleanCount()+1;
        ServiceLocator.getSocial().setTotalCleanCount(totalClean);
	}

	public boolean isCollectAllMode()
	{
		return _collectAllMode != COLLECT_MODE_NONE;
	}
	
	public void resetCollectAll()
	{
		_collectAllMoney1 = 0;
		_collectAllMoney2 = 0;
		_collectAllExp = 0;
		_collectAllNumber = 0;
	}

	/**
	 * Every call adds one to the call count, whatever the amounts.
	 */
	public void addCollectAll(int m1, int m2, int e)
	{
		_collectAllMoney1 += m1;
		_collectAllMoney2 += m2;
		_collectAllExp += e;
		_collectAllNumber ++;
	}
	
	public int getCollectAllNumber()
	{
		// Logs the count at error level on every call.
		Log.e("collectAllNumber", String.valueOf(_collectAllNumber));
		return _collectAllNumber;
	}

    /**
     * For each active chestPursuit event, logs the seconds since activation for this building's
     * first matching entry; break leaves only the entry loop, so each event can log once.
     */
    private void checkForChestPursuitBuilding(Building bld)
    {

        ArrayList<Event> events = ServiceLocator.getEvents().getActiveEventArrayByType("chestPursuit", false);
        for (Event e : events)
        {
            HashMap<String, Object> options = e.getOptions();


            String pointsId = (String)(options.get("points_id"));

            ArrayList buildings = (ArrayList)options.get("buildings");
            if (buildings != null)
            {
                for (Object ob : buildings)
                {
                    HashMap<String, String> buildingItem = (HashMap<String, String>)ob;
                    if (buildingItem.get("name").equals(bld.name()))
                    {
                        long delta = (System.currentTimeMillis()-e.activationTime())/1000;
                        LogManager.instance().logEvent("event_chestpursuit_building_built", "name", bld.name(), "points_id", pointsId, "time", delta);
                        break;
                    }
                }
            }
        }
    }

}
