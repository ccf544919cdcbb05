/*
 * Finishes the install of one broken building chosen by the player. loadWithCallback stores the
 * callback, registers a NotifySelectBuilding listener and posts a task that shows the shop panel
 * and a hint and sends ActionSelectBuilding with a filter built on isRepairable. When a selection
 * event with a "placed" key arrives, repairSelected finishes the building's install and runs the
 * callback. It always unregisters the listener and clears the stored state, so each load handles
 * exactly one placed selection.
 */
package com.garsanex.android.island.bonus2;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class RepairBonus implements Bonus {
    private BonusCallback callback;
    private EventListener handler;
    private Building selectedBuilding;

    @Override
    public String getKind() {
        return "repairBonus";
    }

    @Override
    public void loadWithCallback(HashMap<String, Object> map, BonusCallback callback) {
        this.callback = callback;

        //filter
        final PlacementController.BuildingFilter filter = new PlacementController.BuildingFilter() {
            @Override
            public boolean accepts(Building b) {
                boolean accepts = isRepairable(b);
                if (accepts) {
                    IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("repairHint"));
                } else if (selectedBuilding == null) {
                    IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("repairError"));
                }

                return accepts;
            }
        };

        //event handler
        this.handler = new EventListener("NotifySelectBuilding") {
            @Override
            public void onEvent(Object sender, Object param) {
                HashMap map = (HashMap) param;

                // Events without a map or without a "placed" key are ignored and the listener
                // stays registered.
                if (map != null) {
                    if (map.containsKey("placed"))
                        repairSelected((Building) map.get("building"));
                }
            }
        };
        // Registered before the selection request is posted, so the listener is already in place
        // for the reply.
        EventBus.getInstance().addListener(this.handler);

        org.cocos2d.h.c.h().f().a(new Runnable() {
            @Override
            public void run() {
                IslandScene.getInstance().getShopPanel().setVisible(true);
                IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("selectBuildingHint"));
                EventBus.getInstance().notifyListeners("ActionSelectBuilding", null, filter);
            }
        });
    }

    private void repairSelected(Building b) {
        // The building from the event is checked again here; a null or failing building ends the
        // bonus without running the callback.
        if (b != null && isRepairable(b)) {
            ServiceLocator.getMapController().getBuildingActions().finishInstall(b);
            if (callback != null)
                callback.execute();
        }

        EventBus.getInstance().removeListener(handler);

        callback = null;
        handler = null;
        selectedBuilding = null;
    }

    private boolean isRepairable(Building b) {
        return b.isBroken() && !b.getObjectId().equals("hotel_atlass") && !BonusCheck.isAvailable(b);
    }

    @Override
    public int findIndex(Object name) {
        return 0;
    }

    @Override
    public void load(HashMap<String, Object> data) {

    }

    @Override
    public void add(Object item) {

    }

    @Override
    public HashMap<String, Object> toMap() {
        return null;
    }
}
