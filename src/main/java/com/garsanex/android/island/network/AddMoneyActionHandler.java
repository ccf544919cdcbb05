/*
 * Handles "addMoney": it takes the moneyType/value pair or, failing that, the bonusType/bonusValue
 * pair, and queues on the OpenGL view's event queue a task that adds the amount to one of two
 * currencies and saves the game.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class AddMoneyActionHandler implements NetworkActionManager.NetworkActionHandler {

    public AddMoneyActionHandler() {
        super();
    }

    @Override
    public boolean processAction(HashMap<String, Object> response) {

        int type;
        long count;

        // The first pair wins when both are present; a pair with only one of its keys counts as
        // absent, and with neither pair complete the handler returns false.
        if (response.containsKey("moneyType") && response.containsKey("value")) {
            type = AndroidHelpers.getIntValue(response.get("moneyType"));
            count = AndroidHelpers.getLongValue(response.get("value"));
        } else if (response.containsKey("bonusType") && response.containsKey("bonusValue")) {
            type = AndroidHelpers.getIntValue(response.get("bonusType"));
            count = AndroidHelpers.getLongValue(response.get("bonusValue"));
        } else {
            return false;
        }

        // Final copies let the anonymous Runnable capture the type and amount.
        final int fType = type;
        final long fCount = count;

        // True is returned as soon as the task is queued, before any money changes.
        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                // Type 1 goes to applyMoney1 and type 2 to applyMoney2, each followed by a save;
                // any other type, such as 3, changes nothing and does not save.
                switch (fType) {
                    case 1:
                        ServiceLocator.getProfileState().applyMoney1(fCount);
                        ServiceLocator.getGameService().saveGame();
                        break;
                    case 2:
                        ServiceLocator.getProfileState().applyMoney2(fCount);
                        ServiceLocator.getGameService().saveGame();
                        break;
                }
            }
        });

        return true;
    }

    @Override
    public String actionCanProcess() {
        return "addMoney";
    }
}
