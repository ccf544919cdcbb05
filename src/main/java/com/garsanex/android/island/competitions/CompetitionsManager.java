/*
 * Keeps the client's list of competitions in step with the game server and handles the rewards won
 * in them. Every request goes through sendRequest, which allows only one request at a time through
 * lockRequest. It posts the call to the OpenGL view. The listener from getRequestListener clears
 * the lock, parses the reply and either calls the delegate or shows an error. Replies rebuild
 * mCompetitions through addCompetition and queue won rewards in mRewardsList. applyReward later
 * confirms a reward with the server, grants its bonus and shows the award window. dictionary() and
 * load() save and restore the reward queues, the known competition ids and the counter-pruning
 * flag.
 */
package com.garsanex.android.island.competitions;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlockWindow;
import com.garsanex.android.island.ui.BonusChestAwardWindow;
import com.garsanex.android.island.ui.boss.ErrorHandlerWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.json.JSONArray;

public class CompetitionsManager {
	/**
	 * Log tag used when sorting award lists; the other log calls here use the literal tag
	 * "competitions".
	 */
	public static final String TAG = "Competitions_Manager";
	
	private BlockWindow mBlockWindow;
	/**
	 * Set when a request is sent and cleared by either callback of the listener from
	 * getRequestListener. While it is set, sendRequest returns at once, so the dropped request's
	 * delegate never gets any callback. Being volatile, a write is seen at once by every thread
	 * that reads it.
	 */
	private volatile boolean lockRequest = false;
	/**
	 * Won rewards waiting to be applied, each a map holding "rewardId"; addReward keeps these ids
	 * unique, and rewardApplied removes an entry once it is granted.
	 */
	private ArrayList<HashMap<String,Object>> mRewardsList = new ArrayList<HashMap<String,Object>>();
	/**
	 * Ids of rewards already granted; checkRewardsForApply uses them to only re-confirm receipt
	 * instead of granting a reward twice.
	 */
	private ArrayList<String> mAppliedRewardIds = new ArrayList<String>();
    /**
     * Competition ids from the last list update; non-check updates compare against them to decide
     * whether a new competition should light the badge.
     */
    private ArrayList<String> mCompetitionsId = new ArrayList<String>();
    /**
     * Becomes true after checkForUnnecessaryCounters has pruned old counters; it is saved, so the
     * pruning does not repeat after a reload.
     */
    private boolean 		mOldCountersRemoved = false;

	/**
	 * Competitions built from server data, kept in the order the server listed them.
	 */
	private ArrayList<Competition> mCompetitions = new ArrayList<Competition>();

    /**
     * makeCounter appends a competition id, "_" and a suffix, e.g. id "12" and suffix "wood" give
     * "count_competition_res_uploaded_12_wood".
     */
    public static final String COUNTER_PREFIX = "count_competition_res_uploaded_";
	/**
	 * Item key whose integer value sets the ascending sort order in getPossibleAwardList.
	 */
	public static final String REWARD_ITEM_NUMBER_KEY = "priority";

	// Request listener
	public interface RequestListener {
		void onSuccess();
		void onError();
	}
    /**
     * onSuccess receives the parsed response map; onError runs on a server "error" reply or on a
     * network failure.
     */
    public interface RequestDelegate {
        void onSuccess(Object object);
        void onError();
    }

    /**
     * Sends without the block window.
     */
    protected void sendRequest(String str_params, RequestManager.RequestListener requestListener) {
        sendRequest(true, false, str_params, requestListener);
    }

	protected void sendRequest(boolean cheatData, boolean showBlockWindow, String str_params, RequestManager.RequestListener listener) {
		// A call made while a request is in flight is dropped silently, not queued.
		if (lockRequest) {
			return;
		}

		lockRequest = true;

		// The block window is requested before the request is posted, so it covers the wait for
		// the reply.
		if (showBlockWindow) showBlockWindow();

		// The request starts later, from a runnable posted to the OpenGL view, while the lock is
		// already set when this method returns; 7000 and 2 are passed on to sendPostRequest as
		// given.
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				String url = ServiceLocator.getSocial().getAppUrl();
				RequestManager.instance().sendPostRequest(url, str_params, 7000, 2, listener);
			}
		});
	}

	public void showBlockWindow() {
		// Any current window is dismissed first, so mBlockWindow is null below and a new window is
		// always created in a posted runnable; until that runnable runs, blockWindowIsShow reports
		// false.
		hideBlockWindow();

		if (mBlockWindow == null) {
			final String text = Game.getStringById(R.string.pleaseWaitText);
			CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
				@Override
				public void run() {
					mBlockWindow = new BlockWindow(null, text);
				}
			});
		}
	}

	public void hideBlockWindow() {
		// Dismisses the window and forgets it, so calling this twice is harmless.
		if (mBlockWindow != null) {
			mBlockWindow.dismiss();
			mBlockWindow = null;
		}
	}

	public boolean blockWindowIsShow() {
		return (mBlockWindow != null);
	}

	/**
	 * Listener that shows error alerts to the user.
	 */
	private RequestManager.RequestListener getUsualRequestListener(RequestDelegate delegate) {
		return getRequestListener(delegate,false);
	}

	/**
	 * Each callback clears lockRequest before calling the delegate, so a delegate may send a
	 * follow-up request. Each callback also hides the block window last, whatever the outcome.
	 */
	private RequestManager.RequestListener getRequestListener(final RequestDelegate delegate, final boolean isSilent) {
		return new RequestManager.RequestAdapter() {
			@Override
			public void onSuccess(int statusCode, byte[] body) {
				lockRequest = false;

				String bodyString = new String(body);
				// When parseJSONResponse gives null, neither delegate callback runs, but the lock
				// is still cleared and the block window still hidden.
				HashMap<String, Object> dictionary = RequestManager.instance().parseJSONResponse(statusCode, bodyString);
				if (dictionary != null) {
					// Any reply carrying an "error" key counts as a failure. delegate.onError runs
					// before the alert, and a silent listener skips the alert.
					if (dictionary.containsKey("error")) {
						if (delegate != null) delegate.onError();
						if (!isSilent)  {
							errorHandling(dictionary);
						}
					} else {
						if (delegate != null) delegate.onSuccess(dictionary);
					}
				}
				hideBlockWindow();
			}

			@Override
			public void onFailure() {
				lockRequest = false;

				// On a network failure the error window is shown before delegate.onError runs.
				if (!isSilent) {
					showNetworkError();
				}
				if (delegate!=null) delegate.onError();
				hideBlockWindow();
			}
		};
	}

	public static void errorHandling(HashMap<String, Object> dictionary) {
		if (dictionary.containsKey("error")) {
			int errorCode = AndroidHelpers.getIntValue(dictionary.get("error"));
		}

		// The alert text is the reply's "msg" when present, otherwise the generic connection error
		// text.
		String errorMsg = Game.getStringById(R.string.clan_connection_error);
		String errorTitle = Game.getStringById(R.string.warningTitleText);
		String buttonOkLabel = Game.getStringById(R.string.buttonOkText);

		String text = dictionary.containsKey("msg") ? String.valueOf(dictionary.get("msg")) : errorMsg;

		AlertLayer.showAlert(errorTitle, text, null, null, buttonOkLabel, null);
	}

	public static void showNetworkError() {
        // Wraps the generic connection error text under "msg", the key ErrorHandlerWindow reads.
        HashMap<String, Object> errorMap = new HashMap<String, Object>();
        errorMap.put("msg", Game.getStringById(R.string.clan_connection_error));
        ErrorHandlerWindow.show(errorMap);
	}


	public void requestCompetitionInfo(String competitionId, String tabIcon,String counter,long count,RequestDelegate delegate) {
		Log.d("competitions", "competitionInfo : competitionId = " + competitionId + "; tabIcon = " + tabIcon+ "; counter = " + counter+"; count = " + count);

		// Builds e.g. "competitionInfo&competitionId=5&tabIcon=wood&counter=c&count=40"; this
		// request shows the block window.
		String competitionIdStr = "&competitionId=" + competitionId;
        String tabIconStr = "&tabIcon=" + tabIcon;
		String counterStr = "&counter="+counter;
		String countStr = "&count="+count;

		String params = "competitionInfo" + competitionIdStr + tabIconStr+counterStr+countStr;
		sendRequest(true, true, params, getUsualRequestListener(delegate));

	}

	public void requestCompetitionRewardReceived(String rewardId, RequestDelegate delegate) {
		Log.d("competitions", "competitionRewardReceived : rewardId = " + rewardId);
		// Confirms receipt of a reward with the server, without the block window.
		String rewardIdStr = "&rewardId=" + rewardId;

		String params = "competitionRewardReceived" + rewardIdStr;
		sendRequest(false,false, params, getUsualRequestListener(delegate));

	}


	public void requestCompetitionsList(boolean cheat, ArrayList<HashMap<String,Object>> json,RequestDelegate  delegate, final boolean isSilent) {
		Log.d("competitions", "competitionList");

		// The per-competition maps are sent as one JSON array in the "json" parameter.
		String jsonStr = "&json="+new JSONArray(json).toString();

		String params = "competitionList" + jsonStr;
		// cheat is passed as showBlockWindow, and isSilent decides whether error alerts appear.
		sendRequest(true, cheat, params, getRequestListener(delegate,isSilent));

	}

	/**
	 * Sends the confirmed counter value, or the pending new value when incrementCounter is set. On
	 * success it commits the sent value as the confirmed one; on error it rolls the pending value
	 * back to the confirmed one.
	 */
	public void updateCompetitionInfo(final Competition c,  boolean incrementCounter,final RequestDelegate delegate) {
		final String competitionId = String.valueOf(c.getId());
		final String tabIcon = String.valueOf(c.getTabIcon());
		final String counter = String.valueOf(c.getCounter());

		long countUpd = c.getDictCounterValue();
		if(incrementCounter) countUpd = c.getNewCounterValue();

		// Copied into a final local so the inner delegate can read it.
		final long count = countUpd;

		requestCompetitionInfo(competitionId, tabIcon,counter,countUpd, new RequestDelegate() {
			@Override
			public void onSuccess(Object object) {
				HashMap<String, Object> dictionary = (HashMap<String, Object>)object;
				if(dictionary.containsKey("data"))
				{
					HashMap<String, Object>data = (HashMap<String, Object>)dictionary.get("data");
					// The index is looked up again at reply time, since updateCompetitions may
					// have rebuilt the list meanwhile; when the competition is gone, the list is
					// left as it is.
					int index = getCompetitionIndexByIdAndCounter(competitionId,counter);
					if(index>=0 && index<mCompetitions.size()) {
						c.setCurrentCounterValue(AndroidHelpers.getLongValue(data.get("current_value")));
						c.setDictCounterValue(count);
						// Rebuilds the entry from the returned data, then queues any reward the
						// rebuilt competition reports as won.
						addCompetition(data,index);

						//notification about win
						if(mCompetitions.get(index).getWonReward()!=null) {
							addReward(mCompetitions.get(index).getWonReward());
						}
					}

					// The delegate gets no callback at all when the reply lacks "data".
					if (delegate!=null) delegate.onSuccess(object);

				}

			}

			@Override
			public void onError() {
				// Drops the unsent increment so the next attempt starts from the confirmed value.
				c.setNewCounterValue(c.getDictCounterValue());
				if (delegate!=null) delegate.onError();
			}
		});
	}

	public void addCompetition(HashMap<String, Object> dictionary) {
		// Appends, unless a default-view competition with the same tab icon is found.
		addCompetition(dictionary, -1);
	}


	/**
	 * An existing default-view competition with the same tab icon is replaced in place, and this
	 * overrides index. Otherwise the entry at index is replaced, or the competition is appended
	 * when index is negative. E.g. with [A(wood, default view), B] and a new C with tab wood, C
	 * replaces A at 0. The loop stops at the first match, so checkForDefaultView is not refreshed
	 * on later entries.
	 */
	public void addCompetition(HashMap<String, Object> dictionary, int index) {
		Competition c = new Competition(dictionary);
		Competition c0 = null;
		for(Competition cc:mCompetitions) {
			cc.checkForDefaultView();
			if(cc.getDefaultView()){
				if(cc.getTabIcon().equals(c.getTabIcon())) {
					c0 = cc;
					break;
				}
			}

		}
		int prevIndex = -1;
		if(c0!=null) prevIndex=mCompetitions.indexOf(c0);

		// Removes the achievement counter of the previous round, named from lastCompetitionId and
		// lastCounter.
		AchievementsLogic.sharedLogic().removeValue(makeCounter(c.getLastCompetitionId(), c.getLastCounter()));
		if(prevIndex>=0) index = prevIndex;
		if(index>=0)
			mCompetitions.set(index,c); //update if value exists, insert if not
		else {
			mCompetitions.add(c);
		}
	}




	public void updateCompetitions(final RequestDelegate delegate, boolean isCheck) {
		// Each entry sends counter, the pending count, id and the number of buildings that have a
		// contract for that competition.
		ArrayList<HashMap<String,Object>> data = new ArrayList<HashMap<String, Object>>();


		for(Competition c:mCompetitions) {
			HashMap<String,Object> params = new HashMap<String, Object>();
			params.put("counter",c.getCounter());

			params.put("count",c.getNewCounterValue()) ;
			params.put("id",c.getId());

			params.put("factoryCount", ServiceLocator.getContractsManager().getBuildingsNamesWithContract(String.valueOf(c.getId())).size());
			data.add(params);
		}
		// Check updates show the block window and error alerts; other updates are silent.
		requestCompetitionsList(isCheck,data,new RequestDelegate() {
			@Override
			public void onSuccess(Object object) {
				if (object instanceof HashMap<?,?>) {
					HashMap<String, Object> dictionary = (HashMap<String, Object>) object;

					if (dictionary.containsKey("data")) {
						HashMap<String, Object> data = (HashMap<String, Object>) dictionary.get("data");
                        boolean hasReward = AndroidHelpers.getBooleanValue(data.get("hasReward"));

                        ArrayList<HashMap<String,Object>> items = (ArrayList<HashMap<String,Object>>)data.get("items");

                        ArrayList<HashMap<String,Object>> filtered_items = new ArrayList<>();

                        for(HashMap<String,Object>item:items) {

                            String cID = "";
							// "competitionId" takes precedence over "id"; items with neither are
							// skipped.
							if(item.containsKey("competitionId")) {
								cID= String.valueOf(item.get("competitionId"));
							} else if(item.containsKey("id")) {
								cID= String.valueOf(item.get("id"));
							} else continue;

                            String counter = String.valueOf(item.get("counter"));

                            int index = getCompetitionIndexByIdAndCounter(cID,counter);
							filtered_items.add(item);

                        }


                        // The list is cleared only after a successful reply with "data"; on error
                        // the old list stays.
                        mCompetitions.clear();

                        // Check updates rebuild mCompetitionsId from the reply and never show the
                        // badge.
                        if(isCheck) {
							mCompetitionsId.clear();
						}

						// add competitions to array
						for (HashMap<String, Object> dict : filtered_items) {
							addCompetition(dict);

							if(isCheck) {
								if(dict.containsKey("competitionId"))
									mCompetitionsId.add((String) dict.get("competitionId"));
								else if(dict.containsKey("id"))
									mCompetitionsId.add((String) dict.get("id"));
							}

						}
 						boolean showNotification = false;

						// Otherwise the badge appears when a competition id was not seen in the
						// previous update, or when the server reports hasReward. The id list is
						// then replaced with the current ids.
						if(!isCheck) {
							for( Competition c:mCompetitions) {
								if(!mCompetitionsId.contains(c.getId()))
									showNotification = true;
							}
							mCompetitionsId.clear();
							for( Competition c:mCompetitions) {
								mCompetitionsId.add(c.getId());
							}

							if (hasReward) showNotification = true;
						}


						// Pruning runs here, after the list is rebuilt, because it depends on the
						// smallest current competition id.
						checkForUnnecessaryCounters();
						if (delegate != null)  {
							delegate.onSuccess(object);
						}

						// The badge is shown after the delegate has run.
						if(showNotification) {
							MainScene.instance().getSidePanel().showCompetitionBadge();
						}
					}
				}
			}
			@Override
			public void onError() {
				if (delegate!=null) delegate.onError();
			}
		},!isCheck);

	}

	private void clearCompetitions() {
	}

	/**
	 * Finds the smallest numeric competition id, then removes every achievement counter whose name
	 * contains the prefix plus a lower id plus "_". E.g. with minId 3, names containing
	 * "count_competition_res_uploaded_0_", "_1_" or "_2_" are removed. The trailing "_" keeps id
	 * 11 from matching 1.
	 */
	public void checkForUnnecessaryCounters() {
		if (!mOldCountersRemoved) {
			int minId = Integer.MAX_VALUE;
			for (Competition competition : getCompetitions()) {
				if (AndroidHelpers.getIntValue(competition.getId()) < minId) {
					minId = AndroidHelpers.getIntValue(competition.getId());
				}
			}
			// With no competitions the flag stays false, so pruning is retried after the next
			// update.
			if (minId == Integer.MAX_VALUE) return;

			Set<String> namesOfCountersToRemove = new HashSet<>();
			// The loops run over a copy of the key names, so removeValue does not change the set
			// being iterated.
			namesOfCountersToRemove.addAll(AchievementsLogic.sharedLogic().dictionaryOnlyCounters().keySet());
			for (int i = 0; i < minId; i++) {
				for (String name : namesOfCountersToRemove) {
					String search = COUNTER_PREFIX + i + "_";
					if (name.contains(search)) AchievementsLogic.sharedLogic().removeValue(name);
				}
			}
			mOldCountersRemoved = true;
		}
	}



	/**
	 * Returns the last round's leaders only when the previous round id parses to a positive
	 * number; otherwise, or when nothing matches, it returns null.
	 */
	public ArrayList<HashMap<String, Object>> getLastLeadersForCompetition(String competitionId, String counter) {
		int index = getCompetitionIndexByIdAndCounter(competitionId,counter);
		if (index >= 0 && AndroidHelpers.getIntValue(mCompetitions.get(index).getLastCompetitionId()) > 0) {
			return mCompetitions.get(index).getLastLeaders();
		}
		return null;
	}

	public void reset() {
		// Only the competitions are cleared; the reward queues and known ids stay.
		for(Competition c:mCompetitions) {
			c.reset();
		}
		mCompetitions.clear();
	}


	public HashMap<String, Object> dictionary() {
		// The live lists are stored directly, so changes made after this call also show in the
		// returned map.
		HashMap<String, Object> dictionary = new HashMap<String, Object>();
		dictionary.put("rewards", mRewardsList);
		dictionary.put("appliedRewards", mAppliedRewardIds); // just id as string represent
        dictionary.put("currentCompetitions", mCompetitionsId);
        dictionary.put("mOldCountersRemoved", mOldCountersRemoved);
		return dictionary;
	}

	/**
	 * Only keys that are present replace fields; missing keys keep the current values. The casts
	 * expect the types that dictionary() writes.
	 */
	public void load(HashMap<String, Object> dictionary) {
		if (dictionary != null) {
			if(dictionary.containsKey("rewards"))
                mRewardsList = (ArrayList<HashMap<String, Object>>)dictionary.get("rewards");
			if(dictionary.containsKey("appliedRewards"))
                mAppliedRewardIds = (ArrayList<String>) dictionary.get("appliedRewards");
			if(dictionary.containsKey("currentCompetitions")){
				mCompetitionsId  = (ArrayList<String>) dictionary.get("currentCompetitions");
			}
            if(dictionary.containsKey("mOldCountersRemoved"))
                mOldCountersRemoved = AndroidHelpers.getBooleanValue(dictionary.get("mOldCountersRemoved"));
		}
	}

	/**
	 * Returns the position of the first entry matching both id and counter, or -1 when none
	 * matches.
	 */
	public int getCompetitionIndexByIdAndCounter(String id, String counter) {
		int index = -1;
		for(Competition c:mCompetitions)
			if(c.getId().equals(id) && c.getCounter().equals(counter)) {
				index = mCompetitions.indexOf(c);
				return index;
			}

		return index;
	}

	public Competition getCompetitionByIdAndCounter(String id, String counter) {
		for(Competition c:mCompetitions)
			if(c.getId().equals(id) && c.getCounter().equals(counter)) {
				return c;
			}

		return null;
	}



	public ArrayList<Competition> getAvailableCompetitions(){
		ArrayList<Competition>comps = new ArrayList<Competition>();
		int userLvl = ServiceLocator.getProfileState().getLevel();
		for(Competition c:mCompetitions) {
			// Level bounds are exclusive: with min 5 and max 10, only levels 6 to 9 pass. Min and
			// max both 0 mean no level limit.
			if((c.getMinLevel() < userLvl && c.getMaxLevel() > userLvl)||(c.getMinLevel()==0 && c.getMaxLevel()==0)){

				comps.add(c);
			}
		}
		return comps;
	}

	public ArrayList<Competition> getUnactiveCompetitions(){
		ArrayList<Competition>comps = new ArrayList<Competition>();
		for(Competition c:mCompetitions) {
			// A competition counts as inactive when its dictionary's "active" value is false or
			// missing.
			if(!AndroidHelpers.getBooleanValue(c.dictionary().get("active"))) {
				comps.add(c);
			}
		}
		return comps;
	}

	public ArrayList<Competition> getCompetitions(){
		// The live list is returned, so callers that change it change the manager's state.
		return mCompetitions;
	}


	public boolean addReward(HashMap<String, Object> reward) {
		// Ids are compared as strings; on a duplicate nothing is added and false is returned.
		String rewardId = String.valueOf(reward.get("rewardId"));

		for (HashMap<String, Object> rwr : mRewardsList) { // not add rewards with the same id
			if (rwr.containsKey("rewardId") && rwr.get("rewardId").equals(rewardId)) {
				return false;
			}
		}
		mRewardsList.add(reward);
		return true;
	}

	/**
	 * For each queued reward whose rewardId equals the given id, grants it if not yet applied;
	 * otherwise it only re-confirms receipt with the server.
	 */
	public void checkRewardsForApply(String competitionId, int position) {
        for (HashMap<String, Object> reward : mRewardsList) {
            if (reward.containsKey("rewardId") && competitionId.equals(String.valueOf(reward.get("rewardId")))) {
                if (!isRewardAlreadyApplied(competitionId)) {
                    applyReward(competitionId, position);
                } else {
                    requestCompetitionRewardReceived(competitionId,null);
                }
            }
        }
	}

	public boolean isRewardAlreadyApplied(String id) {
		for (String applied : mAppliedRewardIds) {
			if (id.equals(applied)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns a server reward item list into a Bonus config {"items": list}. The maps are changed in
	 * place: "mincount" and "maxcount" become integer "min_count" and "max_count". Nested
	 * "bonus_dict" lists are replaced by their own config. Items of type "null", or with no type
	 * (String.valueOf gives "null"), are dropped. E.g. {"type":"x","mincount":"5"} becomes
	 * {"type":"x","min_count":5}.
	 */
	private HashMap<String, Object> prepareConfigForBonus(ArrayList<HashMap<String, Object>> basicConfig) {
		HashMap<String, Object> config = new HashMap<String, Object>();

		if (basicConfig == null) {
			return null;
		}
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, Object> confItem : basicConfig) {
			String type = String.valueOf(confItem.get("type"));
			if (confItem.containsKey("mincount")) {
				confItem.put("min_count", AndroidHelpers.getIntValue(confItem.get("mincount")));
				confItem.remove("mincount");
			}
			if (confItem.containsKey("maxcount")) {
				confItem.put("max_count", AndroidHelpers.getIntValue(confItem.get("maxcount")));
				confItem.remove("maxcount");
			}

			if (type.equals("bonus_dict")) {
				HashMap<String, Object> config2 = prepareConfigForBonus((ArrayList<HashMap<String, Object>>)confItem.get("bonus_dict"));

				if (config2 != null) {
					confItem.put("bonus_dict", config2);
				}
				list.add(confItem);
			} else if (!type.equals("null")) {
				list.add(confItem);
			}
		}
		config.put("items", list);

		return config;
	}

	public void applyReward(final String id, final int rewardPos) {

		// The last queued entry with this id wins.
		HashMap<String, Object> reward = null;
		for (HashMap<String, Object> rwr : mRewardsList) {
			if (rwr.containsKey("rewardId") && rwr.get("rewardId").equals(id)) reward = rwr;
		}

		if (reward != null) {
			// The config is built before the request, so the reply only triggers granting.
			final HashMap<String, Object> config = prepareConfigForBonus((ArrayList<HashMap<String, Object>>) reward.get("items"));
			requestCompetitionRewardReceived(id, new RequestDelegate() {

				@Override
				public void onSuccess(Object object) {
					HashMap<String, Object> dictionary = (HashMap<String, Object>)object;
					// The bonus is granted only when the reply has a "data" map. rewardApplied
					// below runs on any successful reply, even one without "data". On error the
					// reward stays queued.
					if (dictionary.containsKey("data") && dictionary.get("data") instanceof HashMap<?, ?>) {

						Bonus bonus = new Bonus();
						// The uid includes the reward id, so each reward gets its own bonus uid.
						String uid = "competition_reward_" + id;
						bonus.load(config, uid);

						ArrayList<BonusDropItem> items = bonus.apply();

						ServiceLocator.getBonuses().applyDropItems(items);
                        // Any failure while building or showing the window is caught, so saving
                        // and the win counter below still run.
                        try {
                            ArrayList<HashMap<String, Object>> chests = (ArrayList<HashMap<String, Object>>) StaticInfo.instance().getCompetitions().get("chest_list");
                            // The icon comes from the first chest in the static competition data.
                            HashMap<String, Object> chest = chests.get(0);
                            String chestId = (String)chest.get("id");
                            String iconName = String.format("competitions/%s.png", chestId);

                            // rewardPos is zero-based, so position 0 shows as place 1.
                            String plateText = String.format(Game.getStringById(R.string.competition_award_plate_text), rewardPos + 1);

                            BonusChestAwardWindow.show(items, Game.getStringById(R.string.competition_reward_title), plateText, iconName, new BonusChestAwardWindow.onClickListener() {

                                @Override
                                public void onOk() {
                                    LogicMap mainMap = ServiceLocator.getGameService().getCurrentMap();
                                    MapObject dropBuilding = mainMap.getDefaultDropBuilding();
                                    if (dropBuilding != null){
                                        CGPoint p = dropBuilding.getSpr().getPosition();
                                        CGSize ss = dropBuilding.getSpr().getContentSize();
                                        // The bonuses drop at the sprite's position plus half its
                                        // size, e.g. (100,200) with size (40,60) gives (120,230).
                                        p = CGPoint.ccp(p.x + ss.width/2, p.y + ss.height/2);
                                        mainMap.showBonuses(items, p);
                                    }
                                }
                            }, Game.getStringById(R.string.buttonOkText), false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
						ServiceLocator.getGameService().saveGame();
						// add win top
						if(rewardPos>=0 && rewardPos<3) {
							AchievementsLogic.sharedLogic().addValue(1L, "count_competition_wins");
						}

					}

					rewardApplied(id);
				}

				@Override
				public void onError() {
				}
			});
		}
    }


	/**
	 * Records the id once in the applied list and removes the last matching queued reward; when
	 * the id is not queued, nothing changes.
	 */
	public void rewardApplied(String id) {
		int index = -1;
		for (HashMap<String, Object> rwr : mRewardsList) {
			if (rwr.containsKey("rewardId") && rwr.get("rewardId").equals(id)) {
				index = mRewardsList.indexOf(rwr);
			}
		}
		if (index >= 0) {
			if (!mAppliedRewardIds.contains(id)) mAppliedRewardIds.add(id);
			mRewardsList.remove(index);
		}
	}

	public static String makeCounter(String competitionId, String addiction) {
		// The same name format is used when removing old-round counters in addCompetition and when
		// pruning by id.
		return COUNTER_PREFIX + competitionId + "_" + addiction;
	}
	public void showDuplicateUploadAlert() {
		AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
				Game.getStringById(R.string.competitions_alert_duplicate_upload_text),
				Game.getStringById(R.string.buttonOkText),
				null);
	}

	/**
	 * Gives the distinct item values of every top reward place,
	 * or only those of the given place when onlyAll is false.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Object> getPossibleAwardList(String competitionId, String counter,  boolean onlyAll, int placeNumber) {
		// Builds one list per top reward, in getTopRewards order. Each is that reward's flattened
		// items sorted ascending by "priority", reduced to distinct "value" strings in first-seen
		// order. E.g. priorities 2/"a", 1/"b", 3/"a" give ["b","a"]. Returns null for an unknown
		// competition.
		ArrayList<Object> result = new ArrayList<>();
		ArrayList<ArrayList<HashMap<String, Object>>> itemsFromRewards = new ArrayList<>();


		Competition competition = getCompetitionByIdAndCounter(competitionId, counter);
		if (competition == null) return null;
		for (HashMap<String, Object> topReward : competition.getTopRewards()) {
			ArrayList<HashMap<String, Object>> items = getItemsFromRewardBonuses((ArrayList<Object>) topReward.get("items"));
			itemsFromRewards.add(items);
		}
		for (ArrayList<HashMap<String, Object>> items : itemsFromRewards) {
			// Equal priorities are only logged, and such items keep their order, because
			// Collections.sort is stable.
			Collections.sort(items, new Comparator<Object>() {
				@Override
				public int compare(Object firstItem, Object secondItem) {
					int number1 = AndroidHelpers.getIntValue(((HashMap<String, Object>) firstItem).get(REWARD_ITEM_NUMBER_KEY));
					int number2 = AndroidHelpers.getIntValue(((HashMap<String, Object>) secondItem).get(REWARD_ITEM_NUMBER_KEY));
					if (number1 > number2) {
						return 1;
					} else if (number1 == number2) {
						Log.e(TAG, "reward items numbers are equal!");
						return 0;
					} else {
						return -1;
					}
				}
			});
		}
		for (ArrayList<HashMap<String, Object>> items : itemsFromRewards) {
			ArrayList<Object> values = new ArrayList<>();
			Set<String> valuesCheck = new HashSet<>();
			for (HashMap<String, Object> item : items) {
				String value = String.valueOf(item.get("value"));
				if (!valuesCheck.contains(value)) {
					values.add(value);
					valuesCheck.add(value);
				}
			}
			result.add(values);
		}
		if (onlyAll) {
			return result;
		} else {
			// placeNumber indexes the per-place lists directly; a negative value gives an empty
			// list.
			if (placeNumber >= 0) {
				return (ArrayList<Object>) result.get(placeNumber);
			} else {
				return new ArrayList<>();
			}
		}

	}

	/**
	 * auxiliary method
	 * @return list containing all non-empty items
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<HashMap<String, Object>> getItemsFromRewardBonuses(ArrayList<Object> finalBonus) {
		// Flattens depth-first: a "bonus_dict" entry is replaced by its expanded children and is
		// not itself kept. Entries of type "null", or with no type, are dropped. E.g. [a,
		// {bonus_dict:[b,c]}] gives [a,b,c].
		ArrayList<HashMap<String, Object>> possibleItems = new ArrayList<>();

		for (HashMap<String, Object> bonusHash : (ArrayList<HashMap<String, Object>>)(ArrayList<?>) finalBonus) {
			String type = String.valueOf(bonusHash.get("type"));
			if (type.equals("bonus_dict")) {
				ArrayList<Object> array2 = (ArrayList<Object>) bonusHash.get("bonus_dict");
				possibleItems.addAll(getItemsFromRewardBonuses(array2));
			} else if  (!type.equals("null")) {
				possibleItems.add(bonusHash);
			}
		}
		return possibleItems;
	}
}
