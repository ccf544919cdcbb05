/*
 * Tracks a multi-phase event whose phases live in options["phases"], each with an id, a state,
 * icons and optionally a reward and a pulse flag. Phase states are 0 not reached, 1 active, 3
 * completed with a reward still pending, and 2 done. currentPhase is the 1-based index of the
 * phase in progress, and phases.size() + 1 once all phases are done. applyProgress marks reported
 * phases completed and calls advancePhase when the current phase is done; advancePhase closes
 * earlier phases, activates the next one and recomputes currentPhase through updateCurrentPhase.
 * Icon and state queries derive their answers from currentPhase rather than from each stored
 * state.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.dialogs.CrossEventWindow;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class CrossEvent extends EventActionBase implements EventHandler
{
    public CrossEvent(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }

    /**
     * 0 until updateCurrentPhase first runs; isFinished and getPhaseState both read it.
     */
    private int currentPhase = 0;

    @Override
    public String getName2() {
    return null;
}

    @Override
    public void setStatus(int status) {
        // Only status 0 is handled: icons are fetched, then the current phase is computed from the
        // stored states.
        if (status == 0)
        {
            downloadPhaseIcons();
            updateCurrentPhase();
        }
    }

    /**
     * Moves currentPhase forward to the first phase in state 1 or 3 with a higher index, and sets
     * it past the end when no such phase exists and the current one is done. An empty phase list
     * leaves it unchanged.
     */
    private void updateCurrentPhase()
    {
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>) options.get("phases");

        if(phases.size()==0) return;

        int ph = CommonUtils.toInt(phases.get(0).get("state"));


        // A first phase still at 0 means nothing has started, so phase 1 is activated and every
        // later phase is reset to 0.
        if (ph==0) //none phase is passed
        {
            phases.get(0).put("state", 1);
            currentPhase = 1;

            setPhasePulse(String.valueOf(phases.get(0).get("id")), true);

            for (int k = 1; k < phases.size(); k++)
                phases.get(k).put("state", 0);
        }

        int oldCurrentPhase = currentPhase;
        int i = 1;

        for (HashMap <String, Object> phase:phases)
        {
            int phaseState = CommonUtils.toInt(phase.get("state"));

            // The currentPhase < i test means this loop can only move the phase forward, never
            // back.
            if ((phaseState == 1 || phaseState == 3) && currentPhase < i)
            {
                currentPhase = i;
                break;
            }

            ++i;
        }

        // Example: states [2, 2, 2] with currentPhase 3 find nothing ahead, and phase 3 is in
        // state 2, so currentPhase becomes 4 and isFinished returns true.
        if (currentPhase == oldCurrentPhase && CommonUtils.toInt(phases.get(Math.max(0, currentPhase - 1)).get("state")) == 2)
        {
            currentPhase = phases.size() + 1;
        }
    }

    /**
     * The progress map is keyed by phase id; its values are not read. Example: with phases A (with
     * reward) and B and currentPhase 1, reporting A sets it to 3, does not advance, and marks the
     * event as new.
     */
    public void applyProgress(HashMap<String, Object> progress)
    {
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>) options.get("phases");

        boolean hasChanges = false;

        for (int i = 0; i < phases.size(); i++)
        {
            HashMap <String, Object> phase = phases.get(i);

            if (progress.containsKey((String) phase.get("id")))
            {
                int phaseOldState = CommonUtils.toInt(phase.get("state"));
                // A phase with a reward goes to 3 and stays there until its reward is taken in the
                // window. A phase without a reward goes straight to 2.
                if (phase.containsKey("reward") && phaseOldState != 2)
                {
                    phase.put("state", 3);
                }
                else
                {
                    phase.put("state", 2);
                }

                if(phaseOldState != CommonUtils.toInt(phase.get("state"))) hasChanges = true;
            }
        }

        // get(currentPhase - 1) is the 0-based entry of the current 1-based phase. Once the
        // event is finished nothing is advanced.
        boolean curentPhaseIsAccomplished = currentPhase <= phases.size() && CommonUtils.toInt(phases.get(Math.max(0, currentPhase - 1)).get("state")) == 2;
        if (curentPhaseIsAccomplished)
        {
            advancePhase();
        }

        if(hasChanges)
        {
            ServiceLocator.getItemRepository().getEvent(eventId).setNew(true);
            ServiceLocator.getItemRepository().updateEvents();
        }
    }

    /**
     * Only the first phase with a matching id is examined; an unknown id, or a state outside the
     * cases below, falls through to the default icon.
     */
    public String getPhaseIcon(String phaseId)
    {
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>) options.get("phases");

        for (int i = 0; i < phases.size(); i++)
        {
            HashMap <String, Object> phase = phases.get(i);
            String phId = (String) phase.get("id");
            int state = getPhaseState(phId);
            String type = (String) phase.get("type");


            if(phId.equals(phaseId))
            {
                // Ordinary phases show the active icon from state 1 on, while chest phases show it
                // only once they are done (state 2).
                if(!type.equals("chest"))
                {
                    if(state == 1 || state == 2 || state == 3)
                    {
                        return (String) phase.get("icon");
                    }
                    if(state == 0)
                    {
                        return (String) phase.get("icon_inactive");
                    }
                }
                else
                {

                    if(state == 2)
                    {
                        return (String) phase.get("icon");
                    }
                    if(state == 0 || state == 1)
                    {
                        return (String) phase.get("icon_inactive");
                    }

                }
            }
        }


        return "cross_event_default_icon.png";
    }

    /**
     * Only the current phase reports its stored state; earlier phases report 2 and later ones 0.
     * Example: with currentPhase 2, phase 1 gives 2, phase 2 its stored value and phase 3 gives 0.
     * Once finished, every phase reports 2.
     */
    public int getPhaseState(String phaseId)
    {
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>) options.get("phases");

        int phaseIndex = getPhaseIndex(phaseId);

        // 999 is the not-found value of getPhaseIndex, and such ids report 0.
        if(phaseIndex == 999)
            return 0;

        if(currentPhase == phaseIndex)
        {
            return CommonUtils.toInt(phases.get(Math.max(0, currentPhase - 1)).get("state"));
        }
        else if (currentPhase > phaseIndex)
        {
            return 2;
        }else
        {
            return 0;
        }

    }

    /**
     * Closes every phase up to the current one that is still in state 1 or 3, including pending
     * rewards. It then picks a phase in list order to pulse: the first in state 3, or else the
     * first in state 0, which is activated. Example: states [2, 2, 0] with currentPhase 2 turn
     * phase 3 to 1, and updateCurrentPhase moves currentPhase to 3.
     */
    public void advancePhase()
    {
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>) options.get("phases");
        int i = 1;
        for (HashMap <String, Object> phase:phases)
        {
            int phaseState = CommonUtils.toInt(phase.get("state"));

            if ((phaseState == 1 || phaseState == 3) && i <= currentPhase)
            {
                phase.put("state", 2);

                setPhasePulse(String.valueOf(phase.get("id")), false);
            }

            ++i;
        }

        for (HashMap <String, Object> phase:phases)
        {
            int phaseState = CommonUtils.toInt(phase.get("state"));

            if (phaseState == 3)
            {
                setPhasePulse(String.valueOf(phase.get("id")), true);
                break;
            }

            if(phaseState == 0)
            {
                phase.put("state", 1);
                setPhasePulse(String.valueOf(phase.get("id")), true);
                break;
            }
        }

        updateCurrentPhase();
    }

    /**
     * Sets the flag on every phase with the given id.
     */
    public void setPhasePulse(String phaseId, Boolean pulse)
    {
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>) options.get("phases");
        for (int i = 0; i < phases.size(); i++)
        {
            HashMap <String, Object> phase = phases.get(i);
            if(((String) phase.get("id")).equals(phaseId))
                phase.put("pulse", pulse);
        }
    }

    /**
     * When several phases share an id, the last one that has a pulse value decides; no value gives
     * false.
     */
    public Boolean isPhasePulsing(String phaseId)
    {
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>) options.get("phases");

        Boolean pulse = false;

        for (int i = 0; i < phases.size(); i++)
        {
            HashMap <String, Object> phase = phases.get(i);

            if(((String) phase.get("id")).equals(phaseId) && phase.get("pulse") != null)
            {
                pulse = CommonUtils.toBoolean(phase.get("pulse"));
            }
        }

        return pulse;
    }

    @Override
    public String ignoreEvent(){
        return null;
    }



    @Override
    public void refresh() {
        Log.e("Cross", String.valueOf(getCurrentPhase()));
        CrossEventWindow.showEvent(eventId);
    }


    /**
     * Each phase's active and inactive icons are fetched into a per-event folder, skipping files
     * that already exist and names rejected by isInsideFolder.
     */
    private void downloadPhaseIcons()
    {
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>) options.get("phases");
        for (HashMap <String, Object> phase:phases)
        {
            String icon = (String) phase.get("icon");
            String icon_inactive = (String) phase.get("icon_inactive");
            String folder = "download_content/events/" + eventId;

            if(isInsideFolder(folder, icon) && !ResourceHelper.internalFileExists("download_content/events/" + eventId + "/" + icon))
                ResourceHelper.downloadFile("http://content.example/images/cross_event_icons/" + icon, "download_content/events/" + eventId + "/" + icon);
            if(isInsideFolder(folder, icon_inactive) && !ResourceHelper.internalFileExists("download_content/events/" + eventId + "/" + icon_inactive))
                ResourceHelper.downloadFile("http://content.example/images/cross_event_icons/" + icon_inactive, "download_content/events/" + eventId + "/" + icon_inactive);
        }

    }

    /**
     * Compares canonical paths, so a name such as "../a.png" resolves outside the folder and is
     * refused, as is a null name. An IOException also returns false.
     */
    private static boolean isInsideFolder(String folder, String name)
    {
        if (name == null)
            return false;
        try
        {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder, name).getCanonicalPath();
            // The trailing separator requires the target to lie strictly below the folder; a name
            // resolving to the folder itself fails.
            return target.startsWith(base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public int getCurrentPhase()
    {
        return currentPhase;
    }

    public boolean isFinished()
    {
        ArrayList<HashMap<String,Object>> phases = (ArrayList<HashMap<String,Object>>)options.get("phases");

        // True once updateCurrentPhase has set currentPhase to phases.size() + 1. An empty list
        // never reports finished, since currentPhase stays 0.
        return currentPhase > phases.size();
    }

    /**
     * Returns the 1-based position of the first phase with this id, or 999 when none matches.
     */
    public int getPhaseIndex(String phaseId)
    {
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>) options.get("phases");
        
        for (int i = 0; i < phases.size(); i++)
        {
            HashMap <String, Object> phase = phases.get(i);
            if(((String) phase.get("id")).equals(phaseId))
            {
                return i+1;
            }
        }

        return 999;


    }


}
