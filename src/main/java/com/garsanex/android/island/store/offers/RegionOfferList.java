/*
 * Turns region data maps into BuyRegionAction offers for buying land. Each region can give up to
 * two offers, one priced in money1 and one in money2. Both share the region ID, title, icon and
 * offerIndex, but each has its own lock rule and payment variant. Lock and opened state are taken
 * from the grid state and the player's level at construction time, and the list is not rebuilt
 * afterwards.
 */
package com.garsanex.android.island.store.offers;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.action.Action;
import com.garsanex.android.island.action.ActionGroup;
import com.garsanex.android.island.action.impl.BuyRegionAction;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Набор офферов для покупки земли.
 */
public class RegionOfferList implements ActionGroup {

    private ArrayList<Action> offers;

    public RegionOfferList(ArrayList<Object> basicOfferData) {
        offers = new ArrayList<Action>(basicOfferData.size());
        loadOffers(basicOfferData);
    }

    private void loadOffers(ArrayList<Object> basicOfferData) {
        // Starts at -1 and is incremented at the top of each pass, so the first region gets index
        // 0 and both offers from one region share an index.
        int offerIndex = -1;
        // The list is treated as maps of string to object; an element of another type fails with
        // ClassCastException during iteration.
        for (HashMap<String, Object> region : (ArrayList<HashMap<String, Object>>)(Object)(basicOfferData)) {
            String areaImageName = (String)region.get("icon");
            ++offerIndex;
            String localizedTitle = c.h().b().getString(R.string.region, (Integer)region.get("index"));

            int money1 = 0;
            if (region.get("money1") != null) {
                money1 = (Integer)region.get("money1");
            }

            int money2 = 0;
            if (region.get("money2") != null) {
                money2 = (Integer)region.get("money2");
            }

            int regionId = 0;
            if (region.get("region_id") != null) {
                regionId = (Integer)region.get("region_id");
            }

            int requiredLevel = 0;
            if (region.get("level") != null) {
                requiredLevel = (Integer)region.get("level");
            }

            boolean isWaterOffer = CommonUtils.toBoolean(region.get("iswater"));

            boolean alreadyOpenedFlag = ServiceLocator.getGridState().isRegionOpened(regionId);
            boolean notAvailableFlag = !ServiceLocator.getGridState().isRegionAvailable(regionId);
            // оффер за money1 дополнительно ограничен уровнем игрока
            boolean didNotUnlockedFlag = (ServiceLocator.getUserProfile().getLevel() < requiredLevel || notAvailableFlag) && !alreadyOpenedFlag;
            // An opened region is never locked. For the money2 offer only availability counts, so
            // a region that is available but above the player's level is locked for money1 and
            // open for money2.
            boolean money2LockedFlag = notAvailableFlag && !alreadyOpenedFlag;

            boolean shouldAddMoney1Offer = money1 > 0;
            if (shouldAddMoney1Offer) {
                BuyRegionAction offer = new BuyRegionAction();

                offer.setRegionId(regionId);
                offer.setIconName(areaImageName);
                offer.setTitle(localizedTitle);
                offer.setMoney1(money1);
                offer.setMoney2(0);
                offer.setOpened(alreadyOpenedFlag);
                offer.setLocked(didNotUnlockedFlag);
                offer.setRequiredLevel(requiredLevel);
                // Variant 0 marks the money1 offer and variant 1 the money2 offer built below for
                // the same region.
                offer.setPaymentVariant(0);
                offer.setIndex(offerIndex);
                offer.setWater(isWaterOffer);

                offers.add(offer);
            }

            boolean shouldAddMoney2Offer = money2 > 0;
            if (shouldAddMoney2Offer) {
                BuyRegionAction offer = new BuyRegionAction();

                offer.setRegionId(regionId);
                offer.setIconName(areaImageName);
                offer.setTitle(localizedTitle);
                offer.setMoney1(0);
                offer.setMoney2(money2);
                offer.setPaymentMask(2);
                offer.setOpened(alreadyOpenedFlag);
                offer.setLocked(money2LockedFlag);
                // The money2 offer carries no level requirement, matching money2LockedFlag, which
                // ignores level; only this offer reads the region's "discount".
                offer.setRequiredLevel(0);
                offer.setIndex(offerIndex);
                offer.setWater(isWaterOffer);
                offer.setPaymentVariant(1);
                if(region.containsKey("discount")){
                    offer.setDiscount((Integer)region.get("discount"));
                }

                offers.add(offer);
            }
        }
    }

    @Override
    public ArrayList<Action> getActions() {
        return offers;
    }
}
