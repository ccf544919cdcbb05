/*
 * Picks one push backend per process and routes every registration call to it. checkManifest must
 * run first: it checks the Amazon messaging permission and receivers, and selects ADM only if all
 * checks pass. Otherwise it falls back to GCM's own manifest check and records the outcome in the
 * static pushState. All other methods switch on that field, so before checkManifest, or when
 * neither backend fits, they do nothing or return false or an empty id.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.elravo.fzmobile.helpers.IoHelper;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PushRegistrar {

    private static final String TAG = "PushRegistrar";

    private static final int STATE_NONE = 0;
    private static final int STATE_ADM = 1;
    private static final int STATE_GCM = 2;
    /**
     * Shared by every static method and written only by checkManifest; it starts as STATE_NONE.
     */
    private static int pushState = STATE_NONE;

    public static void checkDevice(final Context context) {
        // In STATE_NONE neither branch runs, so the check passes without doing anything.
        if (pushState == STATE_GCM) {
            GCMRegistrar.checkDevice(context);
        } else if (pushState == STATE_ADM) {
            try {
                // Creating an ADM instance is the availability test. Any Error, such as a missing
                // class, or any Exception raised here becomes UnsupportedOperationException.
                new ADM(context);
            } catch (Error e) {
                throw new UnsupportedOperationException("Device does not have package com.amazon.device.messaging.ADM");
            } catch (Exception e) {
                throw new UnsupportedOperationException("Device does not have package com.amazon.device.messaging.ADM");
            }
        }
    }

    public static void checkManifest(final Context context) {
        // Problems are collected rather than thrown so that a failed ADM check can still fall back
        // to GCM. The messages reach the log only if GCM fails too.
        ArrayList<String> errors = new ArrayList<>();

        final PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();
        final String permissionName = packageName + ".permission.RECEIVE_ADM_MESSAGE";
        // check if the permission was properly defined
        try {
            // Requires the app to declare the permission package name +
            // ".permission.RECEIVE_ADM_MESSAGE", e.g.
            // "com.example.app.permission.RECEIVE_ADM_MESSAGE".
            packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
        } catch (final PackageManager.NameNotFoundException e) {
            errors.add("IllegalStateException(Application does not define permission " + permissionName);
        }

        // get receivers
        ActivityInfo receivers[] = null;
        try {
            PackageInfo receiverInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
            receivers = receiverInfo.receivers;
        } catch (final PackageManager.NameNotFoundException e) {
            errors.add("IllegalStateException(Could not get receivers for package " + packageName + ")");
        }
        // A null array left by a failed lookup also lands here, so a missing package yields two
        // error entries.
        if (receivers == null || receivers.length == 0) {
            errors.add("IllegalStateException(No receiver for package " + packageName + ")");
        } else {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "number of receivers for " + packageName + ": " +
                        receivers.length);
            }
            final Set<String> allowedReceivers = new HashSet<>();
            // Collects only receivers guarded by the Amazon SEND permission; checkReceiver later
            // compares these names with the receivers that resolve each ADM action.
            for (final ActivityInfo receiver : receivers) {
                if ("com.amazon.device.messaging.permission.SEND".equals(receiver.permission)) {
                    allowedReceivers.add(receiver.name);
                }
            }
            if (allowedReceivers.isEmpty()) {
                errors.add("IllegalStateException(No receiver allowed to receive " +
                        "com.amazon.device.messaging.permission.SEND)");
            }
            // Each action must resolve to at least one receiver in this package, and every such
            // receiver must be in allowedReceivers. Any mismatch adds an error, which rules out
            // ADM.
            checkReceiver(context, allowedReceivers,
                    "com.amazon.device.messaging.intent.REGISTRATION", errors);
            checkReceiver(context, allowedReceivers,
                    "com.amazon.device.messaging.intent.RECEIVE", errors);
        }

        // ADM is chosen whenever every check passes, even if GCM would also work.
        if (errors.isEmpty()) {
            pushState = STATE_ADM;
        } else {
            try {
                // GCMRegistrar reports manifest problems by throwing; any exception leaves
                // pushState at STATE_NONE.
                GCMRegistrar.checkManifest(context);
                pushState = STATE_GCM;
            } catch (Exception e) {
                e.printStackTrace();
                pushState = STATE_NONE;
            }
        }

        // Errors are logged only when ADM was rejected and the GCM fallback also failed; a
        // successful fallback keeps the log quiet.
        if (!errors.isEmpty() && pushState != STATE_GCM) {
            for (int i = 0; i < errors.size(); i++) {
                Log.e(TAG, errors.get(i));
            }
        }
    }

    private static void checkReceiver(final Context context,
                                      final Set<String> allowedReceivers,
                                      final String action, ArrayList<String> errors) {
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        final Intent intent = new Intent(action);
        intent.setPackage(packageName);
        // setPackage limits the query to this app's own receivers.
        final List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
        if (receivers.isEmpty()) {
            errors.add("IllegalStateException(No receivers for action " + action);
        }
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Found " + receivers.size() + " receivers for action " +
                    action);
        }
        // make sure receivers match
        for (final ResolveInfo receiver : receivers) {
            final String name = receiver.activityInfo.name;
            if (!allowedReceivers.contains(name)) {
                errors.add("IllegalStateException(Receiver " + name +
                        " is not set with permission com.amazon.device.messaging.permission.SEND");
            }
        }
    }

    public static boolean isRegistered(final Context context) {
        if (pushState == STATE_ADM) {
            try {
                final ADM adm = new ADM(context);
                // A null id and an empty id both count as unregistered. Any Error or Exception
                // from the ADM library also gives false.
                return !(adm.getRegistrationId() == null || adm.getRegistrationId().equals(""));

            } catch (Exception e) {
                return false;
            } catch (Error error) {
                return false;
            }

        }
        if (pushState == STATE_GCM) {
            return GCMRegistrar.isRegistered(context);
        }
        return false;
    }

    public static void setRegisteredOnServer(final Context context, final boolean registered) {
        if (pushState == STATE_ADM) {
            // Stored as the text "true" or "false" in the default shared preferences;
            // isRegisteredOnServer parses it back.
            IoHelper.setProperty(context, "AmazonRegistrationState", Boolean.toString(registered));
        } else if (pushState == STATE_GCM){
            GCMRegistrar.setRegisteredOnServer(context, registered);
        }
    }

    public static boolean isRegisteredOnServer(final Context context) {
        if (pushState == STATE_ADM) {
            // A missing key yields "false", and any text other than "true" (ignoring case) parses
            // as false.
            return Boolean.parseBoolean(IoHelper.getProperty(context, "AmazonRegistrationState", "false"));
        } else if (pushState == STATE_GCM) { return GCMRegistrar.isRegisteredOnServer(context); }
        else return false;
    }

    public static void register(final Context context, final String... senderId) {
        // ADM registration takes no sender id
        if (pushState == STATE_ADM) {
            try {
                ADM adm = new ADM(context);
                // The id arrives later through ADMMessageHandler.onRegistered. Failures here are
                // swallowed, so the caller gets no signal.
                adm.startRegister();
            } catch (Exception e) {

            } catch (Error error) {

            }

        } else if (pushState == STATE_GCM){
            GCMRegistrar.register(context, senderId);
        }
    }

    public static void unregister(final Context context) {
        if (pushState == STATE_ADM) {
            try {
                new ADM(context).startUnregister();
            } catch (Exception e) {

            } catch (Error error) {

            }
        } else if (pushState == STATE_GCM){
            GCMRegistrar.unregister(context);
        }
    }

    public static String getRegistrationId(final Context context) {
        String id = "";
        if (pushState == STATE_ADM) {
            try {
                // Any Error or Exception from the ADM library gives an empty id; a null id
                // returned by ADM itself is passed back unchanged.
                id = new ADM(context).getRegistrationId();
            } catch (Error e) {
                id = "";
            } catch (Exception e) {
                id = "";
            }
        } else if (pushState == STATE_GCM) {
            id = GCMRegistrar.getRegistrationId(context);
        }
        return id;
    }

    private PushRegistrar() {
        // Throwing here keeps the class static-only, even if the constructor is reached through
        // reflection.
        throw new UnsupportedOperationException();
    }


}
