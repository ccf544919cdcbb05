// Stand-in for the old Google Play Games achievements-loaded listener (not served by any registry): the callback its callers implement.
package com.google.android.gms.games.achievement;

public interface OnAchievementsLoadedListener {
    void onAchievementsLoaded(int statusCode, AchievementBuffer buffer);
}
