// Stand-in for the Google Play Games achievements API (not served by any registry): not signed in; unlock and setSteps send nothing,
// load answers a failed result (SIGN_IN_REQUIRED), and there is no achievements screen.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class Achievements {
    public interface LoadAchievementsResult extends Releasable, Result {
        AchievementBuffer getAchievements();
    }

    public void unlock(GoogleApiClient apiClient, String id) {
    }

    public void setSteps(GoogleApiClient apiClient, String id, int numSteps) {
    }

    /**
     * Null in this stub; the SDK returns an Intent that opens the achievements screen.
     */
    public Intent getAchievementsIntent(GoogleApiClient apiClient) {
        return null;
    }

    public PendingResult<LoadAchievementsResult> load(GoogleApiClient apiClient, boolean forceReload) {
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            public AchievementBuffer getAchievements() {
                return new AchievementBuffer();
            }

            public Status getStatus() {
                return new Status(CommonStatusCodes.SIGN_IN_REQUIRED);
            }

            public void release() {
            }
        });
    }
}
