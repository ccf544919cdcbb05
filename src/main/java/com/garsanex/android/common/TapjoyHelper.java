/*
 * initTapjoy must run before the pause, resume and offer calls, because they all go through the
 * connect instance it creates, and it sets the Tapjoy user id to the GUID from InstallationId. The
 * flag checks read from ServiceLocator's user profile and game controller rather than from Tapjoy.
 */
package com.garsanex.android.common;

import android.app.Activity;

import com.garsanex.android.island.services.ServiceLocator;
import com.tapjoy.TapjoyConnect;

/**
 * Wraps the Tapjoy SDK setup and calls, plus a profile flag check and a guest mode check.
 */
public class TapjoyHelper {
    public static void initTapjoy(Activity activity)
    {
//      Tapjoy connecting
        TapjoyConnect.requestTapjoyConnect(activity, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
        String guid = InstallationId.getGuid(activity);
        TapjoyConnect.getTapjoyConnectInstance().setUserID(guid);
    }

    public static boolean hasCheatFlag()
    {
        // Masking with a positive constant gives a non-negative value, so "> 0" means the 0x8000
        // bit is set.
        boolean uf = (ServiceLocator.getUserProfile().getFlags() & 0x8000) > 0;
        return uf;
    }

    public static boolean isUserFlagSet()
    {
        boolean uf = false;
        try
        {
            // Any exception while reading the guest mode is logged and treated as false.
            uf = ServiceLocator.getGameController().isGuestMode();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return uf;

    }

    public static boolean isCheatDetected()
    {
        // Both the profile bit and guest mode must hold.
        return hasCheatFlag() && isUserFlagSet();
    }

    public static void pauseTapjoy()
    {
        try
        {
            // Exceptions are printed and swallowed so the lifecycle callback that calls this keeps
            // running.
            TapjoyConnect.getTapjoyConnectInstance().appPause();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void resumeTapjoy()
    {
        try
        {
            TapjoyConnect.getTapjoyConnectInstance().appResume();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void showOffers2()
    {
        // Unlike pause and resume, exceptions here propagate to the caller.
        TapjoyConnect.getTapjoyConnectInstance().showOffers();
    }
}
