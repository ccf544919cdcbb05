/*
 * Registered under key 79, turns the byte array in shared slot 0 into lowercase hex text, two
 * characters per byte.
 */
package com.elravo.crypto;

public class Base64EncodeStep extends CryptoStep {

    @Override
    protected Integer getKey() {
        return 79;
    }

    @Override
    public void execute() { // no check for null values.
        StepRegistry.values[0] = new String(org.apache.commons.codec.binary.Hex.encodeHex((byte[]) StepRegistry.values[0]));
    }
}
