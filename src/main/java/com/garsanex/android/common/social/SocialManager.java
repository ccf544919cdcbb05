/*
 * Keeps an in-memory table of players keyed by user id, covering the local player, friend-list
 * entries and random community players, and keeps it in step with a game server. Each server call
 * goes through sendRequest as a POST body made of a command name plus &key=value pairs, paired
 * with a SocRequestListener. The listener's base onSuccess parses the JSON reply, keeps its "data"
 * member in mData and writes the outcome into the shared mLastError. Overriding listeners call
 * super.onSuccess first, then read mLastError and mData to update mPlayers, post
 * NotificationCenter events and call a SocialDelegate. save() and load() persist the table, and a
 * one-thread executor drives a status poll that reschedules itself.
 */
package com.garsanex.android.common.social;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.Cancelable;
import com.garsanex.android.common.Checksum;
import com.garsanex.android.common.NaturalDeserializer;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class SocialManager {

    /**
     * Codes compared with mLastError and switched on in showErrorMessage. The base listener stores
     * the reply's numeric "error" field unchanged, so each server code here must equal the number
     * the server sends. ERROR_OK (0) is also the value reset() restores.
     */
    public static final int ERROR_OK = 0;
    public static final int ERROR_SRV_ERROR = 1;
    public static final int ERROR_SRV_MISSING_PARAM = 2;
    public static final int ERROR_SRV_INVALID_PARAM = 3;
    public static final int ERROR_SRV_USER_NOT_FOUND = 4;
    public static final int ERROR_INVALID_NICK = 1000;
    public static final int ERROR_NICK_IN_USE = 1001;
    public static final int ERROR_INVALID_PUBLIC_NAME = 1002;
    /**
     * Client-side code, 1 << 26 = 67,108,864. It is set when a reply cannot be parsed, carries no
     * usable Integer "error", or lacks a field the caller expects. It sits far above every server
     * code in this class.
     */
    public static final int ERROR_CONNECTION_FAILED = 1 << 26;

    //add friend errors.
    public static final int ERROR_NO_FRIEND = 3001;
    /**
     * Server codes for friendRequestAdd. addFriend also sets 3002 and 3003 itself from the local
     * table, without sending a request.
     */
    public static final int ERROR_FRIEND_ALREADY_ADDED = 3002;
    public static final int ERROR_FRIEND_ALREADY_PENDING = 3003;
    public static final int ERROR_FRIEND_REQUEST_NOT_FOUND = 3004;
    public static final int ERROR_TOO_MANY_FRIENDS = 3005;
    public static final int ERROR_FRIEND_DEL_TIMEOUT = 3006;

    /**
     * Redeem (8001-8003) and referral (7001-7002) codes. showErrorMessage maps each one to its own
     * text and gives the three redeem codes the warning title instead of the connection-error
     * title.
     */
    public static final int ERROR_SRV_REDEEM_NOT_FOUND = 8001;
    public static final int ERROR_SRV_REDEEM_ALREADY_USED = 8002;
    public static final int ERROR_SRV_REDEEM_EXPIRED = 8003;
    public static final int ERROR_SRV_REFERRAL_ALREADY_APPLIED = 7001;
    public static final int ERROR_SRV_REFERRAL_NOT_FOUND = 7002;



    /**
     * Delays in seconds between status polls, indexed by mCurrentGetStatusInterval. A reply with
     * invites, or a failed request, resets the index to 0 (60 s). A good reply without invites
     * moves it one step and wraps: after three such replies the index is 3 and the next poll waits
     * 180 s, and after the fifth it is back to 0.
     */
    protected static final int[] getStatusIntervals = {60, 60, 120, 180, 300};
    /**
     * Index into getStatusIntervals. The modulo in setupGetStatusInterval keeps it within 0..4,
     * and reset() puts it back to 0.
     */
    protected int mCurrentGetStatusInterval = 0;

    /**
     * Refresh periods in seconds, compared with TimeSource.timeStatic(). communityCount is sent as
     * the num parameter of randomUsers.
     */
    public static final double communityUpdatePeriod = 60.0;
    public static final int communityCount = 10;
    public static final int maxPlayernameLength = 20;
    public static final double friendsUpdatePeriod = 60.0;
    public static final double profileUpdatePeriod = 60.0;
    public static final String DEFAULT_AVATAR_ID = "0";

    /**
     * STARTED is posted when a non-silent listener is built, and FINISHED when its reply or
     * failure arrives. The NOTIFICATION_ names tell observers which part of the player table
     * changed.
     */
    public static final String ACTION_SHOW_MESSAGE = "ActionShowMessage";
    public static final String ACTION_SOC_REQUEST_STARTED = "ActionSocRequestStarted";
    public static final String ACTION_SOC_REQUEST_FINISHED = "ActionSocRequestFinished";

    public static final String NOTIFICATION_SOCSTATUS_CHANGED = "NotificationSocStatusChanged";
    public static final String NOTIFICATION_FRIENDS_CHANGED = "NotificationFriendsChanged";
    public static final String NOTIFICATION_COMMUNITY_CHANGED = "NotificationCommunityChanged";
    public static final String NOTIFICATION_AVATAR_CHANGED = "NotificationAvatarChanged";

    /**
     * Sent unchanged as the answer parameter of friendRequestAnswer. Locally only DECLINE removes
     * the player; any other value marks the player as a friend.
     */
    public static final int FRIEND_REQUEST_ACCEPT = 1;
    public static final int FRIEND_REQUEST_DECLINE = 2;

    public static final String INVALID_PLAYER_ID = "-1";

    /**
     * Values of PlayerInfo.mStatus. FRIEND, PENDING and FRIENDSHIP_REQUESTED make up the friend
     * list that save() keeps. COMMUNITY entries are dropped and rebuilt on each community refresh.
     * OTHER is the default for a new PlayerInfo and for unknown ids.
     */
    public static final int PLAYER_STATUS_COMMUNITY = 0;
    public static final int PLAYER_STATUS_FRIEND = 1;
    public static final int PLAYER_STATUS_PENDING = 2;
    public static final int PLAYER_STATUS_FRIENDSHIP_REQUESTED = 3;
    public static final int PLAYER_STATUS_OTHER = 4;

    /**
     * Returned by playerStatus and playerSleepStatus for the local player's id instead of a stored
     * value. 5 lies outside both the status range 0-4 and the sleep range 0-3.
     */
    public static final int PLAYER_SELF = 5;


    /**
     * Values of PlayerInfo.mSleepStatus. SLEEP marks a friend inactive for longer than
     * LAST_TIME_PERIOD. PAD marks a friend woken through wakeUpPlayer, until its alarm reset time.
     * PAD_WAKE marks a friend whose pad time ran out. isPlayerWake counts both WAKE and PAD_WAKE
     * as awake.
     */
    public static final int SLEEP_STATUS_WAKE = 0;
    public static final int SLEEP_STATUS_SLEEP = 1;
    public static final int SLEEP_STATUS_PAD = 2;
    public static final int SLEEP_STATUS_PAD_WAKE = 3;


    /**
     * Enforced in two places. updatePlayer stops marking friends SLEEP once mSleepCount reaches
     * it, and checkAlarmClockStatus forces every friend after the fifth counted sleeper back to
     * WAKE.
     */
    private static final int SLEEP_COUNT = 5; //максимально количество заспавших соседей
    //Время в секундах
    public static final long LAST_TIME_PERIOD = 24*60*60*14; //14 дней
    /**
     * Both periods are in seconds: 1,209,600 for the fourteen-day window above and 86,400 here.
     * Callers multiply them by 1000 before comparing with System.currentTimeMillis().
     */
    public static final long PAD_TIME_PERIOD = 24*60*60; //1 день

    /**
     * Returns the live list, not a copy, so a caller's edits change the manager's own state.
     */
    public ArrayList<String> getNonValidFriendList() {
        return nonValidFriendList;
    }

    /**
     * The linear contains check keeps each id in the list at most once, at the cost of one scan
     * per call.
     */
    public void addNonValidFriendList(String neighborId) {
        if (!nonValidFriendList.contains(neighborId))
            nonValidFriendList.add(neighborId);
    }

    public void clearNonValidFriendList() {
        nonValidFriendList.clear();
    }

    private ArrayList<String> nonValidFriendList = new ArrayList();

    /**
     * Number of friends currently counted as SLEEP or unexpired PAD. onGotFriendsFriends seeds it
     * from checkAlarmClockStatus before updating players. updatePlayer then adds one per friend it
     * newly puts to sleep, never past SLEEP_COUNT.
     */
    private int mSleepCount = 0;

    /**
     * Copies the map's values into a new list, so callers may reorder or trim it freely. The
     * PlayerInfo objects are still the ones held in mPlayers. Order follows HashMap iteration and
     * is not defined.
     */
    public ArrayList<PlayerInfo> getPlayerList()
    {
        return new ArrayList(mPlayers.values());
    }

    /**
     * Mutable record for one player. toHashMap and fromHashMap use the field names as keys, so
     * save() output read back by load() rebuilds the same values. updatePlayer fills the record
     * from server replies instead, which use different key names.
     */
    public static class PlayerInfo {

        /**
         * 4 equals PLAYER_STATUS_OTHER, so a record built without a status is outside both the
         * friend list and the community.
         */
        private int mStatus = 4;
        private String mPrivateName;
        private String mPublicName;
        private String mAvatarId;
        private String mClanName;
        private String mClanIcon;
        private long mExp;
        private long mMoney1;
        private String mClanId;
        /**
         * Null until the first setCustomData call or a load that carried it. The getters below
         * treat a null map as empty.
         */
        private HashMap<String, Object> mCustomData;
        /**
         * Epoch milliseconds computed by updatePlayer; resetSleepStatus sets it to 0.
         */
        private long mLastActivityTime;
        private int mSleepStatus;
        /**
         * Epoch milliseconds after which a PAD friend becomes PAD_WAKE in checkAlarmClockStatus;
         * wakeUpPlayer sets it.
         */
        private long mAlarmResetTime;

        /**
         * Leaves the strings null, status 4 and all numbers 0. fromHashMap and onNewPlayer start
         * from this state.
         */
        public PlayerInfo() {
        }

        /**
         * Sets sleep status WAKE and nulls the clan fields explicitly; the result matches the
         * field defaults.
         */
        public PlayerInfo(String privateName, String publicName, String avatarId) {
            super();
            mSleepStatus = 0;
            mPrivateName = privateName;
            mPublicName = publicName;
            mAvatarId = avatarId;
            mClanName = null;
            mClanIcon = null;
            mClanId = null;
        }

        /**
         * Numbers are boxed, and mCustomData is stored by reference rather than copied. Clan
         * fields are left out when null, because fromHashMap would turn a present null value into
         * the string "null" through String.valueOf.
         */
        public HashMap<String, Object> toHashMap() {
            HashMap<String, Object> result = new HashMap<>();
            result.put("mPublicName", mPublicName);
            result.put("mPrivateName", mPrivateName);
            result.put("mAvatarId", mAvatarId);
            result.put("mExp", new Long(mExp));
            result.put("mStatus", new Integer(mStatus));
            result.put("mMoney1", new Long(mMoney1));
            result.put("mCustomData", mCustomData);
            if (mClanName != null)
                result.put("mClanName", mClanName);
            if (mClanIcon != null)
                result.put("mClanIcon", mClanIcon);
            if (mClanId != null)
                result.put("mClanId", mClanId);
            result.put("mLastActivityTime", mLastActivityTime);
            result.put("mSleepStatus",mSleepStatus);
            result.put("mAlarmResetTime",mAlarmResetTime);

            return result;
        }

        // Поля, которые будут храниться в шорт-сейвах
        public HashMap<String, Object> toShortHashMap() {
            // The returned map holds the record's own mCustomData instance.
            HashMap<String, Object> result = new HashMap<>();
            result.put("mCustomData", mCustomData);
            return result;
        }


        /**
         * Every key is optional, and an absent one leaves the field at its default. Exp and money
         * accept either Long or Integer, since a parser can return the same number as either type.
         * mStatus must be an Integer, or the cast throws ClassCastException.
         */
        public static PlayerInfo fromHashMap(HashMap<String, Object> data) {
            PlayerInfo result = new PlayerInfo();
            Object obj;
            obj = data.get("mPublicName");
            if (obj != null)
                result.setPublicName((String) obj);
            obj = data.get("mPrivateName");
            if (obj != null)
                result.setPlayerName((String) obj);
            obj = data.get("mAvatarId");
            if (obj != null)
                result.setAvatarId((String) obj);
            // Example: an exp of 1500 read as Integer is widened to 1500L. A Double or String here
            // matches neither branch, and exp stays 0.
            obj = data.get("mExp");
            if (obj != null) {
                if (obj instanceof Long) {
                    result.setExp(((Long) obj).longValue());
                } else if (obj instanceof Integer) {
                    result.setExp(((Integer) obj).longValue());
                }
            }
            obj = data.get("mStatus");
            if (obj != null)
                result.setStatus(((Integer) obj).intValue());
            obj = data.get("mMoney1");
            if (obj != null) {
                if (obj instanceof Long) {
                    result.setMoney(((Long) obj).longValue());
                } else if (obj instanceof Integer) {
                    result.setMoney(((Integer) obj).longValue());
                }
            }

            obj = data.get("mCustomData");
            if (obj != null)
                result.mCustomData = (HashMap) obj;

            // Uses containsKey rather than a null test. String.valueOf turns a non-string value,
            // such as a numeric clan id 42, into "42".
            if (data.containsKey("mClanName"))
                result.setPlayerClanName(String.valueOf(data.get("mClanName")));
            if (data.containsKey("mClanIcon"))
                result.setPlayerClanIcon(String.valueOf(data.get("mClanIcon")));
            if (data.containsKey("mClanId"))
                result.setPlayerClanId(String.valueOf(data.get("mClanId")));

            result.setLastActivityTime(AndroidHelpers.getLongValue(data.get("mLastActivityTime")));
            result.mSleepStatus = AndroidHelpers.getIntValue(data.get("mSleepStatus"));
            result.mAlarmResetTime = AndroidHelpers.getLongValue(data.get("mAlarmResetTime"));

            return result;
        }

        public void setPlayerName(String playerName) {
            mPrivateName = playerName;
        }

        public String getPlayerName() {
            return mPrivateName;
        }

        public String getPlayerClanName() {
            return mClanName;
        }

        public String getPlayerClanId() {
            return mClanId;
        }

        public void setPlayerClanId(String clanId) {
            mClanId = clanId;
        }

        public void setPlayerClanName(String clanName) {
            mClanName = clanName;
        }

        public String getPlayerClanIcon() {
            return mClanIcon;
        }

        public void setPlayerClanIcon(String clanIcon) {
            mClanIcon = clanIcon;
        }

        public void setPublicName(String publicName) {
            mPublicName = publicName;
        }

        public String getPublicName() {
            return mPublicName;
        }

        public void setStatus(int status) {
            mStatus = status;
        }

        public int getStatus() {
            return mStatus;
        }

        public void setExp(long exp) {
            mExp = exp;
        }

        public long getExp() {
            return mExp;
        }

        public void setMoney(long money) {
            mMoney1 = money;
        }

        public long getMoney() {
            return mMoney1;
        }

        public String getAvatarId() {
            return mAvatarId;
        }

        public void setAvatarId(String avatarId) {
            mAvatarId = avatarId;
        }


        /**
         * Returns null both when the map is absent and when the key is missing.
         */
        public Object getCustomData(String key) {
            if (key != null && mCustomData != null)
                return mCustomData.get(key);
            return null;
        }

        /**
         * containsKey separates a missing key from a stored null. A map restored by fromHashMap
         * may hold a null value, and this method then returns null rather than defValue.
         */
        public Object getCustomData(String key, Object defValue) {
            if (key != null && mCustomData != null && mCustomData.containsKey(key)) {
                return mCustomData.get(key);
            }
            return defValue;
        }

        /**
         * A null key or null value is ignored, so an entry cannot be cleared through this method.
         * The map is created on the first accepted write.
         */
        public void setCustomData(String key, Object data) {
            if (key != null && data != null) {
                if (mCustomData == null) {
                    mCustomData = new HashMap<String, Object>();
                }
                mCustomData.put(key, data);
            }
        }

         public void setLastActivityTime(long lastActivityTime) {
            this.mLastActivityTime = lastActivityTime;
        }

        public long getLastActivityTime() {
            return mLastActivityTime;
        }

        public void setSleepStatus(int sleepStatus) {
            this.mSleepStatus = sleepStatus;
        }

        public int getSleepStatus() {
            return mSleepStatus;
        }

        public void setAlarmResetTime(long alarmResetTime) {
            this.mAlarmResetTime = alarmResetTime;
        }

        public long getAlarmResetTime() {
            return mAlarmResetTime;
        }

    }

    /**
     * Result callback for the request methods below. onSuccess receives the reply's data, a parsed
     * save, or null. onError covers error replies, transport failures and, where cancel is
     * overridden, cancellation. Callers check the delegate for null before using it, except the
     * short-save success path, which needs a non-null delegate.
     */
    public static interface SocialDelegate {

        public void onSuccess(Object data);

        public void onError();
    }

    /**
     * An inner, non-static class, so each listener reads and writes the enclosing manager's
     * mLastError and uses its showErrorMessage. Building a non-silent listener already posts
     * ACTION_SOC_REQUEST_STARTED. An instance should therefore be built right before the request
     * it serves and used for that one request.
     */
    public class SocRequestListener extends RequestManager.RequestAdapter implements Cancelable {

        /**
         * Silent listeners post no STARTED or FINISHED notifications, show no error alerts, and
         * get timeout 0 from sendRequest.
         */
        protected boolean mSilent;
        /**
         * Handed to RequestManager.sendPostRequest by sendRequest. The one-argument constructor
         * uses 2, and uploadMicroSave uses 1.
         */
        protected int mThreadOption;
        /**
         * The "data" member of the last error-free reply. Subclasses cast it to a map or a list
         * depending on the command. It is not cleared on an error reply.
         */
        protected Object mData;

        public SocRequestListener(boolean silent) {
            this(silent, 2);
        }

        public SocRequestListener(boolean silent, int threadOption) {
            super();
            mSilent = silent;
            mThreadOption = threadOption;
            onSocRequestStarted();
        }

        protected void onSocRequestStarted() {
            if (!mSilent) {
                NotificationCenter.defaultCenter().postNotification(ACTION_SOC_REQUEST_STARTED, null, this);
            }
        }

        /**
         * Decodes the body with the platform default charset and lets RequestManager parse it. A
         * parsed reply without "error" stores its data and ERROR_OK. Otherwise mLastError starts
         * as ERROR_CONNECTION_FAILED and is replaced by the reply's "error" when that is an
         * Integer. A wrongly typed "error" or "msg" is logged and stops further reading.
         * Non-silent listeners then show an alert.
         */
        @Override
        public void onSuccess(int status, byte[] data) 
		{
            
			String temp = new String(data);
			HashMap<String, Object> response = RequestManager.instance().parseJSONResponse(status, temp);
			
			// FINISHED is posted before any alert below, on error replies as well as good ones.
			onSocRequestFinished();

			if (response!=null && !response.containsKey("error"))
			{
				mData = response.get("data");
				setLastError(ERROR_OK);
			}
			else
			{
				//TODO more detail error desctiption
				setLastError(ERROR_CONNECTION_FAILED);
            	// error stays null when the reply did not parse or its code was not an Integer.
            	// showError then falls back to the table in showErrorMessage, which still sees
            	// ERROR_CONNECTION_FAILED.
            	Integer error = null;
            	String error_msg = null;
	    		if(response!=null)
            	{
		    		try
		    		{
                		error = (Integer) response.get("error");
                		if (null != error){
                			setLastError(error);
                        }
                		
                		if(response.containsKey("msg"))
                		{
                			error_msg =  (String)response.get("msg");
                		}

		    		}
		    		catch(ClassCastException e)
		    		{
		    			Log.e("SocialManager", "invalid response");
		    		}
                }
	    		
	    		if(!mSilent)
	    		{
                    if(error == null)
                    {
                        showError(error_msg);
                    }
	    			else
                    {
                        String errorStr = CCDirector.sharedDirector().getActivity().getString(R.string.error);
                        String buttonOk = CCDirector.sharedDirector().getActivity().getString(R.string.buttonOkText);

                        // Only ERROR_SRV_MISSING_PARAM builds its alert here, choosing the text by
                        // which parameter name the server's msg contains. userNick gives
                        // error_missing_name, companyName gives error_missing_districtname, and
                        // code gives empty_code. The first match in that order wins. Every other
                        // code goes through showError to the table in showErrorMessage.
                        switch(error)
                        {
                            case SocialManager.ERROR_SRV_MISSING_PARAM:
                            {
                                String errorMessage = null;

                                if(error_msg == null)
                                {
                                    errorMessage = null;
                                }
                                else if(error_msg.contains("userNick"))
                                {
                                    errorMessage = CCDirector.sharedDirector().getActivity().getString(R.string.error_missing_name);
                                }
                                else if(error_msg.contains("companyName"))
                                {
                                    errorMessage = CCDirector.sharedDirector().getActivity().getString(R.string.error_missing_districtname);
                                }
                                else if(error_msg.contains("code"))
                                {
                                    errorMessage = CCDirector.sharedDirector().getActivity().getString(R.string.empty_code);
                                }
                                else
                                    errorMessage = null;
                                // errorMessage is null when msg is absent or names another
                                // parameter, and is passed to AlertLayer as null.
                                AlertLayer.showAlert(errorStr, errorMessage, buttonOk, null);
                                break;
                            }
                            default:
                            {
                                showError(error_msg);
                                break;
                            }
                        }
                    }
	    		}
            }
        }

        /**
         * Overridable, so makeShortSaveSocListener can post FINISHED itself after background
         * parsing instead of from the base onSuccess.
         */
        protected void onSocRequestFinished() {
            if (!mSilent) {
                NotificationCenter.defaultCenter().postNotification(ACTION_SOC_REQUEST_FINISHED, null, null);
            }
        }

        /**
         * Handles a transport failure. mLastError is not touched here, so the alert shows the text
         * for whatever code the last reply left. A cancelled or silent listener shows nothing and
         * posts no FINISHED.
         */
        @Override
        public void onFailure() {
            if (!mSilent && !mCancelFlag) {
                NotificationCenter.defaultCenter().postNotification(ACTION_SOC_REQUEST_FINISHED, null, null);
                showError(null);
            }
        }

        /**
         * Only raises mCancelFlag; in this class that mutes onFailure, while onSuccess still runs.
         * The overrides below call super and then report onError to their delegate.
         */
        @Override
        public void cancel()
        {
            mCancelFlag = true;
        }

        public boolean isSilent() {
            return mSilent;
        }

        /**
         * Routes to the manager's showErrorMessage, which picks the text from mLastError, so the
         * code must be set before this call.
         */
        public void showError(String errorMessage) {
            showErrorMessage(errorMessage);
        }


        public int getThreadOption() {
            return mThreadOption;
        }
    }

    /**
     * NaturalDeserializer.parse does the parsing. Returns the top-level object as a map, or null
     * when parsing throws or the top level is not a HashMap; a failed cast happens inside the try
     * and is caught there.
     */
    protected HashMap<String, Object> parseSave(String text) {

        HashMap<String, Object> data = new HashMap<String, Object>();
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());
        Gson gson = gsonBuilder.create();
        try {
            HashMap<String, Object> result;
            result = (HashMap<String, Object>) NaturalDeserializer.parse(text);
            return result;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * When called from makeShortSaveSocListener this runs on an AsyncTask worker, so
     * onShortInfoReceived overrides run off the main thread too. Entries need a String "id" and a
     * String "data", and others are skipped. An entry whose save text fails to parse still reaches
     * onShortInfoReceived but adds nothing. Example: two entries, one of them unparsable, give a
     * one-element result.
     */
    protected ArrayList<HashMap<String, Object>> parseSaves(ArrayList<HashMap<String, Object>> savesData) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> saveData : savesData) {
            String userId = (String) saveData.get("id");
            String saveStr = (String) saveData.get("data");
            if (userId != null && saveStr != null) {
                HashMap<String, Object> saveDict;
                onShortInfoReceived(userId, saveData);
                saveDict = parseSave(saveStr);
                if (saveDict != null)
                    result.add(saveDict);
            }
        }
        return result;
    }

    /**
     * Hook with an empty body here. It receives each raw entry, id included, before that entry's
     * save text is parsed.
     */
    protected void onShortInfoReceived(String userId, HashMap<String, Object> data) {

    }

    /**
     * requestTimeout is the timeout sendRequest passes for non-silent listeners; silent and null
     * listeners get 0.
     */
    public static final String TAG = "socialManager";
    public static final int requestTimeout = 10000;

    /**
     * Endpoint every request goes to; setAppUrl must run before the first sendRequest.
     */
    protected String mAppUrl;

    /**
     * Set at registration from the reply's uid, or by setPlayerId and load; null means not
     * registered. mRealPlayerId holds the id reported by getStatus, which may differ.
     */
    protected String mPlayerId = null;
    protected String mRealPlayerId = null;
    /**
     * Every known player. The local player is held under mPlayerId, and possibly also under
     * mRealPlayerId as the same object. The status field decides which list a player belongs to.
     */
    protected HashMap<String, PlayerInfo> mPlayers = new HashMap<String, PlayerInfo>();
    /**
     * Free-form values persisted by save and load, such as the cached referral code under
     * "myRefferalCode". load replaces the map instance, while reset clears the existing one.
     */
    private HashMap<String, Object> mCustomSocData = new HashMap<String, Object>();

    /**
     * A single thread, so scheduled polls run one at a time. reset shuts it down and replaces it.
     */
    protected ScheduledThreadPoolExecutor mExecutor = new ScheduledThreadPoolExecutor(1);

    public HashMap<String, Object> getCustomSocData() {
        return mCustomSocData;
    }

    public boolean hasFriendList() {
        return true;
    }

    /**
     * Goes through playerStatus, so the local player counts as PLAYER_SELF and never matches a
     * stored status 0-4.
     */
    public int countOfPlayersByStatus(int status) {
        int result = 0;
        for (String playerId : mPlayers.keySet()) {
            if (playerStatus(playerId) == status)
                result += 1;
        }
        return result;
    }

    /**
     * Counts confirmed friends only; countOfPlayersInFriendlist below also counts pending and
     * requested entries.
     */
    public int countOfFriends() {
        int result = 0;
        for (String playerId : mPlayers.keySet()) {
            if (isPlayerFriend(playerId)) {
                result += 1;
            }
        }
        return result;
    }

    public int countOfPlayersInFriendlist() {

        int result = 0;
        for (String playerId : mPlayers.keySet()) {
            if (isPlayerInFriendList(playerId)) {
                result += 1;
            }
        }
        return result;
    }

    /**
     * Reads the map that save() writes. A stored mPlayerId is kept only together with a non-empty
     * "players" map; otherwise both ids go back to null and the save counts as unregistered.
     * Restored players are added to mPlayers without clearing it first, replacing entries with the
     * same id. mCustomSocData is replaced only when its key is present.
     */
    public void load(HashMap<String, Object> data) {
        if (data == null) {
            return;
        }

        // A non-String value throws ClassCastException. An absent key gives null and skips the
        // player restore.
        mPlayerId = (String) data.get("mPlayerId");
        if (data.containsKey("mRealPlayerId"))
            mRealPlayerId = (String)data.get("mRealPlayerId");

        if (mPlayerId != null) {
            HashMap<String, HashMap<String, Object>> playerData = (HashMap<String, HashMap<String, Object>>) data.get("players");
            if (playerData == null || playerData.isEmpty()) {
                mPlayerId = null;
                mRealPlayerId = null;
            } else {

                for (String key : playerData.keySet()) {
                    HashMap<String, Object> data2 = playerData.get(key);
                    PlayerInfo playerInfo = PlayerInfo.fromHashMap(data2);
                    mPlayers.put(key, playerInfo);
                }
            }
        }

        if (data.containsKey("mCustomSocData")) {
            mCustomSocData = (HashMap<String, Object>) data.get("mCustomSocData");
        }
    }

    /**
     * Keeps the local player and friend-list entries only; community and OTHER players are not
     * written. When mPlayerId is set, mPlayers must hold an entry for it, since toHashMap is
     * called on that entry directly.
     */
    public HashMap<String, Object> save() {
        HashMap<String, Object> result = new HashMap<String, Object>();

        if (mPlayerId != null) {
            result.put("mPlayerId", mPlayerId);

            if (mRealPlayerId != null)
                result.put("mRealPlayerId", mRealPlayerId);

            if (mPlayers != null) {
                HashMap<String, Object> players = new HashMap<String, Object>();
                players.put(mPlayerId, getPlayerInfo(mPlayerId).toHashMap());
                for (String key : mPlayers.keySet()) {
                    if (isPlayerInFriendList(key)) {
                        PlayerInfo playerInfo = getPlayerInfo(key);
                        players.put(key, playerInfo.toHashMap());
                    }
                }
                result.put("players", players);
            }

        }

        // Written even for an unregistered player, so custom data survives without an id.
        result.put("mCustomSocData", mCustomSocData);
        return result;
    }

    /**
     * Drops the id, players, last error, community timer and custom data, and restarts the
     * executor. mRealPlayerId, mFriendsUpdateTime, mSleepCount and the non-valid friend list keep
     * their values. No poll is scheduled afterwards until updateStatus runs again.
     */
    public void reset() {
        mCommunityUpdateTime = 0;
        mLastError = ERROR_OK;
        mPlayerId = null;
        mPlayers = new HashMap<String, SocialManager.PlayerInfo>();

        if (mExecutor != null) {
            // shutdownNow drops a queued poll and interrupts a running one. Scheduling on the old
            // executor would then throw RejectedExecutionException, so a fresh executor is created
            // below.
            mExecutor.shutdownNow();
        }

        mExecutor = new ScheduledThreadPoolExecutor(1
        );

        // clear() keeps the same map instance, so a map obtained earlier from getCustomSocData is
        // emptied as well.
        mCustomSocData.clear();
        mCurrentGetStatusInterval = 0;
    }

    public SocialManager() {

    }

    public int getLastError() {
        return mLastError;
    }

    public void setLastError(int error) {
        mLastError = error;
    }

    protected int mLastError = ERROR_OK;


    /**
     * Schedules one poll after getStatusIntervals[mCurrentGetStatusInterval] seconds, e.g. 120 s
     * when the index is 2. The chain continues only because updateStatus's listener calls
     * setupTimer again on both success and failure. Each run also asks the competitions service to
     * refresh.
     */
    protected void setupTimer() {
        mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                updateStatus();
                ServiceLocator.getCompetitionsService().updateCompetitions(null, false);
            }
        }, (long) getStatusIntervals[mCurrentGetStatusInterval], TimeUnit.SECONDS);
    }

    /**
     * TimeSource seconds at the last successful refresh; 0 makes the next staleness check pass.
     */
    protected double mCommunityUpdateTime;
    protected double mFriendsUpdateTime;
    protected double mProfileUpdateTime;

    /**
     * Returns null for any id not in mPlayers; most accessors below check for that.
     */
    protected PlayerInfo getPlayerInfo(String userId) {
        return mPlayers.get(userId);
    }

    /**
     * True only for status FRIEND; pending and requested entries return false.
     */
    public boolean isPlayerFriend(String userId) {
        PlayerInfo playerInfo = getPlayerInfo(userId);
        return playerInfo != null && playerInfo.getStatus() == PLAYER_STATUS_FRIEND;
    }

    /**
     * Sets PAD and an alarm reset time one day ahead, in milliseconds. At now = 1,000,000 ms the
     * reset time is 1,000,000 + 86,400,000 = 87,400,000. checkAlarmClockStatus turns the player
     * into PAD_WAKE once that time passes. Unknown ids are ignored, and no request is sent here.
     */
    public void wakeUpPlayer(String userId)
    {
        PlayerInfo playerInfo = getPlayerInfo(userId);
        if(playerInfo!=null)
        {
            playerInfo.setSleepStatus(SLEEP_STATUS_PAD);
            playerInfo.setAlarmResetTime(System.currentTimeMillis()+PAD_TIME_PERIOD*1000); //Разбудили
        }
    }

    /**
     * PAD, the state right after a wake-up, is not counted as awake; unknown ids give false.
     */
    public boolean isPlayerWake(String userId)
    {
        PlayerInfo playerInfo = getPlayerInfo(userId);

        if(playerInfo!=null && (playerInfo.getSleepStatus()==SLEEP_STATUS_WAKE || playerInfo.getSleepStatus()== SLEEP_STATUS_PAD_WAKE))
            return true;
        return false;
    }

    public boolean isPlayerSleep(String userId)
    {
        PlayerInfo playerInfo = getPlayerInfo(userId);

        if(playerInfo!=null && playerInfo.getSleepStatus()==SLEEP_STATUS_SLEEP)
            return true;
        return false;
    }

    public boolean isPlayerPad(String userId)
    {
        PlayerInfo playerInfo = getPlayerInfo(userId);

        if(playerInfo!=null && playerInfo.getSleepStatus()==SLEEP_STATUS_PAD)
            return true;
        return false;
    }



    /**
     * Statuses 1, 2 and 3 qualify. COMMUNITY (0), OTHER (4) and unknown ids do not.
     */
    public boolean isPlayerInFriendList(String userId) {
        PlayerInfo playerInfo = getPlayerInfo(userId);
        boolean result = false;
        if (playerInfo != null) {
            int status = playerInfo.getStatus();
            if (status == PLAYER_STATUS_FRIEND || status == PLAYER_STATUS_FRIENDSHIP_REQUESTED || status == PLAYER_STATUS_PENDING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Goes through getFriends, which may start a friendList request. Every listed friend is set to
     * WAKE with activity time 0, while mSleepCount keeps its value.
     */
    public void resetSleepStatus()
    {
        ArrayList<String> players = getFriends();
        for(String player : players)
        {
            PlayerInfo info = getPlayerInfo(player);
            if (info != null) {
                info.setSleepStatus(SocialManager.SLEEP_STATUS_WAKE);
                info.setLastActivityTime(0);
            }
        }
    }

    /**
     * This and the similar accessors below return null, or 0 for numbers, when the id is unknown.
     */
    public String playerName(String userId) {

        PlayerInfo playerInfo = getPlayerInfo(userId);
        if (playerInfo != null)
            return playerInfo.getPlayerName();

        return null;
    }

    public String playerPublicName(String userId) {

        PlayerInfo playerInfo = getPlayerInfo(userId);
        if (playerInfo != null)
            return playerInfo.getPublicName();

        return null;
    }

    /**
     * The player must be in mPlayers, because getLastActivityTime is called here without a null
     * check.
     */
    public long playerLastTime(String userId) {
        PlayerInfo playerInfo = getPlayerInfo(userId);
        return AndroidHelpers.getLongValue(playerInfo.getLastActivityTime());

    }

     public String playerAvatar(String userId) {

        PlayerInfo playerInfo = getPlayerInfo(userId);
        if (playerInfo != null)
            return playerInfo.getAvatarId();

        return null;
    }

    /**
     * userId must be non-null, since equals is called on it. The local player's id gives
     * PLAYER_SELF before any lookup, and unknown ids give OTHER.
     */
    public int playerStatus(String userId) {
        if (userId.equals(mPlayerId)) {
            return PLAYER_SELF;
        }
        PlayerInfo playerInfo = getPlayerInfo(userId);
        if (playerInfo != null)
            return playerInfo.getStatus();

        return PLAYER_STATUS_OTHER;
    }

    /**
     * The local id returns PLAYER_SELF (5), which is not a sleep status. Unknown ids return 0, the
     * same value as SLEEP_STATUS_WAKE.
     */
    public int playerSleepStatus(String userId) {
        if (userId.equals(mPlayerId)) {
            return PLAYER_SELF;
        }
        PlayerInfo playerInfo = getPlayerInfo(userId);
        if (playerInfo != null)
            return playerInfo.getSleepStatus();

        return 0;
    }

     public long playerExp(String userId) {
        PlayerInfo playerInfo = getPlayerInfo(userId);
        if (playerInfo != null)
            return playerInfo.getExp();

        return 0;
    }

    public String playerClanName(String userId) {
        PlayerInfo playerInfo = getPlayerInfo(userId);
        if (playerInfo != null) {
            return playerInfo.getPlayerClanName();
        }
        return null;
    }

    public String playerClanId(String userId) {
        PlayerInfo playerInfo = getPlayerInfo(userId);
        if (playerInfo != null) {
            return playerInfo.getPlayerClanId();
        }
        return null;
    }

    public String playerClanIcon(String userId) {
        PlayerInfo playerInfo = getPlayerInfo(userId);
        if (playerInfo != null) {
            return playerInfo.getPlayerClanIcon();
        }
        return null;
    }
    public long playerMoney(String userId) {
        PlayerInfo playerInfo = getPlayerInfo(userId);
        if (playerInfo != null) {
            return playerInfo.getMoney();
        }
        return 0;
    }

    /**
     * Returns null both for an unknown player, which is logged, and for a missing key.
     */
    public Object playerCustomData(String userId, String dataId) {
        PlayerInfo playerInfo = getPlayerInfo(userId);
        if (playerInfo != null) {
            return playerInfo.getCustomData(dataId);
        }
        else
            Log.e("PEWPEW","NULL");
        return null;
    }

    /**
     * Does nothing for an unknown player; PlayerInfo also ignores a null key or value.
     */
    public void setPlayerCustomData(String userId, String dataId, Object data) {
        PlayerInfo playerInfo = getPlayerInfo(userId);
        if (playerInfo != null) {
            playerInfo.setCustomData(dataId, data);
        }
    }

    /**
     * Order follows HashMap iteration. The local player never appears for statuses 0-4.
     */
    public ArrayList<String> listOfPlayersByStatus(int status) {
        ArrayList<String> result = new ArrayList<String>();

        for (String playerId : mPlayers.keySet()) {
            if (playerStatus(playerId) == status)
                result.add(playerId);
        }
        return result;
    }


    /**
     * Builds the friend list in five groups, each sorted by ascending exp: requested friendships,
     * then sleeping, then padded, then the remaining non-pending entries, then pending requests. A
     * requested entry goes first whatever its sleep status, and sleep status outranks pending: a
     * PENDING entry with sleep status SLEEP lands in the sleeping group.
     */
    public ArrayList<String> friendList() {

        ArrayList<String> friendListRequested = new ArrayList<String>();
        ArrayList<String> friendListSleep = new ArrayList<String>();
        ArrayList<String> friendListPad = new ArrayList<String>();
        ArrayList<String> friendListOther = new ArrayList<String>();
        ArrayList<String> friendListPending = new ArrayList<String>();

        ArrayList<String> result = new ArrayList<String>();

        for (String playerId : mPlayers.keySet()) {
            if (isPlayerInFriendList(playerId)) {
                int playerStatus = playerStatus(playerId);
                int playerSleepStatus = playerSleepStatus(playerId);

                if(playerStatus == SocialManager.PLAYER_STATUS_FRIENDSHIP_REQUESTED)
                    friendListRequested.add(playerId);
                else if(playerSleepStatus == SocialManager.SLEEP_STATUS_SLEEP)
                    friendListSleep.add(playerId);
               else if(playerSleepStatus == SocialManager.SLEEP_STATUS_PAD)
                    friendListPad.add(playerId);
               else if(playerStatus != SocialManager.PLAYER_STATUS_PENDING)
                    friendListOther.add(playerId);
               else
                    friendListPending.add(playerId);
            }
        }

        // Each group is sorted separately, so the group order stays fixed whatever the exp values
        // are.
        Collections.sort(friendListRequested, new RecipeCompare());
        Collections.sort(friendListSleep, new RecipeCompare());
        Collections.sort(friendListPad, new RecipeCompare());
        Collections.sort(friendListOther, new RecipeCompare());
        Collections.sort(friendListPending, new RecipeCompare());

        result.addAll(friendListRequested);
        result.addAll(friendListSleep);
        result.addAll(friendListPad);
        result.addAll(friendListOther);
        result.addAll(friendListPending);

        return result;
    }

    /**
     * Orders by ascending exp using the difference cast to int. Exp 300 against 100 gives 200, so
     * the 300 player sorts after the 100 player.
     */
    class RecipeCompare implements Comparator<String>
    {
        @Override
        public int compare(String lhs, String rhs) {
            long targetParam1 = playerExp(lhs);
            long targetParam2 = playerExp(rhs);
            return (int) (targetParam1 - targetParam2);
        }
    }

    /**
     * Holds the same players as friendList but sorts them in a single pass with the comparator
     * below.
     */
    public ArrayList<String> friendRequestedList() {
        ArrayList<String> result = new ArrayList<String>();

        for (String playerId : mPlayers.keySet()) {
            if (isPlayerInFriendList(playerId))
                result.add(playerId);
        }

        Collections.sort(result, new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                // Requested players sort first. Otherwise the order is by exp
                // descending, because the result is negated.
                int lhsStatus = playerStatus(lhs);
                int rhsStatus = playerStatus(rhs);
                int targetParam = 0;
                // Example: a requested entry compared with a friend gives 1, negated to -1, so the
                // requested entry goes first. Two friends with exp 50 and 80 give Long.compare =
                // -1, negated to 1, so the 80 player goes first.
                if ((lhsStatus == PLAYER_STATUS_FRIENDSHIP_REQUESTED) != (rhsStatus == PLAYER_STATUS_FRIENDSHIP_REQUESTED)) {
                    if (lhsStatus == PLAYER_STATUS_FRIENDSHIP_REQUESTED)
                        targetParam = 1;
                    else if (rhsStatus == PLAYER_STATUS_FRIENDSHIP_REQUESTED)
                        targetParam = -1;
                } else {
                    targetParam = Long.compare(playerExp(lhs), playerExp(rhs));
                }
                return targetParam * (-1);
            }
        });

        return result;
    }

    /**
     * Depends only on mPlayerId, not on whether a PlayerInfo entry exists.
     */
    public boolean isPlayerRegistered() {
        return mPlayerId != null;
    }

    @Deprecated
    public String myPlayerId() {
        return mPlayerId;
    }

    /**
     * Prefers the id from getStatus. The my* lookups below still find the local record after the
     * id changes, because checkUserId copies the record under the new id when it is missing there.
     */
    public String myRealPlayerId() {
        return mRealPlayerId != null ? mRealPlayerId : mPlayerId;
    }

    public String myPlayerName() {
        PlayerInfo info = getPlayerInfo(myRealPlayerId());
        if (info != null) {
            return info.getPlayerName();
        }
        return null;
    }

    public String myPublicName() {
        PlayerInfo info = getPlayerInfo(myRealPlayerId());
        if (info != null) {
            return info.getPublicName();
        }
        return null;
    }

    public String myAvatar() {
        PlayerInfo info = getPlayerInfo(myRealPlayerId());
        if (info != null) {
            return info.getAvatarId();
        }
        return null;
    }

    /**
     * Scans every player, community entries included, comparing case-insensitively with the
     * private name and returning the first hit in HashMap order. Community entries have a blank
     * private name, so they only match an empty name, which addFriend already rejects. name must
     * be non-null.
     */
    public String getFriendByName(String name) {
        for (String userId : mPlayers.keySet()) {
            if (name.equalsIgnoreCase(mPlayers.get(userId).getPlayerName())) {
                return userId;
            }
        }
        return null;
    }

    /**
     * Sends "userFullInfoSave&json=<encoded JSON>&meta=md5:<hash>" plus ",key:value" for each meta
     * entry; meta {v=3} adds ",v:3". The MD5 is taken over the JSON before URL encoding. No
     * listener is passed, so there is no result callback. Any exception, such as a null meta
     * value, is only printed.
     */
    public void uploadFullSave(HashMap<String, Object> field, HashMap<String, Object> meta) {
        try {
            StringBuilder request = new StringBuilder(200);
            Gson gson = new Gson();
            String data = gson.toJson(field);
            String hash = Checksum.calcMD5Hash(data);
            data = URLEncoder.encode(data);

            request.append("userFullInfoSave");
            request.append("&json=");
            request.append(data);
            request.append("&meta=md5:");
            request.append(hash);

            if (meta != null) {
                for (String key : meta.keySet()) {
                    request.append(",");
                    request.append(key + ":" + meta.get(key).toString());
                }
            }

            sendRequest(request.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only for a registered player and without a listener; exceptions are swallowed. The
     * JSON is appended exactly as Gson produced it.
     */
    public void uploadSave(HashMap<String, Object> field) {
        if (isPlayerRegistered()) {
            try {
                StringBuilder request = new StringBuilder(200);
                Gson gson = new Gson();
                String data = gson.toJson(field);
                request.append("userShortInfoSave");
                request.append("&json=");
                request.append(data);
                sendRequest(request.toString(), null);
            } catch (Exception e) {

            }

        }

    }

    /**
     * Sends "sync" followed by one "&key=value" per map entry, e.g. {coins=5} gives
     * "sync&coins=5". Strings go in as they are; other values go through a Gson built on first
     * need. Values must be non-null, since getClass is called on each. The listener is silent,
     * uses thread option 1 and skips super.onSuccess, so the reply is not parsed and mLastError is
     * unchanged. The raw status and bytes go to onMicroSaveUploaded.
     */
    public void uploadMicroSave(HashMap<String, Object> microSave) {
        StringBuilder request = new StringBuilder();
        Gson gson = null;
        SocRequestListener listener = new SocRequestListener(true, 1) {
            @Override
            public void onSuccess(int status, byte[] data) {
                onMicroSaveUploaded(status, data);
            }
        };

        for (String key : microSave.keySet()) {
            Object field = microSave.get(key);
            String value = null;
            if (field.getClass().isPrimitive() || field instanceof String) {
                value = field.toString();
            } else {
                if (gson == null) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());
                    gson = gsonBuilder.create();
                }
                value = gson.toJson(field);
            }

            request.append(String.format("&%s=%s", key, value));
        }

        sendRequest("sync" + request.toString(), listener);
    }

    /**
     * The setters below store the URL-encoded form in the local player's record, e.g. "Sea Side"
     * becomes "Sea+Side". They send nothing and need a record under mPlayerId.
     */
    public void setPlayerName(String playerName) {
        if(playerName != null)
            getPlayerInfo(mPlayerId).setPlayerName(URLEncoder.encode(playerName));
    }

    public void setPublicName(String name) {

        if(name != null)
            getPlayerInfo(mPlayerId).setPublicName(URLEncoder.encode(name));
    }

    public void setPlayerAvatar(String avatarId) {
        if(avatarId != null)
            getPlayerInfo(mPlayerId).setAvatarId(URLEncoder.encode(avatarId));
    }

    /**
     * A null id is ignored, and no PlayerInfo is created for the new id.
     */
    public void setPlayerId(String playerId) {
        if(playerId != null)
            mPlayerId = playerId;
    }

    /**
     * Hook with an empty body here; it receives the raw micro-save reply.
     */
    protected void onMicroSaveUploaded(int status, byte[] data) {
    }

    /**
     * Registers the player with a "register" request, or updates the nick, public name and avatar
     * of one already registered. A null playerName returns without any callback. A missing
     * publicName becomes the localized default, and a missing avatar becomes "0". On success the
     * local record is created or updated with the decoded names and the delegate gets
     * onSuccess(null). NOTIFICATION_AVATAR_CHANGED follows when the record is new or its avatar
     * changed.
     */
    public void setPlayerInfo(String playerName, String publicName, String avatarId, final SocialDelegate delegate) {
        if (playerName == null) {
            return;
        }
        playerName = URLEncoder.encode(playerName);
        // Newlines in the public name become spaces before encoding.
        publicName = publicName != null ? URLEncoder.encode(publicName.replaceAll("\n", " ")) : Game.getStringById(R.string.islandNameDefault);
        avatarId = avatarId != null ? avatarId : SocialManager.DEFAULT_AVATAR_ID;

        final String fPlayerName = playerName;
        final String fPublicName = publicName;
        final String fAvatarId = avatarId;
        sendRequest("register&userNick=" + playerName + "&companyName=" + publicName + "&avatarId=" + avatarId, new SocRequestListener(false) {
            // An already registered player gets true without reading the reply. Otherwise the
            // reply's data must be a map with a String "uid", which becomes mPlayerId. If it is
            // missing, ERROR_CONNECTION_FAILED is set and false returned, so the caller shows the
            // connection error.
            private boolean checkRegistration()
            {
                if (!isPlayerRegistered())
                {
                    if (null != mData) {
                        HashMap<String, Object> result = (HashMap<String, Object>)mData;
                        String userId = (String)result.get("uid");
                        if (null != userId) {
                            mPlayerId = userId;
                            return true;
                        }
                    }
                    mLastError = ERROR_CONNECTION_FAILED;
                    return false;
                }
                return true;
            }

            @Override
            public void onSuccess(int status, byte[] data) {
                super.onSuccess(status, data);
                if (mLastError == ERROR_OK)
                {
                    if (checkRegistration())
                    {
                        PlayerInfo myInfo = getPlayerInfo(mPlayerId);
                        // The notification is skipped only when an existing record already had
                        // this avatar. That record's avatar must be non-null for the comparison.
                        boolean needSendNotification = true;
                        if (myInfo != null)
                        {
                            needSendNotification = !myInfo.getAvatarId().equals(fAvatarId);
                        } else {
                            myInfo = new PlayerInfo();
                            mPlayers.put(mPlayerId, myInfo);
                        }
                        // The request carried encoded values, while the record keeps the decoded
                        // text.
                        myInfo.setPlayerName(URLDecoder.decode(fPlayerName));
                        myInfo.setPublicName(URLDecoder.decode(fPublicName));
                        myInfo.setAvatarId(fAvatarId);
                        if (null != delegate)
                        {
                            delegate.onSuccess(null);
                        }

                        if (needSendNotification)
                            NotificationCenter.defaultCenter().postNotification(NOTIFICATION_AVATAR_CHANGED, null, null);
                    }
                    else
                    {
                        showErrorMessage(null);
                        if (null != delegate)
                        {
                            delegate.onError();
                        }
                    }
                } else {
                    if (null != delegate)
                    {
                        delegate.onError();
                    }
                }
            }

            @Override
            public void onFailure() {
                super.onFailure();
                if (null != delegate)
                {
                    delegate.onError();
                }
            }

            // Cancellation reaches the delegate as onError.
            @Override
            public void cancel() {
                super.cancel();
                if (null != delegate)
                {
                    delegate.onError();
                }
            }
        });
    }

    /**
     * Copies server fields into the record only when present: userNick becomes the private name,
     * companyName the public name and totalMoney the money. Numbers accept Integer or a numeric
     * String. A Long or Double is ignored, and a non-numeric String throws NumberFormatException.
     * timeDelta is the server time in seconds, or 0 when unknown.
     */
    protected void updatePlayer(PlayerInfo playerInfo, HashMap<String, Object> data, long timeDelta) {
        String temp = (String)data.get("userNick");
        if (temp != null)
            playerInfo.setPlayerName(temp);
        temp = (String)data.get("companyName");
        if (temp != null)
            playerInfo.setPublicName(temp);
        
		temp = (String)data.get("avatarId");
        if (temp != null)
            playerInfo.setAvatarId(temp);
        
		Object obj = data.get("status");
        if (obj instanceof Integer)
            playerInfo.setStatus((Integer)obj);
        else if (obj instanceof String)
            playerInfo.setStatus(Integer.parseInt((String)obj));

        obj = data.get("totalMoney");
        if (obj instanceof Integer)
            playerInfo.setMoney(((Integer)obj).longValue());
        else if (obj instanceof String)
            playerInfo.setMoney(Long.parseLong((String)obj));


        obj = data.get("exp");

        if (obj instanceof Integer)
            playerInfo.setExp((Integer)obj);
        else if (obj instanceof String)
            playerInfo.setExp(Long.parseLong((String)obj));


        // Same containsKey plus String.valueOf rule as fromHashMap, so a numeric clan id becomes
        // its decimal string.
        if (data.containsKey("clanName"))
            playerInfo.setPlayerClanName(String.valueOf(data.get("clanName")));
        if (data.containsKey("clanIcon"))
            playerInfo.setPlayerClanIcon(String.valueOf(data.get("clanIcon")));
        if (data.containsKey("clanId"))
            playerInfo.setPlayerClanId(String.valueOf(data.get("clanId")));


        if(data.containsKey("lastActivityTime"))
        {
            // Example: server time 10,000 and lastActivityTime 9,400 give 600 s, then 600,000 ms,
            // and the stored time is now minus 600,000. A server value later than timeDelta is
            // floored to 0 s, which stamps the player as active now.
            long lastActivityTime = Math.max(0, timeDelta - AndroidHelpers.getLongValue(data.get("lastActivityTime"))); //время от последней активности в секундах

            lastActivityTime *= 1000; //в Java милисекунды
            lastActivityTime = Math.max(0, System.currentTimeMillis() - lastActivityTime); //получаем время последней активности в милисекундах


            playerInfo.setLastActivityTime(lastActivityTime);

            // Inactivity of more than fourteen days (1,209,600,000 ms) marks the friend SLEEP, but
            // only if it is WAKE and fewer than five friends are asleep. PAD and PAD_WAKE friends
            // keep their state. Recent activity resets any state, PAD included, to WAKE.
            if(System.currentTimeMillis() - LAST_TIME_PERIOD*1000 > lastActivityTime)
            {
                if(playerInfo.getSleepStatus() == SLEEP_STATUS_WAKE && mSleepCount < SLEEP_COUNT)
                {
                    playerInfo.setSleepStatus(SLEEP_STATUS_SLEEP);
                    mSleepCount++;
                }
            }
            else
            {
                playerInfo.setSleepStatus(SLEEP_STATUS_WAKE);
            }
            // With no server time, the elapsed seconds above were 0 for any non-negative server
            // value, so the player was already judged awake. This line stores the exact current
            // time.
            if(timeDelta == 0)
            {
                playerInfo.setLastActivityTime(System.currentTimeMillis()); //Нет времени сервера, ставим текущее время
            }
        }
    }

    /**
     * Uses timeDelta 0, so a player added this way with a lastActivityTime is stamped active now
     * and set WAKE.
     */
    protected void onNewPlayer(String userId, HashMap<String, Object> data) {
        onNewPlayer(userId, data, 0);
    }

    /**
     * Creates the record when missing, then updates it. An existing record keeps any field the
     * data leaves out, and its status changes only if the data has one.
     */
    protected void onNewPlayer(String userId, HashMap<String, Object> data, long timeDelta) {
        PlayerInfo playerInfo = getPlayerInfo(userId);
        if (playerInfo == null) {
            playerInfo = new PlayerInfo();
            mPlayers.put(userId, playerInfo);
        }
        updatePlayer(playerInfo, data, timeDelta);
    }

    /**
     * Rejects null or empty names with no callback. A name already in the friend list is refused
     * locally with ERROR_FRIEND_ALREADY_ADDED or ERROR_FRIEND_ALREADY_PENDING and a message, also
     * without calling the delegate. Otherwise a friendRequestAdd request is sent. A reply with a
     * userId adds or updates that player as PENDING, calls onSuccess(null) and posts
     * NOTIFICATION_FRIENDS_CHANGED.
     */
    public void addFriend(String name, final SocialDelegate delegate) {
        if (name == null || name.length() == 0) {
            return;
        }

        String friend = getFriendByName(name);

        if (friend != null && isPlayerInFriendList(friend)) {
            int result = ERROR_FRIEND_ALREADY_ADDED;
            // Example: "Bob" stored with status PENDING gives 3003; stored as FRIEND or
            // FRIENDSHIP_REQUESTED he gives 3002.
            if (getPlayerInfo(friend).getStatus() == PLAYER_STATUS_PENDING)
                result = ERROR_FRIEND_ALREADY_PENDING;
            mLastError = result;
            showErrorMessage(null);
        } else {
            sendRequest("friendRequestAdd&userNick=" + URLEncoder.encode(name), new SocRequestListener(false) {
                @Override
                public void onSuccess(int status, byte[] data) {
                    super.onSuccess(status, data);
                    if (mLastError == ERROR_OK) {
                        if (mData instanceof HashMap<?, ?>) {
                            HashMap<String, Object> userData = (HashMap<String, Object>) mData;
                            Object obj = userData.get("userId");
                            String userId = null;
                            // The userId may arrive as a String or an Integer; an Integer 42
                            // becomes "42".
                            if (obj instanceof String) {
                                userId = (String) obj;
                            }

                            if (obj instanceof Integer) {
                                userId = String.valueOf((Integer) obj);
                            }

                            if (userId != null) {
                                onNewPlayer(userId, userData);
                                // Set after onNewPlayer, so PENDING wins over any status the reply
                                // carried.
                                getPlayerInfo(userId).setStatus(PLAYER_STATUS_PENDING);
                                if (delegate != null)
                                    delegate.onSuccess(null);
                                NotificationCenter.defaultCenter().postNotification(NOTIFICATION_FRIENDS_CHANGED, null, null);
                            } else {
                                mLastError = ERROR_CONNECTION_FAILED;
                                showErrorMessage(null);
                                if (null != delegate) {
                                    delegate.onError();
                                }
                            }

                        } else {
                            // A non-map data member without an error code reaches onError with
                            // mLastError still ERROR_OK and no message shown.
                            if (null != delegate) {
                                delegate.onError();
                            }
                        }
                    } else {
                        if (null != delegate) {
                            delegate.onError();
                        }
                    }
                }

                @Override
                public void onFailure() {
                    super.onFailure();
                    if (null != delegate) {
                        delegate.onError();
                    }
                }

                @Override
                public void cancel() {
                    super.cancel();
                    if (null != delegate) {
                        delegate.onError();
                    }
                }
            });
        }
    }

    /**
     * Only friend-list entries are sent, and the local record is removed only after the server
     * confirms. There is no delegate; errors are shown by the base listener.
     */
    public void removeFriend(final String userId) {
        if (isPlayerInFriendList(userId)) {
            sendRequest("friendRemove&friendId=" + userId, new SocRequestListener(false) {
                @Override
                public void onSuccess(int status, byte[] data) {
                    super.onSuccess(status, data);
                    if (mLastError == ERROR_OK) {
                        mPlayers.remove(userId);
                        NotificationCenter.defaultCenter().postNotification(NOTIFICATION_FRIENDS_CHANGED, null, null);
                    }
                }
            });
        }
    }

    /**
     * Only for friend-list entries. DECLINE removes the player after confirmation. Any other
     * answer reads the accepted friend from the reply, whose data must be a map with a String
     * "userId", and sets status FRIEND. A reply without that id sets ERROR_CONNECTION_FAILED and
     * shows a message.
     */
    public void answerToFriendshipRequest(final String userId, final int answer) {
        if (isPlayerInFriendList(userId)) {
            sendRequest("friendRequestAnswer&friendId=" + userId + "&answer=" + String.valueOf(answer), new SocRequestListener(false) {
                @Override
                public void onSuccess(int status, byte[] data) {
                    super.onSuccess(status, data);
                    if (mLastError == ERROR_OK) {
                        if (answer == FRIEND_REQUEST_DECLINE) {
                            mPlayers.remove(userId);
                            NotificationCenter.defaultCenter().postNotification(NOTIFICATION_FRIENDS_CHANGED, null, null);
                        } else {
                            HashMap<String, Object> notificationPayload = (HashMap<String, Object>) mData;
                            String requestedFriendId = (String) notificationPayload.get("userId");
                            if (requestedFriendId != null) {
                                onNewPlayer(requestedFriendId, notificationPayload);
                                PlayerInfo temp = mPlayers.get(requestedFriendId);
                                temp.setStatus(PLAYER_STATUS_FRIEND);
                                NotificationCenter.defaultCenter().postNotification(NOTIFICATION_FRIENDS_CHANGED, null, null);
                            } else {
                                mLastError = ERROR_CONNECTION_FAILED;
                                showErrorMessage(null);
                            }
                        }
                    }
                }
            });
        }
    }

    //Проверка статуса друзей
    public void checkAlarmClockStatus() {
         // Feeds the ids from friendList() to the overload below as uid-only maps and drops the
         // returned count. friendList puts requested, sleeping and padded friends before the rest,
         // so those are counted first against SLEEP_COUNT.
         ArrayList<String> friendList = friendList();

        ArrayList<HashMap<String, Object>> friends_dataList = new ArrayList<HashMap<String, Object>>();


        for(String uid : friendList)
        {

            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("uid",uid);
            friends_dataList.add(data);
        }
        checkAlarmClockStatus(friends_dataList);



    }

    /**
     * Counts SLEEP and unexpired PAD friends in list order until the count reaches SLEEP_COUNT.
     * Each later known friend is then forced to WAKE, whatever its state. The local id and unknown
     * ids are skipped. Example: six friends, all SLEEP, give a count of 5, and the sixth is set
     * WAKE. The count is returned.
     */
    public int checkAlarmClockStatus(ArrayList<HashMap<String, Object>> friends)
    {
        int sleepCount = 0;

        for (HashMap<String, Object> data : friends) {
            String userId = (String) data.get("uid");

             if (userId != null && !userId.equals(mPlayerId)) {

                PlayerInfo info = getPlayerInfo(userId);

                if(info != null)
                {
                    int oldStatus = AndroidHelpers.getIntValue(info.getSleepStatus());
                    if (sleepCount < SLEEP_COUNT) {
                       if(oldStatus == SocialManager.SLEEP_STATUS_PAD)
                       {
                           sleepCount++;
                           // An expired pad becomes PAD_WAKE and its increment is undone, so it
                           // takes no slot. With reset time 87,400,000 and now 90,000,000, the
                           // friend turns PAD_WAKE.
                           if(info.getAlarmResetTime() <= System.currentTimeMillis())
                           {
                               info.setSleepStatus(SLEEP_STATUS_PAD_WAKE); //Разбудили сами
                               sleepCount--;
                           }
                       }

                       if(oldStatus == SocialManager.SLEEP_STATUS_SLEEP)
                           sleepCount++;
                    }
                    else
                        info.setSleepStatus(SocialManager.SLEEP_STATUS_WAKE);


                }
            }
        }
        return sleepCount;
    }

    /**
     * Takes the friendList reply. The sleep count is computed first, so updatePlayer continues
     * from it. Each entry then creates or updates a player with the server time, and friend-list
     * entries missing from the reply are removed. The local id is skipped, community players are
     * untouched, and the friends refresh time is stamped.
     */
    protected void onGotFriendsFriends(ArrayList<HashMap<String, Object>> friends, long timeDelta) {
        HashSet<String> oldFriends = new HashSet<String>();


        mSleepCount = checkAlarmClockStatus(friends);


        for (HashMap<String, Object> data : friends) {
            String userId = (String) data.get("uid");

            if (userId != null && !userId.equals(mPlayerId)) {

                onNewPlayer(userId, data, timeDelta);
                oldFriends.add(userId);
            }
        }
        ArrayList<String> playersToRemove = new ArrayList<String>();
        // Removal waits until after the scan, because removing during keySet iteration would throw
        // ConcurrentModificationException.
        for (String userId : mPlayers.keySet()) {
            if (isPlayerInFriendList(userId)) {
                if (!oldFriends.contains(userId)) {
                    playersToRemove.add(userId);
                }
            }
        }
        for (String userId : playersToRemove) {
            mPlayers.remove(userId);
        }

        mFriendsUpdateTime = TimeSource.timeStatic();
    }


    /**
     * Returns the current list at once; a refresh started here arrives later through
     * NOTIFICATION_FRIENDS_CHANGED.
     */
    public ArrayList<String> getFriends() {
        checkFriendsNeedUpdate();
        return friendList();
    }

    /**
     * Keeps friendList order, restricted to confirmed friends; no refresh is started.
     */
    public ArrayList<String> getRealFriends()
    {
        ArrayList<String> result = new ArrayList<String>();
        for (String friend : friendList()) {
            if (isPlayerFriend(friend))
                result.add(friend);
        }
        return result;
    }


    public void checkFriendsNeedUpdate() {
        if (friendsNeedUpdate()) {
            updateFriends();
        }
    }

    /**
     * The reply is parsed twice: by the base onSuccess for data and error, then again here for its
     * top-level "time". That server time is passed to updatePlayer, and an unparsable reply gives
     * 0. The data must be a list of player maps.
     */
    public void updateFriends() {
        SocRequestListener listener = new SocRequestListener(false) {
            @Override
            public void onSuccess(int status, byte[] data) {
                super.onSuccess(status, data);
                String text = new String(data);
                HashMap<String, Object> timeDict = RequestManager.instance().parseJSONResponse(status, text);
                long timeDelta = timeDict != null ? AndroidHelpers.getIntValue(timeDict.get("time")) : 0;

                if (mLastError == ERROR_OK) {
                    ArrayList<HashMap<String, Object>> result = (ArrayList<HashMap<String, Object>>) mData;
                    if (result != null) {
                        onGotFriendsFriends(result, timeDelta);
                        NotificationCenter.defaultCenter().postNotification(NOTIFICATION_FRIENDS_CHANGED, null, null);
                    }
                }
            }

        };
        sendRequest("friendList", listener);
    }

    /**
     * Example: refreshed at TimeSource time 1000.0, the list is stale after 1060.0. With
     * mFriendsUpdateTime 0, any time above 60 counts as stale.
     */
    public boolean friendsNeedUpdate() {
        return TimeSource.timeStatic() > mFriendsUpdateTime + friendsUpdatePeriod;
    }

    /**
     * Forces the next getFriends to send a request.
     */
    public void setFriendsNeedUpdate() {
        mFriendsUpdateTime = 0;
    }

    /**
     * Drops every COMMUNITY entry, then adds as COMMUNITY each returned user that is neither in
     * the friend list nor the local player. OTHER and friend-list entries are kept, and a returned
     * OTHER player becomes COMMUNITY. Each entry must carry a "uid".
     */
    protected void updateCommunity(ArrayList<HashMap<String, Object>> users) {

        ArrayList<String> playersToRemove = new ArrayList<String>();
        for (String userId : mPlayers.keySet()) {
            if (playerStatus(userId) == PLAYER_STATUS_COMMUNITY)
                playersToRemove.add(userId);
        }

        for (String userId : playersToRemove) {
            mPlayers.remove(userId);
        }
        for (HashMap<String, Object> data : users) {
            String userId = (String) data.get("uid");
            if (!isPlayerInFriendList(userId)) {
                if (!userId.equals(mPlayerId)) {
                    onNewPlayer(userId, data);
                    PlayerInfo playerInfo = mPlayers.get(userId);
                    playerInfo.setStatus(PLAYER_STATUS_COMMUNITY);
                    // A blank private name keeps getFriendByName from matching community players.
                    playerInfo.setPlayerName("");
                }

            }
        }
        mCommunityUpdateTime = TimeSource.timeStatic();
    }

    /**
     * Returns the cached community ids at once. A randomUsers request goes out only once
     * communityUpdatePeriod seconds have passed since the last update, and its result arrives
     * through NOTIFICATION_COMMUNITY_CHANGED. reset() sets the time to 0 to force a request.
     */
    public ArrayList<String> getCommunity() {
        double time = TimeSource.timeStatic();
        if (time > mCommunityUpdateTime + communityUpdatePeriod) {
            sendRequest("randomUsers&num=" + String.valueOf(communityCount), new SocRequestListener(false) {
                @Override
                public void onSuccess(int status, byte[] data) {
                    super.onSuccess(status, data);
                    if (mLastError == ERROR_OK) {
                        ArrayList<HashMap<String, Object>> result = (ArrayList<HashMap<String, Object>>) mData;
                        if (result != null) {
                            updateCommunity(result);
                            NotificationCenter.defaultCenter().postNotification(NOTIFICATION_COMMUNITY_CHANGED, null, null);
                        }
                    }
                }

            });

        }
        return listOfPlayersByStatus(PLAYER_STATUS_COMMUNITY);
    }

    /**
     * Asks for one user's short save; the reply goes through the listener below.
     */
    protected void requestShortSave(String userId, final SocialDelegate delegate) {
        sendRequest("userShortInfoGet&userIds=" + userId, makeShortSaveSocListener(delegate));
    }

    /**
     * Posts FINISHED with Boolean.TRUE as payload as soon as the reply arrives, then parses it
     * with the base onSuccess, whose own FINISHED is muted by the empty onSocRequestFinished
     * below. A list of saves is parsed on an AsyncTask, and FINISHED is posted again with a null
     * payload when that ends. On other outcomes, super.onSocRequestFinished posts it directly.
     */
    protected SocialManager.SocRequestListener makeShortSaveSocListener(final SocialDelegate delegate) {
        return new SocRequestListener(false) {
            @Override
            public void onSuccess(int status, byte[] data) {
                NotificationCenter.defaultCenter().postNotification(ACTION_SOC_REQUEST_FINISHED, null, Boolean.valueOf(true));
                super.onSuccess(status, data);
                if (mLastError == ERROR_OK) {
                
					ArrayList<HashMap<String, Object>> dataList = (ArrayList<HashMap<String, Object>>) mData;
                    if (dataList != null) {
                        parseSaveInBackground(delegate, dataList);
                    } else {
                        // super.onSocRequestFinished bypasses the empty override and posts
                        // FINISHED for this non-silent listener.
                        super.onSocRequestFinished();
                        mLastError = ERROR_CONNECTION_FAILED;
                        handleError(delegate);
                    }
                } else {
                	super.onSocRequestFinished();
                    if (null != delegate) {
                        delegate.onError();
                    }
                }
            }

            // doInBackground runs parseSaves on a worker thread. onPostExecute runs on the main
            // thread and hands the first parsed save to delegate2.onSuccess, so delegate2 must be
            // non-null. An empty result sets ERROR_CONNECTION_FAILED, and handleError then shows a
            // message and calls onError. After a success, handleError does nothing while
            // mLastError is ERROR_OK.
            protected void parseSaveInBackground(final SocialDelegate delegate2, final ArrayList<HashMap<String, Object>> savesList) {
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                    private ArrayList<HashMap<String, Object>> mSaves;

                    @Override
                    protected Void doInBackground(Void... params) {
                        mSaves = parseSaves(savesList);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        NotificationCenter.defaultCenter().postNotification(ACTION_SOC_REQUEST_FINISHED, null, null);
                        // Only the first save is used, matching requestShortSave, which asks for a
                        // single user.
                        if (mSaves.size() > 0) {
                            HashMap<String, Object> save = mSaves.get(0);
                            delegate2.onSuccess(save);
                        } else {
                            mLastError = ERROR_CONNECTION_FAILED;
                        }
                        handleError(delegate2);
                    }

                };
                task.execute();
            }

            protected void handleError(final SocialDelegate delegate2) {
                if (mLastError != ERROR_OK) {
                    showErrorMessage(null);
                    if (null != delegate2) {
                        delegate2.onError();
                    }
                }
            }

            @Override
            public void onFailure() {
                super.onFailure();
                if (null != delegate) {
                    delegate.onError();
                }
            }

            // Empty, so the base onSuccess posts no FINISHED; this listener posts it at the points
            // above.
            @Override
            protected void onSocRequestFinished() {

            }
        };
    }

    /**
     * Fetches a user missing from the table and adds them via onNewPlayer, with the reply's status
     * or OTHER. It then chains requestShortSave with the same delegate, so the delegate ends up
     * receiving the user's save. Missing data or a missing uid sets ERROR_CONNECTION_FAILED, shows
     * a message and calls onError.
     */
    protected void requestUserInfo(String userId, final SocialDelegate delegate) {
        sendRequest("userInfo&uid=" + userId, new SocRequestListener(false) {
            @Override
            public void onSuccess(int status, byte[] data) {
                super.onSuccess(status, data);
                if (mLastError == ERROR_OK) {
					HashMap<String, Object> result = (HashMap<String, Object>) mData;
                    if (result != null) {
                        String userId = (String) result.get("uid");
                        if (userId != null) {
                            onNewPlayer(userId, result);
                            requestShortSave(userId, delegate);
                        } else {
                            mLastError = ERROR_CONNECTION_FAILED;
                        }
                    } else {
						mLastError = ERROR_CONNECTION_FAILED;
                    }
                    if (mLastError != ERROR_OK) {
                        showErrorMessage(null);
                        if (null != delegate) {
                            delegate.onError();
                        }
                    }
                } else {
                    if (null != delegate) {
                        delegate.onError();
                    }
                }

            }

            @Override
            public void onFailure() {
                super.onFailure();
                if (null != delegate) {
                    delegate.onError();
                }
            }

        });
    }

    /**
     * The local player's id gets onError at once, as does null while unregistered. A known player
     * goes straight to the short save; an unknown one first gets a userInfo request.
     */
    public void gotoPlayer(String userId, final SocialDelegate delegate) {
        if (userId == mPlayerId || (userId != null && userId.equals(mPlayerId))) {
            if (null != delegate) {
                delegate.onError();
            }
            return;
        }

        if (mPlayers.containsKey(userId)) {
            requestShortSave(userId, delegate);
        } else {
            requestUserInfo(userId, delegate);
        }
    }

    /**
     * true resets the index to 0 (60 s); false advances it modulo 5, so index 4 goes to 0.
     */
    protected void setupGetStatusInterval(boolean silent) {
        if (silent) {
            mCurrentGetStatusInterval = 0;
        } else {
            mCurrentGetStatusInterval = (mCurrentGetStatusInterval + 1) % getStatusIntervals.length;
        }
    }

    /**
     * Passes userId to checkUserId, reads "invites" and posts NOTIFICATION_SOCSTATUS_CHANGED with
     * the raw map. Returns whether invites is nonzero.
     */
    protected boolean onGotStatus(Map<String, Object> data) {
    	if (data.containsKey("userId"))
    		checkUserId(String.valueOf(data.get("userId")));
    	
		boolean hasInvites = false;
        try {
            // "invites" must be a numeric String: "3" gives true and "0" gives false. A missing
            // value, an Integer or non-numeric text throws here and leaves false.
            hasInvites = (Integer.parseInt((String) data.get("invites")) != 0);
        } catch (Exception e)
        {}

		NotificationCenter.defaultCenter().postNotification(NOTIFICATION_SOCSTATUS_CHANGED, null, data);

        return hasInvites;
    }
    
    /**
     * Null or empty ids are ignored; otherwise both branches set mRealPlayerId to userId. When the
     * table has no record under the new id but has one under mPlayerId, the same PlayerInfo object
     * is also stored under the new id, so edits through either key show under both.
     */
    private void checkUserId(String userId)
    {
    	if (null == userId || userId.equals(""))
    		return;
    	
    	if (null == mRealPlayerId)
    		mRealPlayerId = userId;
    	else if (!mRealPlayerId.equals(userId))
    		mRealPlayerId = userId;
    	
    	// from now on we assume that userId is empty if mRealPlayerId is null
    	if (null != mRealPlayerId && !mPlayers.containsKey(mRealPlayerId) && mPlayers.containsKey(mPlayerId)) {
    		PlayerInfo info = mPlayers.get(mPlayerId);
    		mPlayers.put(mRealPlayerId, info);
    	}
    }

    /**
     * Silent status poll for the listed parameters. A good reply updates mRealPlayerId, the
     * invites-based interval and the clan points. Every reply and every failure schedules the next
     * poll through setupTimer, so each call starts its own chain of polls.
     */
    public void updateStatus() 
    {
        Log.e("cl_logs", "updateStatus");
		String request = "getStatus&params=rating:invites:posts:blogDate:gifts:userId:clanPoints";

        SocRequestListener listener = new SocRequestListener(true) {
            @Override
            public void onSuccess(int status, byte[] data) {
                super.onSuccess(status, data);
                if (mLastError == ERROR_OK) {
                    Map<String, Object> result = (Map<String, Object>) mData;
                    if (result != null) {
                        boolean hasInvites = onGotStatus(result);
                        setupGetStatusInterval(hasInvites);

                        ServiceLocator.getClanManager().updateUserClanPoints(result);
                    }
                }
                // Also reached after error replies, which keep the current interval.
                setupTimer();
            }

            @Override
            public void onFailure() {
                // A failure drops back to the shortest interval, 60 s.
                setupGetStatusInterval(true);
                setupTimer();
            }
        };

		sendRequest(request, listener);
    }
    
    /**
     * A null listener, as used by the upload methods, gives timeout 0 and thread option 1. A
     * silent listener gives timeout 0 and its own option; any other listener gets requestTimeout.
     * The request string is passed with mAppUrl to RequestManager.sendPostRequest.
     */
    protected void sendRequest(String request, SocRequestListener listener) 
	{
		int timeout = 0;
        if (listener == null || listener.isSilent()) {
            timeout = 0;
        } else {
            timeout = requestTimeout;
        }

        int threadOption = listener == null ? 1
                : listener.getThreadOption();
        RequestManager.instance().sendPostRequest(mAppUrl, request, timeout, threadOption, listener);
    }

    /**
     * Returns the cached code at once, null before the first fetch, and always sends
     * referralCodeGet. With a cached code the listener is silent, so no progress or error UI
     * appears. A returned "code" is cached in mCustomSocData, which save() persists, but only when
     * a delegate was given, since the update sits inside that check. The delegate gets the raw
     * data.
     */
    public String getReferralCode(final SocialDelegate delegate) 
    {
        String result = null;

        if (mCustomSocData.containsKey("myRefferalCode")) {
            result = (String) mCustomSocData.get("myRefferalCode");
        }

        SocialManager.SocRequestListener listener = new SocialManager.SocRequestListener(result != null) {

            @Override
            public void onSuccess(int status, byte[] data) {
                super.onSuccess(status, data);
                if (getLastError() == ERROR_OK) {
                    if (delegate != null) {
                    	
						if (mData instanceof HashMap<?, ?>)
						{
							String code = (String) ((HashMap<String, Object>) mData).get("code");
							if (code != null)
							{
								mCustomSocData.put("myRefferalCode", code);
							}
						}
						delegate.onSuccess(mData);
                    }
                } else {
                    if (null != delegate) {
                        delegate.onError();
                    }
                }
            }

            @Override
            public void onFailure() {
                super.onFailure();
                if (null != delegate) {
                    delegate.onError();
                }
            }
        };

        sendRequest("referralCodeGet", listener);

		return result;
    }

    /**
     * The code is appended as given. A server error 7001 or 7002 reaches showErrorMessage through
     * the base listener's default branch and gets its own text.
     */
    public void referralCodeApply(String code, final SocialDelegate delegate) {
        SocialManager.SocRequestListener listener = new SocialManager.SocRequestListener(false) {

            @Override
            public void onSuccess(int status, byte[] data) {
                super.onSuccess(status, data);
                if (getLastError() == ERROR_OK) {
                    if (delegate != null) {
                        delegate.onSuccess(mData);
                    }
                } else {
                    if (null != delegate) {
                        delegate.onError();
                    }
                }
            }

            @Override
            public void onFailure() {
                super.onFailure();
                if (null != delegate) {
                    delegate.onError();
                }
            }
        };

        sendRequest("referralCodeApply&code=" + code, listener);
    }

    /**
     * A missing code parameter goes through the ERROR_SRV_MISSING_PARAM branch of the base
     * listener, where a msg naming code shows empty_code. Codes 8001-8003 get warning-titled texts
     * in showErrorMessage.
     */
    public void redeemCodeApply(String code, final SocialDelegate delegate) {
        SocialManager.SocRequestListener listener = new SocialManager.SocRequestListener(false) {

            @Override
            public void onSuccess(int status, byte[] data) {
                super.onSuccess(status, data);
                if (getLastError() == ERROR_OK) {
                    if (delegate != null) {
                        delegate.onSuccess(mData);
                    }
                } else {
                    if (null != delegate) {
                        delegate.onError();
                    }
                }
            }

            @Override
            public void onFailure() {
                super.onFailure();
                if (null != delegate) {
                    delegate.onError();
                }
            }
        };

        sendRequest("redeemCodeApply&code=" + code, listener);
    }

    /**
     * Maps mLastError to a text id and a title id, both given as string names. Codes not listed,
     * ERROR_OK included, keep networkErrorText and errorConnection. Example: 8002 gives
     * soc_E_SRV_REDEEM_ALREADY_USED with warningTitleText. A non-null error argument goes in as
     * "text" beside the id.
     */
    public void showErrorMessage(String error) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        String error_id = "networkErrorText";
        String warningTitleId = "errorConnection";

        switch (mLastError) {
            case ERROR_SRV_ERROR:
                error_id = "soc_E_SRV_ERROR";
                break;
            case ERROR_SRV_MISSING_PARAM:
            {
                error_id = "soc_E_SRV_MISSING_PARAM";
                break;
            }
            case ERROR_SRV_INVALID_PARAM:
                error_id = "soc_E_SRV_INVALID_PARAM";
                break;
            case ERROR_SRV_USER_NOT_FOUND:
                error_id = "soc_E_SRV_USER_NOT_FOUND";
                break;
            case ERROR_CONNECTION_FAILED:
                error_id = "soc_E_CONN_FAILED";
                break;
            case ERROR_INVALID_NICK:
                error_id = "soc_E_SRV_REG_INVALID_NICK";
                break;
            case ERROR_NICK_IN_USE:
                error_id = "soc_E_SRV_REG_NICK_IN_USE";
                break;
            case ERROR_INVALID_PUBLIC_NAME:
                error_id = "soc_E_SRV_REG_INVALID_COMPANY_NAME";
                break;
            case ERROR_NO_FRIEND:
                error_id = "error_no_player_with_this_name";
                break;
            case ERROR_FRIEND_ALREADY_ADDED:
                error_id = "soc_E_SRV_FRIEND_ALREADY_ADDED";
                break;
            case ERROR_FRIEND_ALREADY_PENDING:
                error_id = "soc_E_SRV_FRIEND_ALREADY_PENDING";
                break;
            case ERROR_FRIEND_REQUEST_NOT_FOUND:
                error_id = "soc_E_SRV_FRIEND_REQUEST_NOT_FOUND";
                break;
            case ERROR_TOO_MANY_FRIENDS:
                error_id = "soc_E_SRV_FRIEND_TOO_MANY_FRIENDS";
                break;
            case ERROR_FRIEND_DEL_TIMEOUT:
                error_id = "soc_E_FRIEND_DEL_TIMEOUT";
                break;

            case SocialManager.ERROR_SRV_GIFT_USER_NOT_FOUND:
                error_id = "soc_E_GIFT_USER_NOT_FOUND";
                break;
            case SocialManager.ERROR_SRV_GIFT_USER_IS_NOT_YOUR_FRIEND:
                error_id = "soc_E_GIFT_USER_IS_NOT_YOUR_FRIEND";
                break;
            case SocialManager.ERROR_SRV_GIFT_INVALID_GIFT_CODE:
                error_id = "soc_E_SRV_GIFT_INVALID_GIFT_CODE";
                break;
            case SocialManager.ERROR_SRV_GIFT_BLOCKED_BY_USER:
                error_id = "soc_E_SRV_GIFT_BLOCKED_BY_USER";
                break;
            case SocialManager.ERROR_SRV_GIFT_BLOCKED_BY_SYS:
                error_id = "soc_E_SRV_GIFT_BLOCKED_BY_SYS";
                break;
            case SocialManager.ERROR_SRV_GIFT_TOO_MANY_GIFTS:
                error_id = "soc_E_SRV_GIFT_TOO_MANY_GIFTS";
                break;
            case SocialManager.ERROR_SRV_GIFT_INVALID_MESSAGE:
                error_id = "soc_E_GIFT_INVALID_MESSAGE";
                break;
            case SocialManager.ERROR_SRV_GIFT_MESSAGE_TOO_LONG:
                error_id = "soc_E_GIFT_MESSAGE_TOO_LONG";
                break;
            case SocialManager.ERROR_SRV_WALL_USER_NOT_FOUND:
                error_id = "soc_E_WALL_USER_NOT_FOUND";
                break;
            case SocialManager.ERROR_SRV_WALL_MESSAGE_TOO_LONG:
                error_id = "soc_E_SRV_WALL_MESSAGE_TOO_LONG";
                break;
            case SocialManager.ERROR_SRV_WALL_POST_BLOCKED_BY_USER:
                error_id = "soc_E_SRV_WALL_POST_BLOCKED_BY_USER";
                break;
            case SocialManager.ERROR_SRV_WALL_POST_BLOCKED_BY_SYS:
                error_id = "soc_E_SRV_WALL_POST_BLOCKED_BY_SYS";
                break;
            case SocialManager.ERROR_SRV_WALL_INVALID_MESSAGE:
                error_id = "soc_E_SRV_WALL_INVALID_MESSAGE";
                break;
            case 4006:
                // wall error without a text of its own
                error_id = null;
                warningTitleId = "warningTitleText";
                break;
			case SocialManager.ERROR_SRV_VOTE_USER_ALREADY_VOTED:
				error_id = "soc_E_SRV_VOTE_USER_ALREADY_VOTED";
				break;
            case SocialManager.ERROR_SRV_REDEEM_NOT_FOUND:
                error_id = "invalid_gift_code";
                warningTitleId = "warningTitleText";
                break;
            case SocialManager.ERROR_SRV_REDEEM_ALREADY_USED:
                error_id = "soc_E_SRV_REDEEM_ALREADY_USED";
                warningTitleId = "warningTitleText";
                break;
            case SocialManager.ERROR_SRV_REDEEM_EXPIRED:
                error_id = "soc_E_SRV_REDEEM_EXPIRED";
                warningTitleId = "warningTitleText";
                break;
            case SocialManager.ERROR_SRV_REFERRAL_ALREADY_APPLIED:
                error_id = "soc_E_SRV_REFERRAL_ALREADY_APPLIED";
                break;
            case SocialManager.ERROR_SRV_REFERRAL_NOT_FOUND:
                error_id = "invalid_referral_code";
                break;
            case 9002: // player is already in another clan
                error_id = "player_in_other_clan_error";
                warningTitleId = "warningTitleText";
                break;
            case 11002: // clan is not in the top
                error_id = "clan_not_in_top_error";
                warningTitleId = "warningTitleText";
                break;
        }

        data.put("textId", error_id);
        if (null != error)
        {
            data.put("text", error);
        }

        data.put("titleId", warningTitleId);

        // Nothing is posted when the game service reports that error messages should not be shown.
        if(ServiceLocator.getGameService().getNeedShowErrorMessage())
            NotificationCenter.defaultCenter().postNotification(ACTION_SHOW_MESSAGE, null, data);
    }

    public void setAppUrl(String appUrl) {
        mAppUrl = appUrl;
    }

    public String getAppUrl() {
        return mAppUrl;
    }

    /**
     * Sends friendWakeUp and treats ERROR_SRV_ALREADY_WAKE like success: the wakes-sent
     * achievement counter goes up by 1 and the delegate gets the data. The local sleep status is
     * not changed here; wakeUpPlayer does that.
     */
    public void wakeupRequest(final SocialDelegate delegate, String friendId) {
        SocRequestListener listener = new SocRequestListener(false) {
            @Override
            public void onSuccess(int status, byte[] data) {
                super.onSuccess(status, data);
                if (!(getLastError() == ERROR_OK || getLastError() == ERROR_SRV_ALREADY_WAKE)) {
                    if (null != delegate) {
                        delegate.onError();
                    }
                } else {
                    AchievementsLogic.sharedLogic().addValue(1L, "count_wakes_sent");
                    if (delegate != null) {
                        delegate.onSuccess(mData);
                    }
                }
            }
        };

        sendRequest("friendWakeUp&friendId=" + friendId, listener);
    }

    public static final int ERROR_SRV_ALREADY_WAKE = 13001;


    /**
     * Gift (5001-5008), wall (4001-4005) and vote (6001) codes used by showErrorMessage. They are
     * declared after their first use, which Java allows for static constants.
     */
    public static final int ERROR_SRV_GIFT_USER_NOT_FOUND = 5001;
    public static final int ERROR_SRV_GIFT_USER_IS_NOT_YOUR_FRIEND = 5002;
    public static final int ERROR_SRV_GIFT_INVALID_GIFT_CODE = 5003;
    public static final int ERROR_SRV_GIFT_BLOCKED_BY_USER = 5004;
    public static final int ERROR_SRV_GIFT_BLOCKED_BY_SYS = 5005;
    public static final int ERROR_SRV_GIFT_TOO_MANY_GIFTS = 5006;
    public static final int ERROR_SRV_GIFT_INVALID_MESSAGE = 5007;
    public static final int ERROR_SRV_GIFT_MESSAGE_TOO_LONG = 5008;

    public static final int ERROR_SRV_WALL_USER_NOT_FOUND = 4001;
    public static final int ERROR_SRV_WALL_MESSAGE_TOO_LONG = 4002;
    public static final int ERROR_SRV_WALL_POST_BLOCKED_BY_USER = 4003;
    public static final int ERROR_SRV_WALL_POST_BLOCKED_BY_SYS = 4004;
    public static final int ERROR_SRV_WALL_INVALID_MESSAGE = 4005;
    
    public static final int ERROR_SRV_VOTE_USER_ALREADY_VOTED = 6001;
    
}
