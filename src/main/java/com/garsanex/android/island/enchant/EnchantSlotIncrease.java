/*
 * Adds enchant slots to a building on apply and removes them on an event, sizing each change from
 * the enchant config for a resource name. onApply takes that name from params under resourcesName,
 * whereas onEvent uses the event string as the name; both use the configured count and, when it is
 * 0, the length of the configured id array.
 */
package com.garsanex.android.island.enchant;

import android.util.Log;

import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

public class EnchantSlotIncrease extends Enchant {

    public EnchantSlotIncrease() {
        effectName = "enchantSlotIncrease";
    }

    @Override
    public void onApply(Building building, int lastSlot) {
        // canApply is checked again here, so a building already at max slots, or one with no slots
        // object, is left unchanged.
        if(building != null && canApply(building) && building.getEnchantSlots() != null) {
            int resourceCount = getResourceCount();
            if(resourceCount == 0) {
                int[] ids = getResourceIds();
                if(ids != null)
                    resourceCount = ids.length;
            }
            if(resourceCount > 0)
                building.getEnchantSlots().changeSlotCount(resourceCount, false, true);
        }
    }

    @Override
    public boolean canApply(Building building) {
        // No lock or BonusCheck test here, only enchantability and room for more slots.
        if(building.getType() == 3 && building.isEnchantable() && !building.hasMaxSlots())
            return true;
        return false;
    }

    @Override
    public void onEvent(String event, Object o) {
        super.onEvent(event, o);
        if(o instanceof Building) {
            Log.w("", "Remove To Warehouse " + event + " from " + effectName);
            Building building = (Building)o;
            int count = ServiceLocator.getEnchantConfig().getEffectCount(event, effectName);
            if(count == 0) {
                int[] ids = ServiceLocator.getEnchantConfig().getEffectIds(event, effectName);
                if(ids != null)
                    count = ids.length;
            }
            if(count > 0) {
                // A configured count of 2 passes -2; the building needs a slots object, as this
                // path has no null check.
                building.getEnchantSlots().changeSlotCount(-count, true, false);
            }
        }
    }

    /**
     * Both lookups return their empty value, null or 0, when params lacks resourcesName.
     */
    public int[] getResourceIds() {
        if(params != null &&
                params.containsKey("resourcesName")) {
            String name = (String)params.get("resourcesName");
            return ServiceLocator.getEnchantConfig().getEffectIds(name, effectName);
        }
        return null;
    }

    public int getResourceCount() {
        if(params != null &&
                params.containsKey("resourcesName")) {
            String name = (String)params.get("resourcesName");
            return ServiceLocator.getEnchantConfig().getEffectCount(name, effectName);
        }
        return 0;
    }
}
