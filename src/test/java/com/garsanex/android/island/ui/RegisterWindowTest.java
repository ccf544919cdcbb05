/*
 * Robolectric test that the friends button opens the naming dialog and sends the trimmed names.
 * The stub social manager leaves isPlayerRegistered as inherited and overrides only setPlayerInfo,
 * which records "playerName / publicName" and never calls its delegate. A boolean-only proxy
 * serves the game service. The test checks the prefilled island name, types padded names and
 * presses the first button.
 */
package com.garsanex.android.island.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.MainPanel;
import com.garsanex.android.island.R;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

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
public class RegisterWindowTest {
    /**
     * Each setPlayerInfo call, recorded as "playerName / publicName".
     */
    private final ArrayList<String> sent = new ArrayList<String>();

    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
        TutorialController.sharedController().setIsOver(false);
    }

    @Test
    public void friendsButtonOfAnUnregisteredPlayerAsksForNamesAndSendsTheTrimmedOnes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        TutorialController.sharedController().setIsOver(true);
        // The delegate is never called, so the test sees only what was sent, not anything that
        // follows a reply.
        ServiceLocator.register(new IslandSocialManager() {
            @Override
            public void setPlayerInfo(String playerName, String publicName, String avatarId, SocialManager.SocialDelegate delegate) {
                sent.add(playerName + " / " + publicName);
            }
        });
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{GameService.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) false : null));

        new MainPanel().onFriendsClicked(null);
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText island = (EditText) dialog.findViewById(R.id.insertislname_edit);
        // The island field starts prefilled with the default island name string.
        assertEquals(activity.getString(R.string.islandNameDefault), island.getText().toString());
        ((EditText) dialog.findViewById(R.id.insertname_edit)).setText("  Ann ");
        island.setText("Palm Bay ");
        // The name field should become playerName and the island field publicName, each trimmed,
        // so "  Ann " and "Palm Bay " give "Ann / Palm Bay".
        dialog.findViewById(R.id.but_first).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("Ann / Palm Bay"), sent);
    }
}
