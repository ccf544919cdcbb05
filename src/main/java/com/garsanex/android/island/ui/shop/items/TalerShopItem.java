/*
 * A taler shop entry that acts according to its type string. For "building", the map object's info
 * is copied with a single price key and flattened resources, then an InfoWindow opens whose yes
 * reports the purchase to the taler shop service. "resource" and "inventory" open a quantity
 * slider on the UI thread with the same reporting callback, and "nonexistent_item" shows a hint
 * alert. Other types do nothing.
 */
package com.garsanex.android.island.ui.shop.items;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.shop.DefaultShopItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class TalerShopItem extends DefaultShopItem
{
    private String mName;
    private String _type;
    private long mTimeEnd;

    public void setTime(long time) {
        mTimeEnd = time;
    }

    public long time() {
        return mTimeEnd;
    }

    public String getName() {
        return mName;
    }

    public void setName(String value) {
        mName = value;
    }

    public String getType() {
        return _type;
    }
    public void setType(String value){
        _type = value;
    }

    @Override
    public void activate() {
        // The type is compared with equals, so a null type throws before any branch runs.
        String type = getType();
        if(type.equals("building"))
        {
            // The entries are copied into a fresh map, so the puts and removes below leave the map
            // returned by info() unchanged.
            HashMap<String, Object>  objInfo = new HashMap<String, Object>();
            objInfo.putAll(ServiceLocator.getMapObjectInfo().info(getName()));
            int money2 = getMoney2();
            long money1 = getMoney1();
            // Only one price key is kept, and money2 wins when positive. For example, money2 = 0
            // and money1 = 300 keep money1 = 300 and drop money2.
            if(money2 > 0){
                objInfo.put("money2", money2);
                objInfo.remove("money1");
            }
            else {
                objInfo.put("money1", money1);
                objInfo.remove("money2");
            }
            ArrayList<Object> charResourcesList = getResources();
            HashMap<String, Object> resourcesMap = new HashMap<String, Object>();
            // Each resource entry is a map with name and count, and is flattened into a name to
            // count map; a null list is skipped.
            if(charResourcesList != null)
            for(HashMap<String, Object> res: (ArrayList<HashMap<String, Object>>) (ArrayList) charResourcesList){
                resourcesMap.put((String)res.get("name"), (Object)AndroidHelpers.getIntValue(res.get("count")));
            }
            // The resources entry is attached only for a non-empty list; otherwise the window sees
            // no resources key.
            if(charResourcesList != null && charResourcesList.size() > 0)
                objInfo.put("resources", resourcesMap);
            // Marks the window's not-enough message with the talers key instead of its default.
            objInfo.put("specialNotEnoughResText", "not_enough_talers");
            InfoWindow.show(getName(), false, null, null, null, false, false, false, null, null, null, objInfo, new MapPlacingLayer.ModeListener() {
                @Override
                public void yes() {
                    ServiceLocator.getTalerShopService().itemBought(TalerShopItem.this.getName());
                }

                @Override
                public void no() {}
            });
        }
        // These are separate ifs, but the type strings are distinct, so at most one branch runs
        // per call.
        if((type.equals("resource")) || (type.equals("inventory")))
        {
           buyResourceItem();
        }

        if(type.equals("nonexistent_item")){
            AlertSingleLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(R.string.taler_shop_hint), Game.getStringById(R.string.buttonOkText), null, null, null);
        }
    }

    private void buyResourceItem() {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Object> resourcesList = getResources();
                long price = getMoney2();
                // The currency defaults to type 2 (money2) and switches to type 1 only when money1
                // is positive and money2 is not. For example, money1 = 100 and money2 = 0 give
                // type 1 at price 100; money1 = 100 and money2 = 20 give type 2 at price 20.
                int type = 2;
                if(getMoney1()>0 && getMoney2() <= 0){
                    type = 1;
                    price = getMoney1();
                }
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("specialNotEnoughResText", "not_enough_talers");
                if(resourcesList != null && resourcesList.size() > 0)
                    data.put("resources", (Object)resourcesList);
                ArrayList<Integer> res = new ArrayList<Integer>();
                // Only the counts are passed to the max-count calculation, in list order; a null
                // resource list gives no counts.
                if(resourcesList != null)
                for(HashMap<String, Object> resource: (ArrayList<HashMap<String, Object>>) (ArrayList) resourcesList) {
                    res.add((Integer) AndroidHelpers.getIntValue(resource.get("count")));
                }
                long maxCount;
                // The maximum quantity comes from the resource manager's price-and-counts
                // calculation, with a separate money1 variant for type 1.
                if (type == 1)
                    maxCount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePriceMoney1(price, res);
                else
                    maxCount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(price, res);
                        // The slider runs from 1 to maxCount. Its click reports the item by name
                        // to the taler shop service, and data carries the resources and the
                        // not-enough text key.
                        SliderWindow.show(getName(), price, 1, maxCount, type, null, new SliderWindow.OnClickListener() {
                    @Override
                    public void onClick() {
                        ServiceLocator.getTalerShopService().itemBought(TalerShopItem.this.getName());
                    }
                }, data);
            }
        });
    }


    /**
     * Intentionally empty: these items have no per-frame state to refresh.
     */
    @Override
    public void update() {

    }
    
}
