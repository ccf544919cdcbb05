/*
 * Declares the operations for tracking game quests: activating them by string id, optionally with
 * lists of required and blocking quest ids, finishing or cancelling them, and querying which are
 * active or finished. Activators are returned as a map keyed by string id and can be registered,
 * unregistered or reported as launched. Per-quest info and config are passed as string-keyed maps
 * of objects. The interface itself fixes no order of calls.
 */
package com.garsanex.android.island.services;

import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestActivator;

import java.util.ArrayList;
import java.util.HashMap;

public interface QuestService {
    void setActivator(QuestActivator activator);

    void finishQuest(String id);

    void finishQuest(Quest quest);

    void cancelQuest(String id);

    void cancelQuestWithNextStart(String id);

    void finishQuestNonConsume(String nameQuest);

    void finishQuest(String nameQuest, boolean finish);

    Quest getActiveQuest(String id);

    void showPortraitAlert(String text);

    void activateQuest(String id);

    /**
     * Both lists hold quest ids, given alongside the id of the quest to activate.
     */
    void activateQuest(String id, ArrayList<String> requiredQuests, ArrayList<String> blockingQuests);

    void deactivateQuest(String id);

    void doStartAction(Quest quest, boolean is_at_start);

    void activatorLaunched(String activator_id);

    void unRegisterActivator(String activator_id);

    void registerActivator(QuestActivator activator);

    ArrayList<Quest> getActiveQuests();

    ArrayList<String> getFinishedQuests();

    void update();

    boolean isActivatorRegistred(QuestActivator activator);

    boolean isQuestActive(String id);

    boolean isQuestFinished(String id);

    boolean isQuestInActiveList(String id);

    /**
     * The two overloads differ only in taking one or two integer parameters with the action
     * string.
     */
    boolean doActionForQuest(String action, int param);

    boolean doActionForQuest(String action, int param, int param2);

    HashMap<String, QuestActivator> getActivators();

    boolean checkForSpecialCondition(String condition, String param, String param2);

    void checkForRightSymbol(String symbol);

    void removeQuestInfo(String id);

    void addQuestInfo(HashMap<String, Object> data, String quest_id);

    HashMap<String, Object> getQuestInfo(String id);

    Quest getQuest(String id);

    void updateQuestConfig(String id, HashMap<String, Object> description);
}
