/*
 * Keeps the client's social state: the local player id, a cache of known players keyed by id, and
 * manager-level custom data. It also builds the server requests that change this state. Each
 * public action encodes a request string and passes it to RequestManager through sendRequest,
 * together with one of the SocialRequest subclasses. That listener parses the reply, sets the
 * shared errorCode field, then updates the players map and posts EventBus notifications. State is
 * saved and restored through toMap and restoreState. A single-thread executor runs periodic status
 * polls with a stepped delay.
 */
package com.garsanex.android.common.server;

import android.util.Log;

import com.google.gson.Gson;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CompletionListener;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.common.JsonObjectDeserializer;
import com.garsanex.android.common.Md5Util;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SocialManager
{
	/**
	 * Result hooks for the request listeners. onSuccess may receive null, the raw reply data, or
	 * one parsed player map, depending on the request.
	 */
	public interface Callback
	{
		void onSuccess(Object data);
		void onFailure();
	}

	/**
	 * Returns the field itself, so callers share the list that clearUidList empties.
	 */
	public ArrayList<String> getUidList() {
		return uidList;
	}

	public void clearUidList() {
		uidList.clear();
	}

	/**
	 * Orders player ids ascending by getLastActivityTime, e.g. values 500 and 200 give 300, which
	 * places the second id first.
	 */
	class FriendComparator implements Comparator
	{
		public int compare(Object object1, Object object2)
		{
			return compareIds((String) object1, (String) object2);
		}

		public int compareIds(String string1, String string2)
		{
			return (int) (getLastActivityTime(string1) - getLastActivityTime(string2));
		}
	}

	protected String appId;

	/**
	 * Index into retryDelays for the next status poll. updateRetryIndex advances it or sets it
	 * back to 0.
	 */
	protected int retryIndex = 0;
	// delays between status updates, in seconds
	protected final static int[] retryDelays = { 60, 60, 120, 180, 300 };
	private ArrayList<String> uidList = new ArrayList<String>();
	/**
	 * Number of players marked with sleep status 1. updateFriendList seeds it from
	 * countActiveInvites, and applyPlayerData stops marking players once it reaches 5.
	 */
	private int friendCount = 0;
	/**
	 * Shared result of the last parsed reply or local check; 0 means no error. Listeners read it
	 * right after the base parse sets it, so it reflects only the most recent reply.
	 */
	public int errorCode = 0;
	
	/**
	 * Local player's id. It stays null until registration or restoreState supplies one, and many
	 * features check hasPlayerId first.
	 */
	protected String playerId = null;
	/**
	 * Id reported by status replies. getCurrentId prefers it over playerId when it is set.
	 */
	protected String realPlayerId = null;
	/**
	 * Compared with GameTimer.getTime() plus 60 to decide whether a refresh is due;
	 * invalidateFriendList zeroes the friend-list time.
	 */
	protected double lastRandomUsersTime;
	protected double lastFriendListTime;
	/**
	 * Holds the local player, friends and community players together; status values tell them
	 * apart.
	 */
	protected HashMap<String, PlayerInfo2> players = new HashMap<String, PlayerInfo2>();
	/**
	 * Saved as mCustomSocData; it also holds the cached referral code.
	 */
	HashMap<String, Object> customData = new HashMap<String, Object>();
	/**
	 * Single-thread scheduler for status polls. reset shuts it down and replaces it.
	 */
	protected ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

	/**
	 * Cached data for one player, turned to and from plain maps by toMap and fromMap for saving.
	 * status starts at 4, the same value getStatusOf returns for unknown players.
	 */
	public static class PlayerInfo2
	{
		private int status = 4; // 0 - просто в сообществе, 1 - друзья, 2 - отправлен запрос дружбы
		private String privateName; // имя в игре
		private String publicName; // имя видимое публиком
		private String avatarId;

		private String clanName;
		private String clanIcon;
		private String clanId;
		private long exp;
		private long money;
		private int sleepStatus;
		private long alarmResetTime;
		private long lastActivityTime;

		private HashMap<String, Object> customData;

		public void setPrivateName(String nickname)
		{
			privateName = nickname;
		}

		public String getPrivateName()
		{
			return privateName;
		}


		public String getClanName() {

			return clanName;
		}

		public String getClanId() {

			return clanId;
		}

		public void setClanId(String clanId) {
			this.clanId = clanId;
		}

		public void setClanName(String clanName) {
			this.clanName = clanName;
		}

		public String getClanIcon() {
			return clanIcon;
		}

		public void setClanIcon(String clanIcon) {
			this.clanIcon = clanIcon;
		}

		public void setPublicName(String company)
		{
			publicName = company;
		}

		public String getPublicName()
		{
			return publicName;
		}

		public void setStatus(int stats)
		{
			status = stats;
		}

		public int getStatus()
		{
			return status;
		}

		public void setExp(long exp)
		{
			this.exp = exp;
		}

		public long getExp()
		{
			return exp;
		}

		public void setMoney(long money)
		{
			this.money = money;
		}

		public String getAvatarId()
		{
			return avatarId;
		}

		public void setAvatarId(String avatarId)
		{
			this.avatarId = avatarId;
		}

		public Object getCustomValue(String key)
		{
			return key != null && customData != null ? customData.get(key) : null;
		}

		/**
		 * Unlike getCustomValue, a key stored with a null value returns null rather than the
		 * default, because only containsKey is checked.
		 */
		public Object getCustomValueOrDefault(String key, Object defaultValue)
		{
			if (key == null || customData == null || !customData.containsKey(key)) {
				return defaultValue;
			}

			return customData.get(key);
		}

		/**
		 * Null keys and values are ignored, so a value cannot be cleared this way; the map is
		 * created on first use.
		 */
		public void setCustomValue(String key, Object value)
		{
			if (key == null || value == null) {
				return;
			}

			if (customData == null) {
				customData = new HashMap<String, Object>();
			}

			customData.put(key, value);
		}

		public void setLastActivityTime(long lastActivityTime) {
			this.lastActivityTime = lastActivityTime;
		}

		public void setSleepStatus(int i) {
			this.sleepStatus = i;
		}

		public int getSleepStatus() {
			return sleepStatus;
		}

		public void setAlarmResetTime(long l) {
			this.alarmResetTime = l;
		}

		public long getAlarmResetTime() {
			return alarmResetTime;
		}

		/**
		 * Uses the m-prefixed keys that fromMap reads back. Clan fields are written only when set,
		 * and mCustomData may be stored as null.
		 */
		public HashMap<String, Object> toMap()
		{
			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("mPublicName", publicName);
			map.put("mPrivateName", privateName);
			map.put("mAvatarId", avatarId);
			map.put("mExp", new Long(exp));
			map.put("mStatus", new Integer(status));
			map.put("mMoney1", new Long(money));
			map.put("mCustomData", customData);
			if (clanName != null) {
				map.put("mClanName", clanName);
			}
			if (clanIcon != null) {
				map.put("mClanIcon", clanIcon);
			}

			if (clanId != null)  {
				map.put("mClanId", clanId);
			}

			map.put("mLastActivityTime", lastActivityTime);
			map.put("mSleepStatus", sleepStatus);
			map.put("mAlarmResetTime", alarmResetTime);

			return map;
		}

		/**
		 * Missing keys keep the defaults. exp and money accept a Long or an Integer and skip other
		 * types, while mStatus must be an Integer or the cast throws.
		 */
		public static PlayerInfo2 fromMap(HashMap<String, Object> map)
		{
			PlayerInfo2 result = new PlayerInfo2();
			Object obj = null;
			obj = map.get("mPublicName");
			if (obj != null) {
				result.setPublicName((String) obj);
			}
			obj = map.get("mPrivateName");
			if (obj != null) {
				result.setPrivateName((String) obj);
			}

			obj = map.get("mAvatarId");
			if (obj != null) {
				result.setAvatarId((String) obj);
			}

			obj = map.get("mExp");
			if (obj != null) {
				if (obj instanceof Long) {
					result.setExp(((Long) obj).longValue());
				}
				else if (obj instanceof Integer) {
					result.setExp(((Integer) obj).longValue());
				}
			}

			obj = map.get("mStatus");
			if (obj != null) {
				result.setStatus(((Integer) obj).intValue());
			}

			obj = map.get("mMoney1");
			if (obj != null) {
				if (obj instanceof Long) {
					result.setMoney(((Long) obj).longValue());
				}
				else if (obj instanceof Integer) {
					result.setMoney(((Integer) obj).longValue());
				}
			}

			obj = map.get("mCustomData");
			if (obj != null) {
				// The stored map itself is adopted as this player's custom data.
				result.customData = (HashMap<String, Object>) obj;
			}
			if (map.containsKey("mClanName"))  {
				result.setClanName(String.valueOf(map.get("mClanName")));
			}

			if (map.containsKey("mClanIcon"))  {
				result.setClanIcon(String.valueOf(map.get("mClanIcon")));
			}

			if (map.containsKey("mClanId"))  {
				result.setClanId(String.valueOf(map.get("mClanId")));
			}

			result.setLastActivityTime(CommonUtils.toLong(map.get("mLastActivityTime")));
			result.sleepStatus = CommonUtils.toInt(map.get("mSleepStatus"));
			result.alarmResetTime = CommonUtils.toLong(map.get("mAlarmResetTime"));

			return result;
		}
	}

	/**
	 * Base listener for every social request. Its constructor posts the started event.
	 * onRawResponse parses the reply, posts the finished event, and either stores the data field
	 * in response or sets errorCode and shows a dialog. Subclasses that call super first can then
	 * read errorCode and response.
	 */
	public class SocialRequest extends RequestManager.CancellableRequestListener implements CompletionListener
	{
		protected Object response;
		protected boolean silent;
		/**
		 * Request mode handed to RequestManager by sendRequest; it is 2 unless a subclass passes
		 * another, as SyncRequest does with 1.
		 */
		protected int mode;

		public SocialRequest(boolean silent)
		{
			this(silent, 2);
		}

		public SocialRequest(boolean silent, int mode)
		{
			this.silent = silent;
			this.mode = mode;
			// Runs in the constructor, so the started event fires when the listener is created,
			// before sendRequest is called.
			notifyStarted();
		}

		protected void notifyStarted()
		{
			if (!silent)
			{
				EventBus.getInstance().notifyListeners("ActionSocRequestStarted", (Object) null,
						this);
			}
		}

		@Override
		public void onRawResponse(int responseCode, byte[] response)
		{

			// The body is decoded with the platform default charset.
			String responceString = new String(response);

			HashMap<String, Object> result = RequestManager.getInstance().parseResponse(responseCode, responceString);

			Integer errCode = null;
			String msg = null;

			// The finished event goes out before any error dialog; CommunityUsersRequest overrides
			// notifyFinished to post it later.
			notifyFinished();
			// A failed parse or any error key counts as failure. The code starts as
			// connection-failed and is replaced by the server's numeric error when present, e.g.
			// an error of 3003 leaves errorCode at 3003.
			if (result == null || result.containsKey("error"))
			{
				setErrorCode(SOC_E_CONN_FAILED);

				if (result != null)
				{
					// A wrongly typed error or msg is only logged; whatever was applied before the
					// bad cast stays in effect.
					try {
						errCode = (Integer) result.get("error");
						if (errCode != null)
							setErrorCode(errCode);

						if (result.containsKey("msg"))
							msg = (String) result.get("msg");
					}
					catch (ClassCastException ex) {
						android.util.Log.e("SocialManager", "invalid response");
					}
				}

				if (!silent)
				{

					if (errCode != null)
					{
						String errorMsg = org.cocos2d.h.c.h().b().getString(
								R.string.error);
						String okTxt = org.cocos2d.h.c.h().b().getString(
								R.string.buttonOkText);


						// Missing-parameter errors get a dialog whose body names the field found
						// in msg, e.g. a msg containing userNick selects the missing-name text.
						// Other codes go to showErrorMessage, which chooses its text from
						// errorCode.
						switch (errCode) {
							case SocialManager.SOC_E_SRV_MISSING_PARAM:
							{
								String bodyMsg = null;
								// If the server sent no msg, msg is null here and no parameter
								// name is matched.
								if (msg == null) {
									bodyMsg = null;
								} else if (msg.contains("userNick")) {
									bodyMsg = org.cocos2d.h.c.h().b().getString(R.string.error_missing_name);
								} else if (msg.contains("companyName")) {
									bodyMsg = org.cocos2d.h.c.h().b().getString(R.string.error_missing_districtname);
								} else if (msg.contains("code")) {
									bodyMsg = org.cocos2d.h.c.h().b().getString(R.string.empty_code);
								}
								MessageDialog.show(errorMsg, bodyMsg, okTxt, null);
							}
							break;
							default:
								showErrorMessage(msg);
						}
					}
					else {
						showErrorMessage(msg);
					}
				}
			}
			else
			{
				// Only the data field is kept; top-level fields such as time have to be read by
				// parsing again, as FriendListRequest does.
				this.response = result.get("data");
				setErrorCode(SocialManager.SOC_E_NO_ERROR);
			}
		}

		protected void notifyFinished()
		{
			if (!silent)
			{
				EventBus.getInstance().notifyListeners("ActionSocRequestFinished", (Object) null,
						null);
			}
		}

		@Override
		public void onError()
		{
			// Nothing is shown for silent or cancelled requests; cancelled is the inherited flag
			// set by cancel below.
			if (!silent && !cancelled)
			{
				EventBus.getInstance().notifyListeners("ActionSocRequestFinished", (Object) null, null);
				showErrorMessage((String) null);
			}
		}

		@Override
		public void cancel() {
			// Only sets the flag; subclasses that override cancel report failure to their callback
			// after calling this.
			cancelled = true;
		}

		public boolean isSilent()
		{
			return silent;
		}

		public void showErrorMessage(String text)
		{
			SocialManager.this.showErrorMessage(text);
		}

		public int getMode() {
			return mode;
		}
	}

	protected PlayerInfo2 getPlayer(String playerId)
	{
		return players.get(playerId);
	}

	/**
	 * True only for a cached player with status 1; unknown ids are not friends.
	 */
	public boolean isFriend(String playerId)
	{
		PlayerInfo2 info = getPlayer(playerId);
		boolean result = true;
		if (info != null) {
			result = info.getStatus() == 1;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Marks the player with sleep status 2 for one day: 24*3600*1000 = 86,400,000 ms from now.
	 * After that, countActiveInvites turns the status into 3.
	 */
	public void setInviteSent(String playerId)
	{
		PlayerInfo2 info = getPlayer(playerId);
		if (info != null) {
			info.setSleepStatus(2);
			info.setAlarmResetTime(System.currentTimeMillis() + 24*3600*1000);
		}
	}

	/**
	 * Players with sleep status 0 or 3 can be invited again; unknown players cannot.
	 */
	public boolean isInvitable(String playerId)
	{
		boolean result = false;
		PlayerInfo2 info = getPlayer(playerId);
		if (info != null) {
			result = (info.getSleepStatus() == 0 || info.getSleepStatus() == 3);
		}

		return result;
	}

	public boolean isInviteRequested(String playerId)
	{
		PlayerInfo2 info = getPlayer(playerId);
		boolean result = true;
		if (info != null) {
			result = info.getSleepStatus() == 1;
		}
		else {
			result = false;
		}

		return result;
	}

	public boolean isInviteAccepted(String playerId)
	{
		boolean result = false;
		PlayerInfo2 info = getPlayer(playerId);
		if (info != null) {
			result = info.getSleepStatus() == 2;
		}

		return result;
	}

	/**
	 * Status 1, 2 or 3 counts as connected. Community players (0), the default 4 and unknown ids
	 * do not. Friend-list updates, saving and removal all rely on this test.
	 */
	public boolean isConnected(String playerId)
	{
		PlayerInfo2 info = getPlayer(playerId);
		boolean result = false;
		if (info != null) {
			result = info.getStatus() == 1 || info.getStatus() == 3
					|| info.getStatus() == 2;
		}
		return result;
	}

	public String getPrivateName(String playerId)
	{
		PlayerInfo2 info = getPlayer(playerId);
		String result = null;

		if (info != null) {
			result = info.getPrivateName();
		}

		return result;

	}

	public String getPublicName(String playerId)
	{
		PlayerInfo2 info = getPlayer(playerId);
		String result = null;

		if (info != null) {
			result = info.getPublicName();
		}

		return result;
	}

	public String getAvatarId(String playerId)
	{
		PlayerInfo2 info = getPlayer(playerId);
		String result = null;

		if (info != null) {
			result = info.getAvatarId();
		}

		return result;
	}

	// Статусы описаны в PlayerInfo2
	public int getStatusOf(String playerId)
	{
		// Unknown ids give 4, the PlayerInfo2 default. The local player's id gives 5 even when it
		// is cached. The argument must not be null.
		int result = 4;
		if (playerId.equals(this.playerId))
		{
			result = 5;
		}
		else
		{
			PlayerInfo2 info = getPlayer(playerId);
			if (info != null)
			{
				result = info.getStatus();
			}
		}
		return result;
	}

	public int getInviteStateOf(String playerId)
	{
		// Same pattern for the sleep status: 0 for unknown ids and 5 for the local player.
		int result = 0;
		if (playerId.equals(this.playerId))
		{
			result = 5;
		}
		else
		{
			PlayerInfo2 info = getPlayer(playerId);
			if (info != null)
			{
				result = info.getSleepStatus();
			}
		}
		return result;
	}

	public long getLastActivityTime(String playerId)
	{
		PlayerInfo2 info = getPlayer(playerId);
		long result = 0;

		if (info != null)
		{
			result = info.getExp();
		}

		return result;
	}

	public String getClanName(String playerId) {
		PlayerInfo2 info = getPlayer(playerId);
		if (info != null)  {
			return info.getClanName();
		}

		return null;
	}

	public String getClanId(String playerId) {
		PlayerInfo2 info = getPlayer(playerId);
		if (info != null)  {
			return info.getClanId();
		}

		return null;
	}

	public String getClanIcon(String playerId) {
		PlayerInfo2 info = getPlayer(playerId);
		if (info != null)  {
			return info.getClanIcon();
		}

		return null;
	}

	/**
	 * Returns null both for unknown players and for missing keys; an unknown player is also
	 * logged.
	 */
	public Object getCustomValue(String playerId, String value)
	{
		Object result = null;

		PlayerInfo2 info = getPlayer(playerId);
		if (info != null)
		{
			result = info.getCustomValue(value);
		} else {
			Log.e("PEWPEW", "NULL");
		}

		return result;
	}

	public void setCustomValue(String playerId, String key, Object value)
	{
		PlayerInfo2 info = getPlayer(playerId);
		if (info != null)
		{
			info.setCustomValue(key, value);
		}
	}

	/**
	 * Goes through getStatusOf, so asking for status 5 returns the local player's id if it is
	 * cached.
	 */
	public ArrayList<String> getPlayerIdsWithStatus(int status)
	{
		ArrayList<String> result = new ArrayList<String>();

		for (String playerId : players.keySet())
		{
			if (getStatusOf(playerId) == status)
			{
				result.add(playerId);
			}
		}

		return result;
	}

	/**
	 * Builds one list of connected players in five groups, each sorted with FriendComparator. The
	 * order is: status 3, then sleep status 1, then sleep status 2, then players whose status is
	 * not 2, and last the status-2 players. For example, a status-1 player with sleep status 0
	 * lands in the fourth group.
	 */
	public ArrayList<String> getSortedFriendIds()
	{
		ArrayList<String> res = new ArrayList<String>();

		ArrayList<String> friends = new ArrayList<String>();
		ArrayList<String> initiated = new ArrayList<String>();
		ArrayList<String> acceptedU = new ArrayList<String>();
		ArrayList<String> acceptedF = new ArrayList<String>();
		ArrayList<String> community = new ArrayList<String>();

		for (String id : players.keySet())
		{
			if (!isConnected(id)) {
				continue;
			}
			int status = getStatusOf(id);
			int inviteState = getInviteStateOf(id);
			if (status == 3)
			{
				friends.add(id);
			}
			else if (inviteState == 1)
			{
				initiated.add(id);
			}
			else if (inviteState == 2)
			{
				acceptedF.add(id);
			}
			else if (status != 2)
			{
				acceptedU.add(id);
			} else {
				community.add(id);
			}
		}

		Collections.sort(friends, new FriendComparator());
		Collections.sort(initiated, new FriendComparator());
		Collections.sort(acceptedF, new FriendComparator());
		Collections.sort(acceptedU, new FriendComparator());
		Collections.sort(community, new FriendComparator());

		res.addAll(friends);
		res.addAll(initiated);
		res.addAll(acceptedF);
		res.addAll(acceptedU);
		res.addAll(community);

		return res;
	}

	public int countWithStatus(int status)
	{
		int count = 0;

		for (String playerId : players.keySet())
		{
			if (getStatusOf(playerId) == status)
			{
				count++;
			}
		}

		return count;
	}

	/**
	 * Counts cached players that isFriend accepts, i.e. those with status 1.
	 */
	public int countFriends()
	{
		int count = 0;

		for (String playerId : players.keySet())
		{
			if (isFriend(playerId))
			{
				count++;
			}
		}

		return count;
	}

	public boolean hasPlayerId()
	{
		return playerId != null;
	}

	@Deprecated
	public String getPlayerIdOld()
	{
		return playerId;
	}

	/**
	 * Prefers the id taken from status replies over the registration id.
	 */
	public String getCurrentId() {
		return realPlayerId == null ? playerId : realPlayerId;
	}

	public String getCurrentPrivateName() {
		return getPrivateName(getCurrentId());
	}

	public String getCurrentPublicName() {
		return getPublicName(getCurrentId());
	}

	public String getCurrentAvatarId() {
		return getAvatarId(getCurrentId());
	}

	/**
	 * Case-insensitive linear search. nick must not be null, and a cached player with a null
	 * private name never matches.
	 */
	public String findIdByPrivateName(String nick)
	{
		for (String playerId : players.keySet())
		{
			if (nick.equalsIgnoreCase(players.get(playerId).getPrivateName()))
			{
				return playerId;
			}
		}
		return null;
	}

	public HashMap<String, Object> getCustomData()
	{
		return customData;
	}

	/**
	 * Sends data as URL-encoded JSON, with an MD5 of the JSON before encoding placed in meta. Each
	 * meta entry follows as key:value after a comma, e.g. meta {v: 3} gives meta=md5:<hash>,v:3.
	 * No listener is attached, so the reply is not handled, and exceptions are only printed.
	 */
	public void saveFullInfo(HashMap<String, Object> data, HashMap<String, Object> meta)
	{
		try {
			StringBuilder builder = new StringBuilder(200);
			String json = new Gson().toJson(data);
			String hash = Md5Util.md5(json);
			String encodedJson = URLEncoder.encode(json);
			builder.append("userFullInfoSave");
			builder.append("&json=").append(encodedJson);
			builder.append("&meta=md5:").append(hash);
			if (meta != null) {
				for (String key : meta.keySet()) {
					builder.append(",").append(key + ":" + meta.get(key).toString());
				}
			}
			sendRequest(builder.toString(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Skipped until a player id exists; it is sent without a reply listener, and failures are
	 * ignored.
	 */
	public void saveShortInfo(HashMap<String, Object> data)
	{
		if (hasPlayerId()) {
			try {
				StringBuilder builder = new StringBuilder(200);
				String json = new Gson().toJson(data);
				builder.append("userShortInfoSave");
				builder.append("&json=").append(json);
				sendRequest(builder.toString(), null);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Appends each entry as &key=value, with String values as they are and all other values as
	 * Gson JSON. The reply goes through a silent SyncRequest in mode 1 to this manager's
	 * onRawResponse.
	 */
	public void sync(HashMap<String, Object> params)
	{
		StringBuilder builder = new StringBuilder();
		Gson gson = null;
		for (String key : params.keySet()) {
			Object value = params.get(key);
			String valueString;
			if (!value.getClass().isPrimitive() && !(value instanceof String)) {
				// complex values are sent as JSON
				if (gson == null) {
					com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
					gsonBuilder.registerTypeAdapter(Object.class, new JsonObjectDeserializer());
					gson = gsonBuilder.create();
				}
				valueString = gson.toJson(value);
			} else {
				valueString = value.toString();
			}
			builder.append(String.format("&%s=%s", key, valueString));
		}
		SyncRequest request = new SyncRequest(this, true, 1);
		sendRequest("sync" + builder.toString(), request);
	}

	/**
	 * Empty hook that SyncRequest forwards sync replies to, without the base parse; manager
	 * subclasses can override it.
	 */
	protected void onRawResponse(int responseCode, byte[] response)
	{
	}

	/**
	 * A null nick sends nothing. A null company name is replaced by the default island name from
	 * resources, and a null avatar becomes "0". Newlines in the company name become spaces before
	 * encoding.
	 */
	public void register(String nick, String companyName, String avatarId, Callback callback)
	{
		if (nick == null) {
			return;
		}

		String encodedNick = URLEncoder.encode(nick);
		String encodedCompany;
		if (companyName == null) {
			encodedCompany = IslandGameController.getString(R.string.islandNameDefault);
		} else {
			encodedCompany = URLEncoder.encode(companyName.replaceAll("\n", " "));
		}
		String avatar;
		if (avatarId == null) {
			avatar = "0";
		} else {
			avatar = avatarId;
		}
		// AvatarChangeRequest handles the reply and also fills in playerId from the returned uid
		// on first registration.
		sendRequest("register&userNick=" + encodedNick + "&companyName=" + encodedCompany + "&avatarId=" + avatar,
				new AvatarChangeRequest(this, false, avatar, nick, encodedCompany, callback));
	}

	/**
	 * Copies onto the cached player only the fields present in a server entry. status, totalMoney
	 * and exp may arrive as an Integer or a numeric String; a non-numeric String throws
	 * NumberFormatException.
	 */
	protected void applyPlayerData(PlayerInfo2 info, HashMap<String, Object> data, long serverTime)
	{
		String nick = (String) data.get("userNick");
		if (nick != null) {
			info.setPrivateName(nick);
		}
		String company = (String) data.get("companyName");
		if (company != null) {
			info.setPublicName(company);
		}
		String avatarId = (String) data.get("avatarId");
		if (avatarId != null) {
			info.setAvatarId(avatarId);
		}

		Object status = data.get("status");
		if (status instanceof Integer) {
			info.setStatus(((Integer) status).intValue());
		} else if (status instanceof String) {
			info.setStatus(Integer.parseInt((String) status));
		}

		Object money = data.get("totalMoney");
		if (money instanceof Integer) {
			info.setMoney(((Integer) money).longValue());
		} else if (money instanceof String) {
			info.setMoney(Long.parseLong((String) money));
		}

		Object exp = data.get("exp");
		if (exp instanceof Integer) {
			info.setExp((long) ((Integer) exp).intValue());
		} else if (exp instanceof String) {
			info.setExp(Long.parseLong((String) exp));
		}

		if (data.containsKey("clanName")) {
			info.setClanName(String.valueOf(data.get("clanName")));
		}
		if (data.containsKey("clanIcon")) {
			info.setClanIcon(String.valueOf(data.get("clanIcon")));
		}
		if (data.containsKey("clanId")) {
			info.setClanId(String.valueOf(data.get("clanId")));
		}

		if (data.containsKey("lastActivityTime")) {
			// server times are in seconds
			long secondsAgo = Math.max(0L, serverTime - CommonUtils.toLong(data.get("lastActivityTime")));
			// Converts the server-relative age into local milliseconds. For example, serverTime
			// 1000 and lastActivityTime 400 mean 600 s ago, so the result is now minus 600,000 ms.
			// Clamping keeps a future timestamp at an age of zero.
			long lastActivity = Math.max(0L, System.currentTimeMillis() - secondsAgo * 1000L);
			info.setLastActivityTime(lastActivity);
			// inactive for more than two weeks
			if (System.currentTimeMillis() - 1209600000L > lastActivity) {
				// Players inactive past the window move to sleep status 1 only from 0 and only
				// while friendCount is below 5, and each mark raises friendCount. Recently active
				// players are set back to 0.
				if (info.getSleepStatus() == 0 && friendCount < 5) {
					info.setSleepStatus(1);
					friendCount++;
				}
			} else {
				info.setSleepStatus(0);
			}
			// addPlayerInfo passes 0, and in that case the activity time is set to now.
			if (serverTime == 0L) {
				info.setLastActivityTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * Merges server data without a server time, so any last-activity value is taken as now.
	 */
	protected void addPlayerInfo(String id, HashMap<String, Object> data)
	{
		storePlayerInfo(id, data, 0L);
	}

	/**
	 * Creates the cache entry the first time an id is seen, then merges; existing fields that are
	 * absent from data are kept.
	 */
	protected void storePlayerInfo(String id, HashMap<String, Object> data, long serverTime)
	{
		PlayerInfo2 info = getPlayer(id);
		if (info == null) {
			info = new PlayerInfo2();
			players.put(id, info);
		}
		applyPlayerData(info, data, serverTime);
	}

	/**
	 * Checks the cache first. A nick that is already connected sets error 3003 if its status is 2,
	 * otherwise 3002, and shows the message without contacting the server. Null or empty nicks are
	 * ignored.
	 */
	public void addFriend(String nick, Callback callback)
	{
		if (nick == null || nick.length() == 0) {
			return;
		}

		String id = findIdByPrivateName(nick);
		if (id != null && isConnected(id)) {
			if (getPlayer(id).getStatus() == 2) {
				errorCode = SOC_E_SRV_FRIEND_ALREADY_PENDING;
			} else {
				errorCode = SOC_E_SRV_FRIEND_ALREADY_ADDED;
			}
			showErrorMessage(null);
		} else {
			sendRequest("friendRequestAdd&userNick=" + URLEncoder.encode(nick), new FriendAddRequest(this, false, callback));
		}
	}

	/**
	 * Only connected players are sent; FriendRemoveRequest drops the entry once the server
	 * confirms.
	 */
	public void removeFriend(String id)
	{
		if (isConnected(id)) {
			sendRequest("friendRemove&friendId=" + id, new FriendRemoveRequest(this, false, id));
		}
	}

	public void answerFriendRequest(String id, int answer)
	{
		if (isConnected(id)) {
			sendRequest("friendRequestAnswer&friendId=" + id + "&answer=" + String.valueOf(answer),
					new FriendAnswerRequest(this, false, answer, id));
		}
	}

	/**
	 * Recounts wake-up invites over the connected players in display order. This also expires
	 * day-old accepted invites and sets every player after the fifth counted one back to 0.
	 */
	public void refreshInviteStates()
	{
		ArrayList<String> ids = getSortedFriendIds();
		ArrayList<HashMap<String, Object>> entries = new ArrayList<HashMap<String, Object>>();
		for (String id : ids) {
			HashMap<String, Object> entry = new HashMap<String, Object>();
			entry.put("uid", id);
			entries.add(entry);
		}
		countActiveInvites(entries);
	}

	// Counts active wake-up invites; players beyond the limit of five are reset
	public int countActiveInvites(ArrayList<HashMap<String, Object>> list)
	{
		int count = 0;
		for (HashMap<String, Object> entry : list) {
			String id = (String) entry.get("uid");
			if (id != null && !id.equals(playerId)) {
				PlayerInfo2 info = getPlayer(id);
				if (info != null) {
					int state = CommonUtils.toInt(Integer.valueOf(info.getSleepStatus()));
					// Entries are visited in list order. While fewer than five are counted, sleep
					// status 1 counts, and 2 counts unless its reset time has passed, in which
					// case it becomes 3. Once five are counted, every later player is set to 0.
					// E.g. statuses 1,1,2,1,1,1 count five and reset the sixth.
					if (count < 5) {
						if (state == 2) {
							count++;
							if (info.getAlarmResetTime() <= System.currentTimeMillis()) {
								info.setSleepStatus(3);
								count--;
							}
						}
						if (state == 1) {
							count++;
						}
					} else {
						info.setSleepStatus(0);
					}
				}
			}
		}
		return count;
	}

	/**
	 * Seeds friendCount, merges each entry except the local player, then deletes connected players
	 * absent from the list. The reply therefore replaces the whole friend set, while community
	 * players stay.
	 */
	protected void updateFriendList(ArrayList<HashMap<String, Object>> list, long serverTime)
	{
		HashSet<String> received = new HashSet<String>();
		// Counted before merging, so the cap starts from the invite states held before this list.
		friendCount = countActiveInvites(list);
		for (HashMap<String, Object> entry : list) {
			String id = (String) entry.get("uid");
			if (id != null && !id.equals(playerId)) {
				storePlayerInfo(id, entry, serverTime);
				received.add(id);
			}
		}

		// Removals are collected first because removing during the keySet loop would throw
		// ConcurrentModificationException.
		ArrayList<String> removed = new ArrayList<String>();
		for (String id : players.keySet()) {
			if (isConnected(id) && !received.contains(id)) {
				removed.add(id);
			}
		}
		for (String id : removed) {
			players.remove(id);
		}
		lastFriendListTime = GameTimer.getTime();
	}

	/**
	 * Returns the cached order at once; a refresh started here arrives later through
	 * FriendListRequest.
	 */
	public ArrayList<String> getUpdatedFriendIds()
	{
		updateFriendListIfNeeded();
		return getSortedFriendIds();
	}

	public ArrayList<String> getFriendIds()
	{
		ArrayList<String> result = new ArrayList<String>();
		for (String id : getSortedFriendIds()) {
			if (isFriend(id)) {
				result.add(id);
			}
		}
		return result;
	}

	public void updateFriendListIfNeeded()
	{
		if (isFriendListOutdated()) {
			requestFriendList();
		}
	}

	public void requestFriendList()
	{
		sendRequest("friendList", new FriendListRequest(this, false));
	}

	/**
	 * Outdated once GameTimer.getTime() exceeds the last list time by more than 60.
	 */
	public boolean isFriendListOutdated()
	{
		return GameTimer.getTime() > lastFriendListTime + 60.0;
	}

	public boolean isSocialEnabled()
	{
		return true;
	}

	public void invalidateFriendList()
	{
		lastFriendListTime = 0.0;
	}

	/**
	 * Drops every status-0 player, then adds each returned user that is neither connected nor the
	 * local player, with status 0 and an empty private name. Each entry needs a uid; a null one
	 * throws.
	 */
	protected void handleRandomUsers(ArrayList<HashMap<String, Object>> list)
	{
		ArrayList<String> stale = new ArrayList<String>();
		for (String id : players.keySet()) {
			if (getStatusOf(id) == 0) {
				stale.add(id);
			}
		}
		for (String id : stale) {
			players.remove(id);
		}

		for (HashMap<String, Object> entry : list) {
			String id = (String) entry.get("uid");
			if (!isConnected(id) && !id.equals(playerId)) {
				addPlayerInfo(id, entry);
				PlayerInfo2 info = players.get(id);
				info.setStatus(0);
				info.setPrivateName("");
			}
		}
		lastRandomUsersTime = GameTimer.getTime();
	}

	/**
	 * Returns the cached community at once. When the last refresh is more than 60 old on
	 * GameTimer, it also requests 10 random users, whose results arrive later with a
	 * community-changed event.
	 */
	public ArrayList<String> getCommunityIds()
	{
		if (GameTimer.getTime() > lastRandomUsersTime + 60.0) {
			sendRequest("randomUsers&num=" + String.valueOf(10), new RandomUsersRequest(this, false));
		}
		return getPlayerIdsWithStatus(0);
	}

	/**
	 * Returns null instead of throwing when Gson fails; values typed as Object are read through
	 * JsonObjectDeserializer.
	 */
	protected HashMap<String, Object> parseJson(String json)
	{
		HashMap<String, Object> template = new HashMap<String, Object>();
		com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
		gsonBuilder.registerTypeAdapter(Object.class, new JsonObjectDeserializer());
		Gson gson = gsonBuilder.create();
		HashMap result = null;
		try {
			result = gson.fromJson(json, template.getClass());
		} catch (Exception e) {
		}
		return result;
	}

	protected void onPlayerDataReceived(String playerId, HashMap<String, Object> data)
	{
	}

	/**
	 * Entries need both id and data strings, and onPlayerDataReceived sees every such entry. Only
	 * data that parses as JSON is returned, so the result can be shorter than the input. When
	 * called from CommunityUsersTask this runs on a background thread.
	 */
	protected ArrayList<HashMap<String, Object>> parsePlayerList(ArrayList<HashMap<String, Object>> list)
	{
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, Object> entry : list) {
			String id = (String) entry.get("id");
			String data = (String) entry.get("data");
			if (id != null && data != null) {
				onPlayerDataReceived(id, entry);
				HashMap<String, Object> parsed = parseJson(data);
				if (parsed != null) {
					result.add(parsed);
				}
			}
		}
		return result;
	}

	protected void requestUserShortInfo(String userIds, Callback callback)
	{
		sendRequest("userShortInfoGet&userIds=" + userIds, createShortInfoRequest(callback));
	}

	/**
	 * Overridable factory for the short-info listener; the default delivers the first parsed
	 * player to the callback.
	 */
	protected SocialRequest createShortInfoRequest(Callback callback)
	{
		return new CommunityUsersRequest(this, false, callback);
	}

	protected void requestUserInfo(String uid, Callback callback)
	{
		sendRequest("userInfo&uid=" + uid, new UserInfoRequest(this, false, callback));
	}

	/**
	 * Fails at once for the local player. Cached players get the short-info request. Unknown
	 * players first get the full userInfo request, which caches them and then asks for short info.
	 */
	public void loadPlayerInfo(String id, Callback callback)
	{
		if (id == playerId) {
			if (callback != null) {
				callback.onFailure();
			}
		} else if (players.containsKey(id)) {
			requestUserShortInfo(id, callback);
		} else {
			requestUserInfo(id, callback);
		}
	}

	/**
	 * Restores from the map that toMap writes. A saved player id with no saved players is dropped
	 * together with realPlayerId, so hasPlayerId becomes false. Restored players are put into the
	 * current map rather than replacing it.
	 */
	public void restoreState(HashMap<String, Object> state)
	{
		if (state == null) {
			return;
		}

		playerId = (String) state.get("mPlayerId");

		if (state.containsKey("mRealPlayerId")) {
			realPlayerId = (String) state.get("mRealPlayerId");
		}

		if (playerId != null) {
			HashMap<String, Object> playersData = (HashMap<String, Object>) state.get("players");

			if (playersData == null || playersData.isEmpty()) {
				playerId = null;
				realPlayerId = null;
			} else {
				for (String playerId : playersData.keySet()) {
					HashMap<String, Object> playerData = (HashMap<String, Object>) playersData.get(playerId);
					PlayerInfo2 info = PlayerInfo2.fromMap(playerData);
					players.put(playerId, info);
				}
			}
		}

		// customData is replaced by the saved map itself.
		if (state.containsKey("mCustomSocData")) {
			customData = (HashMap<String, Object>) state.get("mCustomSocData");
		}
	}

	/**
	 * Writes nothing about players unless a player id exists. In that case the local player's
	 * entry and every connected player are saved, and community players are left out. The local
	 * player must be cached, since its entry is read without a null check.
	 */
	public HashMap<String, Object> toMap()
	{
		HashMap<String, Object> retVal = new HashMap<String, Object>();

		if (playerId != null) {
			retVal.put("mPlayerId", playerId);

			if (realPlayerId != null) {
				retVal.put("mRealPlayerId", realPlayerId);
			}

			if (players != null) {

				HashMap<String, Object> playersData = new HashMap<String, Object>();
				playersData.put(playerId, getPlayer(playerId).toMap());
				for (String id : players.keySet()) {
					if (isConnected(id)) {
						playersData.put(id, getPlayer(id).toMap());
					}
				}

				retVal.put("players", playersData);
			}
		}
		retVal.put("mCustomSocData", customData);
		return retVal;
	}

	/**
	 * Clears the session but keeps appId, realPlayerId, lastFriendListTime and friendCount.
	 * shutdownNow on the old executor stops its pending status polls.
	 */
	public void reset() {
		lastRandomUsersTime = 0;
		errorCode = 0;
		playerId = null;
		players = new HashMap<String, PlayerInfo2>();
		if (executor != null) {
			executor.shutdownNow();
		}

		executor = new ScheduledThreadPoolExecutor(1);
		customData.clear();
		retryIndex = 0;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}


	public static final int SOC_E_NO_ERROR = 0;
	public static final int SOC_E_SRV_ERROR = 1;
	public static final int SOC_E_SRV_MISSING_PARAM = 2;
	public static final int SOC_E_SRV_INVALID_PARAM = 3;
	public static final int SOC_E_SRV_USER_NOT_FOUND = 4;

	public static final int SOC_E_CONN_FAILED = 67108864;



	// Registration
	public static final int SOC_E_SRV_REG_INVALID_NICK = 1000;
	public static final int SOC_E_SRV_REG_NICK_IN_USE = 1001;
	public static final int SOC_E_SRV_REG_INVALID_COMPANY_NAME = 1002;


	// Clans
	public static final int SOC_E_SRV_CLAN_IN_OTHER_ERROR = 9002;
	public static final int SOC_E_SRV_CLAN_NOT_IN_TOP_ERROR = 11002;
	
	// Friend request
	public static final int SOC_E_SRV_FRIEND_ALREADY_ADDED = 3002;
	public static final int SOC_E_SRV_FRIEND_ALREADY_PENDING = 3003;
	public static final int SOC_E_SRV_FRIEND_REQUEST_NOT_FOUND = 3004;
	public static final int SOC_E_SRV_FRIEND_TOO_MANY_FRIENDS = 3005;
	public static final int SOC_E_FRIEND_DEL_TIMEOUT = 3006;

	// Wall
	public static final int SOC_E_WALL_USER_NOT_FOUND = 4001;
	public static final int SOC_E_SRV_WALL_MESSAGE_TOO_LONG = 4002;
	public static final int SOC_E_SRV_WALL_POST_BLOCKED_BY_USER = 4003;
	public static final int SOC_E_SRV_WALL_POST_BLOCKED_BY_SYS = 4004;
	public static final int SOC_E_SRV_WALL_INVALID_MESSAGE = 4005;
	public static final int SOC_E_SRV_WALL_USER_ALREADY_POSTED = 4006;

	// Gift sending
	public static final int SOC_E_GIFT_USER_NOT_FOUND = 5001;
	public static final int SOC_E_GIFT_USER_IS_NOT_YOUR_FRIEND = 5002;
	public static final int SOC_E_SRV_GIFT_INVALID_GIFT_CODE = 5003;
	public static final int SOC_E_SRV_GIFT_BLOCKED_BY_USER = 5004;
	public static final int SOC_E_SRV_GIFT_BLOCKED_BY_SYS = 5005;
	public static final int SOC_E_SRV_GIFT_TOO_MANY_GIFTS = 5006;
	public static final int SOC_E_GIFT_INVALID_MESSAGE = 5007;
	public static final int SOC_E_GIFT_MESSAGE_TOO_LONG = 5008;

	// Voting
	public static final int SOC_E_SRV_VOTE_USER_ALREADY_VOTED = 6001;


	// Referral
	public static final int SOC_E_SRV_REFERRAL_ALREADY_APPLIED = 7001;
	public static final int SOC_E_SRV_REFERRAL_INVALID_CODE = 7002;

    // Redeem
    public static final int SOC_E_SRV_REDEEM_ALREADY_USED = 8002;
    public static final int SOC_E_SRV_REDEEM_EXPIRED = 8003;
	
	/**
	 * Queues one poll after the current retry delay. The poll requests status and refreshes
	 * billing, and StatusRequest schedules the next poll, so one chain keeps running.
	 */
	protected void scheduleStatusUpdate() {
		executor.schedule(new Runnable() {
			@Override
			public void run() {
				requestStatusUpdate();
				ServiceLocator.getBillingClient().refresh(null, false);
			}
		}, retryDelays[retryIndex], TimeUnit.SECONDS);
	}

	/**
	 * A reset returns to the first 60-second delay. Otherwise the index advances and wraps, e.g. 4
	 * goes to (4+1)%5 = 0, back to 60 seconds.
	 */
	protected void updateRetryIndex(boolean reset) {
		if (reset) {
			retryIndex = 0;
		} else {
			retryIndex = (retryIndex + 1) % retryDelays.length;
		}
	}

	/**
	 * Records the reported user id, then reads invites as a numeric String; any other form counts
	 * as 0. Returns true when invites is non-zero, and StatusRequest then resets the poll delay.
	 */
	protected boolean handleStatusResponse(HashMap<String, Object> data) {
		if (data.containsKey("userId")) {
			updateRealPlayerId(String.valueOf(data.get("userId")));
		}

		int invites = 0;
		try {
			invites = Integer.parseInt((String) data.get("invites"));
		} catch (Exception e) {
		}

		boolean retVal = invites != 0;
		EventBus.getInstance().notifyListeners("NotificationSocStatusChanged", null, data);

		return retVal;
	}
	
	/**
	 * Ignores null and empty ids. When the real id is new to the cache, the local player's entry
	 * is also stored under it, so both ids share one PlayerInfo2.
	 */
	private void updateRealPlayerId(String id) {
		if (id == null || id.equals("")) {
			return;
		}

		if (realPlayerId == null) {
			realPlayerId = id;
		} else if(!realPlayerId.equals(id)) {
			realPlayerId = id;
		}

		if (realPlayerId != null && !players.containsKey(realPlayerId)) {
			if (players.containsKey(playerId)) {
				PlayerInfo2 player = players.get(playerId);
				players.put(realPlayerId, player);
			}
		}
	}

	/**
	 * Requests the colon-joined fields with a silent StatusRequest, whose handler schedules the
	 * next poll.
	 */
	public void requestStatusUpdate() {
		Log.e("cl_logs", "updateStatus");
		String dataType = "rating";
		dataType += ":invites";
		dataType += ":posts";
		dataType += ":blogDate";
		dataType += ":gifts";
		dataType += ":userId";
		dataType += ":clanPoints";

		sendRequest("getStatus&params=" + dataType, new StatusRequest(this, true));
	}

	/**
	 * Non-silent listeners get a timeout of 10000, silent listeners and calls without a listener
	 * get 0. Without a listener the mode is 1.
	 */
	protected void sendRequest(String request, SocialRequest responseListener)
	{
		int timeout = 0;
		if (responseListener != null) {
			if (!responseListener.isSilent()) {
				timeout = 10000;
			}
		}

		int requestMode = 1;

		if (responseListener != null) {
			requestMode = responseListener.getMode();
		}

		RequestManager.getInstance().requestPost(appId, request, timeout, requestMode, responseListener);
	}

	
	/**
	 * Returns the cached code at once, possibly null, and still asks the server. The request is
	 * silent when a code is already cached, so the refresh shows no progress or errors.
	 */
	public String getReferralCode(Callback callback) {
		String referralCode = null;
		if (customData.containsKey("myRefferalCode")) {
			referralCode = (String) customData.get("myRefferalCode");
		}

		sendRequest("referralCodeGet", new ReferralCodeRequest(this, referralCode != null, callback));
		return referralCode;
	}

	public void applyReferralCode(String code, Callback callback) {
		sendRequest("referralCodeApply&code=" + code, new ReferralApplyRequest(this, false, callback));
	}

    public void applyRedeemCode(String code, Callback callback) {
        sendRequest("redeemCodeApply&code=" + code, new RedeemCodeRequest(this, false, callback));
    }

	/**
	 * Chooses string-resource ids for the title and text from the current errorCode, not from a
	 * parameter. errText is added as a separate text, and the message is posted only while the
	 * game controller is active.
	 */
	public void showErrorMessage(String errText)
	{
		String title = "errorConnection";
		String text;

		switch(errorCode) {
			case SOC_E_SRV_ERROR:
				text = "soc_E_SRV_ERROR";
				break;
			case SOC_E_SRV_MISSING_PARAM:
				text = "soc_E_SRV_MISSING_PARAM";
				break;
			case SOC_E_SRV_INVALID_PARAM:
				text = "soc_E_SRV_INVALID_PARAM";
				break;
			case SOC_E_SRV_USER_NOT_FOUND:
				text = "soc_E_SRV_USER_NOT_FOUND";
				break;
			case SOC_E_SRV_REG_INVALID_NICK:
				text = "soc_E_SRV_REG_INVALID_NICK";
				break;
			case SOC_E_SRV_REG_NICK_IN_USE:
				text = "soc_E_SRV_REG_NICK_IN_USE";
				break;
			case SOC_E_SRV_REG_INVALID_COMPANY_NAME:
				text = "soc_E_SRV_REG_INVALID_COMPANY_NAME";
				break;
			case 3001:
				text = "error_no_player_with_this_name";
				break;
			case SOC_E_SRV_FRIEND_ALREADY_ADDED:
				text = "soc_E_SRV_FRIEND_ALREADY_ADDED";
				break;
			case SOC_E_SRV_FRIEND_ALREADY_PENDING:
				text = "soc_E_SRV_FRIEND_ALREADY_PENDING";
				break;
			case SOC_E_SRV_FRIEND_REQUEST_NOT_FOUND:
				text = "soc_E_SRV_FRIEND_REQUEST_NOT_FOUND";
				break;
			case SOC_E_SRV_FRIEND_TOO_MANY_FRIENDS:
				text = "soc_E_SRV_FRIEND_TOO_MANY_FRIENDS";
				break;
			case SOC_E_FRIEND_DEL_TIMEOUT:
				text = "soc_E_FRIEND_DEL_TIMEOUT";
				break;
			case SOC_E_WALL_USER_NOT_FOUND:
				text = "soc_E_WALL_USER_NOT_FOUND";
				break;
			case SOC_E_SRV_WALL_MESSAGE_TOO_LONG:
				text = "soc_E_SRV_WALL_MESSAGE_TOO_LONG";
				break;
			case SOC_E_SRV_WALL_POST_BLOCKED_BY_USER:
				text = "soc_E_SRV_WALL_POST_BLOCKED_BY_USER";
				break;
			case SOC_E_SRV_WALL_POST_BLOCKED_BY_SYS:
				text = "soc_E_SRV_WALL_POST_BLOCKED_BY_SYS";
				break;
			case SOC_E_SRV_WALL_INVALID_MESSAGE:
				text = "soc_E_SRV_WALL_INVALID_MESSAGE";
				break;
			case SOC_E_SRV_WALL_USER_ALREADY_POSTED:
				// This code sends a warning title with no text id.
				title = "warningTitleText";
				text = null;
				break;
			case SOC_E_GIFT_USER_NOT_FOUND:
				text = "soc_E_GIFT_USER_NOT_FOUND";
				break;
			case SOC_E_GIFT_USER_IS_NOT_YOUR_FRIEND:
				text = "soc_E_GIFT_USER_IS_NOT_YOUR_FRIEND";
				break;
			case SOC_E_SRV_GIFT_INVALID_GIFT_CODE:
				text = "soc_E_SRV_GIFT_INVALID_GIFT_CODE";
				break;
			case SOC_E_SRV_GIFT_BLOCKED_BY_USER:
				text = "soc_E_SRV_GIFT_BLOCKED_BY_USER";
				break;
			case SOC_E_SRV_GIFT_BLOCKED_BY_SYS:
				text = "soc_E_SRV_GIFT_BLOCKED_BY_SYS";
				break;
			case SOC_E_SRV_GIFT_TOO_MANY_GIFTS:
				text = "soc_E_SRV_GIFT_TOO_MANY_GIFTS";
				break;
			case SOC_E_GIFT_INVALID_MESSAGE:
				text = "soc_E_GIFT_INVALID_MESSAGE";
				break;
			case SOC_E_GIFT_MESSAGE_TOO_LONG:
				text = "soc_E_GIFT_MESSAGE_TOO_LONG";
				break;
			case SOC_E_SRV_VOTE_USER_ALREADY_VOTED:
				text = "soc_E_SRV_VOTE_USER_ALREADY_VOTED";
				break;
			case SOC_E_SRV_REFERRAL_ALREADY_APPLIED:
				title = "warningTitleText";
				text = "soc_E_SRV_REFERRAL_ALREADY_APPLIED";
				break;
			case SOC_E_SRV_REFERRAL_INVALID_CODE:
				title = "warningTitleText";
				text = "invalid_referral_code";
				break;
			case 8001:
				title = "warningTitleText";
				text = "invalid_gift_code";
				break;
            case SOC_E_SRV_REDEEM_ALREADY_USED:
                title = "warningTitleText";
                text = "soc_E_SRV_REDEEM_ALREADY_USED";
                break;
            case SOC_E_SRV_REDEEM_EXPIRED:
                title = "warningTitleText";
                text = "soc_E_SRV_REDEEM_EXPIRED";
                break;
			case SOC_E_SRV_CLAN_IN_OTHER_ERROR:
				title = "warningTitleText";
				text = "player_in_other_clan_error";
				break;
			case SOC_E_SRV_CLAN_NOT_IN_TOP_ERROR:
				title = "warningTitleText";
				text = "clan_not_in_top_error";
				break;
			case SOC_E_CONN_FAILED:
				text = "soc_E_CONN_FAILED";
				break;
			// Unlisted codes, including 0, fall back to the generic network text.
			default:
				text = "networkErrorText";
				break;
		}


		HashMap<String, Object> message = new HashMap<String, Object>();
		message.put("textId", text);
		if (errText != null) {
			message.put("text", errText);
		}
		message.put("titleId", title);

		if (ServiceLocator.getGameController().isActive()) {
			EventBus.getInstance().notifyListeners("ActionShowMessage", null, message);
		}
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public void wakeUpFriend(Callback callback, String id) {
		sendRequest("friendWakeUp&friendId=" + id, new FriendWakeUpRequest(this, false, callback));
	}
}
