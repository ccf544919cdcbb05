// Stand-in for the Google Play Games AchievementBuffer (not served by any registry): always empty.
package com.google.android.gms.games.achievement;

public class AchievementBuffer {
    /**
     * Always 0 here; the SDK buffer counts the loaded achievements.
     */
    public int getCount() {
        return 0;
    }

    public Achievement get(int position) {
        throw new IndexOutOfBoundsException("no achievements: " + position);
    }

    public void close() {
    }
}
