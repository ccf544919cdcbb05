/*
 * Draws a totem's aura rings on the "map" layer, tints the buildings inside them that match a
 * ring's bonus, and overlays arc shapes where this totem's reach meets every totem's areas.
 * refresh rebuilds the rings for the totem's current upgrade level and must run before
 * updateAuras, which walks those rings. activeTotems remembers tinted buildings so the next update
 * can untint those no longer reached. Overlays carry tag 265 and are removed as one group.
 */
package com.garsanex.android.island.npc.totem;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.building.TotemAreas;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.QuestGroup;
import com.garsanex.android.island.building2.RegionInfo;
import com.garsanex.android.island.geometry.CircleIntersector;
import com.garsanex.android.island.render.ArcRingNode;
import com.garsanex.android.island.render.RingNode;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.f;
import org.cocos2d.m.d;
import org.cocos2d.m.j;

public class TotemAuraManager {
    /**
     * Expected in increasing radius order, since updateAuras takes each ring's inner edge from the
     * ring before it.
     */
    private ArrayList<RingNode> auraSprites = new ArrayList<RingNode>();
    /**
     * Looked up at construction; refresh and addAuraEffect fetch it again before adding children.
     */
    f mapLayer;
    /**
     * Holds the buildings this manager has tinted and must untint later.
     */
    private ArrayList<Building> activeTotems = new ArrayList<Building>();

    public TotemAuraManager() {
        mapLayer = ServiceLocator.getResourceLoader().getLayer("map");
    }


    private void rebuildAuras(TotemAreas totem) {
        ArrayList<QuestGroup> groups = totem.areas.get(totem.getUpgradeLevel());

        // Old rings leave the layer before the list is emptied; otherwise they would stay drawn
        // with no reference left to remove them.
        removeAuraSprites();

        auraSprites.clear();

        for (QuestGroup q : groups) {
            int _radius = q.radius;
            // Bounds are stored as "x,y,width,height"
            String[] rect = q.bounds.split(",");
            // Fewer than four comma-separated parts makes the indexing throw. Example:
            // "10,20,30,40" gives x 10, y 20, width 30, height 40.
            int _x = CommonUtils.toInt((Object) rect[0]);
            int _y = CommonUtils.toInt((Object) rect[1]);
            int _width = CommonUtils.toInt((Object) rect[2]);
            int _height = CommonUtils.toInt((Object) rect[3]);
            RingNode sprite = new RingNode(_radius, new j(_x, _y, _width, _height));
            sprite.setPosition(totem.getOrigPrice());
            sprite.setAnchorPoint(0.5F, 0.5F);
            sprite.a_(220);
            sprite.setTag(264);
            sprite.setColors(q.regions);
            auraSprites.add(sprite);
        }
    }

    public void refresh(TotemAreas totem) {
        removeAuraSprites();
        rebuildAuras(totem);
        // Rings only become visible here; rebuildAuras creates them without adding them to the
        // layer.
        for (RingNode s : auraSprites) {
            mapLayer = ServiceLocator.getResourceLoader().getLayer("map");
            mapLayer.addChild(s, 5);
        }
    }

    public void addAuraEffect(TotemAreas totem, CircleIntersector bc, CircleIntersector ic, j groupRect) {
        ArcRingNode arcRingSprite = new ArcRingNode(bc, ic, groupRect);
        arcRingSprite.setAnchorPoint(0.5f, 0.5f);
        // Tag 265 lets updateAuras and removeAuraSprites drop all overlays in one call.
        arcRingSprite.setTag(265);
        arcRingSprite.a_(220);
        arcRingSprite.setPosition(totem.getOrigPrice());
        mapLayer = ServiceLocator.getResourceLoader().getLayer("map");
        mapLayer.addChild(arcRingSprite, 5);
    }


    public void updateAuras(TotemAreas totem) {
        // Clears the last pass's overlays before new ones are added at the end.
        mapLayer.removeAllChildrenByTag(265, true);
        ArrayList<Building> reached = new ArrayList<Building>();
        HashMap<String, RingNode> colored = new HashMap<String, RingNode>();
        // Walk rings from outermost to innermost; a building keeps the tint of the smallest ring reaching it
        for (int i = auraSprites.size() - 1; i >= 0; i--) {
            RingNode ring = auraSprites.get(i);
            ring.setPosition(totem.getOrigPrice());
            // Ring 0's band starts at radius 0, and ring i's at the radius of ring i-1.
            int innerRadius = 0;
            if (i != 0)
                innerRadius = auraSprites.get(i - 1).radius;
            ArrayList<Building> inArea = ServiceLocator.getMapController().getTileLayer().getBuildingsInRing(innerRadius, ring.radius, totem);
            for (Building buildingInArea : inArea) {
                for (RegionInfo region : ring.getColors()) {
                    String color = region.title;
                    // A region applies only to buildings with positive energy use (electricity) or
                    // negative staff use (staff reduction); a matching building can enter reached
                    // more than once.
                    if (color.equals("totem_electricity") && buildingInArea.getEnergyUse() > 0) {
                        reached.add(buildingInArea);
                        // Example: with radii 3 and 6, a building found by the 6 ring gets its
                        // colour, then is retinted if the 3 ring also finds it, since 3 is less
                        // than 6.
                        if (colored.containsKey(buildingInArea.getUniqueId())) {
                            RingNode prevRing = colored.get(buildingInArea.getUniqueId());
                            if (ring.radius < prevRing.radius) {
                                colored.put(buildingInArea.getUniqueId(), ring);
                                ServiceLocator.getMapController().getTileLayer().tintBuilding(buildingInArea, ring.color);
                            }
                        } else {
                            colored.put(buildingInArea.getUniqueId(), ring);
                            ServiceLocator.getMapController().getTileLayer().tintBuilding(buildingInArea, ring.color);
                        }
                    }
                    if (color.equals("totem_staff_reduction") && buildingInArea.getStaffUse() < 0) {
                        reached.add(buildingInArea);
                        if (colored.containsKey(buildingInArea.getUniqueId())) {
                            RingNode prevRing = colored.get(buildingInArea.getUniqueId());
                            if (ring.radius < prevRing.radius) {
                                colored.put(buildingInArea.getUniqueId(), ring);
                                ServiceLocator.getMapController().getTileLayer().tintBuilding(buildingInArea, ring.color);
                            }
                        } else {
                            colored.put(buildingInArea.getUniqueId(), ring);
                            ServiceLocator.getMapController().getTileLayer().tintBuilding(buildingInArea, ring.color);
                        }
                    }
                }
            }
        }

        for (Building inAreaBuild : reached) {
            // The contains check keeps activeTotems free of duplicates even when reached has them.
            if (!activeTotems.contains(inAreaBuild)) {
                activeTotems.add(inAreaBuild);
            }
        }
        // Removals are gathered first and applied after the loop, since removing from activeTotems
        // while iterating it would throw ConcurrentModificationException.
        ArrayList<Building> needRemove = new ArrayList<Building>();
        for (Building activeTotem : activeTotems) {
            if (!reached.contains(activeTotem)) {
                needRemove.add(activeTotem);
            }

        }

        for (Building rBuild : needRemove) {
            activeTotems.remove(rBuild);
            ServiceLocator.getMapController().getTileLayer().untintBuilding(rBuild);
        }

        ArrayList<Building> totemAreaBuildings = ServiceLocator.getMapController().getTileLayer().getTotemBuildings();

        // Draw where this totem's range overlaps the areas of every totem on the map
        for (Building totm2 : totemAreaBuildings) {
            // Each entry must be a TotemAreas, or the cast throws ClassCastException.
            TotemAreas totem2 = (TotemAreas) totm2;
            ArrayList<QuestGroup> groups = totem2.shiftStartTime(totem2.getUpgradeLevel());
            for (QuestGroup q : groups) {
                String[] rect = q.bounds.split(",");
                int _x = CommonUtils.toInt((Object) rect[0]);
                int _y = CommonUtils.toInt((Object) rect[1]);
                int _width = CommonUtils.toInt((Object) rect[2]);
                int _height = CommonUtils.toInt((Object) rect[3]);
                // The offset is this totem's centre minus totem2's, so the big circle of radius
                // getMaxLevel2() is placed relative to totem2, while the small circle sits at zero
                // offset with the group's radius.
                d p = d.c(totem.getCenter().a - totem2.getCenter().a, totem.getCenter().b - totem2.getCenter().b);
                CircleIntersector bigCircle = new CircleIntersector(
                        p,
                        totem.getMaxLevel2()
                );
                CircleIntersector smallCircle = new CircleIntersector(d.c(0.0F, 0.0F), q.radius);
                j rect2 = j.a(_x, _y, _width, _height);
                addAuraEffect(totem2, bigCircle, smallCircle, rect2);
            }
        }
    }

    public void removeAuraSprites() {
        for (RingNode s : auraSprites) {
            // Removes the ring nodes held in the list; emptying the list is left to the caller.
            mapLayer.removeChild(s, true);
        }
        mapLayer.removeAllChildrenByTag(265, true);
    }

    public void clearActiveTotems() {
        // Untints every remembered building before the list is emptied, so no tint outlives it.
        for (Building inAreaBuild : activeTotems) {
            ServiceLocator.getMapController().getTileLayer().untintBuilding(inAreaBuild);
        }

        activeTotems.clear();

    }


}
