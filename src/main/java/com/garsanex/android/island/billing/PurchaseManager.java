/*
 * Wraps a BillingHelper to set up in-app billing, load product details, run purchase flows and
 * consume owned purchases, reporting to listeners declared in PurchaseManager2. initialize must
 * run first; until the helper reports setup done, the other operations return without doing
 * anything, and a successful setup queries inventory and consumes every purchase found. Inventory
 * and sku queries that arrive while the helper reports an operation in progress are queued in
 * pendingActions, and each finishing listener that reaches runNextPending starts one queued
 * action. Product details live in PurchaseManager2's shared values map, which getProduct reads and
 * which loadProducts and parseSkuDetails fill.
 */
package com.garsanex.android.island.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

import org.cocos2d.h.c;

public class PurchaseManager implements BillingManager {
    private String tag = "PurchaseManager";
    private BillingHelper helper;
    private Activity activity;
    // Actions waiting for the running asynchronous helper operation to finish.
    private ConcurrentLinkedQueue<PendingAction> pendingActions = new ConcurrentLinkedQueue<PendingAction>();
    private PurchaseManager2.BillingSetupListener setupCallback;
    private PurchaseManager2.PurchaseEventListener purchaseCallback;
    private boolean available;
    /**
     * Both statics are overwritten by each new instance, so the last constructed manager wins.
     */
    private static String publicKey;
    private static PurchaseManager instance;

    /**
     * Only builds the helper; billing is not usable until initialize has finished setup.
     */
    public PurchaseManager(Activity activity, String key) {
        instance = this;
        this.activity = activity;
        this.available = true;
        publicKey = key;
        helper = new BillingHelper(this.activity, publicKey);
        helper.enableDebugLogging(true);
    }

    private interface PendingAction {
        void run();
    }

    /**
     * Starts at most one queued action per call; that action may queue itself again if the helper
     * is busy by then.
     */
    private void runNextPending() {
        PendingAction nextPending = pendingActions.poll();
        if (nextPending != null) {
            nextPending.run();
        }
    }

    /**
     * The queued retry calls this method again, so setup and busy checks are repeated when it
     * finally runs.
     */
    private void queryInventory() {
        if (helper==null || helper.isSetupDone() == false)
            return;
        if (helper.isAsyncInProgress()) {
            pendingActions.add(new PendingAction() {
                @Override
                public void run() {
                    queryInventory();
                }
            });
        } else {
            helper.queryInventoryAsync(queryInventoryListener);
        }
    }

    /**
     * After this, every method that checks helper for null returns early, so the manager cannot be
     * reused.
     */
    public void dispose() {
        if (helper!=null) {
            helper.dispose();
            helper = null;
        }
    }

    /**
     * Returns false before setup, after dispose, or when the helper did not handle the result, so
     * the caller can process it elsewhere.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (helper==null || helper.isSetupDone() == false)
            return false;
        // Pass on the activity result to the helper for handling
        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Unlike the queries, a request made while the helper is busy is dropped, not queued, and no
     * listener hears about it.
     */
    public void startPurchase(String sku) {
        if (helper==null || helper.isSetupDone() == false || helper.isAsyncInProgress())
            return;
        helper.launchPurchaseFlow(activity, sku, 10001, purchaseListener, "");
    }

    /**
     * The purchase is reported with code 0 before consumption starts; its success flag is true
     * only when both the license check and the signature check pass. Consumption is requested
     * whatever the check result.
     */
    public void consumePurchase(PurchaseRecord purchase) {
        boolean isSignatureCorrect = IslandGameController.verifyLicense()
                && verifyPurchaseSignature(purchase.getOriginalJson(), purchase.getSignature());
        notifyPurchaseResult(0, purchase.getOriginalJson(), purchase.getSignature(), isSignatureCorrect);
        if (helper != null)
            helper.consumeAsync(purchase, consumeListener);
    }

    /**
     * Decodes the stored Base64 key as an X.509 RSA public key and checks a SHA1withRSA signature
     * over the signed data's bytes. Null or empty input, bad Base64, a bad key or any other
     * exception all give false.
     */
    private boolean verifyPurchaseSignature(String signedData, String signature) {
        if (publicKey == null || signedData == null || signature == null || signature.length() == 0)
            return false;
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(tag, "Purchase signature verification failed: " + e);
            return false;
        }
    }

    /**
     * On failure it returns before runNextPending, so queued actions keep waiting until another
     * listener finishes.
     */
    BillingHelper.QueryInventoryListener queryInventoryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d(tag, "Query inventory finished.");
            if (result.isFailure()) {
                Log.e(tag, "Failed to query inventory: " + result);
                return;
            }
            Log.d(tag, "Query inventory was successful.");
            List<PurchaseRecord> purchases = inventory.getAllPurchases();

            for (PurchaseRecord p : purchases) {
                consumePurchase(p);
            }
            runNextPending();
        }
    };

    /**
     * Response -1005 is reported as code 2 and every other failure as code 1, both without
     * purchase data.
     */
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, PurchaseRecord record) {
            Log.d(tag, "Purchase finished: " + result + ", purchase: " + record);
            if (result.getResponse() == -1005) {
                Log.e(tag, "Error purchasing: " + result);
                notifyPurchaseResult(2, null, null, true);
            }
            else {
                if (result.isFailure()) {
                    Log.e(tag, "Error purchasing: " + result);
                    notifyPurchaseResult(1, null, null, true);
                } else {
                    Log.d(tag, "Purchase successful.");
                    // The consume callback continues the pending queue.
                    consumePurchase(record);
                    return;
                }
            }
            runNextPending();
        }
    };

    /**
     * The outcome is only logged; the purchase was already reported in consumePurchase, so a
     * failed consume never reaches purchaseCallback.
     */
    BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
        @Override
        public void onConsumeFinished(PurchaseRecord record, BillingResult result) {
            Log.d(tag, "Consumption finished. Purchase: " + record + ", result: " + result);

            if (result.isSuccess()) {
                Log.d(tag, "Consumption successful. Provisioning.");
            }
            else {
                Log.e(tag, "Error while consuming: " + result);
            }
            Log.d(tag, "End consumption flow.");
            runNextPending();
        }
    };

    /**
     * The retry keeps the same ids array, so changes to it by the caller before the retry runs are
     * seen.
     */
    public void querySkuDetails(final String[] ids) {
        if (helper==null || helper.isSetupDone() == false)
            return;
        if (helper.isAsyncInProgress()) {
            pendingActions.add(new PendingAction() {
                @Override
                public void run() {
                    querySkuDetails(ids);
                }
            });
        } else {
            helper.querySkuDetailsAsync(Arrays.asList(ids), querySkuListener);
        }
    }

    /**
     * Gathers the raw JSON of every SkuDetails in skuMap iteration order. On failure neither
     * productsCallback nor runNextPending is called, so the callback stays set for the next
     * successful query.
     */
    private BillingHelper.QueryInventoryListener querySkuListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d(tag, "Query skus finished.");
            if (result.isFailure()) {
                Log.e(tag, "Failed to query sku info: " + result);
                return;
            }
            Log.d(tag, "Query sku infos was successful.");
            String[] infos = new String[inventory.skuMap.size()];
            int i = 0;
            for (SkuDetails sku : inventory.skuMap.values()) {
                infos[i] = sku.json;
                ++i;
            }
            parseSkuDetails(infos);
        }
    };

    /**
     * A failed setup marks the manager unavailable, which makes purchase show an error dialog
     * instead of starting a flow.
     */
    @Override
    public void initialize(final PurchaseManager2.BillingSetupListener onSetup, final PurchaseManager2.PurchaseEventListener onPurchaseUpdated) {
        Log.d(tag, "Starting setup.");
        setupCallback = onSetup;
        purchaseCallback = onPurchaseUpdated;

        helper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d(tag, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.e(tag, "Problem setting up in-app billing: " + result);
                    available = false;
                } else {
                    Log.d(tag, "Setup successful.");
                }
                setSetupResult(result.isSuccess());
                if (result.isSuccess())
                    queryInventory();
            }
        });
    }

    // The setup result is not forwarded anywhere.
    private void setSetupResult(boolean success) {
    }

    /**
     * Holds one listener only: a second queryProducts before the first result arrives replaces it,
     * and the first listener is never called.
     */
    private PurchaseManager2.DataLoadListener productsCallback;

    @Override
    public void queryProducts(String[] ids, PurchaseManager2.DataLoadListener productsCallback) {
        this.productsCallback = productsCallback;
        querySkuDetails(ids);
    }


    /**
     * Overrides every getter to return its fields, so toMap exports the real values for store
     * products.
     */
    class StoreProduct extends ProductInfo {
        public StoreProduct() {            super();
        }
        public StoreProduct(String id, String caption, double amount, String code) {
            super();
            productId = id;
            title = caption;
            this.amount = amount;
            currencyCode = code;
        }

        @Override
        public String getProductId() {
            return productId;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public double getAmount() {
            return amount;
        }

        @Override
        public String getCurrencyCode() {
            return currencyCode;
        }
    }

    /**
     * Returns null when the id is absent; a value stored under the id that is not a ProductInfo
     * would fail the cast.
     */
    @Override
    public ProductInfo getProduct(String id) {
        ProductInfo ret = PurchaseManager2.getInstance().values.containsKey(id) ?
                (ProductInfo) PurchaseManager2.getInstance().values.get(id) : null;
        return ret;
    }

    /**
     * available starts true, so before setup finishes this reaches startPurchase, which then
     * returns silently.
     */
    @Override
    public void purchase(String id) {
        if (isAvailable()) {
            startPurchase(id);
        } else {
            String title = c.a.getString(R.string.error);
            String btn = c.a.getString(R.string.buttonCloseText);
            MessageDialog.show(title, IslandGameController.getLocalizedStringById(R.string.google_play_unavailable), btn, null);
        }
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    /**
     * Does nothing when no callback is waiting. The title is taken from the formatted "price"
     * text, and the amount from price_amount_micros unscaled, e.g. 990000 stays 990000. Entries
     * that fail to parse are skipped, and the callback receives the whole shared map, including
     * products loaded earlier, then is cleared so it fires once.
     */
    private void parseSkuDetails(String[] values) {
        if (productsCallback != null) {
            ArrayList<String> ids = new ArrayList<String>();
            for (String str : values) {
                try {
                    JSONObject json = new JSONObject(str);
                    StoreProduct product = new StoreProduct(
                            json.getString("productId"),
                            json.getString("price"),
                            json.getDouble("price_amount_micros"),
                            json.getString("price_currency_code")
                    );
                    PurchaseManager2.getInstance().values.put(product.getProductId(), product);
                    ids.add(json.getString("price"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            productsCallback.onDataLoaded(PurchaseManager2.getInstance().values);
            productsCallback = null;
        }
    }

    /**
     * Each getter parses the JSON again on every call and returns null or 0 when the field is
     * missing or the JSON cannot be parsed.
     */
    class PurchaseData implements PurchaseInfo {
        public PurchaseData() {

        }

        public PurchaseData(String json, String sign, boolean valid) {
            this.json = json;
            this.signature = sign;
            this.success = valid;
        }

        public String json;
        public String signature;
        public boolean success;

        @Override
        public String getOrderId() {
            try {
                JSONObject o = new JSONObject(json);
                return o.has("orderId")?o.getString("orderId"):null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * A verified purchase maps to 1, anything else, including the empty instances used for
         * failures, to 2.
         */
        @Override
        public int getPurchaseState() {
            return success?1:2;
        }

        @Override
        public String getProductId() {
            try {
                JSONObject o = new JSONObject(json);
                return o.has("productId")?o.getString("productId"):null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public double getPurchaseTime() {
            try {
                JSONObject o = new JSONObject(json);
                return o.has("purchaseTime")?o.getDouble("purchaseTime"):0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public String getOriginalJson() {
            return json;
        }

        @Override
        public String getSignature() {
            return signature;
        }
    }

    /**
     * Only code 0 carries JSON, signature and the check result; codes 1 and 2 get an empty
     * PurchaseData. Nothing is sent when no purchase listener is registered.
     */
    private void notifyPurchaseResult(final int result, final String json, final String signature, boolean success) {
        PurchaseInfo purchase = result == 0 ? new PurchaseData(json, signature, success) :
                new PurchaseData();

        if (purchaseCallback != null)
            purchaseCallback.onEvent(result, purchase);
    }

    /**
     * Each value must be a map in the format toMap produces; the outer key, not the row's
     * mProductID, becomes the store key. A null argument is ignored.
     */
    @Override
    public void loadProducts(HashMap<String, Object> products) {
        if (products != null) {
            for (String key : products.keySet()) {
                HashMap<String, Object> row = (HashMap<String, Object>) products.get(key);
                StoreProduct product = new StoreProduct();
                product.fromMap(row);
                PurchaseManager2.getInstance().values.put(key, product);
            }
        }
    }

}
