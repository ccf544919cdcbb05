package com.garsanex.android.island.minigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.IslandActivity;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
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
        IslandActivity activity = Robolectric.buildActivity(IslandActivity.class).get();
        CCGLSurfaceView view = new CCGLSurfaceView(activity);
        CCDirector.sharedDirector().attachInView(view);
        HashMap<String, Object> config = new HashMap<String, Object>();
        config.put("width", 3);
        config.put("height", 3);
        config.put("additionalStepCount", 5);
        config.put("additionStepPrice", 7);
        HashMap<String, Object> minigames = new HashMap<String, Object>();
        minigames.put("match3", config);
        Field field = StaticInfo.class.getDeclaredField("_minigames");
        field.setAccessible(true);
        field.set(StaticInfo.instance(), minigames);
        final ArrayList<Object> spent = new ArrayList<Object>();
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ProfileStateSevice.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("applyMoney2"))
                        spent.add(args[0]);
                    if (method.getName().equals("getLevel"))
                        return 1;
                    return method.getReturnType() == boolean.class ? (Object) true : null;
                }));
        final ArrayList<String> sent = new ArrayList<String>();
        new RequestManager(activity) {
            @Override
            public void sendPostRequest(String url, String postString, int timeout, int threadOption, RequestManager.RequestListener listener) {
                sent.add(postString);
                ((RequestManager.RequestAdapter) listener).onFailure();
            }
        };
        LogManager.init(activity);

        MiniGame game = new MiniGame("match3", null) {
            @Override
            public boolean needAdditionalStepAlert() {
                return true;
            }
        };
        game.tickExecutor.shutdownNow();
        game.checkNeedGameFinish(0);
        game.mAdditionalStepExecutor.shutdown();
        game.mAdditionalStepExecutor.awaitTermination(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.but_first).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(5, game.extraSteps);
        assertEquals(1, spent.size());
        assertEquals(-7L, spent.get(0));
        String events = sent.get(sent.size() - 1);
        assertTrue(events, events.contains("\"itemId\":\"minigame_additional_step\""));
        assertTrue(events, events.contains("\"name\":\"egi\""));
    }
}
