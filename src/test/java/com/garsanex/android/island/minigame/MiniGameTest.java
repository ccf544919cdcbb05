/*
 * Tests MiniGame, MiniGameManager and Match3Game under Robolectric in landscape. Each test
 * attaches the cocos2d director to a view on an IslandActivity and writes its own config into
 * StaticInfo's private "_minigames" map by reflection, replacing the whole map; putMinigame does
 * both steps. Services are ProfileStateSevice proxies registered in ServiceLocator that answer
 * only the calls each test needs.
 */
package com.garsanex.android.island.minigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.IslandActivity;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.minigame.match3.Match3Cell;
import com.garsanex.android.island.minigame.match3.Match3Game;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MiniGameTest {

    // The minigame descriptions come from an encrypted config that has no key here, so the test
    // puts one where StaticInfo keeps them. Match3Game and SplashGame, which offer extra moves once
    // the steps run out short of the award, both start through AchievementsLogic, whose config is
    // encrypted too; the round here offers them as they do.
    @Test
    public void buyingExtraMovesSpendsThePiastresAndLogsThePurchase() throws Exception {
        // The activity is built but not set up, which is enough to give the surface view and
        // LogManager a context.
        IslandActivity activity = Robolectric.buildActivity(IslandActivity.class).get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        CCDirector.sharedDirector().attachInView(view);
        HashMap<String, Object> config = new HashMap<String, Object>();
        config.put("width", 3);
        config.put("height", 3);
        // Five extra steps are offered for a price of 7; the assertions below expect exactly these
        // numbers back.
        config.put("additionalStepCount", 5);
        config.put("additionStepPrice", 7);
        HashMap<String, Object> minigames = new HashMap<String, Object>();
        minigames.put("match3", config);
        Field field = StaticInfo.class.getDeclaredField("_minigames");
        field.setAccessible(true);
        field.set(StaticInfo.instance(), minigames);
        final ArrayList<Object> spent = new ArrayList<Object>();
        // Records every applyMoney2 amount. getLevel answers 1, boolean calls answer true and
        // everything else answers null.
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ProfileStateSevice.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("applyMoney2"))
                        spent.add(args[0]);
                    if (method.getName().equals("getLevel"))
                        return 1;
                    return method.getReturnType() == boolean.class ? (Object) true : null;
                }));
        final ArrayList<String> sent = new ArrayList<String>();
        // Overrides sendPostRequest to record each body and report failure at once, so no request
        // leaves the test.
        new RequestManager(activity) {
            @Override
            public void sendPostRequest(String url, String postString, int timeout, int threadOption, RequestManager.RequestListener listener) {
                sent.add(postString);
                ((RequestManager.RequestAdapter) listener).onFailure();
            }
        };
        LogManager.init(activity);

        // needAdditionalStepAlert is forced to true, so the finish check always leads to the
        // extra-steps offer.
        MiniGame game = new MiniGame("match3", null) {
            @Override
            public boolean needAdditionalStepAlert() {
                return true;
            }
        };
        // Stops the tick executor so that only the calls made here drive the game.
        game.tickExecutor.shutdownNow();
        // Shutting down and awaiting mAdditionalStepExecutor lets its queued work finish. Idling
        // the main looper then lets the dialog it posts be shown and found.
        game.checkNeedGameFinish(0);
        game.mAdditionalStepExecutor.shutdown();
        game.mAdditionalStepExecutor.awaitTermination(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        Dialog offer = ShadowDialog.getLatestDialog();
        // Clicking but_first accepts the offer; the looper is idled again so the purchase work
        // posted by the click runs.
        offer.findViewById(R.id.but_first).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(5, game.extraSteps);
        assertEquals(1, spent.size());
        // The price is spent once, as a negative long, and the last body sent must carry the item
        // id and the event name checked below.
        assertEquals(-7L, spent.get(0));
        String events = sent.get(sent.size() - 1);
        assertTrue(events, events.contains("\"itemId\":\"minigame_additional_step\""));
        assertTrue(events, events.contains("\"name\":\"egi\""));
    }

    // A save made while the decay timer was stopped, and without a task type, then a time change.
    @Test
    public void loadingAStoppedTimerAndATimeChangeKeepTheDifficultyAndTheTaskType() throws Exception {
        // The single difficulty entry has task_type "rand". The test expects getMinigameTaskType
        // to resolve it to "moves" or "time" rather than return it as is.
        HashMap<String, Object> beach = new HashMap<String, Object>();
        beach.put("difficulties", new ArrayList<Object>(Collections.singletonList(new HashMap<String, Object>(Collections.singletonMap("task_type", "rand")))));
        putMinigame("beach", beach);
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ProfileStateSevice.class},
                (proxy, method, args) -> null));
        MiniGameManager manager = new MiniGameManager();
        ServiceLocator.register(manager);
        HashMap<String, Object> save = new HashMap<String, Object>();
        save.put("mCurDifficulty", 3);
        save.put("mMinDifficulty", 1);
        // With this timer state, neither load nor the time change below may move mCurDifficulty 3
        // toward mMinDifficulty 1.
        save.put("mDiffTimer", new HashMap<String, Object>(Collections.singletonMap("mNextResetTime", 0L)));

        manager.load(save);
        // Posted on the default NotificationCenter; the difficulty must still read 3 afterwards.
        NotificationCenter.defaultCenter().postNotification("NotifyTimeChanged", null, null);

        assertEquals(3, manager.getMinigameDifficulty());
        String type = manager.getMinigameTaskType("beach", 1);
        assertTrue(type, type.equals("moves") || type.equals("time"));
    }

    @Test
    public void shortParallelRowsOrARowWithAGapMakeNoLineOfFour() throws Exception {
        HashMap<String, Object> config = new HashMap<String, Object>();
        config.put("width", 5);
        config.put("height", 3);
        putMinigame("match3", config);
        // newGame is emptied so that building the game leaves the board untouched; the tick
        // executor is stopped right after.
        Match3Game game = new Match3Game("match3", null) {
            @Override
            public void newGame() {
            }
        };
        game.tickExecutor.shutdownNow();
        // A block two wide and three high of same-kind cells: six cells, but no row or column
        // longer than two.
        ArrayList<Match3Cell> block = new ArrayList<Match3Cell>();
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 2; x++)
                block.add(new Match3Cell(x, y, "1"));
        // Four cells in row 0 at x 4, 0, 3, 1, given out of order and with x 2 missing, so the
        // longest run is two.
        ArrayList<Match3Cell> gapped = new ArrayList<Match3Cell>();
        for (int x : new int[]{4, 0, 3, 1})
            gapped.add(new Match3Cell(x, 0, "1"));

        // lineExist with 4 must return fewer than four cells in both cases, so neither a count of
        // cells nor their order alone makes a line.
        assertTrue(game.lineExist(block, 4).size() < 4);
        assertTrue(game.lineExist(gapped, 4).size() < 4);
    }

    /**
     * Both steps run on each call, so each call leaves this config as the only minigame in
     * StaticInfo.
     */
    private static void putMinigame(String id, HashMap<String, Object> config) throws Exception {
        CCDirector.sharedDirector().attachInView(new CCGLSurfaceView(Robolectric.buildActivity(IslandActivity.class).get()));
        Field field = StaticInfo.class.getDeclaredField("_minigames");
        field.setAccessible(true);
        HashMap<String, Object> minigames = new HashMap<String, Object>();
        minigames.put(id, config);
        field.set(StaticInfo.instance(), minigames);
    }
}
