/*
 * While active, listens for purchases and activates its event when one specific bonus-pack product
 * is bought. setStatus(0) drops the configured in-app code from the game controller's data map and
 * registers a purchase observer. Any other status unregisters that same observer, so the observer
 * exists only once status 0 has been set. refresh opens the regional discount dialog with the
 * seconds left.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.island.R;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.billing.PurchaseInfo;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.core.ServiceLocator;
import com.garsanex.android.island.dialogs.RegionDiscountDialog;

import java.util.HashMap;

public class StoreUpdateEvent extends EventActionBase implements EventHandler {
    /**
     * Created anew on each setStatus(0) and kept so that a later non-zero status removes the same
     * instance.
     */
    private PurchaseManager2.PurchaseObserver observer;

    public StoreUpdateEvent(int eventId, HashMap<String, Object>  options) {
        super(eventId, options);
    }

    @Override
    public String getName2() {
        return "storeUpdate";
    }

    @Override
    public void setStatus(int status) {
        if (status==0) {
            String inAppCode = (String) options.get("inappcode");
            // A null or empty inappcode leaves the data map untouched.
            if (inAppCode != null && inAppCode.length() > 0) {
                ServiceLocator.getGameController().getAllData().remove(inAppCode);
            }

            observer = new PurchaseManager2.PurchaseObserver() {
                @Override
                public void onPurchase(PurchaseInfo info)
                {
                    onBonusPurchased(info.getProductId());
                }

                @Override
                public void onConsume(String productId) {
                }

                // Both the billing-ready and sync callbacks show the same network error dialog,
                // while consume does nothing.
                @Override
                public void onBillingReady() {
                    MessageDialog.show(org.cocos2d.h.c.a.getString(R.string.error), org.cocos2d.h.c.a.getString(R.string.networkErrorText), org.cocos2d.h.c.a.getString(R.string.buttonCloseText), null);
                }

                @Override
                public void onSync()
                {
                    MessageDialog.show(org.cocos2d.h.c.a.getString(R.string.error), org.cocos2d.h.c.a.getString(R.string.networkErrorText), org.cocos2d.h.c.a.getString(R.string.buttonCloseText), null);
                }

            };


            PurchaseManager2.getInstance().addListener(observer);
        }
        else {
            PurchaseManager2.getInstance().removeListener(observer);
        }

    }

    @Override
    public String getIconPath() {
        return "events/event_store_update.png";
    }

    @Override
    public void refresh() {
        GameEvent event = eventManager.getEvent(eventId);
        long endTime = event.getTimeEnd();
        long currentTime = System.currentTimeMillis() / 1000;
        // Remaining time in seconds: an end of 5000 at time 4400 gives 600.
        RegionDiscountDialog.show(endTime - currentTime);
    }

    public void onBonusPurchased(String bonusType) {
        // Any other product id is ignored, so only this pack activates the event.
        if (bonusType.equals("com.elravo.islandhd.bonuspack1")) {

            eventManager.activate(eventId);
        }
    }
}
