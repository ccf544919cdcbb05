/*
 * Declares enchant operations on buildings: applying a named enchant at a price, checking for
 * overlap, adding instant enchants and removing them or moving them to a warehouse, and looking up
 * EnchantHandler objects by type. Slot queries return int counts, int arrays and prices, while
 * value and probability come back as doubles.
 */
package com.garsanex.android.island.services;

import com.garsanex.android.island.bonuses.BonusApplyInterface;
import com.garsanex.android.island.enchant.EnchantHandler;
import com.garsanex.android.island.map.Building;

import java.util.ArrayList;
import java.util.HashMap;

public interface EnchantService {

    void applyEnchant(Building building, String enchantName, int price);
    boolean enchantsIntersect(Building building, String enchant);
    void check();

    void onInstantEnchantRemoveToWarehouse(String enchantName, String from, Object param);

    int getSlotsToAddCount(String enchantName, String from);
    int[] getSlotsToAdd(String enchantName, String from);
    int[] getSlotPrices();

    /**
     * Takes the same map and delegate types as BonusService.addInstantBonus, plus a check flag.
     */
    void addInstantEnchant(HashMap<String, Object> enchant, BonusApplyInterface delegate, boolean check);

    void onInstantEnchantRemove(String enchantName, Object param);
    void onAllInstantEnchantRemove(Object param);

    int instantEnchantValue(String show, Object param);
    void moveEnchantToWarehouse(String enchantName, Object param);

    ArrayList<String> getEnchantHandlerNames(String type);
    EnchantHandler getEnchantHandler(String selectedType);

    double enchantValue(String enchantName, String param);
    double enchantProbability(String enchantName, String param);

    /**
     * Takes one duration as a long and returns another, so callers use the returned value in place
     * of the one passed.
     */
    long getProductionDuration(long duration);

    EnchantHandler getExistEnchantHandler(String type);
}
