/*
 * Discounts one cell of the grid shop while the event runs and shows the sale percent and
 * remaining time in a dialog on refresh. The discount is applied when the event starts and after
 * each map load. A region-unlocked notification whose index matches the discounted region clears
 * the grid and calls startEvent, unless the controller is dirty. Ending the event unregisters both
 * listeners and clears the grid.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.dialogs.RegionDiscountDialog;
import com.garsanex.android.island.services.GridState;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class RegionDiscountEvent extends EventActionBase implements EventHandler
{
    /**
     * Set from GridState.getWidth() on each applyDiscount; zero or less disables both the discount
     * and the unlock handling.
     */
    private int discountRegionIndex;
    private EventListener regionUnlockedListener;
    private EventListener mapLoadedListener;
    /**
     * Returns the sale option as an int; the fallback of 50 is used only when options is null.
     */
    private int getSalePercent()
    {
        int res = 50;
        if(options!=null) {
            res = CommonUtils.toInt(options.get("sale"));
        }
        return res;
    }

    private void applyDiscount()
    {
        GridState shop = ServiceLocator.getGridState();
        discountRegionIndex = shop.getWidth();
        int percent = getSalePercent();
        // Only a percent strictly between 0 and 100 is applied.
        if(discountRegionIndex>0 && percent>0 && percent<100)
        {
            // The cell sits at the region index minus the column count; an index outside the cells
            // list leaves the shop unchanged.
            int index = discountRegionIndex-shop.getColumns();
            ArrayList<Object> cells = shop.getCells();

            if(index>=0 && index<cells.size()) {
                HashMap<String,Object> shopItem = (HashMap<String,Object>)cells.get(index);
                if(shopItem!=null)
                {
                    // money2 must hold an Integer; it is saved under origPrice and replaced by the
                    // rounded discounted price, e.g. 99 at 25% gives round(74.25) = 74.
                    int price = (Integer)shopItem.get("money2");

                    shopItem.put("origPrice", price);
                    shopItem.put("money2",(int)Math.round((float)price*(1.0-percent/100.0)));
                    shopItem.put("discount",percent);
                }
            }
        }
    }

    private void refreshShop()
    {
        GridState shop = ServiceLocator.getGridState();
        shop.clearGrid();
    }

    private void onRegionUnlocked(Object args)
    {
        if(args!=null) {
            // The notification parameter must be an Integer region index.
            int index = (Integer)args;

            if(discountRegionIndex>0 && index==discountRegionIndex) {
                if(!ServiceLocator.getGameController().isDirty()) {
                    refreshShop();
                    startEvent();
                }
            }
        }
    }


    @Override
    public String getName2()
    {
        return "regionDiscount";
    }

    public RegionDiscountEvent(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
    }

    @Override
    public void setStatus(int status)
    {
        if(status==0)
        {
            regionUnlockedListener = new EventListener("NotifyRegionUnlocked") {
                @Override
                public void onEvent(Object sender, Object param)
                {
                    onRegionUnlocked(param);
                }
            };

            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object sender, Object param)
                {
                    applyDiscount();
                }
            };

            EventBus.getInstance().addListener(regionUnlockedListener);
            EventBus.getInstance().addListener(mapLoadedListener);

            applyDiscount();
        }
        else if(status==1 || status==2)
        {
            EventBus.getInstance().removeListener(mapLoadedListener);
            EventBus.getInstance().removeListener(regionUnlockedListener);
            refreshShop();
        }
    }

    @Override
    public String ignoreEvent()
    {
        return "events/eventRegionDiscount.png";
    }

    @Override
    public void refresh()
    {
        // Remaining time is the event's end time minus the current epoch seconds, cast to int.
        int eventDuration = (int)(eventManager.getEvent(eventId).getEndTime()-
                System.currentTimeMillis() / 1000);
        RegionDiscountDialog.show(getSalePercent(), eventDuration);
    }
}
