/*
 * Tutorial event: its icon shows the girl tutor for steps below 3 and the islander tutor after
 * that. Tapping it launches the tutorial quest activator unless a quest window is already open,
 * and every status change hides the event's timer.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.QuestWindow;

import java.util.HashMap;

public class TutorialEventHandler extends EventHandler implements EventHandlerInterface {

    public static final String eventType = "tutorial";

    public TutorialEventHandler(int eventId, HashMap<String, Object> data) {
        super(eventId, data);
    }

    @Override
    public String iconName() {
        int stepId = TutorialController.sharedController().currentStep();

        return (stepId < 3) ? ("events/girlTutor.png") : ("events/islanderTutor.png");
    }

    @Override
    public void iconAction() {
        if (!QuestWindow.isWindowActive()) {
            ServiceLocator.getQuestService().activatorLaunched("tutorial");
        }
    }

    @Override
    public String type() {
        return eventType;
    }
@Override
    public void setStatus(int status) {
        Event event = mManager.event(mEventId);
        // The event may be missing from the manager, so the timer is hidden only when the lookup
        // succeeds.
        if (event != null) {
            event.setTimerDisplayable(false);
        }
    }
}
