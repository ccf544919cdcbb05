/*
 * Checks, under Robolectric, that ReceiptVerifier.verify answers ReceiptStatus.InternalError for a
 * minimal order JSON with a signature.
 */
package com.a.cheat;

import static org.junit.Assert.assertEquals;

import com.a.cheat.result.ReceiptStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiptVerifierTest {

    @Test
    public void withoutTheMainTrackingSdkAReceiptIsNeverValid() {
        assertEquals(ReceiptStatus.InternalError, ReceiptVerifier.verify("{\"orderId\":\"1\"}", "signature", ""));
    }
}
