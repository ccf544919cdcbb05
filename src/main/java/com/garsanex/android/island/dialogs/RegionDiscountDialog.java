/*
 * Shows a timed bonus-pack offer dialog, but only after the store confirms that the product
 * exists. The static show() blocks duplicates with isShowing and posts construction through
 * c.h().f(). The constructor builds the Dialog and calls checkProducts, which creates a wait
 * overlay and queries PurchaseManager2. That query either reports a failure or calls showDialog.
 * showDialog wires the buttons and starts a one-thread executor that calls tick every second; tick
 * either updates the timer text or dismisses the dialog through runOnUiThread. isShowing is
 * cleared on dismissal, on failure and when the overlay is cancelled, and that lets show() open a
 * new offer.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.billing.ProductInfo;
import com.garsanex.android.island.billing.PurchaseManager2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class RegionDiscountDialog
{

    /**
     * Shared by all instances so that only one offer is in progress; it is set before construction
     * is posted, so a second show() call in the meantime is ignored.
     */
    private static boolean isShowing = false;

    private WaitDialog loadingOverlay;
    private Dialog dialog;
    private TextView timerText;
    /**
     * Seconds left on the countdown; tick writes it from the executor thread and never lets it go
     * below zero.
     */
    private long remainingSeconds;
    /**
     * Created in showDialog with a single thread and shut down by tick when the countdown reaches
     * zero.
     */
    private ScheduledThreadPoolExecutor timerExecutor;

    public static void show(final long seconds)
    {
        if (!isShowing)
        {
            isShowing = true;
            c.h().f().post(new Runnable()
            {
                @Override
                public void run()
                {
                    new RegionDiscountDialog(seconds);
                }
            });
        }
    }

    // Counts down one second and closes the dialog once the time is up.
    private void tick()
    {
        // The clamp after the decrement makes a zero or negative start value end the countdown on
        // the first call; for example, seconds = 90 leaves 89 after the call made from showDialog.
        remainingSeconds--;
        remainingSeconds = Math.max(remainingSeconds, 0);
        if (remainingSeconds <= 0)
        {
            try
            {
                // Stops further ticks; any exception is swallowed so that the dismissal below
                // still runs.
                timerExecutor.shutdownNow();
            }
            catch (Exception ex)
            {

            }

            // tick runs on the executor thread, so the dismissal is handed to the activity's UI
            // thread.
            c.h().b().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    dialog.dismiss();
                }
            });
        }
        else
        {
            // The text is built here so that the runnable shows this value, not whatever
            // remainingSeconds holds when the UI thread gets to it.
            final String text = " " + CommonUtils.formatClockTime((int) remainingSeconds);
            c.h().b().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    timerText.setText(text);
                }
            });
        }
    }

    public RegionDiscountDialog(long seconds)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.store_update_view);
        checkProducts(seconds);
    }

    private void showDialog(final long seconds)
    {
        Button close = (Button) dialog.findViewById(R.id.cancel_event_button);

        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        // Every dismissal path (both close buttons, buy, the end of the countdown and cancelling
        // the overlay) passes through here and clears the guard so show() can run again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                isShowing = false;
            }
        });
        Button buy = (Button) dialog.findViewById(R.id.buy_event_cert);
        buy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Uses the same product ID that checkProducts queried, then closes the offer.
                PurchaseManager2.getInstance().consumePurchase("com.elravo.islandhd.bonuspack1");
                dialog.dismiss();
            }
        });
        Button close_button = (Button) dialog.findViewById(R.id.btn_close);
        close_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        timerText = (TextView) dialog.findViewById(R.id.region_disc_timer);

        remainingSeconds = seconds;
        // Called once before scheduling so the timer text is filled at once; after that, the
        // fixed-rate schedule ticks every 1000 ms, starting after a 1000 ms delay.
        tick();
        timerExecutor = new ScheduledThreadPoolExecutor(1);
        timerExecutor.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                tick();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        dialog.show();
    }

    // Shows the offer only when the store returns details for every product.
    private void checkProducts(final long seconds)
    {
        showLoading();

        final ArrayList<String> productIds = new ArrayList<String>();
        productIds.add("com.elravo.islandhd.bonuspack1");

        PurchaseManager2.getInstance().queryDetails(productIds, new PurchaseManager2.DataLoadListener()
        {
            @Override
            public void onDataLoaded(HashMap<String, Object> products)
            {
                // A null map counts as a failed query: error code 1 is posted and the overlay is
                // hidden.
                if (products == null)
                {
                    c.h().f().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onPurchaseFailed(1);
                        }
                    });

                    hideLoading();
                    return;
                }

                final ArrayList<String> titles = new ArrayList<String>();
                for (String productId : productIds)
                {
                    if (products.containsKey(productId))
                    {
                        titles.add(((ProductInfo) products.get(productId)).getTitle());
                    }
                }

                // True when any queried ID is missing from the result; with the single ID here, an
                // empty map gives 0 != 1 and so takes the failure path.
                final boolean purchasePending = titles.size() != productIds.size();
                c.h().f().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (purchasePending)
                        {
                            RegionDiscountDialog.this.onPurchaseFailed(1);
                        }
                        else
                        {
                            hideLoading();
                            showDialog(seconds);
                        }
                    }
                });
            }
        });
    }

    /**
     * The overlay is built only once; its cancel callback hides it, plays a click, clears the
     * guard and dismisses the offer dialog.
     */
    private void showLoading()
    {
        if (loadingOverlay == null)
        {
            final String waitText = c.h().b().getResources().getString(R.string.pleaseWaitText);
            loadingOverlay = new WaitDialog(new WaitDialog.Callback()
            {
                @Override
                public void onCancelled()
                {
                    hideLoading();
                    SoundManager.playEffect(R.raw.mouse_click);

                    isShowing = false;
                    dialog.dismiss();
                }
            }, waitText);
        }
    }

    private void hideLoading()
    {
        if (loadingOverlay != null)
        {
            loadingOverlay.dismiss();
            loadingOverlay = null;
        }
    }

    /**
     * Shows an error for the code, then hides the overlay and clears the guard so that a later
     * show() can try again.
     */
    private void onPurchaseFailed(final int errorCode)
    {
        WindowUtils.showErrorDialog(errorCode);

        hideLoading();
        isShowing = false;
    }
}
