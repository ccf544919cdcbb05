package com.elravo.crypto;

/**
 * The hidden string table is not part of this tree: nothing is decoded.
 */
public final class StringDecoder {

    /**
     * Always throws, so no caller ever gets a decoded string.
     */
    public static String decode(String encoded) {
        throw new UnsupportedOperationException("crypto string table not available");
    }
}
