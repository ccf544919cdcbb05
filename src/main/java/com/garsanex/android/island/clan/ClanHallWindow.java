/*
 * Builds and runs the info dialog for the clan hall on the player's map. show() sets a static open
 * flag and posts construction of a window. The constructor looks up the building, wires the action
 * buttons, draws the enchant cells when the hall is enchantable, and starts a scheduler that
 * refreshes the info panel on the UI thread once a second. Enchant cells get click handlers for
 * buying, removing or adding enchants, and removal is checked against slot, energy and staff
 * limits. Dismissing the dialog clears the open flag, makes the a(true) and s() cocos2d calls that
 * pair with the a(false) and r() calls in show(), and stops the scheduler.
 */
package com.garsanex.android.island.clan;

import android.app.Dialog;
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

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.building.ClanHall;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.clan2.ClanManager;
import com.garsanex.android.island.dialogs.BuildingWindow;
import com.garsanex.android.island.dialogs.EnchantDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * At most one window is open at a time, guarded by isOpen; the constructor is private and is
 * reached only through show().
 */
public class ClanHallWindow {

	/**
	 * Set in show() and cleared in the dismiss listener, or in the constructor when no clan hall
	 * exists and the dialog never shows.
	 */
	private static boolean isOpen = false;

	/**
	 * The clan hall found on the map. It is null when none exists, and it is set to null once
	 * relocation starts, so the remaining actions and any queued refreshes do nothing.
	 */
	private ClanHall building = null;
	private Dialog dialog;
	private LinearLayout enchantLayout;
	private LinearLayout infoLayout;
	/**
	 * Captured once at construction from the user profile; it supplies icon paths, enchant levels
	 * and removal prices for occupied slots.
	 */
	private ResourceManager catalog = ServiceLocator.getUserProfile().getResourceManager();
	/** Зачарования */
	Building.EnchantSlots enchants;

	/**
	 * Single-thread scheduler that posts refreshInfo() once a second. It is shut down when the
	 * dialog is dismissed.
	 */
	private ScheduledThreadPoolExecutor scheduler;
	
	/**
	 * Screen density used to turn dp into pixels, as for the bottom padding set in the
	 * constructor.
	 */
	float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;

	/**
	 * editable selects which action buttons are visible; the dialog is shown at the end, after all
	 * listeners are attached.
	 */
	private ClanHallWindow(boolean editable){
		this.dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.clan_hall_view);

		// May be null when no clan hall is on the map. In that case the state set by show() is
		// undone and the constructor returns early.
		this.building = (ClanHall)ServiceLocator.getMapController().getBuildings().getBuilding(ClanHall.getBuildingId());;

		if(this.building == null)
		{
			dialog.dismiss();
			isOpen = false;
			// These are the same cocos2d calls the dismiss listener makes, because no dialog will
			// show to trigger that listener.
			org.cocos2d.c.d.b().a(true);
			org.cocos2d.h.c.h().s();
			return;
		}

		// The close button only dismisses; all cleanup lives in the dismiss listener.
		Button button = (Button)this.dialog.findViewById(R.id.but_close);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		button = (Button)this.dialog.findViewById(R.id.but_first);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
                ClanTabsDialog.showMyClan();
			}
		});

		scheduler = new ScheduledThreadPoolExecutor(1);
		// The first run has zero delay, so the info panel fills as soon as the window is built.
		// Each tick posts to f(), and refreshInfo then hops again to the UI thread.
		scheduler.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				org.cocos2d.h.c.h().f().post(new Runnable() {
					public void run() {
						refreshInfo();
					}
				});
			}
		}, 0, 1000, TimeUnit.MILLISECONDS);

		RelativeLayout kitUpgrade = (RelativeLayout)dialog.findViewById(R.id.button1_layout);
		Button instantButton = (Button)dialog.findViewById(R.id.actionImageInstant);
		Button relocateButton = (Button)dialog.findViewById(R.id.actionImageMove);
		Button upgradeButton = (Button)dialog.findViewById(R.id.actionImageUpgrade);
		Button clanButton = (Button)dialog.findViewById(R.id.actionImageToClan);
		final RelativeLayout readyButton = (RelativeLayout)dialog.findViewById(R.id.action_instant_build);
		RelativeLayout relocateButtonLayout = (RelativeLayout)dialog.findViewById(R.id.action_move);
		RelativeLayout upgradeButtonLayout = (RelativeLayout)dialog.findViewById(R.id.action_upgrade);
		RelativeLayout clanButtonLayout = (RelativeLayout)dialog.findViewById(R.id.action_toclan);

		instantButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				instantBuild();
			}
		});

		relocateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				dialog.dismiss();
				relocate();
			}
		});

		upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				onUpgradeClicked();
			}
		});

		clanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				  // Clan status is fetched before choosing: a null or empty clan id leads to
				  // ClanBuildDialog.show(false), any other id to the player's clan tabs.
				  ClanManager.ClanCallback callback = new ClanManager.ClanCallback() {
					  @Override
					  public void onSuccess(Object obj){
                          if(ServiceLocator.getTextureCache().getClanId() == null || ServiceLocator.getTextureCache().getClanId().equals(""))
                          {
                              ClanBuildDialog.show(false);
                          }
                          else
                          {
                              ClanTabsDialog.showMyClan();
                          }
					  }
					@Override
					public void onError() {

					}
				};
				ServiceLocator.getTextureCache().requestClanStatus(callback);
			}
		});
		// Editable windows offer the move, upgrade and clan actions and hide instant build;
		// read-only windows show only instant build. kitUpgrade is INVISIBLE either way, so it
		// still keeps its space in the layout.
		if(editable){
			kitUpgrade.setVisibility(View.INVISIBLE);
			readyButton.setVisibility(View.GONE);
			relocateButtonLayout.setVisibility(View.VISIBLE);
			upgradeButtonLayout.setVisibility(View.VISIBLE);
			clanButtonLayout.setVisibility(View.VISIBLE);

		} else {
			kitUpgrade.setVisibility(View.INVISIBLE);
			readyButton.setVisibility(View.VISIBLE);
			relocateButtonLayout.setVisibility(View.GONE);
			upgradeButtonLayout.setVisibility(View.GONE);
			clanButtonLayout.setVisibility(View.GONE);
		}

		Button infoButton = (Button)dialog.findViewById(R.id.infoButton);

		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClanManager.openClansWeb();
			}
		});

        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        // A missing or undecodable icon is only logged, and the dialog still opens without it.
        try {
            Bitmap iconImage = CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(ClanHall.getBuildingId()));
            image.setImageBitmap(iconImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

		// Non-enchantable halls leave enchants null, which makes refreshEnchants return at once.
		if (building.isEnchantable()) {
			enchants = building.getEnchantSlots();
			refreshEnchants();
		}
        RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.all_layout);
        // Bottom padding of 31 dp in pixels, truncated: at density 1.5 that is 46.5, cast to 46
        // px.
        layout.setPadding(layout.getPaddingLeft(),layout.getPaddingTop(),layout.getPaddingRight(),(int) (31.0 * density));
		dialog.setOnDismissListener(new Dialog.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				// Clearing isOpen lets the next show() call open a new window.
				isOpen = false;
				org.cocos2d.c.d.b().a(true);
				org.cocos2d.h.c.h().s();
				// shutdownNow stops further ticks, but a refresh that was already posted can still
				// run after this.
				scheduler.shutdownNow();
			}
		});

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
                // Sizes imageView2's layout params to the current height of info_text_image_layout
                // once the dialog is shown.
                RelativeLayout info_text_image_layout = (RelativeLayout) ClanHallWindow.this.dialog.findViewById(R.id.info_text_image_layout);
                ImageView imageView2 = (ImageView) ClanHallWindow.this.dialog.findViewById(R.id.imageView2);
                ViewGroup.LayoutParams layoutParams = imageView2.getLayoutParams();
                layoutParams.height = info_text_image_layout.getHeight();
            }
		});
		dialog.show();
	}

	/**
	 * Returns at once while a window is open. The flag is set before construction is posted, so a
	 * second call in between is ignored too.
	 */
	public static void show(final boolean editable){

		if(isOpen)
			return;

		isOpen = true;
		org.cocos2d.c.d.b().a(false);

		org.cocos2d.h.c.h().r();
		org.cocos2d.h.c.h().f().post(new Runnable() {
			public void run() {
			// Construction runs later through f(); the instance stays reachable only through the
			// listeners it registers.
			new ClanHallWindow(editable);
			}
		});
	}

	/**
	 * Called every second by the scheduler. It rebuilds the info panel through fillInfoLayout, and
	 * when that calls onInfo the window is dismissed, but only once the tutorial is over.
	 */
	private void refreshInfo() {

		if(building != null) {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					// Checked again because relocation can null the building between posting this
					// runnable and running it.
					if(building != null) {
						infoLayout = (LinearLayout) dialog.findViewById(R.id.infoLayout);
						building.fillInfoLayout(new BuildingWindow.InfoCallback(){

							@Override
							public void onInfo() {
								if(TutorialManager.getInstance().isOver())
									dialog.dismiss();
							}}, infoLayout);
					}
				}
			};
			org.cocos2d.h.c.h().b().runOnUiThread(runnable);
		}
	}

	private void instantBuild(){

		if(building != null) {
			SoundManager.playEffect(R.raw.mouse_click);
			// Completes construction through the buildings manager, then closes the window.
			ServiceLocator.getMapController().getBuildingsManager().finishConstruction(this.building);
			dialog.dismiss();
		}
	}

	private void onUpgradeClicked() {
		if(this.building != null)
		{
			showUpgradeLocked();

		}

	}
	/**
	 * Runs after the move button has dismissed the dialog. It shows the relocation hint, starts
	 * relocation and drops the building reference.
	 */
	private void relocate(){
		if(building != null) {
			SoundManager.playEffect(R.raw.mouse_click);
			IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("relocationHint"));
			ServiceLocator.getMapController().getBuildingsManager().startRelocation(this.building);
			building = null;
		}
	}

	/**
	 * Redraws every enchant cell: it clears enchantCellLayout, then for indexes 0 to 2 finds each
	 * slot's container by getSlotId and adds a fresh cell. Indexes that isValidIndex rejects get
	 * no cell.
	 */
	final void refreshEnchants() {              //Начало рисования чар на окно
		if (enchants == null) {
			return;
		}
		this.enchantLayout = (LinearLayout) this.dialog.findViewById(R.id.enchantCellLayout);
		this.enchantLayout.removeAllViews();

		for (int i = 0; i < 3; ++i) {
			int slotId = this.enchants.getSlotId(i);
			LinearLayout layout = (LinearLayout) this.dialog.findViewById(slotId);
			addEnchantCell(i, layout);
		}
	}

	/**
	 * Inflates one enchant cell and picks its handler from the slot's state: a null slot can be
	 * bought, an occupied one removed and an empty one filled. Only a building in state 3 gets
	 * these handlers; other states get a warning handler.
	 */
	private void addEnchantCell(final int slotIndex, LinearLayout layout) {     //Рисование иконок чар на окне

		if ((this.building == null) || (!this.enchants.isValidIndex(slotIndex))) {
			return;
		}
        LayoutInflater vi = (LayoutInflater) org.cocos2d.h.c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View enchantCellView = vi.inflate(R.layout.building_view_enchant_cell, layout, false);
		// The cell is tagged with its slot index.
		enchantCellView.setTag(new Integer(slotIndex));

		ImageButton enchantButton = (ImageButton) enchantCellView.findViewById(R.id.enchantButton);
		enchantButton.setSoundEffectsEnabled(false);
		ImageView resourceImage = (ImageView) enchantCellView.findViewById(R.id.resourceImage);
        ImageView lockerImage = (ImageView) enchantCellView.findViewById(R.id.lockerImage);

		enchantButton.setVisibility(View.VISIBLE);
		resourceImage.setVisibility(this.enchants.isSlotOccupied(slotIndex) ? View.VISIBLE : View.INVISIBLE);
        lockerImage.setVisibility(this.enchants.isSlotNull(slotIndex) ? View.VISIBLE : View.INVISIBLE);
        lockerImage.setVisibility(View.VISIBLE);

		if (this.enchants.isSlotNull(slotIndex)) {
			// The slot's value becomes the cost that BuyEnchantSlotListener shows and charges.
			if (this.building.getState() == 3) {
				long slotValue = this.enchants.getSlotValue(slotIndex);
				enchantButton.setOnClickListener(new BuyEnchantSlotListener(this, slotValue, slotIndex));
			}
		} else if (this.enchants.isSlotOccupied(slotIndex)) {
			final String enchantName = this.enchants.getSlot(slotIndex);


			// Slot-increase enchants drawn inside enchantCellLayout get a free-cell background,
			// the Santa bag variant for that one enchant name and the relic one otherwise, and
			// their resource image is hidden.
			if ((layout.getId() == R.id.enchantCellLayout) &&
					(enchantName.contains("slot_increase"))) {
						if(enchantName.equals("enchant_slot_increase_santa_bag_1")){
                            enchantButton.setBackgroundResource(R.drawable.enchant_cell_free_santa_bag_btn);
                        }else {
                            enchantButton.setBackgroundResource(R.drawable.enchant_cell_free_relic_btn);
                        }
                        resourceImage.setVisibility(View.GONE);
			}

			try {
					// The icon path is looked up in the catalog under the icons/ folder; a failure
					// only logs and leaves the image empty.
					Bitmap iconImage = ResourceHelper.loadBitmapFromResource("icons/" + catalog.getLargeIconPath(enchantName));
					resourceImage.setImageBitmap(iconImage);
			} catch (Exception e) {
				Log.e("BuildingWindow", "icon item lost");
			}

			// Level and price are read once here and captured by the click handler below.
			final int enchantLevel = this.catalog.getEnchantLevel(enchantName);
			final int removePrice = this.catalog.getRemovePrice(enchantName);

			if (building.getState() == 3){
				enchantButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoundManager.playEffect(R.raw.mouse_click);
						if (hasEnchantLevel()){
							WindowUtils.showEnchantAcceptDialog(enchantName, true, new WindowUtils.SimpleCallback() {
								@Override
								public void onConfirm() {
									// Each effect of the enchant is checked before any payment,
									// and a failing check aborts the removal. The slot check warns
									// here, while the energy and staff checks show their own
									// warnings.
									ArrayList<String> list = ServiceLocator.getStateStore().getEnchantList(enchantName);
									for (String str: list){
										if (str.equals("enchantSlotIncrease")){
											int slotCount = ServiceLocator.getStateStore().getEnchantValue(enchantName, str);
											if (!canRemoveSlots(slotCount)){
												MessageDialog.showWarning(R.string.enchant_slot_increase_remove_warning);
												return;
											}
										}else if (str.equals("enchantEnergyIncrease") || str.equals("enchantEnergyReduction")){
											if (!canRemoveEnergy(str)) return;
										}else if (str.equals("enchantStaffReduction")){
											if (!canRemoveStaff(str)) return;
										}
									}
									
									// Enchants with a level above 0 are removed for coins and
									// level-0 ones for gold. The price is passed negated to both
									// the check and the spend, as in BuyConfirmListener.
									if (enchantLevel > 0) {
										if (ServiceLocator.getUserProfile().canSpendCoins(-removePrice)) {
											SoundManager.playEffect(R.raw.click_to_collect_profit);
											ServiceLocator.getUserProfile().spendCoins(-removePrice);
											// After removal the cells are redrawn so the slot
											// shows its new state.
											enchants.removeEnchant(slotIndex, building);
											refreshEnchants();
										}
										else
											WindowUtils.showNotEnoughMoneyDialog(1);
									} else {
										if (ServiceLocator.getUserProfile().canSpendGold(-removePrice)) {
											SoundManager.playEffect(R.raw.click_to_collect_profit);
											ServiceLocator.getUserProfile().spendGold(-removePrice);
											enchants.removeEnchant(slotIndex, building);
											refreshEnchants();
										}
										else
											WindowUtils.showNotEnoughMoneyDialog(0);
									}
								}
							});
						}
					}
				});
			}
		} else if (this.enchants.isSlotEmpty(slotIndex)) {
			if (building.getState() == 3){
				enchantButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoundManager.playEffect(R.raw.mouse_click);

						if (hasEnchantLevel()){
							// The dialog picks an enchant for this slot, and its action callback
							// redraws the cells.
							EnchantDialog.show(building, slotIndex, new BuildingWindow.ActionCallback() {
								@Override
								public void onAction() {
									refreshEnchants();
								}
							});
						}
					}
				});
			}
		}

		// Buildings not in state 3 get a handler that, once the level check passes, shows a
		// warning: state 2 gives the destroyed-building alert and any other state gives the
		// disabled-state alert.
		if (building.getState() != 3) {
			enchantButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SoundManager.playEffect(R.raw.mouse_click);

					if (hasEnchantLevel()) {
						if (building.getState() == 2) {
							MessageDialog.showWarning(R.string.building_destroyed_enchant_alert);
						} else {
							MessageDialog.showWarning(R.string.enchantDisableStateText);
						}
					}
				}
			});
		}

		// Cells stay disabled until the tutorial is over.
		if(TutorialManager.getInstance().isOver())
			enchantButton.setEnabled(true);
		else
			enchantButton.setEnabled(false);

		// A click on the cell shows the clan hall enchants-locked alert.
		enchantButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showEnchantsLocked();
			}
		});

		// The cell goes into the slot's container that refreshEnchants looked up.
		layout.addView(enchantCellView);
	}

	/**
	 * Gate for every enchant action. Below level 5 it returns false at once and posts an alert
	 * titled with the building's localized name, so the alert appears after this call returns. For
	 * example, level 4 gives false and level 5 gives true.
	 */
	final boolean hasEnchantLevel() {
		boolean hasLevel = true;

		// начиная с 5 уровня
		if (ServiceLocator.getUserProfile().getLevel() < 5) {

			org.cocos2d.h.c.h().f().post(new Runnable() {
				public void run(){
					MessageDialog.show(
							IslandGameController.getLocalizedString(building.getObjectId()),
							IslandGameController.getLocalizedStringById(R.string.enchant_level_restriction_alert),
							IslandGameController.getLocalizedStringById(R.string.buttonOkText),
							null);
				}
			});
			hasLevel = false;
		}

		return hasLevel;
	}

	/**
	 * Allows removing a slot-increase enchant only if it adds at least one slot, at least 2 slots
	 * remain afterwards, and none of the slotCount highest-index slots holds an enchant. Example:
	 * 5 slots with slotCount 2 leave 3, so indexes 4 and 3 are checked; 3 slots with slotCount 2
	 * leave 1 and fail.
	 */
	private boolean canRemoveSlots(int slotCount) {
		boolean result = false;

		if ((slotCount > 0) && (this.building.getEnchantSlots().getSlotCount() - slotCount >= 2)) {
			int lastIndex = this.building.getEnchantSlots().getSlotCount() - 1;

			for (int index = lastIndex; index > lastIndex - slotCount; --index) {
				if (this.building.getEnchantSlots().isSlotOccupied(index)) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}

	private boolean canRemoveEnergy(String enchantName) {
		boolean result = false;
		// Energy headroom is max energy minus current energy.
		int currentEnergy = ServiceLocator.getCounter().getMaxEnergy() - ServiceLocator.getCounter().getEnergy();
		int energyNeed;
		// The parameter holds the effect name, not the enchant name. The reduction case compares
		// absolute values; otherwise the need is use minus the building's energy including
		// upgrades. Example: use 10, energy 2, upgrade energy 1 at level 3 gives a need of 10 - 5
		// = 5. With max 20 and current 17 the headroom is 3, so the warning reports 2 and false is
		// returned.
		if (enchantName.equals("enchantEnergyReduction"))
		{
			energyNeed = Math.abs(this.building.getEnergy() + (Math.abs(this.building.getUpgradeEnergy()) * this.building.getUpgradeLevel())) -
					Math.abs(this.building.getElectricityUse());
		}
		else
		{
			energyNeed = this.building.getElectricityUse() -
					(this.building.getEnergy() + this.building.getUpgradeEnergy() * this.building.getUpgradeLevel());
		}
		if (energyNeed > currentEnergy) {
			MessageDialog.showWarning(String.format(IslandGameController.getLocalizedStringById(R.string.low_energy_enchant_removal_alert), energyNeed - currentEnergy));
		}
		else {
			result = true;
		}
		return result;
	}

	private boolean canRemoveStaff(String enchantName) {
		// Staff headroom is max staff minus current staff. When the need, absolute staff minus
		// absolute staff use, exceeds it, the warning reports the shortfall.
		int currentStaff = ServiceLocator.getCounter().getMaxStaff() - ServiceLocator.getCounter().getStaff();
			int staffNeed = Math.abs(this.building.getStaff()) -
					Math.abs(this.building.getStaffUse());
			if (staffNeed > currentStaff) {
				MessageDialog.showWarning(String.format(IslandGameController.getLocalizedStringById(R.string.not_enough_staff_alert), staffNeed - currentStaff));
			}
		return true;
	}

	/**
	 * OK-only alert: the first button and both callbacks are null, the same call shape as
	 * showUpgradeLocked.
	 */
	private void showEnchantsLocked()
	{
		MessageDialog.show(
				IslandGameController.getLocalizedStringById(R.string.warningTitleText),
				IslandGameController.getLocalizedStringById(R.string.clan_hall_enchants_locked_alert),
				null,
				null,
				IslandGameController.getLocalizedStringById(R.string.buttonOkText),
				null);

	}

	/**
	 * Shown on every upgrade click while the building reference is still set.
	 */
	private void showUpgradeLocked()
	{
		MessageDialog.show(
				IslandGameController.getLocalizedStringById(R.string.warningTitleText),
				IslandGameController.getLocalizedStringById(R.string.clan_hall_upgrade_locked_alert),
				null,
				null,
				IslandGameController.getLocalizedStringById(R.string.buttonOkText),
				null);

	}
}
