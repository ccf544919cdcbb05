/*
 * Declares a registry of Quest entries addressed by string id, with claimed and unlocked checks,
 * progress and match checks, and bulk reads of entries, keys and achievement maps.
 */
package com.garsanex.android.island.services;

import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestListener;

import java.util.ArrayList;
import java.util.HashMap;

public interface AchievementTracker {
    void markComplete(String id);

    Quest getEntry(String id);

    Quest findEntry(String id);

    void removeEntry(String id);

    void resetEntry(String id);

    void clearEntry(String id);

    void unlock(String id);

    void claim(String id);

    boolean isClaimed(String id);

    boolean isUnlocked(String id);

    void revoke(String id);

    /**
     * Takes a QuestListener even though the parameter is named id, so membership here is tested by
     * listener object rather than by string; addEntry takes the same type.
     */
    boolean hasEntry(QuestListener id);
    boolean checkProgress(String id, int amount, int total);
    ArrayList<Quest> getAllEntries();
    boolean checkMatch(String id, String type, String parameterType);

    void addEntry(QuestListener quest);

    ArrayList<String> getKeys();

    HashMap<String,Object> getAchievement(String id);

    void addAchievement(Quest quest);
}
