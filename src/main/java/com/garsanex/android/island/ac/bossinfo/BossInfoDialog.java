/*
 * Builds and shows a boss-info dialog with a title, description, boss picture and a horizontally
 * scrolling row of reward cells, one cell per item key. The static show entry point uses the
 * shared opening flag to block a second dialog, and the dismiss listener clears it. Construction
 * happens inside a Runnable posted through c.h().f(). The constructor wires the buttons, fills the
 * row through createItemCell, and hooks the arrow images to scrollLeft and scrollRight, which page
 * the row one cell width at a time. At either end an arrow is grayed by a zero-saturation color
 * filter, recomputed after each arrow tap and on each touch of the scroll view.
 */
package com.garsanex.android.island.ac.bossinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.blueprint.BlueprintEntry;
import com.garsanex.android.island.dialogs.BlueprintWindow;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;
import org.cocos2d.h.c;

import java.util.ArrayList;

public class BossInfoDialog {
	private Dialog dialog;
	/**
	 * Shared by every instance. It is set by show before the Runnable is posted and cleared only
	 * on dismiss, so any show call in between is dropped.
	 */
	private static boolean opening = false;

	private ImageView arrowLeft;
    private ImageView arrowRight;
    /**
     * Holds the same view as the row filled in the constructor (same id). The touch listener and
     * both scroll helpers use it to count cells and read the first cell's width.
     */
    LinearLayout itemsLayout = null;

    public interface BossInfoListener {
        public void onConfirm();
    }

    /**
     * Always passes a null listener and null button title, so the OK button keeps its layout text
     * and only dismisses.
     */
    public static void show(final String title, final String description,
                            final String image, final ArrayList<String> items) {
        if (opening)
            return;
        // Set before posting rather than inside the Runnable, so a second call made before the
        // posted code runs is already refused.
        opening = true;
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new BossInfoDialog(title, description, image, items, null, null);
            }
        });
    }

    /**
     * Can also be called directly without touching the opening flag. Its dismiss listener still
     * clears the flag, because clearOpening is wired on every instance.
     */
    public BossInfoDialog(final String title, final String description,
                            final String image, ArrayList<String> bossItems, final BossInfoListener listener, final String buttonTitle) {
        Activity activity = c.h().b();
        dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.chest_pursuit_boss_info_view);

        dialog.setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                clearOpening();
            }
        });
        
		Button closeBtn = (Button)dialog.findViewById(R.id.button_close);
		closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView titleT = (TextView)dialog.findViewById(R.id.title);
        // A null or empty title or description leaves whatever text the layout already holds.
        if (title != null && !title.equals("")) {
            titleT.setText(title);
        }

        TextView desc = (TextView)dialog.findViewById(R.id.boss_description);
        if (description != null && !description.equals("")) {
            desc.setText(description);
        }

        ImageView icon = (ImageView) dialog.findViewById(R.id.boss_icon);
        String iconName = image;
        // A null or empty image name falls back to a fixed asset. If the asset loader returns
        // null, the image view keeps its layout default.
        if (iconName == null || iconName.equals("")) {
            iconName = "tourist_zombie_boss.png";
        }
        Bitmap iconBmp = ServiceLocator.getAssetLoader().getBitmap(iconName);
        if (iconBmp != null) {
            icon.setImageBitmap(iconBmp);
        }

        Button okBtn = (Button)dialog.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the listener runs, so onConfirm is called with
                // the dialog already closing.
                dialog.dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        if (buttonTitle != null) {
            okBtn.setText(buttonTitle);
        }

        LinearLayout linearLayout = (LinearLayout)dialog.findViewById(R.id.linearLayout1);
        if (bossItems != null) {
            // Each key becomes one cell, in list order. A null list leaves the row empty, and the
            // arrow logic then does nothing because the child count is zero.
            for (String rewardItem : bossItems) {
                View cell = createItemCell(rewardItem);
                linearLayout.addView(cell);
            }
        }


		itemsLayout = (LinearLayout)dialog.findViewById(R.id.linearLayout1);
		final HorizontalScrollView scrollView = (HorizontalScrollView)dialog.findViewById(R.id.horizontalScrollView1);
		arrowLeft = (ImageView)dialog.findViewById(R.id.arrowLeft);
		arrowRight = (ImageView)dialog.findViewById(R.id.arrowRight);
		
		arrowLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollLeft(scrollView);
			}
		});
		
		arrowRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollRight(scrollView);
			}
		});

        
      //set object state
        ColorMatrix matrixA = new ColorMatrix();
        // Saturation 0 turns the filter grayscale. The left arrow starts gray because a fresh
        // scroll view sits at scrollX 0.
        matrixA.setSaturation(0);
        final ColorMatrixColorFilter grayF = new ColorMatrixColorFilter(matrixA);
        arrowLeft.setColorFilter(grayF); // first scroll view
        
        scrollView.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                // The right end is estimated as the first cell's width times the cell count, so
                // every cell is assumed to be as wide as the first. With 100-pixel cells, 5 cells
                // and a 300-pixel view, scrollX 200 gives 500 ≥ 500, which grays the right arrow.
                if (itemsLayout.getChildCount() > 0) {
                    if(scrollView.getScrollX() == 0){
                        arrowLeft.setColorFilter(grayF);
                        arrowRight.setColorFilter(null);
                    } else if ((scrollView.getScrollX() + scrollView.getWidth()) >= (itemsLayout.getChildAt(0).getWidth() * itemsLayout.getChildCount())) {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(grayF);
                    } else {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(null);
                    }
					
				} 		
				// Returning false leaves the touch unconsumed, so the scroll view still scrolls
				// normally.
				return false;
			}
		});

        dialog.show();

    }

    /**
     * Builds one reward cell and decides a type for the key. It uses the resource manager's type
     * when that is set and not "none". Otherwise it infers the type from the key, and the type
     * then picks both the icon source and what tapping the icon or arrow opens.
     */
    private View createItemCell(final String itemKey) {
        RelativeLayout itemCell;

        LayoutInflater inflater = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemCell = (RelativeLayout)inflater.inflate(R.layout.random_chests_pack_cell, null, false);

        ResourceManager rManager = ServiceLocator.getUserProfile().getResourceManager();
        Bitmap bitmap;
        ImageView icon;
        OnClickListener listener = null;

        icon = (ImageView) itemCell.findViewById(R.id.imageView3);
        String type = rManager.getType(itemKey);
        int blueprintNumber = -1;
        String realKey = itemKey;
        if (type == null || type.equals("none")) {
            // Worked cases. "money1" becomes "stat" with icon "big_money1.png". "exp" becomes
            // "stat" with its key rewritten to "xp", giving "big_xp.png". "house_3" ends in a
            // number and becomes "blueprint_part". "house_big" fails to parse, prints the stack
            // trace and becomes "blueprint". "house" has no underscore and becomes "blueprint".
            if (isCurrency(itemKey)) {
                type = "stat";
                if (realKey.equals("exp")) {
                    realKey = "xp";
                }
            } else {
                if (itemKey.contains("_")) {
                    int pos = itemKey.lastIndexOf("_");
                    String numStr = itemKey.substring(pos + 1);
                    try {
                        // The parsed value is discarded. Only the success or failure of the parse
                        // decides between a blueprint part and a whole blueprint.
                        Integer.parseInt(numStr);
                        type = "blueprint_part";
                    } catch (Exception e) {
                        e.printStackTrace();
                        type = "blueprint";
                    }
                } else {
                    type = "blueprint";
                }
            }
        }
        if (type.contains("blueprint")) {
            BlueprintManager bmanager = ServiceLocator.getUserProfile().getBlueprintManager();
            if (type.equals("blueprint_part")) {
                // For a part, the key is split into the blueprint name and part number. The name
                // replaces realKey, so the click handler and the icon use the name and not the
                // full key.
                BlueprintEntry be = bmanager.parseBlueprintItem(realKey);
                blueprintNumber = be.getNumber();
                realKey = be.getBlueprintName();
                bitmap = bmanager.createBlueprintIcon(realKey, String.valueOf(blueprintNumber), false, false);
            } else {
                bitmap = bmanager.createBlueprintIcon(realKey, null, false, false);
            }
        } else {
            String iconPath = null;
            if (type.equals("building")) {
                bitmap = null;
                try {
                    // A NullPointerException from opening or decoding the icon is caught and
                    // leaves bitmap null, so the cell keeps its layout image.
                    bitmap = BitmapFactory.decodeStream(ResourceHelper.openBuildingIcon(realKey));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                if (type.equals("stat")) {
                    iconPath = "big_" + realKey + ".png";
                }
                else if (!type.equals("blueprint")) {
                    // Any other type, such as "cert" or a resource type, gets its icon from the
                    // resource manager's discount icon path under "icons/".
                    iconPath = "icons/" + rManager.getDiscountIconPath(realKey);
                }
                bitmap = ServiceLocator.getAssetLoader().getBitmap(iconPath);
            }
        }

        if (bitmap != null) {
            icon.setImageBitmap(bitmap);
        }

        final ImageView arrow = (ImageView) itemCell.findViewById(R.id.imageView2);
        if (type != null) {
            if (type.contains("blueprint")) {
                arrow.setVisibility(View.VISIBLE);
                // The values are copied into finals so the anonymous listener can capture them.
                // tnum stays -1 for a whole blueprint and is used only for "blueprint_part".
                final String ttype = type;
                final String tkey = realKey;
                final int tnum = blueprintNumber;
                listener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            if (ttype.equals("blueprint")) {
                                BlueprintWindow.show(tkey, 1);
                            } else if (ttype.equals("blueprint_part")) {
                                BlueprintWindow.show(tkey, tnum, 1);
                            }
                    }
                };
            } else if (type.equals("stat")) {
                // Currency cells hide the arrow and get no listener, so tapping them does nothing.
                arrow.setVisibility(View.INVISIBLE);
            } else if (type.equals("building")) {
                arrow.setVisibility(View.VISIBLE);
                final String tkey = realKey;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BuildingInfoWindow.show(tkey, true, true);
                    }
                };
            } else if (type.equals("cert")) {
                arrow.setVisibility(View.VISIBLE);
                final String tkey = realKey;
                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // A "build_" prefix is stripped and the rest opens building info. For
                        // example, "build_farm" gives "farm". Any other cert key opens generic
                        // item info.
                        if (tkey.startsWith("build_")){
                            String buildQuestId = tkey.substring(6);
                            BuildingInfoWindow.show(buildQuestId, true, true);
                        }
                        else{
                            WindowUtils.showItemInfo(tkey);
                        }
                    }
                };
            } else {
                arrow.setVisibility(View.VISIBLE);
                final String tkey = realKey;
                listener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WindowUtils.showItemInfo(tkey);
                    }
                };
            }
        }

        // The same listener goes on both the arrow and the icon, so either one opens the detail
        // window.
        if (listener != null) {
            arrow.setOnClickListener(listener);
            icon.setOnClickListener(listener);
        }
        return itemCell;
    }
	
	private boolean isCurrency(String itemKey) {
		if (itemKey.equals("exp") || itemKey.equals("xp")
				|| itemKey.equals("money1") || itemKey.equals("money2")) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Snaps back to the previous cell boundary. With 100-pixel cells, scrollX 250 has remainder 50
	 * and moves to 200. At 200 the remainder is 0, so it moves a full cell to 100. At 0 it stays
	 * put. The arrow state is then read from getScrollX again rather than from x, because
	 * HorizontalScrollView clamps scrollTo to its scroll range.
	 */
	private void scrollLeft(final HorizontalScrollView scrollView) {
        int x = scrollView.getScrollX();
        ColorMatrix matrixA = new ColorMatrix();
        if (itemsLayout.getChildCount() > 0) {
            int zoneWidth = itemsLayout.getChildAt(0).getWidth();
            int  taleLen=(x % zoneWidth);
            if (taleLen != 0) {
                x-=taleLen;
                scrollView.scrollTo(x, scrollView.getScrollY());

            } else if (taleLen == 0 && x != 0) {
                x-=zoneWidth;
                scrollView.scrollTo(x, scrollView.getScrollY());

            }
            //set object state

            matrixA.setSaturation(0);
            ColorMatrixColorFilter grayF = new ColorMatrixColorFilter(matrixA);
            // The gray rule is the same as in the touch listener: gray left at 0, gray right once
            // the view's right edge reaches the first-cell-width times count estimate, otherwise
            // neither.
            if (scrollView.getScrollX() == 0) {
                arrowLeft.setColorFilter(grayF);
                arrowRight.setColorFilter(null);
            } else if ((scrollView.getScrollX() + scrollView.getWidth()) >= (zoneWidth * itemsLayout.getChildCount())) {
                arrowRight.setColorFilter(grayF);
                arrowLeft.setColorFilter(null);
            } else {
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }

        }

	}	
	
	/**
	 * Advances to the next cell boundary. The distance is the cell width minus the remainder, so
	 * with 100-pixel cells both 250 and 200 move to 300. Past the end, the scroll view clamps the
	 * position, and the arrow colors are recomputed from the clamped value.
	 */
	private void scrollRight(final HorizontalScrollView scrollView) {
        int x = scrollView.getScrollX();
        ColorMatrix matrixA = new ColorMatrix();
        if (itemsLayout.getChildCount() > 0) {
            int zoneWidth = itemsLayout.getChildAt(0).getWidth();
            int taleLen = x % zoneWidth;
            taleLen = zoneWidth - taleLen;
            if (taleLen != 0) {
                x+=taleLen;
                scrollView.scrollTo(x, scrollView.getScrollY());
            } else if (taleLen == 0 && x != 0) {
                x += zoneWidth;
                scrollView.scrollTo(x, scrollView.getScrollY());
            }
            //set object state

            matrixA.setSaturation(0);
            ColorMatrixColorFilter GrayF = new ColorMatrixColorFilter(matrixA);
            if (scrollView.getScrollX() == 0) {
                arrowLeft.setColorFilter(GrayF);
                arrowRight.setColorFilter(null);
            } else if ((scrollView.getScrollX() + scrollView.getWidth()) >= (zoneWidth * itemsLayout.getChildCount())) {
                arrowRight.setColorFilter(GrayF);
                arrowLeft.setColorFilter(null);
            } else {
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }
        }		
	}


    /**
     * Runs from the dismiss listener. It resets the static flag so a later show call is accepted.
     */
    private void clearOpening() {
        opening = false;
    }
	
}
