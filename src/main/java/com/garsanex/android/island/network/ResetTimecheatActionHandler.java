/*
 * Handles "resetTimeCheat" by clearing TimeSource's time-cheat state and then restarting the
 * timers that run against it: staff and group add times, chest time, the marathon, expeditions,
 * energy and traders. resetTrader is public and static, so it can be called without an action. Its
 * exceptions are caught and printed here, so the action still returns true.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ResetTimecheatActionHandler implements NetworkActionManager.NetworkActionHandler {
    @Override
    public boolean processAction(HashMap<String, Object> action) {
        TimeSource.instance().resetTimecheat();

        PersonController pk = ServiceLocator.getMap().getPersonController();

        pk.resetStaffAddTime();
        pk.resetGroupsLastAddTime();
        ServiceLocator.getMapState().resetChestTime();
        ServiceLocator.getGameService().resetMarathon();
        ServiceLocator.getExpeditionManager().reset();
        ServiceLocator.getMap().getPersonController().resetStaffAddTime();

        ServiceLocator.getProfileState().refillEnergy();
        try {
            resetTrader();
        } catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Resets traders in two places. On the current map, every live Building named "trader" gets
     * resetStateTime. For each other active map among the current map's shared indexes, every
     * stored building entry named "trader" gets "statestarttime" set to the current TimeSource
     * time.
     */
    public static void resetTrader() {
        for (Building b : ServiceLocator.getMap().getBuildings().objects()) {
            if (b.name().equals("trader")) {
                b.resetStateTime();
            }
        }

        // The current map's own index is skipped because its traders were already reset through
        // the live objects above; maps that are not active are skipped too.
        for (int i : ServiceLocator.getGameService().getCurrentMap().getSharedMapIndexes()) {
            if (i != ServiceLocator.getGameService().getCurrentMap().getMapIndex() && ServiceLocator.getGameService().isMapActive(i)) {
                HashMap<String, Object> otherMapData = ServiceLocator.getGameService().getMapData(i);

                if (otherMapData != null) {
                    ArrayList<HashMap> otherBuildingsData = (ArrayList<HashMap>) otherMapData.get("buildings");

                    // Entries without a "name" key are skipped. The name is compared with equals,
                    // so only a stored value equal to the string "trader" matches.
                    for (HashMap buildingInfo : otherBuildingsData) {
                        if (buildingInfo.containsKey("name")) {
                            Object name = buildingInfo.get("name");
                            if (name.equals("trader")) {
                                buildingInfo.put("statestarttime", TimeSource.timeStatic());
                            }
                        }
                    }
                }
            }
        }
    }

    public String actionCanProcess() {
        return "resetTimeCheat";
    }
}
