/*
 * Runs a timed building sale. While it is active, it lowers the prices of the buildings listed
 * under options "buildings" by editing their entries in the key-value store, and it undoes the
 * change when the sale ends. setStatus(0) registers listeners for building purchases and map
 * loads, then applies the discounts. Each purchase counts down an entry's "maxcount" and drops the
 * entry once it is used up. Every discounted entry keeps "origPrice", "priceType" and "discount"
 * beside its price, and restorePrice relies on these markers to put the old price back.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.dialogs.ManyBuildingsDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ManyBuildingsPack extends BaseEvent implements EventHandler
{
    /**
     * Kept so that setStatus can unregister the same listener objects it registered.
     */
    private EventListener buyListener;
    private EventListener mapLoadedListener;

    public ManyBuildingsPack(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
    }

    /**
     * Discounts each listed building's store entry in place. It also runs on every map-load
     * notification, so it must be safe to repeat.
     */
    private void applyDiscounts()
    {
        ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>)this.options.get("buildings");
        for(HashMap<String, Object> building : buildings) {
            String name = (String) building.get("building");

            HashMap<String, Object> info = ServiceLocator.getKeyValueStore().getBuildingInfo(name);
            if (info == null)
                continue;

            // An entry that already carries a discount is restored first, so repeated calls start
            // from the original price and never compound the reduction.
            if(info.containsKey("discount"))
                restorePrice(name);

            // The discount may arrive as a String or an Integer; any other type, or a missing
            // value, leaves it at 0.
            int discount = 0;
            Object discObj = building.get("discount");
            if(discObj instanceof String)
                discount = Integer.parseInt((String) discObj);
            else if(discObj instanceof Integer)
                discount = (Integer) discObj;

            // Discounts above 100 are skipped; a discount of exactly 100 gives a price of 0.
            if(discount > 100)
                continue;

            Integer money1 = (Integer) info.get("money1");
            Integer money2 = (Integer) info.get("money2");
            // money1 takes precedence. money2 is discounted only when money1 is missing or 0, and
            // priceType records which field was changed.
            if(money1 != null && money1!=0)
            {
                // The 100.0 keeps the division in floating point, since integer division would
                // give 0 for any discount under 100. Example: money1 99 with discount 15 gives
                // round(99 * 0.85) = round(84.15) = 84.
                Integer newPrice = (int)Math.round(money1.floatValue()*(1-discount/100.0));
                info.put("origPrice", money1);
                info.put("money1", newPrice);
                info.put("priceType", 1);
                info.put("discount", discount);
            }
            else
            {
                if(money2 == null)
                    continue;
                Integer newPrice = (int)Math.round(money2.floatValue()*(1-discount/100.0));
                info.put("origPrice", money2);
                info.put("money2", newPrice);
                info.put("priceType", 2);
                info.put("discount", discount);
            }
        }
    }
    private void restoreAllPrices()
    {
        ArrayList<HashMap<String, Object>> buildings = null;
        try {
            buildings = (ArrayList<HashMap<String, Object>>)this.options.get("buildings");
        } catch (Exception e) {
            return;
        }

        for(HashMap<String, Object> building : buildings)
        {
            String name = (String) building.get("building");
            restorePrice(name);
        }
    }
    /**
     * Puts origPrice back into the field named by priceType, then deletes the three markers so the
     * entry reads as undiscounted again. Entries without origPrice are left alone.
     */
    private void restorePrice(String name)
    {
        HashMap<String, Object>info = ServiceLocator.getKeyValueStore().getBuildingInfo(name);
        if(info == null)
            return;
        Integer oldPrice = (Integer) info.get("origPrice");
        if(oldPrice == null)
            return;

        Integer money1 = (Integer) info.get("money1");
        Integer priceType = (Integer) info.get("priceType");
        if(priceType != null)
        {
            if(priceType == 1)
                info.put("money1", oldPrice);
            else
                info.put("money2", oldPrice);
        }
        else
        {
            // Without priceType, the field is chosen the same way applyDiscounts chose it: money2
            // when money1 is missing or 0.
            if(money1 == null || money1 == 0)
                info.put("money2", oldPrice);
            else
                info.put("money1", oldPrice);
        }

        info.remove("origPrice");
        info.remove("discount");
        info.remove("priceType");
    }
    /**
     * Counts a purchase against the first entry whose "building" equals the bought building's
     * object id. Entries without "maxcount" stay discounted for any number of purchases.
     */
    private void onBuildingBought(Object data)
    {
        Building building = (Building) data;
        if(building == null)
            return;
        HashMap<String, Object> item = null;
        ArrayList<HashMap<String, Object>> buildings = null;
        try {
            buildings = (ArrayList<HashMap<String, Object>>)this.options.get("buildings");
        } catch (Exception e) {
            return;
        }

        for(HashMap<String, Object> data1 : buildings)
        {
            String name = (String) data1.get("building");
            if(!name.equals(building.getObjectId()))
                continue;
            if(data1.containsKey("maxcount"))
            {
                // Example: maxcount 2 is stored as 1 after the first purchase. The second purchase
                // reaches 0, restores the price and marks the entry for removal.
                int maxCount = (Integer) data1.get("maxcount") - 1;
                if(maxCount > 0)
                {
                    data1.put("maxcount", maxCount);
                }
                else
                {
                    item = data1;
                    restorePrice(name);
                }
            }
            break;
        }

        // Removal happens after the loop, because removing from the list inside the for-each would
        // throw a ConcurrentModificationException. Once the last entry is gone, startEvent is
        // called.
        if(item != null)
        {
            buildings.remove(item);
            if(buildings.size() == 0)
                startEvent();
        }
    }

    @Override
    public String getName2()
    {
        return "manyBuildingsPack";
    }

    @Override
    public void setStatus(int status)
    {
        // Status 0 starts the sale. Statuses 1 and 2 end it, restoring prices before unregistering
        // the listeners. Any other value does nothing.
        if(status == 0)
        {
            buyListener = new EventListener("ActionBuildingBuy") {
                @Override
                public void onEvent(Object sender, Object data)
                {
                    onBuildingBought(data);
                }
            };

            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object sender, Object data) {
                    applyDiscounts();
                }
            };

            EventBus.getInstance().addListener(buyListener);
            EventBus.getInstance().addListener(mapLoadedListener);
            applyDiscounts();
        }
        else if(status == 1 || status == 2)
        {
            restoreAllPrices();
            EventBus.getInstance().removeListener(buyListener);
            EventBus.getInstance().removeListener(mapLoadedListener);
        }
    }

    @Override
    public String ignoreEvent()
    {
        return "events/event9.png";
    }

    @Override
    public void refresh() {
        long timeLeft = (long) (eventManager.getEvent(eventId).getEndTime() - GameTimer.getCurrentTime());
        ManyBuildingsDialog.show(timeLeft, options);
    }

    public boolean isAwardTaken()
    {
        return CommonUtils.toBoolean(options.get("lastAwardTaken"));
    }

    public void setAwardTaken(boolean taken)
    {
        options.put("lastAwardTaken", taken);
    }

    /**
     * Compares with String.valueOf, so an entry without a name matches only the string "null".
     * Returns false when no entry matches.
     */
    public boolean isBuildingTaken(final String name)
    {
        for(HashMap<String, Object> data: (ArrayList<HashMap<String,Object>>)options.get("buildings"))
        {
            if(String.valueOf(data.get("building")).equals(name))
            {
                return CommonUtils.toBoolean(data.get("taken"));
            }
        }
        return false;
    }

    /**
     * Sets the flag on the first matching entry only and reports whether one was found.
     */
    public boolean setBuildingTaken(final String name, final Boolean taken)
    {
        for(HashMap<String, Object> data: (ArrayList<HashMap<String,Object>>)options.get("buildings"))
        {
            if(String.valueOf(data.get("building")).equals(name))
            {
                data.put("taken", taken);
                return true;
            }
        }
        return false;
    }
}
