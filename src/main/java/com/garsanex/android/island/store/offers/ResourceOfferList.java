/*
 * Builds the shop's honor offers from GameConfig's getMap1ShopHonor list. loadOffers skips entries
 * from packs the player has not bought and routes each remaining entry by its "type" to one of
 * three builders. Each builder creates a PurchaseAction holding money1, money2, an optional
 * resource price list and the type string. Entries of any other type are dropped, and the list is
 * built once in the constructor.
 */
package com.garsanex.android.island.store.offers;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.action.Action;
import com.garsanex.android.island.action.ActionGroup;
import com.garsanex.android.island.action.impl.PurchaseAction;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Список офферов магазина: ресурсы, предметы, здания и сертификаты.
 */
public class ResourceOfferList implements ActionGroup {

    private ArrayList<Action> offers;

    public ResourceOfferList() {
        offers = new ArrayList<Action>();
        loadOffers();
    }

    @Override
    public ArrayList<Action> getActions() {
        return offers;
    }

    private void loadOffers() {
        ArrayList<HashMap> list = (ArrayList<HashMap>) (ArrayList) GameConfig.getInstance().getMap1ShopHonor();
        for(HashMap offer : list){
            String pack = (String)offer.get("pack");
            // A missing "type" makes the equals calls below throw NullPointerException, since this
            // string is the receiver.
            String offerType = (String)offer.get("type");

            if (pack != null) {
                boolean purchased = ServiceLocator.getUserProfile().getRewardProvider().isPackPurchased(pack);
                if (!purchased) continue;
            }

            // The checks are separate ifs, but the type strings are distinct, so each entry
            // reaches at most one builder.
            if(offerType.equals("resource")||offerType.equals("inventory")){
                addResourceOffer(offer);
            }
            if(offerType.equals("building")){
                addBuildingOffer(offer);
            }
            if(offerType.equals("cert")){
                addCertificateOffer(offer);
            }
        }
    }

    private void addResourceOffer(HashMap<String, Object> offerData) {
        PurchaseAction offer = new PurchaseAction();

        int money1 =  CommonUtils.toInt(offerData.get("money1"));
        int money2 =  CommonUtils.toInt(offerData.get("money2"));

        ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>)offerData.get("resources");
        int paymentSchemeBitmask = 0;
        if (money1 > 0) paymentSchemeBitmask |= 1;
        if (money2 > 0) paymentSchemeBitmask |= 2;
        // A non-empty resources list sets both bits: money1 50, money2 0 and one resource give 1,
        // then 1 | 3 = 3, the same mask as an offer priced in both currencies.
        if (resources != null && resources.size()>0) paymentSchemeBitmask |= 3;

        String resourceName = String.valueOf(offerData.get("name"));
        // The title is looked up under "resource_" plus the name, for inventory entries as well as
        // resources.
        String localizedTitle = IslandGameController.getLocalizedString("resource_"+resourceName);
        
        int resourceCount = CommonUtils.toInt(offerData.get("count"));

        offer.setUrl(resourceName);
        offer.setCount(resourceCount);
        offer.setTitle(localizedTitle);
        offer.setPaymentMask(paymentSchemeBitmask);
        offer.setMoney1(money1);
        offer.setMoney2(money2);
        offer.setResources(resources);
        offer.setType(String.valueOf(offerData.get("type")));

        // The icon is looked up by the URL just set, which is the entry's name.
        offer.setIconName(ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(offer.getUrl()));
        offers.add(offer);
    }
    
    private void addCertificateOffer(HashMap<String, Object> offerData) {
    	ResourceManager resourceManager=ServiceLocator.getUserProfile().getResourceManager();
    	
        PurchaseAction offer = new PurchaseAction();

        int money1 =  CommonUtils.toInt(offerData.get("money1"));
        int money2 =  CommonUtils.toInt(offerData.get("money2"));

        ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>)offerData.get("resources");
        int paymentSchemeBitmask = 0;
        if (money1 > 0) paymentSchemeBitmask |= 1;
        if (money2 > 0) paymentSchemeBitmask |= 2;
        if (resources != null && resources.size()>0) paymentSchemeBitmask |= 3;
        
        String resourceName = String.valueOf(offerData.get("name"));
        String localizedTitle = IslandGameController.getLocalizedString("resource_"+resourceName);
        // нет перевода для этого сертификата — берется общее название
        if (localizedTitle.contains("resource_")) {
        	localizedTitle = IslandGameController.getLocalizedString("certTitle");
        }
        
        int resourceCount = CommonUtils.toInt(offerData.get("count"));

        offer.setUrl(resourceName);
        offer.setCount(resourceCount);
        offer.setTitle(localizedTitle);
        offer.setPaymentMask(paymentSchemeBitmask);
        offer.setMoney1(money1);
        offer.setMoney2(money2);
        offer.setResources(resources);
        offer.setType(String.valueOf(offerData.get("type")));

        // Certificates take their icon from getCertificateIcon by name, whereas resource offers
        // use getResourceIcon.
        offer.setIconName(resourceManager.getCertificateIcon(resourceName));

        offers.add(offer);
    }

    private void addBuildingOffer(HashMap<String, Object> offerData) {
        // String.valueOf turns a missing name into the string "null", which is then used as the
        // object-info key.
        String buildingName = String.valueOf(offerData.get("name"));

        // Prices come from the shop entry, while icon, size, level and discount come from the
        // building's object info.
        HashMap<String, Object> objectData = ServiceLocator.getKeyValueStore().getObjectInfo(buildingName);
        String imageName = (String)objectData.get("icon");
        String localizedTitle = IslandGameController.getLocalizedString(buildingName);

        int money1 = CommonUtils.toInt(offerData.get("money1"));
        int money2 = CommonUtils.toInt(offerData.get("money2"));

        ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>)offerData.get("resources");
        int paymentSchemeBitmask = 0;
        if (money1 > 0) paymentSchemeBitmask |= 1;
        if (money2 > 0) paymentSchemeBitmask |= 2;
        if (resources != null && resources.size()>0) paymentSchemeBitmask |= 3;

        boolean didNotUnlockedFlag = !ServiceLocator.getMapController().getBuildingAccess().isBuildingAllowed(buildingName) || !ServiceLocator.getMapController().getBuildingAccess().isBuildingUnlocked(buildingName);

        int buildingSize = (Integer)objectData.get("size");

        // Level goes through toInt, while "size" above is unboxed directly and must be present.
        int requiredLevel = CommonUtils.toInt(objectData.get("level"));

        PurchaseAction buildingAction = new PurchaseAction();

        buildingAction.setUrl(buildingName);
        buildingAction.setIconName(imageName);
        buildingAction.setTitle(localizedTitle);
        buildingAction.setMoney1(money1);
        buildingAction.setMoney2(money2);
        buildingAction.setResources(resources);
        buildingAction.setOwnedCount(0);
        buildingAction.setPaymentMask(paymentSchemeBitmask);
        buildingAction.setOpened(false);
        buildingAction.setLocked(didNotUnlockedFlag);
        buildingAction.setSize(buildingSize);
        buildingAction.setRequiredLevel(requiredLevel);
        buildingAction.setType(String.valueOf(offerData.get("type")));
        if(objectData.containsKey("discount")) {
        	buildingAction.setDiscount((Integer)objectData.get("discount"));
        }
        offers.add(buildingAction);
    }
}
