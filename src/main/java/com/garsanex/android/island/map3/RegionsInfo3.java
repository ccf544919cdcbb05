/*
 * Builds the region grid for a square tile map and tracks which regions are unlocked. The
 * constructor parses two plist lists of region and border descriptions, then decodes three raw
 * byte maps into region ids: a place map picks ground, beach or water, and a zone map picks the
 * numbered region. The unlocked flag array is the shared state. Unlock, load and purchase write
 * it, and each unlock or load then moves the edges of the static border description as water
 * regions open. Ground regions 1 to 9 and water regions 1 to 8 unlock in chain order, and a
 * purchase charges a currency, unlocks, shows a window and saves.
 */
package com.garsanex.android.island.map3;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.map.BorderInfo;
import com.garsanex.android.island.map.MapRegions;
import com.garsanex.android.island.services.RegionService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialHelper;
import com.garsanex.android.island.ui.RegionUnlockedWindow;
import com.garsanex.android.island.ui.WindowsManager;
import com.garsanex.android.island.util.CheckFileSum;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.utils.PlistParser;

public class RegionsInfo3 implements MapRegions, RegionService
{
    /**
     * Region ids are chars so that one grid cell holds one id. Ids 1-10 are ground, 11-18 beach
     * and 19-27 water, and each id indexes regionunlocked directly.
     */
    public static final char REGION_NONE = 0;
    public static final char REGION_GROUND_0 = 1;
    public static final char REGION_GROUND_1 = 2;
    public static final char REGION_GROUND_2 = 3;
    public static final char REGION_GROUND_3 = 4;
    public static final char REGION_GROUND_4 = 5;
    public static final char REGION_GROUND_5 = 6;
    public static final char REGION_GROUND_6 = 7;
    public static final char REGION_GROUND_7 = 8;
    public static final char REGION_GROUND_8 = 9;
    public static final char REGION_GROUND_9 = 10;
    public static final char REGION_BEACH_0 = 11;
    public static final char REGION_BEACH_1 = 12;
    public static final char REGION_BEACH_2 = 13;
    public static final char REGION_BEACH_3 = 14;
    public static final char REGION_BEACH_4 = 15;
    public static final char REGION_BEACH_5 = 16;
    public static final char REGION_BEACH_6 = 17;
    public static final char REGION_BEACH_7 = 18;
    public static final char REGION_WATER_0 = 19;
    public static final char REGION_WATER_1 = 20;
    public static final char REGION_WATER_2 = 21;
    public static final char REGION_WATER_3 = 22;
    public static final char REGION_WATER_4 = 23;
    public static final char REGION_WATER_5 = 24;
    public static final char REGION_WATER_6 = 25;
    public static final char REGION_WATER_7 = 26;
    public static final char REGION_WATER_8 = 27;
    /**
     * Sizes the unlocked flag array, the save list and every loop over all regions.
     */
    public static final char REGIONS_COUNT = 28;
    /**
     * Only currentWaterRegion uses this; subtracted together with 2, it maps water ids 19-27 down
     * to 10-18.
     */
    public static final int WATER_SHIFT = 7;

    /**
     * getMapWidth and getMapHeighth report these constants, whatever size was passed to the
     * constructor.
     */
    public static final int MAP_WIDTH = 107;
    public static final int MAP_HEIGHT = 107;

    /**
     * One flag per region id, all false until regionUnlock, load or postInit sets them.
     */
    boolean regionunlocked[] = new boolean[REGIONS_COUNT];
    char regionmap[][];

    /**
     * List of per-region dictionaries from regions3.plist; buyRegion reads region_id, money1,
     * money2 and iswater from an entry.
     */
    ArrayList<Object> _info;
    /**
     * List of lists from border_regions3.plist, handed out whole by borderInfo() or one element at
     * a time by getBorderInfo(int).
     */
    private ArrayList<Object> _borderInfo;

    /**
     * Static, so every instance shares it; each constructor replaces it, and updateBorderInfo then
     * mutates it in place.
     */
    private static BorderInfo mBorderInfo;

    /**
     * 42 ints grouped as 14 triples; the l and r edge values this class sets always stay within
     * 0..13.
     */
    private static int waterdata[] = new int[]
    {-155, 760, 616,
    -10, 760, 616,
    100, 773, 642,
    190, 775, 670,
    292, 805, 710,
    420, 805, 682,
    560, 805, 695,
    755, 800, 701,
    895, 800, 675,
    1020, 775, 620,
    1120, 730, 550,
    1200, 701, 489,
    1310, 650, 455,
    1440, 650, 475};


    /**
     * loadRegionMap writes file cell (x, y) to regionmap[y][width-1-x], so equal width and height
     * keep those writes inside the array allocated here. Each data file must also hold at least
     * width*height bytes.
     */
    public RegionsInfo3(int width, int height)
    {
        regionmap = new char[width][height];

        initBorderInfo();

        reloadRegionsInfo();

        loadRegionMap(width, height);
    }

    /**
     * Replaces both parsed lists; unlock flags and the region grid are left as they are, so this
     * can run again after construction.
     */
    public void reloadRegionsInfo()
    {
        CheckFileSum regionsSum = new CheckFileSum("config/regions3.plist", 0);
        InputStream regionsFileStream = regionsSum.getInputStream();

        _info = PlistParser.parseArray(regionsFileStream);


        CheckFileSum borderFileSum = new CheckFileSum("config/border_regions3.plist", 0);
        InputStream bordersFileStream = borderFileSum.getInputStream();

        _borderInfo = PlistParser.parseArray(bordersFileStream);
    }

    /**
     * Starting edges before any water region opens; updateBorderInfo only ever changes l and r, so
     * wl and wr keep these values.
     */
    private void initBorderInfo()
    {
        mBorderInfo = new BorderInfo();
        mBorderInfo.l = 5;
        mBorderInfo.wl =6;
        mBorderInfo.r = 8;
        mBorderInfo.wr = 7;
        mBorderInfo.waterdata = waterdata;
    }

    /**
     * Fills exactly maxLength bytes and loops because one read may return fewer bytes than asked.
     * Hitting end of stream first raises IOException, and bytes past maxLength are left unread.
     * For a 107x107 map maxLength is 11449.
     */
    private byte[] getBytes(String path, int maxLength) throws IOException
    {
        InputStream gameContentInputStream = ServiceLocator.getContentService().getInputStream(path);
        byte[] bytes = new byte[maxLength];

        int length = 0;
        int maxOffset = bytes.length;
        while (length < maxOffset)
        {
            int aReadBytes = gameContentInputStream.read(bytes, length, maxOffset - length);
            if (aReadBytes < 0)
                break;
            length += aReadBytes;
        }

        if (length < maxOffset)
            throw new IOException("Could not completely read file " + path);

        gameContentInputStream.close();
        return bytes;
    }

    /**
     * Decodes the three data files cell by cell; the same index addresses all three, so their
     * layouts must match.
     */
    private void loadRegionMap(int width, int height)
    {
        byte[] pmap = null;
        byte[] mmap = null;
        byte[] smap = null;

        // One byte per cell in each file.
        int datasize = width*height;

        try
        {
            pmap = getBytes("map/placemap3.data", datasize);
            mmap = getBytes("map/mapreg3.data", datasize);
            smap = getBytes("map/swimreg3.data", datasize);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Per-region cell tallies, indexed the same way as the region id constants.
        int datacount[] = new int[28];

        int index = 0;
        char region = REGION_NONE;

        int rms=0;
        int ms=0;
        int ss=0;

        // The file order has x in the outer loop, so each run of height consecutive bytes is one x
        // column.
        for(int x=0; x<width; x++)
        {
            for(int y=0; y<height; y++)
            {
                // Adding 1 turns raw place byte 0 into case 1 (water); raw 1 and 3 become beach
                // and raw 2 ground. Bytes are signed, so raw values above 127 arrive negative and
                // fall to default.
                ms = pmap[index]+1;
                rms = mmap[index];
                ss = smap[index];

                region = REGION_NONE;

                // place map: 1 - water, 2 and 4 - beach, 3 - ground
                switch(ms)
                {
                    case 1:
                    {
                        // Swim map value to water id: 9 gives WATER_0, 0-4 give WATER_1-5, 6 gives
                        // WATER_6, 10 gives WATER_7 and 8 gives WATER_8. Other values such as 5 or
                        // 7 leave the cell REGION_NONE.
                        switch (ss)
                        {
                            case 0:
                            {
                                region = REGION_WATER_1;
                                datacount[20]++;
                                break;
                            }
                            case 1:
                            {
                                region = REGION_WATER_2;
                                datacount[21]++;
                                break;
                            }
                            case 2:
                            {
                                region = REGION_WATER_3;
                                datacount[22]++;
                                break;
                            }
                            case 3:
                            {
                                region = REGION_WATER_4;
                                datacount[23]++;
                                break;
                            }
                            case 4:
                            {
                                region = REGION_WATER_5;
                                datacount[24]++;
                                break;
                            }
                            case 10:
                            {
                                region = REGION_WATER_7;
                                datacount[26]++;
                                break;
                            }
                            case 6:
                            {
                                region = REGION_WATER_6;
                                datacount[25]++;
                                break;
                            }
                            case 8:
                            {
                                region = REGION_WATER_8;
                                datacount[27]++;
                                break;
                            }
                            case 9:
                            {
                                region = REGION_WATER_0;
                                datacount[19]++;
                                break;
                            }

                            default:
                                break;
                        }

                        break;
                    }

                    case 2:
                    case 4:
                    {
                        // Region map value to beach id: 9 gives BEACH_0, 0 gives BEACH_1, 2-6 give
                        // BEACH_2-6 and 8 gives BEACH_7. Values 1, 7 and any other leave
                        // REGION_NONE.
                        switch (rms)
                        {
                            case 0:
                            {
                                region = REGION_BEACH_1;
                                datacount[12]++;
                                break;
                            }
                            case 2:
                            {
                                region = REGION_BEACH_2;
                                datacount[13]++;
                                break;
                            }
                            case 3:
                            {
                                region = REGION_BEACH_3;
                                datacount[14]++;
                                break;
                            }
                            case 4:
                            {
                                region = REGION_BEACH_4;
                                datacount[15]++;
                                break;
                            }
                            case 5:
                            {
                                region = REGION_BEACH_5;
                                datacount[16]++;
                                break;
                            }
                            case 6:
                            {
                                region = REGION_BEACH_6;
                                datacount[17]++;
                                break;
                            }
                            case 8:
                            {
                                region = REGION_BEACH_7;
                                datacount[18]++;
                                break;
                            }
                            case 9:
                            {
                                region = REGION_BEACH_0;
                                datacount[11]++;
                                break;
                            }

                            default:
                                break;
                        }

                        break;
                    }

                    case 3:
                    {
                        // Region map value v from 0 to 8 gives GROUND_(v+1), and 9 gives GROUND_0;
                        // anything else leaves REGION_NONE.
                        switch (rms)
                        {
                            case 0:
                            {
                                region = REGION_GROUND_1;
                                datacount[2]++;
                                break;
                            }
                            case 1:
                            {
                                region = REGION_GROUND_2;
                                datacount[3]++;
                                break;
                            }
                            case 2:
                            {
                                region = REGION_GROUND_3;
                                datacount[4]++;
                                break;
                            }
                            case 3:
                            {
                                region = REGION_GROUND_4;
                                datacount[5]++;
                                break;
                            }
                            case 4:
                            {
                                region = REGION_GROUND_5;
                                datacount[6]++;
                                break;
                            }
                            case 5:
                            {
                                region = REGION_GROUND_6;
                                datacount[7]++;
                                break;
                            }
                            case 6:
                            {
                                region = REGION_GROUND_7;
                                datacount[8]++;
                                break;
                            }
                            case 7:
                            {
                                region = REGION_GROUND_8;
                                datacount[9]++;
                                break;
                            }
                            case 8:
                            {
                                region = REGION_GROUND_9;
                                datacount[10]++;
                                break;
                            }
                            case 9:
                            {
                                region = REGION_GROUND_0;
                                datacount[1]++;
                                break;
                            }

                            default:
                                break;
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Stores the grid transposed and mirrored. With width 107, file cell x=0, y=5
                // lands at regionmap[5][106].
                regionmap[y][width-1-x] = region;
                index++;
            }
        }

        // After decoding, three fixed cells become GROUND_0 whatever the files held there; the
        // tally adds 3 even if those cells were already counted.
        regionmap[42][63] = REGION_GROUND_0;
        regionmap[42][64] = REGION_GROUND_0;
        regionmap[42][65] = REGION_GROUND_0;
        datacount[1] += 3;
    }

    public int getMapWidth()
    {
        return MAP_WIDTH;
    }

    public int getMapHeighth()
    {
        return MAP_HEIGHT;
    }

    public int getRegionCount()
    {
        return REGIONS_COUNT;
    }

    public int regionShift() {return 2;}

    /**
     * Ground 1-9 and water 1-8 each need the id just below to be unlocked: WATER_1 (20) checks
     * WATER_0 (19), and GROUND_1 (2) checks GROUND_0 (1). GROUND_0, WATER_0, every beach and
     * REGION_NONE return true.
     */
    public boolean regionCanUnlock(int region)
    {
        switch (region)
        {
            case REGION_GROUND_1:
            case REGION_GROUND_2:
            case REGION_GROUND_3:
            case REGION_GROUND_4:
            case REGION_GROUND_5:
            case REGION_GROUND_6:
            case REGION_GROUND_7:
            case REGION_GROUND_8:
            case REGION_GROUND_9:
                return regionIsUnlocked(region-1);

            case REGION_WATER_1:
            case REGION_WATER_2:
            case REGION_WATER_3:
            case REGION_WATER_4:
            case REGION_WATER_5:
            case REGION_WATER_6:
            case REGION_WATER_7:
            case REGION_WATER_8:
                return regionIsUnlocked(region-1);
        }


        return true;
    }

    public boolean regionIsUnlocked(int region)
    {
        return regionunlocked[region];
    }

    public void regionUnlock(int regionIndex)
    {
        regionUnlock(regionIndex, true);
    }

    /**
     * An id outside 0..27 throws ArrayIndexOutOfBoundsException at the flag write.
     */
    public void regionUnlock(int regionIndex, boolean send)
    {
        // Some ground unlocks also open a beach: GROUND_0 opens BEACH_0 and WATER_0, and
        // GROUND_2-6 and GROUND_8 open BEACH_1-6. GROUND_1, GROUND_7 and GROUND_9 open nothing
        // extra, and no case opens BEACH_7.
        switch (regionIndex)
        {
            case REGION_GROUND_0:
                regionunlocked[REGION_BEACH_0] = true;
                regionunlocked[REGION_WATER_0] = true;
                break;
            case REGION_GROUND_2:
                regionunlocked[REGION_BEACH_1] = true;
                break;
            case REGION_GROUND_3:
                regionunlocked[REGION_BEACH_2] = true;
                break;
            case REGION_GROUND_4:
                regionunlocked[REGION_BEACH_3] = true;
                break;
            case REGION_GROUND_5:
                regionunlocked[REGION_BEACH_4] = true;
                break;
            case REGION_GROUND_6:
                regionunlocked[REGION_BEACH_5] = true;
                break;
            case REGION_GROUND_8:
                regionunlocked[REGION_BEACH_6] = true;
                break;
        }

        regionunlocked[regionIndex] = true;
        // Runs after the flag is set so that a newly opened water region moves the border edges at
        // once.
        updateBorderInfo();

        // Observers receive the region id boxed as an Integer; postInit passes false, so its
        // unlocks post nothing.
        if (send)
            NotificationCenter.defaultCenter().postNotification("NotifyRegionUnlocked", null, new Integer(regionIndex));
    }

    /**
     * No bounds check. Because of how loadRegionMap stores cells, x here is the file's inner-loop
     * coordinate and y is the mirrored outer one.
     */
    public char regionAt(int x, int y)
    {
        return regionmap[x][y];
    }

    public int regionTypeAt(int x, int y)
    {
        return getRegionType(regionmap[x][y]);
    }

    // 1 - ground, 2 - beach, 3 - water, 0 - none
    public int getRegionType(int region)
    {
        // For example, 11 returns 2 (beach), while 0 or 28 return 0.
        if (region>=REGION_GROUND_0 && region<=REGION_GROUND_9)
            return 1;

        if (region>=REGION_BEACH_0 && region<=REGION_BEACH_7)
            return 2;

        if (region>=REGION_WATER_0 && region<=REGION_WATER_8)
            return 3;

        return 0;
    }

    /**
     * Border info is not recalculated here, so edges widened earlier stay widened.
     */
    private void lockAll()
    {
        for (int i=0; i<REGIONS_COUNT; i++)
            regionunlocked[i] = false;
    }

    /**
     * Returns unlocked ids in ascending order. With only GROUND_0 unlocked through regionUnlock,
     * the list is [1, 11, 19], because the beach and water flags it set are saved too.
     */
    public ArrayList<Integer> save()
    {
        ArrayList<Integer> dataArray = new ArrayList<Integer>(REGIONS_COUNT);

        for (int i=0; i<REGIONS_COUNT; i++)
        {
            if (regionunlocked[i])
                dataArray.add(i);
        }

        return dataArray;
    }

    /**
     * Only sets flags to true: earlier unlocks stay, beach side effects and notifications do not
     * happen, and duplicates are harmless. A null element or an id outside 0..27 throws.
     */
    public void load(ArrayList<Integer> list)
    {
        for (Integer region: list)
            regionunlocked[region] = true;

        updateBorderInfo();
    }

    public ArrayList<Object> regionsInfo()
    {
        return _info;
    }

    public ArrayList<Object> borderInfo()
    {
        return _borderInfo;
    }

    /**
     * Accepts any index and currency; buyRegion itself returns early when the balance cannot cover
     * the price.
     */
    public boolean canBuyRegion(int index, int currency)
    {
        return true;
    }

    /**
     * index is a position in the regionsInfo list, not a region id; the id comes from the entry's
     * region_id.
     */
    public void buyRegion(int index, int currency)
    {
        HashMap<String, Object> info = (HashMap<String, Object>)regionsInfo().get(index);
        int region = (Integer)info.get("region_id");
        long price = AndroidHelpers.getLongValue(info.get(currency == 0 ? "money1":"money2"));

        // Currency 0 charges money1 through the map state; any other value charges money2 through
        // the profile state. If the negative amount cannot be applied, the method returns before
        // anything changes.
        if (currency == 0)
        {
            if (!ServiceLocator.getMapState().canApplyMoney1(-price))
                return;
            ServiceLocator.getMapState().applyMoney1(-price);
            LogManager.instance().logEvent("money1_item_bought",
                    "type", "region",
                    "cost", price,
                    "itemId", region,
                    "part", 3);
        }
        else
        {
            if (!ServiceLocator.getProfileState().canApplyMoney2(-price))
                return;
            ServiceLocator.getProfileState().applyMoney2(-price);
            LogManager.instance().logEvent("egi",
                    "type", "region",
                    "cost", price,
                    "itemId", region,
                    "part", 3);
        }
        // Unlocks only after payment succeeds; regionUnlock posts the unlock notification, then
        // the save is marked for upload.
        SoundSystem.playSound(R.raw.click_to_collect_profit);
        regionUnlock(region);
        ServiceLocator.getGameService().setNeedUploadSave();

        String gratsTitle = CCDirector.sharedDirector().getActivity().getString(R.string.gratsTitleText);
        // This first text is always replaced below by the water or ground message, chosen by the
        // entry's iswater flag.
        String gratsText = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText);
        boolean water = (Boolean) info.get("iswater");
        if (water)
            gratsText = CCDirector.sharedDirector().getActivity().getString(R.string.gratsRegionWaterUnlocked);
        else
            gratsText = CCDirector.sharedDirector().getActivity().getString(R.string.gratsRegionGroundUnlocked);

        // Orientation 2 uses the dedicated region window; any other orientation falls back to a
        // generic alert with an OK button.
        if (WindowsManager.orientation() == 2)
        {
            RegionUnlockedWindow.show(gratsTitle, gratsText);
        }
        else
        {
            AlertLayer.showAlert(gratsTitle, gratsText, Game.getStringById(R.string.buttonOkText), null, null, null, false);
        }

        AchievementsLogic.sharedLogic().addValue(1L, "count_regions_3");
        SocialHelper.twUnlockRegion();
        // The save runs last, so it includes the unlock and the achievement count.
        ServiceLocator.getGameService().saveGame();
    }

    /**
     * Checks run in order, so a later open region wins. With WATER_1 and WATER_2 open, l goes 4
     * then 3 and r becomes 9. Edges only move outward; nothing restores the starting values.
     */
    private void updateBorderInfo()
    {
        if (regionIsUnlocked(REGION_WATER_1))
        {
            mBorderInfo.r = 9;
            mBorderInfo.l = 4;
        }
        if (regionIsUnlocked(REGION_WATER_2))
            mBorderInfo.l = 3;
        if (regionIsUnlocked(REGION_WATER_3))
            mBorderInfo.r = 10;
        if (regionIsUnlocked(REGION_WATER_4))
            mBorderInfo.l = 1;
        if (regionIsUnlocked(REGION_WATER_5))
            mBorderInfo.r = 11;
        if (regionIsUnlocked(REGION_WATER_6))
            mBorderInfo.r = 12;
        if (regionIsUnlocked(REGION_WATER_7))
            mBorderInfo.l = 0;
        if (regionIsUnlocked(REGION_WATER_8))
            mBorderInfo.r = 13;
    }

    public BorderInfo getBorderInfo(){return mBorderInfo;}

    /**
     * Returns the first locked ground id from 1 to 10; 0, the same value as REGION_NONE, means all
     * are unlocked.
     */
    public int nextGroundRegion()
    {
        for (int i = REGION_GROUND_0; i <= REGION_GROUND_9; i++)
        {
            if(!regionunlocked[i])
                return i;
        }

        return 0;
    }

    /**
     * Returns the first locked water id from 19 to 27, or 0 once all are unlocked.
     */
    public int nextWaterRegion()
    {
        for (int i = REGION_WATER_0; i <= REGION_WATER_8; i++)
        {
            if(!regionunlocked[i])
                return i;
        }

        return 0;
    }

    public int firstGroundRegion()
    {
        return REGION_GROUND_0;
    }

    public int firstWaterRegion()
    {
        return REGION_WATER_0;
    }

    public int lastGroundRegion()
    {
        return REGION_GROUND_9;
    }

    public int lastWaterRegion()
    {
        return REGION_WATER_8;
    }

    /**
     * Returns the suffix of the last ground region before the first gap. If GROUND_3 (id 4) is the
     * first locked region, the result is 2; if GROUND_0 is locked, the result is -1; if none are
     * locked, it is 9.
     */
    public int currentGroundRegion()
    {
        for (int i = REGION_GROUND_0; i <= REGION_GROUND_9; i++)
        {
            if(!regionunlocked[i])
            {
                return i-2;

            }
        }

        return 9;
    }

    /**
     * Returns the first locked id minus 9. If WATER_2 (21) is the first locked region, the result
     * is 12; if WATER_0 is locked, it is 10. If all are unlocked, 19 continues the same 10-19
     * sequence.
     */
    public int currentWaterRegion()
    {
        for (int i = REGION_WATER_0; i <= REGION_WATER_8; i++)
        {
            if(!regionunlocked[i])
            {
                return i-2 - WATER_SHIFT;
            }
        }

        return REGION_WATER_0;
    }

    /**
     * Lists ids 2-10 and 20-27 (17 entries), the ones regionCanUnlock chains to a predecessor;
     * GROUND_0, WATER_0 and the beaches are left out.
     */
    public ArrayList<Object> getGroundAndWaterRegionID()
    {
        ArrayList<Object> list = new ArrayList<Object>();

        for (int i = REGION_GROUND_1; i <= REGION_GROUND_9; i++)
        {
            list.add(i);
        }

        for (int i = REGION_WATER_1; i <= REGION_WATER_8; i++)
        {
            list.add(i);
        }

        return list;
    }

    /**
     * Throws ClassCastException if that plist element is not an array.
     */
    public ArrayList<Object> getBorderInfo(int index)
    {
        return (ArrayList<Object>)_borderInfo.get(index);
    }

    public boolean isFirstGroundRegionUnlock()
    {
        return regionunlocked[REGION_GROUND_0];
    }

    public boolean isFirstWaterRegionUnlock()
    {
        return regionunlocked[REGION_WATER_0];
    }

    /**
     * In non-guest mode with map 2 active, opens GROUND_0 (1) and WATER_0 (19) without
     * notifications. Unlocking GROUND_0 already sets WATER_0 and BEACH_0, so the second call only
     * repeats the border update.
     */
    public void postInit()
    {
        if(!ServiceLocator.getGameService().isGuestMode() && ServiceLocator.getGameService().isMapActive(2))
        {
            regionUnlock(1, false);
            regionUnlock(19, false);
        }
    }
}
