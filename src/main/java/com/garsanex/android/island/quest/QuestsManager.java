/*
 * Tracks quest progress for the game. Quest definitions are read as property lists from
 * config/quests, or from in-memory overrides, and turned into Quest objects. Those objects are
 * kept in an ordered active list, while finished quests are kept by name. Activators, keyed by
 * name, link quests to the rest of the game: they run start and finish actions, carry out
 * condition actions and show notices or windows. update() is the periodic driver that moves
 * integer states 0 to 3 forward and finishes at most one quest per call, while activatorLaunched()
 * reacts to an activator being opened and finishQuest() records the finish, shows completion UI,
 * starts the follow-up and grants rewards. save() and load() carry active states, finished names
 * and overrides across sessions, and load() ends by replaying start actions and restoring missing
 * follow-ups.
 */
package com.garsanex.android.island.quest;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.BridgeBuilding;
import com.garsanex.android.island.buildings.PharosBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.QuestService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialHelper;
import com.garsanex.android.island.ui.QuestWindow;
import com.garsanex.android.island.ui.QuestWindowCell;
import com.garsanex.android.island.ui.WindowsManager;
import com.garsanex.android.island.util.CheckFileSum;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.PlistParser;

/**
 * States set here are 0 when restrictions failed at activation, 1 when restrictions pass, 2 after
 * the activator is launched for a state-1 quest, and 3 for a manually finished quest whose
 * conditions passed.
 */
public class QuestsManager implements QuestService {
    /**
     * Posted when a quest finishes with completion UI, so that listeners close an open quest
     * window.
     */
    public final static String ACTION_CLOSE_QUEST_WINDOW = "ActionCloseQuestWindow";

    /**
     * Starts with empty lists and maps; activators must be registered before start and finish
     * actions can run.
     */
    public QuestsManager() {
        reset();
    }

    /**
     * Returns the "next_quest" entry of the definition, or null when the entry is absent;
     * checkIntegrity uses it to find follow-ups of finished quests.
     */
    private String getNextQuest(String questName) {
        String ret = null;

        HashMap<String, Object> questInfo = getQuestInfo(questName);
        if (questInfo != null) {
            ret = (String) questInfo.get("next_quest");
        }

        return ret;
    }

    @Override
    public HashMap<String, Object> getQuestInfo(String questName) {
        HashMap<String, Object> ret = null;

        // A definition stored by addQuestInfo or restored by load takes precedence over the config
        // file of the same name.
        if (mAdditionalQuestInfo.containsKey(questName))
            ret = (HashMap<String, Object>) mAdditionalQuestInfo.get(questName);
        else
        {
            // If opening or parsing the file throws, the exception is only logged and this empty
            // map is returned, so an unknown name yields a map with no keys rather than null.
            ret = new HashMap<String, Object>();
            try {
                ret = PlistParser.parse(new CheckFileSum("config/quests/" + questName + ".plist", 0).getInputStream());
            } catch (Exception e) {
                Log.d("!!!", questName + "");
            };
        }

        return ret;
    }

    @Override
    public Quest getQuest(String questName) {
        // Each call builds a fresh Quest from the definition, so the object returned is never the
        // one held in the active list.
        Quest ret = null;

        HashMap<String, Object> questInfo = null;
        try {
            questInfo = getQuestInfo(questName);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (questInfo != null) {
            ret = new Quest();
            ret.load(questInfo, questName);
        }

        return ret;
    }

    /**
     * Replaces any activator already stored under the same name, unlike registerActivator, which
     * keeps the first one and logs an error.
     */
    @Override
    public void setActivator(QuestActivator activator) {
        mActivators.put(activator.getName(), activator);
    }

    @Override
    public void registerActivator(QuestActivator activator) {
        if (mActivators.containsKey(activator.getName()))
            Log.e(getClass().getSimpleName(), "trying to register > 1 " + activator.getName() + " activators");
        else
            mActivators.put(activator.getName(), activator);
    }

    @Override
    public boolean isActivatorRegistred(QuestActivator activator) {
        return mActivators.containsKey(activator.getName());
    }

    @Override
    public void unRegisterActivator(String activatorName) {
        mActivators.remove(activatorName);
    }

    @Override
    public boolean isQuestInActiveList(String name) {
        // Matches by name in any state, unlike isQuestActive, which for activator-launched quests
        // also requires the quest to be in progress.
        boolean result = false;

        for (Quest q : mActiveQuests) {
            if (q.getName().equals(name)) {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public void activateQuest(String questName) {
        // Prevents the same quest from being listed twice; the finished list is not checked, so a
        // finished quest can be activated again.
        if (isQuestInActiveList(questName))
            return;
    Quest q = getQuest(questName);
        if (q != null) {
            // Starts at 1 when restrictions already pass, else at 0; update() later moves 0 to 1
            // once they pass.
            int newState = 0;
            if (q.checkRestrictions())
                newState = 1;

            q.setState(newState);

            mActiveQuests.add(q);

            // Scrolls the map to the land object named by the quest definition.
            if (q.needCenteredOnScene() != null) {
                MainScene.instance().getMapLayer().scrollTo(ServiceLocator.getMap().getLandObjects().get(q.needCenteredOnScene()));
            }

            // Quests that start on activator launch get their start action from
            // activatorLaunched() instead.
            if (!q.startsOnActivatorLaunched())
                doStartActionForQuest(q);

            Boolean isAnalyticsOn = false;
            String questName_tmp=null;
            // Reads the first condition only when the quest has conditions.
            QuestCondition cond = (q.getConditions() != null && !q.getConditions().isEmpty()) ? q.getConditions().get(0) : null;
            HashMap<String, Object> questCond = cond != null ? cond.getQuestConditionDesc() : null;
            if(questCond != null && questCond.containsKey("special_check")) {
                isAnalyticsOn = AndroidHelpers.getBooleanValue(questCond.get("special_check"));
                questName_tmp = cond.restrictionSpecialField("res_name");
            }
            // Carries the res_name value and the special_check flag of the first condition.
            if (isAnalyticsOn!=null && questName_tmp!=null) {
                NotificationCenter.defaultCenter().postNotification("Notify_quest_activated", questName_tmp, isAnalyticsOn);
            }
            // logs
            LogManager.instance().logEvent("quest_started", "quest_id", questName);
            // logs
        }
    }

    @Override
    public void activateQuest(String name, ArrayList<String> noActivateQuests, ArrayList<String> finishedQuests) {
        // ArrayList.remove drops only the first occurrence, so a name listed twice stays listed
        // once.
        if (mFinishedQuests.contains(name)) {
            mFinishedQuests.remove(name);
        }

        // Matching quests are collected first and removed in a second pass, since removing from
        // mActiveQuests while iterating it would throw ConcurrentModificationException.
        ArrayList<Quest> l = new ArrayList<Quest>();
        for (Quest q : mActiveQuests) {
            for (String nq : noActivateQuests) {

                if (q.getActivator().equals(nq)) {
                    l.add(q);
                }
            }
        }

        for (int i = 0; i < l.size(); i++) {
            if (mActiveQuests.contains(l.get(i))) {
                mActiveQuests.remove(l.get(i));
            }
        }

        // Same two-pass removal for finished names whose definition uses an excluded activator;
        // each name is rebuilt through getQuest to read its activator.
        ArrayList<String> l2 = new ArrayList<String>();
        for (String n : mFinishedQuests) {
            Quest q = getQuest(n);
            for (String nq : noActivateQuests) {
                if (q.getActivator().equals(nq)) {
                    l2.add(n);
                }
            }
        }

        for (int i = 0; i < l2.size(); i++) {
            if (mFinishedQuests.contains(l2.get(i))) {
                mFinishedQuests.remove(l2.get(i));
            }
        }

        // Appended without checking for names already present.
        for (String s : finishedQuests) {
            mFinishedQuests.add(s);
        }

        // Runs after the list edits; the quest is still skipped if it is already in the active
        // list.
        activateQuest(name);
    }

    private void doStartActionForQuest(Quest q) {
        doStartActionForQuest(q, true);
    }

    private void doStartActionForQuest(Quest q, boolean start) {
        // Quests that start on activator launch are skipped unless in progress. If the activator
        // is not registered, q.start() has still run but the start action is dropped.
        if (q.startsOnActivatorLaunched() && !q.isStateInProgress())
            return;
        if (start)
        {
            q.start();
        }

        if (q.startAction() != null) {
            QuestActivator activator = mActivators.get(q.getActivator());
            // Quest activator is gone.
            if (activator != null) {
                activator.doAction(q.startAction(), q.getName());
            }
        }
    }

    /**
     * Returns the earliest quest in list order with this activator, whatever its state, or null.
     */
    private Quest getFirstActiveQuest(String activatorName) {
        Quest res = null;

        for (Quest q : mActiveQuests) {
            if (q.getActivator().equals(activatorName)) {
                res = q;
                break;
            }
        }

        return res;
    }

    @Override
    public boolean doActionForQuest(String questName, int id, int actionVal)
    {
        boolean ret = false;
        Quest q = getActiveQuest(questName);
        // Ids at or past the condition count are ignored and return false.
        if (q != null && q.getConditions() != null && id < q.getConditions().size())
        {
            QuestActivator activator = mActivators.get(q.getActivator());
            if (activator != null) {
                ret = activator.doActionFromCondition(q.getConditions().get(id), actionVal);

                // Re-evaluation is posted to the GL thread instead of running here, so the
                // returned value is the activator's own result and does not reflect that update.
                ServiceLocator.getGameService().runOnGlThread(
                    new Runnable() {
                        public void run() {
                            update();
                        }
                    }
                );
            }
        }
        return ret;
    }

    @Override
    public boolean doActionForQuest(String questName, int id)
    {
        return doActionForQuest(questName, id, 0);
    }

    @Override
    public void activatorLaunched(String activatorName) {
        activatorLaunched(activatorName, false);
    }

    /**
     * onAutoComplete is true when update() calls this after a manually finished quest's conditions
     * pass.
     */
    public void activatorLaunched(String activatorName, boolean onAutoComplete) {
        ArrayList<Quest> quests = new ArrayList<Quest>();

        // Work on a copy: quest actions below may change the active quest list.
        for (Quest q : mActiveQuests) {
            quests.add(q);
        }

        for (int i = 0; i < quests.size(); i++) {
            // Only quests waiting in state 1 move to 2; a quest activated with passing
            // restrictions becomes 2 on the first launch, and a second launch leaves it unchanged.
            if ((quests.get(i)).getActivator().equals(activatorName) && (quests.get(i)).getState() == 1) {
                (quests.get(i)).setState(2);

                if (quests.get(i).startsOnActivatorLaunched())
                    doStartActionForQuest(quests.get(i));
                QuestActivator activator = mActivators.get(activatorName);
                if (activator != null) {
                    activator.notifyNew(false);
                }
            }
        }

        // The window shown is for the first active quest of this activator, which may differ from
        // one just promoted; nothing is shown while that quest is in state 0.
        QuestActivator activator = mActivators.get(activatorName);
        Quest q = getFirstActiveQuest(activatorName);
        if (activator != null && q != null && q.getState() != 0) {
            if (q.activatorQuestWindow()) {
                activator.showQuestWindow(q);
            } else if (onAutoComplete && WindowsManager.orientation() == 1) {
                showPortraitAlert(Game.getStringById(q.getName() + "_complete") +
                        "\n" + Game.getStringById(R.string.quest_orientation_alert_auto_complete_additional_text));
            } else {
                QuestWindow qw;

                // The tutorial activator uses the constructor with the extra true flag and always
                // its own icon; other activators let a non-empty quest avatar replace the icon.
                if (activator.getName().equals("tutorial")) {
                    qw = new QuestWindow(activator.getCaption() + q.getStageTitle(),
                            q.getDescription(),
                            q.getHint(),
                            activator.getNpcIcon(),
                            true);
                } else {
                    String npcAvatar = activator.getNpcIcon();
                    if (!q.getQuestAvatar().equals(""))
                        npcAvatar = q.getQuestAvatar();

                    qw = new QuestWindow(activator.getCaption() + q.getStageTitle(),
                            q.getDescription(),
                            q.getHint(),
                            npcAvatar);
                }

                qw.setQuest(q);

                String npcName = activator.getNpcName();
                // A non-empty NPC name in the quest overrides the activator's.
                if (!q.getNpcName().equals(""))
                    npcName = q.getNpcName();

                qw.setNpcName(npcName);

                ArrayList<QuestWindowCell> items = new ArrayList<QuestWindowCell>();
                // One cell per condition, in condition order.
                for (QuestCondition cond : q.getConditions()) {
                    QuestWindowCell item = new QuestWindowCell(cond);
                    items.add(item);
                }
                qw.setScrollItems(items);

                qw.setButtonText(q.getButtonText());
                // Activators that allow several windows queue this one behind any open window;
                // others show it at once.
                if (activator.allowMultipleWindows())
                    qw.queue();
                else
                    qw.show();
            }
        }
    }

    @Override
    public void update() {
        // Nothing advances while in guest mode.
        if (ServiceLocator.getGameService().isGuestMode())
            return;

        Quest finishedQuest = null;

        // Iterates a copy because activatorLaunched and start actions can change the active list.
        ArrayList<Quest> currentQuests = new ArrayList<Quest>(mActiveQuests);

        for (Quest q : currentQuests) {
            // Conditions are checked for every quest, including those still in state 0.
            boolean restrictionsPassed = q.checkConditions();

            int state = q.getState();
            // The first quest in list order with state 1 or 2 whose conditions pass ends the loop,
            // so at most one quest completes per call, later quests wait for the next update and
            // this quest skips the activator notice below.
            if ((state == 1 || state == 2) && restrictionsPassed) {
                // Manually finished quests move to 3 and reopen their window through
                // activatorLaunched to wait for the player; others are finished after the loop.
                if (q.finishesManually()) {
                    q.setState(3);
                    QuestWindow.closeWindow();
                    activatorLaunched(q.getActivator(), true);
                } else {
                    finishedQuest = q;
                }
                break;
            }
            else if (state == 0) {
                if (q.checkRestrictions()) {
                    q.setState(1);
                    if (!q.startsOnActivatorLaunched())
                        doStartActionForQuest(q);
                }
            }
            else if (state == 3 && restrictionsPassed == false) {
                // A state-3 quest whose conditions stop passing drops back to 2.
                q.setState(2);
            }

            // A state-1 quest lights the activator's new-quest notice and an in-progress one its
            // progress notice; both are skipped in guest mode.
            QuestActivator activator = mActivators.get(q.getActivator());
            if (activator != null) {
                boolean isGuest = ServiceLocator.getGameService().isGuestMode();

                if (q.getState() == 1 && !isGuest) {
                    activator.notifyNew(true);
                }
                else if (q.isStateInProgress() && !isGuest) {
                    activator.notifyProgress(true);
                }
            }
        }

        // Finishing waits until after the loop because finishQuest changes mActiveQuests and may
        // activate the next quest.
        if (finishedQuest != null)
            finishQuest(finishedQuest);
    }

    public void onGameStarted() {
        // size is fixed at entry so quests added by start actions are not visited; the second
        // bound stops the loop if the list shrinks during it.
        int size = mActiveQuests.size();
        for (int i = 0; i < size && i < mActiveQuests.size(); i++) {
            Quest q = mActiveQuests.get(i);
            if (q.getStartActionParams() != null && q.getStartActionParams().containsKey("repeatAfterLoad")) {
                doStartActionForQuest(q);
            }
        }

        // Run after the replay to restore any follow-up quest missing from both lists.
        checkIntegrity();
    }

    private void checkIntegrity() {
        // At most one follow-up is activated per call. A listed activator-launched follow-up that
        // is not in progress also passes the test, since isQuestActive is false for it;
        // activateQuest then returns at once, yet the loop still stops.
        for (String questName : mFinishedQuests) {
            // Activate the first follow-up quest that is neither active nor finished.
            String questNext = getNextQuest(questName);
            if (questNext != null && !isQuestActive(questNext) && !isQuestFinished(questNext)) {
                activateQuest(questNext);
                break;
            }
        }
    }


    /**
     * On arriving home, start actions of quests flagged repeatAfterGuest are replayed; a copy is
     * iterated because start actions may change the list.
     */
    public void onAtHome() {
        for (Quest q : new ArrayList<Quest>(mActiveQuests)) {
            if (q.getStartActionParams() != null && q.getStartActionParams().containsKey("repeatAfterGuest")) {
                doStartActionForQuest(q);
            }
        }
    }

    /**
     * In guest mode the flag checked is repeatAfterHome.
     */
    public void onAtGuest() {
        for (Quest q : new ArrayList<Quest>(mActiveQuests)) {
            if (q.getStartActionParams() != null && q.getStartActionParams().containsKey("repeatAfterHome")) {
                doStartActionForQuest(q);
            }
        }
    }

    @Override
    public boolean isQuestFinished(String name) {
        // Linear scan of finished names by exact match.
        boolean result = false;

        for (String n : mFinishedQuests) {
            if (n.equals(name)) {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public boolean isQuestActive(String name) {
        // Quests that start on activator launch count as active only while in progress; other
        // listed quests count in any state.
        boolean result = false;

        for (Quest q : mActiveQuests) {
            if (q.getName().equals(name)) {
                if (q.startsOnActivatorLaunched())
                    result = q.isStateInProgress();
                else
                    result = true;
                break;
            }
        }

        return result;
    }

    public void load(HashMap<String, Object> quests) {
        // The "activeQuests" entry must be present.
        ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>)quests.get("activeQuests");
        // Overrides are restored before quests are rebuilt below, so getQuest uses saved
        // definitions instead of config files.
        if (quests.containsKey("mAdditionalQuestInfo"))
            mAdditionalQuestInfo = (HashMap<String, Object>)quests.get("mAdditionalQuestInfo");

        // The current active list is replaced; entries for which getQuest returns null are
        // dropped.
        mActiveQuests.clear();
        for (HashMap<String, Object> state : data) {
            // Each quest is rebuilt from its definition, then its saved state is applied on top.
            Quest q = getQuest((String) state.get("name"));
            if (q != null) {
                q.loadState(state);
                mActiveQuests.add(q);
            }
        }       

        ArrayList<String> finishedQuests = (ArrayList<String>)quests.get("finishedQuests");
        // Without a saved finished list the current one is kept; otherwise the saved list object
        // itself becomes the finished list.
        if (finishedQuests != null) {
            mFinishedQuests = finishedQuests;
        }

        // repeat start actions and restore missing follow-up quests
        onGameStarted();
    }

    /**
     * The result holds the live finished list and override map, not copies, so later changes to
     * them show in it until reset() replaces them.
     */
    public HashMap<String, Object> save() {
        ArrayList<HashMap<String, Object>> activeQuests = new ArrayList<HashMap<String, Object>>();
        for (Quest q : mActiveQuests) {
            HashMap<String, Object> state = q.saveState();
            activeQuests.add(state);
        }

        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("activeQuests", activeQuests);
        result.put("finishedQuests", mFinishedQuests);
        result.put("mAdditionalQuestInfo", mAdditionalQuestInfo);

        return result;
    }

    @Override
    public void finishQuestNonConsume(String questName) {
        Quest q = getActiveQuest(questName);
        if (q != null) {
            finishedQuestNonConsume(q);
        }
    }

    /**
     * Moves the quest to the finished list without its finish action, sound, consume, activator
     * notices, follow-up quest or reward.
     */
    public void finishedQuestNonConsume(Quest q) {
        if (!mActiveQuests.contains(q))
            return;

        mActiveQuests.remove(q);
        mFinishedQuests.add(q.getName());
    }

    @Override
    public void deactivateQuest(String questName) {
        // Removes the quest without marking it finished, so it can be activated again.
        Quest q = getActiveQuest(questName);
        if (q != null) {
            mActiveQuests.remove(q);
        }
    }

    @Override
    public void finishQuest(Quest q) {
        finishQuest(q, true);
    }

    public void finishQuest(Quest q, boolean showQuestComplete) {
        // A quest not in the active list is ignored, so a repeated call for the same object does
        // nothing.
        if (!mActiveQuests.contains(q))
            return;

        // The quest leaves the active list before its finish action and follow-up activation run,
        // so those see it as finished.
        mActiveQuests.remove(q);
        mFinishedQuests.add(q.getName());
        doFinishActionForQuest(q);
        // With showQuestComplete false, the window notification, sound and consume are skipped,
        // yet the log, activator calls, follow-up quest, game-service call and reward still
        // happen.
        if (showQuestComplete) {
            NotificationCenter.defaultCenter().postNotification(ACTION_CLOSE_QUEST_WINDOW, null, null);
            SoundSystem.playSoundFileWithName(q.getSound());
            q.consume();
        }

        // logs
        LogManager.instance().logEvent("quest_finished", "quest_id", q.getName());
        // logs

        QuestActivator activator = mActivators.get(q.getActivator());
        if (activator != null) {
            // Clears both notices for this activator and reports the finish to it.
            activator.notifyNew(false);
            activator.notifyProgress(false);
            activator.onQuestFinished(q.getName());
            if (showQuestComplete) {
                if (q.showFinishWindow()) {
                    // An activator finish window wins; otherwise orientation 2 gets a
                    // congratulation quest window and any other orientation the short alert.
                    if (q.activatorFinishWindow()) {
                        activator.showFinishWindow(q);
                    }
                    else if (WindowsManager.orientation() == 2){
                        QuestWindow.closeWindow();
                        String npcAvatar = activator.getNpcIcon();
                        if (!q.getQuestAvatar().equals(""))
                            npcAvatar = q.getQuestAvatar();
                        QuestWindow qw = new QuestWindow(activator.getCaption() + q.getStageTitle(), q.getCompleteText(), q.getHint(), npcAvatar, q.isContainsReward());

                        String npcName = activator.getNpcName();
                        if (!q.getNpcName().equals(""))
                            npcName = q.getNpcName();
                        qw.setNpcName(npcName);

                        qw.setIsCongrats(true);
                        qw.setFacebookPost(q.postToFacebook());
                        qw.setQuestName(q.getName());

                        // Condition cells are listed only for quests that finish automatically.
                        if (!q.finishesManually()) {
                            ArrayList<QuestWindowCell> items = new ArrayList<QuestWindowCell>();
                            for (QuestCondition cond : q.getConditions()) {
                                QuestWindowCell item = new QuestWindowCell(cond);
                                item.setCongrat(true);
                                items.add(item);
                            }
                            qw.setScrollItems(items);
                        }

                        qw.show();
                    } else {
                        showPortraitAlert(Game.getStringById(q.getName() + "_complete") +
                                "\n" + Game.getStringById(R.string.quest_orientation_alert_auto_complete_additional_text));
                    }
                }
            }
        }

        // The follow-up starts after the finished name is recorded, so checkIntegrity later finds
        // nothing to restore for it.
        if (q.hasNextQuest()) {
            String questName = q.getNextQuest();
            activateQuest(questName);
        }

        ServiceLocator.getGameService().onQuestFinished(q.getName());

        if (showQuestComplete) {
            if (q.postToTwitter()) {
                // The Twitter text uses "questHumanName" from the definition, or an empty string
                // when it is absent.
                HashMap<String, Object> qInf = getQuestInfo(q.getName());
                String questHumanName = "";
                if (qInf.containsKey("questHumanName"))
                    questHumanName = (String) qInf.get("questHumanName");
                SocialHelper.twCompleteQuest(questHumanName, q.getName());
            }

            NotificationCenter.defaultCenter().postNotification("NotifyQuestFinish", q.getName(), null);
        }

        // A list award becomes the "items" entry of a new bonus map; a map award is used directly.
        // Either is passed to checkArtType, loaded into a Bonus and applied, and the resulting
        // drop items are granted. Any other type leaves the drop list empty.
        if (q.getAwardBonus() != null) {
            Object awards = q.getAwardBonus();
            ArrayList<BonusDropItem> drop = new ArrayList<BonusDropItem>();
            if (awards instanceof ArrayList) {
                Bonus bonus = new Bonus();
                ArrayList arr = (ArrayList)awards;
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("items", arr);
                ServiceLocator.getProfileState().checkArtType(data);
                bonus.load(data, "");
                drop = bonus.apply();
                ServiceLocator.getBonuses().applyDropItems(drop);
            } else if (awards instanceof HashMap) {
                HashMap bonusData = (HashMap)awards;
                ServiceLocator.getProfileState().checkArtType(bonusData);
                Bonus bonus = new Bonus();
                bonus.load(bonusData, "");
                drop = bonus.apply();
                ServiceLocator.getBonuses().applyDropItems(drop);
            }
            // Drops are shown at the sprite position shifted by half its content size; position
            // (100, 200) and size (40, 60) give (120, 230). Without a default drop building the
            // reward is granted but not shown.
            Building camp = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding();
            if (camp != null) {
                CGPoint pos = camp.getSpr().getPosition();
                CGSize size = camp.getSpr().getContentSize();
                pos = CGPoint.ccp(pos.x + size.width/2, pos.y + size.height/2);
                ServiceLocator.getMap().showBonuses(drop, pos);
            }
        }
    }

    @Override
    public void doStartAction(Quest quest, boolean b) {
        
    }

    /**
     * Removes the quest without marking it finished and closes any quest window; there is no
     * finish action, notice change or follow-up.
     */
    public void cancelQuest(Quest q) {
        mActiveQuests.remove(q);
        QuestWindow.closeWindow();
    }

    @Override
    public Quest getActiveQuest(String questName) {
        for (Quest q : mActiveQuests) {
            if (q.getName().equals(questName))
                return q;
        }

        return null;
    }

    /**
     * Never null; empty when no active quest has this name.
     */
    public ArrayList<Quest> getActiveQuests(String questName) {
        ArrayList<Quest> l = new ArrayList<Quest>();
        for (Quest q : mActiveQuests) {
            if (q.getName().equals(questName))
                l.add(q);
        }

        return l;
    }

    @Override
    public void finishQuest(String name, boolean showQuestComplete) {
        Quest q = getActiveQuest(name);
        if (q != null)
            finishQuest(q, showQuestComplete);
    }

    @Override
    public void finishQuest(String name) {
        finishQuest(name, true);
    }

    /**
     * Cancels every active quest with this name; the list is built first so cancelQuest can remove
     * from mActiveQuests while it is walked.
     */
    @Override
    public void cancelQuest(String name) {
        ArrayList<Quest> quests = getActiveQuests(name);
        if (quests != null)
            for (Quest q : quests)
                cancelQuest(q);
    }

    @Override
    public void cancelQuestWithNextStart(String name) {
        Quest q = getActiveQuest(name);
        if (q != null) {
            mActiveQuests.remove(q);
            mFinishedQuests.add(q.getName());

            QuestWindow.closeWindow();

            QuestActivator activator = mActivators.get(q.getActivator());
            if (activator != null) {
                activator.notifyNew(false);
                activator.notifyProgress(false);
            }

            if (q.hasNextQuest()) {
                String questName = q.getNextQuest();
                activateQuest(questName);
            }
        }
    }

    private void doFinishActionForQuest(Quest q) {
        // The finish action goes through the quest's activator and is skipped when none is
        // registered.
        if (q.getFinishAction() != null) {
            QuestActivator activator = mActivators.get(q.getActivator());
            if (activator != null) {
                activator.doAction(q.getFinishAction(), q.getName());
            }
        }
    }

    /**
     * New objects are created, so lists or maps handed out earlier by getActiveQuests,
     * getFinishedQuests or save keep their old contents; activators are dropped as well.
     */
    public void reset() {
        mActiveQuests = new ArrayList<Quest>();
        mFinishedQuests = new ArrayList<String>();
        mActivators = new HashMap<String, QuestActivator>();

        mAdditionalQuestInfo = new HashMap<String, Object>();
    }

    /**
     * Clears the activator map in place and leaves the quest lists untouched.
     */
    public void resetActivators() {
        mActivators.clear();
    }

    /**
     * Returns the live list, so callers that change it change this manager's state.
     */
    @Override
    public ArrayList<Quest> getActiveQuests() {
        return mActiveQuests;
    }

    public String getQuestStageTitle(String questName) {
        HashMap<String, Object> questInfo = new HashMap<String, Object>();
        questInfo = getQuestInfo(questName);
        // The key is spelled "questStagetitle".
        return (String) questInfo.get("questStagetitle");

    }

    /**
     * One status map per active quest, in list order.
     */
    public ArrayList<HashMap<String, Object>> getQuestsStatus() {
        ArrayList<HashMap<String, Object>> quests = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < mActiveQuests.size(); i++) {
            if (i < mActiveQuests.size())
                quests.add(mActiveQuests.get(i).getStatus());
        }

        return quests;
    }

    @Override
    public ArrayList<String> getFinishedQuests() {
        return mFinishedQuests;
    }

    /**
     * Aligns the bridge or pharos building with the named quest, and only while that quest is in
     * the active list.
     */
    @Override
    public void checkForRightSymbol(String questName) {
        if (getActiveQuest(questName) != null) {
            if (questName.contains("bridge")) {
                int quest_stage = -1;
                boolean flag = false;
                try {
                    if (questName.contains("upgrade")) {
                        // The stage is the third character from the end of the name: a name ending
                        // in "upgrade3_a" gives stage 3 and upgrade level 2. A non-digit there
                        // makes the parse throw, the stage stays -1 and the building is left as it
                        // is.
                        quest_stage = Integer.parseInt(questName.substring(questName.length() - 3, questName.length() - 2));
                        // For the bridge, only stage 1 of an upgrade or a repair quest marks it
                        // broken and deactivates map 1.
                        if (quest_stage == 1) {
                            flag = true;
                        }
                    } else if (questName.contains("repair")) {
                        quest_stage = 1;
                        flag = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                BridgeBuilding building = (BridgeBuilding)ServiceLocator.getMap().getBuildings().get("bridge");
                if (building != null && quest_stage != -1) {
                    building.setUpgradeLevel(quest_stage - 1);
                    if (flag) {
                        building.setActivated(false);
                        building.setState(Building.STATE_BROKEN);

                        ServiceLocator.getGameService().deactivateMap(1);
                    }
                    building.updateSymbol();
                }
            }
            else if (questName.contains("pharos")) {
                int quest_stage = -1;
                boolean flag = false;
                try {
                    if (questName.contains("upgrade")) {
                        quest_stage = Integer.parseInt(questName.substring(questName.length() - 3, questName.length() - 2));
                    } else if (questName.contains("repair") || questName.contains("shaman_deal_for_pharos")) {
                        quest_stage = 1;
                        flag = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With map 1 loaded the live building is changed; with map 0 loaded the saved data
                // of map 1 is edited instead.
                if (ServiceLocator.getMap().getMapIndex() == 1) {
                    PharosBuilding building = (PharosBuilding)ServiceLocator.getMap().getBuildings().get("pharos");
                    if (building != null && quest_stage != -1) {
                        building.setUpgradeLevel(quest_stage - 1);
                        if (flag) {
                            building.setActivated(false);
                            building.setState(Building.STATE_BROKEN);

                            ServiceLocator.getGameService().deactivateWaterRegionsMap(1);
                        }
                        building.updateSymbol();
                    }
                } else if (ServiceLocator.getMap().getMapIndex() == 0) {

                    HashMap<String, Object> map = ServiceLocator.getGameService().getMapData(1);

                    if (map != null) {
                        ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) map.get("buildings");
                        HashMap<String, Object> building = null;
                        // Takes the first building entry named pharos.
                        for (int i = 0; i < buildings.size(); i++) {
                            HashMap<String, Object> b = buildings.get(i);
                            String name = (String) b.get("name");

                            if (name != null && name.equals("pharos")) {
                                building = buildings.get(i);
                                break;
                            }
                        }

                        if (building != null && quest_stage != -1) {
                            // Like the live-building branch, the saved data changes only when a
                            // stage was found.
                            building.put("upgradelevel", quest_stage - 1);
                            if (flag) {
                                building.put("isActivated", false);
                                building.put("state", 2);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean checkForSpecialCondition(String name, String n2, String n3) {
        boolean ret = false;
        // The quest is loaded before the activity check; the result is true only when it counts as
        // active and some condition's restriction name contains both n2 and n3.
        Quest q = getQuest(name);
        ArrayList<QuestCondition> conditions = q.getConditions();

        if (isQuestActive(name)) {
            for (QuestCondition cond : conditions) {
                if ((cond.restrictionName().contains(n2)) && (cond.restrictionName().contains(n3))) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    public void addQuestInfo(HashMap<String, Object> data, String name) {
        // Stored definitions override config files in getQuestInfo and getQuest and are written
        // out by save().
        mAdditionalQuestInfo.put(name, data);
    }

    @Override
    public void removeQuestInfo(String name) {
        mAdditionalQuestInfo.remove(name);
    }

    @Override
    public HashMap<String, QuestActivator> getActivators() {
        return mActivators;
    }

    @Override
    public void updateQuestConfig(String activeQuestName, HashMap<String, Object> questInfo) {
        // Reloads the active quest's definition in place from the given map; does nothing when no
        // quest of that name is active.
        Quest q = getActiveQuest(activeQuestName);

        if (q != null)
            q.load(questInfo, q.getName());
    }

    @Override
    public void showPortraitAlert(String msg) {
        // Alert with the congratulations title and an OK button, used in orientations where the
        // quest window is not shown.
        AlertLayer.showAlert(Game.getStringById(R.string.gratsTitleText), msg, Game.getStringById(R.string.buttonOkText), null, null, null);
    }

    /**
     * Ordered; the order decides which quest getFirstActiveQuest and update pick first.
     */
    private ArrayList<Quest> mActiveQuests;
    /**
     * Names only; can hold the same name more than once, since finishing adds without checking.
     */
    private ArrayList<String> mFinishedQuests;
    /**
     * Keyed by activator name.
     */
    private HashMap<String, QuestActivator> mActivators;
    /**
     * Override definitions keyed by quest name.
     */
    private HashMap<String, Object> mAdditionalQuestInfo;
}
