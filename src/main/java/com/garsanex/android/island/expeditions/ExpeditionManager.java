/*
 * Tracks the player's running expeditions, the daily send quota, agent counts, saved loot and
 * daily chest flags, and reads expedition settings from game configuration. Sending goes through
 * getSendState, which must return 3; each send bumps the day's count, and a fresh send also takes
 * the expedition's agents from the shared pool. updateExpeditions drives progress: expeditions
 * update, the ones queued in pending are finished afterwards, and finishing either re-sends a
 * repeat or releases agents. The day's count and chest flags roll over lazily, whenever
 * getTodayCount or isChestTaken sees the reset time has passed, and saveState and loadState
 * round-trip all of this through string-keyed maps.
 */
package com.garsanex.android.island.expeditions;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.expedition.ExpeditionOfferDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class ExpeditionManager
{
	/**
	 * Loaded once when the class initialises; getConfig searches this list, while findConfig
	 * reloads the plist on every call.
	 */
	private static ArrayList<Object> expeditionConfigs = GameConfig.getInstance().getExpeditionsAgents();
	/**
	 * Sends made in the current window; resetTime is the epoch time in ms when that window ends.
	 */
	int todayCount;
	long resetTime;
	ArrayList<Expedition> expeditions = new ArrayList<Expedition>();
	/**
	 * Filled through addPending and drained by updateExpeditions after every expedition has
	 * updated.
	 */
	ArrayList<Expedition> pending = new ArrayList<Expedition>();
	/**
	 * In memory each key maps to an ArrayList of RewardItem; getLootsData and setLoots convert to
	 * and from lists of maps.
	 */
	HashMap<String, Object> loots = new HashMap<String, Object>();
	private HashMap<Integer, Boolean> dailyChestsTaken = new HashMap<>();
	/**
	 * Agent name to owned count; sendExpedition subtracts from it for fresh sends.
	 */
	HashMap<String, Object> agents = new HashMap<String, Object>();
	private long weaponOfferTime;

	public ExpeditionManager()
	{
		this.resetChests();
	}

	public void resetChests()
	{
		this.dailyChestsTaken = new HashMap<>();
	}

	public void reset()
	{
		this.expeditions.clear();
		this.loots.clear();
		this.agents.clear();
		this.resetTime = 0;
		this.todayCount = 0;
		this.resetChests();
	}

	public Boolean isChestTaken(int id)
	{
		// The window restarts 24 hours from the first check after expiry, not at a fixed time of
		// day, and getTodayCount applies the same rollover.
		if( System.currentTimeMillis() > this.resetTime )
		{
			this.todayCount = 0;
			this.resetChests();
			this.resetTime = System.currentTimeMillis() + 86400000L;
		}
		if(dailyChestsTaken!=null && dailyChestsTaken.containsKey(id))
			return CommonUtils.toBoolean((Object)dailyChestsTaken.get(id));

		return false;
	}

	public void setChestTaken(final int id, final Boolean taken)
	{
		this.dailyChestsTaken.put(id, taken);
	}

	public HashMap<String, Object> saveState()
	{
		final HashMap<String, Object> state = new HashMap<String, Object>();
		// The live agents map itself goes into the state, not a copy.
		state.put("agents", this.agents);
		state.put("expeditions", this.getExpeditionsData());
		state.put("mLoots", this.getLootsData());
		state.put("mTodayCount", this.todayCount);
		state.put("mResetTime", this.resetTime);
		state.put("dailyChestsTaken", this.dailyChestsTaken);
		state.put("mWeaponOfferTime", this.weaponOfferTime);
		return state;
	}

	public HashMap<String, Object> getLootsData()
	{
		final HashMap<String, Object> current_loot = new HashMap<String, Object>();
		for(String key: this.loots.keySet())
		{
			final ArrayList<RewardItem> items = (ArrayList<RewardItem>) this.loots.get(key);
			final ArrayList<HashMap<String, Object>> objects = new ArrayList<HashMap<String, Object>>();
			for(RewardItem item: items)
			{
				objects.add(item.toMap());
			}
			current_loot.put(key, objects);
		}
		return current_loot;
	}

	private ArrayList<HashMap<String, Object>> getExpeditionsData()
	{
		final ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for(Expedition ed: this.expeditions)
		{
			data.add(ed.toMap());
		}
		return data;
	}

	private void loadExpeditions(ArrayList<HashMap<String, Object>> data)
	{
		// Entries are appended to the current list rather than replacing it, so a manager that
		// already holds expeditions keeps them.
		if(data != null)
		{
			for(HashMap<String, Object> ed: data)
			{
				Expedition expedition = new Expedition();
				expedition.fromMap(ed);
				this.expeditions.add(expedition);
			}
		}
	}

	public void setLoots(HashMap<String, Object> loot)
	{
		this.loots = new HashMap<String, Object>();
		if(loot != null)
		{
			for(String key: loot.keySet())
			{
				final ArrayList<RewardItem> items = new ArrayList<RewardItem>();
				final ArrayList<HashMap<String, Object>> objects = (ArrayList<HashMap<String, Object>>) loot.get(key);
				for(HashMap<String, Object> object: objects)
				{
					final RewardItem item = new RewardItem(object);
					items.add(item);

				}
				this.loots.put(key, items);
			}
		}

	}

	public void loadState(HashMap<String, Object> state)
	{
		if(state != null)
		{
			if(state.containsKey("agents"))
			{
				this.agents = (HashMap<String, Object>) state.get("agents");
			}
			if(state.containsKey("mLoots"))
			{
				this.setLoots((HashMap<String, Object>) state.get("mLoots"));
			}
			if(state.containsKey("expeditions"))
			{
				this.loadExpeditions((ArrayList<HashMap<String, Object>>) state.get("expeditions"));
			}
			if(state.containsKey("dailyChestsTaken"))
			{
				final Object data = state.get("dailyChestsTaken");

				// A list form maps each position to a chest id, so [true, false] becomes {0: true,
				// 1: false}, merged into the current map; the map form replaces it outright.
				if(data instanceof ArrayList)
				{
					final ArrayList<Boolean> a = (ArrayList<Boolean>) data;
					for (int i = 0; i < a.size(); i++) {
						this.dailyChestsTaken.put(i, a.get(i));
					}
				}
				else if(data instanceof HashMap)
				{
					this.dailyChestsTaken = (HashMap<Integer, Boolean>) state.get("dailyChestsTaken");
				}
			}
			this.todayCount = CommonUtils.toInt(state.get("mTodayCount"));
			this.resetTime = CommonUtils.toLong(state.get("mResetTime"));
			this.weaponOfferTime = CommonUtils.toLong(state.get("mWeaponOfferTime"));
		}
	}

	public ArrayList<Expedition> getExpeditions()
	{
		return this.expeditions;
	}

	public int getSendState()
	{
		// 1 = all concurrent slots busy, 0 = today's sends used up, 2 = today's sends plus queued
		// repeats reach the limit, 3 = free to send. With dailyCount 5, todayCount 3 and repeats
		// totalling 2, 3 + 2 >= 5 gives 2.
		return (this.expeditions.size() >= this.getExpeditionsAtOnce()) ? 1 : ((this.getTodayCount() >= this.getDailyCount()) ? 0 : ((this.getTodayCount() + this.getTotalExtra() >= this.getDailyCount()) ? 2 : 3));
	}

	public int getSendStatus(Expedition expedition, int repeatCount)
	{
		final float duration = expedition.getDurationForward() + expedition.getDurationBack();
		// Durations are seconds. With 30 s out and 30 s back the round trip is 60000 ms, so a
		// start T with 2 repeats gives finish T + 180000.
		final long finish = expedition.getTimeStart() + (long)(duration * 1000.0) + (long)(duration * 1000.0) * expedition.getRepeatCount();
		// 0 = not running, 1 = the repeats would exceed the daily limit, 2 = they would end at or
		// after the daily reset, 3 = allowed. The added term is in ms.
		return (!this.expeditions.contains(expedition)) ? 0 : ((this.getTodayCount() + this.getTotalExtra() + repeatCount > this.getDailyCount()) ? 1 : ((finish + (long)(duration * 1000.0) * (repeatCount - 1L) >= this.resetTime) ? 2 : 3));
	}

	public void sendExpedition(final Expedition expedition, final boolean needResources)
	{
		// A fresh send (needResources false) is refused when the expedition reports it cannot
		// collect.
		final boolean noSlots = !needResources && !expedition.canCollect();
		if(this.getSendState() != 3 || noSlots)
			return;
		// A repeat arrives with its start already advanced by finishExpedition, so the clock is
		// only set when no start exists yet.
		if(expedition.getTimeStart() <= 0L)
		{
			expedition.setTimeStart(System.currentTimeMillis());
		}
		this.expeditions.add(expedition);
		++this.todayCount;
		AchievementManager.getInstance().increaseCounter(1L, "expeditions_sended_total");
		AchievementManager.getInstance().increaseCounter(1L, "expeditions_sended_" + expedition.getLocation() + "_total");
		expedition.advanceStep(needResources);
		// Agents are only taken for a fresh send; repeats re-sent with needResources true keep the
		// agents already assigned.
		if(!needResources)
		{
			final HashMap<String, Object> agentsMap = expedition.getAgent();
			for (String key : agentsMap.keySet()) {
				final int agentCount = CommonUtils.toInt(agentsMap.get(key));
				this.addAgentCount(key, -agentCount);
			}
		}
		EventBus.getInstance().notifyListeners("expeditionsChanged", null, null);
	}

	public void finishExpedition(final Expedition expedition)
	{
		this.expeditions.remove(expedition);
		// A repeat is moved one round trip forward and sent again, which counts against today's
		// quota once more and still needs getSendState to return 3.
		if(expedition.getRepeatCount() > 0)
		{
			expedition.setRepeatCount(expedition.getRepeatCount() - 1);
			expedition.setTimeStart(expedition.getTimeStart() + (long)(expedition.getDurationForward() * 1000.0) + (long)(expedition.getDurationBack() * 1000.0));
			expedition.start(expedition.gameTime);
			this.sendExpedition(expedition, true);
		}
		else
		{
			// Only the last run releases the agents and cancels the pending notification.
			expedition.removeAllAgents(true);
			ServiceLocator.getGameController().cancelNotificationTask("expedition_notify_task");
		}
		EventBus.getInstance().notifyListeners("expeditionsChanged", null, null);
	}

	public void cancelExpedition(final Expedition expedition)
	{
		expedition.reset();
		// Zeroing the repeats first makes finishExpedition take the releasing branch instead of
		// re-sending; the day's count is then handed back.
		expedition.setRepeatCount(0);
		this.finishExpedition(expedition);
		--this.todayCount;
	}

	public int getTodayCount()
	{
		if( System.currentTimeMillis() > this.resetTime )
		{
			this.todayCount = 0;
			this.resetChests();
			this.resetTime = System.currentTimeMillis() + 86400000L;
		}
		return this.todayCount;
	}

	public int getTotalExtra()
	{
		// Sum of repeats still queued on running expeditions; each one will use a daily send
		// later.
		int extra = 0;
		for(Expedition ed: this.expeditions)
		{
			extra += ed.getRepeatCount();
		}
		return extra;
	}

	public int getFreeSlots()
	{
		// Clamped so a count already past the limit reports 0 rather than a negative number.
		final int free = this.getDailyCount() - (this.getTodayCount() + this.getTotalExtra());
		return (free < 0) ? 0 : free;
	}

	public void addPending(final Expedition expedition)
	{
		this.pending.add(expedition);
	}

	public ArrayList<Expedition> getPending()
	{
		return this.pending;
	}

	public int getAgentCount(final String agentName)
	{
		// An unknown agent counts as 0, so hasAgents with a count of 0 is true for any name.
		return (this.agents.containsKey(agentName) ? CommonUtils.toInt(this.agents.get(agentName)) : 0);
	}

	public boolean hasAgents(final String agentName, final int count)
	{
		return count <= this.getAgentCount(agentName);
	}

	public void setAgentCount(final String agentName, final int count)
	{
		this.agents.put(agentName, count);
	}

	public void addAgentCount(final String agentName, final int count)
	{
		final int currentCount = CommonUtils.toInt(this.agents.get(agentName));
		this.setAgentCount(agentName, currentCount + count);
	}

	public void updateExpeditions()
	{
		this.pending.clear();
		// Finishing is deferred to the second loop because finishExpedition removes from and may
		// re-add to the list being walked, which would break this iteration.
		for(Expedition expedition: this.expeditions)
		{
			expedition.update();
		}
		for(Expedition pendingExped: this.pending)
		{
			this.finishExpedition(pendingExped);
		}
	}

	// Returns the last entry with the given name, or an empty map if none matches.
	public static HashMap<String, Object> getConfig(final String location)
	{
		HashMap<String, Object> config = new HashMap<String, Object>();
		for(HashMap<String, Object> entry: (ArrayList<HashMap<String, Object>>) (ArrayList) expeditionConfigs)
		{
			if(((String) entry.get("name")).equals(location))
			{
				config = entry;
			}
		}
		return config;
	}

	public int getMoneyForLevel(final String location)
	{
		// A positive money2 overrides the per-level amounts.
		if(getBonusMoney(location) > 0)
		{
			return getBonusMoney(location);
		}
		HashMap<String, Object> locationConfig = getConfig(location);
		// money1 is a comma-separated list, one amount per player level. For "100,200,300" at
		// level 5 the index 4 is clamped to 2, giving 300; level 1 or below uses the first entry.
		String money1str = String.valueOf(locationConfig.get("money1"));
		String[] money1levels = money1str.split(",");
		int indexOfMoneyLevel = ServiceLocator.getUserProfile().getLevel() -1;
		if (indexOfMoneyLevel < 0)
			indexOfMoneyLevel = 0;
		else if (indexOfMoneyLevel > money1levels.length - 1)
			indexOfMoneyLevel = money1levels.length - 1;
		return CommonUtils.toInt((Object) money1levels[indexOfMoneyLevel]);
	}

	public static int getBonusMoney(final String location)
	{
		final HashMap<String, Object> entry = getConfig(location);
		return CommonUtils.toInt(entry.get("money2"));
	}

	public static HashMap<String, Object> getEffects(final String location)
	{
		final HashMap<String, Object> entry = getConfig(location);
		return (HashMap<String, Object>) entry.get("effects");
	}

	public static int getMinDuration(final String location)
	{
		// findConfig returns the first matching entry, whereas getConfig returns the last.
		final HashMap<String, Object> entry = findConfig(location);
		final HashMap<String, Object> duration = (HashMap<String, Object>) entry.get("duration");
		return CommonUtils.toInt(duration.get("min"));
	}

	public static int getMaxDuration(final String location)
	{
		final HashMap<String, Object> entry = findConfig(location);
		final HashMap<String, Object> duration = (HashMap<String, Object>) entry.get("duration");
		return CommonUtils.toInt(duration.get("max"));
	}

	// Without a match this yields the index of the last entry.
	public static int getConfigIndex(final String location)
	{
		// Counting starts at -1, so an empty configuration yields -1.
		int index = -1;
		Object[] expeditionsData = GameConfig.getInstance().getExpeditions();
		for (Object item : expeditionsData) {
			index++;
			String name = String.valueOf(((HashMap<String, Object>) item).get("name"));
			if (name.equals(location))
			{
				break;
			}
		}
		return index;
	}

	public static HashMap<String, Object> findConfig(final String location)
	{
		ArrayList<Object> expeditionsData = GameConfig.getInstance().loadPlistArray("config/expeditions.plist", 0L);
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Object expedition : expeditionsData)
		{
			final String expname = String.valueOf(((HashMap) expedition).get("name"));
			if (expname.equals(location))
			{
				return (HashMap<String, Object>) expedition;
			}
		}
		return map;
	}

	public static int getMaxAgents(final String location)
	{
		final HashMap<String, Object> entry = findConfig(location);
		return CommonUtils.toInt(entry.get("max_agents"));
	}

	public static int getSkipPrice(final String location)
	{
		final HashMap<String, Object> entry = findConfig(location);
		return CommonUtils.toInt(entry.get("price_skip"));
	}

	public static ArrayList<String> getExtraProfit(final String location)
	{
		final HashMap<String, Object> entry = findConfig(location);
		return (ArrayList<String>) entry.get("extra_profit");
	}

	public static ArrayList<Float> getRandomEventTimes()
	{
		final HashMap<String, Object> entry = GameConfig.getInstance().getExpeditionCenter();
		return (ArrayList<Float>) entry.get("randomEventTimes");
	}

	public int getDailyCount()
	{
		return this.getLimit("dailyCount");
	}

	public int getExpeditionsAtOnce()
	{
		return this.getLimit("expeditionsAtOnce");
	}

	public int getMaxTourists()
	{
		return this.getLimit("maxTourists");
	}

	public int getLimit(final String key)
	{
		final HashMap<String, Object> entry = GameConfig.getInstance().getExpeditionCenter();
		final ArrayList<HashMap<String, Object>> limits = (ArrayList<HashMap<String, Object>>) entry.get("limits");
		// The center upgrade counter picks the row; a counter outside the list falls back to row
		// 0. With 3 rows, counter 2 uses row 2 and counter 5 uses row 0.
		HashMap<String, Object> limit = limits.get(0);
		final int center_upgrade = (int) AchievementManager.getInstance().getCounter("expedition_center_upgrade_level");
		limit = (HashMap<String, Object>) ((center_upgrade >= 0 && center_upgrade < limits.size()) ? limits.get(center_upgrade) : limit);
		return CommonUtils.toInt((Object) limit.get(key));
	}

	public void onCenterUpgraded(final int level)
	{
	}

	public HashMap<String, Object> getLoots()
	{
		return this.loots;
	}

	public void showInappHint(final String location)
	{
		// Continues only when the location has an offer and hasResources returns true.
		if(!this.hasContextInapp(location) || !this.hasResources(location))
		{
			return;
		}
		final HashMap<String, Object> context_inapp = (HashMap<String, Object>) findConfig(location).get("context_inapp");
		final float duration = CommonUtils.toFloat(context_inapp.get("duration"));
		final int chance = CommonUtils.toInt(context_inapp.get("chance"));
		final Random random = new Random();
		// The duration is a cooldown in seconds. Once it has passed, a roll of 0–99 below chance
		// shows the dialog; with chance 25, rolls 0 to 24 show it. The timer restarts either way,
		// so there is one roll per cooldown.
		if(this.weaponOfferTime + (long)(duration * 1000.0) < System.currentTimeMillis())
		{
			if(random.nextInt(100) < chance)
			{
				ExpeditionOfferDialog.show(location);
				this.weaponOfferTime = System.currentTimeMillis();
			} else {
				this.weaponOfferTime = System.currentTimeMillis();
			}
		}
	}

	public boolean hasContextInapp(final String location)
	{
		return findConfig(location).containsKey("context_inapp");
	}

	// True only when the player owns none of the offer's resources.
	public boolean hasResources(final String location)
	{
		if( hasContextInapp(location) )
		{
			final HashMap<String, Object> context_inapp = (HashMap<String, Object>) findConfig(location).get("context_inapp");
			final ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>) context_inapp.get("resources");
			String resName;
			// The first resource with a positive count ends the check with false.
			for (HashMap<String, Object> resource : resources) {
				resName = (String) resource.get("name");
				if( ServiceLocator.getUserProfile().getResources().getResourceCount(resName) > 0L ) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
