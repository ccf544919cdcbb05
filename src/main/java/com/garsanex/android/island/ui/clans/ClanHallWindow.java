/*
 * Shows a modal window for the clan hall that lets the player finish construction instantly, move
 * the building, try an upgrade, open the clan screens and manage three enchant slots. show() sets
 * a static guard, turns off touch dispatch, pauses the director and builds the window on the GL
 * view's thread; the constructor stores its flag in Params and then calls createDialog. While the
 * window is open, a one-second executor posts update(), which refreshes the info panel on the UI
 * thread. The enchant cells are rebuilt by enchantCellFormater after every unlock, removal or
 * choice. Dismissal clears the guard, stops the executor and discards the window.
 */
package com.garsanex.android.island.ui.clans;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.buildings.ClanHall;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BuildingWindowNew;
import com.garsanex.android.island.ui.ChooseEnchantWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class ClanHallWindow extends WindowDialog
{
    /**
     * While true, the last step of the per-cell builder replaces every cell's click listener, so a
     * tap only shows the clan hall enchants-locked alert.
     */
    private static final boolean LOCK_ENCHANTS_NEXT_UPDATE = true;
    private static final boolean UPGRADE_LOCKED = true;
   /**
    * Static guard shared by all instances. show() sets it before the window exists, and dismissal
    * or a failed init clears it, so a second show() is ignored while a window is pending or open.
    */
   private static boolean showed = false;
    /**
     * Screen density, read once per instance, used to turn the 31 dp bottom padding into pixels.
     */
    float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

    /**
     * Package-visible so ClanHallWindowCallback can clear it. Null means there is no clan hall on
     * the map or it was handed to relocation, and then the periodic update and most actions do
     * nothing.
     */
    ClanHall building = null;
    private LinearLayout infoLayout;
    /**
     * Single-thread executor that drives the once-per-second info refresh; the dismiss listener
     * shuts it down.
     */
    private ScheduledThreadPoolExecutor mTimer;
    private LinearLayout linearLayout;
    /**
     * Enchant slots of the hall, set only when enchants are enabled; enchantCellFormater does
     * nothing while it is null.
     */
    private Building.Slots mSlots;
    private ResourceManager mResManager = ServiceLocator.getProfileState().getResourceManager();
    private Params mParams;

    /**
     * Set before createDialog is called, so the dialog-building code can read the build-completed
     * flag.
     */
    private class Params
    {
        public boolean buildCompleted;

        public Params(boolean buildCompleted)
        {
            this.buildCompleted = buildCompleted;
        }
    }

    /**
     * Private: windows are only created through show(), on the GL view's thread.
     */
    private ClanHallWindow(boolean buildCompleted)
    {
        mParams = new Params(buildCompleted);

        createDialog();
    }

    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog()
    {
        dialog().setContentView(R.layout.clan_hall_view);

        // Looks up the clan hall by its type key in the map's buildings. If there is none, the
        // dialog is dismissed.
        building = (ClanHall) ServiceLocator.getMap().getBuildings().get(ClanHall.type());
        if(building == null)
            dialog().dismiss();

        Button closeBtn = (Button) dialog().findViewById(R.id.but_close);
        closeBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        // The first tab button closes this window and opens the clan info window.
        Button firstBtn = (Button) dialog().findViewById(R.id.but_first);
        firstBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog().dismiss();
                ClanInfoWindow.show();
            }
        });

        // Fires at once and then every 1000 ms on a background thread. Each tick posts update() to
        // the GL view, and update() passes the view work on to the UI thread. The dismiss listener
        // stops it with shutdownNow.
        mTimer = new ScheduledThreadPoolExecutor(1);
        mTimer.scheduleAtFixedRate(new TimerTask()
        {
            public void run()
            {
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
                {
                    public void run()
                    {
                        update();
                    }
                });
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);

        RelativeLayout buttonLayout1 = (RelativeLayout) dialog().findViewById(R.id.button1_layout);

        // Four action buttons, each inside a layout whose visibility is chosen by the
        // build-completed flag further down.
        Button actionImageInstant = (Button) dialog().findViewById(R.id.actionImageInstant);
        Button actionImageMove = (Button) dialog().findViewById(R.id.actionImageMove);
        Button actionImageUpgrade = (Button) dialog().findViewById(R.id.actionImageUpgrade);
        Button actionImageToClan = (Button) dialog().findViewById(R.id.actionImageToClan);

        RelativeLayout instantLayout = (RelativeLayout) dialog().findViewById(R.id.action_instant_build);
        RelativeLayout moveLayout = (RelativeLayout) dialog().findViewById(R.id.action_move);
        RelativeLayout upgradeLayout = (RelativeLayout) dialog().findViewById(R.id.action_upgrade);
        RelativeLayout toClanLayout = (RelativeLayout) dialog().findViewById(R.id.action_toclan);

        actionImageInstant.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                actionSpeedupInstant();
            }
        });

        // Dismisses first and then starts relocation. actionMove also nulls building, so later
        // timer ticks do nothing.
        actionImageMove.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog().dismiss();
                actionMove();
            }
        });

        actionImageUpgrade.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                actionUpgrade();
            }
        });

        // Asks the clan manager for the current clan status before choosing the next window. On
        // success, a null or empty clan id opens ClanInitWindow with false and any other id opens
        // the clan info window. onError is empty, so after an error no window is open.
        actionImageToClan.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog().dismiss();
                ClanManager.RequestDelegate delegate = new ClanManager.RequestDelegate()
                {
                    public void onSuccess(Object obj)
                    {
                        if(ServiceLocator.getClanManager().getPlayerClanId() == null || ServiceLocator.getClanManager().getPlayerClanId().equals(""))
                        {
                            ClanInitWindow.show(false);
                        }
                        else
                        {
                            ClanInfoWindow.show();
                        }
                    }

                    public void onError()
                    {
                    }
                };

                ServiceLocator.getClanManager().clanStatus(delegate);
            }
        });

        // A completed building shows move, upgrade and to-clan and hides instant build; a building
        // under construction shows only instant build. In both cases the first button's layout is
        // invisible but keeps its space.
        if(mParams.buildCompleted)
        {
            buttonLayout1.setVisibility(View.INVISIBLE);

            instantLayout.setVisibility(View.GONE);
            moveLayout.setVisibility(View.VISIBLE);
            upgradeLayout.setVisibility(View.VISIBLE);
            toClanLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            buttonLayout1.setVisibility(View.INVISIBLE);

            instantLayout.setVisibility(View.VISIBLE);
            moveLayout.setVisibility(View.GONE);
            upgradeLayout.setVisibility(View.GONE);
            toClanLayout.setVisibility(View.GONE);
        }

        // The info button opens the clan FAQ window through ClanManager.
        Button infoButton = (Button) dialog().findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ClanManager.showClanFAQWindow();
            }
        });

        ImageView image = (ImageView) dialog().findViewById(R.id.image);
        // If the icon fails to decode, the stack trace is printed and the image view is left
        // without the icon.
        try
        {
            image.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(ClanHall.type())));
        }
        catch (Exception ex) {ex.printStackTrace();}

        // Enchant cells are built only when a hall exists and has enchants enabled; otherwise
        // mSlots stays null.
        if(building != null && building.enchantsEnabled())
        {
            mSlots = building.slots();
            enchantCellFormater();
        }

        RelativeLayout allLayout = (RelativeLayout) dialog().findViewById(R.id.all_layout);
        // Keeps the left, top and right padding and sets the bottom to 31 dp in pixels; for
        // example, density 2.0 gives (int)62.0 = 62 px.
        allLayout.setPadding(allLayout.getPaddingLeft(), allLayout.getPaddingTop(), allLayout.getPaddingRight(), (int)(31*density));

        // Teardown on every dismissal: clears the static guard, interrupts the refresh executor
        // and discards the window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                showed = false;
                mTimer.shutdownNow();
                ClanHallWindow.this.discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface di)
            {
                // Runs once the dialog is shown, when textImageLayout has a measured height. The
                // image view's layout height is set to that height, then appear() is called.
                RelativeLayout textImageLayout = (RelativeLayout) dialog().findViewById(R.id.info_text_image_layout);
                ImageView imageView = (ImageView) dialog().findViewById(R.id.imageView2);
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.height = textImageLayout.getHeight();
                ClanHallWindow.this.appear();
            }
        });

        dialog().show();
    }

    /**
     * Entry point. Returns at once if a window is pending or open. Otherwise it turns off touch
     * dispatch and pauses the director on the calling thread, then creates the window on the GL
     * view's thread.
     */
    public static void show(final boolean buildCompleted)
    {
        if(showed)
            return;

        showed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            public void run()
            {
                new ClanHallWindow(buildCompleted);
            }
        });
    }

    /**
     * Called on each timer tick on the GL thread. The refresh runs on the UI thread because it
     * changes views. building is checked again inside the runnable because actionMove or the
     * callback can null it between posting and running.
     */
    private void update()
    {
        if(building == null)
            return;

        Runnable uiUpdate = new Runnable()
        {
            public void run()
            {
                if(building == null)
                    return;

                infoLayout = (LinearLayout) dialog().findViewById(R.id.infoLayout);

                // buildinginfo fills infoLayout with the building's current state. Its listener
                // fires when the time runs out and closes the window only if the tutorial is over.
                building.buildinginfo(new BuildingWindowNew.TimeListener()
                {
                    @Override
                    public void timeIsOut()
                    {
                        if(TutorialController.sharedController().isOver())
                        {
                            dialog().dismiss();
                        }
                    }
                }, infoLayout);
            }
        };
        CCDirector.sharedDirector().getActivity().runOnUiThread(uiUpdate);
    }

    /**
     * Plays the click, asks the map controller to finish construction instantly and closes the
     * window.
     */
    private void actionSpeedupInstant()
    {
        if(building == null)
            return;

        SoundSystem.playSound(R.raw.mouse_click);
        ServiceLocator.getMap().getController().speedupInstantBuilding(building);
        dialog().dismiss();
    }

    /**
     * Puts the relocation hint on the panel and starts relocation. It then nulls building so
     * update() and the other actions do nothing; the click handler has already dismissed the
     * dialog.
     */
    private void actionMove()
    {
        if(building == null)
            return;

        SoundSystem.playSound(R.raw.mouse_click);
        MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("relocationHint"));
        ServiceLocator.getMap().getController().relocateBuildingBegan(building);
        building = null;
    }

    private void actionUpgrade()
    {
        if(building == null)
            return;

        // апгрейды Клан холла выключены
        showUpgradeLockedNeedUpdateAlert();
    }

    /**
     * Rebuilds every cell: clears enchantCellLayout, then fills slots 0, 1 and 2, each into the
     * layout id that mSlots gives for that index. It is called again after each unlock, removal or
     * choice so the cells show the new slot state.
     */
    private void enchantCellFormater()
    {
        if(mSlots == null)
            return;

        linearLayout = (LinearLayout) dialog().findViewById(R.id.enchantCellLayout);
        linearLayout.removeAllViews();
        // The slot count is fixed at 3; the per-slot method skips indices that mSlots reports as
        // missing.
        for (int slot = 0; slot < 3; slot++)
        {
            LinearLayout layout = (LinearLayout) dialog().findViewById(mSlots.getLayout(slot));
            enchantCellFormater(slot, layout);
        }
    }

    /**
     * Inflates one cell and chooses its click behaviour from the slot state, checked in order:
     * locked, occupied, available. Later steps can replace that listener: a building not in state
     * 3 gets a warning handler, and LOCK_ENCHANTS_NEXT_UPDATE overrides everything. The cell is
     * appended to the given layout at the end.
     */
    private void enchantCellFormater(final int slot, LinearLayout linearLayout)
    {
        if(building == null)
            return;

        if (!mSlots.slotExists(slot))
            return;

        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View enchantableCellView = inflater.inflate(R.layout.building_view_enchant_cell, linearLayout, false);
        enchantableCellView.setTag(new Integer(slot));

        ImageButton button = (ImageButton) enchantableCellView.findViewById(R.id.enchantButton);
        // The system click sound is off because each handler plays its own click sound.
        button.setSoundEffectsEnabled(false);

        ImageView resourceImage = (ImageView) enchantableCellView.findViewById(R.id.resourceImage);
        ImageView locker = (ImageView) enchantableCellView.findViewById(R.id.lockerImage);

        button.setVisibility(View.VISIBLE);
        resourceImage.setVisibility(mSlots.slotIsOccupied(slot) ? View.VISIBLE : View.INVISIBLE);

        locker.setVisibility(mSlots.slotIsLocked(slot) ? View.VISIBLE : View.INVISIBLE);
        locker.setVisibility(View.VISIBLE);

        // A locked slot on a building in state 3 offers to unlock it for money2 at that slot's
        // price.
        if (mSlots.slotIsLocked(slot))
        {
            if (building.state() == 3)
            {
                final long slotPrice = mSlots.getPrice(slot);

                button.setOnClickListener(new View.OnClickListener()
                {
                    // Per-listener flag that blocks a second confirm alert while one is open. Both
                    // alert callbacks reset it, and so does the not-enough-money branch.
                    boolean alertShown = false;

                    @Override
                    public void onClick(View v)
                    {
                        SoundSystem.playSound(R.raw.mouse_click);

                        if (alertShown == false && levelCheckPassed())
                        {
                            // canApplyMoney2 gets the change to apply, so a price of 50 checks
                            // whether -50 can be applied.
                            if(ServiceLocator.getProfileState().canApplyMoney2(-slotPrice))
                            {
                                AlertLayer.OnClickListener callbackOK = new AlertLayer.OnClickListener(){
                                    @Override
                                    public void onClick(){
                                        // On confirm: charge the price, unlock the slot, add one
                                        // to the bought-cell achievement counter and rebuild all
                                        // cells.
                                        SoundSystem.playSound(R.raw.click_to_collect_profit);
                                        ServiceLocator.getProfileState().applyMoney2(-slotPrice);
                                        mSlots.unlockSlot(slot);
                                        AchievementsLogic.sharedLogic().addValue(1L, "count_enchant_cell_bought");
                                        enchantCellFormater();
                                        alertShown = false;
                                    }
                                };

                                AlertLayer.OnClickListener callbackCancel = new AlertLayer.OnClickListener(){
                                    @Override
                                    public void onClick(){
                                        alertShown = false;
                                    }
                                };
                                String title = Game.getStringById(R.string.enchant_slot_locked);
                                String msg = Game.getStringById(R.string.building_window_buy_enchant_confirm_text);
                                // The localized confirm text takes the slot price as its only
                                // format argument.
                                msg = String.format(msg, slotPrice);
                                String okLabel = Game.getStringById(R.string.buttonYesText);
                                String cancelLabel = Game.getStringById(R.string.buttonNoText);
                                // callbackCancel is passed for both of the last two listener
                                // parameters, so either outcome resets alertShown.
                                AlertLayer.showAlert(title, msg, okLabel, callbackOK, cancelLabel, callbackCancel, callbackCancel);

                                alertShown = true;
                            }
                            else
                            {
                                WindowUtils.showNotEnoughMoneyAlert(1);
                                alertShown = false;
                            }
                        }
                    }
                });
            }
        }
        else if (mSlots.slotIsOccupied(slot))
        {
            final String name = mSlots.getSlot(slot);
            // Only in the main enchantCellLayout does an occupied slot-increase enchant get a
            // special background and a hidden resource image. The santa bag id picks one drawable;
            // any other slot_increase id picks the relic drawable.
            if (linearLayout.getId() == R.id.enchantCellLayout && name.contains("slot_increase")){
                if (name.equals("enchant_slot_increase_santa_bag_1"))
                    button.setBackgroundResource(R.drawable.enchant_cell_free_santa_bag_btn);
                else button.setBackgroundResource(R.drawable.enchant_cell_free_relic_btn);
                resourceImage.setVisibility(View.GONE);
            }
            try
            {
                // The icon path is icons/ followed by the large icon name from the resource
                // manager. If loading fails, only a log line is written.
                Bitmap bmp = BitmapHelpers.readBitmapfromAssets("icons/" + mResManager.resourceIconLarge(name));
                resourceImage.setImageBitmap(bmp);
            }
            catch (Exception ex) {
                Log.e("BuildingWindow", "icon item lost");
            }

            // Captured now for the remove handler: a level above 0 means removal costs money2, and
            // 0 or below means money1, both at the same remove price.
            final int enchantLevel = mResManager.getEnchantLevel(name);
            final int price = mResManager.getEnchantRemovePrice(name);

            if (building.state() == 3)
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        SoundSystem.playSound(R.raw.mouse_click);

                        if (!levelCheckPassed())
                            return;

                        // Before removal, each handler of this enchant can stop it. Slot increase
                        // is checked with checkSlotRemove, the three energy handlers with
                        // checkEnergyNeed and staff reduction with checkStaffNeed. A refusal
                        // returns before any money is charged.
                        WindowUtils.showEnchantAcceptOrRemoveWindow(name, true, new WindowUtils.CallbackDelegate()
                        {
                            @Override
                            public void call()
                            {
                                ArrayList<String> handlers = ServiceLocator.getEnchantService().getEnchantHandlerNames(name);
                                for (String handler : handlers)
                                {
                                    if (handler.equals("enchantSlotIncrease"))
                                    {
                                        int slotsToAddCount = ServiceLocator.getEnchantService().getSlotsToAddCount(name, handler);
                                        boolean slotRemove = checkSlotRemove(slotsToAddCount);
                                        if (!slotRemove)
                                        {
                                            AlertLayer.showWarning(R.string.enchant_slot_increase_remove_warning);
                                            return;
                                        }
                                    }
                                    else if (handler.equals("enchantEnergyIncrease")
                                            || handler.equals("enchantEnergyReduction")
                                            || handler.equals("enchantEnergyReductionSameEffect"))
                                    {
                                        if (!checkEnergyNeed(handler))
                                            return;
                                    }
                                    else if (handler.equals("enchantStaffReduction"))
                                    {
                                        if (!checkStaffNeed(handler))
                                            return;
                                    }
                                }

                                if (enchantLevel > 0)
                                {
                                    if (ServiceLocator.getProfileState().canApplyMoney2(-price))
                                    {
                                        SoundSystem.playSound(R.raw.click_to_collect_profit);
                                        ServiceLocator.getProfileState().applyMoney2(-price);
                                        // After a successful charge, the slot is freed with the
                                        // building passed in and all cells are rebuilt.
                                        mSlots.freeSlot(slot, building);
                                        enchantCellFormater();
                                    }
                                    else
                                        WindowUtils.showNotEnoughMoneyAlert(1);
                                }
                                else
                                {
                                    if (ServiceLocator.getProfileState().canApplyMoney1(-price))
                                    {
                                        SoundSystem.playSound(R.raw.click_to_collect_profit);
                                        ServiceLocator.getProfileState().applyMoney1(-price);
                                        mSlots.freeSlot(slot, building);
                                        enchantCellFormater();
                                    }
                                    else
                                        WindowUtils.showNotEnoughMoneyAlert(0);
                                }
                            }
                        });
                    }
                });
        }
        else if (mSlots.slotIsAvailable(slot) && building.state() == 3)
        {
            // An available empty slot on a building in state 3 opens ChooseEnchantWindow after the
            // level check; its callback rebuilds the cells.
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SoundSystem.playSound(R.raw.mouse_click);

                    if (!levelCheckPassed())
                        return;

                    ChooseEnchantWindow.show(building, slot, new BuildingWindowNew.CallbackDelegateBuildingWindow()
                    {
                        @Override
                        public void call()
                        {
                            enchantCellFormater();
                        }
                    });
                }
            });
        }

        // Any state other than 3 replaces the listener set above: state 2 shows the
        // destroyed-building warning, and other states show the generic disabled-state warning.
        if (building.state() != 3)
        {
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SoundSystem.playSound(R.raw.mouse_click);

                    if (!levelCheckPassed())
                        return;

                    if(building.state() == 2)
                        AlertLayer.showWarning(R.string.building_destroyed_enchant_alert);
                    else
                        AlertLayer.showWarning(R.string.enchantDisableStateText);
                }
            });
        }

        // Cells stay disabled until the tutorial is over, so none of the listeners fire before
        // then.
        if(TutorialController.sharedController().isOver())
        {
            button.setEnabled(true);
        }
        else
        {
            button.setEnabled(false);
        }


        // энчанты Клан холла выключены
        if (LOCK_ENCHANTS_NEXT_UPDATE) {
            // With the lock flag on, this overrides every listener set above, so taps on enabled
            // cells only show the locked alert.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEnchantsLockedNeedUpdateAlert();
                }
            });
        }


        // The inflate call used the layout only for layout params (attach false), so the cell is
        // attached here.
        linearLayout.addView(enchantableCellView);
    }

    /**
     * For levels below 5, an alert titled with the building name is posted to the GL thread and
     * false is returned; level 5 and above pass.
     */
    private boolean levelCheckPassed()
    {
        if(ServiceLocator.getProfileState().getLevel() < 5)
        {
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
            {
                public void run()
                {
                    AlertLayer.showAlert(Game.getStringById(building.name()),
                            Game.getStringById(R.string.enchant_level_restriction_alert),
                            Game.getStringById(R.string.buttonOkText),
                            null);
                }
            });
            return false;
        }

        return true;
    }

    /**
     * Allows removing a slot-increase enchant that added slotsToAddCount slots only if at least 2
     * slots remain and none of the added ones is occupied. For example, size 5 and count 2 give
     * alreadyAdded 3, so indices 4 and 3 must be empty; size 3 and count 2 give 1, which is
     * refused. A count of 0 or less is refused.
     */
    private boolean checkSlotRemove(int slotsToAddCount)
    {
        if (slotsToAddCount > 0)
        {
            int alreadyAdded = building.slots().getSize() - slotsToAddCount;
            if (alreadyAdded < 2)
                return false;

            for (int i = building.slots().getSize() - 1; i >= alreadyAdded; --i)
            {
                if (building.slots().slotIsOccupied(i))
                    return false;
            }

            return true;
        }

        return false;
    }

    private boolean checkEnergyNeed(String handlerId)
    {
        // Free energy is the map's total minus its used energy.
        int freeEnergy = ServiceLocator.getMapState().getTotalEnergy() - ServiceLocator.getMapState().getUsedEnergy();
        int thisEnergyCurr;
        int thisEnergyOld;

        // For the reduction handlers both values are absolute: current is dictionary energy plus
        // the absolute per-level upgrade energy times the upgrade level, and old is the effective
        // energy. For increase, current is the effective energy and old is dictionary plus upgrade
        // energy times level; for example 12 - (8 + 1 * 2) = 2 extra needed.
        if (handlerId.equals("enchantEnergyReduction") || handlerId.equals("enchantEnergyReductionSameEffect"))
        {
            thisEnergyCurr = Math.abs(building.energyFromDict() + Math.abs(building.clearUpgradeEnergy()) * building.upgradeLevel());
            thisEnergyOld = Math.abs(building.effectiveEnergy());
        }
        else
        {
            thisEnergyCurr = building.effectiveEnergy();
            thisEnergyOld = building.energyFromDict() + building.clearUpgradeEnergy() * building.upgradeLevel();
        }

        int additionalEnergyNeed = thisEnergyCurr - thisEnergyOld;

        // Refuses with a warning that states the shortfall; a need of 7 with 4 free reports 3.
        if (additionalEnergyNeed > freeEnergy)
        {
            AlertLayer.showWarning(String.format(Game.getStringById(R.string.low_energy_enchant_removal_alert), additionalEnergyNeed - freeEnergy));
            return false;
        }

        return true;
    }

    private boolean checkStaffNeed(String handlerId)
    {
        // Extra staff is the absolute dictionary staff minus the absolute current staff. A warning
        // shows the shortfall when that exceeds free staff.
        int freeStaff = ServiceLocator.getMapState().getTotalStaff() - ServiceLocator.getMapState().getUsedStaff();
        int thisStaffCurr = Math.abs(building.staffFromDict());
        int thisStaffOld = Math.abs(building.staff());
        int additionalStaffNeed = thisStaffCurr - thisStaffOld;

        if(additionalStaffNeed > freeStaff)
        {
            AlertLayer.showWarning(String.format(Game.getStringById(R.string.not_enough_staff_alert), additionalStaffNeed - freeStaff));
        }

        return true;
    }

    /**
     * Shows a warning-titled alert with null for the first label and callback, the OK label in the
     * second slot and no callback.
     */
    private void showEnchantsLockedNeedUpdateAlert(){
        String title = Game.getStringById(R.string.warningTitleText);
        String msg = Game.getStringById(R.string.clan_hall_enchants_locked_alert);
        String okLabel = Game.getStringById(R.string.buttonOkText);

        AlertLayer.showAlert(title, msg, null, null, okLabel, null);
    }

    /**
     * Same alert form as the enchants one, with the upgrade-locked message; actionUpgrade calls
     * it.
     */
    private void showUpgradeLockedNeedUpdateAlert(){
        String title = Game.getStringById(R.string.warningTitleText);
        String msg = Game.getStringById(R.string.clan_hall_upgrade_locked_alert);
        String okLabel = Game.getStringById(R.string.buttonOkText);

        AlertLayer.showAlert(title, msg, null, null, okLabel, null);
    }
}
