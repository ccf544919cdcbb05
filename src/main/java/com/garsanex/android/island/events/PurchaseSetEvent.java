/*
 * Offers a set of buildings. While the event is active it overlays per-building settings from the
 * options onto the building info in the key-value store and applies them again after every map
 * load. Ending the event resets the store's building info. refresh shows a set dialog listing
 * those buildings, and a click there goes through onClick to the ignore warning.
 */
package com.garsanex.android.island.events;

import android.view.View;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.dialogs.BuySetDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PurchaseSetEvent extends EventActionBase implements View.OnClickListener, EventHandler{

    private EventListener buyListener;
    private EventListener mapLoadedListener;

    /**
     * Removes the purchase listener on finalization; the map-load listener is removed only at
     * status 1 or 2.
     */
    @Override
    protected void finalize() throws Throwable {
        EventBus.getInstance().removeListener(this.buyListener);
        super.finalize();
    }

    public PurchaseSetEvent(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
    }

    @Override
    public String getName2() {
        return "purchaseSet";
    }

    /**
     * Merges each entry of "buildings", including its name key, into the stored info of the
     * building it names, and entries naming unknown buildings are skipped. An existing key is
     * overwritten only when the new value has the same class, so Integer 80 replaces Integer 100
     * but the text "80" leaves 100 in place. Keys the store lacks are added.
     */
    private void applyBuildingChanges(){
        ArrayList<HashMap<String, Object>> buildings = null;
        try{
            buildings = (ArrayList<HashMap<String, Object>>)options.get("buildings");
        } catch (Exception ignored) { return; }

        for (HashMap<String, Object> b : buildings){
            String bName = (String)b.get("name");

            HashMap<String, Object> targetData = ServiceLocator.getKeyValueStore().getBuildingInfo(bName);
            if (targetData != null){
                Set<String> keys = b.keySet();
                for (String key : keys){
                    Object data = b.get(key);

                    if (targetData.containsKey(key)){
                        Object targetObj = targetData.get(key);
                        if (data.getClass().equals(targetObj.getClass()))
                            targetData.put(key, data);
                    }
                    else
                        targetData.put(key, data);
                }
            }
        }
    }

    private void resetBuildings(){
        // Resets the store's building info as a whole, not only the buildings in this set.
        ServiceLocator.getKeyValueStore().resetBuildingInfo();
    }

    @Override
    public void setStatus(int status) {
        // The overrides are applied right away and again on each map load.
        if (status == 0){
            buyListener = new EventListener("ActionBuildingBuy") {
                @Override
                public void onEvent(Object sender, Object data) {
                    onPurchaseNotified(data);
                }
            };
            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object sender, Object data) {
                    applyBuildingChanges();
                }
            };
            EventBus.getInstance().addListener(buyListener);
            EventBus.getInstance().addListener(mapLoadedListener);
            applyBuildingChanges();
        }
        else if (status == 1 || status == 2){
            resetBuildings();
            EventBus.getInstance().removeListener(buyListener);
            EventBus.getInstance().removeListener(mapLoadedListener);
        }
    }

    @Override
    public String ignoreEvent() {
        return "events/event_buildings_back_2.png";
    }

    @Override
    public void refresh()
    {
        String title = (String)options.get("title");
        String text = (String)options.get("text");

        // The dialog shows the same "buildings" list that supplies the overrides.
        ArrayList<HashMap<String, Object>> items = null;
        try{
            items = (ArrayList<HashMap<String, Object>>)options.get("buildings");
        } catch (Exception ignored) { return; }

        BuySetDialog.show(title, text, this, items);
    }

    public void onPurchaseNotified(Object data){
        Building b = (Building)data;
        if (b == null) return;
    }

    @Override
    public void onClick(View v) {
        // A click in the set dialog shows the ignore warning.
        showIgnoreWarning();
    }

}
