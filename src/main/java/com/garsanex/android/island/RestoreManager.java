/*
 * Lists game backups from local files and from a remote server in a RestoreWindow, and restores
 * the one the player picks. initRestoreProc or checkForStartupAutoOpen builds the list on the UI
 * thread: addLocalBackups gathers and sorts the files, the window opens, then getRemoteBackups
 * fetches server entries and onGotBackupsInfo merges and re-sorts them. The window reports choices
 * through the delegate methods. loadSave reads a local file on a worker thread or downloads a
 * remote one, resets the game once a save was read, and onGotSave loads it on the GL thread.
 * finishRestoreProc clears the shared state after a restore or cancel.
 */
package com.garsanex.android.island;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NaturalDeserializer;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.SaveManager;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlockWindow;
import com.garsanex.android.island.ui.RestoreWindow;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Acts as the RestoreWindow delegate, so the window's choices come back as onLoadSave, onCancel
 * and onLoadRemotes.
 */
public class RestoreManager implements RestoreWindow.RestoreWindowDelegate {
    /**
     * Preferences key holding how many more startups should open the restore window automatically.
     */
    private static final String AUTOOPEN_COUNTER = "bmAutoOpenCounter";
    /**
     * Lowest build version whose backup files addLocalBackups searches for.
     */
    private static final int VERSION_WWONDER = 62;
    private static final int AUTOLAUNCH_LIMIT = 4;

    /**
     * Backup entries in the order the window shows them; loadSave indexes into this list, and
     * entries with a localPath key come from files while the others came from the server.
     */
    private ArrayList<HashMap<String, Object>> mBackupsInfo;
    private RestoreWindow mRestoreWindow;
    private boolean mNewGame;
    private BlockWindow mBlockWindow;
    /**
     * Meta values of the running game; when present they become entry 0, stamped with the current
     * time as their date.
     */
    private HashMap<String, Object> mCurrentMetaValues;
    /**
     * One of the REASON constants; it is passed to loadGameFromDictionary and reset to
     * REASON_UNKNOWN by finishRestoreProc.
     */
    private int mReason;

    // Default (unknown) reason
    public static final int REASON_UNKNOWN = 0;
    // Restore reason is broken savefile
    public static final int REASON_BROKEN_SAVE_FILE = 1;
    // Restore reason is invalid savefile
    public static final int REASON_INVALID_SAVE = 2;
    // Remote command restore request
    public static final int REASON_REMOTE_COMMAND = 3;

    private final static boolean replaceProfile = false;

    private SaveManager mSaveManager;
    private Activity mActivity;

    public RestoreManager(SaveManager saveManager, Activity activity) {
        mSaveManager = saveManager;
        mActivity = activity;
        mReason = REASON_UNKNOWN;
    }

    /**
     * Opens the restore window and arms the startup counter at AUTOLAUNCH_LIMIT, so the next four
     * calls to checkForStartupAutoOpen open it too. The static showed flag keeps a second window
     * from opening over one already shown.
     */
    public void initRestoreProc(boolean isFirstLoad, HashMap<String, Object> currentMetaValues, int reason) {
        if (RestoreWindow.showed)
            return;

        mNewGame = isFirstLoad;
        mReason = reason;

        mCurrentMetaValues = currentMetaValues;
        SharedPreferences settings = mActivity.getSharedPreferences("ApplicationPrefsFile", 0);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(AUTOOPEN_COUNTER, AUTOLAUNCH_LIMIT);
        editor.commit();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBackupsFromUIThread(AUTOLAUNCH_LIMIT);
            }
        });
    }

    public void initRestoreProc(boolean isFirstLoad, HashMap<String, Object> currentMetaValues) {
        initRestoreProc(isFirstLoad, currentMetaValues, REASON_UNKNOWN);
    }

    /**
     * While the counter is positive, each call decrements it and opens the window: after
     * initRestoreProc stores 4, four startups show it with counts 3, 2, 1 and 0, and the fifth
     * finds 0 and does nothing. mNewGame is false here, so cancelling keeps the current game.
     */
    public void checkForStartupAutoOpen(HashMap<String, Object> currentMetaValues) {
        if (RestoreWindow.showed)
            return;

        mCurrentMetaValues = currentMetaValues;
        SharedPreferences settings = mActivity.getSharedPreferences("ApplicationPrefsFile", 0);
        final int counter = settings.getInt(AUTOOPEN_COUNTER, 0);
        if (counter > 0) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(AUTOOPEN_COUNTER, counter - 1);
            editor.commit();
            mNewGame = false;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBackupsFromUIThread(counter - 1);
                }
            });
        }
    }

    // internal part

    private void showBackupsFromUIThread(int counter) {
        // The remaining count is formatted into the reserve_msg1_2 text.
        String currMsg = mActivity.getResources().getString(R.string.reserve_msg1_2);
        String message = String.format(currMsg, counter);

        addLocalBackups();
        // The window first shows only local entries; server entries are added later through
        // onGotBackupsInfo.
        mRestoreWindow = new RestoreWindow(mBackupsInfo, this, true, message);

        getRemoteBackups();
    }

    private void getRemoteBackups() {
        final Resources res = mActivity.getResources();

        final RequestManager.RequestAdapter getBackupsResultListener = new RequestManager.RequestAdapter() {
            @Override
            public void onSuccess(int statusCode, byte[] body) {
                // mCancelFlag is set by the block window's button, which has already called
                // onGotBackupsInfo with no server data.
                if (mCancelFlag)
                    return;
                String bodyString = new String(body);

                HashMap<String, Object> parsedResponse = RequestManager.instance().parseJSONResponse(statusCode, bodyString);

                hideBlockWindow();

                ArrayList<HashMap<String, Object>> backups = null;
                boolean loadSuccess = false;

                // A reply that failed to parse or carries an "error" key leaves loadSuccess false;
                // a "data" value that fails the cast leaves backups null while loadSuccess stays
                // true.
                if ((parsedResponse != null) && !parsedResponse.containsKey("error")) {
                    loadSuccess = true;

                    try {
                        backups = (ArrayList<HashMap<String, Object>>) parsedResponse.get("data");
                    } catch (Exception e) {
                    }
                }

                onGotBackupsInfo(backups, loadSuccess);
            }

            @Override
            public void onFailure() {
                if (!mCancelFlag) {
                    hideBlockWindow();

                    // The window is still refreshed, with local entries only, before the error
                    // alert.
                    onGotBackupsInfo(null, false);

                    String title = res.getString(R.string.errorConnection);
                    String message = res.getString(R.string.loadRemotesFailedText);
                    AlertLayer.showAlert(title, message, res.getString(R.string.buttonCloseText), null);
                }
            }
        };

        BlockWindow.OnClickListener loadingEnterBackgroundButtonClickListener = new BlockWindow.OnClickListener() {
            @Override
            public void onClick() {
                // The cancel flag makes a late success or failure callback do nothing.
                getBackupsResultListener.setCancelFlag(true);
                // Shows the local list at once instead of waiting for the server.
                onGotBackupsInfo(null, false);
                hideBlockWindow();
            }
        };

        mBlockWindow = new BlockWindow(loadingEnterBackgroundButtonClickListener, res.getString(R.string.loadingBackupsInfoText));

        // The reply arrives at getBackupsResultListener.
        RequestManager.instance().sendPostRequest("https://backup.example/ep.php", "userFullInfoList", 10 * 1000, 2, getBackupsResultListener);
    }

    /**
     * Adds one local entry to mBackupsInfo, or nothing when the save file in the app files
     * directory is missing, empty or unreadable; every failure is caught and logged. Values come
     * from the matching meta file when it exists, otherwise from the full save's meta dictionary.
     */
    private void addLocalBackup(String path, String metaPath) {
        HashMap<String, Object> newVal;

        try {
            newVal = new HashMap<String, Object>();

            File savePath = new File(mActivity.getFilesDir(), path);
            File metaFilePath = new File(mActivity.getFilesDir(), metaPath);

            if (!savePath.exists())
                throw new Exception();

            if (savePath.length() == 0)
                throw new Exception();

            if (metaFilePath.exists()) {
                FileReader fileReader = new FileReader(metaFilePath);

                // The meta file is read as text of the form key:value,key:value; a token without
                // exactly one colon, such as "level" or "a:b:c", is skipped, and every value is
                // kept as a String.
                char[] metaValues = new char[(int) metaFilePath.length()];
                fileReader.read(metaValues);

                String values = new String(metaValues);

                StringTokenizer tokenizer = new StringTokenizer(values, ",");

                while (tokenizer.hasMoreElements()) {
                    String[] element = tokenizer.nextToken().split(":");

                    if (element.length == 2) {
                        String key = element[0];
                        String value = element[1];

                        newVal.put(key, value);
                    }
                }
            } else {
                String filePath = path;

                // Without a meta file the whole save is parsed and the level is derived from exp
                // by the profile state; a null save or a missing meta dictionary throws and drops
                // the entry.
                HashMap<String, Object> save = mSaveManager.readSaveDictFromPath(filePath, null);

                if (save == null)
                    throw new Exception();

                HashMap<String, Object> meta = (HashMap<String, Object>) save.get("meta");

                int money1 = AndroidHelpers.getIntValue(meta.get("money1"));
                int money2 = AndroidHelpers.getIntValue(meta.get("money2"));
                int exp = AndroidHelpers.getIntValue(meta.get("exp"));

                int level = ServiceLocator.getProfileState().expToLevel(exp);

                newVal.put("money1", String.valueOf(money1));
                newVal.put("money2", String.valueOf(money2));
                newVal.put("exp", String.valueOf(exp));
                newVal.put("level", String.valueOf(level));
            }

            // The date is the save file's modification time in seconds, which sortBackups orders
            // by; localPath lets loadSave tell a file entry from a server entry.
            newVal.put("date", String.valueOf(savePath.lastModified() / 1000));
            newVal.put("localPath", path);

            Log.v("BackupManager", "loaded: " + path);
            mBackupsInfo.add(newVal);

        } catch (Exception e) {
            Log.e("BackupManager", "failed to read " + path);
        }
    }

    /**
     * Orders mBackupsInfo newest first by the numeric "date" string, keeping whatever entry sits
     * at index 0 pinned there; entries with no date go after dated ones.
     */
    private void sortBackups() {
        if ((mBackupsInfo == null) || (mBackupsInfo.size() == 0)) {
            return;
        }

        // the first element always stays on top
        final HashMap<String, Object> first = mBackupsInfo.get(0);

        Collections.sort(mBackupsInfo, new Comparator<HashMap<String, Object>>() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(HashMap<String, Object> savedGame1, HashMap<String, Object> savedGame2) {
                String date1 = (String) savedGame1.get("date");
                String date2 = (String) savedGame2.get("date");

                int compareResult = 1;
                // Results are computed ascending and negated on return: dates 200 and 100 give
                // 100, returned as -100, so the 200 entry comes first; the pinned entry gives 1,
                // returned as -1, so it precedes everything.
                if (savedGame1 == first)
                    compareResult = 1;
                else if (savedGame2 == first)
                    compareResult = -1;
                else if (date1 == null)
                    compareResult = -1;
                else if (date2 == null)
                    compareResult = 1;
                else {
                    long p1 = 0;
                    long p2 = 0;

                    // A parse failure leaves the values not yet parsed at 0.
                    try {
                        p1 = Long.parseLong(date1);
                        p2 = Long.parseLong(date2);
                    } catch (NumberFormatException e) {
                    }

                    if (p1 == p2) {
                        compareResult = 0;
                    } else {
                        compareResult = (int) (p1 - p2);
                    }
                }


                return -compareResult;
            }
        });
    }

    /**
     * Rebuilds mBackupsInfo from scratch: the running game first, then backup_<v>.sav and
     * updbackup_<v>.sav for each build version v from the current one down to VERSION_WWONDER,
     * then before_restore.sav. With build version 64 it tries backup_64, updbackup_64, backup_63,
     * updbackup_63, backup_62 and updbackup_62.
     */
    private void addLocalBackups() {
        mBackupsInfo = new ArrayList<HashMap<String, Object>>();
        if (mCurrentMetaValues != null) {
            mCurrentMetaValues.put("date", String.valueOf(System.currentTimeMillis() / 1000));
            mBackupsInfo.add(0, mCurrentMetaValues);
        }

        int version = AndroidHelpers.getBuildVersion(mActivity);
        for (int i = 0; i <= version - VERSION_WWONDER; i++) {
            // The 20-entry cap is checked before each pair of files, so no further versions are
            // tried once 20 entries exist.
            if (mBackupsInfo.size() >= 20) {
                break;
            }

            String name = "backup_" + String.valueOf(version - i) + ".sav";
            String metaName = "backup_" + String.valueOf(version - i) + ".meta";

            addLocalBackup(name, metaName);

            name = "upd" + name;
            metaName = "upd" + metaName;

            addLocalBackup(name, metaName);
        }

        String name = "before_restore.sav";
        String metaName = "before_restore.meta";

        addLocalBackup(name, metaName);

        Log.v("BackupManager", "total backups : " + String.valueOf(mBackupsInfo.size()));
        sortBackups();
    }

    /**
     * Appends server entries to the current list and re-sorts it. setInfo gets the negation of the
     * second argument, so it is true when the request failed or was cancelled and false after a
     * successful reply.
     */
    private void onGotBackupsInfo(ArrayList<HashMap<String, Object>> backups, boolean localOnly) {
        if (backups != null) {
            Iterator<HashMap<String, Object>> iter = backups.iterator();
            while (iter.hasNext()) {
                HashMap<String, Object> backup = iter.next();
                mBackupsInfo.add(backup);
            }
        }

        sortBackups();
        mRestoreWindow.setInfo(mBackupsInfo, !localOnly);
    }

    /**
     * Creates a block window with no click listener, unless one is already showing, in which case
     * that one stays.
     */
    private void showLoadingWindow() {
        if (mBlockWindow == null) {
            String title = mActivity.getResources().getString(R.string.loadingIslandText);
            mBlockWindow = new BlockWindow(null, title);
        }
    }

    private void hideBlockWindow() {
        if (mBlockWindow!=null) {
            mBlockWindow.dismiss();
            mBlockWindow = null;
        }
    }

    /**
     * Ends the flow after a load or cancel: closes both windows, clears the list, meta values,
     * new-game flag and reason, then starts the tutorial if it isn't over.
     */
    private void finishRestoreProc() {
        hideBlockWindow();

        mBackupsInfo = null;

        if (mRestoreWindow!=null) {
            mRestoreWindow.dismissWindow();
        }
        mRestoreWindow = null;

        mCurrentMetaValues = null;
        mNewGame = false;
        mReason = REASON_UNKNOWN;

        if (!TutorialController.sharedController().isOver())
            TutorialController.sharedController().start();
    }

    /**
     * A null save only shows an error and leaves the restore window open for another choice;
     * otherwise the load runs on the GL thread and the flow finishes back on the UI thread.
     */
    private void onGotSave(HashMap<String, Object> save) {
        final Resources res = mActivity.getResources();
        if (save == null) {
            hideBlockWindow();
            String message = res.getString(R.string.loadFailedText);
            AlertLayer.showAlert(res.getString(R.string.error), message, res.getString(R.string.buttonCloseText), null);
        } else {
            showLoadingWindow();

            final GameService service = ServiceLocator.getGameService();
            final HashMap<String, Object> finalSave = save;
            service.runOnGlThread(new Runnable() {
				@Override
				public void run() {
					// When replacing an existing game, the currently loaded save file is first
					// backed up under the name before_restore.
					if (mNewGame == false) {
						String fileName;
						fileName = mSaveManager.getLoadedFileName();
						if (fileName != null) {
							String backupName = "before_restore";
							mSaveManager.makeFileBackup(fileName, backupName, null);
						}
					}

					// The restored game is saved straight after loading.
					service.loadGameFromDictionary(finalSave, mReason);
					NotificationCenter.defaultCenter().postNotification("NotifyCheckTreasureMaps", null, null);
					service.saveGame();

					// Clearing the delegate stops the window from calling back into this manager
					// before the UI thread finishes the flow.
					if (mRestoreWindow!=null) {
		                mRestoreWindow.setDelegate(null);
		            }

					// Windows and alerts are handled on the UI thread.
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							finishRestoreProc();

							String title = res.getString(R.string.infoTitleText);
							String text = res.getString(R.string.islandRestoredText);
							AlertLayer.showAlert(title, text, res.getString(R.string.buttonOkText), null);
						}
					});

				}
			});
        }
    }
    /**
     * A remote backup is requested from the server only by its date string.
     */
    private void downloadSave(HashMap<String, Object> backup) {
        String params = "userFullInfoGet&date=" + (String) backup.get("date");

        final Resources res = mActivity.getResources();

        final RequestManager.RequestAdapter getSaveResultListener  = new RequestManager.RequestAdapter() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(int statusCode, byte[] body) {
                String responseBody = new String(body);

                HashMap<String, Object> parsedResponse = RequestManager.instance().parseJSONResponse(statusCode, responseBody);

                hideBlockWindow();

                // Starts null, so a server "error" response goes to onGotSave as a load failure.
                HashMap<String, Object> save = null;

                if ((parsedResponse != null) && !parsedResponse.containsKey("error")) {
                    try {
                        String strSaved = (String) parsedResponse.get("data");

                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());
                        Gson gson = gsonBuilder.create();

                        // The game is reset only after parsing succeeds, so a parse failure keeps
                        // the current game and reports a load error.
                        showLoadingWindow();
                        save = (HashMap<String, Object>) NaturalDeserializer.parse(strSaved);
                        if (save != null)
                            resetGame();
                    } catch (Exception e) {
                        e.printStackTrace();
                        save = null;
                    }
                }

                // onGotSave receives null when the reply was an error or the data failed to parse.
                onGotSave(save);
            }

            @Override
            public void onFailure() {
                if (!mCancelFlag) {
                    hideBlockWindow();
                    onGotSave(null);
                }
            }
        };

        // Cancelling hides the window and sets the flag that onFailure checks.
        BlockWindow.OnClickListener loadingSaveEnterBackgroundButtonClickListener = new BlockWindow.OnClickListener() {
            @Override
            public void onClick() {
                hideBlockWindow();
                getSaveResultListener.setCancelFlag(true);
            }
        };

        mBlockWindow = new BlockWindow(loadingSaveEnterBackgroundButtonClickListener, res.getString(R.string.loadingBackupText));

        RequestManager.instance().sendPostRequest("https://backup.example/ep.php", params, 10 * 1000, 2, getSaveResultListener);
    }

    /**
     * Index 0 closes the window without loading, first starting a new game when the flow began as
     * a first load; an index past the list does nothing. Other entries load from file when they
     * carry localPath, otherwise from the server.
     */
    public void loadSave(int index) {
        if (index < 0) {
            return;
        } else if (index == 0) {
            if (mNewGame) {
                ServiceLocator.getGameService().newGame(true);
            }

            finishRestoreProc();
        } else {
            if ((mBackupsInfo != null) && (index < mBackupsInfo.size())) {
                final HashMap<String, Object> backup = mBackupsInfo.get(index);
                if (backup.containsKey("localPath")) {
                    // local save dictionary
                    final String path = (String) backup.get("localPath");

                    showLoadingWindow();
                    // The file is read off the UI thread; the game is reset only after a non-null
                    // read, and the result goes back to the UI thread for onGotSave.
                    Thread loader = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final HashMap<String, Object> save = mSaveManager.readSaveDictFromPath(path, null);
                            if (save != null)
                                resetGame();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onGotSave(save);
                                }
                            });
                        }
                    });
                    loader.start();

                } else {
                    // remote save dictionary
                    downloadSave(backup);
                }
            }
        }
    }

    @Override
    public void onLoadSave(int index) {
        loadSave(index);
    }

    @Override
    public void onCancel() {
        // Cancelling during a first load starts a new game before the flow ends, like choosing
        // entry 0.
        if (mNewGame) {
            ServiceLocator.getGameService().newGame(true);
        }

        finishRestoreProc();
    }

    @Override
    public void onLoadRemotes() {
        // Fetches server entries again; they are appended to the existing list.
        getRemoteBackups();
    }

    private void resetGame() {
        ServiceLocator.getGameService().resetGame();
    }
}
