package com.garsanex.android.island.social;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IslandSocialManagerTest {

    // A whole-number share time can come back from storage as an Integer; loading goes on and
    // restores the wall count stored after it.
    @Test
    public void wholeNumberShareTimeLoadsAndTheWallCountIsRestored() {
        HashMap<String, Object> storage = new HashMap<String, Object>();
        // The Integer must be read as the number 1000.0, not rejected.
        storage.put("timeFirstCodeSharedFacebook", Integer.valueOf(1000));
        storage.put("wallMsgCount", Integer.valueOf(3));
        IslandSocialManager manager = new IslandSocialManager();

        manager.load(storage);

        assertEquals(1000.0, manager.getTimeCodeShared(IslandSocialManager.CODE_FROM_FACEBOOK), 0.0);
        // wallMsgCount is read after the share time, so this shows loading did not stop at the
        // Integer.
        assertEquals(3, manager.getWallMsgCount());
    }
}
