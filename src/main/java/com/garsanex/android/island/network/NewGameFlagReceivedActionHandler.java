/*
 * Handles the "newGameFlagReceived" network action by setting the game service's wait-for-new-game
 * flag to the opposite of the payload's "received" value.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class NewGameFlagReceivedActionHandler implements NetworkActionManager.NetworkActionHandler
{
    public boolean processAction(HashMap<String, Object> data)
    {
        boolean received = AndroidHelpers.getBooleanValue(data.get("received"));
        // Inverted on purpose: a true "received" means waiting is over, so false is stored.
        ServiceLocator.getGameService().setWaitNewGameFlag(!received);
        return true;
    }

	public String actionCanProcess() {
		return "newGameFlagReceived";
	}
}
