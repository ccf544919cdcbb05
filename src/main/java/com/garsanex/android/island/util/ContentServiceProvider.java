/*
 * Serves game content from the APK's assets and keeps the APK expansion zip opened at
 * construction. getImage decodes an asset opened through getInputStream, and getList lists asset
 * folders.
 */
package com.garsanex.android.island.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.garsanex.android.island.services.ContentService;

import java.io.IOException;
import java.io.InputStream;

public class ContentServiceProvider implements ContentService {
    Context mContext;
    ZipResourceFile _expansionFile;

    public ContentServiceProvider(Context context) {
        mContext = context;
        try {
            // Passes 288 as both the main and patch versions. On failure the stack trace is
            // printed and getExpansionFile returns null.
            _expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, 288, 288);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Bitmap getImage(String imageName) {
        return getImage(imageName, null);
    }

    @Override
    public Bitmap getImage(String imageName, BitmapFactory.Options opts) {
        // Returns null when the asset cannot be opened. opts may be null for default decoding,
        // which is what the one-argument overload passes.
        InputStream inp = null;
        try {
            inp = getInputStream(imageName);
        } catch (IOException e) {
            Log.e("ContentServiceProvider", "Can't resolve inputStream of file: " + imageName);
        }
        return (inp != null) ? BitmapFactory.decodeStream(inp, null, opts) : null;
    }

    @Override
    public InputStream getInputStream(String fileName) throws IOException {
        return mContext.getAssets().open(fileName);
    }

    @Override
    public String[] getList(String path) throws IOException {
        return mContext.getAssets().list(path);
    }

    @Override
    public String getFilePath(String imageName) {
        // No file system paths are provided: this returns an empty string and getRootPath returns
        // null.
        return "";
    }

    @Override
    public String getRootPath() {
        return null;
    }

    @Override
    public ZipResourceFile getExpansionFile() {
        return _expansionFile;
    }
}
