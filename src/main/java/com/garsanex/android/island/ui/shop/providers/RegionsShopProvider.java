/*
 * Turns region descriptors into shop items, producing up to two per region: one priced in money1
 * and one priced in money2. The position of each descriptor in the input becomes the index shared
 * by both of its items, and getItemsByIndexProperty uses that index to fetch them. Unlock state is
 * read from the regions service for each descriptor while the items are built.
 */
package com.garsanex.android.island.ui.shop.providers;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.shop.ShopItem;
import com.garsanex.android.island.ui.shop.ShopProvider;
import com.garsanex.android.island.ui.shop.items.RegionsShopItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class RegionsShopProvider implements ShopProvider {

    private ArrayList<ShopItem> _items;

    public RegionsShopProvider(ArrayList<Object> shopArray)
    {
        // Only a capacity hint: the list can end up with up to twice this many items.
        _items = new ArrayList<ShopItem>(shopArray.size());
        buildItems(shopArray);
    }

    @Override
    public ArrayList<ShopItem> allItems() {
        return _items;
    }

    //////////////////////////////////////////////////////////////////////
    //   Private
    //////////////////////////////////////////////////////////////////////

    private void buildItems(ArrayList<Object> shopArray)
    {
        // Starts at -1 and is incremented before it is used, so the first descriptor gets index 0.
        // Every descriptor advances it, including those that yield no item.
        int index = -1;
        long money1 = 0;
        int money2 = 0,regionId=0,level=0;
        boolean isWater=false;

        // The double cast reinterprets the Object list as maps. Any element that is not a HashMap
        // throws ClassCastException.
        for(HashMap<String,Object> tempInfo : (ArrayList<HashMap>)(Object)shopArray)
        {
            String icon = (String) tempInfo.get("icon");
            index++;
            // The caption is formatted from the descriptor's own index value, which is separate
            // from the position counter.
            String caption = CCDirector.sharedDirector().getActivity().getString(R.string.region,(Integer)tempInfo.get("index")) ;

            if(tempInfo.get("money1")!=null)
            {
                money1 = AndroidHelpers.getLongValue(tempInfo.get("money1"));
            }
            else
            {
                money1 = 0;
            }
            if(tempInfo.get("money2")!=null)
            {
                money2 = (Integer) tempInfo.get("money2");
            }
            else
            {
                money2=0;
            }
            if(tempInfo.get("region_id")!=null)
            {
                regionId = (Integer) tempInfo.get("region_id");
            }
            else
            {
                regionId=0;
            }
            if(tempInfo.get("level")!=null)
            {
                level = (Integer) tempInfo.get("level");
            }
            else
            {
                level=0;
            }

            isWater = AndroidHelpers.getBooleanValue(tempInfo.get("iswater"));

            boolean isCheck = ServiceLocator.getRegions().regionIsUnlocked(regionId);
            boolean isOpenedID = ServiceLocator.getRegions().regionCanUnlock(regionId);
            // An unlocked region is never locked. Otherwise the money1 item is locked when the
            // player is below the required level or the region cannot be unlocked yet. Example:
            // required level 10, player level 8 and unlock allowed still give locked.
            boolean isLocked = (!isCheck )&& (ServiceLocator.getProfileState().getLevel()<level || !isOpenedID);

            // The money2 lock ignores level: it applies only when the region is neither unlocked
            // nor unlockable.
            boolean ismoney2 = (!isCheck )&& (!isOpenedID);
            // Both blocks can run, so a region with both prices yields two items with the same
            // index, and a region with neither price yields none.
            if (money1 > 0)
            {
                RegionsShopItem item = new RegionsShopItem();
                item.setRegionid(regionId);
                item.setIcon(icon);
                item.setCaption(caption);
                item.setMoney1(money1);
                // No price mask is set on the money1 item, unlike the money2 item below. It is
                // marked type 0.
                item.setMoney2(0);
                item.setChecked(isCheck);
                item.setLocked(isLocked);
                item.setLevel(level);
                item.setIndex(index);
                item.setType(0);
                item.setIsWater(isWater);
                _items.add(item);
            }
            if (money2 > 0)
            {
                RegionsShopItem item = new RegionsShopItem();
                item.setRegionid(regionId);
                item.setIcon(icon);
                item.setCaption(caption);
                item.setMoney1(0);
                item.setMoney2(money2);
                item.setPriceMask(2);
                item.setChecked(isCheck);
                item.setLocked(ismoney2);
                // The level is stored as 0, which matches a lock rule that ignores level.
                item.setLevel(0);
                item.setIndex(index);
                item.setIsWater(isWater);
                item.setType(1);

                // Only the money2 item receives a discount.
                if(tempInfo.containsKey("discount"))
                {
                    item.setDiscount((Integer) tempInfo.get("discount"));
                }
                _items.add(item);
            }
        }
    }

    /**
     * Returns the items built from the descriptor at position indexMap. With isWater true, only
     * the money2 item qualifies, because the argument filters by price and not by each item's own
     * water flag.
     */
    public ArrayList<ShopItem> getItemsByIndexProperty(int indexMap,boolean isWater)
    {
        ArrayList<ShopItem> res = new ArrayList<ShopItem>(2);
        for(ShopItem item:_items)
        {
            if (!(item instanceof RegionsShopItem))
                continue;

            RegionsShopItem tempItem = (RegionsShopItem) item;
            if(isWater)
            {
                if(tempItem.getIndex() == indexMap&&tempItem.getMoney2() > 0)
                {
                    res.add(tempItem);
                }
            }
            else
            {
                if(tempItem.getIndex() == indexMap)
                {
                    res.add(tempItem);
                }
            }
        }
        return res;
    }

}
