/*
 * Shows a modal dialog about the buff in a gift box for the current day. The static show() method
 * blocks a second request while a window is open, turns off cocos2d touch dispatch and pauses the
 * director, then builds the dialog on the UI thread. The layout depends on whether that day's buff
 * is already active. An inactive buff shows its description, its full duration and an accept
 * button that activates the box. An active buff shows the "_active_desc" text and a countdown to
 * its end time that refreshes every second and closes the dialog at zero. Every close path goes
 * through dismiss, whose listener resets the guard, stops the countdown and discards the window.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.BuffGiftBox;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class MarathonBuffWindow extends WindowDialog{
    private Params mParams;
    /**
     * Static guard shared by all instances. show() sets it before the dialog exists, and dismissal
     * or a failed init clears it, so further show() calls return early while it is set.
     */
    private static boolean showed;
    private TextView timer;
    /**
     * Created only when the buff is active, and null otherwise. shutdownExecutor() relies on that
     * null check.
     */
    private ScheduledThreadPoolExecutor mExecutorLocal;
    public void initDialogFail() {
        // Clearing the guard here lets a later show() try again after dialog creation fails.
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        final BuffGiftBox box = mParams.box;
        dialog().setContentView(R.layout.marathon_buff_view);

        final TextView buffText = (TextView) dialog().findViewById(R.id.buff_text);
        timer = (TextView) dialog().findViewById(R.id.timer);

        ((ImageView) dialog().findViewById(R.id.box_image))
                .setImageBitmap(ServiceLocator.getContentService().getImage("gift_box.png"));

        ((Button) dialog().findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });
        TextView secondButton = (TextView) dialog().findViewById(R.id.button1_text);

        // The buff name for the current day feeds both the text key and the timer. For example, a
        // buff name "speed" in marathon week 2 gives the key "speed_2_desc", or
        // "speed_2_active_desc" when the buff is active.
        boolean isBuffEnabled = ServiceLocator.getProfileState().getBuffsManager().isBuffActive(box.getBuffNameForCurrentDay());

        int weekDay = ServiceLocator.getGameService().getMarathonWeek();
        String text;
        if (!isBuffEnabled) {
            text = Game.getStringById(box.getBuffNameForCurrentDay() + "_" + weekDay + "_desc");
            secondButton.setText(Game.getStringById(R.string.buttonAcceptText));
        } else {
            text = Game.getStringById(box.getBuffNameForCurrentDay() + "_" + weekDay + "_active_desc");
            // An active buff hides the second button's layout, and its label becomes OK.
            RelativeLayout layout2 = (RelativeLayout) dialog().findViewById(R.id.buttonLayout2);
            layout2.setVisibility(View.GONE);
            secondButton.setText(Game.getStringById(R.string.buttonOkText));
        }

        buffText.setText(text);
        if (isBuffEnabled) {
            // Remaining seconds are the buff's end time minus the current epoch seconds
            // (milliseconds divided by 1000). For example, an end time of 1000 at time 940 shows
            // 60.
            int seconds = AndroidHelpers.getIntValue(ServiceLocator.getProfileState().getBuffsManager().getTimeEnd(box.getBuffNameForCurrentDay()) - System.currentTimeMillis() / 1000);
            timer.setText(Helpers.timeStrSecond(seconds));
            // A single worker thread ticks every 1000 ms after a 1000 ms delay. Each tick posts
            // its work through View.post, which runs it on the UI thread, because the TextView and
            // the dialog must not be touched from the executor thread.
            mExecutorLocal = new ScheduledThreadPoolExecutor(1);
            mExecutorLocal.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            int seconds = AndroidHelpers.getIntValue(ServiceLocator.getProfileState().getBuffsManager().getTimeEnd(box.getBuffNameForCurrentDay()) - System.currentTimeMillis() / 1000);
                            timer.setText(Helpers.timeStrSecond(seconds));
                            // At zero or below the dialog is dismissed, and the dismiss listener
                            // then shuts this executor down.
                            if (seconds <= 0) {
                                actionCancel();
                            }
                        }
                    });
                }
            }, 1000, 1000, TimeUnit.MILLISECONDS);
        } else {
            // An inactive buff shows its full duration instead of a countdown.
            int seconds = AndroidHelpers.getIntValue(ServiceLocator.getProfileState().getBuffsManager().getTimeForBuff(box.getBuffNameForCurrentDay()));
            timer.setText(Helpers.timeStrSecond(seconds));
        }
        Button button1Text = (Button) dialog().findViewById(R.id.btn_first);

        // Without needActivate the first button's layout is hidden, so no path can call
        // box.activate().
        if (!mParams.needActivate) {
            dialog().findViewById(R.id.buttonLayout1).setVisibility(View.GONE);
        }

        button1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the marathon window's dialog first, if one was created, so both windows
                // go away together.
                if (MarathonWindow.getDialog() != null) {
                    MarathonWindow.getDialog().dismiss();
                }
                // The box is activated only when its buff is not already running. Otherwise this
                // button only closes the dialog.
                if (!isBuffEnabled) {
                    box.activate();
                }
                actionCancel();
            }
        });

        ((Button) dialog().findViewById(R.id.btn_second)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        // Single cleanup point: the close button, both action buttons and the countdown all end in
        // actionCancel(), which dismisses.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showed = false;
                shutdownExecutor();
                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
        dialog().show();
    }

    private MarathonBuffWindow(BuffGiftBox box, Boolean needActivate) {
        // Reached only from the runnable posted by show(), so the guard is already set when the
        // dialog is built.
        mParams = new Params(box, needActivate);
        createDialog();
    }


    static public void show(final BuffGiftBox box, final boolean needActivate) {
        // The guard is checked and set on the caller's thread, before the post, so a second call
        // made before the first dialog appears is still rejected.
        if (showed)
            return;
        showed = true;
        // Touch dispatch is disabled and the director paused before the dialog is posted, so the
        // game scene stops taking input at once.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                MarathonBuffWindow dialog = new MarathonBuffWindow(box, needActivate);
            }
        });
    }

    private void actionCancel() {
        // Plays the click sound, then dismisses. The dismiss listener does the cleanup.
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * needActivate is a boxed Boolean that is unboxed when the layout is built. show() passes a
     * primitive, so it is never null on that path.
     */
    private class Params {
        public BuffGiftBox box;
        public Boolean needActivate;
        public Params(BuffGiftBox box, Boolean needActivate) {
            this.box = box;
            this.needActivate = needActivate;
        }
    }
    private void shutdownExecutor() {
        if (null != mExecutorLocal) {
            // shutdownNow cancels the pending periodic ticks. Setting the field to null makes a
            // second call do nothing.
            mExecutorLocal.shutdownNow();
            mExecutorLocal = null;
        }
    }
}
