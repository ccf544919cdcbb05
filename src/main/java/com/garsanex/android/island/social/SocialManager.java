/*
 * Extends the common server SocialManager with this game's saved social state and request
 * handling. Counters for wall and clan-wall messages, name changes, cleaning and first code shares
 * are read by restoreState, written by toMap under the same keys and zeroed by reset, and count
 * changes are announced on the EventBus. Outgoing requests pass through sendRequest, which appends
 * the profile flags and save id, and raw server responses go to the save manager.
 * handleStatusResponse merges gift counts, blog date, rating and new-post counts from a status
 * reply. Per-player rating, votes and cleaning data live as properties on the PlayerInfo2 objects
 * returned by getPlayer.
 */
package com.garsanex.android.island.social;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.common.server.GiftManager;
import com.garsanex.android.common.server.Leaderboard;
import com.garsanex.android.common.server.WallManager;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SocialManager extends com.garsanex.android.common.server.SocialManager {
    public static String serverUrl = "https://android.game-server.example/ep.php";

// Amazon
    public static String amazonServerUrl = "https://amazon.game-server.example/ep.php";

    /**
     * Copied from serverUrl when the class initialises, so later assignments to serverUrl do not
     * change it; the constructor passes this value to setAppId.
     */
    public static String defaultServerUrl = serverUrl;

    protected WallManager requestHelper;

    protected Leaderboard sessionHelper;

    protected GiftManager giftHelper;
    /**
     * Game-timer time at which the current cleaning period started; it is set by the constructor,
     * reset(), resetCleanTime() and restoreState.
     */
    private double timeCleanBegan;
    private int totalCleanCount;
    protected int lastBlogDate;
    protected boolean blogUpdated;
    protected int publicNameChangesCount;
    protected int privateNameChangesCount;
    private int wallMsgCount;
    private int clanWallMsgCount;


    // первый шаринг кода
    private double timeFirstCodeSharedFacebook = 0;
    /**
     * Both first-share times start at 0 and are chosen by getTimeFirstCodeShared and
     * setTimeFirstCodeShared, with 0 for Facebook and 1 for Twitter.
     */
    private double timeFirstCodeSharedTwitter = 0;

    public SocialManager() {
        setAppId(defaultServerUrl);

        // Each helper receives this manager and is reset in reset(); the gift helper is also used
        // by restoreState, toMap and status handling.
        requestHelper = new WallManager(this);
        sessionHelper = new Leaderboard(this);
        giftHelper = new GiftManager(this);
        timeCleanBegan = GameTimer.getCurrentTime();
        totalCleanCount = 0;
        clanWallMsgCount = 0;
        clanWallMsgCount = 0;
    }

    /**
     * Clears the inherited state, then the three helpers and every local counter, and restarts the
     * cleaning timer at the current game time. It then posts NotificationNotifyCountChanged with a
     * null value, so count listeners learn of the change.
     */
    @Override
    public void reset() {
        super.reset();

        requestHelper.reset();
        sessionHelper.reset();
        giftHelper.reset();
        lastBlogDate = 0;
        blogUpdated = false;
        timeCleanBegan = GameTimer.getCurrentTime();
        totalCleanCount = 0;
        publicNameChangesCount = 0;
        privateNameChangesCount = 0;
        clanWallMsgCount = 0;
        wallMsgCount = 0;
        EventBus.getInstance().notifyListeners("NotificationNotifyCountChanged", null, null);
    }

    /**
     * A null save leaves all state untouched and sends no notification. Keys absent from the save
     * keep their current values, except the two message counts, which are always assigned through
     * CommonUtils.toInt.
     */
    @Override
    public void restoreState(HashMap<String, Object> save) {
        if (save != null) {
            super.restoreState(save);

            if (save.containsKey("mLastBlogDate"))
                lastBlogDate = (Integer) save.get("mLastBlogDate");

            if (save.containsKey("mBlogUpdated"))
                blogUpdated = (Boolean) save.get("mBlogUpdated");

            // timeCleanBegan may be stored as a Double or an Integer; both are accepted, and any
            // other type leaves the field unchanged.
            if (save.containsKey("timeCleanBegan")) {
                Object val = save.get("timeCleanBegan");
                if (val instanceof Double)
                    timeCleanBegan = ((Double) save.get("timeCleanBegan")).doubleValue();

                if (val instanceof Integer) {
                    timeCleanBegan = (Integer) val;
                }
            }

            if (save.containsKey("totalCleanCount"))
                totalCleanCount = (Integer) save.get("totalCleanCount");

            if (save.containsKey("mPublicNameChangesCount"))
                publicNameChangesCount = (Integer) save.get("mPublicNameChangesCount");

            if (save.containsKey("mPrivateNameChangesCount"))
                privateNameChangesCount = (Integer) save.get("mPrivateNameChangesCount");

            if (save.containsKey("timeFirstCodeSharedFacebook"))
                timeFirstCodeSharedFacebook = ((Double) save.get("timeFirstCodeSharedFacebook")).doubleValue();
            if (save.containsKey("timeFirstCodeSharedTwitter"))
                timeFirstCodeSharedTwitter = ((Double) save.get("timeFirstCodeSharedTwitter")).doubleValue();

            // Gift lists and gift transactions are read from the same map by the gift helper, not
            // here.
            giftHelper.restore(save);

            clanWallMsgCount = CommonUtils.toInt(save.get("clanWallMsgCount"));
            wallMsgCount = CommonUtils.toInt(save.get("wallMsgCount"));

            EventBus.getInstance().notifyListeners("NotificationNotifyCountChanged", null, null);
        }
    }

    /**
     * Writes the keys that restoreState reads, plus the gift helper's lists and serialised
     * transactions under "gifts", "store_gifts", "mStoreMapGifts" and "giftTransaction".
     */
    @Override
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> res = super.toMap();

        res.put("mLastBlogDate", new Integer(lastBlogDate));
        res.put("mBlogUpdated", new Boolean(blogUpdated));
        res.put("timeCleanBegan", new Double(timeCleanBegan));
        res.put("totalCleanCount", new Integer(totalCleanCount));
        res.put("mPublicNameChangesCount", new Integer(publicNameChangesCount));
        res.put("mPrivateNameChangesCount", new Integer(privateNameChangesCount));

        res.put("gifts", giftHelper.getGiftList());
        res.put("store_gifts", giftHelper.getReceivedGiftList());
        res.put("mStoreMapGifts", giftHelper.getStoreMapGiftList());

        res.put("timeFirstCodeSharedFacebook", new Double(timeFirstCodeSharedFacebook));
        res.put("timeFirstCodeSharedTwitter", new Double(timeFirstCodeSharedTwitter));

        res.put("giftTransaction", giftHelper.getTransactions().serialize());

        res.put("clanWallMsgCount", clanWallMsgCount);
        res.put("wallMsgCount", wallMsgCount);

        return res;
    }

    public WallManager getRequestHelper() {
        return requestHelper;
    }

    public Leaderboard getSessionHelper() {
        return sessionHelper;
    }

    public GiftManager getGiftHelper() {
        return giftHelper;
    }

    public boolean isBlogUpdated() {
        return blogUpdated;
    }

    public void clearBlogUpdated() {
        blogUpdated = false;
    }

    public int getClanWallMsgCount() {
        return clanWallMsgCount;
    }

    /**
     * Posts NotificationNotifyCountChanged carrying the new count, whereas setWallMsgCount posts
     * the separate NotificationWallCountChanged event.
     */
    public void setClanWallMsgCount(int newCount) {
        clanWallMsgCount = newCount;
        EventBus.getInstance().notifyListeners("NotificationNotifyCountChanged", new Integer(clanWallMsgCount), null);
    }

    public int getWallMsgCount() {
        return wallMsgCount;
    }

    public void setWallMsgCount(int newCount) {
        wallMsgCount = newCount;
        EventBus.getInstance().notifyListeners("NotificationWallCountChanged", new Integer(wallMsgCount), null);
    }


    public int getPrivateNameChangesCount() {
        return privateNameChangesCount;
    }

    public int getPublicNameChangesCount() {
        return publicNameChangesCount;
    }

    /**
     * Name-change counts only grow here; they go back to 0 only through reset() or a restored
     * save.
     */
    public void incrementPrivateNameChanges() {
        ++privateNameChangesCount;
    }

    public void incrementPublicNameChanges() {
        ++publicNameChangesCount;
    }


    /**
     * Builds one command string. meta holds the stats as key:value pairs joined by commas, e.g.
     * {a=1, b=2} gives "meta=a:1,b:2" in the map's iteration order. json holds data converted by
     * Gson and URL-encoded as UTF-8. Any exception, such as one from a null stats value, is
     * printed and the request is not sent.
     */
    @Override
    public void saveFullInfo(HashMap<String, Object> data, HashMap<String, Object> stats) {
        try {
            StringBuilder urlstr = new StringBuilder(200);

            urlstr.append("userFullInfoSave&meta=");

            if (stats != null) {
                Set<String> keys = stats.keySet();
                boolean first = true;

                for (String key : keys) {
                    if (first)
                        first = false;
                    else
                        urlstr.append(",");

                    urlstr.append(key + ":" + stats.get(key).toString());
                }
            }

            String json = java.net.URLEncoder.encode(new com.google.gson.Gson().toJson(data), "UTF-8");
            System.gc();

            urlstr.append("&json=").append(json);

            sendRequest(urlstr.toString(), null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Merges a status reply into local state and returns true if the base class or any step here
     * changed something. Missing or malformed blogDate and rating entries are skipped through the
     * caught exceptions, so the old values are kept.
     */
    @Override
    protected boolean handleStatusResponse(HashMap<String, Object> data) {
        boolean updated = giftHelper.handleGiftCount(data);

        int blogDate = lastBlogDate;

        try {
            blogDate = (Integer) data.get("blogDate");
        } catch (Exception ex) {
        }

        // A blog date that differs from the stored one, in either direction, marks the blog as
        // updated until clearBlogUpdated is called.
        if (blogDate != lastBlogDate) {
            lastBlogDate = blogDate;
            blogUpdated = true;
            updated = true;
        }

        // updateRealPlayerId returns the rating stored on this player, or 0 if there is none, and
        // changes nothing.
        int rating = updateRealPlayerId(playerId);

        try {
            String ratingStr = (String) data.get("rating");
            int ratingNew = Integer.parseInt(ratingStr);
            // Only a changed rating is written to the player and copied into the
            // count_vote_user_island achievement counter; e.g. a stored rating of 5 and a reply of
            // "7" set both to 7.
            if (ratingNew != rating) {
                updated = true;

                setRating(playerId, ratingNew);

                // The counter gets the updated rating.
                AchievementManager.getInstance().setCounter(Long.valueOf(ratingNew), "count_vote_user_island");
                updated = true;
            }
        } catch (Exception ex) {
        }


        if (data.containsKey("newPosts") && (data.get("newPosts") instanceof HashMap)) {
            HashMap<String, Object> newPosts = (HashMap<String, Object>) data.get("newPosts");
            if (newPosts.containsKey("clanWall")) {
                int count = CommonUtils.toInt(newPosts.get("clanWall"));

                // A zero count leaves the stored count and its listeners unchanged, so only
                // non-zero server values replace the local count.
                if (count != 0) {
                    clanWallMsgCount = count;
                    EventBus.getInstance().notifyListeners("NotificationNotifyCountChanged", new Integer(clanWallMsgCount), null);
                }
            }

            if (newPosts.containsKey("wall")) {
                int count = CommonUtils.toInt(newPosts.get("wall"));

                if (count != 0) {
                    wallMsgCount = count;
                    EventBus.getInstance().notifyListeners("NotificationWallCountChanged", new Integer(wallMsgCount), null);
                }
            }
        }

        // super.handleStatusResponse is evaluated first, so it runs even when updated is already
        // true.
        return super.handleStatusResponse(data) || updated;
    }

    /**
     * Reads the player's "rating" property as an Integer; a missing player, a missing property or
     * a non-Integer value each give 0.
     */
    public int updateRealPlayerId(String newPlayerId) {
        PlayerInfo2 player = getPlayer(newPlayerId);
        int rating = 0;

        if (player != null) {
            try {
                rating = ((Integer) player.getProperty("rating")).intValue();
            } catch (Exception ex) {
            }
        }

        return rating;
    }

    protected void setRating(String playerId, int val) {
        PlayerInfo2 player = getPlayer(playerId);
        if (player != null) {
            player.setProperty("rating", new Integer(val));
        }
    }

    /**
     * A missing vote type makes the conditional unbox null, which throws and is caught, so the
     * result is 0, just as for a missing player or votes map.
     */
    public int getVoteCount(String playerId, String voteType) {
        PlayerInfo2 player = getPlayer(playerId);
        if (player != null) {
            try {
                HashMap<String, Object> votes = (HashMap<String, Object>) player.getProperty("votes");
                return votes != null ? (Integer) votes.get(voteType) : 0;
            } catch (Exception ex) {
            }
        }
        return 0;
    }

    /**
     * When the reply leaves errorCode at 0, the cached rating of userId is adjusted locally:
     * status 1 adds 1, status 2 subtracts 1, and any other status leaves it unchanged, e.g. rating
     * 10 with status 2 becomes 9. The callback then gets onSuccess(null); it gets onFailure for a
     * non-zero error code or a transport error.
     */
    public void sendUserVote(String userId, String voteType, final int voteStatus, final Callback callback) {
        String cmdStr = "userVote&userId=" + userId + "&voteType=" + voteType + "&voteStatus=" + String.valueOf(voteStatus);

        final String finalUserId = userId;
        sendRequest(cmdStr, new SocialRequest(false) {
            @Override
            public void onRawResponse(int httpStatus, byte[] data) {
                super.onRawResponse(httpStatus, data);
                // errorCode is read only after super.onRawResponse has handled the reply.
                if (SocialManager.this.errorCode == 0) {
                    int delta = 0;
                    switch (voteStatus) {
                        case 1:
                            delta = 1;
                            break;
                        case 2:
                            delta = -1;
                    }
                    int rating = updateRealPlayerId(finalUserId);
                    setRating(finalUserId, rating + delta);

                    if (callback != null)
                        callback.onSuccess(null);
                } else if (callback != null)
                    callback.onFailure();
            }

            @Override
            public void onError() {
                super.onError();
                if (callback != null)
                    callback.onFailure();
            }
        });
    }

    /**
     * getPlayer's result is used without a null check, so userId must belong to a known player. An
     * absent property counts as 0, stored times may be Integer or Double, and any other type gives
     * 0.0.
     */
    public double getLastCleanTime(String userId) {
        PlayerInfo2 player = getPlayer(userId);
        Object val = player.getPropertyOrDefault("lastCleanTime", Integer.valueOf(0));
        double res = 0.0;

        if (val instanceof Integer)
            res = ((Integer) val).intValue();
        else if (val instanceof Double)
            res = ((Double) val).doubleValue();

        return res;
    }

    public void resetLastCleanTime(String userId) {
        PlayerInfo2 player = getPlayer(userId);
        player.setProperty("lastCleanTime", new Double(GameTimer.getCurrentTime()));
    }

    /**
     * Same precondition as getLastCleanTime; an absent count is 0, and the stored value must be an
     * Integer.
     */
    public int getCleanCount(String userId) {
        PlayerInfo2 player = getPlayer(userId);
        return (Integer) player.getPropertyOrDefault("cleanCount", Integer.valueOf(0));
    }

    public void setCleanCount(String userId, int count) {
        PlayerInfo2 player = getPlayer(userId);
        player.setProperty("cleanCount", Integer.valueOf(count));
    }

    /**
     * Restarts the cleaning period at the current game time; totalCleanCount is changed separately
     * through setTotalCleanCount.
     */
    public void resetCleanTime() {
        timeCleanBegan = GameTimer.getCurrentTime();
    }

    public double getTimeCleanBegan() {
        return timeCleanBegan;
    }

    public void setTotalCleanCount(int val) {
        totalCleanCount = val;
    }

    public int getTotalCleanCount() {
        return totalCleanCount;
    }

    /**
     * Serialises tickets as a JSON array string, e.g. two items give
     * json=[{"inappId":"p1","orderId":"o1"},{"inappId":"p2","orderId":"o2"}]. Values are inserted
     * as plain text, and a missing key shows up as null inside the quotes.
     */
    private String buildTicketBody(ArrayList<HashMap<String, Object>> data) {
        StringBuilder sb = new StringBuilder();

        sb.append("json=[");
        boolean first = true;

        for (HashMap<String, Object> item : data) {
            if (first)
                first = false;
            else
                sb.append(",");

            sb.append("{");

            sb.append("\"inappId\":\"" + item.get("productId") + "\"");
            sb.append(",\"orderId\":\"" + item.get("orderId") + "\"");

            sb.append("}");
        }

        sb.append("]");

        return sb.toString();
    }

    /**
     * A null or empty ticket list fails at once through the callback and sends no request.
     * Otherwise onSuccess receives the request's result only when errorCode is 0 after the base
     * handling.
     */
    public void registerTicket(ArrayList<HashMap<String, Object>> tickets, final Callback callback) {
        if (tickets == null || tickets.size() == 0) {
            if (callback != null)
                callback.onFailure();

            return;
        }

        String body = buildTicketBody(tickets);
        sendRequest("registerTicket&" + body, new SocialRequest(true) {
            @Override
            public void onRawResponse(int httpStatus, byte[] data) {
                super.onRawResponse(httpStatus, data);

                if (SocialManager.this.errorCode == 0) {
                    if (callback != null)
                        callback.onSuccess(result);
                } else if (callback != null)
                    callback.onFailure();
            }

            @Override
            public void onError() {
                super.onError();
                if (callback != null)
                    callback.onFailure();
            }
        });
    }

    /**
     * After the base class applies the player data, a numeric "rating" string overrides the
     * player's rating; a missing or non-numeric value is ignored.
     */
    @Override
    protected void applyPlayerInfo(PlayerInfo2 player, HashMap<String, Object> data, long currentTime) {
        super.applyPlayerInfo(player, data, currentTime);

        try {
            String ratingStr = (String) data.get("rating");
            int rating = Integer.parseInt(ratingStr);
            player.setProperty("rating", new Integer(rating));
        } catch (Exception ex) {
        }
    }

    /**
     * Votes and rating are applied in separate try blocks, so a failure in one does not stop the
     * other; an unknown player is left alone.
     */
    @Override
    protected void applyVoteInfo(String forPlayerId, HashMap<String, Object> data) {
        PlayerInfo2 player = getPlayer(forPlayerId);

        if (player != null) {
            try {
                HashMap<String, Object> votes = (HashMap<String, Object>) data.get("votes");
                if (votes != null)
                    player.setProperty("votes", votes);
            } catch (Exception ex) {
            }

            try {
                String ratingStr = (String) data.get("rating");
                int rating = Integer.parseInt(ratingStr);
                player.setProperty("rating", new Integer(rating));
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Method 0 selects Facebook and 1 Twitter; any other value returns 0, and
     * setTimeFirstCodeShared ignores such a value.
     */
    public double getTimeFirstCodeShared(int codeMethod) {

        if (codeMethod == 0) {
            return timeFirstCodeSharedFacebook;
        } else if (codeMethod == 1) {
            return timeFirstCodeSharedTwitter;
        }

        return 0;
    }

    public void setTimeFirstCodeShared(double time, int codeMethod) {

        if (codeMethod == 0) {
            timeFirstCodeSharedFacebook = time;
        } else if (codeMethod == 1) {
            timeFirstCodeSharedTwitter = time;
        }
    }

    /**
     * Appends the profile's flags and save id to every request, e.g. "userVote&..." becomes
     * "userVote&...&flags=3&saveID=" followed by the save id. If reading the profile throws, the
     * error is printed and the base sendRequest is never called, so req is not handed on.
     */
    @Override
    protected void sendRequest(String msg, SocialRequest req) {
        String url;
        try {
            url = msg + "&flags=" + String.valueOf(ServiceLocator.getUserProfile().getFlags());
            url += "&saveID=" + ServiceLocator.getUserProfile().getSaveId();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        super.sendRequest(url, req);
    }

    /**
     * Sets game-controller flag 1 << 4, which is 16, and passes the status code and body to the
     * save manager instead of calling the base handling.
     */
    @Override
    protected void onRawResponse(int httpStatus, byte[] data) {
        ServiceLocator.getGameController().setFlag(1 << 4);
        ServiceLocator.getSaveManager().handleServerResponse(httpStatus, data);
    }

    /**
     * Calls shutdownNow on the inherited executor when one exists; nothing is done when it is
     * null.
     */
    public void cancelPendingRequests() {
        if (executor != null)
            executor.shutdownNow();
    }
}
