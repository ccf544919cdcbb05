/*
 * Checks two parts of the signing code. A fresh Signer gives no hash and neither stores nor reads
 * a value. The finalize step takes its inputs from shared StepRegistry slots and writes its result
 * to slot 0. The second test writes those static slots directly, so it sets them back to null at
 * the end to keep later tests from seeing its values.
 */
package com.elravo.fzmobile.fzsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.elravo.crypto.CipherFinalizeStep;
import com.elravo.crypto.StepRegistry;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.NullCipher;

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

        assertNull(signer.getHash(params, "secret"));
        assertFalse(signer.setStoredValue("file", "key", "value", RuntimeEnvironment.getApplication()));
        // The default passed in comes back unchanged, which shows the read found nothing stored.
        assertEquals("default", signer.getStoredValue("file", "key", "default", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void theFinalizeStepPutsItsResultInTheOutputSlotAndKeepsTheCipher() {
        NullCipher cipher = new NullCipher();
        // Slot 2 holds the cipher and slot 4 the input text. NullCipher passes bytes through
        // unchanged, so the expected output reflects only how the step turns bytes into text.
        StepRegistry.values[2] = cipher;
        StepRegistry.values[4] = "abc";

        new CipherFinalizeStep().execute();

        assertEquals("YWJj", StepRegistry.values[0]);
        // The cipher slot still holds the same object, so the step reads that slot without
        // clearing it.
        assertSame(cipher, StepRegistry.values[2]);
        StepRegistry.values[0] = StepRegistry.values[2] = StepRegistry.values[4] = null;
    }
}
