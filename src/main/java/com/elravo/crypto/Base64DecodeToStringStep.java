/*
 * Registered under key 85, replaces the String in shared slot 0 with the Base64 text of its MD5
 * digest, so slot 0 still holds a String.
 */
package com.elravo.crypto;

public class Base64DecodeToStringStep extends CryptoStep {

    @Override
    protected Integer getKey() {
        return 85;
    }

    @Override
    public void execute() {
        byte[] decodeData = org.apache.commons.codec.digest.DigestUtils.md5((String) StepRegistry.values[0]);
        // The 16-byte digest encodes to 24 Base64 characters, the last two being padding.
        StepRegistry.values[0] = new String(org.apache.commons.codec.binary.Base64.encodeBase64(decodeData));
    }
}
