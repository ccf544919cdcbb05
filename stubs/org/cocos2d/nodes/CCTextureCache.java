// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.nodes;

import java.io.InputStream;
import java.util.HashMap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.cocos2d.opengl.CCTexture2D;

/** Textures by asset path (or key): sized from the image file; null when the asset is missing. */
public class CCTextureCache {
    private static final CCTextureCache instance = new CCTextureCache();

    private final HashMap<String, CCTexture2D> textures = new HashMap<String, CCTexture2D>();

    public static CCTextureCache sharedTextureCache() {
        return instance;
    }

    public CCTexture2D addImage(String path) {
        if (path == null)
            return null;
        CCTexture2D tex = textures.get(path);
        if (tex != null)
            return tex;
        try {
            InputStream in = CCDirector.sharedDirector().getActivity().getAssets().open(path);
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Only the image bounds are read, so the texture keeps a size but no pixels,
                // unlike the engine, which loads the image into a GL texture.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, o);
                tex = new CCTexture2D(Math.max(0, o.outWidth), Math.max(0, o.outHeight));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
        textures.put(path, tex);
        return tex;
    }

    public CCTexture2D addImage(Bitmap image, String key) {
        CCTexture2D tex = key == null ? null : textures.get(key);
        if (tex != null)
            return tex;
        tex = new CCTexture2D(image.getWidth(), image.getHeight());
        if (key != null)
            textures.put(key, tex);
        return tex;
    }


}
