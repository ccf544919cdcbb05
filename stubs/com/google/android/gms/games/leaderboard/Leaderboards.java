// Stand-in for the Google Play Games leaderboards API (not served by any registry): not signed in; scores are not sent and there is no leaderboards screen.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Leaderboards {
    public void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
    }

    /**
     * Null here; the SDK returns an Intent for the leaderboards screen.
     */
    public Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
        return null;
    }
}
