/*
 * Turns a list of building names into the sorted entries of the building shop. The constructor
 * runs buildItems, which looks up each name's map-object info, skips entries from content packs
 * the profile lacks, picks an item subclass from the info keys, applies the economy bonus to both
 * prices and checks whether the building can be placed. The list is then sorted with
 * ItemComparator. allItems returns that same sorted list instance, so callers see the sorted order
 * and any change they make to it.
 */
package com.garsanex.android.island.ui.shop.providers;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.shop.ShopItem;
import com.garsanex.android.island.ui.shop.ShopProvider;
import com.garsanex.android.island.ui.shop.items.BlueprintBuildingShopEtem;
import com.garsanex.android.island.ui.shop.items.BuildingsShopItem;
import com.garsanex.android.island.ui.shop.items.HolidayBuildingShopEtem;
import com.garsanex.android.island.ui.shop.items.MultiStageBuildingShopItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class BuildingsShopProvider implements ShopProvider {

    /**
     * Filled once in the constructor and read afterwards only through allItems.
     */
    private ArrayList<ShopItem> _items;

    public BuildingsShopProvider(ArrayList<String> shopArray)
    {
        // Capacity is the input size, which is an upper bound because entries from missing packs
        // are skipped.
        _items = new ArrayList<ShopItem>(shopArray.size());
        buildItems(shopArray);
        // The sort must run after buildItems has filled the list. Collections.sort is stable, so
        // items the comparator ties on keep their order from shopArray.
        Collections.sort(_items, new ItemComparator());
    }

    @Override
    public ArrayList<ShopItem> allItems() {
        return _items;
    }

    //////////////////////////////////////////////////////////////////////
    //   Private
    //////////////////////////////////////////////////////////////////////

    private class ItemComparator implements Comparator<ShopItem>
    {

        /**
         * The order is: icons containing business_hall first, then ascending level, then currency
         * group, then ascending price in that currency. Example: two level-3 items, one with
         * money1 = 500 and one with money2 = 10, fall in groups 1 and 2, so 1 - 2 = -1 puts the
         * money1 item first.
         */
        @Override
        public int compare(ShopItem lhs, ShopItem rhs) {

            // Two business_hall items compare as equal and keep their relative input order.
            if(lhs.getIcon().contains("business_hall"))
                return rhs.getIcon().contains("business_hall") ? 0 : -1;
            // Reached only when lhs is not a business_hall item, so a business_hall rhs goes
            // before it.
            if(rhs.getIcon().contains("business_hall"))
                return 1;

            if(lhs.getLevel() < rhs.getLevel())
                return -1;

            if(lhs.getLevel() > rhs.getLevel())
                return 1;

            // Always true at this point, because both strict level comparisons have already
            // returned.
            if(lhs.getLevel() == rhs.getLevel()) {
                // Items priced in different currencies at the same level are ordered by currency:
                // unpriced first, then money1, then money2.
                int lhsCurrency = lhs.getMoney1() > 0 ? 1 : (lhs.getMoney2() > 0 ? 2 : 0);
                int rhsCurrency = rhs.getMoney1() > 0 ? 1 : (rhs.getMoney2() > 0 ? 2 : 0);
                if(lhsCurrency != rhsCurrency)
                    return lhsCurrency - rhsCurrency;

                // Both items are in the same currency group here, so testing lhs alone decides
                // which price to compare. An item with money1 > 0 is in group 1 even if it also
                // has money2, so its money2 is never compared.
                if(lhs.getMoney1() > 0) {
                    if(lhs.getMoney1() < rhs.getMoney1()) return -1;
                    if(lhs.getMoney1() > rhs.getMoney1()) return 1;
                } else {
                    if(lhs.getMoney2() > 0) {
                        if(lhs.getMoney2() < rhs.getMoney2()) return -1;
                        if(lhs.getMoney2() > rhs.getMoney2()) return 1;
                    }
                }
            }


            // Items with equal level, the same group and the same price, or with no price at all,
            // tie and keep their input order.
            return 0;
        }
    }

    //////////////////////////////////////////////////////////////////////
    //   Instance methods
    //////////////////////////////////////////////////////////////////////

    private void buildItems(ArrayList<String> shopArray)
    {
        // All of these except isCheck are reassigned on every pass, so no value carries over
        // between buildings. isCheck stays false for every item.
        int money1 = 0, money2 = 0;
        String pack = null;
        boolean isCheck=false,isLocked=false;
        for(String sBuildingName : shopArray)
        {
            HashMap<String, Object> tempInfo = ServiceLocator.getMapObjectInfo().info(sBuildingName);

            pack = (String) tempInfo.get("pack");
            // Buildings whose content pack is missing from the profile are left out of the shop
            // entirely.
            if(pack!=null && !ServiceLocator.getProfileState().contentManager().containsPack(pack))
            {
                continue;
            }
            String resourceName = (String) tempInfo.get("icon");
            String name = Game.getStringById(sBuildingName);

            // in shop items we save different "money" prices for building,
            // so need to construct it MAP prices for shop item
            if(tempInfo.get("money1")!=null)
            {
                money1 = (Integer) tempInfo.get("money1");
            }
            else
            {
                money1=0;
            }
            if(tempInfo.get("money2")!=null)
            {
                money2 = (Integer) tempInfo.get("money2");
            }
            else
            {
                money2=0;
            }
            // Bit 1 marks a money1 price and bit 2 a money2 price. The mask is built from the base
            // prices before the bonus: both prices give 3, neither gives 0.
            int priceMask =	((money1 > 0) ? 1 : 0) |
                    ((money2 > 0) ? 2 : 0);



			// next checking building may be added to map
            isLocked = !ServiceLocator.getMap().getController().canConstructBuildingOnLevelByName(sBuildingName);
            // The next-building check runs only when the level check passes, so a building is
            // locked if either check fails.
            if (!isLocked)
                isLocked = !ServiceLocator.getMap().getController().canConstructBuildingOnNextBuildingByName(sBuildingName);

            // Size has no fallback, and unboxing a missing value throws NullPointerException, so
            // every listed building needs a size.
            int size = (Integer)tempInfo.get("size");

            int level = (tempInfo.get("level") == null) ? 0 : (Integer)tempInfo.get("level");

            BuildingsShopItem item = null;

            // The first matching key picks the subclass, so info that has both resources and
            // blueprint becomes a holiday item.
            if(tempInfo.containsKey("resources"))
            {
                item = new HolidayBuildingShopEtem();
            }
            else if(tempInfo.containsKey("blueprint"))
            {
                item = new BlueprintBuildingShopEtem();
            }
            else if(tempInfo.containsKey("stage_resources"))
            {
                item = new MultiStageBuildingShopItem();
            }
            else
            {
                item = new BuildingsShopItem();
            }

            // economyBonus acts as a percentage off the price. A value of 20 gives a factor of
            // 0.8, so money1 = 125 becomes round(100.0) = 100 and money1 = 99 becomes round(79.2)
            // = 79.
            float bonusKoeff = 1.0f - ServiceLocator.getBonuses().instantBonusValue("economyBonus", null) / 100.0f;

            int offsetMoney1 = Math.round(bonusKoeff * (float) money1);
            int offsetMoney2 = Math.round(bonusKoeff * (float) money2);
            item.setName(sBuildingName);
            item.setIcon(resourceName);
            item.setCaption(name);
            item.setMoney1(offsetMoney1);
            item.setMoney2(offsetMoney2);
            item.setFriends(0);
            item.setPriceMask(priceMask);
            item.setChecked(isCheck);
            item.setLocked(isLocked);
            item.setSize(size);
            item.setLevel(level);
            // The discount comes from the building's info. Without that key the item's discount is
            // never set here.
            if(tempInfo.containsKey("discount"))
            {
                item.setDiscount((Integer) tempInfo.get("discount"));
            }
            _items.add(item);
        }
    }

}
