/*
 * Shows a countdown window with an optional title and text from a map, and a button that leads to
 * the social screens. The static opened flag allows one window at a time and is cleared on
 * dismiss. The constructor runs tick once, then a one-thread scheduler calls it every second until
 * the count reaches zero and the window dismisses itself.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SocialDialog;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class TimerDialog {
	private Dialog dialog;
	private TextView timerText;
	private long remainingSeconds;
	private ScheduledThreadPoolExecutor timer;

	private static boolean opened = false;

	/**
	 * opened is set before construction is posted, so repeated calls while it is pending are
	 * ignored.
	 */
	public static void show(final long remainingSeconds, final HashMap<String, Object> data) {
		if(!opened) {
			opened = true;
			c.h().f().post(new Runnable() {
				@Override
				public void run() {
					new TimerDialog(remainingSeconds, data);
				}
			});
		}
	}

	public TimerDialog(long remainingSeconds, final HashMap<String, Object> data) {
		Activity activity = c.h().b();
		dialog = new Dialog(activity, R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.march8_view);
		// Each dismissal stops the countdown and clears opened through c.h().f().a, so a later
		// show can open a new window.
		dialog.setOnDismissListener(new Dialog.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (timer != null) {
					timer.shutdownNow();
				}

				c.h().f().a(new Runnable() {
					@Override
					public void run() {
						opened = false;

					}
				});
			}
		});

		Button but_cancel = (Button) dialog.findViewById(R.id.but_cancel);
		but_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});

		Button button = (Button) dialog.findViewById(R.id.btn_buy);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A logged-in player goes straight to social tab 3. Otherwise the island name
				// window comes first and opens the default social view on completion. This window
				// is dismissed on both paths.
				if(ServiceLocator.getSocialService().isLoggedIn()) {
					SocialDialog.showTab(3);
				} else {
					IslandNameDialog.show(new IslandNameDialog.Callback() {
                        @Override
                        public void onComplete() {
                            SocialDialog.showDefault();
                        }
                    });
				}

				dialog.dismiss();
			}
		});

		timerText = (TextView)dialog.findViewById(R.id.timerTextView);
		// Title and text are applied only when their keys exist, and String.valueOf also lets
		// non-string values through.
		if (data.containsKey("title"))
			((StrokedTextView)dialog.findViewById(R.id.StrokedTextView1)).setText(String.valueOf(data.get("title")));
		if (data.containsKey("text"))
			((TextView)dialog.findViewById(R.id.TextView1)).setText(String.valueOf(data.get("text")));
		this.remainingSeconds = remainingSeconds;
		// The first tick runs before scheduling, so the displayed time starts one second below the
		// value passed in.
		tick();
		timer = new ScheduledThreadPoolExecutor(1);
		timer.scheduleAtFixedRate(new Runnable() {
			@Override public void run() {
				tick();
			}
		}, 1000, 1000, TimeUnit.MILLISECONDS);

		dialog.show();
	}

	/**
	 * Unlike the sale window, the time is formatted inside the posted Runnable, so it reads
	 * remainingSeconds when that Runnable runs. The time is prefixed with the localized time-left
	 * text, and the same one-day switch picks the formatter.
	 */
	private void tick() {
		remainingSeconds--;
		remainingSeconds = Math.max(remainingSeconds, 0);
		if(remainingSeconds <= 0) {
			try {
				timer.shutdownNow();
			} catch (Exception e) { }
			c.h().b().runOnUiThread(new Runnable() {
				public void run() {
					dialog.dismiss();
				}
			});

			return;
		}
		c.h().b().runOnUiThread(new Runnable() {
			public void run() {
				String str = ((int)remainingSeconds > (24 * 60 * 60)) ? IslandUtils.formatClock((int)remainingSeconds,true) : CommonUtils.formatClockTime((int)remainingSeconds);
				timerText.setText(IslandGameController.getLocalizedStringById(R.string.time_left_text) + " " + str);
			}
		});
	}

	public void close() {
		SoundManager.playEffect(R.raw.mouse_click);
		dialog.dismiss();
	}
}
