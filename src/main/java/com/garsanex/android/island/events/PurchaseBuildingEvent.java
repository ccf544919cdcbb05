/*
 * Offers one configured building. refresh shows an offer window whose buy button comes back here
 * through onClick. The purchase then opens a resource dialog, builds directly, or shows the
 * building's info when building fails. While the event is active it listens on the bus for
 * building purchases, and when the bought building's id equals the configured one it bumps the
 * offer counter and stops the event.
 */
package com.garsanex.android.island.events;

import android.view.View;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.PurchaseBuildingEventWindow;
import com.garsanex.android.island.dialogs.ResourcesInfoDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class PurchaseBuildingEvent extends EventActionBase implements View.OnClickListener, EventHandler {

    private EventListener buyListener;

    /**
     * Removes the bus listener when the object is finalized, in addition to the removal done for
     * status 1 or 2.
     */
    @Override
    protected void finalize() throws Throwable {
        EventBus.getInstance().removeListener(this.buyListener);
        super.finalize();
    }

    public PurchaseBuildingEvent(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
    }

    @Override
    public String getName2() {
        return "purchaseBuilding";
    }

    @Override
    public void setStatus(int status) {
        // Status 0 subscribes; 1 or 2 unsubscribe; other values do nothing.
        if (status == 0){
            buyListener = new EventListener("ActionBuildingBuy") {
                @Override
                public void onEvent(Object sender, Object data) {
                    onPurchaseNotified(data);
                }
            };
            EventBus.getInstance().addListener(buyListener);
        }
        else if (status == 1 || status == 2){
            EventBus.getInstance().removeListener(buyListener);
        }
    }

    @Override
    public String ignoreEvent() {
        return "events/event_buildings_back.png";
    }

    @Override
    public void refresh()
    {
        // This object handles the main button, and the second listener shows the ignore warning.
        PurchaseBuildingEventWindow.show((String)options.get("title"),
                (String)options.get("text"), (String)options.get("building"), this,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        showIgnoreWarning();
                    }
                });
    }

    public void purchase()
    {
        buildOrUnlock();
    }

    private void buildOrUnlock()
    {
        String buildingName = (String)options.get("building");
        if (buildingName != null)
        {
            HashMap<String, Object> params = ServiceLocator.getKeyValueStore().getBuildingInfo(buildingName);

            // A non-empty "resources" map sends the player to the resources dialog. Otherwise a
            // direct build is tried, and when it fails the info window is shown.
            if ((params.get("resources") != null) && (((HashMap<String, Integer>)params.get("resources")).size() > 0))
            {
                ResourcesInfoDialog.show(buildingName);
            }
            else if (!BuildingHelper.tryBuild(buildingName)) {
                BuildingInfoWindow.showInfo(buildingName);
            }
        }
    }

    public void onPurchaseNotified(Object data){
        // The payload is cast to Building, and a null payload is ignored.
        Building b = (Building)data;
        if (b == null) return;

        String buildingName = (String)options.get("building");
        // Only the configured building counts; buying any other building leaves the event running.
        if (buildingName != null && b.getObjectId().equals(buildingName)) {
            AchievementManager.getInstance().increaseCounter(1L, "count_buy_building_offer");
            stopEvent();
        }
    }

    @Override
    public void onClick(View v) {
        purchase();
    }

}
