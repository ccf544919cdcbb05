/*
 * Shows a one-at-a-time dialog for choosing how much of the player's money1 to donate, in whole
 * steps of DONATE_GRANULARITY, using a seek bar and plus and minus buttons. The static show method
 * sets a shared flag, turns off cocos2d touch dispatch, pauses the director and posts construction
 * to the OpenGL view's thread. createLandScapeDialog stops with an alert if the player has less
 * than MIN_DONATION. Otherwise it caps the maximum at the player's money, rounded down to a whole
 * step, and at the caller's limit. Seek bar progress p stands for MIN_DONATION plus p steps, and
 * confirming passes that amount to the delegate.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class DonateMoneyWindow extends WindowDialog {

    /**
     * Callback that receives the chosen amount when the donate button is pressed.
     */
    public static interface DonateMoneyWindowDelegate {
        public void onDonale(long value);
    }

    public static final int DONATE_GRANULARITY = 1000;
    public static final int MIN_DONATION = 1000;
    public static final int MAX_DONATION = 1600000000;

    /**
     * Static guard: while it is true, show returns at once. It is cleared in initDialogFail and
     * onDismissDialog.
     */
    private static boolean sShowed = false;
    
    /**
     * Holds the arguments of show until createLandScapeDialog reads them.
     */
    private class Params {
        public DonateMoneyWindowDelegate delegate;
        public long maxDonation;
        public String text;
        public String title;

        public Params(DonateMoneyWindowDelegate delegate, long maxDonation, String text, String title) {
            this.delegate = delegate;
            this.maxDonation = maxDonation;
            this.text = text;
            this.title = title;
        }
    }

    private Params mParams;

	private SeekBar mBar;
	private TextView mDonateSumTextview2;
	/**
	 * Current amount, always MIN_DONATION plus a whole number of steps; only updateProgressText
	 * writes it.
	 */
	private long mDonationValue;
	/**
	 * Largest allowed amount: money1 rounded down to a whole step, capped by the caller's
	 * maxDonation.
	 */
	private long mMaxDonation;
	private Button mIncButton;
	private Button mDecButton;
	private DonateMoneyWindowDelegate mDelegate;
	
	public static void show(final DonateMoneyWindowDelegate delegate, final long maxDonation, final String text)
	{
		show(null, delegate, maxDonation, text);
	}


	/**
	 * Touch dispatch is turned off and the director paused on the calling thread, before the
	 * dialog exists, and only when the guard lets the call through.
	 */
	public static void show(final String title, final DonateMoneyWindowDelegate delegate, final long maxDonation, final String text)
	{
		if(sShowed)
			return;
		sShowed = true;
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
		CCDirector.sharedDirector().pause();

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new DonateMoneyWindow(delegate,maxDonation,text,title);
            }
        });
	}
	
	@Override
	public void initDialogFail() {
		super.initDialogFail();
		sShowed = false;
	}

    @Override public void createLandScapeDialog() {
        DonateMoneyWindowDelegate delegate = mParams.delegate;
        long maxDonation = mParams.maxDonation;
        String text = mParams.text;
        String title = mParams.title;

        long money = ServiceLocator.getProfileState().getMoney1();
        // With too little money, an alert is shown, and onDismissDialog clears the guard and
        // discards the window before any content is set.
        if(money < MIN_DONATION)
        {
            Resources res = CCDirector.sharedDirector().getActivity().getResources();
            AlertLayer.showAlert(res.getString(R.string.noDonateMoneyTitle),
                    res.getString(R.string.noDonateMoneyText), res.getString(R.string.buttonOkText), null);
            onDismissDialog();
            return;
        }


        dialog().setContentView(R.layout.donate_view);

        mDelegate = delegate;
        TextView textView = (TextView) dialog().findViewById(R.id.desciption);
        textView.setText(text);

        if(title != null)
        {
            TextView titleTextView = (TextView) dialog().findViewById(R.id.titleTextView);
            titleTextView.setText(title);
        }

        ImageView icon = (ImageView) dialog().findViewById(R.id.icon_border);
        Bitmap icon_border = ServiceLocator.getContentService().getImage("icons/quests/quest_cond_money.png");
        icon.setImageBitmap(icon_border);
        Button closeBtn = (Button) dialog().findViewById(R.id.button_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        Button donateBtn = (Button) dialog().findViewById(R.id.button_donate);
        donateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionOk();
            }
        });

        mIncButton = (Button) dialog().findViewById(R.id.inc_1);
        mIncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInc();
            }
        });

        mDecButton = (Button) dialog().findViewById(R.id.dec_1);
        mDecButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDec();
            }
        });

        mBar = (SeekBar) dialog().findViewById(R.id.donateSeekBar);

        long money1 = ServiceLocator.getProfileState().getMoney1();
        // Rounds money down to a whole step: 12345 leaves a remainder of 345, giving 12000.
        long money1ReserMin = money1 % DONATE_GRANULARITY;
        money1 -= money1ReserMin;

        mMaxDonation = Math.min(money1, maxDonation);

        // Counts the steps above the minimum. For example, an mMaxDonation of 12000 gives a max
        // progress of 11, so progress 0 to 11 covers 1000 to 12000.
        long maxProgress = (mMaxDonation - DONATE_GRANULARITY)  / DONATE_GRANULARITY;
        mBar.setMax((int) maxProgress);

        // With only one possible amount the bar cannot move, so its thumb is replaced by
        // "empty.png" scaled to 61 by 69 density-independent pixels. Any exception here keeps the
        // default thumb.
        if(maxProgress == 0)
        {
            Bitmap bitmap = null;

            try {
                DisplayMetrics metrics = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics();
                float scale = metrics.density;
                bitmap = ServiceLocator.getContentService().getImage("empty.png");
                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(61 * scale), (int) (69 * scale), false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(bitmap != null)
            {
                BitmapDrawable draw = new BitmapDrawable(bitmap);
                mBar.setThumb(draw);
            }
        }


        mBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateProgressText(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mDonateSumTextview2 = (TextView) dialog().findViewById(R.id.count);
        // The bar starts at progress 0 without firing the listener. This call therefore sets
        // mDonationValue to MIN_DONATION and sets the text and button states itself, so it must
        // come after the text view and both buttons are looked up.
        updateProgressText(0);


        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                onDismissDialog();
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

	private DonateMoneyWindow(DonateMoneyWindowDelegate delegate, long maxDonation, String text, String title)
	{
        mParams = new Params(delegate, maxDonation, text, title);
        createDialog();
	}

	private void actionCancel()
	{
		SoundSystem.playSound(R.raw.mouse_click);
		dialog().dismiss();
	}
	
	/**
	 * The delegate is called before dismiss; the dismiss listener then clears the guard and
	 * discards the window.
	 */
	private void actionOk()
	{
		if(mDelegate != null)
			mDelegate.onDonale(mDonationValue);
		SoundSystem.playSound(R.raw.click_to_collect_profit);
		dialog().dismiss();
	}
	
	/**
	 * Moves the bar up one step if that stays within mMaxDonation, so 3000 becomes 4000 at
	 * progress 3. setProgress fires onProgressChanged, which updates mDonationValue and the text.
	 */
	private void onInc()
	{
		long donationValue = mDonationValue + DONATE_GRANULARITY;
		if(donationValue <= mMaxDonation)
		{
			int progress = (int) ( (donationValue - MIN_DONATION) / DONATE_GRANULARITY );
			mBar.setProgress(progress);
		}
	}
	
	/**
	 * Mirror of onInc, stopping at MIN_DONATION.
	 */
	private void onDec()
	{
		long donationValue = mDonationValue - DONATE_GRANULARITY;
		if(donationValue >= MIN_DONATION)
		{
			int progress = (int) ( (donationValue - MIN_DONATION) / DONATE_GRANULARITY );
			mBar.setProgress(progress);
		}
	}
	
	private void updateProgressText(int progress)
	{
		mDonationValue = MIN_DONATION + progress * DONATE_GRANULARITY;
		mDonateSumTextview2.setText(Helpers.moneyStr(mDonationValue));
		
		checkButtons();
	}

	/**
	 * Disables the minus button at MIN_DONATION and the plus button at mMaxDonation, so when only
	 * one amount is possible both are off.
	 */
	private void checkButtons()
	{
		boolean less_than_min = mDonationValue <= MIN_DONATION;
		boolean greater_than_max = mDonationValue >= mMaxDonation;
		
		mDecButton.setEnabled(!less_than_min);
		mIncButton.setEnabled(!greater_than_max);
	}

	/**
	 * Reached from the dismiss listener and from the low-money path in createLandScapeDialog.
	 */
	private void onDismissDialog()
	{
		sShowed = false;
		discard();
	}
}
