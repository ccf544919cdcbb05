/*
 * Shows a modal dialog that describes a chest resource, with a close button and two action buttons
 * whose labels and callbacks depend on a window mode. The static show() sets a class-wide flag so
 * only one such window is pending or open at a time, then queues construction on the UI thread
 * with View.post. The constructor stores its arguments in Params before calling createDialog(),
 * and createLandScapeDialog reads them back from mParams. The flag is cleared again when the
 * dialog is dismissed or its initialisation fails.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCDirector;

public class ChestBonusCraftWindow extends WindowDialog {
	/**
	 * True from show() until dismissal or init failure; a show() call made while it is true is
	 * silently dropped, so that call's delegates never run.
	 */
	private static boolean showed = false;

	private Params mParams;
	public static void show(final String chestName, final WindowUtils.CallbackDelegate delegateFirstButton,
			final WindowUtils.CallbackDelegate delegateSecondButton, final int windowMode) {
		if (showed) return;
		showed = true;

		// The flag is already set before the runnable runs, so repeated calls made before
		// construction still get rejected.
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
		{
		    public void run()
		    {
	    		new ChestBonusCraftWindow(chestName, delegateFirstButton, delegateSecondButton, windowMode);
		    }
		});
	}

	@Override
	public void initDialogFail() {
		super.initDialogFail();
		// Without this reset, one failed initialisation would block every later show() for the
		// rest of the process.
		showed = false;
	}

	@Override
	public void createLandScapeDialog() {
		// Copied into final locals so the anonymous listeners below can capture them.
		final String chestName = mParams.chestName;
		final WindowUtils.CallbackDelegate delegateFirstButton = mParams.delegateFirstButton;
		final WindowUtils.CallbackDelegate delegateSecondButton = mParams.delegateSecondButton;
		final int windowMode = mParams.windowMode;
		dialog().setContentView(R.layout.chest_bonus_info_view);
		ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
		String chestTitle = resourceManager.resourceName(chestName);
		String chestInfo = resourceManager.resourceDesc(chestName);

		// Every button path below ends in dismiss(), so this listener is where the flag is reset
		// after normal use.
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				showed = false;
				discard();
			}
		});
		dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				appear();
			}
		});
		
		// Close button: in mode 1 closing counts as the second ("later") button
		class ButCallback implements View.OnClickListener
		{
			/**
			 * Each listener instance fires once: a second tap before the dismissal completes is
			 * ignored, so delegates are never called twice.
			 */
			boolean locked = false;
			public void onClick(View v) {
				if(locked)
					return;
				locked = true;

				if(windowMode == WindowUtils.MODE_CRAFT_COMPLETED && delegateSecondButton != null)
					delegateSecondButton.call();
				dialog().dismiss();
			}
		}
		
		ButCallback butCallback = new ButCallback();
		Button bClose = (Button)dialog().findViewById(R.id.but_close);
		bClose.setOnClickListener(butCallback);
		
		TextView title = (TextView)dialog().findViewById(R.id.title);
		title.setText(chestTitle);

		TextView timeClockInfoText = (TextView) dialog().findViewById(R.id.info_text);
		timeClockInfoText.setText(chestInfo);
		
		TextView timeClockOkText = (TextView) dialog().findViewById(R.id.textView6);
        TextView TextView01 = (TextView)dialog().findViewById(R.id.TextView01);

		RelativeLayout explImg = (RelativeLayout) dialog().findViewById(R.id.button2_layout);

		Button butFirst = (Button)dialog().findViewById(R.id.but_first);
		Button butSecond = (Button)dialog().findViewById(R.id.but_second);
		
		// Mode values matching none of these branches keep the layout's own texts, with only title
		// and description set.
		if(windowMode == WindowUtils.MODE_WW_WINDOW) {
			// With no first delegate, the first button is restyled and relabelled as a plain close
			// button.
			if(delegateFirstButton == null) {
				butFirst.setBackgroundResource(R.drawable.button_brown);
				timeClockOkText.setText(R.string.buttonCloseText);
			}
		} else if(windowMode == WindowUtils.MODE_CRAFT_COMPLETED) {
			// The chest's display name fills the format template's placeholder, and the result is
			// parsed as HTML so markup in the string renders.
			String chestTitleMessage = ServiceLocator.getProfileState().getResourceManager().resourceName(chestName);
			timeClockInfoText
					.setText(Html
							.fromHtml(String
									.format(Game.getStringById(R.string.worldWonderCraftCompleteText),
											chestTitleMessage)));
			timeClockOkText.setText(Game.getStringById(R.string.open_text));
			// The second button's layout is made visible here, in this mode, and labelled with the
			// "later" text.
			explImg.setVisibility(View.VISIBLE);
			TextView01.setText(Game.getStringById(R.string.buttonLaterText));
		} else if(windowMode == WindowUtils.MODE_WAREHOUSE) {
			timeClockOkText.setText(Game.getStringById(R.string.open_text));
		} else if(windowMode == WindowUtils.MODE_SHOW_INFO) {
			timeClockOkText.setText(Game.getStringById(R.string.buttonOkText));
		}

		butFirst.setOnClickListener(new View.OnClickListener() {
			boolean locked = false;
			public void onClick(View v) {
				if(locked)
					return;
				locked = true;

				// A null delegate makes the button simply close the dialog.
				if(delegateFirstButton != null)
					delegateFirstButton.call();
				dialog().dismiss();
			}
		});

		butSecond.setOnClickListener(new View.OnClickListener() {
			boolean locked = false;
			public void onClick(View v) {
				if(locked)
					return;
				locked = true;

				if(delegateSecondButton != null)
				{
					delegateSecondButton.call();
				}
				dialog().dismiss();
			}
		});

		ImageView chestIcon = (ImageView)dialog().findViewById(R.id.imageView1);
		String iconName = resourceManager.resourceIconLarge(chestName);
		// The large icon is looked up under the "icons/" prefix; if no bitmap comes back, the
		// layout's default image stays.
		Bitmap bitmap = ServiceLocator.getContentService().getImage("icons/"+iconName);
		if (bitmap != null)
			chestIcon.setImageBitmap(bitmap);

		// Showing fires the OnShowListener above, which calls appear().
		dialog().show();
	}
	
	private ChestBonusCraftWindow(String chestName, WindowUtils.CallbackDelegate delegateFirstButton,
			WindowUtils.CallbackDelegate delegateSecondButton, int windowMode) {
		// mParams is assigned before createDialog(), so the dialog-building code finds the
		// arguments in place.
		mParams = new Params(chestName, delegateFirstButton, delegateSecondButton, windowMode);
		createDialog();
	}

	private class Params {
		public Params(String chestName, WindowUtils.CallbackDelegate delegateFirstButton,
					   WindowUtils.CallbackDelegate delegateSecondButton, int windowMode) {
			this.chestName = chestName;
			this.delegateFirstButton = delegateFirstButton;
			this.delegateSecondButton = delegateSecondButton;
			this.windowMode = windowMode;
		}
		public String chestName;
		public WindowUtils.CallbackDelegate delegateFirstButton;
		public WindowUtils.CallbackDelegate delegateSecondButton;
		public int windowMode;
	}
}
