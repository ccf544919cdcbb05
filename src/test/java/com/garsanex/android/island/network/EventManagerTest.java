/*
 * Tests EventManager by loading a save with one event, id 3, whose timeEnd and runTimeLeft vary,
 * then checking its status, end time and save. setUp gives each test a fresh manager registered in
 * ServiceLocator and a profile proxy reporting level 10. The last test builds a handler for event
 * 3 and expects its status change to show on this manager's event.
 */
package com.garsanex.android.island.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    private EventManager manager;

    @Before
    public void setUp() {
        // CCDirector.theApp is set to a set-up activity before LogManager is initialised with it.
        CCDirector.theApp = Robolectric.buildActivity(Activity.class).setup().get();
        LogManager.init(CCDirector.theApp);
        manager = new EventManager();
        ServiceLocator.register(manager);
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ProfileStateSevice.class},
                (proxy, method, args) -> method.getName().equals("getLevel") ? (Object) 10 : null));
    }

    /**
     * The event is saved with status 0. timeEnd is in seconds since the epoch and runTimeLeft in
     * seconds.
     */
    private void load(long timeEnd, long runTimeLeft) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("eventId", 3);
        event.put("type", "scantyEvent");
        event.put("timeEnd", timeEnd);
        event.put("runTimeLeft", runTimeLeft);
        event.put("status", 0);
        event.put("icon", "events/scanty.png");
        event.put("mIconUrl", "events/scanty.png");
        event.put("options", new HashMap<String, Object>());
        ArrayList<Object> events = new ArrayList<Object>();
        events.add(event);
        HashMap<String, Object> saved = new HashMap<String, Object>();
        saved.put("events", events);
        manager.load(saved);
    }

    @Test
    public void eventWhoseEndHasPassedExpiresAndLeavesTheSave() {
        // The event ended 10 s ago, so load is expected to mark it status 2 and save to drop it
        // from "events".
        load(System.currentTimeMillis() / 1000 - 10, 100);

        assertEquals(2, manager.event(3).status());
        assertTrue(((ArrayList<?>) manager.save().get("events")).isEmpty());
    }

    @Test
    public void clockSetBackDoesNotLengthenARunningEvent() {
        long now = System.currentTimeMillis() / 1000;
        // timeEnd is two hours ahead but only 600 seconds are left to run. The end is expected to
        // be cut back to now + 600, allowing two seconds of drift.
        load(now + 7200, 600);

        assertEquals(0, manager.event(3).status());
        long end = manager.event(3).timeEnd();
        assertTrue(end >= now + 600 && end <= now + 602);
    }

    @Test
    public void chestPursuitBossWithEqualHitPointBoundsNeedsExactlyThat() {
        HashMap<String, Object> boss = new HashMap<String, Object>();
        boss.put("hp_min", 3);
        boss.put("hp_max", 3);
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("points_id", "points");
        options.put("boss", boss);
        // With hp_min and hp_max both 3, the handler must need exactly 3 boss hits.
        assertEquals(3, new ChestPursuitEventHandler(3, options).getNeedBossHits());
    }

    @Test
    public void bestOfBestRebuiltWithEveryBuildingRejectedCompletes() {
        HashMap<String, Object> building = new HashMap<String, Object>();
        building.put("name", "castle");
        building.put("rejected", true);
        ArrayList<Object> buildings = new ArrayList<Object>();
        buildings.add(building);
        HashMap<String, Object> options = new HashMap<String, Object>();
        // Setup is made and the only building is rejected. setStatus(0) on a new handler for event
        // 3 is expected to move the loaded event to status 1.
        options.put("setupMade", true);
        options.put("buildings", buildings);
        load(System.currentTimeMillis() / 1000 + 7200, 600);
        new BestOfBestEventHandler(3, options).setStatus(0);

        assertEquals(1, manager.event(3).status());
    }
}
