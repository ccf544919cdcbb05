/*
 * Adds island-game social state on top of the shared social layer: blog freshness, per-player
 * rating, votes and clean data, name-change counters, first code-share times per network, and wall
 * message counters. Player-specific values live in each PlayerInfo's custom data, while the rest
 * sits in fields that save writes to a string-keyed map, load reads back and reset clears. Server
 * status replies go through onGotStatus, which updates blog, rating and wall counters before the
 * superclass runs, and reports whether friend data changed. Requests routed through the
 * sendRequest override get profile flags and a save id appended first. Counter changes are
 * broadcast through NotificationCenter.
 */
package com.garsanex.android.island.social;

import com.google.gson.Gson;
import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.common.social.GiftManager;
import com.garsanex.android.common.social.MessageManager;
import com.garsanex.android.common.social.RankManager;
import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.services.ServiceLocator;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IslandSocialManager extends SocialManager {
  /**
   * Last blog date seen from the server; onGotStatus compares each new value with it, and any
   * difference sets mBlogUpdated until setBlogRead clears it.
   */
  protected int mLastBlogDate;
  protected boolean mBlogUpdated;

  /**
   * Time from TimeSource when the current clean period began, set at construction, on reset and by
   * setTimeCleanBegan.
   */
  private double _timeCleanBegan;
  private int _totalCleanCount;

  protected int mPublicNameChangesCount;
  protected int mPrivateNameChangesCount;

  /**
   * Both start at 0 and are chosen by CODE_FROM_FACEBOOK or CODE_FROM_TWITTER in getTimeCodeShared
   * and setTimeCodeShared.
   */
  private double _timeFirstCodeSharedTwitter = 0;
  private double _timeFirstCodeSharedFacebook = 0;
  /**
   * Selectors for the code-share time accessors; any other value reads as 0 and writes nothing.
   */
  public static final int CODE_FROM_FACEBOOK = 0;
  public static final int CODE_FROM_TWITTER = 1;

  private int mClanWallMsgCount;
  private int mWallMsgCount;

  /**
   * Vote status values; after a successful vote, voteForPlayer turns LIKE into +1 and DISLIKE into
   * -1 on the cached rating, and EMPTY into 0.
   */
  public static final int VOTE_EMPTY = 0;
  public static final int VOTE_LIKE = 1;
  public static final int VOTE_DISLIKE = 2;

  /**
   * Each sub-manager is built with this manager and reset with it, but only the gift manager takes
   * part in load and save here.
   */
  protected MessageManager mMessageManager;
  protected RankManager mRankManager;
  protected GiftManager mGiftManager;

  public IslandSocialManager() {
    super();

    // Endpoint used by the superclass request machinery for every request sent.
    setAppUrl("https://pi.game-insight.com/ep.php");

    mMessageManager = new MessageManager(this);
    mRankManager = new RankManager(this);
    mGiftManager = new GiftManager(this);

    _timeCleanBegan = TimeSource.timeStatic();
    _totalCleanCount = 0;

    mClanWallMsgCount = 0;
    mClanWallMsgCount = 0;
  }

  @Override
  public void reset() {
    super.reset();
    mMessageManager.reset();
    mRankManager.reset();
    mGiftManager.reset();

    mLastBlogDate = 0;
    mBlogUpdated = false;

    _timeCleanBegan = TimeSource.timeStatic();
    _totalCleanCount = 0;

    mPublicNameChangesCount = 0;
    mPrivateNameChangesCount = 0;

    mClanWallMsgCount = 0;
    mWallMsgCount = 0;

    // Listeners are told the counters changed, with a null payload, only after every field is
    // cleared.
    NotificationCenter.defaultCenter().postNotification("NotificationNotifyCountChanged", null, null);
  }

  @Override
  public void load(HashMap<String, Object> storage) {
    // Null storage changes nothing: super.load is not called and no notification is posted.
    if (storage == null) {
      return;
    }
    super.load(storage);

    // Each key is optional and a missing one keeps the current value; present values must be the
    // boxed type they are cast to.
    if (storage.containsKey("mLastBlogDate")) {
      mLastBlogDate = (Integer) storage.get("mLastBlogDate");
    }
    if (storage.containsKey("mBlogUpdated")) {
      mBlogUpdated = (Boolean) storage.get("mBlogUpdated");
    }

    if (storage.containsKey("timeCleanBegan")) {
      Object timeObj = storage.get("timeCleanBegan");
      if (timeObj instanceof Double) {
        _timeCleanBegan = (Double) timeObj;
      }
      // Accepts a whole-number time as well, so a stored Integer 1500 becomes 1500.0.
      if (timeObj instanceof Integer) {
        _timeCleanBegan = (Integer) timeObj;
      }
    }

    if (storage.containsKey("totalCleanCount")) {
      _totalCleanCount = (Integer) storage.get("totalCleanCount");
    }

    if (storage.containsKey("mPublicNameChangesCount")) {
      mPublicNameChangesCount = (Integer) storage.get("mPublicNameChangesCount");
    }

    if (storage.containsKey("mPrivateNameChangesCount")) {
      mPrivateNameChangesCount = (Integer) storage.get("mPrivateNameChangesCount");
    }

    if (storage.containsKey("timeFirstCodeSharedFacebook")) {
      // Reading through Number lets either an Integer or a Double stored here become a double.
      _timeFirstCodeSharedFacebook = ((Number) storage.get("timeFirstCodeSharedFacebook")).doubleValue();
    }

    if (storage.containsKey("timeFirstCodeSharedTwitter")) {
      _timeFirstCodeSharedTwitter = ((Number) storage.get("timeFirstCodeSharedTwitter")).doubleValue();
    }

    // The gift manager reads its own keys from the same map.
    mGiftManager.load(storage);

    // Read without a containsKey check, so getIntValue receives null when the key is absent.
    mClanWallMsgCount = AndroidHelpers.getIntValue(storage.get("clanWallMsgCount"));
    mWallMsgCount = AndroidHelpers.getIntValue(storage.get("wallMsgCount"));

    NotificationCenter.defaultCenter().postNotification("NotificationNotifyCountChanged", null, null);
  }

  @Override
  public HashMap<String, Object> save() {
    // Builds on the superclass map; the gift entries are written under several keys and load
    // passes the whole map back to the gift manager.
    HashMap<String, Object> storage = super.save();
    storage.put("mLastBlogDate", new Integer(mLastBlogDate));
    storage.put("mBlogUpdated", new Boolean(mBlogUpdated));
    storage.put("timeCleanBegan", new Double(_timeCleanBegan));
    storage.put("totalCleanCount", new Integer(_totalCleanCount));
    storage.put("mPublicNameChangesCount", new Integer(mPublicNameChangesCount));
    storage.put("mPrivateNameChangesCount", new Integer(mPrivateNameChangesCount));
    storage.put("gifts", mGiftManager.save());
    storage.put("store_gifts", mGiftManager.store_save());
    storage.put("mStoreMapGifts", mGiftManager.storeMapGifts());
    // Autoboxed to Double here; load reads it back through Number.
    storage.put("timeFirstCodeSharedFacebook", _timeFirstCodeSharedFacebook);
    storage.put("timeFirstCodeSharedTwitter", _timeFirstCodeSharedTwitter);
    storage.put("giftTransaction", mGiftManager.getTransactionManager().save());

    storage.put("clanWallMsgCount", mClanWallMsgCount);
    storage.put("wallMsgCount", mWallMsgCount);

    return storage;
  }

  public MessageManager messages() {
    return mMessageManager;
  }

  public RankManager ranking() {
    return mRankManager;
  }

  public GiftManager gifts() {
    return mGiftManager;
  }

  public boolean isBlogUpdated() {
    return mBlogUpdated;
  }

  public void setBlogRead() {
    mBlogUpdated = false;
  }

  public int getClanWallMsgCount() {
    return mClanWallMsgCount;
  }

  public void setClanWallMsgCount(int count) {
    mClanWallMsgCount = count;
    NotificationCenter.defaultCenter().postNotification("NotificationNotifyCountChanged", mClanWallMsgCount, null);
  }

  public int getWallMsgCount() {
    return mWallMsgCount;
  }

  public void setWallMsgCount(int wallMsgCount) {
    mWallMsgCount = wallMsgCount;
    NotificationCenter.defaultCenter().postNotification("NotificationWallCountChanged", mWallMsgCount, null);
  }

  public int getPrivateNameChangesCount() {
    return mPrivateNameChangesCount;
  }

  public int getPublicNameChangesCount() {
    return mPublicNameChangesCount;
  }

  public void incPrivateNameChangesCount() {
    mPrivateNameChangesCount++;
  }

  public void incPublicNameChangesCount() {
    mPublicNameChangesCount++;
  }

  @Override
  public void uploadFullSave(HashMap<String, Object> uploadData, HashMap<String, Object> infoData) {
    try {
      StringBuilder requestStringBuilder = new StringBuilder(200);
      // Builds "userFullInfoSave&meta=k1:v1,k2:v2&json=<URL-encoded JSON>", with the first flag
      // keeping the comma off the first pair; for example level 5 and coins 10 give
      // meta=level:5,coins:10, in HashMap iteration order.
      requestStringBuilder.append("userFullInfoSave&meta=");
      boolean first = true;

      if (infoData != null) {
        for (String key : infoData.keySet()) {
          if (first) {
            first = false;
          } else {
            requestStringBuilder.append(",");
          }
          requestStringBuilder.append(key + ":" + infoData.get(key).toString());
        }
      }
      String saveData = new Gson().toJson(uploadData);
      saveData = URLEncoder.encode(saveData, "UTF-8");
      System.gc();
      sendRequest(requestStringBuilder.append("&json=").append(saveData).toString(), null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected boolean onGotStatus(Map<String, Object> response) {
    // The gift manager handles the reply first, and its result seeds the returned flag.
    boolean modifyFriends = mGiftManager.onGotStatus(response);

    int newBlogDate = mLastBlogDate;
    try {
      // A missing or non-Integer blogDate throws here and the old date is kept, so no blog update
      // is flagged.
      newBlogDate = (Integer) response.get("blogDate");
    } catch (Exception exception) {
    }

    if (newBlogDate != mLastBlogDate) {
      mLastBlogDate = newBlogDate;
      mBlogUpdated = true;
      modifyFriends = true;
    }

    // Rating arrives as a string; if it is missing or unparsable nothing changes. For example, a
    // cached 3 and a reply "5" store 5 on the own PlayerInfo and set count_vote_user_island to 5.
    int oldRating = playerRating(mPlayerId);
    try {
      int rating = Integer.parseInt((String) response.get("rating"));
      if (rating != oldRating) {
        try {
          setPlayerRating(mPlayerId, rating);
          int votesCount = rating;
          AchievementsLogic.sharedLogic().setValue(((long) votesCount), "count_vote_user_island");
        } catch (Exception exception1) {
        }
        modifyFriends = true;
      }
    } catch (Exception exception) {
    }

    if (response.containsKey("newPosts") && response.get("newPosts") instanceof  HashMap) {
      HashMap<String, Object> newPosts = (HashMap<String, Object>)response.get("newPosts");

      if (newPosts.containsKey("clanWall")) {
        int clanWallMsgCount = AndroidHelpers.getIntValue(newPosts.get("clanWall"));
        // Only a non-zero count replaces the local one, so a 0 from the server leaves the counter
        // as it was; the setters are the way to clear it.
        if (clanWallMsgCount != 0) {
          mClanWallMsgCount = clanWallMsgCount;
          NotificationCenter.defaultCenter().postNotification("NotificationNotifyCountChanged", mClanWallMsgCount, null);
        }
      }

      if (newPosts.containsKey("wall")) {
        int wallMsgCount = AndroidHelpers.getIntValue(newPosts.get("wall"));
        if (wallMsgCount != 0) {
          mWallMsgCount = wallMsgCount;
          NotificationCenter.defaultCenter().postNotification("NotificationWallCountChanged", mWallMsgCount, null);
        }
      }
    }

    // The superclass runs after the island updates, and a true from it also makes the result true.
    if (super.onGotStatus(response)) {
      modifyFriends = true;
    }

    return modifyFriends;
  }

  public int playerRating(String userId) {
    SocialManager.PlayerInfo player = getPlayerInfo(userId);
    // Gives 0 when the player is unknown or has no Integer rating.
    int playerRating = 0;
    if (player != null) {
      try {
        playerRating = (Integer) player.getCustomData("rating");
      } catch (Exception e) {

      }
    }
    return playerRating;
  }

  protected void setPlayerRating(String userId, int rating) {
    PlayerInfo player = getPlayerInfo(userId);
    if (player != null) {
      player.setCustomData("rating", new Integer(rating));
    }
  }

  public int playerVoteStatus(String userId, String voteType) {
    PlayerInfo player = getPlayerInfo(userId);
    // voteType keys the votes map stored by onShortInfoReceived; an unknown player, absent map or
    // key, or a non-Integer value all yield 0, the VOTE_EMPTY value.
    int playerVoteStatus = 0;
    if (player != null) {
      try {
        HashMap<String, Object> storage = (HashMap<String, Object>) player.getCustomData("votes");
        if (storage != null) {
          playerVoteStatus = (Integer) storage.get(voteType);
        }
      } catch (Exception e) {

      }
    }
    return playerVoteStatus;
  }

  public void voteForPlayer(final String userId, String castType, final int voteStatus, final SocialDelegate delegate) {
    StringBuilder request = new StringBuilder();
    request.append("userVote");
    request.append("&userId=").append(userId);
    request.append("&voteType=").append(castType);
    request.append("&voteStatus=").append(String.valueOf(voteStatus));

    sendRequest(request.toString(), new SocRequestListener(false) {
      @Override
      public void onSuccess(int code, byte[] data) {
        super.onSuccess(code, data);
        // An accepted vote adjusts the cached rating locally without refetching: LIKE on a rating
        // of 4 gives 5, DISLIKE gives 3, and any other status leaves it; the delegate gets null
        // data.
        if (mLastError == 0) {
          int delta = 0;

          if (voteStatus == VOTE_LIKE) {
            delta = 1;
          } else if (voteStatus == VOTE_DISLIKE) {
            delta = -1;
          }

          setPlayerRating(userId, playerRating(userId) + delta);
          if (delegate != null)
            delegate.onSuccess(null);
        } else {
          if (delegate != null) {
            delegate.onError();
          }
        }
      }

      @Override
      public void onFailure() {
        // A transport failure reaches the delegate the same way as a server-side error.
        super.onFailure();
        if (delegate != null) {
          delegate.onError();
        }
      }
    });
  }

  public double cleanLastTime(String userId) {
    // The player must be known here, since the lookup result is used without a null check.
    PlayerInfo player = getPlayerInfo(userId);
    Object timeObj = player.getCustomData("lastCleanTime", 0);
    double cleanTime = 0;
    // An absent key gives the default 0; Integer and Double both become a double, and any other
    // type yields 0.
    if (timeObj instanceof Integer) {
      cleanTime = (Integer) timeObj;
    } else if (timeObj instanceof Double) {
      cleanTime = (Double) timeObj;
    }
    return cleanTime;
  }

  public void updateLastCleanTime(String userId) {
    PlayerInfo player = getPlayerInfo(userId);
    // Stamps the current TimeSource time, which cleanLastTime reads back.
    player.setCustomData("lastCleanTime", TimeSource.timeStatic());
  }

  public int cleanAvailableCount(String userId) {
    PlayerInfo player = getPlayerInfo(userId);
    // The stored count must be an Integer for this cast; the default is 0.
    return (Integer) player.getCustomData("cleanCount", 0);
  }

  public void setCleanAvailableCount(String userId, int count) {
    PlayerInfo player = getPlayerInfo(userId);
    player.setCustomData("cleanCount", count);
  }

  public void setTimeCleanBegan() {
    _timeCleanBegan = TimeSource.timeStatic();
  }

  public double timeCleanBegan() {
    return _timeCleanBegan;
  }

  public void setTotalCleanCount(int val) {
    _totalCleanCount = val;
  }

  public int totalCleanCount() {
    return _totalCleanCount;
  }

  // Builds a JSON array of purchase tickets (in-app id and order id) for the request.
  private String makeTicketRequest(ArrayList<HashMap<String, Object>> tickets) {
    StringBuilder request = new StringBuilder();

    request.append("json=[");
    boolean first = true;
    for (HashMap<String, Object> ticket : tickets) {
      if (first) {
        first = false;
      } else {
        request.append(",");
      }

      request.append("{");
      // For one ticket with productId p1 and orderId o9 the result is
      // json=[{"inappId":"p1","orderId":"o9"}].
      request.append("\"inappId\":\"" + ticket.get("productId") + "\"");
      request.append(",\"orderId\":\"" + ticket.get("orderId") + "\"");
      request.append("}");
    }

    request.append("]");
    return request.toString();
  }

  public void registerTickets(ArrayList<HashMap<String, Object>> tickets, SocialDelegate delegate) {
    // A null or empty list fails at once through onError and sends no request.
    if (tickets == null || tickets.size() == 0) {
      if (delegate != null) {
        delegate.onError();
      }
      return;
    }

    sendRequest("registerTicket&" + makeTicketRequest(tickets), new SocRequestListener(true) {
      @Override
      public void onSuccess(int code, byte[] data) {
        super.onSuccess(code, data);
        // On success the delegate receives the listener's parsed mData.
        if (mLastError == 0) {
          if (delegate != null) {
            delegate.onSuccess(mData);
          }
        } else {
          if (delegate != null) {
            delegate.onError();
          }
        }
      }

      @Override
      public void onFailure() {
        super.onFailure();
        if (delegate != null) {
          delegate.onError();
        }
      }
    });
  }

  @Override
  protected void updatePlayer(PlayerInfo newInfo, HashMap<String, Object> response, long requestId) {
    // The superclass fills the info first; rating is added only when the response holds a parsable
    // string.
    super.updatePlayer(newInfo, response, requestId);

    try {
      int rating = Integer.parseInt((String) response.get("rating"));

      newInfo.setCustomData("rating", new Integer(rating));
    } catch (Exception exception) {
    }
  }

  @Override
  protected void onShortInfoReceived(String userId, HashMap<String, Object> info) {
    PlayerInfo player = getPlayerInfo(userId);
    // Info for players not already known is dropped.
    if (player == null) {
      return;
    }

    try {
      HashMap<String, Object> userVotes = (HashMap<String, Object>) info.get("votes");
      // Votes are replaced only when the reply carries them, so a reply without votes keeps the
      // earlier map.
      if (userVotes != null) {
        player.setCustomData("votes", userVotes);
      }
    } catch (Exception exception1) {
    }

    try {
      int rating = Integer.parseInt((String) info.get("rating"));
      player.setCustomData("rating", new Integer(rating));
    } catch (Exception exception) {

    }
  }

  public double getTimeCodeShared(int fromType) {
    if (fromType == CODE_FROM_FACEBOOK)
      return _timeFirstCodeSharedFacebook;
    else if (fromType == CODE_FROM_TWITTER)
      return _timeFirstCodeSharedTwitter;

    // Any type other than the two constants reads as 0.
    return 0;
  }

  public void setTimeCodeShared(double time, int fromType) {
    if (fromType == CODE_FROM_FACEBOOK)
      _timeFirstCodeSharedFacebook = time;
    else if (fromType == CODE_FROM_TWITTER)
      _timeFirstCodeSharedTwitter = time;
  }

  @Override
  protected void sendRequest(String request, SocRequestListener listener)
  {
    try {
      // Applies to every request routed through here, including votes, ticket registration and
      // full saves; for example "userVote&userId=7..." gains "&flags=<flags>&saveID=<id>". If the
      // profile state throws, the request is dropped and its listener is never called.
      int flags = ServiceLocator.getProfileState().getFlags();
      request += "&flags=" + String.valueOf(flags);

      String saveID = ServiceLocator.getProfileState().getSaveID();
      request += "&saveID=" + saveID;
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    super.sendRequest(request, listener);
  }

  @Override
  protected void onMicroSaveUploaded(int code, byte[] data) {
    // Handles the micro-save reply here without calling the superclass: the game service flags are
    // reset, then the raw code and data go to the network service.
    ServiceLocator.getGameService().resetSpecialFlags(16);
    ServiceLocator.getNetworkService().handleStatRequest(code, data);
  }

  public void onDestroy()
  {
    // shutdownNow also interrupts tasks still running on the inherited executor.
    if (mExecutor != null) mExecutor.shutdownNow();
  }
}
