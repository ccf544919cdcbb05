/*
 * Holds one discounted resource pack read from a string-keyed map: texts, an icon, a stock count,
 * a price, a discount, a store product id and a list of resource entries. toMap builds a fresh map
 * under the keys the constructor reads, and getInfo returns that same kind of fresh map.
 * DiscountOffer calls toMap for each pack when it writes itself out.
 */
package com.garsanex.android.island;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ResourcesDiscountPack {
    
    String id;
    String caption;
    String icon;
    String packTitle;
    String packText;
    int count;
    int price;
    
    String productId;
    
    int discount;
    
    ArrayList<HashMap<String, Object>> resources;
    
    public ResourcesDiscountPack(HashMap<String, Object> map) {
        id = (String)map.get("id");
        caption = (String)map.get("caption");
        icon = (String)map.get("icon");
        packTitle = (String)map.get("title");
        packText = (String)map.get("text");
        // count must be present as an Integer, since a missing value fails on unboxing with
        // NullPointerException. price and discount go through CommonUtils.toInt instead.
        count = (Integer)map.get("count");
        price = CommonUtils.toInt(map.get("price"));
        productId = (String) map.get("productId");
        discount = CommonUtils.toInt(map.get("discount"));
        
        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>)map.get("resources");
        
        // A list with fewer than 1 or more than 3 entries is only logged, and the pack is still
        // built with it. A missing list throws NullPointerException on size().
        if (list.size() < 1 || 3 < list.size())
            Log.e("ResourcesDiscountPack", "in every pack must be from 1 to 3 resources");
        
        this.resources = list;
    }

    public String getProductId() {
        return productId;
    }
    
    public String getId() {
        return id;
    }
    
    public ArrayList<HashMap<String, Object>> getResources() {
        return resources;
    }
    
    public HashMap<String, Object> getInfo() {
        return toMap();
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("caption", caption);
        map.put("icon", icon);
        map.put("id", id);
        map.put("title", packTitle);
        map.put("text", packText);
        map.put("count", count);
        map.put("price", price);
        map.put("productId", productId);
        map.put("discount", discount);
        
        // The resources list goes in as the same object rather than a copy, so changes made
        // through the returned map reach this pack.
        map.put("resources", resources);
        
        return map;
    }
}
