/*
 * Represents one quest goal built from its definition map and a Restriction, which is either named
 * by a key or given inline. Progress and completion are measured against start values held by the
 * owning quest, which is looked up by quest id through the quest service. When that quest is not
 * active, isDone reports true and progress reads 0. Type, id, required count, progress and reward
 * use only the first restriction item, while isDone walks every item.
 */
package com.garsanex.android.island.quest;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.restrictions.Restriction;
import com.garsanex.android.island.restrictions.RestrictionItem;

import java.util.HashMap;

public class QuestCondition
{
    /**
     * The raw definition map; most accessors read their keys from it on demand.
     */
    private HashMap<String, Object> params;
    private String questId;
    private int index;
    /**
     * Key under which the quest stores this condition's start value. It is either a named
     * restriction or "$" + questId + index, so quest "q1" with index 0 gives "$q10".
     */
    private String restrictionKey;
    private Restriction restrictionSet;

    private HashMap<String, Object> walkersDict;

    public static QuestCondition create(HashMap<String, Object> params, String questId, int index)
    {
        return new QuestCondition(params, questId, index);
    }

    // creation interface

    public QuestCondition(HashMap<String, Object> params, String questId, int index)
    {
        this.params = params;
        this.questId = questId;
        this.index = index;

        walkersDict = (HashMap<String, Object>) params.get("walkers_dict");

        // Anything other than a String is cast to a map as an inline restriction definition.
        if(params.get("restriction") instanceof String)
        {
            restrictionKey = (String)params.get("restriction");
            restrictionSet = Restriction.makeRestriction(restrictionKey);
        }
        else
        {
            // inline restrictions are keyed by quest id and condition index
            restrictionKey =  "$" + questId + index;
            restrictionSet = Restriction.makeRestriction((HashMap<String, Object>) this.params.get("restriction"));
        }
    }

    public HashMap<String, Object> getParams()
    {
        return params;
    }

    public String getIconPath()
    {
        String icon = (String) params.get("icon");
        // A missing or empty icon falls back to the default. For example, "axe.png" becomes
        // "icons/quests/axe.png".
        if (icon == null || icon.length() == 0)
            icon = "npc-icon-default.png";

        return "icons/quests/" + icon;
    }

    public String getIconName()
    {
        String icon = (String) params.get("icon");
        return icon;
    }

    public String getDescription()
    {
        // For example, quest "q1" with index 2 gives "q1_cond_2_desc".
        String descriptionId = String.format("%s_cond_%d_desc", questId, index);
        return Game.getStringById(descriptionId);
    }

    public String getLongDescription()
    {
        String descriptionId = String.format("%s_cond_%d_longdesc", questId, index);
        return Game.getStringById(descriptionId);
    }

    public String getCounterType()
    {
        return (String) params.get("counter_type");
    }

    public String getQuestId()
    {
        return questId;
    }

    public int getIndex()
    {
        return index;
    }

    public int getRequiredCount()
    {
        RestrictionItem restriction = getRestrictionEntry();
        // Returns 0 when the restriction has no items.
        return (restriction != null) ? restriction.requiredValue() : 0;
    }

    /**
     * Returns the current value minus the quest's start value under restrictionKey, capped at the
     * item's getValue. For example, start 10, current 25 and value 10 give min(15, 10) = 10. The
     * result is not floored at zero, and it is 0 when there is no item or the quest is not active.
     */
    public long getProgress()
    {
        long progress = 0;

        RestrictionItem restriction = getRestrictionEntry();
        if (restriction != null)
        {
            Quest quest = ServiceLocator.getQuestService().getActiveQuest(questId);
            if (quest != null)
            {
                long difference = restriction.currentValue() - quest.getStartValue(getRestrictionKey());
                progress = Math.min(difference, restriction.getValue());
            }
        }

        return progress;
    }

    /**
     * Starts as true, so an inactive quest or a missing restriction counts as done. The loop stops
     * at the first item that fails.
     */
    public boolean isDone()
    {
        boolean result = true;

        Quest quest = ServiceLocator.getQuestService().getActiveQuest(questId);
        if (quest != null)
        {
            Restriction group = getRestrictionSet();
            if (group != null)
            {
                for (RestrictionItem value : group.items())
                {
                    // Baseline items use the difference from the quest's start value. Other items
                    // go through their own check().
                    if (value.getType().equals("building")  || CommonUtils.toBoolean(params.get("save_start_value"))) {
                        long difference = 0;
                        String resourceID = value.getSubType();
                        difference = value.currentValue() - quest.getStartValue(restrictionKey);
                        // A positive start value under the subtype means a "resource_diff"
                        // snapshot exists, so the counter's growth since the start is subtracted.
                        // For example, current 8 and start 3 give 5; the counter went from 4 to 6,
                        // so 5 - 2 = 3 goes to checkCondition.
                        if (quest.getStartValue(value.getSubType()) > 0) {
                            difference -= (AchievementsLogic.sharedLogic().valueForCounter(resourceID) - quest.getStartValue(resourceID));
                        }

                        result = value.checkCondition(difference);
                    } else {
                        result = value.check();
                    }

                    if (!result)
                    {
                        break;
                    }
                }
            }
        }

        return result;
    }

    public String getResourceType()
    {
        String resourceType = null;

        RestrictionItem entry = getRestrictionEntry();
        if (entry != null)
        {
            resourceType = entry.getType();
        }

        return resourceType;
    }
    
    public boolean isSaveStartValue() {
        return CommonUtils.toBoolean(params.get("save_start_value"));
    }

    public String getResourceId()
    {
        String resourceId = null;

        RestrictionItem entry = getRestrictionEntry();
        if (entry != null)
        {
            resourceId = entry.getSubType();
        }

        return resourceId;
    }

    public String getType(){
        String type = (String) params.get("type");
        if (type == null || type.length() == 0) type = "basic";
        return type;
    }

    private Restriction getRestrictionSet()
    {
        if (restrictionKey != null)
        {
            return restrictionSet;
        }

        return null;
    }

    public RestrictionItem getRestrictionEntry()
    {
        RestrictionItem result = null;

        Restriction group = getRestrictionSet();
        // Returns null when the set has no items.
        if (group != null && group.items() != null && group.items().size() > 0)
        {
            result = group.items().get(0);
        }

        return result;
    }

    public String getRestrictionKey()
    {
        return restrictionKey;
    }

    /**
     * A "resource" item removes its required amount, truncated to int, unless notConsumable is
     * set. A "money1" item is always charged, whatever notConsumable says. A "blueprint_part" item
     * deletes blueprints by parent name unless notConsumable is set. Other types take nothing.
     */
    public void applyReward()
    {
        RestrictionItem entry = getRestrictionEntry();
        if (entry != null)
        {
            if (entry.getType().equals("resource") && !isNotConsumable())
            {
                int value = (int) entry.getValue();
                ServiceLocator.getProfileState().getResourceManager().removeResource(entry.getSubType(), (long) value);
            }
            else if (entry.getType().equals("money1"))
            {
                ServiceLocator.getProfileState().applyMoney1(-entry.getValue());
            }
            else if (entry.getType().equals("blueprint_part") && !isNotConsumable()){
                ServiceLocator.getProfileState().getBlueprintManager().deleteBlueprintByParentName(getRestrictionEntry().getSubType());
            }
        }
    }

    public String getAction()
    {
        String action = "";
        Object object = params.get("action");
        if (object != null)
        {
            action = (String) object;
        }

        return action;
    }

    public boolean isCloseQuestWindow()
    {
        boolean result = false;
        Object object = params.get("closeQuestWindow");
        if (object != null)
        {
            // When present, the value must be a Boolean, otherwise the cast throws; the same holds
            // for notConsumable below.
            result = ((Boolean) object).booleanValue();
        }

        return result;
    }

    public boolean isNotConsumable()
    {
        boolean result = false;
        Object object = params.get("notConsumable");
        if (object != null)
        {
            result = ((Boolean) object).booleanValue();
        }

        return result;
    }

    public String getSecondAction()
    {
        String action = "";
        Object object = params.get("second_action");
        if (object != null)
        {
            action = (String) object;
        }

        return action;
    }

    public String getActionText()
    {
        String action = "";
        Object object = params.get("actionText");
        if (object != null)
        {
            action = (String) object;
        }

        return action;
    }

    public String getActionSound()
    {
        String sound = "mouse_click";
        Object object = params.get("action_sound");
        // Falls back to "mouse_click" when the value is missing or not a String.
        if (object != null && object instanceof String) {
            sound = (String) object;
        }
        return sound;
    }

    public String getMinigameName(){
        if(params.containsKey("minigame_name"))
            return (String) params.get("minigame_name");
        else return "";
    }

    public boolean isCompositeIcon(){
        return CommonUtils.toBoolean(params.get("compositeIcon"));
    }

    public String getProgressFormat(){
        return (String) params.get("progressFormat");
    }

    /**
     * Reports the status of the whole restriction set; Quest.getSaveInfo collects one of these per
     * condition.
     */
    public Object getRestrictionValue()
    {
        return getRestrictionSet().getStatus();
    }

    public HashMap<String, Object> getWalkersDict()
    {
        return walkersDict;
    }

    public String getText(String key) {
        String returnText = null;
        RestrictionItem condition = getRestrictionEntry();
        if (condition != null)
            returnText = condition.getSpecialField(key);

        return returnText;
    }

    // names used by QuestsManager, the activators and the quest windows

    public boolean check()
    {
        // True when isDone holds or the quest has marked this index through completeCond.
        Quest quest = ServiceLocator.getQuestService().getActiveQuest(questId);
        return isDone() || (quest != null && quest.isCondManualComplete(index));
    }

    public long currentValue()
    {
        return getProgress();
    }

    public int requiredValue()
    {
        return getRequiredCount();
    }

    public String getQuestName()
    {
        return getQuestId();
    }

    public int getIndexInQuest()
    {
        return getIndex();
    }

    public String getIcon()
    {
        return getIconPath();
    }

    public String getCompositeIcon()
    {
        return getIconName();
    }

    public String getDesc()
    {
        return getDescription();
    }

    public String getLongDesc()
    {
        return getLongDescription();
    }

    public String getSecondaryAction()
    {
        return getSecondAction();
    }

    public boolean getCloseQuestWindowNeed()
    {
        return isCloseQuestWindow();
    }

    public String getMiniGameName()
    {
        return getMinigameName();
    }

    public HashMap<String, Object> getQuestConditionDesc()
    {
        return getParams();
    }

    public HashMap<String, Object> getCustomDict()
    {
        return (HashMap<String, Object>) params.get("customDict");
    }

    public RestrictionItem restrictionItem()
    {
        return getRestrictionEntry();
    }

    public String restrictionName()
    {
        return getRestrictionKey();
    }

    public String restrictionType()
    {
        return getResourceType();
    }

    public String restrictionSubType()
    {
        return getResourceId();
    }

    public String restrictionSpecialField(String key)
    {
        return getText(key);
    }
}
