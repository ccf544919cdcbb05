/*
 * Singleton view over the "purchases" section of the global configuration. It caches that
 * section's sub-lists by key and offers them per category or combined. The instance is built when
 * the class is first initialized, so the global configuration must already hold that section by
 * then.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class PurchaseData {
    public static final int PURCHASE_TYPE_COMPOUND = 0;
    public static final int PURCHASE_TYPE_DOLLARS  = 1;
    public static final int PURCHASE_TYPE_PIASTRES = 2;
    public static final int PURCHASE_TYPE_TICKETS  = 3;
    public static final int PURCHASE_TYPE_CERTS    = 4;
    public static final int PURCHASE_TYPE_DUMMY    = 5;

    
    private static PurchaseData instance = new PurchaseData();
    public static PurchaseData sharedData() {
        return instance;
    }

    ArrayList<Object> _common;

    ArrayList<Object> _dollars;
    ArrayList<Object> _piastres;
    ArrayList<Object> _bonuses;
    ArrayList<Object> _tickets;
    ArrayList<Object> _masterpacks;
    HashMap<String, Object> _info;
    ArrayList<Object> _enigmaBox;
    
    public PurchaseData() {
        // A missing "purchases" entry makes the next line throw. Missing sub-lists stay null.
        HashMap<String, Object> purchaseMap = (HashMap<String, Object>)ServiceLocator.getGlobalConfig().get("purchases");
        _info = (HashMap<String, Object>)purchaseMap.get("info");
        _dollars = (ArrayList<Object>)purchaseMap.get("dollars");
        _piastres = (ArrayList<Object>)purchaseMap.get("piastres");
        _bonuses = (ArrayList<Object>)purchaseMap.get("super_sale");
        _tickets = (ArrayList<Object>)purchaseMap.get("tickets");
        _masterpacks = (ArrayList<Object>)purchaseMap.get("masterpacks");
        _common = (ArrayList<Object>)purchaseMap.get("common");
        _enigmaBox = (ArrayList<Object>)purchaseMap.get("enigma_box");        
}    	
        
    /**
     * Returns the nested map stored under the given key in the "info" section, or null when that
     * key is absent.
     */
    public HashMap<String, Object> info(String type) {
        return (HashMap<String, Object>)_info.get(type);
    }

    /**
     * The getters return the configuration's own list objects, so a change made through one of
     * them is seen by every caller.
     */
    public ArrayList<Object> dollars() {
        return _dollars;
    }

    public ArrayList<Object> piastres() {
        return _piastres;
    }

    public ArrayList<Object> bonuses() {
        return _bonuses;
    }

    public ArrayList<Object> tickets() {
        return _tickets;
    }

    public ArrayList<Object> masterpacks() {
        return _masterpacks;
    }
    
    public ArrayList<Object> common() {
        return _common;
    }

    public ArrayList<Object> enigmaBox() {
        return _enigmaBox;
    }


    /**
     * Builds a new list on each call, in the order dollars, piastres, bonuses, tickets,
     * masterpacks and common. The enigma box list is not included, and a null category list makes
     * addAll throw.
     */
    public ArrayList<Object> allPurchases() {
        ArrayList<Object> res = new ArrayList<Object>();
        res.addAll(dollars());
        
        res.addAll(piastres());
        res.addAll(bonuses());
        res.addAll(tickets());
        res.addAll(masterpacks());
        res.addAll(common());
        return res;
    }
}
