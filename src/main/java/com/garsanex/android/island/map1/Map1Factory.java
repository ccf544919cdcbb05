/*
 * Builds the first island map: it creates a MapState whose money methods forward to the player's
 * profile state, registers the config, the object catalog and the region data with ServiceLocator,
 * sets the camera borders and two background images, then creates a 107 by 107 LogicMap and
 * registers a BuildingFactory for each special building key. The steps run in order because the
 * LogicMap is built from the mapState and regionsInfo already created, and the Chest at the end
 * needs both map and mapState. A new game also gets region 1 unlocked and its starting objects
 * loaded from a plist before the chest is placed.
 */
package com.garsanex.android.island.map1;

import com.garsanex.android.island.Chest;
import com.garsanex.android.island.Config;
import com.garsanex.android.island.Map;
import com.garsanex.android.island.MapObjectFactory;
import com.garsanex.android.island.buildings.AdminBuilding;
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
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.buildings.PvPArenaWinterGame;
import com.garsanex.android.island.buildings.PvPStela;
import com.garsanex.android.island.buildings.SecondPierBuilding;
import com.garsanex.android.island.buildings.SledgeBuilding;
import com.garsanex.android.island.buildings.SledgeBuilding_13;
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

import java.io.InputStream;
import java.util.HashMap;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.utils.PlistParser;

/**
 * Implements MapFactory for this map and holds no instance state, so every call to createMap
 * builds a fresh LogicMap and registers new service objects again.
 */
public class Map1Factory implements MapFactory
{
	/**
	 * Checksum constants passed alongside plist paths: hash_buildings and hash_shop go to
	 * MapObjectFactory with the buildings and shop files, and the private hash_gifts goes with the
	 * gifts file.
	 */
	public static final long hash_buildings = 1232189079;
	private static final long hash_gifts = 4056224845L;
	public static final long hash_initmap = 3463070795L;
	public static final long hash_shop = 3603708178L;

	@Override
	public int getInitialBuildingsCount(int index)
	{
		// Returns -1 for any index; the argument is never read.
		return -1;
	}

	@Override
	public LogicMap createMap(Map map, boolean isNewGame)
	{

		// Anonymous MapState whose four money methods read and change money through
		// ServiceLocator.getProfileState() instead of keeping a balance of their own, so map
		// spending and profile money are one value. Other MapState behaviour used below, such as
		// applyTotalStaff and generateNewChestTime, is not overridden here.
		MapState mapState = new MapState(){
			@Override
			public long getMoney1()
			{
				return ServiceLocator.getProfileState().getMoney1();
			}

			@Override
			public void applyMoney1(long money1)
			{
				ServiceLocator.getProfileState().applyMoney1(money1);
			}

			@Override
			public boolean canApplyMoney1(long money1)
			{
				return ServiceLocator.getProfileState().canApplyMoney1(money1);
			}

			@Override
			public long levelUpMoney1(int numLevels)
			{
				return ServiceLocator.getProfileState().levelUpMoney1(numLevels);
			}
		};

		// Registered before LogicMap and Chest are built, so code that looks the state up through
		// ServiceLocator gets the same instance those objects receive directly.
		ServiceLocator.register(mapState);
		ServiceLocator.register(new Config("config/config.plist", 3588839693L));
		// Loads the building, shop and gift definitions, each file paired with the checksum
		// constant declared above.
		MapObjectFactory mapObjectFactory = new MapObjectFactory("config/map1_buildings.plist", hash_buildings,
				"config/map1_shop.plist", hash_shop, "config/gifts.plist", hash_gifts);
		ServiceLocator.register(mapObjectFactory);

		// The first pair (-300, -124) equals the position of the first background sprite below, so
		// the map border starts at that image's lower-left corner.
		map.getPositionController().setBordersAndLocations(-300, -124, 1900, 1024, -500, -124);

		CCNode bgNode = ServiceLocator.getGraphicsService().getNode("bg");
		// Clears the shared background node first, so sprites from an earlier call do not pile up
		// under the new ones; true tells cocos2d to also clean up the removed nodes.
		bgNode.removeAllChildren(true);


		CCSprite bg = CCSprite.sprite("map/map1.jpg");
		// A zero anchor makes setPosition place the sprite's lower-left corner instead of its
		// center.
		bg.setAnchorPoint(CGPoint.getZero());
		bg.setPosition(-300, -124);
		bgNode.addChild(bg, -100);

		// The second background image starts at x=624, which is 924 units right of the first (624
		// - (-300)). It uses the same y and the same z-order of -100, so both images sit behind
		// children added at higher z.
		bg = CCSprite.sprite("map/map2.jpg");
		bg.setAnchorPoint(CGPoint.getZero());
		bg.setPosition(624, -124);
		bgNode.addChild(bg, -100);

		// The region grid uses the same 107 by 107 size that is passed to LogicMap below, and it
		// is registered so other code can look it up through ServiceLocator.
		RegionsInfo1 regionsInfo = new RegionsInfo1(107, 107);
		ServiceLocator.register(regionsInfo);


		// Expansion order handed to LogicMap; here it is simply 0, 1, 2.
		int[] expansionOrder = {0, 1, 2};

		LogicMap logicMap = new LogicMap(107, 107, mapState, regionsInfo, map, 0, expansionOrder);
		// Each registration maps a building name key to a factory that builds the matching
		// Building subclass for the given LogicMap and name.
		logicMap.registerBuildingFactory("admin", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new AdminBuilding(map, name);
			}
		});
		logicMap.registerBuildingFactory("pier", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new PierBuilding(map, name);
			}
		});
		logicMap.registerBuildingFactory("hotel_atlass", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new SecondPierBuilding(map, name);
			}
		});
		logicMap.registerBuildingFactory("idol", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new IdolBuilding(map, name);
			}
		});
		logicMap.registerBuildingFactory("xmas_tree_3", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new ChristmasTree(map, name);
			}
		});
		logicMap.registerBuildingFactory("birthday_cake", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new BirthdayCake(map, name);
			}
		});
		logicMap.registerBuildingFactory("trader", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new TraderBuilding(map, name);
			}
		});
		logicMap.registerBuildingFactory("world_wonder", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new WorldWonderBuilding(map, name);
			}
		});
		logicMap.registerBuildingFactory("bridge", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new BridgeBuilding(map, name);
			}
		});

		logicMap.registerBuildingFactory("comic_book_store", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new ComicsBuilding(map, name);
			}
		});

		logicMap.registerBuildingFactory("christmas_building", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new ChristmasBulding(map, name);
			}
		});
		logicMap.registerBuildingFactory("christmas_building_13", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new ChristmasBulding_13(map, name);
			}
		});
		logicMap.registerBuildingFactory("sledge_building", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new SledgeBuilding(map, name);
			}
		});

		logicMap.registerBuildingFactory("xmas_tree_3_12", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new ChristmasTree2013(map, name);
			}
		});
		logicMap.registerBuildingFactory("xmas_tree_3_13", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new ChristmasTree2014(map, name);
			}
		});
		logicMap.registerBuildingFactory("xmas_tree_3_14", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new ChristmasTree2015(map, name);
			}
		});

		logicMap.registerBuildingFactory("xmas_tree_2016", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new ChristmasTree2016(map, name);
			}
		});

		// The plain xmas_tree key yields ChristmasTreeDecor, while xmas_tree_3 and its suffixed
		// variants yield other tree classes; each key is matched as its own string.
		logicMap.registerBuildingFactory("xmas_tree", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new ChristmasTreeDecor(map, name);
			}
		});

		logicMap.registerBuildingFactory("clan_hall", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new ClanHall(map, name);
			}
		});

		logicMap.registerBuildingFactory("birthday_basket", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new BirthdayBasket(map, name);
			}
		});

		logicMap.registerBuildingFactory("dr15_basket", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new BirthdayBasket15(map, name);
			}
		});

		// birthday_cake2, birthday_cake_3, birthday_cake_4 and birthday_cake_final all create
		// BirthdayCake2013, so these four keys share one behaviour class.
		logicMap.registerBuildingFactory("birthday_cake2", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new BirthdayCake2013(map, name);
			}
		});
		logicMap.registerBuildingFactory("craft_building", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new CraftBuilding(map, name);
			}
		});

		logicMap.registerBuildingFactory("pearl_caravan", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new PearlCaravan(map, name);
			}
		});

		logicMap.registerBuildingFactory("sledge_building_13", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new SledgeBuilding_13(map, name);
			}
		});

		logicMap.registerBuildingFactory("snow_arena", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new PvPArenaWinterGame(map, name);
			}
		});
		logicMap.registerBuildingFactory("expeditionary_center", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new ExpeditionsBuilding(map, name);
			}
		});
		logicMap.registerBuildingFactory("colosseum_pvp", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new PvPPermanentlyArena(map, name);
			}
		});

		logicMap.registerBuildingFactory("birthday_cake_3", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new BirthdayCake2013(map, name);
			}
		});
		logicMap.registerBuildingFactory("birthday_cake_4", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new BirthdayCake2013(map, name);
			}
		});
		logicMap.registerBuildingFactory("birthday_cake_final", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new BirthdayCake2013(map, name);
			}
		});
		logicMap.registerBuildingFactory("business_hall", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new BusinessHall(map, name);
			}
		});

		logicMap.registerBuildingFactory("pvp_stela", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new PvPStela(map, name);
			}
		});
		logicMap.registerBuildingFactory("helicopter_area", new BuildingFactory(){

			@Override
			public Building createBuilding(LogicMap map, String name)
			{
				return new HelicopterArea(map, name);
			}
		});


		// Attaches the logic map to the view map and registers it for clicks; both happen before
		// the new-game block, so initial objects are added to a map that is already wired in.
		map.setLogicMap(logicMap);
		map.addClickableObject(logicMap);

		// Only a new game gets starting content; for a loaded game this method leaves regions,
		// objects, staff and the chest time untouched.
		if(isNewGame)
		{
			// Region 1 is unlocked before the initial objects are added.
			regionsInfo.regionUnlock(1);

			// Opens the starting-layout plist through CheckFileSum and parses it into a key-value
			// map for MapInitializer.
			CheckFileSum initFile = new CheckFileSum("config/map1_init.plist", 0);
			InputStream s = initFile.getInputStream();
			HashMap<String, Object> initmap = PlistParser.parse(s);

			// addInitialObjects(false) places the parsed starting objects into logicMap.
			new MapInitializer(logicMap, initmap).addInitialObjects(false);

			// Sets the starting staff total to 10, then generates a new chest time before the
			// chest is created below.
			mapState.applyTotalStaff(10);
			mapState.generateNewChestTime();
		}


		// The chest is created on every call, new or loaded game, at the fixed point (550, 740).
		// It is added both as a secondary object of logicMap and as a clickable object of map.
		CGPoint chestPos = CGPoint.ccp(550,740);
		Chest chest = new Chest(chestPos, map, mapState);
		logicMap.addSecondaryObject(chest);
		map.addClickableObject(chest, true);

		// Returned after being attached to map, so the caller gets the same instance that map now
		// holds.
		return logicMap;
	}

}
