/*
 * Shows a dialog with a title, two texts, a confirm button and a countdown, and a static flag
 * keeps a second one from opening while it is up. show() sets isShowing and builds the dialog in a
 * Runnable given to c.h().f().post. The constructor starts a single-thread executor that calls
 * tick() once per second. Each tick decrements secondsLeft and updates the text through
 * runOnUiThread; at zero it hides the timer and closes the dialog. close() stops the executor and
 * clears the flag.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class WaterChestDialog {

    final Dialog dialog;
    private TextView timerText;
    private ScheduledThreadPoolExecutor timerExecutor;
    private long endTime;
    private long startTime;
    /**
     * Set by show() and cleared only in close(); calls to show() made while it is true are
     * ignored.
     */
    public static boolean isShowing = false;
    private Long secondsLeft;

    public static void show(final String title, final String mainText, final String text2, final String okText, final long secondsLeft, final Callback callback) {
        if (!WaterChestDialog.isShowing) {
            isShowing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new WaterChestDialog(title, mainText, text2, okText, secondsLeft, callback);
                }
            });
        }
    }

    private WaterChestDialog(String title, String mainText, String text2, String okText, long secSpined, final Callback callback)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.waterchest_view);

        ((TextView)dialog.findViewById(R.id.waterchest_title)).setText(title);
        ((TextView)dialog.findViewById(R.id.main_text)).setText(mainText);
        ((TextView)dialog.findViewById(R.id.text2)).setText(text2);
        timerText = (TextView)dialog.findViewById(R.id.timerTextView);

        Button ok = (Button)dialog.findViewById(R.id.first_but);
        Button cancel = (Button)dialog.findViewById(R.id.second_but);

        // The dialog closes before onConfirm is called, so the callback runs after dismissal.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                callback.onConfirm();
            }
        });

        ok.setText(okText);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        Button closeButton = (Button) dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        secondsLeft = secSpined;
        startTime = (System.currentTimeMillis() / 1000) - secSpined;
        endTime = (System.currentTimeMillis() / 1000 ) + secSpined;

        // The first tick runs at once so the text is filled before the dialog shows. Because tick
        // decrements first, a start of 3 seconds displays 2, then 1, and the next tick closes the
        // dialog; a start of 0 closes it immediately.
        tick();

        // Ticks after the first run on the executor thread, which is why tick posts its view
        // changes with runOnUiThread.
        timerExecutor = new ScheduledThreadPoolExecutor(1);
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() { tick(); }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        dialog.show();
    }

    private void tick() {
        final String text;

        // Clamped at 0, so the countdown never goes negative.
        secondsLeft = Math.max(secondsLeft-1, 0);
        if(secondsLeft == 0)
        {
            c.h().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideTimerText();
                    try {
                        // Stops further ticks; closing by a button shuts the executor down as well.
                        timerExecutor.shutdownNow();
                        timerExecutor = null;
                        close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        else
        {
            // Over a day left: use the long format
            if (secondsLeft.intValue() > 60*60*24)
                text = IslandUtils.formatClock(secondsLeft.intValue(), true);
            else
                text = CommonUtils.formatClockTime(secondsLeft.intValue());

            // text is final so that the posted Runnable can capture it.
            c.h().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerText.setText(text);
                }
            });
        }
    }

    private void hideTimerText() {
        dialog.findViewById(R.id.timerTextView).setVisibility(View.GONE);
    }

    /**
     * The null check lets close run after the zero tick has already shut the executor down and
     * cleared the field.
     */
    private void close()
    {
        SoundManager.playEffect(R.raw.mouse_click);
        if (timerExecutor != null) {
            timerExecutor.shutdownNow();
            timerExecutor = null;
        }
        isShowing = false;
        dialog.dismiss();
    }

    public interface Callback {
        void onConfirm();
    }
}
