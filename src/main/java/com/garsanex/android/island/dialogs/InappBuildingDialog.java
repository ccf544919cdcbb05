/*
 * Shows a timed in-app offer for a building. It looks up the building's product ID from the stored
 * index, queries billing product details behind a loading window, then fills in and shows the
 * offer with price, discount, countdown and buy button. The static showing flag blocks another
 * show until the dialog is dismissed, an error occurs, loading is cancelled, or there is no
 * product, in which case BuildingInfoWindow is shown instead. A single-thread scheduled executor
 * calls tick every second to update the countdown and closes the dialog at zero; the dismiss
 * listener stops that executor and clears the static state. The params map is read for overrides
 * and written by a purchase, so later shows with the same map start blocked.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.PurchaseCache;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.billing.ProductInfo;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.events.BuildingHelper;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class InappBuildingDialog {
	private Dialog dialog;
    /**
     * Boxed seconds left on the offer; tick decrements it on the executor thread and never lets it
     * go below 0.
     */
    private Long remainingSeconds;
	private ScheduledThreadPoolExecutor timer;
	private PendingWindow loadingDialog;
	private TextView timerText;

    /**
     * Set in show before construction is posted, so repeated calls are ignored until some path
     * resets it.
     */
    private static volatile boolean showing = false;
    private static volatile InappBuildingDialog instance = null;
	
    static public void show(final long timeout, final String name, final HashMap<String, Object> params) {
        if (showing)
            return;

        showing = true;

        c.h().f().post(new Runnable() {
            public void run() {
                instance = new InappBuildingDialog(timeout, name, params);
            }
        });
    }

	/**
	 * The dialog is created here but shown only by populate; when there is a product ID, that
	 * happens after the asynchronous details query succeeds.
	 */
	public InappBuildingDialog(final long timeout, final String name, final HashMap<String, Object> params) {
		dialog = new Dialog(c.h().b(),R.style.SettingsDialogTheme);		
		dialog.setContentView(R.layout.inapp_building_view);
		
		final int buildingIndex = ServiceLocator.getKeyValueStore().getInt(name);
		String buildingProductId = BuildingHelper.getProductId(buildingIndex);

        fetchProductAndShow(buildingProductId, timeout, buildingIndex, name, params);
	}
	
	public void close() {
		SoundManager.playEffect(R.raw.mouse_click);
		dialog.dismiss();
	}

    /**
     * Runs on the timer thread, so every view change and the final close go through runOnUiThread.
     */
    private void tick() {
        remainingSeconds -= 1;

        remainingSeconds = Math.max(remainingSeconds, 0);

        // At zero the executor is stopped and nulled before closing, so no further ticks run and
        // the dismiss listener then finds timer null.
        if (remainingSeconds == 0) {

            c.h().b().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        timer.shutdownNow();
                        timer = null;

                        close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } else {
            String timeString = "";

            // Above one day (86400 s) the IslandUtils clock format with its true flag is used;
            // e.g. 90000 s remaining goes through it, while 3600 goes through
            // CommonUtils.formatClockTime.
            if (remainingSeconds.intValue() > 86400)
                timeString = IslandUtils.formatClock(remainingSeconds.intValue(), true);
            else
                timeString = CommonUtils.formatClockTime(remainingSeconds.intValue());

           final String time = IslandGameController.getLocalizedStringById(R.string.remain) + ": " + timeString;

            c.h().b().runOnUiThread(new Runnable() {
                public void run() {
                    timerText.setText(time);
                }
            });
        }

    }
		
	private void populate(String productId, long timeout, int buildingIndex, String name, final HashMap<String, Object> params) {

		// Every dismissal path (close, ignore, buy, countdown end) stops the timer and resets the
		// static state so show can run again.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				try {
					if (timer != null)
					timer.shutdownNow();
				} catch (Exception ex) {
				}

                instance = null;
                showing = false;
			}
		});

        // A money2 entry replaces the stored index for the discount, the money amount and the
        // product bought below.
        if (params.containsKey("money2"))
            buildingIndex = ((Number) params.get("money2")).intValue();

        ImageView buildingImage = (ImageView)dialog.findViewById(R.id.buildingImage);
        Button buttonClose = (Button)dialog.findViewById(R.id.button_close);
        TextView buildingName = (TextView)dialog.findViewById(R.id.buildingName);
        TextView upText = (TextView)dialog.findViewById(R.id.textView_up);
        Button buttonIgnore = (Button)dialog.findViewById(R.id.button_ignore);
        final Button buttonBuy = (Button)dialog.findViewById(R.id.buttonBuy);
        timerText = (StrokedTextView)dialog.findViewById(R.id.timerTextView);
        TextView downText = (TextView)dialog.findViewById(R.id.textView_down);
        final ImageView moneyIconView = (ImageView)dialog.findViewById(R.id.imageView1);

        boolean windowIsBlocked = false;
        if (params.containsKey("windowBlocked")) {
            windowIsBlocked = ((Boolean) params.get("windowBlocked")).booleanValue();
        }

        // windowBlocked is set to true by a previous buy with the same params map, which keeps the
        // buy button disabled.
        buttonBuy.setEnabled(!windowIsBlocked);

        remainingSeconds = timeout;
        // The first tick runs immediately, so the timer text is filled before the first scheduled
        // tick one second later; it also uses up one second, so timeout 60 shows 59.
        tick();

        timer = new ScheduledThreadPoolExecutor(1);
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
		
		// Icon failures are only logged, and the dialog still shows.
		try {
            buildingImage.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(name)));
		} catch (Exception ex) {
			Log.e("InappBuildingWondow", "Icon lost");
		}
		
		buttonClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		// Without a product there is no offer: the info window is shown instead and the guard is
		// released, because this dialog is never shown or dismissed.
		if (productId == null) {
			BuildingInfoWindow.showInfo(name);
			showing = false;
		} else {
            ProductInfo productInfo = PurchaseManager2.getInstance().getBilling().getProductInfo(productId);
            Object price = PurchaseCache.getInstance().getInfo(productId).get("price");

            // The button label prefers the billing title, falls back to the cached price plus a
            // dollar sign, and stays empty when neither exists.
            String titleString = "";
            if (productInfo != null) {
                titleString = productInfo.getTitle();
                if (titleString.equals("")) {
                    if (price != null)
                        titleString = price + " $";
                }
            } else {
                if (price != null)
                    titleString = price + " $";
            }

            buttonBuy.setText(titleString);

            int discount = BuildingHelper.getDiscount(buildingIndex);

            TextView discountPercent = (TextView) dialog.findViewById(R.id.textView_down_discount);

            // A discount below 10 shows the money amount with the currency icon; otherwise the
            // percent is shown, e.g. 25 shows "25%".
            if (discount < 10) {
                downText.setText(R.string.inapp_down_text2);
                discountPercent.setText(String.valueOf(BuildingHelper.getMoneyAmount(buildingIndex)));

                moneyIconView.setVisibility(View.VISIBLE);
            } else {
                downText.setText(R.string.inapp_down_text);
                discountPercent.setText(String.valueOf(discount) + "%");
                moneyIconView.setVisibility(View.GONE);
            }
			
			buildingName.setText(IslandGameController.getLocalizedString(name));
			
			String upString = String.format(IslandGameController.getLocalizedStringById(R.string.inapp_up_text),
					IslandGameController.getLocalizedString(name),
					String.valueOf(discount));

			// The link movement method makes links in the HTML-formatted text clickable.
			upText.setMovementMethod(LinkMovementMethod.getInstance());
			upText.setText(Html.fromHtml(upString));

			buttonIgnore.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					close();
				}
			});

            // The copy is needed because buildingIndex is reassigned above and the anonymous
            // listener can only capture a final value.
            final int savedIndex = buildingIndex;
	        buttonBuy.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Dismissing first runs the dismiss listener, which stops the timer and
					// releases the guard before the purchase starts.
					dialog.dismiss();

                    if (ServiceLocator.getSaveManager().isConnected()) {
                        if (PurchaseManager2.getInstance().isBillingReady()) {
                            PurchaseManager2.getInstance().consumePurchase(BuildingHelper.getProductId(savedIndex));
                            // Marks the shared params map so the next show with it disables buy.
                            params.put("windowBlocked", Boolean.valueOf(true));
                            buttonBuy.setEnabled(false);

                            ServiceLocator.getGameController().isRunning();
                        } else {
                            final String closeButtonText = c.a.getString(R.string.buttonCloseText);
                            final String errorTitle = c.a.getString(R.string.error);
                            MessageDialog.show(errorTitle, IslandGameController.getLocalizedStringById(R.string.google_play_unavailable), closeButtonText, null);
                        }
                    } else {
                        final String closeButtonText = c.a.getString(R.string.buttonCloseText);
                        final String errorTitle = c.a.getString(R.string.errorConnection);
                        MessageDialog.show(errorTitle, c.a.getString(R.string.networkErrorTextPurchaseWindow), closeButtonText, null);
                    }
				}
			});
			
			dialog.show();				
		}
			
	}

    /**
     * A null product ID goes straight to populate. Otherwise a loading window is shown, details
     * are queried, and the listener posts its outcome as a Runnable through c.h().f() before any
     * view is touched.
     */
    private void fetchProductAndShow(String buildingProductId, final long timeout, final int buildingIndex, final String name, final HashMap<String, Object> params) {
        if (buildingProductId == null) {
            populate(buildingProductId,timeout,buildingIndex,name,params);
        } else {
            showLoading();
            final ArrayList<String> productIds = new ArrayList<String>();
            final String productId = buildingProductId;
            productIds.add(buildingProductId);

            PurchaseManager2.getInstance().queryDetails(productIds, new PurchaseManager2.DataLoadListener() {
                @Override
                public void onDataLoaded(HashMap<String, Object> result) {
                    // A null result is an error; onError runs later in the posted Runnable, while
                    // hideLoading is called directly from the listener.
                    if(result == null) {
                        c.h().f().post(new Runnable() {
                            @Override
                            public void run() {
                                onError(1);
                            }
                        });

                        hideLoading();
                    } else {
                        ArrayList<String> objects = new ArrayList<String>();

                        // Collects a title for each requested ID present in the result; if any ID
                        // is missing, the counts differ and onError(1) is posted instead of
                        // populate.
                        for (String id : productIds) {
                            if(result.containsKey(id)) {
                                ProductInfo product = (ProductInfo) result.get(id);

                                String title = product.getTitle();

                                objects.add(title);
                            }
                        }

                        final boolean notAllProductsLoaded = objects.size() != productIds.size();

                        c.h().f().post(new Runnable() {
                            @Override
                            public void run() {
                                if (notAllProductsLoaded) {
                                    onError(1);
                                } else {
                                    hideLoading();
                                    populate(productId,timeout,buildingIndex, name, params);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void showLoading() {
        // Only one loading window exists at a time; cancelling it releases the guard and dismisses
        // the dialog, which has not been shown yet.
        if (loadingDialog == null) {
            Resources res = c.h().b().getResources();
            final String pleaseWait = res.getString(R.string.pleaseWaitText);
            loadingDialog = new PendingWindow(new PendingWindow.PendingWindowCallback() {
                @Override
                public void onCancelled() {
                    hideLoading();
                    SoundManager.playEffect(R.raw.mouse_click);
                    showing = false;
                    dialog.dismiss();
                }
            }, pleaseWait);
        }
    }

    /**
     * The null check makes repeat calls do nothing, as happens on the error paths, where both
     * onError and the listener call this.
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Shows the shared error dialog for the code, removes the loading window and releases the
     * guard; populate is not reached, so no timer exists.
     */
    private void onError(int errorCode) {
        WindowUtils.showErrorDialog(errorCode);
        hideLoading();
        showing = false;
    }
}
