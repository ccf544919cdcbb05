/*
 * Shows a modal dialog for a PvP stela building that is mid-upgrade, with a live info panel and
 * speedup buttons. The static show() sets the showed flag, stops touch dispatch, pauses the
 * director and builds the window on the GL view's thread. A one-second timer hops from its own
 * thread to the GL view and then to the UI thread to redraw the building info. Each button
 * dismisses the dialog and then queues its speedup on the GL thread. Every dismissal runs
 * actionClose, which stops the timer and clears showed so the window can open again.
 */
package com.garsanex.android.island.ui.pvpstela;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.buildings.PvPStela;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BuildingWindowNew;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class PvPStelaInUpgradeWindow extends WindowDialog
{
	/**
	 * Converts dp to pixels for the 31 dp bottom padding; at density 2.0 the padding is 62 px.
	 */
	float density; // коэф плотности

	/** Используется параметры */
	private Params mParams;

	/** Используется здание */
	PvPStela mBuilding;

	/**
	 * Looked up again on every timer tick before the building writes its info into it.
	 */
	LinearLayout infoLayout;

	/** установлен флаг показа */
	private static boolean showed = false;

	/**
	 * Single-threaded, so ticks never overlap; shut down and nulled in actionClose.
	 */
	private ScheduledThreadPoolExecutor mTimer;

	private LinearLayout actions;
	/**
	 * Sizes the per-item view arrays, so any item id used to index them must stay below this
	 * value.
	 */
	private static final int  INFO_ITEMS_COUNT     = 1;
	private static final int ITEM_SPEEDUP_INSTANT = 0;

	private Button[] _items = new Button[INFO_ITEMS_COUNT];
	private TextView[] _labels = new TextView[INFO_ITEMS_COUNT];
	private TextView[] _priceText = new TextView[INFO_ITEMS_COUNT];
	private ImageView[] _priceImage = new ImageView[INFO_ITEMS_COUNT];

	public PvPStelaInUpgradeWindow(PvPStela building)
	{
		density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
		mParams = new Params(building);
		createDialog();
	}

	/**
	 * Clears showed on a failed build so a later show() is not blocked forever.
	 */
	@Override
	public void initDialogFail()
	{
		super.initDialogFail();
		showed = false;
	}

	@Override
	public void createLandScapeDialog()
	{
		// update and the action methods return early while this is null.
		mBuilding = mParams._building;
			// задаем view-файл
			dialog().setContentView(R.layout.building_view_new);

			// задаем действия
			Button close = (Button) dialog().findViewById(R.id.but_close);
			close.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					SoundSystem.playSound(R.raw.mouse_click);
					dialog().dismiss();
				}
			});

			// Close, speedup buttons and timeout all go through dismiss, so this listener is the
			// one place cleanup runs.
			dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					actionClose();
				}
			});

			String buildingName = mParams._building.name();
			ImageView imageView = (ImageView) dialog().findViewById(R.id.image);

			TextView name = (TextView) dialog().findViewById(R.id.title);
			name.setText(Game.getStringById(buildingName));

			RelativeLayout pupup = (RelativeLayout) dialog().findViewById(R.id.all_layout);
			// Keeps the existing left, top and right padding and replaces only the bottom one.
			pupup.setPadding(pupup.getPaddingLeft(), pupup.getPaddingTop(), pupup.getPaddingRight(), (int)(31*density));

			mTimer = new ScheduledThreadPoolExecutor(1);

			// Starts at once with a 1000 ms period; the work is posted to the GL view rather than
			// run on the executor thread.
			mTimer.scheduleAtFixedRate(new TimerTask()
					{
						@Override
						public void run()
						{
							CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
							{
								@Override
								public void run()
								{
									update();
								}
							});
						}
					},
					0, 1000, TimeUnit.MILLISECONDS);


			// A missing or undecodable icon is only logged, and the dialog still opens.
			if (mBuilding.iconName() != null )
			{
					try
					{
						imageView.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(buildingName)));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
			}

			actions = (LinearLayout)dialog().findViewById(R.id.actions_layout);
			// Must run after the layout is set, because it inflates rows into actions_layout.
			buildContextMenu(actions);

			dialog().setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface dialogInterface)
				{
					RelativeLayout layout = (RelativeLayout)dialog().findViewById(R.id.info_text_image_layout);
					ImageView iv = (ImageView)dialog().findViewById(R.id.imageView2);
					// The info layout has its measured height only once the dialog is showing, so
					// the image is sized here and not during setup.
					iv.getLayoutParams().height = layout.getHeight();

					appear();
				}
			});

			dialog().show();
	}

	/**
	 * The showed flag makes repeated calls no-ops until the open window closes or fails to build.
	 */
	public static void show(final PvPStela _building)
	{
		if (PvPStelaInUpgradeWindow.showed)
		{
			return;
		}
		PvPStelaInUpgradeWindow.showed = true;

		// Game touches are turned off and the scene paused before the dialog exists, so taps
		// cannot reach the map behind it.
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
		CCDirector.sharedDirector().pause();
		
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
		{
			@Override
			public void run()
			{
				new PvPStelaInUpgradeWindow(_building);
			}
		});

	}

	private void update()
	{
		if (mBuilding == null)
			return;
		// The null check is repeated inside the runnable because the window may close between the
		// GL post and the UI-thread run.
		Runnable action = new Runnable()
		{
			@Override
			public void run()
			{
				if (mBuilding == null)
					return;

				infoLayout = (LinearLayout)dialog().findViewById(R.id.infoLayout);
				mBuilding.buildinginfo(new BuildingWindowNew.TimeListener() {
					@Override
					public void timeIsOut() {
						// When the upgrade time runs out, the window closes itself only once the
						// tutorial is over.
						if(TutorialController.sharedController().isOver())
							dialog().dismiss();
					}
				}, infoLayout);
			}
		};
		CCDirector.sharedDirector().getActivity().runOnUiThread(action);
	}

	/**
	 * Each entry of _rawItems, up to count, picks a row in itemsInfo and is also the slot in the
	 * per-item arrays. Any entry at or above INFO_ITEMS_COUNT would fall outside those arrays.
	 */
	private void buildWithItems(int[] _rawItems, int count, LinearLayout container)
	{
		String balanceAsStr = AndroidHelpers.formatNumberWithComas2(mBuilding.instantFinishCost());

		String cost = AndroidHelpers.formatNumberWithComas2(mBuilding.speedup1Cost());
		String cost2 = AndroidHelpers.formatNumberWithComas2(mBuilding.speedup5Cost());

		final class ItemActionInfo
		{
			int buttonImage;
			int captionText;
			String priceText;
			int priceTextImage;
			View.OnClickListener action;

			public ItemActionInfo(int buttonImage, int captionText, String priceText, int priceTextImage, View.OnClickListener action)
			{
				this.buttonImage = buttonImage;
				this.captionText = captionText;
				this.priceText = priceText;
				this.priceTextImage = priceTextImage;
				this.action = action;
			}
		}


		ItemActionInfo[] itemsInfo = new ItemActionInfo[] {
				new ItemActionInfo(R.drawable.building_speed_total_btn, R.string.actionSpeedupInstantByHint, balanceAsStr, R.drawable.piastr_small, new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// The dialog is dismissed first, so cleanup has run before the speedup
						// executes on the GL thread.
						dialog().dismiss();
						CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
						{
							@Override
							public void run()
							{
								actionSpeedupInstant();
							}
						});
					}
				}),
				new ItemActionInfo(R.drawable.building_speed_25_btn, R.string.actionSpeedup1ByHint, cost, R.drawable.dollars_small, new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						dialog().dismiss();
						CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
						{
							@Override
							public void run()
							{
								actionSpeedup1();
							}
						});
					}
				}),
				new ItemActionInfo(R.drawable.building_speed_50_btn, R.string.actionSpeedup1ByHint, cost2, R.drawable.dollars_small, new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						dialog().dismiss();
						CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
						{
							@Override
							public void run()
							{
								actionSpeedup5();
							}
						});
					}
				}),
		};


		LayoutInflater li = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int k = 0; k < count; ++ k)
		{
			int i = _rawItems[k];

			ItemActionInfo info = itemsInfo[i];

			// загоняем в список
			View view = li.inflate(R.layout.building_view_action, container, false);

			container.addView(view);

			// кнопка действия
			Button upgradeImage = (Button)view.findViewById(R.id.actionImage);
			upgradeImage.setBackgroundResource(info.buttonImage);

			upgradeImage.setOnClickListener(info.action);
			_items[i] = upgradeImage;

			// текст действия
			TextView upgradeText = (TextView)view.findViewById(R.id.actionText);
			upgradeText.setText(info.captionText);

			_labels[i] = upgradeText;

			// изображение цены
			ImageView priceImage = (ImageView)view.findViewById(R.id.priceImage);
			// A price icon of -1 or an empty price text hides that view, and when both are absent
			// the bottom layout shrinks to wrap its content.
			if (info.priceTextImage == -1)
			{
				priceImage.setVisibility(View.GONE);
			}
			else
			{
				priceImage.setVisibility(View.VISIBLE);
				priceImage.setBackgroundResource(info.priceTextImage);
			}
			_priceImage[i] = priceImage;

			// текст цены
			TextView priceTextImage = (TextView)view.findViewById(R.id.actionTextPrice);
			if (info.priceText.equals(""))
			{
				priceTextImage.setVisibility(View.GONE);
			}
			else
			{
				priceTextImage.setVisibility(View.VISIBLE);
				priceTextImage.setText(info.priceText);
			}
			_priceText[i] = priceTextImage;

			if (info.priceTextImage == -1 && info.priceText.equals(""))
			{
				RelativeLayout bottomContainer = (RelativeLayout)view.findViewById(R.id.bottomLayout);
				RelativeLayout.LayoutParams btnLayoutParams = (RelativeLayout.LayoutParams)bottomContainer.getLayoutParams();
				btnLayoutParams.setMargins(0, 2, 0, 0);
				btnLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				btnLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				bottomContainer.setLayoutParams(btnLayoutParams);
			}
		}
	}

	/**
	 * Only config 0 adds a row. Any other config leaves items null and count 0, so the loop in
	 * buildWithItems does not run and no buttons appear.
	 */
	private void buildForConfig(int config, LinearLayout container)
	{
		int count = 0;
		int items[] = null;
		switch (config)
		{
			case 0:
				count = 1;
				items = new int[] {ITEM_SPEEDUP_INSTANT};
				break;

		}
		buildWithItems(items, count, container);
	}

	/**
	 * Maps building state to a button set. For example, state 4 gives config 0, which adds the
	 * instant-speedup row. State 5 gives config 3, which adds nothing, so _items stays null and
	 * the speedup check is skipped.
	 */
	private void buildContextMenu(LinearLayout container)
	{
		int  build_config = 2;
		switch (mBuilding.state())
		{
			case 1:
			case 4:
			case 7:
				build_config = 0;
				break;
			case 2:
			case 8:
				build_config = 1;
				break;
			case 5:
				build_config = 3;
				break;
		}
		buildForConfig(build_config, container);

		// спидапы проверяем
		if (_items[ITEM_SPEEDUP_INSTANT] != null)
			setItem(ITEM_SPEEDUP_INSTANT, ServiceLocator.getMap().getController().canSpeedupBuilding(mBuilding));
	}

	/**
	 * Each speedup runs from the GL queue and returns early if the building is gone.
	 */
	private void actionSpeedupInstant()
	{
		if (mBuilding == null)
			return;
		SoundSystem.playSound(R.raw.mouse_click);
		ServiceLocator.getMap().getController().speedupInstantBuilding(mBuilding);
	}

	private void actionSpeedup1()
	{
		if (mBuilding == null)
			return;
		SoundSystem.playSound(R.raw.mouse_click);
		ServiceLocator.getMap().getController().speedup1Building(mBuilding);
	}

	private void actionSpeedup5()
	{
		if (mBuilding == null)
			return;
		SoundSystem.playSound(R.raw.mouse_click);
		ServiceLocator.getMap().getController().speedup5Building(mBuilding);
	}

	/**
	 * Only hides. A true value leaves the row as it was inflated, and the button's parent is what
	 * gets hidden.
	 */
	private void setItem(int index, boolean val)
	{
		if (val == false)
		{
			View view = (View)_items[index].getParent();
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Shutting the timer down first stops further update posts before showed is cleared and the
	 * window is discarded.
	 */
	private void actionClose()
	{
		if(mTimer != null) {
			mTimer.shutdownNow();
			mTimer = null;
		}
		PvPStelaInUpgradeWindow.showed = false;
		discard();
	}

	private class Params
	{
		public PvPStela _building;

		public Params(PvPStela building)
		{
			_building = building;
		}
	}

}
