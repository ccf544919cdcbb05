/*
 * Shows a one-at-a-time event stage dialog with a title, HTML text, an icon, one action button, a
 * close button and a horizontally scrolling row of prize items. The static show guards against a
 * second dialog, then posts construction of a new instance; the constructor inflates the layout,
 * wires the buttons and the dismiss handler, adds one row per prize and then sets up the scroll
 * arrows. When the dialog was opened as claimed, dismissing it credits every prize to the user
 * profile by type. The arrow buttons step the prize row one item width at a time and grey out
 * whichever end has been reached.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.Html;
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
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class CrossEventDialog
{
    /**
     * Created when the instance is constructed, so it already exists when the constructor body
     * sets its content view; each instance owns exactly one dialog.
     */
    Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

    // Prevents a second dialog from being opened while one is on screen
    private static boolean isDialogShowing = false;

    /**
     * Set by the constructor and read later by setupArrows and scrollPrizeList for scroll
     * position, width and child count.
     */
    private HorizontalScrollView prizeScrollView;
    private LinearLayout prizeListLayout;

    /**
     * Assigned in setupArrows, so scrollPrizeList and the touch listener can only run after
     * setupArrows has completed.
     */
    private ImageView leftArrow;
    private ImageView rightArrow;

    /**
     * The flag is set synchronously, before the runnable is posted, so a second call that arrives
     * before the dialog is actually built is already refused; only the dismiss listener clears it
     * again.
     */
    public static void show
            (
                    final String title,
                    final String text,
                    final String button,
                    final View.OnClickListener listener,
                    final Bitmap icon,
                    final int stage,
                    final ArrayList<HashMap<String, Object>> prizes,
                    final boolean isClaimed,
                    final boolean isWithFlags,
                    final boolean isCloseMode
            )
    {
        if(!isDialogShowing){
            isDialogShowing = true;
            c.h().f().post(new Runnable()
            {
                public void run()
                {
                    new CrossEventDialog(title, text, button, listener, icon, stage, prizes, isClaimed, isWithFlags, isCloseMode);
                }
            });
        }
    }

    /**
     * Steps run in a fixed order: layout first, then texts, dismiss handler and buttons, then the
     * prize rows, and only after those setupArrows, because it counts the rows, and finally show.
     */
    public CrossEventDialog(final String title, String text, String button, final View.OnClickListener listener, Bitmap icon, int stage, final ArrayList<HashMap<String, Object>> prizes, final boolean isClaimed, boolean isWithFlags, final boolean isCloseMode) {
        dialog.setContentView(R.layout.cross_event_stage_view);

        ImageView flag1 = (ImageView) dialog.findViewById(R.id.flag1Image);
        ImageView flag2 = (ImageView) dialog.findViewById(R.id.flag2Image);
        // Both flag images follow isWithFlags together; there is no way to show just one.
        if(!isWithFlags){
            flag1.setVisibility(View.GONE);
            flag2.setVisibility(View.GONE);
        } else {
            flag1.setVisibility(View.VISIBLE);
            flag2.setVisibility(View.VISIBLE);
        }

        TextView titleText = (TextView) dialog.findViewById(R.id.title);
        titleText.setText(title);
        TextView buttonText = (TextView) dialog.findViewById(R.id.textView6);
        buttonText.setText(button);
        ImageView itemImage = (ImageView) dialog.findViewById(R.id.item_image);
        itemImage.setImageBitmap(icon);

        prizeScrollView = (HorizontalScrollView) dialog.findViewById(R.id.prize_scroll_view);
        prizeListLayout = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);

        // Fires on every way the dialog closes (action button, close button or cancel), so a
        // claimed dialog grants its prizes exactly once, when it goes away.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                if(isClaimed){
                    for (HashMap<String, Object> itemObject : prizes)
                    {
                        UserProfile userProfile = ServiceLocator.getUserProfile();
                        int count = CommonUtils.toInt(itemObject.get("count"));
                        String type = String.valueOf(itemObject.get("type"));
                        String id = String.valueOf(itemObject.get("id"));

                        // Stays 0 for every type except blueprint_part, whose id carries the
                        // stage.
                        int stage = 0;

                        // Blueprint part ids end with the part number after the last underscore
                        if (type.equals("blueprint_part")) {
                            // Example: id "ship_hull_3" gives stage 3 and id "ship_hull"; the
                            // inner underscores are put back, and only the trailing segment is
                            // removed.
                            String[] parts = id.split("_");
                            stage = CommonUtils.toInt((Object) parts[parts.length - 1]);
                            id = "";
                            for (int iterator = 0; iterator < parts.length - 1; iterator++) {
                                id += parts[iterator];
                                if (iterator < parts.length - 2) {
                                    id += "_";
                                }
                            }
                        }

                        // Stat ids other than money1, money2, exp and xp fall through without
                        // effect.
                        if (type.equals("stat"))
                        {
                            if (id.equals("money1"))
                                ServiceLocator.getUserProfile().addMoney1(count);
                            else if (id.equals("money2"))
                                ServiceLocator.getUserProfile().addMoney2(count);
                            else if (id.equals("exp") || id.equals("xp"))
                                ServiceLocator.getUserProfile().addExperience(count);
                        } else if (type.equals("resource") ||
                                type.equals("chest_bonus") ||
                                type.equals("boss_chest_bonus") ||
                                type.equals("bonus_chest") ||
                                type.equals("box_in_box")) {
                            userProfile.getResourceManager().addResource(id, count);
                        } else if(type.equals("cert")){
                            userProfile.getResourceManager().addCertificate(id, count);
                        } else if(type.equals("rand_scroll")){
                            userProfile.getResourceManager().addResource(id, count);
                        } else if(type.equals("blueprint_part") || type.equals("rand_blueprint_part")){
                            // rand_blueprint_part ids are not split above, so they arrive here
                            // with stage 0.
                            userProfile.getBlueprintManager().addBlueprintPart(id, stage, count);
                        } else if(type.equals("blueprint")){
                            userProfile.getBlueprintManager().addBlueprint(id, count);
                        } else if(type.equals("energy")){
                            userProfile.addEnergy(count);
                        } else
                            if(type.equals("recipe")) {
                                userProfile.getResourceManager().addRecipe(id, count);
                        }
                    }
                }
                // Clearing the flag lets the next show call open a new dialog.
                if(isDialogShowing){
                    isDialogShowing = false;
                }
            }
        });

        // Runs the caller's listener before dismissing, so the listener acts while the dialog is
        // still open, and the prize grant in onDismiss happens after it.
        final Button firstButton = (Button) dialog.findViewById(R.id.but_first);
        firstButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(listener != null){
                    listener.onClick(view);
                }
                dialog.dismiss();
            }
        });

        // Back or outside cancel is routed through the action button, so the caller's listener
        // runs just as it would for a tap.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                firstButton.performClick();
            }
        });

        TextView prizeList = (TextView) dialog.findViewById(R.id.prize_text);
        // Stage 0 makes the button green; stage 1 makes it red, appends the localized accomplished
        // line and shows the check mark; any other value keeps the layout defaults.
        if(stage == 0){
            firstButton.setBackgroundResource(R.drawable.trader_button_green_size);
        } else if(stage == 1){
            firstButton.setBackgroundResource(R.drawable.button_red_new);
            text += "<br>" + IslandGameController.getLocalizedString("mission_acomplished_cursive_text");

            ImageView checkStage = (ImageView) dialog.findViewById(R.id.checkStage);
            checkStage.setVisibility(View.VISIBLE);
        }

        // The text is parsed as HTML, which is why the appended "<br>" above becomes a line break.
        prizeList.setText(Html.fromHtml(text));

        Button close = (Button) dialog.findViewById(R.id.but_close);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SoundManager.playSound(R.raw.mouse_click);
                // The caller's listener runs on close only in close mode; the dialog is dismissed
                // either way.
                if(isCloseMode){
                    if(listener != null){
                        listener.onClick(view);
                    }
                }
                dialog.dismiss();
            }
        });

        // Same view as prizeListLayout, looked up again by the same id.
        LinearLayout list = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);

        if(prizes != null){
            for (HashMap<String, Object> map : prizes){
                list.addView(createPrizeItem(map));
            }
        }

        // Must follow the row creation, because setupArrows hides the arrows based on the number
        // of rows.
        setupArrows();
        dialog.show();
    }

    /**
     * Builds one prize row from a map with "type", "id" and "count": the type chooses where the
     * icon and name come from, the count label format, and what tapping the icon opens.
     */
    public View createPrizeItem(HashMap<String, Object> param){

        LayoutInflater inflater = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout contentView = (RelativeLayout) inflater.inflate(R.layout.cross_event_resource_item, null, false);

        ImageView infoImage = (ImageView) contentView.findViewById(R.id.info_image);
        ImageView bonusImage = (ImageView) contentView.findViewById(R.id.bonus_image);

        TextView bonusName = (TextView) contentView.findViewById(R.id.bonus_name);
        TextView bonusCount = (TextView) contentView.findViewById(R.id.bonus_count);

        Bitmap image = null;
        int count = 0;
        int stage = 0;
        String name = null;

        count = CommonUtils.toInt(param.get("count"));
        final String type = String.valueOf(param.get("type"));
        String id = String.valueOf(param.get("id"));

        // Blueprint part ids end with the part number after the last underscore
        if (type.equals("blueprint_part")) {
            String[] parts = id.split("_");
            stage = CommonUtils.toInt((Object) parts[parts.length - 1]);
            id = "";
            for (int iterator = 0; iterator < parts.length - 1; iterator++) {
                id += parts[iterator];
                if (iterator < parts.length - 2) {
                    id += "_";
                }
            }
        }

        // Matches blueprint, blueprint_part and rand_blueprint_part; only blueprint_part passes a
        // stage, and the others are treated as a whole blueprint.
        if(type.contains("blueprint")){
            BlueprintManager blueprintManager = ServiceLocator.getUserProfile().getBlueprintManager();

            if(type.equals("blueprint_part")){
                image = blueprintManager.createBlueprintIcon(id, String.valueOf(stage), false, false);
                name = blueprintManager.getBlueprintDescription(id, stage);
            } else {
                image = blueprintManager.createBlueprintIcon(id, null, false, false);
                name = blueprintManager.getBlueprintTitle(id);
            }

            count = CommonUtils.toInt(param.get("count"));
        } else if (type.equals("building")) {
            // If the building icon lookup throws NullPointerException, image and name stay null,
            // so the row has no new icon and an empty name.
            try
            {
                image = BitmapFactory.decodeStream(ResourceHelper.openBuildingIcon(id));
                name = IslandGameController.getLocalizedString(id);
            } catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        } else {
            String icon = null;

            // Stat icons come from the id, e.g. "money1" becomes "big_money1.png"; type "unknown"
            // gets neither icon nor name.
            if(type.equals("stat")){
                icon = "big_" + id + ".png";
                name = IslandGameController.getLocalizedString(id);
            } else if(!type.equals("unknown")){
                ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
                icon = "icons/" + resourceManager.getDiscountIconPath(id);
                name = resourceManager.getResourceTitle(id);
            }

            if(icon != null) {
                image = ServiceLocator.getAssetLoader().loadBitmap(icon);
            }
        }

        if (image != null)
        {
            bonusImage.setImageBitmap(image);
        }

        bonusName.setText(name);

        // Stats show only the number, e.g. "50"; every other type adds the localized pieces suffix
        // through "%d %s".
        if(type.equals("stat")){
            bonusCount.setText(String.valueOf(count));
        } else {
            bonusCount.setText(String.format("%d %s", count, IslandGameController.getLocalizedStringById(R.string.soc_pcsText)));
        }

        View.OnClickListener listener = null;
        if(type != null){
            // The blueprint listener also covers rand_blueprint_part, but for that type its
            // onClick matches neither branch and opens nothing.
            if(type.contains("blueprint")){
                final String itemId = id;
                final int itemStage = stage;
                listener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (type.equals("blueprint")) {
                            BlueprintWindow.show(itemId, 1);
                        } else if (type.equals("blueprint_part")) {
                            BlueprintWindow.show(itemId, itemStage, 1);
                        }
                    }
                };
            } else if(type.equals("stat")){
                // Stats get no info action, so the info icon is hidden and the listener stays
                // null.
                infoImage.setVisibility(View.INVISIBLE);
            } else if(type.equals("building")){
                final String itemId = id;
                listener = new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                        BuildingInfoWindow.show(itemId, true, true);
                    }
                };
            } else if(type.equals("cert")){
                final String itemId = id;
                listener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // A certificate for a building opens that building's info, e.g.
                        // "build_farm" opens "farm"; other certificates open generic item info.
                        if (itemId.startsWith("build_")) {
                            BuildingInfoWindow.show(itemId.substring("build_".length()), true, true);
                        } else  {
                            WindowUtils.showItemInfo(itemId);
                        }

                    }
                };

            } else {
                final String itemId = id;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WindowUtils.showItemInfo(itemId);
                    }
                };
            }
        }

        // The info icon and the prize image share one listener, so a tap on either one opens the
        // same window.
        if(listener != null){
            infoImage.setOnClickListener(listener);
            bonusImage.setOnClickListener(listener);
        }

        return contentView;
    }

    /**
     * Wires the arrow taps to step scrolling and keeps the arrow tints in line with the scroll
     * position when the user drags the row.
     */
    public void setupArrows() {
        leftArrow = (ImageView) dialog.findViewById(R.id.arrowLeft);

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollPrizeList(prizeScrollView, ScrollDirection.LEFT);
            }
        });

        rightArrow = (ImageView) dialog.findViewById(R.id.arrowRight);

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollPrizeList(prizeScrollView, ScrollDirection.RIGHT);
            }
        });

        // Saturation 0 builds a grey filter; the left arrow starts grey because the row starts at
        // scroll position 0.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        final ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(matrix);

        leftArrow.setColorFilter(grayFilter);

        // With fewer than 3 prizes both arrows are hidden, but their listeners stay attached.
        if(prizeListLayout.getChildCount() < 3){
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        }

        prizeScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (prizeListLayout.getChildCount() > 0) {
                    if (prizeScrollView.getScrollX() == 0) {
                        leftArrow.setColorFilter(grayFilter);
                        rightArrow.setColorFilter(null);
                    } else if (prizeScrollView.getScrollX() + prizeScrollView.getWidth() >= prizeListLayout.getChildAt(0).getWidth() * prizeListLayout.getChildCount()) {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(grayFilter);
                    } else {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(null);
                    }
                }
                // Returning false leaves the touch to the scroll view, so dragging still works;
                // the tints reflect the position at each touch event.
                return false;
            }
        });
    }

    private enum ScrollDirection {
        LEFT,
        RIGHT
    }

    /**
     * Scrolls the row so that its edge lands on an item boundary, then greys the arrow of
     * whichever end the row has reached.
     */
    private void scrollPrizeList(HorizontalScrollView scrollView, ScrollDirection direction) {
        int x = 0;
        int dir = 0;

        if (prizeListLayout.getChildCount() > 0) {
            if (direction.equals(ScrollDirection.LEFT)) {
                dir = -1;
            } else {
                dir = 1;
            }

            x = prizeListLayout.getChildAt(0).getWidth();
            int currentX = scrollView.getScrollX();
            int currentY = scrollView.getScrollY();

            // Example with item width 200: at 250, left gives offset 50 and scrolls to 200; right
            // gives 150 and scrolls to 400.
            int offset = currentX % x;

            if (direction.equals(ScrollDirection.RIGHT)) {
                offset = x - offset;
            }

            // When already on a boundary, a full item step is taken, e.g. 400 goes to 200 (left)
            // or 600 (right); left at 0 does not move.
            if (offset != 0) {
                scrollView.scrollTo(currentX + dir * offset, currentY);
            } else if (offset == 0 && currentX != 0) {
                scrollView.scrollTo(currentX + dir * x, currentY);
            }

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            final ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(matrix);

            // Checked after scrollTo, so the tints follow the position reached by this step.
            if (scrollView.getScrollX() == 0) {
                leftArrow.setColorFilter(grayFilter);
                rightArrow.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= x * prizeListLayout.getChildCount()) {
                rightArrow.setColorFilter(grayFilter);
                leftArrow.setColorFilter(null);
            } else {
                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }
        }
    }
}
