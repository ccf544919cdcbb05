// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.opengl;

import android.graphics.Bitmap;

import org.cocos2d.types.CGSize;

/** A texture as data: its pixel size. Nothing is uploaded to GL. */
public class CCTexture2D {
    private static Bitmap.Config defaultAlphaPixelFormat = Bitmap.Config.ARGB_8888;

    private int width, height;
    private String text;

    public CCTexture2D() {
    }

    public CCTexture2D(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static void setDefaultAlphaPixelFormat(Bitmap.Config format) {
        defaultAlphaPixelFormat = format;
    }

    /** A texture holding a line of text: sized from the font size. */
    public void initWithText(String text, String fontName, float fontSize) {
        this.text = text;
        // Estimated, unlike the engine: ten characters at size 20 give 120 by 24.
        width = (int) Math.ceil(text.length() * fontSize * 0.6f);
        height = (int) Math.ceil(fontSize * 1.2f);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public CGSize getContentSize() {
        return CGSize.make(width, height);
    }

    public void setAntiAliasTexParameters() {
    }

}
