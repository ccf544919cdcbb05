/*
 * Tracks rewards the server granted and reports them back so the server can confirm them. Pending
 * rewards sit in a map from reward type to a map of id to value. A separate list of "type;id"
 * strings records every reward that went through addReward, and save and load carry both together.
 * sendRewards calls requestRewardConfirm for each type. That posts the completed and pending ids
 * for the type to the app URL on the GL view's thread, and on success drops from the pending map
 * each id the server returns. rewardAlreadyApply checks both stores to tell whether an id was
 * already seen.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.cocos2d.nodes.CCDirector;

public class ServerRewardManager {

    /**
     * Entries are "type;id". addReward appends without duplicates and clears the whole list once
     * it passes 150, so it never holds more than 151 entries.
     */
    public ArrayList<String> mCompleteRationReward;

    public final static String PVP_REWARD = "pvp_reward";
    public final static String RATING_REWARD = "rating_reward";
    public final static String AUCTION_REWARD = "auction_reward";
    public final static String CLAN_SHOP_PURCHASES = "clan_shop_purchases";
    public final static String MINIGAME_REWARD = "minigame_week_reward";


    /**
     * The constructor and reset seed the five known types with empty maps. addReward creates a map
     * for any other type the first time it is used.
     */
    private HashMap<String, Object> mReward = new HashMap<String, Object>();

    public ServerRewardManager() {
        mCompleteRationReward = new ArrayList<String>();

        mReward.put(PVP_REWARD, new HashMap<String, Object>());
        mReward.put(RATING_REWARD, new HashMap<String, Object>());
        mReward.put(AUCTION_REWARD, new HashMap<String, Object>());
        mReward.put(CLAN_SHOP_PURCHASES, new HashMap<String, Object>());
        mReward.put(MINIGAME_REWARD, new HashMap<String, Object>());
    }

    /**
     * The live map and list go into the result, not copies, so later changes to this manager show
     * through in what was returned.
     */
    public HashMap<String, Object> save () {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("currentReward", mReward);
        result.put("completeReward", mCompleteRationReward);

        return result;
    }

    @SuppressWarnings("unchecked")
    public void load (HashMap<String, Object> data) {
        if (data == null)
            return;
        // Data without a "currentReward" key is taken as the bare type map itself, and the
        // completed list starts empty.
        if (!data.containsKey("currentReward")) {
            mReward = data;
            mCompleteRationReward = new ArrayList<String>();
            return;
        }

        if (data.containsKey("currentReward"))
            mReward = (HashMap<String, Object>)data.get("currentReward");
        else
            mReward = new HashMap<String, Object>();

        if (data.containsKey("completeReward"))
            mCompleteRationReward = (ArrayList<String>)data.get("completeReward");
        else
            mCompleteRationReward = new ArrayList<String>();
    }

    /**
     * mReward is replaced, but the completed list is cleared in place, so a list reference taken
     * earlier from save() is emptied too.
     */
    public void reset () {
        mReward = new HashMap<String, Object>();
        mReward.put(PVP_REWARD, new HashMap<String, Object>());
        mReward.put(RATING_REWARD, new HashMap<String, Object>());
        mReward.put(AUCTION_REWARD, new HashMap<String, Object>());
        mReward.put(CLAN_SHOP_PURCHASES, new HashMap<String, Object>());
        mReward.put(MINIGAME_REWARD, new HashMap<String, Object>());

        mCompleteRationReward.clear();
    }


    @SuppressWarnings("unchecked")
    public HashMap<String, Object> reward (String rewardType) {
        return (HashMap<String, Object>)mReward.get(rewardType);
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> pvpReward () {
        return (HashMap<String, Object>)mReward.get(PVP_REWARD);
    }

    /**
     * Example: addReward("pvp_reward", "42", v) stores v under "42" in the pvp map and appends
     * "pvp_reward;42" unless it is already listed.
     */
    public void addReward (String rewardType, String id, Object val) {
        if (reward(rewardType) == null) {
            HashMap<String, Object> rew = new HashMap<String, Object>();
            mReward.put(rewardType, rew);
        }
        reward(rewardType).put(id, val);

        if (mCompleteRationReward.size()> 150)
            mCompleteRationReward.clear();

        if (!mCompleteRationReward.contains(rewardType+";"+id))
            mCompleteRationReward.add(rewardType+";"+id);

    }

    public void removePvPReward (String rewardId) {
        if (pvpReward() != null)
            pvpReward().remove(rewardId);
    }
    @SuppressWarnings("unchecked")
    public void removeReward (String rewardId, String rewardType) {
        HashMap<String, Object> rew = (HashMap<String, Object>)mReward.get(rewardType);
        if (rew != null)
            rew.remove(rewardId);
    }

	/**
	 * One request is made per type key, including types whose pending map is empty. Those still
	 * send if completed entries exist for the type.
	 */
	public void sendRewards() {
		for (String key: mReward.keySet())
			requestRewardConfirm(key);
	}

    /**
     * The id list is the completed ids for the type followed by the pending keys. An id that is
     * both pending and completed appears twice: completed "a" with pending {"a","b"} sends
     * "a:a:b".
     */
    public void requestRewardConfirm (final String rewardType) {

        final HashMap<String, Object> confirmRewardData = reward(rewardType);
        if(confirmRewardData == null) return;
        Set<String> set = confirmRewardData.keySet();

        ArrayList<String> tmpArray = getCompleteRewardByType(rewardType);
        for (String key: set)
            tmpArray.add(key);


        // Nothing to report for this type, so no request is made.
        if (tmpArray.size() <= 0)
            return;

        String strIds = "";

        // Ids are joined with ':', with no separator after the last one: ["7","9"] becomes "7:9".
        for(int i =0 ; i < tmpArray.size() - 1; ++i){
            strIds += tmpArray.toArray()[i].toString() + ":";
        }
        strIds += tmpArray.toArray()[tmpArray.size() - 1].toString();

        String request;


        // PvP and rating rewards use the pvpRewardReceived action. Every other type uses
        // rewardReceived.
        if (rewardType.equals(PVP_REWARD) || rewardType.equals(RATING_REWARD)) {
            request = "pvpRewardReceived&rewardType="+rewardType+"&rewardIds="+strIds;
        } else {
            request = "rewardReceived&rewardType="+rewardType+"&rewardIds="+strIds;
        }

        sendRequest(request, new RequestManager.RequestAdapter() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(int code, byte[] body) {
                // Only ids the server lists under data.rewardIds leave the pending map, and the
                // completed list is not touched. On failure nothing changes, so the same ids go
                // out again on the next sendRewards.
                String jsonStr = new String(body);
                HashMap<String, Object> resp = RequestManager.instance().parseJSONResponse(code, jsonStr);
                if (resp != null && resp.containsKey("data")) {
                    HashMap<String, Object> data = (HashMap<String, Object>)resp.get("data");
                    if (data.containsKey("rewardIds")) {
                        for (String rId : (ArrayList<String>)data.get("rewardIds")) {
                            removeReward(rId, rewardType);
                        }
                    }
                }

            }
            @Override
            public void onFailure() {
            }

        });


    }

    private ArrayList<String> getCompleteRewardByType(String type)
    {
        ArrayList<String> rewardGroup = new ArrayList<String>();
        for (String r : mCompleteRationReward)
        {
            // The type is the text before the first ';' and the id is the text between that and
            // any next ';'.
            String[] keys = r.split(";");
            String rType = keys[0];
            String val = keys[1];

            if (rType.equals(type))
            {
                rewardGroup.add(val);
            }
        }
        return rewardGroup;
    }

    /**
     * The request is posted to the GL view's thread rather than sent from the caller's thread, so
     * sendRequest returns before the request starts.
     */
    private void sendRequest(final String postParams, final RequestManager.RequestListener listener) {

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {

            @Override
            public void run() {
                RequestManager.instance().sendPostRequest(ServiceLocator.getSocial().getAppUrl(), postParams, 15000, 2, listener);
            }
        });
    }
    /**
     * True only when the type has a map that holds at least one pending reward.
     */
    public boolean rewardExist(String type) {
        HashMap<String,Object> rewards = reward(type);
        if(rewards != null && rewards.size() > 0) {
            return true;
        }
        return false;
    }
    public boolean rewardExist(String type, String key) {
        HashMap<String,Object> rewards = reward(type);
        if(rewards != null && rewards.containsKey(key)) {
            return true;
        }
        return false;
    }
    public boolean rewardComplete(String type, String key) {
        return mCompleteRationReward.contains(type+";"+key);
    }
    /**
     * True if the id is still pending or is recorded in the completed list. Because that list is
     * cleared past 150 entries, older completed ids stop counting once it is cleared.
     */
    public boolean rewardAlreadyApply(String type, String key) {
        return rewardExist(type, key) || rewardComplete(type, key);
    }
}
