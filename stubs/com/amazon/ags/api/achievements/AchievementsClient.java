// Stand-in for Amazon GameCircle's achievements client (discontinued, served by no registry): the calls its callers make; no client exists to make them.
package com.amazon.ags.api.achievements;

public interface AchievementsClient {
    void updateProgress(String achievementId, float percentComplete);

    void showAchievementsOverlay();
}
