/*
 * Keeps one process-wide billing front end over a store-specific backend, which is picked when the
 * instance is built and started on the first getInstance call. Purchase results come back from the
 * backend through the PurchaseDelegate handed to it in start and reach onPurchaseFinished. For a
 * successful result, onPurchaseFinished credits the transaction through applyTransaction before it
 * notifies observers; a result of 2 is reported as a cancel and any other result as a failure.
 * Observers live in a synchronized list and are always notified over a copy of it. Product-info
 * queries and load are passed straight to the backend, while save serializes mProductList.
 */
package com.garsanex.android.island.billing;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.PurchaseData;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCDirector;

import java.util.ArrayList;
import java.util.HashMap;

public class IslandPurchaseManager
{
    public interface StartCompletedDelegate
    {
        void execute(int result);
    }

    public interface PurchaseDelegate
    {
        void execute(int result, IPaymentTransaction transaction);
    }

    public interface ProductsInfoDelegate
    {
        void execute(HashMap<String, Object> products);
    }

    public interface IslandPurchaseManagerListener
    {
        void paymentTransactionDone(IPaymentTransaction transaction);

        void purchaseCanceled();

        void purchaseFailed();

        void purchaseIsSent(String productId);
    }

    /**
     * Null until the first getInstance call creates it. Nothing shown resets it afterwards.
     */
    private static IslandPurchaseManager sInstance = null;

    /**
     * save casts every value in this map to IProduct, so any other value type makes save throw
     * ClassCastException.
     */
    public HashMap<String, Object> mProductList = new HashMap<String, Object>();

    private CommonInterfacePurchaseManager mPurchaseManager;
    /**
     * Guarded by the instance lock through the three synchronized observer methods. addObserver
     * keeps null and duplicate listeners out of it.
     */
    private ArrayList<IslandPurchaseManagerListener> mObservers = new ArrayList<IslandPurchaseManagerListener>();

    /**
     * The instance is created and started inside the class lock, so concurrent first calls cannot
     * build or start two backends.
     */
    public static synchronized IslandPurchaseManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new IslandPurchaseManager();
            sInstance.start();
        }
        return sInstance;
    }

    /**
     * The Google backend takes the activity from CCDirector, so the director must already hold an
     * activity before the first getInstance call on that path.
     */
    private IslandPurchaseManager()
    {
        if (Game.AMAZON)
            mPurchaseManager = new AmazonPurchaseManager();
        else
            mPurchaseManager = new GooglePurchaseManager(CCDirector.sharedDirector().getActivity());
    }

    private void start()
    {
        // The first callback only logs the start result. The second is the route by which the
        // backend's purchase results reach onPurchaseFinished.
        mPurchaseManager.start(new StartCompletedDelegate() {
            @Override
            public void execute(int result) {
                Log.d("IslandPurchaseManager", "billing started: " + result);
            }
        }, new PurchaseDelegate() {
            @Override
            public void execute(int result, IPaymentTransaction transaction) {
                onPurchaseFinished(result, transaction);
            }
        });
    }

    public CommonInterfacePurchaseManager getPurchaseManager()
    {
        return mPurchaseManager;
    }

    public boolean checkBillingSupported()
    {
        return mPurchaseManager.checkBillingSupported();
    }

    public void updateProductInfo(String[] productIds, ProductsInfoDelegate delegate)
    {
        mPurchaseManager.updateProductsInfo(productIds, delegate);
    }

    public void updateProductInfo(ArrayList<String> productIds, ProductsInfoDelegate delegate)
    {
        // Copies the list into an array of the same size and reuses the array overload.
        updateProductInfo(productIds.toArray(new String[productIds.size()]), delegate);
    }

    public void updateProductInfo(String productId, ProductsInfoDelegate delegate)
    {
        updateProductInfo(new String[] { productId }, delegate);
    }

    public void buyProductWithoutInfo(String productId)
    {
        // purchaseIsSent is raised right after buyProduct returns, whatever the purchase later
        // turns out to be. The outcome is reported separately through onPurchaseFinished.
        mPurchaseManager.buyProduct(productId);
        for (IslandPurchaseManagerListener l : getObservers())
            l.purchaseIsSent(productId);
    }

    public synchronized void addObserver(IslandPurchaseManagerListener listener)
    {
        // contains compares with equals, so registering an equal listener twice leaves a single
        // entry.
        if (listener != null && !mObservers.contains(listener))
            mObservers.add(listener);
    }

    public synchronized void removeObserver(IslandPurchaseManagerListener listener)
    {
        mObservers.remove(listener);
    }

    public synchronized ArrayList<IslandPurchaseManagerListener> getObservers()
    {
        // Callers iterate this snapshot outside the lock. A listener may therefore add or remove
        // observers during a notification without causing a ConcurrentModificationException.
        return new ArrayList<IslandPurchaseManagerListener>(mObservers);
    }

    private void onPurchaseFinished(int result, IPaymentTransaction transaction)
    {
        if (result == 0)
        {
            // Crediting happens before the observers run, so they already see the updated game
            // state.
            applyTransaction(transaction);
            for (IslandPurchaseManagerListener l : getObservers())
                l.paymentTransactionDone(transaction);
        } else if (result == 2)
        {
            for (IslandPurchaseManagerListener l : getObservers())
                l.purchaseCanceled();
        } else
        {
            // Every code other than 0 and 2, negative codes included, is reported as a failure.
            for (IslandPurchaseManagerListener l : getObservers())
                l.purchaseFailed();
        }
    }

    /**
     * Credits a delivered purchase once per order id: currency packs through addPaymentMoney with
     * the lucky-star multiplier of their money type, the other types through the game's custom
     * purchases. The payment is recorded and sent to the server.
     */
    public void applyTransaction(IPaymentTransaction transaction)
    {
        Game game = (Game) ServiceLocator.getGameService();
        String productId = transaction.getProductId();
        String orderId = transaction.getId();
        // A null product id also skips the save and the send at the end, not just the crediting.
        if (productId == null || game.paymentInList(orderId))
            return;

        // The order is recorded before PurchaseData is consulted. A product with no info is
        // therefore stored, saved and sent, but credits nothing.
        game.addPaymentToList(productId, orderId, (long) transaction.getTimestamp(), transaction.getReceiptData(), transaction.getSignature());

        HashMap<String, Object> info = PurchaseData.sharedData().info(productId);
        if (info != null)
        {
            int type = AndroidHelpers.getIntValue(info.get("type"));
            float status = transaction.getStatus();
            if (!info.containsKey("custom"))
            {
                // For example, basecount 100, bonuscount 15 and mult 1.5 give round(150) +
                // round(22.5) = 150 + 23 = 173. Base and bonus are rounded separately, so the
                // total can differ by one from rounding their sum.
                float mult = (type == PurchaseData.PURCHASE_TYPE_PIASTRES) ? game.purchaseMultMoney2() : game.purchaseMultMoney1();
                int money = Math.round(AndroidHelpers.getIntValue(info.get("basecount")) * mult)
                        + Math.round(AndroidHelpers.getIntValue(info.get("bonuscount")) * mult);
                game.addPaymentMoney(money, type, productId, orderId, status, transaction.getReceiptData(), transaction.getSignature(), "");
            } else if (type == PurchaseData.PURCHASE_TYPE_COMPOUND)
            {
                ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) info.get("items");
                boolean chargeAll = Boolean.TRUE.equals(info.get("chargeall"));
                boolean found = false;
                // With chargeall set, every item that has a type is handled. Without it, the loop
                // stops after the first item whose handleCustomPurchase returns true. Items
                // lacking "type" are skipped, and a missing items list credits nothing.
                for (int i = 0; items != null && i < items.size() && (chargeAll || !found); i++)
                {
                    HashMap<String, Object> item = items.get(i);
                    if (item.containsKey("type"))
                        found = game.handleCustomPurchase(productId, orderId, item, AndroidHelpers.getIntValue(item.get("type")),
                                status, transaction.getReceiptData(), transaction.getSignature(), "");
                }
            } else
            {
                game.handleCustomPurchase(productId, orderId, info, type, status, transaction.getReceiptData(), transaction.getSignature(), "");
            }
        }

        // Runs for every order that passed the guard, including products without info.
        game.saveGame();
        game.sendPayments();
    }

    public HashMap<String, Object> save()
    {
        HashMap<String, Object> data = new HashMap<String, Object>();
        for (String key : mProductList.keySet())
            data.put(key, ((IProduct) mProductList.get(key)).save());
        return data;
    }

    /**
     * Loading is handed to the backend; mProductList itself is not filled here.
     */
    public void load(HashMap<String, Object> data)
    {
        mPurchaseManager.load(data);
    }
}
