/*
 * Round-trips saves through SaveManager in the Robolectric files directory. saveGame writes a
 * dict, loadGameDict returns the newest save that reads back cleanly and records which file it
 * came from, and makeFileBackup copies a save under another name. The second test flips one bit in
 * the newest file. readSaveDictFromPath then rejects that file with error code 2, while
 * loadGameDict reports the error and falls back to profile1.sav, which holds the earlier save.
 */
package com.garsanex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveManagerTest {
    /**
     * Stores a long so the loaded value compares equal to 10L.
     */
    private static HashMap<String, Object> save(long money) {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("money1", money);
        return dict;
    }

    @Test
    public void savedGameLoadsBackAndItsBackupRestores() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SaveManager manager = new SaveManager(activity, "IslandDemoAppDelegate");

        manager.saveGame(save(10L));
        ArrayList<SaveManager.LoadErrorInfo> errors = new ArrayList<SaveManager.LoadErrorInfo>();
        assertEquals(10L, manager.loadGameDict(errors).get("money1"));
        assertEquals(0, errors.size());
        // The first save is written to profile0.sav.
        assertEquals("profile0.sav", manager.getLoadedFileName());

        // The backup copies the save holding 10 before the next save writes 20, so each file can
        // be checked for its own value.
        manager.makeFileBackup(manager.getLoadedFileName(), "before_restore", null);
        manager.saveGame(save(20L));
        assertEquals(10L, manager.readSaveDictFromPath("before_restore.sav", null).get("money1"));
        assertEquals(20L, manager.loadGameDict(null).get("money1"));
    }

    @Test
    public void changedSaveFailsItsChecksumAndFallsBackToTheOlderOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SaveManager manager = new SaveManager(activity, "IslandDemoAppDelegate");
        manager.saveGame(save(10L));
        manager.saveGame(save(20L));

        // Opens the file in the activity's files directory, where the manager writes its saves.
        RandomAccessFile file = new RandomAccessFile(new File(activity.getFilesDir(), "profile0.sav"), "rw");
        // The byte before the stream's end marker is the low byte of the saved value.
        file.seek(file.length() - 2);
        int valueByte = file.read();
        file.seek(file.length() - 2);
        // XOR with 1 flips the lowest bit, so 20 becomes 21 and the file keeps its length; only
        // the checksum reveals the change.
        file.write(valueByte ^ 1);
        file.close();

        // LoadErrorInfo is an inner class, so it is created through the manager.
        SaveManager.LoadErrorInfo error = manager.new LoadErrorInfo();
        assertNull(manager.readSaveDictFromPath("profile0.sav", error));
        assertEquals(2, error.getErrCode());

        ArrayList<SaveManager.LoadErrorInfo> errors = new ArrayList<SaveManager.LoadErrorInfo>();
        // The failed profile0.sav is listed as the first error, and the value 10 comes from
        // profile1.sav.
        assertEquals(10L, manager.loadGameDict(errors).get("money1"));
        assertEquals(2, errors.get(0).getErrCode());
        assertEquals("profile1.sav", manager.getLoadedFileName());
    }
}
