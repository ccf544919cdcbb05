/*
 * Shows a timed sale window for a bundle of items described by a parameter map, with a buy button
 * for one billing product. The static show method lets only one window exist at a time. The
 * constructor fills titles, builds one cell per item, wires the scroll arrows and starts a
 * one-second countdown that dismisses the window at zero. It then either shows the window at once
 * or first asks PurchaseManager2 for the product title to use as the price, with a cancellable
 * wait window in between. Each way out (dismissal, a cancelled wait, an error or expiry during the
 * wait) clears the showing flag so a later call can open a new window.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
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

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.billing.ProductInfo;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.blueprint.BlueprintEntry;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class MasterPackDialog2 {

    // Only one master pack window may be open at a time
    private static boolean showing = false;

    /**
     * showing is set before construction is posted through c.h().f(), so a second call arriving
     * before the window is built is ignored. params supplies the keys read by the constructor
     * (title, sale_desc, inappcode, items, bubble_text_sale, bubble_text_price and the optional
     * price), and timeLeft is the countdown in seconds.
     */
    public static void show(final HashMap<String, Object> params, final long timeLeft) {
        if (!showing) {
            showing = true;

            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new MasterPackDialog2(params, timeLeft);
                }
            });
        }
    }

    /**
     * Clock label that updateTimer rewrites on each tick.
     */
    private TextView timerView;
    /**
     * Single-thread countdown executor; after a price query its shutdown state also tells whether
     * the window expired while waiting.
     */
    private ScheduledThreadPoolExecutor timer;
    /**
     * Seconds left; reduced by one per tick and clamped at zero.
     */
    private long remainingSeconds;
    private Dialog dialog;

    /**
     * The countdown starts before the price branch at the end, so a window still waiting on
     * billing can expire before it is ever shown.
     */
    public MasterPackDialog2(final HashMap<String, Object> params, final long timeLeft) {
        Activity activity = c.h().b();

        dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.master_pack_with_buff_view);

        // Every dismissal stops the countdown and clears showing through a runnable passed to
        // c.h().f().a, which lets show open a new window later.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                timer.shutdownNow();
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        showing = false;
                    }
                });
            }
        });

        TextView textView;
        Button button;

        // Title and description keep the layout's own text when their keys are missing.
        textView = (TextView)dialog.findViewById(R.id.titleText);
        String text = (String)params.get("title");
        if(text != null) {
            textView.setText(text);
        }

        textView = (TextView)dialog.findViewById(R.id.buffText);
        text = (String)params.get("sale_desc");
        if(text != null) {
            textView.setText(text);
        }

        this.timerView = (TextView)dialog.findViewById(R.id.timerView);

        button = (Button)dialog.findViewById(R.id.buttonClose);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // productId is used both for the price query and for the purchase; each entry of items is
        // a map read for its type, name and count keys.
        final String productId = (String)params.get("inappcode");
        final ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) params.get("items");

        button = (Button)dialog.findViewById(R.id.buttonActionButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only building items are checked. If any of them can no longer be built, a
                // warning appears whose buy button still allows the purchase. Otherwise the
                // purchase starts directly.
                boolean canBuildAllBuildings = true;

                for (HashMap<String, Object> item : items) {
                    if (String.valueOf(item.get("type")).equals("building")) {
                        String buildingName = String.valueOf(item.get("name"));
                        if (!ServiceLocator.getMapController().getLevelManager().canBuild(buildingName, true)) {
                            canBuildAllBuildings = false;
                        }
                    }
                }

                if (canBuildAllBuildings) {
                    startPurchase(params, productId);
                } else {
                    String title = c.h().b().getString(R.string.warningTitleText);
                    String message = c.h().b().getString(R.string.maxLimitBoughtErrorForMasterpack);
                    String buy = c.h().b().getString(R.string.buttonBuyText);
                    String close = c.h().b().getString(R.string.buttonCloseText);
                    MessageDialog.show(title, message, buy, new MessageDialog.Callback() {
                        @Override
                        public void onConfirm() {
                            startPurchase(params, productId);
                        }
                    }, close, null);
                }
            }
        });

        Bitmap bitmap;
        ImageView imageView;

        // Load failures are swallowed, and the image view then keeps whatever the layout gave it.
        imageView = (ImageView)dialog.findViewById(R.id.npcAvatarImage);
        bitmap = null;
        try {
            bitmap = ServiceLocator.getAssetLoader().loadBitmap("masterPackBuffXpAvatar.png");
        } catch(Exception e1) {
        }
        if(bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

        imageView = (ImageView)dialog.findViewById(R.id.npcGlassBgImage);
        try {
            bitmap = ServiceLocator.getAssetLoader().loadBitmap("glassAvatar.png");
        } catch(Exception e1) {
        }
        if(bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

        // Cells are rebuilt from items. createItemView returns null for buff items, so those get
        // no cell. setupScrollArrows must run after this loop because it counts and wires the
        // cells.
        LinearLayout linearLayout = (LinearLayout)dialog.findViewById(R.id.linearLayout1);
        linearLayout.removeAllViews();

        for (HashMap<String, Object> item : items) {
            View itemView = createItemView(item);
            if (itemView != null) {
                linearLayout.addView(itemView);
            }
        }
        setupScrollArrows();

        // The first call already subtracts a second, so timeLeft 10 shows 9 at once and 8 after
        // the first scheduled tick one second later.
        this.remainingSeconds = timeLeft;
        updateTimer();

        // Ticks run on the executor's own thread, which is why updateTimer hands every view change
        // to runOnUiThread.
        this.timer = new ScheduledThreadPoolExecutor(1);
        this.timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        // The bubble starts with bubble_text_sale, and the price branch below appends a price to
        // it.
        final TextView bubbleView = (TextView)dialog.findViewById(R.id.textView);
        final String bubbleText = (String)params.get("bubble_text_sale");
        if(bubbleText != null) {
            bubbleView.setText(bubbleText);
        }

        // String.valueOf turns a missing bubble_text_price into the text "null", and the next
        // check treats that text as absent.
        String price = String.valueOf(params.get("bubble_text_price"));

        TextView actionBtnTv = (TextView) dialog.findViewById(R.id.buttonActionText);
        // The action button gets the localized buy text with the price only for a literal price,
        // not for a %s template.
        if(!price.equals("null") && !price.contains("%s"))
            actionBtnTv.setText(String.format(IslandGameController.getLocalizedStringById(R.string.buy_for_text_2),
                    price));

        // A literal price is appended as is. A %s template is filled from a price entry already in
        // params. Otherwise the title is fetched from billing and the window is shown only when it
        // arrives. For example, the template "for %s" with price "$1.99" appends " for $1.99".
        if(price != null) {
            if(!price.contains("%s")) {
                bubbleView.setText(bubbleText + " " + price);
                dialog.show();
            } else if(params.containsKey("price")) {
                String priceTitle = (String)params.get("price");
                bubbleView.setText(bubbleText + " " + String.format(price, priceTitle));
                dialog.show();
            } else {
                // Without a connection or ready billing the window is never shown. finish reports
                // code 0 or 2, releases showing and stops the countdown itself.
                if(!ServiceLocator.getSaveManager().isOnline()) {
                    finish(0);
                } else if(!PurchaseManager2.getInstance().isBillingReady()) {
                    finish(2);
                } else {
                    // The price is not known yet: ask the billing service before showing the window
                    final ArrayList<String> prices = new ArrayList<String>();
                    prices.add(productId);
                    final String priceText = price;

                    // The wait window's cancel callback is the only thing that clears
                    // loadingDialog before the result arrives, and the result handler checks for
                    // that.
                    showLoading();
                    PurchaseManager2.getInstance().queryDetails(prices, new PurchaseManager2.DataLoadListener() {
                        @Override
                        public void onDataLoaded(HashMap<String, Object> data) {
                            // A null result counts as a failed query. Error 1 is posted through
                            // c.h().f(), while the wait window is closed right here in the
                            // callback.
                            if(data == null) {
                                c.h().f().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish(1);
                                    }
                                });
                                hideLoading();
                                return;
                            }

                            boolean notFound = false;
                            ArrayList<String> skuList = new ArrayList<String>();
                            // Each requested code found in the result adds its ProductInfo title,
                            // which serves as the price text. If any code is missing, the product
                            // counts as not found, so with one code skuList ends up with zero
                            // entries or one.
                            for(String productId : prices) {
                                if(data.containsKey(productId)) {
                                    ProductInfo info = (ProductInfo)data.get(productId);
                                    skuList.add(info.getTitle());
                                }
                            }

                            if(skuList.size() != prices.size()) {
                                notFound = true;
                            }

                            final boolean finalNotFound = notFound;
                            String titlePrice = "";
                            if(skuList.size() > 0) {
                                titlePrice = skuList.get(0);
                                // Storing the title under price means the same params map passed
                                // to show again takes the cached-price branch and needs no query.
                                params.put("price", titlePrice);
                            }
                            final String finalTitlePrice = titlePrice;


                            c.h().f().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The loading window is gone only if the user cancelled it
                                    if(loadingDialog == null) {
                                        return;
                                    }
                                    // The timer ran out while loading; the dialog was never shown
                                    if(timer.isShutdown()) {
                                        // finish is not used on this path, so the wait window is
                                        // closed and showing released here directly.
                                        hideLoading();
                                        showing = false;
                                        return;
                                    }
                                    // finish reports error 1 and also closes the wait window and
                                    // stops the countdown.
                                    if(finalNotFound) {
                                        finish(1);
                                    } else {
                                        // priceText is the %s template. With "for %s" and a title
                                        // "$1.99" the bubble reads the sale text followed by " for
                                        // $1.99".
                                        String text = String.format(priceText, finalTitlePrice);
                                        bubbleView.setText(bubbleText + " " + text);
                                        hideLoading();
                                        dialog.show();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        } else {
            dialog.show();
        }
    }

    /**
     * Reads the cells already added to linearLayout1. With four or more cells the strip is
     * left-aligned and scrolls. With one to three it is centred and both arrows are hidden. With
     * none the arrows stay as the layout has them.
     */
    private void setupScrollArrows(){
       final LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
       final HorizontalScrollView scrollView = (HorizontalScrollView) dialog.findViewById(R.id.horizontalScrollView);
       final ImageView arrowLeft = (ImageView) dialog.findViewById(R.id.arrowLeft);
       final ImageView arrowRight = (ImageView) dialog.findViewById(R.id.arrowRight);

        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollByItem(scrollView, ll, arrowLeft, arrowRight, ScrollDirection.LEFT);
            }
        });

        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollByItem(scrollView, ll, arrowLeft, arrowRight, ScrollDirection.RIGHT);
            }
        });

        // Zero saturation draws an arrow in grey to mark the direction that cannot scroll further.
        // The left arrow starts grey because the strip starts at offset zero.
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        for (int i = 0; i < ll.getChildCount(); i++) {
            LayoutInflater vi = (LayoutInflater) c.h().b().getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final int childIndex = i;

            final RelativeLayout rl = (RelativeLayout) ll.getChildAt(childIndex);

            // Tapping a cell that sticks out past either edge scrolls by one step through
            // WindowUtils. All cells are taken to be as wide as child 0. For example, with width
            // 100 and a 300-wide view at scrollX 0, cell 3 gives (3+1)*100 = 400 > 300, so the
            // strip scrolls right, while cell 2 gives 300, which is not greater, so nothing moves.
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int childWidth = ll.getChildAt(0).getWidth();
                    int scrollViewRightSide = (scrollView.getScrollX() + scrollView.getWidth());

                    if ((childIndex + 1)*childWidth > scrollViewRightSide) {
                        WindowUtils.updateScrollArrowsRight(scrollView, ll, arrowLeft, arrowRight);
                    } else if ((childWidth * childIndex) < (scrollView.getScrollX())) {
                        WindowUtils.updateScrollArrowsLeft(scrollView, ll, arrowLeft, arrowRight);
                    }
                }
            });


        }

        arrowLeft.setColorFilter(filter);

        if (ll.getChildCount() >= 4) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ll.getLayoutParams();
            params.gravity = Gravity.LEFT | Gravity.TOP;
            ll.setLayoutParams(params);

            // Arrow greying is refreshed on every touch. Returning false leaves the gesture to the
            // scroll view. The strip is at its right end once scrollX plus view width reaches
            // child width times cell count.
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if(scrollView.getScrollX() == 0) {
                        arrowLeft.setColorFilter(filter);
                        arrowRight.setColorFilter(null);
                    } else {
                        if ((scrollView.getScrollX() + scrollView.getWidth()) >= (ll.getChildAt(0).getWidth() * ll.getChildCount())) {
                            arrowLeft.setColorFilter(null);
                            arrowRight.setColorFilter(filter);
                        } else {
                            arrowLeft.setColorFilter(null);
                            arrowRight.setColorFilter(null);
                        }
                    }

                    return false;
                }
            });

        } else if (ll.getChildCount() > 0 && ll.getChildCount() < 4) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ll.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

            arrowLeft.setVisibility(View.GONE);
            arrowRight.setVisibility(View.GONE);
        }

    }

    // Scrolls to the next item boundary in the given direction and greys out the arrow at an end
    private void scrollByItem(HorizontalScrollView scrollView, LinearLayout ll, ImageView arrowLeft, ImageView arrowRight, ScrollDirection direction) {
        if (ll.getChildCount() > 0) {
            int m = 1;
            if (direction.equals(ScrollDirection.LEFT)) {
                m = -1;
            }

            int childWidth = ll.getChildAt(0).getWidth();

            int scrollX = scrollView.getScrollX();
            int scrollY = scrollView.getScrollY();

            // reminder is how far scrollX lies past the last cell boundary. Moving left snaps back
            // by it, and moving right snaps forward by the rest of the cell. With width 100 and
            // scrollX 250, left gives 200 and right gives 300.
            int reminder = scrollX % childWidth;

            if (direction.equals(ScrollDirection.RIGHT)) {
                reminder = childWidth - reminder;
            }

            // On a boundary, right sees a full width as reminder and moves one cell, so 200
            // becomes 300. Left sees 0 and steps back one cell, so 200 becomes 100, unless it is
            // already at 0.
            if (reminder != 0) {
                scrollView.scrollTo(scrollX + m*reminder, scrollY);
            } else if (reminder == 0 && scrollX != 0) {
                scrollView.scrollTo(scrollX + m*childWidth, scrollY);
            }

            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            // Greying is read after scrollTo, so it matches the new offset, which
            // HorizontalScrollView keeps within its scroll range.
            if(scrollView.getScrollX() == 0) {
                arrowLeft.setColorFilter(filter);
                arrowRight.setColorFilter(null);
            } else {
                if ((scrollView.getScrollX() + scrollView.getWidth()) >= (childWidth * ll.getChildCount())) {
                    arrowRight.setColorFilter(filter);
                    arrowLeft.setColorFilter(null);
                } else {
                    arrowLeft.setColorFilter(null);
                    arrowRight.setColorFilter(null);
                }
            }
        }
    }

    private enum ScrollDirection {
        LEFT,
        RIGHT
    }

    /**
     * Runs once from the constructor and then on each tick. At zero it stops the executor and
     * dismisses the window on the UI thread, which fires the dismiss listener.
     */
    private void updateTimer() {
        this.remainingSeconds -= 1;
        this.remainingSeconds = Math.max(this.remainingSeconds, 0);

        if(this.remainingSeconds <= 0) {
            try {
                // The try covers the first call from the constructor, which runs before timer is
                // assigned.
                this.timer.shutdownNow();
            } catch (Exception e) {}

            c.h().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });

        } else {
            String text;
            // Counts above one day (86400 seconds) use IslandUtils.formatClock, and shorter ones
            // use CommonUtils.formatClockTime.
            if ((int) this.remainingSeconds > 86400) {
                text = IslandUtils.formatClock((int) this.remainingSeconds, true);
            } else {
                text = CommonUtils.formatClockTime((int) this.remainingSeconds);
            }

            final String str = text;
            c.h().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The label shows the formatted clock followed by a period.
                    timerView.setText(String.format("%s.", str));
                }
            });
        }
    }

    /**
     * Inflates one cell for an item map, sets its icon and its count label, and attaches a
     * type-specific info action. Returns null only for buff items, which the caller skips.
     */
    private View createItemView(final HashMap<String, Object> item) {
        LayoutInflater vi = (LayoutInflater)c.h().b().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rl = (RelativeLayout)vi.inflate(R.layout.bonus_chest_resource_cell, null, false);

        ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();

        Bitmap bitmap = null;
        String name = (String)item.get("name");
        final String type = (String)item.get("type");
        final int count = CommonUtils.toInt(item.get("count"));

        // Blueprint and building items set bitmap directly. Stats and other resources set icon,
        // which is loaded through the asset loader after the branches. A stat named x uses
        // big_x.png.
        int blueprintNumber = 0;
        String icon = null;
        ImageView iv = (ImageView)rl.findViewById(R.id.imageView3);
        try {
            if(type == null) {
                bitmap = null;
            } else if(type.equals("buff")) {
                return null;
            } else if (type.contains("blueprint")) {
                BlueprintManager blueprintManager = ServiceLocator.getUserProfile().getBlueprintManager();
                // For blueprint_part, name first names the part and is then replaced by its
                // blueprint's name. The part number is kept for the icon and for the click
                // handler.
                if(type.equals("blueprint_part")){
                    BlueprintEntry part = blueprintManager.getPart(name);
                    blueprintNumber = part.getNumber();
                    name = part.getBlueprintName();
                    String idx = String.valueOf(blueprintNumber);
                    bitmap = blueprintManager.getIcon(name, idx, false, false);
                    blueprintManager.getPartTitle(name, blueprintNumber);
                } else{
                    bitmap = blueprintManager.getIcon(name, null, false, false);
                    blueprintManager.getTitle(name);
                }
            } else if (type.equals("building")) {
                IslandGameController.getLocalizedString(name);
                // A NullPointerException while opening or decoding the building icon is caught
                // here and leaves bitmap null.
                try {
                    bitmap = BitmapFactory.decodeStream(ResourceHelper.openBuildingIcon(name));
                }catch (NullPointerException e){
                   e.printStackTrace();
                }
            } else if (type.equals("stat")) {
                IslandGameController.getLocalizedString(name);
                icon = "big_" + name + ".png";
            } else {
                rm.getResourceTitle(name);
                icon = "icons/"+rm.getDiscountIconPath(name);
            }

            // Only stats and resources are loaded from an icon file
            if (icon != null) {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap(icon);
            }

            iv.setImageBitmap(bitmap);
        } catch (Exception ex) {
            Log.e("MasterPack", "icon lost: " + icon);
        }

        // The count is always shown, for example "x3", with count taken through CommonUtils.toInt.
        TextView tv = (TextView) rl.findViewById(R.id.countTextView);
        if(count > 0) {
            tv.setVisibility(View.VISIBLE);
        }
        tv.setVisibility(View.VISIBLE);
        tv.setText("x" + String.valueOf(count));

        ImageView buttonExclamation = (ImageView) rl.findViewById(R.id.imageView2);

        // The same listener goes on both the icon and the exclamation image. Stats and items
        // without a type get no listener, and stats also hide the exclamation.
        View.OnClickListener onClickListener = null;
        if(type != null) {
            if(type.equals("stat"))
                buttonExclamation.setVisibility(View.GONE);

            if (type.contains("blueprint")) {
                final String n = name;
                final int num = blueprintNumber;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (type.equals("blueprint")) {
                            BlueprintWindow.show(n, count, false);
                        } else if (type.equals("blueprint_part")){
                            BlueprintWindow.show(n, num, count, false);
                        }
                    }
                };
            } else if (type.equals("stat")) {
                onClickListener = null;
            } else if (type.equals("building")) {
                final String n = name;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BuildingInfoWindow.show(n, true, true, true);
                    }
                };
            } else if (type.equals("cert")) {
                final String n = name;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A certificate name with the build_ prefix opens that building's info,
                        // since substring(6) drops the six prefix characters. Any other name opens
                        // the generic item info.
                        if (n.startsWith("build_")) {
                            String buildingName = n.substring(6);
                            BuildingInfoWindow.show(buildingName,  true, true, true);
                        } else {
                            WindowUtils.showItemInfo(n);
                        }
                    }
                };
            } else if (type.equals("chest_bonus")) {
                final String n = name;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showChestBonusDialog(n, null, null, 3);
                    }
                };
            } else {
                final String n = name;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showItemInfo(n);
                    }
                };
            }
        }

        iv.setOnClickListener(onClickListener);

        buttonExclamation.setOnClickListener(onClickListener);

        return rl;
    }

    /**
     * The dismiss listener then stops the countdown and clears showing.
     */
    public void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        this.dialog.dismiss();
    }

    /**
     * Non-null only while the wait window of the price query is open.
     */
    private PendingWindow loadingDialog;

    private void showLoading() {
        if(loadingDialog == null) {
            String waitText = c.h().b().getResources().getString(R.string.pleaseWaitText);
            // Cancelling the wait abandons the window: the countdown stops, showing is cleared and
            // the dialog, not yet shown, is dismissed.
            loadingDialog = new PendingWindow(new PendingWindow.PendingWindowCallback() {
                @Override
                public void onCancelled() {
                    hideLoading();
                    SoundManager.playEffect(R.raw.mouse_click);
                    showing = false;
                    timer.shutdownNow();
                    dialog.dismiss();
                }
            }, waitText);
        }
    }

    private void hideLoading() {
        if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Error path used before the window is shown. It is called with 0 when offline, 2 when billing
     * is not ready, and 1 when the query fails or the product is missing.
     */
    private void finish(int error) {
        WindowUtils.showErrorDialog(error);
        hideLoading();
        showing = false;
        timer.shutdownNow();
    }

    /**
     * The windowBlocked key is set only after consumePurchase runs, so later presses with the same
     * params map only log. When offline or when billing is not ready, a message is shown instead,
     * and in each unblocked case the window closes afterwards.
     */
    private void startPurchase(HashMap<String, Object> params, String productId) {
        // A started purchase blocks the buy button of this window
        if(params.containsKey("windowBlocked")) {
            Log.e("MasterPackWindow", "Buy-button is blocked");
        } else {
            if(ServiceLocator.getSaveManager().isOnline()) {
                if(PurchaseManager2.getInstance().isBillingReady()) {
                    PurchaseManager2.getInstance().consumePurchase(productId);
                    params.put("windowBlocked", true);
                    ServiceLocator.getGameController().isRunning();
                } else {
                    String title2 = c.a.getString(R.string.error);
                    String button2 = c.a.getString(R.string.buttonCloseText);
                    String text2 = IslandGameController.getLocalizedStringById(R.string.google_play_unavailable);
                    MessageDialog.show(title2, text2, button2, null);
                }
            } else {
                String title1 = c.a.getString(R.string.errorConnection);
                String button1 = c.a.getString(R.string.buttonCloseText);
                String text1 = c.a.getString(R.string.networkErrorTextPurchaseWindow);
                MessageDialog.show(title1, text1, button1, null);
            }
            close();
        }
    }

}
