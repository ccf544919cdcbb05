/*
 * Decides whether one configured game requirement currently holds, by comparing a live number read
 * from the player's profile, counters, map or events with a required number. The constructor reads
 * a config map; isSatisfied and matchesValue then compare getCurrentValue, which comes from
 * computeValue and its helpers, against getRandomizedValue, which can move the required number by
 * the day of the month or week. The inverse flag flips the result, either inside the computed
 * value for "unique" and "event" types or in matchesValue for all other types. A recalc trigger
 * turns on caching, and the cached value is then refreshed only when that event fires.
 */
package com.garsanex.android.island.condition;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterManager;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.building.TraderBuilding;
import com.garsanex.android.island.building.ValueProvider;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.services.MapController;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Represents an individual condition that is set for the user within the game.
 *
 * Objects of this type are commonly managed in a ConditionGroup, but they can also exist in isolation.
 */
public class Condition
{
    private String type;
    private String subType;
    /**
     * Set only when the config "value" is itself a map; getValue then reads a counter through it
     * and the plain value field is not used.
     */
    private HashMap<String,Object> valueMap;
    private long value;
    private String comparison;
    private HashMap<String,Object> params;
    /**
     * Applied in matchesValue(); for "unique" and "event" types it is applied once, while computing
     * the value.
     */
    private boolean inverse; // when true, the comparison results are inverted.
    /**
     * Holds the last computed current value; it is kept between calls only when recalcTrigger is
     * set.
     */
    private Long cachedValue;
    /**
     * Name of the event whose firing refreshes cachedValue; when it is null, every getCurrentValue
     * call recomputes.
     */
    private String recalcTrigger;
    private EventListener recalcListener;

    /**
     * Defaults: a missing "value" means 1, a missing "condition" means "equal", and a missing
     * "inverse" leaves it false. A non-map "value" is converted with CommonUtils.toLong, so
     * numbers stored as strings or integers all end up as a long.
     */
    public Condition( HashMap<String,Object> data )
    {
        this.type = (String) data.get("type");

        Object subTypeObj = data.get("sub_type");
        if( subTypeObj != null )
            this.subType = (String) subTypeObj;

        Object inverseObj = data.get("inverse");
        if( inverseObj != null )
            this.inverse = (Boolean) inverseObj;

        Object valueObj = data.get("value");
        if( valueObj instanceof HashMap )
            this.valueMap = (HashMap<String,Object>) valueObj;
        else if( valueObj != null )
            this.value = CommonUtils.toLong(valueObj);
        else
            this.value = 1;

        Object conditionObj = data.get("condition");
        if( conditionObj != null )
            this.comparison = (String) conditionObj;
        else
            this.comparison = "equal";

        Object paramsObj = data.get("params");
        if( paramsObj instanceof HashMap )
            this.params = (HashMap<String,Object>) paramsObj;

        recalcTrigger = (String) data.get("recalcTrigger");
        if( recalcTrigger != null )
        {
            // If the caller specifies an event that will trigger re-calculation of the current value, then
            // register a listener that refreshes the cached value.
            recalcListener = new EventListener(recalcTrigger)
            {
                @Override
                public void onEvent( Object param1, Object param2 )
                {
                    // Runs on the event bus, so after construction the cached value follows the
                    // trigger event rather than each read.
                    cachedValue = computeValue();
                }
            };

            // Registration happens in the constructor, so every Condition built with a
            // recalcTrigger stays subscribed to the bus from then on.
            EventBus.getInstance().addListener( recalcListener );
        }
    }

    public String getType()
    {
        return this.type;
    }

    public String getSubType()
    {
        return this.subType;
    }

    /**
     * Params must be present here, and a stored value that is not a String fails the cast.
     */
    public String getParam( String key )
    {
        if( this.params.containsKey( key ) )
            return (String) this.params.get(key);

        return null;
    }

    /** Returns the value reference or component to which the Condition is set to be compared. */
    public long getValue()
    {
        if( this.valueMap != null )
        {
            return getCounterValue();
        }
        else
            return this.value;
    }

    /**
     * Only a value map with type "counter" yields a number: the named counter plus "shift". For
     * example, counter 5 and shift 2 give 7. Any other map type gives 0.
     */
    private long getCounterValue()
    {
        long cur = 0;
        if( ((String)valueMap.get("type")).equals("counter") )
        {
            String counterName = (String) valueMap.get("name");
            // A missing "shift" is passed to CommonUtils.toInt as null; the result is added to the
            // counter as is.
            long shift = CommonUtils.toInt(valueMap.get("shift"));

            cur = AchievementManager.getInstance().getCounter(counterName);
            cur += shift;
        }

        return cur;
    }

    /**
     * Returns whether the current value meets the condition.
     * A met "counter_per_day" condition increments its counter and is checked again.
     */
    public boolean isSatisfied()
    {
        // For "counter_per_day", a met check increments the counter and tests again. For example,
        // with comparison "less" and value 3, a counter of 2 passes, is raised to 3, and then
        // fails 3 < 3. So the call reports true only while the counter stays under the limit after
        // the increment.
        boolean constraintMet = matchesValue(this.getCurrentValue());
        if( this.type.equals("counter_per_day") && constraintMet )
        {
            AchievementManager.getInstance().increaseCounter(1, this.subType);
            // This reread sees the increment only when no recalcTrigger is set; with a trigger,
            // the cached value stays the same until the event fires.
            constraintMet = matchesValue( getCurrentValue() );
        }

        return constraintMet;
    }

    /**
     * Reads params without a null check, so a "concrete_blueprint_part" condition needs params.
     * The requested part number is used only if it is at least 1 and no greater than the number of
     * parts collected. Otherwise part 1 is used, so a request for part 3 with 2 parts collected
     * falls back to 1.
     */
    private int getBlueprintPartNum()
    {
        int partNum = 1;
        Object partNumObj = this.params.get("blueprint_part_num");
        if( partNumObj != null )
        {
            partNum = CommonUtils.toInt(partNumObj);
            int numPartsCollected = ServiceLocator.getUserProfile().getBlueprintStore().getBlueprintPartCount( this.subType );
            if( partNum < 1 || numPartsCollected < partNum )
                partNum = 1;
        }

        return partNum;
    }

    /**
     * With a trigger, the first call computes and fills the cache, and later calls return it until
     * the listener replaces it.
     */
    public long getCurrentValue()
    {
        if( this.cachedValue == null || recalcTrigger == null )
            this.cachedValue = computeValue();

        return this.cachedValue;
    }

    /** Computes the current value for the condition's type. */
    private long computeValue()
    {
        // Starts at 1, so the quest, "unique" and "inTraderList" branches only have to lower it to
        // 0 when their test fails.
        long cur = 1;

        if( this.type.equals("level") )
        {
            cur = ServiceLocator.getUserProfile().getLevel();
        }
        else if( this.type.equals("money1") )
        {
            cur = ServiceLocator.getUserProfile().getMoney1();
        }
        else if( this.type.equals("money2") )
        {
            cur = ServiceLocator.getUserProfile().getMoney2();
        }
        else if( this.type.equals("exp") )
        {
            cur = ServiceLocator.getUserProfile().getExperience();
        }
        else if( this.type.equals("event") )
        {
            // Yields 1 or 0, with inverse already applied inside checkHoliday.
            cur = checkHoliday() ? 1 : 0;
        }
        else if( this.type.equals("resource") )
        {
            cur = ServiceLocator.getUserProfile().getResourceStore().getAmount(this.subType);
        }
        else if( this.type.equals("resource_fabric") )
        {
            long amount = ServiceLocator.getUserProfile().getResourceStore().getAmount(this.subType);
            long fabricAmount = ServiceLocator.getPurchaseManager().getFabricAmount(this.subType);
            // A negative amount from the purchase manager is clamped to 0, so it never lowers the
            // resource amount.
            fabricAmount = Math.max( 0, fabricAmount );
            cur = amount + fabricAmount;
        }
        else if( this.type.equals("time") )
        {
            cur = getTimeLeft();
        }
        else if( this.type.equals("building") )
        {
            // Reads the running total counter for this building id, not the number of these
            // buildings now on the map; "buildingsNow" gives that count.
            String counterName = "count_total_" + this.subType;
            cur = AchievementManager.getInstance().getCounter(counterName);
        }
        else if( this.type.equals("buildingsNow") )
        {
            cur = countBuildings();
        }
        else if( this.type.equals("game_counter") )
        {
            CounterManager counterManager = CounterManager.getInstance();
            cur = counterManager.get(this.subType);
        }
        else if( this.type.equals("counter") )
        {
            cur = AchievementManager.getInstance().getCounter(this.subType);
        }
        else if( this.type.equals("counter_per_day") )
        {
            cur = AchievementManager.getInstance().getCounter(this.subType);
        }
        else if( this.type.equals("blueprint") )
        {
            String subType = this.subType;
            cur = ServiceLocator.getUserProfile().getBlueprintStore().getBlueprintCount(subType);
        }
        else if( this.type.equals("blueprint_part") )
        {
            String subType = this.subType;
            cur = ServiceLocator.getUserProfile().getBlueprintStore().getBlueprintPartsTotal(subType);
        }
        else if( this.type.equals("concrete_blueprint_part") )
        {
            String subType = this.subType;
            int partNum = getBlueprintPartNum();
            cur = ServiceLocator.getUserProfile().getBlueprintStore().getBlueprintPartValue(subType, partNum);
        }
        else if( this.type.equals("active_quest") )
        {
            if( !ServiceLocator.getAchievementTracker().isActiveQuest(this.getSubType()) )
                cur = 0;
        }
        else if( this.type.equals("finished_quest") )
        {
            if( !ServiceLocator.getAchievementTracker().isFinishedQuest(this.getSubType()) )
                cur = 0;
        }
        else if( this.type.equals("energy_consumer") )
        {
            // -1 means no part was given, and then the live map object is used.
            int partNum = -1;
            if( this.params != null )
            {
                Number n1 = (Number) this.params.get("part_num");
                if( n1 != null )
                    partNum = n1.intValue();
            }

            // For a part other than the current one, the building is looked up by name in that
            // part's stored data, and its "mEnergyCount" is used, or 0 if the field is missing.
            if( partNum != -1 && partNum != ServiceLocator.getGameController().getCurrentPartNum() )
            {
                HashMap<String,Object> building = findBuilding(getBuildings(partNum), this.subType);
                if( building == null )
                    cur = 0;
                else
                {
                    Number mEnergyCount = (Number) building.get("mEnergyCount");
                    cur = mEnergyCount != null ? mEnergyCount.intValue() : 0;
                }
            }
            else
            {
                Building building = (Building) ServiceLocator.getMapController().getObjects().findObjectByName(this.subType);
                // A missing object or one that is not a ValueProvider counts as 0.
                cur = building instanceof ValueProvider ? ((ValueProvider) building).getCount() : 0;
            }
        }
        else if( this.type.equals("unique") )
        {
            // checkUnique has already applied inverse, so this 1 or 0 must not be inverted again
            // in matchesValue.
            boolean matchesUnique = checkUnique();
            if( !matchesUnique )
                cur = 0;
        }
        else if( this.type.equals("energy_buildings") )
        {
            int partNum = 0;
            ArrayList<String> excludes = null;

            if( this.params != null )
            {
                Integer partNumObj = (Integer) this.params.get("part_num");
                if( partNumObj != null )
                    partNum = partNumObj.intValue();

                excludes = (ArrayList<String>) this.params.get("excludes");
            }

            cur = countBuildingsExcluding(partNum, excludes);
        }
        else if( this.type.equals("inTraderList") )
        {
            TraderBuilding trader = (TraderBuilding) ServiceLocator.getMapController().getObjects().findObjectByName("trader");

            // Without params, "exist" is taken as false, so the condition asks that the trader not
            // hold the item.
            boolean exist = this.params != null ? ((Boolean)this.params.get("exist")).booleanValue() : false;

            if( exist )
            {
                // user should have at least one of this
                boolean hasItem = trader.containsItem(this.getSubType());
                if( !hasItem )
                    cur = 0;
            }
            else
            {
                // user should have none of this
                boolean hasItem = trader.containsItem(this.getSubType());
                if( hasItem )
                    cur = 0;
            }
        }
        else if( this.type.equals("resource_diff") )
        {
            String questName = (String) this.params.get("quest_name");
            Quest quest = ServiceLocator.getAchievementTracker().getQuest(questName);
            if( quest == null )
            {
                cur = 0;
            }
            else
            {
                // Collected amount minus the subType counter plus the quest's start value. For
                // example, 50 collected, a counter of 30 and a start value of 10 give 30. The
                // result is floored at 0.
                cur = AchievementManager.getInstance().getCounter("count_" + this.getParam("res_name") + "_collected")
                        - AchievementManager.getInstance().getCounter( this.getSubType() )
                        + quest.getStartValue( this.getSubType() );

                if( cur < 0 )
                    cur = 0;
            }
        }
        else if( this.type.equals("use_building_energy") )
        {
            // Remaining energy capacity, found as the maximum minus the amount in use.
            cur = ServiceLocator.getCounter().getMaxEnergy() - ServiceLocator.getCounter().getUsedEnergy();
        }
        else
        {
            // An unrecognised type gives 0 and never 1.
            cur = 0;
        }

        return cur;
    }

    /**
     * Returns null when the game controller has no data for that part.
     */
    private ArrayList<HashMap<String,Object>> getBuildings( int partNum )
    {
        HashMap<String,Object> partData = ServiceLocator.getGameController().getPartInfo( partNum );

        return partData == null ? null : (ArrayList<HashMap<String, Object>>) partData.get("buildings");
    }

    /**
     * Returns the first entry whose "name" equals objectId, or null if the list is null or has no
     * match.
     */
    private HashMap<String,Object> findBuilding( ArrayList<HashMap<String,Object>> buildingsData, String objectId )
    {
        if( buildingsData == null )
            return null;

        for( HashMap<String,Object> hashMap : buildingsData )
        {
            String name = (String) hashMap.get("name");
            if( objectId.equals( name ) )
                return hashMap;
        }

        return null;
    }

    /**
     * Counts how many buildings matching the subType are on the given part, skipping those in states 1 and 6.
     */
    private int countBuildings()
    {
        // A null subType counts as 0 buildings.
        int cur = 0;
        if( this.subType != null )
        {
            int partNum = 0;
            if( this.params != null )
            {
                Integer partNumObj = (Integer) this.params.get("part_num");
                if( partNumObj != null )
                    partNum = partNumObj.intValue();
            }

            // When the part number refers to the current part, count the objects on the map.
            if( ServiceLocator.getMapController().getTileCount() == partNum )
            {
                Collection<Building> allObjects = ServiceLocator.getMapController().getObjects().getAll();
                for( Building building: allObjects )
                {
                    if( building.getObjectId().equals(this.subType)
                        && building.getState() != 1
                        && building.getState() != 6 )
                    {
                        cur++;
                    }
                }
            }
            else
            {
                // Otherwise count the matching entries in the stored data of that part.
                ArrayList<HashMap<String, Object>> buildings = getBuildings(partNum);
                // Stored part data has no state check, so every entry with a matching name is
                // counted.
                if( buildings != null )
                {
                    for( HashMap<String,Object> hashMap : buildings )
                    {
                        String name = (String) hashMap.get("name");
                        if( name != null && this.subType.equals(name) )
                            cur++;
                    }
                }
            }
        }

        return cur;
    }

    /** Returns the value to which the current value is to be compared. */
    public int getRequiredValue()
    {
        // These types compute 1 or 0, so the required value shown is fixed at 1 whatever "value"
        // holds.
        if( this.type.equals("unique") || this.type.equals("event") )
            return 1;

        return (int) getValue();
    }

    /** Checks the "unique" condition named by the subType. */
    private boolean checkUnique()
    {
        // An unrecognised subType stays false before inversion, so with inverse set it comes out
        // true.
        boolean result = false;

        if( this.subType.equals("trader_working") )
        {
            Building _trader = (Building) ServiceLocator.getMapController().getObjects().findObjectByName("trader");
            if( _trader != null )
                result = _trader.getState() == 3 ? true : false;
        }
        else if( this.subType.equals("pier_working") )
        {
            Building pier = (Building) ServiceLocator.getMapController().getObjects().findObjectByName("pier");
            if( pier != null && pier.getState() == 3 )
                result = true;
        }
        else if( this.subType.equals("only_static_buildings") )
        {
            int partNum = 0;
            if( this.params != null )
            {
                Integer n1 = (Integer) this.params.get("part_num");
                if( n1 != null )
                    partNum = n1.intValue();
            }

            boolean isStaticOnly = isStaticOnly(partNum);
            if( isStaticOnly )
                result = true;
        }
        else if( this.subType.equals("energy_buildings") )
        {
            int partNum = 0;
            ArrayList<String> excludes = null;

            if( this.params != null )
            {
                Integer partNumObj = (Integer) this.params.get("part_num");
                if( partNumObj != null )
                    partNum = partNumObj.intValue();

                excludes = (ArrayList<String>) this.params.get("excludes");
            }

            result = hasBuildingsExcluding( partNum, excludes );
        }

        // Inverse is applied here, once, for every "unique" subType.
        result = applyInverse( result );

        return result;
    }

    /**
     * Works only when the map's tile count equals partNum; for any other part it returns false. A
     * required count of 0 succeeds at once, even on an empty map.
     */
    protected boolean hasBuildingsExcluding( int partNum, ArrayList<String> excludedIds )
	{
		MapController mapController = ServiceLocator.getMapController();
		if( mapController.getTileCount() == partNum )
		{
			// Uses getValue(), so a counter map in "value" sets the number required.
			long numRequired = getValue();
			if( getValue() == 0 )
				return true;

			int count = 0;
			Collection<Building> objectList = mapController.getObjects().getAll();
			for( Building object : objectList )
			{
				// Only objects with a building tag and positive energy use are counted.
				if( object.hasBuildingTag() && object.getEnergyUse() > 0 )
				{
					// Skip excluded object ids
					if( excludedIds != null && excludedIds.contains(object.getObjectId()) )
						continue;

					count++;
					if( count >= numRequired ) // early return, so the function can save a little time.
						return true;
				}
			}
		}

		return false;
	}

    /**
     * Counts how many buildings using energy there are, with a few excludes.
     *
     * @param partNum Part number of the part we are applying the constraint to.
     */
    protected int countBuildingsExcluding( int partNum, ArrayList<String> excludedIds )
    {
        int count = 0;
        MapController mapController = ServiceLocator.getMapController();
        if( mapController.getTileCount() == partNum )
        {
            Collection<Building> objectList = mapController.getObjects().getAll();
            for( Building object : objectList )
            {
                boolean isUsingEnergy = object.hasBuildingTag() && object.getEnergyUse() > 0;
                boolean isExcluded = excludedIds != null && excludedIds.contains(object.getObjectId());
                if( isUsingEnergy && !isExcluded )
                    count++;
            }
        }

        return count;
    }

    /**
     * On the live map, any object with a building tag that needs a warehouse makes this false. In
     * stored part data, an entry whose building info has "building" but not "nowarehouse" does the
     * same.
     */
    protected boolean isStaticOnly( int partNum )
    {
        // We check if every object from the current part meets the criteria of being a static object, or not needing storage/warehouse.
        MapController mapController = ServiceLocator.getMapController();
        if( mapController.getTileCount() == partNum )
        {
            Collection<Building> allObjects = ServiceLocator.getMapController().getObjects().getAll();
            for( Building object : allObjects )
            {
                boolean isUsingEnergy = object.hasBuildingTag() && object.needsWarehouse();
                if( isUsingEnergy )
                    return false;
            }
        }
        else
        {
            // Part data
            ArrayList<HashMap<String, Object>> buildings = getBuildings(partNum);
            // A part with no data has no buildings.
            if( buildings == null )
                return true;
            for( HashMap<String, Object> building : buildings )
            {
                String name = (String) building.get("name");
                // Looks up each stored building name in the key-value store; the returned map is
                // used without a null check.
                HashMap<String, Object> item = ServiceLocator.getKeyValueStore().getBuildingInfo(name);
                if( item.containsKey("building") && !item.containsKey("nowarehouse") )
                    return false;
            }
        }

        return true;
    }

    /**
     * Shared by checkUnique, checkHoliday and matchesValue; matchesValue skips it for "unique" and
     * "event" so that the flag is applied only once.
     */
    private boolean applyInverse( boolean flag )
    {
        if( this.inverse )
            return !flag;

        return flag;
    }

    /** Checks the params against the options of the event named by the subType. */
    private boolean matchesEvent()
    {
        // An unknown event id gives false.
        boolean result = false;
        String subType = this.subType;
        GameEvent event = ServiceLocator.getItemRepository().getEvent(subType);
        if( event != null )
            result = matchesEventParams( event );

        return result;
    }

    /**
     * Long.MAX_VALUE is the default, so with an "equal_or_less" comparison an unconfigured time
     * condition fails. "since" takes precedence over "till", and a "since" other than
     * "event_activation" keeps the default.
     */
    private long getTimeLeft()
    {
        long result = Long.MAX_VALUE;
        if( this.params != null )
        {
            String since = (String) this.params.get("since");
            String till = (String) this.params.get("till");

            if( since != null )
            {
                if( since.equals("event_activation") )
                {
                    String eventId = (String) this.params.get("event");
                    if( eventId != null )
                    {
                        GameEvent event = ServiceLocator.getItemRepository().getEvent(eventId);
                        if( event == null )
                            result = Long.MAX_VALUE;
                        else
                            result = (long) GameTimer.getCurrentTime() - (event.getActivationTime() / 1000);
                    }
                }
            }
            else if( till != null )
            {
                if( till.equals("event_stop") )
                {
                    String eventId = (String) this.params.get("event");
                    if( eventId == null )
                    {
                        // A missing event id or an unknown event counts as no time left.
                        result = 0;
                    }
                    else
                    {
                        GameEvent event = ServiceLocator.getItemRepository().getEvent(eventId);
                        if( event == null )
                            result = 0;
                        else
                            result = event.getTimeEnd() - (long) GameTimer.getCurrentTime();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Every param key must appear in the event options with a value of the same class that is
     * equal to it. For example, an Integer 5 does not match a Long 5. Null params match any event.
     */
    protected boolean matchesEventParams( GameEvent event )
    {
        if( this.params != null )
        {
            Iterator iterator = this.params.keySet().iterator();
            while( iterator.hasNext() )
            {
                String next = (String) iterator.next();
                Object value = event.getOptions().get(next);
                if( value == null )
                    return false;

                Object value2 = this.params.get(next);
                if( !value.getClass().equals(value2.getClass()) || !value.equals(value2) )
                    return false;
            }
        }

        return true;
    }

    /** Returns a factor between about -maximum and maximum from the position of today within the month or week. */
    private double seasonFactor( String subj, double maximum )
    {
        // For example, in a 30-day month the divider is 15, so day 15 gives 0, day 30 gives 1 and
        // day 1 gives about -0.93. For the week, DAY_OF_WEEK runs from 1 to 7 and is shifted to 0
        // to 6 over a divider of 3.5, so Sunday gives -1 and Saturday about 0.71. Any other subj
        // gives 0.
        double result = 0;
        boolean isDayOfMonth = subj.equals("dayOfMonth");
        boolean isDayOfWeek = subj.equals("dayOfWeek");
        if( isDayOfMonth || isDayOfWeek )
        {
            Calendar nowTime = Calendar.getInstance();
            int field = isDayOfMonth ? Calendar.DAY_OF_MONTH : Calendar.DAY_OF_WEEK;
            int maxValue = nowTime.getActualMaximum(field);
            double divider = maxValue / 2d;
            double current = nowTime.get(field);
            if( isDayOfWeek )
                current -= 1;

            result = (current / divider) - 1;
            result *= maximum;
        }

        return result;
    }

	private long getRandomizedValue()
	{
		long result = getValue();
		if( this.params != null )
		{
			HashMap<String, Object> map = (HashMap<String, Object>) this.params.get("randomize");
			if( map != null )
			{
                String subjName = (String) map.get("subj");
                Number maxPercentageNum = (Number) map.get("maxPerc");
                if( subjName != null && maxPercentageNum != null )
                {
                    double seasonFactor = seasonFactor(subjName, maxPercentageNum.doubleValue());
                    // The factor is multiplied by the required value and rounded. For example,
                    // value 100, maxPerc 0.2 and day 1 of a 30-day month give round(-18.67) = -19,
                    // so 81 is required.
                    long factorApplied = Math.round(seasonFactor * result);
                    result = result + factorApplied;
                }
			}
		}

		return result;
	}

    /** Compares the current value of the condition object to the specified parameter value, based on the parameters and comparison that are set. */
    public boolean matchesValue( long currentValue )
    {
        // The required value is recomputed on every call, so a randomized requirement can shift
        // from day to day.
        long value = getRandomizedValue();
        // An unrecognised comparison leaves false, which inverse can then turn to true for types
        // other than "unique" and "event".
        boolean result = false;

        if( this.comparison.equals("greater") )
            result = currentValue > value;
        else if( this.comparison.equals("less") )
            result = currentValue < value;
        else if( this.comparison.equals("equal") )
            result = currentValue == value;
        else if( this.comparison.equals("equal_or_greater") )
            result = currentValue >= value;
        else if( this.comparison.equals("equal_or_less") )
            result = currentValue <= value;
        else if( this.comparison.equals("not_equal") )
            result = currentValue != value;

        // unique and event values already carry the inversion.
        if( !this.type.equals("unique") && !this.type.equals("event") )
            result = applyInverse(result);

        return result;
    }

    /**
     * Reading "current" goes through getCurrentValue, so it may compute a fresh value, or fill the
     * cache when a trigger is set.
     */
    public HashMap<String,Object> toMap()
    {
        HashMap<String,Object> stateMap = new HashMap<String,Object>();
        stateMap.put( "type", this.type );
        stateMap.put( "subtype", this.subType );
        stateMap.put( "current", this.getCurrentValue() );
        stateMap.put( "required", this.getRequiredValue() );

        return stateMap;
    }

    private boolean checkHoliday()
    {
        // "none" holds only when no holiday flag is set at all. "halloween", "thanksgiving_day"
        // and "xmas" each test their own flag bit, so flags 0x5 satisfy "halloween" and "xmas" but
        // not "thanksgiving_day".
        boolean result = true;
        if( this.subType.equals("none") )
        {
            if( ServiceLocator.getGameController().getHolidayFlags() != 0 )
			{
                result = false;
			}
        }
        else
        {
            String holidayType = this.subType;
            if( holidayType.equals("halloween") )
            {
                boolean flag = (ServiceLocator.getGameController().getHolidayFlags() & 0x1) != 0;
                if( !flag )
                    result = false;
            }
            else if( holidayType.equals("thanksgiving_day") )
            {
                boolean flag = (ServiceLocator.getGameController().getHolidayFlags() & 0x2) != 0;
                if( !flag )
                    result = false;
            }
            else if( holidayType.equals("xmas") )
            {
                boolean flag = (ServiceLocator.getGameController().getHolidayFlags() & 0x4) != 0;
                if( !flag )
                    result = false;
            }
            else
            {
                // Otherwise the subType names an event whose options must match the params
                result = matchesEvent();
            }
        }

        // Inverse is applied here, so the "event" branch of computeValue returns the final 1 or 0.
        result = applyInverse(result);

        return result;
    }
}
