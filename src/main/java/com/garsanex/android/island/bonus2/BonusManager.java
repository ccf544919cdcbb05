/*
 * Keeps the game's buffs and bonus handlers and turns configured bonus data into effects. Buffs
 * are grouped by the "param" read from the "bonuses" table of ServiceLocator's value provider.
 * activateBuff and saveBatchAt put them into activeBuffs, and saveBatch puts them into
 * pendingBuffs. readCount, lookupIndex and readLevel then sum their configured "value" numbers.
 * Bonus handlers are built on first use by BonusFactory, cached under getKind, and driven through
 * applyUpdate, putValue and findRecordIndex, while saveState and loadState carry their state
 * between sessions. Reward items rolled from a BonusTable are granted to the user profile one at a
 * time in saveItem.
 */
package com.garsanex.android.island.bonus2;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.building.TraderBuilding;
import com.garsanex.android.island.services.ServerStore;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.UserProfile;
import com.garsanex.android.island.util.CheckedFileStream;

import org.cocos2d.utils.g;

import java.util.ArrayList;
import java.util.HashMap;

public class BonusManager implements ServerStore
{
    /**
     * Buff entries not yet active, keyed by the buff's configured param; addPendingBuff fills it
     * and readLevel sums it, and entries here keep amount at 0.
     */
    private HashMap<String, ArrayList<BuffEntry>> pendingBuffs = new HashMap<String, ArrayList<BuffEntry>>();
    /**
     * Active entries keyed by param; several buffs, or the same buff activated twice, share one
     * list, and each entry is counted separately by readCount.
     */
    private HashMap<String, ArrayList<BuffEntry>> activeBuffs = new HashMap<String, ArrayList<BuffEntry>>();

    /**
     * Handler cache keyed by Bonus.getKind; only clearAll empties it.
     */
    private HashMap<String, Bonus> bonusHandlers = new HashMap<String, Bonus>();

    /**
     * Returns the cached handler for type, or asks BonusFactory for a new one and caches it; a
     * null from the factory is returned as is, and callers then skip the type.
     */
    private Bonus findOrLoadBonus(String type)
    {
        Bonus bonus = bonusHandlers.get(type);
        if (bonus == null)
        {
            bonus = BonusFactory.create(type);
            if (bonus != null)
            {
                registerBonus(bonus);
            }
        }
        return bonus;
    }

    /**
     * Also drops every cached handler, so BonusFactory rebuilds them on next use; no removeRecord
     * calls are made for the dropped buffs.
     */
    public void clearAll()
    {
        pendingBuffs.clear();
        activeBuffs.clear();
        bonusHandlers.clear();
    }

    /**
     * Unlike removePendingBuff, this makes no removeRecord call for the dropped entries.
     */
    public void clearPendingBuffs()
    {
        pendingBuffs.clear();
    }

    public HashMap<String, Object> saveState()
    {
        HashMap<String, Object> state = new HashMap<String, Object>();

        // Handlers whose toMap returns null, such as CollectCashBonus and DestroyBonus, are left
        // out of the result.
        for (String name : bonusHandlers.keySet())
        {
            Bonus bonus = bonusHandlers.get(name);
            HashMap<String, Object> bonusState = bonus.toMap();
            if (bonusState != null)
            {
                state.put(name, bonusState);
            }
        }

        return state;
    }

    public void loadState(HashMap<String, Object> state)
    {
        if (state != null)
        {
            for (String name : state.keySet())
            {
                // A handler missing from the cache is created from its saved name, so saved state
                // for a kind the factory cannot build is ignored.
                Bonus bonus = findOrLoadBonus(name);
                if (bonus != null)
                {
                    // Each saved value must be a map; any other type throws ClassCastException
                    // here.
                    bonus.load((HashMap<String, Object>) state.get(name));
                }
            }
        }
    }

    /**
     * One buff instance: its configured name and, for active entries, the time passed to
     * activateBuff.
     */
    private class BuffEntry
    {
        String buffName;
        long amount;
    }

    @Override
    public String loadText(String kind)
    {
        // Precondition: kind has an entry under "bonuses"; otherwise buff is null and buff.get
        // throws NullPointerException.
        HashMap<String, Object> bonuses = (HashMap<String, Object>) ServiceLocator.getValueProvider().get("bonuses");
        HashMap<String, Object> buff = (HashMap<String, Object>) bonuses.get(kind);
        String param = (String) buff.get("param");
        return param;
    }

    @Override
    public int countRecords(String kind)
    {
        HashMap<String, Object> bonuses = (HashMap<String, Object>) ServiceLocator.getValueProvider().get("bonuses");
        HashMap<String, Object> buff = (HashMap<String, Object>) bonuses.get(kind);
        // This configured "value" is the per-entry amount that readCount, lookupIndex and
        // readLevel add up.
        int value = CommonUtils.toInt(buff.get("value"));
        return value;
    }

    private String getBonusOperation(String kind)
    {
        HashMap<String, Object> bonuses = (HashMap<String, Object>) ServiceLocator.getValueProvider().get("bonuses");
        HashMap<String, Object> buff = (HashMap<String, Object>) bonuses.get(kind);
        // A missing or empty "type" falls back to "mult" through CommonUtils.defaultIfEmpty.
        return CommonUtils.defaultIfEmpty((String) buff.get("type"), "mult");
    }

    public void activateBuff(String buffName, long saveAt)
    {
        // Entries are grouped by the buff's param, not its name, so different buffs with one param
        // add up together in readCount.
        String param = loadText(buffName);
        ArrayList<BuffEntry> buffList = activeBuffs.get(param);
        if (buffList == null)
        {
            buffList = new ArrayList<BuffEntry>();
            activeBuffs.put(param, buffList);
        }
        BuffEntry buff = new BuffEntry();
        buff.buffName = buffName;
        buff.amount = saveAt;
        Log.e("buffs", "activateBuffBonus: " + buff.buffName);
        buffList.add(buff);
        // The effect is applied on every activation, including a second entry for the same buff.
        applyBuffEffect(param);
    }

    /**
     * Dispatches on the param name. The three electricity params call showMenu, and the three
     * staff params call hideMenu. The energy bar param calls logout on the user profile, and any
     * other param does nothing.
     */
    public void applyBuffEffect(String paramName)
    {
        if (paramName.equals("global_electricity")
                || paramName.equals("global_absolute_electricity")
                || paramName.equals("totem_electricity"))
        {
            ServiceLocator.getGameController().showMenu();
        }
        else if (paramName.equals("global_staff") || paramName.equals("global_staff_add") || paramName.equals("totem_staff_reduction"))
        {
            ServiceLocator.getGameController().hideMenu();
        }
        else if (paramName.equals("global_increase_energy_bar_buff"))
        {
            ServiceLocator.getUserProfile().logout();
        }
    }

    @Override
    public void removeRecord(String paramName)
    {
        if (paramName.equals("global_electricity")
                || paramName.equals("global_absolute_electricity")
                || paramName.equals("totem_electricity"))
        {
            ServiceLocator.getGameController().showMenu();
        }
        else if (paramName.equals("global_staff") || paramName.equals("global_staff_add") || paramName.equals("totem_staff_reduction"))
        {
            ServiceLocator.getGameController().hideMenu();
        }
        else if (paramName.equals("global_increase_energy_bar_buff"))
        {
            ServiceLocator.getUserProfile().onLogout();
        }
        else if (paramName.equals("global_decrease_leo_time_to_return_buff"))
        {
            // With tick 0 the refresh runs now; otherwise it waits for the listener below.
            if (ServiceLocator.getGameController().getTick() == 0) {
                refreshTraderTimer();
            } else {
                // wait until the map is loaded before recalculating the trader timer
                EventListener buffStolenListener = new EventListener("NotifyMapLoaded") {
                    @Override
                    public void onEvent(Object sender, Object data) {
                        // The listener stays registered through NotifyMapLoaded events until one
                        // arrives with tick 0; it then refreshes once and unsubscribes itself.
                        if (ServiceLocator.getGameController().getTick() == 0) {
                            refreshTraderTimer();
                            EventBus.getInstance().removeListener(this);
                        }
                    }
                };
                EventBus.getInstance().addListener(buffStolenListener);
            }
        }
    }

    /**
     * Unlike activateBuff, this records no time and applies no effect.
     */
    public void addPendingBuff(String buffName)
    {
        String param = loadText(buffName);
        ArrayList<BuffEntry> buffList = pendingBuffs.get(param);
        if (buffList == null)
        {
            buffList = new ArrayList<BuffEntry>();
            pendingBuffs.put(param, buffList);
        }
        BuffEntry buff = new BuffEntry();
        buff.buffName = buffName;
        buffList.add(buff);
    }


    @Override
    public void saveBatchAt(ArrayList<Object> kinds, long atReal)
    {
        if (kinds != null)
        {
            // The list is cast unchecked, so a non-String element throws ClassCastException in
            // this loop, while saveBatch skips such elements; every kind gets the same time
            // atReal.
            for (String kind : (ArrayList<String>) (Object) kinds)
            {
                activateBuff(kind, atReal);
            }
        }
    }
    @Override
    public void saveBatch(ArrayList<Object> kinds)
    {
        if (kinds != null)
        {
            for (Object o : kinds)
            {
                // Non-String elements, including null, are skipped.
                String kind = (o instanceof String) ? (String) o : null;
                if (kind != null)
                {
                    addPendingBuff(kind);
                }
            }
        }
    }

    /**
     * Removes only the first active entry named buffName, then undoes its param's effect; a second
     * entry for the same buff stays active. Returning right after remove ends the loop before it
     * iterates the changed list.
     */
    public void removeBuff(String buffName)
    {
        if (buffName != null)
        {
            String param = loadText(buffName);
            ArrayList<BuffEntry> buffList = activeBuffs.get(param);
            if (buffList != null)
            {
                for (BuffEntry e : buffList)
                {
                    if (e.buffName.equals(buffName))
                    {
                        buffList.remove(e);
                        // loadText maps the name back to its param, the same key used for the
                        // lookup above.
                        removeRecord(loadText(e.buffName));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Pending counterpart of removeBuff, which also calls removeRecord; there is no null check on
     * buffName here.
     */
    public void removePendingBuff(String buffName)
    {
        String param = loadText(buffName);
        ArrayList<BuffEntry> buffList = pendingBuffs.get(param);
        if (buffList != null)
        {
            for (BuffEntry e : buffList) {
                if (e.buffName.equals(buffName)) {
                    buffList.remove(e);
                    removeRecord(loadText(e.buffName));
                    return;
                }
            }
        }
    }
    @Override
    public void deleteBatch(ArrayList<Object> kinds)
    {
        if (kinds != null)
        {
            for (String kind : (ArrayList<String>) (Object) kinds)
            {
                removeBuff(kind);
            }
        }
    }
    @Override
    public void updateBatch(ArrayList<Object> kinds)
    {
        if (kinds != null)
        {
            for (String kind : (ArrayList<String>) (Object) kinds)
            {
                removePendingBuff(kind);
            }
        }
    }

    /**
     * Sums the configured value of each active entry under param, or returns 0 when there are
     * none; two active buffs with values 10 and 5 under one param give 15.
     */
    @Override
    public int readCount(String param)
    {
        int result = 0;
        ArrayList<BuffEntry> buffList = activeBuffs.get(param);
        if (buffList != null)
        {
            for (BuffEntry e : buffList)
            {
                int count = countRecords(e.buffName);
                result += count;
            }
        }
        return result;
    }
    /**
     * Like readCount, but counts only entries whose operation ("type", default "mult") equals
     * operation; operation must not be null, since equals is called on it.
     */
    @Override
    public int lookupIndex(String param, String operation)
    {
        int result = 0;
        ArrayList<BuffEntry> buffList = activeBuffs.get(param);
        if (buffList != null)
        {
            for (BuffEntry e : buffList)
            {
                if (operation.equals(getBonusOperation(e.buffName)))
                {
                    int count = countRecords(e.buffName);
                    result += count;
                }
            }
        }
        return result;
    }
    /**
     * Same sum as readCount, but over pending entries instead of active ones.
     */
    @Override
    public int readLevel(String param)
    {
        int result = 0;
        ArrayList<BuffEntry> buffList = pendingBuffs.get(param);
        if (buffList != null)
        {
            for (BuffEntry e : buffList)
            {
                int count = countRecords(e.buffName);
                result += count;
            }
        }
        return result;
    }

    /**
     * A later registration with the same kind replaces the earlier handler.
     */
    public void registerBonus(Bonus bonus)
    {
        String name = bonus.getKind();
        bonusHandlers.put(name, bonus);
    }

    /**
     * Routes data to the handler named by its "name" entry; with no name or an unknown kind,
     * nothing happens and callback is not called here.
     */
    @Override
    public void applyUpdate(HashMap<String, Object> data, BonusCallback callback)
    {
        String type = (String)data.get("name");
        if (type != null)
        {
            Bonus bonus = findOrLoadBonus(type);
            if (bonus != null)
            {
                bonus.loadWithCallback(data, callback);
            }
        }
    }

    /**
     * Returns 0 when no handler exists for kind; otherwise the handler's findIndex result.
     */
    @Override
    public int findRecordIndex(String kind, Object object)
    {
        int index = 0;
        Bonus bonus = findOrLoadBonus(kind);
        if (bonus != null)
        {
            index = bonus.findIndex(object);
        }
        return index;
    }

    /**
     * Passes object to the handler's add; for the building-picking bonuses this deletes the
     * building's stored value.
     */
    @Override
    public void putValue(String kind, Object object)
    {
        Bonus bonus = findOrLoadBonus(kind);
        if (bonus != null)
        {
            bonus.add(object);
        }
    }

    @Override
    public ArrayList<RewardItem> listItems(BonusTable bonusTable)
    {
        // Every rolled item is granted through removeItems before the list goes back to the
        // caller.
        ArrayList<RewardItem> items = bonusTable.rollDefault();
        removeItems(items);
        return items;
    }

    @Override
    public ArrayList<RewardItem> listItemsIn(BonusTable bonusTable, String option)
    {
        ArrayList<RewardItem> items = bonusTable.roll(option);
        removeItems(items);
        return items;
    }

    /**
     * Grants each item in list order through saveItem; an empty list grants nothing.
     */
    @Override
    public void removeItems(ArrayList<RewardItem> items)
    {
        for (RewardItem item : items)
        {
            saveItem(item);
        }
    }

    /**
     * Applies one reward to the user profile by its type; type must not be null, and an unlisted
     * type only produces the log line. money1 and money2 apply only when the profile's isExpired
     * or isRecent check on the amount passes.
     */
    @Override
    public void saveItem(RewardItem item)
    {
        String type = item.getType();
        int count = item.getAmount();

        UserProfile userProfile = ServiceLocator.getUserProfile();

        if (type.equals("money1"))
        {
            if (userProfile.isExpired((long) count))
            {
                userProfile.setLastSeen((long) count);
            }
        }
        else if (type.equals("money2"))
        {
            if (userProfile.isRecent(count))
            {
                userProfile.setDeadline((long) count);
            }
        }
        else if (type.equals("exp"))
        {
            userProfile.setTimestamp((long) count);
        }
        else if (type.equals("resource") ||
                type.equals("chest_bonus") ||
                type.equals("boss_chest_bonus") ||
                type.equals("bonus_chest") ||
                type.equals("box_in_box"))
        {
            // All five chest and resource types add the amount to game settings under the drop
            // name, as rand_scroll does below.
            userProfile.getGameSettings().addItems(item.getDropName(), (long) count);
        }
        else if (type.equals("cert"))
        {
            userProfile.getGameSettings().addCert(item.getDropName(), count);
        }
        else if (type.equals("rand_scroll"))
        {
            userProfile.getGameSettings().addItems(item.getDropName(), (long) count);
        }
        else if (type.equals("blueprint_part") || type.equals("rand_blueprint_part"))
        {
            // Blueprint parts pass both the amount and item.getCount(), while whole blueprints
            // pass only getCount.
            userProfile.getConnectionInfo().addBlueprintPart(item.getDropName(), count, item.getCount());
        }
        else if (type.equals("blueprint"))
        {
            userProfile.getConnectionInfo().addBlueprint(item.getDropName(), item.getCount());
        }
        else if (type.equals("energy"))
        {
            userProfile.markSeen(count);
        }
        else if (type.equals("recipe"))
        {
            userProfile.getGameSettings().addRecipe(item.getDropName(), count);
        }
        Log.v(getClass().getName(), type + " " + String.valueOf(count) + " " + item.getDropName());
    }

    /**
     * Finds the building stored under "trader" and calls getExchangeRate on it, ignoring the
     * result; nothing happens when no trader is on the map.
     */
    private void refreshTraderTimer()
    {
        TraderBuilding trader = (TraderBuilding) ServiceLocator.getMapController().getBuildings().get("trader");
        if (trader != null) {
            trader.getExchangeRate();
            Log.e("", "trader time recalced");
        }
    }

    /**
     * Appends ".plist" to fileName, opens the file with CheckedFileStream and returns what g.a
     * gives for the stream.
     */
    public static HashMap<String, Object> loadBonusConfig(String fileName)
    {
        String path = fileName + ".plist";
        CheckedFileStream fs = new CheckedFileStream(path, 0);
        return g.a(fs.getStream());
    }

    @Override
    public ArrayList<HashMap<String, Object>> loadRecords(String fileName)
    {
        // Reads "config/boss_chests/<fileName>.plist"; its "bonuses" list holds records that each
        // have a "weight" and a "bonus" map, whose "items" list is the result.
        String configFile = "config/boss_chests/" + fileName;
        HashMap<String, Object> bonusConfig = loadBonusConfig(configFile);
        ArrayList<HashMap<String, Object>> bonuses = (ArrayList<HashMap<String, Object>>) ((ArrayList<HashMap<String, Object>>) bonusConfig.get("bonuses")).clone();

        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        // total sums every weight; when it is not positive, no pick is made and the empty list is
        // returned.
        double total = 0;
        for (HashMap<String, Object> rec : bonuses)
        {
            total += CommonUtils.toDouble(rec.get("weight"));
        }

        // weighted random pick of one bonus entry
        if (total > 0)
        {
            // Example: weights 1, 0 and 3 give total 4, and a dice of 2.5 is traced as follows. It
            // misses [0,1), skips the zero-weight record without moving offset, and lands in
            // [1,4), so the third record's items are returned.
            double dice = BonusTable.createRandom(fileName).nextDouble() * total;
            double offset = 0;
            for (HashMap<String, Object> rec : bonuses)
            {
                double weight = CommonUtils.toDouble(rec.get("weight"));
                // Non-positive weights never match and leave offset unchanged.
                if (weight > 0)
                {
                    double newOffset = offset + weight;
                    if (offset <= dice && dice < newOffset)
                    {
                        HashMap<String, Object> bonus = (HashMap<String, Object>) rec.get("bonus");
                        items = (ArrayList<HashMap<String, Object>>) bonus.get("items");
                        break;
                    }
                    offset = newOffset;
                }
            }
        }

        // Empty when no record was picked; otherwise the picked record's own items list.
        return items;
    }
}
