/*
 * Checks that an EventPanel stops reacting to event changes after cleanup. A proxy EventService
 * counts calls to eventsByStatus, answers an empty list for methods that return ArrayList, and
 * answers null for all other methods. After cleanup, a posted "NotificationEventsChanged" must not
 * cause any call that reads events by status.
 */
package com.garsanex.android.island;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.services.EventService;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class EventPanelTest {

    @Test
    public void aDiscardedPanelNoLongerRebuildsWhenTheEventsChange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        // Gives the shared director a live GL view before the panel is built.
        CCDirector.sharedDirector().attachInView(view);
        final int[] reads = new int[1];
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{EventService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("eventsByStatus"))
                        reads[0]++;
                    return method.getReturnType() == ArrayList.class ? new ArrayList<Object>() : null;
                }));
        EventPanel panel = new EventPanel();

        panel.cleanup();
        // Resets the count so that reads made while the panel was built don't count.
        reads[0] = 0;
        NotificationCenter.defaultCenter().postNotification("NotificationEventsChanged", null, null);
        // Runs the posted main-thread work, so any rebuild caused by the notification would happen
        // before the assert.
        ShadowLooper.idleMainLooper();

        assertEquals(0, reads[0]);
    }
}
