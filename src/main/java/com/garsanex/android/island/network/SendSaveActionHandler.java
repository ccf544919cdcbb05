/*
 * Handles "sendFullSave" by passing the game service's full profile dictionary to the social
 * service's uploadFullSave. A meta map of the player's exp, level, money1 and money2 goes with it,
 * the same four values the binary save upload puts in its meta string. It always returns true.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class SendSaveActionHandler implements NetworkActionManager.NetworkActionHandler {
    @Override
    public boolean processAction(HashMap<String, Object> action) {
        HashMap<String, Object> meta = new HashMap<String, Object>();
        meta.put("exp", ServiceLocator.getProfileState().getExp());
        meta.put("level", ServiceLocator.getProfileState().getLevel());
        meta.put("money1", ServiceLocator.getProfileState().getMoney1());
        meta.put("money2", ServiceLocator.getProfileState().getMoney2());

        ServiceLocator.getSocial().uploadFullSave(ServiceLocator.getGameService().dictionaryForProfile(), meta);
        return true;
    }

    public String actionCanProcess() {
        return "sendFullSave";
    }
}
