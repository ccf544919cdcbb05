/*
 * Models one expedition to a location. It holds the assigned agents, per-location loot items with
 * probabilities that agents adjust, the rolled loot, a forward and a return leg timed from
 * timeStart, and one random event per step. update() drives progress: its first call after a step
 * rolls loot and sets direction to going, processEvent applies the current step's event once that
 * event's moment passes, and the expedition then either turns back at the midpoint or, after the
 * end time, merges its loot into the manager's per-location loot and registers itself as pending.
 * toMap and fromMap persist every field under the same "m"-prefixed keys.
 */
package com.garsanex.android.island.expeditions;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.notify.NotificationHelper;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

public class Expedition {
    /**
     * Key used for config lookups and for building localized string keys; it must be set before
     * loadItems or any description is built.
     */
    private String location;
    /**
     * Agent type mapped to how many of that type are assigned; getAgentCount sums the values.
     */
    private HashMap<String, Object> agent;
    /**
     * Bonus name mapped to this expedition's own copy of its base_profit entry; agents raise and
     * lower the "probability" value inside each copy.
     */
    private HashMap<String, Object> items;
    /**
     * Rewards rolled by updateLoot, with stackable items merged into one entry.
     */
    private ArrayList<RewardItem> loot = new ArrayList<>();
    /**
     * Start moment in epoch milliseconds; resume and stop shift it so that the remaining-time math
     * stays consistent.
     */
    private long timeStart;
    /**
     * Leg durations are in seconds and are multiplied by 1000 wherever they are compared with
     * timeStart.
     */
    private float durationForward;
    private float durationBack;
    /**
     * Number of events kept generated ahead of the current step; fillEvents keeps randomEvents at
     * least step + repeatCount long.
     */
    private int repeatCount;
    /**
     * 0 means update has not run since the last step, 1 means going out, and 2 means returning.
     */
    private int direction;
    /**
     * Set once collectResources has spent the location's resources; canCollect then skips the
     * resource check.
     */
    private boolean charged;
    private String description;


    private Random random = new Random();
    /**
     * One event per step, stored at index step - 1.
     */
    private ArrayList<ExpeditionLoot> randomEvents = new ArrayList<>();
    /**
     * One-based index of the current event; 0 means no step has been taken yet.
     */
    private int step;
    private ExpeditionManager config = ServiceLocator.getAnalyticsTracker();
    /**
     * 1 while halted at a stop event (set by start) and 0 while running (set by resume).
     */
    public int status;
    /**
     * When loading, a zero value falls back to half of the location's maximum duration.
     */
    public int gameTime;
    /**
     * Moment the halt began; resume adds the time elapsed since then to timeStart.
     */
    public long pauseTime;

    /**
     * Leaves the maps and location unset; fromMap always assigns agent and items, and it assigns
     * location when the key is present.
     */
    public Expedition() {

    }

    /**
     * Picks one of four localized "going" texts for the location, then fills items from the
     * location config.
     */
    public Expedition(String location) {
        this.location = location;
        agent = new HashMap<>();
        items = new HashMap<>();
        loot = new ArrayList<>();
        timeStart = 0;
        repeatCount = 0;
        direction = 0;
        charged = false;
        // For example, location "cave" with a roll of 2 uses the key "going_cave_text2".
        description = String.format(IslandGameController.getLocalizedString("going_" + getLocation() + "_text" + random.nextInt(4)));
        loadItems();
    }

    public String getLocation() {
        return location;
    }

    public void setTimeStart(long timeStart) {
        this.timeStart = timeStart;
    }

    public long getTimeStart() {
        return this.timeStart;
    }

    public void setDurationForward(float time) {
        this.durationForward = time;
    }

    public float getDurationForward() {
        return this.durationForward;
    }

    public void setDurationBack(float time) {
        this.durationBack = time;
    }

    public float getDurationBack() {
        return this.durationBack;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * Refills events only when the value grows to a nonzero count, so shrinking never removes
     * events that already exist. For example, going from 0 to 2 at step 1 grows randomEvents to 3
     * entries.
     */
    public void setRepeatCount(int value) {
        boolean needToFill = false;
        if (value != 0 && repeatCount < value) {
            needToFill = true;
        }
        repeatCount = value;
        if (needToFill) {
            fillEvents();
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * Builds a fresh list of maps through RewardItem.toMap, which is the form toMap stores.
     */
    public ArrayList<HashMap<String, Object>> getLoot() {
        ArrayList<HashMap<String, Object>> res = new ArrayList<>();
        for (RewardItem item : loot) {
            res.add(item.toMap());
        }
        return res;
    }

    /**
     * Replaces the current loot. The list arrives typed as Object, so it is cast through Object,
     * and every element must be a map or the loop throws ClassCastException.
     */
    public void setLoot(ArrayList<Object> list) {
        loot.clear();
        for (HashMap<String, Object> object : (ArrayList<HashMap<String, Object>>) (Object) list) {
            RewardItem item = new RewardItem(object);
            loot.add(item);
        }
    }

    /**
     * Each key here is read back by fromMap. The agent and items maps are put by reference, so
     * later changes to them show through in the returned map.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> res = new HashMap<>();
        res.put("mLocation", location);
        res.put("mAgent", agent);
        res.put("mItems", items);
        res.put("mLoot", getLoot());
        res.put("mTimeStart", timeStart);
        res.put("mDurationForward", durationForward);
        res.put("mDurationBack", durationBack);
        res.put("mDirection", direction);

        res.put("mIsCharged", charged);
        res.put("mRepeatCount", repeatCount);
        res.put("mDescription", description);
        res.put("mStatus", status);
        res.put("mGameTime", gameTime);

        ArrayList<HashMap<String, Object>> events = new ArrayList<>();
        for (ExpeditionLoot expeditionLoot : randomEvents) {
            events.add(expeditionLoot.toMap());
        }
        res.put("mRandomEvents", events);
        res.put("mPauseTime", pauseTime);
        res.put("mStep", step);

        return res;
    }

    /**
     * Restores state written by toMap. A missing agent map becomes empty, and missing items are
     * rebuilt from the location config, with any failure only printed. Missing loot, description
     * or events keep their current values.
     */
    public void fromMap(HashMap<String, Object> aMap) {
        if (aMap.containsKey("mLocation")) {
            location = (String) aMap.get("mLocation");
        }

        if (aMap.containsKey("mAgent")) {
            agent = (HashMap<String, Object>) aMap.get("mAgent");
        } else {
            agent = new HashMap<>();
        }

        if (aMap.containsKey("mItems")) {
            items = (HashMap<String, Object>) aMap.get("mItems");
        } else {
            items = new HashMap<>();
            try {
                loadItems();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (aMap.containsKey("mLoot")) {
            setLoot((ArrayList<Object>) aMap.get("mLoot"));
        }

        // These numeric fields are read whether or not their keys exist, and go through the
        // CommonUtils conversions.
        this.timeStart = CommonUtils.toLong(aMap.get("mTimeStart"));
        this.durationForward = CommonUtils.toFloat(aMap.get("mDurationForward"));
        this.durationBack = CommonUtils.toFloat(aMap.get("mDurationBack"));
        this.direction = CommonUtils.toInt(aMap.get("mDirection"));
        this.charged = CommonUtils.toBoolean(aMap.get("mIsCharged"));
        this.repeatCount = CommonUtils.toInt(aMap.get("mRepeatCount"));
        if (aMap.containsKey("mDescription"))
            description = (String) aMap.get("mDescription");
        this.status = CommonUtils.toInt(aMap.get("mStatus"));
        if (aMap.containsKey("mRandomEvents")) {
            randomEvents = new ArrayList<>();
            for (HashMap<String, Object> map : (ArrayList<HashMap<String, Object>>) aMap.get("mRandomEvents")) {
                ExpeditionLoot expeditionLoot = new ExpeditionLoot();
                expeditionLoot.fromMap(map);
                randomEvents.add(expeditionLoot);
            }
        }
        gameTime = CommonUtils.toInt(aMap.get("mGameTime"));
        // This relies on location having been set above; for example, a maximum duration of 600
        // gives 300.
        if (gameTime == 0)
            gameTime = ExpeditionManager.getMaxDuration(location) / 2;
        pauseTime = CommonUtils.toLong(aMap.get("mPauseTime"));
        step = CommonUtils.toInt(aMap.get("mStep"));
    }

    /**
     * Adds to items, without clearing it, one entry per base_profit bonus whose table passes
     * checkRestrictions. A missing config or a config without base_profit adds nothing. Each entry
     * is a shallow HashMap copy, so agent changes to "probability" do not write into the config
     * map.
     */
    public void loadItems() {
        ExpeditionManager config = ServiceLocator.getAnalyticsTracker();
        HashMap<String, Object> locConfig = config.findConfig(location);

        if (locConfig != null && locConfig.containsKey("base_profit")) {
            ArrayList<HashMap<String, Object>> lootList = (ArrayList<HashMap<String, Object>>) locConfig.get("base_profit");

            for (HashMap<String, Object> lootItem : lootList) {
                String bonusName = String.valueOf(lootItem.get("bonus_name"));
                BonusTable bonusTable = BonusTable.loadByName(bonusName);
                if (bonusTable.checkRestrictions()) {
                    items.put(bonusName, new HashMap<>(lootItem));
                }
            }
        }
    }

    public HashMap<String, Object> getItems() {
        return items;
    }

    /**
     * Rebuilds loot from scratch. First every extra-profit table for the location is rolled once,
     * unconditionally. Then each base item gets a single probability check, and on success its
     * table is rolled itemCount times. Each rolled reward either stacks onto matching existing
     * loot or is appended.
     */
    public void updateLoot() {
        loot.clear();

        ArrayList<String> extraBonuses = ExpeditionManager.getExtraProfit(getLocation());

        ArrayList<RewardItem> extraItems = new ArrayList<>();
        for (String bonusName : extraBonuses) {
            BonusTable table = BonusTable.loadByName(bonusName);
            for (RewardItem item : table.rollDefault()) {
                extraItems.add(item);
            }
        }

        // Since loot was just cleared, the first extra item is appended and later ones stack onto
        // it when they can.
        for (RewardItem item : extraItems) {
            boolean matched = false;
            for (RewardItem match : loot) {
                if (item.canStackWith(match)) {
                    match.stackWith(item);
                    matched = true;
                }
            }
            if (!matched) {
                loot.add(item);
            }
        }

        // Roll each base profit item according to its probability and count
        for (String item : items.keySet()) {
            HashMap<String, Object> data = (HashMap<String, Object>) items.get(item);

            int count = CommonUtils.toInt(data.get("count"));
            // A missing or zero count still rolls once.
            if (count == 0)
                count = 1;
            float probability = CommonUtils.toFloat(data.get("probability"));
            int itemCount = count;
            // A probability above 1 also multiplies the number of rolls, except for money and
            // experience items. For example, count 2 with probability 1.6 gives floor(3.2) = 3
            // rolls.
            if (probability > 1.0f && !item.contains("_money1") && !item.contains("_experience")) {
                itemCount = CommonUtils.toInt(Math.floor(count * probability));
            }

            // nextFloat is below 1, so any probability above 1 always succeeds, and a probability
            // of 0 or less never does.
            if (new Random().nextFloat() < probability) {
                for (int i = 0; i < itemCount; i++) {
                    BonusTable bonusTable = BonusTable.loadByName(item);
                    for (RewardItem rewardItem : bonusTable.rollDefault()) {
                        // Holds at most the one reward that did not stack into existing loot.
                        ArrayList<RewardItem> newItems = new ArrayList<>();

                        boolean matched = false;
                        for (RewardItem match : loot) {
                            if (rewardItem.canStackWith(match)) {
                                match.stackWith(rewardItem);
                                matched = true;
                            }
                        }
                        if (!matched)
                            newItems.add(rewardItem);

                        for (RewardItem newItem : newItems) {
                            loot.add(newItem);
                        }
                    }
                }
            }
        }
    }

    public ArrayList<RewardItem> getLootList() {
        return loot;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String text) {
        description = text;
    }

    /**
     * Total of all agent types; this is what canAfford compares against the location's cap.
     */
    public int getAgentCount() {
        int res = 0;
        for (String key : agent.keySet()) {
            Object object = agent.get(key);
            res += CommonUtils.toInt(object);
        }

        return res;
    }

    public HashMap<String, Object> getAgent() {
        return agent;
    }

    /**
     * True while another agent fits: a cap of 3 with 2 assigned gives true, and 3 assigned gives
     * false.
     */
    public boolean canAfford() {
        ExpeditionManager mgr = ServiceLocator.getAnalyticsTracker();
        return (ExpeditionManager.getMaxAgents(location) > getAgentCount());
    }

    /**
     * Only acts if the manager reports at least one agent of this type and the cap is not reached.
     * It then raises the count by one and adds the type's effect to each item's probability.
     */
    public void addAgent(String type) {
        if (config.hasAgents(type, 1) && canAfford()) {
            int agentCount = CommonUtils.toInt(agent.get(type));
            agent.put(type, agentCount + 1);

            HashMap<String, Object> effects = config.getEffects(type);
            for (String item : items.keySet()) {
                HashMap<String, Object> data = (HashMap<String, Object>) items.get(item);
                float value = CommonUtils.toFloat(data.get("probability"));
                // Agent effects are added into this expedition's copy of each item's probability.
                // removeAgents subtracts the same effect values, so both rely on the same effects
                // config.
                value += CommonUtils.toFloat(effects.get(item));
                data.put("probability", value);
            }
        }
    }

    public int getAgentCountOf(String type) {
        return CommonUtils.toInt(agent.get(type));
    }

    /**
     * Removes every agent of this type by passing its full current count.
     */
    public void removeAgent(String type, boolean restoreToStore) {
        int agentCount = getAgentCountOf(type);
        removeAgents(type, agentCount, restoreToStore);
    }

    /**
     * Does nothing when none of this type are assigned. It optionally returns count agents to the
     * manager's store, lowers the count but never below zero, then subtracts each item's effect
     * once per removed agent, mirroring addAgent's one addition per agent.
     */
    public void removeAgents(String type, int count, boolean restoreToStore) {
        int current = getAgentCountOf(type);
        if (current <= 0)
            return;

        if (restoreToStore)
            config.addAgentCount(type, count);

        current = getAgentCountOf(type);
        agent.put(type, Math.max(0, current - count));

        HashMap<String, Object> effects = config.getEffects(type);
        // This local name hides the field; it is a key view of this.items.
        Set<String> items = this.items.keySet();
        for (int i = 0; i < count; i++) {
            for (String item : items) {
                HashMap<String, Object> data = (HashMap<String, Object>) this.items.get(item);
                float value = CommonUtils.toFloat(data.get("probability"));
                value -= CommonUtils.toFloat(effects.get(item));
                data.put("probability", value);
            }
        }
    }

    /**
     * removeAgent only puts new values for existing keys, which does not change the map's
     * structure, so iterating keySet here is not disturbed.
     */
    public void removeAllAgents(boolean restoreToStore) {
        for (String agentType : agent.keySet()) {
            removeAgent(agentType, restoreToStore);
        }
    }

    /**
     * True when the location lists no resources or the player holds every listed amount; the
     * location config must exist.
     */
    public boolean hasResources() {
        ExpeditionManager config = this.config;
        HashMap<String, Object> locConfig = config.findConfig(location);
        if (locConfig.containsKey("resources")) {
            HashMap<String, Object> resources = (HashMap<String, Object>) locConfig.get("resources");
            for (String key : resources.keySet()) {
                int count = CommonUtils.toInt(resources.get(key));
                if (!ServiceLocator.getUserProfile().getLevelManager().hasResource(key, count))
                    return false;
            }
        }

        return true;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * Charges resources only when there is no current event, for example an empty one. Resetting
     * direction to 0 makes the following update roll fresh loot. fillEvents must run after the
     * increment so that the new step has an event before update reads it.
     */
    public void advanceStep(boolean hasCurrentEvent) {
        if (!hasCurrentEvent)
            collectResources();
        direction = 0;
        step++;
        fillEvents();
        update();
    }

    public void reset() {

    }

    /* expedition status */
    public void start(long currentTime) {
        status = 1;
        pauseTime = currentTime;
    }

    /**
     * Shifts timeStart forward by the length of the halt, so remaining time is what it was when
     * the halt began. For example, halted at 10000 ms and resumed at 25000 ms moves timeStart
     * 15000 ms later. It picks a new going or returning text by direction, then reschedules the
     * notification.
     */
    public void resume() {
        status = 0;

        setTimeStart(getTimeStart() + System.currentTimeMillis() - pauseTime);
        if (getDirection() == 1)
            description = String.format(IslandGameController.getLocalizedString("going_" + getLocation() + "_text" + random.nextInt(4)));
        else if (getDirection() == 2)
            description = String.format(IslandGameController.getLocalizedString("going_" + getLocation() + "_text" + random.nextInt(4) + "_back"));
        recalcTiming();
    }

    /**
     * Seconds until the end of both legs, truncated toward zero; it goes negative once the end has
     * passed.
     */
    public int getRemainingSeconds() {
        long remaining = timeStart + (long) (durationForward * 1000.0) + (long) (durationBack * 1000.0) - System.currentTimeMillis();
        remaining /= 1000;

        return CommonUtils.toInt(remaining);
    }

    /**
     * Appends events until there are step + repeatCount of them. For example, step 2 with
     * repeatCount 1 and one event stored appends two. recalcTiming then runs even when nothing was
     * added.
     */
    public void fillEvents() {
        if (step + repeatCount > randomEvents.size()) {
            int events = (step + repeatCount) - randomEvents.size();
            for (int i = 0; i < events; i++) {
                addRandomEvent();
            }
        }
        recalcTiming();
    }

    /**
     * Starts from an "empty" event. For each candidate time it rolls the event table, using the
     * non-stopping variant when repeatCount is positive. The first time whose roll yields any drop
     * sets the event's type, value, time and name and ends the loop. If no roll yields anything,
     * the event stays empty.
     */
    public void addRandomEvent() {
        ExpeditionLoot expeditionLoot = new ExpeditionLoot("", "empty", 0.0f, 0.0f);

        ArrayList<Float> times = ExpeditionManager.getRandomEventTimes();
        boolean event_added = true;
        for (int i = 0; i < times.size() && event_added; i++) {
            float time = CommonUtils.toFloat(times.get(i));

            String lootBonusName = "bonus_expedition_event";
            if (repeatCount > 0)
                lootBonusName = "bonus_expedition_event_without_stop";
            BonusTable bonusTable = BonusTable.loadByName(lootBonusName);
            ArrayList<RewardItem> items = bonusTable.rollDefault();
            for (RewardItem rewardItem : items) {
                String name = rewardItem.getDropName();

                // Every drop name from the event tables needs an entry under the business hall's
                // "randomEvents" config.
                HashMap<String, Object> stats = (HashMap<String, Object>) ((HashMap<String, Object>) GameConfig.getInstance().getBusinessHall().get("randomEvents")).get(name);
                String type = (String) stats.get("type");
                float value = CommonUtils.toFloat(stats.get("value"));

                expeditionLoot.setType(type);
                expeditionLoot.setValue(value);
                expeditionLoot.setTime(time);
                expeditionLoot.setName(name);

                // If one roll yields several drops, the last one overwrites the earlier ones.
                event_added = false;
            }
        }

        randomEvents.add(expeditionLoot);
    }

    /**
     * Registering under one fixed key keeps at most one pending notification; a time of zero or
     * less only cancels it. The time is in seconds and is converted to milliseconds for
     * showWithExpiry.
     */
    private void scheduleNotification(final long time) {
        ServiceLocator.getGameController().unregisterListener("expedition_notify_task");
        if (time > 0) {
            GameController.IGameEventListener task = new GameController.IGameEventListener() {
                @Override
                public void eventFired(NotificationHelper helper) {
                    helper.showWithExpiry(IslandGameController.getLocalizedStringById(R.string.notify_tickerText),
                            R.drawable.icon,
                            IslandGameController.getLocalizedStringById(R.string.save_and_help),
                            IslandGameController.getLocalizedString("expedition_event_stop_" + Expedition.this.getLocation()),
                            time * 1000, 0);
                }
            };
            ServiceLocator.getGameController().registerListener("expedition_notify_task", task);
        }
    }

    // Sums the seconds up to the next unapplied stop event and schedules a notification for it.
    private void recalcTiming() {
        // Before the first step there are no events to time.
        if (step > 0) {
            long seconds = 0;
            int i = step;
            // i walks the one-based event indices from the current step to the last one stored.
            while (i <= randomEvents.size()) {
                ExpeditionLoot expeditionLoot = randomEvents.get(i - 1);
                // When halted at the current stop there is nothing to count down, so any pending
                // notification is cancelled.
                if (i == step && expeditionLoot.getType().equals("stop") && status == 1) {
                    ServiceLocator.getGameController().unregisterListener("expedition_notify_task");
                    return;
                }
                // The event's fraction of the total trip decides which leg it scales. For example,
                // legs of 60 s and 60 s with time 0.3 give 36, which is at most 60, so the forward
                // leg is scaled. The current step adds the real time left, and later steps add the
                // full scaled trip.
                if (expeditionLoot.getType().equals("duration")) {
                    if (i == step) {
                        if ((durationForward + durationBack) * expeditionLoot.getTime() <= durationForward) {
                            seconds += Math.max(0, timeStart + (long) ((durationForward * 1000.0f) * expeditionLoot.getValue()) + (long) (durationBack * 1000.0f) - System.currentTimeMillis()) / 1000;
                        } else {
                            seconds += Math.max(0, timeStart + (long) (durationForward * 1000.0f) + (long) ((durationBack * 1000.0f) * expeditionLoot.getValue()) - System.currentTimeMillis()) / 1000;
                        }
                    } else {

                        if ((durationForward + durationBack) * expeditionLoot.getTime() <= durationForward) {
                            seconds += durationForward * expeditionLoot.getValue() + durationBack;
                        } else {
                            seconds = (long) (seconds + (durationForward + durationBack * expeditionLoot.getValue()));
                        }

                    }
                }

                // An empty current step adds its remaining real time, and a later one adds a full
                // trip.
                if (expeditionLoot.getType().equals("empty")) {
                    if (i == step) {
                        seconds += Math.max(0, timeStart + (long) ((durationForward + durationBack) * 1000.0f) - System.currentTimeMillis()) / 1000;
                    } else {
                        seconds += durationForward + durationBack;
                    }
                }


                // For the current stop, an unapplied stop counts down to its trigger moment and an
                // applied one counts down to the trip end; both add zero while halted. A later
                // stop adds the part of the trip before it.
                if (expeditionLoot.getType().equals("stop")) {
                    expeditionLoot.visible = true;
                    if (i == step) {
                        long dlt = 0;
                        if (status == 0 && !expeditionLoot.isApplied()) {
                            dlt = (long) Math.max(0, timeStart + (long) ((durationForward + durationBack) * 1000.0f * expeditionLoot.getTime()) - System.currentTimeMillis());
                        }

                        if (status == 0 && expeditionLoot.isApplied()) {
                            dlt = (long) Math.max(0, timeStart + (long) ((durationForward + durationBack) * 1000.0f) - System.currentTimeMillis());
                        }

                        seconds += dlt / 1000;
                    } else {
                        seconds += ((durationForward + durationBack) * expeditionLoot.getTime());
                    }

                    // The first unapplied stop, while running, schedules the notification after
                    // the summed seconds. For example, an empty step with 30 s left followed by a
                    // stop at 0.5 on a 60 + 60 s trip gives 30 + 60 = 90.
                    if (status == 0 && !expeditionLoot.isApplied()) {
                        scheduleNotification(seconds);
                        return;
                    }
                }
                i++;
            }
        }
    }

    /**
     * Acts only on an unapplied event that is not empty, once its moment has passed. The moment is
     * truncated to whole seconds before the multiply by 1000: a 120 s trip with time 0.3 gives 36
     * s, or 36000 ms after timeStart.
     */
    private void processEvent() {
        if (step >= 1) {
            ExpeditionLoot currentEvent = getCurrentEvent();
            if (!currentEvent.isApplied() && !currentEvent.getType().equals("empty")) {
                if (System.currentTimeMillis() > getTimeStart() + (long) ((getDurationForward() + getDurationBack()) * currentEvent.getTime()) * 1000) {
                    if (currentEvent.getType().equals("duration")) {
                        // Times in (0, 0.5) scale the forward leg and times in [0.5, 1) scale the
                        // return leg. Other times leave the event unapplied, so it is checked
                        // again on every update.
                        if (currentEvent.getTime() > 0 && currentEvent.getTime() < 0.5) {
                            setDurationForward(durationForward * currentEvent.getValue());
                            currentEvent.markApplied();
                        }

                        if (currentEvent.getTime() >= 0.5 && currentEvent.getTime() < 1.0f) {
                            setDurationBack(durationBack * currentEvent.getValue());
                            currentEvent.markApplied();
                        }
                    }

                    // Halts with pauseTime set to the stop's scheduled moment rather than now, so
                    // resume later shifts timeStart by all the time since that moment.
                    if (currentEvent.getType().equals("stop")) {
                        currentEvent.markApplied();

                        start((long) ((getDurationForward() + getDurationBack()) * currentEvent.getTime()) * 1000 + getTimeStart());
                        ServiceLocator.getGameController().unregisterListener("expedition_notify_task");
                    }

                    // The event text replaces the description whenever the trigger moment has
                    // passed, including when a duration event stayed unapplied.
                    description = String.format(IslandGameController.getLocalizedString("expedition_event_" + currentEvent.getName() + "_" + getLocation()));
                }
            }
        }
    }

    /**
     * Order matters here: loot is rolled first, then the event may change the durations, and only
     * then are the end and the midpoint computed from the updated values.
     */
    public void update() {
        if (direction == 0) {
            direction = 1;

            updateLoot();
        }

        processEvent();

        long endTime = timeStart + (long) (durationForward * 1000.0) + (long) (durationBack * 1000.0);
        long currentTime = System.currentTimeMillis();

        // While halted, the only change is to turn back, and only when the halt began after the
        // forward leg ended.
        if (status == 1) {
            //expedition stopped
            if (direction == 1 && pauseTime > timeStart + (long) (durationForward * 1000.0)) {
                direction = 2;
                description = String.format(IslandGameController.getLocalizedString("going_" + getLocation() + "_text" + random.nextInt(4) + "_back"));
            }
        } else if (currentTime > endTime && !config.getPending().contains(this)) {
            ArrayList<RewardItem> locationLoot = (ArrayList<RewardItem>) config.getLoots().get(getLocation());
            if (locationLoot == null) {
                locationLoot = new ArrayList<>();
                config.getLoots().put(getLocation(), locationLoot);
            }

            for (RewardItem item : loot) {
                ArrayList<RewardItem> newItems = new ArrayList<>();

                boolean matched = false;
                for (RewardItem match : locationLoot) {
                    if (item.canStackWith(match)) {
                        match.stackWith(item);
                        matched = true;
                    }
                }
                if (!matched)
                    newItems.add(item);

                for (RewardItem newItem : newItems) {
                    locationLoot.add(newItem);
                }
            }

            config.addPending(this);

            AchievementManager.getInstance().increaseCounter(1L, "expeditions_completed_" + getLocation() + "_now");

        } else if (direction == 1 && currentTime > timeStart + (long) (durationForward * 1000.0)) {
            direction = 2;
            description = String.format(IslandGameController.getLocalizedString("going_" + getLocation() + "_text" + random.nextInt(4) + "_back"));
        }
    }

    /**
     * Splits the total time evenly between the legs. Below 5 it uses the minimum, at 10 or more
     * the maximum, and 5 to 9 go linearly in steps of a fifth of the range. For example, a minimum
     * of 100 and a maximum of 600 at difficulty 7 give 100 * 2 + 100 = 300, so 150 s per leg.
     */
    public void setDifficulty(int difficulty) {
        if (difficulty < 5) {
            this.durationForward = ExpeditionManager.getMinDuration(location) / 2;
            this.durationBack = ExpeditionManager.getMinDuration(location) / 2;
        } else if (difficulty >= 10) {
            this.durationForward = ExpeditionManager.getMaxDuration(location) / 2;
            this.durationBack = ExpeditionManager.getMaxDuration(location) / 2;
        } else {
            float totalTime = (float) ((ExpeditionManager.getMaxDuration(location) - ExpeditionManager.getMinDuration(location)) / 5) * (difficulty - 5) + ExpeditionManager.getMinDuration(location);
            this.durationForward = totalTime / 2;
            this.durationBack = totalTime / 2;
        }
    }

    /**
     * Same calculation as setDifficulty, but returned as a map without changing any field;
     * mDurationStart also holds half the total.
     */
    public HashMap<String, Object> difficultyParams(int difficulty) {
        HashMap<String, Object> mDurations = new HashMap<>();
        if (difficulty < 5) {
            mDurations.put("mDurationForward", ExpeditionManager.getMinDuration(location) / 2);
            mDurations.put("mDurationBack", ExpeditionManager.getMinDuration(location) / 2);
            mDurations.put("mDurationStart", ExpeditionManager.getMinDuration(location) / 2);
        } else if (difficulty >= 10) {
            mDurations.put("mDurationForward", ExpeditionManager.getMaxDuration(location) / 2);
            mDurations.put("mDurationBack", ExpeditionManager.getMaxDuration(location) / 2);
            mDurations.put("mDurationStart", ExpeditionManager.getMaxDuration(location) / 2);
        } else {
            float totalTime = (float) ((ExpeditionManager.getMaxDuration(location) - ExpeditionManager.getMinDuration(location)) / 5) * (difficulty - 5) + ExpeditionManager.getMinDuration(location);
            mDurations.put("mDurationForward", totalTime / 2);
            mDurations.put("mDurationBack", totalTime / 2);
            mDurations.put("mDurationStart", totalTime / 2);
        }

        return mDurations;
    }

    /**
     * Spends every listed resource only when all are available, and marks the expedition charged
     * only in that case; the location config must exist.
     */
    public void collectResources() {
        ExpeditionManager config = this.config;
        HashMap<String, Object> locConfig = config.findConfig(location);
        if (hasResources() && locConfig.containsKey("resources")) {
            HashMap<String, Object> resources = (HashMap<String, Object>) locConfig.get("resources");
            for (String key : resources.keySet()) {
                int count = CommonUtils.toInt(resources.get(key));
                ServiceLocator.getUserProfile().getLevelManager().spendResource(key, (long) count);
            }

            charged = true;
        }
    }

    /**
     * An already charged expedition can always collect. Otherwise every resource is checked, and
     * hasResource runs for each key because it sits on the left of the &&.
     */
    public boolean canCollect() {
        boolean res = true;

        if (!charged) {
            ExpeditionManager config = this.config;
            HashMap<String, Object> locConfig = config.findConfig(location);
            if (locConfig.containsKey("resources")) {
                HashMap<String, Object> resources = (HashMap<String, Object>) locConfig.get("resources");
                for (String key : resources.keySet()) {
                    int count = CommonUtils.toInt(resources.get(key));
                    res = ServiceLocator.getUserProfile().getLevelManager().hasResource(key, count) && res;
                }
            }
        }

        return res;
    }

    /**
     * Returns null when the location lists no resources.
     */
    public HashMap<String, Object> getResources() {
        ExpeditionManager config = this.config;
        HashMap<String, Object> locConfig = config.findConfig(location);

        return (HashMap<String, Object>) locConfig.get("resources");
    }

    /**
     * Starts the clock now, with leg lengths from the difficulty.
     */
    public void setSent(int difficulty) {
        setTimeStart(System.currentTimeMillis());
        setDifficulty(difficulty);
    }

    /**
     * Cuts the current leg short. Going out, timeStart moves so the forward leg ends now and an
     * unapplied event in the first half becomes empty. Returning, the whole trip ends now and an
     * unapplied second-half event becomes empty. Durations are truncated to whole seconds before
     * scaling. With direction 0 it only recalculates timing.
     */
    public void stop() {
        ExpeditionLoot currentEvent = getCurrentEvent();

        if (getDirection() == 1) {
            if (!currentEvent.isApplied() && currentEvent.getTime() <= 0.5)
                currentEvent.setType("empty");
            setTimeStart(System.currentTimeMillis() - (long) getDurationForward() * 1000);
        } else if (getDirection() == 2) {
            if (!currentEvent.isApplied() && currentEvent.getTime() > 0.5)
                currentEvent.setType("empty");
            setTimeStart(System.currentTimeMillis() - (long) getDurationBack() * 1000 - (long) getDurationForward() * 1000);
        }

        recalcTiming();
    }

    /**
     * Returns the money of the first tier whose time is at least the remaining seconds, and the
     * last tier beyond all of them. The list must be non-empty and ordered by time for the tiers
     * to apply. For example, tiers {60 s: 1, 300 s: 5} with 120 s left give 5.
     */
    public int getMoneyReward() {
        int remainingTime = getRemainingTime();

        ArrayList<HashMap<String, Object>> timePerMoney = (ArrayList<HashMap<String, Object>>) GameConfig.getInstance().getBusinessHall().get("timePerMoney");
        for (HashMap<String, Object> stringObjectHashMap : timePerMoney) {
            int time = CommonUtils.toInt(stringObjectHashMap.get("time"));
            int money = CommonUtils.toInt(stringObjectHashMap.get("money"));
            if (remainingTime <= time) {
                return money;
            }
        }

        return CommonUtils.toInt(timePerMoney.get(timePerMoney.size() - 1).get("money"));
    }

    /**
     * Seconds to the end of the current leg, with durations truncated to whole seconds; direction
     * 0 gives 0.
     */
    public int getRemainingTime() {
        float timeLeft = 0.0f;

        if (getDirection() == 1)
            timeLeft = getTimeStart() + (long) getDurationForward() * 1000 - System.currentTimeMillis();
        else if (getDirection() == 2)
            timeLeft = getTimeStart() + (long) getDurationForward() * 1000 + (long) getDurationBack() * 1000 - System.currentTimeMillis();

        timeLeft /= 1000;

        return CommonUtils.toInt(timeLeft);
    }

    /**
     * Outside the stored range it returns a new object that is not in the list, so changes to it
     * are not kept.
     */
    public ExpeditionLoot getCurrentEvent() {
        ExpeditionLoot res = new ExpeditionLoot();

        if (this.step > 0 && randomEvents.size() >= this.step)
            res = randomEvents.get(this.step - 1);

        return res;
    }

    /**
     * The size check admits steps up to the last stored event; the type check excludes empty
     * events.
     */
    public boolean hasCurrentEvent() {
        return randomEvents.size() >= this.step && !getCurrentEvent().getType().equals("empty");
    }

    /**
     * 1 for an event before the midpoint, 2 at or after it, and 0 for an empty event or one at
     * time 0.
     */
    public int getEventSeverity() {
        int res = 0;

        if (randomEvents.size() >= this.step) {
            ExpeditionLoot event = getCurrentEvent();
            if (!event.getType().equals("empty") && event.getTime() > 0) {
                if (event.getTime() >= 0.5)
                    res = 2;

                if (event.getTime() < 0.5)
                    res = 1;
            }
        }

        return res;
    }
}
