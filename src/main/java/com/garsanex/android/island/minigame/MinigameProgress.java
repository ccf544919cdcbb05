/*
 * Keeps a player's minigame progress and answers questions about it: the current difficulty and
 * its rank-based floor, the task type for a difficulty, today's rating points and which daily
 * chests were taken, all written to and read back from one map by saveState and loadState.
 * Per-difficulty values such as moves, time, score and chest come from the GameConfig minigame
 * entry, with the difficulty used as a 1-based index. Leaderboard and result calls go through
 * sendRequest, which lets only one request run at a time by using the requestInProgress flag. Each
 * listener clears that flag again before it handles the reply.
 */
package com.garsanex.android.island.minigame;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.dialogs.IslandNameDialog;
import com.garsanex.android.island.dialogs2.ErrorDialog;
import com.garsanex.android.island.ac.pvp.SlidingRatingsView;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.cocos2d.h.c;

public class MinigameProgress {
    /**
     * Listener for the server calls. onFailure also fires without any request when the player is
     * not logged in.
     */
    public interface MinigameCallback {
        void onSuccess(Object data);
        void onFailure();
    }

    /**
     * Wall-clock time in milliseconds after which checkDailyReset clears the daily counters. It
     * starts at 0, so the first check always resets.
     */
    private long resetTime;

    private ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();

    /**
     * Set by sendRequest and cleared by each listener on failure or response, so it is shared with
     * callback code. While it is true, further requests are dropped and their listeners are never
     * called.
     */
    private volatile boolean requestInProgress = false;

    /**
     * 1-based level used as an index into the config's difficulties list. clampDifficulty keeps it
     * at or above minDifficulty.
     */
    private int		    	difficulty;
    private int		    	minDifficulty;
    /**
     * Drives the difficulty floor in clampDifficulty and picks the task_score entry in
     * getTaskScore.
     */
    private int		    	localRank;
    /**
     * Empty means the random task type has not been drawn yet for the current difficulty.
     */
    private String			taskType;
    /**
     * Chest number to taken flag. It is replaced with an empty map on reset and on each daily
     * reset.
     */
    private HashMap<Integer, Boolean> dailyChestsTaken;
    private int             todayRatingPoints;

    /**
     * Runs only while difficulty is above its floor (see changeDifficulty).
     */
    private DifficultyTimer diffTimer;

    public MinigameProgress()
    {
        difficulty = 1;
        minDifficulty = 1;
        localRank = 1;
        taskType = "";
        diffTimer = new DifficultyTimer();
        // Creates the chest map, so setChestTaken can be used before any load.
        resetDailyChests();
    }

    public static void handleServerError(HashMap<String, Object> response) {
        ErrorDialog.show(response);
    }

    public static void showNetworkError() {
        HashMap<String, Object> response = new HashMap<>();
        response.put("msg", c.a.getString(R.string.networkErrorText));
        ErrorDialog.show(response);
    }

    /**
     * A null state leaves the current values untouched. Missing numeric keys go through
     * CommonUtils, and a missing task type is left empty, so the random task pick draws one.
     */
    public void loadState(HashMap<String, Object> state)
    {
        if (state != null)
        {
            // Missing keys go through CommonUtils, so the result depends on its handling of null.
            difficulty 	= CommonUtils.toInt(state.get("mCurDifficulty"));
            minDifficulty 	= CommonUtils.toInt(state.get("mMinDifficulty"));
            localRank 	= CommonUtils.toInt(state.get("mCurrentLocalRank"));
            taskType	= state.get("mCurTaskType") != null ? String.valueOf(state.get("mCurTaskType")) : "";
            resetTime = CommonUtils.toLong(state.get("mResetTime"));
            todayRatingPoints = CommonUtils.toInt(state.get("mTodayRatingPoints"));
            // An old state without this key keeps the chest map that is already held.
            if (state.containsKey("dailyChestsTaken"))
                dailyChestsTaken = (HashMap<Integer, Boolean>)state.get("dailyChestsTaken");

            diffTimer.loadState((HashMap<String, Object>)state.get("mDiffTimer"));
        }
    }

    public HashMap<String, Object> saveState()
    {
        HashMap<String, Object> state = new HashMap<String, Object>();
        // Keys match the ones loadState reads, so a saved map can be loaded back as it is.
        state.put("mDiffTimer", diffTimer.saveState());
        state.put("mCurDifficulty", difficulty);
        state.put("mMinDifficulty", minDifficulty);
        state.put("mCurrentLocalRank", localRank);
        state.put("mCurTaskType", taskType);
        state.put("mResetTime", resetTime);
        state.put("dailyChestsTaken", dailyChestsTaken);
        state.put("mTodayRatingPoints", todayRatingPoints);

        return state;
    }

    public void reset()
    {
        diffTimer = new DifficultyTimer();
        difficulty = 1;
        minDifficulty = 1;
        localRank = 1;
        taskType = "";
        todayRatingPoints = 0;
        resetDailyChests();
    }

    public int getDifficulty()
    {
        return difficulty;
    }

    public void setLocalRank(int rank)
    {
        localRank = rank;

        // Re-applies the floor right away, so a higher rank can raise the current difficulty.
        clampDifficulty();
    }

    /**
     * Raises minDifficulty to 2 at rank 3 and to 3 at rank 4 or more, and never lowers it. Then it
     * brings difficulty back into range. For example, rank 4 with difficulty 1 gives min 3 and
     * difficulty 3, and difficulty 9 falls back to the floor, not to 8.
     */
    private void clampDifficulty()
    {
        if ((localRank == 3) && (minDifficulty < 2))
            minDifficulty = 2;

        if ((localRank >= 4) && (minDifficulty < 3))
            minDifficulty = 3;

        if (difficulty > 8)
            difficulty = minDifficulty;
        else
        if (difficulty < minDifficulty)
            difficulty = minDifficulty;
    }

    public void changeDifficulty(int deltaDiffcilty)
    {
        // The delta may be negative. Clamping afterwards keeps the result at or above the floor,
        // for example 3 plus -5 with a floor of 2 gives 2.
        difficulty += deltaDiffcilty;
        clampDifficulty();

        // Above the floor the timer restarts from scratch. At the floor it is only stopped.
        if (difficulty > minDifficulty)
        {
            stopDiffTimer();
            startDiffTimer();
        }
        else
        {
            stopDiffTimer();
        }

        // Cleared even for a zero delta, so a "rand" difficulty draws a new task type on the next
        // getTaskType call.
        taskType = "";

        // The event goes out only when a change was asked for, even if clamping left the value as
        // it was.
        if (deltaDiffcilty != 0)
            EventBus.getInstance().postNotification("NotifyMinigameDifficultyChanged", null, null);
    }

    public void startDiffTimer()
    {
        diffTimer.start();
    }
    public void stopDiffTimer()
    {
        diffTimer.stop();
    }

    public long getTimerValue()
    {
        // At difficulty 1 the timer value is reported as 0, whatever the timer holds.
        if ((diffTimer != null) && (difficulty > 1))
            return diffTimer.getValue();
        return 0;
    }

    public ArrayList<MinigameBooster> buildRewards(ArrayList<String> packNames)
    {
        ArrayList<MinigameBooster> rewardList = new ArrayList<MinigameBooster>();

        // Entries from all packs are added in order into one flat list.
        for (String packName : packNames)
        {
            ArrayList<HashMap<String, Object>> packRewards = resourceManager.getPackItems(packName);
            for (HashMap<String, Object> reward : packRewards)
            {
                // Empty reward maps are skipped. Every other entry becomes one booster with its
                // type and its value as a float.
                if (reward.size() > 0)
                {
                    String type = (String)reward.get("type");
                    float count = CommonUtils.toFloat(reward.get("value"));
                    MinigameBooster boost = new MinigameBooster(type, count);
                    rewardList.add(boost);
                }
            }
        }

        return rewardList;
    }

    public HashMap<String, Object> getDifficultyConfig(String minigameKey, int difficulty)
    {
        HashMap minigameConfig = (HashMap)GameConfig.getInstance().getMinigame().get(minigameKey);

        if ((minigameConfig != null) && (minigameConfig.containsKey("difficulties")))
        {
            // Difficulty 1 maps to the first element. Only a missing minigame entry or a missing
            // difficulties key gives null.
            return (HashMap<String, Object>)((ArrayList)minigameConfig.get("difficulties")).get(difficulty - 1);
        }
        else
            return null;
    }

    public String getTaskType(String minigameKey, int difficulty)
    {
        String type = null;
        HashMap<String, Object> diffConfig = getDifficultyConfig(minigameKey, difficulty);

        if (diffConfig != null)
        {
            // With "rand", the type is drawn once and cached in taskType, which is saved with the
            // state. Later calls return the same type until changeDifficulty or reset clears it.
            if (String.valueOf(diffConfig.get("task_type")).equals("rand"))
            {
                if ((taskType == null) || ((taskType != null) && (taskType.equals(""))))
                {
                    Random rnd = new Random();
                    // Each type has an even chance.
                    if (rnd.nextBoolean())
                        taskType = "moves";
                    else
                        taskType = "time";
                }
                type = taskType;
            }
            else
                type = String.valueOf(diffConfig.get("task_type"));
        }

        // Null when getDifficultyConfig finds no config.
        return type;
    }

    public int getTaskMoves(String minigameKey, int difficulty)
    {
        HashMap<String, Object> diffConfig = getDifficultyConfig(minigameKey, difficulty);

        // May trigger the random draw in getTaskType, so calling this fixes the task type for the
        // difficulty.
        String type = getTaskType(minigameKey, difficulty);

        // Returns 0 when the task is timed, so callers can tell the task kind from the non-zero
        // value.
        if (type.equals("moves"))
            return CommonUtils.toInt(diffConfig.get("task_moves"));

        return 0;
    }
    public int getTaskTime(String minigameKey, int difficulty)
    {
        HashMap<String, Object> diffConfig = getDifficultyConfig(minigameKey, difficulty);

        String type = getTaskType(minigameKey, difficulty);

        if (type.equals("time"))
            return CommonUtils.toInt(diffConfig.get("task_time"));

        return 0;
    }

    public double getDiffModifier(String minigameKey, int difficulty)
    {
        HashMap<String, Object> diffConfig = getDifficultyConfig(minigameKey, difficulty);

        return CommonUtils.toDouble(diffConfig.get("diff_modifier"));
    }

    public int getTaskScore(String minigameKey, int difficulty)
    {
        HashMap<String, Object> diffConfig = getDifficultyConfig(minigameKey, difficulty);

        // A list indexed by local rank. The index is localRank minus 1, clamped to the list's
        // bounds.
        ArrayList<Object> taskScores = (ArrayList<Object>)diffConfig.get("task_score");

        // Example: with three scores, rank 1 uses index 0, rank 5 uses index 2, and rank 0 still
        // uses index 0.
        return CommonUtils.toInt(taskScores.get(Math.min(taskScores.size() - 1, Math.max(0, localRank - 1))));
    }

    public int getRatingPoints(String minigameKey, int difficulty)
    {
        HashMap<String, Object> diffConfig = getDifficultyConfig(minigameKey, difficulty);

        return CommonUtils.toInt(diffConfig.get("rating_points"));
    }

    public String getRewardChest(String minigameKey, int difficulty)
    {
        HashMap<String, Object> diffConfig = getDifficultyConfig(minigameKey, difficulty);

        return String.valueOf(diffConfig.get("reward_chest"));
    }

    public void requestRankList(int offset, int limit, final MinigameCallback callback)
    {
        // Not logged in means failing at once and showing the island name dialog, and no request
        // is sent.
        if (!ServiceLocator.getSocialService().isLoggedIn()) {
            if (callback != null)
                callback.onFailure();
            IslandNameDialog.show(null);
            return;
        }

        // The offset and limit go into the request string as pos and num.
        sendRequest("minigameRankList&pos=" + String.valueOf(offset) + "&num=" + String.valueOf(limit), new RequestManager.CancellableRequestListener() {
            @Override
            public void onRequestFailed() {
                // A network failure shows the error dialog and then tells the caller.
                showNetworkError();
                requestInProgress = false;
                if (callback != null)
                    callback.onFailure();
            }

            @Override
            public void onRawResponse(int code, byte[] data) {
                // The flag is cleared before parsing, so a request can be sent again even if this
                // reply turns out to be unusable.
                requestInProgress = false;
                String strData = new String(data);
                HashMap<String, Object> response = RequestManager.getInstance().parseResponse(code, strData);
                // An empty parse result ends the call with neither callback.
                if (response == null)
                    return;

                if (response.containsKey("error"))
                {
                    // A server error only shows the error dialog. The callback gets neither
                    // onSuccess nor onFailure.
                    handleServerError(response);
                    return;
                }

                if (response != null && callback != null) {
                    callback.onSuccess(response);
                }
            }
        });
    }

    public void requestRankPos(final MinigameCallback callback)
    {
        // Unlike the list requests, a logged-out player gets no name dialog here.
        if (!ServiceLocator.getSocialService().isLoggedIn()) {
            if (callback != null)
                callback.onFailure();
            return;
        }

        sendRequest("minigameRankPos", new RequestManager.CancellableRequestListener() {
            @Override
            public void onRequestFailed() {
                showNetworkError();
                requestInProgress = false;
                if (callback != null)
                    callback.onFailure();
            }

            @Override
            public void onRawResponse(int code, byte[] data) {
                requestInProgress = false;
                String strData = new String(data);
                HashMap<String, Object> response = RequestManager.getInstance().parseResponse(code, strData);
                if (response == null)
                    return;

                if (response.containsKey("error"))
                {
                    handleServerError(response);
                    return;
                }

                if (response != null && callback != null) {
                    callback.onSuccess(response);
                }
            }
        });
    }

    public void requestRatings(int offset, int limit, final MinigameCallback callback)
    {
        if (!ServiceLocator.getSocialService().isLoggedIn()) {
            if (callback != null)
                callback.onFailure();
            IslandNameDialog.show(null);
            return;
        }

        // Follows the same pattern as requestRankList, but with the ratings request.
        sendRequest("minigameRatings&pos=" + String.valueOf(offset) + "&num=" + String.valueOf(limit), new RequestManager.CancellableRequestListener() {
            @Override
            public void onRequestFailed() {
                showNetworkError();
                requestInProgress = false;
                if (callback != null)
                    callback.onFailure();
            }

            @Override
            public void onRawResponse(int code, byte[] data) {
                requestInProgress = false;
                String strData = new String(data);
                HashMap<String, Object> response = RequestManager.getInstance().parseResponse(code, strData);
                if (response == null)
                    return;

                if (response.containsKey("error"))
                {
                    handleServerError(response);
                    return;
                }

                if (response != null && callback != null) {
                    callback.onSuccess(response);
                }
            }
        });
    }

    public void requestUserPos(final MinigameCallback callback)
    {
        if (!ServiceLocator.getSocialService().isLoggedIn()) {
            if (callback != null)
                callback.onFailure();
            return;
        }

        // Uses the same flow as requestRankPos.
        sendRequest("minigameUserPos", new RequestManager.CancellableRequestListener() {
            @Override
            public void onRequestFailed() {
                showNetworkError();
                requestInProgress = false;
                if (callback != null)
                    callback.onFailure();
            }

            @Override
            public void onRawResponse(int code, byte[] data) {
                requestInProgress = false;
                String strData = new String(data);
                HashMap<String, Object> response = RequestManager.getInstance().parseResponse(code, strData);
                if (response == null)
                    return;

                if (response.containsKey("error"))
                {
                    handleServerError(response);
                    return;
                }

                if (response != null && callback != null) {
                    callback.onSuccess(response);
                }
            }
        });
    }

    public void requestUserRank(final MinigameCallback callback)
    {
        if (!ServiceLocator.getSocialService().isLoggedIn()) {
            if (callback != null)
                callback.onFailure();
            return;
        }

        // Uses the same flow as requestRankPos.
        sendRequest("minigameUserRank", new RequestManager.CancellableRequestListener() {
            @Override
            public void onRequestFailed() {
                showNetworkError();
                requestInProgress = false;
                if (callback != null)
                    callback.onFailure();
            }

            @Override
            public void onRawResponse(int code, byte[] data) {
                requestInProgress = false;
                String strData = new String(data);
                HashMap<String, Object> response = RequestManager.getInstance().parseResponse(code, strData);
                if (response == null)
                    return;

                if (response.containsKey("error"))
                {
                    handleServerError(response);
                    return;
                }

                if (response != null && callback != null) {
                    callback.onSuccess(response);
                }
            }
        });
    }

    public void sendResult(int score, final MinigameCallback callback)
    {
        if (!ServiceLocator.getSocialService().isLoggedIn()) {
            if (callback != null)
                callback.onFailure();
            return;
        }

        // The score is sent as the points parameter.
        sendRequest("minigameResult&points=" + score, new RequestManager.CancellableRequestListener() {
            @Override
            public void onRequestFailed() {
                showNetworkError();
                requestInProgress = false;
                if (callback != null)
                    callback.onFailure();
            }

            @Override
            public void onRawResponse(int code, byte[] data) {
                requestInProgress = false;
                String strData = new String(data);
                HashMap<String, Object> response = RequestManager.getInstance().parseResponse(code, strData);
                if (response == null)
                    return;

                // Unlike the other requests, a server error here goes to the callback's onFailure
                // and shows no error dialog.
                if (response.containsKey("error") && callback != null)
                {
                    callback.onFailure();
                }
                else
                {
                    if (callback != null)
                        callback.onSuccess(response);

                    // After a successful result, a true "rating" flag inside "data" opens the
                    // minigame ratings view.
                    if (response.containsKey("data"))
                    {
                        HashMap<String, Object> dataResp = (HashMap<String, Object>)response.get("data");
                        if (dataResp.containsKey("rating")
                                && CommonUtils.toBoolean(dataResp.get("rating")))
                        {
                            SlidingRatingsView.showMinigame();
                        }
                    }
                }
            }
        });
    }

    protected void sendRequest(String request, final RequestManager.RequestListener listener)
    {
        // Only one request may be pending at a time. Later calls return with nothing sent.
        if (!requestInProgress)
        {
            requestInProgress = true;

            final String req = request;
            // The request itself is posted as a Runnable through c.h().f() and not sent on the
            // calling thread.
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    RequestManager.getInstance().requestPost(ServiceLocator.getSocialService().getServerUrl(), req,15000,2, listener);
                }
            });
        }
    }

    public void addRatingPoints(int points)
    {
        // No daily reset is checked here. The points are cleared only when isChestTaken or
        // checkDailyReset runs after resetTime.
        todayRatingPoints += points;
    }

    public int getTodayRatingPoints()
    {
        return todayRatingPoints;
    }

    public Boolean isChestTaken(int chestNumber)
    {
        // Checking a chest can clear all chest flags and today's points if the day has passed.
        checkDailyReset();

        // Chests with no entry count as not taken.
        if ((dailyChestsTaken != null) && (dailyChestsTaken.containsKey(chestNumber)))
        {
            return CommonUtils.toBoolean(dailyChestsTaken.get(chestNumber));
        }
        return false;
    }

    public void checkDailyReset()
    {
        if (System.currentTimeMillis() > resetTime)
        {
            todayRatingPoints = 0;

            resetDailyChests();

            // The next reset is 24 hours from this check, a rolling window and not a calendar day.
            resetTime = System.currentTimeMillis() + 24 * 60 * 60 * 1000;
        }
    }

    public void setChestTaken(int chestNumber, Boolean value)
    {
        // Does not check for the daily reset, so a flag set after resetTime may be cleared by the
        // next isChestTaken call.
        dailyChestsTaken.put(chestNumber, value);
    }

    public void resetDailyChests()
    {
        dailyChestsTaken = new HashMap<Integer, Boolean>();
    }


    private int getMoneyReward(int chestNum)
    {
        int baseReward = 180;
        // The exponent is level minus 2, so level 2 gives the base amount and level 1 gives a bit
        // less.
        int levelMult = ServiceLocator.getUserProfile().getLevel() - 2;

        // Example: at level 2 this is 10 × 1 × 180 = 1800. At level 3 it is 10 × 1.06 × 180,
        // truncated to 1908.
        int reward = (int)(10 * Math.pow(1.06, levelMult) * baseReward);

        switch (chestNum)
        {
            case 0:
                break;
            case 1:
                // The compound assignment narrows back to int. 1800 becomes 2250 for chest 1 and
                // 2700 for chest 2, and any other chest number keeps the base amount.
                reward *= 1.25;
                break;
            case 2:
                reward *= 1.5;
                break;
        }
        return reward;
    }

    private int getExpReward(int chesNum)
    {
        int baseReward = 16;
        int levelMult = ServiceLocator.getUserProfile().getLevel();

        // Grows in a straight line with level. Level 5 gives 80, chest 1 raises that to 100 and
        // chest 2 to 120.
        int reward = baseReward * levelMult;

        switch (chesNum)
        {
            case 0:
                break;
            case 1:
                reward *= 1.25;
                break;
            case 2:
                reward *= 1.5;
                break;
        }
        return reward;
    }

    public ArrayList<RewardItem> createRewards(int chesNum)
    {
        ArrayList<RewardItem> rewards = new ArrayList<RewardItem>();

        // Chest 0 gives only money1 and exp. A higher chest also adds money2 equal to its chest
        // number.
        if (chesNum > 0)
            rewards.add(new RewardItem("money2", chesNum));

        rewards.add(new RewardItem("money1", getMoneyReward(chesNum)));
        rewards.add(new RewardItem("exp", getExpReward(chesNum)));

        return rewards;
    }

};
