/*
 * Shows a dialog where the player picks a money1 donation in steps of 1000 and reports the chosen
 * amount through DonateCallback. Either show overload sets a static guard and then builds the
 * dialog inside a posted Runnable. The constructor either bails out with a message when the player
 * has under 1000, or wires the seek bar, the +/- buttons and the close and donate buttons. All
 * amount changes flow through the seek bar position into setAmount, which keeps donateAmount, the
 * label and the button states in step. onDismissed undoes the calls made in show and clears the
 * guard.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class DonateDialog {

    /**
     * Set before posting so repeated show calls are ignored until the dialog appears; it is
     * cleared only in onDismissed.
     */
    static private boolean isShowing = false;

    public interface DonateCallback {
        void onAmountChosen(long amount);
    };

    private DonateCallback callback;

    private Dialog dialog;
    private long maxAmount;
    private long donateAmount;
    private TextView countText;
    private Button incButton;
    private Button decButton;
    private SeekBar seekBar;

    public static void show(final String title, final DonateCallback callback, final long max, final String description) {
        if (!isShowing) {
            isShowing = true;
            // These two calls are paired with c.h().s() and d.b().a(true) in onDismissed, which
            // run in the reverse order.
            d.b().a(false);
            c.h().r();
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new DonateDialog(callback, max, description, title);
                }
            });
        }
    }

    public static void show(final DonateCallback callback, final long max, final String description) {
        if (!isShowing) {
            isShowing = true;
            d.b().a(false);
            c.h().r();
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new DonateDialog(callback, max, description, null);
                }
            });
        }
    }

    private DonateDialog(DonateCallback callback, long max, String description, String titleText) {
        long money = ServiceLocator.getUserProfile().getMoney1();
        // With less than 1000 there is not even one step to offer, so a message is shown instead.
        // onDismissed is called directly because no dialog exists to fire the dismiss listener.
        if (money < 1000) {
            Resources resources = c.h().b().getResources();
            MessageDialog.show(resources.getString(R.string.noDonateMoneyTitle),
                    resources.getString(R.string.noDonateMoneyText), resources.getString(R.string.buttonOkText), null);
            onDismissed();
            return;
        }

        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.donate_view);

        this.callback = callback;

        TextView desciption = (TextView)dialog.findViewById(R.id.desciption);
        desciption.setText(description);

        if (titleText != null) {
            TextView title = (TextView)dialog.findViewById(R.id.titleTextView);
            title.setText(titleText);
        }

        ImageView icon_border = (ImageView)dialog.findViewById(R.id.icon_border);
        Bitmap bit = ServiceLocator.getAssetLoader().loadBitmap("icons/quests/quest_cond_money.png");
        icon_border.setImageBitmap(bit);

        Button closeButton = (Button)dialog.findViewById(R.id.button_close);
        closeButton.setOnClickListener(view -> close());

        Button donateButton = (Button)dialog.findViewById(R.id.button_donate);
        donateButton.setOnClickListener(view -> donate());

        incButton = (Button) dialog.findViewById(R.id.inc_1);
        incButton.setOnClickListener(view -> increment());

        decButton = (Button) dialog.findViewById(R.id.dec_1);
        decButton.setOnClickListener(view -> decrement());

        seekBar = (SeekBar) dialog.findViewById(R.id.donateSeekBar);
        // Rounds money down to a whole step and caps it by max; for example, money 4750 with max
        // 10000 gives 4000.
        maxAmount = Math.min(money - money % 1000, max);
        // Position 0 stands for 1000, so 4000 gives barMax 3 and positions 0..3 map to 1000..4000.
        long barMax = (maxAmount - 1000) / 1000;
        seekBar.setMax((int)barMax);
        // With a single possible amount the thumb is replaced by a 61x69 dp "empty.png" bitmap
        // scaled by screen density. If loading fails, the default thumb is kept.
        if (barMax == 0) {
            Bitmap thumbShape = null;
            try {
                float d = c.h().b().getResources().getDisplayMetrics().density;
                thumbShape = ServiceLocator.getAssetLoader().loadBitmap("empty.png");
                thumbShape = Bitmap.createScaledBitmap(thumbShape, (int)(61*d), (int)(69*d), false);
            } catch (Exception ex){
                ex.printStackTrace();
            }
            if (thumbShape != null) {
                seekBar.setThumb(new BitmapDrawable(thumbShape));
            }

        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                setAmount(position);
            }
        });

        countText = (TextView)dialog.findViewById(R.id.count);
        // Sets the starting amount to 1000 and the button states; countText must already be found
        // at this point.
        setAmount(0);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDismissed();
            }
        });
        dialog.show();
    }

    private void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    private void donate() {
        // The callback gets the amount before dismiss, and dismiss then runs onDismissed through
        // the listener.
        if (callback != null) {
            callback.onAmountChosen(donateAmount);
        }
        SoundManager.playEffect(R.raw.click_to_collect_profit);
        dialog.dismiss();
    }

    private void increment() {
        long newAmount = donateAmount + 1000;
        if (newAmount <= maxAmount) {
            // Changes only the bar position; onProgressChanged then calls setAmount. For example,
            // 2000 to 3000 sets position 2.
            seekBar.setProgress((int) ((newAmount - 1000) / 1000));
        }
    }

    private void decrement() {
        long newAmount = donateAmount - 1000;
        // Never goes below the first step of 1000.
        if (newAmount >= 1000) {
            seekBar.setProgress((int) ((newAmount - 1000) / 1000));
        }
    }

    // Each seek bar step is 1000, starting from 1000 at position 0.
    private void setAmount(int progress) {
        donateAmount = progress * 1000 + 1000;
        countText.setText(IslandUtils.formatNumber(donateAmount));
        updateButtons();
    }

    private void updateButtons() {
        // The minimum is 1000, not 0, so decrement is disabled at the first step and increment is
        // disabled once maxAmount is reached.
        boolean zeroAmount = donateAmount <= 1000;
        boolean maxAmountReached = donateAmount >= maxAmount;
        decButton.setEnabled(!zeroAmount);
        incButton.setEnabled(!maxAmountReached);
    }

    private void onDismissed() {
        isShowing = false;
        c.h().s();
        d.b().a(true);
    }
}
