/*
 * Shows a purchase dialog where the player picks a quantity with a slider or plus and minus
 * buttons, sees the total price and confirms. Slider progress is zero-based and the shown count is
 * progress plus one. Each progress change keeps priceNum at count times the unit price. Buying
 * checks the chosen currency against priceNum, hands the count to the caller's OnClickListener,
 * posts NotifyUpdateWindows so observing windows refresh, and dismisses. A static volatile flag
 * allows one window through show at a time; it is set in show and cleared on setup failure or
 * dismissal.
 */
package com.garsanex.android.island.ui;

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

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCDirector;

public class UltimateSliderWindow extends WindowDialog{

    private Params mParams;
    /**
     * Format string for the price text, read once in createLandScapeDialog and reused by the
     * slider listener.
     */
    private String buyFor;
    /**
     * Total price of the current selection; the buy actions test the balance against this stored
     * value rather than working it out again.
     */
    int priceNum = 0;

    public static final int MONEY1_TYPE = 1;
    public static final int MONEY2_TYPE = 2;

    /**
     * Shared by all instances; volatile, so a reset made on one thread is seen by a show call on
     * another.
     */
    private  static volatile boolean sShowed=false;


    /**
     * Public constructor that builds the dialog without touching sShowed; only show applies the
     * single-window guard.
     */
    public UltimateSliderWindow(String title, String resName, String desc, int money, int initialValue, int maxValue, int moneyType, OnClickListener listener, Bitmap image){
        mParams = new Params(title, resName, desc, money, initialValue,maxValue, moneyType, listener, image);
        createDialog();
    }

    public static void show(final String title, final String resName, final String desc, final int money, final int initialValue, final int maxValue, final int moneyType, final OnClickListener listener, final Bitmap image){
        if(sShowed) return;

        sShowed = true;
        CCDirector.sharedDirector().getOpenGLView().post(
                new Runnable() {
                    public void run() {
                        new UltimateSliderWindow(title, resName, desc, money, initialValue, maxValue, moneyType, listener, image);
                    }
                }
        );
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        sShowed = false;
    }

    @Override
    public void createLandScapeDialog() {
        final String title = mParams.title;
        final String resName = mParams.resName;
        final String desc = mParams.desc;
        final int money = mParams.money;
        final int initialValue = mParams.initialValue;
        final int maxValue = mParams.maxValue;
        // unknown money types are treated as money2
        final int moneyType = ((mParams.moneyType == MONEY1_TYPE) || (mParams.moneyType == MONEY2_TYPE))?mParams.moneyType:MONEY2_TYPE;
        final OnClickListener listener = mParams.listener;
        Bitmap image = mParams.image;

        dialog().setContentView(R.layout.slider_window);
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sShowed = false;
                UltimateSliderWindow.this.discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                UltimateSliderWindow.this.appear();
            }
        });


        TextView titleTextView = (TextView)dialog().findViewById(R.id.titleTextView);
        titleTextView.setText(title);
        ImageView price_icon = (ImageView)dialog().findViewById(R.id.money_pic);
        // The icon reads the raw parameter, so an unknown type gets the money2 icon, which matches
        // the normalised moneyType above.
        String picLoc = (mParams.moneyType == MONEY1_TYPE)?"dollarsSmall.png":"piastrSmall.png";
        try{
            Bitmap iconImage = ServiceLocator.getContentService().getImage(picLoc);
            if(iconImage!=null){
                price_icon.setImageBitmap(iconImage);
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }

        TextView name_text_view = (TextView)dialog().findViewById(R.id.name);
        TextView descrip_text_view = (TextView)dialog().findViewById(R.id.desciption);
        final TextView price_text_view = (TextView)dialog().findViewById(R.id.price);
        ImageView image_view = (ImageView)dialog().findViewById(R.id.icon_res);
        final SeekBar slider = (SeekBar)dialog().findViewById(R.id.slider);
        final TextView count = (TextView)dialog().findViewById(R.id.count);
        RelativeLayout bg = (RelativeLayout)dialog().findViewById(R.id.main_layout);
        Drawable background = bg.getBackground();
        // An alpha of 128 out of 255 makes the panel background about half transparent.
        background.setAlpha(128);
        final Button inc = (Button)dialog().findViewById(R.id.inc_1);
        final Button dec = (Button)dialog().findViewById(R.id.dec_1);
        descrip_text_view.setText(desc);
        name_text_view.setText(Game.getStringById(resName));
        // SeekBar counts from 0, so the max is one less than the largest count: maxValue 5 gives
        // progress 0 to 4 and counts 1 to 5. With maxValue 0 or less the layout's own max stays in
        // place.
        if (maxValue > 0)
            slider.setMax(maxValue - 1);

        count.setText((slider.getProgress() + 1) + " " + Game.getStringById(R.string.soc_pcsText));
        buyFor = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.buy_for_text);
        // Sets the starting price before any listener is attached: progress 0 with a unit price of
        // 10 gives count 1 and price 10.
        priceNum = (slider.getProgress() + 1) * money;
        price_text_view.setText(String.format(buyFor,priceNum));
        try {
            image_view.setImageBitmap(image);
        } catch (Exception e) {
            Log.e("ultimateSliderWindow", "icon lost");
        }

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Example: progress 2 with a unit price of 10 shows 3 pieces and a price of 30.
                priceNum = (i + 1) * money;

                count.setText((i + 1) + " " + Game.getStringById(R.string.soc_pcsText));
                price_text_view.setText(String.format(buyFor,priceNum));

                // The buttons are disabled at each end so a click cannot push progress out of
                // range; between the ends both are enabled.
                if (slider.getMax() <= i) {
                    inc.setEnabled(false);
                    dec.setEnabled(true);
                } else if (i == 0) {
                    inc.setEnabled(true);
                    dec.setEnabled(false);
                } else {
                    inc.setEnabled(true);
                    dec.setEnabled(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // This runs after the listener is attached, so a changed progress here also updates the
        // count, price and buttons. The start is capped by the profile's money2 balance: unit
        // price 10, balance 35 and initialValue 5 give 35 < 50, so progress is 35/10 - 1 = 2, a
        // count of 3. With a balance of 100 the progress is min(max, 4).
        if (initialValue > 0){
            int money2 = (int)ServiceLocator.getProfileState().getMoney2();

            if(money2 < initialValue * money){
                slider.setProgress((money2/money) - 1);
            }else{
                slider.setProgress(Math.min(slider.getMax(), initialValue - 1));
            }
        }


        // Button state is set again here because SeekBar calls onProgressChanged only when the
        // value actually changes, for example not when initialValue is 0. dec also checks position
        // > 0, so with a max of 0 both buttons end up disabled.
        int position =  slider.getProgress();
        if (slider.getMax() <= position) {
            inc.setEnabled(false);
            dec.setEnabled(position > 0);
        } else if (position == 0) {
            inc.setEnabled(true);
            dec.setEnabled(false);
        } else {
            inc.setEnabled(true);
            dec.setEnabled(true);
        }

        inc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                // SeekBar clamps the value to 0..max, and the listener then refreshes the count
                // and price.
                int val = slider.getProgress() + 1;
                slider.setProgress(val);

            }
        });

        dec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                int val = slider.getProgress() - 1;
                slider.setProgress(val);

            }
        });

        ((Button) dialog().findViewById(R.id.buy_res)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                // Reads the count at click time; priceNum already matches it through the listener.
                final int count = slider.getProgress()+1;
                UltimateSliderWindow.this.actionBuy(count, moneyType, listener);
            }
        });

        // Close only dismisses; the dismiss listener resets sShowed and discards the window.
        final Button but = (Button)dialog().findViewById(R.id.button_close);

        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();

            }
        });
        dialog().show();

    }


    /**
     * Anything other than MONEY1_TYPE takes the money2 path, which agrees with the normalised type
     * passed from createLandScapeDialog.
     */
    private void actionBuy(int count, int moneyType, OnClickListener listener){
        if(moneyType == MONEY1_TYPE){
            actionBuyMoney1(count, listener);
        } else {
            actionBuyMoney2(count, listener);
        }
    }

    private void actionBuyMoney1(int count, OnClickListener listener){
        // The check uses the negated total, the change a purchase would make. The listener runs
        // before NotifyUpdateWindows is posted, so observers see its effect, and a null listener
        // only skips the callback.
        if (ServiceLocator.getProfileState().canApplyMoney1(-priceNum)) {
            if(listener != null){
                listener.onClick(count);
            }
            NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
            dialog().dismiss();
        } else {
            // On a shortfall the alert is shown and the window stays open, so the player can lower
            // the count.
            WindowUtils.showNotEnoughMoneyAlert(0);
        }

    }

    private void actionBuyMoney2(int count, OnClickListener listener){
        // Same flow as the money1 path, checked against the money2 balance; the alert on failure
        // is passed 1 instead of 0.
        if (ServiceLocator.getProfileState().canApplyMoney2(-priceNum)) {
            if(listener != null){
                listener.onClick(count);
            }
            NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
            dialog().dismiss();
        } else {
            WindowUtils.showNotEnoughMoneyAlert(1);
        }
    }

    private class Params{
        public String title;
        public String resName;
        public String desc;
        public int money;
        public int initialValue;
        public int maxValue;
        public int moneyType;
        public OnClickListener listener;
        public Bitmap image;

        public Params(String title, String resName, String desc, int money, int initialValue, int maxValue, int moneyType, OnClickListener listener, Bitmap image){
            this.title = title;
            this.resName = resName;
            this.desc = desc;
            this.money = money;
            this.initialValue = initialValue;
            this.maxValue = maxValue;
            this.moneyType = moneyType;
            this.listener = listener;
            this.image = image;
        }
    }

    /**
     * Callback for a confirmed purchase; count is the slider progress plus one, so it is at least
     * 1.
     */
    public interface OnClickListener {
        void onClick(int count);
    }
}
