/*
 * Shows a dialog where the player picks a clan avatar from a horizontally scrolling strip, and
 * hands the chosen name back through a callback. The static show entry sets a busy flag so only
 * one dialog opens at a time, then builds the dialog inside a posted Runnable. Any dismissal runs
 * unlock, which clears the flag. The constructor wires the close and OK buttons and calls
 * populateAvatars, which inflates one item per name in the clan_avatars_list setting and puts a
 * check mark on the current avatar. Arrow taps and item taps scroll the strip one avatar width at
 * a time and grey out whichever arrow sits at an end.
 */
package com.garsanex.android.island.clan;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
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

import com.garsanex.android.island.R;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

public class AvatarChooserDialog {

	/**
	 * Index of the item whose check mark is visible. It is static, so all instances share it, and
	 * it changes only when an item matches the current avatar or is tapped.
	 */
	private static int selectedIndex;

	private Dialog dialog;

	/**
	 * Avatar name that the OK button reports. It starts as the passed-in avatar and becomes the
	 * tapped item's tag on each tap.
	 */
	private String selectedAvatar;

	/**
	 * Set by show and cleared by unlock; while it is true, further show calls do nothing.
	 */
	private static boolean busy;

	private enum AvatarScrollDirection {
		LEFT,
		RIGHT
	}

	public static void show(final String avatar, final ClanInfoView.IconCallback callback)  {

		if (!busy) {
			busy = true;

			org.cocos2d.c.d.b().a(false);
			org.cocos2d.h.c.h().r();

			org.cocos2d.h.c.h().f().post(new Runnable() {
			@Override
			public void run() {

				// The constructor shows the dialog itself, so the local reference is not used
				// again.
				AvatarChooserDialog dlg = new AvatarChooserDialog(avatar, callback);
			}
			});
		}
	}

	private static void unlock() {

		org.cocos2d.c.d.b().a(true);
		// The call inside this block runs only when busy was set, so a repeated unlock skips it.
		if (busy) {
			busy = false;
			org.cocos2d.h.c.h().s();
		}
	}

	public AvatarChooserDialog(final String avatar, final ClanInfoView.IconCallback callback) {

		dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.clan_choose_avatar_view);

		selectedAvatar = avatar;

		// Every way the dialog closes, including both buttons, passes through here, so the busy
		// flag is always cleared.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				unlock();
			}
		});

		Button btnClose = (Button)dialog.findViewById(R.id.but_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button buttonOK = (Button)dialog.findViewById(R.id.button);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// If no item was tapped, this is still the avatar that was passed in.
				callback.onIconSelected(selectedAvatar);
				dialog.dismiss();
			}
		});

		// populateAvatars looks up views in the dialog, so setContentView above must run first.
		populateAvatars(selectedAvatar);

		dialog.show();
	}

	/**
	 * Moves the strip by at most one avatar width in the given direction, snapping to item
	 * boundaries, then greys out the arrow at whichever end is reached. Every item is assumed to
	 * be as wide as the first one.
	 */
	private void updateArrows(HorizontalScrollView scrollView, LinearLayout avatarLayout, ImageView arrowLeft, ImageView arrowRight, AvatarScrollDirection direction) {

		if (avatarLayout.getChildCount() > 0) {

			int mult = (direction.equals(AvatarScrollDirection.LEFT) ? -1 : 1);
			int avatarWidth = avatarLayout.getChildAt(0).getWidth();
			int scrollX = scrollView.getScrollX();
			int scrollY = scrollView.getScrollY();
			// With items 100 px wide and scrollX 250, the offset is 50. LEFT scrolls to 200; RIGHT
			// turns the offset into 50 and scrolls to 300.
			int scrollOffset = scrollX % avatarWidth;

			if (direction.equals(AvatarScrollDirection.RIGHT)) {
				scrollOffset = avatarWidth - scrollOffset;
			}

			if (scrollOffset != 0) {
				scrollView.scrollTo(scrollX + scrollOffset * mult, scrollY);
			} else if (scrollOffset == 0 && scrollX != 0) {
				scrollView.scrollTo(scrollX + avatarWidth * mult, scrollY);
			}

			// A zero-saturation matrix draws the arrow in greyscale to show that end has been
			// reached.
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);

			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

			// scrollX is read again after the scroll, so the arrow tint reflects the new position.
			if (scrollView.getScrollX() == 0) {
				arrowLeft.setColorFilter(filter);
				arrowRight.setColorFilter(null);
			} else if (scrollView.getScrollX() + scrollView.getWidth() >= avatarWidth * avatarLayout.getChildCount()) {
				arrowLeft.setColorFilter(null);
				arrowRight.setColorFilter(filter);
			} else {
				arrowLeft.setColorFilter(null);
				arrowRight.setColorFilter(null);
			}
		}
	}

	private void populateAvatars(String currentAvatar) {

		final LinearLayout avatarLayout = (LinearLayout)dialog.findViewById(R.id.avatarLinearLayout);
		final HorizontalScrollView scrollView = (HorizontalScrollView)dialog.findViewById(R.id.avatarHorizontalScrollView);

		final ImageView arrowLeft = (ImageView)dialog.findViewById(R.id.arrowLeft);
		final ImageView arrowRight = (ImageView)dialog.findViewById(R.id.arrowRight);

		arrowLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateArrows(scrollView, avatarLayout, arrowLeft, arrowRight, AvatarScrollDirection.LEFT);
			}
		});
		arrowRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateArrows(scrollView, avatarLayout, arrowLeft, arrowRight, AvatarScrollDirection.RIGHT);
			}
		});

		final ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);

		final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

		avatarLayout.removeAllViews();

		// Each entry serves both as the bitmap name under clans/ and as the tag reported back as
		// the selected avatar.
		ArrayList<String> avatars = (ArrayList<String>)ServiceLocator.getSettingsReader().getSetting("clan_avatars_list");

		for(int i = 0; i < avatars.size(); i++) {

			LayoutInflater inflater = (LayoutInflater)org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout mainView = (RelativeLayout)inflater.inflate(R.layout.clan_avatar_item, null, false);

			Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("clans/" + avatars.get(i));

			final ImageView checkImage = (ImageView)mainView.findViewById(R.id.check);
			final ImageView image = (ImageView)mainView.findViewById(R.id.avatar);
			image.setImageBitmap(bitmap);

			// Only an exact name match gets the check mark; if nothing matches, selectedIndex
			// keeps its earlier static value.
			if (currentAvatar.equals(avatars.get(i))) {
				checkImage.setVisibility(View.VISIBLE);
				selectedIndex = i;
			}

			// The tag carries the name so the click handler can read it back from the view.
			mainView.setTag(avatars.get(i));

			final int position = i;

			mainView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Hides the check on the previously selected item before showing this one's,
					// so only one check is visible.
					final RelativeLayout parentView = (RelativeLayout)avatarLayout.getChildAt(selectedIndex);

					ImageView check = (ImageView)parentView.findViewById(R.id.check);
					check.setVisibility(View.INVISIBLE);

					int avatarWidth = avatarLayout.getChildAt(0).getWidth();
					int scrollPos = scrollView.getScrollX() + scrollView.getWidth();

					// If the item's right edge lies past the visible area, the strip scrolls
					// right; if its left edge lies before scrollX, it scrolls left. For example,
					// with width 100, scrollX 0 and view width 400, tapping item 4 gives 500 >
					// 400, so the strip moves right.
					if ((position + 1) * avatarWidth > scrollPos) {
						WindowUtils.updateScrollArrowsRight(scrollView, avatarLayout, arrowLeft, arrowRight);
					} else if (avatarWidth * position < scrollView.getScrollX()) {
						WindowUtils.updateScrollArrowsLeft(scrollView, avatarLayout, arrowLeft, arrowRight);
					}

					checkImage.setVisibility(View.VISIBLE);

					selectedAvatar = String.valueOf(v.getTag());
					selectedIndex = position;
				}
			});

			avatarLayout.addView(mainView);
		}

		// The strip starts at scrollX 0, so the left arrow starts greyed.
		arrowLeft.setColorFilter(filter);

		// More than four items need scrolling, so the strip is pinned to the top left and each
		// touch refreshes the arrow tint.
		if (avatarLayout.getChildCount() > 4) {

			FrameLayout.LayoutParams rootViewParams = (FrameLayout.LayoutParams)avatarLayout.getLayoutParams();
			rootViewParams.gravity = Gravity.LEFT | Gravity.TOP;
			avatarLayout.setLayoutParams(rootViewParams);

			scrollView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (scrollView.getScrollX() == 0) {
						arrowLeft.setColorFilter(filter);
						arrowRight.setColorFilter(null);
					} else if (scrollView.getScrollX() + scrollView.getWidth() >= avatarLayout.getChildAt(0).getWidth() * avatarLayout.getChildCount()) {
						arrowLeft.setColorFilter(null);
						arrowRight.setColorFilter(filter);
					} else {
						arrowLeft.setColorFilter(null);
						arrowRight.setColorFilter(null);
					}

					// Returning false lets the scroll view still handle the touch and scroll.
					return false;
				}
			});
		} else if (avatarLayout.getChildCount() > 0 && avatarLayout.getChildCount() <= 4) {

			FrameLayout.LayoutParams rootViewParams = (FrameLayout.LayoutParams)avatarLayout.getLayoutParams();
			rootViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			
			arrowLeft.setVisibility(View.GONE);
			arrowRight.setVisibility(View.GONE);
		} else {
			
			// With no avatars at all, the whole layout is hidden.
			dialog.findViewById(R.id.awardMainLayout).setVisibility(View.GONE);
		}
	}
}
