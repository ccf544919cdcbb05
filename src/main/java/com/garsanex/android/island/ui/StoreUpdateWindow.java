/*
 * Shows a timed offer window for a single bonus-pack product, at most one at a time. show() sets
 * the static showed flag and builds the window on the OpenGL view's queue; createLandScapeDialog
 * sets the layout and fetches product info behind a please-wait BlockWindow. Only when a price
 * comes back does createDialog(long) wire the buttons, start a one-second countdown on a
 * single-thread executor, and show the dialog. The dismissal, block-window click, error and
 * initDialogFail paths each clear showed so show() works again.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.billing.IProduct;
import com.garsanex.android.island.billing.IslandPurchaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class StoreUpdateWindow extends WindowDialog {

    /**
     * Static so a second show() call is ignored while a window is pending or open.
     */
    private static boolean showed = false;
    /**
     * Remaining countdown, decremented once per executor tick (one per second) and never below 0.
     */
    private long mTimer;
    private TextView mTimerView;
    private ScheduledThreadPoolExecutor mExecutor;
    private Params mParams;
    private BlockWindow mBlockWindow;

    /**
     * showed is set before the window exists, so a call made while the post is still queued is
     * also dropped.
     */
    public static void show(final long timer) {
        if(showed)
            return;
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                StoreUpdateWindow wind = new StoreUpdateWindow(timer);
            }
        });

    }

    /**
     * Runs once directly from createDialog and then on the executor thread, changing views only
     * through runOnUiThread. It decrements first, so a timer of 60 first displays 59, and the
     * dialog is dismissed on the tick that reaches 0.
     */
    private void updateTimer() {
        mTimer--;
        mTimer = Math.max(mTimer, 0);
        if(mTimer <= 0)
        {
            try {
                mExecutor.shutdownNow();
            } catch (Exception e) {
            }
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog().dismiss();
                }
            });
        }
        else
        {
            // The count is narrowed to int and formatted by AndroidHelpers.timeStr; one tick per
            // 1000 ms makes it a number of seconds.
            String tmStr = " " + AndroidHelpers.timeStr((int)mTimer);
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTimerView.setText(tmStr);
                }
            });
        }
    }

    /**
     * Clears showed so a failed build does not block every later show().
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.store_update_view);
        updateProductInfo(mParams._timer);
    }

    /**
     * Holds the timer for createLandScapeDialog, which has no parameter to receive it.
     */
    private class Params {
        public long _timer;

        public Params(long timer) {
            _timer = timer;
        }
    }

    public StoreUpdateWindow(long timer) {
        mParams = new Params(timer);
        createDialog();
    }

    /**
     * Reached only after product info succeeds, so buttons are wired and the countdown starts only
     * for a product with a price. Needs the content view from createLandScapeDialog, since views
     * are looked up without null checks.
     */
    private void createDialog(long timer) {
        ((Button) dialog().findViewById(R.id.cancel_event_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        // Dismissal from any button, the block window or the timer funnels through here, resetting
        // showed and calling discard.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog1) {
                showed = false;
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog1) {
                appear();
            }
        });

        ((Button) dialog().findViewById(R.id.buy_event_cert)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buys by a fixed product id without refreshing info and closes the window at
                // once, not waiting for the purchase result.
                IslandPurchaseManager.getInstance().buyProductWithoutInfo("com.elravo.islandhd.bonuspack1");
                dialog().dismiss();
            }
        });

        ((Button)dialog().findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });


        mTimerView = (TextView)dialog().findViewById(R.id.region_disc_timer);
        mTimer = timer;

        // The first update runs before the executor exists; later ones start after a one-second
        // delay and repeat every second.
        updateTimer();
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
        dialog().show();
    }

    /**
     * The wait window stays up until the request answers, and any missing price counts as a failed
     * request. With the single requested id, a map lacking it gives 0 captions against 1 id, so
     * error is true.
     */
    private void updateProductInfo(final long timer) {
        showBlockWindow();
        final ArrayList<String> ids = new ArrayList<String>();
        ids.add("com.elravo.islandhd.bonuspack1");
        IslandPurchaseManager.getInstance().updateProductInfo(ids, new IslandPurchaseManager.ProductsInfoDelegate() {

            @Override
            public void execute(HashMap<String, Object> productsInfo) {
                if(productsInfo == null) {
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            showError(1);
                        }
                    });
                    hideBlockWindow();
                    return;
                }

                HashMap<String, Object> map = productsInfo;
                final ArrayList<String> products = ids;

                ArrayList<String> result = new ArrayList<String>();
                for (String id : products) {
                    if (map.containsKey(id))
                        result.add(((IProduct) map.get(id)).getPriceCaption());
                }


                final boolean error = result.size() != products.size();
                // Dialog construction is posted to the OpenGL view rather than run inside the
                // delegate.
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        if(!error) {
                            hideBlockWindow();
                            createDialog(timer);
                        }
                        else
                        {
                            showError(1);
                        }
                    }
                });
            }
        });
    }

    /**
     * Only one block window exists at a time; its click cancels everything: it hides itself, plays
     * the click sound, clears showed and dismisses the dialog.
     */
    private void showBlockWindow() {
        if(mBlockWindow != null)
            return;
        String str =  CCDirector.sharedDirector().getActivity().getResources().getString(R.string.pleaseWaitText);
        mBlockWindow = new BlockWindow(new BlockWindow.OnClickListener(){
            @Override
            public void onClick() {
                hideBlockWindow();
                SoundSystem.playSound(R.raw.mouse_click);
                showed = false;
                dialog().dismiss();
            }
        }, str);

    }

    /**
     * Nulling the field lets showBlockWindow create a new one later.
     */
    private void hideBlockWindow() {
        if(mBlockWindow != null) {
            mBlockWindow.dismiss();
            mBlockWindow = null;
        }
    }

    /**
     * Clears showed so a later show() can retry after an error.
     */
    private void showError(int code) {
        WindowUtils.showError(code);
        hideBlockWindow();
        showed = false;
    }
}
