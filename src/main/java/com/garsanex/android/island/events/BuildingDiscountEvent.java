/*
 * Applies a price discount to the buildings listed in options["buildings"] by rewriting their
 * entries in the key-value store, and restores the prices when the event ends. setStatus(0)
 * registers listeners for building purchases and map loads and applies the discounts at once;
 * status 1 or 2 restores every listed price and unregisters both listeners. Each purchase of a
 * listed building raises an achievement counter and, for entries with "maxcount", counts down the
 * offer; at zero that building's price is restored and its entry dropped. When the last entry is
 * dropped, startEvent is called. refresh shows the buy-set dialog for the listed buildings.
 */
package com.garsanex.android.island.events;

import android.view.View;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.dialogs.BuySetDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class BuildingDiscountEvent extends EventActionBase implements EventHandler
{
    public BuildingDiscountEvent(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }

    @Override
    public String getName2()
    {
        return "discount";
    }

    /**
     * Status 0 wires the event up, 1 and 2 both tear it down, and any other value does nothing.
     */
    @Override
    public void setStatus(int status) {
        if (status == 0) {
            buyListener = new EventListener("ActionBuildingBuy")
            {
                @Override
                public void onEvent(Object sender, Object param)
                {
                    onBuildingBought(param);
                }
            };

            // Discounts are re-applied on every map-loaded notification; applyDiscounts first
            // restores an existing discount, so repeated calls do not compound.
            mapLoadedListener = new EventListener("NotifyMapLoaded")
            {
                @Override
                public void onEvent(Object sender, Object param)
                {
                    applyDiscounts();
                }
            };

            EventBus.getInstance().addListener(buyListener);
            EventBus.getInstance().addListener(mapLoadedListener);

            applyDiscounts();
        }
        else if (status == 1 || status == 2)
        {
            resetAllDiscounts();

            EventBus.getInstance().removeListener(buyListener);
            EventBus.getInstance().removeListener(mapLoadedListener);
        }
    }

    /**
     * For each listed entry, looks up the building's store record, restores any earlier discount,
     * then writes the new price together with the bookkeeping keys "origPrice", "priceType" and
     * "discount".
     */
    private void applyDiscounts()
    {
        ArrayList<HashMap<String,Object>> buildings;

        try
        {
            buildings = (ArrayList<HashMap<String,Object>>)options.get("buildings");
        }
        catch (Exception ex)
        {
            return;
        }

        for (HashMap<String,Object> buildingInfo : buildings)
        {
            String building = (String)buildingInfo.get("building");

            HashMap<String,Object> buildingObj = ServiceLocator.getKeyValueStore().getObjectInfo(building);
            if (buildingObj == null)
                continue;

            if (buildingObj.containsKey("discount"))
                resetBuildingPrice(building);


            // The discount may arrive as a String or an Integer; any other type leaves 0, which
            // still marks the record with an unchanged price.
            Object discountRaw = buildingInfo.get("discount");
            int discount = 0;
            if (discountRaw instanceof String)
                discount = Integer.parseInt((String)discountRaw);
            else if (discountRaw instanceof Integer)
                discount = (Integer)discountRaw;

            // Values above 100 are skipped, so the building keeps the price just restored and has
            // no "discount" key.
            if (discount <= 100)
            {
                Integer money1 = (Integer)buildingObj.get("money1");
                Integer money2 = (Integer)buildingObj.get("money2");
                // money1 wins when it is non-zero, otherwise money2 is used; priceType records
                // which field was changed so resetBuildingPrice restores the same one.
                if (money1 != null && money1 != 0)
                {
                    // Example: money1 250 with discount 30 gives round(250 * 0.7) = 175; money1 99
                    // with discount 15 gives round(84.15) = 84.
                    int newPrice = (int)Math.round(money1.floatValue() * (1.0 - discount / 100.0));

                    buildingObj.put("origPrice", money1);
                    buildingObj.put("money1", newPrice);
                    buildingObj.put("priceType", 1);
                }
                else if (money2 != null)
                {
                    int newPrice = (int)Math.round(money2.floatValue() * (1.0 - discount / 100.0));

                    buildingObj.put("origPrice", money2);
                    buildingObj.put("money2", newPrice);
                    buildingObj.put("priceType", 2);
                }
                else
                {
                    // A record with neither price field is left unmarked.
                    continue;
                }

                buildingObj.put("discount", discount);
            }
        }
    }

    /**
     * Writes "origPrice" back into the field named by priceType and removes the three bookkeeping
     * keys; without "origPrice" nothing changes, so calling it on an undiscounted building has no
     * effect.
     */
    private void resetBuildingPrice(String building)
    {
        HashMap<String,Object> buildingObj = ServiceLocator.getKeyValueStore().getObjectInfo(building);
        if (buildingObj == null)
            return;

        Integer oldPrice = (Integer)buildingObj.get("origPrice");
        if (oldPrice == null)
            return;

        Integer money1 = (Integer)buildingObj.get("money1");

        Integer priceType = (Integer)buildingObj.get("priceType");
        if (priceType != null)
        {
            if (priceType == 1)
                buildingObj.put("money1", oldPrice);
            else
                buildingObj.put("money2", oldPrice);
        }
        else
        {
            // When priceType is absent, the field is chosen by the same rule applyDiscounts uses:
            // money1 if it is non-zero, else money2.
            if (money1 != null && money1 != 0)
                buildingObj.put("money1", oldPrice);
            else
                buildingObj.put("money2", oldPrice);
        }

        buildingObj.remove("origPrice");
        buildingObj.remove("discount");
        buildingObj.remove("priceType");
    }

    private void resetAllDiscounts()
    {
        ArrayList<HashMap<String,Object>> buildings;

        try
        {
            buildings = (ArrayList<HashMap<String,Object>>)options.get("buildings");
        }
        catch (Exception ex)
        {
            return;
        }

        // Restores every entry still in the list; entries already dropped after their maxcount ran
        // out were restored when they were dropped.
        for (HashMap<String,Object> buildingInfo : buildings)
        {
            String building = (String)buildingInfo.get("building");
            resetBuildingPrice(building);
        }
    }

    /**
     * Matches the bought building's object id against the listed entries and acts on the first
     * match only; a purchase of any other building changes nothing.
     */
    private void onBuildingBought(Object param)
    {
        Building building = (Building)param;
        if (building == null)
            return;

        ArrayList<HashMap<String,Object>> buildings;

        try
        {
            buildings = (ArrayList<HashMap<String,Object>>)options.get("buildings");
        }
        catch (Exception ex)
        {
            return;
        }

        HashMap<String,Object> foundBuildingObject = null;
        for (HashMap<String,Object> buildingObject : buildings)
        {
            String buildingName = (String)buildingObject.get("building");
            if (!buildingName.equals(building.getObjectId()))
                continue;

            // Example: maxcount 2 stores 1 after the first purchase; the second purchase reaches
            // 0, restores the price and marks the entry for removal. Entries without "maxcount"
            // stay discounted for any number of purchases.
            if (buildingObject.containsKey("maxcount"))
            {
                int count = (Integer)buildingObject.get("maxcount");
                count--;
                if (count > 0)
                    buildingObject.put("maxcount", count);
                else
                {
                    foundBuildingObject = buildingObject;
                    resetBuildingPrice(buildingName);
                }
            }

            // Counted for every purchase of a listed building, whether or not the entry has a
            // maxcount.
            AchievementManager.getInstance().increaseCounter(1L, "count_buy_building_offer");

            break;
        }

        // The entry is removed after the loop; once gone, later map loads no longer discount that
        // building.
        if (foundBuildingObject != null)
        {
            buildings.remove(foundBuildingObject);

            if (buildings.size() == 0)
                startEvent();
        }
    }

    private EventListener buyListener;
    private EventListener mapLoadedListener;

    @Override
    public String ignoreEvent(){
        return "events/event9.png";
    }

    @Override
    public void refresh() {

        String title = (String)options.get("title");
        String text = (String)options.get("text");
        ArrayList<HashMap<String,Object>> buildingInfo;

        try
        {
            buildingInfo = (ArrayList<HashMap<String,Object>>)options.get("buildings");
        }
        catch (Exception ex)
        {
            return;
        }

        // The click listener passed here shows the ignore warning.
        BuySetDialog.show(title, text, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showIgnoreWarning();
            }
        }, buildingInfo);
    }
}
