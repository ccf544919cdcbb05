/*
 * Runs one timed expedition to a location: its agents, a per-bonus drop table, the loot rolled
 * from that table, a forward and a back leg timed from mStartTime, and a list of random events
 * with one entry per step. An expedition is built from a location or rebuilt with load() from a
 * map written by dict(), gets its leg lengths from configAfterMiniGame(), and is launched by
 * start(), which charges resources, advances mStep, tops up the event list and calls update().
 * update() is polled: on its first call it rolls loot, then it applies the current step's event,
 * turns back after the forward leg, and at the end merges the loot into the ExpeditionManager's
 * per-location loot and queues itself for removal. Pausing, resuming and speeding up all shift
 * mTimeStart and then call checkLocalNotify(), which keeps one scheduled notification for the next
 * unapplied "stop" event.
 */
package com.garsanex.android.island.expedition;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.notify.NotificationHelper;
import com.garsanex.android.common.notify.NotificationProhibitionSystem;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

public class Expedition
{
    /**
     * Bonus name to a private copy of its base_profit entry; "probability" is raised and lowered
     * by agents, and "count" sets how many times the bonus is applied when its roll succeeds.
     */
    private HashMap<String, Object> mItems;
    private String mLocation;
    /**
     * Wall-clock millisecond moment the pause began; resume() shifts mTimeStart by the time since
     * then.
     */
    public long mPauseTime;
    public int mStatus;
    /**
     * Only read back in load(), where 0 is replaced by half the location's maximum time.
     */
    public int mGameTime;
    /**
     * Agent type to count, read through AndroidHelpers.getIntValue; entries stay in the map at 0
     * after removal.
     */
    private HashMap<String, Object> mAgent;
    /**
     * Wall-clock milliseconds at which the forward leg began; durations are in seconds and are
     * multiplied by 1000 wherever they are compared against this.
     */
    private long mTimeStart;
    private float mDurationForward;
    private float mDurationBack;
    /**
     * Added to mStep to size mRandomEvents; while above 0, new events are drawn from the
     * "without_stop" event bonus.
     */
    private int mRepeatCount;
    private int mDirection;
    private ArrayList<BonusDropItem> mLoot = new ArrayList<BonusDropItem>();
    private String mDescription;
    private Random mRandom = new Random();
    /**
     * Set once applyResources() has deducted the cost, after which canApplyResources() returns
     * true.
     */
    private boolean mIsCharged;
    /**
     * One event per step, so the event for the current step is at index mStep - 1.
     */
    private ArrayList<ExpeditionRandomEvent> mRandomEvents = new ArrayList<ExpeditionRandomEvent>();
    /**
     * Number of start() calls; 0 means not started, and then getEvent() returns a blank event and
     * checkLocalNotify() does nothing.
     */
    private int mStep;

    private ExpeditionManager mManager = ServiceLocator.getExpeditionManager();
    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_FORWARD = 1;
    public static final int DIRECTION_BACK = 2;

    public static final int STATUS_IN_PROGRESS = 0;
    public static final int STATUS_IN_PAUSE = 1;
    /**
     * MIN_DURATION and MAX_DURATION bound the gameTime range that applyDuration() and
     * calcDuration() interpolate over.
     */
    private static final int MIN_DURATION = 5;
    private static final int MAX_DURATION = 10;

    /**
     * addNotify() removes any task under this name before adding one, so at most one expedition
     * notification is queued under it.
     */
    public static final String NOTIFY_TASK_NAME = "expedition_notify_task";

    /**
     * Leaves mLocation, mAgent and mItems null, so load() has to run before anything that reads
     * them.
     */
    public Expedition()
    {

    }

    public Expedition(String location)
    {

        mLocation = location;
        mAgent = new HashMap<String, Object>();
        mItems = new HashMap<String, Object>();
        mLoot = new ArrayList<BonusDropItem>();
        mTimeStart = 0;
        mRepeatCount = 0;
        mDirection = DIRECTION_NONE;
        mIsCharged = false;

        // nextInt(4) picks one of four text variants, suffix 0 to 3.
        setDescription(String.format(Game.getStringById(("going_" + location() + "_text" + mRandom.nextInt(4)))));

        // generate base profit
        configureBaseProfit();
    }

    public String location()
    {
        return mLocation;
    }

    public void setStartTime(long time)
    {
        mTimeStart = time;
    }

    public long startTime()
    {
        return mTimeStart;
    }

    public void setDurationForward(float time)
    {
        mDurationForward = time;
    }

    public float durationForward()
    {
        return mDurationForward;
    }

    public void setDurationBack(float time)
    {
        mDurationBack = time;
    }

    public float durationBack()
    {
        return mDurationBack;
    }

    public int repeatCount()
    {
        return mRepeatCount;
    }

    /**
     * Events are only topped up when the count grows to a non-zero value; for example, with mStep
     * 1 and a count going from 0 to 2, checkRandomEvents() adds two events to reach three.
     * Lowering the count leaves the extra events in place.
     */
    public void setRepeatCount(int count)
    {
        boolean add = false;
        if (count != 0 && mRepeatCount < count)
            add = true;

        mRepeatCount = count;

        if (add)
            checkRandomEvents();
    }

    public int status()
    {
        return mStatus;
    }

    /**
     * Each loot item is written through BonusDropItem.save(), and loadLoot() reads that shape
     * back.
     */
    public ArrayList<HashMap<String, Object>> saveLoot()
    {
        ArrayList<HashMap<String, Object>> res = new ArrayList<HashMap<String, Object>>();
        for (BonusDropItem item : mLoot)
        {
            res.add(item.save());
        }
        return res;
    }

    public void loadLoot(ArrayList<Object> arr)
    {
        // Cleared first so that loading replaces the loot instead of appending to it.
        mLoot.clear();
        for (HashMap<String, Object> obj : (ArrayList<HashMap<String, Object>>) ((Object) arr))
        {
            BonusDropItem item = new BonusDropItem(obj);
            mLoot.add(item);
        }
    }

    /**
     * Keys match the field names that load() reads, and random events are nested through their own
     * dict().
     */
    public HashMap<String, Object> dict()
    {
        HashMap<String, Object> ret = new HashMap<String, Object>();
        ret.put("mLocation", mLocation);
        ret.put("mAgent", mAgent);
        ret.put("mItems", mItems);
        ret.put("mLoot", saveLoot());
        ret.put("mTimeStart", mTimeStart);
        ret.put("mDurationForward", mDurationForward);
        ret.put("mDurationBack", mDurationBack);
        ret.put("mDirection", mDirection);
        ret.put("mIsCharged", mIsCharged);
        ret.put("mRepeatCount", mRepeatCount);
        ret.put("mDescription", mDescription);
        ret.put("mStatus", mStatus);
        ret.put("mGameTime", mGameTime);

        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        for (ExpeditionRandomEvent item : mRandomEvents)
        {
            data.add(item.dict());
        }
        ret.put("mRandomEvents", data);
        ret.put("mPauseTime", mPauseTime);
        ret.put("mStep", mStep);

        return ret;
    }

    /**
     * mLocation is read before mItems because rebuilding a missing drop table through
     * configureBaseProfit() looks the location up.
     */
    public void load(HashMap<String, Object> data)
    {
        if (data.containsKey("mLocation"))
            mLocation = (String) data.get("mLocation");
        if (data.containsKey("mAgent"))
            mAgent = (HashMap<String, Object>) data.get("mAgent");
        else
        {
            mAgent = new HashMap<String, Object>();
        }
        if (data.containsKey("mItems"))
            mItems = (HashMap<String, Object>) data.get("mItems");
        else
        {
            // configureBaseProfit() writes into mItems, so mItems is created first. Any failure
            // is caught and printed.
            try
            {
                mItems = new HashMap<String, Object>();
                configureBaseProfit();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (data.containsKey("mLoot"))
            loadLoot((ArrayList<Object>) data.get("mLoot"));
        mTimeStart = AndroidHelpers.getLongValue(data.get("mTimeStart"));
        mDurationForward = AndroidHelpers.getFloatValue(data.get("mDurationForward"));
        mDurationBack = AndroidHelpers.getFloatValue(data.get("mDurationBack"));

        mDirection = AndroidHelpers.getIntValue(data.get("mDirection"));
        mIsCharged = AndroidHelpers.getBooleanValue(data.get("mIsCharged"));
        mRepeatCount = AndroidHelpers.getIntValue(data.get("mRepeatCount"));
        if (data.containsKey("mDescription"))
            mDescription = (String) data.get("mDescription");
        mStatus = AndroidHelpers.getIntValue(data.get("mStatus"));

        // When the key is absent, the event list built so far is kept rather than emptied.
        if (data.containsKey("mRandomEvents"))
        {
            mRandomEvents = new ArrayList<ExpeditionRandomEvent>();
            ArrayList<HashMap<String, Object>> randomEventData = (ArrayList<HashMap<String, Object>>) data.get("mRandomEvents");
            for (HashMap<String, Object> item : randomEventData)
            {
                ExpeditionRandomEvent event = new ExpeditionRandomEvent();
                event.load(item);
                mRandomEvents.add(event);
            }
        }
        mGameTime = AndroidHelpers.getIntValue(data.get("mGameTime"));
        // A stored 0 is treated as missing and falls back to half the location's maximum time.
        if (mGameTime == 0)
        {
            mGameTime = ExpeditionManager.maxTime(mLocation) / 2;
        }
        mPauseTime = AndroidHelpers.getLongValue(data.get("mPauseTime"));
        mStep = AndroidHelpers.getIntValue(data.get("mStep"));
    }

    /**
     * Only bonuses whose restrictions pass go into mItems, keyed by bonus name. Each value is a
     * copy of the static entry, so probability changes made by agents stay in this expedition.
     */
    public void configureBaseProfit()
    {
        ExpeditionManager manager = ServiceLocator.getExpeditionManager();
        HashMap<String, Object> baseProfitData = manager.expeditionData(mLocation);

        // With no data or no base_profit list for the location, mItems is left as it was.
        if(baseProfitData != null && baseProfitData.containsKey("base_profit"))
        {
            ArrayList<HashMap<String, Object>> baseProfitArray = (ArrayList<HashMap<String, Object>>) baseProfitData.get("base_profit");
            for (HashMap<String, Object> bonus : baseProfitArray)
            {
                String bonusName = String.valueOf(bonus.get("bonus_name"));
                // This bonus is built only to check its restrictions; it is never applied here.
                Bonus testBonus = Bonus.makeBonus(bonusName);
                if (testBonus.checkRestrictions())
                    mItems.put(bonusName,new HashMap<String, Object>(bonus));
            }
        }
    }

    /**
     * Returns the live map, so changes made by a caller reach generateLoot() and the agent
     * probability updates.
     */
    public HashMap<String, Object> getBaseProfit()
    {
        return mItems;
    }

    /**
     * Extra-profit bonuses are always applied first; then each drop-table entry is rolled against
     * its probability. Drops that match an existing loot entry are folded into it instead of being
     * appended.
     */
    public void generateLoot()
    {
        mLoot.clear();

        ArrayList<String> extraBonuses = ExpeditionManager.extraProfit(location());
        ArrayList<BonusDropItem> extraBonusItems = new ArrayList<BonusDropItem>();
        for(String bonusname : extraBonuses)
        {
            Bonus bonus2 = Bonus.makeBonus(bonusname);
            ArrayList<BonusDropItem> dropItems2 = bonus2.apply();
            for(BonusDropItem item : dropItems2)
            {
                extraBonusItems.add(item);
            }
        }
        for (BonusDropItem item : extraBonusItems)
        {
            // A new item is combined into every loot entry it matches and is appended only when it
            // matched none.
            boolean combined = false;
            for (BonusDropItem item2 : mLoot)
            {
                if (item.isSameDropItem(item2))
                {
                    item2.combineWithDropItem(item);
                    combined = true;
                }
            }

            if(!combined)
                mLoot.add(item);
        }
        for(String itemName : mItems.keySet())
        {
            HashMap<String, Object> item = (HashMap<String, Object>) mItems.get(itemName);

            int countItems = AndroidHelpers.getIntValue(item.get("count"));
            // A missing or zero count means one application.
            if (countItems == 0)
                countItems = 1;
            float p = AndroidHelpers.getFloatValue(item.get("probability"));
            // A probability above 1 also multiplies the count; for example, count 2 with p 1.5
            // gives floor(3.0) = 3 applications. Because nextFloat() is below 1, such a roll
            // always succeeds. Names containing "_money1" or "_experience" keep their count.
            if(p > 1.0f && !itemName.contains("_money1") && !itemName.contains("_experience") )
                countItems = AndroidHelpers.getIntValue(Math.floor(countItems * p));

            Random random = new Random();
            float r = random.nextFloat();
            // The roll succeeds with chance p, so p at or below 0 never drops anything.
            if(r < p)
            {
                for( int n = 0; n < countItems; n++ )
                {
                    Bonus bonus = Bonus.makeBonus(itemName);
                    ArrayList<BonusDropItem> dropItems = bonus.apply();

                    for(BonusDropItem newItem : dropItems)
                    {
                        // Holds at most the one unmatched item, which is then appended to mLoot.
                        ArrayList<BonusDropItem> resultList = new ArrayList<BonusDropItem>();
                        boolean combined = false;
                        for (BonusDropItem oldItem : mLoot)
                        {
                            if (newItem.isSameDropItem(oldItem))
                            {
                                oldItem.combineWithDropItem(newItem);
                                combined = true;
                            }
                        }

                        if (!combined)
                            resultList.add(newItem);

                        for(BonusDropItem additionItem : resultList)
                        {
                            mLoot.add(additionItem);
                        }
                    }
                }
            }
        }
    }

    public ArrayList<BonusDropItem> loot()
    {
        return mLoot;
    }

    public String description()
    {
        return mDescription;
    }

    public void setDescription(String s)
    {
        mDescription = s;
    }

    /**
     * Sums the counts of all agent types.
     */
    public int countAgentsTotal()
    {
        int result = 0;
        for (String key : mAgent.keySet())
        {
            result += AndroidHelpers.getIntValue(mAgent.get(key));
        }
        return result;
    }

    public HashMap<String, Object> agents()
    {
        return mAgent;
    }

    /**
     * Strictly below the location's maximum, so a full expedition rejects one more agent.
     */
    public boolean canAddAgents()
    {
        ExpeditionManager manager = ServiceLocator.getExpeditionManager();
        int maxAgents = manager.maxAgents(mLocation);
        if (maxAgents > countAgentsTotal())
            return true;
        return false;
    }

    /**
     * Needs both the manager's permission for one agent and free room; then it adds that type's
     * effect to every drop-table probability, for example 0.3 plus an effect of 0.1 gives 0.4.
     */
    public void addAgents(String name)
    {
        if (mManager.canUseAgent(name, 1) && canAddAgents())
        {
            int value = AndroidHelpers.getIntValue(mAgent.get(name));
            mAgent.put(name, value + 1);
            String type = name;

            HashMap<String, Object> effects = ExpeditionManager.agentEffects(type);
            for (String key : mItems.keySet())
            {
                HashMap<String, Object> item = (HashMap<String, Object>) mItems.get(key);
                float probability = AndroidHelpers.getFloatValue(item.get("probability"));
                probability = probability + AndroidHelpers.getFloatValue(effects.get(key));
                item.put("probability", probability);
            }
        }
    }

    public int countAgents(String name)
    {
        return AndroidHelpers.getIntValue(mAgent.get(name));
    }

    public void removeAllAgentByType(String name, boolean withReturn)
    {
        removeAgent(name, countAgents(name), withReturn);
    }

    /**
     * The stored count is clamped at 0, and the type's effect is subtracted from each probability
     * once per removed agent, matching the single addition per agent in addAgents(). withReturn
     * gives the agents back to the manager.
     */
    public void removeAgent(String name, int count, boolean withReturn)
    {
        if (countAgents(name) > 0)
        {
            if (withReturn)
                mManager.addAgents(name, count);

            String type = name;
            int value = countAgents(name);
            mAgent.put(name, Math.max(0, value - count));
            HashMap<String, Object> effects = ExpeditionManager.agentEffects(type);

            Set<String> keys = mItems.keySet();
            for (int i = 0; i < count; ++i)
            {
                for (String key : keys)
                {
                    HashMap<String, Object> item = (HashMap<String, Object>)  mItems.get(key);
                    float probability = AndroidHelpers.getFloatValue(item.get("probability"));
                    probability = probability - AndroidHelpers.getFloatValue(effects.get(key));
                    item.put("probability", probability);
                }
            }
        }
    }

    /**
     * removeAgent() only overwrites existing keys, so the key set being iterated keeps its size
     * and types end at count 0.
     */
    public void removeAllAgents(boolean withReturn)
    {
        for (String key : mAgent.keySet())
        {
            removeAllAgentByType(key, withReturn);
        }
    }

    /**
     * True when the location lists no resources; otherwise false at the first resource the
     * profile's resource manager says it cannot apply.
     */
    public boolean isCanCharge()
    {

        HashMap<String, Object> data = ExpeditionManager.expeditionData(mLocation);
        if (data.containsKey("resources"))
        {
            HashMap<String, Object> resources = (HashMap<String, Object>) data.get("resources");
            Set<String> keys = resources.keySet();
            for(String resName: keys)
            {
                String type = resName;
                int value = AndroidHelpers.getIntValue(resources.get(type));
                if (!ServiceLocator.getProfileState().getResourceManager().canApplyResource(type, value))
                {
                    return false;
                }
            }
        }
        return true;
    }

    public int direction()
    {
        return mDirection;
    }

    /**
     * A demo run skips charging. The direction is reset so that the following update() rolls loot
     * and sets FORWARD, and mStep is raised before checkRandomEvents() so that an event exists for
     * the new step.
     */
    public void start(boolean isDemo)
    {
        if (!isDemo)
        {
            applyResources();
        }
        mDirection = DIRECTION_NONE;
        mStep++;
        checkRandomEvents();
        update();
    }

    /**
     * applyRandomEvent() passes the moment the stop event fired rather than the current time, so
     * the later shift in resume() counts from that moment.
     */
    public void pause(long pauseTime)
    {
        mStatus = STATUS_IN_PAUSE;
        mPauseTime = pauseTime;
    }

    public void resume()
    {
        mStatus = STATUS_IN_PROGRESS;
        // Moves the start forward by the paused interval; for example, started at 1000 ms, paused
        // at 5000 and resumed at 8000 gives a start of 4000, so 4000 ms still count as elapsed,
        // the same as at the pause.
        setStartTime(startTime() + System.currentTimeMillis() - mPauseTime);
        if (direction() == DIRECTION_FORWARD)
        {
            setDescription(String.format(Game.getStringById(("going_" + location() + "_text" + mRandom.nextInt(4)))));
        }
        else if (direction() == DIRECTION_BACK)
        {
            setDescription(String.format(Game.getStringById(("going_" + location() + "_text" + mRandom.nextInt(4) + "_back"))));
        }
        checkLocalNotify();
    }

    public void stop()
    {

    }

    /**
     * Seconds until the back leg ends, from mTimeStart plus both legs; it goes negative once that
     * moment has passed.
     */
    public int timeLeft()
    {
        long left = (startTime() + (long) (durationForward() * 1000.0) + (long) (durationBack() * 1000.0) - System.currentTimeMillis()) / 1000;
        return AndroidHelpers.getIntValue(left);
    }

    public void checkRandomEvents()
    {
        // Tops the list up to mStep + mRepeatCount events; for example, step 2, repeat 1 and size
        // 1 adds two.
        if (mStep + mRepeatCount > mRandomEvents.size())
        {
            int n = (mStep + mRepeatCount) - mRandomEvents.size();
            for (int i = 0; i < n; ++i)
            {
                addRandomEvent();
            }
        }

        checkLocalNotify();
    }

    /**
     * A sum below 0 appends a "very_slow" duration event (value 1.6 at time 0.2); otherwise it
     * appends a "stop" event at time 0.2.
     */
    public void addFakeRandomEvent(int modifier)
    {
        ExpeditionRandomEvent event = new ExpeditionRandomEvent("", "empty", 0, 0);
        if (modifier + mRandomEvents.size() < 0)
        {
            event.setType("duration");
            event.setValue(1.6f);
            event.setTime(0.2f);
            event.setName("very_slow");
        }
        else
        {
            event.setType("stop");
            event.setValue(0);
            event.setTime(0.2f);
            event.setName("stop");
        }
        mRandomEvents.add(event);
    }

    /**
     * Tries the configured event times in order and keeps the first one whose bonus yields any
     * drop. If that drop list has several items the last one wins, and if no time yields anything
     * the event stays "empty" with time 0.
     */
    public void addRandomEvent()
    {
        ExpeditionRandomEvent event = new ExpeditionRandomEvent("", "empty", 0, 0);
        boolean added = false;

        ArrayList<Float> data  = ExpeditionManager.randomEventsTimes();
        for (int i = 0; i < data.size() && !added; ++i)
        {
            float time = AndroidHelpers.getFloatValue(data.get(i));
            Bonus bonus = Bonus.makeBonus(mRepeatCount > 0 ? "bonus_expedition_event_without_stop" : "bonus_expedition_event");
            ArrayList<BonusDropItem> items = bonus.apply();

            for(BonusDropItem item : items)
            {
                String name = item.getDropName();
                HashMap<String, Object> randomEvents = (HashMap<String, Object>) StaticInfo.instance().getExpeditionCenter().get("randomEvents");
                // The drop name is the key into the static randomEvents table, which supplies the
                // event's type and value.
                HashMap<String, Object> eventData = (HashMap<String, Object>) randomEvents.get(name);
                String type = (String) eventData.get("type");
                float value = AndroidHelpers.getFloatValue(eventData.get("value"));

                event.setType(type);
                event.setValue(value);
                event.setTime(time);
                event.setName(name);

                added = true;
            }
        }

        mRandomEvents.add(event);
    }

    /**
     * The delay is in seconds and becomes milliseconds when the notification is scheduled. Any
     * earlier task is removed first, and a delay of 0 or less only removes it.
     */
    private void addNotify(final long _delay)
    {
        ServiceLocator.getGameService().removeTask(NOTIFY_TASK_NAME);
        if(_delay <= 0)
            return;

        GameService.NotificationTask task = new GameService.NotificationTask()
        {
            @Override
            public void schedule(NotificationHelper helper)
            {
                String tickerText = Game.getStringById(R.string.notify_tickerText);
                String contentTitle = Game.getStringById(R.string.save_and_help);
                String contentText = Game.getStringById("expedition_event_stop_" + location());

                // Scheduling also depends on the prohibition system's setting for local
                // notifications.
                if(NotificationProhibitionSystem.isLocalNotificationOn(7))
                {
                    helper.scheduleLocalNotification(tickerText, NotificationHelper.notificationIcon(), contentTitle, contentText,
                            _delay * 1000, 0);
                }
            }
        };
        ServiceLocator.getGameService().addNotificationTask(NOTIFY_TASK_NAME, task);
    }

    /**
     * Walks the events from the current step onward and adds up the seconds until the next
     * unapplied "stop": the current step counts the real time left, and later steps count their
     * full leg lengths scaled by their event. For example, with 60 s legs and 30 s elapsed on an
     * "empty" current step, that gives 90, plus 120 × 0.2 = 24 for a stop at time 0.2 on the next
     * step, so the notification comes in 114 s.
     */
    private void checkLocalNotify()
    {
        if (mStep <= 0)
            return;

        long time = 0;
        int index = mStep;
        ExpeditionRandomEvent event = null;
        while (index <= mRandomEvents.size())
        {
            event = mRandomEvents.get(index - 1);
            // The current stop has already paused the expedition, so the pending notification is
            // dropped and the walk ends.
            if (index == mStep && event.type().equals("stop") && mStatus == STATUS_IN_PAUSE)
            {
                ServiceLocator.getGameService().removeTask(NOTIFY_TASK_NAME);
                break;
            }

            if (event.type().equals("duration"))
            {
                if (index == mStep)
                {
                    // The event's time is a fraction of both legs together; if that point falls
                    // within the forward leg the forward leg is scaled, otherwise the back leg.
                    // For example, with 60 s legs, 0.3 gives 36 s, which is within the forward leg
                    // of 60.
                    if ((mDurationForward + mDurationBack) * event.time() <= mDurationForward)
                    {
                        time += Math.max(0, mTimeStart + (long) (mDurationForward * 1000 * event.value()) + (long) (mDurationBack * 1000) - System.currentTimeMillis()) / 1000;
                    }
                    else
                    {
                        time += Math.max(0, mTimeStart + (long) (mDurationForward * 1000) + (long) (mDurationBack * 1000 * event.value()) - System.currentTimeMillis()) / 1000;
                    }
                }
                else
                {
                    if ((mDurationForward + mDurationBack) * event.time() <= mDurationForward)
                        time += mDurationForward * event.value() + mDurationBack;
                    else
                        time += mDurationForward + mDurationBack * event.value();
                }
            }

            if (event.type().equals("empty"))
            {
                if (index == mStep)
                    time += Math.max(0, mTimeStart + (long) ((mDurationForward + mDurationBack) * 1000) - System.currentTimeMillis()) / 1000;
                else
                    time += mDurationForward + mDurationBack;
            }

            if (event.type().equals("stop"))
            {
                event.mWasNotifyAdd = true;
                long newTime = 0;
                if (index == mStep)
                {
                    // Before a stop fires, the wait runs to its trigger point; after it has fired,
                    // the wait runs to the end of both legs.
                    if (mStatus == STATUS_IN_PROGRESS && !event.isApply())
                        newTime = Math.max(0, (mTimeStart + (long) ((mDurationForward + mDurationBack) * 1000 * event.time())) - System.currentTimeMillis());
                    if (mStatus == STATUS_IN_PROGRESS && event.isApply())
                        newTime = Math.max(0, (mTimeStart + (long) ((mDurationForward + mDurationBack) * 1000)) - System.currentTimeMillis());
                    time += newTime / 1000;
                }
                else
                {
                    time += ((mDurationForward + mDurationBack) * event.time());
                }
                // Only an unapplied stop on a running expedition schedules a notification, and it
                // ends the walk.
                if (mStatus == STATUS_IN_PROGRESS  && !event.isApply())
                {
                    addNotify(time);
                    break;
                }
            }
            index++;
        }
    }

    /**
     * Fires the current step's event once, as soon as the elapsed time passes its fraction of both
     * legs.
     */
    private void applyRandomEvent()
    {
        if (mStep < 1)
            return;

        ExpeditionRandomEvent event = getEvent();

        if(event.isApply())
            return;
        if (event.type().equals("empty"))
            return;

        // The cast truncates the trigger to whole seconds before it becomes milliseconds; for
        // example, 10 s × 0.33 = 3.3 gives 3000 ms.
        if (System.currentTimeMillis() > startTime() + (long) ((durationForward() + durationBack()) * event.time()) * 1000)
        {
            if (event.type().equals("duration"))
            {
                // Times in (0, 0.5) scale the forward leg and times in [0.5, 1) scale the back
                // leg.
                if (event.time() > 0 && event.time() < 0.5)
                {
                    setDurationForward(mDurationForward * event.value());
                    event.apply();
                }
                if (event.time() >= 0.5 && event.time() < 1)
                {
                    float duration = mDurationBack;
                    duration *= event.value();
                    setDurationBack(duration);
                    event.apply();
                }
            }

            if (event.type().equals("stop"))
            {
                event.apply();
                // The pause is dated at the trigger point, so resume() later treats the expedition
                // as frozen from that moment.
                long endTime = (long) ((durationForward() + durationBack()) * event.time()) * 1000;
                pause(startTime() + endTime);
                ServiceLocator.getGameService().removeTask(NOTIFY_TASK_NAME);
            }
            setDescription(String.format(Game.getStringById(("expedition_event_" + event.name() + "_" + location()))));
        }
    }

    /**
     * Polled repeatedly. The first call after start() rolls the loot, and a running expedition
     * either completes or turns back depending on the time.
     */
    public void update()
    {
        if (mDirection == DIRECTION_NONE)
        {
            mDirection = DIRECTION_FORWARD;
            generateLoot();
        }
        applyRandomEvent();
        long timeStop = mTimeStart + (long) (mDurationForward * 1000.0) + (long) (mDurationBack * 1000.0);
        long currentTime = System.currentTimeMillis();
        if (mStatus == STATUS_IN_PAUSE)
        {
            // While paused, the only change allowed is turning back, and only if the pause began
            // after the forward leg had ended; completion is never checked.
            if (mDirection == DIRECTION_FORWARD && mPauseTime > mTimeStart + (long) (mDurationForward * 1000.0))
            {
                mDirection = DIRECTION_BACK;
                setDescription(String.format(Game.getStringById(("going_" + location() + "_text" + mRandom.nextInt(4) + "_back"))));
            }
            return;
        }

        // Being listed in the manager's removal list keeps the loot from being merged a second
        // time on later polls.
        if (currentTime > timeStop && mManager.removeExpeditions().contains(this) == false)
        {
            // The manager's loot is grouped per location, and the list is created on first use.
            ArrayList<BonusDropItem> dropItemsArray = (ArrayList<BonusDropItem>) mManager.loot().get(this.location());

            if( dropItemsArray == null )
            {
                dropItemsArray = new ArrayList<BonusDropItem>();
                mManager.loot().put(this.location(), dropItemsArray);
            }

            for(BonusDropItem newItem : mLoot)
            {
                ArrayList<BonusDropItem> resultList = new ArrayList<BonusDropItem>();
                boolean combined = false;
                for(BonusDropItem oldItem :  dropItemsArray)
                {
                    if( newItem.isSameDropItem(oldItem))
                    {
                        oldItem.combineWithDropItem(newItem);
                        combined = true;
                    }
                }

                if( !combined )
                    resultList.add(newItem);

                for(BonusDropItem additionItem : resultList)
                {
                    dropItemsArray.add(additionItem);
                }
            }

            mManager.addExpeditionToRemove(this);
            AchievementsLogic.sharedLogic().addValue(1, "expeditions_completed_" + this.location() + "_now");
        }
        else if (mDirection == DIRECTION_FORWARD && currentTime > mTimeStart + (long) (mDurationForward * 1000.0))
        {
            mDirection = DIRECTION_BACK;
            setDescription(String.format(Game.getStringById(("going_" + location() + "_text" + mRandom.nextInt(4) + "_back"))));
        }
    }

    /**
     * Below 5 uses the minimum time and 10 or more the maximum, with linear interpolation in
     * between, split equally into the two legs. For example, with min 100 and max 200, gameTime 7
     * gives a step of 100 / 5 = 20 and (100 + 2 × 20) / 2 = 70 s per leg.
     */
    public void applyDuration(int gameTime)
    {
        if (gameTime < 5)
        {
            mDurationForward = ExpeditionManager.minTime(mLocation) / 2;
            mDurationBack = ExpeditionManager.minTime(mLocation) / 2;
        }
        else if(gameTime >= 10)
        {
            mDurationForward = ExpeditionManager.maxTime(mLocation) / 2;
            mDurationBack =  ExpeditionManager.maxTime(mLocation) / 2;
        }
        else
        {
            float difTime = (ExpeditionManager.maxTime(mLocation) - ExpeditionManager.minTime(mLocation)) / (MAX_DURATION - MIN_DURATION);
            mDurationForward = (ExpeditionManager.minTime(mLocation) + (gameTime - MIN_DURATION) * difTime) / 2;
            mDurationBack = mDurationForward;
        }
    }

    /**
     * Computes the same per-leg values as applyDuration() without changing any field;
     * "mDurationStart" repeats the per-leg value.
     */
    public HashMap<String, Object> calcDuration(int gameTime)
    {
        HashMap<String, Object> duration = new HashMap<String, Object>();

        if (gameTime < 5)
        {
            duration.put("mDurationForward",ExpeditionManager.minTime(mLocation) / 2);
            duration.put("mDurationBack",ExpeditionManager.minTime(mLocation) / 2);
            duration.put("mDurationStart",ExpeditionManager.minTime(mLocation) / 2);
        }
        else if( gameTime >= 10 )
        {
            duration.put("mDurationForward",ExpeditionManager.maxTime(mLocation) / 2);
            duration.put("mDurationBack",ExpeditionManager.maxTime(mLocation) / 2);
            duration.put("mDurationStart",ExpeditionManager.maxTime(mLocation) / 2);
        }
        else
        {
            float difTime = (ExpeditionManager.maxTime(mLocation) - ExpeditionManager.minTime(mLocation)) / (MAX_DURATION - MIN_DURATION);
            float mDuration = ( ExpeditionManager.minTime(mLocation) + ( gameTime - MIN_DURATION) * difTime) / 2;
            duration.put("mDurationForward",mDuration);
            duration.put("mDurationBack",mDuration);
            duration.put("mDurationStart",mDuration);
        }

        return duration;
    }

    /**
     * Deducts every listed resource, but only when isCanCharge() says all of them can be paid.
     */
    public void applyResources()
    {
        HashMap<String, Object> data = ExpeditionManager.expeditionData(mLocation);
        if (isCanCharge() && data.containsKey("resources"))
        {
            HashMap<String, Object> resources = (HashMap<String, Object>) data.get("resources");
            for( String key : resources.keySet() )
            {
                String type = key;
                Object amount = resources.get(type);
                int amountInt = AndroidHelpers.getIntValue(amount);
                ServiceLocator.getProfileState().getResourceManager().applyResource(type, amountInt);
            }
            mIsCharged = true;
        }
    }

    /**
     * Already charged, or no cost listed, counts as payable; otherwise every resource is checked
     * and the result is false if any one of them cannot be paid.
     */
    public boolean canApplyResources()
    {
        if (mIsCharged)
            return true;

        HashMap<String, Object> data = ExpeditionManager.expeditionData(mLocation);
        if (data.containsKey("resources") == false)
            return true;

        HashMap <String, Object> resources = (HashMap<String, Object>) data.get("resources");
        boolean canCharge = true;
        for( String key : resources.keySet() )
        {
            String type = key;
            Object amount = resources.get(type);
            int amountInt = AndroidHelpers.getIntValue(amount);

            if(!ServiceLocator.getProfileState().getResourceManager().canApplyResource(type, amountInt))
                canCharge = false;
        }
        return canCharge;
    }

    /**
     * Returns null when the location lists no resources.
     */
    public HashMap<String, Object> getStartResources()
    {
        HashMap<String, Object> data = ExpeditionManager.expeditionData(mLocation);
        return (HashMap<String, Object>) data.get("resources");
    }

    /**
     * The clock starts now, and the leg lengths come from the mini-game result.
     */
    public void configAfterMiniGame(int gameTime)
    {
        setStartTime(System.currentTimeMillis());
        applyDuration(gameTime);
    }

    public void reset()
    {
        mDurationBack =  ExpeditionManager.maxTime(mLocation) / 2;
        mDurationForward = ExpeditionManager.maxTime(mLocation) / 2;
    }

    /**
     * Moves mTimeStart back so that the current leg ends now. An unapplied event due in that leg
     * is blanked to "empty" so it cannot fire after the jump. The cast truncates each duration to
     * whole seconds first.
     */
    public void speedUp()
    {
        ExpeditionRandomEvent event = getEvent();
        if (direction() == DIRECTION_FORWARD)
        {
            if ( !event.isApply() && event.time() <= 0.5)
                event.setType("empty");
            setStartTime(System.currentTimeMillis() - ((long) durationForward() * 1000));
        }
        else if (direction() == DIRECTION_BACK)
        {
            if (!event.isApply() && event.time() > 0.5)
                event.setType("empty");
            setStartTime(System.currentTimeMillis() - ((long) durationBack() * 1000) - ((long) durationForward() * 1000));
        }
        checkLocalNotify();
    }

    /**
     * Returns the price of the first tier whose time covers the remaining seconds; beyond all
     * tiers it charges the last tier's price. For example, with tiers (60 s, 5) and (300 s, 10),
     * 120 s costs 10 and 400 s also costs 10.
     */
    public int speedUpMoney2()
    {
        int time = getTimeToStateEnd();
        ArrayList<HashMap<String, Object>> timeList = (ArrayList<HashMap<String, Object>>) StaticInfo.instance().getExpeditionCenter().get("timePerMoney");
        int result = 0;
        for (int i = 0; i < timeList.size(); ++i)
        {
            HashMap<String, Object> data = timeList.get(i);
            int dataTime = AndroidHelpers.getIntValue(data.get("time"));
            int price = AndroidHelpers.getIntValue(data.get("money"));
            if (time <= dataTime)
                return price;
        }
        if (result == 0)
            result = AndroidHelpers.getIntValue(timeList.get(timeList.size() - 1).get("money"));
        return result;
    }

    /**
     * Seconds to the end of the current leg, and 0 before a direction is set.
     */
    public int getTimeToStateEnd()
    {
        float time = 0;
        if (direction() == DIRECTION_FORWARD)
            time = startTime() + ((long) durationForward() * 1000) - System.currentTimeMillis();
        else if (direction() == DIRECTION_BACK)
            time = startTime() + ((long) durationForward() * 1000) + ((long) durationBack() * 1000) - System.currentTimeMillis();
        return AndroidHelpers.getIntValue(time / 1000);
    }

    /**
     * Returns a fresh default event when no step exists yet, so callers can read its fields
     * directly.
     */
    public ExpeditionRandomEvent getEvent()
    {
        ExpeditionRandomEvent event = new ExpeditionRandomEvent();
        if(mStep > 0 && mRandomEvents.size() >= mStep)
            event = mRandomEvents.get(mStep - 1);
        return event;
    }

    public boolean wasBeginRandomEvent()
    {
        if (wasRandomEvent())
        {
            ExpeditionRandomEvent event = getEvent();
            // Unlike applyRandomEvent(), this trigger time is not truncated to whole seconds.
            if (System.currentTimeMillis() > startTime() + (durationForward() * 1000 + durationBack() * 1000) * event.time())
                return true;
        }
        return false;
    }

    public boolean wasRandomEvent()
    {
        return (mRandomEvents.size() >= mStep && !getEvent().type().equals("empty"));
    }

    /**
     * 1 for an event in the first half, 2 for one in the second half, and 0 for an "empty" event
     * or time 0.
     */
    public int wasRandomEventDirection()
    {
        int result = 0;
        if (mRandomEvents.size() >= mStep)
        {
            ExpeditionRandomEvent event = getEvent();
            if (!event.type().equals("empty") && event.time() > 0)
            {
                if (event.time() >= 0.5)
                    result = 2;
                if (event.time() < 0.5)
                    result = 1;
            }
        }
        return result;
    }
}
