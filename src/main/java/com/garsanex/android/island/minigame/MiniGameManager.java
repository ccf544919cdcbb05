/*
 * Keeps one player's minigame progress: current and minimum difficulty, local rank, the chosen
 * task type, today's rating points, taken daily chests and a weekly request counter, all written
 * to and read back from a map by save and load. Every rank or difficulty change goes through
 * checkMinDifficulty, and the difficulty timer runs only while difficulty sits above the minimum.
 * Task settings are read from the static minigame config by game id and 1-based difficulty. Server
 * calls share the lockRequest flag: sendRequest drops a call while one is pending, and each
 * callback clears the flag before passing the parsed JSON map on. Daily points and chests clear
 * once the stored reset time has passed.
 */
package com.garsanex.android.island.minigame;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.RegisterWindow;
import com.garsanex.android.island.ui.boss.ErrorHandlerWindow;
import com.garsanex.android.island.ui.pvp.PvPSlidingRatingsWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.cocos2d.nodes.CCDirector;

public class MiniGameManager {

    /**
     * "rand" in a config means this class picks moves or time itself and keeps that pick in
     * mCurTaskType until the difficulty changes or reset runs.
     */
    public static final String MINIGAME_TASK_TYPE_RAND = "rand";
    public static final String MINIGAME_TASK_TYPE_MOVES = "moves";
    public static final String MINIGAME_TASK_TYPE_TIME = "time";
    /**
     * checkMinDifficulty sends a difficulty above this back to the minimum instead of capping it
     * at 8.
     */
    public static final int MAX_DIFFICULTY = 8;

    private ResourceManager mManager;
    private MinigameDifficultyTimer mDiffTimer;
    public static final int RATING_WEEK_NONE = 0;
    /**
     * Week last reported by a rating result from the server; set to RATING_WEEK_NONE (0) when a
     * result carries no rating.
     */
    private int mCurrentRatingWeek;
    private int mCurDifficulty;
    private int mMinDifficulty;
    private int mCurrentLocalRank;
    /**
     * Wall-clock millis after which daily points and chests clear; it is not set in the
     * constructor, so it starts at 0 and the first checkTDailyProgressTimeToReset resets at once.
     */
    private long mResetTime;

    /**
     * An empty string means no random task type has been picked yet.
     */
    private String mCurTaskType;

    /**
     * Chest index to taken flag; an index with no entry reads as not taken.
     */
    private HashMap<Integer,Boolean> dailyChestsTaken;
    private int mTodayRatingPoints;

    /**
     * Set by sendRequest and cleared in every request callback; volatile so that each thread sees
     * the latest write.
     */
    private volatile boolean lockRequest = false;
    /**
     * Sent as "count" with each result and raised by one after each result response that carries
     * data; zeroed when the rating week changes.
     */
    private int mRequestCounter;

    /**
     * Seconds in 24 hours; it is multiplied by 1000 where it is added to a millisecond time.
     */
    private static final long TIME_BEFORE_RESET = 60 * 60 * 24;
    public long getResetTime()
    {
        return mResetTime;
    }

    /**
     * Hands the server's error map to ErrorHandlerWindow unchanged.
     */
    public static void errorHandling(HashMap<String, Object> dict){
        ErrorHandlerWindow.show(dict);
    }

    /**
     * Builds a map with only a "msg" key holding the localized network error text, the same shape
     * that errorHandling passes on.
     */
    public static void showNetworkError(){
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("msg", CCDirector.theApp.getString(R.string.networkErrorText));
        ErrorHandlerWindow.show(params);
    }
    
    /**
     * The resource manager is taken from the profile state here, so the profile state must exist
     * before this object is built.
     */
    public MiniGameManager()
    {
        mCurDifficulty = 1;
        mMinDifficulty = 1;
        mCurrentLocalRank = 1;
        mCurTaskType = "";
        mTodayRatingPoints = 0;
        mManager = ServiceLocator.getProfileState().getResourceManager();
        mDiffTimer = new MinigameDifficultyTimer();
        dailyChestsTaken = new HashMap<Integer, Boolean>();
        resetDailyChests();
        mRequestCounter = 0;
        mCurrentRatingWeek = 0;
    }

    public void load(HashMap<String, Object> dict) {
        if(dict == null)
            return;

        mCurDifficulty = AndroidHelpers.getIntValue(dict.get("mCurDifficulty"));
        mMinDifficulty = AndroidHelpers.getIntValue(dict.get("mMinDifficulty"));
        mCurrentLocalRank = AndroidHelpers.getIntValue(dict.get("mCurrentLocalRank"));
        // A missing key leaves the task type empty, not the text "null".
        // getMinigameTaskType therefore treats it as empty.
        mCurTaskType = dict.get("mCurTaskType") != null ? String.valueOf(dict.get("mCurTaskType")) : "";
        mResetTime = AndroidHelpers.getLongValue(dict.get("mResetTime"));
        mTodayRatingPoints = AndroidHelpers.getIntValue(dict.get("mTodayRatingPoints"));
        // With no stored chest map the current one is kept; otherwise the stored map object itself
        // becomes the live map.
        if (dict.containsKey("dailyChestsTaken"))
            dailyChestsTaken = (HashMap<Integer, Boolean>)dict.get("dailyChestsTaken");

        // The timer restores its own state from its sub-map, which is null when the key is
        // missing.
        mDiffTimer.load((HashMap<String, Object>)dict.get("mDiffTimer"));
        mRequestCounter = AndroidHelpers.getIntValue(dict.get("mRequestCounter"));
        mCurrentRatingWeek = AndroidHelpers.getIntValue(dict.get("mCurrentRatingWeek"));
    }

    /**
     * Keys match those read by load; the chest map is put in by reference, so later
     * setDailyChestTaken calls also change a saved result that is still held.
     */
    public HashMap<String, Object> save() {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("mDiffTimer", mDiffTimer.save());
        res.put("mCurDifficulty", mCurDifficulty);
        res.put("mMinDifficulty", mMinDifficulty);
        res.put("mCurrentLocalRank", mCurrentLocalRank);
        res.put("mCurTaskType", mCurTaskType);
        res.put("mResetTime", mResetTime);
        res.put("dailyChestsTaken", dailyChestsTaken);
        res.put("mTodayRatingPoints", mTodayRatingPoints);
        res.put("mRequestCounter", mRequestCounter);
        res.put("mCurrentRatingWeek", mCurrentRatingWeek);

        return res;
    }

    /**
     * Restores the constructor's defaults, but mResetTime keeps its deadline.
     */
    public void reset() {
        mDiffTimer = new MinigameDifficultyTimer();
        mCurDifficulty = 1;
        mMinDifficulty = 1;
        mCurrentLocalRank = 1;
        mCurTaskType = "";
        mTodayRatingPoints = 0;
        resetDailyChests();
        mRequestCounter = 0;
        mCurrentRatingWeek = 0;
    }

    /**
     * onSuccess receives the parsed response map; onError takes no details.
     */
    public interface MinigameRequestDelegate{
        public void onSuccess(Object result);
        public void onError();
    }

    public int getMinigameDifficulty(){
        return mCurDifficulty;
    }

    public int getMiniGameMinDifficulty() {
        return mMinDifficulty;
    }

    public void setMiniGameMinDifficulty(int difficulty) {
        mMinDifficulty = difficulty;
    }
    
    public int getMiniGameRank() {
        return mCurrentLocalRank;
    }

    /**
     * Only a change of week zeroes the counter: week 12 followed by 12 keeps counting, 12 followed
     * by 13 or by 0 resets it to 0.
     */
    private void setRatingWeek(int week) {
        if (week == mCurrentRatingWeek)
            return;

        mCurrentRatingWeek = week;

        //For new week - refresh request counter
        mRequestCounter = 0;
    }

    public void setMiniGameRank(int rank) {
        mCurrentLocalRank = rank;
        checkMinDifficulty();
    }

    /**
     * Rank only raises the floor: rank 3 makes it at least 2 and rank 4 or above at least 3; a
     * higher floor is never lowered. The current difficulty then drops to the floor if above
     * MAX_DIFFICULTY, or is raised to it if below. Example: rank 4, floor 1, difficulty 9 gives
     * floor 3 and difficulty 3.
     */
    private void checkMinDifficulty() {
        if (mCurrentLocalRank == 3 && mMinDifficulty < 2) {
            mMinDifficulty = 2;
        }
        if (mCurrentLocalRank >= 4 && mMinDifficulty < 3) {
            mMinDifficulty = 3;
        }
        if (mCurDifficulty > MAX_DIFFICULTY)
            mCurDifficulty = mMinDifficulty;
        else if (mCurDifficulty < mMinDifficulty) {
            mCurDifficulty = mMinDifficulty;
        }
    }

    /**
     * dif may be negative. After clamping, the timer restarts from scratch while difficulty is
     * above the floor and stops otherwise. The cleared task type makes a "rand" config pick again.
     * Example: difficulty 8, floor 1, dif +1 gives 9, which clamps to 1, so the timer stops and
     * the notification is still posted.
     */
    public void addMinigameDifficulty(int dif){
        mCurDifficulty += dif;
        checkMinDifficulty();
        if(mCurDifficulty > mMinDifficulty) {
            stopMinigameDiffTimer();
            startMinigameDiffTimer();
        }
        else
            stopMinigameDiffTimer();

        mCurTaskType = "";

        if (dif != 0)
            NotificationCenter.defaultCenter().postNotification("NotifyMinigameDifficultyChanged", null, null);
    }

    public void startMinigameDiffTimer(){
        mDiffTimer.start();
    }

    public void stopMinigameDiffTimer(){
        mDiffTimer.stop();
    }

    /**
     * Reports 0 at difficulty 1 without asking the timer; at any higher difficulty it returns the
     * timer's remaining time.
     */
    public long timeToResetDifficulty(){
        if(mDiffTimer !=null && mCurDifficulty > 1)
            return mDiffTimer.timeTillReset();

        return 0;
    }

    /**
     * Each booster id can yield several config entries; empty maps are skipped, and the result
     * lists boosters in the order of the ids, then of their entries.
     */
    public ArrayList<MiniGameBooster> prepareBoosters(ArrayList<String> boosterList){
        ArrayList<MiniGameBooster> res = new ArrayList<MiniGameBooster>();
        for (String boosterId : boosterList)
        {
            ArrayList<HashMap<String,Object>> infoList = mManager.miniGameBooster(boosterId);
            for(HashMap<String,Object> item : infoList){
                if(item.size() <= 0)
                    continue;

                String type = (String)item.get("type");
                float value = AndroidHelpers.getFloatValue(item.get("value"));
                MiniGameBooster boost = new MiniGameBooster(type, value);
                res.add(boost);
            }
        }

        return res;
    }

    /**
     * The "difficulties" list is 1-based here: difficulty 1 reads index 0. Returns null when the
     * game or its list is missing; a difficulty past the list's end makes ArrayList.get throw.
     */
    public HashMap<String,Object> getMinigameDifficultyConfig(String gameId, int difficulty) {
        HashMap<String,Object> miniGame = (HashMap<String,Object>) StaticInfo.instance().getMinigames().get(gameId);
        if (miniGame != null && miniGame.containsKey("difficulties")) {
            ArrayList<HashMap<String,Object>> diffConfigs = (ArrayList<HashMap<String,Object>>) miniGame.get("difficulties");
            return diffConfigs.get(difficulty - 1);
        }
        return null;
    }
    
    /**
     * For a "rand" config the stored pick is returned for any game id; other configs return their
     * task_type text. Returns null when there is no config.
     */
    public String getMinigameTaskType(String gameId, int difficulty) {
        HashMap<String,Object> diffConfig = getMinigameDifficultyConfig(gameId,difficulty);
        if (diffConfig != null) {
            if (String.valueOf(diffConfig.get("task_type")).equals(MINIGAME_TASK_TYPE_RAND)) {
                // Picks only when no type is stored yet, so repeated calls in one difficulty give
                // the same answer.
                if (mCurTaskType == null || mCurTaskType != null && mCurTaskType.equals("")) {
                    Random random = new Random();
                    if (random.nextBoolean())
                        mCurTaskType = MINIGAME_TASK_TYPE_MOVES;
                    else
                        mCurTaskType = MINIGAME_TASK_TYPE_TIME;
                }

                return mCurTaskType;
            } else {
                return String.valueOf(diffConfig.get("task_type"));
            }            
        }
        return null;
    }
    
    /**
     * Returns task_moves only when the resolved type is moves, and 0 otherwise; the lookup may
     * itself make the random pick.
     */
    public int getMinigameTaskMoves(String gameId, int difficulty) {
        HashMap<String,Object> diffConfig = getMinigameDifficultyConfig(gameId,difficulty);
        String taskType = getMinigameTaskType(gameId,difficulty);
        if (taskType.equals(MINIGAME_TASK_TYPE_MOVES)) {
            return AndroidHelpers.getIntValue(diffConfig.get("task_moves"));
        }
        
        return 0;
    }
    
    /**
     * Returns task_time only when the resolved type is time, and 0 otherwise.
     */
    public int getMinigameTaskTime(String gameId,int difficulty){
        HashMap<String,Object> diffConfig = getMinigameDifficultyConfig(gameId,difficulty);
        String taskType = getMinigameTaskType(gameId,difficulty);
        if (taskType.equals(MINIGAME_TASK_TYPE_TIME)) {
            return AndroidHelpers.getIntValue(diffConfig.get("task_time"));
        }
        
        return 0;
    }
    
    public double getMinigameDiffModifier(String gameId,int difficulty){
        HashMap<String,Object> diffConfig = getMinigameDifficultyConfig(gameId,difficulty);
        return AndroidHelpers.getDoubleValue(diffConfig.get("diff_modifier"));
    }
    
    /**
     * The task_score list is indexed by local rank, clamped to its range. Rank 1 reads index 0;
     * rank 5 with three entries reads min(2, 4) = 2; rank 0 reads max(0, -1) = 0.
     */
    public int getMinigameTaskScore(String gameId,int difficulty){
        HashMap<String,Object> diffConfig = getMinigameDifficultyConfig(gameId,difficulty);
        ArrayList<Object> configList = (ArrayList<Object>) diffConfig.get("task_score");
        int index = Math.min(configList.size()-1,Math.max(0,mCurrentLocalRank-1));

        return AndroidHelpers.getIntValue(configList.get(index));
    }
    
    public int getMinigameTaskRatingPoints(String gameId,int difficulty){
        HashMap<String,Object> diffConfig = getMinigameDifficultyConfig(gameId,difficulty);
        return AndroidHelpers.getIntValue(diffConfig.get("rating_points"));
    }

    /**
     * String.valueOf turns a missing reward_chest into the text "null".
     */
    public String getMinigameTaskReward(String gameId,int difficulty){
        HashMap<String,Object> diffConfig = getMinigameDifficultyConfig(gameId,difficulty);
        return String.valueOf(diffConfig.get("reward_chest"));
    }
    
    /**
     * An unregistered player gets onError and the registration window. If another request is still
     * pending, sendRequest drops this one and neither callback fires.
     */
    public void getMinigameRankList(int position,int _size,final MinigameRequestDelegate delegate){

        boolean player = ServiceLocator.getSocial().isPlayerRegistered();
        if (!player) {
            if (delegate != null)
                delegate.onError();
            RegisterWindow.show(null);
            return;
        }
        String requestUrl = "minigameRankList&pos=" + String.valueOf(position) + "&num=" + String.valueOf(_size);
        this.sendRequest(requestUrl, new RequestManager.RequestAdapter(){            
            @Override
            public void onSuccess(int responseCode, byte[] responseData) {
                // The flag is cleared first, so the delegate may start another request from inside
                // its callback.
                lockRequest = false;
                String responseStr = new String(responseData);
                HashMap<String, Object> dict = RequestManager.instance().parseJSONResponse(responseCode, responseStr);
                if (dict != null) {
                    // A server error goes to the error window and the delegate gets no callback; a
                    // response that parses to null also gets no callback.
                    if(dict.containsKey("error")){
                        MiniGameManager.errorHandling(dict);
                    } else if (dict != null && delegate != null) {                        
                        delegate.onSuccess(dict);
                    }
                }
            }
                    
            @Override
            public void onFailure() {
                // A network failure shows the generic message and then reports to the delegate.
                MiniGameManager.showNetworkError();
                lockRequest = false;
                if (delegate != null)
                    delegate.onError();
            }
        });           
    }

    /**
     * Same flow as the rank list, but an unregistered player gets no registration window.
     */
    public void getMinigameRankPos(final MinigameRequestDelegate delegate){

        boolean player = ServiceLocator.getSocial().isPlayerRegistered();
        if (!player) {
            if (delegate != null)
                delegate.onError();
           return;
        }

        String requestUrl = "minigameRankPos";
        this.sendRequest(requestUrl, new RequestManager.RequestAdapter(){
            @Override
            public void onSuccess(int responseCode, byte[] responseData) {
                lockRequest = false;
                String responseStr = new String(responseData);
                HashMap<String, Object> dict = RequestManager.instance().parseJSONResponse(responseCode, responseStr);
                if (dict != null) {
                    if(dict.containsKey("error")){
                        MiniGameManager.errorHandling(dict);
                    } else if (dict != null && delegate!= null) {
                        delegate.onSuccess(dict);
                    }
                }
            }

            @Override
            public void onFailure() {
                MiniGameManager.showNetworkError();
                lockRequest = false;
                if (delegate != null)
                    delegate.onError();
            }
        });
    }
    
    /**
     * Same flow as getMinigameRankList, with the ratings request and the same pos and num paging.
     */
    public void getMinigameRatings(int position,int _size,final MinigameRequestDelegate delegate){

        boolean player = ServiceLocator.getSocial().isPlayerRegistered();
        if (!player) {
            if (delegate != null)
                delegate.onError();
            RegisterWindow.show(null);
            return;
        }
        String requestUrl = "minigameRatings&pos=" + String.valueOf(position) + "&num=" + String.valueOf(_size);
        this.sendRequest(requestUrl, new RequestManager.RequestAdapter(){            
            @Override
            public void onSuccess(int responseCode, byte[] responseData) {
                lockRequest = false;
                String responseStr = new String(responseData);
                HashMap<String, Object> dict = RequestManager.instance().parseJSONResponse(responseCode, responseStr);
                if (dict != null) {
                    if(dict.containsKey("error")){
                        MiniGameManager.errorHandling(dict);
                    } else if (dict != null && delegate != null) {                        
                        delegate.onSuccess(dict);
                    }
                }
            }
                    
            @Override
            public void onFailure() {
                MiniGameManager.showNetworkError();
                lockRequest = false;
                if (delegate != null)
                    delegate.onError();
            }
        });           
    }
    
    /**
     * Same flow as getMinigameRankPos, for the user's own position.
     */
    public void getMinigameUserPos(final MinigameRequestDelegate delegate){

        boolean player = ServiceLocator.getSocial().isPlayerRegistered();
        if (!player) {
            if (delegate != null)
                delegate.onError();
            return;
        }

        String requestUrl = "minigameUserPos";
        this.sendRequest(requestUrl, new RequestManager.RequestAdapter(){
            @Override
            public void onSuccess(int responseCode, byte[] responseData) {
                lockRequest = false;
                String responseStr = new String(responseData);
                HashMap<String, Object> dict = RequestManager.instance().parseJSONResponse(responseCode, responseStr);
                if (dict != null) {
                    if(dict.containsKey("error")){
                        MiniGameManager.errorHandling(dict);
                    } else if (dict != null && delegate!= null) {
                        delegate.onSuccess(dict);
                    }
                }
            }

            @Override
            public void onFailure() {
                MiniGameManager.showNetworkError();
                lockRequest = false;
                if (delegate != null)
                    delegate.onError();
            }
        });
    }

    /**
     * Same flow as getMinigameRankPos, with the minigameUserRank request.
     */
    public void getPlayerMinigameInfo(final MinigameRequestDelegate delegate) {
        boolean player = ServiceLocator.getSocial().isPlayerRegistered();
        if (!player) {
            if (delegate != null)
                delegate.onError();
            return;
        }

        String requestUrl = "minigameUserRank";
        this.sendRequest(requestUrl, new RequestManager.RequestAdapter(){
            @Override
            public void onSuccess(int responseCode, byte[] responseData) {
                lockRequest = false;
                String responseStr = new String(responseData);
                HashMap<String, Object> dict = RequestManager.instance().parseJSONResponse(responseCode, responseStr);
                if (dict != null) {
                    if(dict.containsKey("error")){
                        MiniGameManager.errorHandling(dict);
                    } else if (dict != null && delegate!= null) {
                        delegate.onSuccess(dict);
                    }
                }
            }

            @Override
            public void onFailure() {
                MiniGameManager.showNetworkError();
                lockRequest = false;
                if (delegate != null)
                    delegate.onError();
            }
        });
    }

    /**
     * Sends the score together with the current request counter. Unlike the other requests, a
     * server error goes to delegate.onError and not to the error window.
     */
    public void sendPlayerMinigamePoints(int scores,final MinigameRequestDelegate delegate){

        boolean player = ServiceLocator.getSocial().isPlayerRegistered();
        if (!player) {
            if (delegate != null)
                delegate.onError();
            return;
        }
        String requestUrl = "minigameResult&points=" + scores + "&count=" + mRequestCounter;
        this.sendRequest(requestUrl, new RequestManager.RequestAdapter(){
            @Override
            public void onSuccess(int responseCode, byte[] responseData) {
                lockRequest = false;
                String responseStr = new String(responseData);
                HashMap<String, Object> dict = RequestManager.instance().parseJSONResponse(responseCode, responseStr);
                if (dict != null) {
                    if(dict.containsKey("error") && delegate != null){
                        delegate.onError();
                        return;
                    }

                    if(delegate != null)
                        delegate.onSuccess(dict);

                    // A true "rating" flag records the week and opens the ratings window;
                    // otherwise the week becomes 0. The counter rises after setRatingWeek, so with
                    // counter 5 in week 12, a reply for week 13 zeroes it and then raises it to 1.
                    if (dict.containsKey("data")) {

                        HashMap<String,Object> data = (HashMap<String,Object>)dict.get("data");
                        if (AndroidHelpers.getBooleanValue(data.get("rating"))) {
                            int week = AndroidHelpers.getIntValue(data.get("week"));

                            setRatingWeek(week);

                            PvPSlidingRatingsWindow.showWithMiniGameRequest();
                        } else {
                            setRatingWeek(0);
                        }

                        mRequestCounter++;

                    }
                }
            }

            @Override
            public void onFailure() {
                MiniGameManager.showNetworkError();
                lockRequest = false;
                if (delegate != null)
                    delegate.onError();
            }
        });
    }

    /**
     * The lock is set before the request is posted to the OpenGL view's queue, so a second call
     * made before the first is sent is also dropped. A dropped call never invokes its listener.
     */
    protected void sendRequest(final String request, final RequestManager.RequestListener listener) {
        if (lockRequest) return;
        lockRequest = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                RequestManager.instance().sendPostRequest(ServiceLocator.getSocial().getAppUrl(), request, 15000, 2, listener);
            }
        });
    }
    
    /**
     * Adds without running the daily reset check; only getDailyChestTaken runs that check.
     */
    public void addTodayRatingPoints(int points) {
        mTodayRatingPoints += points;
    }
    
    public int getTodayRatingPoints() {
        return mTodayRatingPoints;
    }
    
    /**
     * Runs the daily reset check first, so flags from an expired day read as false.
     */
    public Boolean getDailyChestTaken(int index) {
        checkTDailyProgressTimeToReset();
        if(dailyChestsTaken != null && dailyChestsTaken.containsKey(index))
            return AndroidHelpers.getBooleanValue(dailyChestsTaken.get(index));
        return false;
    }

    /**
     * Once the current time passes mResetTime, points and chests clear and the next deadline is
     * set 86400 × 1000 ms from now. The window therefore starts at the first check after expiry,
     * not at a fixed time of day.
     */
    public void checkTDailyProgressTimeToReset()
    {
        if (System.currentTimeMillis() > mResetTime)
        {
            mTodayRatingPoints = 0;
            resetDailyChests();
            mResetTime = System.currentTimeMillis() + TIME_BEFORE_RESET * 1000;
        }
    }

    /**
     * Writes without running the reset check.
     */
    public void setDailyChestTaken(int index, Boolean isTaken) {
        dailyChestsTaken.put(index,isTaken);
    }
    
    public void resetDailyChests() {
        dailyChestsTaken = new HashMap<Integer, Boolean>();
    }
    
    /**
     * Index 0 gives only money1 and exp; a higher index also adds money2 equal to the index.
     * Example: index 2 gives 2 money2 plus money1 and exp each at 1.5 times their base.
     */
    public ArrayList<BonusDropItem> getDailyChestContent(int index) {
        ArrayList<BonusDropItem> content = new ArrayList<BonusDropItem>();
        
        if (index > 0)
            content.add(new BonusDropItem("money2",index));
        
        content.add(new BonusDropItem("money1",getDailyChestMoney1Count(index)));
        content.add(new BonusDropItem("exp",getDailyChestExpCount(index)));
        
        return content;
    }
    
    /**
     * The base is 1.06^(level − 2) × 1800, truncated: level 2 gives 1800, so index 1 gives 2250
     * and index 2 gives 2700. Level 12 gives 1.06^10 × 1800 ≈ 3223.5, truncated to 3223. Any index
     * other than 1 or 2 gets the base.
     */
    private int getDailyChestMoney1Count(int index) {
        int profileLevel = ServiceLocator.getProfileState().getLevel();
        int cap = (int)(Math.pow(1.06, profileLevel-2)*10*180);
        switch (index) {
            case 0: 
                return cap;
            case 1: 
                return (int)(cap*1.25);
            case 2: 
                return (int)(cap*1.5);
            default:
                return cap;
        }
    }
    
    /**
     * The base is level × 16: level 10 gives 160, index 1 gives 200 and index 2 gives 240. Other
     * indexes get the base.
     */
    private int getDailyChestExpCount(int index) {
        int profileLevel = ServiceLocator.getProfileState().getLevel();
        int cap = profileLevel*16;
        switch (index) {
            case 0: 
                return cap;
            case 1: 
                return (int)(cap*1.25);
            case 2: 
                return (int)(cap*1.5);
            default:
                return cap;
        }
    }
}
