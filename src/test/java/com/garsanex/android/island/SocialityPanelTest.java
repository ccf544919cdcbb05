/*
 * Checks two tabs of the social dialog that opens from the main panel's friends button. The
 * profile tab must show the player's names and level. The community tab's invite button must ask
 * for a name and pass it to the social manager. openFromFriendsButton builds the shared setup for
 * both tests. It stubs the social manager, the invite manager and a combined game, profile and
 * content service, then opens the dialog.
 */
package com.garsanex.android.island;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.social.SocialManager;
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
public class SocialityPanelTest {
    /**
     * Holds every name passed to addFriend, in call order.
     */
    private final ArrayList<String> invited = new ArrayList<String>();

    /**
     * The tutorial controller is a shared singleton, so its over flag is reset for the next test.
     */
    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
        TutorialController.sharedController().setIsOver(false);
    }

    private Dialog openFromFriendsButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        // The tutorial is marked over before the panel opens.
        TutorialController.sharedController().setIsOver(true);
        // The stub reports a registered player with fixed public and player names and an empty
        // community. addFriend only records the name and never calls the delegate.
        ServiceLocator.register(new IslandSocialManager() {
            @Override
            public boolean isPlayerRegistered() { return true; }

            @Override
            public String myPublicName() { return "Palm Bay"; }

            @Override
            public String myPlayerName() { return "Ann"; }

            @Override
            public ArrayList<String> getCommunity() { return new ArrayList<String>(); }

            @Override
            public void addFriend(String name, SocialManager.SocialDelegate delegate) { invited.add(name); }
        });
        ServiceLocator.register(new FacebookInvitesPursuitManager() {
            @Override
            protected void sendRequest(boolean haltBlockWindow, String request, RequestManager.RequestListener delegate) { }
        });
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{GameService.class, ProfileStateSevice.class, ContentService.class},
                (proxy, method, args) -> {
                    // The profile tab must later show this level as the text "12". Every other
                    // method gets false, 0, 0L or null, by return type.
                    if (method.getName().equals("getLevel"))
                        return 12;
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                }));

        // The looper is idled so the dialog is shown before it is read.
        new MainPanel().onFriendsClicked(null);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void profileTabShowsThePlayersNamesAndLevel() {
        Dialog panel = openFromFriendsButton();

        // RB04 opens the profile tab.
        panel.findViewById(R.id.RB04).performClick();
        ShadowLooper.idleMainLooper();

        // The loop looks for the container child that holds the name field; if several do, the
        // last one wins. If none is found, profile stays null and the next line throws.
        ViewGroup container = (ViewGroup) panel.findViewById(R.id.container_layout);
        View profile = null;
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i).findViewById(R.id.socnamedesc) != null)
                profile = container.getChildAt(i);
        assertEquals(View.VISIBLE, profile.getVisibility());
        assertEquals("Ann", ((TextView) profile.findViewById(R.id.socnamedesc)).getText().toString());
        assertEquals("Palm Bay", ((TextView) profile.findViewById(R.id.islandname_desc)).getText().toString());
        assertEquals("12", ((TextView) profile.findViewById(R.id.lvltxt)).getText().toString());
    }

    @Test
    public void communityTabsInviteButtonAsksForTheFriendsNameAndInvitesThem() {
        Dialog panel = openFromFriendsButton();

        // RB03 opens the community tab. Its invite button opens a text input dialog, which becomes
        // the latest dialog.
        panel.findViewById(R.id.RB03).performClick();
        ShadowLooper.idleMainLooper();
        panel.findViewById(R.id.but_invfriend).performClick();
        ShadowLooper.idleMainLooper();

        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.textinput_edit)).setText("Bob");
        // Confirming the input passes the typed name to addFriend.
        input.findViewById(R.id.but_first).performClick();
        ShadowLooper.idleMainLooper();

        // The list must hold just the one typed name.
        assertEquals(Arrays.asList("Bob"), invited);
    }
}
