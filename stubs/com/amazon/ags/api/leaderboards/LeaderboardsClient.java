// Stand-in for Amazon GameCircle's leaderboards client (discontinued, served by no registry): the calls its callers make; no client exists to make them.
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AGResponseHandle;

public interface LeaderboardsClient {
    AGResponseHandle<SubmitScoreResponse> submitScore(String leaderboardId, long score, Object... userData);

    void showLeaderboardsOverlay();
}
