/*
 * Persists string properties in a private shared-preferences file named "default", with a second
 * store reached through Signer and keyed by the FzUDID. getProperty and getProperty2 each read
 * their own store first. On a miss, each moves any value found in the other store into its own and
 * clears it there, so a key ends up in whichever store last read it. Serializable objects are
 * saved as letter-encoded strings under an "object_" key prefix.
 */
package com.elravo.fzmobile.helpers;

import android.content.Context;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzUDID_manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class IoHelper {

    private final static Logger logger = Logger.getLogger("IOHelper");

    private static String SHARED_PREFERENCES_NAME = "default";
    private static String OBJECT_PREFERENCES_PREFIX = "object_";

    public static synchronized void setProperty(final Context context, final String key, final String value) {
        // commit writes synchronously. Being synchronized on the class, this method never runs at
        // the same time as setProperty2 or removeProperty.
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
               .edit()
               .putString(key, value)
               .commit();
    }

    public static synchronized void setProperty2(final Context context, final String name, final String value) {
        try {
            // If the UDID is not ready, the write moves to a new thread that waits for it through
            // DeviceInfo.getFzUdid, so the value may not be stored yet when this method returns.
            new Signer().setStoredValue(FzUDID_manager.getFzUDID(), name, value, context);
        } catch (FzNotReadyException e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new Signer().setStoredValue(DeviceInfo.getFzUdid(), name, value, context);
                }
            }).start();
        }
    }

    public static String getProperty(final Context context, final String key, final String defValue) {
        String sharedSetting = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, null);
        // Signer is consulted only on a miss and only if the UDID is ready; a FzNotReadyException
        // falls through to defValue.
        if (sharedSetting == null){
            try {
                String fhSetting = new Signer().getStoredValue(FzUDID_manager.getFzUDID(), key, null, context);
                if (fhSetting != null){
                    // Copies the value into shared preferences and clears the Signer copy, so
                    // later reads are answered from preferences.
                    setProperty(context, key, fhSetting);
                    setProperty2(context, key, null);
                    return fhSetting;
                }
            } catch (FzNotReadyException e) { }
        }
        return (sharedSetting != null ? sharedSetting : defValue);
    }

    public static String getProperty2(final Context context, final String key, final String defValue) {
        // Unlike getProperty, this waits for the UDID, so it can block the caller.
        String fhValue = new Signer().getStoredValue(DeviceInfo.getFzUdid(), key, null, context);
        if (fhValue == null){
            String sharedValue = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, null);
            if (sharedValue != null){
                setProperty2(context, key, sharedValue);
                // Mirrors getProperty's move in the other direction: the preferences copy is
                // cleared after it is written to Signer.
                setProperty(context, key, null);
                return sharedValue;
            }
        }
        return fhValue != null ? fhValue : defValue;
    }

    public static synchronized void removeProperty(final Context context, final String key) {
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(key)
                .commit();
    }

    // Fail-safe object conversion to string
    public static void saveObject(final Context context, final String key, final Serializable object) {
        try{
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
            objectStream.writeObject(object);
            objectStream.close();
            byte[] objectData = byteStream.toByteArray();

            StringBuffer objectString = new StringBuffer();
            for (int i = 0; i < objectData.length; i++){
                // Turns each byte into two letters from 'a' to 'p', high nibble first: 0x3C gives
                // "dm", and -1 (0xFF) gives "pp" because the mask drops the sign bits left by the
                // shift.
                objectString.append((char)(((objectData[i] >> 4) & 0xf) + (int)'a'));
                objectString.append((char)((objectData[i] & 0xf) + (int)'a'));
            }

            setProperty(context, OBJECT_PREFERENCES_PREFIX + key, objectString.toString());
        } catch (IOException e) {
            // Serialization failures are only logged; the object is not saved and the caller gets
            // no exception.
            logger.log(Level.SEVERE, "Unable to save object", e);
        }
    }


    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T loadObject(final Context context, final String key) throws IOException, ClassNotFoundException {
        String objectString = getProperty(context, OBJECT_PREFERENCES_PREFIX + key, null);
        // A missing or empty entry is reported as FileNotFoundException, so callers can tell
        // absence apart from corrupt data.
        if (objectString == null || objectString.equals("")) {
            throw new FileNotFoundException("Object " + key + " not found");
        }

        try {
            byte[] objectData = new byte[objectString.length() / 2];
            for (int i = 0; i < objectString.length(); i+=2) {
                // Reverses saveObject: for "pp", 15<<4 is 240, which casts to byte -16, and adding
                // 15 gives -1, restoring 0xFF. The string must have even length and use only
                // letters 'a' to 'p'.
                objectData[i / 2] = (byte) (((int)objectString.charAt(i) - (int)'a') << 4);
                objectData[i / 2] += ((int)objectString.charAt(i+1) - (int)'a');
            }

            ByteArrayInputStream byteStream = new ByteArrayInputStream(objectData);
            ObjectInputStream objectStream = new ObjectInputStream(byteStream);
            // The cast is unchecked, so a stored object of another type fails only where the
            // caller uses it as T.
            T object = (T) objectStream.readObject();
            objectStream.close();
            return object;

        } catch (IOException e) {
            logger.log(Level.SEVERE, "Unable to load object", e);
            throw e;
        } catch (ClassNotFoundException e) {
            logger.log(Level.SEVERE, "Unable to load object", e);
            throw e;
        }
    }

    public static void removeObject(final Context context, final String key) {
        // Uses the same prefix as saveObject, so only the object entry is removed and a plain
        // property with the same key stays.
        removeProperty(context, OBJECT_PREFERENCES_PREFIX + key);
    }
}
