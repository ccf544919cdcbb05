/*
 * Keeps the SDK's state in the app's private files, either as Java-serialized objects stored under
 * a tag (load, save) or as UTF-8 text (readFile, writeFile). Each method logs an IOException
 * through DebugLog instead of throwing it. load also catches every other exception from reading,
 * and when nothing usable is read it falls back to a new instance. readFile returns null when it
 * can't read.
 */
package com.ixredor.sdk.utils;

import android.content.Context;

import com.ixredor.sdk.utils.log.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.io.FileUtils;

/**
 * Keeps the SDK's state in the application's private files.
 */
public final class StorageUtils {
	private static final String TAG = StorageUtils.class.getSimpleName();

	/**
	 * Reads the object saved under the tag; a new one when nothing (readable) is saved.
	 */
	public static Object load(Context context, Class clazz, String tag) {
		// getFileStreamPath resolves the tag to the same private-files location that
		// openFileOutput in save writes to, so the tag works as a plain file name.
		File file = context.getFileStreamPath(tag);
		if (file.exists()) {
			ObjectInputStream in = null;
			try {
				in = new ObjectInputStream(new FileInputStream(file));
				Object result = in.readObject();
				// An object of another class saved under this tag is not returned. It falls
				// through to a new instance, so the caller's cast can't fail.
				if (clazz.isInstance(result)) {
					return result;
				}
			} catch (Exception e) {
				DebugLog.error(TAG, "Can't load " + tag, e);
			} finally {
				closeQuietly(in);
			}
		}
		// Reached when there is no file, the read failed or the class didn't match. clazz needs an
		// accessible no-argument constructor, or this throws IllegalArgumentException.
		try {
			return clazz.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't create " + clazz, e);
		}
	}

	public static void save(Context context, Serializable object, String tag) {
		// A null context or object does nothing, so the file saved earlier stays.
		if (context == null || object == null) {
			return;
		}
		ObjectOutputStream out = null;
		try {
			// MODE_PRIVATE replaces any earlier contents of the file.
			out = new ObjectOutputStream(context.openFileOutput(tag, Context.MODE_PRIVATE));
			out.writeObject(object);
		} catch (IOException e) {
			DebugLog.error(TAG, "Can't save " + tag, e);
		} finally {
			closeQuietly(out);
		}
	}

	public static String readFile(File file) {
		try {
			return FileUtils.readFileToString(file, "UTF-8");
		} catch (IOException e) {
			DebugLog.error(TAG, "Can't read " + file, e);
			// null stands for any read failure, a missing file included.
			return null;
		}
	}

	public static void writeFile(Context context, String name, String data) {
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(data.getBytes("UTF-8"));
		} catch (IOException e) {
			DebugLog.error(TAG, "Can't write " + name, e);
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * A null stream, left when opening failed, is skipped, and errors on close are ignored.
	 */
	private static void closeQuietly(java.io.Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ignored) {
		}
	}
}
