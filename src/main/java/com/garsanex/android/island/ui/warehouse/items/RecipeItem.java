/*
 * Handles activation of a recipe entry through the recipe info window, which receives a different
 * callback depending on whether the recipe is unlocked. For a locked recipe, the callback unlocks
 * it at price 0 only when the craft-building quest is finished and the craft-building counter is
 * positive. Otherwise it shows a no-building warning. For an unlocked recipe, the callback opens
 * the upgrade window or the crafting window of the map's "craft_building". The count is not kept
 * in the item but read and written through ResourceManager by recipe id.
 */
package com.garsanex.android.island.ui.warehouse.items;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.buildings.CraftBuilding;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.CraftBuildingInUpgradeWindow;
import com.garsanex.android.island.ui.CraftItemWindow;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.warehouse.InventoryItem;

public class RecipeItem extends InventoryItem {

    /**
     * Only stored and returned; the unlock in activate passes 0L rather than this value.
     */
    private int mUnlockPrice;

    @Override
    public void activate() {
        final ResourceManager manager = ServiceLocator.getProfileState().getResourceManager();
        // Both conditions must hold: the quest "quest_craft_building" is finished and the
        // achievement counter "count_now_craft_building" is above zero.
        boolean isCraftBuilding = ServiceLocator.getQuestService().isQuestFinished("quest_craft_building") && AchievementsLogic.sharedLogic().valueForCounter("count_now_craft_building") > 0;
        final String recipeName = getResId();
        final boolean isUnlocked = manager.isRecipeUnlocked(getResId());
        if (!manager.isRecipeUnlocked(recipeName)) {
            // A final copy is captured by the callback, so the condition is the one evaluated when
            // activate ran, not when the player confirms.
            final boolean haveCraftBuilding = isCraftBuilding;
            WindowUtils.showRecipeInfoWindow(recipeName, isUnlocked, new WindowUtils.CallbackDelegate() {
                @Override
                public void call() {
                    if (haveCraftBuilding) {
                        manager.unlockRecipe(recipeName, 0L);
                        AlertLayer.showAlert(Game.getStringById(R.string.gratsTitleText), String.format(Game.getStringById(R.string.recipe_studying_completed_text), Game.getStringById(recipeName + "_product_text")),
                                Game.getStringById(R.string.buttonOkText), null);
                    } else {
                        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(R.string.no_craft_building_alert),
                                Game.getStringById(R.string.buttonOkText), null);
                    }
                }
            });
        } else {
            final CraftBuilding building = (CraftBuilding)ServiceLocator.getMap().getBuildings().get("craft_building");
            // When the map has no "craft_building" entry, a null callback is passed.
            WindowUtils.showRecipeInfoWindow(recipeName, isUnlocked, building != null ? new WindowUtils.CallbackDelegate() {
                @Override
                public void call() {
                    NotificationCenter.defaultCenter().postNotification("ActionHideWarehouse", null, null);
                    // state 4: the building is being upgraded
                    if (building.state() == 4) {
                        CraftBuildingInUpgradeWindow.show(building);
                    } else {
                        // The enchant level requested is the building's upgrade level plus 5, so
                        // upgrade level 2 asks for level 7. Both boolean flags are passed as true.
                        CraftItemWindow.show(manager.getEnchantsByLevel(building.upgradeLevel() + 4 + 1, true, true), building, recipeName);
                    }
                }
            } : null);
        }
    }

    public long getCount() {
        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
        // Reads the count from ResourceManager by recipe id rather than from a field.
        return  resourceManager.getRecipeCount(getResId());
    }

    public void setCount(long count) {
        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
        resourceManager.setRecipeCount(getResId(), count);
    }

    public int getUnlockPrice() {
        return mUnlockPrice;
    }

    public void setUnlockPrice(int unlockPrice) {
        mUnlockPrice = unlockPrice;
    }
}
