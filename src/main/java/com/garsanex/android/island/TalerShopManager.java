/*
 * Keeps the state of the taler shop as a flat list of cell dictionaries, two per group from
 * StaticInfo's taler shop list, so cell i belongs to group i / 2. Each cell holds name, type,
 * price, isActive and timeEnd, and updateCell flips it between an active item drawn at random from
 * its group and an inactive placeholder waiting out a cooldown. updateContent is meant to be
 * called repeatedly to flip expired cells, and itemBought ends a bought item early. Every change
 * to a cell posts NotifyTalerShopUpdate. dictionary, getCells and load expose or replace the live
 * list for saving and restoring.
 */
package com.garsanex.android.island;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class TalerShopManager 
{
    public static final int CELLS_IN_GROUP = 2;
    public static final String TAG = "TalerShop";
    
    public static final String TALER_TYPE_RESOURCE = "resource";
    public static final String TALER_TYPE_BUILDING  = "building";

    private ArrayList<Object> mCells;
    
    public TalerShopManager(){
        mCells = new ArrayList<Object>();
        createDefaultCells();
    }
    
    public void reset(){
        mCells = new ArrayList<Object>();
        createDefaultCells();
    }
    
    /**
     * A null list keeps the current cells. A loaded list is used as is, so updateCell relies on it
     * having two cells per group.
     */
    public void load(ArrayList<Object> arrayList){
        if(arrayList== null)
            return;
        mCells = arrayList;
    }
    
    public ArrayList<Object> dictionary(){
        return mCells;
    }
    
    private void createDefaultCells(){
        // One placeholder per cell, inactive and with timeEnd 0, so the first updateContent
        // activates every cell.
        for(int i=0; i<StaticInfo.instance().getTalerShop().size()*CELLS_IN_GROUP; i++){
            HashMap<String, Object> cellInfo = new HashMap<String, Object>();
            cellInfo.put("name", "nonexistent_item");
            cellInfo.put("type", "nonexistent_item");
            cellInfo.put("price", 1);
            cellInfo.put("isActive", false);
            cellInfo.put("timeEnd", 0);
            mCells.add(cellInfo);
        }
    }
    
    public void updateCell(int cell){
        // Example: cell 5 is in group 2, and its sibling cells are indices 4 and 5.
        int group = cell/CELLS_IN_GROUP;
        
        HashMap<String, Object> groupInfo = (HashMap<String, Object>)StaticInfo.instance().getTalerShop().get(group);
        HashMap<String, Object> cellInfo = (HashMap<String, Object>)mCells.get(cell);
        
        boolean isActive = AndroidHelpers.getBooleanValue(cellInfo.get("isActive"));
        String item = (String)cellInfo.get("name");
        
        if(isActive){
            HashMap<String, Object> itemInfo = (HashMap<String, Object>)groupInfo.get(item);

            double cdTime=0;
            // The placeholder has no entry in the group, so it gets zero cooldown, its timeEnd
            // becomes now, and the next updateContent reactivates it.
            if(!item.equals("nonexistent_item")){
                cdTime = AndroidHelpers.getDoubleValue(itemInfo.get("cooldownTime"));
            }
            
            cellInfo.put("isActive", false);
            // Stored as a double in milliseconds; readers go through getLongValue.
            cellInfo.put("timeEnd", System.currentTimeMillis() + cdTime*1000);
            cellInfo.put("name", "nonexistent_item");
            cellInfo.put("type", "nonexistent_item");
            cellInfo.put("price", 1);
            
            Log.d(TAG, item + " to inactive");
        
        } else{
            int start = group*CELLS_IN_GROUP;
            int end = start+CELLS_IN_GROUP;
            
            ArrayList<String> busyItems = new ArrayList<String>();
            for(int i=start; i<end; i++){
                // The names include this cell's own current name, so a new item never repeats one
                // shown in the same group.
                busyItems.add((String)((HashMap<String, Object>)mCells.get(i)).get("name"));
            }
            
            HashMap<String, Object> freeItems = new HashMap<String, Object>();
            for(String freeItem : groupInfo.keySet()){
                if(!busyItems.contains(freeItem)){
                    freeItems.put(freeItem, groupInfo.get(freeItem));
                }
            }
            
            Random rand = new Random();
            List<String> keys = new ArrayList<String>(freeItems.keySet());
            // nextInt needs a positive bound, so the group must offer at least one item not
            // already named by its cells.
            String randomKey = keys.get( rand.nextInt(keys.size()) );  

            HashMap<String, Object> itemInfo = (HashMap<String, Object>)freeItems.get(randomKey);
            
            cellInfo.put("name", randomKey);
            cellInfo.put("type", itemInfo.get("type"));
            cellInfo.put("price", itemInfo.get("price"));
            cellInfo.put("isActive", true);
            // activeTime is in seconds. For example, 60 gives an end 60000 ms from now.
            cellInfo.put("timeEnd", System.currentTimeMillis() + AndroidHelpers.getLongValue(itemInfo.get("activeTime"))*1000.0);
            
            Log.d(TAG, "active " + randomKey);
        }
        
        NotificationCenter.defaultCenter().postNotification("NotifyTalerShopUpdate", null, null);
    }
    
    public void updateContent(){
        int counter = 0;
        for(HashMap<String, Object> cellInfo : (ArrayList<HashMap<String, Object>>)(ArrayList)mCells){
            long timeEnd = AndroidHelpers.getLongValue(cellInfo.get("timeEnd"));
            // The extra second also flips cells due within the next second, so they do not wait
            // for the following call. Each due cell flips once: active to cooldown, or cooldown to
            // a new active item.
            if(timeEnd <= System.currentTimeMillis()+1000.0){
                updateCell(counter);
            }
            
            counter++;
        }
    }
    
    public void itemBought(String item){
        for(int i=0; i<mCells.size(); i++){
            HashMap<String, Object> cellInfo = (HashMap<String, Object>)mCells.get(i);
            
            // Only the first cell with this name is considered. The loop stops there even if that
            // cell is already inactive.
            if(((String)cellInfo.get("name")).equals(item)){
                if(AndroidHelpers.getBooleanValue(cellInfo.get("isActive"))){
                    updateCell(i);
                }
                break;
            }
        }
    }
    
    public ArrayList<Object> getCells(){
        return mCells;
    }
}
