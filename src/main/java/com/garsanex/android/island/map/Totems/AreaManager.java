/*
 * Draws a totem's area rings on the shared "map" node and tints the buildings that fall inside
 * them. showArea builds one CircleSprite for each area of the totem's current upgrade level and
 * adds it to the map. updateAreaPosition then moves those rings to the totem's centre, works out
 * which buildings each ring band affects, recolours them through TotemSystem, and redraws partial
 * circles for every registered totem. mCircleSprites and mBuildings hold the rings and tinted
 * buildings between calls, so updateAreaPosition needs showArea to have run first; hideAll and
 * hideHighlight undo each kind of state.
 */
package com.garsanex.android.island.map.Totems;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.buildings.TotemRadiusBuilding;
import com.garsanex.android.island.geom.Circle;
import com.garsanex.android.island.graphics.CircleSprite;
import com.garsanex.android.island.graphics.PartCircle;
import com.garsanex.android.island.map.AreaInfo;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.EffectInfo;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor4B;

public class AreaManager
{
    /**
     * Tag carried by full ring sprites; partial circles use 265, so each kind can be removed from
     * the map node by tag on its own.
     */
    public final static int CIRCLE_TAG = 264;
    private ArrayList<CircleSprite> mCircleSprites = new ArrayList<>();
    /**
     * Looked up once at construction; showArea and showPartArea fetch the node again before
     * adding, while hideAll and updateAreaPosition use whatever was last stored here.
     */
    CCNode mapNode = ServiceLocator.getGraphicsService().getNode("map");
    /**
     * Buildings currently tinted by updateAreaPosition, kept without duplicates so they can be
     * reset to white later.
     */
    private ArrayList<Building> mBuildings = new ArrayList<>();

    /**
     * Rebuilds the ring list from the areas of the totem's current upgrade level, one sprite per
     * area in list order, without adding any of them to the map.
     */
    private void createCircles(TotemRadiusBuilding totem) {
        ArrayList<AreaInfo> info = totem.mAreasInfo.get(totem.upgradeLevel());
        hideAll();
        mCircleSprites.clear();
        for (AreaInfo i : info) {
            int radius = i.mRadius;
            // The colour is a comma-separated "r,g,b,a" string, e.g. "255,0,0,128" gives
            // ccColor4B(255,0,0,128); fewer than four parts throws ArrayIndexOutOfBoundsException.
            String[] strColor = i.mColor.split(",");
            int r = AndroidHelpers.getIntValue(strColor[0]);
            int g = AndroidHelpers.getIntValue(strColor[1]);
            int b = AndroidHelpers.getIntValue(strColor[2]);
            int a = AndroidHelpers.getIntValue(strColor[3]);
            ccColor4B color = new ccColor4B(r, g, b, a);
            CircleSprite sprite = new CircleSprite(radius, color);
            sprite.setPosition(totem.center());
            sprite.setAnchorPoint(0.5f, 0.5f);
            // Opacity is fixed at 220 whatever alpha the colour string holds.
            sprite.setOpacity(220);
            sprite.setTag(CIRCLE_TAG);
            // These effects are read back in updateAreaPosition to decide which buildings this
            // ring tints.
            sprite.setEffectInfo(i.mEffect);
            mCircleSprites.add(sprite);
        }
    }

    public void showArea(TotemRadiusBuilding totem) {
        // The old rings must leave the map before createCircles clears mCircleSprites, or they
        // could no longer be found for removal.
        hideAll();
        createCircles(totem);
        for (CircleSprite sprite : mCircleSprites) {
            mapNode = ServiceLocator.getGraphicsService().getNode("map");
            // Z-order 5, the same as the partial circles.
            mapNode.addChild(sprite, 5);
        }
    }


    public void showPartArea(TotemRadiusBuilding totem, Circle partCircle, Circle fullCircle, ccColor4B color) {
        PartCircle sprite = new PartCircle(partCircle, fullCircle, color);
        sprite.setAnchorPoint(0.5f, 0.5f);
        sprite.setTag(265);
        sprite.setOpacity(220);
        sprite.setPosition(totem.center());
        mapNode = ServiceLocator.getGraphicsService().getNode("map");
        mapNode.addChild(sprite, 5);
    }

    // highlight of connection buildings
    public void updateAreaPosition(TotemRadiusBuilding totem) {
        // Partial circles from the previous call are cleared first, because the loop at the end
        // redraws all of them.
        mapNode.removeAllChildrenByTag(265, true);
        ArrayList<Building> buildingsToHighlight = new ArrayList<>();
        HashMap<Long, CircleSprite> buildingPrioritet = new HashMap<>();
        TotemSystem totemSystem = ServiceLocator.getMap().getTotemSystem();
        // Rings are walked from the last index down; each covers the band between the previous
        // entry's radius and its own, e.g. radii 3 and 6 give bands 0–3 and 3–6.
        for (int i = mCircleSprites.size() - 1; i >= 0; i--) {
            CircleSprite sprite = mCircleSprites.get(i);
            sprite.setPosition(totem.center());
            int r1 = 0;
            if (i != 0) {
                CircleSprite previous = mCircleSprites.get(i - 1);
                r1 = previous.mRadius;
            }
            ArrayList<Building> buildings = totemSystem.getBuildingInRadius(r1, sprite.mRadius, totem);
            for (Building b : buildings) {
                for (EffectInfo info : sprite.getEffectInfo()) {
                    String param = info.mParam;
                    if (param.equals("totem_electricity")) {
                        int buildingEnergy = b.energy();
                        // An electricity ring tints only buildings with positive energy.
                        if (buildingEnergy > 0) {
                            buildingsToHighlight.add(b);
                            // When a building already has a ring, the one with the smaller radius
                            // wins and its colour is reapplied, so an overlap ends up tinted by
                            // the smallest matching ring.
                            if (buildingPrioritet.containsKey(b.getUniq())) {
                                CircleSprite previousSprite = buildingPrioritet.get(b.getUniq());
                                if (sprite.mRadius < previousSprite.mRadius) {
                                    buildingPrioritet.put(b.getUniq(), sprite);
                                    totemSystem.showHighlight(b, sprite.mColor);
                                }
                            } else {
                                buildingPrioritet.put(b.getUniq(), sprite);
                                totemSystem.showHighlight(b, sprite.mColor);
                            }
                        }
                    }
                    if (param.equals(TotemSystem.TOTEM_STAFF_REDUCTION)) {
                        int buildingStaff = b.staff();
                        // A staff-reduction ring tints only buildings whose staff value is
                        // negative.
                        if (buildingStaff < 0) {
                            buildingsToHighlight.add(b);
                            if (buildingPrioritet.containsKey(b.getUniq())) {
                                CircleSprite previousSprite = buildingPrioritet.get(b.getUniq());
                                if (sprite.mRadius < previousSprite.mRadius) {
                                    buildingPrioritet.put(b.getUniq(), sprite);
                                    totemSystem.showHighlight(b, sprite.mColor);
                                }
                            } else {
                                buildingPrioritet.put(b.getUniq(), sprite);
                                totemSystem.showHighlight(b, sprite.mColor);
                            }
                        }
                    }
                }
            }
        }
        // mBuildings is reconciled with this pass: new buildings are added once, and any tinted
        // before but not now is reset through hideHighlight.
        for (Building b : buildingsToHighlight) {
            if (!mBuildings.contains(b)) {
                mBuildings.add(b);
            }
        }
        ArrayList<Building> hideBuildings = new ArrayList<>();
        for (Building b : mBuildings) {
            if (!buildingsToHighlight.contains(b)) {
                hideBuildings.add(b);
            }
        }
        for (Building hide : hideBuildings) {
            mBuildings.remove(hide);
            totemSystem.hideHighlight(hide);
        }
        // Draws a partial circle at every registered totem, the moved one included, for each area
        // of that totem's level. offset is the moved totem's centre relative to the other's, e.g.
        // centres (10,10) and (4,6) give (6,4).
        ArrayList<Building> totems = totemSystem.totems();
        for (Building b : totems) {
            // The cast requires every entry of totems() to be a TotemRadiusBuilding, which
            // addTotem enforces by its parameter type.
            TotemRadiusBuilding totemB = (TotemRadiusBuilding)b;
            ArrayList<AreaInfo> info = totemB.getAreaInfo(totemB.upgradeLevel());
            for (AreaInfo areaInfo : info) {
                String[] strColor = areaInfo.mColor.split(",");
                int r = AndroidHelpers.getIntValue(strColor[0]);
                int g = AndroidHelpers.getIntValue(strColor[1]);
                int bl = AndroidHelpers.getIntValue(strColor[2]);
                int a = AndroidHelpers.getIntValue(strColor[3]);

                CGPoint offset = CGPoint.ccp(
                        totem.simpleCenter().x - totemB.simpleCenter().x,
                        totem.simpleCenter().y - totemB.simpleCenter().y);
                Circle fullCircle = new Circle(offset, totem.maxRadius());
                Circle partCircle = new Circle(CGPoint.ccp(0,0), areaInfo.mRadius);
                showPartArea(totemB, fullCircle, partCircle, ccColor4B.ccc4(r,g,bl,a));
            }
        }
    }

    /**
     * Takes the current rings and every partial circle off the map but leaves mCircleSprites
     * filled, so updateAreaPosition still sees the last rings.
     */
    public void hideAll() {
        for (CircleSprite sprite : mCircleSprites) {
            mapNode.removeChild(sprite, true);
        }
        mapNode.removeAllChildrenByTag(265, true);
    }

    /**
     * Resets every tinted building to white and forgets them all.
     */
    public void hideHighlight() {
        for (Building building : mBuildings) {
            TotemSystem totemSystem = ServiceLocator.getMap().getTotemSystem();
            totemSystem.hideHighlight(building);
        }
        mBuildings.clear();
    }
}
