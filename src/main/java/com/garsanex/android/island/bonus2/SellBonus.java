/*
 * Sells one building picked by the player at a bonus rate. loadWithCallback fixes sellRate once,
 * then registers a NotifySelectBuilding listener and posts a selection request filtered by
 * isSellTarget. When a placed selection arrives, sellSelected calls collectProfit with sellRate
 * and runs the callback. It always unregisters the listener and clears the stored state. Buildings
 * carrying enchantments first go through a yes/no dialog guarded by a persistent counter.
 */
package com.garsanex.android.island.bonus2;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterManager;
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
import java.util.Random;

public class SellBonus implements Bonus {

    /**
     * Last building the filter accepted; it supplies the cost for the price hint, decides whether
     * a rejection shows the error hint, and is cleared after each selection.
     */
    private Building selectedBuilding;
    private BonusCallback callback;
    private EventListener handler;
    /**
     * Fraction applied to the build cost, fixed once per loadWithCallback so every hint and the
     * final sale use the same rolled value.
     */
    private double sellRate;

    @Override
    public String getKind() {
        return "sellBonus";
    }

    // "rate" is either a single value or "min;max", rolled in hundredths
    private Double parseRate(HashMap<String, Object> map) {
        if (!map.containsKey("rate"))
            return null;

        String rateStr = String.valueOf(map.get("rate"));
        String[] parts = rateStr.split(";");

        double rate = 0.0;

        if (parts.length == 1) {
            rate = CommonUtils.toDouble(parts[0]);
        } else if (parts.length == 2) {
            // Each bound is scaled to hundredths and truncated, then a value is drawn between them
            // inclusive: "0.5;0.75" gives 50 and 75, nextInt(26) adds 0 to 25, and the rate is
            // 0.50 to 0.75 in steps of 0.01.
            int v1 = (int) (CommonUtils.toDouble(parts[0]) * 100);
            int v2 = (int) (CommonUtils.toDouble(parts[1]) * 100);

            // The max must be at least the min, since a bound below one makes nextInt throw.
            int v = v1 + new Random().nextInt(v2 - v1 + 1);
            rate = (double) v / 100.0;
        }

        // Three or more parts match neither branch and return 0.0.
        return rate;
    }

    /**
     * True for two or more parts; the filter then shows a hint without a fixed price.
     */
    public boolean hasRateRange(HashMap<String, Object> map) {
        if (!map.containsKey("rate"))
            return false;

        String rateStr = String.valueOf(map.get("rate"));
        String[] parts = rateStr.split(";");

        return parts.length > 1;
    }

    @Override
    public void loadWithCallback(final HashMap<String, Object> map, BonusCallback callback) {
        this.callback = callback;

        Double rate = parseRate(map);
        // An explicit rate wins; otherwise the setting is cast to Number, so it must be present
        // and numeric.
        sellRate = (rate == null ? (Number) ServiceLocator.getSettingsReader().getValue("buildingSellRate") : rate).doubleValue();

        //filter
        final PlacementController.BuildingFilter filter = new PlacementController.BuildingFilter() {
            @Override
            public boolean accepts(Building b) {
                boolean accepts = isSellTarget(b);
                if (accepts) {
                    selectedBuilding = b;

                    String hintString;
                    if (hasRateRange(map))
                        hintString = IslandGameController.getLocalizedStringById(R.string.sellPercentHint);
                    else
                        hintString = String.format(IslandGameController.getLocalizedString("sellHint"), (int)(selectedBuilding.getBuildCost() * sellRate));
                    IslandScene.getInstance().getCameraController().showHint(hintString);
                } else if (selectedBuilding == null) {
                    IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("sellError"));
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
                    final Building building = (Building) map.get("building");
                    final boolean containsKey = map.containsKey("placed");
                    // The counter is read from CounterManager, not this object, so while it is
                    // above zero an enchanted selection is ignored without a dialog and the
                    // listener stays registered.
                    boolean alertAlreadyShown = CounterManager.getInstance().get("sellBldWithEnchantAlertAlreadyShowed") > 0L;

                    // a building with enchantments asks for confirmation before it is sold
                    if (building != null && building.getEnchantNames().size() > 0) {
                        if (alertAlreadyShown == false) {
                            // Set before the dialog is shown so repeated selection events do not
                            // open more dialogs; the No button and a confirmed sale reset it to
                            // zero.
                            CounterManager.getInstance().set(1L, "sellBldWithEnchantAlertAlreadyShowed");
                            String titleText = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                            String msgText = IslandGameController.getLocalizedStringById(R.string.sell_building_with_enchant_alert);
                            String yesText = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
                            String noText = IslandGameController.getLocalizedStringById(R.string.buttonNoText);
                            MessageDialog.show(titleText, msgText, yesText, new MessageDialog.Callback() {
                                @Override
                                public void execute() {
                                    if (containsKey) {
                                        sellSelected(building);
                                        CounterManager.getInstance().set(0L, "sellBldWithEnchantAlertAlreadyShowed");
                                    }
                                }
                            }, noText, new MessageDialog.Callback() {
                                @Override
                                public void execute() {
                                    ServiceLocator.getMapController().pauseGame();
                                    CounterManager.getInstance().set(0L, "sellBldWithEnchantAlertAlreadyShowed");
                                }
                            });
                        }
                    } else {
                        // Without enchantments only events carrying "placed" sell; other events
                        // leave the listener in place.
                        if (containsKey) {
                            sellSelected(building);
                        }
                    }
                }
            }
        };
        // Registered before the selection request is posted, so the listener is already in place
        // for the reply.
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

    private void sellSelected(Building b) {
        // A building failing the target check or canBuildWithEnergy is not sold and the callback
        // is skipped, yet the bonus still ends below.
        if (b != null && isSellTarget(b)) {
            BuildingActions actions = ServiceLocator.getMapController().getBuildingActions();
            if (actions.canBuildWithEnergy(b)) {
                actions.collectProfit(b, sellRate);
                if (callback != null)
                    callback.execute();
            }
        }

        EventBus.getInstance().removeListener(handler);

        callback = null;
        handler = null;
        selectedBuilding = null;
    }

    private boolean isSellTarget(Building b) {
        return (b.isPlaceable() && b.getState() != 2 && b.getMoney2() == 0 && b.getMoney1() != 0 && !b.getObjectId().equals("pearl_caravan"));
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
