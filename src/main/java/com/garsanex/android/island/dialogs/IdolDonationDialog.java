/*
 * Shows a modal donation picker whose amount runs from 10000 up to the player's balance rounded
 * down to a thousand, capped at 16000000, in steps of 1000. show defers construction to a Runnable
 * posted through c.h().f() and blocks reentry with the static inProgress flag until onDismissed
 * clears it; with a balance under 10000 a message dialog appears instead. The seek bar, the step
 * buttons and the exact-value window all lead to updateDonation, which sets the donation field,
 * refreshes the labels and enables or disables the step buttons. The OK button hands the current
 * donation to the callback and dismisses.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class IdolDonationDialog {
    public interface DonationCallback {
        void onValueSelected(long value);
    }

    private DonationCallback callback;
    private Button incButton;
    private TextView sumTextView, sumTextView2;
    private Button decButton;
    private Dialog dialog;
    private long donation;
    private long maxDonation;
    /**
     * Static, so a second show call is ignored while any instance is being built or is visible; it
     * is reset only in onDismissed.
     */
    private static boolean inProgress = false;
    private SeekBar donateSeekBar;
    /**
     * One-shot flag: when set, the next updateDonation keeps the exact donation instead of
     * deriving it from the seek bar position, then clears itself.
     */
    private static boolean useAccurateValue = false;

    public static void show(final DonationCallback cb){
        if (inProgress)
            return;

        inProgress = true;

        // Paired with the a(true) and s() calls in onDismissed, which runs on every path out of
        // this dialog, including the low-balance branch.
        d.b().a(false);
        c.h().r();

        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new IdolDonationDialog(cb);
            }
        });
    }

	private IdolDonationDialog(DonationCallback cb) {
        long balance = ServiceLocator.getUserProfile().getBalance();

        // 10000 is the minimum donation; below it no picker is built and onDismissed runs right
        // after the message dialog is requested.
        if(balance >= 10000){
            dialog = new Dialog(c.h().b(),R.style.SettingsDialogTheme);
            dialog.setContentView(R.layout.idol_view);

            callback = cb;

            Button buttonClose = (Button)dialog.findViewById(R.id.button_close);

            buttonClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    close();
                }
            });

            Button okButton = (Button)dialog.findViewById(R.id.btn_ok);

            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    confirm();
                }
            });

            Button btnAccurate = (Button) dialog.findViewById(R.id.btn_accurate);

            btnAccurate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAccurateInput();
                }
            });

            incButton = (Button) dialog.findViewById(R.id.inc_1);
            incButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    increment();
                }
            });

            decButton = (Button) dialog.findViewById(R.id.dec_1);
            decButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    decrement();
                }
            });

            ImageView imageView1 = (ImageView)dialog.findViewById(R.id.ImageView01);

            // A missing or failing avatar load is swallowed and leaves the image view unchanged.
            Bitmap bitmap = null;
            try {
                float coef = c.h().b().getResources().getDisplayMetrics().density;
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("glassAvatar.png");
            } catch (Exception ex) {

            }

            if (bitmap != null)
                imageView1.setImageBitmap(bitmap);

            donateSeekBar = (SeekBar) dialog.findViewById(R.id.donateSeekBar);

            // one seek bar step is 1000, starting at the minimum donation of 10000
            maxDonation = Math.min(balance - balance % 1000, 16000000);
            // Worked example: balance 25500 gives maxDonation 25000 and range 15, so progress 3
            // means 13000; the cap limits the bar to 15990 steps, which fits the int max.
            long range = (maxDonation - 10000) / 1000;

            donateSeekBar.setMax( (int) range);

            // A balance from 10000 to 10999 leaves a zero-length bar, and its thumb is replaced by
            // a scaled 61x69 asset.
            if (range == 0) {
                Bitmap bm = null;
                try {
                    bm = ServiceLocator.getAssetLoader().loadBitmap("empty.png");
                    bm = Bitmap.createScaledBitmap(bm, 61, 69, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (bm != null) {
                    BitmapDrawable drawable = new BitmapDrawable(bm);
                    donateSeekBar.setThumb(drawable);
                }
            }

            donateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Fires for user drags and for setProgress calls from increment, decrement and
                    // the exact-value window, but only when the progress actually changes.
                    updateDonation(i);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            sumTextView = (TextView) dialog.findViewById(R.id.donateSumText);
            sumTextView2 = (TextView) dialog.findViewById(R.id.donateSumText2);

            // Sets donation to the 10000 minimum and sets the button states before the dialog is
            // shown.
            updateDonation(0);

            // Dismissal through close, confirm or the system all end in onDismissed, releasing the
            // inProgress guard.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    onDismissed();
                }
            });

            dialog.show();

        } else {
            Resources resources = c.h().b().getResources();
            MessageDialog.show(resources.getString(R.string.idolName), resources.getString(R.string.idolDisabledDesc), resources.getString(R.string.buttonOkText), null);
            onDismissed();
        }

	}

    private void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Passes the current donation, which updateDonation keeps at 10000 or more.
     */
    private void confirm() {
        if(callback != null)
            callback.onValueSelected(donation);
        dialog.dismiss();
    }

    private void openAccurateInput(){
        AccurateDonateWindow.open(new DonationCallback() {
            @Override
            public void onValueSelected(long value) {
                donation = value;
                useAccurateValue = true;
                // Progress here uses the same 10000 offset as the slider; the flag set above keeps the
                // exact value regardless of the seek bar position.
                donateSeekBar.setProgress((int) ((value - 10000) / 1000));
                // setProgress notifies the listener only when the position changes; if it did,
                // updateDonation already consumed the flag, otherwise the flag is still true and
                // the update is made here.
                if (useAccurateValue)
                    updateDonation(donateSeekBar.getProgress());
            }
        });
    }

    /**
     * Moves the bar one step up, e.g. 13000 becomes progress 4 (14000), and the listener then
     * updates donation; a step past maxDonation is ignored.
     */
    private void increment(){
        long donationValue = donation + 1000;
        if (donationValue <= maxDonation) {
            donateSeekBar.setProgress( (int) ((donationValue - 10000) / 1000) );
        }
    }

    /**
     * Mirror of increment with the 10000 floor: 11000 goes to progress 0, while 10000 is left
     * unchanged.
     */
    private void decrement(){
        long donationValue = donation - 1000;
        if (donationValue >= 10000) {
            donateSeekBar.setProgress((int) ((donationValue - 10000) / 1000) );
        }
    }

    /**
     * value is the seek bar progress; progress 0 maps to 10000 and each step adds 1000.
     */
    private void updateDonation(int value){
        if(!useAccurateValue) {
            donation = value * 1000 + 10000;
        } else {
            // An exact value below 10000 is raised to the minimum, and the flag is cleared so
            // later slider moves recompute from the position.
            donation = Math.max(10000,donation);
            useAccurateValue = false;
        }

        String yourDonation = c.h().b().getString(R.string.yourDonationText);

        sumTextView.setText(yourDonation);
        sumTextView2.setText(String.valueOf(donation));

        updateButtonStates();
    }

    /**
     * Disables decrement at the 10000 floor and increment at maxDonation; when range is 0 both are
     * disabled.
     */
    private void updateButtonStates() {
        boolean disableDec = donation <= 10000;
        boolean disableInc = donation >= maxDonation;

        decButton.setEnabled(!disableDec);
        incButton.setEnabled(!disableInc);
    }

    /**
     * Clears the reentry guard so show works again.
     */
    private void onDismissed() {
        inProgress = false;
        c.h().s();
        d.b().a(true);
    }
}
