package com.elravo.fzmobile.fzsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignerTest {

    @Test
    public void hiddenStepsAreNotAvailableSoNothingIsSignedOrDecoded() {
        List<KeyValuePair> params = new ArrayList<KeyValuePair>();
        params.add(new KeyValuePair("udid", "abc"));
        Signer signer = new Signer();

        // Each call falls back: no hash, a reported store failure, and the given default on
        // reading.
        assertNull(signer.getHash(params, "secret"));
        assertFalse(signer.setStoredValue("file", "key", "value", RuntimeEnvironment.getApplication()));
        assertEquals("default", signer.getStoredValue("file", "key", "default", RuntimeEnvironment.getApplication()));
    }
}
