/*
 * Builds the shop's building offers from a list of building IDs and exposes them as an
 * ActionGroup. For each ID, loadOffers reads the object's info from the key-value store and skips
 * buildings from packs the player has not bought. It then picks an action subclass by which keys
 * the info holds, fills in price, lock state, size and level, and appends the action. The
 * constructor then sorts the list with OfferComparator, so getActions returns offers already in
 * display order.
 */
package com.garsanex.android.island.store.offers;

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.action.Action;
import com.garsanex.android.island.action.ActionGroup;
import com.garsanex.android.island.action.impl.BuyItemAction;
import com.garsanex.android.island.action.impl.DeferredUrlAction;
import com.garsanex.android.island.action.impl.DirectUrlAction;
import com.garsanex.android.island.action.impl.UrlAction;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Список офферов для покупки зданий.
 */
public class BuildingOfferList implements ActionGroup
{
    /**
     * Filled once in the constructor and returned directly by getActions, so a caller that changes
     * the returned list changes this one.
     */
    private ArrayList<Action> offers;

    /**
     * Создает отсортированный список офферов.
     *
     * @param items Строковые ID зданий, которые требуется загрузить как офферы.
     */
    public BuildingOfferList(ArrayList<String> items)
    {
        offers = new ArrayList<Action>(items.size());
        loadOffers(items);
        // Sorting must come after loading, because the comparator reads the titles and
        // money1/money2 amounts that loadOffers has set.
        Collections.sort(offers, new OfferComparator());
    }

    private void loadOffers(ArrayList<String> items) {
        for (String building: items) {
            HashMap<String, Object> objectData = ServiceLocator.getKeyValueStore().getObjectInfo(building);

            String pack = (String)objectData.get("pack");
            if (pack != null) {
                boolean purchased = ServiceLocator.getUserProfile().getRewardProvider().isPackPurchased(pack);
                // Buildings without a "pack" key are always listed; buildings that name a pack are
                // listed only after that pack is purchased.
                if (!purchased) continue;
            }

            String imageFileName = (String)objectData.get("icon");
            String localizedTitle = IslandGameController.getLocalizedString(building);

            int money1 = 0;
            if (objectData.get("money1") != null) {
                money1 = (Integer)objectData.get("money1");
            }

            int money2 = 0;
            if (objectData.get("money2") != null) {
                money2 = (Integer)objectData.get("money2");
            }

            // бит 1 — оплата money1, бит 2 — оплата money2
            int paymentSchemeBitmask = 0;
            if (money1 > 0) paymentSchemeBitmask |= 1;
            if (money2 > 0) paymentSchemeBitmask |= 2;

            // Locked when the map's building access either disallows the building or has not
            // unlocked it; locked offers are still added to the list.
            boolean didNotUnlockedFlag = !ServiceLocator.getMapController().getBuildingAccess().isBuildingAllowed(building) || !ServiceLocator.getMapController().getBuildingAccess().isBuildingUnlocked(building);

            // Unlike money1, money2 and level, "size" has no default, so object info without it
            // fails on unboxing.
            int buildingSize = (Integer)objectData.get("size");

            int requiredLevel = 0;
            if (objectData.get("level") != null) {
                requiredLevel = (Integer)objectData.get("level");
            }

            // The first matching key wins: an entry that holds both "resources" and "blueprint"
            // becomes a DirectUrlAction.
            UrlAction buildingAction = null;
            if (objectData.containsKey("resources")) {
                buildingAction = new DirectUrlAction();
            } else if (objectData.containsKey("blueprint")) {
                buildingAction = new DeferredUrlAction();
            } else if (objectData.containsKey("stage_resources")) {
                buildingAction = new BuyItemAction();
            } else {
                buildingAction = new UrlAction();
            }

            // The server's economyBonus is a percent discount: 20 gives a factor of 0.8, so money1
            // of 150 becomes Math.round(120.0) = 120 and 33 becomes Math.round(26.4) = 26. The
            // payment mask above was computed from the unscaled prices.
            float economyBonus = 1.0f - (float)ServiceLocator.getServerStore().getValue("economyBonus", null)/100.0f;
            int roundedMoney1 = Math.round(((float)money1)*economyBonus);
            int roundedMoney2 = Math.round(((float)money2)*economyBonus);

            buildingAction.setUrl(building);
            buildingAction.setIconName(imageFileName);
            buildingAction.setTitle(localizedTitle);
            buildingAction.setMoney1(roundedMoney1);
            buildingAction.setMoney2(roundedMoney2);
            buildingAction.setOwnedCount(0);
            buildingAction.setPaymentMask(paymentSchemeBitmask);
            buildingAction.setOpened(false);
            buildingAction.setLocked(didNotUnlockedFlag);
            buildingAction.setSize(buildingSize);
            buildingAction.setRequiredLevel(requiredLevel);
            if(objectData.containsKey("discount")){
                buildingAction.setDiscount((Integer)objectData.get("discount"));
            }

            offers.add(buildingAction);
        }
    }

    @Override
    public ArrayList<Action> getActions() {
        return offers;
    }
    
    /**
     * Orders offers so that any title containing "business_hall" comes first, then lower getPrice.
     * At equal price, offers paid in money1 come before those paid in money2, then the smaller
     * amount in the shared currency comes first.
     */
    private class OfferComparator implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareOffers((Action) lhs, (Action) rhs);
		}
		
		public int compareOffers(Action first, Action second){
			if(first.getTitle().contains("business_hall")) return -1;
			if(second.getTitle().contains("business_hall")) return 1;
			
			if(first.getPrice() < second.getPrice()){
				return -1;
			}else if(first.getPrice() > second.getPrice()){
				return 1;
			}else if(first.getPrice() == second.getPrice()){
				// Offers priced in different currencies at equal price put the one priced in
				// money1 first.
				if(first.getMoney1() > 0 && second.getMoney2() > 0 || first.getMoney2() > 0 && second.getMoney1() > 0){
					// Example at equal price: first has money1 40 and second has only money2 40,
					// so the currencies differ and first sorts earlier with -1.
					if((first.getMoney1() > 0) != (second.getMoney1() > 0)) return first.getMoney1() > 0 ? -1 : 1;
				}
				// Reached when both offers use the same currency; they are compared by first's
				// currency, and if first has neither amount the result falls through to 0.
				if(first.getMoney1() > 0){
					if(first.getMoney1() < second.getMoney1()){
						return -1;
					}else if(first.getMoney1() > second.getMoney1()){
						return 1;
					}else return 0;
				}else if(first.getMoney2() > 0){
					if(first.getMoney2() < second.getMoney2()){
						return -1;
					}else if(first.getMoney2() > second.getMoney2()){
						return 1;
					}else return 0;
				}
			}
			return 0;
		}
		
	}

}
