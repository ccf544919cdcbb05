/*
 * Shows a one-time countdown popup with a title, two texts, an action button labelled by the
 * caller, a plain cancel button and a close button. show() sets the static mShowed guard and posts
 * construction to the GL view. The constructor stores the arguments in Params, and
 * createLandScapeDialog builds the views and starts a one-thread executor that calls updateTimer
 * every second. updateTimer counts mTimer down and hands each display change to the UI thread; at
 * zero it stops the executor and closes the dialog. Timeout, any button, dismissal and failed init
 * each clear mShowed, so the next show() can open a window.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class WaterChestWindow extends WindowDialog {

    private Params mParams;
    private long mTimeStart;
    private long mTimeEnd;
    /**
     * Remaining seconds, lowered by one on each updateTimer call and clamped at 0.
     */
    private Long mTimer;
    /**
     * Single-thread scheduler for the per-second tick; it is shut down on dismissal or when the
     * count reaches zero, and set to null in the timeout path.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    private TextView mTimerView;

    /**
     * Static guard shared by all instances so only one chest window is open at a time; show()
     * ignores calls while it is true.
     */
    public static boolean mShowed = false;

    public static void show(String title, String text1, String text2, String letter, long time, WaterChestDelegate delegate)
    {
        if (mShowed)
            return;

        // Set before posting, so a second call that arrives before the posted constructor runs is
        // also ignored.
        mShowed = true;
        final String _title = title;
        final String _text1 = text1;
        final String _text2 = text2;
        final String _letter = letter;
        final long _time = time;
        final WaterChestDelegate _delegate = delegate;

        // View.post runs the constructor on the UI thread, where the dialog and its views have to
        // be created.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new WaterChestWindow(_title, _text1, _text2, _letter, _time, _delegate);
            }
        });
    }

    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        mShowed = false;
    }

    @Override
    public void createLandScapeDialog()
    {
        String title = mParams.title;
        final String text1 = mParams.text1;
        final String text2 = mParams.text2;
        String letter = mParams.button;
        long time = mParams.time;
        final WaterChestDelegate delegate = mParams.listener;

        dialog().setContentView(R.layout.waterchest_view);
        // Dismissal by any route clears the guard and stops the ticker, so scheduled updateTimer
        // calls stop touching a closed dialog.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                mShowed = false;
                if (mExecutor != null) {
                    mExecutor.shutdownNow();
                }
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                appear();
            }
        });

        TextView title_label = (TextView) dialog().findViewById(R.id.waterchest_title);
        title_label.setText(title);

        TextView text1_label = (TextView) dialog().findViewById(R.id.main_text);
        text1_label.setText(text1);

        TextView text2_label = (TextView) dialog().findViewById(R.id.text2);
        text2_label.setText(text2);

        mTimerView = (TextView) dialog().findViewById(R.id.timerTextView);

        Button buttonOne = (Button) dialog().findViewById(R.id.first_but);
        Button buttonTwo = (Button) dialog().findViewById(R.id.second_but);

        // The action button closes the window first and only then runs the caller's action.
        buttonOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                actionCancel();
                delegate.doAction();
            }
        });

        buttonOne.setText(letter);

        buttonTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionCancel();
            }
        });

        Button close = (Button) dialog().findViewById(R.id.but_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionCancel();
            }
        });

        // For a time of 10 the immediate updateTimer call lowers mTimer to 9 and shows it; the
        // scheduled ticks then reach 0 about 9 seconds later and close the window.
        this.mTimer = time;
        this.mTimeStart = System.currentTimeMillis() / 1000 - time;
        this.mTimeEnd = System.currentTimeMillis() / 1000 + time;
        updateTimer();

        // The first scheduled tick comes one second after the immediate update above, then one per
        // second.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        dialog().show();
    }

    public interface WaterChestDelegate{
        public void doAction();
    }

    private WaterChestWindow(String title,
                             String text1,
                             String text2,
                             String letter,
                             long time,
                             WaterChestDelegate delegate)
    {
        // createLandScapeDialog takes every value from mParams, so it is filled before
        // createDialog().
        mParams = new Params(title, text1, text2, letter, time, delegate);
        createDialog();
    }

    /**
     * Ticks run on the executor thread, not the UI thread, so every view change here goes through
     * runOnUiThread.
     */
    private void updateTimer()
    {
        this.mTimer = this.mTimer-1;
        this.mTimer = Math.max(this.mTimer, 0);

        // At zero the timer label is hidden, the executor is stopped and the window closes as if
        // cancelled; any exception in that step is only printed.
        if(this.mTimer == 0){
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideTimer();

                    try {
                        mExecutor.shutdownNow();
                        mExecutor = null;

                        actionCancel();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }

        // Counts above 86400 seconds (one day) use Helpers.timeStr with its extra flag; shorter
        // counts use AndroidHelpers.timeStr.
        String text = (this.mTimer.intValue() > 86400)? Helpers.timeStr(this.mTimer.intValue(), true) : AndroidHelpers.timeStr(this.mTimer.intValue());
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTimerView.setText(text);
            }
        });
    }

    private void hideTimer()
    {
        View view = dialog().findViewById(R.id.timerTextView);
        view.setVisibility(View.GONE);
    }

    /**
     * Shared by all three buttons and the timeout: plays the click sound, clears the guard and
     * dismisses, which also runs the dismiss listener.
     */
    private void actionCancel()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        mShowed = false;
        dialog().dismiss();
    }

    /**
     * Holds the show() arguments from construction until the dialog is built; button is the label
     * of the action button.
     */
    private class Params
    {
        public String title;
        public String text1;
        public String text2;
        public String button;
        public long time;
        public WaterChestDelegate listener;

        public Params(String title,
                      String text1,
                      String text2,
                      String button,
                      long time,
                      WaterChestDelegate delegate)
        {
            this.title = title;
            this.text1 = text1;
            this.text2 = text2;
            this.button = button;
            this.time = time;
            this.listener = delegate;
        }
    }
}
