/*
 * Builds offers paid in talers from the reward provider's taler shop items and keeps them current.
 * The constructor loads the list once, then registers an EventBus listener that replaces offers
 * with a freshly loaded list on each "NotifyTalerShopUpdate" event. Each item is routed by "type"
 * to a builder that makes a TalerPurchaseAction with a one-element price list and the item's
 * timeEnd.
 */
package com.garsanex.android.island.store.offers;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.action.Action;
import com.garsanex.android.island.action.ActionGroup;
import com.garsanex.android.island.action.impl.TalerPurchaseAction;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Список офферов, оплачиваемых талерами.
 */
public class TalerShopOfferList implements ActionGroup {

    /**
     * Список офферов, оплачиваемых талерами.
     */
    private ArrayList<Action> offers;

    /**
     * Package-private and kept for the object's lifetime; it is registered with the EventBus at
     * the end of the constructor.
     */
    EventListener talerUpdateListener;

    public TalerShopOfferList() {
        offers = new ArrayList<Action>();
        loadOffers();

        talerUpdateListener = new EventListener("NotifyTalerShopUpdate") {
            @Override
            public void onNotify(Object sender, Object param) {
                // A new list is assigned rather than the old one being cleared, so a list already
                // returned by getActions keeps the old offers; callers must call getActions again
                // after the event.
                offers = new ArrayList<Action>();
                loadOffers();
            }
        };

        // Registered only after the first load, so the initial list is complete before any update
        // can replace it.
        EventBus.getInstance().addListener(talerUpdateListener);
    }

    @Override
    public ArrayList<Action> getActions() {
        return offers;
    }

    private void loadOffers() {
        ArrayList<HashMap> list = (ArrayList<HashMap>) (ArrayList) ServiceLocator.getRewardProvider().getTalerShopItems();
        
        // Taler shop items have no pack check, and types other than the three handled below are
        // skipped.
        for(HashMap reward : list){
            String offerType = (String)reward.get("type");

            if(offerType.equals("resource") || offerType.equals("inventory")){
                addResourceOffer(reward);
            }
            if(offerType.equals("building")){
                addBuildingOffer(reward);
            }
            if(offerType.equals("nonexistent_item")){
                addNonexistentItemOffer(reward);
            }
        }
    }

    private void addNonexistentItemOffer(HashMap<String, Object> offerData){
        TalerPurchaseAction action = new TalerPurchaseAction();
        String name = String.valueOf(offerData.get("name"));
        String localizedTitle = IslandGameController.getLocalizedStringById(R.string.delivery);

        ArrayList<Object> price = new ArrayList<Object>();
        HashMap<String, Object> priceElement = new HashMap<String, Object>();
        // Here the price map holds the amount under a "taler" key, unlike the name/count maps
        // built by the other two builders, and the payment mask is 4 rather than 3.
        priceElement.put("taler", offerData.get("price"));
        price.add(priceElement);

        action.setUrl(name);
        action.setTitle(localizedTitle);
        action.setTimeEnd(CommonUtils.toLong(offerData.get("timeEnd")));
        action.setResources(price);
        action.setPaymentMask(4);
        action.setType(String.valueOf(offerData.get("type")));
        // No object info is read for this type; the title is the fixed delivery string and the
        // icon a fixed image name.
        action.setIconName("question.png");

        offers.add(action);
    }

    private void addResourceOffer(HashMap<String, Object> offerData){
        TalerPurchaseAction action = new TalerPurchaseAction();
        HashMap<String, Object> offerPrice;

        String name = String.valueOf(offerData.get("name"));
        String localizedTitle = IslandGameController.getLocalizedString("resource_"+name);

        ArrayList<Object> price = new ArrayList<Object>();
        offerPrice = new HashMap<String, Object>();
        offerPrice.put("name", "taler");
        // The price is a single resource entry named "taler" whose count is the item's "price",
        // with "specialNotEnoughResText" set to "not_enough_talers".
        offerPrice.put("count", offerData.get("price"));
        offerPrice.put("specialNotEnoughResText", "not_enough_talers");
        price.add(offerPrice);

        action.setUrl(name);
        action.setTitle(localizedTitle);
        action.setTimeEnd(CommonUtils.toLong(offerData.get("timeEnd")));
        action.setResources(price);
        action.setPaymentMask(3);
        action.setType(String.valueOf(offerData.get("type")));
        action.setIconName(ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(action.getItemId()));

        offers.add(action);
    }

    private void addBuildingOffer(HashMap<String, Object> offerData){
        TalerPurchaseAction action = new TalerPurchaseAction();
        HashMap<String, Object> offerPrice;

        String name = String.valueOf(offerData.get("name"));
        String localizedTitle = IslandGameController.getLocalizedString(name);

        HashMap<String, Object> objectData = ServiceLocator.getKeyValueStore().getObjectInfo(name);
        String imageName = (String)objectData.get("icon");

        ArrayList<Object> price = new ArrayList<Object>();
        offerPrice = new HashMap<String, Object>();
        offerPrice.put("name", "taler");
        offerPrice.put("count", offerData.get("price"));
        offerPrice.put("specialNotEnoughResText", "not_enough_talers");
        price.add(offerPrice);

        // The offer is locked when the building is disallowed or not yet unlocked, and it is
        // listed either way.
        boolean didNotUnlockedFlag = !ServiceLocator.getMapController().getBuildingAccess().isBuildingAllowed(name) || !ServiceLocator.getMapController().getBuildingAccess().isBuildingUnlocked(name);
        int buildingSize = (Integer)objectData.get("size");
        int requiredLevel = CommonUtils.toInt(objectData.get("level"));

        action.setUrl(name);
        // The icon is the looked-up "icon" value from the building's object info.
        action.setIconName(imageName);
        action.setTitle(localizedTitle);
        // Both currency amounts are zeroed, so the taler entry in the resource list is the only
        // price.
        action.setMoney1(0);
        action.setMoney2(0);
        action.setResources(price);
        action.setOwnedCount(0);
        action.setPaymentMask(3);
        action.setOpened(false);
        action.setLocked(didNotUnlockedFlag);
        action.setSize(buildingSize);
        action.setRequiredLevel(requiredLevel);
        action.setType(String.valueOf(offerData.get("type")));
        action.setTimeEnd(CommonUtils.toLong(offerData.get("timeEnd")));
        if(objectData.containsKey("discount")) {
        	action.setDiscount((Integer)objectData.get("discount"));
        }
        offers.add(action);
    }
}
