/*
 * Shows a modal dialog describing one building: title, icon, level and size badges, an optional
 * pursuit or HTML note, and a scrollable row of required resources or a single blueprint cell.
 * Every show overload except the two one-argument delegates returns early while the static
 * isWindowOpen flag is set, then sets it and posts construction of a new instance. The constructor
 * reads the building's data map, wires the buttons and shows the dialog. Its dismiss listener
 * queues the flag reset and unregisters the "NotifyUpdateWindows" listener that rebuilds the
 * resource row. The build button runs a caller's callback, places a building from a blueprint, or
 * starts normal placement through EventBus events.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.h.c;
import org.cocos2d.m.d;
import org.cocos2d.opengl.g;

/**
 * One instance backs one shown dialog. Its fields keep the parsed building data and the views that
 * the listeners created in the constructor use after it returns.
 */
public class BuildingInfoWindow {
	private String buildingId;
	/**
	 * Guards against stacked windows. It is set before construction is posted and reset only when
	 * the dialog is dismissed or when the constructor finds no building data. While it is true,
	 * every show call is ignored.
	 */
	private static boolean isWindowOpen = false;
	/**
	 * Taken from the building map's "blueprint" key. When it is non-null, the resource area shows
	 * a single blueprint cell instead of resource cells, and the build button may place from
	 * stock.
	 */
	private String blueprintId = null;
	private LinearLayout resourceContainer = null;
	/**
	 * Maps resource id to needed amount. Values are read through CommonUtils.toInt, and entries of
	 * zero or less are neither counted nor shown.
	 */
	private HashMap<String, Object> resources = null;
	/**
	 * Optional display order, read only when "resources" exists. A non-empty list is used as
	 * given; otherwise the resource keys are sorted by price.
	 */
	private ArrayList<String> resourcesOrder = null;
	private ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
	@SuppressWarnings("unused")
	private EventListener updateListener;
	private Dialog dialog;
	/**
	 * The arrows are greyed with a zero-saturation filter when the scroll view is at the start or
	 * the end of the row.
	 */
	private ImageView leftArrow;
	private ImageView rightArrow;
	/**
	 * Besides hiding the build button, this flag makes a blueprint-cell tap show an alert instead
	 * of offering a purchase.
	 */
	private boolean closeOnly;
	/**
	 * When non-null, this map replaces the stored building info as the data source. It is also
	 * read for "secondButton", "secondButtonListener", "forFree" and
	 * "buyingFabricResourcesAllowed", and it is passed to fillBuildingInfo and canBuild.
	 */
	private HashMap<String, Object> extraOptions = null;
	/**
	 * Suppresses only resource cells; a blueprint row is still shown when blueprintId is set.
	 */
	private boolean hideResources;
    /**
     * Blocks blueprint purchase from the blueprint cell, the same way closeOnly does.
     */
    private boolean restricted;

	/**
	 * When supplied, the build button dismisses the dialog and runs perform() instead of any
	 * placement.
	 */
	public static interface ActionCallback {
		public abstract void perform();
	}

	/**
	 * Info HTML appears under the title. The cert icon is off and the window is not restricted.
	 * The flag is set before posting, so a second call made before the posted runnable runs is
	 * already ignored.
	 */
	public static void show(final String buildingId, final boolean closeOnly, final String infoHtml) {
		if (isWindowOpen)
			return;

		isWindowOpen = true;
		// Construction is deferred; the dialog appears only when the posted runnable runs.
		c.h().f().post(new Runnable() {
            @Override
            public void run() {
            	new BuildingInfoWindow(buildingId, closeOnly, null, null, infoHtml, false, false, false, null, null, null, null, null);
            }
        });
	}
	
	/**
	 * Same as the HTML variant, with the cert icon choice passed through to fillBuildingInfo.
	 */
	public static void show(final String buildingId, final boolean closeOnly, final boolean useCertIcon, final String infoHtml) {
		if (isWindowOpen)
			return;

		isWindowOpen = true;
		c.h().f().post(new Runnable() {
            @Override
            public void run() {
            	new BuildingInfoWindow(buildingId, closeOnly, null, null, infoHtml, useCertIcon, false, false, null, null, null, null, null);
            }
        });
	}

	/**
	 * Passes restricted = true, so the blueprint cell only shows an alert. show(buildingId)
	 * delegates here, while showInfo differs only by leaving restricted false.
	 */
	public static void show(final String buildingId, final boolean closeOnly) {
		if (isWindowOpen)
			return;

		isWindowOpen = true;
		c.h().f().post(new Runnable() {
            @Override
            public void run() {
            	new BuildingInfoWindow(buildingId, closeOnly, null, null, null, false, false, true, null, null, null, null, null);
            }
        });
	}
	
	/**
	 * Same arguments as show(buildingId, closeOnly), except that restricted is false, so blueprint
	 * parts can be bought from this window.
	 */
	public static void showInfo(final String buildingId, final boolean closeOnly) {
		if (isWindowOpen)
			return;

		isWindowOpen = true;
		c.h().f().post(new Runnable() {
            @Override
            public void run() {
            	new BuildingInfoWindow(buildingId, closeOnly, null, null, null, false, false, false, null, null, null, null, null);
            }
        });
	}

	/**
	 * Plain window with the cert icon choice; not restricted.
	 */
	public static void show(final String buildingId, final boolean closeOnly, final boolean useCertIcon) {
		if (isWindowOpen)
			return;

		isWindowOpen = true;
		c.h().f().post(new Runnable() {
            @Override
            public void run() {
            	new BuildingInfoWindow(buildingId, closeOnly, null, null, null, useCertIcon, false, false, null, null, null, null, null);
            }
        });
	}

	/**
	 * Adds hideResources, which keeps resource cells out of the row.
	 */
	public static void show(final String buildingId, final boolean closeOnly, final boolean useCertIcon, final boolean hideResources) {
		if (isWindowOpen)
			return;

		isWindowOpen = true;
		c.h().f().post(new Runnable() {
            @Override
            public void run() {
            	new BuildingInfoWindow(buildingId, closeOnly, null, null, null, useCertIcon, hideResources, false, null, null, null, null, null);
            }
        });
	}

	/**
	 * A non-null footerText forces the build button row visible and labels it. A non-null action
	 * replaces placement on the build button.
	 */
	public static void show(final String buildingId, final boolean closeOnly, final boolean useCertIcon, final boolean hideResources, final String footerText, final ActionCallback action) {
		if (isWindowOpen)
			return;

		isWindowOpen = true;
		c.h().f().post(new Runnable() {
            @Override
            public void run() {
            	new BuildingInfoWindow(buildingId, closeOnly, null, null, null, useCertIcon, hideResources, false, footerText, action, null, null, null);
            }
        });
	}

	/**
	 * Combines info HTML with the footer and callback options of the previous overload.
	 */
	public static void show(final String buildingId, final boolean closeOnly, final boolean useCertIcon, final boolean hideResources, final String infoHtml, final String footerText, final ActionCallback action) {
		if (isWindowOpen)
			return;

		isWindowOpen = true;
		c.h().f().post(new Runnable() {
            @Override
            public void run() {
            	new BuildingInfoWindow(buildingId, closeOnly, null, null, infoHtml, useCertIcon, hideResources, false, footerText, action, null, null, null);
            }
        });
	}

	/**
	 * Shows a red pursuit line built from the pursuit map, with restricted = true.
	 */
	public static void show(final String buildingId, final HashMap<String, Object> pursuit) {
		if (isWindowOpen)
			return;

		isWindowOpen = true;
		c.h().f().post(new Runnable() {
            @Override
            public void run() {
            	new BuildingInfoWindow(buildingId, false, pursuit, null, null, false, false, true, null, null, null, null, null);
            }
        });
	}

	/**
	 * Restricted window, because show(buildingId, false) passes restricted = true.
	 */
	public static void show(final String buildingId) {
		show(buildingId, false);
	}

	/**
	 * Unrestricted counterpart of show(buildingId).
	 */
	public static void showInfo(final String buildingId) {
		showInfo(buildingId, false);
	}

	/**
	 * A non-null cert forces the cert icon, relaxes canBuild's third check in placeBuilding, and
	 * tags the placement with a certificate build option.
	 */
	public static void show(final String buildingId, final String cert) {
		if (isWindowOpen)
			return;

		isWindowOpen = true;
		c.h().f().post(new Runnable() {
            @Override
            public void run() {
            	new BuildingInfoWindow(buildingId, false, null, cert, null, false, false, false, null, null, null, null, null);
            }
        });

	}

	/**
	 * Full control over every option except the completion listener, which is passed as null.
	 */
	public static void show(final String buildingId, final boolean closeOnly, final HashMap<String, Object> pursuit, final String cert, final String infoHtml, final boolean useCertIcon, final boolean hideResources, final boolean restricted, final String footerText, final ActionCallback action, final String additionalText, final HashMap<String, Object> extraOptions) {
		if (isWindowOpen)
			return;

		isWindowOpen = true;
		c.h().f().post(new Runnable() {
            @Override
            public void run() {
            	new BuildingInfoWindow(buildingId, closeOnly, pursuit, cert, infoHtml, useCertIcon, hideResources, restricted, footerText, action, additionalText, extraOptions, null);
            }
        });

	}

	/**
	 * Full overload. The completion listener is handed to placement through the "listener" option
	 * or called by the second button.
	 */
	public static void show(final String buildingId, final boolean closeOnly, final HashMap<String, Object> pursuit, final String cert, final String infoHtml, final boolean useCertIcon, final boolean hideResources, final boolean restricted, final String footerText, final ActionCallback action, final String additionalText, final HashMap<String, Object> extraOptions, final PlacementController.CompletionListener completion) {
		if (isWindowOpen)
			return;

		isWindowOpen = true;
		c.h().f().post(new Runnable() {
            @Override
            public void run() {
            	new BuildingInfoWindow(buildingId, closeOnly, pursuit, cert, infoHtml, useCertIcon, hideResources, restricted, footerText, action, additionalText, extraOptions, completion);
            }
        });
	}
	/**
	 * extraOptions becomes the whole building data map, so it must carry keys such as "blueprint",
	 * "resources", "level" and "size" itself.
	 */
	public static void show(final String buildingId, final boolean useCertIcon, final HashMap<String, Object> extraOptions, final PlacementController.CompletionListener completion) {
		if (isWindowOpen)
			return;

		isWindowOpen = true;
		c.h().f().post(new Runnable() {
            @Override
            public void run() {
            	new BuildingInfoWindow(buildingId, false, null, null, null, useCertIcon, false, false, null, null, null, extraOptions, completion);
            }
        });
	}

	// once nothing can be afforded, further purchase attempts are skipped
	boolean purchaseDisabled = false;
	/**
	 * Display density used to turn dp values into pixels, such as the 4dp cell margin and the
	 * 210dp footer width.
	 */
	float density;
	
	/**
	 * Builds the whole dialog and ends with dialog.show(). If no building data is found, it resets
	 * isWindowOpen and returns without creating a dialog.
	 */
	public BuildingInfoWindow(final String buildingId, final boolean closeOnly, final HashMap<String, Object> pursuit, final String cert, 
			final String infoHtml, final boolean useCertIcon, final boolean hideResources, final boolean restricted, final String footerText, 
			final ActionCallback action, final String additionalText, final HashMap<String, Object> extraOptions, 
			final PlacementController.CompletionListener completion) {

		density = c.h().b().getResources().getDisplayMetrics().density;
		this.buildingId = buildingId;
		this.closeOnly = closeOnly;
		this.extraOptions = extraOptions;
		this.hideResources = hideResources;
		this.restricted = restricted;

		// extraOptions wins outright; it is not merged with the stored building info.
		HashMap<String, Object> building = extraOptions != null ? extraOptions : ServiceLocator.getKeyValueStore().getBuildingInfo(buildingId);
		// Without this reset the flag would stay true, and every later show call would be ignored.
		if (building == null) {
			isWindowOpen = false;
			return;
		}

		blueprintId = (String) building.get("blueprint");
		if (building.containsKey("resources")) {
			resources = (HashMap) building.get("resources");
			if (building.containsKey("resources_order")) {
				resourcesOrder = (ArrayList) building.get("resources_order");
			}
		}

		dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.shop_info_view_new2);
		// Runs for every dismissal path: build, cancel, close, second button and placeFromStock.
		// The flag reset and the two follow-up calls are queued, while the listener removal
		// happens at once.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				c.h().f().a(new Runnable() {
					@Override
					public void run() {
						isWindowOpen = false;
						c.h().s();
						org.cocos2d.c.d.b().a(true);
					}
				});
				// Stops populateResources from rebuilding views of a dismissed dialog when
				// "NotifyUpdateWindows" fires later.
				EventBus.getInstance().removeListener(updateListener);
			}
		});

		TextView additionalText2 = (TextView) dialog.findViewById(R.id.add_info_text);
		additionalText2.setVisibility(View.GONE);
		
		// A pursuit note takes priority over infoHtml; with neither, the note stays hidden.
		if (pursuit != null) {
			additionalText2.setVisibility(View.VISIBLE);
			additionalText2.setTextColor(Color.RED);
			
			// Expects "action", "points" as a decimal string, and "points_name_2". Integer.valueOf
			// throws when points is missing or not numeric.
			String action2 = (String) pursuit.get("action");
			int points = Integer.valueOf((String) pursuit.get("points"));
			String object = (String) pursuit.get("points_name_2");
			// The action selects a localized template that is formatted with the points and the
			// object name. For example, "upgrade" with points "3" fills "pursuit_upgrade2" with 3
			// and the name. An unknown action formats an empty string, so nothing is shown.
			additionalText2.setText(String.format(action2.equals("collect") ? IslandGameController.getLocalizedString("pursuit_collect2")
					: (action2.equals("upgrade") ? IslandGameController.getLocalizedString("pursuit_upgrade2")
							: (action2.equals("repair") ? IslandGameController.getLocalizedString("pursuit_repair2")
									: (action2.equals("destroy") ? IslandGameController.getLocalizedString("pursuit_destroy2")
											: (action2.equals("build") ? IslandGameController.getLocalizedString("pursuit_build2") : "")))),
					points, object));
		} else if (infoHtml != null && infoHtml.length() != 0) {
			additionalText2.setVisibility(View.VISIBLE);
			additionalText2.setTextColor(Color.parseColor("#733600"));
			// The string is parsed as HTML, so tags in infoHtml render as styling rather than as
			// literal text.
			additionalText2.setText(Html.fromHtml(infoHtml));
		} else {
			additionalText2.setVisibility(View.GONE);
		}
		
		TextView additionalMainText = (TextView) dialog.findViewById(R.id.additionalMainText);
		// Only null hides the main text; an empty string leaves an empty visible view.
		if (additionalText != null) {
			additionalMainText.setVisibility(View.VISIBLE);
			additionalMainText.setText(additionalText);
		} else {
			additionalMainText.setVisibility(View.GONE);
		}

		Button build_but = (Button)dialog.findViewById(R.id.build_but);
		final RelativeLayout buildButtonLayout = (RelativeLayout)dialog.findViewById(R.id.button1_layout);
		
		// The dialog is dismissed first, and the chosen action is queued. The order is: caller
		// action, then the stock blueprint when the blueprint manager reports it, else normal
		// placement with cert, extraOptions and completion.
		build_but.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				c.h().f().a(new Runnable() {
					@Override
					public void run() {
						if (action != null) {
							action.perform();
						} else if (blueprintId != null && ServiceLocator.getUserProfile().getBlueprintManager().hasBlueprint(blueprintId)) {
							placeFromStock();
						} else {
							placeBuilding(cert, extraOptions, completion);
						}
					}
				});
			}
		});
		
		// The second button row stays hidden unless extraOptions contains "secondButton".
		RelativeLayout button2Layout = (RelativeLayout)dialog.findViewById(R.id.button2_layout);
		button2Layout.setVisibility(View.GONE);
					
		// The cancel button closes with a click sound by default. Its label in TextView01 is set
		// by closeOnly and may be replaced by the second-button text.
		final Button cancel_but = (Button)dialog.findViewById(R.id.cancel_but);
		TextView textView = (TextView)dialog.findViewById(R.id.TextView01);
		cancel_but.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});
		
		Button ok_but = (Button)dialog.findViewById(R.id.but_close);
		ok_but.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close button does nothing while the tutorial is running, which keeps the
				// player inside the tutorial flow.
				if (TutorialManager.getInstance().isOver()) closeDialog();
				
			}	
		});
		
		// closeOnly hides the build row and labels the cancel button Close instead of Cancel.
		if (closeOnly)
		{
			buildButtonLayout.setVisibility(View.GONE);
			textView.setText(c.a.getResources().getString(R.string.buttonCloseText));
		} else {
			buildButtonLayout.setVisibility(View.VISIBLE);
			textView.setText(c.a.getResources().getString(R.string.buttonCancelText));
		}
		
		if (extraOptions != null && extraOptions.containsKey("secondButton")) {
			button2Layout.setVisibility(View.VISIBLE);
			// Replaces the cancel listener. It calls the "secondButtonListener" value, which must
			// be a WaitDialog.Callback, then dismisses without a click sound, hides the shop and
			// calls completion if one is given.
			cancel_but.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((WaitDialog.Callback)extraOptions.get("secondButtonListener")).onCancelled();
					dialog.dismiss();
					EventBus.getInstance().notifyListeners("ActionHideShop", null, null);
					if (completion != null) completion.onComplete();
				}
			});
			
			// The label is the localized string whose key is the "secondButton" value turned into
			// a string.
			textView.setText(IslandGameController.getLocalizedString(String.valueOf(extraOptions.get("secondButton"))));
		}
		
		// A footer makes the build row visible even when closeOnly hid it just above.
		if (footerText != null) {
			buildButtonLayout.setVisibility(View.VISIBLE);			
			TextView view = (TextView)dialog.findViewById(R.id.textView6);
			view.setText(footerText);
		}

		ImageView imageView = (ImageView) dialog.findViewById(R.id.image);

		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText(IslandGameController.getLocalizedString(buildingId));

		LinearLayout linearLayout = (LinearLayout)dialog.findViewById(R.id.linearLayout);
		// A certificate forces the cert icon regardless of useCertIcon.
		ServiceLocator.getMapController().getBuildingManager().fillBuildingInfo(linearLayout, buildingId, cert != null ? true : useCertIcon, extraOptions);

		ImageView levelImage = (ImageView)dialog.findViewById(R.id.levelImage);
		TextView levelText = (TextView)dialog.findViewById(R.id.levelText);
		ImageView sizeImage = (ImageView)dialog.findViewById(R.id.sizeImage);
		TextView sizeText = (TextView)dialog.findViewById(R.id.sizeText);

		// The level stays 0 when it is missing or cannot be converted, and then the badge is
		// hidden.
		int level = 0;
		try {
			level = CommonUtils.toInt(building.get("level"));
		} catch(Exception ex) {}

		// The badge appears only for a positive level the player has not reached. INVISIBLE,
		// unlike GONE, keeps the badge's space in the layout.
		if(level > 0 && !ServiceLocator.getMapController().getBuildingManager().isLevelReached(level))
		{
			levelImage.setVisibility(View.VISIBLE);
			levelText.setVisibility(View.VISIBLE);
			levelText.setText(String.format(IslandGameController.getLocalizedStringById(R.string.level_small_text), level));
		}
		else
		{
			levelImage.setVisibility(View.INVISIBLE);
			levelText.setVisibility(View.INVISIBLE);
		}

		// The size is converted without a try block, unlike the level. The region picks the icon,
		// and only 1, 2 and 4 have their own files. For example, region 3 falls back to
		// size_region_1.png, and size 3 shows "3x3".
		int size = CommonUtils.toInt(building.get("size"));
		if(size > 0)
		{
			sizeImage.setVisibility(View.VISIBLE);
			sizeText.setVisibility(View.VISIBLE);
			int region = CommonUtils.toInt(building.get("region"));
			int indexRegion = region;
			if(indexRegion != 1 && indexRegion != 2 && indexRegion != 4)
				indexRegion = 1;
			try {
				sizeImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/building/size_region_" + indexRegion +".png"));
			} catch (Exception ex) {
				Log.e("Building", "icon item lost");
			}
			sizeText.setText(String.valueOf(size) + "x" + String.valueOf(size));
		}
		else
		{
			sizeImage.setVisibility(View.INVISIBLE);
			sizeText.setVisibility(View.INVISIBLE);
		}

		// The map's "icon" value only decides whether to load; the bitmap itself comes from
		// ResourceHelper.openBuildingIcon(buildingId).
		if (building != null && (String) building.get("icon") != null) {
			try {
				imageView.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(buildingId)));
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		final HorizontalScrollView scrollView = (HorizontalScrollView) dialog.findViewById(R.id.horizontalScrollView1);
		leftArrow = (ImageView) dialog.findViewById(R.id.arrowLeft);
		rightArrow = (ImageView) dialog.findViewById(R.id.arrowRight);

		// Must run before the arrow listeners are used, since it sets resourceContainer, which
		// scrollLeft, scrollRight and the touch listener read.
		populateResources();

		leftArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollLeft(scrollView);
			}
		});
		
		rightArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollRight(scrollView);
			}
		});

		
		// A saturation of 0 renders the arrow grey. The left arrow starts grey because the row
		// starts scrolled to 0.
		ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        leftArrow.setColorFilter(filter);

		
		// Re-tints the arrows on each touch. The content width is estimated as the first cell's
		// width times the cell count. For example, 3 cells of 100px in a 200px view reach the end
		// at scrollX 100. Returning false lets the scroll view still handle the gesture.
		scrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (resourceContainer != null && resourceContainer.getChildCount() > 0) {
					if (scrollView.getScrollX() == 0) {
						leftArrow.setColorFilter(filter);
						rightArrow.setColorFilter(null);
					} else if (scrollView.getScrollX() + scrollView.getWidth() >= resourceContainer.getChildAt(0).getWidth() * resourceContainer.getChildCount()) {
						leftArrow.setColorFilter(null);
						rightArrow.setColorFilter(filter);
					} else {
						leftArrow.setColorFilter(null);
						rightArrow.setColorFilter(null);
					}
				}
				
				return false;
			}
		});

		// Runs after the dialog is shown, when measured sizes such as textLayout's height are
		// available. For example, the 210dp footer width becomes 420px at density 2.
		dialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (footerText != null) {
					RelativeLayout downLayout = (RelativeLayout) BuildingInfoWindow.this.dialog.findViewById(R.id.button1_layout);
					try {
						downLayout.getLayoutParams().width = (int)(210.0f * density);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				RelativeLayout downLayout = (RelativeLayout) BuildingInfoWindow.this.dialog.findViewById(R.id.textLayout);
				ImageView ImageView01 = (ImageView) BuildingInfoWindow.this.dialog.findViewById(R.id.ImageView01);
					// Matches ImageView01's height to textLayout's measured height, which is only
					// known after layout.
					ImageView01.getLayoutParams().height = downLayout.getHeight();
				
				// During a tutorial building step, the button area's on-screen position is turned
				// into a point through d.a and handed to highlightButton.
				if (!TutorialManager.getInstance().isOver() && (TutorialManager.getInstance().isBuildingStep())) {
					RelativeLayout root = (RelativeLayout) BuildingInfoWindow.this.dialog.findViewById(R.id.root);
					RelativeLayout layout = (RelativeLayout) BuildingInfoWindow.this.dialog.findViewById(R.id.buttonLayout);
					d.b();
					int[] position = new int[2];
					layout.getLocationOnScreen(position);
					d scr = d.a(position[0], position[1]);
					highlightButton(scr, root , 0, 0);
				}


				// While the tutorial runs, the dialog cannot be cancelled, the background is not
				// dimmed and the shop is hidden. On building steps it shows an annotation whose
				// key uses the step id; step 3 reads "tutor_step_3_annotation_info".
				if (!TutorialManager.getInstance().isOver()) {
					BuildingInfoWindow.this.dialog.setCancelable(false);
					WindowManager.LayoutParams wmlp = BuildingInfoWindow.this.dialog.getWindow().getAttributes();
					wmlp.dimAmount = 0;
					BuildingInfoWindow.this.dialog.getWindow().setAttributes(wmlp);
					BuildingInfoWindow.this.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					EventBus.getInstance().notifyListeners("ActionHideShop", null, null);
					if (TutorialManager.getInstance().isBuildingStep()) {
						int step = TutorialManager.getInstance().getCurrentStepId();

						String info = IslandGameController.getLocalizedString(String.format("tutor_step_%s_annotation_info", step));
						TutorialManager.getInstance().showAnnotation(info, BuildingInfoWindow.this.dialog, Gravity.TOP|Gravity.RIGHT, 0, 0, 0, 0, 330, 160, R.id.root, 0, 0, false);
						// Maps tutorial steps to logged step numbers: 2 logs 6, 3 logs 16 and 5
						// logs 10. Other steps log nothing.
						switch (step) {
							case 2:
								EventLogger.getInstance().logTutorialStep(6);
								break;
							case 3:
								EventLogger.getInstance().logTutorialStep(16);
								break;
							case 5:
								EventLogger.getInstance().logTutorialStep(10);
								break;
						}
					}

				}


			}
		});
        
		// Rebuilds the requirement row when "NotifyUpdateWindows" is fired, so counts and colours
		// follow inventory changes while the dialog is open.
		updateListener = new EventListener("NotifyUpdateWindows") {
			@Override
			public void onEvent(Object arg0, Object arg1) {
				populateResources();
			}
		};
		EventBus.getInstance().addListener(updateListener);

		dialog.show();
	}
	
	/**
	 * Counts entries whose needed amount converts to more than zero. For example, {wood: 5, stone:
	 * 0, iron: 2} gives 2.
	 */
	private int countResources(HashMap<String, Object> data) {
		int resourceCount = 0;
		
		@SuppressWarnings("rawtypes")
		Iterator entries = data.keySet().iterator();
		while (entries.hasNext()) {
			String resourceId = (String) entries.next();
			int needed = CommonUtils.toInt(data.get(resourceId));
			 if (needed > 0)  resourceCount++;
		}
		
		return resourceCount;
	}
	
	/**
	 * Chooses between a blueprint cell, resource cells or no requirements. The arrows are hidden
	 * first and shown again only for more than two positive resources. The blueprint branch
	 * ignores hideResources. With no requirements, resourceContainer keeps its previous value,
	 * which is null on the first call.
	 */
	private void populateResources() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout arrowsLayout = (RelativeLayout) this.dialog.findViewById(R.id.scrollArrowLayout);
		arrowsLayout.setVisibility(View.GONE);
		
		if (blueprintId != null) {
			resourceContainer = (LinearLayout) dialog.findViewById(R.id.resourceLeyout);
			
			
			params.gravity = Gravity.CENTER;
			resourceContainer.setLayoutParams(params);

			addBlueprintRow(resourceContainer);
			
			TextView textView = (TextView) this.dialog.findViewById(R.id.requirements);
			textView.setVisibility(View.VISIBLE);
		} else if (resources != null && !hideResources) {
			resourceContainer = (LinearLayout) dialog.findViewById(R.id.resourceLeyout);

			// A count of 1 centres the single cell, and 2 or more left-align the row. Only a count
			// of 3 or more adds the arrows, since two cells are expected to fit.
			if (countResources(resources) > 1) {
				params.gravity = Gravity.LEFT;
				resourceContainer.setLayoutParams(params);
			} else {
				params.gravity = Gravity.CENTER;
				resourceContainer.setLayoutParams(params);
			}

			if (countResources(resources) > 2) {
				arrowsLayout.setVisibility(View.VISIBLE);
			}
			addResourceRows(resourceContainer);

			TextView textView = (TextView) this.dialog.findViewById(R.id.requirements);
			textView.setVisibility(View.VISIBLE);
		} else {
			TextView textView = (TextView) this.dialog.findViewById(R.id.requirements);
			textView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Snaps back to the start of the current cell, or one whole cell back when already aligned.
	 * With cells of 100px, scrollX 250 goes to 200, 200 goes to 100, and 0 stays put. The arrows
	 * are then re-tinted with the same end test as the touch listener.
	 */
	private void scrollLeft(HorizontalScrollView scrollView) {
		int scrollPosition = scrollView.getScrollX();
		if (resourceContainer.getChildCount() > 0) {
			ColorMatrix matrix = new ColorMatrix();
	        matrix.setSaturation(0);
	        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
	        
			int cellWidth = resourceContainer.getChildAt(0).getWidth();
			int cellPosition = scrollPosition % cellWidth;
			if (cellPosition != 0) {
				int newScrollPosition = scrollPosition - cellPosition;
				scrollView.scrollTo(newScrollPosition, scrollView.getScrollY());
			} else if (cellPosition == 0 && scrollPosition != 0){
				int newScrollPosition = scrollPosition - cellWidth;
				scrollView.scrollTo(newScrollPosition, scrollView.getScrollY());
			}
					
			if (scrollView.getScrollX() == 0) {
				leftArrow.setColorFilter(filter);
				rightArrow.setColorFilter(null);
			} else if (scrollView.getScrollX() + scrollView.getWidth() >= cellWidth * resourceContainer.getChildCount()) {
				rightArrow.setColorFilter(filter);
				leftArrow.setColorFilter(null);
			} else {
				leftArrow.setColorFilter(null);
				rightArrow.setColorFilter(null);
			}	
		}
	}
	
	/**
	 * Moves to the start of the next cell. With cells of 100px, scrollX 250 is 50 from the
	 * boundary and goes to 300, while 200 goes to 300. HorizontalScrollView.scrollTo clamps the
	 * value to the largest scroll possible.
	 */
	private void scrollRight(HorizontalScrollView scrollView) {
		int scrollPosition = scrollView.getScrollX();
		if (resourceContainer.getChildCount() > 0) {
			ColorMatrix matrix = new ColorMatrix();
	        matrix.setSaturation(0);
	        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			
			int cellWidth = resourceContainer.getChildAt(0).getWidth();
			int distanceToNext = cellWidth - scrollPosition % cellWidth;
			int newScrollPosition = 0;
			if (distanceToNext != 0) {
				newScrollPosition = scrollPosition + distanceToNext;
				scrollView.scrollTo(newScrollPosition, scrollView.getScrollY());
			} else if (distanceToNext == 0 && scrollPosition != 0){
				newScrollPosition = scrollPosition + cellWidth;
				scrollView.scrollTo(newScrollPosition, scrollView.getScrollY());
			}

			if (scrollView.getScrollX() == 0) {
				leftArrow.setColorFilter(filter);
				rightArrow.setColorFilter(null);
			} else if (scrollView.getScrollX() + scrollView.getWidth() >= cellWidth * resourceContainer.getChildCount()) {
				rightArrow.setColorFilter(filter);
				leftArrow.setColorFilter(null);
			} else {
				leftArrow.setColorFilter(null);
				rightArrow.setColorFilter(null);
			}	
		}
	}

	/**
	 * Clears the container and adds one blueprint cell. It shows green "1 pcs" when collected
	 * parts reach the required count, otherwise red "0/1". Tapping the cell starts
	 * confirmBlueprintPurchase. isMaterial is false, so the icon goes into npcEmpty.
	 */
	private void addBlueprintRow(LinearLayout rootLayout) {
		rootLayout.removeAllViews();

		String imageId = "resources/blueprint/" + blueprintId + "_price.png";
		String actionName = c.h().b().getString(R.string.blueprint);

		String resourceDesc = actionName + " \"" + IslandGameController.getLocalizedString(blueprintId) + "\"";
		String available = String.valueOf(ServiceLocator.getUserProfile().getBlueprintManager().getCollectedPartsCount(blueprintId));
		String needed = String.valueOf(ServiceLocator.getUserProfile().getBlueprintManager().getRequiredPartsCount(blueprintId));

		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
						confirmBlueprintPurchase();
			}
		};

		boolean hasAll = (Integer.parseInt(available) >= Integer.parseInt(needed));
		String description = hasAll ? "1 " + IslandGameController.getLocalizedStringById(R.string.soc_pcsText) :  "0" + "/" + "1" ;
		String[] words = resourceDesc.split(" ");
		// A localized name of exactly two words breaks the label after its first word. For
		// example, Blueprint "Solar Tower" splits into [Blueprint, "Solar, Tower"] and shows
		// Blueprint, then a new line with "Solar Tower".
		View view = createResourceCell(imageId, IslandGameController.getLocalizedString(blueprintId).split(" ").length == 2 ? words[0] + "\n" + words[1] + " " + words[2] : resourceDesc, description, hasAll ? Color.argb(255, 0, 153, 0) : Color.argb(255, 220, 20, 60), false, listener, true);
		rootLayout.addView(view);
	}
	
	/**
	 * Lists ids in resourcesOrder or sorts them by ascending GameConfig.getResourcePrice; prices
	 * 50 and 10 put the 10 first. Entries needing zero or less are skipped. Only the first added
	 * cell gets isFirst, because i counts only added cells.
	 */
	private void addResourceRows(LinearLayout rootLayout) {
		rootLayout.removeAllViews();
		ArrayList<String> list = new ArrayList<String>();
		
		if (resourcesOrder != null && resourcesOrder.size() > 0) {
			// The order list is used directly; ids in resources that are missing from it are never
			// shown.
			list = resourcesOrder;
		} else {
			@SuppressWarnings("rawtypes")
			Iterator entries = resources.keySet().iterator();
			while (entries.hasNext()) {
				String resourceId = (String) entries.next();
				list.add(resourceId);
			}
			
			Collections.sort(list, new Comparator()
					{ 
						public int compare(Object obj1, Object obj2) 
						{ 
							String s1 = (String)obj1; 
							String s2 = (String)obj2;
							return compareByPrice(s1, s2); 
						}
						
						public int compareByPrice(String s1, String s2) {
							int price1 = GameConfig.getResourcePrice(s1);
							int price2 = GameConfig.getResourcePrice(s2);
							
							return price1 - price2;
						}
					}); 
		}

        int i = 0;
		for (String resourceId : list) {
			String imageId = resourceManager.getResourceIcon(resourceId);
			String resourceDesc = IslandGameController.getLocalizedString(resourceManager.getResourceNameKey(resourceId));
			int needed = CommonUtils.toInt(resources.get(resourceId));
			int available = (int) resourceManager.getResourceCount(resourceId);
			// Negative when the player holds more than needed, which the click routing treats like
			// having enough.
			final int remaining = needed - available;
			
			// With extraOptions, a tap buys only when "buyingFabricResourcesAllowed" is set and
			// the resource is a fabric resource; every other tap shows info. Without extraOptions,
			// a tap shows info when enough is held or the resource is a fabric resource, otherwise
			// it buys the shortfall.
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
                    if (extraOptions != null)
                    {
                        if (CommonUtils.toBoolean(extraOptions.get("buyingFabricResourcesAllowed")) && ServiceLocator.getUserProfile().getResourceManager().isFabricResource(resourceId)) {
                            buyResource(resourceId, remaining);
                        } else {
                            WindowUtils.showResourceInfo(resourceId);
                        }
                    }   else if (remaining <= 0 || ServiceLocator.getUserProfile().getResourceManager().isFabricResource(resourceId)) {
                        WindowUtils.showResourceInfo(resourceId);
                    } else {
						buyResource(resourceId, remaining);
					}
				}
			};
			
			if (needed > 0) {
				String description;
				int color;
				// For example, needing 5 while holding 3 shows red "3/5", and holding 7 shows
				// green "5 pcs".
				if (available < needed) {
					color = Color.argb(255, 220, 20, 60);
					description = available + "/" + needed;
				} else {
					color = Color.argb(255, 0, 153, 0);
					description = String.valueOf(needed) + " " + IslandGameController.getLocalizedStringById(R.string.soc_pcsText);
				}
				View view = i == 0 ? createResourceCell(imageId, resourceDesc, description, color, true, listener, true) : createResourceCell(imageId, resourceDesc, description, color, true, listener, false);
				i++;
				rootLayout.addView(view);
			}
		}
	}

	/**
	 * GameConfig's shop price list is fetched first. When nothing is affordable, purchaseDisabled
	 * turns on for the rest of this window. Otherwise the count is capped at the affordable
	 * amount: needing 8 while 5 are affordable opens the slider with 5 for both limit arguments.
	 */
	private void buyResource(String resourceId, int count) {
		GameConfig.getInstance().getShopResourcesWithPrice();
		if (!purchaseDisabled) {
			int resourcePrice = GameConfig.getResourcePrice(resourceId);
			int resourceCount = ServiceLocator.getUserProfile().getResourceManager().getAffordableCount(resourcePrice);
			if (resourceCount <= 0) {
				purchaseDisabled = true;
			} else {
				if (count >= resourceCount)
					count = resourceCount;

				BuySliderDialog.showWithLimits(resourceId, resourcePrice, count, count);
			}
		}
	}

	
	
	/**
	 * Inflates one requirement cell. Cells after the first get a 4dp left margin. Materials show
	 * the empty NPC background with the icon in resourceIcon; otherwise the bitmap goes into
	 * npcEmpty. As an ARGB int, -1 is opaque white, so passing white leaves the default text
	 * colour.
	 */
	private View createResourceCell(String imageId, String resourceDesc, String description, int color, boolean isMaterial, OnClickListener listener, boolean isFirst) {
		
		
		RelativeLayout cellLayout = (RelativeLayout)((LayoutInflater)c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.building_resource_cell, null, false);
		if (!isFirst) {
			TableRow.LayoutParams params = new TableRow.LayoutParams (TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			params.setMargins(CommonUtils.toInt(4.0f * density), 0, 0, 0);
			cellLayout.setLayoutParams(params);
		}
		if (listener != null) {
			cellLayout.setOnClickListener(listener);
		}
		
		TextView resourceTextView = (TextView)cellLayout.findViewById(R.id.resourceDesc);
		ImageView resourceImageView = (ImageView)cellLayout.findViewById(R.id.resourceIcon);
		TextView countTextView = (TextView)cellLayout.findViewById(R.id.countText);
        ImageView npcEmpty = (ImageView)cellLayout.findViewById(R.id.npcEmpty);

        if (isMaterial) {
            try {
				npcEmpty.setBackgroundResource(R.drawable.npc_icon_empty);
			} catch (Exception e){
				Log.e("Building", "icon item lost");
			}
            try {
                resourceImageView.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/" + imageId));
            } catch(Exception ex) {
                Log.e("Building", "icon item lost");
            }
        } else {
            try {
                npcEmpty.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/" + imageId));
            } catch(Exception ex) {
				Log.e("Building", "icon item lost");
			}
        }
		
		resourceTextView.setText(resourceDesc);
		countTextView.setText(description);
		if (color != -1)
			countTextView.setTextColor(color);
		
		return cellLayout;
	}

	/**
	 * Plays the click sound and dismisses, which triggers the dismiss listener's flag reset and
	 * listener removal.
	 */
	private void closeDialog() {
		SoundManager.playEffect(R.raw.mouse_click);
		dialog.dismiss();
	}

	/**
	 * Checks canBuild, where the third argument is false for free or certificate builds and the
	 * sixth is true only without extraOptions. When it passes, the build options are gathered, the
	 * shop, valentine and chest pursuit windows are hidden, and "ActionPlaceBuilding" is fired.
	 * When canBuild fails, nothing more happens here.
	 */
	private void placeBuilding(String cert, HashMap<String, Object> extraOptions, PlacementController.CompletionListener completion) {
		boolean canBuild = false;
		if (extraOptions != null && extraOptions.containsKey("forFree")) {
			 canBuild = ServiceLocator.getMapController().getBuildingManager().canBuild(buildingId, true, false, true, true, extraOptions == null, extraOptions);
		} else {
			if (cert != null)
				canBuild = ServiceLocator.getMapController().getBuildingManager().canBuild(buildingId, true, false, true, true, extraOptions == null, extraOptions);
			else
				canBuild = ServiceLocator.getMapController().getBuildingManager().canBuild(buildingId, true, true, true, true, extraOptions == null, extraOptions);
		}

		if (canBuild) {
			SoundManager.playEffect(R.raw.mouse_click);
			HashMap<String, Object> buildingOptions = new HashMap<String, Object>();
			if (cert != null) {
				ServiceLocator.getEventLog().logCertificateUse(cert);
				// The "build_world_wonder" certificate maps to "instant_world_wonder", and any
				// other certificate to "building_by_cert". A "forFree" key then overwrites either
				// of these.
				if (cert.equals("build_world_wonder"))
				buildingOptions.put("buildOptions", "instant_world_wonder");
				else
				buildingOptions.put("buildOptions", "building_by_cert");
			}

			if (extraOptions != null && extraOptions.containsKey("forFree")) {
				buildingOptions.put("buildOptions", "building_for_free");
			}

			if (completion != null) {
				buildingOptions.put("listener", completion);
			}

			if (extraOptions != null) {
				buildingOptions.put("customInfo", extraOptions);
			}

			EventBus.getInstance().notifyListeners("ActionHideShop", null, null);
			EventBus.getInstance().notifyListeners("ActionValentineWindowHide", null, null);
			EventBus.getInstance().notifyListeners("ActionCloseChestPursuit", null, null);
			EventBus.getInstance().notifyListeners("ActionPlaceBuilding", buildingOptions, buildingId);
		}
	}
	
	/**
	 * Only places when the collected parts reach the required count. If canPlace fails, the dialog
	 * still closes and the warehouse and shop are hidden, but no placement starts. Too few parts
	 * shows an error message instead.
	 */
	private void placeFromStock() {
		BlueprintManager blueprintManager  = ServiceLocator.getUserProfile().getBlueprintManager();
		int available = blueprintManager.getCollectedPartsCount(blueprintId);
		int needed = blueprintManager.getRequiredPartsCount(blueprintId);
		if (available >= needed) {
			if (ServiceLocator.getMapController().getBuildingManager().canPlace(buildingId)) {
				dialog.dismiss();
				EventBus.getInstance().notifyListeners("ActionHideWarehouse", null, null);
				EventBus.getInstance().notifyListeners("ActionHideShop", null, null);
				// The "ActionPlaceBuilding" event is fired from inside the callback passed to
				// g.a().a, whose method receives a GL10; no options map is sent.
				g.a().a(new g.a_2() {
					@Override
					public void a(javax.microedition.khronos.opengles.GL10 gl) {
						EventBus.getInstance().notifyListeners("ActionPlaceBuilding", null, buildingId);
					}
				});
			} else {
				dialog.dismiss();
				EventBus.getInstance().notifyListeners("ActionHideWarehouse", null, null);
				EventBus.getInstance().notifyListeners("ActionHideShop", null, null);
			}
		} else {
			MessageDialog.show(c.h().b().getString(R.string.cantBuyRegionTitleError),
					c.h().b().getString(R.string.notCompletedBlueprintError), null, null,
					c.h().b().getString(R.string.buttonCloseText), null);
		}
	}

	
	/**
	 * Restricted or closeOnly windows only show an alert. The cost is the per-part "money2" price
	 * times the missing parts; 15 per part with 3 missing costs 45. "quantum_generator" can never
	 * be bought here. When money falls short, a yes/no prompt leads to buyAllBlueprints, which
	 * then reports the lack of money.
	 */
	private void confirmBlueprintPurchase() {
		ArrayList<Integer> missingPieces = ServiceLocator.getUserProfile().getBlueprintManager().getMissingParts(blueprintId);
		// The "money2" value must be an Integer, or the cast throws.
		int blueprintPrice = (Integer) ServiceLocator.getUserProfile().getBlueprintManager().getBlueprintInfo(blueprintId).get("money2");
		
		int cost = blueprintPrice * missingPieces.size();
		Resources r = c.h().b().getResources();
		
		if (restricted || closeOnly) {
			String title = IslandGameController.getLocalizedString(blueprintId);
			String text = c.h().b().getString(R.string.blueprintUniqueBuildingAlert);
			String cancelText = c.h().b().getString(R.string.buttonCancelText);
			String okText = c.h().b().getString(R.string.buttonOkText);

			MessageDialog.show(title, text, okText, null, null, null);
			return;
		}
		
		if (ServiceLocator.getUserProfile().getMoney2() >= cost) {
			if (missingPieces != null) {
				// With every part already collected, a message is shown instead of a purchase.
				if (missingPieces.size() == 0) {
					String title = IslandGameController.getLocalizedString(blueprintId);
					String text = c.h().b().getString(R.string.youHaveAllBlueprintText);
					String cancelText = c.h().b().getString(R.string.buttonCancelText);

					MessageDialog.show(title, text, null, null, cancelText, null);
				} else {
					if (blueprintId.equals("quantum_generator")) {
						String title = IslandGameController.getLocalizedString(blueprintId);
						String text = c.h().b().getString(R.string.blueprintUniqueBuildingAlert);
						String cancelText = c.h().b().getString(R.string.buttonCancelText);

						MessageDialog.show(title, text, null, null, cancelText, null);
					} else
						buyAllBlueprints();
				}
			}
		} else {
			if (blueprintId.equals("quantum_generator")) {
				String title = IslandGameController.getLocalizedString(blueprintId);
				String text = c.h().b().getString(R.string.blueprintUniqueBuildingAlert);
				String cancelText = c.h().b().getString(R.string.buttonCancelText);

				MessageDialog.show(title, text, null, null, cancelText, null);
			} else {
				BlueprintManager blueprintManager  = ServiceLocator.getUserProfile().getBlueprintManager();
				String title = r.getString(R.string.warningTitleText);
				String text = r.getString(R.string.blueprintBuyAllAcception);
				String okText = r.getString(R.string.buttonYesText);
				String cancelText = r.getString(R.string.buttonNoText);
				text = String.format(text, blueprintManager.getBlueprintName(blueprintId), cost);

				MessageDialog.show(title, text, okText, new MessageDialog.Callback() {
					@Override
					public void onConfirm() {
						buyAllBlueprints();
					}
				}, cancelText, null);
			}
		}
	}

	/**
	 * Recomputes the cost from current data and shows "not enough money" when it can't be paid.
	 * Otherwise it asks for confirmation. On confirm, each missing part is added once, the cost is
	 * deducted, the event is logged, the row is redrawn and "NotifyBlueprintBought" is fired.
	 */
	protected void buyAllBlueprints() {
		final ArrayList<Integer> missingParts = ServiceLocator.getUserProfile().getBlueprintManager().getMissingParts(blueprintId);
		int blueprintPrice = (Integer) ServiceLocator.getUserProfile().getBlueprintManager().getBlueprintInfo(blueprintId).get("money2");
		// The cost is captured here and charged unchanged when the player later confirms.
		final int cost = blueprintPrice * missingParts.size();

		if (ServiceLocator.getUserProfile().getMoney2() < cost) {
			WindowUtils.showNotEnoughMoney(1);
		} else {
			Resources res = c.h().b().getResources();
			String title = IslandGameController.getLocalizedString(blueprintId);
			String emoneyTitle = res.getString(R.string.blueprintBuyAllAcception);
			String message = String.format(emoneyTitle, IslandGameController.getLocalizedString(blueprintId), String.valueOf(cost));
			String cancelText = c.h().b().getString(R.string.buttonCancelText);
			String buyText = c.h().b().getString(R.string.buttonBuyText);
			
			MessageDialog.show(title, message, buyText, new MessageDialog.Callback() {
				@Override
				public void onConfirm() {
					for(int i = 0; i < missingParts.size(); i++)
						ServiceLocator.getUserProfile().getBlueprintManager().addParts(blueprintId, missingParts.get(i), 1);
	
					ServiceLocator.getUserProfile().addMoney2(-cost);
					EventLogger.getInstance().logEvent("egi", "type", "blueprint", "cost", cost, "itemId", BuildingInfoWindow.this.blueprintId);

					// resourceContainer is set only by populateResources, which ran in the
					// constructor, so the blueprint row is normally present to redraw.
					if (resourceContainer != null) {
						addBlueprintRow(resourceContainer);
						TextView textView = (TextView) dialog.findViewById(R.id.requirements);
						textView.setVisibility(View.VISIBLE);
					} else {
						TextView textView = (TextView) dialog.findViewById(R.id.requirements);
						textView.setVisibility(View.GONE);
					}
					
					EventBus.getInstance().notifyListeners("NotifyBlueprintBought", null, null);
				}
			}, cancelText, null);
		}
	}


	/**
	 * Adds an overlay holding a positioned child layout and attaches a TutorialArrow at 270 to it.
	 * The x offset is half the width left over beside the main button, minus (56 + 30)dp. For
	 * example, a 400px container, a 200px button and density 2 give 100 - 172 = -72 before scr.a
	 * is added.
	 */
	private void highlightButton(d scr, RelativeLayout rootLayout, float dWidth, float dHeight) {
		float density = c.h().b().getResources().getDisplayMetrics().density;
		RelativeLayout layout = new RelativeLayout(c.a);
		layout.setLayoutParams(new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		RelativeLayout layout2 = new RelativeLayout(c.a);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		int mainButtonWidth = ((RelativeLayout)dialog.findViewById(R.id.mainButtonLayout)).getWidth();
		int buttonContainerWidth = ((RelativeLayout)dialog.findViewById(R.id.buttonLayout)).getWidth();
		// The difference is halved in integer arithmetic before widening, so an odd gap such as
		// 199 yields 99.
		float interval = (buttonContainerWidth - mainButtonWidth) / 2;
		int buttonMarginLeft = 30;
		float x = interval - (56 * density + buttonMarginLeft * density);
		Log.e("density", String.valueOf(density));
		p.leftMargin = (int) (x + scr.a);
		p.topMargin = (int) (scr.b + dHeight);
		layout2.setLayoutParams(p);



		layout.addView(layout2, p);
		
		rootLayout.addView(layout, layout.getLayoutParams());
		new TutorialArrow(dialog, 270, layout2);
		
	}
	
}
