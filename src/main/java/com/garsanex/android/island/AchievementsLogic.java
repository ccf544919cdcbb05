/*
 * Tracks achievements for the island game: it loads a plist of common and special achievement
 * groups and maps each counter to the expanded achievement names that counter can unlock. Every
 * counter update through addValue, setValue or maxValue calls checkTriggers, which compares the
 * counter against each level's threshold and restrictions. When one is met, it records the unlock
 * in _data, mirrors it to Google Play Games and notifies the delegate. Saved state round-trips
 * through dictionary and loadFromDictionary. Game-update and map-loaded notifications recompute
 * building and event counters from the map, and syncWithGps reconciles local unlocks with the
 * server's achievement list.
 */
package com.garsanex.android.island;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.Counters;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.gps.GpsHelper;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.restrictions.Restriction;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckFileSum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.cocos2d.utils.PlistParser;

public class AchievementsLogic {

	/**
	 * Receives each newly unlocked achievement with its resolved info, and every counter value
	 * after checkTriggers has processed it.
	 */
	public interface AchievementsDelegate {
		void onAchievement(String name, AchievementInfo info);
		void onCounterChanged(String name, long value);
	}

	/**
	 * Flattened view of one achievement level: group-wide keys such as counter and group are
	 * merged with the per-level item keys by infoForAchievement, then copied into these fields.
	 */
	public static class AchievementInfo {
		public String counter;
		public String format;
		public boolean equal;
		public int money1;
		public int money2;
		public boolean hideprogress;
		public int exp;
		public boolean isnew;
		public int level;
		public boolean hidden;
		public int value;
		public String group;
        public String gpsId; //achi id in GooglePlayServices
        public String[] restrictions;
        public boolean not_show;
        public boolean newer_achi; //has newer achievement

        /**
         * Missing keys yield null strings, and whatever AndroidHelpers returns for a null int or
         * boolean. hidden is true whenever the key exists, regardless of its value. The config key
         * "new" fills isnew, and "has_newer_achievement" fills newer_achi.
         */
        public static AchievementInfo fromHashMap(HashMap<String, Object> hm) {
			AchievementInfo result = new AchievementInfo();

			ArrayList<String> restrictions = (ArrayList<String>) hm.get("restrictions");
			if (restrictions != null) {
				result.restrictions = new String[restrictions.size()];
				restrictions.toArray(result.restrictions);				
			}
			result.counter = (String)hm.get("counter");
			result.equal = AndroidHelpers.getBooleanValue(hm.get("equal"));
			result.format = (String)hm.get("format");
			result.money1 = AndroidHelpers.getIntValue(hm.get("money1"));
			result.money2 = AndroidHelpers.getIntValue(hm.get("money2"));
			result.hideprogress = AndroidHelpers.getBooleanValue(hm.get("hideprogress"));
			result.exp = AndroidHelpers.getIntValue(hm.get("exp"));
			result.isnew = AndroidHelpers.getBooleanValue(hm.get("new"));
			result.level = AndroidHelpers.getIntValue(hm.get("level"));
			result.hidden = hm.containsKey("hidden");
			result.value = AndroidHelpers.getIntValue(hm.get("value"));
			result.group = (String)hm.get("group");
			result.gpsId = (String)hm.get("gpsId");
			result.not_show = AndroidHelpers.getBooleanValue(hm.get("not_show"));
			result.newer_achi = AndroidHelpers.getBooleanValue(hm.get("has_newer_achievement"));
			return result;
		}		
	}

	

    /**
     * Created eagerly when the class loads, so the constructor's config parsing and observer
     * registration happen on first use of AchievementsLogic.
     */
    private static AchievementsLogic instance = new AchievementsLogic();

	public static AchievementsLogic sharedLogic() {

		return instance;
	}

	private final Counters _counters = new Counters();
	private ArrayList<Object> _achievements;
	private ArrayList<ArrayList<HashMap<String, Object>>> _info;
	/**
	 * Counter name to the ordered set of expanded achievement names (for example group plus level
	 * number) that the counter can unlock; filled once in the constructor.
	 */
	private HashMap<String, LinkedHashSet<String>> _triggers;
	private boolean _configChanged;

	ArrayList<Set<String>> _data;
    private NotificationObserver notifyGameUpdateObserver;
    private int mCommonCount = 0; // all simple achi
    private int mSpecialCount = 0;
	ArrayList<HashMap<String, Object>> commonAchi;
	ArrayList<HashMap<String, Object>> specialAchi;
	/**
	 * Group name to its number of levels (size of its items list).
	 */
	private HashMap<String,Integer> lvlinfo = new HashMap<String,Integer>();
	private int achi_type = 0; //0 - common, 1 - special
	private AchievementsDelegate _delegate;

	/**
	 * Per Google Play id: our expanded achievement name, and whether the server reported it as
	 * incremental. The incremental flag stays false until onAchievementsReceived sets it.
	 */
	private class GpsAchiInfo {
		public boolean incremental;
		public String ourId;

		public GpsAchiInfo(String ourId)
		{
			this.ourId = ourId;
		}
	}

	private NotificationObserver notifySecondPartLoadedAfterUpdate;

	/**
	 * Google Play achievement id to local info; built in the constructor from every expanded name
	 * whose level has a gpsId.
	 */
	private HashMap<String, GpsAchiInfo> mGpsIdMapping = new HashMap<String, GpsAchiInfo>();

	public void setDelegate(AchievementsDelegate delegate) {
		this._delegate = delegate;
	}

	/**
	 * The group must be a key loaded from the config; an unknown group yields null, which cannot
	 * unbox to int and throws.
	 */
	public int getMaxLevel(String group) {
		return lvlinfo.get(group);
	}

    /**
     * Empties counters and every slot set but keeps the slot list, so later addToData calls fill
     * the existing sets rather than recreating them.
     */
    public void reset() {
        _counters.reset();
        _data.clear();
    }

	/**
	 * Sets achi_type to 1 as soon as name contains any special group name, otherwise to 0. With no
	 * special groups configured, the loop never runs and achi_type keeps its previous value.
	 * addToData relies on this field right after calling here.
	 */
	public void chooseAchiType(String name) {
		String achi_name = new String();
		for (int i=0; i < _info.get(1).size(); i++) {
			achi_name = String.valueOf(_info.get(1).get(i).get("group"));
			if (achi_name != null && name.contains(achi_name)) {
				achi_type = 1;
				break;
			}
			else
				achi_type = 0;
		}

	}

	/**
	 * The outer list is a new ArrayList, but it holds the same Set objects as _data, so later
	 * unlocks are visible through the returned map. The counters map is copied under the _counters
	 * lock.
	 */
	public HashMap<String, Object> dictionary() {

		HashMap<String, Object> result = new HashMap<String, Object>();
		ArrayList<Set<String>> copy = new ArrayList<Set<String>>(_data);

		HashMap<String, Object> counters;
        synchronized (_counters) {
            counters = new HashMap<String, Object>(_counters.dictionary());
        }

		result.put("achievements", copy);
		result.put("counters", counters);
		result.put("_configChanged", _configChanged);

		return result;
	}

	/**
	 * Before the config-version flag is set, old saved names for the present-sending chains are
	 * moved one step up, e.g. a saved tg_send_presents1 becomes tg_send_presents2. After the flag
	 * is set, names are stored unchanged. Empty strings and the literal "null" are dropped in both
	 * cases.
	 */
	private void unlockAchievementAfterChangeConfigVersion(String achi) {
		if (!_configChanged) {
			if (achi != null && !achi.equals("") && !achi.equals("null")) {
				if (achi.equals("tg_send_presents"))
					addToData("tg_send_presents1");
				else if (achi.equals("tg_send_presents1"))
					addToData("tg_send_presents2");
				else if (achi.equals("tg_send_presents2"))
					addToData("tg_send_presents3");
				else if (achi.equals("xmas_send_presents"))
					addToData("xmas_send_presents1");
				else
					addToData(achi);
			}
		}
		else {
			if (achi != null && !achi.equals("") && !achi.equals("null")) {
				addToData(achi);
			}
		}

	}
	
	/**
	 * Accepts three saved shapes for "achievements": a HashSet of names, a flat list of names, or
	 * a list of per-slot sets or lists. The type of the first element decides how every element is
	 * read. Any non-empty load sets _configChanged so the name remapping runs only once per save.
	 */
	@SuppressWarnings("unchecked")
	public void loadFromDictionary(HashMap<String, Object> dictionary) {
		if(dictionary == null) 
			return;

		Object achievements = dictionary.get("achievements");
		_configChanged = AndroidHelpers.getBooleanValue(dictionary.get("_configChanged"));

		if(achievements instanceof HashSet) {
			Set<String> achs = (Set<String>)achievements;
			for(String achi : achs) {
				unlockAchievementAfterChangeConfigVersion(achi);
			}	
			_configChanged = true;
		}

		if(achievements instanceof ArrayList) {
			ArrayList achs = (ArrayList)achievements;
			for(int i=0; i<achs.size(); i++) {
				if (achs.size() > 0 && achs.get(0) instanceof String) { 
					unlockAchievementAfterChangeConfigVersion(String.valueOf(achs.get(i)));
				}
				else if (achs.size() > 0 && achs.get(0) instanceof Set) {
					Set<String> cur = (Set<String>)achs.get(i);
					for(String achi : cur) {
						unlockAchievementAfterChangeConfigVersion(achi);
					}
				}
				else if (achs.size() > 0 && achs.get(0) instanceof ArrayList) {
					ArrayList<String> cur = (ArrayList<String>)achs.get(i);
					for(String achi : cur) {
						unlockAchievementAfterChangeConfigVersion(achi);
					}
				}
			}

			_configChanged = true;
		}
		
		// Counters are loaded after achievements, so the triggers checked below see names already
		// restored as unlocked and skip them.
		@SuppressWarnings("unchecked")
		HashMap<String, Object> counters = (HashMap<String, Object>)dictionary.get("counters");
		_counters.loadFromDictionary(counters);
		
		// Only keys that Counters reports for add are re-checked here; the solar plant counter
		// below is always re-checked as well.
		HashMap<String, Object> addKeys = _counters.getKeysForAdd();

		if(addKeys != null) {
			for (Map.Entry<String, Object> entry : addKeys.entrySet()) {
				checkTriggers(entry.getKey());
			}
		}
		
		checkTriggers("count_now_solarplant");
	}


	/**
	 * No-op when already unlocked. Otherwise the name is recorded first, then pushed to Google
	 * Play when signed in and the level has a gpsId, then reported to the delegate.
	 */
	public void unlockAchievement(String achiName){
		if (!isUnlocked(achiName)){
			addToData(achiName);
			AchievementsLogic.AchievementInfo info = infoForAchievement(achiName);

            GpsHelper gpsHelper = ServiceLocator.getGameService().getGpsHelper();
            if (gpsHelper != null && gpsHelper.isSignedIn()) {
                String gpsId = info.gpsId;
                if (gpsId != null) {
                    GoogleApiClient apiClient = ServiceLocator.getGameService().getGpsHelper().getApiClient();
                    Games.Achievements.unlock(apiClient, gpsId);
                }
            }

            if (_delegate != null) _delegate.onAchievement(achiName, info);
		}
	}

	/**
	 * Calls addToData once for every slot set that lacks the name, so with an empty _data nothing
	 * is added.
	 */
	public void addReceivedAchi(String achiName){
		for (int i=0; i<_data.size(); i++){
			if (!_data.get(i).contains(achiName)){
				addToData(achiName);
			}
		}
	}

	/**
	 * Scans every group in both lists and merges the matching group's counter and level items into
	 * one map; later matches overwrite earlier keys. A plain name matches a group it contains with
	 * at most 2 extra characters, and its last character is the level. For example, build_house3
	 * with group build_house gives level 3 and items[2].
	 */
	public AchievementInfo infoForAchievement(String name) {

		HashMap<String, Object> result = new HashMap<String, Object>();

		for (int i = 0; i < _info.size(); i++) {
			for (int k = 0; k < _info.get(i).size(); k++) {
				boolean fix_achi_name = false;
				String achi_name = (String) _info.get(i).get(k).get("group");
				int newlength = 0;
				int oldlength = 0;

				// Names with a part suffix put the level before the suffix. Example: foo2_part2
				// against group foo_part2: both prefixes are "foo", and "foo" plus "_part2"
				// rebuilds the group, so it matches. Exceptions, such as a null group, just leave
				// the flag false.
				try {
					if (name.contains("_part2") || name.contains("_part3")) {
						newlength = name.length();
						oldlength = achi_name.length();

						if (newlength > 7 && oldlength > 7) {
							if (name.substring(0, newlength - 7).equals(achi_name.substring(0, oldlength - 6))
									&& achi_name.equals(name.substring(0, newlength - 7) + name.substring(newlength - 6))) {
								fix_achi_name = true;
							}
						}
					} else
						fix_achi_name = false;
				}
				catch (Exception e) {

				}

				if (name.contains(achi_name) && (name.length() - achi_name.length()) <= 2 || fix_achi_name) {

					String counter = (String) _info.get(i).get(k).get("counter");
					// Index 1 is the special list; such levels are marked not_count in the result.
					if (i == 1) {
						result.put("not_count", true);
					}
					int level = 0;
					// Single-item groups always use items[0]. Otherwise the level digit is read
					// from the name: for foo2_part2 (length 10) it is substring(3,4), i.e. "2",
					// giving index 1.
					if (((ArrayList) _info.get(i).get(k).get("items")).size() == 1)
						level = 0;
					else {
						if (name.contains("_part2") || name.contains("_part3")) {
							level = 	name.length();
							level = AndroidHelpers.getIntValue(name.substring(level - 7, level - 6)) - 1;
						}
						else {
							level = name.length();
							level = AndroidHelpers.getIntValue((name.substring(level - 1))) - 1;
						}
					}

					result.put("group", achi_name);
					result.put("counter", counter);
					result.put("level", level + 1);

					HashMap<String, Object> params = (HashMap<String, Object>)((ArrayList) _info.get(i).get(k).get("items")).get(level);
					for (String paramName : params.keySet()) {
						result.put(paramName, params.get(paramName));
					}
				}
			}
		}

		return AchievementInfo.fromHashMap(result);
	}

	/**
	 * Only the first two slots are consulted; common and special names live in slots 0 and 1
	 * respectively.
	 */
	public boolean isUnlocked(String name) {
		int array_size = _data.size();
		if (array_size == 0)
			return false;
		else if (array_size == 1 && _data.get(0).contains(name))
			return true;
		else if (array_size == 2 && (_data.get(0).contains(name) || _data.get(1).contains(name)))
			return true;
		else
			return false;
	}

	/**
	 * _data[0] holds common unlocked names and _data[1] special ones. The first name ever added
	 * creates _data[0], and if it is special an empty _data[0] comes first. _data[1] appears only when a special name arrives, so a
	 * common name never goes into slot 1. Until then, special names added while size is 1 also
	 * create it.
	 */
	private void addToData(String name){

		Set<String> temp = new HashSet<String>();

		// achi_type must be computed before slot selection below.
		chooseAchiType(name);

		// Keeps index 1 for specials: a first name that is special gets an empty common slot 0
		// ahead of it.
		if (_data.size() == 0 && achi_type == 1)
			_data.add(new HashSet<String>());

		// While fewer than two slots exist, either a new slot holding the name is appended (first
		// name, or first special) or the name joins slot 0.
		if (_data.size() < 2){
			temp.add(name);

			if ((_data.size() == 0) || (_data.size() == 1 && achi_type == 1))
				_data.add(temp);
			else {
				switch (_data.size()) {
					case 1:
						_data.get(0).add(name);
						break;
					case 2:
						_data.get(1).add(name);
						break;
				}
			}
		}
		else
			_data.get(achi_type).add(name);

	}

	public void tryForUnlocked(String key) {
		checkTriggers(key);
	}

	/**
	 * Every restriction string from the level's config must pass; no restrictions, or an empty
	 * array, means allowed. The first failing check ends the scan.
	 */
	private boolean checkRestrictions(String achiid) {
        String[] restrictions = infoForAchievement(achiid).restrictions;
		if(restrictions == null) {
			return true;
		}

		for(String restriction : restrictions) {
			Restriction achiRestriction = Restriction.makeRestriction(restriction);
			if(!achiRestriction.check()) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Two passes: the first collects levels whose threshold is met and whose restrictions pass.
	 * Levels not collected may report progress to Google Play. The second pass records and pushes
	 * the collected ones. The delegate hears about unlocks only after all are stored, and
	 * onCounterChanged always fires, even for counters with no triggers.
	 */
	public void checkTriggers(String key) {

		long newValue = _counters.valueForCounter(key);
		HashSet<String> triggers = _triggers.get(key);
		
		if(triggers != null) {
			ArrayList<String> unlocked = null;
			
			for (String triggerKey : triggers) {
				// Levels already unlocked, or flagged as having a newer achievement, are ignored
				// entirely, including for progress reporting.
				if(!isUnlocked(triggerKey)&&!hasNewerAchievement(triggerKey)) {
                    AchievementInfo info = infoForAchievement(triggerKey);
                    long sValue = AndroidHelpers.getLongValue(info.value);
					boolean sEqual = AndroidHelpers.getBooleanValue(info.equal);

					// With equal set, only the exact value unlocks, e.g. threshold 200 and counter
					// 250 does not unlock. Otherwise any value of at least 200 does.
					if (sEqual ? (newValue == sValue) : (newValue >= sValue)) {
						if(checkRestrictions(triggerKey)) {
							if (unlocked == null) {
								unlocked = new ArrayList<String>(10);
							}
							unlocked.add(triggerKey);
							// Skips the progress report below; a level whose threshold passes but
							// whose restrictions fail falls through and reports progress instead.
							continue;
						}
					}

                    // тут проверим не загнать ли нам ачивку как "прогрессивную" (если она !completed, но есть прогресс)
                    if (ServiceLocator.getGameService() != null) {
						GpsHelper gpsHelper = ServiceLocator.getGameService().getGpsHelper();
						if (gpsHelper != null && gpsHelper.isSignedIn() ) {
							String gpsId = info.gpsId;
							if (gpsId != null) {
								GpsAchiInfo achiInfo = mGpsIdMapping.get(gpsId);
								// Only ids that a previous sync marked incremental get step
								// updates. The long counter is clamped to Integer.MAX_VALUE, and
								// zero or negative values are only logged.
								if (achiInfo != null && achiInfo.incremental) {
									int value = newValue > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) (newValue);
									Log.w("AchievementsLogic", "set " + triggerKey + " gps = " + gpsId + " value" + String.valueOf(value));
									if (value > 0) {
										GoogleApiClient apiClient = ServiceLocator.getGameService().getGpsHelper().getApiClient();
										Games.Achievements.setSteps(apiClient, gpsId, value);
									} else
										Log.w("AchievementsLogic", "try to set value 0 or less; name =  " + triggerKey + " gps = " + gpsId + " value" + String.valueOf(value));
								}
							}
						}
					}
				}
			}
			
			if(unlocked != null) {
				ArrayList<String> openAchis = new ArrayList<String>(10);
				for (String newUnlock : unlocked) {
                    // Re-checked because an earlier unlock in this same loop, or a delegate call,
                    // may have recorded it already.
                    if(!isUnlocked(newUnlock)) {
						AchievementsLogic.AchievementInfo info = infoForAchievement(newUnlock);
						GpsHelper gpsHelper = ServiceLocator.getGameService().getGpsHelper();
						if ( gpsHelper != null && gpsHelper.isSignedIn()) {
							String gpsId = info.gpsId;
							if (gpsId != null) {
								GpsAchiInfo achiInfo = mGpsIdMapping.get(gpsId);
								if (achiInfo != null) {
									// Standard achievements are unlocked on the server;
									// incremental ones get the current counter as steps instead of
									// an explicit unlock.
									if (!achiInfo.incremental) {
										Log.w("AchievementsLogic", "unlock " + newUnlock + " gps = " + gpsId);
										GoogleApiClient apiClient = ServiceLocator.getGameService().getGpsHelper().getApiClient();
										Games.Achievements.unlock(apiClient, gpsId);
									} else {
										Log.w("AchievementsLogic", "unlock inc achi" + newUnlock + " gps = " + gpsId);
										int value = newValue > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) (newValue);
										GoogleApiClient apiClient = ServiceLocator.getGameService().getGpsHelper().getApiClient();
										Games.Achievements.setSteps(apiClient, gpsId, value);
									}
								}
							}
						}
						Log.w("AchievementsLogic","unlock " + newUnlock);
						addToData(newUnlock);
                        openAchis.add(newUnlock);
                    }
				}

                // Info is fetched again per name so the delegate receives the config for the name
                // it is told about.
                if (_delegate != null) {
                    for (String newUnlock : openAchis) {
                        AchievementsLogic.AchievementInfo info = infoForAchievement(newUnlock);
                        _delegate.onAchievement(newUnlock, info);
                    }
                }
            }
		}
		
		if (_delegate != null) _delegate.onCounterChanged(key, newValue);
	}

	/**
	 * Same sequence as unlockAchievement: record, push to Google Play when signed in, then notify
	 * the delegate.
	 */
	public void activateAchi(String achiName){
        if (!isUnlocked(achiName)) {
            addToData(achiName);
            AchievementsLogic.AchievementInfo info = infoForAchievement(achiName);
            GpsHelper gpsHelper = ServiceLocator.getGameService().getGpsHelper();
            if (gpsHelper != null && gpsHelper.isSignedIn()) {
                String gpsId = info.gpsId;
                if (gpsId != null) {
                    GoogleApiClient apiClient = ServiceLocator.getGameService().getGpsHelper().getApiClient();
                    Games.Achievements.unlock(apiClient, gpsId);
                }
            }
            _delegate.onAchievement(achiName, info);
        }
	}

	/**
	 * Reads the has_newer_achievement flag from the level's config; checkTriggers uses it to keep
	 * superseded levels from unlocking.
	 */
	public boolean hasNewerAchievement(String gguName) {
		AchievementsLogic.AchievementInfo info = infoForAchievement(gguName);
		boolean has_newer_achi = info.newer_achi;

		if (has_newer_achi)
			return true;
		else
			return false;
	}
	
	public void addValue(long valueToAdd, String counter) {
		_counters.addValue(valueToAdd, counter);
		checkTriggers(counter);
	}
	
	public void setValue(long value, String counter) {
		_counters.setValue(value, counter);
		checkTriggers(counter);
	}

	/**
	 * Only raises the counter; an equal or lower value leaves it unchanged and skips the trigger
	 * check.
	 */
	public void trySetMaxValue(long value, String counter) {
		if (value > valueForCounter(counter)) {
			setValue(value, counter);
		}
	}

	/**
	 * Removes the counter without calling checkTriggers, so neither unlocks nor onCounterChanged
	 * follow.
	 */
	public void removeValue(String counter) {
		_counters.removeValue(counter);
	}
	
	public void maxValue(long value, String counter) {
		_counters.maxValue(value, counter);
		checkTriggers(counter);
	}

	public long valueForCounter(String counter) {
		return _counters.valueForCounter(counter);
	}

	
	/**
	 * Expands every group into per-level names, one list for common and one for special. A
	 * single-item group is listed under its group name. A 3-level build_house gives build_house1
	 * to build_house3, and a 2-level foo_part2 gives foo1_part2 and foo2_part2.
	 */
	public ArrayList<ArrayList<String>> allAchievements() {

		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		String achi_name = new String();
        ArrayList<String> general_achi = new ArrayList<String>();

		for (int i = 0; i < _info.size(); i++) {
            general_achi.clear();
			for (int k = 0; k < _info.get(i).size(); k++) {
				achi_name = (String) _info.get(i).get(k).get("group");
                int count;

                count = ((ArrayList) _info.get(i).get(k).get("items")).size();

                for (int l=0; l < count; l++) {
                    if (count == 1 && (!achi_name.equals("vd_pairs_married1") || !achi_name.equals("bonus_bank1") || !achi_name.equals("complete_event1"))) {
                        general_achi.add(achi_name);
                    }
                    else if (achi_name.contains("_part2"))
                        general_achi.add(achi_name.substring(0, achi_name.length()-6) + (l+1) + "_part2");
                    else if (achi_name.contains("_part3"))
                        general_achi.add(achi_name.substring(0, achi_name.length()-6) + (l+1) + "_part3");
                    else
                        general_achi.add(achi_name + (l+1));
                }

			}
            // general_achi is reused and cleared per list, so a clone is stored each time.
            result.add((ArrayList<String>)general_achi.clone());
		}

        return result;
	}

	public int commonAchievementCounts(){
        return mCommonCount;
	}

	public int specialAchievementCounts(){
		return mSpecialCount;
	}


	/**
	 * Returns the configured group that prefixes name with at most one extra character, e.g.
	 * build_house3 gives build_house. substring throws when a group is longer than name; that
	 * group is skipped. With no match, name itself is returned.
	 */
	public String getGroupByName(String name){
		String group = new String();
		for (int i=0; i< _info.size(); i++) {
			for (int k=0; k< _info.get(i).size(); k++) {
				group = (String) _info.get(i).get(k).get("group");
				try {
				if (group.equals(name.substring(0,group.length())) && ((name.length()-group.length())<=1))
					return group;
				}catch (Exception e) {}
			}
		}
		return name;
	}

	// Убираем лишние не разблокированные ачивки
	private ArrayList<String> filterAchievementsList(ArrayList<String> allAchievements) {
        TreeSet<String> unlockedGroups = new TreeSet<String>();
		LinkedHashMap<String, String> achieveKeyMap = new LinkedHashMap<String, String>();
		
		chooseAchiType(allAchievements.get(0));

		for(String ach : allAchievements) {
			boolean unlocked = isUnlocked(ach);
			
			// A name that matches no configured group falls back to itself as its own group.
			String group = infoForAchievement(ach).group;
			if(group == null) {
				group = ach;
			}
			
			if(!unlockedGroups.contains(group)) {
				achieveKeyMap.put(group, ach);
				if(!unlocked) {
					unlockedGroups.add(group);
				}
			}
		}
		
		ArrayList<String> result = new ArrayList<String>();
		
		for(String ach : achieveKeyMap.values()) {
			result.add(ach);
		}
		
		return result;
	}

	// возвращает массив всех видимых обычных ачивок
	public ArrayList<String> commonFilteredAchievements(){

		ArrayList<String> groups = new ArrayList<String>();
		ArrayList<String> general_achi = new ArrayList<String>();
		String achi_name = null;
		achi_type = 0;

		for (int i=0; i <_info.get(0).size(); i++) {
			for (int k=0; k <((ArrayList) _info.get(0).get(i).get("items")).size(); k++) {
				achi_name = (String) _info.get(0).get(i).get("group");
				if (((ArrayList) _info.get(0).get(i).get("items")).size() > 1) {
					if (achi_name.contains("_part2"))
						achi_name = achi_name.substring(0, achi_name.length() - 6) + (k + 1) + "_part2";
					else if (achi_name.contains("_part3"))
						achi_name = achi_name.substring(0, achi_name.length() - 6) + (k + 1) + "_part3";
					else
						achi_name = achi_name + (k + 1);
				}
				AchievementInfo info = infoForAchievement(achi_name);
				if (!info.not_show)
					general_achi.add(achi_name);
			}
		}

		groups = filterAchievementsList(general_achi);
		return groups;
	}

	// возвращает массив всех видимых "особых" ачивок
	public ArrayList<String> specialFilteredAchievements(){
		String achi_name = new String();
		ArrayList<String> groups = new ArrayList<String>();
        ArrayList<String> general_achi = new ArrayList<String>();

		for (int i=0; i <_info.get(1).size(); i++) {
			for (int k=0; k <((ArrayList) _info.get(1).get(i).get("items")).size(); k++) {
				achi_name = (String) _info.get(1).get(i).get("group");
				AchievementInfo info = infoForAchievement(achi_name+(k+1));
				if (info.not_show)
					continue;
				if (((ArrayList) _info.get(1).get(i).get("items")).size() == 1)
					general_achi.add(info.group);
				else
					general_achi.add(info.group + (k+1));
			}
		}

		groups = filterAchievementsList(general_achi);
		return groups;
	}

	/**
	 * Removes the name from every slot; counters are left untouched.
	 */
	public void removeReceivedAchievement(String key){
		for (int i=0; i<_data.size(); i++)
			_data.get(i).remove(key);
	}

	// возвращает массив полученных "особых" ачивок
	public ArrayList<String> receivedSpecialAchievements(){
		ArrayList<String> groups = new ArrayList<String>();

		for (int i=0; i <_info.get(1).size(); i++) {
			for (int k=0; k <((ArrayList) _info.get(1).get(i).get("items")).size(); k++) {
				String achi_name = (String) _info.get(1).get(i).get("group");
				if (((ArrayList) _info.get(1).get(i).get("items")).size() > 1)
					if (achi_name.contains("_part2"))
						achi_name = achi_name.substring(0, achi_name.length() - 6) + (k + 1) + "_part2";
					else if (achi_name.contains("_part3"))
						achi_name = achi_name.substring(0, achi_name.length() - 6) + (k + 1) + "_part3";
					else
						achi_name = achi_name + (k + 1);
				if (_data.size() > 1 && _data.get(1).contains(achi_name))
					groups.add(achi_name);

			}
		}

		return groups;
	}

	// возвращает массив полученных обычных ачивок
	public ArrayList<String> receivedCommonAchievements(){
		ArrayList<String> groups = new ArrayList<String>();
		for (int i=0; i <_info.get(0).size(); i++) {
			for (int k=0; k <((ArrayList) _info.get(0).get(i).get("items")).size(); k++) {
				String achi_name = (String) _info.get(0).get(i).get("group");
				if (((ArrayList) _info.get(0).get(i).get("items")).size() > 1)
					if (achi_name.contains("_part2"))
						achi_name = achi_name.substring(0, achi_name.length() - 6) + (k+1)+ "_part2";
					else if (achi_name.contains("_part3"))
						achi_name = achi_name.substring(0, achi_name.length() - 6) + (k+1) + "_part3";
					else
						achi_name = achi_name + (k+1);
				if (_data.size() > 0 && _data.get(0).contains(achi_name))
					groups.add(achi_name);
			}
		}
		return groups;
	}

	
	public String getImageForAchievement(String achiName) {
		return String.format("%s.png", achiName);
	}


	/**
	 * Union of all slots, so the result no longer distinguishes common from special.
	 */
	public Set<String> dictionaryOnlyOpen() {
		Set<String> first = new HashSet<String>();
		for (int i=0; i<_data.size();i++) {
			for(String item : _data.get(i)) {
				first.add(item);
			}
		}
		return first;
	}

	public HashMap<String, Object> dictionaryOnlyCounters() {
		return _counters.dictionary();
	}

	/**
	 * Re-evaluates every counter that has triggers; each call also reports the counter to the
	 * delegate.
	 */
	public void recalcAchi() {
		for (String key : _triggers.keySet()) {
            checkTriggers(key);
        }
	}

	// добавляем новую ачивку вместо не нужной ачивки
	public void checkDuplicateAchi() {
		if (isUnlocked("birthday_completed")) {
			removeReceivedAchievement("birthday_completed");
			if (!isUnlocked("birthday13_cake_completed"))
				addReceivedAchi("birthday13_cake_completed");
		}
	}

	/**
	 * Layers three 84x84 images: a background (achi_back7 at the last level, otherwise one per
	 * level), the group icon (numbered by level only for the "achievements" group), and a level
	 * number overlay below the last level. Each source is recycled right after drawing. An
	 * exception is printed and the partly drawn bitmap is still returned.
	 */
	public Bitmap createAchiBitmap(String group, int level, int maxLevelcount, boolean hidden) {
		Bitmap achiBitmap = Bitmap.createBitmap( 84, 84, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(achiBitmap);

		try{
			Bitmap achiIconBack;
			Bitmap achiIcon = null;
			Bitmap achiPic;

			if ( level == maxLevelcount ) {
				achiIconBack = ServiceLocator.getContentService().getImage("icons84/background/achi_back7.png");
			} else{
				achiIconBack = ServiceLocator.getContentService().getImage("icons84/background/achi_back" + level + ".png");
			}
			canvas.drawBitmap(achiIconBack, null, new Rect(0,0,84,84), null);
			achiIconBack.recycle();

			if ( group.equals("achievements") ) {
				achiIcon = ServiceLocator.getContentService().getImage("icons84/achi_icon/icon84_"+ group + level +".png");
			} else{
				achiIcon = ServiceLocator.getContentService().getImage("icons84/achi_icon/icon84_"+ group +".png");
			}
			canvas.drawBitmap(achiIcon, null, new Rect(0,0,84,84), null);
			achiIcon.recycle();

			if ( level < maxLevelcount ) {
				achiPic = ServiceLocator.getContentService().getImage("icons84/number/achi_num" + level+".png");
				canvas.drawBitmap(achiPic, null, new Rect(0,0,84,84), null);
				achiPic.recycle();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return achiBitmap;
	}


	private boolean isDefaultBuilding(String count_now){
		return (count_now.equals("admin") || count_now.equals("admin2") || count_now.equals("pier")|| count_now.equals("hotel_atlass") ||
				count_now.equals("bridge") || count_now.equals("pharos") || count_now.equals("trader") || count_now.equals("idol"));
	}

	/**
	 * For each count_now_<name> counter naming a known, non-default building, recounts instances
	 * from scratch and stores the total via setValue, which also fires triggers. Placed buildings
	 * count unless their state is 1 or 6, and entries with that name in the building lists of map
	 * data 1 and 2 are added.
	 */
	public void recalcCountNow() {
		int counter = 0;
		HashMap<String, Object> dictionaryOnlyCounters = new HashMap<String, Object>();
		dictionaryOnlyCounters.putAll(dictionaryOnlyCounters());

		for (String key : dictionaryOnlyCounters.keySet()) {
			if (key.startsWith("count_now_")) {
				// 10 is the length of the "count_now_" prefix, leaving the building name.
				String count_now = key.substring(10,key.length());

				if ( ServiceLocator.getMapObjectInfo().info(count_now) != null && !isDefaultBuilding(count_now)) {
					counter=0;
					for (Building member : ServiceLocator.getMap().getBuildings().objects()) {
						if (member.name().equals(count_now) && (member.state() != 1 && member.state() != 6 ))
							counter++;
					}

					ArrayList<HashMap<String, Object>> buildings = getBuildingsList(1);
					if (buildings != null) {
						for (HashMap<String, Object> params : buildings) {
							String name = (String) params.get("name");

							if (name != null && count_now.equals(name))
								counter++;
						}
					}

					ArrayList<HashMap<String, Object>> buildings_alt = getBuildingsList(2);
					if (buildings_alt != null) {
						for (HashMap<String, Object> params : buildings_alt) {
							String name = (String) params.get("name");

							if (name != null && count_now.equals(name))
								counter++;
						}
					}
					setValue(counter, key);
				}
			}
		}

		// Уровень адмирала от региона
		if (ServiceLocator.getGameService().getCurrentMapIndex() == 0)  // Условие на остров пиратов
			AchievementsLogic.sharedLogic().setValue(ServiceLocator.getGameService().getCurrentMap().getAdmin().upgradeLevel(),"count_admin_upgrade_level");

		recalcCountNowOnRegions();

	}

	/**
	 * Zeroes the 3 by 5 grid count_now_buildings_<map 1-3>_<region 0-4>, then adds 1 per stored
	 * building with known info. A building on map 0 in region 2 increments
	 * count_now_buildings_1_2. Only regions 0 to 4 are zeroed first, and every setValue and
	 * addValue also runs checkTriggers.
	 */
	private void recalcCountNowOnRegions() {
		String key;

		for (int key_a = 0; key_a < 3; key_a++) {
			for (int key_b = 0; key_b < 5; key_b++) {
				key = "count_now_buildings_"+ String.valueOf(key_a+1) + "_" + String.valueOf(key_b);
				AchievementsLogic.sharedLogic().setValue(0,key);
			}
		}

		for (int k = 0; k < 3; k++) {
			ArrayList<HashMap<String, Object>> islands = getBuildingsList(k);

			if (islands != null) {
				for (HashMap<String, Object> params : islands) {
					if (ServiceLocator.getMapObjectInfo().info(String.valueOf(params.get("name"))) == null)
						continue;
					int region = Integer.valueOf((AndroidHelpers.getIntValue(ServiceLocator.getMapObjectInfo().info(String.valueOf(params.get("name"))).get("region"))));
					key = "count_now_buildings_" + String.valueOf(k+1) + "_"  +String.valueOf(region);
					AchievementsLogic.sharedLogic().addValue(1,key);
				}
			}
		}
	}


	// Определение списка строений
	private ArrayList<HashMap<String, Object>> getBuildingsList(int num) {
		// Null map data yields null, which the callers skip.
		HashMap<String, Object> mapData = ServiceLocator.getGameService().getMapData(num);
		if(mapData == null) {
			return null;
		}

		return (ArrayList<HashMap<String, Object>>)mapData.get("buildings");
	}

	// Отдельная функция для доп.счетчиков
	private void checkAdditionalCounters() {

		// Подкорректируем даныне для счетчиков
		if(valueForCounter("count_xmas_present_tree_gifts_sent")==0)
			setValue(valueForCounter("count_xmas_gifts_sent"),"count_xmas_present_tree_gifts_sent");
		if(valueForCounter("count_xmas_present_tree_gifts_received")==0)
		setValue(valueForCounter("count_xmas_gifts_received"),"count_xmas_present_tree_gifts_received");
		setValue((valueForCounter("count_craft_building_builded") + valueForCounter("count_craft_building_upgrade")), "count_craft_building_level_for_achievement");

	}


	/**
	 * Counts how many listed event buildings have a nonzero total and raises count_complete_event
	 * to that count; it never lowers it.
	 */
	private void checkCompletedEvents(){
		long sum =0;

		if (sharedLogic().valueForCounter("count_total_hw_roller_coaster") > 0)
			sum++;
		if (sharedLogic().valueForCounter("count_total_tg_building_big_turkey") > 0)
			sum++;
		if ((sharedLogic().valueForCounter("count_total_xmas_castle_2") > 0))
			sum++;
		if ((sharedLogic().valueForCounter("count_total_VD_castle") > 0))
			sum++;
		if ((sharedLogic().valueForCounter("count_total_sp_treasure") > 0))
			sum++;
		if (sharedLogic().valueForCounter("count_total_easter_main_bunny") > 0)
			sum++;
		if (sharedLogic().valueForCounter("count_total_olympic_statue") > 0)
			sum++;
		if (sharedLogic().valueForCounter("count_total_birthday_cake") > 0)
			sum++;
		if (sharedLogic().valueForCounter("count_total_comic_book_store") > 0)
			sum++;
		if (sharedLogic().valueForCounter("count_total_hw_roller_coaster_12") > 0)
			sum++;
		if ((sharedLogic().valueForCounter("count_total_tg_building_big_turkey_12") > 0))
			sum++;
		if ((sharedLogic().valueForCounter("count_total_xmas_castle_2_12") > 0))
			sum++;
		if ((sharedLogic().valueForCounter("count_total_christmas_building") > 0))
			sum++;
		if ((sharedLogic().valueForCounter("count_total_christmas_building_13") > 0))
			sum++;
		if (sharedLogic().valueForCounter("count_total_supercup_stadium") > 0)
			sum++;
		if (sharedLogic().valueForCounter("count_total_VD_castle_13") > 0)
			sum++;
		if ((sharedLogic().valueForCounter("count_total_VD_hotel_married_14") > 0))
			sum++;
		if ((sharedLogic().valueForCounter("count_total_easter_palace") > 0))
			sum++;
		if ((sharedLogic().valueForCounter("count_total_spacestation") > 0))
			sum++;
		if ((sharedLogic().valueForCounter("count_total_dino_park") > 0))
			sum++;
		if (sharedLogic().valueForCounter("count_total_birthday_tigertrampoline") > 0)
			sum++;

		if (sum > sharedLogic().valueForCounter("count_complete_event"))
			sharedLogic().setValue(sum,"count_complete_event");
	}

	/**
	 * True only when the key is present in the counters dictionary, even if its value is zero.
	 */
	public boolean checkForCounterExist(String key) {

		boolean achi = false;

		if (_counters.dictionary().containsKey(key)) {
			achi = true;
		}
		else
			achi = false;

		return achi;
	}

    /**
     * Parses config/achievements.plist as an array whose first element holds the common groups and
     * whose other elements hold the special groups. The file is checked by CheckFileSum before
     * parsing. _info must be filled before infoForAchievement or allAchievements run, which is why
     * the Google Play mapping is built last.
     */
    public AchievementsLogic() {
        CheckFileSum fileSum = new CheckFileSum("config/achievements.plist", 0);
        fileSum.compareAndReact(2309202207L);
        _achievements = PlistParser.parseArray(fileSum.getInputStream());
        _info = new ArrayList<ArrayList<HashMap<String, Object>>>();
		_triggers = new LinkedHashMap<String, LinkedHashSet<String>>();
        this.commonAchi = new ArrayList<HashMap<String, Object>>();
        this.specialAchi = new ArrayList<HashMap<String, Object>>();

        String achi_name = new String();
        for(int k = 0; k < _achievements.size(); ++k) {
            for (int n = 0; n < ((ArrayList) _achievements.get(k)).size(); n++) {
                HashMap<String, Object> ach = (HashMap<String, Object>) ((ArrayList) _achievements.get(k)).get(n);
                achi_name = (String) ach.get("group");
                // Each group's item count becomes its maximum level.
                lvlinfo.put(achi_name,((ArrayList<HashMap<String, Object>>)ach.get("items")).size());

				if (k == 0)
                    this.commonAchi.add(ach);
                else
                    this.specialAchi.add(ach);

				String counter = null;
				try {
					counter = (String) ach.get("counter");
				}catch (Exception e) {

				}

				// Groups without a counter add to the totals but get no triggers. Special groups
				// whose name contains birthday_completed are left out of the special total.
				if(counter == null) {
					if (k == 0) {
						mCommonCount += ((ArrayList<HashMap<String, Object>>)ach.get("items")).size();
					} else {
						boolean isSpecialEvent = achi_name.contains("birthday_completed");
						if (!isSpecialEvent) {
							mSpecialCount += ((ArrayList<HashMap<String, Object>>) ach.get("items")).size();
						}
					}
                    continue;
                }

                LinkedHashSet<String> triggers = _triggers.get(counter);
                if(triggers == null) {
                    triggers = new LinkedHashSet<String>(3);
                    _triggers.put(counter, triggers);
                }

                for (int l = 0; l < ((ArrayList<HashMap<String, Object>>)ach.get("items")).size(); l++) {
                    String key = achi_name;
                    boolean not_show = AndroidHelpers.getBooleanValue(((ArrayList<HashMap<String, Object>>)ach.get("items")).get(l).get("not_show"));
					// Counted common levels always add to the total, while special ones add only
					// when not marked not_show and not part of birthday_completed.
					if (k == 0) {
                        mCommonCount++;
					}
					else {
						boolean isSpecialEvent = achi_name.contains("birthday_completed");
						if (!isSpecialEvent && !not_show)
							mSpecialCount++;

					}
						if (lvlinfo.get(achi_name) == 1 && (!achi_name.equals("vd_pairs_married1") || !achi_name.equals("bonus_bank1") || !achi_name.equals("complete_event1")))
                        triggers.add(key);
                    else {
						// Part suffixes keep the level before the suffix, e.g. foo_part2 level 2
						// becomes foo2_part2, matching the names infoForAchievement and
						// allAchievements use.
						if (key.contains("_part2")) { 																					//Проверка для ачивок, состоящих из 2 частей
							String res = key.substring(0, key.length() - 6) + (l + 1) + "_part2";
							triggers.add(res);
						}
						else if (key.contains("_part3")) { 																// ачивока из 3-х частей
							String res = key.substring(0, key.length() - 6) + (l + 1) + "_part3";
							triggers.add(res);
						}
						else {
							String res = key + (l + 1);
							triggers.add(res);
						}
                    }
                }
            }
        }

		if(!_info.isEmpty())
            _info.clear();

		_info.add(commonAchi);
        _info.add(specialAchi);
        ArrayList<ArrayList<String>> allAchievements = allAchievements();

		for (int i=0; i<allAchievements.size(); i++) {
			for (String ach : allAchievements.get(i)) {
				// Maps every Google Play id to the expanded name that carries it; a repeated id
				// keeps the last name.
				AchievementsLogic.AchievementInfo info = infoForAchievement(ach);
				if (info.gpsId != null)
					mGpsIdMapping.put(info.gpsId, new GpsAchiInfo(ach));
			}
		}

		_data = new ArrayList<Set<String>>();

        // On each game update, building counts are refreshed first, then all triggers are
        // re-checked, and then the event, duplicate and extra counters are adjusted, each firing
        // its own triggers.
        notifyGameUpdateObserver = new NotificationObserver("NotifyGameUpdated") {
			@Override
			public void onMessage(Object sender, Object userData) {
                recalcCountNow();
                recalcAchi();
                checkCompletedEvents();
                checkDuplicateAchi();
                checkAdditionalCounters();
            }
        };
        NotificationCenter.defaultCenter().addObserver(notifyGameUpdateObserver);

        notifySecondPartLoadedAfterUpdate = new NotificationObserver("NotifyMapLoaded") {
            @Override
            public void onMessage(Object sender, Object userData) {
                // Runs when userData is even (n becomes 1), and only while
                // Game._needToCallRecalcOn2ndPart is set. Clearing the flag limits the region
                // recount to once per request.
                int n;
                n = AndroidHelpers.getIntValue(userData);
                n++;
                n = n % 2;
                if(n==1 && Game._needToCallRecalcOn2ndPart) {
                    recalcCountNowOnRegions();
                    Game._needToCallRecalcOn2ndPart = false;
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(notifySecondPartLoadedAfterUpdate);

    }


	/**
	 * Returns quietly when not signed in. Otherwise requests the player's achievements without
	 * forcing a reload and hands the buffer to onAchievementsReceived; a failed load is ignored.
	 */
	public void syncWithGps() {
        GpsHelper gpsHelper = ServiceLocator.getGameService().getGpsHelper();
        if (gpsHelper == null || !gpsHelper.isSignedIn())
            return;

		GoogleApiClient apiClient = ServiceLocator.getGameService().getGpsHelper().getApiClient();
		Games.Achievements.load(apiClient, false).setResultCallback((new ResultCallbacks<Achievements.LoadAchievementsResult>() {
			@Override
			public void onSuccess(Achievements.LoadAchievementsResult loadAchievementsResult) {
				AchievementsLogic.this.onAchievementsReceived(loadAchievementsResult.getAchievements());
			}

			@Override
			public void onFailure(Status status) {

			}
		}));
	}

	/**
	 * First walks the server's list, pushing local progress or unlocks to ids that are not yet
	 * unlocked there. Ids the server did not return are handled afterwards. This is the only place
	 * that marks ids incremental, which checkTriggers needs before it reports progress.
	 */
	private void onAchievementsReceived(AchievementBuffer buffer)
	{
        GpsHelper gpsHelper = ServiceLocator.getGameService().getGpsHelper();
        if (gpsHelper == null || !gpsHelper.isSignedIn())
            return;

		ArrayList<ArrayList<String>> all = allAchievements();

		for (int i=0; i<buffer.getCount(); i++)
		{
			Achievement ach = buffer.get(i);
			String gguId = ach.getAchievementId();
			GpsAchiInfo info = mGpsIdMapping.get(gguId);
			if (info == null) {
				Log.w("AchievementsLogic", "achi " + gguId + " not found!" );
				continue;
			}
			String ourId = info.ourId;
			int state = ach.getState();
			Log.i("AchievementsLogic: gps achi ",ach.getName() + " " + ach.getAchievementId() + " " + state + " " + ourId);

			if(state!=Achievement.STATE_UNLOCKED) {
				boolean isOurs = isUnlocked(ourId);
				boolean isGgu = ach.getType()==Achievement.TYPE_INCREMENTAL;
				if (isGgu)
				{
					int steps = ach.getCurrentSteps();

					// Not unlocked locally: raise the server's steps only when the counter is
					// higher, e.g. 5 steps with counter 12 sets 12, while counter 3 sends nothing.
					if (!isOurs) {
						String counter = infoForAchievement(ourId).counter;
						long value = valueForCounter(counter);
						if (value > steps) {
							int iVal = value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) (value);
							GoogleApiClient apiClient = ServiceLocator.getGameService().getGpsHelper().getApiClient();
							Games.Achievements.setSteps(apiClient, gguId, iVal);
						}

						info.incremental = true;
					} else {
						// Unlocked locally but not on the server: setting the total steps
						// completes it there.
						GoogleApiClient apiClient = ServiceLocator.getGameService().getGpsHelper().getApiClient();
						Games.Achievements.setSteps(apiClient, gguId, ach.getTotalSteps());
					}
				} else {
					if (isOurs)
					{
						GoogleApiClient apiClient = ServiceLocator.getGameService().getGpsHelper().getApiClient();
						Games.Achievements.unlock(apiClient, gguId);
					}
				}

			}

			// Names the server returned are removed, leaving only ids it did not list for the loop
			// below.
			if (all.get(0).contains(ourId)) {
				all.get(0).remove(ourId);
			} else if (all.get(1).contains(ourId)) {
				all.get(1).remove(ourId);
			}
		}

		for (int j=0; j<all.size(); j++) {
			for (String achi : all.get(j)) {
				AchievementInfo info = infoForAchievement(achi);
				String gguId = info.gpsId;
				if (gguId == null)
					continue;

				// Locally unlocked leftovers are unlocked on the server; others get step updates
				// only if already known to be incremental.
				if (isUnlocked(achi)) {
					GoogleApiClient apiClient = ServiceLocator.getGameService().getGpsHelper().getApiClient();
					Games.Achievements.unlock(apiClient, gguId);

					Log.v("AchievementsLogic", "unlock gps achi with id " + achi);

					continue;
				}

				GpsAchiInfo achiInfo = mGpsIdMapping.get(gguId);
				if (achiInfo == null)
					continue;

				if (!achiInfo.incremental) // not incr we will unlock, if open in our
					continue;

				int iVal = (int) valueForCounter(info.counter);
				if (iVal > Integer.MAX_VALUE)
					iVal = Integer.MAX_VALUE;
				GoogleApiClient apiClient = ServiceLocator.getGameService().getGpsHelper().getApiClient();
				Games.Achievements.setSteps(apiClient, gguId, iVal);

				Log.v("AchievementsLogic", "set value gps " + iVal + " for " + achi);
			}
		}


		// Releases the buffer's data once both passes are done.
		buffer.close();
	}

}
