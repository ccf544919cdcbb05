/*
 * Shows a modal dialog with two horizontal strips: a top strip of selectable items and a bottom
 * strip listing the prizes of the selected item. show() allows only one window at a time through a
 * static flag, and builds the window on the OpenGL view's UI thread. The constructor stores its
 * arguments in the static mParams and calls createDialog(); createLandScapeDialog reads them back,
 * binds the views, and builds the top cells in its show listener. Picking a top cell refills the
 * bottom strip with cells from getView. The arrow buttons step each strip by one cell width.
 * Closing the window runs the caller's listener and clears the flag.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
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
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.blueprints.BlueprintPart;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;

import org.cocos2d.nodes.CCDirector;

/**
 * Window state is split: static fields are shared by every instance, while the view references
 * below belong to the instance that built the current layout.
 */
public class BonusChestsListInfoWindow extends WindowDialog {
    /**
     * Written by the constructor just before createDialog() and read in createLandScapeDialog, so
     * a newer instance overwrites the values an older one would read.
     */
    private static Params mParams;
    /**
     * Set to true in show() before the window is posted, and cleared only in dismiss() and
     * initDialogFail(). While it is true, every further show() call returns without doing
     * anything.
     */
    private static boolean showed = false;
    private LinearLayout mTopResourceLayout = null;
    private LinearLayout mBottomResourcesLayout = null;

    /**
     * Holds the selection frame of each top cell in the order the cells were created. Because
     * onShow creates them in topList order, index i here matches topList index i and mBottomList
     * index i.
     */
    private ArrayList<ImageView> mTopViews = new ArrayList<ImageView>();

    /**
     * Optional per-index label ids, looked up with Game.getStringById when the matching top cell
     * is selected. Indexes past its size leave the label unchanged.
     */
    private ArrayList<String> mSelectedText;
    /**
     * Element i is a list of prize resource id strings for top item i; getTopView casts it to
     * ArrayList and each entry to String.
     */
    private ArrayList<Object> mBottomList;
    /**
     * Index of the highlighted top cell. A value of -1 means no cell starts selected, and
     * createLandScapeDialog then hides the bottom arrows.
     */
    private int mSelectIndex = 0;
    private ImageView mBottomArrowLeft;
    private ImageView mBottomArrowRight;
    private ImageView mTopArrowLeft;
    private ImageView mTopArrowRight;
    private RelativeLayout mBottomArrowLayout;
    private RelativeLayout mTopArrowLayout;
    private HorizontalScrollView mBottomScroll;
    private TextView mSimpleText;
    private TextView mSelectIndexText;

    /**
     * Plain holder that carries the show() arguments from the constructor into
     * createLandScapeDialog.
     */
    private class Params {
        public String title;
        public String description;
        public ArrayList<String> topList;
        public ArrayList<Object> bottomList;
        public onClickListener listener;
        public String buttonText;
        public ArrayList<String> selectedText;
        public String noSelectText;
        public int selectedIndex;
        public String awardPlateText;

        public Params(String title, String description, ArrayList<String> topResourceList, ArrayList<Object> listOfBottomResourceLists,
                      onClickListener listener, String buttonText, ArrayList<String> selectedText, String noSelectText,
                      int itemId, String awardPlateText) {
            this.title = title;
            this.description = description;
            this.topList = topResourceList;
            this.bottomList = listOfBottomResourceLists;
            this.listener = listener;
            this.buttonText = buttonText;
            this.selectedText = selectedText;
            this.noSelectText = noSelectText;
            // The itemId argument becomes the index of the top cell that is selected when the
            // window opens.
            this.selectedIndex = itemId;
            this.awardPlateText = awardPlateText;
        }
    }

    /**
     * Callback run once when the window is dismissed, whichever control closed it.
     */
    public interface onClickListener{
        public void onClick();
    }
    
    /**
     * The arguments are saved in mParams before createDialog(), because the layout code reads them
     * from there rather than from parameters.
     */
    public BonusChestsListInfoWindow(String title, String description, ArrayList<String> topList, ArrayList<Object> bottomList,
                                     onClickListener listener, String buttonText, ArrayList<String> selectedText, String noSelectText, int selectIndex, String awardPlateText){
        mParams = new Params(title, description, topList, bottomList, listener, buttonText, selectedText, noSelectText, selectIndex, awardPlateText);
        createDialog();
    }

    /**
     * Passing null for the award plate text keeps the label text defined in the layout.
     */
    public static void show(String title, String description, ArrayList<String> topList, ArrayList<Object> bottomList,
                            onClickListener listener, String buttonText, ArrayList<String> selectedText, String noSelectText, int selectIndex) {
        show(title, description, topList, bottomList, listener, buttonText, selectedText, noSelectText, selectIndex, null);
    }

    public static void show(final String title, final String description, final ArrayList<String> topList, final ArrayList<Object> bottomList,
                            final onClickListener listener, final String buttonText, final ArrayList<String> selectedText, final String noSelectText, final int selectIndex, final String awardPlateText) {
        // The flag is checked and set synchronously, so a second call made before the posted
        // Runnable runs is already rejected.
        if(showed) return;
        showed = true;
        // Construction is posted to the GL view's message queue, so the dialog is built on the UI
        // thread rather than on the caller's thread.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new BonusChestsListInfoWindow(title, description, topList, bottomList, listener, buttonText, selectedText, noSelectText, selectIndex, awardPlateText);
            }
        });
    }

    /**
     * Clears the single-window flag after a failed setup, so a later show() can try again.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        String title = mParams.title;
        String description = mParams.description;
        ArrayList<String> topList = mParams.topList;
        ArrayList bottomList = mParams.bottomList;
        onClickListener listener = mParams.listener;
        String buttonText = mParams.buttonText;
        ArrayList selectedText = mParams.selectedText;
        String noSelectText = mParams.noSelectText;
        int selectIndex = mParams.selectedIndex;
        String alwaysGiveAwardTitle = mParams.awardPlateText;

        // The returned activity is not used.
        CCDirector.sharedDirector().getActivity();
        dialog().setContentView(R.layout.bonus_chests_info_view);

        Button btnClose = (Button) dialog().findViewById(R.id.closeButton);
        Button btnBottomClose = (Button) dialog().findViewById(R.id.buttonBottomClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });
        btnBottomClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        TextView textView = (TextView) dialog().findViewById(R.id.window_title);
        textView.setText(title);

        // The label starts with the layout's own text, is replaced by awardPlateText when that is
        // non-null, and gets a colon appended only when it has none. For example, "Prize" becomes
        // "Prize:" and "Prize:" stays as it is.
        TextView awardTextView = (TextView) dialog().findViewById(R.id.awardTextView);
        String awardTag = awardTextView.getText().toString();
        if (alwaysGiveAwardTitle != null) {
            awardTag = alwaysGiveAwardTitle;
        }
        if (!awardTag.contains(":")) {
            awardTextView.setText(awardTag + ":");
        } else {
            awardTextView.setText(awardTag);
        }

        // Copied into fields because the click handlers and getTopView read the fields, not
        // mParams.
        mSelectedText = selectedText;
        mSelectIndex = selectIndex;
        mTopResourceLayout = (LinearLayout) dialog().findViewById(R.id.topLinearLayout);
        mBottomResourcesLayout = (LinearLayout) dialog().findViewById(R.id.prize_list_layout);
        mBottomList = bottomList;
        mBottomArrowLayout = (RelativeLayout) dialog().findViewById(R.id.bottomArrowLayout);
        mTopArrowLayout = (RelativeLayout) dialog().findViewById(R.id.topArrowLayout);
        mSelectIndexText = (TextView) dialog().findViewById(R.id.selectIndexText);

        mBottomScroll = (HorizontalScrollView) dialog().findViewById(R.id.prize_scroll_view);
        mSimpleText = (TextView) dialog().findViewById(R.id.simpleText);

        // The no-selection text fills the selection label until a top cell is picked and replaces
        // it.
        if(noSelectText != null) {
            mSelectIndexText.setText(noSelectText);
        }
        if (mSelectIndex == -1) {
            mBottomArrowLayout.setVisibility(View.INVISIBLE);
        }

        // Both close buttons and any other dismissal end up here, so the sound, the listener and
        // the flag reset run exactly once per window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                dismiss(listener);
            }
        });

        // The order inside this listener matters. setBottomArrow runs first because building the
        // preselected top cell tints mBottomArrowLeft, which it assigns. setTopArrow runs after
        // the loop because it checks how many top cells exist.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                setBottomArrow();

                for (int i = 0; i < topList.size(); i++) {
                    View view;
                    String settingName = topList.get(i);
                    // Only the cell at mSelectIndex is built with selection on, which fills the
                    // bottom strip at once. With -1, no cell matches.
                    if (i == mSelectIndex) {
                        view = getTopView(settingName, i, true);
                    } else {
                        view = getTopView(settingName, i, false);
                    }
                    mTopResourceLayout.addView(view);
                }
                setTopArrow();

                appear();
            }
        });

        dialog().show();
    }

    /**
     * Wires the prize-strip arrows to step the scroll by one cell. A saturation-0 color matrix
     * makes a grayscale filter, which marks an arrow that cannot move further. The left arrow
     * starts gray because the strip opens at scroll position 0.
     */
    private void setBottomArrow() {
        final HorizontalScrollView scroll = (HorizontalScrollView) dialog().findViewById(R.id.prize_scroll_view);
        mBottomArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        mBottomArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);

        mBottomArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionArrowLeft(scroll, mBottomArrowLeft, mBottomArrowRight, mBottomResourcesLayout);
            }
        });

        mBottomArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionArrowRight(scroll, mBottomArrowLeft, mBottomArrowRight, mBottomResourcesLayout);
            }
        });

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        mBottomArrowLeft.setColorFilter(filter);

        // Retints the arrows on each touch and returns false, so the scroll view still handles the
        // gesture. The end check assumes equal-width cells and takes content width as first child
        // width × child count. For example, 6 cells of 100px in a 400px view at scrollX 200 give
        // 600 ≥ 600, so the right arrow turns gray.
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With no prize cells there is no first child to measure, so nothing is retinted.
                if (mBottomResourcesLayout.getChildCount() <= 0)
                    return false;
                if (scroll.getScrollX() == 0) {
                    mBottomArrowLeft.setColorFilter(filter);
                    mBottomArrowRight.setColorFilter(null);
                } else if ((scroll.getScrollX() + scroll.getWidth()) >= mBottomResourcesLayout.getChildAt(0).getWidth() * mBottomResourcesLayout.getChildCount()) {
                    mBottomArrowLeft.setColorFilter(null);
                    mBottomArrowRight.setColorFilter(filter);
                } else {
                    mBottomArrowLeft.setColorFilter(null);
                    mBottomArrowRight.setColorFilter(null);
                }
                return false;
            }
        });
    }

    /**
     * Does the same arrow wiring for the top strip, using the layout ids as named, and also hides
     * the whole top arrow bar when every cell fits.
     */
    private void setTopArrow() {
        final HorizontalScrollView scroll = (HorizontalScrollView) dialog().findViewById(R.id.horizontalScrollView);
        mTopArrowLeft = (ImageView) dialog().findViewById(R.id.bottomArrowLeft);
        mTopArrowRight = (ImageView) dialog().findViewById(R.id.bottomArrowRight);

        mTopArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionArrowLeft(scroll, mTopArrowLeft, mTopArrowRight, mTopResourceLayout);
            }
        });

        mTopArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionArrowRight(scroll, mTopArrowLeft, mTopArrowRight, mTopResourceLayout);
            }
        });

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        mTopArrowLeft.setColorFilter(filter);

        // Hides the top arrows when all cells fit in the visible scroll width. The cells added in
        // onShow have no width until laid out, so the check waits for that layout; an empty top
        // list counts as fitting.
        if (mTopResourceLayout.getChildCount() == 0) {
            mTopArrowLayout.setVisibility(View.GONE);
        } else {
            mTopResourceLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The listener removes itself, so the fit check runs only on the first layout
                    // pass after the cells are added.
                    v.removeOnLayoutChangeListener(this);
                    // For example, 3 cells of 120px need 360px. A 400px scroll view shows them
                    // all, so the arrows are hidden; with 4 cells (480px) they stay.
                    if (scroll.getWidth() >= mTopResourceLayout.getChildAt(0).getWidth() * mTopResourceLayout.getChildCount()) {
                        mTopArrowLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Skips retinting when the top strip has no cells to measure.
                if (mTopResourceLayout.getChildCount() <= 0)
                    return false;
                if (scroll.getScrollX() == 0) {
                    mTopArrowLeft.setColorFilter(filter);
                    mTopArrowRight.setColorFilter(null);
                } else if ((scroll.getScrollX() + scroll.getWidth()) >= mTopResourceLayout.getChildAt(0).getWidth() * mTopResourceLayout.getChildCount()) {
                    mTopArrowLeft.setColorFilter(null);
                    mTopArrowRight.setColorFilter(filter);
                } else {
                    mTopArrowLeft.setColorFilter(null);
                    mTopArrowRight.setColorFilter(null);
                }
                return false;
            }
        });
    }

    /**
     * Plays the click sound, runs the caller's callback if one was given, clears the single-window
     * flag so show() works again, then calls discard().
     */
    private void dismiss(onClickListener listener){
        SoundSystem.playSound(R.raw.mouse_click);
        if(listener != null){
            listener.onClick();
        }
        showed = false;
        discard();
    }

    /**
     * Builds one top cell with a hidden selection frame. When getCountPrize is true, the selection
     * steps run right away, the same steps its click handler runs later. Its icon comes from the
     * resource manager or the competitions folder.
     */
    private View getTopView(String resourceId, final int index, boolean getCountPrize) {
        Activity ctx = CCDirector.sharedDirector().getActivity();
        Context appContext = ctx.getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Bitmap icon = null;
        final RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.bonus_chests_top_resources_cell, null , false);

        final ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();

        final ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        final ImageView frame = (ImageView) view.findViewById(R.id.frame);
        try {
            // A failed frame image load is only logged; the cell is still built without it.
            frame.setImageBitmap(ServiceLocator.getContentService().getImage("award_frame.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The frame is registered before any selection logic, so its position in mTopViews equals
        // this cell's index.
        mTopViews.add(frame);
        frame.setVisibility(View.INVISIBLE);

        if (getCountPrize) {
            SoundSystem.playSound(R.raw.mouse_click);
            // An index with no matching prize list makes the cell unselectable; it only plays the
            // sound.
            if (mBottomList.size() > index) {
                mBottomResourcesLayout.removeAllViews();
                // The bottom strip is rewound to its left edge, and the left arrow is grayed to
                // match that position.
                mBottomScroll.scrollTo(0, mBottomScroll.getScrollY());
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                mBottomArrowLeft.setColorFilter(filter);
                ArrayList resourceList = (ArrayList) mBottomList.get(index);
                if (mSelectedText != null && mSelectedText.size() > index) {
                    mSelectIndexText.setText(Game.getStringById(mSelectedText.get(index)));
                }
                mSimpleText.setVisibility(View.INVISIBLE);
                frame.setVisibility(View.VISIBLE);
                mSelectIndex = index;

                for (Object res : resourceList) {
                    View v = getView((String) res);
                    mBottomResourcesLayout.addView(v);
                }
                // Fewer than five prize cells hides the bottom arrows, and five or more shows
                // them. For example, 4 prizes hide the arrows and 7 show them.
                if (mBottomResourcesLayout.getChildCount() < 5) {
                    mBottomArrowLayout.setVisibility(View.INVISIBLE);
                } else {
                    mBottomArrowLayout.setVisibility(View.VISIBLE);
                }
                // During onShow, only frames of cells created so far are in the list. Cells built
                // after the preselected one start hidden anyway, so only the chosen frame is
                // visible.
                for (int i = 0; i < mTopViews.size(); i++) {
                    ImageView iv = mTopViews.get(i);
                    if (i != mSelectIndex) {
                        iv.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                if(mBottomList.size() > index){
                    mBottomResourcesLayout.removeAllViews();
                    mBottomScroll.scrollTo(0,mBottomScroll.getScrollY());
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    mBottomArrowLeft.setColorFilter(filter);
                    ArrayList resourceList = (ArrayList) mBottomList.get(index);
                    if(mSelectedText != null && mSelectedText.size() > index) {
                        mSelectIndexText.setText(Game.getStringById(mSelectedText.get(index)));
                    }
                    mSimpleText.setVisibility(View.INVISIBLE);
                    frame.setVisibility(View.VISIBLE);
                    // Updating mSelectIndex here keeps the frame loop below from hiding the frame
                    // that was just made visible.
                    mSelectIndex = index;

                    for(Object res : resourceList){
                        View cell = getView((String) res);
                        mBottomResourcesLayout.addView(cell);
                    }
                    if(mBottomResourcesLayout.getChildCount() < 5){
                        mBottomArrowLayout.setVisibility(View.INVISIBLE);
                    }else {
                        mBottomArrowLayout.setVisibility(View.VISIBLE);
                    }
                    for(int i = 0; i < mTopViews.size(); i++){
                        ImageView iv = mTopViews.get(i);
                        if(i != mSelectIndex) {
                            iv.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });

        try {
            // A known resource loads "icons/" plus its icon name, and an id containing
            // "competition_" loads "competitions/<id>.png". Any other id leaves the image empty,
            // and load errors are only logged.
            if(resourceManager.checkResource(resourceId)){
                String path = "icons/" + resourceManager.resourceIcon(resourceId);
                icon = ServiceLocator.getContentService().getImage(path);
                imageView.setImageBitmap(icon);
            }else if(resourceId.contains("competition_")){
                String path = "competitions/" + resourceId + ".png";
                icon = ServiceLocator.getContentService().getImage(path);
                imageView.setImageBitmap(icon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Builds one prize cell. It decides the prize type, draws a matching image, and attaches an
     * info action chosen by that type.
     */
    private View getView(String resourceId){
        Activity ctx = CCDirector.sharedDirector().getActivity();
        Context appContext = ctx.getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.bonus_chest_resource_cell, null , false);

        final ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();

        final ImageView imageView = (ImageView) view.findViewById(R.id.imageView3);
        String type = resourceManager.resourceType(resourceId);

        // When the resource manager gives no usable type, the id is classified by its shape.
        // "exp", "xp", "money1" and "money2" are stats, with "exp" renamed to "xp". An id whose
        // text after the last underscore parses as an integer is a blueprint part, so "house_3"
        // becomes a part. Anything else, such as "big_house" or "tower", is a whole blueprint.
        if(type==null || type.equals("none")){
            if(isStat(resourceId)){
                if(resourceId.equals("exp"))
                    resourceId = "xp";
                type = "stat";
            }else if(resourceId.contains("_")){
                int i = resourceId.lastIndexOf("_");
                // a numeric suffix marks a blueprint part
                try {
                    Integer.parseInt(resourceId.substring(i+1));
                    type="blueprint_part";
                } catch (Exception e) {
                    // The parse failure is the expected path for ids like "big_house"; it is
                    // logged and classified as a whole blueprint.
                    e.printStackTrace();
                    type="blueprint";
                }
            }else{
                type="blueprint";
            }
        }

        int partNumber  = -1;
        Bitmap bitmap=null;
        // A blueprint part id is resolved to its parent blueprint name and part number. The shop
        // bitmap is drawn with that number as a string, while whole blueprints pass null.
        if (type.contains("blueprint")) {
            BlueprintsManager manager = ServiceLocator.getProfileState().getBlueprintManager();
            if (type.equals("blueprint_part")) {
                BlueprintPart part = manager.getBlueprintPart(resourceId);
                partNumber = part.getNumber();
                resourceId = part.getBlueprintName();
                bitmap = manager.createBlueprintShopBitmap(resourceId, String.valueOf(partNumber), false, false);

            } else {
                bitmap = manager.createBlueprintShopBitmap(resourceId, null, false, false);
            }
        } else if (type.equals("building")){
            InputStream is = null;
            try {
                is = BitmapHelpers.getBuildingIcon(resourceId);
                bitmap = BitmapFactory.decodeStream(is);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else{
            String path = null;
            // A stat loads "big_<id>.png", so money1 gives "big_money1.png". Other types load
            // "icons/" plus the discount icon name from the resource manager.
            if(type.equals("stat")){
                path = "big_" + resourceId + ".png";
            } else if (!type.equals("blueprint")){
                path = "icons/" + resourceManager.resourceIconDiscount(resourceId);
            }
            bitmap = ServiceLocator.getContentService().getImage(path);
        }
        // The layout's default image stays when no bitmap was produced.
        if(bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

        // The info icon and its action depend on the type. The same listener goes on both the info
        // icon and the prize image, so tapping either opens the details. Stats get no listener and
        // a hidden info icon.
        final ImageView info = (ImageView) view.findViewById(R.id.imageView2);
        View.OnClickListener listener = null;
        if(type != null && type.contains("blueprint")){
            info.setVisibility(View.VISIBLE);

            // Copied into finals because the click listener captures them. resourceId by now holds
            // the parent blueprint name for a part.
            final String resId = resourceId;
            final String type_ = type;
            final int blueprintPartNumber = partNumber;

            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundSystem.playSound(R.raw.mouse_click);
                    if(type_.equals("blueprint")){
                        // A whole blueprint opens at its full view, and a part opens at the part
                        // number resolved above.
                        BlueprintWindow.showWholeBlueprint(resId, 1);
                    }else if(type_.equals("blueprint_part")){
                        BlueprintWindow.showBlueprintPart(resId, blueprintPartNumber, 1);
                    }
                }
            };
        }else if(type.equals("stat")){
            info.setVisibility(View.INVISIBLE);
        }else if(type.equals("building")){
            info.setVisibility(View.VISIBLE);
            final String resId = resourceId;
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundSystem.playSound(R.raw.mouse_click);
                    InfoWindow.show(resId, true, true);
                }
            };
        } else if (type.equals("cert")){
            info.setVisibility(View.VISIBLE);
            final String resId = resourceId;
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundSystem.playSound(R.raw.mouse_click);
                    // A certificate id starting with "build_" opens the building info for the id
                    // after those six characters, so "build_farm" opens "farm".
                    if(resId.startsWith("build_")){
                        InfoWindow.show(resId.substring(6), true, true);
                    }else{
                        WindowUtils.showResourceInfo(resId);
                    }
                }
            };
        }else if (type.equals("bonus_chest")){
            info.setVisibility(View.VISIBLE);
            final String resId = resourceId;
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundSystem.playSound(R.raw.mouse_click);
                    String title = Game.getStringById(resId + "_title");
                    String description = Game.getStringById(resId + "_desc");
                    String icon = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIconDiscount(resId);
                    ArrayList closedPrizes = (ArrayList) ServiceLocator.getProfileState().getResourceManager().getResourceInfo(resId).get("possible_award");
                    new BonusChestInfoWindow(title, description, icon, closedPrizes,null,null);
                }
            };
        }else{
            info.setVisibility(View.VISIBLE);
            final String resId = resourceId;
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundSystem.playSound(R.raw.mouse_click);
                    WindowUtils.showResourceInfo(resId);
                }
            };
        }

        if(listener != null) {
            info.setOnClickListener(listener);
            imageView.setOnClickListener(listener);
        }
        return view;
    }

    /**
     * Matches only the four stat ids handled by the fallback classification in getView.
     */
    private boolean isStat(String res){
        return res.equals("exp") || res.equals("xp") || res.equals("money1") || res.equals("money2");
    }

    /**
     * Scrolls back to the previous cell boundary. It uses the first child's width as the cell
     * width and then retints both arrows from the new position. With 100px cells, scrollX 250
     * snaps to 200 and scrollX 200 moves to 100; at 0 it does not move.
     */
    private void actionArrowLeft(HorizontalScrollView scroll, ImageView arrowLeft, ImageView arrowRight, LinearLayout layout) {
        int scrollX = scroll.getScrollX();
        if (layout.getChildCount() <= 0)
            return;
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        View v = layout.getChildAt(0);
        int width = v.getWidth();
        int delta;
        if ((delta = scrollX % width) != 0) {
            scroll.scrollTo(scrollX - delta, scroll.getScrollY());
        } else if (delta == 0 && scrollX != 0) {
            scroll.scrollTo(scrollX - width, scroll.getScrollY());
        }
        // The arrows are retinted from the position after scrollTo, not the position before it.
        if (scroll.getScrollX() == 0) {
            arrowLeft.setColorFilter(filter);
            arrowRight.setColorFilter(null);
        } else if (scroll.getScrollX() + scroll.getWidth() >= width * layout.getChildCount()) {
            arrowRight.setColorFilter(filter);
            arrowLeft.setColorFilter(null);
        } else {
            arrowLeft.setColorFilter(null);
            arrowRight.setColorFilter(null);
        }
    }

    /**
     * Scrolls forward to the next cell boundary. Here delta is width minus the remainder, so it
     * always moves at least part of a cell: with 100px cells, scrollX 250 moves to 300 and scrollX
     * 200 also moves to 300. The scroll view limits the move at its right end, and both arrows are
     * then retinted.
     */
    private void actionArrowRight(HorizontalScrollView scroll, ImageView arrowLeft, ImageView arrowRight, LinearLayout layout) {
        int scrollX = scroll.getScrollX();
        if (layout.getChildCount() <= 0)
            return;
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        View v = layout.getChildAt(0);
        int width = v.getWidth();
        int delta;
        if ((delta = width - scrollX % width) != 0) {
            int newPosition = scrollX + delta;
            scroll.scrollTo(newPosition, scroll.getScrollY());
        } else if (delta == 0 && scrollX != 0) {
            scroll.scrollTo(scrollX + width, scroll.getScrollY());
        }

        if (scroll.getScrollX() == 0) {
            arrowLeft.setColorFilter(filter);
            arrowRight.setColorFilter(null);
        } else if (scroll.getScrollX() + scroll.getWidth() >= width * layout.getChildCount()) {
            arrowRight.setColorFilter(filter);
            arrowLeft.setColorFilter(null);
        } else {
            arrowLeft.setColorFilter(null);
            arrowRight.setColorFilter(null);
        }
    }
}
