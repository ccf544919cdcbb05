/*
 * Shows a dialog listing the prizes from an opened bonus chest, one cell per item with a positive
 * amount, under an image of the open chest. The static show methods set the shared static showed
 * flag and post construction to the OpenGL view, so only one such window is open at a time. The
 * constructor stores its arguments in Params and calls createDialog, and the overridden
 * createLandScapeDialog reads them to build the layout. Left and right arrows move the horizontal
 * list by one cell, and an arrow is grayed when the list is at that end. The flag is cleared on
 * dismiss or when dialog setup fails.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import org.cocos2d.nodes.CCDirector;

public class BonusChestWindow extends WindowDialog {

    /**
     * Called after the player presses the close or ignore button, once the dialog has been
     * dismissed.
     */
    public interface callBackDelegate {
        public void onOk();
    }

    private enum Direction {LEFT, RIGHT};

    /**
     * Set before the window is posted and cleared on dismiss or initDialogFail; while it is true,
     * every show call returns without doing anything.
     */
    private static boolean showed;

    private LinearLayout mResourceLayout;
    private ImageView mArrowLeft;
    private ImageView mArrowRight;

    /**
     * Holds the constructor arguments so that createLandScapeDialog can read them when the dialog
     * is built.
     */
    private Params mParams;

    private class Params
    {
        public ArrayList<BonusDropItem> items;
        public String chestName;
        public callBackDelegate delegate;

        public Params(ArrayList<BonusDropItem> items, String chestName, callBackDelegate delegate)
        {
            this.items = items;
            this.chestName = chestName;
            this.delegate = delegate;
        }
    }

    /**
     * The flag is set at once, before the runnable is queued, so a second call made before the
     * window exists is still dropped; this overload passes no delegate.
     */
    public static void show(ArrayList<BonusDropItem> items, String chestName)
    {
        if (showed)
            return;

        showed = true;

        final ArrayList<BonusDropItem> fItems = items;
        final String fChestName = chestName;

        Runnable showMessage = new Runnable() {
            @Override
            public void run() {
                new BonusChestWindow(fItems, fChestName, null);
            }
        }  ;

        CCDirector.sharedDirector().getOpenGLView().post(showMessage);
    }

    /**
     * Same as the other overload, but the delegate is handed to the window and called when either
     * button is pressed.
     */
    public static void show(ArrayList<BonusDropItem> items, String chestName, callBackDelegate delegate)
    {
        if (showed)
            return;

        showed = true;

        final ArrayList<BonusDropItem> fItems = items;
        final String fChestName = chestName;
        final callBackDelegate fDelegate = delegate;

        Runnable showMessage = new Runnable() {
            @Override
            public void run() {
                new BonusChestWindow(fItems, fChestName, fDelegate);
            }
        }  ;

        CCDirector.sharedDirector().getOpenGLView().post(showMessage);
    }

    /**
     * Clears the flag so a later show call can try again after dialog creation fails.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        final ArrayList<BonusDropItem> items = mParams.items;
        final String chestName = mParams.chestName;
        final callBackDelegate delegate = mParams.delegate;

        dialog().setContentView(R.layout.chest_bonus_prize_view);
        // Clearing the flag here covers every way the dialog can close, so the next chest can open
        // its own window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showed = false;
				discard();
            }
        });

        Button close = (Button)dialog().findViewById(R.id.button_close);
        Button ignore = (Button)dialog().findViewById(R.id.button_ignore);

        // Both buttons share this listener: it plays the click sound and dismisses through
        // actionCancel, then calls the delegate only when one was given.
        OnClickListener buttonListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                actionCancel();
                if( delegate != null )
                    delegate.onOk();
            }
        };

        close.setOnClickListener(buttonListener);
        ignore.setOnClickListener(buttonListener);

        TextView prizeTitle = (TextView)dialog().findViewById(R.id.prize_text);
        prizeTitle.setText(Game.getStringById(R.string.prizes_you_own_text));

        ImageView chestImage = (ImageView)dialog().findViewById(R.id.chest_image);

        Bitmap icon = null;
        // Scales the icon by screen density; for example, at density 2.0 a 60x60 image becomes
        // 120x120.
        float raito = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
        try {
            Bitmap ico = ServiceLocator.getContentService().getImage(String.format("icons/resources/%s_open.png", chestName));
            icon = Bitmap.createScaledBitmap(ico, (int)(ico.getWidth() * raito), (int)(ico.getHeight() * raito), false);
            // At scale 1.0 the scaled bitmap can be the same object as the source, so the source
            // is recycled only when the size changed.
            if (raito != 1.0f)
                ico.recycle();
        }
        catch (Exception e)
        {
            // If loading or scaling fails, the image set in the layout stays in place.
            e.printStackTrace();
        }
        if (icon != null) {
            chestImage.setImageBitmap(icon);
        }


        RelativeLayout scrollButtonsLayout = (RelativeLayout)dialog().findViewById(R.id.scroll_buttons_layout);
        // The count includes items with a zero amount, even though the loop below adds no cell for
        // them.
        scrollButtonsLayout.setVisibility(items.size() <= 2 ? View.GONE : View.VISIBLE);

        LinearLayout itemsPrize = (LinearLayout)dialog().findViewById(R.id.prize_list_layout);

        // Items with zero or negative amounts get no cell.
        for(BonusDropItem bItem: items) {
            if (bItem.getAmount() > 0) {
                View item = getView(bItem);
                itemsPrize.addView(item);
            }
        }

        final HorizontalScrollView scrollView = (HorizontalScrollView)dialog().findViewById(R.id.prize_scroll_view);
        mResourceLayout = (LinearLayout)dialog().findViewById(R.id.prize_list_layout);

        // With two or fewer items there is nothing to scroll, so the list is centered in the
        // scroll view.
        if( items.size() <= 2 )
            ((FrameLayout.LayoutParams)mResourceLayout.getLayoutParams()).gravity = Gravity.CENTER;

        mArrowLeft = (ImageView)dialog().findViewById(R.id.arrowLeft);
        mArrowLeft.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                actionScroll(scrollView, Direction.LEFT);
            }
        });

        mArrowRight = (ImageView)dialog().findViewById(R.id.arrowRight);

        mArrowRight.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                actionScroll(scrollView, Direction.RIGHT);
            }
        });

        // Saturation 0 makes a grayscale filter that marks an arrow as disabled; the left arrow
        // starts gray because the list starts at scroll position 0.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        mArrowLeft.setColorFilter(filter);

        // Updates the arrow tint on each touch. The end check assumes every cell is as wide as the
        // first: with 4 cells of 100 px and a 250 px view, scrollX 150 gives 150 + 250 >= 400, so
        // the right arrow turns gray. Returning false lets the scroll view still handle the touch.
        scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mResourceLayout.getChildCount() > 0) {
                    if (scrollView.getScrollX() == 0) {
                        mArrowLeft.setColorFilter(filter);
                        mArrowRight.setColorFilter(null);
                    } else if ( scrollView.getScrollX() + scrollView.getWidth() >= (mResourceLayout.getChildAt(0).getWidth() * mResourceLayout.getChildCount())) {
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

    public BonusChestWindow(ArrayList<BonusDropItem> items, String chestName, callBackDelegate delegate) {
        mParams = new Params(items, chestName, delegate);
        createDialog();
    }

    /**
     * Inflates one prize cell and fills in its image, title and count from the drop's type and
     * name. It also attaches an info action that depends on the type.
     */
    private View getView(BonusDropItem dropItem)
    {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.random_chests_prize_cell, null, false);

        ImageView helpButton = (ImageView)view.findViewById(R.id.info_image);
        ImageView image = (ImageView)view.findViewById(R.id.bonus_image);
        TextView title = (TextView)view.findViewById(R.id.bonus_name);
        TextView count = (TextView)view.findViewById(R.id.bonus_count);

        String key = "";
        String dropObject = "";
        Bitmap dropImage = null;
        String dropTitle = null;

        String resourceName = "";
        String type = "";

        int resCount = dropItem.getAmount();

        resourceName = dropItem.getType();
        type = resourceName;
        key = dropItem.getDropName();
        dropObject = key;

        // Drops without a name are stats (experience, money) or unknown
        if (dropObject == null || dropObject.equals("none")) {
            if( isStat(resourceName) ) {
                type = "stat";
                // "exp" becomes "xp" so both spellings use the same image and string id.
                dropObject = resourceName.equals("exp") ? "xp" : resourceName;
            }
            else {
                type = "unknown";
            }
        }
        Log.e("", dropObject + " " + type);

        String imageName = null;
        if (type.contains("blueprint"))
        {
            BlueprintsManager blueprintsManager = ServiceLocator.getProfileState().getBlueprintManager();
            // For a blueprint part, the amount is the part number. The count shown comes from
            // getCount instead.
            if(type.equals("blueprint_part"))
            {
                int num = dropItem.getAmount();
                dropImage = blueprintsManager.createBlueprintShopBitmap(dropObject, String.valueOf(num), false, false);
                dropTitle = blueprintsManager.getBlueprintShortName(dropObject,num);
            }
            else
            {
                dropImage = blueprintsManager.createBlueprintShopBitmap(dropObject, null, false, false);
                dropTitle = blueprintsManager.getBlueprintName(dropObject);
            }
            resCount = dropItem.getCount();
        } else if (type.equals("building")) {
            // A missing building icon is caught here; the cell then keeps its layout image and may
            // have no title.
            try {
                InputStream is = BitmapHelpers.getBuildingIcon(dropObject);

                dropImage = BitmapFactory.decodeStream(is);
                dropTitle = Game.getStringById(dropObject);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        } else if (type.equals("stat")) {
            // A stat image is named from the stat, for example "big_xp.png".
            dropImage = ServiceLocator.getContentService().getImage("big_" + dropObject + ".png");
            dropTitle = Game.getStringById(dropObject);
        } else if( !type.equals("unknown") ){
            ResourceManager resManager = ServiceLocator.getProfileState().getResourceManager();
            imageName = "icons/" + resManager.resourceIconDiscount(dropObject);
            dropTitle = resManager.resourceName(dropObject);
            dropImage = ServiceLocator.getContentService().getImage(imageName);
        }


        if (dropImage != null) {
            image.setImageBitmap(dropImage);
        }

        title.setText(dropTitle);

        // Stats show a bare number, while other drops show the number followed by the localized
        // pieces word.
        if (type.equals("stat"))
            count.setText(String.valueOf(resCount));
        else
            count.setText(String.format("%d %s", resCount, Game.getStringById(R.string.soc_pcsText)));

        final String tp = type;
        final String resId = dropObject;
        // The amount is captured because, for blueprint parts, it is the part number the blueprint
        // window needs.
        final int blueprint_part = dropItem.getAmount();
        OnClickListener showBlueprint = null;



        if( tp != null ) {
            if (tp.contains("blueprint")) {
                showBlueprint = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (tp.equals("blueprint"))
                            BlueprintWindow.showWholeBlueprint(resId, 1);
                        else if (tp.equals("blueprint_part"))
                            BlueprintWindow.showBlueprintPart(resId, blueprint_part, 1);

                    }
                };

            } else if (tp.equals("stat")) {
                // Stats have no info window, so their help icon is hidden but still takes up
                // space.
                helpButton.setVisibility(View.INVISIBLE);
            } else if (tp.equals("building")) {
                showBlueprint = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InfoWindow.show(resId, true, true);
                    }
                };
            } else if (tp.equals("cert")) {
                showBlueprint = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The prefix "build_" is 6 characters long, so "build_mill" opens info for
                        // "mill".
                        if (resId.startsWith("build_")) {
                            InfoWindow.show(resId.substring(6), true, true);
                        }
                        else
                            WindowUtils.showResourceInfo(resId);
                    }
                };
            } else {
                // Any other named type, including plain resources, opens the resource info window.
                showBlueprint = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WindowUtils.showResourceInfo(resId);
                    }
                };
            }

            if (showBlueprint != null) {
                helpButton.setOnClickListener(showBlueprint);
                image.setOnClickListener(showBlueprint);
            }
        }

        return view;
    }

    /**
     * Moves the list so that a cell edge lines up with the view's left edge. With 100 px cells at
     * scrollX 250, LEFT goes to 200 and RIGHT goes to 300. When already on an edge at 200, LEFT
     * goes to 100 and RIGHT goes to 300; at 0, LEFT does nothing.
     */
    private void actionScroll(HorizontalScrollView scrollView, Direction direction)
    {
        if (mResourceLayout.getChildCount() > 0) {
            int sign = 1;

            if( direction.equals(Direction.LEFT) )
                sign = -1;

            int cellWidth = mResourceLayout.getChildAt(0).getWidth();
            int curOffset = scrollView.getScrollX();
            int yOffset = scrollView.getScrollY();

            int xDelta = (curOffset % cellWidth);

            if (direction.equals(Direction.RIGHT)) {
                // For RIGHT, the remainder is turned into the distance to the next edge, so it is
                // never 0 here. This means RIGHT always uses the first branch below.
                xDelta = cellWidth - xDelta;
            }

            if (xDelta != 0) {
                scrollView.scrollTo(curOffset + (sign*xDelta), yOffset);
            }
            else if (xDelta == 0 && curOffset != 0) {
                scrollView.scrollTo(curOffset + (sign*cellWidth), yOffset);
            }

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            // Constructs a filter with the matrix.
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            // Reads the position again after scrollTo, so the arrow tint matches where the view
            // actually ended up.
            if (scrollView.getScrollX() == 0) {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            } else if ( scrollView.getScrollX() + scrollView.getWidth() >= (cellWidth * mResourceLayout.getChildCount())){
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            } else {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Dismissing triggers the dismiss listener, which clears the static flag.
     */
    public void actionCancel()
    {
        SoundSystem.playSound( R.raw.mouse_click );
        dialog().dismiss();
    }

    /**
     * Names treated as stats: the two experience spellings and the two money kinds.
     */
    private boolean isStat(String resourceName)
    {
        return resourceName.equals("exp") || resourceName.equals("xp") || resourceName.equals("money1") || resourceName.equals("money2");
    }
}
