/*
 * Sets up the island map drawn from the map2 background tiles and attaches it to the touch layer.
 * toIslandMap registers a shared energy source, the config data and the building catalog with
 * ServiceLocator, then sets the camera bounds and rebuilds the background node. It creates a 170
 * by 170 region map and island map and registers one building factory per type key. It then
 * publishes the map, resets the shared region tuning, loads saved state for a user map and adds a
 * water chest. The factories are registered before the loader runs, and the tuning reset comes
 * before loading.
 */
package com.garsanex.android.island.map;

import com.garsanex.android.island.BuildingCatalog;
import com.garsanex.android.island.MapTouchLayer;
import com.garsanex.android.island.PlistData;
import com.garsanex.android.island.WaterChest;
import com.garsanex.android.island.building.AdminStaffBadge;
import com.garsanex.android.island.building.BirthdayBasket;
import com.garsanex.android.island.building.BirthdayBasket15;
import com.garsanex.android.island.building.BirthdayBasketEvent;
import com.garsanex.android.island.building.Bridge;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building.BusinessHall;
import com.garsanex.android.island.building.ChristmasBuilding;
import com.garsanex.android.island.building.ChristmasBuilding13;
import com.garsanex.android.island.building.ChristmasTree;
import com.garsanex.android.island.building.ChristmasTree2013;
import com.garsanex.android.island.building.ChristmasTree2014;
import com.garsanex.android.island.building.ClanHall;
import com.garsanex.android.island.building.ComicBookStore;
import com.garsanex.android.island.building.CraftBuilding;
import com.garsanex.android.island.building.ExpeditionCenter;
import com.garsanex.android.island.building.GiftBuilding;
import com.garsanex.android.island.building.HotelAtlasBuilding;
import com.garsanex.android.island.building.IdolBuilding;
import com.garsanex.android.island.building.PearlCaravanBuilding;
import com.garsanex.android.island.building.PharosBuilding;
import com.garsanex.android.island.building.PvpArenaBuilding;
import com.garsanex.android.island.building.RuinsAdminBadge;
import com.garsanex.android.island.building.SledgePresentController;
import com.garsanex.android.island.building.StelaBuilding;
import com.garsanex.android.island.building.TraderBuilding;
import com.garsanex.android.island.building.WonderBadge;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.Hittable;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.building2.NpcFactory;
import com.garsanex.android.island.loading.IslandLoader;
import com.garsanex.android.island.loading.ItemFactory;
import com.garsanex.android.island.player.EnergyState;
import com.garsanex.android.island.pvp.ArenaTowerBuilding;
import com.garsanex.android.island.region.RegionMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckedFileStream;

import java.util.HashMap;

import org.cocos2d.h.f;
import org.cocos2d.h.g;
import org.cocos2d.m.d;

/**
 * ItemFactory whose only state is the init config; each toIslandMap call builds a fresh island map
 * and registers new service objects with ServiceLocator again.
 */
public class MapBuilder implements ItemFactory {
    /**
     * Built once per MapBuilder from the config/map2_init.plist stream, and handed to IslandLoader
     * only when toIslandMap is called for a user map.
     */
    HashMap<String, Object> config = org.cocos2d.utils.g.a(new CheckedFileStream("config/map2_init.plist", 0).getStream());

    /**
     * Returns the new IslandMap after attaching it to container; isUserMap only decides whether
     * saved state is loaded into it before the water chest is added.
     */
    @Override
    public IslandMap toIslandMap(MapTouchLayer container, boolean isUserMap) {
        // Adapter with no state of its own: every call reads or changes the current user profile
        // at call time. The same instance goes to ServiceLocator, the IslandMap and the
        // WaterChest, so all three see one energy source.
        EnergyState energy = new EnergyState() {
            @Override
            public void add(long val) {
                ServiceLocator.getUserProfile().addEnergy(val);
            }

            @Override
            public boolean has(long energy) {
                return ServiceLocator.getUserProfile().hasEnergy(energy);
            }

            @Override
            public long getAmount() {
                return ServiceLocator.getUserProfile().getEnergy();
            }

            @Override
            public long getLimit(int tune) {
                return ServiceLocator.getUserProfile().getEnergyLimit(tune);
            }
        };
        ServiceLocator.setEnergyState(energy);

        // These services are registered with ServiceLocator before the island map and its
        // buildings are constructed below.
        PlistData plistData = new PlistData("config/config.plist", 3588839693L);
        ServiceLocator.setPlistData(plistData);


        BuildingCatalog buildingCatalog = new BuildingCatalog("config/map1_buildings.plist",
                1232189079L, "config/map1_shop.plist", 3603708178L,
                "config/gifts.plist", 4056224845L);
        ServiceLocator.setBuildingCatalog(buildingCatalog);

        // Camera bounds in map pixels; buildStartX 432 equals the x of the left background column,
        // and each float is cast to int for setBounds.
        float buildStartX = 432;
        float buildStartY = -274;
        float buildWidth = 1897;
        float buildHeight = 1387;
        float buildLeft = -500;
        float buildTop = -124;

        container.getCamera().setBounds((int)buildStartX, (int)buildStartY, (int)buildWidth, (int)buildHeight,
                (int)buildLeft, (int)buildTop);

        // Children are removed first so that a repeated call does not leave old tiles under the
        // new ones on the shared bg node.
        f mapSharedStorage = ServiceLocator.getResourceLoader().getNode("bg");
        mapSharedStorage.removeAllChildren(true);
        // Four background tiles laid out as a 2 by 2 grid: columns at x 432 and 1432 (1000 apart),
        // rows at y 89 and -399 (488 apart); the digits in each name give row then column.
        g map2_11 = g.c("map/map2_11.jpg");
        map2_11.setAnchorPoint(d.a());
        map2_11.setPosition(432, 89);
        mapSharedStorage.addChild(map2_11);

        g map2_12 = g.c("map/map2_12.jpg");
        map2_12.setAnchorPoint(d.a());
        map2_12.setPosition(1432, 89);
        mapSharedStorage.addChild(map2_12);

        g map2_21 = g.c("map/map2_21.jpg");
        map2_21.setAnchorPoint(d.a());
        map2_21.setPosition(432, -399);
        mapSharedStorage.addChild(map2_21);

        g map2_22 = g.c("map/map2_22.jpg");
        map2_22.setAnchorPoint(d.a());
        map2_22.setPosition(1432, -399);
        mapSharedStorage.addChild(map2_22);


        // Extra block image placed at x 1939 and y 64 * 14 + 15 = 911.
        g block = g.c("block_4x4.png");
        block.setAnchorPoint(d.a());
        block.setPosition(1939, 64 * 14 + 15);
        mapSharedStorage.addChild(block);

        // Both grids are 170 by 170; RegionMap reads exactly 170 * 170 = 28900 bytes from each of
        // its data files, so these sizes must match that data.
        RegionMap regions = new RegionMap(170, 170);
        IslandMap islandMap = new IslandMap(170, 170, energy, regions, container, 1, new int [] {0, 1});

        // Factories keyed by building type string; each receives the map and its data string and
        // returns a new building.
        islandMap.registerFactory("admin", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new AdminStaffBadge(map, data);
            }
        });
        islandMap.registerFactory("pier", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new BrokenPierBuilding(map, data);
            }
        });
        islandMap.registerFactory("hotel_atlass", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new HotelAtlasBuilding(map, data);
            }
        });
        islandMap.registerFactory("idol", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new IdolBuilding(map, data);
            }
        });
        // Key xmas_tree_3 creates ChristmasTree, while xmas_tree_3_12, _13 and _14 below create
        // ChristmasTree2013, ChristmasTree2014 and GiftBuilding, so key suffixes and class names
        // do not line up.
        islandMap.registerFactory("xmas_tree_3", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new ChristmasTree(map, data);
            }
        });
        islandMap.registerFactory("trader", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new TraderBuilding(map, data);
            }
        });


        islandMap.registerFactory("world_wonder", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new WonderBadge(map, data);
            }
        });

        islandMap.registerFactory("bridge", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new Bridge(map, data);
            }
        });

        islandMap.registerFactory("pharos", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new PharosBuilding(map, data);
            }
        });

        islandMap.registerFactory("admin2", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new RuinsAdminBadge(map, data);
            }
        });

        islandMap.registerFactory("comic_book_store", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new ComicBookStore(map, data);
            }
        });

        islandMap.registerFactory("christmas_building", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new ChristmasBuilding(map, data);
            }
        });

        islandMap.registerFactory("christmas_building_13", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new ChristmasBuilding13(map, data);
            }
        });

        islandMap.registerFactory("sledge_building", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new SledgePresentController(map, data);
            }
        });

        islandMap.registerFactory("xmas_tree_3_12", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new ChristmasTree2013(map, data);
            }
        });

        islandMap.registerFactory("xmas_tree_3_13", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new ChristmasTree2014(map, data);
            }
        });

        islandMap.registerFactory("xmas_tree_3_14", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new GiftBuilding(map, data);
            }
        });

        islandMap.registerFactory("clan_hall", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new ClanHall(map, data);
            }
        });

        islandMap.registerFactory("birthday_basket", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new BirthdayBasket(map, data);
            }
        });

        islandMap.registerFactory("dr15_basket", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new BirthdayBasket15(map, data);
            }
        });

        islandMap.registerFactory("birthday_cake2", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new BirthdayBasketEvent(map, data);
            }
        });

        islandMap.registerFactory("craft_building", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new CraftBuilding(map, data);
            }
        });

        islandMap.registerFactory("pearl_caravan", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new PearlCaravanBuilding(map, data);
            }
        });

        islandMap.registerFactory("snow_arena", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new PvpArenaBuilding(map, data);
            }
        });

        islandMap.registerFactory("expeditionary_center", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new ExpeditionCenter(map, data);
            }
        });

        islandMap.registerFactory("colosseum_pvp", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new ArenaTowerBuilding(map, data);
            }
        });

        islandMap.registerFactory("business_hall", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap container, String data) {
                return new BusinessHall(container, data);
            }
        });

        islandMap.registerFactory("pvp_stela", new NpcFactory() {
            @Override
            public Building createNpc(IslandMap map, String data) {
                return new StelaBuilding(map, data);
            }
        });

        // The map is attached to the container both as its island map and as a touch target, and
        // then the region map is published.
        container.setIslandMap(islandMap);
        container.addHittable((Hittable) islandMap);
        ServiceLocator.setRegionMap(regions);
        // tuning is static and shared, so this resets its bounds to 3, 5, 8 and 6 again, after the
        // constructor already did so and before any saved state is loaded.
        regions.initTuning();

        // Saved state is loaded only for a user map, using the config read when this builder was
        // created; otherwise nothing here unlocks any region.
        if (isUserMap) {
            new IslandLoader(islandMap, config).load(false);
        }

        // The water chest is created from 1100, 50, added to the map and to the container's hit
        // targets, then enabled; it shares the energy adapter above.
        d p = d.c(1100, 50);
        WaterChest waterChest = new WaterChest(p, container, energy);
        islandMap.addObject(waterChest);
        container.addHittable(waterChest);
        waterChest.setEnabled(true);


        return islandMap;
    }
}
