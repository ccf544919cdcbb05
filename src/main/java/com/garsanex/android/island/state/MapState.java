/*
 * Holds a map's staff and energy pools and the water chest's appear and remove times, and
 * round-trips all six values through a string-keyed dictionary. Chest times are whole seconds from
 * TimeSource. The intervals added to them come from the "waterChest" config entry, whose "times"
 * list is indexed by the current map index. Loading and generating a new schedule both pass
 * through fixChestTime, so an already expired schedule is rolled forward. Energy changes also
 * update an achievement counter and the de-buff alert flag in the profile's buffs manager.
 */
package com.garsanex.android.island.state;

import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.BuffsManager;
import com.garsanex.android.island.services.MapStateService;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class MapState implements MapStateService {
	private int _totalStaff;
	private int _usedStaff;
	private int _totalEnergy;
	private int _usedEnergy;
	
	private int _nextChestAddTime;
	private int _nextChestRemoveTime;


	
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> dictionary()
	{
		HashMap<String,Object> dict = new HashMap<String ,Object>();
		
		dict.put("energy", _totalEnergy);
		dict.put("usedEnergy", _usedEnergy);
		dict.put("staff", _totalStaff);
		dict.put("usedStaff", _usedStaff);
		dict.put("nextChestAddTime", _nextChestAddTime);
		dict.put("nextChestRemoveTime", _nextChestRemoveTime);

		return dict;
	}

	/**
	 * Each of the six keys must be present with an Integer value, since each is unboxed directly.
	 */
	@SuppressWarnings("unchecked")
	public void loadFromDictionary(HashMap<String, Object> dict)
	{
		_totalEnergy = (Integer)dict.get("energy");
		_usedEnergy = (Integer)dict.get("usedEnergy");
		_totalStaff = (Integer)dict.get("staff");
		_usedStaff = (Integer)dict.get("usedStaff");
		_nextChestAddTime = (Integer)dict.get("nextChestAddTime");
		_nextChestRemoveTime = (Integer)dict.get("nextChestRemoveTime");

		fixChestTime();
	}

	public int nextChestAddTime()
	{
		return _nextChestAddTime;
	}

	public int nextChestRemoveTime()
	{
		return _nextChestRemoveTime;
	}

	@SuppressWarnings("unchecked")
	private int randomChestAddTime()
	{
		return (Integer) (((ArrayList<HashMap<String, Object>>)((HashMap<String, Object>)ServiceLocator.getGlobalConfig().get("waterChest")).get("times")).get(ServiceLocator.getGameService().getCurrentMapIndex())).get("nextChestAddTime");
	}

	@SuppressWarnings("unchecked")
	private int randomChestRemoveTime()
	{

		return (Integer)(((ArrayList<HashMap<String, Object>>)((HashMap<String, Object>)ServiceLocator.getGlobalConfig().get("waterChest")).get("times")).get(ServiceLocator.getGameService().getCurrentMapIndex())).get("nextChestRemoveTime");
	}

	/**
	 * The new chest appears one configured add interval from now and is removed one remove
	 * interval after that.
	 */
	public void generateNewChestTime()
	{
		_nextChestAddTime = ((int)TimeSource.timeStatic()) + randomChestAddTime();
		_nextChestRemoveTime = _nextChestAddTime + randomChestRemoveTime();
		fixChestTime();
	}

	/**
	 * Makes the chest present from now until the configured remove interval has passed.
	 */
	public void generateNewChestRemoveTime()
	{
		_nextChestAddTime = (int)TimeSource.timeStatic();
		_nextChestRemoveTime = _nextChestAddTime + randomChestRemoveTime();
	}

	public void setChestTimes(int nextChestAddTime, int nextChestRemoveTime)
	{
		_nextChestAddTime = nextChestAddTime;
		_nextChestRemoveTime = nextChestRemoveTime;
	}
	
	/*
	 * Checks if chest times are ok and regenerate them if something is wrong
	 * E.g. if user exit game few hours in chest remove state 
	 * or remove time is already in past
	 */
	public void fixChestTime()
	{
		int currTime = (int)TimeSource.timeStatic();
		// A zero time means no schedule was stored, so a fresh one is built from now.
		if(_nextChestAddTime == 0 || _nextChestRemoveTime == 0)
		{
			_nextChestAddTime = currTime + randomChestAddTime();
			_nextChestRemoveTime = _nextChestAddTime + randomChestRemoveTime();
		}
		else if(_nextChestRemoveTime < currTime) // regenerate data
		{
			// Each pass moves the schedule forward one appear-and-remove cycle until the removal
			// lies ahead. Example: add 100, remove 150, now 1000, add interval 200, remove
			// interval 50. Removal goes to 150, 400, 650, 900, each followed by a new add of 350,
			// 600, 850, 1100. Removal 1150 then ends the loop.
			while(_nextChestRemoveTime < currTime)
			{
				_nextChestRemoveTime = _nextChestAddTime + randomChestRemoveTime();
				if(_nextChestRemoveTime < currTime)
				{
					_nextChestAddTime = _nextChestRemoveTime + randomChestAddTime();
				}
			}
		}
	}

	public void resetChestTime()
	{
		// The chest appears five seconds from now.
		_nextChestAddTime = ((int)TimeSource.timeStatic()) + 5;
		_nextChestRemoveTime = _nextChestAddTime + randomChestRemoveTime();
	}

	public int getTotalStaff() {
		return _totalStaff;
	}

	public int getUsedStaff() {
		return _usedStaff;
	}

	/**
	 * count is a signed change to free staff. Example: total 10, used 8, count -3 gives 2 - 3 =
	 * -1, so the result is false.
	 */
	public boolean canApplyStaff(int count)
	{
		int sum = _totalStaff - _usedStaff;
		sum += count;
		return !(sum < 0);
	}

	public void applyTotalStaff(int count)
	{
		_totalStaff += count;
	}

	/**
	 * Subtracts count, so a negative count raises the used amount: applyUsedStaff(-3) adds 3.
	 */
	public void applyUsedStaff(int count)
	{
		_usedStaff -= count;
	}

	public int getTotalEnergy() {
		return _totalEnergy;
	}

	public int getUsedEnergy() {
		return _usedEnergy;
	}

	public boolean canApplyEnergy(int count)
	{
		// Same signed check as canApplyStaff, applied to energy.
		int sum = _totalEnergy - _usedEnergy;
		sum += count;
		return !(sum < 0);
	}

	public void applyTotalEnergy(int count)
	{
		int prevEnergy = _totalEnergy;
		_totalEnergy += count;
		
		AchievementsLogic.sharedLogic().setValue(_totalEnergy, "count_total_energy");

		BuffsManager buffsManager = ServiceLocator.getProfileState().getBuffsManager();

		// Turns the alert on only when this change pushed the total below the used amount.
		// Example: total 10, used 8, count -3 gives total 7, with 8 < 10 and 8 > 7.
		if (( _usedEnergy < prevEnergy ) && (_usedEnergy > _totalEnergy)) {
			buffsManager.setDeBuffAlertOn(true);
		}
		// The alert is cleared whenever the energy de-buff is not enabled, even if it was set just
		// above.
		if (!buffsManager.isDeBuffEnergyEnable() && buffsManager.isDeBuffAlertOn()) {
			buffsManager.setDeBuffAlertOn(false);
		}
	}

	public void applyUsedEnergy(int count)
	{
		// Subtracts count, so a negative count raises the used energy.
		_usedEnergy -= count;
	}

}
