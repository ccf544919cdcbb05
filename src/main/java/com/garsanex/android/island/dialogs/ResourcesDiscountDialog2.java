/*
 * Shows a window that lists discounted resource packs, one tappable cell per pack; tapping a cell
 * passes that pack's data to RewardDialog along with this window's discount id. show() sets
 * isShowing and posts the construction; the constructor fills the title, text and cells from the
 * data map and registers two EventBus listeners. An ActionUpdateResourcesDiscountWindow event
 * whose sender matches discountId rebuilds the cells through refreshPacks(), and a
 * NotifyRDWarehouseWindow event closes the window.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourcesDiscountPack;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class ResourcesDiscountDialog2 {
    /**
     * Set by show() before construction is posted and cleared on dismiss, so only one window is
     * requested at a time.
     */
    private static boolean isShowing = false;

    private EventListener updateListener;
    private EventListener closeListener;

    private Dialog dialog;

    /**
     * Compared with the sender of update events and passed to RewardDialog with each purchase.
     */
    private int discountId;

    public ResourcesDiscountDialog2(HashMap<String, Object> data, int disc_id)
    {
        discountId = 0;

        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

        dialog.setContentView(R.layout.resources_discount);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                c.h().f().a(new Runnable() {
                    public void run() {
                        isShowing = false;
                    }
                });
            }
        });

        discountId = disc_id;

        TextView titleText = (TextView) dialog.findViewById(R.id.textView1);
        // "title" and "text" must hold Strings; any other type fails the cast.
        titleText.setText((String) data.get("title"));

        TextView topText = (TextView) dialog.findViewById(R.id.resDiscountText);
        topText.setText((String) data.get("text"));

        Button closeButton = (Button) dialog.findViewById(R.id.but_cancel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Both closeListener and updateListener are removed from the event bus when the dialog
        // closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the flag lets the next show() call open a window.
                isShowing = false;
                EventBus.getInstance().removeListener(closeListener);
                EventBus.getInstance().removeListener(updateListener);
            }
        });

        final LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.linearLayout1);

        // Each pack map goes through ResourcesDiscountPack.toMap() before its cell is built, so
        // cells read the keys that toMap() produces. A missing "packs" entry here leaves the list
        // empty but keeps the window open.
        ArrayList<HashMap<String, Object>> packsArray = (ArrayList<HashMap<String, Object>>) data.get("packs");

        if (packsArray != null) {
            for (int i = 0; i < packsArray.size(); i++) {
                ResourcesDiscountPack pack = new ResourcesDiscountPack(packsArray.get(i));
                mainLayout.addView(createCell(pack.toMap()));
            }
        }

        updateListener = new EventListener("ActionUpdateResourcesDiscountWindow") {
            @Override
            public void onEvent(Object sender, Object param) {
                // The sender carries the discount id and the param carries the new data map;
                // events for other discounts are ignored.
                int id = CommonUtils.toInt(sender);

                if (discountId == id) {
                    refreshPacks(param);
                }
            }
        };

        EventBus.getInstance().addListener(updateListener);

        // Any NotifyRDWarehouseWindow event closes the window, whatever its sender or param.
        closeListener = new EventListener("NotifyRDWarehouseWindow") {
            @Override
            public void onEvent(Object sender, Object param) {
                if (dialog != null)
                    dialog.dismiss();
            }
        };

        EventBus.getInstance().addListener(closeListener);

        dialog.show();
    }

    /**
     * Does nothing while a window is shown or pending; the dialog itself is built later, in the
     * posted Runnable.
     */
    public static void show(final HashMap<String, Object> data, final int disc_id) {
        if (!isShowing) {
            isShowing = true;

            c.h().f().post(new Runnable() {
                public void run() {
                    new ResourcesDiscountDialog2(data, disc_id);
                }
            });
        }
    }

    /**
     * Removes all cells and rebuilds them from the "packs" list of the new map, which must be a
     * HashMap. A missing or empty list closes the window instead, and the dismiss listener then
     * unregisters both event listeners.
     */
    private void refreshPacks(Object data) {

        HashMap<String, Object> result = (HashMap<String, Object>) data;

        final LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
        mainLayout.removeAllViews();

        ArrayList<HashMap<String, Object>> packsArray = (ArrayList<HashMap<String, Object>>) result.get("packs");

        if (packsArray != null) {
            if (packsArray.size() == 0) {
                dialog.dismiss();
            } else {
                for (int i = 0; i < packsArray.size(); i++) {
                    ResourcesDiscountPack pack = new ResourcesDiscountPack(packsArray.get(i));
                    mainLayout.addView(createCell(pack.toMap()));
                }
            }
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Inflates one cell with no parent; the caller adds it to the list. A tap anywhere on the cell
     * buys that pack. If the icon under the xmas folder fails to load, the error is only logged
     * and the image stays empty.
     */
    private View createCell(final HashMap<String, Object> data) {

        LayoutInflater vi = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout mainLayout = (RelativeLayout) vi.inflate(R.layout.disc_new_cell, null, false);

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyPack(data);
            }
        });

        ImageView image = (ImageView) mainLayout.findViewById(R.id.image);

        try {
            Bitmap bmp = ServiceLocator.getAssetLoader().loadBitmap("xmas/" + data.get("icon"));
            image.setImageBitmap(bmp);
        }
        catch (Exception e) {
            Log.e("ResourcesDiscount", "icon lost: xmas/" + data.get("icon"));
        }

        TextView nameLabel = (TextView) mainLayout.findViewById(R.id.label_name);
        nameLabel.setText((String) data.get("caption"));

        TextView priceLabel = (TextView) mainLayout.findViewById(R.id.label_price);
        // The price label always shows the localized Buy text, not an amount.
        priceLabel.setText(R.string.buttonBuyText);

        StrokedTextView commentLabel = (StrokedTextView) mainLayout.findViewById(R.id.item_count);

        commentLabel.setVisibility(View.VISIBLE);
        // A count of 5 is shown as "x5".
        commentLabel.setText("x" + data.get("count"));

        return mainLayout;
    }

    public void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Hands the purchase to RewardDialog with the product map and discountId; this window stays
     * open.
     */
    public void buyPack(HashMap<String, Object> product) {
        RewardDialog.show(product, false, null, null, discountId);
    }
}
