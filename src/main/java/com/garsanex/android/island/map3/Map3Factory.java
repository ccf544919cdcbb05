/*
 * Builds the third island map. The constructor parses the initial-layout plist once. createMap
 * then registers money, config and object-factory services, clears and redraws the background, and
 * creates a 107 by 107 LogicMap with one building factory per template key. It attaches that map
 * to the given Map, optionally fills it with the initial objects, and finally adds a special
 * chest. The money callbacks look up the profile state through ServiceLocator each time they run,
 * and all factories are registered before any initial objects are added.
 */
package com.garsanex.android.island.map3;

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
import com.garsanex.android.island.buildings.PierBuildingMap3;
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

import java.util.HashMap;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.utils.PlistParser;

/**
 * Implements MapFactory for the third map; its only instance field is the parsed initial
 * dictionary, which each createMap call reads.
 */
public class Map3Factory implements MapFactory {
    /**
     * Numeric constant passed together with "config/gifts.plist" to the MapObjectFactory
     * constructor; it is private because only this class uses it.
     */
    private static final long hash_gifts = 4056224845L;
    /**
     * Passed with the buildings plist path to MapObjectFactory; it is public, so other code can
     * reach it by name.
     */
    public static final long hash_buildings = 1232189079L;
    /**
     * Passed with the shop plist path to MapObjectFactory in the same constructor call as the
     * other two constants.
     */
    public static final long hash_shop = 3603708178L;

    public static final long hash_initmap = 3463070795L;
    /**
     * Key/value tree parsed from config/map3_init.plist once per factory instance; each
     * MapInitializer that createMap builds with fillData true receives this same map object.
     */
    HashMap<String, Object> mMapInitDict;
    public Map3Factory()
    {
        // Parsing happens here, once, instead of on every createMap call; the file is opened
        // through CheckFileSum with 0 as its second argument.
        mMapInitDict = PlistParser.parse(new CheckFileSum("config/map3_init.plist", 0).getInputStream());
    }
    /**
     * Builds and wires the logic map for map 3 and returns it. fillData only decides whether the
     * initial objects from mMapInitDict are placed; the background, factories, services and chest
     * are set up in both cases.
     */
    @Override
    public LogicMap createMap(Map map, boolean fillData) {
        // Money state for this map forwards all four calls to the profile state from
        // ServiceLocator. It looks that state up on each call, so it acts on whichever profile
        // state is registered at that moment rather than one captured here.
        MapState mapState = new MapState() {
            @Override
            public void applyMoney1(long price) {
                ServiceLocator.getProfileState().applyMoney1(price);
            }

            @Override
            public boolean canApplyMoney1(long price) {
                return ServiceLocator.getProfileState().canApplyMoney1(price);
            }

            @Override
            public long getMoney1() {
                return ServiceLocator.getProfileState().getMoney1();
            }

            @Override
            public long levelUpMoney1(int buildingLevel) {
                return ServiceLocator.getProfileState().levelUpMoney1(buildingLevel);
            }
        };
        // Registered before the LogicMap and the Chest are built; both of those are also handed
        // this same instance directly.
        ServiceLocator.register(mapState);

        // Config is loaded from config.plist with its own numeric constant and registered for
        // lookup through ServiceLocator.
        ServiceLocator.register(new Config("config/config.plist", 3588839693L));
        // The object factory is built from three plist paths, each followed by its matching
        // constant.
        ServiceLocator.register(new MapObjectFactory("config/map1_buildings.plist", Map3Factory.hash_buildings,
                "config/map1_shop.plist", Map3Factory.hash_shop,
                "config/gifts.plist", hash_gifts ));
        // Sets the map's position limits and locations from fixed values; the -124 here matches
        // the y used for both background sprites below.
        map.getPositionController().setBordersAndLocations(-300, -124, 1900, 1024, 500, -124);

        CCNode bgNode = ServiceLocator.getGraphicsService().getNode("bg");
        // Clears whatever the bg node held before, so calling createMap again does not stack a
        // second set of backgrounds; true asks cocos2d to also clean up the removed children's
        // actions and schedules.
        bgNode.removeAllChildren(true);

        CCSprite bgSprite = CCSprite.sprite("map/map3_2.jpg");
        // With the anchor at zero, the position below sets the sprite's lower-left corner, so this
        // image begins at x 578, y -124.
        bgSprite.setAnchorPoint(CGPoint.getZero());
        bgSprite.setPosition(578, -124);
        // Both images use z -100, and cocos2d draws children with equal z in the order they were
        // added, so the second sprite draws over this one where they overlap.
        bgNode.addChild(bgSprite, -100);

        bgSprite = CCSprite.sprite("map/map3_1.jpg");
        bgSprite.setAnchorPoint(CGPoint.getZero());
        bgSprite.setPosition(-348,-124);
        bgNode.addChild(bgSprite, -100);

        // Region data sized 107 by 107, matching the LogicMap grid below; it is registered here
        // and also passed into the LogicMap constructor.
        RegionsInfo3 regionsInfo = new RegionsInfo3(107, 107);
        ServiceLocator.register(regionsInfo);
        // Creates the logic map with the same 107 by 107 size, the money state, the region info
        // and the visual Map; the remaining arguments are fixed values.
        LogicMap logicMap = new LogicMap(107, 107,
                mapState, regionsInfo, map, 2, new int[]{0, 1, 2});

        // Each registration binds a template key to an anonymous factory that constructs the
        // matching Building subclass, passing the LogicMap and template name through unchanged.
        // Keys are plain strings, so a key with no registration here gets no factory from this
        // method.
        logicMap.registerBuildingFactory("admin", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new AdminBuilding(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("pier_3", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new PierBuildingMap3(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("hotel_atlass", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new SecondPierBuilding(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("idol", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new IdolBuilding(logicMap, templateName);
            }
        });
        // "xmas_tree_3" maps to ChristmasTree, the year-suffixed keys below map to separate
        // classes, and plain "xmas_tree" maps to ChristmasTreeDecor; the exact key text picks the
        // class.
        logicMap.registerBuildingFactory("xmas_tree_3", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new ChristmasTree(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("birthday_cake", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new BirthdayCake(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("trader", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new TraderBuilding(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("world_wonder", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new WorldWonderBuilding(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("bridge", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new BridgeBuilding(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("comic_book_store", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new ComicsBuilding(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("christmas_building", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new ChristmasBulding(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("christmas_building_13", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new ChristmasBulding_13(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("sledge_building", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new SledgeBuilding(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("xmas_tree_3_12", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new ChristmasTree2013(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("xmas_tree_3_13", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new ChristmasTree2014(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("xmas_tree_3_14", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new ChristmasTree2015(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("xmas_tree_2016", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new ChristmasTree2016(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("xmas_tree", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new ChristmasTreeDecor(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("clan_hall", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new ClanHall(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("birthday_basket", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new BirthdayBasket(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("dr15_basket", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new BirthdayBasket15(logicMap, templateName);
            }
        });
        // "birthday_cake2" creates BirthdayCake2013, as do "birthday_cake_3", "birthday_cake_4"
        // and "birthday_cake_final" further down, so four keys share one building class;
        // "birthday_cake" alone uses BirthdayCake.
        logicMap.registerBuildingFactory("birthday_cake2", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new BirthdayCake2013(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("craft_building", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new CraftBuilding(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("pearl_caravan", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new PearlCaravan(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("sledge_building_13", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new SledgeBuilding_13(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("snow_arena", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new PvPArenaWinterGame(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("expeditionary_center", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new ExpeditionsBuilding(logicMap, templateName);
            }
        });
        // "colosseum_pvp" creates PvPPermanentlyArena from the pvp package, while every other
        // class registered here comes from the buildings package.
        logicMap.registerBuildingFactory("colosseum_pvp", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new PvPPermanentlyArena(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("birthday_cake_3", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new BirthdayCake2013(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("birthday_cake_4", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new BirthdayCake2013(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("birthday_cake_final", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new BirthdayCake2013(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("business_hall", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new BusinessHall(logicMap, templateName);
            }
        });
        logicMap.registerBuildingFactory("pvp_stela", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new PvPStela(logicMap, templateName);
            }
        });
        // Last registration, so all keys are in place before the initial objects are added below.
        logicMap.registerBuildingFactory("helicopter_area", new BuildingFactory() {
            @Override
            public Building createBuilding(LogicMap logicMap, String templateName) {
                return new HelicopterArea(logicMap, templateName);
            }
        });


        // The visual Map receives its logic map only after all factories exist. The logic map is
        // then added as a clickable object on the Map.
        map.setLogicMap(logicMap);
        map.addClickableObject(logicMap);

        ServiceLocator.register(regionsInfo);
        // postInit runs after the LogicMap that received regionsInfo has been built and attached
        // to the Map.
        regionsInfo.postInit();
        if(fillData) {
            MapInitializer initializer = new MapInitializer(logicMap, mMapInitDict);
            // addInitialObjects is called with false; the initializer works from the dictionary
            // parsed in the constructor.
            initializer.addInitialObjects(false);
        }

        // The chest sits at a fixed point, x 580, y 740, in the same coordinate space as the
        // background positions above.
        CGPoint chestPos = CGPoint.ccp(580, 740);
        // Created whatever the value of fillData, after any initial objects, and given the same
        // mapState as the LogicMap.
        Chest chest = new Chest(chestPos, map, mapState);

        // The chest is tracked by the logic map as a secondary object and, separately, made
        // clickable on the visual Map, with true passed as the second argument there.
        logicMap.addSecondaryObject(chest);
        map.addClickableObject(chest, true);
        // Marks this chest as special after it has been registered in both places.
        chest.setChestSpecial(true);

        // Returns the same LogicMap already set on the Map, so the caller and the Map share one
        // instance.
        return logicMap;
    }

    /**
     * Reports -1 for every minLevel; the argument is never read.
     */
    @Override
    public int getInitialBuildingsCount(int minLevel) {
        return -1;
    }
}
