/*
 * Offers a set of buildings as separate in-app purchases during a timed event, each shown with a
 * shared purchase alert. The constructor decides once which buildings are rejected and stores that
 * in the shared options, so a rebuilt handler reuses the decision. setStatus(0) registers a
 * purchase listener and puts one single-building pack per offered building into the game service's
 * event purchase map. As payments finish, onPaymentDone marks buildings bought and removes their
 * packs, and the event completes when the pack count reaches zero. Statuses 1, 2 and 6 detach the
 * listener.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.billing.IPaymentTransaction;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BestOfBestWindow;

import java.util.ArrayList;
import java.util.HashMap;

public class BestOfBestEventHandler extends EventHandler implements EventHandlerInterface {
    public static final String eventType = "bestOfBest";
    /**
     * Set by the constructor when every listed building is rejected, including when the list is
     * empty; setStatus(0) then completes the event at once.
     */
    private boolean mForceCompleteEvent = false;
    /**
     * Product id of the purchase last reported as sent, cleared when a transaction finishes, so
     * that failure and cancel callbacks know which pending flag to clear.
     */
    private String mCurrentPayment;
    /**
     * Number of packs still waiting to be bought; setStatus(0) counts it up and each finished
     * payment counts it down.
     */
    private int mItemsCount;
    /**
     * Kept in a field so that the later status change can remove the same listener instance it
     * added.
     */
    private IslandPurchaseManager.IslandPurchaseManagerListener mPurchaseListener;

    public BestOfBestEventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
        // The "setupMade" flag is written into the options map, so the rejection check runs only
        // on the first construction; after that the stored "rejected" flags are just counted.
        if (!options.containsKey("setupMade")) {
            ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) options.get("buildings");
            int rejected = 0;
            for (HashMap<String, Object> b : buildings) {
                String buildingName = (String) b.get("name");
                HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(
                        buildingName);
                // A building is rejected once the player already owns its limit. For example, with
                // maxcount 2 and one copy on the map plus one in the warehouse, the count is 2 and
                // the building is flagged.
                if (info != null && info.containsKey("maxcount")) {
                    int maxCount = (int) info.get("maxcount");
                    long count = ServiceLocator.getMap().countBuildingsByName(buildingName)
                            + ServiceLocator.getWarehouse().countBuildingsByName(buildingName, true);
                    if (count >= maxCount) {
                        b.put("rejected", true);
                        rejected++;
                    }
                } else if (info == null) {
                    b.put("rejected", true);
                    rejected++;
                }
            }
            options.put("setupMade", true);
            // Both branches use the same all-rejected test, so an empty building list also forces
            // completion.
            if (rejected == buildings.size()) {
                mForceCompleteEvent = true;
            }
        } else {
            ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) options.get("buildings");
            int rejected = 0;
            for (HashMap<String, Object> b : buildings) {
                if (b.containsKey("rejected")) {
                    rejected++;
                }
            }
            if (rejected == buildings.size()) {
                mForceCompleteEvent = true;
            }
        }
    }

    public String iconName() {
        return "events/event9.png";
    }

    public String type() {
        return eventType;
    }

    /**
     * Marks only the first building whose "inapp" equals the product id, removes its pack from the
     * event purchase map and notifies open windows with that id. A product that matches nothing
     * leaves the count unchanged.
     */
    private void onPaymentDone(String productId) {
        ArrayList<HashMap<String, Object>> buildings = ((ArrayList<HashMap<String, Object>>) mOptions.get("buildings"));
        for (HashMap<String, Object> b : buildings) {
            String inapp = (String) b.get("inapp");
            if (inapp.equals(productId)) {
                b.put("bought", true);
                HashMap<String, Object> bought = ServiceLocator.getGameService().getEventPiastrePurchase();
                String key = productId;
                bought.remove(key);
                NotificationCenter.defaultCenter().postNotification("notifyUpdateWindow", null, productId);
                mItemsCount--;
                break;
            }
        }
        // Completes the event once the last offered building has been bought.
        if (mItemsCount == 0)
            completeEvent();
    }

    public void setStatus(int status) {

        if (status == 0) {
            // Completion does not return here, so listener registration and pack setup below still
            // run.
            if (mForceCompleteEvent) {
                completeEvent();
            }
        }
        // Reset before the packs are counted below, so repeated calls with status 0 do not add to
        // an old total.
        mItemsCount = 0;
        final ArrayList<HashMap<String, Object>> buildings = ((ArrayList<HashMap<String, Object>>) mOptions.get("buildings"));

        if (status == 0) {
            // The callbacks capture the same buildings list held in the options, so flags set here
            // are what the window reads after "notifyUpdateWindow".
            mPurchaseListener = new IslandPurchaseManager.IslandPurchaseManagerListener() {
                @Override
                public void purchaseIsSent(String inapp) {
                    mCurrentPayment = inapp;
                    HashMap<String, Object> foundBuilding = null;
                    // Buildings already bought are skipped, so a repeated product id marks only an
                    // unbought entry as pending.
                    for (HashMap<String, Object> b : buildings) {
                        if (b.containsKey("bought"))
                            continue;
                        String inapp2 = (String) b.get("inapp");
                        if (inapp2 != null && inapp2.equals(inapp)) {
                            foundBuilding = b;
                            break;
                        }
                    }
                    if (foundBuilding != null) {
                        foundBuilding.put("pending", true);
                        NotificationCenter.defaultCenter().postNotification("notifyUpdateWindow", null, null);
                    }
                }

                @Override
                public void purchaseFailed() {
                    // Without a recorded payment there is no pending flag to clear. Only an
                    // unbought, pending building with that product id is reset.
                    if (mCurrentPayment == null)
                        return;
                    loop:
                    for (HashMap<String, Object> b : buildings) {
                        if (b.containsKey("bought") || !b.containsKey("pending"))
                            continue;
                        String inapp2 = (String) b.get("inapp");
                        if (inapp2 != null && inapp2.equals(mCurrentPayment)) {
                            b.remove("pending");
                            NotificationCenter.defaultCenter().postNotification("notifyUpdateWindow", null, null);
                            break loop;
                        }
                    }
                }

                @Override
                public void purchaseCanceled() {
                    if (mCurrentPayment == null)
                        return;
                    loop:
                    for (HashMap<String, Object> b : buildings) {
                        if (b.containsKey("bought") || !b.containsKey("pending"))
                            continue;
                        String inapp2 = (String) b.get("inapp");
                        if (inapp2 != null && inapp2.equals(mCurrentPayment)) {
                            b.remove("pending");
                            NotificationCenter.defaultCenter().postNotification("notifyUpdateWindow", null, null);
                            break loop;
                        }
                    }
                }

                @Override
                public void paymentTransactionDone(IPaymentTransaction transaction) {
                    // Cleared before onPaymentDone, so a later failure or cancel callback cannot
                    // clear a pending flag.
                    mCurrentPayment = null;
                    onPaymentDone(transaction.getProductId());
                }
            };
            IslandPurchaseManager.getInstance().addObserver(mPurchaseListener);
            // The defaults come from string resources and open the warehouse on its first tab.
            HashMap<String, Object> alertOptions = new HashMap<>();
            String title = Game.getStringById(R.string.master_pack_bought_title);
            String text = Game.getStringById(R.string.master_pack_bought_text);
            String button = Game.getStringById(R.string.toWarehouse);
            HashMap<String, Object> listener = new HashMap<>();
            listener.put("window", "warehouse");
            listener.put("tab", 0);

            // The single-pass loop lets break stop the overrides at the first failing cast, so
            // values already read are kept and later ones stay at their defaults.
            do {
                if (mOptions.containsKey("alertWindow")) {
                    try {
                        // With "alertWindow" present, a missing "title", "message" or "button" key
                        // gives null instead of the resource default.
                        title = (String) mOptions.get("title");
                    } catch (Exception e) {
                        break;
                    }
                    try {
                        text = (String) mOptions.get("message");
                    } catch (Exception e) {
                        break;
                    }
                    try {
                        button = (String) mOptions.get("button");
                    } catch (Exception e) {
                        break;
                    }
                    try {
                        // A custom listener is taken only when the key exists, and a failed cast
                        // keeps the default.
                        if (mOptions.containsKey("listener"))
                            listener = (HashMap<String, Object>) mOptions.get("listener");
                    } catch (Exception e) {
                    }
                }
            } while (false);

            alertOptions.put("title", title);
            alertOptions.put("message", text);
            alertOptions.put("button", button);
            alertOptions.put("listener", listener);

            // Each non-rejected building becomes a pack holding one building of count 1, keyed by
            // its product id. A second building with the same id would replace the first pack but
            // still count up mItemsCount.
            for (HashMap<String, Object> b : buildings) {
                if (!b.containsKey("rejected")) {
                    String inapp = (String) b.get("inapp");
                    String name = (String) b.get("name");

                    HashMap<String, Object> buildingDesc = new HashMap<>();
                    buildingDesc.put("type", "building");
                    buildingDesc.put("count", 1);
                    buildingDesc.put("name", name);

                    ArrayList<HashMap<String, Object>> list = new ArrayList<>();
                    list.add(buildingDesc);

                    HashMap<String, Object> bpack = new HashMap<>();
                    bpack.put("items", list);
                    // Every pack refers to the same alertOptions map.
                    bpack.put("alertWindow", alertOptions);
                    ServiceLocator.getGameService().getEventPiastrePurchase().put(inapp, bpack);
                    mItemsCount++;
                }
            }
        } else if (status == 1
                || status == 2
                || status == 6) {
            // Detaches the listener from the purchase manager. The buildings' flags and the packs
            // already in the purchase map are left as they are.
            IslandPurchaseManager.getInstance().removeObserver(mPurchaseListener);
        }
    }

    public void iconAction() {
        // The window gets the live options map, including the rejected, pending and bought flags
        // set here.
        BestOfBestWindow.show(mOptions);
    }
}
