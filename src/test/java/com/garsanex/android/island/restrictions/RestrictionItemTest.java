/*
 * Checks that an event restriction marked inverse flips its answer with the game's special flags.
 * A GameService proxy answers specialFlags from the test's own flags field, so one RestrictionItem
 * is checked twice and only the flags change between the checks.
 */
package com.garsanex.android.island.restrictions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestrictionItemTest {
    /**
     * The proxy reads this field on every call, so setting it between the two checks changes what
     * specialFlags returns without registering a new service.
     */
    private int flags;

    // "Not during Halloween": passes on a plain day and fails while the Halloween flag is set.
    @Test
    public void invertedEventRestrictionPassesOnlyOutsideTheEvent() {
        // Only specialFlags gets an answer; every other GameService method returns null. The
        // (Object) cast boxes the int so both branches of the conditional share one type.
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{GameService.class},
                (proxy, method, args) -> method.getName().equals("specialFlags") ? (Object) flags : null));
        // The restriction takes its rule from this map: type and sub_type pick the event, and
        // inverse turns a pass into a fail and a fail into a pass.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", "event");
        params.put("sub_type", "halloween");
        params.put("inverse", true);
        RestrictionItem notHalloween = new RestrictionItem(params);

        flags = 0;
        assertTrue(notHalloween.check());
        flags = 1;
        assertFalse(notHalloween.check());
    }
}
