/*
 * Shows a modal dialog for a bonus chest: a title, a description, an icon, and a horizontally
 * scrolling row with one cell per possible reward, plus close and OK buttons. The static show
 * methods set a shared flag and post construction to the OpenGL view, so a second request is
 * ignored until the first window is dismissed or fails to initialise. The constructor stores its
 * arguments in the static mParams before calling createDialog, and createLandScapeDialog reads
 * them back from there. getView turns each reward id into a cell with an icon and an info action.
 * The arrow handlers move the row by one cell and grey out the arrow at whichever end is reached.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.blueprints.BlueprintPart;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Map;

import org.cocos2d.nodes.CCDirector;

public class BonusChestInfoWindow extends WindowDialog {
	/**
	 * Shared by all instances: each constructor call overwrites it before createDialog, so the
	 * dialog being built reads the most recently constructed arguments.
	 */
	private static Params mParams;
	/**
	 * True from a show call until dismissal or initialisation failure; while it is set, both show
	 * overloads return without doing anything.
	 */
	private static boolean showed;
	/**
	 * Row holding one cell per reward. The scroll logic takes its content width as the first
	 * child's width times the child count, which assumes every cell has the same width.
	 */
	private LinearLayout mResourceLayout = null;
	private ImageView mArrowLeft,mArrowRight;

	public BonusChestInfoWindow(String titleText, String description, String icon, ArrayList listToShow, final onClickListener listener, final String buttonText) {
		mParams = new Params(titleText, description, icon, listToShow, listener, buttonText);
		createDialog();
	}

	/**
	 * The flag is set before the Runnable is posted, so a second call made before the first window
	 * is built is also dropped.
	 */
	public static void show(final String titleText, final String description, final String icon, final ArrayList listToShow, final onClickListener listener, final String buttonText) {
		if(showed){
			return;
		}
		showed = true;
		// View.post runs the construction on the UI thread that owns the view.
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			public void run() {
				new BonusChestInfoWindow(titleText, description, icon, listToShow, listener, buttonText);
			}
		});
	}

	/**
	 * Same as the overload above, but with no listener and the layout's own OK label.
	 */
	public static void show(final String titleText, final String description, final String icon, final ArrayList listToShow) {
		if(showed){
			return;
		}
		showed = true;
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			public void run() {
				new BonusChestInfoWindow(titleText, description, icon, listToShow, null, null);
			}
		});
	}

	@Override
	public void initDialogFail() {
		super.initDialogFail();
		showed = false;
	}

	@Override
	public void createLandScapeDialog() {
		final String titleText = mParams.titleText;
		final String description = mParams.description;
		String icon = mParams.icon;
		final ArrayList<String> listToShow = mParams.listToShow;
		final onClickListener listener = mParams.listener;
		String buttonText = mParams.buttonText;

		CCDirector.sharedDirector().getActivity();

		dialog().setContentView(R.layout.bonus_boss_chest_view);

		// Runs for the close button, the OK button and any other dismissal. It notifies the
		// listener, then clears the flag and discards the window.
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(listener != null)
					listener.onDismiss();
				showed = false;
				discard();
			}
		});
		dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				appear();
			}
		});

		Button close = (Button) dialog().findViewById(R.id.button_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				dialog().dismiss();
			}
		});

		TextView title = (TextView)dialog().findViewById(R.id.titleText);
		// A null or empty title keeps the text from the layout.
		if(titleText != null && !titleText.equals("")) {
			title.setText(titleText);
		}
		TextView title2 = (TextView)dialog().findViewById(R.id.prize_list_title);
		try {
			String fromStrRes = title2.getText().toString();
			// Appends a colon to the prize list title only when the text has none yet, so it never
			// doubles.
			if(!fromStrRes.contains(":")) {
				title2.setText(fromStrRes + ":");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		TextView desc = (TextView)dialog().findViewById(R.id.descriptionText);
		if(description != null && !description.equals("")) {
			// Only descriptions containing a bold tag are rendered as HTML. Newlines become <br/>
			// because HTML rendering would otherwise collapse them.
			if(description.contains("<b>")){
				desc.setText(Html.fromHtml( description.replaceAll("\n","<br/>")));
			}else{
				desc.setText(description);
			}
		}


		ImageView img = (ImageView)dialog().findViewById(R.id.avatar_icon);
		Bitmap bitmap = ServiceLocator.getContentService().getImage(icon);
		img.setImageBitmap(bitmap);

		RelativeLayout arrowLayout = (RelativeLayout) dialog().findViewById(R.id.scrollArrowLayout);
		// Arrows are shown only from six entries up. A null list is treated as empty and hides
		// them too.
		if(listToShow == null || listToShow.size()<6){
			arrowLayout.setVisibility(View.INVISIBLE);
		}else{
			arrowLayout.setVisibility(View.VISIBLE);
		}

		Button ok = (Button) dialog().findViewById(R.id.btn_ok);

		// The listener's onClick is reached only through this button. The close button only
		// dismisses.
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				dialog().dismiss();
				if(listener != null)
					listener.onClick();
			}
		});

		// With a null buttonText the layout's label stays.
		if(buttonText != null)
			ok.setText(buttonText);
		
		mResourceLayout = (LinearLayout) dialog().findViewById(R.id.resourcesLayout);
		View antherView;
		// A null list leaves the row empty. Otherwise cells are added in list order.
		if(listToShow !=null) {
			for (String s : listToShow) {
				antherView = getView(s);
				mResourceLayout.addView(antherView);
			}
		}
		final HorizontalScrollView scroll = (HorizontalScrollView) dialog().findViewById(R.id.horizontalScrollView);

		mArrowLeft = (ImageView)dialog().findViewById(R.id.arrowLeft);
		mArrowRight = (ImageView)dialog().findViewById(R.id.arrowRight);

		mArrowLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				actionArrowLeft(scroll);
			}
		});

		mArrowRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				actionArrowRight(scroll);
			}
		});

		// A saturation of 0 makes the arrows grey. The left arrow starts grey because the row
		// opens scrolled to 0.
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

		mArrowLeft.setColorFilter(filter);
		// Re-tints the arrows on every touch event, using the scroll position at that moment.
		// Example: cells 100 wide, 8 cells and a view 500 wide reach the right end once scrollX is
		// at least 300. Returning false lets the scroll view still handle the gesture.
		scroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if(mResourceLayout.getChildCount()>0) {
					if (scroll.getScrollX() == 0) {
						mArrowLeft.setColorFilter(filter);
						mArrowRight.setColorFilter(null);
					} else if (scroll.getScrollX() + scroll.getWidth() >= mResourceLayout.getChildAt(0).getWidth() * mResourceLayout.getChildCount()) {
						mArrowLeft.setColorFilter(null);
						mArrowRight.setColorFilter(filter);
					} else {
						mArrowLeft.setColorFilter(null);
						mArrowRight.setColorFilter(null);
					}
				}
				return false;
			}
		});

		dialog().show();
	}

	/**
	 * Builds one reward cell. When the resource manager gives no type or "none", the type is
	 * inferred from the id. The four stat ids become "stat", and "exp" is renamed to "xp". An id
	 * whose text after the last underscore parses as an integer, such as "tower_3", becomes
	 * "blueprint_part". Anything else, such as "abc_def", becomes "blueprint".
	 */
	private View getView(String name) {
		LayoutInflater inflater =(LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout giftCell = (RelativeLayout)inflater.inflate(R.layout.random_chests_pack_cell, null, false);
		ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
		final ImageView resourceIcon = (ImageView)giftCell.findViewById(R.id.imageView3);
		String resource = name;
		String resType = resourceManager.resourceType(resource);
		if(resType == null || resType.equals("none")) {
			if (isStat(resource)) {
				if(resource.equals("exp")){
					resource = "xp";
				}
				resType = "stat";
			} else if (name.contains("_")) {
				int lastInx = name.lastIndexOf("_") + 1;
				try {
					Integer.parseInt(name.substring(lastInx));
					resType = "blueprint_part";
				} catch (Exception e) {
					e.printStackTrace();
					resType = "blueprint";
				}
			} else {
				resType = "blueprint";
			}
		}

		Bitmap icon = null;
		int blueprintPartNumber = -1;
		// For a part, the cell keeps the parent blueprint name and the part number; both are used
		// for the icon and for the info click.
		if (resType.contains("blueprint")) {
			BlueprintsManager blueprintsManager = ServiceLocator.getProfileState().getBlueprintManager();
			if(resType.equals("blueprint_part")){
				BlueprintPart part = blueprintsManager.getBlueprintPart(resource);
				blueprintPartNumber = part.getNumber();
				resource = part.getBlueprintName();
				icon = blueprintsManager.createBlueprintShopBitmap(resource,String.valueOf(blueprintPartNumber),false,false);
			} else {
				icon = blueprintsManager.createBlueprintShopBitmap(resource, null,false,false);
			}
		} else {
			String iconName = null;
			if (resType.equals("building")) {
				// If the building icon lookup throws a NullPointerException, the cell is left
				// without an icon.
				try {
					icon = BitmapFactory.decodeStream(BitmapHelpers.getBuildingIcon(resource));
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			} else {
				if (resType.equals("stat")) {
					// Stat icons use names such as big_xp.png. Other resource types go through the
					// resource manager's discount icon name under icons/.
					iconName = "big_" + resource + ".png";
				} else if (!resType.equals("blueprint")) {
					iconName = "icons/" + resourceManager.resourceIconDiscount(resource);
				}
				icon = ServiceLocator.getContentService().getImage(iconName);
			}
		}
		// When no bitmap was found, the layout's default image stays.
		if (icon != null) {
			resourceIcon.setImageBitmap(icon);
		}
		ImageView infoIcon = (ImageView) giftCell.findViewById(R.id.imageView2);
		View.OnClickListener onCl = null;


		// The same listener is attached to both the info icon and the reward icon. Stats get none,
		// and their info icon is hidden.
		if (resType != null) {
			if(resType.contains("blueprint")) {
				infoIcon.setVisibility(View.VISIBLE);
				final String tp = resType;
				final String resId = resource;
				final int blueprintPartNumber1 = blueprintPartNumber;
				onCl = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoundSystem.playSound(R.raw.mouse_click);
						// The part number is the one captured when the cell was built.
						if(tp.equals("blueprint")){
							BlueprintWindow.showWholeBlueprint(resId, 1);
						} else if(tp.equals("blueprint_part")){
							BlueprintWindow.showBlueprintPart(resId, blueprintPartNumber1, 1);
						}
					}
				};

			} else if (resType.equals("stat")) {
				infoIcon.setVisibility(View.INVISIBLE);
			} else if (resType.equals("building")) {
				infoIcon.setVisibility(View.VISIBLE);
				final String resId = resource;
				onCl = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoundSystem.playSound(R.raw.mouse_click);
						InfoWindow.show(resId, true, true);
					}
				};
			} else if (resType.equals("cert")) {
				infoIcon.setVisibility(View.VISIBLE);
				final String resId = resource;
				onCl = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoundSystem.playSound(R.raw.mouse_click);
						// Certificate ids with the build_ prefix open the building's info window,
						// with the six-character prefix removed; for example "build_farm" gives
						// "farm". All other certificate ids open the generic resource info.
						if (resId.startsWith("build_")) {
							String bid = resId.substring(6);
							InfoWindow.show(bid, true, true);
						} else {
							WindowUtils.showResourceInfo(resId);
						}
					}
				};
			} else if (resType.equals("bonus_chest")) {
				infoIcon.setVisibility(View.VISIBLE);
				final String resId = resource;
				onCl = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoundSystem.playSound(R.raw.mouse_click);
						// Opens a nested chest window. Its title and description come from the
						// keys id_title and id_desc, and its reward list comes from the chest's
						// possible_award entry. It is constructed directly, so the showed flag is
						// not checked, and it overwrites the static mParams.
						String title = Game.getStringById(resId + "_title");
						String desc = Game.getStringById(resId + "_desc");
						ResourceManager manager = ServiceLocator.getProfileState().getResourceManager();
						String iconID = "icons/" + manager.resourceIconDiscount(resId);
						Map<String, Object>ri = manager.getResourceInfo(resId);
						ArrayList<String> listToShow = (ArrayList<String>)ri.get("possible_award");
						new BonusChestInfoWindow(title, desc, iconID, listToShow, null, null);
					}
				};
			} else {
				infoIcon.setVisibility(View.VISIBLE);
				final String resId = resource;
				onCl = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoundSystem.playSound(R.raw.mouse_click);
						WindowUtils.showResourceInfo(resId);
					}
				};
			}
		}
		if (onCl != null) {
			infoIcon.setOnClickListener(onCl);
			resourceIcon.setOnClickListener(onCl);
		}
		return giftCell;
	}

	/**
	 * Only exp, xp, money1 and money2 count as stats.
	 */
	private boolean isStat(String id) {
		if(id.equals("exp")||id.equals("xp") || id.equals("money1") || id.equals("money2")){
			return true;
		}
		return false;
	}

	/**
	 * Moves the row left to the previous cell boundary. Example with 100-wide cells: from scrollX
	 * 250 the remainder is 50, so the row goes to 200. From 200 it goes to 100, and at 0 it does
	 * not move. The arrow tint is then recomputed from the new position.
	 */
	private void actionArrowLeft(HorizontalScrollView scroll) {
		int scrollX = scroll.getScrollX();
		if(mResourceLayout.getChildCount()>0) {
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

			int sizeCell = mResourceLayout.getChildAt(0).getWidth();
			int toCell = scrollX % sizeCell;
			if (toCell != 0) {
				scroll.scrollTo(scrollX - toCell, scroll.getScrollY());
			} else if (toCell == 0 && scrollX != 0) {
				scroll.scrollTo(scrollX - sizeCell, scroll.getScrollY());
			}
			if (scroll.getScrollX() == 0) {
				mArrowLeft.setColorFilter(filter);
				mArrowRight.setColorFilter(null);
			} else if (scroll.getScrollX() + scroll.getWidth() >= sizeCell * mResourceLayout.getChildCount()) {
				mArrowRight.setColorFilter(filter);
				mArrowLeft.setColorFilter(null);
			} else {
				mArrowLeft.setColorFilter(null);
				mArrowRight.setColorFilter(null);
			}
		}
	}

	/**
	 * Moves the row right to the next cell boundary. Here toCell ranges from 1 to sizeCell, so the
	 * first branch always runs. Example: from 250 it goes to 300, and from 200 it goes to 300.
	 * HorizontalScrollView clamps scrollTo at the end, and the tint check reads the clamped
	 * position.
	 */
	private void actionArrowRight(HorizontalScrollView scroll) {
		int scrollX = scroll.getScrollX();
		if(mResourceLayout.getChildCount()>0) {

			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

			int sizeCell = mResourceLayout.getChildAt(0).getWidth();
			int toCell = sizeCell - (scrollX % sizeCell);
			if (toCell != 0) {
				scroll.scrollTo(scrollX + toCell, scroll.getScrollY());
			} else if (toCell == 0 && scrollX != 0) {
				scroll.scrollTo(scrollX + sizeCell, scroll.getScrollY());
			}
			if (scroll.getScrollX() == 0) {
				mArrowLeft.setColorFilter(filter);
				mArrowRight.setColorFilter(null);
			} else if (scroll.getScrollX() + scroll.getWidth() >= sizeCell * mResourceLayout.getChildCount()) {
				mArrowRight.setColorFilter(filter);
				mArrowLeft.setColorFilter(null);
			} else {
				mArrowLeft.setColorFilter(null);
				mArrowRight.setColorFilter(null);
			}
		}
	}

	/**
	 * onClick is called only for the OK button. onDismiss is called for every dismissal.
	 */
	public interface onClickListener {
		void onClick();
		void onDismiss();
	}

	/**
	 * Holds the constructor arguments until createLandScapeDialog reads them.
	 */
	private class Params {
		public String titleText;
		public String description;
		public String icon;
		public ArrayList<String> listToShow;
		public onClickListener listener;
		public String buttonText;
		public Params(String titleText, String description, String icon, ArrayList<String> listToShow, onClickListener listener, String buttonText) {
			this.titleText = titleText;
			this.description = description;
			this.icon = icon;
			this.listToShow = listToShow;
			this.listener = listener;
			this.buttonText = buttonText;
		}
	}
}
