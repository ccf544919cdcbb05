/*
 * Checks how the tutorial controller reads a save. A save under the "tutorialNew13" key that is
 * marked over means the tutorial is done and no new game is needed. A save holding only the older
 * "tutorialStep" key counts as an old tutorial that is not over, and it asks for a new game.
 */
package com.garsanex.android.island;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialControllerTest {
    @Test
    public void saveDecidesWhetherTheTutorialIsStillToBePlayed() {
        CCDirector.theApp = Robolectric.buildActivity(Activity.class).setup().get();
        // The same singleton reads both saves in turn, so the second load has to override the
        // first.
        TutorialController tutorial = TutorialController.sharedController();

        HashMap<String, Object> tutor = new HashMap<String, Object>();
        tutor.put("step", 4);
        tutor.put("mIsOver", true);
        HashMap<String, Object> save = new HashMap<String, Object>();
        save.put("tutorialNew13", tutor);
        tutorial.loadIsOver(save);
        assertTrue(tutorial.isOver());
        assertFalse(TutorialController.needNewGame(save));

        HashMap<String, Object> oldSave = new HashMap<String, Object>();
        // Step 3 under the old key is treated as an unfinished old tutorial.
        oldSave.put("tutorialStep", 3);
        tutorial.loadIsOver(oldSave);
        assertTrue(TutorialController.isOldTutorIsNotOver());
        assertTrue(TutorialController.needNewGame(oldSave));
    }
}
