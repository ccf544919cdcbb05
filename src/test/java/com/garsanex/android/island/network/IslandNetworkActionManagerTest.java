/*
 * Tests IslandNetworkActionManager.processActions on lists of action maps whose "action" key picks
 * the handler. The first test wires a real QuestsManager and a profile proxy that records
 * setFlags, then checks that each known action took effect and that an unknown one did not stop
 * the rest. The second test checks unlockGifts against a real ContentManager returned by the
 * profile.
 */
package com.garsanex.android.island.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.ContentManager;
import com.garsanex.android.island.quest.QuestsManager;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IslandNetworkActionManagerTest {
    /**
     * Collects each value passed to setFlags on the profile proxy.
     */
    private final ArrayList<Object> flags = new ArrayList<Object>();

    /**
     * Turns alternating key and value arguments into a map; an odd count fails on the missing
     * value with an index error.
     */
    private static HashMap<String, Object> action(Object... pairs) {
        HashMap<String, Object> action = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2)
            action.put((String) pairs[i], pairs[i + 1]);
        return action;
    }

    /**
     * Quest info for activator "bridge" with a single condition restricting on finished_quest with
     * sub_type "never", which nothing in the test satisfies.
     */
    private static HashMap<String, Object> quest() {
        HashMap<String, Object> restriction = new HashMap<String, Object>();
        restriction.put("items", new ArrayList<Object>(java.util.Collections.singletonList(action("type", "finished_quest", "sub_type", "never"))));
        ArrayList<Object> conditions = new ArrayList<Object>();
        conditions.add(action("restriction", restriction));
        return action("activator", "bridge", "conditions", conditions);
    }

    @Test
    public void statReplyActionsAreAppliedInTurnAndUnknownOnesSkipped() {
        CCDirector.theApp = Robolectric.buildActivity(Activity.class).setup().get();
        LogManager.init(CCDirector.theApp);
        QuestsManager quests = new QuestsManager();
        ServiceLocator.register(quests);
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ProfileStateSevice.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setFlags"))
                        flags.add(args[0]);
                    if (method.getName().equals("getLevel"))
                        return 10;
                    return method.getReturnType() == boolean.class ? (Object) false : null;
                }));
        // Both quests use the same info; only quest_b is activated before the actions run.
        quests.addQuestInfo(quest(), "quest_a");
        quests.addQuestInfo(quest(), "quest_b");
        quests.activateQuest("quest_b");

        ArrayList<Object> actions = new ArrayList<Object>();
        // Activates quest_a and, through finishedQuests, also marks quest_0 finished.
        actions.add(action("action", "activateQuest", "quest", "quest_a", "activators", new ArrayList<String>(), "finishedQuests", new ArrayList<String>(java.util.Collections.singletonList("quest_0"))));
        // No handler has this name; the two actions after it must still run.
        actions.add(action("action", "noSuchAction"));
        // questAction with act 0 on quest_b is expected to take it off the active list.
        actions.add(action("action", "questAction", "act", 0, "quest", "quest_b"));
        // setFlags must reach the profile exactly once, with the value 5.
        actions.add(action("action", "setFlags", "flags", 5));
        new IslandNetworkActionManager().processActions(actions);

        assertTrue(quests.isQuestActive("quest_a"));
        assertTrue(quests.isQuestFinished("quest_0"));
        assertFalse(quests.isQuestInActiveList("quest_b"));
        assertEquals(1, flags.size());
        assertEquals(5, flags.get(0));
    }

    @Test
    public void unlockGiftsUnlocksTheNextPackAfterOneWithoutDuration() {
        CCDirector.theApp = Robolectric.buildActivity(Activity.class).setup().get();
        // The profile proxy hands out this instance from contentManager, so the result of the
        // action can be read from it directly.
        final ContentManager content = new ContentManager();
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ProfileStateSevice.class},
                (proxy, method, args) -> method.getName().equals("contentManager") ? content
                        : method.getReturnType() == boolean.class ? (Object) false : null));
        ArrayList<Object> packs = new ArrayList<Object>();
        // The first pack has no duration key at all; processing must still go on to the next pack.
        packs.add(action("id", "no_duration"));
        // The second pack, spring, has duration 0 and must end up in the content manager.
        packs.add(action("id", "spring", "duration", 0));
        ArrayList<Object> actions = new ArrayList<Object>();
        actions.add(action("action", "unlockGifts", "itemPacks", packs));
        new IslandNetworkActionManager().processActions(actions);

        assertTrue(content.containsPack("spring"));
    }
}
