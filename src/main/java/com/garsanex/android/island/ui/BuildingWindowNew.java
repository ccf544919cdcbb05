/*
 * Shows a dialog for one map building, with its live info, its enchant slots, a row of action
 * buttons and, for the "admin" building, a panel of buff workers with countdowns. showWithBuilding
 * sets a static guard and posts construction to the UI thread. The constructor either returns
 * early, which is possible only during the tutorial, or builds the dialog, and the
 * orientation-specific builders then call createMainDialog before setActionLayout. A one-second
 * executor keeps refreshing the info area and unlocks the action buttons after two ticks. Button
 * actions run as queued events on the GL thread. The dismiss listener is the single cleanup point:
 * it stops the timers, unregisters the observers and releases the static guard.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SimpleTimer;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.buildings.AdminBuilding;
import com.garsanex.android.island.buildings.ContractBuilding;
import com.garsanex.android.island.buildings.PearlCaravan;
import com.garsanex.android.island.contracts.Contract;
import com.garsanex.android.island.contracts.ContractsManager;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.minigame.splash.SplashScene;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

/**
 * Each instance serves one opening of the window; the static fields below are shared by every
 * instance, so only one window can be open at a time.
 */
public class BuildingWindowNew extends WindowDialog
{
    /**
     * Lets child windows report back. ChooseEnchantWindow gets a callback that rebuilds the slot
     * grid, and BuildingUpgradeWindow gets one that drops the building and dismisses this dialog.
     */
    public interface CallbackDelegateBuildingWindow
    {
        public void call();
    }
    
    /**
     * Process-wide lock against opening a second window. showWithBuilding sets it before posting.
     * It is cleared by every early return in the constructor, by initDialogFail and by actionClose
     * on dismiss, so any path that skips these leaves all later taps ignored.
     */
    private static boolean showed = false;
    private static boolean alertShowed = false;

    /**
     * Each ITEM_ value is an index into the infos table built in buildWithItems and into the four
     * view arrays below, so every value must stay below INFO_ITEMS_COUNT.
     */
    static public final int ITEM_UPGRADE           = 0;
    static public final int ITEM_REPAIR            = 1;
    static public final int ITEM_COLLECT           = 2;
    static public final int ITEM_SPEEDUP_INSTANT   = 3;
    static public final int ITEM_SPEEDUP_1         = 4;
    static public final int ITEM_SPEEDUP_5         = 5;
    static public final int ITEM_MOVE              = 6;
    static public final int ITEM_DESTROY           = 7;
    static public final int ITEM_WAREHOUSE_STORE   = 8;
    static public final int ITEM_CANCEL            = 9;
    static public final int ITEM_SPEEDUP_ADMIN     = 10;
    static public final int ITEM_CONTRACT          = 11;
    static public final int ITEM_SPEEDUP_CONTRACT  = 12;
    static public final int ITEM_MAZE              = 13;
    static public final int ITEM_MINIGAME          = 14;

    /**
     * Sizes the four per-item arrays and the infos table; adding an ITEM_ constant requires
     * raising this count.
     */
    static public final int INFO_ITEMS_COUNT = 15;

    /**
     * Chosen by buildContextMenu from the building state and switched on by literal cases 0 to 4
     * in buildForConfig, so renumbering must change both places.
     */
    static public final int CONFIG_PROCESS  = 0;
    static public final int CONFIG_BROKEN   = 1;
    static public final int CONFIG_WORKING  = 2;
    static public final int CONFIG_DESTROYING  = 3;
    static public final int CONFIG_CONTRACT_PROCESSING = 4;

    /**
     * Action buttons ignore clicks until tick reaches this value. With the executor starting at
     * delay 0 and a 1000 ms period, update raises tick to 1 on the first run and to 2 about one
     * second later, so taps are accepted from then on.
     */
    private static final int TICK_COUNT = 2;
    private int tick = 0;

    /**
     * Filled by index in buildWithItems; items outside the current configuration stay null, which
     * is why buildContextMenu checks each entry before calling setItem.
     */
    private Button[] _items = new Button[INFO_ITEMS_COUNT];
    private TextView[] _labels = new TextView[INFO_ITEMS_COUNT];
    private TextView[] _priceText = new TextView[INFO_ITEMS_COUNT];
    private ImageView[] _priceImage = new ImageView[INFO_ITEMS_COUNT];

    
    Button closeButton;
    LinearLayout infoLayout;
    /**
     * Holds the layout that receives the buff panel and, in landscape, the action buttons;
     * setActionLayout reassigns it to the vertical layout in portrait.
     */
    private LinearLayout actions;

    TextView infoView;

    /**
     * Becomes null once the building leaves this window's control (move, warehouse store, upgrade
     * callback); update, checkContracts and the action methods test for null so that later timer
     * ticks and queued events do nothing.
     */
    private Building _building;
    /**
     * Measured in the show listener from the info image layout and applied again to imageView2 in
     * onOrientationChanged; it stays 0 until the dialog has been shown once.
     */
    private int mBorderHeight;
    private LinearLayout linearLayout;
    private String _name;
    /**
     * Packed into the upper 16 bits of each enchant cell tag, with the slot index in the lower
     * bits.
     */
    private static int activeTab = 0;
    /**
     * Set only when the building has enchants enabled; enchantCellFormater returns early while it
     * is null, so buildings without enchants get no slot cells.
     */
    private Building.Slots mSlots;
    private GridView mGridViewEnchants;
    /**
     * Drives the buff countdowns in the admin panel; it is stopped while BuffSelectWindow is open,
     * resumed by that window's callback, and removed on dismiss.
     */
    private SimpleTimer mBuffsTimer;

    /**
     * Maps a buff type ("profit", "energy", "staff", "exp") to an info map read for the keys
     * "level", "timeEnd" and "name". It is written by the buff notification observer and read by
     * the timer-driven countdown updates.
     */
    private ConcurrentHashMap<String, Object> mActiveBuffs;
    /**
     * Looks up the panel cell for a buff type; filled in addBuffsLayout with the same four keys
     * used for mActiveBuffs.
     */
    private HashMap<String, RelativeLayout> mBuffCells;
    private RelativeLayout mBuffProfitCell;
    private RelativeLayout mBuffEnergyCell;
    private RelativeLayout mBuffStaffCell;
    private RelativeLayout mBuffExpCell;
    
    private ResourceManager mResManager;
    
    /**
     * The three observers are registered in createMainDialog and addBuffsLayout and unregistered
     * together in the dismiss listener. The upgrade and buff observers are created only for the
     * admin building.
     */
    private NotificationObserver mUpgradeFinishObserver;
    private NotificationObserver mBuffUpdateObserver;
    private NotificationObserver mMapLoadedObserver;
    
    /**
     * Read once per instance and used to turn dp sizes into pixels, e.g. 44 dp at density 2 gives
     * 88 px.
     */
    float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

    private boolean allowDispatchAfterClose = true;


    public interface TimeListener
    {
        public void timeIsOut();
    }
    
    /**
     * Single-thread executor that schedules update every second; actionClose shuts it down and
     * nulls it so the dismiss path stops the refresh.
     */
    private ScheduledThreadPoolExecutor mTimer;
    
    
    /**
     * Runs on the UI thread via showWithBuilding. Outside the tutorial it always builds the
     * dialog; inside it, it builds only for the allowed steps and buildings.
     */
    public BuildingWindowNew(Building building)
    {
        // Cached for the enchant cells, which need icon names, enchant levels and removal prices.
        mResManager = ServiceLocator.getProfileState().getResourceManager();
        _building = building;
        _name = building.name();

        // The debuff alert is shown at most once; clearing the flag right after keeps the next
        // window from showing it again.
        if (ServiceLocator.getProfileState().getBuffsManager().isDeBuffAlertOn())
        {
            WindowUtils.showDeBuffAlert();
            ServiceLocator.getProfileState().getBuffsManager().setDeBuffAlertOn(false);
        }

        boolean first = false;
        boolean second = false;
        // While the tutorial runs, the window opens only at the REPAIR_PIER or UPGRADE_HOTDOG step
        // and only for "hotdog" or "pier". Every refusal resets showed before returning, so the
        // player can tap again later.
        if (! TutorialController.sharedController().isOver())
        {
            int step = TutorialController.sharedController().currentStep();
            if (step == TutorialController.TUTORIAL_STEP_HOTDOG_CASH2 && _building.status() != Building.STATUS_CASH_FULL)
            {
                showed = false;
                return;
            }

            if (step == TutorialController.TUTORIAL_STEP_REPAIR_PIER) {
                first = true;
            }
            if (first == false) {
                if (step == TutorialController.TUTORIAL_STEP_UPGRADE_HOTDOG) {
                    second = true;
                }
            }
        
            if (first == false && second == false) {
                showed = false;
            	return;
            }
        
            if(!(_building.name().equals("hotdog") || _building.name().equals("pier")))
            {
                showed = false;
                return;
            }
        
            CGPoint       pos = CGPoint.zero();

            if (first) {
                pos = CGPoint.make(120, 177 - 20 / Math.max(density, 1));
            }
            else {
                // At the hotdog upgrade step, a building that is already upgrading gets no window.
                if (_building.state() == Building.STATE_UPGRADING)
                {
                    showed = false;
                    return;
                } else {
                    pos = CGPoint.make(120, 177 - 20 / Math.max(density, 1));
                }
            }
        }
        // Reached only when no early return happened; building the dialog leads through the
        // orientation builders below to createMainDialog and setActionLayout.
        createDialog();
    }
    
    /**
     * Entry point for opening the window. The guard is set before posting, so a second tap that
     * arrives before the posted runnable runs is already rejected. The created instance is not
     * stored; it stays reachable through the dialog listeners it registers.
     */
    public static void showWithBuilding(final Building building)
    {
        if (showed)
        {
            return;
        }
        
        showed = true;
        // View.post runs the runnable on the UI thread, where constructing the dialog must happen.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                BuildingWindowNew window = new BuildingWindowNew(building);
            }
        });
    }

    /**
     * Called once per second through the executor. It redraws the building info into infoLayout,
     * closes the window when a contract has just finished, and advances the tick counter that
     * unlocks the action buttons.
     */
    private void update()
    {
        if(_building==null)
            return;

        Runnable onUIThread = new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again inside the runnable because the building can be dropped between
                // posting and running.
                if (_building == null) {
                    return;
                }

                infoLayout = (LinearLayout)dialog().findViewById(R.id.infoLayout);
                // The building fills infoLayout itself; its TimeListener dismisses the dialog when
                // the building's timer ends, but only after the tutorial, so tutorial windows stay
                // open.
                _building.buildinginfo(new TimeListener() {
                    @Override
                    public void timeIsOut() {
                        if(TutorialController.sharedController().isOver()) {
                            dialog().dismiss();
                        }
                    }
                }, infoLayout);

                // A contract that checkContracts has just completed changes which buttons apply,
                // so the window closes instead of showing stale actions.
                if (checkContracts())
                {
                    dialog().dismiss();
                    return;
                }
            }
        };

        CCDirector.sharedDirector().getActivity().runOnUiThread(onUIThread);
        
        // Capped so the counter stays at TICK_COUNT however long the window is open.
        if (tick < TICK_COUNT)
        {
            ++ tick;
        }
    }

    /**
     * Returns true only when it has just completed a contract. It skips completed and initialized
     * contracts and examines only the first remaining one: if that one is due it is completed,
     * otherwise the loop stops without looking further. Contracts are looked up by the building's
     * uniq value as a string.
     */
    private boolean checkContracts()
    {
        if (_building == null) {
            return false;
        }
        for (Contract contract : ServiceLocator.getContractsManager().getBuildingContracts(String.valueOf(_building.getUniq())))
        {
            if (contract.getStatus() == ContractsManager.CONTRACT_STATUS_COMPLETED || contract.getStatus() == ContractsManager.CONTRACT_STATUS_INITIALIZED)
            {
                continue;
            }
            // Start time is compared in milliseconds and duration is scaled from seconds. Example:
            // start 1 000 000 ms and duration 60 s give an end of 1 060 000 ms, so the contract
            // completes on the first tick at or after that time. The 1000L keeps the product in
            // long arithmetic.
            if (contract.getStartTime() + contract.getDuration() * 1000L <= System.currentTimeMillis())
            {
                contract.complete();
                return true;
            }
            else
            {
                break;
            }
        }
        return false;
        
    }

    /**
     * Rebuilds every slot cell. Both slot containers are cleared first, then each slot is added to
     * the container named by getLayout(slot). It is called again after buying, freeing or choosing
     * an enchant, so the grid always reflects the current slot state.
     */
    private void enchantCellFormater(int orientation)
    {
        if (mSlots == null)
        {
            return;
        }
        final LinearLayout layout = (LinearLayout) dialog().findViewById(R.id.enchantCellLayout);
        linearLayout = layout;
        layout.removeAllViews();
        LinearLayout layout2 = (LinearLayout)dialog().findViewById(R.id.enchantCellLayout2);
        layout2.removeAllViews();
        for (int slot = 0; slot < mSlots.getSize(); ++slot)
        {
            enchantCellFormater(slot, (LinearLayout)dialog().findViewById(mSlots.getLayout(slot)),orientation);
        }
    }

    /**
     * Builds one slot cell, sets its icons from the slot state and wires its click behaviour.
     * Clicks are wired only in landscape; portrait cells are display-only. During the tutorial
     * every cell is disabled.
     */
    private void enchantCellFormater(final int slot, final LinearLayout layout, final int orientation)
    {
        if (_building == null)
            return;

        if (! mSlots.slotExists(slot)) {
            return;
        }

        final LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cellView = inflater.inflate(R.layout.building_view_enchant_cell, layout, false);
        // Buildings with five slots place cells in the second container with a fixed 44 dp square
        // and a negative left margin: -1 dp for slot 2 and -4 dp for the others. At density 2 that
        // is 88 px with margins of -2 px and -8 px.
        if(mSlots.getSize() == 5 && layout.getId() == R.id.enchantCellLayout2)
        {
            TableRow.LayoutParams params = new TableRow.LayoutParams((int)(44*density),(int)(44*density));
            params.setMargins(slot == 2 ? AndroidHelpers.getIntValue(-1 * density) : AndroidHelpers.getIntValue(-4 * density) , 0,0,0);
            try {
               cellView.setLayoutParams(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        // Example: activeTab 0 and slot 3 give tag 3; activeTab 1 and slot 3 give 65539.
        cellView.setTag(new Integer((activeTab << 16) | slot));

        final ImageButton button = (ImageButton) cellView.findViewById(R.id.enchantButton);
        button.setSoundEffectsEnabled(false);
        // Cells in the second container get their own free-cell background; occupied slot-increase
        // cells may override it further below.
        if(layout.getId() == R.id.enchantCellLayout2)
            button.setBackgroundResource(R.drawable.enchant_cell_free2_btn);
        final ImageView resourceImage = (ImageView) cellView.findViewById(R.id.resourceImage);
        final ImageView lockerImage = (ImageView) cellView.findViewById(R.id.lockerImage);
        
        button.setVisibility(View.VISIBLE);
    
        resourceImage.setVisibility(mSlots.slotIsOccupied(slot) ? View.VISIBLE : View.INVISIBLE);
        lockerImage.setVisibility(mSlots.slotIsLocked(slot) ? View.VISIBLE : View.INVISIBLE);
        
        if (mSlots.slotIsLocked(slot))
        {
            if (_building.state() == Building.STATE_WORKING && orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // A locked slot on a working building can be bought with money2 after a
                // confirmation alert.
                final long slotPrice = mSlots.getPrice(slot);
                button.setOnClickListener (new View.OnClickListener()
                {
                    // Belongs to this listener only; it blocks repeated taps while the
                    // confirmation alert is open and is cleared by either alert button.
                    boolean alertShown = false;
                    public void onClick(final View view)
                    {
                        SoundSystem.playSound(R.raw.mouse_click);
                        
                        if (alertShown)
                            return;
                        
                        if (!levelCheckPassed())
                            return;

                        // Affordability is checked before the alert appears, so the alert is shown
                        // only when the purchase can go through; otherwise the piastre shortage
                        // alert is shown.
                        if (ServiceLocator.getProfileState().canApplyMoney2(-slotPrice))
                        {
                            AlertLayer.OnClickListener okButtonClick = new AlertLayer.OnClickListener()
                            {
                                @Override
                                public void onClick()
                                {
                                    SoundSystem.playSound(R.raw.click_to_collect_profit);
                                    ServiceLocator.getProfileState().applyMoney2(-slotPrice);
                                    // The money is taken before the slot is unlocked, and the
                                    // achievement counter rises by one per bought slot.
                                    mSlots.unlockSlot(slot);
                                    
                                    AchievementsLogic.sharedLogic().addValue(1L, "count_enchant_cell_bought");

                                    // Rebuilding gives the unlocked cell the available-slot
                                    // listener, which opens the enchant chooser.
                                    enchantCellFormater(orientation);

                                    alertShown = false;
                                }
                            };
                            
                            AlertLayer.OnClickListener cancelButtonClick = new AlertLayer.OnClickListener()
                            {
                                @Override
                                public void onClick()
                                {
                                    alertShown = false;
                                }
                            };
                            
                            AlertLayer.showAlert(
                                    Game.getStringById(R.string.enchant_slot_locked),
                                    String.format(Game.getStringById(R.string.building_window_buy_enchant_confirm_text), slotPrice),
                                    Game.getStringById(R.string.buttonYesText), okButtonClick,
                                    Game.getStringById(R.string.buttonNoText), cancelButtonClick, cancelButtonClick
                            );
                            alertShown = true;
                        }
                        else
                        {
                            WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_PIASTRES);
                            alertShown = false;
                        }
                    }
                });
            }
        }
        else if (mSlots.slotIsOccupied(slot))
        {
            final String name = mSlots.getSlot(slot);
            // Slot-increase enchants in the first container show a special background instead of
            // the resource icon: the exact santa bag name gets its own image and every other
            // slot-increase enchant gets the relic image.
            if(layout.getId() == R.id.enchantCellLayout && name.contains("slot_increase"))
            {
                if(name.equals("enchant_slot_increase_santa_bag_1"))
                    button.setBackgroundResource(R.drawable.enchant_cell_free_santa_bag_btn);
                else
                    button.setBackgroundResource(R.drawable.enchant_cell_free_relic_btn);

                resourceImage.setVisibility(View.GONE);
            }
                
            try
            {
                // Icons are read from the "icons/" asset folder; if loading throws, an error is
                // logged and the cell keeps no image.
                resourceImage.setImageBitmap(BitmapHelpers.readBitmapfromAssets("icons/" +mResManager.resourceIconLarge(name)));
            } 
            catch (Exception e)
            {
                Log.e("BuildingWindow", "icon item lost");
            }
            // Both values are captured for the removal callback. The enchant level chooses the
            // currency: a level above 0 is paid in money2, level 0 in money1.
            final int enchantLevel = mResManager.getEnchantLevel(name);
            final int removePrice  = mResManager.getEnchantRemovePrice(name);

            if (_building.state() == Building.STATE_WORKING && orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                button.setOnClickListener(new View.OnClickListener()
                 {
                @Override
                 public void onClick(View view)
                {
                    SoundSystem.playSound(R.raw.mouse_click);
                     
                    if (!levelCheckPassed())
                        return;

                        // Runs after the player confirms removal. Each handler of the enchant is
                        // checked first: slot increases must leave enough empty slots, energy
                        // handlers need enough free energy, and staff reduction needs enough free
                        // staff. Any failed check returns before money is charged or the slot is
                        // freed.
                        WindowUtils.CallbackDelegate callbackDelegate = new WindowUtils.CallbackDelegate() {
                            @Override
                            public void call() {
                                ArrayList<String> list = ServiceLocator.getEnchantService().getEnchantHandlerNames(name);
                                for (String s : list) {
                                    if (s.equals("enchantSlotIncrease")) {
                                        int slotsToRemove = ServiceLocator.getEnchantService().getSlotsToAddCount(name, s);
                                        // A false result covers both too few slots remaining and
                                        // occupied trailing slots; either way the same warning is
                                        // shown.
                                        if (!checkSlotRemove(slotsToRemove)) {
                                            AlertLayer.showWarning(R.string.enchant_slot_increase_remove_warning);
                                            return;
                                        }
                                    }
                                    else if (s.equals("enchantEnergyIncrease") || s.equals("enchantEnergyReduction") || s.equals("enchantEnergyReductionSameEffect")) {
                                        if (!checkEnergyNeed(s)) {
                                            return;
                                        }
                                    }
                                    else if (s.equals("enchantStaffReduction")) {
                                        if (!checkStaffNeed(s)) {
                                            return;
                                        }
                                    }
                                }

                                // Payment, freeing the slot and rebuilding the grid happen only
                                // when the matching balance suffices; otherwise the alert names
                                // the currency that is short.
                                if (enchantLevel > 0) {
                                    if (ServiceLocator.getProfileState().canApplyMoney2(-removePrice)) {
                                        SoundSystem.playSound(R.raw.click_to_collect_profit);
                                        ServiceLocator.getProfileState().applyMoney2(-removePrice);
                                        mSlots.freeSlot(slot, _building);
                                        enchantCellFormater(orientation);
                                    } else {
                                        WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_PIASTRES);
                                    }
                                } else {
                                    if (ServiceLocator.getProfileState().canApplyMoney1(-removePrice)) {
                                        SoundSystem.playSound(R.raw.click_to_collect_profit);
                                        ServiceLocator.getProfileState().applyMoney1(-removePrice);
                                        mSlots.freeSlot(slot, _building);
                                        enchantCellFormater(orientation);
                                    } else {
                                        WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_DOLLARS);
                                    }
                                }
                            }
                        };
                        
                    WindowUtils.showEnchantAcceptOrRemoveWindow(name, true, callbackDelegate);
                }
                });

            }
        }
        else if (mSlots.slotIsAvailable(slot) && _building.state() == Building.STATE_WORKING && orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // A free slot on a working building in landscape opens the enchant chooser, whose
            // callback rebuilds the grid so the new enchant appears.
            button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(final View view)
                {
                    SoundSystem.playSound(R.raw.mouse_click);

                    if (! levelCheckPassed())
                        return;
                    
                    ChooseEnchantWindow.show(_building, slot, new CallbackDelegateBuildingWindow()
                    {
                        @Override
                        public void call()
                        {
                            enchantCellFormater(orientation);
                        }
                    });
                }
            });
        }

        // For a building that is not working, this replaces any listener set above, so a tap only
        // explains why enchants are unavailable: one warning for broken buildings and another for
        // every other state.
        if (_building.state() != Building.STATE_WORKING && orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SoundSystem.playSound(R.raw.mouse_click);

                    if (! levelCheckPassed())
                        return;
                    
                    if (_building.state() == Building.STATE_BROKEN) {
                        AlertLayer.showWarning(R.string.building_destroyed_enchant_alert);
                    } else {
                        AlertLayer.showWarning(R.string.enchantDisableStateText);
                    }
                }
            });
        
        }

        // Cells are enabled only once the tutorial is over, which keeps enchant actions out of the
        // scripted steps.
        if(TutorialController.sharedController().isOver())
        {
            button.setEnabled(true);
        }
        else
        {
            button.setEnabled(false);
        }
        layout.addView(cellView);
    }

    /**
     * Allows removing a slot-increase enchant only when it adds at least one slot, at least 2
     * slots would remain, and the slots to be removed from the end are all empty. Example: size 5
     * and remove 2 leave 3, and slots 4 and 3 are checked; size 3 and remove 2 leave 1, which
     * returns false. A count of 0 also returns false.
     */
    private boolean checkSlotRemove(int slotsToRemove) {
        if (slotsToRemove > 0) {
            if (_building.slots().getSize() - slotsToRemove >= 2) {
                int lastSlot = _building.slots().getSize() - 1;
                for (int i = lastSlot; i > lastSlot - slotsToRemove; i--) {
                    if (_building.slots().slotIsOccupied(i)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the energy change from removing an energy enchant with the energy the map has free,
     * and warns with the shortfall. Example: 3 free, before 10 and after 4 give a difference of 6,
     * so the alert asks for 3 more and removal is refused.
     */
    private boolean checkEnergyNeed(final String handlerName) {
        int energyFree = ServiceLocator.getMapState().getTotalEnergy() - ServiceLocator.getMapState().getUsedEnergy();
        int energyBefore;
        int energyAfter;
        // Reduction handlers compare absolute values: the uncut figure is the dictionary energy
        // plus the absolute per-level upgrade energy times the upgrade level, against the current
        // effective energy. The other handlers take the same two figures in reverse order and
        // without absolute values.
        if (handlerName.equals("enchantEnergyReduction") || handlerName.equals("enchantEnergyReductionSameEffect")) {
            energyBefore = Math.abs(_building.energyFromDict() + Math.abs(_building.clearUpgradeEnergy()) * _building.upgradeLevel());
            energyAfter = Math.abs(_building.effectiveEnergy());
        } else {
            energyBefore = _building.effectiveEnergy();
            energyAfter = _building.energyFromDict() + _building.clearUpgradeEnergy() * _building.upgradeLevel();
        }

        int diff = energyBefore - energyAfter;
        if (diff > energyFree) {
            int needCount = diff - energyFree;
            AlertLayer.showWarning(String.format(Game.getStringById(R.string.low_energy_enchant_removal_alert), needCount));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same test for staff, using the absolute dictionary staff and the absolute current staff.
     * Example: 1 free, before 5 and after 3 give a difference of 2, so the warning asks for 1
     * more.
     */
    private boolean checkStaffNeed(final String handlerName) {
        int staffFree = ServiceLocator.getMapState().getTotalStaff() - ServiceLocator.getMapState().getUsedStaff();
        int staffBefore = Math.abs(_building.staffFromDict());
        int staffAfter = Math.abs(_building.staff());

        int diff = staffBefore - staffAfter;
        if (diff > staffFree) {
            int needCount = diff - staffFree;
            AlertLayer.showWarning(String.format(Game.getStringById(R.string.not_enough_staff_alert), needCount));
            return false;
        }
        return true;
    }

    /**
     * Releases the static guard when dialog initialization fails, so a failed window does not
     * block later ones.
     */
    public void initDialogFail()
    {
        super.initDialogFail();
        showed = false;
    }
    
    /**
     * Applies the border height measured in the show listener again, since a new layout would
     * otherwise use its default height.
     */
    public void onOrientationChanged()
    {
        super.onOrientationChanged();
        ImageView imgText = (ImageView)dialog().findViewById(R.id.imageView2);
        imgText.getLayoutParams().height = mBorderHeight;
    }

    /**
     * Content must be set before createMainDialog looks up views. The action layout follows, and
     * show fires the show listener registered in createMainDialog.
     */
    @Override
    public void createPortraitDialog()
    {
        dialog().setContentView(R.layout.building_view_new_vertical);
        createMainDialog(_building.name(), Configuration.ORIENTATION_PORTRAIT);
        setActionLayout(Configuration.ORIENTATION_PORTRAIT);
        dialog().show();
    }

    /**
     * Same sequence as the portrait builder with the landscape layout; only in landscape does
     * setActionLayout add the action buttons, and only there are enchant cells clickable.
     */
    @Override
    public void createLandScapeDialog()
    {
        dialog().setContentView(R.layout.building_view_new);
        createMainDialog(_building.name(), Configuration.ORIENTATION_LANDSCAPE);
        setActionLayout(Configuration.ORIENTATION_LANDSCAPE);
        dialog().show();

    }

    /**
     * Builds everything common to both orientations. It wires the close button, the dismiss
     * cleanup, the title and icon, the one-second refresh, the map and upgrade observers, and the
     * show listener that does layout-dependent work.
     */
    private void createMainDialog(String name, final int orientation)
    {
        if(_building.enchantsEnabled())
        {
            mSlots = _building.slots();
            enchantCellFormater(orientation);
        }
   	    
       
        Button butClose = (Button) dialog().findViewById(R.id.but_close);
        butClose.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // During the tutorial the close button does nothing, so the player must use the
                // highlighted action.
                if (! TutorialController.sharedController().isOver())
                {
                    return;
                }
                
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });
        
        // The only cleanup point: every dismissal, whatever its cause, stops the executor,
        // releases the static guard, removes the buff timer, unregisters the observers and
        // discards the window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                BuildingWindowNew.this.actionClose();
                if (mBuffsTimer != null)
                {
                    mBuffsTimer.remove();
                }

                NotificationCenter.defaultCenter().removeObserver(mUpgradeFinishObserver);
                NotificationCenter.defaultCenter().removeObserver(mBuffUpdateObserver);
                NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);

                discard();
            }
        });

        // In portrait the admin building gets a short info text block, which is hidden unless made
        // visible here.
        if (name.equals("admin") && orientation == Configuration.ORIENTATION_PORTRAIT) {
            TextView adminText = (TextView)dialog().findViewById(R.id.admin_text);
            View textLayout = dialog().findViewById(R.id.text_layout);
            textLayout.setVisibility(View.VISIBLE);
            adminText.setText(R.string.admin_building_info_short_text);
        }

        ImageView image = (ImageView) dialog().findViewById(R.id.image);
        TextView title = (TextView) dialog().findViewById(R.id.title);
        title.setText(Game.getStringById(name));
        RelativeLayout layout = (RelativeLayout) dialog().findViewById(R.id.all_layout);
        // Only the bottom padding changes, to 31 dp; the other sides keep the layout's values.
        layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), (int)(31 * density));
        Button button = (Button)dialog().findViewById(R.id.but_close);

		// The task fires immediately and then every 1000 ms on the executor thread. It posts
		// update through the view, which runs on the UI thread, so the runOnUiThread inside update
		// executes at once.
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

        {
            String buildingSkin;
            // Icons are drawn only for buildings with an icon name. Admin and pearl_caravan
            // buildings take their skin from subclass data instead of their name, and a decoding
            // failure leaves the image empty.
            if (_building.iconName() != null)
            {
                buildingSkin = _building.name();
                if (_building.name().equals("admin")) {
                    AdminBuilding adminTmp = (AdminBuilding)_building;
                    buildingSkin = adminTmp.buildingSkin();
                } else if (_building.name().equals("pearl_caravan")) {
                    PearlCaravan caravan = (PearlCaravan)_building;
                    buildingSkin = caravan.getBuildingSymbol();
                }
                try
                {
                    image.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(buildingSkin)));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }


        // A map load closes the window; dismissal is moved to the UI thread because the
        // notification can arrive elsewhere.
        mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
            @Override
            public void onMessage(Object object, Object data) {
                CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog().dismiss();
                    }
                });
            }
        };
        NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

        if ("admin".equals(_building.name()))
        {
            // Only for the admin building. The notification carries a Boolean result as object and
            // the building as data; the window closes when an admin upgrade reports true, and
            // messages missing either value are ignored.
            mUpgradeFinishObserver = new NotificationObserver("NotifyBuildingUpgrade")
            {
                @Override
                public void onMessage(Object object, Object data)
                {
                    if (object == null || data == null)
                    {
                        return;
                    }

                    Building builtBuilding = (Building)data;
                    Boolean res = (Boolean)object;

                    if ("admin".equals(builtBuilding.name()) && res)
                    {
                        dialog().dismiss();
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(mUpgradeFinishObserver);
        }

        // Work that needs measured views happens here, after the dialog is on screen: sizing the
        // border image, placing the tutorial arrow, applying tutorial modality and sizing the
        // second enchant container.
        dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(final DialogInterface dialog)
            {
                RelativeLayout imageLayout = (RelativeLayout)dialog().findViewById(R.id.info_text_image_layout);
                // The height is also stored in mBorderHeight for onOrientationChanged.
                mBorderHeight = imageLayout.getHeight();
                ImageView imgText = (ImageView)dialog().findViewById(R.id.imageView2);
                imgText.getLayoutParams().height = mBorderHeight;

                if (! TutorialController.sharedController().isOver())
                {
                
                    RelativeLayout root = (RelativeLayout) dialog().findViewById(R.id.root);
                    LinearLayout actionLayout = (LinearLayout) dialog().findViewById(R.id.actions_layout);
                    CGPoint     pos = CGPoint.zero();
                    
                    final int[] loc = new int[2];
                    int heightAction;
                    int widthAction;

                    actionLayout.getLocationOnScreen(loc);
                    pos = CGPoint.make(loc[0], loc[1]);
                    heightAction = actionLayout.getHeight();
                    widthAction = actionLayout.getWidth();

                    // The arrow is offset from the action row's screen position. Example: density
                    // 2 and a 200×100 px row give a height argument of 50 - 30 = 20 and a width
                    // argument of 100 - 210 = -110, which addTutorArrow turns into a left margin
                    // of x - 110 and a top margin of y + 8.
                    addTutorArrow(pos, root, heightAction / 2 - 15 * density, widthAction / 2 - 105 * density );
                }
                
                if (!TutorialController.sharedController().isOver())
                {
                    // make dialog modal
                    dialog().setCancelable(false);

                    // remove dialog background
                    final android.view.WindowManager.LayoutParams params = dialog().getWindow().getAttributes();
                    // During the tutorial the dialog cannot be cancelled and the background dim is
                    // removed, so the scene stays visible around the window.
                    params.dimAmount = 0;
                    dialog().getWindow().setAttributes(params);
                    dialog().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    
                    // Each tutorial step adds its own annotation text and logs its own step
                    // number.
                    if (TutorialController.sharedController().currentStep() == TutorialController.TUTORIAL_STEP_REPAIR_PIER) {
                        String text = Game.getStringById("tutor_step_1_annotation_2");
                        TutorialController.sharedController().addTutorAnnotationForWindow(text, 53, dialog(), R.id.root);
                        LogManager.instance().logTutorStep(3);
                    }
                    else if (TutorialController.sharedController().currentStep() == TutorialController.TUTORIAL_STEP_UPGRADE_HOTDOG)
                    {
                        String text = Game.getStringById("tutor_step_4_annotation_2");
                        TutorialController.sharedController().addTutorAnnotationForWindow(text, 53, dialog(), R.id.root);
                        LogManager.instance().logTutorStep(20);
                    }
                }

                {
                    LinearLayout layout = (LinearLayout) dialog().findViewById(R.id.enchantCellLayout2);
                    if(mSlots != null)
                    {
                        // The second enchant container is 100 dp wide for 3 or 4 slots and 120 dp
                        // for 5; any other count keeps the layout width. At density 1.5 these
                        // become 150 and 180 px.
                        if(mSlots.getSize() > 2 && mSlots.getSize() <= 4)
                            layout.getLayoutParams().width  = (int) (50 * 2 * density);
                        else if(mSlots.getSize() == 5)
                            layout.getLayoutParams().width  = (int) (60 * 2 * density);
                    }
                    
                }
                appear();
            }
        });

        
            
    }

    @Override
    public boolean canPortrait() {
        return true;
    }

    /**
     * For the admin building, it clears the building's annotation and the completed-buff list,
     * refreshes mActiveBuffs and adds the buff panel to the action layout in both orientations.
     * Action buttons are added only in landscape.
     */
    private void setActionLayout(int orientation)
    {
        if (_building.name().equals("admin")) {
            if (_building instanceof AdminBuilding) {
                AdminBuilding adminTmp = (AdminBuilding) _building;
                adminTmp.removeAnnotation();
                ServiceLocator.getProfileState().getBuffsManager().clearCompleteBuffList();
            }
        }
        actions = (LinearLayout) dialog().findViewById(R.id.actions_layout);
        if (_building.name().equals("admin"))
        {
            if (ServiceLocator.getProfileState().getBuffsManager().getBuffs() != null)
            {
                // When the buffs manager has no buffs, mActiveBuffs stays null and the panel shows
                // every worker as idle.
                mActiveBuffs = ServiceLocator.getProfileState().getBuffsManager().rehashBuffInfo();
            }
            addBuffsLayout(actions, orientation);
        }
        if(orientation == Configuration.ORIENTATION_PORTRAIT)
            actions = (LinearLayout) dialog().findViewById(R.id.actions_layout_vert);
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            buildContextMenu(actions);
    }

    /**
     * Can only hide an entry: passing true leaves it as inflated. Hiding targets the button's
     * parent view.
     */
    private void setItem(int item, boolean visible)
    {
        if (! visible)
        {
            View parent = (View)_items[item].getParent();
            parent.setVisibility(View.GONE);
        }
    }
    
    /**
     * Computes the captions and prices for every possible action and builds the full infos table,
     * then inflates and registers only the first count indices listed in items. The views are
     * stored by index in the four arrays.
     */
    private void buildWithItems(int[] items, int count, LinearLayout layout)
    {
        int           repairId = 0, repairTextId = -1;
        String       repairValue = "";
        String     energyValue = "";
        
        // A repair with a cost shows a price. The number is always repairCost(); when a global
        // bonus or a repair enchant applies, it is only rendered bold and green through HTML, and
        // the hotel_atlass building shows the piastre icon instead of the dollar icon.
        if (_building.repairCost() > 0)
        {
            repairTextId = R.string.actionRepairByHint;
            String bonusVal;
            float  bonusValue   = ServiceLocator.getBonuses().valueForBonusParam("global_repair_cost");
            float  enchantValue = ServiceLocator.getEnchantService().instantEnchantValue("enchantRepairCost", _building);
            
            // Example: an enchant value of 20 gives 0.8, so the price is highlighted; a bonus of 0
            // with an enchant value of 0 gives 1 and plain text.
            float percentEchancability = 1 - enchantValue / 100;
            
            if (bonusValue == 0 && percentEchancability == 1)
            {
                repairValue = AndroidHelpers.formatNumberWithComas2(_building.repairCost());
            }
            else
            {
                bonusVal = "<b><font color = #0E760E>" + AndroidHelpers.formatNumberWithComas2(_building.repairCost()) + "</font></b>";
                repairValue = bonusVal;
            }
            
            if(_building.name().equals("hotel_atlass"))
                repairId = R.drawable.piastr_small;
            else
                repairId = R.drawable.dollars_small;
                
        }
        else
        {
            repairTextId    = R.string.actionRepairHint;
            repairId = -1;
        }

        String instantFinishValue = AndroidHelpers.formatNumberWithComas2(_building.instantFinishCost());
        int instantFinishId = R.drawable.piastr_small;
        
        String speedup1Value = AndroidHelpers.formatNumberWithComas2(_building.speedup1Cost());
        int speedup1Id = R.drawable.dollars_small;
        
        String speedup5Value = AndroidHelpers.formatNumberWithComas2(_building.speedup5Cost());
        int speedup5Id = R.drawable.dollars_small;
        
        int destroyId = 0, destroyTextId = -1;
        
        String destroyValue = "";
        // Only a building that is not working shows a destroy price; a working one shows the hint
        // text with no icon.
        if (_building.state() != Building.STATE_WORKING)
        {
            destroyValue = AndroidHelpers.formatNumberWithComas2(_building.destroyCost());
            destroyTextId = R.string.actionDestroyByHint;
            destroyId = R.drawable.dollars_small;
        }
        else
        {
            destroyTextId = R.string.actionDestroyHint;
            destroyId = -1;
        }
        
        // Maze and mini-game buildings show the energy cost from their static minigame entry;
        // without an "energy" key the price stays empty and is hidden later.
        if(_building.isMaze()) {
            HashMap<String, Object> map = (HashMap<String, Object>)StaticInfo.instance().getMinigames().get(_building.mazeMinigame());
            
            if(map.containsKey("energy")) {
                energyValue = String.valueOf(map.get("energy"));
            } 
        }

        String miniGameName = "";
        String miniGameType = "";
        int mMiniGameActionImage = -1;
        if(_building.isMiniGame()) {
            HashMap<String, Object> minigamesMap = StaticInfo.instance().getMinigames();
            miniGameType = _building.getMiniGameType();
            miniGameName = _building.getMiniGameName();
            HashMap<String, Object> map = (HashMap<String, Object>)minigamesMap.get(miniGameName);
            
            if(map.containsKey("energy")) {
                energyValue = String.valueOf(map.get("energy"));
            } 
            
            // Only "splash" and "match3" get a button image; any other type keeps -1.
            mMiniGameActionImage = miniGameType.equals("splash") ? R.drawable.building_splash_minigame_btn : mMiniGameActionImage;
            mMiniGameActionImage = miniGameType.equals("match3") ? R.drawable.building_match3_minigame_btn : mMiniGameActionImage;
            
        }

        {
            // One row of the action table: button background, caption, price text and icon (-1
            // hides the icon), click action, whether the price is HTML, and whether the inline
            // layout is used. The short constructor sets both flags false.
            class ItemActionInfo
            {
                int     buttonImage;
                int     captionText;
                String priceText;
                int     priceTextImage;
                boolean needHtmlFormat;
                boolean inLine;
                View.OnClickListener action;
    
                public ItemActionInfo(int btnImage, int cptText, String priText, int priImage, View.OnClickListener action)
                {
                   this.buttonImage = btnImage;
                   this.captionText = cptText;
                   this.priceText = priText;
                   this.priceTextImage = priImage;
                   this.action = action;
                   this.needHtmlFormat = false;
                   this.inLine = false;
                }
                public ItemActionInfo(int btnImage, int cptText, String priText, int priImage, View.OnClickListener action, boolean formatHtml, boolean inLine)
                {
                   this.buttonImage = btnImage;
                   this.captionText = cptText;
                   this.priceText = priText;
                   this.priceTextImage = priImage;
                   this.action = action;
                   this.needHtmlFormat = formatHtml;
                   this.inLine = inLine;
                }
            };
        
            ItemActionInfo[] infos = new ItemActionInfo[INFO_ITEMS_COUNT];
            infos[ITEM_UPGRADE]             = new ItemActionInfo(R.drawable.building_improve_btn, R.string.actionUpgradeHint, "", -1, new View.OnClickListener() 
            {
                public void onClick(View v)
                {
                    {
                        // This guard appears in every action listener below and drops taps made
                        // before two refresh ticks, roughly the first second after opening.
                        if(tick < TICK_COUNT)
                            return;
                    }
                    SoundSystem.playSound(R.raw.mouse_click);
                    // Game actions run through queueEvent, which executes them on the GL renderer
                    // thread rather than the UI thread.
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        public void run() {
                            actionUpgrade();
                        }
                    });
                }
            });
            
            // HTML formatting is on because repairValue may contain the green markup built above.
            infos[ITEM_REPAIR]              = new ItemActionInfo(R.drawable.building_repair_btn, repairTextId, repairValue, repairId, new View.OnClickListener() 
            {
                public void onClick(View v)
                {
                    {
                        if(tick < TICK_COUNT)
                            return;
                    }

                    // Most actions dismiss first and then queue the action; upgrade, destroy,
                    // admin speedup and contract keep the window open and let the next window or
                    // alert take over.
                    dialog().dismiss();
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        
                        public void run() {
                            actionRepair();
                        }
                    });
                }
            }, true, false);
            infos[ITEM_COLLECT]             = new ItemActionInfo(R.drawable.building_destroy_btn, R.string.actionIncomeHint, "", -1, new View.OnClickListener() 
                    {
                        public void onClick(View v)
                        {
                        }
                    });
            
            infos[ITEM_SPEEDUP_INSTANT]     = new ItemActionInfo(R.drawable.building_speed_total_btn, R.string.actionSpeedupInstantByHint, instantFinishValue, instantFinishId, new View.OnClickListener() 
            {
                public void onClick(View v)
                {
                    {
                        if(tick < TICK_COUNT)
                            return;
                    }
                    dialog().dismiss();
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        
                        public void run() {
                            actionSpeedupInstant();
                        }
                    });
                }
            });
            
            infos[ITEM_SPEEDUP_1]           = new ItemActionInfo(R.drawable.building_speed_25_btn, R.string.actionSpeedup1ByHint, speedup1Value, speedup1Id, new View.OnClickListener() 
            {
                public void onClick(View v)
                {
                    {
                        if(tick < TICK_COUNT)
                            return;
                    }
                    dialog().dismiss();
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        public void run() {
                            actionSpeedup1();
                        }
                    });
                }
            });
            
            infos[ITEM_SPEEDUP_5]           = new ItemActionInfo(R.drawable.building_speed_50_btn, R.string.actionSpeedup1ByHint, speedup5Value, speedup5Id, new View.OnClickListener() 
            {
                public void onClick(View v)
                {
                    {
                        if(tick < TICK_COUNT)
                            return;
                    }
                    dialog().dismiss();
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        public void run() {
                            actionSpeedup5();
                        }
                    });
                }
            });
            
            infos[ITEM_MOVE]                = new ItemActionInfo(R.drawable.building_remove_btn, R.string.actionMoveHint, "", -1, new View.OnClickListener() 
            {
                public void onClick(View v)
                {
                    {
                        if(tick < TICK_COUNT)
                            return;
                    }
                    dialog().dismiss();
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        public void run() {
                            actionMove();
                        }
                    });
                }
            });
            
            // No dismissal here; reallyDestroy closes the dialog only after both confirmations.
            infos[ITEM_DESTROY]             = new ItemActionInfo(R.drawable.building_destroy_btn, destroyTextId, destroyValue, destroyId, new View.OnClickListener() 
            {
                public void onClick(View v)
                {
                    {
                        if(tick < TICK_COUNT)
                            return;
                    }
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        public void run() {
                            actionDestroy();
                        }
                    });
                }
            });
            
            infos[ITEM_WAREHOUSE_STORE]     = new ItemActionInfo(R.drawable.building_warehouse_btn, R.string.actionWarehouseStoreHint, "", -1,  new View.OnClickListener() 
            {
                // One-shot flag for this listener, so a second tap cannot queue a second store of
                // the same building.
                private boolean clicked = false;

                public void onClick(View v)
                {
                    {
                        if(tick < TICK_COUNT)
                            return;
                    }
                    if (! clicked)
                    {
                        clicked = true;
                        allowDispatchAfterClose = false;
                        dialog().dismiss();
                        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                            public void run() {
                                actionWarehouseStore();
                            }
                        });
                    }
                }
            });
            
            infos[ITEM_CANCEL]              = new ItemActionInfo(R.drawable.building_destroy_cancel_btn, R.string.cancelDestroyTitle, "", -1, new View.OnClickListener() 
            {
                public void onClick(View v)
                {
                    {
                        if(tick < TICK_COUNT)
                            return;
                    }
                    dialog().dismiss();
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {

                        public void run() {
                            actionCancelDestroy();
                        }
                    });
                }
            });

            infos[ITEM_SPEEDUP_ADMIN]        = new ItemActionInfo(R.drawable.building_speed_total_btn, R.string.speedupHint, "", -1, new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    {
                        if(tick < TICK_COUNT)
                            return;
                    }
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {

                        public void run() {
                            BuildingActionWindow.show(_building);
                        }
                    });
                }
            });

            infos[ITEM_CONTRACT]            = new ItemActionInfo(R.drawable.building_contract_btn, R.string.contract_button_caption_text, "", -1, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    {
                        if(tick < TICK_COUNT)
                            return;
                    }
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {

                        public void run() {
                            // The dialog is passed along with the building to the contracts
                            // window.
                            ContractsWindow.show((ContractBuilding)_building, dialog());
                        }
                    });
                }
            });

            infos[ITEM_SPEEDUP_CONTRACT]    = new ItemActionInfo(R.drawable.building_speed_total_btn, R.string.actionSpeedupInstantByHint, instantFinishValue, instantFinishId, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    {
                        if(tick < TICK_COUNT)
                            return;
                    }
                    dialog().dismiss();
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {

                        public void run() {
                            actionSpeedupContractInstant();
                        }
                    });
                }
            });

            infos[ITEM_MAZE]                 = new ItemActionInfo(R.drawable.building_minigame_btn, R.string.play_text, energyValue, R.drawable.energy, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    {
                        if(tick < TICK_COUNT)
                            return;
                    }
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {

                        public void run() {
                            RouteMakingEventWindow.show(_building.mazeMinigame(), _building.name());
                        }
                    });
                }
            }, false, true);
            
            // Final copies so the anonymous listener below can capture the values.
            final String mMiniGameType = miniGameType;
            final String mMiniGameEnergyValue = energyValue;
            
            infos[ITEM_MINIGAME]            = new ItemActionInfo(mMiniGameActionImage, R.string.play_text, mMiniGameEnergyValue, R.drawable.energy, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    {
                        if(tick < TICK_COUNT)
                            return;
                    }
                    // Match3 closes the window and opens its entry window without charging energy
                    // here. Other types are charged through checkEnergy first, and only "splash"
                    // then starts a scene.
                    if (mMiniGameType.equals("match3"))
                    {
                        dialog().dismiss();
                        Match3EnterWindow.show("match3");
                    }
                    else if (checkEnergy(AndroidHelpers.getIntValue(mMiniGameEnergyValue)))
                    {
                        dialog().dismiss();
                        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {

                            public void run() {
                                if (mMiniGameType.equals("splash")) {
                                    {
                                        SplashScene.reallyShow(mMiniGameType);
                                    }
                                }
                            }
                        });
                    }
                }
            }, false, true);


            // Inline rows use the inline layout. Others pick the small layout when the window
            // height in dp is 400 or less: a 720 px height at density 2 is 360 dp, which selects
            // the small one.
            LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < count; i ++)
            {
                int idx = items[i];
                ItemActionInfo info = infos[idx];
             
                View actionView;
                if (info.inLine) {
                    actionView = inflater.inflate(R.layout.building_view_action_inline, layout, false);
                } else {
                    float density1 = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
                    int height = (int)(CCDirector.sharedDirector().winSize().getHeight() / density1);
                    if(height <= 400) {
                        actionView = inflater.inflate(R.layout.building_view_action_small, layout, false);
                    } else {
                        actionView = inflater.inflate(R.layout.building_view_action, layout, false);
                    }
                }
                layout.addView(actionView);

                Button   b = (Button)actionView.findViewById(R.id.actionImage);
                b.setBackgroundResource(info.buttonImage);
                b.setOnClickListener(info.action);
                _items[idx] = b;

                TextView textView = (TextView)actionView.findViewById(R.id.actionText);
                textView.setText(info.captionText);
                _labels[idx] = textView;



                ImageView priceImageView = (ImageView)actionView.findViewById(R.id.priceImage);
                // The -1 sentinel hides the price icon, and an empty price string hides the price
                // text.
                if(info.priceTextImage == -1) {
                    priceImageView.setVisibility(View.GONE);
                } else {
                    priceImageView.setVisibility(View.VISIBLE);
                    priceImageView.setBackgroundResource(info.priceTextImage);
                }

                _priceImage[idx] = priceImageView;

                TextView priceTextView = (TextView)actionView.findViewById(R.id.actionTextPrice);
                if(info.priceText.equals("")) {
                    priceTextView.setVisibility(View.GONE);
                } else {
                    priceTextView.setVisibility(View.VISIBLE);
                    if (info.needHtmlFormat) {
                        Spanned formatStr = Html.fromHtml(info.priceText);
                        priceTextView.setText(formatStr);
                    } else {
                        priceTextView.setText(info.priceText);
                    }
                }
                _priceText[idx] = priceTextView;

                // When a row has neither price icon nor price text, or is inline, its bottom block
                // shrinks to wrap content with a 2 px top margin.
                if ((info.priceTextImage == -1 && info.priceText.equals("")) || info.inLine) {
                    RelativeLayout costAndEnergy = (RelativeLayout)actionView.findViewById(R.id.bottomLayout);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)costAndEnergy.getLayoutParams();
                    params.setMargins(0, 2, 0, 0);
                    params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    costAndEnergy.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Checks and charges in one step: true means the energy has already been taken, and false
     * means an alert was shown and nothing changed.
     */
    private boolean checkEnergy(int energyCost)
    {
        if (!ServiceLocator.getProfileState().canApplyEnergy(-1*energyCost))
        {
            WindowUtils.showNotEnoughActionEnergyAlert();
            return false;
        }
        else
        {
            ServiceLocator.getProfileState().applyEnergy(-1 * energyCost);
            return true;
        }
    }

    /**
     * Maps a configuration to the ordered list of actions. The admin building in progress gets
     * only its speedup; a working building gets contract, maze or mini-game as its first action in
     * that priority, and otherwise the plain four.
     */
    private void buildForConfig(int config, LinearLayout layout)
    {
        int count = 0;
        int[] items = null;
        
        int[] upgradeableReady = new int[] {ITEM_SPEEDUP_INSTANT, ITEM_SPEEDUP_1, ITEM_SPEEDUP_5};
        int[] upgradeableOk = new int[]    {ITEM_UPGRADE, ITEM_MOVE, ITEM_WAREHOUSE_STORE, ITEM_DESTROY};
        int[] upgradeableMaze = new int[]    {ITEM_MAZE, ITEM_UPGRADE, ITEM_MOVE, ITEM_WAREHOUSE_STORE, ITEM_DESTROY};
        int[] upgradeableMiniGames = new int[]    {ITEM_MINIGAME, ITEM_UPGRADE, ITEM_MOVE, ITEM_WAREHOUSE_STORE, ITEM_DESTROY};
        int[] upgradeableContract = new int[]    {ITEM_CONTRACT, ITEM_UPGRADE, ITEM_MOVE, ITEM_WAREHOUSE_STORE, ITEM_DESTROY};
        int[] working           = new int[] {ITEM_REPAIR, ITEM_DESTROY};
        int[] destroying        = new int[] {ITEM_SPEEDUP_INSTANT, ITEM_SPEEDUP_1, ITEM_SPEEDUP_5, ITEM_CANCEL};

        int[] upgradeAdmin      = new int[] {ITEM_SPEEDUP_ADMIN};

        int[] contractProcessing = new int[] {ITEM_SPEEDUP_CONTRACT};

        switch (config)
        {
            case 0: // upgradeable ready
            {
                if ("admin".equals(_building.name())) {
                    count = 1;
                    items = upgradeAdmin;
                } else {
                    count = 3;
                    items = upgradeableReady;
                }
                break;
            }
            case 1: // upgradeable broken
            {
                count = 2;
                items = working;
                break;
            }
            case 2: // upgradeable NORMAL
            {
                // The contract button appears only when the building is a contract building and
                // its enabled-contract list is not empty; otherwise the maze and mini-game checks
                // apply.
                if (_building.isContract() && ServiceLocator.getContractsManager().getEnableContractsList(_building.name()).size() > 0) {
                    count = 5;
                    items = upgradeableContract;
                } else if (_building.isMaze()) {
                    count = 5;
                    items = upgradeableMaze;
                } else if (_building.isMiniGame()) {
                    count = 5;
                    items = upgradeableMiniGames;
                } else {
                    count = 4;
                    items = upgradeableOk;
                }
                break;
            }
            case 3: // destroying
            {
                count = 4;
                items = destroying;
                break;
            }
            case 4: // contract processing
            {
                count = 1;
                items = contractProcessing;
                break;
            }
            // buildContextMenu never produces a value outside 0 to 4, so this branch leaves count
            // 0 and no buttons are built.
            default:
                break;
        }
        
        
        buildWithItems(items, count, layout);
    }

    /**
     * Chooses the configuration from the building state and then hides entries the current
     * situation forbids. Example: a working building with one contract in progress gets
     * CONFIG_CONTRACT_PROCESSING and shows only the contract speedup.
     */
    private void buildContextMenu(LinearLayout layout)
    {
        int config;
        switch (_building.state()) {
            case Building.STATE_BUILDING:
            case Building.STATE_UPGRADING:
            case Building.STATE_REPAIRING:
                config = CONFIG_PROCESS;
                break;
            case Building.STATE_BROKEN:
            case Building.STATE_LOCKED:
                config = CONFIG_BROKEN;
                break;
            case Building.STATE_WORKING:
                // Contracts in progress are looked up by the building's uniq value as a string,
                // the same key checkContracts uses.
                if (ServiceLocator.getContractsManager().contractsInProgress(String.valueOf(_building.getUniq())) > 0) {
                    config = CONFIG_CONTRACT_PROCESSING;
                } else {
                    config = CONFIG_WORKING;
                }
                break;
            case Building.STATE_DESTROYING:
                config = CONFIG_DESTROYING;
                break;
            default:
                config = CONFIG_WORKING;
        }
        buildForConfig(config, layout);
        
        // Every check tests for null first because only the current configuration's items were
        // inflated.
        if (_items[ITEM_UPGRADE] != null) {
            setItem(ITEM_UPGRADE, _building.canUpgrade());
        }

        if (_items[ITEM_COLLECT] != null)
            setItem(ITEM_COLLECT, ServiceLocator.getMap().getController().canPayBuilding(_building));

        
        
        if (_items[ITEM_REPAIR] != null) {
            // Repair visibility uses the map's building registered under this building's name and
            // hides the action when that one is locked.
            Building building = ServiceLocator.getMap().getBuildings().get(_building.name());
            if (building.state() != Building.STATE_LOCKED) {
                setItem(ITEM_REPAIR, true);
            } else {
                setItem(ITEM_REPAIR, false);
            }
        }

        // The three speedup buttons always appear together in the configurations that contain
        // them, so one decision covers all three.
        if (_items[ITEM_SPEEDUP_INSTANT] != null) {
            boolean cartShown = ServiceLocator.getMap().getController().canSpeedupBuilding(_building);
            setItem(ITEM_SPEEDUP_INSTANT, cartShown);
            setItem(ITEM_SPEEDUP_1, cartShown);
            setItem(ITEM_SPEEDUP_5, cartShown);
        }
        
        if (_items[ITEM_MOVE] != null) {

            boolean canRelocate = ServiceLocator.getMap().getController().canRelocateBuilding(_building);
            // Moving and warehouse storing are hidden during the hotdog upgrade step, and
            // destroying is hidden for the whole tutorial.
            if (canRelocate && TutorialController.sharedController().currentStep() != TutorialController.TUTORIAL_STEP_UPGRADE_HOTDOG)
                setItem(ITEM_MOVE, true);
            else
                setItem(ITEM_MOVE, false);
        }

        if (_items[ITEM_DESTROY] != null)
        {
            boolean canDestroy = _building.canDestroy();
            if(!TutorialController.sharedController().isOver())
                setItem(ITEM_DESTROY, false);
            else
                setItem(ITEM_DESTROY, canDestroy);
        }

        if (_items[ITEM_WAREHOUSE_STORE] != null) {
            boolean canStore = ServiceLocator.getWarehouse().canStoreBuilding(_building) && (TutorialController.sharedController().currentStep() != TutorialController.TUTORIAL_STEP_UPGRADE_HOTDOG);
            setItem(ITEM_WAREHOUSE_STORE, canStore);
        }

        if (_items[ITEM_CANCEL] != null) {
            setItem(ITEM_CANCEL, true);
        }

        if (_items[ITEM_SPEEDUP_CONTRACT] != null) {
            setItem(ITEM_SPEEDUP_CONTRACT, true);
        }
    }
    
    /**
     * Both branches open the upgrade window with a callback that drops the building and dismisses
     * this dialog. During the hotdog upgrade step the dialog is dismissed before the upgrade
     * window opens.
     */
    private void actionUpgrade() {
        if (_building == null) {
            return;
        }
        
        CallbackDelegateBuildingWindow callback = new CallbackDelegateBuildingWindow() {
    
            @Override
            public void call() {
                _building = null;
                dialog().dismiss();
            }
            
        };
        if (_building.isUpgradeForResources()) {
            BuildingUpgradeWindow.show(_building, callback);
        } else
        {
            if (!TutorialController.sharedController().isOver())
            {
                if (TutorialController.sharedController().currentStep() == TutorialController.TUTORIAL_STEP_UPGRADE_HOTDOG)
                {
                    dialog().dismiss();
                }
            }
            BuildingUpgradeWindow.show(_building, callback);
        }
    }
    
    private void actionRepair() {
        if (_building == null)
            return;
            
        SoundSystem.playSound(R.raw.mouse_click);
        ServiceLocator.getMap().getController().repairBuildingBegan(_building);
    }

    private void actionSpeedupInstant() {
        if (_building == null)
            return;

        SoundSystem.playSound(R.raw.mouse_click);
        ServiceLocator.getMap().getController().speedupInstantBuilding(_building);
    }

    private void actionSpeedupContractInstant()
    {
        if (_building == null)
            return;

        SoundSystem.playSound(R.raw.mouse_click);
        // The extra true argument selects the contract form of the instant speedup; the plain
        // instant action omits it.
        ServiceLocator.getMap().getController().speedupInstantBuilding(_building, true);
    }

    private void actionSpeedup1() {
        if (_building == null)
            return;

        SoundSystem.playSound(R.raw.mouse_click);
        ServiceLocator.getMap().getController().speedup1Building(_building);
    }
    
    private void actionSpeedup5() {
        if (_building == null)
            return;

        SoundSystem.playSound(R.raw.mouse_click);
        ServiceLocator.getMap().getController().speedup5Building(_building);
    }

    /**
     * Starts relocation with a hint and, when the building is present, the warehouse button. The
     * building reference is then dropped so remaining timer ticks and queued actions skip it.
     */
    private void actionMove() {
        if (_building == null)
            return;

        SoundSystem.playSound(R.raw.mouse_click);
        MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("relocationHint"));
        if (_building.isPresent()) {
            MainScene.instance().getMyTestPanel().showWarehouseButton();
        }
        ServiceLocator.getMap().getController().relocateBuildingBegan(_building);
        _building = null;
    }

    /**
     * Blocks a second destroy flow while an alert is open; cleared by any cancel, after the cost
     * alert is shown, and in reallyDestroy.
     */
    boolean destroyPressed = false;
    /**
     * Dismisses first, then queues the destroy on the GL thread; the queued runnable reads
     * _building when it runs.
     */
    private void reallyDestroy() {
        destroyPressed = false;
        dialog().dismiss();
        if (_building == null) {
            return;
        }
            
        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
            public void run() {
                ServiceLocator.getMap().getController().destroyBuildingBegan(_building);
            }
        });
    }

    /**
     * Destroying a building with enchants first asks for an extra confirmation and then goes on to
     * the cost confirmation in almostDestroy; a building without enchants goes straight to the
     * cost confirmation.
     */
    private void actionDestroy()
    {
        if (destroyPressed)
        {
            return;
        }
        destroyPressed = true;
        SoundSystem.playSound(R.raw.mouse_click);

        if (_building.getEnchants().size() > 0) {
            String title = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
            String message = CCDirector.sharedDirector().getActivity().getString(R.string.destroy_building_with_enchant_alert);
            String yesText = CCDirector.sharedDirector().getActivity().getString(R.string.buttonYesText);
            String noText = CCDirector.sharedDirector().getActivity().getString(R.string.buttonNoText);
            AlertLayer.OnClickListener cancelClickListener = new AlertLayer.OnClickListener() {

                @Override
                public void onClick() {
                    destroyPressed = false;
                }
            };
            AlertLayer.OnClickListener okClickListener = new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    almostDestroy();
                    destroyPressed = false;
                }
            };
            AlertLayer.showAlert(title, message, yesText,
                    okClickListener, noText, cancelClickListener, cancelClickListener);

        } else {
            almostDestroy();
        }
    }

    private void almostDestroy() {
        // The formatted destroy cost fills the warning message template; only a yes leads to
        // reallyDestroy.
        String cost = AndroidHelpers.formatNumberWithComas2(_building.destroyCost());

        String title = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
        String message = String.format(CCDirector.sharedDirector().getActivity().getString(R.string.destroyBuildingWarning), cost);
        String yesText = CCDirector.sharedDirector().getActivity().getString(R.string.buttonYesText);
        String noText = CCDirector.sharedDirector().getActivity().getString(R.string.buttonNoText);

        AlertLayer.OnClickListener cancelClickListener = new AlertLayer.OnClickListener() {

            @Override
            public void onClick() {
                destroyPressed = false;
            }
        };
        AlertLayer.OnClickListener okClickListener = new AlertLayer.OnClickListener() {
            @Override
            public void onClick() {
                reallyDestroy();
            }
        };
        AlertLayer.showAlert(title, message, yesText,
                okClickListener, noText, cancelClickListener, cancelClickListener);
    }
    
    private void actionWarehouseStore() {
        if (_building == null)
            return;

        SoundSystem.playSound(R.raw.mouse_click);
        ServiceLocator.getWarehouse().storeBuilding(_building);
        // Dropped after storing so later ticks and queued actions ignore the stored building.
        _building = null;
    }

    private void actionCancelDestroy() {

        SoundSystem.playSound(R.raw.mouse_click);

        // Cancellation is queued to the GL thread only after a yes; the null check covers a
        // building dropped in the meantime.
        AlertLayer.OnClickListener okClickListener = new AlertLayer.OnClickListener() {
            
            @Override
            public void onClick() {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    public void run() {
                        if (_building == null)
                            return;

                        ServiceLocator.getMap().getController().cancelDestroy(_building);
                    }
                });

            }
        };
        Activity theApp = CCDirector.theApp;
        AlertLayer.showAlert(
                theApp.getString(R.string.cancelDestroyTitle),
                theApp.getString(R.string.cancelDestroyText),
                theApp.getString(R.string.buttonYesText), okClickListener,
                theApp.getString(R.string.buttonNoText), null);
    }

    /**
     * Puts a full-width wrapper into root with a child placed by margins at the given point plus
     * offsets, with the vertical offset divided by 2.5, and anchors a tutorial arrow at 270
     * degrees to that child.
     */
    private void addTutorArrow(CGPoint point, RelativeLayout root, float height, float width)
    {
        RelativeLayout arrowRoot = new RelativeLayout(CCDirector.theApp);
        arrowRoot.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        RelativeLayout view = new RelativeLayout(CCDirector.theApp);
        RelativeLayout.LayoutParams viewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        viewLayoutParams.leftMargin = (int) (point.x + width);
        viewLayoutParams.topMargin = (int) (point.y + height / 2.5);

        view.setLayoutParams(viewLayoutParams);
        arrowRoot.addView(view, viewLayoutParams);

        root.addView(arrowRoot, arrowRoot.getLayoutParams());
        float angle = 270;
        TutorialArrow arrow = new TutorialArrow(dialog(), angle , view, new float[]{1, 1, 1.1f, 0.9f});
    }
    
    /**
     * Shared by the dismiss listener: shutdownNow stops further refresh runs, and nulling the
     * field makes a repeated call harmless.
     */
    private void actionClose() {

        if(mTimer != null)
        {
            mTimer.shutdownNow();
            mTimer = null;
        }
        // release lock
        showed = false;
    }

    /**
     * Enchant actions need player level 5 or more. Below that, an alert is posted for later and
     * false is returned at once, so the caller stops before any enchant logic.
     */
    private boolean levelCheckPassed() {
        int level = 5;

        if (ServiceLocator.getProfileState().getLevel() < level) {
            // check min level
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                @Override
                public void run() {
                    AlertLayer.showAlert(Game.getStringById(_building.name()), Game.getStringById(R.string.enchant_level_restriction_alert), Game.getStringById(R.string.buttonOkText), null);
                }
            });
            return false;
        } 
        return true;
    }
    
    /**
     * Builds the four buff cells for the admin building from the orientation's layout and keys
     * them by buff type. It then registers the buff-change observer and starts the countdown
     * timer, which the dismiss listener removes.
     */
    private void addBuffsLayout(ViewGroup actionsLayout, int orientation)
    {
        LayoutInflater inflater = dialog().getLayoutInflater();
        actionsLayout.setPadding(0, 0, 0, 0);

        // add buf cells to actionLayout
        RelativeLayout layout = orientation == Configuration.ORIENTATION_PORTRAIT
                ? (RelativeLayout) inflater.inflate(R.layout.admin_building_buffs_vertical, actionsLayout, false)
                : (RelativeLayout) inflater.inflate(R.layout.admin_building_buffs, actionsLayout, false);
        mBuffProfitCell = (RelativeLayout) layout.findViewById(R.id.buff_profit);
        mBuffEnergyCell = (RelativeLayout) layout.findViewById(R.id.buff_energy);
        mBuffStaffCell = (RelativeLayout) layout.findViewById(R.id.buff_staff);
        mBuffExpCell = (RelativeLayout) layout.findViewById(R.id.buff_exp);
        mBuffCells = new HashMap<String, RelativeLayout>();
        mBuffCells.put("profit", mBuffProfitCell);
        mBuffCells.put("energy", mBuffEnergyCell);
        mBuffCells.put("staff", mBuffStaffCell);
        mBuffCells.put("exp", mBuffExpCell);

        TextView titleText = (TextView) layout.findViewById(R.id.buff_employ_title);
        titleText.setText(Game.getStringById(R.string.buff_employee_block_title) + ":");

        ImageView infoBtn = (ImageView)layout.findViewById(R.id.info_button);
        infoBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                AlertLayer.showAlert(Game.getStringById(R.string.buffs_info_alert_title),
                        Game.getStringById(R.string.buffs_info_alert_text),
                        Game.getStringById(R.string.buttonOkText), null);
            }
        });

        // The refresh happens only when buffs were already loaded, so a null map stays null until
        // a buff notification creates it.
        if (mActiveBuffs != null)
        {
            mActiveBuffs = ServiceLocator.getProfileState().getBuffsManager().rehashBuffInfo();
        }
        prepareBuffCell("profit", orientation);
        prepareBuffCell("energy", orientation);
        prepareBuffCell("staff", orientation);
        prepareBuffCell("exp", orientation);

        actionsLayout.addView(layout);


        // add buff info and update observer
        mBuffUpdateObserver = new NotificationObserver("NotifyBuffChanged")
        {
            @Override
            public void onMessage(Object object, Object data)
            {
                // A notification naming a buff merges that buff's fresh info and redraws its
                // worker; a notification without a key redraws all four workers from the current
                // map.
                String key = (String) data;
                if (key != null) {
                    if (mActiveBuffs == null) {
                        mActiveBuffs = new ConcurrentHashMap<String, Object>();
                    }
                    mActiveBuffs.putAll(ServiceLocator.getProfileState().getBuffsManager().rehashBuffInfo(key));
                    updateBuffWorker(key);
                } else {
                    updateBuffWorker("profit");
                    updateBuffWorker("energy");
                    updateBuffWorker("staff");
                    updateBuffWorker("exp");
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(mBuffUpdateObserver);

        // add buff update timer
        mBuffsTimer = new SimpleTimer(SimpleTimer.INFINITY, true, new SimpleTimer.TimerUpdateListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onTimerUpdate() {
                // Countdown updates are posted only while at least one buff is active, so idle
                // panels are not redrawn.
                if (mActiveBuffs != null && mActiveBuffs.size() > 0) {
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            updateBuffTimers();
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the frame, type sign and timer images from assets and draws the worker state. In
     * landscape a tap pauses the countdown timer and opens the buff chooser, whose callback
     * resumes it.
     */
    private void prepareBuffCell(String buffType, int orientation)
    {
        final String buffTypeWin = buffType;
        RelativeLayout buffLayout = mBuffCells.get(buffType);

        ImageView border = (ImageView)buffLayout.findViewById(R.id.frame);
        ImageView sign = (ImageView)buffLayout.findViewById(R.id.sign);
            
        Bitmap buffCellBitmap = BitmapHelpers.readBitmapfromAssets("icons/resources/blueprint/shop_border.png");
        border.setImageBitmap(buffCellBitmap);
        Bitmap signBitmap = null;
        if(buffType.equals("profit"))
            signBitmap = BitmapHelpers.readBitmapfromAssets("icons/building/cash.png");
        if(buffType.equals("energy"))
            signBitmap = BitmapHelpers.readBitmapfromAssets("icons/building/energy_use.png");
        if(buffType.equals("staff"))
            signBitmap = BitmapHelpers.readBitmapfromAssets("icons/building/staff.png");
        if(buffType.equals("exp"))
            signBitmap = BitmapHelpers.readBitmapfromAssets("icons/building/exp.png");
        sign.setImageBitmap(signBitmap);

        ImageView timerFrame = (ImageView)buffLayout.findViewById(R.id.timer_frame);
        Bitmap timerBitmap = BitmapHelpers.readBitmapfromAssets("icons/buff/timer.png");
        timerFrame.setImageBitmap(timerBitmap);

        // заполнение воркера
        updateBuffWorker(buffType);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            buffLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mBuffsTimer.stop();
                            WindowUtils.CallbackDelegate buffWinCallback = new WindowUtils.CallbackDelegate() {
                                @Override
                                public void call() {
                                    mBuffsTimer.resume();
                                }
                            };
                            BuffSelectWindow.show(buffTypeWin, buffWinCallback);
                        }
            });
        }
    }

    /**
     * Picks images from the buff level; a missing buff counts as level 0. Level 0 shows no
     * background and the idle worker; for example, energy at level 2 uses
     * "icons/buff/buff_2_back.png" and "icons/buff/worker_energy.png".
     */
    private void updateBuffWorker(String buffType)
    {
        ConcurrentHashMap<String, Object> buffInfo;
        int level = 0;
        if (mActiveBuffs != null) {
            buffInfo = (ConcurrentHashMap<String, Object>) mActiveBuffs.get(buffType);
            if (buffInfo != null) {
                level = AndroidHelpers.getIntValue(buffInfo.get("level"));
            }
        }

        Bitmap backBitmap = null;
        Bitmap workerBitmap = null;
        if (level == 0) {
            workerBitmap = BitmapHelpers.readBitmapfromAssets(String.format("icons/buff/worker_%s_back.png", buffType));
        } else {
            backBitmap = BitmapHelpers.readBitmapfromAssets(String.format("icons/buff/buff_%d_back.png", level));
            workerBitmap = BitmapHelpers.readBitmapfromAssets(String.format("icons/buff/worker_%s.png", buffType));
        }

        RelativeLayout buffLayout = mBuffCells.get(buffType);

        ImageView background = (ImageView)buffLayout.findViewById(R.id.background);
        background.setImageBitmap(backBitmap);

        ImageView worker = (ImageView)buffLayout.findViewById(R.id.worker);
        worker.setImageBitmap(workerBitmap);
    }

    private void updateBuffTimers()
    {
        updateBuffTimer("profit");
        updateBuffTimer("energy");
        updateBuffTimer("staff");
        updateBuffTimer("exp");
    }
    /**
     * Shows the remaining time as timeEnd minus the current time; for example, timeEnd 1000 and
     * now 940 give 60. When no time is left and the timer was visible, the buff is expired once:
     * it is removed from the manager and the map, the timer is hidden, and the worker is redrawn
     * idle.
     */
    private void updateBuffTimer(String buffType)
    {
        if (mBuffCells == null || mBuffCells.get(buffType) == null) {
            return;
        }
        RelativeLayout buffLayout = mBuffCells.get(buffType);
        RelativeLayout buffTimer = (RelativeLayout)buffLayout.findViewById(R.id.timer_layout);

        int timer = 0;
        ConcurrentHashMap<String, Object> buffInfo = (ConcurrentHashMap<String, Object>)mActiveBuffs.get(buffType);
        if (buffInfo != null) {
            timer = (int)(AndroidHelpers.getLongValue(buffInfo.get("timeEnd")) -  TimeSource.getCurrentTime());
        }

        if (timer > 0) {
            TextView timerText = (TextView)buffTimer.findViewById(R.id.timer);
            timerText.setText(AndroidHelpers.secondsToStringShort(timer));
            buffTimer.setVisibility(View.VISIBLE);
        } else {
            if (buffTimer.getVisibility() == View.VISIBLE) {
                if (buffInfo != null) {
                    String buffKey = (String)buffInfo.get("name");
                    ServiceLocator.getProfileState().getBuffsManager().removeBuffs(buffKey, false);
                    mActiveBuffs.remove(buffType);
                }
                buffTimer.setVisibility(View.INVISIBLE);
                updateBuffWorker(buffType);
            }
        }
    }
}
