/*
 * Gives access to packaged content by path: decoded bitmaps, directory listings, raw input
 * streams, resolved file paths and the expansion ZipResourceFile. getList and getInputStream
 * declare IOException, so callers must catch or propagate it.
 */
package com.garsanex.android.island.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;
import java.io.InputStream;

public interface ContentService {

    String getRootPath();
    Bitmap getImage(String path);
    Bitmap getImage(String path, BitmapFactory.Options options);
    String[] getList(String path) throws IOException;
    InputStream getInputStream(String path) throws IOException;
    ZipResourceFile getExpansionFile();

    String getFilePath(String path);
}
