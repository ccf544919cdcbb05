/*
 * Keeps the client's list of competitions in step with the game server and turns server replies
 * into rewards on the island. Every server call goes through sendCompetitionRequest with a
 * listener from createCallback, which clears the pending flag, hides the loader and routes the
 * parsed reply to a CompetitionCallback. Replies from loadCompetitions and uploadCompetitionValue
 * rebuild or replace Competition entries through setCompetition, and won rewards collect in a
 * pending list. claimReward then tells the server, spawns and stores the rolled items, and marks
 * the reward applied. saveState and restoreState carry the reward lists, the last seen competition
 * ids and the old-counter flag across sessions.
 */
package com.garsanex.android.island.competition;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.WaitDialog;
import com.garsanex.android.island.dialogs2.ErrorDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.cocos2d.h.c;
import org.cocos2d.m.d;
import org.cocos2d.m.f;
import org.json.JSONArray;

public class CompetitionManager {

	/**
	 * Result hook for server calls; onSuccess receives the parsed response map, and onFailure runs
	 * on an error reply or a failed connection.
	 */
	public interface CompetitionCallback {
		public void onSuccess(Object result);
		public void onFailure();
	}
	
	/**
	 * Set when a request is sent and cleared only inside the listener built by createCallback, so
	 * a listener from elsewhere would leave later requests dropped.
	 */
	private volatile boolean requestPending = false;
	private WaitDialog loadingDialog;
	/**
	 * Won rewards not yet claimed, each a map keyed by "rewardId"; entries leave this list in
	 * markRewardApplied.
	 */
	private ArrayList<HashMap<String, Object>> rewards;
	/**
	 * Ids of rewards already claimed, so processRewards only notifies the server about them again
	 * instead of paying them out twice.
	 */
	private ArrayList<String> appliedRewards;
	/**
	 * Competition ids seen on the last list load, compared on the next silent load to decide
	 * whether to show the toolbar badge.
	 */
	private ArrayList<String> currentCompetitions;
	/**
	 * Makes removeOldCounters run once; it is saved and restored with the rest of the state.
	 */
	private boolean oldCountersRemoved;
	
	/**
	 * Live competitions in server order; entries are replaced in place by setCompetition and
	 * looked up by id and counter.
	 */
	private ArrayList<Competition> competitions;
	
	public CompetitionManager() {
		rewards = new ArrayList<HashMap<String,Object>>();
		appliedRewards = new ArrayList<String>();
		currentCompetitions = new ArrayList<String>();
		oldCountersRemoved = false;
		competitions = new ArrayList<Competition>();
	}

	// Only one request runs at a time; requests made while one is pending are dropped.
	protected void sendCompetitionRequest(boolean immediately, boolean showLoader, final String query, final RequestManager.RequestListener callback) {
		if (!requestPending) {
			requestPending = true;
			if(showLoader)
				showLoading();
			// The request is wrapped in a Runnable handed to post; the listener's callbacks are
			// what clear requestPending and the loader.
			c.h().f().post(new Runnable() {
				@Override
				public void run() {
					RequestManager.getInstance().requestPost(ServiceLocator.getSocialService().getServerUrl(), query, 7000, 2, callback);
				}
			});

		}
	}
	
	public void showLoading() {
		// Dismissing first leaves loadingDialog null, so a fresh dialog is created and only one is
		// ever held in the field.
		hideLoading();
		if(loadingDialog == null) {
			final String text = IslandGameController.getLocalizedStringById(R.string.pleaseWaitText);
			c.h().f().post(new Runnable() {
				
				@Override
				public void run() {
					// The field is assigned when the posted Runnable runs, not when showLoading
					// returns.
					loadingDialog = new WaitDialog(null, text);
				}
			});
		}
	}
	
	public void hideLoading() {
		if(loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	private RequestManager.RequestListener wrapCallback(CompetitionCallback callback) {
		return createCallback(callback, false);
	}
	
	/**
	 * suppressUI stops the error dialogs but still reports failure to the callback;
	 * loadCompetitions sets it for loads made without a loader.
	 */
	private RequestManager.RequestListener createCallback(final CompetitionCallback callback, final boolean suppressUI) {
		return new RequestManager.CancellableRequestListener() {
			@Override
			public void onRawResponse (int status, byte[] response) {
				requestPending = false;
                String responseString = new String(response);

                // If parseResponse returns null, neither callback method runs, though the pending
                // flag and the loader are still cleared.
                HashMap<String, Object> map = RequestManager.getInstance().parseResponse(status, responseString);
                if (map != null) {
	                if (map.containsKey("error")) {
						if (callback != null)
	                        callback.onFailure();
						if(!suppressUI)
							showError(map);
					}
					else {
						if (callback != null)
	                        callback.onSuccess(map);
					}
                }
				hideLoading();
			}
			
			@Override
			public void getUidList (){
				requestPending = false;
				if(!suppressUI)
					CompetitionManager.showConnectionError();

                if (callback != null)
                    callback.onFailure();

				hideLoading();
			}
		};
	}
	
	/**
	 * Shows the server's "msg" text when present, otherwise the localized connection error text.
	 */
	public static void showError(HashMap<String, Object> map) {
		if(map.containsKey("error"))
			CommonUtils.toInt(map.get("error"));
		String text = IslandGameController.getLocalizedStringById(R.string.clan_connection_error);
		String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
		String ok = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
        MessageDialog.show(title, map.containsKey("msg")?String.valueOf(map.get("msg")):text, null, null, ok, null);
	}
	
	public static void showConnectionError() {
		
		HashMap<String, Object> map = new HashMap<String, Object>();
        String msg = IslandGameController.getLocalizedStringById(R.string.clan_connection_error);
        map.put("msg", msg);
        
        ErrorDialog.show(map);
	}
	
	/**
	 * Builds a query such as "competitionInfo&competitionId=7&tabIcon=a&counter=x&count=120" and
	 * always shows the loader.
	 */
	public void sendCompetitionInfo(String competitionId, String tabIcon, String counter, long count, final CompetitionCallback callback) {
		StringBuilder message = new StringBuilder();
		Log.d("competitions", "competitionInfo : competitionId = " + competitionId + "; tabIcon = " + tabIcon + "; counter = " + counter + "; count = " + count);
		message.append("competitionInfo")
				.append("&competitionId=" + competitionId)
				.append("&tabIcon=" + tabIcon)
				.append("&counter=" + counter)
				.append("&count=" + count);

        sendCompetitionRequest(true, true, message.toString(), wrapCallback(callback));
	}
	
	/**
	 * Sent without a loader, so claiming or re-confirming a reward gives no waiting feedback.
	 */
	public void sendRewardReceived(String rewardId, final CompetitionCallback callback) {

		StringBuilder message = new StringBuilder();
		Log.d("competitions", "competitionRewardReceived : rewardId = " + rewardId);
		message.append("competitionRewardReceived")
				.append("&rewardId=" + rewardId);

        sendCompetitionRequest(false, false, message.toString(), wrapCallback(callback));
	}

	/**
	 * The current local values go up as a JSON array, so the server can answer with the updated
	 * list in a single round trip.
	 */
	public void requestCompetitionList(boolean showLoader, ArrayList<HashMap<String, Object>> data, final CompetitionCallback callback, boolean suppressUI) {
		StringBuilder message = new StringBuilder();
		Log.d("competitions", "competitionList");
		message.append("competitionList")
				.append("&json=" + new JSONArray(data).toString());

        sendCompetitionRequest(true, showLoader, message.toString(), createCallback(callback, suppressUI));
    }

	/**
	 * With lazy set, the unconfirmed newValue is sent; otherwise the last confirmed stored time is
	 * sent again.
	 */
	public void uploadCompetitionValue(Competition competition, boolean lazy, final CompetitionCallback callback) {
		final String competitionId = String.valueOf(competition.getCompetitionId());
		final String tabIcon = String.valueOf(competition.getTabIcon());
		final String counter = String.valueOf(competition.getCounter());
		final long value = lazy ? competition.getNewValue() : competition.getStoredTime();
		final Competition comp = competition;
		
		CompetitionCallback c = new CompetitionCallback() {
			
			@Override
			public void onSuccess(Object result) {
				HashMap<String, Object> res = (HashMap<String, Object>)result;
				if(res.containsKey("data")) {
					HashMap<String, Object> data = (HashMap<String, Object>)res.get("data");
					// The entry is looked up again by id and counter because the list may have
					// been reloaded while the request was pending; if it is gone, only the
					// callback runs.
					int index = indexOfCompetition(competitionId, counter);
					if(index >= 0 && index < competitions.size()) {
						comp.setCurrentValue(CommonUtils.toLong(data.get("current_value")));
						comp.storeTime(value);
						
						setCompetition(data, index);
						if(competitions.get(index).getWonReward() != null)
							addReward(competitions.get(index).getWonReward());
					}
					if (callback != null)
						callback.onSuccess(result);
				}
			}
			
			@Override
			public void onFailure() {
				comp.setNewValue(comp.getStoredTime());
				if (callback != null)
					callback.onFailure();
			}
		};
		
		sendCompetitionInfo(competitionId, tabIcon, counter, value, c);
	}

	public void addCompetition(HashMap<String, Object> data) {
		setCompetition(data, -1);
	}
	
	/**
	 * A new Competition replaces the first finished one with the same tab icon; otherwise it goes
	 * at preferredIndex, or it is appended when that is negative. Example: a finished entry at 2
	 * with icon "a" and a new one with icon "a" gives set(2).
	 */
	public void setCompetition(HashMap<String, Object> data, int preferredIndex) {
		Competition competition = new Competition(data);
		int i = -1;
		for(Competition c: competitions) { 
			// updateFinished is called on each entry up to the first match, so finished states are
			// refreshed as the list is scanned.
			c.updateFinished();
			if(c.isFinished() && c.getTabIcon().equals(competition.getTabIcon())) {
				i = competitions.indexOf(c);
				break;
			}
		}

		
		// The upload counter of the competition this one follows is dropped, since its key holds
		// the previous id and counter.
		String key = CompetitionManager.uploadCounterKey(competition.getLastCompetitionId(),
				competition.getLastCounter());
		AchievementManager.getInstance().removeCounter(key);
		
		if(i < 0) 
			i = preferredIndex; 
		
		if(i >= 0) 
			competitions.set(i, competition);
        else 
			competitions.add(competition);
    }
	
	/**
	 * Each local competition is reported with its counter, current newValue, id and the number of
	 * factories bought for it.
	 */
	public void loadCompetitions(final CompetitionCallback callback, final boolean showLoader) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String,Object>>();
		for(Competition competition: competitions) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("counter", competition.getCounter());
			item.put("count", competition.getNewValue());
			item.put("id", competition.getCompetitionId());
			item.put("factoryCount", ServiceLocator.getPurchaseManager().getCompetitionFactories(String.valueOf(competition.getCompetitionId())).size());
			data.add(item);
		}

		CompetitionCallback c = new CompetitionCallback() {
			
			@Override
			public void onSuccess(Object result) {

				if (result instanceof HashMap) {
					HashMap<String, Object> res = (HashMap<String, Object>) result;
					if (res.containsKey("data")) {
						HashMap<String, Object> data = (HashMap<String, Object>) res.get("data");
						ArrayList<HashMap<String, Object>> competitions_list = (ArrayList<HashMap<String, Object>>) data
								.get("items");
						ArrayList<HashMap<String, Object>> filteredCompetitions = new ArrayList<HashMap<String, Object>>();
						// Items with neither "competitionId" nor "id" are skipped; the rest are
						// kept in server order.
						for(HashMap<String, Object> competition: competitions_list) {
							String competitionId = null;
							if(competition.containsKey("competitionId"))
								competitionId = String.valueOf(competition.get("competitionId"));
							else if(competition.containsKey("id"))
								competitionId = String.valueOf(competition.get("id"));
							else
								continue;
							
							String counter = String.valueOf(competition.get("counter"));
							indexOfCompetition(competitionId, counter);
							filteredCompetitions.add(competition);
						}
						
						// The list is rebuilt from scratch, so addCompetition only replaces a
						// finished entry added earlier in this same reply.
						competitions.clear();
						if(showLoader)
							currentCompetitions.clear();
						for (HashMap<String, Object> competition : filteredCompetitions) {
							addCompetition(competition);


							// A load with a loader only records the ids and never sets the badge.
							if(showLoader) {
								if(competition.containsKey("competitionId"))
									currentCompetitions.add((String)competition.get("competitionId"));
								else if(competition.containsKey("id"))
									currentCompetitions.add((String)competition.get("id"));
							}
						}
						boolean has_reward = false; 
						// On a silent load, the badge is set when any loaded id was not in the
						// previous set, and the set then becomes the current ids.
						if(!showLoader) {
							for(Competition comp: competitions)
								if(!currentCompetitions.contains(comp.getCompetitionId()))
									has_reward = true;
							
							currentCompetitions.clear();
							for(Competition comp: competitions)
								currentCompetitions.add(comp.getCompetitionId());
						}
						removeOldCounters();
						
						if (callback != null)
							callback.onSuccess(result);

						// The server's "hasReward" flag can also set the badge, but only on silent
						// loads.
						if(has_reward || (!showLoader && CommonUtils.toBoolean(data.get("hasReward")))) 
							IslandScene.getInstance().getToolbar().showCompetitionsBadge();
					}
				}
			}
			
			@Override
			public void onFailure() {
				if (callback != null)
					callback.onFailure();
			}
		};
		
		// Silent loads also suppress error dialogs.
		requestCompetitionList(showLoader, data, c, !showLoader);
    }
	
	// Removes the upload counters of competitions older than the oldest current one.
	public void removeOldCounters() {
		if(oldCountersRemoved)
			return;
		
		// Finds the lowest current competition id; with no competitions it returns early and
		// leaves the flag unset, so it is tried again later.
		int cId = Integer.MAX_VALUE;
		for(Competition comp: getCompetitions()) {
			cId = CommonUtils.toInt((Object) comp.getCompetitionId())<cId?CommonUtils.toInt((Object) comp.getCompetitionId()):cId; 
		}
		
		if(cId == Integer.MAX_VALUE)
			return;
		
		Set<String> keys = new HashSet<String>();
		keys.addAll(AchievementManager.getInstance().getCounters().keySet());
		// Example: lowest id 5 removes counters whose key contains
		// "count_competition_res_uploaded_0_" up to "..._4_"; the trailing underscore keeps id 1
		// from matching id 14.
		for(int i=0; i<cId; i++)
			for(String key: keys)
				if(key.contains("count_competition_res_uploaded_" + i + "_"))
					AchievementManager.getInstance().removeCounter(key);	
		
		oldCountersRemoved = true;
	}
	
	public void clearCompetitions() {
		// Stored times are cleared on every entry before the list is emptied.
		for(Competition comp: competitions)
			comp.clearStoredTime();
		competitions.clear();
	}
	
	/**
	 * The map holds the live lists, not copies, so later changes show up in a map taken earlier.
	 */
	public HashMap<String, Object> saveState() {
		HashMap<String, Object> state = new HashMap<String, Object>();
		
		state.put("rewards", rewards);
		state.put("appliedRewards", appliedRewards);
		state.put("currentCompetitions", currentCompetitions);
		state.put("mOldCountersRemoved", oldCountersRemoved);
		
		return state;
	}
	
	/**
	 * Keys missing from the state leave the current values unchanged; a null state changes
	 * nothing.
	 */
	public void restoreState(HashMap<String, Object> state) {
		if(state != null) {
			if(state.containsKey("rewards"))
				rewards = (ArrayList<HashMap<String, Object>>)state.get("rewards");
			if(state.containsKey("appliedRewards"))
				appliedRewards = (ArrayList<String>)state.get("appliedRewards");
			if(state.containsKey("currentCompetitions"))
				currentCompetitions = (ArrayList<String>)state.get("currentCompetitions");
			if(state.containsKey("mOldCountersRemoved"))
				oldCountersRemoved = CommonUtils.toBoolean(state.get("mOldCountersRemoved"));
		}
	}
	
	/**
	 * Both id and counter must match; the first match's position wins, and -1 means none.
	 */
	public int indexOfCompetition(String competitionId, String counter) {
		for(Competition comp: competitions)
			if(comp.getCompetitionId().equals(competitionId) && comp.getCounter().equals(counter))
				return competitions.indexOf(comp);
		return -1;
	}
	
	public Competition findCompetition(String competitionId, String counter) {
		for(Competition comp: competitions)
			if(comp.getCompetitionId().equals(competitionId) && comp.getCounter().equals(counter))
				return comp;
		return null;
	}
	
	public ArrayList<Competition> getActiveCompetitions() {
		ArrayList<Competition> activeComps = new ArrayList<Competition>();
		int level = ServiceLocator.getUserProfile().getLevel();
		// Level bounds are exclusive, and 0/0 means open to any level. Example: min 5 and max 10
		// admit levels 6 to 9 only.
		for(Competition c: competitions)
			if((c.getMinLevel() < level && c.getMaxLevel()> level) || (c.getMinLevel() == 0 && c.getMaxLevel() == 0))
				activeComps.add(c);
		return activeComps;
	}
	
	public ArrayList<Competition> getCompetitions() {
		return competitions;
	}

	/**
	 * Returns false, leaving the list unchanged, when a reward with the same rewardId is already
	 * pending.
	 */
	public boolean addReward(HashMap<String, Object> reward) {
		String reward_id = String.valueOf(reward.get("rewardId"));
		for(HashMap<String, Object> r: rewards)
			if(r.containsKey("rewardId") && r.get("rewardId").equals(reward_id)) 
				return false;
		rewards.add(reward);
		return true;
	}
	
	/**
	 * Every pending reward with this id is handled: unapplied ones are claimed, and applied ones
	 * only resend the received notice to the server.
	 */
	public void processRewards(String rewardId, int index) {
		for(HashMap<String, Object> reward: rewards) {
			if(reward.containsKey("rewardId") && rewardId.equals(String.valueOf(reward.get("rewardId")))) {
				if(!isRewardApplied(rewardId))
					claimReward(rewardId, index);
				else {
					sendRewardReceived(rewardId, null);
				}
			}
		}
	}

	public boolean isRewardApplied (String id) {
		for(String appliedId: appliedRewards)
			if(id.equals(appliedId))
				return true;
		return false;
	}
	
	/**
	 * Rewrites items in place into the shape BonusTable expects: mincount and maxcount become
	 * integer min_count and max_count, nested bonus_dict lists become maps with an "items" key,
	 * and items typed "null" or with no type are dropped. A null input gives null.
	 */
	private HashMap<String, Object> convertRewardItems(ArrayList<HashMap<String, Object>> items) {
    	HashMap<String, Object> res = new HashMap<String, Object>();
    	if(items == null) {
			res = null;
		}
    	else {
    		ArrayList<HashMap<String, Object>> itemsList = new ArrayList<HashMap<String, Object>>();
        	for(HashMap<String, Object> item: items) {
        		String type = String.valueOf(item.get("type"));
        		if(item.containsKey("mincount")) {
        			item.put("min_count", CommonUtils.toInt(item.get("mincount")));
        			item.remove("mincount");
        		}

        		if(item.containsKey("maxcount")) {
        			item.put("max_count", CommonUtils.toInt(item.get("maxcount")));
        			item.remove("maxcount");
        		}
        		
        		if(type.equals("bonus_dict")) {
        			HashMap<String, Object> dict = convertRewardItems((ArrayList<HashMap<String, Object>>)item.get("bonus_dict"));
        			if(dict != null)
        				item.put("bonus_dict", dict);
        			itemsList.add(item);
        		} else if(!type.equals("null")) {
					itemsList.add(item);
				}
        	}	

    		res.put("items", itemsList);
		}
    	
    	
    	return res;
    }
    
    /**
     * If several pending rewards share the id, the last one is used; an unknown id returns without
     * any request.
     */
    public void claimReward(final String rewardId, final int index) {
		HashMap<String, Object> reward = null;
		for(HashMap<String, Object> r: rewards) 
			if(r.containsKey("rewardId") && r.get("rewardId").equals(rewardId)) 
				reward = r;
				
		if(reward == null) 
			return;

    	final HashMap<String, Object> converted = convertRewardItems((ArrayList<HashMap<String, Object>>)reward.get("items"));
    	
    	CompetitionCallback c = new CompetitionCallback()  {
			
			@Override
			public void onSuccess(Object result) {
				HashMap<String, Object> data = (HashMap<String, Object>)result;
				// Items are rolled and paid out only when the reply carries a "data" map, but the
				// reward is marked applied after any successful reply.
				if(data.containsKey("data") && data.get("data") instanceof HashMap<?, ?>) {
					BonusTable bonusTable = new BonusTable();
					bonusTable.fillFromMap(converted, "competition_reward_"+rewardId);
					
					ArrayList<RewardItem> items = bonusTable.rollDefault();
					IslandMap island = ServiceLocator.getGameController().getPlayerStats();
					IslandObject admin = island.getObjects().findByName("admin");
					// When the controller's tick is 1, the drop point is the "admin2" object
					// instead of "admin"; if neither exists, items are stored without being
					// spawned.
					if(ServiceLocator.getGameController().getTick() == 1)
						admin = island.getObjects().findByName("admin2");
					// Spawn the reward items at the centre of the administration building
					if(admin != null) {
	 		        	d p = admin.getMainSprite().getPosition();
	 		    		f contentSize = admin.getMainSprite().getContentSize();
	 					// Adds half the content size to the sprite position; for example, position
	 					// (100, 40) with size (60, 80) spawns at (130, 80).
	 					double x = p.a + contentSize.a/2;
	 					double y = p.b + contentSize.b/2;
	 					
	 		    		p = d.c((float)x, (float)y);
	 		    		island.spawnItems(items, p);
	 		    	}

					ServiceLocator.getServerStore().addItems(items);

					ServiceLocator.getGameController().refreshState();
					// Only final placings 0 to 2 count toward the wins achievement.
					if(index >= 0 && index < 3) {
						AchievementManager.getInstance().increaseCounter(1L, "count_competition_wins");
					}
				}

				markRewardApplied(rewardId);
			}
			
			@Override
			public void onFailure() {
			}
		};
		
		sendRewardReceived(rewardId, c);
    }
    
    /**
     * Moves a pending reward to the applied list, recording its id once; an id that is not pending
     * is ignored.
     */
    public void markRewardApplied(String rewardId) {
    	int index = -1;
		for(HashMap<String, Object> r: rewards) 
			if(r.containsKey("rewardId") && r.get("rewardId").equals(rewardId)) 
				index = rewards.indexOf(r);
		
		if(index >= 0) {
			if(!appliedRewards.contains(rewardId))
				appliedRewards.add(rewardId);
			rewards.remove(index);
		}
    }

	/**
	 * For example, id "12" and counter "x" give "count_competition_res_uploaded_12_x", the key
	 * that setCompetition and removeOldCounters delete.
	 */
	public static String uploadCounterKey(String competitionId, String counter) {
		return "count_competition_res_uploaded_" + competitionId + "_" + counter;
	}
	
	public void showDuplicateUploadAlert() {
		MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText), 
				IslandGameController.getLocalizedStringById(R.string.competitions_alert_duplicate_upload_text),
				IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
	}
	
	
	/**
	 * Returns one list per reward tier of distinct item values, ordered by ascending priority: all
	 * tiers when filterSame is set, else the tier at index, else an empty list. An unknown
	 * competition gives null.
	 */
	public ArrayList<Object> getCompetitionValues(String competitionId, String counter, boolean filterSame, int index) {
		ArrayList<Object> res = new ArrayList<Object>();
		ArrayList<ArrayList<HashMap<String, Object>>> rewards_items = new ArrayList<ArrayList<HashMap<String,Object>>>();
		Competition comp = findCompetition(competitionId, counter);
		if(comp == null)
			return null;
		
		
		for(HashMap<String, Object> reward: comp.getRewards()) {
			ArrayList<Object> items = (ArrayList<Object>)reward.get("items");
			rewards_items.add(flattenRewardItems(items));
		}
		
		for(ArrayList<HashMap<String, Object>> items: rewards_items) {
			Collections.sort(items, new Comparator<Object>() {

				@Override
				public int compare(Object a, Object b) {
					// Equal priorities are logged and compare as 0; Collections.sort is stable, so
					// such items keep their original order.
					int first = CommonUtils.toInt(((HashMap<String, Object>)a).get("priority"));
					int second = CommonUtils.toInt(((HashMap<String, Object>)b).get("priority"));
					int result = 0;
					
					if(first > second)
						result = 1;
					else if(first == second) {
						result = 0;
						Log.e("Competitions_Manager", "reward items numbers are equal!");
					} else
						result = -1;
					return result;
				}
				
			});
		}
		
		for(ArrayList<HashMap<String, Object>> items: rewards_items) {
			ArrayList<String> values = new ArrayList<String>();
			HashSet<String> value_set = new HashSet<String>();
			for(HashMap<String, Object> reward: items) {
				String value = String.valueOf(reward.get("value"));
				// Keeps only the first occurrence of each value, so [a, b, a] becomes [a, b].
				if(value_set.contains(value))
					continue;
				values.add(value);
				value_set.add(value);
			}
			res.add(values);
		}
			
		if(filterSame)
			return res;
		else if(index >= 0)
			return (ArrayList<Object>)res.get(index);
		
		return new ArrayList<Object>(); 
	}
	
	/**
	 * Nested bonus_dict lists are inlined recursively, depth first, into one flat list, and items
	 * typed "null" or with no type are dropped.
	 */
	public ArrayList<HashMap<String, Object>> flattenRewardItems(ArrayList<Object> items) {
		ArrayList<HashMap<String, Object>> res = new ArrayList<HashMap<String,Object>>();
		for(HashMap<String, Object> item: (ArrayList<HashMap<String, Object>>)(ArrayList<?>)items) {
			String type = String.valueOf(item.get("type"));
			if(type.equals("bonus_dict")) {
				ArrayList<Object> bonus_dict_items = (ArrayList<Object>)item.get("bonus_dict");
				res.addAll(flattenRewardItems(bonus_dict_items));
			}
			else if(!type.equals("null")) 
				res.add(item);
		}
		return res;
	}
}
