/*
 * Robolectric test, in portrait with native graphics mode, of tapping an event in the side panel's
 * event list. The tap should close the list and show a rotate hint whose arrow animation runs
 * until the shared cocos2d scheduler has advanced 1.5 seconds. A proxy serves the game,
 * profile-state and content services with level 10 and defaults by return type. A real
 * EventManager, registered with the service locator, is loaded with one displayable event before
 * the list is shown.
 */
package com.garsanex.android.island.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.widget.GridView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.network.EventManager;
import com.garsanex.android.island.panels.SidePanel;
import com.garsanex.android.island.services.ContentService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RotateHintWindowTest {

    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
        TutorialController.sharedController().setIsOver(false);
    }

    @Test
    public void tappingAnEventInPortraitClosesTheListAndPlaysTheRotateHintForOneAndAHalfSeconds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        TutorialController.sharedController().setIsOver(true);
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{GameService.class, ProfileStateSevice.class, ContentService.class},
                (proxy, method, args) -> {
                    // getLevel answers 10; every other call gets false, 0, 0L or null by return
                    // type, so primitive-returning calls never unbox null.
                    if (method.getName().equals("getLevel"))
                        return 10;
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                }));
        EventManager manager = new EventManager();
        ServiceLocator.register(manager);
        // Event record in the shape EventManager.load reads from the saved map under "events".
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("eventId", 3);
        event.put("type", "scantyEvent");
        // Seconds since the epoch plus 3600, so the event ends one hour after the test starts.
        event.put("timeEnd", System.currentTimeMillis() / 1000 + 3600);
        event.put("status", 0);
        event.put("displayable", true);
        event.put("icon", "events/scanty.png");
        event.put("mIconUrl", "events/scanty.png");
        event.put("options", new HashMap<String, Object>());
        ArrayList<Object> events = new ArrayList<Object>();
        events.add(event);
        HashMap<String, Object> saved = new HashMap<String, Object>();
        saved.put("events", events);
        manager.load(saved);
        new SidePanel().showEvents();
        ShadowLooper.idleMainLooper();
        Dialog list = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) list.findViewById(R.id.gridView1);

        // Clicking item 0 with its drawn view stands for a tap on the only event.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ShadowLooper.idleMainLooper();

        assertFalse(list.isShowing());
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        // The hint's arrow background is an AnimationDrawable that must already be running when
        // the hint appears.
        assertTrue(((AnimationDrawable) hint.findViewById(R.id.arrowImage).getBackground()).isRunning());

        // Ticking the shared scheduler by 1.5 seconds and then idling the looper lets both
        // scheduled and posted work run before the check that the hint has closed.
        CCScheduler.sharedScheduler().tick(1.5f);
        ShadowLooper.idleMainLooper();
        assertFalse(hint.isShowing());
    }
}
