/*
 * Wraps the Google Play Billing client behind the shared purchase-manager interface. start builds
 * the client and opens a connection; the first successful setup reports completion, and any
 * disconnect schedules a reconnect one second later. Every billing operation is wrapped in a
 * ConnectionTask that runs at once when connected and is queued otherwise; each async callback
 * moves to the UI thread and calls performPossibleQueuedTasks, which releases one more queued
 * task. Purchases from the update listener or the startup query are reported to the purchase
 * delegate, and their tokens are kept in default shared preferences until acknowledge and consume
 * succeed, with retries every ten seconds. SKU details returned by a query are cached as Product
 * objects for getProductInfo.
 */
package com.garsanex.android.island.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every billing-library callback shown here is posted to the UI thread with runOnUiThread before
 * it touches the flags, the task queue or the delegates.
 */
public class GooglePurchaseManager implements CommonInterfacePurchaseManager {
    private final static String TAG = "GooglePurchaseManager";

    private Activity _activity = null;
    private BillingClient _client = null;

    private IslandPurchaseManager.PurchaseDelegate _purchaseDelegate = null;
    private IslandPurchaseManager.StartCompletedDelegate _startCompleteDelegate = null;

    /**
     * Filled only by querySkuDetails responses and keyed by SKU; buyProduct does not add to it.
     */
    private HashMap<String, IProduct> _productsCache = new HashMap<>();

    /**
     * A unit of work that needs the billing connection. onConnected runs when the connection is
     * up. onDisconnected runs when a queued task is drained while the connection is down, so the
     * task can report failure or schedule a retry.
     */
    private interface ConnectionTask {
        void onConnected();
        void onDisconnected();
    }

    /**
     * FIFO of tasks waiting for a connection; runConnectionCheckedTask appends to it and
     * performPossibleQueuedTasks removes one entry per call.
     */
    private ConcurrentLinkedQueue<ConnectionTask> _connectionEstablishedTasks = new ConcurrentLinkedQueue<>();

    /**
     * Makes start one-shot; with the null check on _client, later calls to start return early.
     */
    private AtomicBoolean _startCalled = new AtomicBoolean(false);
    /**
     * Ensures the start-completed delegate fires only for the first successful setup, not for
     * setups that follow a reconnect.
     */
    private AtomicBoolean _setupFinishedSuccessCalled = new AtomicBoolean(false);
    /**
     * True from a successful setup until a failed setup or a disconnect; runConnectionCheckedTask
     * uses it to choose between running a task now and queuing it.
     */
    private AtomicBoolean _connectionActive = new AtomicBoolean(false);
    /**
     * True while a startConnection request is in flight; it blocks a second connection attempt and
     * holds back queue draining until the setup result arrives.
     */
    private AtomicBoolean _connectionEstablishing = new AtomicBoolean(false);

    /**
     * Only stores the activity; no billing client exists until start is called.
     */
    public GooglePurchaseManager (Activity activity) {
        _activity = activity;
    }

    @Override
    public void cheatCallPaymentDone(String inAppId) {

    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void load(HashMap<String, Object> parameters) {

    }

    /**
     * The guards are checked in order: already connected, already connecting, or no client built
     * yet. _connectionEstablishing is set before the request, so a second call made before the
     * setup callback returns at once.
     */
    private void startConnection() {
        Log.d(TAG, "StartConnection-> begin");
        if (_connectionActive.get()) {
            Log.e(TAG, "StartConnection-> exit 1");
            return;
        }
        if (_connectionEstablishing.get()) {
            Log.e(TAG, "StartConnection-> exit 2");
            return;
        }
        if (_client == null) {
            Log.e(TAG, "StartConnection-> exit 3");
            return;
        }
        _connectionEstablishing.set(true);
        BillingClientStateListener stateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The flag is cleared first, so the performPossibleQueuedTasks call at the end of
                // this block is not stopped by its connecting check.
                _activity.runOnUiThread( () -> {
                    _connectionEstablishing.set(false);
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "StartConnection-> Connection established");
                        _connectionActive.set(true);
                        // After a disconnect, reconnects pass through here again, but the delegate
                        // is called with 0 only on the first success.
                        if (!_setupFinishedSuccessCalled.get()) {
                            _setupFinishedSuccessCalled.set(true);
                            if (_startCompleteDelegate != null) {
                                _startCompleteDelegate.execute(0);
                            }
                        }
                    } else {
                        // On failure the connection stays inactive, so the drain below hands the
                        // next queued task its onDisconnected path.
                        _connectionActive.set(false);
                        Log.e(TAG, "StartConnection-> setup failed with error: (" + billingResult.getResponseCode() + ")" + billingResult.getDebugMessage());
                    }
                    // Releases one queued task; on the first connection this is normally the
                    // ack-and-consume replay queued by startConnection.
                    performPossibleQueuedTasks();
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Both flags are cleared, so new tasks queue instead of running. One queued task
                // is drained through onDisconnected, and startConnection is posted 1000 ms later.
                // Its guards turn that call into a no-op if another attempt has already begun.
                _activity.runOnUiThread( () -> {
                    Log.d(TAG, "StartConnection-> Connection lost");
                    _connectionEstablishing.set(false);
                    _connectionActive.set(false);
                    performPossibleQueuedTasks();
                    runDelayedInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            startConnection();
                        }
                    }, 1000);
                });
            }
        };
        // Calls on the client in this class are made while holding the client's monitor.
        synchronized (_client) {
            _client.startConnection(stateListener);
        }

        // These two tasks are queued here on each connection attempt, first the replay of saved
        // tokens and then the owned-purchase check, so every reconnect retries stored tokens and
        // rechecks purchases. _connectionActive is normally still false at this point, so they
        // wait in the queue and run in that order as callbacks drain it.
        queueLoadAckAndConsumes();
        queueCheckPendingPurchases();
    }

    /**
     * Both branches replay every saved token through ackPurchase and consumePurchase and then
     * drain one task. Those calls go through runConnectionCheckedTask themselves, so while
     * disconnected they are queued again rather than lost.
     */
    private void queueLoadAckAndConsumes() {
        runConnectionCheckedTask(new ConnectionTask() {
            @Override
            public void onConnected() {
                Log.e(TAG, "StartConnection-> Check consume tasks connected");
                tryToLoadNotAckTokens();
                tryToLoadNonConsumedTokens();
                performPossibleQueuedTasks();
            }
            @Override
            public void onDisconnected() {
                Log.e(TAG, "StartConnection-> Check consume tasks disconnected");
                tryToLoadNotAckTokens();
                tryToLoadNonConsumedTokens();
                performPossibleQueuedTasks();
            }
        });
    }

    /**
     * Asks the client for all owned in-app purchases and sends them through processPurchases. This
     * is the same path used for new purchases, so an unacknowledged purchase from an earlier
     * session is reported to the delegate again.
     */
    private void queueCheckPendingPurchases() {
        Log.d(TAG, "\u0421heck"  + "PendingPurchases-> begin");
        if (_client == null) {
            Log.e(TAG, "\u0421heck"  + "PendingPurchases-> exit 3");
            return;
        }

        runConnectionCheckedTask(new ConnectionTask() {
            @Override
            public void onConnected() {
                PurchasesResponseListener listener = new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                                                         List<Purchase> purchases) {
                        // The response is handled on the UI thread like the other callbacks;
                        // processPurchases may call the purchase delegate several times before the
                        // next queued task is released.
                        _activity.runOnUiThread( () -> {
                            Log.d(TAG, "\u0421heck"  + "PendingPurchases-> Begin");
                            processPurchases(billingResult, purchases);
                            performPossibleQueuedTasks();
                        });
                    }
                };
                synchronized (_client) {
                    _client.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
                }
            }

            @Override
            public void onDisconnected() {
                // Nothing is reported when disconnected; the check is requeued on the next
                // connection attempt by startConnection.
                _activity.runOnUiThread(() -> {
                    performPossibleQueuedTasks();
                });
            }
        });
    }

    /**
     * Maps a billing result to delegate calls. An OK result with a list reports code 0 with a
     * valid transaction for each new purchase, or code 1 with an empty transaction when the
     * orderId is missing. USER_CANCELED reports code 2. Any other result, including OK with a null
     * list, reports code 1. For example, OK with two fresh purchases gives two code-0 calls, while
     * OK with null gives one code-1 call.
     */
    private void processPurchases(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "ProcessPurchases-> start");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            Log.d(TAG, "ProcessPurchases-> Success");
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Acknowledged purchases are skipped without a delegate call, and their tokens
                    // are not stored again.
                    if (purchase.isAcknowledged()) {
                        Log.d(TAG, "ProcessPurchases-> purchase already received: " + purchase.getOriginalJson());
                        continue;
                    }
                    if (purchase.getOrderId() != null) {
                        // Both tokens are stored before the delegate runs, so if acknowledge or
                        // consume does not finish, the replay queued on the next connection
                        // retries them.
                        savePurchaseTokenForAck(purchase.getPurchaseToken());
                        savePurchaseTokenForConsume(purchase.getPurchaseToken());
                        // Without a purchase delegate, nothing is reported and no ack or consume
                        // is started now; the tokens stay stored and are replayed on the next
                        // connection.
                        if (_purchaseDelegate != null) {
                            PaymentTransaction transaction = new PaymentTransaction(purchase.getOriginalJson(), purchase.getSignature(), true);
                            _purchaseDelegate.execute(0, transaction);

                            String purchaseToken = purchase.getPurchaseToken();
                            ackPurchase(purchaseToken);
                            // The consume is posted 500 ms after the acknowledge request is
                            // issued, so the acknowledge call always goes out first.
                            runDelayedInMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    consumePurchase(purchaseToken);
                                }
                            }, 500);
                        }
                    } else {
                        if (_purchaseDelegate != null) { // empty receipt
                            _purchaseDelegate.execute(1, new PaymentTransaction());
                        }
                    }
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    Log.d(TAG, "ProcessPurchases-> purchase state is pending: " + purchase.toString());
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    Log.d(TAG, "ProcessPurchases-> purchase state is unspecified:" + purchase.toString());
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "ProcessPurchases-> User canceled purchase");
            if (_purchaseDelegate != null) {
                _purchaseDelegate.execute(2, new PaymentTransaction());
            }
        } else {
            Log.e(TAG, "ProcessPurchases-> Other error: (" + billingResult.getResponseCode() + ")" + billingResult.getDebugMessage());
            if (_purchaseDelegate != null) {
                _purchaseDelegate.execute(1, new PaymentTransaction());
            }
        }
    }

    /**
     * When connected, onConnected runs synchronously on the caller's thread. Otherwise the task
     * waits until a setup, response or disconnect callback calls performPossibleQueuedTasks. A
     * null task is ignored.
     */
    private void runConnectionCheckedTask(ConnectionTask connectionTask) {
        if (connectionTask == null) {
            return;
        }
        if (!_connectionActive.get()) {
            _connectionEstablishedTasks.add(connectionTask);
        } else {
            connectionTask.onConnected();
        }
    }

    /**
     * Releases at most one task per call, and none while a connection attempt is in flight. Each
     * task's response calls this again, so the queue drains as a chain. For example, with three
     * tasks queued at setup, the setup callback runs the first, the first's response runs the
     * second, and so on.
     */
    private void performPossibleQueuedTasks() {
        if (_connectionEstablishing.get()) {
            return;
        }
        ConnectionTask task = _connectionEstablishedTasks.poll();
        if (task != null) {
            if (_connectionActive.get()) {
                task.onConnected();
            } else {
                task.onDisconnected();
            }
        }
    }

    /**
     * Handler() binds to the looper of the thread it is created on. Creating it inside
     * runOnUiThread therefore makes the delayed code, given in milliseconds, run on the main
     * thread. A null activity drops the code.
     */
    private void runDelayedInMainThread(Runnable code, int delay) {
       if (_activity == null) {
           return;
       }
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler();
                handler.postDelayed(code, delay);
            }
        });
    }

    /**
     * Adds the token to a string set in the default preferences; adding the same token twice
     * leaves one entry. Locking on the activity serializes the six token-storage helpers against
     * each other. The key is removed and committed, then the updated set is put and committed, so
     * the stored value is rewritten synchronously.
     */
    private void savePurchaseTokenForConsume(String token) {
        Log.d(TAG, "savePurchaseTokenForConsume-> " + token);
        if (_activity == null) {
            return;
        }
        synchronized (_activity) {
            final String keyPrefix = "google_purchase_manager_non_consumed_purchases";
            Set<String> array = PreferenceManager.getDefaultSharedPreferences(_activity).getStringSet(keyPrefix, new HashSet<String>());
            if (array == null) {
                array = new HashSet<>();
            }
            array.add(token);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(_activity).edit();
            editor.remove(keyPrefix);
            editor.commit();
            editor.putStringSet(keyPrefix, array);
            editor.commit();
        }
    }

    /**
     * Copies the stored set into a new HashSet before removing the token. A token that is not
     * present still causes the set to be rewritten, unchanged.
     */
    private void removePurchaseTokenForConsume(String token) {
        Log.d(TAG, "RemovePurchaseTokenForConsume-> try to remove: " + token);
        if (_activity == null) {
            return;
        }
        synchronized (_activity) {
            final String keyPrefix = "google_purchase_manager_non_consumed_purchases";
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_activity);
            Set<String> array = new HashSet(pref.getStringSet(keyPrefix, new HashSet<String>()));
            array.remove(token);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(_activity).edit();
            editor.remove(keyPrefix);
            editor.commit();
            editor.putStringSet(keyPrefix, array);
            editor.commit();
        }
    }

    /**
     * Returns the stored set, or an empty set if the key was never written; it returns null only
     * when there is no activity.
     */
    private Set<String> loadSavedPurchaseTokensForConsume() {
        Log.d(TAG, "LoadSavedPurchaseTokensForConsume->");
        if (_activity == null) {
            return null;
        }
        synchronized (_activity) {
            final String keyPrefix = "google_purchase_manager_non_consumed_purchases";
            Set<String> mStringSet = PreferenceManager.getDefaultSharedPreferences(_activity).getStringSet(keyPrefix, new HashSet<String>());
            return mStringSet;
        }
    }

    /**
     * Each saved token goes to consumePurchase, which removes it from storage only after a
     * successful or already-settled result.
     */
    private void tryToLoadNonConsumedTokens() {
        Set<String> array = loadSavedPurchaseTokensForConsume();
        if (array != null) {
            for (String token : array) {
                consumePurchase(token);
            }
        }
    }

    /**
     * Retries at two points: after a failed response, and when the task is drained while
     * disconnected. Both wait 10 * 1000 = 10,000 ms and then re-enter this method, so a retry that
     * still finds no connection is queued again.
     */
    private void consumePurchase(String purchaseToken) {
        if (_client == null) {
            Log.e(TAG, "\u0421onsume"  + "Purchase-> Client is null");
            return;
        }
        Log.d(TAG, "\u0421onsume"  + "Purchase-> Begin");
        runConnectionCheckedTask(new ConnectionTask() {
            @Override
            public void onConnected() {
                synchronized (_client) {
                    Log.d(TAG, "\u0421onsume" + "Purchase-> Build params purchase token: " + purchaseToken);
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            _activity.runOnUiThread(() -> {
                                // These three codes all count as settled, so the token is removed
                                // from storage and the retries stop. Any other code keeps the
                                // token stored and schedules another attempt.
                                if (  billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    ||
                                      billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED
                                    ||
                                      billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                                    ) {
                                    Log.d(TAG, "consumePurchase-> success for token: " + purchaseToken);
                                    removePurchaseTokenForConsume(purchaseToken);
                                } else {
                                    Log.e(TAG, "consumePurchase-> failed for token: " + purchaseToken);
                                    runDelayedInMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            consumePurchase(purchaseToken);
                                        }
                                    }, 10 * 1000);
                                }
                                performPossibleQueuedTasks();
                            });
                        }
                    };
                    // Java monitors are reentrant, so taking the client's lock again inside the
                    // outer block does not block.
                    synchronized (_client) {
                        _client.consumeAsync(consumeParams, listener);
                    }
                }
            }

            @Override
            public void onDisconnected() {
                // The retry is posted even though the connection is down; startConnection's
                // reconnect loop runs independently of it.
                _activity.runOnUiThread( () -> {
                    runDelayedInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            consumePurchase(purchaseToken);
                        }
                    }, 10 * 1000);
                    performPossibleQueuedTasks();
                });
            }
        });
    }

    /**
     * Same storage pattern as savePurchaseTokenForConsume, under a separate key, so a token can be
     * waiting for acknowledge and consume independently.
     */
    private void savePurchaseTokenForAck(String token) {
        Log.d(TAG, "SavePurchaseTokenForAck-> " + token);
        if (_activity == null) {
            return;
        }
        synchronized (_activity) {
            final String keyPrefix = "google_purchase_manager_non_ack_purchases";
            Set<String> array = PreferenceManager.getDefaultSharedPreferences(_activity).getStringSet(keyPrefix, new HashSet<String>());
            if (array == null) {
                array = new HashSet<>();
            }
            array.add(token);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(_activity).edit();
            editor.remove(keyPrefix);
            editor.commit();
            editor.putStringSet(keyPrefix, array);
            editor.commit();
        }
    }

    /**
     * Copy-then-remove, as in removePurchaseTokenForConsume, applied to the acknowledge set.
     */
    private void removePurchaseTokenForAck(String token) {
        Log.d(TAG, "RemovePurchaseTokenForAck-> try to remove: " + token);
        if (_activity == null) {
            return;
        }
        synchronized (_activity) {
            final String keyPrefix = "google_purchase_manager_non_ack_purchases";
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_activity);
            Set<String> array = new HashSet(pref.getStringSet(keyPrefix, new HashSet<String>()));
            array.remove(token);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(_activity).edit();
            editor.remove(keyPrefix);
            editor.commit();
            editor.putStringSet(keyPrefix, array);
            editor.commit();
        }
    }

    /**
     * Empty set when nothing was stored; null only without an activity.
     */
    private Set<String> loadSavedPurchaseTokensForAck() {
        Log.d(TAG, "LoadSavedPurchaseTokensForAck->");
       if (_activity == null) {
            return null;
        }
        synchronized (_activity) {
            final String keyPrefix = "google_purchase_manager_non_ack_purchases";
            Set<String> mStringSet = PreferenceManager.getDefaultSharedPreferences(_activity).getStringSet(keyPrefix, new HashSet<String>());
            return mStringSet;
        }
    }

    /**
     * Replays every stored token into ackPurchase; tokens leave storage only on an OK acknowledge
     * response.
     */
    private void tryToLoadNotAckTokens() {
        Set<String> array = loadSavedPurchaseTokensForAck();
        if (array != null) {
            for (String token : array) {
                ackPurchase(token);
            }
        }
    }

    /**
     * Unlike consumePurchase, only an OK response counts as success here; any other code,
     * including already-owned results, retries after 10,000 ms. A drain while disconnected also
     * reschedules the same call after 10 seconds.
     */
    private void ackPurchase(String purchaseToken) {
        if (_client == null) {
            Log.e(TAG, "AckPurchase-> Client is null");
            return;
        }
        Log.d(TAG, "AckPurchase"  + "-> Begin");
        runConnectionCheckedTask(new ConnectionTask() {
            @Override
            public void onConnected() {
                 synchronized (_client) {
                     Log.d(TAG, "AckPurchase" + "-> Build params purchase token: " + purchaseToken);
                     AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                             .setPurchaseToken(purchaseToken)
                             .build();

                     AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                         @Override
                         public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                             _activity.runOnUiThread(() -> {
                                 if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                     Log.d(TAG, "AckPurchase-> success for token: " + purchaseToken);
                                     removePurchaseTokenForAck(purchaseToken);
                                 } else {
                                     Log.e(TAG, "AckPurchase-> failed for token: " + purchaseToken);
                                     runDelayedInMainThread(new Runnable() {
                                         @Override
                                         public void run() {
                                             ackPurchase(purchaseToken);
                                         }
                                     }, 10 * 1000);
                                 }
                                 performPossibleQueuedTasks();
                             });
                         }
                     };
                     synchronized (_client) {
                         _client.acknowledgePurchase(params, listener);
                     }
                 }
            }

            @Override
            public void onDisconnected() {
                _activity.runOnUiThread( () -> {
                    runDelayedInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ackPurchase(purchaseToken);
                        }
                    }, 10 * 1000);
                    performPossibleQueuedTasks();
                });
            }
        });
    }

    /**
     * Queries details for all given ids in one in-app request. On OK, each returned SKU becomes a
     * Product with the formatted price as caption, the micros amount and the currency code, for
     * example 990000.0 for a price of 0.99. It is stored both in the response map and in
     * _productsCache. On an error, or when drained while disconnected, only the queue moves on and
     * the delegate is never called.
     */
    private void querySkuDetails(String[] inAppId, IslandPurchaseManager.ProductsInfoDelegate delegate) {
        if (_client == null) {
            Log.e(TAG, "QuerySkuDetails-> Client is null");
            return;
        }

        runConnectionCheckedTask(new ConnectionTask() {
            @Override
            public void onConnected() {
                synchronized (_client) {
                    // An empty id array still sends a request, with an empty list.
                    List<String> skuListKek = new ArrayList<String>();
                    for (String id: inAppId) {
                        Log.d(TAG, "QuerySkuDetails-> Add sku: " + id);
                        skuListKek.add(id);
                    }
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuListKek).setType(BillingClient.SkuType.INAPP);

                    SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            _activity.runOnUiThread( () -> {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    HashMap<String, Object> response = new HashMap<>();

                                    // Ids that the store does not return are absent from the map
                                    // handed to the delegate.
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        String sku = skuDetails.getSku();
                                        IProduct product = new Product(sku, skuDetails.getPrice(), skuDetails.getPriceAmountMicros(), skuDetails.getPriceCurrencyCode());
                                        response.put(sku, product);
                                        _productsCache.put(sku, product);
                                    }
                                    if (delegate != null) {
                                        delegate.execute(response);
                                    }
                                } else {
                                    Log.e(TAG, "QuerySkuDetails-> Query SKU details error: (" + billingResult.getResponseCode() + ")" + billingResult.getDebugMessage());
                                }
                                performPossibleQueuedTasks();
                            });
                        }
                    };
                    _client.querySkuDetailsAsync(params.build(), listener);
                }
            }

            @Override
            public void onDisconnected() {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        performPossibleQueuedTasks();
                    }
                });
            }
        });
    }

    /**
     * Runs only once: a second call returns because _client is set or _startCalled is true, so the
     * first pair of delegates is kept. The start delegate fires later, from the first successful
     * setup, not from this method.
     */
    @Override
    public void start(IslandPurchaseManager.StartCompletedDelegate startCompleteDelegate, IslandPurchaseManager.PurchaseDelegate purchaseDelegate) {
        Log.d(TAG, "Start-> begin");
        if (_client != null) {
            Log.d(TAG, "Start-> exit 1");
            return;
        }
        if (_startCalled.get()) {
            Log.d(TAG, "Start-> exit 2");
            return;
        }
        _startCalled.set(true);
        _startCompleteDelegate = startCompleteDelegate;
        _purchaseDelegate = purchaseDelegate;

        // Results of billing flows launched by buyProduct arrive here and take the same
        // processPurchases path as the startup purchase query.
        PurchasesUpdatedListener purchaseUpdate = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                _activity.runOnUiThread(() -> {
                    Log.d(TAG, "OnPurchasesUpdated-> start");
                    processPurchases(billingResult, purchases);
                    performPossibleQueuedTasks();
                });
            }
        };

        Log.d(TAG, "Start-> Client building");
        // enablePendingPurchases lets the store return PENDING purchases, which processPurchases
        // only logs.
        _client = BillingClient.newBuilder(_activity)
                .setListener(purchaseUpdate)
                .enablePendingPurchases()
                .build();

        startConnection();
    }

    /**
     * Results arrive asynchronously through the delegate and also fill the cache that
     * getProductInfo reads.
     */
    @Override
    public void updateProductsInfo(String[] inAppId, IslandPurchaseManager.ProductsInfoDelegate delegate) {
        querySkuDetails(inAppId, delegate);
    }

    /**
     * Reads the cache only; it returns null for any id not returned by an earlier
     * updateProductsInfo response.
     */
    @Override
    public IProduct getProductInfo(String id) {
        return _productsCache.get(id);
    }

    /**
     * A null product is ignored without calling the purchase delegate.
     */
    @Override
    public void buyProduct(IProduct product) {
        if (product != null) {
            buyProduct(product.getProductId());
        }
    }

    @Override
    public void buyProduct(String productId) { // queries the SKU details, then opens the billing flow for it
        if (_client == null) {
            Log.e(TAG, "BuyProduct-> Client is null");
            return;
        }

        // Each failure path reports code 1 with an empty transaction and drains one task. On
        // success nothing is reported here; the outcome comes through the update listener set in
        // start.
        runConnectionCheckedTask(new ConnectionTask() {
            @Override
            public void onConnected() {
                Log.d(TAG, "BuyProduct-> Add sku: " + productId);
                List<String> skuListKek = new ArrayList<String>();
                skuListKek.add(productId);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuListKek).setType(BillingClient.SkuType.INAPP);

                SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        _activity.runOnUiThread(() -> {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                SkuDetails selectedDetails = null;
                                // Only a single result whose SKU equals the requested id is
                                // accepted. An empty list, several results or a different SKU all
                                // fall through to the code-1 failure below.
                                if (skuDetailsList.size() == 1) {
                                    SkuDetails details = skuDetailsList.get(0);
                                    if (details.getSku().equals(productId)) {
                                        selectedDetails = details;
                                    }
                                }

                                if (selectedDetails != null) {
                                    Log.e(TAG, "BuyProduct-> Selected sku details: " + selectedDetails.toString());
                                    SkuDetails finalSelectedDetails = selectedDetails;
                                    // The launch is posted to the UI thread. If the flow opens
                                    // with OK, this path does not drain the queue; the later
                                    // purchase update does.
                                    Runnable code = () -> {
                                        synchronized (_client) {
                                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                    .setSkuDetails(finalSelectedDetails)
                                                    .build();

                                            BillingResult responseInfo = _client.launchBillingFlow(_activity, flowParams);

                                            int responseCode = responseInfo.getResponseCode();
                                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                                Log.d(TAG, "BuyProduct-> Window open success");
                                            } else {
                                                Log.e(TAG, "BuyProduct-> Window open failed with code " + responseCode);
                                                if (_purchaseDelegate != null) {
                                                    _purchaseDelegate.execute(1, new PaymentTransaction());
                                                }
                                                performPossibleQueuedTasks();
                                            }
                                        }
                                    };
                                    _activity.runOnUiThread(code);
                                } else {
                                    Log.e(TAG, "BuyProduct-> SKU list error: " + skuDetailsList);
                                    if (_purchaseDelegate != null) {
                                        _purchaseDelegate.execute(1, new PaymentTransaction());
                                    }
                                    performPossibleQueuedTasks();
                                }
                            } else {
                                Log.e(TAG, "BuyProduct-> Query SKU details error: (" + billingResult.getResponseCode() + ")" + billingResult.getDebugMessage());
                                if (_purchaseDelegate != null) {
                                    _purchaseDelegate.execute(1, new PaymentTransaction());
                                }
                                performPossibleQueuedTasks();
                            }
                        });
                    }
                };
                synchronized (_client) {
                    _client.querySkuDetailsAsync(params.build(), listener);
                }
            }

            @Override
            public void onDisconnected() {
                // A purchase request drained while disconnected fails immediately with code 1; it
                // is not retried.
                _activity.runOnUiThread(() -> {
                    if (_purchaseDelegate != null) {
                        _purchaseDelegate.execute(1, new PaymentTransaction());
                    }
                    performPossibleQueuedTasks();
                });
            }
        });
    }

    /**
     * False until start has built the client; after that it reflects the client's current ready
     * state.
     */
    @Override
    public boolean checkBillingSupported() {
        if (_client == null) {
            return false;
        }
        return _client.isReady();
    }

    /**
     * Holds the values from a SKU details response. The amount is in micros, as passed by
     * querySkuDetails. The no-argument constructor sets nothing.
     */
    class Product extends IProduct {

        public Product ()  {

        }

        public Product (String productID, String caption, double amount, String code) {
            super();
            mProductID = productID;
            mCaption = caption;
            mAmount = amount;
            mCode = code;
        }

        @Override
        public String getProductId() {
            return mProductID;
        }

        @Override
        public String getPriceCaption() {
            return mCaption;
        }

        @Override
        public double getCurrencyAmount() {
            return mAmount;
        }

        @Override
        public String getCurrencyCode() {
            return mCode;
        }
    }

    /**
     * Carries a purchase's original JSON and signature. Each getter parses mData again on every
     * call instead of caching it. Transactions built with the empty constructor are the ones sent
     * for errors and cancels.
     */
    class PaymentTransaction implements IPaymentTransaction {

        public PaymentTransaction()
        {
        }

        public PaymentTransaction(String data, String signature, boolean valid) {
            mData = data;
            mSignature = signature;
            mValid = valid;
        }

        public String mData;
        public String mSignature;
        public boolean mValid;

        /**
         * Returns the receipt's orderId, or null when the key is missing or the JSON fails to
         * parse.
         */
        @Override
        public String getId() {
            try {
                JSONObject receipt = new JSONObject(mData);
                if (receipt.has("orderId")) {
                    return receipt.getString("orderId");
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Valid purchase transactions give 1. Empty transactions keep mValid at its default false
         * and give 2.
         */
        @Override
        public int getStatus() {
            return mValid ? 1 : 2;
        }

        /**
         * Returns null when the receipt has no productId key or does not parse.
         */
        @Override
        public String getProductId() {
            try {
                JSONObject receipt = new JSONObject(mData);
                if (receipt.has("productId")) {
                    return receipt.getString("productId");
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Reads purchaseTime as a double; it returns 0 when the key is missing or parsing fails.
         */
        @Override
        public double getTimestamp() {
            try {
                JSONObject receipt = new JSONObject(mData);
                if (receipt.has("purchaseTime")) {
                    return receipt.getDouble("purchaseTime");
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }

            return 0;
        }

        /**
         * Returns the raw purchase JSON exactly as received; it is null for transactions built
         * with the empty constructor.
         */
        @Override
        public String getReceiptData() {
            return mData;
        }

        @Override
        public String getSignature() {
            return mSignature;
        }
    }
}
