// Stand-in for the Google Play Games Achievement (not served by any registry): the members and constants its callers read.
package com.google.android.gms.games.achievement;

public interface Achievement {
    int TYPE_INCREMENTAL = 1;
    int STATE_UNLOCKED = 0;

    String getAchievementId();

    String getName();

    int getType();

    int getState();

    int getCurrentSteps();

    int getTotalSteps();
}
