/*
 * Offers an in-app purchase of a resource bundle. show lets only one instance be pending and posts
 * its construction. The constructor checks that the player is online and that billing is ready,
 * then rolls the "bonus_pvpweaponoffer_inapp" table to pick a product name. It looks up that
 * product's resource list in the offer entry, stores the list in the game controller's data map,
 * and queries product details while a wait dialog is up. When details arrive, the button text,
 * resource cells and buy button are set up and the dialog is shown. Failures go through
 * closeWithResult, and buying asks for confirmation before consumePurchase starts.
 */
package com.garsanex.android.island.ac.pvp;

import android.app.Dialog;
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

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.billing.ProductInfo;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.dialogs.WaitDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;

public class WeaponOfferDialog {
    /**
     * Static gate shared by all instances. It is cleared by the dismiss listener, by
     * closeWithResult and by cancelling the wait dialog.
     */
    private static boolean isShowing = false;
    /**
     * Non-null only while the wait indicator exists, so show and hide can each be called
     * repeatedly.
     */
    private WaitDialog waitDialog;
    private Dialog dialog;

    public static void show(final String offerKey) {
        if (!isShowing) {
            isShowing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new WeaponOfferDialog(offerKey);
                }
            });
        }
    }

    private void resetShowing() {
        isShowing = false;
    }

    /**
     * The offer dialog is not shown here; it appears only in the successful details callback. The
     * error codes passed on are 0 when offline, 2 when billing is not ready, and 1 when the
     * details query returns null or lacks the product.
     */
    public WeaponOfferDialog(final String offerKey) {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.weapon_offer_view);
        // Clears the gate on every dismissal of a dialog that was shown.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                resetShowing();
            }
        });

        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        HashMap<String, Object> weaponData = ServiceLocator.getOfferManager().getOffer(offerKey);
        if (weaponData == null) {
            dialog.dismiss();
        }
        if (!ServiceLocator.getSaveManager().isOnline()) {
            closeWithResult(0);
        } else if (!PurchaseManager2.getInstance().isBillingReady()) {
            closeWithResult(2);
        } else {
            // The first rolled entry must be a RewardItem. Its "mDropName" is used both as the
            // store product id and as the key into the offer entry.
            BonusTable offerBonus = BonusTable.loadByName("bonus_pvpweaponoffer_inapp");
            RewardItem offerItem = (RewardItem) offerBonus.rollDefault().get(0);
            HashMap<String, Object> offerMap = offerItem.toMap();
            final String dropName = String.valueOf(offerMap.get("mDropName"));
            if (!weaponData.containsKey(dropName)) {
                dialog.dismiss();
            }
            final ArrayList<String> names = new ArrayList<String>();
            names.add(dropName);
            // Each offer entry needs "name" and "count". The entries are rewritten as type
            // "resource" items under "items" and stored in getAllData under the product name.
            ArrayList<HashMap<String, Object>> offerData = (ArrayList<HashMap<String, Object>>) weaponData.get(dropName);
            ArrayList<HashMap<String, Object>> l = new ArrayList<HashMap<String, Object>>();
            for (HashMap<String, Object> b : offerData) {
                String res = (String) b.get("name");
                int count = CommonUtils.toInt(b.get("count"));
                HashMap<String, Object> it = new HashMap<String, Object>();
                it.put("type", "resource");
                it.put("count", count);
                it.put("name", res);
                l.add(it);
            }
            HashMap<String, Object> t = new HashMap<String, Object>();
            t.put("items", l);
            ((HashMap) ServiceLocator.getGameController().getAllData()).put(names.get(0), t);
            showWaitIndicator();
            // The query asks about exactly one name. The callback posts all dialog work through
            // c.h().f().
            PurchaseManager2.getInstance().queryDetails(names, new PurchaseManager2.DataLoadListener() {
                @Override
                public void onDataLoaded(HashMap<String, Object> data) {
                    if (data == null) {
                        c.h().f().post(new Runnable() {
                            @Override
                            public void run() {
                                closeWithResult(1);
                            }
                        });
                        hideWaitIndicator();
                        return;
                    }

                    // Despite its name, this list collects the titles of products that were found.
                    // A size mismatch with names means some requested product is absent. With one
                    // name, success gives one title, which index 0 below reads.
                    final ArrayList<String> missingProducts = new ArrayList<String>();
                    for (String id : names) {
                        if (data.containsKey(id)) {
                            ProductInfo info = (ProductInfo) data.get(id);
                            missingProducts.add(info.getTitle());
                        }
                    }
                    final boolean failed = missingProducts.size() != names.size();

                    c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            if (failed) {
                                closeWithResult(1);
                            } else {
                                TextView buy2Button = (TextView) dialog.findViewById(R.id.button2TextView);
                                // The localized template takes the product title as its single
                                // argument.
                                buy2Button.setText(String.format(IslandGameController.getLocalizedStringById(R.string.buy_for_text_2), missingProducts.get(0)));
                                setupBuyButton(offerKey, names.get(0));
                                hideWaitIndicator();
                                dialog.show();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Re-reads the offer from the offer manager and rebuilds the resource cells. removeAllViews
     * keeps repeated calls from duplicating the cells.
     */
    private void setupBuyButton(final String offerKey, final String itemName) {
        LinearLayout resourcesLinear = (LinearLayout) dialog.findViewById(R.id.resourcesLinear);
        resourcesLinear.removeAllViews();
        HashMap<String, Object> weaponData = ServiceLocator.getOfferManager().getOffer(offerKey);
        ArrayList<HashMap<String, Object>> offerData = (ArrayList<HashMap<String, Object>>) weaponData.get(itemName);
        for (HashMap<String, Object> b : offerData) {
            String res = (String) b.get("name");
            int count = CommonUtils.toInt(b.get("count"));
            resourcesLinear.addView(createResourceCell(res, count));
        }
        Button buy2Button = (Button) dialog.findViewById(R.id.button2);
        // Online and billing state are checked again because they can change while the dialog is
        // open. Only the confirm callback starts consumePurchase and onPurchaseStarted. Whichever
        // message is shown, dismiss then closes the offer, so the offer closes whether or not the
        // purchase is confirmed.
        buy2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ServiceLocator.getSaveManager().isOnline()) {
                    if (PurchaseManager2.getInstance().isBillingReady()) {
                        String messageTitle = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                        String messageText = IslandGameController.getLocalizedStringById(R.string.piastr_buy_confirm);
                        String messageOk = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
                        String messageCancel = IslandGameController.getLocalizedStringById(R.string.buttonCancelText);
                        MessageDialog.show(messageTitle, messageText, messageOk, new MessageDialog.Callback() {
                            @Override
                            public void onConfirm() {
                                PurchaseManager2.getInstance().consumePurchase(itemName);
                                ServiceLocator.getGameController().onPurchaseStarted();
                            }
                        }, messageCancel, null);
                    } else {
                        String title = c.a.getString(R.string.error);
                        String ok = c.a.getString(R.string.buttonCloseText);
                        MessageDialog.show(title, IslandGameController.getLocalizedStringById(R.string.google_play_unavailable), ok, null);
                    }
                } else {
                    String title = c.a.getString(R.string.errorConnection);
                    String ok = c.a.getString(R.string.buttonCloseText);
                    MessageDialog.show(title, c.a.getString(R.string.networkErrorTextPurchaseWindow), ok, null);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds one resource cell whose icon path comes from the resource manager. A failed load is
     * printed and the inflated image stays. Tapping the info image opens item info for the
     * resource name.
     */
    private View createResourceCell(final String itemName, int count) {
        LayoutInflater inflater = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout element = (RelativeLayout) inflater.inflate(R.layout.weapon_offer_cell, null, false);
        ImageView resIcon = (ImageView) element.findViewById(R.id.bgResImage);
        TextView countTextView = (TextView) element.findViewById(R.id.countText);
        ImageView infoImage = (ImageView) element.findViewById(R.id.infoImage);

        try {
            ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
            String innerName = resourceManager.getIconPath(itemName);
            Bitmap resBitmap = ServiceLocator.getAssetLoader().loadBitmap(innerName);
            resIcon.setImageBitmap(resBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        countTextView.setText(String.valueOf(count));
        infoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.showItemInfo(itemName);
            }
        });
        return element;
    }

    /**
     * Creates the wait dialog only when none exists. Its cancel callback abandons the offer and
     * clears the gate itself, because the offer dialog may never have been shown and so may not
     * fire its dismiss listener.
     */
    private void showWaitIndicator() {
        if (waitDialog == null) {
            String pleaseWaitText = c.h().b().getResources().getString(R.string.pleaseWaitText);
            waitDialog = new WaitDialog(new WaitDialog.Callback() {
                @Override
                public void onCancelled() {
                    hideWaitIndicator();
                    SoundManager.playEffect(R.raw.mouse_click);
                    isShowing = false;
                    dialog.dismiss();
                }
            }, pleaseWaitText);
        }
    }

    private void hideWaitIndicator() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Every caller runs before dialog.show, so the gate is cleared here directly instead of
     * through the dismiss listener.
     */
    private void closeWithResult(int errorCode) {
        WindowUtils.showErrorDialog(errorCode);
        hideWaitIndicator();
        isShowing = false;
    }
}
