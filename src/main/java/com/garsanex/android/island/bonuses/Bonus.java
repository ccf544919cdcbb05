/*
 * Rolls a configured reward table into a list of drops. load builds BonusItem entries and
 * restriction specs from a params map. apply checks every restriction first, then applies each
 * item whose weight is at most 0.0001, and then picks at most one item with positive weight in
 * proportion to that weight. One Random, seeded from the save ID and a stored use counter, is
 * shared by the items. fakeApply lists the drops of every item while ignoring weights,
 * probabilities and restrictions.
 */
package com.garsanex.android.island.bonuses;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.restrictions.Restriction;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class Bonus
{
    public static final String DEFAULT_COUNTER_OF_USES = "default_counter_for_bonus_apply";

    protected ArrayList<BonusItem> mItems = new ArrayList<>();
    private ArrayList<Object> mRestrictions;
    private String mName;
    private String dropBonusName;

    public static Bonus makeBonus(String name)
    {
        return StaticInfo.getBonus(name);
    }

    public static Bonus makeBonus(HashMap<String, Object> params)
    {
        return StaticInfo.getBonus(params);
    }

    /**
     * params must hold an "items" list. A missing "restrictions" entry leaves mRestrictions null,
     * which checkRestrictions treats as no restrictions. Items from an earlier load are cleared
     * first.
     */
    public void load(HashMap<String, Object> params, String name)
    {
        mName = name;
        mItems.clear();
        for (HashMap<String, Object> itemParams : (ArrayList<HashMap<String, Object>>)params.get("items"))
        {
            BonusItem bonusItem = new BonusItem();
            bonusItem.load(itemParams);
            mItems.add(bonusItem);
        }

        mRestrictions = (ArrayList<Object>)params.get("restrictions");
    }

    public ArrayList<BonusDropItem> apply()
    {
        return apply(DEFAULT_COUNTER_OF_USES);
    }

    public ArrayList<BonusDropItem> apply(String counterOfUses)
    {
        ArrayList<BonusDropItem> dropItemList = new ArrayList<>();
        if (!checkRestrictions())
            return dropItemList;
        // This runs only after restrictions pass, so a blocked bonus does not advance the use
        // counter.
        Random random = getRandomCopy(counterOfUses);
        double weightSum = 0;
        for (BonusItem bonusItem : mItems)
        {
            double weight = bonusItem.getWeight();
            weightSum += weight;
            // Items with weight at most 0.0001 are applied here, and each is still subject to its
            // own probability and restrictions.
            if(weight <= 0.0001)
                dropItemList.addAll(bonusItem.apply(random, counterOfUses));
        }
        // With no positive total weight, only the directly applied drops are returned.
        if (weightSum <= 0)
            return dropItemList;
        double start = 0;
        double end = 0;
        // Example: weights 1 and 3 give a sum of 4. A draw of 2.5 falls in the second item's range
        // [1, 4), so only that item is applied.
        double selectedWeight = random.nextDouble() * weightSum;
        for (BonusItem bonusItem : mItems)
        {
            if (bonusItem.getWeight() <= 0)
                continue;
            end += bonusItem.getWeight();
            if (start <= selectedWeight && selectedWeight < end)
            {
                // Only this pick sets dropBonusName, and nothing clears it between calls, so
                // getbonusName reports the value of the last picked item.
                dropBonusName = bonusItem.getValue();
                dropItemList.addAll(bonusItem.apply(random, counterOfUses));
                break;
            }
            start = end;
        }

        return dropItemList;
    }
    public ArrayList<BonusDropItem> fakeApply()
    {
        ArrayList<BonusDropItem> dropItemList = new ArrayList<>();
        // This still advances the stored use counter, as apply does.
        Random random = getRandomCopy(DEFAULT_COUNTER_OF_USES);
        for (BonusItem bonusItem : mItems)
            dropItemList.addAll(bonusItem.apply(false, random, DEFAULT_COUNTER_OF_USES));
        return dropItemList;
    }

    public boolean checkRestrictions()
    {
        if (mRestrictions != null)
        {
            // Entries may be a restriction name or a parameter map; the first failing check
            // returns false.
            for (Object ores : mRestrictions)
            {
                Restriction res;
                if (ores instanceof String)
                    res = Restriction.makeRestriction((String)ores);
                else
                    res = Restriction.makeRestriction((HashMap<String, Object>) ores);

                if (!res.check())
                    return false;
            }
        }
        return true;
    }

    public void addItem(BonusItem item)
    {
        mItems.add(item);
    }

    public ArrayList<BonusItem> getItems()
    {
        return mItems;
    }

    public ArrayList<Object> getRestrictions() {
        return mRestrictions;
    }

    public static Random getRandomCopy(String counterOfUses)
    {
        // Example: a stored counter of 4 gives count 5, so the seed comes from the save ID hash
        // times 5, and 5 is written back for the next call. The int hash is widened to long before
        // the multiply.
        int saveID = ServiceLocator.getProfileState().getSaveID().hashCode();
        long count = AchievementsLogic.sharedLogic().valueForCounter(counterOfUses) + 1;
        Random random = new Random(AndroidHelpers.getLongValue(saveID * count));
        AchievementsLogic.sharedLogic().setValue(count, counterOfUses);
        return random;
    }

    @Deprecated
    public String getbonusName(){
        return dropBonusName != null ? dropBonusName : mName;
    }
}
