/*
 * Shows a modal popup describing one reward, filled from a caller's map of title, description,
 * header text, chest icon and a list of prize maps. Each prize map becomes a cell from
 * createPrizeView, and the cells are added to a horizontal scroller. The static show gate lets
 * only one popup be pending at a time, and the dismiss listener clears it again. setupArrows wires
 * left and right arrows to scrollBy, which snaps the scroller by one cell width. Both scrollBy and
 * a touch listener grey out the arrow pointing toward an end already reached. The constructor must
 * add the cells before calling setupArrows, which counts them.
 */
package com.garsanex.android.island.ac.pvp;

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
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.dialogs.BlueprintWindow;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;

public class RewardInfoDialog {
    /**
     * Static, so it is shared by every instance. show sets it before the constructor runs, and the
     * dismiss listener sets it back to false.
     */
    private static boolean isShowing = false;
    private HorizontalScrollView prizeScrollView;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private LinearLayout prizeList;
    private Dialog dialog;

    private enum ScrollDirection {LEFT, RIGHT}

    /**
     * Builds the popup and shows it at once. The keys title, desc, topIconText and icon are
     * optional, and each is applied only when present. Values pass through String.valueOf, so a
     * non-string value shows its string form.
     */
    public RewardInfoDialog(HashMap<String, Object> rewardItem) {
        Activity activity = c.h().b();
        dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.server_reward_info_view);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView desc = (TextView) dialog.findViewById(R.id.prize_text);
        Button but_first = (Button) dialog.findViewById(R.id.but_first);
        Button but_close = (Button) dialog.findViewById(R.id.but_close);
        ImageView event_image = (ImageView) dialog.findViewById(R.id.item_image);
        TextView topIconText = (TextView) dialog.findViewById(R.id.topIconText);

        if (rewardItem.containsKey("title"))
            title.setText(String.valueOf(rewardItem.get("title")));

        if (rewardItem.containsKey("desc"))
            desc.setText(String.valueOf(rewardItem.get("desc")));

        TextView textView6 = (TextView) dialog.findViewById(R.id.textView6);
        textView6.setText(IslandGameController.getLocalizedStringById(R.string.buttonCloseText));
        if (rewardItem.containsKey("topIconText")) {
            topIconText.setText(String.valueOf(rewardItem.get("topIconText")));
        }
        if (rewardItem.containsKey("icon")) {
            String icon_name = String.valueOf(rewardItem.get("icon"));
            try {
                // The icon name is appended to a fixed folder, so "gold.png" loads
                // "icons/chests/gold.png". Any exception is printed, and the image view keeps
                // whatever the layout inflated.
                Bitmap res = ServiceLocator.getAssetLoader().loadBitmap("icons/chests/" + icon_name);
                event_image.setImageBitmap(res);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        prizeScrollView = (HorizontalScrollView) dialog.findViewById(R.id.prize_scroll_view);
        prizeList = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);

        if (rewardItem.containsKey("rewards")) {
            // Unchecked cast: "rewards" must hold a list of maps. A null list adds no cells.
            // prizes_layout on the next line is the same view as the prizeList field.
            ArrayList<HashMap<String, Object>> rewards = (ArrayList<HashMap<String, Object>>) rewardItem.get("rewards");
            LinearLayout prizes_layout = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);
            if (rewards != null) {
                for (HashMap<String, Object> b : rewards) {
                    prizes_layout.addView(createPrizeView(b));
                }
            }
        }

        but_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        but_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Runs for both buttons and for any other way the dialog closes. It clears the gate so the
        // next show call can open a new popup.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                SoundManager.playEffect(R.raw.mouse_click);
                isShowing = false;
                dialog.dismiss();
            }
        });

        // Must come after the cells are added, because setupArrows hides both arrows when there
        // are fewer than three cells.
        setupArrows();

        dialog.show();
    }

    /**
     * The flag is set synchronously, so repeated calls made before the posted Runnable runs are
     * ignored. Construction is deferred by posting to c.h().f() rather than done on the calling
     * thread.
     */
    public static void show(final HashMap<String, Object> item) {
        if (!isShowing) {
            isShowing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new RewardInfoDialog(item);
                }
            });
        }
    }

    /**
     * Builds one unattached prize cell from the item's "count", "type" and "id". The type decides
     * the icon, the label and what a tap opens.
     */
    public View createPrizeView(HashMap<String, Object> item) {
        LayoutInflater inflater = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout element = (RelativeLayout) inflater.inflate(R.layout.cross_event_resource_item, null, false);
        ImageView infoImage = (ImageView) element.findViewById(R.id.info_image);
        ImageView resIcon = (ImageView) element.findViewById(R.id.bonus_image);
        TextView desc = (TextView) element.findViewById(R.id.bonus_name);
        TextView count = (TextView) element.findViewById(R.id.bonus_count);

        int bonusCount = CommonUtils.toInt(item.get("count"));
        final String type = String.valueOf(item.get("type"));
        final String id = String.valueOf(item.get("id"));

        String descStr = null;
        String pic = null;
        String cert = id;
        int blueprintIndex = 0;
        if (type.equals("blueprint_part")) {
            // the last "_"-separated part is the blueprint part index, the rest is the blueprint id
            String[] blueprintSplit = id.split("_");
            // Example: id "ship_big_3" gives blueprintIndex 3 and, from the loop below, cert
            // "ship_big". Underscores are re-inserted between parts but not after the last kept
            // part.
            blueprintIndex = CommonUtils.toInt(blueprintSplit[blueprintSplit.length - 1]);
            cert = "";
            for (int i = 0; i < blueprintSplit.length - 1; i++) {
                cert += blueprintSplit[i];
                if (i < blueprintSplit.length - 2) {
                    cert += "_";
                }
            }
        }

        Bitmap itemBitmap = null;
        // contains matches both "blueprint" and "blueprint_part". A whole blueprint uses the full
        // id, a null part index and the blueprint title. A part uses the split id, its index and
        // the part description. For either, the bitmap is produced here, so pic stays null.
        if (type.contains("blueprint")) {
            BlueprintManager blueprintManager = ServiceLocator.getUserProfile().getBlueprintManager();
            if (type.equals("blueprint_part")) {
                itemBitmap = blueprintManager.createBlueprintIcon(cert, String.valueOf(blueprintIndex), false, false);
                descStr = blueprintManager.getBlueprintDescription(cert, blueprintIndex);
            } else {
                itemBitmap = blueprintManager.createBlueprintIcon(cert, null, false, false);
                descStr = blueprintManager.getBlueprintTitle(cert);
            }
            bonusCount = CommonUtils.toInt(item.get("count"));
        } else if (type.equals("building")) {
            try {
                // A NullPointerException while opening or decoding the building icon is printed.
                // itemBitmap, and possibly descStr, then stay null, and the cell keeps its
                // inflated image.
                itemBitmap = BitmapFactory.decodeStream(ResourceHelper.openBuildingIcon(cert));
                descStr = IslandGameController.getLocalizedString(cert);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else if (type.equals("stat")) {
            // Example: cert "xp" gives "big_xp.png". Loading is left to the shared pic step below.
            pic = "big_" + cert + ".png";
            descStr = IslandGameController.getLocalizedString(cert);
        } else {
            // Type "unknown" leaves both pic and descStr null, so the cell gets no label and keeps
            // its inflated icon. Every other unlisted type is treated as a resource, whose icon
            // file and name come from the resource manager.
            if (!type.equals("unknown")) {
                ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
                pic = "icons/" + resourceManager.getIconFileName(cert);
                descStr = resourceManager.getLocalizedName(cert);
            }
        }

        // One load step serves both stat and resource types, which set only a path.
        if (pic != null) {
            itemBitmap = ServiceLocator.getAssetLoader().loadBitmap(pic);
        }

        if (itemBitmap != null) {
            resIcon.setImageBitmap(itemBitmap);
        }

        desc.setText(descStr);
        // Stat counts show the bare number. Every other type appends the localized pieces suffix,
        // so 5 becomes "5 " followed by that text.
        if (type.equals("stat")) {
            count.setText(String.valueOf(bonusCount));
        } else {
            String bonusCountStr = String.format("%d %s", bonusCount, IslandGameController.getLocalizedStringById(R.string.soc_pcsText));
            count.setText(bonusCountStr);
        }

        // The same listener goes on both the info image and the icon. Stat cells get no listener
        // and hide their info image instead.
        View.OnClickListener listener = null;
        if (type != null) {
            if (type.contains("blueprint")) {
                // Final copies are needed so the anonymous listener can capture them.
                final String itemId = cert;
                final int itemBlueprintIndex = blueprintIndex;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        // Other types that merely contain "blueprint" get a listener that only
                        // plays the click.
                        if (type.equals("blueprint")) {
                            BlueprintWindow.show(itemId, 1);
                        } else if (type.equals("blueprint_part")) {
                            BlueprintWindow.show(itemId, itemBlueprintIndex, 1);
                        }
                    }
                };
            } else if (type.equals("stat")) {
                infoImage.setVisibility(View.INVISIBLE);
            } else if (type.equals("building")) {
                final String itemId = cert;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        BuildingInfoWindow.show(itemId, true, true);
                    }
                };
            } else if (type.equals("cert")) {
                final String itemId = cert;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        // A "build_" prefix is six characters, so "build_mill" opens building info
                        // for "mill". Other cert ids open generic item info.
                        if (itemId.startsWith("build_")) {
                            BuildingInfoWindow.show(itemId.substring(6), true, true);
                        } else {
                            WindowUtils.showItemInfo(itemId);
                        }
                    }
                };
            } else {
                final String itemId = cert;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        WindowUtils.showItemInfo(itemId);
                    }
                };
            }
        }

        if (listener != null) {
            infoImage.setOnClickListener(listener);
            resIcon.setOnClickListener(listener);
        }

        return element;
    }

    /**
     * Gives the arrows their click handlers and sets their starting state. The left arrow starts
     * grey (saturation 0) because the scroller starts at position 0.
     */
    public void setupArrows() {
        leftArrow = (ImageView) dialog.findViewById(R.id.arrowLeft);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollBy(prizeScrollView, ScrollDirection.LEFT);
            }
        });
        rightArrow = (ImageView) dialog.findViewById(R.id.arrowRight);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollBy(prizeScrollView, ScrollDirection.RIGHT);
            }
        });
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        leftArrow.setColorFilter(filter);

        if (prizeList.getChildCount() < 3) {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        }

        // Recomputes the arrow greying on every touch and returns false, so the scroller still
        // handles the gesture itself. Every cell is assumed to be as wide as the first one.
        // Example: five cells 200 px wide span 1000 px; with a 400 px view, scrollX 600 or more
        // greys the right arrow.
        prizeScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (prizeList.getChildCount() > 0) {
                    // Меняем цвет для кнопок
                    if (prizeScrollView.getScrollX() == 0) {
                        leftArrow.setColorFilter(filter);
                        rightArrow.setColorFilter(null);
                    } else if ((prizeScrollView.getScrollX() + prizeScrollView.getWidth()) >= (prizeList.getChildAt(0).getWidth() * prizeList.getChildCount())) {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(filter);
                    } else {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(null);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Snaps to a cell boundary. Example with 200 px cells: LEFT from 250 gives mod 50 and a scroll
     * to 200; LEFT from 200 gives mod 0 and a scroll to 0; LEFT from 0 does not move. RIGHT from
     * 250 gives mod 150 and a scroll to 400. RIGHT from 200 gives mod 200 and also a scroll to
     * 400, so for RIGHT mod is never 0 when the cell width is positive.
     * HorizontalScrollView.scrollTo clamps targets that lie past either end.
     */
    private void scrollBy(HorizontalScrollView scrollView, ScrollDirection direction) {
        if (prizeList.getChildCount() > 0) {
            int k = (direction.equals(ScrollDirection.LEFT)) ? -1 : 1;
            int resourceItemWidth = prizeList.getChildAt(0).getWidth();
            int scrollX = scrollView.getScrollX();
            int scrollY = scrollView.getScrollY();
            int mod = scrollX % resourceItemWidth;
            if (direction.equals(ScrollDirection.RIGHT)) {
                mod = resourceItemWidth - mod;
            }
            if (mod != 0) {
                scrollView.scrollTo(scrollX + k * mod, scrollY);
            } else if ((mod == 0) && (scrollX != 0)) {
                scrollView.scrollTo(scrollX + k * resourceItemWidth, scrollY);
            }
            // Same greying rule as the touch listener. scrollTo moves immediately, so getScrollX
            // already holds the new position.
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            if (scrollView.getScrollX() == 0) {
                leftArrow.setColorFilter(filter);
                rightArrow.setColorFilter(null);
            } else if ((scrollView.getScrollX() + scrollView.getWidth()) >= (resourceItemWidth * prizeList.getChildCount())) {
                rightArrow.setColorFilter(filter);
                leftArrow.setColorFilter(null);
            } else {
                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }
        }
    }
}
