/*
 * Quest listener whose only real behavior is to ask the popup manager to show a popup named by the
 * quest key when the quest is activated. It always reports itself disabled and always answers
 * false to condition checks. It returns a fixed label, and it ignores event, toggle and visibility
 * calls.
 */
package com.garsanex.android.island.bridge;

import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.quest.QuestListener;
import com.garsanex.android.island.services.ServiceLocator;

// Quest listener for treasure map
public class TreasureMapQuest implements QuestListener {

    @Override
    public String getIconPath() {
        return null;
    }

    @Override
    public String getLabel() {
        return "treasure_map";
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean onConditionChecked(QuestCondition condition, int phase) {
        return false;
    }

    @Override
    public void onQuestActivated(String questKey) {
        // The quest key itself is the popup identifier, passed through the game controller reached
        // via the service locator.
        ServiceLocator.getGameController().getPopupManager().showPopup(questKey);
    }

    @Override
    public void onQuestEvent(String eventType, String questKey) {
    }

    @Override
    public void onQuestToggled(boolean enabled) {
    }

    @Override
    public void setVisible3(boolean visible) {
    }

}
