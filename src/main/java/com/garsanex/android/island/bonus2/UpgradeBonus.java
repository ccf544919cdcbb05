/*
 * Applies an upgrade to one building the player picks. loadWithCallback stores the callback,
 * registers a NotifySelectBuilding listener and posts a selection request filtered by
 * isUpgradable, which also shows the upgrade or error hint. A selection event with a "placed" key
 * calls upgradeSelected, which checks the building again, applies the upgrade reward and runs the
 * callback. It always unregisters the listener and clears the stored state, so each load ends
 * after one placed selection.
 */
package com.garsanex.android.island.bonus2;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.building.AdminStaffBadge;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class UpgradeBonus implements Bonus {
    private Building selectedBuilding;
    private BonusCallback callback;
    private EventListener handler;

    @Override
    public String getKind() {
        return "upgradeBonus";
    }

    @Override
    public void loadWithCallback(HashMap<String, Object> map, BonusCallback callback) {
        this.callback = callback;

        //filter
        final PlacementController.BuildingFilter filter = new PlacementController.BuildingFilter() {
            @Override
            public boolean accepts(Building b) {
                boolean accepts = isUpgradable(b);
                if (accepts) {
                    // Remembering an accepted building keeps later rejections from replacing the
                    // upgrade hint with the error hint.
                    selectedBuilding = b;
                    IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("upgradeHint"));
                } else if (selectedBuilding == null) {
                    IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("upgradeError"));
                }

                return accepts;
            }
        };

        //event handler
        this.handler = new EventListener("NotifySelectBuilding") {
            @Override
            public void onEvent(Object sender, Object param) {
                HashMap map = (HashMap) param;

                if (map != null) {
                    // Events without "placed" leave the listener registered, waiting for a placed
                    // selection.
                    if (map.containsKey("placed"))
                        upgradeSelected((Building) map.get("building"));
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

    private void upgradeSelected(Building b) {
        // A null or no longer eligible building ends the bonus without running the callback.
        if (b != null && isUpgradable(b)) {
            ServiceLocator.getMapController().getBuildingActions().applyUpgradeReward(b);
            if (callback != null)
                callback.execute();
        }

        EventBus.getInstance().removeListener(handler);

        callback = null;
        handler = null;
        selectedBuilding = null;
    }

    private boolean isUpgradable(Building b) {
        // Every condition must hold; the same test runs in the filter and again in
        // upgradeSelected.
        return (b.canUpgrade() && !b.hasUpgradeResources() && !b.isPaidWithPiastres() && !(b instanceof AdminStaffBadge) && !BonusCheck.isAvailable(b));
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
