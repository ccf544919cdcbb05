/*
 * Shows one modal dialog that describes a server-granted reward and credits that reward to the
 * player's profile. The static show entry point blocks repeat calls through a shared flag and
 * builds the window on the UI thread. The constructor wraps the config map in Params and calls
 * createDialog. createLandScapeDialog fills the text and icon from the config; if a complete
 * reward block is present, it applies every item to the profile through getReward and then adds
 * one row per item via getView. Arrow buttons and touch tracking page through the item strip and
 * tint the arrows, and closing the dialog saves the game, sends the recorded rewards only if the
 * save succeeds, and clears the flag.
 */
package com.garsanex.android.island.ui;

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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ServerRewardWindow extends WindowDialog {
    private Params mParams;
    /**
     * Shared by every instance. It is true from the moment show accepts a request until dismiss or
     * initDialogFail clears it.
     */
    private static boolean showed = false;
    /**
     * Left and right paging arrows. A gray-scale filter on one of them marks that the strip is
     * already at that end.
     */
    private ImageView mArrowLeft, mArrowRight;
    private HorizontalScrollView scrollView;
    private LinearLayout mResourceLayout;
    private enum Direction {LEFT, RIGHT}

    /**
     * Posts the construction of the window as a Runnable onto the OpenGL view, so it runs later on
     * that view's UI thread rather than on the caller's thread.
     */
    public static void show (final HashMap<String, Object> _config){
        // Only one reward window may be open at a time
        if (showed) return;
        // Set before posting, so a second call that arrives before the first Runnable runs is
        // already rejected.
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new ServerRewardWindow(_config);
            }
        });
    }

    /**
     * Clears the flag when the dialog could not be created; otherwise every later show call would
     * return early.
     */
    @Override
    public void initDialogFail(){
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        // Each key read below is optional. A missing key leaves the layout's own value, except
        // buttonText, which falls back to a string resource.
        final HashMap <String, Object> config = mParams._config;
        dialog().setContentView(R.layout.server_reward_info_view);
        TextView titleView = (TextView) dialog().findViewById(R.id.title);
        final TextView prizeTextView = (TextView) dialog().findViewById(R.id.prize_text);
        Button firstButton = (Button) dialog().findViewById(R.id.but_first);
        TextView buttonText = (TextView) dialog().findViewById(R.id.textView6);
        Button closeButton = (Button) dialog().findViewById(R.id.but_close);
        ImageView imageIcon = (ImageView) dialog().findViewById(R.id.item_image);
        TextView text2TopWindow = (TextView) dialog().findViewById(R.id.topIconText);

        if (config.containsKey("title")) titleView.setText(String.valueOf(config.get("title")));
        // desc is parsed as HTML, so markup in the server text is rendered rather than shown
        // literally.
        if (config.containsKey("desc")) prizeTextView.setText(Html.fromHtml(String.valueOf(config.get("desc"))));
        if (config.containsKey("buttonText"))buttonText.setText(String.valueOf(config.get("buttonText")));
        else buttonText.setText(Game.getStringById(R.string.worldWonderTakeText));
        if (config.containsKey("topIconText")) text2TopWindow.setText(String.valueOf(config.get("topIconText")));
        // The icon value is a file name under icons/chests/. If loading throws, the error is
        // printed and the image keeps its layout default.
        if (config.containsKey("icon")){
            String image_path = "icons/chests/" + config.get("icon");
            try {
                imageIcon.setImageBitmap(ServiceLocator.getContentService().getImage(image_path));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        scrollView = (HorizontalScrollView) dialog().findViewById(R.id.prize_scroll_view);
        mResourceLayout = (LinearLayout) dialog().findViewById(R.id.prize_list_layout);

        // Rewards are applied only when the reward map holds items, rewardId and rewardType
        // together. If any one is missing, nothing is credited or listed.
        if (config.containsKey("reward")){
            HashMap<String, Object> rewardHm = (HashMap<String, Object>) config.get("reward");
            String rewardId = String.valueOf(rewardHm.get("rewardId"));
            if (rewardHm.containsKey("items")  && rewardHm.containsKey("rewardId") && rewardHm.containsKey("rewardType")){
                ArrayList<HashMap<String, Object>> rewardArray = (ArrayList<HashMap<String, Object>>) rewardHm.get("items");
                // Crediting happens here, while the window is being built and before the player
                // presses any button; the rows added below are display only.
                getReward(String.valueOf(rewardHm.get("rewardType")), rewardId, rewardArray);
                LinearLayout resourceLayout = (LinearLayout)dialog().findViewById(R.id.prize_list_layout);
                if(null != rewardArray) {
                    // One row per item, in the order the server sent them.
                    for(HashMap<String, Object> item : rewardArray) {
                        resourceLayout.addView(getView(item));
                    }
                }
            }
        }

        // Must come after the row loop, because it reads the child count to decide whether the
        // arrows are shown.
        setupScrollButtons();

        // Both buttons only dismiss the dialog, and the dismiss listener below then does the save
        // and cleanup. Only the close button plays a click sound.
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        // Routes any dismissal of the dialog into the private dismiss, so the flag is cleared and
        // the game is saved however the dialog goes away.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                dismiss();
            }
        });

        // appear runs once the dialog is actually on screen, not when show is called.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        dialog().show();
    }

    /**
     * Stores the config before createDialog, since the content builder reads it from mParams.
     */
    public ServerRewardWindow(HashMap<String, Object> config){
        mParams = new Params(config);
        createDialog();
    }

    /**
     * Clears the flag first so a new reward window can open. Rewards registered through addReward
     * are sent from here only when saveGame reports success.
     */
    private void dismiss() {
        showed = false;
        if(ServiceLocator.getGameService().saveGame()) {
            ServiceLocator.getServerReward().sendRewards();
        }
        discard();
    }

    /**
     * Credits each reward item to the profile according to its type and id, then registers the
     * whole list with the server reward service under rewardType and rewardId.
     */
    private void getReward(String rewardType, String rewardId, ArrayList<HashMap<String, Object>> rewardArray) {
        for(HashMap<String,Object> rewardItem : rewardArray) {
            ProfileStateSevice profileState = ServiceLocator.getProfileState();
            int count = AndroidHelpers.getIntValue(rewardItem.get("count"));
            String type = String.valueOf(rewardItem.get("type"));
            String id = String.valueOf(rewardItem.get("id"));
            int part = 0;

            // Blueprint part ids end with the part number after the last underscore. For example,
            // house_big_3 splits into house, big and 3, giving part 3 and the base id house_big,
            // rejoined with underscores.
            if (type.equals("blueprint_part")) {
                String idSuffix = "";
                String [] idSuffixParts = id.split("_");
                part = AndroidHelpers.getIntValue(idSuffixParts[idSuffixParts.length-1]);
                for (int i = 0; i < idSuffixParts.length - 1; i++) {
                    idSuffix += idSuffixParts[i];
                    if (i < (idSuffixParts.length - 2))
                        idSuffix += "_";
                }
                id = idSuffix;
            }

            // stat items change currency or experience directly and skip the type chain below.
            // money1, money2, and exp or xp are recognised; any other stat id is ignored.
            if (type.equals("stat")) {
                if (id.equals("money1")) {
                    ServiceLocator.getProfileState().applyMoney1(count);
                } else if (id.equals("money2")) {
                    ServiceLocator.getProfileState().applyMoney2(count);
                    // Only money2 is logged as an analytics event, with the amount passed as a
                    // negative cost.
                    LogManager.instance().logEvent("egr", "type", "action", "itemId", "serverReward", "cost", -count);
                } else if (id.equals("exp") || id.equals("xp")) {
                    ServiceLocator.getProfileState().applyExp(count);
                }
                continue;
            }
            // Chest and box types are stored like plain resources under their id.
            if (type.equals("resource") || type.equals("chest_bonus") || type.equals("boss_chest_bonus") || type.equals("bonus_chest") || type.equals("box_in_box")) {
                profileState.getResourceManager().addResource(id, count);
            } else if (type.equals("cert")) {
                profileState.getResourceManager().addCert(id, count);
            } else if (type.equals("rand_scroll")) {
                profileState.getResourceManager().addResource(id, count);
            } else if (type.equals("blueprint_part") || type.equals("rand_blueprint_part")) {
                profileState.getBlueprintManager().addBlueprintPart(id, part, count);
            } else if (type.equals("blueprint")) {
                profileState.getBlueprintManager().addWholeBlueprint(id, count);
            } else if (type.equals("energy")) {
                profileState.applyEnergy(count);
            } else if (type.equals("recipe")){
                profileState.getResourceManager().addRecipe(id, count);
            }
        }

        // Runs after all items are processed, even when no item type matched any branch.
        ServiceLocator.getServerReward().addReward(rewardType, rewardId, rewardArray);
    }

    /**
     * Inflates one row for a reward item: it picks the image and name by type, formats the count,
     * and attaches a tap action that opens the matching info window.
     */
    public View getView(HashMap<String, Object> rewardItem) {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.cross_event_resource_item, null, false);
        ImageView arrow = (ImageView) itemView.findViewById(R.id.info_image);
        ImageView itemImage = (ImageView) itemView.findViewById(R.id.bonus_image);
        TextView itemName = (TextView) itemView.findViewById(R.id.bonus_name);
        TextView itemCount = (TextView) itemView.findViewById(R.id.bonus_count);
        String iconName = null;
        String name = null;
        int count = AndroidHelpers.getIntValue(rewardItem.get("count"));
        Bitmap itemBitmap = null;

        final String type = String.valueOf(rewardItem.get("type"));
        String id = String.valueOf(rewardItem.get("id"));
        int part = 0;

        // Same id split as in getReward, so the part number and base id match what was credited.
        if (type.equals("blueprint_part")) {
            String idSuffix = "";
            String [] idSuffixParts = id.split("_");
            part = AndroidHelpers.getIntValue(idSuffixParts[idSuffixParts.length-1]);
            for (int i = 0; i < idSuffixParts.length - 1; i++) {
                idSuffix += idSuffixParts[i];
                if (i < (idSuffixParts.length - 2))
                    idSuffix += "_";
            }
            id = idSuffix;
        }

        // Matches blueprint, blueprint_part and any other type containing blueprint. Only
        // blueprint_part passes a part number to the bitmap and the short name.
        if (type.contains("blueprint")) {
            BlueprintsManager manager = ServiceLocator.getProfileState().getBlueprintManager();

            if (type.equals("blueprint_part")) {
                itemBitmap = manager.createBlueprintShopBitmap(id,  "" + part, false, false);
                name = manager.getBlueprintShortName(id, part);
            } else {
                itemBitmap = manager.createBlueprintShopBitmap(id, null, false, false);
                name = manager.getBlueprintName(id);
            }
            count = AndroidHelpers.getIntValue(rewardItem.get("count"));
        } else if(type.equals("building")) {
            InputStream itemStream = null;
            try{
                itemStream = BitmapHelpers.getBuildingIcon(id);
                itemBitmap = BitmapFactory.decodeStream(itemStream);
                name = Game.getStringById(id);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else if (type.equals("stat")) {
            // Stat icons are named big_ plus the id plus .png, for example big_money1.png.
            iconName = "big_" + id + ".png";
            name = Game.getStringById(id);
        } else if (!type.equals("unknown")) {
            ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
            iconName = "icons/" + resourceManager.resourceIconDiscount(id);
            name = resourceManager.resourceName(id);
        }
        // Path-based icons are loaded here in one place; blueprint and building bitmaps were
        // already decoded above.
        if(null != iconName) {
            itemBitmap = ServiceLocator.getContentService().getImage(iconName);
        }
        if (null != itemBitmap)
            itemImage.setImageBitmap(itemBitmap);
        itemName.setText(name);
        // Stats show the bare number. All other types append the pieces string after the count,
        // for example 5 followed by that text.
        if (type.equals("stat")) {
            itemCount.setText(String.valueOf(count));
        } else {
            itemCount.setText(String.format("%d %s", count, Game.getStringById(R.string.soc_pcsText)));
        }

        OnClickListener listener = null;
        if (null != type) {
            if (type.contains("blueprint")) {
                final String resId = id;
                final int resPart = part;

                listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Chosen at tap time from the captured type; any other
                        // blueprint-containing type does nothing on tap.
                        if (type.equals("blueprint"))
                            BlueprintWindow.showWholeBlueprint(resId, 1);
                        else if (type.equals("blueprint_part"))
                            BlueprintWindow.showBlueprintPart(resId, resPart, 1);
                    }
                };
            } else if (type.equals("stat")) {
                // Stats get no info action, so their arrow is hidden.
                arrow.setVisibility(View.INVISIBLE);
            } else if (type.equals("building")) {
                final String buildingId = id;
                listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InfoWindow.show(buildingId, true, true);
                    }
                };
            } else if (type.equals("cert")) {
                final String buildingId = id;
                listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Certificates for buildings carry a build_ prefix, which is cut off, so
                        // build_farm opens the info for farm. Other certificate ids open resource
                        // info.
                        if (buildingId.startsWith("build_")) {
                            InfoWindow.show(buildingId.substring(6), true, true);
                        } else {
                            WindowUtils.showResourceInfo(buildingId);
                        }
                    }
                };
            } else {
                final String resourceId = id;
                listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showResourceInfo(resourceId);
                    }
                };
            }
        }

        // The arrow and the image share the same action; the name and count text are not
        // clickable.
        if (null != listener) {
            arrow.setOnClickListener(listener);
            itemImage.setOnClickListener(listener);
        }

        return itemView;
    }

    /**
     * Wires the paging arrows and the end-of-strip tinting. It expects scrollView and
     * mResourceLayout to be set and the rows to be added already.
     */
    public void setupScrollButtons(){
        mArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        mArrowLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionScroll(scrollView, Direction.LEFT);
            }
        });

        mArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);
        mArrowRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionScroll(scrollView, Direction.RIGHT);
            }
        });

        // Saturation 0 turns an arrow gray. The left one starts gray because the strip opens at
        // scroll position 0.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        mArrowLeft.setColorFilter(filter);

        // With fewer than three items the arrows are hidden, though their click listeners stay
        // attached.
        if (mResourceLayout.getChildCount() < 3) {
            mArrowLeft.setVisibility(View.INVISIBLE);
            mArrowRight.setVisibility(View.INVISIBLE);
        }

        // Updates the arrow tints on each touch event, using the scroll position at that moment.
        // Returning false leaves the touch to the scroll view, so dragging still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch (View v, MotionEvent ev) {
                if (mResourceLayout.getChildCount() > 0) {
                    if (scrollView.getScrollX() == 0) {
                        mArrowLeft.setColorFilter(filter);
                        mArrowRight.setColorFilter(null);
                    } else if (scrollView.getScrollX() + scrollView.getWidth() >= mResourceLayout.getChildAt(0).getWidth() * mResourceLayout.getChildCount()) {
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
    }

    /**
     * Snaps the strip by up to one row width in the given direction, then retints the arrows.
     */
    private void actionScroll(HorizontalScrollView scrollView, Direction dir) {
        if (mResourceLayout.getChildCount() > 0) {
            int koef = 1;
            if (dir.equals(Direction.LEFT))
                koef = -1;

            int width = mResourceLayout.getChildAt(0).getWidth();
            int scrollX = scrollView.getScrollX();
            int scrollY = scrollView.getScrollY();
            // Offset into the current row. With width 200 at scrollX 250, left moves back 50 to
            // 200 and right moves forward 150 to 400. At scrollX 400, left moves a full row to 200
            // and right moves 200 to 600.
            int myScroll = scrollX % width;
            if (dir.equals(Direction.RIGHT))
                myScroll = width - myScroll;

            // For a positive width, a right move always has a nonzero myScroll, so the else branch
            // is reached only for a left move on an exact row boundary. A left move at position 0
            // does nothing.
            if (myScroll != 0) {
                scrollView.scrollTo(scrollX + koef * myScroll, scrollY);
            } else if (myScroll == 0 && scrollX != 0) {
                scrollView.scrollTo(scrollX + koef * width, scrollY);
            }

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            // Reads the scroll position after scrollTo, which HorizontalScrollView clamps to its
            // range, so the tint reflects where the strip actually ended up.
            if (scrollView.getScrollX() == 0) {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= width * mResourceLayout.getChildCount()) {
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            } else {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Holds the config map passed to the constructor for the content builder to read.
     */
    private class Params {
        public HashMap<String,Object> _config;
        public Params(HashMap<String,Object> config) { _config = config;}
    }
}
