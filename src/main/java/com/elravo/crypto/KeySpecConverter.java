/*
 * Registered under key 21, rewraps the SecretKey in slot 0 as a SecretKeySpec built from its
 * encoded bytes and the algorithm name from StringDecoder.decode.
 */
package com.elravo.crypto;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class KeySpecConverter extends CryptoStep {

    @Override
    protected Integer getKey() {
        return 21;
    }

    @Override
    public void execute() {
        // If anything throws, slot 0 stays unchanged.
        try {
            StepRegistry.values[0] = new SecretKeySpec(((SecretKey) StepRegistry.values[0]).getEncoded(), StringDecoder.decode("Iio+"));
        } catch (Exception ignored) {
        }
    }
}
