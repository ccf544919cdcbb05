/*
 * Registered under key 49, Base64-decodes the String in slot 3, runs it through the Cipher held in
 * slot 2, and stores the output bytes in slot 0.
 */
package com.elravo.crypto;

import javax.crypto.Cipher;

public class CipherDecryptStep extends CryptoStep {

    @Override
    protected Integer getKey() {
        return 49;
    }

    @Override
    public void execute() {
        // With no input text in slot 3 the step returns early and leaves slot 0 as it was.
        if (StepRegistry.values[3] == null)
            return;

        // Any exception is swallowed, so slot 0 then keeps its prior value.
        try {
            byte[] decryptData = ((Cipher) StepRegistry.values[2]).doFinal(org.apache.commons.codec.binary.Base64.decodeBase64(((String) StepRegistry.values[3]).getBytes()));
            StepRegistry.values[0] = decryptData;
        } catch (Exception ignored) {
        }
    }
}
