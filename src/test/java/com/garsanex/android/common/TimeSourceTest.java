/*
 * Checks TimeSource's saved form and its detection of a clock moved back, with plain JUnit.
 * savedTime builds the nested "time" dict that loadFromDictionary reads. The dict holds the real
 * clock at save time, the game time at that moment and a cheat total of zero. The tests show that
 * game time continues from the saved base by the real seconds passed since then: 1000 + 60 gives
 * 1060. A saved clock reading later than now counts as one cheat and posts the cheat notification.
 */
package com.garsanex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import org.junit.Test;

public class TimeSourceTest {
    private static HashMap<String, Object> savedTime(double baseSource) {
        HashMap<String, Object> time = new HashMap<String, Object>();
        time.put("timeBaseSource", baseSource);
        time.put("timeBaseValue", 1000.0);
        time.put("timeCheat", 0.0);
        HashMap<String, Object> root = new HashMap<String, Object>();
        root.put("time", time);
        return root;
    }

    @Test
    public void clockMovedBackSinceTheSaveCountsAsCheatAndIsPosted() {
        final int[] posted = {0};
        // Counts posts of the cheat notification on the shared default center; it is removed in
        // finally so it cannot outlive the test.
        NotificationObserver observer = new NotificationObserver(TimeSource.NOTIFICATION_TIMECHEAT_DETECTED) {
            public void onMessage(Object obj, Object data) { posted[0]++; }
        };
        NotificationCenter.defaultCenter().addObserver(observer);
        try {
            TimeSource source = new TimeSource();
            // The saved clock reading is an hour ahead of now, so the clock went back 3600 s; the
            // bound of 3500 leaves slack for that gap.
            source.loadFromDictionary(savedTime(TimeSource.getCurrentTime() + 3600));
            assertEquals(1, source.timeCheatsCount());
            assertTrue(source.timeCheat() > 3500);
            assertEquals(1, posted[0]);
        } finally {
            NotificationCenter.defaultCenter().removeObserver(observer);
        }
    }

    @Test
    public void savedTimeGoesOnFromItsBaseAndSurvivesSaveAndLoad() {
        TimeSource source = new TimeSource();
        source.loadFromDictionary(savedTime(TimeSource.getCurrentTime() - 60));
        assertEquals(0, source.timeCheatsCount());
        // 1000 saved plus 60 s elapsed gives 1060, with a tolerance of 2 s for time passing during
        // the test.
        assertEquals(1060, source.time(), 2);
        HashMap<String, Object> root = new HashMap<String, Object>();
        // The state is written into root under the same keys that loadFromDictionary reads, so the
        // second source resumes the same time.
        source.saveToDictionary(root);
        TimeSource loaded = new TimeSource();
        loaded.loadFromDictionary(root);
        assertEquals(source.time(), loaded.time(), 2);
    }
}
