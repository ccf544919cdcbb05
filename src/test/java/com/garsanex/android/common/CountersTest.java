/*
 * Checks that GameCounters loads saved counters whose names hold "%@" under names without it. It
 * also checks that addValue adds and that maxValue keeps the larger value.
 */
package com.garsanex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;
import org.junit.Test;

public class CountersTest {
    @Test
    public void savedCountersLoadUnderTheirNewNamesAndKeepCounting() {
        HashMap<String, Object> saved = new HashMap<String, Object>();
        // Should load as "count_now_fish". The 7L beside it checks that a long value is accepted
        // too.
        saved.put("count_now_%@fish", 5);
        saved.put("count_total_fish", 7L);
        Counters counters = GameCounters.instance();
        counters.loadFromDictionary(saved);

        assertEquals(5, counters.valueForCounter("count_now_fish"));
        assertFalse(counters.dictionary().containsKey("count_now_%@fish"));

        // 7 + 2 = 9, maxValue(3) leaves 9, and maxValue(12) on a counter that isn't there yet
        // gives 12.
        counters.addValue(2, "count_total_fish");
        counters.maxValue(3, "count_total_fish");
        counters.maxValue(12, "count_best_fish");
        assertEquals(9, counters.valueForCounter("count_total_fish"));
        assertEquals(12, counters.valueForCounter("count_best_fish"));
    }
}
