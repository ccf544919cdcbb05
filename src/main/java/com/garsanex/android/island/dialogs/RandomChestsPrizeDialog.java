/*
 * Shows the prizes won from a chest: the chest's picture, chosen from packData, above a horizontal
 * strip with one inflated cell for each RewardItem whose amount is positive. Arrow buttons scroll
 * the strip so that it snaps to cell edges. show() returns early while the static isShowing flag
 * is set and builds the dialog in a posted Runnable. Each cell's icon, title, count text and info
 * target depend on a resource type derived from the item's type and drop name. Both the empty-list
 * path and the dismiss listener call RandomChestPackDialog.onPrizeDialogClosed(). Dismissal also
 * clears RandomChestsDialog's purchase flag, which allows another chest to be bought.
 */
package com.garsanex.android.island.dialogs;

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
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class RandomChestsPrizeDialog {
    /**
     * Cleared on dismissal, or at once when there is nothing to show, so a show() call while a
     * prize dialog is pending or open is dropped.
     */
    private static volatile boolean isShowing = false;
    private static volatile RandomChestsPrizeDialog instance = null;

    private Dialog dialog;
    private LinearLayout prizeList;
    /**
     * A grey (desaturated) filter on an arrow marks that end of the strip as reached, and a null
     * filter marks the arrow as active.
     */
    private ImageView arrowLeft, arrowRight;

    private enum ScrollDirection {
        LEFT,
        RIGHT;
    }

    /**
     * Both arguments pass unchanged into the posted Runnable. The empty-list check runs later in
     * the constructor, after isShowing has already been set.
     */
    public static void show(final ArrayList<RewardItem> rewardItemList, final HashMap<String, Object> packData) {
        if (!isShowing) {
            isShowing = true;
            c.h().f().post(new Runnable() {
                public void run()
                {
                    instance = new RandomChestsPrizeDialog(rewardItemList, packData);
                }
            });
        }
    }

    public RandomChestsPrizeDialog(ArrayList<RewardItem> rewardItemList, HashMap<String, Object> packData) {
        // With no rewards no dialog is built, but the flag is still reset and
        // onPrizeDialogClosed() is still called, the same as on a normal dismissal.
        if (rewardItemList == null || rewardItemList.size() == 0) {
            isShowing = false;
            RandomChestPackDialog.onPrizeDialogClosed();
            return;
        }

        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.random_chests_prize_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                instance = null;
                isShowing = false;
                RandomChestsDialog.resetPurchaseFlag();
                RandomChestPackDialog.onPrizeDialogClosed();
            }
        });

        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        };

        ((Button)dialog.findViewById(R.id.button_ignore)).setOnClickListener(closeListener);
        ((Button)dialog.findViewById(R.id.button_close)).setOnClickListener(closeListener);

        ImageView chestImage = ((ImageView)dialog.findViewById(R.id.chest_image));
        // When the pack has no icon, the picture falls back to magician_hat_<order+1>, e.g. order
        // 1 loads magician_hat_2.png.
        int order = CommonUtils.toInt(packData.get("order"));
        String icon = (String) packData.get("icon");
        Bitmap bmp = null;
        try {
            if (icon == null || icon.equals(""))
                bmp = CommonUtils.decodeBitmap(ResourceHelper.openResource(String.format("icons/chests/magician_hat_%d.png", order + 1)));
            else
                bmp = CommonUtils.decodeBitmap(ResourceHelper.openResource("icons/chests/" + icon));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Icon lost");
            e.printStackTrace();
        }
        if (bmp != null)
            chestImage.setImageBitmap(bmp);

        // hide scrolling buttons if we have less than three prizes
        ((RelativeLayout)dialog.findViewById(R.id.scroll_buttons_layout)).setVisibility(rewardItemList.size() > 2 ? View.VISIBLE : View.GONE);

        LinearLayout prizeListLayout = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);
        // Items with an amount of 0 or less get no cell, so the strip can hold fewer cells than
        // the list has items.
        for (RewardItem item : rewardItemList) {
            if (item.getAmount() > 0)
                prizeListLayout.addView(createPrizeCell(item));
        }

        final HorizontalScrollView scrollView = (HorizontalScrollView) dialog.findViewById(R.id.prize_scroll_view);

        // This is the same layout the cells were just added to. With two or fewer items it is
        // centered, in step with the arrow row being hidden.
        prizeList = ((LinearLayout)dialog.findViewById(R.id.prize_list_layout));

        // align items to the center of the scroll view, if they don't fill entire view
        if (rewardItemList.size() <= 2) {
            ((FrameLayout.LayoutParams)prizeList.getLayoutParams()).gravity = Gravity.CENTER;
        }

        arrowLeft = (ImageView)dialog.findViewById(R.id.arrowLeft);
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollPrizes(scrollView, ScrollDirection.LEFT);
            }
        });

        arrowRight = (ImageView)dialog.findViewById(R.id.arrowRight);
        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollPrizes(scrollView, ScrollDirection.RIGHT);
            }
        });

        // Saturation 0 draws the arrow in grey. The left arrow starts grey because the strip
        // starts at scroll position 0.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        arrowLeft.setColorFilter(filter);

        // Updates the arrow greying from the current scroll position on every touch. Returning
        // false leaves the scrolling itself to the scroll view. The end test assumes all cells
        // share the first cell's width: with 120 px cells, 5 cells and a 360 px view, a scrollX of
        // 240 or more greys the right arrow.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (prizeList.getChildCount() > 0) {
                    if (scrollView.getScrollX() == 0) {
                        arrowLeft.setColorFilter(filter);
                        arrowRight.setColorFilter(null);
                    } else if (scrollView.getScrollX() + scrollView.getWidth() >= prizeList.getChildAt(0).getWidth() * prizeList.getChildCount()) {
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

        dialog.show();
    }

    /**
     * Inflates one cell, fills its icon, title and count text and attaches the info listener
     * according to the derived resource type. The view is returned without a parent.
     */
    private View createPrizeCell(RewardItem item) {
        View.OnClickListener infoListener = null;

        LayoutInflater inflater = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.random_chests_prize_cell, null,false);

        ImageView infoImage= (ImageView) view.findViewById(R.id.info_image);
        ImageView image = (ImageView) view.findViewById(R.id.bonus_image);
        TextView name = (TextView) view.findViewById(R.id.bonus_name);
        TextView count = (TextView) view.findViewById(R.id.bonus_count);

        String title = null;
        Bitmap icon = null;
        int amount = item.getAmount();
        String resourceName = item.getType();
        String resourceType = null;
        String drop_name = item.getDropName();
        // A drop name other than "none" makes the item's type the resource type and the drop name
        // the resource. Otherwise exp, xp, money1 and money2 become "stat", with exp renamed to
        // xp, and any other item becomes "unknown" named by its drop name. For example, type
        // "building" with drop "tavern" loads the tavern building icon, and type "exp" with drop
        // "none" loads big_xp.png.
        if (drop_name != null && !drop_name.equals("none")) {
            resourceType = resourceName;
            resourceName = drop_name;
        } else if (isCurrency(resourceName)) {
            resourceType = "stat";
            if (resourceName.equals("exp"))
                resourceName = "xp";
        } else {
            resourceType = "unknown";
            resourceName = drop_name;
        }

        Log.e("", resourceName + " " + resourceType);

        // For blueprint_part the item's amount is used as the part index, so the number shown is
        // the item count rather than the amount.
        if (resourceType.contains("blueprint")) {
            BlueprintManager blueprintsManager = ServiceLocator.getUserProfile().getBlueprintManager();
            if (resourceType.equals("blueprint_part")) {
                int index = item.getAmount();
                icon = blueprintsManager.createBlueprintIcon(resourceName, String.valueOf(index), false, false);
                title = blueprintsManager.getBlueprintDescription(resourceName, index);
            } else {
                icon = blueprintsManager.createBlueprintIcon(resourceName, null, false, false);
                title = blueprintsManager.getBlueprintTitle(resourceName);
            }
            // blueprints show the item count instead of the amount
            amount = item.getCount();
        } else if (resourceType.equals("building")) {
            // Only a NullPointerException is caught here; if it is thrown, the cell keeps no icon
            // and a null title.
            try {
                InputStream is = ResourceHelper.openBuildingIcon(resourceName);
                icon = BitmapFactory.decodeStream(is);
                title = IslandGameController.getLocalizedString(resourceName);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else if (resourceType.equals("stat")) {
            String iconPath = "big_" + resourceName + ".png";
            title = IslandGameController.getLocalizedString(resourceName);
            icon = ServiceLocator.getAssetLoader().loadBitmap(iconPath);;
        } else if (!resourceType.equals("unknown")) {
            ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
            String iconPath = "icons/" + resourceManager.getDiscountIconPath(resourceName);
            title = resourceManager.getResourceTitle(resourceName);
            icon = ServiceLocator.getAssetLoader().loadBitmap(iconPath);
        }

        if (icon != null) {
            image.setImageBitmap(icon);
        }

        name.setText(title);

        // Stats show the bare amount, and all other types append the localized pieces label.
        if (resourceType.equals("stat"))
            count.setText(String.valueOf(amount));
        else
            count.setText(String.format("%d %s", amount, IslandGameController.getLocalizedStringById(R.string.soc_pcsText)));

        if (resourceType != null) {
            if (resourceType.contains("blueprint")) {
                // Final copies for the listener. The part index passed on is the item's original
                // amount, not the count shown in the cell.
                final String resourceType_ = resourceType;
                final String resourceName_ = resourceName;
                final int amount_ = item.getAmount();
                infoListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (resourceType_.equals("blueprint"))
                            BlueprintWindow.show(resourceName_, 1);
                        else if (resourceType_.equals("blueprint_part"))
                            BlueprintWindow.show(resourceName_, amount_, 1);
                    }
                };
            } else if (resourceType.equals("stat")) {
                // hide the info image for stats
                infoImage.setVisibility(View.INVISIBLE);
            } else if (resourceType.equals("building")) {
                final String resourceName_ = resourceName;
                infoListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BuildingInfoWindow.show(resourceName_, true, true);
                    }
                };
            } else if (resourceType.equals("cert")) {
                // A certificate whose name starts with build_ opens building info for the name
                // after the six-character prefix, e.g. build_mill opens mill. Any other
                // certificate opens item info.
                final String resourceName_ = resourceName;
                infoListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (resourceName_.startsWith("build_"))
                            BuildingInfoWindow.show(resourceName_.substring(6), true, true);
                        else
                            WindowUtils.showItemInfo(resourceName_);
                    }
                };
            } else {
                final String resourceName_ = resourceName;
                infoListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showItemInfo(resourceName_);
                    }
                };
            }
        }

        // Stat cells get no listener, so tapping their picture does nothing. All other cells share
        // one listener between the info icon and the picture.
        if (infoListener != null) {
            infoImage.setOnClickListener(infoListener);
            image.setOnClickListener(infoListener);
        }

        return view;
    }

    /**
     * Snaps to cell edges using the first cell's width. Going left, the view moves back to the
     * start of the current cell, or by a full cell when it is already on an edge. Going right, it
     * moves forward to the next edge. For example, with cellWidth 100 and scrollX 250, left goes
     * to 200 and right goes to 300. At scrollX 0 only right moves, by 100.
     */
    private void scrollPrizes(HorizontalScrollView scrollView, ScrollDirection direction) {
        if (prizeList.getChildCount() > 0) {
            int sign = direction.equals(ScrollDirection.LEFT) ? -1 : 1;
            int cellWidth = prizeList.getChildAt(0).getWidth();
            int scrollX = scrollView.getScrollX();
            int scrollY = scrollView.getScrollY();
            int offset = scrollX % cellWidth;
            if (direction.equals(ScrollDirection.RIGHT))
                offset = cellWidth - offset;
            if (offset != 0)
                scrollView.scrollTo(scrollX + sign * offset, scrollY);
            else if (offset == 0 && scrollX != 0)
                scrollView.scrollTo(scrollX + sign * cellWidth, scrollY);

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            // Reads the position right after scrollTo and applies the same end test as the touch
            // listener.
            if (scrollView.getScrollX() == 0) {
                arrowLeft.setColorFilter(filter);
                arrowRight.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= cellWidth * prizeList.getChildCount()) {
                arrowRight.setColorFilter(filter);
                arrowLeft.setColorFilter(null);
            } else {
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }
        }
    }

    public void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Matches the four names that are treated as stats; both exp and xp are accepted.
     */
    private boolean isCurrency(String resourceName) {
        return resourceName.equals("exp") || resourceName.equals("xp") || resourceName.equals("money1") || resourceName.equals("money2");
    }
}
