/*
 * Handles "sendFullSave" by gathering experience, level and both money values from the user
 * profile into a meta map. It passes that map, with the game controller's settings, to the social
 * service's sendFullSave. Parameters are ignored and the result is always true.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class SendFullSaveAction implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "sendFullSave";
    }

    @Override
    public boolean handle(HashMap<String, Object> params) {
        HashMap<String, Object> meta = new HashMap<String, Object>();
        meta.put("exp", ServiceLocator.getUserProfile().getExp());
        meta.put("level", ServiceLocator.getUserProfile().getLevel());
        meta.put("money1", ServiceLocator.getUserProfile().getMoney1());
        meta.put("money2", ServiceLocator.getUserProfile().getMoney2());


        ServiceLocator.getSocialService().sendFullSave(ServiceLocator.getGameController().getSettings(), meta);
        return true;
    }
}
