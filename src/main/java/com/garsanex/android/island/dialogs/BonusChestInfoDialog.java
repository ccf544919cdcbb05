/*
 * Builds and runs a modal prize-browser dialog. It shows a row of selectable top cells, each tied
 * by position to one list of prize ids; choosing a cell fills a second row with prize cells. The
 * static entry points check a shared showing flag and defer construction into a posted Runnable.
 * The constructor inflates the layout, wires the close buttons and title, and leaves cell creation
 * to the show listener, so arrow setup, top cells and the bottom-arrow check run in that order.
 * Each prize cell classifies its id into a type that picks both its icon and its click action.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.blueprint.BlueprintEntry;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

/**
 * Instance state lives only while one dialog is open, and a new instance is made for each show;
 * the static showing flag spans all instances.
 */
public class BonusChestInfoDialog {
    /**
     * Called from onDismissed after the dialog closes, at most once per show, because the showing
     * flag is cleared right after the call.
     */
    public interface DismissCallback {
        void onClose();
    }

    private Dialog dialog;
    private LinearLayout topLinearLayout = null;
    private LinearLayout prizeListLayout = null;
    /**
     * Frame overlays of the top cells in creation order, so list position equals the cell index
     * used to hide every frame but the selected one.
     */
    private ArrayList<ImageView> frameViews = new ArrayList<ImageView>();
    /**
     * Index of the chosen top cell. It starts as selectId, where -1 means nothing is preselected,
     * and is updated on each selection.
     */
    private int selectedIndex = 0;
    /**
     * Optional subtitle keys matched by index to top cells; a null or shorter list leaves the
     * subtitle text unchanged for uncovered cells.
     */
    private ArrayList<String> subtitles;
    /**
     * One entry per top cell, each cast to a list of prize id strings when selected; cells past
     * its end do nothing when picked.
     */
    private ArrayList<Object> prizeLists;
    /**
     * Shared by all instances: set before the Runnable is posted and cleared only in onDismissed,
     * so any show call in between is dropped.
     */
    private static boolean showing = false;
    private ImageView topArrowLeft;
    private ImageView topArrowRight;

    private ImageView bottomArrowLeft;
    private ImageView bottomArrowRight;
    private TextView selectIndexText;
    private RelativeLayout bottomArrowLayout;
    private RelativeLayout topArrowLayout;
    private TextView simpleText;
    private HorizontalScrollView prizeScrollView;

    /**
     * Same as showDeferred with no award title, so the award label keeps the text it was inflated
     * with.
     */
    public static void show(final String windowTitle, final String mainImage, final ArrayList<String> topList, final ArrayList<Object> prizeList, final DismissCallback closeCallback, final String message, final ArrayList<String> subtitles, final String subtitleTitle, final int selectId) {
        showDeferred(windowTitle, mainImage, topList, prizeList, closeCallback, message, subtitles, subtitleTitle, selectId, null);
    }

    public static void showDeferred(final String windowTitle, final String mainImage, final ArrayList<String> topList,
                                    final ArrayList<Object> prizeList, final DismissCallback closeCallback, final String message,
                                    final ArrayList<String> subtitles, final String subtitleTitle, final int selectId, final String awardTitle) {
        // Returns at once while another dialog is pending or open; the flag is set here, before
        // the Runnable runs, so two calls in a row still yield one dialog.
        if (showing)
            return;

        showing = true;

        // Construction, including dialog.show(), runs inside a Runnable passed to post on
        // c.h().f(), not on the caller's stack.
        c.h().f().post(new Runnable() {
            public void run() {
                new BonusChestInfoDialog(windowTitle, mainImage, topList, prizeList, closeCallback, message, subtitles, subtitleTitle, selectId, awardTitle);
            }});
    }

    /**
     * Does all setup and shows the dialog; no caller keeps the instance, because the listeners
     * hold what they need. topList and prizeList are read later, inside the show listener.
     */
    public BonusChestInfoDialog(final String windowTitle, String mainImage, final ArrayList<String> topList, final ArrayList<Object> prizeList, final DismissCallback closeCallback, String message, final ArrayList<String> subtitles, String subtitleTitle, final int selectId, final String awardTitle) {
        Activity activity = c.h().b();
        dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.bonus_chests_info_view);


        Button closeButton = (Button)dialog.findViewById(R.id.closeButton);
        Button buttonBottomClose = (Button)dialog.findViewById(R.id.buttonBottomClose);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        buttonBottomClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView textViewTitle = (TextView)dialog.findViewById(R.id.window_title);
        textViewTitle.setText(windowTitle);

        TextView title = (TextView)dialog.findViewById(R.id.awardTextView);
        // The award label starts from its inflated text unless awardTitle is given, and gets a
        // colon only when it has none: "Prize" becomes "Prize:", while "Prize:" is kept as is.
        String newTitle = title.getText().toString();
        if(awardTitle != null)
            newTitle = awardTitle;
        if (!newTitle.contains(":")) {
            title.setText(newTitle+":");
        }
        else
            title.setText(newTitle);
        this.subtitles = subtitles;
        this.selectedIndex = selectId;

        topLinearLayout = (LinearLayout)dialog.findViewById(R.id.topLinearLayout);
        prizeListLayout = (LinearLayout)dialog.findViewById(R.id.prize_list_layout);
        this.prizeLists = prizeList;
        bottomArrowLayout = (RelativeLayout)dialog.findViewById(R.id.bottomArrowLayout);
        topArrowLayout = (RelativeLayout)dialog.findViewById(R.id.topArrowLayout);
        selectIndexText = (TextView)dialog.findViewById(R.id.selectIndexText);
        prizeScrollView = (HorizontalScrollView)dialog.findViewById(R.id.prize_scroll_view);

        simpleText = (TextView)dialog.findViewById(R.id.simpleText);

        if (subtitleTitle != null)
            selectIndexText.setText(subtitleTitle);

        // With -1, no top cell matches selectedIndex, so no prize row is built and
        // bottomArrowLayout stays hidden until a cell is tapped.
        if(this.selectedIndex == -1)
            bottomArrowLayout.setVisibility(View.INVISIBLE);

        final DismissCallback finalCloseCallback = closeCallback;

        // Both close buttons only call dismiss, so all closing work goes through this listener
        // into onDismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissed(finalCloseCallback);
            }
        });



        // Cells are built only once the dialog is showing. setupTopArrows must come first because
        // selecting a cell tints topArrowLeft. setupBottomArrows comes last because it counts the
        // top cells just added.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                setupTopArrows();
                int index = 0;
                // The cell whose index equals selectedIndex is built selected, which fills the
                // prize row at once; an out-of-range selectId selects nothing.
                for(String award_id : topList) {
                    View topView;
                    if(index == selectedIndex)
                        topView = createTopCell(award_id, index, true);
                    else
                        topView = createTopCell(award_id, index, false);
                    topLinearLayout.addView(topView);
                    index += 1;
                }
                setupBottomArrows();
            }
        });

        dialog.show();
    }

    /**
     * Wires the first arrow pair to the prize scroll view and the prize cells. The left arrow
     * starts greyed because the view begins at scroll 0.
     */
    private void setupTopArrows() {
        final HorizontalScrollView scrollView = (HorizontalScrollView)dialog.findViewById(R.id.prize_scroll_view);
        topArrowLeft = (ImageView)dialog.findViewById(R.id.arrowLeft);
        topArrowRight = (ImageView)dialog.findViewById(R.id.arrowRight);

        topArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollPrev(scrollView, topArrowLeft, topArrowRight, prizeListLayout);
            }
        });

        topArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollNext(scrollView, topArrowLeft, topArrowRight, prizeListLayout);
            }
        });

        // Saturation 0 makes a greyscale filter. A greyed arrow marks an end that cannot be
        // scrolled past, and a null filter restores normal color.
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        topArrowLeft.setColorFilter(filter);

        // Recomputes arrow tint on each touch event from the current scroll position; returning
        // false leaves the scrolling itself to the view. Content width is taken as the first
        // cell's width times the count, e.g. 8 cells of 100 in a 400 viewport: at scrollX 400, 400
        // + 400 ≥ 800, so the right arrow greys.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(prizeListLayout.getChildCount() > 0) {
                    if (scrollView.getScrollX() == 0) {
                        topArrowLeft.setColorFilter(filter);
                        topArrowRight.setColorFilter(null);
                    }
                    else if (scrollView.getScrollX() + scrollView.getWidth() >= prizeListLayout.getChildAt(0).getWidth() * prizeListLayout.getChildCount()) {
                        topArrowLeft.setColorFilter(null);
                        topArrowRight.setColorFilter(filter);
                    }
                    else {
                        topArrowLeft.setColorFilter(null);
                        topArrowRight.setColorFilter(null);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Mirrors setupTopArrows for the second pair: these arrows scroll horizontalScrollView over
     * the top cells with the same greyscale and end rules.
     */
    private void setupBottomArrows() {
        final HorizontalScrollView scrollView = (HorizontalScrollView)dialog.findViewById(R.id.horizontalScrollView);
        bottomArrowLeft = (ImageView)dialog.findViewById(R.id.bottomArrowLeft);
        bottomArrowRight = (ImageView)dialog.findViewById(R.id.bottomArrowRight);

        bottomArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollPrev(scrollView, bottomArrowLeft, bottomArrowRight, topLinearLayout);
            }
        });

        bottomArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollNext(scrollView, bottomArrowLeft, bottomArrowRight, topLinearLayout);
            }
        });

        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        bottomArrowLeft.setColorFilter(filter);

        // This runs from the show listener, right after the top cells are added; they have no
        // width until laid out, so the check waits for that layout. An empty topList counts as
        // fitting. When every top cell fits, the arrows of the first scroll row are hidden.
        if(topLinearLayout.getChildCount() == 0) {
            topArrowLayout.setVisibility(View.GONE);
        }
        else {
            topLinearLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removing itself first makes the width check run on the first layout pass
                    // only.
                    v.removeOnLayoutChangeListener(this);
                    // Example: a viewport of 500 and 4 cells of 120 gives 500 ≥ 480, so the row's
                    // arrows are hidden.
                    if(scrollView.getWidth() >= topLinearLayout.getChildAt(0).getWidth() * topLinearLayout.getChildCount()) {
                        topArrowLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(topLinearLayout.getChildCount() > 0) {
                    if (scrollView.getScrollX() == 0) {
                        bottomArrowLeft.setColorFilter(filter);
                        bottomArrowRight.setColorFilter(null);
                    }
                    else if (scrollView.getScrollX() + scrollView.getWidth() >= topLinearLayout.getChildAt(0).getWidth() * topLinearLayout.getChildCount()) {
                        bottomArrowLeft.setColorFilter(null);
                        bottomArrowRight.setColorFilter(filter);
                    }
                    else {
                        bottomArrowLeft.setColorFilter(null);
                        bottomArrowRight.setColorFilter(null);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Runs on every dismissal. d.b().a(true) and the click sound happen each time; the callback
     * and c.h().s() run only while showing is set, and clearing the flag lets the next show call
     * through.
     */
    private void onDismissed(DismissCallback closeCallback) {
        d.b().a(true);
        SoundManager.playEffect(R.raw.mouse_click);

        if (showing) {
            if (closeCallback != null)
                closeCallback.onClose();

            showing = false;
            c.h().s();
        }
    }

    /**
     * Inflates one top cell, loads the shared frame image, and registers the frame in frameViews
     * before any selection logic, so frameViews.get(index) is this cell's frame. needSelected runs
     * the same steps as a tap, at build time.
     */
    private View createTopCell(String itemName, final int index, boolean needSelected) {
        LayoutInflater vi = (LayoutInflater)c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view =(RelativeLayout) vi.inflate(R.layout.bonus_chests_top_resources_cell, null, false);
        ResourceManager manager = ServiceLocator.getUserProfile().getResourceManager();

        String iconPath = null;

        final ImageView iconView = (ImageView)view.findViewById(R.id.icon);
        final ImageView frame = (ImageView)view.findViewById(R.id.frame);

        try {
            // A failed frame load is printed and ignored; the cell still works without it.
            frame.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("award_frame.png"));
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        frameViews.add(frame);
        frame.setVisibility(View.INVISIBLE);

        if(needSelected == true) {
            SoundManager.playEffect(R.raw.mouse_click);
            // Selection replaces the prize row: it clears the old cells, scrolls back to x 0 and
            // greys the left prize arrow to match that position.
            if(prizeLists.size() > index) {
                prizeListLayout.removeAllViews();

                prizeScrollView.scrollTo(0, prizeScrollView.getScrollY());
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

                topArrowLeft.setColorFilter(filter);

                // Unchecked cast: each prizeLists entry must be an ArrayList of prize id strings.
                ArrayList<String> prizeList = (ArrayList<String>)prizeLists.get(index);
                if(subtitles != null && subtitles.size() > index)
                    selectIndexText.setText(IslandGameController.getLocalizedString(subtitles.get(index)));
                simpleText.setVisibility(View.INVISIBLE);
                frame.setVisibility(View.VISIBLE);
                selectedIndex = index;
                for(String prize : prizeList) {
                    View bottomView = createResourceCell(prize);
                    prizeListLayout.addView(bottomView);
                }
                // Fewer than 5 prize cells hides bottomArrowLayout and 5 or more shows it, e.g. 4
                // prizes hide it and 6 show it.
                if(prizeListLayout.getChildCount() < 5) {
                    bottomArrowLayout.setVisibility(View.INVISIBLE);
                }
                else
                    bottomArrowLayout.setVisibility(View.VISIBLE);
                // Hides every other frame. At build time the frames of later cells do not exist
                // yet, but they start hidden anyway.
                for(int i = 0; i < frameViews.size(); ++i) {
                    if(i != selectedIndex)
                        frameViews.get(i).setVisibility(View.INVISIBLE);
                }
            }
        }

        // A tap repeats the selection steps for this cell's index. Tapping the current cell
        // rebuilds its prize row.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                if(prizeLists.size() > index) {
                    prizeListLayout.removeAllViews();

                    prizeScrollView.scrollTo(0, prizeScrollView.getScrollY());

                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

                    topArrowLeft.setColorFilter(filter);

                    ArrayList<String> prizeList = (ArrayList<String>)prizeLists.get(index);
                    if(subtitles != null && subtitles.size() > index)
                        selectIndexText.setText(IslandGameController.getLocalizedString(subtitles.get(index)));
                    simpleText.setVisibility(View.INVISIBLE);
                    frame.setVisibility(View.VISIBLE);
                    selectedIndex = index;
                    for(String prize : prizeList) {
                        View bottomView = createResourceCell(prize);
                        prizeListLayout.addView(bottomView);
                    }
                    if(prizeListLayout.getChildCount() < 5) {
                        bottomArrowLayout.setVisibility(View.INVISIBLE);
                    }
                    else
                        bottomArrowLayout.setVisibility(View.VISIBLE);
                    for(int i = 0; i < frameViews.size(); ++i) {
                        if(i != selectedIndex)
                            frameViews.get(i).setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        try {
            // Resource ids get their icon path under icons/ from the resource manager, and ids
            // containing competition_ load competitions/<id>.png. Any other id leaves the image
            // view as inflated. Load failures are printed, not thrown.
            if (manager.isResource(itemName)) {
                iconPath = "icons/" + manager.getResourceIcon(itemName);
                iconView.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(iconPath));
            }
            else if(itemName.contains("competition_"))
                iconView.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("competitions/" + itemName + ".png"));
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    /**
     * Builds one prize cell in three steps: it resolves a type for the id, picks the icon by that
     * type, then binds a click action to both the icon and the action marker.
     */
    private View createResourceCell(String itemName) {
        LayoutInflater vi = (LayoutInflater)c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view =(RelativeLayout) vi.inflate(R.layout.bonus_chest_resource_cell, null, false);
        ResourceManager manager = ServiceLocator.getUserProfile().getResourceManager();
        ImageView resouceImage = (ImageView)view.findViewById(R.id.imageView3);

        // A type of null or "none" means the resource manager does not classify the id, so the
        // rules below derive one.
        String type = manager.getType(itemName);

        int blueprintNumber = -1;
        Bitmap image = null;

        // if resource type is none, then check, may be it is blueprint or its part
        if (type == null || type.equals("none")) {
            // exp, xp, money1 and money2 become stat. exp is renamed xp first, so both load
            // big_xp.png.
            if (isExpOrMoney(itemName)) {
                if (itemName.equals("exp")) {
                    itemName = "xp";
                    type = "stat";
                }
                else
                    type = "stat";
            }
            else {
                // Other unclassified ids count as blueprints. A numeric suffix after the last
                // underscore marks a part: "tower_3" parses 3 and becomes blueprint_part.
                // "old_tower" fails to parse and stays blueprint.
                if (itemName.contains("_")) {
                    String strNum = itemName.substring(itemName.lastIndexOf("_")+1);
                    try {
                        blueprintNumber = Integer.parseInt(strNum);
                        type = "blueprint_part";
                    }
                    catch(Exception ex) {
                        type = "blueprint";
                        ex.printStackTrace();
                    }
                }
                else
                    type = "blueprint";
            }
        }

        // creating icons
        if  (type.contains("blueprint")) {
            // Covers both blueprint and blueprint_part. For parts, parseBlueprintItem supplies the
            // name and number, replacing the ones derived above, and the number is passed as text
            // to the icon builder.
            BlueprintManager bManager = ServiceLocator.getUserProfile().getBlueprintManager();
            if (type.equals("blueprint_part")) {
                BlueprintEntry bEntry = bManager.parseBlueprintItem(itemName);
                blueprintNumber = bEntry.getNumber();
                itemName = bEntry.getBlueprintName();
                image = bManager.createBlueprintIcon(itemName, String.valueOf(blueprintNumber), false, false);
            }
            else
                image = bManager.createBlueprintIcon(itemName, null, false, false);
        }
        else if (type.equals("building")) {
            // A NullPointerException here is printed and leaves image null, so the image view
            // keeps its inflated content.
            try{
                image = BitmapFactory.decodeStream(ResourceHelper.openBuildingIcon(itemName));
            }
            catch(NullPointerException ex) {
                ex.printStackTrace();
            }
        }
        else {
            String resourcePath = null;
            // stat ids map to big_<id>.png, e.g. money1 gives big_money1.png; other types use the
            // discount icon path under icons/.
            if (type.equals("stat")) {
                resourcePath = "big_" + itemName + ".png";
            }
            else if (!type.equals("blueprint")){
                resourcePath = "icons/" + manager.getDiscountIconPath(itemName);
            }
            image = ServiceLocator.getAssetLoader().loadBitmap(resourcePath);
        }
        if(image != null)
            resouceImage.setImageBitmap(image);

        // create action (click action) and view for "action icon view"
        View.OnClickListener clickAction = null;
        ImageView actionView = (ImageView)view.findViewById(R.id.imageView2);
        // Every type but stat gets a visible action marker and a listener; stat cells hide the
        // marker and get no listener. itemName and blueprintNumber are copied into finals for the
        // listeners to capture.
        if (type != null) {
            if (type.contains("blueprint")) {
                actionView.setVisibility(View.VISIBLE);
                final String act_type = type;
                final String act_itemName = itemName;
                final int act_blueprintNumber = blueprintNumber;
                clickAction = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        // Whole blueprints open by name; parts also pass their number.
                        if (act_type.equals("blueprint")) {
                            BlueprintWindow.show(act_itemName, 1);
                        }
                        else if (act_type.equals("blueprint_part")) {
                            BlueprintWindow.show(act_itemName, act_blueprintNumber, 1);
                        }
                    }
                };
            }
            else if (type.equals("stat")) {
                actionView.setVisibility(View.INVISIBLE);
            }
            else if (type.equals("building")) {
                actionView.setVisibility(View.VISIBLE);
                final String act_itemName = itemName;
                clickAction = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        BuildingInfoWindow.show(act_itemName, true, true);
                    }
                };
            }
            else if (type.equals("cert")) {
                actionView.setVisibility(View.VISIBLE);
                final String act_itemName = itemName;
                clickAction = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        // Certificates named build_<name> open building info for <name> by cutting
                        // the 6-character prefix, e.g. build_mill gives mill; others open the
                        // generic item info.
                        if (act_itemName.startsWith("build_")) {
                            BuildingInfoWindow.show(act_itemName.substring(6), true, true);
                        } else
                            WindowUtils.showItemInfo(act_itemName);
                    }
                };
            }
            else if (type.equals("bonus_chest")) {
                actionView.setVisibility(View.VISIBLE);
                final String act_itemName = itemName;
                clickAction = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        // Builds a nested reward dialog from the localized <id>_title and
                        // <id>_desc keys, the discount icon and the id's possible_award list.
                        String lTitle = IslandGameController.getLocalizedString(act_itemName + "_title");
                        String lDescription = IslandGameController.getLocalizedString(act_itemName + "_desc");
                        String lIcon = "icons/" + ServiceLocator.getUserProfile().getResourceManager().getDiscountIconPath(act_itemName);
                        ArrayList<String> prize = (ArrayList<String>)ServiceLocator.getUserProfile().getResourceManager().getDescription(act_itemName).get("possible_award");
                        new ChestRewardDialog2(lTitle, lDescription, lIcon, prize, null, null);
                    }
                };
            }
            else {
                actionView.setVisibility(View.VISIBLE);
                final String act_itemName = itemName;
                clickAction = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        WindowUtils.showItemInfo(act_itemName);
                    }
                };
            }
        }

        // Both the icon and the marker react to taps; a stat cell has no action, so neither does
        // anything.
        if(clickAction != null) {
            actionView.setOnClickListener(clickAction);
            resouceImage.setOnClickListener(clickAction);
        }

        return view;
    }

    /**
     * Exact, case-sensitive match on four stat ids; anything else falls through to the blueprint
     * rules.
     */
    private boolean isExpOrMoney(String award_id) {
        return award_id.equals("exp") || award_id.equals("xp") || award_id.equals("money1") || award_id.equals("money2");
    }

    /**
     * Snaps back to the previous cell boundary, using the first cell's width as the step. Example
     * with cells 100 wide: scrollX 250 has remainder 50 and moves to 200; scrollX 200 has
     * remainder 0 and moves to 100; at 0 nothing moves. With no children, nothing happens.
     */
    private void scrollPrev(HorizontalScrollView scrView, ImageView topLeftView, ImageView topRightView, LinearLayout prizeLayout) {
        int scrollX = scrView.getScrollX();
        if(prizeLayout.getChildCount() > 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            int widthViewChild = prizeLayout.getChildAt(0).getWidth();
            int mod = scrollX % widthViewChild;
            if(mod != 0) {
                scrView.scrollTo(scrollX - mod, scrView.getScrollY());
            } else if(mod == 0 && scrollX != 0) {
                scrView.scrollTo(scrollX - widthViewChild, scrView.getScrollY());
            }
            // Tint is recomputed from the position read after scrollTo: at 0 the left arrow greys,
            // at the content end the right one greys, otherwise both are normal.
            if(scrView.getScrollX() == 0) {
                topLeftView.setColorFilter(filter);
                topRightView.setColorFilter(null);
            }
            else if(scrView.getScrollX() + scrView.getWidth() >= widthViewChild * prizeLayout.getChildCount()) {
                topRightView.setColorFilter(filter);
                topLeftView.setColorFilter(null);
            }
            else {
                topLeftView.setColorFilter(null);
                topRightView.setColorFilter(null);
            }
        }
    }

    /**
     * Steps forward to the next cell boundary. Example with cells 100 wide: scrollX 250 moves by
     * 50 to 300, scrollX 200 moves a full 100 to 300, and 0 moves to 100. HorizontalScrollView
     * clamps scrollTo at its content end, so repeated taps stop there and the right arrow greys.
     */
    private void scrollNext(HorizontalScrollView scrView, ImageView topLeftView, ImageView topRightView, LinearLayout prizeLayout) {
        int scrollX = scrView.getScrollX();
        if(prizeLayout.getChildCount() > 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            int widthViewChild = prizeLayout.getChildAt(0).getWidth();
            // The distance to the next boundary is the cell width minus the remainder, which
            // ranges from 1 up to the full width.
            int mod = widthViewChild - (scrollX % widthViewChild);
            if(mod != 0) {
                scrView.scrollTo(scrollX + mod, scrView.getScrollY());
            } else if(mod == 0 && scrollX != 0) {
                scrView.scrollTo(scrollX + widthViewChild, scrView.getScrollY());
            }
            if(scrView.getScrollX() == 0) {
                topLeftView.setColorFilter(filter);
                topRightView.setColorFilter(null);
            }
            else if(scrView.getScrollX() + scrView.getWidth() >= widthViewChild * prizeLayout.getChildCount()) {
                topRightView.setColorFilter(filter);
                topLeftView.setColorFilter(null);
            }
            else {
                topLeftView.setColorFilter(null);
                topRightView.setColorFilter(null);
            }
        }
    }
}
