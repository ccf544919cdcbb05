/*
 * Handles "addExp": it reads "value" as either a numeric string or an Integer and, when it is
 * non-zero, queues the profile's applyExp on the OpenGL view's event queue.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class AddExpActionHandler implements NetworkActionManager.NetworkActionHandler {

    public AddExpActionHandler(){
        super();
    }

    @Override
    public boolean processAction(HashMap<String, Object> response) {

        int exp;

        // A parse failure, a null or any other type ends in false through the catch; for example
        // "12" gives 12, while a Long value fails its cast.
        try {

            Object expValue = response.get("value");

            if (expValue instanceof String) {
                exp = Integer.parseInt((String)expValue);

            } else {
                exp = (Integer)expValue;
            }

        } catch (Exception e){
            return false;
        }

        // The value is copied into a final local so the anonymous Runnable can capture it.
        final int fExp = exp;

        if (fExp != 0) {
            // The experience is applied later on the GL thread, so true is returned before the
            // profile changes; a zero value also returns true but queues nothing.
            CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.getProfileState().applyExp(fExp);
                }
            });
        }
        return true;
    }

    @Override
    public String actionCanProcess() {
        return "addExp";
    }
}
