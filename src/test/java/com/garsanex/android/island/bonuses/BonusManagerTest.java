/*
 * Checks how the bonus manager pays out a drop and how it rolls a time bonus. The first test stubs
 * the profile so that money1 can be applied and money2 cannot, then records each apply call. The
 * second test gives a time bonus as "min;max" and rolls it many times.
 */
package com.garsanex.android.island.bonuses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class BonusManagerTest {
    /**
     * Holds each apply call as its method name and first argument.
     */
    private final ArrayList<String> paid = new ArrayList<String>();

    @Test
    public void droppedItemsArePaidIntoTheProfileAndMoneyItCannotTakeIsLost() {
        // canApplyMoney1 answers true and canApplyMoney2 answers false. Any method starting with
        // "apply" is recorded, and every call returns null.
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ProfileStateSevice.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("canApplyMoney1"))
                        return true;
                    if (name.equals("canApplyMoney2"))
                        return false;
                    if (name.startsWith("apply"))
                        paid.add(name + " " + args[0]);
                    return null;
                }));
        ArrayList<BonusDropItem> drop = new ArrayList<BonusDropItem>();
        drop.add(new BonusDropItem("money1", 100));
        drop.add(new BonusDropItem("money2", 5));
        drop.add(new BonusDropItem("exp", 30));

        // 100 money1 is accepted and paid. The 5 money2 is refused and never applied. The 30 exp
        // is paid, giving exactly two records in that order.
        new BonusManager().applyDropItems(drop);

        assertEquals(2, paid.size());
        assertEquals("applyMoney1 100", paid.get(0));
        assertEquals("applyExp 30", paid.get(1));
    }

    @Test
    public void timeBonusGivenAsMinAndMaxStaysBetweenThem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCDirector.sharedDirector().attachInView(new CCGLSurfaceView(activity));
        BonusManager manager = new BonusManager();
        ServiceLocator.register(manager);
        HashMap<String, Object> bonus = new HashMap<String, Object>();
        bonus.put("name", TimeBonusHandler.sType);
        // The value "60;120" gives the bonus a minimum of 60 and a maximum of 120.
        bonus.put("value", "60;120");
        manager.addInstantBonus(bonus, null);

        // Two hundred rolls must all land between 60 and 120, with both ends allowed.
        for (int i = 0; i < 200; i++) {
            int value = manager.instantBonusValue(TimeBonusHandler.sType, null);
            assertTrue("rolled " + value, value >= 60 && value <= 120);
        }
    }
}
