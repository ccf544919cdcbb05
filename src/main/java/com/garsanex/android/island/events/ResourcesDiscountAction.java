/*
 * Runs a resources discount event whose packs are read from the event options through
 * DiscountOffer. Status 0 subscribes to the bus notice for a bought pack. When any pack has a
 * product id, it also removes those ids from the game controller's getAllData() and watches
 * PurchaseManager2. A matching purchase grants the pack's resources, shows a bought dialog and
 * consumes the pack, while a bus notice only consumes it. Consuming rewrites options and notifies
 * the discount window, and status 1 or 2 removes the listeners.
 */
package com.garsanex.android.island.events;

import android.app.Activity;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.DiscountOffer;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.ResourcesDiscountPack;
import com.garsanex.android.island.billing.PurchaseInfo;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.blueprint.BlueprintEntry;
import com.garsanex.android.island.dialogs.ResourcesDiscountDialog2;
import com.garsanex.android.island.dialogs.ResourcesDiscountDialog4;
import com.garsanex.android.island.dialogs.WarehouseDialog;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;

public class ResourcesDiscountAction extends BaseEvent implements EventHandler {

    /**
     * Added on status 0 and removed on status 1 or 2; its event data must be a map holding the
     * pack "id".
     */
    private EventListener boughtListener;
    /**
     * Set only when some pack has a product id, hence the null check before removing it.
     */
    private PurchaseManager2.PurchaseObserver purchaseListener;

    public ResourcesDiscountAction(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }


    @Override
    public String getName2() {
        return "resourcesDiscount";
    }

    @Override
    public void setStatus(int status) {
        if (status == 0) {
            boughtListener = new EventListener("NotifyResourcesPackBought") {
                @Override
                public void onEvent(Object sender, Object eventData) {
                    onPackBought(eventData);
                }
            };
            EventBus.getInstance().addListener(boughtListener);
            clearPendingPacks();
        }
        else if (status == 1 || status == 2) {
            EventBus.getInstance().removeListener(boughtListener);
            if(purchaseListener != null){
                PurchaseManager2.getInstance().removeListener(purchaseListener);
            }
        }
    }

    /**
     * Uses a fresh DiscountOffer. The observer grants rewards on purchase, shows a network error
     * dialog on sync, and ignores billing-ready and consume events.
     */
    private void clearPendingPacks() {
        boolean needCheckPurchase = false;
        DiscountOffer offer =  new DiscountOffer(options);
        for(ResourcesDiscountPack pack : offer.getPacks()){
            if(pack.getProductId() != null){
                ServiceLocator.getGameController().getAllData().remove(pack.getProductId());
                needCheckPurchase = true;
            }
        }
        if(needCheckPurchase){
            purchaseListener = new PurchaseManager2.PurchaseObserver() {
                @Override
                public void onBillingReady() {
                }

                @Override
                public void onPurchase(PurchaseInfo e) {
                    applyEventRewards(e.getProductId());
                }

                @Override
                public void onConsume(String itemId) {
                }

                @Override
                public void onSync() {
                    MessageDialog.show(c.a.getString(R.string.error), c.a.getString(R.string.networkErrorText), c.a.getString(R.string.buttonCloseText), null);
                }
            };
            PurchaseManager2.getInstance().addListener(purchaseListener);
        }
    }

    private void showBoughtDialog() {
        Activity activity = c.h().b();
        MessageDialog.show(activity.getString(R.string.resourcesBuyingTitle), activity.getString(R.string.scrollBoughtText), null, null, activity.getString(R.string.toWarehouse), new MessageDialog.Callback(){
            @Override
            public void onConfirm() {
                WarehouseDialog.show((Integer)1);
            }
        }, null);
    }

    /**
     * The "count" value must be a numeric String, because the cast and parseInt throw otherwise.
     * Types containing resource or invent go to addResource, those containing cert go to
     * removeCert, and any other type is ignored.
     */
    public void grantItem(HashMap<String, Object> data){
        ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        String itemId = (String) data.get("id");
        int resourcesCount = Integer.parseInt((String) data.get("count"));

        String resType = rm.getType(itemId);
        if (resType.contains("resource") || resType.contains("invent")) {
            rm.addResource(itemId, (long) resourcesCount);
        }else if(resType.contains("cert")){
            rm.removeCert(itemId, resourcesCount);

        }
    }

    /**
     * Acts only on blueprint_part maps. An unheld blueprint gets count random parts, and a held
     * one with a positive part number gets count of that part through addPart. Otherwise it gets
     * count random missing parts. For example, count 3 for an unheld blueprint calls addRandomPart
     * three times, and count 0 adds nothing.
     */
    public static void grantBlueprintPart(HashMap<String, Object> data) {
        if(data.containsKey("type") && ((String) data.get("type")).equals("blueprint_part")) {
            BlueprintManager bm = ServiceLocator.getUserProfile().getBlueprintManager();
            BlueprintEntry item = bm.parseBlueprintItem((String) data.get("id"));
            String bpName = item.getBlueprintName();
            Integer partNum = item.getNumber();
            Integer count = CommonUtils.toInt(data.get("count"));
            if(!bm.containsBlueprint(bpName)){
                while(count > 0) {
                    bm.addRandomPart();
                    count--;
                }
            }
            else if(partNum > 0) {
                bm.addPart(bpName, partNum, count);
            }
            else {
                while(count > 0) {
                    bm.addRandomMissingPart(bpName);
                    count--;
                }
            }
        }
    }


    /**
     * Every pack whose product id matches is granted and shows its own dialog. Their ids are
     * collected and consumed only after the loop, so consuming never runs while the packs are
     * being iterated.
     */
    public void applyEventRewards(String purchasedProductId){
        DiscountOffer offer = new DiscountOffer(options);
        ArrayList<String> boughtPacksList = new ArrayList<String>();
        for(ResourcesDiscountPack pack : offer.getPacks()){
            if(pack.getProductId() != null && pack.getProductId().equals(purchasedProductId)){
                for(HashMap<String, Object> data : pack.getResources()){
                    if(data.containsKey("type") && ((String) data.get("type")).equals("blueprint_part")) {
                        grantBlueprintPart(data);
                    }
                    else {
                        grantItem(data);
                    }
                }
                showBoughtDialog();
                boughtPacksList.add(pack.getId());
            }
        }
        for (String packId : boughtPacksList){
            updateDiscountWindow(packId);
        }
    }

    @Override
    public String getActionName() {
        return "events/event_resources_discount.png";
    }

    @Override
    public void refresh() {
        // A null, missing or empty subtype, or "oldVersion", opens ResourcesDiscountDialog2; any
        // other subtype opens ResourcesDiscountDialog4.
        if (options.get("subtype") == null || !options.containsKey("subtype") || options.get("subtype").equals("")) {
            ResourcesDiscountDialog2.show(options, eventId);
        } else {
            if (String.valueOf(options.get("subtype")).equals("oldVersion")) {
                ResourcesDiscountDialog2.show(options, eventId);
            } else ResourcesDiscountDialog4.show(options, eventId);
        }
    }

    public void onPackBought(Object data){
        HashMap hmData = (HashMap)data;
        updateDiscountWindow((String)hmData.get("id"));
    }

    /**
     * Consumes the pack on a fresh offer and runs startEvent when no packs remain. It then writes
     * the offer back into options before notifying the window with eventId and options.
     */
    private void updateDiscountWindow(String packId){
        DiscountOffer offer = new DiscountOffer(options);
        offer.consumePack(packId);
        if(offer.packs.size() == 0){
            startEvent();
            offer.toMap(options);
        }
        else {
            offer.toMap(options);
        }
        EventBus.getInstance().notifyListeners("ActionUpdateResourcesDiscountWindow", eventId, options);
    }
}
