/*
 * Adds a countdown label to a dialog and updates it once per second. The constructor inflates the
 * timer layout into the dialog's timerLayout container and styles the text. It then starts a
 * java.util.Timer whose task calls update(). update() formats the remaining count, posts the text
 * to the OpenGL view and decrements the count. Depending on closeDialogOnExpire, reaching zero
 * either dismisses the dialog or leaves a "--:--" placeholder. timerCancel() and stop() end the
 * ticks.
 */
package com.garsanex.android.island.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;

import java.util.TimerTask;

import org.cocos2d.nodes.CCDirector;

public class Timer {
    /**
     * This instance is cancelled and replaced in the constructor, so only the second Timer ever
     * schedules work.
     */
    java.util.Timer timer = new java.util.Timer();
    /**
     * Remaining count. It drops by one per tick on the timer thread and is also read by the
     * runnable posted to the UI.
     */
    Long _time;
    TextView timerText;

    private Dialog dialog;
    private boolean mCloseDialogOnExpire=true;

    private static final Integer DEFAULT_COLOR = Color.argb(255,255,255,255);
    private static final Integer DEFAULT_SIZE = 12;

    @Deprecated
    public Timer(Dialog dialog, Long time, Integer color, Integer size, String textName, Boolean shadow, Boolean daysFormat) {
        this(dialog, time, color, size, textName, shadow, daysFormat, true);
    }

    @Deprecated
    public Timer(Dialog dialog, Long time, Integer color, Integer size, String textName, Boolean shadow, final Boolean daysFormat, boolean closeDialogOnExpire) {
        // The seven-argument constructor passes true, so by default the dialog closes when the
        // count runs out.
        this.mCloseDialogOnExpire = closeDialogOnExpire;


        this.dialog = dialog;

        // The dialog must contain a RelativeLayout with id timerLayout. The inflated view is
        // attached to it, which lets time_text be found through the dialog afterwards.
        RelativeLayout layout = (RelativeLayout)dialog.findViewById(R.id.timerLayout);
        LayoutInflater li = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View timerLayout = li.inflate(R.layout.timer, layout, false);
        layout.addView(timerLayout);

        timerText = (TextView)dialog.findViewById(R.id.time_text);
        if (color != null) {
            timerText.setTextColor(color);
        } else {
            timerText.setTextColor(DEFAULT_COLOR);
        }
        if (size != null) {
            timerText.setTextSize(size);
        } else {
            timerText.setTextSize(DEFAULT_SIZE);
        }
        // A null shadow counts as false. True draws a 2-pixel offset shadow; false clears any
        // shadow explicitly.
        if (shadow != null && shadow == true) {
            timerText.setShadowLayer(2f, 2f, 2f, Color.argb(255,115,54,0));
        } else {
            timerText.setShadowLayer(0f, 0f, 0f, 0);
        }

        _time = time;

        if (timer != null) {
            timer.cancel();
        }
        timer = new java.util.Timer();

        // The first tick runs at once (delay 0) and then every 1000 ms at a fixed rate on the
        // Timer's own thread. That is why update() posts its view changes instead of setting them
        // directly.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                update(daysFormat);
            }

        }, 0, 1000);
    }

    public void timerCancel() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void update(Boolean daysFormat) {
        final String text;
        // daysFormat is unboxed here, so it must not be null. With daysFormat, counts above 86400
        // go to Helpers.timeStr with the flag true, so 90000 uses it; 86400 and below use
        // AndroidHelpers.timeStr.
        if (daysFormat) {
            if (_time.intValue() > 86400) {
                text = Helpers.timeStr(_time.intValue(), true);
            } else {
                text = AndroidHelpers.timeStr(_time.intValue());
            }
        } else {
            text = AndroidHelpers.timeStr(_time.intValue());
        }

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run()
            {
                timerText.setText(text);
                // _time is read when the runnable runs, not when it was posted. After the
                // decrement below has brought it to 0, the placeholder replaces the text only when
                // the dialog stays open.
                if (_time <= 0 && !mCloseDialogOnExpire) {
                    timerText.setText("--:--");
                }
            }
        });
        // The decrement comes after formatting. A start of 3 shows 3, 2 and 1; after the third
        // tick _time is 0, and with closing on, the dialog is dismissed.
        _time--;
        if (_time <= 0 && mCloseDialogOnExpire) {
            dialog.dismiss();
            return;
        }
    }

    public void stop() {
        // A cancelled java.util.Timer cannot schedule again, so a stopped Timer cannot be
        // restarted.
        timer.cancel();
        dialog = null;
    }

    public void setText(String text) {
        timerText.setText(text);
    }

    public void setVisibility(int visibility) {
        timerText.setVisibility(visibility);
    }
}
