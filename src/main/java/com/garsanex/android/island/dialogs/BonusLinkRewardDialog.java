/*
 * Shows a reward window that lists the entries of a bundle's "bonus" list as horizontally scrolled
 * cells, and grants those bonuses when the window closes. show() guards with a static flag and
 * posts construction through c.h().f(). The constructor fills in the title and message, wires the
 * buttons and listeners, and calls populateAwards, which builds one cell per entry with
 * createAwardCell and wires the arrows and touch handling. The constructor then shows the dialog.
 * Every way of closing ends in dismiss, whose listener runs grantBonuses, clears the flag and
 * calls d.b().a(true) and c.h().s(), pairing with the a(false) and r() calls made in show().
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

/**
 * Each instance serves one dialog; the view fields are kept so the arrow and touch handlers can
 * reach them after populateAwards returns.
 */
public class BonusLinkRewardDialog {

    private Dialog dialog = null;
    private ArrayList<HashMap<String, Object>> bonusList;
    /**
     * Static, so it is shared by every instance: at most one of these windows is pending or open
     * at a time.
     */
    private static boolean isShowing = false;
    /**
     * Holds the award cells; the scroll math assumes every cell is as wide as the first one.
     */
    private LinearLayout awardContainer;
    private HorizontalScrollView awardScroll;
    private ImageView leftArrow;
    private ImageView rightArrow;


    /**
     * Sets isShowing before posting, so a second call made before the dialog is built is dropped,
     * not queued. The flag is cleared by the dismiss listener, or by the constructor if bonusList
     * is null and no dialog appears.
     */
    public static void show(final HashMap<String, Object> bundle) {
        if (isShowing) {
            return;
        }

        isShowing = true;
        d.b().a(false);
        c.h().r();
        c.h().f().post(new Runnable() {
            public void run() {
                new BonusLinkRewardDialog(bundle);
            }
        });
    }

    /**
     * Snaps back to the previous cell boundary. With 200px cells, scrollX 450 becomes 400, an
     * aligned 400 becomes 200, and 0 stays put. The arrows are then recolored for the new
     * position.
     */
    private void scrollLeft(HorizontalScrollView scroll) {
        int scrollPosition = scroll.getScrollX();
        if (awardContainer.getChildCount() <= 0)
            return;

        // Saturation 0 gives a grayscale filter, which marks an arrow whose end of the strip has
        // been reached.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);

        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);

        int wCell = awardContainer.getChildAt(0).getWidth();
        if (scrollPosition % wCell != 0) {
            scroll.scrollTo(scrollPosition - scrollPosition % wCell, scroll.getScrollY());
        }
        else if (scrollPosition % wCell == 0 && scrollPosition != 0) {
            scroll.scrollTo(scrollPosition - wCell, scroll.getScrollY());
        }

        // The left arrow is grayed at the start, and the right arrow once the visible span reaches
        // wCell times the cell count. Example: view width 600 and 5 cells of 200 give 1000; at
        // scrollX 400, 400+600 ≥ 1000, so the right arrow is gray.
        if (scroll.getScrollX() == 0) {
            leftArrow.setColorFilter(f);
            rightArrow.setColorFilter(null);
        }
        else if (scroll.getScrollX() + scroll.getWidth() >= wCell * awardContainer.getChildCount()) {
            rightArrow.setColorFilter(f);
            leftArrow.setColorFilter(null);
        }
        else {
            leftArrow.setColorFilter(null);
            rightArrow.setColorFilter(null);
        }
    }

    /**
     * Advances to the next cell boundary. offset = wCell − scrollX % wCell, so 450 goes to 600
     * (offset 150), an aligned 400 goes to 600 (offset is a full 200), and 0 goes to 200. The
     * arrows are then recolored by the same rule as scrollLeft.
     */
    private void scrollRight(HorizontalScrollView scroll) {
        int scrollPosition = scroll.getScrollX();
        if (awardContainer.getChildCount() <= 0)
            return;

        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);

        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);

        int wCell = awardContainer.getChildAt(0).getWidth();
        int offset = wCell - scrollPosition % wCell;
        if (offset != 0) {
            scroll.scrollTo(scrollPosition + offset, scroll.getScrollY());
        }
        else if (offset == 0 && scrollPosition != 0) {
            scroll.scrollTo(scrollPosition + wCell, scroll.getScrollY());
        }

        if (scroll.getScrollX() == 0) {
            leftArrow.setColorFilter(f);
            rightArrow.setColorFilter(null);
        }
        else if (scroll.getScrollX() + scroll.getWidth() >= wCell * awardContainer.getChildCount()) {
            rightArrow.setColorFilter(f);
            leftArrow.setColorFilter(null);
        }
        else {
            leftArrow.setColorFilter(null);
            rightArrow.setColorFilter(null);
        }
    }

    @SuppressWarnings("unchecked")
    public BonusLinkRewardDialog(HashMap<String, Object> bundle) {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.bonus_link_reward_view);

        // Everything else in the window depends on this list. Without it the dialog is never shown
        // and the state set in show() is undone.
        bonusList = (ArrayList<HashMap<String, Object>>)bundle.get("bonus");

        if (bonusList != null) {
            TextView message = (TextView) dialog.findViewById(R.id.msgTextView);
            TextView title = (TextView) dialog.findViewById(R.id.titleTextView);
            // String.valueOf turns a null value into "null", so this check keeps the layout's
            // default text when the key is present but maps to null.
            if (bundle.containsKey("message")) {
                String locStr = String.valueOf(bundle.get("message"));
                if (!locStr.equals("null"))
                    message.setText(locStr);
            }
            if (bundle.containsKey("title")) {
                String locStr = String.valueOf(bundle.get("title"));
                if (!locStr.equals("null"))
                    title.setText(locStr);
            }

            Button closeButton = (Button) dialog.findViewById(R.id.button_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            // Granting happens on dismiss rather than on a button press, so the close button, the
            // OK button and cancel all grant the same list through one path.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    grantBonuses();
                    isShowing = false;
                    d.b().a(true);
                    c.h().s();
                }
            });

            // A cancel is routed into dismiss so the grant and flag reset above still run; the
            // outer field is named explicitly because the parameter shadows it.
            dialog.setOnCancelListener((new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    BonusLinkRewardDialog.this.dialog.dismiss();
                }
            }));

            // Cells are added before dialog.show(), so the window opens with its content already
            // filled.
            populateAwards();

            dialog.show();
        }
        else {
            // Same reset as the dismiss listener but without granting, since nothing was shown.
            isShowing = false;
            d.b().a(true);
            c.h().s();
        }
    }

    private void populateAwards() {
        final RelativeLayout awardMainLayout = (RelativeLayout)dialog.findViewById(R.id.awardMainLayout);
        awardContainer = (LinearLayout)dialog.findViewById(R.id.awardLinear);
        awardScroll = (HorizontalScrollView)dialog.findViewById(R.id.awardHorizontalScroll);

        if (bonusList == null) {
            awardMainLayout.setVisibility(View.GONE);
        }
        else {
            awardMainLayout.setVisibility(View.VISIBLE);
            awardContainer.removeAllViews();
            awardScroll = (HorizontalScrollView)dialog.findViewById(R.id.awardHorizontalScroll);
            leftArrow = (ImageView)dialog.findViewById(R.id.arrowLeft);
            rightArrow = (ImageView)dialog.findViewById(R.id.arrowRight);

            // With three or fewer entries, both arrows are hidden and the loop below centers the
            // container; with four or more, the arrows stay visible.
            if (bonusList.size() <= 3) {
                leftArrow.setVisibility(View.INVISIBLE);
                rightArrow.setVisibility(View.INVISIBLE);
            }

            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);

            final ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(cm);

            // Returning false leaves the touch unconsumed so the scroll view still scrolls. The
            // arrows are recolored from the scroll position at each touch event, using the same
            // end rule as scrollLeft.
            awardScroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (awardContainer.getChildCount() <= 0)
                        return false;

                    if (awardScroll.getScrollX() == 0) {
                        leftArrow.setColorFilter(grayFilter);
                        rightArrow.setColorFilter(null);
                    }
                    else if (awardScroll.getScrollX() + awardScroll.getWidth() >= awardContainer.getChildAt(0).getWidth() * awardContainer.getChildCount()) {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(grayFilter);
                    }
                    else {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(null);
                    }

                    return false;
                }
            });

            leftArrow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    scrollLeft(awardScroll);
                }
            });

            rightArrow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    scrollRight(awardScroll);
                }
            });

            // One cell per entry, in list order; for short lists the centered layout params are
            // set again on each pass, with the same result each time.
            for (HashMap<String, Object> item : bonusList)
            {
                View child = createAwardCell(item);
                if (child != null){
                    awardContainer.addView(child);
                }
                if (bonusList.size() <= 3) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.gravity = Gravity.CENTER;
                    awardContainer.setLayoutParams(layoutParams);
                }
            }
        }

        // Both bitmaps are decoration: load failures are swallowed and the layout's own image
        // stays.
        ImageView glassImage = ((ImageView)dialog.findViewById(R.id.glassImage));
        Bitmap bitmap = null;
        try {
            float screenScale = c.h().b().getResources().getDisplayMetrics().density;
            bitmap = ServiceLocator.getAssetLoader().loadBitmap("glassAvatar.png");
        }
        catch (Exception e) {
        }
        if (bitmap != null)
            glassImage.setImageBitmap(bitmap);

        ImageView avatarImage = ((ImageView)dialog.findViewById(R.id.avatarImage));

        Bitmap avatar = null;
        try {
            avatar = ServiceLocator.getAssetLoader().loadBitmap("girlAvatar.png");
        }
        catch (Exception e) {
        }
        if (avatar != null)
            avatarImage.setImageBitmap(avatar);

    }

    /**
     * Picks the icon by the entry's "value". money1, money2 and exp use a "big_" asset; a
     * blueprint gets its bitmap from BlueprintManager for "part_number"; anything else uses the
     * item manager's icon under "icons/". Only blueprints and items get a tappable info image. The
     * count text comes from "count".
     */
    private View createAwardCell(final HashMap<String, Object> award)
    {
        LayoutInflater inflater = (LayoutInflater)c.h().b().getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout itemView = (RelativeLayout)inflater.inflate(R.layout.quest_award_cell, null, false);

        ImageView im = (ImageView)itemView.findViewById(R.id.resourceImageView);
        String path = "big_";

        // The cell reads "value", while grantBonuses reads "name" and "type" from the same entry.
        final String value = (String) award.get("value");
        boolean placeOnMap = false;
        boolean isPiece = false;

		    /* money and exp cannot be put on map in any case */
        if (value.contains("money") || value.equals("exp")) {
            if (value.equals("money1")) path += "money1.png";
            else if (value.equals("money2")) path += "money2.png";
            else if (value.equals("exp")) path += "xp.png";
        }
        else if (ServiceLocator.getUserProfile().getBlueprintManager().isBlueprint(value)) {
            im.setImageBitmap(ServiceLocator.getUserProfile().getBlueprintManager().getBlueprintBitmap(value,String.valueOf(CommonUtils.toInt(award.get("part_number"))),false, false));
            isPiece = true;
            placeOnMap = true;
        }
        else {
            placeOnMap = true;
            path = "icons/" + ServiceLocator.getUserProfile().getItemManager().getIconName(value);
        }

        // Blueprint bitmaps are already set above; other paths are decoded from resources, and a
        // decode failure is logged and leaves the image empty.
        if (!isPiece)
            try {
                im.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openResource(path)));
            } catch (Exception e) {
                e.printStackTrace();
            }

        ImageView awardImage = (ImageView)itemView.findViewById(R.id.awardImageView);
        if (placeOnMap)
        {
            awardImage.setClickable(true);
            awardImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A blueprint opens BlueprintWindow, with the part number when one is present.
                    // A building whose id starts with "build_" opens BuildingInfoWindow with that
                    // six-character prefix stripped, e.g. "build_hut" becomes "hut". Everything
                    // else opens showItemInfo.
                    if (ServiceLocator.getUserProfile().getBlueprintManager().isBlueprint(value)){
                        if (!award.containsKey("part_number"))
                            BlueprintWindow.show(value,CommonUtils.toInt(award.get("count")));
                        else
                            BlueprintWindow.show(value,CommonUtils.toInt(award.get("part_number")),CommonUtils.toInt(award.get("count")));
                    }
                    else
                    {
                        if (ServiceLocator.getUserProfile().getItemManager().isBuilding(value))
                            if (value.startsWith("build_"))
                                BuildingInfoWindow.show(value.substring(6),true,true);
                            else
                                WindowUtils.showItemInfo(value);
                        else
                            WindowUtils.showItemInfo(value);
                    }
                }
            });
        }
        else
        {
            awardImage.setVisibility(View.INVISIBLE);
        }

        TextView countTextView = (TextView) itemView.findViewById(R.id.countTextView);
        // "count" must be present; its toString is shown unchanged.
        countTextView.setText(award.get("count").toString());

        return itemView;
    }

    /**
     * Counts the entries not named exp or xp, picks the target building from the tick, and centers
     * the map on it only if at least one such entry exists. It then places every entry, xp
     * included, as a tile at that building's position.
     */
    private void grantBonuses()
    {
        IslandMap scene = ServiceLocator.getGameController().getPlayerStats();
        Building place = null;
        int nonXpNum = 0;
        int i,j;

        for (i=0;i<bonusList.size();i++)
        {
            String itemName = String.valueOf(bonusList.get(i).get("name"));
            if (!itemName.equals("exp") && !itemName.equals("xp"))
                nonXpNum++;
        }

        // For any tick other than 0 or 1, place stays null, and no bonus is placed.
        switch (ServiceLocator.getGameController().getTick()) {
            case 0:
                place = (Building)scene.getObjects().findObject("admin");
                break;
            case 1:
                place = (Building)scene.getObjects().findObject("admin2");
                break;
        }

        if (nonXpNum > 0 && place != null)
            IslandScene.getInstance().getMapLayer().centerOn(place);

        // Without a target building nothing is granted, not even experience.
        if (place == null)
            return;

        for (j=0;j<bonusList.size();j++)
        {
            HashMap<String,Object> bonus = bonusList.get(j);
            String itemName = String.valueOf(bonus.get("name"));
            String itemType = String.valueOf(bonus.get("type"));
            int itemCount = CommonUtils.toInt(bonus.get("count"));
            String realType = "";

            // For type "stat", the name is passed as the type. Example: {type "stat", name "exp",
            // count 50} gives placeTile(50, "exp", "exp", pos), while {type "item", name "x"}
            // keeps "item" as the type.
            if (itemType.equals("stat"))
                realType = itemName;
            else
                realType = itemType;

            ServiceLocator.getMapController().placeTile(itemCount,realType,itemName,place.getPosition());
        }
    }
}
