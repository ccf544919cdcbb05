/*
 * Runs a pursuit event in which a named resource, dinosaur_egg unless the options name another, is
 * collected toward chests, and bought chest packs are tracked in the options' "bought" list. On
 * activation, setStatus subscribes to pack-purchase notifications. Each purchase records the pack
 * id, refreshes the window and, on the sixth purchase, completes this event and any active
 * purchaseGifts event. When the event ends, it closes a linked event if one is configured, grants
 * every affordable unbought chest and then resets the resource count. getStatus reports the
 * resource count together with the bought ids.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.DonatPursuitWindow;
import com.garsanex.android.island.ui.WarehouseWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DonatPursuitEventHandler extends EventHandler implements EventHandlerInterfaceEx {
    public static final String sEventType = "donatPursuit";
    /**
     * Options key holding the id of another active event that is given this event's terminal
     * status.
     */
    private static final String EVENT_ID_KEY_TO_CLOSE = "closeEventId";
    private static int MAX_PACK_COUNT = 6;

    private String mResourceName;
    private NotificationObserver chestPursuitPackObserver;

    public DonatPursuitEventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
        if (options.containsKey("resource"))
            mResourceName = (String) options.get("resource");
        else
            mResourceName = "dinosaur_egg";
    }

    public void setStatus(int status) {
        if (status == Event.EVENT_STATUS_ACTIVE) {
            chestPursuitPackObserver = new NotificationObserver("NotifyDonatPursuitPackBought") {
                @Override
                public void onMessage(Object sender, Object params) {
                    onPursuitPackBought(params);
                }
            };
            NotificationCenter.defaultCenter().addObserver(chestPursuitPackObserver);
        } else if (status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
            // The linked event receives the same status value, so expiring this event also expires
            // it.
            if (mOptions.containsKey(EVENT_ID_KEY_TO_CLOSE)) {
                int idToClose = AndroidHelpers.getIntValue(mOptions.get(EVENT_ID_KEY_TO_CLOSE));
                Event event = ServiceLocator.getEvents().getActiveEventByID(idToClose);
                if (event != null) {
                    event.setStatus(status);
                }
            }
            NotificationCenter.defaultCenter().removeObserver(chestPursuitPackObserver);
            // Chests are granted before the reset, because applyAvailableChests reads the current
            // resource count.
            applyAvailableChests();
            ServiceLocator.getProfileState().getResourceManager().resetResourceCount(mResourceName);
        }
    }

    /**
     * Grants the items of every chest whose cost is at or below the current count and whose id is
     * not in "bought". Costs are not deducted, so a count of 30 with chests costing 10 and 25
     * grants both.
     */
    private void applyAvailableChests()
    {
        long curResourcesCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(mResourceName);
        ArrayList<HashMap<String, Object>> chests = (ArrayList<HashMap<String, Object>>) mOptions.get("chests");
        if (chests == null)
            return;
        ArrayList bought = (ArrayList) mOptions.get("bought");
        boolean showMessage = false;
        for (Iterator iterator = chests.iterator(); iterator.hasNext();)
        {
            HashMap<String, Object> pursuitPack = (HashMap) iterator.next();
            int requiredResourcesCount = AndroidHelpers.getIntValue(pursuitPack.get("cost"));
            int packId = AndroidHelpers.getIntValue(pursuitPack.get("id"));
            if ((curResourcesCount >= requiredResourcesCount) && ((bought == null) || (!bought.contains(Integer.valueOf(packId))))) {
                ArrayList<HashMap<String, Object>> commonItems = (ArrayList) pursuitPack.get("resources");
                for (HashMap<String, Object> item : commonItems)
                {
                    ServiceLocator.getProfileState().applyCommonItem(item);
                }
                showMessage = true;
            }
        }
        // One alert covers all granted chests, using the configured text or the default string;
        // its button opens the warehouse.
        if (showMessage) {
            String alertValue = mOptions.containsKey("chest_applied_alert") ? (String)mOptions.get("chest_applied_alert") : Game.getStringById(R.string.donat_chest_default_alert);
            AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), alertValue, Game.getStringById(R.string.toWarehouse), new AlertLayer.OnClickListener() {
                public void onClick() {
                    WarehouseWindow.show(Integer.valueOf(0));
                }
            }, null, null, null);
        }
    }

    public void iconAction() {
        // Remaining time is the event's end time minus the current time.
        long timeLeft = (long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic());
        DonatPursuitWindow.show(timeLeft, mOptions);
    }

    public void onPursuitPackBought(Object pursuitPackObj) {
        HashMap<String, Object> chestPursuitPack = (HashMap) pursuitPackObj;
        removePack(AndroidHelpers.getIntValue(chestPursuitPack.get("id")));
    }

    /**
     * Creates the bought list on the first purchase and stores it in the options, so later calls
     * and getStatus see the same list.
     */
    private void removePack(int packId)
    {
        ArrayList bought = (ArrayList) mOptions.get("bought");
        if (bought == null) {
            bought = new ArrayList();
        }
        bought.add(Integer.valueOf(packId));
        mOptions.put("bought", bought);

        // Posts the updated options so an open pursuit window can refresh.
        NotificationCenter.defaultCenter().postNotification("ActionUpdateDonatPursuitWindow", null, mOptions);

        // The test is for equality with six, so it fires only on the purchase that brings the
        // count to six.
        if (bought.size() == MAX_PACK_COUNT) {
            Event donatPursuitEvent = mManager.getActiveEventByType(DonatPursuitEventHandler.sEventType);
            if (donatPursuitEvent != null) {
                donatPursuitEvent.setStatus(Event.EVENT_STATUS_COMPLETED);
            }
            Event purchaseGiftsEvent = mManager.getActiveEventByType("purchaseGifts");
            if (purchaseGiftsEvent != null) {
                purchaseGiftsEvent.setStatus(Event.EVENT_STATUS_COMPLETED);
            }
            // Managers are notified only after both status changes have been made.
            mManager.notifyEvents();
        }
    }

    /**
     * Returns a one-element list holding a map of the resource name to its count, plus the bought
     * chest ids, which are null before any purchase.
     */
    public Object getStatus() {
        ArrayList result = new ArrayList();
        HashMap resourceInfo = new HashMap();
        resourceInfo.put(mResourceName, ServiceLocator.getProfileState().getResourceManager().resourceCount(mResourceName));
        resourceInfo.put("chestsBought", (ArrayList) mOptions.get("bought"));
        result.add(resourceInfo);
        return result;
    }

    public String iconName() {
        return "events/event_chestpursuit.png";
    }

    public String type() {
        return sEventType;
    }
}
