/*
 * Keeps a list of shop slots, two for each entry of the talerShop config list; slots 2k and 2k+1
 * draw their items from config entry k, which maps item names to item data. Each slot is a map
 * with name, type, price, isActive and timeEnd, and an empty slot holds the placeholder name
 * nonexistent_item. toggleSlot switches a slot between an active item and an empty cooldown.
 * refreshExpiredSlots toggles each slot whose timeEnd is due, and every toggle notifies
 * NotifyTalerShopUpdate listeners.
 */
package com.garsanex.android.island;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class TalerShop {
    private ArrayList<Object> slots = new ArrayList<Object>();

    public TalerShop() {
        fillEmptySlots();
    }
    
    public void reset() {
    	slots = new ArrayList<Object>();
    	fillEmptySlots();
    }

    /**
     * A null list is ignored and the current slots stay. Any other list is kept as given, not
     * copied, and must follow the two-slots-per-entry layout.
     */
    public void setSlots(ArrayList<Object> slots) {
        if (slots != null) {
            this.slots = slots;
        }
    }

    public ArrayList<Object> getSlots() {
        return slots;
    }

    /**
     * Appends without clearing, so callers must start from an empty list. timeEnd 0 makes each
     * placeholder due at the next refreshExpiredSlots.
     */
    private void fillEmptySlots() {
        int count = GameConfig.getInstance().getTalerShopList().size() * 2;
        for (int i = 0; i < count; i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("name", "nonexistent_item");
            item.put("type", "nonexistent_item");
            item.put("price", 1);
            item.put("isActive", false);
            item.put("timeEnd", 0);
            slots.add(item);
        }
    }

    @SuppressWarnings({"ConstantConditions", "unchecked"})
    public void toggleSlot(int slotNumber) {
        // Example: slot 5 binds to config entry 2, which it shares with slot 4.
        int bindItem = slotNumber / 2;
        HashMap<String, Object> bindSlot = (HashMap<String, Object>) GameConfig.getInstance().getTalerShopList().get(bindItem);
        HashMap<String, Object> slot = (HashMap<String, Object>) slots.get(slotNumber);

        boolean isActive = CommonUtils.toBoolean(slot.get("isActive"));
        String name = (String) slot.get("name");

        if (isActive) {
            HashMap<String, Object> item = (HashMap<String, Object>) bindSlot.get(name);
            // Deactivating starts a cooldown of the item's cooldownTime in seconds; a placeholder
            // has no cooldown, so its timeEnd becomes the current time.
            double cooldownTime = name.equals("nonexistent_item") ? 0 : CommonUtils.toDouble(item.get("cooldownTime"));
            slot.put("isActive", false);
            slot.put("timeEnd", cooldownTime * 1000 + System.currentTimeMillis());
            slot.put("name", "nonexistent_item");
            slot.put("type", "nonexistent_item");
            slot.put("price", 1);
            Log.d("TalerShop", name+" to inactive");
        } else {
            int beginPos = bindItem * 2;
            int endPos = beginPos + 2;
            ArrayList<Object> bindNames = new ArrayList<Object>();
            for (int i = beginPos; i < endPos; i++) {
                bindNames.add(((HashMap<String, Object>) slots.get(i)).get("name"));
            }

            HashMap<String, Object> newNames = new HashMap<String, Object>();
            for (String itemName : bindSlot.keySet()) {
                // Leaves out items already shown in either slot of the pair, so the two slots show
                // different items. If no candidate remains, nextInt(0) throws
                // IllegalArgumentException.
                if (!bindNames.contains(itemName)) {
                    newNames.put(itemName, bindSlot.get(itemName));
                }
            }

            Random random = new Random();
            List<String> keys = new ArrayList<String>(newNames.keySet());
            String randomKey = keys.get(random.nextInt(keys.size()));
            HashMap<String, Object> item = (HashMap<String, Object>) newNames.get(randomKey);
            slot.put("name", randomKey);
            slot.put("type", item.get("type"));
            slot.put("price", item.get("price"));
            slot.put("isActive", true);
            // activeTime is in seconds; the sum is a double, so timeEnd is stored as a Double and
            // later read back through CommonUtils.toLong.
            slot.put("timeEnd", System.currentTimeMillis() + CommonUtils.toLong(item.get("activeTime")) * 1000.0);
            Log.d("TalerShop", "active "+randomKey);

        }
        EventBus.getInstance().notifyListeners("NotifyTalerShopUpdate", null, null);
    }

    @SuppressWarnings({"ConstantConditions", "unchecked"})
    public void refreshExpiredSlots() {
        int i = 0;
        for (Object item : slots) {
            HashMap<String, Object> slot = (HashMap<String, Object>)item;
            long time = CommonUtils.toLong(slot.get("timeEnd"));
            // A slot that is due within the next second is toggled as well. An active slot goes to
            // cooldown and an expired placeholder gets an item, each only once per call.
            if (time <= System.currentTimeMillis() + 1000) {
                toggleSlot(i);
            }
            i++;
        }
    }
    
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    public void deactivateItem(String itemName) {
    	for (int i = 0; i < slots.size(); i++) {
    		HashMap<String, Object> slot = (HashMap<String, Object>)slots.get(i);
    		String name = (String)slot.get("name");
    		if (name.equals(itemName)) {
    			boolean isActive = CommonUtils.toBoolean(slot.get("isActive"));
    			if (isActive) {
    				toggleSlot(i);
    			}
    			break;
    		}    		
    	}
    }
    
    /**
     * Returns the same list object as getSlots.
     */
    public ArrayList<Object> getSlotList() {
    	return slots;
    }
}
