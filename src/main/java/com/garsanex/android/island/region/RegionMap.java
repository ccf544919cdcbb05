/*
 * Builds a grid of region type codes from three byte files and tracks which of the 24 region ids
 * are unlocked. Codes 1 to 9 and 10 to 16 come from the same region byte under different place
 * bytes, and codes 17 to 23 come from the swim byte; getCellValue folds them into groups 1, 2 and
 * 3. Unlocking, either by purchase in setCell or by restoring a saved list in setItemIds, sets
 * flags and then widens the static tuning bounds that every instance shares. Several getters find
 * the next locked ground or water region by scanning the flags in id order.
 */
package com.garsanex.android.island.region;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building2.GridBounds;
import com.garsanex.android.island.building2.ItemListHolder;
import com.garsanex.android.island.dialogs.RegionUnlockedDialog;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialSharing;
import com.garsanex.android.island.util.CheckedFileStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class RegionMap implements ItemListHolder {
    /**
     * Entries of regions.plist; setCell reads each one as a map with region_id, money1, money2 and
     * iswater.
     */
    ArrayList<Object> regions;
    private ArrayList<Object> borderRegions;
    /**
     * Static cost table handed to tuning by reference in initTuning, so both refer to one array.
     */
    static private int[] unlockCosts = {7, 650, 455, 105, 701, 489, 190, 733, 555, 292, 778, 636, 419, 796,  0, 540, 800, 682, 755, 806,  701, 881, 806,  0, 1008, 805, 722, 1106, 789, 689, 1200, 773, 642, 1282, 760, 616,};
    /**
     * Indexed by region id 0 to 23; an id outside that range throws in setCellFlag and setItemIds.
     */
    boolean[] unlocked = new boolean[24];

    /**
     * Region type code per cell, allocated as [height][width] and filled by buildGrid; 0 means no
     * region.
     */
    char [][] grid;
    /**
     * Static, so every RegionMap and every caller of getGridInfo shares one object; initTuning
     * replaces it.
     */
    private static GridBounds tuning;

    /**
     * Resets the bounds to left 3, top 5, right 8, bottom 6; updateTuning only widens left and
     * right from these values.
     */
    public void initTuning() {
        tuning = new GridBounds();
        tuning.left = 3;
        tuning.top = 5;
        tuning.right = 8;
        tuning.bottom = 6;
        tuning.unlockCosts = unlockCosts;
    }

    /**
     * Groups a type code: 1 to 9 give 1, 10 to 16 give 2, 17 to 23 give 3, and anything else,
     * including 0, gives 0. For example, code 12 gives 2.
     */
    @Override
    public int getCellValue(int c) {
        int v = 0;
        switch (c) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                v = 1;
                break;
            case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                v = 2;
                break;
            case 17: case 18: case 19: case 20: case 21: case 22: case 23:
                v = 3;
                break;

            default:
                break;
        }
        return v;
    }


    /**
     * Runs in order: tuning defaults, then the plist lists, then the grid read from width * height
     * bytes per file.
     */
    public RegionMap(int width, int height) {
        grid = new char [height][width];
        initTuning();
        clearGrid();
        buildGrid(width, height);
    }

    /**
     * Reloads both region lists from their plists; the grid and the unlock flags are left
     * untouched.
     */
    @Override
    public void clearGrid() {
        CheckedFileStream stream = new CheckedFileStream("config/regions.plist", 0);
        regions = org.cocos2d.utils.g.b(stream.getStream());

        CheckedFileStream streamBorder;
        streamBorder = new CheckedFileStream("config/border_regions1.plist", 0);
        borderRegions = org.cocos2d.utils.g.b(streamBorder.getStream());
    }

    /**
     * Reads exactly length bytes, looping because one read may return fewer; if the stream ends
     * first, it throws IOException.
     */
    private byte [] readFile(String name, int length) throws IOException {
        InputStream inputStream =  ServiceLocator.getAssetLoader().open(name);
        byte [] buff = new byte[length];
        int read = 0;

        while (read < buff.length) {
            int io = inputStream.read(buff, read, buff.length - read);
            if (io < 0)
                break;
            read += io;
        }
        if (read < buff.length) {
            throw new IOException("Could not completely read file " + name);
        }
        inputStream.close();
        return buff;
    }

    /**
     * Reads the place, region and swim bytes for each cell and turns them into one type code.
     */
    private void buildGrid(int width, int height) {
        byte []placemap = null;
        byte []swimreg = null;
        byte []mapreg = null;
        int i = 0;
        int total = width * height;
        byte reg;
        byte swim;
        byte place;
        try {
            placemap = readFile("map/placemap.data", total);
            mapreg = readFile("map/mapreg.data", total);
            swimreg = readFile("map/swimreg.data", total);
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                place = placemap[i];
                // Raw place is shifted by one, so raw 0 selects the swim byte for codes 17 to 23,
                // raw 1 and 3 give codes 10 to 16, and raw 2 gives codes 1 to 9. For example, raw
                // place 2 with region byte 4 becomes place 3 and type 5. Other place values and
                // swim values above 6 leave type 0.
                ++place;
                reg = mapreg[i];
                swim = swimreg[i];
                i += 1;
                char type = 0;
                switch (place) {
                    case 1:
                        switch (swim) {
                            case 0:     type = 17; break;
                            case 1:     type = 18; break;
                            case 2:     type = 19; break;
                            case 3:     type = 20; break;
                            case 4:     type = 21; break;
                            case 5:     type = 22; break;
                            case 6:     type = 23; break;
                        } break;
                    case 2:
                        // Region bytes 1 and 7 have no case here, so those cells stay 0;
                        // setCellFlag likewise pairs no code with ids 2 and 8.
                        switch (reg) {
                            case 0:     type = 10; break;
                            case 2:     type = 11; break;
                            case 3:     type = 12; break;
                            case 4:     type = 13; break;
                            case 5:     type = 14; break;
                            case 6:     type = 15; break;
                            case 8:     type = 16; break;
                        } break;
                    case 3:
                        switch (reg) {
                            case 0:     type = 1; break;
                            case 1:     type = 2; break;
                            case 2:     type = 3; break;
                            case 3:     type = 4; break;
                            case 4:     type = 5; break;
                            case 5:     type = 6; break;
                            case 6:     type = 7; break;
                            case 7:     type = 8; break;
                            case 8:     type = 9; break;
                        } break;
                    case 4:
                        switch (reg) {
                            case 0:     type = 10; break;
                            case 2:     type = 11; break;
                            case 3:     type = 12; break;
                            case 4:     type = 13; break;
                            case 5:     type = 14; break;
                            case 6:     type = 15; break;
                            case 8:     type = 16; break;
                        } break;
                    default:
                        break;
                }
                // data is stored column by column, mirrored along the second axis
                grid[y][width - 1 - x] = type;
            }
        }
        // Fixed cells written after the loop, so they override whatever the data files gave at
        // these positions.
        grid[42][63] = 1;
        grid[42][64] = 1;
        grid[42][65] = 1;

        grid[70][74] = 5;
        grid[70][75] = 5;
        grid[70][76] = 5;
        grid[70][77] = 5;
        grid[70][78] = 7;
        grid[70][79] = 7;
        grid[70][80] = 7;
        grid[70][81] = 7;
        grid[70][82] = 7;

        grid[39][83] = 17;
        grid[50][84] = 18;

        grid[22][63] = 17;
        grid[22][64] = 17;
    }

    /**
     * Returns true except for codes 3 to 9 and 19 to 23, which depend on the previous id being
     * unlocked. For example, isCellEmpty(5) returns unlocked[4], while codes 1, 2 and 10 to 18
     * always return true.
     */
    @Override
    public boolean isCellEmpty(int count) {
        switch (count) {
            default: return true;
            case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                return isCellFull(count - 1);
            case 19: case 20: case 21: case 22: case 23:
                return isCellFull(count - 1);
        }
    }


    @Override
    public boolean isCellFull(int i) {
        return unlocked[i];
    }

    /**
     * Unlocks with the region-unlocked event sent.
     */
    public void unlock(int id) {
        setCellFlag(id, true);
    }

    /**
     * Ground id r+1, which region byte r produces under place 3, also unlocks the code that the
     * same byte gives under places 2 and 4; for example, id 5 also unlocks 13. Id 1 also unlocks
     * water id 17, and every other id sets only itself.
     */
    @Override
    public void setCellFlag(int id, boolean makeNotification) {
        switch (id) {
            case 1:
                unlocked[10] = true;
                unlocked[17] = true;
                break;
            case 3:
                unlocked[11] = true;
                break;
            case 4:
                unlocked[12] = true;
                break;
            case 5:
                unlocked[13] = true;
                break;
            case 6:
                unlocked[14] = true;
                break;
            case 7:
                unlocked[15] = true;
                break;
            case 9:
                unlocked[16] = true;
                break;
            default:
                break;
        }
        // Tuning is updated after the flags so that it sees this unlock; the event carries the id
        // boxed as an Integer.
        unlocked[id] = true;
        updateTuning();
        if (makeNotification)
            EventBus.getInstance().notifyListeners("NotifyRegionUnlocked", null, new Integer(id));
    }


    @Override
    public char getCellChar(int i, int j) {
        return grid[i][j];
    }

    /**
     * Looks up the stored code and returns its group from getCellValue, so a cell with no region
     * gives 0; the first argument selects the height dimension of grid.
     */
    @Override
    public int getCellIndex(int col, int row) {
        return getCellValue(grid[col][row]);
    }

    private void clearUnlocked() {
        for (int i = 0; i < 24; ++i) {
            unlocked[i] = false;
        }
    }


    /**
     * Returns the unlocked ids in ascending order; setItemIds takes the same list back.
     */
    @Override
    public ArrayList<Integer> getItemIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>(24);
        for (int i = 0; i < 24; ++i) {
            if (unlocked[i]) {
                ids.add(i);
            }
        }
        return ids;
    }

    /**
     * Sets exactly the listed ids, without the pairing done in setCellFlag, so it relies on the
     * list already holding the paired ids, as getItemIds produces. An empty list restores the
     * start set 1, 10 and 17, and no event is sent.
     */
    @Override
    public void setItemIds(ArrayList<Integer> cellFlags) {
        clearUnlocked();
        for (Integer id : cellFlags) {
            unlocked[id] = true;
        }
        if (cellFlags.isEmpty()) {
            unlocked[1] = true;
            unlocked[10] = true;
            unlocked[17] = true;
        }
        updateWaterAchievements();
        updateTuning();
    }

    /**
     * Walks the water ids from 17 while they are unlocked, so the counter ends at the length of
     * the unbroken run minus one. With 17, 18 and 19 unlocked and 20 locked it ends at 2; with 17
     * locked it is not set.
     */
    private void updateWaterAchievements() {
        for (int i = 17; i <= 23;++i) {
            if (isCellFull(i)) {
                AchievementManager.getInstance().setCounter(i - 17, "count_water_regions");
            } else {
                break;
            }
        }
    }

    /**
     * Returns the regions field itself, so callers see and change the same list.
     */
    @Override
    public ArrayList<Object> getCells() {
        return regions;
    }




    /**
     * cell indexes the regions list, not a region id; the id comes from region_id in that entry.
     * The chosen cost is passed negated to both the balance check and the balance change, and
     * nothing else happens if the check fails.
     */
    @Override
    public void setCell(int cell, int tradeCurrency) { // 0 = money1, otherwise money2
        HashMap<Object, Object> region = (HashMap<Object, Object>)getCells().get(cell);
        int regionId = (Integer)region.get("region_id");
        int cost = (Integer)region.get(tradeCurrency == 0 ? "money1" : "money2");
        if (tradeCurrency == 0) {
            if (ServiceLocator.getCounter().hasValue(-cost)) {
                ServiceLocator.getCounter().setValue(-cost);  //списываем money1
                EventLogger.getInstance().logEvent("money1_item_bought", "type", "region", "cost", cost, "itemId", regionId, "part", 1);
            }
            else {
                return;
            }
        }
        else {
            if (ServiceLocator.getUserProfile().hasMoney2(-cost)) {
                ServiceLocator.getUserProfile().addMoney2(-cost);  //списываем money2
                EventLogger.getInstance().logEvent("egi", "type", "region", "cost", cost, "itemId", regionId, "part", 1);
            }
            else {
                return;
            }
        }

        // After payment come the sound, the unlock with its event, the region refresh, the dialog,
        // the achievement counters and sharing progress, with saveState last so the save includes
        // the new unlock.
        SoundManager.playEffect(R.raw.click_to_collect_profit);
        unlock(regionId);
        ServiceLocator.getGameController().refreshRegions();

        String title = c.h().b().getString(R.string.gratsTitleText);
        String buttonText = c.h().b().getString(R.string.buttonCloseText);
        // iswater must be a Boolean here or the cast fails; it picks the water or the ground
        // message.
        String message = ((Boolean)region.get("iswater")) ? c.h().b().getString(R.string.gratsRegionWaterUnlocked) : c.h().b().getString(R.string.gratsRegionGroundUnlocked);
        RegionUnlockedDialog.show(title, message);
        if (region.get("iswater").equals(true))
            AchievementManager.getInstance().increaseCounter(1, "count_water_regions");
        AchievementManager.getInstance().increaseCounter(1, "count_regions");
        SocialSharing.notifyProgress();
        ServiceLocator.getGameController().saveState();
    }






    @Override
    public boolean isSameCell(int i, int j) {
        return true;
    }



    /**
     * Only widens: left goes from 3 to 2, 1 and 0 as water ids 19, 21 and 23 unlock, and right
     * goes from 8 to 9, 10 and 11 for ids 18, 20 and 22. Later checks win, so with 19 and 23
     * unlocked left is 0 whatever 21 is; in this class only initTuning narrows the bounds again.
     */
    private void updateTuning() {
        if (isCellFull(19)) {
            tuning.left = 2;
        }
        if (isCellFull(21)) {
            tuning.left = 1;
        }
        if (isCellFull(23)) {
            tuning.left = 0;
        }

        if (isCellFull(18)) {
            tuning.right = 9;
        }
        if (isCellFull(20)) {
            tuning.right = 10;
        }
        if (isCellFull(22)) {
            tuning.right = 11;
        }
    }

    @Override
    public GridBounds getGridInfo() {
        return tuning;
    }

    /**
     * Returns the first locked ground id from 1 to 9, or 0 if all nine are unlocked; with ids 1 to
     * 3 unlocked it returns 4.
     */
    @Override
    public int getWidth() {
        int i = 1;
        while (i <= 9) {
            if (!unlocked[i])
                return i;
            ++i;
        }
        return 0;

    }

    /**
     * Same scan as getWidth but minus 2: ids 1 to 3 unlocked gives 2, id 1 locked gives -1, and 8
     * is returned when all nine are unlocked.
     */
    @Override
    public int getHeight() {
        int i = 1;
        while (i <= 9) {
            if (!unlocked[i])
                return i - 2;
            ++i;
        }

        return 8;
    }

    /**
     * Returns the first locked water id minus 9: with 17 and 18 unlocked it returns 19 - 9 = 10,
     * and 15 when all seven are unlocked.
     */
    @Override
    public int getDepth() {
        for (int i = 17; i <= 23; ++i) {
            if (!unlocked[i])
                return i - 2 - 7;
        }
        return 15;
    }

    /**
     * Returns the first locked water id, or 0 when ids 17 to 23 are all unlocked.
     */
    @Override
    public int getRows() {
        for (int i = 17; i <= 23; ++i) {
            if (!unlocked[i])
                return i;
        }
        return 0;
    }

    @Override
    public int getColumns() {
        return 2;
    }

    @Override
    public int getMinX() {
        return 1;
    }

    @Override
    public int getMaxX() {
        return 17;
    }

    @Override
    public int getMinY() {
        return 91 + 16;
    }

    @Override
    public int getMaxY() {
        return 91 + 16;
    }

    /**
     * Builds a new list on each call holding the ids 2 to 9 and 18 to 23 as Integers, 14 entries
     * in all.
     */
    @Override
    public ArrayList<Object> getNeighbors() {
        ArrayList<Object> neighbors = new ArrayList<Object>();
        for (int i = 2; i <= 9; ++i) {
            neighbors.add(i);
        }
        for (int i = 18; i <= 23; ++i) {
            neighbors.add(i);
        }
        return neighbors;
    }

    /**
     * Casts the i-th entry of the border list; an index outside that list throws.
     */
    @Override
    public ArrayList<Object> getRow(int i) {
        return (ArrayList<Object>)borderRegions.get(i);
    }

    @Override
    public boolean isFull() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }
}
