/*
 * Shows the prizes that came out of a chest: the chest's icon on top and a horizontally scrolling
 * row with one cell per prize. show() sets a static flag before posting the construction to the
 * OpenGL view, so repeated calls while a window is pending or open are ignored. The layout code
 * reads the stored Params, inflates one cell per prize with getView, and wires two arrows that
 * snap the row to whole cell widths. When the dialog is dismissed or fails to initialise, the
 * static window reference and flag are cleared and the chest buy buttons are unlocked, so another
 * chest can be opened.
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
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class RandomChestsPrizeWindow extends WindowDialog {

    /**
     * The window currently open, used by closeWindow. It is assigned by the posted runnable and
     * cleared on dismiss or on failed init.
     */
    private static volatile RandomChestsPrizeWindow sCurrWindow = null;
    private ImageView mArrowLeft;
    private ImageView mArrowRight;
    private LinearLayout mResourceLayout;
    private Params mParams;
    /**
     * Guard against opening a second window. It is set before the window is built, and cleared in
     * the empty-items case, on dismiss and on failed init.
     */
    private static volatile boolean showed = false;

    /**
     * Fallback chest icon path; %d receives the chest order plus one, so order 0 gives
     * magician_hat_1.png.
     */
    private static final String DEFAULT_ICON = "icons/chests/magician_hat_%d.png";

    /**
     * Returns at once while a window is pending or shown. The flag is set on the caller's thread,
     * so a second call made before the runnable runs is also rejected.
     */
    public static void show(final ArrayList<BonusDropItem> itemsInfo, final HashMap<String, Object> info) {
        if (showed)
            return;
        showed = true;
        // The window is constructed inside a Runnable posted to the OpenGL view, not on the
        // caller's thread.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                sCurrWindow = new RandomChestsPrizeWindow(itemsInfo, info);
            }
        });
    }

    /**
     * Does nothing when no window is open; otherwise it closes the window exactly as the close
     * buttons do.
     */
    public static void closeWindow() {
        if (sCurrWindow != null) sCurrWindow.actionCancel();
    }

    public RandomChestsPrizeWindow(ArrayList<BonusDropItem> itemsInfo, HashMap<String, Object> info) {
        // Params are stored before the check so the layout code can read the items and chest info
        // from mParams.
        mParams = new Params(itemsInfo, info);
        // With a null or empty prize list no dialog is created. The shown flag is cleared and the
        // pack window's buy button is unlocked, so the user can try again.
        if (itemsInfo == null || itemsInfo.size() == 0) {
            showed = false;
            RandomChestsPackWindow.unlockButton();
            return;
        }
        createDialog();
    }

    // setup our dialog layout here
    @Override
    public void createLandScapeDialog() {
        final ArrayList<BonusDropItem> itemsInfo = mParams.items;
        final HashMap<String, Object> info = mParams.chestInfo;

        dialog().setContentView(R.layout.random_chests_prize_view);
        // Runs on every dismissal path (the buttons, closeWindow, the system back action) and
        // resets the shared static state, unlocking both windows' buy buttons.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                sCurrWindow = null;
                showed = false;
                RandomChestsWindow.unlockButton();
                RandomChestsPackWindow.unlockButton();
                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        };

        Button ignoreButton = (Button) dialog().findViewById(R.id.button_ignore);
        ignoreButton.setOnClickListener(closeListener);

        Button closeButton = (Button) dialog().findViewById(R.id.button_close);
        closeButton.setOnClickListener(closeListener);

        ImageView chestImage = (ImageView) dialog().findViewById(R.id.chest_image);
        // The chest order is used here only to build the fallback icon name.
        int order = AndroidHelpers.getIntValue(info.get("order"));
        Bitmap chestBitmap = null;

        String iconName = (String) info.get("icon");

        // Any failure while reading or decoding the icon is logged, and the image view keeps its
        // layout default.
        try {
            // A missing or empty "icon" entry selects the numbered default hat; any other value is
            // taken as a file name under icons/chests/.
            if (iconName == null || iconName.equals("")) {
                iconName = String.format(DEFAULT_ICON, order + 1);
                chestBitmap = AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets(iconName));
            } else
                chestBitmap = AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets("icons/chests/" + iconName));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Icon lost");
            e.printStackTrace();
        }

        if (chestBitmap != null)
            chestImage.setImageBitmap(chestBitmap);

        RelativeLayout scrollButtons = (RelativeLayout) dialog().findViewById(R.id.scroll_buttons_layout);
        // The arrows are hidden for two or fewer items. This counts every item, including those
        // with amount 0 that get no cell below.
        scrollButtons.setVisibility(itemsInfo.size() <= 2 ? View.GONE : View.VISIBLE);

        LinearLayout prizeListLayout = (LinearLayout) dialog().findViewById(R.id.prize_list_layout);
        for (BonusDropItem itemInfo : itemsInfo) {
            // Only items with a positive amount get a cell; zero or negative amounts are skipped.
            if (itemInfo.getAmount() > 0) {
                View v = getView(itemInfo);
                prizeListLayout.addView(v);
            }
        }

        final HorizontalScrollView scrollView = (HorizontalScrollView) dialog().findViewById(R.id.prize_scroll_view);

        // This is the same view as prizeListLayout. It is kept in a field because the touch
        // listener and actionScroll measure its children.
        mResourceLayout = (LinearLayout) dialog().findViewById(R.id.prize_list_layout);

        // With two or fewer items there is nothing to scroll, so the row is centred inside its
        // FrameLayout parent.
        if (itemsInfo.size() <= 2) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mResourceLayout.getLayoutParams();
            params.gravity = Gravity.CENTER;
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
        // A saturation-0 filter draws an arrow in grey to mark it as unusable. The row starts at
        // scroll 0, so the left arrow starts grey.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        mArrowLeft.setColorFilter(filter);

        // Recomputes the arrow colours on each touch event, using the scroll position before that
        // event is applied. It returns false so the scroll view still handles the gesture.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int count = mResourceLayout.getChildCount();
                if (count > 0) {
                    if (scrollView.getScrollX() == 0) {
                        mArrowLeft.setColorFilter(filter);
                        mArrowRight.setColorFilter(null);
                    } else if (scrollView.getScrollX() + scrollView.getWidth() >= mResourceLayout.getChildAt(0).getWidth() * count) {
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

        dialog().show();
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
        sCurrWindow = null;
        RandomChestsWindow.unlockButton();
        RandomChestsPackWindow.unlockButton();
    }

    /**
     * Builds one prize cell. It resolves a display type and id for the item, picks an icon and
     * title for that type, formats the count, and attaches an info click handler that matches the
     * type.
     */
    private View getView(BonusDropItem itemInfo) {
        RelativeLayout v = null;

        // The cell is inflated from the application context with no parent; prizeListLayout adopts
        // it in addView.
        LayoutInflater vi = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        v = (RelativeLayout) vi.inflate(R.layout.random_chests_prize_cell, null);

        ImageView infoImageView = (ImageView) v.findViewById(R.id.info_image);
        ImageView bonusImageView = (ImageView) v.findViewById(R.id.bonus_image);
        TextView bonusNameView = (TextView) v.findViewById(R.id.bonus_name);
        TextView bonusCountView = (TextView) v.findViewById(R.id.bonus_count);

        int count = itemInfo.getAmount();
        String type = itemInfo.getType();

        String name = itemInfo.getDropName();

        // Items without a drop name are treated as stats when their type is exp, xp, money1 or
        // money2, with "exp" renamed to "xp" so it matches its string and icon. Any other such
        // item becomes "unknown" and gets no icon or title.
        if (name == null || name.equals("none")) {
            if (isStat(type)) {
                name = type.equals("exp") ? "xp" : type;
                type = "stat";
            } else
                type = "unknown";
        }

        Bitmap bitmap = null;
        String title = null;
        Log.e("",name +" " + type);
        BlueprintsManager blueprintsManager = null;
        // Matches both "blueprint" and "blueprint_part". For a part, getAmount holds the part
        // number, not a quantity.
        if (type.contains("blueprint")) {
            blueprintsManager = ServiceLocator.getProfileState().getBlueprintManager();
            int part = 0;
            if (type.equals("blueprint_part")) {
                part = itemInfo.getAmount();
                bitmap = blueprintsManager.createBlueprintShopBitmap(name, String.valueOf(part), false, false);
                title = blueprintsManager.getBlueprintShortName(name, part);
            } else {
                bitmap = blueprintsManager.createBlueprintShopBitmap(name, null, false, false);
                title = blueprintsManager.getBlueprintName(name);
            }
            // For blueprints the displayed quantity comes from getCount, because getAmount has
            // been used as the part number.
            count = itemInfo.getCount();
        } else if (type.equals("building")) {
            // A NullPointerException from a missing building icon or name is caught and printed,
            // leaving the cell without an icon and title.
            try {
                InputStream is = BitmapHelpers.getBuildingIcon(name);
                bitmap = BitmapFactory.decodeStream(is);

                title = Game.getStringById(name);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            String icon = null;
            if (type.equals("stat")) {
                // Stat icons use the pattern big_<name>.png, so "xp" gives big_xp.png.
                icon = "big_" + name + ".png";
                title = Game.getStringById(name);
            } else if (!type.equals("unknown")) {
                ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
                // Other resources use the resource manager's discount icon file under icons/.
                icon = "icons/" + resourceManager.resourceIconDiscount(name);
                title = resourceManager.resourceName(name);
            }
            // Unknown types load nothing, so the cell keeps the layout's default image and a null
            // title.
            if (icon != null) bitmap = ServiceLocator.getContentService().getImage(icon);
        }

        if (bitmap != null)
            bonusImageView.setImageBitmap(bitmap);

        bonusNameView.setText(title);
        // Stats show the bare number; every other type appends the localized pieces label, as in
        // "3 pcs".
        if (type.equals("stat")) {
            bonusCountView.setText(String.valueOf(count));
        } else {
            bonusCountView.setText(String.format("%d %s", count, Game.getStringById(R.string.soc_pcsText)));
        }

        // Captured for the listeners. For blueprint_part this is the part number passed to
        // showBlueprintPart.
        final int blueprint_part = itemInfo.getAmount();
        final String tp = type;
        final String resId = name;
        if (tp != null) {
            View.OnClickListener infoButtonListener = null;

            if (type.contains("blueprint")) {
                infoButtonListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (tp.equals("blueprint")) {
                            BlueprintWindow.showWholeBlueprint(resId, 1);
                        } else if (tp.equals("blueprint_part")) {
                            BlueprintWindow.showBlueprintPart(resId, blueprint_part, 1);
                        }
                    }
                };
            } else if (type.equals("stat")) {
                // Stats have no info view, so the info icon is hidden; INVISIBLE keeps its space
                // and the cell layout stays aligned.
                infoImageView.setVisibility(View.INVISIBLE);
            } else if (type.equals("building")) {
                infoButtonListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InfoWindow.show(resId, true, true);
                    }
                };
            } else if (type.equals("cert")) {
                infoButtonListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Certificate ids that start with "build_" lose those 6 characters and
                        // open building info, so build_X opens the info for X; other certificates
                        // open resource info.
                        if (resId.startsWith("build_")) {
                            InfoWindow.show(resId.substring(6), true, true);
                        } else {
                            WindowUtils.showResourceInfo(resId);
                        }
                    }
                };
            } else {
                infoButtonListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WindowUtils.showResourceInfo(resId);
                    }
                };
            }
            // The info icon and the prize image open the same info window.
            if (infoButtonListener != null) {
                infoImageView.setOnClickListener(infoButtonListener);
                bonusImageView.setOnClickListener(infoButtonListener);
            }
        }

        return v;
    }

    private enum Direction {
        LEFT, RIGHT
    }

    /**
     * Scrolls by one cell and snaps to cell boundaries. With widthItem 200 and scrollX 350, carry
     * is 150: LEFT moves to 200, and RIGHT uses carry 50 to reach 400. At a boundary such as 400,
     * LEFT moves a whole cell to 200, and RIGHT gets carry 200 and moves to 600. At scrollX 0,
     * LEFT does nothing.
     */
    private void actionScroll(HorizontalScrollView scrollView, Direction direction) {
        int count = mResourceLayout.getChildCount();
        if (count > 0) {
            int dir = direction.equals(Direction.LEFT) ? -1 : 1;

            int widthItem = mResourceLayout.getChildAt(0).getWidth();

            int currPosition = scrollView.getScrollX();
            int y = scrollView.getScrollY();

            int carry = currPosition % widthItem;
            if (direction.equals(Direction.RIGHT)) {
                carry = widthItem - carry;
            }
            if (carry != 0) {
                scrollView.scrollTo(currPosition + (dir * carry), y);
            } else if (carry == 0 && currPosition != 0) {
                scrollView.scrollTo(currPosition + (dir * widthItem), y);
            }

            // After the scroll, the arrow colours are recomputed from the new scroll position,
            // using the same rule as the touch listener.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            if (scrollView.getScrollX() == 0) {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= widthItem * count) {
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            } else {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    // closes the window with a click sound
    public void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        // Dismissing triggers the dismiss listener, which resets the static state and unlocks the
        // buy buttons.
        dialog().dismiss();
    }

    /**
     * Consulted only for items that have no drop name; it decides whether such an item is shown as
     * a stat.
     */
    private boolean isStat(String type) {
        return type.equals("exp") || type.equals("xp") || type.equals("money1") || type.equals("money2");
    }


    /**
     * Holds the constructor arguments until the layout code builds the dialog.
     */
    private class Params {
        public ArrayList<BonusDropItem> items;
        public HashMap<String, Object> chestInfo;

        public Params(ArrayList<BonusDropItem> items, HashMap<String, Object> chestInfo) {
            this.items = items;
            this.chestInfo = chestInfo;
        }
    }

}
