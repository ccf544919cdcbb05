/*
 * Adds a countdown text to a dialog's timerLayout and ticks it once a second on a java.util.Timer
 * thread. The constructor styles the text, starts the timer with no initial delay and sets a
 * dismiss listener that cancels the timer. With autoDismiss the dialog is dismissed once the time
 * runs out. Without it the timer keeps running until the dialog is dismissed elsewhere, and the
 * text shows "--:--" once the time is used up.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.R;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2d.h.c;

public class TimerOverlay
{
    private static final Integer defaultTextColor = Color.argb(255, 255, 255, 255);
    private static final Integer defaultTextSize = Integer.valueOf(12);
    Dialog dialog;
    Timer timer = new Timer();
    TextView timeText;
    private boolean autoDismiss = true;

    Long remainingTime;

    /**
     * Convenience form that enables dismissing the dialog when the time runs out.
     */
    public TimerOverlay(Dialog tdialog, Long remtime, Integer textColor, Integer textSize, String format, Boolean shadow, Boolean longFormat)
    {
        this(tdialog, remtime, textColor, textSize, format, shadow, longFormat, true);
    }

    public TimerOverlay(Dialog tdialog, Long remtime, Integer textColor, Integer textSize, String format, Boolean shadow, final Boolean longFormat, boolean dismiss)
    {
        autoDismiss = dismiss;
        dialog = tdialog;
        RelativeLayout timerLayout = (RelativeLayout) dialog.findViewById(R.id.timerLayout);

        c director = c.h();
        Activity activity = director.b();
        LayoutInflater linflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The timer layout is inflated against timerLayout for its layout params and attached
        // explicitly on the next line. time_text is then found through the dialog.
        View timerRootView = linflater.inflate(R.layout.timer, timerLayout, false);

        timerLayout.addView(timerRootView);

        timeText = (TextView) dialog.findViewById(R.id.time_text);
        if(textColor!=null)
            timeText.setTextColor(textColor);
        else
            timeText.setTextColor(defaultTextColor);

        // TextView.setTextSize(float) takes scaled pixels, so the default is 12sp.
        if(textSize!=null)
            timeText.setTextSize(textSize);
        else
            timeText.setTextSize(defaultTextSize);


        if(shadow!=null && shadow)
            timeText.setShadowLayer(2, 2, 2, Color.argb(255, 115, 54, 0));
        else
            timeText.setShadowLayer(0, 0, 0, 0);

        remainingTime = remtime;
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                updateText(longFormat);
            }
        }, 0, 1000);

        // Dialog keeps a single dismiss listener, so this replaces any listener set earlier on the
        // same dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                timer.cancel();
            }
        });
    }

    /**
     * Runs on the timer thread each second. It formats the current value, hands the text to
     * c.h().f().post, then decrements. The first tick fires at once, so the starting value shows
     * first. With longFormat, 90000 exceeds 86400 (24*60*60) and uses IslandUtils.formatClock,
     * while 3600 uses CommonUtils.formatClockTime.
     */
    private void updateText(Boolean longFormat)
    {
        // Times longer than a day use the long clock format when requested
        String text = longFormat ? (remainingTime.intValue() > 24*60*60 ? IslandUtils.formatClock(remainingTime.intValue(), true) : CommonUtils.formatClockTime(remainingTime.intValue())) : CommonUtils.formatClockTime(remainingTime.intValue());
        c.h().f().post(new Runnable() {
            @Override
            public void run()
            {
                timeText.setText(text);
                // The check runs when the posted runnable executes, so it sees remainingTime after
                // any decrement made since the post.
                if (remainingTime <= 0 && !autoDismiss)
                    timeText.setText("--:--");
            }
        });

        remainingTime -= 1;
        if(remainingTime <= 0 && autoDismiss)
        {
            dialog.dismiss();
        }
    }

    public void setVisibility(int visibility) {
        timeText.setVisibility(visibility);
    }
}
