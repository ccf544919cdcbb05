/*
 * Shows a modal donation dialog where the player picks an amount and hands it to a delegate. The
 * amount runs from a minimum up to the lower of the player's money (rounded down to a whole step)
 * and a cap, in fixed steps. show() uses a static flag to keep a second window from opening, stops
 * cocos2d touches, pauses the director, and then builds the window on the GL view's queue. The
 * seek bar, the +/- buttons and a separate exact-entry window all set mDonationValue through
 * updateProgressText, which also refreshes the labels and enables or disables the buttons.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class IdolWindow extends WindowDialog
{
	/**
	 * Donations run from MIN_DONATION up to MAX_DONATION in DONATE_GRANULARITY steps, and seek bar
	 * position p stands for p * 1000 + 10000, so position 3 is 13000.
	 */
	public static final int MAX_DONATION = 16000000;
	public static final int DONATE_GRANULARITY = 1000;
	public static final int MIN_DONATION = 10000;
	
	
	public static interface IdolWindowDelegate
	{
		public void onDonale(long value);
	}
	

	private class Params
	{
		public IdolWindowDelegate delegate;

		public Params(IdolWindowDelegate delegate)
		{
			this.delegate = delegate;
		}
	}


	private Params mParams;
	private IdolWindowDelegate mDelegate;
	private TextView mDonateSumTextview;
	private TextView mDonateSumTextview2;
	private SeekBar mBar;
	private long mDonationValue;
	private Button mIncButton;
	private Button mDecButton;
	/**
	 * Player money rounded down to a whole step and capped at MAX_DONATION; it is the highest
	 * amount the inc button and the seek bar can reach.
	 */
	private long mMaxDonation;
	
	/**
	 * Static so that only one donation window can be open at a time; it is cleared on dismiss or
	 * on a failed init.
	 */
	private static boolean sShowed;
	/**
	 * Set just before the exact-entry window moves the bar, so updateProgressText keeps the typed
	 * value instead of recomputing it from the bar position; that call clears it again.
	 */
	private static boolean mManualChangeProgress = false;
	
	public static void show(final IdolWindowDelegate delegate)
	{
		if (sShowed)
			return;
		sShowed = true;
		
		// Game input and scene updates stop while the dialog is open, and construction is posted
		// to the GL view so it runs on the UI thread, where Android dialogs must be built.
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
		CCDirector.sharedDirector().pause();
		
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new IdolWindow(delegate);
			}
		});
	}

	@Override
	public void initDialogFail()
	{
		// Clearing the flag lets a later show() try again after setup fails.
		super.initDialogFail();
		sShowed = false;
	}

	@Override
	public void createLandScapeDialog()
	{
		long money = ServiceLocator.getProfileState().getMoney1();
		// With less than the minimum there is nothing to offer, so an alert is shown and the
		// window cleans up at once without loading its layout.
		if (money < MIN_DONATION)
		{
			Resources r = CCDirector.sharedDirector().getActivity().getResources();
			AlertLayer.showAlert(r.getString(R.string.idolName), r.getString(R.string.idolDisabledDesc), r.getString(R.string.buttonOkText), null);
			onDismissDialog();
			return;
		}
		
		dialog().setContentView(R.layout.idol_view);

		mDelegate = mParams.delegate;
		
		((Button)dialog().findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				actionCancel();
			}
		});
		
		((Button)dialog().findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				actionOk();
			}
		});
		
		((Button)dialog().findViewById(R.id.btn_accurate)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				actionAccurate();
			}
		});
		
		mIncButton = (Button) dialog().findViewById(R.id.inc_1);
		mIncButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onInc();
			}
		});
		mDecButton = (Button) dialog().findViewById(R.id.dec_1);
		mDecButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onDec();
			}
		});
		
		ImageView icon = (ImageView)dialog().findViewById(R.id.ImageView01);
		Bitmap img = null;
		
		try
		{
			float realSize = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

			img = ServiceLocator.getContentService().getImage("glassAvatar.png");
		}
		catch(Exception ex)
		{
		}
		if(img != null)
		{
			icon.setImageBitmap(img);
		}
		
		mBar = (SeekBar)dialog().findViewById(R.id.donateSeekBar);
		long playermoney = ServiceLocator.getProfileState().getMoney1();
		// Example: 25,500 money gives mMaxDonation 25,000 and a bar max of (25,000 - 10,000) /
		// 1000 = 15.
		mMaxDonation =  Math.min(playermoney - (playermoney % DONATE_GRANULARITY), MAX_DONATION);
		long max = (mMaxDonation - MIN_DONATION)/DONATE_GRANULARITY;
		mBar.setMax((int) max);
		
		// When money rounds down to exactly the minimum the bar has no range, so its thumb is
		// swapped for a scaled empty image; if the load fails, the default thumb stays.
		if (max == 0)
		{
			Bitmap bitmap = null;
			
			try {
				bitmap = ServiceLocator.getContentService().getImage("empty.png");
				bitmap = Bitmap.createScaledBitmap(bitmap, 61, 69, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bitmap != null)
			{
				mBar.setThumb(new BitmapDrawable(bitmap));
			}
			
		}
		
		mBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Every progress change, whether from the user or from setProgress, goes through
				// updateProgressText.
				updateProgressText(progress);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
		});
		
		mDonateSumTextview = (TextView)dialog().findViewById(R.id.donateSumText);
		mDonateSumTextview2 = (TextView)dialog().findViewById(R.id.donateSumText2);
		
		// Shows the minimum as the starting amount and sets the buttons' enabled state before the
		// dialog appears.
		updateProgressText(0);
		
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface arg0) {
				onDismissDialog();
			}
		});
		dialog().setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface arg0)
			{
				appear();
			}
		});
		
		dialog().show();
	}
	
	private IdolWindow(IdolWindowDelegate delegate)
	{
		mParams = new Params(delegate);
		createDialog();
	}

	private void actionCancel()
	{
		SoundSystem.playSound(R.raw.mouse_click);
		dialog().dismiss();
	}
	
	private void actionOk()
	{
		// The delegate is called before dismissal, with the amount last shown in the label.
		if (mDelegate != null)
			mDelegate.onDonale(mDonationValue);
		dialog().dismiss();
	}
	
	private void actionAccurate()
	{
		IdolAccurateWindow.show(new IdolWindowDelegate()
		{
			@Override
			public void onDonale(long value)
			{
				// The typed value is stored first. setProgress notifies the listener only when the
				// position actually changes, so the explicit call below runs only if that listener
				// has not already cleared the flag.
				mDonationValue =  value;
				mManualChangeProgress = true;
				// Values between steps fall onto the step below: 13,500 becomes position 3, while
				// the label still shows 13,500.
				mBar.setProgress((int) ((value - MIN_DONATION) / DONATE_GRANULARITY));
				if (mManualChangeProgress)
					updateProgressText(mBar.getProgress());
			}
		});
	}
	
	private void onInc()
	{
		// Moving the bar is enough, because its listener updates mDonationValue, the label and the
		// buttons; a step past mMaxDonation is ignored. Example: from 13,000 the new amount 14,000
		// maps to position 4.
		long newDonation = mDonationValue + DONATE_GRANULARITY;
		if (newDonation <= mMaxDonation)
		{
			int prog = (int) ((newDonation - MIN_DONATION) / DONATE_GRANULARITY);
			mBar.setProgress(prog);
		}
	}
	
	private void onDec()
	{
		long newDonation = mDonationValue - DONATE_GRANULARITY;
		// A step below MIN_DONATION is ignored; otherwise the bar listener does the rest.
		if (newDonation >= MIN_DONATION)
		{
			int prog = (int) ((newDonation - MIN_DONATION) / DONATE_GRANULARITY);
			mBar.setProgress(prog);
		}
	}
	
	private void updateProgressText(int progress)
	{
		if (!mManualChangeProgress)
		{
			// Converts the bar position to an amount, so position 5 gives 15,000.
			progress = progress * DONATE_GRANULARITY + MIN_DONATION;
			mDonationValue = progress;
		}
		else
		{
			// A typed amount is kept but raised to at least MIN_DONATION, and the flag is reset so
			// later bar moves convert normally.
			mDonationValue = Math.max(MIN_DONATION, mDonationValue);
			mManualChangeProgress = false;
		}
			
		
		String text = CCDirector.sharedDirector().getActivity().getString(R.string.yourDonationText);
		mDonateSumTextview.setText(text);
		mDonateSumTextview2.setText(String.valueOf(mDonationValue));
		
		checkButtons();
	}
	
	private void checkButtons()
	{
		// Each button is disabled once the amount reaches its bound, so +/- cannot leave the
		// range.
		boolean dec = mDonationValue <= MIN_DONATION;
		boolean inc = mDonationValue >= mMaxDonation;
		
		mDecButton.setEnabled(!dec);
		mIncButton.setEnabled(!inc);
	}
	
	private void onDismissDialog()
	{
		// Reached from the dismiss listener and from the low-money path; it clears the guard so
		// show() works again.
		sShowed = false;
		discard();
	}
}
