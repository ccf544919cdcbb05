/*
 * Tracks achievement unlocks and named numeric counters for the island game, using a two-tier
 * achievement config: tier 0 holds the main groups and tier 1 the extra ones. Counter writes go
 * through updateCounter, which looks up the achievement ids indexed under that counter, checks
 * each one's target value and restrictions, and records new unlocks in unlockedByGroup. It mirrors
 * those unlocks to Google Play Games and the listener. Handlers on the event bus rebuild derived
 * counters, such as building, region, event and holiday totals, after game updates. saveState and
 * restoreState round-trip the unlocked sets, the counters and the configChanged flag.
 */
package com.garsanex.android.island;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterStore;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.gameservices.GameServicesHelper;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.condition.ConditionGroup;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckedFileStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AchievementManager
{
	/**
	 * Built eagerly when the class initializes, so the config read and the event-bus registration
	 * in the constructor run on first use of the class.
	 */
	private static AchievementManager instance = new AchievementManager();
	/**
	 * The same store object is locked in saveState while its map is copied.
	 */
	private final CounterStore counters;
	private AchievementListener listener;
	/**
	 * Once true, processAchievementId stops remapping legacy ids. restoreState sets it after any
	 * achievements payload it recognizes, so the remapping applies to one load of an old save and
	 * is then persisted as done.
	 */
	private boolean configChanged;

	/**
	 * Totals fixed in the constructor. Extra items in groups whose name contains
	 * "birthday_completed" are left out of extraCount, and so are extra items flagged not_show,
	 * but only in groups that have a counter.
	 */
	private int mainCount = 0;
	private int extraCount = 0;

	/**
	 * Tier index (0 main, 1 extra) that addUnlocked uses to choose the target set once both sets
	 * exist; it is rewritten by selectActiveGroup before each use.
	 */
	private int activeGroup = 0;
	/**
	 * Group name to its number of items, filled in the constructor from every group of both tiers.
	 */
	private HashMap<String, Integer> groupSizes = new HashMap<String, Integer>();

	/**
	 * Хранит разлоченные достижения по группам: 0 — первый уровень, 1 — второй уровень.
	 * <p/>
	 * Группа выбирается в методе selectActiveGroup
	 * @see #selectActiveGroup
	 */
	ArrayList<Set<String>> unlockedByGroup = new ArrayList<Set<String>>();
	/**
	 * Play Games achievement id to the internal achievement id that carries it. When two internal
	 * ids share a Play Games id, the one generated later in the constructor wins.
	 */
	private HashMap<String, GpsEntry> gpsEntries = new HashMap<String, GpsEntry>();

	/**
	 * Links a Play Games id back to an internal id. The incremental flag starts false and is set
	 * only by applyRemoteAchievements, so step updates are sent only after a remote load has
	 * reported the achievement as incremental.
	 */
	private class GpsEntry
	{
		public String achievementName;
		public boolean incremental;

		public GpsEntry(String name)
		{
			achievementName = name;
		}
	}

	public static AchievementManager getInstance()
	{
		return instance;
	}

	private EventListener gameUpdateListener;
	private EventListener mapLoadedListener;

	public void setListener(AchievementListener listener)
	{
		this.listener = listener;
	}

	public int getGroupSize(String groupName)
	{
		// Unboxing the map value means an unknown group name throws NullPointerException instead
		// of returning 0.
		return groupSizes.get(groupName);
	}

	/**
	 * Setup must run in this order: the groups list is filled before getAllAchievementIds and
	 * getAchievementInfo are called, because both read from it to build the Play Games map.
	 */
	public AchievementManager()
	{
		counters = new CounterStore();
		// The config stream's checksum is verified before its contents are read into
		// achievementConfig, whose top level is one list of group maps per tier.
		CheckedFileStream stream = new CheckedFileStream("config/achievements.plist", 0);
		stream.verifyChecksum(2309202207L);
		achievementConfig = org.cocos2d.utils.g.b(stream.getStream());

		groups = new ArrayList<ArrayList<HashMap<String, Object>>>();
		achievementsByCounter = new LinkedHashMap<String, LinkedHashSet<String>>();
		mainGroups = new ArrayList<HashMap<String, Object>>();
		extraGroups = new ArrayList<HashMap<String, Object>>();

		String counterName = new String();
		for (int i = 0; i < achievementConfig.size(); i++)
		{
			for (int j = 0; j < ((ArrayList<?>)achievementConfig.get(i)).size(); j++)
			{
				// Each group map carries a "group" name, an "items" list of per-level maps, and an
				// optional "counter" name.
				HashMap<String, Object> group = ((ArrayList<HashMap<String, Object>>)achievementConfig.get(i)).get(j);
				String groupName = (String)group.get("group");
				groupSizes.put(groupName, ((ArrayList<HashMap<String, Object>>)group.get("items")).size());

				// Only the first top-level list forms the main tier; every later list is added to
				// the extra tier.
				if (i == 0)
				{
					mainGroups.add(group);
				}
				else
				{
					extraGroups.add(group);
				}

				// A "counter" value that is not a String fails the cast and is treated like a
				// missing counter.
				try
				{
					counterName = (String)group.get("counter");
				}
				catch (Exception e)
				{
					counterName = null;
				}
				// Groups without a counter still count toward the totals, but they are not
				// indexed, so updateCounter never reaches them; they are unlocked only through the
				// direct unlock paths.
				if (counterName == null)
				{
					if (i == 0)
					{
						mainCount += ((ArrayList<Object>)group.get("items")).size();
					}
					else
					{
						if (!groupName.contains("birthday_completed"))
							extraCount += ((ArrayList<Object>)group.get("items")).size();
					}
					continue;
				}
				// Several groups can share one counter; their ids pile up in one ordered set, so
				// updateCounter checks them in config order.
				LinkedHashSet<String> groupsForCounter = achievementsByCounter.get(counterName);
				if (groupsForCounter == null)
				{
					groupsForCounter = new LinkedHashSet<String>(3);
					achievementsByCounter.put(counterName, groupsForCounter);
				}
				for (int x = 0; x < ((ArrayList<HashMap<String, Object>>)group.get("items")).size(); x++)
				{
					boolean notShow = CommonUtils.toBoolean((((ArrayList<HashMap<String, Object>>)group.get("items"))).get(x).get("not_show"));

					if (i == 0)
					{
						mainCount++;
					}
					else
					{
						if ((!groupName.contains("birthday_completed")) && (!notShow))
						{
							extraCount++;
						}
					}

					// Id scheme: a one-item group contributes its name unchanged. For a "_part2"
					// group the level goes before the suffix: "harbor_part2" with two items gives
					// "harbor1_part2" and "harbor2_part2". Any other group gets the level
					// appended: "fish" gives "fish1", "fish2".
					if ((groupSizes.get(groupName) == 1) && ((!groupName.equals("vd_pairs_married1")) || (!groupName.equals("bonus_bank1")) || (!groupName.equals("complete_event1"))))
					{
						groupsForCounter.add(groupName);
					}
					else if (groupName.contains("_part2"))
					{
						String temp = groupName.substring(0, groupName.length() - 6) + (x + 1) + "_part2";
						groupsForCounter.add(temp);
					}
					else
					{
						String temp = groupName + (x + 1);
						groupsForCounter.add(temp);
					}
				}
			}
		}

		if (!groups.isEmpty()) groups.clear();

		// From here on groups has exactly two entries, main at index 0 and extra at index 1, and
		// the methods below index into it by those positions.
		groups.add(mainGroups);
		groups.add(extraGroups);

		// Only ids whose item defines a gpsId are entered into gpsEntries.
		ArrayList<ArrayList<String>> allGames = getAllAchievementIds();

		for (int j = 0; j < allGames.size(); j++)
		{
			for (String name : allGames.get(j))
			{
				AchievementInfo info = this.getAchievementInfo(name);
				if (info.gpsId != null)
				{
					gpsEntries.put(info.gpsId, new GpsEntry(name));
				}
			}
		}

		// Order matters here. Building and region counts are refreshed first, then every indexed
		// counter is re-evaluated against them. The event, birthday and holiday passes run last;
		// their setCounter calls re-evaluate their own counters.
		gameUpdateListener = new EventListener("NotifyGameUpdated")
		{
			@Override
			public void onEvent(Object sender, final Object data)
			{
				updateBuildingCounters();
				updateAllCounters();
				updateEventCounters();
				updateBirthdayAchievements();
				updateXmasCounters();
			}
		};

		EventBus.getInstance().addListener(gameUpdateListener);

		mapLoadedListener = new EventListener("NotifyMapLoaded")
		{
			@Override
			public void onEvent(Object sender, Object data)
			{
				// (slot + 1) % 2 == 1 holds for even slots: slot 0 gives 1 and passes, slot 1
				// gives 0 and fails. The shared gameUpdated flag is cleared so region counts are
				// rebuilt once per game update.
				int slot = CommonUtils.toInt(data);
				if (((slot + 1) % 2) == 1 && IslandGameController.gameUpdated)
				{
					updateRegionCounters();
					IslandGameController.gameUpdated = false;
				}
			}
		};
	}

	/**
	 * Clears progress only; the config, the counter index, the Play Games map and configChanged
	 * stay as they are.
	 */
	public void reset()
	{
		counters.clear();
		unlockedByGroup.clear();
	}

	/**
	 * Sets activeGroup to 1 if the id contains the name of any extra group, for example
	 * "xmas_send_presents2" when an extra group is named "xmas_send_presents"; otherwise sets it
	 * to 0. With no extra groups, activeGroup keeps its previous value.
	 */
	public void selectActiveGroup(String name)
	{
		String groupName;

		for (int i = 0; i < groups.get(1).size(); i++)
		{
			groupName = String.valueOf((groups.get(1).get(i)).get("group"));

			if (groupName != null) if (name.contains(groupName))
			{
				this.activeGroup = 1;
				break;
			}
			else
			{
				this.activeGroup = 0;
			}
		}

	}

	/**
	 * The outer list is copied, but it holds the same live Set objects, so later unlocks can show
	 * up in a map that was already returned. Counters are copied while the store is locked.
	 */
	public HashMap<String, Object> saveState()
	{
		HashMap<String, Object> res = new HashMap<String, Object>();
		ArrayList<Set<String>> achievements = new ArrayList<Set<String>>(this.unlockedByGroup);
		HashMap<String, Object> counters;

		synchronized (this.counters)
		{
			counters = new HashMap<String, Object>(this.counters.getCounters());
		}

		res.put("achievements", achievements);
		res.put("counters", counters);
		res.put("_configChanged", configChanged);

		return res;
	}

	/**
	 * For saves written before configChanged was set, some ids are shifted up one level; for
	 * example "tg_send_presents1" becomes "tg_send_presents2". Null, empty and "null" ids are
	 * dropped; "null" is what String.valueOf produces for a null list element in restoreState.
	 */
	private void processAchievementId(String id)
	{
		if (!configChanged)
		{
			if (id == null || id.equals("") || id.equals("null"))
			{
			}
			else if (id.equals("tg_send_presents"))
			{
				addUnlocked("tg_send_presents1");
			}
			else if (id.equals("tg_send_presents1"))
			{
				addUnlocked("tg_send_presents2");
			}
			else if (id.equals("tg_send_presents2"))
			{
				addUnlocked("tg_send_presents3");
			}
			else if (id.equals("xmas_send_presents"))
			{
				addUnlocked("xmas_send_presents1");
			}
			else
			{
				addUnlocked(id);
			}
		}
		else
		{
			if (id == null || id.equals("") || id.equals("null"))
			{
			}
			else
			{
				addUnlocked(id);
			}
		}

	}

	@SuppressWarnings("unchecked")
	public void restoreState(HashMap<String, Object> data)
	{
		if (data == null)
		{
			return;
		}

		Object achievements = data.get("achievements");

		configChanged = CommonUtils.toBoolean(data.get("_configChanged"));

		if (achievements instanceof HashSet<?>)
		{
			Set<String> set = (Set<String>) achievements;
			for (String item : set)
			{
				processAchievementId(item);
			}
			configChanged = true;
		}
		else if (achievements instanceof ArrayList<?>)
		{

			ArrayList<?> arrayList = (ArrayList<?>)achievements;

			for (int i = 0; i < arrayList.size(); i++)
			{
				if (arrayList.size() > 0 && arrayList.get(0) instanceof String) processAchievementId(String.valueOf(arrayList.get(i)));
				else if (arrayList.size() > 0 && arrayList.get(0) instanceof Set<?>)
				{
					Set<String> set = (Set<String>) arrayList.get(i);
					for (String item : set)
					{
						processAchievementId(item);
					}
				}
				else if (arrayList.size() > 0 && arrayList.get(0) instanceof ArrayList<?>)
				{
					ArrayList<String> list = (ArrayList<String>)arrayList.get(i);

					for (String item : list)
					{
						processAchievementId(item);
					}
				}
			}

			configChanged = true;
		}

		HashMap<String, Object> savedCounters = (HashMap<String, Object>)data.get("counters");

		// The saved counters replace the store's contents before anything is re-evaluated.
		// Counters the store then reports as pending are run through updateCounter, and
		// count_now_solarplant is always re-evaluated as well.
		counters.setCounters(savedCounters);

		HashMap<String, Object> pendingCounters = counters.takePendingCounters();
		if (pendingCounters != null)
		{
			for (Map.Entry<String, Object> entry : pendingCounters.entrySet())
			{
				String name = entry.getKey();
				updateCounter(name);
			}
		}
		updateCounter("count_now_solarplant");
	}

	/**
	 * Records the id locally first, so a repeat call does nothing. The Play Games unlock is sent
	 * only while signed in, and the listener receives the info looked up from the config.
	 */
	public void unlock(final String counter)
	{
		if (!isUnlocked(counter))
		{
			addUnlocked(counter);
			AchievementInfo info = getAchievementInfo(counter);
			GameServicesHelper gc = ServiceLocator.getGameController().getRequestQueue();
			if (gc != null && gc.isSignedIn())
			{
				com.google.android.gms.games.GamesClient games = gc.getGamesClient();
				if (info.gpsId != null)
				{
					games.unlockAchievement(info.gpsId);
				}
			}
			if (listener != null)
			{
				listener.onAchievementUnlocked(counter, info);
			}
		}
	}

	/**
	 * Calls addUnlocked once for each tier set that lacks the id; addUnlocked then picks the set
	 * through activeGroup. With no sets yet, the loop does not run and nothing is added.
	 */
	public void ensureUnlocked(String counter)
	{
		for (int i = 0; i < unlockedByGroup.size(); i++)
		{
			if (!unlockedByGroup.get(i).contains(counter))
				addUnlocked(counter);
		}

	}

	/**
	 * Matches an id to its group when the id contains the group name and is at most two characters
	 * longer, or, for "_part2" ids, when the stems agree. The level is the digit just before
	 * "_part2", or the last character otherwise, minus one. Example: "fish3" against group "fish"
	 * gives items index 2 and level 3. Every matching group merges its keys into the same map,
	 * later ones overwriting earlier ones. An id with no match yields an info whose fields are all
	 * defaults.
	 */
	public AchievementInfo getAchievementInfo(String counter)
	{
		HashMap<String, Object> data = new HashMap<String, Object>();

		for (int i = 0; i < groups.size(); i++)
		{
			for (int j = 0; j < groups.get(i).size(); j++)
			{
				String group = (String)(groups.get(i)).get(j).get("group");
				// Example: "harbor2_part2" (13 chars) minus 7 gives "harbor"; group "harbor_part2"
				// minus 6 also gives "harbor", so they match.
				boolean isSecondCondition = counter.contains("_part2") && (counter.length() > 7) && (group.length() > 7) ? counter.substring(0, counter.length() - 7).equals(group.substring(0, group.length() - 6)) : false;
				if ((counter.contains(group)) && (counter.length() - group.length() <= 2) || isSecondCondition)
				{
					String groupCounter = (String)(groups.get(i)).get(j).get("counter");
					if (i == 1)
						data.put("not_count", true);
					int level = 0;
					if (((ArrayList)(groups.get(i)).get(j).get("items")).size() == 1)
						level = 0;
					else if (counter.contains("_part2"))
						level = CommonUtils.toInt((Object) counter.substring(counter.length() - 7, counter.length() - 6)) - 1;
					else
						level = CommonUtils.toInt((Object) counter.substring(counter.length() - 1)) - 1;

					data.put("group", group);
					data.put("counter", groupCounter);
					data.put("level", level + 1);
					HashMap<String, Object> item = (((ArrayList<HashMap<String, Object>>)(groups.get(i)).get(j).get("items"))).get(level);
					Set<String> keys = item.keySet();
					for (String k : keys)
					{
						data.put(k, item.get(k));
					}
				}
			}
		}
		return AchievementInfo.fromMap(data);
	}

	/**
	 * Looks through both tier sets; more than two sets are treated as nothing unlocked.
	 */
	public boolean isUnlocked(String counter)
	{
		switch (unlockedByGroup.size())
		{
		case 0:
			return false;
		case 1:
			return unlockedByGroup.get(0).contains(counter);
		case 2:

			return (unlockedByGroup.get(0).contains(counter)) ? true : unlockedByGroup.get(1).contains(counter);
		default:
			return false;

		}

	}

	private void addUnlocked(String counter)
	{
		// This new set is used only when a tier set has to be created; otherwise the id is added
		// to an existing set.
		Set<String> set = new HashSet<String>();
		selectActiveGroup(counter);
		// While fewer than two sets exist, the first unlock creates set 0 and the first extra
		// unlock creates set 1; an extra id unlocked before any main one gets an empty set 0 first.
		if (unlockedByGroup.size() == 0 && activeGroup == 1)
		{
			unlockedByGroup.add(new HashSet<String>());
		}
		// While exactly one set exists and the id is a main one, the id goes into set 0.
		if (unlockedByGroup.size() < 2)
		{
			set.add(counter);

			if (unlockedByGroup.size() == 0 || (unlockedByGroup.size() == 1 && activeGroup == 1))
			{
				unlockedByGroup.add(set);
			}

			else
				switch (unlockedByGroup.size())
				{
				case 1:
					unlockedByGroup.get(0).add(counter);
					break;
				case 2:
					unlockedByGroup.get(1).add(counter);
				    break;
				}
		}
		else
		{
			unlockedByGroup.get(this.activeGroup).add(counter);
		}
	}

	/**
	 * Every restriction key must load a ConditionGroup that is currently met; an item with no
	 * restrictions passes.
	 */
	private boolean areRestrictionsMet(String counter)
	{
		AchievementInfo info = getAchievementInfo(counter);
		if (info.restrictions != null)
		{
			for (String key : info.restrictions)
			{
				ConditionGroup group = ConditionGroup.loadByKey(key);
				if (!group.isMet())
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Runs in two passes. The first pass collects the locked ids this counter value has reached
	 * and, for those not reached, sends progress steps to Play Games. The second pass unlocks the
	 * reached ids, syncs them and records them; listener callbacks for all of them come only after
	 * every unlock is recorded. onCounterChanged fires on every call, even for counters with no
	 * achievements.
	 */
	public void updateCounter(String name)
	{
		long value = counters.get(name);
		HashSet<String> achievs = achievementsByCounter.get(name);
		if (achievs != null)
		{
			ArrayList<String> besidesCounters = null;
			for (String achievName : achievs)
			{
				// Ids whose config sets has_newer_achievement are never evaluated here.
				if (!this.isUnlocked(achievName) && !this.hasNewerAchievement(achievName))
				{
					AchievementInfo info = getAchievementInfo(achievName);
					long targetValue = CommonUtils.toLong(info.value);
					// With equal set, only an exact hit counts. Otherwise, reaching the target is
					// enough: value 12 against target 10 unlocks without equal, but not with it.
					boolean achieved = CommonUtils.toBoolean(info.equal) ? value == targetValue : value >= targetValue;
					if (achieved && areRestrictionsMet(achievName))
					{
						if (besidesCounters == null)
						{
							besidesCounters = new ArrayList<String>(10);
						}
						besidesCounters.add(achievName);
					}
					else
					{
						if (ServiceLocator.getGameController() != null)
						{
							GameServicesHelper gc = ServiceLocator.getGameController().getRequestQueue();
							if (gc != null && gc.isSignedIn())
							{
								String gpsId = info.gpsId;
								if (gpsId != null)
								{
									GpsEntry entry = gpsEntries.get(gpsId);
									if (entry != null)
									{
										// Steps are sent only for entries a remote load has marked
										// incremental. The long counter is capped at
										// Integer.MAX_VALUE, and values of zero or less are logged
										// instead of sent.
										if (entry.incremental)
										{
											int newValue = 0;
											if (value > Integer.MAX_VALUE)
											{
												newValue = Integer.MAX_VALUE;
											}
											else
											{
												newValue = (int)value;
											}

											Log.w("AchievementsLogic", "set " + achievName + " gps = " + gpsId + " value" + String.valueOf(newValue));

											if (newValue > 0)gc.getGamesClient().setAchievementSteps(gpsId, newValue);
											else
												Log.w("AchievementsLogic", "try to set value 0 or less; name =  " + achievName + " gps = " + gpsId + " value" + String.valueOf(newValue));

										}
									}
								}
							}
						}
					}
				}
			}

			if (besidesCounters != null)
			{
				ArrayList<String> unlockedAchievements = new ArrayList<String>(10);

				for (String counterValue : besidesCounters)
				{
					// The id is checked again because an earlier id in this loop, or a listener
					// call, may already have unlocked it.
					if (!this.isUnlocked(counterValue))
					{
						AchievementInfo info = getAchievementInfo(counterValue);
						GameServicesHelper gc = ServiceLocator.getGameController().getRequestQueue();
						if (gc != null && gc.isSignedIn())
						{
							com.google.android.gms.games.GamesClient games = gc.getGamesClient();
							String gpsId = info.gpsId;
							if (gpsId != null)
							{
								GpsEntry entry = gpsEntries.get(gpsId);
								if (entry != null)
								{
									// Standard achievements are unlocked on Play Games.
									// Incremental ones are sent the current counter value as
									// steps, capped to the int range.
									if (!entry.incremental)
									{
										Log.w("AchievementsLogic", "unlock " + counterValue + " gps = " + gpsId);
										games.unlockAchievement(gpsId);
									}
									else
									{
										Log.w("AchievementsLogic", "unlock inc achi" + counterValue + " gps = " + gpsId);
										int newValue = 0;
										if (value > Integer.MAX_VALUE)
										{
											newValue = Integer.MAX_VALUE;
										}
										else
										{
											newValue = (int)value;
										}

										gc.getGamesClient().setAchievementSteps(gpsId, newValue);
									}
								}
							}
						}
						Log.w("AchievementsLogic", "unlock " + counterValue);
						this.addUnlocked(counterValue);
						unlockedAchievements.add(counterValue);
					}
				}

				if (listener != null)
				{
					for (String achieved : unlockedAchievements)
					{
						AchievementInfo info = this.getAchievementInfo(achieved);
						listener.onAchievementUnlocked(achieved, info);
					}
				}
			}
		}
		if (listener != null)
		{
			listener.onCounterChanged(name, value);
		}

	}

	/**
	 * Same steps as unlock, but the listener is called without a null check, so a listener must
	 * have been set before this is used.
	 */
	public void unlockImmediate(String counter)
	{
		if (!isUnlocked(counter))
		{
			addUnlocked(counter);
			AchievementInfo info = getAchievementInfo(counter);
			GameServicesHelper gc = ServiceLocator.getGameController().getRequestQueue();
			if (gc != null && gc.isSignedIn())
			{
				com.google.android.gms.games.GamesClient games = gc.getGamesClient();
				if (info.gpsId != null)
				{
					games.unlockAchievement(info.gpsId);
				}
			}

			listener.onAchievementUnlocked(counter, info);
		}
	}

	public boolean hasNewerAchievement(String counter)
	{
		AchievementInfo info = getAchievementInfo(counter);
		return info.hasNewerAchievement;
	}

	/**
	 * Each of these counter writers changes the store first and then re-evaluates only the named
	 * counter.
	 */
	public void increaseCounter(long number, String name)
	{
		counters.add(number, name);
		updateCounter(name);
	}

	public void setCounter(long number, String name)
	{
		counters.set(number, name);
		updateCounter(name);
	}

	/**
	 * Only raises the counter. When number is not greater, nothing is written and no listener is
	 * called.
	 */
	public void setCounterIfGreater(long number, String name)
	{
		long number1 = getCounter(name);
		if (number > number1)
		{
			setCounter(number, name);
		}
	}

	/**
	 * Removes the counter without re-evaluating achievements or calling the listener.
	 */
	public void removeCounter(String name)
	{
		counters.remove(name);
	}

	/**
	 * Writes through the store's setIfGreater, then re-evaluates the counter even if the store did
	 * not change it.
	 */
	public void addToCounter(long number, String name)
	{
		counters.setIfGreater(number, name);
		updateCounter(name);
	}

	public long getCounter(String counter)
	{
		return counters.get(counter);
	}

	/**
	 * These are the same list objects as groups.get(0) and groups.get(1).
	 */
	ArrayList<HashMap<String, Object>> mainGroups;
	ArrayList<HashMap<String, Object>> extraGroups;

	/**
	 * Returns one list per tier of every generated id, in config order, using the constructor's
	 * naming scheme. The working list is reused and cleared for each tier, so each tier is cloned
	 * before it is stored.
	 */
	public ArrayList<ArrayList<String>> getAllAchievementIds()
	{
		ArrayList<ArrayList<String>> allAchievsGroups = new ArrayList<ArrayList<String>>();

		String key = new String();
		ArrayList<String> games = new ArrayList<String>();

		for (int i = 0; i < groups.size(); i++)
		{
			games.clear();

			for (int j = 0; j < groups.get(i).size(); j++)
			{
				key = (String)(groups.get(i).get(j)).get("group");
				int size = ((ArrayList<?>)(groups.get(i).get(j)).get("items")).size();
				for (int k = 0; k < size; k++)
				{
					if ((size == 1) && ((!key.equals("vd_pairs_married1")) || (!key.equals("bonus_bank1")) || (!key.equals("complete_event1"))))
					{
						games.add(key);
					}
					else if (key.contains("_part2"))
					{
						String temp = key.substring(0, key.length() - 6) + (k + 1) + "_part2";
						games.add(temp);
					}
					else
					{
						String temp = key + (k + 1);
						games.add(temp);
					}
				}
			}
			allAchievsGroups.add((ArrayList<String>)games.clone());
		}
		return allAchievsGroups;
	}

	public int getMainCount()
	{
		return mainCount;
	}

	public int getExtraCount() {
		return extraCount;
	}

	/**
	 * Оставляет по одному достижению на группу: первое неразлоченное, а если все разлочены —
	 * последнее из них. Порядок групп сохраняется.
	 */
	private ArrayList<String> filterDuplicateNames(ArrayList<String> creations)
	{
		TreeSet<String> duplicateNames = new TreeSet<String>();
		LinkedHashMap<String, String> achievements = new LinkedHashMap<String, String>();
		// Needs a non-empty list, because the first element is read before the loop.
		selectActiveGroup(creations.get(0));
		for (String id : creations)
		{
			boolean unlocked = isUnlocked(id);
			String name = getAchievementInfo(id).group;
			// Ids that match no group are grouped under their own id.
			if (name == null) name = id;

			// Trace for group fish: fish1 unlocked, fish2 and fish3 locked. fish1 is stored; fish2
			// overwrites it and, being locked, closes the group; fish3 is skipped. The result is
			// fish2. Overwriting a LinkedHashMap key keeps the key's original position.
			if (!duplicateNames.contains(name))
			{
				achievements.put(name, id);

				if (!unlocked)
				{
					duplicateNames.add(name);
				}
			}
		}

		ArrayList<String> result = new ArrayList<String>();

		for (String nameGroup : achievements.values())
		{
			result.add(nameGroup);
		}
		return result;
	}

	/**
	 * Builds main ids with the constructor's naming scheme, drops not_show items, then keeps one
	 * id per group.
	 */
	public ArrayList<String> getMainAchievementIds()
	{
		ArrayList<String> res = new ArrayList<String>();
		AchievementInfo info;

		ArrayList<HashMap<String, Object>> allAchievements = new ArrayList<HashMap<String, Object>>();
		activeGroup = 0;

		for (int i = 0; i < groups.get(0).size(); i++)
		{
			for (int j = 0; j < ((ArrayList<?>)groups.get(0).get(i).get("items")).size(); j++)
			{
				String name = (String) (groups.get(0).get(i)).get("group");
				if (((ArrayList<?>)groups.get(0).get(i).get("items")).size() > 1)
				{
					if (name.contains("_part2"))
					{
						String temp = name.substring(0, name.length() - 6) + (j + 1) + "_part2";
						name = temp;
					}
					else
					{
						name = name + (j + 1);
					}
				}
				info = this.getAchievementInfo(name);
				if (!info.notShow) res.add(name);
			}
		}

		return filterDuplicateNames(res);
	}

	/**
	 * The lookup key always has a level appended, even for one-item groups; getAchievementInfo
	 * still resolves it because the id may be up to two characters longer than the group name. The
	 * id added to the result drops that suffix for one-item groups.
	 */
	public ArrayList<String> getExtraAvailableIds()
	{
		String key = new String();
		ArrayList<String> ids = new ArrayList<String>();
		AchievementInfo info;
		ArrayList<HashMap<String, Object>> allInfo = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < groups.get(1).size(); i++)
		{
			for (int j = 0; j < ((ArrayList<?>)(groups.get(1)).get(i).get("items")).size(); j++)
			{
				key = (String) groups.get(1).get(i).get("group") + (j + 1);
				info = getAchievementInfo(key);

				if (!info.notShow)
				{
					if (((ArrayList<?>)groups.get(1).get(i).get("items")).size() == 1)
					{
						ids.add(info.group);
					}
					else
					{
						ids.add(info.group + (j + 1));
					}
				}
			}
		}

		return filterDuplicateNames(ids) ;
	}

	/**
	 * Removes the id from every tier set.
	 */
	public void removeUnlocked(String str)
	{
		for (Set<String> set : unlockedByGroup) set.remove(str);
	}

	/**
	 * Lists extra ids in config order, checking only set 1, so extra ids recorded in set 0 are not
	 * reported.
	 */
	public ArrayList<String> getExtraUnlockedIds()
	{
		ArrayList<String> creations = new ArrayList<String>();
		for (int i = 0; i < groups.get(1).size(); i++)
		{
			for (int j = 0; j < ((ArrayList<?>)(groups.get(1)).get(i).get("items")).size(); j++)
			{
				String name = (String) groups.get(1).get(i).get("group");
				if (((ArrayList<?>)groups.get(1).get(i).get("items")).size() > 1)
				{
					if (name.contains("_part2"))
					{
						String temp = name.substring(0, name.length() - 6) + (j + 1) + "_part2";
						name = temp;
					}
					else
					{
						name = name + (j + 1);
					}
				}
				if (unlockedByGroup.size()>1 && unlockedByGroup.get(1).contains(name))
				{
					creations.add(name);
				}
			}

		}
		return creations;
	}

	/**
	 * Lists main ids in config order, checking only set 0.
	 */
	public ArrayList<String> getMainUnlockedIds()
	{
		ArrayList<String> creations = new ArrayList<String>();
		for (int i = 0; i < groups.get(0).size(); i++)
		{
			for (int j = 0; j < ((ArrayList<?>)(groups.get(0)).get(i).get("items")).size(); j++)
			{
				String name = (String) groups.get(0).get(i).get("group");
				if (((ArrayList<?>)groups.get(0).get(i).get("items")).size() > 1)
				{
					if (name.contains("_part2"))
					{
						String temp = name.substring(0, name.length() - 6) + (j + 1) + "_part2";
						name = temp;
					}
					else
					{
						name = name + (j + 1);
					}
				}
				if (unlockedByGroup.size()>0 &&unlockedByGroup.get(0).contains(name))
				{
					creations.add(name);
				}
			}

		}
		return creations;
	}

	public String getIconName(String cid)
	{
		// Example: "fish2" gives "fish2.png".
		String fileName = String.format("%s.png", cid);
		return fileName;
	}

	/**
	 * Flat view of one level item merged with its group name, counter name and 1-based level.
	 */
	public static class AchievementInfo
	{
		public int value;
		public String[] restrictions;
		public int moneyReward1;
		public int moneyReward2;
		public int experience;
		public String counter;
		public boolean equal;
		public String format;
		public boolean hideProgress;
		public boolean isNew;
		public int level;
		public boolean hidden;
		public String group;
		public String gpsId;
		public boolean notShow;
		public boolean hasNewerAchievement;

		/**
		 * Copies the restrictions list into an array when present. hidden depends only on whether
		 * the key exists, not on its value.
		 */
		public static AchievementInfo fromMap(HashMap<String, Object> data)
		{
			AchievementInfo info = new AchievementInfo();
			ArrayList<String> restrictions = (ArrayList<String>)data.get("restrictions");
			if (restrictions != null)
			{
				info.restrictions = new String[restrictions.size()];
				restrictions.toArray(info.restrictions);
			}
			info.counter = (String)data.get("counter");
			info.equal = CommonUtils.toBoolean(data.get("equal"));
			info.format = (String)data.get("format");
			info.moneyReward1 = CommonUtils.toInt(data.get("money1"));
			info.moneyReward2 = CommonUtils.toInt(data.get("money2"));
			info.hideProgress = CommonUtils.toBoolean(data.get("hideprogress"));
			info.experience = CommonUtils.toInt(data.get("exp"));
			info.isNew = CommonUtils.toBoolean(data.get("new"));
			info.level = CommonUtils.toInt(data.get("level"));
			info.hidden = data.containsKey("hidden");
			info.value = CommonUtils.toInt(data.get("value"));
			info.group = (String)data.get("group");
			info.gpsId = (String)data.get("gpsId");
			info.notShow = CommonUtils.toBoolean(data.get("not_show"));
			info.hasNewerAchievement = CommonUtils.toBoolean(data.get("has_newer_achievement"));
			return info;
		}
	}

	public interface AchievementListener
	{
		void onCounterChanged(String counter, long value);

		void onAchievementUnlocked(String counter, AchievementInfo info);
	}

	/**
	 * Returns a new set holding the union of all tier sets.
	 */
	public Set<String> getUnlockedSet()
	{
		Set<String> unlocked = new HashSet<String>();

		for (int i = 0; i < unlockedByGroup.size(); i++)
		{

			for (String item : unlockedByGroup.get(i))
				unlocked.add(item);

		}

		return unlocked;
	}

	public HashMap<String, Object> getCounters()
	{
		return counters.getCounters();
	}

	/**
	 * Re-evaluates every indexed counter in the order the counters first appear in the config.
	 */
	public void updateAllCounters()
	{
		for (String counter : achievementsByCounter.keySet())
		{
			this.updateCounter(counter);

		}
	}

	/**
	 * Moves the legacy "birthday_completed" unlock over to "birthday13_cake_completed": the old id
	 * is removed and the new one recorded if it is missing.
	 */
	public void updateBirthdayAchievements()
	{
		if (this.isUnlocked("birthday_completed"))
		{
			this.removeUnlocked("birthday_completed");
			if (!this.isUnlocked("birthday13_cake_completed"))
			{
				this.ensureUnlocked("birthday13_cake_completed");
			}
		}
	}

	/**
	 * Draws an 84x84 icon in three layers: a background, the achievement icon, and a number
	 * overlay. Example: number 3 of total 5 uses achi_back3 and achi_num3. When number equals
	 * total, achi_back7 is used and no number is drawn. A load failure is printed and the bitmap
	 * is returned with whatever layers were already drawn.
	 */
	public Bitmap buildIconBitmap(String iconName, int number, int total, boolean highlighted)
	{

		Bitmap bitmap = Bitmap.createBitmap(84, 84, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Bitmap chunk;

		try
		{
			if (number == total)
			{
				chunk = ServiceLocator.getAssetLoader().loadBitmap("icons84/background/achi_back7.png");
			}
			else
			{
				chunk = ServiceLocator.getAssetLoader().loadBitmap("icons84/background/achi_back" + number + ".png");
			}

			canvas.drawBitmap(chunk, null, new Rect(0, 0, 84, 84), null);
			chunk.recycle();

			Bitmap backBitmap;
			// Only the "achievements" icon has a separate image per number.
			if (iconName.equals("achievements"))
			{
				backBitmap = ServiceLocator.getAssetLoader().loadBitmap("icons84/achi_icon/icon84_" + iconName + number + ".png");
			}
			else
			{
				backBitmap = ServiceLocator.getAssetLoader().loadBitmap("icons84/achi_icon/icon84_" + iconName + ".png");
			}

			canvas.drawBitmap(backBitmap, null, new Rect(0, 0, 84, 84), null);
			backBitmap.recycle();

			if (number < total)
			{
				chunk = ServiceLocator.getAssetLoader().loadBitmap("icons84/number/achi_num" + number + ".png");
				canvas.drawBitmap(chunk, null, new Rect(0, 0, 84, 84), null);
				chunk.recycle();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Buildings whose count_now_ counters are left as they are by updateBuildingCounters.
	 */
	private boolean isExcludedBuilding(String buildingId)
	{
		return buildingId.equals("admin") ||
			buildingId.equals("admin2") ||
			buildingId.equals("pier") ||
			buildingId.equals("hotel_atlass") ||
			buildingId.equals("bridge") ||
			buildingId.equals("pharos") ||
			buildingId.equals("trader") ||
			buildingId.equals("idol");
	}

	public void updateBuildingCounters()
	{
		// Iterates over a copy, because setCounter writes to the store while the loop runs.
		HashMap<String, Object> counters = new HashMap<String, Object>();
		counters.putAll(this.counters.getCounters());

		for (String counter : counters.keySet())
		{
			// For each existing "count_now_X" counter whose X has key-value config, the new value
			// is X's buildings on the map, except those in state 1 or 6, plus entries named X in
			// slot 1's saved building list.
			if (counter.startsWith("count_now_"))
			{
				String name = counter.substring("count_now_".length(), counter.length());
				HashMap<String, String> config = ServiceLocator.getKeyValueStore().get(name);
				if (config != null)
				{
					if (isExcludedBuilding(name))
					{
						continue;
					}
					int count = 0;
					ArrayList<Building> buildings = ServiceLocator.getMapController().getBuildingLayer().getBuildings();
					for (Building building : buildings)
					{
						if (building.getObjectId().equals(name))
						{
							if (building.getState() != 1 && building.getState() != 6)
								count++;
						}
					}

					ArrayList<HashMap<String, Object>> buildItems = getBuildingsList(1);
					if (buildItems != null)
					{
						for (HashMap<String, Object> item : buildItems)
						{
							String itemName = (String)item.get("name");
							if (itemName != null)
								if (name.equals(itemName))
								{
									count++;
								}
						}
					}
					setCounter(count, counter);
				}
			}
		}

		// The admin upgrade level is recorded only when the controller's tick is 0.
		if (ServiceLocator.getGameController().getTick() == 0)
		{
			AchievementManager.getInstance().setCounter(ServiceLocator.getGameController().getPlayerStats().getAdminBuilding().getUpgradeLevel(), "count_admin_upgrade_level");
		}

		updateRegionCounters();

	}

	/**
	 * Zeroes the ten counters count_now_buildings_1_0 through count_now_buildings_2_4, then counts
	 * the saved buildings of slots 0 and 1 by their configured region. Example: a slot 0 building
	 * in region 3 adds 1 to count_now_buildings_1_3. Each zeroing and increment re-evaluates
	 * achievements.
	 */
	private void updateRegionCounters()
	{
		for (int i = 0; i < 2; i++)
		{
			for (int j = 0; j < 5; j++)
			{
				getInstance().setCounter(0, "count_now_buildings_"+String.valueOf(i+1)+"_"+String.valueOf(j));
			}
		}

		for (int i = 0; i < 2; i++)
		{
			ArrayList<HashMap<String, Object>> buildings = getBuildingsList(i);
			if (buildings != null)
			{
				for (HashMap<String, Object> item : buildings)
				{
					String itemName = String.valueOf(item.get("name"));
					// A saved building without a key-value config is skipped.
					if (ServiceLocator.getKeyValueStore().get(itemName) == null)
					{
						continue;
					}
					int region = CommonUtils.toInt(ServiceLocator.getKeyValueStore().get(itemName).get("region"));
					getInstance().increaseCounter(1, "count_now_buildings_"+String.valueOf(i+1)+"_"+String.valueOf(region));
				}
			}
		}
	}

	/**
	 * Returns null when the slot has no saved data.
	 */
	private ArrayList<HashMap<String,Object>> getBuildingsList(int slot)
	{
		HashMap<String,Object> slotData = ServiceLocator.getGameController().getSlotData(slot);
		if (slotData == null)
		{
			return null;
		}

		return (ArrayList<HashMap<String,Object>>)slotData.get("buildings");
	}

	/**
	 * The present-tree gift counters are seeded from the general holiday gift counters only while
	 * they are still zero. The craft-building level is rewritten on every call as builds plus
	 * upgrades.
	 */
	private void updateXmasCounters()
	{
		if (getCounter("count_xmas_present_tree_gifts_sent") == 0)
			setCounter(getCounter("count_xmas_gifts_sent"), "count_xmas_present_tree_gifts_sent");
		if (getCounter("count_xmas_present_tree_gifts_received") == 0)
			setCounter(getCounter("count_xmas_gifts_received"), "count_xmas_present_tree_gifts_received");
		setCounter(getCounter("count_craft_building_builded") + getCounter("count_craft_building_upgrade"), "count_craft_building_level_for_achievement");
	}

	/**
	 * Counts how many of the listed event buildings have a positive total. count_complete_event is
	 * only ever raised, so a lower tally leaves it unchanged.
	 */
	private void updateEventCounters()
	{
		long event_count = 0;

		if(getInstance().getCounter("count_total_hw_roller_coaster")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_tg_building_big_turkey")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_xmas_castle_2")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_VD_castle")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_sp_treasure")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_easter_main_bunny")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_olympic_statue")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_birthday_cake")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_comic_book_store")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_hw_roller_coaster_12")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_tg_building_big_turkey_12")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_xmas_castle_2_12")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_christmas_building")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_christmas_building_13")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_supercup_stadium")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_VD_castle_13")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_VD_hotel_married_14")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_easter_palace")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_spacestation")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_dino_park")>0)
		{
			event_count++;
		}
		if(getInstance().getCounter("count_total_birthday_tigertrampoline")>0)
		{
			event_count++;
		}

		if (event_count> getInstance().getCounter("count_complete_event"))
		{
			getInstance().setCounter(event_count, "count_complete_event");
		}

	}

	public boolean hasCounter(String counterName)
	{
		return counters.getCounters().containsKey(counterName);
	}

	/**
	 * Asks Play Games for a forced reload of the player's achievements. The result arrives
	 * asynchronously and is applied only on status 0, which is success.
	 */
	public void loadRemoteAchievements()
	{
		GameServicesHelper gc = ServiceLocator.getGameController().getRequestQueue();
		if (gc == null || !gc.isSignedIn())
		{
			return;
		}

		gc.getGamesClient().loadAchievements(new com.google.android.gms.games.achievement.OnAchievementsLoadedListener()
		{
			@Override
			public void onAchievementsLoaded(int status, com.google.android.gms.games.achievement.AchievementBuffer achievements)
			{
				if (status == 0)
				{
					applyRemoteAchievements(achievements);
				}
			}
		}, true);
	}

	/**
	 * Reconciles local state with Play Games. Achievements returned by the server are handled
	 * first and crossed off the per-tier id lists. The remaining local ids are then pushed: as
	 * unlocks when unlocked locally, or as steps when an earlier load marked their entry
	 * incremental. The buffer is closed at the end.
	 */
	private void applyRemoteAchievements(com.google.android.gms.games.achievement.AchievementBuffer achievements)
	{

		GameServicesHelper gc = ServiceLocator.getGameController().getRequestQueue();
		if (gc == null || !gc.isSignedIn())
		{
			return;
		}

		com.google.android.gms.games.GamesClient games = gc.getGamesClient();
		ArrayList<ArrayList<String>> allAchievsGroups = getAllAchievementIds();

		for (int i = 0; i < achievements.getCount(); i++)
		{
			com.google.android.gms.games.achievement.Achievement achievement = achievements.get(i);

			String gpsId = achievement.getAchievementId();
			GpsEntry achievementEntry = gpsEntries.get(gpsId);
			if (achievementEntry != null)
			{
				String internalId = achievementEntry.achievementName;

				int remoteState = achievement.getState();

				Log.i("AchievementsLogic: gps achi ", achievement.getName() + " " + achievement.getAchievementId() + " " + remoteState + " " + internalId);

				// State 0 is the unlocked state, so only achievements still locked on the server
				// (revealed or hidden) are reconciled here.
				if (remoteState != 0)
				{
					boolean localUnlocked = isUnlocked(internalId);
					// Type 1 is the incremental achievement type, so this flag tells whether the
					// achievement is incremental, not whether it is unlocked.
					boolean remoteUnlocked = achievement.getType() == 1;

					if (!remoteUnlocked)
					{
						if (localUnlocked)
						{
							Log.i("AchievementsLogic", "unlocking gps achi " + internalId);
							games.unlockAchievement(gpsId);
						}
					}
					else
					{
						int remoteProgress = achievement.getCurrentSteps();
						// For an incremental achievement still locked locally, the local counter
						// is pushed only when it is ahead of the remote steps, and the entry is
						// marked incremental so updateCounter sends later progress. When it is
						// unlocked locally, the steps are set to the total.
						if (!localUnlocked)
						{
							AchievementInfo achi = getAchievementInfo(internalId);
							long achiInfoCounterCount = getCounter(achi.counter);

							if (achiInfoCounterCount > remoteProgress)
							{
								long newValue = achiInfoCounterCount;
								if (newValue > Integer.MAX_VALUE)
								{
									newValue = Integer.MAX_VALUE;
								}
								games.setAchievementSteps(gpsId, (int) newValue);

							}
							achievementEntry.incremental = true;
						}
						else
						{
							games.setAchievementSteps(gpsId, achievement.getTotalSteps());
						}
					}
				}

				// Crosses off the first matching occurrence in either tier list, so the final pass
				// skips ids the server already returned.
				if (allAchievsGroups.get(0).contains(internalId))
				{
					allAchievsGroups.get(0).remove(internalId);
				}
				else if (allAchievsGroups.get(1).contains(internalId))
				{
					allAchievsGroups.get(1).remove(internalId);
				}
			}
			else
			{
				Log.w("AchievementsLogic", "achi " + gpsId + " not found!");
			}
		}

		for (int j = 0; j < allAchievsGroups.size(); j++)
		{
			for (String name : allAchievsGroups.get(j))
			{
				AchievementInfo info = getAchievementInfo(name);
				String gpsId = info.gpsId;
				if (gpsId != null)
				{
					if (isUnlocked(name))
					{
						games.unlockAchievement(gpsId);
						Log.v("AchievementsLogic", "unlock gps achi with id " + name);
					}
					else
					{
						GpsEntry entry = gpsEntries.get(gpsId);
						if (entry != null && entry.incremental)
						{
							int value = (int) getCounter(info.counter);
							if (value > Integer.MAX_VALUE)
							{
								value = Integer.MAX_VALUE;
							}
							games.setAchievementSteps(gpsId, value);
                            Log.v("AchievementsLogic", "set value gps " + value + " for " + name);
						}
					}
				}
			}
		}

		achievements.close();
	}

	// State
	private ArrayList<Object> achievementConfig;
	/**
	 * The outer list always has two entries once the constructor finishes.
	 */
	private ArrayList<ArrayList<HashMap<String, Object>>> groups; // Ссылка на два массива -
	// основная информация и дополнительная, для использования в других функциях

	// Counter index
	private HashMap<String, LinkedHashSet<String>> achievementsByCounter;
}
