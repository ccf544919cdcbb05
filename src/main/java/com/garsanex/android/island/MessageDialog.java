/*
 * Builds an Android Dialog from alert_view_new with a title, info text (plain or HTML), up to two
 * buttons, a close button and an optional bottom line. Each static show overload posts a Runnable
 * through c.h().f() that calls the constructor, and nothing stops several calls from opening
 * several dialogs. The constructor shows the dialog at once, and setImage, applyImage, setInfoHtml
 * and setButtonStyles then change the visible views. The show overloads do not return the new
 * instance, so only the styled overload gets such a change, through setButtonStyles.
 */
package com.garsanex.android.island;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.cocos2d.h.c;

public class MessageDialog {

	public interface Callback {
		void invoke();
	}

	/**
	 * The single label and callback go into the second button slot, the first button is hidden,
	 * and the same callback also runs on close or cancel.
	 */
	public static void show(final String title, final String text, final String buttonText,
			final Callback callback) {
		c.h().f().post(new Runnable() {
			;

			@Override
			public void run() {
				new MessageDialog(title, text, null, null, buttonText, callback, callback, false, null);
			}
		});
	}

	/**
	 * Single button as above, with a separate callback for close and cancel.
	 */
	public static void show(final String title, final String text, final String buttonText,
			final Callback callback,final Callback cancelCallback) {
		c.h().f().post(new Runnable() {
			;

			@Override
			public void run() {
				new MessageDialog(title, text, null, null, buttonText, callback, cancelCallback, false,null);
			}
		});
	}
	/**
	 * callback2 also serves as the close and cancel callback.
	 */
	public static void show(final String title, final String text, final String button1Text,
			final Callback callback1, final String button2Text, final Callback callback2) {
		c.h().f().post(new Runnable() {
			;

			@Override
			public void run() {
				new MessageDialog(title, text, button1Text, callback1, button2Text, callback2,callback2, false,null);
			}
		});
	}

	/**
	 * The styles are applied after construction, replacing the layout's button backgrounds.
	 */
	public static void show(final String title, final String text, final String button1Text,
			final Callback callback1,ButtonStyle style1, final String button2Text,
			final Callback callback2,ButtonStyle style2) {
		c.h().f().post(new Runnable() {
			@Override
			public void run() {
				new MessageDialog(title, text, button1Text, callback1, button2Text, callback2, callback2, false,null).
						setButtonStyles(style1,style2);
			}
		});
	}

	public static void show(final String title, final String text, final String button1Text,
			final Callback callback1,final String button2Text, final Callback callback2,
							final Callback closeCallback) {
		c.h().f().post(new Runnable() {
			;

			@Override
			public void run() {
				new MessageDialog(title, text, button1Text, callback1, button2Text, callback2,closeCallback, false,null);
			}
		});
	}

	/**
	 * buttonsReverse swaps the two button backgrounds when both labels are given.
	 */
	public static void show(final String title, final String text, final String button1Text,
							final Callback callback1,final String button2Text, final Callback callback2,
							final Callback closeCallback,final boolean buttonsReverse) {
		c.h().f().post(new Runnable() {
			;

			@Override
			public void run() {
				new MessageDialog(title, text, button1Text, callback1, button2Text, callback2,closeCallback, buttonsReverse,null);
			}
		});
	}

	/**
	 * BROWN and DEFAULT share a drawable, and applyStyle uses DEFAULT for null.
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

	/**
	 * Shows the drawable resource imageId with the default placement.
	 */
	public void setImage(int imageId) {
		applyImage(imageId, null, false, false);
	}

	public void setImage(Bitmap image) {
		// -1 is never used as a resource here because the bitmap is not null.
		applyImage(-1, image, false, false);
	}

	/**
	 * A non-null bitmap takes precedence over imageId, and the image view is made visible in both
	 * cases.
	 */
	public void applyImage(int imageId, Bitmap image,boolean topImage,boolean clearPadding) {
		ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView1);
		imageView.setVisibility(View.VISIBLE);
		if (image == null) {
			imageView.setImageResource(imageId);
		} else {
			imageView.setImageBitmap(image);
		}
		if (clearPadding) {
			imageView.setPadding(0, 0, 0, 0);
		}
		// Puts the info text below the image, centred horizontally, and drops the image's vertical
		// centring so the image sits above it.
		if (topImage) {
			// move the info text below the image
			final TextView infoView = (TextView)dialog.findViewById(R.id.info_text);
			RelativeLayout.LayoutParams info_text_params = new RelativeLayout.LayoutParams(infoView.getLayoutParams());
			info_text_params.addRule(RelativeLayout.RIGHT_OF, 0);
			info_text_params.addRule(RelativeLayout.BELOW, R.id.imageView1);
			info_text_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			infoView.setLayoutParams(info_text_params);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			imageView.setLayoutParams(layoutParams);
		}
	}

	/**
	 * The bottom line appears only when bottomText is given.
	 */
	public MessageDialog(final String title, final String text, final String button1Text,
			final Callback callback1, final String button2Text, final Callback callback2,final Callback closeCallback,
			final boolean buttonsReverse,final String bottomText) {

		dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

		dialog.setContentView(R.layout.alert_view_new);

		RelativeLayout mainLayout = (RelativeLayout)dialog.findViewById(R.id.mainLayoutWithBg);



		Button button1 = (Button)dialog.findViewById(R.id.but_first);
		RelativeLayout button1_layout = (RelativeLayout)dialog.findViewById(R.id.button1_layout);
		TextView textView1 = (TextView)dialog.findViewById(R.id.textView6);
		Button button2 = (Button)dialog.findViewById(R.id.but_second);
		RelativeLayout button2_layout = (RelativeLayout)dialog.findViewById(R.id.button2_layout);
		TextView textView2 = (TextView)dialog.findViewById(R.id.TextView01);
		// A null label hides the whole first-button layout, so callback1 is never attached.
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

		Button closeButton = (Button)dialog.findViewById(R.id.but_close);

		// The close button dismisses first, then runs closeCallback.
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
			// HTML would collapse them. Null text hides the view.
			if (text.contains("<b>")) {
				infoView.setText(Html.fromHtml(text.replaceAll("\n", "<br/>")));
			} else {
				infoView.setText(text);
			}
		} else
		{
			infoView.setVisibility(View.GONE);
		}

		TextView bottomTextView = (TextView)dialog.findViewById(R.id.bottomText);


		// The info text gets at least two lines, and a bottom line that follows a one-line info
		// text gets a leading newline for extra spacing.
		if (bottomText != null) {
			infoView.setMinLines(2);
			bottomTextView.setVisibility(View.VISIBLE);
			bottomTextView.setText((infoView.getLineCount() == 1 ?  "\n" + bottomText :bottomText) );

		} else {
			bottomTextView.setVisibility(View.GONE);
		}

		// A cancel runs the same closeCallback as the close button.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				if (closeCallback != null) {
					closeCallback.invoke();
				}
			}
		});

		dialog.show();
	}

	/**
	 * Replaces the info text with parsed HTML and enables link taps through LinkMovementMethod.
	 * Unlike the constructor, it does not turn newlines into <br/>.
	 */
	public void setInfoHtml(final String html)
	{
		final TextView infoView = (TextView)dialog.findViewById(R.id.info_text);
		infoView.setMovementMethod(LinkMovementMethod.getInstance());

		infoView.setText(Html.fromHtml(html));
	}


	/**
	 * Replaces both button backgrounds, which overrides any buttonsReverse swap; null styles
	 * become DEFAULT.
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

	/**
	 * Uses the localized warning title and OK label. A null callback means the button, close and
	 * cancel only dismiss.
	 */
	public static void showWarning(String text) {
		show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
				text,
				IslandGameController.getLocalizedStringById(R.string.buttonOkText),
				null);
	}
	/**
	 * Resolves the string resource id to localized text and shows it as a warning.
	 */
	public static void showWarning(int meessage) {
		showWarning(IslandGameController.getLocalizedStringById(meessage));
	}
}
