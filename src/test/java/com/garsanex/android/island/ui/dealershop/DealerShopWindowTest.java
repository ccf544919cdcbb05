/*
 * Checks that the dealer shop window's grid adapter builds its first cell with the title "Title1".
 * Constructing DealerShopWindow with 0 makes a dialog available at once, without a looper run. The
 * cell is built by calling the adapter's getView directly, so the grid does not need to be laid
 * out.
 */
package com.garsanex.android.island.ui.dealershop;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garsanex.android.island.R;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DealerShopWindowTest {

    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theGridsFirstCellIsBuiltWithItsItemsTitle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);

        // The instance is not kept; the window is reached through ShadowDialog.
        new DealerShopWindow(0);
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
        // A null convertView forces the adapter to build a new cell rather than reuse one.
        View cell = grid.getAdapter().getView(0, null, grid);

        assertEquals("Title1", ((TextView) cell.findViewById(R.id.titleTextView)).getText().toString());
    }
}
