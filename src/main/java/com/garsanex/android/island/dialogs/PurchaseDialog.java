/*
 * Shows a quantity-picker purchase window. A slider and +/- buttons choose how many units to buy,
 * and the count and price text follow every slider change. The buy button charges the user profile
 * in dollars or piastres before calling the listener. The static show method uses the shared
 * showing flag to allow one window at a time and builds it inside a Runnable handed to
 * c.h().f().post; the dismiss listener clears the flag. The slider change listener keeps the
 * totalCost field in step with the slider, and the buy methods read that field when clicked.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;

public class PurchaseDialog {
    /**
     * Shared by all instances; set by show and cleared only by the dialog's dismiss listener, so a
     * window that is never dismissed blocks every later show call.
     */
    private static volatile boolean showing;
    private String priceFormat;
    /**
     * Price of the selected quantity, (progress + 1) * pricePerUnit; the buy methods negate it as
     * the amount passed to the profile.
     */
    int totalCost = 0;
    Dialog dialog;

    /**
     * Sets the flag before posting, so a second call made before the Runnable runs is ignored as
     * well.
     */
    public static void show(final String title,final String name,final String description, final int pricePerUnit,final int initialCount, final int maxCount,final int currency,final OnPurchaseListener listener, final Bitmap icon) {
        if(!showing) {
            showing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    PurchaseDialog dialog = new PurchaseDialog(title, name, description, pricePerUnit, initialCount, maxCount, currency, listener, icon);
                }
            });
        }
    }

    /**
     * Builds and shows the dialog at once; slider progress is zero-based, so progress p means p +
     * 1 units throughout.
     */
    public PurchaseDialog(final String title,final String name,final String description,final int pricePerUnit,final int _initCount,final int _maxCount, final int currency, final OnPurchaseListener listener, final Bitmap icon) {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.slider_window);
        // Clearing the flag here covers every way the window closes: the close button, a
        // successful purchase or any other dismissal.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showing = false;
            }
        });

        TextView titleTxt = (TextView)dialog.findViewById(R.id.titleTextView);
        titleTxt.setText(title);

        // 1 - доллары, 2 - пиастры; неизвестная валюта показывается как пиастры
        int cur = currency;
        if(cur != 1 && cur != 2) {
            cur = 2;
        }
        ImageView currencyImage = (ImageView)dialog.findViewById(R.id.money_pic);
        String imageName = cur == 1 ? "dollarsSmall.png" : "piastrSmall.png";
        Bitmap image = null;
        // A failed asset load is printed and leaves the image view with its layout default.
        try {
            image = ServiceLocator.getAssetLoader().getBitmap(imageName);
            if (image != null) {
                currencyImage.setImageBitmap(image);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final TextView name_text = (TextView)dialog.findViewById(R.id.name);
        final TextView description_text = (TextView)dialog.findViewById(R.id.desciption);
        final TextView price_text = (TextView)dialog.findViewById(R.id.price);

        final ImageView icon_image = (ImageView)dialog.findViewById(R.id.icon_res);
        final SeekBar slider = (SeekBar)dialog.findViewById(R.id.slider);
        final TextView count = (TextView)dialog.findViewById(R.id.count);
        RelativeLayout buy_layout = (RelativeLayout)dialog.findViewById(R.id.main_layout);
        Drawable background = buy_layout.getBackground();
        // Alpha 128 out of 255 makes the background half transparent.
        background.setAlpha(128);
        final Button inc = (Button)dialog.findViewById(R.id.inc_1);
        final Button dec = (Button)dialog.findViewById(R.id.dec_1);
        
        description_text.setText(description);
        name_text.setText(IslandGameController.getLocalizedString(name));

        // Progress runs 0..maxCount-1, that is 1..maxCount units; for example maxCount 5 gives max
        // 4. With maxCount zero or less the layout's own max stays.
        if (_maxCount>0)
            slider.setMax(_maxCount - 1);


        count.setText(String.valueOf(slider.getProgress()+1)+" "+IslandGameController.getLocalizedStringById(R.string.soc_pcsText));

        // The format string takes the total as its integer argument; for example price 30 at
        // progress 2 gives totalCost 90.
        priceFormat = c.h().b().getResources().getString(R.string.buy_for_text);

        totalCost = (slider.getProgress()+1)*pricePerUnit;

        price_text.setText(String.format(priceFormat, totalCost));

        // A failure to set the icon is only logged, so the dialog still opens.
        try {
        icon_image.setImageBitmap(icon);
        } catch (Exception e1) {
            Log.e("ultimateSliderWindow", "icon lost");
        }


        // Fires on every progress change, including the setProgress calls below and the ones from
        // the +/- buttons, so count, price and totalCost always match the slider.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean arg2) {
                totalCost = (progress+1)*pricePerUnit;
                count.setText(String.valueOf(progress+1)+" "+IslandGameController.getLocalizedStringById(R.string.soc_pcsText));
                price_text.setText(String.format(priceFormat, totalCost));

                // At max only decrement is enabled, at zero only increment, and in between both.
                if(slider.getMax() <= progress){
                    inc.setEnabled(false);
                    dec.setEnabled(true);
                }else{
                    if(progress == 0){
                        inc.setEnabled(true);
                        dec.setEnabled(false);
                    }else{
                        inc.setEnabled(true);
                        dec.setEnabled(true);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        
        // Preselects the initial count, capped by the dollar balance. For example, price 30,
        // initCount 5 and 100 dollars give 150 > 100, so progress is 100/30 - 1 = 2, that is 3
        // units costing 90. Otherwise the count is capped at the slider max.
        if(_initCount>0){
            int totalMoney = (int)ServiceLocator.getUserProfile().getDollars();
            if(_initCount*pricePerUnit > totalMoney) {
                slider.setProgress(totalMoney/pricePerUnit-1);
            } else {
                slider.setProgress(Math.min(slider.getMax(),_initCount-1));
            }
        }

        // Button states are set here as well because SeekBar fires the change listener only when
        // the value actually changes; if progress stays at 0, the listener never ran.
        int progress = slider.getProgress();
        if(slider.getMax() <= progress){
            inc.setEnabled(false);
            dec.setEnabled(progress > 0);
        }else{
            if(progress == 0){
                inc.setEnabled(true);
                dec.setEnabled(false);
            }else{
                inc.setEnabled(true);
                dec.setEnabled(true);
            }
        }

        // SeekBar clamps setProgress to 0..max, so + at max or - at zero leaves the value
        // unchanged.
        inc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                int itemsCountVal = slider.getProgress()+1;
                slider.setProgress(itemsCountVal);
            }
        });

        dec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                int itemsCountVal = slider.getProgress()-1;
                slider.setProgress(itemsCountVal);
            }
        });

        final Button buy = (Button) dialog.findViewById(R.id.buy_res);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                // The unit count is read from the slider at click time, while the amount charged
                // is the totalCost field kept by the change listener.
                purchase(slider.getProgress()+1, currency, listener);
            }
        });

        final Button btnClose = (Button) dialog.findViewById(R.id.button_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Currency 1 goes to dollars; every other value goes to piastres, matching the constructor's
     * display choice.
     */
    private void purchase(int count, int cur, OnPurchaseListener listener) {
        if (cur==1) {
            buyWithCoins(count, listener);
        } else {
            buyWithPiastres(count, listener);
        }
    }

    private void buyWithCoins(int count, OnPurchaseListener listener) {
        // The profile is asked to add the negated total; a false result opens the not-enough-money
        // window with argument 0 and leaves this dialog open for another choice.
        boolean purchased = ServiceLocator.getUserProfile().addDollars((long) -this.totalCost);
        if (!purchased) {
            WindowUtils.showNotEnoughMoneyDialog(0);
        } else {
            if (listener != null) {
                listener.onPurchased(count);
            }
            // On success the listener gets the unit count, NotifyUpdateWindows is broadcast with
            // no payload, and the dismissal also clears showing.
            EventBus.getInstance().notifyListeners("NotifyUpdateWindows",null,null);
            dialog.dismiss();
        }

    }

    /**
     * Same flow as buyWithCoins against the piastre balance, with 1 as the not-enough-money
     * argument.
     */
    private void buyWithPiastres(int count, OnPurchaseListener listener) {
        boolean purchased = ServiceLocator.getUserProfile().addPiastres(-this.totalCost);
        if (!purchased) {
            WindowUtils.showNotEnoughMoneyDialog(1);
        } else {
            if (listener != null) {
                listener.onPurchased(count);
            }
            EventBus.getInstance().notifyListeners("NotifyUpdateWindows",null,null);
            dialog.dismiss();
        }
    }

    /**
     * Called with the number of units bought, only after the profile call returned true.
     */
    public interface OnPurchaseListener {
        void onPurchased(int count);
    }
}
