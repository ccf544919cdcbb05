/*
 * Keeps the state of the random region chests, the timed special chest on map index 1, the chest
 * on map index 2 and the message bottles, and saves and restores that state through save and load.
 * The chest layout comes from config/chests.plist and is held in _chests, one entry per map index.
 * StatusLocation picks a free tile and a starting status for each region, updateStatus closes
 * chests near the next ground region, and update turns CLOSED or UNLOCKED entries into RandomChest
 * objects on the map. A click goes through unlockChest, the ChestWindow dialogs and
 * onChestClicked, which credits the drops and marks the chest OPENED. The two water chests run on
 * appear and remove times in seconds taken from the global waterChest config, and postInit
 * registers the observers that react to region unlocks, map loads and bridge activation.
 */
package com.garsanex.android.island.map;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.common.notify.NotificationHelper;
import com.garsanex.android.common.notify.NotificationProhibitionSystem;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Bottle;
import com.garsanex.android.island.Chest;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.RegionService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.ChestWindow;
import com.garsanex.android.island.util.CheckFileSum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.PlistParser;

/**
 * Also acts as the Chest delegate for the water chest on map index 1; checkWaterChest attaches it,
 * while map index 2 gets a separate anonymous delegate.
 */
public class ChestsManager implements Chest.ChestDelegate
{
    /**
     * Blueprint drop keys have the form prefix, name, part separated by ";". applyResources needs
     * exactly three tokens with a numeric part, while a random-drop config key may hold a
     * "min-max" range in place of the part.
     */
    public static final String BLUEPRINT_DROP_PREFIX = "bp;";

    public static final long CHESTS_CHECKSUM = 750319416;

    /**
     * Index into the waterChest specialChests list for the very first water chest. Opening it
     * advances the id to SECOND_CHEST_ID, and later ids are drawn at random.
     */
    private static final int FIRST_CHEST_ID = 0;
    private static final int SECOND_CHEST_ID = 1;
    /**
     * Means no water chest has been set up yet; scheduleWaterChest does nothing while the id is
     * below zero.
     */
    private static final int INVALID_CHEST_ID = -1;

    /**
     * Index of the current map-1 water chest in specialChests. onClick, scheduleWaterChest and the
     * reset methods read it, and save and load persist it.
     */
    private int                  mSpecChestId         = INVALID_CHEST_ID;
    /**
     * Times are in seconds of TimeSource.timeStatic(); the notification task multiplies the
     * difference from now by 1000 to get milliseconds.
     */
    private long                 mSpecChestAppearTime;
    private long                 mSpecChestRemoveTime;
    /**
     * Appear and remove times of the chest on map index 2. They are set only by map3ChestNewTime
     * and are kept by reset(int).
     */
    private long                 mSpecChestAppearTimeMap3;
    private long                 mSpecChestRemoveTimeMap3;
    /**
     * Task key for the appear notification; scheduleSpecChestNotification removes any task under
     * this key before adding a new one, so at most one is registered.
     */
    private static final String  NOTIFICATION_NAME    = "waterChest1";
    private GameService.NotificationTask mSpecChestNotification;

    private NotificationObserver notificationRegionBought;
    private NotificationObserver mMapLoadedObserver;
    private NotificationObserver mBridgeActiveObserver;

    /**
     * Keyed by map index. Each value maps a region key string to an info map with a "status"
     * string and, when a free tile was found, a "location" map holding integer "x" and "y".
     */
    HashMap<Integer, Object> _chestsStatusLocation = new HashMap<Integer, Object>(); // для хранения статуса, положения и дропа
    /**
     * Parsed chests.plist, indexed by map index. Each element maps a region key string to that
     * region's chest config with "symbol", "drops" and optionally "resources".
     */
    ArrayList<Object> _chests                      = new ArrayList<Object>();

    /**
     * OPENED is set after the drops are credited, and update never places an OPENED chest again.
     */
    public static final String  CHEST_STATUS_OPENED   = "ChestStatusOpened";
    public static final String  CHEST_STATUS_CLOSED   = "ChestStatusClosed";
    /**
     * SKIPPED is the default that StatusLocation gives every region. Only CLOSED and UNLOCKED
     * chests are placed on the map.
     */
    public static final String  CHEST_STATUS_SKIPPED  = "ChestStatusSkiped";
    public static final String  CHEST_STATUS_UNLOCKED = "ChestStatusUnlocked";

    /**
     * Bottles for every map; onMapLoaded adds only those whose mMapIndex matches the current map.
     */
    ArrayList<Bottle> mBottles = new ArrayList<Bottle>();

    /**
     * Each call registers three new observers with the default NotificationCenter, so the region,
     * map-load and bridge reactions exist only after this has run.
     */
    public void postInit()
    {
        notificationRegionBought = new NotificationObserver("NotifyRegionUnlocked")
        {
            @Override
            public void onMessage(Object sender, Object data)
            {
                int curMapIdx = ServiceLocator.getGameService().getCurrentMapIndex();
                // The first ground region's unlock is ignored here; any other unlocked region can
                // bring a neighbouring chest into range.
                if (((Integer) data).intValue() != ServiceLocator.getRegions().firstGroundRegion())
                {
                    // updateStatus must run before update so that regions just switched to CLOSED
                    // are turned into RandomChest objects in the same pass.
                    updateStatus(curMapIdx);
                    update(curMapIdx);
                    // Forwards the same sender and data under another name only after the chest
                    // statuses have been refreshed.
                    NotificationCenter.defaultCenter().postNotification("NotifyRegionUnlockedForExapandLabel", sender, data);
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(notificationRegionBought);

        mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded")
        {
            @Override
            public void onMessage(Object sender, Object data)
            {
                onMapLoaded(sender, data);
            }
        };
        NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

        mBridgeActiveObserver =new NotificationObserver("NotifyBridgeIsActive")  {
            @Override
            public void onMessage(Object sender, Object data) {
                // A bridge becoming active can make map 1 or map 2 active, so the water chest
                // delegate and first chest are set up again.
                checkWaterChest();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mBridgeActiveObserver);
    }

    /**
     * Keys written here are the ones load reads back. The live _chestsStatusLocation map is stored
     * as it is, while bottles are turned into dictionaries.
     */
    public HashMap<String, Object> save()
    {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("_chestsStatusLocation", _chestsStatusLocation);
        dict.put("mSpecChestId", mSpecChestId);
        dict.put("mSpecChestAppearTime", mSpecChestAppearTime);
        dict.put("mSpecChestRemoveTime", mSpecChestRemoveTime);
        dict.put("mSpecChestAppearTimeMap3", mSpecChestAppearTimeMap3);
        dict.put("mSpecChestRemoveTimeMap3", mSpecChestRemoveTimeMap3);
        dict.put("mBottles", saveBottle());

        return dict;
    }

    public ArrayList<HashMap<String, Object>> saveBottle()
    {
        ArrayList<HashMap<String, Object>> wrecks = new ArrayList<HashMap<String, Object>>();
        for (Bottle wreck : mBottles)
        {
            HashMap<String, Object> info = wreck.dictionary();
            wrecks.add(info);
        }
        return wrecks;
    }

    /**
     * Does nothing on null. Each dictionary must hold "mBottleId" and "mMapIndex". Entries are
     * appended without clearing mBottles or checking bottleExist, so loading the same list twice
     * gives two bottles per id.
     */
    public void loadBottles(ArrayList<HashMap<String, Object>> aBottles)
    {
        if (aBottles == null)
            return;

        for(HashMap<String, Object> dict : aBottles)
        {
            String bottleId = (String)dict.get("mBottleId");
            int mapIndex = AndroidHelpers.getIntValue(dict.get("mMapIndex"));
            // The bottle starts with a null position, and load(dict) restores the rest of its
            // saved fields.
            Bottle bottle = new Bottle(null, bottleId, mapIndex);
            bottle.load(dict);
            mBottles.add(bottle);
        }
    }

    /**
     * Restores chest state from one of three saved shapes: a plain list, with list index used as
     * map index; a dictionary whose status entry is a list; or a dictionary whose status entry is
     * a map with convertible keys. The chest config is always reread first, and placement for the
     * current map follows at the end.
     */
    public void load(Object data)
    {
        // Reread on every load rather than saved, so config edits take effect and only statuses
        // and locations come from the save.
        _chests = getPLISTString();

        if (data != null)
        {
            // The list form holds statuses only; the water chest fields keep their current values.
            if (data instanceof ArrayList<?>)
            {
                ArrayList<Object> aData = (ArrayList<Object>) data;
                for (int i = 0; i < aData.size(); i++)
                {
                    _chestsStatusLocation.put(i, aData.get(i));
                }
            }
            else if (data instanceof HashMap<?, ?>)
            {
                HashMap<String, Object> dict = (HashMap<String, Object>) data;

                Object statusLoc = dict.get("_chestsStatusLocation");
                if(statusLoc instanceof ArrayList)
                {
                    ArrayList<Object> status =  (ArrayList<Object>)dict.get("_chestsStatusLocation");

                    for (int i = 0; i < status.size(); i++)
                    {
                        _chestsStatusLocation.put(i, status.get(i));
                    }
                }
                else if(statusLoc instanceof HashMap)
                {
                    // Keys may come back from storage as non-Integer objects, so each one goes
                    // through AndroidHelpers.getIntValue before it is used as a map index.
                    HashMap<Object, Object> stLocation =  (HashMap<Object, Object>)dict.get("_chestsStatusLocation");

                    for(Object key : stLocation.keySet())
                    {
                        int mapIdx = AndroidHelpers.getIntValue(key);
                        _chestsStatusLocation.put(mapIdx, stLocation.get(key));
                    }
                }
                else
                {
                    // Any other value discards all stored statuses; onMapLoaded then regenerates
                    // the current map's entry.
                    _chestsStatusLocation = new HashMap<Integer, Object>();
                }

                // A dictionary save must contain mSpecChestId as an Integer, since a missing value
                // fails when it is unboxed. The time fields go through getLongValue instead.
                mSpecChestId = (Integer)dict.get("mSpecChestId");
                mSpecChestAppearTime = AndroidHelpers.getLongValue(dict.get("mSpecChestAppearTime"));
                mSpecChestRemoveTime = AndroidHelpers.getLongValue(dict.get("mSpecChestRemoveTime"));

                ArrayList<HashMap<String, Object>> aBottles = (ArrayList<HashMap<String, Object>>)dict.get("mBottles");
                loadBottles(aBottles);

                mSpecChestAppearTimeMap3 = AndroidHelpers.getLongValue(dict.get("mSpecChestAppearTimeMap3"));
                mSpecChestRemoveTimeMap3 = AndroidHelpers.getLongValue(dict.get("mSpecChestRemoveTimeMap3"));
            }
        }
        else
        {
            // No save yet: tiles and statuses are generated for the map that is current now.
            StatusLocation(ServiceLocator.getGameService().getCurrentMapIndex());
        }
        // update returns early when the map has no status entry, so a save without one places
        // nothing until onMapLoaded builds it.
        update(ServiceLocator.getGameService().getCurrentMapIndex());
    }

    /**
     * Registers a task that GameService calls later with a NotificationHelper. The task reads
     * mSpecChestId and the times at that moment, not when it is created.
     */
    private void scheduleSpecChestNotification()
    {
        // Only map 1's water chest gets a notification, and none is scheduled in guest mode or
        // before map 1 is active.
        if (!ServiceLocator.getGameService().isMapActive(1) || ServiceLocator.getGameService().isGuestMode())
            return;

        ServiceLocator.getGameService().removeTask(NOTIFICATION_NAME);
        mSpecChestNotification = new GameService.NotificationTask() {
            @Override
            public void schedule(NotificationHelper helper)
            {
                // The task returns without a notification if no water chest exists or if the
                // appear time has already passed.
                if(mSpecChestId == ChestsManager.INVALID_CHEST_ID)
                    return;

                // Example: appear 600 s from now and remove 4200 s from now give timeoutAppear
                // 600000 ms and duration 4200000 ms, so the duration counts from now and not from
                // the appearance.
                long timeoutAppear = (mSpecChestAppearTime - (long) TimeSource.timeStatic()) * 1000;

                if (timeoutAppear <= 0)
                    return;

                long duration = (mSpecChestRemoveTime - (long) TimeSource.timeStatic()) * 1000;
                Resources res = CCDirector.sharedDirector().getActivity().getResources();
                String tickerStr = res.getString(R.string.notify_tickerText);
                String statusStr = res.getString(R.string.notify_spec_chestAppearTitle);
                String msgStr =  res.getString(R.string.notify_spec_chestAppearText);

                if(NotificationProhibitionSystem.isLocalNotificationOn(5)){
                    helper.scheduleLocalNotification(tickerStr,
                            NotificationHelper.notificationIcon(),
                            statusStr,
                            msgStr,
                            timeoutAppear,
                            duration);}
            }
        };

        ServiceLocator.getGameService().addNotificationTask(NOTIFICATION_NAME, mSpecChestNotification);
    }

    /**
     * Places a RandomChest for each CLOSED or UNLOCKED region of mapIndex that has a location, on
     * the map currently loaded; other statuses and regions without a tile are passed over.
     */
    private void update(int mapIndex)
    {
        // Objects are added to the current map even when mapIndex names another one, so callers
        // pass the current map index.
        LogicMap map = ServiceLocator.getGameService().getCurrentMap();

        // обновление сундуков
        if (_chests == null || _chests.size() == 0 || _chestsStatusLocation.get(mapIndex) == null)
            return;

        // Assumes _chests has an entry for mapIndex and that every region key also exists in
        // _chestsStatusLocation. A map with no statuses yet is left to onMapLoaded.
        Set chestsRegionStatusSet = ((HashMap)_chests.get(mapIndex)).keySet();
        Iterator iteratorChestsRegionStatusSet = chestsRegionStatusSet.iterator();

        while (iteratorChestsRegionStatusSet.hasNext())
        {
            String currentRegion = (String)iteratorChestsRegionStatusSet.next();
            String status = getStatus(mapIndex, currentRegion);

            if (status.equals(ChestsManager.CHEST_STATUS_CLOSED) || status.equals(ChestsManager.CHEST_STATUS_UNLOCKED))
            {
                HashMap<String, Object> chest = (HashMap<String, Object>)((HashMap)_chests.get(mapIndex)).get(currentRegion);
                if (chest == null)
                    continue;

                HashMap<String, Object> position = getLocation(mapIndex, currentRegion);
                if (position == null)
                    continue;

                int chestX = (Integer)position.get("x");
                int chestY = (Integer)position.get("y");

                // The empty-tile check keeps repeated calls, from region unlocks and map loads,
                // from stacking a second chest on the same tile; a tile already taken by anything
                // else stays without a chest.
                if (ServiceLocator.getMap().objectAt(chestX, chestY) == null)
                {
                    // The region key becomes the chest id, and unlockChest, getDrops and
                    // onChestClicked use it together with mapIndex to find the status and config
                    // again.
                    RandomChest obj = new RandomChest(map, (String)chest.get("symbol"), currentRegion, mapIndex);
                    obj.setCoord(chestX, chestY);
                    map.addObject(obj);
                }
            }
        }
    }

    /**
     * Rebuilds the status map for mapIndex after a region unlock. A region whose id is the next
     * ground region or the one after it, and that already has a location, is switched to CLOSED;
     * other entries are carried over unchanged.
     */
    private void updateStatus(int mapIndex)
    {
        HashMap<String, Object> list             = (HashMap<String, Object>)_chests.get(mapIndex);
        HashMap<String, Object> status           = null;
        HashMap<String, Object> statusLocations  = new HashMap<String, Object>();
        final ChestsManager me = this;
        Set set = list.keySet();
        Iterator i = set.iterator();

        while (i.hasNext())
        {
            String k = (String)i.next();
            // Every region in the config already has a status entry, made by StatusLocation.
            status = me.getChestInfo(mapIndex, k);

            RegionService regionService = ServiceLocator.getRegions();

            // Region keys in the config must be decimal integers, or parseInt throws here.
            int currentRegion = Integer.parseInt(k);
            int lastGroundRegion = regionService.nextGroundRegion();
            boolean containsLocation = status.containsKey("location");

            // Example: nextGroundRegion() returning 5 closes regions "5" and "6" if they have a
            // tile, while "4" keeps its status. A result of 0 or less closes nothing. A matching
            // region is set to CLOSED whatever its earlier status.
            if ((currentRegion == lastGroundRegion || currentRegion == lastGroundRegion + 1) && lastGroundRegion > 0 && containsLocation)
            {
                status.put("status", CHEST_STATUS_CLOSED);
            }

            // The info maps are the same objects kept in _chestsStatusLocation, so the status
            // change above is already visible before the map is put back.
            statusLocations.put(k, status);
        }

        _chestsStatusLocation.put(mapIndex, statusLocations);
    }

    /**
     * Returns the first Chest among the map's secondary objects, or null. checkWaterChest and both
     * resetWaterChestTime methods call methods on the result directly, so they need such a chest
     * to be present.
     */
    public Chest getWaterChest()
    {
        ArrayList<MapSecondaryObject> objs = ServiceLocator.getMap().getSecondaries();

        for (MapSecondaryObject o : objs)
        {
            if (o instanceof Chest)
            {
                return (Chest) o;
            }
        }

        return null;
    }

    // Помечает водный сундук как особый.
    public void lastChest()
    {
        Chest chest = getWaterChest();
        // Does nothing when the map has no Chest secondary.
        if (chest != null)
        {
            chest.setChestSpecial(true);
        }
    }


    /**
     * Spawns one clickable drop per entry, centred on the given rectangle. Example: pos (100, 40)
     * and size (60, 80) give itemPos (130, 80).
     */
    public void showDropItem(CGPoint pos, CGSize size, HashMap<String, Object> dropItem)
    {
        CGPoint itemPos = CGPoint.ccp(pos.x + size.width / 2, pos.y + size.height / 2);

        for (String itemName : dropItem.keySet())
        {
            String realItemName = itemName;
            String itemType = "";
            int itemCount = 0;

            // Currency and experience keep their own name as the drop type, blueprint keys become
            // "blueprint", and anything else is treated as a resource.
            if (itemName.equals("money1") || itemName.equals("money2") || itemName.equals("exp"))
            {
                itemType = itemName;
            }
            else if (itemName.startsWith(BLUEPRINT_DROP_PREFIX))
            {
                itemType = "blueprint";
            }
            else
            {
                itemType = "resource";
            }
            // Values must be Integer here, while applyResources accepts any Number.
            itemCount = (Integer) dropItem.get(realItemName);

            ServiceLocator.getMap().showClickableDrop(itemCount, itemType, itemName, itemPos);
        }
    }

    public String getStatus(int mapIndex, String key)
    {
        return (String)getChestInfo(mapIndex, key).get("status");
    }

    /**
     * Requires a status map for mapIndex; an unknown key returns null, which getStatus,
     * getLocation and setChestStatus then dereference.
     */
    public HashMap<String, Object> getChestInfo(int mapIndex,String key)
    {
        HashMap<String, HashMap<String, Object>> map = (HashMap<String, HashMap<String, Object>>)_chestsStatusLocation.get(mapIndex);
        return map.get(key);
    }

    /**
     * Null when StatusLocation found no free tile for the region.
     */
    private HashMap<String, Object> getLocation(int mapIndex, String key)
    {
        return (HashMap<String, Object>)getChestInfo(mapIndex, key).get("location");
    }

    /**
     * Credits each drop entry to the profile by key: the two currencies, experience, blueprint
     * parts, or otherwise a named resource of the resource manager.
     */
    public void applyResources(HashMap<String, Object> dropItem)
    {
        ProfileStateSevice profileState = ServiceLocator.getProfileState();

        for (String key : dropItem.keySet())
        {

            int value = ((Number)dropItem.get(key)).intValue();

            if (key.equals("money1"))
            {
                profileState.applyMoney1(value);
            }
            else if (key.equals("money2"))
            {
                profileState.applyMoney2(value);
            }
            else if (key.equals("exp"))
            {
                profileState.applyExp(value);
            }
            else if (key.startsWith(BLUEPRINT_DROP_PREFIX))
            {
                // Example: "bp;boat;3" with value 2 calls addBlueprintPart("boat", 3, 2). A key
                // with another token count, or a part that is not a number, is dropped without
                // crediting anything.
                String[] tokens = key.split(";");
                if(tokens.length == 3)
                {
                    int i = -1;
                    try
                    {
                        i = Integer.parseInt(tokens[2]);
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                    if(i >= 0)
                    {
                        profileState.getBlueprintManager().addBlueprintPart(tokens[1], i, value);
                    }
                }
            }
            else
            {
                profileState.getResourceManager().addResource(key, value);
            }

        }
    }

    private boolean chestsContainMapIndex(int mapIndex)
    {
        return mapIndex <= _chests.size();
    }

    /**
     * Returns the "drops" map from the chest config. chestName must be a region key in that map's
     * config, or the inner lookup fails on null.
     */
    public HashMap<String, Object> getDrops(int mapIndex, String chestName)
    {
        if (chestsContainMapIndex(mapIndex))
            return (HashMap<String, Object>) ((HashMap<String, Object>)((HashMap)_chests.get(mapIndex)).get(chestName)).get("drops");
        else
            return null;
    }

    /**
     * Collects, for every region key in the map's config, the interior tiles whose whole 3x3
     * neighbourhood belongs to that region and which are not tutorial points. The result is keyed
     * by region id string, and a region with no such tile gets an empty list.
     */
    private HashMap<String, Object> getMapRegion(int mapIndex)
    {
        HashMap<String, Object> result = new HashMap<String, Object>();

        Set regionSet = ((HashMap)_chests.get(mapIndex)).keySet();
        Iterator regionIterator = regionSet.iterator();

        while (regionIterator.hasNext())
        {
            int regionId = Integer.parseInt((String)regionIterator.next());
            ArrayList<HashMap<String, Object>> points = new ArrayList<HashMap<String, Object>>();

            int mapWidth  = ServiceLocator.getRegions().getMapWidth();
            int mapHeight = ServiceLocator.getRegions().getMapHeighth();

            // Starting at 1 and stopping one short of each edge keeps the x±1 and y±1 lookups
            // inside the map.
            for (int x = 1; x < mapWidth-1; x++)
            {
                for (int y = 1; y < mapHeight-1; y++)
                {
                    if (regionId == ServiceLocator.getRegions().regionAt(x, y) &&
                            regionId == ServiceLocator.getRegions().regionAt(x, y + 1) &&
                            regionId == ServiceLocator.getRegions().regionAt(x, y - 1) &&
                            regionId == ServiceLocator.getRegions().regionAt(x + 1, y) &&
                            regionId == ServiceLocator.getRegions().regionAt(x + 1, y + 1) &&
                            regionId == ServiceLocator.getRegions().regionAt(x + 1, y - 1) &&
                            regionId == ServiceLocator.getRegions().regionAt(x - 1, y) &&
                            regionId == ServiceLocator.getRegions().regionAt(x - 1, y + 1) &&
                            regionId == ServiceLocator.getRegions().regionAt(x - 1, y - 1) &&
                            !TutorialController.sharedController().isTutorPoint(x, y))
                    {
                        HashMap<String, Object> point = new HashMap<String, Object>();
                        point.put("x", x);
                        point.put("y", y);
                        points.add(point);
                    }
                }
            }
            // The key is rebuilt from the parsed id, so it matches the config key only when that
            // key is written without leading zeros or a sign.
            result.put(String.valueOf(regionId), points);
        }
        return result;
    }

    /**
     * Builds the status map for mapIndex from scratch: every config region starts as SKIPPED,
     * receives a random free tile when one exists, and is CLOSED if it lies next to the next
     * ground region. Previous statuses for the map are replaced.
     */
    private void StatusLocation(int mapIndex)
    {
        // Region id of the next ground region as reported by RegionService; it decides which
        // chests begin as CLOSED.
        int lockedRegionId = ServiceLocator.getRegions().nextGroundRegion();
        HashMap<String, Object> chests = ((HashMap)_chests.get(mapIndex));
        HashMap<String, Object> loc = new HashMap<String, Object>();

        Set chestRegionStatusSet = chests.keySet();
        Iterator chestRegionStatusIterator = chestRegionStatusSet.iterator();

        while (chestRegionStatusIterator.hasNext())
        {
            HashMap<String, Object> status = new HashMap<String, Object>();
            String currentRegion = (String)chestRegionStatusIterator.next();

            status.put("status", CHEST_STATUS_SKIPPED);

            int regionId = Integer.parseInt(currentRegion);
            // getMapRegion rescans the whole map on every region of this loop, so its full scan
            // runs once per region.
            ArrayList<HashMap<String, Object>> pos = (ArrayList<HashMap<String, Object>>)getMapRegion(mapIndex).get(String.valueOf(regionId));
            // Shuffling makes the chosen tile random on each call, so regenerating a map moves its
            // chests.
            Collections.shuffle(pos);

            for (int j = 0; j < pos.size(); j++)
            {
                HashMap<String, Object> position = pos.get(j);
                int x = (Integer)position.get("x");
                int y = (Integer)position.get("y");

                // The first candidate whose 3x3 block is free of map objects wins, leaving room
                // around the chest.
                if (ServiceLocator.getMap().objectAt(x, y) == null &&
                        ServiceLocator.getMap().objectAt(x + 1, y) == null &&
                        ServiceLocator.getMap().objectAt(x - 1, y) == null &&
                        ServiceLocator.getMap().objectAt(x - 1, y - 1) == null &&
                        ServiceLocator.getMap().objectAt(x, y - 1) == null &&
                        ServiceLocator.getMap().objectAt(x + 1, y - 1) == null &&
                        ServiceLocator.getMap().objectAt(x, y + 1) == null &&
                        ServiceLocator.getMap().objectAt(x - 1, y + 1) == null &&
                        ServiceLocator.getMap().objectAt(x + 1, y + 1) == null)
                {
                    status.put("location", position);

                    // Special case when the next ground region is 2: regions 1, 2 and 3 start
                    // CLOSED. Otherwise only the next ground region and the one after it do, so
                    // next ground region 5 closes 5 and 6.
                    if (lockedRegionId - 1 == 1)
                    {
                        if ((regionId == lockedRegionId - 1 || regionId == lockedRegionId || regionId == lockedRegionId + 1) &&
                                lockedRegionId > 0)
                        {
                            status.put("status", CHEST_STATUS_CLOSED);
                        }
                        break;
                    }

                    if ((regionId == lockedRegionId || regionId == lockedRegionId + 1) &&
                            lockedRegionId > 0)
                    {
                        status.put("status", CHEST_STATUS_CLOSED);
                    }

                    // A status only becomes CLOSED after a location was stored, so a chest without
                    // a tile is never CLOSED here.
                    break;
                }
            }

            // A region with no candidate tile, or whose candidates are all occupied, keeps its
            // status as skipped but has no "location".
            loc.put(currentRegion, status);
        }

        _chestsStatusLocation.put(mapIndex, loc);
    }

    /**
     * A CLOSED chest with "resources" in its config opens the lock dialog first. Any other case,
     * including a CLOSED chest without resources, is marked UNLOCKED at once and shows its
     * contents.
     */
    public void unlockChest(RandomChest chest)
    {
        HashMap<String, Object> resources = chestOpenResources(chest.getMapIndex(), chest.getId());
        HashMap<String, Object> info = getChestInfo(chest.getMapIndex(), chest.getId());

        if (getStatus(chest.getMapIndex(), chest.getId()).equals(CHEST_STATUS_CLOSED) && resources != null)
        {
            showChestContentLock(chest);
        }
        else
        {
            // info is the stored entry, so this status change is what save writes out.
            info.put("status", CHEST_STATUS_UNLOCKED);
            showChestContent(chest);
        }
    }

    public void setChestStatus(int mapIndex, String id, String status)
    {
        HashMap<String, Object> chest = getChestInfo(mapIndex, id);
        chest.put("status", status);
    }

    /**
     * Shows the chest's drops and counts an opened chest for the map 1 or map 2 achievement on OK.
     * The stored status is not changed here.
     */
    public void showChestContent(RandomChest chest)
    {
        HashMap<String, Object> dropCount = getDrops(chest.getMapIndex(), chest.getId());
        SoundSystem.playSound(R.raw.zamok);

        ChestWindow.show(dropCount, chest, new ChestWindow.ChestWindowDeleagte() {
            @Override
            public void onOk(ChestWindow window) {
                if (ServiceLocator.getMap().getMapIndex() == 1)
                {
                    AchievementsLogic.sharedLogic().addValue(1L, "count_open_chest_part2");

                }
                if (ServiceLocator.getMap().getMapIndex() == 2)
                {
                    AchievementsLogic.sharedLogic().addValue(1L, "count_open_chest_part3");
                }
            }
        });
    }

    /**
     * Shows the opening cost first. Confirming it marks the chest UNLOCKED and reuses the same
     * window to show the drops, with a new delegate that counts the achievement.
     */
    private void showChestContentLock(final RandomChest chest)
    {
        HashMap<String, Object> resources = chestOpenResources(chest.getMapIndex(), chest.getId());

        SoundSystem.playSound(R.raw.zamok);

        ChestWindow.show(resources, chest, new ChestWindow.ChestWindowDeleagte() {
            @Override
            public void onOk(ChestWindow window) {
                // UNLOCKED is set before the contents appear, so a chest closed at this point is
                // placed again by update but opens without the cost next time.
                setChestStatus(chest.getMapIndex(), chest.getId(), ChestsManager.CHEST_STATUS_UNLOCKED);

                HashMap<String, Object> dropCount = getDrops(chest.getMapIndex(), chest.getId());
                window.setDelegate(new ChestWindow.ChestWindowDeleagte() {
                    @Override
                    public void onOk(ChestWindow window) {
                        if (ServiceLocator.getMap().getMapIndex() == 1)
                        {
                            AchievementsLogic.sharedLogic().addValue(1L, "count_open_chest_part2");
                        }
                        if (ServiceLocator.getMap().getMapIndex() == 2)
                        {
                            AchievementsLogic.sharedLogic().addValue(1L, "count_open_chest_part3");
                        }
                    }
                });
                window.setupWindow(chest,dropCount, false, false);
            }
        }, true, true);
    }

    /**
     * Spawns the drops at the chest centre, credits them to the profile and marks the chest OPENED
     * so update will not place it again. The chest must have a "drops" entry, since showDropItem
     * reads its keys.
     */
    public void onChestClicked(int mapIndex, CGPoint position, CGSize size, String chestName)
    {
        HashMap<String, Object> chest = getChestInfo(mapIndex, chestName);
        HashMap<String, HashMap<String, Object>> mapStatus = (HashMap<String, HashMap<String, Object>>)_chestsStatusLocation.get(mapIndex);
        HashMap<String, Object> drop = getDrops(mapIndex,chestName);

        showDropItem(position, size, drop);
        applyResources(drop);

        chest.put("status", CHEST_STATUS_OPENED);
        // mapStatus is the same object already stored, and chest was changed in place, so this put
        // leaves the contents unchanged.
        _chestsStatusLocation.put(mapIndex, mapStatus);
    }

    /**
     * Null means the chest config has no "resources" entry, and unlockChest then treats the chest
     * as free to open.
     */
    public HashMap<String, Object> chestOpenResources(int mapIndex,String chestName)
    {
        HashMap<String, Object> chest = getChest(mapIndex,chestName);
        if (chest != null)
        {
            return (HashMap<String, Object>) chest.get("resources");
        }
        else
            return null;
    }

    private HashMap<String, Object> getChest(int mapIndex,String key)
    {
        if (chestsContainMapIndex(mapIndex))
            return (HashMap<String, Object>)((HashMap)_chests.get(mapIndex)).get(key);
        else
            return null;
    }

    /**
     * This resets only a map whose statuses are stored. It reloads the config and clears the map-1
     * water chest, but the Map3 times are kept.
     */
    public void reset(int mapIndex)
    {
        // Only the map's status entry is removed; it is rebuilt when onMapLoaded finds the key
        // missing, and nothing is placed here.
        if (_chestsStatusLocation.containsKey(mapIndex))
        {
            _chests = getPLISTString();
            _chestsStatusLocation.remove(mapIndex);

            mSpecChestId        = INVALID_CHEST_ID;
            mSpecChestAppearTime   = 0;
            mSpecChestRemoveTime   = 0;
        }
    }

    /**
     * Drops every map's statuses and both water chest timings, then regenerates and places chests
     * for the current map only. mBottles is left as it is.
     */
    public void reset()
    {
        _chests = getPLISTString();
        _chestsStatusLocation = new HashMap<Integer, Object>();
        mSpecChestId          = INVALID_CHEST_ID;
        mSpecChestAppearTime   = 0;
        mSpecChestRemoveTime   = 0;
        mSpecChestAppearTimeMap3 = 0;
        mSpecChestRemoveTimeMap3 = 0;

        StatusLocation(ServiceLocator.getGameService().getCurrentMapIndex());
        update(ServiceLocator.getGameService().getCurrentMapIndex());
    }

    private ArrayList<Object> getPLISTString()
    {
        ArrayList<Object> array = new ArrayList<Object>();

        // The config is read through CheckFileSum with 0 as its second argument, and PlistParser
        // turns the stream into a list indexed by map index.
        CheckFileSum check = new CheckFileSum("config/chests.plist",0);

        array = PlistParser.parseArray(check.getInputStream());
        return  array;
    }

    /**
     * Returns the live map, so changes made through it show up in later saves and lookups.
     */
    public HashMap<Integer, Object> getAllStatusLocation()
    {
        return _chestsStatusLocation;
    }

    /**
     * Handles taps on the map-1 water chest. The cost window comes first; on OK the fixed and
     * random drops are credited and the chest event is completed. The second window's OK or cancel
     * then shows the drops, hides the chest and moves to the next chest id. Needs a valid
     * mSpecChestId, since -1 is not a valid list index.
     */
    @Override
    public void onClick(final Chest chest)
    {
        int curMapIdx = ServiceLocator.getGameService().getCurrentMapIndex();

        if(curMapIdx == 1)
        {
            final HashMap<String, Object> config = getChestDesc(mSpecChestId);

            ChestWindow.show((HashMap<String, Object>)(config.get("resources")), null, new ChestWindow.ChestWindowDeleagte() {
                @Override
                public void onOk(ChestWindow window) {

                    HashMap<String, Object> drops = (HashMap<String, Object>)(config.get("drops"));

                    // Copied so that addRandomDrops does not change the drops map stored in the
                    // global config.
                    drops = new HashMap<String, Object>(drops);

                    // random_drops_count must be present as an Integer in the chest description.
                    int count = (Integer)(config.get("random_drops_count"));
                    addRandomDrops(drops, (HashMap<String, Object>)(config.get("random_drops")), count);
                    // Drops are credited before the contents window is closed, so cancelling that
                    // window still keeps them; cancel also runs the same OK path.
                    applyResources(drops);

                    completeChestEvent();
                    final HashMap<String, Object> drops2 = new HashMap<String, Object>(drops);

                    window.setDelegate(new ChestWindow.ChestWindowDeleagte() {
                        @Override
                        public void onOk(final ChestWindow window) {
                            // The sprite is moved and hidden on the GL thread, while the window is
                            // dismissed on the current thread right after.
                            ServiceLocator.getGameService().runOnGlThread( new Runnable() {
                                @Override
                                public void run() {
                                    CCSprite sprite = chest.getSprite();
                                    showDropItem(sprite.getPositionRef(), sprite.getContentSize(), drops2);
                                    chest.chestHide();
                                }
                            });

                            window.dismissWindow();

                            if (ServiceLocator.getMap().getMapIndex() == 1)
                            {
                                AchievementsLogic.sharedLogic().addValue(1L, "count_open_chest_part2");
                                GameCounters.instance().addValue(1L, "count_open_waterchest_part2");
                            }

                            if (ServiceLocator.getMap().getMapIndex() == 2)
                            {
                                AchievementsLogic.sharedLogic().addValue(1L, "count_open_chest_part3");
                            }

                            // Sequence of ids: 0, then 1, then a random pick for every later
                            // chest.
                            if(mSpecChestId == FIRST_CHEST_ID)
                            {
                                mSpecChestId = SECOND_CHEST_ID;
                            }
                            else
                            {
                                genRandWaterChest();
                            }

                            // A new appear and remove time is set from now, and the appear
                            // notification is rescheduled.
                            scheduleWaterChest();
                        }

                        @Override
                        public void onCancel(ChestWindow window) {
                            onOk(window);
                        }
                    });
                    window.setupWindow(null, drops2, false, false);

                }
            }, true);
        }
    }

    /**
     * Marks the active "waterChest2ndPart" event as completed and notifies listeners; the chests
     * on both maps call this, and it does nothing when no such event is active.
     */
    private void completeChestEvent()
    {
        Event water = ServiceLocator.getEvents().getActiveEventByType("waterChest2ndPart");
        if(water != null)
        {
            water.setStatus(Event.EVENT_STATUS_COMPLETED);
            ServiceLocator.getEvents().notifyEvents();
        }
    }

    /**
     * Runs count draws; a null config or count 0 adds nothing.
     */
    protected void addRandomDrops(HashMap<String, Object> toDrop, HashMap<String, Object> dropConfig, int count)
    {
        if(dropConfig == null)
            return;

        for(int i = 0; i < count; i++)
        {
            addRandomDrop(toDrop, dropConfig);
        }
    }

    /**
     * Picks one key from dropConfig. Only blueprint keys whose part is a "min-max" range change
     * toDrop: the range key is removed and one concrete part is added. Other picks leave toDrop as
     * it was.
     */
    private void addRandomDrop(HashMap<String, Object> toDrop, HashMap<String, Object> dropConfig)
    {
        Random random = new Random(System.currentTimeMillis());

        String drop = Helpers.getRandomKey(dropConfig);

        if(drop.startsWith("bp;"))
        {
            String[] tokens = drop.split(";");
            if (tokens.length == 3)
            {
                String parts = tokens[2];
                if (parts.contains("-"))
                {
                    String[] boundary = parts.split("-");
                    if (boundary.length == 2)
                    {
                        int min = -1;
                        int max = -1;
                        try
                        {
                            min = Integer.parseInt(boundary[0]);
                            max = Integer.parseInt(boundary[1]);
                        }
                        catch (NumberFormatException e) {}

                        if(min >= 0 && max >= min)
                        {
                            // Example: "bp;boat;2-4" gives min 2, max 4 and range 3, so partId is
                            // 2, 3 or 4; with 3 the key "bp;boat;3" is created with 1 or increased
                            // by 1.
                            int range = max - min + 1;
                            int partId = min + random.nextInt(range);
                            tokens[2] = String.valueOf(partId);
                            toDrop.remove(drop);


                            String drop2 = tokens[0] + ";" + tokens[1] + ";" + tokens[2];

                            Integer value = (Integer) toDrop.get(drop2);
                            if(value == null)
                            {
                                toDrop.put(drop2, 1);
                            }
                            else
                            {
                                toDrop.put(drop2, value + 1);
                            }

                        }
                    }

                }
            }
        }
    }


    /**
     * Called when the water chest shows up on map 1; it keeps the current schedule while the
     * remove time is still ahead.
     */
    @Override
    public void onAppear(Chest chest)
    {
        // Перезапускаем таймер появления, если время сундука истекло
        if ((long) TimeSource.timeStatic() > mSpecChestRemoveTime)
            scheduleWaterChest();

        Log.v(getClass().getSimpleName(), "onAppear()");
    }

    /**
     * The first chest keeps its id when it disappears, so it comes back until opened; any later
     * chest is replaced by a random one. With an invalid id nothing is rescheduled.
     */
    @Override
    public void onDisappear(Chest chest)
    {
        if (mSpecChestId != FIRST_CHEST_ID && mSpecChestId != INVALID_CHEST_ID)
        {
            genRandWaterChest();
        }
        scheduleWaterChest();
        Log.v(getClass().getSimpleName(), "onDisappear()");
    }

    /**
     * Draws the next chest id from the specialChests list using the waterChest randomChests entry;
     * the result is used as an index into specialChests.
     */
    private void genRandWaterChest()
    {
        HashMap<String, Object> cfg = getChestsConfig();
        ArrayList<Integer> randomChests = (ArrayList<Integer>)cfg.get("randomChests");
        mSpecChestId = Helpers.getRandomIndex(getChestsDesc(), randomChests);
        Log.v(getClass().getSimpleName(), "water chest generated : " + String.valueOf(mSpecChestId));
    }

    /**
     * Example: specialInactiveTime 3600, specialAppearTimeRand 0.5 and a random value of 0.4 give
     * an appearance 4320 s from now; with activeTime 1800 the chest is removed 6120 s from now.
     */
    private void scheduleWaterChest()
    {
        if (mSpecChestId >= 0)
        {
            mSpecChestAppearTime = (long) genNextAppearTime();
            mSpecChestRemoveTime = mSpecChestAppearTime +
                                   specialChestActiveTime(mSpecChestId);

            scheduleSpecChestNotification();
        }
    }

    /**
     * Runs on each map load: makes sure the current map has chest statuses, places its chests,
     * forwards the load notice, sets up the water chest delegates, reschedules the map-1
     * notification and puts this map's bottles on the map.
     */
    private void onMapLoaded(Object sender, Object data)
    {
        GameService serv = ServiceLocator.getGameService();
        int curMapIdx = serv.getCurrentMapIndex();

        // A map without a stored entry, whether new or cleared by reset(int), gets fresh tiles and
        // statuses here.
        if (!_chestsStatusLocation.containsKey(ServiceLocator.getGameService().getCurrentMapIndex()))
        {
            StatusLocation( ServiceLocator.getGameService().getCurrentMapIndex());

            HashMap<String, Object> loc = (HashMap<String, Object>)_chestsStatusLocation.get(0);

            if ( loc == null || loc.size() == 0)
                StatusLocation(curMapIdx);
        }

        // Placement follows status generation so new CLOSED chests show up on this load.
        update(curMapIdx);

        NotificationCenter.defaultCenter().postNotification("NotifyMapLoadedForExpandLabel", sender, data);

        checkWaterChest();

        scheduleSpecChestNotification();

        // Bottles are added both as secondaries and as clickable objects of the graphics map.
        for (Bottle bottle : mBottles)
        {
            if (bottle.mMapIndex == ServiceLocator.getGameService().getCurrentMapIndex())
            {
                ServiceLocator.getGameService().getCurrentMap().addSecondaryObject(bottle);
                ServiceLocator.getGameService().getCurrentMap().getGraphicsMap().addClickableObject(bottle, true);
            }
        }
    }

    /**
     * The "waterChest" section of the global config holds specialChests, randomChests, the
     * inactive time and random factor, and the map3Chest entries used here.
     */
    private HashMap<String, Object> getChestsConfig()
    {
        return (HashMap<String, Object>)(ServiceLocator.getGlobalConfig().get("waterChest"));
    }

    private ArrayList<HashMap<String, Object>> getChestsDesc()
    {
        HashMap<String, Object> cfg = getChestsConfig();
        return (ArrayList<HashMap<String, Object>>)cfg.get("specialChests");
    }

    private HashMap<String, Object> getChestDesc(int chestId)
    {
        return getChestsDesc().get(chestId);
    }

    /**
     * Seconds the given special chest stays after it appears; the entry must be an Integer.
     */
    private int specialChestActiveTime(int chestId)
    {
        return (Integer)getChestDesc(chestId).get("activeTime");
    }

    private int specialChestInactiveTime()
    {
        HashMap<String, Object> cfg = getChestsConfig();
        return (Integer)cfg.get("specialInactiveTime");
    }

    private double inactiveRandKoef()
    {
        HashMap<String, Object> cfg = getChestsConfig();
        Number val = (Number)cfg.get("specialAppearTimeRand");
        return val.doubleValue();
    }

    /**
     * Math.random() is in [0, 1), so the delay from now lies between the inactive time and that
     * time multiplied by one plus the random factor.
     */
    private double genNextAppearTime()
    {
        return TimeSource.timeStatic() + specialChestInactiveTime() *
               (1.0 + inactiveRandKoef() * Math.random());
    }

    /**
     * Attaches the right delegate to the map's water chest for the current map, map 1 or map 2,
     * but only when that map is active. A Chest secondary must be present, and on map 1 the first
     * special chest is created if none exists.
     */
    private void checkWaterChest()
    {
        GameService gameService = ServiceLocator.getGameService();

        if ((gameService.getCurrentMapIndex() == 1) && gameService.isMapActive(1))
        {
            Chest chest2 = getWaterChest();
            chest2.setDelegate(this);

            if (mSpecChestId == INVALID_CHEST_ID)
            {
                addFirstChest();
            }
        }
        else if ((gameService.getCurrentMapIndex() == 2) && gameService.isMapActive(2))
        {
            // A new delegate is built on every call; it works only with the map-2 times and never
            // touches mSpecChestId.
            Chest.ChestDelegate delegate = new Chest.ChestDelegate()
            {
                @Override
                public void onAppear(Chest chest)
                {
                    // An appearance after the stored remove time starts a new inactive period.
                    if ((long) TimeSource.timeStatic() > mSpecChestRemoveTimeMap3)
                        map3ChestNewTime();
                }

                @Override
                public void onDisappear(Chest chest)
                {
                    map3ChestNewTime();
                }

                @Override
                public void onClick(final Chest chest)
                {
                    // The bonus is rolled and its items fixed before the window opens, so the
                    // contents shown and the items applied on OK are the same.
                    if (ServiceLocator.getGameService().getCurrentMapIndex() == 2)
                    {
                        HashMap<String, Object> chestConfig = getChestsConfig();
                        String bonusDescription = (String)chestConfig.get("map3ChestBonus");
                        Bonus bonus = Bonus.makeBonus(bonusDescription);
                        final ArrayList<BonusDropItem> items = bonus.apply();

                        final HashMap<String, Object> resources = new HashMap<String, Object>();

                        // Items sharing a drop name overwrite each other in this display map,
                        // while applyDropItems still applies every item.
                        for (BonusDropItem item : items)
                        {
                            resources.put(item.getDropName(), item.getAmount());
                        }

                        // The window shows the "map3ChestKeys" cost, then the same window switches
                        // to the contents once OK is pressed.
                        ChestWindow.show((HashMap<String, Object>)(chestConfig.get("map3ChestKeys")), null, new ChestWindow.ChestWindowDeleagte() {
                            @Override
                            public void onOk(ChestWindow window) {
                                ServiceLocator.getBonuses().applyDropItems(items);
                                completeChestEvent();

                                window.setDelegate(new ChestWindow.ChestWindowDeleagte() {
                                    @Override
                                    public void onOk(ChestWindow window) {
                                        ServiceLocator.getGameService().runOnGlThread( new Runnable() {
                                            @Override
                                            public void run() {
                                                CCSprite sprite = chest.getSprite();
                                                ServiceLocator.getMap().showBonuses(items, sprite.getPositionRef());
                                                chest.chestHide();
                                            }
                                        });

                                        window.dismissWindow();

                                        // After the chest is opened, its next appearance is
                                        // counted from now.
                                        map3ChestNewTime();
                                    }

                                    @Override
                                    public void onCancel(ChestWindow window) {
                                        onOk(window);
                                    }
                                });
                                window.setupWindow(null, resources, false, false);
                            }
                        }, true);

                    }
                }
            };
            getWaterChest().setDelegate(delegate);

            // Zero means no time was ever set, which is the value after reset or an old save.
            if (map3ChestAppearTime() == 0)
                map3ChestNewTime();
        }
    }

    /**
     * The first chest appears at once and stays for its activeTime. Because its appear time is
     * now, the notification task finds no future appearance and schedules nothing.
     */
    private void addFirstChest()
    {
        mSpecChestId         = FIRST_CHEST_ID;
        mSpecChestAppearTime = (int)TimeSource.timeStatic();
        mSpecChestRemoveTime = mSpecChestAppearTime + specialChestActiveTime(mSpecChestId);

        scheduleSpecChestNotification();
    }

    /**
     * For a chest not marked special the map state resets its own chest timer; otherwise the
     * special chest is made to appear now for its configured active time. The notification is not
     * rescheduled here.
     */
    public void resetWaterChestTime()
    {
        if (getWaterChest().isChestSpecial() == false)
        {
            ServiceLocator.getMapState().resetChestTime();
        }
        else
        {
            if (mSpecChestId == INVALID_CHEST_ID)
            {
                addFirstChest();
            }
            else
            {
                mSpecChestAppearTime = (int)TimeSource.timeStatic();
                mSpecChestRemoveTime = mSpecChestAppearTime + specialChestActiveTime(mSpecChestId);
            }
        }
    }

    public void resetWaterChestTime2hours()
    {
        if (getWaterChest().isChestSpecial() == false)
        {
            ServiceLocator.getMapState().resetChestTime();
        }
        else
        {
            if (mSpecChestId == INVALID_CHEST_ID)
            {
                addFirstChest();
            }
            else
            {
                mSpecChestAppearTime = (int)TimeSource.timeStatic();
                // Fixed window of 7200 + 30 seconds, two hours and thirty seconds, in place of the
                // chest's activeTime.
                mSpecChestRemoveTime = mSpecChestAppearTime + 7200 + 30;
            }
        }
    }

    public long getSpecChestAppearTime()
    {
        return mSpecChestAppearTime;
    }

    public long getSpecChestRemoveTime()
    {
        return mSpecChestRemoveTime;
    }

    public boolean bottleExist(String bottleId)
    {
        for (Bottle bottle : mBottles)
        {
            if (bottle.mBottleId.equals(bottleId))
                return true;
        }

        return false;
    }

    /**
     * Ignores an id that is already present. The bottle is only stored here; onMapLoaded puts it
     * on the map when its map is loaded.
     */
    public void addBottle(CGPoint position, String bottleId, int mapIndex)
    {
        if (bottleExist(bottleId))
            return;

        Bottle bottle = new Bottle(position, bottleId, mapIndex);
        mBottles.add(bottle);
    }

    /**
     * Removes a single entry with the given id, the last match found; does nothing for an unknown
     * id.
     */
    public void removeBottle(String bottleId)
    {
        Bottle bottleToRem = null;
        for (Bottle bottle : mBottles)
        {
            if (bottle.mBottleId.equals(bottleId))
                bottleToRem = bottle;
        }

        if (bottleToRem != null)
            mBottles.remove(bottleToRem);
    }

    private long map3ChestActiveTime()
    {
        return AndroidHelpers.getLongValue(getChestsConfig().get("map3ChestActiveTime"));
    }

    private long map3ChestInactiveTime()
    {
        return AndroidHelpers.getLongValue(getChestsConfig().get("map3ChestInactiveTime"));
    }

    /**
     * No random factor here, unlike map 1. Example: inactive 7200 and active 3600 make the chest
     * appear 2 hours from now and go away 3 hours from now.
     */
    private void map3ChestNewTime()
    {
        mSpecChestAppearTimeMap3 = (long) TimeSource.timeStatic() + map3ChestInactiveTime();
        mSpecChestRemoveTimeMap3 = mSpecChestAppearTimeMap3 + map3ChestActiveTime();
    }

    public long map3ChestAppearTime()
    {
        return mSpecChestAppearTimeMap3;
    }

    public long map3ChestRemoveTime()
    {
        return mSpecChestRemoveTimeMap3;
    }
}
