/*
 * Runs the island's clickable people. It turns idle tourists into staff on timed,
 * probability-rolled schedules for each configured person group, and expires that staff again. It
 * rewards or charges the player when a staff member is accepted or declined, keeps building badges
 * at a count derived from the building total, and spawns walking visitors from the pier with click
 * effects and drops. Person types and visitor configs are static, while per-group timing state is
 * written into the personGroups maps and saved and loaded by list index. The owner calls update
 * each frame to advance and prune actors, and updateSpawning to expire and spawn staff.
 */
package com.garsanex.android.island.building2;

import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.common.NumberUtils;
import com.garsanex.android.common.Statistics;
import com.garsanex.android.island.R;
import com.garsanex.android.island.AchievementCounters;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MapTouchLayer;
import com.garsanex.android.island.BuildingOverlay;
import com.garsanex.android.island.PersonActor;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.RandomTypeTask;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.WanderTask;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.FlyingRewardNode;
import com.garsanex.android.island.ShortPoint;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.dialogs.AwardDialog;
import com.garsanex.android.island.dialogs.BuySliderDialog;
import com.garsanex.android.island.dialogs.ResourceSellSliderDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.ac.trader.TraderItemWindow;
import com.garsanex.android.island.services.PlayerProfile;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class PersonController
{
    /**
     * Used by spawnVisitorWithCallback: when check returns true the click on that visitor is
     * ignored, so no energy is taken, no effect runs and no reward is given.
     */
    public static interface ConditionCallback
    {
        public boolean check();
    }

    /**
     * Person type definitions, indexed by the type ids listed in each group's persons list. The
     * field is static and is loaded by the first constructor that finds it null, so every later
     * instance shares the same list without reloading it.
     */
    static private ArrayList<HashMap<String, Object> > staffTypes = null;
    /**
     * Visitor definitions keyed by group name, each holding a visitors map keyed by instance name;
     * getVisitorConfig walks these two levels.
     */
    static private HashMap<String, Object> visitorConfigs = null;
    
    /**
     * Group config maps, one per spawn group, indexed by the number before the underscore in a
     * staff tourist's text. The runtime keys skipsCount, lastAddTime, addPeriod and lastAddPeriod
     * are written into these same maps beside the config keys, so the maps hold both configuration
     * and live state.
     */
    private ArrayList<HashMap<String, Object> > personGroups;

    private MapTouchLayer layer;
    private IslandMap world;
    
    /**
     * Every actor advanced by update each frame; the lists below mark an actor's role, so removal
     * code takes an actor out of both this list and its role list.
     */
    private ArrayList<PersonActor> actors = new ArrayList<PersonActor>();
    /**
     * Idle tourists that can become staff. Its size decides whether an expired or clicked staff
     * member rejoins the pool or is removed outright, and trySpawnTourists does nothing while it
     * is empty.
     */
    private ArrayList<BubbleCreature> tourists = new ArrayList<BubbleCreature>();
    /**
     * Staff overlay badges, kept at the count computed in refreshStaffCount.
     */
    private ArrayList<BuildingOverlay> badges = new ArrayList<BuildingOverlay>();
    /**
     * Tourists placed on the layer as clickable staff; updateTouristTimers expires them by time
     * and removeFinishedTourists drops those marked waiting.
     */
    private ArrayList<BubbleCreature> activeTourists = new ArrayList<BubbleCreature>();
    /**
     * Walking visitors spawned from the pier or added through addVisitorToScene.
     */
    private ArrayList<BubbleCreature> visitors = new ArrayList<BubbleCreature>();
    
    /**
     * Factor applied to every period getAddPeriod returns; nothing shown here changes it from 1.0.
     */
    private double periodMultiplier = 1.0;
    /**
     * Factor applied to the computed limit in getStaffLimit.
     */
    private double countMultiplier = 1.0;
    /**
     * Set when group 3 rolled successfully but no free tourist existed; the next eligible pass of
     * group 3 in trySpawnTourists skips its probability roll and clears the flag.
     */
    private boolean forceStaffFromTourist = false;
    
    /**
     * Held through a weak reference so the controller does not keep the listener object alive;
     * setListener replaces or clears it.
     */
    private WeakReference<ControllerListener> listener;

    public static interface ControllerListener
    {
    }

    /**
     * Static data is loaded only while staffTypes is still null, but the group list is fetched
     * from the config manager and checked on every construction; loadState is meant to run after
     * this to restore saved timing.
     */
    public PersonController(MapTouchLayer aLayer, IslandMap aWorld)
    {
        if (staffTypes == null)
            initStaticData();

        loadGroups();

        layer = aLayer;
        world = aWorld;
    }

    private void initStaticData()
    {
        // touchStaff is cast to a list of maps, so a config value of another collection type fails
        // here with a ClassCastException.
        staffTypes = (ArrayList<HashMap<String, Object> >)ServiceLocator.getConfigManager().getValue("touchStaff");
        visitorConfigs = GameConfig.getVisitorConfigs();
    }

    /**
     * Sums the probability of every person type listed in each group and logs an error when the
     * total is more than 0.0001 away from 1. For example, types at 0.5, 0.3 and 0.2 pass, while
     * 0.5 and 0.4 log a total of 0.90000. It only logs, and spawning goes on with the configured
     * values.
     */
    private void checkGroupProbabilities()
    {
        for (int i = 0; i < personGroups.size(); ++i)
        {
            ArrayList<Integer> group = (ArrayList<Integer>)personGroups.get(i).get("persons");
            double prob = 0.0;

            Iterator<Integer> iter = group.iterator();
            while (iter.hasNext())
            {
                int key = iter.next();
                HashMap<String, Object> tourist = staffTypes.get(key);

                prob += NumberUtils.toDouble(tourist.get("probability"));
            }

            if (Math.abs(prob - 1.0) > 0.0001)
                Log.e("PersonController", String.format("total probability is %1.5f for group %d", prob, i));
        }
    }
    
    private void loadGroups()
    {
        personGroups = (ArrayList<HashMap<String, Object>>)ServiceLocator.getConfigManager().getValue("personGroups");

        checkGroupProbabilities();
    }
    
    /**
     * A null state leaves every group as configured. A map without a groups key is the older
     * layout, which restores group 0 only. A missing or mistyped value there throws and is
     * swallowed by the catch, and the remaining values of that layout are then left unset.
     */
    public void loadState(HashMap<String, Object> aState)
    {
        if (aState == null) return;
        
        if (aState.containsKey("groups") == false)
        {
            // считываем старый формат сохранения
            try
            {
                setSkipsCount(0, (Integer)aState.get("mSkipsCount"));
                setLastAddTime(0, (Double)aState.get("mLastAddTime"));
                if (aState.containsKey("mCurrentStaffAddPeriod"))
                    setAddPeriod(0, (Double)aState.get("mCurrentStaffAddPeriod"));
            }
            catch (Exception e) {}

            return;
        }
        
        // Saved entries are matched to groups by position, so the saved list must keep the order
        // saveState wrote and must not hold more entries than personGroups.
        ArrayList<HashMap<String, Object> > persons = (ArrayList<HashMap<String, Object> >)aState.get("groups");

        for (int i = 0; i < persons.size(); ++i)
        {
            HashMap<String, Object> person = personGroups.get(i);
            HashMap<String, Object> state = persons.get(i);

            person.put("skipsCount", state.get("skipsCount"));

            // Without the clamp below, trySpawnTourists would hold this group back until the clock
            // passed the saved time plus its add period.
            Number lastAddTime = (Number)state.get("lastAddTime");
            if (lastAddTime.doubleValue() > GameTimer.getTime())
            {
                // время последнего добавления не может быть позже текущего
                lastAddTime = GameTimer.getTime();
            }

            person.put("lastAddTime", lastAddTime);

            // addPeriod and lastAddPeriod are copied only when they were saved, so other groups
            // keep deriving their period from defaultAddPeriod.
            if (state.containsKey("addPeriod"))
                person.put("addPeriod", state.get("addPeriod"));
            if (state.containsKey("lastAddPeriod"))
                person.put("lastAddPeriod", state.get("lastAddPeriod"));
        }
    }

    /**
     * Builds one map per group, in personGroups order, under groups; loadState reads them back by
     * index. The values come from the getters, so a group that never spawned is saved with
     * lastAddTime 0 and skipsCount 0. The period keys are written only for groups that currently
     * hold them.
     */
    public HashMap<String, Object> saveState()
    {
        HashMap<String, Object> map = new HashMap<String, Object>();

        ArrayList<HashMap<String, Object> > persons = new ArrayList<HashMap<String, Object> >();

        for (int i = 0; i < personGroups.size(); ++i)
        {
            HashMap<String, Object> state = new HashMap<String, Object>();
            state.put("skipsCount", new Integer(getSkipsCount(i)));
            state.put("lastAddTime", new Double(getLastAddTime(i)));
            if (personGroups.get(i).containsKey("addPeriod"))
                state.put("addPeriod", new Double(getAddPeriod(i)));
            if (personGroups.get(i).containsKey("lastAddPeriod"))
                state.put("lastAddPeriod", new Double(getAddPeriod(i)));

            persons.add(state);
        }

        map.put("groups", persons);

        return map;
    }

    /**
     * Empty hook called after a staff click is resolved; being protected, it can be overridden by
     * a subclass that needs to react.
     */
    protected void notifyChanged()
    {
    }

    /**
     * Takes a tourist out of the scene for good: it leaves actors, the layer and activeTourists
     * and loses its sprite. The tourists pool is left as it is.
     */
    public void removeTourist(BubbleCreature aTourist)
    {
        actors.remove(aTourist);
        layer.removeItem(aTourist);
        aTourist.removeSprite();
        activeTourists.remove(aTourist);
    }
    
    /**
     * Returns a staff tourist to the idle pool. It leaves the layer and activeTourists, and its
     * bubble and click listener are cleared so it no longer leads to onTouristAccepted. It stays
     * in actors and keeps being updated.
     */
    public void makeTourist(final BubbleCreature aTourist)
    {
        layer.removeItem(aTourist);
        tourists.add(aTourist);
        aTourist.setBubbleImage(null);
        aTourist.setListener(null);
        activeTourists.remove(aTourist);
    }

    /**
     * The choice depends on the pool, not on this tourist: with at least one idle tourist the
     * clicked one rejoins the pool, otherwise it is removed. updateTouristTimers applies the same
     * rule to expired staff.
     */
    private void handleTouristClick(BubbleCreature aTourist)
    {
        if (tourists.size() > 0)
        {
            Log.v("MapTouchStaffController", "makeTourist after click");

            makeTourist(aTourist);
        }
        else
        {
            Log.v("MapTouchStaffController", "removeTourist after click");

            removeTourist(aTourist);
        }
    }

    /**
     * Reads a per-level list from a person type and picks the entry for the player's level,
     * clamped to the last entry. For example, a list of three values at level 5 gives index min(2,
     * 5) = 2. A missing type or list returns 0.
     */
    private int getScaledGroupValue(int aGroupId, String aName)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)staffTypes.get(aGroupId);
        if (tourist == null) return 0;

        ArrayList<Integer> values = (ArrayList<Integer>)tourist.get(aName);
        if (values == null) return 0;

        int index = Math.min(values.size()-1, ServiceLocator.getProfile().getLevel());

        return (Integer)values.get(index);
    }

    /**
     * Resource entries of a person type, each with name and count, or null when the type has none;
     * onTouristAccepted treats negative counts as costs.
     */
    private ArrayList<HashMap<String, Object> > getResources(int aType)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)staffTypes.get(aType);
        if (tourist == null) return null;

        return (ArrayList<HashMap<String, Object> >)tourist.get("resources");
    }

    /**
     * Once the group has been clicked, as recorded in the personGroupFirstClick_ statistic that
     * onTouristAccepted sets to 1, probabilitySecond replaces the plain probability when
     * configured. Before the first click the plain probability is used, and it must be stored as a
     * Double.
     */
    private double getProbability(int aGroupId)
    {
        HashMap<String, Object> personGroup = (HashMap<String, Object>)personGroups.get(aGroupId);    

        if (personGroup.containsKey("probabilitySecond") && (Statistics.getInstance().getValue("personGroupFirstClick_"+String.valueOf(aGroupId)) >= 1))
        {
            return NumberUtils.toDouble(personGroup.get("probabilitySecond"));
        }

        return (Double)personGroup.get("probability");
    }

    /**
     * -1 means the group is not tied to an island part, and trySpawnTourists then considers it on
     * any part.
     */
    private int getIslandPart(int aGroupId)
    {
        HashMap<String, Object> personGroup = (HashMap<String, Object>)personGroups.get(aGroupId);    

        Integer ip = (Integer)personGroup.get("island_part");

        return (ip == null) ? -1 : ip;
    }

    /**
     * An explicit addPeriod, set by updateSkipPeriod or restored by loadState, wins. Otherwise
     * defaultAddPeriod is either a plain number or a tier table driven by an achievement counter.
     * The chosen value is then multiplied by periodMultiplier.
     */
    private double getAddPeriod(int aGroupId)
    {
        HashMap<String, Object> personGroup = (HashMap<String, Object>)personGroups.get(aGroupId);
        double result = 0;
        if (personGroup.containsKey("addPeriod"))
        {
            result = (Double)personGroup.get("addPeriod");
        }
        else
        {
            // In a tier table, periods is an ordered list of count thresholds that may end with an
            // infinity entry, and the first tier whose count is at least the counter wins. With
            // tiers 5→60, 20→120 and infinity→300, a counter of 12 gives 120. A counter of 25
            // passes both finite tiers and reaches infinity, whose predecessor count 20 is below
            // 25, so it gives 300.
            if (personGroup.get("defaultAddPeriod") instanceof HashMap)
            {
                HashMap<String,Object> period = (HashMap<String,Object>)personGroup.get("defaultAddPeriod");
                String counterName = String.valueOf(period.get("counter"));
                long counter = AchievementCounters.getInstance().getValue(counterName);
                // A counter of zero or less yields Double.MAX_VALUE, so addPeriod plus lastAddTime
                // never reaches the current time and the group does not spawn.
                if (counter > 0)
                {
                    double lastAddPeriod = NumberUtils.toDouble(personGroup.get("lastAddPeriod"));
                    ArrayList<HashMap<String, Object> > periods = (ArrayList<HashMap<String, Object> >)period.get("periods");
                    for (HashMap<String, Object> iter : periods)
                    {
                        if (String.valueOf(iter.get("count")).equals("infinity"))
                        {
                            // The infinity threshold is read from the entry before it, so infinity
                            // cannot be the first tier.
                            if (counter > NumberUtils.toLong(periods.get(periods.indexOf(iter)-1).get("count")))
                                result = NumberUtils.toDouble(iter.get("period"));
                        }
                        else
                        {
                            if (counter <= NumberUtils.toLong(iter.get("count")))
                            {
                                result = NumberUtils.toDouble(iter.get("period"));
                                break;
                            }
                        }
                    }

                    // пока прежний период не истёк, используется он
                    double lastTime = getLastAddTime(aGroupId);
                    double nowTime = GameTimer.getTime();
                    // When a previous period is stored and has already run out since the last add,
                    // that stored period replaces the tier value just found.
                    if ((lastAddPeriod > 0) && (lastTime + lastAddPeriod < nowTime))
                        result = lastAddPeriod;

                    // A zero result, such as a counter above every finite tier with no infinity
                    // entry, turns into Double.MAX_VALUE and disables spawning. Any other value is
                    // remembered as lastAddPeriod for the next call.
                    if (result == 0)
                        result = Double.MAX_VALUE;
                    else
                        personGroup.put("lastAddPeriod", result);
                }
                else
                    result = Double.MAX_VALUE;
            }
            else
            {
                result = (Double)personGroup.get("defaultAddPeriod");
                // Only group 4 gets the marathon_pvp_staff_frequency scaling. mult is a percentage
                // of the period and add is added afterwards. For example, 600 with mult -20 and
                // add 30 gives 600 - 120 + 30 = 510.
                if (aGroupId == 4)
                {
                    result = result + ServiceLocator.getBonusManager().getModifier("marathon_pvp_staff_frequency", "mult")/100.0f*result;
                    result = result + (float)ServiceLocator.getBonusManager().getModifier("marathon_pvp_staff_frequency", "add");
                }
            }
        }

        return result*periodMultiplier;
    }

    /**
     * Stores an explicit period that overrides defaultAddPeriod until resetGroup removes it.
     */
    private void setAddPeriod(int aGroupId, double aPeriod)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)personGroups.get(aGroupId);    

        tourist.put("addPeriod", new Double(aPeriod));
    }
    
    /**
     * 0 when the group has never spawned, so its first spawn waits only until the clock reaches
     * the add period itself.
     */
    private double getLastAddTime(int aGroupId)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)personGroups.get(aGroupId);    

        if (tourist.containsKey("lastAddTime") == false)
        {
            return 0;
        }
        
        return (Double)tourist.get("lastAddTime");
    }

    private void setLastAddTime(int aGroupId, double aTime)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)personGroups.get(aGroupId);    

        tourist.put("lastAddTime", new Double(aTime));
    }
    
    /**
     * A missing count reads as 0, which is also the state resetGroup restores by removing the key.
     */
    private int getSkipsCount(int aGroupId)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)personGroups.get(aGroupId);    

        Object result = tourist.get("skipsCount");
        
        if (result == null)
            return 0;
        
        return (Integer)result;
    }
    
    private void setSkipsCount(int aGroupId, int aSkipsCount)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)personGroups.get(aGroupId);    

        tourist.put("skipsCount", new Integer(aSkipsCount));
    }
    
    /**
     * Only compared with zero in updateSkipPeriod, where a positive value turns on period growth
     * for expired staff.
     */
    private int getPeriodIncCount(int aGroupId)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)personGroups.get(aGroupId);    

        Object result = tourist.get("periodIncCount");
        
        if (result == null)
            return 0;
        
        return (Integer)result;
    }
    
    /**
     * Multiplier applied to the add period on every tenth skip; it reads as 0 when the key is
     * unset.
     */
    private double getPeriodIncMult(int aGroupId)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)personGroups.get(aGroupId);    

        Object result = tourist.get("periodIncMult");
        
        if (result == null)
            return 0.0;
        
        return (Double)result;
    }
    
    /**
     * How long staff from this group stays clickable before updateTouristTimers expires it. Group
     * 5 uses its add period instead of activePeriod. Group 4 gets the marathon_pvp_staff_frequency
     * scaling, so 60 with mult 50 and add 0 gives 90.
     */
    private int getActivePeriod(int aGroupId)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)personGroups.get(aGroupId);        
        
        int result = NumberUtils.toInt(tourist.get("activePeriod"));
        
        if (aGroupId == 5) result = NumberUtils.toInt(Double.valueOf(getAddPeriod(aGroupId)));

        double period = result;
        if (aGroupId == 4)
        {
            period = ServiceLocator.getBonusManager().getModifier("marathon_pvp_staff_frequency", "mult")/100.0f*result
                    + result + ServiceLocator.getBonusManager().getModifier("marathon_pvp_staff_frequency", "add");
        }
        return NumberUtils.toInt(Double.valueOf(period));
    }

    /**
     * Person type ids this group can spawn; sendTouristToSpot draws from them with
     * IslandUtils.pickFromGroup.
     */
    private ArrayList<Integer> getPersons(int aGroupId)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)personGroups.get(aGroupId);        
        
        return (ArrayList<Integer>)tourist.get("persons");
    }
    
    private String getIcon(int aGroupId)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)staffTypes.get(aGroupId);        
        
        return (String)tourist.get("icon");
    }

    /**
     * Image names resolve under mapstaff/, so an image value of guide.png becomes
     * mapstaff/guide.png.
     */
    private String getImagePath(int aGroupId)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)staffTypes.get(aGroupId);        
        
        return "mapstaff/" + (String)tourist.get("image");
    }
    
    private String getText(int aGroupId)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)staffTypes.get(aGroupId);        
        
        return (String)tourist.get("text");
    }
    
    /**
     * Uses the localized title key from the person type when one is configured, else the shared
     * R.string.touristhelpertitle text.
     */
    private String getTitle(int aGroupId)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)staffTypes.get(aGroupId);
        
        if (tourist.containsKey("title"))
        {
            String key = (String)tourist.get("title");
            return IslandGameController.getLocalizedString(key);
        }
        
        
        return org.cocos2d.h.c.a.getString(R.string.touristhelpertitle);
    }


    /**
     * Looks up buttonKey plus Button, so accept reads acceptButton. It returns null when the
     * person type has no such key.
     */
    private String getButtonText(int aGroupId, String buttonKey)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)staffTypes.get(aGroupId);
        
        String key = buttonKey + "Button";
        if (tourist.containsKey(key))
        {
            key = (String)tourist.get(key);
            return IslandGameController.getLocalizedString(key);
        }
        
        return null;
    }

    /**
     * With multiple_texts true, a numeric suffix is appended to the text key before localizing.
     * The suffix is made from Math.random() scaled into [1, 3) and converted by NumberUtils.toInt,
     * so several localized keys share one base name.
     */
    private String getMultipleText(int aGroupId)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)staffTypes.get(aGroupId);       
        if (tourist.containsKey("multiple_texts") && (Boolean)tourist.get("multiple_texts"))
            return IslandGameController.getLocalizedString(getText(aGroupId)+NumberUtils.toInt(Double.valueOf(Math.random()*2.0+1.0)));
        
        return IslandGameController.getLocalizedString(getText(aGroupId));
    }
    
    /**
     * Compared against Math.random(), which lies in [0, 1): a value of 1 always drops, and 0 drops
     * only if the random value is exactly 0. It must be stored as a Double.
     */
    private double getResProbability(int aGroupId)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)staffTypes.get(aGroupId);
        
        return (Double)tourist.get("resProbability");
    }

    /**
     * additional_rate is a semicolon list with one rate per ten player levels, and levels past the
     * list reuse the last rate. For example, level 25 gives index (25 - 1) / 10 = 2; with only
     * "1;1.5" configured, that index is past the end and 1.5 is used.
     */
    private double getAdditionalRate(int aGroupId, int aLevel)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)personGroups.get(aGroupId);
        int index = (aLevel - 1) / 10;
        String rateStr = (String)tourist.get("additional_rate");
        String[] rates = rateStr.split(";");
        if (index <= rates.length - 1)
            return NumberUtils.toDouble(rates[index]);
        else
            return NumberUtils.toDouble(rates[rates.length - 1]);
    }
    
    
    /**
     * Name of the resource group; applyEnchant switches on level scaling when this name contains
     * enchant.
     */
    private String getResGroup(int aGroupId)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)staffTypes.get(aGroupId);
        
        return (String)tourist.get("resGroup");
    }

    /**
     * Null when the type has no dropBonuses, which sends giveReward to the resource-group path. An
     * empty list takes the bonus path and grants nothing.
     */
    private ArrayList<BonusTable> getDropBonuses(int aGroupId)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)staffTypes.get(aGroupId);
        ArrayList<String> bonusTableNames = (ArrayList<String>)tourist.get("dropBonuses");
        if (bonusTableNames == null)
            return null;
        
        ArrayList<BonusTable> result = new ArrayList<BonusTable>();
        
        Iterator<String> iter = bonusTableNames.iterator();
        while (iter.hasNext())
        {
            String item = iter.next();
            result.add(BonusTable.forName(item));
        }
        
        return result;
    }

    private Boolean isMultipleDrop(int aGroupId)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)staffTypes.get(aGroupId);
        
        if (tourist.containsKey("multipledrop"))
            return (Boolean)tourist.get("multipledrop");
        else
            return false;
    }

    /**
     * For "3_7" returns 3; a text without an underscore, such as "7", maps to group 0.
     */
    private int parseGroupId(String aString)
    {
        String[] result = aString.split("_");
        return (result.length == 1) ? 0 : Integer.parseInt(result[0]);
    }
    
    /**
     * For "3_7" returns 7; for "7" the single part is used, also 7.
     */
    private int parseInstanceIndex(String aString)
    {
        String[] result = aString.split("_");
        return Integer.parseInt(result[(result.length == 1) ? 0 : 1]);
    }

    /**
     * Drops the explicit period, the skip count and the remembered tier period, so the next
     * getAddPeriod starts from defaultAddPeriod again; lastAddTime is kept. The log call itself
     * runs getAddPeriod, which for a tier table with a positive counter can write lastAddPeriod
     * straight back.
     */
    public void resetGroup(int aGroup)
    {
        HashMap<String, Object> personGroup = (HashMap<String, Object>)personGroups.get(aGroup);
        
        personGroup.remove("addPeriod");
        personGroup.remove("skipsCount");
        personGroup.remove("lastAddPeriod");
        
        Log.v("PersonController", String.format("gid = %d, period = %4.0fs, skips = %d", aGroup, getAddPeriod(aGroup), getSkipsCount(aGroup)));
    }
    
    public void resetAllGroups()
    {
        for (int i = 0; i < personGroups.size(); i++)
            resetGroup(i);
    }
    
    /**
     * With every lastAddTime at 0, each group becomes eligible as soon as the clock reaches its
     * add period.
     */
    public void resetLastAddTimes()
    {
        for (int i = 0; i < personGroups.size(); i++)
            setLastAddTime(i, 0);
    }


    public void showReward(String aReward, org.cocos2d.m.d aPosition)
    {
        world.spawnClickable(aReward, aPosition, null);
    }

    /**
     * Configured bonus tables take priority: each one is rolled and its items are spawned at the
     * position. Without them, a single resProbability roll decides whether anything drops from the
     * type's resource group.
     */
    private void giveReward(int aGroup, org.cocos2d.m.d aPos)
    {
        ArrayList<BonusTable> dropBonuses = getDropBonuses(aGroup);
        if (dropBonuses != null)
        {
            Iterator<BonusTable> iter = dropBonuses.iterator();
            while (iter.hasNext())
            {
                BonusTable table = iter.next();

                ArrayList<RewardItem> rewards =  ServiceLocator.getBonusManager().rollBonusTable(table);
                world.spawnItems(rewards, aPos);
            }
        }
        else
        {
            
            String group = getResGroup(aGroup);
            double probability = getResProbability(aGroup);
    
            if (probability >= Math.random())
            {
                ResourceManager resources = ServiceLocator.getProfile().getResourceManager();
                // With multipledrop, every resource of the group is granted, each at its group
                // count, or 1 when that count is 0.
                if (isMultipleDrop(aGroup))
                {
                    Iterator<String> keyIter = resources.getGroupResources(group).iterator();
                    while (keyIter.hasNext())
                    {
                        String item = keyIter.next();
                        int count = resources.getGroupResourceCount(group, item);
                        if (count == 0) count = 1;

                        int max = resources.getMaxCount(item);

                        // Experience and energy go straight to the profile and are not capped by
                        // the resource maximum.
                        if ("exp".equals(item))
                        {
                            ServiceLocator.getProfile().addExp(count);
                            world.placeTile(count, "exp", null, aPos);
                        }
                        else if (item.equals("energy"))
                        {
                            ServiceLocator.getProfile().changeEnergy(count);
                        }
                        else {
                            long have = resources.getCount(item);
                            // Stored resources are capped at their maximum when it is positive.
                            // For example, with 95 held, a maximum of 100 and a drop of 10, only 5
                            // are added; when the resource is already full the count is not
                            // positive and nothing is placed.
                            if ((max > 0) && (count + have) > max)
                            {
                                count = (int)(max - have);
                            }
    
                            if (count > 0)
                            {
                                resources.addResource(item, count);
                                
                                world.placeTile(count, "resource", item, aPos);
                            }
                        }
                    }
                }
                else
                {
                    // Single drop: one random member of the group, added without the maximum cap
                    // used in the branch above.
                    String item = resources.getRandomGroupResource(group);
                    int count = resources.getGroupResourceCount(group, item);
                    if (count == 0) count = 1;

                    if ("exp".equals(item))
                    {
                        ServiceLocator.getProfile().addExp(count);
                        world.placeTile(count, "exp", null, aPos);
                    }
                    else
                    {
                        resources.addResource(item, count);
                        
                        world.placeTile(count, "resource", item, aPos);
                    }
                }
            }
        }
    }

    /**
     * Rolls the same resProbability as giveReward but only describes the drop, as name, icon and
     * count. An empty map means the roll failed, and grantEnchantResources then adds nothing.
     */
    private HashMap<String,Object> buildRewardMap(int aGroup)
    {
        double probability = getResProbability(aGroup);
        HashMap<String,Object> map = new HashMap<String, Object>();
        if (probability >= Math.random())
        {
            ResourceManager resources = ServiceLocator.getProfile().getResourceManager();
            String group = getResGroup(aGroup);
            String item = resources.getRandomGroupResource(group);
            int count = resources.getGroupResourceCount(group, item);
            if (count == 0) count = 1;

            map.put("name", item);
            map.put("icon", resources.getIcon(item));
            map.put("count", count);

        }
        return map;
    }

    /**
     * Only person types whose resource group contains enchant are scaled; other arrays are
     * returned as given. Scaled entries are cloned, so the config entries in staffTypes keep their
     * counts.
     */
    private  ArrayList<HashMap<String, Object> > applyEnchant(ArrayList<HashMap<String, Object> > aInArray, int aVisitorGroup, int aGroup)
    {
        ArrayList<HashMap<String, Object> > retval = aInArray;
        // enchant visitor
        if (aInArray != null && getResGroup(aGroup).contains("enchant"))
        {

            retval = new ArrayList<HashMap<String, Object>>();
            for (int i = 0; i < aInArray.size(); i++)
            {
                HashMap<String, Object> result = new HashMap<String, Object>();
                result = (HashMap<String, Object>)aInArray.get(i).clone();
                int itemCount = (Integer)result.get("count");
                double modifier = NumberUtils.toDouble(result.get("base_rate"));
                int playerLevel = ServiceLocator.getProfile().getLevel();
                double coef = getAdditionalRate(aVisitorGroup, playerLevel);
                // Both branches round toward zero. For example, count -5 with base_rate 0.5, level
                // 20 and rate 1.2 gives ceil(-60) = -60, while count 3 with base_rate 0.1, level 7
                // and rate 1 gives floor(2.1) = 2.
                if (itemCount < 0)
                {
                    int count = (int)Math.ceil(modifier * playerLevel * coef * itemCount);
                    result.put("count", count);
                }
                else
                {
                    int count = (int)Math.floor(modifier * playerLevel * coef * itemCount);
                    result.put("count", count);
                }
                retval.add(result);

            }
        }
        return retval;
    }

    private void onTouristAccepted(final BubbleCreature aSender)
    {
        // выдача ресурсов или денег, опыта, списывание ресурсов или денег
        final int group = parseInstanceIndex(aSender.getText());
        final int countGroup  = parseGroupId(aSender.getText());
        
        int baseExp = getScaledGroupValue(group, "exp");
        long money = getScaledGroupValue(group, "money1");
        if (money != 0) money = NumberUtils.randomize(money, 0.4);
        // Experience is the base plus the flat add plus the mult percentage of the base. For
        // example, base 10, add 2 and mult 50 give 10 + (2 + 5) = 17.
        final int exp = baseExp + (int)((float)ServiceLocator.getBonusManager().getModifier("tourists_profit_exp", "add")
                + (int)(ServiceLocator.getBonusManager().getModifier("tourists_profit_exp", "mult")/100.0f*baseExp));
        
        // Money bonuses apply only when money is positive, so a negative money1 charge is left
        // unscaled.
        long moneyBonus = (money > 0)
                ? (long)((float)ServiceLocator.getBonusManager().getModifier("tourists_profit_money1", "add")
                + (long)(ServiceLocator.getBonusManager().getModifier("tourists_profit_money1", "mult")/100.0f*money))
                : 0;
        
        final ArrayList<HashMap<String, Object> > resArray = applyEnchant(getResources(group), countGroup, group);
        
        final long reward = moneyBonus + money;
        int finaltemp = 0;
        // No energy is charged while the visit manager reports a visit.
        if (!ServiceLocator.getVisitManager().isVisiting())
        {
            finaltemp = getScaledGroupValue(group, "energy");
        }
        final int finalEnergy = finaltemp;
        String text = getMultipleText(group);
        String image = getImagePath(group);
        String title = getTitle(group);
        String buttonAcceptText = getButtonText(group,"accept");
        String buttonCancelText = getButtonText(group, "cancel");
        
        // Marks the group as clicked, which switches getProbability to probabilitySecond when that
        // is configured, and counts the click.
        Statistics.getInstance().setValue(1, "personGroupFirstClick_"+String.valueOf(countGroup));
        Statistics.getInstance().increment(1, "personGroupClick_"+String.valueOf(countGroup));
        
        // Groups with dropResourcesIds buy resources instead of giving an award. Such a group must
        // also configure dropResourcesPrices, aligned by index with the ids, and a
        // forbiddenResources list.
        if (personGroups.get(countGroup).containsKey("dropResourcesIds"))
        {
            ArrayList<String> dropResourcesIds = (ArrayList<String>)personGroups.get(countGroup).get("dropResourcesIds");
            ArrayList<Integer> dropResourcesPrices = (ArrayList<Integer>)personGroups.get(countGroup).get("dropResourcesPrices");
            ArrayList<String> forbiddenResources = (ArrayList<String>)personGroups.get(countGroup).get("forbiddenResources");

            ArrayList<HashMap<String, Object> > sellResourceArray = new ArrayList<HashMap<String, Object>>();
            ResourceManager resources = ServiceLocator.getProfile().getResourceManager();
            Set<String> keys = resources.getResourceIds();
            Iterator<String> keyIter = keys.iterator();
            int defaultPrice = NumberUtils.toInt(personGroups.get(countGroup).get("defaultResourcePrice"));
            int moneyType = NumberUtils.toInt(personGroups.get(countGroup).get("moneyType"));
            while (keyIter.hasNext())
            {
                String key = keyIter.next();
                int minLevel = ServiceLocator.getProfile().getResourceManager().getMinLevel(key);
                String str = resources.getType(key);
                // A resource is offered only if the player holds some, its type is not fabric, its
                // min level is 0, it is in the resources category, it is not hidden and it is not
                // forbidden. Listed ids use their configured price and everything else uses
                // defaultResourcePrice.
                if (resources.getCount(key) > 0 && !(str.equals("fabric")) && minLevel == 0 && resources.getCategory(key).equals("resources") && !resources.isHidden(key))
                {
                    HashMap<String, Object> resourceMap = new HashMap<String, Object>();
                    if (!forbiddenResources.contains(key))
                    {
                        if (dropResourcesIds.contains(key))
                        {
                            resourceMap.put("id", key);
                            resourceMap.put("price", dropResourcesPrices.get(dropResourcesIds.indexOf(key)));
                        }
                        else
                        {
                            resourceMap.put("id", key);
                            resourceMap.put("price", defaultPrice);
                        }

                        sellResourceArray.add((HashMap<String, Object>)resourceMap.clone());
                    }
                }
            }
            // With nothing to sell, the tourist is removed at once; otherwise it is removed when
            // the sell dialog closes. On this path it never rejoins the idle pool.
            if (sellResourceArray.size() > 0)
            {
                ResourceSellSliderDialog.show(moneyType, new ResourceSellSliderDialog.SellCallback()
                {
                    @Override
                    public void onClose()
                    {
                        removeTourist(aSender);
                    }
                }, null, sellResourceArray);

            }
            else
            {
                removeTourist(aSender);
            }
        }
        else
        {
            // The award dialog shows money, experience, energy and resources. onAccept returns
            // false only after opening the buy dialog for a missing resource; every other outcome
            // returns true.
            AwardDialog.show(title, image, text, (int)reward, 0, exp, finalEnergy, resArray,new AwardDialog.AwardDialogCallback()
            {
                @Override
                public boolean onAccept()
                {
                    PlayerProfile profile = ServiceLocator.getProfile();
                    boolean checked = false;
                    HashMap<String, Object> init = new HashMap<String, Object>();
                    HashMap<String, Object> resourcesMap = new HashMap<String, Object>();

                    if (resArray != null)
                    {
                        ResourceManager resources = ServiceLocator.getProfile().getResourceManager();
                        // Groups with additional_rate use the enchant flow, which reports the
                        // required resources as positive amounts to the trader window and defers
                        // the checks to the checked branch below.
                        if (personGroups.get(countGroup).containsKey("additional_rate"))
                        {
                            for (int i = 0; i < resArray.size(); i++)
                            {
                                resourcesMap.put((String)resArray.get(i).get("name"), (Integer)resArray.get(i).get("count")<0 ? Math.abs((Integer)resArray.get(i).get("count")) : (Integer)resArray.get(i).get("count"));
                            }
                            init.put("resources", resourcesMap);
                            init.put("desc", IslandGameController.getLocalizedString("tourist_enchant_0_res_window_text"));
                            init.put("buyButton", getButtonText(group,"buy"));
                            init.put("title", IslandGameController.getLocalizedString("tourist_enchant_0_res_window_title"));
                            init.put("text", IslandGameController.getResourceString(R.string.tourist_enchant_0_res_window_npc));
                            checked = true;
                        }
                        else
                            for (int i = 0; i < resArray.size(); i++)
                            {
                                HashMap<String, Object> ite = resArray.get(i);
                                int count = (Integer)ite.get("count");
                                String countItem = (String)ite.get("name");
                                // Non-enchant costs are negative counts, so -count is the amount
                                // needed. For example, count -8 with 3 held is a shortfall of 5,
                                // capped at the currency's maximum buy count and offered in the
                                // buy dialog, and nothing is charged or granted on this accept.
                                if (!resources.hasEnough(countItem, -count))
                                {
                                    count = (int)(-count - resources.getCount(countItem));
                                    int currency = GameConfig.getResourceCurrency(countItem);
                                    int maxcount = ServiceLocator.getProfile().getResourceManager().getMaxBuyCount(currency);
                                    if (count >= maxcount)
                                        count = maxcount;

                                    BuySliderDialog.show(countItem, currency, count, count);
                                    return false;
                                }
                            }
                    }

                    if (checked)
                    {
                        // Every required amount is checked before anything is taken, so a partial
                        // shortfall removes nothing and opens the trader window instead.
                        boolean hasAll = true;
                        for (int i = 0; i < resArray.size(); i++)
                        {
                            HashMap<String,Object> item = resArray.get(i);
                            int count = NumberUtils.toInt(item.get("count"));
                            if (count < 0) count = Math.abs(count);
                            if (!ServiceLocator.getProfile().getResourceManager().hasEnough((String)resArray.get(i).get("name"), count)) hasAll = false;
                        }

                        if (hasAll)
                        {
                            // removeResource receives the negated count, so a stored -5 removes 5.
                            for (int i = 0; i < resArray.size(); i++)
                                ServiceLocator.getProfile().getResourceManager().removeResource((String)resArray.get(i).get("name"), (long)-NumberUtils.toInt(resArray.get(i).get("count")));

                            // The drop is rolled before the grant so its name can also decide
                            // whether the enchant counter rises.
                            HashMap<String,Object> itemObject = buildRewardMap(group);
                            grantEnchantResources(aSender, group, countGroup, itemObject);
                            AchievementCounters.getInstance().increment(1,"count_enchant_staff_clicked_for_resources");
                            boolean isEnchantItem = false;
                            if (itemObject.containsKey("name") && ((String)itemObject.get("name")).contains("enchant"))
                                isEnchantItem = true;
                            if (isEnchantItem)
                                AchievementCounters.getInstance().increment(1,"count_tourists_enchants");
                        }
                        else
                        {
                            // показываем диалог со словами NPC
                            final HashMap<String,Object> itemObject = buildRewardMap(group);
                            init.put("dropRes", itemObject.get("icon"));
                            init.put("enchant", true);

                            final boolean isEnchant = (boolean)(itemObject.containsKey("name") && ((String)itemObject.get("name")).contains("enchant"));

                            TraderItemWindow.show(init, new TraderItemWindow.OnPurchaseListener()
                            {
                                @Override
                                public void onPurchase()
                                {
                                    grantEnchantResources(aSender, group, countGroup, itemObject);
                                    AchievementCounters.getInstance().increment(1,"count_enchant_staff_clicked_for_piastres");

                                    if (isEnchant)
                                        AchievementCounters.getInstance().increment(1,"count_tourists_enchants");
                                }
                            }, 0);
                        }
                    }
                    else {
                        // A negative reward is a charge and is refused when the player cannot
                        // afford it; the accept still returns true, and the tourist stays.
                        if  (reward < 0)
                        {
                            if (!profile.canAfford(reward))
                            {
                                WindowUtils.showNotEnoughMoney(0);
                                return true;
                            }
                        }
                        else if (reward > 0)
                        {
                        }
                        
                        // Energy is deducted here; a failed change blocks the accept only when
                        // some energy was actually due.
                        if (!ServiceLocator.getProfile().changeEnergy(-finalEnergy) && finalEnergy != 0)
                        {
                            WindowUtils.showNotEnoughEnergy();
                            return true;
                        }

                        if (finalEnergy > 0)
                            showFloatingTextOnTourist(aSender, finalEnergy);
                        profile.addMoney(reward);
                        profile.addExp(exp);
                        world.addObject(aSender.getPosition2(), (int)reward, 0, exp, false, null);

                        String lang = String.format("count_men_clicked_%d", group);
                        AchievementCounters.getInstance().increment(1,lang);

                        // resetGroup puts this group back on its default period and clears skips,
                        // so accepting staff undoes any growth from updateSkipPeriod.
                        resetGroup(countGroup);
                        giveReward(group, aSender.getPosition2());
                        handleTouristClick(aSender);

                        notifyChanged();


                        // The configured resource counts are passed to addResource as they stand,
                        // so negative entries go in as negative amounts.
                        ArrayList<HashMap<String, Object> > itemArray = getResources(group);

                        if (itemArray != null)
                        {
                            for (int i = 0; i < itemArray.size(); ++i)
                            {
                                String item = (String)itemArray.get(i).get("name");
                                int count = (Integer)itemArray.get(i).get("count");

                                ServiceLocator.getProfile().getResourceManager().addResource(item, count);
                            }
                        }

                        AchievementCounters.getInstance().increment(1,lang);
                        // For person types 1 and 2, the hero badge counter is set to the sum of
                        // both types' click counters, read after this click's increments.
                        if (group == 1 || group == 2)
                        {
                            int clicks=0;
                            for (int i=1;i<3;++i)
                            {
                                clicks += (int)AchievementCounters.getInstance().getValue(String.format("count_men_clicked_%d", i));
                            }
                            AchievementCounters.getInstance().setValue(clicks, "count_badge_hero");
                        }

                        AchievementCounters.getInstance().increment(1,"count_badge_all_basic");
                    }
                    return true;
                }

                // Declining also restarts the group's period and sends the tourist to the pool or
                // off the scene, but grants and charges nothing.
                @Override
                public boolean onDecline()
                {
                    resetGroup(countGroup);
                    handleTouristClick(aSender);

                    AchievementCounters.getInstance().increment(1,"count_badge_decline");
                    return true;
                }
            },true, buttonAcceptText, buttonCancelText);
        }
    }

    /**
     * Counts the click, resets the group, adds the rolled resource and places its tile when the
     * roll produced one, then returns the tourist to the pool or removes it.
     */
    private void grantEnchantResources(BubbleCreature aSender, int aType, int aGroupId,  HashMap<String,Object> itemObject)
    {
        String lang = String.format("count_men_clicked_%d", aType);
        AchievementCounters.getInstance().increment(1,lang);
        resetGroup(aGroupId);
        int count = NumberUtils.toInt(itemObject.get("count"));
        String countItem = (String)itemObject.get("name");
        if (countItem != null)
        {
            ServiceLocator.getProfile().getResourceManager().addResource(countItem, count);
            world.placeTile(count, "resource", countItem, aSender.getPosition2());
        }
        handleTouristClick(aSender);
        notifyChanged();

        AchievementCounters.getInstance().increment(1,lang);

        AchievementCounters.getInstance().increment(1,"count_badge_all_basic");
    }
    
    /**
     * Picks a person type from the group's persons with IslandUtils.pickFromGroup over staffTypes.
     * A negative pick leaves the tourist's text, icon and listener as they were.
     */
    public void sendTouristToSpot(final BubbleCreature aTourist, int aWanderGroup)
    {
        int group = IslandUtils.pickFromGroup(staffTypes, getPersons(aWanderGroup));
        Log.v("personcontroller", String.valueOf(aWanderGroup) + " " + String.valueOf(group));
        if (group >= 0)
        {
            getScaledGroupValue(group, "money1");

            // Encodes group and person type as <group>_<type>, which onTouristAccepted and
            // updateTouristTimers parse back.
            aTourist.setText(String.valueOf(aWanderGroup)+"_"+String.valueOf(group));
            aTourist.setBubbleImage(getIcon(group));
            
            ArrivalListener listener = new ArrivalListener()
            {
                @Override
                public void onClicked()
                {
                    onTouristAccepted(aTourist);
                }
                
                @Override
                public void onShouldBeRemoved()
                {
                    Log.v("MapTouchStaffController", "onShouldBeRemoved()");
                }
            };
            // The current game time is stored on the tourist through setDistance before the click
            // listener is attached.
            aTourist.setDistance(GameTimer.getTime());
            aTourist.setListener(listener);
        }
    }
    
    /**
     * Pool tourists are already in actors, so tryMakeStaff passes false to avoid a duplicate
     * entry. The 0.1 update runs once at once, after the tourist is placed.
     */
    private void addTourist(BubbleCreature aTourist, boolean aAddToList)
    {
        if (aAddToList)
            actors.add(aTourist);

        layer.addItemAt(aTourist, true);
        
        activeTourists.add(aTourist);
        
        aTourist.update(0.1f);
    }

    /**
     * Takes the first pool tourist that is not busy; for a pool of [busy, idle, idle] the second
     * one is used. A false return leaves the group's lastAddTime unchanged in trySpawnTourists, so
     * the group retries on the next update.
     */
    private boolean tryMakeStaff(int aGroup)
    {
        BubbleCreature tourist = null;

        Iterator<BubbleCreature> iter = tourists.iterator();
        while (iter.hasNext())
        {
            tourist = (BubbleCreature)iter.next();
            if (tourist.isBusy() == false)
                break;

            tourist = null;
        }

        if (tourist != null)
        {
            addTourist(tourist, false);
            sendTouristToSpot(tourist, aGroup);

            tourists.remove(tourist);
        }
        else if (aGroup == 3)
            forceStaffFromTourist = true;

        return (tourist != null);
    }

    /**
     * Runs when staff expires unclicked. With periodIncCount positive, every tenth skip multiplies
     * the current period and stores it as an explicit addPeriod. For example, a period of 300 with
     * a multiplier of 1.5 becomes 450 at skip 10 and 675 at skip 20.
     */
    private void updateSkipPeriod(int aId)
    {
        if (getPeriodIncCount(aId) > 0)
        {
            int skips = getSkipsCount(aId);
            skips++;
            setSkipsCount(aId, skips);
            double lastAddPeriod = getAddPeriod(aId);
            if (skips % 10 == 0)
            {
                lastAddPeriod *= getPeriodIncMult(aId);
                setAddPeriod(aId, lastAddPeriod);
            }
            
            Log.v("PersonController", String.format("gid = %d period = %4.0fs, skips = %d", aId, lastAddPeriod, skips));
        }
    }
    
    /**
     * Expires active staff whose time is up. Expired staff rejoins the idle pool when the pool had
     * free tourists, otherwise it is removed from the scene.
     */
    private void updateTouristTimers()
    {
        double nowTime = GameTimer.getTime();

        // Counted once before the loop: with an empty pool every tourist expiring in this pass is
        // removed, otherwise all of them rejoin it.
        int freeStaff = tourists.size();

        ArrayList<BubbleCreature> toTourists = new ArrayList<BubbleCreature>();
        ArrayList<BubbleCreature> toRemove = new ArrayList<BubbleCreature>();

        Iterator<BubbleCreature> iter = activeTourists.iterator();
        while (iter.hasNext())
        {
            BubbleCreature it = (BubbleCreature)iter.next();
            int id = parseGroupId(it.getText());
            
            // Expiry is measured from the tourist's start time; a start of 100 with an active
            // period of 30 expires once the clock reaches 130.
            boolean should = it.getStartTime() + (double)getActivePeriod(id) <= nowTime;
            
            if (should)
            {
                updateSkipPeriod(id);

                if (freeStaff > 0)
                {
                    Log.v("PersonController", "makeTourist");

                    toTourists.add(it);
                }
                else
                {
                    Log.v("PersonController", "removeTourist");

                    toRemove.add(it);
                }
            }
        }

        // Changes are applied after the loop because removeTourist and makeTourist both remove
        // from activeTourists, which the iterator above walks.
        Iterator<BubbleCreature> iter1 = toRemove.iterator();
        while (iter1.hasNext())
            removeTourist((BubbleCreature)iter1.next());

        Iterator<BubbleCreature> iter2 = toTourists.iterator();
        while (iter2.hasNext())
            makeTourist((BubbleCreature)iter2.next());
    }
    
    private int getMinLevel(int aId)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)personGroups.get(aId);    
        
        return NumberUtils.toInt(tourist.get("minLevel"));
    }

    private boolean isEventActive(int aId)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>)personGroups.get(aId);

        if (tourist.containsKey("event"))
        {
            String eventName = (String)tourist.get("event");
            Object event = ServiceLocator.getEventManager().getEvent(eventName);
            return event != null;
        }

        return true;
    }
    
    /**
     * Nothing spawns before the tutorial is complete or while the idle pool is empty. Each group
     * that is due, allowed on the current island part, unlocked by level and not tied to an
     * inactive event rolls its probability once.
     */
    private void trySpawnTourists()
    {
        double time = GameTimer.getTime();

        int tCount = tourists.size();
        if (TutorialManager.getInstance().isCompleted() == false || tCount <= 0) return;
            
        int currentIslandPart = ServiceLocator.getIslandMap().getCurrentIslandPart();
            
        for (int i = 0; i < personGroups.size(); i++)
        {
            int minislandpart = getIslandPart(i);
            double lastAddTime = getLastAddTime(i);

            if (lastAddTime > time)
            {
                // время последнего добавления не может быть позже текущего
                setLastAddTime(i, time);
            }

            // Groups bound to another island part are skipped without touching their lastAddTime,
            // so they become due at once when the player moves to their part.
            if ((minislandpart >= 0) && (minislandpart != currentIslandPart))
                continue;
            if ((getAddPeriod(i) + lastAddTime <= time) && (getMinLevel(i) <= ServiceLocator.getProfile().getLevel()) && isEventActive(i))
            {
                double randomVal = Math.random(); 
                
                // Forcing the roll to -0.1 puts it below any probability of 0 or more, so the
                // deferred group 3 spawn is tried.
                if (forceStaffFromTourist && i == 3)
                {
                   randomVal = -0.1;
                   forceStaffFromTourist = false;
                }
                
                // A failed roll still stamps lastAddTime, so the group waits a full period before
                // rolling again. A successful roll stamps it only when a tourist was actually
                // available.
                if (randomVal < getProbability(i))
                {
                    if (tryMakeStaff(i))
                    {
                        Log.v("PersonController", "tryMakeStaffFromTourist ok, gid = "+String.valueOf(i));

                        setLastAddTime(i, time);
                    }
                }
                else
                    setLastAddTime(i, time);
            }
        } 
    }

    /**
     * Nothing runs during a visit. Timers go first, so staff expiring this tick rejoins the pool
     * and can be reused by the spawn pass that follows.
     */
    public void updateSpawning()
    {
        if (ServiceLocator.getVisitManager().isVisiting()) return;

        updateTouristTimers();
        trySpawnTourists();
    }

    /**
     * Matching badges are deactivated, lose their icon and leave the layer, but stay in badges and
     * actors, so refreshStaffCount still counts them.
     */
    public void removeBadgesByIcon(int groupId, String badgeIcon)
    {
        Iterator<BuildingOverlay> iter = badges.iterator();
        while (iter.hasNext())
        {
            BuildingOverlay badge = iter.next();
            if (badge.getGroupId() != groupId) continue;
            if (badge.getIcon() == null) continue;
            if (badge.getIcon().equals(badgeIcon) == false) continue;
            
            badge.setActive(false);
            badge.setIcon(null);
            layer.removeItem(badge);
        }
    }

    /**
     * Same as removeBadgesByIcon for every icon in the group, except that craft employer and
     * helmet badges are kept.
     */
    public void removeBadgesOfGroup(int aGroup)
    {
        Iterator<BuildingOverlay> iter = badges.iterator();
        while (iter.hasNext())
        {
            BuildingOverlay badge = iter.next();
            if (badge.getGroupId() != aGroup) continue;

            if (badge.getIcon() == null) continue;
            if (badge.getIcon().equals("badge_craft_employer.png") == true) continue;
            if (badge.getIcon().equals("badge_helmet.png") == true) continue;

            badge.setActive(false);
            badge.setIcon(null);
            layer.removeItem(badge);
        }
    }
    
    /**
     * Clears all actors and lists, then resets every group's periods and skips; lastAddTime values
     * are kept.
     */
    public void resetAll()
    {
        clearLists();
        resetAllGroups();
    }

    /**
     * Sprites are removed for every actor, and active tourists and visitors are also taken off the
     * layer, before all five lists are emptied.
     */
    public void clearLists()
    {
        Iterator<PersonActor> iter = actors.iterator();
        while (iter.hasNext())
        {
            PersonActor actor = (PersonActor)iter.next();
            actor.removeSprite();
        }

        Iterator<BubbleCreature> iter2 = activeTourists.iterator();
        while (iter2.hasNext())
            layer.removeItem((BubbleCreature)iter2.next());

        Iterator<BubbleCreature> iter3 = visitors.iterator();
        while (iter3.hasNext())
            layer.removeItem((BubbleCreature)iter3.next());
        
        actors.clear();
        tourists.clear();
        badges.clear();
        activeTourists.clear();
        visitors.clear();
    }

    /**
     * Collects waiting active tourists first, then removes them, because removeTourist edits
     * activeTourists.
     */
    public void removeFinishedTourists()
    {
        ArrayList<BubbleCreature> rest = new ArrayList<BubbleCreature>();

        Iterator<BubbleCreature> iter = activeTourists.iterator();
        while (iter.hasNext())
        {
            BubbleCreature person = (BubbleCreature)iter.next();

            if (person.isWaiting())
                rest.add(person);
        }

        Iterator<BubbleCreature> iter2 = rest.iterator();
        while (iter2.hasNext())
            removeTourist((BubbleCreature)iter2.next());        
    }
    
    /**
     * Removes actors marked waiting from the given role list and from actors. The list for
     * finished actors is created only when needed, so frames where nothing finished allocate
     * nothing. Groups of finished visitors are posted once as NotifyPersonRemoved.
     */
    private void removeDoneActors(ArrayList<? extends PersonActor> aList)
    {
        ArrayList<PersonActor> toRemove = null;
        
        ArrayList<String> groupsToPropagate = new ArrayList<String>();

        int size = aList.size();
        for (int i = 0; i < size; i++)
        {
            PersonActor actor = aList.get(i);

            if (actor.isWaiting())
            {
                if (toRemove == null)
                    toRemove = new ArrayList<PersonActor>(2);
                toRemove.add(actor);
                actor.removeSprite();
                //add group id to the list
                if (actor instanceof WalkingMonster)
                {
                    // The text before the first underscore of a walking visitor is its group name;
                    // each group is posted once however many of its visitors finished.
                    String aVisitorId = ((WalkingMonster)actor).getText();
                    String[] str = aVisitorId.split("_");
                    if (str != null  && str.length >0)
                    {
                        if (groupsToPropagate.contains(str[0]) == false)
                            groupsToPropagate.add(str[0]);
                    }
                }
            }
        }
        
        if (toRemove != null)
        {
            aList.removeAll(toRemove);
            actors.removeAll(toRemove);

             if (groupsToPropagate.size() != 0)
            {
                EventBus.getInstance().post("NotifyPersonRemoved", null, groupsToPropagate);
                Log.v("visitor","Notif posted, group"+ groupsToPropagate.toString());
             }
        }
    }
    
    /**
     * An actor whose update returns false or throws is marked waiting instead of stopping the
     * loop; the role lists are then pruned of waiting actors.
     */
    public void update(float dt)
    {
        for (int i = 0; i < actors.size(); i++)
        {
            PersonActor actor = (PersonActor)(actors.get(i));

            try
            {
                if (actor.update(dt) == false)
                    actor.setWaiting(true);
            }
            catch (Exception e)
            {
                actor.setWaiting(true);
            }
        }

        removeDoneActors(tourists);
        removeDoneActors(badges);
        removeDoneActors(visitors);
        
        removeFinishedTourists();
    }

    /**
     * When staff is enabled, the needed badge count is round((buildings + 6)^0.6 × 1.3 - 4), at
     * least 1; otherwise it is 0. For example, 10 buildings give 16^0.6 ≈ 5.28, then 6.86 - 4 =
     * 2.86, rounded to 3. With no buildings the raw value is -0.19, which rounds to 0 and is
     * raised to 1.
     */
    public void refreshStaffCount()
    {
        long needCount = 0;
        Log.e("", "staff check count");
        if(ServiceLocator.getGameMode().isStaffEnabled())
        {
            needCount = Math.round(Math.pow((world.getTotalBuildingCount()+6),0.6f)*1.3f -4 );
            if (needCount < 1)
                needCount = 1;
        }

        int count = badges.size();
        if (count < needCount)
        {
            for (int i=0; i < needCount-count; ++i)
            {
                createBadge();
            }
        }
        else if (count > needCount)
        {
            for (int i = 0; i < count - needCount; ++i)
            {
                removeLastStaff();
            }
        }

    }
    
    /**
     * The badge is registered before placement, so refreshStaffCount counts it even when no spawn
     * point exists and null is returned.
     */
    public BuildingOverlay createBadge()
    {
        BuildingOverlay badge = new BuildingOverlay(world);
        badges.add(badge);
        actors.add(badge);
        
        ShortPoint p = world.findRandomSpawnPoint();
        
        if (p != null)
        {
            badge.placeAt(p.x + 0.5f, p.y + 0.5f);
            badge.start();
        }
        else
            badge = null;
        
        return badge;
    }
    
    /**
     * The actor is only updated each frame; it is not placed on the layer or in any role list.
     */
    public void addActor(PersonActor aActor)
    {
        actors.add(aActor);
    }

    /**
     * The tourist goes on the layer and into actors but not into activeTourists, so
     * updateTouristTimers never expires it.
     */
    public void addTouristToScene(BubbleCreature aTourist)
    {
        actors.add(aTourist);
        layer.addItemAt(aTourist, true);
    }
            
    public void removeTouristFromScene(BubbleCreature aTourist)
    {
        actors.remove(aTourist);
        layer.removeItem(aTourist);
    }
    
    /**
     * The staff object leaves badges and actors and loses its sprite.
     */
    public void removeStaff(RandomTypeTask staff)
    {
        badges.remove(staff);
        actors.remove(staff);
        staff.removeSprite();
    }
    
    /**
     * Removes the most recently added badge first.
     */
    public void removeLastStaff()
    {
        if (badges.size() > 0)
            removeStaff(badges.get(badges.size()-1));
    }
    
    public void removeAllStaff()
    {
        Iterator<BuildingOverlay> iter = badges.iterator();
        while (iter.hasNext())
        {
            RandomTypeTask staff = iter.next();
            
            actors.remove(staff);
            staff.removeSprite();
        }
        badges.clear();
    }
    
    /**
     * New tourists start in the idle pool and in actors but not on the layer; trySpawnTourists
     * places them as staff later.
     */
    public BubbleCreature createTourist(boolean fromShip, final org.cocos2d.m.d beachPoint)
    {
        BubbleCreature tourist = new BubbleCreature(world, beachPoint, fromShip);
        
        tourists.add(tourist);
        actors.add(tourist);

        return tourist;
    }
    
    /**
     * Takes a pooled tourist out of the pool and actors and drops its sprite; the layer is not
     * touched.
     */
    public void removeVisitorActor(WanderTask aTourist)
    {
        tourists.remove(aTourist);
        actors.remove(aTourist);
        aTourist.removeSprite();
    }

    /**
     * Every pooled tourist leaves actors and loses its sprite, then the pool is emptied.
     */
    public void removeAllVisitorActors()
    {
        Iterator<BubbleCreature> iter = tourists.iterator();
        while (iter.hasNext())
        {
            WanderTask tourist = iter.next();
            
            actors.remove(tourist);
            tourist.removeSprite();
        }
        
        tourists.clear();
    }
    
    public int getTouristCount()
    {
        return tourists.size();
    }

    /**
     * Zero when staff is disabled. Otherwise the limit is (ceil(log10(0.3 × (level + 2)) × 40) +
     * 4) × countMultiplier, with the level at least 1. Level 1 gives ceil(-1.83) + 4 = 3, and
     * level 10 gives ceil(22.25) + 4 = 27.
     */
    public int getStaffLimit()
    {
        int lvl = Math.max(ServiceLocator.getProfile().getLevel(), 1);
        int limit = 0;
        
        if (ServiceLocator.getGameMode().isStaffEnabled())
        {
            lvl = lvl + 2;
            limit = (int)((Math.ceil(Math.log10(0.3f*lvl)*40.0) + 4) * countMultiplier);
        }

        return limit;
    }

    /**
     * Calls idle on every tourist in the pool.
     */
    public void idleAllVisitors()
    {
        Iterator<BubbleCreature> iter = tourists.iterator();
        while (iter.hasNext())
        {
            WanderTask wander = iter.next();
            wander.idle();
        }        
    }

    /**
     * Returns null when either building is missing, which makes spawnVisitorWithCallback give up.
     */
    private TileSelection findPath(Building start, Building end)
    {
        if (start == null || end == null) return null;

        return world.findPathFromPoint(start, end, 1);
    }

    /**
     * Grants a visitor's drop: either resources from a res entry or rolls of bonus tables from a
     * bonus entry, followed by the matching sound. Any failure is logged and swallowed.
     */
    public void giveVisitorReward(BubbleCreature aVisitor)
    {
        String id = aVisitor.getText();
        try
        {
            if (id != null)
            {
                String[] parts = id.split("_");
                String group = parts[0];
                String instance = parts[1];
                // The text is <group>_<instance>_<index> as written by spawnVisitorWithCallback;
                // fewer parts or a bad index throws into the catch below.
                int instanceIndex = Integer.parseInt(parts[2]);
                HashMap<String, Object> config = getVisitorConfig(group, instance);
                HashMap<String, Object> instanceConfig = (HashMap<String, Object>)((ArrayList)config.get("instances")).get(instanceIndex);
                PlayerProfile profile = ServiceLocator.getProfile();

                if (instanceConfig.containsKey("res"))
                {
                    Object res = instanceConfig.get("res");
                    String sound = (String)config.get("sound");
                    // A present but null res only plays the default click sound, since playSound
                    // gets no group and no sound file.
                    if (res == null)
                    {
                        playSound(null, null, null);
                    }
                    else if (res instanceof HashMap)
                    {
                        // A map grants every listed resource. Each one is shown as a tile with
                        // count 1, whatever the amount, and plays its own sound.
                        HashMap<String, Object> resMap = (HashMap<String, Object>)res;
                        for (String name : (Set<String>)resMap.keySet())
                        {
                            int count = (Integer)resMap.get(name);
                            profile.getResourceManager().addResource(name, count);
                            AchievementCounters.getInstance().increment(count, "count_" + group + "_resources_dropped_from_tourist");
                            world.placeTile(1, "resource", name, aVisitor.getPosition2());
                            playSound(group, name, sound);
                        }
                    }
                    else if (res instanceof ArrayList)
                    {
                        ArrayList resList = (ArrayList)res;
                        // A list grants one weighted pick. A negative index grants nothing but
                        // still plays the sound, with a null name.
                        int index = IslandUtils.pickWeightedIndex(resList);
                        String name = null;
                        if (index >= 0)
                        {
                            HashMap<String, Object> item = (HashMap<String, Object>)resList.get(index);
                            name = (String)item.get("name");
                            int count = (Integer)item.get("value");
                            if (name.equals("exp"))
                            {
                                profile.addExp(count);
                                ServiceLocator.getIslandMap().placeTile(count, "exp", name, aVisitor.getPosition2());
                            }
                            else
                            {
                                profile.getResourceManager().addResource(name, count);
                                AchievementCounters.getInstance().increment(count, "count_" + group + "_resources_dropped_from_tourist");
                                ServiceLocator.getIslandMap().placeTile(count, "resource", name, aVisitor.getPosition2());
                            }
                        }
                        playSound(group, name, sound);
                    }
                }
                else if (instanceConfig.containsKey("bonus"))
                {
                    // Each bonus table name is rolled count times, and every roll's items are
                    // spawned and added to the group's drop counter.
                    Object bonus = instanceConfig.get("bonus");
                    String sound = (String)config.get("sound");
                    HashMap<String, Object> bonusMap = (HashMap<String, Object>)bonus;
                    for (String name : (Set<String>)bonusMap.keySet())
                    {
                        int count = (Integer)bonusMap.get(name);
                        for (int i = 0; i < count; i++)
                        {
                            BonusTable table = GameConfig.createBonusTable(name);
                            ArrayList<RewardItem> rewards = ServiceLocator.getBonusManager().rollBonusTable(table);
                            for (RewardItem reward : rewards)
                            {
                                int rewardCount = reward.getCount();
                                AchievementCounters.getInstance().increment(rewardCount, "count_" + group + "_resources_dropped_from_tourist");
                            }
                            ServiceLocator.getIslandMap().spawnItems(rewards, aVisitor.getPosition2());
                        }
                        playSound(group, name, sound);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("Person controller", "failed to show visitor effect: " + id);
        }
    }

    /**
     * Spawned visitors leave actors, the layer and their sprites, then the list is emptied.
     */
    public void removeSpawnedVisitors()
    {
        Iterator<BubbleCreature> iter = visitors.iterator();
        while (iter.hasNext())
        {
            BubbleCreature visitor = iter.next();

            actors.remove(visitor);
            layer.removeItem(visitor);
            visitor.removeSprite();
        }

        visitors.clear();
    }

    /**
     * Matches BubbleCreature texts exactly, so "2_5" removes staff of group 2 with type 5 and any
     * visitor with the same text. Matches are collected first because removeTourist edits actors,
     * which the first loop iterates.
     */
    public void removeTouristsById(String aId)
    {
        ArrayList<BubbleCreature> list = new ArrayList<BubbleCreature>();

        Iterator<PersonActor> iter = actors.iterator();
        while (iter.hasNext())
        {
            PersonActor actor = iter.next();
            if (actor instanceof BubbleCreature == false) continue;

            BubbleCreature tourist = (BubbleCreature)actor;

            String id = tourist.getText();
            
            if (id == null) continue;

            if (id.equals(aId))
                list.add(tourist);
        }

        Iterator<BubbleCreature> iter2 = list.iterator();
        while (iter2.hasNext())
        {
            BubbleCreature tourist = iter2.next();
            removeTourist(tourist);
        }
    }

    /**
     * Returns the live list, so changes made by callers affect the badge count used here.
     */
    public ArrayList<BuildingOverlay> getBadges()
    {
        return badges;
    }

    public ArrayList<PersonActor> getActors()
    {
        return actors;
    }

    
    /**
     * A null argument clears the listener.
     */
    public void setListener(ControllerListener aListener)
    {
        listener = null;
        
        if (aListener != null)
            listener = new WeakReference<ControllerListener>(aListener);
    }
    
    /**
     * Shows the spent energy as a negative number anchored at the tourist's bottom centre; the
     * callback at the end of the action removes the node from the layer.
     */
    private void showFloatingTextOnTourist(BubbleCreature aTourist, int energyCount)
    {
        final FlyingRewardNode energyNode = new FlyingRewardNode(-energyCount);
        energyNode.setPosition(aTourist.getPosition2());
        energyNode.setAnchorPoint(0.5f, 0.0f);
        layer.addChild(energyNode);

        energyNode.runAction(org.cocos2d.a.d.n.a(
                org.cocos2d.a.d.o.a(org.cocos2d.a.b.d.a(org.cocos2d.a.d.g.a(3.0f, 0)),
                        org.cocos2d.a.d.i.a(3.0f, org.cocos2d.m.d.c(0.0f, 50.0f))),
                org.cocos2d.a.c.a_2.a(new NoOpCallback()
                {
                    @Override
                    public void invoke()
                    {
                        energyNode.removeSelf();
                    }
                }, "invoke"))
        );
    }

    private void showFloatingTextOnVisitor(WalkingMonster aVisitor, int energyCount)
    {
        final FlyingRewardNode energyNode = new FlyingRewardNode(-energyCount);
        energyNode.setPosition(aVisitor.getPosition2());
        energyNode.setAnchorPoint(0.5f, 0.0f);
        layer.addChild(energyNode);

        energyNode.runAction(org.cocos2d.a.d.n.a(
                org.cocos2d.a.d.o.a(org.cocos2d.a.b.d.a(org.cocos2d.a.d.g.a(3.0f, 0)),
                        org.cocos2d.a.d.i.a(3.0f, org.cocos2d.m.d.c(0.0f, 50.0f))),
                org.cocos2d.a.c.a_2.a(new NoOpCallback()
                {
                    @Override
                    public void invoke()
                    {
                        energyNode.removeSelf();
                    }
                }, "invoke"))
        );
    }

    /**
     * Energy comes from the visitor config and is 0 during a visit. If the profile refuses the
     * change, only the energy warning appears and the visitor stays.
     */
    private void onVisitorClicked(final WalkingMonster visitor, String group, String instance, int instanceIndex, String sound)
    {
        int energyCount = (Integer)getVisitorConfig(group, instance).get("energy");
        if (ServiceLocator.getVisitManager().isVisiting())
            energyCount = 0;

        if (ServiceLocator.getProfile().changeEnergy(-energyCount))
        {
            if (energyCount != 0)
            {
                if (sound != null)
                    AchievementCounters.getInstance().increment(1,sound);
                showFloatingTextOnVisitor(visitor, energyCount);
            }

            // Clearing the bubble, the reward and the click counters happen in the handler passed
            // to the effect, not here.
            runEffectAction(visitor, org.cocos2d.a.c.d.a(new org.cocos2d.a.a_2()
            {
                @Override
                public void a()
                {
                    visitor.setBubbleImage(null);
                    giveVisitorReward(visitor);
                    // Model types 12 and 13 count into count_turkey_clicked and
                    // count_snowman_clicked; other visitors count under their group name.
                    if (visitor.getModelType() == 12)
                        AchievementCounters.getInstance().increment(1, "count_turkey_clicked");
                    else if (visitor.getModelType() == 13)
                        AchievementCounters.getInstance().increment(1, "count_snowman_clicked");
                    else
                    {
                        String visitorGroup = visitor.getText().split("_")[0];
                        AchievementCounters.getInstance().increment(1, "count_" + visitorGroup + "_men_clicked");
                    }
                }
            }));
        }
        else
        {
            WindowUtils.showNotEnoughEnergy();
        }
    }

    /**
     * The xmas group plays the santa sound for bells and the snowman sound otherwise. Other groups
     * play the configured sound file when one is given, else the default click.
     */
    public void playSound(String group, String instance, String sound)
    {
        if (group != null && group.equals("xmas"))
        {
            if (instance != null && instance.equals("bells"))
                SoundManager.playSound(R.raw.santa);
            else
                SoundManager.playSound(R.raw.snowman);
        }
        else if (sound != null)
            SoundManager.playSoundFile(sound);
        else
            SoundManager.playSound(R.raw.mouse_click);
    }

    /**
     * With effects enabled, the effect comes from the config's effect name, with shine reusing the
     * flower effect and any other name giving null. With effects disabled, a simple effect wraps
     * the handler.
     */
    public org.cocos2d.a.a.a_2 createEffect(BubbleCreature visitor, org.cocos2d.a.c.d finishedHandler)
    {
        org.cocos2d.a.a.a_2 effect = null;

        String[] str = visitor.getText().split("_");

        HashMap<String, Object> config = getVisitorConfig(str[0], str[1]);
        String name = (null == config) ? null : (String)config.get("effect");

        if (ServiceLocator.getGameMode().areEffectsEnabled())
        {
            if (name.equals("firebt"))
                effect = ActionFactory.createFireEffect(visitor, finishedHandler);
            else if (name.equals("flower"))
                effect = ActionFactory.createFlowerEffect(visitor, finishedHandler);
            else if (name.equals("snow"))
                effect = ActionFactory.createSnowEffect(visitor, finishedHandler);
            else if (name.equals("zombie_kill"))
                effect = ActionFactory.createZombieKillEffect(visitor, finishedHandler);
            else if (name.equals("shine"))
                effect = ActionFactory.createFlowerEffect(visitor, finishedHandler);
        }
        else
            effect = ActionFactory.createSimpleEffect(finishedHandler);

        return effect;
    }

    /**
     * The effect is chosen from group directly and falls back to createEffect for unlisted names.
     * The sequence then drops the visitor from actors and visitors, runs the finish action and
     * finally removes the sprite.
     */
    public void runEffect(final BubbleCreature visitor, org.cocos2d.a.c.d finishedHandler, String group)
    {
        // The visitor leaves the layer first but keeps its sprite, which the effect still runs on
        // until the last callback removes it.
        layer.removeItem(visitor);

        Log.e("", "effect:" + group);

        org.cocos2d.a.d.n effect = org.cocos2d.a.d.n.a(
            group.equals("firebt") ? (org.cocos2d.a.d.n) ActionFactory.createFireEffect(visitor, finishedHandler)
                : group.equals("flower") ? (org.cocos2d.a.d.n) ActionFactory.createFlowerEffect(visitor, finishedHandler)
                : group.equals("snow") ? (org.cocos2d.a.d.n) ActionFactory.createSnowEffect(visitor, finishedHandler)
                : group.equals("zombie_kill") ? (org.cocos2d.a.d.n) ActionFactory.createZombieKillEffect(visitor, finishedHandler)
                : group.equals("shine") ? (org.cocos2d.a.d.n) ActionFactory.createFlowerEffect(visitor, finishedHandler)
                : (org.cocos2d.a.d.n) createEffect(visitor, finishedHandler),
            org.cocos2d.a.c.d.a(new org.cocos2d.a.a_2()
            {
                @Override
                public void a()
                {
                    actors.remove(visitor);
                    visitors.remove(visitor);
                }
            }),
            (org.cocos2d.a.a.b) ActionFactory.createFinishAction(), org.cocos2d.a.c.d.a(new org.cocos2d.a.a_2()
            {
                @Override
                public void a()
                {
                    visitor.removeSprite();
                }
            })
        );

        visitor.getSprite().runAction(effect);
    }

    /**
     * Same sequence as runEffect, but the effect always comes from the visitor's config through
     * createEffect.
     */
    public void runEffectAction(final BubbleCreature instance, org.cocos2d.a.c.d finishedHandler)
    {
        layer.removeItem(instance);

        org.cocos2d.a.d.n effect = org.cocos2d.a.d.n.a(
            (org.cocos2d.a.d.n) createEffect(instance, finishedHandler),
            org.cocos2d.a.c.d.a(new org.cocos2d.a.a_2()
            {
                @Override
                public void a()
                {
                    actors.remove(instance);
                    visitors.remove(instance);
                }
            }),
            (org.cocos2d.a.a.b) ActionFactory.createFinishAction(), org.cocos2d.a.c.d.a(new org.cocos2d.a.a_2()
            {
                @Override
                public void a()
                {
                    instance.removeSprite();
                }
            })
        );

        instance.getSprite().runAction(effect);
    }

    /**
     * Removes the visitor from actors and visitors and drops its sprite without touching the
     * layer.
     */
    public void removeVisitorFromScene(BubbleCreature aVisitor)
    {
        actors.remove(aVisitor);
        visitors.remove(aVisitor);
        aVisitor.removeSprite();
    }

    /**
     * Walks visitorConfigs[group].visitors[instance] and returns null as soon as any level is
     * missing.
     */
    private HashMap<String, Object> getVisitorConfig(String group, String instance)
    {
        HashMap<String, Object> tourist = (HashMap<String, Object>) visitorConfigs.get(group);

        if (tourist == null) return null;

        HashMap<String, Object> visitors = (HashMap<String, Object>) tourist.get("visitors");

        if (visitors == null) return null;

        return (HashMap<String, Object>) visitors.get(instance);
    }
    
    public void spawnVisitor(String group, String instance)
    {
        spawnVisitorWithCallback(group, instance, null, null);
    }

    /**
     * Gives up quietly when there is no pier, no visitor target, no config, no instance picked, no
     * path, or when the first update fails. The visitor is registered only after all of these
     * checks pass.
     */
    public void spawnVisitorWithCallback(final String group, final String instance, final String sound, final ConditionCallback callback)
    {
        Building visitorSpawnBuilding = (Building) world.getBuildings().findByName("pier");
        final Building visitorTarget = world.getVisitorTarget();

        if(visitorSpawnBuilding == null || visitorTarget == null) return;

        final HashMap<String, Object> visitorConfig = getVisitorConfig(group, instance);

        if (visitorConfig == null) return;

        int actorId = (Integer) visitorConfig.get("model");
        // The instance is picked by weight from the config's instances list, and its index is kept
        // in the visitor text for giveVisitorReward.
        final int instanceIndex = IslandUtils.pickWeightedIndex((ArrayList)visitorConfig.get("instances"));

        if (instanceIndex < 0) return;

        final String icon = (String)visitorConfig.get("icon");

        TileSelection path = findPath(visitorSpawnBuilding, visitorTarget);

        if (path == null) return;

        WalkingMonster visitor = new WalkingMonster(world, visitorSpawnBuilding, actorId);
        visitor.setPath(path);

        // A visitor whose first update fails is dropped before it joins any list or the layer.
        if (visitor.update(0.1f) == false) return;

        visitor.setBubbleImage(icon);
        visitor.setText(group+"_"+instance+"_"+String.valueOf(instanceIndex));
        visitors.add(visitor);
        layer.addItemAt(visitor, true);
        actors.add(visitor);

        final WalkingMonster monster = visitor;

        ArrivalListener listener = new ArrivalListener()
        {
            @Override
            public void onClicked()
            {
                boolean skip = false;
                if (callback != null)
                {
                    if (callback.check())
                        skip = true;
                }
                if (!skip)
                    onVisitorClicked(monster, group, instance, instanceIndex, sound);
            }

            @Override
            public void onShouldBeRemoved()
            {
                Log.v("visitor", "onShouldBeRemoved()");
            }
        };

        monster.setListener(listener);
    }

    /**
     * Registers an existing visitor in visitors, on the layer and in actors, without any path or
     * listener setup.
     */
    public void addVisitorToScene(BubbleCreature aVisitor)
    {
        visitors.add(aVisitor);
        layer.addItemAt(aVisitor, true);
        actors.add(aVisitor);
    }

    /**
     * Returns the live visitors list.
     */
    @Deprecated
    public ArrayList<BubbleCreature> getVisitorList()
    {
        return visitors;
    }
}
