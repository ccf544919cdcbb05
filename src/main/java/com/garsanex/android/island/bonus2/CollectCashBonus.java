/*
 * Collects from all buildings at once through BuildingActions.collectAllByMode and keeps no state
 * of its own.
 */
package com.garsanex.android.island.bonus2;

import com.garsanex.android.island.building2.BuildingActions;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class CollectCashBonus implements Bonus
{
    @Override
    public String getKind()
    {
        return "collectCashBonus";
    }

    @Override
    public void loadWithCallback(HashMap<String, Object> data, BonusCallback callback)
    {
        BuildingActions buildingActions = ServiceLocator.getMapController().getBuildingActions();

        String option = (String)data.get("option");
        // Option "waitForCash" selects mode 1; any other option, or none, selects mode 2.
        int mode = (option != null && option.equals("waitForCash")) ? 1 : 2;

        boolean result = buildingActions.collectAllByMode(mode);

        // The callback runs only when collectAllByMode returns true.
        if (result && callback != null)
        {
            callback.execute();
        }
    }

    @Override
    public void load(HashMap<String, Object> state) {}
    /**
     * Returning null makes BonusManager.saveState skip this kind.
     */
    @Override
    public HashMap<String, Object> toMap() {return null;}
    @Override
    public void add(Object data) {}
    @Override
    public int findIndex(Object data) {return 0;}

}
