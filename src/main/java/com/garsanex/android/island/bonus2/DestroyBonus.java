/*
 * Lets the player choose one building and demolishes it. loadWithCallback subscribes to
 * "NotifySelectBuilding". Through the Runnable, it broadcasts "ActionSelectBuilding" with a filter
 * that accepts only placeable buildings and shows hints. The next event carrying "placed" reaches
 * onBuildingSelected. It demolishes the building when BuildingActions allows it by energy, asking
 * first if the building has enchantments. The callback runs only after an actual demolish, and
 * nothing is saved between sessions.
 */
package com.garsanex.android.island.bonus2;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.BuildingActions;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class DestroyBonus implements Bonus
{
    /**
     * Callback of the current session; it is set to null after it runs on a demolish.
     */
    private BonusCallback callback;
    /**
     * First building the filter accepted; it only decides which hint the filter shows.
     */
    private Building selectedBuilding;
    private EventListener selectListener;

    /**
     * The listener is removed whether or not anything is demolished, so a rejected pick ends the
     * session; in the dialog case this happens before the player answers.
     */
    private void onBuildingSelected(final Building building)
    {
        if (building != null && canDestroyBuilding(building))
        {
            final BuildingActions buildingActions = ServiceLocator.getMapController().getBuildingActions();
            // When canBuildWithEnergy returns false, nothing is demolished and the callback does
            // not run.
            if (buildingActions.canBuildWithEnergy(building))
            {
                // With at least one enchantment, a yes from the dialog is needed; the no button
                // has a null callback, so declining keeps the building and skips the callback.
                if (building.getEnchantNames().size() > 0)
                {
                    String message = IslandGameController.getLocalizedStringById(R.string.destroy_building_with_enchant_alert);
                    String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                    String ok = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
                    String cancel = IslandGameController.getLocalizedStringById(R.string.buttonNoText);

                    // building and buildingActions are declared final so this anonymous callback
                    // can capture them.
                    MessageDialog.Callback okCallback = new MessageDialog.Callback()
                    {
                        @Override
                        public void onConfirm()
                        {
                            buildingActions.demolish(building);
                            if (callback != null)
                            {
                                callback.execute();
                            }
                            callback = null;
                        }
                    };
                    MessageDialog.show(title, message, ok, okCallback, cancel, null);
                }
                else
                {
                    buildingActions.demolish(building);
                    if (callback != null)
                    {
                        callback.execute();
                    }
                    callback = null;
                }
            }
        }
        EventBus.getInstance().removeListener(selectListener);
        selectListener = null;
        selectedBuilding = null;
    }

    /**
     * Only placeable buildings are offered by the filter and accepted for demolition.
     */
    private boolean canDestroyBuilding(Building building)
    {
        return building.isPlaceable();
    }

    @Override
    public String getKind()
    {
        return "destroyBonus";
    }

    @Override
    public void loadWithCallback(HashMap<String, Object> data, BonusCallback callback)
    {
        this.callback = callback;

        final PlacementController.BuildingFilter filter = new PlacementController.BuildingFilter()
        {
            @Override
            public boolean accepts(Building building)
            {
                boolean result = canDestroyBuilding(building);
                
                if (result)
                {
                    selectedBuilding = building;
                    IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("destroyHint"));
                }
                else if (selectedBuilding == null)
                {
                    IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("destroyError"));
                }
                
                return result;
            }
        };

        selectListener = new EventListener("NotifySelectBuilding")
        {
            @Override
            public void onEvent(Object name, Object data)
            {
                HashMap<String, Object> map = (HashMap<String, Object>) data;
                if (map != null && map.containsKey("placed"))
                {
                    onBuildingSelected((Building)map.get("building"));
                }
            }
        };
        EventBus.getInstance().addListener(selectListener);

        org.cocos2d.h.c.h().f().a(new Runnable()
        {
            @Override
            public void run()
            {
                IslandScene.getInstance().getShopPanel().setEnabled(true);
                IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("selectBuildingHint"));
                EventBus.getInstance().notifyListeners("ActionSelectBuilding", null, filter);
            }
        });
    }

    @Override
    public void load(HashMap<String, Object> state) {}
    /**
     * Returning null means BonusManager.saveState stores nothing for this kind.
     */
    @Override
    public HashMap<String, Object> toMap() {return null;}
    @Override
    public void add(Object data) {}
    @Override
    public int findIndex(Object data) {return 0;}

}
