/*
 * Shows a single modal dialog that describes a boss and the rewards a level gives, with a
 * horizontally scrolling row of reward cells. Either show overload sets a static flag and then
 * builds the window on the UI thread through the OpenGL view's post queue. The flag is cleared on
 * dismiss or on a failed init, so show calls made while a window is open are ignored. The
 * constructor keeps its arguments in Params, and createLandScapeDialog reads them to fill the
 * title, description, boss icon, button text and one cell per reward string, each built by
 * getView. Arrow taps snap the row by cell width, and arrow taps or touches grey out whichever
 * arrow points past an end.
 */
package com.garsanex.android.island.ui.chestpursuit;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.blueprints.BlueprintPart;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlueprintWindow;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;

import org.cocos2d.nodes.CCDirector;

// Окно описания босса и наград с уровня
public class ChestPursuitBossInfoWindow extends WindowDialog {
    /**
     * Guards against stacked windows. It is true from the moment show is called until the dialog
     * is dismissed or its init fails, and being static it spans all instances.
     */
    private static boolean showed = false;

    /**
     * Boss image used when the icon name passed in is null or empty.
     */
    private static final String DEFAULT_ICON = "tourist_zombie_boss.png";

    /**
     * Invoked only by the OK button, after the dialog is dismissed; the close button never calls
     * it.
     */
    public interface onClickListener {
        void onClick();
    }

    /**
     * Holds the constructor arguments so the dialog-building override can read them after
     * construction; any field may be null.
     */
    private class Params {
        public String titleText;
        public String description;
        public String icon;
        public ArrayList<String> list;
        public onClickListener listener;
        public String buttonText;

        public Params(String titleText, String description, String bossIcon, ArrayList<String> list, onClickListener listener, String buttonText) {
            this.titleText = titleText;
            this.description = description;
            this.icon = bossIcon;
            this.list = list;
            this.listener = listener;
            this.buttonText = buttonText;
        }
    };

    private Params mParams;
    /**
     * Same row that receives the reward cells. The arrow logic reads its child count, and uses the
     * first child's width as the width of every cell.
     */
    private LinearLayout mResourceLayout = null;
    /**
     * Greyed with a zero-saturation filter while the row is at its left end; the right arrow is
     * greyed likewise at the right end.
     */
    private ImageView mArrowLeft;
    private ImageView mArrowRight;

    /**
     * Stores the arguments and builds the dialog at once; show wraps this call in a posted
     * Runnable so construction happens on the UI thread.
     */
    public ChestPursuitBossInfoWindow(String titleText, final String description, final String bossIcon, final ArrayList<String> list, onClickListener listener, String buttonText) {
        mParams = new Params(titleText, description, bossIcon, list, listener, buttonText);
        createDialog();
    }

    /**
     * The flag is set before posting, not inside the Runnable, so a second call made before the
     * Runnable runs is already dropped.
     */
    public static void show(final String title, final String description, final String icon, final ArrayList<String> list, final onClickListener listener, final String buttonText) {
        if (showed)
            return;
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new ChestPursuitBossInfoWindow(title, description, icon, list, listener, buttonText);
            }
        });
    }

    /**
     * Same as the other overload but with no listener and no button text, so the OK button keeps
     * its layout label and only dismisses.
     */
    public static void show(final String title, final String description, final String icon, final ArrayList<String> list) {
        if (showed)
            return;
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new ChestPursuitBossInfoWindow(title, description, icon, list, null, null);
            }
        });
    }

    /**
     * Resets the flag on a failed build; without this no dismiss would ever clear it and no
     * further window could be shown.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.chest_pursuit_boss_info_view);
        // Every route to dismissal (close, OK, back) resets the flag and releases the window
        // through discard.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showed = false;
                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Runs once the dialog is actually on screen.
                appear();
            }
        });

        Button btn = (Button) dialog().findViewById(R.id.button_close);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        TextView textView = (TextView) dialog().findViewById(R.id.title);
        // A null or empty text leaves whatever the layout already shows.
        if (mParams.titleText != null && !mParams.titleText.equals("")) {
            textView.setText(mParams.titleText);
        }
        textView = (TextView) dialog().findViewById(R.id.boss_description);
        if (mParams.description != null && !mParams.description.equals("")) {
            textView.setText(mParams.description);
        }
        ImageView bossIcon = (ImageView) dialog().findViewById(R.id.boss_icon);
        String icon = DEFAULT_ICON;
        if (mParams.icon != null && !mParams.icon.equals("")) {
            icon = mParams.icon;
        }
        // If the image cannot be loaded, the view keeps its layout drawable.
        Bitmap b = ServiceLocator.getContentService().getImage(icon);
        if (b != null)
            bossIcon.setImageBitmap(b);

        btn = (Button) dialog().findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the listener runs; with a null listener this
                // button is a plain close.
                dialog().dismiss();
                if (mParams.listener != null)
                    mParams.listener.onClick();
            }
        });
        if (mParams.buttonText != null) {
            btn.setText(mParams.buttonText);
        }
        LinearLayout layout = (LinearLayout) dialog().findViewById(R.id.linearLayout1);
        // One cell per reward string, in list order. A null list leaves the row empty, and the
        // arrow and touch handlers then change nothing.
        if (mParams.list != null)
            for(String reward: mParams.list) {
                layout.addView(getView(reward));
            }

        mResourceLayout = (LinearLayout) dialog().findViewById(R.id.linearLayout1);

        // Final so the arrow and touch handlers below can capture it.
        final HorizontalScrollView scroll = (HorizontalScrollView) dialog().findViewById(R.id.horizontalScrollView1);

        mArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        mArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);

        mArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionArrowLeft(scroll);
            }
        });

        mArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionArrowRight(scroll);
            }
        });

        // Saturation 0 renders the arrow grey. The left arrow starts grey because the row starts
        // at scroll position 0.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        mArrowLeft.setColorFilter(filter);

        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Cells are taken to share the first cell's width, so the content width is that
                // width times the count. For example, 4 cells of 200 in a 500-wide view count as
                // the end once scrollX is at least 300.
                if (mResourceLayout.getChildCount() > 0) {
                    if (scroll.getScrollX() == 0) {
                        mArrowLeft.setColorFilter(filter);
                        mArrowRight.setColorFilter(null);
                    } else if (scroll.getScrollX() + scroll.getWidth() >= mResourceLayout.getChildAt(0).getWidth() * mResourceLayout.getChildCount()) {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(filter);
                    } else {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(null);
                    }
                };

                // Returning false lets the scroll view still handle the touch itself; this only
                // retints the arrows from the position seen when the event arrives.
                return false;
            }
        });

        dialog().show();
    }

    /**
     * Builds one reward cell: it classifies the reward string, picks its image and wires a tap
     * handler that opens the matching info window. The type comes from the resource manager, and
     * only when that gives null or "none" is the string classified here.
     */
    private View getView(String resource) {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the caller adds it to the row.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.random_chests_pack_cell, null, false);

        Bitmap image = null;
        View.OnClickListener listener = null;
        ResourceManager resources = ServiceLocator.getProfileState().getResourceManager();
        ImageView getIcon = (ImageView) layout.findViewById(R.id.imageView3);
        String resType = resources.resourceType(resource);
        int partNumber = -1;
        if (resType == null || resType.equals("none")){
            // Stats get type "stat". "exp" is renamed to "xp", so both names load big_xp.png.
            if (isStat(resource)){
                resType = "stat";
                if (resource.equals("exp")){
                    resource = "xp";
                }
            }else if (resource.contains("_")){
                int partNumberPos = resource.lastIndexOf("_") + 1;
                try {
                    partNumber = Integer.parseInt(resource.substring(partNumberPos));
                    resType = "blueprint_part";
                } catch (Exception e) {
                    e.printStackTrace();
                    resType = "blueprint";
                }
            }else{
                resType = "blueprint";
            }
        }

        if(resType.contains("blueprint")){
            BlueprintsManager blueprintsManager = ServiceLocator.getProfileState().getBlueprintManager();
            if(resType.equals("blueprint_part")){
                // The part lookup replaces the parsed number and the string with the part's own
                // number and blueprint name, so the resId captured below holds the blueprint name.
                BlueprintPart part = blueprintsManager.getBlueprintPart(resource);
                partNumber = part.getNumber();
                resource = part.getBlueprintName();
                image = blueprintsManager.createBlueprintShopBitmap( resource, String.valueOf(partNumber), false, false);
            }else{
                image = blueprintsManager.createBlueprintShopBitmap( resource, null, false, false);
            }

        } else if(resType.equals("building")){
            // If a NullPointerException is thrown while loading, it is printed, image stays null,
            // and the cell keeps its default picture.
            try{
                image = BitmapFactory.decodeStream(BitmapHelpers.getBuildingIcon(resource));
            }catch(NullPointerException npe){
                npe.printStackTrace();
            }
        } else {
            String iconFile = null;
            // Stats use big_<name>.png; other types use the resource manager's discount icon under
            // icons/.
            if (resType.equals("stat"))
                iconFile = "big_" +  resource + ".png";
            else if (!resType.equals("blueprint"))
                iconFile   = "icons/" + resources.resourceIconDiscount(resource);
            image      = ServiceLocator.getContentService().getImage(iconFile);
        }
        if (image != null)
            getIcon.setImageBitmap(image);

        ImageView iconInfo = (ImageView) layout.findViewById(R.id.imageView2);
        // Copies for the listeners below, taken after the renaming above so the handlers see the
        // final name and part number.
        final String resId = resource;
        final int partId = partNumber;
        if (resType == null){
            listener = null;
        }else if (resType.contains("blueprint")) {
            iconInfo.setVisibility(View.VISIBLE);
            final String type = resType;
            // A whole blueprint and a single part open different blueprint views; the part view
            // also receives the part number.
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (type.equals("blueprint"))
                        BlueprintWindow.showWholeBlueprint(resId,1);
                    else if (type.equals("blueprint_part"))
                        BlueprintWindow.showBlueprintPart(resId,partId,1);
                }
            };
        } else if (resType.equals("stat")) {
            // Stats get no visible info badge and no tap handler.
            iconInfo.setVisibility(View.INVISIBLE);
        } else if (resType.equals("building")) {
            iconInfo.setVisibility(View.VISIBLE);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InfoWindow.show(resId, true, true);
                }
            };
        } else if (resType.equals("cert")) {
            iconInfo.setVisibility(View.VISIBLE);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A certificate named build_<x> opens the building info for <x>, with the
                    // six-character prefix cut off; any other certificate shows the generic
                    // resource info.
                    if (resId.startsWith("build_")) {
                        InfoWindow.show(resId.substring(6), true, true);
                    }else {
                        WindowUtils.showResourceInfo(resId);
                    }
                }
            };
        } else {
            iconInfo.setVisibility(View.VISIBLE);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WindowUtils.showResourceInfo(resId);
                }
            };
        }
        // The same handler goes on both the info badge and the main icon, so tapping either one
        // opens the info.
        if (listener != null) {
            iconInfo.setOnClickListener(listener);
            getIcon.setOnClickListener(listener);
        }
        return layout;
    }

    /**
     * Exact, case-sensitive matches only.
     */
    private boolean isStat(String res){
        return res.equals("exp") || res.equals("xp") || res.equals("money1") || res.equals("money2");
    }

    /**
     * Snaps left to a cell boundary. With 200-wide cells, scrollX 450 goes to 400 (finishing the
     * partial cell), 400 goes to 200 (one full cell), and 0 stays put. The arrows are then
     * retinted from the new position with the same end test the touch listener uses.
     */
    private void actionArrowLeft(HorizontalScrollView scroll) {
        int pos = scroll.getScrollX();
        if (mResourceLayout.getChildCount() > 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            int viewWidth = mResourceLayout.getChildAt(0).getWidth();
            int relativeX = pos%viewWidth;
            if (relativeX != 0)
                scroll.scrollTo(pos-relativeX, scroll.getScrollY());
            else if (relativeX == 0 && pos != 0 )
                scroll.scrollTo(pos - viewWidth, scroll.getScrollY());

            if (scroll.getScrollX() == 0) {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            } else if (scroll.getScrollX() + scroll.getWidth() >= viewWidth * mResourceLayout.getChildCount()) {
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            } else {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Snaps right to the next cell boundary. With 200-wide cells, scrollX 450 goes to 600, and 400
     * also goes to 600. The scroll view clamps targets beyond the content, and the arrows are then
     * retinted from where it actually landed.
     */
    private void actionArrowRight(HorizontalScrollView scroll) {
        int pos = scroll.getScrollX();
        if (mResourceLayout.getChildCount() > 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            int viewWidth = mResourceLayout.getChildAt(0).getWidth();
            int relativeX = viewWidth - pos%viewWidth;
            if (relativeX != 0)
                scroll.scrollTo(pos + relativeX, scroll.getScrollY());
            else if (relativeX == 0 && pos != 0 )
                scroll.scrollTo(pos + viewWidth, scroll.getScrollY());

            if (scroll.getScrollX() == 0) {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            } else if (scroll.getScrollX() + scroll.getWidth() >= viewWidth * mResourceLayout.getChildCount()) {
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            } else {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }
}
