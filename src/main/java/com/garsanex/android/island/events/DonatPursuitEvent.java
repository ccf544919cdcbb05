/*
 * Runs a purchase-chase event in which pack purchases are recorded as ids in options["bought"],
 * and a warehouse resource is counted against chest costs. The resource is "dinosaur_egg" unless
 * options["resource"] names another. setStatus(0) listens for pack purchases. Status 1 or 2 passes
 * the status to an optional linked event, unregisters the listener, grants each affordable chest
 * not yet bought, and clears the resource. The sixth recorded purchase sets status 1 on the events
 * of type "donatPursuit" and "purchaseGifts".
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.dialogs.DonatPursuitDialog;
import com.garsanex.android.island.dialogs.WarehouseDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class DonatPursuitEvent extends EventActionBase implements ConditionalEventHandler
{
    /**
     * Static, so it is shared by all instances; recordPurchase compares for equality, so only the
     * purchase that makes the count exactly 6 triggers completion.
     */
    private static int requiredPurchases = 6;
    private EventListener purchaseListener;
    private String resourceName;

    public DonatPursuitEvent(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
        resourceName = "dinosaur_egg";
        if (options.containsKey("resource"))
            resourceName = (String)options.get("resource");
    }

    @Override
    public String getName2()
    {
        return "donatPursuit";
    }

    @Override
    public void setStatus(int status)
    {
        if (status == 0)
        {
            purchaseListener = new EventListener("NotifyDonatPursuitPackBought") {
                @Override
                public void onEvent(Object sender, Object param) {
                    onPackBought(param);
                }
            };

            EventBus.getInstance().addListener(purchaseListener);
        }
        else if (status == 1 || status == 2)
        {
            // The event named by "closeEventId" receives the same end status as this one.
            if (options.containsKey("closeEventId"))
            {
                int closeEventId = CommonUtils.toInt(options.get("closeEventId"));
                GameEvent closeEvent = ServiceLocator.getItemRepository().getEvent(closeEventId);
                if (closeEvent != null)
                    closeEvent.setStatus(status);
            }

            EventBus.getInstance().removeListener(purchaseListener);

            // Rewards are granted before the resource is cleared, because grantChestRewards reads
            // the count that clearResource removes.
            grantChestRewards();

            ServiceLocator.getUserProfile().getWarehouse().clearResource(resourceName);
        }
    }

    private void grantChestRewards()
    {
        long currCount = ServiceLocator.getUserProfile().getWarehouse().getCount(resourceName);

        ArrayList<HashMap<String, Object>> chests;

        chests = (ArrayList<HashMap<String,Object>>)options.get("chests");
        if (chests == null)
            return;

        ArrayList<Integer> bought = (ArrayList<Integer>)options.get("bought");
        boolean messageShown = false;

        for (HashMap<String,Object> curr : chests)
        {
            int requiredCount = CommonUtils.toInt(curr.get("cost"));
            int id = CommonUtils.toInt(curr.get("id"));


            // Example: with 12 of the resource and chests costing 5, 10 and 20, the first two
            // qualify unless their ids are already in "bought".
            if (currCount >= requiredCount)
            {
                if (bought == null || !bought.contains(id))
                {
                    ArrayList<HashMap<String,Object>> rewards = (ArrayList<HashMap<String,Object>>)curr.get("resources");
                    for (HashMap<String, Object> reward : rewards)
                        ServiceLocator.getUserProfile().applyReward(reward);

                    messageShown = true;
                }
            }
        }

        // A single message is shown however many chests were granted; its button opens the
        // warehouse.
        if (messageShown)
        {
            MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                    options.containsKey("chest_applied_alert") ? (String)options.get("chest_applied_alert") : IslandGameController.getLocalizedStringById(R.string.donat_chest_default_alert),
                    IslandGameController.getLocalizedStringById(R.string.toWarehouse),
                    new MessageDialog.Callback() {
                        @Override
                        public void onClick() {
                            WarehouseDialog.show(0);
                        }
                    }
                    , null, null, null);
        }
    }

    @Override
    public String ignoreEvent()
    {
        return "events/event_chestpursuit.png";
    }

    @Override
    public void refresh()
    {
        // The dialog gets the remaining time, computed as the event's end time minus the current
        // game time.
        DonatPursuitDialog.open((long) (eventManager.getEventInfo(eventId).getEndTime()-GameTimer.getCurrentTime()), options);
    }

    public void onPackBought(Object param)
    {
        int packId = CommonUtils.toInt(((HashMap<String, Object>)param).get("id"));
        recordPurchase(packId);
    }

    /**
     * Duplicate pack ids are appended again and count toward the total, since the list is not
     * deduplicated.
     */
    private void recordPurchase(int packId)
    {
        ArrayList<Integer> packList = (ArrayList<Integer>)options.get("bought");
        if (packList == null)
            packList = new ArrayList<Integer>();

        packList.add(packId);
        // Writing the list back is what stores a newly created list in options.
        options.put("bought", packList);

        EventBus.getInstance().notifyListeners("ActionUpdateDonatPursuitWindow", null, options);

        if (packList.size() == requiredPurchases)
        {
            // These events are looked up by type, not by this instance's id, before the event list
            // is refreshed.
            GameEvent donatPursuitEvent = eventManager.getEventByType("donatPursuit");
            if (donatPursuitEvent != null)
                donatPursuitEvent.setStatus(1);
            GameEvent purchaseEvent = eventManager.getEventByType("purchaseGifts");
            if (purchaseEvent != null)
                purchaseEvent.setStatus(1);

            eventManager.updateEvents();
        }
    }

    /**
     * Returns a one-element list holding a map of the current resource count and the bought ids;
     * the bought entry is null before any purchase.
     */
    @Override
    public Object getConditions()
    {
        ArrayList<Object> conditions = new ArrayList<Object>();

        HashMap<String, Object> result = new HashMap<String, Object>();
        long count = ServiceLocator.getUserProfile().getWarehouse().getCount(resourceName);

        result.put(resourceName, count);
        result.put("chestsBought", (ArrayList<Integer>)options.get("bought"));

        conditions.add(result);
        return conditions;
    }
}
