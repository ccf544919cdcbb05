/*
 * Handles resetTimeCheat by resetting timer cheats, the person controller's groups and last add
 * times, the counter service and the analytics tracker, and by toggling mute; it returns true.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class ResetTimeCheatActionHandler implements ActionDispatcher.ActionHandler
    {
        @Override
        public String getActionName() {
            return "resetTimeCheat";
        }
        @Override
        public boolean handle(HashMap<String, Object> data) {
            boolean ok = false;
            GameTimer.getInstance().resetCheats();

            PersonController personController = ServiceLocator.getMapController().getPersonController();
            personController.resetAllGroups();

            personController.resetLastAddTimes();

            ServiceLocator.getCounter().resetAll();

            ServiceLocator.getGameController().toggleMute();

            ServiceLocator.getAnalyticsTracker().reset();

            // Groups are reset a second time here, after the counter, mute and analytics steps.
            ServiceLocator.getMapController().getPersonController().resetAllGroups();

            ok = true;
            return ok;

        }
    }
