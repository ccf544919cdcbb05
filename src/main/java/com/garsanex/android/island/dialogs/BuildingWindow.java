/*
 * Shows a modal dialog for one map building, made of an info area refreshed every second, enchant
 * slot cells, action buttons chosen from the building's state and, for the admin building, a panel
 * of four timed buffs. open() allows only one window at a time through the static isOpen flag, and
 * stopRefresh() clears that flag when the dialog is dismissed or refused by tutorial gating. The
 * constructor wires things in order: content view, enchant cells, dismiss cleanup, refresh
 * executor, action buttons, tutorial checks, event listeners and finally show(). Action clicks do
 * nothing until refreshInfo() has run twice, then hand work to the building controller or a
 * follow-up dialog. Enchant cell clicks share enchantSlots and rebuildEnchantCells() with the
 * EnchantBuy classes, which redraw the cells after a purchase.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.ChestHandler;
import com.garsanex.android.island.CountdownTimer;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.building.AdminStaffBadge;
import com.garsanex.android.island.building.ContractBuilding;
import com.garsanex.android.island.building.PearlCaravanBuilding;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.minigame2.PursuitWindow;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BuildingWindow {

    /**
     * Handed to Building.fillInfoLayout on every refresh tick; the window's implementation
     * dismisses the dialog when onDone fires, but only once the tutorial is over.
     */
    public interface InfoCallback {
        void onDone();
    }

    /**
     * Completion hook passed to EnchantDialog and BuildingInfoDialog. The enchant use redraws the
     * slot cells; the upgrade use drops the building reference and dismisses the window.
     */
    public interface ActionCallback {
        void onDone();
    }

    /**
     * Raised by confirmDestroy so repeated taps cannot stack destroy confirmations; the no and
     * cancel callbacks and doDestroy lower it again.
     */
    boolean destroyPending = false;
    /**
     * All four arrays are indexed by action id, the position of an entry in the spec array built
     * in buildActions (0 to 14), so their length of 15 has to grow with that array. An entry stays
     * null when the current mode does not show that action, and addActionsForState tests for that
     * null before hiding anything.
     */
    private Button[] actionButtons = new Button[15];
    private TextView[] actionTexts = new TextView[15];
    private TextView[] actionPriceTexts = new TextView[15];
    private ImageView[] actionPriceIcons = new ImageView[15];
    /**
     * Item catalog read by the enchant cells for icon paths, enchant levels and removal prices.
     */
    private ResourceManager itemInfo = ServiceLocator.getUserProfile().getResourceManager();
    /**
     * Display density used to turn dp sizes into pixels; for example 44 dp at density 2 becomes 88
     * px.
     */
    float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
    /**
     * Static, so every window shares it; it fills the high 16 bits of each enchant cell's tag, and
     * the slot index fills the low bits.
     */
    private static int cellTagPrefix = 0;
    private LinearLayout actionsLayout;
    private boolean dismissOnAction = true;
    private Building building;
    /**
     * Ticking timer behind the admin buff countdowns. Only addAdminBuffs creates it, hence the
     * null check before finish() on dismiss.
     */
    CountdownTimer buffPanelController;
    private Dialog dialog;
    /**
     * Looked up again on every refresh tick and handed to the building to fill.
     */
    LinearLayout infoLayout;
    /**
     * Static guard shared by all windows. open() sets it and only stopRefresh() clears it, so any
     * path that ends a window without calling stopRefresh would block every later open().
     */
    private static boolean isOpen = false;
    /**
     * Single-thread executor that drives the one-second info refresh; stopRefresh shuts it down
     * and nulls it.
     */
    private ScheduledThreadPoolExecutor refreshScheduler;
    // Action buttons react only after the info has been refreshed twice
    private int actionReadyLevel = 0;

    private EventListener buffChangedListener;
    /**
     * Maps a buff name to an inner map holding "level", "timeEnd" and "name". It stays null unless
     * the buff manager had data when the window was built. refreshBuffIcon and the change listener
     * check for null; refreshBuffTimer is reached only through the timer tick, which checks first.
     */
    private ConcurrentHashMap<String, Object> buffData;
    /**
     * Static, so the buff info alert can be open only once at a time, even across windows.
     */
    private static boolean isBuffInfoShown = false;
    /**
     * Maps each of the four buff names ("profit", "energy", "staff", "exp") to its tile;
     * addAdminBuffs fills it before any refresh runs.
     */
    private HashMap<String, RelativeLayout> buffLayouts;
    private RelativeLayout buffProfitLayout;
    private RelativeLayout buffEnergyLayout;
    private RelativeLayout buffStaffLayout;
    private RelativeLayout buffExpLayout;

    /**
     * Added only when the window passes tutorial gating; removed on dismiss together with the
     * other two listeners.
     */
    private EventListener mapLoadedListener;
    private EventListener buildingUpgradeListener;

    /**
     * Opens at most one window at a time. A call made while isOpen is true returns without doing
     * anything, even for a different building.
     */
    static public void open(final Building b) {
        if (isOpen == false) {
            isOpen = true;
            // The dismiss listener makes the opposite calls, s() and a(true), so every dialog that
            // is shown restores both when it closes.
            org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().r();
            // Construction is posted as a Runnable instead of running here. isOpen is already
            // true, so calls made before it runs are dropped.
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new BuildingWindow(b);
                }
            });
        }
    }

    public BuildingWindow(final Building b) {
        building = b;

        // When the buff manager is flagged active, the default debuff alert is shown once and the
        // flag is cleared, so the next window skips it.
        if(ServiceLocator.getUserProfile().getBuffManager().isActive()) {
            WindowUtils.showDefaultDebuffAlert();
            ServiceLocator.getUserProfile().getBuffManager().setActive(false);
        }

        // The object id is both the localization key for the title and the id tested below for
        // "admin", "hotdog" and "pier".
        final String title = building.getObjectId();
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.building_view_new);

        // The content view must be set before this, because rebuildEnchantCells looks up its
        // containers in the dialog. enchantSlots stays null for buildings that need no enchant,
        // which also turns off the width change in onShow.
        if (building.needsEnchant()) {
            enchantSlots = building.getEnchantSlots();
            rebuildEnchantCells();
        }

        Button closeButton = (Button)dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // During the tutorial the close button does nothing, and onShow also makes the
                // dialog non-cancelable, so only the tutorial flow can close it.
                if (TutorialManager.getInstance().isOver())
                {
                    SoundManager.playEffect(R.raw.mouse_click);
                    dialog.dismiss();
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialogInterface)
            {
                // Dismissal is the single teardown point. It stops the refresh executor and clears
                // isOpen, finishes the buff timer if the admin panel created one, and unregisters
                // all three event listeners, two of which exist only for the admin building.
                stopRefresh();
                if (buffPanelController != null)
                    buffPanelController.finish();
                EventBus.getInstance().removeListener(buildingUpgradeListener);
                EventBus.getInstance().removeListener(buffChangedListener);
                EventBus.getInstance().removeListener(mapLoadedListener);
                org.cocos2d.h.c.h().s();
                org.cocos2d.c.d.b().a(true);
            }
        });
        final ImageView image = (ImageView) dialog.findViewById(R.id.image);
        TextView titleText = (TextView) dialog.findViewById(R.id.title);
        titleText.setText(IslandGameController.getLocalizedString(title));

        RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.all_layout);
        // Bottom padding of 31 dp, which is 62 px at density 2.
        layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), (int) (31 * density));

        closeButton = (Button) dialog.findViewById(R.id.but_close);

        // Ticks at once and then every 1000 ms on the executor's own thread. Each tick only posts
        // refreshInfo, whose view work goes through runOnUiThread.
        refreshScheduler = new ScheduledThreadPoolExecutor(1);
        refreshScheduler.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                org.cocos2d.h.c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshInfo();
                    }
                });
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);

        // The icon name is normally the object id; the admin building uses its tier name and the
        // pearl caravan its state name. The casts expect those two ids to belong to the matching
        // subclasses.
        if (building.getIcon() != null) {
            String buildingName = b.getObjectId();

            if(b.getObjectId().equals("admin")) {
                buildingName = ((AdminStaffBadge) b).getAdminTier();
            } else if(b.getObjectId().equals("pearl_caravan")) {
                buildingName = ((PearlCaravanBuilding) b).getStateName();
            }

            // A failed open or decode is only printed, and the image view keeps what the layout
            // gave it.
            try
            {
                image.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(buildingName)));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }


        actionsLayout = (LinearLayout) dialog.findViewById(R.id.actions_layout);
        
        // For the admin building the buff panel is added to actionsLayout ahead of the action
        // buttons. buffData is assigned only when getBuffData() is non-null.
        if(title.equals("admin")) {
            if(ServiceLocator.getUserProfile().getBuffManager().getBuffData() != null)
                buffData = ServiceLocator.getUserProfile().getBuffManager().getBuffDataMap();

            addAdminBuffs((ViewGroup)actionsLayout);
        }

        // Chooses and adds the action buttons for the building's current state; see
        // addActionsForState.
        addActionsForState(actionsLayout);

        // Tutorial gating. Every rejected case undoes open()'s pause and clears isOpen before
        // returning, because the dismiss listener never runs when the dialog is not shown. The
        // dialog object is created but abandoned, and its refresh executor is shut down.
        if (TutorialManager.getInstance().isOver() == false)
        {
            // Checks run in order: step 7 needs status 5, then only steps 1 and 4 pass, then only
            // "hotdog" or "pier", and at step 4 a building in state 4 is also refused. For
            // example, step 4 with the pier in state 3 passes every check.
            final int step_id = TutorialManager.getInstance().getCurrentStepId();
            boolean is_open_allowed = false;

            if (step_id == 7 && b.getStatus() != 5) {
                org.cocos2d.c.d.b().a(true);
                org.cocos2d.h.c.h().s();
                stopRefresh();
                return;
            }

            if (step_id == 1)
                is_open_allowed = true;
            else if (step_id == 4)
                is_open_allowed = true;

            if (is_open_allowed == false) {
                org.cocos2d.c.d.b().a(true);
                org.cocos2d.h.c.h().s();
                stopRefresh();
                return;
            }

            if (b.getObjectId().equals("hotdog") == false && b.getObjectId().equals("pier") == false) {
                org.cocos2d.c.d.b().a(true);
                org.cocos2d.h.c.h().s();
                stopRefresh();
                return;
            }

            org.cocos2d.m.d.b();
            if (step_id == 1) {
                // The y value depends on density. At density 2 it is 177 - 20/2 = 167, and
                // Math.max keeps the divisor at 1 or more, so any density at or below 1 gives 157.
                org.cocos2d.m.d.a(120, 177 - 20 / Math.max(this.density, 1));
            } else {
                if (b.getState() == 4) {
                    org.cocos2d.c.d.b().a(true);
                    org.cocos2d.h.c.h().s();
                    stopRefresh();
                    return;
                }
                org.cocos2d.m.d.a(120, 177 - 20 / Math.max(this.density, 1));
            }
        }

        // Close this window when a map is loaded
        mapLoadedListener = new EventListener("NotifyMapLoaded") {
            @Override
            public void onEvent(Object value, Object context) {
                // The dismiss runs through the activity's runOnUiThread rather than directly
                // inside the event callback.
                org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        };
        // Registered only after tutorial gating, so a refused window never adds it, and dismissal
        // removes it.
        EventBus.getInstance().addListener(mapLoadedListener);

        if("admin".equals(building.getObjectId()))
        {
            // Close this window if Admin Building was upgraded
            buildingUpgradeListener = new EventListener("NotifyBuildingUpgrade") {
                @Override
                public void onEvent(Object value, Object context) {
                    // The event carries the upgrade result as a Boolean value and the upgraded
                    // Building as context. Both must be non-null, and only an admin upgrade
                    // reported as true closes the window.
                    if(value != null && context != null) {
                        // This local shadows the window's building field and refers to the
                        // building named in the event.
                        Building building = (Building)context;
                        Boolean upgraded = (Boolean)value;

                        if("admin".equals(building.getObjectId()) && upgraded)
                            dialog.dismiss();
                    }
                }
            };
            EventBus.getInstance().addListener(buildingUpgradeListener);
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                RelativeLayout infoLayout = (RelativeLayout) dialog.findViewById(R.id.info_text_image_layout);
                ImageView img = (ImageView) dialog.findViewById(R.id.imageView2);
                // Sets imageView2's height to the info text layout's height as it stands when the
                // dialog is shown.
                img.getLayoutParams().height = infoLayout.getHeight();

                if (TutorialManager.getInstance().isOver() == false)
                {
                    RelativeLayout rootLayout = (RelativeLayout) dialog.findViewById(R.id.root);
                    LinearLayout actionsLayout = (LinearLayout) dialog.findViewById(R.id.actions_layout);

                    org.cocos2d.m.d.b();
                    int[] xy = new int[2];
                    // The tutorial pointer is placed from the actions layout's screen position:
                    // the top offset is half its height minus 15 dp, the left offset half its
                    // width minus 105 dp. With width 600 px, height 200 px and density 2 that
                    // gives 300 - 210 = 90 left and 100 - 30 = 70 top; showPointer then divides
                    // the top offset by 2.5.
                    actionsLayout.getLocationOnScreen(xy);
                    org.cocos2d.m.d node = org.cocos2d.m.d.a(xy[0], xy[1]);
                    float actionPaddingTop = actionsLayout.getHeight() / 2 - 15 * density;
                    float actionPaddingLeft = actionsLayout.getWidth() / 2 - 105 * density;

                    showPointer(node, rootLayout, actionPaddingTop, actionPaddingLeft);
                }
                
                if (TutorialManager.getInstance().isOver() == false) {
                    // During the tutorial the dialog cannot be canceled and the dim behind it is
                    // removed.
                    dialog.setCancelable(false);

                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    params.dimAmount = 0.0f;
                    dialog.getWindow().setAttributes(params);
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    // Steps 1 and 4 each get their own annotation text, and they log tutorial
                    // steps 3 and 20, which are not the step ids.
                    if ( TutorialManager.getInstance().getCurrentStepId() == 1) {
                        String annotationText = IslandGameController.getLocalizedString("tutor_step_1_annotation_2");
                        TutorialManager.getInstance().
                                showDialogAnnotation(annotationText, dialog, Gravity.TOP|Gravity.RIGHT,
                                        0, 0, 0, 0, 330, 160,
                                        R.id.root, 0, 0, false);

                        EventLogger.getInstance().logTutorialStep(3);
                    } else if ( TutorialManager.getInstance().getCurrentStepId() == 4) {
                        String annotationText = IslandGameController.getLocalizedString("tutor_step_4_annotation_2");
                        TutorialManager.getInstance().
                                showDialogAnnotation(annotationText, dialog, Gravity.TOP|Gravity.RIGHT,
                                        0, 0, 0, 0, 330, 160,
                                        R.id.root, 0, 0, false);

                        EventLogger.getInstance().logTutorialStep(20);
                    }
                }

                LinearLayout infLayout = (LinearLayout)dialog.findViewById(R.id.enchantCellLayout2);

                // Widens the second enchant container: 3 or 4 slots give 100 dp, exactly 5 give
                // 120 dp, and any other count keeps the layout width.
                if(enchantSlots != null) {
                    if(enchantSlots.getSlotCount() > 2 && enchantSlots.getSlotCount() <= 4)
                        infLayout.getLayoutParams().width = (int)(100 * density);
                    else if(enchantSlots.getSlotCount() == 5)
                        infLayout.getLayoutParams().width = (int)(120 * density);
                }
            }
        });

        // The instanceof check guards the cast. The buff bubble is hidden and the buff manager
        // refreshed just before the dialog appears.
        if(b.getObjectId().equals("admin") && b instanceof AdminStaffBadge) {
            ((AdminStaffBadge)b).hideBuffBubble();
            ServiceLocator.getUserProfile().getBuffManager().refresh();
        }

        // show() comes last, so the onShow listener and all event listeners are attached before
        // the dialog can appear.
        dialog.show();
    }

    /**
     * Called once per scheduler tick. The fill and the income check run on the UI thread, but
     * actionReadyLevel is raised right away, so it counts ticks rather than finished fills. It
     * stops at 2, the value every action click waits for. Once upgrade, move or warehouse sets
     * building to null, both the tick and the posted work do nothing.
     */
    private void refreshInfo() {
        if (building != null)
        {
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (building != null)
                    {
                        infoLayout = (LinearLayout) dialog.findViewById(R.id.infoLayout);
                        building.fillInfoLayout(new InfoCallback() {
                            @Override
                            public void onDone() {
                                if (TutorialManager.getInstance().isOver())
                                    dialog.dismiss();
                            }
                        }, infoLayout);

                        // A contract that has reached its end time is completed here, and that
                        // closes the window.
                        if (collectDueIncome()) {
                            dialog.dismiss();
                        }
                    }
                }
            };
            org.cocos2d.h.c.h().b().runOnUiThread(myRunnable);
            if (actionReadyLevel < 2) {
                actionReadyLevel++;
            }
        }
    }

    /**
     * Scans the building's contracts and skips those with status 2 or status 0. The first
     * remaining contract decides the result: if its end time has passed it is completed and true
     * is returned, otherwise false. No contracts, only skipped ones, or a null building also give
     * false.
     */
    private boolean collectDueIncome()
    {
        if (building != null)
        {
            for (ChestHandler.Contract c: ServiceLocator.getPurchaseManager().getContractsFor(String.valueOf(building.getUniqueId())))
            {
                if (c.getStatus() == 2)
                    continue;

                if (c.getStatus() == 0)
                    continue;

                // Only the first contract that is not skipped is checked
                long time_end = c.getStartTime() + (c.getDuration() * 1000L);

                // Start time is in ms and duration in seconds. A start of 1,000,000 with a
                // duration of 60 ends at 1,060,000 ms, and the contract completes from that clock
                // time on. The 1000L literal makes the product a long.
                if (time_end <= System.currentTimeMillis()) {
                    c.complete();
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * The building's slot model, set in the constructor only when the building needs enchants. It
     * is package-visible because EnchantBuyConfirm clears a slot in it directly.
     */
    Building.EnchantSlots enchantSlots;
    private LinearLayout enchantCellLayout;

    /**
     * Redraws every enchant cell from scratch. Both containers are emptied first, so calling it
     * after any change never duplicates cells. Each slot goes into the container whose id
     * getSlotId gives for it. It is package-visible so EnchantBuyConfirm can call it.
     */
    final void rebuildEnchantCells() {
        if (enchantSlots != null) {
            enchantCellLayout = (LinearLayout)dialog.findViewById(R.id.enchantCellLayout);
            enchantCellLayout.removeAllViews();

            LinearLayout twoSlotsLayout = (LinearLayout)dialog.findViewById(R.id.enchantCellLayout2);
            twoSlotsLayout.removeAllViews();

            for (int i = 0; i < enchantSlots.getSlotCount(); i++) {
                int slotID = enchantSlots.getSlotId(i);
                addEnchantCell(i, (LinearLayout)dialog.findViewById(slotID));
            }
        }
    }

    /**
     * Inflates one cell for slot d and appends it to layout. A null slot shows a lock and can be
     * bought, an occupied slot offers removal, and an empty slot opens EnchantDialog, all three
     * only in building state 3. Any other state gets a warning listener instead. An invalid index
     * or a cleared building adds nothing.
     */
    private void addEnchantCell(final int d, LinearLayout layout) {
        if (building == null)
            return;
        if (!enchantSlots.isValidIndex(d))
            return;
        LayoutInflater layoutInflater = (LayoutInflater) org.cocos2d.h.c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View child = layoutInflater.inflate(R.layout.building_view_enchant_cell, layout, false);

        // In the five-slot layout, cells in the second container are fixed at 44 dp with negative
        // left margins so they overlap: -1 dp for slot 2 and -4 dp for the rest, about -2 px and
        // -8 px at density 2.
        if (enchantSlots.getSlotCount() == 5 && layout.getId() == R.id.enchantCellLayout2) {
            TableRow.LayoutParams layoutParams =
                    new TableRow.LayoutParams((int)(44 * density), (int)(44 * density));

            int marginLeft = d == 2 ?
                    CommonUtils.toInt(Float.valueOf(-1*density)) :
                    CommonUtils.toInt(Float.valueOf(-4*density));

            layoutParams.setMargins(marginLeft, 0, 0, 0);
            try {
                child.setLayoutParams(layoutParams);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        child.setTag(new Integer(cellTagPrefix<<16 | d));

        ImageButton button = (ImageButton) child.findViewById(R.id.enchantButton);
        button.setSoundEffectsEnabled(false);

        // Cells in the second container get a different free-cell background; the slot-increase
        // backgrounds below are applied only in the first container.
        if(layout.getId() == R.id.enchantCellLayout2)
            button.setBackgroundResource(R.drawable.enchant_cell_free2_btn);

        ImageView iv0 = (ImageView) child.findViewById(R.id.resourceImage);
        ImageView lvimg = (ImageView) child.findViewById(R.id.lockerImage);

        button.setVisibility(View.VISIBLE);
        // The resource image shows only for an occupied slot and the lock image only for a null
        // slot; an empty slot shows neither.
        iv0.setVisibility(enchantSlots.isSlotOccupied(d) ? View.VISIBLE : View.INVISIBLE);
        lvimg.setVisibility(enchantSlots.isSlotNull(d)? View.VISIBLE : View.INVISIBLE);

        if (enchantSlots.isSlotNull(d) ) {
            if (building.getState() == 3) {
                long slotPrice = enchantSlots.getSlotValue(d);
                // The listener keeps the price and the index for EnchantBuyConfirm, which charges
                // premium and clears the slot once the player confirms.
                button.setOnClickListener(new EnchantBuyListener(this, slotPrice, d));
            }
        } else if (enchantSlots.isSlotOccupied(d)) {
            final String name = enchantSlots.getSlot(d);

            if(layout.getId() == R.id.enchantCellLayout) {
                // A slot-increase enchant in the first container is drawn as a special background,
                // either the santa bag one or the relic one, with the resource image hidden; the
                // icon is still loaded below.
                if (name.contains("slot_increase")) {
                    if (name.equals("enchant_slot_increase_santa_bag_1")) {
                        button.setBackgroundResource(R.drawable.enchant_cell_free_santa_bag_btn);
                    } else {
                        button.setBackgroundResource(R.drawable.enchant_cell_free_relic_btn);
                    }
                    iv0.setVisibility(View.GONE);
                }
            }

            // A missing icon is only logged, and the cell is still added.
            try{
                iv0.setImageBitmap(ResourceHelper.loadBitmapFromResource("icons/" + itemInfo.getLargeIconPath(name)));
            }catch(Exception e){
                Log.e("BuildingWindow", "icon item lost");
            }

            // Read once when the cell is built. The enchant level decides the currency for removal
            // below: premium when above 0, money otherwise.
            final int enchantLevel = itemInfo.getEnchantLevel(name);
            final int removePrice = itemInfo.getRemovePrice(name);

            if (building.getState() == 3) {
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SoundManager.playEffect(R.raw.mouse_click);

                        if (!checkEnchantLevel())
                            return;

                        // After the player accepts, every enchant type on the item is checked, and
                        // the first failing check stops the removal before anything is charged.
                        WindowUtils.showEnchantAcceptDialog(name, true, new WindowUtils.SimpleCallback() {
                            @Override
                            public void onConfirm() {
                                ArrayList<String> enchants = ServiceLocator.getStateStore().getEnchantList(name);

                                // check enchant energy value and confirm enchantment remove
                                for(String enchant : enchants) {
                                    // For a slot-increase enchant, canRemoveSlots must accept the
                                    // number of slots it added; otherwise the warning is shown,
                                    // needCarryOn stays false and the handler returns. Energy and
                                    // staff enchants show their own warnings inside their checks.
                                    // Any other type passes.
                                    boolean needCarryOn = false;

                                    if(enchant.equals("enchantSlotIncrease")) {
                                        int enchantValue = ServiceLocator.getStateStore().getEnchantValue(name, enchant);

                                        if(!canRemoveSlots(enchantValue)) {
                                            MessageDialog.showWarning(R.string.enchant_slot_increase_remove_warning);
                                        } else {
                                            needCarryOn = true;
                                        }
                                    } else if(enchant.equals("enchantEnergyIncrease") || enchant.equals("enchantEnergyReduction")) {
                                        if(!confirmEnergyRemoval(enchant))
                                            return;
                                        needCarryOn = true;
                                    } else if(enchant.equals("enchantStaffReduction")) {
                                        if(!confirmStaffRemoval(enchant))
                                            return;
                                        needCarryOn = true;
                                    } else {
                                        needCarryOn = true;
                                    }

                                    if(!needCarryOn)
                                        return;
                                }

                                if (enchantLevel > 0) {
                                    // Prices are passed negated to both canSpend and spend, the
                                    // same sign convention that chargeCoins and EnchantBuyListener
                                    // use. After a paid removal the cells are rebuilt so the
                                    // change shows.
                                    if (ServiceLocator.getUserProfile().canSpendPremium(-removePrice)) {
                                        SoundManager.playEffect(R.raw.click_to_collect_profit);
                                        ServiceLocator.getUserProfile().spendPremium(-removePrice);
                                        enchantSlots.removeEnchant(d, building);
                                        rebuildEnchantCells();
                                    } else
                                        WindowUtils.showNotEnoughMoneyDialog(1);
                                } else {
                                    if (ServiceLocator.getUserProfile().canSpendMoney(-removePrice)) {
                                        SoundManager.playEffect(R.raw.click_to_collect_profit);
                                        ServiceLocator.getUserProfile().spendMoney(-removePrice);
                                        enchantSlots.removeEnchant(d, building);
                                        rebuildEnchantCells();
                                    } else
                                        WindowUtils.showNotEnoughMoneyDialog(0);
                                }
                            }
                        });
                    }
                });
            }
        } else if (enchantSlots.isSlotEmpty(d)) {
            if (building.getState() == 3) {
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SoundManager.playEffect(R.raw.mouse_click);

                        if (!checkEnchantLevel())
                            return;

                        // EnchantDialog receives the slot index and rebuilds the cells when it
                        // reports done.
                        EnchantDialog.show(building, d, new ActionCallback() {
                            @Override
                            public void onDone() {
                                rebuildEnchantCells();
                            }
                        });
                    }
                });
            }
        }

        // Outside state 3 every cell gets this listener, whatever its slot state. After the level
        // check it warns with the destroyed-building text in state 2 and with the disabled-state
        // text otherwise.
        if (building.getState() != 3) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoundManager.playEffect(R.raw.mouse_click);

                    if (!checkEnchantLevel())
                        return;

                    if (building.getState() == 2)
                        MessageDialog.showWarning(R.string.building_destroyed_enchant_alert);
                    else
                        MessageDialog.showWarning(R.string.enchantDisableStateText);
                }
            });
        }
        // During the tutorial every cell button is disabled.
        if (TutorialManager.getInstance().isOver())
            button.setEnabled(true);
        else
            button.setEnabled(false);
        layout.addView(child);
    }

    /**
     * Returns false for players below level 5 and posts an alert titled with the building name;
     * every enchant click calls it before acting.
     */
    final boolean checkEnchantLevel() {
        int playerLevel = ServiceLocator.getUserProfile().getPlayerLevel();

        if(playerLevel < 5) {
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    MessageDialog.show(IslandGameController.getLocalizedString(building.getObjectId()),
                            IslandGameController.getLocalizedStringById(R.string.enchant_level_restriction_alert),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                            null);
                }
            });
            return false;
        }

        return true;
    }

    /**
     * Allows removing numberToRemove slots only when at least one is removed, at least 2 remain
     * and the top numberToRemove slots are all free. With 5 slots and 2 to remove, 3 remain and
     * indexes 4 and 3 are checked. With 4 to remove only 1 would remain, so the removal is
     * refused.
     */
    private boolean canRemoveSlots(int numberToRemove) {
        if(numberToRemove <= 0 ||
                building.getEnchantSlots().getSlotCount() - numberToRemove < 2)
            return false;

        for(int i = building.getEnchantSlots().getSlotCount() - 1; i > (building.getEnchantSlots().getSlotCount() - 1) - numberToRemove; i--) {
            if(building.getEnchantSlots().isSlotOccupied(i))
                return false;
        }

        return true;
    }

    /**
     * Refuses to remove an energy enchant when the building's energy need after removal exceeds
     * free energy (limit minus used), and warns with the shortfall. Example: limit 100 and used 90
     * leave 10. For a reduction enchant with energy 20, upgrade energy 5, upgrade level 2 and
     * electricity use 15, the need is |20 + 5*2| - 15 = 15, so the warning reports 5.
     */
    private boolean confirmEnergyRemoval(String enchant) {
        int freeEnergy = ServiceLocator.getCounter().getEnergyLimit() - ServiceLocator.getCounter().getEnergyUsed();
        int energyNeeded;

        if(enchant.equals("enchantEnergyReduction")) {
            energyNeeded = Math.abs(building.getEnergy() + (Math.abs(building.getUpgradeEnergy()) * building.getUpgradeLevel())) -
                    Math.abs(building.getElectricityUse());
        } else {
            // For an increase enchant the need is electricity use minus the sum of base energy and
            // upgrade energy times level, without absolute values.
            energyNeeded = building.getElectricityUse() - (building.getEnergy() + building.getUpgradeEnergy() * building.getUpgradeLevel());
        }

        if(energyNeeded > freeEnergy) {
            MessageDialog.showWarning(String.format(IslandGameController.getLocalizedStringById(R.string.low_energy_enchant_removal_alert), energyNeeded - freeEnergy));
            return false;
        }

        return true;
    }

    // Removal is refused when the staff the building would then need exceeds the free staff
    private boolean confirmStaffRemoval(String enchant) {
        int freeStaff = ServiceLocator.getCounter().getStaffLimit() - ServiceLocator.getCounter().getStaffUsed();
        // Example: a staff limit of 50 with 48 used leaves 2 free. Staff 10 and staff use 6 need
        // 4, so the warning reports a shortfall of 2.
        int staffNeeded = Math.abs(building.getStaff()) - Math.abs(building.getStaffUse());

        if(staffNeeded > freeStaff) {
            MessageDialog.showWarning(String.format(IslandGameController.getLocalizedStringById(R.string.not_enough_staff_alert), staffNeeded - freeStaff));
            return false;
        }

        return true;
    }

    /**
     * Only hides: false collapses the button's parent view, while true leaves the view as it is.
     * The array entry must be non-null, so callers check it first.
     */
    private void setActionVisible(int action, boolean visible)
    {
        if (visible == false)
            ((View)actionButtons[action].getParent()).setVisibility(View.GONE);
    }

    /**
     * Builds one button row for each id in actions[0..count), looking each id up in the local spec
     * table. It records the button, label, price icon and price text under that id for
     * addActionsForState.
     */
    private void buildActions(final int[] actions, int count, LinearLayout actionsLayout)
    {
        String actionPrice = "";
        int actionPriceIcon = -1;
        int hintId;

        // When global_repair_cost is nonzero or an enchant discount applies, the repair price is
        // wrapped in bold green HTML, which is why the repair spec is flagged priceIsHtml. A
        // modifier of 20 gives a multiplier of 0.8. The multiplier only decides the styling; the
        // number shown is getRepairCost() as it is. With a zero repair cost no price or icon is
        // shown and a different hint is used.
        if (building.getRepairCost() > 0)
        {
            float globalRepairCost = ServiceLocator.getServerStore().getFloatParam("global_repair_cost");

            float modifier = ServiceLocator.getStateStore().getModifier("enchantRepairCost", building);
            float discountMultiplier = 1.0f - modifier / 100.0f;

            if (globalRepairCost == 0.0f && discountMultiplier == 1.0f)
                actionPrice = CommonUtils.formatNumberWithSpaces(building.getRepairCost());
            else
                actionPrice = "<b><font color = #0E760E>" + CommonUtils.formatNumberWithSpaces(building.getRepairCost()) + "</font></b>";

            // Repairs of hotel_atlass are priced with the piastr icon, and every other building's
            // repairs with dollars.
            if (building.getObjectId().equals("hotel_atlass"))
                actionPriceIcon = R.drawable.piastr_small;
            else
                actionPriceIcon = R.drawable.dollars_small;

            hintId = R.string.actionRepairByHint;
        }
        else
        {
            hintId = R.string.actionRepairHint;
        }

        String actionSpeedupInstantPrice = CommonUtils.formatNumberWithSpaces(building.getSpeedTier());
        String actionSpeed1Price = CommonUtils.formatNumberWithSpaces(building.getSpeedupCost());
        String actionSpeed2Price = CommonUtils.formatNumberWithSpaces(building.getRepairSpeedupCost());

        int hintDestroyId;
        int hintDestroyIconId;
        String hintDestroyPrice;
        // Outside state 3 the destroy action shows getPriority() as a dollar price with its own
        // hint; in state 3 it shows no price.
        if (building.getState() != 3)
        {
            hintDestroyPrice = CommonUtils.formatNumberWithSpaces(building.getPriority());
            hintDestroyId = R.string.actionDestroyByHint;
            hintDestroyIconId = R.drawable.dollars_small;
        }
        else
        {
            hintDestroyId = R.string.actionDestroyHint;
            hintDestroyIconId = -1;
            hintDestroyPrice = "";
        }
        
        String minigameCost = "";
        // The maze cost comes from the energy entry of the maze's minigame config; when a minigame
        // is also available, its config overrides that cost. Only "splash" and "match3" get an
        // icon, and other types leave minigameIconId at -1.
        if(building.isMazeAvailable()) {
            HashMap<String, Object> minigameConfig = (HashMap<String, Object>) GameConfig.getInstance().getMinigame().get(building.getMazeMinigame());

            if(minigameConfig.containsKey("energy")) {
                minigameCost = String.valueOf(minigameConfig.get("energy"));
            }
        }

        String minigame = "";
        int minigameIconId = -1;
        if(building.isMiniGameAvailable()) {
            HashMap<String, Object> minigameConfig = GameConfig.getInstance().getMinigame();
            String minigameType = building.getMiniGameType();
            HashMap<String, Object> minigameData = (HashMap<String, Object>)minigameConfig.get(building.getMiniGameName());

            minigame = minigameType;

            if(minigameData.containsKey("energy")) {
                minigameCost = String.valueOf(minigameData.get("energy"));
            }

            if (minigameType.equals("splash"))
                minigameIconId = R.drawable.building_splash_minigame_btn;

            if (minigameType.equals("match3"))
                minigameIconId = R.drawable.building_match3_minigame_btn;
        }

        // Copied into final locals so the click listeners below can capture them.
        final int minigameCostInt = CommonUtils.toInt((Object) minigameCost);
        final String localMinigame = minigame;

        // One row of the action table: button icon, hint text, price text, price icon (-1 for
        // none), click handler, whether the price is HTML and whether the inline layout is used.
        // The short constructor sets both flags to false.
        class ActionSpec {
            public ActionSpec(int icon, int hint, String priceText, int priceIcon, View.OnClickListener clickListener) {
                this.icon = icon;
                this.hint = hint;
                this.priceText = priceText;
                this.priceIcon = priceIcon;
                this.clickListener = clickListener;
                this.priceIsHtml = false;
                this.inline = false;
            }

            public ActionSpec(int icon, int hint, String priceText, int priceIcon, View.OnClickListener clickListener, boolean priceIsHtml, boolean inline) {
                this.icon = icon;
                this.hint = hint;
                this.priceText = priceText;
                this.priceIcon = priceIcon;
                this.clickListener = clickListener;
                this.priceIsHtml = priceIsHtml;
                this.inline = inline;
            }

            int icon;
            int hint;
            String priceText;
            int priceIcon;
            View.OnClickListener clickListener;
            boolean priceIsHtml;
            boolean inline;
        }

        // The index in this array is the action id used by buildActionsForMode and by the field
        // arrays. Each handler with a body returns early until actionReadyLevel reaches 2, and
        // posts its work as a Runnable.
        ActionSpec[] specs = new ActionSpec[] {
            new ActionSpec(R.drawable.building_improve_btn, R.string.actionUpgradeHint, "", -1, new View.OnClickListener() {
                public void onClick(View view) {
                    if (actionReadyLevel < 2)
                        return;
                    SoundManager.playEffect(R.raw.mouse_click);
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        public void run() {
                            upgradeBuilding();
                        }
                    });
                }
            }),

            new ActionSpec(R.drawable.building_repair_btn, hintId, actionPrice, actionPriceIcon, new View.OnClickListener() {
                // Repair, the three speedups, move, warehouse, cancel destruction and action 12
                // close this window before posting their work. Upgrade, destroy, hint, contracts
                // and maze leave it open, and the minigame action closes it only when it goes
                // ahead.
                public void onClick(View view) {
                    if (actionReadyLevel < 2)
                        return;
                    dialog.dismiss();
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        public void run() {
                            repairBuilding();
                        }
                    });
                }
            }, true, false),

            new ActionSpec(R.drawable.building_destroy_btn, R.string.actionIncomeHint, "", -1, new View.OnClickListener() {
                public void onClick(View view) {
                }
            }),

            new ActionSpec(R.drawable.building_speed_total_btn, R.string.actionSpeedupInstantByHint, actionSpeedupInstantPrice, R.drawable.piastr_small, new View.OnClickListener() {
                public void onClick(View view) {
                    if (actionReadyLevel < 2)
                        return;
                    dialog.dismiss();
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        public void run() {
                            speedupInstant();
                        }
                    });
                }
            }),

            new ActionSpec(R.drawable.building_speed_25_btn, R.string.actionSpeedup1ByHint, actionSpeed1Price, R.drawable.dollars_small, new View.OnClickListener() {
                public void onClick(View view) {
                    if (actionReadyLevel < 2)
                        return;
                    dialog.dismiss();
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        public void run() {
                            speedupQuarter();
                        }
                    });
                }
            }),

            new ActionSpec(R.drawable.building_speed_50_btn, R.string.actionSpeedup1ByHint, actionSpeed2Price, R.drawable.dollars_small, new View.OnClickListener() {
                public void onClick(View view) {
                    if (actionReadyLevel < 2)
                        return;
                    dialog.dismiss();
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        public void run() {
                            speedupHalf();
                        }
                    });
                }
            }),

            new ActionSpec(R.drawable.building_remove_btn, R.string.actionMoveHint, "", -1, new View.OnClickListener() {
                public void onClick(View view) {
                    if (actionReadyLevel < 2)
                        return;
                    dialog.dismiss();
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        public void run() {
                            moveBuilding();
                        }
                    });
                }
            }),

            new ActionSpec(R.drawable.building_destroy_btn, hintDestroyId, hintDestroyPrice, hintDestroyIconId, new View.OnClickListener() {
                public void onClick(View view) {
                    if (actionReadyLevel < 2)
                        return;
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        public void run() {
                            confirmDestroy();
                        }
                    });
                }
            }),

            new ActionSpec(R.drawable.building_warehouse_btn, R.string.actionWarehouseStoreHint, "", -1, new View.OnClickListener() {
                // clicked is state held by this listener and ignores every tap after the first, so
                // the building is stored at most once even while the dialog is closing.
                boolean clicked = false;
                public void onClick(View view) {
                    if (actionReadyLevel < 2 || clicked)
                        return;
                    clicked = true;
                    dismissOnAction = false;
                    dialog.dismiss();
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        public void run() {
                            storeInWarehouse();
                        }
                    });
                }
            }),

            new ActionSpec(R.drawable.building_destroy_cancel_btn, R.string.cancelDestroyTitle, "", -1, new View.OnClickListener() {
                public void onClick(View view) {
                    if (actionReadyLevel < 2)
                        return;
                    dialog.dismiss();
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        public void run() {
                            cancelDestruction();
                        }
                    });
                }
            }),

            // Action 10
            new ActionSpec(R.drawable.building_speed_total_btn, R.string.speedupHint, "", -1, new View.OnClickListener() {
                public void onClick(View view) {
                    if (actionReadyLevel < 2)
                        return;
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        public void run() {
                            BuildingHint.show(building);
                        }
                    });
                }
            }),

            new ActionSpec(R.drawable.building_contract_btn, R.string.contract_button_caption_text, "", -1, new View.OnClickListener() {
                public void onClick(View view) {
                    if (actionReadyLevel < 2)
                        return;
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        public void run() {
                            // The contracts dialog receives this dialog. The cast relies on this
                            // action being offered only when isContractBuilding is true, which
                            // buildActionsForMode checks.
                            ContractsDialog.show((ContractBuilding) building, dialog);
                        }
                    });
                }
            }),

            // Action 12
            new ActionSpec(R.drawable.building_speed_total_btn, R.string.actionSpeedupInstantByHint, actionSpeedupInstantPrice, R.drawable.piastr_small, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionReadyLevel < 2)
                        return;
                    dialog.dismiss();
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        public void run() {
                            speedupCurrent();
                        }
                    });
                }
            }),

            new ActionSpec(R.drawable.building_minigame_btn, R.string.play_text, minigameCost, R.drawable.energy, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionReadyLevel < 2)
                        return;
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        public void run() {
                            RouteMakingEventDialog.show(building.getMazeMinigame(), building.getObjectId());
                        }
                    });
                }
            }, false, true),

            new ActionSpec(minigameIconId, R.string.play_text, minigameCost, R.drawable.energy, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionReadyLevel < 2)
                        return;

                    // match3 closes this window and opens its entry window without charging. Any
                    // other type is charged first, and only on success is the window closed and,
                    // for "splash", the pursuit window shown.
                    if (localMinigame.equals("match3"))
                    {
                        dialog.dismiss();
                        Match3EnterDialog.showEnterWindow("match3");
                        return;
                    }

                    // Spend game coins
                    if (!chargeCoins(CommonUtils.toInt(Integer.valueOf(minigameCostInt)))) {
                        return;
                    }

                    dialog.dismiss();
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        public void run() {
                            if (localMinigame.equals("splash")) {
                                PursuitWindow.show(localMinigame);
                            }
                        }
                    });
                }
            }, false, true)
        };

        final Activity activity = org.cocos2d.h.c.h().b();
        final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // For each id the row is inflated, attached and then filled. Example: in mode 2 with a
        // maze the ids are 13, 0, 6, 8, 7, so id 13 gets the inline layout and the others the
        // normal one.
        for (int i = 0; i < count; ++i)
        {
            int aid = actions[i];
            ActionSpec spec = specs[aid];
            View child;
            if (spec.inline)
                child = layoutInflater.inflate(R.layout.building_view_action_inline, actionsLayout, false);
            else
                child = layoutInflater.inflate(R.layout.building_view_action, actionsLayout, false);
            actionsLayout.addView(child);
            
            Button button = (Button) child.findViewById(R.id.actionImage);
            button.setBackgroundResource(spec.icon);
            button.setOnClickListener(spec.clickListener);

            actionButtons[aid] = button;

            TextView label = (TextView) child.findViewById(R.id.actionText);
            label.setText(spec.hint);

            actionTexts[aid] = label;

            ImageView priceImage = (ImageView) child.findViewById(R.id.priceImage);
            // An icon of -1 hides the price image, and an empty price text hides the price label;
            // HTML prices are parsed with Html.fromHtml.
            if (spec.priceIcon == -1)
                priceImage.setVisibility(View.GONE);
            else
            {
                priceImage.setVisibility(View.VISIBLE);
                priceImage.setBackgroundResource(spec.priceIcon);
            }

            actionPriceIcons[aid] = priceImage;

            TextView textView;
            textView = (TextView) child.findViewById(R.id.actionTextPrice);
            if (spec.priceText.equals(""))
                textView.setVisibility(View.GONE);
            else
            {
                textView.setVisibility(View.VISIBLE);
                if (spec.priceIsHtml)
                    textView.setText(Html.fromHtml(spec.priceText));
                else
                    textView.setText(spec.priceText);
            }

            actionPriceTexts[aid] = textView;
            
            // Rows with neither a price icon nor price text, and inline rows, get a compact bottom
            // block sized to its content with a 2 px top margin. That margin is raw pixels and is
            // not scaled by density.
            if ((spec.priceIcon == -1 && spec.priceText.equals("")) || spec.inline) {
                RelativeLayout bottomLayout = (RelativeLayout) child.findViewById(R.id.bottomLayout);
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();

                layoutParams.setMargins(0, 2, 0, 0);
                layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                bottomLayout.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Spends coins passed as a negative amount. On failure it shows the not-enough-energy window
     * and returns false without calling spendCoins.
     */
    private boolean chargeCoins(int coins) {
        if(ServiceLocator.getUserProfile().canSpendCoins(-coins)) {
            ServiceLocator.getUserProfile().spendCoins(-coins);

            return true;
        }

        WindowUtils.showNotEnoughEnergy();

        return false;
    }
    
    /**
     * Maps a mode from addActionsForState to its action ids: 0 gives 3, 4, 5 (or 10 alone for
     * admin), 1 gives 1 and 7, 2 gives one of the four lists below, 3 gives 3, 4, 5, 9, and 4
     * gives 12. Every mode from 0 to 4 sets actions, so buildActions never receives null.
     */
    private void buildActionsForMode(int mode, LinearLayout linearLayout)
    {
        int[] actions = null;
        int count = 0;
        final int[] BUILDING_ACTIONS = {3, 4, 5};
        final int[] BUILD_ACTIONS = {0, 6, 8, 7};
        final int[] REPAIR_BUILDING_ACTIONS = {1, 7};
        final int[] PENDING_BUILDING_ACTIONS = {12};
        final int[] SPEED_BUILDING_ACTIONS = {3, 4, 5, 9};
        final int[] CASTLE_ACTIONS = {10};
        final int[] ContractVisibleActions = {11, 0, 6, 8, 7};
        final int[] GarageVisibleActions = { 13, 0, 6, 8, 7};
        final int[] Match3VisibleActions = { 14, 0, 6, 8, 7};

        switch (mode)
        {
            case 0:
                if("admin".equals(building.getObjectId()))
                {
                    actions = CASTLE_ACTIONS;
                    count = CASTLE_ACTIONS.length;
                }
                else
                {
                    actions = BUILDING_ACTIONS;
                    count = BUILDING_ACTIONS.length;
                }
                break;
            case 1:
                actions = REPAIR_BUILDING_ACTIONS;
                count = REPAIR_BUILDING_ACTIONS.length;
                break;
            case 2:
                // Mode 2 takes the first match: a contract building with a non-empty restriction
                // list, then a maze, then a minigame, else the plain list. Each variant puts its
                // special action in front of 0, 6, 8, 7.
                if (building.isContractBuilding() && ServiceLocator.getPurchaseManager().getRestrictionList(building.getObjectId()).size() > 0) {
                    actions = ContractVisibleActions;
                    count = ContractVisibleActions.length;
                } else if(building.isMazeAvailable()) {
                    actions = GarageVisibleActions;
                    count = GarageVisibleActions.length;
                } else if(building.isMiniGameAvailable()) {
                    actions = Match3VisibleActions;
                    count = Match3VisibleActions.length;
                } else {
                    actions = BUILD_ACTIONS;
                    count = BUILD_ACTIONS.length;
                }
                break;
            case 3:
                actions = SPEED_BUILDING_ACTIONS;
                count = SPEED_BUILDING_ACTIONS.length;
                break;
            case 4:
                actions = PENDING_BUILDING_ACTIONS;
                count = PENDING_BUILDING_ACTIONS.length;
                break;
        }

        buildActions(actions, count, linearLayout);
    }

    private void addActionsForState(LinearLayout linearLayout)
    {
        int mode = 2;

        // States 1, 4 and 7 map to mode 0; states 2 and 8 to mode 1; state 5 to mode 3; and state
        // 3 to mode 4 when the building has contracts and to mode 2 otherwise. Any other state
        // keeps the default mode 2.
        switch (building.getState())
        {
            case 1:
            case 4:
            case 7:
                mode = 0;
                break;
            case 2:
            case 8:
                mode = 1;
                break;
            case 3:
                mode = ServiceLocator.getPurchaseManager().getContractCount(String.valueOf(building.getUniqueId())) > 0 ?
                        4 : 2;
                break;
            case 5:
                mode = 3;
                break;
        }

        buildActionsForMode(mode, linearLayout);

        // Once the buttons exist some are hidden, and each check first confirms that the action
        // was built in this mode.
        if (actionButtons[0] != null)
            setActionVisible(0, building.canUpgrade());

        if (actionButtons[2] != null)
        {
            boolean canCollectIncome = ServiceLocator.getMapController().getBuildingController().canCollectIncome(building);
            setActionVisible(2, canCollectIncome);
        }

        // The repair action is hidden when the building registered under this object id is in
        // state 8. That state comes from the registry, not from this window's building.
        if (actionButtons[1] != null) {
            Building existBuilding = (Building)ServiceLocator.getMapController().getBuildingRegistry().getBuilding(building.getObjectId());
            setActionVisible(1, existBuilding.getState() != 8);
        }

        // Ids 3, 4 and 5 appear together in every list that holds any of them, so one check on id
        // 3 covers all three.
        if (actionButtons[3] != null)
        {
            boolean canSpeedup = ServiceLocator.getMapController().getBuildingController().canSpeedUp(building);
            setActionVisible(3, canSpeedup);
            setActionVisible(4, canSpeedup);
            setActionVisible(5, canSpeedup);
        }

        // Move and warehouse are hidden at tutorial step 4 even when allowed, and destroy is
        // hidden for the whole tutorial.
        if (actionButtons[6] != null) {
            boolean canMove = ServiceLocator.getMapController().getBuildingController().canMove(building);
            setActionVisible(6, canMove && (TutorialManager.getInstance().getCurrentStepId() != 4));
        }


        if (actionButtons[7] != null) {
            boolean canDestroy = building.isPlaceable();

            if(TutorialManager.getInstance().isOver() == false)
                setActionVisible(7, false);
            else
                setActionVisible(7, canDestroy);
        }
        
        if (actionButtons[8] != null) {
            boolean isShown = ServiceLocator.getEventLog().canStore(building);

            setActionVisible(8, isShown && (TutorialManager.getInstance().getCurrentStepId() != 4));
        }

        if (actionButtons[9] != null) {
            setActionVisible(9, true);
        }
        if (actionButtons[12] != null) {
            setActionVisible(12, true);
        }
    }

    /**
     * Both branches show BuildingInfoDialog. Its callback clears building, which stops the refresh
     * work, and closes the window. At tutorial step 4 without upgrade resources, the window is
     * closed first.
     */
    private void upgradeBuilding()
    {
        if (building == null)
            return;

        ActionCallback callback = new ActionCallback() {
            @Override
            public void onDone() {
                building = null;
                dialog.dismiss();
            }
        };
        if (building.hasUpgradeResources()) {
            BuildingInfoDialog.show(building, callback);
        } else {
            if (TutorialManager.getInstance().isOver() == false && TutorialManager.getInstance().getCurrentStepId() == 4) {
                dialog.dismiss();
            }
            BuildingInfoDialog.show(building, callback);
        }
    }

    /**
     * The repair, speedup, move and warehouse helpers each check for a null building, which
     * upgrade, move or warehouse leave behind.
     */
    private void repairBuilding()
    {
        if (building != null)
        {
            SoundManager.playEffect(R.raw.mouse_click);
            ServiceLocator.getMapController().getBuildingController().repair(building);
        }
    }

    private void speedupInstant()
    {
        if (building != null)
        {
            SoundManager.playEffect(R.raw.mouse_click);
            ServiceLocator.getMapController().getBuildingController().speedupInstant(building);
        }
    }

    private void speedupCurrent()
    {
        if (building != null)
        {
            SoundManager.playEffect(R.raw.mouse_click);
            ServiceLocator.getMapController().getBuildingController().speedup(building, true);
        }
    }

    private void speedupQuarter()
    {
        if (building != null)
        {
            SoundManager.playEffect(R.raw.mouse_click);
            ServiceLocator.getMapController().getBuildingController().speedupQuarter(building);
        }
    }

    private void speedupHalf()
    {
        if (building != null)
        {
            SoundManager.playEffect(R.raw.mouse_click);
            ServiceLocator.getMapController().getBuildingController().speedupHalf(building);
        }
    }

    private void moveBuilding()
    {
        if (building != null)
        {
            SoundManager.playEffect(R.raw.mouse_click);
            IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("relocationHint"));

            // The relocation hint is shown, then cleared again when the building reports
            // isPresent, before the controller's move. building is then dropped so this window
            // stops touching it.
            if (building.isPresent())
                IslandScene.getInstance().getCameraController().clearHint();
            ServiceLocator.getMapController().getBuildingController().move(building);
            building = null;
        }
    }

    /**
     * Final step of destroy: it clears the pending flag, closes the window and posts the
     * controller's destroy for the current building.
     */
    private void doDestroy()
    {
        destroyPending = false;
        dialog.dismiss();
        if (building != null) {
            org.cocos2d.h.c.h().f().a(new Runnable() {
                public void run() {
                    ServiceLocator.getMapController().getBuildingController().destroy(building);
                }
            });
        }
    }

    /**
     * Destroy needs one confirmation, or two when the building carries enchants: a warning first,
     * then destroyBuilding's price confirmation. destroyPending blocks a second flow while the
     * first is running.
     */
    private void confirmDestroy()
    {
        if (destroyPending)
            return;
        destroyPending = true;
        SoundManager.playEffect(R.raw.mouse_click);

        if (building.getEnchantNames().size() > 0) {
            Activity activity = org.cocos2d.h.c.h().b();
            String caption = activity.getString(R.string.warningTitleText);
            String message = activity.getString(R.string.destroy_building_with_enchant_alert);
            String yesText = activity.getString(R.string.buttonYesText);
            String noText = activity.getString(R.string.buttonNoText);
            MessageDialog.Callback cb = new MessageDialog.Callback() {
                public void onAction()
                {
                    destroyPending = false;
                }
            };

            MessageDialog.show(caption, message, yesText, new MessageDialog.Callback() {
                public void onAction()
                {
                    destroyBuilding();
                    destroyPending = false;
                }
            }, noText, cb, cb);
        } else {
            destroyBuilding();
        }
    }

    /**
     * Asks for confirmation with the getPriority() price in the message. Yes runs doDestroy, and
     * both other callbacks clear destroyPending.
     */
    private void destroyBuilding() {
        String price = CommonUtils.formatNumberWithSpaces(building.getPriority());
        Activity activity = org.cocos2d.h.c.h().b();
        String caption = activity.getString(R.string.warningTitleText);
        String message = String.format(activity.getString(R.string.destroyBuildingWarning), price);
        String yesText = activity.getString(R.string.buttonYesText);
        String noText = activity.getString(R.string.buttonNoText);
        MessageDialog.Callback cb = new MessageDialog.Callback() {
            public void onAction()
            {
                destroyPending = false;
            }
        };
        MessageDialog.show(caption, message, yesText, new MessageDialog.Callback()
        {
            public void onAction()
            {
                doDestroy();
            }
        }, noText, cb, cb);
    }

    /**
     * Hands the building to the event log's store and drops the reference, so later ticks and
     * clicks do nothing.
     */
    private void storeInWarehouse()
    {
        if (building != null)
        {
            SoundManager.playEffect(R.raw.mouse_click);

            ServiceLocator.getEventLog().store(building);
            building = null;
        }
    }

    /**
     * Asks for confirmation; on yes it posts the controller's cancelDestruction, which is skipped
     * if building has been cleared by then.
     */
    private void cancelDestruction() {
        SoundManager.playEffect(R.raw.mouse_click);

        MessageDialog.Callback callback = new MessageDialog.Callback() {
            @Override
            public void onAction() {
                org.cocos2d.h.c.h().f().a(new Runnable() {
                    public void run() {
                        if (building != null)
                        {
                            ServiceLocator.getMapController().getBuildingController().cancelDestruction(building);
                        }
                    }
                });
            }
        };
        Activity activity = org.cocos2d.h.c.a;
        MessageDialog.show(
                activity.getString(R.string.cancelDestroyTitle),
                activity.getString(R.string.cancelDestroyText),
                activity.getString(R.string.buttonYesText),
                callback,
                activity.getString(R.string.buttonNoText),
                null);
    }

    /**
     * Adds a full-width wrapper to the root layout holding a small layout at the pointer position
     * and attaches the tutorial arrow to it. The left margin is node.a plus offsetLeft and the top
     * margin node.b plus offsetTop/2.5, so an offsetTop of 70 adds 28.
     */
    private void showPointer(org.cocos2d.m.d node, RelativeLayout rootLayout, float offsetTop, float offsetLeft) {
        RelativeLayout layoutRel = new RelativeLayout(org.cocos2d.h.c.a);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutRel.setLayoutParams(lp);
        RelativeLayout middleLayout = new RelativeLayout(org.cocos2d.h.c.a);

        RelativeLayout.LayoutParams playBttnlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        playBttnlp.leftMargin = (int) (node.a + offsetLeft);
        playBttnlp.topMargin = (int) (node.b + offsetTop/2.5);
        middleLayout.setLayoutParams(playBttnlp);
        layoutRel.addView(middleLayout, playBttnlp);
        rootLayout.addView(layoutRel, layoutRel.getLayoutParams());

        new TutorialArrow(dialog, 270, middleLayout, new float[] {1f, 1f, 1.1f, 0.9f});
    }

    /**
     * Shuts the executor down at most once, and later calls only clear isOpen. This is the only
     * place isOpen is cleared.
     */
    private void stopRefresh() {
        if (refreshScheduler != null) {
            refreshScheduler.shutdownNow();
            refreshScheduler = null;
        }
        isOpen = false;
    }

    /**
     * Builds the admin buff panel: four buff tiles, an info button, a listener for buff changes
     * and a ticking timer for their countdowns. The panel is inflated without being attached and
     * is added to layout only after the tiles are set up.
     */
    private void addAdminBuffs(ViewGroup layout) {
        LayoutInflater layoutInflater = dialog.getLayoutInflater();
        layout.setPadding(0,0,0,0);
        RelativeLayout buffLayout = (RelativeLayout)layoutInflater.inflate(R.layout.admin_building_buffs, layout, false);

        buffProfitLayout = (RelativeLayout)buffLayout.findViewById(R.id.buff_profit);
        buffEnergyLayout = (RelativeLayout)buffLayout.findViewById(R.id.buff_energy);
        buffStaffLayout = (RelativeLayout)buffLayout.findViewById(R.id.buff_staff);
        buffExpLayout = (RelativeLayout)buffLayout.findViewById(R.id.buff_exp);

        buffLayouts = new HashMap<>();
        buffLayouts.put("profit", buffProfitLayout);
        buffLayouts.put("energy", buffEnergyLayout);
        buffLayouts.put("staff", buffStaffLayout);
        buffLayouts.put("exp", buffExpLayout);

        TextView infoText = (TextView) buffLayout.findViewById(R.id.buff_employ_title);
        infoText.setText(
            IslandGameController.getLocalizedStringById(R.string.buff_employee_block_title) + ":"
        );

        ImageView infoButton = (ImageView)buffLayout.findViewById(R.id.info_button);
        // The static flag keeps a second info alert from opening, and the alert's callback clears
        // it.
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isBuffInfoShown) {
                    isBuffInfoShown = true;

                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.buffs_info_alert_title),
                            IslandGameController.getLocalizedStringById(R.string.buffs_info_alert_text),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                            new MessageDialog.Callback() {
                                @Override
                                public void onAction() {
                                    isBuffInfoShown = false;
                                }
                            });
                }
            }
        });

        // This reload only runs when the constructor already found buff data. Otherwise buffData
        // stays null, and the change listener then skips its putAll.
        if(buffData != null)
            buffData = ServiceLocator.getUserProfile().getBuffManager().getBuffDataMap();

        // Each tile needs buffLayouts filled first, because setupBuffPanel and refreshBuffIcon
        // look their views up there.
        setupBuffPanel("profit");
        setupBuffPanel("energy");
        setupBuffPanel("staff");
        setupBuffPanel("exp");

        layout.addView(buffLayout);

        // With a buff name as context, that buff's entry is merged into buffData (when buffData
        // exists) and its icon redrawn. With no name, all four icons are redrawn from the current
        // data.
        buffChangedListener = new EventListener("NotifyBuffChanged") {
            @Override
            public void onEvent(Object value, Object context) {

                String buffName = (String)context;

                if(buffName != null) {
                    if(buffData != null)
                        buffData.putAll(ServiceLocator.getUserProfile().getBuffManager().getBuffEntry(buffName));
                    refreshBuffIcon(buffName);
                } else {
                    refreshBuffIcon("profit");
                    refreshBuffIcon("energy");
                    refreshBuffIcon("staff");
                    refreshBuffIcon("exp");
                }
            }
        };
        EventBus.getInstance().addListener(buffChangedListener);

        // Ticks without limit. Each tick posts a refresh of the four countdowns, but only while
        // buffData holds entries; tile clicks stop and restart it.
        buffPanelController = new CountdownTimer(CountdownTimer.UNLIMITED, true, new CountdownTimer.Listener() {
            @Override
            public void onTick() {
                if(buffData != null && buffData.size() > 0) {
                    org.cocos2d.h.c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            refreshAllBuffTimers();
                        }
                    });
                }
            }

            @Override
            public void onFinish() {}
        });
    }

    /**
     * Sets the frame, buff sign, timer frame and current icon for one tile, and wires the tile so
     * the countdown timer pauses while BuffSelectDialog is open. A name other than the four known
     * ones leaves the sign empty.
     */
    private void setupBuffPanel(final String buffName) {
        RelativeLayout buffLayout = buffLayouts.get(buffName);

        ImageView panelFrame = (ImageView)buffLayout.findViewById(R.id.frame);
        ImageView signImage = (ImageView)buffLayout.findViewById(R.id.sign);
        Bitmap signBitmap = null;

        panelFrame.setImageBitmap(ResourceHelper.loadBitmapFromResource("icons/resources/blueprint/shop_border.png"));

        if(buffName.equals("profit"))
            signBitmap = ResourceHelper.loadBitmapFromResource("icons/building/cash.png");

        if(buffName.equals("energy"))
            signBitmap = ResourceHelper.loadBitmapFromResource("icons/building/energy_use.png");

        if(buffName.equals("staff"))
            signBitmap = ResourceHelper.loadBitmapFromResource("icons/building/staff.png");

        if(buffName.equals("exp"))
            signBitmap = ResourceHelper.loadBitmapFromResource("icons/building/exp.png");

        signImage.setImageBitmap(signBitmap);

        ImageView timerFrame = (ImageView) buffLayout.findViewById(R.id.timer_frame);
        timerFrame.setImageBitmap(ResourceHelper.loadBitmapFromResource("icons/buff/timer.png"));

        refreshBuffIcon(buffName);

        buffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Pause Buff Panel refresh timer
                buffPanelController.stop();

                BuffSelectDialog.show(buffName, new WindowUtils.SimpleCallback() {
                    @Override
                    public void onConfirm() {
                        // Resume Buff Panel refresh timer
                        buffPanelController.start();
                    }
                });
            }
        });
    }

    /**
     * Picks the tile images from the buff level in buffData, using 0 when the data or the entry is
     * missing. Example: profit at level 2 uses icons/buff/buff_2_back.png behind
     * icons/buff/worker_profit.png. At level 0 only icons/buff/worker_profit_back.png is shown and
     * the worker image is cleared.
     */
    private void refreshBuffIcon(String buffName) {
        Bitmap buffImg = null;

        int level = 0;
        if(buffData != null) {
            ConcurrentHashMap buffInfo = (ConcurrentHashMap)buffData.get(buffName);

            if(buffInfo != null)
                level = CommonUtils.toInt(buffInfo.get("level"));
        }

        Bitmap backImg;
        if(level==0)
        {
            backImg = ResourceHelper.loadBitmapFromResource(String.format("icons/buff/worker_%s_back.png", buffName));
            buffImg = null;
        }
        else
        {
            backImg = ResourceHelper.loadBitmapFromResource(String.format("icons/buff/buff_%d_back.png", level));
            buffImg = ResourceHelper.loadBitmapFromResource(String.format("icons/buff/worker_%s.png", buffName));
        }

        RelativeLayout buffLayout = buffLayouts.get(buffName);

        ImageView background = (ImageView)buffLayout.findViewById(R.id.background);
        background.setImageBitmap(backImg);

        ImageView buffImage = (ImageView)buffLayout.findViewById(R.id.worker);
        buffImage.setImageBitmap(buffImg);
    }

    private void refreshAllBuffTimers()
    {
        refreshBuffTimer("profit");
        refreshBuffTimer("energy");
        refreshBuffTimer("staff");
        refreshBuffTimer("exp");
    }

    /**
     * Shows the time left for one buff, timeEnd minus server time in seconds; a timeEnd of 3,700
     * at server time 3,600 leaves 100 seconds.
     */
    private void refreshBuffTimer(String buffName)
    {
        if(buffLayouts == null) return;
        if(buffLayouts.get(buffName) == null) return;

        RelativeLayout buffLayout = buffLayouts.get(buffName);
        RelativeLayout timerLayout = (RelativeLayout)buffLayout.findViewById(R.id.timer_layout);

        ConcurrentHashMap buffInfo = (ConcurrentHashMap)buffData.get(buffName);
        int activeTime = 0;

        if(buffInfo != null) {
            long timeEnd = CommonUtils.toLong(buffInfo.get("timeEnd"));
            activeTime = (int) (timeEnd - GameTimer.getServerTimeSeconds());
        }

        if(activeTime > 0) {
            TextView timerText = (TextView) timerLayout.findViewById(R.id.timer);
            timerText.setText(CommonUtils.formatTimeShort(activeTime));

            timerLayout.setVisibility(View.VISIBLE);
        } else {
            // Expiry is handled once, only while the timer is still visible: the buff is switched
            // off by its stored name, dropped from buffData, the timer hidden and the tile redrawn
            // at level 0.
            if (timerLayout.getVisibility() == View.VISIBLE) {
                if(buffInfo != null) {
                    String buff = (String)buffInfo.get("name");
                    ServiceLocator.getUserProfile().getBuffManager().setBuffActive(buff, false);
                    buffData.remove(buffName);
                }

                timerLayout.setVisibility(View.INVISIBLE);
                refreshBuffIcon(buffName);
            }
        }
    }
}
