/*
 * Handles the water-chest event's icon. Tapping it opens a window with the event's texts and the
 * seconds left until the active event of this type ends. The window's button switches to island
 * part 1, or, when that part is already shown, scrolls the map to the chest. Status changes are
 * ignored.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WaterChestWindow;

import java.util.HashMap;

import org.cocos2d.types.CGPoint;

public class WaterChestEventHandler extends EventHandler implements EventHandlerInterface
{
    public static final String sEventType = "waterChest2ndPart";

    /**
     * Evaluates to 86400 - 79200 = 7200 seconds, that is, two hours.
     */
    public static final long TIME_WATER_CHEST_EVENT_START = 24 * 60 * 60 - 22 * 60 * 60 ;

    public static final CGPoint WATER_CHEST_POSITION = CGPoint.ccp(1100, 110);

    public WaterChestEventHandler(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
    }

    @Override
    public void iconAction()
    {

        // The remaining time is the active event's end time minus the current epoch time in
        // seconds, so both sides must be epoch seconds.
        WaterChestWindow.show(
                Game.getStringById(R.string.waterchest_window_title),
                Game.getStringById(R.string.waterchest_window_text1),
                Game.getStringById(R.string.waterchest_window_text2),
                Game.getStringById(R.string.waterchest_window_button1),
                ServiceLocator.getEvents().getActiveEventByType(sEventType).timeEnd() - (System.currentTimeMillis() / 1000),
                new WaterChestWindow.WaterChestDelegate() {
                    @Override
                    public void doAction() {
                        // Map index 1 is the part holding the chest. From any other part the
                        // player is first moved there with auto-renew off; only when already on it
                        // does the camera scroll to WATER_CHEST_POSITION.
                        if (ServiceLocator.getMap().getMapIndex() != 1) {
                            ServiceLocator.getGameService().switchIslandPartAutoRenewSecondIslandGl(1, false);
                        } else {
                            MainScene.instance().getMapLayer().scrollToPoint(WATER_CHEST_POSITION);
                        }
                    }
                });
    }

    @Override
    public String iconName()
    {
        return "events/event_waterChest.png";
    }

    @Override
    public String type()
    {
        return sEventType;
    }

    @Override
    public void setStatus(int newStatus)
    {
    }

};
