/*
 * Shows a modal Android dialog for a craft building that is being built, upgraded, repaired or is
 * in another state, with an info panel refreshed once a second and, for the first three states, an
 * instant speed-up button. The static show method refuses a second window while one is open,
 * pauses the cocos2d director and its touch dispatch, then posts construction of the window to the
 * UI thread. createLandScapeDialog fills the layout, starts a one-thread timer whose ticks call
 * update, and builds the action row from the building's state. Dismissal stops the timer, clears
 * the static flag and resumes the director and touches. Speed-up clicks dismiss the dialog and
 * queue the map-controller call on the GL thread.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.buildings.CraftBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class CraftBuildingInUpgradeWindow extends WindowDialog {
    /**
     * Shared by every instance: show sets it, and only actionClose (run from the dismiss listener)
     * clears it, so show does nothing until the open window is dismissed.
     */
    static private boolean showed = false;

    // Menu item identifiers
    private static final int ITEM_SPEEDUP_INSTANT = 0;
    /**
     * These indexes select entries of menuItems in buildWithItems; buildForConfig passes only
     * ITEM_SPEEDUP_INSTANT.
     */
    private static final int ITEM_SPEEDUP_1 = 1;
    private static final int ITEM_SPEEDUP_5 = 2;

    /**
     * The arrays below hold one slot each, so buildWithItems can store only index 0; passing index
     * 1 or 2 would run past them.
     */
    private static final int INFO_ITEMS_COUNT = 1;

    // Declare expanded dialog item controls
    private Button[] _items = new Button[INFO_ITEMS_COUNT];
    private TextView[] _labels = new TextView[INFO_ITEMS_COUNT];
    private TextView[] _priceText = new TextView[INFO_ITEMS_COUNT];
    private ImageView[] _priceImage = new ImageView[INFO_ITEMS_COUNT];

    // Declare dialog context parameters
    private Params mParams;
    // Building shown in this window
    CraftBuilding mBuilding;
    /**
     * Single-thread executor that drives update every 1000 ms; created in createLandScapeDialog
     * and shut down and nulled in actionClose.
     */
    private ScheduledThreadPoolExecutor mTimer;
    private LinearLayout actions;

    LinearLayout infoLayout;

    /**
     * Screen density factor used to turn the 31 dp bottom padding into pixels.
     */
    float density;

    // Initialize building view with passed params
    public CraftBuildingInUpgradeWindow(CraftBuilding building) {
        // Density is read before createDialog so the layout code that uses it sees a set value.
        density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

        mParams = new Params(building);
        createDialog();
    }

    public static void show(final CraftBuilding _building) {
        if (showed)
            return;

        showed = true;

        // Touches and the scene are halted before the dialog exists so the map cannot react
        // underneath it; the dismiss listener reverses both.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        GLSurfaceView view = CCDirector.sharedDirector().getOpenGLView();
        // View.post runs the constructor later on the UI thread, where dialogs must be built; show
        // itself returns at once.
        view.post(new Runnable() {
            @Override
            public void run() {
                new CraftBuildingInUpgradeWindow(_building);
            }
        });

    }

    /**
     * Called on every timer tick; returns at once until createLandScapeDialog has set mBuilding.
     */
    private void update() {
        if (mBuilding == null)
            return;

        Runnable action = new Runnable() {
            @Override
            public void run() {

                // Checked again because the runnable runs later on the UI thread than the outer
                // check.
                if (mBuilding == null) {
                    return;
                }

                // The info container is looked up again on each tick and handed to the building,
                // which writes its current info into it.
                infoLayout = (LinearLayout)dialog().findViewById(R.id.infoLayout);

                mBuilding.buildinginfo(new BuildingWindowNew.TimeListener() {
                    public void timeIsOut() {
                        // While the tutorial is still running the window stays open after the
                        // building's timer ends; otherwise it closes itself.
                        if ((TutorialController.sharedController().isOver() == true))
                            WDDismissDialog();
                    }
                }, infoLayout);
            }
        };

        CCDirector.sharedDirector().getActivity().runOnUiThread(action);

    }

    public void createLandScapeDialog() {
        // mBuilding is copied from the params here, which is what lets update start doing work.
        mBuilding = mParams._building;

        dialog().setContentView(R.layout.building_view_new);

        Button close = (Button) dialog().findViewById(R.id.but_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        // Order on dismiss: actionClose stops the timer and clears the show flag, then the
        // director resumes, touches are re-enabled and discard releases the window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                actionClose();
                CCDirector.sharedDirector().resume();

                CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
                discard();
            }
        });

        String name = mParams._building.name();

        ImageView image = (ImageView) dialog().findViewById(R.id.image);

        TextView text = (TextView) dialog().findViewById(R.id.title);
        text.setText(Game.getStringById(name));

        RelativeLayout layout = (RelativeLayout) dialog().findViewById(R.id.all_layout);
        // Only the bottom padding changes, to 31 dp; for example density 2.0 gives 62 px, density
        // 1.5 gives 46 px.
        layout.setPadding(layout.getPaddingLeft(),
                layout.getPaddingTop(),
                layout.getPaddingRight(),
                (int) (31.0 * density));

        // Initial delay 0 queues the first refresh at once; each tick posts to the GL view, whose
        // post runs on the UI thread, and update then runs the refresh there.
        mTimer = new ScheduledThreadPoolExecutor(1);
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                });
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);

        // The icon is decoded from the building name, not from iconName; a decode failure is
        // printed and the image keeps its layout default.
        if (mBuilding.iconName() != null) {
            try {
                image.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(name)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        actions = (LinearLayout) dialog().findViewById(R.id.actions_layout);

        // Buttons are added to the actions layout according to the building state; see
        // buildContextMenu.
        buildContextMenu(actions);	// Build menu items

        // Heights are read in onShow so the info layout has been measured; imageView2 is stretched
        // to match it before appear runs.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                RelativeLayout infoLayout = (RelativeLayout) dialog().findViewById(R.id.info_text_image_layout);
                ImageView namelayout = (ImageView) dialog().findViewById(R.id.imageView2);

                namelayout.getLayoutParams().height = infoLayout.getHeight();

                appear();
            }
        });

        dialog().show();
    }

    private void constaractInfo() {

    }

    // Helper method being used to build context menu items
    private void buildWithItems(final int[] items, int itemsCount, final LinearLayout layoutItem) {
        // All three costs are formatted even when only the instant item is built.
        String instantHintCost = AndroidHelpers.formatNumberWithComas2(mBuilding.instantFinishCost());
        String speedup1Cost = AndroidHelpers.formatNumberWithComas2(mBuilding.speedup1Cost());
        String speedup5Cost = AndroidHelpers.formatNumberWithComas2(mBuilding.speedup5Cost());

        // Menu item descriptor
        class ItemActionInfo {
            public ItemActionInfo(int buttonImage_, int captionTest_, String priceText_, int priceTextImage_, View.OnClickListener action_) {
                buttonImage = buttonImage_;
                captionText = captionTest_;
                priceText = priceText_;
                priceTextImage = priceTextImage_;
                action = action_;

            }

            int buttonImage;        // Menu item icon identifier
            int captionText;        // Menu item title
            String priceText;         // Menu item price
            int priceTextImage;     // Menu item price icon identifier
            View.OnClickListener action;        // Menu item action callback
        }

        // Initialize list of available menu items
        final ItemActionInfo menuItems[] = {
                new ItemActionInfo(R.drawable.building_speed_total_btn, R.string.actionSpeedupInstantByHint, instantHintCost, R.drawable.piastr_small, new View.OnClickListener() {
                    public void onClick(View view) {
                        WDDismissDialog();

                        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                actionSpeedupInstant();
                            }
                        });
                    }
                }),
                new ItemActionInfo(R.drawable.building_speed_25_btn, R.string.actionSpeedup1ByHint, speedup1Cost, R.drawable.dollars_small, new View.OnClickListener() {
                    public void onClick(View view) {
                        WDDismissDialog();

                        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                actionSpeedup1();
                            }
                        });
                    }
                }),
                new ItemActionInfo(R.drawable.building_speed_50_btn, R.string.actionSpeedup1ByHint, speedup5Cost, R.drawable.dollars_small, new View.OnClickListener() {
                    public void onClick(View view) {
                        WDDismissDialog();
                        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                actionSpeedup5();
                            }
                        });
                    }
                })
        };

        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Process each menu item provided
        for (int i = 0; i < itemsCount; i++)
        {
            // The value from items is both the index into menuItems and the slot in the stored
            // control arrays.
            int index = items[i];

            ItemActionInfo info = menuItems[index];
            // Inflated without attaching, then added explicitly, so the row gets layout params
            // from layoutItem.
            View item = inflater.inflate(R.layout.building_view_action, layoutItem, false);
            layoutItem.addView(item);

            Button button = (Button) item.findViewById(R.id.actionImage);
            button.setBackgroundResource(info.buttonImage);
            button.setOnClickListener(info.action);

            _items[index] = button;

            TextView actionText = (TextView) item.findViewById(R.id.actionText);
            actionText.setText(info.captionText);
            _labels[index] = actionText;

            ImageView priceImage = (ImageView) item.findViewById(R.id.priceImage);
            // A price icon of -1 hides the icon; none of the three descriptors above use -1, so
            // the icon is always shown for them.
            if (info.priceTextImage == -1) {
                priceImage.setVisibility(View.GONE);
            } else {
                priceImage.setVisibility(View.VISIBLE);
                priceImage.setBackgroundResource(info.priceTextImage);
            }

            _priceImage[index] = priceImage;

            TextView priceText = (TextView) item.findViewById(R.id.actionTextPrice);
            if (info.priceText.equals("")) {
                priceText.setVisibility(View.GONE);
            } else {
                priceText.setVisibility(View.VISIBLE);
                priceText.setText(info.priceText);
            }

            _priceText[index] = priceText;

            // When both price parts are hidden, the bottom layout shrinks to wrap its content with
            // a 2 px top margin.
            if (info.priceTextImage == -1 && info.priceText.equals("")) {
                RelativeLayout bottomLayout = (RelativeLayout) item.findViewById(R.id.bottomLayout);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
                params.setMargins(0, 2, 0, 0);
                params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                bottomLayout.setLayoutParams(params);
            }
        }
    }

    // Initialize menu items for each particular dialog configuration
    private void buildForConfig(int config, LinearLayout layoutItem) {
        // Only configuration 0 has menu items
        if (config != 0) {
            // A null array is passed with count 0, so the loop in buildWithItems never reads it.
            int[] items = null;          //	No menu items available
            int itemsCount = 0;
            buildWithItems(items, itemsCount, layoutItem);
        } else {
            int[] items = new int[]{
                    ITEM_SPEEDUP_INSTANT
            };
            int itemsCount = 1;
            buildWithItems(items, itemsCount, layoutItem);
        }
    }

    // Resolve menu configuration to be used for current building
    private void buildContextMenu(LinearLayout layoutItem) {
        // Default configuration shows no menu items
        int menuConfig = 2;
        // Building, upgrading and repairing map to config 0; broken and locked to 1; destroying to
        // 3; any other state keeps 2. Only 0 adds a button, e.g. STATE_UPGRADING gives one instant
        // speed-up row.
        switch (mBuilding.state()) {
            case Building.STATE_BUILDING:
            case Building.STATE_UPGRADING:
            case Building.STATE_REPAIRING:
                menuConfig = 0;
                break;
            case Building.STATE_BROKEN:
            case Building.STATE_LOCKED:
                menuConfig = 1;
                break;
            case Building.STATE_DESTROYING:
                menuConfig = 3;
                break;
        }

        buildForConfig(menuConfig, layoutItem);

        // Hide the instant speed-up item if the building can't be sped up
        if (_items[ITEM_SPEEDUP_INSTANT] != null) {
            // The controller decides whether the building can be sped up; if not, the row is
            // hidden.
            setItem(ITEM_SPEEDUP_INSTANT, ServiceLocator.getMap().getController().canSpeedupBuilding(mBuilding));
        }
    }

    // Speed-up actions requested from the menu items
    private void actionSpeedupInstant() {
        // Each action returns quietly with no building; otherwise it plays the click and hands the
        // building to the map controller.
        if (mBuilding == null)
            return;

        SoundSystem.playSound(R.raw.mouse_click);
        ServiceLocator.getMap().getController().speedupInstantBuilding(mBuilding);
    }

    private void actionSpeedup1() {
        if (mBuilding == null)
            return;

        SoundSystem.playSound(R.raw.mouse_click);
        ServiceLocator.getMap().getController().speedup1Building(mBuilding);
    }

    private void actionSpeedup5() {
        if (mBuilding == null)
            return;

        SoundSystem.playSound(R.raw.mouse_click);
        ServiceLocator.getMap().getController().speedup5Building(mBuilding);
    }

    // Hide the menu item's row when it is not available
    private void setItem(int index, boolean enabled) {
        // Only hides: the button's parent view is set to GONE when disabled, and nothing here
        // shows it again when enabled is true.
        if (!enabled) {
            View parent = (View) _items[index].getParent();
            parent.setVisibility(View.GONE);
        }
    }

    public static TextView constructTextView(String text, String color, boolean isBold) {
        // Default text size 14.
        return constaractTextView(text, color, isBold, 14);
    }

    public static TextView constaractTextView(String text, String color, boolean isBold, int textSize) {
        // Built on the application context; Color.parseColor throws IllegalArgumentException if
        // color cannot be parsed.
        Context context = CCDirector.sharedDirector().getActivity().getApplicationContext();
        TextView caption = new TextView(context);
        caption.setText(text);
        caption.setTextColor(Color.parseColor(color));
        if (isBold)
            caption.setTypeface(null, Typeface.BOLD);
        // The single-argument setTextSize uses scaled pixels, and the bottom padding is 4 times
        // Constants.DENSITY in pixels.
        caption.setTextSize(textSize);
        caption.setPadding(0, 0, 0, (int) (Constants.DENSITY * 4));

        return caption;
    }

    // Stop the update timer and allow the window to be shown again
    private void actionClose() {

        // shutdownNow stops further ticks; nulling the field makes a second call skip this block.
        if (mTimer != null) {
            mTimer.shutdownNow();
            mTimer = null;
        }

        // Clearing the flag lets the next show call open a new window.
        showed = false;
    }

    // Dialog construction parameters
    private class Params {
        /**
         * Holds the building passed to the constructor until createLandScapeDialog copies it into
         * mBuilding.
         */
        CraftBuilding _building = null;

        public Params(CraftBuilding building) {
            _building = building;
        }
    }
}
