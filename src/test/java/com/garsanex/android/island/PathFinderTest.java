/*
 * Checks path finding over roads laid on a 20-cell test map built by RoadManagerTest.newMap. A
 * walker path must follow joined road cells and find nothing across a gap. A path from a
 * building's entry must end at that entry.
 */
package com.garsanex.android.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.garsanex.android.island.map.LogicMap;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathFinderTest {
    @Test
    public void walkerPathBetweenTwoRoadCellsRunsAlongTheRoadFromStartToEnd() {
        // The two segments join into an L shape: 7 cells down x = 2 from y 2 to 8, then 5 cells
        // along y = 8 from x 3 to 7. That makes 12 cells, which the path below must cover from end
        // to end.
        LogicMap map = RoadManagerTest.newMap(20);
        map.getRoadManager().addRoad(map.buildPathFrom(2, 2, 2, 8));
        map.getRoadManager().addRoad(map.buildPathFrom(3, 8, 7, 8));

        RoadPath path = map.findPathFromCoord(2, 2, 7, 8, 1);

        assertNotNull(path);
        assertEquals(12, path.getCoords().size());
        assertEquals(2, path.getCoords().get(0).x);
        assertEquals(2, path.getCoords().get(0).y);
        assertEquals(7, path.getCoords().get(11).x);
        assertEquals(8, path.getCoords().get(11).y);
    }

    @Test
    public void walkersFindNoPathAcrossAGapInTheRoad() {
        LogicMap map = RoadManagerTest.newMap(20);
        map.getRoadManager().addRoad(map.buildPathFrom(2, 2, 2, 4));
        // Cell (2, 5) is left empty, so the two roads never touch and no path joins them.
        map.getRoadManager().addRoad(map.buildPathFrom(2, 6, 2, 8));

        assertNull(map.findPathFromCoord(2, 2, 2, 8, 1));
    }

    @Test
    public void roadToABuildingEndsAtItsEntryAndKeepsOffItsSquare() {
        LogicMap map = RoadManagerTest.newMap(20);
        // The road runs down x = 10. The only entry is at (6, 4).
        map.getRoadManager().addRoad(map.buildPathFrom(10, 2, 10, 12));
        ArrayList<CellCoord> entries = new ArrayList<CellCoord>();
        entries.add(new CellCoord(6, 4));

        RoadPath path = map.getPathFinder().findPathToRoadFrom(entries, 4, 4, 2);

        assertNotNull(path);
        CellCoord first = path.getCoords().get(0);
        CellCoord last = path.getCoords().get(path.getCoords().size() - 1);
        assertEquals(10, first.x);
        assertEquals(6, last.x);
        assertEquals(4, last.y);
        // Five cells is the straight run along y = 4 from x = 10 on the road to x = 6 at the
        // entry.
        assertEquals(5, path.getCoords().size());
    }
}
