/*
 * Shows the in-app purchase dialog for one of two currency packs and lists each product with its
 * amount, bonus and store price. The constructor stores which list to use in mParams.
 * createLandScapeDialog checks the network and billing support, shows a wait window and asks
 * IslandPurchaseManager for prices. The price callback builds the rows through buildItemList and
 * shows the dialog only when every product has a price. Errors go through showError, which raises
 * an alert, drops the wait window and resets the static showed flag; dismissal and initDialogFail
 * also reset that flag.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.PurchaseData;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.billing.IProduct;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class PurchaseWindow extends WindowDialog
{
    private BlockWindow mBlockWindow;

    /**
     * Posts to the GL view so that PurchaseGiftsWindow.show runs on the Android UI thread, which
     * View.post reaches through the main message queue even when this is called from the game
     * thread.
     */
    public static void showWithDollars()
    {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
				PurchaseGiftsWindow.show(1);
            }
        });
    }

    /**
     * Same as showWithDollars, but passes 2 to PurchaseGiftsWindow.show.
     */
    public static void showWithPiastres()
    {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                PurchaseGiftsWindow.show(2);
            }
        });
    }

    /**
     * Holds the currency choice made in the constructor: true selects PurchaseData.dollars() and
     * false selects piastres().
     */
    private class Params
    {

        
        public boolean ifDollars;
        
        public Params(boolean hasD)
        {
            ifDollars = hasD;
        }
    }
    
    /**
     * Static, so all instances share it; it is reset to false on init failure, on error and on
     * dismissal.
     */
    private static boolean showed = false;
    /**
     * Buy buttons added by buildItemList, one per product in list order; the list is recreated
     * each time the dialog is built.
     */
    private ArrayList<Button> buttons;
    
    
    
    private Params mParams;
    /**
     * Codes passed to showError to choose the alert message.
     */
    private static final int ERROR_NO_INTERNET_CONNECTION = 0;
    private static final int ERROR_ERROR_GETTING_PRICES = 1;
    private static final int ERROR_NEED_UPDATE_GOOGLE_PLAY = 2;


    @Override
    public void initDialogFail() 
    {
        super.initDialogFail();
        showed = false;
    }    

    @Override
    public void createLandScapeDialog() 
    {
        boolean ifDollars = mParams.ifDollars;
        buttons = new ArrayList<Button>();
        
        dialog().setContentView(R.layout.purchase_view_dollars);
        final PurchaseData data = PurchaseData.sharedData();

        final ArrayList ids;
        ids = ifDollars ? data.dollars() : data.piastres();
        
        // Stops before any billing request when offline or when billing is not supported;
        // showError raises an alert and the content view set above gets no rows.
        if (!ServiceLocator.getNetworkService().isOnline())
        {
            showError(ERROR_NO_INTERNET_CONNECTION);
            return;
        }
        else
        {
            if (!IslandPurchaseManager.getInstance().checkBillingSupported()) {
                showError(ERROR_NEED_UPDATE_GOOGLE_PLAY);
                return;
            }
        }
        
        // The wait window covers the async price lookup and is removed in both branches of the
        // callback.
        showBlockWindow();

        // Shallow copy cast to strings; it serves both as the request and as the order in which
        // prices are collected.
        final ArrayList<String> idsString = (ArrayList<String>)ids.clone();
        IslandPurchaseManager.getInstance().updateProductInfo(idsString, new IslandPurchaseManager.ProductsInfoDelegate() {
            @Override
            public void execute(HashMap<String, Object> params) {
                ArrayList<String> prices = new ArrayList<String>();

                // Prices are gathered in the order of ids, and skus missing from the reply are
                // skipped, so prices.get(i) matches ids.get(i) only when nothing was skipped.
                for (String sku : idsString) {
                    if(params.containsKey(sku))
                        prices.add(((IProduct)params.get(sku)).getPriceCaption());
                }

                // Example: three skus requested and two returned gives 2 != 3, so no rows are
                // built and the price error is shown instead.
                if(prices.size()==idsString.size()) {
                    buildItemList(ifDollars, ids, prices, data);
                    hideBlockWindow();
                    dialog().show();
                }
                else{
                    showError(ERROR_ERROR_GETTING_PRICES);
                    hideBlockWindow();
                }
            }
        });

        
        ((Button)dialog().findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dialog.cancel fires the cancel listener and then dismisses, so both listeners
                // below run.
                dialog().cancel();
            }
        });

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
		        // Resets showed through queueEvent on the GL view, not on the UI thread that runs
		        // this listener; discard() then releases the window.
		        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
		            @Override
		            public void run() {
		                showed = false;
		            }
		        });

		        discard();

			}
		});

        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
		        // Cancel only plays the click sound, queued to the GL thread; the dismiss listener
		        // does the cleanup.
		        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
		            @Override
		            public void run() {
		            	actionClose();
		            }
		        });
			}
		});
        
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			

			@Override
			public void onShow(DialogInterface arg0) {
				appear();				
			}
		});
        // Shows the dialog as soon as the listeners are attached, so onShow runs appear(); the
        // price callback calls show() again once the rows are in.
        dialog().show();
    }
    
    public PurchaseWindow(boolean ifDollars)
    {
        // createLandScapeDialog dereferences mParams, so it must be assigned before createDialog
        // builds anything.
        mParams = new Params(ifDollars);
        createDialog();
    }

    private void actionClose()
    {
        SoundSystem.playSound(R.raw.mouse_click);
    }

    private void buildItemList(boolean ifDollars, ArrayList<Object> ids, ArrayList<String> prices, PurchaseData data)
    {
        // Both icons of a row use the same currency logo.
        int logoResource = (ifDollars) ? R.drawable.money_bucks1 : R.drawable.money_piastre1;
        
        LinearLayout tmpl = (LinearLayout)dialog().findViewById(R.id.info_layout);
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        for (int i=0; i<ids.size(); i++)
        {
            // Inflated against tmpl for its layout params but attached explicitly, so each product
            // adds one row to info_layout in list order.
            View dialogView = inflater.inflate(R.layout.purchase_button_view, tmpl, false);
            tmpl.addView(dialogView);
            
            ImageView icon1 = ((ImageView)dialogView.findViewById(R.id.bucks_tag_6_1));
            ImageView icon2 = ((ImageView)dialogView.findViewById(R.id.bucks_tag_6_2));
            
            TextView baseCount = (TextView)dialogView.findViewById(R.id.but_but6bucks_text);
            TextView bonusCount = (TextView)dialogView.findViewById(R.id.but_but6bucksbonus_text); 
            TextView priceText = (TextView)dialogView.findViewById(R.id.but_cash_text);
            
            // Product info must hold Integer bonuscount, Integer basecount and Double price, or
            // the casts throw.
            HashMap<String, Object> info = data.info((String)ids.get(i));
            int bonusValue = ((Integer) info.get("bonuscount")).intValue();
            int baseValue = ((Integer) info.get("basecount")).intValue();
            double _price = ((Double) info.get("price")).doubleValue();

            // Any multiplier above 1 marks a promotion. Amounts are scaled and then truncated by
            // the int cast: basecount 100 with multiplier 2 shows 200, and a bonus of 0 stays 0.
            boolean isPromo = ServiceLocator.getGameService().purchaseMult()>1 ? true : false;
            bonusValue = (int) (bonusValue * ServiceLocator.getGameService().purchaseMult());
            baseValue = (int) (baseValue * ServiceLocator.getGameService().purchaseMult());

            // Amounts of 5000 and above go through Helpers.moneyStr; smaller ones print as plain
            // integers, so 4999 shows as "4999".
            String baseStr = baseValue>4999 ? Helpers.moneyStr(baseValue) : baseValue +"";
            baseCount.setText(baseStr);

            icon1.setImageResource(logoResource);

            if ( isPromo ) {
                final float paulse = 1.3f;
                // Pulses the icon between 1x and 1.3x scale around the point (20, 20) px, 1300 ms
                // per half-cycle, reversing forever; the amount text turns opaque dark red.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1f, paulse, 1f, paulse, 20f, 20f);
                scaleAnimation.setDuration(1300);
                scaleAnimation.setRepeatCount(ScaleAnimation.INFINITE);
                scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);
                icon1.setAnimation(scaleAnimation);
                baseCount.setTextColor(Color.argb(0xFF, 0xA4, 0x0, 0x0));
            }

            // The bonus text and the second icon are set only for a positive bonus, prefixed "+ ";
            // otherwise they keep their layout defaults.
            if ( bonusValue > 0 ) {
                String bonusStr = "+ " + (bonusValue>4999 ? Helpers.moneyStr(bonusValue) : bonusValue +"");
                bonusCount.setText(bonusStr);
                icon2.setImageResource(logoResource);

                if ( isPromo ) {
                    final float paulse = 1.3f;
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1f, paulse, 1f, paulse, 20f, 20f);
                    scaleAnimation.setDuration(1300);
                    scaleAnimation.setRepeatCount(ScaleAnimation.INFINITE);
                    scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);
                    icon2.setAnimation(scaleAnimation);
                    bonusCount.setTextColor(Color.argb(0xFF, 0xA4, 0x0, 0x0));
                }
            }

            // Index i lines up because the callback builds rows only when prices holds one entry
            // per id.
            priceText.setText(prices.get(i));
            Button btn = (Button)dialogView.findViewById(R.id.but_addbucks_6);
            buttons.add(btn);
            
            // Copied into a final local so that each button's listener buys its own sku.
            final String item = (String)ids.get(i);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Connectivity and billing are checked again at click time because either can
                    // change after the list is shown; if either check fails, an alert appears
                    // instead of the purchase.
                    if (ServiceLocator.getNetworkService().isOnline()) {
                        if (IslandPurchaseManager.getInstance().checkBillingSupported()) {
                            IslandPurchaseManager.getInstance().buyProductWithoutInfo(item);
                        } else {
                            String title = CCDirector.theApp.getString(R.string.error);
                            String txtOK = CCDirector.theApp.getString(R.string.buttonCloseText);
                            String msg = Game.getStringById(R.string.google_play_unavailable);
                            AlertLayer.showAlert(title, msg, txtOK, null);
                        }
                    } else {
                        String title = CCDirector.theApp.getString(R.string.errorConnection);
                        String txtOK = CCDirector.theApp.getString(R.string.buttonCloseText);
                        String text = CCDirector.theApp.getString(R.string.networkErrorTextPurchaseWindow);
                        AlertLayer.showAlert(title, text, txtOK, null);
                    }
                }
            }); 
        }
    }
    
    private void showBlockWindow()
    {
        // Creates the wait window only when none is open, so repeated calls keep a single one.
        if (mBlockWindow == null) {
            Resources resources = CCDirector.sharedDirector().getActivity().getResources();
            String text = resources.getString(R.string.pleaseWaitText);
            mBlockWindow = new BlockWindow(new BlockWindow.OnClickListener() {
                @Override
                public void onClick() {
                    // Tapping the wait window drops it and plays the click sound; nothing here
                    // cancels the pending price request.
                    hideBlockWindow();
                    actionClose();
                }
            }, text);
        }
    }

    private void hideBlockWindow() {
        if (mBlockWindow != null) {
            mBlockWindow.dismiss();
            // Nulling the field lets the next showBlockWindow create a fresh window.
            mBlockWindow = null;
        }
    }

    private void showError(int error)
    {
        String title, message, txtOK;

        title = Game.getStringById(R.string.warningTitleText);
        txtOK = Game.getStringById(R.string.buttonOkText);
        switch (error) {
            case ERROR_ERROR_GETTING_PRICES:
                message = Game.getStringById(R.string.errorConnection);
                break;
            case ERROR_NO_INTERNET_CONNECTION:
                message = Game.getStringById(R.string.errorInternet);
                break;
            case ERROR_NEED_UPDATE_GOOGLE_PLAY:
                message = Game.getStringById(R.string.update_google_play);
                break;
            default:
                // An unknown code falls back to the literal message "error".
                message = "error";
        }

        AlertLayer.showAlert(title, message, txtOK, null);
        // Also drops the wait window and resets showed, so each failure path ends in the same
        // state.
        hideBlockWindow();
        showed = false;
    }

}
