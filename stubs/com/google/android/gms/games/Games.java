// Stand-in for the Google Play Games SDK's Games entry point (play-services-games is served by no registry): the player is never signed in,
// so writes are dropped, loads fail with SIGN_IN_REQUIRED and the UI intents are null.
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();

    private Games() {
    }
}
