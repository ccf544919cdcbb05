/*
 * Shows one modal dialog that lists a set of buildings as tappable cells, each with a caption, a
 * price, a currency icon, an optional discount badge and a lock marker when the building cannot be
 * built at the current level. The static show method blocks a second window through the shared
 * showed flag and builds the window inside a Runnable posted to the OpenGL view.
 * createLandScapeDialog fills the first five cells at once. If entries remain, a single-thread
 * executor posts addBuilding back to the view every 300 ms, so the rest of the cells appear
 * gradually. Any close path ends in the dismiss listener, which stops that timer and then, on the
 * GL thread, clears showed and discards the window.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.network.InAppPiasterBuildingEventHandler;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class BuySetWindow extends WindowDialog {

    /**
     * Process-wide guard shared by every instance. show sets it before the window exists, and it
     * is cleared only by a failed init or after dismissal, so at most one window is pending or
     * open at a time.
     */
    private static boolean showed = false;

    /**
     * Number of cells built synchronously before the dialog is shown; any further cells come from
     * the timer.
     */
    private static final int INITIAL_VIEW_COUNT = 5;
    /**
     * Delay in milliseconds before the first timed cell and between each later one.
     */
    private static final int VIEW_ADD_DELAY = 300;

    /**
     * Building entries. addBuilding reads each entry's "name" key and falls back to "building"
     * when that is missing.
     */
    private ArrayList<HashMap<String, Object>> mBuildings;

    /**
     * Index of the next entry for addBuilding. It advances for skipped entries too, so it counts
     * entries consumed rather than cells added.
     */
    private int mCurViewIdx = 0;
    /**
     * Created only when entries remain after the initial batch, otherwise null; stopTimer allows
     * for the null.
     */
    private ScheduledThreadPoolExecutor mExecutor;

    private Params mParams;

    private class Params {
        public Params(String title, String text, View.OnClickListener ignoreListener, ArrayList<HashMap<String, Object>> buildings) {
            this.title = title;
            this.text = text;
            this.ignoreListener = ignoreListener;
            this.buildings = buildings;
        }

        public String title;
        public String text;
        public View.OnClickListener ignoreListener;
        public ArrayList<HashMap<String, Object>> buildings;
    }

    /**
     * createLandScapeDialog reads mParams, so the arguments are stored before createDialog runs.
     */
    private BuySetWindow(String title, String text, View.OnClickListener ignoreListener, ArrayList<HashMap<String, Object>> buildings) {

        mParams = new Params(title, text, ignoreListener, buildings);
        createDialog();
    }

    public static void show(final String title, final String text, final View.OnClickListener ignoreListener, final ArrayList<HashMap<String, Object>> buildings)
    {
        // A call while a window is pending or open is dropped. The flag is set here on the
        // caller's thread, before the posted Runnable runs, so a rapid second call is also
        // rejected.
        if(showed)
            return;

        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new BuySetWindow(title, text, ignoreListener, buildings);
            }
        });
    }

    @Override
    public void initDialogFail() {
        // Resets the guard so a later show can try again after setup failed.
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {

        String title = mParams.title;
        String text = mParams.text;
        View.OnClickListener ignoreListener = mParams.ignoreListener;
        ArrayList<HashMap<String, Object>> buildings = mParams.buildings;
        dialog().setContentView(R.layout.buy_set_view);

        // The timer is stopped first, so no further timed addBuilding calls are scheduled for a
        // closed dialog. The flag reset and discard are queued to the GL thread.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                stopTimer();
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    public void run() {
                        showed = false;
                        discard();
                    }
                });
            }

        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        // The cancel and close buttons both go through actionCancel.
        Button cancelButton = (Button)dialog().findViewById(R.id.cancel_but);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionCancel();
            }
        });

        Button closeButton = (Button)dialog().findViewById(R.id.but_close);
        closeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionCancel();
            }
        });

        TextView dialogTitle = (TextView)dialog().findViewById(R.id.buy_set_title);
        TextView dialogText = (TextView)dialog().findViewById(R.id.buy_set_text);

        // A null title or text leaves the layout's default text in place.
        if(title != null) {
            dialogTitle.setText(title);
        }
        if(text != null) {
            dialogText.setText(text);
        }

        mBuildings = buildings;

        // Example: with 8 entries, indexes 0–4 are added here and the loop leaves mCurViewIdx at
        // 5. With 3 entries all of them are added and no timer is created.
        mCurViewIdx = 0;
        while ((mCurViewIdx < mBuildings.size()) && (mCurViewIdx<INITIAL_VIEW_COUNT))
            addBuilding();

        // Continuing the example of 8 entries, the ticks add indexes 5, 6 and 7. The next tick
        // sees index 8 equal to the size and stops the timer.
        if(mCurViewIdx < mBuildings.size()) {
            // the remaining cells are added one by one on a timer
            mExecutor = new ScheduledThreadPoolExecutor(1);
            mExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // The executor thread only schedules work; the view changes happen in
                    // addBuilding, posted to the view's thread.
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        public void run() {
                            addBuilding();
                        }
                    });
                }
            }, VIEW_ADD_DELAY, VIEW_ADD_DELAY, TimeUnit.MILLISECONDS);
        }


        WDShowDialog();
    }

    private boolean itemExists(String itemName)
    {
        // An entry counts as existing when the map object info has a record for it.
        HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(itemName);
        return info != null;
    }

    private String itemCaption(String preloadName)
    {
        return Game.getStringById(preloadName);
    }

    private int itemDiscount(String preloadName)
    {
        HashMap<String, Object> buildingInfo = ServiceLocator.getMapObjectInfo().info(preloadName);
        // A missing "discount" key yields 0, which hides the badge in getView.
        return buildingInfo.containsKey("discount") ? ((Integer)buildingInfo.get("discount")).intValue() : 0;
    }
    /**
     * Uses money1 when it is positive, otherwise money2. The amount is scaled by (1 −
     * economyBonus/100) and rounded. Example: money1 of 1000 with a bonus of 20 gives 1000 × 0.8 =
     * 800. Returns an empty string when money1 is not positive and money2 is absent.
     */
    private String itemPrice(String preloadName)
    {
        HashMap<String, Object> buildingInfo = ServiceLocator.getMapObjectInfo().info(preloadName);
        float bonus = ServiceLocator.getBonuses().instantBonusValue("economyBonus", null) / 100.0f;
        bonus = 1.0f - bonus;
        Object money1 = buildingInfo.get("money1");
        Object money2 = buildingInfo.get("money2");
        String popupText = "";
        if ((null != money1) && ((Integer) money1 > 0))
            popupText += String.valueOf(Math.round(AndroidHelpers.getLongValue(money1) * bonus));
        else if (null != money2)
            popupText += String.valueOf(Math.round(AndroidHelpers.getLongValue(money2) * bonus));
        return popupText;
    }
    /**
     * Returns 1 when money1 is present and non-zero, otherwise 2. These are the two cases getView
     * maps to the dollar and piastre icons.
     */
    private int itemPriceType(String preloadName)
    {
        HashMap<String, Object> buildingInfo = ServiceLocator.getMapObjectInfo().info(preloadName);
        Object object = buildingInfo.get("money1");
        if(object != null && ((Integer) object) != 0)
            return 1;
        else
            return 2;
    }

    /**
     * Tries an image named after the discount, e.g. 30 gives "sale/sale_30.png". If that lookup
     * throws or returns null, it falls back to "sale/sale.png", and the result can still be null.
     */
    private Bitmap getDiscountIcon(int discount) {
        String icon_name = String.format("sale/sale_%d.png", new Object[]{discount});
        Bitmap bmp = null;
        try {
            bmp = ServiceLocator.getContentService().getImage(icon_name);
        } catch (Exception e){}
        if (bmp == null) {
            try {
                bmp =ServiceLocator.getContentService().getImage("sale/sale.png");
            } catch (Exception e){}
        }
        return bmp;
    }

    /**
     * Can be called repeatedly and when no executor was made. shutdownNow cancels the fixed-rate
     * ticks still to come.
     */
    private void stopTimer() {
        if(mExecutor != null) {
            try { mExecutor.shutdownNow();
            } catch (Exception e) {}
        }
    }

    /**
     * Handles one entry per call, from the initial loop or a timer tick. Once the index passes the
     * end it only stops the timer.
     */
    private void addBuilding() {
        LinearLayout layout = (LinearLayout)dialog().findViewById(R.id.buy_set_list);
        if(mCurViewIdx < mBuildings.size()) {
            HashMap<String, Object> hash = mBuildings.get(mCurViewIdx);
            String name = (String)hash.get("name");

            // Entries without a "name" key use their "building" key instead.
            if (name == null)
                name = (String)hash.get("building");

            // An entry with no object info produces no cell but still uses up an index.
            if (itemExists(name)) {
                View view = getView(name);
                if(view != null) {
                    // The cell's tag holds the building name set in getView. If checkInAppEvent
                    // returns false the building's info window opens; the dialog closes in both
                    // cases.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String building = (String) v.getTag();
                            if (building != null) {
                                if (!InAppPiasterBuildingEventHandler.checkInAppEvent(building))
                                    InfoWindow.show(building);
                                actionCancel();
                            }
                        }
                    });

                    layout.addView(view);
                }
            }
        } else {
            stopTimer();
        }

        // Incremented on every call, including calls past the end, which is what lets the initial
        // loop terminate.
        mCurViewIdx++;
    }


/**
 * Inflates one cell with no parent and fills it from the building's object info; addBuilding
 * attaches it to the list.
 */
public View getView(final String building) {
    LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.buy_set_cell, null, false);

    TextView textView_name = (TextView)layout.findViewById(R.id.label_name);
    TextView textView_price = (TextView)layout.findViewById(R.id.label_price);
    ImageView imageView = (ImageView)layout.findViewById(R.id.image);
    ImageView imagePiastr = (ImageView)layout.findViewById(R.id.price_type);

    textView_name.setText(itemCaption(building));
    textView_price.setText(itemPrice(building));

    ImageView imageViewRightBottom = (ImageView)layout.findViewById(R.id.image_right_bottom_corner);
    int discount = itemDiscount(building);
    // The badge is hidden when there is no discount. When it is shown but no icon loads, the
    // layout's own image stays.
    imageViewRightBottom.setVisibility(discount > 0 ? View.VISIBLE : View.GONE);
    if(discount > 0){
        Bitmap imageSale = getDiscountIcon(discount);
        if (imageSale != null)
            imageViewRightBottom.setImageBitmap(imageSale);
    }

    Bitmap imgBmp = null;
    // itemPriceType returns only 1 or 2, so imgBmp is always assigned here.
    switch (itemPriceType(building)) {
        case 1:
            imgBmp = ServiceLocator.getContentService().getImage("dollarsSmall.png");
            break;
        case 2:
            imgBmp = ServiceLocator.getContentService().getImage("piastrSmall.png");
            break;
    }
    imagePiastr.setImageBitmap(imgBmp);

    //  нельзя строить объект на данном уровне!
    if(!ServiceLocator.getMap().getController().canConstructBuildingOnLevelByName(building))
    {
        Bitmap imageLock = ServiceLocator.getContentService().getImage("build_lock.png");
        ImageView imageViewLeftTop =
                (ImageView)layout.findViewById(R.id.image_left_top_corner);
        imageViewLeftTop.setImageBitmap(imageLock);
    }

    imageView.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(building)));
    layout.setPadding(7, 0, 7, 0);
    // The click listener attached in addBuilding reads this tag.
    layout.setTag(building);

    ImageView imageViewInfoCell = (ImageView)layout.findViewById(R.id.info_button);
    // The info button opens the info window with true as the second argument, separately from a
    // tap on the cell itself.
    imageViewInfoCell.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View view){
            InfoWindow.show(building, true);
        }
    });

    return layout;
}

/**
 * Plays the click sound, then dismisses, which triggers the dismiss listener's cleanup.
 */
private void actionCancel() {
    SoundSystem.playSound(R.raw.mouse_click);
    WDDismissDialog();
}

}
