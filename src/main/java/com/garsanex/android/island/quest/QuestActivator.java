/*
 * Contract for a quest driver: it acts on quest conditions, sends new and progress notifications,
 * opens quest and finish windows, and supplies its name, caption and NPC details.
 */
package com.garsanex.android.island.quest;

public interface QuestActivator {
    boolean doActionFromCondition(QuestCondition condition, int questId);
    void notifyNew(boolean alert);
    void notifyProgress(boolean alert);
    void onQuestFinished(String questName);
    void showQuestWindow(Quest stateData);
    void showFinishWindow(Quest stateData);
    void doAction(Object action, String questName);
    String getName();
    boolean allowMultipleWindows();
    String getCaption();
    String getNpcName();
    String getNpcIcon();
}
