/*
 * Tracks which of 43 map regions (ids 0 to 42) are unlocked, and loads a byte-per-cell tile grid
 * from a raw asset and region data from two plist configs. The constructor reads the plists, then
 * the tiles, then builds the GridBounds that every later unlock reshapes. Unlocks come from
 * purchases in setCell, from two event-bus listeners added by registerListeners, or from a saved
 * id list in setItemIds. The scan getters report the first locked region in the 1-17 and 18-31
 * chains.
 */
package com.garsanex.android.island.map;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building2.GridBounds;
import com.garsanex.android.island.building2.ItemListHolder;
import com.garsanex.android.island.condition.ConditionGroup;
import com.garsanex.android.island.dialogs.RegionUnlockedDialog;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialSharing;
import com.garsanex.android.island.util.CheckedFileStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class RegionMap implements ItemListHolder
{
	/**
	 * Region unlocked by the "NotifyBridgeIsActive" listener, and the one whose state isFull
	 * reports.
	 */
	final static int BRIDGE_REGION_ID =1;
    /**
     * Region unlocked by the "NotifyPharosIsActive" listener, and the one whose state isEmpty
     * reports.
     */
    final static int PHAROS_REGION_ID =18;
    /**
     * Static, so all instances share one bounds object, and each new RegionMap replaces it in
     * applyConfig.
     */
    private static GridBounds regionConfig;
    private EventListener bridgeListener;
    private EventListener pharosListener;
    /**
     * Indexed by region id 0 to 42; any id outside that range throws
     * ArrayIndexOutOfBoundsException in setCellFlag, setItemIds and isCellFull.
     */
    private boolean[] unlocked = new boolean[43];
	private ArrayList<Object> regionList;
	private ArrayList<Object> borderRegionList;
    /**
     * Indexed tiles[row][column]; each cell holds one unsigned byte of map2.raw, 0 to 255.
     */
    private char tiles[][];

    /**
     * Sixteen triples, one for each index 0 to 15, the range that updateRegionConfig moves start
     * and end across.
     */
    private static int[] regionLayout = {
            505, -20, 180,
            620, -40, 170,
            700, -60, -60,
            805, -85, 100,
            925, -110, 50,
            1063, -140, 32,
            1195, -140, 25,
            1320, -140, 25,
            1455, -140, 25,
            1585, -150, 50,
            1710, -140, 80,
            1840, -120, 100,
            1945, -70, 200,
            2055, -25, 250,
            2160, -50, 205,
            2270, -100, 105,
    };

	public RegionMap(int width, int height) {
        // Allocated before loadTiles, which writes into it; if the load fails every cell stays
        // '\0'.
        tiles = new char[height][width];
        clearGrid();
        loadTiles(width,height);
        // Runs last, so regionConfig exists before any unlock calls updateRegionConfig, which
        // dereferences it.
        applyConfig();
	}

    @Override
    public int getCellValue(int value){
        int value1;
        switch(value){
            case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16:case 17:
                value1 =1;
            break;

            case 18: case 19: case 20: case 21: case 22: case 23: case 24: case 25: case 26: case 27: case 28: case 29: case 30: case 31:
                value1=3;
                break;

            case 32: case 33: case 34: case 35: case 36: case 37: case 38: case 39: case 40: case 41: case 42:
                value1=2;
            break;

            default:
                value1 = 0;
            break;
        }
        return value1;
    }

    public void registerListeners() {
        // Restores region 1 on startup only when the controller reports not dirty and already
        // holds item 1; this path also sends the unlock event.
        if (!ServiceLocator.getGameController().isDirty() && ServiceLocator.getGameController().hasItem(BRIDGE_REGION_ID)) {
            unlockRegion(BRIDGE_REGION_ID);
        }

        bridgeListener = new EventListener("NotifyBridgeIsActive") {
            @Override
            public void onEvent(Object object1, Object object2) {
                unlockRegion(BRIDGE_REGION_ID);
                // Sent after unlockRegion, so "NotifyRegionUnlocked" for region 1 is dispatched
                // before this label event.
                EventBus.getInstance().notifyListeners("NotifyBrindgeIsActiveExpandLabel", null, null);
            }
        };
        EventBus.getInstance().addListener(bridgeListener);

        pharosListener = new EventListener("NotifyPharosIsActive") {
            @Override
            public void onEvent(Object object1, Object object2) {
                unlockRegion(PHAROS_REGION_ID);
            }
        };
        EventBus.getInstance().addListener(pharosListener);
    }

    @Override
    public void clearGrid() {
		// Each call re-reads both plists and replaces the lists, discarding any earlier contents.
		regionList = org.cocos2d.utils.g.b(new CheckedFileStream("config/regions2.plist", 0).open());
		borderRegionList = org.cocos2d.utils.g.b(new CheckedFileStream("config/border_regions2.plist", 0).open());
    }

    private void applyConfig() {
        regionConfig = new GridBounds();
        regionConfig.start = 1;
        regionConfig.end = 3;
        regionConfig.offsetX = 0;
        regionConfig.offsetY = 0;
        regionConfig.points = regionLayout;
    }

    private byte[] readRawFile(String filename, int size) throws IOException {
        InputStream is = ServiceLocator.getAssetLoader().openStream(filename);
        byte[] buffer = new byte[size];
        int totalBytesRead;
        int bytesRead;
        // A single read may return fewer bytes than asked, so the loop keeps reading until the
        // buffer is full or read returns -1 at end of stream.
        for(totalBytesRead = 0; totalBytesRead < buffer.length; totalBytesRead += bytesRead) {
            bytesRead = is.read(buffer, totalBytesRead, buffer.length - totalBytesRead);
            if(bytesRead < 0) {
                break;
            }
        }

        // A short file is an error: with size 10000 and only 9000 bytes available, this throws
        // rather than returning a partly filled buffer.
        if(totalBytesRead < buffer.length) {
            throw new IOException("Could not completely read file " + filename);
        } else {
            is.close();
            return buffer;
        }
    }

    private void loadTiles(int width, int height) {
        byte[] content;

        try {
            // Expects exactly width*height bytes, one per cell, in row-major order.
            content = readRawFile("map/map2.raw", width*height);

            for (int i = 0; i < width*height; i++) {
                // Row-major: the row is i / width and the column is i % width. For example, with
                // width = height = 100, i =
                // 250 gives tiles[2][50].
                int h = i/width;
                int w = i%width;
                // Masking keeps the byte unsigned, so byte -1 becomes char 255 rather than 65535.
                char value = (char) (content[i] & 0xFF);
                tiles[h][w] = value;
            }

        } catch (IOException e) {
            // The failure is only printed; the grid keeps all zeros, which getCellValue maps to
            // group 0.
            e.printStackTrace();
        }
    }

    @Override
    public char getCellChar(int h, int w) {
        return tiles[h][w];
    }

    @Override
    public int getCellIndex(int h, int w) {
        // The char tile value widens to int, so tile 5 gives group 1.
        return getCellValue(tiles[h][w]);
    }


    @Override
    public void setCellFlag(int index, boolean notify) {

        // some regions also unlock dependent regions
        switch(index) {
            case 15:
                unlocked[32] = true;
                unlocked[33] = true;
                unlocked[34] = true;
                unlocked[35] = true;
                unlocked[36] = true;
                unlocked[37] = true;
                unlocked[38] = true;
                unlocked[39] = true;
                unlocked[40] = true;
                break;
            case 16:
                unlocked[41] = true;
                break;
            case 17:
                unlocked[42] = true;
                break;
        }

        unlocked[index] = true;
        // Runs before the event is sent, so listeners see the updated bounds.
        updateRegionConfig();

        if (notify) {
            // The event carries the unlocked index as its second payload; the dependent ids get no
            // event of their own.
            EventBus.getInstance().notifyListeners("NotifyRegionUnlocked", null, new Integer(index));
        }
    }

    public void unlockRegion(int index) {
        setCellFlag(index, true);
    }

    public void clearUnlocked() {
    }

    @Override
    public ArrayList<Integer> getItemIds() {
        // Ids come out in ascending order, for example [1, 2, 18].
        ArrayList<Integer> list = new ArrayList<Integer>(unlocked.length);

        for(int i = 0; i < unlocked.length; ++i) {
            if (unlocked[i]) {
                list.add(i);
            }
        }

        return list;
    }

    @Override
    public void setItemIds(ArrayList<Integer> list) {
        clearUnlocked();
        // Sets only the listed ids: no dependent-region cascade and no events, and duplicate ids
        // are harmless.
        for(int i: list) {
            unlocked[i] = true;
        }

        updateRegionConfig();
    }

    @Override
    public ArrayList<Object> getCells() {
        return regionList;
    }
    @Override
    public void setCell(int id, int flag) {
        HashMap<String, Object> cell = (HashMap<String, Object>)getCells().get(id);
        int domId = (Integer)cell.get("region_id");
        // Flag 0 prices in money via "money1" and the counter; any other flag uses "money2" and
        // piastres from the user profile.
        int effective_price = (Integer)cell.get(flag == 0 ? "money1" : "money2");

        if (flag == 0) {
            // The configured value is negated before both the check and the spend. If funds fall
            // short the method returns silently with nothing changed.
            if (!ServiceLocator.getCounter().hasEnoughMoney(-effective_price)) {
                return;
            }

            ServiceLocator.getCounter().spendMoney(-effective_price);
            EventLogger.getInstance().logEvent("money1_item_bought", "type", "region", "cost", effective_price, "itemId", domId, "part", 2);
        } else {
            if (!ServiceLocator.getUserProfile().hasEnoughPiastres(-effective_price)) {
                return;
            }

            ServiceLocator.getUserProfile().spendPiastres(-effective_price);
            EventLogger.getInstance().logEvent("egi", "type", "region", "cost", effective_price, "itemId", domId, "part", 2);
        }

        SoundManager.playEffect(R.raw.click_to_collect_profit);
        // Unlocks with notify, so "NotifyRegionUnlocked" is sent before the dialog, achievement,
        // share and controller callbacks run.
        unlockRegion(domId);
        ServiceLocator.getGameController().clearEffects();

        String title = org.cocos2d.h.c.h().b().getString(R.string.gratsTitleText);
        String buttonOK = org.cocos2d.h.c.h().b().getString(R.string.buttonCloseText);
        // The "iswater" entry chooses between the water and ground congratulation text; the entry
        // needs this key, or the unboxing fails.
        String message = ((Boolean)cell.get("iswater")).booleanValue() ?
                         org.cocos2d.h.c.h().b().getString(R.string.gratsRegionWaterUnlocked) :
                         org.cocos2d.h.c.h().b().getString(R.string.gratsRegionGroundUnlocked);

        RegionUnlockedDialog.show(title, message);

        AchievementManager.getInstance().increaseCounter(1, "count_regions_2");
        SocialSharing.postTwitterShare();

        ServiceLocator.getGameController().onRegionPurchased();
    }

	@Override
	public boolean isCellEmpty(int id) {
        boolean empty = true;

        switch (id){
            case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11:case 12:case 13:case 14:case 15:case 16:case 17:
                empty = isCellFull(id-1);
                break;
            case 19: case 20: case 21: case 22: case 23: case 24: case 25: case 26: case 27: case 28:case 29:case 30:case 31:
                empty = isCellFull(id-1);
                break;
        }

        return empty;
	}

    @Override
    public boolean isFull() {
        return isCellFull(BRIDGE_REGION_ID);
    }

    @Override
    public boolean isEmpty() {
        return isCellFull(PHAROS_REGION_ID);
    }

    @Override
    public ArrayList<Object> getRow(int id) {
        return (ArrayList<Object>) borderRegionList.get(id);
    }

    @Override
    public boolean isCellFull(int index) {
        return unlocked[index];
    }

    @Override
    public boolean isSameCell(int id, int flag) {
        HashMap<String, Object> cell = (HashMap<String, Object>)getCells().get(id);
        String restrictionKey = (String)cell.get("restriction");
        if (restrictionKey != null) {
            return ConditionGroup.loadByKey(restrictionKey).isMet();
        }
        return true;
    }

    /**
     * Checks only ever move end up or start down, and nothing resets them. Later checks overwrite
     * earlier ones, so with 21 and 24 unlocked end becomes 8, and unlocking 20 sets start to 0.
     */
    private void updateRegionConfig() {
        if (isCellFull(19)) {
            regionConfig.end = 4;
        }

        if (isCellFull(20)) {
            regionConfig.start = 0;
        }

        if (isCellFull(21)) {
            regionConfig.end = 5;
        }

        if (isCellFull(22)) {
            regionConfig.end = 6;
        }

        if (isCellFull(23)) {
            regionConfig.end = 7;
        }

        if (isCellFull(24)) {
            regionConfig.end = 8;
        }

        if (isCellFull(25)) {
            regionConfig.end = 9;
        }

        if (isCellFull(26)) {
            regionConfig.end = 10;
        }

        if (isCellFull(27)) {
            regionConfig.end = 11;
        }

        if (isCellFull(28)) {
            regionConfig.end = 12;
        }

        if (isCellFull(29)) {
            regionConfig.end = 13;
        }

        if (isCellFull(30)) {
            regionConfig.end = 14;
        }

        if (isCellFull(31)) {
            regionConfig.end = 15;
        }
    }

    @Override
    public GridBounds getGridInfo() {
        return regionConfig;
    }

    @Override
    public int getWidth() {
        for(int i = 1; i <= 17; ++i) {
            if (!unlocked[i]) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public int getHeight() {
        for(int i = 1; i <= 17; ++i) {
            if (!unlocked[i]) {
                return i - 2;
            }
        }

        return 16;
    }

    @Override
    public int getDepth() {
        for(int i = 18; i <= 31; ++i) {
            if (!unlocked[i]) {
                return i - 2 + 0;
            }
        }

        return 23;
    }

    @Override
    public int getRows() {
        for(int i = 18; i <= 31; ++i) {
            if (!unlocked[i]) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public int getFirstPurchasableRegion() {
        return 2;
    }

    @Override
    public int getBridgeRegion() {
        return 1;
    }

    @Override
    public int getPharosRegion() {
        return 18;
    }

    @Override
    public int getOffsetX() {
        return 170;
    }

    @Override
    public int getOffsetY() {
        return 170;
    }

    @Override
    public ArrayList<Object> getNeighbors() {
        ArrayList<Object> list = new ArrayList<Object>();

        for(int i = 2; i <= 17; ++i) {
            list.add(i);
        }

        for(int i = 19; i <= 31; ++i) {
            list.add(i);
        }

        return list;
    }
}
