/*
 * Robolectric tests, run in landscape, for the gift window that the main panel's present button
 * opens. Each test hosts a cocos2d GL view in a bare activity and ends the tutorial. It registers
 * a stub social manager whose gift manager serves one in-memory gift, plus a reflective proxy for
 * the game, content and map-info services. The stub posts its replies to the main looper, so each
 * test drains the looper before reading the dialog's grid. The first test checks the listed cell
 * and its get button; the second checks that redrawing a taken gift's cell sends no new request.
 */
package com.garsanex.android.island.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garsanex.android.common.social.GiftManager;
import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.MainPanel;
import com.garsanex.android.island.R;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.services.ContentService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.MapObjectInfoService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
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
public class GiftPanelTest {
    /**
     * Records each takeGift call as "id from uid"; JUnit makes a new instance per test method, so
     * it starts empty in each test.
     */
    private final ArrayList<String> taken = new ArrayList<String>();

    /**
     * Dismisses every dialog still shown and drains the looper so their dismiss work runs, then
     * sets the tutorial flag, which the test turned on through the shared controller, back to
     * false.
     */
    @After
    public void closeWindows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        ShadowLooper.idleMainLooper();
        TutorialController.sharedController().setIsOver(false);
    }

    @Test
    public void presentsButtonListsTheReceivedGiftAndItsGetButtonTakesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        TutorialController.sharedController().setIsOver(true);
        // Gift record in the shape the window reads: gift code, sender uid, gift id and ctime; it
        // carries no sender name.
        HashMap<String, Object> gift = new HashMap<String, Object>();
        gift.put("giftCode", "palm_tree");
        gift.put("uid", "u7");
        gift.put("id", "g1");
        gift.put("ctime", "0");
        final ArrayList<HashMap<String, Object>> gifts = new ArrayList<HashMap<String, Object>>(Arrays.asList(gift));
        ServiceLocator.register(new IslandSocialManager() {
            @Override
            public boolean isPlayerRegistered() { return true; }

            @Override
            public GiftManager gifts() {
                return new GiftManager(this) {
                    @Override
                    public void getGiftList(SocialManager.SocialDelegate delegate) {
                        // Posting rather than calling back at once makes the reply arrive only
                        // when the test idles the looper, like a network reply.
                        new Handler(Looper.getMainLooper()).post(() -> delegate.onSuccess(gifts));
                    }

                    @Override
                    public ArrayList<HashMap<String, Object>> getGiftList() { return gifts; }

                    @Override
                    public void takeGift(String id, String fromPlayer) { taken.add(id + " from " + fromPlayer); }
                };
            }
        });
        // One proxy stands in for three service interfaces: info returns an empty map, boolean
        // methods return false and every other method returns null; a null for any other primitive
        // return type throws NullPointerException, so the code under test must call no such
        // method.
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{GameService.class, ContentService.class, MapObjectInfoService.class},
                (proxy, method, args) -> method.getName().equals("info") ? new HashMap<String, Object>()
                        : method.getReturnType() == boolean.class ? (Object) false : null));

        // The click handler is passed a null view, so it must not use its argument.
        new MainPanel().onPresentClicked(null);
        // Runs the posted gift-list reply so the grid is filled before it is read.
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) dialog.findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        // The gift gives no name for u7, and the cell is expected to show the anonymous label.
        assertEquals(activity.getString(R.string.anonymousText), ((TextView) cell.findViewById(R.id.mygift_playername)).getText().toString());

        // The get button should call takeGift with the gift's id and uid, which records "g1 from
        // u7".
        cell.findViewById(R.id.mygift_btn_get).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("g1 from u7"), taken);
    }

    @Test
    public void drawingATakenReturnedGiftStartsNoNewRequest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        activity.setContentView(view);
        CCDirector.sharedDirector().attachInView(view);
        TutorialController.sharedController().setIsOver(true);
        HashMap<String, Object> gift = new HashMap<String, Object>();
        gift.put("giftCode", "gift_send_back");
        gift.put("uid", "u7");
        gift.put("id", "g1");
        gift.put("ctime", "0");
        final ArrayList<HashMap<String, Object>> gifts = new ArrayList<HashMap<String, Object>>(Arrays.asList(gift));
        // Counts getGiftList calls; only the first call posts a reply, so any later call shows up
        // as a higher count without refilling the list.
        final int[] requests = {0};
        ServiceLocator.register(new IslandSocialManager() {
            @Override
            public boolean isPlayerRegistered() { return true; }

            @Override
            public GiftManager gifts() {
                return new GiftManager(this) {
                    @Override
                    public void getGiftList(SocialManager.SocialDelegate delegate) {
                        if (requests[0]++ == 0)
                            new Handler(Looper.getMainLooper()).post(() -> delegate.onSuccess(gifts));
                    }

                    @Override
                    public ArrayList<HashMap<String, Object>> getGiftList() { return gifts; }
                };
            }
        });
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{GameService.class, ContentService.class, MapObjectInfoService.class},
                (proxy, method, args) -> method.getName().equals("info") ? new HashMap<String, Object>()
                        : method.getReturnType() == boolean.class ? (Object) false : null));

        new MainPanel().onPresentClicked(null);
        ShadowLooper.idleMainLooper();

        // The gifts list holds this same map object, so marking it taken here is what the adapter
        // sees when it next draws the cell.
        gift.put("isTaken", Boolean.TRUE);
        int before = requests[0];
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
        // Drawing the taken gift's cell must not call getGiftList, so the count must stay where it
        // was.
        grid.getAdapter().getView(0, null, grid);
        assertEquals(before, requests[0]);
    }
}
