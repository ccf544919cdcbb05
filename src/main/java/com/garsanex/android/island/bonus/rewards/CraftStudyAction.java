/*
 * Reward entry for a craft recipe keyed by getKey() that opens the recipe info dialog in one of
 * two flows. For an unstudied recipe, confirming unlocks it only when the craft-building quest is
 * active with a positive counter; otherwise it shows a warning. For a studied recipe, confirming
 * hides the warehouse and opens either the craft building's view or its craft list with the recipe
 * passed along. Craft progress is not stored here but read from and written to the resource
 * manager's recipe count under the same key.
 */
package com.garsanex.android.island.bonus.rewards;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.building.CraftBuilding;
import com.garsanex.android.island.dialogs.BuildingViewDialog;
import com.garsanex.android.island.dialogs.CraftDispatcher;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.bonus.BonusItem;
import com.garsanex.android.island.services.ServiceLocator;

public class CraftStudyAction extends BonusItem {

    @Override
    public void apply() {
        final ResourceManager resources = ServiceLocator.getUserProfile().getResourceManager();
        // Evaluated once before any dialog opens, so onConfirm uses the quest state as it was when
        // apply ran.
        final boolean hasCraftQuest = ServiceLocator.getAchievementTracker().hasQuest("quest_craft_building") && AchievementManager.getInstance().getCounter("count_now_craft_building") > 0;

        final String recipeId = getKey();
        // The branch below tests the same key, so isStudied is false in the first branch and true
        // in the second; it is passed to the dialog in both.
        final boolean isStudied = resources.isRecipeStudied(getKey());
        if (!resources.isRecipeStudied(recipeId))
        {
            WindowUtils.showRecipeInfoDialog(recipeId, isStudied, new WindowUtils.SimpleCallback()
            {
                @Override
                public void onConfirm()
                {
                    if (hasCraftQuest) {
                        // The recipe is unlocked with 0L as the second argument, then a
                        // congratulation dialog names the product via the localized key recipeId +
                        // "_product_text".
                        resources.unlockRecipe(recipeId, 0L);
                        MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.gratsTitleText), String.format(IslandGameController.getLocalizedStringById(R.string.recipe_studying_completed_text), IslandGameController.getLocalizedString(recipeId + "_product_text")), IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
                    } else {
                        MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText), IslandGameController.getLocalizedStringById(R.string.no_craft_building_alert), IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
                    }
                }
            });
        }
        else
        {
            final CraftBuilding craftBuilding = (CraftBuilding) ServiceLocator.getMapController().getBuildingManager().getBuilding("craft_building");
            // With no building registered as "craft_building" the dialog still opens but gets a
            // null callback, so craftBuilding is never dereferenced.
            WindowUtils.showRecipeInfoDialog(recipeId, isStudied, craftBuilding != null ? new WindowUtils.SimpleCallback()
            {
                @Override
                public void onConfirm()
                {
                    EventBus.getInstance().notifyListeners("ActionHideWarehouse", null, null);
                    // State 4 opens the generic building view instead of the craft list.
                    if (craftBuilding.getState() == 4)
                    {
                        BuildingViewDialog.show(craftBuilding);
                    }
                    else
                    {
                        // Crafts are requested for the building's level plus five, e.g. a level 2
                        // building asks for level 7, with both flags true, and recipeId is handed
                        // to the dispatcher.
                        CraftDispatcher.show(resources.getCraftsForLevel(craftBuilding.getLevel() + 4 + 1, true, true), craftBuilding, recipeId);
                    }
                }
            } : null);
        }
    }

    public long getCraftProgress() {
        return ServiceLocator.getUserProfile().getResourceManager().getRecipeCount(getKey());
    }

    public void setCraftProgress(long craftProgress) {
        ServiceLocator.getUserProfile().getResourceManager().setRecipeCount(getKey(), craftProgress);
    }
}
