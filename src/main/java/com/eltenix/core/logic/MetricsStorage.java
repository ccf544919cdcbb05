/*
 * Holds analytics metrics grouped per level; each entry is a LevelMetrics that carries a LevelData
 * of resource counters. setLevel keeps both the given level and the next one present, and upSpend,
 * upEarned and upBought write into the level after levelupTime, relying on that. toJSON turns the
 * levels up to the current one into a JSON object, with putLevelData adding the counters.
 * concatStorage and copyEndLevelResources merge levels in from another storage, and the storage
 * also keeps the current and previous user ids.
 */
package com.eltenix.core.logic;

import com.eltenix.cheat.AppInfoHelper;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetricsStorage implements Serializable {

    private static final long serialVersionUID = 5L;

    public static final String NAME = "MetricsStorage";

    /**
     * Keys are String.valueOf(level), and every lookup below builds its key the same way.
     */
    private HashMap<String, LevelMetrics> userMetrics = new HashMap<String, LevelMetrics>();

    private String userId;
    private String prevUserId;

    /**
     * Seeds levels "1" and "2" through setLevel.
     */
    public MetricsStorage() {
        super();
        setLevel(1, null, false);
    }

    /**
     * this() runs first, so levels "1" and "2" always exist; new MetricsStorage(5) holds "1", "2",
     * "5" and "6".
     */
    public MetricsStorage(int level) {
        this();
        setLevel(level, null, false);
    }

    /**
     * Synchronized on this storage. Returns false, touching no level, when the SDK's network
     * storage is absent or refuses the metric; otherwise the level's own addMetric result is
     * logged and returned.
     */
    public synchronized boolean addMetric(int level, final Metric metric) {
        NetworkStorage storage = SDKClient.getInstance().getNetworkStorage();
        if (storage != null && storage.canAddMetric(metric)) {
            String key = String.valueOf(level);
            boolean result = userMetrics.get(key).addMetric(metric);
            if (result) {
                CoreLog.i("ElteNix", "Event Add: " + metric.getMetricName());
            } else {
                CoreLog.i("ElteNix", "Failed add " + metric.getMetricName() + " event");
            }
            return result;
        } else {
         return false;
        }
    }

    /**
     * True when any level holds a metric with this name.
     */
    public boolean isMetricExist(String name) {
        for (Map.Entry<String,LevelMetrics> entry : userMetrics.entrySet()) {
            if (entry.getValue().isMetricExist(name))
                return true;
        }
        return false;
    }

    public JSONObject toJSON() {

        JSONObject result = new JSONObject();

        try {

            for (Map.Entry<String, LevelMetrics> entry : userMetrics.entrySet()) {

                LevelData ld = entry.getValue().getLevelData();
                ArrayList<Metric> arrayList = entry.getValue().getMetrics();
                HashMap<String, AggregatedMetric> aggregatedMetrics = entry.getValue().getAggregatedMetrics();

                // levels above the current one are skipped
                if (ld.getLevel() <= SDKClient.getInstance().getUsersStorages().getCurrentLevel()) {

                    JSONObject jsonData = new JSONObject();
                    LevelData data = ld;
                    putLevelData(jsonData, data);

                    // Despite its name this is an object that maps each metric code to a JSON
                    // array of that code's metrics; two metrics with code "A" give
                    // {"A":[{...},{...}]}.
                    JSONObject jsonArray = new JSONObject();

                    if (arrayList.size() > 0) {
                        for (Metric m : arrayList) {
                            if (!jsonArray.has(m.getMetricCode())) {
                                jsonArray.put(m.getMetricCode(), new JSONArray());
                            }
                            jsonArray.getJSONArray(m.getMetricCode()).put(m.toJSON());
                        }
                    }

                    if (aggregatedMetrics.size() > 0) {
                        for (Map.Entry<String, AggregatedMetric> meticEntry : aggregatedMetrics.entrySet()) {
                            AggregatedMetric aggregatedMetric = meticEntry.getValue();
                            // Aggregated metrics only fill codes that no raw metric has already
                            // used, and they add the "entries" value of their own JSON rather than
                            // an array built here.
                            if (!jsonArray.has(aggregatedMetric.getMetricCode())) {
                                jsonArray.put(aggregatedMetric.getMetricCode(),
                                        aggregatedMetric.toJSON().get("entries"));
                            }
                        }
                    }

                    if (jsonArray.length() > 0)
                        jsonData.put("events", jsonArray);

                    // A level with no timestamp, no counters and no events is left out of the
                    // result.
                    if (jsonData.length() > 0)
                        result.put(String.valueOf(entry.getKey()), jsonData);
                }
            }

        } catch (Exception e) {
            // Any failure ends the loop, so the result holds only the levels added before it.
            CoreLog.e("MetricsStorage", "", e);
        }

        return result;
    }

    /**
     * Adds a non-zero timestamp and each non-empty counter map, passing resource names through
     * AppInfoHelper.encode with "UTF-8"; an empty map adds no key.
     */
    private static void putLevelData(JSONObject jsonData, LevelData data) throws Exception {

        if (data.getTimestamp() != 0)
            jsonData.put("timestamp", data.getTimestamp());

        if (data.getBalance().size() > 0) {
            JSONObject balance = new JSONObject();
            for (Map.Entry<String, Integer> entry : data.getBalance().entrySet()) {
                balance.put(AppInfoHelper.encode(entry.getKey(), "UTF-8"), entry.getValue());
            }
            jsonData.put("balance", balance);
        }

        if (data.getEarned().size() > 0) {
            JSONObject earned = new JSONObject();
            for (Map.Entry<String, Integer> entry : data.getEarned().entrySet()) {
                earned.put(AppInfoHelper.encode(entry.getKey(), "UTF-8"), entry.getValue());
            }
            jsonData.put("earned", earned);
        }

        if (data.getSpent().size() > 0) {
            JSONObject spent = new JSONObject();
            for (Map.Entry<String, Integer> entry : data.getSpent().entrySet()) {
                spent.put(AppInfoHelper.encode(entry.getKey(), "UTF-8"), entry.getValue());
            }
            jsonData.put("spent", spent);
        }

        if (data.getBought().size() > 0) {
            JSONObject bought = new JSONObject();
            for (Map.Entry<String, Integer> entry : data.getBought().entrySet()) {
                bought.put(AppInfoHelper.encode(entry.getKey(), "UTF-8"), entry.getValue());
            }
            jsonData.put("bought", bought);
        }
    }

    /**
     * Total metric count, summed over all levels.
     */
    public int size() {
        int size = 0;
        for (LevelMetrics levelMetrics : userMetrics.values()) {
            size += levelMetrics.size();
        }
        return size;
    }

    /**
     * Creates the level if it is missing; otherwise it calls setNew (which cannot clear an earlier
     * new flag) and replaces the balance unless balance is null. It then ensures level + 1 exists,
     * not new and with no balance. Example: setLevel(3, b, true) leaves keys "3" and "4".
     */
    public void setLevel(int level, HashMap<String,Integer> balance, boolean isNew)  {
        String key = String.valueOf(level);
        String nextKey = String.valueOf(level + 1);
        if ( !userMetrics.containsKey(key)) {
            userMetrics.put(key, new LevelMetrics(level, isNew, balance));
        } else {
            userMetrics.get(key).getLevelData().setNew(isNew);
            userMetrics.get(key).getLevelData().setBalance(balance);
        }
        if ( !userMetrics.containsKey(nextKey))
            userMetrics.put(nextKey, new LevelMetrics(level + 1, false, null));
    }
    
    /**
     * Counts go to key levelupTime + 1, so levelupTime 2 writes into "3". That key must already
     * exist, as setLevel guarantees for the level after each level it sets.
     */
    public void upSpend(int levelupTime, int quantity, String resource) {
        String key = String.valueOf(levelupTime + 1);
        userMetrics.get(key).upSpend(resource, quantity);
    }
    
    public void upEarned(int levelupTime, int quantity, String resource) {
        String key = String.valueOf(levelupTime + 1);
        userMetrics.get(key).upEarned(resource, quantity);
    }
    
    public void upBought(int levelupTime, int quantity, String resource) {
        String key = String.valueOf(levelupTime+1);
        userMetrics.get(key).upBought(resource, quantity);
    }

    /**
     * Takes each level above levelupTime from the other storage, clears its metrics and stores
     * that same object here. The source's entry is cleared as well, and both storages share it
     * afterwards.
     */
    public void copyEndLevelResources(int levelupTime, MetricsStorage from) {

        for (Map.Entry<String, LevelMetrics> fromEntry : from.userMetrics.entrySet()) {
            if (fromEntry.getValue().getLevelData().getLevel() > levelupTime) {
                LevelMetrics levelMetrics = fromEntry.getValue();
                levelMetrics.clearMetrics();
                userMetrics.put(fromEntry.getKey(), levelMetrics);
            }
        }
    }

    /**
     * Levels missing here are taken over by reference. Levels present on both sides are merged
     * through the level's concat methods for counters, metrics and aggregated metrics. A null
     * storage is ignored.
     */
    public void concatStorage(MetricsStorage storage) {

        if (storage == null)
            return;

        for (Map.Entry<String, LevelMetrics> fromEntry : storage.userMetrics.entrySet()) {

            String key = fromEntry.getKey();
            LevelMetrics levelMetrics = fromEntry.getValue();

            if (userMetrics.get(fromEntry.getKey()) == null) {
                userMetrics.put(key, levelMetrics);
            } else {
                userMetrics.get(key).concatLevelData(levelMetrics.getLevelData());
                userMetrics.get(key).concatMetrics(levelMetrics.getMetrics());
                userMetrics.get(key).concatAggregatedMetrics(levelMetrics.getAggregatedMetrics());
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("MetricsStorage{");
        builder.append("userMetrics=").append(userMetrics);
        builder.append('}');

        return builder.toString();
    }

    /**
     * The user ids are plain fields and play no part in toJSON.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
    }

    public String getPrevUserId() {
        return prevUserId;
    }
}
