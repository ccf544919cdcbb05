/*
 * Keeps the player's expedition state: running expeditions, owned agents, loot lists, the day's
 * launch count and the daily chest flags, and reads expedition, agent and limit settings from
 * static config. startExpedition checks the limits, adds the expedition, counts it and deducts
 * agents. update ticks the running expeditions and then finishes the ones they queued, and
 * finishExpedition either restarts a repeating run or releases its agents. The launch count and
 * the chest flags reset lazily once the clock passes mResetTime.
 */
package com.garsanex.android.island.expedition;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.expedition.ExpeditionOfferWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class ExpeditionManager
{
	public static final String TAG = "Expedition";
	
	/**
	 * The two check methods share these numbers (3 means can start or can schedule, 2 means limit
	 * scheduled or need more time), so read a result against the method that returned it.
	 */
	public static final int EXPEDITION_CAN_START = 3;
	public static final int EXPEDITION_LIMIT_OVER = 1;
	public static final int EXPEDITION_NOT_ACTIVE = 0;
	public static final int EXPEDITION_CAN_SCHEDULE = 3;
	public static final int EXPEDITION_LIMIT_SCHEDULED = 2;
	public static final int EXPEDITION_NEED_MORE_TIME = 2;
	public static final int EXPEDITION_OVER_LIMIT = 1;
	public static final int EXPEDITION_TODAY_COUNT_LIMIT_OVER = 0;
	
	/**
	 * Seconds in a day, multiplied by 1000 when it is added to millisecond clock values.
	 */
	private static final long TIME_BEFORE_RESET = 24 * 60 * 60;
	

	/**
	 * Running expeditions; a repeating run is added back here each time it restarts.
	 */
	ArrayList<Expedition> mActiveExpeditions = new ArrayList<Expedition>();

	/**
	 * Filled during update and finished after its loop, because finishing removes from
	 * mActiveExpeditions.
	 */
	ArrayList<Expedition> mRemoveExpeditions = new ArrayList<Expedition>();

	HashMap<String, Object> mLoots = new HashMap<String, Object>();

	/**
	 * Maps a daily chest id to its taken flag; each daily reset replaces it with a new empty map.
	 */
	private HashMap<Integer, Boolean> dailyChestsTaken = new HashMap<Integer, Boolean>();

	HashMap<String, Object> mAgents = new HashMap<String, Object>();
	/**
	 * Agent definitions, read once from static info when the class loads and shared by all
	 * instances.
	 */
	private static ArrayList<Object> mAgentsData = StaticInfo.instance().getAgents();


	/**
	 * Launches counted since the last reset, with the reset instant in epoch milliseconds below
	 * it.
	 */
	int mTodayCount;
	long mResetTime;
	private long mWeaponOfferTime;
	
	public ExpeditionManager()
	{
		resetDailyChests();
	}	

	public long getResetTime()
	{
		return mResetTime;		
	}
	
	public void resetDailyChests()
	{
		dailyChestsTaken = new HashMap<Integer, Boolean>();
	}
	
	
	/**
	 * Setting mResetTime to 0 makes the next todayCount or getDailyChestTaken call start a new
	 * day.
	 */
	public void reset()
	{
		mActiveExpeditions.clear();		
		mLoots.clear();
		mAgents.clear();
		mResetTime = 0;
		mTodayCount = 0;
		resetDailyChests();
	}

	/**
	 * Runs the same lazy reset as todayCount before reading, so a flag from an earlier day reads
	 * false; unknown ids are also false.
	 */
	public Boolean getDailyChestTaken(int id)
	{
		if (System.currentTimeMillis() > mResetTime)
		{			
			mTodayCount = 0;
			resetDailyChests();			
			mResetTime = System.currentTimeMillis() + TIME_BEFORE_RESET * 1000;
		}
		
		if(dailyChestsTaken != null && dailyChestsTaken.containsKey(id)) {			
			return AndroidHelpers.getBooleanValue(dailyChestsTaken.get(id));
		}
		return false;
	}
	public void setDailyChestTaken(int id, Boolean taken)
	{		
		dailyChestsTaken.put(id, taken);		
	}
	
	
	/**
	 * These keys must match the ones load reads; loots and expeditions are turned into maps, while
	 * agents and chest flags go in as the live maps.
	 */
	public HashMap<String, Object> save()
	{        
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("agents", mAgents);
		data.put("expeditions", getActiveExpeditionsDict());
		data.put("mLoots", saveLoots());
		data.put("mTodayCount", mTodayCount);
		data.put("mResetTime", mResetTime);
		data.put("dailyChestsTaken", dailyChestsTaken);
		data.put("mWeaponOfferTime", mWeaponOfferTime);
		return data;
	}
	
	public HashMap<String, Object> saveLoots()
	{
		HashMap<String, Object> res = new HashMap<String, Object>();

		Set<String> keys = mLoots.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext())
		{
			String key = it.next();
            ArrayList<BonusDropItem> loots = (ArrayList<BonusDropItem>)mLoots.get(key);
            ArrayList<Object> lootsDict = new ArrayList<Object>();
            for (BonusDropItem loot : loots)
                lootsDict.add(loot.save());

			res.put(key, lootsDict);
		}

		return res;
	}
	
	
	private ArrayList<HashMap<String, Object>> getActiveExpeditionsDict()
	{
		ArrayList<HashMap<String, Object>> act = new ArrayList<HashMap<String, Object>> ();

		for (Expedition e : mActiveExpeditions)
		{
			HashMap<String, Object> d = e.dict();
			act.add(d);
		}
		return act;
	}
 
	private void loadExpeditionsDict(ArrayList<HashMap<String, Object>> act)
	{
		if (act == null)
			return;
		
		for (HashMap<String, Object> data : act)
		{
			Expedition e = new Expedition();
			e.load(data);
			mActiveExpeditions.add(e);
		}
	}
	
	
	
	/**
	 * mLoots is replaced even when data is null, which leaves it empty; each stored map becomes a
	 * BonusDropItem again.
	 */
	public void loadLootsDict(HashMap<String, Object> data)
	{
		mLoots = new HashMap<String, Object>();
		
		if(data == null)
			return;
		
		Set<String> keys = data.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext())
		{
			String key = it.next();
			ArrayList<Object> valuesDict = (ArrayList<Object>)data.get(key);
			ArrayList<Object> values = new ArrayList<Object>();
            for (Object value : valuesDict)
            {
                BonusDropItem bdi = new BonusDropItem((HashMap<String, Object>) value);
                values.add(bdi);
            }
			mLoots.put(key, values);
		}
	}


	
	/**
	 * Only the sections present in data are replaced, but the three counters are read whether or
	 * not their keys exist. Expeditions are appended to the current list.
	 */
	public void load(HashMap<String, Object> data)
	{
		if (data == null)
			return;
		
		if (data.containsKey("agents"))
		{
			mAgents = (HashMap<String, Object>)data.get("agents");
		}
		
		if (data.containsKey("mLoots"))
		{
			loadLootsDict((HashMap<String, Object>)data.get("mLoots"));
		}
		
		if (data.containsKey("expeditions"))
		{
			loadExpeditionsDict((ArrayList<HashMap<String, Object>>)data.get("expeditions"));
		}

		if(data.containsKey("dailyChestsTaken"))
		{
			Object o = data.get("dailyChestsTaken");

			// A list is read as index to flag and merged into the current map; a map replaces the
			// current map outright.
			if(o instanceof ArrayList){
				ArrayList<Boolean> dailyChests = (ArrayList<Boolean>)data.get("dailyChestsTaken");

				for(int i = 0; i < dailyChests.size(); i++)
				{
					dailyChestsTaken.put(i, dailyChests.get(i));
				}
			}
			else if (o instanceof HashMap)
			{
				dailyChestsTaken = (HashMap<Integer, Boolean>)data.get("dailyChestsTaken");
			}
		}

		mTodayCount = AndroidHelpers.getIntValue(data.get("mTodayCount"));
		mResetTime = AndroidHelpers.getLongValue(data.get("mResetTime"));
		mWeaponOfferTime = AndroidHelpers.getLongValue(data.get("mWeaponOfferTime"));
	}

	public ArrayList<Expedition> activeExpeditions()
	{
		return mActiveExpeditions;
	}

	
	/**
	 * The checks run in a fixed order, so the first limit hit decides the result. With a daily
	 * limit of 5, 3 launches today and 2 queued repeats, 3 + 2 >= 5 gives
	 * EXPEDITION_LIMIT_SCHEDULED.
	 */
	public int canStartExpedition()
	{
		//если активных экспедиций уже не меньше лимита одновременных экспедиций
		if (mActiveExpeditions.size() >= limitExpeditionsAtOnce())
			return EXPEDITION_LIMIT_OVER;
		
		//если количество экспедиций за сегодня достигло дневного лимита
		if (todayCount() >= limitDailyCount())
			return EXPEDITION_TODAY_COUNT_LIMIT_OVER;

		//если сумма уже имеющих и тех экпедиций, которые уже заказаны на потом больше лимита на день
		if (todayCount() + scheduledCount() >= limitDailyCount())
			return EXPEDITION_LIMIT_SCHEDULED;
		
		return EXPEDITION_CAN_START;
	}
	
	
	/**
	 * Tests whether num more runs of an active expedition fit today; an inactive one gets 0 at
	 * once. finishTime covers the current run and its queued repeats: a 3600 s round trip with
	 * repeatCount 2 ends at start + 3 × 3,600,000 ms. With num 2 the last run ends at start +
	 * 14,400,000 ms, which must be before mResetTime. The count check uses >, so exactly reaching
	 * the limit passes.
	 */
	public int canScheduleExpedition(Expedition exp, int num)
	{
		float duration = exp.durationForward() + exp.durationBack();
		long startTime = exp.startTime();
		long finishTime = startTime + (long)(duration * 1000.0) + (long)(duration * 1000.0) * exp.repeatCount();
		
		if (!mActiveExpeditions.contains(exp))
			return EXPEDITION_TODAY_COUNT_LIMIT_OVER;
		
		//если сумма уже имеющих и тех экпедиций, которые уже заказаны на потом больше дневного лимита экспедиций
		if (todayCount() + scheduledCount() + num > limitDailyCount())
			return EXPEDITION_OVER_LIMIT;
		
		// Later runs are added in milliseconds, scaled as in finishTime.
		long lastExpeditionFinish = finishTime + ((long)num - 1) * (long)(duration * 1000.0);
		//Если сама последняя экспедиция заканчивается уже следующим днём
		if (lastExpeditionFinish >= mResetTime) 
			return EXPEDITION_NEED_MORE_TIME;
		
		return EXPEDITION_CAN_SCHEDULE;
	}
	
	

	/**
	 * Does nothing when canStartExpedition is not EXPEDITION_CAN_START or the resources fail.
	 * Repeats come from finishExpedition with skipResourcesCheck true.
	 */
	public void startExpedition(Expedition expedition, boolean skipResourcesCheck)
	{
		boolean resourcesChecked = true;

		//проверяем, можно ли применить ресурсы экспедиции
		if(!skipResourcesCheck){
			if(!expedition.canApplyResources()) resourcesChecked = false;
		}

		if (canStartExpedition() == EXPEDITION_CAN_START && resourcesChecked)
		{
			//метод может быть вызван непосредственно при отправлении в экспедицию, а также при повторной попытки или расписании.
			//При повторной попытке не надо менять стартовую дату
			//выставляем стартовую дату экспедиции
			if (expedition.startTime() <= 0)
				expedition.setStartTime(System.currentTimeMillis());

			//добавляем экспедицию в коллекцию активных
			mActiveExpeditions.add(expedition);
			// Every launch, repeats included, raises today's count and both achievement counters.
			mTodayCount ++;
			AchievementsLogic.sharedLogic().addValue(1L, "expeditions_sended_total");
			AchievementsLogic.sharedLogic().addValue(1L, "expeditions_sended_" + expedition.location() + "_total");
				
			//запускаем экспедицию
			expedition.start(skipResourcesCheck);

			//списываем агентов
			if(!skipResourcesCheck){
				// Agents are deducted only on a first launch, so a repeating run keeps the same
				// agents until its last finish releases them.
				HashMap<String, Object> agents = expedition.agents();
				Set<String> keys = agents.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext())
				{
					String agentName = it.next();
					int agentCount = AndroidHelpers.getIntValue(agents.get(agentName));
					addAgents(agentName, -agentCount);
				}
			}

			NotificationCenter.defaultCenter().postNotification("expeditionsChanged", null, null);
		}
	}

	/**
	 * A repeating run lowers its repeat count, moves its start forward by one forward-plus-back
	 * duration in milliseconds and goes through startExpedition again; it rejoins the active list
	 * only if those checks pass. Only the last run releases agents and removes the notify task.
	 */
	public void finishExpedition(Expedition expedition)
	{
		mActiveExpeditions.remove(expedition);
		if (expedition.repeatCount() > 0)
		{
			expedition.setRepeatCount(expedition.repeatCount()-1);
			expedition.setStartTime(expedition.startTime() + (long)(expedition.durationForward() * 1000) + (long)(expedition.durationBack() * 1000));
			expedition.applyDuration(expedition.mGameTime);
			boolean skipResourcesCheck = true;      //на повторных экспедициях не проверяем ресурсы
			startExpedition(expedition, skipResourcesCheck);
		}
		//выпускаем агентов
		else
		{
			expedition.removeAllAgents(true);

			//убираем таск с отправлением нотификации
			ServiceLocator.getGameService().removeTask("expedition_notify_task");
		}

		NotificationCenter.defaultCenter().postNotification("expeditionsChanged", null, null);
	}

	
	
	/**
	 * Setting the repeat count to 0 first sends finishExpedition down the release branch; the
	 * count is then lowered so the cancelled launch stops counting against today's limit.
	 */
	public void cancelExpedition(Expedition expedition)
	{
		expedition.stop();
		expedition.setRepeatCount(0);
		finishExpedition(expedition);
		mTodayCount--;
	}

	
	
	/**
	 * The first call after mResetTime zeroes the count, clears the chest flags and sets the next
	 * reset a full day ahead, so each day runs from that call and not from a fixed hour.
	 */
	public int todayCount()
	{
		if(System.currentTimeMillis() > mResetTime)
		{
			mTodayCount = 0;
			resetDailyChests();
			mResetTime = System.currentTimeMillis() + TIME_BEFORE_RESET * 1000;
		}
		return mTodayCount;
	}

	public int scheduledCount()
	{
		int res = 0;
		for (Expedition e : mActiveExpeditions)
		{
			res += e.repeatCount();
		}
		return res;
	}

	/**
	 * Floored at zero: a limit of 5 with 4 launches today and 3 queued gives -2, which is returned
	 * as 0.
	 */
	public int remainsCount()
	{
		int res = 0;
		res = (limitDailyCount() - (todayCount() + scheduledCount()));
		if (res < 0) res = 0;
		
		return res;
	}

	public void addExpeditionToRemove(Expedition e)
	{
		mRemoveExpeditions.add(e);
	}
	
	public ArrayList<Expedition> removeExpeditions()
	{
		return mRemoveExpeditions;		
	}
	
	public HashMap<String, Object> agents()
	{
		return mAgents;
	}
	
	public int totalAgents(String name)
	{
		if (mAgents.containsKey(name))
			return AndroidHelpers.getIntValue(mAgents.get(name));
		else
			return 0;
	}
	
	public boolean canUseAgent(String name, int count)
	{
		int needCount = count;
		int haveCount = totalAgents(name);
		
		if (needCount > haveCount)
			return false;
		else
			return true;
	}
	
	public void setAgents(String name, int count)
	{
		mAgents.put(name, count);
	}
	
	/**
	 * count may be negative, as startExpedition uses it to deduct; the result is stored with no
	 * lower bound.
	 */
	public void addAgents(String name, int count)
	{
		int oldCount = AndroidHelpers.getIntValue(mAgents.get(name));
		int newCount = oldCount + count;
		setAgents(name, newCount);
	}
	
	/**
	 * Each expedition may queue itself for removal while it updates; finishing happens in a second
	 * loop so the list being iterated does not change.
	 */
	public void update()
	{
		mRemoveExpeditions.clear();
		for (Expedition e: mActiveExpeditions)
		{
			e.update();
		}
		for (Expedition e: mRemoveExpeditions)
		{
			finishExpedition(e);
		}
	}
    
    /**
     * Scans every definition without stopping, so the last entry with a matching name wins; no
     * match returns a new empty map.
     */
    public static HashMap<String, Object> agentData(String agentName)
    {
    	HashMap<String, Object> data = new HashMap<String, Object>();

    	for (Object o : mAgentsData)
        {
            HashMap<String, Object> agent = (HashMap<String, Object>)o;
            String name = (String)(agent).get("name");
            if (name.equals(agentName))
            	data = agent;
        }
        
        return data;
    }
    
    /**
     * A positive money2 overrides. Otherwise money1 is a comma-separated list indexed by profile
     * level: with "10,20,30", level 1 reads index 0 (10) and level 5 is clamped to index 2 (30).
     */
    public int getPriceForAgent(String agentName)
    {
        int agentPriceSpecial = agentMoney2(agentName);

        if(agentPriceSpecial > 0)
            return agentPriceSpecial;

    	HashMap<String, Object> data = agentData(agentName);
    	
    	String agentStringPrices = String.valueOf(data.get("money1"));
        String[] agentPrices = agentStringPrices.split(",");

        int level = ServiceLocator.getProfileState().getLevel() - 1;
        if(level < 0)
            level = 0;
        else if (level > agentPrices.length - 1)
            level = agentPrices.length - 1;

        return AndroidHelpers.getIntValue(agentPrices[level]);
    }

    
    public int agentMoney1(String agentName)
    {
    	return getPriceForAgent(agentName);
    }
    
    public static int agentMoney2(String agentName)
    {
    	HashMap<String, Object> data = agentData(agentName);
       	int agentPrice2 = AndroidHelpers.getIntValue(data.get("money2"));
    	
       	return agentPrice2;
    }
    
    public static HashMap<String, Object> agentEffects(String agentName)
    {
    	HashMap<String, Object> data = agentData(agentName);
       	HashMap<String, Object> agentEffects = (HashMap<String, Object>)data.get("effects");
       	
       	return agentEffects;
    }
    

    
 
    /**
     * Reads the list through StaticInfo.checkFile on every call and returns the first entry with a
     * matching name, or a new empty map.
     */
    public static HashMap<String, Object> expeditionData(String expName)
    {
    	ArrayList<Object> expeds = StaticInfo.instance().checkFile("config/expeditions.plist", 0L);
        HashMap<String, Object> data = new HashMap<String, Object>();

        Iterator<Object> iter = expeds.iterator();
        while (iter.hasNext())
        {
        	data = (HashMap<String, Object>)iter.next();
            String exp = String.valueOf(data.get("name"));
            if (exp.equals(expName))
            {
            	return data;
            }
        }
        return new HashMap<String, Object>();
    }
    
    public static int maxTime(String expName)
    {
    	HashMap<String, Object> data = expeditionData(expName);
    	HashMap<String, Object> duration = (HashMap<String, Object>)data.get("duration");
    	
    	int maxTime = AndroidHelpers.getIntValue(duration.get("max"));
    	
    	return maxTime;
    }
    
    public static int minTime(String expName)
    {
    	HashMap<String, Object> data = expeditionData(expName);
    	HashMap<String, Object> duration = (HashMap<String, Object>)data.get("duration");
    	
    	int minTime = AndroidHelpers.getIntValue(duration.get("min"));
    	
    	return minTime;
    }
    
    public static int expeditionIndex(String expName)
    {
    	ArrayList<Object> expeds = StaticInfo.instance().getExpeditions();
        HashMap<String, Object> data = new HashMap<String, Object>();
        int i = -1;

        Iterator<Object> iter = expeds.iterator();
        while (iter.hasNext())
        {
        	i++;
        	data = (HashMap<String, Object>)iter.next();
            String exp = String.valueOf(data.get("name"));
            if (exp.equals(expName))
            {
            	break;
            }
        }
        
        return i;
    }
    
    public static int maxAgents(String expName)
    {
    	HashMap<String, Object> data = expeditionData(expName);
    	return AndroidHelpers.getIntValue(data.get("max_agents"));
    }
    
    public static int priceSkip(String expName)
    {
    	HashMap<String, Object> data = expeditionData(expName);
    	return AndroidHelpers.getIntValue(data.get("price_skip"));
    }

    public static ArrayList<String> extraProfit(String expName)
    {
        HashMap<String, Object> data = expeditionData(expName);
        return (ArrayList<String>)data.get("extra_profit");
    }

    public static ArrayList<Float> randomEventsTimes()
    {
        HashMap<String, Object> expeditionCenter = StaticInfo.instance().getExpeditionCenter();
        ArrayList<Float> times = (ArrayList<Float>)expeditionCenter.get("randomEventTimes");

        return times;
    }

    public int limitDailyCount()
    {
        return getLimit("dailyCount");
    }

    public int limitExpeditionsAtOnce()
    {
        return getLimit("expeditionsAtOnce");
    }

    public int limitMaxTourists()
    {
        return getLimit("maxTourists");
    }

    /**
     * Picks the limits entry at the expedition center upgrade counter and falls back to entry 0
     * when that index is out of range. With three entries, counter 2 reads limits[2] and counter 3
     * reads limits[0].
     */
    public int getLimit(String limitName)
    {
        int ret;

        HashMap<String, Object> expeditionCenter = StaticInfo.instance().getExpeditionCenter();
        ArrayList<Object> limits = (ArrayList<Object>)expeditionCenter.get("limits");

        HashMap<String, Object> defaultLevel = (HashMap<String, Object>)limits.get(0);
        int unit = (int)AchievementsLogic.sharedLogic().valueForCounter("expedition_center_upgrade_level");

        HashMap<String, Object> level;
        if(unit >= 0 && unit < limits.size())
            level = (HashMap<String, Object>)limits.get(unit);
        else
            level = defaultLevel;

        ret = AndroidHelpers.getIntValue(level.get(limitName));

        return ret;
    }

    public void centerUpgraded(int level) {}

    public HashMap<String, Object> loot()
    {
    	return mLoots;
    }

    /**
     * Rolls at most once per cooldown of duration seconds since mWeaponOfferTime. nextInt(100)
     * yields 0 to 99, so chance 30 shows the window on 30 of 100 outcomes. The time is stamped
     * whether or not the window shows, so the cooldown restarts after every roll.
     */
    public void showOffer(String expName)
    {
        if(enableOffer(expName) && checkOfferResources(expName))
        {
            HashMap<String, Object> offer = (HashMap<String, Object>)expeditionData(expName).get("context_inapp");

            float duration = AndroidHelpers.getFloatValue(offer.get("duration"));
            int chance = AndroidHelpers.getIntValue(offer.get("chance"));

            Random r = new Random();

            long currentTime = System.currentTimeMillis();
            if((mWeaponOfferTime + (long)(duration * 1000.0)) < currentTime)
            {
                int offerChance = r.nextInt(100);
                if(offerChance < chance)
                {
                    ExpeditionOfferWindow.show(expName);
                    mWeaponOfferTime = currentTime;
                }
                else
                    mWeaponOfferTime = currentTime;
            }
        }
    }

    public boolean enableOffer(String expName)
    {
        return expeditionData(expName).containsKey("context_inapp");
    }

    /**
     * True only when the offer exists and the player holds none of its listed resources; holding
     * any one of them makes it false.
     */
    public boolean checkOfferResources(String expName)
    {
        if(enableOffer(expName))
        {
            HashMap<String, Object> expData = expeditionData(expName);
            HashMap<String, Object> offer = (HashMap<String, Object>)expData.get("context_inapp");
            ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>)offer.get("resources");
            for (HashMap<String, Object> res : resources)
            {
                String type = (String) res.get("name");
                if (ServiceLocator.getProfileState().getResourceManager().resourceCount(type) > 0) return false;
            }
            return true;
        }
        else
            return false;
    }
}
