/*
 * Evaluates one restriction described by a parameter map. The constructor reads the restriction's
 * type, sub-type, target, comparison name, inverse flag and extra params, and check() compares a
 * measured current value against the target. calcCurrentValue picks a source from the type string:
 * profile state, counters, blueprints, quests, events, time, or buildings on the loaded map or a
 * saved map. checkCondition adjusts the target by the date, applies the named comparison and then
 * the inverse flag, except for unique and event types, whose values already carry the inversion.
 * When a recalc trigger is given, the current value is cached and refreshed only when that
 * notification fires; otherwise it is recomputed on every read.
 */
package com.garsanex.android.island.restrictions;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.buildings.AccumulatingEnergyBuilding;
import com.garsanex.android.island.buildings.TraderBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.services.MapService;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

public class RestrictionItem
{
    private String mType;
    private String mSubType;
    /**
     * Fixed target, used when the value entry is not a map; it is 1 when the value entry is
     * absent.
     */
    private long mTargetValue;
    private String mCondition;

    /**
     * Cached result of calcCurrentValue, null until first computed; it is reused between reads
     * only when mTrigger is set.
     */
    private Long mCurrentValue;

    /**
     * Extra settings from the params entry; it stays null when that entry is missing or not a map,
     * and several branches test for null before reading it.
     */
    private HashMap<String, Object> mParams;
    /**
     * When true, the outcome is negated once, either in checkCondition or, for unique and event
     * types, while the value is computed.
     */
    private boolean mInverse;
    private final static String DEFAULT_CONDITION = "equal";
    private final static int DEFAULT_BLUEPRINT_PART_NUMBER = 1;

    /**
     * Set when the value entry is itself a map; getValue then derives the target from it instead
     * of from mTargetValue.
     */
    private HashMap<String, Object> mExtendedTargetValue;

	/**
	 * Name of the notification that refreshes mCurrentValue; null turns caching off, so every read
	 * recomputes.
	 */
	private String mTrigger;
    /**
     * Registered with the default NotificationCenter in the constructor, only when a trigger name
     * is present.
     */
    private NotificationObserver mRecalcObserver;

    /**
     * Missing entries fall back to defaults: no sub_type leaves null, no inverse leaves false, no
     * value gives target 1, and no condition gives equal.
     */
    public RestrictionItem(HashMap<String, Object> params)
    {
        mType = (String)params.get("type");

        Object subType = params.get("sub_type");
        if(subType != null)
            mSubType = (String)subType;

        Object inverse = params.get("inverse");
        if(inverse != null)
            mInverse = (boolean)inverse;

        // A map value is kept whole and evaluated on each getValue call, so a counter-based target
        // follows the counter as it changes.
        Object value = params.get("value");
        if(value instanceof HashMap)
            mExtendedTargetValue = (HashMap<String, Object>)value;
        else if(value != null)
            mTargetValue = AndroidHelpers.getLongValue(value);
        else
            mTargetValue = 1;

        Object condition = params.get("condition");
        if(condition != null)
            mCondition = (String)condition;
        else
            mCondition = DEFAULT_CONDITION;

        Object parms = params.get("params");
        if(parms instanceof HashMap)
            mParams = (HashMap<String, Object>)parms;

        mTrigger = (String) params.get("recalcTrigger");

        if(mTrigger != null) {
            // The callback stores a freshly computed value; because mTrigger is non-null,
            // currentValue returns this stored value until the next notification.
            mRecalcObserver = new NotificationObserver(mTrigger) {
                @Override
                public void onMessage(Object object, Object data) {
                    mCurrentValue = calcCurrentValue();
                }
            };

            NotificationCenter.defaultCenter().addObserver(mRecalcObserver);
        }
    }

    public String getType()
    {
        return mType;
    }

    public String getSubType()
    {
        return mSubType;
    }

    /**
     * Returns the entry cast to String, or null when the key is absent.
     */
    public String getSpecialField(String key)
    {
        if(mParams.containsKey(key))
            return (String)mParams.get(key);

        return null;
    }

    public long getValue()
    {
        if(mExtendedTargetValue == null)
            return mTargetValue;
        else
            return getExtendedTargetValue();
    }

    /**
     * Only the counter form is recognised: the target is the counter value plus shift. For
     * example, shift 5 and counter 12 give 17. Any other type string yields 0.
     */
    private long getExtendedTargetValue() {
        String type = (String)mExtendedTargetValue.get("type");
        if(type.equals("counter")) {
            String counterName = (String)mExtendedTargetValue.get("name");
            int shift = AndroidHelpers.getIntValue(mExtendedTargetValue.get("shift"));
            long counterValue = AchievementsLogic.sharedLogic().valueForCounter(counterName);
            return (shift+counterValue);
        }
        return 0L;
    }

    public boolean check()
    {
        boolean check = checkCondition(currentValue());

        // On success, counter_per_day adds 1 to the sub-type counter and checks again. With no
        // trigger the counter is reread: condition less, target 3, counter 2 passes first (2 < 3),
        // the counter becomes 3, and the second check (3 < 3) returns false.
        if(mType.equals("counter_per_day")) {
            if(check){
                AchievementsLogic.sharedLogic().addValue(1, mSubType);
                check = checkCondition(currentValue());
            }
        }
        return check;
    }

    /**
     * Uses blueprint_part_num only when it lies between 1 and the part count the blueprint manager
     * reports for the sub-type. Otherwise it uses part 1: a param of 4 with 3 parts gives 1.
     */
    private int getBlueprintPartNum(){
        int part_num = DEFAULT_BLUEPRINT_PART_NUMBER;

        Object o = mParams.get("blueprint_part_num");
        if (o != null) {
            int blueprint_part_num = AndroidHelpers.getIntValue(o);
            int max_part_num = ServiceLocator.getProfileState().getBlueprintManager().getPartsCountInBlueprints(mSubType);
            if (blueprint_part_num >= DEFAULT_BLUEPRINT_PART_NUMBER && max_part_num >= blueprint_part_num)
                part_num = blueprint_part_num;
        }

        return part_num;
    }

    /**
     * Without a trigger this recomputes on every call. With a trigger it computes once and then
     * relies on the observer to refresh the cached value.
     */
    public long currentValue()
    {
        if(mCurrentValue == null || mTrigger == null) {
            mCurrentValue = calcCurrentValue();
        }

        return mCurrentValue;
    }

    /**
     * Dispatches on mType, and an unrecognised type yields 0. Yes/no types return 1 or 0 so they
     * can be compared against a numeric target.
     */
    private long calcCurrentValue()
    {
        if(mType.equals("level"))
            return ServiceLocator.getProfileState().getLevel();
        else if(mType.equals("money1"))
            return ServiceLocator.getProfileState().getMoney1();
        else if(mType.equals("money2"))
            return ServiceLocator.getProfileState().getMoney2();
        else if(mType.equals("exp"))
            return ServiceLocator.getProfileState().getExp();
        else if(mType.equals("event"))
            return checkEvent() ? 1 : 0;
        else if(mType.equals("resource"))
            return ServiceLocator.getProfileState().getResourceManager().resourceCount(mSubType);
        else if(mType.equals("resource_fabric"))
            return ServiceLocator.getProfileState().getResourceManager().resourceCount(mSubType) + Math.max(0, ServiceLocator.getContractsManager().contractCountInFabric(mSubType));
        else if(mType.equals("time"))
            return checkTime();
        else if(mType.equals("building"))
            return AchievementsLogic.sharedLogic().valueForCounter("count_total_" + mSubType);
        else if(mType.equals("buildingsNow"))
            return countBuildingsNow();
        else if(mType.equals("game_counter"))
            return GameCounters.instance().valueForCounter(mSubType);
        else if(mType.equals("counter"))
            return AchievementsLogic.sharedLogic().valueForCounter(mSubType);
        else if(mType.equals("counter_per_day"))
            return AchievementsLogic.sharedLogic().valueForCounter(mSubType);
        else if(mType.equals("blueprint")) {
            // The three blueprint types all read from the profile's blueprint manager for the
            // sub-type and differ only in the manager call used.
            return ServiceLocator.getProfileState().getBlueprintManager().getBlueprintPartCount(mSubType);
        }
        else if(mType.equals("blueprint_part")) {
            return ServiceLocator.getProfileState().getBlueprintManager().getBlueprintPartCount_noRepeat(mSubType);
        }
        else if(mType.equals("concrete_blueprint_part")) {
            // Counts prints of one validated part of the sub-type blueprint.
            int part_num = getBlueprintPartNum();
            return ServiceLocator.getProfileState().getBlueprintManager().getPrintCount(mSubType, part_num);
        }
        else if(mType.equals("active_quest"))
            return ServiceLocator.getQuestService().isQuestActive(getSubType()) ? 1 : 0;
        else if(mType.equals("finished_quest"))
            return ServiceLocator.getQuestService().isQuestFinished(getSubType()) ? 1 : 0;
        else if(mType.equals("energy_consumer")) {
            // Reads the named building's energy count. The live map is used when it is the
            // requested map; otherwise the count comes from that map's saved data. A missing
            // building or field leaves 0.
            int buildingEnergyCount = 0;

            // map number requested in params, -1 means the current map
            int currentMapNumber = -1;
            if(mParams != null) {
                Number number = (Number)mParams.get("part_num");
                if(number != null)
                    currentMapNumber = number.intValue();
            }
            // On the live map, a building that is not an AccumulatingEnergyBuilding, or is absent,
            // counts as 0.
            if (currentMapNumber == -1 || currentMapNumber == ServiceLocator.getGameService().getCurrentMapIndex()) {
                Building building = ServiceLocator.getMap().getBuildings().get(mSubType);
                if (building instanceof AccumulatingEnergyBuilding) {
                    AccumulatingEnergyBuilding consumer = (AccumulatingEnergyBuilding) building;
                    buildingEnergyCount = consumer.getEnergyCount();
                }
            } else {
                // get necessary building data for any other map from its saved map data
                ArrayList<HashMap<String,Object>> buildingsList = getBuildingsList(currentMapNumber);
                // getBuildingsList returns null when no data is saved for that map; such a map
                // has no building to read.
                HashMap<String,Object> buildingInfo = getBuildingInfo(buildingsList, mSubType);
                if (buildingInfo != null) {
                    // Saved data keeps the count under the field name mEnergyCount, and any Number
                    // type is accepted.
                    Number energyCount = (Number)buildingInfo.get("mEnergyCount");
                    if (energyCount != null) {
                        buildingEnergyCount = energyCount.intValue();
                    }
                }
            }
            return buildingEnergyCount;
        }
        else if(mType.equals("unique"))
            return checkUnique() ? 1 : 0;
        else if(mType.equals("energy_buildings")) {
            // Counts live buildings with positive energy that are not in excludes, on map part_num
            // (default 0). The result is 0 when another map is loaded.
            int mapIndex = 0;
            ArrayList<String> excludes = null;
            if(mParams != null) {
                Integer i = (Integer)mParams.get("part_num");
                if(i != null)
                    mapIndex = i.intValue();

                excludes = (ArrayList<String>)mParams.get("excludes");
            }
            return checkEnergyBuildingsInt(mapIndex, excludes);
        } else if (mType.equals("inTraderList")) {
            // exist defaults to false, so without params the value is 1 exactly when the sub-type
            // is absent from the trader's content list.
            TraderBuilding trader  = ((TraderBuilding)ServiceLocator.getMap().getBuildings().get("trader"));
            //check exist/absent in trader list
            boolean exist = false;
            if(mParams != null) {
                exist = (Boolean)mParams.get("exist");
            }

            //for exist we need to check if building in list (true)
            //otherwise we need to check if building not in list(==false)
            return (exist == trader.isInTraderContentList(getSubType()))? 1 : 0;
        } else if (mType.equals("resource_diff")) {
            // The value is 0 when the named quest is not active. Otherwise it is collected minus
            // used plus the quest's start value, clamped at 0: collected 10, used 15 and start 3
            // give -2, so the result is 0.
            Quest q = ServiceLocator.getQuestService().getActiveQuest((String) mParams.get("quest_name"));
            if (q == null) {
                return 0;
            }
            String res_name = getSpecialField("res_name");
            long res_collected = AchievementsLogic.sharedLogic().valueForCounter("count_" + res_name + "_collected");
            long res_used = AchievementsLogic.sharedLogic().valueForCounter(getSubType());
            long start = q.startValueForRestriction(getSubType());
            long rez = res_collected - res_used + start;
            return (rez >= 0) ? rez : 0;
        }
        // Gives the energy still free on the current map, total minus used.
        if (mType.equals("use_building_energy")) {
            return ServiceLocator.getMapState().getTotalEnergy() - ServiceLocator.getMapState().getUsedEnergy();
        }
        return 0;
    }

    /**
     * Returns a saved map's buildings list, or null when the game service has no data for that map
     * index.
     */
    private ArrayList<HashMap<String, Object>> getBuildingsList(int mapNumber) {
        HashMap<String,Object> mapData = ServiceLocator.getGameService().getMapData(mapNumber);
        if (mapData == null) {
            return null;
        }

        return (ArrayList<HashMap<String, Object>>)mapData.get("buildings");
    }

    /**
     * Linear search for the first entry whose name equals name; a null list or no match gives
     * null.
     */
    private HashMap<String, Object> getBuildingInfo(ArrayList<HashMap<String, Object>> buildingsList, String name) {
        if (buildingsList == null)
            return null;
        for (HashMap<String, Object> building : buildingsList) {
            if (name.equals((String)building.get("name"))) {
                return building;
            }
        }
        return null;
    }

    /**
     * Counts buildings of the sub-type on map part_num (default 0). On the live map some states
     * are skipped, but saved data is matched by name only, with no state filter. A null sub-type
     * gives 0.
     */
    private int countBuildingsNow() {
        if(mSubType == null) {
            return 0;
        }
        int count = 0;
        int mapIndex = 0;

        // check if need a specific map
        if(mParams != null) {
            Integer i = (Integer)mParams.get("part_num");
            if(i != null)
                mapIndex = i.intValue();
        }

        if (ServiceLocator.getMap().getMapIndex() == mapIndex) {
            ArrayList<Building> buildings = ServiceLocator.getMap().getBuildings().objects();
            for (Building b : buildings) {
                // buildings in states 1 and 6 are not counted
                if (b.name().equals(mSubType) && b.state() != Building.STATE_BUILDING && b.state() != Building.STATE_DESTROYED) {
                    count++;
                }
            }
        } else {
            ArrayList<HashMap<String, Object>> buildingsList = getBuildingsList(mapIndex);
            if (buildingsList != null) {
                for (HashMap<String, Object> b : buildingsList) {
                    String buildingType = (String) b.get("name");
                    if (buildingType != null && mSubType.equals(buildingType)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Unique and event items report 1 regardless of the configured target, matching their 1/0
     * current values. Other types truncate the target to int.
     */
    public int requiredValue()
    {
        if(mType.equals("unique"))
            return 1;
        if(mType.equals("event"))
            return 1;

        return (int)getValue();
    }

    /**
     * Returns whether the named unique condition holds, with inversion applied. An unknown
     * sub-type, or a missing trader or pier, gives false before inversion.
     */
    private boolean checkUnique()
    {
        boolean result = false;

        if(mSubType.equals("trader_working"))
        {
            Building trader = ServiceLocator.getMap().getBuildings().get("trader");
            if(trader != null)
                result = trader.state() == Building.STATE_WORKING;
        }
        else if(mSubType.equals("pier_working"))
        {
            Building pier = ServiceLocator.getMap().getBuildings().get("pier");
            if(pier != null)
                result = pier.state() == Building.STATE_WORKING;
        }
        else if(mSubType.equals("only_static_buildings"))
        {
            int mapIndex = 0;
            if(mParams != null) {
                Integer i = (Integer)mParams.get("part_num");
                if(i != null)
                    mapIndex = i.intValue();
            }
            result = checkStaticBuildings(mapIndex);
        }
        else if(mSubType.equals("energy_buildings"))
        {
            int mapIndex = 0;
            ArrayList<String> excludes = null;
            if(mParams != null) {
                Integer i = (Integer)mParams.get("part_num");
                if(i != null)
                    mapIndex = i.intValue();

                excludes = (ArrayList<String>)mParams.get("excludes");
            }
            result = checkEnergyBuildings(mapIndex, excludes);
        }
        // Inversion is applied here, so the value is 1 when the restriction is met; checkCondition
        // does not invert unique and event values again.
        result = checkInverse(result);
        return result;
    }

    /**
     * True once the count of qualifying energy buildings on the loaded map reaches the target. The
     * loop stops as soon as it is reached. A target of 0 passes at once, and a map index other
     * than the loaded one gives false.
     */
    protected boolean checkEnergyBuildings(int mapIndex, ArrayList<String> excludes)
    {
        boolean result = false;

        MapService map = ServiceLocator.getMap();
        if(map.getMapIndex() != mapIndex)
            return result;

        long count = getValue();
        if(count == 0)
            return true;

        int c = 0;
        ArrayList<Building> buildings = map.getBuildings().objects();
        for(Building b : buildings)
        {
            if(b.isBuilding() && b.energy() > 0)
            {
                if(excludes == null || !excludes.contains(b.name()))
                {
                    c++;
                    // Compares with getValue(), so an extended target is used here as well as
                    // for the zero test above.
                    if(c >= count)
                        return true;
                }
            }
        }

        return result;
    }

    /**
     * Uses the same filter as checkEnergyBuildings but returns the full count, or 0 when mapIndex
     * is not the loaded map.
     */
    protected int checkEnergyBuildingsInt(int mapIndex, ArrayList<String> excludes)
    {
        MapService map = ServiceLocator.getMap();
        if (map.getMapIndex() != mapIndex)
            return 0;

        int count = 0;
        ArrayList<Building> buildings = map.getBuildings().objects();
        for (Building b : buildings) {
            if(b.isBuilding() && b.energy() > 0) {
                if (excludes == null || !excludes.contains(b.name())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * True when no building on the map can go to the warehouse. The live map asks each building
     * through canWarehouseStore. Saved maps use object info instead, where an entry with building
     * and without nowarehouse counts as storable.
     */
    protected boolean checkStaticBuildings(int mapIndex)
    {
        boolean result = true;

        if (ServiceLocator.getMap().getMapIndex() == mapIndex) {
            ArrayList<Building> buildings = ServiceLocator.getMap().getBuildings().objects();
            for (Building b : buildings) {
                if (b.isBuilding() && b.canWarehouseStore())
                    return false;
            }
        } else {
            ArrayList<HashMap<String, Object>> buildingsList = getBuildingsList(mapIndex);
            // As in countBuildingsNow, a missing saved map list counts as having no buildings.
            if (buildingsList == null)
                return result;
            for (HashMap<String, Object> b : buildingsList) {
                String  buildingType = (String) b.get("name");
                HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(buildingType);
                if (info.containsKey("building") && !info.containsKey("nowarehouse")) {
                    return false;
                }
            }
        }

        return result;
    }

    private boolean checkInverse(boolean result)
    {
        return mInverse ? !result : result;
    }

    /**
     * A custom event matches when an event of the sub-type is active and every param agrees with
     * its options.
     */
    private boolean checkCustomEvent()
    {
        boolean res = false;
        Event event = ServiceLocator.getEvents().getActiveEventByType(mSubType);
        if (event != null) {
            res = checkEventParams(event);
        }
        return res;
    }

    /**
     * The since branch takes precedence over till. With since=event_activation it returns seconds
     * since activation, or Long.MAX_VALUE when params, the event name or an active event is
     * missing. With till=event_stop it returns time left until the end, or 0 when the name or
     * event is missing. Unrecognised values leave Long.MAX_VALUE.
     */
    private long checkTime()
    {
        long result = Long.MAX_VALUE;

        if(mParams == null)
            return Long.MAX_VALUE;

        String since = (String) mParams.get("since");
        String till = (String) mParams.get("till");

        if(since != null) {
            if (since.equals("event_activation"))
            {
                String eventName = (String) mParams.get("event");
                if (eventName == null)
                    return Long.MAX_VALUE;

                Event event = ServiceLocator.getEvents().getActiveEventByType(eventName);
                if(event == null)
                    return result;

                // activationTime is divided by 1000 before it is subtracted from the current time:
                // an activation of 1,000,000 and a time of 1,600 give 600.
                result = (long) (TimeSource.timeStatic() - event.activationTime()/1000);
            }
        } else if(till != null) {
            if(till.equals("event_stop"))
            {
                String eventName = (String) mParams.get("event");
                if (eventName == null)
                    return 0;

                // timeEnd is used unscaled here, unlike activationTime in the since branch.
                Event event = ServiceLocator.getEvents().getActiveEventByType(eventName);
                if(event != null)
                    result = (long) (event.timeEnd() - TimeSource.timeStatic());
                else
                    result = 0;
            }
        }

        return result;
    }

    /**
     * Applies checkCondition to the seconds elapsed since event activation. It gives false when
     * params, since, the event name or an active event is missing.
     */
    private boolean checkTimeBool()
    {
        boolean result = false;

        if(mParams == null)
            return false;

        String since = (String) mParams.get("since");
        if(since == null)
            return false;

        if(since.equals("event_activation"))
        {
            String eventName = (String) mParams.get("event");
            if (eventName == null)
                return false;

            Event event = ServiceLocator.getEvents().getActiveEventByType(eventName);
            if(event != null)
            {
                long secondsPassed = (long) (TimeSource.timeStatic() - event.activationTime()/1000);
                result = checkCondition(secondsPassed);
            }
        }

        return result;
    }

    /**
     * Each param key must exist in the event options with the same runtime class and an equal
     * value, so Integer 3 against Long 3 fails. Null params match any event.
     */
    protected boolean checkEventParams(Event event)
    {
        if(mParams == null)
            return true;

        Set<String> keys = mParams.keySet();
        for(String key : keys)
        {
            Object param = event.getOptions().get(key);
            if(param == null)
                return false;

            Object restrictionParam = mParams.get(key);

            if(param.getClass().equals(restrictionParam.getClass()) && param.equals(restrictionParam))
                continue;

            return false;
        }

        return true;
    }

    /**
     * none requires that no special flag is set, and the three named sub-types each test one bit
     * of the flags. Any other sub-type is matched against active events. Inversion is applied
     * before returning.
     */
    private boolean checkEvent()
    {
        boolean result = false;

        if(mSubType.equals("none"))
        {
            result = ServiceLocator.getGameService().specialFlags() == 0;
        }
        else if(mSubType.equals("halloween"))
        {
            result = (ServiceLocator.getGameService().specialFlags() & 1) != 0;
        }
        else if(mSubType.equals("thanksgiving_day"))
        {
            result = (ServiceLocator.getGameService().specialFlags() & 2) != 0;
        }
        else if(mSubType.equals("xmas"))
        {
            result = (ServiceLocator.getGameService().specialFlags() & 4) != 0;
        }
        else
        {
            result = checkCustomEvent();
        }

        result = checkInverse(result);
        return result;
    }

    /**
     * Computes value / (max / 2) - 1 for today's day of month, or day of week shifted down by one,
     * then multiplies by maxPerc. For example, day 10 of a 30-day month gives 10 / 15 - 1 =
     * -0.333. Other subjects give 0.
     */
    private double getRandCoef(String subj, double maxPerc) {
        double dres = 0.0;
        final boolean isMonthDay = subj.equals("dayOfMonth");
        final boolean isWeekDay = subj.equals("dayOfWeek");
        if (isMonthDay || isWeekDay) {
            Calendar ic = Calendar.getInstance();
            int field = isMonthDay ? Calendar.DAY_OF_MONTH : Calendar.DAY_OF_WEEK;
            double middle = ic.getActualMaximum(field)/2.0;
            double value = ic.get(field);
            if (isWeekDay) value -= 1;
            double coeff = value/middle - 1.0;
            dres = coeff * maxPerc;
        }
        return dres;
    }
    /**
     * Adds round(target * coefficient) to the target, so maxPerc acts as a plain multiplier:
     * target 100, day 10 of 30 and maxPerc 0.3 give -0.1 and -10, so the target becomes 90.
     * Without randomize the target is unchanged.
     */
    private long checkRandom() {
        long currentValue = getValue();
        if (mParams != null) {
            final HashMap<String, Object> randomizeObj = (HashMap<String, Object>)mParams.get("randomize");
            if (randomizeObj != null) {
                String subj = (String)randomizeObj.get("subj");
                Number n= (Number)randomizeObj.get("maxPerc");
                if (subj != null && n != null) {
                    double maxPerc = n.doubleValue();
                    currentValue += Math.round(currentValue * getRandCoef(subj, maxPerc));
                }
            }
        }
        return currentValue;
    }

    /**
     * Compares against the possibly date-adjusted target; an unrecognised condition name yields
     * false before inversion.
     */
    public boolean checkCondition(long currentValue)
    {
        long generalValue = checkRandom();
        boolean result = false;

        if(mCondition.equals("greater"))
            result = currentValue > generalValue;
        else if(mCondition.equals("less"))
            result = currentValue < generalValue;
        else if(mCondition.equals("equal"))
            result = currentValue == generalValue;
        else if(mCondition.equals("equal_or_greater"))
            result = currentValue >= generalValue;
        else if(mCondition.equals("equal_or_less"))
            result = currentValue <= generalValue;
        else if(mCondition.equals("not_equal"))
            result = currentValue != generalValue;

        // unique and event values already carry the inversion.
        if(!mType.equals("unique") && !mType.equals("event"))
            result = checkInverse(result);
        return result;
    }

    /**
     * current goes through currentValue, so it may be the cached value when a trigger is set.
     */
    public HashMap<String, Object> getStatus()
    {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("type", mType);
        res.put("subtype", mSubType);
        res.put("current", currentValue());
        res.put("required", requiredValue());
        return res;
    }
}
