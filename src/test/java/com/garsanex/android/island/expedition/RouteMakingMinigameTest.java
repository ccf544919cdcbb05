package com.garsanex.android.island.expedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import java.util.HashMap;
import org.junit.Test;

public class RouteMakingMinigameTest {
    @Test
    public void theFinishIsNeverRolledOnTheStartRow() {
        // The windows pass the minigame's "options" map from the config; these are its keys.
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("maxKnees", 4);
        options.put("kneeProbability", 0.5);
        options.put("typeTransform", 0.2);

        // The rows are rolled at random; a finish on the start's row would come about once in six
        // grids, so three hundred grids show it.
        for (int i = 0; i < 300; i++) {
            RouteMakingMinigame minigame = new RouteMakingMinigame();
            minigame.configureWithOptions(options);
            assertNotEquals(minigame.getStart(), minigame.getFinish());
        }
    }

    @Test
    public void makingAGridPostsNoCompletion() {
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("maxKnees", 4);
        options.put("kneeProbability", 0.5);
        options.put("typeTransform", 1.0);
        // An array lets the observer count posts from inside the anonymous class.
        final int[] posts = {0};
        NotificationObserver observer = new NotificationObserver("minigame_completed") {
            public void onMessage(Object obj, Object data) { posts[0]++; }
        };
        // The default center is shared, so the observer is taken off again before the check.
        NotificationCenter.defaultCenter().addObserver(observer);
        // With every free cell a fork, about one scramble in five comes out solved.
        for (int i = 0; i < 100; i++)
            new RouteMakingMinigame().configureWithOptions(options);
        NotificationCenter.defaultCenter().removeObserver(observer);
        assertEquals(0, posts[0]);
    }

    @Test
    public void aCrossRaisedOnceMoreStaysACross() {
        RouteMakingCell cell = new RouteMakingCell(0, 0, RouteMakingCell.CELL_TYPE_CROSS);
        cell.incType();
        // A cross is not wrapped round to another type when raised.
        assertEquals(RouteMakingCell.CELL_TYPE_CROSS, cell.getType());
    }
}
