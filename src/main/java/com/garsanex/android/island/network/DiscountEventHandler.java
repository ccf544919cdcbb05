/*
 * Applies a percentage discount to a list of buildings while the event is active and puts the
 * original prices back when it ends. On activation, setStatus registers observers for building
 * purchases and map loads, then overloadBuildings rewrites prices in the shared map-object info.
 * On completion, expiry or removal it restores prices and unregisters both observers. Each
 * discounted info map carries origPrice, priceType and discount keys, which restoreBuilding reads
 * to undo the change. Purchases count down an optional per-building maxcount, and the event
 * completes once the options' buildings list becomes empty.
 */
package com.garsanex.android.island.network;

import android.view.View;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BuySetWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DiscountEventHandler extends EventHandler implements EventHandlerInterface
{
    /**
     * Created only on activation and removed on completion, expiry or removal; one tracks
     * purchases, the other reapplies pricing after a map load.
     */
    private NotificationObserver mActionBuyObserver;
    private NotificationObserver mIslandSwitchedObserver;

    final static public String eventType = "discount";

    public DiscountEventHandler(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
    }

    /**
     * Status values other than active, completed, expired or remove-old leave the handler
     * unchanged.
     */
    public void setStatus(int status)
    {
        if (status == Event.EVENT_STATUS_ACTIVE)
        {
            mActionBuyObserver = new NotificationObserver("ActionBuildingBuy") {
                public void onMessage(Object sender, Object params)
                {
                    onBuildingBuy(params);
                }
            };

            // Reapplies discounts after each map load; overloadBuildings restores any earlier
            // discount first, so repeated loads do not compound the reduction.
            mIslandSwitchedObserver = new NotificationObserver("NotifyMapLoaded")
            {
                public void onMessage(Object sender, Object params)
                {
                    overloadBuildings();
                }
            };

            NotificationCenter.defaultCenter().addObserver(mActionBuyObserver);
            NotificationCenter.defaultCenter().addObserver(mIslandSwitchedObserver);
            overloadBuildings();
        }
        else if (status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT)
        {
            // Prices are restored while the options list is still intact, before the observers are
            // detached.
            restoreBuildings();
            NotificationCenter.defaultCenter().removeObserver(mActionBuyObserver);
            NotificationCenter.defaultCenter().removeObserver(mIslandSwitchedObserver);
        }
    }

    @Override
    public void iconAction()
    {
        // The cancel listener handed to the window calls actionCancel; title, text and the
        // discount list come straight from the event options.
        String title = (String)mOptions.get("title");
        String text = (String)mOptions.get("text");
        ArrayList buildings = null;
        // A "buildings" value that is not a list throws ClassCastException here, and the window is
        // then not shown at all.
        try
        {
            buildings = (ArrayList)mOptions.get("buildings");
        }
        catch (Exception e)
        {
            return;
        }

        BuySetWindow.show(title,
                          text,
                          new View.OnClickListener() {
                              @Override
                              public void onClick(View v) {
                                  actionCancel();
                              }
                          },
                          buildings);
    }

    /**
     * Walks the options' discount entries, and for each building with map info, stores the
     * original price and writes a reduced one into money1 or money2.
     */
    private void overloadBuildings()
    {
        ArrayList discounts = null;
        try
        {
            discounts = (ArrayList)mOptions.get("buildings");
        }
        catch (Exception e)
        {
            return;
        }

        Iterator i = discounts.iterator();
        while (i.hasNext())
        {
            HashMap dis = (HashMap)i.next();
            String building = (String)dis.get("building");
            HashMap<String, Object> setInfo = ServiceLocator.getMapObjectInfo().info(building);

            if (setInfo != null)
            {
                // Restoring first puts origPrice back, so the new percentage applies to the
                // undiscounted price instead of stacking on an already reduced one.
                if (setInfo.containsKey("discount"))
                {
                    restoreBuilding(building);
                }

                int disc;
                // The discount may arrive as a String or an Integer; any other type counts as 0,
                // which keeps the price but still records the discount keys.
                Object o = dis.get("discount");
                if (o instanceof String)
                {
                    disc = Integer.parseInt((String) o);
                }
                else if (o instanceof Integer)
                {
                    disc = (Integer) o;
                }
                else
                {
                    disc = 0;
                }

                // Discounts above 100 leave that building untouched.
                if (disc <= 100)
                {
                    Integer set1Price = (Integer)setInfo.get("money1");
                    Integer set2Price = (Integer)setInfo.get("money2");

                    // priceType remembers which currency got the discount, so it can be restored later
                    int type;
                    // money1 wins when it is set and nonzero, otherwise money2 is reduced. For
                    // example, money1 200 with discount 25 gives round(200 × 0.75) = 150, and 99
                    // with 15 gives round(84.15) = 84.
                    if (set1Price != null && set1Price != 0)
                    {
                        type = 1;
                        int newPrice = (int)Math.round(set1Price.floatValue()*(1-((double)disc)/100));
                        setInfo.put("origPrice", set1Price);
                        setInfo.put("money1", newPrice);
                    }
                    else if (set2Price != null)
                    {
                        type = 2;
                        int newPrice = (int)Math.round(set2Price.floatValue()*(1-((double)disc)/100));
                        setInfo.put("origPrice", set2Price);
                        setInfo.put("money2", newPrice);
                    }
                    else
                    {
                        // A building with neither price is skipped without recording any discount
                        // keys.
                        continue;
                    }
                    setInfo.put("priceType", type);
                    setInfo.put("discount", disc);
                }
            }
        }
    }

    /**
     * Undoes the discount for every building named in the options list, whether or not it was
     * discounted; restoreBuilding ignores those without origPrice.
     */
    private void restoreBuildings()
    {
        ArrayList discounts = null;
        try
        {
            discounts = (ArrayList)mOptions.get("buildings");
        }
        catch (Exception e)
        {
            return;
        }

        Iterator i = discounts.iterator();
        while (i.hasNext())
        {
            HashMap dis = (HashMap) i.next();
            String building = (String)dis.get("building");
            restoreBuilding(building);
        }
    }

    /**
     * Acts only when origPrice is present. priceType selects the field to restore; without it, the
     * same "money1 nonzero" test used when discounting picks the field. Removing all three keys
     * makes a second call a no-op.
     */
    private void restoreBuilding(String building)
    {
        HashMap<String, Object> setInfo = ServiceLocator.getMapObjectInfo().info(building);
        if (setInfo != null)
        {
            Integer origPrice = (Integer)setInfo.get("origPrice");
            if (origPrice != null)
            {
                Integer set1Price = (Integer)setInfo.get("money1");
                Integer type = (Integer)setInfo.get("priceType");

                if (type != null)
                {
                    if (type == 1)
                    {
                        setInfo.put("money1", origPrice);
                    }
                    else
                    {
                        setInfo.put("money2", origPrice);
                    }
                }
                else
                {
                    if (set1Price != null && set1Price != 0)
                    {
                        setInfo.put("money1", origPrice);
                    }
                    else
                    {
                        setInfo.put("money2", origPrice);
                    }
                }

                setInfo.remove("origPrice");
                setInfo.remove("discount");
                setInfo.remove("priceType");
            }
        }
    }

    /**
     * Only the first entry whose building name matches the bought building is handled, and the
     * achievement counter rises for any match, even when the entry has no maxcount.
     */
    private void onBuildingBuy(Object buyedBuildingObj)
    {
        Building buyedBuilding = (Building)buyedBuildingObj;
        if (buyedBuilding == null)
        {
            return;
        }

        ArrayList discounts = null;
        try
        {
            discounts = (ArrayList)mOptions.get("buildings");
        }
        catch (Exception e)
        {
            return;
        }

        HashMap buildingInfo = null;

        Iterator disEnumerator = discounts.iterator();
        while (disEnumerator.hasNext())
        {
            HashMap dis = (HashMap)disEnumerator.next();
            String building = (String)dis.get("building");
            if (!building.equals(buyedBuilding.name()))
                continue;

            if (dis.containsKey("maxcount"))
            {
                // For example, maxcount 3 becomes 2 and is stored; at 1 the new count is 0, so the
                // price is restored and the entry is marked for removal.
                int newCount = (Integer)dis.get("maxcount") - 1;
                if (newCount > 0)
                {
                    dis.put("maxcount", newCount);
                }
                else
                {
                    buildingInfo = dis;
                    restoreBuilding(building);
                }
            }

            AchievementsLogic.sharedLogic().addValue(1L, "count_buy_building_offer");
            break;
        }

        // The entry is removed only after the loop has exited, because removing it from the list
        // during iteration would make the iterator throw ConcurrentModificationException.
        if (buildingInfo != null)
        {
            discounts.remove(buildingInfo);
            // When no discounted entries remain, completeEvent is called.
            if (discounts.size() == 0)
            {
                completeEvent();
            }
        }
    }

    public String iconName()
    {
        return "events/event9.png";
    }

    public String type()
    {
        return eventType;
    }
}
