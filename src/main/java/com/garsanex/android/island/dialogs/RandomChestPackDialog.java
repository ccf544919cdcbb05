/*
 * Shows a purchase dialog for one random chest pack, described by a HashMap with keys such as
 * title, text, icon, price, list and the free-chest flags. The static show method lets only one
 * dialog open at a time and builds it inside a posted Runnable. Dismissal clears that flag and
 * removes the event listener registered in the constructor. Item codes from list become cells
 * through createPackCell, and the arrow buttons page the scroll view one cell width at a time,
 * greying the arrow at each end. The take button pays through the user profile and passes the
 * chest to RandomChestsEvent, guarded by a static in-progress flag that resetTakeInProgress
 * clears.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.blueprint.BlueprintEntry;
import com.garsanex.android.island.events.RandomChestsEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class RandomChestPackDialog {
	/**
	 * Raw chest description; values are cast where they are used, so a key holding an unexpected
	 * type throws ClassCastException there.
	 */
	private HashMap<String,Object> chestData = null;
	/**
	 * Same layout as the chest content container; the scroll and arrow code use it to count cells
	 * and read the first cell's width.
	 */
	private LinearLayout cellContainer = null;
	private Dialog dialog;
	/**
	 * Price read once in the constructor; both the take button and the label use this copy.
	 */
	private long price;
	/**
	 * Shared by all instances. A take tap sets it, and only a failed payment or
	 * resetTakeInProgress clears it, so further taps do nothing in between.
	 */
	private static boolean takeInProgress = false;
	/**
	 * Shared flag that keeps show from opening a second dialog until the current one is dismissed.
	 */
	private static boolean dialogOpen = false;
	private ImageView arrowLeft;
	private ImageView arrowRight;
	/**
	 * Registered in the constructor and removed on dismiss; it refreshes the button label when a
	 * pack purchase is reported.
	 */
	private EventListener boughtListener;

	/**
	 * Builds the whole dialog and shows it at the end; index picks the default title and icon when
	 * the data leaves them out.
	 */
	public RandomChestPackDialog(HashMap<String,Object> data, final int index) {
		chestData = data;

		Activity activity = c.h().b();
		dialog = new Dialog(activity, R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.random_chests_pack_view);
		// Dismissal, by the close button or otherwise, lets show open a dialog again and
		// unregisters the bought listener, so later purchase events no longer reach it.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialogOpen = false;
				if(boughtListener != null) {
					EventBus bus = EventBus.getInstance();
					bus.removeListener(boughtListener);
				}
			}
		});

		Button btn;
		btn = (Button)dialog.findViewById(R.id.button_close);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		String title = (String) data.get("title");
		TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
		// A missing or empty title falls back by index: 0 gives default name 1, 1 gives default
		// name 2, and any other index gives name 1 again.
		if (title == null || title.equals("")) {
			switch (index) {
				case 0:
					titleTextView.setText(IslandGameController.getLocalizedStringById(R.string.random_chest_default_name_1));
					break;
				case 1:
					titleTextView.setText(IslandGameController.getLocalizedStringById(R.string.random_chest_default_name_2));
					break;
				default:
					titleTextView.setText(IslandGameController.getLocalizedStringById(R.string.random_chest_default_name_1));
			}
		} else {
			titleTextView.setText((String)data.get("title"));
		}

		TextView descTextView = (TextView) dialog.findViewById(R.id.event_description);
		String descr = (String) data.get("text");
		// Only a non-empty text replaces the description already in the layout.
		if (descr != null && !descr.equals("")) {
			descTextView.setText(descr);
		}

		ImageView iconView = (ImageView) dialog.findViewById(R.id.event_icon);
		String iconName = (String)data.get("icon");
		Bitmap bmpIcon = null;
		if(iconName != null && !iconName.equals("")) {
			bmpIcon = ServiceLocator.getAssetLoader().getBitmap("icons/chests/" + iconName);
		} else {
			// Fallback icon numbering starts at 1, so index 0 loads magician_hat_1.png.
			String fName = String.format("icons/chests/magician_hat_%d.png", index + 1);
			bmpIcon = ServiceLocator.getAssetLoader().getBitmap(fName);
		}
		if (bmpIcon != null) {
			iconView.setImageBitmap(bmpIcon);
		}

		// get cost
		price = CommonUtils.toLong(data.get("price"));

		btn = (Button)dialog.findViewById(R.id.btn_take);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps while a take is pending are ignored; the flag is set before paying, so a
				// quick second tap cannot charge twice.
				if(!takeInProgress)
				{
					takeInProgress = true;
					long cost = 0;
					// With no "free_chest" key the full price is charged. With the key, the price
					// is charged only when "free_chest_given" is true; otherwise the cost is 0.
					boolean isFreeChest = true;
					if(chestData.containsKey("free_chest")) {
						isFreeChest = chestData.containsKey("free_chest_given")&&(Boolean)chestData.get("free_chest_given");
					}
					if(isFreeChest) {
						cost = price;
					}

					// addMoney receives the negated cost, and its result decides the outcome. On
					// success the chest opens and the flag stays set. On failure the
					// not-enough-money dialog appears and the flag is cleared so the user can
					// retry.
					if (ServiceLocator.getUserProfile().addMoney(-cost)) {
						RandomChestsEvent.openChest(cost, chestData);
					} else {
						WindowUtils.showNotEnoughMoneyDialog(1);
						takeInProgress = false;
					}
				}
			}
		});

        LinearLayout chestContent = (LinearLayout)dialog.findViewById(R.id.linearLayout1);

        // Unchecked cast; a missing list yields an empty strip, and cells are added in list order.
        ArrayList<String> list = (ArrayList<String>)chestData.get("list");
	    if(list != null) {
		    for(String itemCode : list) {
			    View pack = createPackCell(itemCode);
			    chestContent.addView(pack);
		    }
	    }
		cellContainer = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
        final HorizontalScrollView scroll = (HorizontalScrollView) dialog.findViewById(R.id.horizontalScrollView1);
        arrowLeft = (ImageView) dialog.findViewById(R.id.arrowLeft);
        arrowRight = (ImageView) dialog.findViewById(R.id.arrowRight);
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollLeft(scroll);
            }
        });
        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollRight(scroll);
            }
        });
        // Zero saturation turns an arrow grey; the left arrow starts grey because the strip starts
        // at scroll position 0.
        final ColorMatrix matrixA = new ColorMatrix();
        matrixA.setSaturation(0);
        final ColorMatrixColorFilter filterA =
                new ColorMatrixColorFilter(matrixA);
        arrowLeft.setColorFilter(filterA);
        // Returns false so the scroll view still handles the touch, and the arrow tints use the
        // position at the time of the event. The end test assumes every cell has the first cell's
        // width: 5 cells of 200 in a 400-wide view reach the end at scroll 600.
        scroll.setOnTouchListener(new HorizontalScrollView.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(cellContainer.getChildCount() > 0) {
                    if(scroll.getScrollX() == 0){
                        arrowLeft.setColorFilter(filterA);
                        arrowRight.setColorFilter(null);
                    } else {
                        if(scroll.getScrollX() + scroll.getWidth() >= cellContainer.getChildAt(0).getWidth() * cellContainer.getChildCount()){
                            arrowLeft.setColorFilter(null);
                            arrowRight.setColorFilter(filterA);
                        } else {
                            arrowLeft.setColorFilter(null);
                            arrowRight.setColorFilter(null);
                        }
                    }
                }
                return false;
            }
        });

		// The event handler only refreshes the label text; it does not change chestData or price.
		boughtListener = new EventListener("NotifyRandomChestPackBought") {
			@Override
			public void onEvent(Object eventType, Object param) {
				updateButtonLabel();
			}
		};
		EventBus bus = EventBus.getInstance();
		bus.addListener(boughtListener);

		updateButtonLabel();

        dialog.show();
	}

	/**
	 * dialogOpen is set before the posted Runnable runs, so a second call made in between is
	 * ignored too.
	 */
	public static void show(final HashMap<String,Object> data, final int index) {
		if(!dialogOpen) {
			dialogOpen = true;
			c.h().f().post(new Runnable() {
				@Override
				public void run() {
					new RandomChestPackDialog(data, index);
				}
			});
		}
	}

    /**
     * Classifies the item code, loads an icon for it and wires an info tap; when the resource
     * manager does not know the type, the code itself decides it.
     */
    private View createPackCell(String itemCode) {
        LayoutInflater inflater = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout itemCell = (RelativeLayout)inflater.inflate(R.layout.random_chests_pack_cell, null, false);

        ResourceManager res = ServiceLocator.getUserProfile().getResourceManager();

        ImageView imageView = (ImageView)itemCell.findViewById(R.id.imageView3);
        String itemType = res.getResourceType(itemCode);
        // Unknown codes are classified by their text. The four currency codes become "stat", with
        // "exp" renamed "xp". A numeric tail after the last underscore makes a blueprint part,
        // e.g. "X_3", while "X_a" or a code with no underscore is a whole blueprint.
        if(itemType == null || itemType.equals("none")) {
	        if(isCurrencyItem(itemCode)) {
		        itemType = "stat";
		        if(itemCode.equals("exp")) {
					itemCode = "xp";
		        }
	        } else {
		        if(itemCode.contains("_")) {
			        int lastIndex = itemCode.lastIndexOf("_")+1;
			        try {
				        Integer.parseInt(itemCode.substring(lastIndex));
				        itemType = "blueprint_part";
			        } catch (Exception e) {
				        e.printStackTrace();
				        itemType = "blueprint";
			        }
		        } else {
			        itemType = "blueprint";
		        }
	        }
        }

        Bitmap bitmap = null;
	    int partId = -1;
        if(itemType.contains("blueprint")) {
            BlueprintManager blumgr = ServiceLocator.getUserProfile().getBlueprintManager();

	        // Part codes are resolved to the parent blueprint id and part index, which both the
	        // icon and the info window use.
	        if(itemType.equals("blueprint_part")) {
		        BlueprintEntry entry = blumgr.getBlueprintPart(itemCode);

		        partId = entry.getPartIndex();
		        itemCode = entry.getBlueprintId();
		        bitmap = blumgr.getBlueprintIcon(itemCode, String.valueOf(partId), false,false);
	        } else {
                bitmap = blumgr.getBlueprintIcon(itemCode, null, false, false);
            }
        }
        else {
            if(itemType.equals("building")) {
                try {
	                // A NullPointerException from a missing building image is logged, and the cell
	                // keeps the layout's image.
	                bitmap = BitmapFactory.decodeStream(ResourceHelper.openBuildingImage(itemCode));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                // Stats use a "big_" file named after the code, e.g. "big_xp.png"; other
                // non-blueprint types use the resource manager's icon name under icons/.
                String name =
		                itemType.equals("stat") ?
				                "big_"+itemCode+".png" :
		                !itemType.equals("blueprint") ?
				                "icons/"+res.getIconName(itemCode) : null;
				bitmap = ServiceLocator.getAssetLoader().getBitmap(name);
            }
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

        ImageView info = (ImageView) itemCell.findViewById(R.id.imageView2);
        View.OnClickListener listener = null;
	    // Stats hide the info icon but keep its space and get no tap handler; every other type
	    // opens a matching info window from both the info icon and the image.
	    if(itemType != null) {
		    if (itemType.contains("blueprint")) {
			    info.setVisibility(View.VISIBLE);
				final String type = itemType;
				final String name = itemCode;
				final int part = partId;
			    listener = new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
					    if(type.equals("blueprint")){
						    BlueprintWindow.show(name, 1);
					    } else if(type.equals("blueprint_part")){
						    BlueprintWindow.show(name, part, 1);
					    }

				    }
				};
		    } else if(itemType.equals("stat")){
			    info.setVisibility(View.INVISIBLE);
		    } else if(itemType.equals("building")) {
			    info.setVisibility(View.VISIBLE);
			    final String name = itemCode;
			    listener = new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
					    BuildingInfoWindow.show(name, true, true);
				    }
			    };
		    } else if(itemType.equals("cert")) {
			    info.setVisibility(View.VISIBLE);
			    final String name = itemCode;
			    listener = new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
					    // Certificates for buildings carry the building id after "build_", so
					    // "build_X" opens building "X"; other certificates open the item info.
					    if(name.startsWith("build_")){
						    String buildingId = name.substring("build_".length());
						    BuildingInfoWindow.show(buildingId, true, true);
					    } else {
						    WindowUtils.showItemInfo(name);
					    }
				    }
			    };
		    } else {
			    info.setVisibility(View.VISIBLE);
			    final String name = itemCode;
			    listener = new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
					    WindowUtils.showItemInfo(name);
				    }
			    };

		    }
	    }
        if(listener != null) {
            info.setOnClickListener(listener);
            imageView.setOnClickListener(listener);
        }

        return (View)itemCell;
    }

	/**
	 * The recognised currency codes; any other unknown code goes through the blueprint checks.
	 */
	private boolean isCurrencyItem(String code) {
		return code.equals("exp") || code.equals("xp") || code.equals("money1") || code.equals("money2");
	}

    /**
     * Snaps back to the previous cell boundary: with 200-wide cells, scroll 450 goes to 400, 400
     * goes to 200, and 0 stays put. It then updates the arrow tints from the new position.
     */
    private void scrollLeft(HorizontalScrollView scroll) {
        int currentPos = scroll.getScrollX();
        if(cellContainer.getChildCount() > 0) {
            final ColorMatrix matrixA = new ColorMatrix();
            matrixA.setSaturation(0);
            final ColorMatrixColorFilter filterA =
                    new ColorMatrixColorFilter(matrixA);
            int width = cellContainer.getChildAt(0).getWidth();
            int offset = currentPos % width;
            if (offset != 0) {
                scroll.scrollTo(currentPos - offset, scroll.getScrollY());
            } else if ((offset == 0) && (currentPos != 0)) {
                scroll.scrollTo(currentPos - width, scroll.getScrollY());
            }

            if(scroll.getScrollX() == 0){
                arrowLeft.setColorFilter(filterA);
                arrowRight.setColorFilter(null);
            } else {

                if(scroll.getScrollX() + scroll.getWidth() >= width * cellContainer.getChildCount()){
                    arrowRight.setColorFilter(filterA);
                    arrowLeft.setColorFilter(null);
                } else {
                    arrowLeft.setColorFilter(null);
                    arrowRight.setColorFilter(null);
                }
            }
        }
    }

    /**
     * Advances to the next cell boundary, since offset is always between 1 and the cell width:
     * with 200-wide cells, scroll 450 goes to 600 and 400 also goes to 600. Tints are then updated
     * as in scrollLeft.
     */
    private void scrollRight(HorizontalScrollView scroll) {
        int currentPos = scroll.getScrollX();
        if(cellContainer.getChildCount() > 0) {
            final ColorMatrix matrixA = new ColorMatrix();
            matrixA.setSaturation(0);
            final ColorMatrixColorFilter filterA =
                    new ColorMatrixColorFilter(matrixA);
            int width = cellContainer.getChildAt(0).getWidth();
            int offset = width - currentPos % width;
            if (offset != 0) {
                scroll.scrollTo(currentPos + offset, scroll.getScrollY());
            } else if ((offset == 0) && (currentPos != 0)) {
                scroll.scrollTo(currentPos + width, scroll.getScrollY());
            }

            if(scroll.getScrollX() == 0){
                arrowLeft.setColorFilter(filterA);
                arrowRight.setColorFilter(null);
            } else {

                if(scroll.getScrollX() + scroll.getWidth() >= width * cellContainer.getChildCount()){
                    arrowRight.setColorFilter(filterA);
                    arrowLeft.setColorFilter(null);
                } else {
                    arrowLeft.setColorFilter(null);
                    arrowRight.setColorFilter(null);
                }

            }
        }
    }

	/**
	 * The label checks only whether "free_chest_given" exists, not its value. A chest marked free
	 * with no given key shows the free text and hides the price icon; otherwise the price is
	 * formatted into the localized text.
	 */
	private void updateButtonLabel() {
		TextView txt = (TextView) dialog.findViewById(R.id.btn_close_text);
		ImageView image = (ImageView) dialog.findViewById(R.id.buy_for_icon);
		String buttonText = "";
		if(chestData.containsKey("free_chest") && !chestData.containsKey("free_chest_given")) {
			buttonText = IslandGameController.getLocalizedStringById(R.string.random_chests_open_button_free);
			image.setVisibility(ImageView.GONE);
		} else {
			buttonText = String.format(IslandGameController.getLocalizedStringById(R.string.random_chests_open_button2), price);
			image.setVisibility(ImageView.VISIBLE);
		}

		txt.setText(buttonText);
	}

	/**
	 * Clears the shared flag for all instances, allowing the next take tap.
	 */
	public static void resetTakeInProgress() {
		takeInProgress = false;
	}
}
