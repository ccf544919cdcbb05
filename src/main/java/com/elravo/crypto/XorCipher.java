/*
 * XORs text bytes with a repeating key, either on raw text or on Base64-decoded input, and returns
 * the result as a String in the platform default charset.
 */
package com.elravo.crypto;

public class XorCipher {

    public static String xorWithKey(String message, String key) {
        byte[] messageBytes = message.getBytes();
        byte[] keyBytes = key.getBytes();

        return new String(xorBytes(messageBytes, keyBytes));
    }

    public static String decodeWithKey(String message, String key) {
        byte[] messageBytes = decodeBase64(message);
        byte[] keyBytes = key.getBytes();

        byte[] result = xorBytes(messageBytes, keyBytes);

        return new String(result);
    }

    private static byte[] decodeBase64(String message) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(message.getBytes());
    }

    private static byte[] xorBytes(byte[] messageBytes, byte[] keyBytes) {
        byte[] result = new byte[messageBytes.length];

        // The key repeats by index modulo its length: message bytes 0 to 4 with key "ab" use a, b,
        // a, b, a; an empty key makes the modulo throw ArithmeticException.
        for (int i = 0; i < messageBytes.length; i++) {
            result[i] = (byte) (messageBytes[i] ^ keyBytes[i % keyBytes.length]);
        }

        return result;
    }
}
