/*
 * Shows a discount offer dialog built from a data map, with a title, a text, a blueprint image and
 * one tappable cell per pack; the pack with the largest discount is drawn in the larger "best"
 * layout. A static busy flag stops a second copy from opening until a dismissal clears it. While
 * the dialog is open it listens on the EventBus: an update event carrying the same discount id
 * rebuilds the cells through refresh, and a warehouse notice dismisses the dialog. Tapping a cell
 * hands the current pack list and that cell's index to ResourcesDiscountDialog3.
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
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourcesDiscountPack;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class ResourcesDiscountDialog4 {
    private Dialog dialog;
    private EventListener updateListener;
    private EventListener warehouseListener;
    /**
     * Compared with the first event parameter in updateListener, so only updates for this offer
     * rebuild this dialog.
     */
    private int discountId = 0;
    /**
     * Holds the list that the cells were built from, and buy indexes into it, so refresh must
     * replace it whenever the cells are rebuilt.
     */
    ArrayList<HashMap<String, Object>> packs = new ArrayList<HashMap<String, Object>>();

    /**
     * Static, so it is shared by every instance. show sets it before the dialog is built, and only
     * the dismiss listener clears it.
     */
    private static boolean busy = false;

    /**
     * Sets busy before the constructor is queued through c.h().f().post, so a second call that
     * arrives before that Runnable runs is turned away too.
     */
    public static void show(final HashMap<String, Object> data, final int discountId)  {
        if(busy) return;

        busy = true;
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
               new ResourcesDiscountDialog4(data, discountId);
            }
        });
    }

    /**
     * Expects "title" and "text" as Strings and "packs" as a list of maps. "subtype" may be any
     * object because it is only turned into a string.
     */
    public ResourcesDiscountDialog4(final HashMap<String, Object> data, int discountId)  {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.resources_discount_new);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        busy = false;
                    }
                });
            }
        });
        this.discountId = discountId;

        TextView text = (TextView) dialog.findViewById(R.id.textView1);
        text.setText((String) data.get("title"));
        TextView text2 = (TextView) dialog.findViewById(R.id.resDiscountText);
        text2.setText((String) data.get("text"));

        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        // String.valueOf turns a missing subtype into the text "null", so the load is still tried.
        // A null bitmap hides the image with INVISIBLE, so its space in the layout is kept.
        Bitmap bitmap = ResourceHelper.loadBlueprintBitmap(String.valueOf(data.get("subtype")));
        if(bitmap != null)
            image.setImageBitmap(bitmap);
        else
            image.setVisibility(View.INVISIBLE);

        Button buttonOk = (Button) dialog.findViewById(R.id.but_cancel);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // This replaces the dismiss listener set above, so only this one runs: it clears busy
        // directly and removes the warehouse and update listeners.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ResourcesDiscountDialog4.busy = false;
                EventBus.getInstance().removeListener(warehouseListener);
                EventBus.getInstance().removeListener(updateListener);
            }
        });

        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.linearLayout1);

        // A null packs entry leaves the list empty, and the dialog still shows with no cells.
        packs = (ArrayList<HashMap<String, Object>>) data.get("packs");

        // Picks the best pack from each pack's "discount", using "badge_discount" when that is 0.
        // Because the test is strictly greater, the first of tied packs wins: discounts 10, 25, 25
        // give max_num 1. If no discount is above 0, max_num stays 0, so the first pack still gets
        // the best cell.
        int max_num = 0;
        int max_discount = 0;
        if(packs != null) {
            for (int i = 0; i < packs.size(); i++) {
                int disc = CommonUtils.toInt(packs.get(i).get("discount"));
                if (disc == 0) disc = CommonUtils.toInt(packs.get(i).get("badge_discount"));
                if (disc > max_discount) {
                    max_discount = disc;
                    max_num = i;
                }
            }
        }

        if(packs != null) {
            for (int i = 0; i < packs.size(); i++) {
                // Each raw pack map is normalised through ResourcesDiscountPack.toMap before its
                // cell is built. The loop index i becomes the cell's position in packs, which buy
                // later passes on.
                ResourcesDiscountPack pack = new ResourcesDiscountPack(packs.get(i));
                HashMap<String, Object> item = pack.toMap();

                View view;
                if (i == max_num)
                    view = createBestCell(item, i);
                else
                    view = createCell(item, i);

                layout.addView(view);
            }
        }

        // param1 carries the discount id and param2 carries a map whose "packs" entry replaces the
        // current list.
        updateListener = new EventListener("ActionUpdateResourcesDiscountWindow") {
            @Override
            public void onEvent(Object param1, Object param2) {
                int id = CommonUtils.toInt(param1);
                if(ResourcesDiscountDialog4.this.discountId == id) {
                    ResourcesDiscountDialog4.this.refresh(param2);
                }
            }
        };
        EventBus.getInstance().addListener(updateListener);

        // Dismissing here also goes through the dismiss listener, which clears busy and removes
        // both listeners.
        warehouseListener = new EventListener("NotifyRDWarehouseWindow") {
            @Override
            public void onEvent(Object eventName, Object param2) {
                if(dialog != null)
                    dialog.dismiss();
            }
        };
        EventBus.getInstance().addListener(warehouseListener);

        dialog.show();
    }

    /**
     * Removes every cell and replaces packs, so later buy calls index into the new list. A null or
     * empty list dismisses the dialog instead of showing it empty. Otherwise it uses the same
     * best-pack choice and cell building as the constructor.
     */
    private void refresh(Object param2) {
        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
        layout.removeAllViews();

        packs = (ArrayList<HashMap<String, Object>>) ((HashMap) param2).get("packs");

        if(packs == null) {
            dialog.dismiss();
        } else if(packs.size() == 0) {
            dialog.dismiss();
        } else {
            int max_num = 0;
            int max_discount = 0;
            if (packs != null) {
                for (int i = 0; i < packs.size(); i++) {
                    int disc = CommonUtils.toInt(packs.get(i).get("discount"));
                    if (disc == 0) disc = CommonUtils.toInt(packs.get(i).get("badge_discount"));
                    if (disc > max_discount) {
                        max_discount = disc;
                        max_num = i;
                    }
                }
            }

            if (packs != null) {
                for (int i = 0; i < packs.size(); i++) {
                    ResourcesDiscountPack pack = new ResourcesDiscountPack(packs.get(i));
                    HashMap<String, Object> item = pack.toMap();

                    View view;
                    if (i == max_num)
                        view = createBestCell(item, i);
                    else
                        view = createCell(item, i);

                    layout.addView(view);
                }
            }
        }
    }

    /**
     * Builds the larger cell from disc_max_cell. A tap calls buy with this cell's index.
     */
    private View createBestCell(HashMap<String, Object> data, final int num) {
        LayoutInflater inflater = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.disc_max_cell, null, false);

        RelativeLayout table_cell = (RelativeLayout) layout.findViewById(R.id.table_cell);
        table_cell.setClickable(true);
        table_cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy(num);
            }
        });

        StrokedTextView stext = (StrokedTextView) layout.findViewById(R.id.disc_text);

        // The badge is set only for a positive "discount": 15 gives "-15%". Packs whose value came
        // from badge_discount keep the layout's own text here.
        if (CommonUtils.toInt(data.get("discount")) > 0) {
            stext.setText("-" + data.get("discount") + "%");
        }

        ImageView image = (ImageView) layout.findViewById(R.id.image);
        // The icon is read from the "xmas/" folder. A failed load is only logged, and the image
        // keeps what the layout gave it.
        try {
            Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("xmas/" + (String) data.get("icon"));
            image.setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.e("ResourcesDiscount", "icon lost: xmas/" + (String) data.get("icon"));
        }

        TextView text = (TextView) layout.findViewById(R.id.label_price);
        text.setText(R.string.buttonBuyText);
        text = (TextView) layout.findViewById(R.id.label_name);
        text.setText((String) data.get("caption"));

        stext = (StrokedTextView) layout.findViewById(R.id.item_count);
        stext.setVisibility(View.VISIBLE);
        // A count of 3 shows as "x3".
        stext.setText("x" + data.get("count"));

        // Adds 7 pixels of padding on every side, the same as createCell.
        int pad = 7;
        layout.setPadding(pad, pad, pad, pad);

        return layout;
    }

    /**
     * Does the same as createBestCell but uses disc_cell, with no discount badge and no name
     * label.
     */
    private View createCell(HashMap<String, Object> data, final int num) {
        LayoutInflater inflater = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.disc_cell, null, false);

        RelativeLayout table_cell = (RelativeLayout) layout.findViewById(R.id.table_cell);
        table_cell.setClickable(true);
        table_cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy(num);
            }
        });

        ImageView image = (ImageView) layout.findViewById(R.id.image);
        try {
            Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("xmas/" + data.get("icon"));
            image.setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.e("ResourcesDiscount","icon lost: xmas/" + data.get("icon"));
        }

        TextView text = (TextView) layout.findViewById(R.id.label_price);
        text.setText(R.string.buttonBuyText);

        StrokedTextView stext = (StrokedTextView) layout.findViewById(R.id.item_count);
        stext.setVisibility(View.VISIBLE);
        stext.setText("x" + data.get("count"));

        int pad = 7;
        layout.setPadding(pad, pad, pad, pad);

        return layout;
    }

    /**
     * Plays the click sound before dismissing. The dismiss listener then clears busy and
     * unregisters both listeners.
     */
    public void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Passes the whole current pack list and the chosen index, so the index must match the order
     * in which the cells were added.
     */
    public  void buy(int num) {
        ResourcesDiscountDialog3.show(packs, num, false, null, null, discountId);
    }
}
