/*
 * Shows a timed purchase offer for an in-app bundle: a title, a description, a scrollable row of
 * item cells built from the options map, and a countdown that closes the dialog when it reaches
 * zero. show() blocks a second copy through the static showed flag. That flag is cleared again by
 * the dismiss listener, initDialogFail, showError, the wait-window cancel and the timer-expired
 * branch of the price callback. When the description template needs a store price that the options
 * lack, the dialog stays hidden behind a wait window until IslandPurchaseManager answers, and is
 * then shown or abandoned. The buy button checks building limits, then tryToBuyItems starts the
 * purchase once and closes the dialog.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.billing.IProduct;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.blueprints.BlueprintPart;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class MasterPackWithBuffWindow extends WindowDialog {

    public static void show(HashMap<String, Object> options, long time) {
        // The flag is set before posting, so a second call made before the posted Runnable runs is
        // also dropped. View.post then builds the window on the UI thread.
        if (showed) return;
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                // The reference is dropped here; constructing the window is enough, since the
                // constructor itself calls createDialog.
                MasterPackWithBuffWindow window = new MasterPackWithBuffWindow(options, time);
            }
        });
    }

    public interface onClickListener {
        void Click();
    }

    /**
     * Clears the guard when the base class reports that building the dialog failed, so a later
     * show() is not blocked for good.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    private Params mParams;
    /**
     * Remaining countdown, decremented by one on each executor tick of one second and clamped at
     * zero.
     */
    private long mTimer;
    private TextView mTimerView;
    /**
     * Single-thread timer driving updateTimer; the price callback also reads its shutdown state to
     * learn that the countdown already ended.
     */
    private ScheduledThreadPoolExecutor mExecutor;

    /**
     * Static guard shared by all instances: true from show() until the dialog is dismissed or
     * abandoned, so only one offer window is open at a time.
     */
    static private boolean showed = false;
    /**
     * Non-null only while the wait window is up; hideBlockWindow nulls it, and the price callback
     * reads null as the player having cancelled.
     */
    private BlockWindow mBlockWindow;

    public MasterPackWithBuffWindow(HashMap<String, Object> options, long time) {
        // Options and the countdown are stored before createDialog, because the dialog-building
        // code reads them from mParams.
        mParams = new Params(options, time);
        createDialog();
    }

    /**
     * Builds the offer dialog and decides when to show it: at once if the description needs no
     * store price or the price is already in the options, otherwise only after an asynchronous
     * price lookup. Early returns through showError leave the dialog unshown.
     */
    @Override
    public void createLandScapeDialog() {
        final HashMap options = mParams.options;
        dialog().setContentView(R.layout.master_pack_with_buff_view);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Stopping the timer first keeps updateTimer from posting more text updates or a
                // second dismiss after the window has closed.
                mExecutor.shutdownNow();

                // The flag reset and discard() are queued onto the GL view's own thread instead of
                // running here on the UI thread.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        showed = false;
                        discard();
                    }
                });
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });

        // Title and sale_desc are optional; when a key is absent the layout's text is left as it
        // is.
        String title = (String)options.get("title");
        TextView titleView = (TextView) dialog().findViewById(R.id.titleText);
        if (title != null) {
            titleView.setText(title);
        }
        final String salePrice = (String)options.get("sale_desc");
        TextView textView = (TextView) dialog().findViewById(R.id.buffText);
        if (salePrice != null) {
            textView.setText(salePrice);
        }

        mTimerView = (TextView) dialog().findViewById(R.id.timerView);


        // Goes through actionCancel, so the click sound plays and the dismiss listener does all
        // the cleanup.
        Button actionButton = (Button)dialog().findViewById(R.id.buttonClose);
        actionButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                actionCancel();
            }
        });

        final String inappcode = (String)options.get("inappcode");
        final ArrayList items = (ArrayList)options.get("items");
        Button buyButton = (Button)dialog().findViewById(R.id.buttonActionButton);
        buyButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                boolean canBuy = true;
                // Each item of type "building" is checked against its limit with checkMaxCount,
                // and one failure clears canBuy; items of other types are not checked. Example: a
                // building already at its limit plus a resource gives canBuy false.
                Iterator<HashMap> iterator = items.iterator();
                while (iterator.hasNext()){
                    HashMap item = iterator.next();
                    String type = String.valueOf(item.get("type"));
                    if(type.equals("building")){
                        if (!ServiceLocator.getMap().getController().checkMaxCount(String.valueOf(item.get("name")),true)) {
                            canBuy = false;
                        }

                    }
                }
                if(canBuy){
                    tryToBuyItems(options,inappcode);
                }
                else{
                    String title = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
                    String subtitle = CCDirector.sharedDirector().getActivity().getString(R.string.maxLimitBoughtErrorForMasterpack);
                    String btnTitle = CCDirector.sharedDirector().getActivity().getString(R.string.buttonBuyText);
                    String closeBtnTitle = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText);
                    AlertLayer.showAlert(title, subtitle, btnTitle, new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            tryToBuyItems(options,inappcode);
                        }
                    }, closeBtnTitle, null);
                }
            }
        });

        // загрузим иконку NPC
        Bitmap bitmap = null;
        ImageView image0 = (ImageView) dialog().findViewById(R.id.npcAvatarImage);
        // Both images are optional; a load failure is swallowed, and setImageBitmap is skipped
        // while bitmap is null.
        try {
            bitmap = ServiceLocator.getContentService().getImage("masterPackBuffXpAvatar.png");
        } catch (Exception e) {
        }
        if (bitmap != null)
            image0.setImageBitmap(bitmap);
        image0 = (ImageView) dialog().findViewById(R.id.npcGlassBgImage);
        try {
            bitmap = ServiceLocator.getContentService().getImage("glassAvatar.png");
        } catch (Exception e) {
        }
        if (bitmap != null)
            image0.setImageBitmap(bitmap);

        LinearLayout linearLayout = (LinearLayout) dialog().findViewById(R.id.linearLayout1);
        // The row is cleared before filling. getView returns null for buff items, which are left
        // out, so the child indexes used by setupArrows count only the shown cells.
        linearLayout.removeAllViews();
        for (Iterator<HashMap<String, Object>> iterator = items.iterator(); iterator.hasNext();) {
            HashMap<String, Object> item = iterator.next();
            View view = getView(item);
            if (view != null)
                linearLayout.addView(view);
        }

        // Must run after the row is filled, because it counts the children and attaches a click
        // listener to each.
        setupArrows();

        // updateTimer runs once before the executor starts, so the first text appears at once and
        // already shows time minus one. Example: time 3 shows 2, then 1 after a second, and the
        // second tick reaches zero and dismisses the dialog.
        mTimer = mParams.time;
        updateTimer();
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(
                new Runnable() {
                    public void run() {
                        updateTimer();
                    }
                },
                1000, 1000, TimeUnit.MILLISECONDS);
        // эл-т с надписью формируется
        TextView descrTextView = (TextView)dialog().findViewById(R.id.textView);
        String textSale = (String)options.get("bubble_text_sale");
        if (textSale != null)
            descrTextView.setText(textSale);

        // String.valueOf turns a missing bubble_text_price into the text "null". That is why the
        // check below compares with "null", and why buttonPriceStr is never null afterwards.
        String buttonPriceStr = String.valueOf(options.get("bubble_text_price"));

        TextView buttonBuyText = (TextView)dialog().findViewById(R.id.buttonActionText);

        // A plain price string goes onto the buy button through buy_for_text_2. A template with %s
        // is instead filled with the store price and appended to the description below.
        if(!buttonPriceStr.equals("null") && !buttonPriceStr.contains("%s")){
            buttonBuyText.setText(String.format(Game.getStringById(R.string.buy_for_text_2),buttonPriceStr));
        }

        // Kept unformatted for the price callback, which fills the template with the caption it
        // receives.
        final String bubblePriceText = buttonPriceStr;
        if (buttonPriceStr != null) {
            if (buttonPriceStr.contains("%s")) {
                // A price already in the options, such as one stored by an earlier lookup, lets
                // the dialog show without a store request.
                if (options.containsKey("price")) {
                    String bubbleText = (String) options.get("price");
                    buttonPriceStr = String.format(buttonPriceStr, bubbleText);
                    descrTextView.setText(textSale + " " + buttonPriceStr);
                    dialog().show();
                } else if (!ServiceLocator.getNetworkService().isOnline()) {
                    showError(0);
                    return;
                } else if (!IslandPurchaseManager.getInstance().checkBillingSupported()) {
                    showError(2);
                    return;
                } else {
                    // Only this bundle's inappcode is requested, and the wait window covers the
                    // time until the delegate answers.
                    final ArrayList ids = new ArrayList();
                    ids.add(inappcode);
                    showBlockWindow();
                    IslandPurchaseManager.getInstance().updateProductInfo(ids, new IslandPurchaseManager.ProductsInfoDelegate() {
                        public void execute(HashMap<String, Object> productsInfo) {
                            // A null answer means the lookup failed; the error is posted to the UI
                            // thread and the wait window is closed.
                            if (productsInfo == null) {
                                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                                    public void run() {
                                        showError(1);
                                    }
                                });
                                hideBlockWindow();
                                return;
                            }

                            ArrayList iapList = new ArrayList();
                            Iterator iterator = ids.iterator();
                            while(iterator.hasNext()) {
                                String id = (String) iterator.next();
                                if (productsInfo.containsKey(id) == true) {
                                    IProduct product = (IProduct) productsInfo.get(id);
                                    String price = product.getPriceCaption();
                                    iapList.add(price);
                                }
                            }
                            // Any requested id missing from the answer counts as an error.
                            // Example: ids [code] and an answer without code leave iapList empty,
                            // so error is true and price stays "".
                            boolean error = (iapList.size() != ids.size());
                            String price = "";
                            if (iapList.size() > 0) {
                                price = (String) iapList.get(0);
                                // The caption is written into the caller's options map, so a later
                                // window built from the same map takes the price branch without a
                                // lookup.
                                options.put("price", price);
                            }
                            final boolean finalError = error;
                            final String finalPrice = price;
                            // The outcome is applied on the UI thread. The wait-window and timer
                            // state are checked there before anything is shown.
                            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                                public void run() {
                                    // The wait window is gone only if the player cancelled it.
                                    if (mBlockWindow == null) return;
                                    // The timer ran out while waiting; the window was never shown,
                                    // so no dismiss listener clears the flag.
                                    if (mExecutor.isShutdown()) {
                                        hideBlockWindow();
                                        showed = false;
                                        return;
                                    }
                                    if (finalError) {
                                        showError(1);
                                    } else {
                                        // The template saved before the request is filled with the
                                        // fetched caption.
                                        String buttonPriceStr = String.format(bubblePriceText, finalPrice);
                                        descrTextView.setText(textSale + " " + buttonPriceStr);
                                        hideBlockWindow();
                                        dialog().show();
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                // Template without %s: the raw text is appended to the description unchanged.
                descrTextView.setText(textSale + " " + buttonPriceStr);
                dialog().show();
            }
        }else{
            dialog().show();
        }
    }

    /**
     * Holds the constructor arguments. options is the caller's own map, so the entries put into it
     * later ("price", "windowBlocked") are visible to the caller.
     */
    private class Params {
        public HashMap<String, Object> options;
        public long time;
        public Params(HashMap<String, Object> opt, long time) {
            options = opt;
            this.time = time;
        }
    }

    /**
     * Wires the two arrows and every item cell to scrolling and sets the arrows' starting look. An
     * arrow is greyed by a zero-saturation color filter and restored by clearing the filter.
     */
    private void setupArrows() {
        final LinearLayout linearrLayout = (LinearLayout) dialog().findViewById(R.id.linearLayout1);
        final HorizontalScrollView scroll = (HorizontalScrollView) dialog().findViewById(R.id.horizontalScrollView);
        final ImageView arrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        final ImageView arrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);
        arrowLeft.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View view) {
                actionScroll(scroll, linearrLayout, arrowLeft, arrowRight, Direction.LEFT);
            }
        });
        arrowRight.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View view) {
                actionScroll(scroll, linearrLayout, arrowLeft, arrowRight, Direction.RIGHT);
            }
        });

        //Setting up proper initial arrows state
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        for(int i = 0; i < linearrLayout.getChildCount(); i++) {
            final int index = i;
            LayoutInflater li = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout itemLayout = (RelativeLayout)linearrLayout.getChildAt(i);
            itemLayout.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cell bounds come from the first child's width, so all cells are taken to be
                    // equally wide. Example: width 100, viewport 300, scrollX 0: tapping index 3
                    // gives 400 > 300 and scrolls right; at scrollX 200, tapping index 1 gives 100
                    // < 200 and scrolls left.
                    int itemWidth = linearrLayout.getChildAt(0).getWidth();
                    int scrollViewX2 = scroll.getScrollX() + scroll.getWidth();
                    if ((index + 1) * itemWidth > scrollViewX2) {
                        WindowUtils.actionArrowRight(scroll, linearrLayout, arrowLeft, arrowRight);
                    } else if ((index * itemWidth) < scroll.getScrollX()) {
                        WindowUtils.actionArrowLeft(scroll, linearrLayout, arrowLeft, arrowRight);
                    }
                }
            });
        }

        // The row starts at scroll position 0, so the left arrow starts greyed.
        arrowLeft.setColorFilter(filter);
        // With four or more cells the row is left-aligned, and a touch listener re-greys the
        // arrows during drag scrolling. Returning false leaves the touch to the scroll view
        // itself.
        if(linearrLayout.getChildCount() >= 4) {
            FrameLayout.LayoutParams scrollViewParams = (FrameLayout.LayoutParams)linearrLayout.getLayoutParams();
            scrollViewParams.gravity = Gravity.TOP | Gravity.LEFT;
            linearrLayout.setLayoutParams(scrollViewParams);
            scroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(scroll.getScrollX() == 0) {
                        arrowLeft.setColorFilter(filter);
                        arrowRight.setColorFilter(null);
                    } else if(scroll.getScrollX() + scroll.getWidth() >= linearrLayout.getChildAt(0).getWidth() * linearrLayout.getChildCount()) {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(filter);
                    } else {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(null);
                    }
                    return false;
                }
            });
        } else if(linearrLayout.getChildCount() > 0 && linearrLayout.getChildCount() < 4) {
            FrameLayout.LayoutParams scrollViewParams = (FrameLayout.LayoutParams)linearrLayout.getLayoutParams();
            scrollViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            arrowLeft.setVisibility(View.GONE);
            arrowRight.setVisibility(View.GONE);
        }
    }

    private enum Direction {
        LEFT,
        RIGHT
    }

    /**
     * Snaps the scroll position to the next cell boundary in the given direction, then re-greys
     * the arrows from the new position. The first child's width is the divisor, so it must already
     * be laid out with a nonzero width.
     */
    private void actionScroll(HorizontalScrollView scrollView, LinearLayout linearrLayout, ImageView arrowLeft, ImageView arrowRight, Direction direction) {
        if (linearrLayout.getChildCount() > 0) {
            int direction_shift = direction.equals(Direction.LEFT) ? -1 : 1;

            int itemWidth = linearrLayout.getChildAt(0).getWidth();
            int scrollViewX = scrollView.getScrollX();
            int scrollViewY = scrollView.getScrollY();

            // Example with cells 100 wide: at scrollX 250, LEFT gives mod 50 and scrolls to 200,
            // while RIGHT gives mod 50 and scrolls to 300. At scrollX 200, LEFT gives mod 0, and
            // RIGHT gives 100 and scrolls to 300.
            int mod = scrollViewX % itemWidth;
            if(direction.equals(Direction.RIGHT))
                mod = itemWidth - mod;
            if(mod != 0) {
                scrollView.scrollTo(scrollViewX + direction_shift * mod, scrollViewY);
            } else if(mod == 0 && scrollViewX != 0) {
                scrollView.scrollTo(scrollViewX + direction_shift * itemWidth, scrollViewY);
            }

            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            // getScrollX is read again because scrollTo clamps the position to the content, so the
            // arrows match where the view actually stopped.
            if(scrollView.getScrollX() == 0) {
                arrowLeft.setColorFilter(filter);
                arrowRight.setColorFilter(null);
            } else if(scrollView.getScrollX() + scrollView.getWidth() >= itemWidth * linearrLayout.getChildCount()) {
                arrowRight.setColorFilter(filter);
                arrowLeft.setColorFilter(null);
            } else {
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Runs once from createLandScapeDialog and then every second on the executor thread, so each
     * view change goes through runOnUiThread. On reaching zero it stops the executor and dismisses
     * the dialog, and the dismiss listener then clears the guard.
     */
    private void updateTimer() {
        mTimer--;
        mTimer = Math.max(mTimer, 0);
        if (mTimer <= 0) {
            try{
                // This may run inside the executor's own task; any exception from the shutdown is
                // ignored.
                mExecutor.shutdownNow();
            } catch (Exception e){}
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    dialog().dismiss();
                }
            });
            return;
        }
        // Values above 86400 are formatted by Helpers.timeStr with true, and others by
        // AndroidHelpers.timeStr; a period is appended in both cases.
        final String timeText = ((int)mTimer > 86400) ? Helpers.timeStr((int)mTimer, true) : AndroidHelpers.timeStr((int)mTimer);
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mTimerView.setText(String.format("%s.", timeText));
            }
        });
    }

    /**
     * Builds one cell from an item map with the keys name, type and count: an icon chosen by type,
     * an "x<count>" label and a click action opening the matching info window. Returns null for
     * buff items, so they are left out of the row.
     */
    private View getView( HashMap<String, Object> item) {
        LayoutInflater li = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int layoutID =  R.layout.bonus_chest_resource_cell;
        RelativeLayout itemLayout =  (RelativeLayout)li.inflate(layoutID, null, false);

        final ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();

        String type_orig = (String)item.get("name");
        final String type = (String)item.get("type");


        int count = AndroidHelpers.getIntValue(item.get("count"));

        int partNumber = 0;

        Bitmap bitmap = null;
        String iconPath = null;
        ImageView iconView = (ImageView)itemLayout.findViewById(R.id.imageView3);
        try {
            if (type != null) {
                if (type.equals("buff")) {
                    return null;
                }
                else if (type.contains("blueprint")) {
                    BlueprintsManager m = ServiceLocator.getProfileState().getBlueprintManager();

                    if (type.equals("blueprint_part")) {
                        // A blueprint part is looked up by its own name. Its number and parent
                        // blueprint name select the shop image, and from here on the cell uses the
                        // blueprint name.
                        BlueprintPart part = m.getBlueprintPart(type_orig);
                        partNumber = part.getNumber();
                        String blueprint_name = part.getBlueprintName();
                        // a part is shown and opened under the name of its whole blueprint
                        type_orig = blueprint_name;
                        bitmap = m.createBlueprintShopBitmap(blueprint_name, String.valueOf(partNumber), false, false);
                        m.getBlueprintShortName(blueprint_name, partNumber);
                    }
                    else {
                        bitmap = m.createBlueprintShopBitmap(type_orig, null, false, false);
                        m.getBlueprintName(type_orig);
                    }
                }
                else if (type.equals("building")) {
                    String name_loc = Game.getStringById(type_orig);
                    try {
                        // Building icons arrive as a stream; a NullPointerException while decoding
                        // is printed and the icon is left empty.
                        bitmap = BitmapFactory.decodeStream(BitmapHelpers.getBuildingIcon(type_orig));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                else if (type.equals("stat")) {
                    String name_loc = Game.getStringById(type_orig);
                    // Stat icons are found by a name pattern; for example, name "energy" gives
                    // "big_energy.png".
                    iconPath = "big_" + type_orig + ".png";
                    bitmap = ServiceLocator.getContentService().getImage(iconPath);
                }
                else {
                    // Any other type is treated as a resource and uses the resource manager's
                    // discount icon under "icons/".
                    String name_loc = rm.resourceName(type_orig);
                    iconPath = "icons/" + rm.resourceIconDiscount(type_orig);
                    bitmap = ServiceLocator.getContentService().getImage(iconPath);
                }
            }
            iconView.setImageBitmap(bitmap);
        } catch (Exception e) {
            // A failure while choosing the icon only logs the path tried, and the cell is still
            // returned. iconPath is still null here for blueprint and building items.
            Log.e("MasterPack", "icon lost: " + iconPath);
        }
        // Captures the name after the blueprint_part rename, for use by the click listeners.
        final String resName = type_orig;

        TextView countText = (TextView)itemLayout.findViewById(R.id.countTextView);
        if (count > 0) {
            countText.setVisibility(View.VISIBLE);
        }
        countText.setVisibility(View.VISIBLE);
        // The count label is shown on every cell, and a zero count shows as "x0".
        countText.setText("x"+String.valueOf(count));

        ImageView imageView2 = (ImageView)itemLayout.findViewById(R.id.imageView2);
        View.OnClickListener clickListener = null;
        // Stat cells hide imageView2 and get no click action, and a null type also leaves both
        // views without a listener.
        if (type!=null) {
            if(type.equals("stat")){
                imageView2.setVisibility(View.GONE);
            }
            if (type.contains("blueprint")) {
                final int pn = partNumber;
                clickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        // A type that contains "blueprint" but is neither blueprint nor
                        // blueprint_part gets a listener that does nothing.
                        if (type.equals("blueprint")) {
                            BlueprintWindow.showWholeBlueprint(resName, count, false);
                        }
                        else if (type.equals("blueprint_part")) {
                            BlueprintWindow.showBlueprintPart(resName, pn, count, false);
                        }
                    }
                };
            }
            else if (!type.equals("stat")) {
                if (type.equals("building")) {
                    clickListener = new View.OnClickListener() {
                        public void onClick(View v) {
                            InfoWindow.show(resName, true, true, true);
                        }
                    };
                }
                else if (type.equals("cert")) {
                    clickListener = new View.OnClickListener() {
                        public void onClick(View v) {
                            // Certificates named "build_<building>" open that building's info by
                            // dropping the six-character prefix; for example, "build_mill" opens
                            // "mill". Any other certificate opens resource info.
                            if (resName.startsWith("build_")) {
                                InfoWindow.show(resName.substring(6), true, true, true);
                            }
                            else {
                                WindowUtils.showResourceInfo(resName);
                            }
                        }
                    };
                }
                else if(type.equals("chest_bonus")) {
                    clickListener = new View.OnClickListener() {
                        public void onClick(View v) {
                            WindowUtils.showChestBonusCraftWindow(resName, null, null, 3);
                        }
                    };
                }
                else {
                    clickListener = new View.OnClickListener() {
                        public void onClick(View v) {
                            WindowUtils.showResourceInfo(resName);
                        }
                    };
                }
            }

        }
        // The same listener, possibly null, is set on both the icon and imageView2.
        iconView.setOnClickListener(clickListener);
        imageView2.setOnClickListener(clickListener);

        return itemLayout;
    }

    /**
     * Plays the click sound and dismisses the dialog. The timer stop, guard reset and discard are
     * left to the dismiss listener.
     */
    public void actionCancel(){
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Creates the wait window only once, and a second call while it is up does nothing. Cancelling
     * it abandons the offer: the guard is cleared, the timer stopped and the dialog dismissed. The
     * nulled field then tells the pending price callback not to show anything.
     */
    private void showBlockWindow() {
        if (mBlockWindow == null) {
            String title = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.pleaseWaitText);
            mBlockWindow = new BlockWindow(new BlockWindow.OnClickListener() {
                public void onClick() {
                    hideBlockWindow();
                    SoundSystem.playSound(R.raw.mouse_click);
                    showed = false;
                    mExecutor.shutdownNow();
                    dialog().dismiss();
                }
            }, title);
        }
    }

    /**
     * After the first call, repeated calls do nothing, because the field is nulled here. Nulling
     * it is also the cancel signal the price callback reads.
     */
    private void hideBlockWindow() {
        if (mBlockWindow != null) {
            mBlockWindow.dismiss();
            mBlockWindow = null;
        }
    }

    /**
     * Used when the dialog will never be shown, so the dismiss listener cannot be relied on; this
     * method does the same cleanup itself.
     */
    private void showError(int id) {
        WindowUtils.showError(id);
        hideBlockWindow();
        showed = false;
        mExecutor.shutdownNow();
    }

    private void tryToBuyItems(HashMap<String, Object> options,String inappcode){
        // "windowBlocked" in the shared options acts as a one-shot lock: once a purchase has
        // started, later taps are only logged and ignored.
        if (options.containsKey("windowBlocked")) {
            Log.e("MasterPackWindow", "Buy-button is blocked");
            return;
        }

        if (ServiceLocator.getNetworkService().isOnline()) {
            if (IslandPurchaseManager.getInstance().checkBillingSupported()) {
                // After the purchase is handed to IslandPurchaseManager, the map is marked as
                // blocked and the game is saved.
                IslandPurchaseManager.getInstance().buyProductWithoutInfo(inappcode);

                options.put("windowBlocked", true);
                ServiceLocator.getGameService().saveGame();
            }
            else {
                String title = CCDirector.theApp.getString(R.string.error);
                String closeButtonText = CCDirector.theApp.getString(R.string.buttonCloseText);
                AlertLayer.showAlert(title, Game.getStringById(R.string.google_play_unavailable), closeButtonText, null);
            }
        }
        else {
            String title = CCDirector.theApp.getString(R.string.errorConnection);
            String closeButtonText = CCDirector.theApp.getString(R.string.buttonCloseText);
            AlertLayer.showAlert(title, CCDirector.theApp.getString(R.string.networkErrorTextPurchaseWindow), closeButtonText, null);
        }
        // Each path past the lock closes the dialog, whether the purchase started or an alert was
        // shown.
        actionCancel();
    }
}
