/*
 * Holds a discount offer built from a map with a title, a text and a list of pack maps. saveInfo
 * writes the same keys back out, so the saved map can be passed to this constructor again.
 */
package com.garsanex.android.island;

import java.util.ArrayList;
import java.util.HashMap;

public class ResourcesDiscountData {
    
    String _text;
    String _title;
    public ArrayList<ResourcesDiscountPack> _packs;
    
    public ResourcesDiscountData(HashMap<String, Object> map) {
        _title = (String)map.get("title");
        _text = (String)map.get("text");
        
        ArrayList<Object> packs = (ArrayList<Object>)map.get("packs");
        ArrayList<ResourcesDiscountPack> packsReal = new ArrayList<ResourcesDiscountPack>();
        for (Object packMap : packs) {
        	packsReal.add(new ResourcesDiscountPack((HashMap<String, Object>)packMap));
        }
        _packs = packsReal;
    }
    
    /**
     * Decrements the first pack whose id matches and drops it when its count reaches zero, so a
     * count of 1 removes the pack. Returning right after the change keeps the loop from reading
     * past the shrunken list, and an unmatched name changes nothing.
     */
    public void decreaseCountForPack(String packName) {
    	int sz = _packs.size();
      
    	for (int i = 0; i < sz; ++i) {
    		ResourcesDiscountPack pack = _packs.get(i);
    		if (pack.id.equals(packName)) {
    			pack.count--;
    			if (pack.count == 0) {
    				_packs.remove(pack);
    			}
    			return;
    		}
    	}
    
    }
    
    /**
     * True when at least one pack carries a store product id.
     */
    public boolean hasInApps() {
    	int sz = _packs.size();
    	
    	for (int i = 0; i < sz; ++i) {
    		if (_packs.get(i).productId != null) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    public ArrayList<ResourcesDiscountPack> getPacks() { 
    	return _packs; 
    }
    
    public void saveInfo(HashMap<String, Object> root) {
        root.put("title", _title);
        root.put("text", _text);
        ArrayList<HashMap<String, Object>> packs = new ArrayList<HashMap<String, Object>>();
        
        for(ResourcesDiscountPack pack : _packs) { 
            packs.add(pack.getInfo());
        }
        root.put("packs", packs);
    }
    
}
