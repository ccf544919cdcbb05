/*
 * Tracks the game's quests. It loads quest definitions from per-quest config files, keeps the
 * active quests and the ids of finished ones, and moves each active quest through integer states 0
 * to 3. Listeners registered under a label act as activators: each quest names its activator, and
 * the manager calls it to run start and finish actions, toggle its marker and check conditions.
 * claim adds a quest, updateQuestStates advances states and finishes completed quests, and
 * finishing records the id, applies rewards, builds a completion dialog and claims any next quest.
 * saveState and restoreState persist both lists, and restoring then resumes repeat actions and the
 * quest chain.
 */
package com.garsanex.android.island.quest;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.Bridge;
import com.garsanex.android.island.building.PharosBuilding;
import com.garsanex.android.island.dialogs.QuestWindow;
import com.garsanex.android.island.dialogs.QuestWindowCell;
import com.garsanex.android.island.services.AchievementTracker;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialSharing;
import com.garsanex.android.island.util.CheckedFileStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * All three collections are created together by initCollections, so calling it again drops every
 * active quest, finished id and activator at once.
 */
public class QuestManager implements AchievementTracker
{
    /**
     * Ids in the order they were finished. isUnlocked and startNextQuestInChain read this list,
     * and saveState stores the list object itself.
     */
    private ArrayList<String> finishedQuestIds;
    /**
     * Activators keyed by their label. addEntry keeps at most one listener per label, and quests
     * look their activator up by this key.
     */
    private HashMap<String, QuestListener> activators;
    /**
     * Active quests in claim order. A quest leaves this list when it is finished, reset or marked
     * complete.
     */
    private ArrayList<Quest>  quests;

    public QuestManager()
    {
        super();
        initCollections();
    }

    @Override
    public HashMap<String, Object> getAchievement( String achievementName )
    {
        // The id is used directly in the path, so quest "abc" is read from
        // config/quests/abc.plist.
        CheckedFileStream stream = new CheckedFileStream("config/quests/" + achievementName + ".plist", 0);
        InputStream inputStream = stream.getStream();
        // The map returned here is the raw definition that getEntry turns into a Quest and that
        // getNextQuestId and finishQuest read keys from.
        return org.cocos2d.utils.g.a(inputStream);
    }

    @Override
    public Quest getEntry( String id )
    {
        HashMap<String, Object> properties = null;
        try
        {
            properties = getAchievement(id);
        }
        catch (NullPointerException e)
        {
            // A NullPointerException while loading is only printed. properties stays null, so the
            // caller gets null instead of an exception.
            e.printStackTrace();
        }
        if (properties != null)
        {
            // Each call builds a fresh Quest from the config, so it shares no state with an active
            // quest of the same id.
            Quest quest = new Quest();
            quest.load(properties, id);
            return quest;
        }
        return null;
    }

    @Override
    public void addEntry( QuestListener entry )
    {
        String activatorId = entry.getLabel();
        if (activators.containsKey(activatorId))
        {
            // On a duplicate label the first registered listener is kept and the new one is
            // ignored.
            Log.e(getClass().getSimpleName(), "trying to register > 1 " + activatorId + " activators");
        }
        else
        {
            activators.put(activatorId, entry);
        }
    }

    @Override
    public boolean hasEntry( QuestListener entry )
    {
        return activators.containsKey(entry.getLabel());
    }

    @Override
    public void unlock( String id )
    {
        // The key removed is an activator label. Quests that name this activator stay active but
        // get no further activator callbacks.
        activators.remove(id);
    }

    @Override
    public void claim( String id ) {
        // Claiming is a no-op for an id already in the active list, whatever that quest's state.
        if (hasActiveQuest(id)) {
            return;
        }

        final Quest quest = getEntry(id);
        if (quest == null) {
            return;
        }

        // A new quest starts in state 1 if its restrictions are met and in state 0 otherwise.
        // updateQuestStates later promotes state 0 to 1 once the restrictions hold.
        quest.setState(quest.areRestrictionsMet() ? 1 : 0);
        quests.add(quest);
        if (quest.getNeedCenteredOnScene() != null) {
            IslandScene.getInstance().getMapLayer().centerOn(ServiceLocator.getMapController().getObjectManager().findObject(quest.getNeedCenteredOnScene()));
        }

        // Quests that run on activator launch are not started here. Their start action waits for
        // revoke or a finished state, which activateQuest also checks.
        if (!quest.isRunOnActivatorLaunched()) {
            activateQuest(quest);
        }

        // Precondition: the quest has at least one condition, since only the first condition's
        // params are read for the special check.
        QuestCondition condition = quest.getConditions().get(0);
        final HashMap<String, Object> params = condition.getParams();
        Boolean value = false;
        String popupName = null;
        if (params.containsKey("special_check")) {
            value = CommonUtils.toBoolean(params.get("special_check"));
            popupName = condition.getText("res_name");
        }
        // The notification fires only when the first condition carries special_check and has a
        // res_name text. A quest without the key never triggers it.
        if (value != null && popupName != null) {
            EventBus.getInstance().notifyListeners("Notify_quest_activated", popupName, value);
        }
        EventLogger.getInstance().logEvent("quest_started", "quest_id", id);
    }

    private boolean hasActiveQuest(String id)
    {
        // A quest counts as active here in any state, including 0 and 3.
        boolean questIsActive = false;
        for (Quest quest : quests)
        {
            if (quest.getId().equals(id))
            {
                questIsActive = true;
                break;
            }
        }
        return questIsActive;
    }

    @Override
    public void revoke( final String id ) {
        QuestWindow dialog = null;
        // Iterating a copy keeps the loop valid if activator callbacks change the quest list.
        for (Quest q : new ArrayList<Quest>(quests)) {
            if (q.getActivator().equals(id) && q.getState() == 1) {
                q.setState(2);
                if (q.isRunOnActivatorLaunched()) {
                    activateQuest(q);
                }
                QuestListener questActivator = activators.get(id);
                if (questActivator != null) {
                    questActivator.onQuestToggled(false);
                }
            }
        }
        final QuestListener activator = activators.get(id);
        Quest quest = findQuestByTarget(id);
        // A dialog is built only when the activator is registered and its first active quest is
        // past state 0.
        if (activator != null && quest != null && quest.getState() != 0) {
            if (activator.getLabel().equals("tutorial")) {
                // The tutorial activator passes an extra true flag to the window and always uses
                // its own icon, ignoring any quest avatar.
                dialog = new QuestWindow(activator.getSubtitle() + quest.getStageTitle(), quest.getDescription(), quest.getHint(), activator.getIconPath(), true);
            } else {
                String npcAvatar = activator.getIconPath();
                // A non-empty NPC avatar on the quest overrides the activator icon. The same rule
                // applies to the NPC name below.
                if (!quest.getNpcAvatar().equals("")) {
                    npcAvatar = quest.getNpcAvatar();
                }
                dialog = new QuestWindow(activator.getSubtitle() + quest.getStageTitle(), quest.getDescription(), quest.getHint(), npcAvatar);
            }
            dialog.setQuest(quest);
            String npcName = activator.getTitle();
            if (!quest.getNpcName().equals("")) {
                npcName = quest.getNpcName();
            }
            dialog.setNpcName(npcName);
            final ArrayList<QuestWindowCell> items = new ArrayList<QuestWindowCell>();
            for (QuestCondition qc : quest.getConditions()) {
                final QuestWindowCell item = new QuestWindowCell(qc);
                items.add(item);
            }
            dialog.setItems(items);
            dialog.setButtonText(quest.getButtonText());
            // A disabled activator still gets a window built, but it is closed on the UI thread
            // instead of being queued.
            if (activator.isEnabled()) {
                dialog.enqueue();
            }
            else {
                dialog.closeOnUiThread();
            }
        }
    }

    public void updateQuestStates() {
        // Nothing advances while the game is paused, so state changes resume on the next call
        // after unpausing.
        if (ServiceLocator.getGameController().isPaused()) {
            return;
        }
        for (Quest q : new ArrayList<Quest>(quests)) {
            final boolean conditionsCompleted = q.areConditionsCompleted();
            int state = q.getState();
            // only the first completed quest is handled per pass
            if ((state == 1 || state == 2) && conditionsCompleted) {
                // A quest that finishes manually is parked in state 3 and shown again through
                // revoke. Otherwise it is finished at once with rewards via addAchievement.
                if (q.isFinishManually()) {
                    q.setState(3);
                    QuestWindow.closeCurrent();
                    revoke(q.getActivator());
                }
                else {
                    addAchievement(q);
                }
                // The break also skips the activator refresh below for this quest and for all
                // quests after it. Those are handled on a later call.
                break;
            }
            else if (state == 0) {
                // Example: a quest claimed in state 0 whose restrictions now hold becomes state 1,
                // is activated if it does not wait for its activator, and gets
                // onQuestToggled(true) further down in the same pass.
                if (q.areRestrictionsMet()) {
                    q.setState(1);
                    if (!q.isRunOnActivatorLaunched()) {
                        activateQuest(q);
                    }
                }
            }
            else if (state == 3 && !conditionsCompleted) {
                q.setState(2);
            }
            final QuestListener activator = activators.get(q.getActivator());
            if (activator != null) {
                // The pause flag is read again for each quest, as activator callbacks run between
                // checks.
                final boolean isPaused = ServiceLocator.getGameController().isPaused();
                if (q.getState() == 1 && !isPaused) {
                    activator.onQuestToggled(true);
                }
                else if (q.isFinished() && !isPaused) {
                    activator.setVisible3(true);
                }
            }
        }
    }

    public void onLoaded() {
        // The loop is bounded by both the starting size and the current size, so it never reads
        // past the end if the list shrinks and never visits quests added during it.
        for (int qSize = quests.size(), i = 0; i < qSize && i < quests.size(); i++) {
            final Quest q = quests.get(i);
            if (q.getStartActionParams() != null && q.getStartActionParams().containsKey("repeatAfterLoad")) {
                activateQuest(q);
            }
        }
        startNextQuestInChain();
    }

    /**
     * At most one next quest is claimed per call. Returning right after claim also ends the
     * iteration over finishedQuestIds before anything else can touch it.
     */
    private void startNextQuestInChain() {
        for (String entry : finishedQuestIds) {
            String nextQuest = getNextQuestId(entry);
            // A next quest is skipped when it is already finished or counted as claimed. An active
            // quest that waits for its activator and is unfinished is not counted as claimed, so
            // claim runs but returns early because the quest is already active.
            if (nextQuest != null && !isClaimed(nextQuest) && !isUnlocked(nextQuest)) {
                claim(nextQuest);
                return;
            }
        }
    }

    public void onGuestMode() {
        for (Quest q : new ArrayList<Quest>(quests)) {
            if (q.getStartActionParams() != null && q.getStartActionParams().containsKey("repeatAfterGuest")) {
                activateQuest(q);
            }
        }
    }

    @Override
    public boolean isUnlocked(String name) {
        for (String s : finishedQuestIds) {
            if (s.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private String getNextQuestId(String questName) {
        final HashMap<String, Object> info = getAchievement(questName);
        // next_quest is read from the config map, not from the saved state, so editing the config
        // changes the chain for already finished quests.
        return info != null ? (String)info.get("next_quest") : null;
    }

    @Override
    public boolean isClaimed(String name)
    {
        for (Quest q : quests)
        {
            if (q.getId().equals(name))
            {
                // An active quest counts as claimed unless it runs on activator launch, in which
                // case it counts only once finished. Quests that have left the active list return
                // false here.
                return q.isRunOnActivatorLaunched() ? q.isFinished() : true;
            }
        }
        return false;
    }

    /**
     * Precondition: data has an activeQuests list. Entries whose name no longer loads from config
     * are dropped silently.
     */
    public void restoreState( HashMap<String, Object> data )
    {
        final ArrayList<HashMap<String, Object>> info = (ArrayList<HashMap<String, Object>>)data.get("activeQuests");
        quests.clear();
        for (HashMap<String, Object> s : info)
        {
            final Quest questTemp = getEntry((String)s.get("name"));
            if (questTemp != null)
            {
                questTemp.loadState(s);
                quests.add(questTemp);
            }
        }
        final ArrayList<String> tmp = (ArrayList<String>)data.get("finishedQuests");
        // If finishedQuests is absent, the current finished ids are kept. Otherwise the list from
        // data is adopted as is, so later finishes append to that same list.
        if (tmp != null)
        {
            finishedQuestIds = tmp;
        }
        // onLoaded runs only after both lists are in place, because the chain step reads the
        // finished ids.
        onLoaded();
    }

    public HashMap<String, Object> saveState() {
        final ArrayList<HashMap<String, Object>> activeQuests = new ArrayList<HashMap<String, Object>>();
        for (Quest q : quests) {
            final HashMap<String, Object> info = q.getSaveInfo();
            activeQuests.add(info);
        }
        final HashMap<String,Object> result = new HashMap<String,Object>();
        result.put("activeQuests", activeQuests);
        // The live finished list is stored rather than a copy, so the returned map changes as
        // quests finish.
        result.put("finishedQuests", finishedQuestIds);
        return result;
    }

    @Override
    public void markComplete(String id)
    {
        // Removes the quest without recording it as finished, so it neither unlocks a next quest
        // nor runs finish actions.
        Quest quest = findEntry(id);
        if (quest != null) {
            quests.remove(quest);
        }
    }

    @Override
    public void addAchievement( Quest entry )
    {
        finishQuest(entry, true);
    }

    @Override
    public Quest findEntry( String id )
    {
        Quest result = null;
        for (Quest q : quests) {
            if (q.getId().equals(id)) {
                result = q;
                break;
            }
        }
        return result;
    }

    /**
     * Order matters. The quest is removed and its id recorded before any callbacks or the next
     * claim, so a re-entrant call for the same quest stops at the contains check instead of
     * finishing twice.
     */
    public void finishQuest( Quest quest, boolean isManual ) {
        if (!quests.contains(quest)) {
            return;
        }
        quests.remove(quest);
        finishedQuestIds.add(quest.getId());
        notifyActivatorFinished(quest);
        // Sound, condition rewards and the close-window event apply only to manual finishes.
        // Non-manual finishes skip them and skip the dialog and social posts below.
        if (isManual) {
            EventBus.getInstance().notifyListeners("ActionCloseQuestWindow", null, null);
            SoundManager.playSound(quest.getSound());
            quest.applyConditionRewards();
        }
        EventLogger.getInstance().logEvent("quest_finished", "quest_id", quest.getId());
        QuestListener activator = activators.get(quest.getActivator());
        if (activator != null) {
            activator.onQuestToggled(false);
            activator.setVisible3(false);
            activator.onQuestActivated(quest.getId());
            // A completion dialog is built only for manual finishes of quests that are not
            // treasure maps, and only when the activator is registered.
            if (isManual && quest.isNotTreasureMap()) {
                QuestWindow.closeCurrent();
                String npcAvatar = activator.getIconPath();
                if (!quest.getNpcAvatar().equals("")) {
                    npcAvatar = quest.getNpcAvatar();
                }
                QuestWindow dialog = new QuestWindow(activator.getSubtitle() + quest.getStageTitle(), quest.getCompleteText(), quest.getHint(), npcAvatar, quest.getAwards());
                String npcName = activator.getTitle();
                if (!quest.getNpcName().equals("")) {
                    npcName = quest.getNpcName();
                }
                dialog.setNpcName(npcName);
                dialog.setReward(true);
                dialog.setFacebookEnabled(quest.isPostToFacebook());
                dialog.setFacebookId(quest.getId());
                // The condition list is shown only for quests finished automatically.
                // setSkipActions keeps these cells from offering their actions in a completed
                // dialog.
                if (!quest.isFinishManually()) {
                    final ArrayList<QuestWindowCell> items = new ArrayList<QuestWindowCell>();
                    for (QuestCondition condition : quest.getConditions()) {
                        final QuestWindowCell cell = new QuestWindowCell(condition);
                        cell.setSkipActions(true);
                        items.add(cell);
                    }
                    dialog.setItems(items);
                }
                dialog.closeOnUiThread();
            }
        }
        // The next quest is claimed after the activator has been reset, so its own activator
        // toggles are not undone by the calls above.
        if (quest.hasNextQuest()) {
            claim(quest.getNextQuest());
        }
        ServiceLocator.getGameController().onQuestFinished(quest.getId());
        if (isManual) {
            if (quest.isPostToTwitter()) {
                final HashMap<String, Object> info = getAchievement(quest.getId());
                String name = "";
                // The tweet falls back to an empty name when the config has no questHumanName.
                if (info.containsKey("questHumanName")) {
                    name = (String)info.get("questHumanName");
                }
                SocialSharing.postTwitterItemWithName(name, quest.getId());
            }
            EventBus.getInstance().notifyListeners("NotifyQuestFinish", quest.getId(), null);
        }
    }

    @Override
    public void removeEntry( String id )
    {
        finishQuest(id, true);
    }

    @Override
    public void resetEntry( String id )
    {
        // Resetting finishes the quest without its finish action, rewards, logging, game
        // notification or dialog. It only removes it, records its id, hides the activator marker
        // and claims any next quest.
        Quest quest = findEntry(id);
        if (quest != null)
        {
            quests.remove(quest);
            finishedQuestIds.add(quest.getId());
            QuestWindow.closeCurrent();
            QuestListener activator = activators.get(quest.getActivator());
            if (activator != null)
            {
                activator.onQuestToggled(false);
                activator.setVisible3(false);
            }
            if (quest.hasNextQuest()) {
                claim(quest.getNextQuest());
            }
        }
    }


    public void finishQuest( String id, boolean IsManual )
    {
        Quest q = findEntry(id);
        if (q != null)
        {
            finishQuest(q, IsManual);
        }
    }

    private void activateQuest( Quest quest ) {
        activateQuest(quest, true);
    }

    /**
     * Within this class isStart is always true, as only the one-argument overload calls it. The
     * start action runs for quests that do not wait for their activator, or for ones already
     * finished.
     */
    private void activateQuest( Quest quest, boolean isStart ) {
        if (!quest.isRunOnActivatorLaunched() || quest.isFinished()) {
            if (isStart) {
                quest.updateStartValues();
            }
            if (quest.getStartAction() != null) {
                QuestListener activator = activators.get(quest.getActivator());
                if (activator != null) {
                    activator.onQuestEvent(quest.getStartAction(), quest.getId());
                }
            }
        }
    }

    /**
     * Returns the first active quest, in claim order, whose activator label matches, or null.
     */
    private Quest findQuestByTarget(String name)
    {
        Quest quest = null;
        for (Quest q : quests)
        {
            if (q.getActivator().equals(name))
            {
                quest = q;
                break;
            }
        }
        return quest;
    }

    @Override
    public boolean checkProgress( String id, int index, int data )
    {
        final Quest quest = findEntry(id);
        // Returns false when the quest is not active, has no conditions, or the index is not below
        // the condition count.
        if (quest != null && quest.getConditions() != null && index < quest.getConditions().size())
        {
            final QuestListener activator = activators.get(quest.getActivator());
            if (activator != null)
            {
                final boolean result = activator.onConditionChecked(quest.getConditions().get(index), data);
                // State is refreshed later on the main thread, so the caller gets the activator's
                // answer before any quest is finished by it.
                ServiceLocator.getGameController().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        updateQuestStates();
                    }
                });
                return result;
            }
        }
        return false;
    }

    private void notifyActivatorFinished( Quest quest ) {
        if (quest.getFinishAction() != null) {
            QuestListener activator = activators.get(quest.getActivator());
            if (activator != null) {
                activator.onQuestEvent(quest.getFinishAction(), quest.getId());
            }
        }
    }

    public void initCollections()
    {
        quests = new ArrayList<Quest>();
        finishedQuestIds = new ArrayList<String>();
        activators = new HashMap<String, QuestListener>();
    }

    public void clearActivators()
    {
        activators.clear();
    }

    public ArrayList<HashMap<String, Object>> getActiveQuestsData() {
        final ArrayList<HashMap<String, Object>> activeQuests = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < quests.size(); i++) {
            if (i < quests.size()) {
                final Quest q = quests.get(i);
                final HashMap<String, Object> info = q.getQuestData();
                activeQuests.add(info);
            }
        }
        return activeQuests;
    }
    @Override
    public void clearEntry(String id) {
        // Only active quests are handled. The id's wording, such as bridge or pharos with upgrade
        // or repair, picks the building and the stage to set.
        if( findEntry(id) == null)
            return;
        if (id.contains("bridge")) {
            int index=-1;
            boolean activate = false;
            try
            {
                if (id.contains("upgrade")) {
                    // the level digit is the third character from the end
                    char level = id.charAt(id.length()-3);
                    index = Integer.parseInt( String.valueOf(level) );
                    if (index == 1) activate = true;
                }
                else if (id.contains("repair")) {
                    activate = true;
                    // A repair id maps to index 1, so the bridge returns to stage 0 and is
                    // deactivated.
                    index = 1;
                }
            }
            catch( Exception ex) {
                ex.printStackTrace();
            }

            Bridge bridge = (Bridge)ServiceLocator.getMapController().getBuildingManager().getBuildingByName("bridge");
            if (bridge != null &&  index != -1) {
                bridge.setStage(index-1);
                if (activate) {
                    bridge.setActivated(false);
                    bridge.setState(2);
                    ServiceLocator.getGameController().updateBridgeState(1);
                }
                bridge.updateSprite();
            }
            return;
        }

        else if (id.contains("pharos")) {
            int index=-1;
            boolean activate = false;
            try
            {
                // Unlike the bridge, a pharos upgrade never sets activate, even at level 1. Only
                // repair and the shaman deal ids do.
                if (id.contains("upgrade")) {
                    char level = id.charAt(id.length()-3);
                    index = Integer.parseInt( String.valueOf(level) );
                }
                else if (id.contains("repair")) {
                    activate = true;
                    index = 1;
                }
                else if (id.contains("shaman_deal_for_pharos")) {
                    activate = true;
                    index = 1;
                }
            }
            catch( Exception ex) {
                ex.printStackTrace();
            }

            // The live building is changed only on island 1. On island 0 the saved data is
            // patched, and on any other island nothing happens.
            if (ServiceLocator.getMapController().getCurrentIslandId() == 1) {
                PharosBuilding pharos = (PharosBuilding)ServiceLocator.getMapController().getBuildingManager().getBuildingByName("pharos");
                if (pharos != null &&  index != -1) {
                    pharos.setStage(index-1);
                    if (activate) {
                        pharos.setActive(false);
                        pharos.setState(2);
                        ServiceLocator.getGameController().updatePharosState(1);
                    }
                    pharos.updateSymbol();
                }
            }
            else if (ServiceLocator.getMapController().getCurrentIslandId() == 0) {
                // the pharos island is not loaded, so its saved data is patched instead
                HashMap<String,Object> islandInfo = ServiceLocator.getGameController().getIslandInfo(1);
                if (islandInfo != null) {
                    ArrayList<HashMap<String,Object>> buildings = (ArrayList<HashMap<String,Object>>)islandInfo.get("buildings");
                    HashMap<String,Object> building = null;
                    for (int i=0; i<buildings.size(); i++) {
                        HashMap<String,Object> b = buildings.get(i);
                        String name = (String)b.get("name");
                        if (name != null && name.equals("pharos")) {
                            building = buildings.get(i);
                            break;
                        }
                    }
                    if (building != null && index != -1) {
                        // An unparsed id leaves index at -1, and the entry is then left
                        // untouched, as in the live branch.
                        building.put("upgradelevel",index-1);
                        if (activate) {
                            building.put("isActivated",false);
                            building.put("state",2);
                        }
                    }
                }
            }
        }
    }
    @Override
    public ArrayList<Quest> getAllEntries() {
        // Returns the live active list, so callers that change it change this manager's state.
        return quests;
    }
    @Override
    public ArrayList<String> getKeys() {
        // Returns the live finished-id list rather than a copy.
        return finishedQuestIds;
    }
    @Override
    public boolean checkMatch(String key, String matchA, String matchB) {
        // The conditions come from a fresh config load, not from the active quest. The match
        // counts only when the quest is claimed as isClaimed defines it.
        Quest q = getEntry(key);
        ArrayList<QuestCondition> conditions = q.getConditions();
        if (isClaimed(key) == false) return false;
        for (QuestCondition cond : conditions)
        {
            String restrictionKey = cond.getRestrictionKey();
            // Both substrings must appear in the same restriction key. Example: key
            // "build_house_3" matches "house" and "build", but not "house" and "tree".
            if (restrictionKey.contains(matchA) && restrictionKey.contains(matchB))
                return true;
        }

        return false;
    }
}
