/*
 * Per-level record of a player's resources: a balance snapshot plus running totals spent, earned
 * and bought, each keyed by resource name. It also holds the level number, and a new flag with the
 * time the level first became new. It is Serializable with a fixed serialVersionUID, so its field
 * layout is part of the stored data.
 */
package com.eltenix.core.logic;

import com.ixredor.sdk.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

public class LevelData implements Serializable
{
    private static final long  serialVersionUID = 5L;
    private boolean            newFlag = false;
    /**
     * Zero means no time was recorded, and MetricsStorage.putLevelData then leaves the timestamp
     * out of the JSON.
     */
    private long               timestamp = 0;
    private int                level = 1;
     
    /**
     * The getters hand out these maps themselves, so a caller that changes a returned map changes
     * this record; setBalance swaps in the caller's map by reference.
     */
    private HashMap<String,Integer> balance = new HashMap<String,Integer>();
    private HashMap<String,Integer> spent = new HashMap<String,Integer>();
    private HashMap<String,Integer> earned = new HashMap<String,Integer>();
    private HashMap<String,Integer> bought = new HashMap<String,Integer>();
     
    public LevelData()
    {
        super();
    }
    
    /**
     * Sets the level after this() and routes isNew through setNew, so the timestamp is taken when
     * isNew is true.
     */
    public LevelData(int level, boolean isNew)
    {
        this();
        this.level = level;
        this.setNew(isNew);
    }
    
    public void setNew(boolean flag)
    {

        // Once new, a level stays new: any later call, even with false, returns here, so the
        // timestamp is taken only on the first switch to true. Example: setNew(true) at time T,
        // then setNew(false), leaves newFlag true and timestamp T.
        if ( this.newFlag == true )
            return;
        
        newFlag = flag;      
        if ( newFlag == true ) {
            timestamp = DeviceUtils.currentTimeMillis();
        }
    }
    
    /**
     * Adds quantity to the resource's running total, or starts the total at quantity when the
     * resource is absent; upSpend("gold", 5) twice gives 10. Negative quantities lower the total,
     * and Integer addition wraps on overflow.
     */
    public void upSpend(String resource, int quantity) {
        Integer currentEarned;
        if (spent.containsKey(resource)) {
            currentEarned = spent.get(resource);
            spent.put(resource, currentEarned + quantity);
        } else {
            spent.put(resource, quantity);
        }
    }
    
    /**
     * Same accumulation as upSpend, applied to the earned map.
     */
    public void upEarned(String resource, int quantity) {
        Integer currentEarned;
        if (earned.containsKey(resource)) {
            currentEarned = earned.get(resource);
            earned.put(resource, currentEarned + quantity);
        } else {
            earned.put(resource, quantity);
        }
    }
    
    /**
     * Same accumulation as upSpend, applied to the bought map.
     */
    public void upBought(String resource, int quantity) {
        Integer currentEarned;
        if (bought.containsKey(resource)) {
            currentEarned = bought.get(resource);
            bought.put(resource, currentEarned + quantity);
        } else {
            bought.put(resource, quantity);
        }
    }
    
    /**
     * A null argument keeps the current balance, which lets MetricsStorage.setLevel pass null to
     * leave it unchanged.
     */
    public void setBalance(HashMap<String,Integer> newBalance) {
        if (newBalance != null)
            balance = newBalance;
    }


    public int getLevel()
    {
        return level;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isNew()
    {
        return newFlag;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\nLevel: " + level);
        sb.append("\nTimestanp: " + timestamp);
        sb.append("\nIsNew: " + newFlag);
        sb.append("\nBalance: " + balance.toString());
        sb.append("\nSpent: " + spent.toString());
        sb.append("\nEarned: " + earned.toString());
        sb.append("\nBought: " + bought.toString());
        return sb.toString();
    }

    public HashMap<String,Integer> getBalance()
    {
        return balance;
    }

    public HashMap<String,Integer> getEarned()
    {
        return earned;
    }

    public HashMap<String,Integer> getSpent()
    {
        return spent;
    }
    
    public HashMap<String,Integer> getBought() {
        return bought;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
