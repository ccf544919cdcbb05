/*
 * Offers a timed discount on one purchasable package, but only after its store details are
 * confirmed. show() guards with a static flag and posts construction. The constructor builds the
 * dialog, raises a wait indicator and asks PurchaseManager2 for the id's details. Work from the
 * reply is posted through c.h().f(): missing details show the error dialog and clear the flag,
 * otherwise populate fills and shows the window. Cancelling the wait indicator sets cancelled so a
 * later non-null reply does not populate, and dismissing the shown window clears the flag.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.billing.ProductInfo;
import com.garsanex.android.island.billing.PurchaseManager2;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class SuperSaleDialog {
    private static boolean isShowing = false;
    private Dialog dialog = null;
    private TimerOverlay moneyCounter;
    private WaitDialog waitDialog;
    /**
     * Set by the wait indicator's cancel and read inside the posted reply runnable.
     */
    private boolean cancelled;

    public static void show(final String id, final int moneyAmount, final int discount, final long timeout, final BuyListener listener) {
        if (isShowing)
            return;

        isShowing = true;

        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new SuperSaleDialog(id, moneyAmount, discount, timeout, listener);
            }
        });
    }

    public SuperSaleDialog(final String id, final int moneyAmount, final int discount, final long timeout, final BuyListener listener)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.super_sale_window);

        // The indicator exists before the query starts, so it can be cancelled while the query is
        // pending.
        showWaitIndicator();

        final ArrayList<String> ids = new ArrayList<String>();
        ids.add(id);
        checkItemsThenShow(ids, moneyAmount, discount, timeout, listener);
    }

    private void populate(final int moneyAmount, final int discount, final long timeout, final BuyListener listener) {
        moneyCounter = new TimerOverlay(dialog, timeout, Color.argb(255, 255, 255, 255), 20, null, true, true);

        TextView per_count = (TextView) dialog.findViewById(R.id.count_money_text);
        TextView percent = (TextView) dialog.findViewById(R.id.percent_of_discount);
        // Example: discount 30 and moneyAmount 500 display as "30%" and "500".
        String persent_of_discount = discount + "%";
        String count_of_money = moneyAmount + "";
        per_count.setText(count_of_money);
        percent.setText(persent_of_discount);

        final TextView for_eng = (TextView) dialog.findViewById(R.id.for_eng);
        String locale;
        // If the resource lookup fails, the locale falls back to "en", which makes the for_eng
        // label visible.
        try {
            locale = c.a.getString(R.string.localized_assets_folder);
        } catch (Exception e) {
            e.printStackTrace();
            locale = "en";
        }

        if (locale.equals("en"))
            for_eng.setVisibility(View.VISIBLE);
        else
            for_eng.setVisibility(View.INVISIBLE);

        Button closeButton = (Button) dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        Button buyButton = (Button) dialog.findViewById(R.id.btn_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sound and onBuy run only when a listener is given; the dialog is dismissed
                // either way, and the dismiss clears the flag.
                if (listener != null) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    listener.onBuy();
                }
                dialog.dismiss();
            }
        });


        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isShowing = false;
            }
        });

        dialog.show();
    }

    /**
     * Запрашивает данные о пакетах из ids и, если получены все, показывает окно.
     *
     * @param ids список id пакетов
     */
    private void checkItemsThenShow(final ArrayList<String> ids, final int moneyAmount, final int discount,final long timeout, final BuyListener listener) {

        PurchaseManager2.getInstance().queryDetails(ids, new PurchaseManager2.DataLoadListener() {
            @Override
            public void onDataLoaded(final HashMap<String, Object> data) {
                // A null reply posts error code 1 and hides the wait indicator directly in the
                // callback.
                if (data == null) {
                    c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            onLoadError(1);
                        }
                    });
                    hideWaitIndicator();
                } else {
                    final ArrayList<String> list = new ArrayList<String>();
                    // перепроверяем наличие всех пакетов.
                    for (String id : ids) {
                        if (data.containsKey(id)) {
                            list.add(((ProductInfo) data.get(id)).getTitle());
                        }
                    }

                    // Only the count of found ids matters; the collected titles are not used
                    // further. Example: ids ["x"] with data lacking "x" gives 0 ≠ 1, so missing is
                    // true.
                    final boolean missing = list.size() != ids.size();

                    c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            // After a cancel the dialog was never populated and the flag is
                            // already cleared, so the reply is dropped.
                            if (cancelled)
                                return;
                            if (missing) {
                                onLoadError(1);
                            } else {
                                hideWaitIndicator();
                                populate(moneyAmount, discount, timeout, listener);
                            }
                        }
                    });

                }
            }
        });
    }

    private void showWaitIndicator() {
        // At most one wait indicator per instance; its cancel clears the flag and dismisses the
        // dialog that was never populated.
        if (waitDialog == null) {
            final Resources res = c.h().b().getResources();
            String text = res.getString(R.string.pleaseWaitText);

            waitDialog = new WaitDialog(new WaitDialog.Callback() {

                @Override
                public void onCancelled() {
                    cancelled = true;
                    hideWaitIndicator();
                    SoundManager.playEffect(R.raw.mouse_click);
                    isShowing = false;
                    dialog.dismiss();
                }
            }, text);
        }
    }

    private void hideWaitIndicator() {
        // Nulling the field makes repeated calls no-ops, e.g. onLoadError running after the
        // null-reply path has already hidden it.
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Shows the error for the given code and clears the flag so a later show() can run again.
     */
    private void onLoadError(int code) {
        WindowUtils.showErrorDialog(code);
        hideWaitIndicator();
        isShowing = false;
    }

    /**
     * Called from the buy button before the window is dismissed.
     */
    public interface BuyListener {
        public void onBuy();
    }
}
