/*
 * Tracks timed buffs for the player. Each active buff is stored by name with its type, start time
 * and end time in seconds. Its bonuses are pushed to the server store while it runs and removed
 * when it ends. Static lookups read buff definitions (type, duration, bonuses, cost, level, admin
 * flag) from the "buffs" settings map, and the instance methods use them to activate, expire or
 * restore buffs. Activating a buff replaces any running buff of the same type. Expired buffs leave
 * activeBuffs only through removeExpiredBuffs, loadState or an explicit removal. getState and
 * loadState round-trip both collections under "currentBuffs" and "completeBuffs".
 */
package com.garsanex.android.island;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BuffManager {
    /**
     * Buff name to a map holding "timeEnd" and "startTime" in seconds and "type"; activateBuff
     * keeps at most one entry per type.
     */
    private HashMap<String, Object> activeBuffs = new HashMap<String, Object>();
    /**
     * Types of admin-annotated buffs that ended; a type leaves the set again when a buff of that
     * type is activated.
     */
    private HashSet<String> completeBuffs = new HashSet<String>();
    private EventListener gameLoadedListener;

    /**
     * Set when either counter timer has moved on during a load or a removal; only setDirty clears
     * it.
     */
    private boolean dirty = false;

    /**
     * The returned map holds the live fields themselves, so later changes to this manager show
     * through it until it is serialized.
     */
    public HashMap<String, Object> getState()
    {
        HashMap <String, Object> res = new HashMap<String, Object>();
        res.put("currentBuffs", activeBuffs);
        res.put("completeBuffs", completeBuffs);

        return res;
    }

    /**
     * Gives 0 for a name that is not active, including one that has already expired but was not
     * yet removed.
     */
    public long getEndTime(String name)
    {
        long res = 0;
        HashMap<String, Object> buff = (HashMap<String, Object>)activeBuffs.get(name);
        if (buff != null)
            res = CommonUtils.toLong(buff.get("timeEnd"));

        return res;
    }

    /**
     * Rebuilds state from a saved map. Running buffs get their bonuses reapplied with their
     * original start time. Expired ones have their bonuses removed, and admin-annotated expired
     * ones mark their type complete. A null state resets both collections.
     */
    public void loadState(HashMap<String, Object> state)
    {
        if (state != null)
        {
            HashMap<String, Object> buffs = (HashMap<String, Object>)state.get("currentBuffs");
            Set<String> names = buffs.keySet();
            HashMap<String, Object> newActiveBuffs = new HashMap<String, Object>();
            HashMap<String, Object> oldBuffs = new HashMap<String, Object>();

            for(String name: names)
            {
                HashMap<String, Object> buff = (HashMap<String, Object>)buffs.get(name);
                long endTime = CommonUtils.toLong(buff.get("timeEnd"));
                long startTime = CommonUtils.toLong(buff.get("startTime"));

                // Strictly greater: a buff with timeEnd 1000 loaded at second 1000 counts as
                // expired.
                if (endTime > (System.currentTimeMillis()/1000))
                {
                    newActiveBuffs.put(name, buff);
                    ArrayList<Object> sb = getBuffBonuses(name);
                    // The saved start time is passed rather than now, so bonuses resume from when
                    // the buff began.
                    ServiceLocator.getServerStore().applyBonuses(sb, startTime);
				}
                else
                {
                    oldBuffs.put(name, buff);
                }
            }

            activeBuffs = newActiveBuffs;

            // completeBuffs is loaded before the expired buffs are handled, so the types added for
            // them below are not overwritten.
            try {
            	Object complb = state.get("completeBuffs");

                // The set may come back as a HashSet or as an ArrayList; with any other type the
                // previous completeBuffs stays in place.
                if (complb instanceof HashSet)
                    completeBuffs = (HashSet<String>) state.get("completeBuffs");
                else
                	if (complb instanceof ArrayList)
                		completeBuffs = new HashSet<String>((ArrayList<String>) complb);
            }
            catch (Exception e)
            {
                // A failed cast leaves an empty set rather than aborting the load.
                Log.e("cast", "Exception in loading complete buff from save");
                completeBuffs = new HashSet<String>();
            }

            Set<String> oldNames = oldBuffs.keySet();

            for(String name: oldNames)
            {
                if (isAdminAnnotated(name))
                {
                    completeBuffs.add(getBuffType(name));
                }

                ArrayList<Object> sb = getBuffBonuses(name);

                for (int k =0;k<sb.size();k++)
                {
                    String bonusName = (String) sb.get(k);
                    // Unlike removeBuff, each bonus name is mapped through getBonusKey and removed
                    // one by one.
                    bonusName = ServiceLocator.getServerStore().getBonusKey(bonusName);
                    ServiceLocator.getServerStore().removeBonus(bonusName);
                }
            }

        }
        else
        {
            activeBuffs = new HashMap<String, Object>();
            completeBuffs =  new HashSet<String>();
        }

        // Marks the state for saving if a counter timer advanced since its last recorded time.
        if (hasPendingUpdate())
            setDirty(true);
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void setDirty(boolean val)
    {
        dirty = val;
    }

    public void clear()
    {
        // The dirty flag is left as it is.
        activeBuffs.clear();
        completeBuffs.clear();
    }

    public HashMap<String, Object> getActiveBuffs()
    {
        return activeBuffs;
    }

    public void applyBuff(String name)
    {
        activateBuff(name, true);
    }

    /**
     * Activates name for its configured duration. Any running buff of the same type is removed
     * first, and the bonuses are applied from now. Listeners then get "NotifyBuffChanged" with the
     * type. An unknown name gets type "" and duration 0, so its timeEnd equals now and the next
     * removeExpiredBuffs drops it.
     */
    public void activateBuff(String name, boolean removeCompleteFlag)
    {

        String buffType = getBuffType(name);
        Set<String> names = activeBuffs.keySet();

        ArrayList<String> namesToRemove = new ArrayList<String>();

        long startTime = System.currentTimeMillis()/1000;

        // Matching keys are gathered first because removal changes activeBuffs, which must not
        // happen while its key set is being iterated.
        for(String key: names)
        {
            String sp = (String) ((HashMap<String, Object>)activeBuffs.get(key)).get("type");
            if (sp.equals(buffType))
            {
                namesToRemove.add(key);
            }
        }

        // With removeCompleteFlag set, a replaced admin-annotated buff records its type as
        // complete here.
        removeBuffsInternal(namesToRemove, removeCompleteFlag);

        // This runs after the removal so the new buff's type is not left marked complete by the
        // step above.
        completeBuffs.remove(buffType);

        long duration = getBuffDuration(name);

        HashMap<String, Object> buffData = new HashMap<String, Object>();
        // For example, a "time" of 3600 at second 1000 gives timeEnd 4600.
        buffData.put("timeEnd", duration + System.currentTimeMillis()/1000);
        buffData.put("type", buffType);
        buffData.put("startTime", startTime);

        activeBuffs.put(name, buffData);
        ArrayList<Object> sb = getBuffBonuses(name);

        ServiceLocator.getServerStore().applyBonuses(sb, startTime);

        EventLogger.getInstance().logEvent("buff_apply", "itemId", name);

        EventBus ebus = EventBus.getInstance();
        ebus.notifyListeners("NotifyBuffChanged", null, buffType);
    }

    public void removeBuffs(ArrayList<String> buffs)
    {
        removeBuffsInternal(buffs, true);
    }

    /**
     * Null or empty lists do nothing; each name goes through removeBuff with the same flag.
     */
    public void removeBuffsInternal(ArrayList<String> buffs, boolean removeCompleteFlag)
    {
        if ((buffs != null) && (buffs.size() > 0))
        {
            for (String name : buffs)
            {
                removeBuff(name, removeCompleteFlag);
            }
        }
    }

    /**
     * Removes the entry and its configured bonuses even if name was not active. Listeners always
     * get "NotifyBuffComplete" for a non-null name.
     */
    public void removeBuff(String name, boolean removeCompleteFlag)
    {
        if (name != null)
        {
            activeBuffs.remove(name);

            ArrayList<Object> sb = getBuffBonuses(name);

            ServiceLocator.getServerStore().removeBonuses(sb);

            // Only this path and the load of expired buffs add to completeBuffs; listeners receive
            // the live set itself.
            if (removeCompleteFlag)
            {
                if (isAdminAnnotated(name))
                {
                    String type = getBuffType(name);
                    completeBuffs.add(type);

                    EventBus ebus = EventBus.getInstance();
                    ebus.notifyListeners("NotifyAdminBuffComplete", null, completeBuffs);
                }
            }

            if (hasPendingUpdate())
                setDirty(true);

            EventBus ebus = EventBus.getInstance();
            ebus.notifyListeners("NotifyBuffComplete", null, name);
        }
    }

    /**
     * Returns the first active key whose type matches, in HashMap order, or "" when none matches.
     */
    public String getBuffIdByType(String type)
    {
        String buffId = "";

        for (String key : activeBuffs.keySet())
        {
            HashMap<String, Object> buff = (HashMap<String, Object>) activeBuffs.get(key);
            if (buff.containsKey("type"))
            {
                String v = (String) buff.get("type");
                if (type.equals(v))
                {
                    buffId = key;
                    break;
                }
            }
        }

        return buffId;
    }

    /**
     * Filters the settings, not the active buffs; definitions without a "type" key are never
     * included.
     */
    public static HashMap<String, Object> getBuffsOfType(String type)
    {
        HashMap<String, Object> buffs = (HashMap<String, Object>) ServiceLocator.getSettingsReader().getSetting("buffs");
        HashMap<String, Object> res = new HashMap<String, Object>();

        for (String key : buffs.keySet())
        {
            HashMap<String, Object> buff = (HashMap<String, Object>) buffs.get(key);
            if (buff.containsKey("type"))
            {
                String v = (String) buff.get("type");
                if (type.equals(v))
                    res.put(key, buff);
            }
        }

        return res;
    }

    /**
     * Each entry is wrapped in a one-key map so the sorted list keeps the buff name next to its
     * data.
     */
    public static ArrayList<Object> getSortedBuffsOfType(String type)
    {
        HashMap<String, Object> buffs = getBuffsOfType(type);
        ArrayList<Object> sorted = new ArrayList<Object>();

        for (String key : buffs.keySet())
        {
            HashMap<String, Object> buff = (HashMap<String, Object>) buffs.get(key);

            HashMap<String, Object> wrapper = new HashMap<String, Object>();
            wrapper.put(key, buff);

            sorted.add(wrapper);
        }

        // Collections.sort is stable, so buffs with equal effective level keep their HashMap
        // iteration order.
        Collections.sort(sorted, new Comparator<Object>() {
            // orders by level, a level of 0 counts as 1
            @Override
            public int compare(Object a, Object b)
            {
                HashMap<String, Object> aa = (HashMap<String, Object>) a;
                HashMap<String, Object> bb = (HashMap<String, Object>) b;
                Object[] aArr = aa.keySet().toArray();
                Object[] bArr = bb.keySet().toArray();
                String aStr = (String)(aArr[0]);
                String bStr = (String)(bArr[0]);
                int aL = CommonUtils.toInt(((HashMap<String, Object>) aa.get(aStr)).get("level"));
                int bL = CommonUtils.toInt(((HashMap<String, Object>) bb.get(bStr)).get("level"));

                if (aL == 0)
                    ++aL;

                if (bL == 0)
                    ++bL;

                // For example, levels 0 and 1 compare equal, and levels 3 and 1 give 2, which
                // places level 1 first.
                return (aL != bL) ? (aL - bL) : 0;
            }
        });

        return sorted;
    }

    /**
     * Returns the settings list itself rather than a copy, except that the week-dependent case
     * returns a new single-entry list. Unknown names give an empty list.
     */
    public static ArrayList<Object> getBuffBonuses(String name)
    {
        // Starts empty so a name missing from the settings, or one without "bonuses", returns an
        // empty list.
        ArrayList<Object> sb = new ArrayList<Object>();
        HashMap<String, Object> buffs = (HashMap<String, Object>) ServiceLocator.getSettingsReader().getSetting("buffs");

        if (buffs.containsKey(name))
        {
            HashMap<String, Object> buffData = (HashMap<String, Object>) buffs.get(name);
            if (buffData.containsKey("bonuses"))
            {
                sb = (ArrayList<Object>) buffData.get("bonuses");
            }

            if (buffData.containsKey("isBonusDependsOnWeek"))
            {
                if ((sb!=null) & (sb.size() > 0))
                {
                    // The week number is getEnergy() plus 1: a value of 2 selects
                    // "increase_profit_on_week_3", and the full list is kept if that entry is
                    // absent.
                    int curWeek = ServiceLocator.getGameController().getEnergy() + 1;
                    String bonus = "increase_profit_on_week_" + curWeek;
                    if (sb.contains(bonus))
                    {
                        sb = new ArrayList<Object>();
                        sb.add(bonus);
                    }
                }
            }
        }

        return sb;
    }

    /**
     * Builds an HTML fragment with one indented line per string bonus, taken from its localized
     * "<bonus>_desc" text.
     */
    public String getBuffDescription(String name)
    {
        String descr = "";

        ArrayList<Object> sb = getBuffBonuses(name);

        if ((sb != null) && (sb.size() > 0))
        {
            for (Object o : sb)
            {
                if (o instanceof String)
                {
                    String bonusName = (String) o;
                    String str = LocalizedStrings.get(bonusName + "_desc");
                    // If formatting with the bonus value throws, the unformatted localized text is
                    // used.
                    try {
                        str = String.format(str, ServiceLocator.getServerStore().getBonusValue(bonusName));
                    } catch (Exception e) {}
                    // Bonuses whose text is empty add no line.
                    if (str.length() > 0)
                        descr = descr + "&nbsp&nbsp&nbsp- " + str + "<br/>";
                }
            }
        }

        return descr;
    }

    /**
     * Seconds, since it is added to the epoch second in activateBuff; 0 when the name or its
     * "time" is missing.
     */
    public long getBuffDuration(String name)
    {
        long duration = 0;

        HashMap<String, Object> buffs = (HashMap<String, Object>) ServiceLocator.getSettingsReader().getSetting("buffs");

        if (buffs.containsKey(name))
        {
            HashMap<String, Object> buffData = (HashMap<String, Object>) buffs.get(name);
            if (buffData.containsKey("time"))
                duration = CommonUtils.toLong(buffData.get("time"));
        }

        return duration;
    }

    /**
     * False unless the definition has a truthy "add_annotation_to_admin".
     */
    public static boolean isAdminAnnotated(String name)
    {
        boolean res = false;
        HashMap<String, Object> buffs = (HashMap<String, Object>) ServiceLocator.getSettingsReader().getSetting("buffs");

        if (buffs.containsKey(name))
        {
            HashMap<String, Object> buffData = (HashMap<String, Object>) buffs.get(name);
            if (buffData.containsKey("add_annotation_to_admin"))
                res = CommonUtils.toBoolean(buffData.get("add_annotation_to_admin"));
        }

        return res;
    }

    /**
     * "" when the name or its "type" is missing; activateBuff then groups such buffs under the
     * empty type.
     */
    public static String getBuffType(String name)
    {
        String res = "";
        HashMap<String, Object> buffs = (HashMap<String, Object>) ServiceLocator.getSettingsReader().getSetting("buffs");

        if (buffs.containsKey(name))
        {
            HashMap<String, Object> buffData = (HashMap<String, Object>) buffs.get(name);
            if (buffData.containsKey("type"))
                res = (String) buffData.get("type");
        }

        return res;
    }

    /**
     * A "money2" key in the definition wins; anything else, including an unknown name, gives
     * "money1".
     */
    public String getBuffMoneyType(String name)
    {
        String res = "money1";
        HashMap<String, Object> buffs = (HashMap<String, Object>) ServiceLocator.getSettingsReader().getSetting("buffs");

        if (buffs.containsKey(name))
        {
            HashMap<String, Object> buffData = (HashMap<String, Object>) buffs.get(name);
            if (buffData.containsKey("money2"))
                res = "money2";
            else if (buffData.containsKey("money1"))
                res = "money1";
        }
        return res;
    }

    /**
     * Returns the definition's "money2" price if present, otherwise the "buffCost" entry for the
     * player's level. An unknown name gives 0.
     */
    public int getBuffCost(String name)
    {
        int res = 0;
        HashMap<String, Object> buffs = (HashMap<String, Object>) ServiceLocator.getSettingsReader().getSetting("buffs");
        int level = ServiceLocator.getUserProfile().getLevel();

        ArrayList<Object> buffCost = (ArrayList<Object>) ServiceLocator.getSettingsReader().getSetting("buffCost");
        // The level is clamped to 1..size and then made zero-based: level 12 with 10 entries reads
        // index 9, and level 0 reads index 0.
        if (level > buffCost.size()) level = buffCost.size();
        if (level <= 0) level = 1;
        level--;

        int basePrice = CommonUtils.toInt(buffCost.get(level));

        if (buffs.containsKey(name))
        {
            HashMap<String, Object> buffData = (HashMap<String, Object>) buffs.get(name);
            if (buffData.containsKey("money2"))
                res = CommonUtils.toInt(buffData.get("money2"));
            else
            {
            	res = basePrice;
            }

        }
        return res;
    }

    /**
     * Returns the settings map itself for a known name, or a new empty map otherwise.
     */
    public static HashMap<String, Object> getBuffConfig(String name)
    {
        HashMap<String, Object> buffs = (HashMap<String, Object>) (ServiceLocator.getSettingsReader().getSetting("buffs"));
        HashMap<String, Object> res = new HashMap<String, Object>();
        if (buffs.containsKey(name))
            res = (HashMap<String, Object>) buffs.get(name);

        return res;
    }

    /**
     * Every instance registers its own listener, which shows the default debuff alert on
     * "NotifyGameLoaded".
     */
    public BuffManager() {
        gameLoadedListener = new EventListener("NotifyGameLoaded")
        {
            @Override
            public void onEvent(Object sender, Object data) {
                WindowUtils.showDefaultDebuffAlert();
            }
        };

        EventBus.getInstance().addListener(gameLoadedListener);
    }

    /**
     * Buffs whose timeEnd is at or before the current second are removed with the complete flag
     * set, so admin-annotated ones are recorded as complete.
     */
    public void removeExpiredBuffs()
    {
        Set<String> names = activeBuffs.keySet();
        ArrayList<String> namesToRemove = new ArrayList<String>();

        for(String name: names)
        {
            HashMap<String, Object> buffData = (HashMap<String, Object>) activeBuffs.get(name);
            long curTime = System.currentTimeMillis()/1000;
            long endTime = CommonUtils.toLong(buffData.get("timeEnd"));

            if (endTime <= curTime)
                namesToRemove.add(name);
        }

        if ((namesToRemove != null) && (namesToRemove.size() > 0))
            removeBuffs(namesToRemove);
    }

    public ConcurrentHashMap<String, Object> getActiveBuffInfo()
    {
        return getActiveBuffInfoByType(null);
    }

    /**
     * Gives one info map per buff type, or only forType's when it is non-null, holding name,
     * timeEnd and the level from the settings.
     */
    public ConcurrentHashMap<String, Object> getActiveBuffInfoByType(String forType)
    {
        HashMap<String, Object> buffs = (HashMap<String, Object>) ServiceLocator.getSettingsReader().getSetting("buffs");
        ConcurrentHashMap<String, Object> res = new ConcurrentHashMap<String, Object>();

        // The lock is taken on the map object current at call time.
        synchronized (activeBuffs) {
            for (String buff : activeBuffs.keySet()) {
                HashMap<String, Object> buffData = (HashMap<String, Object>) activeBuffs.get(buff);
                String buffType = (String) buffData.get("type");

                if ((forType == null) || (forType.equals(buffType))) {
                    HashMap<String, Object> buffSetting = (HashMap<String, Object>) buffs.get(buff);
                    long endTime = CommonUtils.toLong(buffData.get("timeEnd"));
                    int buffLevel = CommonUtils.toInt(buffSetting.get("level"));

                    ConcurrentHashMap<String, Object> info = new ConcurrentHashMap<String, Object>();
                    info.put("name", buff);
                    info.put("timeEnd", Long.valueOf(endTime));
                    info.put("level", Integer.valueOf(buffLevel));

                    // Keyed by type, so if two active buffs share a type, the one iterated last is
                    // the one kept.
                    res.put(buffType, info);
                }
            }

            return res;
        }
    }

    public boolean hasPendingUpdate()
    {
        long curTimeOld = ServiceLocator.getCounter().getPrimaryLastTime();
        long curTimeNew = ServiceLocator.getCounter().getPrimaryCurrentTime();

        long curTime2Old = ServiceLocator.getCounter().getSecondaryLastTime();
        long curTime2New = ServiceLocator.getCounter().getSecondaryCurrentTime();

        // True when either counter's current time is past its last recorded time; the two methods
        // below test each side alone.
        return  (curTimeNew > curTimeOld) || (curTime2New > curTime2Old);
    }

    public boolean isPrimaryTimerDue()
    {
        long curTimeOld = ServiceLocator.getCounter().getPrimaryLastTime();
        long curTimeNew = ServiceLocator.getCounter().getPrimaryCurrentTime();

        return curTimeNew > curTimeOld;
    }

    public boolean isSecondaryTimerDue()
    {
        long curTime2Old = ServiceLocator.getCounter().getSecondaryLastTime();
        long curTime2New = ServiceLocator.getCounter().getSecondaryCurrentTime();

        return  curTime2New > curTime2Old;
    }

    public static String getDeBuffExpression()
    {
        return (String) ServiceLocator.getSettingsReader().getSetting("deBuffExp");
    }

    public static String getDeBuffCollectTime()
    {
        return (String) ServiceLocator.getSettingsReader().getSetting("deBuffCollectTime");
    }

    /**
     * Returns the live set; changes made by callers affect this manager.
     */
    public HashSet<String> getCompleteBuffs()
    {
        return completeBuffs;
    }

    public void clearCompleteBuffs()
    {
        completeBuffs.clear();
    }

    /**
     * Only checks presence, not whether timeEnd has passed.
     */
    public boolean hasActiveBuff(String name)
    {
        return activeBuffs.containsKey(name);
    }
}
