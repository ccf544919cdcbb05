/*
 * Robolectric test that ClanInvitesView, built on a plain dialog that is never shown, fills its
 * invites layout from the clan request list. The stub ClanManager answers clanRequestList
 * synchronously with one request, so the view has the data as soon as it asks. A plain
 * IslandSocialManager is registered alongside it.
 */
package com.garsanex.android.island.ui.clans;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;

import com.garsanex.android.island.R;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;

import java.util.ArrayList;
import java.util.HashMap;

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
public class ClanInvitesViewTest {

    @Test
    public void requestsAreListedWhenTheDialogHasNoBadge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        ServiceLocator.register(new IslandSocialManager());
        ServiceLocator.register(new ClanManager() {
            @Override
            public void clanRequestList(String clanId, RequestDelegate requestDelegate) {
                // Reply shaped as data.requestList holding one entry with a uid and a companyName.
                HashMap<String, Object> invite = new HashMap<String, Object>();
                invite.put("uid", "7");
                invite.put("companyName", "Bob");
                ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                list.add(invite);
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("requestList", list);
                HashMap<String, Object> response = new HashMap<String, Object>();
                response.put("data", data);
                // The delegate is called before clanRequestList returns, not posted to the looper.
                requestDelegate.onSuccess(response);
            }
        });

        // A fresh dialog with nothing added to it, never shown.
        ClanInvitesView invites = new ClanInvitesView(new Dialog(activity));
        ShadowLooper.idleMainLooper();

        // The single request should produce exactly one child row in the invites layout.
        assertEquals(1, ((LinearLayout) invites.findViewById(R.id.invitesLayout)).getChildCount());
    }
}
