/*
 * Runs a staged seasonal building that the player completes by handing over resources. onReset
 * shows the info dialog while stages remain and marks the badge as clicked. onCollect runs only
 * when the map flag "christmas_building" is set. It checks the current stage's resource list
 * against storage, spends it, grants experience and advances the stage. setState asks for
 * confirmation before a removal at stage 0, the moveable flag is saved as "mIsMoveable", and
 * warehouse and sell checks defer to the parent only when the item repository has no
 * "christmasBuilding" entry.
 */
package com.garsanex.android.island.building;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.BuildingDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.Set;

public class ChristmasBuilding extends MultiStageBuilding
{
    /**
     * Once isFirstPartOnly sets this to true it stays true, and it is persisted across saves.
     */
    private boolean moveable;
    final private String paperAngelResource = "xmas_paper_angel";
    final private int maxPaperAngels = 50;

    public ChristmasBuilding(IslandMap map, String objId)
    {
        super(map, objId);
    }

    @Override
    public void onReset() {
        // The dialog appears only while stages remain; the badge update below runs even after the
        // last stage.
        if (currentStage < stageCount) {
            SoundManager.playSound("santa");
            String title = IslandGameController.getLocalizedString(objectId + "_info_text");
            // The hint is appended at stage 0 unless storage holds exactly maxPaperAngels angels.
            if (getCurrentStage() == 0 && !getLuxuryExchangeRate()) {
                String text = IslandGameController.getLocalizedStringById(R.string.christmas_collect_resources_text);
                title = title + "\n\n" + text;
            }
            BuildingDialog.show("christmas_building", title);
        }

        getBaseCost();
        badgeClicked = true;
        showClickableBadge();
    }

    /**
     * True only when the angel count is exactly 50; 49 or 51 both give false.
     */
    private boolean getLuxuryExchangeRate()
    {
        long paperAngelsInStorage = (int) ServiceLocator.getUserProfile().getStorage().getResourceCount(paperAngelResource);
        return paperAngelsInStorage == maxPaperAngels;
    }
    
    @Override
    public void onCollect() {
    	if (ServiceLocator.getMapController().getFlags().getFlag("christmas_building", false)) {
	        // If the current stage has no resource entry, res is null and nothing happens.
	        HashMap<String, Object> res = (HashMap<String, Object>) getStageResources().get(currentStage);
	        if (res != null) {
	            Set<String> resources = res.keySet();
	            boolean canUpgrade = true;
	            // Every requirement is checked before anything is removed, so a shortfall in one
	            // resource leaves storage untouched and the not-enough-resources dialog is shown.
	            for (String key: resources) {
	                int count = (int) ServiceLocator.getUserProfile().getStorage().getResourceCount(key);
	                int needed = CommonUtils.toInt(((HashMap) getStageResources().get(currentStage)).get(key));
	                if (needed > count) {
	                    canUpgrade = false;
	                }
	            }

	            if (canUpgrade) {
	                for (String key: resources) {
	                    ServiceLocator.getUserProfile().getStorage().removeResource(key, (long) ((Integer) ((HashMap) getStageResources().get(currentStage)).get(key)).intValue());
	                }

	                // Experience is added to the profile and reported through onExp before the
	                // stage advances.
	                int exp = getExp();
	                ServiceLocator.getUserProfile().addExperience(exp);                    
	                onExp(0, 0, exp, null);

	                advanceStage();
	            } else {
	                WindowUtils.showNotEnoughResourcesDialog();
	            }
	        }
    	}
    }

    @Override
    public void setState(int newState)
    {
        // At stage 0, state 5 is not passed to the parent; a dialog confirms the removal on yes
        // and cancels it for the removal target on no.
        if (currentStage == 0 && newState == 5) {
            SoundManager.playEffect(R.raw.mouse_click);

            String caption =  org.cocos2d.h.c.h().b().getString(R.string.warningTitleText);
            String text    =  org.cocos2d.h.c.h().b().getString(R.string.destroyBuildingWarning);
            text = org.cocos2d.h.c.h().b().getString(R.string.removeComicsShop);
            final String yesButtonTitle =  org.cocos2d.h.c.h().b().getString(R.string.buttonYesText);
            final String noButtonTitle  =  org.cocos2d.h.c.h().b().getString(R.string.buttonNoText);
            MessageDialog.show(caption, text, yesButtonTitle, new MessageDialog.Callback() {
                @Override
                public void onClick() {
                    confirmRemoval();
                }
            },noButtonTitle, new MessageDialog.Callback() {
                @Override
                public void onClick() {
                    ServiceLocator.getUserProfile().cancelRemoval(getRemovalTarget());
                }
            });
        } else
            super.setState(newState);

        // Entering state 1 at stage 0 shows the plain badge until the player has opened the dialog
        // once, and the clickable badge after that.
        if (newState == 1 && currentStage == 0) {
            if (!badgeClicked)
                showBadge();
            else
                showClickableBadge();
        }
    }

    @Override
    public void onBuilt()
    {
        // A finished build goes straight to state 3, then the window refresh event and the type
        // and category counters follow.
        setState(3);

        getBaseCost();
        EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
        ServiceLocator.getCounter().countBuildingType(getBuildingType());
        ServiceLocator.getCounter().countBuildingCategory(getBuildingCategory());
        AchievementManager.getInstance().increaseCounter(1, "xmas_2013_main_building_built");
    }

    @Override
    public void upgrade() {
        super.upgrade();

        // The upgrade level is stored as an absolute value, while the second counter grows by one
        // per upgrade.
        AchievementManager.getInstance().setCounter(getUpgradeLevel(), "xmas_2012_main_building_upgrade_level");
        AchievementManager.getInstance().increaseCounter(1, "xmas_main_building_upgrade_level");
    }

    /**
     * Returns true until the repository entry is gone; from then on moveable stays true.
     */
    @Override
    public boolean isFirstPartOnly() {
        if (!moveable) {
            moveable = getExchangeRate();
        }

        return !moveable;
    }

    // True when the item repository has no "christmasBuilding" entry
    private boolean getExchangeRate()
    {
        return ServiceLocator.getItemRepository().findItem("christmasBuilding") == null;
    }

    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> map = super.toSaveMap();
        map.put("mIsMoveable", moveable);
        return map;
    }

    @Override
    public void loadSaveData(HashMap<String, Object> map) {
        super.loadSaveData(map);

        moveable = CommonUtils.toBoolean(map.get("mIsMoveable"));
    }

    public void setMoveable(boolean moveable) {
        this.moveable = moveable;
    }

    @Override
    public int getProfit() {
        // Gives no profit until every stage is finished.
        return (getCurrentStage() < stageCount) ? 0 : super.getProfit();
    }

    @Override
    public boolean needsWarehouse()
    {
    	// While the repository entry exists the building needs no warehouse; without it the parent
    	// decides.
    	return (!getExchangeRate()) ? false : super.needsWarehouse();
    }
    
    @Override
    public boolean isSellable()
    {
    	// Selling follows the same rule and is blocked while the entry exists.
    	return (!getExchangeRate()) ? false : super.isSellable();
    }
}
