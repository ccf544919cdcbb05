/*
 * Shows a countdown popup whose title and text come from an options map; its buy button opens the
 * social panel, going through registration first for unregistered players, and the popup closes
 * itself when the countdown reaches zero. show sets a static flag and posts construction to the UI
 * thread. The constructor stores its arguments in Params and calls createDialog.
 * createLandScapeDialog lays out the views, starts a one-thread executor that calls updateTimer
 * every second, and shows the dialog. Dismissal by any route stops the executor, then clears the
 * flag and discards the window on the OpenGL view's event queue.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SocialityPanel;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class MarchWindow extends WindowDialog
{
	private Params				mParams;
	private ScheduledThreadPoolExecutor mExecutor;
    private long mTimer;
    private TextView mTimerView;
    /**
     * Set from show until the window is dismissed or fails to build, so repeated show calls while
     * a window is pending or open are ignored; it is shared by all instances.
     */
    private static boolean showed = false;

	public static void show(long time, HashMap<String, Object> options) {
        if (showed) {
            return;
        }

		showed = true;

		// View.post runs the constructor on the UI thread, where the dialog's views are created.
		CCDirector.sharedDirector().getOpenGLView().post( new Runnable() {
			@Override
			public void run()
			{
				new MarchWindow(time, options);
			}
		});
	}

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        HashMap<String, Object> options = mParams.options;

        dialog().setContentView(R.layout.march8_view);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops the countdown so no more updateTimer ticks post work for a closed window;
                // the null check covers an executor that was never created.
                if (mExecutor != null)
                    mExecutor.shutdownNow();
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    public void run()
                    {
                        showed = false;
                        discard();
                    }
                });
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        Button cancelButton		= (Button)dialog().findViewById(R.id.but_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                actionCancel();
            }
        });
        cancelButton		= (Button)dialog().findViewById(R.id.btn_buy);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Registered players go straight to the social panel; others get the registration
                // window first, which opens the panel through its callback. The countdown window
                // closes in both cases.
                if (ServiceLocator.getSocial().isPlayerRegistered()) {
                    SocialityPanel.show(3);
                } else {
                    RegisterWindow.show(new RegisterWindow.RegisterListener() {
                        @Override
                        public void showWindow() {
                            SocialityPanel.show();
                        }
                    });
                }

                dialog().dismiss();
            }
        });

        mTimerView = (TextView)dialog().findViewById(R.id.timerTextView);

        // Both keys are optional and a missing key keeps the layout's text; String.valueOf shows
        // non-string values through their toString.
        if( options.containsKey("title") ) {
            StrokedTextView t = (StrokedTextView)dialog().findViewById(R.id.StrokedTextView1);
            t.setText(String.valueOf(options.get("title")));
        }
        if( options.containsKey("text") ) {
            TextView t = (TextView)dialog().findViewById(R.id.TextView1);
            t.setText(String.valueOf(options.get("text")));
        }

        // The count is in seconds and is decremented before it is first shown, so a time of 10
        // shows 9 at once and 8 one second later.
        mTimer = mParams.time;
        updateTimer();

        // First tick after one second, then one every second; the single pool thread is not the UI
        // thread, which is why updateTimer posts its view changes.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable() {
            public void run()
            {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
        dialog().show();
    }

	public MarchWindow(long time, HashMap<String, Object> options)
	{
		mParams = new Params(time, options);
		createDialog();
	}

    private void updateTimer() {
        // Decrements by one and clamps at zero, so a start value of 1 or less closes the window on
        // the first call.
        long time = mTimer - 1;
        if( time < 0 ) {
            time = 0;
        }
        mTimer = time;

        if (mTimer <= 0) {
            // shutdownNow stops later ticks; the catch also absorbs the failure of the first call
            // from createLandScapeDialog, which runs before mExecutor is assigned.
            try {
                mExecutor.shutdownNow();
            } catch (Exception e) {

            }

            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog().dismiss();
                }
            });

        } else {
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text_time;
                    // Counts above one day (86400 s) use Helpers.timeStr with its flag set, e.g.
                    // 90000; smaller ones such as 3599 use AndroidHelpers.timeStr.
                    if ((int)mTimer > 86400) {
                        text_time = Helpers.timeStr((int)(mTimer), true);
                    } else {
                        text_time = AndroidHelpers.timeStr((int)(mTimer));
                    }

                    mTimerView.setText(Game.getStringById(R.string.time_left_text) + " " + text_time);
                }
            });

        }
    }

	public void actionCancel() {
		SoundSystem.playSound(R.raw.mouse_click);
		dialog().dismiss();
	}

    private class Params 
    {
    	public HashMap<String, Object> options;
    	public long time;
        
        public Params(long time, HashMap<String, Object> options)
        {
            this.options = options;
            this.time = time;
        }
    }

}
