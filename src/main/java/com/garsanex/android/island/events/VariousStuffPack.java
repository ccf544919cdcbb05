/*
 * Sets up a bundle pack tied to an in-app product. setStatus(0) registers a purchase observer that
 * manages an optional "windowBlocked" flag. It also stores a description of the pack under the
 * "inappcode" product code in the game controller's shared data: its items, its event id and an
 * alert to show after purchase. refresh picks which pack dialog to open from the "subtype" option.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.billing.PurchaseInfo;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.dialogs.MasterPackDialog;
import com.garsanex.android.island.dialogs.MasterPackDialog2;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class VariousStuffPack extends BaseEvent implements EventHandler
{
    private PurchaseManager2.PurchaseObserver inappListener;

    public VariousStuffPack(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
    }

    @Override
    public String getName2()
    {
        return "variousStuffPack";
    }

    @Override
    public void setStatus(int status)
    {
        if(status == 0)
        {
            final String inappCode = (String) options.get("inappcode");
            inappListener = new PurchaseManager2.PurchaseObserver() {
                @Override
                public void onPurchase(PurchaseInfo info) {}
                @Override
                public void onConsume(String productId) {
                    // The flag changes only when the key already exists: consume sets it true,
                    // while billing-ready and sync remove it. After a removal, a later consume no
                    // longer sets it.
                    if(options.containsKey("windowBlocked"))
                        options.put("windowBlocked", true);
                }
                @Override
                public void onBillingReady() {
                    if(options.containsKey("windowBlocked"))
                        options.remove("windowBlocked");
                }
                @Override
                public void onSync()
                {
                    if(options.containsKey("windowBlocked"))
                        options.remove("windowBlocked");
                }
            };

            PurchaseManager2.getInstance().addListener(inappListener);

            ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) options.get("items");
            HashMap<String, Object> data = new HashMap<>();
            data.put("items", items);
            data.put("event_id", eventId);

            // The alert defaults to localized purchase texts and a listener that opens the
            // warehouse window on tab 1.
            HashMap<String, Object> alert = new HashMap<>();
            String title = IslandGameController.getLocalizedStringById(R.string.master_pack_bought_title);
            String message = IslandGameController.getLocalizedStringById(R.string.master_pack_bought_text);
            String action = IslandGameController.getLocalizedStringById(R.string.toWarehouse);
            HashMap<String, Object> listener = new HashMap<>();
            listener.put("window", "warehouse");
            listener.put("tab", 1);

            // With "alertWindow" set, title, message and button come from the options, and a
            // missing option leaves that field null. The listener is replaced only if "listener"
            // exists. A failed cast stops there and keeps the values already replaced.
            if(options.containsKey("alertWindow"))
            {
                try {
                    title = (String) options.get("title");
                    message = (String) options.get("message");
                    action = (String) options.get("button");
                    if(options.containsKey("listener"))
                    {
                        listener = (HashMap<String, Object>) options.get("listener");
                    }
                } catch (Exception e) {

                }
            }
            alert.put("title", title);
            alert.put("message", message);
            alert.put("button", action);
            alert.put("listener", listener);


            data.put("alertWindow", alert);
            ServiceLocator.getGameController().getAllData().put(inappCode, data);
        }
    }

    @Override
    public String ignoreEvent()
    {
        return "events/event_default.png";
    }

    @Override
    public void refresh()
    {
        // Time left here is measured against wall-clock seconds from System.currentTimeMillis
        // rather than GameTimer.
        long timeLeft = ServiceLocator.getEventManager().getEvent(eventId).getEndTime() - System.currentTimeMillis()/1000;
        // "oldVersion" opens MasterPackDialog and "newVersion" opens MasterPackDialog2. Any other
        // non-empty subtype opens nothing, while a missing or empty subtype falls through to
        // MasterPackDialog.
        if(options.get("subtype") != null)
        {
            if(options.containsKey("subtype") && !options.get("subtype").equals(""))
            {
                String type = String.valueOf(options.get("subtype"));
                if(type.equals("oldVersion"))
                {
                    MasterPackDialog.show(options, timeLeft);
                }
                else if(type.equals("newVersion"))
                {
                    MasterPackDialog2.show(options, timeLeft);
                }
                return;
            }
        }
        MasterPackDialog.show(options, timeLeft);

    }
}
