/*
 * Holds one competition's settings and progress, filled by load from a loosely typed map and
 * turned back into a map by dictionary. The player's progress counter lives in the shared
 * AchievementsLogic store, under a key that CompetitionsManager.makeCounter builds from the
 * competition id and counter name. mCounterNewValue is kept in step with that store by the
 * setters. load must read the id and counter name before it touches the store, because those two
 * fields form the key. Once the end time has passed, the competition switches to a default view,
 * which isActive treats as active. Reward tiers are picked by finishing position, using the range
 * given in each reward entry.
 */
package com.garsanex.android.island.competitions;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AchievementsLogic;

import java.util.ArrayList;
import java.util.HashMap;

public class Competition
{
    private String mCompetitionId;
    private boolean mActive;
    private long mStartTime;
    private long mEndTime;
    /**
     * Counter name. Together with mCompetitionId it forms the store key, so changing either one
     * makes later store reads and writes use a different entry.
     */
    private String mCounter;
    private long mStartValue;
    private int mBonusMoney1;
    private String mLastCounter;
    private String mNpcIcon;
    private ArrayList<HashMap<String, Object>> mRewardsList;
    private HashMap<String, Object> mWonReward;
    private int mPlayerMinLevel;
    private int mPlayerMaxLevel;
    private int mInitialLevel;
    private HashMap<String, Object> mTexts;
    private ArrayList<HashMap<String, Object>> mLastLeaders;
    private String mIcon;
    private String mLastIcon;
    private String mTabIcon;
    /**
     * True when the end time is at or before now, as checked by load or checkForDefaultView. It
     * makes isActive return true.
     */
    private boolean mDefaultView;
    private String mTabId;
    private String mCompetitionType;
    private long mCounterCurrentValue;
    private long mCounterNewValue;
    private String mLastCompetitionId;
    private long mTimer;
    private HashMap<String, Object> mAppliedRewardIds;
    private String mContentId;

    public Competition()
    {

    }

    /**
     * A null map gives an object with every field at its default. No store access happens in that
     * case.
     */
    public Competition(HashMap<String, Object> paramsMap)
    {
        if(paramsMap == null)
            return;

        load(paramsMap);
    }

    /**
     * Only keys that are present overwrite fields, so a later load with a partial map keeps
     * earlier values. The map must not be null. Besides filling fields, this writes to the shared
     * counter store.
     */
    public void load(HashMap<String, Object> paramsMap)
    {
        // When both keys are present, "competitionId" wins over "id".
        if(paramsMap.containsKey("competitionId"))
            mCompetitionId = String.valueOf(paramsMap.get("competitionId"));
        else if(paramsMap.containsKey("id"))
            mCompetitionId = String.valueOf(paramsMap.get("id"));

        if(paramsMap.containsKey("active"))
        {
            // "active" may be stored either as a number or as a boolean
            mActive = AndroidHelpers.getIntValue(paramsMap.get("active")) == 1;
            // A number other than 1 falls through to the boolean read, so a value of true still
            // ends up true.
            if(!(mActive))
            {
                mActive = AndroidHelpers.getBooleanValue(paramsMap.get("active"));
            }
        }

        if(paramsMap.containsKey("startTime"))
            mStartTime = AndroidHelpers.getLongValue(paramsMap.get("startTime"));

        // Precedence is endTime, then ftime, then timeToEnd. Times are in epoch seconds. timeToEnd
        // is relative: at now = 1000 with timeToEnd = 300, mEndTime becomes 1300.
        if(paramsMap.containsKey("endTime"))
            mEndTime = AndroidHelpers.getLongValue(paramsMap.get("endTime"));
        else if(paramsMap.containsKey("ftime"))
            mEndTime = AndroidHelpers.getLongValue(paramsMap.get("ftime"));
        else if(paramsMap.containsKey("timeToEnd"))
            mEndTime = System.currentTimeMillis() / 1000 + AndroidHelpers.getLongValue(paramsMap.get("timeToEnd"));

        // "counter" is read first, so the reset to 0 is written under this map's counter name.
        if(paramsMap.containsKey("counter"))
            mCounter = String.valueOf(paramsMap.get("counter"));

        // If no end key was given, mEndTime keeps its old value. For a fresh object that is 0, so
        // the competition counts as ended and its counter is zeroed.
        if(mEndTime <= System.currentTimeMillis() / 1000)
        {
            mDefaultView = true;
            // Writes 0 to the store under the current key. The sync further down then reads back
            // that 0.
            setNewCounterValue(0);
        }
        else
        {
            mDefaultView = false;
        }

        // The field is a long but is read through getIntValue.
        if(paramsMap.containsKey("startValue"))
            mStartValue = AndroidHelpers.getIntValue(paramsMap.get("startValue"));

        if(paramsMap.containsKey("bonusMoney1"))
            mBonusMoney1 = AndroidHelpers.getIntValue(paramsMap.get("bonusMoney1"));

        if(paramsMap.containsKey("lastCounter"))
            mLastCounter = String.valueOf(paramsMap.get("lastCounter"));

        if(paramsMap.containsKey("npcIcon"))
            mNpcIcon = String.valueOf(paramsMap.get("npcIcon"));

        // If the value is not an ArrayList, this cast throws ClassCastException. Element types are
        // not checked. The list is kept by reference, not copied.
        if(paramsMap.containsKey("rewards"))
            mRewardsList = (ArrayList<HashMap<String, Object>>) paramsMap.get("rewards");

        if(paramsMap.containsKey("wonReward"))
            mWonReward = (HashMap<String, Object>) paramsMap.get("wonReward");

        if(paramsMap.containsKey("max_level"))
            mPlayerMaxLevel = AndroidHelpers.getIntValue(paramsMap.get("max_level"));

        if(paramsMap.containsKey("min_level"))
            mPlayerMinLevel = AndroidHelpers.getIntValue(paramsMap.get("min_level"));

        if(paramsMap.containsKey("initialLevel"))
            mInitialLevel = AndroidHelpers.getIntValue(paramsMap.get("initialLevel"));

        if(paramsMap.containsKey("texts"))
            mTexts = (HashMap<String, Object>) paramsMap.get("texts");

        if(paramsMap.containsKey("lastLeaders"))
            mLastLeaders = (ArrayList<HashMap<String,Object>>) paramsMap.get("lastLeaders");

        if(paramsMap.containsKey("icon"))
            mIcon = String.valueOf(paramsMap.get("icon"));

        if(paramsMap.containsKey("lastIcon"))
            mLastIcon = String.valueOf(paramsMap.get("lastIcon"));

        if(paramsMap.containsKey("tabIcon"))
            mTabIcon = String.valueOf(paramsMap.get("tabIcon"));

        if(paramsMap.containsKey("tab_id"))
            mTabId = String.valueOf(paramsMap.get("tab_id"));

        if(paramsMap.containsKey("competition_type"))
            mCompetitionType = String.valueOf(paramsMap.get("competition_type"));

        // Sets only the field; the counter store is left untouched.
        if(paramsMap.containsKey("current_value"))
            setCurrentCounterValue(AndroidHelpers.getLongValue(paramsMap.get("current_value")));

        // Reads the stored value for the key and writes it straight back, so mCounterNewValue
        // mirrors the store whatever the map held.
        setNewCounterValue(getDictCounterValue());

        if(paramsMap.containsKey("last_competition_id"))
            mLastCompetitionId = String.valueOf(paramsMap.get("last_competition_id"));

        // If both "lastCounter" and "last_counter" are present, this later key wins.
        if(paramsMap.containsKey("last_counter"))
            mLastCounter = String.valueOf(paramsMap.get("last_counter"));

        if(paramsMap.containsKey("content_id"))
            mContentId = String.valueOf(paramsMap.get("content_id"));
    }

    /**
     * Builds a map in the key names load reads. String and collection fields are left out when
     * null, while primitives are always written. "active" holds the raw flag, not isActive.
     * Collections are put by reference. "new_value" is written, but load does not read it back; it
     * takes that value from the store instead.
     */
    public HashMap<String, Object> dictionary()
    {
        HashMap<String, Object> tempDictionary = new HashMap<String, Object>();

        if(mCompetitionId != null)
            tempDictionary.put("competitionId", mCompetitionId);

        tempDictionary.put("active", mActive);
        tempDictionary.put("startTime", mStartTime);
        tempDictionary.put("endTime", mEndTime);

        if(mCounter != null)
            tempDictionary.put("counter", mCounter);

        tempDictionary.put("startValue", mStartValue);
        tempDictionary.put("bonusMoney1", mBonusMoney1);

        if(mLastCounter != null)
            tempDictionary.put("lastCounter", mLastCounter);

        if(mNpcIcon != null)
            tempDictionary.put("npcIcon", mNpcIcon);

        if(mRewardsList != null)
            tempDictionary.put("rewards", mRewardsList);

        if(mWonReward != null)
            tempDictionary.put("wonReward", mWonReward);

        tempDictionary.put("max_level", mPlayerMaxLevel);
        tempDictionary.put("min_level", mPlayerMinLevel);
        tempDictionary.put("initialLevel", mInitialLevel);

        if(mTexts != null)
            tempDictionary.put("texts", mTexts);

        if(mLastLeaders != null)
            tempDictionary.put("lastLeaders", mLastLeaders);

        if(mIcon != null)
            tempDictionary.put("icon", mIcon);

        if(mLastIcon != null)
            tempDictionary.put("lastIcon", mLastIcon);

        if(mTabIcon != null)
            tempDictionary.put("tabIcon", mTabIcon);

        if(mTabId != null)
            tempDictionary.put("tab_id", mTabId);

        if(mCompetitionType != null)
            tempDictionary.put("competition_type", mCompetitionType);

        tempDictionary.put("current_value", mCounterCurrentValue);
        tempDictionary.put("new_value", mCounterNewValue);

        if(mLastCompetitionId != null)
            tempDictionary.put("last_competition_id", mLastCompetitionId);

        if(mLastCounter != null)
            tempDictionary.put("last_counter", mLastCounter);

        if(mContentId != null)
            tempDictionary.put("content_id", mContentId);

        return tempDictionary;
    }

    public String getId()
    {
        return mCompetitionId;
    }

    /**
     * Changes only the field, not the store. The two differ until setNewCounterValue or
     * setDictCounterValue writes again.
     */
    public void incNewCounterValue(long value)
    {
        mCounterNewValue += value;
    }

    /**
     * Writes the store first, then the field, so both hold the same value afterwards.
     */
    public void setNewCounterValue(long value)
    {
        AchievementsLogic.sharedLogic().setValue(value, CompetitionsManager.makeCounter(mCompetitionId, mCounter));
        mCounterNewValue = value;
    }

    public long getNewCounterValue()
    {
        return mCounterNewValue;
    }

    public void setCurrentCounterValue(long value)
    {
        mCounterCurrentValue = value;
    }

    public long getCurrentCounterValue()
    {
        return mCounterCurrentValue;
    }

    /**
     * Uses the current id and counter name. If either changed after a write, this reads a
     * different entry.
     */
    public long getDictCounterValue()
    {
        return AchievementsLogic.sharedLogic().valueForCounter(CompetitionsManager.makeCounter(mCompetitionId, mCounter));
    }

    public void setDictCounterValue(long value)
    {
        AchievementsLogic.sharedLogic().setValue(value, CompetitionsManager.makeCounter(mCompetitionId, mCounter));
    }

    public String getCounter()
    {
        return mCounter;
    }

    public String getNpcIcon()
    {
        return mNpcIcon;
    }

    public String getTabIcon()
    {
        return mTabIcon;
    }

    public ArrayList<HashMap<String,Object>> getLastLeaders()
    {
        return mLastLeaders;
    }

    public String getLastCounter()
    {
        return mLastCounter;
    }

    public String getLastCompetitionId()
    {
        return mLastCompetitionId;
    }

    public HashMap<String, Object> getWonReward()
    {
        return mWonReward;
    }

    /**
     * After the end time, the default view makes this true even when mActive is false. The flag is
     * refreshed only by load and checkForDefaultView, not here.
     */
    public boolean isActive()
    {
        if(getDefaultView())
            return true;
        else
            return mActive;
    }

    public int getMinLevel()
    {
        return mPlayerMinLevel;
    }

    public int getMaxLevel()
    {
        return mPlayerMaxLevel;
    }

    public long getEndTime()
    {
        return mEndTime;
    }

    /**
     * Same time test as load, but it does not reset the stored counter.
     */
    public void checkForDefaultView()
    {
        if(mEndTime <= System.currentTimeMillis()/1000)
        {
            mDefaultView = true;
        }
        else
            mDefaultView = false;
    }

    public boolean getDefaultView()
    {
        return mDefaultView;
    }

    /**
     * Removes the stored entry only. mCounterNewValue and the other fields keep their values.
     */
    public void reset()
    {
        AchievementsLogic.sharedLogic().removeValue(CompetitionsManager.makeCounter(mCompetitionId, mCounter));
    }

    public ArrayList<HashMap<String, Object>> getTopRewards()
    {
        return mRewardsList;
    }

    /**
     * A position that matches no reward range gives -1 from getRewardIndex, so the result is null.
     */
    public HashMap<String, Object> getTopRewardForPosition(int position)
    {
        int index = getRewardIndex(position);

        if(index >= 0)
        {
            return mRewardsList.get(index);
        }
        else
            return null;
    }

    /**
     * Ranges are half-open: from start up to start + length, excluding the end. The first matching
     * entry in list order wins. An entry whose range is missing or of another type keeps 0..0,
     * which matches no position. This throws if mRewardsList was never loaded.
     */
    public int getRewardIndex(int position)
    {
        HashMap<String, Object> tempDictionary = new HashMap<String, Object>();

        for(HashMap<String, Object> obj : mRewardsList)
        {
            int startRange = 0;
            int endRange = 0;

            // "range" is either a map {start: length} or a string "{start,length}"
            Object range = obj.get("range");

            if(range instanceof HashMap)
            {
                HashMap<String, Object> dict = (HashMap<String, Object>) range;

                // The key is the start and the value is the length. If the map has several keys,
                // the last one iterated wins, and HashMap iteration order is unspecified.
                for(String key : dict.keySet())
                {
                    startRange = AndroidHelpers.getIntValue(key);
                    endRange = startRange + AndroidHelpers.getIntValue(dict.get(key));
                }
            }
            else if(range instanceof String)
            {
                // Braces are stripped and the rest split on commas. A string with no comma throws
                // ArrayIndexOutOfBoundsException below. Example: "{1,3}" gives start 1 and end 4,
                // covering positions 1, 2 and 3.
                String[] components = String.valueOf(range).replaceAll("\\{", "").replaceAll("\\}", "").split(",");
                startRange = AndroidHelpers.getIntValue(components[0]);
                endRange = startRange + AndroidHelpers.getIntValue(components[1]);
            }

            // Example: a map range {"4": 2} covers positions 4 and 5 but not 6.
            if(position >= startRange && position < endRange)
            {
                return mRewardsList.indexOf(obj);
            }
        }

        return -1;
    }

}
