/*
 * Shows the end-of-round minigame dialog with a title, description, chest icon and a horizontally
 * scrolling row of prize cells, one per dropped item with a positive amount. A static flag lets
 * only one window be pending or open at a time: showWindow sets it and posts construction to the
 * OpenGL view, and dismissal or a failed init clears it. The constructor stores its arguments in
 * Params, which createLandScapeDialog reads to fill the layout. A win offers one button that
 * finishes the game. A loss offers a paid continue, which spends 5 of money2 and calls onBuyMore,
 * and a second button that finishes.
 */
package com.garsanex.android.island.minigame.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.Html;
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

import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlueprintWindow;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.PurchaseWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.cocos2d.nodes.CCDirector;

public class MinigameRewardWindow extends WindowDialog {
    /**
     * Sets the sign of the step in actionScroll: LEFT gives -1, RIGHT keeps +1.
     */
    private enum Direction {
        LEFT,
        RIGHT
    }

    /**
     * Keeps the constructor arguments so createLandScapeDialog can read them after createDialog is
     * called; nothing here changes them afterwards.
     */
    private class Params {
        public String title;
        public String description;
        public String icon;
        public boolean isWin;
        /**
         * Each entry with a positive amount becomes one cell, while the full list size, skipped
         * entries included, decides arrow visibility and centering.
         */
        public ArrayList<BonusDropItem> items;
        /**
         * Receives the player's choice: onFinishGame on close or cancel, onBuyMore after a paid
         * continue.
         */
        public ButtonsDelegate delegate;

        public Params(String title, String description, String icon, boolean isWin, ArrayList<BonusDropItem> items, ButtonsDelegate delegate) {
            this.title = title;
            this.description = description;
            this.icon = icon;
            this.isWin = isWin;
            this.items = items;
            this.delegate = delegate;
        }
    }

    public interface ButtonsDelegate {
        void onBuyMore();
        void onFinishGame();
    }

    private Params mParams;
    private LinearLayout mResourceLayout;
    private ImageView mArrowLeft;
    private ImageView mArrowRight;

    /**
     * Stores the arguments before createDialog so the dialog-building override finds mParams
     * already set.
     */
    public MinigameRewardWindow(String title, String description, String icon, boolean isWin, ArrayList<BonusDropItem> items, ButtonsDelegate delegate) {
        mParams = new Params(title, description, icon, isWin, items, delegate);
        createDialog();
    }

    /**
     * Shared by all instances: true from the moment a window is requested until it is dismissed or
     * fails to init, so showWindow calls in between are ignored.
     */
    public static boolean showed;
    public static void showWindow(final String title, final String description, final String icon, final boolean isWin, final ArrayList<BonusDropItem> items, final ButtonsDelegate listener) {

        if (showed) return;
        showed = true;
        // View.post runs the Runnable on the UI thread, where the dialog views can be built; the
        // flag is already set, so a second call made before this runs is still dropped.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new MinigameRewardWindow(title, description, icon, isWin, items, listener);
            }
        });
    }

    @Override
    public void initDialogFail() {
        // Clearing the flag here keeps a failed window from blocking every later showWindow call.
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        // Copied into finals so the anonymous listeners below can capture them.
        final String title = mParams.title;
        final String description = mParams.description;
        final String icon = mParams.icon;
        final boolean isWin = mParams.isWin;
        final ArrayList<BonusDropItem> items = mParams.items;
        final ButtonsDelegate delegate = mParams.delegate;

        dialog().setContentView(R.layout.minigame_reward_view);
        // Every closing path ends in dismiss, including close, paid continue and back press, so
        // this is where the flag is reset and the window discarded.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                showed = false;
                discard();
            }
        });
        // Outside taps are ignored; back press still cancels, which reports onFinishGame and then
        // dismisses the dialog.
        dialog().setCanceledOnTouchOutside(false);
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if(null != delegate) {
                    delegate.onFinishGame();
                }
            }
        });


        Button closeButton = (Button) dialog().findViewById(R.id.button_close);
        ((TextView) dialog().findViewById(R.id.chest_text)).setVisibility(View.INVISIBLE);


        // Reports finishing before actionCancel dismisses, so the delegate hears it while the
        // window is still up.
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.onFinishGame();
                actionCancel();
            }
        };

        TextView chestTitle = (TextView) dialog().findViewById(R.id.window_title);
        TextView prizeText = (TextView) dialog().findViewById(R.id.prize_text);
        // HTML is parsed only when the text contains a bold tag, and newlines become <br/> because
        // HTML rendering would fold them into spaces, e.g. "Won\n<b>3</b>" becomes
        // "Won<br/><b>3</b>".
        if (description.contains("<b>")) {
            prizeText.setText(Html.fromHtml(description.replaceAll("\n", "<br/>")));
        } else {
            prizeText.setText(description);
        }
        chestTitle.setText(title);
        closeButton.setOnClickListener(closeListener);

        ImageView chestImage = (ImageView) dialog().findViewById(R.id.chest_image);
        RelativeLayout scrollButtonsLayout = (RelativeLayout) dialog().findViewById(R.id.scroll_buttons_layout);
        if (items.size() < 6) {
            scrollButtonsLayout.setVisibility(View.INVISIBLE);
        } else {
            scrollButtonsLayout.setVisibility(View.VISIBLE);
        }
        // A failed icon load is only printed, leaving the layout's default chest image.
        try {
            Bitmap bitmap = ServiceLocator.getContentService().getImage(String.valueOf(icon));
            chestImage.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView crossImage = (ImageView) dialog().findViewById(R.id.cross_image);
        TextView chestCostText = (TextView) dialog().findViewById(R.id.button1_text);
        final Button buttonFirst = (Button) dialog().findViewById(R.id.btn_first);
        Button buttonSecond = (Button) dialog().findViewById(R.id.btn_second);

        // A win hides the cross and the second button and relabels the first button to collect the
        // reward, which just closes.
        if (isWin) {
            crossImage.setVisibility(View.INVISIBLE);
            dialog().findViewById(R.id.buttonLayout2).setVisibility(View.GONE);
            dialog().findViewById(R.id.piaster_image).setVisibility(View.GONE);
            chestCostText.setText(Game.getStringById(R.string.getReward));

            buttonFirst.setOnClickListener(closeListener);
        } else {
            // A loss shows the cross and both buttons, and the first button becomes a paid
            // continue.
            crossImage.setVisibility(View.VISIBLE);
            dialog().findViewById(R.id.buttonLayout2).setVisibility(View.VISIBLE);
            dialog().findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
            chestCostText.setText(Game.getStringById(R.string.minigame_continue_button));

            buttonFirst.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks affordability before spending 5 of money2, then tells the delegate,
                    // logs the purchase with the same cost and dismisses; onFinishGame is not
                    // called on this path.
                    if(ServiceLocator.getProfileState().canApplyMoney2(-5L)) {
                        ServiceLocator.getProfileState().applyMoney2(-5L);
                        delegate.onBuyMore();
                        LogManager.instance().logEvent("egi", "type", "action", "itemId", "minigame_additional_step", "minigameId", "beach", "cost", 5);
                        dialog().dismiss();
                    } else {
                        // With too little money the dialog stays open and an alert offers the
                        // purchase window.
                        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                                Game.getStringById(R.string.notEnoughMoney1Error),
                                Game.getStringById(R.string.depositMoneyText),
                                new AlertLayer.OnClickListener() {
                                    @Override
                                    public void onClick() {
                                        PurchaseWindow.showWithPiastres();
                                    }
                                },
                                null
                        );
                    }
                }
            });
            buttonSecond.setOnClickListener(closeListener);
        }
        RelativeLayout scrollButtonsLayout2 = (RelativeLayout) dialog().findViewById(R.id.scroll_buttons_layout);
        scrollButtonsLayout2.setVisibility(items.size() > 2 ? View.VISIBLE : View.GONE);
        LinearLayout prizeListLayout = (LinearLayout) dialog().findViewById(R.id.prize_list_layout);
        // Items with zero or negative amount get no cell.
        for (BonusDropItem item : items) {
            if (item.getAmount() > 0) {
                prizeListLayout.addView(getView(item));
            }
        }

        final HorizontalScrollView scrollView = (HorizontalScrollView) dialog().findViewById(R.id.prize_scroll_view);
        mResourceLayout = (LinearLayout) dialog().findViewById(R.id.prize_list_layout);
        // Two or fewer items are centered in their frame instead of starting at the left edge.
        if (items.size() <= 2) {
            ((FrameLayout.LayoutParams) mResourceLayout.getLayoutParams()).gravity = Gravity.CENTER;
        }

        mArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        mArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionScroll(scrollView, Direction.LEFT);
            }
        });

        mArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);
        mArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionScroll(scrollView, Direction.RIGHT);
            }
        });

        // Zero saturation yields a greyscale filter used to mark an arrow that cannot scroll
        // further; left starts grey because the row starts at scroll 0.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        mArrowLeft.setColorFilter(filter);

        // Recomputes arrow greying on each touch event from the current position. Content width is
        // taken as the first cell's width times the cell count, which assumes equal cells.
        // Returning false lets the scroll view still handle the gesture.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mResourceLayout.getChildCount() > 0) {
                    if (scrollView.getScrollX() == 0) {
                        mArrowLeft.setColorFilter(filter);
                        mArrowRight.setColorFilter(null);
                    } else if (scrollView.getScrollX() + scrollView.getWidth() >= mResourceLayout.getChildAt(0).getWidth() * mResourceLayout.getChildCount()) {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(filter);
                    } else {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(null);
                    }
                }
                return false;
            }
        });

        // Both flag images are made visible before the dialog is shown.
        ImageView flag1Image = (ImageView) dialog().findViewById(R.id.flag1Image);
        ImageView flag2Image = (ImageView) dialog().findViewById(R.id.flag2Image);

        flag1Image.setVisibility(View.VISIBLE);
        flag2Image.setVisibility(View.VISIBLE);
        dialog().show();
    }

    /**
     * Builds one prize cell. It normalizes the drop's type and id, picks a bitmap and a name for
     * that type, formats the count, and attaches an info action to both the info icon and the
     * prize image.
     */
    private View getView(BonusDropItem item) {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout cell = (RelativeLayout) inflater.inflate(R.layout.random_chests_prize_cell, null, false);

        ImageView infoImage = (ImageView) cell.findViewById(R.id.info_image);
        ImageView bonusImage = (ImageView) cell.findViewById(R.id.bonus_image);
        TextView bonusName = (TextView) cell.findViewById(R.id.bonus_name);
        TextView bonusCount = (TextView) cell.findViewById(R.id.bonus_count);

        String resourceName;
        String resourceId;
        Bitmap bitmap = null;
        String key;
        int amount = item.getAmount();
        String type = item.getType();
        resourceId = item.getDropName();
        // A missing, "none", xp-like or money drop name is replaced from the type: stat types
        // become type "stat" with "exp" renamed to "xp", others become "unknown", e.g. name null
        // with type "exp" gives id "xp" and type "stat".
        if (resourceId == null || resourceId.equals("none")
                || resourceId.equals("exp") || resourceId.equals("xp") || resourceId.contains("money")) {
            if (this.isStat(type)) {
                resourceId = type.equals("exp") ? "xp" : type;
                type = "stat";
            } else {
                type = "unknown";
            }
        }

        // The original amount is kept as the blueprint part number, and for blueprint types the
        // shown amount is replaced by getCount, e.g. amount 2 and count 1 show part 2 with "1
        // pcs".
        int blueprint_part = item.getAmount();
        if (type.contains("blueprint")) {
            BlueprintsManager manager = ServiceLocator.getProfileState().getBlueprintManager();
            if (type.equals("blueprint_part")) {
                bitmap = manager.createBlueprintShopBitmap(resourceId, String.valueOf(blueprint_part), false, false);
                resourceName = manager.getBlueprintShortName(resourceId, blueprint_part);
            } else {
                bitmap = manager.createBlueprintShopBitmap(resourceId, null, false, false);
                resourceName = manager.getBlueprintName(resourceId);
            }
            amount = item.getCount();
        } else if (type.equals("building")) {
            // A null pointer while loading the building icon or name leaves the cell with no name
            // and no bitmap.
            try {
                InputStream instr = BitmapHelpers.getBuildingIcon(resourceId);
                bitmap = BitmapFactory.decodeStream(instr);
                resourceName = Game.getStringById(resourceId);
            } catch (NullPointerException e) {
                resourceName = null;
                e.printStackTrace();
            }
        } else if(type.equals("minigame_rating_points")) {
             bitmap = ServiceLocator.getContentService().getImage("minigame_rating_points.png");
             resourceName = Game.getStringById(R.string.minigame_rating_points);
        } else if (type.equals("stat")) {
            // Stat icons follow the "big_<id>.png" pattern, e.g. "big_xp.png".
            key = "big_" + resourceId + ".png";
            resourceName = Game.getStringById(resourceId);

            if (key != null) bitmap = ServiceLocator.getContentService().getImage(key);
        } else if (!type.equals("unknown")) {
            ResourceManager mgr = ServiceLocator.getProfileState().getResourceManager();
            // Any other known type takes its icon path and display name from the profile's
            // ResourceManager.
            key = "icons/" + mgr.resourceIconDiscount(resourceId);
            resourceName = mgr.resourceName(resourceId);

            if (key != null) bitmap = ServiceLocator.getContentService().getImage(key);
        } else {
            // Unknown types get no name and keep the layout's default image.
            resourceName = null;
        }

        if (bitmap != null) {
            bonusImage.setImageBitmap(bitmap);
        }
        bonusName.setText(resourceName);
        // Stats show the bare number, other types append the pieces word, e.g. "3 pcs".
        if (type.equals("stat")) {
            bonusCount.setText(String.valueOf(amount));
        } else {
            bonusCount.setText(String.format("%d %s", amount, Game.getStringById(R.string.soc_pcsText)));
        }

        final String tp = type;
        final String resId = resourceId;
        final int bp = blueprint_part;

        View.OnClickListener infoClickListener = null;
        if (type != null) {
            // Blueprint cells open the blueprint window, whole or by part number; stat cells hide
            // the info icon and get no action.
            if (type.contains("blueprint")) {
                infoClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundSystem.playSound(R.raw.mouse_click);
                        if (tp.equals("blueprint")) {
                            BlueprintWindow.showWholeBlueprint(resId, 1);

                        } else if (tp.equals("blueprint_part") || tp.equals("rand_blueprint_part")) {
                            BlueprintWindow.showBlueprintPart(resId, bp, 1);
                        }
                    }
                };

            } else if (type.equals("stat")) {
                infoImage.setVisibility(View.INVISIBLE);
            } else if (type.equals("building")) {
                infoClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundSystem.playSound(R.raw.mouse_click);
                        InfoWindow.show(resId, true, true);
                    }
                };
            } else if (type.equals("cert")) {
                infoClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundSystem.playSound(R.raw.mouse_click);
                        // Certificates whose id starts with "build_" show building info for the
                        // rest of the id, e.g. "build_farm" opens "farm"; others show resource
                        // info.
                        if (resId.startsWith("build_")) {
                            InfoWindow.show(resId.substring(6), true, true);
                        } else {
                            WindowUtils.showResourceInfo(resId);
                        }
                    }
                };
            } else if(type.equals("minigame_rating_points")) {
                infoClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertLayer.showAlert(Game.getStringById(R.string.minigame_rating_points), Game.getStringById(R.string.minigame_rating_points_desc), Game.getStringById(R.string.buttonOkText), null);
                    }
                };
            }else {
                // Any remaining type, "unknown" included, falls back to generic resource info for
                // its id.
                infoClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundSystem.playSound(R.raw.mouse_click);
                        WindowUtils.showResourceInfo(resId);
                    }
                };
            }
        }
        // The same action is bound to both the info icon and the prize image, so tapping either
        // opens it.
        if (infoClickListener != null) {
            infoImage.setOnClickListener(infoClickListener);
            bonusImage.setOnClickListener(infoClickListener);
        }

        return cell;
    }

    /**
     * Moves the row so a cell edge lines up in the chosen direction, then updates the arrow
     * greying. Does nothing while there are no cells.
     */
    private void actionScroll(HorizontalScrollView scrollView, Direction direction) {
        if (mResourceLayout.getChildCount() > 0) {
            int mul = 1;

            if (direction.equals(Direction.LEFT)) {
                mul = -1;
            }

            int cellWidth = mResourceLayout.getChildAt(0).getWidth();
            int scrollX = scrollView.getScrollX();
            int scrollY = scrollView.getScrollY();

            // snap to the nearest cell edge in the scroll direction
            int leftOffset = scrollX % cellWidth;

            // Example with cellWidth 100: at scrollX 250, leftOffset is 50, so LEFT goes to 200
            // and RIGHT goes to 300. At an aligned scrollX of 200, RIGHT steps a full cell to 300.
            int offset = leftOffset;

            if (direction.equals(Direction.RIGHT)) {
                offset = cellWidth - leftOffset;
            }

            if (offset != 0) {
                scrollView.scrollTo(scrollX + mul * offset, scrollY);
            } else if (offset == 0 && scrollX != 0){
                scrollView.scrollTo(scrollX + mul * cellWidth, scrollY);
            }

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            // Same greying rule as the touch listener, checked after scrollTo has set the new
            // position.
            if (scrollView.getScrollX() == 0) {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= cellWidth * mResourceLayout.getChildCount()) {
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            } else {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Plays the click sound and dismisses; the dismiss listener then clears the flag and discards
     * the window.
     */
    public void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Only exp, xp, money1 and money2 count as stats, and they decide when a missing drop name is
     * rebuilt from the type.
     */
    private boolean isStat(String type) {
        return (type.equals("exp")
                || type.equals("xp")
                || type.equals("money1")
                || type.equals("money2"));
    }
}
