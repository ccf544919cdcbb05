/*
 * Shows a timed event window that lists groups of buildings, marks which ones the player owns on
 * the map or in the warehouse, and hands out free reward buildings. The static show() keeps one
 * window at a time and builds it on the UI thread; createLandScapeDialog then fills the layout
 * from the options map, groups the buildings by group_id and starts a one-second countdown on a
 * background executor. Each group has a reward cell, and the window has one final reward. Taken
 * flags are read from and written to the active manyBuildingsPack event handler. Dismissal stops
 * the executor, unregisters the hide observer and clears the static guard.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.network.ManyBuildingsPackEventHandler;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class ManyBuildingsEventWindow extends WindowDialog {
    /**
     * Listens for the "ActionHideShop" notification and dismisses the dialog; it is registered
     * while the window is built and removed on dismiss and in actionCancel.
     */
    private NotificationObserver mCloseWindowObserver;
    /**
     * The same map as mParams.options, kept so that click handlers can read the buildings list and
     * the reward name.
     */
    private HashMap<String, Object> mOptions;
    /**
     * Group id string mapped to the list of building entries in that group, filled by
     * fillBuildingGroups before makeBuildingsGroups reads it.
     */
    private HashMap<String, Object> mBuildings;
    private Params mParams;
    /**
     * Seconds left on the countdown, decremented on the executor thread and read on the UI thread
     * to format the clock.
     */
    private long mTime;
    private TextView mTimerText;
    /**
     * Single-thread ticker that calls updateTimer each second; set to null once shut down so the
     * dismiss listener and the zero-time branch do not shut it down twice.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    /**
     * Guard against opening a second window: set by show() on the calling thread and cleared on
     * the GL thread after dismissal or in initDialogFail.
     */
    private static boolean showed = false;

    @Override
    public void initDialogFail() {
        // Clears the guard so that a later show() call can try again after the dialog could not be
        // created.
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        // The content view must be set before any findViewById call below, and fillBuildingGroups
        // must run before makeBuildingsGroups because the latter reads mBuildings.
        HashMap<String, Object> options = mParams.options;
        dialog().setContentView(R.layout.many_buildings_event_view);
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Stopping the ticker here covers every way of closing, so updateTimer stops
                // posting to a dismissed dialog.
                if (mExecutor != null) {
                    mExecutor.shutdownNow();
                    mExecutor = null;
                }
                // The guard is cleared through the GL view's event queue rather than directly, so
                // it runs on the GL rendering thread.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {

                    @Override
                    public void run() {
                        showed = false;
                    }
                });
                NotificationCenter.defaultCenter().removeObserver(mCloseWindowObserver);
                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });
        mOptions = options;
        mCloseWindowObserver = new NotificationObserver("ActionHideShop") {
            @Override
            public void onMessage(Object sender, Object arguments) {
                dialog().dismiss();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mCloseWindowObserver);
        // Looks up the active manyBuildingsPack event; the window reads and writes the
        // final-reward flag through this handler.
        final ManyBuildingsPackEventHandler handler = (ManyBuildingsPackEventHandler) ServiceLocator.getEvents().getActiveEventByType("manyBuildingsPack").handler();
        Button button = (Button) dialog().findViewById(R.id.cancel_but);

        // The cancel button acts as the claim button for the final reward until that reward is
        // taken.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The final reward is offered only when every listed building exists on the map or
                // in the warehouse; otherwise a warning alert is shown.
                if (canTakeFinalReward()) {
                    final String name = String.valueOf(mOptions.get("reward"));
                    HashMap<String, Object> info = new HashMap<String, Object>();
                    info.putAll(ServiceLocator.getMapObjectInfo().info(name));
                    info.put("secondButton", "actionWarehouseStoreHint");
                    // The second button creates the reward building straight into the warehouse
                    // instead of placing it, then offers to open the warehouse window.
                    info.put("secondButtonListener", new BlockWindow.OnClickListener() {
                        @Override
                        public void onClick() {
                            ServiceLocator.getWarehouse().storeSpecialBuilding(ServiceLocator.getMap().createBuilding(name), false);
                            AlertLayer.showAlert(Game.getStringById(R.string.gratsTitleText), Game.getStringById(R.string.fb_reward_moved_to_store), Game.getStringById(R.string.buttonOkText), new AlertLayer.OnClickListener() {
                                @Override
                                public void onClick() {
                                    WarehouseWindow.show();
                                }
                            });
                        }
                    });
                    // Marks the info window as a free grant, so placing the reward does not charge
                    // its price.
                    info.put("forFree", true);
                    InfoWindow.showWithSecondButton(name, true, info, new MapPlacingLayer.ModeListener() {
                        @Override
                        public void yes() {
                            // The taken flag is set when the player accepts placement in the
                            // info window, and also when storing to the warehouse through the
                            // second button, since the info window calls yes() after it.
                            handler.setLastAwardTaken(true);
                            LogManager.instance().logEvent("big_black_friday_reward_taken", "building", name, "main_reward", "true");
                        }

                        @Override
                        public void no() {

                        }
                    });
                } else {
                    AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(R.string.christmas_event_not_done), Game.getStringById(R.string.buttonOkText), null);
                }
            }
        });
        // Once the final reward is taken, the button is relabeled and its claim listener is
        // replaced with a plain close action.
        if (handler.isLastAwardTaken()) {
            TextView textView = (TextView)dialog().findViewById(R.id.button2_text);
            textView.setText(Game.getStringById(R.string.buttonCloseText));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionCancel();
                }
            });
        }
        Button closeButton = (Button) dialog().findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionCancel();
            }
        });
        TextView titleView = (TextView) dialog().findViewById(R.id.buy_set_title);
        TextView textView = (TextView) dialog().findViewById(R.id.buy_set_text);

        String title = (String) options.get("title");
        String text = (String) options.get("text");

        // Title and text keep the layout's defaults when the options map lacks them.
        if (title != null)
            titleView.setText(title);
        if (text != null)
            textView.setText(text);
        mTime = mParams.time;
        mTimerText = (TextView) dialog().findViewById(R.id.clockText);
        // Runs once before the ticker starts so the clock shows a value at once; because
        // updateTimer decrements first, a time of 10 shows 9 immediately.
        updateTimer();
        mExecutor = new ScheduledThreadPoolExecutor(1);
        // First tick after 1000 ms, then every 1000 ms on the executor thread; updateTimer posts
        // its view changes back to the UI thread.
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {

                updateTimer();

            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
        fillBuildingGroups((ArrayList<HashMap<String, Object>>) options.get("buildings"));
        makeRewardBuilding(String.valueOf(options.get("reward")));
        makeBuildingsGroups();
        dialog().show();
    }

    /**
     * Stores the arguments in mParams, which createLandScapeDialog reads for the title, text,
     * buildings, reward and countdown, before calling createDialog().
     */
    private ManyBuildingsEventWindow(long time, HashMap<String, Object> options) {
        mParams = new Params(time, options);
        createDialog();
    }

    public static void show(final long time, final HashMap<String, Object> options) {
        // A second call while a window is open or pending returns at once; the flag is set before
        // the post so that two quick calls do not both create a window.
        if (showed)
            return;
        showed = true;
        // View.post runs the construction on the UI thread, where the dialog and its views must be
        // created.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new ManyBuildingsEventWindow(time, options);
            }
        });
    }

    /**
     * Called once when the dialog is built, so the cells show the counts and taken flags of that
     * moment; group order follows HashMap iteration, not the order of the input list.
     */
    private void makeBuildingsGroups() {
        LinearLayout layout = (LinearLayout) dialog().findViewById(R.id.groups_layout);
        layout.removeAllViews();
        for (String key : mBuildings.keySet()) {
            layout.addView(getGroupLayout((ArrayList<HashMap<String, Object>>) mBuildings.get(key)));
        }
    }

    /**
     * Inflates one group card: the entry flagged reward_in_group goes into the reward slot and the
     * others go into the row of group buildings. If several entries are flagged, the last one
     * supplies rewardInfo; if none is, rewardInfo stays empty and String.valueOf turns its missing
     * values into the text "null".
     */
    public View getGroupLayout(final ArrayList<HashMap<String, Object>> group) {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.many_buildings_group_layout, null, false);
        HashMap<String, Object> rewardInfo = new HashMap<String, Object>();
        LinearLayout groupBuildingsLayout = (LinearLayout) layout.findViewById(R.id.group_buildings_layout);
        groupBuildingsLayout.removeAllViews();
        RelativeLayout rewardLayout = (RelativeLayout) layout.findViewById(R.id.rewardLayout);
        rewardLayout.removeAllViews();
        for (HashMap<String, Object> buildingInfo : group) {
            if (AndroidHelpers.getBooleanValue(buildingInfo.get("reward_in_group"))) {
                rewardLayout.addView(getGroupBuildingView(group, buildingInfo, true));
                rewardInfo = buildingInfo;
            } else {
                groupBuildingsLayout.addView(getGroupBuildingView(group, buildingInfo, false));
            }
        }

        final ManyBuildingsPackEventHandler handler = (ManyBuildingsPackEventHandler) ServiceLocator.getEvents().getActiveEventByType("manyBuildingsPack").handler();
        RelativeLayout ribbonLayout = (RelativeLayout) layout.findViewById(R.id.ribbon_layout);
        // The ribbon is hidden once the group reward is taken, pulses while it can be claimed, and
        // otherwise keeps the visibility set in the layout.
        if (handler.isFreeAwardBuildingTaken(String.valueOf(rewardInfo.get("building")))) {
            ribbonLayout.setVisibility(View.GONE);
        } else if (canTakeGroupReward(group)) {
            ribbonLayout.setVisibility(View.VISIBLE);
            // Scales from full size to 85% around the view's center over 750 ms and back,
            // repeating forever, which gives a 1.5-second pulse.
            ScaleAnimation scale = new ScaleAnimation(1, 0.85f, 1, 0.85f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(750);
            scale.setRepeatCount(Animation.INFINITE);
            scale.setRepeatMode(Animation.REVERSE);
            ribbonLayout.setAnimation(scale);
        }

        String rewardBuild = String.valueOf(rewardInfo.get("text"));
        TextView text = (TextView) layout.findViewById(R.id.group_title);

        text.setText(rewardBuild);

        return layout;
    }

    /**
     * True only if every entry in the options buildings list, including reward-flagged entries,
     * has at least one instance on the map or in the warehouse; an empty list yields true.
     */
    private boolean canTakeFinalReward() {
        for (HashMap<String, Object> buildingInfo: (ArrayList<HashMap<String, Object>>) mOptions.get("buildings")) {
            String buildingName = String.valueOf(buildingInfo.get("building"));
            long built = ServiceLocator.getMap().countBuildingsByName(buildingName, true);
            built += ServiceLocator.getWarehouse().countBuildingsByName(buildingName, true, true);
            if (built <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the group in list order and returns true as soon as it reaches the reward entry, so
     * only entries before it are checked. For example, in [A, R, B] with R flagged, the result is
     * true when A is owned, whatever B's count.
     */
    private boolean canTakeGroupReward(final ArrayList<HashMap<String, Object>> group) {
        for (HashMap<String, Object> buildingInfo : group) {
            String buildingName = String.valueOf(buildingInfo.get("building"));
            if (AndroidHelpers.getBooleanValue(buildingInfo.get("reward_in_group"))) {
                return true;
            } else {
                long built = ServiceLocator.getMap().countBuildingsByName(buildingName, true);
                built += ServiceLocator.getWarehouse().countBuildingsByName(buildingName, true, true);
                if (built <= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds one building cell; isReward selects the reward-slot behavior for the check mark, the
     * price and the click action.
     */
    public View getGroupBuildingView(final ArrayList<HashMap<String, Object>> group, HashMap<String, Object> item, final boolean isReward) {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.many_buildings_cell, null, false);
        final String name = String.valueOf(item.get("building"));

        TextView label_name = (TextView) root.findViewById(R.id.label_name);
        ImageView img = (ImageView) root.findViewById(R.id.image);

        // The building name doubles as the string resource key for the displayed label.
        label_name.setText(Game.getStringById(name));

        // An icon that fails to load or decode is printed and skipped, so the cell still appears
        // with the layout's default image.
        try {
            Bitmap bmp = AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(name));
            if (bmp != null) {
                img.setImageBitmap(bmp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final ManyBuildingsPackEventHandler handler = (ManyBuildingsPackEventHandler) ServiceLocator.getEvents().getActiveEventByType("manyBuildingsPack").handler();

        // The owned count adds buildings on the map and in the warehouse; any count above zero
        // counts as owned.
        long builtCount = 0;
        builtCount += ServiceLocator.getMap().countBuildingsByName(name, true);
        builtCount += ServiceLocator.getWarehouse().countBuildingsByName(name, true, true);

        if (isReward) {
            // A reward cell is checked only when the reward was both claimed and is still owned; a
            // plain cell needs ownership alone.
            if (builtCount > 0 && handler.isFreeAwardBuildingTaken(name)) {
                root.findViewById(R.id.checkImage).setVisibility(View.VISIBLE);
            } else {
                root.findViewById(R.id.checkImage).setVisibility(View.INVISIBLE);
            }
        } else {
            if (builtCount > 0) {
                root.findViewById(R.id.checkImage).setVisibility(View.VISIBLE);
            } else {
                root.findViewById(R.id.checkImage).setVisibility(View.INVISIBLE);
            }
        }

        // discount
        ImageView discountIcon = (ImageView)root.findViewById(R.id.image_right_bottom_corner);
        // The discount badge is hidden unless the building info has a positive discount.
        int discount = itemDiscount(name);
        discountIcon.setVisibility(discount > 0 ? View.VISIBLE : View.GONE);
        if(discount > 0) {
            Bitmap bmpDiscount = getDiscountIcon(discount);
            if(bmpDiscount != null) {
                discountIcon.setImageBitmap(bmpDiscount);
            }
        }

        String panel = getBuildingPanel(name);
        Bitmap imagePanel = ServiceLocator.getContentService().getImage("shop/" + panel + ".png");

        // The price row is filled for plain cells and for reward cells already claimed; an
        // unclaimed reward cell keeps the layout's default price views.
        if (!isReward || (isReward && handler.isFreeAwardBuildingTaken(name))) {
            TextView priceView = (TextView) root.findViewById(R.id.label_price);
            ImageView priceTypeView = (ImageView) root.findViewById(R.id.price_type);
            Bitmap priceType = null;
            priceView.setText(itemPrice(name));
            // 1 = dollars, 2 = piastres
            switch (itemPriceType(name)) {
                case 1:
                    priceType = ServiceLocator.getContentService().getImage("dollarsSmall.png");
                    break;
                case 2:
                    priceType = ServiceLocator.getContentService().getImage("piastrSmall.png");
                    break;
                default:
                    break;
            }
            // With a price type other than 1 or 2, a null bitmap is set and the currency icon is
            // cleared.
            priceTypeView.setImageBitmap(priceType);
        }

        ImageView iconPanel = (ImageView) root.findViewById(R.id.iconPanel);
        iconPanel.setImageBitmap(imagePanel);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reward cell clicks: a claimed reward opens a plain info window, a completed
                // group opens the free grant with the warehouse option, and an incomplete group
                // opens InfoWindow.show(name, true).
                if (isReward) {
                    if (canTakeGroupReward(group)) {
                        if (handler.isFreeAwardBuildingTaken(name)) {
                            InfoWindow.show(name);
                        } else {
                            HashMap<String, Object> info = new HashMap<String, Object>();
                            info.putAll(ServiceLocator.getMapObjectInfo().info(name));
                            info.put("secondButton", "actionWarehouseStoreHint");
                            info.put("secondButtonListener", new BlockWindow.OnClickListener() {
                                @Override
                                public void onClick() {
                                    ServiceLocator.getWarehouse().storeSpecialBuilding(ServiceLocator.getMap().createBuilding(name), false);
                                    AlertLayer.showAlert(Game.getStringById(R.string.gratsTitleText), Game.getStringById(R.string.fb_reward_moved_to_store), Game.getStringById(R.string.buttonOkText), new AlertLayer.OnClickListener() {
                                        @Override
                                        public void onClick() {
                                            WarehouseWindow.show();
                                        }
                                    });
                                }
                            });
                            info.put("forFree", true);
                            InfoWindow.showWithSecondButton(name, true, info, new MapPlacingLayer.ModeListener() {
                                @Override
                                public void yes() {
                                    // Marks the group reward taken when placement is accepted,
                                    // and after the warehouse button above, since the info
                                    // window calls yes() after it.
                                    handler.setFreeAwardBuildingTaken(name, true);
                                    LogManager.instance().logEvent("big_black_friday_reward_taken", "building", name, "main_reward", "false");
                                }

                                @Override
                                public void no() {

                                }
                            });
                        }
                    } else {
                        InfoWindow.show(name, true);
                    }
                } else {
                    InfoWindow.show(name);
                }
            }
        });

        return root;
    }

    /**
     * Maps the building's region to a shop panel: 4 gives water, 2 beach, 1 land, and any other
     * value, including a missing one read through getIntValue, gives default.
     */
    private String getBuildingPanel(String buildingName){
        HashMap<String, Object> buildingInfo = ServiceLocator.getMapObjectInfo().info(buildingName);
        int region = AndroidHelpers.getIntValue(buildingInfo.get("region"));
        if(region == 4)
            return "shop_panel_water";
        else if(region == 2)
            return "shop_panel_beach";
        else if(region == 1)
            return "shop_panel_land";
        else
            return "shop_panel_default";
    }

    /**
     * Sets the final reward's icon and makes the info image open the reward's info window;
     * claiming goes through the cancel button instead.
     */
    private void makeRewardBuilding(String rewardBuildingName) {
        final String rewardBuilding = rewardBuildingName;
        ImageView rewardImage = (ImageView) dialog().findViewById(R.id.rewardImage);

        ImageView rewardInfoImage = (ImageView) dialog().findViewById(R.id.rewardInfoImage);
        rewardInfoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InfoWindow.show(rewardBuilding, true);
            }
        });

        try {
            Bitmap bmp = AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(rewardBuildingName));
            if (bmp != null) {
                rewardImage.setImageBitmap(bmp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the executor thread each second and once on the UI thread during setup; the value is
     * clamped at zero so extra ticks before shutdown cannot go negative.
     */
    private void updateTimer() {
        mTime--;
        mTime = Math.max(mTime, 0);
        if (mTime == 0) {
            // At zero the ticker is stopped and the dialog dismissed on the UI thread; any
            // exception there, for example from a ticker already cleared by the dismiss listener,
            // is printed and ignored.
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mExecutor.shutdownNow();
                        mExecutor = null;
                        dialog().dismiss();
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            });
        } else {
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The long is cast to int for the formatter; Helpers.timeStrSecond decides how
                    // the seconds are shown.
                    mTimerText.setText(Helpers.timeStrSecond((int) mTime));
                }
            });
        }
    }

    /**
     * Holds the constructor arguments until createLandScapeDialog runs.
     */
    private class Params {
        public long time;
        public HashMap<String, Object> options;
        public Params(long time, HashMap<String, Object> options) {
            this.time = time;
            this.options = options;
        }
    }

    /**
     * Groups entries by String.valueOf(group_id) and keeps input order inside each group; ids 1,
     * 2, 1 for entries a, b, c give {"1": [a, c], "2": [b]}. Entries without a group_id share the
     * key "null".
     */
    private void fillBuildingGroups(ArrayList<HashMap<String, Object>> buildings) {
        mBuildings = new HashMap<String, Object>();
        for (HashMap<String, Object> item : buildings) {
            String group_id = String.valueOf(item.get("group_id"));
            if (mBuildings.containsKey(group_id)) {
                ((ArrayList<HashMap<String, Object>>) mBuildings.get(group_id)).add(item);
            } else {
                ArrayList<HashMap<String, Object>> filledGroups = new ArrayList<HashMap<String, Object>>();
                filledGroups.add(item);
                mBuildings.put(group_id, filledGroups);
            }
        }
        Log.e("", "filledGroups:" + mBuildings);
    }

    private int itemDiscount(String buildingName) {
        HashMap<String, Object> buildingInfo = ServiceLocator.getMapObjectInfo().info(buildingName);

        // The discount value is unboxed as an int, so the info map must hold it as an Integer.
        return buildingInfo.containsKey("discount") ? (int) buildingInfo.get("discount") : 0;
    }

    /**
     * Returns the price as text, reduced by the economy bonus percentage. With a bonus of 20 the
     * factor is 0.8, so money1 of 500 shows "400". money2 is used when money1 is missing or not
     * positive, and a building with neither yields an empty string.
     */
    private String itemPrice(String buildingName) {
        HashMap<String, Object> buildingInfo = ServiceLocator.getMapObjectInfo().info(buildingName);

        float economyBonus = ServiceLocator.getBonuses().instantBonusValue("economyBonus", null);
        float economyBonusKoeff = 1.0f - economyBonus / 100.0f;

        String res = "";

        Object tmp = buildingInfo.get("money1");
        if (tmp != null && ((Integer) tmp > 0)) {
            res = res + String.valueOf(Math.round(AndroidHelpers.getLongValue(tmp) * economyBonusKoeff));
        } else {

            tmp = buildingInfo.get("money2");
            if (tmp != null) {
                res = res + String.valueOf(Math.round(AndroidHelpers.getLongValue(tmp) * economyBonusKoeff));
            }
        }

        return res;
    }

    /**
     * Returns 1 when money1 is present and non-zero, and 2 in every other case, including when
     * both prices are missing.
     */
    private int itemPriceType(String buildingName) {
        HashMap<String, Object> buildingInfo = ServiceLocator.getMapObjectInfo().info(buildingName);

        Object tmp = buildingInfo.get("money1");
        if (tmp != null && (Integer) tmp != 0)
            return 1;
        return 2;
    }

    private Bitmap getDiscountIcon(int discount) {
        // Looks for a discount-specific badge first, for example "sale/sale_30.png" for 30, then
        // falls back to the generic "sale/sale.png"; load errors are swallowed, so the result can
        // be null.
        String path = String.format("sale/sale_%d.png", discount);
        Bitmap bmp = null;
        try {
            bmp = ServiceLocator.getContentService().getImage(path);
        } catch (Exception e) {}
        if(bmp == null) {
            try {
                bmp = ServiceLocator.getContentService().getImage("sale/sale.png");
            } catch (Exception e) {}
        }
        return bmp;
    }

    /**
     * Shared close action for the close button and for the cancel button once the final reward is
     * taken; plays a click before dismissing.
     */
    private void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);

        // The observer is also removed on dismiss, which covers closing by timer, "ActionHideShop"
        // or the final-reward button.
        NotificationCenter.defaultCenter().removeObserver(mCloseWindowObserver);
        dialog().dismiss();
    }
}
