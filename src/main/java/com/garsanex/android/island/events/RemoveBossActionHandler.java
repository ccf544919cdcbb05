/*
 * Handles removeBoss by removing the named boss through the boss manager when it exists, then
 * setting the given event to status 2 and refreshing the events; the two steps run independently
 * of each other.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.boss.BossBattle;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class RemoveBossActionHandler implements ActionDispatcher.ActionHandler {
        @Override
        public String getActionName() {
            return "removeBoss";
        }
        @Override
        public boolean handle(HashMap<String, Object> data)
        {
            // Stays false on every path, including when both steps ran.
            boolean ok = false;
            String bossName;
            int eventId;

            // bossId goes through String.valueOf, so a missing key searches for the string null;
            // data itself must not be null.
            bossName = String.valueOf(data.get("bossId"));
            eventId = CommonUtils.toInt(data.get("eventId"));

            BossBattle boss = ServiceLocator.getUserProfile().getBossManager().findBoss(bossName);

            if (boss != null) {
                ServiceLocator.getUserProfile().getBossManager().removeBoss(boss, true);
            }
            Event event = ServiceLocator.getItemRepository().findEvent(eventId);
            if (event != null) {
                event.setStatus(2);
                ServiceLocator.getItemRepository().refreshEvents();
            }

            return ok;
        }
    }
