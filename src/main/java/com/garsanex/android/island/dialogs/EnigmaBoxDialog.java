/*
 * Shows a purchase window for a chest, with a title, a fixed description, a chest image and a
 * horizontally scrolling row of reward cells. show sets a static flag and posts construction
 * through org.cocos2d.h.c.h().f(). The constructor builds the view and calls populateItems before
 * setupItemsScroll, because the scroll setup attaches listeners to cells that must already be in
 * the row. Each reward passes through bindItem, which picks an icon and title by drop type, and
 * then bindCell, which fills the cell and attaches a tap handler that opens an info window. The
 * dismiss listener and buy both clear the static flag, so a later show can open a new window.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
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
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

public class EnigmaBoxDialog {
    /**
     * Set when a show is accepted and cleared on dismiss or buy. While it is true, further show
     * calls are ignored, including in the gap before the posted constructor runs.
     */
    private static volatile boolean showing = false;
    /**
     * Holds the window built by the last posted show and is reset to null when that window is
     * dismissed.
     */
    private static volatile EnigmaBoxDialog instance = null;
    private Dialog dialog;
    /**
     * Read only by the bonus_chest tap handler, to look up the chest's title, description, icon
     * and possible awards.
     */
    private ResourceManager itemCatalog = ServiceLocator.getUserProfile().getResourceManager();
    /**
     * Consulted by populateItems, only for the cell count and only when items is null.
     */
    private BonusTable bonusChest;
    /**
     * Rewards listed in the window. When this is null, the buy button becomes a plain close
     * button.
     */
    ArrayList<RewardItem> items;

    /**
     * Returns at once if a window is open or pending. Otherwise it marks one as pending and defers
     * construction to a Runnable posted through org.cocos2d.h.c.h().f(); sale becomes the price
     * text on the buy button.
     */
    public static void show(final String productId, final String title, final ArrayList<RewardItem> items, final String sale) {
        if(showing) {
            return;
        }
        showing = true;
        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                instance = new EnigmaBoxDialog(productId, title, items, sale);
            }
        });
    }

    /**
     * Builds and shows the window immediately, so callers go through show to get the duplicate
     * guard. A null title falls back to the localized unique-chest text, and a null price falls
     * back to the generic buy label.
     */
    public EnigmaBoxDialog(final String productId, String title, final ArrayList<RewardItem> items, String price) {
        this.items = items;
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.purchase_enigma_box_view);

        // Every dismissal, whether it comes from close or from buy, clears the static state so
        // that show works again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                instance = null;
                showing = false;
            }
        });
        TextView titleText = (TextView) dialog.findViewById(R.id.titleTextView);
        titleText.setText(title==null ? IslandGameController.getLocalizedString("unique_chest_for_bank_text") : title);

        TextView textView = (TextView) dialog.findViewById(R.id.textView);
        textView.setText(IslandGameController.getLocalizedString("enigma_box_chest_text"));

        ((Button) dialog.findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        Button buttonBuy = (Button) dialog.findViewById(R.id.button_buy);
        // Without items the buy button only closes the window; with items it starts the purchase
        // of productId.
        if(this.items == null) {
            buttonBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        } else {
            buttonBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buy(productId);
                }
            });
            // The price string is inserted into the buy_for_text_2 format.
            if(price != null) {
                buttonBuy.setText(String.format(IslandGameController.getLocalizedStringById(R.string.buy_for_text_2), price));
            } else {
                buttonBuy.setText(IslandGameController.getLocalizedStringById(R.string.buttonBuyText));
            }
        }

        Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("events/enigma_box/enigma_box_icon.png");
        ImageView chestImage = (ImageView) dialog.findViewById(R.id.chest_image);
        chestImage.setImageBitmap(bitmap);

        // Cells must be added first, because setupItemsScroll counts the row's children to choose
        // between scrolling and centring.
        populateItems();
        setupItemsScroll();
        dialog.show();
    }

    /**
     * Wires the arrow buttons, per-cell taps and touch tracking onto the row. With more than four
     * cells the row is left-aligned and scrollable, and an arrow is greyed at each end. With one
     * to four cells the row is centred and both arrows are hidden. With no cells neither branch
     * runs and the arrows stay visible.
     */
    private void setupItemsScroll() {
        final LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.itemsLayout);
        final HorizontalScrollView scrollView = (HorizontalScrollView) dialog.findViewById(R.id.scrollView1);
        final ImageView leftArrow = (ImageView) dialog.findViewById(R.id.arrowLeft);
        final ImageView rightArrow = (ImageView) dialog.findViewById(R.id.arrowRight);

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scroll(scrollView, layout, leftArrow, rightArrow, ScrollDirection.LEFT);
            }
        });
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scroll(scrollView, layout, leftArrow, rightArrow, ScrollDirection.RIGHT);
            }
        });

        // Saturation 0 yields a greyscale filter, which marks an arrow that cannot move further; a
        // null filter restores the normal colours.
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        for (int i = 0; i < layout.getChildCount(); i++) {
            final int index = i;
            LayoutInflater inflater = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RelativeLayout lay = (RelativeLayout) layout.getChildAt(index);

            // A tap on a partly hidden cell shifts the row toward it. With cells 200 wide, a view
            // 800 wide and scroll at 0, tapping index 4 gives a right edge of 1000, past the
            // visible 800, so the right-hand helper runs. Tapping index 1 at scroll 300 gives a
            // left edge of 200, below 300, so the left-hand helper runs.
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Every cell is assumed to share the first cell's width.
                    int width = layout.getChildAt(0).getWidth();
                    int scroll = scrollView.getScrollX() + scrollView.getWidth();
                    if (((index + 1) * width) > scroll) {
                        WindowUtils.updateScrollArrowsRight(scrollView, layout, leftArrow, rightArrow);

                    } else if ((width * index) < scrollView.getScrollX()) {
                        WindowUtils.updateScrollArrowsLeft(scrollView, layout, leftArrow, rightArrow);
                    }
                }
            });
        }
        // The row starts at scroll 0, so the left arrow begins greyed.
        leftArrow.setColorFilter(filter);
        if (layout.getChildCount() > 4) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
            params.gravity = Gravity.LEFT | Gravity.TOP;
            layout.setLayoutParams(params);
            // Arrow greying is recalculated on each touch event from the current scroll position.
            // Returning false leaves the event to the scroll view, so dragging still works.
            scrollView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The right end counts as reached once the visible right edge covers all
                    // cells: six cells 200 wide in a view 800 wide reach it at scroll 400.
                    if (scrollView.getScrollX() == 0) {
                        leftArrow.setColorFilter(filter);
                        rightArrow.setColorFilter(null);

                    } else if (scrollView.getScrollX() + scrollView.getWidth() >= layout.getChildAt(0).getWidth() * layout.getChildCount()) {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(filter);

                    } else {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(null);

                    }

                    return false;
                }
            });
        }
        //center layout horizontally
        else if (layout.getChildCount() > 0 && layout.getChildCount() <= 4){

            // One to four cells fit without scrolling, so the row's layout params get centred
            // gravity and both arrows are removed from the layout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
        }
    }

    private enum ScrollDirection {
        LEFT,
        RIGHT
    }

    // Snaps the scroll position to the neighbouring cell and greys out the arrow at an end
    private void scroll(HorizontalScrollView scrollView, LinearLayout layout, ImageView leftArrow, ImageView rightArrow, ScrollDirection direction) {
        if (layout.getChildCount() > 0) {
            int dir = direction.equals(ScrollDirection.LEFT) ? -1 : 1;
            int w = layout.getChildAt(0).getWidth();
            int scroll = scrollView.getScrollX();
            int scrollY = scrollView.getScrollY();
            // dw is how far the scroll sits past the last cell boundary. With cells 200 wide at
            // scroll 450, dw is 50, so left moves to 400; for right, dw becomes 150 and the view
            // moves to 600.
            int dw = scroll % w;
            if (direction.equals(ScrollDirection.RIGHT)) dw = w - dw;
            // For right, dw is never 0 after the subtraction, so a scroll already on a boundary
            // moves one whole cell, for example from 400 to 600. For left at 400, dw is 0 and the
            // second branch moves to 200; at scroll 0 nothing moves.
            if (dw != 0) {
                scrollView.scrollTo(scroll + (dir * dw), scrollY);
            } else if (dw == 0 && scroll != 0) {
                scrollView.scrollTo(scroll + (dir * w), scrollY);
            }

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            // Greying is decided from the position after scrollTo, using the same end tests as the
            // touch listener.
            if (scrollView.getScrollX() == 0) {
                leftArrow.setColorFilter(filter);
                rightArrow.setColorFilter(null);

            } else if (scrollView.getScrollX() + scrollView.getWidth() >= w * layout.getChildCount()) {
                rightArrow.setColorFilter(filter);
                leftArrow.setColorFilter(null);
            } else {
                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);

            }
        }
    }

    /**
     * Inflates one cell per reward and adds it to the row. A cell whose binding throws is dropped,
     * so the row can hold fewer children than the reward count.
     */
    private void populateItems() {
        LayoutInflater inflater = (LayoutInflater) org.cocos2d.h.c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.itemsLayout);
        // When items is null the count comes from bonusChest, or is 0 without one, but bindItem
        // still reads items.get(i). Every cell then fails inside the try and is skipped.
        int numberOfItems = (items == null)? (bonusChest == null ? 0 : bonusChest.getItems().size()) : items.size();

        for (int i = 0; i < numberOfItems; i++) {
            RelativeLayout inflatedLayout = (RelativeLayout) inflater.inflate(R.layout.bonus_chest_resource_cell, null, false);

            try {
                bindItem(items.get(i), inflatedLayout);
            } catch (Exception ex) {
                ex.printStackTrace();
                inflatedLayout = null;
            }

            if (inflatedLayout != null) {
                layout.addView(inflatedLayout);
            }
        }
    }


    /**
     * Picks icon, title and count by substring tests on the drop type, checked in order, so a type
     * containing "blueprint" never reaches the resource branch. Blueprint cells use a generated
     * bitmap and getCount; the other types use an asset path and getAmount. Money types other than
     * money1 and money2 leave the cell unfilled, yet populateItems still adds it.
     */
    private void bindItem(RewardItem item, RelativeLayout cell) {
        String dropType = item.getType();
        //blueprint
        if (dropType.contains("blueprint")) {
            Resources res = org.cocos2d.h.c.h().b().getResources();
            String desc = "";
            Bitmap createdIcon = null;
            BlueprintManager blueprintManager = ServiceLocator.getUserProfile().getBlueprintManager();
            String itemId = item.getDropName();

            createdIcon = blueprintManager.createBlueprintIcon(itemId, String.valueOf(item.getAmount()));
            int num = 0;
            // Only blueprint_part passes its amount as num, which the tap handler forwards to the
            // part-specific blueprint window.
            if (dropType.equals("blueprint_part")) {
                num = item.getAmount();
                desc = String.format(res.getString(R.string.blueprintDescription), item.getAmount(), blueprintManager.getBlueprintTitle(itemId));
            } else {
                num = 0;
                desc = String.format(res.getString(R.string.blueprintWholeDescription), blueprintManager.getBlueprintTitle(itemId));
            }
            bindCell(cell, createdIcon, IslandGameController.getLocalizedString(desc), item.getCount(), true, itemId, dropType, num);
        }
        //resource, cert
        else if (dropType.contains("resource") || dropType.contains("cert") || dropType.contains("recipe") || dropType.equals("chest_bonus") || dropType.equals("bonus_chest")) {
            ResourceManager itemsCatalog = ServiceLocator.getUserProfile().getResourceManager();
            String itemId = item.getDropName();
            String iconName = "icons/" + itemsCatalog.getLargeIconPath(itemId);
            String title = itemsCatalog.getResourceTitle(itemId);

            if (dropType.equals("cert")) {
                title = String.format("%s \"%s\"", IslandGameController.getLocalizedStringById(R.string.certTitle), title);
                // Two certificate kinds get fixed icon paths in place of the catalogue's large
                // icon.
                if (itemId.contains("tidal_station")) {
                    iconName = "icons/tidal_station.png";
                } else if (itemId.contains("galaxy")) {
                    iconName = "icons/galaxy.png";
                }
            }

            bindCell(cell, iconName, title, item.getAmount(), false, itemId, dropType, 0);
        }
        //money
        else if (dropType.contains("money")) {
            String moneyIcon = null;
            if (dropType.equals("money1")) {
                moneyIcon = "big_money1.png";
            } else if (dropType.equals("money2")) {
                moneyIcon = "big_money2.png";
            }
            // Money cells get no title and no item id, so no tap handler is attached to them.
            if (moneyIcon != null) bindCell(cell, moneyIcon, null, item.getAmount(), false, null, dropType, 0);
        }
    }

    /**
     * Fills one cell from either an asset path or a ready Bitmap; any other icon type, or a failed
     * load, leaves the image untouched. With invertImage, both the bitmap and the tap handler go
     * to itemIconContainer instead of imageView3.
     */
    private void bindCell(RelativeLayout cell, final Object icon, String titleText, final int count, boolean invertImage, final  String itemId,final  String dropType,final  int num) {

        ImageView iconImage = (ImageView) cell.findViewById(R.id.imageView3);
        ImageView countImage = (ImageView) cell.findViewById(R.id.imageView2);
        TextView countText = (TextView) cell.findViewById(R.id.countTextView);
        Bitmap bitmap = null;

        if (icon != null) {
            if (icon instanceof String) {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap((String) icon);
            } else if (icon instanceof Bitmap) {
                bitmap = (Bitmap) icon;
            }
        }

        if (bitmap != null) {
            if(invertImage) {
                iconImage = (ImageView) cell.findViewById(R.id.itemIconContainer);
            }
            iconImage.setImageBitmap(bitmap);
        }

        org.cocos2d.h.c.h().b().getString(R.string.soc_pcsText);

        // The count text is always set, but it is made visible only for positive counts, so a
        // count of 0 keeps the layout's default visibility.
        if (count > 0) {
            countText.setVisibility(View.VISIBLE);
        }
        countText.setText(String.valueOf(count));

        // Money cells hide the count badge image.
        if (dropType.contains("money")) countImage.setVisibility(View.INVISIBLE);

        // A tap opens a detail window chosen by drop type. blueprint_part is tested before
        // blueprint because it also contains that word. Certificate ids starting with build_ lose
        // those six characters, so build_farm opens building info for farm. bonus_chest reads its
        // possible_award list from the catalogue description.
        if (itemId != null) {
            iconImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dropType != null) {
                        if (dropType.contains("blueprint_part")) {
                            BlueprintWindow.show(itemId, num, count, true);
                        } else if (dropType.contains("blueprint")) {
                            BlueprintWindow.show(itemId, count, true);
                        } else if (dropType.contains("cert")) {
                            if (itemId.startsWith("build_")) {
                                BuildingInfoWindow.show(itemId.substring(6), true, true);
                            } else {
                                WindowUtils.showItemInfo(itemId);
                            }
                        } else if (dropType.equals("chest_bonus")) {
                            WindowUtils.showChestBonusDialog(itemId, null, null, 3);
                        } else if (dropType.equals("bonus_chest")) {
                            ChestRewardDialog2.show(itemCatalog.getResourceTitle(itemId),itemCatalog.getResourceDescription(itemId),"icons/"+itemCatalog.getResourceIcon(itemId) ,(ArrayList)itemCatalog.getResourceDesc(itemId).get("possible_award"));
                        } else {
                            WindowUtils.showItemInfo(itemId);
                        }
                    } else {
                        WindowUtils.showItemInfo(itemId);
                    }
                }
            });
        }
    }

    /**
     * Plays the click sound and dismisses; the dismiss listener then clears the static state.
     */
    public void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Clears the flag and dismisses before checking connectivity, so the window closes even when
     * the purchase cannot start. When online with billing ready, it asks PurchaseManager2 to
     * consume productId; otherwise one of two error messages is shown.
     */
    private void buy(String productId) {
        showing = false;
        dialog.dismiss();
        if(ServiceLocator.getSaveManager().isOnline()) {

            if (PurchaseManager2.getInstance().isBillingReady()) {
                PurchaseManager2.getInstance().consumePurchase(productId);

            } else {
                String errorText = org.cocos2d.h.c.a.getString(R.string.error);
                String closeText = org.cocos2d.h.c.a.getString(R.string.buttonCloseText);
                MessageDialog.show(errorText, IslandGameController.getLocalizedStringById(R.string.google_play_unavailable), closeText, null);
            }
        } else {
            String errorText = org.cocos2d.h.c.a.getString(R.string.errorConnection);
            String closeText = org.cocos2d.h.c.a.getString(R.string.buttonCloseText);
            MessageDialog.show(errorText, org.cocos2d.h.c.a.getString(R.string.networkErrorTextPurchaseWindow), closeText, null);
        }
    }
}
