/*
 * Robolectric test that the main panel's ratings button opens a leaderboard list filled from the
 * server's reply. The stub rank manager records which board is asked for and posts two rows back
 * on the main looper. A real clan manager and a boolean-only proxy for the game and content
 * services fill in the other services. After idling the looper, the test reads the dialog's list
 * adapter for the row count and the first row's public name.
 */
package com.garsanex.android.island.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garsanex.android.common.social.RankManager;
import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.MainPanel;
import com.garsanex.android.island.R;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.services.ContentService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LeaderboardWindowTest {
    /**
     * Board names passed to getRanking, in call order.
     */
    private final ArrayList<String> asked = new ArrayList<String>();

    /**
     * Builds one ranking row; uid is derived from the position, so row(1, ...) gets "u1".
     */
    private HashMap<String, Object> row(int pos, String name, String value) {
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("pos", pos);
        row.put("uid", "u" + pos);
        row.put("companyName", name);
        row.put("value", value);
        return row;
    }

    /**
     * Dismisses remaining dialogs, drains the looper so dismiss work runs, and turns the shared
     * tutorial flag back off.
     */
    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
        TutorialController.sharedController().setIsOver(false);
    }

    @Test
    public void ratingsButtonOpensTheTopTheServerSends() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        TutorialController.sharedController().setIsOver(true);
        final IslandSocialManager social = new IslandSocialManager() {
            @Override
            public boolean isPlayerRegistered() { return true; }

            @Override
            public RankManager ranking() {
                return new RankManager(this) {
                    // Ignores start and length and answers every request with the same two rows,
                    // posted so they arrive on the next looper idle.
                    @Override
                    public void getRanking(String leaderboard, int start, int length, SocialManager.SocialDelegate delegate) {
                        asked.add(leaderboard);
                        ArrayList<Object> rows = new ArrayList<Object>();
                        rows.add(row(1, "Lagoon Inc", "5200"));
                        rows.add(row(2, "Palm Co", "4100"));
                        new Handler(Looper.getMainLooper()).post(() -> delegate.onSuccess(rows));
                    }

                    // Never calls its delegate, so the window gets no player rank in this test and
                    // the assertions must not depend on one.
                    @Override
                    public void getPlayerRank(String leaderboard, SocialManager.SocialDelegate delegate) { }
                };
            }
        };
        ServiceLocator.register(social);
        ServiceLocator.register(new ClanManager());
        // Methods returning boolean give false and all others return null, which would throw
        // NullPointerException for any other primitive return type.
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{GameService.class, ContentService.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) false : null));

        new MainPanel().onRatingsClicked(null);
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listview);
        // Both posted rows are expected as list entries, and row 0 should show its companyName in
        // the public name field.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Lagoon Inc", ((TextView) first.findViewById(R.id.soc_lb_publicname)).getText().toString());
        // The first board requested must be the first entry of RankManager.leaderBoards.
        assertEquals(RankManager.leaderBoards[0], asked.get(0));
    }
}
