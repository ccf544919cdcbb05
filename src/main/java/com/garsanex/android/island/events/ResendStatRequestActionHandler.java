/*
 * Handles resendStatRequest by passing the data's metrics list, or an empty list when the key is
 * absent, to the save manager's sendStatRequest along with s and true.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ResendStatRequestActionHandler implements ActionDispatcher.ActionHandler
    {
        @Override
        public String getActionName() {
            return "resendStatRequest";
        }
        @Override
        public boolean handle(HashMap<String, Object> data) {
            boolean ok = false;
            // Null data returns false and sends nothing.
            if ( data != null )
            {
                ArrayList metrics = new ArrayList();
                if (data.containsKey("metrics")) {
                    // A metrics value that is not an ArrayList fails the cast, is logged and
                    // returns false without sending; a present key with a null value passes null
                    // on.
                    try {
                        metrics = (ArrayList) data.get("metrics");
                    }
                    catch (Exception e) {
                        Log.e("ERROR", "ResendStatRequestActionHandler: can't get metrics");
                        e.printStackTrace();
                        return false;
                    }
                }
                ServiceLocator.getSaveManager().sendStatRequest("s", true, metrics);

                ok = true;
            }
            return ok;
        }
    }
