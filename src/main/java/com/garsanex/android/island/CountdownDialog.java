/*
 * Shows a modal Android Dialog with a title, info text, up to two buttons with optional images and
 * a close button, and can close it on its own after a number of seconds. Each static show overload
 * sets the static showing flag, then posts a Runnable through c.h().f() that runs the constructor;
 * while the flag is set, further show calls are dropped, not queued. Every way of closing goes
 * through dismiss, and the dismiss listener clears the flag and stops the countdown executor. The
 * countdown executor posts tickCountdown back through c.h().f() once a second until the time is
 * used up.
 */
package com.garsanex.android.island;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class CountdownDialog {

	/**
	 * A no-argument action run after a button, the close button or a cancel has dismissed the
	 * dialog.
	 */
	public interface Callback {
		void invoke();
	}

	/**
	 * BROWN and DEFAULT use the same drawable, and a null style passed to applyStyle falls back to
	 * DEFAULT.
	 */
	public enum ButtonStyle {
		BROWN(R.drawable.button_brown),
		DEFAULT(R.drawable.button_brown),
		GREEN(R.drawable.trader_button_green_size),
		RED(R.drawable.button_red_inv);

		int resourceId;

		ButtonStyle(int resourceId) {
			this.resourceId = resourceId;
		}

		int getResourceId() {
			return resourceId;
		}
	}

	private Dialog dialog;
	private ScheduledThreadPoolExecutor timer;
	/**
	 * Seconds left until the dialog dismisses itself; it is only counted down when the constructor
	 * received a value above 0.
	 */
	private int remainingSeconds = 0;
	// only one such dialog is shown at a time
	private static boolean showing = false;

	/**
	 * The single label and callback go into the second button slot, so the first button layout is
	 * hidden, and callback1 also runs on close or cancel.
	 */
	public static void show(final String title, final String text, final String button1Text,
							final Callback callback1) {
		if(showing) return;
		showing = true;
		c.h().f().post(new Runnable() {

			@Override
			public void run() {
				new CountdownDialog(title, text, null, null, (Bitmap) null, button1Text, callback1, null, callback1, false, 0);
			}
		});
	}

	/**
	 * callback2 also serves as the close and cancel callback.
	 */
	public static void show(final String title, final String text, final String button1Text,
							final Callback callback1, final String button2Text, final Callback callback2) {
		if(showing) return;
		showing = true;
		c.h().f().post(new Runnable() {

			@Override
			public void run() {
				new CountdownDialog(title, text, button1Text, callback1, (Bitmap) null, button2Text, callback2, null, callback2, false, 0);
			}
		});
	}

	public static void show(final String title, final String text, final String button1Text,
							final Callback callback1,Bitmap buttonImage1, final String button2Text, final Callback callback2, Bitmap buttonImage2) {
		if(showing) return;
		showing = true;
		c.h().f().post(new Runnable() {

			@Override
			public void run() {
				new CountdownDialog(title, text, button1Text, callback1,buttonImage1, button2Text, callback2,buttonImage2, callback2, false, 0);
			}
		});
	}

	/**
	 * The styles are applied after construction, replacing the button backgrounds the layout gave
	 * them.
	 */
	public static void show(final String title, final String text, final String button1Text,
							final Callback callback1,ButtonStyle style1, final String button2Text,
							final Callback callback2,ButtonStyle style2) {
		if(showing) return;
		showing = true;
		c.h().f().post(new Runnable() {
			@Override
			public void run() {
				new CountdownDialog(title, text, button1Text, callback1, (Bitmap) null, button2Text, callback2, null, callback2, false, 0).
						setButtonStyles(style1,style2);
			}
		});
	}

	/**
	 * Two buttons with a separate callback for the close button and for cancel.
	 */
	public static void show(final String title, final String text, final String button1Text,
							final Callback callback1,final String button2Text, final Callback callback2,
							final Callback closeCallback) {
		if(showing) return;
		showing = true;
		c.h().f().post(new Runnable() {

			@Override
			public void run() {
				new CountdownDialog(title, text, button1Text, callback1,(Bitmap)null, button2Text, callback2,(Bitmap) null,closeCallback, false, 0);
			}
		});
	}

	/**
	 * Full form: buttonsReverse swaps the two button backgrounds, and seconds > 0 starts the
	 * auto-dismiss countdown.
	 */
	public static void show(final String title, final String text, final String button1Text,
							final Callback callback1, final Bitmap buttonImage1,final String button2Text, final Callback callback2, final Bitmap buttonImage2,
							final Callback closeCallback,final boolean buttonsReverse, final int seconds) {
		if(showing) return;
		showing = true;
		c.h().f().post(new Runnable() {

			@Override
			public void run() {
				new CountdownDialog(title, text, button1Text, callback1, buttonImage1, button2Text, callback2, buttonImage2,closeCallback, buttonsReverse, seconds);
			}
		});
	}

	/**
	 * Builds and shows the dialog at once. The show methods call it only from a Runnable posted
	 * through c.h().f().
	 */
	public CountdownDialog(final String title, final String text, final String button1Text,final Callback callback1,
						   Bitmap buttonImage1,final String button2Text, final Callback callback2, Bitmap buttonImage2,
						   final Callback closeCallback, final boolean buttonsReverse, int seconds) {


		dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

		dialog.setContentView(R.layout.alert_view_new);

		RelativeLayout mainLayout = (RelativeLayout)dialog.findViewById(R.id.mainLayoutWithBg);

		remainingSeconds = seconds;

		// With seconds <= 0 timer stays null, and the dialog stays open until a button, the close
		// button or a cancel dismisses it.
		if(seconds > 0) {
			timer = new ScheduledThreadPoolExecutor(1);
			// The first run is after 1000 ms and then every 1000 ms on the executor's own thread,
			// so it only posts tickCountdown and touches no views. With seconds 5 the dialog
			// closes about five seconds after it is shown.
			timer.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					c.h().f().post(new Runnable() {
						@Override
						public void run() {
							tickCountdown();
						}
					});
				}
			}, 1000, 1000, TimeUnit.MILLISECONDS);
		}

		Button button1 = (Button)dialog.findViewById(R.id.but_first);
		RelativeLayout button1_layout = (RelativeLayout)dialog.findViewById(R.id.button1_layout);
		TextView textView1 = (TextView)dialog.findViewById(R.id.textView6);
		ImageView imageView1 = (ImageView)dialog.findViewById(R.id.imageView2);
		Button button2 = (Button)dialog.findViewById(R.id.but_second);
		RelativeLayout button2_layout = (RelativeLayout)dialog.findViewById(R.id.button2_layout);
		TextView textView2 = (TextView)dialog.findViewById(R.id.TextView01);
		ImageView imageView2 = (ImageView)dialog.findViewById(R.id.imageView4);
		// A null label hides the whole first-button layout, and callback1 is then never attached.
		if(button1Text != null) {
			textView1.setText(button1Text);
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SoundManager.playEffect(R.raw.mouse_click);
					dialog.dismiss();
					if (callback1 != null) {
						callback1.invoke();
					}
				}
			});
			// The backgrounds are swapped only when both buttons are shown.
			if(button2Text != null && buttonsReverse) {
				Drawable temp = button1.getBackground();
				button1.setBackgroundDrawable(button2.getBackground());
				button2.setBackgroundDrawable(temp);
			}
		} else {
			button1_layout.setVisibility(View.GONE);
		}
		if(button2Text != null) {
			textView2.setText(button2Text);
			button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SoundManager.playEffect(R.raw.mouse_click);
					dialog.dismiss();
					if (callback2 != null) {
						callback2.invoke();
					}
				}
			});
		} else {
			button2_layout.setVisibility(View.GONE);
		}

		// Each button image is shown only when a bitmap is given; otherwise its view is removed
		// from the layout with GONE.
		if(buttonImage1 != null) {
			imageView1.setImageBitmap(buttonImage1);
			imageView1.setVisibility(View.VISIBLE);
		} else {
			imageView1.setVisibility(View.GONE);
		}

		if(buttonImage2 != null) {
			imageView2.setImageBitmap(buttonImage2);
			imageView2.setVisibility(View.VISIBLE);
		} else {
			imageView2.setVisibility(View.GONE);
		}

		Button closeButton = (Button)dialog.findViewById(R.id.but_close);

		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundManager.playEffect(R.raw.mouse_click);
				dialog.dismiss();
				if (closeCallback != null) {
					closeCallback.invoke();
				}
			}
		});



		TextView titleView = (TextView)dialog.findViewById(R.id.title);
		TextView infoView = (TextView)dialog.findViewById(R.id.info_text);
		titleView.setText(title);

		if (text != null)
		{
			// Text containing "<b>" is parsed as HTML, and newlines become <br/> first because
			// HTML rendering would collapse them. Any other text is set as plain text, and null
			// text hides the info view.
			if (text.contains("<b>")) {
				infoView.setText(Html.fromHtml(text.replaceAll("\n", "<br/>")));
			} else {
				infoView.setText(text);
			}
		} else
		{
			infoView.setVisibility(View.GONE);
		}

		// A cancel runs the same closeCallback as the close button, so both ways of closing behave
		// alike.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				if (closeCallback != null) {
					closeCallback.invoke();
				}
			}
		});

		// Every path, whether a button, close, cancel or the countdown, ends in dismiss, so the
		// flag reset and the timer shutdown happen here once per dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				showing = false;
				if(timer != null) {
					timer.shutdownNow();
					timer = null;
				}
			}
		});

		dialog.show();
	}

	// called once per second; closes the dialog when the time is up
	private void tickCountdown() {
		remainingSeconds--;
		// Clamping keeps a tick that was already queued when the count hit zero from going
		// negative.
		if(remainingSeconds < 0) remainingSeconds = 0;
		if(remainingSeconds <= 0) {
			// timer can already be null here when a tick posted before dismissal runs after the
			// dismiss listener has cleared it; the catch absorbs that case.
			try {
				timer.shutdownNow();
			} catch (Exception e) {

			}
			// runOnUiThread performs the dismiss on the UI thread, which then triggers the dismiss
			// listener.
			c.h().b().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Replaces both button backgrounds, which also overrides any swap made for buttonsReverse;
	 * null styles become DEFAULT.
	 */
	public void setButtonStyles(ButtonStyle leftButton,ButtonStyle rightButton) {
		Button button1 = (Button) dialog.findViewById(R.id.but_first);
		Button button2 = (Button) dialog.findViewById(R.id.but_second);
		applyStyle(button1,leftButton);
		applyStyle(button2,rightButton);
	}

	private void applyStyle(Button target,ButtonStyle style) {
		if(style == null) {
			style = ButtonStyle.DEFAULT;
		}
		target.setBackgroundResource(style.getResourceId());
	}
}
