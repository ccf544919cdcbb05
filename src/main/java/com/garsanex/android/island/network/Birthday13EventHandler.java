/*
 * Handles a birthday event whose only active behaviour is opening a progress window and reporting
 * how many of four event resources the player holds. Status changes are ignored. The constructor
 * turns on the window's buildings and resources buttons by storing the string "false" for both
 * disable flags.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.HolidayProgressWindow3;

import java.util.ArrayList;
import java.util.HashMap;

public class Birthday13EventHandler extends EventHandler implements EventHandlerInterfaceEx{
    public static final String eventType = "birthday13";

    /**
     * Read from the static event table once, when the class is initialized.
     */
    public static HashMap<String, Object> sEventDesc = (HashMap<String, Object>) StaticInfo.events().get("birthday13");
    public String iconName() {
        return "events/event_birthday_basket.png";
    }
    public String type() {return eventType;}

    public Birthday13EventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
        mOptions.put("disableBuildingsButton", "false");
        mOptions.put("disableResourcesButton", "false");
    }

    public void setStatus(int status) {
    }

    public void iconAction() {
        // Guests get no window. The activation time is divided by 1000 before it is passed, while
        // the end time is passed unchanged.
        if(!ServiceLocator.getGameService().isGuestMode())
        {
            HolidayProgressWindow3.show(mManager.event(mEventId).activationTime()/1000,
                    mManager.event(mEventId).timeEnd(), "birthday13", mOptions);
        }
    }
    /**
     * Returns one entry per resource, in fixed order, each with its type, its name and its current
     * count from the profile's resource manager.
     */
    public ArrayList<HashMap<String, Object>> getStatus() {

        ArrayList<HashMap<String, Object>> progress = new ArrayList<>();

        ArrayList<String> res = new ArrayList<>();
        res.add("post_card");
        res.add("birthday_confetti");
        res.add("birthday_hat");
        res.add("birthday_horn");

        ResourceManager resources = ServiceLocator.getProfileState().getResourceManager();

        for (String name : res) {
            HashMap<String, Object> info = new HashMap<>();
            info.put("type","resource");
            info.put("subtype",name);
            info.put("current",resources.resourceCount(name));
            progress.add(info);
        }

        return progress;
    }
}
