package com.garsanex.android.island;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.services.ConfigService;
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
    private final ArrayList<String> sent = new ArrayList<String>();

    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
        TutorialController.sharedController().setIsOver(false);
    }

    @Test
    public void profileTabsIslandNameButtonAsksForTheNewNameAndSendsItOnOneLine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        TutorialController.sharedController().setIsOver(true);
        ServiceLocator.register(new IslandSocialManager() {
            @Override
            public boolean isPlayerRegistered() { return true; }

            @Override
            public String myPublicName() { return "Palm Bay"; }

            @Override
            public String myPlayerName() { return "Ann"; }

            @Override
            public void setPlayerInfo(String playerName, String publicName, String avatarId, SocialManager.SocialDelegate delegate) {
                sent.add(playerName + " / " + publicName);
            }
        });
        ServiceLocator.register(new FacebookInvitesPursuitManager() {
            @Override
            protected void sendRequest(boolean haltBlockWindow, String request, RequestManager.RequestListener delegate) { }
        });
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{GameService.class, ConfigService.class, ProfileStateSevice.class, ContentService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("get"))
                        return args[0].equals("freeNameChangeLimit") ? (Object) 1 : (Object) 50;
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                }));

        new MainPanel().onFriendsClicked(null);
        ShadowLooper.idleMainLooper();
        Dialog panel = ShadowDialog.getLatestDialog();
        panel.findViewById(R.id.RB04).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup container = (ViewGroup) panel.findViewById(R.id.container_layout);
        for (int i = 0; i < container.getChildCount(); i++) {
            View button = container.getChildAt(i).findViewById(R.id.islnamechange_but);
            if (button != null && button.hasOnClickListeners())
                button.performClick();
        }
        ShadowLooper.idleMainLooper();

        Dialog input = ShadowDialog.getLatestDialog();
        EditText edit = (EditText) input.findViewById(R.id.textinput_edit);
        assertEquals("Palm Bay", edit.getText().toString());
        edit.setText("Coral\nCove ");
        input.findViewById(R.id.but_first).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("Ann / Coral Cove"), sent);
    }
}
