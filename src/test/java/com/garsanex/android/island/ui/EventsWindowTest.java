/*
 * Loads two events into a real EventManager and opens the events window from SidePanel. The grid
 * must list only the displayable event, with a timer showing days and hours. A proxy for three
 * services answers getLevel with 10 and gives zero defaults for other methods. The After hook
 * dismisses dialogs and resets the shared tutorial flag.
 */
package com.garsanex.android.island.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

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
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsWindowTest {

    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
        TutorialController.sharedController().setIsOver(false);
    }

    /**
     * Builds an event map in the shape that EventManager.load reads from its events list. timeEnd
     * is in seconds, like now below.
     */
    private static HashMap<String, Object> event(int id, long timeEnd, boolean displayable) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("eventId", id);
        event.put("type", "scantyEvent");
        event.put("timeEnd", timeEnd);
        event.put("status", 0);
        event.put("displayable", displayable);
        event.put("icon", "events/scanty.png");
        event.put("mIconUrl", "events/scanty.png");
        event.put("options", new HashMap<String, Object>());
        return event;
    }

    @Test
    public void eventsButtonListsTheRunningDisplayableEventsWithTheirTimeLeft() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        TutorialController.sharedController().setIsOver(true);
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{GameService.class, ProfileStateSevice.class, ContentService.class},
                (proxy, method, args) -> {
                    // getLevel answers 10 instead of the zero default.
                    if (method.getName().equals("getLevel"))
                        return 10;
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                }));
        EventManager manager = new EventManager();
        ServiceLocator.register(manager);
        // Milliseconds are divided by 1000 to get seconds, matching timeEnd.
        long now = System.currentTimeMillis() / 1000;
        ArrayList<Object> events = new ArrayList<Object>();
        // Ends 2·86400 + 3·3600 + 1800 = 185400 seconds from now, that is 2 days 3 hours 30
        // minutes, and is displayable.
        events.add(event(3, now + 2 * 86400 + 3 * 3600 + 1800, true));
        // Ends within the hour but is not displayable, so the grid count of 1 shows that it is
        // left out.
        events.add(event(4, now + 3600, false));
        HashMap<String, Object> saved = new HashMap<String, Object>();
        saved.put("events", events);
        manager.load(saved);

        new SidePanel().showEvents();
        ShadowLooper.idleMainLooper();

        Dialog window = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) window.findViewById(R.id.gridView1);
        assertEquals(1, grid.getAdapter().getCount());
        // With a null convertView the adapter builds a new row to read the timer from.
        TextView timer = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.timer_textView);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // Only days and hours show, so 2 days 3 h 30 min reads as 2 days 3 h. The spare half hour
        // keeps the seconds that pass before rendering from dropping the hours to 2.
        assertEquals("2" + activity.getString(R.string.dayChar) + " 3" + activity.getString(R.string.hourChar), timer.getText().toString());
    }
}
