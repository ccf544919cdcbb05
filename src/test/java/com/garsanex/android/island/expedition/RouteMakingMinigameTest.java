package com.garsanex.android.island.expedition;

import static org.junit.Assert.assertNotEquals;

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
}
