/*
 * Shows a one-at-a-time dialog that offers an in-app purchase tied to a building, with a countdown
 * after which the dialog closes itself. show posts construction to the OpenGL view's thread. The
 * constructor derives the purchase pack from the building's money2 value and keeps all values in
 * Params. The layout hook then runs updateProductInfo, which either builds the dialog directly or
 * first fetches store price info behind a wait overlay. The static showed flag and sCurrWindow are
 * shared across instances, and the close and failure paths shown clear showed so the next show
 * call can proceed.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.PurchaseData;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.billing.IProduct;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.network.InAppPiasterBuildingEventHandler;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class InappBuildingWindow extends WindowDialog
{
    /**
     * Guards show against stacking windows; set before the window exists and cleared on dismiss,
     * on init failure, on store errors, by the wait overlay's cancel and when no pack name exists.
     */
    private static volatile boolean showed = false;
	/**
	 * The open window, so closeWindow can reach it; set on the GL view thread after construction
	 * and cleared in the dismiss listener.
	 */
	private static volatile InappBuildingWindow sCurrWindow;
    /**
     * Single-thread scheduler that ticks updateTimer once a second; shut down on dismiss or when
     * the countdown reaches zero.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    private TextView _mTimerTextView;
    private BlockWindow mBlockWindow;

	/**
	 * Holds the constructor's values so createLandScapeDialog can pass them on; a null purchase
	 * takes the fallback path in createDialog.
	 */
	private class Params
	{
        public Params(String purchase, long time, int money2, String buildingName, HashMap<String, Object> options)
		{
			this.time = time;
			this.buildingName = buildingName;
			this.options = options;
            this.purchase = purchase;
            this.money2 = money2;
		}

		public long time;
        public int money2;
		public String buildingName;
		public HashMap<String, Object> options;
        public String purchase;
	}

    private Params mParams;
    /**
     * Seconds left on the countdown, boxed and decremented by updateTimer.
     */
    private Long mTimer;

	/**
	 * Static entry for closing the open window; does nothing when none is open.
	 */
	public static void closeWindow()
	{
		if (sCurrWindow != null) {
			sCurrWindow.actionCancel();
		}
	}

    /**
     * Returns at once if a window is showing or pending; the flag is set here, before the window
     * is built on the GL view thread, so a second call in between is also rejected.
     */
    public static void show(final long time, final String buildingName, final HashMap<String, Object> options)
    {
		if (showed) {
			return;
		}
        else {
			showed = true;
		}

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
		{
            @Override
            public void run()
            {
                sCurrWindow = new InappBuildingWindow(time, buildingName, options);
            }
        });
    }
    /**
     * Clears the guard when the base class fails to set up the dialog; otherwise show would stay
     * blocked.
     */
    public void initDialogFail(){
        super.initDialogFail();
        showed = false;
    }


    /**
     * Sets the content view before updateProductInfo, because createDialog looks up its views
     * inside this layout.
     */
    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.inapp_building_view);

        updateProductInfo(mParams.purchase, mParams.time, mParams.money2, mParams.buildingName, mParams.options);
    }
    /**
     * The pack whose price is fetched comes from this money2; an options entry may later override
     * money2 for the discount shown and the pack actually bought, but not for this lookup.
     */
    public InappBuildingWindow(long time, String buildingName, HashMap<String, Object> options) {
        int money2 = ServiceLocator.getMapObjectInfo().getMoney2(buildingName);
        String purchase = InAppPiasterBuildingEventHandler.getPurchasePachName(money2);
        mParams = new Params(purchase, time, money2, buildingName, options);
        createDialog();
    }

	/**
	 * Shared close path for the close and ignore buttons, countdown expiry and closeWindow; the
	 * dismiss listener does the cleanup.
	 */
	public void actionCancel()
	{
		SoundSystem.playSound(R.raw.mouse_click);
		dialog().dismiss();
	}

    /**
     * Runs once from createDialog and then each second on the executor thread, so UI changes are
     * posted to the activity's UI thread. The value is decremented before display, so with time =
     * 5 the first text reads 4 seconds; Math.max keeps it from going below zero.
     */
    private void updateTimer()
	{
		mTimer = Math.max(--mTimer, 0);
        // At zero the scheduler is stopped and the window closed on the UI thread; the return
        // skips the text update.
        if (mTimer == 0) {
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mExecutor.shutdownNow();
                        mExecutor = null;
                        actionCancel();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            return;
        }
		final String timeText;
		// Spans above one day (86400 seconds) use Helpers.timeStr with its flag set, and shorter
		// spans use AndroidHelpers.timeStr; for example, 90000 takes the first branch.
		if (mTimer > 86400) {
			timeText= Helpers.timeStr(mTimer.intValue(), true);
		} else {
			timeText = AndroidHelpers.timeStr(mTimer.intValue());
		}

        final String text = Game.getStringById(R.string.remain) + ": " + timeText;
		CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				_mTimerTextView.setText(text);
			}
		});
    }

	/**
	 * Listeners come first, then the countdown, the image and the close button. Only when a pack
	 * name exists are the price, the discount texts and the buy handler set up before show.
	 * Without a pack name it opens InfoWindow for the building, and this dialog is never shown.
	 */
	private void createDialog(String productName, long time, int money2, String buildingName,  final HashMap<String, Object> options)
    {
        // Cleanup for every close path: stops the ticker, frees the static slot and flag, then
        // discards the window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    if (mExecutor != null) {
                        mExecutor.shutdownNow();
                    }
                }
                catch (Exception e) {
                }
                sCurrWindow = null;
				showed = false;
                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                appear();
            }
        });

        // An options entry overrides the money2 used for the discount, the piaster count and the
        // pack bought.
        if (options.containsKey("money2")) {
            money2 = ((Number)options.get("money2")).intValue();
        }

        ImageView buildingImage = (ImageView)dialog().findViewById(R.id.buildingImage);
        Button btnClose = (Button)dialog().findViewById(R.id.button_close);
        TextView tvBuildingName = (TextView)dialog().findViewById(R.id.buildingName);
        TextView tvUpText = (TextView)dialog().findViewById(R.id.textView_up);
        Button btnIgnore = (Button)dialog().findViewById(R.id.button_ignore);
        final Button btnBuy = (Button)dialog().findViewById(R.id.buttonBuy);
        _mTimerTextView = ((StrokedTextView)dialog().findViewById(R.id.timerTextView));
        TextView tvDownText = (TextView)dialog().findViewById(R.id.textView_down);
        ImageView iconImage = (ImageView)dialog().findViewById(R.id.imageView1);

        boolean windowBlocked = false;

        // The buy handler sets windowBlocked after a purchase starts, so a window built again from
        // the same options map starts with Buy disabled.
        if (options.containsKey("windowBlocked")) {
           windowBlocked = ((Boolean) options.get("windowBlocked")).booleanValue();
        }
        btnBuy.setEnabled(!windowBlocked);

        // The first updateTimer call fills the timer text before the scheduler's first tick one
        // second later.
        mTimer = time;
        updateTimer();
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable()
        {
            public void run()
            {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        try {
            buildingImage.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(buildingName)));
        } catch (Exception ex) {
            Log.e("InappBuildingWondow", "Icon lost");
        }

        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionCancel();
            }
        });
		// This dialog is not shown on this path, so the flag is reset here rather than by the
		// dismiss listener.
		if (productName == null) {
			InfoWindow.show(buildingName);
			showed = false;
			return;
		}

		IProduct product = IslandPurchaseManager.getInstance().getPurchaseManager().getProductInfo(productName);
		final Object price = PurchaseData.sharedData().info(productName).get("price");
		// Caption precedence: the store product's caption comes first. The local price plus a
		// dollar sign is used when that caption is empty or the product is unknown, e.g. price
		// 4.99 gives "4.99 $". With neither, the button stays blank.
		String buyButtonText = "";
		if (product != null) {
			buyButtonText = product.getPriceCaption();
			if (buyButtonText.equals("") && price != null) {
				buyButtonText = price + " $";
			}
		} else if (price != null) {
			buyButtonText = price + " $";
		}
        btnBuy.setText(buyButtonText);
        int discount = InAppPiasterBuildingEventHandler.getDiscount(money2);
        TextView tvDiscountText = (TextView)dialog().findViewById(R.id.textView_down_discount);
        // Below 10 the lower text shows the piaster amount with its icon; from 10 up it shows the
        // discount, e.g. 25 gives "25%".
        if (discount < 10) {
            tvDownText.setText(R.string.inapp_down_text2);
            tvDiscountText.setText(String.valueOf(InAppPiasterBuildingEventHandler.getPiastr(money2)));
            iconImage.setVisibility(View.VISIBLE);
        }
        else {
            tvDownText.setText(R.string.inapp_down_text);
            tvDiscountText.setText(String.valueOf(discount) + "%");
            iconImage.setVisibility(View.GONE);
        }
        tvBuildingName.setText(Game.getStringById(buildingName));
        String textLocale = Game.getStringById(R.string.inapp_up_text);
        // The localized template takes the building name and the discount, and is rendered as HTML
        // with clickable links.
        String text = String.format(textLocale, Game.getStringById(buildingName), String.valueOf(discount));
        tvUpText.setMovementMethod(LinkMovementMethod.getInstance());
        tvUpText.setText(Html.fromHtml(text));
        btnIgnore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionCancel();
            }
        });
        // Captures the possibly overridden money2 as a final value for the click handler.
        final int buyMoney2 = money2;
        btnBuy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissed before any check, so every branch, including the offline and
                // billing-unavailable alerts, ends with the window closed.
                dialog().dismiss();
                if (ServiceLocator.getNetworkService().isOnline()) {
                    if (IslandPurchaseManager.getInstance().checkBillingSupported()) {
                        String inappPiasterPach = InAppPiasterBuildingEventHandler.getPurchasePachName(buyMoney2);
                        IslandPurchaseManager.getInstance().buyProductWithoutInfo(inappPiasterPach);
                        // Marks the shared options map so later windows start blocked, disables
                        // the button and saves the game.
                        options.put("windowBlocked", true);
                        btnBuy.setEnabled(false);
                        ServiceLocator.getGameService().saveGame();
                    } else {
                        String errorText = CCDirector.theApp.getString(R.string.error);
                        String okBtnText = CCDirector.theApp.getString(R.string.buttonCloseText);
                        AlertLayer.showAlert(errorText, Game.getStringById(R.string.google_play_unavailable), okBtnText, null);
                    }
                } else {
                    String error = CCDirector.theApp.getString(R.string.errorConnection);
                    String close = CCDirector.theApp.getString(R.string.buttonCloseText);
                    String techErrorText = CCDirector.theApp.getString(R.string.networkErrorTextPurchaseWindow);
                    AlertLayer.showAlert(error, techErrorText, close, null);
                }
            }
        });
		dialog().show();
    }

	/**
	 * Without a pack name it goes straight to createDialog. Otherwise it shows the wait overlay
	 * and requests that one product from the store. UI work from the callback is posted to the GL
	 * view. A null result or a missing id leads to showError(1); otherwise the overlay is hidden
	 * and the dialog built.
	 */
	private void updateProductInfo(final String productName, final long time, final int money2, final String buildingName, final HashMap<String, Object> options)
	{
		if (productName == null) {
			createDialog(productName, time, money2, buildingName, options);
		}
		else {
			showBlockWindow();
			final ArrayList<String> ids = new ArrayList<String>();
			ids.add(productName);
			IslandPurchaseManager.getInstance().updateProductInfo(ids, new IslandPurchaseManager.ProductsInfoDelegate()
					{
						@Override
						public void execute(final HashMap<String, Object> products)
						{
							if (products == null) {
								CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
										{
											@Override
											public void run()
											{
												showError(1);
											}
										});
								hideBlockWindow();
								return;
							}

							// Collects one caption per requested id found; a count that differs
							// from ids marks an error.
							final ArrayList<String> checkedProductIds = new ArrayList<String>();
							for (String id : ids) {
								if (products.containsKey(id)) {
									checkedProductIds.add(((IProduct)products.get(id)).getPriceCaption());
								}
							}

							final boolean error = checkedProductIds.size() != ids.size();

							CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
									{
										@Override
										public void run()
										{
											if (error) {
												showError(1);
											}
											else {
												hideBlockWindow();
												createDialog(productName, time, money2, buildingName, options);
											}
										}
									});
						}
					});
		}
	}

	/**
	 * Creates the wait overlay only once; tapping it hides the overlay, clears showed and
	 * dismisses the dialog.
	 */
	private void showBlockWindow()
	{
		if (mBlockWindow == null) {
			Resources r = CCDirector.sharedDirector().getActivity().getResources();
			String message = r.getString(R.string.pleaseWaitText);
			mBlockWindow = new BlockWindow(new BlockWindow.OnClickListener()
			{
				@Override
				public void onClick()
				{
					hideBlockWindow();
					SoundSystem.playSound(R.raw.mouse_click);
					InappBuildingWindow.showed = false;
					dialog().dismiss();
				}
			}, message);
		}
	}

	private void hideBlockWindow()
	{
		if (mBlockWindow != null) {
			mBlockWindow.dismiss();
			mBlockWindow = null;
		}
	}

	/**
	 * Shows the shared error for the code, hides the overlay and clears the guard so show works
	 * again.
	 */
	private void showError(int code)
	{
		WindowUtils.showError(code);
		hideBlockWindow();
		InappBuildingWindow.showed = false;
	}

}
