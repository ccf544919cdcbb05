/*
 * Handles "setCounter" by setting or adding to a named achievement counter.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.AchievementManager;

import java.util.HashMap;

public class SetCounterAction implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "setCounter";
    }

    /**
     * Needs both counter and value, otherwise returns false. The type defaults to "set" and "add"
     * increases instead. Any other type changes nothing yet still returns true. The
     * do-while(false) body runs exactly once.
     */
    @Override
    public boolean handle(HashMap<String, Object> params){
        boolean result = false;
        do {
            if (params.containsKey("counter") && params.containsKey("value")) {
                String type = params.containsKey("type") ? (String) params.get("type") : "set";
                String counter = (String) params.get("counter");
                long value = CommonUtils.toLong(params.get("value"));

                if (type.equals("set")) AchievementManager.getInstance().setCounter(value, counter);
                else if (type.equals("add")) AchievementManager.getInstance().increaseCounter(value, counter);
                result = true;
            }
        }while (false);
        return result;
    }
}
