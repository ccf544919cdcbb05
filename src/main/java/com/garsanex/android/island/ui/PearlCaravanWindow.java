/*
 * Shows a timed purchase offer for the active "pearlCaravan" event, selling the product id its
 * handler returns. When options hold a "price", the window shows at once. Otherwise it checks the
 * network and billing, shows a blocking wait window and requests product info. It then caches the
 * price caption in options and only after that shows the dialog and starts the countdown. Buying
 * dismisses the window, starts the purchase, marks options with "windowBlocked" and saves the
 * game. The static showed flag and sCurrWindow stop a second show call while a window is pending
 * or open, and let closeWindow cancel the current one; dismissal and the error paths reset them.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.text.Html;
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
import com.garsanex.android.island.R;
import com.garsanex.android.island.SimpleTimer;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.billing.IProduct;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.network.PearlCaravanEventHandler;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class PearlCaravanWindow extends WindowDialog {
    private class Params {
        public Params(int theTime, String theBuilding, HashMap<String, Object> theOptions) {
            this.time = theTime;
            this.options = theOptions;
            this.buildingName = theBuilding;
        }
        public int time;
        public String buildingName;
        public HashMap<String, Object> options;
    }

    private Params mParams;

    /**
     * Assigned in the posted Runnable after the constructor returns and cleared on dismiss. It is
     * volatile, so a closeWindow call on another thread sees the latest assignment.
     */
    private static volatile PearlCaravanWindow sCurrWindow;
    private static volatile boolean showed = false;

    private SimpleTimer mTimer;
    private BlockWindow mBlockWindow;

    /**
     * Does nothing when no window is registered; otherwise it behaves like pressing Ignore or
     * close.
     */
    public static void closeWindow() {
        if(sCurrWindow != null) {
            sCurrWindow.actionCancel();
        }
    }

    /**
     * The flag is set before posting, so calls made while the window is still being built are
     * ignored.
     */
    public static void show(final int time, final String building, final HashMap<String, Object> options) {
        if(showed)
            return;

        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            public void run()
            {
                sCurrWindow = new PearlCaravanWindow(time, building, options);
            }
        });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog(){
        final int time = mParams.time;
        final String buildingName = mParams.buildingName;
        final HashMap<String,Object> options = mParams.options;

        PearlCaravanEventHandler handler = (PearlCaravanEventHandler)ServiceLocator.getEvents().getActiveEventByType("pearlCaravan").handler();
        final String purchase = handler.getProductId();
        // Without a product id no offer is shown: the building's plain info window opens instead,
        // and the flag is cleared so later calls are not blocked.
        if (purchase == null) {
            InfoWindow.show(buildingName);
            showed = false;
            return;
        }
        dialog().setContentView(R.layout.pearl_caravan_view);

        // Stops the countdown and clears both static fields before discard, so closeWindow and
        // show no longer see this window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mTimer.remove(false);
                mTimer = null;

                sCurrWindow = null;
                PearlCaravanWindow.showed = false;
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {

                appear();
            }
        });

        ImageView buildingImage = (ImageView)dialog().findViewById(R.id.buildingImage);
        TextView buildingNameTV = (TextView)dialog().findViewById(R.id.buildingName);
        TextView topText = (TextView)dialog().findViewById(R.id.textView_top);
        TextView bottomText = (TextView)dialog().findViewById(R.id.textView_bottom);
        TextView textTitle = (TextView)dialog().findViewById(R.id.window_title);
        Button btnIgnore = (Button)dialog().findViewById(R.id.button_ignore);
        Button btnClose = (Button)dialog().findViewById(R.id.button_close);
        final Button btnbuy = (Button)dialog().findViewById(R.id.buttonBuy);

        // The "pearl_caravan" entry keeps the layout's own image; for other buildings a failed
        // icon load is only logged.
        if(!buildingName.equals("pearl_caravan"))
        {
            try {
                buildingImage.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(buildingName)));
            }
            catch (Exception e)
            {
                Log.e("PearlCaravanWindow", "Icon lost");
            }
        }

        buildingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The info text comes from the "building_info" option, with the default string
                // passed as the fallback to AndroidHelpers.getString.
                String infoText = AndroidHelpers.getString((String)(options.get("building_info")),
                        Game.getStringById(R.string.pearl_caravan_info_window_text));
                InfoWindow.show(buildingName, true, true,infoText);
            }
        });

        // "windowBlocked" is written once a purchase starts and is saved with the game, so a later
        // window built from the same options opens with Buy disabled.
        boolean blocked = options.containsKey("windowBlocked") ? (Boolean) options.get("windowBlocked") : false;
        btnbuy.setEnabled(!blocked);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        textTitle.setText(AndroidHelpers.getString((String)(options.get("title")), Game.getStringById(R.string.pearl_caravan_title)));

        if(buildingName.equals("pearl_caravan")) {
            buildingNameTV.setText(Game.getStringById(R.string.pearl_caravan_window));
        }
        else
        {
            buildingNameTV.setText(Game.getStringById(buildingName));
        }

        // Html.fromHtml renders markup in the info texts, and each text falls back to a string
        // resource.
        topText.setText(Html.fromHtml(AndroidHelpers.getString((String)(options.get("info1")), Game.getStringById(R.string.pearl_caravan_top_text))));
        bottomText.setText(Html.fromHtml(AndroidHelpers.getString((String)(options.get("info2")), Game.getStringById(R.string.pearl_caravan_bottom_text))));

        btnIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        btnbuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offer is dismissed before any checks, so the connection and billing alerts
                // appear with the window already gone.
                dialog().dismiss();
                if(ServiceLocator.getNetworkService().isOnline())
                {
                    if(IslandPurchaseManager.getInstance().checkBillingSupported())
                    {
                        // Starts the purchase, then marks the options blocked and saves the game
                        // so the disabled state persists.
                        IslandPurchaseManager .getInstance().buyProductWithoutInfo(purchase);
                        options.put("windowBlocked",true);
                        btnbuy.setEnabled(false);
                        ServiceLocator.getGameService().saveGame();
                    }
                    else
                    {
                        String okString = CCDirector.theApp.getString(R.string.error);
                        String cancelString = CCDirector.theApp.getString(R.string.buttonCloseText);
                        AlertLayer.showAlert(okString, Game.getStringById(R.string.google_play_unavailable),cancelString, null);
                    }
                }
                else
                {
                    String okString = CCDirector.theApp.getString(R.string.errorConnection);
                    String cancelString = CCDirector.theApp.getString(R.string.buttonCloseText);
                    AlertLayer.showAlert(okString, CCDirector.theApp.getString(R.string.networkErrorTextPurchaseWindow),cancelString,null);
                }
            }
        });

        // With a cached price no product lookup is made; the countdown starts and the dialog shows
        // right away.
        if(options.containsKey("price"))
        {
            btnbuy.setText((String)options.get("price"));
            setupTimer(time);
            dialog().show();
        }
        else
        {
            if(!ServiceLocator.getNetworkService().isOnline())
            {
                // Each error path calls showError, which hides the blocker and clears showed; the
                // dialog is never shown.
                showError(0);
                return;
            }

            if (!IslandPurchaseManager.getInstance().checkBillingSupported())
            {
                showError(2);
                return;
            }

            final ArrayList<String> ids = new ArrayList<>();
            ids.add(purchase);

            showBlockWindow();

            // Both outcomes hand their UI work to the OpenGL view's queue: the error or the price,
            // blocker removal, timer and show.
            IslandPurchaseManager.getInstance().updateProductInfo(ids, new IslandPurchaseManager.ProductsInfoDelegate() {
                @Override
                public void execute(HashMap<String, Object> info) {
                    if (info == null) {
                        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
                        {
                            public void run()
                            {
                                showError(1);
                            }
                        });

                        hideBlockWindow();
                        return;
                    }
                    // Collects a price caption for each requested id. Example: ids [p] with info
                    // lacking p leaves priceList empty, so 0 does not equal 1, error is set,
                    // showError(1) runs and no price is cached.
                    ArrayList<String> priceList = new ArrayList<>();
                    boolean error = false;
                    for(String id:ids)
                    {
                        if (info.containsKey(id)) {
                            IProduct product = (IProduct) info.get(id);
                            priceList.add(product.getPriceCaption());
                        }
                    }
                    if(priceList.size()!=ids.size())
                        error = true;

                    String priceText = "";
                    if(priceList.size()>0)
                    {
                        priceText = priceList.get(0);
                        // Caching the caption in options lets a later show with the same map take
                        // the quick path above.
                        options.put("price",priceText);
                    }

                    final boolean finalError = error;
                    final String price = priceText;
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
                    {
                        public void run()
                        {
                            if(finalError)
                                showError(1);
                            else
                            {
                                btnbuy.setText(price);
                                hideBlockWindow();
                                setupTimer(time);
                                dialog().show();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * A window is built only when options contain "building"; otherwise the constructor just
     * clears the flag, leaving mParams null and no dialog.
     */
    public PearlCaravanWindow(int time, String buildingName, HashMap<String,Object> options) {

        if (options != null && options.containsKey("building")) {
            mParams = new Params(time,buildingName,options);
            createDialog();
        }
        else
            showed = false;
    }

    private void showError(int errCode)
    {
        WindowUtils.showError(errCode);
        hideBlockWindow();
        showed = false;
    }

    /**
     * Creates the wait window only if none exists. Tapping it abandons the lookup: the blocker
     * closes, a click plays, the flag clears and the dialog is dismissed.
     */
    private void showBlockWindow()
    {
        if(mBlockWindow==null) {
            String textBlocker = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.pleaseWaitText);
            mBlockWindow = new BlockWindow(new BlockWindow.OnClickListener() {
                @Override
                public void onClick() {
                    hideBlockWindow();
                    SoundSystem.playSound(R.raw.mouse_click);
                    showed = false;
                    dialog().dismiss();
                }
            }, textBlocker);
        }
    }

    private void hideBlockWindow()
    {
        if(mBlockWindow!=null) {
            mBlockWindow.dismiss();
            mBlockWindow = null;
        }
    }

    /**
     * Each timer update refreshes the "remain" text on the UI thread. The mTimer null check skips
     * updates that arrive after dismissal, and the timer's onCancel closes the window like Ignore.
     */
    private void setupTimer(int time)
    {
        mTimer = new SimpleTimer(time, true, new SimpleTimer.TimerUpdateListener() {
            @Override
            public void onTimerUpdate() {
                CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mTimer != null)
                        {
                            String line = Game.getStringById(R.string.remain);
                            ((StrokedTextView) dialog().findViewById(R.id.timerTextView)).setText(line + ":\n" + String.valueOf(mTimer.toString()));
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                actionCancel();
            }
        });
    }

    /**
     * Plays the click and dismisses; the dismiss listener does the cleanup.
     */
    public void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }
}
