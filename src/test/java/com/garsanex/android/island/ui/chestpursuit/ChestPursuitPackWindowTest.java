/*
 * Checks that a chest pursuit pack window stops reacting to the ActionUpdateChestPursuitPackWindow
 * notification once dismissed. One proxy stands in for the game, profile and content services,
 * answering false, 0, 0L or null. The pack costs 50 and has no resources, and the event's options
 * give "hearts" as points_id. After dismissal the close label is overwritten by hand and the
 * notification is posted. The label must keep the hand-written text, so any refresh of it after
 * closing fails the test.
 */
package com.garsanex.android.island.ui.chestpursuit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.R;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ContentService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ChestPursuitPackWindowTest {

    @Test
    public void aClosedPackWindowIsNoLongerUpdated() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{GameService.class, ProfileStateSevice.class, ContentService.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                }));
        final HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("points_id", "hearts");
        HashMap<String, Object> pack = new HashMap<String, Object>();
        pack.put("cost", 50);
        pack.put("resources", new ArrayList<HashMap<String, Object>>());

        // Only getOptions is overridden on the Event; "chest.png" is the image name passed to
        // show.
        ChestPursuitPackWindow.show(pack, new Event() {
            @Override
            public HashMap<String, Object> getOptions() { return options; }
        }, "chest.png");
        ShadowLooper.idleMainLooper();
        // The dialog reference is kept past dismissal so its views can still be reached.
        Dialog window = ShadowDialog.getLatestDialog();
        window.dismiss();
        ShadowLooper.idleMainLooper();
        TextView button = (TextView) window.findViewById(R.id.btn_close_text);
        // A marker text that any later update of the label would overwrite.
        button.setText("closed");
        NotificationCenter.defaultCenter().postNotification("ActionUpdateChestPursuitPackWindow", null, null);
        // Lets any work the notification posts to the main looper run before the assertion.
        ShadowLooper.idleMainLooper();

        assertEquals("closed", button.getText().toString());
    }
}
