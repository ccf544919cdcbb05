/*
 * Loads the game's plist configuration once and serves it as nested HashMap and ArrayList values.
 * The constructor, run by the lazy instance() call, opens each config/ asset through CheckFileSum
 * and parses it with PlistParser. Dictionaries go through the three-argument checkFile and arrays
 * through the others. Static accessors read the instance field directly, so instance() must have
 * run first or they throw NullPointerException. Bonus objects are built on demand and cached by
 * name, and the price helpers search the resourcesPrice list.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckFileSum;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.utils.PlistParser;

public class StaticInfo {

	/**
	 * Created on the first instance() call without synchronization; every static accessor reads
	 * it.
	 */
	static StaticInfo instance;

	/**
	 * Passed as inCheckSum to checkFile; files without a constant pass 0.
	 */
	public static final long RESOURCES_CHECKSUM = 			3069730451L;
	public static final long RESOURCES_PRICE_CHECKSUM = 	1375899244L;
	public static final long RESOURCES_SHOP_CHECKSUM = 		2972446401L;
	public static final long BLUEPRINT_CHECHSUM = 			2811890342L;
	public static final long QUESTS_CHECHSUM =				1581490371L;
	public static final long TREASUREMAPS_CHECKSUM = 		1637769021L;
	public static final long RESTRICTIONS_CHECHSUM =		2003121713L;
	public static final long TRADER_SHOP_CHECKSUM =			3198292245L;
	public static final long BONUSES_CHECHSUM =				271207414L;
    public static final long EVENTS_CHECHSUM =				4108407792L ;

	HashMap<String, Object> _resources;
	/**
	 * List of dictionaries keyed by "name", with "money1" (a number or a per-level list) and
	 * "money2", as read by the cost lookups.
	 */
	ArrayList<Object> _resourcesPrice;
	/**
	 * List of resource names, treated as strings by resourcesShop.
	 */
	ArrayList<Object> _resourcesShop;
	ArrayList<Object> _resourcesOrder;

	HashMap<String, Object>_traderShop;
	HashMap<String, Object> _blueprint;

	HashMap<String, Object>_restrictions;
	HashMap<String, Object>_bonusesSums;
	private HashMap<String,Object> _quests;
	HashMap<String, Object> _events;
	private ArrayList<Object> _treasureMaps;

	HashMap<String, Object> _bosses;
	HashMap<String, Object> _pvp;
	ArrayList<Object> _honorShop;
	ArrayList<Object> _clanShop;

	/**
	 * Cache of Bonus objects by profile name, filled by both getBonus overloads and never cleared.
	 */
	HashMap<String, Bonus> _bonuses = new HashMap<>();

	ArrayList<Object> _expeditions;
	ArrayList<Object> _agents;
	HashMap<String, Object> _expeditionCenter;

	ArrayList<Object> _talerShop;

	HashMap<String, Object> _contracts;

	ArrayList<Object> _contextPurchase;

	HashMap<String, Object>_businessHall;

	HashMap<String, Object> _competitions;
	HashMap<String, Object> _competitionsForEvents;

    HashMap<String, Object> _minigames;
    HashMap<String, Object> _walkerSystem;

	public StaticInfo() {

		// All files are parsed eagerly here; the three-argument form yields a dictionary and the
		// others an array.
		_resources = checkFile("config/resources.plist", RESOURCES_CHECKSUM, true);
		_resourcesPrice = checkFile("config/resourcesPrice.plist", RESOURCES_PRICE_CHECKSUM);
		_resourcesShop = checkFile("config/resourcesShop.plist",RESOURCES_SHOP_CHECKSUM);
		_resourcesOrder = checkFile("config/resourcesOrder.plist", RESOURCES_SHOP_CHECKSUM);

		_traderShop = checkFile("config/trader_shop.plist", TRADER_SHOP_CHECKSUM, true);
		_blueprint = checkFile("config/blueprints.plist", BLUEPRINT_CHECHSUM, true);

		_restrictions = checkFile("config/restrictions.plist", RESTRICTIONS_CHECHSUM, true);

		_treasureMaps = checkFile("config/treasure_maps.plist", TREASUREMAPS_CHECKSUM);

		_bosses = checkFile("config/bosses.plist", 0, true);

		_pvp = checkFile("config/pvp_arena.plist", 0, true);

		_honorShop = checkFile("config/map1_shop_honor.plist", 0);

		_clanShop = checkFile("config/clan_shop.plist", 0);

		_expeditions = checkFile("config/expeditions.plist", 0);

		_agents = checkFile("config/expeditions_agents.plist", 0);

		_expeditionCenter = checkFile("config/expedition_center.plist", 0, true);

		_talerShop = checkFile("config/talerShop.plist", 0);

		_contracts = checkFile("config/contracts.plist", 0, true);

		_contextPurchase = checkFile("config/context_purchase.plist");

		_businessHall = checkFile("config/business_hall.plist", 0, true);

		_competitions = checkFile("config/competitions.plist", 0, true);

        _competitionsForEvents = checkFile("config/competitions_for_events.plist", 0, true);

        _minigames = checkFile("config/minigame.plist", 0, true);

        _walkerSystem = checkFile("config/walker_system.plist", 0, true);

        _events = checkFile("config/events.plist",EVENTS_CHECHSUM, true);


    }

	static public StaticInfo instance()
	{
		if(instance == null) instance = new StaticInfo();
		return instance;
	}


	// The checksum argument is not verified; files are read as-is.
	public HashMap<String, Object> checkFile(String inName, long inCheckSum, boolean dictionary)
	{
		HashMap<String, Object> map = new HashMap<>();

        // The stream is always opened with a zero sum, and the dictionary flag only selects this
        // overload; its value is not read.
        CheckFileSum checkFile = new CheckFileSum(inName, 0);
        map = PlistParser.parse(checkFile.getInputStream());

		return map;


	}

	public ArrayList<Object> checkFile(String inName)
	{
		// For array files with no checksum constant.
		return checkFile(inName, 0);
	}

	public ArrayList<Object> checkFile(String inName, long inCheckSum)
	{
		ArrayList<Object> map = new ArrayList<>();

        CheckFileSum checkFile = new CheckFileSum(inName, 0);
        // Parses the asset's root as a plist array.
        map = PlistParser.parseArray(checkFile.getInputStream());

		return map;
	}

	public HashMap<String, Object> getResources(){
		return _resources;
	}

	/**
	 * Static accessors return the singleton's own objects, so a change made by one caller is seen
	 * by every other caller.
	 */
	public static HashMap<String, Object> resources(){
		return instance._resources;
	}

	public ArrayList<Object> getResourcesPrice(){
		return _resourcesPrice;
	}

	public static ArrayList<Object> resourcesPrice(){
		return instance._resourcesPrice;
	}

	public static ArrayList<Object> resourcesOrder(){
		return instance._resourcesOrder;
	}

	public static ArrayList<Object> resourcesShopOnly(){
		return instance._resourcesShop;
	}

	/**
	 * Joins the shop name list with the price entries: for each name in shop order, every price
	 * entry with a matching "name" is added. With shop ["wood", "stone"] and prices listed stone
	 * then wood, the result is [wood entry, stone entry]; a name with no entry adds nothing.
	 */
	public static ArrayList<Object> resourcesShop() {
        ArrayList<Object> arr = new ArrayList<Object>();
        for (String res:(ArrayList<String>)(ArrayList)instance._resourcesShop) {
            for (HashMap<String, Object> option:(ArrayList<HashMap<String, Object>>)(ArrayList)instance._resourcesPrice) {
                if (option.containsKey("name") && res.equals(option.get("name")))
                    arr.add(option);
            }
        }
       return arr;
    }

	/**
	 * Returns the money1 cost of the first entry with this name, or 0 when no entry matches or the
	 * entry has no money1.
	 */
	public static int getResourceMoney1Cost(String resourceName){

		ArrayList<HashMap<String, Object>> resourcesPrice = (ArrayList<HashMap<String, Object>>)(ArrayList)resourcesPrice();
		for (HashMap<String,Object>resource: resourcesPrice) {
			if (resource.get("name").equals(resourceName)) {
				if (resource.containsKey("money1")) {
					Object moneyObj = resource.get("money1");
					if (moneyObj instanceof ArrayList<?>) {
						ArrayList<Object> moneysArray = (ArrayList<Object>) moneyObj;
						// A per-level list is indexed by the player's level, capped at the last
						// element: with level 5 and three prices the index is 2, and level 0 uses
						// the first price.
						int index = Math.min(ServiceLocator.getProfileState().getLevel(), moneysArray.size() - 1);
						return AndroidHelpers.getIntValue(moneysArray.get(index));
					} else {
						AndroidHelpers.getIntValue(resource.get("money1"));
						return AndroidHelpers.getIntValue(resource.get("money1"));
					}
				}
			// Stops at the first name match even when it has no money1, so later entries with the
			// same name are not tried.
			break;
			}
		}
		return 0;
	}

	/**
	 * Like the money1 lookup but without per-level lists: the first matching entry's money2 is
	 * converted as a single value.
	 */
	public static int getResourceMoney2Cost(String resourceName){

		ArrayList<HashMap<String, Object>> resourcesPrice = (ArrayList<HashMap<String, Object>>)(ArrayList)resourcesPrice();
		for (HashMap<String,Object>resource: resourcesPrice) {
			if (resource.get("name").equals(resourceName))
				return AndroidHelpers.getIntValue(resource.get("money2"));
		}
		return 0;
	}

	public HashMap<String, Object> getBlueprint(){
		return _blueprint;
	}

	public static HashMap<String, Object> Blueprint(){
		return instance._blueprint;
	}

	public HashMap<String, Object> getTraderShop(){
		return _traderShop;
	}

	public static HashMap<String, Object> traderShop(){
		return instance._traderShop;
	}

	public static HashMap<String, Object>restrictions(){
		return instance._restrictions;
	}

	/**
	 * Returns the cached Bonus for this profile, or builds one from config/bonuses/<profile>.plist
	 * on first use and caches it.
	 */
	static public Bonus getBonus(String profile)
	{
		Bonus res = instance._bonuses.get(profile);

		if(res == null)
		{
			res = new Bonus();
			res.load(instance.getBonusInfo(profile), profile);
			instance._bonuses.put(profile, res);
		}

		return res;
    }

	static public Bonus getBonus(HashMap<String, Object> info)
	{
		// String.valueOf turns a missing "name" into the key "null"; when a Bonus is already
		// cached under the key, the passed info is ignored.
		String profile = String.valueOf(info.get("name"));
		Bonus res = instance._bonuses.get(profile);

		if(res == null)
		{
			res = new Bonus();
			res.load(info, profile);
			instance._bonuses.put(profile, res);
		}

		return res;
	}

	private HashMap<String, Object> getBonusInfo(String name){

		// The profile name goes into the asset path as given.
		CheckFileSum checkFile = new CheckFileSum("config/bonuses/" + name + ".plist", 0);
		return PlistParser.parse(checkFile.getInputStream());
	}

	public static HashMap<String,Object> events(){
		return instance._events;
	}

	public static HashMap<String,Object> quests(){
		return instance._quests;
	}

	public ArrayList<Object> treasureMaps(){return _treasureMaps;}

	public HashMap<String, Object> getBosses(){
		return _bosses;
	}

	public HashMap<String, Object> getPvP(){
		return _pvp;
	}

	public ArrayList<Object> getExpeditions()
	{
		return _expeditions;
	}

	public ArrayList<Object> getAgents()
	{
		return _agents;
	}

	public HashMap<String, Object> getExpeditionCenter()
	{
		return _expeditionCenter;
	}

	public HashMap<String, Object> getEventsConfig()
	{
		return _events;
	}

	public ArrayList<Object> getHonorShop()
	{
		return _honorShop;
	}

	public HashMap<String, Object> getContracts()
	{
		return _contracts;
	}

	public ArrayList<Object> getClanShopOrder()
	{
		return _clanShop;
	}

	public ArrayList<Object> getContextPurchase()
	{
		return _contextPurchase;
	}

	public HashMap<String,Object> getBusinessHall()
	{
		return _businessHall;
	}

	public HashMap<String, Object> getCompetitions()
	{
		return _competitions;
	}

	public HashMap<String, Object> getCompetitionsForEvents()
	{
		return _competitionsForEvents;
	}

	public ArrayList<Object> getTalerShop()
	{
		return _talerShop;
	}

    public HashMap<String, Object> getMinigames()
    {
        return _minigames;
    }

    public HashMap<String, Object> getWalkerSystem()
    {
        return _walkerSystem;
    }

}
