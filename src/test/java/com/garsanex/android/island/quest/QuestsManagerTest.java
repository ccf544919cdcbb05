/*
 * Tests QuestsManager with a fake activator named "test" that records its calls as strings, and
 * one proxy serving both GameService and ProfileStateSevice that keeps money1 in a field. Quests
 * from moneyQuest carry one money1 condition; they are added, activated, and then driven by update
 * calls after money1 changes. The proxy runs runOnGlThread tasks inline on the test thread.
 */
package com.garsanex.android.island.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class QuestsManagerTest {
    private QuestsManager manager;
    /**
     * Returned by getMoney1; applyMoney1 adds its argument to it, so payments made by a quest show
     * up here.
     */
    private long money1;
    /**
     * Filled by Activator. Tests check it with contains, so the order of calls is not tested.
     */
    private final ArrayList<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCDirector.sharedDirector().attachInView(new CCGLSurfaceView(activity));
        LogManager.init(activity);
        manager = new QuestsManager();
        ServiceLocator.register(manager);
        // Calls the handler does not name return false, 0 or 0L for those primitive types, and
        // null otherwise.
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{GameService.class, ProfileStateSevice.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getMoney1"))
                        return money1;
                    if (method.getName().equals("applyMoney1"))
                        money1 += (Long) args[0];
                    if (method.getName().equals("runOnGlThread"))
                        ((Runnable) args[0]).run();
                    if (method.getName().equals("getLevel"))
                        return 10;
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                }));
        // Registered in each test so that quests naming activator "test" reach this recorder.
        manager.registerActivator(new Activator());
    }

    /**
     * Builds a quest with one condition: money1 equal_or_greater than required. With fromStart,
     * save_start_value is set, and the second test expects progress to count only from money1 at
     * activation.
     */
    private HashMap<String, Object> moneyQuest(long required, boolean fromStart) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("type", "money1");
        item.put("value", required);
        item.put("condition", "equal_or_greater");
        ArrayList<Object> items = new ArrayList<Object>();
        items.add(item);
        HashMap<String, Object> restriction = new HashMap<String, Object>();
        restriction.put("items", items);
        HashMap<String, Object> condition = new HashMap<String, Object>();
        condition.put("restriction", restriction);
        if (fromStart)
            condition.put("save_start_value", true);
        ArrayList<Object> conditions = new ArrayList<Object>();
        conditions.add(condition);
        HashMap<String, Object> quest = new HashMap<String, Object>();
        quest.put("activator", "test");
        quest.put("conditions", conditions);
        quest.put("activatorQuestWindow", true);
        quest.put("activatorFinishWindow", true);
        return quest;
    }

    @Test
    public void questWhoseConditionIsMetFinishesPaysAndStartsItsFollowUp() {
        HashMap<String, Object> quest = moneyQuest(100, false);
        quest.put("finish_action", "reward");
        quest.put("next_quest", "q_next");
        manager.addQuestInfo(quest, "q_pay");
        manager.addQuestInfo(moneyQuest(1000, false), "q_next");
        money1 = 40;

        manager.activateQuest("q_pay");
        // 40 is below 100, so the quest must stay active.
        manager.update();
        assertTrue(manager.isQuestActive("q_pay"));

        money1 = 150;
        // At 150 the quest finishes. money1 falling to 50 shows the 100 required was taken, and
        // the finish action and the follow-up quest must also have run.
        manager.update();

        assertTrue(manager.isQuestFinished("q_pay"));
        assertEquals(50, money1);
        assertTrue(calls.contains("action reward q_pay"));
        assertTrue(calls.contains("finished q_pay"));
        assertTrue(manager.isQuestActive("q_next"));
    }

    @Test
    public void progressSavedFromQuestStartCountsOnlyWhatCameAfter() {
        manager.addQuestInfo(moneyQuest(100, true), "q_start");
        // Activated at 500, so 560 counts as 60 toward 100 and 600 reaches it.
        money1 = 500;
        manager.activateQuest("q_start");
        QuestCondition condition = manager.getActiveQuest("q_start").getConditions().get(0);

        money1 = 560;
        manager.update();
        assertEquals(60, condition.currentValue());
        assertFalse(manager.isQuestFinished("q_start"));

        money1 = 600;
        manager.update();
        assertTrue(manager.isQuestFinished("q_start"));
    }

    @Test
    public void manuallyFinishedQuestWaitsForThePlayerAndFallsBackWhenUnmet() {
        HashMap<String, Object> quest = moneyQuest(100, false);
        quest.put("finishManually", true);
        manager.addQuestInfo(quest, "q_manual");
        manager.activateQuest("q_manual");
        // After activatorLaunched the quest must be in state 2 before any condition is met.
        manager.activatorLaunched("test");
        Quest q = manager.getActiveQuest("q_manual");
        assertEquals(2, q.getState());

        calls.clear();
        money1 = 100;
        manager.update();
        // When met at 100, a manually finished quest goes to state 3 and shows its quest window
        // instead of finishing.
        assertEquals(3, q.getState());
        assertTrue(calls.contains("window q_manual"));

        money1 = 10;
        manager.update();
        // Falling to 10 sends it back to state 2, still active.
        assertEquals(2, q.getState());
        assertTrue(manager.isQuestActive("q_manual"));
    }

    @Test
    public void boughtConditionCountsAsMetAndIsKeptInTheSave() {
        manager.addQuestInfo(moneyQuest(100, false), "q_buy");
        manager.activateQuest("q_buy");
        Quest q = manager.getActiveQuest("q_buy");
        assertFalse(q.allCondComplete());

        // completeCond(0) marks condition 0 as met by hand. The flag must survive save and load,
        // and the next update finishes the quest though money1 is still 0.
        q.completeCond(0);
        HashMap<String, Object> saved = manager.save();
        manager.load(saved);
        assertTrue(manager.getActiveQuest("q_buy").isCondManualComplete(0));

        manager.update();
        assertTrue(manager.isQuestFinished("q_buy"));
    }

    @Test
    public void questWithoutConditionsActivatesAndIsReported() {
        HashMap<String, Object> quest = new HashMap<String, Object>();
        quest.put("activator", "test");
        manager.addQuestInfo(quest, "q_bare");

        // A quest with no conditions still activates, and getQuestsStatus must report one entry.
        manager.activateQuest("q_bare");

        assertTrue(manager.isQuestActive("q_bare"));
        assertEquals(1, manager.getQuestsStatus().size());
    }

    /**
     * Records onQuestFinished, showQuestWindow, showFinishWindow and doAction as strings; the
     * remaining methods return fixed values. getName returns "test", the activator that moneyQuest
     * names.
     */
    private class Activator implements QuestActivator {
        public boolean doActionFromCondition(QuestCondition condition, int questId) { return false; }
        public void notifyNew(boolean alert) { }
        public void notifyProgress(boolean alert) { }
        public void onQuestFinished(String questName) { calls.add("finished " + questName); }
        public void showQuestWindow(Quest quest) { calls.add("window " + quest.getName()); }
        public void showFinishWindow(Quest quest) { calls.add("finish window " + quest.getName()); }
        public void doAction(Object action, String questName) { calls.add("action " + action + " " + questName); }
        public String getName() { return "test"; }
        public boolean allowMultipleWindows() { return false; }
        public String getCaption() { return ""; }
        public String getNpcName() { return ""; }
        public String getNpcIcon() { return ""; }
    }
}
