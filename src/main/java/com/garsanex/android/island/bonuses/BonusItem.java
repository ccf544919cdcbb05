/*
 * Describes one entry of a bonus table and turns it into drops. load reads the entry's type,
 * value, count range, weight, probability, restrictions and extra params. apply rolls probability
 * with the caller's seeded Random and checks restrictions, then draws a count and builds drops
 * according to the type. Types that pick blueprints, blueprint parts or scrolls make those choices
 * with fresh unseeded Random instances, not the seeded one. The nested bonus types call back into
 * Bonus, which advances the shared use counter again.
 */
package com.garsanex.android.island.bonuses;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.island.restrictions.Restriction;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.ArrayUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class BonusItem
{
    public static final int DEFAULT_COUNT = 1;
    public static final int DEFAULT_PROBABILITY = 1;
    public static final int DEFAULT_MIN_COUNT = 1;
    public static final int DEFAULT_MAX_COUNT = 1;
    /**
     * A weight of 0 puts the item among those Bonus.apply applies directly, outside the weighted
     * pick.
     */
    public static final int DEFAULT_WEIGHT = 0;
    /**
     * Sentinel meaning that no valid fixed part number is set.
     */
    public static final int DEFAULT_BLUEPRINT_PART_NUMBER = -1;

    private String mType; // bonus, money1, money2, blueprint_part, rand_blueprint_part, rand_scroll, resource, cert
    private String mValue;
    private HashMap<String, Object> mParams;
    private int mMinCount = DEFAULT_MIN_COUNT;
    private int mMaxCount = DEFAULT_MAX_COUNT;
    private double mWeight = DEFAULT_WEIGHT;
    private boolean mIsHidden;
    private ArrayList<String> mRestrictions;
    private HashMap<String, Object> mBonusDict = new HashMap<>();
    private double mProbability = DEFAULT_PROBABILITY;

    @SuppressWarnings("unchecked")
    public void load(HashMap<String, Object> params)
    {
        // The type is lower-cased, so apply only compares against lowercase names; a missing
        // "type" entry throws on toLowerCase.
        mType = ((String) params.get("type")).toLowerCase();
        mValue = (String) params.get("value");
        Object minCount = params.get("min_count");
        if (minCount != null)
            mMinCount = AndroidHelpers.getIntValue(minCount);
        else
            mMinCount = DEFAULT_MIN_COUNT;
        Object maxCount = params.get("max_count");
        if (maxCount != null)
            mMaxCount = AndroidHelpers.getIntValue(maxCount);
        else
            mMaxCount = DEFAULT_MAX_COUNT;
        Object weight = params.get("weight");
        if (weight != null)
            mWeight = AndroidHelpers.getDoubleValue(weight);
        else
            mWeight = DEFAULT_WEIGHT;
        Object probability = params.get("probability");
        if (probability != null)
            mProbability = AndroidHelpers.getDoubleValue(probability);
        else
            mProbability = DEFAULT_PROBABILITY;
        mRestrictions = (ArrayList<String>) params.get("restrictions");
        mParams = (HashMap<String, Object>) params.get("params");

        // Without a "bonus_dict" entry, the earlier map is kept, which is empty by default.
        if (params.containsKey("bonus_dict"))
            this.mBonusDict = (HashMap<String, Object>)params.get("bonus_dict");
    }

    public double getWeight()
    {
        return mWeight;
    }

    public ArrayList<BonusDropItem> apply(Random random, String counterOfUses)
    {
        return apply(true, random, counterOfUses);
    }

    public ArrayList<BonusDropItem> apply(boolean checkConditions, Random random, String counterOfUses)
    {
        ArrayList<BonusDropItem> dropItemList = new ArrayList<>();
        // The probability roll comes first and consumes one draw from the shared Random even when
        // the restrictions then fail. With checkConditions false, neither check runs.
        if (checkConditions && (!checkProbability(random) || !checkRestrictions()))
            return dropItemList;

        int itemCount = getCount();

        Random myrand = new Random();

        // These types drop itemCount units named by mValue. A plain blueprint instead stores
        // itemCount as the count and 0 as the amount.
        if (mType.equals("box_in_box") || mType.equals("resource") || mType.equals("cert") || mType.equals("recipe") || mType.equals("chest_bonus") || mType.equals("boss_chest_bonus") || mType.equals("bonus_chest"))
            dropItemList.add(new BonusDropItem(mType, itemCount, mValue));
        else if (mType.equals("blueprint"))
        {
            dropItemList.add(new BonusDropItem(mType, 0, mValue, itemCount));
        }
        else if (mType.equals("blueprint_part"))
        {
            // A valid blueprint_part_num in params fixes the part; otherwise a part is chosen
            // below.
            int number = getBluePrintPartNum();
            if (number == DEFAULT_BLUEPRINT_PART_NUMBER) {
                BlueprintsManager mgr = ServiceLocator.getProfileState().getBlueprintManager();
                int maxNumber = mgr.getCount(mValue);

                // For wonder and base, the part is chosen at random from the list partYouHavent
                // returns, and when that list is empty, number stays -1 and nothing drops. Other
                // blueprints pick uniformly from 1 to getCount(mValue), which must be positive for
                // nextInt.
                if(mValue.equals("wonder") || mValue.equals("base")) {
                    ArrayList<Integer> availableParts = mgr.partYouHavent(mValue);
                    int size = availableParts.size();
                    if(size > 0) {
                        number = availableParts.get(new Random().nextInt(availableParts.size()));
                    }
                }
                else
                    number = new Random().nextInt(maxNumber) + 1;
            }

            // The amount carries the part number and the count carries itemCount, which
            // BonusDropItem relies on when matching parts.
            if(number != DEFAULT_BLUEPRINT_PART_NUMBER)
                dropItemList.add(new BonusDropItem(mType, number, mValue, itemCount));
        }
        else if (mType.equals("rand_blueprint_part"))
        {
            BlueprintsManager mgr = ServiceLocator.getProfileState().getBlueprintManager();
            ArrayList<String> blueprints = mgr.blueprintList(false, false);
            // A non-empty "blueprints" list in params limits the choice to its entries, each with
            // a "name" and a "parts" list. Otherwise any blueprint from the manager's list can be
            // picked.
            ArrayList<HashMap<String, Object>> blueprintItems = mParams != null ? (ArrayList<HashMap<String, Object>>)mParams.get("blueprints") : null;
            if (blueprintItems != null && blueprintItems.size() > 0)
            {
                int index = ArrayUtil.getRandomIndex((ArrayList) blueprintItems);
                HashMap<String, Object> blueprintItem = blueprintItems.get(index);
                String blueprintName = (String)blueprintItem.get("name");
                ArrayList<Integer> parts = (ArrayList<Integer>)blueprintItem.get("parts");
                int itemCount1 = mgr.getCount(blueprintName);
                // The number is a random index into the entry's parts list plus one, and a drop is
                // added only if it lies between 1 and that blueprint's part count.
                int randomNumber = ArrayUtil.getRandomIndex((ArrayList) parts) + 1;
                if (randomNumber >= 1 && randomNumber <= itemCount1)
                    dropItemList.add(new BonusDropItem(mType, randomNumber, blueprintName, itemCount));
            }
            else
            {
                // The manager's list must be non-empty and the chosen blueprint's part count must
                // be positive, or nextInt throws. The resulting number is always in range.
                int index = myrand.nextInt(blueprints.size());
                String blueprintName = blueprints.get(index);
                int itemCount1 = mgr.getCount(blueprintName);
                Random rand = new Random();
                int randomNumber = rand.nextInt(itemCount1) + 1;
                if (randomNumber >= 1 && randomNumber <= itemCount1)
                    dropItemList.add(new BonusDropItem(mType, randomNumber, blueprintName, itemCount));
            }
        }
        else if (mType.equals("rand_scroll"))
        {
            // mValue holds the scroll level. If it does not parse, level stays -1, the error is
            // logged and nothing drops.
            int level = -1;
            try {
                level = Integer.parseInt(mValue);
            } catch (NumberFormatException e) {
                Log.e(this.getClass().getName(), "rand_scroll : error parsing scroll level : " + mValue);
            }

            if (level >= 0)
            {
                // removeRestrictedRolls removes entries from this returned list in place.
                ArrayList<String> scrolls = ServiceLocator.getProfileState().getResourceManager().scrollListForLevel(level);

                // remove unwanted rolls from the list
                scrolls = removeRestrictedRolls(scrolls);

                if (scrolls.size() > 0)
                {
                    Random rand = new Random();
                    HashMap<String, Integer> result = new HashMap<>();
                    // Draws with replacement and tallies per scroll, so each distinct scroll
                    // becomes one drop. For example, with itemCount 3 and draws A, B, A, the drops
                    // are A with amount 2 and B with amount 1.
                    for (int i = 0; i < itemCount; i++) {
                        String scroll = scrolls.get(rand.nextInt(scrolls.size()));
                        Integer scCount = result.get(scroll);
                        if (scCount == null)
                            result.put(scroll, 1);
                        else
                            result.put(scroll, scCount + 1);
                    }
                    for (String drop : result.keySet())
                        dropItemList.add(new BonusDropItem(mType, result.get(drop), drop));
                }
            }
        }
        else if (mType.equals("money1"))
            dropItemList.add(new BonusDropItem(mType, itemCount, mType));
        else if (mType.equals("money2"))
            dropItemList.add(new BonusDropItem(mType, itemCount));
        else if (mType.equals("bonus"))
        {
            // Each repeat applies the named bonus afresh, with its own restriction check, its own
            // weighted pick and one more step of the use counter.
            for (int i = 0; i < itemCount; i++)
                dropItemList.addAll(Bonus.makeBonus(mValue).apply(counterOfUses));
        }
        else if (mType.equals("bonus_dict"))
        {
            for (int i = 0; i < itemCount; i++)
            {
                Bonus bonus = new Bonus();
                // A new Bonus is built from mBonusDict on every repeat, so that map must hold an
                // "items" list; the name combines the map's hash with the current time.
                bonus.load(mBonusDict, "bonus_dict_" + mBonusDict.hashCode() + "_" + String.valueOf(System.currentTimeMillis()));

                dropItemList.addAll(bonus.apply(counterOfUses));
            }
        }
        else if (mType.equals("exp"))
            dropItemList.add(new BonusDropItem(mType, itemCount));
        else if (mType.equals("id"))
            dropItemList.add(new BonusDropItem(mType, getCount(), mValue));

        // Types not listed above return an empty list.
        return dropItemList;
    }

    /**
     * Removes a fixed set of scroll names from the given list, changing and returning that same
     * list; names that are not present are ignored.
     */
    private ArrayList<String> removeRestrictedRolls(ArrayList<String> scrolls)
    {

        scrolls.remove("roll_sell_2");

        // remove time rolls:
        scrolls.remove("roll_time_4");

        // remove eco rolls:
        scrolls.remove("roll_economy_4");
        scrolls.remove("roll_economy_5");

        // remove profit rolls:
        scrolls.remove("roll_profit_4");

        // expeditions remove rolls:
        scrolls.remove("roll_expeditions_0");
        scrolls.remove("roll_expeditions_1");
        scrolls.remove("roll_expeditions_2");
        scrolls.remove("roll_expeditions_3");
        return scrolls;
    }

    /**
     * Example: with 8 parts, a blueprint_part_num of 3 returns 3, while 0, 9 or a missing entry
     * returns -1, so apply picks a part at random.
     */
    public int getBluePrintPartNum() {
        if(mParams != null) {
            Number blueprint_part_num = (Number) mParams.get("blueprint_part_num");
            if(blueprint_part_num != null) {
                int number = blueprint_part_num.intValue();
                int maxNumber = ServiceLocator.getProfileState().getBlueprintManager().getCount(mValue);
                if(number < 1 || number > maxNumber)
                    number = DEFAULT_BLUEPRINT_PART_NUMBER;
                return number;
            }
        }
        return DEFAULT_BLUEPRINT_PART_NUMBER;
    }

    public int getCount()
    {
        // Equal bounds return max, and min above max returns 1; otherwise
        // AndroidHelpers.random_int gets min and max + 1. Example: min 3 and max 3 give 3, and min
        // 5 and max 2 give 1.
        int mCountSize = mMaxCount - mMinCount;
        if (mCountSize == 0)
            return mMaxCount;
        else if(mCountSize < 0)
            return 1;
        else
            return AndroidHelpers.random_int(mMinCount, mMaxCount + 1);
    }

    private boolean checkRestrictions()
    {
        // Unlike in Bonus, item restrictions are names only. The first failing check returns
        // false, and a null list means no restrictions.
        if (mRestrictions != null)
        {
            for (String ores : mRestrictions)
            {
                Restriction res = Restriction.makeRestriction(ores);
                if (!res.check())
                    return false;
            }
        }
        return true;
    }

    private boolean checkProbability(Random random)
    {
        // The default of 1 always passes and 0 never does; 0.25 passes when the draw is below
        // 0.25.
        return random.nextDouble() < mProbability;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String mValue) {
        this.mValue = mValue;
    }

    public HashMap<String, Object> getParams() {
        return mParams;
    }

    /**
     * Creates the params map on first use, so items built in code can set params without calling
     * load.
     */
    public void setParam(String name, Object value) {
        if (mParams == null)
            this.mParams = new HashMap<>();
        this.mParams.put(name, value);
    }

    public int getMinCount() {
        return mMinCount;
    }

    public void setMinCount(int mMinCount) {
        this.mMinCount = mMinCount;
    }

    public int getMaxCount() {
        return mMaxCount;
    }

    public void setMaxCount(int mMaxCount) {
        this.mMaxCount = mMaxCount;
    }

    public void setWeight(double mWeight) {
        this.mWeight = mWeight;
    }

    public boolean isHidden() {
        return mIsHidden;
    }

    public void setIsHidden(boolean isHidden) {
        this.mIsHidden = isHidden;
    }

    public HashMap<String, Object> getBonusDict() {
        return this.mBonusDict;
    }
}
