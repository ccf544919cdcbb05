/*
 * Builds the second island map: it loads that map's init plist once, then, on each createMap call,
 * registers the map's services and lays the background tiles. Next it creates the LogicMap and
 * binds every building type key to the Building subclass that should be built for it. It then
 * hooks the logic map and regions into the Map, optionally places the starting objects, and adds a
 * special chest. The parsed init dictionary is shared state, read again later by
 * getInitialBuildingsCount to give per-level start limits.
 */
package com.garsanex.android.island.map2;

import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.Chest;
import com.garsanex.android.island.Config;
import com.garsanex.android.island.Map;
import com.garsanex.android.island.MapObjectFactory;
import com.garsanex.android.island.buildings.AdminBuilding;
import com.garsanex.android.island.buildings.AdminBuilding2;
import com.garsanex.android.island.buildings.BirthdayBasket;
import com.garsanex.android.island.buildings.BirthdayBasket15;
import com.garsanex.android.island.buildings.BirthdayCake;
import com.garsanex.android.island.buildings.BirthdayCake2013;
import com.garsanex.android.island.buildings.BridgeBuilding;
import com.garsanex.android.island.buildings.BusinessHall;
import com.garsanex.android.island.buildings.ChristmasBulding;
import com.garsanex.android.island.buildings.ChristmasBulding_13;
import com.garsanex.android.island.buildings.ChristmasTree;
import com.garsanex.android.island.buildings.ChristmasTree2013;
import com.garsanex.android.island.buildings.ChristmasTree2014;
import com.garsanex.android.island.buildings.ChristmasTree2015;
import com.garsanex.android.island.buildings.ChristmasTree2016;
import com.garsanex.android.island.buildings.ChristmasTreeDecor;
import com.garsanex.android.island.buildings.ClanHall;
import com.garsanex.android.island.buildings.ComicsBuilding;
import com.garsanex.android.island.buildings.CraftBuilding;
import com.garsanex.android.island.buildings.ExpeditionsBuilding;
import com.garsanex.android.island.buildings.HelicopterArea;
import com.garsanex.android.island.buildings.IdolBuilding;
import com.garsanex.android.island.buildings.PearlCaravan;
import com.garsanex.android.island.buildings.PharosBuilding;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.buildings.PvPArenaWinterGame;
import com.garsanex.android.island.buildings.PvPStela;
import com.garsanex.android.island.buildings.SecondPierBuilding;
import com.garsanex.android.island.buildings.SledgeBuilding;
import com.garsanex.android.island.buildings.TraderBuilding;
import com.garsanex.android.island.buildings.WorldWonderBuilding;
import com.garsanex.android.island.config.MapFactory;
import com.garsanex.android.island.config.MapInitializer;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.BuildingFactory;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.pvp.PvPPermanentlyArena;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.state.MapState;
import com.garsanex.android.island.util.CheckFileSum;

import java.util.HashMap;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.utils.PlistParser;

/**
 * MapFactory for the second island; one instance keeps its parsed init data for its whole life.
 */
public class Map2Factory implements MapFactory
{
	/**
	 * Parsed map2_init.plist, filled once in the constructor and read both by createMap, which
	 * passes it to MapInitializer, and by getInitialBuildingsCount, which reads its "startLimits"
	 * entry.
	 */
	HashMap<String, Object> mMapInitDict = null;
	
	public final static long hash_initmap    = 87858784;
	public final static long hash_buildings =  1232189079;
	public final static long hash_shop      =  3603708178L;
	private final static long hash_gifts      =  4056224845L;
	
	/**
	 * Parsing happens here rather than in createMap, so repeated map creation and limit lookups
	 * reuse one dictionary instead of re-reading the file.
	 */
	public Map2Factory()
	{
		// The init plist is loaded without a checksum
		mMapInitDict = PlistParser.parse(new CheckFileSum("config/map2_init.plist" , 0 ).getInputStream());
	}

    private NotificationObserver bridgeIsActive;
	
	/**
	 * Each call builds a fresh LogicMap and registers new service instances, so it should run once
	 * per map load; setInitObjects decides whether the plist's starting objects are placed.
	 */
	@Override
	public LogicMap createMap(Map map, boolean setInitObjects)
	{
        // Money on this map has no storage of its own: each method fetches the profile state from
        // ServiceLocator on every call and forwards to it, so spending here changes the player's
        // profile balance directly.
        final MapState mapState = new MapState() {
			@Override
			public void applyMoney1(long delta) {
				ServiceLocator.getProfileState().applyMoney1(delta);
			}

			@Override
			public boolean canApplyMoney1(long delta) {
				return ServiceLocator.getProfileState().canApplyMoney1(delta);
			}

			@Override
			public long getMoney1() {
				return ServiceLocator.getProfileState().getMoney1();
			}

			@Override
			public long levelUpMoney1(int newLevel) {
				return ServiceLocator.getProfileState().levelUpMoney1(newLevel);
			}
		};
		// The map state is registered before the logic map is built, and the same instance is
		// passed to LogicMap and to the chest below.
		ServiceLocator.register(mapState);
		
		// The config and the object factory are registered here, ahead of the logic map and the
		// building factories that come after.
		ServiceLocator.register(new Config("config/config.plist", 3588839693L));
        // Buildings and shop data are read from the map1 files, together with the shared gifts
        // file, each paired with its own checksum constant.
        ServiceLocator.register(new MapObjectFactory("config/map1_buildings.plist", hash_buildings, "config/map1_shop.plist", hash_shop, "config/gifts.plist", hash_gifts));
	    
		
		// The first value, 432, is also the x position of the left column of background tiles
		// placed below.
		map.getPositionController().setBordersAndLocations(432, -274, 1897, 1387, -500, -124);
		

		// The shared "bg" node may still hold another map's background, so it is emptied with
		// cleanup before new tiles are added.
		CCNode bg = ServiceLocator.getGraphicsService().getNode("bg");
		bg.removeAllChildren(true);
		
		// With a zero anchor each position is a tile's lower-left corner; the four tiles form a
		// 2x2 grid with columns at x 432 and 1432 (1000 apart) and rows at y 89 and -399 (488
		// apart).
		CCSprite sprite = CCSprite.sprite("map/map2_11.jpg");
		sprite.setAnchorPoint(CGPoint.getZero());
		sprite.setPosition( 432, 89);
		bg.addChild(sprite);
		
		sprite = CCSprite.sprite("map/map2_12.jpg");
		sprite.setAnchorPoint(CGPoint.getZero());
		sprite.setPosition(1432, 89);
		bg.addChild(sprite);
		
		sprite = CCSprite.sprite("map/map2_21.jpg");
		sprite.setAnchorPoint(CGPoint.getZero());
		sprite.setPosition( 432, -399);
		bg.addChild(sprite);
		
		sprite = CCSprite.sprite("map/map2_22.jpg");
		sprite.setAnchorPoint(CGPoint.getZero());
		sprite.setPosition(1432, -399);
		bg.addChild(sprite);
		
		// This block sprite is placed separately, at (1939, 911), outside the 2x2 tile grid.
		sprite = CCSprite.sprite("block_4x4.png");
		sprite.setAnchorPoint(CGPoint.getZero());
		sprite.setPosition(1939, 911);
		bg.addChild(sprite);
		
		
		// The region info uses the same 170 by 170 size as the logic map, and the same instance
		// goes to LogicMap, to ServiceLocator and to postInit below.
		RegionsInfo2 regions = new RegionsInfo2(170,170);
		LogicMap logicMap = new LogicMap(170, 170, mapState, regions, map, 1, new int[] { 0, 1, 2 });
		
        // Each factory maps a type key to a Building subclass; the factory receives the logic map
        // as a parameter that shadows the outer variable, and it passes the object name through
        // unchanged.
        logicMap.registerBuildingFactory("admin", new BuildingFactory() {
			
			@Override
			public Building createBuilding(LogicMap logicMap, String name) {
				return new AdminBuilding(logicMap, name);
			}
		});
		
		logicMap.registerBuildingFactory("pier", new BuildingFactory() {
			
			@Override
			public Building createBuilding(LogicMap logicMap, String name) {
				return new PierBuilding(logicMap, name);
			}
		});
		
		// The key "hotel_atlass" builds a SecondPierBuilding, so key and class name do not match
		// here.
		logicMap.registerBuildingFactory("hotel_atlass", new BuildingFactory() {

			@Override
			public Building createBuilding(LogicMap logicMap, String name) {
				return new SecondPierBuilding(logicMap, name);
			}
		});
		
		logicMap.registerBuildingFactory("idol", new BuildingFactory() {

			@Override
			public Building createBuilding(LogicMap logicMap, String name) {
				return new IdolBuilding(logicMap, name);
			}
		});
		
		// Several Christmas tree keys follow, each bound to its own class: "xmas_tree_3" to
		// ChristmasTree, then the "_12", "_13", "_14" and "2016" variants.
		logicMap.registerBuildingFactory("xmas_tree_3", new BuildingFactory() {

			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new ChristmasTree(logicMap, name);
			}
		});
		
		logicMap.registerBuildingFactory("trader", new BuildingFactory() {

			@Override
			public Building createBuilding(LogicMap logicMap, String name) {
				return new TraderBuilding(logicMap, name);
			}
		});
		
		logicMap.registerBuildingFactory("world_wonder", new BuildingFactory() {

			@Override
			public Building createBuilding(LogicMap logicMap, String name) {
				return new WorldWonderBuilding(logicMap, name);
			}
		});
		
		logicMap.registerBuildingFactory("bridge", new BuildingFactory() {

			@Override
			public Building createBuilding(LogicMap logicMap, String name) {
				return new BridgeBuilding(logicMap, name);
			}
		});
		
		logicMap.registerBuildingFactory("pharos", new BuildingFactory() {

			@Override
			public Building createBuilding(LogicMap logicMap, String name) {
				return new PharosBuilding(logicMap,name);
			}
		});
		
		logicMap.registerBuildingFactory("admin2", new BuildingFactory() {

			@Override
			public Building createBuilding(LogicMap logicMap, String name) {
				return new AdminBuilding2(logicMap,name);
			}
		});
		
		logicMap.registerBuildingFactory("comic_book_store", new BuildingFactory() {

			@Override
			public Building createBuilding(LogicMap logicMap, String name) {
				return new ComicsBuilding(logicMap,name);
			}
		});
		
		

		logicMap.registerBuildingFactory("christmas_building", new BuildingFactory() {
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new ChristmasBulding(logicMap, name);
			}
		});

		logicMap.registerBuildingFactory("christmas_building_13", new BuildingFactory() {
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new ChristmasBulding_13(logicMap, name);
			}
		});
		
		logicMap.registerBuildingFactory("sledge_building", new BuildingFactory() {
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new SledgeBuilding(logicMap, name);
			}
		});
		
		// The suffix "_12" builds ChristmasTree2013, so each key's suffix is one lower than its
		// class's number; "_13" and "_14" follow the same pattern.
		logicMap.registerBuildingFactory("xmas_tree_3_12", new BuildingFactory() {
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new ChristmasTree2013(logicMap, name);
			}
		});


		logicMap.registerBuildingFactory("xmas_tree_3_13", new BuildingFactory() {
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new ChristmasTree2014(logicMap, name);
			}
		});

		logicMap.registerBuildingFactory("xmas_tree_3_14", new BuildingFactory() {
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new ChristmasTree2015(logicMap, name);
			}
		});

		logicMap.registerBuildingFactory("xmas_tree_2016", new BuildingFactory() {
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new ChristmasTree2016(logicMap, name);
			}
		});

		// The plain "xmas_tree" key builds ChristmasTreeDecor, not ChristmasTree.
		logicMap.registerBuildingFactory("xmas_tree", new BuildingFactory() {
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new ChristmasTreeDecor(logicMap, name);
			}
		});

		logicMap.registerBuildingFactory("clan_hall", new BuildingFactory()
		{
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new ClanHall(logicMap, name);
			}
		});

		logicMap.registerBuildingFactory("birthday_basket", new BuildingFactory()
		{
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new BirthdayBasket(logicMap, name);
			}
		});

		logicMap.registerBuildingFactory("dr15_basket", new BuildingFactory()
		{
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new BirthdayBasket15(logicMap, name);
			}
		});

		logicMap.registerBuildingFactory("birthday_cake", new BuildingFactory()
		{
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new BirthdayCake(logicMap, name);
			}
		});

		// The keys "birthday_cake2", "birthday_cake_3", "birthday_cake_4" and
		// "birthday_cake_final" all build a BirthdayCake2013; only "birthday_cake" uses
		// BirthdayCake.
		logicMap.registerBuildingFactory("birthday_cake2",	new BuildingFactory() {
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new BirthdayCake2013(logicMap, name);
			}
		});


		logicMap.registerBuildingFactory("birthday_cake_3",	new BuildingFactory() {
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new BirthdayCake2013(logicMap, name);
			}
		});

		logicMap.registerBuildingFactory("birthday_cake_4", new BuildingFactory() {
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new BirthdayCake2013(logicMap, name);
			}
		});


		logicMap.registerBuildingFactory("birthday_cake_final", new BuildingFactory() {
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new BirthdayCake2013(logicMap, name);
			}
		});

		logicMap.registerBuildingFactory("craft_building", new BuildingFactory()
		{
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new CraftBuilding(logicMap, name);
			}
		});
		
		logicMap.registerBuildingFactory("pearl_caravan", new BuildingFactory()
		{
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new PearlCaravan(logicMap, name);
			}
		});
		
		logicMap.registerBuildingFactory("snow_arena", new BuildingFactory()
		{
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new PvPArenaWinterGame(logicMap, name);
			}
		});
		
		logicMap.registerBuildingFactory("expeditionary_center", new BuildingFactory()
		{
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new ExpeditionsBuilding(logicMap, name);
			}
		});

		// This key builds a class from the pvp package, not from the buildings package like the
		// other factories.
		logicMap.registerBuildingFactory("colosseum_pvp", new BuildingFactory()
		{
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new PvPPermanentlyArena(logicMap, name);
			}
		});

		logicMap.registerBuildingFactory("business_hall", new BuildingFactory()
		{
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new BusinessHall(logicMap, name);
			}
		});

		logicMap.registerBuildingFactory("pvp_stela", new BuildingFactory()
		{
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new PvPStela(logicMap, name);
			}
		});

		logicMap.registerBuildingFactory("helicopter_area", new BuildingFactory()
		{
			@Override
			public Building createBuilding(LogicMap logicMap, String name)
			{
				return new HelicopterArea(logicMap, name);
			}
		});

		// Финал
		map.setLogicMap(logicMap);
		
		// Besides being set as the map's logic map, it is also added to the clickable objects.
		map.addClickableObject(logicMap);
		 
		// Regions are registered only after the logic map is attached to the Map, and postInit
		// runs after that registration.
		ServiceLocator.register(regions);
		
		regions.postInit();

		// Добавляем обьекты инициализации
		if(setInitObjects)
		{
			// This runs only when setInitObjects is true; it places the objects described in the
			// parsed init dictionary onto the new logic map.
			MapInitializer init = new MapInitializer(logicMap,
					mMapInitDict);
			// The false argument is passed as it stands to addInitialObjects.
			init.addInitialObjects(false);
		}
				
		// The chest is created whatever setInitObjects is, at the fixed point (1100, 50), and it
		// shares the same map state as the logic map.
		CGPoint pt = CGPoint.ccp(1100, 50);
		Chest chest = new Chest(pt, map, mapState);
		logicMap.addSecondaryObject(chest);
		map.addClickableObject(chest);
		// Once added as a secondary object and as a clickable object, the chest is marked special.
		chest.setChestSpecial(true);
			
		// The logic map returned here is the same one already set on the Map and registered as
		// clickable.
		return logicMap;
	}
	
	/**
	 * Reads the start limit for a level from the init plist and returns 0 when there is none.
	 */
	@Override
	public int getInitialBuildingsCount(int level)
	{
		Number tmp;
		
		// The "startLimits" entry is cast without a check; its keys are level numbers stored as
		// strings.
		HashMap<String, Object> startLimits = (HashMap<String, Object>)mMapInitDict.get("startLimits");

		// If the plist has no "startLimits" table, every level gets 0.
		if(startLimits == null) return 0;
	    // The level is turned into a string key, so level 3 looks up "3"; a level with no entry
	    // yields null.
	    tmp = (Number)startLimits.get(String.valueOf(level));

	    // Any Number is accepted and truncated by intValue, so a stored 5.0 returns 5, and a
	    // missing key returns 0.
	    return (tmp != null)?tmp.intValue():0;
	}

}
