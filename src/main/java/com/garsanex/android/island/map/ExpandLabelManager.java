/*
 * Keeps per-map, per-region placement and visibility state for the labels that mark locked
 * regions, and adds or removes ExpandLabel objects on the current map to match it. setLocation
 * finds a label tile for each locked region from getMapRegion's interior tiles via getCenter,
 * clears plants around it and sets a first status. updateStatus then decides which regions show a
 * label, and update places those labels before calling delete to remove the ones that were
 * demoted. The nested _expand map holds all of this state, and save and load pass it in and out
 * unchanged. postInit wires these steps to notifications, and the current map's entry must exist
 * before updateStatus runs, because getExpand dereferences it.
 */
package com.garsanex.android.island.map;

import android.util.Log;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.SymbolsInfoCache;
import com.garsanex.android.island.services.RegionService;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class ExpandLabelManager {
    /**
     * Top level is keyed by the current map index as a string ("0", "1", "2"). Each value maps a
     * region id string to an entry holding "location" (x, y and "type" from getCenter) and
     * "status" (one of the three constants below).
     */
    HashMap<String, Object> _expand;
    /**
     * A status moves from SHOW to MUST_DELETE in updateStatus when the region stops being chosen,
     * and delete() turns MUST_DELETE into HIDE once the placed label is removed.
     */
    public static final String EXPAND_LABEL_HIDE = "ExpandLabelHide";
    public static final String EXPAND_LABEL_SHOW = "ExpandLabelShow";
    public static final String EXPAND_LABEL_MUST_DELETE = "ExpandLabelMustDelete";

    /**
     * Starts with an entry for each of the three map ids so getStatus and getExpand find a map
     * before any location is computed; the map-loaded observer treats an empty entry as the signal
     * to build locations.
     */
    public ExpandLabelManager() {
        _expand = new HashMap<String, Object>();
        // one empty map shared by all three map ids
        HashMap<String, HashMap<String, Object>> regionsMap = new HashMap<String, HashMap<String, Object>>();
        // Until setLocation replaces an entry, a write made through any of the three ids lands in
        // this one map and is seen under the other two.
        _expand.put("0", regionsMap);
        _expand.put("1", regionsMap);
        _expand.put("2", regionsMap);
    }

    /**
     * Registers three observers with the default NotificationCenter; call it once, since each call
     * registers fresh observers and removes none.
     */
    public void postInit() {
        notificationRegionBought = new NotificationObserver("NotifyRegionUnlockedForExapandLabel") {
            @Override
            public void onMessage(Object sender, Object data) {
                // On map index 1 every unlock refreshes the labels. On other maps an unlock of the
                // first ground or first water region is ignored, and the payload must be an
                // Integer region id, because the int cast unboxes it and fails on null or another
                // type.
                if (ServiceLocator.getGameService().getCurrentMapIndex() == 1) {
                    updateStatus();
                    update();
                } else {
                    int regionID = (int) data;
                    if (regionID != ServiceLocator.getRegions().firstGroundRegion()
                            && regionID != ServiceLocator.getRegions().firstWaterRegion()) {
                        updateStatus();
                        update();
                    }
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(notificationRegionBought);
        mMapLoadedObserver = new NotificationObserver("NotifyMapLoadedForExpandLabel") {
            @Override
            public void onMessage(Object sender, Object data) {
                // Locations are built only when the current map has no entry or an empty one, so
                // stored label tiles from a save are kept and only the statuses are recomputed.
                String mapID = "" + ServiceLocator.getGameService().getCurrentMapIndex();
                HashMap<String, Object> curExpand = (HashMap<String, Object>) _expand.get(mapID);
                if (curExpand == null || curExpand.size() == 0)
                    setLocation();
                updateStatus();
                update();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);
        notifyBridgeActiveExpandLabel = new NotificationObserver("NotifyBrindgeIsActiveExpandLabel") {
            @Override
            public void onMessage(Object sender, Object data) {
                // Same order as the other observers: updateStatus marks the statuses, then update
                // places labels and deletes the demoted ones.
                updateStatus();
                update();
            }
        };
        NotificationCenter.defaultCenter().addObserver(notifyBridgeActiveExpandLabel);
    }

    /**
     * Returns the live structure itself, so later label changes also show up in the returned map.
     */
    public HashMap<String, Object> save() {
        return _expand;
    }

    public void load(HashMap<String, Object> expand) {
        // A non-null map replaces all state as it is; null keeps the existing state and rebuilds
        // only the current map's entry. Statuses are not recomputed here, so labels are placed
        // from the stored statuses.
        if (expand != null) {
            _expand = expand;
        } else
            setLocation();
        update();
    }

    public void reset() {
        // After a reset only the current map index has an entry; other map ids stay absent until
        // the map-loaded observer builds them, and getStatus reads them as HIDE meanwhile.
        _expand = new HashMap<String, Object>();
        setLocation();
        update();
    }

    public void clearExpand(String regionID) {
        // Replaces the value under the given top-level key with null only when the key exists, and
        // adds no new key. A null value reads as HIDE in getStatus and makes the map-loaded
        // observer rebuild it.
        if (_expand.containsKey(regionID)) {
            HashMap<String, Object> a = null;
            _expand.put(regionID, a);
        }
    }

    /**
     * Rebuilds the current map's entry from scratch and drops the old one. Only locked regions
     * with at least one interior tile get an entry, so unlocked or too-narrow regions are missing
     * and later read as HIDE.
     */
    private void setLocation() {
        String mapID = "" + ServiceLocator.getGameService().getCurrentMapIndex();
        ArrayList<Object> region = ServiceLocator.getRegions().getGroundAndWaterRegionID();
        HashMap<String, HashMap<String, Object>> expand = new HashMap<String, HashMap<String, Object>>();
        _expand.put(String.valueOf(mapID), expand);
        HashMap<String, Object> curRegion;
        // Interior tiles for every region are computed once, before the loop; this scans the whole
        // grid once per region.
        HashMap<String, Object> regionID = getMapRegion();

        for (int i = 0; i < region.size(); i++) {
            curRegion = new HashMap<String, Object>();
            int regID = (int) region.get(i);

            ArrayList curWeek = (ArrayList) regionID.get(regID + "");
            if (!ServiceLocator.getRegions().regionIsUnlocked(regID) && !curWeek.isEmpty()) {


                HashMap<String, Object> weekMath = getCenter(curWeek, regID);
                int x = (int) weekMath.get("x");
                int y = (int) weekMath.get("y");
                // Chest avoidance and plant clearing run only when the centre tile has region type
                // 1; for other types the centre is stored as computed.
                if (ServiceLocator.getRegions().regionTypeAt(x, y) == 1) {
                    HashMap<String, Object> tile;
                    // Chest data is looked up by the current map index, then by region id string;
                    // a region with no chest entry or no "location" skips the shift.
                    tile = (HashMap<String, Object>) ServiceLocator.getGameService().getChestsManager().getAllStatusLocation().get(ServiceLocator.getGameService().getCurrentMapIndex());
                    tile = (HashMap<String, Object>) tile.get(String.valueOf(regID));
                    weekMath.put("x", x);
                    weekMath.put("y", y);
                    if (tile != null) {


                        tile = (HashMap<String, Object>) tile.get("location");
                        if (tile != null) {

                            // move the label away from a chest lying under it
                            if (x == (int) tile.get("x") && y == (int) tile.get("y") || (x == (int) tile.get("x") && y + 1 == (int) tile.get("y")) || (x == (int) tile.get("x") && y + 2 == (int) tile.get("y")) ||
                                    (x - 1 == (int) tile.get("x") && y == (int) tile.get("y")) || (x - 1 == (int) tile.get("x") && y + 1 == (int) tile.get("y")) || (x - 1 == (int) tile.get("x") && y + 2 == (int) tile.get("y")) ||
                                    (x - 2 == (int) tile.get("x") && y == (int) tile.get("y")) || (x - 2 == (int) tile.get("x") && y + 1 == (int) tile.get("y")) || (x - 2 == (int) tile.get("x") && y + 2 == (int) tile.get("y")) ||
                                    (x + 1 == (int) tile.get("x") && y == (int) tile.get("y")) || (x + 1 == (int) tile.get("x") && y + 1 == (int) tile.get("y")) ||
                                    (x - 1 == (int) tile.get("x") && y - 1 == (int) tile.get("y")) || (x + 1 == (int) tile.get("x") && y - 1 == (int) tile.get("y")) ||
                                    (x == (int) tile.get("x") && y - 1 == (int) tile.get("y"))) {
                                // The shift applies when the chest minus the label gives one of 14
                                // offsets: dx 0, -1 or -2 with dy 0 to 2, plus (1,0), (1,1),
                                // (1,-1), (-1,-1) and (0,-1). Example: label (20,30) and chest
                                // (19,31) give offset (-1,1), so the label moves to (23,27). The
                                // new tile is not checked again against the chest or the map.
                                x += 3;
                                y -= 3;
                                weekMath.put("x", x);
                                weekMath.put("y", y);
                            }
                        }
                    }
                    // Removes plant buildings on the 3x3 block centred on the label tile. Other
                    // buildings and non-building objects stay, and any of them later stops update
                    // from placing the label.
                    if (ServiceLocator.getMap().objectAt(x + 1, y - 1) != null) {
                        MapObject object = ServiceLocator.getMap().objectAt(x + 1, y - 1);
                        if (object instanceof Building) {
                            Building b = (Building) object;

                            if (b.isPlant()) {
                                ServiceLocator.getMap().removeObject(b);
                                b.removeSelf();
                            }
                        }
                    }
                    if (ServiceLocator.getMap().objectAt(x + 1, y) != null) {
                        MapObject object = ServiceLocator.getMap().objectAt(x + 1, y);
                        if (object instanceof Building) {
                            Building b = (Building) object;
                            if (b.isPlant()) {
                                ServiceLocator.getMap().removeObject(b);
                                b.removeSelf();
                            }
                        }
                    }
                    if (ServiceLocator.getMap().objectAt(x + 1, y + 1) != null) {
                        MapObject object = ServiceLocator.getMap().objectAt(x + 1, y + 1);
                        if (object instanceof Building) {
                            Building b = (Building) object;

                            if (b.isPlant()) {
                                ServiceLocator.getMap().removeObject(b);
                                b.removeSelf();
                            }
                        }
                    }
                    if (ServiceLocator.getMap().objectAt(x, y - 1) != null) {
                        MapObject object = ServiceLocator.getMap().objectAt(x, y - 1);
                        if (object instanceof Building) {
                            Building b = (Building) object;

                            if (b.isPlant()) {
                                ServiceLocator.getMap().removeObject(b);
                                b.removeSelf();
                            }
                        }
                    }
                    if (ServiceLocator.getMap().objectAt(x, y) != null) {
                        MapObject object = ServiceLocator.getMap().objectAt(x, y);
                        if (object instanceof Building) {
                            Building b = (Building) object;

                            if (b.isPlant()) {
                                ServiceLocator.getMap().removeObject(b);
                                b.removeSelf();
                            }
                        }
                    }
                    if (ServiceLocator.getMap().objectAt(x, y + 1) != null) {
                        MapObject object = ServiceLocator.getMap().objectAt(x, y + 1);
                        if (object instanceof Building) {
                            Building b = (Building) object;

                            if (b.isPlant()) {
                                ServiceLocator.getMap().removeObject(b);
                                b.removeSelf();
                            }
                        }
                    }
                    if (ServiceLocator.getMap().objectAt(x - 1, y - 1) != null) {
                        MapObject object = ServiceLocator.getMap().objectAt(x - 1, y - 1);
                        if (object instanceof Building) {
                            Building b = (Building) object;

                            if (b.isPlant()) {
                                ServiceLocator.getMap().removeObject(b);
                                b.removeSelf();
                            }
                        }
                    }
                    if (ServiceLocator.getMap().objectAt(x - 1, y) != null) {
                        MapObject object = ServiceLocator.getMap().objectAt(x - 1, y);
                        if (object instanceof Building) {
                            Building b = (Building) object;

                            if (b.isPlant()) {
                                ServiceLocator.getMap().removeObject(b);
                                b.removeSelf();
                            }
                        }
                    }
                    if (ServiceLocator.getMap().objectAt(x - 1, y + 1) != null) {
                        MapObject object = ServiceLocator.getMap().objectAt(x - 1, y + 1);
                        if (object instanceof Building) {
                            Building b = (Building) object;

                            if (b.isPlant()) {
                                ServiceLocator.getMap().removeObject(b);
                                b.removeSelf();
                            }
                        }
                    }


                    // First status is SHOW for the next ground region or the next water region
                    // when that id is positive, otherwise HIDE. updateStatus later uses a stricter
                    // water rule, requiring the next water region to exceed firstWaterRegion().
                    curRegion.put("location", weekMath);
                    if (regID == ServiceLocator.getRegions().nextGroundRegion() && ServiceLocator.getRegions().nextGroundRegion() > 0) {

                        curRegion.put("status", EXPAND_LABEL_SHOW);
                        Log.e("ExpandLabel", ": regionID:" + String.valueOf(regID) + " Status: " + EXPAND_LABEL_SHOW);
                    } else if (regID == ServiceLocator.getRegions().nextWaterRegion() && ServiceLocator.getRegions().nextWaterRegion() > 0) {

                        curRegion.put("status", EXPAND_LABEL_SHOW);
                        Log.e("ExpandLabel", ": regionID:" + String.valueOf(regID) + " Status: " + EXPAND_LABEL_SHOW);
                    } else {
                        curRegion.put("status", EXPAND_LABEL_HIDE);
                        Log.e("ExpandLabel", ": regionID:" + String.valueOf(regID) + " Status: " + EXPAND_LABEL_HIDE);

                    }

                } else {
                    // Centres of other types get the same status rule, with no chest shift, no
                    // plant clearing and no logging.
                    curRegion.put("location", weekMath);
                    if (regID == ServiceLocator.getRegions().nextGroundRegion() && ServiceLocator.getRegions().nextGroundRegion() > 0) {
                        curRegion.put("status", EXPAND_LABEL_SHOW);

                    } else if (regID == ServiceLocator.getRegions().nextWaterRegion() && ServiceLocator.getRegions().nextWaterRegion() > 0) {

                        curRegion.put("status", EXPAND_LABEL_SHOW);
                    } else {
                        curRegion.put("status", EXPAND_LABEL_HIDE);
                    }
                }

                // Keyed by region id as a string, the same form getStatus and getExpand look up.
                expand.put(regID + "", curRegion);
            }
        }
    }

    /**
     * Centre of the bounding box of the tiles: min + (max - min) / 2, using integer division. For
     * example, x values 10..15 give dx = 5 and centreX = 12. The type is "vertical" only when dx <
     * dy, so a square box counts as "horizontal". An empty tile list would make Collections.max
     * throw, so setLocation skips regions without tiles. After the centre is found, fixed per-map,
     * per-region offsets are applied.
     */
    private HashMap<String, Object> getCenter(ArrayList<Object> tile, int regionID) {
        HashMap<String, Object> resa = new HashMap<String, Object>();
        ArrayList<Integer> tilex = new ArrayList<Integer>();
        ArrayList<Integer> tiley = new ArrayList<Integer>();
        for (int i = 0; i < tile.size(); i++) {
            // Each tile must hold Integer "x" and "y" values; the int casts fail otherwise.
            HashMap<String, Object> a = (HashMap<String, Object>) tile.get(i);
            int x = (int) a.get("x");
            int y = (int) a.get("y");
            tilex.add(x);
            tiley.add(y);

        }

        int dx = Collections.max(tilex) - Collections.min(tilex);
        int dy = Collections.max(tiley) - Collections.min(tiley);

        int centerX = dx / 2 + Collections.min(tilex);
        int centerY = dy / 2 + Collections.min(tiley);
        // The offsets below depend on the current map index string and the region id. No pair
        // repeats, so at most one of them adjusts the centre. Example: map 2, region 20 with
        // centre (12,40) ends at (22,48).
        String mapID = "" + ServiceLocator.getGameService().getCurrentMapIndex();

        if (mapID.equals("0") && regionID == 4) {
            centerX = centerX - 2;
            centerY = centerY - 2;
        }
        if (mapID.equals("1") && regionID == 14) {
            centerX = centerX + 2;
            centerY = centerY - 2;
        }
        if (mapID.equals("1") && regionID == 15) {
            centerX = centerX + 2;
            centerY = centerY - 2;
        }
        if (mapID.equals("2") && regionID == 2) {
            centerX = centerX + 7;
            centerY = centerY - 7;
        }
        if (mapID.equals("2") && regionID == 4) {
            centerX = centerX - 1;
            centerY = centerY - 1;
        }
        if (mapID.equals("2") && regionID == 6) {
            centerX = centerX - 1;
            centerY = centerY - 1;
        }
        if (mapID.equals("2") && regionID == 7) {
            centerX = centerX + 1;
            centerY = centerY + 1;
        }
        if (mapID.equals("2") && regionID == 8) {
            centerX = centerX - 1;
            centerY = centerY - 1;
        }
        if (mapID.equals("2") && regionID == 20) {
            centerX = centerX + 10;
            centerY = centerY + 8;
        }
        if (mapID.equals("2") && regionID == 25) {
            centerY = centerY - 1;
        }
        if (mapID.equals("2") && regionID == 23) {
            centerX = centerX - 2;
            centerY = centerY + 5;
        }
        String typ;

        // The orientation comes from the unadjusted box extents, so the per-region offsets never
        // change it.
        if (dx < dy) {
            typ = "vertical";

        } else {
            typ = "horizontal";

        }

        resa.put("x", centerX);
        resa.put("y", centerY);
        resa.put("type", typ);

        return resa;
    }

    /**
     * Returns the region's entry, or null when the region has none. It throws NullPointerException
     * when the current map index has no entry, so setLocation or load must have filled that entry
     * first.
     */
    private HashMap<String, Object> getExpand(String regionID) {

        String mapID = "" + ServiceLocator.getGameService().getCurrentMapIndex();
        HashMap<String, HashMap<String, Object>> curExpand = (HashMap<String, HashMap<String, Object>>) _expand.get(mapID);
        return curExpand.get(regionID);

    }

    /**
     * Unlike getStatus, this has no null checks, so the region must already have an entry. update
     * and delete call it only for regions whose status is SHOW or MUST_DELETE, which getStatus
     * reports only for existing entries.
     */
    private HashMap<String, Object> getLocation(String regionID) {
        String mapID = "" + ServiceLocator.getGameService().getCurrentMapIndex();
        HashMap<String, HashMap<String, Object>> curExpand = (HashMap<String, HashMap<String, Object>>) _expand.get(mapID);
        HashMap<String, Object> curLocation = curExpand.get(regionID);
        return (HashMap<String, Object>) curLocation.get("location");

    }

    /**
     * A missing map entry and a missing region entry both read as HIDE, so this is the
     * null-tolerant way to query any region.
     */
    private String getStatus(String regionID) {
        HashMap<String, Object> curExpand;
        String mapID = "" + ServiceLocator.getGameService().getCurrentMapIndex();
        HashMap<String, HashMap<String, Object>> DictExpand = (HashMap<String, HashMap<String, Object>>) _expand.get(mapID);
        if (DictExpand == null) {
            return ExpandLabelManager.EXPAND_LABEL_HIDE;
        } else {
            curExpand = DictExpand.get(regionID);
            if (curExpand == null) {
                return ExpandLabelManager.EXPAND_LABEL_HIDE;
            }
        }
        return (String) curExpand.get("status");

    }

    /**
     * Places labels only for locked regions whose status is SHOW; unlocked regions are skipped
     * even when their stored status says SHOW. It ends with delete(), so labels demoted by
     * updateStatus are removed after the new ones are placed.
     */
    private void update() {
        LogicMap map = ServiceLocator.getGameService().getCurrentMap();
        ArrayList<Object> allRegionID = ServiceLocator.getRegions().getGroundAndWaterRegionID();
        String mapID = "" + ServiceLocator.getGameService().getCurrentMapIndex();
        for (int i = 0; i < allRegionID.size(); i++) {
            // Region ids become strings because _expand stores them as string keys; the int cast
            // needs Integer elements in the id list.
            String regID = String.valueOf((int) allRegionID.get(i));
            if (!ServiceLocator.getRegions().regionIsUnlocked((int) allRegionID.get(i))) {
                String status = getStatus(regID);
                int regionID = (int) allRegionID.get(i);
                if (status.equals(ExpandLabelManager.EXPAND_LABEL_SHOW)) {
                    Log.e("SHOW", "OK");
                    getExpand(regID);
                    HashMap<String, Object> location = getLocation(regID);
                    int x = (int) location.get("x");
                    int y = (int) location.get("y");
                    // Plant clearing here only touches tiles whose own region type is 1, so plants
                    // on tiles of other types stay and block placement below.
                    if (ServiceLocator.getMap().objectAt(x + 1, y - 1) != null) {

                        if (ServiceLocator.getRegions().regionTypeAt(x + 1, y - 1) == 1) {
                            MapObject object = ServiceLocator.getMap().objectAt(x + 1, y - 1);
                            if (object instanceof Building) {
                                Building b = (Building) object;

                                if (b.isPlant()) {
                                    ServiceLocator.getMap().removeObject(b);
                                    b.removeSelf();
                                }
                            }
                        }
                    }
                    if (ServiceLocator.getMap().objectAt(x + 1, y) != null) {
                        if (ServiceLocator.getRegions().regionTypeAt(x + 1, y) == 1) {
                            MapObject object = ServiceLocator.getMap().objectAt(x + 1, y);
                            if (object instanceof Building) {
                                Building b = (Building) object;
                                if (b.isPlant()) {
                                    ServiceLocator.getMap().removeObject(b);
                                    b.removeSelf();
                                }
                            }
                        }
                    }
                    if (ServiceLocator.getMap().objectAt(x + 1, y + 1) != null) {
                        if (ServiceLocator.getRegions().regionTypeAt(x + 1, y + 1) == 1) {
                            MapObject object = ServiceLocator.getMap().objectAt(x + 1, y + 1);
                            if (object instanceof Building) {
                                Building b = (Building) object;

                                if (b.isPlant()) {
                                    ServiceLocator.getMap().removeObject(b);
                                    b.removeSelf();
                                }
                            }
                        }
                    }
                    if (ServiceLocator.getMap().objectAt(x, y - 1) != null) {
                        if (ServiceLocator.getRegions().regionTypeAt(x, y - 1) == 1) {
                            MapObject object = ServiceLocator.getMap().objectAt(x, y - 1);
                            if (object instanceof Building) {
                                Building b = (Building) object;

                                if (b.isPlant()) {
                                    ServiceLocator.getMap().removeObject(b);
                                    b.removeSelf();
                                }
                            }
                        }
                    }
                    if (ServiceLocator.getMap().objectAt(x, y) != null) {
                        if (ServiceLocator.getRegions().regionTypeAt(x, y) == 1) {
                            MapObject object = ServiceLocator.getMap().objectAt(x, y);
                            if (object instanceof Building) {
                                Building b = (Building) object;

                                if (b.isPlant()) {
                                    ServiceLocator.getMap().removeObject(b);
                                    b.removeSelf();
                                }
                            }
                        }
                    }
                    if (ServiceLocator.getMap().objectAt(x, y + 1) != null) {
                        if (ServiceLocator.getRegions().regionTypeAt(x, y + 1) == 1) {
                            MapObject object = ServiceLocator.getMap().objectAt(x, y + 1);
                            if (object instanceof Building) {
                                Building b = (Building) object;

                                if (b.isPlant()) {
                                    ServiceLocator.getMap().removeObject(b);
                                    b.removeSelf();
                                }
                            }
                        }
                    }
                    if (ServiceLocator.getMap().objectAt(x - 1, y - 1) != null) {
                        if (ServiceLocator.getRegions().regionTypeAt(x - 1, y - 1) == 1) {
                            MapObject object = ServiceLocator.getMap().objectAt(x - 1, y - 1);
                            if (object instanceof Building) {
                                Building b = (Building) object;

                                if (b.isPlant()) {
                                    ServiceLocator.getMap().removeObject(b);
                                    b.removeSelf();
                                }
                            }
                        }
                    }
                    if (ServiceLocator.getMap().objectAt(x - 1, y) != null) {
                        if (ServiceLocator.getRegions().regionTypeAt(x - 1, y) == 1) {
                            MapObject object = ServiceLocator.getMap().objectAt(x - 1, y);
                            if (object instanceof Building) {
                                Building b = (Building) object;

                                if (b.isPlant()) {
                                    ServiceLocator.getMap().removeObject(b);
                                    b.removeSelf();
                                }
                            }
                        }
                    }
                    // The label is added only when all nine tiles around (x, y) are empty. Any
                    // object left there, such as a non-plant building, leaves the region without a
                    // label on this pass while its status stays SHOW.
                    if (ServiceLocator.getMap().objectAt(x - 1, y - 1) == null && ServiceLocator.getMap().objectAt(x - 1, y) == null && ServiceLocator.getMap().objectAt(x - 1, y + 1) == null && ServiceLocator.getMap().objectAt(x, y - 1) == null && ServiceLocator.getMap().objectAt(x, y) == null && ServiceLocator.getMap().objectAt(x, y + 1) == null && ServiceLocator.getMap().objectAt(x + 1, y - 1) == null && ServiceLocator.getMap().objectAt(x + 1, y) == null && ServiceLocator.getMap().objectAt(x + 1, y + 1) == null) {
                        ExpandLabel expandLabel = null;
                        String resourceName;
                        // Type 1 gets a ground label and any other type a water label. The
                        // resource name uses the device language when the symbols cache holds it,
                        // else English; for language "de" that is "expand_ground_de" if cached,
                        // otherwise "expand_ground_en".
                        if (ServiceLocator.getRegions().regionTypeAt(x, y) == 1) {
                            if (SymbolsInfoCache.instance.contains("expand_ground_" + Locale.getDefault().getLanguage())) {
                                resourceName = "expand_ground_" + Locale.getDefault().getLanguage();
                            } else {
                                resourceName = "expand_ground_en";
                            }

                            expandLabel = new ExpandLabel(map, ServiceLocator.getRegions().regionTypeAt(x, y), resourceName, regID, mapID, location, status);
                        } else {
                            if (SymbolsInfoCache.instance.contains("expand_water_" + Locale.getDefault().getLanguage())) {
                                resourceName = "expand_water_" + Locale.getDefault().getLanguage();
                            } else {
                                resourceName = "expand_water_en";
                            }

                            expandLabel = new ExpandLabel(map, ServiceLocator.getRegions().regionTypeAt(x, y), resourceName, regID, mapID, location, status);
                        }

                        Log.e("Build", "regionID:" + String.valueOf(regionID));

                        // The label sits on the stored location tile, which is the same tile
                        // delete() later reads with objectAt to find it.
                        expandLabel.setCoord(
                                x,
                                y
                        );
                        map.addObject(expandLabel);
                    }
                }
            }
        }

        delete();
    }

    /**
     * Observers created in postInit and registered with the default NotificationCenter; nothing in
     * this class unregisters them.
     */
    NotificationObserver notificationRegionBought;
    NotificationObserver mMapLoadedObserver;
    /**
     * Status is read after the first pass, so a region demoted to MUST_DELETE there keeps that
     * status unless it is chosen again. Example: the next ground region changes from 5 to 6.
     * Region 5 goes from SHOW to MUST_DELETE and stays there, region 6 becomes SHOW, and update()
     * then places the label for 6 while delete() removes the one for 5.
     */
    private void updateStatus() {
        ArrayList<Object> allRegionID = ServiceLocator.getRegions().getGroundAndWaterRegionID();
        int nextGround;
        int nextWater;
        /*
         * Сначала переводим все показанные экспанды в статус ExpandLabelMustDelete,
         * затем снова показываем нужные; помеченные на удаление убирает delete()
         */
        for (int i = 0; i < allRegionID.size(); i++) {
            String regID = String.valueOf(allRegionID.get(i));
            HashMap<String, Object> curExpand = getExpand(regID);
            int regionID = (int) allRegionID.get(i);
            String status = getStatus(String.valueOf(regID));
            if (status.equals(ExpandLabelManager.EXPAND_LABEL_SHOW)) {
                curExpand.put("status", ExpandLabelManager.EXPAND_LABEL_MUST_DELETE);
            }
        }

        for (int i = 0; i < allRegionID.size(); i++) {
            String regID = String.valueOf(allRegionID.get(i));
            HashMap<String, Object> curExpand = getExpand(regID);
            int regionID = (int) allRegionID.get(i);
            String status = getStatus(String.valueOf(regID));

            nextGround = ServiceLocator.getRegions().nextGroundRegion();
            nextWater = ServiceLocator.getRegions().nextWaterRegion();
            // Regions with no entry (unlocked, or without interior tiles when setLocation ran) are
            // skipped entirely.
            if (curExpand != null) {
                boolean Location = curExpand.containsKey("location");
                // Both SHOW branches also need a stored location. Ground needs the next id to be
                // positive; water needs it to exceed firstWaterRegion(), so the first water region
                // itself is never shown by this method.
                if (regionID == nextGround && nextGround > 0 && Location == true) {
                    curExpand.put("status", ExpandLabelManager.EXPAND_LABEL_SHOW);
                    Log.e("Update", "regionID: " + String.valueOf(regionID));

                } else if (regionID == nextWater && nextWater > ServiceLocator.getRegions().firstWaterRegion() && Location == true) {
                    curExpand.put("status", ExpandLabelManager.EXPAND_LABEL_SHOW);


                } else {
                    // A region that was SHOW and is no longer chosen keeps MUST_DELETE so delete()
                    // can still find and remove its label; any other region that is not chosen
                    // becomes HIDE.
                    if (status != ExpandLabelManager.EXPAND_LABEL_MUST_DELETE) {
                        curExpand.put("status", ExpandLabelManager.EXPAND_LABEL_HIDE);
                    }
                }

                // curExpand is the object already held under this region, so the status changes
                // above are visible before this put, which only stores it again.
                setExpandLabel(regID, curExpand);
            }
        }


    }

    /**
     * Returns, per region id string, the tiles of type 1 or 3 whose full 3x3 neighbourhood lies in
     * that region; regions with none get an empty list. Example: a strip two tiles wide has no
     * such tile, so setLocation gives it no label.
     */
    private HashMap<String, Object> getMapRegion() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        HashMap<String, Object> tile;
        ArrayList<Object> region = ServiceLocator.getRegions().getGroundAndWaterRegionID();


        for (int i = 0; i < region.size(); i++) {
            int regionID = (int) region.get(i);
            ArrayList<Object> curWeek = new ArrayList<Object>();
            RegionService regions = ServiceLocator.getRegions();

            // collect the tiles whose whole 3x3 neighbourhood belongs to the region
            for (int y = 1; y < regions.getMapWidth(); y++) {
                for (int x = 1; x < regions.getMapHeighth(); x++) {

                    // The outer variable named y is passed as the first coordinate and bounded by
                    // getMapWidth(), and the inner x as the second, bounded by getMapHeighth().
                    // The stored tile swaps them back so "x" holds the first coordinate. Starting
                    // at 1 keeps the minus-one neighbours at index 0 or above.
                    int type = ServiceLocator.getRegions().regionTypeAt(y, x);
                    if ((type == 1 || type == 3) && regionID == regions.regionAt(y, x) && regionID == regions.regionAt(y, x + 1) && regionID == regions.regionAt(y, x - 1) && regionID == regions.regionAt(y + 1, x) && regionID == regions.regionAt(y + 1, x + 1) && regionID == regions.regionAt(y + 1, x - 1) && regionID == regions.regionAt(y - 1, x) && regionID == regions.regionAt(y - 1, x + 1) && regionID == regions.regionAt(y - 1, x - 1)) {
                        tile = new HashMap<String, Object>();
                        tile.put("x", y);
                        tile.put("y", x);
                        curWeek.add(tile);
                    }
                }
            }

            result.put(String.valueOf(regionID), curWeek);


        }

        return result;
    }

    /**
     * Walks every region id and, for each MUST_DELETE entry, removes the ExpandLabel found on its
     * stored tile and sets the entry to HIDE.
     */
    private void delete() {

        // Remove labels marked ExpandLabelMustDelete and hide them
        ArrayList<Object> allRegionID = ServiceLocator.getRegions().getGroundAndWaterRegionID();

        for (int i = 0; i < allRegionID.size(); i++) {
            String regionID = String.valueOf(allRegionID.get(i));

            HashMap<String, Object> curRegion = new HashMap<String, Object>();
            HashMap<String, Object> curExpand = getExpand(regionID);
            String status = getStatus(regionID);
            if (status.equals(ExpandLabelManager.EXPAND_LABEL_MUST_DELETE)) {

                // In this class MUST_DELETE is only set on entries that were SHOW, and SHOW
                // entries always carry a location, so getLocation finds one here.
                HashMap<String, Object> curLoc = getLocation(regionID);
                int x = (int) curLoc.get("x");
                int y = (int) curLoc.get("y");

                // If the stored tile is empty, this region is skipped and keeps MUST_DELETE.
                // Regions later in the list are still processed.
                if (ServiceLocator.getMap().objectAt(x, y) == null)
                    continue;
                // If the tile holds something other than an ExpandLabel, the cast throws and the
                // error is logged. The status still becomes HIDE, so no later call retries that
                // removal.
                try {
                    ((ExpandLabel) ServiceLocator.getMap().objectAt(x, y)).remove((ExpandLabel) ServiceLocator.getMap().objectAt(x, y));

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("you try to delete:", String.valueOf(ServiceLocator.getMap().objectAt(x, y).toString()));

                }
                curExpand.put("status", ExpandLabelManager.EXPAND_LABEL_HIDE);
                setExpandLabel(regionID, curExpand);
            }
        }

    }

    /**
     * Set in postInit along with the other two observers.
     */
    private NotificationObserver notifyBridgeActiveExpandLabel;
    private NotificationObserver notificationRegionBoughtForExpandLabel;
    private NotificationObserver mMapLoadedObserverForExpandLabel;

    /**
     * The current map's entry must exist, or the put throws. The put on _expand stores the same
     * object again, and while the constructor's shared map is still in place the write is visible
     * under all three map ids.
     */
    private void setExpandLabel(String regionID, HashMap<String, Object> curExpand) {
        HashMap<String, HashMap<String, Object>> a;
        String mapID = "" + ServiceLocator.getGameService().getCurrentMapIndex();
        a = (HashMap<String, HashMap<String, Object>>) _expand.get(mapID);
        a.put(regionID, curExpand);
        _expand.put(mapID, a);
    }
}
