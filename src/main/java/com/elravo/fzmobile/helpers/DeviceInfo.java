/*
 * Static accessors that read device facts from the platform: locale, build brand and model, OS
 * release, carrier, Android id, advertising id, a matching account email, and the FzUDID. Nothing
 * is cached, so every call queries again. getFzUdid and getAdvertisingId can block the calling
 * thread.
 */
package com.elravo.fzmobile.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Gathers all possible information about device
 */
public final class DeviceInfo {
    public static String getLanguage2() {
        // Returns only the language code, e.g. "en" for an en_US default locale, whereas getLocale
        // returns "en_US".
        return Locale.getDefault().getLanguage();
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getDeviceName() {
        // Joins brand and model with one space, e.g. brand "acme" and model "X1" give "acme X1".
        return MessageFormat.format("{0} {1}", Build.BRAND, Build.MODEL);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getFzUdid(){
        // Blocks until the UDID manager reports its data, then returns null if the id is still not
        // ready.
        FzUDID_manager.waitForData();
        String fzudid = null;
        try {
            fzudid = FzUDID_manager.getFzUDID();
        } catch (FzNotReadyException e) { }
        return fzudid;
    }

    public static String getCarrierName(Context context){
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    public static String getAdvertisingId(final Context context) {
        Logger logger = Logger.getLogger("AdvertisingClient");
        String advertisingId = null;
        try {
            int playServiceResult = GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context);
            // 0 is the success result code. Any other status skips the lookup and leaves the id
            // null, and any exception is logged and also yields null.
            if (playServiceResult == 0) {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (adInfo != null) {
                    advertisingId = adInfo.getId();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Can't get advertising info");
        }
        return advertisingId;
    }

    public static String getAndroidId(final Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAccountEmail(final Context context) {
        AccountManager manager = AccountManager.get(context);
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        // Searches Google accounts first, then all accounts, and returns the first name that
        // matches the email pattern; returns null if none matches.
        Account[] accounts = manager.getAccountsByType("com.google");
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }

        accounts = manager.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }

        return null;
    }

    public static void sleep(long milliseconds){
        try {
            // An interrupt ends the sleep early and is swallowed, which leaves the thread's
            // interrupt status cleared.
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) { }
    }

}
