/*
 * Statistics hooks called by the game, where every method except onRealPayment has an empty body.
 * onRealPayment checks the reported in-app price and, when it looks invalid, sends a warning
 * report through the game service.
 */
package com.garsanex.android.island.util;

import android.content.Context;

import com.garsanex.android.island.services.ServiceLocator;

public class GIStatHelper {
    private static final String _packageName = "com.garsanex.android" + ".island";
    private static final String ANDROID_SECRET = "YOUR_ANDROID_SECRET";
    private static final String ANDROID_APP_ID = "YOUR_ANDROID_APP_ID";
    private static final String AMAZON_SECRET = "YOUR_AMAZON_SECRET";
    private static final String AMAZON_APP_ID = "YOUR_AMAZON_APP_ID";

    private static final String _secretKey = ANDROID_SECRET;
    private static final String _appId = ANDROID_APP_ID;

    public static final String EVENT_START_TUTORIAL = "tutorStart_DBinit";
    public static final String EVENT_START_LOADING = "startLoading";
    public static final String EVENT_END_LOADING = "endLoading";

    /**
     * When set, onRealPayment returns immediately.
     */
    private static boolean _crashed = false;

    public static void onRealPayment(String productId, String nativePurchaseId, float inAppPriceMicro, String inAppCurrencyISOCode) {
        if(_crashed)
            return;

        // Prices arrive in micro-units, so 4,990,000 becomes 4.99. A price above 100000 or a zero
        // micro value is reported; for example, 0 or 2e11 micro both trigger a report.
        float inAppPrice = inAppPriceMicro / 1e6f;
        if(inAppPrice > 100000 || inAppPriceMicro == 0)
        {
            try {
                String additionalInfo = "";
                additionalInfo += "inAppPrice wrong new format" + "\n";
                additionalInfo += "paymentId = " + nativePurchaseId + "\n";
                additionalInfo += "inAppPriceMicro = " + inAppPriceMicro + "\n";
                additionalInfo += "inAppPrice = " + inAppPrice + "\n";
                additionalInfo += "inAppCurrencyISOCode = " + inAppCurrencyISOCode + "\n";
                // The report appends the current call stack, taken from a new Throwable, to show
                // which caller passed the price. Any exception while reporting is swallowed so the
                // payment path continues.
                StackTraceElement []elems = (new Throwable()).getStackTrace();
                for(StackTraceElement el :elems)
                    additionalInfo += el.toString() + "\n";
                ServiceLocator.getGameService().sendWarningReport(additionalInfo);
            } catch (Exception e){}
        }
    }

    /**
     * Currency, tutorial, lifecycle and level events are accepted but not recorded.
     */
    public static void inFlowGameCurrency(String currencySourceString, long amount) {
    }

    public static void outFlowGameCurrency(String currencySourceString, long amount) {
    }

    public static void tutorial(int tutorID) {
    }

    public static void init(Context context) {
    }

    public static void start() {
    }

    public static void realPayment(String productId, String nativePurchaseId, String inAppVendor, String pdata, float inAppPriceMicro, String inAppCurrencyISOCode) {
    }

    public static void levelUp(int levelID) {
    }

    public static void suspend() {
    }

    public static void resume() {
    }
}
