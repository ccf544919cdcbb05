/*
 * Loads building definitions, the shop layout and the gift list from plist files, and answers
 * lookups over them. The constructor parses all three files and walks each building entry once,
 * sorting its key into sets by which keys the entry holds. It then splits the gifts into send-back
 * gifts and ordinary presents. Later queries such as info, isGoldenBuilding and getMoney2 read the
 * parsed building map by class name. reloadData replaces that map but leaves the precomputed sets
 * and lists as they were.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.services.MapObjectInfoService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckFileSum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.cocos2d.utils.PlistParser;

public class MapObjectFactory implements MapObjectInfoService {
	HashMap<String, Object> _data;
	/**
	 * Shop sections, each a list of building ids, in the shape isBuildingInShop expects.
	 */
	ArrayList<Object> _shop;
    ArrayList<Object> _gifts;

	private String mBuildingsPlist;
	private long mBuildingsHash;
	
	Set<String> _allBuildings;
	Set<String> _allGoldenBuildings;
    Set<String> _allMonuments;
    Set<String> _allPlants;
    Set<String> _allAchiBuildings;
    Set<String> _allGoldenAchiBuildings;
    ArrayList<Object> _allPresents;
    ArrayList<Object> _allGiftSendBack;
    
	@Override
	public Set<String> getAllBuildings(){
		return _allBuildings;
	}

    @Override
    public Set<String> getAllPlants(){
        return _allPlants;
    }

    @Override
    public Set<String> getAllMonuments(){
        return _allMonuments;
    }

	@Override
	public Set<String> getAllGoldenBuildings(){
		return _allGoldenBuildings;
	}

    @Override
    public Set<String> getAllAchiBuildings(){return _allAchiBuildings;}

    @Override
    public Set<String> getAllGoldenAchiBuildings(){return _allGoldenAchiBuildings;}

    @Override
    public ArrayList<Object> getAllPresents(){return _allPresents;}

    @Override
    public ArrayList<Object> getAllGiftsSendBack(){return _allGiftSendBack;}

    /**
     * Scans every section in order and stops at the first match, so an empty shop gives false.
     * Each section is cast to a list of strings, so a section of another type throws
     * ClassCastException.
     */
    private boolean isBuildingInShop(String aId, ArrayList<Object> shop) {
        for (Object section : shop) {
            ArrayList<String> itemsList = (ArrayList<String>) section;
            for (String buildingId : itemsList) {
                if (aId.equals(buildingId))
                    return true;
            }
        }

        return false;
    }
    
	public MapObjectFactory(String buildingsPlist, long buildingsHash, String aShopFile, long shopFileHash,
                            String aGiftsFile,long giftsFileHash) {
    	mBuildingsPlist = buildingsPlist;
    	mBuildingsHash = buildingsHash;

    	_data = PlistParser.parse(new CheckFileSum(buildingsPlist, 0).getInputStream());

        _shop = PlistParser.parseArray(new CheckFileSum(aShopFile, 0).getInputStream());

        _gifts = PlistParser.parseArray(new CheckFileSum(aGiftsFile, 0).getInputStream());

		_allBuildings = new HashSet<String>();
		_allGoldenBuildings = new HashSet<String>();
        _allMonuments = new HashSet<String>();
        _allPlants = new HashSet<String>();
        _allAchiBuildings = new HashSet<String>();
        _allGoldenAchiBuildings = new HashSet<String>();
        _allPresents = new ArrayList<Object>();
        _allGiftSendBack = new ArrayList<Object>();

        // The checks are independent, so one entry can land in the building, plant and monument
        // sets at once.
        for (Map.Entry<String, Object> entry : _data.entrySet()) {
            String key = entry.getKey();
            HashMap<String, Object> building = (HashMap<String, Object>)entry.getValue();
            if (building.containsKey("building")) {
                _allBuildings.add(key);
                boolean isAchi = building.containsKey("blueprint");
                boolean cash = building.containsKey("money1") && AndroidHelpers.getIntValue(building.get("money1")) > 0;
                boolean gold = building.containsKey("money2") && AndroidHelpers.getIntValue(building.get("money2")) > 0;
                // An entry with money2 > 0 goes to the golden set, and also to the golden
                // achievement set when it is in the shop with no blueprint and no pack key. The
                // cash achievement set applies the same three conditions to money1 > 0.
                boolean shop = isBuildingInShop(key, this._shop);
                boolean coupon = building.containsKey("pack");
    			if (gold) {
    				_allGoldenBuildings.add(key);
                    if (shop && !isAchi && !coupon)
                        _allGoldenAchiBuildings.add(key);
    			}

                if (cash && shop && !isAchi && !coupon)
                    _allAchiBuildings.add(key);
            }

            if (building.containsKey("plant")) {
                _allPlants.add(key);
            }

            if (building.containsKey("monument")) {
                _allMonuments.add(key);
            }
        }

        // Any entry that has an isGiftBack key, whatever its value, counts as a send-back gift;
        // the rest are presents, and the file order is kept in both lists.
        for (int i = 0; i < _gifts.size(); i++) {
            HashMap<String, Object> present = (HashMap<String, Object>)_gifts.get(i);
            if (present.containsKey("isGiftBack")) {
                _allGiftSendBack.add(present);
            } else {
                _allPresents.add(present);
            }
        }
	}
	
	@Override
	public HashMap<String, Object> info(String objectClass) {
		return (HashMap<String, Object>) _data.get(objectClass);
	}

	@Override
	public void reloadData() {
		_data = PlistParser.parse(new CheckFileSum(mBuildingsPlist, 0).getInputStream());
	}
	
	@Override
	public boolean isBuildingNew(String objectClass) {
		HashMap<String, Object> info = info(objectClass);
		// info returns null for an unknown class, so each query here checks for null first and
		// then answers false.
		return (info != null && info.containsKey("new") && AndroidHelpers.getBooleanValue(info.get("new")));
	}

	@Override
	public boolean isBuildingFabric(String objectClass) {
		HashMap<String, Object> info = info(objectClass);
		// The factory value is compared by its String.valueOf text.
		return (info != null && info.containsKey("factory") && String.valueOf(info.get("factory")).equals("contractBuildingsFactory"));
	}
	
	@Override
	public boolean isPayableBuilding(String objectClass) {
		HashMap<String, Object> info = info(objectClass);
		return (info != null && info.containsKey("max_cash") && AndroidHelpers.getIntValue(info.get("max_cash")) > 0);
	}

	@Override
	public boolean isGoldenBuilding(String objectClass) {
		HashMap<String, Object> info = info(objectClass);
		// money2 is cast straight to Number, so a non-numeric value throws ClassCastException
		// instead of going through getIntValue.
		return (info != null && info.containsKey("money2") && ((Number)info.get("money2")).intValue() > 0);
	}

	@Override
	public int getMoney2(String objectClass) {
		// Non-golden classes give 0, so the result is either 0 or a positive amount.
		int money = 0;
		if (!isGoldenBuilding(objectClass))
			return money;

		HashMap<String, Object> info = info(objectClass);
		if (info != null && info.containsKey("money2"))
			money = ((Number)info.get("money2")).intValue();
		
		return money;
	}
	
	@Override
	public int getMoney2WithBonus(String objectClass) {
		int money = 0;
		if (!isGoldenBuilding(objectClass))
			return money;
	
		HashMap<String, Object> info = info(objectClass);
		if (info != null && info.containsKey("money2")) {
			// The percentage bonus lowers the price. For example, money2 = 99 with a 15 bonus
			// gives coef 0.85, and 99 * 0.85 = 84.15 rounds to 84.
			float coef = 1.0f - ServiceLocator.getBonuses().instantBonusValue("economyBonus", null)/100.0f;
			int value = ((Number)info.get("money2")).intValue();
			money = Math.round(value*coef);
		}
		
		return money;
	}

    @Override
    public ArrayList<Object> getShop(){return _shop;}
}
