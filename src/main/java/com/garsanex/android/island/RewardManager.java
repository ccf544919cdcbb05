/*
 * Keeps pending reward ids grouped by reward type and reports them to the server so that confirmed
 * ids can be dropped. Each group is a map keyed by reward id. putReward and putPvpReward create a
 * missing group on demand, and the has methods query it. sendRewards joins a group's ids into one
 * request, and its response handler removes each id the server echoes back in data.rewardIds,
 * keeping the rest for a later send. Requests are posted as a Runnable to the social service's
 * server URL.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.cocos2d.h.c;

public class RewardManager
{
    private HashMap<String, Object> rewards;

    public RewardManager()
    {
        // Five group names are registered up front, so getRewardGroup returns non-null for them
        // until setRewards replaces the whole map.
        rewards = new HashMap<String, Object>();
        HashMap<String, Object> reward = new HashMap<String, Object>();
        rewards.put("pvp_reward", reward);
        rewards.put("rating_reward", reward);
        rewards.put("auction_reward", reward);
        rewards.put("clan_shop_purchases", reward);
        rewards.put("minigame_week_reward", reward);
    }

    public HashMap<String, Object> getRewards ()
    {
        return rewards;
    }

    public void setRewards (HashMap<String, Object> rewards)
    {
        // A null argument is ignored and the current groups stay.
        if (rewards != null)
        {
            this.rewards = rewards;
        }
    }

    public void resetRewards()
    {
        // Each of the five groups gets its own empty map.
        rewards = new HashMap<String, Object>();
        rewards.put("pvp_reward", new HashMap<String, Object>());
        rewards.put("rating_reward", new HashMap<String, Object>());
        rewards.put("auction_reward", new HashMap<String, Object>());
        rewards.put("clan_shop_purchases", new HashMap<String, Object>());
        rewards.put("minigame_week_reward", new HashMap<String, Object>());
    }

    public HashMap<String, Object> getRewardGroup(String reward)
    {
        return (HashMap<String, Object>)rewards.get(reward);
    }

    public HashMap<String, Object> getPvpRewards()
    {
        return (HashMap<String, Object>)rewards.get("pvp_reward");
    }

    public void putPvpReward(String key, Object reward)
    {
        if (getPvpRewards() == null)
        {
            HashMap<String, Object> pvpReward = new HashMap<String, Object>();
            rewards.put("pvp_reward", pvpReward);
        }

        getPvpRewards().put(key, reward);
    }

    public void putReward(String type, String key, Object reward)
    {
        // Any string is accepted as a group name; an unknown one becomes a new group.
        if (getRewardGroup(type) == null)
        {
            HashMap<String, Object> pvpReward = new HashMap<String, Object>();
            rewards.put(type, pvpReward);
        }

        getRewardGroup(type).put(key, reward);
    }

    public void removeReward(String key, String type)
    {
        HashMap<String, Object> map = (HashMap<String, Object>)rewards.get(type);
        if (map != null)
        {
            map.remove(key);
        }
    }

    public void sendAllRewards()
    {
        for (String type : rewards.keySet())
        {
            sendRewards(type);
        }
    }

    public void sendRewards(final String type)
    {
        HashMap<String, Object> map = getRewardGroup(type);
        if (map != null)
        {
            Set<String> keys = map.keySet();
            if (keys.size() > 0)
            {
                // Ids are joined with ':' in the set's iteration order, so ids a, b and c give
                // "a:b:c". An empty or missing group sends nothing.
                String keyList = "";

                for (int i = 0; i < keys.size() - 1; i++)
                {
                    keyList = keyList + keys.toArray()[i].toString() + ":";
                }
                keyList = keyList + keys.toArray()[keys.size() - 1].toString();
                final RequestManager.RequestListener requestMonitor;
                final String url;
                // pvp_reward and rating_reward go to the pvpRewardReceived action, and every other
                // group goes to rewardReceived.
                if (type.equals("pvp_reward") || type.equals("rating_reward"))
                {
                    url = "pvpRewardReceived&rewardType=" + type + "&rewardIds=" + keyList;
                }
                else
                {
                    url = "rewardReceived&rewardType=" + type + "&rewardIds=" + keyList;
                }
                requestMonitor = new RequestManager.CancellableRequestListener()
                {

                    @Override
                    public void onRawResponse(int status, byte[] rawData)
                    {
                        String jsonText = new String(rawData);
                        HashMap<String, Object> response = RequestManager.getInstance().parseResponse(status, jsonText);

                        if (response != null && response.containsKey("data"))
                        {
                            HashMap<String, Object> data = (HashMap<String, Object>)response.get("data");
                            // Only ids the server lists are removed from the group that was sent,
                            // so unconfirmed ids stay for the next send.
                            if (data.containsKey("rewardIds"))
                            {
                                ArrayList<String> rewardIds = (ArrayList<String>)data.get("rewardIds");
                                for (String rewardId : rewardIds)
                                {
                                    removeReward(rewardId, type);
                                }
                            }
                        }
                    }

                    // Nothing is removed on this path, so the group is kept unchanged.
                    @Override
                    public void getUidList()
                    {

                    }
                };
                sendRequest(url, requestMonitor);
            }
        }
    }

    private void sendRequest(final String request, final RequestManager.RequestListener requestMonitor)
    {
        // The request is wrapped in a Runnable and posted, rather than issued on the caller's
        // stack.
        c.h().f().post(new Runnable()
        {

            @Override
            public void run()
            {
                RequestManager.getInstance().requestPost(ServiceLocator.getSocialService().getServerUrl(),
                        request, 15000, 2, requestMonitor);
            }
        });
    }

    public boolean hasPvpReward(String key)
    {
        return hasRewardId("pvp_reward", key);
    }

    public boolean hasRewards(String reward)
    {
        HashMap<String, Object> map = getRewardGroup(reward);
        // A group that exists but is empty counts as having no rewards.
        return (map != null && map.size() > 0);
    }

    public boolean hasRewardId(String reward, String key)
    {
        HashMap<String, Object> map = getRewardGroup(reward);
        if (map != null)
        {
            return map.containsKey(key);
        }
        return false;
    }
}
