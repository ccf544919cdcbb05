/*
 * Runs a store-update event that completes when one specific in-app product is bought. Status 0
 * removes this event's inappcode from the game service's event purchase list and registers a
 * purchase listener; any other status unregisters it. A finished transaction goes to
 * productIsProvided, which completes the event only for PRODUCT_ID, while cancel and failure show
 * a network error alert.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.billing.IPaymentTransaction;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.StoreUpdateWindow;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class StoreUpdateEventHandler extends EventHandler implements EventHandlerInterface {
    public static final String eventType = "storeUpdate";
    public static final String PRODUCT_ID = "com.elravo.islandhd.bonuspack1";
    private IslandPurchaseManager.IslandPurchaseManagerListener mPurchaseListener;

    public StoreUpdateEventHandler(int id, HashMap<String, Object> options) {
        super(id, options);
    }

    @Override
    public void iconAction() {
        // Remaining seconds are the event's end time minus current epoch seconds.
        long duration = mManager.event(mEventId).timeEnd() - System.currentTimeMillis()/1000;

        StoreUpdateWindow.show(duration);
    }

    @Override
    public void setStatus(int status) {
        // Status 0 is treated as activation; every other status only removes the listener.
        if (status == 0)
        {
            String inappcode = (String) mOptions.get("inappcode");
            // A missing or empty inappcode leaves the purchase list untouched.
            if (inappcode != null && inappcode.length()>0)
                ServiceLocator.getGameService().getEventPiastrePurchase().remove(inappcode);
            mPurchaseListener = new IslandPurchaseManager.IslandPurchaseManagerListener() {
                @Override
                public void paymentTransactionDone(IPaymentTransaction transaction) {
                    // Every completed transaction reaches this check, whatever product it was for.
                    productIsProvided(transaction.getProductId());
                }

                @Override
                public void purchaseCanceled() {
                    AlertLayer.showAlert(CCDirector.theApp.getString(R.string.error), CCDirector.theApp.getString(R.string.networkErrorText), CCDirector.theApp.getString(R.string.buttonCloseText), null);
                }

                @Override
                public void purchaseIsSent(String orderId) {
                }

                @Override
                public void purchaseFailed() {
                    AlertLayer.showAlert(CCDirector.theApp.getString(R.string.error), CCDirector.theApp.getString(R.string.networkErrorText), CCDirector.theApp.getString(R.string.buttonCloseText), null);
                }
            };
            IslandPurchaseManager.getInstance().addObserver(mPurchaseListener);
        }
        else
            IslandPurchaseManager.getInstance().removeObserver(mPurchaseListener);
    }

    public void productIsProvided(String productId){
        // Other product IDs are ignored, so unrelated purchases do not end this event.
        if (productId.equals(PRODUCT_ID))
            mManager.completeEvent(mEventId);
    }

    @Override
    public String iconName() {
        return "events/event_store_update.png";
    }

    @Override
    public String type() {
        return eventType;
    }
}
