/*
 * Runs a cipher's final step over a registry string and stores the Base64 result in registry slot
 * 0.
 */
package com.elravo.crypto;

import javax.crypto.Cipher;

public class CipherFinalizeStep extends CryptoStep {

    @Override
    protected Integer getKey() {
        return 87;
    }

    @Override
    public void execute() {
        // Any exception is swallowed, leaving slot 0 unchanged.
        try {
            // Slots 2 and 4 must already hold a Cipher and a String.
            byte[] decryptData = ((Cipher) StepRegistry.values[2]).doFinal(((String) StepRegistry.values[4]).getBytes());
            StepRegistry.values[0] = new String(org.apache.commons.codec.binary.Base64.encodeBase64(decryptData));
        } catch (Exception ignored) {
        }
    }
}
