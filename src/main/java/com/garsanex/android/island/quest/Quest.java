/*
 * Holds one quest's definition, which load reads from a data map, together with its runtime
 * progress: a numeric state, the isNew flag, startTime and the startValues map. start
 * (updateStartValues) records counter values as the quest begins, so that restrictions and
 * conditions measure progress as a difference from those values. Each QuestCondition reads these
 * values back by finding the active quest through the quest service. loadState and saveState carry
 * only the runtime fields, so the definition fields come from load alone. The methods after the
 * second section comment are alternate names that delegate to the first set, so both names behave
 * the same.
 */
package com.garsanex.android.island.quest;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.restrictions.Restriction;
import com.garsanex.android.island.restrictions.RestrictionItem;

import java.util.ArrayList;
import java.util.HashMap;

public class Quest
{
    private String questId;
    /**
     * Numeric quest state. isFinished and isStateInProgress count 2 and 3; the default is 0.
     */
    private int state = 0;

    private boolean postToFacebook = false;
    private boolean postToTwitter = false;
    private String buttonTextId;
    private String npcAvatar;
    private String npcName;
    private boolean finishManually = false;

    private String startAction;
    private HashMap<String, Object> startActionParams;
    private String finishAction;
    private String activator;
    private String questStageTitle = null;

    private String nextQuest;
    private ArrayList<QuestCondition> conditions = new ArrayList<QuestCondition>();
    private ArrayList<String> restrictions;
    private String questHumanName;

    /**
     * Taken from the conditions during load; when several conditions have one, the last one in
     * list order wins.
     */
    private HashMap<String, Object> walkersDict;

    /**
     * Created lazily. Keys are restriction keys, resource ids recorded for "resource_diff"
     * conditions, "_completeCond" + index marks, and any custom keys. Values are Objects, but
     * getStartValue reads them as Numbers.
     */
    private HashMap<String, Object> startValues;
    /**
     * Zero means no start time has been recorded yet; updateStartValues sets it only in that case.
     */
    private long startTime;
    private String sound;
    private boolean isNew = true;

    private ArrayList<HashMap<String, Object>> awards;

    private ArrayList<String> dominateOnAnother;
    private String needCenteredOnScene;

    private Object awardBonus;
    private HashMap<String, Object> customInfo;
    private boolean activatorQuestWindow;
    private boolean activatorFinishWindow;
    private boolean showFinishWindow = true;

    /**
     * Reads the static definition for quest id; missing activator or conditions only log a
     * warning, so later calls must tolerate a null activator and an empty conditions list.
     */
    public void load(HashMap<String, Object> data, String id)
    {
        questId = id;

        activator = (String) data.get("activator");
        questStageTitle = (String)data.get("questStageTitle");
        awards = (ArrayList<HashMap<String, Object>>) (data.get("awards"));
        dominateOnAnother = (ArrayList<String>) (data.get("dominateOnAnother"));
        needCenteredOnScene = (String) data.get("needCenteredOnScene");
        awardBonus = data.get("awardBonus");
        customInfo = (HashMap<String, Object>) data.get("customInfo");
        activatorQuestWindow = CommonUtils.toBoolean(data.get("activatorQuestWindow"));
        activatorFinishWindow = CommonUtils.toBoolean(data.get("activatorFinishWindow"));
        // Defaults to true when the key is absent; when the key is present, its converted boolean
        // value is used.
        showFinishWindow = !data.containsKey("showFinishWindow") || CommonUtils.toBoolean(data.get("showFinishWindow"));
        if (data.containsKey("questHumanName"))
        {
            questHumanName = (String) data.get("questHumanName");
        }

        if (activator == null)
            Log.w("IslandActivity", "Loading quest error: activator not specified for quest " + id);

        Object object = data.get("conditions");

        if (object != null)
        {
            ArrayList<HashMap<String, Object>> conditionsData = (ArrayList<HashMap<String, Object>>) object;
            // The local list replaces the field only after every entry is processed. Each index
            // passed is the entry's position in the data list, and the condition builds its string
            // ids and inline restriction key from it.
            ArrayList<QuestCondition> conditions = new ArrayList<QuestCondition>();

            int index = 0;
            int count = conditionsData.size();
            for (index = 0; index < count; index++)
            {
                HashMap<String, Object> conditionItem = conditionsData.get(index);
                QuestCondition condition = QuestCondition.create(conditionItem, questId, index);

                if (condition != null)
                    conditions.add(condition);
                else
                    Log.w("IslandActivity", "Loading quest error: condition loading error");
            }

            this.conditions = conditions;
        }
        else
            Log.w("IslandActivity", "Loading quest error: conditions not specified for quest " + id);

        nextQuest = (String) data.get("next_quest");
        startAction = (String) data.get("start_action");
        finishAction = (String) data.get("finish_action");
        // Only the key's presence matters, so any value, false included, turns these flags on.
        postToFacebook = data.containsKey("post_to_facebook");
        postToTwitter = data.containsKey("post_to_twitter");
        buttonTextId = (String) data.get("button_text_id");

        // The stored text is already translated, so getButtonText returns display text rather than
        // the id.
        if (buttonTextId != null)
            buttonTextId = Game.getStringById(buttonTextId);

        // String.valueOf turns a missing key into the text "null", which getNpcAvatar and
        // getNpcName map back to "".
        npcName = String.valueOf(data.get("npcName"));
        npcAvatar = String.valueOf(data.get("npcAvatar"));

        finishManually = data.containsKey("finishManually");
        startActionParams = (HashMap<String, Object>) data.get("start_action_params");

        if (conditions != null)
        for (QuestCondition condition : conditions)
        {
            if (condition.getWalkersDict() != null)
            {
                walkersDict = condition.getWalkersDict();
            }
        }

        restrictions = (ArrayList<String>) data.get("restrictions");

        Object object2 = data.get("sound");
        // Falls back to "quest" unless the value is a String; values of other types are ignored.
        sound = "quest";
        if (object2 != null && object2 instanceof String)
            sound = (String) object2;
    }

    /**
     * Returns true when no restriction keys are listed. For each key, every item's current value
     * minus the start value stored under that key goes to checkCondition. For example, current 12
     * and start 5 give 7. A key with no start value reads as 0, so the raw current value is used.
     */
    public boolean areRestrictionsMet()
    {
        if (restrictions != null)
        {
            for (String restrictionSetKey : restrictions)
            {
                Restriction restriction = Restriction.makeRestriction(restrictionSetKey);

                // every condition must match its progress since the quest start
                for (RestrictionItem entry : restriction.items())
                {
                    long difference = entry.currentValue() - getStartValue(restrictionSetKey);
                    if (!entry.checkCondition(difference))
                    {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    /**
     * Snapshots counters only for conditions whose first restriction item has type "building" or
     * whose data sets save_start_value. A "resource_diff" condition therefore needs
     * save_start_value, and it also stores the counter under its resource id. Because existing
     * keys are skipped, calling this again, for example after loadState, keeps the earlier
     * baseline.
     */
    public void updateStartValues()
    {
        for (QuestCondition condition : conditions)
        {
            if (condition.getResourceType().equals("building") || condition.isSaveStartValue()) {
                String key = condition.getRestrictionKey();
                    if (startValues == null)
                    {
                        startValues = new HashMap<String, Object>();
                    }
                    else if (startValues.containsKey(key))
                    {
                        // don't update values created earlier
                        continue;
                    }

                    long startValue = condition.getRestrictionEntry().currentValue();
                    startValues.put(key, startValue);
                    if (condition.getResourceType().equals("resource_diff")) {
                        String fulKey = condition.getResourceId();
                        long startResValue = AchievementsLogic.sharedLogic().valueForCounter(fulKey);
                        startValues.put(fulKey, startResValue);
                    }
            }
        }

        // A restarted quest keeps its original start time.
        if (startTime == 0)
            startTime = (long) GameTimer.getCurrentTime();
    }

    public String getStartAction()
    {
        return startAction;
    }

    public HashMap<String, Object> getStartActionParams()
    {
        return startActionParams;
    }

    public HashMap<String, Object> getWalkersDict()
    {
        return walkersDict;
    }

    public String getFinishAction()
    {
        return finishAction;
    }

    public String getActivator()
    {
        return activator;
    }

    public int getState()
    {
        return state;
    }

    /**
     * Uses isDone only, so conditions marked through completeCond do not count here;
     * allCondComplete accepts them.
     */
    public boolean areConditionsCompleted()
    {
        if (conditions != null)
        {
            for (QuestCondition condition : conditions)
            {
                if (!condition.isDone())
                {
                    return false;
                }
            }
        }

        return true;
    }

    public String getNextQuest()
    {
        return nextQuest;
    }

    public boolean hasNextQuest()
    {
        return this.nextQuest != null;
    }

    public String getId()
    {
        return questId;
    }

    public boolean isPostToFacebook()
    {
        return postToFacebook;
    }

    public boolean isPostToTwitter()
    {
        return postToTwitter;
    }

    public String getButtonText()
    {
        return buttonTextId;
    }

    /**
     * Each condition's applyReward takes from the profile what that condition required: resources,
     * money1 or blueprints.
     */
    public void applyConditionRewards()
    {
        for (QuestCondition condition : conditions)
        {
            condition.applyReward();
        }
    }

    public ArrayList<QuestCondition> getConditions()
    {
        return conditions;
    }

    public String getDescription()
    {
        // Text ids are derived from the quest id. For example, "q1" gives "q1_desc", and the two
        // methods below use "q1_hint" and "q1_complete".
        String descriptionId = getId() + "_desc";
        String description = Game.getStringById(descriptionId);

        return description;
    }

    public String getHint()
    {
        String hintId = getId() + "_hint";
        String hint = Game.getStringById(hintId);

        return hint;
    }

    public String getCompleteText()
    {
        String completeTextId = getId() + "_complete";
        String completeText = Game.getStringById(completeTextId);

        return completeText;
    }

    public String getSound()
    {
        return sound;
    }

    public String getStageTitle()
    {
        // The leading space lets the result be appended directly to another title; it is empty
        // when no stage title is set.
        return (questStageTitle == null) ? "" : " " + Game.getStringById(questStageTitle);
    }

    public String getNpcAvatar()
    {
        return (npcAvatar == null || npcAvatar.equals("null")) ? "" : npcAvatar;
    }

    public String getNpcName()
    {
        return (npcName == null || npcName.equals("null")) ? "" : Game.getStringById(npcName);
    }

    /**
     * Returns 0 when the map or the key is missing. A stored value that is not a Number makes the
     * cast throw.
     */
    public long getStartValue(String key)
    {
        if (startValues != null)
        {
            Number object = (Number)startValues.get(key);
            if (object != null)
            {
                return object.longValue();
            }
        }

        return 0;
    }

    public Object getStartValueObject(String key)
    {
        // Returns the stored object as is, or null when absent, so non-numeric custom values are
        // read through this method.
        if (startValues != null && startValues.containsKey(key))
        {
            return startValues.get(key);
        }
        return null;
    }
    public void setStartValue(String key, Object value)
    {
        if (startValues == null)
        {
            startValues = new HashMap<String, Object>();
        }
        startValues.put(key, value);
    }

    // loading/saving

    public void loadState(HashMap<String, Object> state)
    {
        // The saved "state" entry must be present: unboxing a null Integer throws. startValues is
        // replaced only when it was saved, otherwise the current map is kept.
        questId = (String) state.get("name");
        this.state = (Integer) state.get("state");
        if (state.containsKey("mIsNew")) {
            this.isNew = CommonUtils.toBoolean(state.get("mIsNew"));
        }

        Object object = state.get("startValues");
        if (object != null)
        {
            startValues = (HashMap<String, Object>) object;
        }

        startTime = CommonUtils.toLong(state.get("mStartTime"));
    }

    public HashMap<String, Object> saveState()
    {
        // Uses the same keys that loadState reads. The live startValues map is stored, not a copy.
        HashMap<String, Object> state = new HashMap<String, Object>();
        state.put("name", questId);
        state.put("state", this.state);
        state.put("mIsNew", this.isNew);
        state.put("mStartTime", this.startTime);

        if (startValues != null)
        {
            state.put("startValues", startValues);
        }

        return state;
    }

    public boolean isRunOnActivatorLaunched()
    {
        // Only the presence of the key in start_action_params matters.
        return (getStartActionParams() != null && getStartActionParams().containsKey("runOnActivatorLaunched"));
    }

    public boolean isFinishManually()
    {
        return this.finishManually;
    }

    public boolean isFinished()
    {
        return state == 2 || state == 3;
    }

    public boolean isNew()
    {
        return isNew;
    }

    public void setNew(boolean aNew)
    {
        isNew = aNew;
    }

    public ArrayList<HashMap<String, Object>> getAwards(){
        if (awards != null) return awards;
        else return null;
    }

    public HashMap<String, Object> getSaveInfo(){
        // Condition statuses are listed in condition order, so their positions match the condition
        // indexes.
        HashMap<String, Object> saveInfo = new HashMap<String, Object>();
        ArrayList<Object> conditionStates = new ArrayList<Object>();
        saveInfo.put("name", questId);
        saveInfo.put("startTime", startTime);
        for (QuestCondition condition : conditions) {
            conditionStates.add(condition.getRestrictionValue());
        }
        saveInfo.put("conditions", conditionStates);
        return saveInfo;
    }

    public boolean isNotTreasureMap(){
        return !(activator.equals("treasure_map"));
    }

    public String getNeedCenteredOnScene(){
    	return needCenteredOnScene;
    }
    
    // names used by QuestsManager, the activators and the quest windows

    public String getName()
    {
        return getId();
    }

    public boolean checkRestrictions()
    {
        return areRestrictionsMet();
    }

    /**
     * Goes through allCondComplete, so manually completed conditions count here.
     */
    public boolean checkConditions()
    {
        return allCondComplete();
    }

    public void start()
    {
        // Must run when the quest starts, before conditions are checked, because progress is
        // measured from these values.
        updateStartValues();
    }

    public void consume()
    {
        // Charges each condition's cost through applyConditionRewards.
        applyConditionRewards();
    }

    public String startAction()
    {
        return getStartAction();
    }

    public boolean startsOnActivatorLaunched()
    {
        return isRunOnActivatorLaunched();
    }

    public boolean finishesManually()
    {
        return isFinishManually();
    }

    public boolean isStateInProgress()
    {
        // True for the same states, 2 and 3, that isFinished tests.
        return state == 2 || state == 3;
    }

    public String getQuestAvatar()
    {
        return getNpcAvatar();
    }

    public boolean postToFacebook()
    {
        return isPostToFacebook();
    }

    public boolean postToTwitter()
    {
        return isPostToTwitter();
    }

    public String needCenteredOnScene()
    {
        return getNeedCenteredOnScene();
    }

    public HashMap<String, Object> getStatus()
    {
        return getSaveInfo();
    }

    public void setIsNew(boolean aNew)
    {
        setNew(aNew);
    }

    public Object getCustomStartValue(String key)
    {
        return getStartValueObject(key);
    }

    public void addCustomStartValue(String key, Object value)
    {
        setStartValue(key, value);
    }

    public long startValueForRestriction(String key)
    {
        return getStartValue(key);
    }

    public ArrayList<HashMap<String, Object>> isContainsReward()
    {
        return getAwards();
    }

    public Object getAwardBonus()
    {
        return awardBonus;
    }

    public HashMap<String, Object> customInfo()
    {
        return customInfo;
    }

    public boolean activatorQuestWindow()
    {
        return activatorQuestWindow;
    }

    public boolean activatorFinishWindow()
    {
        return activatorFinishWindow;
    }

    public boolean showFinishWindow()
    {
        return showFinishWindow;
    }

    /**
     * A condition bought off by the player counts as met; the mark is kept with the start values,
     * so it is saved with the quest.
     */
    public void completeCond(int index)
    {
        // The mark is stored as a long, so getStartValue can read it. For example, index 2 stores
        // "_completeCond2" = 1.
        setStartValue("_completeCond" + index, 1L);
    }

    public boolean isCondManualComplete(int index)
    {
        return getStartValue("_completeCond" + index) > 0;
    }

    /**
     * Each condition passes through check(), which accepts either isDone or a mark set by
     * completeCond. An empty list returns true.
     */
    public boolean allCondComplete()
    {
        if (conditions != null)
        {
            for (QuestCondition condition : conditions)
            {
                if (!condition.check())
                {
                    return false;
                }
            }
        }

        return true;
    }
}
