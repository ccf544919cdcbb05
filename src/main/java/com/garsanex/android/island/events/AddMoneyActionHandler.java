/*
 * Handles the "addMoney" action by taking the currency type and amount from either the
 * "moneyType"/"value" pair or the "bonusType"/"bonusValue" pair. It then queues a runnable that
 * credits the matching balance and notifies the game controller.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class AddMoneyActionHandler implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "addMoney";
    }

    @Override
    public boolean handle(HashMap<String, Object> action) {
        int type;
        long value;

        // The "moneyType"/"value" pair wins when both pairs are present; if neither pair is
        // complete, the action is rejected.
        if (action.containsKey("moneyType") && action.containsKey("value")) {
            type = CommonUtils.toInt(action.get("moneyType"));
            value = CommonUtils.toLong(action.get("value"));
        } else if (action.containsKey("bonusType") && action.containsKey("bonusValue")) {
            type = CommonUtils.toInt(action.get("bonusType"));
            value = CommonUtils.toLong(action.get("bonusValue"));
        } else {
            return false;
        }
        
        // Copied into finals so the anonymous runnable can capture them.
        final int fType = type;
        final long fValue = value;
        
        org.cocos2d.h.c.h().f().a(new Runnable() {
           @Override
           public void run() {
              // Type 1 credits regular money and type 2 credits premium money. Any other type does
              // nothing inside the runnable, although handle has already returned true.
              switch(fType) {
                  case 1:
                      ServiceLocator.getUserProfile().addMoney(fValue);
                      ServiceLocator.getGameController().onMoneyChanged();
                      break;
                  case 2:
                      ServiceLocator.getUserProfile().addPremiumMoney(fValue);
                      ServiceLocator.getGameController().onMoneyChanged();
                      break;
              }
           }
        });

        return true;
    }
}
