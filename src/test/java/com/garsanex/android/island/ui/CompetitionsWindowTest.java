/*
 * Calls CompetitionsWindow.showWindow when the competitions manager lists nothing, and checks that
 * the shared director is not paused after the main looper idles.
 */
package com.garsanex.android.island.ui;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.garsanex.android.island.competitions.Competition;
import com.garsanex.android.island.competitions.CompetitionsManager;
import com.garsanex.android.island.services.ServiceLocator;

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
public class CompetitionsWindowTest {

    @Test
    public void gameResumesWhenNoCompetitionExists() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        // Only getAvailableCompetitions is overridden, to return an empty list; every other method
        // keeps CompetitionsManager's own behaviour.
        ServiceLocator.register(new CompetitionsManager() {
            @Override
            public ArrayList<Competition> getAvailableCompetitions() {
                return new ArrayList<Competition>();
            }
        });

        CompetitionsWindow.showWindow();
        ShadowLooper.idleMainLooper();

        // The director is shared, so a pause left by the window would still show here.
        assertFalse(CCDirector.sharedDirector().getIsPaused());
    }
}
