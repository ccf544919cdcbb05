/*
 * Fetches a page of a server leaderboard, or the player's rank in one, after checking the name
 * against a fixed list. Each request is answered by a SocRequestListener whose base handling runs
 * first. The result then goes to the optional delegate. The delegate's onError is called instead
 * when the name is unknown, the server reports an error or the request fails.
 */
package com.garsanex.android.common.social;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The server's leaderboards: a page of a top and the player's own place in it. The tops are
 * indexed like the leaderboard window's tabs; the ids are the medal types reported to Play Games.
 */
public class RankManager {

    /**
     * Parallel to sLeaderBoardsIds: the same index gives a top's name and its id, so "exp" at
     * index 1 has id 4. Both arrays must keep the same length and order.
     */
    public static final String[] leaderBoards = new String[] { "luxury", "exp", "money", "awards", "friends", "accuracy", "clanpoints", "clanexp", "clanmemberspoints" };
    public static final int[] sLeaderBoardsIds = new int[] { 1, 4, 2, 0, 3, 5, 6, 7, 8};

    protected SocialManager mSocial;

    public RankManager(SocialManager social) {
        mSocial = social;
    }

    public void reset() { }

    /**
     * The match is exact and case-sensitive; a null name is never known.
     */
    public boolean isKnownLeaderboard(String leaderboard) {
        for (int i = 0; i < leaderBoards.length; i++) {
            if (leaderBoards[i].equals(leaderboard)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the delegate the list of rows from rank start on, or onError for an unknown top or a
     * failed request.
     */
    public void getRanking(String leaderboard, int start, int length, final SocialManager.SocialDelegate delegate) {
        if (!isKnownLeaderboard(leaderboard)) {
            if (delegate != null) delegate.onError();
            return;
        }
        // For example, "money" with start 0 and length 20 sends
        // leaderboard&leaderboardId=money&pos=0&num=20.
        String params = "leaderboard&leaderboardId=" + leaderboard + "&pos=" + String.valueOf(start)
                + "&num=" + String.valueOf(length);
        mSocial.sendRequest(params, mSocial.new SocRequestListener(false) {
            @Override
            public void onSuccess(int status, byte[] data) {
                super.onSuccess(status, data);
                // Without a delegate the response still goes through the base listener, but
                // nothing more happens.
                if (delegate == null) return;
                if (mSocial.getLastError() == SocialManager.ERROR_OK) {
                    delegate.onSuccess((ArrayList<Object>) mData);
                } else {
                    delegate.onError();
                }
            }

            @Override
            public void onFailure() {
                super.onFailure();
                if (delegate != null) delegate.onError();
            }
        });
    }

    /**
     * Hands the delegate the player's rank in the top as an Integer.
     */
    public void getPlayerRank(String leaderboard, final SocialManager.SocialDelegate delegate) {
        if (!isKnownLeaderboard(leaderboard)) {
            if (delegate != null) delegate.onError();
            return;
        }
        mSocial.sendRequest("leaderboardUserRank&leaderboardId=" + leaderboard, mSocial.new SocRequestListener(false) {
            @Override
            public void onSuccess(int status, byte[] data) {
                super.onSuccess(status, data);
                if (delegate == null) return;
                // The position may arrive as an Integer, a numeric string or another number type,
                // and each is turned into an Integer, so a Double 42.0 becomes 42. Any other type,
                // or a response that is not a map, is reported as an error.
                if (mSocial.getLastError() == SocialManager.ERROR_OK && mData instanceof HashMap) {
                    Object pos = ((HashMap<String, Object>) mData).get("pos");
                    if (pos instanceof Integer) {
                        delegate.onSuccess(pos);
                    } else if (pos instanceof String) {
                        delegate.onSuccess(Integer.valueOf((String) pos));
                    } else if (pos instanceof Number) {
                        delegate.onSuccess(Integer.valueOf(((Number) pos).intValue()));
                    } else {
                        delegate.onError();
                    }
                } else {
                    delegate.onError();
                }
            }

            @Override
            public void onFailure() {
                super.onFailure();
                if (delegate != null) delegate.onError();
            }
        });
    }
}
