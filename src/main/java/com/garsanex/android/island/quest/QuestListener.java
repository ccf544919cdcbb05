/*
 * Declares the callbacks a quest listener receives (activation, events, condition checks,
 * toggling, visibility) and its label, title, subtitle and icon.
 */
package com.garsanex.android.island.quest;

public interface QuestListener
{
	void onQuestActivated(String activatorId);
	void onQuestEvent(String event, String activatorId);
	boolean onConditionChecked(QuestCondition value, int changeType);
	void onQuestToggled(boolean enabled);
    boolean isEnabled();
	String getLabel();
	String getTitle();
	void setVisible3(boolean visible);
	String getSubtitle();
	String getIconPath();
}
