// Stand-in for the legacy GCM client library's GCMRegistrar (gcm.jar, served by no registry): the device lacks GCM support, so checkDevice
// and checkManifest throw, there is never a registration id, and register/unregister do nothing.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
    }

    /**
     * Always throws here; the GCM library throws only when the manifest lacks the GCM permission
     * or receiver.
     */
    public static void checkManifest(Context context) {
        throw new IllegalStateException("GCM is not available");
    }

    public static String getRegistrationId(Context context) {
        return "";
    }

    public static boolean isRegistered(Context context) {
        return false;
    }

    public static void register(Context context, String... senderIds) {
    }

    public static void unregister(Context context) {
    }

    public static boolean isRegisteredOnServer(Context context) {
        return false;
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
    }
}
