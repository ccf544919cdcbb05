/*
 * Offers a store purchase of resources for an expedition location. It reads the location's
 * "context_inapp" data, records the offered resources under the product id, and queries the store
 * price while a wait window blocks input. Only after the price arrives does it fill the resource
 * cells, set the buy button text and show the dialog. A static flag stops duplicate windows;
 * dismissal, showError, the wait window's tap and initDialogFail clear it. Error codes passed to
 * WindowUtils are 0 for offline, 2 for unsupported billing and 1 for a failed price lookup.
 */
package com.garsanex.android.island.ui.expedition;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.billing.IProduct;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlockWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ExpeditionOfferWindow extends WindowDialog {
    /**
     * Set by show() and cleared by every exit path, so only one offer window exists or is pending
     * at a time.
     */
    private static boolean sShow = false;

    /**
     * Carries the expedition location id that createLandScapeDialog reads.
     */
    private class Params {
        public String _location;
        Params(String pvpId){
            this._location = pvpId;
        }
    }

    private Params mParams;

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        sShow = false;
    }

    @Override
    public void createLandScapeDialog() {
        String _location = mParams._location;
        dialog().setContentView(R.layout.weapon_offer_view);

        // Every dismissal runs the private dismiss(), which clears the flag and discards the
        // window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismiss();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface listener) {
                appear();
            }
        });

        ((TextView)dialog().findViewById(R.id.mainText)).setText(Game.getStringById(R.string.expeditionOfferText));
        ((TextView)dialog().findViewById(R.id.titleView)).setText(Game.getStringById(R.string.expeditionOfferTitle));

        ((Button)dialog().findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        // Without a "context_inapp" map there is nothing to offer, so the window closes before any
        // network or billing work.
        HashMap<String, Object> dataExpedition = ServiceLocator.getExpeditionManager().expeditionData(_location);
        final HashMap<String, Object> expeditionInApp = (HashMap<String, Object>)dataExpedition.get("context_inapp");

        if(expeditionInApp == null) {
            dialog().dismiss();
            return;
        }
        if(!expeditionInApp.containsKey("inapp"))
            dialog().dismiss();
        // Connectivity and billing are checked before the store is queried, and each failure ends
        // through showError.
        if (!ServiceLocator.getNetworkService().isOnline()) {
            showError(0);
            return;
        }

        if (!IslandPurchaseManager.getInstance().checkBillingSupported()) {
            showError(2);
            return;
        }

        final String _inapp = String.valueOf(expeditionInApp.get("inapp"));
        final ArrayList<String> ids = new ArrayList<String>();
        ids.add(_inapp);


        // Each resource entry becomes {"type":"resource","count","name"}. The list is stored as
        // the purchase's "items" under the product id before the store query starts.
        final ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>)expeditionInApp.get("resources");
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        for(HashMap<String,Object> resDict: resources) {
            String _resource = (String)resDict.get("name");
            int count = AndroidHelpers.getIntValue(resDict.get("count"));
            HashMap<String, Object> resItem = new HashMap<String, Object>();
            resItem.put("type", "resource");
            resItem.put("count", count);
            resItem.put("name", _resource);
            items.add(resItem);
        }
        HashMap<String, Object> purchase = new HashMap<String, Object>();
        purchase.put("items",items);

        ServiceLocator.getGameService().getEventPiastrePurchase().put(ids.get(0), purchase);

        // Blocks input while the price query is pending; tapping the wait window clears the flag
        // and dismisses.
        showBlockWindow();

        // The result is handled through posts to the OpenGL view, and the dialog itself is shown
        // only from that posted Runnable.
        IslandPurchaseManager.getInstance().updateProductInfo(ids, new IslandPurchaseManager.ProductsInfoDelegate() {
            public void execute(final HashMap<String, Object> products) {
                // No product map at all counts as error 1.
                if(products==null) {
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        public void run() {
                            showError(1);
                        }
                    });
                    ExpeditionOfferWindow.this.hideBlockWindow();
                    return;
                }
                final ArrayList<String> prices = new ArrayList<String>();
                for(String inapp: ids) {
                    if(products.containsKey(inapp)) {
                        IProduct product = (IProduct)products.get(inapp);
                        prices.add(product.getPriceCaption());
                    }
                }
                // Error if any requested id has no product. With the single id used here, prices
                // holds 0 or 1 entries.
                final boolean error = (prices.size() != ids.size());
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    public void run() {
                        // On success, prices.get(0) fills the button text, the cells are built,
                        // the wait window closes, and the dialog is shown for the first time.
                        if(error) {
                            showError(1);
                        } else {
                            ((TextView)dialog().findViewById(R.id.button2TextView)).setText(String.format(Game.getStringById(R.string.buy_for_text_2), prices.get(0)));
                            buildItems(_location,ids.get(0));
                            ExpeditionOfferWindow.this.hideBlockWindow();
                            dialog().show();
                        }
                    }
                });
            }
        });
    }

    public ExpeditionOfferWindow(String location) {
        mParams = new Params(location);
        createDialog();
    }

    /**
     * The flag is set before construction is posted, so calls that arrive before the window exists
     * are ignored.
     */
    public static void show(final String _pvpId) {
        if(sShow) return;
        sShow = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new ExpeditionOfferWindow(_pvpId);
            }
        });
    }

    private void dismiss() {
        sShow = false;
        discard();
    }

    /**
     * Re-reads the location data and clears the layout first, so repeated builds never duplicate
     * cells.
     */
    private void buildItems(String location,final String _inapp) {

        LinearLayout itemsLayout = (LinearLayout)dialog().findViewById(R.id.resourcesLinear);
        itemsLayout.removeAllViews();
        HashMap<String, Object> data = ServiceLocator.getExpeditionManager().expeditionData(location);
        HashMap<String, Object> _inAppData = (HashMap<String, Object>)data.get("context_inapp");
        ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>)_inAppData.get("resources");

        for( HashMap<String,Object> res_data: resources){
            String _resource = (String)res_data.get("name");
            int count =  AndroidHelpers.getIntValue(res_data.get("count"));
            itemsLayout.addView(getView(_resource,count));
        }

        ((Button)dialog().findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
            // Connectivity and billing are checked again at tap time. The purchase starts and the
            // game is saved only when both pass, and the dialog is dismissed in every case.
            public void onClick(View v) {
                if (ServiceLocator.getNetworkService().isOnline()) {
                    if (IslandPurchaseManager.getInstance().checkBillingSupported()) {
                        IslandPurchaseManager.getInstance().buyProductWithoutInfo(_inapp);
                        ServiceLocator.getGameService().saveGame();
                    } else {
                        String title = CCDirector.theApp.getString(R.string.error);
                        String okButtonText = CCDirector.theApp.getString(R.string.buttonCloseText);
                        AlertLayer.showAlert(title, Game.getStringById(R.string.google_play_unavailable), okButtonText, null);
                    }
                } else {
                    String title = CCDirector.theApp.getString(R.string.errorConnection);
                    String okButtonText = CCDirector.theApp.getString(R.string.buttonCloseText);
                    AlertLayer.showAlert(title, CCDirector.theApp.getString(R.string.networkErrorTextPurchaseWindow), okButtonText, null);
                }

                dialog().dismiss();
            }
        });

    }

    /**
     * Inflates one cell with the resource's icon and count. Tapping the info image opens that
     * resource's description.
     */
    private View getView(final String _resource,int count){
        Activity act = CCDirector.sharedDirector().getActivity();
        LayoutInflater li = (LayoutInflater) act.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout v = (RelativeLayout)li.inflate(R.layout.weapon_offer_cell, null, false);
        ImageView bgResImage = (ImageView)v.findViewById(R.id.bgResImage);
        TextView tv = (TextView)v.findViewById(R.id.countText);
        ImageView infoImage = (ImageView)v.findViewById(R.id.infoImage);
        try {
            String icon = ServiceLocator.getProfileState().getResourceManager().resourceIcon(_resource);
            Bitmap bmp = ServiceLocator.getContentService().getImage("icons/"+icon);
            bgResImage.setImageBitmap(bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        tv.setText(String.valueOf(count));
        infoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.showResourceInfo(_resource);
            }
        });

        return v;
    }

    private BlockWindow mBlockWindow;
    /**
     * Creates the wait window only when none is held, so repeated calls leave a single wait
     * window.
     */
    private void showBlockWindow() {
        if(mBlockWindow==null) {
            Activity act = CCDirector.sharedDirector().getActivity();
            final String waitText = act.getResources().getString(R.string.pleaseWaitText);
            mBlockWindow = new BlockWindow(new BlockWindow.OnClickListener() {
                @Override
                public void onClick() {
                    ExpeditionOfferWindow.this.hideBlockWindow();
                    SoundSystem.playSound(R.raw.mouse_click);
                    sShow = false;
                    dialog().dismiss();
                }
            }, waitText);
        }
    }

    /**
     * Safe to call repeatedly; the field is nulled so a later showBlockWindow() creates a fresh
     * one.
     */
    private void hideBlockWindow() {
        if (mBlockWindow != null) {
            mBlockWindow.dismiss();
            mBlockWindow = null;
        }
    }
    /**
     * Shows the error, removes the wait window and clears the flag so the offer can be opened
     * again.
     */
    private void showError(int error_id) {
        WindowUtils.showError(error_id);
        hideBlockWindow();
        sShow = false;
    }
}
