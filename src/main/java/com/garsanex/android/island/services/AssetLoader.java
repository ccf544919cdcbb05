/*
 * Declares named-asset access as a Bitmap, an InputStream or a child listing; the stream and the
 * listing may throw IOException.
 */
package com.garsanex.android.island.services;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

public interface AssetLoader {
    Bitmap loadBitmap(String assetName);

    InputStream openStream(String assetName) throws IOException;

    String[] listAssets(String parentPath) throws IOException;
}
