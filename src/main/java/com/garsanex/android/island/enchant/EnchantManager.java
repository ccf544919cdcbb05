/*
 * Enchant service that keeps one handler per bonus type, made on first request by
 * EnchantHandlerFactory and cached until reset. Bonus data comes from the resource manager's bonus
 * list for an enchant name, where the "name" of each entry selects a handler type. applyEnchant
 * places an enchant in a building slot, consumes one from stock, counts achievements and
 * initializes each matching handler. moveEnchantToWarehouse removes the handlers' effects and
 * returns the enchant to stock.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.bonuses.BonusApplyInterface;
import com.garsanex.android.island.services.EnchantService;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class EnchantManager implements EnchantService {
    /**
     * Lazily filled cache: getEnchantHandler adds to it, reset empties it, and
     * getExistEnchantHandler only reads it.
     */
    private HashMap<String, EnchantHandler> handlersByType = new HashMap<String, EnchantHandler>();

    public void load(HashMap<String, Object> info) {
        // Only the profit handler type receives saved info, and it is created here if needed even
        // when info is null.
        EnchantHandler handler = getEnchantHandler(ProfitEnchantHandler.type);
        if (info != null && handler != null) {
            handler.load(info);
        }
    }

    public void reset() {
        handlersByType.clear();
    }

    @Override
    public EnchantHandler getEnchantHandler(String type) {
        EnchantHandler handler = handlersByType.get(type);
        if (handler == null) {
            // A null result from the factory is not cached, so the next request for that type asks
            // the factory again.
            handler = EnchantHandlerFactory.makeHandler(type);
            if (handler != null) {
                handlersByType.put(type, handler);
            }
        }
        return handler;
    }

    @Override
    public EnchantHandler getExistEnchantHandler(String type) {
        return handlersByType.get(type);
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> enchantBonus(String enchantName, String type) {
        ArrayList<HashMap<String, Object>> bonuses = ServiceLocator.getProfileState().getResourceManager().getBonuses(enchantName);
        if (bonuses != null) {
            for (HashMap<String, Object> bonus : bonuses) {
                if (type.equals(bonus.get("name"))) {
                    bonus.put("resourcesName", enchantName);
                    return bonus;
                }
            }
        }
        return null;
    }

    @Override
    public ArrayList<String> getEnchantHandlerNames(String type) {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<HashMap<String, Object>> bonuses = ServiceLocator.getProfileState().getResourceManager().getBonuses(type);
        if (bonuses != null) {
            for (HashMap<String, Object> bonus : bonuses) {
                names.add((String) bonus.get("name"));
            }
        }
        return names;
    }

    @Override
    public double enchantValue(String enchantName, String param) {
        // Unlike enchantBonus, every matching entry counts, so entries with values 5 and 3 give
        // 8.0; no bonuses give 0.
        double value = 0;
        ArrayList<HashMap<String, Object>> bonuses = ServiceLocator.getProfileState().getResourceManager().getBonuses(enchantName);
        if (bonuses != null) {
            for (HashMap<String, Object> bonus : bonuses) {
                if (param.equals(bonus.get("name"))) {
                    value += CommonUtils.toDouble(bonus.get("value"));
                }
            }
        }
        return value;
    }

    @Override
    public double enchantProbability(String enchantName, String param) {
        HashMap<String, Object> bonus = enchantBonus(enchantName, param);
        if (bonus == null) return 0;
        // No matching bonus gives 0, and a match without "probability" gives 1.0.
        return bonus.containsKey("probability") ? CommonUtils.toDouble(bonus.get("probability")) : 1.0;
    }

    @Override
    public int getSlotsToAddCount(String enchantName, String from) {
        HashMap<String, Object> bonus = enchantBonus(enchantName, from);
        return bonus != null ? CommonUtils.toInt(bonus.get("slots_count")) : 0;
    }

    @Override
    public int[] getSlotsToAdd(String enchantName, String from) {
        HashMap<String, Object> bonus = enchantBonus(enchantName, from);
        // Only an int[] stored under "slots" is returned; any other stored form gives null.
        return bonus != null && bonus.get("slots") instanceof int[] ? (int[]) bonus.get("slots") : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int[] getSlotPrices() {
        HashMap<String, Object> section = (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("enchant");
        ArrayList<Object> values = section != null ? (ArrayList<Object>) section.get("slotPrices") : null;
        int[] ret = null;
        // Returns null rather than an empty array when the "enchant" section or its "slotPrices"
        // list is missing or empty.
        if (values != null && values.size() > 0) {
            ret = new int[values.size()];
            for (int i = 0; i < values.size(); i++) {
                ret[i] = CommonUtils.toInt(values.get(i));
            }
        }
        return ret;
    }

    @Override
    // "mult" is a percentage of the time, "add" an absolute amount; both are added to the time
    public long getProductionDuration(long duration) {
        // With mult −20, add −5 and a duration of 100, reduce is −20 and the result is (long)(−20
        // − 5) + 100 = 75; positive values lengthen the time.
        long reduce = (long) (ServiceLocator.getBonuses().valueForBuffParam("marathon_enchant_craft_time_reduce", "mult") / 100.0F * duration);
        return (long) ((float) reduce + ServiceLocator.getBonuses().valueForBuffParam("marathon_enchant_craft_time_reduce", "add")) + duration;
    }

    @Override
    public boolean enchantsIntersect(com.garsanex.android.island.map.Building building, String enchant) {
        // True when any handler type of an enchant already on the building is also a handler type
        // of the new enchant.
        ArrayList<String> keys = getEnchantHandlerNames(enchant);
        for (String name : building.getEnchants()) {
            for (String k : getEnchantHandlerNames(name)) {
                if (keys.contains(k)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void applyEnchant(com.garsanex.android.island.map.Building building, String enchantName, int slot) {
        // Tries the requested slot first, then the first empty one; if neither accepts, the method
        // returns before stock, counters or handlers change.
        if (!building.slots().putItem(slot, enchantName)) {
            int free = building.slots().getFirstEmptySlotIndex();
            if (free < 0 || !building.slots().putItem(free, enchantName)) {
                return;
            }
        }
        ServiceLocator.getProfileState().getResourceManager().removeResource(enchantName, 1L);
        AchievementsLogic.sharedLogic().addValue(1, "count_enchant_apply");
        AchievementsLogic.sharedLogic().addValue(1, enchantName + "_count_total");
        AchievementsLogic.sharedLogic().addValue(1, enchantName + "_count_now");
        // Each bonus entry of the enchant initializes its handler with that entry and no delegate,
        // and the handler is then told about the building with 0.
        for (String type : getEnchantHandlerNames(enchantName)) {
            EnchantHandler handler = getEnchantHandler(type);
            if (handler != null) {
                handler.simpleInitBonus(enchantBonus(enchantName, type), null);
                handler.onBuildingSelected(building, 0);
            }
        }
    }

    @Override
    public void check() {
        // Iterates over a copy, so handlers added to the cache during the loop do not disturb it.
        for (EnchantHandler handler : new ArrayList<EnchantHandler>(handlersByType.values())) {
            handler.check();
        }
    }

    @Override
    public void addInstantEnchant(HashMap<String, Object> enchant, BonusApplyInterface delegate, boolean check) {
        EnchantHandler handler = getEnchantHandler((String) enchant.get("name"));
        if (handler == null) return;
        // check selects initBonus; otherwise simpleInitBonus, the same path applyEnchant uses.
        if (check) {
            handler.initBonus(enchant, delegate);
        } else {
            handler.simpleInitBonus(enchant, delegate);
        }
    }

    @Override
    public void onInstantEnchantRemoveToWarehouse(String enchantName, String from, Object param) {
        // Uses getEnchantHandler, so removing from a type never requested creates and caches its
        // handler first.
        EnchantHandler handler = getEnchantHandler(from);
        if (handler != null) {
            handler.onRemoveOnWarehouse(enchantName, param);
        }
    }

    @Override
    public void onInstantEnchantRemove(String enchantName, Object param) {
        for (String type : getEnchantHandlerNames(enchantName)) {
            onInstantEnchantRemoveToWarehouse(enchantName, type, param);
        }
    }

    @Override
    public void onAllInstantEnchantRemove(Object param) {
        for (EnchantHandler handler : new ArrayList<EnchantHandler>(handlersByType.values())) {
            handler.onAllRemove(param);
        }
    }

    @Override
    public int instantEnchantValue(String show, Object param) {
        EnchantHandler handler = getEnchantHandler(show);
        return handler != null ? handler.bonusValue(param) : 0;
    }

    @Override
    public void moveEnchantToWarehouse(String enchantName, Object param) {
        // Handler effects are removed before the enchant goes back to stock and the current-count
        // achievement is decremented.
        onInstantEnchantRemove(enchantName, param);
        ServiceLocator.getProfileState().getResourceManager().changeResourceCount(enchantName, 1L, false);
        AchievementsLogic.sharedLogic().addValue(-1, enchantName + "_count_now");
        AchievementsLogic.sharedLogic().addValue(1, enchantName + "_warehouse_return");
    }
}
