/*
 * Saves a string-keyed map to an app-private file with Java object serialization and reads it
 * back. Saving opens the file in private mode, replacing its contents, and passes the stream to
 * the writer. Loading opens the file and passes the stream to the reader. The path-based methods
 * return false or null on failure instead of throwing.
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

public class SaveHelpers {

    public static boolean saveDictToPath(Context context, HashMap<String, Object> dict, String path)
    {
        try {
            // If any value is not serializable, writeObject throws an IOException and the method
            // returns false.
            writeDictToFos(dict, context.openFileOutput(path, Context.MODE_PRIVATE));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void writeDictToFos(HashMap<String, Object> dict, FileOutputStream fos) throws IOException
    {
        ObjectOutputStream os;
        os = new ObjectOutputStream(fos);
        os.writeObject(dict);
        // Closing the object stream also closes the file stream passed in.
        os.close();
    }

    public static HashMap<String, Object> readSaveDictFromPath(Context context, String path)
    {
        try {
            return readSaveDictFromFis(context.openFileInput(path));
        } catch (FileNotFoundException e) {
            // A missing file returns null like any other failure, but is logged only when the path
            // is non-null.
            if (path != null)
                Log.v("readSaveDictFromPath", "file not found: " + path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static HashMap<String, Object> readSaveDictFromFis(FileInputStream fis)
    {
        HashMap<String, Object> retDict = null;

        ObjectInputStream is;
        try {
            is = new ObjectInputStream(fis);
            // The cast is unchecked. If a close call then fails, the map that was already read is
            // still returned.
            retDict = (HashMap<String, Object>)is.readObject();
            is.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();

        }

        return retDict;
    }

}
