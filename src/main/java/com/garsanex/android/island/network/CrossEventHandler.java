/*
 * Tracks a multi-step "cross" event whose steps are the maps in the options' "phases" list. Each
 * step map holds an id, a type ("phase" or "chest"), a state, icon names, an optional reward and
 * an optional pulse flag. mCurrentPhaseIndex is a one-based cursor to the current step. Activation
 * downloads missing icons and runs checkStates to start the first step and place the cursor.
 * updateProgress applies server progress, advances through activateNextPhase, and flags the event
 * as new. stateForPhase, getPhaseIcon and getPhasePulse derive each step's displayed state from
 * the cursor and the stored states.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.CrossEventWindow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class CrossEventHandler extends EventHandler implements EventHandlerInterface {
    public static final String mEventType = "cross";

    public static final String CROSS_EVENT_LOCAL_PATH = "download_content/events/";
    private static final String CROSS_EVENT_UMAGE_URL = "http://cdn.example/images/cross_event_icons/";
    private static final String CROSS_DEFAULT_ICON = "cross_event_default_icon.png";

    /**
     * One-based: 0 before checkStates runs, i while step i is current, and phases.size() + 1 once
     * every step is complete.
     */
    private int mCurrentPhaseIndex = 0;

    /**
     * Values stored under each step's "state" key. WAIT is used for a reported step that has a
     * reward and is not yet done.
     */
    public static final int PHASE_STATE_PENDING = 0;
    public static final int PHASE_STATE_ACTIVE  = 1;
    public static final int PHASE_STATE_DONE    = 2;
    public static final int PHASE_STATE_WAIT    = 3;

    private static final String PHASE_TYPE_PHASE = "phase";
    private static final String PHASE_TYPE_CHEST = "chest";

    public CrossEventHandler(int eventID, HashMap<String, Object> options) {
        super(eventID, options);
    }

    @Override
    public void setStatus(int status) {
        // The cursor is not stored in the options. It is rebuilt from the stored step states each
        // time the event becomes active.
        if(status == Event.EVENT_STATUS_ACTIVE) {
            downloadIcons();
            checkStates();
        }
    }

    /**
     * With the first step pending, the first step becomes active, the cursor becomes 1, and every
     * other step is reset to pending. The cursor then moves to the first active-or-waiting step
     * beyond it. Example: states [done, done, active] with cursor 0 move the cursor to 3.
     */
    private void checkStates(){
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>)mOptions.get("phases");
        // An empty list leaves the cursor where it was.
        if(phases.size()==0)
            return;

        int firstPhaseState = AndroidHelpers.getIntValue(phases.get(0).get("state"));
        if(firstPhaseState == PHASE_STATE_PENDING){
            phases.get(0).put("state", PHASE_STATE_ACTIVE);
            mCurrentPhaseIndex = 1;
            setPhasePulse(String.valueOf(phases.get(0).get("id")), true);
            for (int i = 1; i < phases.size(); i++)
                phases.get(i).put("state", PHASE_STATE_PENDING);
        }

        int beforeCurrentPhaseIndex = mCurrentPhaseIndex;
        int i = 1;
        for (HashMap<String, Object> phase : phases) {
            int phaseState = AndroidHelpers.getIntValue(phase.get("state"));
            if(phaseState == PHASE_STATE_ACTIVE || phaseState == PHASE_STATE_WAIT) {
                if (mCurrentPhaseIndex < i) {
                    mCurrentPhaseIndex = i;
                    break;
                }
            }
            i++;
        }

        // When no later active step moved the cursor and the current step is done, the cursor goes
        // past the end. Example: two steps both done and cursor 0 read step 0, find it done, and
        // set the cursor to 3, which means complete.
        if((mCurrentPhaseIndex == beforeCurrentPhaseIndex) && (AndroidHelpers.getIntValue(phases.get(Math.max(0, mCurrentPhaseIndex-1)).get("state")) == PHASE_STATE_DONE)){
            mCurrentPhaseIndex = phases.size() + 1;
        }
    }

    /**
     * The loop overwrites on every match, so this returns the zero-based index of the last "chest"
     * step. It returns 0 when there is none, the same value as a chest at position 0.
     */
    private int firstChestIndex(){
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>)mOptions.get("phases");
        int chestIndex = 0;
        for(int i = 0; i < phases.size() ; i++){
            HashMap<String,Object> phase = phases.get(i);
            if(((String)phase.get("type")).equals(PHASE_TYPE_CHEST)){
                chestIndex = i;
            }
        }
        return chestIndex;
    }

    /**
     * Returns the zero-based index of the last active chest step, or 0 when none is active.
     */
    private int lastActiveChestIndex(){
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>)mOptions.get("phases");
        int chestIndex = 0;
        for(int i = 0; i < phases.size() ; i++){
            HashMap<String,Object> phase = phases.get(i);
            if(((String)phase.get("type")).equals(PHASE_TYPE_CHEST) && AndroidHelpers.getIntValue(phase.get("state")) == PHASE_STATE_ACTIVE){
                chestIndex = i; // дальше смотрим, нужен последний
            }
        }
        return chestIndex;
    }

    /**
     * Only the keys of the progress map are used; their values are ignored.
     */
    public void updateProgress(HashMap<String, Object> progress) {
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>)mOptions.get("phases");
        boolean currentStepDone = false;
        boolean needUpdate = false;
        for(int i = 0 ; i < phases.size();i++){
            HashMap<String, Object> obj = phases.get(i);
            if(progress.containsKey((String)obj.get("id"))) {
                int oldState = AndroidHelpers.getIntValue(obj.get("state"));
                // A reward step is set to WAIT even when it is reported again, because WAIT is not
                // DONE. Only activateNextPhase later marks it done. A step without a reward goes
                // straight to DONE.
                if(obj.containsKey("reward") && (oldState!=PHASE_STATE_DONE)){
                    obj.put("state", PHASE_STATE_WAIT);
                }
                else
                    obj.put("state", PHASE_STATE_DONE);
                int newState = AndroidHelpers.getIntValue(obj.get("state"));
                if(oldState != newState)
                    needUpdate = true;
            }
        }
        // Reads the current phase at index-1, since the index is one-based; with all phases
        // complete there is no current phase to check.
        currentStepDone = !isPhasesComplete() && AndroidHelpers.getIntValue(phases.get(Math.max(0, this.mCurrentPhaseIndex-1)).get("state")) == PHASE_STATE_DONE;

        // Advances only when the current step is DONE; a current step in WAIT holds the cursor.
        if(currentStepDone)
            activateNextPhase();
        // The event is flagged as new and listeners are notified only when some stored state
        // actually changed.
        if(needUpdate) {
            Event e = ServiceLocator.getEvents().getActiveEventByID(mEventId);
            e.setIsNew(true);
            ServiceLocator.getEvents().notifyEvents();
        }
    }

    /**
     * Uses the cursor-derived state from stateForPhase, not the stored state. A chest that is
     * current and in WAIT matches neither branch, so the loop ends and the default icon is
     * returned; an unknown id also gets the default icon.
     */
    public String getPhaseIcon(String phase){
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>)mOptions.get("phases");
        for(int i = 0; i < phases.size() ; i++){
            HashMap<String,Object> phaseDic = phases.get(i);
            String id = (String)phaseDic.get("id");
            int phaseState = stateForPhase(id);
            String type = (String) phaseDic.get("type");
            if(id.equals(phase)){
                if(type.equals(PHASE_TYPE_CHEST)) {
                    if(phaseState == PHASE_STATE_DONE)
                        return (String) phaseDic.get("icon");
                    else if(phaseState==PHASE_STATE_PENDING || phaseState==PHASE_STATE_ACTIVE)
                        return (String) phaseDic.get("icon_inactive");
                }
                else{
                    if(phaseState==PHASE_STATE_ACTIVE || phaseState==PHASE_STATE_DONE || phaseState==PHASE_STATE_WAIT)
                        return (String) phaseDic.get("icon");
                    else if(phaseState==PHASE_STATE_PENDING)
                        return (String) phaseDic.get("icon_inactive");
                }
            }
        }
        return CROSS_DEFAULT_ICON;
    }

    /**
     * Example with cursor 3: steps 1 and 2 return DONE, step 3 returns its stored state, and step
     * 4 returns PENDING. Once the cursor is past the end, every known step returns DONE.
     */
    public int stateForPhase(String phase){
        int phaseIndex = indexForPhase(phase);
        if (phaseIndex==999)
            return PHASE_STATE_PENDING;
        if(mCurrentPhaseIndex == phaseIndex){
            ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>)mOptions.get("phases");
            return AndroidHelpers.getIntValue(phases.get(Math.max(0, mCurrentPhaseIndex-1)).get("state"));
        }
        else if(mCurrentPhaseIndex > phaseIndex){
            return PHASE_STATE_DONE;
        }
        else {
            return PHASE_STATE_PENDING;
        }
    }

    /**
     * Example: states [done, active, pending] with cursor 2. The first loop sets step 2 to done.
     * The second loop activates step 3. checkStates then moves the cursor to 3.
     */
    public void activateNextPhase(){
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>)mOptions.get("phases");

        int phaseIndex = 1;
        for (HashMap<String, Object> dict : phases) {// закрываю все завернувшие за границы переходы
            int phaseState = AndroidHelpers.getIntValue(dict.get("state"));
            if(phaseState == PHASE_STATE_ACTIVE || phaseState == PHASE_STATE_WAIT) {
                // Only active or waiting steps at or before the cursor are closed; later ones keep
                // their state.
                if (phaseIndex <= mCurrentPhaseIndex) {
                    dict.put("state", PHASE_STATE_DONE);
                    setPhasePulse(String.valueOf(dict.get("id")), false);
                }
            }
            phaseIndex++;
        }

        // Scans from the start and stops at the first step in WAIT (only its pulse is set) or in
        // PENDING (it is activated and pulsed).
        for (HashMap<String, Object> dict : phases){
            int phaseState = AndroidHelpers.getIntValue(dict.get("state"));
            if(phaseState == PHASE_STATE_WAIT){// ждали открытия сундучков а щас придем сюда
                setPhasePulse(String.valueOf(dict.get("id")), true);
                break;
            }
            if(phaseState == PHASE_STATE_PENDING){
                dict.put("state", PHASE_STATE_ACTIVE);
                setPhasePulse(String.valueOf(dict.get("id")), true);
                break;
            }
        }
        // Recomputes the cursor from the new states; without this call the cursor would stay on
        // the step just closed.
        checkStates();
    }

    /**
     * Sets the flag on every step with a matching id; an unknown id changes nothing.
     */
    public void setPhasePulse(String phase, Boolean pulse){
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>)mOptions.get("phases");
        for(int i = 0 ; i < phases.size();i++){
            HashMap<String, Object> phaseDic = phases.get(i);
            String id = (String)phaseDic.get("id");
            if(id.equals(phase)){
                phaseDic.put("pulse", pulse);
            }
        }
    }

    /**
     * Returns false when the id is unknown or no pulse was ever set for that step.
     */
    public Boolean getPhasePulse(String phase){
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>)mOptions.get("phases");
        Boolean pulse = false;
        for(int i = 0 ; i < phases.size();i++){
            HashMap<String, Object> phaseDic = phases.get(i);
            String id = (String)phaseDic.get("id");
            if(id.equals(phase) && phaseDic.get("pulse") != null){
                pulse = AndroidHelpers.getBooleanValue(phaseDic.get("pulse"));
            }
        }
        return pulse;
    }

    @Override
    public void iconAction() {
        Log.e("Cross", String.valueOf(getCurrentPhaseIndex()));
        CrossEventWindow.showWithEventID(mEventId);
    }

    @Override
    public String iconName() {
        return null;
    }

    @Override
    public String type() {
        return null;
    }

    /**
     * Each step's active and inactive icons are saved under download_content/events/<eventId>/. An
     * icon is skipped when it already exists there or when its name resolves outside that folder.
     */
    private void downloadIcons(){
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>)mOptions.get("phases");
        for (HashMap<String, Object> dict : phases){
            String icon = (String)dict.get("icon");
            String iconInactive = (String)dict.get("icon_inactive");
            String folder = CROSS_EVENT_LOCAL_PATH + mEventId + "/";
            if (isInsideFolder(folder, folder + icon) && !BitmapHelpers.iconExistsInFile(CROSS_EVENT_LOCAL_PATH + mEventId + "/" + icon)){
                BitmapHelpers.downloadIcon(CROSS_EVENT_UMAGE_URL + icon, CROSS_EVENT_LOCAL_PATH + mEventId + "/" + icon);
            }

            if (isInsideFolder(folder, folder + iconInactive) && !BitmapHelpers.iconExistsInFile(CROSS_EVENT_LOCAL_PATH + mEventId + "/" + iconInactive)){
                BitmapHelpers.downloadIcon(CROSS_EVENT_UMAGE_URL + iconInactive, CROSS_EVENT_LOCAL_PATH + mEventId + "/" + iconInactive);
            }
        }
    }

    /**
     * Canonical paths resolve "..", so a name such as "../x.png" fails the test. The trailing
     * separator keeps folder "events/12" from matching "events/123/x". An IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public int getCurrentPhaseIndex(){
        return this.mCurrentPhaseIndex;
    }

    /**
     * True once the cursor passes the step count; for example, three steps with cursor 4.
     */
    public boolean isPhasesComplete(){
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>)mOptions.get("phases");
        return this.mCurrentPhaseIndex > phases.size();
    }

    /**
     * Returns a one-based position, or 999 for an unknown id, which stateForPhase treats as
     * pending.
     */
    public int indexForPhase(String phase){
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>)mOptions.get("phases");
        for(int i = 0; i < phases.size() ; i++){
            HashMap<String,Object> phaseDic = phases.get(i);
            String id = (String)phaseDic.get("id");

            if(id.equals(phase)){
                return i+1;
            }
        }
        return 999;
    }

}
