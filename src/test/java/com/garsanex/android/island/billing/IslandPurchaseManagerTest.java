/*
 * Checks a purchase made while the billing service never answers. The test clears the manager
 * singleton, registers a fake store billing service on the shadow package manager, and records
 * each listener call. It then advances the main looper far enough for the billing client's timeout
 * to fire. The purchase must be reported as sent and then as failed, and billing must read as
 * unsupported.
 */
package com.garsanex.android.island.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IslandPurchaseManagerTest {

    // The manager is a process-wide singleton; each test starts it over its own activity.
    @Before
    public void forgetEarlierManager() throws Exception {
        // Reflection clears the static instance field. Renaming that field would make
        // getDeclaredField throw NoSuchFieldException here.
        Field instance = IslandPurchaseManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    // The device has a Play Store whose billing service never answers, so the billing client
    // keeps connecting until its own timeout and the purchase waiting for it fails.
    @Test
    public void purchaseReachesTheBillingClientAndEndsUnpaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCDirector.theApp = activity;
        // Registers a service that resolves the billing bind intent in the store package, so the
        // client finds something to bind to.
        ResolveInfo store = new ResolveInfo();
        store.serviceInfo = new ServiceInfo();
        store.serviceInfo.packageName = "com.android.vending";
        store.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), store);

        // Records listener calls in order, as "sent" followed by the product id, or as a bare
        // event name.
        final ArrayList<String> calls = new ArrayList<String>();
        IslandPurchaseManager.getInstance().addObserver(new IslandPurchaseManager.IslandPurchaseManagerListener() {
            public void paymentTransactionDone(IPaymentTransaction transaction) { calls.add("done"); }
            public void purchaseCanceled() { calls.add("canceled"); }
            public void purchaseFailed() { calls.add("failed"); }
            public void purchaseIsSent(String productId) { calls.add("sent " + productId); }
        });

        IslandPurchaseManager.getInstance().buyProductWithoutInfo("com.elravo.pia.lotteryticket1");
        // Idling the looper over 60 seconds of clock lets the client's delayed timeout callbacks
        // run.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);

        assertFalse(IslandPurchaseManager.getInstance().checkBillingSupported());
        // Only "sent" and then "failed" may appear, with no "done" or "canceled".
        assertEquals("[sent com.elravo.pia.lotteryticket1, failed]", calls.toString());
    }
}
