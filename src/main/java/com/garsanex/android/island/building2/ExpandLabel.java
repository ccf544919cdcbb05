/*
 * Builds and maintains the expansion labels shown on neighbor regions of the island grid.
 * rebuildLabels places each neighbor's label at the centre of that region's interior cells
 * (findInteriorCells, then computeLocation), gives it an initial status, and stores it in labels
 * under the current map ID and region ID. Once registerListeners has run, each handled event calls
 * updateLabels and then buildLabels. updateLabels marks shown labels for deletion and decides
 * again which to show; buildLabels clears plant buildings, places a RegionUnlockOffer wherever a
 * shown label's 3x3 area is empty, and then has removeMarkedLabels remove offers still marked for
 * deletion. Every method reads the current map ID, grid and map controller through ServiceLocator
 * when it is called.
 */
package com.garsanex.android.island.building2;

import android.util.Log;

import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.SymbolRegistry;
import com.garsanex.android.island.services.GridState;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Label state is kept per map, and nearly every method looks up the current map ID from the game
 * controller when it is called. The game controller and grid state must therefore be set up before
 * any method other than the constructor or getLabels runs.
 */
public class ExpandLabel {
    /*
    This class generates, builds, and dynamically updates expansion labels around the map
    labels: a dictionary of map ID keys - known map IDs are "0", "1"
    each map ID has its own dictionary with region ID keys
    each region ID key stores its second-level dictionary with these keys: 
        "location" stores an x,y location for the label and its orientation (horizontal, vertical)
        "status" stores the following values:
            ExpandLabelShow = label should be displayed on the map
            ExpandLabelHide = label should be hidden on the map
            ExpandLabelMustDelete = label was built and must be removed from the map
    */
    private com.garsanex.android.common.EventListener bridgeActiveListener;
    /**
     * Values are untyped, so every read casts them back to HashMap. A value of any other type
     * stored under a map key makes those reads throw ClassCastException.
     */
    HashMap<String, Object> labels = new HashMap<>();
    com.garsanex.android.common.EventListener regionUnlockedListener;
    com.garsanex.android.common.EventListener mapLoadedListener;

    /**
     * Both map keys point at the same HashMap instance, so an entry put under one map ID is also
     * seen under the other. This lasts until rebuildLabels stores a new dictionary for a map ID.
     * Because the shared dictionary starts empty, the first map-loaded event triggers a rebuild.
     */
    public ExpandLabel() {
        //on init, both map IDs share one empty dictionary
        HashMap<String, Object> default_element = new HashMap();
        labels.put("0", default_element);
        labels.put("1", default_element);
    }

    /**
     * Each listener is created, kept in its field and added to the shared EventBus. Every handler
     * calls updateLabels before buildLabels. The update marks old labels MustDelete and sets the
     * new statuses, and the build then places shown labels and removes the marked ones, so
     * reversing the order would act on stale statuses.
     */
    public void registerListeners(){
        regionUnlockedListener = new com.garsanex.android.common.EventListener("NotifyRegionUnlockedForExapandLabel") {
            @Override
            public void onEvent(Object o, Object param) {
                // On map ID 1, every region-unlock event refreshes the labels.
                if (ServiceLocator.getGameController().getMapId() == 1) {
                    updateLabels();
                    buildLabels();
                } else {
                    // On other maps, the event parameter is cast to int and compared with the
                    // grid's minimum and maximum X. The labels are refreshed only when it equals
                    // neither, so an unlock reporting either bound changes nothing here. A
                    // parameter that is not an Integer makes the cast throw.
                    if ((int) param != ServiceLocator.getGridState().getMinX() && (int) param != ServiceLocator.getGridState().getMaxX()) {
                        updateLabels();
                        buildLabels();
                    }
                }
            }
        };
        com.garsanex.android.common.EventBus.getInstance().addListener(regionUnlockedListener);
        mapLoadedListener = new com.garsanex.android.common.EventListener("NotifyMapLoadedForExpandLabel"){
            @Override
            public void onEvent(Object o, Object param){
                // When the loaded map has no dictionary, or an empty one, its labels are first
                // derived from the grid by rebuildLabels. An existing, non-empty dictionary is
                // kept and only re-evaluated.
                int mapid = ServiceLocator.getGameController().getMapId();
                String mapkey = String.valueOf(mapid);
                HashMap<String, Object> dynamic_labels = (HashMap) labels.get(mapkey);
                if(dynamic_labels==null || dynamic_labels.size()==0)
                    rebuildLabels();
                updateLabels();
                buildLabels();
            }
        };
        com.garsanex.android.common.EventBus.getInstance().addListener(mapLoadedListener);
        // Refreshes the labels on every bridge-active event, with no condition on the parameter.
        bridgeActiveListener = new com.garsanex.android.common.EventListener("NotifyBrindgeIsActiveExpandLabel") {
            @Override
            public void onEvent(Object o, Object param) {
                updateLabels();
                buildLabels();
            }
        };
        com.garsanex.android.common.EventBus.getInstance().addListener(bridgeActiveListener);
    }

    /**
     * Returns the live structure rather than a copy, so changes made by the caller take effect
     * here directly.
     */
    public HashMap<String, Object> getLabels() {
        return labels;
    }

    /**
     * A non-null argument replaces the whole structure for both maps and is held by reference. A
     * null argument instead rebuilds the current map's labels from the grid. In either case
     * buildLabels then places the labels marked to show and removes any marked for deletion.
     */
    public void setLabels(HashMap<String, Object> dynamic_labels) {
        if(dynamic_labels != null) {
            this.labels = dynamic_labels;
        } else {
            rebuildLabels();
        }
        buildLabels();
    }

    /**
     * Discards all stored labels and rebuilds only the current map's entry. Other map IDs have no
     * key afterwards, so getStatus reports Hide for them until that map is rebuilt.
     */
    public void reset() {
        labels = new HashMap<>();
        rebuildLabels();
        buildLabels();
    }

    /**
     * A key that is not already present leaves the structure unchanged.
     */
    public void clearLabel(String regionID) {
        //null out the entry stored under this key in the main dictionary
        if(labels.containsKey(regionID))
            labels.put(regionID, null);
    }

    /**
     * Creates a new dictionary for the current map with one entry per neighbor region that passes
     * the checks. The entry holds the label's location map (x, y, type) and its initial status.
     * The dictionary is stored under the map key only once at least one neighbor gets an entry; if
     * none do, the map key keeps whatever it held before.
     */
    private void rebuildLabels() {
        int mapid = ServiceLocator.getGameController().getMapId();
        String mapkey = String.valueOf(mapid);
        ArrayList<Object> neighbors = ServiceLocator.getGridState().getNeighbors();
        HashMap dynamic_labels = new HashMap<String, Object>();
        // Interior cells are collected once for all neighbors, and every neighbor gets a list,
        // possibly an empty one.
        HashMap<String, Object> interior_coordinates = findInteriorCells();

        //walk through an iteration of neighbors
        for (int n = 0; n < neighbors.size(); n++) {
            HashMap<String, Object> dynamic_data = new HashMap<>();
            int region_id = (int) neighbors.get(n);
            // A neighbor with no interior cells yields an empty list and gets no entry, since
            // computeLocation needs at least one point.
            ArrayList<Object> coordinates = (ArrayList<Object>) interior_coordinates.get(String.valueOf(region_id));
            // Regions whose cell the grid reports as full get no label entry, so later lookups for
            // them return Hide.
            if (ServiceLocator.getGridState().isCellFull(region_id) || coordinates.isEmpty()) {
                continue;
            }
            HashMap<String, Object> location = computeLocation(coordinates, region_id);
            int x = (int) location.get("x");
            int y = (int) location.get("y");
            // The cell index at the computed centre picks the branch. Index 1 gets overlap
            // shifting and plant clearing; any other index keeps the computed position as it is.
            int type = ServiceLocator.getGridState().getCellIndex(x, y);
            if (type == 1) {
                HashMap<String, Object> config = ((HashMap<String, HashMap<String, Object>>) ServiceLocator.getGameController().getMapConfig().getRegions().get(ServiceLocator.getGameController().getMapId())).get(String.valueOf(region_id));
                location.put("x", x);
                location.put("y", y);
                // The shift applies only when the region config exists and has a location;
                // otherwise the computed centre is kept.
                if (config != null) {
                    HashMap<String, Object> regionLocation = (HashMap<String, Object>) config.get("location");
                    if (regionLocation != null) {
                        int cfx = (int) regionLocation.get("x");
                        int cfy = (int) regionLocation.get("y");
                        //shift the label away if it overlaps the region's configured location
                        if ((x == cfx) && (y == cfy) ||
                                ((x == cfx) && (y + 1 == cfy)) ||
                                ((x == cfx) && (y + 2 == cfy)) ||
                                ((x - 1 == cfx) && (y == cfy)) ||
                                ((x - 1 == cfx) && (y + 1 == cfy)) ||
                                ((x - 1 == cfx) && (y + 2 == cfy)) ||
                                ((x - 2 == cfx) && (y == cfy)) ||
                                ((x - 2 == cfx) && (y + 1 == cfy)) ||
                                ((x - 2 == cfx) && (y + 2 == cfy)) ||
                                ((x + 1 == cfx) && (y == cfy)) ||
                                ((x + 1 == cfx) && (y + 1 == cfy)) ||
                                ((x - 1 == cfx) && (y - 1 == cfy)) ||
                                ((x + 1 == cfx) && (y - 1 == cfy)) ||
                                ((x == cfx) && (y - 1 == cfy))) {
                            // The list of offsets describes cells near the centre where the
                            // configured location counts as a clash. For example, a centre of
                            // (10,10) with a configured location of (9,11) matches x - 1 == cfx
                            // and y + 1 == cfy, so the label moves to (13,7). Only one shift is
                            // made, and the new spot is not checked again.
                            x = x + 3;
                            y = y - 3;
                            location.put("x", x);
                            location.put("y", y);
                        }
                    }
                }
                //////////////////////// detach plant buildings occupying the label's 3x3 area
                if(ServiceLocator.getMapController().getTileAt(x + 1, y - 1) != null) {
                    // Each plant Building found on the nine cells around the final centre is
                    // locked through the map controller and then detached from the map. Any other
                    // kind of object is left in place.
                    IslandObject coffee = ServiceLocator.getMapController().getTileAt(x + 1, y - 1);
                    if((coffee instanceof Building) && ((Building)coffee).isPlant()) {
                        ServiceLocator.getMapController().lockTile((Building) coffee);
                        ((Building)coffee).detach();
                    } }
                if(ServiceLocator.getMapController().getTileAt(x + 1, y) != null) {
                    IslandObject coffee = ServiceLocator.getMapController().getTileAt(x + 1, y);
                    if((coffee instanceof Building) && ((Building)coffee).isPlant()) {
                        ServiceLocator.getMapController().lockTile((Building) coffee);
                        ((Building)coffee).detach();
                    } }
                if(ServiceLocator.getMapController().getTileAt(x + 1, y + 1) != null) {
                    IslandObject coffee = ServiceLocator.getMapController().getTileAt(x + 1, y + 1);
                    if((coffee instanceof Building) && ((Building)coffee).isPlant()) {
                        ServiceLocator.getMapController().lockTile((Building) coffee);
                        ((Building)coffee).detach();
                    } }
                if(ServiceLocator.getMapController().getTileAt(x, y - 1) != null) {
                    IslandObject coffee = ServiceLocator.getMapController().getTileAt(x, y - 1);
                    if((coffee instanceof Building) && ((Building)coffee).isPlant()) {
                        ServiceLocator.getMapController().lockTile((Building) coffee);
                        ((Building)coffee).detach();
                    } }
                if(ServiceLocator.getMapController().getTileAt(x, y) != null) {
                    IslandObject coffee = ServiceLocator.getMapController().getTileAt(x, y);
                    if((coffee instanceof Building) && ((Building)coffee).isPlant()) {
                        ServiceLocator.getMapController().lockTile((Building) coffee);
                        ((Building)coffee).detach();
                    } }
                if(ServiceLocator.getMapController().getTileAt(x, y + 1) != null) {
                    IslandObject coffee = ServiceLocator.getMapController().getTileAt(x, y + 1);
                    if((coffee instanceof Building) && ((Building)coffee).isPlant()) {
                        ServiceLocator.getMapController().lockTile((Building) coffee);
                        ((Building)coffee).detach();
                    } }
                if(ServiceLocator.getMapController().getTileAt(x - 1, y - 1) != null) {
                    IslandObject coffee = ServiceLocator.getMapController().getTileAt(x - 1, y - 1);
                    if((coffee instanceof Building) && ((Building)coffee).isPlant()) {
                        ServiceLocator.getMapController().lockTile((Building) coffee);
                        ((Building)coffee).detach();
                    } }
                if(ServiceLocator.getMapController().getTileAt(x - 1, y) != null) {
                    IslandObject coffee = ServiceLocator.getMapController().getTileAt(x - 1, y);
                    if((coffee instanceof Building) && ((Building)coffee).isPlant()) {
                        ServiceLocator.getMapController().lockTile((Building) coffee);
                        ((Building)coffee).detach();
                    } }
                if(ServiceLocator.getMapController().getTileAt(x - 1, y + 1) != null) {
                    IslandObject coffee = ServiceLocator.getMapController().getTileAt(x - 1, y + 1);
                    if((coffee instanceof Building) && ((Building)coffee).isPlant()) {
                        ServiceLocator.getMapController().lockTile((Building) coffee);
                        ((Building)coffee).detach();
                    } }
                ////////////////////////
                dynamic_data.put("location", location);
                // The initial status depends only on the region ID. It is Show when the ID equals
                // the positive grid width or the positive row count, and Hide otherwise. For
                // example, with width 5 and 8 rows, neighbors 5 and 8 are shown and neighbor 6 is
                // hidden.
                if (region_id == ServiceLocator.getGridState().getWidth() && ServiceLocator.getGridState().getWidth() > 0) {
                    dynamic_data.put("status", ExpandLabelShow);
                    Log.e("ExpandLabel", ": regionID:" + String.valueOf(region_id) + " Status: " + String.valueOf(ExpandLabelShow));
                } else if (region_id == ServiceLocator.getGridState().getRows() && ServiceLocator.getGridState().getRows() > 0) {
                    dynamic_data.put("status", ExpandLabelShow);
                    Log.e("ExpandLabel", ": regionID:" + String.valueOf(region_id) + " Status: " + String.valueOf(ExpandLabelShow));
                } else {
                    dynamic_data.put("status", ExpandLabelHide);
                    Log.e("ExpandLabel", ": regionID:" + String.valueOf(region_id) + " Status: " + String.valueOf(ExpandLabelHide));
                }
            } else {
                // Same status rule as the cell-index-1 branch, but nothing is cleared or shifted
                // and nothing is logged.
                dynamic_data.put("location", location);
                if (region_id == ServiceLocator.getGridState().getWidth() && ServiceLocator.getGridState().getWidth() > 0) {
                    dynamic_data.put("status", ExpandLabelShow);
                } else if (region_id == ServiceLocator.getGridState().getRows() && ServiceLocator.getGridState().getRows() > 0) {
                    dynamic_data.put("status", ExpandLabelShow);
                } else {
                    dynamic_data.put("status", ExpandLabelHide);
                }
            }
            // Writes each entry into the new dictionary. Storing that dictionary under the map key
            // again on every pass keeps the same object, so the repeated put has no further
            // effect.
            dynamic_labels.put(String.valueOf(region_id), dynamic_data);
            labels.put(String.valueOf(mapkey), dynamic_labels);
        }
    }

    /**
     * Takes the midpoint of the bounding box of the given points and applies a few fixed
     * per-region offsets. It labels the result vertical when the box is taller than it is wide,
     * and horizontal otherwise, including when width equals height.
     */
    private HashMap<String, Object> computeLocation(ArrayList<Object> coordinates, int region_id) {
        //given a list of coordinates, find the center between the most distant two columns, rows
        HashMap<String, Object> result = new HashMap<>();
        ArrayList<Integer> xlist = new ArrayList<>();
        ArrayList<Integer> ylist = new ArrayList<>();

        for (int i = 0; i < coordinates.size(); i++) {
            HashMap<String, Object> coord = (HashMap<String, Object>) coordinates.get(i);
            xlist.add((int) coord.get("x"));
            ylist.add((int) coord.get("y"));
        }
        // Collections.max and Collections.min throw NoSuchElementException on an empty list, which
        // is why callers pass only non-empty coordinate lists.
        int xn = (int) Collections.max(xlist);
        int xm = (int) Collections.min(xlist);
        int yn = (int) Collections.max(ylist);
        int ym = (int) Collections.min(ylist);

        int width = xn - xm;
        int height = yn - ym;

        // Integer division rounds the half-span down. For example, x from 3 to 9 and y from 4 to 6
        // give width 6 and height 2, so the centre is (3 + 3, 4 + 1) = (6, 5) and the type is
        // horizontal.
        int x = (width / 2) + (int) Collections.min(xlist);
        int y = (height / 2) + (int) Collections.min(ylist);

        String mapkey = String.valueOf(ServiceLocator.getGameController().getMapId());
        //fixed offsets for particular regions of each map
        if(mapkey.equals("0") && region_id == 4) {
            x = x -2;
            y = y -2;
        }
        if(mapkey.equals("1")){
            if(region_id == 14) {
                x = x +2;
                y = y -2;
            }
            if(region_id == 15) {
                x = x +2;
                y = y -2;
            }
        }

        String type;
        if (width < height) {
            type = "vertical";
        } else {
            type = "horizontal";
        }
        result.put("x", x);
        result.put("y", y);
        result.put("type", type);
        return result;
    }

    /**
     * Returns null when the region has no entry. The current map's dictionary must exist, or the
     * lookup throws NullPointerException.
     */
    private HashMap<String, Object> getLabelData(String region_id) {
        int mapid = ServiceLocator.getGameController().getMapId();
        String mapkey = String.valueOf(mapid);
        HashMap<String, Object> dynamic_labels = (HashMap) labels.get(mapkey);
        HashMap<String, Object> region_data = (HashMap<String, Object>) dynamic_labels.get(region_id);
        return region_data;
    }

    /**
     * Both the current map's dictionary and the region entry must exist, since neither is checked
     * for null here.
     */
    private HashMap<String, Object> getLocation(String region_id) {
        int mapid = ServiceLocator.getGameController().getMapId();
        String mapkey = String.valueOf(mapid);
        HashMap<String, Object> dynamic_labels = (HashMap) labels.get(mapkey);
        HashMap<String, Object> label_data = (HashMap<String, Object>) dynamic_labels.get(region_id);
        HashMap<String, Object> location = (HashMap<String, Object>) label_data.get("location");
        return location;
    }

    /**
     * Never returns null for a missing map dictionary or a missing region entry; both count as
     * Hide. That is why callers check the status before reading label data.
     */
    private String getStatus(String region_id) {
        int mapid = ServiceLocator.getGameController().getMapId();
        String mapkey = String.valueOf(mapid);
        HashMap<String, Object> dynamic_labels = (HashMap) labels.get(mapkey);
        if (dynamic_labels == null) {
            return ExpandLabelHide;
        }
        HashMap<String, Object> label_data = (HashMap<String, Object>) dynamic_labels.get(region_id);
        if (label_data == null) {
            return ExpandLabelHide;
        } else {
            return (String) label_data.get("status");
        }
    }

    /**
     * Status values are stored in each region entry under "status". Some comparisons use equals
     * and one uses !=, and the != check matches only when the value is one of these same constant
     * instances.
     */
    private static String ExpandLabelShow = "ExpandLabelShow";
    private static String ExpandLabelHide = "ExpandLabelHide";
    private static String ExpandLabelMustDelete = "ExpandLabelMustDelete";

    /**
     * Neighbors whose cell the grid reports as full are skipped entirely, whatever their stored
     * status.
     */
    private void buildLabels() {
        //places a label for every region marked ExpandLabelShow, then removes the labels marked for deletion
        IslandMap expandLabelMap = ServiceLocator.getGameController().getIslandMap();
        ArrayList<Object> neighbors = ServiceLocator.getGridState().getNeighbors();
        String mapkey = String.valueOf(ServiceLocator.getGameController().getMapId());
        for (int n = 0; n < neighbors.size(); n++) {
            String regionID = String.valueOf(neighbors.get(n));
            if (ServiceLocator.getGridState().isCellFull((int) neighbors.get(n))) {
                continue;
            }
            String status = getStatus(regionID);
            HashMap<String, Object> label_data;
            // Only Show entries are built. Being Show guarantees the region entry exists, so
            // getLabelData and getLocation do not see a null entry.
            if (status.equals(ExpandLabelShow)) {
                Log.e("SHOW", "OK");
                label_data = getLabelData(regionID);
                HashMap<String, Object> location = getLocation(regionID);
                int x = (int) location.get("x");
                int y = (int) location.get("y");
                ///////////
                if(ServiceLocator.getMapController().getTileAt(x + 1, y - 1) != null ) {
                    if(ServiceLocator.getGridState().getCellIndex(x + 1, y - 1) == 1) {
                        IslandObject tile = ServiceLocator.getMapController().getTileAt(x + 1, y - 1);
                        if ((tile instanceof Building) && ((Building) tile).isPlant()) {
                            ServiceLocator.getMapController().lockTile((Building) tile);
                            ((Building) tile).detach();
                        }
                    }
                }
                if(ServiceLocator.getMapController().getTileAt(x + 1, y) != null) {
                    if(ServiceLocator.getGridState().getCellIndex(x + 1, y) == 1) {
                        IslandObject coffee = ServiceLocator.getMapController().getTileAt(x + 1, y);
                        if ((coffee instanceof Building) && ((Building) coffee).isPlant()) {
                            ServiceLocator.getMapController().lockTile((Building) coffee);
                            ((Building) coffee).detach();
                        }
                    }
                }
                if(ServiceLocator.getMapController().getTileAt(x + 1, y + 1) != null) {
                    if(ServiceLocator.getGridState().getCellIndex(x + 1, y + 1) == 1) {
                        IslandObject coffee = ServiceLocator.getMapController().getTileAt(x + 1, y + 1);
                        if ((coffee instanceof Building) && ((Building) coffee).isPlant()) {
                            ServiceLocator.getMapController().lockTile((Building) coffee);
                            ((Building) coffee).detach();
                        }
                    }
                }
                if(ServiceLocator.getMapController().getTileAt(x, y - 1) != null) {
                    if(ServiceLocator.getGridState().getCellIndex(x, y - 1) == 1) {
                        IslandObject coffee = ServiceLocator.getMapController().getTileAt(x, y - 1);
                        if ((coffee instanceof Building) && ((Building) coffee).isPlant()) {
                            ServiceLocator.getMapController().lockTile((Building) coffee);
                            ((Building) coffee).detach();
                        }
                    }
                }
                if(ServiceLocator.getMapController().getTileAt(x, y) != null) {
                    if(ServiceLocator.getGridState().getCellIndex(x, y) == 1) {
                        IslandObject coffee = ServiceLocator.getMapController().getTileAt(x, y);
                        if ((coffee instanceof Building) && ((Building) coffee).isPlant()) {
                            ServiceLocator.getMapController().lockTile((Building) coffee);
                            ((Building) coffee).detach();
                        }
                    }
                }
                if(ServiceLocator.getMapController().getTileAt(x, y + 1) != null) {
                    if(ServiceLocator.getGridState().getCellIndex(x, y + 1) == 1) {
                        IslandObject coffee = ServiceLocator.getMapController().getTileAt(x, y + 1);
                        if ((coffee instanceof Building) && ((Building) coffee).isPlant()) {
                            ServiceLocator.getMapController().lockTile((Building) coffee);
                            ((Building) coffee).detach();
                        }
                    }
                }
                if(ServiceLocator.getMapController().getTileAt(x - 1, y - 1) != null) {
                    if(ServiceLocator.getGridState().getCellIndex(x - 1, y - 1) == 1) {
                        IslandObject coffee = ServiceLocator.getMapController().getTileAt(x - 1, y - 1);
                        if ((coffee instanceof Building) && ((Building) coffee).isPlant()) {
                            ServiceLocator.getMapController().lockTile((Building) coffee);
                            ((Building) coffee).detach();
                        }
                    }
                }
                if(ServiceLocator.getMapController().getTileAt(x - 1, y) != null) {
                    if(ServiceLocator.getGridState().getCellIndex(x - 1, y) == 1) {
                        IslandObject coffee = ServiceLocator.getMapController().getTileAt(x - 1, y);
                        if ((coffee instanceof Building) && ((Building) coffee).isPlant()) {
                            ServiceLocator.getMapController().lockTile((Building) coffee);
                            ((Building) coffee).detach();
                        }
                    }
                }
                //the label is only placed when its whole 3x3 area is free
                if(ServiceLocator.getMapController().getTileAt(x - 1, y - 1) == null && ServiceLocator.getMapController().getTileAt(x - 1, y) == null && ServiceLocator.getMapController().getTileAt(x - 1, y + 1) == null &&
                   ServiceLocator.getMapController().getTileAt(x, y - 1) == null && ServiceLocator.getMapController().getTileAt(x, y) == null && ServiceLocator.getMapController().getTileAt(x, y + 1) == null &&
                   ServiceLocator.getMapController().getTileAt(x + 1, y - 1) == null && ServiceLocator.getMapController().getTileAt(x + 1, y) == null && ServiceLocator.getMapController().getTileAt(x + 1, y + 1) == null
                    ) {
                    // The offer's symbol depends on the cell index at the label centre. Index 1
                    // uses the ground symbol and every other index uses the water symbol. The
                    // offer receives the map, that index, the symbol, the region and map keys, the
                    // stored location and the status.
                    RegionUnlockOffer expandLabel;
                    if (ServiceLocator.getGridState().getCellIndex(x, y) == 1) {
                        // The device language is tried first and English is the fallback. For
                        // example, with a default locale language of "fr", "expand_ground_fr" is
                        // used if the registry has it, and otherwise "expand_ground_en".
                        String landSymbol = "expand_ground_en";
                        if (SymbolRegistry.sharedInstance.hasSymbol("expand_ground_" + Locale.getDefault().getLanguage()))
                            landSymbol = "expand_ground_" + Locale.getDefault().getLanguage();
                        expandLabel = new RegionUnlockOffer(expandLabelMap, ServiceLocator.getGridState().getCellIndex(x, y), landSymbol, regionID, mapkey, location, status);
                    } else {
                        String waterSymbol = "expand_water_en";
                        if (SymbolRegistry.sharedInstance.hasSymbol("expand_water_" + Locale.getDefault().getLanguage()))
                            waterSymbol = "expand_water_" + Locale.getDefault().getLanguage();
                        expandLabel = new RegionUnlockOffer(expandLabelMap, ServiceLocator.getGridState().getCellIndex(x, y), waterSymbol, regionID, mapkey, location, status);
                    }
                    Log.e("Build","regionID:"+String.valueOf(regionID));
                    // The offer is positioned at the stored label centre, the same cell that
                    // removeMarkedLabels later looks up to find it.
                    expandLabel.setPosition(x,y);
                    expandLabelMap.removeTile(expandLabel);
                }
            }
        }
        // Runs after every shown label has been handled, so offers marked MustDelete by
        // updateLabels are removed in the same pass.
        removeMarkedLabels();
    }

    /**
     * Works in two passes over the neighbor list. The first pass turns every Show label into
     * MustDelete. The second pass sets Show again where the rules pick a region, and sets Hide on
     * the rest unless they were just marked.
     */
    private void updateLabels() {
        ArrayList<Object> neighbors = ServiceLocator.getGridState().getNeighbors();
        //labels currently shown are marked for deletion first
        for (int n = 0; n < neighbors.size(); n++) {
            String regionID = String.valueOf(neighbors.get(n));
            HashMap<String, Object> label_data = getLabelData(regionID);
            // A Show status implies the entry exists, so the put below never runs on a null
            // label_data.
            String ex = getStatus(String.valueOf(regionID));
            if (ex.equals(ExpandLabelShow))
                label_data.put("status", ExpandLabelMustDelete);
        }
        for (int i = 0; i < neighbors.size(); i++) {
            String regionID = String.valueOf(neighbors.get(i));
            HashMap<String, Object> label_data = getLabelData(regionID);
            int region_id = (int) neighbors.get(i);
            String status = getStatus(String.valueOf(regionID));
            int width = ServiceLocator.getGridState().getWidth();
            int rows = ServiceLocator.getGridState().getRows();
            // Regions with no entry, such as full regions or those without interior cells, are
            // skipped and keep no status.
            if (label_data != null) {
                boolean containsKey = label_data.containsKey("location");
                // A region is shown when its ID equals the positive grid width and its entry has a
                // location. For example, with width 5, neighbor 5 becomes Show even if it was
                // marked MustDelete in the first pass, which cancels its deletion.
                if (region_id == width && width > 0 && containsKey) {
                    label_data.put("status", ExpandLabelShow);
                    Log.e("Update", "regionID: " + String.valueOf(region_id));
                } else if (region_id == rows && rows > ServiceLocator.getGridState().getMaxX() && containsKey) {
                    label_data.put("status", ExpandLabelShow);
                } else {
                    // The status was read after the first pass, so a label shown before this call
                    // keeps its MustDelete mark and is removed by removeMarkedLabels. Any other
                    // label that is not picked becomes Hide.
                    if (status!=ExpandLabelMustDelete)
                        label_data.put("status", ExpandLabelHide);
                }
                // Writes the entry back into the current map's dictionary. It is the same object
                // that was already stored there.
                putLabel(regionID, label_data);
            }
        }
    }

    /**
     * Returns, for every neighbor region ID, the list of cells whose whole 3x3 block has that
     * region's character. For example, a solid 5 x 4 block of a region gives its inner 3 x 2
     * cells. A region narrower than three cells in either direction gives an empty list.
     */
    private HashMap<String, Object> findInteriorCells() {
        //for each neighbor region, find all cells of that region that are not on its outermost ring
        HashMap<String, Object> result = new HashMap<>();
        ArrayList<Object> l_neighbors = ServiceLocator.getGridState().getNeighbors();
        for (int l=0; l < l_neighbors.size(); l++) {
            int l_char = (int) l_neighbors.get(l);
            ArrayList<Object> in_coordinates = new ArrayList<>();
            GridState grid = ServiceLocator.getGridState();
            // The scan starts at 1 on both axes so that the i - 1 and k - 1 neighbours never go
            // below zero. It stops just below getMinY() for i and just below getMaxY() for k.
            for (int i = 1; i < grid.getMinY(); i++) {
                for (int k = 1; k < grid.getMaxY(); k++) {
                    int gridType = ServiceLocator.getGridState().getCellIndex(i, k);
                    // Only cells whose index is 1 or 3 are tested; cells with any other index are
                    // never added.
                    if (gridType == 1 || gridType == 3) {
                        //check that every cell of the 3x3 block around the point belongs to the region
                        if (l_char == grid.getCellChar(i, k)) {
                            if (l_char == grid.getCellChar(i, k + 1)) {
                                if (l_char == grid.getCellChar(i, k - 1)) {
                                    if (l_char == grid.getCellChar(i + 1, k)) {
                                        if (l_char == grid.getCellChar(i + 1, k + 1)) {
                                            if (l_char == grid.getCellChar(i + 1, k - 1)) {
                                                if (l_char == grid.getCellChar(i - 1, k)) {
                                                    if (l_char == grid.getCellChar(i - 1, k + 1)) {
                                                        if (l_char == grid.getCellChar(i - 1, k - 1)) {
                                                            //If we're here, all surrounding spots are of the matching
                                                            //region ID character, so add the point to the result
                                                            HashMap<String, Object> point = new HashMap<>();
                                                            point.put("x", i);
                                                            point.put("y", k);
                                                            in_coordinates.add(point);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is keyed by the region ID as a string, matching the keys rebuildLabels
            // uses to look it up.
            result.put(String.valueOf(l_char), in_coordinates);
        }
        return result;
    }

    /**
     * For each neighbor marked MustDelete, finds the object at the label centre and calls
     * onPurchase on it, passing the offer as its own argument. The entry is then set to Hide.
     */
    private void removeMarkedLabels() {
        ArrayList<Object> neighbors = ServiceLocator.getGridState().getNeighbors();
        for (int n = 0; n < neighbors.size(); n++) {
            String regionID = String.valueOf(neighbors.get(n));
            HashMap<String, Object> label_data = new HashMap<>();
            label_data = getLabelData(regionID);
            String status = getStatus(regionID);
            if (status.equals(ExpandLabelMustDelete)) {
                HashMap<String, Object> location = getLocation(regionID);
                int x = (int) location.get("x");
                int y = (int) location.get("y");
                // With no tile at the label centre, the method returns at once and leaves this
                // entry's MustDelete status unchanged.
                if(ServiceLocator.getMapController().getTileAt(x, y) == null)
                    return;
                // If the object at the centre is not a RegionUnlockOffer, the cast throws
                // ClassCastException. The exception is caught and logged, and the status below is
                // still set to Hide.
                try {
                    ((RegionUnlockOffer) ServiceLocator.getMapController().getTileAt(x, y))
                            .onPurchase(((RegionUnlockOffer) ServiceLocator.getMapController().getTileAt(x, y)));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("you try to delete:", String.valueOf(ServiceLocator.getMapController().getTileAt(x, y).toString()));
                }
                // Setting Hide keeps the next updateLabels pass from treating this label as shown
                // or trying to delete it again.
                label_data.put("status", ExpandLabelHide);
                putLabel(regionID, label_data);
            }
        }
    }

    /**
     * The current map's dictionary must already exist; with no dictionary under the map key, the
     * put throws NullPointerException.
     */
    private void putLabel(String regionID, HashMap<String, Object> label) {
        int mapid = ServiceLocator.getGameController().getMapId();
        String mapkey = String.valueOf(mapid);
        HashMap<String, Object> dynamic_labels = (HashMap) labels.get(mapkey);
        dynamic_labels.put(regionID, label);
        labels.put(mapkey, dynamic_labels);
    }
}
