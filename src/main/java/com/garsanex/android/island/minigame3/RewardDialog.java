/*
 * Shows a minigame reward window with a chest image, a title, text and a horizontally scrolling
 * row of prize cells. The static show() method sets a shared flag and posts construction, and the
 * dismiss listener clears the flag. In final mode one button collects and closes. Otherwise, the
 * first button spends currency and calls RewardListener.onContinue, and the second closes through
 * onCancel3. createPrizeCell turns each RewardItem with a positive amount into a cell with an
 * icon, name, count and info handler. scrollPrizes and the touch listener snap the scroll to cell
 * widths and grey out the arrow at either end.
 */
package com.garsanex.android.island.minigame3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.dialogs.BlueprintWindow;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.MoneyTypeActions;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

public class RewardDialog {
	private Dialog dialog;
	/**
	 * Public and static so callers can check it. It is set in show() before the dialog exists and
	 * reset when the dialog is dismissed.
	 */
	public static boolean isShowing = false;

	private ImageView leftArrow;
	private ImageView rightArrow;
	private LinearLayout prizeListLayout;

	/**
	 * onContinue follows a paid continue. onCancel3 follows back-cancel or any of the closing
	 * buttons.
	 */
	public interface RewardListener {
		void onContinue();
		void onCancel3();
	}

	private enum ScrollDirection {
		LEFT,
		RIGHT
	}

	/**
	 * final_ selects the collect-only layout. Items with zero amount get no cell but still count
	 * toward the size-based layout rules below.
	 */
	public RewardDialog(String title, String text, String image, boolean final_, ArrayList<RewardItem> items, final RewardListener listener) {
		dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.minigame_reward_view);


		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				RewardDialog.isShowing = false;
			}
		});
		// Outside taps never cancel the dialog, so onCancel3 only comes from the back key or the
		// closing buttons.
		dialog.setCanceledOnTouchOutside(false);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.onCancel3();
				}
			}
		});

		Button close_button = (Button)dialog.findViewById(R.id.button_close);
		TextView fight_status = (TextView) dialog.findViewById(R.id.chest_text);
		fight_status.setVisibility(View.INVISIBLE);

		// Shared by the close button and whichever button closes in each mode. It notifies the
		// listener first, then dismisses through close().
		final View.OnClickListener closeListerner = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onCancel3();
				close();
			}
		};

		TextView titleView = (TextView)dialog.findViewById(R.id.window_title);
		TextView textView = (TextView)dialog.findViewById(R.id.prize_text);

		// The text is parsed as HTML only when it contains a <b> tag. Newlines are converted to
		// <br/> first because HTML collapses them.
		if(text.contains("<b>"))
			textView.setText(Html.fromHtml(text.replaceAll("\n", "<br/>")));
		else
			textView.setText(text);

		titleView.setText(title);

		close_button.setOnClickListener(closeListerner);

		ImageView imageView = (ImageView)dialog.findViewById(R.id.chest_image);

		//buttons
		RelativeLayout button_layout = (RelativeLayout) dialog.findViewById(R.id.scroll_buttons_layout);

		// This visibility is overwritten further down, where info_layout looks up the same
		// scroll_buttons_layout id.
		if(items.size()<6)
			button_layout.setVisibility(View.INVISIBLE);
		else
			button_layout.setVisibility(View.VISIBLE);

		Bitmap imbm;
		// A failed image load is only printed; the image view keeps its layout default and the
		// window still opens.
		try {
			imbm = ServiceLocator.getAssetLoader().loadBitmap(String.valueOf(image));
			imageView.setImageBitmap(imbm);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ImageView crossImage = (ImageView)dialog.findViewById(R.id.cross_image);
		TextView buttonTextView = (TextView)dialog.findViewById(R.id.button1_text);
		Button buttonFirst = (Button)dialog.findViewById(R.id.btn_first);
		Button buttonSecond = (Button)dialog.findViewById(R.id.btn_second);


		// In final mode the second button row and the piaster image are hidden, and the first
		// button simply closes.
		if(final_)
		{
			crossImage.setVisibility(View.INVISIBLE);
			dialog.findViewById(R.id.buttonLayout2).setVisibility(View.GONE);
			dialog.findViewById(R.id.piaster_image).setVisibility(View.GONE);
			buttonTextView.setText(IslandGameController.getLocalizedStringById(R.string.getReward));

			//listener
			buttonFirst.setOnClickListener(closeListerner);
		}
		else
		{
			crossImage.setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.buttonLayout2).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
			buttonTextView.setText(IslandGameController.getLocalizedStringById(R.string.minigame_continue_button));

			//listener
			buttonFirst.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//show messagedialog if not anoght piastres
					if (ServiceLocator.getUserProfile().canAfford(-5L)) {
						ServiceLocator.getUserProfile().spend(-5L);
						listener.onContinue();


						EventLogger.getInstance().logEvent("egi","type", "action",
								"itemId","minigame_additional_step",
								"minigameId","beach",
								"cost",5);
						dialog.dismiss();
					} else {
						// When the check fails, a warning opens whose confirm action goes to
						// piaster selection. The reward window stays open, so the player can
						// retry.
						MessageDialog.show(
								IslandGameController.getLocalizedStringById(R.string.warningTitleText),
								IslandGameController.getLocalizedStringById(R.string.notEnoughMoney1Error),
								IslandGameController.getLocalizedStringById(R.string.depositMoneyText),
								new MessageDialog.Callback() {
									@Override
									public void onConfirm() {
										MoneyTypeActions.selectPiastres();
									}
								},
								null);
					}
				}
			});

			buttonSecond.setOnClickListener(closeListerner);
		}

		// This is the same view as button_layout, so this rule takes effect: the arrows are shown
		// for more than two items and gone otherwise.
		final RelativeLayout info_layout = (RelativeLayout) dialog.findViewById(R.id.scroll_buttons_layout);
		info_layout.setVisibility(items.size() > 2 ? View.VISIBLE : View.GONE);

		LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);
		// Items whose amount is zero or negative produce no cell.
		for(RewardItem item : items){
			if(item.getAmount() > 0)
				layout.addView(createPrizeCell(item));
		}

		final HorizontalScrollView prizeScroll = (HorizontalScrollView) dialog.findViewById(R.id.prize_scroll_view);
		prizeListLayout = (LinearLayout)dialog.findViewById(R.id.prize_list_layout);

		// With two or fewer items the row is centred. This requires prize_list_layout's layout
		// params to be FrameLayout params.
		if (items.size() <= 2)
		{
			FrameLayout.LayoutParams prizeLayoutParams = (FrameLayout.LayoutParams)prizeListLayout.getLayoutParams();
			prizeLayoutParams.gravity = Gravity.CENTER;
		}

		leftArrow = (ImageView)dialog.findViewById(R.id.arrowLeft);
		leftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollPrizes(prizeScroll, ScrollDirection.LEFT);
			}
		});

		rightArrow =(ImageView)dialog.findViewById(R.id.arrowRight);
		rightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollPrizes(prizeScroll, ScrollDirection.RIGHT);
			}
		});

		// Saturation 0 yields a grayscale filter. The left arrow starts grey because the scroll
		// starts at position 0.
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);

		final ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(matrix);
		leftArrow.setColorFilter(grayscaleFilter);

		// Updates the arrow tint on each touch using the same end tests as scrollPrizes, taking
		// total width as the first cell's width times the cell count. Returns false so the scroll
		// view still handles the touch itself.
		prizeScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (prizeListLayout.getChildCount() > 0)
				{
					if (prizeScroll.getScrollX() == 0)
					{
						leftArrow.setColorFilter(grayscaleFilter);
						rightArrow.setColorFilter(null);
					}
					else if ((prizeScroll.getScrollX() + prizeScroll.getWidth()) >= (prizeListLayout.getChildAt(0).getWidth() * prizeListLayout.getChildCount()))
					{
						leftArrow.setColorFilter(null);
						rightArrow.setColorFilter(grayscaleFilter);
					}
					else
					{
						leftArrow.setColorFilter(null);
						rightArrow.setColorFilter(null);
					}
				}

				return false;
			}
		});
		//flag
		ImageView flag1Image = (ImageView)dialog.findViewById(R.id.flag1Image);
		ImageView flag2Image = (ImageView)dialog.findViewById(R.id.flag2Image);
		flag1Image.setVisibility(View.VISIBLE);
		flag2Image.setVisibility(View.VISIBLE);


		dialog.show();
	}

	public static void show(final String title, final String text, final String image, final boolean final_, final ArrayList<RewardItem> items, final RewardListener listener)
	{
		// The flag is set synchronously, so calls made before the posted construction runs are
		// ignored.
		if(!isShowing)
		{
			isShowing = true;
			org.cocos2d.h.c.h().f().post(new Runnable() {
				@Override
				public void run() {
					new RewardDialog(title, text, image, final_, items, listener);
				}
			});
		}
	}

	/**
	 * Derives a display category and id from the item. A sub category other than none, exp, xp or
	 * one containing money names the item, with its category as the type. Money and exp categories
	 * become stat, with exp renamed to xp. Anything else is unknown, with no icon or name. For
	 * example, category money1 with sub category none becomes stat money1 with icon
	 * big_money1.png.
	 */
	private View createPrizeCell(RewardItem item)
	{
		Activity activity = org.cocos2d.h.c.h().b();
		LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout root_layout = (RelativeLayout) inflater.inflate(R.layout.random_chests_prize_cell, null, false);

		ImageView infoImage = (ImageView) root_layout.findViewById(R.id.info_image);
		ImageView bonuseImage = (ImageView) root_layout.findViewById(R.id.bonus_image);
		TextView bonuseName = (TextView) root_layout.findViewById(R.id.bonus_name);
		TextView bonuseCount = (TextView) root_layout.findViewById(R.id.bonus_count);

		int quatity = item.getAmount();
		String item_id = item.getCategory();
		String sub_category = item.getSubCategory();
		String category;
		String item_name;

		// a real sub category names the item, otherwise the category itself is the stat
		if (sub_category != null && !sub_category.equals("none") && !sub_category.equals("exp") && !sub_category.equals("xp") && !sub_category.contains("money"))
		{
			category = item_id;
			item_id = sub_category;
		}
		else if (isMoneyOrExp(item_id))
		{
			if (item_id.equals("exp"))
				item_id = "xp";
			category = "stat";
		}
		else
		{
			category = "unknown";
			item_id = sub_category;
		}

		Bitmap img;
		// For blueprint parts the amount field holds the part index, so the displayed quantity for
		// every blueprint category comes from getCount.
		if (category.contains("blueprint"))
		{
			BlueprintManager bpMgr = ServiceLocator.getUserProfile().getBlueprintManager();
			if (category.equals("blueprint_part"))
			{
				int partIndex = item.getAmount();
				img = bpMgr.createBlueprintIcon(item_id, String.valueOf(partIndex), false, false);
				item_name = bpMgr.getBlueprintDescription(item_id, partIndex);
			}
			else
			{
				img = bpMgr.createBlueprintIcon(item_id, null, false, false);
				item_name = bpMgr.getBlueprintTitle(item_id);
			}

			//get qquatity
			quatity = item.getCount();
		}
		else if (category.equals("building"))
		{
			img = null;
			// A NullPointerException while opening the icon or reading the name leaves both null,
			// so the cell shows no image and an empty name.
			try {
				img = BitmapFactory.decodeStream(ResourceHelper.openBuildingIcon(item_id));
				item_name = IslandGameController.getLocalizedString(item_id);
			} catch (NullPointerException e) {
				e.printStackTrace();
				item_name = null;
			}
		}
		else if (category.equals("minigame_rating_points"))
		{
			img = ServiceLocator.getAssetLoader().loadBitmap("minigame_rating_points.png");
			item_name = IslandGameController.getLocalizedStringById(R.string.minigame_rating_points);
		}
		else
		{
			String iconPath;
			if (category.equals("stat"))
			{
				iconPath = "big_" + item_id + ".png";
				item_name = IslandGameController.getLocalizedString(item_id);
			}
			else if (!category.equals("unknown"))
			{
				// Other categories take an icon under icons/ and a title from the resource
				// manager.
				ResourceManager resManager = ServiceLocator.getUserProfile().getResourceManager();
				iconPath = "icons/" + resManager.getDiscountIconPath(item_id);
				item_name = resManager.getResourceTitle(item_id);
			}
			else
			{
				iconPath = null;
				item_name = null;
			}

			if (iconPath != null)
				img = ServiceLocator.getAssetLoader().loadBitmap(iconPath);
			else
				img = null;
		}

		if (img != null)
			bonuseImage.setImageBitmap(img);


		bonuseName.setText(item_name);

		// Stats show a bare number; everything else shows the quantity followed by the localized
		// soc_pcsText suffix.
		if(category.equals("stat"))
			bonuseCount.setText(String.valueOf(quatity));
		else
			bonuseCount.setText(String.format("%d %s", quatity, IslandGameController.getLocalizedStringById(R.string.soc_pcsText)));

		// The raw amount is captured for the blueprint window; for parts this is the part index,
		// not the count.
		final int f_quatity = item.getAmount();

		View.OnClickListener listener = null;
		if(category != null) {
			if(category.contains("blueprint")) {
				final String f_bp_type = category;
				final String f_bp_name = item_id;

				listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoundManager.playEffect(R.raw.mouse_click);

						// Parts, including rand_blueprint_part, pass the captured amount. A
						// blueprint-containing category that matches neither branch does nothing
						// on click.
						if (f_bp_type.equals("blueprint"))
							BlueprintWindow.show(f_bp_name, 1);
						else if (f_bp_type.equals("blueprint_part") || f_bp_type.equals("rand_blueprint_part"))
							BlueprintWindow.show(f_bp_name, f_quatity, 1);
					}
				};
			}
			else if(category.equals("stat")) {
				// Stats have no info window, so the info icon is hidden and no listener is
				// attached.
				infoImage.setVisibility(View.INVISIBLE);
			}
			else if(category.equals("building")) {
				final String buildingID = item_id;
				listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoundManager.playEffect(R.raw.mouse_click);

						BuildingInfoWindow.show(buildingID, true, true);
					}
				};
			}
			else if(category.equals("cert")) {
				final String itemId = item_id;
				listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoundManager.playEffect(R.raw.mouse_click);

						// Certificate ids starting with build_ open the building window for the id
						// after that six-character prefix, so build_tower opens tower.
						if (itemId.startsWith("build_")) {
							String bid = itemId.substring(6);
							BuildingInfoWindow.show(bid, true, true);
						} else {
							WindowUtils.showItemInfo(itemId);
						}
					}
				};
			}
			else if (category.equals("minigame_rating_points"))
			{
				// Shows an explanation of rating points with only an OK button.
				listener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.minigame_rating_points),
								IslandGameController.getLocalizedStringById(R.string.minigame_rating_points_desc),
								IslandGameController.getLocalizedStringById(R.string.buttonOkText),
								null);
					}
				};
			}
			else
			{
				final String itemId = item_id;
				listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoundManager.playEffect(R.raw.mouse_click);
						WindowUtils.showItemInfo(itemId);
					}
				};
			}
		}

		// The info icon and the prize image open the same details.
		if (listener != null)
		{
			infoImage.setOnClickListener(listener);
			bonuseImage.setOnClickListener(listener);
		}

		return root_layout;
	}

	/**
	 * Snaps to cell boundaries. Mid-cell, it moves to the cell edge in the chosen direction; on an
	 * edge, it moves a full cell. With 100-px cells at scrollX 250, LEFT goes to 200 and RIGHT to
	 * 300. At 200, LEFT goes to 100 and RIGHT to 300. At 0, LEFT does nothing.
	 */
	private void scrollPrizes(HorizontalScrollView scrollView, ScrollDirection direction)
	{
		if (prizeListLayout.getChildCount() > 0)
		{
			int dirModifier = direction.equals(ScrollDirection.LEFT) ? -1 : 1;
			int layoutWidth = prizeListLayout.getChildAt(0).getWidth();

			int scrollX = scrollView.getScrollX();
			int scrollY = scrollView.getScrollY();

			int scrollAmount = scrollX % layoutWidth;
			if (direction.equals(ScrollDirection.RIGHT))
				scrollAmount = layoutWidth - scrollAmount;

			if (scrollAmount != 0)
				scrollView.scrollTo(scrollX + dirModifier * scrollAmount, scrollY);
			else if (scrollAmount == 0 && scrollX != 0)
				scrollView.scrollTo(scrollX + dirModifier * layoutWidth, scrollY);

			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);

			final ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(matrix);

			// The tint is read after scrollTo. At the start the left arrow is grey, at the end the
			// right arrow is grey, and in between both are coloured.
			if (scrollView.getScrollX() == 0)
			{
				leftArrow.setColorFilter(grayscaleFilter);
				rightArrow.setColorFilter(null);
			}
			else if ((scrollView.getScrollX() + scrollView.getWidth()) >= (layoutWidth * prizeListLayout.getChildCount()))
			{
				rightArrow.setColorFilter(grayscaleFilter);
				leftArrow.setColorFilter(null);
			}
			else
			{
				leftArrow.setColorFilter(null);
				rightArrow.setColorFilter(null);
			}
		}
	}

	/**
	 * Plays a click and dismisses; the dismiss listener then clears isShowing.
	 */
	public void close() {
		SoundManager.playEffect(R.raw.mouse_click);
		dialog.dismiss();
	}



	/**
	 * Categories shown as player stats rather than as inventory items.
	 */
	private boolean isMoneyOrExp(String item_id)
	{
		return item_id.equals("exp") || item_id.equals("xp") || item_id.equals("money1") || item_id.equals("money2");
	}
}
