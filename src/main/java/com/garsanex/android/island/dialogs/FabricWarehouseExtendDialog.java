/*
 * Shows a modal offer to enlarge the warehouse. It reads four values from the game engine (the
 * current space, the space after extending, the price and the price's currency type) and fills the
 * layout with them. On confirm it asks the engine to extend the warehouse and then runs the
 * caller's listener. A static flag lets only one instance be open at a time; the static entry sets
 * it and makes paired calls on c and d, and the dismiss listener reverses them, so close, cancel
 * and confirm all pass through the same cleanup.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class FabricWarehouseExtendDialog {
    /**
     * Set in show before the dialog exists and cleared only on dismiss, so calls made while one is
     * pending or open are ignored.
     */
    private static boolean isShowing = false;
    private Dialog dialog;

    public static void show(final View.OnClickListener callback) {
        if (!isShowing) {
            isShowing = true;
            d.b().a(false);
            c.h().r();
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new FabricWarehouseExtendDialog(callback);
                }
            });
        }
    }

    private FabricWarehouseExtendDialog(final View.OnClickListener callback) {
        final Activity activity = c.h().b();
        this.dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        this.dialog.setContentView(R.layout.fabric_warehouse_extend_view);
        ImageView price_icon = (ImageView)this.dialog.findViewById(R.id.icon_price);
        TextView price_text = (TextView)this.dialog.findViewById(R.id.price_text);
        TextView space_now = (TextView)this.dialog.findViewById(R.id.space_now);
        TextView space_increase = (TextView)this.dialog.findViewById(R.id.space_increase);

        int space_now_value = ServiceLocator.getGameEngine().getWarehouseSpace();
        int space_increase_value = ServiceLocator.getGameEngine().getExtendedWarehouseSpace();
        int price_type = ServiceLocator.getGameEngine().getExtendPriceType();
        int price_value = ServiceLocator.getGameEngine().getExtendPrice();

        // Price types 0 and 1, and any negative value, use the dollar icon; every higher type uses
        // the other currency icon.
        if (price_type <= 1) {
            price_icon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("dollarsSmall.png"));
        } else {
            price_icon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("piastrSmall.png"));
        }

        price_text.setText(String.valueOf(price_value));
        space_now.setText(String.valueOf(space_now_value));
        // The extended value is a total, so the gain is shown as the difference: 100 now and 150
        // extended displays +50.
        space_increase.setText("+" + String.valueOf(space_increase_value-space_now_value));

        Button closeButton = (Button)this.dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FabricWarehouseExtendDialog.this.dialog.dismiss();
            }
        });

        Button ok = (Button)this.dialog.findViewById(R.id.btn_first);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The engine extends before the caller's listener runs, so the callback observes
                // the enlarged warehouse; the callback passed to show must be non-null for this
                // path.
                ServiceLocator.getGameEngine().extendWarehouse();
                callback.onClick(view);
                FabricWarehouseExtendDialog.this.dialog.dismiss();
            }
        });
        Button cancel = (Button)this.dialog.findViewById(R.id.btn_second);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FabricWarehouseExtendDialog.this.dialog.dismiss();
            }
        });

        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isShowing = false;
                d.b().a(true);
                c.h().s();
            }
        });

        this.dialog.show();
    }
}
