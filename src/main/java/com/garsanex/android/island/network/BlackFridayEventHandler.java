/*
 * Sells a set of buildings as in-app purchases for a limited event and tracks each purchase in the
 * event's own options. When status 0 arrives, each entry of the "inapps" option that is not
 * flagged "rejected" is registered in the game service's event purchase table with a one-building
 * reward and an alert window, and a purchase-manager listener is attached. That listener flags
 * entries "pending" while a payment is sent and clears the flag on cancel or failure. On
 * completion the entry is flagged "bought", and every change posts "notifyUpdateWindow". The entry
 * maps live inside mOptions, so the window opened from the icon reads the same flags. A placement
 * observer completes the event once the configured reward building is placed.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.billing.IPaymentTransaction;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlackFridayWindow;

import java.util.ArrayList;
import java.util.HashMap;

public class BlackFridayEventHandler extends EventHandler implements EventHandlerInterface {

    public final static String eventType = "blackFriday";
    /**
     * Created and registered only on status 0; it is removed again on statuses 1, 2 or 6.
     */
    private IslandPurchaseManager.IslandPurchaseManagerListener mPurchaseListener;
    /**
     * Product id of the payment most recently sent; set to null when a transaction finishes, and
     * cancel or failure callbacks do nothing while it is null.
     */
    private String mCurrentPayment;
    /**
     * Raised once for each entry put in the purchase table and lowered once for each completed
     * payment.
     */
    private int mItemsCount;
    private boolean mForceCompleteEvent=false;


    public BlackFridayEventHandler(int id, HashMap<String,Object> options) {
        super(id, options);

        // The placement observer is registered here, before any status is set, so it is active for
        // the handler's whole life.
        NotificationCenter.defaultCenter().addObserver(mNotifyPlaceBuilding);
    }


    @Override
    public void setStatus(int status) {

        // The listener below captures this list, so its callbacks edit the same entry maps that
        // are stored in mOptions.
        final ArrayList<HashMap<String,Object>> buildings = (ArrayList<HashMap<String,Object>>)mOptions.get("inapps");

        if(status == 0) {
            mPurchaseListener = new IslandPurchaseManager.IslandPurchaseManagerListener() {
                @Override
                public void paymentTransactionDone(IPaymentTransaction transaction) {
                    mCurrentPayment = null;
                    onPaymentDone(transaction.getProductId());
                }

                @Override
                public void purchaseIsSent(String productId) {

                    mCurrentPayment = productId;

                    HashMap<String,Object> item = null;
                    boolean found = false;
                    // Only entries not yet flagged "bought" are searched, and the first match
                    // wins; with two entries for the same product where the first is bought, the
                    // second is flagged pending.
                    for(HashMap<String,Object> i : buildings) {
                        if (!i.containsKey("bought")) {
                            String inapp = (String) i.get("inapp");
                            if (inapp != null && inapp.equals(productId)) {
                                found = true;
                                item = i;
                                break;
                            }
                        }
                    }

                    if (found) {
                        item.put("pending",true);
                        NotificationCenter.defaultCenter().postNotification("notifyUpdateWindow", null, null);
                    }
                }

                @Override
                public void purchaseCanceled() {
                    if (mCurrentPayment == null) {
                        return;
                    }

                    // Clears "pending" from the first unbought entry that has it and matches the
                    // recorded product, so the window can offer that item again.
                    for(HashMap<String,Object> i : buildings) {
                        if (i.containsKey("bought")) { continue; }
                        if (!i.containsKey("pending")) { continue; }
                        String inapp = (String)i.get("inapp");
                        if (inapp == null) { continue; }
                        if (inapp.equals(mCurrentPayment)) {
                            i.remove("pending");
                            NotificationCenter.defaultCenter().postNotification("notifyUpdateWindow", null, null);
                            break;
                        }
                    }
                }

                @Override
                public void purchaseFailed() {
                    if (mCurrentPayment == null) {
                        return;
                    }

                    for(HashMap<String,Object> i : buildings) {
                        if (i.containsKey("bought")) { continue; }
                        if (!i.containsKey("pending")) { continue; }
                        String inapp = (String)i.get("inapp");
                        if (inapp == null) { continue; }
                        if (inapp.equals(mCurrentPayment)) {
                            i.remove("pending");
                            NotificationCenter.defaultCenter().postNotification("notifyUpdateWindow", null, null);
                            break;
                        }
                    }
                }
            };
            IslandPurchaseManager.getInstance().addObserver(mPurchaseListener);

            // Default alert texts send the player to tab 0 of the warehouse window; the
            // "alertWindow" option replaces them with "title", "message", "button" and an optional
            // "listener".
            String title = Game.getStringById(R.string.master_pack_bought_title);
            String message = Game.getStringById(R.string.master_pack_bought_text);
            String button = Game.getStringById(R.string.toWarehouse);
            HashMap<String,Object> listener = new HashMap<String,Object>();
            listener.put("window", "warehouse");
            listener.put("tab", 0);
            if(mOptions.containsKey("alertWindow")) {
                // a failed value keeps the defaults for it and all later values
                try {
                    title = (String) mOptions.get("title");
                    message = (String) mOptions.get("message");
                    button = (String) mOptions.get("button");
                    if(mOptions.containsKey("listener")) listener = (HashMap<String,Object>)mOptions.get("listener");
                } catch (Exception e) {}
            }
            // A single alertWindow map is shared by every purchase entry built in the loop below.
            HashMap<String,Object> alertWindow = new HashMap<String,Object>();
            alertWindow.put("title",title);
            alertWindow.put("message",message);
            alertWindow.put("button", button);
            alertWindow.put("listener",listener);


            for(HashMap<String,Object> i : buildings) {
                if (i.containsKey("rejected")) { continue; }
                String inapp = (String)i.get("inapp");
                String name = (String)i.get("building");
                HashMap<String,Object> reward = new HashMap<String,Object>();
                reward.put("type", "building");
                reward.put("count", 1);
                reward.put("name",name);
                ArrayList<HashMap<String,Object>> items = new ArrayList<HashMap<String,Object>>();
                items.add(reward);
                HashMap<String,Object> inappData = new HashMap<String,Object>();
                inappData.put("items",items);
                inappData.put("alertWindow",alertWindow);

                // The table is keyed by product id, so a later entry with the same id replaces an
                // earlier one.
                ServiceLocator.getGameService().getEventPiastrePurchase().put(inapp,inappData);
                mItemsCount ++;
            }

        }
        else if(status == 1 || status == 2 || status == 6) {
            IslandPurchaseManager.getInstance().removeObserver(mPurchaseListener);
        }
    }

    /**
     * Marks the first entry whose product matches as bought and removes its pending flag, whether
     * or not it was bought before. It then drops the product from the purchase table and posts the
     * update with the product id as argument. For example, completing the second of three products
     * flags only that entry and lowers mItemsCount from 3 to 2.
     */
    private void onPaymentDone(String inapp) {
        String productId = inapp;
        ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) mOptions.get("inapps");

        for (HashMap<String, Object> i : buildings) {
            String product = (String) i.get("inapp");
            if (product.equals(productId)) {
                i.put("bought", true);
                i.remove("pending");
                ServiceLocator.getGameService().getEventPiastrePurchase().remove(productId);
                NotificationCenter.defaultCenter().postNotification("notifyUpdateWindow", null, productId);
                mItemsCount--;
                break;
            }
        }

    }

    /**
     * Completes the event only when a notification carries state 2, placed true, and a Building
     * whose name equals the "reward_building" option; any other payload is ignored.
     */
    private NotificationObserver mNotifyPlaceBuilding = new NotificationObserver("NotifyPlaceBuilding") {
        @Override
        public void onMessage(final Object sender, Object arg) {

            if(arg != null && arg instanceof HashMap) {
                HashMap h = (HashMap) arg;
                if(h.containsKey("state") && h.containsKey("placed") && h.containsKey("building")) {

                    int state = AndroidHelpers.getIntValue(h.get("state"));
                    boolean placed = AndroidHelpers.getBooleanValue(h.get("placed"));

                    if(h.get("building") instanceof Building) {
                        String name = (((Building) h.get("building"))).name();

                        if(state==2 && placed && mOptions.containsKey("reward_building") && name.equals(mOptions.get("reward_building"))) {
                            completeEvent();
                        }
                    }
                }
            }
        }
    };


    @Override
    public void iconAction() {
        // The window receives the options, with their pending and bought flags, plus this event's
        // end time from the event manager.
        long time = mManager.event(mEventId).timeEnd();
        BlackFridayWindow.showWindow(mOptions,time);
    }

    @Override
    public String iconName() {
        return "events/event_birthday_basket.png";
    }

    @Override
    public String type() {
        return eventType;
    }
}
