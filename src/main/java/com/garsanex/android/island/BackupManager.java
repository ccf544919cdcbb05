/*
 * Builds a restore dialog that lists saved game snapshots from local files and from a server, and
 * restores the one the user picks. The public entry points end in showBackupListDialog. It fills
 * the shared backups list from disk, opens a RestoreDialog on it, then asks the server for remote
 * rows, which onRemoteBackupsLoaded appends before re-sorting and pushing the list to the dialog.
 * The dialog reports back through the RestoreListener methods: selectBackup reads the chosen entry
 * from a file on a worker thread or fetches it from the server, and restoreBackup hands it to the
 * game controller. Paths that close the dialog go through resetState, which clears the per-session
 * fields.
 */
package com.garsanex.android.island;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.google.gson.Gson;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.JsonObjectDeserializer;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.SaveManager;
import com.garsanex.android.island.dialogs.RestoreDialog;
import com.garsanex.android.island.dialogs.WaitDialog;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

public class BackupManager implements RestoreDialog.RestoreListener
{
    public static String serverUrl = "https://api.example/ep.php";

    private SaveManager storage;
    private Activity activity;
    private RestoreDialog backupDialog;
    /**
     * Rows shown in the dialog. The row at index 0 is pinned (currentBackup when given), local
     * rows carry a "localPath" key and remote rows do not. Null outside a session.
     */
    private ArrayList<HashMap<String, Object>> backups;
    /**
     * True only when openBackupDialog or openBackupDialogAt got fromWarning set. It makes
     * restoreBackup skip the before_restore snapshot, and makes closing the dialog call
     * setVisible(true) on the game controller.
     */
    private boolean fromAutoOpen;
    /**
     * Snapshot passed in by the caller. collectBackups stamps it with the current time in seconds
     * and puts it at index 0, which selectBackup treats as "close without restoring".
     */
    private HashMap<String, Object> currentBackup;
    /**
     * Only one wait dialog is tracked. hideLoadingIndicator dismisses it and nulls the field so
     * that showLoadingIsland can create a new one.
     */
    private WaitDialog loadingDialog;
    /**
     * Set only by openBackupDialogAt (0 through openBackupDialog) and reset to 0 by resetState.
     * restoreBackup passes this value, not the row chosen in selectBackup, to the controller.
     */
    private int selectedIndex;


    // LIFECYCLE

    public BackupManager(SaveManager storage, Activity activity)
    {
        this.storage = storage;
        this.activity = activity;
        selectedIndex = 0;
    }


    // ENTRY POINTS

    public void openBackupDialog(boolean fromWarning, HashMap<String, Object> bkp)
    {
        openBackupDialogAt(fromWarning, bkp, 0);
    }

    public void openBackupDialogAt(boolean fromWarning, HashMap<String, Object> bkp, int backupID)
    {
        // While RestoreDialog.isOpen is set, a second call is ignored, so the running session's
        // fields are not overwritten.
        if (RestoreDialog.isOpen)
        {
            return;
        }

        fromAutoOpen = fromWarning;
        selectedIndex = backupID;
        currentBackup = bkp;

        // An explicit open stores 4 as the counter, so decrementAutoOpenCounter will show the
        // dialog four more times (4 to 3, 3 to 2, 2 to 1, 1 to 0) before it stops.
        SharedPreferences prefs = activity.getSharedPreferences("ApplicationPrefsFile", 0);
        prefs.edit().putInt("bmAutoOpenCounter", 4).commit();

        // The dialog and its message are built inside a Runnable posted to the activity's UI
        // thread.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showBackupListDialog(4);
            }
        });
    }

    public void decrementAutoOpenCounter(HashMap<String, Object> bkp)
    {
        if (RestoreDialog.isOpen)
        {
            return;
        }

        currentBackup = bkp;

        SharedPreferences prefs = activity.getSharedPreferences("ApplicationPrefsFile", 0);
        // A missing key reads as 0, so this method shows nothing until an explicit open has stored
        // a count.
        final int counter = prefs.getInt("bmAutoOpenCounter", 0);

        // Example: a stored 2 becomes 1, and the dialog message shows 1. At 0 the method returns
        // without showing anything.
        if (counter > 0)
        {
            prefs.edit().putInt("bmAutoOpenCounter", counter - 1).commit();

            // Opens from the counter are never auto-opens, so a restore started from here still
            // writes the before_restore snapshot first.
            fromAutoOpen = false;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showBackupListDialog(counter - 1);
                }
            });
        }
    }


    // UI

    private void showBackupListDialog(int backupAttempts)
    {
        // backupAttempts is substituted into the localized message, so the user sees 4 after an
        // explicit open and the decremented count otherwise.
        String comment = String.format(activity.getResources().getString(R.string.reserve_msg1_2), backupAttempts);

        // Local rows must be in the list before the dialog is built. The dialog must exist before
        // loadRemoteBackups runs, because its callbacks end in backupDialog.setItems.
        collectBackups();

        backupDialog = new RestoreDialog(backups, this, true, comment);

        loadRemoteBackups();
    }

    private void loadRemoteBackups()
    {
        final Resources res = activity.getResources();
        final RequestManager.CancellableRequestListener request = new RequestManager.CancellableRequestListener()
        {
            @Override
            public void onRawResponse(int status, byte[] rawData)
            {
                // A request cancelled from the wait dialog is ignored here, since onCancelled has
                // already shown the local-only list.
                if (cancelled)
                {
                    return;
                }
                String jsonText = new String(rawData);
                HashMap<String, Object> response = RequestManager.getInstance().parseResponse(status, jsonText);

                hideLoadingIndicator();

                boolean success = false;
                ArrayList<HashMap<String, Object>> backups = null;

                // Any parsed response without an "error" key counts as success. The "data" value,
                // if present, is taken as the list of remote rows and may be null.
                if (response != null && !response.containsKey("error"))
                {
                    success = true;

                    try
                    {
                        backups = (ArrayList<HashMap<String, Object>>) response.get("data");
                    }
                    catch (Exception e)
                    {
                        success = true;
                    }
                }

                onRemoteBackupsLoaded(backups, success);
            }

            @Override
            public void getUidList()
            {
                if (cancelled)
                {
                    return;
                }

                hideLoadingIndicator();
                // The dialog keeps its local rows and is told the remote load failed. A connection
                // error message is then shown on top of it.
                onRemoteBackupsLoaded(null, false);

                MessageDialog.show(res.getString(R.string.errorConnection),
                                   res.getString(R.string.loadRemotesFailedText),
                                   res.getString(R.string.buttonCloseText),
                                   null);
            }
        };

        WaitDialog.Callback onCancel = new WaitDialog.Callback()
        {
            @Override
            public void onCancelled()
            {
                // Cancelling calls updateRetryIndex(true) on the request and shows the list with
                // local rows only, flagged as a failed remote load.
                request.updateRetryIndex(true);
                onRemoteBackupsLoaded(null, false);
                hideLoadingIndicator();
            }
        };

        // The wait dialog is stored before the request starts, so every callback path can dismiss
        // it through hideLoadingIndicator.
        loadingDialog = new WaitDialog(onCancel, res.getString(R.string.loadingBackupsInfoText));
        RequestManager.getInstance().requestPost(serverUrl, "userFullInfoList", 10000, 2, request);
    }

    private void loadBackupEntry(String fileName, String metaName)
    {
        try
        {
            // Row values are Strings whether read from the meta file or derived from the profile,
            // matching the String date that sortBackupsByDate parses.
            HashMap<String, Object> entry = new HashMap<String, Object>();
            File file = new File(activity.getFilesDir(), fileName);
            File metaFile = new File(activity.getFilesDir(), metaName);

            // A missing or zero-length save file throws into the catch below, which logs the name
            // and adds no row.
            if (!file.exists())
            {
                throw new Exception();
            }

            if (file.length() == 0)
            {
                throw new Exception();
            }

            // The meta file is a comma-separated list of key:value pairs. For
            // "money1:500,level:12" the row gets money1="500" and level="12", and any token that
            // does not split into exactly two parts is dropped.
            if (metaFile.exists())
            {
                FileReader reader = new FileReader(metaFile);
                char[] chars = new char[(int) metaFile.length()];
                //noinspection ResultOfMethodCallIgnored
                reader.read(chars);
                String text = new String(chars);
                StringTokenizer tokenizer = new StringTokenizer(text, ",");
                while (tokenizer.hasMoreElements())
                {
                    String keyValue = tokenizer.nextToken();
                    String[] keysAndValues = keyValue.split(":");
                    if (keysAndValues.length == 2)
                    {
                        entry.put(keysAndValues[0], keysAndValues[1]);
                    }
                }
            }
            else
            {
                // Without a meta file, the whole profile is loaded to read money1, money2 and exp
                // from its "meta" map. A null profile counts as a failed read.
                HashMap<String, Object> entryData = storage.loadProfile(fileName, null);

                if (entryData == null)
                {
                    throw new Exception();
                }

                HashMap<String, Object> entryMeta = (HashMap<String, Object>) entryData.get("meta");
                int money1 = CommonUtils.toInt(entryMeta.get("money1"));
                int money2 = CommonUtils.toInt(entryMeta.get("money2"));
                int exp = CommonUtils.toInt(entryMeta.get("exp"));
                // The level is not read from the profile; it is computed from the experience value
                // by the user profile.
                int level = ServiceLocator.getUserProfile().getLevelForExp((long) exp);

                entry.put("money1", String.valueOf(money1));
                entry.put("money2", String.valueOf(money2));
                entry.put("exp", String.valueOf(exp));
                entry.put("level", String.valueOf(level));
            }

            // The save file's modification time, in seconds, becomes the row's sort key.
            entry.put("date", String.valueOf(file.lastModified() / 1000));
            // selectBackup uses this key to tell a local row from a remote one.
            entry.put("localPath", fileName);

            //noinspection SpellCheckingInspection
            Log.v("BackupManager", "loaded: " + fileName);

            backups.add(entry);
        }
        catch (Exception e)
        {
            //noinspection SpellCheckingInspection
            Log.e("BackupManager", "failed to read " + fileName);
        }
    }

    private void sortBackupsByDate()
    {
        if (backups == null || backups.size() == 0)
        {
            return;
        }

        // The row at index 0 when sorting starts is captured by identity and kept there by the
        // comparator.
        final HashMap<String, Object> first = backups.get(0);

        Collections.sort(backups,
                         new Comparator()
                         {
                             @Override
                             public int compare(Object o1, Object o2)
                             {
                                 return compareByDate((HashMap<String, Object>) o1, (HashMap<String, Object>) o2);
                             }

                             public int compareByDate(HashMap<String, Object> o1, HashMap<String, Object> o2)
                             {
                                 String s1 = (String) o1.get("date");
                                 String s2 = (String) o2.get("date");
                                 int result;

                                 // Any comparison involving the pinned row puts that row first, so
                                 // it stays at index 0 even after remote rows are merged in.
                                 if (o1 == first)
                                 {
                                     result = 1;
                                 }
                                 else if (o2 == first)
                                 {
                                     result = -1;
                                 }
                                 else if (s1 == null)
                                 {
                                     result = -1;
                                 }
                                 else if (s2 == null)
                                 {
                                     result = 1;
                                 }
                                 else
                                 {
                                     long date1 = 0;
                                     long date2 = 0;

                                     try
                                     {
                                         date1 = Long.parseLong(s1);
                                         date2 = Long.parseLong(s2);
                                     }
                                     catch (NumberFormatException ignored)
                                     {
                                     }

                                     // The result is negated on return, which puts the newest
                                     // first. Dates 200 and 100 give 100, returned as -100, so 200
                                     // comes first.
                                     result = (int) (date1 - date2);
                                 }

                                 return -result;
                             }
                         });
    }

    private void collectBackups()
    {
        backups = new ArrayList<HashMap<String, Object>>();

        // The caller's snapshot gets the current time and goes in first, so the sort pins it at
        // index 0.
        if (currentBackup != null)
        {
            currentBackup.put("date", String.valueOf(System.currentTimeMillis() / 1000));
            backups.add(0, currentBackup);
        }

        int buildVer = CommonUtils.getVersionCode(activity);
        // Versions are scanned from the current build down to 62. With build 70, lookupDepth is 8,
        // so backup_70.sav through backup_62.sav and their "upd" variants are tried. Below build
        // 62 the loop does not run.
        int lookupDepth = buildVer - 62;

        // The limit is checked before each version, and each version can add two rows, so the list
        // can reach 21 before the before_restore row is added.
        for (int i = 0; i <= lookupDepth && backups.size() < 20; i++)
        {
            String regName = "backup_" + (buildVer - i) + ".sav";
            String metaName = "backup_" + (buildVer - i) + ".meta";
            String updVersionFile = "upd" + regName;
            String updMetaName = "upd" + metaName;

            loadBackupEntry(regName, metaName);
            loadBackupEntry(updVersionFile, updMetaName);
        }

        // before_restore is the name restoreBackup passes to createBackup when it saves the
        // current game before a restore.
        loadBackupEntry("before_restore.sav", "before_restore.meta");

        //noinspection SpellCheckingInspection
        Log.v("BackupManager", "total backups : " + String.valueOf(backups.size()));

        sortBackupsByDate();
    }

    private void onRemoteBackupsLoaded(ArrayList<HashMap<String, Object>> remoteBackups, boolean success)
    {
        // Remote rows have no "localPath" key, so selecting one goes through loadRemoteBackup.
        if (remoteBackups != null)
        {
            for (HashMap<String, Object> backup : remoteBackups)
            {
                backups.add(backup);
            }
        }

        sortBackupsByDate();
        // The second argument is true when the remote load did not succeed.
        backupDialog.setItems(backups, !success);
    }

    private void showLoadingIsland()
    {
        // An existing wait dialog is reused instead of stacking a second one. A wait dialog made
        // here has no cancel callback.
        if (loadingDialog == null)
        {
            String text = activity.getResources().getString(R.string.loadingIslandText);
            loadingDialog = new WaitDialog(null, text);
        }
    }

    private void hideLoadingIndicator()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Ends a session: it dismisses any wait dialog and the restore dialog, then clears every
     * per-session field, so the next open starts from a fresh list.
     */
    private void resetState()
    {
        hideLoadingIndicator();

        backups = null;

        if (backupDialog != null)
        {
            backupDialog.dismiss();
        }

        backupDialog = null;
        currentBackup = null;
        fromAutoOpen = false;
        selectedIndex = 0;

        // If the tutorial is still running, its current step is reloaded after the dialog closes.
        if (!TutorialManager.getInstance().isOver())
        {
            TutorialManager.getInstance().reloadStep();
        }
    }


    // BACKUP ROUTINES

    private void restoreBackup(final HashMap<String, Object> bkpData)
    {
        final Resources res = activity.getResources();

        // A null profile, from a failed file read or remote fetch, shows the generic load error
        // and leaves the restore dialog open.
        if (bkpData == null)
        {
            hideLoadingIndicator();
            String errtext = res.getString(R.string.loadFailedText);
            MessageDialog.show(res.getString(R.string.error), errtext, res.getString(R.string.buttonCloseText), null);
            return;
        }

        showLoadingIsland();

        final GameController controller = ServiceLocator.getGameController();

        controller.runOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                // Outside an auto-open, the game being replaced is first saved as
                // "before_restore", but only when storage reports a current file.
                if (!fromAutoOpen)
                {
                    String currentFile = storage.getCurrentFile();
                    if (currentFile != null)
                    {
                        storage.createBackup(currentFile, "before_restore", null);
                    }
                }

                // The loaded data and selectedIndex go to the controller's matchesFilter. The
                // treasure-map event and isRunning follow in that order.
                controller.matchesFilter(bkpData, selectedIndex);

                EventBus.getInstance().notifyListeners("NotifyCheckTreasureMaps", null, null);

                controller.isRunning();

                // The dialog loses its listener before resetState dismisses it, so it can no
                // longer call back into this manager once the restore has run.
                if (backupDialog != null)
                {
                    backupDialog.setListener(null);
                }

                // Cleanup and the success message are posted back to the activity's UI thread from
                // inside the controller's runOnUi work.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        resetState();

                        String infoTitle = res.getString(R.string.infoTitleText);
                        String restoredText = res.getString(R.string.islandRestoredText);
                        String buttonOk = res.getString(R.string.buttonOkText);

                        MessageDialog.show(infoTitle, restoredText, buttonOk, null);
                    }
                });
            }
        });
    }

    private void loadRemoteBackup(HashMap<String, Object> bkp)
    {
        String date = (String) bkp.get("date");
        // A remote row is requested by its "date" value, appended to the request string.
        String url = "userFullInfoGet&date=" + date;
        final Resources res = activity.getResources();
        final RequestManager.CancellableRequestListener request = new RequestManager.CancellableRequestListener()
        {
            @Override
            public void onRawResponse(int status, byte[] rawData)
            {
                String data = new String(rawData);
                //noinspection unchecked
                HashMap<String, Object> response = RequestManager.getInstance().parseResponse(status, data);
                HashMap<String, Object> restoredData = null;

                hideLoadingIndicator();

                if (response != null && !response.containsKey("error"))
                {
                    try
                    {
                        // Here the profile arrives as JSON text in the "data" field, not as an
                        // already parsed map.
                        String jsonData = (String) response.get("data");
                        com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
                        gsonBuilder.registerTypeAdapter(Object.class, new JsonObjectDeserializer());
                        Gson gson = gsonBuilder.create();

                        // The wait dialog was just dismissed, so a new one is shown and the island
                        // view refreshed before the parse and the restore run.
                        showLoadingIsland();
                        reloadIsland();

                        // If the response has an error, restoredData stays null, and restoreBackup
                        // shows the load error for it.
                        restoredData = gson.fromJson(jsonData, HashMap.class);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        restoredData = null;
                    }
                }

                restoreBackup(restoredData);
            }

            @Override
            public void getUidList()
            {
                if (cancelled)
                {
                    return;
                }

                hideLoadingIndicator();
                // Passing null makes restoreBackup show the load error.
                restoreBackup(null);
            }
        };

        WaitDialog.Callback onCancel = new WaitDialog.Callback()
        {
            @Override
            public void onCancelled()
            {
                hideLoadingIndicator();
                // Cancelling only closes the wait dialog and marks the request. The restore dialog
                // stays open on the same list.
                request.updateRetryIndex(true);
            }
        };

        loadingDialog = new WaitDialog(onCancel, res.getString(R.string.loadingBackupText));
        RequestManager.getInstance().requestPost(serverUrl, url, 10000, 2, request);
    }


    // DELEGATE

    public void selectBackup(final int backupID)
    {
        // Negative indexes are ignored.
        if (backupID < 0)
        {
            return;
        }

        // Index 0 is the pinned row, so choosing it closes the session without restoring. After an
        // auto-open, the game controller is made visible first.
        if (backupID == 0)
        {
            if (fromAutoOpen)
            {
                GameController controller = ServiceLocator.getGameController();
                controller.setVisible(true);
            }

            resetState();

            return;
        }

        // An index past the end of the list is ignored.
        if (backups != null && backupID < backups.size())
        {
            final HashMap<String, Object> backup = backups.get(backupID);

            if (backup.containsKey("localPath"))
            {
                final String localPath = (String) backup.get("localPath");
                showLoadingIsland();

                // The file is read on a new thread, and restoreBackup is called on the UI thread
                // with the result. restoreBackup treats a null result as a load failure.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        reloadIsland();
                        final HashMap<String, Object> restoredData = storage.loadProfile(localPath, null);

                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                restoreBackup(restoredData);
                            }
                        });
                    }
                }).start();
            }
            else
            {
                loadRemoteBackup(backup);
            }
        }
    }


    // RESTORE-LISTENER

    @Override
    public void onSlotChosen(int choice)
    {
        selectBackup(choice);
    }

    @Override
    public void onDismissed()
    {
        // Closing the dialog after an auto-open makes the game controller visible again before the
        // state is cleared.
        if (fromAutoOpen)
        {
            GameController controller = ServiceLocator.getGameController();
            controller.setVisible(true);
        }

        resetState();
    }

    @Override
    public void onRemoteRequested()
    {
        // The remote list is fetched again, and its rows are appended to the rows already held.
        loadRemoteBackups();
    }

    /**
     * Refreshes the game controller's view. Both restore paths call it before the chosen data is
     * loaded or parsed.
     */
    private void reloadIsland()
    {
        GameController controller = ServiceLocator.getGameController();
        controller.refreshView();
    }
}
