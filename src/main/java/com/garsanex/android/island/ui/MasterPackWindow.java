/*
 * Shows a timed bundle offer: a list of items from an options map, a countdown, and a buy button
 * that starts an in-app purchase by product code. show blocks duplicates with a static flag and
 * builds the window on the UI thread. createLandScapeDialog fills the texts, adds one cell per
 * item through getView, and starts the once-per-second updateTimer executor. It then shows the
 * dialog either at once or only after the product price has been fetched behind a wait window.
 * Each exit stops the executor and clears the flag, through the dismiss listener or, for a
 * never-shown dialog, through showError or the wait window's cancel handler.
 */
package com.garsanex.android.island.ui;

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

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.billing.IProduct;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.blueprints.BlueprintPart;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class MasterPackWindow extends WindowDialog
{
	private Params				mParams;
	private ScheduledThreadPoolExecutor mExecutor;
    private long mTimer;
    private TextView mTimerView;
    private BlockWindow mBlockWindow;
    /**
     * True from show until dismissal, a failed build, an error, or the wait window's cancel, so at
     * most one offer window is open or pending at a time.
     */
    private static boolean showed = false;

	public static void show(HashMap<String, Object> options, long time) {
        if (showed) {
            return;
        }

		showed = true;

		// View.post runs construction on the UI thread, where the dialog's views are created.
		CCDirector.sharedDirector().getOpenGLView().post( new Runnable() {
			@Override
			public void run()
			{
				new MasterPackWindow(options, time);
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
        HashMap<String, Object> options = mParams.options;

        dialog().setContentView(R.layout.master_pack_view);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops the countdown before the window is discarded on the OpenGL view's event
                // queue, where the flag is also cleared.
                mExecutor.shutdownNow();
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    public void run()
                    {
                        showed = false;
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

        // Each of these three texts is optional and a missing key keeps the layout's text; the
        // casts require String values.
        String title = (String)options.get("title");
        TextView textView = (TextView)dialog().findViewById(R.id.textView1);
        if (title != null) {
            textView.setText(title);
        }

        String dollars = (String)options.get("sale_desc");
        textView = (TextView)dialog().findViewById(R.id.sale_desc);
        if (dollars != null) {
            textView.setText(dollars);
        }

        String price = (String)options.get("bubble_text_sale");
        textView = (TextView)dialog().findViewById(R.id.price1);
        if (price != null) {
            textView.setText(price);
        }

        mTimerView = (TextView)dialog().findViewById(R.id.timer_view);

        Button cancelButton		= (Button)dialog().findViewById(R.id.but_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                actionCancel();
            }
        });

        // Both are captured by the buy handler. items must be a list of maps with type, name and
        // count entries, because the buy check and the cell loop both iterate over it.
        final String inappcode	= (String)options.get("inappcode");

        final ArrayList items = (ArrayList)options.get("items");

        Button buyButton	= (Button)dialog().findViewById(R.id.btn_buy);
        buyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                // Every building item is checked against its maximum count, and a single failure
                // switches to a warning alert; the alert's buy button still calls tryToBuyItems,
                // and its close button does nothing more.
                boolean canBuy = true;
                for (Object obj : items) {
                    HashMap<String, Object> item = (HashMap<String, Object>)obj;

                    String type = String.valueOf(item.get("type"));
                    if (type.equals("building")) {
                        String id = String.valueOf(item.get("name"));
                        boolean canBuyCurrent = ServiceLocator.getMap().getController().checkMaxCount(id, true);
                        if( !canBuyCurrent ) {
                            canBuy = false;
                        }
                    }
                }

                if (canBuy) {
                    tryToBuyItems(options, inappcode);
                } else {
                    String title	= CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
                    String desc		= CCDirector.sharedDirector().getActivity().getString(R.string.maxLimitBoughtErrorForMasterpack);
                    String buy 		= CCDirector.sharedDirector().getActivity().getString(R.string.buttonBuyText);
                    String close	= CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText);

                    AlertLayer.showAlert(title, desc, buy, new AlertLayer.OnClickListener() {
                        public void onClick() {
                            tryToBuyItems(options, inappcode);
                        }
                    }, close, null);
                }
            }
        });

        LinearLayout linearLayout = (LinearLayout)dialog().findViewById(R.id.linearLayout1);
        for (Object obj : items) {
            HashMap<String, Object> item = (HashMap<String, Object>)obj;
            View cellView	= getView(item);

            linearLayout.addView(cellView);
        }

        // The count is in seconds and is decremented before it is first shown, so 3600 shows 3599
        // at once.
        mTimer = mParams.time;
        updateTimer();

        // First tick after one second, then one every second, on a pool thread rather than the UI
        // thread.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable() {
            public void run()
            {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        final TextView textView2 = (TextView)dialog().findViewById(R.id.price2);
        final String bubbleTextPrice = (String)options.get("bubble_text_price");
        // The price text decides when the dialog appears. A missing bubble text, or one without
        // %s, shows it at once, and a stored price fills the %s. Otherwise the price is fetched
        // from billing and the dialog appears only when it arrives. Being offline (code 0) or
        // lacking billing (code 2) ends in showError, and the dialog is never shown.
        if( bubbleTextPrice != null ) {
            if( !bubbleTextPrice.contains("%s") ) {
                textView2.setText(bubbleTextPrice);
                dialog().show();
            } else if( options.containsKey("price") ) {
                String currentPrice = String.format(bubbleTextPrice, (String)options.get("price"));
                textView2.setText(currentPrice);
                dialog().show();
            } else if( !ServiceLocator.getNetworkService().isOnline() ) {
                showError(0);
                return;
            } else if( !IslandPurchaseManager.getInstance().checkBillingSupported() ) {
                showError(2);
                return;
            } else {
                // Queries just the one product in inappcode, while a wait window covers the offer.
                final ArrayList prodIds = new ArrayList();
                prodIds.add(inappcode);

                showBlockWindow();
                IslandPurchaseManager.getInstance().updateProductInfo(prodIds, new IslandPurchaseManager.ProductsInfoDelegate() {
                    @Override
                    public void execute(HashMap<String, Object> prods) {
                        // A null result means the query failed, so error code 1 is shown on the UI
                        // thread and the wait window is closed.
                        if( prods == null ) {
                            CCDirector.sharedDirector().getOpenGLView().post( new Runnable() {
                                @Override
                                public void run()
                                {
                                    showError(1);
                                }
                            });
                            hideBlockWindow();
                            return;
                        }

                        // Collects a caption for each requested id found in the result, and fewer
                        // captions than ids counts as an error. The first caption is stored as
                        // price in the caller's options map, so a later window built from the same
                        // map formats it directly without another query.
                        ArrayList<String> prices = new ArrayList<String>();
                        for( String prodId : (ArrayList<String>) prodIds ) {
                            if (prods.containsKey(prodId)) {
                                IProduct prod = (IProduct) prods.get(prodId);
                                prices.add(prod.getPriceCaption());
                            }
                        }

                        String priceText = "";
                        boolean debugPrices = prices.size() != prodIds.size();
                        if( prices.size() > 0 ) {
                            priceText = prices.get(0);
                            options.put("price", priceText);
                        }

                        final boolean error = debugPrices;
                        final String price = priceText;

                        // Finishes on the UI thread, where the views may be changed.
                        CCDirector.sharedDirector().getOpenGLView().post( new Runnable() {
                            @Override
                            public void run()
                            {
                                if( mExecutor.isShutdown() ) {
                                    // The window was never shown, so no dismiss listener clears
                                    // the flag when the timer ran out with the wait window up.
                                    if( mBlockWindow != null ) {
                                        showed = false;
                                    }
                                    hideBlockWindow();
                                    return;
                                }

                                // For example, one requested id with no product in the result
                                // gives 0 of 1 prices, so error code 1 is shown instead of the
                                // offer.
                                if( error ) {
                                    showError(1);
                                    return;
                                }

                                // The caption replaces the %s in the bubble text, then the wait
                                // window gives way to the offer.
                                String currentPrice = String.format(bubbleTextPrice, price);
                                textView2.setText(currentPrice);
                                hideBlockWindow();
                                dialog().show();
                            }
                        });

                    }
                });
            }
        } else {
            dialog().show();
        }
    }

	public MasterPackWindow(HashMap<String, Object> options, long time)
	{
		mParams = new Params(options, time);
		createDialog();
	}

	private void tryToBuyItems(HashMap<String, Object> options, String inappcode) {
        // windowBlocked is put into options once a purchase starts, so a second press, direct or
        // from the limit alert, starts no second purchase.
        if (options.containsKey("windowBlocked")) {
            Log.e("MasterPackWindow", "Buy-button is blocked");
            return;
        }

        // The purchase starts only when the device is online and billing is supported, and the
        // game is saved right after the request; otherwise an error alert explains which check
        // failed.
        if (ServiceLocator.getNetworkService().isOnline()) {
            if (IslandPurchaseManager.getInstance().checkBillingSupported()) {
                IslandPurchaseManager.getInstance().buyProductWithoutInfo(inappcode);
                options.put("windowBlocked", true);
                ServiceLocator.getGameService().saveGame();
            } else {
                String btnCaption = CCDirector.theApp.getString(R.string.error);
                String btnClose = CCDirector.theApp.getString(R.string.buttonCloseText);
                AlertLayer.showAlert(btnCaption, Game.getStringById(R.string.google_play_unavailable), btnClose, null);
            }
        } else {
            String btnCaption = CCDirector.theApp.getString(R.string.errorConnection);
            String btnClose	  = CCDirector.theApp.getString(R.string.buttonCloseText);
            AlertLayer.showAlert(btnCaption, CCDirector.theApp.getString(R.string.networkErrorTextPurchaseWindow), btnClose, null);
        }

        // The offer closes after every attempt, whatever its outcome, except on the blocked path
        // above.
        actionCancel();

        return;
    }

    private void updateTimer() {
        // Decrements by one and clamps at zero, so a start value of 1 or less closes the window on
        // the first call.
        long time = mTimer - 1;
        if( time < 0 ) {
            time = 0;
        }
        mTimer = time;

        if (mTimer <= 0) {
            // shutdownNow stops later ticks; the catch also absorbs the failure of the first call
            // from createLandScapeDialog, which runs before mExecutor is assigned.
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

        } else {
            // The time string is built on the calling thread and only setText is posted. Above one
            // day (86400 s) Helpers.timeStr is used with its flag set; otherwise
            // AndroidHelpers.timeStr is used.
            String text_time;
            if ((int)mTimer > 86400) {
                text_time = Helpers.timeStr((int)(mTimer), true);
            } else {
                text_time = AndroidHelpers.timeStr((int)(mTimer));
            }

            final String text = text_time;

            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A period is appended after the time string.
                    mTimerView.setText(String.format("%s.", text));
                }
            });
        }
    }

    public interface onClickListener
    {
        public void Click();
    }

    private View getView(HashMap<String, Object> element)
    {
        // Inflates one masterpack_cell and fills its icon, name, count and tap action from a
        // single items entry.
        Context context = CCDirector.sharedDirector().getActivity().getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout cell = (RelativeLayout)inflater.inflate(R.layout.masterpack_cell, null, false);

        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();

        String iconPath = null;
        Bitmap bitmap = null;
        String name = (String)element.get("name");
        String type = (String)element.get("type");
        int partNum = 0;
        // The parsed count is passed to the blueprint info windows on tap.
        final int count = AndroidHelpers.getIntValue(element.get("count"));

        ImageView imageView = (ImageView)cell.findViewById(R.id.imageView3);

        String displayName  = null;

        try {
            // Icon and name depend on type. blueprint_part resolves the part to its blueprint name
            // and part number, and other types containing blueprint use the whole blueprint.
            // building decodes its icon stream, stat loads big_<name>.png, and any other type is a
            // resource with its discount icon under icons/. A null type leaves both icon and name
            // empty.
            if( type != null ) {
                if ( type.contains("blueprint") )  {
                    BlueprintsManager bpMgr = ServiceLocator.getProfileState().getBlueprintManager();
                    if ( type.equals("blueprint_part") ) {
                        BlueprintPart bpPart = bpMgr.getBlueprintPart(name);
                        partNum = bpPart.getNumber();
                        name = bpPart.getBlueprintName();
                        bitmap = bpMgr.createBlueprintShopBitmap(name, String.valueOf(partNum), false,false);
                        displayName = bpMgr.getBlueprintShortName(name, partNum);
                    } else {
                        bitmap = bpMgr.createBlueprintShopBitmap(name, null, false, false);
                        displayName = bpMgr.getBlueprintName(name);
                    }
                } else {
                    if( type.equals("building") ) {
                        iconPath = null;
                        bitmap = null;
                        displayName = null;

                        displayName = Game.getStringById(name);

                        try
                        {
                            InputStream istr = BitmapHelpers.getBuildingIcon(name);
                            bitmap = BitmapFactory.decodeStream(istr);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                    } else {
                        if( type.equals("stat") ) {
                            displayName = Game.getStringById(name);
                            iconPath = "big_" + name + ".png";
                        } else {
                            displayName = resourceManager.resourceName(name);
                            iconPath = "icons/" + resourceManager.resourceIconDiscount(name);
                        }

                        bitmap = ServiceLocator.getContentService().getImage(iconPath);
                    }
                }
            }
            imageView.setImageBitmap(bitmap);
        } catch ( Exception ex) {
            Log.e("MasterPack", "icon lost: " + iconPath);
        }

        TextView label_name = (TextView)cell.findViewById(R.id.label_name);
		label_name.setText(displayName);
		
		TextView label_count = (TextView)cell.findViewById(R.id.label_count);
        // The cast requires count to be an Integer.
        String countText = String.valueOf((Integer)element.get("count"));
        if( countText != null ) {
            label_count.setText(String.valueOf(countText));
        }

        // Copies for the click handlers; for a blueprint part, resName holds the blueprint's name
        // rather than the part's id, and resPartNum holds the part number.
        final String resName = name;
        final String resType = type;
        final int resPartNum = partNum;

        View.OnClickListener listener = null;
        if( type != null ) {
            // A tap on the icon opens details by type: the blueprint or part window, building
            // info, chest bonus craft window, or resource info for other types. A cert name
            // starting with build_ opens building info for the rest of the name, so build_mill
            // gives mill. stat and null types get no listener. A type containing blueprint that is
            // neither blueprint nor blueprint_part gets a listener that does nothing.
            if( type.contains("blueprint") ) {
                listener =  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( resType.equals("blueprint") ) {
                            BlueprintWindow.showWholeBlueprint(resName, count, false);
                        } else if( resType.equals("blueprint_part") ) {
                            BlueprintWindow.showBlueprintPart(resName, resPartNum, count, false);
                        }
                    }
                };
            } else if( type.equals("stat") ) {
                listener =  null;
            } else  if( type.equals("building") ) {
                listener =  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InfoWindow.show(resName, true, true, true);
                    }
                };
            } else if( type.equals("cert") ) {
                listener =  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( resName.startsWith("build_") ) {
                            InfoWindow.show(resName.substring(6), true, true, true);
                        } else {
                            WindowUtils.showResourceInfo(resName);
                        }
                    }
                };
            } else if( type.equals("chest_bonus") ) {
                listener =  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showChestBonusCraftWindow(resName, null, null, 3);
                    }
                };
            } else {
                listener =  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showResourceInfo(resName);
                    }
                };
            }
        }

        imageView.setOnClickListener(listener);

        return cell;
    }
	
    public void actionCancel() {
		SoundSystem.playSound(R.raw.mouse_click);
		dialog().dismiss();
	}

    private class Params 
    {
    	public HashMap<String, Object> options;
    	public long time;
        
        public Params(HashMap<String, Object> options, long time)
        {
            this.options = options;
            this.time = time;
        }
    }

    private void showBlockWindow() {
        // Created at most once. Its cancel handler stops the timer and clears the flag directly,
        // because the offer dialog was never shown, then dismisses the dialog.
        if( mBlockWindow == null) {
            String title	= CCDirector.sharedDirector().getActivity().getResources().getString(R.string.pleaseWaitText);

            mBlockWindow = new BlockWindow(new BlockWindow.OnClickListener() {
                @Override
                public void onClick() {
                    hideBlockWindow();
                    mExecutor.shutdownNow();

                    SoundSystem.playSound(R.raw.mouse_click);
                    showed = false;
                    dialog().dismiss();
                }
            }, title);
        }
    }

    private void hideBlockWindow() {
        if( mBlockWindow != null ) {
            mBlockWindow.dismiss();
            mBlockWindow = null;
        }
    }

    /**
     * Called only before the offer dialog is shown, so it does the cleanup the dismiss listener
     * would otherwise do: it stops the timer, closes any wait window and clears the flag.
     */
    private void showError(int code) {
        WindowUtils.showError(code);
        mExecutor.shutdownNow();
        hideBlockWindow();

        showed = false;
    }
}
