/*
 * Loads a saved gift state whose "mStoreMapGifts" list holds one building dict with a name and a
 * long unique id. It then checks that reset leaves getStoredMapGifts empty.
 */
package com.garsanex.android.common.social;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GiftManagerTest {

    // A new game starts without the buildings the old island had put into the gift storage.
    @Test
    public void resetForANewGameEmptiesTheStoredMapGifts() {
        // The gift manager is built on a fresh SocialManager; nothing else is set up.
        GiftManager gifts = new GiftManager(new SocialManager());
        HashMap<String, Object> hut = new HashMap<String, Object>();
        hut.put("name", "hut");
        hut.put("uniq", 7L);
        ArrayList<HashMap<String, Object>> stored = new ArrayList<HashMap<String, Object>>();
        stored.add(hut);
        HashMap<String, Object> saved = new HashMap<String, Object>();
        saved.put("mStoreMapGifts", stored);
        gifts.load(saved);

        gifts.reset();

        assertEquals(0, gifts.getStoredMapGifts().size());
    }
}
