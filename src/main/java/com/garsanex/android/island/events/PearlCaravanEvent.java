/*
 * Sells one building through an in-app product. On start it registers a purchase observer, and a
 * purchase whose product id matches the configured code adds the configured building to the event
 * log, bumps the building-offer counter, finishes the event and shows an after-purchase alert that
 * leads to the warehouse. A missing product code or building name is filled with a default and
 * written back into options. The observer also keeps a window-blocking flag in options in step
 * with the billing callbacks.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.billing.PurchaseInfo;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.dialogs.PearlCaravanWindow;
import com.garsanex.android.island.dialogs.WarehouseDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class PearlCaravanEvent extends EventActionBase implements ConditionalEventHandler {
    /**
     * Product id matched against purchases; it is filled at status 0, so it is null before the
     * event starts.
     */
    private String inappCode;
    private String building;
    private PurchaseManager2.PurchaseObserver offerListener;

    public PearlCaravanEvent(int eventId, HashMap<String, Object> options){ super(eventId, options); }

    @Override
    public String getName2() {
        return "pearlCaravan";
    }

    @Override
    public void setStatus(int status) {
        if (status == 0){
            inappCode = (String)options.get("inappcode");
            // An empty or missing value falls back to a default, which is stored back in options
            // so later readers such as the window see the same value.
            if (inappCode == null || inappCode.length() == 0){
                inappCode = "com.elravo.pia.uniquebuilding01";
                options.put("inappcode", inappCode);
            }
            building = (String)options.get("building");
            if (building == null || building.length() == 0){
                building = "pearl_caravan";
                options.put("building", building);
            }
            offerListener = new PurchaseManager2.PurchaseObserver() {
                @Override
                public void onPurchase(PurchaseInfo purchaseInfo) {
                    // Purchases of other products are ignored.
                    if (purchaseInfo.getProductId().equals(inappCode)){
                        // The building is looked up on the current map by name, and the event log
                        // receives whatever this returns.
                        Building b = ServiceLocator.getMapController().getObjectByName(building);// found target building in map

                        ServiceLocator.getEventLog().addBuilding(b, false);
                        AchievementManager.getInstance().increaseCounter(1L, "count_buy_building_offer");
                        eventManager.finishEvent(eventId);
                        showBuyAlert();
                    }
                }

                @Override
                public void onConsume(String sku) {
                    // Only updates a flag that already exists; the key is never created here.
                    if(options.containsKey("windowBlocked"))
                        options.put("windowBlocked", true);
                }

                @Override
                public void onBillingReady() {
                    // Once billing is ready or synced, the flag is removed entirely.
                    if(options.containsKey("windowBlocked"))
                        options.remove("windowBlocked");
                }

                @Override
                public void onSync() {
                    if(options.containsKey("windowBlocked"))
                        options.remove("windowBlocked");
                }
            };
            PurchaseManager2.getInstance().addListener(offerListener);
        }
        else if (status == 1 || status == 2){
            // Unregisters the observer added at status 0; other status values leave it registered.
            PurchaseManager2.getInstance().removeListener(offerListener);
        }
    }

    @Override
    public String ignoreEvent() { return "events/event_pearl_caravan.png"; }

    @Override
    public void refresh() {
        // Remaining time in seconds is the end time minus the current time in whole seconds; for
        // example, an end of 1000500 at 1000000000 ms gives 500.
        PearlCaravanWindow.show((int)(eventManager.getEventInfo(eventId).getTimeEnd() - System.currentTimeMillis()/1000), building, options);
    }

    @Override
    public Object getConditions() {
        return null;
    }

    public String getInappCode(){
        return inappCode;
    }

    private void showBuyAlert(){
        // The building id doubles as a localization key, and its text fills the format string of
        // the alert body.
        String buildingName = IslandGameController.getLocalizedString(building);
        MessageDialog.show(
                IslandGameController.getLocalizedStringById(R.string.inapp_after_buy_alert_title),
                String.format(IslandGameController.getLocalizedStringById(R.string.inapp_after_buy_alert_text), buildingName),
                IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                new MessageDialog.Callback() {
                    @Override
                    public void onConfirm() {
                        // Confirming the alert opens the warehouse dialog.
                        WarehouseDialog.show(0);
                    }
                });
    }
}
