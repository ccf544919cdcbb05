/*
 * Loads every config plist into fields once, at construction, and serves them to the game, mostly
 * as raw maps and lists of untyped Objects. getInstance lazily creates the single shared instance.
 * The static getters read instance directly, so getInstance must have run first or they throw
 * NullPointerException. Price lookups match names from the resourcesShop list against entries in
 * resourcesPrice. Bonus tables are built on first request and kept in bonusCache, keyed by bonus
 * name.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckedFileStream;

import org.cocos2d.utils.g;

import java.util.ArrayList;
import java.util.HashMap;

public class GameConfig {
    static GameConfig instance = null;

    HashMap<String, Object> resources;
    ArrayList<Object> resourcesPrice;
    ArrayList<Object> resourcesShop;
    ArrayList<Object> resourcesOrder;
    HashMap<String, Object> traderShop;
    HashMap<String, Object> blueprints;
    HashMap<String, Object> events;
    HashMap<String, Object> restrictions;
    private ArrayList<Object> treasureMaps;
    HashMap<String, Object> bosses;
    HashMap<String, Object> pvpArena;
    ArrayList<Object> map1ShopHonor;
    ArrayList<Object> clanShop;
    ArrayList<Object> contextPurchase;

    /**
     * Filled lazily by getBonus and getBonusFromMap; whichever of them first sees a name fixes the
     * table stored under it, and later calls return that table.
     */
    HashMap<String, BonusTable> bonusCache;

    ArrayList<Object> expeditions;
    ArrayList<Object> expeditionsAgents;
    HashMap<String, Object> expeditionCenter;
    ArrayList<Object> talerShop;

    HashMap<String, Object> contracts;

    HashMap<String, Object> businessHall;
    HashMap<String, Object> competitions;
    HashMap<String, Object> competitionsForEvents;

    HashMap<String, Object> minigame;


    /**
     * Every file is read synchronously, in this order, so constructing the object does all config
     * file I/O up front; a failure in any load stops construction and leaves instance unset.
     */
    public GameConfig() {
        resources = loadPlistMap("config/resources.plist", 3069730451L, true);
        resourcesPrice = loadPlistArray("config/resourcesPrice.plist", 1375899244L);
        resourcesShop = loadPlistArray("config/resourcesShop.plist", 2972446401L);
        resourcesOrder = loadPlistArray("config/resourcesOrder.plist", 2972446401L);
        traderShop = loadPlistMap("config/trader_shop.plist", 3198292245L, true);
        blueprints = loadPlistMap("config/blueprints.plist", 2811890342L, true);
        restrictions = loadPlistMap("config/restrictions.plist", 2003121713L, true);
        treasureMaps = loadPlistArray("config/treasure_maps.plist", 1637769021L);
        bosses = loadPlistMap("config/bosses.plist", new Long(0), true);
        pvpArena = loadPlistMap("config/pvp_arena.plist", new Long(0), true);
        // These two use the one-argument overload, which passes 0 as the crc.
        map1ShopHonor = loadPlistArray("config/map1_shop_honor.plist");
        clanShop = loadPlistArray("config/clan_shop.plist");

        bonusCache = new HashMap<String, BonusTable>();

        expeditions = loadPlistArray("config/expeditions.plist", new Long(0));
        expeditionsAgents = loadPlistArray("config/expeditions_agents.plist", new Long(0));
        expeditionCenter = loadPlistMap("config/expedition_center.plist", new Long(0), true);
        talerShop = loadPlistArray("config/talerShop.plist", new Long(0));

        contracts = loadPlistMap("config/contracts.plist", new Long(0), true);

        contextPurchase = loadPlistArray("config/context_purchase.plist");

        businessHall = loadPlistMap("config/business_hall.plist", new Long(0), true);

        competitions = loadPlistMap("config/competitions.plist", new Long(0), true);
        competitionsForEvents = loadPlistMap("config/competitions_for_events.plist", new Long(0), true);

        minigame = loadPlistMap("config/minigame.plist", new Long(0), true);

        events = loadPlistMap("config/events.plist", 4108407792L, true);
    }

    /**
     * Lazy creation has no locking, so the first call is expected to come from a single thread;
     * later calls return the same object.
     */
    public static GameConfig getInstance() {
        if (instance == null)
            instance = new GameConfig();
        return instance;
    }

    /**
     * Opens fileName through a CheckedFileStream with 0 as its second argument and returns the map
     * that g.a builds from the stream, replacing the empty map created on the first line.
     */
    public HashMap<String, Object> loadPlistMap(String fileName, long crc, boolean allowCache) {
        HashMap<String, Object> plistMap = new HashMap<String, Object>();
        CheckedFileStream cfs = new CheckedFileStream(fileName, 0);
        plistMap = g.a(cfs.getStream());
        return plistMap;
    }

    public ArrayList<Object> loadPlistArray(String fileName) {
        return loadPlistArray(fileName, 0);
    }

    /**
     * Array counterpart of loadPlistMap: the same stream setup, with the result taken from g.b
     * instead of g.a.
     */
    public ArrayList<Object> loadPlistArray(String fileName, long crc) {
        ArrayList<Object> plistArray = new ArrayList<Object>();
        CheckedFileStream cfs = new CheckedFileStream(fileName, 0);
        plistArray = g.b(cfs.getStream());
        return plistArray;
    }

    public HashMap<String, Object> getResources() {
        return resources;
    }

    /**
     * Static counterpart of getResources; both return the same map object, not a copy.
     */
    public static HashMap<String, Object> getResourcesMap() {
        return instance.resources;
    }

    public static ArrayList<Object> getResourcesPriceList() {
        return instance.resourcesPrice;
    }

    public static ArrayList<Object> getResourcesOrderList() {
        return instance.resourcesOrder;
    }

    public static ArrayList<Object> getResourcesShopList() {
        return instance.resourcesShop;
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<Object> getShopResourcesWithPrice() {
        ArrayList<Object> res = new ArrayList<Object>();
        // The double casts only reinterpret the raw lists: a shop element that is not a String, or
        // a price element that is not a map, throws ClassCastException during the loop.
        for (String shopResName : (ArrayList<String>) (ArrayList) getResourcesShopList()) {
            for (HashMap<String, Object> map : (ArrayList<HashMap<String, Object>>) (ArrayList) getResourcesPriceList()) {
                if (map.containsKey("name") && shopResName.equals(map.get("name")))
                    res.add(map);
            }
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    public static int getItemPrimaryPrice(String name) {
        int result = 0;
        for (HashMap<String, Object> map : (ArrayList<HashMap<String, Object>>) (ArrayList) getResourcesPriceList()) {
            // Every entry must carry a name; an entry without one throws NullPointerException here
            // before any later entry is checked.
            if (map.get("name").equals(name)) {
                if (map.containsKey("money1")) {
                    Object money1 = map.get("money1");
                    if (money1 instanceof ArrayList<?>) {
                        ArrayList<Object> pricesList = (ArrayList<Object>) money1;
                        // clamp the level to the last price in the list
                        result = CommonUtils.toInt(pricesList.get(Math.min(ServiceLocator.getUserProfile().getLevel(), pricesList.size() - 1)));
                        break;
                    } else {
                        CommonUtils.toInt(map.get("money1"));
                        result = CommonUtils.toInt(map.get("money1"));
                    }
                }
                break;
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static int getItemSecondaryPrice(String name) {
        int result = 0;
        for (HashMap<String, Object> map : (ArrayList<HashMap<String, Object>>) (ArrayList) getResourcesPriceList()) {
            if (map.get("name").equals(name)) {
                result = CommonUtils.toInt(map.get("money2"));
                break;
            }
        }
        return result;
    }

    public HashMap<String, Object> getBlueprints() {
        return blueprints;
    }

    public static HashMap<String, Object> getBlueprintsMap() {
        return instance.blueprints;
    }

    public HashMap<String, Object> getTraderShop() {
        return traderShop;
    }

    public static HashMap<String, Object> getTraderShopMap() {
        return instance.traderShop;
    }

    public static HashMap<String, Object> getRestrictions() {
        return instance.restrictions;
    }

    /**
     * Builds the path from the bonus name, so bonus "x" reads config/bonuses/x.plist.
     */
    private HashMap<String, Object> loadBonus(String bonus) {
        HashMap<String, Object> plistMap;
        String fileName = "config/bonuses/" + bonus + ".plist";
        CheckedFileStream cfs = new CheckedFileStream(fileName, 0);
        plistMap = g.a(cfs.getStream());

        return plistMap;
    }

    /**
     * Returns the cached table when there is one; otherwise it loads the bonus file, fills a new
     * BonusTable from it and caches it, so each bonus file is read at most once per GameConfig.
     */
    public static BonusTable getBonus(String bonusName) {
        GameConfig config = instance;
        BonusTable table = config.bonusCache.get(bonusName);
        if (table == null) {
            table = new BonusTable();
            table.fillFromMap(config.loadBonus(bonusName), bonusName);
            config.bonusCache.put(bonusName, table);
        }

        return table;
    }

    /**
     * Like getBonus, but fills the table from a map that is already loaded, keyed by
     * String.valueOf(map.get("name")), so a map without a name is cached under "null". When the
     * name is already cached, the given map is ignored and the cached table is returned.
     */
    public static BonusTable getBonusFromMap(HashMap<String, Object> map) {
        GameConfig config = instance;
        String bonusName = String.valueOf(map.get("name"));
        BonusTable table = config.bonusCache.get(bonusName);
        if (table == null) {
            table = new BonusTable();
            table.fillFromMap(map, bonusName);
            config.bonusCache.put(bonusName, table);
        }

        return table;
    }

    public static HashMap<String, Object> getEvents() {
        return instance.events;
    }

    public ArrayList<Object> getTreasureMaps() {
        return treasureMaps;
    }

    public HashMap<String, Object> getBosses() {
        return bosses;
    }

    public HashMap<String, Object> getPvpArena() {
        return pvpArena;
    }

    public ArrayList<Object> getExpeditions() {
        return expeditions;
    }

    public ArrayList<Object> getExpeditionsAgents() {
        return expeditionsAgents;
    }

    public HashMap<String, Object> getExpeditionCenter() {
        return expeditionCenter;
    }

    /**
     * Instance counterpart of the static getEvents; both return the same events map.
     */
    public HashMap<String, Object> getEventsMap() {
        return events;
    }

    public ArrayList<Object> getMap1ShopHonor() {
        return map1ShopHonor;
    }

    public HashMap<String, Object> getContracts() {
        return contracts;
    }

    public ArrayList<Object> getClanShop() {
        return clanShop;
    }

    public ArrayList<Object> getContextPurchase() {
        return contextPurchase;
    }

    public HashMap<String, Object> getBusinessHall() {
        return businessHall;
    }

    public HashMap<String, Object> getCompetitions() {
        return competitions;
    }

    public HashMap<String, Object> getCompetitionsForEvents() {
        return competitionsForEvents;
    }

    public ArrayList<Object> getTalerShopList() {
        return talerShop;
    }

    public HashMap<String, Object> getMinigame() {
        return minigame;
    }
}
