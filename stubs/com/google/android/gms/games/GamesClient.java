// Stand-in for the old Google Play Games GamesClient (play-services-games is served by no registry): never signed in; unlocks and
// steps are not sent, and loading achievements answers SIGN_IN_REQUIRED with an empty buffer.
package com.google.android.gms.games;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

public class GamesClient {
    public void unlockAchievement(String id) {
    }

    public void setAchievementSteps(String id, int numSteps) {
    }

    public void loadAchievements(OnAchievementsLoadedListener listener, boolean forceReload) {
        listener.onAchievementsLoaded(CommonStatusCodes.SIGN_IN_REQUIRED, new AchievementBuffer());
    }
}
