/*
 * Registers one dynamic proxy in the ServiceLocator that stands in for ConfigService, GameService
 * and ProfileStateSevice. It answers the few calls the gift box code makes and gives default
 * values for the rest. The config's "gift_box" section holds a single marathon box listing two
 * buffs. After the box is added, a NotifyBuffComplete naming one of those buffs is posted on the
 * default notification center. The box must still be present afterwards.
 */
package com.garsanex.android.island;

import static org.junit.Assert.assertNotNull;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.services.ConfigService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuffGiftBoxManagerTest {
    private BuffGiftBoxManager manager;

    @Test
    public void anUnopenedBoxStaysWhenABuffOfTheSameNameCompletes() {
        HashMap<String, Object> box = new HashMap<String, Object>();
        box.put("type", "marathon");
        box.put("marathon_buffs", new ArrayList<String>(Arrays.asList("marathon_buff_1", "marathon_buff_2")));
        final HashMap<String, Object> boxes = new HashMap<String, Object>();
        boxes.put("gift_box_1", box);
        final BuffsManager buffs = new BuffsManager();
        // "get" returns the box table for "gift_box" and an empty map for any other key.
        // getLastMarathon returns the current time in whole seconds. getBuffsManager always
        // returns the same BuffsManager. getGiftBoxManager reads the manager field at call time.
        ServiceLocator.register(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ConfigService.class, GameService.class, ProfileStateSevice.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("get"))
                        return args[0].equals("gift_box") ? boxes : new HashMap<String, Object>();
                    if (name.equals("getLastMarathon"))
                        return (int) (System.currentTimeMillis() / 1000);
                    if (name.equals("getBuffsManager"))
                        return buffs;
                    if (name.equals("getGiftBoxManager"))
                        return manager;
                    // Other calls get zero or false for primitive return types, since a proxy
                    // returning null for a primitive type throws NullPointerException; object
                    // types get null.
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                }));
        // The field is set only after registration; because the proxy reads it on each call,
        // getGiftBoxManager returns this manager from here on.
        manager = new BuffGiftBoxManager();
        manager.addBox("gift_box_1");

        // The buff of an earlier box ends; the new box has not been opened yet.
        NotificationCenter.defaultCenter().postNotification("NotifyBuffComplete", null, "marathon_buff_1");

        // The box added above must survive the completion of a buff with the same name.
        assertNotNull(manager.getBox("gift_box_1"));
    }
}
