/*
 * An uncaught exception handler that counts crashes in shared preferences, sends a crash report
 * when the network is up, then shows a warning dialog whose OK button hands the throwable to the
 * handler that was the default at construction time. The report is a key=value request string
 * holding the stack trace with its direct cause, session and memory figures, registered texture
 * names, the static game start count and, once a game has started, the game settings. Each part is
 * URL-encoded and posted through RequestManager. reportCrash can also be called directly for a
 * caught throwable.
 */
package com.garsanex.android.island.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.Looper;

import com.google.gson.Gson;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.events.StatReporter;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    /**
     * Set at construction; reportCrash sends the elapsed milliseconds as sessionTime.
     */
    private long startTime = System.currentTimeMillis();
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Static, so it counts game starts across all instances; a nonzero value adds the settings to
     * the report.
     */
    private static int gameStartCount = 0;
    private Activity activity;

    private ArrayList<String> textures = new ArrayList<String>();

    public CrashReporter(Activity activity) {
        this.activity = activity;
        // Captured once, here, so calls are forwarded to whatever handler was the default when
        // this object was built.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // With no active network, getActiveNetworkInfo returns null; the resulting exception
            // is caught and false is returned.
            return activeNetworkInfo.isConnectedOrConnecting();
        } catch (Exception ex) {
        }

        return false;
    }

    public void onGameStarted(boolean isShort) {
        CrashReporter.gameStartCount++;
    }

    public Thread.UncaughtExceptionHandler getDefaultHandler() {
        return defaultHandler;
    }

    public void addTexture(String texture) {
        textures.add(texture);
    }

    public void reportCrash(Throwable throwable) {
        SharedPreferences prefs = activity.getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE);
        // Read only for the report. When uncaughtException is the caller, the count already
        // includes this crash: a first crash stores 1 and reports totalCrashes=1.
        final int totalCrashes = prefs.getInt("totalCrashes", 0);

        // Without a network nothing is sent or queued; only the stored count remains.
        if (isNetworkAvailable()) {
            StackTraceElement[] stackTraceElements = throwable.getStackTrace();
            String stackTrace = throwable.toString() + "\n\n";
            stackTrace += "--------- Stack trace ---------\n\n";
            for (int i = 0; i < stackTraceElements.length; i++) {
                stackTrace += "    " + stackTraceElements[i].toString() + "\n";
            }
            stackTrace += "-------------------------------\n\n";

            // Only the direct cause is listed; with no cause, the section holds just its
            // separators.
            stackTrace += "--------- Cause ---------\n\n";
            Throwable cause = throwable.getCause();
            if (cause != null) {
                stackTrace += cause.toString() + "\n\n";
                stackTraceElements = cause.getStackTrace();
                for (int i = 0; i < stackTraceElements.length; i++) {
                    stackTrace += "    " + stackTraceElements[i].toString() + "\n";
                }
            }
            stackTrace += "-------------------------------\n\n";

            try {
                // Each field is URL-encoded on its own, so its newlines and '&' characters cannot
                // break the request's key=value layout.
                String reportData = URLEncoder.encode(stackTrace, "UTF-8");

                // Stays -1 when the package lookup fails.
                int versionCode = -1;
                try {
                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    versionCode = pInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                }

                StringBuilder infoData = new StringBuilder();
                infoData.append("totalCrashes=").append(totalCrashes).append("\n");
                infoData.append("sessionTime=").append((System.currentTimeMillis() - startTime)).append("\n");
                infoData.append("textures:");
                for (String texture : textures) {
                    infoData.append(texture).append(";");
                }
                infoData.append("\n");
                infoData.append("gameStarted=").append(gameStartCount).append("\n");
                infoData.append("native size: ").append(Debug.getNativeHeapSize()).append("\n");
                infoData.append("native allocated size: ").append(Debug.getNativeHeapAllocatedSize()).append("\n");
                infoData.append("native free size: ").append(Debug.getNativeHeapFreeSize()).append("\n");
                infoData.append("Heap size: ").append(Runtime.getRuntime().totalMemory()).append("\n");

                String infoDataStr = URLEncoder.encode(infoData.toString(), "UTF-8");

                String saveData = null;
                // Settings are attached only after at least one onGameStarted call. Any failure
                // while converting them leaves saveData null, and the save field is left out.
                if (CrashReporter.gameStartCount > 0) {
                    HashMap<String, Object> saveObject = ServiceLocator.getGameController().getSettings();
                    try {
                        StringBuilder builder = new StringBuilder();
                        n jsonParser = new n();
                        String json = jsonParser.a(saveObject);
                        saveData = URLEncoder.encode(json, "UTF-8");
                    } catch (Exception ex) {
                    }
                }

                // Example body: crashReport&vercode=12&data=...&info=..., with &save=... appended
                // when settings are available.
                StringBuilder request = new StringBuilder(200);
                request.append("crashReport");
                request.append("&vercode=").append(versionCode);
                request.append("&data=").append(reportData);
                request.append("&info=").append(infoDataStr);
                if (saveData != null) {
                    request.append("&save=").append(saveData);
                }
                // A RequestManager is created when getInstance returns null, then getInstance is
                // asked again for the post.
                if (RequestManager.getInstance() == null) {
                    RequestManager requestManager = new RequestManager(activity);
                }
                RequestManager.getInstance().requestPost(StatReporter.defaultStatUrl, request.toString(), 0, 0, null);
            } catch (UnsupportedEncodingException e) {
            }

        }
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        // Блокируем сохранение
        IslandGameController.saveBlocked = true;

        // commit writes synchronously, so the incremented count is stored before reporting or any
        // hand-off.
        SharedPreferences prefs = activity.getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE);
        final int totalCrashes = prefs.getInt("totalCrashes", 0);
        prefs.edit().putInt("totalCrashes", totalCrashes + 1).commit();

        throwable.printStackTrace();
        // Reporting runs before the previous handler or any dialog receives the throwable.
        reportCrash(throwable);
        // On the main thread the previous handler is called at once, and if that call returns, the
        // dialog below is shown as well; on other threads the previous handler is reached only
        // through the dialog's OK.
        if (Looper.getMainLooper().getThread() == thread) {
            defaultHandler.uncaughtException(thread, throwable);
        }

        // Out-of-memory errors get their own message; both dialogs forward the same thread and
        // throwable when OK is tapped.
        if (throwable instanceof OutOfMemoryError) {
            MessageDialog.show(activity.getString(R.string.warningTitleText),
                    IslandGameController.getLocalizedStringById(R.string.not_enough_memory_msg),
                    activity.getString(R.string.buttonOkText), new MessageDialog.Callback() {
                        @Override
                        public void onClick() {
                            defaultHandler.uncaughtException(thread, throwable);
                        }
                    });
        } else {
            MessageDialog.show(activity.getString(R.string.warningTitleText),
                    IslandGameController.getLocalizedStringById(R.string.app_crash),
                    activity.getString(R.string.buttonOkText), new MessageDialog.Callback() {
                        @Override
                        public void onClick() {
                            defaultHandler.uncaughtException(thread, throwable);
                        }
                    });
        }
    }
}
