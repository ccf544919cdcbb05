/*
 * Base for all enchants: each subclass sets effectName in its constructor and overrides canApply,
 * while the base turns a building's slot keys into a whole percentage. activate stores the request
 * parameters, registers a listener and posts a task that enters select mode and broadcasts
 * "ActionSelectBuilding" with a filter; the filter runs shared checks and then the named profile's
 * own canApply. getValue uses getMultiplier so upgrade enchants in the same slots boost the
 * others. loadEnchants writes saved slot lists onto live buildings, slot-1 building descriptions
 * and event-log entries.
 */
package com.garsanex.android.island.enchant;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.bonus2.BonusCallback;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class Enchant {
    /**
     * Key for ratio lookups, canEnchant and the upgrade test; it stays null until a subclass
     * constructor sets it, and getMultiplier dereferences it.
     */
    public String effectName;
    /**
     * Request data from activate or restore: "name" picks the profile whose canApply decides, and
     * "resourcesName" drives the resource-group test and the hints.
     */
    public HashMap<String, Object> params;
    public BonusCallback building;
    /**
     * First building the filter accepted; while it is null every rejection shows a hint, and after
     * that rejections are silent.
     */
    public Building enchantedBuilding;
    public EventListener notifyListener;

    /**
     * Read from the user profile when the enchant is constructed, so ServiceLocator must already
     * hold a profile at that point.
     */
    ResourceManager resources = ServiceLocator.getUserProfile().getResourceManager();


    public void onApply(Building target, int level) {
    }

    public boolean canApply(Building building) {
        return false;
    }

    public void onUpdate(Object param) {
    }

    public String getEffectName() {
        return effectName;
    }

    /**
     * Requires non-null params with a "name" entry; the filter built here is only used once the
     * posted task broadcasts it with "ActionSelectBuilding".
     */
    public void activate(HashMap<String, Object> params, BonusCallback building) {
        this.params = params;
        this.building = building;

        final String name = (String) params.get("name");

        final PlacementController.BuildingFilter filter = new PlacementController.BuildingFilter() {
            @Override
            public boolean accepts(Building building) {

                // Checks run in a fixed order and the first failure picks the hint:
                // enchantability, free enchant cells, resource group, building state, an existing
                // same-effect entry in the state store, then the profile's own canApply.
                if (building.canEnchant(effectName) == false) {
                    if (enchantedBuilding == null) {
                        IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedStringById(R.string.cantApplayEnchant));
                    }
                    return false;
                }

                if (building.hasEnchants() == false) {
                    if (enchantedBuilding == null) {
                        IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedStringById(R.string.allEnchantCell));
                    }
                    return false;
                }
                // hasSameResource returns false when params has no "resourcesName", so such
                // requests are rejected here with the generic same-effect hint.
                if (!hasSameResource(building)) {
                    if (enchantedBuilding == null) {
                        if (Enchant.this.params.containsKey("resourcesName")) {
                            String resourceName = (String) Enchant.this.params.get("resourcesName");
                            String text = resources.getSingleTypeHint(resourceName);
                            IslandScene.getInstance().getCameraController().showHint(text);
                        } else
                            IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedStringById(R.string.same_effect_enchant_informer));
                    }
                    return false;
                }

                if (building.getState() == 2 ||
                    building.getState() == 4 ||
                    building.getState() == 1 ||
                    building.getState() == 5) {

                    if (enchantedBuilding == null) {
                        IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedStringById(R.string.cantUseEnchantInformer));
                    }
                    return false;
                }

                if (building != null && ServiceLocator.getStateStore().canApply(building, (String) Enchant.this.params.get("resourcesName"))) {
                    if (enchantedBuilding == null) {
                        IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedStringById(R.string.same_effect_enchant_informer));
                    }
                    return false;
                }

                boolean allows = false;
                // A profile enchant is loaded by the request name so that its own canApply rules
                // apply; a null profile means the building is refused.
                Enchant enchant = ServiceLocator.getStateStore().loadProfile(name);
                if (enchant != null)
                    allows = enchant.canApply(building);

                if (allows) {
                    // Remembering the accepted building silences later rejection hints; the
                    // localized "<name>Hint" text is shown instead.
                    enchantedBuilding = building;
                    IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString(name + "Hint"));
                } else {
                    if (enchantedBuilding == null) {
                        IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedStringById(R.string.cantUseEnchantInformer));
                    }
                    return false;
                }

                return allows;
            }
        };

        // The "NotifySelectBuilding" listener does nothing when fired, yet a new one is added to
        // the event bus on each activate call.
        notifyListener = new EventListener("NotifySelectBuilding") {
            @Override
            public void onEvent(Object sender, Object parameters) {
            }
        };
        EventBus.getInstance().addListener(notifyListener);

        // The posted task enters select mode, shows the select-building hint and sends the filter
        // as the parameter of "ActionSelectBuilding".
        org.cocos2d.h.c.h().f().a(new Runnable() {
            @Override
            public void run() {
                IslandScene.getInstance().getShopPanel().setSelectMode(true);
                IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("selectBuildingHint"));
                EventBus.getInstance().notifyListeners("ActionSelectBuilding", null, filter);
            }

        });
    }

    public void onEvent(String eventName, Object param) {
    }

    // every "enchantEnchantsUpgrade" enchant in the slots raises the multiplier of the other enchants
    protected float getMultiplier(String[] slots) {
        float multiplier = 1f;
        if (!effectName.equals("enchantEnchantsUpgrade")) {
            try {
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i] != null && !slots[i].equals("empty")) {
                        ArrayList<String> keys = ServiceLocator.getStateStore().listKeys(slots[i]);
                        // Only the first key listed for a slot is tested; an empty or null key
                        // list throws, and the catch returns the multiplier built up to that
                        // point.
                        String key = keys.get(0);
                        if (key.equals("enchantEnchantsUpgrade")) {
                            // Each upgrade slot adds its ratio: upgrades at 0.25 and 0.5 give 1 +
                            // 0.25 + 0.5 = 1.75.
                            multiplier = (float) (ServiceLocator.getStateStore().getRatio(slots[i], "enchantEnchantsUpgrade") + multiplier);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return multiplier;
    }

    /**
     * Accepts a Building, whose slots come from its enchant slots, or a raw String[]; any other
     * source, null slots or an empty array give 0.
     */
    public int getValue(Object source) {
        int result = 0;
        String[] slots = null;
        if (source instanceof Building) {
            Building building = (Building) source;
            slots = building.getEnchantSlots() != null ? building.getEnchantSlots().getSlots() : null;
        } else if (source instanceof String[]) {
            slots = (String[]) source;
        }

        if (slots != null && slots.length > 0) {
            try {
                for (int i = 0; i < slots.length; i++) {
                    String key = slots[i];
                    if (key != null && !key.equals("empty")) {
                        // The multiplier is recomputed for every slot but depends only on the
                        // array; ratio 0.05 with multiplier 1.75 adds round(8.75) = 9.
                        result += Math.round(100 * ServiceLocator.getStateStore().getRatio(key, effectName) * getMultiplier(slots));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Expects a map keyed by building unique id as a string, each value an ArrayList of enchant
     * names; null input does nothing.
     */
    public void loadEnchants(HashMap<String, Object> enchants) {
        if (enchants != null) {
            for (Building building : ServiceLocator.getMapController().getBuildingStore().getAll()) {
                String buildingUniq = String.valueOf(building.getUniqueId());
                if (enchants.containsKey(buildingUniq)) {
                    @SuppressWarnings("unchecked")
                    ArrayList<String> enchantsList = (ArrayList<String>) enchants.get(buildingUniq);
                    building.getEnchantSlots().loadSlots(enchantsList);
                    if (building.getEnchantLevel() >= 1 && building.getEnchantSlots().getMode() == 2)
                        building.getEnchantSlots().setMode(1);
                }
            }

            // Saved building descriptions of game slot 1 and every event-log entry also get the
            // stored enchants written into their "slots" arrays.
            ArrayList<HashMap<String, Object>> buildings1 = getBuildings(1);
            if (buildings1 != null) {
                for (HashMap<String, Object> building : buildings1) {
                    addSlotsForUniq(building, enchants);
                }
            }

            for (HashMap<String, Object> event : ServiceLocator.getEventLog().getEntries()) {
                addSlotsForUniq(event, enchants);
            }
        }
    }

    // writes the stored enchants of a building description into its "slots" array
    private void addSlotsForUniq(HashMap<String, Object> building, HashMap<String, Object> enchants) {
        if (building.containsKey("uniq")) {
            String buildingUniq = String.valueOf(building.get("uniq"));
            if (enchants.containsKey(buildingUniq)) {
                @SuppressWarnings("unchecked")
                ArrayList<String> enchantsList = (ArrayList<String>) enchants.get(buildingUniq);
                // This default is kept when "slots" exists but is not a String[]: it is written
                // back unfilled, becoming {"", "empty"} if the enchant level is 1 or more.
                String[] slots = {"", null};
                if (building.containsKey("slots")) {
                    if (building.get("slots") instanceof String[]) {
                        // An existing array is filled in place, and names beyond its free cells
                        // are dropped.
                        slots = (String[]) building.get("slots");
                        for (String e : enchantsList) {
                            fillSlot(slots, e);
                        }
                    }
                } else {
                    // A new two-cell array keeps only the first two names, so ["a", "b", "c"]
                    // gives {"a", "b"}.
                    slots = new String[2];
                    if (enchantsList != null) {
                        for (String slot : enchantsList) {
                            fillSlot(slots, slot);
                        }
                    }
                }
                if (building.containsKey("enchantLevel")) {
                    int enchLevel = CommonUtils.toInt((building.get("enchantLevel")));
                    // A level of 1 or more turns a null second cell into "empty", which fillSlot
                    // treats as free and getValue skips.
                    if (enchLevel >= 1 && slots[1] == null)
                        slots[1] = "empty";
                }
                building.put("slots", slots);
            }
        }
    }

    /**
     * Puts the name into the first null or "empty" cell; "" counts as taken, so {"", null}
     * receives it in the second cell, and a full array ignores it.
     */
    private void fillSlot(String[] slots, String e) {
        for (int i = 0; i < slots.length; i++) {
            // A null slot or one holding "empty" counts as free.
            if (slots[i] == null || "empty".equals(slots[i])) {
                slots[i] = e;
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ArrayList<HashMap<String, Object>> getBuildings(int slot) {
        HashMap<String, Object> slotW = ServiceLocator.getGameController().getSlotData(slot);
        if (slotW == null) {
            return null;
        }
        return (ArrayList<HashMap<String, Object>>) slotW.get("buildings");
    }

    /**
     * True only when params names a resource with a known group and every enchant on the building
     * has a non-null group different from it; a building without enchants passes, while a missing
     * name or group gives false.
     */
    private boolean hasSameResource(Building building) {
        if (params == null)
            return false;

        String effect = (String) params.get("resourcesName");
        if (effect == null) return false;

        String group = resources.getGroup(effect);
        if (group == null) return false;

        for (String key : building.getEnchantNames()) {
            String keyType = resources.getGroup(key);
            if (keyType == null || keyType.equals(group)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets params and callback like activate, but starts no selection, registers no listener and
     * shows no hints.
     */
    public void restore(HashMap<String, Object> params, BonusCallback callback) {
        this.params = params;
        this.building = callback;
    }

    public void reset() {
    }
}
