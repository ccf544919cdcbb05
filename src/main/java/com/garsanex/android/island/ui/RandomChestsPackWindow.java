/*
 * Shows a dialog for one random chest pack: its title, description and icon, a scrollable row of
 * the rewards it may contain, and a button that buys the pack. show sets the static showed flag
 * and posts construction to the OpenGL view. createLandScapeDialog reads chestInfo and index from
 * Params, builds one cell per reward name through getView, and registers an observer for
 * "NotifyRandomChestPackBought" that refreshes the button label through updateButton. The static
 * mButtonLocked flag blocks repeated purchase taps until funds turn out short or unlockButton is
 * called. Dismissal clears showed, removes the observer and discards the window.
 */
package com.garsanex.android.island.ui;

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

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.blueprints.BlueprintPart;
import com.garsanex.android.island.network.RandomChestsEventHandler;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class RandomChestsPackWindow extends WindowDialog {

    private Params mParams;

    /**
     * Guards show against opening a second pack window; cleared on dismiss and in initDialogFail.
     */
    private static boolean showed = false;
    private LinearLayout mResourceLayout = null;
    private ImageView mArrowLeft;
    private ImageView mArrowRight;
    /**
     * The same map as Params.chestInfo, kept in a field because the take button and updateButton
     * read it after createLandScapeDialog returns.
     */
    private HashMap<String, Object> mChestinfo;
    /**
     * Price parsed once from "price"; both the purchase check and the button label use it.
     */
    private long mPrice;
    private NotificationObserver mUpdateUIObserver;

    /**
     * Fallback icon path, filled with index + 1, so index 0 gives magician_hat_1.png.
     */
    private static final String DEFAULT_ICON = "icons/chests/magician_hat_%d.png";


    public RandomChestsPackWindow(HashMap<String, Object> chestInfo, int index) {
        super();
        mParams = new Params(chestInfo, index);
        createDialog();
    }

    /**
     * Returns at once if a pack window is showing. Otherwise it claims the flag before posting, so
     * two quick calls create only one window.
     */
    public static void show(final HashMap<String, Object> chestInfo, final int index) {
        if(showed)
            return;
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                RandomChestsPackWindow eventDialog = new RandomChestsPackWindow(chestInfo, index);
            }
        });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    public void createLandScapeDialog()
    {
        int index = mParams.index;
        HashMap<String, Object> chestInfo = mParams.chestInfo;

         mChestinfo = chestInfo;

        dialog().setContentView(R.layout.random_chests_pack_view);

        // Removing the observer here stops later purchase notifications from reaching a discarded
        // dialog.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showed = false;
                if(mUpdateUIObserver != null)
                    NotificationCenter.defaultCenter().removeObserver(mUpdateUIObserver);
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        Button button_close = (Button) dialog().findViewById(R.id.button_close);
        button_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { dialog().dismiss();
            }
        });


        TextView title = (TextView) dialog().findViewById(R.id.title);
        String titleStr = (String) chestInfo.get("title");
        // A missing or empty "title" falls back to a default name chosen by index: index 1 gives
        // the second default name, and 0 or any other index gives the first.
        if (titleStr != null && !titleStr.equals("")) {
            title.setText((String) chestInfo.get("title"));
        } else {
            switch (index) {
                case 0:
                    title.setText(Game.getStringById(R.string.random_chest_default_name_1));
                    break;
                case 1:
                    title.setText(Game.getStringById(R.string.random_chest_default_name_2));
                    break;
                default:
                    title.setText(Game.getStringById(R.string.random_chest_default_name_1));
                    break;
            }
        }

        TextView description = (TextView) dialog().findViewById(R.id.event_description);
        String descriptionStr = (String) chestInfo.get("text");
        // Without "text", the description keeps whatever the layout holds.
        if (descriptionStr != null && !descriptionStr.equals("")) {
            description.setText(descriptionStr);
        }


        ImageView rccImage = (ImageView) dialog().findViewById(R.id.event_icon);
        Bitmap rccIconImage = null;
        String rccImageStr = (String) chestInfo.get("icon");
        // A named icon is looked up under icons/chests/; otherwise the default hat for this index
        // is used. A null bitmap leaves the layout image in place.
        if(rccImageStr != null && !rccImageStr.equals(""))
        {
            rccIconImage = ServiceLocator.getContentService().getImage("icons/chests/" + rccImageStr);
        }
        else
        {
            rccIconImage = ServiceLocator.getContentService().getImage(String.format(DEFAULT_ICON, index+1));
        }

        if(rccIconImage != null)
            rccImage.setImageBitmap(rccIconImage);

        mPrice = AndroidHelpers.getLongValue(chestInfo.get("price"));

        Button btnTake = (Button) dialog().findViewById(R.id.btn_take);
        btnTake.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Locks before any check so a second tap during the purchase is ignored. After
                // giveRandomBonus runs, the lock stays set until unlockButton is called.
                if(mButtonLocked)
                    return;
                mButtonLocked = true;

                // Price charged: without "free_chest", the full price. With "free_chest" but no
                // "free_chest_given", zero. With both keys, the full price only when
                // "free_chest_given" is true. Example: price 50, "free_chest" present and
                // "free_chest_given" false gives 0.
                long price = 0;
                boolean isFreeChest = true;
                if(mChestinfo.containsKey("free_chest"))
                {
                    if(mChestinfo.containsKey("free_chest_given"))
                    {
                        isFreeChest = (Boolean)mChestinfo.get("free_chest_given");
                    }
                    else
                    {
                        isFreeChest = false;
                    }
                }

                if(isFreeChest)
                {
                    price = mPrice;
                }

                // canApplyMoney2 is asked with the negated amount, that is, whether the profile
                // can pay it. On refusal the not-enough-money alert opens and the button is
                // unlocked so the player may retry.
                if ( ServiceLocator.getProfileState().canApplyMoney2(-price) ) {
                    RandomChestsEventHandler.giveRandomBonus(price, mChestinfo);
                } else {
                    WindowUtils.showNotEnoughMoneyAlert(1);
                    mButtonLocked = false;
                }

            }
        });

        LinearLayout listLayout = (LinearLayout) dialog().findViewById(R.id.linearLayout1);
        ArrayList<String> resourceList = (ArrayList<String>) (mChestinfo.get("list"));

        if (resourceList != null) {
            for (String resourceName : resourceList) {
                View rchest = getView(resourceName);
                listLayout.addView(rchest);
            }
        }

        // This is the same linearLayout1 the cells were just added to; the arrows and the touch
        // handler measure scrolling against its children.
        mResourceLayout = (LinearLayout) dialog().findViewById(R.id.linearLayout1);
        final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) dialog().findViewById(R.id.horizontalScrollView1);
        mArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        mArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);
        mArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionArrowLeft(horizontalScrollView);
            }
        });
        mArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionArrowRight(horizontalScrollView);
            }
        });
        // A zero-saturation filter greys out an arrow to show that direction has reached its end.
        // The left arrow starts grey because the list starts at scroll 0.
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        mArrowLeft.setColorFilter(filter);

        // Refreshes the arrow colours on each touch and returns false so the scroll view still
        // handles the gesture. The end test assumes every cell has the first cell's width: with
        // cells 200 wide, 5 cells and a view 600 wide, scrollX 400 reaches 1000 and greys the
        // right arrow.
        horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mResourceLayout.getChildCount() > 0) {
                    if (horizontalScrollView.getScrollX() == 0) {
                        mArrowLeft.setColorFilter(filter);
                        mArrowRight.setColorFilter(null);
                    } else {
                        if (horizontalScrollView.getScrollX() + horizontalScrollView.getWidth() >= mResourceLayout.getChildAt(0).getWidth() * mResourceLayout.getChildCount()) {
                            mArrowLeft.setColorFilter(null);
                            mArrowRight.setColorFilter(filter);
                        } else {
                            mArrowLeft.setColorFilter(null);
                            mArrowRight.setColorFilter(null);
                        }
                    }
                }
                return false;
            }
        });

        // Keeps the price label current when a pack purchase is announced while the window is
        // open.
        mUpdateUIObserver = new NotificationObserver("NotifyRandomChestPackBought") {
            @Override
            public void onMessage(Object o, Object o1) {
                updateButton();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mUpdateUIObserver);

        // Sets the initial label before the dialog is shown.
        updateButton();
        dialog().show();
    }

    /**
     * Builds one reward cell: it decides the reward's type, loads its picture and wires a click
     * that opens the matching info window.
     */
    private View getView(String resourceName) {

        Context mContext = CCDirector.sharedDirector().getActivity().getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View.OnClickListener clickListener = null;

        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.random_chests_pack_cell, null, false);

        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();

        ImageView resourcesImageView = (ImageView) layout.findViewById(R.id.imageView3);

        // When the resource manager has no type for the name, the type is inferred. exp, xp,
        // money1 and money2 are stats, with exp renamed to xp. A name whose text after the last
        // underscore is an integer, such as house_3, is a blueprint part. Any other name, such as
        // house_big, is a whole blueprint.
        String type = resourceManager.resourceType(resourceName);
        if (type == null || type.equals("none")) {
            if (isStat(resourceName)) {
                type = "stat";
                if (resourceName.equals("exp"))
                    resourceName = "xp";
            } else if (resourceName.contains("_")) {
                // a numeric suffix after the last underscore marks a blueprint part
                int pos = 1 + resourceName.lastIndexOf("_");
                try {
                    int partN = Integer.parseInt(resourceName.substring(pos));
                    type = "blueprint_part";
                } catch (Exception e) {
                    e.printStackTrace();
                    type = "blueprint";
                }

            } else {
                type = "blueprint";
            }
        }

        Bitmap image = null;
        int part = -1;
        if (type.contains("blueprint")) {
            BlueprintsManager bm = ServiceLocator.getProfileState().getBlueprintManager();
            String blueprint_id = resourceName;
            // For a part, the name is replaced by its blueprint's name and the part number is
            // kept, so the image and the info window refer to the whole blueprint plus that part.
            if (type.equals("blueprint_part")) {
                BlueprintPart bp = bm.getBlueprintPart(blueprint_id);
                part = bp.getNumber();
                blueprint_id = bp.getBlueprintName();
                resourceName = blueprint_id;
                image = bm.createBlueprintShopBitmap(blueprint_id, String.valueOf(part), false, false);
            } else {
                image = bm.createBlueprintShopBitmap(blueprint_id, null, false, false);
            }
        } else if (type.equals("building")) {
            // A missing building icon is only logged and leaves the cell's default image.
            try {
                InputStream imageStream = BitmapHelpers.getBuildingIcon(resourceName);
                image = BitmapFactory.decodeStream(imageStream);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            String iconName = null;
            // Stats use big_<name>.png, for example big_money1.png; other types take the discount
            // icon name under icons/.
            if (type.equals("stat")) {
                iconName = "big_" + resourceName + ".png";
            } else if (!type.equals("blueprint")) {
                iconName = "icons/" + resourceManager.resourceIconDiscount(resourceName);
            }

            image = ServiceLocator.getContentService().getImage(iconName);

        }

        if (image != null)
            resourcesImageView.setImageBitmap(image);

        ImageView infoView = (ImageView) layout.findViewById(R.id.imageView2);
        // Every reward except a stat gets a visible info icon and a click handler. Stats hide the
        // icon with INVISIBLE, which keeps its space in the cell.
        if (type != null) {
            if (type.contains("blueprint")) {
                infoView.setVisibility(View.VISIBLE);
                final String tp = type;
                final String resId = resourceName;
                final int blueprint_part = part;
                clickListener = new View.OnClickListener() {
                    public void onClick(View view) {
                        if (tp.equals("blueprint")) {
                            BlueprintWindow.showWholeBlueprint(resId, 1);
                        } else if (tp.equals("blueprint_part")) {
                            BlueprintWindow.showBlueprintPart(resId, blueprint_part, 1);
                        }
                    }
                };

            } else if (type.equals("stat")) {
                infoView.setVisibility(View.INVISIBLE);
            } else if (type.equals("building")) {
                infoView.setVisibility(View.VISIBLE);
                final String resId = resourceName;
                clickListener = new View.OnClickListener() {
                    public void onClick(View view) {
                        InfoWindow.show(resId, true, true);
                    }
                };
            } else if (type.equals("cert")) {
                infoView.setVisibility(View.VISIBLE);
                final String resId = resourceName;
                clickListener = new View.OnClickListener() {
                    public void onClick(View view) {
                        // Certificates named build_<id> open the building info for <id> after
                        // dropping the six-character prefix, so build_tower opens tower.
                        if(resId.startsWith("build_"))
                            InfoWindow.show(resId.substring(6), true, true);
                        else
                            WindowUtils.showResourceInfo(resId);
                    }
                };
            } else {
                infoView.setVisibility(View.VISIBLE);
                final String resId = resourceName;
                clickListener = new View.OnClickListener() {
                    public void onClick(View view) {
                        WindowUtils.showResourceInfo(resId);
                    }
                };
            }

        }

        // The same handler serves both the info icon and the picture, so tapping either one opens
        // the info.
        if (clickListener != null) {
            infoView.setOnClickListener(clickListener);
            resourcesImageView.setOnClickListener(clickListener);
        }

        return layout;
    }

    /**
     * Names treated as stats when the resource manager gives no type.
     */
    private boolean isStat(String resourceName) {
        return resourceName.equals("exp") || resourceName.equals("xp") || resourceName.equals("money1") || resourceName.equals("money2");
    }

    /**
     * Snaps left to the previous cell boundary. With cells 200 wide, scrollX 450 goes to 400, 400
     * goes to 200, and 0 stays at 0. The arrows are then greyed by the same rules as the touch
     * handler, using the position the scroll view reports after scrollTo.
     */
    private void actionArrowLeft(HorizontalScrollView horizontalScrollView) {
        int oldX = horizontalScrollView.getScrollX();

        if (mResourceLayout.getChildCount() > 0) {
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            int itemWidth = mResourceLayout.getChildAt(0).getWidth();
            int reduction = oldX % itemWidth;
            int newX;

            if (reduction != 0)
                newX = oldX - reduction;
            else if (reduction == 0 && oldX != 0)
                newX = oldX - itemWidth;
            else
                newX = oldX;

            horizontalScrollView.scrollTo(newX, horizontalScrollView.getScrollY());

            if (horizontalScrollView.getScrollX() == 0) {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            } else {
                if (horizontalScrollView.getScrollX() + horizontalScrollView.getWidth() >= itemWidth * mResourceLayout.getChildCount()) {
                    mArrowRight.setColorFilter(filter);
                    mArrowLeft.setColorFilter(null);
                } else {
                    mArrowLeft.setColorFilter(null);
                    mArrowRight.setColorFilter(null);
                }
            }
        }
    }

    /**
     * Snaps right to the next cell boundary: with cells 200 wide, 450 goes to 600, 400 goes to
     * 600, and 0 goes to 200. HorizontalScrollView clamps the target at its end, so the arrow
     * check reads getScrollX again instead of using newX.
     */
    private void actionArrowRight(HorizontalScrollView horizontalScrollView) {
        int oldX = horizontalScrollView.getScrollX();

        if (mResourceLayout.getChildCount() > 0) {
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            int itemWidth = mResourceLayout.getChildAt(0).getWidth();
            int reduction = oldX % itemWidth;
            int newX = 0;

            if (reduction != 0)
                newX = oldX + (itemWidth - reduction);
            else if (reduction == 0 && oldX != 0)
                newX = oldX + itemWidth;
            else
                newX = oldX + itemWidth;

            horizontalScrollView.scrollTo(newX, horizontalScrollView.getScrollY());

            if (horizontalScrollView.getScrollX() == 0) {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            } else {
                if (horizontalScrollView.getScrollX() + horizontalScrollView.getWidth() >= itemWidth * mResourceLayout.getChildCount()) {
                    mArrowRight.setColorFilter(filter);
                    mArrowLeft.setColorFilter(null);
                } else {
                    mArrowLeft.setColorFilter(null);
                    mArrowRight.setColorFilter(null);
                }
            }
        }
    }

    /**
     * The free label shows only while "free_chest" is present and "free_chest_given" is absent,
     * matching the zero price in the take button. Otherwise the price is formatted into the label
     * and the money2 icon is shown.
     */
    private void updateButton() {
        TextView btn_close_txt = (TextView)dialog().findViewById(R.id.btn_close_text);
        ImageView money2Image = (ImageView)dialog().findViewById(R.id.buy_for_icon);
        String priceText;
        if (mChestinfo.containsKey("free_chest") && !mChestinfo.containsKey("free_chest_given")) {
            priceText = Game.getStringById(R.string.random_chests_open_button_free);
            money2Image.setVisibility(View.GONE);
        } else {
            priceText = String.format(Game.getStringById(R.string.random_chests_open_button2), mPrice);
            money2Image.setVisibility(View.VISIBLE);
        }
        btn_close_txt.setText(priceText);
    }

    /**
     * Clears the static purchase lock; after an affordable purchase starts, this is the only code
     * here that clears it.
     */
    public static void unlockButton() {
        mButtonLocked = false;
    }


    /**
     * Static, so the lock outlives a single window and is shared by every pack window.
     */
    private static boolean mButtonLocked = false;


    /**
     * Creation arguments kept for createLandScapeDialog.
     */
    private class Params {
        public int index;
        public HashMap<String, Object> chestInfo;

        public Params(HashMap<String, Object> chestInfo, int index) {
            this.index = index;
            this.chestInfo = chestInfo;
        }
    }
}
