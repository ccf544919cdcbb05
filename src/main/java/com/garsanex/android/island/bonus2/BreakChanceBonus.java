/*
 * Lets the player pick one building and stores the configured value for it under the kind
 * "breakChanceReductionBonus". loadWithCallback saves config and callback and subscribes to
 * "NotifySelectBuilding". Through the Runnable, it enables the shop panel, shows a hint and
 * broadcasts "ActionSelectBuilding" with a filter that accepts only eligible buildings. The next
 * event carrying "placed" ends the session in onBuildingSelected. findIndex reads the value back
 * in hundredths, add deletes it, and toMap and load carry the map through saved state.
 */
package com.garsanex.android.island.bonus2;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.building2.Building;

import java.util.HashMap;

public class BreakChanceBonus implements Bonus
{
    private BonusCallback callback;
    private Building selectedBuilding;
    /**
     * Maps a building's unique id, as a string, to its stored value; toMap returns this same map
     * and load replaces it.
     */
    private HashMap<String, Object> values = new HashMap<String, Object>();
    private EventListener selectListener;
    /**
     * Data from the last loadWithCallback; getValue reads its "value".
     */
    private HashMap<String, Object> config;

    private double getValue()
    {
        double result = CommonUtils.toDouble(config.get("value"));
        return result;
    }

    /**
     * Any placed selection ends the session; a null or ineligible building gets no value, and the
     * callback is dropped without running.
     */
    private void onBuildingSelected(Building building)
    {
        if (building != null && isEligible(building))
        {
            values.put(String.valueOf(building.getUniqueId()), getValue());
            if (callback != null)
            {
                callback.execute();
            }
        }
        EventBus.getInstance().removeListener(selectListener);
        callback = null;
        selectListener = null;
        selectedBuilding = null;
    }

    /**
     * Only buildings in state 3 that report isReady qualify.
     */
    private boolean isEligible(Building building)
    {
        return (building.getState() == 3 && building.isReady());
    }

    @Override
    public String getKind()
    {
        return "breakChanceReductionBonus";
    }

    @Override
    public void loadWithCallback(HashMap<String, Object> data, BonusCallback callback)
    {
        this.config = data;
        this.callback = callback;

        final PlacementController.BuildingFilter filter = new PlacementController.BuildingFilter()
        {
            @Override
            public boolean accepts(Building building)
            {
                boolean result = isEligible(building);
                
                if (result)
                {
                    selectedBuilding = building;
                    IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("scrollDestroyChanceHint"));
                }
                else if (selectedBuilding == null)
                {
                    IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("enchantRepairCostError"));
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
                    onBuildingSelected((Building) map.get("building"));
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
    public void load(HashMap<String, Object> state)
    {
        // A null state keeps the current map.
        if (state != null) {
            values = state;
        }
    }

    @Override
    public HashMap<String, Object> toMap()
    {
        return values;
    }

    @Override
    public void add(Object target)
    {
        // Removes the building's stored value, so findIndex returns 0 for it afterwards.
        if (target instanceof Building) {
            String buildingId = String.valueOf(((Building) target).getUniqueId());
            values.remove(buildingId);
        }
    }

    @Override
    public int findIndex(Object target)
    {
        // The stored value in hundredths, rounded, so 0.25 gives 25; non-buildings and buildings
        // with no entry give 0.
        int result = 0;
        if (target instanceof Building) {
            String buildingId = String.valueOf(((Building) target).getUniqueId());
            if (values.containsKey(buildingId)) {
                double value = ((Number) values.get(buildingId)).doubleValue() * 100.0;
                result = (int)Math.round(value);
            }
        }
        return result;
    }
}
