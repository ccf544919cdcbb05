/*
 * Connects a BillingManager to the game. The constructor registers itself as the shared instance
 * and wraps a PurchaseManager. init installs one event listener that passes billing events on to
 * registered PurchaseObserver objects. A purchase event runs handlePurchase, which stores each
 * order once through the game controller and hands it to deliverPurchase. deliverPurchase grants
 * either a multiplied currency pack or a custom product, and grantCustomItems handles custom types
 * 2 to 5. After delivery, handlePurchase reports analytics, checks the receipt and saves state.
 * toSaveMap serializes the values map, and loadState passes saved product data back to billing.
 */
package com.garsanex.android.island.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.android.apps.analytics.f;
import com.google.android.apps.analytics.j;
import com.a.cheat.ReceiptVerifier;
import com.a.cheat.result.ReceiptStatus;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.PaymentTracker;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.PurchaseCache;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bonus2.ConfiguredBonus;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.dialogs.ProductDialog;
import com.garsanex.android.island.dialogs.WarehouseDialog;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.util.Analytics;

import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PurchaseManager2
{
    /**
     * Makes init register the billing listeners only once per instance.
     */
    private boolean initialized;

    /**
     * toSaveMap casts every value in this map to ProductInfo, so storing any other type here makes
     * it throw ClassCastException.
     */
    public HashMap<String, Object> values = new HashMap<String, Object>();

    /**
     * add and remove are synchronized on this instance. Dispatch in init iterates over a copy, so
     * an observer may remove itself during its own callback.
     */
    private ArrayList<PurchaseObserver> listeners;

    public interface PurchaseObserver
    {
        void onPurchase(PurchaseInfo info);

        void onBillingReady();

        void onConsume(String sku);

        void onSync();
    }

    public interface DataLoadListener
    {
        void onDataLoaded(HashMap<String, Object> values);
    }

    public interface PurchaseEventListener
    {
        void onEvent(int event, PurchaseInfo info);
    }

    public interface BillingSetupListener
    {

    }

    /**
     * Returns the most recently constructed manager, or null if no constructor has run yet.
     */
    public static PurchaseManager2 getInstance()
    {
        return instance;
    }

    public BillingManager billing;
    public BillingManager getBilling(){
        return billing;
    }

    public PurchaseManager2(Activity activity, String base64EncodedPublicKey)
    {
        // Each new construction replaces the shared instance, so getInstance always returns the
        // newest manager.
        instance = this;
        billing = new PurchaseManager(activity, base64EncodedPublicKey);
        listeners = new ArrayList<PurchaseObserver>();
    }

    public void init() {

        // A second call does nothing, so observers never receive the same billing event twice from
        // duplicate listeners.
        if (!initialized) {
            initialized = true;
            BillingSetupListener setupListener = new BillingSetupListener() {};
            PurchaseEventListener eventListener = new PurchaseEventListener() {
                @Override
                public void onEvent(int event, PurchaseInfo data) {
                    // Events that carry null data are dropped, including sync and ready events.
                    if(data != null) {
                        switch (event) {
                            case 0:
                                // A purchase in state 2 is skipped completely: it is neither
                                // delivered nor reported to observers.
                                if (data.getPurchaseState() != 2) {
                                    handlePurchase(data);
                                    // Delivery happens before observers hear of the purchase, so
                                    // their onPurchase sees the updated balances.
                                    for (PurchaseObserver observer : new ArrayList<PurchaseObserver>(listeners))
                                        observer.onPurchase(data);
                                }
                                break;
                            case 1:
                                for (PurchaseObserver observer : new ArrayList<PurchaseObserver>(listeners))
                                    observer.onSync();
                                break;
                            case 2:
                                for (PurchaseObserver observer : new ArrayList<PurchaseObserver>(listeners))
                                    observer.onBillingReady();
                                break;
                        }
                    }
                }
            };
            billing.initialize(setupListener, eventListener);

        }

    }

    /**
     * Observers receive onConsume before billing.purchase is called with the same sku. If billing
     * is null, nothing happens.
     */
    public void consumePurchase(String sku) {
        if(billing != null) {
            for (PurchaseObserver observer : listeners)
                observer.onConsume(sku);

            billing.purchase(sku);
        }
    }

    public void queryDetails(ArrayList<String> skus, DataLoadListener listener)
    {
        // Copies the list into an array of exactly its size for the billing query; a null list
        // throws here.
        String[] skusarr = skus.toArray(new String[skus.size()]);
        billing.queryProducts((skusarr), listener);
    }

    public boolean isBillingReady()
    {
        return billing.isAvailable();
    }

    /**
     * Orders are deduplicated by order id through the game controller. An order that is already
     * stored is ignored, so a replayed event grants nothing twice.
     */
    public void handlePurchase(PurchaseInfo purchase)
    {
        String sku = purchase.getProductId();
        String orderId = purchase.getOrderId();
        long purchaseTime = CommonUtils.toLong(purchase.getPurchaseTime());
        String originalJson = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        if(!ServiceLocator.getGameController().hasPurchase(orderId)) {

            // The order is recorded before delivery, so a repeat event arriving during delivery is
            // already treated as handled.
            ServiceLocator.getGameController().savePurchase(sku, orderId, purchaseTime, originalJson, signature);
            deliverPurchase(sku, orderId, originalJson, signature);

            HashMap<String, Object> productInfo = PurchaseCache.getInstance().getInfo(sku);
            // Price and type default to 0 and "0" when the purchase cache has no entry for this
            // sku.
            double price = 0f;
            String type = "0";
            if (productInfo != null) {
                price = ((Number) productInfo.get("price")).doubleValue();
                type = String.valueOf(CommonUtils.toInt(productInfo.get("type")));
            }
            long revenue = 1;
            f eventTrackerSingleton = f.a();
            j.a_2 eventTracker = new j.a_2(orderId, sku, price, revenue).a(sku).b(type);
            eventTrackerSingleton.a(eventTracker.a());

            f.a().e();

            ReceiptStatus result = ReceiptStatus.Invalid;
            // Only a Valid result updates the valid-payment counter and the Facebook purchase log.
            // The delivery above does not depend on this result.
            if(ReceiptVerifier.verify(originalJson, signature, "") == ReceiptStatus.Valid) {

                AchievementManager.getInstance().increaseCounter(1, "count_valid_payments");

                Facebook3.logPurchase(price, sku);

                // The counter equals 1 only right after the first valid payment, so the "first
                // buy" event is sent once.
                if(AchievementManager.getInstance().getCounter("count_valid_payments") == 1)
                    AppsFlyerLib.a(c.h().b(), "first buy", "true");
            }



            // Persists game state after delivery and tracking are done.
            ServiceLocator.getGameController().saveState();
        }
    }

    public void deliverPurchase(String sku, String orderId, String originalJson, String signature)
    {
        HashMap<String, Object> productInfo = PurchaseCache.getInstance().getInfo(sku);

        float price = 0;
        String currency = "";

        // Store price and currency stay at 0 and "" when billing has no details for the sku. They
        // are only passed on to analytics.
        ProductInfo skuDetails = billing.getProduct(sku);

        if(skuDetails != null) {
            currency = skuDetails.getCurrencyCode();
            price = CommonUtils.toFloat(skuDetails.getAmount());
        }

        if(productInfo != null)
        {
            // Casting to int requires an Integer under "type"; a missing key throws
            // NullPointerException when unboxed.
            int productType = (int) productInfo.get("type");
            double defaultPrice = ((Number) productInfo.get("price")).doubleValue();
            // Products without a "custom" key are treated as currency packs.
            if(!productInfo.containsKey("custom"))
            {
                int income = 0;
                int bonusCount;

                // Type 2 uses the piastres multiplier and every other type uses the dollars
                // multiplier. Example: basecount 100, bonuscount 20 and multiplier 1.5 give 150
                // and 30, so income is 180.
                if(productType == 2) {
                    income = Math.round(((Number) productInfo.get("basecount")).floatValue() * ServiceLocator.getGameController().getPiastresMultiplier());
                    bonusCount = Math.round(((Number) productInfo.get("bonuscount")).floatValue() * ServiceLocator.getGameController().getPiastresMultiplier());
                }
                else {
                    income = Math.round(((Number) productInfo.get("basecount")).floatValue() * ServiceLocator.getGameController().getDollarsMultiplier());
                    bonusCount = Math.round(((Number) productInfo.get("bonuscount")).floatValue() * ServiceLocator.getGameController().getDollarsMultiplier());
                }

                income += bonusCount;

                productInfo.get("price");

                // payment counter
                int paymentsCount = ServiceLocator.getGameController().getPaymentsCount() + 1;
                SharedPreferences prefs = c.h().b().getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("paymentsCount", paymentsCount);
                editor.commit();

                if(productType == 2)
                    AchievementManager.getInstance().increaseCounter(income, "summ_piastres_purchased");
                else
                    AchievementManager.getInstance().increaseCounter(income, "summ_dollars_purchased");

                addCurrency(income, productType, sku, orderId, price, currency, originalJson, signature);

                // If any multiplier differs from 1.0, the purchase also counts toward
                // count_bonus_bank.
                if(ServiceLocator.getGameController().getBonusMultiplier() != 1.0f || ServiceLocator.getGameController().getDollarsMultiplier() != 1.0f || ServiceLocator.getGameController().getPiastresMultiplier() != 1.0f)
                    AchievementManager.getInstance().increaseCounter(1, "count_bonus_bank");

                // The tracker receives the cache's default price rather than the store price, and
                // the income including the bonus.
                PaymentTracker.savePayment2(sku, "", Double.valueOf(defaultPrice), String.valueOf(productType), Double.valueOf(income));
            }
            else
            {
                // A type 0 custom product is a bundle: each entry in "items" carries its own type
                // and is granted separately.
                if(productType == 0) {
                    ArrayList items = (ArrayList)  productInfo.get("items");
                    boolean found = false;

                    Boolean allPurchases;
                    allPurchases = (Boolean)productInfo.get("chargeall");
                    if(allPurchases == null)
                        allPurchases = new Boolean(false);

                    // Without "chargeall", the loop stops after the first entry that is granted.
                    // Example: entries of types 2 and 3; if the type 2 grant fails, type 3 is
                    // tried, but if it succeeds, type 3 is skipped. With "chargeall", every entry
                    // is tried.
                    for(int i = 0; i < items.size() && (allPurchases || !found); i++)
                    {
                        Integer type = (Integer)((HashMap)items.get(i)).get("type");
                        // Entries without a type are skipped and leave found unchanged.
                        if(type != null)
                            found = grantCustomItems(sku, orderId, (HashMap<String, Object>) items.get(i), type, price, currency, originalJson, signature);
                    }
                }
                else
                    grantCustomItems(sku, orderId, productInfo, productType, price, currency, originalJson, signature);
            }
        }

        // Tracking failures are caught here so they cannot stop the save and refresh below.
        try {
            f eventTrackerSingleton = f.a();
            eventTrackerSingleton.a("Events", "BecameBuyer", "True", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, String> attributes = new HashMap<String, String>();

        attributes.put("productID", sku);
        // Runs after every delivery, even when the sku had no cache entry and nothing was granted.
        ServiceLocator.getSaveManager().save("");
        ServiceLocator.getGameController().updateAfterPurchase();
    }

    /**
     * Adds piastres for type 2 and dollars for any other type. It then rolls any bonus configured
     * for the sku and tells the player through a dialog.
     */
    public void addCurrency(int value, int type, String sku, String orderId, float price, String currency, String originalJson, String signature)
    {
        if(type == 2)
            ServiceLocator.getUserProfile().addPiastres(value, true);
        else
            ServiceLocator.getUserProfile().addDollars(value, true);

        Analytics.verifyPurchase(originalJson, signature, orderId, price, currency);

        ArrayList<RewardItem> bonusItems = null;
        if(ServiceLocator.getGameController().getBonuses() != null) {
            ConfiguredBonus bonus = (ConfiguredBonus) ServiceLocator.getGameController().getBonuses().get(sku);
            if (bonus != null) {
                bonusItems = ServiceLocator.getServerStore().rollBonus(bonus);

                GameEvent luckyStar = ServiceLocator.getItemRepository().findEventByType("luckyStar");
                // A bonus purchase increments count_bonus_bank only when no "luckyStar" event
                // exists.
                if(luckyStar == null)
                    AchievementManager.getInstance().increaseCounter(1, "count_bonus_bank");
            }
        }

        // A non-empty bonus roll opens the product dialog listing the items. Otherwise a plain
        // deposit message shows the amount.
        if(bonusItems != null && bonusItems.size() > 0)
        {
            String message = null;
            if(type == 2)
                message = String.format(c.h().b().getResources().getString(R.string.addedGoldenPiastresWithGiftText), value);
            else
                message = String.format(c.h().b().getResources().getString(R.string.addedIslandBucksWithGiftText), value);
            ProductDialog.show(sku, message, bonusItems);
        }
        else
        {
            String title = c.a.getString(R.string.depositMoneyText);
            int quantityId = type == 2 ? R.string.addedGoldenPiastresText : R.string.addedIslandBucksText;
            String description = c.a.getString(quantityId, value);
            String buttonTitle = c.a.getString(R.string.buttonOkText);

            MessageDialog.show(title, description, buttonTitle, null);
        }
    }

    /**
     * Returns true only when something was granted. The bundle loop in deliverPurchase relies on
     * this result to decide whether to continue.
     */
    private boolean grantCustomItems(String productId, String orderId, HashMap<String, Object> product, int type, float price, String currency, String originalJson, String signature)
    {

        if(type == 2)
        {
            // For type 2, the custom-purchases entry for the product must be an Integer amount of
            // piastres.
            if(ServiceLocator.getGameController().getCustomPurchases() != null && ServiceLocator.getGameController().getCustomPurchases().containsKey(productId)) {
                Integer value = (Integer) ServiceLocator.getGameController().getCustomPurchases().get(productId);
                if(value != null) {
                    addCurrency(value, 2, productId, orderId, price, currency, originalJson, signature);
                    return true;
                }
            }
        }
        else if(type == 3)
        {
            // Type 3 hands the inventory an item keyed by product and order id.
            Analytics.verifyPurchase( originalJson, signature, orderId, price, currency);
            ServiceLocator.getUserProfile().getInventory().giveItem(productId, orderId);
            return true;
        }
        else if(type == 4)
        {
            // Type 4 needs a "name"; it adds one of that item and activates it immediately.
            String name = (String)product.get("name");
            if(name != null) {
                ServiceLocator.getUserProfile().getInventory().addItemCount(name, 1);
                ServiceLocator.getUserProfile().getInventory().activateItem(name);

                Analytics.verifyPurchase( originalJson, signature, orderId, price, currency);
                return true;
            }
        }
        else if(type == 5)
        {
            // The purchase is reported before the lookup, so even an unknown type 5 purchase
            // reaches analytics before returning false.
            Analytics.verifyPurchase(originalJson, signature, orderId, price, currency);

            HashMap<String, Object> purchase = (HashMap<String, Object>) ServiceLocator.getGameController().getCustomPurchases().get(productId);

            if(purchase == null)
            {
                Log.e("handleCustomPurchase", "try to provide unknown purchase");
                return false;
            }

            ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)purchase.get("items");

            if(items == null)
                return false;

            // Each item is rewarded separately. The key "event_type" takes precedence over
            // "event_id". For each item, the matching event is set to status 1 and saved, and the
            // log entry carries the whole list.
            for(HashMap<String, Object> item : items)
            {
                ServiceLocator.getUserProfile().addReward(item);

                if(purchase.containsKey("event_type"))
                {
                    EventLogger.getInstance().logEvent("event_purchases_dummy_done", "purchases", items, "event_type", purchase.get("event_type"));
                    GameEvent event = ServiceLocator.getItemRepository().findEventByType((String)purchase.get("event_type"));
                    if(event != null)
                    {
                        event.setStatus(1);
                        ServiceLocator.getItemRepository().saveEvents();
                    }
                }
                else if(purchase.containsKey("event_id"))
                {
                    EventLogger.getInstance().logEvent("event_purchases_dummy_done", "purchases", items, "event_id", purchase.get("event_id"));
                    GameEvent event = ServiceLocator.getItemRepository().findEventById(CommonUtils.toInt((Object) String.valueOf(purchase.get("event_id"))));
                    if(event != null)
                    {
                        event.setStatus(1);
                        ServiceLocator.getItemRepository().saveEvents();
                    }
                }
                else
                    EventLogger.getInstance().logEvent("event_purchases_dummy_done", "purchases", items);
            }

            // Any exception while building the alert is swallowed. The rewards above are already
            // granted, so the method still returns true.
            try {
                if (purchase.containsKey("alertWindow")) {
                    HashMap<String, Object> alert = (HashMap<String, Object>) purchase.get("alertWindow");
                    final String title = (String) alert.get("title");
                    final String text = (String) alert.get("message");
                    final String button = (String) alert.get("button");

                    HashMap<String, Object> listener = (HashMap<String, Object>) alert.get("listener");
                    if (listener != null) {
                        // The warehouse tab defaults to 0 when the listener gives none.
                        final int tab = listener.containsKey("tab") ? (Integer) listener.get("tab") : 0;

                        if (listener.containsKey("window")) {
                            String windowName = (String) listener.get("window");
                            // Only the "warehouse" window shows a dialog, and its button opens the
                            // warehouse at the chosen tab.
                            if (windowName.equals("warehouse")) {
                                final int tab1 = tab;
                                MessageDialog.show(title, text, button, new MessageDialog.Callback() {
                                    @Override
                                    public void onClick() {
                                        WarehouseDialog.show(tab1);
                                    }
                                }, null, null, null);
                            } else if (windowName.equals("shop")) {
                            }
                        } else
                            MessageDialog.show(title, text, button, null);
                    } else
                        MessageDialog.show(title, text, button, null);

                    // Asks the event window to close once the alert has been handled.
                    EventBus.getInstance().notifyListeners("ActionCloseWindow", null, "eventWindow");
                }
            }catch (Exception e) {

            }

            return true;
        }

        return false;
    }

    public synchronized void addListener(PurchaseObserver listener)
    {
        listeners.add(listener);
    }

    public synchronized void removeListener(PurchaseObserver listener)
    {
        listeners.remove(listener);
    }

    private static PurchaseManager2 instance;

    /**
     * Builds a map from each key to its ProductInfo.toMap(); a null value in values throws
     * NullPointerException.
     */
    public HashMap<String, Object> toSaveMap()
    {
        Set<String> keys = values.keySet();
        HashMap<String, Object> saveMap = new HashMap<String, Object>();
        for(String key : keys)
        {
            ProductInfo info = (ProductInfo) values.get(key);
            saveMap.put(key, info.toMap());
        }
        return saveMap;
    }

    /**
     * Saved product data goes straight to billing; the values map here is left unchanged.
     */
    public void loadState(HashMap<String, Object> state)
    {
        billing.loadProducts(state);
    }

}
