/*
 * Serves as a StateStore keyed by enchant effect name. Enchant objects are created on demand by
 * EnchantFactory and cached in enchantsByName. Applying an enchant resource to a building reads
 * that resource's bonus list, charges one unit, places the enchant in a slot and opens the
 * building window. Queries for ranges, slot counts, ratios and scales read bonus lists from
 * ResourceManager, and every NotifyGameUpdated event resets all cached enchants. Some methods go
 * through ServiceLocator.getStateStore() rather than this instance, so they act on whatever store
 * is registered there.
 */
package com.garsanex.android.island.enchant;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusCallback;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.dialogs.BuildingWindow;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.StateStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The other version's enchant store (StateStore over building2 buildings and Enchant objects),
 * split from EnchantManager, whose place in the program is the EnchantService.
 */
public class EnchantStateStore implements StateStore {
    /**
     * Filled by loadProfile through registerEnchant and emptied by clearEnchants.
     */
    private HashMap<String, Enchant> enchantsByName;
    private EventListener gameUpdateListener;
    /**
     * Removed from the EventBus at the end of every craftEnchant call.
     */
    public EventListener notifier;

    public EnchantStateStore() {
        enchantsByName = new HashMap<String, Enchant>();
        gameUpdateListener = new EventListener("NotifyGameUpdated") {
            @Override
            public void onEvent(Object sender, Object newValue) {
                updateEnchants();
            }
        };

        // Each store built subscribes to the global EventBus.
        EventBus.getInstance().addListener(gameUpdateListener);
    }

    @Override
    public Enchant loadProfile(String name) {
        // The cache is filled under the enchant's own effect name, so a later lookup hits only
        // when that equals the name asked for. A null from the factory is not cached, and the next
        // call asks the factory again.
        Enchant enchant = enchantsByName.get(name);
        if (enchant == null) {
            enchant = EnchantFactory.create(name);
            if (enchant != null) {
                registerEnchant(enchant);
            }
        }
        return enchant;
    }

    public void registerEnchant(Enchant enchant) {
        enchantsByName.put(enchant.getEffectName(), enchant);
    }

    @Override
    public void applyState(HashMap<String, Object> params, BonusCallback building, boolean apply) {
        String name = (String) params.get("name");
        // A missing name does nothing. apply true calls restore, false calls activate.
        if (name == null) return;

        Enchant enchant = loadProfile(name);
        if (enchant != null) {
            if (apply) {
                enchant.restore(params, building);
            } else {
                enchant.activate(params, building);
            }
        }
    }


    @Override
    public int getStateValue(String name, Object param) {
        Enchant enchant = loadProfile(name);
        // Unknown names give 0.
        return enchant != null ? enchant.getValue(param) : 0;
    }

    @Override
    public void setState(String name, Object param) {
        ArrayList<String> keys = listKeys(name);
        // Every bonus name of the resource receives onEvent. After that, one unit is added back,
        // "_count_now" goes down by one and "_warehouse_return" up by one.
        for (String key : keys) {
            notifyEnchantEvent(key, name, param);
        }
        ResourceManager pm = ServiceLocator.getUserProfile().getResourceManager();
        pm.changeResourceCount(name, 1L, false);
        AchievementManager.getInstance().increaseCounter(-1L, name + "_count_now");
        AchievementManager.getInstance().increaseCounter(1L, name + "_warehouse_return");
    }

    public void notifyEnchantEvent(String enchant, String name, Object param) {
        Enchant e = loadProfile(enchant);
        if (e != null) {
            e.onEvent(name, param);
        }
    }

    @Override
    public void restore(Object param) {
        // The keys are copied first, so the map may change during onUpdate without breaking the
        // loop.
        ArrayList<String> keys = new ArrayList<String>(enchantsByName.keySet());
        for (String key : keys) {
            Enchant enchant = loadProfile(key);
            enchant.onUpdate(param);
        }
    }

    @Override
    public void applyEffect(Building target, String resourceName, int slot) {
        // Collecting the names already restores each bonus with a null building, as a side effect.
        ArrayList<String> names = collectBonusNames(resourceName);
        if (names.size() > 0) {
            // Only the first bonus name decides whether the resource is charged and crafted. A
            // null target does nothing and shows no warning.
            String name = names.get(0);
            Enchant enchant = ServiceLocator.getStateStore().loadProfile(name);
            if (enchant != null && target != null && enchant.canApply(target)) {
                ServiceLocator.getUserProfile().getResourceManager().removeResource(resourceName, 1L);
                AchievementManager.getInstance().increaseCounter(1L, "count_enchant_apply");
                Log.e("Achi", "count_enchant_apply = " + String.valueOf(AchievementManager.getInstance().getCounter("count_enchant_apply")));
                craftEnchant(target, resourceName, enchant, slot);
            } else if (enchant != null && target != null) {
                MessageDialog.showWarning(R.string.enchant_only_for_factory_alert_text);
            }
        }
        // onApply runs for every collected name, whichever branch was taken above.
        for (String name : names) {
            Enchant enchant = loadProfile(name);
            if (enchant != null) {
                enchant.onApply(target, slot);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ArrayList<String> collectBonusNames(String resourceName) {
        ArrayList<String> enchants = new ArrayList<String>();
        HashMap<String, Object> resource = (HashMap) ServiceLocator.getUserProfile().getResourceManager().getDescriptions().get(resourceName);
        // Only resources whose subtype is "enchant" are used. Each named bonus map is tagged in
        // place with "resourcesName", which changes the shared description entry.
        if (resource != null && resource.containsKey("subtype") && ((String) resource.get("subtype")).equals("enchant")) {
            ArrayList<HashMap<String, Object>> bonuses = (ArrayList<HashMap<String, Object>>) resource.get("bonuses");
            for (HashMap<String, Object> bonus : bonuses) {
                String bonusName = (String) bonus.get("name");
                if (bonusName != null) {
                    bonus.put("resourcesName", resourceName);
                    applyState(bonus, null, true);
                    enchants.add(bonusName);
                }
            }
        }
        return enchants;
    }

    public void craftEnchant(Building target, String resourceName, Enchant enchant, int slot) {
        // Both counters rise before the slot is chosen. If placement fails, "_count_now" goes back
        // down, leaving only "_count_total" raised.
        AchievementManager.getInstance().increaseCounter(1L, resourceName + "_count_total");
        AchievementManager.getInstance().increaseCounter(1L, resourceName + "_count_now");
        // If the requested slot is taken, the enchant goes to any free slot; otherwise a warning
        // is shown and the resource goes back to the warehouse.
        if (target.getEnchantSlots().isSlotFree(slot)) {
            target.getEnchantSlots().setSlot(slot, resourceName);
        } else {
            if (target.getEnchantSlots().tryAddEnchant(resourceName) == false) {
                MessageDialog.showWarning(R.string.same_effect_enchant_alert);
                ServiceLocator.getUserProfile().getResourceManager().changeResourceCount(resourceName, 1L, false);
                AchievementManager.getInstance().increaseCounter(-1L, resourceName + "_count_now");
            }
        }

        // Logging, sound, the building window and listener removal all run even when placement
        // failed.
        EventLogger.getInstance().logEvent("enchant_action_craft", "itemId", resourceName, "buildingId", target.getObjectId());
        SoundManager.playEffect(R.raw.upgrade);
        BuildingWindow.open(target);
        EventBus.getInstance().removeListener(notifier);
    }

    @Override
    public int[] getRange(String resourceName, String name) {
        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
        ArrayList<HashMap<String, Object>> bonuses = resourceManager.getBonuses(resourceName);
        if (bonuses != null && bonuses.size() > 0) {
            for (HashMap<String, Object> bonus : bonuses) {
                String bonusName = (String) bonus.get("name");
                if (bonusName != null && bonusName.equals(name)) {
                    try {
                        // A "slots" value that is not an int[] throws ClassCastException and gives
                        // null. Null is also returned when no bonus matches.
                        int[] array = (int[]) bonus.get("slots");
                        return array;
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int getIndex(String resourceName, String name) {
        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
        ArrayList<HashMap<String, Object>> bonuses = resourceManager.getBonuses(resourceName);
        if (bonuses != null && bonuses.size() > 0) {
            for (HashMap<String, Object> bonus : bonuses) {
                String bonusName = (String) bonus.get("name");
                if (bonusName != null && bonusName.equals(name)) {
                    // Uses the first matching bonus; 0 when none matches.
                    return CommonUtils.toInt(bonus.get("slots_count"));
                }
            }
        }
        return 0;
    }

    public void loadEnchantData(HashMap<String, Object> enchantData) {
        if (enchantData != null) {
            ArrayList<String> names = new ArrayList<String>(enchantData.keySet());
            for (String name : names) {
                Enchant enchant = loadProfile(name);
                @SuppressWarnings("unchecked")
                HashMap<String, Object> enchants = (HashMap<String, Object>) enchantData.get(name);
                enchant.loadEnchants(enchants);
            }
        }
    }


    @Override
    public double getRatio(String resourceName, String name) {
        double ratio = 0;
        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
        ArrayList<HashMap<String, Object>> bonuses = resourceManager.getBonuses(resourceName);
        // A bonus without a name would throw here. Matching values add up, so two
        // bonuses of 0.1 give 0.2.
        if (bonuses == null) return ratio;
        for (HashMap<String, Object> bonus : bonuses) {
            String bonusName = (String) bonus.get("name");
            ratio = bonusName.equals(name) ? ratio + CommonUtils.toDouble(bonus.get("value")) : ratio;
        }
        return ratio;
    }

    @Override
    public double getScale(String resourceName, String name) {
        double scale = 0;
        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
        ArrayList<HashMap<String, Object>> bonuses = resourceManager.getBonuses(resourceName);
        if (bonuses == null) return scale;
        for (HashMap<String, Object> bonus : bonuses) {
            String bonusName = (String) bonus.get("name");
            // A matching bonus with "probability" adds to the scale, and one without it sets the
            // scale to 1.0. For example, matching bonuses of 0.2, none and 0.3 give 0.2, then 1.0,
            // then 1.3.
            scale = bonusName.equals(name) ? (bonus.containsKey("probability") ? scale + CommonUtils.toDouble(bonus.get("probability")) : 1.0) : scale;
        }
        return scale;
    }

    @Override
    public ArrayList<String> listKeys(String resourceName) {
        // Keys come in bonus order and include null for unnamed bonuses. The result is an empty
        // list when the resource has no bonuses.
        ArrayList<String> keys = new ArrayList<String>();
        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
        ArrayList<HashMap<String, Object>> bonuses = resourceManager.getBonuses(resourceName);
        if (bonuses != null && bonuses.size() > 0) {
            for (HashMap<String, Object> bonus : bonuses) {
                keys.add((String) bonus.get("name"));
            }
        }
        return keys;
    }

    @Override
    public boolean canApply(Building target, String resourceName) {
        StateStore store = ServiceLocator.getStateStore();
        ArrayList<String> keys = store.listKeys(resourceName);
        // Returns true when any bonus name of the resource is shared with a bonus of any enchant
        // already on the target. For example, a resource with [speed] on a building whose enchant
        // has [speed, luck] gives true.
        for (String name : target.getEnchantNames()) {
            ArrayList<String> ekeys = store.listKeys(name);
            for (String k : ekeys) {
                if (keys.contains(k)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clearEnchants() {
        enchantsByName.clear();
    }

    public void updateEnchants() {
        // Runs on every NotifyGameUpdated event. The keys are copied before the cached enchants
        // are reset.
        ArrayList<String> keys = new ArrayList<String>(enchantsByName.keySet());
        for (String key : keys) {
            Enchant enchant = loadProfile(key);
            enchant.reset();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public int[] getDimensions() {
        // The "enchant" settings section must exist. The result is null when "slotPrices" is
        // missing or empty.
        HashMap<String, Object> section = (HashMap<String, Object>) ServiceLocator.getSettingsReader().getSection("enchant");
        ArrayList<Object> values = (ArrayList<Object>) section.get("slotPrices");
        int[] ret = null;
        if (values != null && values.size() > 0) {
            ret = new int[values.size()];
            for (int i = 0; i < values.size(); i++) {
                ret[i] = CommonUtils.toInt(values.get(i));
            }
        }
        return ret;
    }

    // "mult" is a percentage of the time, "add" an absolute amount; both are added to the time
    @Override
    public long alignTime(long time) {
        // The arithmetic is done in float and truncated to long. For example, mult 20, add 30 and
        // time 600 give reduce 120, so the result is 120 + 30 + 600 = 750; negative parameters
        // shorten the time instead.
        long reduce = (long) (ServiceLocator.getServerStore().getGameParam("marathon_enchant_craft_time_reduce", "mult") / 100.0F * time);
        return (long) ((float) reduce + ServiceLocator.getServerStore().getGameParam("marathon_enchant_craft_time_reduce", "add")) + time;
    }
}
