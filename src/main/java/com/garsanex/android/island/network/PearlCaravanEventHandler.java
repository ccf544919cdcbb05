/*
 * Runs a paid building offer. On activation it takes the product code and building name from the
 * options, stores fallbacks back when either is empty, and registers a purchase listener. A
 * finished transaction for that product creates the building, stores it in the warehouse as a
 * special building, counts an achievement, completes the event and shows an alert whose button
 * opens the warehouse. Statuses 1, 2 and 6 unregister the listener.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.billing.IPaymentTransaction;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.PearlCaravanWindow;
import com.garsanex.android.island.ui.WarehouseWindow;

import java.util.HashMap;

public class PearlCaravanEventHandler extends EventHandler implements EventHandlerInterfaceEx
{

    public static final String eventType = "pearlCaravan";

    /**
     * Set only in setStatus, so getProductId returns null before activation.
     */
    private String mProductId;
    private String mBuilding;

    private IslandPurchaseManager.IslandPurchaseManagerListener mPurchaseListener;


    public PearlCaravanEventHandler(int id, HashMap<String, Object> options)
    {

        super(id, options);

    }

    @Override
    public void setStatus(int status)
    {
        // Event activated
        if (status == 0)
        {
            mProductId = (String) mOptions.get("inappcode");
            if ((mProductId == null) || (mProductId.length() == 0))
            {
                mProductId = "com.elravo.pia.uniquebuilding01";
                mOptions.put("inappcode", mProductId);
            }

            mBuilding = (String) mOptions.get("building");
            if ((mBuilding == null) || (mBuilding.length() == 0))
            {
                mBuilding = "pearl_caravan";
                mOptions.put("building", mBuilding);
            }

            mPurchaseListener = new IslandPurchaseManager.IslandPurchaseManagerListener()
            {
                @Override
                public void paymentTransactionDone(IPaymentTransaction transaction)
                {
                    // Only the configured product grants the reward; transactions for any other id
                    // are ignored here.
                    if (transaction.getProductId().equals(mProductId))
                    {
                        // mBuilding is used as the building name for createBuilding, and later as
                        // the string key for its display name.
                        Building building = ServiceLocator.getMap().createBuilding(mBuilding);
                        ServiceLocator.getWarehouse().storeSpecialBuilding(building, false);
                        AchievementsLogic.sharedLogic().addValue(1, "count_buy_building_offer");

                        // The event is completed before the alert is shown, so a payment only
                        // needs to be handled once per event.
                        mManager.completeEvent(mEventId);

                        alertOnPayment();
                    }
                }

                @Override
                public void purchaseCanceled()
                {
                    // "windowBlocked" is toggled only if some other code has already put the key:
                    // a sent purchase sets it to true, and a cancel or failure removes it.
                    if(mOptions.containsKey("windowBlocked"))
                        mOptions.remove("windowBlocked");
                }

                @Override
                public void purchaseIsSent(String productId)
                {
                    if(mOptions.containsKey("windowBlocked"))
                        mOptions.put("windowBlocked", true);
                }

                @Override
                public void purchaseFailed()
                {
                    if(mOptions.containsKey("windowBlocked"))
                        mOptions.remove("windowBlocked");
                }


            };

            IslandPurchaseManager.getInstance().addObserver(mPurchaseListener);
        }
        else if(status == 1 || status == 2 || status == 6)
        {
            IslandPurchaseManager.getInstance().removeObserver(mPurchaseListener);
        }
    }

    @Override
    public void iconAction()
    {
         // Passes the remaining seconds, cast to int, along with the building name and the live
         // options map.
         PearlCaravanWindow.show((int)(mManager.event(mEventId).timeEnd() - System.currentTimeMillis() / 1000), mBuilding, mOptions);
    }

    public String getProductId() {
        return mProductId;
    }

    @Override
    public Object getStatus()
    {
        // Always null for this event.
        return null;
    }

    @Override
    public String iconName()
    {
        return "events/event_pearl_caravan.png";
    }

    @Override
    public String type()
    {
        return eventType;
    }

    private void alertOnPayment()
    {
        // The building's display name is inserted into the alert text with String.format, and OK
        // opens the warehouse window at tab 0.
        String model = Game.getStringById(mBuilding);
        AlertLayer.showAlert(Game.getStringById(R.string.inapp_after_buy_alert_title),
                String.format(Game.getStringById(R.string.inapp_after_buy_alert_text), model),
                Game.getStringById(R.string.buttonOkText), new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        WarehouseWindow.show(0);
                    }
                });

    }
}
