// Stand-in for the Amazon In-App Purchasing SDK's PurchasingService (not served by any registry): there is no Amazon Appstore here, so every
// request is answered FAILED on the main thread: no products (all asked skus unavailable), no receipt, no user id. Nothing is ever paid.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.UserData;

import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * Both requests return void here; the Amazon SDK returns a RequestId that the response
     * carries.
     */
    public static void getProductData(final Set<String> skus) {
        post(new Runnable() {
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.FAILED, skus));
            }
        });
    }

    public static void purchase(String sku) {
        post(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, new UserData(null)));
            }
        });
    }

    private static void post(Runnable answer) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }
}
