/*
 * Shows the prizes won from a chest in a modal dialog. show ignores calls while a window is open
 * or pending, then posts construction through f().post. The constructor loads the opened-chest
 * image and builds one cell through createPrizeCell for each prize with a positive count. It also
 * wires the arrow buttons to scrollPrizes. createPrizeCell sorts each RewardItem into a display
 * kind (stat, blueprint, building, cert, other resource or unknown), and that kind picks the
 * cell's icon, name, count text and info action. The arrows turn grey at the ends of the list;
 * this is recomputed on each touch and after each arrow scroll. Dismissing clears the showing flag
 * and then calls the optional DismissCallback.
 */
package com.garsanex.android.island.dialogs2;

import android.app.Dialog;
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

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.dialogs.BlueprintWindow;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;

public class ChestAwardDialog
{
    /**
     * Set in show before the dialog exists and cleared only in the dismiss listener, so later show
     * calls are ignored until the current window is dismissed.
     */
    private static boolean showing = false;

    /**
     * Holds the same view as the local prize_list_layout in the constructor. scrollPrizes reads
     * the cell count and the first cell's width from it.
     */
    private LinearLayout prizeListLayout;
    private ImageView arrowLeft, arrowRight;
    private int chestLevel = 0;
    private Dialog dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);

    private enum Direction
    {
        LEFT, RIGHT
    }

    public interface DismissCallback
    {
        void onComplete();
    }

    public static void show(final ArrayList<RewardItem> prizeList, final String chestTypeName, final DismissCallback callback)
    {
        if(!showing)
        {
            showing = true;
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new ChestAwardDialog(prizeList, chestTypeName, callback);
                }
            });
        }
    }

    public ChestAwardDialog(final ArrayList<RewardItem> prizeList, final String chestTypeName, final DismissCallback callback)
    {
        dialog.setContentView(R.layout.bonus_chest_award_view);

        // The flag is cleared before the callback runs, so the callback can open a new chest award
        // window.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showing = false;
                if(callback != null)
                    callback.onComplete();
            }
        });

        Button button_close = (Button) dialog.findViewById(R.id.button_close);
        Button button_ignore = (Button) dialog.findViewById(R.id.button_ignore);

        View.OnClickListener listener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                close();
            }
        };

        // Both buttons only close the window; the callback is not told which one was pressed.
        button_close.setOnClickListener(listener);
        button_ignore.setOnClickListener(listener);

        TextView prizeText = (TextView) dialog.findViewById(R.id.prize_text);

        prizeText.setText(IslandGameController.getLocalizedStringById(R.string.prizes_you_own_text));

        ImageView chestImage = (ImageView) dialog.findViewById(R.id.chest_image);

        Bitmap chestBitmap = null;
        // The icon is scaled by screen density: a 100x80 icon at density 2 becomes 200x160.
        float scale = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
        try
        {
            // The path follows the chest type: "gold_2" loads icons/resources/gold_2_open.png. Any
            // failure leaves the layout's default chest image.
            final Bitmap tempBitmap = ServiceLocator.getAssetLoader().loadBitmap(String.format("icons/resources/%s_open.png", chestTypeName));
            chestBitmap = Bitmap.createScaledBitmap(tempBitmap, (int) (tempBitmap.getWidth() * scale), (int) (tempBitmap.getHeight() * scale), false);
            // At scale 1, createScaledBitmap can return the source bitmap itself. The source is
            // therefore recycled only when a new bitmap was made.
            if(scale != 1f)
                tempBitmap.recycle();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        if(chestBitmap != null) {
            chestImage.setImageBitmap(chestBitmap);
        }

        RelativeLayout scrollButtonsLayout = (RelativeLayout) dialog.findViewById(R.id.scroll_buttons_layout);

        // More than two prizes need the arrows. The count covers the whole list, including
        // zero-count items that the loop below skips.
        if(prizeList.size() > 2)
        {
            scrollButtonsLayout.setVisibility(View.VISIBLE);
        }else
        {
            scrollButtonsLayout.setVisibility(View.GONE);
        }

        LinearLayout prizeListLayout = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);

        for(RewardItem item : prizeList)
        {
            if(item.getCount() > 0)
                prizeListLayout.addView(createPrizeCell(item));
        }

        final HorizontalScrollView prizeScrollView = (HorizontalScrollView) dialog.findViewById(R.id.prize_scroll_view);
        this.prizeListLayout = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);

        // Two or fewer prizes are centred by changing the layout params in place. The change takes
        // effect when the dialog is first laid out.
        if(prizeList.size() <= 2)
        {
            FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) this.prizeListLayout.getLayoutParams();
            params2.gravity = Gravity.CENTER;
        }

        arrowLeft = (ImageView) dialog.findViewById(R.id.arrowLeft);
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollPrizes(prizeScrollView, Direction.LEFT);
            }
        });

        arrowRight = (ImageView) dialog.findViewById(R.id.arrowRight);
        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollPrizes(prizeScrollView, Direction.RIGHT);
            }
        });

        // Zero saturation turns an arrow grey. The left arrow starts grey because the list starts
        // scrolled to its left edge.
        final ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        final ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);

        this.arrowLeft.setColorFilter(colorMatrixFilter);

        prizeScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Uses the same end checks as scrollPrizes and assumes every cell is as wide as
                // the first. With three 200-pixel cells and a 400-pixel view, scrollX 200 gives
                // 600 >= 600, which greys the right arrow.
                if(prizeListLayout.getChildCount() > 0)
                {
                    if (prizeScrollView.getScrollX() == 0)
                    {
                        arrowLeft.setColorFilter(colorMatrixFilter);
                        arrowRight.setColorFilter(null);
                    } else if (prizeScrollView.getScrollX() + prizeScrollView.getWidth() >= prizeListLayout.getChildAt(0).getWidth() * prizeListLayout.getChildCount())
                    {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(colorMatrixFilter);
                    } else
                    {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(null);
                    }
                }
                // Returning false leaves the touch to the scroll view. The arrow state therefore
                // reflects the scroll position at the moment each touch event arrives.
                return false;
            }
        });

        // the chest level is the last "_"-separated part of the chest name
        String[] nameSpl = chestTypeName.split("_");

        // For example, gold_chest_3 gives level 3.
        int level = CommonUtils.toInt((Object) nameSpl[nameSpl.length - 1]);
        this.chestLevel = level;

        dialog.show();
    }

    /**
     * Builds one cell from random_chests_prize_cell. descrType decides how the cell is filled, and
     * typeStr ends up as the key for the icon, name and info lookups.
     */
    private View createPrizeCell(RewardItem prize)
    {
        Context context = org.cocos2d.h.c.h().b().getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout cell = (RelativeLayout) inflater.inflate(R.layout.random_chests_prize_cell, null, false);
        ImageView infoImage = (ImageView) cell.findViewById(R.id.info_image);
        ImageView bonusImage = (ImageView) cell.findViewById(R.id.bonus_image);
        TextView bonusName = (TextView) cell.findViewById(R.id.bonus_name);
        TextView bonusCount = (TextView) cell.findViewById(R.id.bonus_count);

        Bitmap bitmap = null;
        String name = null;
        String iconStr = null;

        int countNum = prize.getCount();

        String typeStr = prize.getType();
        String subtype = prize.getSubtype();

        String descrType = "unknown";

        // a real subtype wins; otherwise only xp and money prizes are shown as stats
        if(subtype == null || subtype.equals("none") || subtype.equals("exp") || subtype.equals("xp") || subtype.contains("money"))
        {
            if(isXpOrMoney(typeStr))
            {
                descrType = "stat";
                if(typeStr.equals("exp"))
                    typeStr = "xp";
            }else
            {
                typeStr = subtype;
            }
        }else
        {
            descrType = typeStr;
            typeStr = subtype;
        }

        Log.e("", typeStr + " " + descrType);

        // For a part, getCount is the part number passed to the bitmap and title lookups. The
        // number shown in the cell is then replaced by getBlueprintCount.
        if(descrType.contains("blueprint"))
        {
            BlueprintManager blueManager = ServiceLocator.getUserProfile().getBlueprintManager();
            if(descrType.equals("blueprint_part"))
            {
                countNum = prize.getCount();
                bitmap = blueManager.getBlueprintBitmap(typeStr, String.valueOf(countNum), false, false);
                name = blueManager.getPartTitle(typeStr, countNum);
            }else
            {
                bitmap = blueManager.getBlueprintBitmap(typeStr, null, false, false);
                name = blueManager.getTitle(typeStr);
            }
            countNum = prize.getBlueprintCount();
        }else if(descrType.equals("building"))
        {
            // Only a NullPointerException is caught here; if one occurs, bitmap and name stay
            // null.
            try {
                InputStream is = ResourceHelper.getBuildingImageStream(typeStr);
                bitmap = BitmapFactory.decodeStream(is);
                name = IslandGameController.getLocalizedString(typeStr);
            }catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }else if(descrType.equals("stat"))
        {
            // Stat icons follow the pattern big_<key>.png, for example big_xp.png or
            // big_money1.png.
            iconStr = "big_" + typeStr + ".png";
            name = IslandGameController.getLocalizedString(typeStr);
        }else if(descrType.equals("unknown"))
        {
            //do not show icon
        }else
        {
            // Any other descrType is treated as a resource type, whose icon and title come from
            // the ResourceManager.
            ResourceManager resManager = ServiceLocator.getUserProfile().getResourceManager();
            iconStr = "icons/" + resManager.getIconName(typeStr);
            name = resManager.getTitle(typeStr);
        }

        // Only the stat and resource branches set iconStr. Blueprint and building bitmaps are
        // already loaded, and unknown prizes get no icon.
        if(iconStr != null)
            bitmap = ServiceLocator.getAssetLoader().loadBitmap(iconStr);


        if(bitmap != null)
            bonusImage.setImageBitmap(bitmap);
        bonusName.setText(name);
        // Stats show the bare number. Every other kind appends the localized pieces word.
        if(descrType.equals("stat")) {
            bonusCount.setText(String.valueOf(countNum));
        }
        else {
            bonusCount.setText(String.format("%d %s", countNum, IslandGameController.getLocalizedStringById(R.string.soc_pcsText)));
        }

        final String bpName = typeStr;
        final String bpType = descrType;
        // Captured from getCount, so for blueprint parts this is the part number, not the
        // blueprint count shown in the cell.
        final int part = prize.getCount();


        View.OnClickListener buildingInfoListener = null;

        if(descrType != null)
        {
            if (descrType.contains("blueprint")) {
                buildingInfoListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bpType.equals("blueprint")) {
                            BlueprintWindow.show(bpName, 1);
                        } else if (bpType.equals("blueprint_part")) {
                            BlueprintWindow.show(bpName, part, 1);
                        }
                    }
                };

            } else if (descrType.equals("stat")) {
                // Stats get no info action, and the info icon is hidden while still keeping its
                // space.
                infoImage.setVisibility(View.INVISIBLE);
            } else if (descrType.equals("building")) {
                final String looked = typeStr;
                buildingInfoListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BuildingInfoWindow.show(looked, true, true);
                    }
                };
            }else if(descrType.equals("cert"))
            {
                final String looked = typeStr;
                buildingInfoListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A cert key such as build_mill opens the building window for mill,
                        // because substring(6) drops the six-character prefix. Other cert keys
                        // open the generic item info.
                        if(looked.startsWith("build_"))
                        {
                            BuildingInfoWindow.show(looked.substring(6), true, true);
                        }else
                        {
                            WindowUtils.showItemInfo(looked);
                        }
                    }
                };
            } else
            {
                // Unknown prizes also reach this branch, so they get the generic item info action
                // with typeStr as the key.
                final String looked = typeStr;
                buildingInfoListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showItemInfo(looked);
                    }
                };
            }
        }
        if(buildingInfoListener != null)
        {
            // The info icon and the prize image share the same action.
            infoImage.setOnClickListener(buildingInfoListener);
            bonusImage.setOnClickListener(buildingInfoListener);
        }
        return cell;
    }

    /**
     * Snaps the scroll to the next cell boundary in the given direction, assuming all cells have
     * equal widths. The first cell must have a nonzero width, because that width is the modulo
     * divisor.
     */
    private void scrollPrizes(HorizontalScrollView prizeScrollView, Direction direction)
    {
        if(this.prizeListLayout.getChildCount() > 0)
        {
            int directionSign = direction.equals(Direction.LEFT) ? -1 : 1;

            int childWidth = this.prizeListLayout.getChildAt(0).getWidth();
            int currScrollX = prizeScrollView.getScrollX();
            int currScrollY = prizeScrollView.getScrollY();

            // With 200-pixel cells and scrollX 350, the offset is 150. LEFT scrolls to 200; RIGHT
            // turns the offset into 50 and scrolls to 400.
            int scrollOffset = currScrollX % childWidth;

            if(direction.equals(Direction.RIGHT))
            {
                scrollOffset = childWidth - scrollOffset;
            }

            // For RIGHT the offset always lies between 1 and the cell width, so the aligned branch
            // below is reached only for LEFT. That branch steps back one whole cell, for example
            // from 400 to 200, and does nothing at 0.
            if(scrollOffset != 0)
            {
                prizeScrollView.scrollTo(currScrollX + scrollOffset * directionSign, currScrollY);
            }else if(scrollOffset == 0 && currScrollX != 0)
            {
                prizeScrollView.scrollTo(currScrollX + childWidth * directionSign, currScrollY);
            }

            final ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            final ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
            // Reads the position right after scrollTo, which HorizontalScrollView clamps to the
            // scrollable range.
            if (prizeScrollView.getScrollX() == 0)
            {
                this.arrowLeft.setColorFilter(colorMatrixFilter);
                this.arrowRight.setColorFilter(null);
            } else if (prizeScrollView.getScrollX() + prizeScrollView.getWidth() >= childWidth * this.prizeListLayout.getChildCount())
            {
                this.arrowRight.setColorFilter(colorMatrixFilter);
                this.arrowLeft.setColorFilter(null);
            } else
            {
                this.arrowLeft.setColorFilter(null);
                this.arrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Dismissing fires the dismiss listener, which resets showing and calls the callback.
     */
    public void close()
    {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    private boolean isXpOrMoney(String typeStr)
    {
        // Matches only these exact stat type names, and the comparison is case-sensitive.
        return typeStr.equals("exp") || typeStr.equals("xp") || typeStr.equals("money1") || typeStr.equals("money2");
    }

}
