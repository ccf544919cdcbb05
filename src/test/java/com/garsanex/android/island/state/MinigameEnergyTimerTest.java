/*
 * Checks that loading MinigameEnergyTimer from a state whose mNextRefillTime is 0 applies no
 * energy. A ProfileStateSevice proxy adds every amount passed to applyMinigameEnergy into applied,
 * and answers other calls with false, 0, 0L or null according to the return type.
 */
package com.garsanex.android.island.state;

import static org.junit.Assert.assertEquals;

import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MinigameEnergyTimerTest {
    /**
     * JUnit makes a new test instance for each test, so this sum starts at 0.
     */
    private long applied;

    // A state saved while the timer was stopped holds refill time zero; loading it gives nothing.
    @Test
    public void loadingAStoppedTimerGivesNoEnergy() {
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ProfileStateSevice.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("applyMinigameEnergy"))
                        applied += (Long) args[0];
                    Class<?> type = method.getReturnType();
                    // Primitive return types get zero values because a null answer would throw
                    // when unboxed; other return types get null.
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                }));
        HashMap<String, Object> saved = new HashMap<String, Object>();
        saved.put("mNextRefillTime", 0L);

        new MinigameEnergyTimer().load(saved);

        assertEquals(0L, applied);
    }
}
