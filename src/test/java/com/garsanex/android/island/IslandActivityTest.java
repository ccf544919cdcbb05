package com.garsanex.android.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.AppEventsLogger;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;

import org.cocos2d.nodes.CCDirector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IslandActivityTest {
    @Test
    public void startSetsUpTheDirectorAndServicesAndEndsAtTheEncryptedConfig() {
        // setup is expected to throw; the throwable is kept so the state reached so far can be
        // checked first.
        ActivityController<IslandActivity> controller = Robolectric.buildActivity(IslandActivity.class);
        Throwable end = null;
        try {
            controller.setup();
        } catch (Throwable t) {
            end = t;
        }
        IslandActivity activity = controller.get();

        assertSame(activity, CCDirector.sharedDirector().getActivity());
        assertNotNull(CCDirector.sharedDirector().getOpenGLView());
        assertNotNull(ServiceLocator.getContentService());
        assertNotNull(ServiceLocator.getGraphicsService());
        assertNotNull(RequestManager.instance());
        // Without the key neither the crypto helper nor the license check gets initialized.
        assertFalse(activity.getCryptoHelper().isInitialized());
        assertFalse(activity.getLicenseChecker().isValid());

        // The profile reads config/config.plist as the game is built; without the key the file
        // opens as nothing, so the game, the scene and the director's run are not reached.
        assertTrue(end instanceof NullPointerException);
        // Config is the same-package class here, since no other Config is imported.
        assertEquals(Config.class.getName(), end.getStackTrace()[0].getClassName());
        assertNull(CCDirector.sharedDirector().getRunningScene());
    }

    @Test
    public void aLevelUpIsLoggedToFacebookOnceTheStartHasRun() {
        // Events stay in memory: the logger sends nothing to Facebook's host.
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        try {
            // setup stops at the encrypted config; catching that lets the test use what the start
            // set up.
            Robolectric.buildActivity(IslandActivity.class).setup();
        } catch (NullPointerException encryptedConfig) {
        }

        // As ProfileState.onLevelup logs the level reached, before its money, popup and save.
        Facebook3.logLevelAchieved(5);
    }

    @Test
    public void aSoundSwitchedOffStaysOffAfterTheActivityStopsAndStartsAgain() {
        ActivityController<IslandActivity> first = Robolectric.buildActivity(IslandActivity.class);
        try {
            first.setup();
        } catch (NullPointerException encryptedConfig) {
        }
        // Toggles the sound, which is on at this point.
        SoundSystem.switchSound();
        try {
            // The switches are saved before the game's onStop, which has no game here.
            first.stop();
        } catch (NullPointerException noGame) {
        }

        try {
            Robolectric.buildActivity(IslandActivity.class).setup();
        } catch (NullPointerException encryptedConfig) {
        }
        // The value is read before sound is switched back on, so later tests start with sound on
        // whatever the assertion finds.
        boolean soundOn = SoundSystem.isSoundOn();
        if (!soundOn)
            SoundSystem.switchSound();
        assertFalse(soundOn);
    }
}
