/*
 * Holds the region layout and unlock state of the second island map. The constructor parses two
 * plist configs and reads a raw byte grid that gives each map cell a region code. It then sets up
 * a static BorderInfo. postInit must follow: it applies the active-map unlock and registers two
 * notification observers that unlock regions later. Unlocks go through regionUnlock, which sets a
 * flag in regionunlocked, refreshes the border values and posts NotifyRegionUnlocked; buyRegion
 * charges currency before calling it. save and load turn the flag array into a list of unlocked
 * region codes and back.
 */
package com.garsanex.android.island.map2;

import android.content.Context;
import android.content.res.Configuration;

import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.map.BorderInfo;
import com.garsanex.android.island.map.MapRegions;
import com.garsanex.android.island.restrictions.Restriction;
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

/**
 * Serves both the map's region queries and the region service, so one instance answers cell
 * lookups, purchases and saves. Region codes double as indices into regionunlocked.
 */
public class RegionsInfo2 implements MapRegions, RegionService {
    private NotificationObserver bridgeIsActivated;
    private NotificationObserver pharosIsActive;

    /**
     * Order matters: regionmap must exist before loadRegionMap fills it, and mBorderInfo is
     * created last, so regionUnlock must not run before construction ends. All regions start
     * locked, and mapWidth times mapHeight bytes are read from the raw file.
     */
    public RegionsInfo2(int mapWidth, int mapHeight) {
        regionmap = new char[mapHeight][mapWidth];
        reloadRegionsInfo();
        loadRegionMap(mapWidth, mapHeight);
        initBorderInfo();
    }

    /**
     * Call once after construction. Guest mode skips only the active-map check; the observers are
     * registered either way. Each message unlocks region 1 (REGION_GROUND_0) or REGION_WATER_0
     * through the one-argument regionUnlock, which passes true, so the popup notification is
     * posted too.
     */
    public void postInit() {
        if(!ServiceLocator.getGameService().isGuestMode())
            if(ServiceLocator.getGameService().isMapActive(1))
                regionUnlock(1);
        bridgeIsActivated = new NotificationObserver("NotifyBridgeIsActive") {
            @Override
            public void onMessage(Object sender, Object params) {
                regionUnlock(1);
                // Posted after regionUnlock returns, so region 1 is already flagged when this goes
                // out.
                NotificationCenter.defaultCenter().postNotification("NotifyBrindgeIsActiveExpandLabel", null, null);
            }
        };
        NotificationCenter.defaultCenter().addObserver(bridgeIsActivated);

        pharosIsActive = new NotificationObserver("NotifyPharosIsActive") {
            @Override
            public void onMessage(Object sender, Object params) {
                regionUnlock(REGION_WATER_0);
            }
        };
        NotificationCenter.defaultCenter().addObserver(pharosIsActive);
    }
    @Override
    public void reloadRegionsInfo() {
        // Both configs are parsed again on each call, and the new lists replace the ones that
        // regionsInfo, borderInfo and getBorderInfo(int) hand out; a list a caller already holds
        // is a separate object and is not updated.
        _info = PlistParser.parseArray((new CheckFileSum("config/regions2.plist", 0)).getInputStream());
        _borderInfo = PlistParser.parseArray((new CheckFileSum("config/border_regions2.plist", 0)).getInputStream());
    }

    /**
     * Starting border values with no water regions open; updateBorderInfo later raises wl and
     * clears l as water regions unlock. mBorderInfo is static, so every instance shares it and
     * each constructor replaces it.
     */
    private void initBorderInfo() {
        mBorderInfo = new BorderInfo();
        mBorderInfo.l = 1;
        mBorderInfo.wl = 3;
        mBorderInfo.r = 0;
        mBorderInfo.wr = 0;
        mBorderInfo.waterdata = waterdata;
    }

    /**
     * Returns exactly capacity bytes. A single read may return fewer bytes than asked, so the loop
     * keeps reading at the advancing offset until the buffer is full or read returns -1 at end of
     * stream. A file shorter than capacity ends in an IOException; bytes past capacity are
     * ignored.
     */
    private byte[] getBytes(String filename, int capacity) throws IOException {
        InputStream src = ServiceLocator.getContentService().getInputStream(filename);

        byte[] buffer = new byte[capacity]; // allocate buffer for reading the whole file at once

        int length = capacity;
        int totalBytesRead = 0;
        while (totalBytesRead < length) {
            int bytesRead = src.read(buffer, totalBytesRead, length - totalBytesRead);
            if(bytesRead < 0)
                break;

            totalBytesRead += bytesRead;
        }

        if (totalBytesRead < length) {
            throw new IOException("Could not completely read file "+filename);
        }

        src.close();
        return buffer;
    }

    private void loadRegionMap(int levelWidth, int levelHeight)
    {
        try {
            int length = levelWidth * levelHeight;

            // For the 170x170 map this reads 28900 bytes, one per cell.
            byte[] buffer= getBytes(REGIONS_DATA_FILE, length);

            for (int i=0; i< length; i++) {
                // Cell i maps to x = i / levelWidth and y = i % levelWidth, walking the grid row
                // by row: on the 170x170 map, 171 gives x=1, y=1.
                int x = i / levelWidth;
                int y = i % levelWidth;
                // Masking with 0xFF undoes sign extension, so each byte yields a code from 0 to
                // 255; byte -1 becomes 255 rather than 0xFFFF. Codes above 42 match no region
                // type, and getRegionType gives 0 for them.
                char region = (char) (buffer[i] & 0x00FF);
                regionmap[x][y] = region;
            }
        } catch(IOException e) {
            // getBytes throws before the loop runs, so on failure no cell is written and every
            // cell keeps the default char 0, REGION_NONE.
            e.printStackTrace();
        }
    }

    /**
     * Ground regions 1 to 16 and water regions 1 to 13 unlock in a chain: each needs the code just
     * below it. For example, REGION_GROUND_1 (2) needs region 1, and REGION_WATER_1 (19) needs 18.
     * The first ground and water regions, the beaches and any other code return true.
     */
    @Override
    public boolean regionCanUnlock(int region) {
        switch(region) {
            case REGION_GROUND_12:
            case REGION_GROUND_13:
            case REGION_GROUND_14:
            case REGION_GROUND_15:
            case REGION_GROUND_16:
            case REGION_GROUND_11:
            case REGION_GROUND_10:
            case REGION_GROUND_9:
            case REGION_GROUND_8:
            case REGION_GROUND_7:
            case REGION_GROUND_6:
            case REGION_GROUND_5:
            case REGION_GROUND_4:
            case REGION_GROUND_3:
            case REGION_GROUND_2:
            case REGION_GROUND_1:

                return regionIsUnlocked(region - 1);

            case REGION_WATER_12:
            case REGION_WATER_13:
            case REGION_WATER_11:
            case REGION_WATER_10:
            case REGION_WATER_9:
            case REGION_WATER_8:
            case REGION_WATER_7:
            case REGION_WATER_6:
            case REGION_WATER_5:
            case REGION_WATER_4:
            case REGION_WATER_3:
            case REGION_WATER_2:
            case REGION_WATER_1:

                return regionIsUnlocked(region - 1);


        }
        return true;
    }

    /**
     * Region codes index regionunlocked directly, so a code outside 0 to 42 throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public boolean regionIsUnlocked(int region) {
        return regionunlocked[region];
    }

    /**
     * Defaults to posting the unlock notification.
     */
    @Override
    public void regionUnlock(int region) {
        regionUnlock(region, true);
    }

    /**
     * The chain rule of regionCanUnlock is not applied here; it is left to callers. Beach flags
     * set by the cascade get no notification of their own. The notification carries only the
     * region passed in, boxed as an Integer.
     */
    @Override
    public void regionUnlock(int region, boolean showpwindow) {
        // the last ground regions also open their neighbouring beaches
        switch(region) {
            case REGION_GROUND_14:
                regionunlocked[REGION_BEACH_0] = true;
                regionunlocked[REGION_BEACH_1] = true;
                regionunlocked[REGION_BEACH_2] = true;
                regionunlocked[REGION_BEACH_3] = true;
                regionunlocked[REGION_BEACH_4] = true;
                regionunlocked[REGION_BEACH_5] = true;
                regionunlocked[REGION_BEACH_6] = true;
                regionunlocked[REGION_BEACH_7] = true;
                regionunlocked[REGION_BEACH_8] = true;
                break;
            case REGION_GROUND_15:
                regionunlocked[REGION_BEACH_9] = true;
                break;
            case REGION_GROUND_16:
                regionunlocked[REGION_BEACH_10] = true;
                break;
        }

        regionunlocked[region] = true;
        // Runs on every unlock, ground ones included, because updateBorderInfo reads the water
        // flags afresh each time.
        updateBorderInfo();

        if (showpwindow)
            NotificationCenter.defaultCenter().postNotification("NotifyRegionUnlocked", null, new Integer(region));
    }

    /**
     * x selects the row and y the column, matching how loadRegionMap filled the grid. Both must
     * lie within the height and width given to the constructor.
     */
    @Override
    public char regionAt(int x, int y) {
        return regionmap[x][y];
    }

    @Override
    public int regionTypeAt(int x, int y) {
        return getRegionType(regionmap[x][y]);
    }

    /**
     * Clears every unlock flag but leaves the border values as they are.
     */
    private void lockAll() {
        for (int i = 0; i < REGIONS_COUNT; ++i)
            regionunlocked[i] = false;
    }

    /**
     * Has no body, so load only adds flags to the current state and never relocks a region.
     */
    public void reset() {
    }

    /**
     * Lists unlocked codes in ascending order. Beaches opened by the ground cascade are stored as
     * well, so load restores them without replaying regionUnlock.
     */
    @Override
    public ArrayList<Integer> save()
    {
        ArrayList<Integer> arr = new ArrayList<Integer>(REGIONS_COUNT);
        for (int i=0; i< REGIONS_COUNT; i++)
            if (regionunlocked[i]) arr.add(i);
        return arr;
    }

    /**
     * Sets each listed flag directly, so no notification is posted and no beach cascade runs.
     * Duplicates are harmless, a null entry fails on unboxing, and a code above 42 throws.
     * updateBorderInfo then applies the water flags to the border values.
     */
    @Override
    public void load(ArrayList<Integer> arr)
    {
        reset();

        for (Integer x : arr)
            regionunlocked[x] = true;

        updateBorderInfo();
    }

    @Override
    public ArrayList<Object> regionsInfo() {
        return _info;
    }

    @Override
    public ArrayList<Object> borderInfo() {
        return _borderInfo;
    }

    /**
     * region indexes the regionsInfo list, but the unlock uses the entry's region_id, so the two
     * need not match. Type 0 pays money1 from map state; any other type pays money2 from profile
     * state. If the balance check fails, the method returns before anything changes. The region is
     * unlocked before setNeedUploadSave and saveGame, so the saved data includes it.
     */
    @Override
    public void buyRegion(int region, int type)
    {
        @SuppressWarnings("unchecked")
		HashMap<String, Object> reginfo = (HashMap<String, Object>)regionsInfo().get(region);

        Integer regionId = (Integer) reginfo.get("region_id");
        // Costs are stored as positive numbers and applied negated.
        Integer value = (type == 0 ? (Integer)reginfo.get("money1") : (Integer)reginfo.get("money2"));

        if (type == 0)
        {
            if (!ServiceLocator.getMapState().canApplyMoney1(-value))
                return;

            ServiceLocator.getMapState().applyMoney1(-value);
            LogManager.instance().logEvent("money1_item_bought", "type", "region", "cost", value, "itemId", regionId, "part", 2);
        }
        else
        {
            if (!ServiceLocator.getProfileState().canApplyMoney2(-value))
                return;

            ServiceLocator.getProfileState().applyMoney2(-value);
            LogManager.instance().logEvent("egi", "type", "region", "cost", value, "itemId", regionId, "part", 2);
        }

        SoundSystem.playSound(R.raw.click_to_collect_profit);
        regionUnlock(regionId);
        ServiceLocator.getGameService().setNeedUploadSave();

        Context context = CCDirector.sharedDirector().getActivity();
        String title = context.getString(R.string.gratsTitleText);
        String closeButton = context.getString(R.string.buttonCloseText);
        String content;
        Boolean iswater = (Boolean)reginfo.get("iswater");
        if (iswater.booleanValue()) {
            content = context.getString(R.string.gratsRegionWaterUnlocked);
        }
        else {
            content = context.getString(R.string.gratsRegionGroundUnlocked);
        }
        // Landscape shows RegionUnlockedWindow; any other orientation shows a plain alert with an
        // OK button.
        if (WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE)
            RegionUnlockedWindow.show(title, content);
        else
            AlertLayer.showAlert(title, content, Game.getStringById(R.string.buttonOkText), null, null, null, false);

        AchievementsLogic.sharedLogic().addValue(1L, "count_regions_2");

        SocialHelper.twUnlockRegion();
        ServiceLocator.getGameService().saveGame();
    }

    /**
     * type is not consulted. Only the entry's optional restriction string decides, and an entry
     * without one returns true.
     */
    @Override
    public boolean canBuyRegion(int index, int type)
    {
        @SuppressWarnings("unchecked")
        String r = (String) ((HashMap<String, Object>) regionsInfo().get(index)).get("restriction");
        if (r!=null)
            return Restriction.makeRestriction(r).check();
        else
            return true;
    }

    /**
     * Later checks overwrite earlier ones, so wl ends at the value for the highest unlocked water
     * region among 1 and 3 to 13. For example, WATER_1 and WATER_3 unlocked give wl 5. WATER_2
     * clears l instead. Nothing here lowers wl or restores l, so clearing flags afterwards leaves
     * the border unchanged.
     */
    private void updateBorderInfo() {
        if (regionIsUnlocked(REGION_WATER_1))
            mBorderInfo.wl = 4;
        if (regionIsUnlocked(REGION_WATER_2))
            mBorderInfo.l = 0;
        if (regionIsUnlocked(REGION_WATER_3))
            mBorderInfo.wl = 5;
        if (regionIsUnlocked(REGION_WATER_4))
            mBorderInfo.wl = 6;
        if (regionIsUnlocked(REGION_WATER_5))
            mBorderInfo.wl = 7;
        if (regionIsUnlocked(REGION_WATER_6))
            mBorderInfo.wl = 8;
        if (regionIsUnlocked(REGION_WATER_7))
            mBorderInfo.wl = 9;
        if (regionIsUnlocked(REGION_WATER_8))
            mBorderInfo.wl = 10;
        if (regionIsUnlocked(REGION_WATER_9))
            mBorderInfo.wl = 11;
        if (regionIsUnlocked(REGION_WATER_10))
            mBorderInfo.wl = 12;
        if (regionIsUnlocked(REGION_WATER_11))
            mBorderInfo.wl = 13;
        if (regionIsUnlocked(REGION_WATER_12))
            mBorderInfo.wl = 14;
        if (regionIsUnlocked(REGION_WATER_13))
            mBorderInfo.wl = 15;

    }

    @Override
    public BorderInfo getBorderInfo() {
        return mBorderInfo;
    }

    /**
     * Returns the constants, not the sizes passed to the constructor.
     */
    @Override
    public int getMapHeighth() {
        return MAP_HEIGHT;
    }

    @Override
    public int getMapWidth() {
        return MAP_WIDTH;
    }

    /**
     * The ranges follow the code blocks below: 1 to 17 ground, 18 to 31 water, 32 to 42 beach. For
     * example, 25 (REGION_WATER_7) gives 3.
     */
    @Override
    public int getRegionType(int region) {
        // 1 = ground, 3 = water, 2 = beach, 0 = none
        if(region >= REGION_GROUND_0 && region <= REGION_GROUND_16)
            return 1;
        if(region >= REGION_WATER_0 && region <= REGION_WATER_13)
            return 3;
        if(region >= REGION_BEACH_0 && region <= REGION_BEACH_10)
            return 2;
        return 0;
    }

    @Override
    public int getRegionCount() {
        return REGIONS_COUNT;
    }

    @Override
    public int regionShift() {
        return 2;
    }

    /**
     * Scans REGION_GROUND_0 to REGION_GROUND_16 and returns the first locked code, or REGION_NONE
     * (0) when all are unlocked.
     */
    @Override
    public int nextGroundRegion() {
        for (int i = 1; i <= 17; i++) {
            if(!regionunlocked[i])
                return i;
        }
        return 0;
    }

    /**
     * Returns the first locked ground code minus 2. With regions 1 to 3 unlocked and 4 locked it
     * gives 2; with region 1 locked it gives -1; with all unlocked it gives 16.
     */
    @Override
    public int currentGroundRegion() {
        for (int i = 1; i <= 17; i++) {
            if(!regionunlocked[i])
                return i - 2;
        }
        return 16;
    }

    /**
     * Same scan over water codes 18 to 31. With 18 locked it returns 16; with 18 to 20 unlocked
     * and 21 locked it returns 19; with all unlocked it returns 23.
     */
    @Override
    public int currentWaterRegion() {
        for (int i = 18; i <= 31; i++) {
            if(!regionunlocked[i])
                return i - 2;
        }
        return 23;
    }

    /**
     * Returns the first locked water code from 18 to 31, or 0 when all are unlocked.
     */
    @Override
    public int nextWaterRegion() {
        for (int i = 18; i <= 31; i++) {
            if(!regionunlocked[i])
                return i;
        }
        return 0;
    }

    /**
     * Returns 29 Integers: ground codes 2 to 17 and water codes 19 to 31. REGION_GROUND_0,
     * REGION_WATER_0 and all beaches are left out.
     */
    @Override
    public ArrayList<Object> getGroundAndWaterRegionID() {
        ArrayList<Object> groundAndWaterRegionID = new ArrayList<Object>();
        for (int i = 2; i <= 17; i++) {
            groundAndWaterRegionID.add(i);
        }
        for (int i = 19; i <= 31; i++) {
            groundAndWaterRegionID.add(i);
        }
        return groundAndWaterRegionID;
    }

    /**
     * r past the end throws IndexOutOfBoundsException. An entry that is not an ArrayList fails the
     * cast with ClassCastException.
     */
    @Override
    public ArrayList<Object> getBorderInfo(int r) {
        return (ArrayList<Object>) _borderInfo.get(r);
    }

    /**
     * True once region 1 is flagged, whether by postInit, the bridge notification, a purchase or
     * load.
     */
    @Override
    public boolean isFirstGroundRegionUnlock() {
        return regionunlocked[REGION_GROUND_0];
    }

    @Override
    public boolean isFirstWaterRegionUnlock() {
        return regionunlocked[REGION_WATER_0];
    }

    @Override
    public int firstGroundRegion() {
        return REGION_GROUND_0;
    }

    @Override
    public int firstWaterRegion() {
        return REGION_WATER_0;
    }

    @Override
    public int lastGroundRegion() {
        return REGION_GROUND_16;
    }

    @Override
    public int lastWaterRegion() {
        return REGION_WATER_13;
    }

    /**
     * Reported by getMapWidth and getMapHeighth; the grid itself is sized from the constructor
     * arguments.
     */
    public static final int MAP_WIDTH  = 170;
    public static final int MAP_HEIGHT = 170;

    public static final char REGION_NONE            = 0;
    public static final char REGION_GROUND_0        = 1;
    public static final char REGION_GROUND_1        = 2;
    public static final char REGION_GROUND_2        = 3;
    public static final char REGION_GROUND_3        = 4;
    public static final char REGION_GROUND_4        = 5;
    public static final char REGION_GROUND_5        = 6;
    public static final char REGION_GROUND_6        = 7;
    public static final char REGION_GROUND_7        = 8;
    public static final char REGION_GROUND_8        = 9;
    public static final char REGION_GROUND_9        = 10;
    public static final char REGION_GROUND_10       = 11;
    public static final char REGION_GROUND_11       = 12;
    public static final char REGION_GROUND_12       = 13;
    public static final char REGION_GROUND_13       = 14;
    public static final char REGION_GROUND_14       = 15;
    public static final char REGION_GROUND_15       = 16;
    public static final char REGION_GROUND_16       = 17;

    public static final char REGION_WATER_0         = 18;
    public static final char REGION_WATER_1         = 19;
    public static final char REGION_WATER_2         = 20;
    public static final char REGION_WATER_3         = 21;
    public static final char REGION_WATER_4         = 22;
    public static final char REGION_WATER_5         = 23;
    public static final char REGION_WATER_6         = 24;
    public static final char REGION_WATER_7         = 25;
    public static final char REGION_WATER_8         = 26;
    public static final char REGION_WATER_9         = 27;
    public static final char REGION_WATER_10        = 28;
    public static final char REGION_WATER_11        = 29;
    public static final char REGION_WATER_12        = 30;
    public static final char REGION_WATER_13        = 31;

    public static final char REGION_BEACH_0         = 32;
    public static final char REGION_BEACH_1         = 33;
    public static final char REGION_BEACH_2         = 34;
    public static final char REGION_BEACH_3         = 35;
    public static final char REGION_BEACH_4         = 36;
    public static final char REGION_BEACH_5         = 37;
    public static final char REGION_BEACH_6         = 38;
    public static final char REGION_BEACH_7         = 39;
    public static final char REGION_BEACH_8         = 40;
    public static final char REGION_BEACH_9         = 41;
    public static final char REGION_BEACH_10        = 42;

    /**
     * Equals 43, one past the last beach code. It sizes regionunlocked and bounds the loops in
     * save and lockAll.
     */
    public static final char REGIONS_COUNT          = REGION_BEACH_10  + 1;

    public static final int WATER_SHIFT             = 0;

    private ArrayList<Object> _borderInfo;
    private ArrayList<Object> _info;
    /**
     * Indexed by region code; all entries start false.
     */
    private boolean regionunlocked[] = new boolean[REGIONS_COUNT];
    /**
     * Indexed [row][column], with one code per map cell.
     */
    private char regionmap[][];
    private static final String REGIONS_DATA_FILE = "map/map2.raw";

    private static BorderInfo mBorderInfo;

    /**
     * Sixteen groups of three values, handed to BorderInfo by reference in initBorderInfo; this
     * class does not read them itself.
     */
    private static int[] waterdata = {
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
            2270, -100, 105
    };

}
