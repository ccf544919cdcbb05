/*
 * Captures the screen right after a frame is drawn and reports the bitmap, or a failure, to a
 * one-shot callback.
 */
package com.garsanex.android.island.render;

import android.graphics.Bitmap;

import com.garsanex.android.common.ResourceHelper;

import javax.microedition.khronos.opengles.GL10;

public class ScreenshotNode extends org.cocos2d.f.c {
    private boolean capturePending = false;
    private ScreenshotCallback callback;

    public ScreenshotNode() {
        super();
    }

    public void requestCapture( ScreenshotCallback callback) {
        // While a capture is pending, later requests and their callbacks are ignored.
        if( !capturePending ) {
            capturePending = true;
            this.callback = callback;
        }
    }

    @Override
    public void visit(GL10 gl) {
        // Children are drawn first so the capture includes this frame; the state is then cleared
        // for the next request.
        super.visit(gl);
        if( capturePending ) {
            Bitmap capturedBitmap = ResourceHelper.captureScreen();
            if( capturedBitmap != null ) {
                callback.onCaptured( capturedBitmap);
            } else {
                callback.onCaptureFailed();
            }
            callback = null;
            capturePending = false;
        }
    }

    public interface ScreenshotCallback{
        void onCaptured( Bitmap map);
        void onCaptureFailed();
    }
}
