/*
 * Shows a one-off reward dialog built from a loosely typed map, and credits the player with the
 * listed rewards as it opens. A static flag lets only one such dialog be requested at a time, and
 * it is cleared again when the dialog is dismissed. The constructor fills the text fields, grants
 * every reward item, adds one inflated row per item to a horizontal list and wires the scroll
 * arrows. Once dismissal has cleared the flag, the inventory controller is notified if the game is
 * still running. Each item map has the keys "type", "id" and "count", and the type string decides
 * which profile call credits it, which icon and title it shows and what tapping it opens.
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
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.UserProfile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class RewardInfoDialog {

    private Dialog dialog;
    /**
     * Static so it spans instances; set by show() before construction is posted and cleared only
     * in onDialogDismissed(), so further show() calls are ignored while a dialog is pending or
     * open.
     */
    private static boolean opened = false;
    /**
     * The scroll view and the list it holds are assigned in the constructor before setupArrows()
     * runs; the arrow handlers and scrollPrizes() read them.
     */
    private HorizontalScrollView scrollView;
    private LinearLayout prizeList;
    private ImageView leftArrow;
    private ImageView rightArrow;

    /**
     * Ignores the call when a dialog is already requested; otherwise posts construction through
     * c.h().f() instead of building the dialog in the caller.
     */
    public static void show(final HashMap<String, Object> data) {
        if (!opened) {
            opened = true;

            c.h().f().post(new Runnable() {
                public void run() {
                    new RewardInfoDialog(data);
                }
            });
        }
    }

    /**
     * Every key in data is optional; a missing "title", "desc" or "topIconText" leaves the
     * layout's text as it is, and a missing "reward" shows the dialog with an empty prize list.
     */
    public RewardInfoDialog(final HashMap<String, Object> data) {
        final Activity activity = c.h().b();
        dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.server_reward_info_view);

        TextView title = (TextView)dialog.findViewById(R.id.title);
        TextView description = (TextView)dialog.findViewById(R.id.prize_text);
        Button button = (Button)dialog.findViewById(R.id.but_first);
        TextView button_text = (TextView)dialog.findViewById(R.id.textView6);
        Button backButton = (Button)dialog.findViewById(R.id.but_close);
        ImageView image = (ImageView)dialog.findViewById(R.id.item_image);
        TextView top_icon_text = (TextView)dialog.findViewById(R.id.topIconText);

        if (data.containsKey("title")) {
            title.setText(String.valueOf(data.get("title")));
        }
        if (data.containsKey("desc")) {
            // The description is parsed as HTML, so markup in "desc" is rendered rather than shown
            // literally.
            description.setText(Html.fromHtml(String.valueOf(data.get("desc"))));
        }
        if (data.containsKey("buttonText")) {
            button_text.setText(String.valueOf(data.get("buttonText")));
        }
        else {
            button_text.setText(IslandGameController.getLocalizedStringById(R.string.worldWonderTakeText));
        }

        if (data.containsKey("topIconText")) {
            top_icon_text.setText(String.valueOf(data.get("topIconText")));
        }

        // For example an "icon" of "gold" loads "icons/chests/gold"; a load failure is only
        // printed, and the layout's default image stays.
        if (data.containsKey("icon")) {
            String name = "icons/chests/" + data.get("icon");
            try {
                image.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(name));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        scrollView = (HorizontalScrollView) dialog.findViewById(R.id.prize_scroll_view);
        prizeList = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);

        if (data.containsKey("reward")) {
            HashMap<String, Object> reward = (HashMap<String, Object>) data.get("reward");
            // Read before the key checks below, so a missing "rewardId" gives the string "null"
            // here, but nothing uses it unless all three keys are present.
            String rewardId = String.valueOf(reward.get("rewardId"));
            if (reward.containsKey("items") && reward.containsKey("rewardId")
                    && reward.containsKey("rewardType")) {
                ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) reward.get("items");

                String rewardType = String.valueOf(reward.get("rewardType"));
                // Rewards are credited as the dialog is built, before any row is shown and
                // whatever the player then taps, so building this dialog twice for the same data
                // credits twice.
                grantRewards(rewardType, rewardId, items);
                LinearLayout rewards = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);
                if (items != null) {
                    for (HashMap<String, Object> item : items) {
                        rewards.addView(createRewardItem(item));
                    }
                }
            }

        }

        // Must come after the rows are added, because setupArrows() hides the arrows based on the
        // current child count.
        setupArrows();

        // The main button closes without a sound and the close button plays a click first; both
        // end in onDialogDismissed() through the dismiss listener.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });
        // A dismiss listener fires however the dialog closes, including the system back key, so
        // the static flag is reset on every path.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDialogDismissed();
            }
        });
        dialog.show();
    }

    /**
     * Clearing the flag first lets a new dialog be requested even when the game is no longer
     * running and the inventory callback is skipped.
     */
    private void onDialogDismissed() {
        opened = false;
        if (ServiceLocator.getGameController().isRunning()) {
            ServiceLocator.getInventoryController().onRewardDialogClosed();
        }
    }

    /**
     * Credits each item to the user profile according to its type, then confirms the whole list
     * once. Types not matched below are skipped silently, and the confirm call runs even when
     * nothing matched.
     */
    private void grantRewards(String rewardType, String rewardId, ArrayList<HashMap<String, Object>> items)
    {
        for (HashMap<String, Object> resource : items) {
            UserProfile profile = ServiceLocator.getUserProfile();

            int count = CommonUtils.toInt(resource.get("count"));
            String type = String.valueOf(resource.get("type"));
            String id = String.valueOf(resource.get("id"));
            int partId = 0;

            // blueprint part ids end with "_<part number>"
            if (type.equals("blueprint_part")) {
                String[] chunks = id.split("_");
                partId = CommonUtils.toInt(chunks[chunks.length-1]);
                id = "";
                for (int i=0; i<chunks.length-1; i++) {
                    id = id + chunks[i];
                    if (i < (chunks.length - 2))
                        id = id + "_";
                }
            }

            // Stat rewards map ids to profile setters: "money1" to setLastSeen, "money2" to
            // setDeadline, and "exp" or "xp" to setTimestamp, each with the count as a long.
            if (type.equals("stat")) {
                if (id.equals("money1")) {
                    ServiceLocator.getUserProfile().setLastSeen((long) count);
                }
                else if (id.equals("money2")) {
                    ServiceLocator.getUserProfile().setDeadline((long) count);
                    // Only "money2" is logged, with the count negated as the cost value.
                    EventLogger.getInstance().logEvent("egr", "type", "action", "itemId", "serverReward", "cost", -count);
                }
                else if (id.equals("exp") || id.equals("xp")) {
                    ServiceLocator.getUserProfile().setTimestamp((long) count);
                }
            }
            else if (type.equals("resource") || type.equals("chest_bonus") || type.equals("boss_chest_bonus") || type.equals("bonus_chest")
                    || type.equals("box_in_box"))
            {
                profile.getGameSettings().addResource(id, (long) count);
            }
            else if (type.equals("cert")) {
                profile.getGameSettings().addCertificate(id, count);
            }
            else if (type.equals("rand_scroll")) {
                profile.getGameSettings().addResource(id, (long) count);
            }
            else if (type.equals("blueprint_part") || type.equals("rand_blueprint_part")) {
                profile.getConnectionInfo().addBlueprintPart(id, partId, count);
            }
            else if (type.equals("blueprint")) {
                profile.getConnectionInfo().addBlueprint(id, count);
            }
            else if (type.equals("energy")) {
                profile.addEnergy(count);
            }
            else if (type.equals("recipe")) {
                profile.getGameSettings().addRecipe(id, count);
            }
        }

        ServiceLocator.getInventoryController().confirmReward(rewardType, rewardId, items);
    }

    /**
     * Inflates one list row for a reward item, filling its icon, title and count, and attaches a
     * tap handler that opens a matching info window. It does not credit anything; grantRewards()
     * does that separately.
     */
    public View createRewardItem(HashMap<String, Object> resource) {
        RelativeLayout rewardItem = null;

        Activity activity = c.h().b();
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rewardItem = (RelativeLayout) inflater.inflate(R.layout.cross_event_resource_item, null, false);

        ImageView info_image = (ImageView)rewardItem.findViewById(R.id.info_image);
        ImageView bonus_image = (ImageView)rewardItem.findViewById(R.id.bonus_image);
        TextView bonus_name = (TextView)rewardItem.findViewById(R.id.bonus_name);
        TextView bonus_count = (TextView)rewardItem.findViewById(R.id.bonus_count);

        int count = CommonUtils.toInt(resource.get("count"));
        String type = String.valueOf(resource.get("type"));
        String id = String.valueOf(resource.get("id"));
        int partId = 0;

        // blueprint part ids end with "_<part number>"
        if (type.equals("blueprint_part")) {
            String[] chunks = id.split("_");
            partId = CommonUtils.toInt(chunks[chunks.length-1]);
            id = "";
            for (int i=0; i<chunks.length-1; i++) {
                id = id + chunks[i];
                if (i < (chunks.length - 2))
                    id = id + "_";
            }
        }

        Bitmap bitmap = null;
        String title = null;
        String imageName = null;



        // A substring test, so "blueprint", "blueprint_part" and "rand_blueprint_part" all take
        // this branch; only "blueprint_part" uses the part icon and description, and the others
        // use the whole blueprint.
        if (type.contains("blueprint")) {
            BlueprintManager blueprintManager = ServiceLocator.getUserProfile().getConnectionInfo();

            if (type.equals("blueprint_part")) {
                bitmap = blueprintManager.createBlueprintIcon(id, String.valueOf(partId), false, false);
                title = blueprintManager.getBlueprintDescription(id, partId);
            } else {
                bitmap = blueprintManager.createBlueprintIcon(id, null, false, false);
                title = blueprintManager.getBlueprintTitle(id);
            }
            count = CommonUtils.toInt(resource.get("count"));
        }  else if (type.equals("building")) {
            try {
                InputStream stream = ResourceHelper.openBuildingIcon(id);
                bitmap = BitmapFactory.decodeStream(stream);
                title = IslandGameController.getLocalizedString(id);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else if (type.equals("stat")) {
            // Stat icons follow a fixed naming scheme, e.g. id "exp" loads "big_exp.png".
            imageName = "big_" + id + ".png";
            title = IslandGameController.getLocalizedString(id);
        } else if (!type.equals("unknown")) {
            ResourceManager dataSource = ServiceLocator.getUserProfile().getGameSettings();
            imageName = "icons/" + dataSource.getDiscountIconPath(id);
            title = dataSource.getResourceTitle(id);
        }

        // Only the stat branch and the general resource branch set imageName; the blueprint and
        // building branches already produced a bitmap.
        if (imageName != null) {
            bitmap = ServiceLocator.getAssetLoader().loadBitmap(imageName);
        }


        if (bitmap != null) {
            bonus_image.setImageBitmap(bitmap);
        }

        bonus_name.setText(title);

        // Stats show a bare number, and every other type appends the localized pieces word, e.g.
        // "5 " followed by that word.
        if (type.equals("stat")) {
            bonus_count.setText(String.valueOf(count));
        }
        else
        {
            bonus_count.setText(String.format("%d %s", count, IslandGameController.getLocalizedStringById(R.string.soc_pcsText)));
        }

        View.OnClickListener listener = null;
        if (type != null) {
            // The same handler is attached to both the info and the item image. A
            // "rand_blueprint_part" gets a handler that matches neither inner case, so tapping it
            // does nothing.
            if (type.contains("blueprint")) {
                final String rewardId = id;
                final String rewardType = type;
                final int part = partId;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (rewardType.equals("blueprint")) {
                            BlueprintWindow.show(rewardId, 1);
                        }
                        else if (rewardType.equals("blueprint_part")) {
                            BlueprintWindow.show(rewardId, part, 1);
                        }
                    }
                };
            }
            else if (type.equals("stat")) {
                // Stats get no handler, and their info icon is hidden but still takes up its
                // space.
                info_image.setVisibility(View.INVISIBLE);
            } else if (type.equals("building")) {
                final String rewardId = id;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BuildingInfoWindow.show(rewardId, true, true);
                    }
                };
            }
            else if (type.equals("cert")) {
                final String rewardId = id;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Certificates for buildings open the building window with the
                        // six-character "build_" prefix removed, e.g. "build_mill" opens "mill".
                        if (rewardId.startsWith("build_")) {
                            BuildingInfoWindow.show(rewardId.substring(6), true, true);
                        }
                        else {
                            WindowUtils.showItemInfo(rewardId);
                        }
                    }
                };
            }
            else {
                final String rewardId = id;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showItemInfo(rewardId);
                    }
                };
            }
        }

        if (listener != null) {
            info_image.setOnClickListener(listener);
            bonus_image.setOnClickListener(listener);
        }

        return rewardItem;
    }

    private enum ScrollDirection {
        LEFT,
        RIGHT
    }

    /**
     * Wires the arrow taps to scrollPrizes() and sets the initial arrow tint. Dragging the list
     * updates the tint through a touch listener.
     */
    public void setupArrows() {
        leftArrow = (ImageView) dialog.findViewById(R.id.arrowLeft);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollPrizes(scrollView, ScrollDirection.LEFT);
            }
        });
        rightArrow = (ImageView) dialog.findViewById(R.id.arrowRight);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollPrizes(scrollView, ScrollDirection.RIGHT);
            }
        });
        // Zero saturation renders the arrow in grayscale, marking that direction as unavailable;
        // at the start only left is grayed.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(matrix);
        leftArrow.setColorFilter(grayFilter);
        // With fewer than three rows the arrows are hidden, though their tap handlers stay
        // attached.
        if (prizeList.getChildCount() < 3) {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        }
        // Runs before the scroll view handles each touch, so the tint reflects the position before
        // that event moves the list; returning false leaves scrolling itself to the scroll view.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (prizeList.getChildCount() > 0) {
                    if (scrollView.getScrollX() == 0) {
                        leftArrow.setColorFilter(grayFilter);
                        rightArrow.setColorFilter(null);
                    } else if (scrollView.getScrollX() + scrollView.getWidth() >= prizeList.getChildAt(0).getWidth() * prizeList.getChildCount()) {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(grayFilter);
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
     * Moves the list by one row width, first snapping to the nearest row boundary in the chosen
     * direction, then re-tints the arrows by the same start and end rules as the touch listener.
     */
    private void scrollPrizes(HorizontalScrollView scrollView, ScrollDirection direction) {
        if (prizeList.getChildCount() > 0) {
            int multiplier = 1;
            if (direction.equals(ScrollDirection.LEFT)) {
                multiplier = -1;
            }
            int elemWidth = prizeList.getChildAt(0).getWidth();
            int scrollX = scrollView.getScrollX();
            int scrollY = scrollView.getScrollY();
            // With 200-pixel rows and scrollX 250, offset is 50: right becomes 150 and scrolls to
            // 400, and left scrolls to 200. At scrollX 400, right scrolls to 600.
            int offset = scrollX % elemWidth;
            if (direction.equals(ScrollDirection.RIGHT)) {
                offset = elemWidth - offset;
            }
            if (offset != 0) {
                scrollView.scrollTo(scrollX + offset * multiplier, scrollY);
            } else if (offset == 0 && scrollX != 0) {
                scrollView.scrollTo(scrollX + elemWidth * multiplier, scrollY);
            }
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(matrix);
            // Reads the position after scrollTo, so the tint matches where the list now is.
            if (scrollView.getScrollX() == 0) {
                leftArrow.setColorFilter(grayFilter);
                rightArrow.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= elemWidth * prizeList.getChildCount()) {
                rightArrow.setColorFilter(grayFilter);
                leftArrow.setColorFilter(null);
            } else {
                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }
        }
    }
}
