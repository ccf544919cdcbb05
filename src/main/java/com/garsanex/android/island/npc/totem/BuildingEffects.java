/*
 * Tracks placed totems and works out how their ring-shaped areas affect other buildings on the
 * map. The constructor subscribes five EventBus listeners for building built, upgrade, placement
 * cancel, placement confirm and building cancel events. These listeners run the totem's unlock
 * actions through the game controller, clear the shared TotemAuraManager preview and remove tagged
 * children from the map layer. Effect sums come in two forms: one over saved map records through
 * getTotemAreas and isInsideArea, and one over registered Building objects through shiftStartTime
 * and findNeighbors. Both forms count only totems in state 3 and add values whose name and source
 * match.
 */
package com.garsanex.android.island.npc.totem;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.building.TotemAreas;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.building2.QuestGroup;
import com.garsanex.android.island.building2.RegionInfo;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.h.f;
import org.cocos2d.m.d;
import org.cocos2d.m.i;
import org.cocos2d.m.j;

public class BuildingEffects {
	
	/**
	 * Looked up once at construction; every listener except the upgrade one removes this layer's
	 * children tagged 264 after handling its event, whatever the payload.
	 */
	f mapLayer = ServiceLocator.getResourceLoader().getLayer("map");
	
	private IslandMap island;
	/**
	 * Totems registered through addBuilding; getBuildingEffectSum scans only this list, so a totem
	 * never added here contributes no effect there.
	 */
	private ArrayList<Building> buildings = new ArrayList<Building>();
	
	/**
	 * Holds the listeners built in the constructor, slot 0 to 4 in the order they are registered.
	 */
	EventListener[] listeners = new EventListener[5];
	
	/**
	 * Aura preview state shared by the listeners; each handler that discards a totem preview calls
	 * removeAuraSprites and then clearActiveTotems on it.
	 */
	TotemAuraManager placement = new TotemAuraManager();
			
	public BuildingEffects(IslandMap island) {
		super();
		this.island = island;
		
		// Built event: for a TotemAreas payload, unlock actions run first and the aura preview is
		// dropped afterwards.
		listeners[0] = new EventListener("NotifyBuildingBuilt"){
			@Override
			public void onEvent(Object sender, Object data) {
				if (data instanceof Building) {
					Building b = (Building)data;
					if (b instanceof TotemAreas) {
						applyTotemUnlocks(b);
						placement.removeAuraSprites();
						placement.clearActiveTotems();
					}
				}
				mapLayer.removeAllChildrenByTag(264, true);
			}
		};
		EventBus.getInstance().addListener(listeners[0]);
		
		//Обновление уровня
		listeners[1] = new EventListener("NotifyBuildingUpgrade"){
			@Override
			public void onEvent(Object sender, Object data) {
				// Any Building is passed on, because applyTotemUnlocks itself skips buildings that
				// are not totems.
				if (data instanceof Building) {
					Building b = (Building)data;
					applyTotemUnlocks(b);
				}
			}
		};
		EventBus.getInstance().addListener(listeners[1]);
		
		//Отмена размещения тотема
		listeners[2] = new EventListener("ActionPlaceCancel"){
			@Override
			public void onEvent(Object sender, Object data) {
				// Only a TotemAreas payload clears aura state; other payloads still get the tagged
				// children removed below.
				if (data instanceof TotemAreas) {
					placement.removeAuraSprites();
					placement.clearActiveTotems();
				}
				mapLayer.removeAllChildrenByTag(264, true);
			}
		};
		EventBus.getInstance().addListener(listeners[2]);
		
		//Подтверждение размещения тотема
		listeners[3] = new EventListener("ActionPlaceOk"){
			@Override
			public void onEvent(Object sender, Object data) {
				// The preview is cleared before the confirmed totem's unlock actions run.
				if (data instanceof TotemAreas) {
					TotemAreas tt = (TotemAreas) data;
					placement.removeAuraSprites();
					placement.clearActiveTotems();
					applyTotemUnlocks((Building)tt);
				}
				mapLayer.removeAllChildrenByTag(264, true);
			}
		};
		EventBus.getInstance().addListener(listeners[3]);
		// The cancel payload is either the totem itself or a map carrying the building under
		// "building"; any other payload only clears the tagged children.
		listeners[4] = new EventListener("NotifyCancelBuilding") {
			@Override
			public void onEvent(Object sender, Object data) {
				if (data instanceof TotemAreas) {
					placement.removeAuraSprites();
					placement.clearActiveTotems();
				}
				else if (data instanceof HashMap) {
					HashMap<String, Object> hm = (HashMap<String, Object>) data;
					if (hm.containsKey("building")) {
						// The value under "building" is cast to Building, so a sender using the
						// map form must put a Building there.
						Building b = (Building) hm.get("building");
						if (b.isTotem()) {
							placement.removeAuraSprites();
							placement.clearActiveTotems();
						}
					}
				}
				mapLayer.removeAllChildrenByTag(264, true);
			}
		};
		EventBus.getInstance().addListener(listeners[4]);
	}
	
	/**
	 * Gathers the distinct region titles of the totem's current-level area groups, then calls
	 * stopStaff for "totem_electricity" and findRandomSpawnPoint for "totem_staff_reduction".
	 * Non-totems are ignored, and the cast assumes isTotem is true only for TotemAreas instances.
	 */
	public void applyTotemUnlocks(Building b) {
		if (b.isTotem()) {
			ArrayList<QuestGroup> areas = ((TotemAreas) b).shiftStartTime(b.getUpgradeLevel());
			ArrayList<String> effects = new ArrayList<String>();
			Iterator<QuestGroup> it = areas.iterator();
			while(it.hasNext()) {
				QuestGroup hm = it.next();
				Iterator<RegionInfo> it2 = hm.regions.iterator();
				while(it2.hasNext()) {
					String s = it2.next().title;
					// Titles are de-duplicated, so two groups both listing totem_electricity still
					// lead to a single stopStaff call.
					if (!effects.contains(s))
						effects.add(s);
				}
			}
			
			Iterator<String> it3 = effects.iterator();
			while(it3.hasNext()) {
				String s = it3.next();
				if(s.equals("totem_electricity"))
					ServiceLocator.getGameController().stopStaff();
				if(s.equals("totem_staff_reduction"))
					ServiceLocator.getGameController().findRandomSpawnPoint();
			}
		}
	}
	
	public void addBuilding(TotemAreas b) {
		buildings.add(b);
	}
	
	/**
	 * Unregisters the totem and repeats only the totem_electricity action; totem_staff_reduction
	 * has no matching step here.
	 */
	public void removeBuilding(TotemAreas b) {
		buildings.remove(b);
		ArrayList<QuestGroup> areas = b.shiftStartTime(b.getUpgradeLevel());
		ArrayList<String> effects = new ArrayList<String>();
		
		Iterator<QuestGroup> it = areas.iterator();
		while(it.hasNext()) {
			QuestGroup hm = it.next();
			Iterator<RegionInfo> it2 = hm.regions.iterator();
			while(it2.hasNext()) {
				String s = it2.next().title;
				if (!effects.contains(s))
					effects.add(s);
			}
		}
		
		Iterator<String> it3 = effects.iterator();
		while(it3.hasNext()) {
			String s = it3.next();
			if(s.equals("totem_electricity"))
				ServiceLocator.getGameController().stopStaff();
		}
	}
	
	/**
	 * Sums the values of area effects whose param equals effectName and whose type equals
	 * effectSource. Only saved totem records in state 3 count, and only when the building's origin
	 * tile lies in that area's ring. A building whose catalog entry has a "totem" key gets 0.
	 */
	public float getAreaEffectSum(HashMap<String, Object> bld, ArrayList<HashMap<String, Object>> totemsState, String effectName, String effectSource) {
		float res = 0;
		if(!ServiceLocator.getKeyValueStore().getEntry((String)bld.get("name")).containsKey("totem")){
			for (HashMap<String, Object> hm : totemsState) {
				int state = CommonUtils.toInt(hm.get("state"));
				if (state != 3) continue;

				String totemName = (String)hm.get("name");
				int upgradelevel = CommonUtils.toInt(hm.get("upgradelevel"));
				ArrayList<HashMap<String, Object>> areas = getTotemAreas(totemName, upgradelevel);
				int innerRadius = 0; // if no inner radius specified - this means start from the totem
				for (int i = 0; i < areas.size(); i++) {
					HashMap<String, Object> area = areas.get(i);
					int radius = CommonUtils.toInt(area.get("radius"));
					// Each area's ring starts at the previous area's radius, so areas listed with
					// radii 2 then 5 give rings (0,2] and (2,5].
					if (i != 0) {
						innerRadius = CommonUtils.toInt(areas.get(i - 1).get("radius"));
					}
					// now we can check if the observed building is affected
					if (!isInsideArea(bld, totemName, hm, innerRadius, radius)) {
						continue;	
					}					
					

					// Every effect entry must carry param, type and value; several matching
					// entries in one area add up.
					ArrayList<HashMap<String, Object>> effects = (ArrayList<HashMap<String, Object>>) area.get("effects");
					for (HashMap<String, Object> effect : effects) {
						String param = (String) effect.get("param");
						String type = (String) effect.get("type");
						float value = CommonUtils.toFloat(effect.get("value"));
						if (param.equals(effectName) && type.equals(effectSource)) {
							res += value;
						}
					}
				}
			}		
		}
		
		return res;
	}
	
	/**
	 * Object-based counterpart of getAreaEffectSum: for each registered totem in state 3, adds the
	 * scale of each region whose title equals effectName and whose iconName equals effectSource,
	 * whenever b lies in that group's ring. Totems themselves always get 0.
	 */
	public float getBuildingEffectSum(Building b, String effectName, String effectSource) {
		float res = 0;
		if(!b.isTotem()){	
			for (Building totem: buildings) {
				int state = totem.getState();
				if (state != 3) continue;
				
				ArrayList<QuestGroup> qg = ((TotemAreas)totem).shiftStartTime(totem.getUpgradeLevel());
				
				// Groups are walked last to first; this does not change the sum, because each
				// group is tested only against its own ring.
				for (int ii = qg.size() - 1; ii >= 0; ii--) {
					QuestGroup hm = qg.get(ii);
		
					int innerRadiusCur = 0;
					if (ii != 0) {
						// Group ii covers distances from group ii-1's radiusOut up to its own, so
						// with radii 2 and 4 a building at distance 3 counts only for the second
						// group; group 0 starts at the center.
						innerRadiusCur = qg.get(ii - 1).radiusOut;						
					}
					// The ring's tiles are scanned again for every group of every totem.
					ArrayList<Building> innerBuildings = findNeighbors(innerRadiusCur, hm.radiusOut, totem);
					if (innerBuildings.contains(b)) {
						for (RegionInfo ri: hm.regions) {
							String param = ri.title;
							String type = ri.iconName;
							float value = ri.scale;
							if (param.equals(effectName) && type.equals(effectSource)) {
								res += value;
							}
						}
					}
				}
			}
		}
		
		return res;
	}

	public void tintBuilding(Building b, j color) {
		b.sprite.a(i.a(color.a, color.b, color.c));
	}
	
	public void resetBuildingTint(Building b) {
		// Resets by passing 255 for each of the three components.
		b.sprite.a(i.a(255, 255, 255));
	}
	
	public int getTotemSize(String str) {
		// Reads the "size" field of the named catalog entry, which isInsideArea uses to move from
		// the totem's origin to its center.
		HashMap<String, Object> hm = ServiceLocator.getKeyValueStore().getEntry(str);
		return CommonUtils.toInt(hm.get("size"));
	}
	
	/**
	 * The test uses the ring between the inner and outer radius around the totem's center, matched
	 * against the building's origin tile only.
	 */
	public boolean isInsideArea(HashMap<String, Object> bld, String totemName, HashMap<String, Object> totem,
				int innerRadius, int outerRadius) {
		int totemX = CommonUtils.toInt(totem.get("x"));
		int totemY = CommonUtils.toInt(totem.get("y"));
		
		int totemSize = this.getTotemSize(totemName);
		
		int bldX = CommonUtils.toInt(bld.get("x"));
		int bldY = CommonUtils.toInt(bld.get("y"));
		
		d totemCenter = d.a(totemX + 0.5f * totemSize, totemY + 0.5f * totemSize);
		
		// The scan covers a square of side about twice the outer radius around the center; the
		// upper bounds are exclusive.
		int maxXX = (int)Math.floor(totemCenter.a - outerRadius);
		int maxX = (int)Math.ceil(totemCenter.a + outerRadius);
		int maxYY = (int)Math.floor(totemCenter.b - outerRadius);
		int maxY = (int)Math.ceil(totemCenter.b + outerRadius);
		
		float rxxOut = outerRadius * outerRadius;
		float rxxIn = innerRadius * innerRadius;
				
		for (int i = maxXX; i < maxX; ++i) {
			for (int j = maxYY; j < maxY; ++j) {
				// Only the tile equal to the building's x,y is tested, and a building outside the
				// square returns false. Example: a totem at (10,10) with size 2 has center
				// (11,11); a building at (13,11) gives dx 2.5, dy 0.5 and rr 6.5, which is inside
				// radius 3 (9) and beyond radius 2 (4).
				if ((bldX == i) && (bldY == j)) {
					float dx = i + 0.5f - totemCenter.a;
					float dy = j + 0.5f - totemCenter.b;
					float rr = dx * dx + dy * dy;
					return ((rr <= rxxOut) && (rr > rxxIn));
				}
			}
		}
		return (false);
	}
	
	// Buildings lying within the outer radius but not within the inner radius
	public ArrayList<Building> findNeighbors(int innerRadius, int outerRadius, Building artefact) {
	    ArrayList<Building> res = new ArrayList<Building>();
	    ArrayList<Building> inner = new ArrayList<Building>();
	    
	    // The center is the origin tile plus half the footprint, so origin (4,6) with size 3 gives
	    // (5.5,7.5).
	    d artefactCenter = d.a(artefact.getTilePosition().a + 0.5f * artefact.getSize(), artefact.getTilePosition().b + 0.5f * artefact.getSize());
	    	    
	    int maxXX = (int)Math.floor(artefactCenter.a - outerRadius);
		int maxX = (int)Math.ceil(artefactCenter.a + outerRadius);
		int maxYY = (int)Math.floor(artefactCenter.b - outerRadius);
		int maxY = (int)Math.ceil(artefactCenter.b + outerRadius);
	    
		float rxxOut = outerRadius * outerRadius;
        float rxxIn = innerRadius * innerRadius;
	    
	    for (int i = maxXX; i < maxX; ++i) {
	        for (int j = maxYY; j < maxY; ++j) {
	        	
	        	d p = d.c(i + 0.5f, j + 0.5f);
	        	d vec = d.c(p, artefactCenter);
	        	float rr = d.c(vec);
	        	
	            // A multi-tile building is found on several tiles, so the contains checks keep
	            // each building at most once in each list.
	            IslandObject obj = ServiceLocator.getMapController().getTileAt(i, j);
	            if (obj instanceof Building) {
	                Building b = (Building)obj;
	                if ((rr <= rxxIn) && (!inner.contains(b))) {
	                    inner.add(b);
	                }
	                if ((rr <= rxxOut) && (!res.contains(b))) {
	                    res.add(b);
	                }
	            }
	            
	        }
	    }
	    
	    // A building with any tile center within the inner radius is removed from the result, even
	    // when its other tiles lie in the ring.
	    for (Building b: inner) {
	    	res.remove(b);
	    }
	    return(res);
	}
	
	/**
	 * Returns the field itself, so callers that change it change what getBuildingEffectSum scans.
	 */
	public ArrayList<Building> getBuildings() {
		return(this.buildings);
	}
	
	/**
	 * Keeps the catalog areas whose upgrade_level minus one equals state, so upgrade_level 1
	 * matches state 0. An entry without a "totem" key yields an empty list. getAreaEffectSum
	 * passes an upgrade level as state.
	 */
	public static ArrayList<HashMap<String, Object>> getTotemAreas(String totemName, int state) {
		ArrayList<HashMap<String, Object>> areas = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> hm = ServiceLocator.getKeyValueStore().getEntry(totemName);
		if(hm.containsKey("totem")) {
			HashMap<String, Object> totem = (HashMap<String, Object>)hm.get("totem");
			areas = (ArrayList<HashMap<String, Object>>) totem.get("areas");
			ArrayList<HashMap<String, Object>> newAreas = new ArrayList<HashMap<String, Object>>();
			for (HashMap<String, Object> area : areas) {
				int upgradeLevel = CommonUtils.toInt(area.get("upgrade_level")) - 1;
				if (upgradeLevel == state)
					newAreas.add(area);
			}
			areas = newAreas;
		}
		return areas;
	}

	public TotemAuraManager getPlacement() {
		return placement;
	}
}
