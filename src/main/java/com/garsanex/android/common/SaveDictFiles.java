/*
 * Writes a HashMap to an app-private file with Java serialization and reads it back, with no
 * checksum. saveDict returns false on IOException or NullPointerException. readDict returns null
 * when the file is missing or cannot be read, logging a missing file name.
 */
package com.garsanex.android.common;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class SaveDictFiles {

    public static boolean saveDict(Context context, HashMap<String, Object> dict, String fileName) {
        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            writeDict(dict, fos);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Closing the ObjectOutputStream also closes fos, so the caller's stream cannot be reused
     * afterwards.
     */
    public static void writeDict(HashMap<String, Object> dict, FileOutputStream fos) throws IOException {
        ObjectOutputStream os = new ObjectOutputStream(fos);
        os.writeObject(dict);
        os.close();
    }

    public static HashMap<String, Object> readDict(Context context, String fileName) {
        HashMap<String, Object> dict = null;
        try {
            FileInputStream fis = context.openFileInput(fileName);
            dict = readDictFromStream(fis);
        } catch (FileNotFoundException e) {
            if (fileName != null) {
                Log.v("readSaveDictFromPath", "file not found: " + fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dict;
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> readDictFromStream(FileInputStream fis) {
        HashMap<String, Object> dictFromFile = null;
        try {
            ObjectInputStream is = new ObjectInputStream(fis);
            dictFromFile = (HashMap<String, Object>)is.readObject();
            is.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dictFromFile;
    }

}
