/*
 * Handles uncaught exceptions by counting the crash in shared preferences, sending a URL-encoded
 * crash report as a POST when the device is online, and showing an alert whose OK button passes
 * the exception to the handler that was default at construction. The report combines the stack
 * trace and direct cause, the version code, the session length, textures registered through
 * addLoadedTexture and the gameStarted counter. It also includes heap figures and, once a game has
 * started, the profile serialized as JSON. Callers feed this state through addLoadedTexture and
 * setGameStarted before a crash happens.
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
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.network.IslandNetworkActionManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class UncaughtExceptionStatSender implements Thread.UncaughtExceptionHandler{
    /**
     * Handler that was the default when this object was built; every crash is eventually forwarded
     * to it.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    /**
     * Set when the object is created; sessionTime in the report is the number of milliseconds
     * since then.
     */
    private long startTime = System.currentTimeMillis();
    private ArrayList<String> loadedTextures = new ArrayList<String>();
    /**
     * Static, so all instances share the count; a value above zero makes the report include the
     * serialized profile.
     */
    private static int gameStarted = 0;

    private Activity activity;
    public UncaughtExceptionStatSender(Activity app) {
        activity = app;
        defaultUEH =  Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Returns true only for an active network that is connected or connecting; any exception
     * thrown during the check yields false.
     */
    private boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Each call adds one to the shared static counter.
     */
    public void setGameStarted(boolean started) {
        gameStarted = gameStarted + 1;
    }
    public Thread.UncaughtExceptionHandler getDefaultUncaughtExceptionHandler() {
        return defaultUEH;
    }
    public void addLoadedTexture(String loadedTexture){
        this.loadedTextures.add(loadedTexture);
    }

    /**
     * Does nothing when offline. The crash total read here already includes the current crash,
     * because uncaughtException commits the increment first; a third crash therefore reports
     * totalCrashes=3.
     */
    public void sendReport(Throwable ex) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE);
        int totalCrashes = sharedPreferences.getInt("totalCrashes", 0);

        if (isOnline()) {
            StackTraceElement[] arr = ex.getStackTrace();
            String report = ex.toString() + "\n\n";
            report += "--------- Stack trace ---------\n\n";
            for (int i=0; i<arr.length; i++) {
                report += "    "+arr[i].toString()+"\n";
            }
            report += "-------------------------------\n\n";

            report += "--------- Cause ---------\n\n";
            // Only the direct cause is written, and deeper causes are not followed; the section
            // stays empty when there is no cause.
            Throwable cause = ex.getCause();
            if(cause != null) {
                report += cause.toString() + "\n\n";
                arr = cause.getStackTrace();
                for (int i = 0; i < arr.length; i++) {
                    report += "    " + arr[i].toString() + "\n";
                }
            }
            report += "-------------------------------\n\n";

            try {
                String data = URLEncoder.encode(report, "UTF-8");
                PackageInfo pInfo = null;
                // Stays -1 if the package lookup fails, and the report is still sent.
                int versionCode = -1;
                try {
                    pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    versionCode = pInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                }

                StringBuilder infoData = new StringBuilder();
                infoData.append("totalCrashes=");
                infoData.append(totalCrashes);
                infoData.append("\n");
                infoData.append("sessionTime=");
                infoData.append(System.currentTimeMillis() - startTime);
                infoData.append("\n");
                infoData.append("textures:");
                for(String texture : loadedTextures){
                    infoData.append(texture);
                    infoData.append(";");
                }
                infoData.append("\n");
                infoData.append("gameStarted=");
                infoData.append(gameStarted);
                infoData.append("\n");

                infoData.append("native size: ").append(Debug.getNativeHeapSize()).append("\n");
                infoData.append("native allocated size: ").append(Debug.getNativeHeapAllocatedSize()).append("\n");
                infoData.append("native free size: ").append(Debug.getNativeHeapFreeSize()).append("\n");
                infoData.append("Heap size: ").append(Runtime.getRuntime().totalMemory()).append("\n");
                // Each section is URL-encoded on its own so its newlines and symbols survive as
                // form values joined with & below.
                String infoEncode = URLEncoder.encode(infoData.toString(), "UTF-8");
                String saveBase = null;
                // The profile is serialized only after at least one setGameStarted call; a failure
                // while converting leaves saveBase null, so the save parameter is omitted.
                if(gameStarted > 0) {
                    HashMap<String, Object> dict = ServiceLocator.getGameService().dictionaryForProfile();
                    String save = null;
                    try{
                        Gson g = new Gson();
                        save = g.toJson(dict);
                        saveBase = URLEncoder.encode(save, "UTF-8");
                    }catch(Exception e){

                    }
                }
                // The body starts with the bare token crashReport, followed by the vercode, data
                // and info parameters and the optional save parameter.
                StringBuilder sb = new StringBuilder(200);
                sb.append("crashReport");
                sb.append("&vercode=");
                sb.append(versionCode);
                sb.append("&data=");
                sb.append(data);
                sb.append("&info=");
                sb.append(infoEncode);
                if(saveBase != null) {
                    sb.append("&save=");
                    sb.append(saveBase);
                }

                // instance() is read again right after, so constructing a RequestManager must make
                // it available there.
                if(RequestManager.instance() == null) {
                    new RequestManager(activity);
                }

                RequestManager.instance().sendPostRequest(IslandNetworkActionManager.STAT_REQUEST_URL, sb.toString(), 0, 0, null);
            } catch (UnsupportedEncodingException e) {
            }
        }
    }

    /**
     * The crash count is committed synchronously with commit before sendReport runs, so the report
     * sees the incremented total.
     */
    public void uncaughtException(final Thread thread, final Throwable ex) {
        Game.noMoreSaveGame = true;
        SharedPreferences sharedPreferences = activity.getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE);
        int totalCrashes = sharedPreferences.getInt("totalCrashes", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("totalCrashes", totalCrashes + 1);
        editor.commit();

        ex.printStackTrace();
        sendReport(ex);
        // A crash on the main thread goes to the previous handler immediately, before any alert;
        // crashes on other threads reach it only through the alert's OK button below.
        if(Looper.getMainLooper().getThread() == thread) {
            defaultUEH.uncaughtException(thread, ex);
        }
        // Out-of-memory errors get the not-enough-memory message and every other throwable gets
        // the generic crash message; both OK buttons forward to the previous handler.
        if(ex instanceof OutOfMemoryError) {
            AlertLayer.showAlert(activity.getString(R.string.warningTitleText), Game.getStringById(R.string.not_enough_memory_msg), activity.getString(R.string.buttonOkText), new AlertLayer.OnClickListener() {

                @Override
                public void onClick() {
                    defaultUEH.uncaughtException(thread, ex);
                }
            });
        }
        else {
            AlertLayer.showAlert(activity.getString(R.string.warningTitleText), Game.getStringById(R.string.app_crash), activity.getString(R.string.buttonOkText), new AlertLayer.OnClickListener() {

                @Override
                public void onClick() {
                    defaultUEH.uncaughtException(thread, ex);
                }
            });
        }
    }
}
