/*
 * Sends auction requests to the social service's server URL and turns the parsed responses into
 * callback calls and error dialogs. buyAuctionPool and loadAuctionPool each build a query string
 * and a listener, then go through request. request allows one call at a time through the volatile
 * busy flag and shows a wait dialog before posting the network call. Each listener clears busy,
 * reports success or failure, and hides the wait dialog when the response or the network failure
 * arrives.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.dialogs.WaitDialog;
import com.garsanex.android.island.dialogs2.ErrorDialog;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialManager;

import java.util.HashMap;

public class AuctionPoolClient {
    public interface AuctionCallback {
        public void onSuccess(Object changes);
        public void onFailure();
    }


    /**
     * Buys the given pool. A response with an "error" key shows that error and calls onFailure,
     * any other parsed response goes to onSuccess, and an unparsable response goes to onFailure.
     */
    public void buyAuctionPool(String poolId, final AuctionCallback callback) {
        String method = "auctionPoolBuy";
        String params = "&resId=" + poolId;

        RequestManager.CancellableRequestListener m_requestListener = new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int code, byte[] response) {
                // Cleared before the callbacks run, so a callback that issues a new request is not
                // dropped by the busy check.
                busy = false;
                String resp = new String(response);
                HashMap<String, Object> desDat = RequestManager.getInstance().parseResponse(code, resp);

                if (desDat != null) {
                    if (desDat.containsKey("error")) {
                        showError(desDat);
                        if (callback != null) {
                            callback.onFailure();
                        }
                    } else if(callback != null) {
                        callback.onSuccess(desDat);
                    }
                } else if (callback != null) {
                    callback.onFailure();
                }

                hideLoading();
            }

            // Failure path of the listener: shows the network error dialog, fails the callback and
            // clears the loading state.
            @Override
            public void getUidList() {
                busy = false;
                showNetworkError();

                if (callback != null) {
                    callback.onFailure();
                }

                hideLoading();
            }
        };
        request(method +  params, m_requestListener);
    }

    /**
     * Loads the auction pool for an event id and auction id. Unlike the buy call, a response
     * carrying "error" still reaches onSuccess after the error dialog is shown, so callers must
     * check for that key themselves.
     */
    public void loadAuctionPool(int poolId, String auctionOpId, final AuctionCallback callback) {
        String method = "auctionPool";
        String params = "&eventId=" + String.valueOf(poolId) + "&auctionId=" + auctionOpId;

        RequestManager.CancellableRequestListener m_requestListener = new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int code, byte[] response) {
                busy = false;
                String resp = new String(response);
                HashMap<String, Object> desDat = RequestManager.getInstance().parseResponse(code, resp);

                if (desDat != null) {
                    if (desDat.containsKey("error")) {
                        showError(desDat);
                    }

                    if(callback!=null) {
                        callback.onSuccess(desDat);
                    }
                } else if (callback != null) {
                    callback.onFailure();
                }

                hideLoading();
            }

            @Override
            public void getUidList() {
                busy = false;
                showNetworkError();

                if (callback != null) {
                    callback.onFailure();
                }

                hideLoading();
            }
        };
        request(method +  params, m_requestListener);
    }

    public static void showError(HashMap<String, Object> desDat) {
        ErrorDialog.show(desDat);
    }

    public static void showNetworkError() {
        HashMap<String, Object> errorData = new HashMap<String, Object>();
        errorData.put("msg", IslandGameController.getLocalizedStringById(R.string.auction_network_error_msg));
        ErrorDialog.show(errorData);
    }

    /**
     * While busy is true, further calls are dropped without touching their listener, so the
     * callback passed for such a call never fires.
     */
    protected void request(final String data, final RequestManager.RequestListener requestListener) {
        if (!busy) {
            busy = true;
            showLoading();
            org.cocos2d.h.c.h().f().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            SocialManager socialManager = ServiceLocator.getSocialService();
                            String url = socialManager.getServerUrl();

                            RequestManager.getInstance().requestPost(url, data, TIMEOUT, RETRY_COUNT, requestListener);
                        }
                    }
            );
        }
    }


    /**
     * Any existing wait dialog is dismissed first. The new one is created inside a posted
     * runnable, so progressDialog stays null, and isLoading stays false, until that runnable runs.
     */
    public void showLoading() {
        hideLoading();

        if (progressDialog == null) {
            final String text = IslandGameController.getLocalizedStringById(R.string.pleaseWaitText);
            org.cocos2d.h.c.h().f().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            progressDialog = new WaitDialog(null, text);
                        }
                    }
            );

        }
    }

    /**
     * Dismisses the dialog and forgets it; does nothing when there is no dialog.
     */
    public void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public boolean isLoading() {
        return progressDialog != null;
    }

    private WaitDialog progressDialog;


    private static final int    TIMEOUT                = 7000;
    private static final int    RETRY_COUNT            = 2;

    /**
     * volatile so a write from any thread is visible to the next busy check.
     */
    private volatile boolean busy = false;
}
