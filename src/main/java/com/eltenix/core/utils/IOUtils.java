/*
 * Saves and restores Java-serialized storage objects in the app's private files. loadStorage reads
 * the named file and returns a new instance instead when the file is absent, unreadable or holds
 * another type. saveStorage overwrites the file. Read and write failures are logged through
 * CoreLog rather than thrown; only a failure to build the new instance is thrown.
 */
package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.utils.log.CoreLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps the SDK's storages in the application's private files.
 */
public final class IOUtils {

    /**
     * The storage saved under the name; a new one when nothing (readable) is saved.
     */
    public static <T extends Serializable> T loadStorage(Context context, Class<T> clazz, String name) {
        File file = context.getFileStreamPath(name);
        if (file.exists()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                try {
                    Object result = in.readObject();
                    // A file holding an object of another class is ignored, and the code below
                    // builds a new instance instead.
                    if (clazz.isInstance(result)) {
                        return clazz.cast(result);
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                CoreLog.e("ElteNix", "Can't load " + name, e);
            }
        }
        try {
            // The class needs an accessible no-argument constructor; without one,
            // IllegalArgumentException is thrown even when no file existed.
            return clazz.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't create " + clazz, e);
        }
    }

    public static void saveStorage(Context context, Serializable storage, String name) {
        try {
            // MODE_PRIVATE replaces any earlier file of this name; a failed write is only logged,
            // so the caller cannot tell it failed.
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
            try {
                out.writeObject(storage);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            CoreLog.e("ElteNix", "Can't save " + name, e);
        }
    }
}
