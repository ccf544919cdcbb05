/*
 * Runs a trading hall that offers a level-dependent number of cells, each asking for a random
 * amount of one configured resource. fillCells tops the list up from getAvailableElements, which
 * filters the shuffled config list by level, visibility, duplicates and pending gold offers. A
 * cell that is shown or finished switches to waiting. On each updateStateTimeout call,
 * checkCellReady and updateCell refill a waiting cell once its readyTime has passed. The same tick
 * shows a map badge when stored resources cover any offered cell, and tapping the badge opens the
 * hall dialog through onReset. Cells are saved and restored as the "cells" list.
 */
package com.garsanex.android.island.building;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.BusinessHallDialog;
import com.garsanex.android.island.dialogs.MapTooltip;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public class BusinessHall extends Building {
    /**
     * One offer slot; its fields map one-to-one to the keys "id", "status", "time" and "count"
     * used by toMap and load.
     */
    public class Cell {
        public String elementId;
        // 0 - element is offered, 1 - waiting until readyTime for a new element
        public int status;
        /**
         * Epoch milliseconds after which a waiting cell may be refilled.
         */
        public long readyTime;
        /**
         * Amount of the element's resource that this offer asks for.
         */
        public int amount;

        public Cell(String id) {
            elementId = id;
            status = 0;
            readyTime = 0;
            // New offers draw their amount from the element's min_count and max_count in the
            // config.
            amount = randomElementCount(elementId);
        }

        /**
         * Restores a cell from a saved map; a null map leaves every field at its default, so
         * elementId stays null.
         */
        public Cell(HashMap<String, Object> map) {
            if (map == null) {
                return;
            }

            elementId = (String) map.get("id");
            status = CommonUtils.toInt(map.get("status"));
            readyTime = CommonUtils.toLong(map.get("time"));
            amount = CommonUtils.toInt(map.get("count"));
        }

        /**
         * Overwrites this cell in place, which lets a refilled slot keep the same Cell object in
         * cells2.
         */
        public void load(HashMap<String, Object> map) {
            if (map == null) {
                return;
            }

            elementId = (String) map.get("id");
            status = CommonUtils.toInt(map.get("status"));
            readyTime = CommonUtils.toLong(map.get("time"));
            amount = CommonUtils.toInt(map.get("count"));
        }

        public void startWaiting(boolean force) {
            Log.d("BusinessHall", "wait id=" + elementId);
            // Clearing the id keeps this slot out of hasPendingGoldCell and lets
            // getAvailableElements offer the element again.
            elementId = "";
            status = 1;
            // getDuration is in seconds, so it is scaled to milliseconds to match
            // currentTimeMillis.
            readyTime = System.currentTimeMillis() + getDuration() * 1000;
        }

        /**
         * Ends this offer with no wait: readyTime becomes now, and checkCellReady refills the slot
         * at index at once if the clock has already moved past it; otherwise the next
         * updateStateTimeout does it.
         */
        public void show(int index) {
            Log.d("BusinessHall", "show id=" + elementId);
            elementId = "";
            status = 1;
            readyTime = System.currentTimeMillis();
            checkCellReady(this, index);
        }

        /**
         * Computes diff as now plus duration minus time, in seconds, and returns one more than the
         * index of the first bound that diff is below; with time equal to now and a duration of
         * 3600, diff is 3600, which is not below 1800 or 3600 but is below 7200, so the result is
         * 3.
         */
        public int getTimeBucket(long time) {
            int[] timeBuckets = {30 * 60, 60 * 60, 60 * 60 * 2, 60 * 60 * 3, 60 * 60 * 4, 60 * 60 * 6, 60 * 60 * 8, 60 * 60 * 12, 60 * 60 * 18, 60 * 60 * 24, 60 * 60 * 24};
            int result = timeBuckets.length;
            // The other values are in seconds, so time is taken in seconds, not in the
            // milliseconds of readyTime.
            int diff = (int) (System.currentTimeMillis() / 1000 + getDuration() - time);
            // The last bound is never compared; a diff of a day or more passes every compared
            // bound and leaves result at the array length, 11.
            for (int i = 0; i < timeBuckets.length - 1; ++i) {
                if (diff < timeBuckets[i]) {
                    result = i + 1;
                    break;
                }
            }

            return result;
        }

        /**
         * Uses the same keys that load and the map constructor read back.
         */
        public HashMap<String, Object> toMap() {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("id", elementId);
            map.put("status", status);
            map.put("time", readyTime);
            map.put("count", amount);
            return map;
        }
    }

    /**
     * Offer slots in display order; a cell's position is the index passed to updateCell and
     * checkCellReady.
     */
    private ArrayList<Cell> cells2 = new ArrayList<Cell>();

    private Random random = new Random();
    
    /**
     * Tooltip most recently created by showBadge; null until showBadge first runs.
     */
    private MapTooltip badgeTask;

    public BusinessHall(IslandMap map, String objId) {
        super(map, objId);
    }

    @Override
    public boolean isPlaceable() {
        return false;
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    @Override
    public boolean needsWarehouse() {
        return false;
    }

    /**
     * An out-of-range index does nothing. The picked cell's values are copied into the existing
     * Cell instead of replacing it. When nothing is available the slot keeps its old state, but
     * the badge is still shown if withBadge is set.
     */
    public void updateCell(int i, boolean withBadge) {
        if (cells2.size() > i) {
            Cell newCell = pickRandomCell();
            if (newCell != null) {
                Log.d("BusinessHall", "update cell with index=" + i
                        + " new id=" + newCell.elementId + " old id="
                        + cells2.get(i).elementId);
                HashMap<String, Object> map = newCell.toMap();
                cells2.get(i).load(map);
            }

            if (withBadge) {
                showBadge();
            }
        }
    }

    public void showBadge() {
        // Skipped while the game controller reports dirty; each call builds a new tooltip and
        // replaces the reference, so hideBadge reaches only the latest one.
        if (!ServiceLocator.getGameController().isDirty()) {
            badgeTask = new MapTooltip(this, new MapTooltip.TooltipListener() {
                @Override
                public void onTap() {
                    onReset();
                }
            });
            badgeTask.show("badge_pavillion.png", 0);
        }
    }

    /**
     * Returns null when nothing is available; fillCells then stops adding cells.
     */
    public Cell pickRandomCell() {
        // The picked Cell is registered with the purchase manager before it is returned.
        ArrayList<Object> list = getAvailableElements();
        int size = list.size();
        Log.e("BusinessHall", "size = " + size);
        if (size > 0) {
            Cell cell = (Cell) list.get(random.nextInt(size));
            ServiceLocator.getPurchaseManager().registerCell(cell);

            return cell;
        }
        return null;
    }

    /**
     * Only adds cells; if the level calls for fewer than exist, none are removed. It stops early
     * when pickRandomCell finds no candidate, and a later call adds the rest.
     */
    public void fillCells() {
        int lvl = ServiceLocator.getUserProfile().getLevel();
        int need = shiftStartTime(lvl);

        Log.e("BusinessHall", "lvl = " + lvl + "; need = " + need);

        if (cells2.size() < need) {
            for (int i = cells2.size(); i < need; ++i) {
                Cell cell = pickRandomCell();
                if (cell == null) {
                    break;
                }
                // Each cell is added before the next pick, so getAvailableElements sees it and
                // does not offer the same element twice.
                cells2.add(i, cell);
            }
        }
    }

    public static ArrayList<Object> getElementsList() {
        HashMap<String, Object> info = null;

        info = GameConfig.getInstance().getBusinessHall();

        return (ArrayList<Object>) info.get("elements");
    }

    /**
     * Linear search for the first element whose "id" equals id; returns null when none matches.
     */
    public static HashMap<String, Object> loadLayout(String id) {
        ArrayList<Object> list = getElementsList();

        for (Object elem: list) {
            HashMap<String, Object> layoutElem = (HashMap<String, Object>) elem;

            if (((String) layoutElem.get("id")).equals(id)) {
                return layoutElem;
            }
        }

        return null;
    }

    /**
     * The same search, keyed on "resource" instead of "id".
     */
    public static HashMap<String, Object> findElementByResource(
            String resource) {
        ArrayList<Object> list = getElementsList();

        for (Object elem: list) {
            HashMap<String, Object> layoutElem = (HashMap<String, Object>) elem;

            if (((String) layoutElem.get("resource")).equals(resource)) {
                return layoutElem;
            }
        }

        return null;
    }

    // Number of cells for the given level, taken from the comma separated "cell_count" list
    public static int shiftStartTime(int level) {
        HashMap<String, Object> info = GameConfig.getInstance()
                .getBusinessHall();
        String cellsCount = (String) info.get("cell_count");

        String[] cells = cellsCount.split(",");
        Log.e("BusinessHall", "cellsCount = " + cellsCount);
        // Levels past the end reuse the last entry: with "2,3,4", level 5 gives index 2 and four
        // cells, and level 1 gives three.
        int index = Math.min(level, cells.length - 1);
        Log.e("BusinessHall", "index = " + index + "; n = " + cells[index]);

        return CommonUtils.toInt(cells[index]);
    }

    public static int randomElementCount(String id) {
        HashMap<String, Object> values = loadLayout(id);
        int min = CommonUtils.toInt(values.get("min_count"));
        int max = CommonUtils.toInt(values.get("max_count"));
        // nextInt(max - min) yields 0 to max - min - 1, so min 3 and max 6 give an amount of 3, 4
        // or 5; equal bounds return that value.
        if (min != max) {
            min += new Random().nextInt(max - min);
        }
        return min;
    }

    /**
     * Only offered cells count; waiting cells fail the status test and carry an empty id.
     */
    public boolean hasPendingGoldCell() {
        for (Cell cell: cells2) {
            if (cell.status == 0) {
                HashMap<String, Object> layout = loadLayout(cell.elementId);
                if (CommonUtils.toBoolean(layout.get("gold"))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds fresh candidate cells in shuffled order, each with its own random amount. An element
     * is dropped when it is hidden from the hall, above the user's level or already offered. A
     * gold element is also dropped while a gold offer is pending, and adding a gold candidate sets
     * isGold for the rest of the loop. That gold test sits inside the loop over cells2, so it
     * applies only when at least one cell exists.
     */
    public ArrayList<Object> getAvailableElements() {
        ArrayList<Object> res = new ArrayList<Object>();
        boolean isGold = hasPendingGoldCell();

        Log.d("BusinessHall", "getAvailableElements isGold=" + isGold);

        ArrayList<Object> list = getElementsList();
        // Shuffles the list taken from the config, so the candidate order, and with it
        // pickRandomCell, varies.
        Collections.shuffle(list);
        Log.d("BusinessHall", "getAvailableElements getElementsInfo size="
                + list.size());

        for (Object data: list) {
            HashMap<String, Object> elem = (HashMap<String, Object>) data;

            if (CommonUtils.toBoolean(elem.get("doNotShowInBusinessHall"))) {
                continue;
            }
            
            String id = (String) elem.get("id");
            int level = CommonUtils.toInt(elem.get("level"));
            int userLevel = ServiceLocator.getUserProfile().getLevel();
            boolean canAdd = true;
            boolean elemGold = CommonUtils.toBoolean(elem.get("gold"));

            if (level > userLevel) {
                continue;
            }

            for(Cell cell: cells2){
                if (cell.elementId.equals(id)) {
                    canAdd = false;
                }
                
                if (elemGold && isGold) {
                    canAdd = false;
                }
            }

            if (canAdd) {
                Log.d("BusinessHall", "getAvailableElements add element");
                res.add(new Cell(id));
                if (elemGold) {
                    isGold = true;
                }
            }
        }

        return res;
    }

    /**
     * Wait in seconds before a waiting cell can be refilled.
     */
    public static int getDuration() {
        HashMap<String, Object> info = GameConfig.getInstance()
                .getBusinessHall();
        return CommonUtils.toInt(info.get("duration"));
    }

    /**
     * Refills the slot only when it is waiting and its readyTime has strictly passed; the refill
     * also shows the badge.
     */
    public void checkCellReady(Cell cell, int index) {
        if (cell.status == 1 && System.currentTimeMillis() > cell.readyTime) {
            updateCell(index, true);
        }
    }

    public ArrayList<Cell> getCells2() {
        return cells2;
    }

    @Override
    public void updateStateTimeout() {
        super.updateStateTimeout();

        // Set when storage already holds enough of some offered cell's resource, so the player
        // could sell now.
        boolean need = false;
        int i = 0;

        for (Cell cell: cells2) {
            // Ready cells are refilled first, so the stock check below already sees a cell's new
            // element.
            checkCellReady(cell, i);
            if (!cell.elementId.equals("")) {
                HashMap<String, Object> layout = loadLayout(cell.elementId);
                String res = String.valueOf(layout.get("resource"));
                if (ServiceLocator.getUserProfile().getStorage().getResourceCount(res) >= cell.amount) {
                    need = true;
                }
            }
            ++i;
        }

        if (need && !isHighlighted()) {
            // A new badge is built only when none exists or its bubble is gone, so repeated ticks
            // do not stack tooltips.
            if (badgeTask == null || badgeTask.getBubble() == null) {
                showBadge();
            }
        } else {
            // Reached when no offer can be paid for, or when the building is highlighted.
            hideBadge();
        }
    }

    @Override
    public void startCollecting() {
        super.startCollecting();
        // Tops up the cells once collecting starts.
        fillCells();
    }

    @Override
    public void loadSaveData(HashMap<String, Object> map) {
        super.loadSaveData(map);

        // Saved cells are appended, then fillCells adds any still missing for the current level.
        if (map.containsKey("cells")) {
            ArrayList<HashMap<String, Object>> cells = (ArrayList<HashMap<String, Object>>) map.get("cells");
            for (HashMap<String, Object> data: cells) {
                Cell cell = new Cell(data);
                cells2.add(cell);
            }
        }

        fillCells();
    }

    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> map = super.toSaveMap();
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        for (Cell cell: cells2) {
            list.add(cell.toMap());
        }

        map.put("cells", list);

        return map;
    }

    @Override
    public boolean canMove() {
        return false;
    }

    @Override
    public void onReset() {
        // The dialog opens only when the game controller is not dirty; the loop only logs each
        // cell id.
        if (!ServiceLocator.getGameController().isDirty()) {
            for(Cell cell: cells2){
                Log.d("BusinessHall", "id=" + cell.elementId);
            }

            BusinessHallDialog.show(this);
        }
    }
    
    /**
     * Removes the cell's amount of its resource from storage and returns true, or removes nothing
     * and returns false when stock is short; the cell is left unchanged.
     */
    public boolean sellResources(Cell cell) {
        HashMap<String, Object> values = loadLayout(cell.elementId);

        HashMap<String, Object> prices = (HashMap<String, Object>) values.get("prices");
        String resourceName = String.valueOf(values.get("resource"));
        long resCount = ServiceLocator.getUserProfile().getStorage().getResourceCount(resourceName);
        long neededCount = cell.amount;

        Log.d("BusinessHall selling resources", "resCount = " + resCount + "; neededCount = " + neededCount);

        if(resCount >= neededCount) {
            ServiceLocator.getUserProfile().getStorage().removeResource(resourceName, neededCount);
            return true;
        }

        return false;
    }
    
    public void hideBadge() {
        // badgeTask stays null until the first showBadge.
        if (badgeTask != null) {
            badgeTask.hide();
        }
    }

    @Override
    public void finishDestroy() {
        super.finishDestroy();
        // Removes the map badge so it does not outlive the building.
        hideBadge();
    }
}
