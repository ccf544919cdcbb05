/*
 * Checks that ServerConfig built from a reply holding only "worker" takes that worker and falls
 * back to a count of 10 per request and an interval of 120000 ms, which is two minutes.
 */
package com.ixredor.sdk.core;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    @Test
    public void replyWithOnlyTheWorkerKeepsTheDefaultBatchSizeAndInterval() throws Exception {
        ServerConfig config = new ServerConfig(new JSONObject("{\"worker\":\"w\"}"));

        assertEquals("w", config.getWorker());
        assertEquals(10, config.getCountForRequest());
        assertEquals(120000L, config.getTimeForRequestMillis());
    }
}
