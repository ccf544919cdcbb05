/*
 * Decrypts the game's encrypted assets. init loads an X.509 RSA public key and an AES key. open
 * then finds "<name>.zip.aes" or "<name>.aes" and recovers 16 bytes of AES ciphertext from the
 * file's final 128-byte RSA block. It decrypts the rest with AES/CBC and returns the plain or
 * unzipped stream. The RSA step uses a JCE Cipher when a self-test passes and otherwise a raw
 * modPow with the public exponent, so init must run before open or decrypt.
 */
package com.garsanex.android.common;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.garsanex.android.island.services.ServiceLocator;

public class CryptoHelper
{
    private RSAPublicKey publicKey;
    private Cipher rsaCipher;
    private Cipher aesCipher;
    /**
     * Starts true; verifySignature is the only place that sets it.
     */
    private boolean signatureInvalid = true;
    // X.509-encoded RSA public key
    private static final byte[] publicKeyBytes = new byte [] { /* PUBLIC_KEY_PLACEHOLDER */ };
    /**
     * The same fixed IV is used for every asset decrypted by aesCipher.
     */
    private static final byte[] iv = new byte[] { 0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15 };
    private Context context;

    public static byte[] getPublicKeyBytes()
    {
        return publicKeyBytes;
    }

    public CryptoHelper(Context context){
        this.context = context;
    }

    public void init(byte[] publicKey, byte[] key1)
    {
        // Order matters: verifySignature needs publicKey, which is set by initRsa. A bad key or
        // cipher setup throws RuntimeException out of init.
        initRsa(publicKey);
        initAes(key1);

        verifySignature();
    }

    /**
     * Readiness tracks only the AES cipher; once initRsa has run, RSA work can always use the
     * modPow path even when rsaCipher is null.
     */
    public boolean isReady(){ return hasAesCipher();}
    public boolean isInitialized(){ return isReady(); }
    public InputStream openAESRSADecodedFile(String assetName){ return open(assetName); }
    public boolean testSignature(){ return !isSignatureInvalid(); }
    private boolean hasAesCipher(){ return aesCipher != null; }
    private boolean hasRsaCipher(){ return rsaCipher != null; }

    private void initRsa(byte[] publicKeyBytes)
    {
        try
        {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            publicKey = (RSAPublicKey)factory.generatePublic(spec);
        }catch(Exception e){
            throw new RuntimeException(e);
        }

        try
        {
            rsaCipher = Cipher.getInstance("RSA");
            rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // without a working RSA engine the raw BigInteger path is used instead
            if(Build.VERSION.SDK_INT <= 7 || !checkRsaEngine()){
                Log.w(getClass().getSimpleName(), "no valid rsa engine available!");
                rsaCipher = null;
            }
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs one 128-byte block through rsaCipher; any exception or a null result makes this false,
     * and rsaCipher is dropped.
     */
    private boolean checkRsaEngine() {
        boolean result = false;
        byte[] key1 = new byte [128];
        key1[0] = -127;

        try{
            byte[] temp = decryptWithRsaEngine(key1);
            result = temp != null;
        }catch (Exception e){
            e.printStackTrace();

        }
        return result;
    }

    public void initAes(byte[] aesKey)
    {
        try{
            aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secret = new SecretKeySpec(aesKey, "AES");
            aesCipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
        }catch(Exception e){
            throw new RuntimeException(e);
        }

    }

    /**
     * Returns count bytes read from offset start of the asset, or null for a null name; an
     * IOException becomes a RuntimeException.
     */
    private byte[] readBytes(String assetName, long start, int count)
    {
        if(assetName == null){
            return null;
        }
        byte[] result = null;
        try{
            InputStream stream = ServiceLocator.getContentService().getInputStream(assetName);
            stream.skip(start);
            result = new byte[count];

            stream.read(result);
        }catch (IOException e){
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * The size is what available() reports on a newly opened stream; a null name gives 0.
     */
    private long getAssetSize(String asset)
    {
        if(asset == null){
            return 0;
        }
        try{
            InputStream stream = ServiceLocator.getContentService().getInputStream(asset);
            return stream.available();
        }catch(IOException e){
            throw new RuntimeException(e);
        }
    }

    public byte[] decrypt(byte[] data){
        // Uses the engine only while rsaCipher survived initRsa's self-test.
        return hasRsaCipher() ? decryptWithRsaEngine(data) : decryptRaw(data);
    }

    public byte[] decryptWithRsaEngine(byte[] data)
    {
        try{
            return rsaCipher.doFinal(data);
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    public byte[] decryptRaw(byte[] data)
    {
        BigInteger positiveKey1 = new BigInteger(1, data);
        // work out the modulo pow: m**e mod n
        BigInteger e = positiveKey1.modPow(publicKey.getPublicExponent(), publicKey.getModulus());
        // toByteArray gives the minimal two's-complement form, which may carry an extra leading 0
        // or drop leading zeros. open uses only the last 16 bytes, which these length differences
        // do not change.
        byte[] decr = e.toByteArray();
        return decr;
    }

    public byte[] aesDecrypt(byte[] data){
        try{
            return aesCipher.doFinal(data);
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    private static class AssetLocation
    {
        public int length;
        public String path;
        public boolean zipped;
    }

    /**
     * The zipped name wins when its size is not 0. Otherwise the ".aes" name is tried with zipped
     * left false. When both are 0, length stays 0 and open decodes nothing.
     */
    private AssetLocation locateAsset(String assetName)
    {
        AssetLocation location = new AssetLocation();
        String path = assetName+".zip.aes";
        location.length = (int)getAssetSize(path);
        if(location.length != 0){
            location.path = path;
            location.zipped = true;
        }
        if(location.length == 0){
            location.path = assetName+".aes";
            location.length = (int)getAssetSize(location.path);
        }
        return location;
    }

    public InputStream open(String assetName)
    {
        long start = System.currentTimeMillis();
        Log.w(getClass().getSimpleName(), "decoding: "+assetName);
        InputStream result = null;

        AssetLocation location = locateAsset(assetName);

        // A file under 128 bytes cannot hold the RSA block, so open returns null for it.
        if(location.length >= 128){
            // Example with a length of 1040: bytes 0 to 927 (928 bytes, 58 AES blocks) are read
            // here. The RSA block is bytes 912 to 1039, and copyInto then replaces indexes 912 to
            // 927 of this buffer with the block's decoded last 16 bytes.
            byte[] trailer = readBytes(location.path, 0, location.length - 128 + 16);

            byte[] encodedKey = readBytes(location.path, location.length - 128, 128);

            encodedKey = decrypt(encodedKey);
            // Only the final 16 bytes of the decoded block are kept.
            byte[] trailer16 = getTrailer(encodedKey);

            copyInto(trailer, trailer16, location.length);

            byte[] content = aesDecrypt(trailer);

            if(content == null){
                Log.e(getClass().getSimpleName(), "failed to decode "+assetName);
            }else{
                long finished = System.currentTimeMillis();

                ByteArrayInputStream is = new ByteArrayInputStream(content);
                // For a zipped asset, the returned stream starts at the data of the archive's
                // first entry. An archive with no entry makes open return the byte stream itself.
                if(location.zipped){
                    ZipInputStream zipStream = new ZipInputStream(is);
                    result = zipStream;
                    ZipEntry ze = null;
                    try {
                        ze = zipStream.getNextEntry();
                    }catch(Exception e){
                        throw new RuntimeException(e);
                    }

                    if(ze == null){
                        result = is;
                    }
                }else{
                    result = is;
                }
                Log.v(getClass().getSimpleName(), ""+assetName+" decoded in: "+(finished - start)+"ms");
            }
        }

        return result;
    }

    private void copyInto(byte[] dst, byte[] src, int length)
    {
        // Writes from index length-128 to the end of dst, which in open is exactly 16 bytes, so
        // src must hold at least 16 bytes.
        for(int i = length - 128, j = 0; i < dst.length; i++, j++){
            dst[i] = src[j];
        }
    }

    private byte[] getTrailer(byte[] data)
    {
        // Returns null for null or for fewer than 16 bytes; otherwise it returns the last 16.
        if(data == null || data.length < 16) {
            return null;
        }
        return CommonUtils.copyByteRange(data, data.length - 16, data.length);
    }

    public boolean isSignatureInvalid() {
        return signatureInvalid;
    }

    /**
     * Checks 128 zero bytes, used as both data and signature, with SHA1withRSA under the public
     * key. signatureInvalid becomes false only when verify returns true; any exception leaves it
     * true.
     */
    private void verifySignature() {
        boolean result = true;
        try{
            byte[] toSign =  new byte [128];
            java.security.Signature sig = java.security.Signature.getInstance("SHA1withRSA");

            sig.initVerify(publicKey);
            sig.update(toSign);

            if(sig.verify(toSign)){
                result = false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        signatureInvalid = result;
    }
}
