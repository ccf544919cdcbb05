/*
 * Shows a reward dialog with a title, a description, an icon and a scrolling row of cells, one per
 * resource key, used to preview what a chest can award. The static show methods block a second
 * dialog through the shared isShowing flag, which is set before the dialog is built inside a
 * posted Runnable and cleared by the dismiss listener. createCell works out each key's kind, loads
 * its icon and gives it an info handler. A bonus chest cell opens a nested dialog of this same
 * class that lists that chest's possible awards. scrollLeft and scrollRight snap the row to cell
 * boundaries and grey the arrow at whichever end has been reached.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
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
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.blueprint.BlueprintEntry;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

import org.cocos2d.h.c;

public class ChestRewardDialog2 {
    /**
     * Shared across instances. show sets it and any dismissal clears it, so show calls made while
     * a dialog is pending or open are ignored.
     */
    private static boolean isShowing = false;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private Dialog dialog;
    /**
     * Row holding the resource cells. The scroll methods and the touch listener take the cell
     * width from its first child.
     */
    private LinearLayout resourcesLayout = null;

    /**
     * Builds and shows the dialog. An empty or null title or description leaves the layout's own
     * text, and a null okButtonStr keeps the layout's button label. A null resources list gives an
     * empty row with hidden arrows.
     */
    public ChestRewardDialog2(String titleStr, String descriptionStr, String icon, ArrayList<String> resources, final RewardCallback callback, String okButtonStr) {
        Activity activity = c.h().b();
        dialog = new Dialog(activity, R.style.SettingsDialogTheme);

        dialog.setContentView(R.layout.bonus_boss_chest_view);

        // Runs on every dismissal, whether from the close button, the OK button or elsewhere, so
        // onDismiss4 fires even when onConfirm also does.
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null)
                    callback.onDismiss4();

                isShowing = false;
            }
        });

        Button closeButton = (Button) dialog.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        TextView titleTextView = (TextView) dialog.findViewById(R.id.titleText);
        if (titleStr != null && !titleStr.equals("")) {
            titleTextView.setText(titleStr);
        }

        // Appends a colon to the layout's list heading unless it already contains one, so Rewards
        // becomes Rewards:.
        TextView prizeListTitle = (TextView) dialog.findViewById(R.id.prize_list_title);
        try {
            String text = prizeListTitle.getText().toString();
            if (!text.contains(":")) {
                prizeListTitle.setText(text + ":");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        TextView descriptionTextView = (TextView) dialog.findViewById(R.id.descriptionText);
        if (descriptionStr != null && !descriptionStr.equals("")) {
            // Only text containing <b> is parsed as HTML. Newlines are first turned into <br/>
            // because HTML rendering treats raw newlines as spaces.
            if ((!descriptionStr.contains("<b>")))
                descriptionTextView.setText(descriptionStr);
            else
                descriptionTextView.setText(Html.fromHtml(descriptionStr.replaceAll("\n", "<br/>")));
        }

        ImageView resourceIcon = (ImageView) dialog.findViewById(R.id.avatar_icon);
        // icon is an asset path handed straight to the loader, such as the icons/ path that a
        // bonus chest cell builds.
        resourceIcon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(icon));

        RelativeLayout scrollLayout = (RelativeLayout) dialog.findViewById(R.id.scrollArrowLayout);
        // Fewer than six keys are assumed to fit without scrolling, so the arrows are hidden, but
        // they keep their space. A null list is treated as empty and hides them too.
        if (resources == null || resources.size() < 6)
            scrollLayout.setVisibility(View.INVISIBLE);
        else scrollLayout.setVisibility(View.VISIBLE);

        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        // OK dismisses the dialog and then reports confirmation. The close button only dismisses,
        // so onConfirm is what tells the two apart.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
                if (callback != null)
                    callback.onConfirm();
            }
        });
        if (okButtonStr != null)
            okButton.setText(okButtonStr);

        resourcesLayout = (LinearLayout) dialog.findViewById(R.id.resourcesLayout);
        if (resources != null) {
            // Every key gets a cell, in list order, with no filtering.
            for (String resourceKey : resources) {
                View cellView = createCell(resourceKey);
                resourcesLayout.addView(cellView);
            }
        }

        final HorizontalScrollView scrollView = (HorizontalScrollView) dialog.findViewById(R.id.horizontalScrollView);

        leftArrow = (ImageView) dialog.findViewById(R.id.arrowLeft);
        rightArrow = (ImageView) dialog.findViewById(R.id.arrowRight);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                scrollLeft(scrollView);
            }
        });
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                scrollRight(scrollView);
            }
        });

        ColorMatrix bwFilter = new ColorMatrix();
        bwFilter.setSaturation(0);
        final ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(bwFilter);
        // Starts greyed because the row starts at scroll position 0.
        leftArrow.setColorFilter(cmcf);

        // Updates the arrow greying on each touch from the position before the scroll view handles
        // the event, and returns false to leave scrolling to the scroll view. The end test assumes
        // equal cell widths, so 8 cells of 120 px in a 480 px view reach the end at scrollX 480.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (resourcesLayout.getChildCount() > 0) {
                    if (scrollView.getScrollX() == 0) {
                        leftArrow.setColorFilter(cmcf);
                        rightArrow.setColorFilter(null);
                    } else if (scrollView.getScrollX() + scrollView.getWidth() >= resourcesLayout.getChildAt(0).getWidth() * resourcesLayout.getChildCount()) {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(cmcf);
                    } else {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(null);
                    }
                }

                return false;
            }
        });

        dialog.show();
    }

    /**
     * onConfirm comes only from the OK button; onDismiss4 comes from every dismissal.
     */
    public interface RewardCallback {
        public void onConfirm();

        public void onDismiss4();
    }

    /**
     * Drops the call if a dialog is pending or open. Otherwise it builds the dialog inside the
     * posted Runnable with the given callback and OK label.
     */
    public static void show(final String titleStr, final String descriptionStr, final String icon, final ArrayList<String> resources, final RewardCallback callback, final String okStr) {
        if (isShowing)
            return;
        isShowing = true;
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                ChestRewardDialog2 dialog = new ChestRewardDialog2(titleStr, descriptionStr, icon, resources, callback, okStr);
            }
        });
    }

    /**
     * Same as the full show, but with no callback and the layout's own OK label.
     */
    public static void show(final String titleStr, final String descriptionStr, final String icon, final ArrayList<String> resources) {
        if (isShowing)
            return;
        isShowing = true;
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                ChestRewardDialog2 dialog = new ChestRewardDialog2(titleStr, descriptionStr, icon, resources, null, null);
            }
        });
    }

    /**
     * Inflates one cell for a resource key and sets its icon and click handler. The kind comes
     * from the resource manager's type, and when that is null or none it is guessed from the key
     * itself.
     */
    private View createCell(String key) {
        View.OnClickListener onClickListener = null;
        RelativeLayout cellLayout = (RelativeLayout) ((LayoutInflater) c.h().b().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.random_chests_pack_cell, null, false);

        ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();

        ImageView imageView = (ImageView) cellLayout.findViewById(R.id.imageView3);
        String type = rm.getType(key);
        // Only a missing or none type triggers the guess; a type the resource manager knows is
        // used as is.
        if (type == null || type.equals("none"))
        {
            if(isCurrency(key))
            {
                type = "stat";
                if (key.equals("exp"))
                {
                    key = "xp";
                }
            }
            else if (key.contains("_"))
            {
                // a numeric suffix marks a blueprint part
                int index = key.lastIndexOf("_") + 1;
                try
                {
                    // For example, tower_3 has the suffix 3 and becomes blueprint_part, while
                    // big_tower fails to parse and falls back to blueprint, with the exception
                    // logged.
                    Integer.parseInt(key.substring(index));
                    type = "blueprint_part";
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    type = "blueprint";
                }
            }
            else
            {
                // A key that has no underscore and is not a currency is taken as a whole
                // blueprint.
                type = "blueprint";
            }
        }

        Bitmap image = null;
        int number = -1;
        // Both blueprint and blueprint_part take this branch, and only a part gets its number
        // drawn into the icon.
        if (type.contains("blueprint")) {
            BlueprintManager bm = ServiceLocator.getUserProfile().getBlueprintManager();
            if (type.equals("blueprint_part"))
            {
                // The parsed entry gives the blueprint name and part number. key is replaced by
                // the name, so the handler below opens the blueprint rather than the raw key.
                BlueprintEntry item = bm.parseBlueprintItem(key);
                number = item.getNumber();
                key = item.getBlueprintName();
                image = bm.createBlueprintIcon(key, String.valueOf(number), false, false);
            }
            else
            {
                image = bm.createBlueprintIcon(key, null, false, false);
            }
        } else if (type.equals("building")) {
            // If the icon lookup throws NullPointerException, the error is logged and the cell
            // keeps the layout's image.
            try {
                image = BitmapFactory.decodeStream(ResourceHelper.openBuildingIcon(key));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            // Any other known type, such as cert or bonus_chest, loads its discount icon from
            // under icons/.
            String iconPath = null;
            if (type.equals("stat"))
            {
                // Stat icons use big_<key>.png, with exp already renamed to xp.
                iconPath = "big_" + key + ".png";
            }
            else if (!type.equals("blueprint")) {
                iconPath = "icons/" + rm.getDiscountIconPath(key);
            }

            image = ServiceLocator.getAssetLoader().loadBitmap(iconPath);
        }

        if (image != null) {
            imageView.setImageBitmap(image);
        }

        ImageView arrowImage = (ImageView) cellLayout.findViewById(R.id.imageView2);

        if (type != null) {
            // number stays -1 for a whole blueprint and is used only by blueprint_part cells.
            if (type.contains("blueprint")) {
                arrowImage.setVisibility(View.VISIBLE);

                final String cellType = type;
                final String name = key;
                final int partNum = number;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        if (cellType.equals("blueprint")) {
                            BlueprintWindow.show(name, 1);
                        } else if (cellType.equals("blueprint_part")){
                            BlueprintWindow.show(name, partNum, 1);
                        }
                    }
                };
            } else if (type.equals("stat")) {
                // Stats have no info view, so the arrow is hidden but keeps its space, and no
                // handler is set.
                arrowImage.setVisibility(View.INVISIBLE);
            } else if (type.equals("building")) {
                arrowImage.setVisibility(View.VISIBLE);

                final String buildingId = key;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        BuildingInfoWindow.show(buildingId, true, true);
                    }
                };
            } else if (type.equals("cert")) {
                arrowImage.setVisibility(View.VISIBLE);

                final String itemName = key;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundManager.playEffect(R.raw.mouse_click);

                        // A build_<id> certificate opens the building window for <id>, skipping
                        // the six characters of build_.
                        if (itemName.startsWith("build_"))
                            BuildingInfoWindow.show(itemName.substring(6), true, true);
                        else
                            WindowUtils.showItemInfo(itemName);
                    }
                };
            } else if (type.equals("bonus_chest")) {
                arrowImage.setVisibility(View.VISIBLE);
                final String itemName = key;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundManager.playEffect(R.raw.mouse_click);

                        // The title and description come from the localized strings <name>_title
                        // and <name>_desc. The award list comes from the possible_award entry of
                        // the resource description, cast to a list of keys.
                        String titleStr = IslandGameController.getLocalizedString(itemName + "_title");
                        String descStr = IslandGameController.getLocalizedString(itemName + "_desc");
                        String icon = "icons/" + ServiceLocator.getUserProfile().getResourceManager().getDiscountIconPath(itemName);
                        ArrayList<String> resources = (ArrayList<String>) ServiceLocator.getUserProfile().getResourceManager().getDescription(itemName).get("possible_award");

                        // Constructed directly rather than through show, so the isShowing check is
                        // not applied and the nested dialog opens over this one.
                        ChestRewardDialog2 dialog = new ChestRewardDialog2(titleStr, descStr, icon, resources, null, null);
                    }
                };
            } else {
                arrowImage.setVisibility(View.VISIBLE);

                final String itemName = key;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        WindowUtils.showItemInfo(itemName);
                    }
                };
            }
        }

        // Both the arrow and the icon open the same view.
        if (onClickListener != null) {
            arrowImage.setOnClickListener(onClickListener);
            imageView.setOnClickListener(onClickListener);
        }

        return cellLayout;
    }

    /**
     * Keys treated as currency stats; exp and xp both count.
     */
    private boolean isCurrency(String key)
    {
        return key.equals("exp") || key.equals("xp") || key.equals("money1") || key.equals("money2");

    }

    /**
     * Snaps the row back to the previous cell boundary and recolours the arrows. With 120 px
     * cells, scrollX 300 goes to 240, 240 goes to 120, and 0 stays put.
     */
    private void scrollLeft(HorizontalScrollView scrollView) {
        int scrollX = scrollView.getScrollX();
        if (resourcesLayout.getChildCount() > 0) {
            final ColorMatrix bwFilter = new ColorMatrix();
            bwFilter.setSaturation(0);
            final ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(bwFilter);

            // snap back to the previous cell boundary
            int cellWidth = resourcesLayout.getChildAt(0).getWidth();
            int step;
            if ((step = scrollX % cellWidth) != 0) {
                scrollView.scrollTo(scrollX - step, scrollView.getScrollY());
            } else if (step == 0 && scrollX != 0) {
                scrollView.scrollTo(scrollX - cellWidth, scrollView.getScrollY());
            }

            // Greys the left arrow at the start, and greys the right arrow once the view's right
            // edge reaches the row's total width, taken as cell width times cell count.
            if (scrollView.getScrollX() == 0) {
                leftArrow.setColorFilter(cmcf);
                rightArrow.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= cellWidth * resourcesLayout.getChildCount()) {
                rightArrow.setColorFilter(cmcf);
                leftArrow.setColorFilter(null);
            } else {
                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }
        }
    }

    /**
     * Snaps the row forward to the next cell boundary and recolours the arrows. With 120 px cells,
     * scrollX 300 goes to 360 and 240 also goes to 360, because a position already on a boundary
     * moves a whole cell.
     */
    private void scrollRight(HorizontalScrollView scrollView) {
        int scrollX = scrollView.getScrollX();
        if (resourcesLayout.getChildCount() > 0) {
            final ColorMatrix bwFilter = new ColorMatrix();
            bwFilter.setSaturation(0);
            final ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(bwFilter);

            // snap forward to the next cell boundary
            int cellWidth = resourcesLayout.getChildAt(0).getWidth();
            int step;
            if ((step = cellWidth - scrollX % cellWidth) != 0) {
                scrollView.scrollTo(scrollX + step, scrollView.getScrollY());
            } else if (step == 0 && scrollX != 0) {
                scrollView.scrollTo(scrollX + cellWidth, scrollView.getScrollY());
            }

            // Applies scrollLeft's arrow rule to the new position.
            if (scrollView.getScrollX() == 0) {
                leftArrow.setColorFilter(cmcf);
                rightArrow.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= cellWidth * resourcesLayout.getChildCount()) {
                rightArrow.setColorFilter(cmcf);
                leftArrow.setColorFilter(null);
            } else {
                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }
        }
    }
}
