/*
 * Registered under key 84, replaces the String in slot 0 of the shared values array with the bytes
 * of its MD5 digest.
 */
package com.elravo.crypto;

public class Base64DecodeStep extends CryptoStep {

    @Override
    protected Integer getKey() {
        return 84;
    }

    @Override
    public void execute() {
        byte[] decodeData = org.apache.commons.codec.digest.DigestUtils.md5((String) StepRegistry.values[0]);
        StepRegistry.values[0] = decodeData;
    }
}
