/*
 * Handles "setTimeCheat" by reading a cheat count and handing off a Runnable that sets it on the
 * game timer and shows the time cheat message.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.dialogs.WindowUtils;

import org.cocos2d.h.c;

import java.util.HashMap;

public class SetTimeCheatAction implements ActionDispatcher.ActionHandler {
    @Override
    public String getActionName() {
        return "setTimeCheat";
    }

    @Override
    public boolean handle(HashMap<String, Object> params){
        boolean result = false;
        do {
            final int cheatsCount;
            try {
                Object value = params.get("cheatsCount");
                // Accepts a numeric String or an Integer, so "5" and 5 both give 5. Unparsable
                // text, another type, or a missing key (unboxing null) breaks out of the one-pass
                // loop and returns false.
                Integer cheats = (value instanceof String) ? Integer.parseInt((String) value) : (Integer) value;
                cheatsCount = cheats;
            } catch (Exception e){
                break;
            }
            c.h().f().a(new Runnable() {
                @Override
                public void run() {
                    GameTimer.getInstance().setCheatsCount(cheatsCount);
                    WindowUtils.showTimeCheatMessage(cheatsCount);
                }
            });

            result = true;
        }while (false);
        return result;
    }
}
