/*
 * Handles the tutorial event: any status change deactivates its event, the icon follows the
 * tutorial step, and refresh requests tutorial achievement info unless the quest window is
 * showing.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.core.ServiceLocator;
import com.garsanex.android.island.dialogs.QuestWindow;

import java.util.HashMap;

public class TutorialEvent extends EventActionBase implements EventHandler {
    public TutorialEvent(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }

    @Override
    public String getName2() {
        return "tutorial";
    }

    @Override
    public void setStatus(int status) {
        GameEvent event = eventManager.getEvent(eventId);
        if (event != null)
            event.setActive(false);

    }

    @Override
    public String getIconPath() {
        int qNum = TutorialManager.getInstance().getCurrentStepId();
        // Steps below 3 use the girl icon, and step 3 and above use the islander.
        return qNum < 3 ? "events/girlTutor.png" : "events/islanderTutor.png";
    }

    @Override
    public void refresh() {

        if (!QuestWindow.isShowing()) {
            // The returned info is not kept; only the call is made.
            ServiceLocator.getAchievementTracker().getAchievementInfo("tutorial");
        }
    }
}
