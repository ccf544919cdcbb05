/*
 * Checks getBonusesForBuff for a buff marked isBonusDependsOnWeek: it picks one entry from the
 * bonuses list by the current marathon week. Week 0 gives the first entry and week 1 the second. A
 * proxy for ConfigService and GameService returns the one-buff table for every get. It returns the
 * week field for getMarathonWeek, reading it at call time, so changing the field changes the
 * answer.
 */
package com.garsanex.android.island;

import static org.junit.Assert.assertEquals;

import com.garsanex.android.island.services.ConfigService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuffsManagerTest {
    /**
     * Starts at 0, the first marathon week.
     */
    private int week;

    @Test
    public void aWeekDependentBuffGivesEachMarathonWeekItsOwnBonus() {
        HashMap<String, Object> buff = new HashMap<String, Object>();
        buff.put("bonuses", new ArrayList<Object>(Arrays.asList("increase_profit_on_week_1", "increase_profit_on_week_2")));
        buff.put("isBonusDependsOnWeek", true);
        final HashMap<String, Object> buffs = new HashMap<String, Object>();
        buffs.put("marathon_profit", buff);
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ConfigService.class, GameService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("get"))
                        return buffs;
                    if (method.getName().equals("getMarathonWeek"))
                        return week;
                    // Zero or false for primitive returns, since a proxy cannot return null for
                    // them; null otherwise.
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                }));

        assertEquals(Arrays.asList("increase_profit_on_week_1"), BuffsManager.getBonusesForBuff("marathon_profit"));
        // Week 1 moves the choice to the second bonus in the list.
        week = 1;
        assertEquals(Arrays.asList("increase_profit_on_week_2"), BuffsManager.getBonusesForBuff("marathon_profit"));
    }
}
