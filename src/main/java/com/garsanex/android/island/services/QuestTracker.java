/*
 * Declares a single operation, completeQuest, taking a target string.
 */
package com.garsanex.android.island.services;

public interface QuestTracker {

    void completeQuest(String target);
}
