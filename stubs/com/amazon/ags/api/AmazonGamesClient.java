// Stand-in for Amazon GameCircle's AmazonGamesClient (discontinued, served by no registry): the games service cannot initialise here,
// so there is never a client: getInstance answers null and release does nothing.
package com.amazon.ags.api;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.player.PlayerClient;

public abstract class AmazonGamesClient {
    public static AmazonGamesClient getInstance() {
        return null;
    }

    public static void release() {
    }

    public abstract AchievementsClient getAchievementsClient();

    public abstract LeaderboardsClient getLeaderboardsClient();

    public abstract PlayerClient getPlayerClient();
}
