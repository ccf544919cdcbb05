/*
 * Holds a discount offer read from a string-keyed map: a title, a text and a list of
 * ResourcesDiscountPack objects, one for each entry of the map's "packs" list. consumePack lowers
 * the stock of one pack by id and drops the pack once its count reaches zero. toMap writes the
 * current title, text and remaining packs back under the same keys the constructor reads.
 */
package com.garsanex.android.island;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscountOffer {
    
    String title;
    String text;
    
    public ArrayList<ResourcesDiscountPack> packs;
    
    public DiscountOffer(HashMap<String, Object> map) {
        title = (String)map.get("title");
        text = (String)map.get("text");
        
        ArrayList<ResourcesDiscountPack> packs = new ArrayList<ResourcesDiscountPack>();
        // The "packs" entry must be present, because a missing one makes the for loop throw
        // NullPointerException.
        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>)map.get("packs");
        for (HashMap<String, Object> item : list) {
            packs.add(new ResourcesDiscountPack(item));
        }
        
        this.packs = packs;
    }
    
    public void consumePack(String id) {
        int n = packs.size();
        for (int i = 0; i < n; i++) {
            ResourcesDiscountPack pack = packs.get(i);
            // Only the first pack with a matching id is changed, and the method returns straight
            // after any removal, so the loop never reads past the shortened list; an unknown id
            // leaves everything as it was.
            if (pack.id.equals(id)) {
                pack.count--;
                // A pack with count 1 drops to 0 and is removed here, so it is absent from
                // getPacks and from toMap afterwards.
                if (pack.count == 0)
                    packs.remove(pack);
                
                return;
            }
        }
    }
    
    public ArrayList<ResourcesDiscountPack> getPacks() {
        return packs;
    }
    
    public void toMap(HashMap<String, Object> map) {
        map.put("title", title);
        map.put("text", text);
        
        
        ArrayList<HashMap<String, Object>> packs = new ArrayList<HashMap<String,Object>>();
        
        for (ResourcesDiscountPack p: this.packs) {
            packs.add(p.toMap());
        }
        
        map.put("packs", packs);
    }
    
}
