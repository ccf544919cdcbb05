/*
 * Tracks which timed buffs are active, keyed by buff name, and which buff types have finished and
 * still need an admin note. Each buff's settings come from the global config's "buffs" map: its
 * type, duration, bonuses, level and cost. Adding, expiring or loading a buff applies or removes
 * its bonuses through the bonuses service and posts notifications. update() must be called
 * periodically, because expiry is found only by comparing stored "timeEnd" seconds with the clock.
 * save() and load() move both collections to and from a plain map.
 */
package com.garsanex.android.island;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BuffsManager {
    /**
     * Active buffs: buff name maps to an info map holding "timeEnd" and "startTime" in epoch
     * seconds, plus the buff's "type".
     */
    private HashMap<String, Object> mBuffs = new HashMap<String, Object>();
    /**
     * Types whose flagged buff has ended, kept until cleared, so the admin completion notice can
     * list them.
     */
    private HashSet<String> mBuffComplete = new HashSet<String>();
    /**
     * Set whenever energy or staff use exceeds capacity; read and reset by callers through the
     * accessors.
     */
    private boolean mDeBuffAlertOn = false;

    /**
     * When the game finishes loading, the debuff alert window is shown.
     */
    private NotificationObserver mNotifyGameLoaded = new NotificationObserver("NotifyGameLoaded") {
        @Override
        public void onMessage(Object sender, Object param) {
            WindowUtils.showDeBuffAlert();
        }
    };

    public BuffsManager() {
        NotificationCenter.defaultCenter().addObserver(mNotifyGameLoaded);
    }

    /**
     * Returns the live collections, not copies, so later changes to this manager also show up in
     * the returned map.
     */
    public HashMap<String, Object> save() {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("currentBuffs", mBuffs);
        res.put("completeBuffs", mBuffComplete);
        return res;
    }

    /**
     * Returns 0 when the buff is not active.
     */
    public long getTimeEnd(String name) {
        HashMap<String, Object> map = (HashMap<String, Object>) mBuffs.get(name);
        if (map != null) {
            Object value = map.get("timeEnd");
            return AndroidHelpers.getLongValue(value);
        }
        return 0;
    }

    /**
     * Active saved buffs are kept and their bonuses are applied again with the original start
     * time. Expired ones are dropped and their bonus parameters are rechecked, so the game state
     * catches up with time that passed while it was not running.
     */
    public void load(HashMap<String, Object> dict) {

        if (dict != null) {
            HashMap<String, Object> currentBuffs = (HashMap<String, Object>) dict.get("currentBuffs");
            Set<String> allKeys = currentBuffs.keySet();

            HashMap<String, Object> stillActive = new HashMap<String, Object>();
            HashMap<String, Object> outdated = new HashMap<String, Object>();

            if (allKeys != null) {
                for (String key : allKeys) {
                    HashMap<String, Object> info = (HashMap<String, Object>) currentBuffs.get(key);
                    long timeEnd = AndroidHelpers.getLongValue(info.get("timeEnd"));
                    long startTime = AndroidHelpers.getLongValue(info.get("startTime"));
                    // Seconds, to match how addBuffs stores "timeEnd" and "startTime"; e.g. a
                    // saved timeEnd of 5000 with now at 4999 keeps the buff.
                    long now = System.currentTimeMillis() / 1000;

                    if (timeEnd > now) {
                        stillActive.put(key, info);
                        ArrayList<Object> array = getBonusesForBuff(key);
                        ServiceLocator.getBonuses().applyBuffs(array, startTime);
                    } else {
                        outdated.put(key, info);
                    }
                }

                mBuffs = stillActive;

                // The completed set is restored before the expired loop below adds to it; in the
                // other order the loaded set would overwrite those additions. A saved set may come
                // back as a HashSet or an ArrayList, and any other value leaves the current set as
                // it was.
                try {
                    Object buffCompleteArray = dict.get("completeBuffs");
                    if (buffCompleteArray instanceof HashSet) {
                        mBuffComplete = (HashSet<String>) dict.get("completeBuffs");
                    } else if (buffCompleteArray instanceof ArrayList) {
                        mBuffComplete = new HashSet<String>((ArrayList<String>) buffCompleteArray);
                    }
                } catch (Exception e) {
                    Log.e("cast", "Exception in loading complete buff from save");
                    mBuffComplete = new HashSet<String>();
                }

                Set<String> expiredKeys = outdated.keySet();


                if (expiredKeys != null) {
                    for (String key : expiredKeys) {
                        // Only buffs whose config sets "add_annotation_to_admin" mark their type
                        // as completed.
                        if (needAddAdminAnnotation(key)) {
                            String currParam = BuffsManager.getTypeForBuff(key);
                            mBuffComplete.add(currParam);
                        }
                        ArrayList<Object> array = getBonusesForBuff(key);
                        for (int i = 0; i < array.size(); i++) {
                            String name = (String) array.get(i);
                            // Each bonus name is turned into its parameter so the bonuses service
                            // can recheck that parameter now that the buff is gone.
                            String paramName = ServiceLocator.getBonuses().paramForBonus(name);
                            ServiceLocator.getBonuses().checkAfterBuff(paramName);
                        }
                    }
                }
            }
        } else {
            // A null save starts with no active and no completed buffs.
            mBuffs = new HashMap<String, Object>();
            mBuffComplete = new HashSet<String>();
        }


        if (isDeBuffEnable()) setDeBuffAlertOn(true);

    }

    public boolean isDeBuffAlertOn() {
        return mDeBuffAlertOn;
    }

    public void setDeBuffAlertOn(boolean value) {
        mDeBuffAlertOn = value;
    }

    public void reset() {
        mBuffs.clear();
        mBuffComplete.clear();
    }

    public HashMap<String, Object> getBuffs() {
        return mBuffs;
    }

    public void addBuffs(String name) {
        addBuffs(name,true);
    }

    /**
     * Only one buff per type stays active: any active buff of the same type is removed first, with
     * its bonuses, before the new one is stored. With showNotify false, those removals post no
     * admin completion notice.
     */
    public void addBuffs(String name,boolean showNotify) {
        String currentType = getTypeForBuff(name);
        Set<String> allKeys = mBuffs.keySet();
        ArrayList<String> allBuffsToRemove = new ArrayList<String>();
        long timeStart = System.currentTimeMillis() / 1000;
        // Matches are gathered first and removed after the loop, because removing from mBuffs
        // while iterating its key set would throw.
        for (String key : allKeys) {
            String keyType = (String) ( (HashMap<String, Object>) mBuffs.get(key)).get("type");
            if (keyType.equals(currentType)) {
                allBuffsToRemove.add(key);
            }
        }

        removeBuffs(allBuffsToRemove,showNotify);
        // Restarting a type clears its completed mark, including one the removal above may have
        // just added.
        mBuffComplete.remove(currentType);

        long time = getTimeForBuff(name);

        HashMap<String, Object> info = new HashMap<String, Object>();
        // Ends after the config duration in seconds; e.g. time 3600 added at now 1000 gives
        // timeEnd 4600.
        info.put("timeEnd", time + System.currentTimeMillis() / 1000);
        info.put("type", currentType);
        info.put("startTime", timeStart);

        mBuffs.put(name, info);


        ArrayList<Object> array = getBonusesForBuff(name);
        ServiceLocator.getBonuses().applyBuffs(array, timeStart);
        LogManager.instance().logEvent("buff_apply", "itemId", name);

        // The notification carries the buff type, not the buff name.
        NotificationCenter.defaultCenter().postNotification("NotifyBuffChanged", null, currentType);
    }

    /**
     * Shortens the remaining wait of each building in state 3 by the "global_profit" buff
     * percentage of its state time. For example, stateTime 600 and value 25 pass -150 to
     * reduceRestStateTime. A negative buff value is clamped to 0, which passes -0.0.
     */
    public void updateBuildings() {
        int globalProfitValue = ServiceLocator.getBonuses().valueForBuffParam("global_profit", "mult");
        globalProfitValue = Math.max(0, globalProfitValue);

        for (Building building : ServiceLocator.getGameService().getCurrentMap().allBuildings()) {
            // state 3: building is waiting for its profit
            if (building.isBuilding() && building.state() == 3) {
                double reduceValue = -(building.stateTime() * globalProfitValue / 100.0);
                building.reduceRestStateTime(reduceValue);
                building.update();
            }
        }
    }

    public void removeBuffs(ArrayList<String> names) {
        removeBuffs(names, true);
    }

    public void removeBuffs(ArrayList<String> names, boolean showNotify) {
        if (names != null && names.size() > 0) {
            for (String key : names) {
                removeBuffs(key, showNotify);
            }
        }
    }

    public void removeBuffs(String name) {
        removeBuffs(name, true);
    }

    /**
     * Removes the buff and its bonuses, then re-evaluates the debuff alert. NotifyBuffComplete is
     * always posted with the name, even for a name that was not active. The admin notice is posted
     * only when showNotify is true and the config flags the buff.
     */
    public void removeBuffs(String name, boolean showNotify) {
        if (name == null) {
            return;
        }

        mBuffs.remove(name);

        ArrayList<Object> array = getBonusesForBuff(name);
        ServiceLocator.getBonuses().removeBuffs(array);

        if (showNotify && needAddAdminAnnotation(name)) {
            String currParam = BuffsManager.getTypeForBuff(name);
            mBuffComplete.add(currParam);

            NotificationCenter.defaultCenter().postNotification("NotifyAdminBuffComplete", null, mBuffComplete);
        }

        if (isDeBuffEnable()) setDeBuffAlertOn(true);

        NotificationCenter.defaultCenter().postNotification("NotifyBuffComplete", null, name);
    }

    /**
     * Returns the name of the first active buff of the given type in map iteration order, or "" if
     * none. Entries without a "type" are skipped.
     */
    public String isBuffWithSameTypeInActive(String type) {
        Set<String> set = mBuffs.keySet();
        for (String key : set) {
            String itemType;
            HashMap<String, Object> item = (HashMap<String, Object>) mBuffs.get(key);
            if (item.containsKey("type")) {
                itemType = (String) item.get("type");
                if (type.equals(itemType)) {
                    return key;
                }
            }
        }

        return "";
    }

    /**
     * Returns the config's own inner maps for every buff of the given type, keyed by buff name; an
     * unknown type gives an empty map.
     */
    static public HashMap<String, Object> getBuffsConfigByType(String type) {
        HashMap<String, Object> dict = (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("buffs");
        HashMap<String, Object> res = new HashMap<String, Object>();

        Set<String> set = dict.keySet();
        for (String key : set) {
            String itemType = "";
            HashMap<String, Object> item = (HashMap<String, Object>) dict.get(key);
            if (item.containsKey("type")) {
                itemType = (String) item.get("type");
                if (type.equals(itemType)) {
                    res.put(key, item);
                }
            }
        }

        return res;
    }


    /**
     * Each buff of the type becomes a one-entry map of name to config info, sorted by ascending
     * "level".
     */
    static public ArrayList<Object> getBuffsArrayNameForParam(String param) {
        HashMap<String, Object> buffsConfig = getBuffsConfigByType(param);
        final ArrayList<Object> res = new ArrayList<Object>();
        Set<String> set = buffsConfig.keySet();
        for (String key : set) {
            HashMap<String, Object> info = (HashMap<String, Object>) buffsConfig.get(key);
            HashMap<String, Object> d = new HashMap<String, Object>();
            d.put(key, info);
            res.add(d);
        }

        Collections.sort(res, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                String key1 = (String) ((HashMap<String, Object>) o1).keySet().toArray()[0];
                String key2 = (String) ((HashMap<String, Object>) o2).keySet().toArray()[0];

                HashMap<String, Object> info1 = (HashMap<String, Object>) ((HashMap<String, Object>) o1).get(key1);
                HashMap<String, Object> info2 = (HashMap<String, Object>) ((HashMap<String, Object>) o2).get(key2);
                int value1 = AndroidHelpers.getIntValue(info1.get("level"));
                int value2 = AndroidHelpers.getIntValue(info2.get("level"));

                // A missing or zero level sorts as level 1, so it ties with level 1 buffs; equal
                // levels keep the HashMap's iteration order, since the sort is stable.
                if (value1 == 0) {
                    ++value1;
                }
                if (value2 == 0) {
                    ++value2;
                }
                if (value1 != value2) {
                    return value1 - value2;
                }

                return 0;
            }
        });
        return res;
    }

    /**
     * Returns the config's own bonuses list, not a copy, except that the week filter below returns
     * a new single-entry list.
     */
    static public ArrayList<Object> getBonusesForBuff(String name) {
        ArrayList<Object> res = new ArrayList<Object>();

        HashMap<String, Object> dict = (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("buffs");
        if (dict.containsKey(name)) {
            HashMap<String, Object> info = (HashMap<String, Object>) dict.get(name);
            if (info.containsKey("bonuses")) {
                res = (ArrayList<Object>) info.get("bonuses");
            }

            // For week-dependent buffs, if the list holds the bonus for the current week (marathon
            // week index plus one; e.g. index 0 looks for "increase_profit_on_week_1"), only that
            // bonus is returned. Otherwise the full list is returned.
            if (info.containsKey("isBonusDependsOnWeek")) {
                boolean isHasBonuses = res != null;
                isHasBonuses = isHasBonuses & res.size() > 0;
                if (isHasBonuses) {
                    String aBonusName = "increase_profit_on_week_" + (ServiceLocator.getGameService().getMarathonWeek() + 1);
                    if (res.contains(aBonusName)) {
                        res = new ArrayList<Object>();
                        res.add(aBonusName);
                    }
                }
            }
        }

        return res;
    }


    /**
     * Builds HTML text with one indented line per string bonus, using its localized "<bonus>_desc"
     * text filled with the bonus value.
     */
    public String getBuffDesc(String name) {
        ArrayList<Object> array = getBonusesForBuff(name);
        String res = "";
        if (array != null && array.size() > 0) {
            for (Object item : array) {
                if (item instanceof String) {
                    String bonusName = (String) item;
                    String costr = bonusName + "_desc";
                    String desc = Game.getStringById(costr);
                    try {
                        int value = ServiceLocator.getBonuses().valueForBonus(bonusName);
                        // If formatting fails, the unformatted description is kept; empty
                        // descriptions are left out.
                        desc = String.format(desc, value);
                    } catch (Exception e) {
                    }

                    if (desc.length() > 0) {
                        res += "&nbsp&nbsp&nbsp- ";
                        res += desc;
                        res += "<br/>";
                    }
                }
            }
        }
        return res;
    }


    /**
     * Duration in seconds from the buff's "time" setting; 0 for unknown buffs or those without a
     * time.
     */
    public long getTimeForBuff(String name) {
        HashMap<String, Object> dict = (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("buffs");
        if (dict.containsKey(name)) {
            HashMap<String, Object> info = (HashMap<String, Object>) dict.get(name);
            if (info.containsKey("time")) {
                return AndroidHelpers.getLongValue(info.get("time"));
            }
        }
        return 0;
    }

    static public boolean needAddAdminAnnotation(String name) {
        HashMap<String, Object> dict = (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("buffs");
        if (dict.containsKey(name)) {
            HashMap<String, Object> info = (HashMap<String, Object>) dict.get(name);
            if (info.containsKey("add_annotation_to_admin")) {
                return AndroidHelpers.getBooleanValue(info.get("add_annotation_to_admin"));
            }
        }
        return false;
    }


    static public String getTypeForBuff(String name) {
        HashMap<String, Object> dict = (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("buffs");

        if (dict.containsKey(name)) {
            HashMap<String, Object> info = (HashMap<String, Object>) dict.get(name);

            if (info.containsKey("type")) {
                return (String) info.get("type");
            }
        }

        return "";
    }

    /**
     * "money2" wins when a buff lists both currencies; unknown buffs and buffs with neither
     * default to "money1".
     */
    public String getMoneyType(String name) {
        HashMap<String, Object> dict = (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("buffs");
        if (dict.containsKey(name)) {
            HashMap<String, Object> info = (HashMap<String, Object>) dict.get(name);
            if (info.containsKey("money2")) {
                return "money2";
            }
            if (info.containsKey("money1")) {
                return "money1";
            }
        }
        return "money1";
    }

    /**
     * The base price comes from the "buffCost" table indexed by player level, clamped to the
     * table. For example, level 12 with 10 entries reads the last entry, and level 0 reads the
     * first. A buff's own "money2" price replaces it, and unknown buffs cost 0.
     */
    public int getMoneyForBuff(String name) {

        int res = 0;

        HashMap<String, Object> dict = (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("buffs");
        int level = ServiceLocator.getProfileState().getLevel();
        ArrayList<Object> buffCost = (ArrayList<Object>) ServiceLocator.getGlobalConfig().get("buffCost");
        if (level > buffCost.size()) level = buffCost.size();
        if (level <= 0) level = 1;
        res = AndroidHelpers.getIntValue(buffCost.get(level - 1));

        if (dict.containsKey(name)) {
            HashMap<String, Object> info = (HashMap<String, Object>) dict.get(name);
            if (info.containsKey("money2")) {
                res = AndroidHelpers.getIntValue(info.get("money2"));
            }
        } else {
            res = 0;
        }

        return res;
    }

    /**
     * Returns the config map itself for a known buff, or a new empty map for an unknown one.
     */
    static public HashMap<String, Object> getInfoForBuff(String name) {

        HashMap<String, Object> dict = (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("buffs");
        HashMap<String, Object> info = new HashMap<String, Object>();
        if (dict.containsKey(name)) {
            info = (HashMap<String, Object>) dict.get(name);
        }

        return info;
    }


    /**
     * Collects expired buffs first and then removes them through the notifying path, so each
     * expiry posts its completion notifications.
     */
    public void update() {
        Set<String> allKeys = mBuffs.keySet();

        ArrayList<String> allBuffsToRemove = new ArrayList<String>();

        for (String key : allKeys) {
            HashMap<String, Object> info = (HashMap<String, Object>) mBuffs.get(key);
            long timeEnd = AndroidHelpers.getLongValue(info.get("timeEnd"));
            // A buff expires at its end second: timeEnd 4600 is removed once now reaches 4600.
            if (timeEnd <= System.currentTimeMillis() / 1000) {
                allBuffsToRemove.add(key);
            }

        }

        if (allBuffsToRemove.size() > 0) {
            removeBuffs(allBuffsToRemove);
        }
    }

    public ConcurrentHashMap<String, Object> rehashBuffInfo() {
        return rehashBuffInfo(null);

    }

    /**
     * Builds a snapshot keyed by buff type, each holding the active buff's name, end time and
     * config level. A null checkType includes every type. If two active buffs ever shared a type,
     * the later one in iteration order would replace the earlier.
     */
    public ConcurrentHashMap<String, Object> rehashBuffInfo(String checkType) {
        HashMap<String, Object> buffs = (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("buffs");
        ConcurrentHashMap<String, Object> buffsRes = new ConcurrentHashMap<String, Object>();
        synchronized (mBuffs) {
            Set<String> set = mBuffs.keySet();
            for (String name : set) {

                HashMap<String, Object> info = (HashMap<String, Object>) mBuffs.get(name);

                String buffType = (String) info.get("type");
                if (checkType == null || (checkType != null && checkType.equals(buffType))) {
                    HashMap<String, Object> buff = (HashMap<String, Object>) buffs.get(name);
                    long timeEnd = AndroidHelpers.getLongValue(info.get("timeEnd"));
                    int level = AndroidHelpers.getIntValue(buff.get("level"));

                    ConcurrentHashMap<String, Object> buffInfo = new ConcurrentHashMap<String, Object>();
                    buffInfo.put("name", name);
                    buffInfo.put("timeEnd", timeEnd);
                    buffInfo.put("level", level);

                    buffsRes.put(buffType, buffInfo);
                }
            }
        }
        return buffsRes;
    }

    /**
     * True when used energy or used staff exceeds its total; usage equal to capacity is not a
     * debuff, e.g. 10 used of 10.
     */
    public boolean isDeBuffEnable() {
        long accommodationEnergy = ServiceLocator.getMapState().getTotalEnergy();
        long usedEnergy = ServiceLocator.getMapState().getUsedEnergy();

        long accommodationStaff = ServiceLocator.getMapState().getTotalStaff();
        long usedStaff = ServiceLocator.getMapState().getUsedStaff();

        if (usedEnergy > accommodationEnergy || usedStaff > accommodationStaff) {
            return true;
        }
        return false;
    }

    public boolean isDeBuffEnergyEnable() {
        long accommodationEnergy = ServiceLocator.getMapState().getTotalEnergy();
        long usedEnergy = ServiceLocator.getMapState().getUsedEnergy();

        if (usedEnergy > accommodationEnergy) {
            return true;
        }
        return false;
    }

    public boolean isDeBuffStaffEnable() {
        long accommodationStaff = ServiceLocator.getMapState().getTotalStaff();
        long usedStaff = ServiceLocator.getMapState().getUsedStaff();

        if (usedStaff > accommodationStaff) {
            return true;
        }
        return false;
    }

    /**
     * Raw config strings, returned without parsing; null if the key is absent.
     */
    public static String deBuffExp() {
        return (String) ServiceLocator.getGlobalConfig().get("deBuffExp");
    }

    public static String deBuffCollectTime() {
        return (String) ServiceLocator.getGlobalConfig().get("deBuffCollectTime");
    }

    public HashSet<String> getBuffsComplete() {
        return mBuffComplete;
    }

    public void clearCompleteBuffList() {
        mBuffComplete.clear();
    }

    /**
     * Looks up by buff name, not by type.
     */
    public boolean isBuffActive (String buffData) {
        return mBuffs.containsKey(buffData);
    }
}
