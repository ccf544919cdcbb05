/*
 * Shows a single-instance dialog that offers discounted resource packs, one tappable cell per
 * pack, and gives the pack with the largest discount a larger cell. The static show() rejects a
 * second window and posts construction to the OpenGL view; the constructor stores the data and
 * builds the dialog, which fills the title, text, image and cells. While the dialog is open, two
 * notifications are watched: one rebuilds the cells from fresh data for the same event id, and one
 * closes the window. Dismissal clears the single-instance flag and unregisters both observers, and
 * tapping a cell opens the pack detail window for that index.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourcesDiscountPack;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

/**
 * Class for Resources Discount Window
 */

public class ResourcesDiscountWindowNew extends WindowDialog{

    /**
     * Shared by all instances. show() sets it before the window exists, and it is cleared on
     * dismissal or by initDialogFail(), so while it is true every further show() call is dropped.
     */
    private static boolean showed = false;

    /**
     * Event id of the data on screen; it filters update notifications and is forwarded to the pack
     * detail window.
     */
    private int mEventId = 0;
    private NotificationObserver actionUpdateResourcesDiscountObserver;
    private NotificationObserver mWarehouseWindowOpenAfterBuy;
    /**
     * Current raw pack maps, replaced by each update and passed whole to the detail window, so a
     * cell's index must match its position in this list.
     */
    ArrayList<HashMap<String, Object>> packs = new ArrayList<>();
    private Params mParams;

    /**
     * Carries the constructor arguments until the dialog-building code reads them.
     */
    private class Params
    {
        public Params(HashMap<String, Object> iData, int iEventId)
        {
            eventId = iEventId;
            data = iData;
        }

        public HashMap<String, Object> data;
        public int eventId;
    }

    /**
     * The flag is set before the post rather than inside the runnable, so a second call that
     * arrives before the posted construction runs is already rejected; View.post runs the runnable
     * on the UI thread.
     */
    public static void show(HashMap<String, Object> data, int eventId)
    {
        if(showed)
            return;
        showed = true;

        GLSurfaceView openGLView = CCDirector.sharedDirector().getOpenGLView();
        openGLView.post(new Runnable() {
            @Override
            public void run() {
                new ResourcesDiscountWindowNew(data, eventId);
            }
        });
    }

    public ResourcesDiscountWindowNew(HashMap<String, Object> data, int eventId)
    {
        // Filled before createDialog(), since createLandScapeDialog reads data and event id from
        // mParams.
        mParams = new Params(data, eventId);
        createDialog();
    }

    /**
     * Clears the flag when dialog setup fails; otherwise no later show() could open the window.
     */
    public void initDialogFail()
    {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog()
    {
        HashMap<String, Object> data = mParams.data;
        // The content view must be set first, because every findViewById below searches this
        // layout.
        dialog().setContentView(R.layout.resources_discount_new);

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        mEventId = mParams.eventId;

        TextView  t = (TextView)dialog().findViewById(R.id.textView1);
        t.setText((String)data.get("title"));

        TextView  x = (TextView)dialog().findViewById(R.id.resDiscountText);
        x.setText((String)data.get("text"));

        ImageView image = (ImageView)dialog().findViewById(R.id.image);
        // A null bitmap hides the image with INVISIBLE, which keeps its space in the layout.
        android.graphics.Bitmap bmp = BitmapHelpers.createBitMap(String.valueOf(data.get("subtype")));
        if (bmp!=null)
            image.setImageBitmap(bmp);
        else
            image.setVisibility(View.INVISIBLE);

        Button btn = (Button)dialog().findViewById(R.id.but_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionCancel();
            }
        });

        // Every close path (cancel button, close notification, an emptied update) ends here, so
        // the flag reset and observer removal live in this one place.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                showed = false;
                NotificationCenter.defaultCenter().removeObserver(actionUpdateResourcesDiscountObserver);
                NotificationCenter.defaultCenter().removeObserver(mWarehouseWindowOpenAfterBuy);
                discard();
            }
        });

        LinearLayout discountsLayout = (LinearLayout)dialog().findViewById(R.id.linearLayout1);

        // Finds the index of the highest discount. A pack discount of 0 falls back to
        // badge_discount, and only a strictly greater value wins, so ties keep the earlier pack.
        // If every pack is 0, index 0 still gets the highlighted cell. Example: discounts 10, 0
        // (badge 25), 25 give index 1.
        int max_disc = 0;
        int max_disc_index = 0;

        packs = (ArrayList<HashMap<String,Object>>)data.get("packs");
        if(packs != null) {
            for(int i = 0; i < packs.size(); ++i) {
                int discount = AndroidHelpers.getIntValue(packs.get(i).get("discount"));
                if(discount == 0) {
                    discount = AndroidHelpers.getIntValue(packs.get(i).get("badge_discount"));
                }
                if(discount > max_disc) {
                    max_disc = discount;
                    max_disc_index = i;
                }
            }
        }

        // Cells are added in pack order, and the loop index i is what each cell passes to
        // actionTest. Shown values come from ResourcesDiscountPack.getInfo(), while the highlight
        // choice above used the raw maps.
        if(packs != null)

        for(int i=0; i<packs.size(); i++)
        {

            ResourcesDiscountPack dp = new ResourcesDiscountPack(packs.get(i));
            HashMap<String,Object> dpInfo = dp.getInfo();
            if(i == max_disc_index) {
                View v = getMaxDiscView(dpInfo, i);
                discountsLayout.addView(v);
            } else {
                View v = getView(dpInfo,i);
                discountsLayout.addView(v);
            }
        }

        // Update messages carry the event id in arg1 and the new data map in arg2; messages for
        // any other event id are ignored.
        actionUpdateResourcesDiscountObserver = new NotificationObserver("ActionUpdateResourcesDiscountWindow"){
            @Override
            public void onMessage(Object arg1, Object arg2) {
                int eventId = AndroidHelpers.getIntValue(arg1);
                if(mEventId == eventId)
                    updateData(arg2);
            }
        };
        NotificationCenter.defaultCenter().addObserver(actionUpdateResourcesDiscountObserver);

        // Any NotifyRDWarehouseWindow message closes this window, whatever its arguments.
        mWarehouseWindowOpenAfterBuy = new NotificationObserver("NotifyRDWarehouseWindow") {
            @Override
            public void onMessage(Object arg1, Object arg2) {
                dialog().dismiss();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mWarehouseWindowOpenAfterBuy);

        dialog().show();

    }

    /**
     * Rebuilds all cells from new data with the same highlight choice as createLandScapeDialog,
     * after removing the old cells. A missing or empty packs list dismisses the window, and the
     * loops then add nothing.
     */
    @SuppressWarnings("unchecked")
    private void updateData(Object data){
        LinearLayout discountsLayout = (LinearLayout)dialog().findViewById(R.id.linearLayout1);
        discountsLayout.removeAllViews();
        packs = (ArrayList<HashMap<String,Object>>)((HashMap<String,Object>)data).get("packs");
        if(packs!=null) {
            if(packs.size() == 0)
                dialog().dismiss();
        }
        else
            dialog().dismiss();

        int max_disc = 0;
        int max_disc_index = 0;

        if(packs != null) {
            for(int i = 0; i < packs.size(); ++i) {
                int discount = AndroidHelpers.getIntValue(packs.get(i).get("discount"));
                if(discount == 0) {
                    discount = AndroidHelpers.getIntValue(packs.get(i).get("badge_discount"));
                }
                if(discount > max_disc) {
                    max_disc = discount;
                    max_disc_index = i;
                }
            }
        }

        if(packs != null) {

            for(int i=0; i<packs.size(); i++) {
                ResourcesDiscountPack dp = new ResourcesDiscountPack(packs.get(i));
                HashMap<String,Object> dpInfo = dp.getInfo();
                if(i == max_disc_index) {
                    View v = getMaxDiscView(dpInfo,i);
                    discountsLayout.addView(v);
                } else {
                    View v = getView(dpInfo,i);
                    discountsLayout.addView(v);
                }
            }
        }
    }

    /**
     * Builds the highlighted cell from disc_max_cell. Unlike getView, it shows the pack caption
     * and a "-N%" label, the label only when the info's discount is above 0 (discount 30 gives
     * "-30%"). i is final so the click opens this cell's own pack.
     */
    private View getMaxDiscView(HashMap<String,Object> dpInfo, final int i) {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout res = (RelativeLayout)inflater.inflate(R.layout.disc_max_cell, null, false);
        RelativeLayout startButton = (RelativeLayout)res.findViewById(R.id.table_cell);

        startButton.setClickable(true);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionTest(i);
            }
        });

        StrokedTextView s = (StrokedTextView)res.findViewById(R.id.disc_text);
        if(AndroidHelpers.getIntValue(dpInfo.get("discount")) > 0)
            s.setText("-"+dpInfo.get("discount")+"%");

        ImageView IView = (ImageView)res.findViewById(R.id.image);
        // A failed icon load is logged and the cell is kept without an icon, so one missing asset
        // doesn't stop the list.
        try {
            IView.setImageBitmap(ServiceLocator.getContentService().getImage("xmas/" + (String) dpInfo.get("icon")));
        } catch (Exception e) {
            Log.e("ResourcesDiscount", "icon lost: xmas/" + (String) dpInfo.get("icon"));
        }

        TextView ltc =(TextView) res.findViewById(R.id.label_price);
        ltc.setText(R.string.buttonBuyText);

        TextView ltn =(TextView) res.findViewById(R.id.label_name);
        ltn.setText((String)dpInfo.get("caption"));

        StrokedTextView ic =(StrokedTextView) res.findViewById(R.id.item_count);
        ic.setVisibility(View.VISIBLE);
        // The count is shown as "x" plus its value, e.g. 5 gives "x5".
        ic.setText("x"+dpInfo.get("count"));

        res.setPadding(7, 7, 7, 7);

        return res;
    }

    /**
     * Plain cell built from disc_cell: same click, icon, buy label, count and padding as the
     * highlighted one, but no discount label or caption.
     */
    private View getView(HashMap<String,Object> dpInfo, final int i) {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout res = (RelativeLayout)inflater.inflate(R.layout.disc_cell, null, false);

        RelativeLayout startButton = (RelativeLayout)res.findViewById(R.id.table_cell);

        startButton.setClickable(true);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionTest(i);
            }
        });

        ImageView IView = (ImageView)res.findViewById(R.id.image);
        try {
            IView.setImageBitmap(ServiceLocator.getContentService().getImage("xmas/" + dpInfo.get("icon")));
        } catch (Exception e) {
            Log.e("ResourcesDiscount", "icon lost: xmas/" + dpInfo.get("icon"));
        }

        TextView ltc =(TextView) res.findViewById(R.id.label_price);
        ltc.setText(R.string.buttonBuyText);

        StrokedTextView ic =(StrokedTextView) res.findViewById(R.id.item_count);
        ic.setVisibility(View.VISIBLE);
        ic.setText("x"+dpInfo.get("count"));

        res.setPadding(7, 7, 7, 7);

        return res;
    }

    /**
     * Plays the click sound and dismisses; cleanup runs in the dismiss listener.
     */
    public void actionCancel()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Passes the full current pack list, the tapped index and this window's event id; this window
     * stays open.
     */
    public void actionTest(int i)
    {
        ResourcesDiscountPackInfoNew.show(packs, i, false, null, null, mEventId);
    }
}
