/*
 * Builds the island map for the map1 layout and wires the global services it depends on. It
 * installs an energy state that forwards to the user profile and registers config and catalog
 * data. It then sets the listener bounds and two background images, and creates a 107 by 107
 * RegionMap and IslandMap. Named NPC factories are registered on the island so that names in map
 * data become specific building classes. Finally the island is attached to the touch layer,
 * first-launch setup loads the starting island and charges energy, and a water chest is added
 * before the map is returned.
 */
package com.garsanex.android.island.region;

import com.garsanex.android.island.BuildingCatalog;
import com.garsanex.android.island.MapTouchLayer;
import com.garsanex.android.island.PlistData;
import com.garsanex.android.island.WaterChest;
import com.garsanex.android.island.building.AdminStaffBadge;
import com.garsanex.android.island.building.BirthdayBasket;
import com.garsanex.android.island.building.BirthdayBasket15;
import com.garsanex.android.island.building.BirthdayBasketEvent;
import com.garsanex.android.island.building.BirthdayCake;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building.BusinessHall;
import com.garsanex.android.island.building.Bridge;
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
import com.garsanex.android.island.building.PvpArenaBuilding;
import com.garsanex.android.island.building.SledgePresent;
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
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckedFileStream;

import java.util.HashMap;

import org.cocos2d.h.f;
import org.cocos2d.h.g;
import org.cocos2d.m.d;

public class MapFactory implements ItemFactory {

    @Override
    public IslandMap toIslandMap(MapTouchLayer layer, boolean isFirstLaunch) {
        // Keeps no energy of its own: each of the four methods fetches the user profile on every
        // call and forwards to it.
        EnergyState energyState = new EnergyState() {

            @Override
            public void setEnergy(long energy) {
                ServiceLocator.getUserProfile().setEnergy(energy);
            }

            @Override
            public boolean spendEnergy(long cost) {
                return ServiceLocator.getUserProfile().spendEnergy(cost);
            }

            @Override
            public long getEnergy() {
                return ServiceLocator.getUserProfile().getEnergy();
            }

            @Override
            public long getCostOf(int level) {
                return ServiceLocator.getUserProfile().getCostOf(level);
            }

        };

        // The same instance is later handed to the IslandMap and the WaterChest, so all three
        // share one energy source.
        ServiceLocator.setEnergyState(energyState);

        // Config and catalog are registered before the IslandMap and loader are built, so any
        // ServiceLocator lookups made during that work find these instances.
        ServiceLocator.setPlistData(new PlistData("config/config.plist", 3588839693L));
        // Three plist paths, each followed by its own numeric argument: buildings, shop and gifts.
        ServiceLocator.setBuildingCatalog(new BuildingCatalog(
             "config/map1_buildings.plist", 1232189079L,
             "config/map1_shop.plist", 3603708178L,
             "config/gifts.plist", 4056224845L
        ));

        // The bounds start at (-300, -124), the same point where the first background image is
        // placed.
        layer.getMapListener().setBounds(-300, -124, 1900, 1024, -500, -124);

        f bg = ServiceLocator.getResourceLoader().getLayer("bg");
        // The layer is emptied first, so calling this again does not stack old background images.
        bg.removeAllChildren(true);

        g mapPart1 = g.c("map/map1.jpg");
        // Both halves share the anchor, the y of -124 and z order -100; the second half is placed
        // further right, at x 624.
        mapPart1.setAnchorPoint(d.a());
        mapPart1.setPosition(-300, -124);
        bg.addChild(mapPart1, -100);

        g mapPart2 = g.c("map/map2.jpg");
        mapPart2.setAnchorPoint(d.a());
        mapPart2.setPosition(624, -124);
        bg.addChild(mapPart2, -100);

        // The region map has the island's 107 by 107 size and is registered before the island is
        // constructed with it.
        RegionMap regionMap = new RegionMap(107, 107);
        ServiceLocator.setRegionMap(regionMap);

        final IslandMap res = new IslandMap(107, 107, energyState, regionMap, layer, 0, new int[] {0, 1});

        // Each factory maps a building name to the class built for it and returns a new instance
        // on every call.
        res.registerFactory("admin", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new AdminStaffBadge(map, name);
            }

        });

        res.registerFactory("pier", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new BrokenPierBuilding(map, name);
            }

        });

        // The key is spelled "hotel_atlass", and data must use exactly that name to reach
        // HotelAtlasBuilding.
        res.registerFactory("hotel_atlass", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new HotelAtlasBuilding(map, name);
            }

        });

        res.registerFactory("idol", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new IdolBuilding(map, name);
            }

        });

        // The later keys xmas_tree_3_12, _13 and _14 map to ChristmasTree2013, ChristmasTree2014
        // and GiftBuilding, so key suffixes and class names do not line up.
        res.registerFactory("xmas_tree_3", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new ChristmasTree(map, name);
            }

        });

        res.registerFactory("birthday_cake", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new BirthdayCake(map, name);
            }

        });
        
        res.registerFactory("trader", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new TraderBuilding(map, name);
            }

        });
        
        res.registerFactory("world_wonder", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new WonderBadge(map, name);
            }

        });
        
        res.registerFactory("bridge", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new Bridge(map, name);
            }

        });
        
        res.registerFactory("comic_book_store", new NpcFactory() {
			
        	@Override
            public Building createNpc(IslandMap map, String name) {
                return new ComicBookStore(map, name);
            }

        });
        
        res.registerFactory("christmas_building", new NpcFactory() {
			
        	@Override
            public Building createNpc(IslandMap map, String name) {
                return new ChristmasBuilding(map, name);
            }

        });
        
        res.registerFactory("christmas_building_13", new NpcFactory() {
			
        	@Override
            public Building createNpc(IslandMap map, String name) {
                return new ChristmasBuilding13(map, name);
            }

        });
        
        // sledge_building yields SledgePresentController, while sledge_building_13 further down
        // yields SledgePresent.
        res.registerFactory("sledge_building", new NpcFactory() {
			
        	@Override
            public Building createNpc(IslandMap map, String name) {
                return new SledgePresentController(map, name);
            }

        });
        
        res.registerFactory("xmas_tree_3_12", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new ChristmasTree2013(map, name);
            }

        });
        
        res.registerFactory("xmas_tree_3_13", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new ChristmasTree2014(map, name);
            }

        });
        
        res.registerFactory("xmas_tree_3_14", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new GiftBuilding(map, name);
            }

        });
        
        res.registerFactory("clan_hall", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new ClanHall(map, name);
            }

        });
        
        res.registerFactory("birthday_basket", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new BirthdayBasket(map, name);
            }

        });
        
        res.registerFactory("dr15_basket", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new BirthdayBasket15(map, name);
            }

        });
        
        // birthday_cake2, birthday_cake_3 and birthday_cake_4 all create BirthdayBasketEvent,
        // while plain birthday_cake creates BirthdayCake.
        res.registerFactory("birthday_cake2", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new BirthdayBasketEvent(map, name);
            }

        });
        
        res.registerFactory("craft_building", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new CraftBuilding(map, name);
            }

        });
        
        res.registerFactory("pearl_caravan", new NpcFactory() {

			@Override
            public Building createNpc(IslandMap map, String name) {
                return new PearlCaravanBuilding(map, name);
            }
        });
        
        res.registerFactory("sledge_building_13", new NpcFactory() {
			
        	@Override
            public Building createNpc(IslandMap map, String name) {
                return new SledgePresent(map, name);
            }

        });

        res.registerFactory("snow_arena", new NpcFactory() {
        	
        	@Override
        	public Building createNpc(IslandMap map, String name) {
        		return new PvpArenaBuilding(map, name);
        	}
        });
        
        res.registerFactory("expeditionary_center", new NpcFactory() {
        	
        	@Override
        	public Building createNpc(IslandMap map, String name) {
        		return new ExpeditionCenter(map, name);
        	}
        });

        // ArenaTowerBuilding comes from the pvp package, unlike the building-package classes
        // above.
        res.registerFactory("colosseum_pvp", new NpcFactory() {
        	@Override
        	public Building createNpc(IslandMap map, String name) {
        		return new ArenaTowerBuilding(map, name);
        	}
        });
        
        res.registerFactory("birthday_cake_3", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new BirthdayBasketEvent(map, name);
            }

        });
        
        res.registerFactory("birthday_cake_4", new NpcFactory() {

            @Override
            public Building createNpc(IslandMap map, String name) {
                return new BirthdayBasketEvent(map, name);
            }

        });

        res.registerFactory("business_hall", new NpcFactory() {
        	
        	@Override
        	public Building createNpc(IslandMap map, String name) {
        		return new BusinessHall(map, name);
        	}
        });
        
        res.registerFactory("pvp_stela", new NpcFactory() {
        	
        	@Override
        	public Building createNpc(IslandMap map, String name) {
        		return new StelaBuilding(map, name);
        	}
        });

        // The island becomes the layer's listener and also a hit target; the cast requires
        // IslandMap to implement Hittable.
        layer.setListener(res);
        layer.addHittable((Hittable) res);

        // Only a first launch unlocks region 1, loads the starting objects and charges the
        // start-up energy.
        if(isFirstLaunch) {
            regionMap.unlock(1);
            // The result read from config/map1_init.plist is cast to a map and handed to
            // IslandLoader.
            HashMap<String, Object> params = (HashMap<String, Object>) org.cocos2d.utils.g.a(new CheckedFileStream("config/map1_init.plist", 0).getStream());
            final IslandLoader loader = new IslandLoader(res, (HashMap<String, Object>) params);
            loader.loadIsland(false);

            // minus energy for first start
            energyState.spendEnergy(10);
            // Chest times are reset on the same energy state, after the first-launch charge of 10.
            energyState.resetChestTimes();
        }

        // The water chest is created on every call, first launch or not, at the fixed position
        // (550, 740).
        d waterChestPos = d.c(550, 740);

        WaterChest waterChest = new WaterChest(waterChestPos, layer, energyState);
        res.addWaterChest(waterChest);
        // The chest is both registered with the island and added to the touch layer.
        layer.addItemAt(waterChest, true);

        return res;
    }
}
