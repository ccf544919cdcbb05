/*
 * Shows a dialog listing the prizes found in an opened chest, with the open chest image on top and
 * a horizontally scrolling row of prize cells below it. The static show method blocks a second
 * dialog through the shared isShowing flag, which stays set until the dialog is dismissed, and
 * builds the dialog inside a posted Runnable. The constructor wires the buttons and fills the row
 * through createCell, making one cell per prize with a positive amount, then shows the dialog. The
 * arrow images call scroll, and a touch listener recolours the arrows, greying whichever end the
 * row has reached.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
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
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

import org.cocos2d.h.c;

public class ChestPrizeDialog {
    /**
     * Shared by every instance. It is set in show before posting and cleared only by the dismiss
     * listener, so calls to show while a dialog is pending or visible are dropped.
     */
    private static boolean isShowing = false;
    /**
     * Row of prize cells. scroll and the touch listener read its children to get the cell width
     * and to find the row's end.
     */
    private LinearLayout prizeLayout;
    /**
     * Left and right scroll arrows. A zero-saturation colour filter greys an arrow when the row
     * cannot move further that way.
     */
    private ImageView leftArrow;
    private ImageView rightArrow;
    /**
     * Created by the field initializer, before the constructor body runs, so the constructor can
     * set the content view at once.
     */
    private Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

    private enum ScrollDirection {
        LEFT,
        RIGHT
    }

    /**
     * Drops the call if a dialog is already pending or open. The flag is set here, before the
     * Runnable runs, so two quick calls cannot both post a dialog. The resource argument becomes
     * the bonusName that picks the chest image.
     */
    public static void show(final ArrayList<RewardItem> prizes, final String resource, final PrizeCallback callback) {
        if (isShowing)
            return;
        isShowing = true;
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new ChestPrizeDialog(prizes, resource, callback);
            }
        });
    }

    /**
     * Builds and shows the dialog. bonusName selects the image
     * icons/resources/<bonusName>_open.png, and prizes with an amount of zero or less get no cell.
     */
    public ChestPrizeDialog(ArrayList<RewardItem> prizes, String bonusName, final PrizeCallback callback) {
        dialog.setContentView(R.layout.chest_bonus_prize_view);

        // Clearing the flag on dismissal, rather than in close, reopens the way for show however
        // the dialog goes away.
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isShowing = false;
            }
        });

        // Shared by the close and ignore buttons, so both play the click, dismiss the dialog and
        // then tell the callback, which may be null.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
                if (callback != null)
                    callback.onClosed();
            }
        };

        Button closeButton = (Button) dialog.findViewById(R.id.button_close);
        Button ignoreButton = (Button) dialog.findViewById(R.id.button_ignore);
        closeButton.setOnClickListener(onClickListener);
        ignoreButton.setOnClickListener(onClickListener);

        TextView prizeText = (TextView) dialog.findViewById(R.id.prize_text);
        prizeText.setText(IslandGameController.getLocalizedStringById(R.string.prizes_you_own_text));

        ImageView chest = (ImageView) dialog.findViewById(R.id.chest_image);
        Bitmap image = null;
        // The image is scaled by display density, so a 100x80 image at density 2 becomes 200x160.
        float scale = c.h().b().getResources().getDisplayMetrics().density;
        try {
            Bitmap origImage = ServiceLocator.getAssetLoader().loadBitmap(String.format("icons/resources/%s_open.png", bonusName));
            image = Bitmap.createScaledBitmap(origImage, (int) (origImage.getWidth() * scale), (int) (origImage.getHeight() * scale), false);
            // At scale 1 the scaled bitmap can be the source object itself, so the source is
            // recycled only when scaling changed its size.
            if (scale != 1f)
                origImage.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (image != null)
            chest.setImageBitmap(image);

        RelativeLayout scrollButtonsLayout = (RelativeLayout) dialog.findViewById(R.id.scroll_buttons_layout);
        // Arrows are shown only for more than two prizes, counted before zero amounts are filtered
        // out.
        scrollButtonsLayout.setVisibility(prizes.size() > 2 ? View.VISIBLE : View.GONE);

        LinearLayout scrollLayout = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);

        for (RewardItem prize : prizes) {
            if (prize.getAmount() > 0) {
                View cellView = createCell(prize);
                scrollLayout.addView(cellView);
            }
        }

        final HorizontalScrollView scrollView = (HorizontalScrollView) dialog.findViewById(R.id.prize_scroll_view);

        prizeLayout = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);

        // With two or fewer prizes the row is centred in its frame, by changing its layout params
        // in place.
        if (prizes.size() <= 2) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) prizeLayout.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
        }

        leftArrow = (ImageView) dialog.findViewById(R.id.arrowLeft);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scroll(scrollView, ScrollDirection.LEFT);
            }
        });
        rightArrow = (ImageView) dialog.findViewById(R.id.arrowRight);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scroll(scrollView, ScrollDirection.RIGHT);
            }
        });

        // Zero saturation turns an arrow grey. The left arrow starts grey because the row starts
        // at scroll position 0.
        ColorMatrix bwFilter = new ColorMatrix();
        bwFilter.setSaturation(0);
        final ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(bwFilter);
        leftArrow.setColorFilter(cmcf);

        // Recolours the arrows on every touch, using the scroll position before the scroll view
        // handles this event, and returns false so scrolling still works. The end test assumes
        // every cell is as wide as the first: with 5 cells of 200 px in a 600 px view, the right
        // arrow greys once scrollX reaches 400.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (prizeLayout.getChildCount() > 0) {
                    if (scrollView.getScrollX() == 0) {
                        leftArrow.setColorFilter(cmcf);
                        rightArrow.setColorFilter(null);
                    } else if (scrollView.getScrollX() + scrollView.getWidth() >= prizeLayout.getChildAt(0).getWidth() * prizeLayout.getChildCount()) {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(cmcf);
                    } else {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(null);
                    }
                }

                return false;
            }
        });

        dialog.show();
    }

    /**
     * Plays the click sound and dismisses the dialog; the dismiss listener then clears isShowing.
     */
    public void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }


    /**
     * Told when the close or ignore button closes the dialog, not on other dismissals.
     */
    public interface PrizeCallback {
        public void onClosed();
    }

    /**
     * Inflates one prize cell and fills its icon, title, count and info click handler from the
     * reward. A reward with no drop name, or the name none, is a stat if its type is a currency
     * key and unknown otherwise. In every other case the type gives the kind and the drop name
     * gives the item.
     */
    private View createCell(RewardItem rewardInfo) {
        RelativeLayout cellLayout = (RelativeLayout) ((LayoutInflater) c.h().b().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.random_chests_prize_cell, null, false);

        ImageView infoImage = (ImageView) cellLayout.findViewById(R.id.info_image);
        ImageView bonusImage = (ImageView) cellLayout.findViewById(R.id.bonus_image);
        TextView bonusNameText = (TextView) cellLayout.findViewById(R.id.bonus_name);
        TextView bonusCountText = (TextView) cellLayout.findViewById(R.id.bonus_count);

        String title = null;
        String iconPath = null;
        int count = rewardInfo.getAmount();
        String itemName = rewardInfo.getType();

        View.OnClickListener onClickListener = null;

        String name = rewardInfo.getDropName();
        String type;
        if(name == null || name.equals("none")){
          if(isCurrency(itemName))
          {
              // exp is shown under the key xp, which picks both the icon big_xp.png and the
              // localized title.
              if (itemName.equals("exp"))
              {
                  name = "xp";
              }
              else
              {
                  name = itemName;
              }

              type = "stat";
          }
          else
          {
              // An unknown reward keeps its name, gets no icon, and its title stays null.
              type = "unknown";
          }
        }
        else
        {
            type = itemName;
        }

        Log.e("", name + " " + type);

        Bitmap image = null;
        if (type.contains("blueprint"))
        {
            BlueprintManager bm = ServiceLocator.getUserProfile().getBlueprintManager();
            // For a blueprint part the amount is the part index, not a quantity, so the shown
            // count comes from getCount instead.
            if (type.equals("blueprint_part")) {
                int index = rewardInfo.getAmount();
                image = bm.createBlueprintIcon(name, String.valueOf(index), false, false);
                title = bm.getBlueprintDescription(name, index);
            } else {
                title = bm.getBlueprintTitle(name);
                image = bm.createBlueprintIcon(name, null, false, false);
            }
            count = rewardInfo.getCount();
        }
        else if (type.equals("building"))
        {
            // If the icon lookup throws NullPointerException, the error is logged and the building
            // is left with no image and no title.
            try {
                image = BitmapFactory.decodeStream(ResourceHelper.openBuildingIcon(name));
                title = IslandGameController.getLocalizedString(name);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        else
        {
            if (type.equals("stat"))
            {
                // Stat icons follow the pattern big_<name>.png, for example big_money1.png.
                iconPath = "big_" + name + ".png";
                title = IslandGameController.getLocalizedString(name);
            }
            else if (!type.equals("unknown"))
            {
                ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
                title = rm.getResourceTitle(name);
                iconPath = "icons/" + rm.getDiscountIconPath(name);
            }

            if(iconPath != null)
                image = ServiceLocator.getAssetLoader().loadBitmap(iconPath);
        }

        if (image != null)
            bonusImage.setImageBitmap(image);
        bonusNameText.setText(title);

        // Stats show a bare number such as 250, while other rewards add the localized pieces word
        // after the count, as in 3 followed by that word.
        if (type.equals("stat")) {
            bonusCountText.setText(String.valueOf(count));
        } else {
            bonusCountText.setText(String.format("%d %s", count, IslandGameController.getLocalizedStringById(R.string.soc_pcsText)));
        }

        // Captured for the blueprint_part handler, where the amount is the part index passed to
        // BlueprintWindow.
        final int partAmount = rewardInfo.getAmount();
        if (type != null) {
            if (type.contains("blueprint")) {

                final String cellType = type;
                final String blueprintName = name;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (cellType.equals("blueprint")) {
                            BlueprintWindow.show(blueprintName, 1);
                        } else if (cellType.equals("blueprint_part")){
                            BlueprintWindow.show(blueprintName, partAmount, 1);
                        }
                    }
                };
            } else if (type.equals("stat")) {
                // Stats have no info view, so the info image is hidden but keeps its space.
                infoImage.setVisibility(View.INVISIBLE);
            } else if (type.equals("building")) {
                final String buildingId = name;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BuildingInfoWindow.show(buildingId, true, true);
                    }
                };
            } else if (type.equals("cert")) {
                final String certName = name;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A certificate named build_<id> opens the building window for <id>,
                        // dropping the six characters of build_. Any other certificate opens the
                        // item info.
                        if (certName.startsWith("build_"))
                            BuildingInfoWindow.show(certName.substring(6), true, true);
                        else
                            WindowUtils.showItemInfo(certName);
                    }
                };
            } else {
                final String resourceName = name;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WindowUtils.showItemInfo(resourceName);
                    }
                };
            }
        }

        // Both the info image and the icon open the same view. Only stat cells end up with no
        // listener, so their images do nothing when tapped.
        if (onClickListener != null) {
            infoImage.setOnClickListener(onClickListener);
            bonusImage.setOnClickListener(onClickListener);
        }

        return cellLayout;
    }

    /**
     * Moves the row to a cell boundary in the given direction and recolours the arrows. With 200
     * px cells, LEFT from scrollX 450 goes to 400 and RIGHT goes to 600. From 400, LEFT goes to
     * 200 and RIGHT to 600. At 0, LEFT does nothing.
     */
    private void scroll(HorizontalScrollView scrollView, ScrollDirection direction) {
        if (prizeLayout.getChildCount() > 0) {
            int multiplier = 1;
            if (direction.equals(ScrollDirection.LEFT))
                multiplier = -1;

            // snap to the nearest cell boundary in the given direction
            int cellWidth = prizeLayout.getChildAt(0).getWidth();
            int scrollX = scrollView.getScrollX();
            int scrollY = scrollView.getScrollY();
            // This is the distance back to the previous boundary; for RIGHT it becomes the
            // distance forward to the next one.
            int step = scrollX % cellWidth;

            if (direction.equals(ScrollDirection.RIGHT))
                step = cellWidth - step;

            if (step != 0) {
                scrollView.scrollTo(multiplier * step + scrollX, scrollY);
            } else if (step == 0 && scrollX != 0) {
                scrollView.scrollTo(multiplier * cellWidth + scrollX, scrollY);
            }

            ColorMatrix bwFilter = new ColorMatrix();
            bwFilter.setSaturation(0);
            final ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(bwFilter);

            // Applies the touch listener's arrow rule to the new position.
            if (scrollView.getScrollX() == 0) {
                leftArrow.setColorFilter(cmcf);
                rightArrow.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= cellWidth * prizeLayout.getChildCount()) {
                rightArrow.setColorFilter(cmcf);
                leftArrow.setColorFilter(null);
            } else {
                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }
        }
    }

    /**
     * Keys treated as currency stats; both exp and xp count.
     */
    private boolean isCurrency(String key)
    {
        return key.equals("exp") || key.equals("xp") || key.equals("money1") || key.equals("money2");

    }
}
