/*
 * Builds the shop's resource offers as CollectAction entries from
 * GameConfig.getShopResourcesWithPrice, skipping entries whose pack the player has not bought. The
 * basicOffers argument only sets the list's initial capacity; the entries themselves come from
 * GameConfig, and getActions returns the list as built.
 */
package com.garsanex.android.island.store.offers;

import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.action.Action;
import com.garsanex.android.island.action.ActionGroup;
import com.garsanex.android.island.action.impl.CollectAction;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Список офферов ресурсов магазина.
 */
public class ItemOfferList implements ActionGroup {

    private ArrayList<Action> offers;

    public ItemOfferList(ArrayList<Object> basicOffers) {
        offers = new ArrayList<Action>(basicOffers.size());
        loadOffers();
    }

    @Override
    public ArrayList<Action> getActions() {
        return offers;
    }

    private void loadOffers() {
        for(Object obj : GameConfig.getShopResourcesWithPrice()){
            // Each entry is read as a string map, so numbers such as "money2" and "count" are
            // parsed with Integer.parseInt; a missing "count" or a non-numeric value throws
            // NumberFormatException.
            HashMap<String, String> item = (HashMap<String, String>)obj;
            String pack = (String)item.get("pack");
            if (pack != null) {
                boolean purchased = ServiceLocator.getUserProfile().getRewardProvider().isPackPurchased(pack);
                if (!purchased) continue;
            }

            CollectAction offer = new CollectAction();
            String itemName = item.get("name");
            offer.setUrl(itemName);

            int primaryResourcePrice = 0;
            if (item.containsKey("money1")) {
                // The money1 price comes from GameConfig by item name, not from the entry's own
                // value; the key only has to be present.
                primaryResourcePrice = GameConfig.getItemPrimaryPrice(offer.getUrl());
            }

            int secondaryResourcePrice = 0;
            if (item.containsKey("money2")) {
                secondaryResourcePrice = Integer.parseInt(item.get("money2"));
            }

            int paymentSchemeBitmask = 0;
            // Bit 1 marks money1 payment and bit 2 marks money2, so an item priced in both
            // currencies gets mask 3.
            if (primaryResourcePrice > 0) paymentSchemeBitmask |= 1;
            if (secondaryResourcePrice > 0) paymentSchemeBitmask |= 2;

            int resourceCollectCount = Integer.parseInt(item.get("count"));
            String desc = IslandGameController.getLocalizedString(ServiceLocator.getUserProfile().getResourceManager().getResourceTitleKey(offer.getUrl()));

            offer.setPaymentMask(paymentSchemeBitmask);
            offer.setMoney1(primaryResourcePrice);
            offer.setMoney2(secondaryResourcePrice);
            offer.setTitle(desc);
            offer.setCount(resourceCollectCount);
            offer.setIconName(ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(offer.getUrl()));

            offers.add(offer);
        }
    }
}
