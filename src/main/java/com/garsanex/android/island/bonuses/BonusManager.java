/*
 * Keeps the game's active bonuses and buffs in two lists keyed by the "param" that each bonus name
 * maps to in the config's "bonuses" section, and answers summed values and latest start times per
 * param. Adding or removing a buff triggers energy, staff, energy-timer or trader-time
 * recalculation according to that param. Instant bonuses go by type to BonusHandler objects, which
 * are made on demand by BonusHandlerFactory and cached, and save/load persist only those handlers'
 * state. It also grants BonusDropItem results to the profile, picks weighted boss-chest rewards
 * from plist files, flattens nested bonus descriptions and tracks one pending scroll ("roll") with
 * its effect names.
 */
package com.garsanex.android.island.bonuses;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.buildings.TraderBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.BonusService;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckFileSum;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

import org.cocos2d.utils.PlistParser;

public class BonusManager implements BonusService {
    /**
     * One active entry in _bonuses or _buffs: the config bonus name, plus a start time that only
     * applyBuff sets (addBonus leaves it 0). save() returns a map with "name" and "startTime"
     * keys.
     */
    private class GlobalBonus
    {
        String name;
        long startTime;

        public HashMap<String, Object> save()
        {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("name", name);
            data.put("startTime", startTime);
            return data;
        }
    }

    /**
     * Effect names of the current roll, with no duplicates because addRollBonus checks contains
     * first.
     */
    private ArrayList<String> mRollEffects = new ArrayList<>();
    /**
     * Resource name consumed by applyRoll; it is null again after the roll is applied.
     */
    private String mCurentRoll;
    /**
     * Blocks a second applyRoll until setCurrentRoll starts a new roll.
     */
    private boolean mRollApplied;

    /**
     * The same name may appear more than once in a list, and each entry counts separately in the
     * value sums.
     */
    private HashMap<String, ArrayList<GlobalBonus>> _bonuses = new HashMap<String, ArrayList<GlobalBonus>>();
    private HashMap<String, ArrayList<GlobalBonus>> _buffs = new HashMap<String, ArrayList<GlobalBonus>>();
    /**
     * Cache of handlers keyed by their own getBonusType(), filled lazily by getBonusHandler or
     * directly by addBonusHandler.
     */
    private HashMap<String, BonusHandler> _instantBonusHandlers = new HashMap<String, BonusHandler>();

    /**
     * Returns the cached handler, or asks the factory for one and caches it. When the factory
     * returns null, nothing is stored, so the next call for that type tries the factory again.
     */
    private BonusHandler getBonusHandler(String bonusType) {
        BonusHandler handler = _instantBonusHandlers.get(bonusType);
        if (handler == null) {
            handler = BonusHandlerFactory.makeHandler(bonusType);
            if (handler != null) {
                addBonusHandler(handler);
            }
        }
        return handler;
    }

    /**
     * Roll state is left untouched. Dropped handlers lose any loaded state, and the next lookup
     * creates fresh ones.
     */
    public void reset()
    {
        _bonuses.clear();
        _buffs.clear();
        _instantBonusHandlers.clear();
    }

    /**
     * Buffs and handlers are kept, and no recalculation runs for the removed bonuses.
     */
    public void clearBonuses()
    {
        _bonuses.clear();
    }

    /**
     * Keyed by bonus type, so load can recreate each handler. Handlers whose save returns null are
     * left out of the result.
     */
    public HashMap<String, Object> save() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        for (String key : _instantBonusHandlers.keySet()) {
            BonusHandler handler = _instantBonusHandlers.get(key);
            HashMap<String, Object> handlerData = handler.save();
            if (handlerData != null) {
                data.put(key, handlerData);
            }
        }
        return data;
    }

    /**
     * Each key is resolved through getBonusHandler, which builds handlers not yet cached. Types
     * the factory cannot build are skipped, and each value is cast back to the map shape that save
     * wrote.
     */
    public void load(HashMap<String, Object> data) {
        if (data == null) {
            return;
        }
        for (String handlerId : data.keySet()) {
            BonusHandler handler = getBonusHandler(handlerId);
            if (handler != null) {
                handler.load((HashMap<String, Object>)data.get(handlerId));
            }
        }
    }

    /**
     * Each of these config lookups reads the entry for the name under "bonuses". A name missing
     * from the config makes bonusData null, so the get call throws NullPointerException.
     */
    public String paramForBonus(String name)
    {
        HashMap<String, Object> bonusData = (HashMap<String, Object>)((HashMap<String, Object>)ServiceLocator.getConfig().get("bonuses")).get(name);

        return (String)bonusData.get("param");
    }

    public int valueForBonus(String name)
    {
        HashMap<String, Object> bonusData = (HashMap<String, Object>)((HashMap<String, Object>)ServiceLocator.getConfig().get("bonuses")).get(name);

        return AndroidHelpers.getIntValue(bonusData.get("value"));
    }

    private int timeForBonus(String name)
    {
        HashMap<String, Object> bonusData = (HashMap<String, Object>)((HashMap<String, Object>)ServiceLocator.getConfig().get("bonuses")).get(name);

        return AndroidHelpers.getIntValue(bonusData.get("time"));
    }

    /**
     * "mult" is passed to AndroidHelpers.getString as the fallback for the entry's "type".
     */
    private String typeForBonus(String name)
    {
        HashMap<String, Object> bonusData = (HashMap<String, Object>)((HashMap<String, Object>)ServiceLocator.getConfig().get("bonuses")).get(name);

        return AndroidHelpers.getString((String)bonusData.get("type"), "mult");
    }

    /**
     * Appends a new entry without deduplicating, so applying the same name twice doubles its value
     * in valueForBuffParam. The before-check runs after the add so that the recalculation already
     * sees the new buff.
     */
    public void applyBuff(String name, long startTime)
    {
        String param = paramForBonus(name);
        ArrayList<GlobalBonus> buffs = _buffs.get(param);
        if(buffs == null)
        {
            buffs = new ArrayList<GlobalBonus>();
            _buffs.put(param, buffs);
        }

        GlobalBonus bonus = new GlobalBonus();
        bonus.name = name;
        bonus.startTime = startTime;
        Log.e("buffs", "activateBuffBonus: "+bonus.name);
        buffs.add(bonus);
        checkBeforBuffs(param);
    }

    /**
     * Electricity params trigger an energy recalculation, staff params a staff recalculation, and
     * the energy-bar buff starts the profile's energy timer. Any other param does nothing.
     */
    public void checkBeforBuffs(String param)
    {
        if(param.equals("global_electricity") || param.equals("global_absolute_electricity") || param.equals("totem_electricity"))
            ServiceLocator.getGameService().recalcEnergy();
        else if(param.equals("global_staff") || param.equals("global_staff_add") || param.equals("totem_staff_reduction"))
            ServiceLocator.getGameService().recalcStaff();
        else if (param.equals("global_increase_energy_bar_buff")){
             ServiceLocator.getProfileState().startEnergyTimer();
        }

    }

    /**
     * Same recalculations as checkBeforBuffs, except that the energy-bar buff rechecks action
     * energy instead of starting a timer. The trader return-time buff is recalculated on map index
     * 0 only.
     */
    public void checkAfterBuff(String param)
    {
        if(param.equals("global_electricity") || param.equals("global_absolute_electricity") || param.equals("totem_electricity"))
            ServiceLocator.getGameService().recalcEnergy();
        else if(param.equals("global_staff") || param.equals("global_staff_add") || param.equals("totem_staff_reduction"))
            ServiceLocator.getGameService().recalcStaff();
        else if (param.equals("global_increase_energy_bar_buff")) {
            ServiceLocator.getProfileState().checkActionEnergy();
        }
                else if (param.equals("global_decrease_leo_time_to_return_buff"))
        {
            if(ServiceLocator.getGameService().getCurrentMapIndex() == 0)
            {
                recalcTraderTime();
            }
            else
            {
                // When another map is showing, this waits for map loads and recalculates once map
                // 0 is loaded, then unregisters itself. Loads of other maps leave it registered,
                // and every such call adds another observer.
                NotificationObserver notification = new NotificationObserver("NotifyMapLoaded")
                {
                    @Override
                    public void onMessage(Object sender, Object data)
                    {
                        if(ServiceLocator.getGameService().getCurrentMapIndex() == 0) {
                            recalcTraderTime();
                            NotificationCenter.defaultCenter().removeObserver(this);
                        }
                    }
                };
                NotificationCenter.defaultCenter().addObserver(notification);

            }
        }
    }

    /**
     * Unlike applyBuff, this sets no start time and triggers no recalculation.
     */
    public void addBonus(String name)
    {
        String param = paramForBonus(name);
        ArrayList<GlobalBonus> bonuses = _bonuses.get(param);
        if(bonuses == null)
        {
            bonuses = new ArrayList<GlobalBonus>();
            _bonuses.put(param, bonuses);
        }

        GlobalBonus bonus = new GlobalBonus();
        bonus.name = name;
        bonuses.add(bonus);
    }

    public void applyBuffs(ArrayList<Object> names, long startTime)
    {
        if(names == null)
            return;

        // Unchecked cast, so a non-String element throws ClassCastException inside the loop.
        // addBonuses instead skips non-String elements.
        ArrayList<String> sNames = (ArrayList<String>)(Object)names;
        for (String name : sNames)
            applyBuff(name, startTime);
    }

    public void addBonuses(ArrayList<Object> names)
    {
        if(names == null)
            return;

        for (Object obj : names)
        {
            if(obj instanceof String)
            {
                String name = (String) obj;
                if(name != null)
                    addBonus(name);
            }
        }

    }

    /**
     * Removes only the first entry with this name. Other copies stay active.
     */
    public void removeBuff(String name)
    {
        if(name == null)
            return;

        String param = paramForBonus(name);
        ArrayList<GlobalBonus> buffs = _buffs.get(param);

        if(buffs == null)
            return;

        for(GlobalBonus bonus:buffs)
        {
            if(bonus.name.equals(name))
            {
                // The break right after this removal is required, because continuing a for-each
                // loop over an ArrayList after remove would throw ConcurrentModificationException.
                buffs.remove(bonus);
                checkAfterBuff(paramForBonus(bonus.name));

                break;
            }
        }
    }

    /**
     * Removes one matching entry, and also runs checkAfterBuff, so a bonus with a staff or
     * electricity param triggers the same recalculation as a buff.
     */
    public void removeBonus(String name)
    {
        String param = paramForBonus(name);
        ArrayList<GlobalBonus> bonuses = _bonuses.get(param);

        if(bonuses == null)
            return;

        for(GlobalBonus bonus:bonuses)
        {
            if(bonus.name.equals(name))
            {
                bonuses.remove(bonus);
                checkAfterBuff(paramForBonus(bonus.name));

                break;
            }
        }

    }

    public void removeBuffs(ArrayList<Object> names)
    {
        if(names == null)
            return;

        ArrayList<String> sNames = (ArrayList<String>)(Object)names;
        for (String name : sNames)
            removeBuff(name);
    }

    public void removeBonuses(ArrayList<Object> names)
    {
        if(names == null)
            return;

        ArrayList<String> sNames = (ArrayList<String>)(Object)names;
        for (String name : sNames)
            removeBonus(name);
    }

    /**
     * Drops every bonus for the param at once, without calling checkAfterBuff.
     */
    public void removeBonusesForParam(String param)
    {
        _bonuses.remove(param);
    }

    /**
     * Sums the config "value" of each active buff for the param, for example entries valued 10 and
     * 15 giving 25. It returns 0 when the param has no list.
     */
    public int valueForBuffParam(String param)
    {
        ArrayList<GlobalBonus> buffs = _buffs.get(param);

        if(buffs == null)
            return 0;

        int value = 0;
        for(GlobalBonus bonus:buffs)
        {
            value += valueForBonus(bonus.name);
        }

        return value;
    }

    /**
     * Plain linear scan, for example [100, 250, 180] gives 250. Null or empty input gives 0.
     */
    private long getMaxValue(ArrayList<Long> arr)
    {
        if(arr == null || arr.size() == 0)
            return 0;
        long max = arr.get(0);
        for(int i = 1; i < arr.size(); i++)
            if(arr.get(i) > max)
                max = arr.get(i);

        return max;
    }

    /**
     * Latest start time among the param's buffs, or 0 when there are none.
     */
    public long startTimeForBuffParam(String param)
    {
        ArrayList<GlobalBonus> buffs = _buffs.get(param);

        if(buffs == null)
            return 0;

        ArrayList<Long> res = new ArrayList<Long>();
        for(GlobalBonus bonus:buffs)
        {
            res.add(bonus.startTime);
        }

        return getMaxValue(res);
    }

    /**
     * Considers only buffs whose config type equals type. If none match, getMaxValue gets an empty
     * list and returns 0.
     */
    public long startTimeForBuffParam(String param, String type)
    {
        ArrayList<GlobalBonus> buffs = _buffs.get(param);

        if(buffs == null)
            return 0;

        ArrayList<Long> res = new ArrayList<Long>();
        for(GlobalBonus bonus:buffs)
        {
            if(type.equals(typeForBonus(bonus.name)))
                res.add(bonus.startTime);
        }

        return getMaxValue(res);
    }

    /**
     * For example, a "mult" buff valued 20 and a buff of another type valued 5 under the same
     * param give 20 for type "mult".
     */
    public int valueForBuffParam(String param, String type)
    {
        ArrayList<GlobalBonus> buffs = _buffs.get(param);

        if(buffs == null)
            return 0;

        int value = 0;
        for(GlobalBonus bonus:buffs)
        {
            if(type.equals(typeForBonus(bonus.name)))
                value += valueForBonus(bonus.name);
        }

        return value;
    }

    /**
     * Same sum as valueForBuffParam, but over _bonuses.
     */
    public int valueForBonusParam(String param)
    {
        ArrayList<GlobalBonus> bonuses = _bonuses.get(param);

        if(bonuses == null)
            return 0;

        int value = 0;
        for(GlobalBonus bonus:bonuses)
        {
            value += valueForBonus(bonus.name);
        }

        return value;
    }

    /**
     * Scans the whole config rather than active state and returns the config entry maps
     * themselves, keyed by bonus name.
     */
    public HashMap<String, Object> getBonusesForParam(String param)
    {
        HashMap<String, Object> res = new HashMap<String, Object>();

        HashMap<String, Object> bonuses = (HashMap<String, Object>)ServiceLocator.getConfig().get("bonuses");
        Set<String> keys = bonuses.keySet();
        for(String key : keys)
        {
            HashMap<String, Object> info = (HashMap<String, Object>)bonuses.get(key);

            if(info.containsKey("param") && param.equals((String)info.get("param")))
            {
                res.put(key, info);
            }
        }

        return res;
    }

    /**
     * A handler of the same type replaces any earlier one.
     */
    public void addBonusHandler(BonusHandler handler) {
        _instantBonusHandlers.put(handler.getBonusType(), handler);
    }

    /**
     * The "name" field picks the handler type. Data without it, or a type the factory cannot
     * build, is ignored and the callback is never invoked.
     */
    public void addInstantBonus(HashMap<String, Object> bonusData, BonusApplyInterface bonusApplyInterface) {
        String type = (String)bonusData.get("name");
        if (type == null) {
            return;
        }
        BonusHandler handler = getBonusHandler(type);
        if (handler != null) {
            handler.initBonus(bonusData, bonusApplyInterface);
        }
    }

    /**
     * 0 when no handler exists for the type.
     */
    public int instantBonusValue(String type, Object bonusParams) {
        BonusHandler handler = getBonusHandler(type);
        if (handler != null) {
            return handler.bonusValue(bonusParams);
        }
        return 0;
    }

    public void onInstantBonusApplied(String type, Object bonusParams) {
        BonusHandler handler = getBonusHandler(type);
        if (handler != null) {
            handler.onApply(bonusParams);
        }
    }

    /****
    * Apply bonus
    ****/
    public ArrayList<BonusDropItem> applyBonus(Bonus bonus)
    {
        // Grants the items produced by the bonus to the profile and returns them to the caller.
        ArrayList<BonusDropItem> items = bonus.apply();
        applyDropItems(items);

        return items;
    }

    public ArrayList<BonusDropItem> applyBonus(Bonus bonus, String description)
    {
        ArrayList<BonusDropItem> items = bonus.apply(description);
        applyDropItems(items);

        return items;
    }

    /**
     * Runs bonus.apply count times without ever granting the items, and builds a text report. With
     * inPercents, it counts runs per bonus name and prints hits / count * 100 rounded half-up to
     * two decimals, for example 3 of 8 runs giving 37.50.
     */
    @Deprecated
    public String applyBonus(Bonus bonus, String description, boolean inPercents, int count)
    {
        StringBuilder result = new StringBuilder();
        HashMap<String, Object>  summaryBonuses = new HashMap<String, Object>();
        int amount = 0;
        int numberOfTimes = 0;
        for(int i = 0; i < count; i++)
        {
            ArrayList<BonusDropItem> items = bonus.apply(description);
            String bonus_name = bonus.getbonusName();
            if (inPercents)
            {
                amount = AndroidHelpers.getIntValue(summaryBonuses.get(bonus_name)) + 1;
                summaryBonuses.put(bonus_name, amount);
            }
            else
            {
                // Accumulates per drop name an "amount" and a "times" entry under the bonus name,
                // which the report later divides to print an average.
                ArrayList<BonusDropItem> itemsCopy = (ArrayList<BonusDropItem>)items.clone();
                HashMap<String, HashMap<String, Object>> bonuses = null;
                for (BonusDropItem item : itemsCopy)
                {
                    HashMap<String, Object>  summaryInfo = new HashMap<String, Object>();
                    String name = item.getDropName();
                    bonuses = (HashMap<String, HashMap<String, Object>>)summaryBonuses.get(bonus_name);
                    if (bonuses == null) {bonuses = new HashMap<String, HashMap<String, Object>>(); }
                    HashMap<String, Object> values = bonuses.get(name);
                    if (values != null)
                    {
                        amount = AndroidHelpers.getIntValue(values.get("amount")) + item.getAmount();
                        numberOfTimes = AndroidHelpers.getIntValue(values.get("times")) + 1;
                    }
                    else
                    {
                        summaryInfo = new HashMap<String, Object>();
                    }
                    summaryInfo.put("amount", amount);
                    summaryInfo.put("times", numberOfTimes);
                    bonuses.put(name, summaryInfo);
                }
                summaryBonuses.put(bonus_name, bonuses);
            }
        }
        Set<String> keys = summaryBonuses.keySet();
        for (String bonus_name : keys)
        {
            if (inPercents)
            {
                double result1 = (double)(AndroidHelpers.getIntValue(summaryBonuses.get(bonus_name))) / count * 100.0;
                BigDecimal bd1 = new BigDecimal(result1).setScale(2, BigDecimal.ROUND_HALF_UP);
                result.append("Bonus = " + bonus_name + "; bonus_prob  = " + bd1.toString());
                result.append("\n");
            }
            else
            {
                HashMap<String, HashMap<String, Object>> bonuses = (HashMap<String, HashMap<String, Object>>)summaryBonuses.get(bonus_name);
                Set<String> keys2 = bonuses.keySet();
                for (String bonus_drop_name : keys2)
                {
                    HashMap<String, Object> values = bonuses.get(bonus_drop_name);
                    double result2 = (double) (AndroidHelpers.getIntValue(values.get("amount"))) / AndroidHelpers.getIntValue(values.get("times"));
                    BigDecimal bd2 = new BigDecimal(result2);
                    bd2 = bd2.setScale(2, BigDecimal.ROUND_HALF_UP);
                    // Drop names are shown through the resource manager's localized name lookup.
                    result.append("Bonus = "+bonus_name+"; res = "+ Game.getStringById(ServiceLocator.getProfileState().getResourceManager().resourceNameId(bonus_drop_name))+"; average_count  = " + bd2.toString());
                    result.append("\n");
                }
            }
        }

        return result.toString();
    }

    /**
     * Grants items in list order.
     */
    public void applyDropItems(ArrayList<BonusDropItem> items)
    {
        for(BonusDropItem item:items)
        {
            applyDropItem(item);
        }
    }

    /**
     * Money is granted only when the profile's canApply check accepts the amount, otherwise it is
     * dropped without notice. Blueprint parts pass both the amount and item.getCount(). Unknown
     * types change nothing but are still logged.
     */
    public void applyDropItem(BonusDropItem item)
    {
        String type = item.getType();
        int count = item.getAmount();
        ProfileStateSevice profile = ServiceLocator.getProfileState();

        if(type.equals("money1"))
        {
            if(profile.canApplyMoney1(count))
                profile.applyMoney1(count);
        }
        else if(type.equals("money2"))
        {
            if(profile.canApplyMoney2(count))
                profile.applyMoney2(count);
        }
        else if(type.equals("exp"))
            profile.applyExp(count);
        else if(type.equals("resource") || type.equals("chest_bonus") || type.equals("boss_chest_bonus") || type.equals("bonus_chest") || type.equals("box_in_box"))
            profile.getResourceManager().addResource(item.getDropName(), count);
        else if(type.equals("cert"))
            profile.getResourceManager().addCert(item.getDropName(), count);
        else if(type.equals("rand_scroll"))
            profile.getResourceManager().addResource(item.getDropName(), count);
        else if(type.equals("blueprint_part") || type.equals("rand_blueprint_part"))
            profile.getBlueprintManager().addBlueprintPart(item.getDropName(), count, item.getCount());
        else if(type.equals("blueprint"))
            profile.getBlueprintManager().addWholeBlueprint(item.getDropName(),item.getCount());
        else if(type.equals("energy"))
            profile.applyEnergy(count);
        else if(type.equals("recipe"))
        {
            profile.getResourceManager().addRecipe(item.getDropName(),count);
        }

        Log.v(getClass().getName(), type+" "+String.valueOf(count)+" "+item.getDropName());

    }

    private void recalcTraderTime()
    {
        // Cast assumes the building stored under "trader" is a TraderBuilding. A missing one skips
        // the recalculation.
        TraderBuilding trader = (TraderBuilding)ServiceLocator.getMap().getBuildings().get("trader");

        if(trader != null)
        {
            trader.recalcTime();
            Log.e("", "trader time recalced");
        }
    }

    /**
     * Appends ".plist", opens the file through CheckFileSum and parses it into a map.
     */
    public static HashMap<String, Object> getAwardConfig(String fileName){
        String full_path = fileName + ".plist";
        InputStream inputStream = new CheckFileSum(full_path, 0).getInputStream();
        return PlistParser.parse(inputStream);
    }

    /**
     * Reads the boss-chest plist for bonusId and picks one entry by weight. If the weights sum to
     * 0 or less, it returns an empty list.
     */
    @Override
    public ArrayList<HashMap<String, Object>> selectRandomBonusAndSave(String bonusId)
    {
        String configPath = "config/boss_chests/" + bonusId;
        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>)getAwardConfig(configPath).get("bonuses");
        // Shallow copy, so the walk below iterates its own list.
        list = (ArrayList<HashMap<String, Object>>)list.clone();

        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();

        double fullWeight = 0.0;
        for(HashMap<String, Object> map : list)
            fullWeight += AndroidHelpers.getDoubleValue(map.get("weight"));
        if (fullWeight <= 0) {
            return result;
        }

        Random random = Bonus.getRandomCopy(bonusId);
        // rnum lies in [0, fullWeight). Each positive weight owns the interval [cWeight, cWeight +
        // weight). For example, weights 1 and 3 with rnum 2.5 skip [0,1) and hit [1,4), returning
        // the second entry's bonus "items".
        double rnum = fullWeight*random.nextDouble();
        double cWeight = 0;
        for(HashMap<String, Object> map : list)
        {
            double weight = AndroidHelpers.getDoubleValue(map.get("weight"));
            if(weight > 0)
            {
                if(cWeight <= rnum && rnum < cWeight + weight)
                {
                    result = (ArrayList<HashMap<String, Object>>)((HashMap<String, Object>)map.get("bonus")).get("items");
                    break;
                }
                cWeight += weight;
            }
        }

        return result;
    }

    /**
     * Copies each item and fixes its "count": it uses "count" if present, otherwise a random value
     * between "min_count" and "max_count" inclusive, for example 2 and 5 giving nextInt(4) + 2.
     * Items with neither get count 0, and the range keys are removed from the copy.
     */
    private ArrayList<HashMap<String, Object>> getAward(ArrayList<HashMap<String, Object>> awardData){
        HashMap<String, Object> bonuses = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        Random rand = new Random();

        for(HashMap<String, Object> bonsItem: awardData)
        {
            HashMap<String, Object> currentData = (HashMap<String, Object>)bonsItem.clone();
            int count = 0;

            boolean diapasone = false; // check diapasone
            if (!bonsItem.containsKey("count")) {
                if(bonsItem.containsKey("min_count") && bonsItem.containsKey("max_count")){
                    diapasone = true;
                }
            }

            if(!diapasone){
                if(bonsItem.containsKey("count")){
                    count = AndroidHelpers.getIntValue(bonsItem.get("count"));
                }
            }
            else{
                try{
                    int itemCountMin;
                    int itemCountMax;

                    itemCountMin = AndroidHelpers.getIntValue(bonsItem.get("min_count"));
                    itemCountMax = AndroidHelpers.getIntValue(bonsItem.get("max_count"));
                    count = rand.nextInt(itemCountMax - itemCountMin + 1) + itemCountMin;
                } catch (NullPointerException e){
                }
            }

            currentData.remove("max_count");
            currentData.remove("min_count");

            currentData.put("count", count);
            items.add(currentData);

        }
        return items;
    }

    /**
     * Recursively flattens the description. Items of type "bonus_dict" are replaced by their own
     * expanded items, and all other items keep their order.
     */
    @Override
    public ArrayList<BonusItem> getAllElementsList(String bonusDescription)
    {
        ArrayList<BonusItem> result = new ArrayList<BonusItem>();
        Bonus bonus = Bonus.makeBonus(bonusDescription);

        for(BonusItem item : bonus.getItems())
        {
            if(item.getType().equals("bonus_dict"))
            {
                result.addAll(getAllElementsList(item.getBonusDict()));
            }
            else
                result.add(item);
        }

        return result;
    }

    @Override
    public ArrayList<BonusItem> getAllElementsList(HashMap<String, Object> bonusDescription)
    {
        ArrayList<BonusItem> result = new ArrayList<BonusItem>();
        // Builds the Bonus from the map with an empty string as the second load argument, then
        // flattens it like the String overload.
        Bonus bonus = new Bonus();
        bonus.load(bonusDescription, "");

        for(BonusItem item : bonus.getItems())
        {
            if(item.getType().equals("bonus_dict"))
            {
                result.addAll(getAllElementsList(item.getBonusDict()));
            }
            else
                result.add(item);
        }

        return result;
    }

    /**
     * Starting a roll discards any effects from the previous one and re-enables applyRoll.
     */
    @Override
    public void setCurrentRoll(String bonus) {
        mCurentRoll = bonus;
        mRollEffects.clear();
        mRollApplied = false;
    }

    @Override
    public void addRollBonus(String bonus) {
        if (!mRollEffects.contains(bonus)) {
            mRollEffects.add(bonus);
        }
    }

    /**
     * Runs at most once per roll: it bumps the "count_scrolls_used" achievement by 1, consumes one
     * unit of the roll resource and clears the roll. The next call returns early until
     * setCurrentRoll.
     */
    @Override
    public void applyRoll() {
        if (mRollApplied) {
            return;
        }
        mRollApplied = true;
        AchievementsLogic.sharedLogic().addValue(1L, "count_scrolls_used");
        ServiceLocator.getProfileState().getResourceManager().applyResource(mCurentRoll, 1L);
        mCurentRoll = null;
        mRollEffects.clear();
    }

    /**
     * Builds fresh handlers from the factory for each effect instead of using the cache. Any
     * filter that rejects the building returns false, and with no current roll everything passes.
     */
    @Override
    public boolean allRollBonusesCanBeApplied(Building building) {
        if (mCurentRoll != null) {
            for(String bonus: mRollEffects){
                BonusHandler handler = BonusHandlerFactory.makeHandler(bonus);
                if (!handler.buildingFilter(building))
                    return false;
            }
        }
        return true;
    }
}
