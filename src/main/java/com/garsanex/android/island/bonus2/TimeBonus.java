/*
 * Applies a one-shot time reduction to a building the player picks. loadWithCallback stores the
 * params and callback, registers a "NotifySelectBuilding" listener, then passes a runnable to a
 * cocos2d call; the runnable opens the shop panel, shows a hint and broadcasts
 * "ActionSelectBuilding" with a filter that allows only speedable buildings. When a selection
 * event marked "placed" arrives, applySpeedup shifts that building by the amount findIndex rolls,
 * then unregisters and clears all state.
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

public class TimeBonus implements Bonus {
    private HashMap<String, Object> params;
    private BonusCallback callback;
    private EventListener handler;
    /**
     * Set by the filter on the first accepted building; once set, rejected picks no longer show
     * the error hint.
     */
    private Building selectedBuilding;

    @Override
    public String getKind() {
        return "timeBonus";
    }

    @Override
    public void loadWithCallback(final HashMap<String, Object> params, BonusCallback callback) {
        this.params = params;
        this.callback = callback;

        //filter
        final PlacementController.BuildingFilter filter = new PlacementController.BuildingFilter() {
            @Override
            public boolean accepts(Building b) {
                boolean accepts = isSpeedable(b);
                if (accepts) {
                    selectedBuilding = b;
                    IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("speedupHint"));
                } else if (selectedBuilding == null) {
                    IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("speedupError"));
                }

                return accepts;
            }
        };

        //event handler
        handler = new EventListener("NotifySelectBuilding") {
            @Override
            public void onEvent(Object sender, Object param) {
                HashMap map = (HashMap) param;

                if (map != null) {
                    // Only events whose map has a "placed" key finish the bonus; other selection
                    // events are ignored.
                    if (map.containsKey("placed"))
                        applySpeedup((Building) map.get("building"));
                }
            }
        };
        EventBus.getInstance().addListener(handler);

        org.cocos2d.h.c.h().f().a(new Runnable() {
            @Override
            public void run() {
                IslandScene.getInstance().getShopPanel().setVisible(true);
                IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("selectBuildingHint"));
                EventBus.getInstance().notifyListeners("ActionSelectBuilding", null, filter);
            }
        });
    }

    private void applySpeedup(Building b) {
        if (b != null && isSpeedable(b)) {
            // The shift is capped at the remaining time, e.g. a roll of 30 with 12 left shifts by
            // 12.
            b.shiftStateStart(Math.min(findIndex(b), b.getRemainingTime()));
            if (callback != null)
                callback.execute();
        }

        // Cleanup runs even when the building is null or not speedable, so any "placed" event ends
        // this bonus and the callback then never fires.
        EventBus.getInstance().removeListener(handler);

        // Must come after the shift above, since findIndex returns 0 once params is null.
        params = null;
        callback = null;
        handler = null;
        selectedBuilding = null;
    }

    private boolean isSpeedable(Building b) {
        int state = b.getState();
        return ((state == 1) || (state == 5) || (state == 7) || (state == 4));
    }

    // "value" is either a single number or "min;max"
    @Override
    public int findIndex(Object target) {
        int result = 0;
        if (params != null) {
            String valueStr = String.valueOf(params.get("value"));
            String[] parts = valueStr.split(";");

            if (parts.length == 1) {
                result = CommonUtils.toInt((Object) parts[0]);
            } else if (parts.length == 2) {
                int v1 = CommonUtils.toInt((Object) parts[0]);
                int v2 = CommonUtils.toInt((Object) parts[1]);

                // For "5;10" this is 5 + nextInt(6), giving 5 to 10 inclusive; max must not be
                // below min, or nextInt throws. Three or more parts yield 0.
                result = v1 + new Random().nextInt(v2 - v1 + 1);
            }
        }

        return result;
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
