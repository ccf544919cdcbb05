/*
 * Opens the dealer shop dialog with a grid of items. A static `showed` flag allows only one such
 * window at a time. show sets the flag and posts the construction to the OpenGL view's queue.
 * Dismissing the dialog, or a failed init, clears the flag again. The setup method wires the
 * listeners, fills `items`, attaches the adapter that reads `items`, and shows the dialog.
 */
package com.garsanex.android.island.ui.dealershop;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;

import org.cocos2d.nodes.CCDirector;

public class DealerShopWindow extends WindowDialog {

    private GridView gridview;
    private GridViewAdapter adapter;
    /**
     * This flag is static, so it is shared by every window and guards against showing a second one
     * while one is pending or open.
     */
    private static boolean showed = false;
    private ArrayList<ShopDealerItem> items = new ArrayList<>();

    public static void show(final long timer) {
        // The flag is set before posting, so calls that arrive before the window appears are
        // dropped.
        if (showed) {
            return;
        }
        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                DealerShopWindow window = new DealerShopWindow(timer);
            }
        });
    }

    public DealerShopWindow(long timestamp) {
        super();
        createDialog();
    }

    /**
     * Clearing the flag here lets a later show call try again after a failed init.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.dealer_shop_window);

        // Dismissing the dialog clears the flag, so show can open a new window, and then discards
        // this one.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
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

        Button closeButton = (Button) dialog().findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionClose();
            }
        });

        // The grid is filled with two fixed entries that have a title and text. No icon or price
        // is set on them.
        ShopDealerItem item1 = new ShopDealerItem();
        item1.setTitle("Title1");
        item1.setText("Text1");
        ShopDealerItem item2 = new ShopDealerItem();
        item2.setTitle("Title2");
        item2.setText("Text2");

        items.add(item1);
        items.add(item2);

        gridview = (GridView) dialog().findViewById(R.id.gridview);
        adapter = new GridViewAdapter(CCDirector.sharedDirector().getActivity());
        gridview.setAdapter(adapter);

        // The dialog is shown only after the adapter is attached, so the grid has its cells when
        // it appears.
        dialog().show();
    }


    /**
     * Dismissing the dialog here also triggers the dismiss listener, which resets the flag.
     */
    private void actionClose() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }



    public class GridViewAdapter extends BaseAdapter {
        private Context mContext;

        public GridViewAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            if (items == null)
                return 0;
            return items.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Each bind overwrites both text fields, so a recycled cell never keeps the previous
         * item's title or text.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new cell is inflated when the grid passes no recycled view.
            if (null == convertView) {
                LayoutInflater inflater =
                        (LayoutInflater) mContext.getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.trader_shop_cell, parent, false);
            }
            ShopDealerItem item = items.get(position);
            TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
            TextView descTextView = (TextView) convertView.findViewById(R.id.descTextView);
            titleTextView.setText(item.getTitle());
            descTextView.setText(item.getText());

            return convertView;
        }
    }
}
