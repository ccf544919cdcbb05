/*
 * Handles "setTimeCheat" by reading a cheat count from the action. On the OpenGL thread it stores
 * that count in the time source and shows a warning window.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class SetTimecheatActionHandler implements NetworkActionManager.NetworkActionHandler {
    @Override
    public boolean processAction(HashMap<String, Object> action) {
        int counter;
        // The count may arrive as a String or a boxed Integer. An unparsable string, a null or any
        // other type throws, and the method returns false before anything is queued.
        try {
            Object obj = action.get("cheatsCount");
            if( obj instanceof String){
                counter = Integer.parseInt((String)obj);
            } else {
                counter = (int)obj;
            }
        } catch (Exception e) {
          return false;
        }
        // The store and the warning both run later on the GL thread, so the count is not yet set
        // when this returns true.
        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                TimeSource.instance().setCheatsCount(counter);
                WindowUtils.showTimeCheatWarning(counter);
            }
        });
        return true;
    }

    @Override
    public String actionCanProcess() {
        return "setTimeCheat";
    }
}
