/*
 * Shows a timed sale offer for one product code, one window at a time: show() sets a static flag
 * and posts construction to the OpenGL view's thread. createLandScapeDialog puts up a wait window
 * and asks IslandPurchaseManager for the product's info. Only when info for that code arrives does
 * the posted callback call the four-argument createDialog, which fills in money, discount and
 * countdown and shows the dialog. Cancelling the wait window sets mCancelled so that a late reply
 * is ignored, and the flag is cleared on dismiss, init failure, error or cancel.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.billing.IProduct;
import com.garsanex.android.island.billing.IslandPurchaseManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class BonusPackWindow extends WindowDialog {

    private Timer _timer;
    private Params mParams;
    private BlockWindow mBlockWindow;
    /**
     * Set by the wait window's cancel and checked in the posted product-info callback.
     */
    private boolean mCancelled;
    /**
     * Static guard shared by all instances; any show() call is ignored while it is true.
     */
    private static boolean showed;

    /**
     * The flag is set before posting, so calls made before the window exists are dropped too.
     */
    public static void show(final String code, final int money, final int discount, final long time, final OnClickListener listener) {

        if (showed) return;
        showed = true;

            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                public void run() {
                    new BonusPackWindow(code, money, discount, time, listener);
                }
            });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {

        String code = mParams.code;
        int money = mParams.money;
        int discount = mParams.discount;
        long time = mParams.time;
        OnClickListener listener = mParams.listener;

        // The layout is set now, but the dialog is shown only later, in createDialog(money, ...).
        dialog().setContentView(R.layout.super_sale_window);

        showBlockWindow();
        ArrayList<String> arr = new ArrayList<String>();
        arr.add(code);

        updateProductInfo(arr, money, discount, time, listener);

    }

    public BonusPackWindow(final String code, final int money, final int discount, final long time, final OnClickListener listener) {
        mParams = new Params(code, money, discount, time, listener);
        createDialog();
    }

    /**
     * Separate from the base class's no-argument createDialog(). It runs on the OpenGL view's
     * thread once product info is complete, and only here are the dismiss and show listeners
     * attached.
     */
    private void createDialog(final int money, final int discount, long time, final OnClickListener listener) {

         _timer = new Timer(dialog(), time, Color.argb(255, 255, 255, 255), 20, null, true, true);

        TextView count_money_text = (TextView) dialog().findViewById(R.id.count_money_text);
        TextView percent_of_discount = (TextView) dialog().findViewById(R.id.percent_of_discount);
        // The discount is shown as a percentage, e.g. 30 becomes "30%".
        String disc = discount + "%";

        count_money_text.setText(money + "");
        percent_of_discount.setText(disc);
        // Falls back to "en" if the string resource cannot be read; the for_eng text is visible
        // only for the "en" folder.
        String local = "en";
        try {
            local = CCDirector.theApp.getString(R.string.localized_assets_folder);
        }catch (Exception e){
            e.printStackTrace();
        }

        TextView for_eng = (TextView)dialog().findViewById(R.id.for_eng);
        if(local.equals("en"))
            for_eng.setVisibility(View.VISIBLE);
        else
            for_eng.setVisibility(View.INVISIBLE);

        Button mClose = (Button) dialog().findViewById(R.id.but_close);
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        Button mBuy = (Button) dialog().findViewById(R.id.btn_buy);
        mBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sound and listener run only when a listener was given; the dialog is dismissed
                // either way.
                if(listener != null){
                    SoundSystem.playSound(R.raw.mouse_click);
                    listener.onClick();
                }
                dialog().dismiss();
            }
        });

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancels the countdown timer and clears the guard before discarding the window.
                if(_timer != null)
                    _timer.timerCancel();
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

        dialog().show();

    }

    /**
     * Requests product info for ids and posts the resulting UI steps to the OpenGL view's thread.
     */
    private void updateProductInfo(final ArrayList<String> ids, final int money, final int discount, final long time, final OnClickListener listener) {

        IslandPurchaseManager.getInstance().updateProductInfo(ids, new IslandPurchaseManager.ProductsInfoDelegate()

        {
            @Override
            public void execute(final HashMap<String, Object> info) {
                if (info == null) {
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            showError(1);
                        }
                    });
                    hideBlockWindow();
                    return;
                }

                // Captions are gathered only to check coverage. error is true when any id is
                // missing from info: with ids [code] and no entry for code, 0 != 1.
                ArrayList<String> priceCaptions = new ArrayList<String>();
                for (String s : ids) {
                    if (info.containsKey(s))
                        priceCaptions.add(((IProduct) info.get(s)).getPriceCaption());
                }
                final boolean error = priceCaptions.size() != ids.size();

                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        // If the user cancelled while waiting, the reply is dropped.
                        if (mCancelled)
                            return;
                        if (error) {
                            showError(1);
                            return;
                        }
                        hideBlockWindow();
                        createDialog(money, discount, time, listener);

                    }
                });
            }
        });
    }

    /**
     * Creates the wait window only once. Its click marks the request as cancelled, removes the
     * wait window, clears showed and dismisses the dialog. showed is cleared directly here because
     * the dismiss listener is attached only in createDialog(money, ...), which may not have run
     * yet.
     */
    private void showBlockWindow() {
        if (mBlockWindow == null) {
            String msg = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.pleaseWaitText);
            mBlockWindow = new BlockWindow(new BlockWindow.OnClickListener() {
                public void onClick() {
                    mCancelled = true;
                    hideBlockWindow();
                    SoundSystem.playSound(R.raw.mouse_click);
                    showed = false;
                    dialog().dismiss();
                }
            }, msg);
        }
    }

    /**
     * Nulls the field after dismissing, so repeated calls do nothing and showBlockWindow can
     * create a new one.
     */
    private void hideBlockWindow() {
        if (mBlockWindow != null) {
            mBlockWindow.dismiss();
            mBlockWindow = null;
        }
    }

    /**
     * Reports the error, removes the wait window and clears the guard so that a later show() can
     * run.
     */
    private void showError(int e) {
        WindowUtils.showError(e);
        hideBlockWindow();
        showed = false;
    }

    /**
     * Keeps the show() arguments until createLandScapeDialog reads them.
     */
    private class Params {

        public OnClickListener listener;
        public String code;
        public int money;
        public int discount;
        public long time;

        public Params(final String code, final int money, final int discount, long time, final OnClickListener listener) {
            this.code = code;
            this.money = money;
            this.discount = discount;
            this.time = time;
            this.listener = listener;
        }
    }

    /**
     * Callback run when the buy button is pressed.
     */
    public interface OnClickListener {
        public void onClick();
    }
}
