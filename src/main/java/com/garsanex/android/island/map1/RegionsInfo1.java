/*
 * Keeps the island map's grid of region ids and the unlock state of its 24 regions (ground, beach
 * and water), and serves both the MapRegions and RegionService interfaces from that one state.
 * Construction resets the static BorderInfo, parses the region and border plists, then decodes
 * three byte files into regionmap, which regionAt and regionTypeAt read. Unlock flags are set by
 * load and regionUnlock and listed by save, and each of those changes is followed by
 * updateBorderInfo, which moves the BorderInfo edges as water regions open. buyRegion charges the
 * listed price, unlocks the region, then updates achievements and saves the game.
 */
package com.garsanex.android.island.map1;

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

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.utils.PlistParser;

public class RegionsInfo1 implements MapRegions, RegionService {
    /**
     * Region ids are consecutive from 0 to 23, and the code depends on that order: regionCanUnlock
     * checks region - 1, and the next/current lookups loop over the ground and water id ranges.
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

    public static final char REGION_BEACH_0 = 10;
    public static final char REGION_BEACH_1 = 11;
    public static final char REGION_BEACH_2 = 12;
    public static final char REGION_BEACH_3 = 13;
    public static final char REGION_BEACH_4 = 14;
    public static final char REGION_BEACH_5 = 15;
    public static final char REGION_BEACH_6 = 16;

    public static final char REGION_WATER_0 = 17;
    public static final char REGION_WATER_1 = 18;
    public static final char REGION_WATER_2 = 19;
    public static final char REGION_WATER_3 = 20;
    public static final char REGION_WATER_4 = 21;
    public static final char REGION_WATER_5 = 22;
    public static final char REGION_WATER_6 = 23;

    /**
     * Used only by currentWaterRegion, to bring water ids into a lower numbering.
     */
    public static final int WATER_SHIFT = 7;

    /**
     * getMapWidth and getMapHeighth return these constants, not the sizes passed to the
     * constructor.
     */
    public static final int MAP_WIDTH = 107;
    public static final int MAP_HEIGHT = 107;

    /**
     * Indexed directly by region id. All flags start false until load or regionUnlock sets them.
     */
    boolean regionunlocked[] = new boolean[REGIONS_COUNT];
    /**
     * Parsed from config/regions.plist. buyRegion treats each element as a HashMap with region_id,
     * money1, money2 and iswater keys.
     */
    ArrayList<Object> _info;
    private ArrayList<Object> _borderInfo;

    /**
     * Handed to BorderInfo unchanged in initBorderInfo.
     */
    private static int[] waterdata = {7,650,455,205-100,701,489,290-100,733,555,392-100,778,636,519-100,796,0,640-100,800,682,855-100,806,701,981-100,806,0,1108-100,805,722,1206-100,789,689,1300-100,773,642,1382-100,760,616};

    /**
     * regionmap must be allocated before loadRegionMap fills it. initBorderInfo runs first so the
     * shared BorderInfo exists before any unlock calls updateBorderInfo.
     */
    public RegionsInfo1(int mapWidth, int mapHeight) {
        // The first index is filled from the file's inner y loop, and the second is the mirrored x
        // (see loadRegionMap).
        regionmap = new char[mapWidth][mapHeight];

        initBorderInfo();
        reloadRegionsInfo();
        loadRegionMap(mapWidth, mapHeight);
    }

    @Override
    public void reloadRegionsInfo(){
        // The two plists are parsed again on each call, so later calls replace the lists that
        // regionsInfo and borderInfo return.
        InputStream infoStream = new CheckFileSum("config/regions.plist",0).getInputStream();
        _info = PlistParser.parseArray(infoStream);

        infoStream =  new CheckFileSum("config/border_regions1.plist",0).getInputStream();
        _borderInfo =   PlistParser.parseArray(infoStream);
    }

    /**
     * Static, so every construction replaces the object that getBorderInfo returns for all
     * instances. updateBorderInfo then changes its fields in place.
     */
    private static BorderInfo mBorderInfo;

    private void initBorderInfo() {
        mBorderInfo = new BorderInfo();
        mBorderInfo.l = 3;
        mBorderInfo.wl = 5;
        mBorderInfo.r = 8;
        mBorderInfo.wr = 6;
        mBorderInfo.waterdata = waterdata;
    }

    /**
     * Returns exactly len bytes from the content service stream, or throws if the stream ends
     * early. Bytes past len are not read.
     */
    private byte[] getBytes(String path, int len) throws IOException {
        InputStream inputStream = ServiceLocator.getContentService().getInputStream(path);
        byte data[] = new byte[len];
        int currentLen = 0;
        while (true) {
            // A single read may return fewer bytes than requested, so the loop keeps reading at
            // offset currentLen until len bytes are in or read returns -1 at end of stream.
            int readLen = inputStream.read(data, currentLen, len - currentLen);
            if (readLen < 0)
                break;
            currentLen += readLen;
            if (currentLen >= len)
                break;
        }

        if (currentLen < len)
            throw new IOException("Could not completely read file " + path);

        inputStream.close();

        return data;
    }


    private void loadRegionMap(int mapWidth, int mapHeight) {
        byte[] placemap = null, mapregions = null, waterregions = null;
        try {
            // The three files are read with the same len and indexed with one shared byteIndex, so
            // each file must hold one byte per cell in the same cell order.
            int len = mapWidth * mapHeight;

            placemap = getBytes("map/placemap.data", len);
            mapregions = getBytes("map/mapreg.data", len);
            waterregions = getBytes("map/swimreg.data", len);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The files are laid out x-major. byteIndex = x * mapHeight + y, so with a height of 107
        // the cell x=1, y=0 is byte 107.
        int byteIndex = 0;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                // The raw place byte is shifted up by one before the switch, so raw 0 becomes 1
                // (water), raw 1 and 3 become beach, and raw 2 becomes ground. Any other value
                // leaves region at 0, REGION_NONE.
                byte placeTag = (byte) (placemap[byteIndex] + 1);
                byte mapTag = mapregions[byteIndex];
                byte waterTag = waterregions[byteIndex];
                byteIndex++;

                // placeTag: 1 is water, 2 and 4 are beach, 3 is ground
                int region = 0;
                switch (placeTag) {
                    case 1:
                        // Water cells take their region from the swim-region file. Tags outside 0
                        // to 6 leave REGION_NONE.
                        switch(waterTag){
                            case 0:
                                region = REGION_WATER_0;
                                break;
                            case 1:
                                region = REGION_WATER_1;
                                break;
                            case 2:
                                region = REGION_WATER_2;
                                break;
                            case 3:
                                region = REGION_WATER_3;
                                break;
                            case 4:
                                region = REGION_WATER_4;
                                break;
                            case 5:
                                region = REGION_WATER_5;
                                break;
                            case 6:
                                region = REGION_WATER_6;
                                break;
                        }
                        break;
                    case 2:
                    case 4:
                        // Beach cells take their region from the map-region file with gaps in the
                        // mapping: tag 2 gives BEACH_1 and tag 8 gives BEACH_6. Tags 1 and 7 match
                        // no case and leave REGION_NONE.
                        switch (mapTag) {
                            case 0:
                                region = REGION_BEACH_0;
                                break;
                            case 2:
                                region = REGION_BEACH_1;
                                break;
                            case 3:
                                region = REGION_BEACH_2;
                                break;
                            case 4:
                                region = REGION_BEACH_3;
                                break;
                            case 5:
                                region = REGION_BEACH_4;
                                break;
                            case 6:
                                region = REGION_BEACH_5;
                                break;
                            case 8:
                                region = REGION_BEACH_6;
                                break;
                        }
                        break;
                    case 3:
                        // Ground tags 0 to 8 map straight onto GROUND_0 to GROUND_8, ids 1 to 9.
                        // For example, tag 6 gives GROUND_6, id 7.
                        switch (mapTag) {
                            case 0:
                                region = REGION_GROUND_0;
                                break;
                            case 1:
                                region = REGION_GROUND_1;
                                break;
                            case 2:
                                region = REGION_GROUND_2;
                                break;
                            case 3:
                                region = REGION_GROUND_3;
                                break;
                            case 4:
                                region = REGION_GROUND_4;
                                break;
                            case 5:
                                region = REGION_GROUND_5;
                                break;
                            case 6:
                                region = REGION_GROUND_6;
                                break;
                            case 7:
                                region = REGION_GROUND_7;
                                break;
                            case 8:
                                region = REGION_GROUND_8;
                                break;
                        }
                        break;
                }

                // Transposes and mirrors the file layout. With width 107, file cell x=0, y=5 is
                // stored at regionmap[5][106], and x=106, y=5 at regionmap[5][0].
                regionmap[y][mapWidth - 1 - x] = (char) region;
            }
        }

        // Manual corrections of single cells
        regionmap[42][63] = REGION_GROUND_0;
        // These assignments run after the decode loop, so they override whatever the files gave
        // these cells. They use regionmap's own index order, the same order regionAt reads.
        regionmap[42][64] = REGION_GROUND_0;
        regionmap[42][65] = REGION_GROUND_0;

        regionmap[70][74] = REGION_GROUND_4;
        regionmap[70][75] = REGION_GROUND_4;
        regionmap[70][76] = REGION_GROUND_4;
        regionmap[70][77] = REGION_GROUND_4;

        regionmap[70][78] = REGION_GROUND_6;
        regionmap[70][79] = REGION_GROUND_6;
        regionmap[70][80] = REGION_GROUND_6;
        regionmap[70][81] = REGION_GROUND_6;
        regionmap[70][82] = REGION_GROUND_6;


        // Single cells set to water ids, again overriding the decoded values.
        regionmap[39][83] = REGION_WATER_0;
        regionmap[50][84] = REGION_WATER_1;
        regionmap[22][63] = REGION_WATER_0;
        regionmap[22][64] = REGION_WATER_0;
    }

    char[][] regionmap;

    @Override
    public boolean canBuyRegion(int id, int priceType) {
        // Returns true for any id and price type.
        return true;
    }

    @Override
    public boolean regionCanUnlock(int region) {
        // GROUND_2 to GROUND_8 and WATER_2 to WATER_6 need the previous id unlocked. For example,
        // WATER_2 (19) needs WATER_1 (18). GROUND_0, GROUND_1, WATER_0, WATER_1, every beach and
        // REGION_NONE return true.
        switch (region) {
            case REGION_GROUND_2:
            case REGION_GROUND_3:
            case REGION_GROUND_4:
            case REGION_GROUND_5:
            case REGION_GROUND_6:
            case REGION_GROUND_7:
            case REGION_GROUND_8:
                return regionIsUnlocked(region - 1);

            case REGION_WATER_2:
            case REGION_WATER_3:
            case REGION_WATER_4:
            case REGION_WATER_5:
            case REGION_WATER_6:
                return regionIsUnlocked(region - 1);

            default:
                return true;
        }
    }

    @Override
    public boolean isFirstWaterRegionUnlock() {
        return true;
    }

    @Override
    public boolean isFirstGroundRegionUnlock() {
        return true;
    }

    @Override
    public int regionShift() {
        // A fixed value of 2, whatever the unlock state.
        return 2;
    }

    @Override
    public boolean regionIsUnlocked(int region) {
        // No bounds check: an id below 0 or above 23 throws ArrayIndexOutOfBoundsException.
        return regionunlocked[region];
    }

    @Override
    public void regionUnlock(int region) {
        // Unlocks with notify set, so the NotifyRegionUnlocked notification is posted.
        this.regionUnlock(region, true);
    }

    @Override
    public void regionUnlock(int region, boolean notify) {
        // The cases are raw ground ids (1 = GROUND_0, 3 to 7 = GROUND_2 to GROUND_6, 9 =
        // GROUND_8). Each opens a paired beach, and GROUND_0 also opens WATER_0. GROUND_1 (2) and
        // GROUND_7 (8) open no beach.
        switch (region) {
            case 1:
                regionunlocked[REGION_BEACH_0] = true;
                regionunlocked[REGION_WATER_0] = true;
                break;

            case 3:
                regionunlocked[REGION_BEACH_1] = true;
                break;
            case 4:
                regionunlocked[REGION_BEACH_2] = true;
                break;
            case 5:
                regionunlocked[REGION_BEACH_3] = true;
                break;
            case 6:
                regionunlocked[REGION_BEACH_4] = true;
                break;
            case 7:
                regionunlocked[REGION_BEACH_5] = true;
                break;
            case 9:
                regionunlocked[REGION_BEACH_6] = true;
                break;
        }

        // Set after the switch, so the requested id is always marked unlocked, whether or not it
        // had a case.
        regionunlocked[region] = true;

        // Border edges are recomputed before listeners are notified, so a listener sees the
        // updated BorderInfo.
        updateBorderInfo();

        if (notify)
            NotificationCenter.defaultCenter().postNotification("NotifyRegionUnlocked", null, region);
    }

    @Override
    public char regionAt(int x, int y) {
        // Reads regionmap in its stored [first][second] order without bounds checks, so arguments
        // outside the grid throw.
        return regionmap[x][y];
    }

    @Override
    public int regionTypeAt(int x, int y) {
        // The result is 0 for none, 1 for ground, 2 for beach or 3 for water, as mapped by
        // getRegionType.
        int region = regionAt(x,y);

        return getRegionType(region);

    }

    private void lockAll() {
        for (int i = 0; i < REGIONS_COUNT; i++) {
            regionunlocked[i] = false;
        }
    }


    @Override
    public ArrayList<Integer> save() {
        // Ids are added in ascending order, one entry per unlocked flag. load accepts this list
        // back.
        ArrayList<Integer> dict = new ArrayList<>(REGIONS_COUNT);

        for(int i=0; i<REGIONS_COUNT; ++i) {
            if(regionunlocked[i])
                dict.add(i);
        }

        return dict;
    }

    @Override
    public void load(ArrayList<Integer> dict) {
        // Clears every flag first, so ids missing from dict end up locked.
        lockAll();

        for (Integer regId : dict) {
            regionunlocked[regId] = true;
        }

        // An empty list gives the starting set: GROUND_0, BEACH_0 and WATER_0.
        if(dict.isEmpty()){
            regionunlocked[REGION_GROUND_0] = true;
            regionunlocked[REGION_BEACH_0] = true;
            regionunlocked[REGION_WATER_0] = true;
        }

        // Runs after the flags are restored, so the achievement value reflects the loaded state.
        updateWaterRegionsCounter();

        updateBorderInfo();
    }

    private void updateWaterRegionsCounter(){
        // Walks water ids upward and stops at the first locked one, so only an unbroken run from
        // WATER_0 counts.
        for (int i = REGION_WATER_0; i <= REGION_WATER_6; i++) {
            if (!regionIsUnlocked(i))
                break;
            // Writes i - WATER_0 for each unlocked region, so the last write wins. With WATER_0 to
            // WATER_2 unlocked and WATER_3 locked, it writes 0, 1, 2 and the value ends at 2. If
            // WATER_0 is locked, nothing is written.
            AchievementsLogic.sharedLogic().setValue(i - REGION_WATER_0, "count_water_regions");
        }
    }

    @Override
    public ArrayList<Object> regionsInfo() {
        return _info;
    }

    @Override
    public ArrayList<Object> borderInfo() {
        return _borderInfo;
    }


    @Override
    public void buyRegion(int region, int priceType) {

        // region is a position in the regions plist list, not a region id. The id that gets
        // unlocked is that entry's region_id.
        java.util.HashMap dic = (java.util.HashMap) regionsInfo().get(region);
        int regId = ((Integer) dic.get("region_id")).intValue();
        int price = ((Integer) dic.get(priceType == 0 ? "money1" : "money2")).intValue();

        // Price type 0 charges money1 from the map state. Any other value charges money2 from the
        // profile state. Amounts are applied as negatives.
        if(priceType == 0) {
            // If the balance check fails, the method returns before anything is charged, unlocked
            // or saved.
            if(!ServiceLocator.getMapState().canApplyMoney1(-price))
                return;
            ServiceLocator.getMapState().applyMoney1(-price);
            LogManager.instance().logEvent("money1_item_bought", "type", "region", "cost", price, "itemId", regId, "part", 1);
        } else {
            if(!ServiceLocator.getProfileState().canApplyMoney2(-price))
                return;
            ServiceLocator.getProfileState().applyMoney2(-price);
            LogManager.instance().logEvent("egi", "type", "region", "cost", price, "itemId", regId, "part", 1);
        }

        SoundSystem.playSound(R.raw.click_to_collect_profit);

        // Unlocks with notify set, after the charge has been applied. This method checks only the
        // funds and does not call regionCanUnlock.
        regionUnlock(regId);

        ServiceLocator.getGameService().setNeedUploadSave();

        String title = CCDirector.sharedDirector().getActivity().getString(R.string.gratsTitleText);
        String buttonName = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText);
        String mes = ((Boolean) dic.get("iswater")).booleanValue()?CCDirector.sharedDirector().getActivity().getString(R.string.gratsRegionWaterUnlocked):CCDirector.sharedDirector().getActivity().getString(R.string.gratsRegionGroundUnlocked);

        // Orientation 2 uses the dedicated unlock window. Any other orientation shows a generic
        // alert with an OK button.
        if (WindowsManager.orientation() == 2) {
            RegionUnlockedWindow.show(title, mes);
        } else {
            AlertLayer.showAlert(title, mes, Game.getStringById(R.string.buttonOkText), null, null, null, false);
        }

        // Water purchases also increment count_water_regions. count_regions is incremented for
        // every purchase.
        if (dic.get("iswater").equals(true)) {
            AchievementsLogic.sharedLogic().addValue(1L,"count_water_regions");
        }

        AchievementsLogic.sharedLogic().addValue(1L,"count_regions");
        SocialHelper.twUnlockRegion();

        // Runs after the unlock and the achievement updates, so the save includes them.
        ServiceLocator.getGameService().saveGame();
    }

    private void updateBorderInfo() {
        // The checks run in ascending order, so a higher unlocked water region wins. With WATER_2
        // and WATER_6 unlocked, l ends at 0. Fields whose regions are still locked keep their
        // current values.
        if (regionIsUnlocked(REGION_WATER_2)) mBorderInfo.l = 2;
        if (regionIsUnlocked(REGION_WATER_4)) mBorderInfo.l = 1;
        if (regionIsUnlocked(REGION_WATER_6)) mBorderInfo.l = 0;
        if (regionIsUnlocked(REGION_WATER_1)) mBorderInfo.r = 9;
        if (regionIsUnlocked(REGION_WATER_3)) mBorderInfo.r = 10;
        if (regionIsUnlocked(REGION_WATER_5)) mBorderInfo.r = 11;
    }

    @Override
    public BorderInfo getBorderInfo() {
        return mBorderInfo;
    }

    @Override
    public int nextGroundRegion() {
        // Returns the lowest locked ground id, or REGION_NONE (0) once all nine are unlocked.
        for (int i = REGION_GROUND_0; i <= REGION_GROUND_8; i++) {
            if (!regionIsUnlocked(i))
                return i;
        }

        return REGION_NONE;
    }

    @Override
    public int firstGroundRegion() {
        return REGION_GROUND_0;
    }

    @Override
    public int lastGroundRegion() {
        return REGION_GROUND_8;
    }

    @Override
    public int currentGroundRegion() {
        for (int i = REGION_GROUND_0; i <= REGION_GROUND_8; i++) {
            // Returns the first locked id minus 2. With GROUND_0 and GROUND_1 unlocked and
            // GROUND_2 (3) locked, the result is 1. With GROUND_0 locked, it is -1. With all
            // unlocked, it is 8.
            if (!regionIsUnlocked(i))
                return i - 2;
        }
        return 8;
    }

    @Override
    public int currentWaterRegion() {
        for (int i = REGION_WATER_0; i <= REGION_WATER_6; i++) {
            if (!regionIsUnlocked(i))
                return i - 2 - WATER_SHIFT;
        }

        return 15;
    }


    @Override
    public int nextWaterRegion() {
        // Returns the lowest locked water id, or REGION_NONE (0) once all seven are unlocked.
        for (int i = REGION_WATER_0; i <= REGION_WATER_6; i++) {
            if (!regionIsUnlocked(i))
                return i;
        }

        return REGION_NONE;
    }

    @Override
    public int firstWaterRegion() {
        return REGION_WATER_0;
    }

    @Override
    public int lastWaterRegion(){
        return REGION_WATER_6;
    }

    /**
     * Sizes regionunlocked and bounds the loops in save and lockAll. It must stay one above the
     * highest region id.
     */
    public static final char REGIONS_COUNT = 24;

    @Override
    public ArrayList<Object> getGroundAndWaterRegionID() {
        // A new list on each call with 14 ids: GROUND_1 to GROUND_8, then WATER_1 to WATER_6.
        // GROUND_0, WATER_0 and all beach ids are left out.
        ArrayList<Object> array = new ArrayList<Object>();

        array.add((int) REGION_GROUND_1);
        array.add((int) REGION_GROUND_2);
        array.add((int) REGION_GROUND_3);
        array.add((int) REGION_GROUND_4);
        array.add((int) REGION_GROUND_5);
        array.add((int) REGION_GROUND_6);
        array.add((int) REGION_GROUND_7);
        array.add((int) REGION_GROUND_8);

        array.add((int) REGION_WATER_1);
        array.add((int) REGION_WATER_2);
        array.add((int) REGION_WATER_3);
        array.add((int) REGION_WATER_4);
        array.add((int) REGION_WATER_5);
        array.add((int) REGION_WATER_6);

        return array;

    }

    @Override
    public int getMapHeighth() {
        return MAP_HEIGHT;
    }

    @Override
    public int getMapWidth() {
        return MAP_WIDTH;
    }

    @Override
    public int getRegionType(int region) {
        // Groups ids into 0 for none, 1 for ground (ids 1 to 9), 2 for beach (10 to 16) and 3 for
        // water (17 to 23).
        switch (region) {
            case REGION_NONE: return 0;
            case REGION_GROUND_0: return 1;
            case REGION_GROUND_1: return 1;
            case REGION_GROUND_2: return 1;
            case REGION_GROUND_3: return 1;
            case REGION_GROUND_4: return 1;
            case REGION_GROUND_5: return 1;
            case REGION_GROUND_6: return 1;
            case REGION_GROUND_7: return 1;
            case REGION_GROUND_8: return 1;

            case REGION_BEACH_0: return 2;
            case REGION_BEACH_1: return 2;
            case REGION_BEACH_2: return 2;
            case REGION_BEACH_3: return 2;
            case REGION_BEACH_4: return 2;
            case REGION_BEACH_5: return 2;
            case REGION_BEACH_6: return 2;

            case REGION_WATER_0: return 3;
            case REGION_WATER_1: return 3;
            case REGION_WATER_2: return 3;
            case REGION_WATER_3: return 3;
            case REGION_WATER_4: return 3;
            case REGION_WATER_5: return 3;
            case REGION_WATER_6: return 3; }

        // Any id outside 0 to 23 falls through to 0, the same as REGION_NONE.
        return 0;
    }

    @Override
    public int getRegionCount() {
        // Always 24, counting REGION_NONE.
        return REGIONS_COUNT;
    }

    //MAPS REPRESENTER
    @Override
    public ArrayList<Object> getBorderInfo(int type) {
        // Returns the type-th element of the border plist list, cast to a list. An index outside
        // the list throws IndexOutOfBoundsException.
        return (ArrayList<Object>) _borderInfo.get(type);
    }
}
