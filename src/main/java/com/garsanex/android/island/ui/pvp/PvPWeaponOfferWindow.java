/*
 * Shows a one-product offer for a PvP arena, and a static guard lets only one such window open at
 * a time. Setup reads the arena's offer config, checks network and billing, and takes the in-app
 * product id from a bonus drop. It then registers that product's resource list with the game
 * service and asks the purchase manager for the price while a blocking wait window is up. Only
 * when the price arrives are the resource rows built and the dialog shown, and the buy button then
 * confirms and starts the purchase.
 */
package com.garsanex.android.island.ui.pvp;

import android.content.Context;
import android.content.DialogInterface;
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
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlockWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class PvPWeaponOfferWindow extends WindowDialog {
    private Params mParams;
    private BlockWindow mBlockWindow;
    /**
     * Shared by all instances, so a second show call is ignored while an offer is pending or open.
     * It is cleared by dismiss, initDialogFail, showError, the two config checks and a cancelled
     * wait window.
     */
    private static boolean sShow;

    public static void show(final String _pvpId) {
        if(sShow)
            return;
        sShow = true;

        // Construction, and with it the dialog setup, runs from a Runnable posted to the OpenGL
        // view rather than on the caller's thread.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new PvPWeaponOfferWindow(_pvpId);
            }
        });
    }

  /**
   * Called from the dialog's dismiss listener, so any way the dialog closes frees the guard before
   * the window is discarded.
   */
  private void dismiss() {
      sShow = false;
      discard();
  }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        sShow = false;
    }

    @Override
    public void createLandScapeDialog() {
        final String _pvpId = mParams._pvpId;
        dialog().setContentView(R.layout.weapon_offer_view);
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                dismiss();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                appear();
            }
        });
        ((Button)dialog().findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog().dismiss();
            }
        });
        // No offer config for this arena means nothing to sell; the guard is reset here, since
        // the dialog was never shown.
        final HashMap<String, Object> config = ServiceLocator.getPvPManager().arenaWeaponOfferConfig(_pvpId);
        if (config == null) {
            sShow = false;
            dialog().dismiss();
            return;
        }

        // The offline and no-billing cases end through showError with different codes (0 and 2),
        // which also removes any wait window and clears the guard.
        if(!ServiceLocator.getNetworkService().isOnline()) {
            showError(0);
            return;
        }

        if (!IslandPurchaseManager.getInstance().checkBillingSupported()){
            showError(2);
            return;
        }

        // The product id is the drop name of the first item the bonus yields. String.valueOf turns
        // a missing entry into the text "null", which passes the next check only if the config has
        // that key.
        String inappId = String.valueOf(Bonus.makeBonus("bonus_pvpweaponoffer_inapp").apply().get(0).save().get("mDropName"));
        if (!config.containsKey(inappId)) {
            sShow = false;
            dialog().dismiss();
            return;
        }
        final ArrayList<String> ids = new ArrayList<String>();
        ids.add(inappId);

        // Each config entry such as name a, count 5 is copied into a map with type resource, count
        // 5, name a. The list is stored as items under the product id, so the game service holds
        // the reward list before any purchase starts.
        ArrayList<HashMap<String, Object>> conf = (ArrayList<HashMap<String, Object>>) config.get(inappId);
        ArrayList<HashMap<String, Object>> res = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> resourceCfg : conf) {
            String name = (String) resourceCfg.get("name");
            int count = AndroidHelpers.getIntValue(resourceCfg.get("count"));
            HashMap<String, Object> resources = new HashMap<String, Object>();
            resources.put("type", "resource");
            resources.put("count", count);
            resources.put("name", name);
            res.add(resources);
        }
        HashMap<String,Object> listMap = new HashMap<String,Object>();
        listMap.put("items",res);
        ServiceLocator.getGameService().getEventPiastrePurchase().put(ids.get(0), listMap);

        // The wait window stays up while the price request runs; cancelling it sets mBlockWindow
        // to null, which the result handler below checks.
        showBlockWindow();
        IslandPurchaseManager.getInstance().updateProductInfo(ids, new IslandPurchaseManager.ProductsInfoDelegate() {
            @Override
            public void execute(HashMap<String, Object> info) {
                // A null answer means the price lookup failed, so the error is posted to the
                // view's queue and the wait window is dropped.
                if (info == null) {
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            showError(1);
                        }
                    });
                    hideBlockWindow();
                    return;
                }

                final ArrayList<String> productPriceList = new ArrayList<String>();
                for (String productId : ids) {
                    if (info.containsKey(productId)) {
                        IProduct product = (IProduct) info.get(productId);
                        productPriceList.add(product.getPriceCaption());
                    }
                }

                // With one requested id, this is true exactly when the answer has no product for
                // it.
                final boolean error = productPriceList.size() != ids.size();

                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        // A null wait window means the user cancelled while waiting, so a late
                        // answer neither shows an error nor opens the dismissed offer.
                        if (mBlockWindow == null)
                            return;
                        if (error)
                            showError(1);
                        else {
                            ((TextView) dialog().findViewById(R.id.button2TextView)).setText(String.format(Game.getStringById(R.string.buy_for_text_2), productPriceList.get(0)));
                            // The rows are built and the wait window removed before the dialog is
                            // shown, which fires appear through the show listener.
                            buildItems(_pvpId, ids.get(0));
                            hideBlockWindow();
                            dialog().show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Params is stored before createDialog so that it is ready for createLandScapeDialog, which
     * reads the arena id from it.
     */
    public PvPWeaponOfferWindow(final String _pvpId) {
        mParams = new Params(_pvpId);
        createDialog();
    }

    /**
     * Rebuilds the resource rows from the arena config, clearing old rows first, and binds the buy
     * button to the given product id.
     */
    private void buildItems (String pvp_id, String _inapp) {
        LinearLayout linear = (LinearLayout)dialog().findViewById(R.id.resourcesLinear);
        linear.removeAllViews();

        // Same lookup as in createLandScapeDialog, where _inapp was confirmed as a key before this
        // method is reached.
        HashMap config = ServiceLocator.getPvPManager().arenaWeaponOfferConfig(pvp_id);
        ArrayList<HashMap<String, Object>> conf = (ArrayList<HashMap<String, Object>>) config.get(_inapp);
        for (HashMap<String, Object> resourceCfg : conf) {
            String name = (String) resourceCfg.get("name");
            int count = AndroidHelpers.getIntValue(resourceCfg.get("count"));
            View cell = getView(name, count);
            linear.addView(cell);
        }
        final String inapp_final = _inapp;
        ((Button)dialog().findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Network and billing are checked again at click time, since either can change
                // while the offer is open. The purchase starts only from the confirm alert's
                // positive button, and the game is saved right after the request.
                if(ServiceLocator.getNetworkService().isOnline()){
                    if(IslandPurchaseManager.getInstance().checkBillingSupported()){
                        String warningText = Game.getStringById(R.string.warningTitleText);
                        String message = Game.getStringById(R.string.piastr_buy_confirm);
                        String positiveBtn = Game.getStringById(R.string.buttonOkText);
                        String negativeBtn = Game.getStringById(R.string.buttonCancelText);

                        AlertLayer.showAlert(warningText, message, positiveBtn, new AlertLayer.OnClickListener() {
                            @Override
                            public void onClick() {
                                IslandPurchaseManager.getInstance().buyProductWithoutInfo(inapp_final);
                                ServiceLocator.getGameService().saveGame();
                            }
                        }, negativeBtn, null);
                    } else{
                        String error = CCDirector.theApp.getString(R.string.error);
                        String btn = CCDirector.theApp.getString(R.string.buttonCloseText);
                        AlertLayer.showAlert(error, Game.getStringById(R.string.google_play_unavailable), btn, null);
                    }
                } else {
                    String error = CCDirector.theApp.getString(R.string.errorConnection);
                    String btn = CCDirector.theApp.getString(R.string.buttonCloseText);
                    AlertLayer.showAlert(error, CCDirector.theApp.getString(R.string.networkErrorTextPurchaseWindow), btn, null);
                }

                // The offer closes on every branch right after the alert is queued, so the alert's
                // outcome never comes back to this window.
                dialog().dismiss();
            }
        });
    }

    /**
     * Inflates one row with the resource icon, its count and an info icon that opens that
     * resource's details.
     */
    private View getView (final String _resource, int count) {
        LayoutInflater li = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout cell = (RelativeLayout) li.inflate(R.layout.weapon_offer_cell, null, false);
        ImageView bgImage = (ImageView) cell.findViewById(R.id.bgResImage);
        TextView countText = (TextView) cell.findViewById(R.id.countText);
        ImageView button = (ImageView) cell.findViewById(R.id.infoImage);

        // A failing icon lookup is logged and skipped, so the row still shows its count.
        try {
            String resourceIconName = ServiceLocator.getProfileState().getResourceManager().resourceCondIcon(_resource);
             bgImage.setImageBitmap(ServiceLocator.getContentService().getImage(resourceIconName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        countText.setText(String.valueOf(count));
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WindowUtils.showResourceInfo(_resource);
            }
        });
        return cell;
    }

    /**
     * Creates at most one wait window. Its cancel click hides it, plays a click, frees the guard
     * and closes the offer dialog.
     */
    private void showBlockWindow() {
        if(mBlockWindow == null) {
            String message = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.pleaseWaitText);

            mBlockWindow = new BlockWindow(new BlockWindow.OnClickListener() {
                @Override
                public void onClick() {
                    hideBlockWindow();
                    SoundSystem.playSound(R.raw.mouse_click);
                    sShow = false;
                    dialog().dismiss();
                }
            }, message);
        }
    }

    private void hideBlockWindow() {
        if(mBlockWindow != null) {
            mBlockWindow.dismiss();
            mBlockWindow = null;
        }
    }

    /**
     * Shows the shared error for the given code, removes any wait window and frees the guard so
     * show can run again.
     */
    private void showError(final int errorType) {
        WindowUtils.showError(errorType);
        hideBlockWindow();
        sShow = false;
    }

    /**
     * Carries the arena id from the constructor to the dialog setup.
     */
    private class Params {
        public String _pvpId;

        public Params(final String _pvpId) {
            this._pvpId = _pvpId;
        }
    }
}
