/*
 * Shows a modal offer for one chest pursuit pack, with its title, icon, text and a row per reward,
 * and lets the player pay for it with event points. show() builds the window on the view thread,
 * and a static flag lets only one window open at a time. The buy button runs buy(), which either
 * asks for confirmation and then deducts points, grants the items, notifies and logs, or offers to
 * buy the missing points. An "ActionUpdateChestPursuitPackWindow" notification re-runs update() to
 * refresh the button against the current point balance.
 */
package com.garsanex.android.island.ui.chestpursuit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.blueprints.BlueprintPart;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlueprintWindow;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.WarehouseWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ChestPursuitPackWindow extends WindowDialog {

	/**
	 * Kept as a field so that the dismiss handler removes the same observer instance that
	 * createLandScapeDialog registered.
	 */
	private NotificationObserver updateWindow;
	/**
	 * Static, so it blocks a second window across all instances. It is set in show() and cleared
	 * only on dismiss or initDialogFail; until one of those runs, show() does nothing.
	 */
	private static boolean showed = false;
	private Params mParams;
	private String mPointsId;
	private String mPointsName2;
	private String mNotEnoughResourcesAlert;
	private HashMap<String, Object> mPackInfo;
	private TextView mButtonText;
	private ImageView mBuyForImage;
	private Button btn_close;
	private Event mEvent;
	/**
	 * Icon file for the "buy for" image. It stays null when the pack was affordable at creation,
	 * and update() then falls back to the default icon.
	 */
	private String iconName;
	/**
	 * Static; true while the purchase confirmation alert is open, so further taps on the buy
	 * button are ignored. It is cleared by No/cancel or by showAfterBuyAlert.
	 */
	private static boolean buyAlertShow = false;

	public static void show(HashMap<String, Object> packinfo, Event event, String icon) {

		if (showed)
			return;
		showed = true;
		// Construction is posted to the GL view's queue, so the caller returns at once and the
		// dialog is built later on the UI thread.
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new ChestPursuitPackWindow(packinfo, event, icon);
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
		// All texts and keys come from the event options; "points_id" selects which point balance
		// is read and charged.
		final HashMap<String, Object> options = mParams.event.getOptions();
		mEvent = mParams.event;
		mPackInfo = mParams.packinfo;
		mPointsId = (String) options.get("points_id");
		mPointsName2 = (String) options.get("points_name_2");
		mNotEnoughResourcesAlert = (String) options.get("not_enough_points_alert");

		dialog().setContentView(R.layout.chest_pursuit_pack_view);

		dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Cleanup runs on the GL view's event queue: it resets the single-window flag,
				// unregisters the observer and then discards the window.
				CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
					@Override
					public void run() {
						showed = false;
						NotificationCenter.defaultCenter().removeObserver(updateWindow);
						discard();
					}
				});
			}
		});

		dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				appear();
			}
		});

		TextView text1 = (TextView) dialog().findViewById(R.id.textView1);
		text1.setText((String) mParams.packinfo.get("title"));
		ImageView image = (ImageView) dialog().findViewById(R.id.imageView1);
		Bitmap bitmapImage = ServiceLocator.getContentService().getImage(mParams.icon);
        if (bitmapImage != null) {
            image.setImageBitmap(bitmapImage);
         }
		TextView text2 = (TextView) dialog().findViewById(R.id.textView2);
		text2.setText((String) mParams.packinfo.get("text"));
		mButtonText = (TextView) dialog().findViewById(R.id.btn_close_text);
		btn_close = (Button) dialog().findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!buyAlertShow)
					buy(mParams.packinfo, options);
			}
		});
		// Default label with the cost filled in; the next branch replaces it when the player can
		// already afford the pack. The cost must print as a plain integer such as 50 or "50",
		// otherwise Integer.valueOf throws.
		mButtonText.setText(String.format(Game.getStringById(R.string.random_chests_open_button),
					Integer.valueOf(String.valueOf(mPackInfo.get("cost")))));

        mBuyForImage = ((ImageView) dialog().findViewById(R.id.buy_for_icon));
		// Example: cost 50 with a balance of 60 shows the "take" text and hides the icon; with a
		// balance of 40 it keeps the cost text and shows the style icon.
		if (AndroidHelpers.getIntValue(mPackInfo.get("cost")) <=
				ServiceLocator.getProfileState().getChestPursuitPoints(mPointsId)) {
			mButtonText.setText(Game.getStringById("soc_action_take"));
			mBuyForImage.setVisibility(View.GONE);
		}
		else {
			// A style such as "gold" gives "pursuit_gold.png"; a missing or empty style uses the
			// diamond icon.
			if (options.containsKey("style") && !options.get("style").equals("")) {
				iconName = String.format("pursuit_%s.png", (String) options.get("style"));
			} else {
				iconName = "pursuit_diamond.png";
			}

			Bitmap bitmap = ServiceLocator.getContentService().getImage(iconName);
			if (bitmap != null)
				mBuyForImage.setImageBitmap(bitmap);
		}

		View cancel = (Button)dialog().findViewById(R.id.but_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionCancel();
			}
		});

		LinearLayout layout = (LinearLayout)dialog().findViewById(R.id.linearLayout1);

		// The pack must carry a "resources" list; each entry becomes one row built by getView, in
		// list order.
		ArrayList<HashMap<String,Object>> resources = (ArrayList<HashMap<String,Object>>)mParams.packinfo.get("resources");
		for (HashMap<String,Object> resource : resources) {
			View view = getView(resource);
			layout.addView(view);
		}

		// The observer is registered only after show(), so update notifications posted earlier are
		// not seen by this window.
		dialog().show();

		updateWindow = new NotificationObserver("ActionUpdateChestPursuitPackWindow") {
			@Override
			public void onMessage(Object sender, Object data) {
				update();
			}
		};
		NotificationCenter.defaultCenter().addObserver(updateWindow);
	}

    public ChestPursuitPackWindow(HashMap<String, Object> packInfo, Event event, String icon) {
        mParams = new Params(packInfo, event, icon);
        createDialog();
    }

    private class Params {

        public HashMap<String, Object> packinfo;
        public Event event;
        public String icon;

        public Params(HashMap<String, Object> packinfo, Event event, String icon) {
            this.packinfo = packinfo;
            this.event = event;
            this.icon = icon;
        }
    }

    /**
     * Builds one reward row. It resolves a type for the entry, then uses the type to pick the
     * label, icon, count format and info-tap action. Both id and resId start as the entry id; id
     * becomes the display text while resId keeps the key used for icons and info windows.
     */
    private View getView(HashMap<String,Object> res) {
		int blueprintNumber = 0;
        Bitmap bitmap = null;
		String type = null;
		View.OnClickListener listener = null;

		ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
		int colichestvoResources = AndroidHelpers.getIntValue(res.get("count"));
		String id = (String)res.get("id");
		String resId = id;
		type = (String)res.get("type");
		// With no explicit type, the resource manager classifies the id.
		if (type == null)
			type = resourceManager.resourceType(id);
		// Untyped ids are classified by their shape: money1, money2 and xp count as stats, ids
		// without an underscore as whole blueprints, and ids ending in a numeric suffix as
		// blueprint parts.
		if (type == "none") {
			if (id.equals("money1") || id.equals("money2") || id.equals("xp"))
				type = "stat";
			else {
				if (id.contains("_")) {
					// Example: "tower_3" yields "3", which parses, so the entry is a blueprint
					// part; "iron_bar" fails to parse, and the type stays "none" after the stack
					// trace is printed.
					int lastPart = id.lastIndexOf("_") + 1;

					// a numeric suffix marks a blueprint part
					try {
						String number = id.substring(lastPart);
						Integer.parseInt(number);
						type = "blueprint_part";
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					type = "blueprint";
				}
			}
		}

		// A final copy of the count, so the info listener can capture it.
		final int count = colichestvoResources;

		Activity activity = CCDirector.sharedDirector().getActivity();
		LayoutInflater layoutInflater = (LayoutInflater)activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout relativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.donat_pursuit_chestbutton, null,false);
		ImageView img = (ImageView)relativeLayout.findViewById(R.id.imageView3);
		if (type != null) {
			// contains() matches both "blueprint" and "blueprint_part". For a part, resId becomes
			// the parent blueprint name and the part number is kept for the info window.
			if (type.contains("blueprint")) {
				BlueprintsManager bpm = ServiceLocator.getProfileState().getBlueprintManager();
				if (type.equals("blueprint_part")) {
					BlueprintPart part = bpm.getBlueprintPart(id);
					blueprintNumber = part.getNumber();
					resId = part.getBlueprintName();
					bitmap = bpm.createBlueprintShopBitmap(resId, String.valueOf(blueprintNumber), false, false);
					id = bpm.getBlueprintShortName(resId, blueprintNumber);

				} else {
					bitmap = bpm.createBlueprintShopBitmap(id, null, false, false);
					id = bpm.getBlueprintName(id);
				}

			} else if (type.equals("building")){
				// The label becomes the localized building name. A NullPointerException from the
				// icon lookup leaves the bitmap null, so the row shows no image.
				id = Game.getStringById(id);
				try {
					InputStream in = BitmapHelpers.getBuildingIcon(resId);
					bitmap = BitmapFactory.decodeStream(in);
				} catch (final NullPointerException e) {
					e.printStackTrace();
				}
			}
			else {
				String iconNamew = null;
				// Stats use a large icon named after the id, for example "big_xp.png"; other
				// resources use their discount icon from the "icons/" folder.
				if (type.equals("stat")) {
					id = Game.getStringById(id);
					iconNamew = "big_" + resId + ".png";
				}
				else {
					id = resourceManager.resourceName(id);
					iconNamew = "icons/" + resourceManager.resourceIconDiscount(resId);
				}
				bitmap = ServiceLocator.getContentService().getImage(iconNamew);
			}
		} else {
			id = "";
		}

		img.setImageBitmap(bitmap);
		TextView text = (TextView)relativeLayout.findViewById(R.id.TextView1);
		text.setText(id);

		TextView ob = (TextView)relativeLayout.findViewById(R.id.textView2);
		// Stats show the bare number; other items add the pieces suffix, so a count of 5 reads "5"
		// followed by that text.
		if (type.equals("stat"))
			ob.setText(String.valueOf(colichestvoResources));
		else
			ob.setText(String.valueOf(colichestvoResources) + " " + Game.getStringById(R.string.soc_pcsText));
		ob.setTextColor(Color.parseColor("#006400"));
		final ImageView imgView = (ImageView)relativeLayout.findViewById(R.id.imageView2);
		// Final copies for the anonymous listener; itemId is resId, so parts resolve to their
		// parent blueprint.
		final String type2 = type;
		final String itemId = resId;
		final int partNumber = blueprintNumber;

		View.OnClickListener infoListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (type2 != null) {
					if (type2.equals("blueprint")) {
						BlueprintWindow.showWholeBlueprint(itemId, count);
					} else if (type2.equals("blueprint_part")) {
						BlueprintWindow.showBlueprintPart(itemId, partNumber, count);
					} else if (type2.equals("cert")) {
						// Certificates for buildings drop the six-character "build_" prefix, so
						// "build_mill" opens the info window for "mill".
						if (itemId.startsWith("build_")) {
							String bId = itemId.substring(6);
							InfoWindow.show(bId, true, true);
						} else {
							WindowUtils.showResourceInfo(itemId);
						}
					} else if (type2.equals("building")) {
						InfoWindow.show(itemId, true, true);
					} else if (type2.equals("chest_bonus")) {
						WindowUtils.showChestBonusCraftWindow(itemId, null, null, 3);
					} else {
						WindowUtils.showResourceInfo(itemId);
					}
				}
			}
		};

		// Stat rows hide the info icon and get no listener, so tapping their image does nothing;
		// every other row gets the info listener on both views.
		if (type != null) {
			if (type.equals("stat")) {
				imgView.setVisibility(View.INVISIBLE);
			} else {
				imgView.setVisibility(View.VISIBLE);
				listener = infoListener;
			}
		} else {
			listener = infoListener;
		}

		if (listener != null)
			imgView.setOnClickListener(listener);
		img.setOnClickListener(listener);

		return relativeLayout;
	}

	public void actionCancel() {
		SoundSystem.playSound(R.raw.mouse_click);
		// Dismissing fires the dismiss listener, which clears the static flag and removes the
		// observer.
		dialog().dismiss();
	}

	private void buy(final HashMap<String, Object> resourcesInfo, final HashMap<String, Object> options) {
		final int price = Integer.valueOf(String.valueOf(resourcesInfo.get("cost")));
		// Affordability is checked by testing whether the negated price can be applied to the
		// pack's point balance.
		if (ServiceLocator.getProfileState().canApplyChestPursuitPoints(-price, (String)options.get("points_id"))) {
			buyAlertShow = true;
			final String title = (String)mPackInfo.get("title");
			String template;
			// The options may supply their own message template; either way it is formatted with
			// the price and the points name.
			if (options.containsKey("getChestPusuitWarningTextFormat"))
				template = (String)options.get("getChestPusuitWarningTextFormat");
			else
				template = Game.getStringById("tryBuyChestPursuit2");

            final String value0 = (String)options.get("points_name_2");
			final String message = String.format(template, price, value0);
			final String okButtonTitle = Game.getStringById("buttonYesText");
			final String noButtonTitle = Game.getStringById("buttonNoText");

            AlertLayer.OnClickListener onOkClicked = new AlertLayer.OnClickListener() {
				@Override
				public void onClick() {
					// The purchase completes in order: charge the points, grant each reward item,
					// play a sound, close the window, broadcast the purchase, log it and show the
					// follow-up alert.
					ServiceLocator.getProfileState().applyChestPursuitPoints(-price, mPointsId, mEvent.eventId(), "NO_LOG");

					for (HashMap res : (ArrayList<HashMap>)resourcesInfo.get("resources")) {
						ServiceLocator.getProfileState().applyCommonItem(res);

					}
					SoundSystem.playSound(R.raw.click_to_collect_profit);
					dialog().dismiss();

					HashMap<String, Object> data = new HashMap<String, Object>();
					// The pack id is sent as an Integer, so it must be a numeric string.
					data.put("id", Integer.valueOf((String) resourcesInfo.get("id")));
					data.put("points_id", options.get("points_id"));
					if (options.containsKey("style"))
						data.put("style", options.get("style"));

					NotificationCenter.defaultCenter().postNotification("NotifyChestPursuitPackBought", null, data);

					// Seconds since event activation: for example, 90 000 ms elapsed logs 90.
					long time = (System.currentTimeMillis() - mEvent.activationTime())/1000;
					LogManager.instance().logEvent("event_chestpursuit_chest_bought", "id", (String)resourcesInfo.get("id"),
							"points_id", (String)options.get("points_id"), "time", time);

					showAfterBuyAlert();
				}
			};

			AlertLayer.OnClickListener onNoClicked = new AlertLayer.OnClickListener() {
				@Override
				public void onClick() {
					buyAlertShow = false;
				}
			};

			// Cancel behaves like No, so the flag is also cleared when the alert is closed without
			// a choice.
			AlertLayer.OnClickListener onCancelClicked = onNoClicked;

			AlertLayer.showAlert(title, message, okButtonTitle, onOkClicked, noButtonTitle, onNoClicked, onCancelClicked);
		}
		else {
			// In this branch buyAlertShow is not set, so the buy button keeps responding while the
			// alert is up.
			final String title = Game.getStringById("cantBuyChestPursuitTitle");
			final String message = mNotEnoughResourcesAlert;
			final String okButtonTitle = Game.getStringById("buttonCloseText");

			final String buyButtonTitle = Game.getStringById("purchasePointsBuy");
			AlertLayer.OnClickListener onCancelClicked = null;
			AlertLayer.OnClickListener onYesClicked = new AlertLayer.OnClickListener() {
				@Override
				public void onClick() {
					// Points still missing: a price of 50 with a balance of 35 asks the slider for
					// 15.
					int needPoints = price - ServiceLocator.getProfileState().getChestPursuitPoints(mPointsId);
					ChestPursuitSliderWindow.show(needPoints, price, mEvent);
				}
			};
			AlertLayer.OnClickListener onNoClicked = null;
			AlertLayer.showAlert(title, message, buyButtonTitle, onYesClicked, okButtonTitle, onNoClicked, onCancelClicked);
		}
	}
	private void showAfterBuyAlert() {
		// Clearing the flag here re-enables buying, since the confirmation alert has closed.
		buyAlertShow = false;
		Activity activity = CCDirector.sharedDirector().getActivity();
		final String message = activity.getString(R.string.scrollBoughtText);

		AlertLayer.OnClickListener onYesClicked = null;
		AlertLayer.OnClickListener onCancelClicked = null;

		final String okButtonTitle = activity.getString(R.string.resourcesBuyingTitle);
		final String buttonTitle = activity.getString(R.string.toWarehouse);

		// The warehouse button asks the chest pursuit screen to close through a notification, then
		// opens warehouse tab 2. The alert has no positive button.
		AlertLayer.OnClickListener buttonListener = new AlertLayer.OnClickListener() {
			@Override
			public void onClick() {
				NotificationCenter.defaultCenter().postNotification("ActionCloseChestPursuit",null,null);
				WarehouseWindow.show(2);
			}
		};

		AlertLayer.showAlert(okButtonTitle, message, null, onYesClicked, buttonTitle, buttonListener, onCancelClicked);
	}

	public void update() {
		// Posted to the GL view's queue so the views change on the UI thread. The "buy for" text
		// is set first and then replaced by "take" when the balance covers the cost, the same
		// order as at creation.
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				mButtonText.setText(String.format(Game.getStringById(R.string.buy_for_text),
								Integer.valueOf(String.valueOf(mPackInfo.get("cost")))));

				if (Integer.valueOf(String.valueOf(mPackInfo.get("cost"))) <=
						ServiceLocator.getProfileState().getChestPursuitPoints(mPointsId)) {
					mButtonText.setText(Game.getStringById("soc_action_take"));
					mBuyForImage.setVisibility(View.GONE);
				}
				else {
					if(iconName == null) {
						iconName = "pursuit_diamond.png";
					}

					Bitmap bitmap = ServiceLocator.getContentService().getImage(iconName);
					if (bitmap != null)
						mBuyForImage.setImageBitmap(bitmap);
				}
			}
		});
	}
}
