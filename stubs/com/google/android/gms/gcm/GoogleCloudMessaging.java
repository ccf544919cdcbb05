// Stand-in for Google Cloud Messaging (play-services-gcm is served by no registry): only the token scope name its callers pass.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
