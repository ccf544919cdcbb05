/*
 * Lets the player choose one building and stores a profit value rolled from config for it.
 * loadWithCallback saves config and callback, subscribes to "NotifySelectBuilding" and broadcasts
 * "ActionSelectBuilding" with a filter built on canApply. The next event with "placed" reaches
 * onBuildingSelected. For an eligible building it rolls and stores a value, then runs the
 * callback, and in every case it ends the session. findIndex reports the value in hundredths, add
 * deletes it, and toMap and load carry the map through saved state.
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
import java.util.Random;

public class ProfitBonus implements Bonus
{
    private BonusCallback callback;
    private Building selectedBuilding;
    /**
     * Maps a building's unique id string to its rolled value; toMap returns this same map.
     */
    private HashMap<String, Object> values = new HashMap<String, Object>();
    private EventListener selectListener;
    private HashMap<String, Object> config;

    // "value" is either a single number or "a;b", rolled in hundredths
    private double rollValue()
    {
        // Three or more parts, such as "1;2;3", leave the result at 0.
        double result = 0;
        String[] items = String.valueOf(config.get("value")).split(";");
        if (items.length == 1)
        {
            // A single number is used as is, without rounding to hundredths.
            result = CommonUtils.toDouble(items[0]);
        }
        else if (items.length == 2)
        {
            // Example: "0.1;0.25" gives min 10 and max 25; nextInt(16) yields 0 to 15, so value is
            // 10 to 25 and the result is 0.10 to 0.25.
            double min = CommonUtils.toDouble(items[0]) * 100.0;
            double max = CommonUtils.toDouble(items[1]) * 100.0;

            // A max below min makes nextInt throw.
            int value = (int)min + (new Random()).nextInt((int)max - (int)min + 1);

            result = value / 100.0;
        }
        return result;
    }

    private void onBuildingSelected(Building building)
    {
        if (building != null && canApply(building))
        {

            // Each pick draws a fresh roll, so two buildings can get different values.
            values.put(String.valueOf(building.getUniqueId()), rollValue());

            if (callback != null)
            {
                callback.execute();
            }
        }
        // Reached for every placed event, eligible or not, so one pick always ends the session.
        EventBus.getInstance().removeListener(selectListener);
        callback = null;
        selectListener = null;
        selectedBuilding = null;
    }

    /**
     * Eligible buildings are in state 3, have positive profit, are not paid with piastres and fail
     * BonusCheck.isAvailable; both the filter and onBuildingSelected use this check.
     */
    private boolean canApply(Building building)
    {
        if (building.getState() == 3 && building.getProfit() > 0 && !building.isPaidWithPiastres() && !BonusCheck.isAvailable(building))
        {
            return true;
        }
        return false;
    }

    @Override
    public String getKind()
    {
        return "profitBonus";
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
                boolean result = canApply(building);

                if (result)
                {
                    selectedBuilding = building;
                    IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("profitHint"));
                }
                else if (selectedBuilding == null)
                {
                    IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("profitError"));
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
        if (state != null)
        {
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
        // Removes the building's stored value; other target types are ignored.
        if (target instanceof Building)
        {
            String buildingId = String.valueOf(((Building)target).getUniqueId());
            values.remove(buildingId);
        }
    }

    @Override
    public int findIndex(Object target)
    {
        int result = 0;
        if (target instanceof Building)
        {
            String buildingId = String.valueOf(((Building)target).getUniqueId());
            if (values.containsKey(buildingId))
            {
                // A rolled 0.15 is reported as 15.
                double value = ((Number) values.get(buildingId)).doubleValue() * 100.0;
                result = (int)Math.round(value);
            }
        }
        return result;
    }

}
