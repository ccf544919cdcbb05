/*
 * A gate screen that makes sure the game's expansion files are present and intact before it starts
 * IslandActivity. onCreate installs a crash handler, then startDownloadIfNeeded either starts the
 * downloader service and shows its progress UI, or goes straight to verifyExpansionFiles, which
 * checks the CRC of each zip entry on a background task. During a download the service stub calls
 * onServiceConnected, onDownloadStateChanged and onDownloadProgress, which drive the shared views,
 * and state 5 hands over to verification. After a passing check, or when no download was
 * attempted, startIslandActivity restores the previous crash handler and launches the game.
 */
package com.garsanex.android.island;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.garsanex.android.island.util.UncaughtExceptionStatSender;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.CRC32;

public class DownloadActivity extends Activity implements IDownloaderClient {
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView progressFraction;
    private TextView averageSpeedText;
    private TextView timeRemainingText;
    private TextView buttonText;
    /**
     * Set only when expansion files were missing and a download start was tried. While it stays
     * false, onCreate launches the game right away.
     */
    private boolean startAttempted = false;

    private View dashboardView;
    private View cellularView;
    private Button pauseButton;
    private RelativeLayout progressLayout;
    private RelativeLayout infoLayout;


    private UncaughtExceptionStatSender crashHandler;

    /**
     * Client stub created in initViews. onResume connects it and onStop disconnects it, and
     * onServiceConnected hands its messenger to the service.
     */
    private IStub downloaderClient;
    /**
     * Proxy to the download service, assigned only in onServiceConnected. The pause and cellular
     * button handlers call it, so they depend on that connection having been made.
     */
    private IDownloaderService downloaderService;

    /**
     * Describes one expected expansion file by kind (main or patch), version code and byte size.
     * These are used to build its file name and to check it on disk.
     */
    private static class ExpansionFile {
        public final boolean mainFile;
        public final int version;
        public final long fileSize;

        ExpansionFile(boolean mainFile, int version, long fileSize) {
            this.mainFile = mainFile;
            this.version = version;
            this.fileSize = fileSize;
        }
    }

    /**
     * Both entries use version 260. onCreate builds the same names by hand for its cleanup, so
     * both places must change together.
     */
    private static final ExpansionFile[] expansionFiles = {
            new ExpansionFile(true, 260, 39388340L),
            new ExpansionFile(false, 260, 184L)
    };

    private int downloadState;
    /**
     * The overall byte total from the latest progress report. showProgressComplete reuses it to
     * print a finished fraction.
     */
    private long lastTotalBytes = 0;
    /**
     * Set in onDestroy and polled after each chunk in the verify loop, so the background task can
     * stop early.
     */
    private boolean destroyed;
    /**
     * Tells whether the button currently means resume. The pause button flips it, and
     * onDownloadStateChanged sets it from the service state.
     */
    private boolean paused;


    /**
     * Keeps the last state shown in statusText and rewrites the text only when the state differs,
     * so repeated reports of the same state do nothing.
     */
    private void updateDownloadState(int newState) {
        if (downloadState != newState) {
            downloadState = newState;
            statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    /**
     * The button label names the next action: resume while paused, pause while running.
     */
    private void setPausedState(boolean paused) {
        this.paused = paused;
        int stringResourceID = paused ? R.string.text_button_resume :
                R.string.text_button_pause;
        buttonText.setText(stringResourceID);
    }

    /**
     * Replaces the pause/resume handler, so the same button now only finishes the activity.
     */
    private void showCloseButton() {
        buttonText.setText(R.string.buttonCloseText);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Returns false at the first file that the Helpers.doesFileExist check rejects, and true only
     * when both listed files pass. This quick check opens no zip contents.
     */
    boolean expansionFilesPresent() {
        for (ExpansionFile ef : expansionFiles) {
            String fileName = Helpers.getExpansionAPKFileName(this, ef.mainFile,
                    ef.version);
            if (!Helpers.doesFileExist(this, fileName, ef.fileSize, true))
                return false;
        }
        return true;
    }

    /**
     * Runs on an AsyncTask. onPreExecute hides the button and shows the verifying text,
     * doInBackground returns true only when every file and entry passes, and onPostExecute offers
     * either a start-game button or a close button.
     */
    void verifyExpansionFiles() {
        new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
            // Go through each of the expansion files, check their sizes
            // and verify the CRC of every zip entry
            protected Boolean doInBackground(Object... params) {
                for (ExpansionFile ef : expansionFiles) {
                    String fileName = Helpers.getExpansionAPKFileName(DownloadActivity.this, ef.mainFile,
                            ef.version);
                    if (!Helpers.doesFileExist(DownloadActivity.this, fileName, ef.fileSize, false))
                        return false;
                    // The bare expansion name becomes a full path in the save directory before it
                    // is opened as a zip.
                    fileName = Helpers.generateSaveFileName(DownloadActivity.this, fileName);
                    // One read buffer is shared by every entry of a file, and each read takes at
                    // most its length.
                    byte[] bufferCopy = new byte[262144];
                    try {
                        ZipResourceFile zrf = new ZipResourceFile(fileName);
                        ZipResourceFile.ZipEntryRO[] arrayOfZipEntries = zrf.getAllEntries();
                        long totalUncompressedSize = 0;

                        // The progress total sums mCompressedLength over every entry, including
                        // entries skipped below for having mCRC32 of -1.
                        for (ZipResourceFile.ZipEntryRO entry : arrayOfZipEntries) {
                            totalUncompressedSize += entry.mCompressedLength;
                        }

                        long sizeCompleted = 0;

                        float averageVerifySpeed = 0;
                        // Once we have computed the sizes, go through all of the
                        // entries and check them
                        for (ZipResourceFile.ZipEntryRO entry : arrayOfZipEntries) {
                            // Entries whose mCRC32 is -1 get no CRC check and add nothing to progress.
                            if (-1L == entry.mCRC32) {
                                // CRC can't be verified, skip this entry
                                continue;
                            }

                            // Each checked entry is read for mUncompressedLength bytes from the
                            // stream that getInputStream returns.
                            long sizeToValidate = entry.mUncompressedLength;

                            CRC32 crc32 = new CRC32();
                            DataInputStream inputStream = null;
                            try {
                                inputStream = new DataInputStream(zrf.getInputStream(entry.mFileName));
                                long timeCheckpoint = SystemClock.uptimeMillis();

                                // Example: an entry of 600000 bytes is read in chunks of 262144,
                                // 262144 and 75712, and each chunk is fed to the CRC before the
                                // next read.
                                while (sizeToValidate > 0) {
                                    int bufferSize = (int) (sizeToValidate >
                                            bufferCopy.length ? bufferCopy.length : sizeToValidate);
                                    // readFully throws if the stream ends early. Any exception
                                    // here is logged and fails the whole check.
                                    inputStream.readFully(bufferCopy, 0, bufferSize);

                                    crc32.update(bufferCopy, 0, bufferSize);
                                    sizeToValidate -= bufferSize;

                                    long currentTime = SystemClock.uptimeMillis();

                                    long timePassed = currentTime - timeCheckpoint;
                                    // The check keeps the speed sample from dividing by zero.
                                    // Bytes read within the same millisecond as the previous
                                    // checkpoint are never counted in sizeCompleted.
                                    if (timePassed > 0) {
                                        float currentSpeedSample = (float) bufferSize / (float) timePassed;
                                        // An exponential moving average in bytes per millisecond
                                        // in which each new sample weighs 0.5%. An average of 1000
                                        // and a sample of 2000 give 0.995*1000 + 0.005*2000 =
                                        // 1005.
                                        if (0 != averageVerifySpeed) {
                                            averageVerifySpeed =
                                                    0.995f * averageVerifySpeed + 0.005f * currentSpeedSample;
                                        } else {
                                            averageVerifySpeed = currentSpeedSample;
                                        }

                                        // progress is only advanced when time has passed
                                        sizeCompleted += bufferSize;
                                        // Bytes left divided by bytes per millisecond yields
                                        // milliseconds. For example, 1000000 bytes left at 500
                                        // gives 2000.
                                        long timeRemaining = (long) ((totalUncompressedSize -
                                                sizeCompleted) / averageVerifySpeed);

                                        publishProgress(new DownloadProgressInfo(totalUncompressedSize, sizeCompleted,
                                                timeRemaining, averageVerifySpeed));
                                    }

                                    // The checkpoint moves forward even when nothing was
                                    // published, so each speed sample covers only the latest read.
                                    timeCheckpoint = currentTime;

                                    // Ends the task once onDestroy has run, and the value returned
                                    // in that case is true.
                                    if (destroyed) return true;
                                }
                                // The CRC covers exactly mUncompressedLength bytes. Any mismatch
                                // fails the whole verification, not only this file.
                                if (crc32.getValue() != entry.mCRC32) {
                                    Log.e("LVLDL", "CRC does not match for entry: " +
                                            entry.mFileName);
                                    Log.e("LVLDL", "In file: " + entry.getZipFileName());
                                    return false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            } finally {
                                // If close throws an IOException here, the outer catch turns it
                                // into a false result.
                                if (null != inputStream) {
                                    inputStream.close();
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }

                }
                return true;
            }

            // Runs on the UI thread and reuses the download progress display, so verification
            // fills the same bar, speed and time fields.
            protected void onProgressUpdate(DownloadProgressInfo... progress) {
                DownloadActivity.this.onDownloadProgress(progress[0]);
                super.onProgressUpdate(progress);
            }

            @Override protected void onPreExecute() {
                dashboardView.setVisibility(View.VISIBLE);
                cellularView.setVisibility(View.GONE);
                statusText.setText(R.string.text_verifying_download);
                pauseButton.setVisibility(View.INVISIBLE);
                buttonText.setVisibility(View.INVISIBLE);
                super.onPreExecute();
            }

            // Both branches hide the progress and info layouts. Only success makes the button
            // visible again and binds it to startIslandActivity.
            protected void onPostExecute(Boolean result) {
                if (result) {
                    showProgressComplete();
                    dashboardView.setVisibility(View.VISIBLE);
                    cellularView.setVisibility(View.GONE);
                    statusText.setText(R.string.text_validation_complete);
                    progressLayout.setVisibility(View.GONE);
                    infoLayout.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                    pauseButton.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            startIslandActivity();
                        }
                    });
                    buttonText.setVisibility(View.VISIBLE);
                    buttonText.setText(R.string.text_button_start_game);

                } else {
                    dashboardView.setVisibility(View.VISIBLE);
                    cellularView.setVisibility(View.GONE);
                    statusText.setText(R.string.text_validation_failed);
                    progressLayout.setVisibility(View.GONE);
                    infoLayout.setVisibility(View.GONE);
                    showCloseButton();
                }
                super.onPostExecute(result);
            }


        }.execute(new Object());
    }

    /**
     * Creates the client stub before swapping in the download layout, then caches each view that
     * the other methods touch. It must run before any state or progress callback, because those
     * use these fields without null checks.
     */
    private void initViews() {
        downloaderClient = DownloaderClientMarshaller.CreateStub(this,
                DownloadService.class);
        setContentView(R.layout.downloadui);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        statusText = (TextView) findViewById(R.id.statusText);
        progressFraction = (TextView) findViewById(R.id.progressAsFraction);

        averageSpeedText = (TextView) findViewById(R.id.progressAverageSpeed);
        timeRemainingText = (TextView) findViewById(R.id.progressTimeRemaining);
        buttonText = (TextView) findViewById(R.id.button_text);
        dashboardView = findViewById(R.id.downloaderDashboard);
        cellularView = findViewById(R.id.approveCellular);
        pauseButton = (Button) findViewById(R.id.pauseButton);
        infoLayout = (RelativeLayout) findViewById(R.id.text_info_layout);
        progressLayout = (RelativeLayout) findViewById(R.id.progressbarLayout);


        // The handler reads the paused flag to choose between continuing and pausing, then inverts
        // it, which also swaps the button label.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The flag flips even when requestPauseDownload throws and the activity is
                // finishing.
                if (paused) {
                    downloaderService.requestContinueDownload();
                } else {
                    try {
                        downloaderService.requestPauseDownload();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("DownloadActivity", "App will exit");
                        finish();
                    }
                }
                setPausedState(!paused);
            }
        });
        // The cellular prompt hides itself once the continue request has been sent.
        final Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
        resumeOnCell.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // allow downloading over cellular
                downloaderService.setDownloadFlags(1);
                downloaderService.requestContinueDownload();
                cellularView.setVisibility(View.GONE);
            }
        });
    }


    /**
     * UncaughtExceptionStatSender becomes the default handler until startIslandActivity restores the one it
     * wraps.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        crashHandler = new UncaughtExceptionStatSender(this);
        // Installed before anything else, so that crashes in the download or verification flow go
        // through the sender.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        // Runs before the cleanup below and may already have started the download service or the
        // verify task.
        startDownloadIfNeeded();

        File dir = new File(Helpers.getSaveFilePath(this));
        String[] fileList = null;
        if (dir != null) {
            fileList = dir.list();
        }
        //get files names
        final String valid1 = Helpers.getExpansionAPKFileName(this, true, 260);
        final String valid2 = Helpers.getExpansionAPKFileName(this, false, 260);

        // Every file in the save directory is deleted except the two expected expansion names and
        // their .tmp copies. Any other name, such as an expansion file of a different version, is
        // removed.
        if (fileList != null) {
            for (String filename : fileList) {
                boolean removeFile = true;
                if (filename.equals(valid1) || filename.equals(valid1 + ".tmp")
                        || filename.equals(valid2) || filename.equals(valid2 + ".tmp")) {
                    removeFile = false;
                }

                if (removeFile) {
                    File delFile = new File(Helpers.getSaveFilePath(this) + "/" + filename);
                    if (delFile != null)
                        delFile.delete();
                }
            }
        }

        // When no download was attempted the game starts at once. A verify task started earlier
        // keeps running until it sees destroyed.
        if (!startAttempted) {
            startIslandActivity();
        }

    }

    /**
     * Only missing files lead to a download start. When the service reports nothing to do, or the
     * package lookup fails, control falls through to initViews and verification.
     */
    private void startDownloadIfNeeded() {
        if (!expansionFilesPresent()) {
            // Expansion files are missing: ask the download service to fetch them
            try {
                startAttempted = true;
                // The notification intent reopens this activity with the launch intent's action
                // and categories. CLEAR_TOP brings back an existing instance instead of stacking a
                // new one.
                Intent launchIntent =  getIntent();
                Intent intentToLaunchThisActivityFromNotification =
                        new Intent(this, this.getClass());
                intentToLaunchThisActivityFromNotification.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories())
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                }
                // Build PendingIntent used to open this activity from
                // Notification
                PendingIntent pi = PendingIntent.getActivity(this, 0,
                        intentToLaunchThisActivityFromNotification,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // A non-zero result means the service took over, so only the progress UI is set up
                // here and verification waits for state 5 in onDownloadStateChanged.
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pi,
                        DownloadService.class);
                Log.v("=", "online : " + isNetworkAvailable());
                Log.v("=", "StartResult = " + startResult);
                // 0 means no download is required
                if (startResult != 0) {
                    // Show the download progress
                    initViews();

                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("DownloadActivity", "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }
        initViews();
        verifyExpansionFiles();

    }

    @Override protected void onResume() {
        /**
         * Connect our stub to the service
         */
        if (downloaderClient != null) {
            downloaderClient.connect(this);
        }
        super.onResume();
    }

    @Override protected void onStop() {
        /**
         * Disconnect our stub from the service
         */
        if (downloaderClient != null) {
            downloaderClient.disconnect(this);
        }
        super.onStop();
    }


    @Override
    public void onServiceConnected(Messenger m) {
        /**
         * Get a proxy to the downloader service and hand it the messenger
         * of our client stub.
         */
        downloaderService = DownloaderServiceMarshaller.CreateProxy(m);
        // Handing over the stub's messenger lets the service send its state and progress callbacks
        // to this activity.
        downloaderService.onClientUpdated(downloaderClient.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // Each state sets the paused, indeterminate, dashboard, cellular and close flags. Any
        // state not listed falls to default, which treats it as paused with the progress layout
        // shown.
        updateDownloadState(newState);
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean showClose = false;
        boolean paused;
        boolean indeterminate;
        // States 8 and 9 hide the dashboard and show the cellular prompt, and 15, 16, 18 and 19
        // switch the button to close. State 5 returns before any view update and starts
        // verification.
        switch (newState) {
            case 1:
                indeterminate = false;
                paused = false;
                break;
            case 2:
            case 3:
                indeterminate = true;
                paused = false;

                break;
            case 4:
                indeterminate = true;
                paused = false;
                break;
            case 5:
                verifyExpansionFiles();
                return;
            case 7:
                paused = true;
                indeterminate = true;
                break;
            case 8:
            case 9:
                showDashboard = false;
                indeterminate = false;
                showCellMessage = true;
                paused = true;
                break;
            case 14:
            case 12:
                indeterminate = false;
                paused = true;
                break;
            case 19:
            case 18:
            case 16:
            case 15:
                indeterminate = false;
                paused = true;
                showClose = true;
                break;// Go to close button!
            default:
                paused = true;
                indeterminate = true;
                showDashboard = true;
        }

        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        // The dashboard and cellular views are touched only when their visibility actually
        // changes.
        if (dashboardView.getVisibility() != newDashboardVisibility) {
            dashboardView.setVisibility(newDashboardVisibility);
        }
        // Despite its name, this value shows or hides progressLayout, following the indeterminate
        // flag.
        int cellMessageVisibility = indeterminate ? View.VISIBLE : View.GONE;
        progressLayout.setVisibility(cellMessageVisibility);

        int newCellularViewVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (cellularView.getVisibility() != newCellularViewVisibility) {
            cellularView.setVisibility(newCellularViewVisibility);
        }
        // A close state rebinds the button to finish. Otherwise only the paused flag and label are
        // updated, and the click handler stays as it is.
        if (showClose) {
            showCloseButton();
        } else {
            setPausedState(paused);
        }

    }

    /**
     * Fills the bar to its current max and prints lastTotalBytes as both done and total, so before
     * any progress report both are 0.
     */
    private void showProgressComplete() {
        Log.e("", "max pb: "+String.valueOf(progressBar.getMax()));
        progressBar.setProgress(progressBar.getMax());
        progressFraction.setText(Helpers.getDownloadProgressString(lastTotalBytes, lastTotalBytes));
    }


    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // The speed and remaining time come either from the service or from the verify task's own
        // estimates.
        averageSpeedText.setText(getString(R.string.kilobytes_per_second,
                Helpers.getSpeedString(progress.mCurrentSpeed)));
        timeRemainingText.setText(getString(R.string.time_remaining,
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Total and progress are shifted right by 8 to fit the int range of ProgressBar. For
        // example, 39,388,340 >> 8 = 153,860.
        progressBar.setMax((int) (progress.mOverallTotal >> 8));
        progressBar.setProgress((int) (progress.mOverallProgress >> 8));
        progressFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress,
                progress.mOverallTotal));
        // Saved so that showProgressComplete can print the total after verification ends.
        lastTotalBytes = progress.mOverallTotal;
    }

    @Override protected void onDestroy() {
        // Set before the superclass call, so the verify loop sees it at its next chunk.
        this.destroyed = true;
        super.onDestroy();
    }

    public boolean isNetworkAvailable() {
        boolean result = false;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any failure, including a null result when no network is active, is caught and
            // reported as false. The value is only logged.
            result = cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * The cast requires the default handler to still be the UncaughtExceptionStatSender set in onCreate; any
     * other handler throws ClassCastException.
     */
    private void startIslandActivity(){
        // Puts back the handler that the sender wrapped, so the game runs without the sender.
        Thread.setDefaultUncaughtExceptionHandler(
                (((UncaughtExceptionStatSender) Thread.getDefaultUncaughtExceptionHandler()).getDefaultUncaughtExceptionHandler()));
        Intent intent = getIntent();
        String uri_text = null;

        // The bonus code is read only from a VIEW launch, and an empty parameter is not forwarded.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();

            uri_text = uri.getQueryParameter("link_bonus_code");

        }
        // IslandActivity receives a departure extra naming this screen, plus the bonus code when
        // one is present.
        Intent activity = new Intent(this, IslandActivity.class);
        activity.putExtra("departure", "DownloadActivity");

        if(uri_text != null && !uri_text.equals(""))
            activity.putExtra("link_bonus_code", uri_text);
        startActivity(activity);
        // finish removes this screen, so going back from the game does not return here.
        finish();
    }
}
