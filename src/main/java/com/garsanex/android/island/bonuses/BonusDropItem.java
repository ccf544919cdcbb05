/*
 * Holds one granted reward: a type, an optional drop name, an amount and a count. It is saved to
 * and restored from a map whose keys mirror the field names. isSameDropItem and
 * combineWithDropItem use the same matching rules, so a list of drops can be merged by checking
 * with the first before calling the second.
 */
package com.garsanex.android.island.bonuses;

import com.garsanex.android.common.AndroidHelpers;

import java.util.HashMap;

public class BonusDropItem
{

    private String mType;
    private String mDropName;
    private int mAmount;
    private int mCount;
    public BonusDropItem(String type, int amount)
    {
        super();

        setType(type);
        setAmount(amount);
    }

    public BonusDropItem(String type, int amount, String dropName)
    {
        super();

        setType(type);
        setAmount(amount);
        setDropName(dropName);
    }

    public BonusDropItem(String type, int amount, String dropName, int count)
    {
        super();

        setType(type);
        setAmount(amount);
        setDropName(dropName);
        mCount = count;
    }

    /**
     * Only keys present in the map are read. A missing amount or count stays 0 and a missing type
     * or drop name stays null, so save followed by this constructor restores all four fields.
     */
    @SuppressWarnings("unchecked")
    public BonusDropItem(HashMap<String, Object> map)
    {
        super();

        if (map.containsKey("mType"))
            setType((String)map.get("mType"));
        if (map.containsKey("mDropName"))
            setDropName((String)map.get("mDropName"));
        if (map.containsKey("mAmount"))
            setAmount(AndroidHelpers.getIntValue(map.get("mAmount")));
        if (map.containsKey("mCount"))
            setCount(AndroidHelpers.getIntValue(map.get("mCount")));
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public int getAmount() {
        return mAmount;
    }

    public void setAmount(int amount) {
        mAmount = amount;
    }

    public String getDropName() {
        return mDropName;
    }

    public void setDropName(String dropName) {
        mDropName = dropName;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    /**
     * money1, money2 and exp match on type alone, because their drops may carry no drop name.
     * Other types need an equal type and drop name, and this drop name must be non-null once the
     * types match. Blueprint part types also need an equal amount, which holds the part number.
     */
    public boolean isSameDropItem(BonusDropItem item)
    {
        if ((mType.equals("money1") || mType.equals("money2") || mType.equals("exp")) && mType.equals(item.getType()))
            return true;
        else if (mType.equals(item.getType()) && mDropName.equals(item.getDropName()))
        {
            if (mType.equals("blueprint_part") || mType.equals("rand_blueprint_part"))
            {
                if (mAmount == item.getAmount())
                    return true;
                else
                    return false;
            }
            else
                return true;
        }
        else
            return false;
    }

    /**
     * Example: two blueprint_part drops for part 3 with counts 1 and 2 combine into count 3, while
     * drops for parts 3 and 4 leave this one unchanged. Currency, exp and other matching types add
     * their amounts.
     */
    public void combineWithDropItem(BonusDropItem item)
    {
        if ((mType.equals("money1") || mType.equals("money2") || mType.equals("exp")) && mType.equals(item.getType()))
        {
            mAmount += item.getAmount();
        }
        else if (mType.equals(item.getType()) && mDropName.equals(item.getDropName()))
        {
            if (mType.equals("blueprint_part") || mType.equals("rand_blueprint_part"))
            {
                if(mAmount == item.getAmount())
                    mCount += item.getCount();
            }
            else
                mAmount += item.getAmount();
        }
    }

    public HashMap<String, Object> save()
    {
        HashMap<String, Object> map = new HashMap<>();

        map.put("mType", mType);
        map.put("mDropName", mDropName);
        map.put("mAmount", mAmount);
        map.put("mCount", mCount);

        return map;
    }
}
