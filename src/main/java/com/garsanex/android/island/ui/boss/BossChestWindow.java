/*
 * Shows a dialog listing the prizes of an opened chest: the chest image, a horizontal row with one
 * cell per prize, and arrow buttons that step the row one cell at a time. The static show methods
 * post construction to the cocos2d OpenGL view and use a static flag so that only one window is
 * pending or open at a time. The constructor stores its arguments before calling createDialog, and
 * createLandScapeDialog reads them to build and show the content. Dismissing the dialog clears the
 * flag, calls the optional delegate and discards the window. The touch listener and actionScroll
 * both grey out whichever arrow points past an end of the row.
 */
package com.garsanex.android.island.ui.boss;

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
import com.garsanex.android.island.ui.BlueprintWindow;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;

import org.cocos2d.nodes.CCDirector;

public class BossChestWindow extends WindowDialog {
    private LinearLayout mResourceLayout;
    private ImageView mArrowLeft;
    private ImageView mArrowRight;

    /**
     * Shared by all instances. It is set on the caller's thread before the post, so a second show
     * call is ignored even before the first window exists. Only the dismiss listener and
     * initDialogFail clear it again.
     */
    private static boolean showed = false;

    /**
     * Filled from the part of the chest name after its last underscore, so "boss_chest_3" gives
     * the text "3", which AndroidHelpers.getIntValue turns into the stored value.
     */
    private int mPlayersPlace = 0;

    public interface callBackDelegate {
        public void onOk();
    }

    /**
     * Carries the constructor arguments to createLandScapeDialog, which reads them through
     * mParams.
     */
    private class Params{
        public Params(ArrayList<BonusDropItem> items, String chestName, callBackDelegate delegate){
            this.items = items;
            this.chestName = chestName;
            this.delegate = delegate;
        }

        public ArrayList<BonusDropItem> items;
        public String chestName;
        public callBackDelegate delegate;
    }

    private Params mParams;

    /**
     * mParams is assigned before createDialog because the build reads items, name and delegate
     * from it.
     */
    public BossChestWindow(ArrayList<BonusDropItem> items, String chestName, callBackDelegate delegate){
        mParams = new Params(items, chestName, delegate);
        createDialog();
    }

    /**
     * The window is built inside a Runnable posted to the OpenGL view, not directly on the calling
     * thread. If a window is already pending or open, the call does nothing and the delegate is
     * never called.
     */
    public static void show(final ArrayList<BonusDropItem> items, final String chestName, final callBackDelegate delegate){
        if(showed) return;
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new BossChestWindow(items, chestName, delegate);
            }
        });
    }

    /**
     * Same as the other overload but with no delegate, so dismissing calls nothing back.
     */
    public static void show(final ArrayList<BonusDropItem> items, final String chestName){
        if(showed) return;
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new BossChestWindow(items, chestName, null);
            }
        });
    }

    @Override
    public void initDialogFail() {
        // Without this reset a failed build would leave the flag set, and every later show call
        // would return early.
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {

        final ArrayList<BonusDropItem> items = mParams.items;
        final String chestName = mParams.chestName;
        final callBackDelegate delegate = mParams.delegate;

        dialog().setContentView(R.layout.bonus_chest_award_view);

        // The flag is cleared before onOk runs, so the delegate may call show again and get a new
        // window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showed = false;
                if(delegate != null)delegate.onOk();
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        Button button = (Button) dialog().findViewById(R.id.button_close);
        Button ignoreButton = (Button) dialog().findViewById(R.id.button_ignore);

        // Close and ignore behave the same: both play the click sound and dismiss, which runs the
        // dismiss listener.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        };
        button.setOnClickListener(listener);
        ignoreButton.setOnClickListener(listener);

        ((TextView) dialog().findViewById(R.id.prize_text)).setText(Game.getStringById(R.string.prizes_you_own_text));

        ImageView chestImage = (ImageView) dialog().findViewById(R.id.chest_image);
        Bitmap bitmap = null;
        // Chest art is scaled by screen density: with density 2.0 a 100x80 image becomes 200x160.
        final float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
        // Any failure while loading or scaling is only printed. bitmap then stays null and the
        // chest view keeps what the layout gives it.
        try {
            // The file name comes from the chest name, e.g. "boss_1" gives
            // "icons/resources/boss_1_open.png".
            Bitmap image = ServiceLocator.getContentService().getImage(String.format("icons/resources/%s_open.png", chestName));
            bitmap = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), false);
            // with a scale of 1 the scaled bitmap may be the same instance
            if (scale != 1.0F) {
                image.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bitmap != null)
            chestImage.setImageBitmap(bitmap);

        ((RelativeLayout)dialog().findViewById(R.id.scroll_buttons_layout)).setVisibility(items.size() <= 2 ? View.GONE : View.VISIBLE);
        LinearLayout list = (LinearLayout) dialog().findViewById(R.id.prize_list_layout);
        // Items with an amount of zero or less get no cell. The arrow visibility and centering
        // checks still count them, because they use items.size().
        for (BonusDropItem item : items) {
            if (item.getAmount() <= 0) continue;
            list.addView(getView(item));
        }
        final HorizontalScrollView scrollView = (HorizontalScrollView) dialog().findViewById(R.id.prize_scroll_view);
        // This is the same layout that was just filled, kept in a field for the touch listener and
        // actionScroll.
        mResourceLayout = (LinearLayout) dialog().findViewById(R.id.prize_list_layout);

        // With at most two items there is nothing to scroll, so the row is centered in its
        // FrameLayout parent instead.
        if(items.size() <= 2){
            FrameLayout.LayoutParams lpms = (FrameLayout.LayoutParams) mResourceLayout.getLayoutParams();
            lpms.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        }

        mArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        mArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionScroll(scrollView, Direction.LEFT);
            }
        });
        mArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);
        mArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionScroll(scrollView, Direction.RIGHT);
            }
        });

        // Zero saturation makes a greyscale filter that marks a disabled arrow. The left arrow
        // starts grey because the row starts at scroll 0.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        mArrowLeft.setColorFilter(filter);
        // Arrow tints are refreshed on every touch event, and returning false leaves the scroll
        // view to handle the gesture. The end test treats every cell as being as wide as the first
        // one. With cells of 100, four cells and a view 250 wide, scrollX 150 reaches 400 and
        // greys the right arrow.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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

        String[] arr = chestName.split("_");
        mPlayersPlace = AndroidHelpers.getIntValue(arr[arr.length - 1]);

        dialog().show();
    }

    /**
     * Builds one prize cell. It first sorts out the real type and id, then picks the image, name
     * and count text, and last wires an info click handler.
     */
    private View getView(BonusDropItem item)
    {
        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.random_chests_prize_cell, null, false);
        ImageView infoImage = (ImageView)layout.findViewById(R.id.info_image);
        ImageView imageView = ((ImageView)layout.findViewById(R.id.bonus_image));
        TextView textView = (TextView)layout.findViewById(R.id.bonus_name);
        TextView bonusCountText = (TextView)layout.findViewById(R.id.bonus_count);

        Bitmap data = null;
        String name = null;
        int count = item.getAmount();
        String type = item.getType();
        String resId = item.getDropName();

        // Money and experience drops may arrive with a placeholder id, so the type decides. exp,
        // xp, money1 and money2 become type "stat" with the type as id ("exp" maps to "xp"). Any
        // other type becomes "unknown", which gets no image or name.
        if(resId == null || resId.equals("none") ||
                resId.equals("exp") || resId.equals("xp") || resId.contains("money")){
            if(isStat(type)){
                resId = type.equals("exp") ? "xp" : type;
                type = "stat";
            } else {
                type = "unknown";
            }
        }
        Log.e("", resId + " " + type);
        // For "blueprint_part" the item amount is the part number, not a quantity. For both
        // blueprint types the shown count comes from getCount instead.
        if(type.contains("blueprint")) {
            BlueprintsManager blueprintManager = ServiceLocator.getProfileState().getBlueprintManager();
            if (type.equals("blueprint_part")) {
                int part = item.getAmount();
                data = blueprintManager.createBlueprintShopBitmap(resId, String.valueOf(part), false, false);
                name = blueprintManager.getBlueprintShortName(resId, part);
            } else {
                data = blueprintManager.createBlueprintShopBitmap(resId, null, false, false);
                name = blueprintManager.getBlueprintName(resId);
            }
            count = item.getCount();
        } else if(type.equals("building")){
            // A NullPointerException from the icon lookup leaves the cell without an image or
            // name, so the window still opens.
            try {
                data = BitmapFactory.decodeStream(BitmapHelpers.getBuildingIcon(resId));
                name = Game.getStringById(resId);
            } catch (NullPointerException e){
                e.printStackTrace();
                name = null;
            }
        } else {
            String imageName = null;
            // Stat images are named by id, e.g. "xp" gives "big_xp.png". Other known types use the
            // resource manager's discount icon under "icons/". "unknown" gets no image.
            if(type.equals("stat")){
                imageName = String.format("big_%s.png", resId);
                name = Game.getStringById(resId);
            } else {
                if(!type.equals("unknown")){
                    ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
                    imageName = String.format("icons/%s", resourceManager.resourceIconDiscount(resId));
                    name = resourceManager.resourceName(resId);
                }
            }
            if(imageName != null){
                data = ServiceLocator.getContentService().getImage(imageName);
            }
        }

        if(data != null)
            imageView.setImageBitmap(data);

        textView.setText(name);
        // Stat amounts are shown as a bare number; everything else is followed by the localized
        // pieces word, e.g. "5 " plus that string.
        if(type.equals("stat")){
            bonusCountText.setText(String.valueOf(count));
        } else {
            bonusCountText.setText(String.format("%d %s", count, Game.getStringById(R.string.soc_pcsText)));
        }

        // Final copies are needed because the anonymous listeners below capture them. They hold
        // the values as they stand after normalization.
        final String tp = type;
        final String resId1 = resId;
        final int part = item.getAmount();
        View.OnClickListener listener = null;
        // Blueprints open the blueprint window, whole or as the part numbered by the amount.
        // Buildings open InfoWindow. Certificates whose id starts with "build_" open InfoWindow
        // for the rest of the id ("build_farm" gives "farm"). Every other non-stat type, "unknown"
        // included, opens resource info. Stats get no handler, and their info icon is hidden.
        if (type != null) {
            if (type.contains("blueprint")) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tp.equals("blueprint")) {
                            BlueprintWindow.showWholeBlueprint(resId1, 1);
                        } else if (tp.equals("blueprint_part")) {
                            BlueprintWindow.showBlueprintPart(resId1, part, 1);
                        }
                    }
                };
            } else if (!type.equals("stat")){
                if(type.equals("building")){
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InfoWindow.show(resId1, true, true);
                        }
                    };
                } else {
                    if(type.equals("cert")){
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(resId1.startsWith("build_")){
                                    InfoWindow.show(resId1.substring(6), true, true);
                                } else {
                                    WindowUtils.showResourceInfo(resId1);
                                }
                            }
                        };
                    } else {
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WindowUtils.showResourceInfo(resId1);
                            }
                        };
                    }
                }
            } else {
                infoImage.setVisibility(View.INVISIBLE);
            }
        }
        // Both the info icon and the prize image open the same window.
        if(listener != null){
            infoImage.setOnClickListener(listener);
            imageView.setOnClickListener(listener);
        }
        return layout;
    }

    private enum Direction{LEFT, RIGHT}
    /**
     * Snaps the row to cell edges. With cells 100 wide at scrollX 250, LEFT goes to 200 and RIGHT
     * to 300. At 200 exactly, LEFT goes to 100 and RIGHT to 300. At 0, LEFT does nothing.
     * HorizontalScrollView.scrollTo clamps to the scrollable range, so the arrow check below reads
     * the position after clamping.
     */
    private void actionScroll(HorizontalScrollView scrollView, Direction direction){
        // With no cells there is no width to step by, so the arrows are left as they are.
        if (mResourceLayout.getChildCount() > 0) {
            int koef = 1;
            if(direction.equals(Direction.LEFT)){
                koef = -1;
            }
            int cellWidth = mResourceLayout.getChildAt(0).getWidth();
            int x = scrollView.getScrollX();
            int y = scrollView.getScrollY();

            int toScroll = x % cellWidth;

            if(direction.equals(Direction.RIGHT))toScroll = cellWidth - toScroll;
            if (toScroll != 0)
                scrollView.scrollTo(x + toScroll * koef, y);
            else if(toScroll == 0 && x != 0)
                scrollView.scrollTo(x + cellWidth * koef, y);
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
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
     * Dismissing runs the dismiss listener, which clears the flag and calls the delegate.
     */
    public void actionCancel(){
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Only these four types are treated as stats by the normalization in getView.
     */
    private boolean isStat(String type){
        return type.equals("exp") || type.equals("xp") || type.equals("money1") || type.equals("money2");
    }
}
