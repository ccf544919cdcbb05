/*
 * Walks the change of avatar from the player's profile. MainPanel opens the friends panel, tab
 * RB04 is selected, and the change button is clicked in each row that shows socnamedesc. Avatar 5
 * is then picked in the avatar dialog and confirmed with but_first. A stub IslandSocialManager
 * reports a registered player Ann with public name Palm Bay, avatar 3 and an empty community, and
 * records the arguments of setPlayerInfo. The invites manager sends nothing, and a proxy gives
 * zero defaults for three services. The test checks that the check mark moves from 3 to 5, what
 * was sent, and that the dialog closed.
 */
package com.garsanex.android.island.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.FacebookInvitesPursuitManager;
import com.garsanex.android.island.MainPanel;
import com.garsanex.android.island.R;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.services.ContentService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ProfileStateSevice;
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
public class AvatarWindowTest {

    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
        // TutorialController is a shared controller, so its state is reset here; otherwise a later
        // test would start with the tutorial over.
        TutorialController.sharedController().setIsOver(false);
    }

    @Test
    public void changeAvatarButtonOfTheProfileMarksTheChosenAvatarAndSendsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        TutorialController.sharedController().setIsOver(true);
        final ArrayList<String> sent = new ArrayList<String>();
        // setPlayerInfo is overridden to record its three arguments in order and to drop the
        // delegate, so no reply ever comes back.
        ServiceLocator.register(new IslandSocialManager() {
            @Override
            public boolean isPlayerRegistered() { return true; }

            @Override
            public String myPublicName() { return "Palm Bay"; }

            @Override
            public String myPlayerName() { return "Ann"; }

            @Override
            public String myAvatar() { return "3"; }

            @Override
            public ArrayList<String> getCommunity() { return new ArrayList<String>(); }

            @Override
            public void setPlayerInfo(String playerName, String publicName, String avatarId, SocialManager.SocialDelegate delegate) {
                sent.addAll(Arrays.asList(playerName, publicName, avatarId));
            }
        });
        // sendRequest is overridden to do nothing, so opening the friends panel sends no invite
        // request.
        ServiceLocator.register(new FacebookInvitesPursuitManager() {
            @Override
            protected void sendRequest(boolean haltBlockWindow, String request, RequestManager.RequestListener delegate) { }
        });
        // One proxy implements all three service interfaces. Any method not returning boolean, int
        // or long returns null.
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{GameService.class, ProfileStateSevice.class, ContentService.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                }));
        // The click handler is called with a null view.
        new MainPanel().onFriendsClicked(null);
        ShadowLooper.idleMainLooper();
        Dialog panel = ShadowDialog.getLatestDialog();
        panel.findViewById(R.id.RB04).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup container = (ViewGroup) panel.findViewById(R.id.container_layout);
        // Every child that contains socnamedesc gets its avatarchange_but clicked; if more than
        // one row had it, each would be clicked.
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i).findViewById(R.id.socnamedesc) != null)
                container.getChildAt(i).findViewById(R.id.avatarchange_but).performClick();
        ShadowLooper.idleMainLooper();
        Dialog avatars = ShadowDialog.getLatestDialog();
        // The check on avatar 3 comes from myAvatar returning "3".
        assertEquals(View.VISIBLE, avatars.findViewById(R.id.checkAva3).getVisibility());

        avatars.findViewById(R.id.ava5).performClick();
        assertEquals(View.VISIBLE, avatars.findViewById(R.id.checkAva5).getVisibility());
        // Choosing 5 moves the single visible check from 3 to 5.
        assertEquals(View.INVISIBLE, avatars.findViewById(R.id.checkAva3).getVisibility());
        avatars.findViewById(R.id.but_first).performClick();
        ShadowLooper.idleMainLooper();

        // The order matches setPlayerInfo's parameters: player name, public name, then the new
        // avatar id.
        assertEquals(Arrays.asList("Ann", "Palm Bay", "5"), sent);
        assertFalse(avatars.isShowing());
    }
}
