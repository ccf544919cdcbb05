/*
 * Defines the "waterChest2ndPart" event, which does nothing on status changes. refresh shows
 * WaterChestDialog with localized texts and the seconds left until the event ends. The dialog's
 * button switches island from island index 0, or scrolls the map to a fixed point on index 1.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.dialogs.WaterChestDialog;
import com.garsanex.android.island.services.ServiceLocator;
import org.cocos2d.m.d;

import java.util.HashMap;

public class WaterChestSecondPartEvent extends BaseEvent implements EventHandler {
    public WaterChestSecondPartEvent(int id, HashMap<String, Object> params) {
        super(id, params);
    }

    @Override
    public String getName2() {
        return "waterChest2ndPart";
    }

    /**
     * Every status is ignored, so starting or ending this event registers and clears nothing.
     */
    @Override
    public void setStatus(int status) {

    }


    @Override
    public String ignoreEvent() {
        return "events/event_waterChest.png";
    }

    @Override
    public void refresh() {
        String title = IslandGameController.getLocalizedStringById(R.string.waterchest_window_title);
        String text1 = IslandGameController.getLocalizedStringById(R.string.waterchest_window_text1);
        String text2 = IslandGameController.getLocalizedStringById(R.string.waterchest_window_text2);
        String button = IslandGameController.getLocalizedStringById(R.string.waterchest_window_button1);
        // The time left is the event's end time in seconds minus the current milliseconds
        // converted to seconds. An end 600 seconds away gives 600.
        long endTime = ServiceLocator.getItemRepository().getEventByName("waterChest2ndPart").getEndTime()-System.currentTimeMillis()/1000;
        WaterChestDialog.show(title, text1, text2, button, endTime, new WaterChestDialog.Callback() {
            @Override
            public void onButtonClick() {
                // On any island index other than 0 or 1, the button does nothing.
                if (ServiceLocator.getMapController().getIslandIndex() == 0) {
                    ServiceLocator.getGameController().switchIsland(false);
                } else if (ServiceLocator.getMapController().getIslandIndex() == 1) {
                    IslandScene.getInstance().getMapLayer().scrollTo(position);
                }
            }
        });
    }

    /**
     * This is the scroll target for the button on island index 1. As a static final field it is
     * created once, when the class loads.
     */
    public static final d position = d.c(1100.0f, 110.0f);
}
