/*
 * Computes an MD5 digest of a string or a byte array and returns it as lowercase hex, two
 * characters per byte, so 32 characters. When the MD5 algorithm is unavailable the trace is
 * printed and an empty string is returned.
 */
package com.garsanex.android.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Checksum {
    public static String calcMD5Hash(String s)
    {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // String.getBytes() with no argument encodes in the platform default charset, so the
            // hash depends on that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255, e.g. -1 gives "ff". A
                // single digit such as "a" for 10 is padded to "0a" below.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String calcMD5Hash(byte[]bytes){
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bytes);
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
