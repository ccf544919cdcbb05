/*
 * Sends the auction's two server requests, buying a pool item and fetching an event's pool, as
 * POST requests to the social service's app URL. Both go through sendRequest, which sets the
 * request lock, shows a "please wait" block window and posts the send onto the OpenGL view. Each
 * listener clears the lock, reports server errors or a network failure through the error window,
 * calls the caller's delegate and then hides the block window. The lock and the block window are
 * shared by both requests, so only one auction request is in flight at a time.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlockWindow;
import com.garsanex.android.island.ui.boss.ErrorHandlerWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class AuctionManager {

    /**
     * The delegate may be null. onSuccess receives the parsed response map; onError is called when
     * the response cannot be parsed, when the request fails, or, for buys only, when the server
     * returns an error.
     */
    public interface RequestDelegate{
        void onSuccess(Object response);
        void onError();
    }

    /**
     * Assigned on the OpenGL view's thread by the runnable in showBlockWindow, and cleared by
     * hideBlockWindow.
     */
    private BlockWindow mBlockWindow;

    /**
     * Stays true from the moment sendRequest accepts a request until its listener runs; volatile
     * so that a write from the callback thread is seen by the next caller.
     */
    private volatile boolean lockRequest = false;

    /**
     * Asks the server to buy resource resId; a call made while another auction request is pending
     * is dropped, and its delegate is never called.
     */
    public void requestBuy(String resId, final RequestDelegate delegate){
        String request = "auctionPoolBuy&resId=" + resId;
        sendRequest(request, new RequestManager.RequestAdapter() {
            @Override
            public void onSuccess(int status, byte[] rawData) {
                // The lock is released before the delegate runs, so a request started from inside
                // the delegate is not dropped.
                lockRequest = false;
                // The body is decoded with the platform's default charset before it is parsed as
                // JSON.
                String responseData = new String(rawData);
                HashMap<String, Object> answer = RequestManager.instance().parseJSONResponse(status, responseData);
                if (answer != null) {
                    // A response with an error key shows the error window and is passed to the
                    // delegate's onError.
                    if (answer.containsKey("error")) {
                        errorHandling(answer);
                        if (delegate != null) {
                            delegate.onError();
                        }
                    } else {
                        if (delegate != null) {
                            delegate.onSuccess(answer);
                        }
                    }

                } else if (delegate != null) {
                    // An unparseable response goes to onError without showing the error window.
                    delegate.onError();
                }
                hideBlockWindow();
            }

            @Override
            public void onFailure() {
                lockRequest = false;
                // A transport failure shows a localized network-error message and then calls
                // onError.
                showNetworkError();
                if (delegate != null) {
                    delegate.onError();
                }
                hideBlockWindow();
            }
        });
    }

    /**
     * Fetches the pool for the given event and auction id, which are appended to the request
     * string as they are.
     */
    public void requestPool(int eventId, String auctionId, final RequestDelegate delegate){
        String request = "auctionPool&eventId=" + String.valueOf(eventId) + "&auctionId=" + auctionId;
        sendRequest(request, new RequestManager.RequestAdapter() {
            @Override
            public void onSuccess(int status, byte[] rawData) {
                lockRequest = false;
                String responseData = new String(rawData);
                HashMap<String, Object> answer = RequestManager.instance().parseJSONResponse(status, responseData);
                if (answer != null) {
                    // Unlike requestBuy, an error response still reaches onSuccess after the error
                    // window is shown, so the delegate has to check for the "error" key itself.
                    if (answer.containsKey("error")) {
                        errorHandling(answer);
                    }
                    if (delegate != null) {
                        delegate.onSuccess(answer);
                    }
                } else if (delegate != null) {
                    delegate.onError();
                }
                hideBlockWindow();
            }

            @Override
            public void onFailure() {
                lockRequest = false;
                showNetworkError();
                if (delegate != null) {
                    delegate.onError();
                }
                hideBlockWindow();
            }
        });
    }

    /**
     * Builds a local pool map with timeEnd 20 and an items list: one building item, a second
     * building item added only when Math.random() exceeds 0.5, and then seven separate but
     * identical "bone" resource entries, for eight or nine items in all.
     */
    private static HashMap<String, Object> getFakePool(){
        HashMap<String, Object> pool = new HashMap<>();
        HashMap<String, Object> item1 = new HashMap<>();
        HashMap<String, Object> item2;
        HashMap<String, Object> item3;

        ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        item1.put("name", "parachute_club");
        item1.put("type", "building");
        item1.put("priceType", 1);
        item1.put("price", 666);
        item1.put("discount", "50");
        item1.put("count", 1);

        items.add(item1);

        item2 = new HashMap<>();
        item2.put("name", "hotel_oasis");
        item2.put("type", "building");
        item2.put("priceType", 2);
        item2.put("price", 666);
        item2.put("count", 1);

        if (Math.random() > 0.5) {
            items.add(item2);
        }

        item3 = new HashMap<>();
        item3.put("name", "bone");
        item3.put("type", "resource");
        item3.put("priceType", 1);
        item3.put("price", 666);
        item3.put("discount", "50");
        item3.put("count", 1);

        items.add(item3);

        item3 = new HashMap<>();
        item3.put("name", "bone");
        item3.put("type", "resource");
        item3.put("priceType", 1);
        item3.put("price", 666);
        item3.put("discount", "50");
        item3.put("count", 1);

        items.add(item3);

        item3 = new HashMap<>();
        item3.put("name", "bone");
        item3.put("type", "resource");
        item3.put("priceType", 1);
        item3.put("price", 666);
        item3.put("discount", "50");
        item3.put("count", 1);

        items.add(item3);

        item3 = new HashMap<>();
        item3.put("name", "bone");
        item3.put("type", "resource");
        item3.put("priceType", 1);
        item3.put("price", 666);
        item3.put("discount", "50");
        item3.put("count", 1);

        items.add(item3);

        item3 = new HashMap<>();
        item3.put("name", "bone");
        item3.put("type", "resource");
        item3.put("priceType", 1);
        item3.put("price", 666);
        item3.put("discount", "50");
        item3.put("count", 1);

        items.add(item3);

        item3 = new HashMap<>();
        item3.put("name", "bone");
        item3.put("type", "resource");
        item3.put("priceType", 1);
        item3.put("price", 666);
        item3.put("discount", "50");
        item3.put("count", 1);

        items.add(item3);

        item3 = new HashMap<>();
        item3.put("name", "bone");
        item3.put("type", "resource");
        item3.put("priceType", 1);
        item3.put("price", 666);
        item3.put("discount", "50");
        item3.put("count", 1);

        items.add(item3);

        pool.put("timeEnd", 20);
        pool.put("items", items);

        return pool;
    }

    /**
     * The server's error map is handed unchanged to the error window.
     */
    public static void errorHandling(HashMap<String, Object> errorResult){
        ErrorHandlerWindow.show(errorResult);
    }

    public static void showNetworkError(){
        // A map holding only "msg" makes the error window show the localized auction network-error
        // text.
        HashMap<String, Object> errorResult = new HashMap<>();
        errorResult.put("msg", Game.getStringById(R.string.auction_network_error_msg));
        ErrorHandlerWindow.show(errorResult);
    }

    /**
     * When a request is already pending, the new one is ignored and its listener is never called;
     * otherwise the actual send is posted to run later on the OpenGL view.
     */
    protected void sendRequest(final String request, final RequestManager.RequestListener listener) {
        if (lockRequest){
            return;
        }
        lockRequest = true;
        showBlockWindow();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                RequestManager.instance().sendPostRequest(ServiceLocator.getSocial().getAppUrl(), request, 7000, 2, listener);
            }
        });
    }

    public void showBlockWindow() {
        // Any current window is dismissed first, so the null check below then holds and a fresh
        // window is always requested.
        hideBlockWindow();

        if (mBlockWindow == null) {
            final String text = Game.getStringById(R.string.pleaseWaitText);
            // The window is created later on the GL view's thread, so mBlockWindow stays null
            // until that runnable runs, and a hideBlockWindow call made before then finds nothing
            // to dismiss.
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                @Override
                public void run() {
                    mBlockWindow = new BlockWindow(null, text);
                }
            });
        }
    }

    public void hideBlockWindow() {
        if (mBlockWindow != null) {
            mBlockWindow.dismiss();
            mBlockWindow = null;
        }
    }

    /**
     * Returns true only after the posted runnable has created the window and before it is hidden.
     */
    public boolean blockWindowIsShow() {
        return mBlockWindow != null;
    }

}
