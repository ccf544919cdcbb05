/*
 * Shows a modal Android dialog for one map building. It lists the actions the building's current
 * state allows and hands the chosen action to the map controller or the warehouse service.
 * showWithBuilding blocks a second window with a static flag, turns off cocos2d touch dispatch and
 * posts construction to the GL view. The constructor stores the building in Params, then calls the
 * inherited createDialog. The content is built in the overridden createLandScapeDialog, which
 * wires the listeners, a one-second timer, tutorial gating and a map-loaded observer, then builds
 * the menu by mapping state to config, config to item list, and item list to inflated buttons.
 * Most clicks dismiss the dialog and queue their action onto the GL thread; dismissal restores
 * touch dispatch, removes the observer, stops the timer and clears the static flag.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.buildings.AdminBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

public class BuildingWindow extends WindowDialog
{
    /**
     * Menu configurations chosen by buildContextMenu from the building state; each one selects a
     * fixed item list in buildForConfig.
     */
    public static final int CONFIG_PROCESS = 0;
    public static final int CONFIG_BROKEN = 1;
    public static final int CONFIG_WORKING = 2;
    public static final int CONFIG_DESTROYING = 3;

    /**
     * Item ids are used as indexes into the actions table in buildWithItems and into
     * _items/_labels, so their values must follow the order of that table's entries, 0 for upgrade
     * up to 9 for cancel.
     */
    public static final int ITEM_UPGRADE = 0;
    public static final int ITEM_REPAIR = 1;
    public static final int ITEM_COLLECT = 2;
    public static final int ITEM_SPEEDUP_INSTANT = 3;
    public static final int ITEM_SPEEDUP_1 = 4;
    public static final int ITEM_SPEEDUP_5 = 5;
    public static final int ITEM_MOVE = 6;
    public static final int ITEM_DESTROY = 7;
    public static final int ITEM_WAREHOUSE_STORE = 8;
    public static final int ITEM_CANCEL = 9;

    /**
     * Length of _items and _labels; it must cover every ITEM_ id, since ids index those arrays
     * directly.
     */
    public static final int INFO_ITEMS_COUNT = 10;
    Button closeButton;
    TextView infoView;

    /**
     * Building whose actions are offered; upgrade, move and warehouse store set it to null after
     * handing it over, and the action methods that check for null return early, so a second queued
     * action on the same window does nothing.
     */
    private Building _building;

    /**
     * Only slots for items in the current config are filled; the rest stay null, and
     * buildContextMenu tests for null before enabling an item.
     */
    private Button[] _items = new Button[INFO_ITEMS_COUNT];
    private TextView[] _labels = new TextView[INFO_ITEMS_COUNT];

    public interface TimeListener
    {
        void timeIsOut();
    }

    /**
     * Shared by all instances: set in showWithBuilding, and cleared on dismiss, on each tutorial
     * early exit and in initDialogFail, so a showWithBuilding call made while it is set is
     * ignored.
     */
    private static boolean showed = false;
    private Params mParams;
    private NotificationObserver mMapLoadedObserver;
    /**
     * Screen density read when the instance is created; addTutorArrow multiplies the arrow
     * coordinates by it to get pixel margins, so a left value of 30 becomes 60 px at density 2.
     */
    float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
    /**
     * Passed to setDispatchEvents when the dialog is dismissed; the warehouse-store action sets it
     * to false, so map touches stay off after that dismissal.
     */
    private boolean allowDispatchAfterClose = true;

    /**
     * mParams must be assigned before createDialog runs, because the content builder reads the
     * building from it rather than from the argument.
     */
    public BuildingWindow(Building building)
    {
        mParams = new Params(building);
        createDialog();
    }

    /**
     * The flag is set before posting, so repeated taps made before the posted runnable runs are
     * ignored. Touch dispatch is turned off at once, so the map gets no touches while the window
     * is being built on the GL view's thread.
     */
    public static void showWithBuilding(final Building building)
    {
        if (showed)
            return;
        showed = true;

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run() {
                new BuildingWindow(building);
            }
        });
    }

    @Override
    public void createLandScapeDialog() {
        // Copies the building from Params into the field that the menu checks and the action
        // methods use.
        _building = mParams.building;
        final String buildingName = _building.name();

        dialog().setContentView(R.layout.building_view);
        Button closeBtn = (Button) dialog().findViewById(R.id.but_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        final ScheduledThreadPoolExecutor timer = new  ScheduledThreadPoolExecutor(1);
        // Touch dispatch is restored at once on the dismissing thread. Removing the observer,
        // stopping the timer and clearing showed are queued on the GL thread, so a new window can
        // only open after that queued work has run.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                CCTouchDispatcher.sharedDispatcher().setDispatchEvents(allowDispatchAfterClose);
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run()
                    {
                        NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
                        timer.shutdownNow();
                        showed = false;
                    }
                });
                discard();
            }
        });

        // appear runs only once the dialog is actually on screen, not when it is built.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });

        ImageView imageView = (ImageView) dialog().findViewById(R.id.image);
        TextView titleView = (TextView) dialog().findViewById(R.id.title);
        infoView = (TextView) dialog().findViewById(R.id.info_text);
        imageView.setAdjustViewBounds(true);
        // The 130 px height cap takes effect only because adjustViewBounds is enabled on the line
        // above.
        imageView.setMaxHeight(130);

        // The title is looked up as a game string keyed by the building's name.
        titleView.setText(Game.getStringById(buildingName));
        Button button = (Button)dialog().findViewById(R.id.but_close);

        // Fires at once and then every 1000 ms on the executor's single thread, and posts update
        // onto the GL view's thread each time. The executor is shut down on dismiss or in a
        // tutorial early exit, which stops the ticks.
        timer.scheduleAtFixedRate(new TimerTask() {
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

        // The icon is loaded only when the building reports an icon name, but the file looked up
        // is the building name, or the skin for the admin building. Any decode exception is
        // printed and the window shows with no image.
        if (_building.iconName() != null)
        {
            try
            {
                String fileName = buildingName;
                // The cast assumes a building named "admin" is always an AdminBuilding; another
                // class with that name would throw ClassCastException, which the catch below
                // absorbs.
                if (fileName.equals("admin"))
                {
                    AdminBuilding b = (AdminBuilding) _building;
                    fileName = b.buildingSkin();
                }

                imageView.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(fileName)));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        LinearLayout actionsLayout = (LinearLayout)dialog().findViewById(R.id.actions_layout);
        buildContextMenu(actionsLayout);

        // During the tutorial the window stays only at the REPAIR_PIER or UPGRADE_HOTDOG steps,
        // only for "hotdog" or "pier", and not for a building that is upgrading at the
        // UPGRADE_HOTDOG step. Each exit comes after the menu is built but before show, so the
        // dismiss listener never runs, and the exit itself undoes showWithBuilding's setup.
        if (!TutorialController.sharedController().isOver())
        {
            int step = TutorialController.sharedController().currentStep();
            boolean showHintOnMainStorage = step == TutorialController.TUTORIAL_STEP_HOTDOG_CASH2 && _building.status() != Building.STATUS_CASH_FULL;
            boolean showHintOnCollector = (step == TutorialController.TUTORIAL_STEP_REPAIR_PIER);
            boolean showHintOnPier = (step == TutorialController.TUTORIAL_STEP_UPGRADE_HOTDOG);
            // For example, at step UPGRADE_HOTDOG a "pier" passes both checks and gets an arrow at
            // (30, 65), while an "admin" building at the same step returns at the name check
            // below.
            if (showHintOnMainStorage || (!showHintOnCollector && !showHintOnPier))
            {
                timer.shutdownNow();
                CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
                showed = false;
                return;
            }

            if (!(_building.name().equals("hotdog") || _building.name().equals("pier")))
            {
                timer.shutdownNow();
                CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
                showed = false;
                return;
            }

            CGPoint point = CGPoint.zero();


            if (showHintOnCollector)
            {
                // y is divided by density, clamped to at least 1, because addTutorArrow multiplies
                // by density again. At density 2, y = 85 / 2 - 10 = 32.5, giving a 65 px margin.
                // At density 0.75 the clamp keeps y at 75, giving about 56 px.
                point = CGPoint.make(83, 85 / Math.max(density, 1) - 10);
            }
            else if (showHintOnPier)
            {
                if (_building.state() == Building.STATE_UPGRADING)
                {
                    timer.shutdownNow();
                    CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
                    showed = false;
                    return;
                }
                point = CGPoint.make(30, 65);
            }

            addTutorArrow(point, (RelativeLayout) dialog().findViewById(R.id.info_layout), 0);
        }

        // Closes the window when a "NotifyMapLoaded" notification arrives; the dismiss is sent
        // through runOnUiThread so the dialog is touched on the UI thread whatever thread posts
        // the notification.
        mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
            @Override
            public void onMessage(Object sender, Object param) {
                CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog().dismiss();
                    }
                });
            }
        };
        NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

        // Shown last, so the listeners, menu, arrow and observer are all in place before onShow
        // calls appear.
        dialog().show();
    }

    /**
     * Clears the static guard after a failed init so later showWithBuilding calls are not blocked.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    /**
     * The item must already be in the current menu, since its button and label slots are read
     * without a null check; the label gets one of two fixed ARGB colours depending on enabled.
     */
    private void setItem(int item, boolean enabled)
    {
        Button itemBtn = _items[item];
        itemBtn.setEnabled(enabled);

        TextView label = _labels[item];
        label.setTextColor(enabled ? 0xff753600 : 0xff979a62);
    }

    /**
     * Adds one row for each of the first cnt entries of items, and fills _items and _labels at
     * each item's id.
     */
    private void buildWithItems(int[] items, int cnt, LinearLayout menu)
    {
        class ItemActionInfo
        {
            ItemActionInfo(int _image, int _text, View.OnClickListener _action)
            {
                image = _image;
                text = _text;
                action = _action;
            }

            int image;
            int text;
            View.OnClickListener action;
        }

        // Indexed by ITEM_ id. Most listeners dismiss the dialog first and then queue the action
        // on the GL view's thread, so the map changes on the render thread rather than the UI
        // thread.
        final ItemActionInfo[] actions = new ItemActionInfo[]
                {
                        new ItemActionInfo(R.drawable.building_improve_btn, R.string.actionUpgradeHint, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                dialog().dismiss();
                                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionUpgrade();
                                    }
                                });
                            }
                        }),
                        new ItemActionInfo(R.drawable.building_improve_btn, R.string.actionRepairHint, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                dialog().dismiss();

                                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionRepair();
                                    }
                                });
                            }
                        }),
                        new ItemActionInfo(R.drawable.building_improve_btn, R.string.actionIncomeHint, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {

                            }
                        }),
                        new ItemActionInfo(R.drawable.building_improve_btn, R.string.actionSpeedupInstantHint, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                dialog().dismiss();
                                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionSpeedupInstant();
                                    }
                                });
                            }
                        }),
                        new ItemActionInfo(R.drawable.building_improve_btn, R.string.actionSpeedup1Hint, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                dialog().dismiss();

                                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionSpeedup1();
                                    }
                                });
                            }
                        }),
                        new ItemActionInfo(R.drawable.building_improve_btn, R.string.actionSpeedup5Hint, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                dialog().dismiss();

                                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionSpeedup5();
                                    }
                                });
                            }
                        }),
                        new ItemActionInfo(R.drawable.building_improve_btn, R.string.actionMoveHint, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                dialog().dismiss();

                                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionMove();
                                    }
                                });
                            }
                        }),
                        new ItemActionInfo(R.drawable.building_improve_btn, R.string.actionDestroyHint, new View.OnClickListener()
                        {
                            // This entry does not dismiss; the window stays open behind the
                            // confirmation alert, and reallyDestroy dismisses it once the player
                            // confirms.
                            @Override
                            public void onClick(View v)
                            {
                                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionDestroy();
                                    }
                                });
                            }
                        }),
                        new ItemActionInfo(R.drawable.building_improve_btn, R.string.actionWarehouseStoreHint, new View.OnClickListener()
                        {
                            // Per-button flag so a double tap cannot queue two store actions or
                            // dismiss twice.
                            private boolean clicked = false;

                            @Override
                            public void onClick(View v)
                            {
                                if (clicked)
                                    return;
                                clicked = true;

                                // Read by the dismiss listener, so touch dispatch stays disabled
                                // after this dismissal.
                                allowDispatchAfterClose = false;

                                dialog().dismiss();

                                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionWarehouseStore();
                                    }
                                });
                            }
                        }),
                        new ItemActionInfo(R.drawable.building_improve_btn, R.string.cancelDestroyTitle, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                dialog().dismiss();
                                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionCancelDestroy();
                                    }
                                });
                            }
                        })
                };

        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Each row is inflated with the menu as parent only for layout params and then attached by
        // hand; the item id picks both the action entry and the slot in _items/_labels.
        for (int i = 0; i < cnt; ++i)
        {
            int item = items[i];
            ItemActionInfo action = actions[item];

            View itemView = inflater.inflate(R.layout.building_view_action, menu, false);
            menu.addView(itemView);

            Button actionImage = (Button) itemView.findViewById(R.id.actionImage);
            actionImage.setBackgroundResource(action.image);
            actionImage.setOnClickListener(action.action);
            _items[item] = actionImage;

            TextView label = (TextView) itemView.findViewById(R.id.actionText);
            label.setText(action.text);
            _labels[item] = label;
        }
    }

    /**
     * Maps a config to its item list. For example, CONFIG_BROKEN gives {REPAIR, DESTROY} with cnt
     * 2, and each cnt equals its array's length. A value outside the four cases leaves cnt at 0,
     * so no rows are added.
     */
    private void buildForConfig(int config, LinearLayout menu)
    {
        int[] configUpgrade = { ITEM_SPEEDUP_INSTANT, ITEM_SPEEDUP_1, ITEM_SPEEDUP_5};
        int[] configProduct = {ITEM_UPGRADE, ITEM_MOVE, ITEM_WAREHOUSE_STORE, ITEM_DESTROY};
        int[] configBroken = {ITEM_REPAIR, ITEM_DESTROY};
        int[] configDestroy = {ITEM_SPEEDUP_INSTANT, ITEM_SPEEDUP_1, ITEM_SPEEDUP_5, ITEM_CANCEL};

        int[] items = null;
        int cnt = 0;

        switch (config)
        {
            case CONFIG_PROCESS:
            {
                items = configUpgrade;
                cnt = 3;
            }
            break;
            case CONFIG_BROKEN:
            {
                items = configBroken;
                cnt = 2;
            }
            break;
            case CONFIG_WORKING:
            {
                items = configProduct;
                cnt = 4;
            }
            break;
            case CONFIG_DESTROYING:
            {
                items = configDestroy;
                cnt = 4;
            }
        }

        buildWithItems(items, cnt, menu);
    }

    /**
     * States BUILDING, UPGRADING and REPAIRING give the speedup menu; BROKEN and LOCKED give
     * repair and destroy; DESTROYING gives speedups plus cancel; any other state gives the working
     * menu.
     */
    private void buildContextMenu(LinearLayout menu)
    {
        int config;

        switch (_building.state())
        {
            case Building.STATE_BUILDING:
            case Building.STATE_UPGRADING:
            case Building.STATE_REPAIRING:
                config = BuildingWindow.CONFIG_PROCESS;
                break;
            case Building.STATE_BROKEN:
            case Building.STATE_LOCKED:
                config = BuildingWindow.CONFIG_BROKEN;
                break;
            case Building.STATE_DESTROYING:
                config = BuildingWindow.CONFIG_DESTROYING;
                break;
            default:
                config = BuildingWindow.CONFIG_WORKING;
                break;
        }

        buildForConfig(config, menu);

        // Each enable check runs only for items the chosen config actually built.
        if (_items[ITEM_UPGRADE] != null)
        {
            setItem(ITEM_UPGRADE, _building.canUpgrade());
        }

        if (_items[ITEM_COLLECT] != null)
        {
            setItem(ITEM_COLLECT, ServiceLocator.getMap().getController().canPayBuilding(_building));
        }

        if (_items[ITEM_REPAIR] != null)
        {
            // Repair is enabled from the state of the entry that the map's building collection
            // holds under this building's name, not from _building itself.
            Building baseBuilding = ServiceLocator.getMap().getBuildings().get(_building.name());
            setItem(ITEM_REPAIR, baseBuilding.state() != Building.STATE_LOCKED);
        }

        // Only INSTANT is tested, yet all three speedups are set. This holds because both configs
        // that contain SPEEDUP_INSTANT also contain SPEEDUP_1 and SPEEDUP_5.
        if (_items[ITEM_SPEEDUP_INSTANT] != null)
        {
            boolean canSpeedup = ServiceLocator.getMap().getController().canSpeedupBuilding(_building);
            setItem(ITEM_SPEEDUP_INSTANT, canSpeedup);
            setItem(ITEM_SPEEDUP_1, canSpeedup);
            setItem(ITEM_SPEEDUP_5, canSpeedup);
        }
                
        if (_items[ITEM_MOVE] != null)
        {
            boolean can = ServiceLocator.getMap().getController().canRelocateBuilding(_building);
            // Move is also disabled at the UPGRADE_HOTDOG tutorial step, even when the controller
            // allows relocation.
            setItem(ITEM_MOVE, can && (TutorialController.sharedController().currentStep() != TutorialController.TUTORIAL_STEP_UPGRADE_HOTDOG));
        }

        if (_items[ITEM_DESTROY] != null)
        {
            boolean can = _building.canDestroy();
            // Destroy stays disabled for the whole tutorial, whatever canDestroy returns.
            if (!TutorialController.sharedController().isOver()) {
                setItem(ITEM_DESTROY, false);
            }
            else
            {
                setItem(ITEM_DESTROY, can);
            }
        }

        if (_items[ITEM_WAREHOUSE_STORE] != null)
        {
            boolean can = ServiceLocator.getWarehouse().canStoreBuilding(_building);
            // Warehouse store follows the same UPGRADE_HOTDOG tutorial rule as move.
            setItem(ITEM_WAREHOUSE_STORE, can && (TutorialController.sharedController().currentStep() != TutorialController.TUTORIAL_STEP_UPGRADE_HOTDOG));        }

        if (_items[ITEM_CANCEL] != null)
        {
            // Cancel is always enabled when it is shown, which happens only in the destroying
            // config.
            setItem(ITEM_CANCEL, true);
        }
    }

    /**
     * Runs on the GL thread. It opens the resource-upgrade window or starts the controller's
     * upgrade, and clears _building in both cases so a repeated call returns early.
     */
    private void actionUpgrade()
    {
        if (_building == null)
            return;

        if (_building.isUpgradeForResources())
        {
            SoundSystem.playSound(R.raw.mouse_click);
            UpdateForResourcesWindow.show(_building);
            _building = null;
        }
        else
        {
            SoundSystem.playSound(R.raw.mouse_click);
            ServiceLocator.getMap().getController().upgradeBuildingBegan(_building);
            _building = null;
        }
    }

    /**
     * Unlike upgrade, repair leaves _building set after starting.
     */
    private void actionRepair()
    {
        if (_building == null)
            return;
        SoundSystem.playSound(R.raw.mouse_click);

        ServiceLocator.getMap().getController().repairBuildingBegan(_building);
    }

    /**
     * Speedup-instant, speedup-1 and speedup-5 differ only in the controller method they call;
     * each leaves _building set.
     */
    private void actionSpeedupInstant()
    {
        if (_building == null)
            return;

        SoundSystem.playSound(R.raw.mouse_click);

        ServiceLocator.getMap().getController().speedupInstantBuilding(_building);
    }

    private void actionSpeedup1()
    {
        if (_building == null)
            return;
        SoundSystem.playSound(R.raw.mouse_click);

        ServiceLocator.getMap().getController().speedup1Building(_building);
    }

    private void actionSpeedup5()
    {
        if (_building == null)
            return;

        SoundSystem.playSound(R.raw.mouse_click);

        ServiceLocator.getMap().getController().speedup5Building(_building);
    }

    /**
     * The relocation hint text is set before the controller enters relocation mode, then _building
     * is cleared.
     */
    private void actionMove()
    {
        if (_building == null)
            return;
        SoundSystem.playSound(R.raw.mouse_click);

        MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("relocationHint"));

        ServiceLocator.getMap().getController().relocateBuildingBegan(_building);

        _building = null;
    }

    /**
     * Called from the destroy alert's yes button. It dismisses the window, then queues the
     * controller's destroy on the GL thread; _building is read when that runnable runs.
     */
    private void reallyDestroy() {

        dialog().dismiss();
        if (_building == null)
            return;

        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getMap().getController().destroyBuildingBegan(_building);
            }
        });
    }

    /**
     * Runs on the GL thread with no null check on _building. The destroy cost is formatted into
     * the warning string, and the "no" button gets a null listener, so declining just closes the
     * alert and leaves the window open.
     */
    private void actionDestroy()
    {
        SoundSystem.playSound(R.raw.mouse_click);

        int destroyCost = _building.destroyCost();

        String warningTitle = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
        String warningText = String.format(CCDirector.sharedDirector().getActivity().getString(R.string.destroyBuildingWarning), destroyCost);
        String buttonYes = CCDirector.sharedDirector().getActivity().getString(R.string.buttonYesText);
        String buttonNo = CCDirector.sharedDirector().getActivity().getString(R.string.buttonNoText);

        AlertLayer.showAlert(warningTitle, warningText, buttonYes, new AlertLayer.OnClickListener() {
            @Override
            public void onClick() {
                reallyDestroy();
            }
        }, buttonNo, null);
    }

    /**
     * Stores the building in the warehouse and clears _building; touch dispatch was already left
     * off by the store click handler.
     */
    private void actionWarehouseStore()
    {
        if (_building == null)
            return;

        SoundSystem.playSound(R.raw.mouse_click);

        ServiceLocator.getWarehouse().storeBuilding(_building);
        _building = null;
    }

    /**
     * Asks for confirmation; on yes, the cancel is queued on the GL thread and checks _building
     * for null when it runs, not when the alert was shown.
     */
    private void actionCancelDestroy()
    {
        SoundSystem.playSound(R.raw.mouse_click);

        AlertLayer.OnClickListener listener = new AlertLayer.OnClickListener() {
            public void onClick() {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run()
                    {
                        if(_building == null)
                            return;

                        ServiceLocator.getMap().getController().cancelDestroy(_building);
                    }
                });
            }
        };

        Activity ctx = CCDirector.sharedDirector().theApp;
        String title = ctx.getString(R.string.cancelDestroyTitle);
        String text = ctx.getString(R.string.cancelDestroyText);
        AlertLayer.showAlert(title, text, ctx.getString(R.string.buttonYesText), listener, ctx.getString(R.string.buttonNoText), null);
    }   
    

    /**
     * Wraps a wrap-content node in a full-width layout and places it by margins: left = x *
     * density, top = (y + offset / 2.5) * density, both truncated to int. For the pier, (30, 65)
     * with offset 0 at density 1.5 gives left 45 and top 97. The arrow is then attached to that
     * node inside the dialog.
     */
    private void addTutorArrow(CGPoint gamePt, RelativeLayout parent, float offset)
    {
        RelativeLayout layout = new RelativeLayout(CCDirector.theApp);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);

        RelativeLayout localNode = new RelativeLayout(CCDirector.theApp);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) (gamePt.x * density);
        float topMargin = (float) (gamePt.y + offset / 2.5);
        topMargin *= density;
        params.topMargin = (int) topMargin;
        localNode.setLayoutParams(params);
        layout.addView(localNode, params);

        parent.addView(layout, layout.getLayoutParams());

        new TutorialArrow(dialog(), 0, localNode, new float[]{1, 1, 1.1f, 0.9f});
    }

    /**
     * Called on the GL view's thread on each one-second timer tick while the executor runs.
     */
    private void update()
    {
    }

    /**
     * Holder for the constructor argument, so createLandScapeDialog can get the building through
     * mParams.
     */
    private class Params
    {
        public Building building;

        public Params(Building _building)
        {
            building = _building;
        }
    }
}
