/*
 * Checks how the resource manager applies counts, using two hand-made resource descriptions: one
 * capped at 5 and one infinite. It also checks that a ticket registered with the social manager is
 * not sent again straight away when the reply carries no ticket id.
 */
package com.garsanex.android.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;

import org.cocos2d.nodes.CCDirector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
    /**
     * Each test gets a new manager, built after StaticInfo holds the descriptions below.
     */
    private ResourceManager manager;

    // The resource descriptions come from an encrypted config that has no key here, so the
    // test puts two descriptions where StaticInfo keeps them.
    @Before
    public void describeResources() {
        // The app activity is set on the director before any resource code runs.
        CCDirector.theApp = Robolectric.buildActivity(IslandActivity.class).get();
        HashMap<String, Object> magnet = new HashMap<String, Object>();
        magnet.put("type", "invent");
        magnet.put("max_count", 5);
        HashMap<String, Object> pass = new HashMap<String, Object>();
        pass.put("type", "invent");
        pass.put("infinite", true);
        HashMap<String, Object> desc = new HashMap<String, Object>();
        desc.put("magnet", magnet);
        desc.put("pass", pass);
        HashMap<String, Object> resources = new HashMap<String, Object>();
        resources.put("desc", desc);
        // This replaces StaticInfo's resource table outright. "magnet" is capped at 5 by
        // max_count, and "pass" is marked infinite.
        StaticInfo.instance()._resources = resources;
        manager = new ResourceManager();
    }

    @Test
    public void appliedResourceChangesTheCountWithinItsCap() {
        // With 3 magnets, spending 3 lands on 0 and is allowed, while spending 4 would go to -1
        // and is refused. Adding 8 gives 11, which the cap cuts to 5. Taking 5 then leaves 0, and
        // at 0 the name drops out of getResNames.
        manager.applyResource("magnet", 3);
        assertTrue(manager.canApplyResource("magnet", -3));
        assertFalse(manager.canApplyResource("magnet", -4));

        manager.applyResource("magnet", 8);
        assertEquals(5, manager.resourceCount("magnet"));

        manager.applyResource("magnet", -5);
        assertFalse(manager.getResNames().contains("magnet"));
    }

    @Test
    public void infiniteResourceStaysAtOneAndCannotBeSpent() {
        // An infinite resource reads as 1 whatever is added, and spending does not lower it.
        manager.applyResource("pass", 4);
        assertEquals(1, manager.resourceCount("pass"));
        manager.applyResource("pass", -1);
        assertEquals(1, manager.resourceCount("pass"));
    }

    @Test
    public void ticketTheServerLeftUnnumberedIsNotSentAgainAtOnce() {
        // A one-element array lets the anonymous class count calls from inside its method.
        final int[] sent = {0};
        ServiceLocator.register(new IslandSocialManager() {
            @Override
            public void registerTickets(ArrayList<HashMap<String, Object>> tickets, SocialManager.SocialDelegate delegate) {
                // The reply carries no ticket id; answering only a few times bounds a resend loop.
                if (++sent[0] < 5)
                    delegate.onSuccess(new ArrayList<HashMap<String, Object>>());
            }
        });

        manager.addTicket("lotto_ticket", "order-1");

        // One call means the empty reply from the first registration did not trigger a second one
        // at once.
        assertEquals(1, sent[0]);
    }
}
