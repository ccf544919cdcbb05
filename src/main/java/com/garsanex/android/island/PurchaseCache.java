/*
 * Reads the "purchases" settings once and keeps its info map and product lists in one shared
 * instance. Each getter hands out the stored object itself, so every caller sees the same lists.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class PurchaseCache {   
    
    HashMap<String, Object> info;

    ArrayList<Object> dollars;

    ArrayList<Object> piastres;

    ArrayList<Object> superSale;

    ArrayList<Object> tickets;
    
    ArrayList<Object> masterpacks;

    ArrayList<Object> common;
    
    ArrayList<Object> enigmaBox;
    
    /**
     * The instance is created when the class is initialised, so the settings reader from
     * ServiceLocator must be ready before anything first touches PurchaseCache.
     */
    private static PurchaseCache instance = new PurchaseCache();

    public static PurchaseCache getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
	public PurchaseCache() {
        // "purchases" must be a map, because if getValue returns null the next line throws
        // NullPointerException. A sub-key absent from that map only leaves its field null.
        HashMap<String, Object> purchases = (HashMap<String, Object>)ServiceLocator.getSettingsReader().getValue("purchases");
        info = (HashMap<String, Object>) purchases.get("info");
        dollars = (ArrayList<Object>) purchases.get("dollars");
        piastres = (ArrayList<Object>) purchases.get("piastres");
        superSale = (ArrayList<Object>) purchases.get("super_sale");
        tickets = (ArrayList<Object>) purchases.get("tickets");
        masterpacks = (ArrayList<Object>) purchases.get("masterpacks");
        common = (ArrayList<Object>) purchases.get("common");
        enigmaBox = (ArrayList<Object>) purchases.get("enigma_box");
    }

	/**
	 * Looks up one product's details by id in the info map, and gives null for an id that is not
	 * there.
	 */
	public HashMap<String, Object> getInfo(String id) {
		return (HashMap<String, Object>) info.get(id);
	}

	/**
	 * @return the dollars
	 */
	public ArrayList<Object> getDollars() {
		return dollars;
	}


	/**
	 * @return the piastres
	 */
	public ArrayList<Object> getPiastres() {
		return piastres;
	}


	/**
	 * @return the superSale
	 */
	public ArrayList<Object> getSuperSale() {
		return superSale;
	}


	/**
	 * @return the tickets
	 */
	public ArrayList<Object> getTickets() {
		return tickets;
	}
	
	public ArrayList<Object> getMasterpacks() {
		return masterpacks;
	}


	/**
	 * @return the common
	 */
	public ArrayList<Object> getCommon() {
		return common;
	}


	/**
	 * @return the enigmaBox
	 */
	public ArrayList<Object> getEnigmaBox() {
		return enigmaBox;
	}
}
