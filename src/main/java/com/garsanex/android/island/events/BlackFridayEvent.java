/*
 * Sells a set of in-app packs listed under the "inapps" option, each rewarding one building.
 * setStatus(0) registers a purchase observer and publishes one reward entry per non-rejected pack
 * into the game controller's shared data, keyed by the pack's id. Purchase callbacks then flag
 * entries in that same option list as "pending" or "bought" and post "notifyUpdateWindow" so that
 * open windows redraw. A placement listener registered in the constructor calls startEvent once
 * the configured "reward_building" is placed, and statuses 1 and 2 only remove the purchase
 * observer.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.billing.PurchaseInfo;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.dialogs.BlackFridayDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class BlackFridayEvent extends BaseEvent implements EventHandler {

    private boolean started=false;
    /**
     * Number of published reward entries not yet bought: it goes up once per entry in setStatus(0)
     * and down once in markInappBought.
     */
    private int rewardCount;
    private PurchaseManager2.PurchaseObserver inappListener;
    /**
     * Id of the purchase most recently started; the cancel and failure callbacks use it to find
     * which entry to unflag.
     */
    private String pendingInapp;

    private EventListener buildingPlacedListener = new EventListener("NotifyPlaceBuilding") {
        @Override
        public void onEvent(Object sender_, Object args_) {
            // Each guard returns quietly, so a malformed notification is ignored.
            if (args_==null) return;
            if (!(args_ instanceof HashMap)) return;

            HashMap<String, Object> params = (HashMap<String, Object>)args_;
            if (!params.containsKey("state")) return;
            if (!params.containsKey("placed")) return;
            if (!params.containsKey("building")) return;

            int state = CommonUtils.toInt(params.get("state"));
            boolean placed = CommonUtils.toBoolean(params.get("placed"));
            Building building = null;
            if (params.get("building") instanceof Building) building = (Building)params.get("building");
            if (building==null) return;
            String buildingName = building.getObjectId();

            // Only a notification with state 2 and placed set to true, for the building named in
            // "reward_building", starts the event.
            if (state==2 && placed) {
                if (options.containsKey("reward_building")) {
                    if (buildingName.equals(options.get("reward_building"))) {
                        startEvent();
                    }
                }
            }
        }
    };

    public BlackFridayEvent(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
        // Registered at construction, before any status is set.
        EventBus.getInstance().addListener(buildingPlacedListener);
    }

    @Override
    public String getName2() {
        return "blackFriday";
    }

    @Override
    public void setStatus(int i) {
        // The observer below shares this same list, so the flags it sets are seen by
        // markInappBought and by the dialog that refresh opens with options.
        final ArrayList<HashMap<String, Object>> inapps = (ArrayList<HashMap<String, Object>>)options.get("inapps");

        if (i==0) {
            inappListener = new PurchaseManager2.PurchaseObserver() {
                @Override
                public void onPurchaseStarted(String inappGID) {
                    // pendingInapp is recorded even when no entry matches; otherwise only the
                    // first not-bought entry with that id is flagged pending.
                    pendingInapp = inappGID;
                    HashMap<String, Object> inappData = null;
                    for (HashMap<String, Object> inapp: inapps) {
                        if (inapp.containsKey("bought")) continue;
                        String inappId = (String)inapp.get("inapp");
                        if (inappId!=null && inappId.equals(inappGID)) {
                            inappData = inapp;
                            break;
                        }
                    }
                    if (inappData!=null) {
                        inappData.put("pending", true);
                        EventBus.getInstance().notifyListeners("notifyUpdateWindow", null, null);
                    }
                }

                @Override
                public void onPurchaseSucceeded(PurchaseInfo purchaseInfo) {
                    pendingInapp = null;
                    markInappBought(purchaseInfo.getProductId());
                }

                @Override
                public void onPurchaseCancelled() {
                    // With no started purchase there is nothing to unflag. Otherwise, the first
                    // pending, not-bought entry with the pending id loses its flag.
                    if (pendingInapp==null) return;
                    for (HashMap<String, Object> inapp: inapps) {
                        if (inapp.containsKey("bought")) continue;
                        if (!inapp.containsKey("pending")) continue;
                        String inappId = (String)inapp.get("inapp");
                        if (inappId!=null && inappId.equals(pendingInapp)) {
                            inapp.remove("pending");
                            EventBus.getInstance().notifyListeners("notifyUpdateWindow", null, null);
                            return;
                        }
                    }
                }

                @Override
                public void onPurchaseFailed() {
                    if (pendingInapp==null) return;

                    for (HashMap<String, Object> inapp: inapps) {
                        if (inapp.containsKey("bought")) continue;
                        if (!inapp.containsKey("pending")) continue;
                        String inappId = (String)inapp.get("inapp");
                        if (inappId!=null && inappId.equals(pendingInapp)) {
                            inapp.remove("pending");
                            EventBus.getInstance().notifyListeners("notifyUpdateWindow", null, null);
                            return;
                        }
                    }
                }
            };
            PurchaseManager2.getInstance().addListener(inappListener);

            // A single alert window map is built here and shared by every published reward entry.
            HashMap<String,Object> alertWindow = new HashMap<String, Object>();

            String title = IslandGameController.getLocalizedStringById(R.string.master_pack_bought_title);
            String message = IslandGameController.getLocalizedStringById(R.string.master_pack_bought_text);
            String button = IslandGameController.getLocalizedStringById(R.string.toWarehouse);
            HashMap<String, Object> listener = new HashMap<String, Object>();
            listener.put("window", "warehouse");
            listener.put("tab", 0);

            // When "alertWindow" is present, the title, message and button come from the options'
            // own "title", "message" and "button" keys. If a cast fails partway, the fields
            // assigned before the failure keep their new values.
            if (options.containsKey("alertWindow")) {
                try {
                    title = (String)options.get("title");
                    message = (String)options.get("message");
                    button = (String)options.get("button");

                    listener = options.containsKey("listener") ? (HashMap<String, Object>)options.get("listener") : listener;
                } catch (Exception e) {}
            }

            alertWindow.put("title", title);
            alertWindow.put("message", message);
            alertWindow.put("button", button);
            alertWindow.put("listener", listener);

            for (HashMap<String, Object> inappData: inapps) {
                // Rejected packs get no reward entry and are not counted; for example, three packs
                // with one rejected publish two entries and raise rewardCount by 2.
                if (inappData.containsKey("rejected")) continue;

                String inappId = (String)inappData.get("inapp");
                String buildingName = (String)inappData.get("building");

                HashMap<String, Object> buildingProps = new HashMap<String, Object>();
                buildingProps.put("type", "building");
                buildingProps.put("count", 1);
                buildingProps.put("name", buildingName);

                ArrayList<HashMap<String, Object>> reward = new ArrayList<>();
                reward.add(buildingProps);

                HashMap<String, Object> reward2 = new HashMap<String, Object>();
                reward2.put("items", reward);
                reward2.put("alertWindow", alertWindow);

                // The published value holds an "items" list with one building item of count 1,
                // plus the shared alertWindow.
                ServiceLocator.getGameController().getAllData().put(inappId, reward2);
                rewardCount++;
            }
        } else if (i==1 || i==2) {
            PurchaseManager2.getInstance().removeListener(inappListener);
        }
    }

    /**
     * Finds the first entry whose id matches, marks it bought, drops its pending flag and its
     * published reward, and notifies listeners with the id as the argument. If no entry matches,
     * nothing changes.
     */
    private void markInappBought(String inappGID) {
        ArrayList<HashMap<String, Object>> inapps = (ArrayList<HashMap<String, Object>>)options.get("inapps");
        for (HashMap<String, Object> inappData: inapps) {
            String inappId = (String)inappData.get("inapp");
            if (!inappId.equals(inappGID)) continue;

            inappData.put("bought", true);
            inappData.remove("pending");

            ServiceLocator.getGameController().getAllData().remove(inappGID);
            EventBus.getInstance().notifyListeners("notifyUpdateWindow", null, inappGID);
            rewardCount--;
            break;
        }
    }

    @Override
    public String getIconPath() {
        return "events/event_birthday_basket.png";
    }

    @Override
    public void refresh() {
        // The dialog receives the raw end time, together with the options that hold the pack
        // flags.
        long timerToShow = eventManager.getEventInfo(eventId).getEndTime();
        BlackFridayDialog.show(options, timerToShow);
    }
}
