package com.garsanex.android.island.condition;

import com.garsanex.android.island.GameConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class holding an array of conditions.
 * Configuration can specify, through a particular "logic_type" attribute, whether they should be
   considered as to each satisfying the full condition, or as alternatives with any one of them
   satisfying the condition.
 * 
 */
public class ConditionGroup
{
    // Sub-part of the conditions being considered
    private ArrayList<Condition> conditions = new ArrayList<Condition>();
    /**
     * Any other value, including a misspelt one, makes isMet() return false for the whole group.
     */
    private String logicType; // can be "and" or "or"

    public ConditionGroup()
    {
    }

    /**
     * Creates a condition group instance from the data stored under a specified key.
     *
     * The data is the entry under that key in the GameConfig.getRestrictions() dictionary.
     */
    public static ConditionGroup loadByKey(String key)
    {
        // Throws a NullPointerException in init() when the key is absent from the restrictions.
        HashMap<String,Object> stateData = (HashMap<String, Object>) GameConfig.getRestrictions().get(key);
        return ConditionGroup.parse(stateData);
    }

    public static ConditionGroup parse(HashMap<String,Object> config)
    {
        ConditionGroup group = new ConditionGroup();
        group.init(config);
        return group;
    }

    /**
     * Collects the sub_type of every "counter_per_day" item across all restrictions. Duplicates
     * are kept, and every restriction must have an "items" list and every item a "type".
     */
    public static ArrayList<String> listCounterSubTypes()
    {
        ArrayList<String> subTypes = new ArrayList<String>();
        HashMap<String,Object> restrictions = GameConfig.getRestrictions();
        Iterator iterator = restrictions.keySet().iterator();
        while( iterator.hasNext() )
        {
            Object key = iterator.next();
            HashMap<String,Object> restriction = (HashMap<String,Object>) restrictions.get(key);
            ArrayList<HashMap<String,Object>> items = (ArrayList<HashMap<String, Object>>) restriction.get("items");

            for( HashMap<String,Object> item : items )
            {
                String type = (String) item.get("type");
                if( type.equals("counter_per_day") )
                {
                    String subType = (String) item.get("sub_type");
                    subTypes.add(subType);
                }
            }
        }

        return subTypes;
    }

    public void init( HashMap<String,Object> stateData )
    {
        // A missing "logic_type" defaults to "and"; the value is lower-cased, so "OR" works as
        // "or".
        Object logicTypeObj = stateData.get("logic_type");
        if( logicTypeObj != null )
            logicType = ((String)logicTypeObj).toLowerCase();
        else
            logicType = "and";

        ArrayList<HashMap<String,Object>> itemsData = (ArrayList<HashMap<String, Object>>) stateData.get("items");

        // Each item becomes its own Condition; a Condition with a recalcTrigger registers a
        // listener on the EventBus as soon as it is built here.
        for( HashMap<String,Object> itemData: itemsData )
        {
            Condition condition = new Condition(itemData);
            conditions.add(condition);
        }
    }

    /**
     * Returns whether the conditions are being satisfied.
     */
    public boolean isMet()
    {
        // With no conditions, "and" gives true and "or" gives false.
        if( logicType.equals("and") )
            return allMet();
        else if( logicType.equals("or") )
            return anyMet();

        return false;
    }

    public boolean allMet()
    {
        for( Condition item: conditions )
        {
            // Stops at the first unmet condition, so later "counter_per_day" conditions are not
            // evaluated and their counters are not increased.
            if( !item.isSatisfied() )
                return false;
        }

        return true;
    }

    public boolean anyMet()
    {
        for( Condition item: conditions )
        {
            // Stops at the first met condition; later conditions, and their counter side effects,
            // are skipped.
            if( item.isSatisfied() )
                return true;
        }

        return false;
    }

    public ArrayList<Condition> getConditions()
    {
        // Returns the live list, so changes by the caller change this group.
        return this.conditions;
    }

    /**
     * Returns the state of every condition as a map.
     */
    public ArrayList<Object> getStates()
    {
        // Return every condition as a dictionary
        ArrayList<Object> anArray = new ArrayList<Object>();
        for( Condition condition: this.conditions )
        {
            // Each map also computes and caches the condition's current value.
            HashMap<String,Object> map = condition.toMap();
            anArray.add(map);
        }

        return anArray;
    }
}
