/*
 * Runs a trade building whose slots, held in mCells, each ask for a set count of one resource
 * picked at random from the "elements" list in the static BusinessHall config. The number of slots
 * follows the player level through "cell_count", and checkLevel tops the list up after
 * construction and after loading. A slot goes from ready to waiting, and each update() tick calls
 * checkTimeEnd, which refills a waiting slot through updateCell once its deadline passes. update()
 * also shows a badge while the player holds enough for any ready slot, and
 * dictionary/loadFromDictionary persist the slots under "cells".
 */
package com.garsanex.android.island.buildings;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.Badge;
import com.garsanex.android.island.ui.BusinessHallWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public class BusinessHall extends Building
{
    public static final String TAG = "BusinessHall";
    
    /**
     * One slot. While waiting, mCellId is the empty string and mCellTime is a wall-clock deadline
     * in milliseconds; while ready, mCellId names a config element and mCellCount is the units of
     * its resource asked for.
     */
    public class Cell
    {
        public static final int CELL_STATUS_READY = 0;
        public static final int CELL_STATUS_WAIT = 1;
        
        public String mCellId;
        public int mCellStatus;
        public long mCellTime;
        public int mCellCount;
        public String mTag;
        
        /**
         * Starts ready with no deadline; the count is drawn from the element's min_count and
         * max_count, so cellId must exist in the config or count() reads from a null element.
         */
        public Cell(String cellId)
        {
            mCellId = cellId;
            mCellStatus = CELL_STATUS_READY;
            mCellTime = 0;
            mCellCount = BusinessHall.count(mCellId);
        }
        
        public void setTag(String tag)
        {
            mTag = tag;
        }
        
        /**
         * Gives the literal text "null" rather than a null reference when no tag was set.
         */
        public String getTag()
        {
            if(mTag != null)
                return mTag;
            
            return "null";
        }
        
        /**
         * With a null map every field keeps its Java default: the id stays null and the status is
         * 0, which equals CELL_STATUS_READY.
         */
        public Cell(HashMap<String, Object> dict)
        {
            if(dict != null)
            {
                mCellId = (String)dict.get("id");
                mCellStatus = AndroidHelpers.getIntValue(dict.get("status"));
                mCellTime = AndroidHelpers.getLongValue(dict.get("time"));
                mCellCount = AndroidHelpers.getIntValue(dict.get("count"));
            }
        }
        
        /**
         * Overwrites this object in place, so references to this Cell held by the list or the
         * window stay valid.
         */
        public void load(HashMap<String, Object> dict)
        {
            if(dict != null)
            {
                mCellId = (String)dict.get("id");
                mCellStatus = AndroidHelpers.getIntValue(dict.get("status"));
                mCellTime = AndroidHelpers.getLongValue(dict.get("time"));
                mCellCount = AndroidHelpers.getIntValue(dict.get("count"));
            }
        }
        
        public void waitNext(boolean isReset)
        {
            Log.d(TAG, "wait id=" + mCellId);
            mCellId = "";
            mCellStatus = CELL_STATUS_WAIT;
            // Example: with a duration of 3600 the deadline lands 3,600,000 ms after now.
            mCellTime = System.currentTimeMillis() + duration() * 1000;
        }

        /**
         * The deadline is set to now and checked at once; checkTimeEnd needs the clock strictly
         * past mCellTime, so the refill happens here only if a millisecond has already gone by,
         * otherwise on a later update().
         */
        public void showNext(int index)
        {
            Log.d(TAG, "show id=" + mCellId);
            mCellId = "";
            mCellStatus = CELL_STATUS_WAIT;
            mCellTime = System.currentTimeMillis();
            checkTimeEnd(this, index);
        }

        /**
         * timeLeft is now in seconds plus duration minus time, and the cost is one more than the
         * index of the first threshold it falls below. Example: 5000 is not under 1800 or 3600 but
         * is under 7200 at index 2, giving 3; 86400 or more keeps the default 11.
         */
        public int speedCost(long time)
        {
            long timeLeft = (int)(System.currentTimeMillis() / 1000 + duration() - time);
            int n = 11;
            int[] seconds = new int[]{1800, 3600, 7200, 10800, 14400, 21600, 28800, 43200, 64800, 86400, 86400};
            for(int i = 0; i < 10; i++)
            {
                if(timeLeft < seconds[i])
                {
                    n = i + 1;
                    break;
                }
            }

            return n;
        }
        
        public HashMap<String, Object> save()
        {
            HashMap<String, Object> dict = new HashMap<String, Object>();
            dict.put("id", mCellId);
            dict.put("status", mCellStatus);
            dict.put("time", mCellTime);
            dict.put("count", mCellCount);
            return dict;
        }
    }
    
    /**
     * Position in this list is the index that updateCell, checkTimeEnd and the window use for a
     * slot.
     */
    private ArrayList<Cell> mCells = new ArrayList<Cell>();
    private Random r = new Random();
    
    /**
     * Stays null until addBadge runs; callers test both null and a missing image before adding
     * again.
     */
    private Badge mBadge = null;
    
    public BusinessHall(LogicMap map, String type)
    {
        super(map, type);
    }
    
    /**
     * Copies the new element's saved fields into the existing Cell instead of swapping objects, so
     * mCells is not structurally changed and update() can reach here through checkTimeEnd while
     * iterating. An index past the end does nothing; with no element available the slot stays
     * waiting with an empty id.
     */
    public void updateCell(int index, boolean addB)
    {
        if(mCells.size() > index)
        {
            Cell oldCell = mCells.get(index);
            Cell newCell = generateElement();
            if(newCell != null)
            {
                Log.d(TAG, "update cell with index=" + index + " new id=" + newCell.mCellId + " old id=" + oldCell.mCellId);
                HashMap<String, Object> dict = newCell.save();
                mCells.get(index).load(dict);
            }
            if(addB && (mBadge == null || mBadge.getImage() == null))
                addBadge();
        }
    }
    
    public void updateContent()
    {
        
    }
    
    /**
     * Skipped in guest mode; a badge click runs the same onClick as tapping the building.
     */
    public void addBadge()
    {
        if (!ServiceLocator.getGameService().isGuestMode())
        {
            Badge.BadgeDelegate badgeDelegate = new Badge.BadgeDelegate() {
                @Override
                public void onBadgeClick() {
                    BusinessHall.this.onClick();
                }
            };
            mBadge = new Badge(this, badgeDelegate);
            mBadge.attachBadgeToBuilding("badge_pavillion.png", 0);
        }
    }
    
    /**
     * Picks one candidate uniformly, reports it to the contracts manager before returning it, and
     * returns null when nothing is eligible.
     */
    public Cell generateElement()
    {
        ArrayList<Object> available = getAvailableElements();
        int n = available.size();
        Log.e(TAG, "size = " + n);
        if(n > 0)
        {
            int index = r.nextInt(n);
            Cell newCell = (Cell)available.get(index);
            ServiceLocator.getContractsManager().checkForResourceFirstShow(newCell);
            return newCell;
        }
        return null;
    }
    
    /**
     * Unlike updateCell this puts a new Cell object at index; ArrayList.remove throws for an index
     * out of range.
     */
    public void generateElement(int index)
    {
        Cell newCell = generateElement();
        if(newCell != null)
        {
            mCells.remove(index);
            mCells.add(index, newCell);
        }
    }
    
    /**
     * Adds cells up to the count for the current level. generateElement can return null, and then
     * no more cells are added in this call.
     */
    public void checkLevel()
    {
        int playerLevel = ServiceLocator.getProfileState().getLevel();
        int need = cellCount(playerLevel);
        Log.e(TAG, "lvl = " + playerLevel + "; need = " + need);
        if(mCells.size() < need)
        {
            // Only grows the list; a lower need removes nothing. Each new slot is in mCells before
            // the next draw, so the same id is not offered twice. Example: need 4 with 2 slots
            // draws for indices 2 and 3.
            for(int i = mCells.size(); i < need; i++)
            {
                Cell newCell = generateElement();
                if(newCell == null)
                    break;
                mCells.add(i, newCell);
            }
        }
    }
    
    /**
     * Casts the config's "elements" list to a list of Object without building a new list.
     */
    public static ArrayList<Object> getElementsInfo()
    {
        ArrayList<HashMap<String, Object> > elements = (ArrayList<HashMap<String, Object> >)StaticInfo.instance().getBusinessHall().get("elements");
        return (ArrayList<Object>)(ArrayList<?>)elements;
    }
    
    /**
     * Linear search by "id", first match or null; every element needs an id, since equals is
     * called on it.
     */
    public static HashMap<String, Object> getElementInfo(String elementId)
    {
        ArrayList<HashMap<String, Object> > elements = (ArrayList<HashMap<String, Object> >)StaticInfo.instance().getBusinessHall().get("elements");
        for(HashMap<String, Object> element : elements)
        {
            String type = (String)(element.get("id"));
            if(type.equals(elementId))
            {
                return element;
            }
        }
        return null;
    }
    
    public static HashMap<String, Object> getElementInfoByResource(String resName)
    {
        ArrayList<HashMap<String, Object> > elements = (ArrayList<HashMap<String, Object> >)StaticInfo.instance().getBusinessHall().get("elements");
        for(HashMap<String, Object> element : elements)
        {
            String type = (String)(element.get("resource"));
            if(type.equals(resName))
            {
                return element;
            }
        }
        return null;
    }
    
    /**
     * "cell_count" is a comma-separated list indexed by level and clamped to its last entry.
     * Example: "1,2,2,3" gives 2 at level 1 and 3 at level 7.
     */
    public static int cellCount(int level)
    {
        String levels = (String)StaticInfo.instance().getBusinessHall().get("cell_count");
        String[] n = levels.split(",");
        Log.e(TAG, "cellsCount = " + levels);
        int index = Math.min(level, n.length - 1); 
        Log.e(TAG, "index = " + index + "; n = " + n[index]);
        return AndroidHelpers.getIntValue(n[index]);
    }
    
    /**
     * Seconds: waitNext multiplies it by 1000, and speedCost adds it to a seconds value.
     */
    public static int duration()
    {
        return AndroidHelpers.getIntValue(StaticInfo.instance().getBusinessHall().get("duration"));
    }
    
    /**
     * When the bounds differ the draw covers minC up to maxC - 1, since Random.nextInt excludes
     * its bound; min 5 and max 10 give 5 to 9.
     */
    public static int count(String elementId)
    {
        HashMap<String, Object> element = getElementInfo(elementId);
        int minC = AndroidHelpers.getIntValue(element.get("min_count"));
        int maxC = AndroidHelpers.getIntValue(element.get("max_count"));
        int n = minC;
        if(minC != maxC)
        {
            Random r = new Random();
            n = r.nextInt(maxC - minC) +  minC; 
        }
        
        return n;
    }
    
    /**
     * Acts only on waiting slots whose deadline is strictly past, and asks updateCell to restore
     * the badge.
     */
    public void checkTimeEnd(Cell cell, int index)
    {
        if(cell.mCellStatus == Cell.CELL_STATUS_WAIT)
        {
            if(System.currentTimeMillis() > cell.mCellTime)
            {
                updateCell(index, true);
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Cell> getCells(){
        return mCells;
    }
    
    /**
     * Shuffles the list getElementsInfo returns, then builds one fresh Cell, with its own random
     * count, per eligible element: not flagged doNotShowInBusinessHall, level at most the
     * player's, and no slot holding its id. A gold element is also dropped when a ready slot holds
     * a gold contract or a gold element was added earlier in this pass; both checks run inside the
     * loop over mCells, so they apply only when at least one slot exists.
     */
    public ArrayList<Object> getAvailableElements()
    {
        ArrayList<Object> result = new ArrayList<Object>();
        boolean isGold = haveGoldContract();
        Log.d(TAG, "getAvailableElements isGold="+isGold);
        ArrayList<Object> elements = BusinessHall.getElementsInfo();
        Collections.shuffle(elements);
        Log.d(TAG, "getAvailableElements getElementsInfo size="+elements.size());
        for(Object element : elements)
        {
            HashMap<String, Object> elementDetails = (HashMap<String, Object>)element;

            boolean doNotShowInBusinessHall = AndroidHelpers.getBooleanValue(elementDetails.get("doNotShowInBusinessHall"));
            if (doNotShowInBusinessHall)
                continue;

            String id = (String)elementDetails.get("id");
            int reqLevel = AndroidHelpers.getIntValue(elementDetails.get("level"));
            int playerLevel = ServiceLocator.getProfileState().getLevel();
            boolean isGoldContract = AndroidHelpers.getBooleanValue(elementDetails.get("gold"));
            if(reqLevel <= playerLevel)
            {
                boolean add = true;
                for(Cell cell : mCells)
                {
                    if(cell.mCellId.equals(id))
                    {
                        add = false;
                    }
                    
                    if(isGoldContract)
                    {
                        if(isGold)
                        {
                            add = false;
                        }
                    }
                }
                if(add)
                {
                    Log.d(TAG, "getAvailableElements add element");
                    result.add(new Cell(id));
                    if(isGoldContract)
                    {
                        isGold = true;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Looks only at ready slots, which also avoids looking up the empty id of waiting ones.
     */
    public boolean haveGoldContract()
    {
        for(Cell cell : mCells)
        {
            if(cell.mCellStatus == Cell.CELL_STATUS_READY)
            {
                HashMap<String, Object> elDetails = BusinessHall.getElementInfo(cell.mCellId);
                boolean isGold = AndroidHelpers.getBooleanValue(elDetails.get("gold"));
                if(isGold)
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean needShowInfo() {
        return false;
    }

    @Override
    public boolean canBeCleaned() {
        return false;
    }

    /**
     * index is advanced before the continue so it keeps matching each cell's position. haveRes
     * turns true when the player holds at least one ready slot's count; the badge shows only then
     * and while the building is not marked for removal, otherwise it is removed, even one
     * updateCell just attached.
     */
    @Override
    public void update()
    {
        super.update();
        boolean haveRes = false;
        int index = 0;
        for(Cell cell:mCells)
        {
            checkTimeEnd(cell, index);
            index ++;
            if(cell.mCellId.equals("")) // cell is in animation or wait
                continue;
            HashMap<String, Object> element = getElementInfo(cell.mCellId);
            String res = String.valueOf(element.get("resource"));
            Integer countWasCell = Integer.valueOf(cell.mCellCount);
            long countWasResource = ServiceLocator.getProfileState().getResourceManager().resourceCount(res);
            if(countWasResource >= countWasCell){
               haveRes = true;
            }
        } // for
        
        if(haveRes && !shouldBeRemoved())
        {
            if(mBadge == null || mBadge.getImage() == null)
            {
                addBadge();
            }
        }
        else
        {
            removeBadgeFromBuilding();
        }
    }

    @Override
    public void buildEnd()
    {
        super.buildEnd();
        checkLevel();
    }
    
    /**
     * Appends saved slots, then checkLevel adds any slots a level gained since saving calls for.
     */
    @Override
    public void loadFromDictionary( HashMap<String, Object> dict )
    {
        super.loadFromDictionary(dict);
        if(dict.containsKey("cells"))
        {
            ArrayList<HashMap<String, Object> > cells = (ArrayList<HashMap<String, Object> >)dict.get("cells");
            for(HashMap<String, Object> cellDict : cells)
            {
                Cell cell = new Cell(cellDict);
                mCells.add(cell);
            }
        }
        checkLevel();
    }

    @Override
    public boolean canDestroy() {
        return false;
    }

    @Override
    public boolean canWarehouseStore() {
        return false;
    }

    /**
     * Stores every slot under "cells" in list order, the format loadFromDictionary reads.
     */
    @Override
    public HashMap<String, Object> dictionary()
    {
        HashMap<String, Object> dict = super.dictionary();
        ArrayList<HashMap<String, Object> > cells = new ArrayList<HashMap<String, Object> >();
        for(Cell cell : mCells)
        {
            HashMap<String, Object> cellDict = cell.save();
            cells.add(cellDict);
        }
        dict.put("cells", cells);
        return dict;
    }
    
    @Override
    public void onClick()
    {
        if (!ServiceLocator.getGameService().isGuestMode())
        {
            for(Cell cell : mCells)
            {
                Log.d(TAG, "id=" + cell.mCellId);
            }
            BusinessHallWindow.show(this);
        }
    }
    
    /**
     * Succeeds only when the player holds at least the slot's count of its element's resource,
     * then passes that count to applyResource; the slot itself is not changed here.
     */
    public boolean sellResource(Cell cell)
    {
        boolean result = false;
        HashMap<String, Object> element = getElementInfo(cell.mCellId);
        HashMap<String, Object> prices = (HashMap<String, Object>)element.get("prices");
        String res = String.valueOf(element.get("resource"));
        long resCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(res);
        long neededCount = cell.mCellCount;
        Log.d("BusinessHall selling resources", "resCount = " + resCount + "; neededCount = " + neededCount);
        if(resCount >= neededCount)
        {
            ServiceLocator.getProfileState().getResourceManager().applyResource(res, neededCount);
            result = true;
        }
        return result;
    }

    public void removeBadgeFromBuilding()
    {
        if(mBadge != null)
            mBadge.removeBadge();
    }

    @Override
    public void removeSelfFromGame() {
        super.removeSelfFromGame();
        removeBadgeFromBuilding();
    }
}
