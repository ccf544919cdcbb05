/*
 * Holds one competition's settings and progress, filled from a loosely typed map by loadFromMap
 * and written back by toMap. Progress lives in two places: the newValue field and an
 * AchievementManager counter keyed by CompetitionUtils.getCounterKey(competitionId, counter).
 * setNewValue writes both, while getStoredTime, storeTime and clearStoredTime touch only the
 * store, so competitionId and counter must be set before any of them. The finished flag compares
 * endTime, in epoch seconds, with the current clock.
 */
package com.garsanex.android.island.competition;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.AchievementManager;

import java.util.ArrayList;
import java.util.HashMap;

public class Competition {
    private String competitionId;
	private boolean active;
	private long startTime;
	private long endTime;
	private String counter;
	private long startValue;
	private long newValue;
	private long currentValue;
	private int bonusMoney;
	private String lastCounter;
	private String npcIcon;
	private ArrayList<HashMap<String, Object>> rewards;
	private HashMap<String, Object> wonReward;
	private int maxLevel;
	private int minLevel;
	private int initialLevel;
	private HashMap<String, Object> texts;
	private ArrayList<HashMap<String, Object>> lastLeaders;
	private String icon;
	private String lastIcon;
	private String tabIcon;
	private String tabId;
	private String competitionType;
	private String lastCompetitionId;
	private String contentId;
	private boolean isFinished;
	
	public Competition() {
	}
	
	public Competition(HashMap<String, Object> data) {
		if (data != null)
			loadFromMap(data);
	}
	
	public void loadFromMap(HashMap<String, Object> data) {
        // The "competitionId" key wins over "id"; if neither is present, a value from an earlier
        // load is kept.
        if (data.containsKey("competitionId"))
            competitionId = String.valueOf(data.get("competitionId"));
        else if (data.containsKey("id"))
            competitionId = String.valueOf(data.get("id"));
		if (data.containsKey("active")) {
			// A numeric 1 means active; when that check fails, CommonUtils.toBoolean gets a second
			// chance to read the same value.
			active = CommonUtils.toInt(data.get("active")) == 1;
            if (!active)
                active = CommonUtils.toBoolean(data.get("active"));
        }
		if (data.containsKey("startTime"))
			this.startTime = CommonUtils.toLong(data.get("startTime"));
		// End time comes from "endTime", then "ftime", then "timeToEnd", and only the first key
		// present is used.
		if (data.containsKey("endTime"))
			this.endTime = CommonUtils.toLong(data.get("endTime"));
        else if (data.containsKey("ftime"))
            this.endTime = CommonUtils.toLong(data.get("ftime"));
        else if (data.containsKey("timeToEnd")) {
            // timeToEnd is relative seconds, e.g. now 1000 and timeToEnd 3600 give endTime 4600.
            this.endTime = System.currentTimeMillis() / 1000 + CommonUtils.toLong(data.get("timeToEnd"));
        }
		if (data.containsKey("counter"))
			this.counter = String.valueOf(data.get("counter"));
        // Runs after all three end-time sources and the counter are read, so the finished flag
        // reflects whichever one won and the reset to 0 is stored under this map's counter. An
        // absent end time stays 0 and counts as finished.
        if (endTime <= System.currentTimeMillis() / 1000) {
            isFinished = true;
            setNewValue(0L);
        } else
            isFinished = false;
		// Read through toInt, so the value is taken as an int before it is widened into the long
		// field.
		if (data.containsKey("startValue"))
			this.startValue = CommonUtils.toInt(data.get("startValue"));
		// The map key "bonusMoney1" feeds bonusMoney, and toMap writes it back under the same key.
		if (data.containsKey("bonusMoney1"))
			this.bonusMoney = CommonUtils.toInt(data.get("bonusMoney1"));
		// Both "lastCounter" and "last_counter" fill this field; the later read of "last_counter"
		// overrides this one when both are present.
		if (data.containsKey("lastCounter"))
			this.lastCounter = String.valueOf(data.get("lastCounter"));
		if (data.containsKey("npcIcon"))
			this.npcIcon = String.valueOf(data.get("npcIcon"));
		if (data.containsKey("rewards"))
            this.rewards = (ArrayList<HashMap<String, Object>>) data.get("rewards");
		if (data.containsKey("wonReward"))
			this.wonReward = (HashMap<String, Object>) data.get("wonReward");
		if (data.containsKey("max_level"))
			this.maxLevel = CommonUtils.toInt(data.get("max_level"));
		if (data.containsKey("min_level"))
			this.minLevel = CommonUtils.toInt(data.get("min_level"));
		if (data.containsKey("initialLevel"))
			this.initialLevel = CommonUtils.toInt(data.get("initialLevel"));
		if (data.containsKey("texts"))
			this.texts = (HashMap<String, Object>) data.get("texts");
		if (data.containsKey("lastLeaders"))
			this.lastLeaders = (ArrayList<HashMap<String, Object>>) data.get("lastLeaders");
		if (data.containsKey("icon"))
			this.icon = String.valueOf(data.get("icon"));
		if (data.containsKey("lastIcon"))
			this.lastIcon = String.valueOf(data.get("lastIcon"));
		if (data.containsKey("tabIcon"))
			this.tabIcon = String.valueOf(data.get("tabIcon"));
		if(data.containsKey("tab_id")){
			this.tabId = String.valueOf(data.get("tab_id"));
		}
		if(data.containsKey("competition_type")){
			this.competitionType = String.valueOf(data.get("competition_type"));
		}
		if (data.containsKey("current_value"))
			this.setCurrentValue(CommonUtils.toLong(data.get("current_value")));
		// newValue is always reloaded from the store, so a "new_value" key in the map is ignored;
		// for a finished competition this reads back the 0 just stored. The store is then
		// rewritten with the same value.
		this.setNewValue(getStoredTime());
		if (data.containsKey("last_competition_id"))
			this.lastCompetitionId = String.valueOf(data.get("last_competition_id"));
		if (data.containsKey("last_counter"))
			this.lastCounter = String.valueOf(data.get("last_counter"));
        if (data.containsKey("content_id"))
            this.contentId = String.valueOf(data.get("content_id"));
	}
	
	public HashMap<String, Object> toMap() {
		// Null object fields are left out while primitives are always written, and lists and maps
		// go in by reference. The keys mirror loadFromMap, except that "new_value" is written but
		// never read back.
		HashMap<String, Object> res = new HashMap<String, Object>();
		if (competitionId != null)
            res.put("competitionId", competitionId);
        res.put("active", active);
        res.put("startTime", startTime);
        res.put("endTime", endTime);
        if (counter != null)
            res.put("counter", counter);
        res.put("startValue", startValue);
        res.put("bonusMoney1", bonusMoney);
        if (lastCounter != null)
            res.put("lastCounter", lastCounter);
        if (npcIcon != null)
            res.put("npcIcon", npcIcon);
        if (rewards != null)
            res.put("rewards", rewards);
        if (wonReward != null)
            res.put("wonReward", wonReward);
        res.put("max_level", maxLevel);
        res.put("min_level", minLevel);
        res.put("initialLevel", initialLevel);
        if (texts != null)
            res.put("texts", texts);
        if (lastLeaders != null)
            res.put("lastLeaders", lastLeaders);
        if (icon != null)
            res.put("icon", icon);
        if (lastIcon != null)
            res.put("lastIcon", lastIcon);
        if (tabIcon != null)
            res.put("tabIcon", tabIcon);
        if (tabId != null)
        	res.put("tab_id", tabId);
        if (competitionType != null)
        	res.put("competition_type", competitionType);
        res.put("current_value", currentValue);
        res.put("new_value", newValue);
        if (lastCompetitionId != null)
            res.put("last_competition_id", lastCompetitionId);
        if (lastCounter != null)
            res.put("last_counter", lastCounter);
        if (contentId != null)
            res.put("content_id", contentId);
		return res;
	}

    public String getCompetitionId() {
        return competitionId;
    }

	public void addNewValue(long amount) {
		// Changes only the field; the stored counter keeps its old value until storeTime or
		// setNewValue writes it.
		newValue += amount;
	}

	public void setNewValue(long val) {
		// The store is written before the field, under the key built from the current
		// competitionId and counter.
		AchievementManager.getInstance().setCounter(val, CompetitionUtils.getCounterKey(competitionId, counter));
		newValue = val;
	}

	public long getNewValue() {
		return newValue;
	}

	public void setCurrentValue(long val) {
		currentValue = val;
	}

	public long getCurrentValue() {
		return currentValue;
	}

	public long getStoredTime() {
		// Reads only the store and may differ from newValue after addNewValue.
		return AchievementManager.getInstance().getCounter(CompetitionUtils.getCounterKey(competitionId, counter));
	}

	public void storeTime(long value) {
		AchievementManager.getInstance().setCounter(value, CompetitionUtils.getCounterKey(competitionId, counter));
	}

	
	public String getCounter() {
		return counter;
	}

	public String getNpcIcon() {
		return npcIcon;
	}

    public String getTabIcon() {
		return tabIcon;
	}

	public ArrayList<HashMap<String, Object>> getLastLeaders() {
		return lastLeaders;
	}
	
	public String getLastCounter() {
		return lastCounter;
	}
	
	public String getLastCompetitionId() {
		return lastCompetitionId;
	}

	public HashMap<String, Object> getWonReward() {
		return wonReward;
	}
	
	public int getMinLevel() {
		return minLevel;
	}

	
	public int getMaxLevel() {
		return maxLevel;
	}
	
	public long getEndTime() {
		return endTime;
	}

    /**
     * Uses the same rule as loadFromMap but does not reset the counter; an endTime of 0 counts as
     * finished.
     */
    public void updateFinished() {
        if (endTime <= System.currentTimeMillis() / 1000)
            isFinished = true;
        else
            isFinished = false;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void clearStoredTime() {
		// Removes only the stored entry; the newValue field keeps its value.
		AchievementManager.getInstance().removeCounter(CompetitionUtils.getCounterKey(competitionId, counter));
	}
    
    public ArrayList<HashMap<String, Object>> getRewards() {
    	return rewards;
    }

    // Returns the index of the reward whose range [start, start + length) contains value, or -1.
    public int findRewardIndex(int value) {
        HashMap<String, Object> buff = new HashMap<String, Object>();
        // Requires rewards to be loaded, and checks rewards in list order, returning the first
        // whose range matches.
        for (HashMap<String, Object> reward : rewards) {
            int start = 0;
            int end = 0;
            Object rangeObject = reward.get("range");
            // Map form is {start: length}, e.g. {"10": 5} gives start 10 and end 15, matching
            // values 10 to 14. With several entries only the last one iterated survives.
            if (rangeObject instanceof HashMap<?, ?>) {
                HashMap<?, ?> range = (HashMap<?, ?>) rangeObject;
                start = 0;
                end = 0;
                for (Object key : range.keySet()) {
                    start = CommonUtils.toInt(key);
                    end = start + CommonUtils.toInt(range.get(key));
                }
            } else if (rangeObject instanceof String) {
                // String form "{10,5}" loses its braces and splits into start 10 and length 5; it
                // needs at least two comma-separated parts.
                String strRange = String.valueOf(rangeObject);
                strRange = strRange.replaceAll("\\{", "").replaceAll("\\}", "");
                String[] splittedRange = strRange.split(",");
                start = CommonUtils.toInt(splittedRange[0]);
                end = start + CommonUtils.toInt(splittedRange[1]);
            }
            // A missing or other-typed range leaves start and end at 0, an empty range that never
            // matches.
            if (value >= start && value < end)
                return rewards.indexOf(reward);
        }
        return -1;
    }
}
