/*
 * Issues leaderboard queries to the server through a SocialManager. Only names in statNames are
 * sent; an unknown name fails at once through the callback without any request, and the response
 * is handled by LeaderboardRequest or UserRankRequest.
 */
package com.garsanex.android.common.server;

public class Leaderboard {

    /**
     * Matched exactly and case-sensitively by isKnownLeaderboard.
     */
    public static final String[] statNames = new String[] { "luxury", "exp", "money", "awards", "friends", "accuracy", "clanpoints", "clanexp", "clanmemberspoints" };
    /**
     * Holds each index of statNames exactly once; nothing in this class reads it.
     */
    public static final int[] statOrder = new int[] { 1, 4, 2, 0, 3, 5, 6, 7, 8};
	
	protected SocialManager network;

	// ---------------------------------------------------------------------------
	// Public interface
	// ---------------------------------------------------------------------------
	
	public Leaderboard(SocialManager net) {
		network = net;
	}

	public void reset() { }

    public boolean isKnownLeaderboard(String leaderboard) {
        boolean retval = false;
        for(int i = 0; i < statNames.length; i++) {
            if(statNames[i].equals(leaderboard)) {
                retval = true;
                break;
            }
        }
        return retval;
    }

    /**
     * start and length are passed through unchecked; the name needs no escaping because it must
     * equal one of statNames. With an unknown name and a null callback the call does nothing.
     */
    public void loadLeaderboard(final String leaderboard, int start, int length, SocialManager.Callback cb) {
        if(isKnownLeaderboard(leaderboard)) {
            String params = "leaderboard&leaderboardId=" + leaderboard + "&pos=" + String.valueOf(start)
                + "&num=" + String.valueOf(length);

            SocialManager.SocialRequest req = new LeaderboardRequest(this, network, false, cb);
            network.sendRequest(params, req);
        } else if(cb != null) {
            cb.onFailure();
        }
    }

    public void loadUserRank(final String leaderboard, SocialManager.Callback cb) {
        if(isKnownLeaderboard(leaderboard)) {
            // Same check as loadLeaderboard; only the leaderboard id is sent.
            String params = "leaderboardUserRank&leaderboardId=" + leaderboard;
            SocialManager.SocialRequest req = new UserRankRequest(this, network, false, cb);
            network.sendRequest(params, req);
        } else if(cb != null) {
            cb.onFailure();
        }
    }
	
}
