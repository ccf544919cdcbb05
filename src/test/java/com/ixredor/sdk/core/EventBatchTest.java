/*
 * Checks that EventBatch counts queued events, finds them by short name and nests them in toJson
 * first by level, then under "events" by short name. A social connect event lands under "sc" and
 * payments under "rp", where payments with the same name share one object that lists each order in
 * its "entries" array.
 */
package com.ixredor.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.a.b.b.b.event.info.SocialConnectEvent;
import com.a.b.b.b.event.purchase.PaymentEvent;
import com.ixredor.sdk.model.types.LogEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBatchTest {

    @Test
    public void queuedEventsBuildTheRequestBodyByLevelAndShortName() throws Exception {
        EventBatch batch = new EventBatch(3);
        batch.addEvent(3, new SocialConnectEvent(LogEvent.FACEBOOK));
        batch.addEvent(3, new PaymentEvent("gems", "order-1", 0.99f, "USD"));
        batch.addEvent(3, new PaymentEvent("gems", "order-2", 1.99f, "USD"));

        assertEquals(3, batch.getEventCount());
        assertTrue(batch.containsEvent("sc"));

        // The level key is the string "3", matching the level given to each addEvent call.
        JSONObject events = batch.toJson().getJSONObject("3").getJSONObject("events");
        assertEquals("facebook", events.getJSONArray("sc").getJSONObject(0).getString("socialNetwork"));
        JSONArray payments = events.getJSONArray("rp");
        assertEquals("gems", payments.getJSONObject(0).getString("name"));
        // Both payments are named "gems", so they share the object at index 0 with two entries,
        // and order-2, added last, comes second.
        assertEquals(2, payments.getJSONObject(0).getJSONArray("entries").length());
        assertEquals("order-2", payments.getJSONObject(0).getJSONArray("entries").getJSONObject(1).getString("orderId"));
    }
}
