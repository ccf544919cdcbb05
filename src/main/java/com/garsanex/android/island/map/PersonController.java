/*
 * Runs the people who walk the island map: idle tourists, timed clickable staff that carry badges,
 * ordinary walking staff, and event visitors. The constructor reads action descriptions
 * ("touchStaff") and person groups ("personGroups") from the global config. updatePerSecond
 * expires timed staff and, per group, turns idle tourists into staff whose clicks open reward or
 * trading windows. update(dt) steps every person in mPersons and sweeps out flagged ones, and
 * load/save keep each group's spawn timing. mPersons holds every stepped person, and the other
 * lists are subsets of it that a person moves between.
 */
package com.garsanex.android.island.map;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.BonusNode;
import com.garsanex.android.island.CellCoord;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.Map;
import com.garsanex.android.island.MapTouchUsualStaff;
import com.garsanex.android.island.Person;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.RoadPath;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.Staff;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.Tourist;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.pvp.PvP;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.ResourceSellSliderWindow;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.TouristWindow;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.dealershop.TraderResourcesWindows;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.cocos2d.actions.ActionCallback;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.ease.CCEaseExponentialIn;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.instant.CCCallback;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

public class PersonController
{
    /**
     * Passed to addVisitor; when onClick returns true, the visitor's default click handling
     * (onVisitorClicked) is skipped.
     */
    public interface PersonClickDelegate {
        boolean onClick();
    }

    public interface VisitorDelegate {
        void onAllDestroyed();
    }

    /**
     * Matched against the "effect" field of a visitor description in getVisitorEffect and
     * removeVisitorWithEffect; EFFECT_FLOWER and EFFECT_SHINE both produce the shine effect.
     */
    public static final String EFFECT_SNOW = "snow";
    public static final String EFFECT_ZOMBIE_KILL = "zombie_kill";
    public static final String EFFECT_FIREBALL = "firebt";
    public static final String EFFECT_FLOWER = "flower";
    public static final String EFFECT_SHINE = "shine";
    
    /**
     * Action descriptions indexed by action index (the "type" part of a staff tag). The field is
     * static, so the first controller loads it and every later instance shares it.
     */
    private static ArrayList<HashMap<String, Object>>   sActions;
    
    /**
     * Master list stepped by update(). The tourist, usual staff, clickable staff and visitor lists
     * hold subsets of these people, and a tourist turned into staff stays in mPersons throughout.
     */
    private ArrayList<Person>                           mPersons = new ArrayList<Person>();
    /**
     * Idle tourist pool: staff are drawn from here by tryMakeStaffFromTourist and returned here by
     * makeTourist.
     */
    private ArrayList<MapTouchStaff>                    mTourists = new ArrayList<MapTouchStaff>();
    private ArrayList<MapTouchUsualStaff>               mStaff = new ArrayList<MapTouchUsualStaff>();
    /**
     * Tourists currently wearing a badge; checkForStaffToRemove expires them by each group's
     * active period.
     */
    private ArrayList<MapTouchStaff>                    mClickableStaffList = new ArrayList<MapTouchStaff>();
    private ArrayList<MapTouchStaff>                    mVisitors = new ArrayList<MapTouchStaff>();
    private LogicMap                                    mLogicMap;
    private Map                                         mMap;
    private WeakReference<VisitorDelegate>              mVisitorDelegate;
    /**
     * Multiplies every period returned by groupAddPeriod; setGroupPeriodMult changes it and runs
     * an immediate check.
     */
    private double                                      mGroupPeriodMult = 1.0;
    /**
     * Scales the result of getMaxTouristCount.
     */
    private double                                      mTouristCountMult = 1.0;
    /**
     * Set when group 3 is due but no tourist off the beach exists; the next checkForStaffToAdd
     * then forces group 3's probability roll to succeed.
     */
    private boolean                                     needToRepeatMakeStaff = false;
    /**
     * Group descriptions from the "personGroups" config. Besides config keys, runtime keys
     * skipsCount, lastAddTime, addPeriod and lastAddPeriod are written into these maps and
     * persisted by save().
     */
    private ArrayList<HashMap<String, Object>>          mPersonGroups;
    /**
     * Event descriptions from StaticInfo.events(), read by getVisitorDesc as eventID -> "visitors"
     * -> visitorID.
     */
    private static HashMap<String, Object> sEventsDesc;

    public PersonController(Map map, LogicMap logicMap)
    {
        // sActions must be loaded before initPersonGroups, because checkPersonGroups reads
        // sActions for each group's members.
        if (sActions == null)
            initActions();

        initPersonGroups();

        mMap = map;
        mLogicMap = logicMap;
    }

    /**
     * An instance method that writes the two static tables; the constructor calls it only while
     * sActions is still null.
     */
    private void initActions()
    {

        sActions = (ArrayList<HashMap<String, Object>>)ServiceLocator.getGlobalConfig().get("touchStaff");
        sEventsDesc = StaticInfo.events();
    }
    
    /**
     * Sums the "probability" of every action listed in each group's "persons" and logs an error
     * when the sum is not 1 within 0.0001. Example: member probabilities 0.5, 0.3 and 0.2 pass;
     * 0.5 and 0.3 log "total probability is 0.80000". Nothing is corrected, only logged.
     */
    private void checkPersonGroups()
    {
        for (int g = 0; g < mPersonGroups.size(); ++g)
        {
            double total = 0.0;
            ArrayList<Integer> pg = (ArrayList<Integer>)(mPersonGroups.get(g).get("persons"));
            for (Integer i : pg)
            {
                HashMap<String, Object> action = sActions.get(i);
                total += AndroidHelpers.getDoubleValue(action.get("probability"));
            }
            
            if (Math.abs(total - 1.0) > 0.0001)
            {
                Log.e("PersonController", String.format("total probability is %1.5f for group %d", total, g)); 
            }
        }
    }
    
    private void initPersonGroups()
    {
        mPersonGroups = (ArrayList<HashMap<String, Object>>)ServiceLocator.getGlobalConfig().get("personGroups");

        checkPersonGroups();
    }
    
    /**
     * Restores group timing in one of two formats. Without a "groups" key, the single-group keys
     * mSkipsCount, mLastAddTime and mCurrentStaffAddPeriod go to group 0. With it, the list
     * entries are applied by index, so the saved list must not be longer than mPersonGroups. A
     * null data map leaves everything unchanged.
     */
    public void load(HashMap<String, Object> data)
    {
        if (data != null)
        {
            if (!data.containsKey("groups"))
            {
                try
                {
                    // A missing mSkipsCount or mLastAddTime unboxes null into an int or double
                    // parameter and throws; the empty catch swallows it, and the remaining keys in
                    // this block are then not applied.
                    setGroupSkipsCount(0, (Integer)data.get("mSkipsCount"));
                    setGroupLastAddTime(0, (Double)data.get("mLastAddTime"));
                    if (data.containsKey("mCurrentStaffAddPeriod"))
                    {
                        setGroupAddPeriod(0, (Double)data.get("mCurrentStaffAddPeriod"));
                    }
                }
                catch (Exception e)
                {
                    
                }
            }
            else
            {
                ArrayList<HashMap<String, Object>> groups = (ArrayList<HashMap<String, Object>>)data.get("groups");
                for (int i = 0; i < groups.size(); ++i)
                {
                    HashMap<String, Object> group = mPersonGroups.get(i);
                    HashMap<String, Object> info = groups.get(i);
                    
                    group.put("skipsCount", info.get("skipsCount"));
                    
                    // Clamps a saved time that lies in the future to now, so the group is not held
                    // back until that future moment. Example: saved 1000 with now 900 stores 900.
                    Number lastAddTime = (Number)info.get("lastAddTime");
                    if (lastAddTime.doubleValue() > TimeSource.timeStatic())
                    {
                        lastAddTime = TimeSource.timeStatic();
                    }
                    group.put("lastAddTime", lastAddTime);
                    if (info.containsKey("addPeriod"))
                    {
                        group.put("addPeriod", info.get("addPeriod"));
                    }
                    if (info.containsKey("lastAddPeriod")) {
                        group.put("lastAddPeriod", info.get("lastAddPeriod"));
                    }
                }
            }
        }
    }

    /**
     * Writes the "groups" format that load() reads, one entry per group in index order. Values
     * pass through the group getters, so a missing skipsCount or lastAddTime is saved as 0.
     * addPeriod and lastAddPeriod are written only when the group map holds those keys.
     */
    public HashMap<String, Object> save()
    {
        HashMap<String, Object> data = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
        
        for (int i = 0; i < mPersonGroups.size(); ++i)
        {
            HashMap<String, Object> info = new HashMap<String, Object>();
            info.put("skipsCount", new Integer(groupSkipsCount(i)));
            info.put("lastAddTime", new Double(groupLastAddTime(i)));
            if (mPersonGroups.get(i).containsKey("addPeriod"))
            {
                // groupAddPeriod multiplies by mGroupPeriodMult, so the value saved here is the
                // scaled period.
                info.put("addPeriod", new Double(groupAddPeriod(i)));
            }
            if (mPersonGroups.get(i).containsKey("lastAddPeriod")) {
                info.put("lastAddPeriod", new Double(groupAddPeriod(i)));
            }
            groups.add(info);
        }
        
        data.put("groups", groups);
        
        return data;
    }

    /**
     * Fully discards a badge staff: it leaves the update list, the map's clickable objects, the
     * scene graph and the expiry list. It is not in mTourists at this point, because
     * tryMakeStaffFromTourist removed it on conversion.
     */
    public void removeClickableStaff(MapTouchStaff p)
    {
        mPersons.remove(p);
        mMap.removeClickableObject(p);
        p.removeSelf();
        
        mClickableStaffList.remove(p);
    }
    
    /**
     * Returns a badge staff to the idle pool. It stops being clickable, loses its badge and click
     * delegate, and leaves the expiry list, but it stays in mPersons so it keeps walking.
     */
    public void makeTourist(MapTouchStaff p)
    {
        mMap.removeClickableObject(p);
        
        mTourists.add(p);
        p.setBadge(null);
        p.setDelegate(null);
        
        mClickableStaffList.remove(p);
    }

    /**
     * After a click the staff is recycled into the tourist pool only when other tourists already
     * exist; with an empty pool it is removed from the map entirely.
     */
    private void hideStaff(MapTouchStaff staff)
    {
        if (mTourists.size() > 0)
        {
            Log.v("MapTouchStaffController", "makeTourist after click");
            makeTourist(staff);
        }
        else
        {
            Log.v("MapTouchStaffController", "removeTourist after click");
            removeClickableStaff(staff);
        }
    }
    
    /**
     * Reads a per-level list from the action, indexed by player level and clamped to the last
     * entry. Example: "exp" = [5, 10, 20] gives 10 at level 1 and 20 at level 2 or any higher
     * level. A missing action or key yields 0.
     */
    private int getEffect(int index, String param)
    {
        HashMap<String, Object> action = sActions.get(index);
        if (action != null)
        {
            ArrayList<Integer> effect = (ArrayList<Integer>) action.get(param);
            if (effect != null)
                return effect.get(Math.min(effect.size() - 1, ServiceLocator.getProfileState().getLevel()));
        }
        
        return 0;
    }
    
    /**
     * Returns the action's "resources" list itself, or null when the key is absent;
     * needToChangeResourcesCount passes a null straight through.
     */
    private ArrayList<HashMap<String, Object>> getResourceEffect(int index)
    {
        ArrayList<HashMap<String, Object>> effect = null;
        HashMap<String, Object> action = sActions.get(index);
        if (action != null)
        {
            effect = (ArrayList<HashMap<String, Object>>) action.get("resources");
        }
        return effect;
    }

    
    /**
     * After the first click on this group (the counter "personGroupFirstClick_<gid>" that
     * onStaffClicked sets to 1), an optional "probabilitySecond" replaces "probability". The plain
     * "probability" value is cast straight to Double, so the config must store it as a
     * floating-point number.
     */
    private double groupProbability(int gid)
    {
        HashMap<String, Object> group = mPersonGroups.get(gid);
        if (group.containsKey("probabilitySecond") && 
                           (GameCounters.instance().valueForCounter("personGroupFirstClick_" + String.valueOf(gid)) >= 1))
        {
            return AndroidHelpers.getDoubleValue(group.get("probabilitySecond"));
        }
        else
        {
            return (Double)group.get("probability");
        }
    }
    
    /**
     * -1 means the group may spawn on any map; otherwise checkForStaffToAdd requires this to equal
     * the current map index.
     */
    private int groupIslandPart(int gid)
    {
        Integer p = (Integer)mPersonGroups.get(gid).get("island_part");
        
        return (p == null) ? -1 : p.intValue();
    }
    
    /**
     * Resolves a group's spawn interval in seconds, in this order: an explicit "addPeriod" (from
     * load or onStaffSkipped); a counter-driven table when "defaultAddPeriod" is a map; otherwise
     * the numeric "defaultAddPeriod", which for group 4 is adjusted by a buff. The result is then
     * multiplied by mGroupPeriodMult. Double.MAX_VALUE stands for "not due", since lastAddTime
     * plus it stays above the current time while the multiplier is positive.
     */
    private double groupAddPeriod(int gid)
    {
        HashMap<String, Object> group = mPersonGroups.get(gid);
        double addPeriod = 0;
        
        if (group.containsKey("addPeriod"))
        {
            addPeriod = (Double)group.get("addPeriod");
        }
        else if (group.get("defaultAddPeriod") instanceof HashMap){
            HashMap<String, Object> defaultAddPeriod = (HashMap)group.get("defaultAddPeriod");
            String key = String.valueOf(defaultAddPeriod.get("counter"));
            long counterValue = AchievementsLogic.sharedLogic().valueForCounter(key);
            // A zero counter gives Double.MAX_VALUE, so the group does not spawn until the
            // achievement counter has moved.
            if (counterValue > 0) {
                addPeriod = 0;
                double lastPeriod = AndroidHelpers.getDoubleValue(group.get("lastAddPeriod"));
                ArrayList<HashMap<String, Object>> defaultAddPeriods = (ArrayList<HashMap<String, Object>>)defaultAddPeriod.get("periods");
                // Walks periods in list order: the first entry whose "count" is at least the
                // counter wins, and an "infinity" entry matches when the counter exceeds the
                // previous entry's count. Example: [{count 3, period 60}, {count 10, period 300},
                // {count infinity, period 900}] gives 300 for counter 5 and 900 for counter 12.
                for (HashMap<String, Object> dap: defaultAddPeriods) {
                    if (String.valueOf(dap.get("count")).equals("infinity")) {
                        long prevCount = AndroidHelpers.getLongValue(defaultAddPeriods.get(defaultAddPeriods.indexOf(dap) - 1).get("count"));
                        if (counterValue > prevCount)
                            addPeriod = AndroidHelpers.getDoubleValue(dap.get("period"));
                    }
                    else {
                        long count = AndroidHelpers.getLongValue(dap.get("count"));
                        if (counterValue <= count) {
                            addPeriod = AndroidHelpers.getDoubleValue(dap.get("period"));
                            break;
                        }
                    }
                }
                // When the previously used period has already run out since the last spawn, that
                // period is kept instead of the new bracket. Example: lastPeriod 300, lastAddTime
                // 1000, now 1400, since 1300 < 1400 the result stays 300 even if the counter now
                // maps to 900.
                if ((lastPeriod > 0) && ((groupLastAddTime(gid) + lastPeriod) < TimeSource.timeStatic()))
                    addPeriod = lastPeriod;
                // The chosen period is remembered in "lastAddPeriod" for the check above on the
                // next call; no matching entry (0) becomes Double.MAX_VALUE instead.
                if (addPeriod != 0) {
                    group.put("lastAddPeriod", addPeriod);
                }
                else {
                    addPeriod = Double.MAX_VALUE;
                }
            } else {
                addPeriod = Double.MAX_VALUE;
            }
        }   else {
            addPeriod = (Double)group.get("defaultAddPeriod");
            // Group 4 gets a percentage plus an absolute buff. Example: default 600, mult 10 and
            // add 30 give 600 + 60 + 30 = 690 before mGroupPeriodMult.
            if (gid == 4) {
                addPeriod += addPeriod * (ServiceLocator.getBonuses().valueForBuffParam("marathon_pvp_staff_frequency", "mult")/100.0f) +
                        ServiceLocator.getBonuses().valueForBuffParam("marathon_pvp_staff_frequency", "add")
                ;
            }
        }
        
        addPeriod *= mGroupPeriodMult;
        
        return addPeriod;
    }
    
    /**
     * An explicit period overrides the config default until resetStaffAddTime removes it.
     */
    private void setGroupAddPeriod(int gid, double addPeriod)
    {
        mPersonGroups.get(gid).put("addPeriod", new Double(addPeriod));
    }
    
    /**
     * A group that has never spawned reads 0, so it is due as soon as its period has passed since
     * time 0, in practice at once.
     */
    private double groupLastAddTime(int gid)
    {
        HashMap<String, Object> group = mPersonGroups.get(gid);
        if (group.containsKey("lastAddTime"))
        {
            return AndroidHelpers.getDoubleValue(group.get("lastAddTime"));
        }
        else
        {
            return 0;
        }
    }
    
    private void setGroupLastAddTime(int gid, double time)
    {
        mPersonGroups.get(gid).put("lastAddTime", new Double(time));
    }
    
    private int groupSkipsCount(int gid)
    {
        Object obj = mPersonGroups.get(gid).get("skipsCount");
        return (obj == null) ? 0 : (Integer)obj;
    }

    private void setGroupSkipsCount(int gid, int count)
    {
        mPersonGroups.get(gid).put("skipsCount", new Integer(count));
    }
    
    /**
     * Only checked for being positive, which enables the every-tenth-skip period growth in
     * onStaffSkipped.
     */
    private int groupAddPeriodIncCount(int gid)
    {
        Object obj = mPersonGroups.get(gid).get("periodIncCount");
        return (obj == null) ? 0 : (Integer)obj;
    }
    
    /**
     * An absent multiplier reads as 0.0.
     */
    private double groupAddPeriodIncMult(int gid)
    {
        Object obj = mPersonGroups.get(gid).get("periodIncMult");
        return (obj == null) ? 0.0 : (Double)obj;
    }
    
    /**
     * Seconds a badge staff of this group stays before checkForStaffToRemove expires it. Group 5
     * uses its current add period converted to int, and group 4 applies the same buff formula as
     * groupAddPeriod: 100 with mult 10 and add 5 becomes 115.
     */
    private int groupActivePeriod(int gid)
    {
        int activePeriod = AndroidHelpers.getIntValue(mPersonGroups.get(gid).get("activePeriod"));
        // group 5 stays active for its whole add period
        if (gid==5) {
            activePeriod = AndroidHelpers.getIntValue(groupAddPeriod(gid));
        }

        if (gid==4) {
            activePeriod += activePeriod * (ServiceLocator.getBonuses().valueForBuffParam("marathon_pvp_staff_frequency", "mult")/100.0f) +
                    ServiceLocator.getBonuses().valueForBuffParam("marathon_pvp_staff_frequency", "add")
            ;
        }
        return activePeriod;
    }

    /**
     * Action indices into sActions from which setupStaff picks this group's staff.
     */
    private ArrayList<Integer> groupPersons(int gid)
    {
        return (ArrayList<Integer>)mPersonGroups.get(gid).get("persons");
    }
    
    /**
     * The argument here indexes sActions, as in all the getters below. A non-null result names the
     * PvP whose arena style selects alternate config keys.
     */
    private String getPvP(int gid)
    {
        HashMap<String, Object> action = sActions.get(gid);
        if (action.containsKey("pvp"))
        {
            return (String)action.get("pvp");
        }
        return null;
    }
    
    /**
     * When the linked PvP has an arena style other than null, "", " " or "default", the key
     * becomes "icon_<style>". Example: style "winter" reads "icon_winter". The same suffix rule is
     * used by getImage, getTextId, getTitleId and getDropBonuses.
     */
    private String getIcon(int gid)
    {
        HashMap<String, Object> action = sActions.get(gid);

        String key = "icon";

        String pvpName = getPvP(gid);
        if(pvpName != null) {
            PvP pvp = ServiceLocator.getPvPManager().getPvP(pvpName);
            if (pvp != null) {
                String arena = pvp.getArenaStyle();
                if(arena != null && !arena.equals("") && !arena.equals(" ") && !arena.equals("default")){
                    key += "_" + arena;
                }
            }
        }

        return (String)action.get(key);
    }
    
    private String getImage(int gid)
    {
        HashMap<String, Object> action = sActions.get(gid);

        String key = "image";

        String pvpName = getPvP(gid);
        if(pvpName != null) {
            PvP pvp = ServiceLocator.getPvPManager().getPvP(pvpName);
            if (pvp != null) {
                String arena = pvp.getArenaStyle();
                if(arena != null && !arena.equals("") && !arena.equals(" ") && !arena.equals("default")){
                    key += "_" + arena;
                }
            }
        }

        // Image names in the config are relative to the "mapstaff/" folder.
        return "mapstaff/" + (String)action.get(key);
    }

    private String getTextId(int gid)
    {
        HashMap<String, Object> action = sActions.get(gid);

        String key = "text";

        String pvpName = getPvP(gid);
        if(pvpName != null) {
            PvP pvp = ServiceLocator.getPvPManager().getPvP(pvpName);
            if (pvp != null) {
                String arena = pvp.getArenaStyle();
                if(arena != null && !arena.equals("") && !arena.equals(" ") && !arena.equals("default")){
                    key += "_" + arena;
                }
            }
        }

        return (String)action.get(key);
    }

    /**
     * An action without a "title" key shows the generic tourist helper title from Android
     * resources, and the arena suffix applies only when "title" exists.
     */
    private String getTitleId(int gid)
    {
        HashMap<String, Object> action = sActions.get(gid);
        if (action.containsKey("title"))
        {
            String key = "title";

            String pvpName = getPvP(gid);
            if(pvpName != null) {
                PvP pvp = ServiceLocator.getPvPManager().getPvP(pvpName);
                if (pvp != null) {
                    String arena = pvp.getArenaStyle();
                    if(arena != null && !arena.equals("") && !arena.equals(" ") && !arena.equals("default")){
                        key += "_" + arena;
                    }
                }
            }

            String titleId = (String)action.get(key);
            return Game.getStringById(titleId);
        }
        else
        {
            return CCDirector.theApp.getString(R.string.touristhelpertitle);
        }
    }
    
    /**
     * Looks up "<name>Button", for example "acceptButton"; null is passed through to TouristWindow
     * when the key is absent.
     */
    private String getButtonText(int gid, String name)
    {
        HashMap<String, Object> action = sActions.get(gid);
        String nm = name + "Button";
        if (action.containsKey(nm))
        {
            return Game.getStringById((String)action.get(nm));
        }
        else
        {
            return null;
        }
    }
    
    /**
     * With "multiple_texts" true, Math.random() * 2 + 1 lies in [1, 3); its int value is appended
     * to the text id before the string lookup.
     */
    private String getMessageText(int gid)
    {
        HashMap<String, Object> action = sActions.get(gid);
        if (action.containsKey("multiple_texts") && (Boolean)action.get("multiple_texts"))
        {
            int variantNumber = AndroidHelpers.getIntValue(Math.random() * 2 + 1);
            return Game.getStringById(getTextId(gid) + variantNumber);
        } else
        {
            return Game.getStringById(getTextId(gid));
        }
    }

    /**
     * Chance in [0, 1] that a click yields a resource; it is compared with Math.random() and must
     * be stored as a Double.
     */
    private double getResourceProbability(int gid)
    {
        HashMap<String, Object> action = sActions.get(gid);

        return (Double)action.get("resProbability");
    }

    /**
     * "additional_rate" is a ';'-separated list with one multiplier per ten player levels, clamped
     * to the last entry. (level - 1) / 10 is integer division. Example: "1;1.5;2" gives 1 for
     * levels 1-10, 1.5 for 11-20, and 2 from level 21 on, including level 45 where index 4 is past
     * the end.
     */
    private double getResourceAdditionalRate(int gid, int level) {
        HashMap<String, Object> personGroup = mPersonGroups.get(gid);
        int index = (int) Math.floor((level - 1)/10);
        int arrInd = ((String)personGroup.get("additional_rate")).split(";").length-1;
        if(index <= arrInd) {
            return AndroidHelpers.getDoubleValue(((String)personGroup.get("additional_rate")).split(";")[index]);
        } else {
            return AndroidHelpers.getDoubleValue(((String)personGroup.get("additional_rate")).split(";")[arrInd]);
        }
    }

    private String getResourceGroup(int gid)
    {
        HashMap<String, Object> action = sActions.get(gid);

        return (String)action.get("resGroup");
    }

    /**
     * Turns the action's (possibly arena-suffixed) bonus type list into Bonus objects. null means
     * the key is absent, and checkForDropFromStuff then falls back to a resource roll.
     */
    private ArrayList<Bonus> getDropBonuses(int gid)
    {
        HashMap<String, Object> action = sActions.get(gid);

        String keyDrop = "dropBonuses";

        String pvpName = getPvP(gid);
        if(pvpName != null) {
            PvP pvp = ServiceLocator.getPvPManager().getPvP(pvpName);
            if (pvp != null) {
                String arena = pvp.getArenaStyle();
                if(arena != null && !arena.equals("") && !arena.equals(" ") && !arena.equals("default")){
                    keyDrop += "_" + arena;
                }
            }
        }

        ArrayList<String> dropBonuses = (ArrayList<String>)action.get(keyDrop);
        if (dropBonuses == null)
        {
            return null;
        }
        ArrayList<Bonus> bonuses = new ArrayList<Bonus>();

        for (String bonusType : dropBonuses)
        {
            Bonus b = Bonus.makeBonus(bonusType);
            bonuses.add(b);
        }

        return bonuses;
    }

    private Boolean isMultipleDrop(int gid)
    {
        HashMap<String, Object> action = sActions.get(gid);
        if(action.containsKey("multipledrop")) {
            return (Boolean) action.get("multipledrop");
        }
        return false;
    }

    /**
     * Tags are "<group>_<action>" as written by setupStaff; a tag without '_' counts as group 0
     * with the whole tag as action index. Example: "3_17" gives group 3, type 17, and "17" gives
     * group 0, type 17. A non-numeric part throws NumberFormatException.
     */
    private int getStaffGroup(String tag)
    {
        String[] arr = tag.split("_");
        if (arr.length == 1) {
            return 0;
        } else {
            return Integer.parseInt(arr[0]);
        }
    }

    private int getStaffType(String tag)
    {
        String[] arr = tag.split("_");
        if(arr.length == 1) {
            return Integer.parseInt(arr[0]);
        } else {
            return Integer.parseInt(arr[1]);
        }
    }
    
    /**
     * Removes the runtime overrides so the group's period comes from config again; lastAddTime is
     * kept, so the next spawn is timed from the last one. The log line calls groupAddPeriod, which
     * for counter-driven groups writes "lastAddPeriod" again.
     */
    public void resetStaffAddTime(int gid)
    {
        HashMap<String, Object> pg = mPersonGroups.get(gid);
        pg.remove("addPeriod");
        pg.remove("skipsCount");
        pg.remove("lastAddPeriod");

        Log.v("PersonController", String.format("gid = %d, period = %4.0fs, skips = %d", gid, groupAddPeriod(gid), groupSkipsCount(gid)));
    }        
    
    public void resetStaffAddTime()
    {
        for (int i = 0; i < mPersonGroups.size(); ++i)
        {
            resetStaffAddTime(i);
        }
    }
    
    /**
     * Setting every lastAddTime to 0 makes each group due on its next check, subject to its other
     * conditions.
     */
    public void resetGroupsLastAddTime()
    {
        for (int i = 0; i < mPersonGroups.size(); ++i)
        {
            setGroupLastAddTime(i, 0);
        }
    }
    
    public void showClickableDrop(String resSystemName, CGPoint point)
    {
        mLogicMap.showClickableDrop(resSystemName, point, null);
    }

    /**
     * Configured drop bonuses take precedence and are always granted. Otherwise a roll against
     * resProbability decides whether anything drops: 0.3 succeeds when Math.random() is at most
     * 0.3.
     */
    private void checkForDropFromStuff(int type, CGPoint point)
    {
        ArrayList<Bonus> bonuses = getDropBonuses(type);
        if (bonuses != null)
        {
            for (Bonus bonus : bonuses)
            {
                ArrayList<BonusDropItem> result = ServiceLocator.getBonuses().applyBonus(bonus);
                mLogicMap.showBonuses(result, point);
            }
        }
        else
        {
            String resGroup = getResourceGroup(type);
            double prob = getResourceProbability(type);
        
            if (prob >= (Math.random()))
            {
                ProfileStateSevice gs = ServiceLocator.getProfileState();
                ResourceManager resourceManager  = gs.getResourceManager();
                // Multiple drop grants several random resources from the group. A configured
                // amount of 0 becomes 1, "exp" is applied as experience, and "energy" is applied
                // without a drop label. Other resources are capped at capacity when maxCount is
                // positive: max 100, owned 95, amount 10 adds 5, and a full store adds nothing.
                if(isMultipleDrop(type)) {
                    ArrayList<String> resourceNames = resourceManager.getRandomResources(resGroup);
                    for (String name: resourceNames) {
                        int count = resourceManager.getResourceAmount(resGroup, name);
                        if (count == 0)
                            count = 1;
                        int maxCount = resourceManager.maxCount(name);
                        if ("exp".equals(name))
                        {
                            gs.applyExp(count);
                            mLogicMap.showClickableDrop(count, "exp", null, point);
                        }
                        else if (name.equals("energy"))
                        {
                            gs.tryToApplyEnergy(count);
                        }
                        else
                        {
                            long currentCount = resourceManager.resourceCount(name);
                            if (maxCount > 0 && currentCount+count > maxCount)
                                count = (int)(maxCount-currentCount);

                            if (count > 0) {
                                resourceManager.addResource(name, count);
                                mLogicMap.showClickableDrop(count, "resource", name, point);
                            }
                        }
                    }
                } else {
                    // The single-resource path adds the amount without the capacity cap used
                    // above.
                    String resName = resourceManager.getRandomResource(resGroup);

                    int count = resourceManager.getResourceAmount(resGroup, resName);
                    if (count == 0)
                        count = 1;

                    if ("exp".equals(resName)) {
                        gs.applyExp(count);
                        mLogicMap.showClickableDrop(count, "exp", null, point);
                    } else {
                        resourceManager.addResource(resName, count);
                        mLogicMap.showClickableDrop(count, "resource", resName, point);
                    }
                }
            }
        }
    }

    /**
     * Rolls the same resProbability and, on success, returns a map with "name", "icon" and "count"
     * for one random resource of the group. A failed roll returns an empty map, which is why
     * callers test for "name" instead of null.
     */
    private HashMap<String, Object> getResourceDrop(int type) {
        double prob = getResourceProbability(type);
        HashMap<String, Object> result = new HashMap<String, Object>();

        if (prob >= (Math.random()))
        {
            ProfileStateSevice gs = ServiceLocator.getProfileState();
            ResourceManager resourceManager  = gs.getResourceManager();
            String resGroup = getResourceGroup(type);

            String resName = resourceManager.getRandomResource(resGroup);
            int count = resourceManager.getResourceAmount(resGroup, resName);
            if (count == 0)
                count = 1;

            result.put("name", resName);
            result.put("icon", resourceManager.resourceIconLarge(resName));
            result.put("count", count);
        }

        return  result;
    }
    /**
     * Only for actions whose resource group name contains "enchant": each count is scaled by
     * player level, the entry's "base_rate" and the group's additional rate, rounded toward zero.
     * Example: count -2, level 20, base rate 0.5, multiplier 1.5 gives -30; count 1, level 7, rate
     * 0.3, multiplier 1 gives 2.1, so 2. Entries are cloned so the config maps keep their counts.
     * Any other input, including null, is returned unchanged.
     */
    private ArrayList<HashMap<String, Object>> needToChangeResourcesCount(ArrayList<HashMap<String, Object>> inputResList, int group, int type){
        ArrayList<HashMap<String, Object>> resourcesList = new ArrayList<HashMap<String, Object>>();
        if(inputResList != null && getResourceGroup(type).contains("enchant")){
            for (int i = 0; i < inputResList.size(); i++){
                HashMap<String, Object> res = new HashMap<String, Object>();
                HashMap<String, Object> tempResources = (HashMap<String, Object>) (inputResList.get(i)).clone();
                int count = (int)(tempResources.get("count"));
                double baseRate = AndroidHelpers.getDoubleValue(tempResources.get("base_rate"));
                int level = ServiceLocator.getProfileState().getLevel();
                double multiplier = getResourceAdditionalRate(group, level);
                int newCount;
                if(count < 0){
                      newCount = (int) Math.ceil(level*baseRate*multiplier*count);
                } else {
                    newCount = (int) Math.floor(level*baseRate*multiplier*count);
                }

                tempResources.put("count", newCount);
                resourcesList.add(tempResources);
            }
        } else {
            return inputResList;
        }

        return resourcesList;
    }

    /**
     * Handles a click on a badge staff. It derives rewards from the tag's action, updates click
     * counters and then takes one of two paths: groups with "dropResourcesIds" open a sell window,
     * and all others open TouristWindow with accept and cancel handlers. Rewards are applied only
     * inside those handlers, not at click time.
     */
    private void onStaffClicked(final MapTouchStaff staff)
    {
        int type = getStaffType(staff.getTag());
        final int gId = getStaffGroup(staff.getTag());
        
        int baseExp = getEffect(type, "exp");
        long money = getEffect(type, "money1");

        if (money != 0)
            money = AndroidHelpers.randomAdjustValue(money, 0.4);

        float addCur = ServiceLocator.getBonuses().valueForBuffParam("tourists_profit_exp", "add");
        // Buffed experience is base + (int)((int)(base * mult / 100) + add). Example: base 10,
        // mult 25, add 2 gives 10 + (int)(2 + 2.0) = 14.
        final int exp = baseExp + (int)((int)(baseExp * (ServiceLocator.getBonuses().valueForBuffParam("tourists_profit_exp", "mult")/100.0f)) + addCur);

        long moneyPlus = 0;
        // The money buff applies only to positive rewards; a negative amount (a price) is left as
        // is.
        if (money > 0) {
            addCur = ServiceLocator.getBonuses().valueForBuffParam("tourists_profit_money1", "add");
            moneyPlus = (long)((long)(money * (ServiceLocator.getBonuses().valueForBuffParam("tourists_profit_money1", "mult")/100.0f)) + addCur);
        }
        
        final ArrayList<HashMap<String, Object>> resourceEffect = needToChangeResourcesCount(getResourceEffect(type),gId,type);

        final long totalMoney = money + moneyPlus;

        // In guest mode the action costs no energy.
        final int energy = ServiceLocator.getGameService().isGuestMode() ? 0 : getEffect(type, "energy");
        
        String text = getMessageText(type);
        String img = getImage(type);
        String title = getTitleId(type);
        String btnOk = getButtonText(type, "accept");
        String btnCancel = getButtonText(type, "cancel");
        final int fType = type;
                        
        // Sets the first-click flag that groupProbability reads, and counts every click per group.
        GameCounters.instance().setValue(1, "personGroupFirstClick_" + String.valueOf(gId));
        GameCounters.instance().addValue(1, "personGroupClick_" + String.valueOf(gId));


        // this group buys resources from the player
        if(mPersonGroups.get(gId).containsKey("dropResourcesIds")) {

            ArrayList<String> dropResources = (ArrayList<String>) mPersonGroups.get(gId).get("dropResourcesIds");
            ArrayList<Integer> dropResourcesPrices = (ArrayList<Integer>) mPersonGroups.get(gId).get("dropResourcesPrices");
            ArrayList<String> forbiddenResources = (ArrayList<String>) mPersonGroups.get(gId).get("forbiddenResources");
            ArrayList<HashMap<String, Object>> remRes = new ArrayList<HashMap<String, Object>>();

            ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
            Set<String> resNames = rm.getResNames();
            int defPrice = AndroidHelpers.getIntValue(mPersonGroups.get(gId).get("defaultResourcePrice"));
            int moneyType = AndroidHelpers.getIntValue(mPersonGroups.get(gId).get("moneyType"));

            for (String name: resNames) {

                int level = ServiceLocator.getProfileState().getResourceManager().resourceCategory(name);
                String pvpType = rm.resourceSubType(name);
                long resCount = rm.resourceCount(name);
                if (resCount <= 0 || pvpType.equals("fabric") || level != 0) {
                    continue;
                } if (!rm.resourceType(name).equals("resources") || rm.isResourceHidden(name))
                    continue;
                HashMap<String, Object> remResMap = new HashMap<String, Object>();
                if(forbiddenResources.contains(name)) {
                    continue;
                }
                if (dropResources.contains(name)) {
                    remResMap.put("id", name);
                    remResMap.put("price", dropResourcesPrices.get(dropResources.indexOf(name)));
                } else {
                    remResMap.put("id", name);
                    remResMap.put("price", defPrice);
                }
                remRes.add((HashMap<String, Object>) remResMap.clone());

            }

            // With something to sell, the staff is removed from the listener passed to the window;
            // with nothing to sell it is removed at once.
            if (remRes.size() > 0) {
                ResourceSellSliderWindow.show(moneyType, new ResourceSellSliderWindow.OnClickListener() {
                    @Override
                    public void onClick() {
                        removeClickableStaff(staff);

                        return;
                    }
                }, null, remRes);

            } else {
                removeClickableStaff(staff);
            }

        } else {
            TouristWindow.showTouristHelper(title, img, text, (int) totalMoney, 0, exp, energy, resourceEffect, new TouristWindow.TouristWindowDelegate() {
                public boolean onOk() {
                    ProfileStateSevice profileState = ServiceLocator.getProfileState();
                    boolean needShowEnchant = false;
                    int enchantRes;
                    HashMap<String, Object> message = new HashMap<String, Object>();
                    HashMap<String, Object> resourceNeedMap = new HashMap<String, Object>();

                    // Enchant groups (with "additional_rate") only gather the absolute amounts
                    // needed for a trader window message here. Other actions check each resource
                    // and, on the first shortfall, open a purchase slider and return false without
                    // granting anything.
                    if (resourceEffect != null) {
                        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
                        if (mPersonGroups.get(gId).containsKey("additional_rate")) {
                            needShowEnchant = true;
                            for (int k = 0; k < resourceEffect.size(); k++) {
                                resourceNeedMap.put((String)(resourceEffect.get(k)).get("name"), Math.abs((int) (resourceEffect.get(k)).get("count")));
                            }

                            message.put("resources", resourceNeedMap);
                            message.put("desc", Game.getStringById("tourist_enchant_0_res_window_text"));
                            message.put("buyButton", getButtonText(fType, "buy"));
                            message.put("title", Game.getStringById("tourist_enchant_0_res_window_title"));
                            message.put("text", Game.getStringById(R.string.tourist_enchant_0_res_window_npc));

                        } else {

                            for (int i = 0; i < resourceEffect.size(); i++) {
                                HashMap<String, Object> resources = resourceEffect.get(i);
                                int resCount = (int) resources.get("count");
                                String resName = (String) resources.get("name");

                                if (!resourceManager.canApplyResource(resName, -resCount)) {
                                    // Shortfall is the required amount minus what is owned, capped
                                    // by what the player's money can buy. Example: count -5 with 2
                                    // owned gives 3.
                                    int neededCount = (int) (-resCount - resourceManager.resourceCount(resName));
                                    int cost = StaticInfo.getResourceMoney2Cost(resName);
                                    int maxCount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(cost);
                                    if (neededCount >= maxCount)
                                        neededCount = maxCount;
                                    SliderWindow.show(resName, cost, neededCount, neededCount);
                                    return false;
                                }
                            }
                        }
                    }

                    // Enchant path: when every amount can be applied, they are applied and the
                    // drop is granted directly. Otherwise TraderResourcesWindows shows the cost
                    // together with the icon of the already-rolled drop, and its onOk grants that
                    // same drop. The two paths feed different achievement counters.
                    if (needShowEnchant) {
                        boolean canBuy = true;
                        for (int i = 0; i < resourceEffect.size(); i++) {
                            int amount = AndroidHelpers.getIntValue(resourceEffect.get(i).get("count"));
                            if (amount < 0) {
                                amount = Math.abs(amount);
                            }
                            if (!ServiceLocator.getProfileState().getResourceManager().canApplyResource((String)resourceEffect.get(i).get("name"), amount)) {
                                canBuy = false;
                            }
                        }
                        if (canBuy) {
                            for (int i = 0; i < resourceEffect.size(); i++) {
                                ServiceLocator.getProfileState().getResourceManager().applyResource((String)resourceEffect.get(i).get("name"), -AndroidHelpers.getIntValue(resourceEffect.get(i).get("count")));
                            }
                            HashMap<String, Object> dropResource = getResourceDrop(fType);
                            dropResAndResetStaff(staff, fType, gId, dropResource);
                            AchievementsLogic.sharedLogic().addValue(1, "count_enchant_staff_clicked_for_resources");
                            boolean isEnchant = false;
                            if(dropResource.containsKey("name") && ((String)dropResource.get("name")).contains("enchant")) {
                                isEnchant = true;
                            }
                            if(isEnchant){
                                AchievementsLogic.sharedLogic().addValue(1, "count_tourists_enchants");
                            }
                        } else {
                            final HashMap<String, Object> dropResource = getResourceDrop(fType);
                            message.put("dropRes", dropResource.get("icon"));
                            message.put("enchant", true);
                            final boolean fItsEnchant;
                            boolean isEnchant = false;
                            if(dropResource.containsKey("name") && ((String)dropResource.get("name")).contains("enchant")) {
                                isEnchant = true;
                            }
                            fItsEnchant = isEnchant;
                            TraderResourcesWindows.show(message, new TraderResourcesWindows.WindowCallback() {
                                @Override
                                public void onOk() {
                                    dropResAndResetStaff(staff, fType, gId, dropResource);
                                    AchievementsLogic.sharedLogic().addValue(1, "count_enchant_staff_clicked_for_piastres");
                                    if(fItsEnchant){
                                        AchievementsLogic.sharedLogic().addValue(1, "count_tourists_enchants");
                                    }
                                }
                            }, 0);
                        }
                    } else {
                        // Money is checked before energy is touched, so a failed money check
                        // leaves energy unspent. tryToApplyEnergy both checks and spends, and a
                        // failure with a zero cost does not block the click.
                        if (totalMoney < 0) {
                            if (!profileState.canApplyMoney1(totalMoney)) {
                                WindowUtils.showNotEnoughMoneyAlert(0);
                                return true;
                            }
                        }

                        if (!ServiceLocator.getProfileState().tryToApplyEnergy(-energy) && energy != 0) {
                            WindowUtils.showNotEnoughActionEnergyAlert();
                            return true;
                        }

                        if (energy > 0)
                            showEnergyEffectForMapTouchStaff(staff, energy);

                        profileState.applyMoney1(totalMoney);
                        profileState.applyExp(exp);

                        mLogicMap.showBonusAtPosition(staff.position(), (int) totalMoney, 0, exp, false, null);

                        String achKeyType = String.format("count_men_clicked_%d", fType);
                        AchievementsLogic.sharedLogic().addValue(1, achKeyType);

                        // The period is reset and the drop is rolled at the staff's position
                        // before hideStaff detaches or recycles it.
                        resetStaffAddTime(gId);
                        checkForDropFromStuff(fType, staff.position());
                        hideStaff(staff);
                        checkStaffList();

                        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
                        // Re-reads the action's configured resources and adds each count as given;
                        // on this path needToChangeResourcesCount returned that same list, so the
                        // amounts match what the window showed.
                        ArrayList<HashMap<String, Object>> resourceEffect = getResourceEffect(fType);
                        if (resourceEffect != null) {
                            for (int i = 0; i < resourceEffect.size(); i++) {
                                String resName = (String) (resourceEffect.get(i)).get("name");
                                int resCount = (int) (resourceEffect.get(i)).get("count");

                                resourceManager.addResource(resName, resCount);
                            }
                        }

                        AchievementsLogic.sharedLogic().addValue(1, achKeyType);
                        // The hero badge counter is set to the total clicks on action types 1 and
                        // 2.
                        if (fType == 1 || fType == 2) {
                            int counter = 0;
                            for (int i = 1; i < 3; i++) {
                                counter += (int) AchievementsLogic.sharedLogic().valueForCounter(String.format("count_men_clicked_%d", i));
                            }

                            AchievementsLogic.sharedLogic().setValue(counter, "count_badge_hero");
                        }
                        AchievementsLogic.sharedLogic().addValue(1, "count_badge_all_basic");
                    }

                    return true;
                }

                // Declining grants nothing but still restarts the group's timer and hides the
                // staff.
                public boolean onCancel() {
                    resetStaffAddTime(gId);
                    hideStaff(staff);
                    AchievementsLogic.sharedLogic().addValue(1, "count_badge_decline");

                    return true;
                }
            }, true, btnOk, btnCancel);
        }

    }

    /**
     * Shared completion for both enchant paths: it counts the click, resets the group's timer,
     * grants the rolled drop when the roll succeeded (a "name" is present) and then hides the
     * staff.
     */
    private void dropResAndResetStaff(MapTouchStaff staff, int fType, int gId, HashMap<String, Object> dropResource) {
        String achKeyType = String.format("count_men_clicked_%d", fType);
        AchievementsLogic.sharedLogic().addValue(1, achKeyType);

        resetStaffAddTime(gId);

        int dropResCount = AndroidHelpers.getIntValue(dropResource.get("count"));
        String dropResName = (String)dropResource.get("name");
        if (dropResName != null) {
            ServiceLocator.getProfileState().getResourceManager().addResource(dropResName, dropResCount);

            mLogicMap.showClickableDrop(dropResCount, "resource", dropResName, staff.position());
        }

        hideStaff(staff);
        checkStaffList();

        AchievementsLogic.sharedLogic().addValue(1, achKeyType);
        AchievementsLogic.sharedLogic().addValue(1, "count_badge_all_basic");
    }
    /**
     * Turns a walking person into a badge staff of group gid. It picks an action from the group's
     * member list, rejects actions whose required "building" is absent from the map, and writes
     * the "<gid>_<action>" tag that the tag parsers expect. It also sets the action's icon as
     * badge and starts the expiry clock. Returns false when no action can be used, and the caller
     * then undoes addStaff.
     */
    public boolean setupStaff(MapTouchStaff staff, int gid)
    {
        int actionIndex = Helpers.getRandomIndex(sActions, groupPersons(gid));
        Log.v("personcontroller",String.valueOf(gid) +" "+ String.valueOf(actionIndex));
        if (actionIndex < 0)
        {
            return false;
        }
        
        HashMap<String, Object> action = sActions.get(actionIndex);
        if (action.containsKey("building")) {
            String buildingName = (String) action.get("building");
            Building b = ServiceLocator.getMap().getBuildings().get(buildingName);
            int buildingsCount = ServiceLocator.getMap().countBuildingsByName(buildingName);
            if (b == null && buildingsCount == 0) {
                return false;
            }
        }
        final long money = getEffect(actionIndex, "money1");

        staff.setTag(String.valueOf(gid)+"_"+String.valueOf(actionIndex));
        staff.setBadge(getIcon(actionIndex));
        
        MapTouchDelegate delegate = new MapTouchDelegate()
        {
            @Override
            public void onTouch()
            {
                onStaffClicked(staff);
            }
            
            @Override
            public void onShouldBeRemoved()
            {
                Log.v("MapTouchStaffController", "onShouldBeRemoved()");
            }
        };

        // The active timestamp is what checkForStaffToRemove compares with groupActivePeriod.
        staff.setActiveTimeStamp(TimeSource.timeStatic());
        staff.setDelegate(delegate);
        
        return true;
    }

    /**
     * addToPersons is false for converted tourists, which are already in mPersons.
     */
    private void addStaff(MapTouchStaff staff, boolean addToPersons)
    {
        if (addToPersons)
            mPersons.add(staff);
        mMap.addClickableObject(staff, true);
        mClickableStaffList.add(staff);
        
        staff.step(0.1f);
    }

    /**
     * Undoes only the map and expiry-list registration of addStaff; the person stays in mTourists
     * and mPersons.
     */
    private void removeStaff(MapTouchStaff staff)
    {
        mMap.removeClickableObject(staff);
        mClickableStaffList.remove(staff);
    }
    
    /**
     * Converts the first tourist that is not on the beach into staff of group gid and removes it
     * from the pool only when setupStaff succeeds. Returns true only on success, and
     * checkForStaffToAdd then stamps the group's lastAddTime.
     */
    public boolean tryMakeStaffFromTourist(int gid)
    {
        boolean needMakeStaff = false;
        MapTouchStaff selectedTourist = null;
        
        // pick the first tourist that is not on the beach
        for (MapTouchStaff tourist : mTourists)
        {
            if (!tourist.isOnBeach())
            {
                needMakeStaff = true;
                selectedTourist = tourist;
                break;
            }
        }
        
        if (needMakeStaff && selectedTourist != null)
        {
            addStaff(selectedTourist, false);
            boolean isReady = setupStaff(selectedTourist, gid);
            if (!isReady)
            {
                removeStaff(selectedTourist);
            }
            else
            {
                mTourists.remove(selectedTourist);
                return true;
            }
            
        }
        else if (gid == 3)  {
            needToRepeatMakeStaff = true;
        }
        
        return false;
    }
    
    /**
     * Groups with a positive "periodIncCount" count expired, unclicked staff. Every tenth skip
     * multiplies the current period by "periodIncMult" and stores it as an explicit addPeriod.
     * Example: period 600 and multiplier 1.5 become 900 on skip 10 and 1350 on skip 20;
     * resetStaffAddTime on a click clears both.
     */
    private void onStaffSkipped(int gid)
    {
        if (groupAddPeriodIncCount(gid) > 0)
        {
            int skipsCount = groupSkipsCount(gid) + 1;
            setGroupSkipsCount(gid, skipsCount);
            double period = groupAddPeriod(gid);
            if (skipsCount % 10 == 0)
            {
                period *= groupAddPeriodIncMult(gid);
                setGroupAddPeriod(gid, period);
            }
            Log.v("PersonController", String.format("gid = %d period = %4.0fs, skips = %d", gid, period, skipsCount));
        }
    }
    
    /**
     * Expired staff are collected first and handled after the loop, because makeTourist and
     * removeClickableStaff remove from mClickableStaffList, and removing during a for-each over an
     * ArrayList throws ConcurrentModificationException. The tourist count is taken once, so one
     * pass sends every expired staff the same way.
     */
    private void checkForStaffToRemove()
    {
        double timeStatic = TimeSource.timeStatic();
        int touristsCount = mTourists.size();
        
        ArrayList<MapTouchStaff> staffToRemove = new ArrayList<MapTouchStaff>();
        ArrayList<MapTouchStaff> staffToMakeTouristJ = new ArrayList<MapTouchStaff>();
        
        for (MapTouchStaff staff : mClickableStaffList)
        {
            int gid = getStaffGroup(staff.getTag());
            int period = groupActivePeriod(gid);
            
            if (staff.getActiveTimestamp() + period <= timeStatic)
            {
                onStaffSkipped(gid);
                if (touristsCount > 0)
                {
                    Log.v("PersonController", "makeTourist");
                    staffToMakeTouristJ.add(staff);
                }
                else
                {
                    Log.v("PersonController", "removeTourist");
                    staffToRemove.add(staff);
                }
            }
        }
        
        for (MapTouchStaff staff : staffToRemove)
        {
            removeClickableStaff(staff);
        }
        
        for (MapTouchStaff staff : staffToMakeTouristJ)
        {
            makeTourist(staff);
        }
    }
    
    private int getGroupMinLevel(int gid)
    {
        HashMap<String, Object> group = mPersonGroups.get(gid);
        return AndroidHelpers.getIntValue(group.get("minLevel"));
    }
    
    /**
     * A group tied to an "event" may spawn only while an event of that type is active; groups
     * without one are always eligible on this check.
     */
    private boolean getGroupEventIsActive(int gid)
    {
        HashMap<String, Object> group = mPersonGroups.get(gid);
        if (group.containsKey("event"))
        {
            String eventID = (String)group.get("event");            
            return ServiceLocator.getEvents().getActiveEventByType(eventID) != null;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Once per call, spawns at most one staff per group. Nothing happens before the tutorial is
     * over or while the tourist pool is empty. A group needs its island part to match, its period
     * to have passed, the player to reach its minLevel and its event to be active.
     */
    private void checkForStaffToAdd()
    {
        double timeStatic = TimeSource.timeStatic();
        int touristsCount = mTourists.size();

        if (!TutorialController.sharedController().isOver())
            return ;

        if (touristsCount <= 0)
            return;

        int mapIndex = ServiceLocator.getMap().getMapIndex();
        boolean canAddStaff;
        for (int g = 0; g < mPersonGroups.size(); ++g)
        {
            int groupIslandPart = groupIslandPart(g);
            canAddStaff = true;

            
            double lastAddTime = groupLastAddTime(g);
            // Only the stored time is clamped; the local lastAddTime keeps the future value, so
            // such a group is not due in this pass.
            if (lastAddTime > timeStatic)
            {
                setGroupLastAddTime(g, timeStatic);
            }
            
            if (groupIslandPart >= 0)
            {            
                //comparing the num of island-part with current
                if  (groupIslandPart != mapIndex)
                {
                    canAddStaff = false;
                }
            }
            
            if (canAddStaff && 
                    lastAddTime + groupAddPeriod(g) <= timeStatic && 
                    getGroupMinLevel(g) <= ServiceLocator.getProfileState().getLevel() &&
                    getGroupEventIsActive(g))
            {
                double prbForGroup = groupProbability(g);
                double rndPrb = Math.random();
                // -0.1 is below any probability of 0 or more, so the pending group-3 spawn wins
                // this roll.
                if (needToRepeatMakeStaff && g == 3) {
                    rndPrb = -0.1;
                    needToRepeatMakeStaff = false;
                }
                // A won roll stamps the time only after a successful conversion, so a failed
                // conversion is retried on the next call. A lost roll stamps the time, making the
                // group wait a full period. Example: probability 0.25 with period 120 gives a 25%
                // chance about every 120 seconds.
                if (rndPrb < prbForGroup)
                {
                   
                    if (tryMakeStaffFromTourist(g))
                    {
                        setGroupLastAddTime(g, timeStatic);
                    }
                }
                else
                {
                    setGroupLastAddTime(g, timeStatic);
                }
            }
        }
    }
    
    /**
     * Expiry runs before adding, so staff returned to the pool this second can already be drawn by
     * checkForStaffToAdd.
     */
    public void updatePerSecond()
    {
        if (ServiceLocator.getGameService().isGuestMode())
            return;
        
        checkForStaffToRemove();
        checkForStaffToAdd();
    }


    /**
     * Hides and unregisters badges only on usual staff whose model equals type.
     */
    public void removeAllBadgeFromUsualStaff(int type)
    {
        for (MapTouchUsualStaff staff : mStaff)
        {
            if (staff.getModel() == type)
            {
                staff.showBadge(false);
                // Clears the badge and clickability only for staff of the given type.
                staff.setBadge(null);
                mMap.removeClickableObject(staff);
            }
        }
    }
    
    /**
     * Narrower form: the staff's tag must also equal imageName.
     */
    public void removeAllBadgeFromUsualStaff(int type, String imageName)
    {
        for (MapTouchUsualStaff staff : mStaff)
        {
            if (staff.getModel() == type &&
                staff.getTag() != null && 
                staff.getTag().equals(imageName))
            {
                staff.showBadge(false);
                staff.setBadge(null);
                mMap.removeClickableObject(staff);
            }
        }
    }

    /**
     * Keeps the two quest badges and any staff whose tag is null.
     */
    public void removeAllBadgeFromUsualStaffExceptQuest(int type)
    {
        for (MapTouchUsualStaff staff : mStaff)
        {
            if (staff.getModel() == type &&
                staff.getTag() != null &&
                !staff.getTag().equals("badge_craft_employer.png") &&
                !staff.getTag().equals("badge_helmet.png"))
            {
                staff.showBadge(false);
                staff.setBadge(null);
                mMap.removeClickableObject(staff);
            }
        }
    }

    /**
     * Clears existing badges of this model, then gives the badge to count randomly chosen staff of
     * that model whose badge is not visible. count must not exceed the number of such staff, since
     * staffList.get(i) is called for each i below count.
     */
    public void addBadgeToUsualStaff(int type, String imageName, int count, MapTouchDelegate delegate)
    {
        removeAllBadgeFromUsualStaff(type);
        
        ArrayList<MapTouchUsualStaff> staffList = new ArrayList<MapTouchUsualStaff>();
        for (MapTouchUsualStaff staff : mStaff)
        {
            if (staff.getModel() == type && !staff.isBadgeVisible())
            {
                staffList.add(staff);
            }
        }

        Collections.shuffle(staffList);
        
        for (int i = 0; i < count; ++i)
        {
            MapTouchUsualStaff staff = staffList.get(i);
            staff.setBadge(imageName);
            staff.showBadge(true);
            staff.setDelegate(delegate);
            mMap.addClickableObject(staff, true);
        }
    }

    /**
     * Clears all people and drops every group's runtime period overrides; lastAddTime values are
     * kept.
     */
    public void reset()
    {
        clearAll();
        resetStaffAddTime();
    }

    /**
     * Detaches every person through mPersons, unregisters badge staff and visitors from the map's
     * clickable objects, and then empties all five lists.
     */
    public void clearAll()
    {
        for (Person p : mPersons)
        {
            p.removeSelf();
        }

        for (MapTouchStaff p : mClickableStaffList)
        {
            mMap.removeClickableObject(p);
        }

        for (MapTouchStaff p : mVisitors)
        {
            mMap.removeClickableObject(p);
        }

        mPersons.clear();
        mTourists.clear();
        mStaff.clear();
        mClickableStaffList.clear();
        mVisitors.clear();
    }


    /**
     * Sweeps badge staff flagged shouldBeRemoved, collecting first so that removeClickableStaff
     * does not modify the list being iterated.
     */
    public void personCheckForRemove()
    {
        ArrayList<MapTouchStaff> toRemove = new ArrayList<MapTouchStaff>();
        for (MapTouchStaff p : mClickableStaffList)
        {
            if (p.shouldBeRemoved())
                toRemove.add(p);
        }

        for (MapTouchStaff p : toRemove)
        {
            removeClickableStaff(p);
        }
    }

    /**
     * Removes flagged persons from the scene, from the given list and from mPersons. For removed
     * visitors it collects the distinct first tag segments (event ids) and posts them in one
     * "NotifyPersonRemoved" notification. Example: removed tags "xmas_santa_0" and "xmas_elf_1"
     * post ["xmas"].
     */
    private void personCheckForRemove(ArrayList<? extends Person> from)
    {
        ArrayList<String> GroupsToRemove = new ArrayList<String>();
        ArrayList<Person> toRemove = null;
        int len = from.size();
        for (int i = 0; i<len; i++)
        {
            Person p = from.get(i);
            if (p.shouldBeRemoved())
            {
                if (toRemove == null)
                    toRemove = new ArrayList<Person>(2);
                toRemove.add(p);
                p.removeSelf();
                if (p instanceof MapVisitor)
                {
                    String[] arrGroups = ((MapVisitor) p).getTag().split("_");
                    if(arrGroups != null && arrGroups.length > 0 && !GroupsToRemove.contains(arrGroups[0])) {
                        GroupsToRemove.add(arrGroups[0]);
                    }
                }
            }
        }

        if (toRemove != null)
        {
            from.removeAll(toRemove);
            mPersons.removeAll(toRemove);
            if(GroupsToRemove.size() != 0) {
                NotificationCenter.defaultCenter().postNotification("NotifyPersonRemoved",null,GroupsToRemove);
                Log.v("visitor","Notif posted, group" + GroupsToRemove.toString());

            }

        }
    }

    /**
     * A person whose step returns false or throws is flagged, not removed, so the lists are not
     * changed during the index loop. The sweeps below then remove flagged people from each sublist
     * and from mPersons.
     */
    public void update(float dt)
    {
        for (int i = 0; i < mPersons.size(); ++i)
        {
            Person p = mPersons.get(i);
            try {
                if (!p.step(dt))
                    p.setShouldBeRemoved(true);
            } catch (Exception e) {
                p.setShouldBeRemoved(true);
            }
        }
        personCheckForRemove(mTourists);
        personCheckForRemove(mStaff);
        personCheckForRemove(mVisitors);
        personCheckForRemove();
    }

    /**
     * Does nothing here; it is protected, so a subclass can supply behaviour for the calls after
     * each click.
     */
    protected void checkStaffList()
    {
    }
    
    /**
     * Adjusts the walking staff count toward round(1.3 * (6 + buildings)^0.6 - 4), at least 1, in
     * high-detail mode, and toward 0 otherwise. Example: 10 buildings gives 16^0.6 ≈ 5.28, times
     * 1.3 ≈ 6.86, minus 4 ≈ 2.86, so 3 staff.
     */
    public void staffCheckCount()
    {
        Log.e("", "staff check count");
        long expectedCount = ServiceLocator.getGraphicsService().isHiDetailed() ? 
                Math.max(1, Math.round(1.3f * Math.pow((double)(6+mLogicMap.totalBuildingsCount()), 0.6f) - 4)) :
                    0;
        long currentCount = mStaff.size();
        
        if (currentCount < expectedCount)
            for (int i = 0; i < expectedCount - currentCount; ++i)
                staffCreate();
        else if (currentCount > expectedCount)
            for (int i = 0; i < currentCount - expectedCount; ++i)
                staffRemoveAny();
    }

    /**
     * New staff start at the center of the admin entry cell (+0.5 on each axis) and take a random
     * road path. Returns null when the logic map has no admin entry.
     */
    public MapTouchUsualStaff staffCreate()
    {
        MapTouchUsualStaff s = new MapTouchUsualStaff(mLogicMap);
        mStaff.add(s);
        mPersons.add(s);
        
        CellCoord coord = mLogicMap.adminEntry();
        if (coord == null)
            return null;
        s.setCoord(coord.x + 0.5f, coord.y + 0.5f);
        s.setRandomRoadPath();
        return s;
    }

    public void addPerson(Person p)
    {
        mPersons.add(p);
    }

    public void addClickablePerson(MapTouchStaff p)
    {
        mPersons.add(p);
        mMap.addClickableObject(p, true);
    }

    public void removeClickablePerson(MapTouchStaff p)
    {
        mPersons.remove(p);
        mMap.removeClickableObject(p);
    }

    public void removeClickablePersonWithEffect(MapTouchStaff p)
    {
        mMap.removeClickableObject(p);
    }

    /**
     * Step 1 only makes the person unclickable, and step 2 only stops it from being stepped; the
     * caller runs them separately. Neither touches the sublists or detaches the node.
     */
    public void removeClickablePersonStep1(MapTouchStaff p)
    {
        mMap.removeClickableObject(p);
    }

    public void removeClickablePersonStep2(MapTouchStaff p)
    {
        mPersons.remove(p);
    }
    
    public void staffRemove(Staff s)
    {
        mStaff.remove(s);
        mPersons.remove(s);
        s.removeSelf();
    }
    
    /**
     * Removes the most recently added staff, or does nothing when there is none.
     */
    public void staffRemoveAny()
    {
        if (mStaff.size() > 0)
            staffRemove(mStaff.get(mStaff.size() - 1));
    }
    
    /**
     * Detaches each staff while iterating and clears the list afterwards, so mStaff is not
     * modified during the loop.
     */
    public void staffRemoveAll()
    {
        for (Staff s : mStaff)
        {
            mPersons.remove(s);
            s.removeSelf();
        }
        mStaff.clear();
    }

    /**
     * New tourists join the idle pool and the update list; pos and afterBuy are passed to the
     * MapTouchStaff constructor.
     */
    public MapTouchStaff touristCreate(boolean afterBuy, CGPoint pos)
    {
        MapTouchStaff t;
        
        t = new MapTouchStaff(mLogicMap, pos, afterBuy);

        mTourists.add(t);
        mPersons.add(t);
        
        return t;
    }

    public void touristRemove(Tourist t)
    {
        mTourists.remove(t);
        mPersons.remove(t);
        t.removeSelf();
    }

    public void touristRemoveAll()
    {
        for (Tourist t : mTourists)
        {
            mPersons.remove(t);
            t.removeSelf();
        }
        mTourists.clear();
    }
    
    public int getTouristCount()
    {
        return mTourists.size();
    }

    /**
     * Returns the live pool, not a copy; changes by the caller affect spawning.
     */
    public ArrayList<MapTouchStaff> getTourists()
{
    return mTourists;
}

    /**
     * In high-detail mode: (4 + ceil(40 * log10(0.3 * (level + 2)))) * mTouristCountMult,
     * truncated to int, otherwise 0. Example: level 10 gives log10(3.6) ≈ 0.556, so ceil(22.25) =
     * 23 and 27 tourists; level 1 gives ceil(-1.83) = -1, so 3.
     */
    public int getMaxTouristCount()
    {
        int result = 0;
        int lvl = Math.max(ServiceLocator.getProfileState().getLevel(), 1);
        
        if (ServiceLocator.getGraphicsService().isHiDetailed())
        {
            result = (int)((4 + Math.ceil(Math.log10(0.3f * (lvl + 2)) * 40)) * mTouristCountMult);
        }
        
        return result;
    }

    public void setTouristCountMult(double mult)
    {
        mTouristCountMult = mult;
    }

    public void touristsGoHome()
    {
        for (Tourist t : mTourists)
        {
            t.goHome();
        }
    }

    /**
     * Returns null when either building is missing, and addVisitor then skips the visitor.
     */
    private RoadPath pathForVisitor(Building begin, Building end)
    {
        if (begin == null || end == null)
            return null;
        return mLogicMap.findPathFrom(begin, end, 1);
    }

    /**
     * Grants the rewards of the description instance named by a "<event>_<visitor>_<index>" tag.
     * The "res" key holds either a map of fixed amounts or a list from which one entry is drawn
     * ("exp" becomes experience); a "res" key with a null value only plays the default sound. The
     * "bonus" key holds bonus names applied the given number of times. Any exception is logged and
     * swallowed, and rewards granted before it stay granted.
     */
    public void showVisitorResources(MapTouchStaff p)
    {
        String tag = p.getTag();
        if (tag == null)
            return;
        
        try
        {
            String[] arr = tag.split("_");
            String eventID = arr[0];
            String visitorID = arr[1];
            int idx = Integer.parseInt(arr[2]);
            
            HashMap<String, Object> desc = getVisitorDesc(eventID, visitorID);
            ArrayList<HashMap<String, Object>> instances = (ArrayList<HashMap<String, Object>>)desc.get("instances");
            HashMap<String, Object> instance = instances.get(idx);

            ProfileStateSevice profileState = ServiceLocator.getProfileState();

            if(instance.containsKey("res"))
            {
                Object res = instance.get("res");
                String sound = (String)desc.get("sound");
                
                if (res == null)
                {
                    playVisitorSound(null, null, null);
                }
                else if (res instanceof HashMap)
                {
                    HashMap<String, Object> resources = (HashMap<String, Object>)res;
                    
                    for (String name : resources.keySet())
                    {
                        int value = (Integer)resources.get(name);
                        profileState.getResourceManager().addResource(name, value);
                        AchievementsLogic.sharedLogic().addValue(value, "count_" + eventID + "_resources_dropped_from_tourist");

                        mLogicMap.showClickableDrop(1, "resource", name, p.position());
                        playVisitorSound(eventID, name, sound);
                    }
                }
                else if (res instanceof ArrayList)
                {
                    ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>)res;

                    int resIdx = Helpers.getRandomIndex(resources);
                    String name = null;
                    
                    if (resIdx >= 0)
                    {
                        HashMap<String, Object> resInfo = resources.get(resIdx);
                        name = (String)resInfo.get("name");
                        int value = (Integer)resInfo.get("value");

                        if (name.equals("exp"))
                        {
                            profileState.applyExp(value);
                            ServiceLocator.getMap().showClickableDrop(value, "exp", name, p.position());
                        }
                        else
                        {
                            profileState.getResourceManager().addResource(name, value);
                            AchievementsLogic.sharedLogic().addValue(value, "count_" + eventID + "_resources_dropped_from_tourist");
                            ServiceLocator.getMap().showClickableDrop(value, "resource", name, p.position());
                        }

                    }
                    playVisitorSound(eventID, name, sound);
                }
            }
            else if(instance.containsKey("bonus"))
            {
                Object bonus = instance.get("bonus");
                String sound = (String)desc.get("sound");
                HashMap<String, Object> bonusData = (HashMap<String, Object>)bonus;

                for (String name : bonusData.keySet())
                {
                    int intValue = (Integer)bonusData.get(name);

                    for(int i = 0; i < intValue; i++){
                        Bonus bonusFromMap = StaticInfo.getBonus(name);

                        ArrayList<BonusDropItem> result = ServiceLocator.getBonuses().applyBonus(bonusFromMap);

                        for (BonusDropItem item : result) {
                            int value = item.getAmount();
                            AchievementsLogic.sharedLogic().addValue(value, "count_" + eventID + "_resources_dropped_from_tourist");
                        }
                        ServiceLocator.getMap().showBonuses(result, p.position());
                    }
                    playVisitorSound(eventID, name, sound);

                }
            }
        }
        catch (Exception e)
        {
              Log.e("Person controller", "failed to show visitor effect: " + tag);
        }
    }

    public void zombieCry()
    {
        SoundSystem.playSound(R.raw.zombie_cry);
    }

    /**
     * The "xmas" event has its own sounds, with the "bells" resource choosing the second one.
     * Otherwise the description's sound file plays, or the click sound when there is none.
     */
    public void playVisitorSound(String eventID, String resourceID, String soundFile)
    {
        if (eventID != null && eventID.equals("xmas"))
        {
            if (resourceID != null && resourceID.equals("bells"))
                SoundSystem.playSound(R.raw.santa);
            else
                SoundSystem.playSound(R.raw.snowman);
        }
        else if (soundFile != null)
            SoundSystem.playSoundFileWithName(soundFile);
        else
            SoundSystem.playSound(R.raw.mouse_click);
    }

    /**
     * Picks the removal animation from the visitor description's "effect". With particles
     * disabled, the sound effect is used whatever the description says. An effect name that
     * matches none of the constants leaves the result null.
     */
    public CCAction getVisitorEffect(MapTouchStaff visitor, CCCallback action)
    {
        String[] arr = visitor.getTag().split("_");
        HashMap<String, Object> desc;
        desc = getVisitorDesc(arr[0], arr[1]);
        String effect = (desc == null) ? null : (String)desc.get("effect");
        CCAction result = null;

        if (ServiceLocator.getGraphicsService().isParticlesEnabled())
        {
            if (effect.equals(EFFECT_FIREBALL))
                result = VisitorEffectsFactory.getFireBallEffect(visitor, action);
            else if (effect.equals(EFFECT_FLOWER))
                result = VisitorEffectsFactory.getShineEffect(visitor, action);
            else if (effect.equals(EFFECT_SNOW))
                result = VisitorEffectsFactory.getSnowEffect(visitor, action);
            else if (effect.equals(EFFECT_ZOMBIE_KILL))
                result = VisitorEffectsFactory.getZombieCryEffect(visitor, action);
            else if(effect.equals(EFFECT_SHINE))
                result = VisitorEffectsFactory.getShineEffect(visitor, action);
        }
        else
        {
            result = VisitorEffectsFactory.getSoundExplodeEffect(action);
        }

        return result;
    }

    /**
     * An explicit effect name chooses the animation, and any other name falls back to the
     * description's effect. The sequence runs the effect (which runs the caller's callback), drops
     * the visitor from mPersons and mVisitors so update no longer steps it, plays the disappear
     * effect and finally detaches the node.
     */
    public void removeVisitorWithEffect(final MapTouchStaff visitor, CCCallback action, String effect)
    {
        mMap.removeClickableObject(visitor);
        Log.e("", "effect:" + effect);

        CCSequence effectForVisitor = CCSequence.actions(
                (effect.equals(EFFECT_FIREBALL)) ? (CCSequence)VisitorEffectsFactory.getFireBallEffect(visitor, action) :
                    (effect.equals(EFFECT_FLOWER)) ? (CCSequence)VisitorEffectsFactory.getShineEffect(visitor, action) :
                        (effect.equals(EFFECT_SNOW)) ? (CCSequence)VisitorEffectsFactory.getSnowEffect(visitor, action) :
                            (effect.equals(EFFECT_ZOMBIE_KILL)) ? (CCSequence)VisitorEffectsFactory.getZombieCryEffect(visitor, action) :
                                (effect.equals(EFFECT_SHINE)) ? (CCSequence)VisitorEffectsFactory.getShineEffect(visitor, action) :
                                    (CCSequence)getVisitorEffect(visitor, action),
                CCCallback.action(new ActionCallback()
                {
                    public void execute()
                    {
                        mPersons.remove(visitor);
                        mVisitors.remove(visitor);
                    }
                }),
                (CCFiniteTimeAction) VisitorEffectsFactory.getDisappearEffect(),
                CCCallback.action(new ActionCallback()
                {
                    public void execute()
                    {
                        visitor.removeSelf();
                    }
                })
        );
        visitor.getSprite().runAction(effectForVisitor);
    }

    /**
     * Same sequence as removeVisitorWithEffect, with the animation always taken from the visitor
     * description.
     */
    public void removeVisitor(final MapTouchStaff visitor, CCCallback action)
    {
        mMap.removeClickableObject(visitor);

        CCSequence effectForVisitor = CCSequence.actions(
                (CCSequence) getVisitorEffect(visitor, action),
                CCCallback.action(new ActionCallback()
                {
                    public void execute()
                    {
                        mPersons.remove(visitor);
                        mVisitors.remove(visitor);
                    }
                }),
                (CCFiniteTimeAction) VisitorEffectsFactory.getDisappearEffect(),
                CCCallback.action(new ActionCallback()
                {
                    public void execute()
                    {
                        visitor.removeSelf();
                    }
                })
        );
        visitor.getSprite().runAction(effectForVisitor);
    }

    public void removeVisitorWithoutEffect(MapTouchStaff p)
    {
        mPersons.remove(p);
        mVisitors.remove(p);
        p.removeSelf();
    }

    /**
     * Shows a floating "-energy" label at the person's position that fades out and rises 50 points
     * over 3 seconds, then removes itself. showEnergyEffectForMapTouchStaff repeats it for a
     * MapTouchStaff.
     */
    private void showEnergyEffect(MapVisitor v, int energy)
    {
        final BonusNode node = new BonusNode(-energy);
        node.setPosition(v.position());
        node.setAnchorPoint(0.5f, 0);

        mMap.addChild(node);

        CCSequence disappearSeq = CCSequence.actions(
                CCSpawn.actions(
                        CCEaseExponentialIn.action(CCFadeTo.action(3.f, 0)),
                        CCMoveBy.action(3.f, CGPoint.ccp(0, 50))
                ),
                CCCallFunc.action(
                        new CallFuncDelegate() {
                            @Override
                            public void invoke() {
                                node.removeSelf();
                            }
                        }
                        , "invoke")
        );

        node.runAction(disappearSeq);
    }

    private void showEnergyEffectForMapTouchStaff(MapTouchStaff v, int energy)
    {
        final BonusNode node = new BonusNode(-energy);
        node.setPosition(v.position());
        node.setAnchorPoint(0.5f, 0);

        mMap.addChild(node);

        CCSequence disappearSeq = CCSequence.actions(
                CCSpawn.actions(
                        CCEaseExponentialIn.action(CCFadeTo.action(3.f, 0)),
                        CCMoveBy.action(3.f, CGPoint.ccp(0, 50))
                ),
                CCCallFunc.action(
                        new CallFuncDelegate() {
                            @Override
                            public void invoke() {
                                node.removeSelf();
                            }
                        }
                        , "invoke")
        );

        node.runAction(disappearSeq);
    }


    /**
     * The visitor's "energy" cost (0 in guest mode) is spent by tryToApplyEnergy, which both
     * checks and deducts. Achievement counting and the energy label happen only when the cost is
     * nonzero. Rewards and click counters run inside the removal effect's callback, so they land
     * when the animation reaches it. Models 12 and 13 have their own counters; others count
     * "count_<event>_men_clicked".
     */
    private void onVisitorClicked(final MapVisitor v, final String eventID, final String visitorID, final int instanceIdx, final String achievementCounterName)
    {
        int energy = (Integer)getVisitorDesc(eventID, visitorID).get("energy");
        if(ServiceLocator.getGameService().isGuestMode())
            energy = 0;

        if (ServiceLocator.getProfileState().tryToApplyEnergy(-energy))
        {
            if(energy != 0) {
                if (achievementCounterName != null)
                    AchievementsLogic.sharedLogic().addValue(1, achievementCounterName);
                showEnergyEffect(v, energy);
            }
            removeVisitor(v, CCCallback.action(new ActionCallback()
                {
                    public void execute()
                    {
                        v.setBadge(null);
                        showVisitorResources(v);
                        if (v.model() == 12) {
                            AchievementsLogic.sharedLogic().addValue(1, "count_turkey_clicked");
                        } else if (v.model() == 13) {
                            AchievementsLogic.sharedLogic().addValue(1, "count_snowman_clicked");
                        } else{
                            String[] arr = v.getTag().split("_");
                            AchievementsLogic.sharedLogic().addValue(1, "count_" + arr[0] + "_men_clicked");
                        }
                    }

                }));
        }
        else
        {
            WindowUtils.showNotEnoughActionEnergyAlert();
        }
    }

    /**
     * Unregisters and detaches every visitor while iterating, then clears the list in one step.
     */
    public void removeAllVisitors()
    {
        for (MapTouchStaff visitor : mVisitors)
        {
            mPersons.remove(visitor);
            mMap.removeClickableObject(visitor);

            visitor.removeSelf();
        }

        mVisitors.clear();
    }
    /**
     * Returns null when the event, its "visitors" map or the visitor id is missing.
     */
    private HashMap<String, Object> getVisitorDesc(String eventID, String visitorID)
    {
        HashMap<String, Object> event = (HashMap<String, Object>)sEventsDesc.get(eventID);
        if (event == null)
            return null;

        HashMap<String, Object> visitors = (HashMap<String, Object>)event.get("visitors");
        if (visitors == null)
            return null;

        return (HashMap<String, Object>)visitors.get(visitorID);
    }

    public void addVisitor(String eventID, String visitorID)
    {
        addVisitor(eventID, visitorID, null, null);
    }


    /**
     * Spawns an event visitor that walks from the pier to the admin building. It needs both
     * buildings, a description with at least one usable instance, a road path, and a first step
     * that succeeds; otherwise it returns without registering anything. On success the visitor is
     * tagged "<event>_<visitor>_<instance>" and added to mVisitors, the map's clickable objects
     * and mPersons.
     */
    public void addVisitor(final String eventID, final String visitorID, final String achievementCounterName, final PersonClickDelegate delegate)
    {
        Building piera = mLogicMap.getBuildings().get("pier");
        Building admin = mLogicMap.getAdmin();

        if (piera == null || admin == null)
            return;

        HashMap<String, Object> desc = getVisitorDesc(eventID, visitorID);

        if (desc == null)
            return;

        final int model = (Integer)desc.get("model");
        ArrayList<HashMap<String, Object>> instances = (ArrayList<HashMap<String, Object>>)desc.get("instances");
        int instanceIdx = Helpers.getRandomIndex(instances);
        String badgeName = null;

        if (instanceIdx < 0)
            return;

        badgeName = (String)desc.get("icon");

        final RoadPath p = pathForVisitor(piera, admin);
        if (p == null)
            return;

        final MapVisitor v = new MapVisitor(mLogicMap, piera, model);
        v.setPath(p);
        if (!v.step(0.1f))
            return;

        v.setBadge(badgeName);
        v.setTag(eventID + "_" + visitorID + "_" + String.valueOf(instanceIdx));
        mVisitors.add(v);
        mMap.addClickableObject(v, true);
        mPersons.add(v);

        MapTouchDelegate delegate2 = new MapTouchDelegate()
        {
            @Override
            public void onTouch()
            {
                // without a delegate the click is always handled here
                boolean isDisabledEvent = (delegate != null) ? delegate.onClick() : false;
                if (!isDisabledEvent) onVisitorClicked(v, eventID, visitorID, instanceIdx, achievementCounterName);
            }

            @Override
            public void onShouldBeRemoved()
            {
                Log.v("visitor", "onShouldBeRemoved()");
            }
        };

        v.setDelegate(delegate2);
    }

    /**
     * Registers a visitor built elsewhere in the same three places as the overload above, without
     * tag or click delegate setup.
     */
    public void addVisitor(MapTouchStaff visitor)
    {
        mVisitors.add(visitor);
        mMap.addClickableObject(visitor, true);
        mPersons.add(visitor);
    }

    @Deprecated
    public ArrayList<MapTouchStaff> getVisitorList()
    {
        return this.mVisitors;
    }

    /**
     * Holds the delegate only weakly, so it does not keep the listener alive; passing null clears
     * it.
     */
    public void setVisitorDelegate(VisitorDelegate delegate)
    {
        mVisitorDelegate = null;

        if (delegate != null)
            mVisitorDelegate = new WeakReference<VisitorDelegate>(delegate);
    }

    /**
     * Removes every clickable person whose tag equals tag exactly, collecting first so mPersons is
     * not modified during iteration.
     */
    public void removeClickablePersons(String tag) {
        ArrayList<MapTouchStaff> toRemove = new ArrayList<MapTouchStaff>();
        for (Person p : mPersons) {
            if(!(p instanceof MapTouchStaff)) continue;
            MapTouchStaff m = (MapTouchStaff)p;
            String mTag = m.getTag();
            if (mTag == null || !(mTag.equals(tag)))
                continue;
            toRemove.add(m);
        }
        for (MapTouchStaff p : toRemove)
        {
            removeClickableStaff(p);
        }
    }
    /**
     * Runs an expiry and spawn check at once, so the new multiplier takes effect without waiting
     * for the next tick.
     */
    public void setGroupPeriodMult(double mult)
    {
        mGroupPeriodMult = mult;
        updatePerSecond();
    }

    public ArrayList<MapTouchUsualStaff> getUsualStaff()
    {
        return mStaff;
    }
    public  ArrayList<Person> getPersons()
    {
        return mPersons;
    }

    /**
     * Adds p only to the expiry list; the map registration and the update list are left to the
     * caller.
     */
    public void addClickableStaff(MapTouchStaff p)
    {
        mClickableStaffList.add(p);
    }

    public void addToMapClickableObject(MapTouchStaff p,boolean persist)
    {
        mMap.addClickableObject(p, persist);
    }

}
