/*
 * Drives a quest-activated building that starts locked and broken and unlocks once map 1 is active
 * and region 2 is open. Activating it then opens a water-regions map whose building limit grows
 * with the upgrade level. Symbols and per-level map limits come from the "pharos" global config.
 * The constructor registers three notification observers for region unlocks, building upgrades and
 * map loads, and removeSelf must unregister all of them. An energy counter is filled by
 * applyEnergy or addEnergy and reset on each upgrade.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.activators.PharosActivator;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.services.ConfigService;
import com.garsanex.android.island.services.QuestService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.QuestWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.types.CGPoint;

public class PharosBuilding extends ActivatingBuilding implements AccumulatingEnergyBuilding {
	private boolean mIsUnlocked;
	/**
	 * Energy put into the current upgrade stage; onUpgrade and recalcEnergy reset it to 0.
	 */
	private int mEnergyCount;
	
	private NotificationObserver mRegionUnlockedObserver;
	private NotificationObserver mBuildingUpgraded;
    private NotificationObserver mMapLoadedObserver;

	public PharosBuilding(LogicMap map, String typeName) {
		super(map, typeName);
		mBadgeOffset = CGPoint.ccp(15, 15);
		
		// Region unlock notifications carry the region number as a Number, which checkForQuest
		// unboxes.
		mRegionUnlockedObserver = new NotificationObserver("NotifyRegionUnlocked") {
			@Override
			public void onMessage(Object sender, Object obj) {
                checkForQuest(obj);
			}
		};
		
		NotificationCenter.defaultCenter().addObserver(mRegionUnlockedObserver);
		
		mBuildingUpgraded = new NotificationObserver("NotifyBuildingUpgrade") {
			@Override
			public void onMessage(Object sender, Object obj) {
				// Counts achievements only for coffee or sushi buildings that reach upgrade level
				// 5.
				Building building = (Building)obj;
				if (building.upgradeLevel() == 5) {
					if (building.name().equals("coffee"))
						AchievementsLogic.sharedLogic().addValue(1, "count_coffee_upgraded");
					else if (building.name().equals("sushi"))
						AchievementsLogic.sharedLogic().addValue(1, "count_sushi_upgraded");
				}
			}
		};
		
		NotificationCenter.defaultCenter().addObserver(mBuildingUpgraded);

        mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
            @Override
            public void onMessage(Object sender, Object obj) {
                // On map 1 the water region index is shifted by one before the quest check. For
                // example, index 20 becomes region 21, the only value checkForQuest acts on.
                if (ServiceLocator.getGameService().getCurrentMapIndex() == 1) {
                    int waterRegionIndex = ServiceLocator.getRegions().currentWaterRegion();
                    int region = waterRegionIndex + 1;
                    checkForQuest(region);
                }
            }
        };

        NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);
	}

	@Override
	public int getEnergyCount()
	{
		return mEnergyCount;
	}

	@Override
	public HashMap<String, Object> dictionary() {
		HashMap<String, Object> dict = super.dictionary();
		dict.put("mIsUnlocked", mIsUnlocked);
		dict.put("mEnergyCount", mEnergyCount);
		return dict;
	}

	@Override
	public void loadFromDictionary(HashMap<String, Object> dict) {
		super.loadFromDictionary(dict);

		// mEnergyCount is a required key, since a missing value fails the unboxing. mIsUnlocked is
		// optional and keeps its current value when absent.
		mEnergyCount = (Integer) dict.get("mEnergyCount");
		if (dict.containsKey("mIsUnlocked")) {
			mIsUnlocked = (Boolean)dict.get("mIsUnlocked");
		}
		
		// Refreshes the symbol from the loaded state and upgrade level.
		updateSymbol();

        if (mIsUnlocked && mIsActivated) {
            ServiceLocator.getGameService().isGuestMode();
        }
	}
	
	@Override
	public void removeSelf()
	{
		super.removeSelf();
		// The region, upgrade and map-loaded observers are all removed.
		NotificationCenter.defaultCenter().removeObserver(mRegionUnlockedObserver);
		NotificationCenter.defaultCenter().removeObserver(mBuildingUpgraded);
		NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
	}
	
	@Override
	public boolean needShowInfo()
	{
		return false;
	}
	
	@Override
	public boolean canBeCleaned() {
		return false;
	}
	
	@Override
	public boolean canPay() {
		return false;
	}

	@Override
	public boolean canMove() {
		return false;
	}

	@Override
	public boolean canRepair() {
		return false;
	}

	@Override
	protected QuestActivator createActivator() {
		return new PharosActivator(this);
	}
	
	@Override
	public void activatedClick() {
        // Reports the activator's name to the quest service when the activated building is
        // clicked.
        ServiceLocator.getQuestService().activatorLaunched(activator.getName());
	}

	@Override
	public boolean canUpgrade() {
		return false;
	}
	
	@Override
	public void onClick() {
		// A locked building shows the islander's quest window instead of the normal click
		// handling.
		if (mIsUnlocked)
			super.onClick();
		else {
			String title = Game.getStringById("questPharosRepairStart");
			String text = Game.getStringById("secondPartLockedTextPharos");

			QuestWindow questWindow = new QuestWindow(title, text, null, "islanderAvatar.png");
			questWindow.setNpcName(Game.getStringById("islanderName"));
			questWindow.show();
		}
	}

	@Override
	public boolean canDestroy() {
		return false;
	}

	@Override
	public boolean canWarehouseStore() {
		return false;
	}

	@Override
	public void onBroken() {
	}

	@Override
	public void onRepaired() {
	}
	
	private HashMap<String, Object> pharosConfig() {
		ConfigService config = ServiceLocator.getGlobalConfig();
		return (HashMap<String, Object>)config.get("pharos");
	}
	
	private String brokenSymbol() {
		return (String)pharosConfig().get("brokenSymbol");
	}
	
	private ArrayList<String> stateSymbols() {
		return (ArrayList<String>)pharosConfig().get("stateSymbols");
	}
	
	public void updateSymbol() {
		ArrayList<String> stateSymbols = stateSymbols();

		// A broken building uses its own symbol. Otherwise the upgrade level indexes stateSymbols,
		// and a level past the end of the list keeps the current symbol.
		if (state() == STATE_BROKEN) {
			setSymbol(brokenSymbol());
		}
		else {
			int symbolIndex = upgradeLevel();
			if (symbolIndex < stateSymbols.size())
				setSymbol(stateSymbols.get(symbolIndex));
		}
	}

	private boolean checkUnlockingConditions() {
		return ServiceLocator.getGameService().isMapActive(1)
				&& ServiceLocator.getRegions().regionIsUnlocked(2);
	}

	@Override
	public void update() {
		super.update();
		
		// Checked on each update while the building is broken and locked. Unlocking sets
		// mIsUnlocked, so the repair quest is activated only once.
		if (_state == STATE_BROKEN && !mIsUnlocked) {
			if (checkUnlockingConditions()) {
				unlock();
				ServiceLocator.getQuestService().activateQuest("quest_pharos_repair1");
			}
		}
	}
	
	public void unlock() {
		mIsUnlocked = true;
	}
	
	private int mapLimit() {
		ArrayList<Object> mapLimits = (ArrayList<Object>)pharosConfig().get("mapLimits");
		// Clamps to the last entry, so levels past the list reuse the highest limit. For example,
		// with three limits, level 5 reads index 2.
		int index = Math.min(_upgradeLevel, mapLimits.size() - 1);
		return (Integer)mapLimits.get(index);
	}

	/**
	 * Marks the building working, opens map 1 and applies the current level's limit. It then
	 * records stage 1 before announcing NotifyPharosIsActive.
	 */
	public void activate() {
		mIsActivated = true;
		setState(STATE_WORKING);
		ServiceLocator.getGameService().activateWaterRegionsMap(1);
		onUpgrade();
		AchievementsLogic.sharedLogic().setValue(1, "count_pharos_stage");
        NotificationCenter.defaultCenter().postNotification("NotifyPharosIsActive", null, null);
	}
	
	private void onUpgrade() {
		mEnergyCount = 0;
		// The building limit for map 1 follows the current upgrade level, and the symbol change is
		// posted to the GL thread.
		ServiceLocator.getGameService().setMapBuildingsLimit(1, mapLimit(), 4);
		ServiceLocator.getGameService().runOnGlThread(new Runnable() {
			@Override
			public void run() {
				updateSymbol();
			}
		});
	}
	
	public void recalcEnergy() {
		mEnergyCount = 0;
	}
	
	public void updgrade() {
		_upgradeLevel ++;
		onUpgrade();
		// The stage achievement value is the upgrade level plus one.
		AchievementsLogic.sharedLogic().setValue(_upgradeLevel + 1, "count_pharos_stage");
	}
	
	private void checkForQuest(Object arg) {
        int region = ((Number)arg).intValue();

		// Quests are only started once the building is both unlocked and activated.
		if (mIsActivated && mIsUnlocked) {
			QuestService questService = ServiceLocator.getQuestService();
			
			// Starts the first upgrade quest for region 21 only if it is neither active nor
			// finished and the last repair quest is done.
			if (region == 21 && !questService.isQuestActive("quest_pharos_upgrade1_1") && !questService.isQuestFinished("quest_pharos_upgrade1_1")) {
				if (questService.isQuestFinished("quest_pharos_repair3"))
					questService.activateQuest("quest_pharos_upgrade1_1");
			}
		}
	}

    public boolean applyEnergy () {
        // Spends one unit from the profile and credits it here. If the profile cannot pay, it
        // shows the not-enough-energy alert and leaves the count unchanged.
        if (ServiceLocator.getProfileState().canApplyEnergy(-1))
        {
            mEnergyCount++;
            ServiceLocator.getProfileState().applyEnergy(-1);
            return true;
        }
        else
        {
            WindowUtils.showNotEnoughActionEnergyAlert();
            return false;
        }
    }
	
	public void addEnergy(int energy)
	{
		mEnergyCount += energy;
	}
	
	public boolean isActive() {
		return mIsActivated;
	}
	
	public void setUpgradeLevel (int upgradeLevel) {
		_upgradeLevel = upgradeLevel;
	}
	
	public void setActivated (boolean isActive) {
		mIsActivated = isActive;
	}
}
