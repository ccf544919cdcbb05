/*
 * Returns the MD5 digest of a String or a byte array as 32 lowercase hex characters, or an empty
 * string if MD5 is not available.
 */
package com.garsanex.android.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util
{
    public static String md5(String s)
    {
      String digest = "";
      try {
        MessageDigest md;
        md = MessageDigest.getInstance("MD5");
        // getBytes uses the platform's default charset, so the digest of non-ASCII text depends on
        // that charset.
        md.update(s.getBytes());
        byte[] hash = md.digest(); 
        
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // Masking with 0xff turns a negative byte into 0 to 255: the byte -6 becomes 0xfa,
            // giving "fa", and 5 gives "5", which the loop pads to "05".
            String s2 = Integer.toHexString(0xff & hash[i]);
            while(s2.length() < 2 ) {
            	s2 = "0" + s2;
            }
            hexString.append(s2);
        }
        digest = hexString.toString();
      }
      catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }
      return digest;
    }
    
    /**
     * Uses the same hex encoding as the String overload, but hashes the bytes exactly as given,
     * with no charset conversion.
     */
    public static String md5(byte[] data)
    {
      String digest = "";
      try {
        MessageDigest md;
        md = MessageDigest.getInstance("MD5");
        md.update(data);
        byte[] hash = md.digest(); 
        
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            String s2 = Integer.toHexString(0xff & hash[i]);
            while(s2.length() < 2 ) {
            	s2 = "0" + s2;
            }
            hexString.append(s2);
        }
        digest = hexString.toString();
      }
      catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }
      return digest;
    }
}
