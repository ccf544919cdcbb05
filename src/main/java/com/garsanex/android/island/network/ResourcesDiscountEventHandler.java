/*
 * Runs a "resourcesDiscount" event in which discount packs described in mOptions can be bought.
 * Each purchase credits the pack's contents, lowers its count and completes the event once no
 * packs remain. setStatus(0) subscribes to the "NotifyResourcesPackBought" notification and, if
 * any pack has a store product id, to purchase results from IslandPurchaseManager. Statuses 1, 2
 * and 6 drop both subscriptions. Purchase results go through productIsProvided, which credits
 * resources and calls removePack. removePack rewrites the pack data in mOptions and posts
 * "ActionUpdateResourcesDiscountWindow" with the event id and options.
 */
package com.garsanex.android.island.network;

import android.app.Activity;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.ResourcesDiscountData;
import com.garsanex.android.island.ResourcesDiscountPack;
import com.garsanex.android.island.billing.IPaymentTransaction;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.blueprints.BlueprintPart;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.ResourcesDiscount;
import com.garsanex.android.island.ui.ResourcesDiscountWindowNew;
import com.garsanex.android.island.ui.WarehouseWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ResourcesDiscountEventHandler extends EventHandler implements EventHandlerInterface {
    public static final String eventType = "resourcesDiscount";
    /**
     * Kept so that the same observer instance registered on status 0 can be removed on statuses 1,
     * 2 or 6.
     */
    private NotificationObserver resDiscountObserver;
    /**
     * Set only when at least one pack has a product id; otherwise it stays null, which is why the
     * removal on status change checks it first.
     */
    private IslandPurchaseManager.IslandPurchaseManagerListener mPurchaseListener;

    public ResourcesDiscountEventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }

    @Override
    public void setStatus(int status) {
        if (status == 0){
            resDiscountObserver = new NotificationObserver("NotifyResourcesPackBought") {
                @Override
                public void onMessage(Object sender, Object userInfo) {
                    onResourcesPackBought(userInfo);
                }
            };
            NotificationCenter.defaultCenter().addObserver(resDiscountObserver);
            checkForPaymentsForRealMoney();
        } else if (status == 1 || status == 2  || status == 6) {
            NotificationCenter.defaultCenter().removeObserver(resDiscountObserver);
            if(mPurchaseListener != null){
                IslandPurchaseManager.getInstance().removeObserver(mPurchaseListener);
            }
        }
    }

    /**
     * Rebuilds the pack data from mOptions. For each pack tied to a store product id, it removes
     * that id from the game service's event piastre purchase collection. If at least one such pack
     * exists, it registers a listener so that a completed transaction credits the matching pack
     * through productIsProvided.
     */
    private void checkForPaymentsForRealMoney(){
        ResourcesDiscountData rdd = new ResourcesDiscountData(mOptions);
        ArrayList<ResourcesDiscountPack> packs = rdd.getPacks();
        boolean hasRealDonat = false;
        for(ResourcesDiscountPack p : packs){
            if(p.getProductId() != null) {
                ServiceLocator.getGameService().getEventPiastrePurchase().remove(p.getProductId());
                hasRealDonat = true;
            }
        }
        if(hasRealDonat){
            mPurchaseListener = new IslandPurchaseManager.IslandPurchaseManagerListener() {
                @Override
                public void paymentTransactionDone(IPaymentTransaction transaction) {
                    productIsProvided(transaction.getProductId());
                }

                @Override
                public void purchaseIsSent(String productId) {
                }

                @Override
                public void purchaseFailed() {
                    // A failed purchase only shows a localized network-error alert; the sent and
                    // canceled callbacks do nothing.
                    AlertLayer.showAlert(CCDirector.theApp.getString(R.string.error),
                            CCDirector.theApp.getString(R.string.networkErrorText),
                            CCDirector.theApp.getString(R.string.buttonCloseText),null);
                }

                @Override
                public void purchaseCanceled() {

                }
            };
            IslandPurchaseManager.getInstance().addObserver(mPurchaseListener);
        }
    }

    /**
     * Shows a purchase confirmation with a null close label and a second button that opens the
     * warehouse window with argument 1.
     */
    private void showAfterBuyAlert() {
        Activity activity = CCDirector.sharedDirector().getActivity();
        String title = activity.getString(R.string.resourcesBuyingTitle);
        String message = activity.getString(R.string.scrollBoughtText);
        String closeText = null;
        String goToWarehouseText = activity.getString(R.string.toWarehouse);
        AlertLayer.showAlert(title, message,
                closeText, null, goToWarehouseText, new AlertLayer.OnClickListener() {
                    public void onClick() {
                        WarehouseWindow.show(Integer.valueOf(1));
                    }
                }, null);
    }

    /**
     * Credits one pack entry. "id" names the resource, and "count" must be a numeric string
     * because Integer.parseInt throws NumberFormatException otherwise. The resource manager's type
     * string picks the target: a type containing "resource" or "invent" goes to addResource, one
     * containing "cert" goes to addCert, and any other type credits nothing. For example, a
     * cert-type id with count "3" adds 3 certs.
     */
    public void addResource(HashMap<String, Object> resource) {
        ResourceManager resManager = ServiceLocator.getProfileState().getResourceManager();
        String resName = (String) resource.get("id");
        int resCount = Integer.parseInt((String) resource.get("count"));
        String type = resManager.resourceType(resName);
        if (type.contains("resource") || type.contains("invent")) {
            resManager.addResource(resName, resCount);
        } else if (type.contains("cert")) {
            resManager.addCert(resName, resCount);
        }
    }

    /**
     * Static, so it needs no handler instance; it returns at once unless "type" equals
     * "blueprint_part". The part's blueprint name and number come from the blueprint manager. When
     * that blueprint is unknown, count random blueprints are added instead of the part. Otherwise,
     * a part number above 0 adds count copies of that part in one call, and a part number of 0 or
     * less adds count whole blueprints one at a time. For example, count 2 with part number 0
     * makes two addOneBlueprint calls.
     */
    public static void addBlueprintPart(HashMap<String, Object> resource){
        if (!resource.containsKey("type")) return;
        if (!((String) resource.get("type")).equals("blueprint_part")) return;
        BlueprintsManager blueprintsManager = ServiceLocator.getProfileState().getBlueprintManager();
        BlueprintPart part = blueprintsManager.getBlueprintPart((String) resource.get("id"));
        String blueprintName = part.getBlueprintName();
        Integer partNumber = part.getNumber();
        Integer count = AndroidHelpers.getIntValue(resource.get("count"));
        if (!blueprintsManager.isBlueprint(blueprintName)) { // чертежа такого еще нет
            for (; count > 0; count--)  {
                blueprintsManager.addRandomBlueprint();
            }
            return;
        }
        if (partNumber > 0) {
            blueprintsManager.addBlueprintPart(blueprintName, partNumber, count);
        } else {
            for (; count > 0; count--)  {
                blueprintsManager.addOneBlueprint(blueprintName);
            }
        }
    }

    /**
     * Packs without a product id are ignored. For each pack whose product id matches, entries
     * typed "blueprint_part" go to addBlueprintPart and all others to addResource, and the
     * after-buy alert is shown once per matching pack. Matching pack ids are collected first and
     * removed after the loop, one removePack call each, and each call reloads the data from
     * mOptions.
     */
    public void productIsProvided(String productId) {
        ResourcesDiscountData rdd = new ResourcesDiscountData(mOptions);
        ArrayList<ResourcesDiscountPack> packs = rdd.getPacks();
        ArrayList<String> packsForRemove = new ArrayList<String>();
        for (ResourcesDiscountPack p : packs) {
            if(p.getProductId() == null)
                continue;
            if(p.getProductId().equals(productId)){
                ArrayList<HashMap<String, Object>> resources = p.getResources();
                for(HashMap<String, Object> resData : resources){
                    if(resData.containsKey("type") && ((String) resData.get("type")).equals("blueprint_part")){
                        addBlueprintPart(resData);
                    } else {
                        addResource(resData);
                    }
                }
                showAfterBuyAlert();
                packsForRemove.add(p.getId());
            }
        }
        for(String pName : packsForRemove){
            removePack(pName);
        }
    }

    @Override
    public void iconAction() {
        // A null, missing or empty "subtype", or the value "oldVersion", opens the
        // ResourcesDiscount window; any other subtype opens ResourcesDiscountWindowNew.
        if(mOptions.get("subtype") == null || !mOptions.containsKey("subtype") || mOptions.get("subtype").equals("")){
            ResourcesDiscount.show(mOptions, mEventId);
        } else {
            if(String.valueOf(mOptions.get("subtype")).equals("oldVersion")){
                ResourcesDiscount.show(mOptions, mEventId);
            } else {
                ResourcesDiscountWindowNew.show(mOptions, mEventId);
            }
        }
    }

    /**
     * The notification's userInfo must be a map holding the bought pack's "id" as a String.
     */
    public void onResourcesPackBought(Object options) {
        HashMap<String, Object> data = (HashMap<String, Object>) options;
        String packId = (String) data.get("id");
        removePack(packId);
    }

    /**
     * Both branches save the decreased data back into mOptions; the only difference is that
     * completeEvent runs before the save once the pack list is empty. The notification posted
     * afterwards therefore carries the already-updated options.
     */
    private void removePack(String id) {
        // decrease count
        ResourcesDiscountData rdd = new ResourcesDiscountData(mOptions);
        rdd.decreaseCountForPack(id);
        if (rdd._packs.size() == 0) {
            completeEvent();
            rdd.saveInfo(mOptions);
        } else {
            rdd.saveInfo(mOptions);
        }

        NotificationCenter.defaultCenter().postNotification("ActionUpdateResourcesDiscountWindow", mEventId, mOptions);
    }

    @Override
    public String iconName() {
        return "events/event_resources_discount.png";
    }

    @Override
    public String type() {
        return eventType;
    }
}
