/*
 * Shows a sale window for a bundle of items described by a string-keyed map, with a countdown that
 * dismisses the window when it reaches zero. The static show method uses the shared opened flag so
 * that only one window is requested at a time. That flag is cleared again on dismiss, on a
 * cancelled wait and on a price-lookup error. The constructor fills the texts, adds one cell per
 * entry of "items" through createCell, and starts a one-thread scheduler that calls tick every
 * second. It then shows the dialog at once, or after a PurchaseManager2 price lookup when the
 * price text holds a %s placeholder. The buy button checks building limits before tryBuy starts
 * the purchase and closes the window.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.billing.ProductInfo;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.blueprint.BlueprintEntry;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class MasterPackDialog {
	private Dialog dialog;
	private TextView timerText;
	/**
	 * Seconds left on the countdown; each tick lowers it by one and clamps it at zero.
	 */
	private long remainingSeconds;
	/**
	 * One-thread scheduler that runs tick. It is shut down on dismiss, on timeout, on cancel and
	 * on error, and the lookup callback reads isShutdown to tell whether the countdown already
	 * ended.
	 */
	private ScheduledThreadPoolExecutor timer;
    /**
     * Non-null only while the price lookup's wait window is up; hideWaitDialog sets it back to
     * null.
     */
    private WaitDialog waitDialog;

	/**
	 * Shared by all instances. It is set before the window is built, so a second show call while
	 * construction is still pending does nothing.
	 */
	private static boolean opened = false;

	public static void show(final HashMap<String, Object> data, final long remainingSeconds) {
		if(!opened) {
			opened = true;
			// Only the construction is deferred into the Runnable; the flag is set right away in
			// this call.
			c.h().f().post(new Runnable() {
				@Override
				public void run() {
					new MasterPackDialog(data, remainingSeconds);
				}
			});
		}
	}

	/**
	 * data must hold an "items" list, because the cell loop and the buy check iterate it. The
	 * optional text keys are applied only when present, so otherwise the layout's own text stays.
	 */
	public MasterPackDialog(final HashMap<String, Object> data, long remainingSeconds) {
		Activity activity = c.h().b();
		dialog = new Dialog(activity, R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.master_pack_view);
		// Every dismissal, whether by timeout, the cancel button or a purchase, stops the
		// countdown and clears opened through a Runnable handed to c.h().f().a, so a later show
		// call can open a new window.
		dialog.setOnDismissListener(new Dialog.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				timer.shutdownNow();
				c.h().f().a(new Runnable() {
					@Override
					public void run() {
						opened = false;
					}
				});
			}
		});

		TextView tv = (TextView) dialog.findViewById(R.id.textView1);
		String title = (String) data.get("title");
		if(title != null) {
			tv.setText(title);
		}

		tv = (TextView) dialog.findViewById(R.id.sale_desc);
		String sale_desc = (String) data.get("sale_desc");
		if(sale_desc != null) {
			tv.setText(sale_desc);
		}

		tv = (TextView) dialog.findViewById(R.id.price1);
		String price1String = (String) data.get("bubble_text_sale");
		if(price1String != null) {
			tv.setText(price1String);
		}

		// Kept in a field because tick writes to it later through runOnUiThread.
		timerText = (TextView)dialog.findViewById(R.id.timer_view);

		Button but_cancel = (Button) dialog.findViewById(R.id.but_cancel);
		but_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});

        // The in-app code is both what tryBuy purchases and the single code queried for a price
        // below.
        final String saleCode = (String)data.get("inappcode");
        final ArrayList<HashMap> items = (ArrayList<HashMap>)data.get("items");
		Button button = (Button) dialog.findViewById(R.id.btn_buy);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // check player items before sell
                boolean userCanBuy = true;
                // Each building item is passed to checkLimit. A single false result makes
                // userCanBuy false, which routes the click to the warning instead of a direct
                // purchase.
                for (HashMap itemData : items) {
                    String type = String.valueOf(itemData.get("type"));
                    if (type.equals("building")) {
                        String name = String.valueOf(itemData.get("name"));
                        boolean userHasMax = ServiceLocator.getMapController().getBuildingManager().checkLimit(name, true);
                        if (!userHasMax) userCanBuy = false;
                    }
                }

                if (userCanBuy) {
                    tryBuy(data, saleCode);
                } else {
                    String title = c.h().b().getString(R.string.warningTitleText);
                    String text = c.h().b().getString(R.string.maxLimitBoughtErrorForMasterpack);
                    String btnText = c.h().b().getString(R.string.buttonBuyText);
                    String cancel = c.h().b().getString(R.string.buttonCloseText);
                    // The warning does not refuse the sale: confirming it still calls tryBuy, so
                    // hitting the limit only adds a confirmation step.
                    MessageDialog.show(title, text, btnText, new MessageDialog.Callback() {
                        @Override
                        public void onConfirm() {
                            tryBuy(data, saleCode);
                        }
                    }, cancel, null);

                }
			}
		});

		LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
		// One cell per item, in list order; the same list drives the limit check on buy.
		for (HashMap itemData : items) {
			ll.addView(createCell(itemData));
		}

		this.remainingSeconds = remainingSeconds;
		// tick runs once before the scheduler starts, so the count is already one lower; for
		// example, 60 passed in first shows 59 seconds.
		tick();
		timer = new ScheduledThreadPoolExecutor(1);
		// The first run comes after a one-second delay, then repeats every second at a fixed rate.
		// tick runs on the scheduler's thread, which is why it posts its view changes with
		// runOnUiThread.
		timer.scheduleAtFixedRate(new Runnable() {
			@Override public void run() {
				tick();
			}
		}, 1000, 1000, TimeUnit.MILLISECONDS);

		final TextView tv2 = (TextView) dialog.findViewById(R.id.price2);
		final String priceString = (String) data.get("bubble_text_price");
		if(priceString != null) {
			// Chooses how the price bubble is filled. Plain text is shown at once. A %s template
			// uses a "price" already in data, or else needs a billing lookup, which is refused
			// with code 0 when offline and code 2 when billing is not ready.
			if(!priceString.contains("%s")) {
				tv2.setText(priceString);

				dialog.show();
			} else if (data.containsKey("price")) {
				// The lookup below stores its result in data under "price", so a map that is used
				// again skips the query.
				tv2.setText(String.format(priceString, (String) data.get("price")));
				dialog.show();
			} else if(!ServiceLocator.getSaveManager().isOnline()) {
				// On these paths the dialog is never shown, so onPurchaseError itself stops the
				// timer and clears opened.
				onPurchaseError(0);
			} else if(!PurchaseManager2.getInstance().isBillingReady()) {
                onPurchaseError(2);
			} else {
                final ArrayList<String> inAppCodes = new ArrayList<String>();
                inAppCodes.add(saleCode);

                showWaitDialog();

				// The view changes are made inside a Runnable handed to post, not directly in the
				// listener.
				PurchaseManager2.getInstance().queryDetails(inAppCodes, new PurchaseManager2.DataLoadListener() {
					@Override
					public void onDataLoaded(HashMap<String, Object> inventory) {
                        boolean error = false;
                        String title = "";

                        if (inventory == null) {
                            error = true;
                        } else {
                            ArrayList<String> gotString = new ArrayList<String>();
                            for (String s : inAppCodes) {
                                if (inventory.containsKey(s))
                                    gotString.add(((ProductInfo)inventory.get(s)).getTitle());
                            }

                            // With one queried code, a match gives sizes 1 and 1 and no error; an
                            // absent code gives 0 against 1 and sets error. The first title found
                            // becomes the price text.
                            if (gotString.size() != inAppCodes.size()) error = true;
                            if (gotString.size() > 0) {
                                title = gotString.get(0);
                                data.put("price", title);
                            }
                        }

                        final boolean error2 = error;
                        final String title2 = title;

                        c.h().f().post(new Runnable() {
                            @Override
                            public void run() {
                                if (error2) {
                                    onPurchaseError(1);
                                } else {
                                    // The wait dialog is gone only if the player cancelled it.
                                    if (waitDialog == null) return;
                                    // The timer ran out while waiting; the dialog was never shown.
                                    if (timer.isShutdown()) {
                                        hideWaitDialog();
                                        opened = false;
                                        return;
                                    }
                                    // The template's %s is replaced by the looked-up title; for
                                    // example, "%s!" with title "X" gives "X!".
                                    String fullTitle = String.format(priceString, title2);
                                    tv2.setText(fullTitle);
                                    hideWaitDialog();
                                    dialog.show();
                                }
                            }
                        });
                        // On a null inventory the wait window is hidden here right away. A second
                        // hide from onPurchaseError does nothing, because hideWaitDialog checks
                        // for null.
                        if (inventory == null) {
                            hideWaitDialog();
                        }
					}
				});
			}
		} else {
			dialog.show();
		}
	}

	/**
	 * Starts the purchase at most once per data map: once consumePurchase is called, the
	 * "windowBlocked" key makes later calls only log and return. Every path except that blocked
	 * one closes the window, including the offline and billing-unavailable messages.
	 */
	private void tryBuy(HashMap<String, Object> data, String saleCode) {
        if(data.containsKey("windowBlocked")) {
            Log.e("MasterPackWindow", "Buy-button is blocked");
            return;
        }

        if(!ServiceLocator.getSaveManager().isOnline()) {
            String title = c.a.getString(R.string.errorConnection);
            String cancel = c.a.getString(R.string.buttonCloseText);
            MessageDialog.show(title, c.a.getString(R.string.networkErrorTextPurchaseWindow), cancel, null);
        } else {
            if (PurchaseManager2.getInstance().isBillingReady()) {
                PurchaseManager2.getInstance().consumePurchase(saleCode);
                // The key is set only when the purchase actually starts, so an offline or billing
                // failure leaves the same map able to try again.
                data.put("windowBlocked", true);
                ServiceLocator.getGameController().onPurchaseStarted();
            } else {
                String title = c.a.getString(R.string.error);
                String cancel = c.a.getString(R.string.buttonCloseText);
                MessageDialog.show(title, IslandGameController.getLocalizedStringById(R.string.google_play_unavailable), cancel, null);
            }
        }

		close();
	}

	/**
	 * At zero it stops the scheduler and posts a dismiss, and the dismiss listener then clears
	 * opened. Otherwise it posts the formatted remaining time.
	 */
	private void tick() {
		remainingSeconds--;
		remainingSeconds = Math.max(remainingSeconds, 0);
		if(remainingSeconds <= 0) {
			try {
				// The try also covers the first call from the constructor, when timer is not yet
				// assigned.
				timer.shutdownNow();
			} catch (Exception e) { }
			c.h().b().runOnUiThread(new Runnable() {
				public void run() {
					dialog.dismiss();
				}
			});

			return;
		}
		// Counts above one day (86400 seconds) use IslandUtils.formatClock with true, others use
		// CommonUtils.formatClockTime; for example, 90000 takes the first and 3600 the second. The
		// string is built here, so the posted Runnable shows a fixed value followed by a period.
		final String clock = ((int)remainingSeconds > (24 * 60 * 60)) ? IslandUtils.formatClock((int)remainingSeconds,true) : CommonUtils.formatClockTime((int)remainingSeconds);
		c.h().b().runOnUiThread(new Runnable() {
			public void run() {
				timerText.setText(String.format("%s.", clock));
			}
		});
	}

	/**
	 * Inflates one cell and resolves its name and image by the item's type. Blueprint types use
	 * BlueprintManager, building and stat use localized strings, and any other type uses
	 * ResourceManager with an icon under "icons/". The first matching branch below then loads the
	 * image: an explicit icon path, a building icon stream, a blueprint part icon, or
	 * "big_<name>.png" for stats. A plain blueprint keeps the bitmap made here.
	 */
	private View createCell(HashMap<String, Object> itemData) {
		Context context = c.h().b().getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.masterpack_cell, null, false);

		BlueprintManager blueprintManager = null;
		ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
		int blueprintNumber = 0;

		Bitmap itemBitmap = null;
		String itemName = null;
		String itemIcon = null;

		String itemInnerName = (String) itemData.get("name");
		String type = (String) itemData.get("type");
		final int count = CommonUtils.toInt(itemData.get("count"));

		ImageView imageView = (ImageView) rl.findViewById(R.id.imageView3);
		try {
			if (type != null) {
				if (type.contains("blueprint")) {
					blueprintManager = ServiceLocator.getUserProfile().getBlueprintManager();
					if(type.equals("blueprint_part")) {
						// A part entry is split into its blueprint name and part number.
						// itemInnerName is replaced, so the icon, the label and the click handler
						// all use the blueprint name.
						BlueprintEntry entry = blueprintManager.parseBlueprintItem(itemInnerName);
						blueprintNumber = entry.getNumber();
						itemInnerName = entry.getBlueprintName();
					} else {
						itemBitmap = blueprintManager.createBlueprintIcon(itemInnerName, null, false,false);

						itemName = blueprintManager.getBlueprintTitle(itemInnerName);
					}
				} else {
					if(type.equals("building")) {
						itemName = IslandGameController.getLocalizedString(itemInnerName);
					} else if(type.equals("stat")) {
						itemName = IslandGameController.getLocalizedString(itemInnerName);
					} else {
						itemName = resourceManager.getResourceTitle(itemInnerName);
						itemIcon = "icons/" + resourceManager.getDiscountIconPath(itemInnerName);
					}
				}
			}

			if(itemIcon != null) {
				itemBitmap = ServiceLocator.getAssetLoader().loadBitmap(itemIcon);
			} else if(type != null && type.equals("building")) {
				try {
					InputStream istr = ResourceHelper.openBuildingIcon(itemInnerName);
					itemBitmap = BitmapFactory.decodeStream(istr);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			} else if (type != null && type.equals("blueprint_part")) {
				itemBitmap = blueprintManager.createBlueprintIcon(itemInnerName, String.valueOf(blueprintNumber), false,false);
				itemName = blueprintManager.getBlueprintDescription(itemInnerName, blueprintNumber);
			} else if (type != null && type.equals("stat")) {
				itemIcon = "big_" + itemInnerName + ".png";
				itemBitmap = ServiceLocator.getAssetLoader().loadBitmap(itemIcon);
			}
			imageView.setImageBitmap(itemBitmap);
		} catch (Exception e) {
			Log.e("MasterPack", "icon lost: " + itemIcon);
		}

		final String itemInnerName2 = itemInnerName;
		TextView tv = (TextView) rl.findViewById(R.id.label_name);
		tv.setText(itemName);

		tv = (TextView) rl.findViewById(R.id.label_count);
		String countStr = String.valueOf((Integer)itemData.get("count"));
		if(countStr != null) {
			tv.setText(String.valueOf(countStr));
		}

		final int nblueprintNumber = blueprintNumber;
		View.OnClickListener listener = null;
		// The image click opens details according to the type. "stat" gets no listener, and a null
		// type also leaves the listener null.
		if(type != null) {
			if(type.contains("blueprint")) {
                listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(type.equals("blueprint"))
							BlueprintWindow.show(itemInnerName2, count, false);
						else if(type.equals("blueprint_part"))
							BlueprintWindow.show(itemInnerName2, nblueprintNumber, count, false);

					}
				};
			} else if(type.equals("stat")){
            } else if(type.equals("building")){
                listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BuildingInfoWindow.show(itemInnerName2, true, true, true);
					}
				};
            } else if(type.equals("cert")) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Names with the six-character "build_" prefix open building info for the
                        // rest of the name; for example, "build_x" shows "x".
                        if(itemInnerName2.startsWith("build_")) {
                            BuildingInfoWindow.show(itemInnerName2.substring(6), true, true, true);
                        } else {
                            WindowUtils.showItemInfo(itemInnerName2);
                        }
                    }
                };
            } else if(type.equals("chest_bonus")) {
             listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WindowUtils.showChestBonusDialog(itemInnerName2, null, null, 3);

					}
				};

            } else {
				listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WindowUtils.showItemInfo(itemInnerName2);
					}
				};
			}
		}
		imageView.setOnClickListener(listener);

		return rl;
	}

	/**
	 * The dismiss listener does the timer and flag cleanup.
	 */
	public void close() {
		SoundManager.playEffect(R.raw.mouse_click);
		dialog.dismiss();
	}

    /**
     * Creates the wait window only once. Cancelling it hides it, stops the countdown, clears
     * opened and dismisses the sale dialog, so the pending lookup callback later finds waitDialog
     * null and returns.
     */
    private void showWaitDialog() {
        if (waitDialog == null) {
            String pleaseWaitText = c.h().b().getResources().getString(R.string.pleaseWaitText);
            waitDialog = new WaitDialog(new WaitDialog.Callback() {
                @Override
                public void onCancel() {
                    hideWaitDialog();
                    SoundManager.playEffect(R.raw.mouse_click);
                    opened = false;
                    timer.shutdownNow();

                    dialog.dismiss();
                }
            }, pleaseWaitText);
        }
    }

    private void hideWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Called on paths where the sale dialog has not been shown. The constructor passes 0 when
     * offline, 1 for a failed lookup and 2 when billing is not ready.
     */
    private void onPurchaseError(int code) {
        WindowUtils.showErrorDialog(code);
        hideWaitDialog();
        opened = false;
        timer.shutdownNow();
    }
}
