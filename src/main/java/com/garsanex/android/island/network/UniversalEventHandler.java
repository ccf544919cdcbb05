/*
 * Runs a server-configured island event as a chain of quests. The event options hold a "quests"
 * list, and a stage index kept per event in the events service picks which entry is registered
 * with the quest service as the live quest. Each finished quest moves the stage forward. After the
 * last stage, the handler either stores REWARD_READY or, if the reward was already taken, spends
 * one unit of "limit" and restarts at stage 0 or completes the event. doAction applies server-sent
 * action lists, and setStatus activates the current quest or tears down every stage quest.
 */
package com.garsanex.android.island.network;

import com.google.gson.Gson;
import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.services.QuestService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowsManager;
import com.garsanex.android.island.ui.universal.UniversalEventStageWindow;
import com.garsanex.android.island.ui.universal.UniversalEventWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class UniversalEventHandler extends EventHandler implements EventHandlerInterface,QuestActivator {
    public final static String eventType = "universal_island";
    /**
     * Sentinel stored in place of a quest index once every stage is done. setStatus skips quest
     * activation while it is the current stage.
     */
    public final static int REWARD_READY = 999;

    /**
     * Cached at construction and used for every quest registration, update and removal below.
     */
    private QuestService mQuestsManager;

    public UniversalEventHandler(int id,HashMap<String,Object> options)
    {
        super(id,options);
        mQuestsManager = ServiceLocator.getQuestService();

        Gson gs = new Gson();
        String json = gs.toJson(options);
    }

    @Override
    public void doAction(Object action,String type) {
        // Only an ArrayList of maps is handled. Each entry carries an "actionId" and usually an
        // "actionParams" map. Unknown ids, and entries whose actionParams is null, are ignored.
        if(action instanceof ArrayList)
        {
            for (HashMap<String,Object> object : (ArrayList<HashMap<String,Object>>) action)
            {
                String actionId = (String)object.get("actionId");
                if (actionId.equals("chestPursuitStart")) {
                    HashMap<String, Object> actionParams = (HashMap<String, Object>) object.get("actionParams");
                    if (actionParams != null) {
                        int eventId = AndroidHelpers.getIntValue(actionParams.get("eventId"));

                        // Defaults to 1 second. When this handler's event is active, it becomes
                        // the seconds left until that event ends, so the started event shares the
                        // same end time. For example, end 1000 and now 900 give time 100 and a new
                        // end of 900+100=1000.
                        long time = 1;
                        Event event = mManager.getActiveEventByID(mEventId);
                        if (event != null) {
                            long nowTime = AndroidHelpers.getLongValue((System.currentTimeMillis()/1000));
                            time = event.timeEnd()-nowTime;
                        }

                        String icon = (String) actionParams.get("eventIcon");
                        HashMap<String, Object> options = (HashMap<String, Object>) actionParams.get("eventOptions");
                        // The options map from the action is modified in place, so the started
                        // event carries the universalEvent flag.
                        options.put("universalEvent", true);

                         mManager.activateEvent(eventId, "chestPursuit", System.currentTimeMillis() / 1000 + time, 1, false, icon, options);
                    }
                } else if (actionId.equals("stopEvent")) {
                    HashMap<String, Object> actionParams = (HashMap<String, Object>) object.get("actionParams");
                    if (actionParams != null) {
                        int eventId = AndroidHelpers.getIntValue(actionParams.get("eventId"));
                        ServiceLocator.getEvents().completeEvent(eventId);
                    }
                } else if (actionId.equals("startBoss")) {
                    HashMap<String, Object> actionParams = (HashMap<String, Object>) object.get("actionParams");
                    if (actionParams != null) {
                        int eventId = AndroidHelpers.getIntValue(actionParams.get("eventId"));

                        long time = 1;
                        // Same end-time alignment as in chestPursuitStart, but these options are
                        // passed on without the universalEvent flag.
                        Event event = mManager.getActiveEventByID(mEventId);
                        if (event != null) {
                            long nowTime = AndroidHelpers.getLongValue(System.currentTimeMillis()/1000);
                            time = event.timeEnd()-nowTime;
                        }

                        String icon = (String) actionParams.get("eventIcon");
                        HashMap<String, Object> options = (HashMap<String, Object>) actionParams.get("eventOptions");

                        mManager.activateEvent(eventId, "bossBattle", System.currentTimeMillis() / 1000 + time, 1, false, icon, options);
                    }
                } else if (actionId.equals("activateActionBonus")) {
                    HashMap<String, Object> actionParams = (HashMap<String, Object>) object.get("actionParams");
                    if (actionParams != null) {
                        ArrayList<String> bonuses = (ArrayList<String>) actionParams.get("bonuses");
                        // Each bonus name is filed under its actionType via addActionBonus, which
                        // writes into mOptions.
                        for(String bonusName : bonuses){
                            addActionBonus(bonusName);
                        }
                    }
                } else if (actionId.equals("removeActionBonus")) {
                    HashMap<String, Object> actionParams = (HashMap<String, Object>) object.get("actionParams");
                    if (actionParams != null) {
                        ArrayList<String> bonuses = (ArrayList<String>) actionParams.get("bonuses");
                        for(String bonusName : bonuses){
                            removeActionBonus(bonusName);
                        }
                    }
                } else if (actionId.equals("cleanCounter")) {
                    HashMap<String, Object> actionParams = (HashMap<String, Object>) object.get("actionParams");
                    if (actionParams != null) {
                        ArrayList<String> counters = (ArrayList<String>) actionParams.get("counters");
                        for(String counterName : counters){
                            // Each named achievement counter is reset to zero.
                            AchievementsLogic.sharedLogic().setValue(0L, counterName);
                        }
                    }
                } else if (actionId.equals("removeResources")) {
                    HashMap<String, Object> actionParams = (HashMap<String, Object>) object.get("actionParams");
                    if (actionParams != null) {
                        final ArrayList<HashMap<String,Object>> resources = (ArrayList)actionParams.get("resources");
                        ServiceLocator.getProfileState().getResourceManager().removeResourcesFromWarehouse(resources);
                    }
                }
            }

        }
    }


    //----- QuestActivator
    @Override
    public String getNpcName() {
       return null;
    }

    @Override
    public String getNpcIcon() {
        return null;
    }

    @Override
    public void showFinishWindow(Quest quest) {
        final int currentOrientation = WindowsManager.orientation();
        // Only when orientation() returns 2 is the stage window shown in finish mode. Any other
        // value shows a portrait alert built from the stage title instead.
        if (currentOrientation == 2) {
            UniversalEventStageWindow.show(quest, true);
        } else {
            String stageTitle = quest.getStageTitle();
            String textFormat = Game.getStringById(R.string.quest_orientation_alert_UE_text);
            String alertString = String.format(Game.getStringById(textFormat), stageTitle);
            ServiceLocator.getQuestService().showPortraitAlert(alertString);

        }
    }

    @Override
    public void showQuestWindow(Quest quest) {
        UniversalEventStageWindow.show(quest, false);
    }

    @Override
    public boolean allowMultipleWindows() {
        return false;
    }

    @Override
    public boolean doActionFromCondition(final QuestCondition condition, final int type) {
        return false;
    }

    @Override
    public String getCaption() {
        return null;
    }

    @Override
    public void onQuestFinished(String questName) {
        // Any quest finishing under this activator advances the chain, whatever its name.
        goToNextStage();
    }

    private void activateQuest(){
        // The quest id comes from the event id and the current stage, for example event 7 at stage
        // 2 gives "quest_universal_event_7_index_2". The current quest entry is tagged with this
        // handler's name as "activator". The handler is registered before the quest info is added.
        // A quest already in the active list gets its config updated instead of being activated
        // again. The second currentQuestInfo() call returns the same list entry, which already
        // carries the tag.
        int currentStage = getCurrentStage();
        String questId = questName(mEventId,currentStage);

        HashMap<String,Object> currentQuest = currentQuestInfo();
        currentQuest.put("activator",getName());
        mQuestsManager.registerActivator(this);
        mQuestsManager.addQuestInfo(currentQuest,questId);
        if(!mQuestsManager.isQuestInActiveList(questId))
            mQuestsManager.activateQuest(questId);
        else
        {
            mQuestsManager.updateQuestConfig(questId,currentQuestInfo());
        }
    }

    //----- Event handler
    @Override
    public String type() {
        return eventType;
    }

    @Override
    public void notifyNew(boolean anim) {

    }

    @Override
    public String iconName() {
        return "events/event_default.png";
    }

    @Override
    public void notifyProgress(boolean needQuickRefresh) {

    }

    @Override
    public void setStatus(int status) {
        switch (status) {
            case Event.EVENT_STATUS_ACTIVE:
            {
                // Guarding against REWARD_READY stops currentQuestInfo from indexing the quests
                // list with 999.
                if(getCurrentStage() != REWARD_READY)
                    activateQuest();
            }
            break;
        case Event.EVENT_STATUS_COMPLETED:
        case Event.EVENT_STATUS_EXPIRED:
        {
            int currentStage = getCurrentStage();
            String questName = questName(mEventId,currentStage);
            // Every stage quest is removed and cancelled, not only the current one. The activator
            // is unregistered only when no active event of this type remains.
            for(String name : allQuestName(mEventId))
            {
                mQuestsManager.removeQuestInfo(name);
                mQuestsManager.cancelQuest(name);
            }
            if(ServiceLocator.getEvents().getActiveEventArrayByType(eventType,true).size() == 0)
                mQuestsManager.unRegisterActivator(getName());
        }
            break;
        case Event.EVENT_STATUS_REMOVE_OLD_EVENT:
        {
            int currentStage = getCurrentStage();
            String questName = questName(mEventId,currentStage);
            // Unlike completion or expiry, this path only removes the quest info and cancels
            // nothing.
            for(String name : allQuestName(mEventId))
            {
                mQuestsManager.removeQuestInfo(name);
            }
            if(ServiceLocator.getEvents().getActiveEventArrayByType(eventType,true).size() == 0)
                mQuestsManager.unRegisterActivator(getName());
        }
        break;
        }
    }

    @Override
    public void iconAction() {
       UniversalEventWindow.show(mOptions,mEventId);
    }

    //----- Helper
    public static String questName(int eventId,int questIndex)
    {
        return "quest_universal_event_"+eventId+"_index_"+questIndex;
    }

    public ArrayList<String> allQuestName(int eventId)
    {
        ArrayList<String> retVal = new ArrayList<String>();
        ArrayList<HashMap<String,Object>> quests = (ArrayList<HashMap<String,Object>>)mOptions.get("quests");
        for(int i=0; i<quests.size(); i++)
        {
            // Uses the same name format as questName, one name per quests entry, indices 0 to
            // size-1.
            retVal.add("quest_universal_event_" + eventId + "_index_" + i);
        }
        return retVal;
    }

    public int getCurrentStage()
    {
        // The stage lives in the events service, keyed by event id, not in mOptions.
        return ServiceLocator.getEvents().getCurrentStage(mEventId);
    }
    public void setCurrentStage(int index)
    {
        ServiceLocator.getEvents().setCurrentStage(mEventId, index);
    }

    //---- Quest stage
    private void goToNextStage()
    {
        int currentStage  = getCurrentStage();
        ArrayList<HashMap<String,Object>> quests = (ArrayList<HashMap<String,Object>>)mOptions.get("quests");
        // With 3 quests, stage 2 means the chain is finished. Stage 1 instead stores 2 and
        // activates that quest.
        if (currentStage == quests.size()-1) // all quest done
        {
            allQuestDone();
        }
        else
        {
            currentStage++;
           ServiceLocator.getEvents().setCurrentStage( mEventId,currentStage);
            activateQuest();
        }
     }

    private void allQuestDone(){
        // If the reward was already claimed, the chain restarts or ends through checkLimit.
        // Otherwise the stage is parked at REWARD_READY until takeReward is called.
        boolean reward = AndroidHelpers.getBooleanValue(mOptions.get("rewardTaken"));
        if(reward)
            checkLimit();
        else
            setCurrentStage(REWARD_READY);
     }




    private HashMap<String,Object> currentQuestInfo()
    {
        ArrayList<HashMap<String,Object>> quests = (ArrayList<HashMap<String,Object>>)mOptions.get("quests");
        int current = getCurrentStage();
        // The current stage must be a valid index into quests, so this must not run while the
        // stage is REWARD_READY.
        return quests.get(current);
    }

    private int  getLimit()
    {
        return AndroidHelpers.getIntValue(mOptions.get("limit"));
    }

    private void setLimit(int limit)
    {
        mOptions.put("limit",limit);
    }

    public void checkLimit()
    {
        // The limit is decremented and written back to mOptions. For example, limit 2 becomes 1
        // and the chain restarts at stage 0. Limit 1 becomes 0 and the event completes. A limit of
        // 0 becomes -1 and also completes it.
        int limit = getLimit();
        limit--;
        setLimit(limit);
        if(limit>0)
            resetQuests();
        else
            completeEvent();
    }

    public void takeReward()
    {
        // checkLimit runs before the reward is granted, so stage 0 may already be reactivated, or
        // the event completed, while the reward is being applied.
        checkLimit();
        if(mOptions.containsKey("rewardBuilding"))
        {
            String buildingName = (String)mOptions.get("rewardBuilding");
            Building building = ServiceLocator.getMap().createBuilding(buildingName);
            ServiceLocator.getWarehouse().storeSpecialBuilding(building, false);
        }

        if(mOptions.containsKey("rewardBonus"))
        {
            Object rewardBonus = mOptions.get("rewardBonus");
            if(rewardBonus instanceof String)
            {
                return;
            }
            else
            {
                Bonus bonus = new Bonus();
                // The bonus id combines the event id with the current milliseconds, so each claim
                // loads under a distinct id.
                bonus.load((HashMap<String,Object>) rewardBonus, "universal_" + mEventId + "_" + System.currentTimeMillis());
                ArrayList<BonusDropItem> bonusDropItemArray = bonus.apply();
                ServiceLocator.getBonuses().applyDropItems(bonusDropItemArray);

                Building buildingForDrop = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding();
                if(buildingForDrop !=null)
                {

                    CGPoint building_pos = buildingForDrop.getSpr().getPosition();
                    CGSize building_size = buildingForDrop.getSpr().getContentSize();
                    // The drop point is the building sprite's position plus half its content size.
                    // For example, position (100,50) and size (40,20) give (120,60).
                    building_pos = CGPoint.ccp(building_pos.x +building_size.width/2,building_pos.y + building_size.height/2);

                    ServiceLocator.getMap().showBonuses(bonusDropItemArray, building_pos);
                }
            }
        }
         // Setting rewardTaken makes the next allQuestDone go straight to checkLimit instead of
         // REWARD_READY.
         mOptions.put("rewardTaken",true);
    }

    public void resetQuests()
   {
        setCurrentStage(0);
        activateQuest();
   }

    @Override
    public String getName()
    {
        // This name is also the activator name that the quest service uses to route callbacks, for
        // example "universal_7".
        return "universal_" + mEventId;
    }


    public HashMap<String, Object> getActionBonus() {
        // Maps each action bonus name to its config dict, whose "actionType" field gives the bonus
        // type.
        return (HashMap<String, Object>) mOptions.get("actionBonuses");
    }

    public HashMap<String, Object> getAllActiveActionBonuses() {
        HashMap<String, Object> tempData = new HashMap<String, Object>();
        // Maps a bonus type to a list of active bonus names. When the key is missing, a fresh
        // empty map is returned that is not stored.
        return mOptions.containsKey("activeActionBonuses") ? (HashMap<String, Object>) mOptions.get("activeActionBonuses") : tempData;
    }

    public ArrayList<String> getActiveActionBonuses(String typeBonus) {
        HashMap<String, Object> activeActionBonuses = getAllActiveActionBonuses();
        ArrayList<String> temp = new ArrayList<String>();

        return activeActionBonuses.containsKey(typeBonus) ? (ArrayList<String>) activeActionBonuses.get(typeBonus) : temp;
    }

    public void addActionBonus(String actionBonusName) {
        // The type's list is reused if present, otherwise a new list is made. Duplicate names are
        // appended again. The map is then stored back in mOptions, which creates
        // "activeActionBonuses" on first use. A null type files the name under a null key.
        String typeBonus = getBonusTypeByBonusName(actionBonusName);
        ArrayList<String> temp = new ArrayList<String>();

        HashMap<String, Object> activeActionBonuses = getAllActiveActionBonuses();
        if (typeBonus != null && getAllActiveActionBonuses().containsKey(typeBonus))
            temp = (ArrayList<String>) activeActionBonuses.get(typeBonus);
        temp.add(actionBonusName);

        activeActionBonuses.put(typeBonus, temp);
        mOptions.put("activeActionBonuses", activeActionBonuses);
    }

    public void removeActionBonus(String actionBonusName) {
        String typeBonus = getBonusTypeByBonusName(actionBonusName);
        ArrayList<String> temp = new ArrayList<String>();
        if (typeBonus != null && getAllActiveActionBonuses().containsKey(typeBonus))
            temp = (ArrayList<String>) getAllActiveActionBonuses().get(typeBonus);
        // Removes the first matching name. A name that is not present leaves the lists unchanged.
        temp.remove(actionBonusName);
    }

    public String getBonusTypeByBonusName(String actionBonusName) {
        HashMap<String, Object> actionBonuses = getActionBonus();

        // Returns null when the name has no entry in actionBonuses.
        return actionBonuses.containsKey(actionBonusName) ? (String) ((HashMap<String, Object>) actionBonuses.get(actionBonusName)).get("actionType") : null;
    }

    public ArrayList<HashMap<String, Object>> getActionBonusesDictByType(String typeBonus) {
        ArrayList<String> actionBonuses = getActiveActionBonuses(typeBonus);
        ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> actionBonusesDict = getActionBonus();

        for (String bonusName : actionBonuses) {
            if (actionBonusesDict.containsKey(bonusName)) {
                HashMap<String, Object> dict = (HashMap<String, Object>) actionBonusesDict.get(bonusName);
                // The stored config dict itself gets the "name" key, so the returned maps are the
                // same objects held in mOptions.
                dict.put("name", bonusName);
                temp.add(dict);
            }
        }
        return temp;
    }

}
