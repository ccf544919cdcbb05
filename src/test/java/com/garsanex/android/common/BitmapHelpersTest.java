/*
 * Checks that BitmapHelpers.cropTransparent returns a fully transparent bitmap at its full size
 * instead of cropping it away.
 */
package com.garsanex.android.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;

import org.cocos2d.nodes.CCDirector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapHelpersTest {

    @Test
    public void cropTransparentReturnsAFullyTransparentIconWhole() {
        // Gives CCDirector a Robolectric activity as theApp before cropTransparent runs.
        CCDirector.theApp = Robolectric.buildActivity(Activity.class).setup().get();
        // A new ARGB_8888 bitmap starts with every pixel transparent, so there is no opaque area
        // to crop to.
        Bitmap empty = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);

        Bitmap result = BitmapHelpers.cropTransparent(empty);

        assertEquals(4, result.getWidth());
        assertEquals(3, result.getHeight());
    }
}
