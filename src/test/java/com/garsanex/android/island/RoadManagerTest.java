/*
 * Tests road building and removal on a LogicMap built the way the map factories build one. The
 * static helpers are shared with the other map tests. fake makes interface stubs from name/answer
 * pairs. newMap registers every service the map uses in the service locator, puts the cell and
 * road sprite frames into the shared frame cache, and builds the map over a graphics node.
 * mapState gives the map a wallet that always accepts payment.
 */
package com.garsanex.android.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsanex.android.island.graphics.GraphicsManager;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapRegions;
import com.garsanex.android.island.services.ConfigService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.MapObjectInfoService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.state.MapState;
import com.garsanex.android.island.util.ContentServiceProvider;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoadManagerTest {
    /** Answers by method name; anything else gets its type's zero. */
    static <T> T fake(Class<T> type, Object... answers) {
        // Answers come as name, value pairs, so an odd count of answers would fail on answers[i +
        // 1]. Overloads that share a name all get the same answer.
        HashMap<String, Object> byName = new HashMap<String, Object>();
        for (int i = 0; i < answers.length; i += 2)
            byName.put((String) answers[i], answers[i + 1]);
        // The proxy implements just the one interface passed in, so type has to be an interface.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (byName.containsKey(m.getName())) return byName.get(m.getName());
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == char.class) return (char) 0;
            if (r == long.class) return (Object) 0L;
            if (r == float.class) return (Object) 0f;
            if (r == double.class) return (Object) 0d;
            // Here int gets a boxed 0. Void and object return types fall through to null.
            if (r.isPrimitive() && r != void.class) return (Object) 0;
            return null;
        }));
    }

    /** A size-by-size map whose cells are all unlocked ground, built as the map factories build one. */
    static LogicMap newMap(int size) {
        // Every region reports itself unlocked, with region type 1 and region char 1.
        return newMap(size, fake(MapRegions.class, "regionIsUnlocked", true, "getRegionType", 1, "regionTypeAt", 1, "regionAt", (char) 1));
    }

    public static LogicMap newMap(int size, MapRegions regions) {
        IslandActivity activity = Robolectric.buildActivity(IslandActivity.class).get();
        ServiceLocator.register(new ContentServiceProvider(activity));
        GraphicsManager graphics = new GraphicsManager(activity);
        ServiceLocator.register(graphics);
        // The config answers "personGroups" with an empty list and null for any other name.
        ServiceLocator.register((ConfigService) name -> name.equals("personGroups") ? new ArrayList<Object>() : null);
        ServiceLocator.register(fake(GameService.class));
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("size", 1);
        // Any "info" lookup returns the same one-entry description, with size 1.
        ServiceLocator.register(fake(MapObjectInfoService.class, "info", info));
        ServiceLocator.register(regions);
        StaticInfo.instance();
        // The atlases are not in the tree: the cells' frames are given here as the atlas plists would.
        ArrayList<String> frames = new ArrayList<String>();
        frames.add("redcell.png");
        frames.add("greencell.png");
        // This adds sixteen road frames, from road00.png to road15.png. The %02d pads single
        // digits, so 7 becomes road07.png.
        for (int i = 0; i < 16; i++)
            frames.add(String.format("road%02d.png", i));
        for (String name : frames)
            CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrame(
                    new CCSpriteFrame(null, CGRect.make(0, 0, 64, 32), CGPoint.zero(), CGSize.make(64, 32), false), name);
        com.garsanex.android.island.Map graphicsMap = new com.garsanex.android.island.Map();
        // The graphics map is registered under "map" and also handed to the LogicMap, and the
        // finished logic map goes into the locator last.
        graphics.registerNode("map", graphicsMap);
        LogicMap map = new LogicMap(size, size, mapState(), regions, graphicsMap, 0, new int[] {0});
        ServiceLocator.register(map);
        return map;
    }

    static MapState mapState() {
        // Money can always be applied, the balance stays 0, and level-ups pay nothing.
        return new MapState() {
            public void applyMoney1(long delta) {}
            public boolean canApplyMoney1(long delta) { return true; }
            public long getMoney1() { return 0; }
            public long levelUpMoney1(int newLevel) { return 0; }
        };
    }

    @Test
    public void initialRoadOfTheMapEndsOnTheMapAsJoinedRoadCells() {
        LogicMap map = newMap(20);
        RoadManager roads = map.getRoadManager();

        // The cells from y 2 to 6 make 5 road cells; the cell beside them at (3, 4) must stay
        // empty.
        roads.addRoad(map.buildPathFrom(2, 2, 2, 6));

        assertEquals(5, roads.allCells().size());
        for (int y = 2; y <= 6; y++)
            assertTrue(map.isRoadAt(2, y));
        assertFalse(map.isRoadAt(3, 4));
    }

    @Test
    public void rejectingTheLastSegmentKeepsTheSegmentsBefore() {
        LogicMap map = newMap(20);
        RoadManager roads = map.getRoadManager();
        // The ghost road first gets one cell, applied as its own segment, and then a second
        // segment from (5, 5) to (9, 5).
        roads.ghostRoadAddCoord(new CellCoord(5, 5));
        roads.ghostRoadApplyLast();
        roads.ghostRoadAddPath(map.buildPathFrom(5, 5, 9, 5));

        // Rejecting the last segment leaves the first cell, so the ghost road can still be built.
        // A full reject clears it and leaves nothing on the map at (5, 5).
        roads.ghostRoadRejectLast();
        assertTrue(roads.ghostRoadCanBuild());

        roads.ghostRoadReject();
        assertFalse(roads.ghostRoadCanBuild());
        assertNull(map.objectAt(5, 5));
    }

    @Test
    public void onceTheMapHasMoreThanThreeRoadsANewRoadMustTouchOne() {
        LogicMap map = newMap(20);
        RoadManager roads = map.getRoadManager();
        // This road has 4 cells, which is more than three, so any later ghost road has to touch
        // it.
        roads.addRoad(map.buildPathFrom(1, 1, 1, 4));

        roads.ghostRoadAddPath(map.buildPathFrom(10, 10, 10, 12));
        assertFalse(roads.ghostRoadCanBuild());
        roads.ghostRoadReject();

        // This segment starts at (1, 4), the end cell of the existing road, so it connects.
        roads.ghostRoadAddPath(map.buildPathFrom(1, 4, 4, 4));
        assertTrue(roads.ghostRoadCanBuild());
    }

    @Test
    public void removedRoadCellsLeaveTheMap() {
        LogicMap map = newMap(20);
        RoadManager roads = map.getRoadManager();
        // The road covers the 4 cells from x 3 to 6. Removing (4, 3) leaves 3.
        roads.addRoad(map.buildPathFrom(3, 3, 6, 3));
        ArrayList<RoadCell> one = new ArrayList<RoadCell>();
        one.add((RoadCell) map.objectAt(4, 3));

        roads.removeRoadCells(one);

        assertNull(map.objectAt(4, 3));
        assertEquals(3, roads.allCells().size());
    }

    @Test
    public void everyRoadCanBeRemovedByPassingTheRoadList() {
        LogicMap map = newMap(20);
        RoadManager roads = map.getRoadManager();
        roads.addRoad(map.buildPathFrom(3, 3, 6, 3));

        // The manager's own cell list is passed in, so removal has to cope with its argument being
        // the list it empties.
        roads.removeRoadCells(roads.allCells());

        assertEquals(0, roads.allCells().size());
        assertNull(map.objectAt(4, 3));
    }
}
