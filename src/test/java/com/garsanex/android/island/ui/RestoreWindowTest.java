/*
 * Robolectric test of the restore flow when the request for remote backups fails. The restore list
 * should still show the current island, and an alert should report that the remote backups could
 * not be loaded. Failure is forced by a RequestManager whose sendPostRequest reports failure at
 * once, on the calling thread.
 */
package com.garsanex.android.island.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.GridView;
import android.widget.TextView;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.R;
import com.garsanex.android.island.RestoreManager;
import com.garsanex.android.island.TutorialController;

import java.util.HashMap;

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
public class RestoreWindowTest {

    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
        TutorialController.sharedController().setIsOver(false);
    }

    @Test
    public void restoreListsTheCurrentIslandAndReportsThatTheRemoteBackupsCouldNotBeLoaded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        TutorialController.sharedController().setIsOver(true);
        // The instance is not stored, so the test relies on constructing it being enough for the
        // restore code to send through this override; the cast throws ClassCastException unless
        // the listener passed in is a RequestAdapter.
        new RequestManager(activity) {
            @Override
            public void sendPostRequest(String url, String postString, int timeout, int threadOption, RequestManager.RequestListener listener) {
                ((RequestManager.RequestAdapter) listener).onFailure();
            }
        };
        // Current island data as strings; the grid's first cell is expected to echo level and
        // money1 unchanged.
        HashMap<String, Object> current = new HashMap<String, Object>();
        current.put("level", "12");
        current.put("money1", "3400");

        // RestoreManager gets a null first argument and the activity; idling the looper afterwards
        // settles the failed request and the dialogs it opens.
        new RestoreManager(null, activity).initRestoreProc(false, current, RestoreManager.REASON_REMOTE_COMMAND);
        ShadowLooper.idleMainLooper();

        // Shown dialogs are kept in show order: the latest is the failure alert and the first is
        // the restore list.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.loadRemotesFailedText), ((TextView) alert.findViewById(R.id.info_text)).getText().toString());
        GridView grid = (GridView) ShadowDialog.getShownDialogs().get(0).findViewById(R.id.gridView);
        // Two grid entries are expected even though loading the remote backups failed.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("12", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.text_level)).getText().toString());
        assertEquals("3400", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.text_money1)).getText().toString());
    }
}
