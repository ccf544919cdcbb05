/*
 * Shows a modal reward dialog listing prize cells in a horizontal scroll strip, with a title,
 * prize text, an optional chest image and caption, and one action button. The static show
 * overloads gate on a shared static flag and hand construction to post on c.h().f() inside a
 * Runnable. The constructor inflates the layout, fills the views, builds one cell per prize with a
 * positive count through createPrizeCell, and then shows the dialog. Arrow taps go through
 * scrollPrizes, which snaps the strip to whole cell widths and greys out the arrow at whichever
 * end is reached. Any dismissal clears the flag and runs the optional callback.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.Html;
import android.util.Log;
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
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

import org.cocos2d.h.c;

public class ChestRewardDialog
{
	private Dialog dialog;
	private LinearLayout prizeList;

	/**
	 * Static flag shared by all instances. Each show overload sets it before posting, and only the
	 * dismiss listener clears it, so a request made while a dialog is pending or open is dropped
	 * rather than queued.
	 */
	static private boolean sShowing = false;

	/**
	 * The button gets the green background, because greenOrRedButton is passed as false, and a
	 * null chesttext hides the caption.
	 */
	static public void show(final ArrayList<RewardItem> prizeTypes,
							final String windowTitle,
							final String prizeText,
							final Object image,
							final DismissCallback callback,
							final String buttonText,
							final boolean isGreenArrowsOn)
	{
		// The flag is checked and set before posting, so a second call that arrives before the
		// posted Runnable has run is still rejected.
		if(sShowing)
			return;
		sShowing = true;

		// The created instance is not stored; afterwards it is reached only through the listeners
		// it registers.
		c.h().f().post(new Runnable() {
			@Override
			public void run() {
				new ChestRewardDialog(prizeTypes, windowTitle, prizeText, image, callback, buttonText, isGreenArrowsOn, false, null);
			}
		});
	}
	/**
	 * Shortest variant: it shows the flag images, uses a green button and has no chest caption.
	 */
	static public void show(final ArrayList<RewardItem> prizeTypes,
							final String windowTitle,
							final String prizeText,
							final Object image,
							final DismissCallback callback,
							final String buttonText)
	{
		if(sShowing)
			return;
		sShowing = true;

		c.h().f().post(new Runnable() {
			@Override
			public void run() {
				new ChestRewardDialog(prizeTypes, windowTitle, prizeText, image, callback, buttonText, true, false, null);
			}
		});
	}

	/**
	 * greenOrRedButton true selects the red background and false the green one; it is unboxed in
	 * the constructor, so it must not be null.
	 */
	static public void show(final ArrayList<RewardItem> prizeTypes,
							final String windowTitle,
							final String prizeText,
							final Object image,
							final DismissCallback callback,
							final String buttonText,
							final boolean isGreenArrowsOn,
							final Boolean greenOrRedButton,
							final String chesttext)
	{
		if(sShowing)
			return;
		sShowing = true;

		c.h().f().post(new Runnable() {
			@Override
			public void run() {
				new ChestRewardDialog(prizeTypes, windowTitle, prizeText, image, callback, buttonText, isGreenArrowsOn, greenOrRedButton, chesttext);
			}
		});
	}

	/**
	 * Builds and shows the dialog at once; unlike the show overloads it neither checks nor sets
	 * sShowing, though its dismiss listener still clears it. prizeText must be non-null, since
	 * contains is called on it.
	 */
	public ChestRewardDialog(final ArrayList<RewardItem> prizes,
							 final String title,
							 final String prizeText,
							 final Object image,
							 final DismissCallback callback,
							 final String buttonText,
							 final boolean isGreenArrowsOn,
							 Boolean greenOrRedButton,
							 String chesttext)
	{
		dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.bonus_chest_award_view);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// The flag is cleared before the callback runs, so the callback itself can open
				// another reward dialog through show.
				sShowing = false;

				if (callback != null)
					callback.onClosed();
			}
		});

		Button closeButton = (Button) dialog.findViewById(R.id.button_close);
		Button ignoreButton = (Button) dialog.findViewById(R.id.button_ignore);

		TextView chestText = (TextView) dialog.findViewById(R.id.chest_text);
		// A null caption makes the view INVISIBLE rather than GONE, so it keeps its space in the
		// layout.
		if (chesttext != null) {
			chestText.setText(chesttext);
			chestText.setVisibility(View.VISIBLE);
		} else {
			chestText.setText("");
			chestText.setVisibility(View.INVISIBLE);
		}


		// One listener is shared by the close and action buttons, so both end the dialog the same
		// way.
		View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
		};

		TextView windowTitleText = (TextView) dialog.findViewById(R.id.window_title);
		TextView prizeTextText = (TextView) dialog.findViewById(R.id.prize_text);
		// Only text containing a bold tag is treated as HTML; newlines become <br/> first, because
		// HTML rendering would otherwise collapse them into spaces.
		if(prizeText.contains("<b>"))
		{
			prizeTextText.setText(Html.fromHtml(prizeText.replaceAll("\n", "<br/>")));
		}
		else
		{
			prizeTextText.setText(prizeText);
		}
		windowTitleText.setText(title);
		ignoreButton.setText(buttonText);
		if (greenOrRedButton)
		{
			ignoreButton.setBackgroundResource(R.drawable.button_red_new);
		} else {
			ignoreButton.setBackgroundResource(R.drawable.trader_button_green_size);
		}

		closeButton.setOnClickListener(closeListener);
		ignoreButton.setOnClickListener(closeListener);

		ImageView chestImage = (ImageView) dialog.findViewById(R.id.chest_image);

		// Set scroll buttons visibility
		RelativeLayout scroll_buttons_layout = (RelativeLayout) dialog.findViewById(R.id.scroll_buttons_layout);
		if (prizes.size() < 6) {
			// Hide scroll buttons if there aren't enough visible prizes
			scroll_buttons_layout.setVisibility(View.INVISIBLE);
		} else {
			scroll_buttons_layout.setVisibility(View.VISIBLE);
		}

		// A String is treated as an asset path for the asset loader, a Bitmap is used directly,
		// and anything else, including null, clears the image. A load failure is only printed, and
		// the dialog is still shown.
		try {
			if (image instanceof String) {
				chestImage.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap( String.valueOf(image)));
			} else if (image instanceof Bitmap) {
				chestImage.setImageBitmap((Bitmap) image);
			} else {
				chestImage.setImageBitmap(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		RelativeLayout scrollLayout = (RelativeLayout) dialog.findViewById(R.id.scroll_buttons_layout);
		// The visibility of the arrow row comes from the total prize count, including prizes later
		// skipped for a zero count: 3 prizes give VISIBLE and 2 give GONE.
		scrollLayout.setVisibility((prizes.size() > 2) ? View.VISIBLE : View.GONE);

		// Add prizes to list
		LinearLayout prizesList = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);

		// Only prizes with a positive count get a cell, so the strip may hold fewer children than
		// prizes.size().
		for (RewardItem prize : prizes) {
			if (prize.getCount() > 0)
			{
				View prizeCell = createPrizeCell(prize);
				prizesList.addView(prizeCell);
			}
		}

		final HorizontalScrollView prizeScrollView = (HorizontalScrollView)dialog.findViewById(R.id.prize_scroll_view);

		// Stored in the field because scrollPrizes and the touch listener read it later; it is the
		// same view as prizesList.
		prizeList = (LinearLayout)dialog.findViewById(R.id.prize_list_layout);
		// Center the list when there are only a few prizes
		if (prizes.size() <= 2) {
			// The gravity is changed on the params object the list already holds, before the
			// dialog is shown and laid out.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)prizeList.getLayoutParams();
			params.gravity = Gravity.CENTER;
		}
			
		// Left arrow
		arrowLeft = (ImageView)dialog.findViewById(R.id.arrowLeft);

		arrowLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollPrizes(prizeScrollView, ScrollDirection.LEFT);
			}
		});

		// Right arrow
		arrowRight = (ImageView)dialog.findViewById(R.id.arrowRight);
		arrowRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollPrizes(prizeScrollView, ScrollDirection.RIGHT);
			}
		});

		// Colorfilter used for buttons
		ColorMatrix cm = new ColorMatrix();
		// Zero saturation gives a greyscale filter, which marks the arrow pointing past an end of
		// the strip, and a null filter restores full colour. The strip starts at scroll position
		// 0, so only the left arrow begins greyed.
		cm.setSaturation(0);
		final ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);

		// Grey out left arrow
		arrowLeft.setColorFilter(cf);

		// Update arrow buttons on touch
		prizeScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// The arrow state is worked out from the scroll position at each touch event,
				// assuming every cell is as wide as the first. Returning false leaves the touch to
				// the scroll view, so it still scrolls.
				if (prizeList.getChildCount() > 0) {
					if (prizeScrollView.getScrollX() == 0) { // show arrow_right
						arrowLeft.setColorFilter(cf);
						arrowRight.setColorFilter(null);
					} else if (prizeScrollView.getScrollX() + prizeScrollView.getWidth() >=  (prizeList.getChildAt(0).getWidth() * prizeList.getChildCount())) { // show arrow_left
						arrowLeft.setColorFilter(null);
						arrowRight.setColorFilter(cf);
					} else
						{ // show both
							arrowLeft.setColorFilter(null);
							arrowRight.setColorFilter(null);
					}
				}

				return false;
			}
		});

		ImageView flag1Image = (ImageView)dialog.findViewById(R.id.flag1Image);
		ImageView flag2Image = (ImageView)dialog.findViewById(R.id.flag2Image);
		// isGreenArrowsOn shows or hides both flag images together.
		if (!isGreenArrowsOn) {
			flag1Image.setVisibility(View.GONE);
			flag2Image.setVisibility(View.GONE);
		} else {
			flag1Image.setVisibility(View.VISIBLE);
			flag2Image.setVisibility(View.VISIBLE);
		}

		// The dialog is shown only after every view is filled and every listener is set.
		dialog.show();
	}

	/**
	 * Snaps the strip to cell boundaries. With itemWidth 100 and scrollX 250, RIGHT gives
	 * remainder 100 - 50 = 50 and scrolls to 300, while LEFT keeps 50 and scrolls to 200. At an
	 * exact boundary such as 300, RIGHT gets remainder 100 and moves to 400, LEFT moves a full
	 * cell to 200, and LEFT at 0 does nothing. HorizontalScrollView clamps scrollTo at the far
	 * end. The first cell's width is the divisor, so cells must already be laid out with a nonzero
	 * width.
	 */
	private void scrollPrizes(HorizontalScrollView prizeScrollView, ScrollDirection direction) {
		if (prizeList.getChildCount() > 0) {
			int multiplier = -1;
			if (direction.equals(ScrollDirection.RIGHT))
				multiplier = 1;

			int itemWidth = prizeList.getChildAt(0).getWidth();
			int scrollX = prizeScrollView.getScrollX();
			int scrollY = prizeScrollView.getScrollY();
			int remainder = scrollX % itemWidth;

			if (direction.equals(ScrollDirection.RIGHT))
				remainder = itemWidth - remainder;

			if (remainder != 0) {
				prizeScrollView.scrollTo(scrollX + remainder * multiplier, scrollY);
			} else {
				if (remainder == 0 && scrollX != 0)
					prizeScrollView.scrollTo(scrollX + itemWidth * multiplier, scrollY);
			}

			// Colorfilter used for buttons
			ColorMatrix cm = new ColorMatrix();
			// The checks below read the scroll position back after scrollTo, so the arrows reflect
			// the clamped position rather than the requested one.
			cm.setSaturation(0);
			final ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);

			// Update arrow buttons after scrolling
			if (prizeScrollView.getScrollX() == 0) { // show arrow_right
				arrowLeft.setColorFilter(cf);
				arrowRight.setColorFilter(null);
			} else if (prizeScrollView.getScrollX() + prizeScrollView.getWidth() >=  (itemWidth * prizeList.getChildCount())) { // show arrow_left
				arrowLeft.setColorFilter(null);
				arrowRight.setColorFilter(cf);
			} else { // show both
				arrowLeft.setColorFilter(null);
				arrowRight.setColorFilter(null);
			}
		}
	}

	/**
	 * Inflates one prize cell and works out, from the item's id and type, which id to look up and
	 * what kind of prize it is. It then sets the image, name and count text, plus an info click
	 * action.
	 */
	private View createPrizeCell(final RewardItem prize)
	{
		RelativeLayout prizeCell = null;
		LayoutInflater inflater = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		prizeCell = (RelativeLayout) inflater.inflate(R.layout.random_chests_prize_cell, null, false);

		ImageView infoImage = (ImageView) prizeCell.findViewById(R.id.info_image);
		ImageView bonusImage = (ImageView) prizeCell.findViewById(R.id.bonus_image);
		TextView bonusName = (TextView) prizeCell.findViewById(R.id.bonus_name);
		TextView bonusCount = (TextView) prizeCell.findViewById(R.id.bonus_count);

		Bitmap bonusBitmap = null;
		String bonusNameString = null;
		int count = prize.getCount();
		String dropId = prize.getId();
		String dropType = prize.getType();

		String proj_dropId = dropId;
		String proj_type = "";
		// When the item type is not none, exp or xp and does not contain money, id and type swap
		// roles: the type becomes the lookup id and the id becomes the kind, so id building with
		// type x looks up building x. Otherwise currency ids become kind stat, with exp renamed to
		// xp, and all other items become kind unknown with the type as lookup id.
		if(dropType != null && !dropType.equals("none") && !dropType.equals("exp") && !dropType.equals("xp") && !dropType.contains("money"))
		{
			proj_dropId = dropType;
			proj_type = dropId;
		}
		else if (isCurrency(proj_dropId))
		{
			if (proj_dropId.equals("exp")) proj_dropId = "xp";

			proj_type = "stat";
		}
		else
		{
			proj_dropId = dropType;
			proj_type = "unknown";
		}

		Log.e("",proj_dropId+" "+proj_type);

		// Any kind containing blueprint, which covers both blueprint and blueprint_part, is
		// resolved through the blueprint manager.
		if (proj_type.contains("blueprint"))
		{
			BlueprintManager bp_manager = ServiceLocator.getUserProfile().getBlueprintManager();
			// For parts, the prize count is passed as the part selector for both image and name,
			// and the count shown afterwards comes from getBlueprintCount instead.
			if (proj_type.equals("blueprint_part"))
			{
				bonusBitmap = bp_manager.getBitmap(proj_dropId, String.valueOf(prize.getCount()), false, false);
				bonusNameString = bp_manager.getPartName(proj_dropId, prize.getCount());
			}
			else
			{
				bonusBitmap = bp_manager.getBitmap(proj_dropId, null, false, false);
				bonusNameString = bp_manager.getName(proj_dropId);
			}
			count = prize.getBlueprintCount();
		}
		else if (proj_type.equals("building")) {
			// A NullPointerException during the building lookup is printed and leaves image and
			// name null, so the cell still appears.
			try {
				bonusBitmap = BitmapFactory.decodeStream(ResourceHelper.openBuildingImage(proj_dropId));
				bonusNameString = IslandGameController.getLocalizedName(proj_dropId);
			} catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		}
		else if (proj_type.equals("stat")) {
			// Stat images follow a fixed naming pattern; for example, xp loads big_xp.png.
			String fileName = "big_" + proj_dropId + ".png";
			bonusBitmap = ServiceLocator.getAssetLoader().getBitmap(fileName);
			bonusNameString = IslandGameController.getLocalizedName(proj_dropId);
		}
		else if (!proj_type.equals("unknown")) {
			ResourceManager resource_manager = ServiceLocator.getUserProfile().getResourceManager();
			String iconsUrlPath = "icons/" + resource_manager.getIcon(proj_dropId);
			bonusBitmap = ServiceLocator.getAssetLoader().getBitmap(iconsUrlPath);
			bonusNameString = resource_manager.getName(proj_dropId);
		}

		// A null bitmap leaves whatever image the cell layout defines.
		if (bonusBitmap != null)
			bonusImage.setImageBitmap(bonusBitmap);
		
		bonusName.setText(bonusNameString);
		// Stats show the bare number, and other prizes append the localized soc_pcsText string
		// after the count.
		if (proj_type.equals("stat")) {
			bonusCount.setText(String.valueOf(count));
		} else {
			bonusCount.setText(String.format("%d %s", count, IslandGameController.getString(R.string.soc_pcsText)));
		}

		// The blueprint part window receives this raw count, not the blueprint count shown in the
		// cell.
		final int amount = prize.getCount();
		View.OnClickListener clickListener = null;
		final String prizeIdString = proj_type;
		final String prizeDropId = proj_dropId;
		if (prizeIdString != null) {
			if (prizeIdString.contains("blueprint")) {
				clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						SoundManager.playEffect(R.raw.mouse_click);
						if (prizeIdString.equals("blueprint"))
							BlueprintWindow.show(prizeDropId, 1);
						else if (prizeIdString.equals("blueprint_part"))
							BlueprintWindow.show(prizeDropId, amount, 1);
					}
				};
			} else if (prizeIdString.equals("stat")) {
				// Stats get no info action, so their info icon is hidden and no listener is set.
				infoImage.setVisibility(View.INVISIBLE);
			} else if (prizeIdString.equals("building")) {
				clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						SoundManager.playEffect(R.raw.mouse_click);
						BuildingInfoWindow.show(prizeDropId, true, true);
					}
				};
			} else if (prizeIdString.equals("cert")) {
				clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						SoundManager.playEffect(R.raw.mouse_click);
						// Building certificates carry a build_ prefix, which is stripped by its
						// six characters, so build_farm opens the building window for farm.
						if (prizeDropId.startsWith("build_"))
							BuildingInfoWindow.show(prizeDropId.substring(6), true, true);
						else
							WindowUtils.showInfo(prizeDropId);
					}
				};
			} else {
				// Every remaining kind, including unknown, opens the generic info view for the
				// lookup id.
				clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						SoundManager.playEffect(R.raw.mouse_click);
						WindowUtils.showInfo(prizeDropId);
					}
				};
			}
		}

		// The same action is set on both the info icon and the prize image, so tapping either one
		// opens it.
		if (clickListener != null) {
			infoImage.setOnClickListener(clickListener);
			// Click listener for button image
			bonusImage.setOnClickListener(clickListener);
		}

		return prizeCell;
	}
	private enum ScrollDirection {
		LEFT,
		RIGHT
	}

	/**
	 * Set in the constructor and read by scrollPrizes and the touch listener to update the greyed
	 * state.
	 */
	private ImageView arrowLeft;
	private ImageView arrowRight;

	/**
	 * Plays the click sound here; dismiss then triggers the dismiss listener, which clears
	 * sShowing and runs the callback.
	 */
	public void close()
	{
		SoundManager.playEffect(R.raw.mouse_click);
		dialog.dismiss();
	}

	/**
	 * Exact, case-sensitive matches on four ids only; any other id, such as money3, is not a
	 * currency here.
	 */
	private boolean isCurrency(String str) {
		return (str.equals("exp") || str.equals("xp") || str.equals("money1") || str.equals("money2"));
	}
	/**
	 * Called from the dismiss listener after sShowing is cleared, once per dismissal.
	 */
	public interface DismissCallback {
		void onClosed();
	}
}
