package com.elravo.crypto;

import javax.crypto.Cipher;

public class CipherDecryptStep extends CryptoStep {

    @Override
    protected Integer getKey() {
        return 49;
    }

    @Override
    public void execute() {
        if (StepRegistry.values[3] == null)
            return;

        try {
            byte[] decryptData = ((Cipher) StepRegistry.values[2]).doFinal(org.apache.a.a.a.a.a_2.b(((String) StepRegistry.values[3]).getBytes()));
            StepRegistry.values[0] = decryptData;
        } catch (Exception ignored) {
        }
    }
}
