/*
 * Sells a single in-app product at a bonus. setStatus(0) registers a purchase observer, and a
 * purchase whose product id equals options "inappcode" finishes the event through the event
 * manager. refresh stores the pack's money2 amount in the game controller's shared data under that
 * product code, then opens a sale dialog. The dialog's buy button checks connectivity and billing
 * before calling consumePurchase. Statuses 1 and 2 unregister the observer.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.billing.PurchaseInfo;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.dialogs.SuperSaleDialog;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class MoneyBonusPack extends BaseEvent implements EventHandler
{

    /**
     * Held so the same observer can be removed when the event ends.
     */
    private PurchaseManager2.PurchaseObserver inappListener;

    public MoneyBonusPack(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
    }

    @Override
    public String getName2()
    {
        return "moneyBonusPack";
    }

    @Override
    public void setStatus(int status)
    {
        if (status == 0)
        {
            inappListener = new PurchaseManager2.PurchaseObserver()
            {
                @Override
                public void onPurchase(PurchaseInfo info)
                {
                    onPurchaseCompleted(info.getProductId());
                }

                @Override
                public void onConsume(String productId)
                {
                }

                @Override
                public void onBillingReady()
                {
                }

                // A sync callback is reported to the player as a network error.
                @Override
                public void onSync()
                {
                    String title = org.cocos2d.h.c.a.getString(R.string.error);
                    String message = org.cocos2d.h.c.a.getString(R.string.networkErrorText);
                    String buttonText = org.cocos2d.h.c.a.getString(R.string.buttonCloseText);
                    MessageDialog.show(title, message, buttonText, null);
                }
            };
            PurchaseManager2.getInstance().addListener(inappListener);
        }
        else if (status == 1 || status == 2)
        {
            String inappCode = (String) options.get("inappcode");
            if (inappCode != null && inappCode.length() > 0)
            {
            }
            PurchaseManager2.getInstance().removeListener(inappListener);
        }
    }

    @Override
    public String ignoreEvent()
    {
        return "event9.png";
    }

    public void onPurchaseCompleted(String productId)
    {
        String inappCode = (String) options.get("inappcode");
        // Other products bought while the event runs are ignored, and an unset inappcode never
        // matches.
        if (inappCode != null && productId.equals(inappCode))
        {
            eventManager.finishEvent(eventId);
        }
    }

    public void showPurchaseWindow()
    {
        // money2 and sale may arrive as String, Integer or Long, and Long values are narrowed to
        // int. Any other type, or a missing value, counts as 0.
        Object money2Obj = options.get("money2");
        int money2 = 0;
        if (money2Obj instanceof String)
            money2 = Integer.parseInt((String) money2Obj);
        else if (money2Obj instanceof Integer)
            money2 = (Integer) money2Obj;
        else if (money2Obj instanceof Long)
            money2 = ((Long) money2Obj).intValue();

        Object saleObj = options.get("sale");
        int sale = 0;
        if (saleObj instanceof String)
            sale = Integer.parseInt((String) saleObj);
        else if (saleObj instanceof Integer)
            sale = (Integer) saleObj;
        else if (saleObj instanceof Long)
            sale = ((Long) saleObj).intValue();

        final String inappCode = (String) options.get("inappcode");

        // Time left is the event's end time minus the current game time.
        long timeLeftLong = (long) (eventManager.getEvent(eventId).getEndTime() - GameTimer.getCurrentTime());
        Log.e("time", "" + timeLeftLong);
        SuperSaleDialog.show(inappCode, money2, sale, timeLeftLong, new SuperSaleDialog.BuyListener()
        {
            @Override
            public void onBuy()
            {
                // The checks run in order. Being offline shows a connection error, and unavailable
                // billing then shows a store-unavailable error. Only when both checks pass is
                // consumePurchase called with the product code.
                if (ServiceLocator.getSaveManager().isOnline())
                {
                    if (PurchaseManager2.getInstance().isBillingReady())
                    {
                        PurchaseManager2.getInstance().consumePurchase(inappCode);
                        ServiceLocator.getGameController().isRunning();
                    }
                    else
                    {
                        String title = org.cocos2d.h.c.a.getString(R.string.error);
                        String buttonText = org.cocos2d.h.c.a.getString(R.string.buttonCloseText);
                        String message = IslandGameController.getLocalizedStringById(R.string.google_play_unavailable);
                        MessageDialog.show(title, message, buttonText, null);
                    }
                }
                else
                {
                    String title = org.cocos2d.h.c.a.getString(R.string.errorConnection);
                    String buttonText = org.cocos2d.h.c.a.getString(R.string.buttonCloseText);
                    String message = org.cocos2d.h.c.a.getString(R.string.networkErrorTextPurchaseWindow);
                    MessageDialog.show(title, message, buttonText, null);
                }

            }
        });
    }

    @Override
    public void refresh()
    {
        String inappCode = (String) options.get("inappcode");
        // Nothing is stored or shown unless inappcode is a non-empty string.
        if (inappCode != null && inappCode.length() > 0)
        {
            // A money2 option must exist whenever inappcode is set, since its class is read here
            // before any type check.
            Log.e("money", "" + options.get("money2").getClass());
            int money2 = 0;
            if(options.get("money2") instanceof String)
                money2 = Integer.parseInt((String) options.get("money2"));
            else if(options.get("money2") instanceof Integer)
                money2 = (Integer) options.get("money2");
            else if(options.get("money2") instanceof Long)
                money2 = ((Long) options.get("money2")).intValue();
            // The parsed amount is keyed by the product code itself rather than by a fixed name.
            ServiceLocator.getGameController().getAllData().put(inappCode, money2);
            showPurchaseWindow();
        }
    }
}
