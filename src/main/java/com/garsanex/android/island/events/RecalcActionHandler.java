/*
 * Handles the recalc action using the data's items list: it hides the game controller's menu when
 * the list contains staff and shows it when it contains energy, and when both are present the hide
 * runs first and the show last.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class RecalcActionHandler implements ActionDispatcher.ActionHandler
    {
        @Override
        public String getActionName() {
            return "recalc";
        }
        @Override
        public boolean handle(HashMap<String, Object> data) {
            // Stays true on every path, including null data and a missing items list.
            boolean ok = true;
            if (data != null)
            {
                ArrayList<String> items = (ArrayList<String>)(data.get("items"));

                if (items != null)
                {
                    GameController ic = ServiceLocator.getGameController();
                    if ( items.contains("staff") ){
                        ic.hideMenu();
                    }
                    if ( items.contains("energy") ){
                        ic.showMenu();
                    }
                }
            }

            return ok;
        }
    }
