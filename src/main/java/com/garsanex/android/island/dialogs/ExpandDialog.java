/*
 * Shows an offer to unlock a map region, with one price in each of two currencies taken from the
 * grid state's region list. Each buy button runs confirmPurchase, which checks affordability and,
 * for the first currency, the player's level. Failed checks show an error MessageDialog; passing
 * checks show a yes/no confirmation. Confirming buys the region by its position in the region list
 * and dismisses this dialog. A static showing flag, cleared on dismiss, keeps a second show call
 * from opening another dialog.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.building2.RegionUnlockOffer;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class ExpandDialog {
    /**
     * Set to true in show before construction is posted and set back to false only by the dismiss
     * listener.
     */
    private static boolean showing = false;
    private Dialog dialog;

    /**
     * The callback is always passed as null.
     */
    public static void show(final RegionUnlockOffer offer) {
        if (!showing) {
            showing = true;

            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new ExpandDialog(offer, null);
                }
            });
        }
    }

    public interface ExpandCallback {
    }

    private void resetShowing() {
        showing = false;
    }

    ExpandDialog(final RegionUnlockOffer offer, ExpandCallback callback) {

        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.expand_view);
        Button buttonClose = (Button) dialog.findViewById(R.id.button_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ImageView mainImage = (ImageView) dialog.findViewById(R.id.main_image);
        // Region types containing "water" get the water image; all others keep the layout's
        // default image.
        if (offer.getRegionType().contains("water"))
            mainImage.setImageResource(R.drawable.expand_water);

        Button buttonBuy1 = (Button) dialog.findViewById(R.id.btn_buy_1);
        Button buttonBuy2 = (Button) dialog.findViewById(R.id.btn_buy_2);

        TextView tv1 = (TextView) dialog.findViewById(R.id.textView6);
        TextView tv2 = (TextView) dialog.findViewById(R.id.TextView01);

        int m1 = 0;
        int m2 = 0;


        // getRegionId must be a decimal integer string, because Integer.parseInt throws otherwise.
        final int rId = Integer.parseInt(offer.getRegionId());
        final int index;
        // getRegionInfo returns an empty map, never null, when no region matches. Prices and index
        // then stay 0.
        HashMap<String, Object> rInfo = getRegionInfo(rId);
        if (rInfo != null)
        {
            if (rInfo.containsKey("money1"))
                m1 = (Integer) rInfo.get("money1");

            if (rInfo.containsKey("money2"))
                m2 = (Integer) rInfo.get("money2");

            if (rInfo.containsKey("index"))
                index = (Integer) rInfo.get("index");
            else
                index = 0;
        } else
            index = 0;


        tv1.setText(String.valueOf(m1));
        tv2.setText(String.valueOf(m2));
        // Final copies let the click listeners capture the prices.
        final int k1 = m1;
        final int k2 = m2;
        buttonBuy1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmPurchase(k1, k2, index, Integer.parseInt(offer.getRegionId()), 0);
            }
        });

        buttonBuy2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmPurchase(k1, k2, index, Integer.parseInt(offer.getRegionId()), 1);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                resetShowing();
            }
        });

        dialog.show();
    }

    /**
     * Scans the region list linearly. Each entry must hold Integer values under "region_id",
     * "money1", "money2" and "level". "index" is the list position, not the id. When ids repeat,
     * the last match overwrites earlier ones. For example, looking up id 7 in [id 4, id 7] gives
     * index 1.
     */
    private HashMap<String, Object> getRegionInfo(int region_id) {
        HashMap<String, Object> retInfo = new HashMap<String, Object>();
        ArrayList<Object> regions = ServiceLocator.getGridState().getRegions();
        for (int i = 0; i < regions.size(); ++i) {
            HashMap<String, Object> region = (HashMap<String, Object>) regions.get(i);
            int rId = (Integer) region.get("region_id");
            if (rId == region_id) {
                int m1 = (Integer) region.get("money1");
                int m2 = (Integer) region.get("money2");
                int level = (Integer) region.get("level");
                retInfo.put("money1", m1);
                retInfo.put("money2", m2);
                retInfo.put("level", level);
                retInfo.put("index", i);
            }
        }
        return retInfo;
    }

    /**
     * targetCurrency 0 checks money1 through the counter and 1 checks money2 through the profile's
     * coins; any other value does nothing. Both costs are negated before the affordability checks.
     */
    private void confirmPurchase(int m1, int m2, final int index, int a_regionId, int targetCurrency) {
        boolean canAffordMoney1 = ServiceLocator.getCounter().canAfford((long) -m1);
        boolean canAffordMoney2 = ServiceLocator.getUserProfile().canAffordCoins(-m2);

        String title;
        String yesText;
        String noText;

        int minLevel;
        switch (targetCurrency) {
            case 0:
                // When the cost cannot be paid, the message offers the dollar deposit action and
                // returns without buying.
                if (!canAffordMoney1) {
                    title = c.h().b().getString(R.string.cantBuyRegionTitleError);
                    yesText = c.h().b().getString(R.string.notEnoughMoney1Error);
                    noText = c.h().b().getString(R.string.depositMoneyText);
                    String okText = c.h().b().getString(R.string.buttonCancelText);

                    final MessageDialog.Callback yesCallback = new MessageDialog.Callback() {
                        @Override
                        public void execute() {
                            MoneyTypeActions.selectDollar();
                        }
                    };

                    MessageDialog.show(title, yesText, noText, yesCallback, okText, null);
                    return;
                } else {
                    // The level check applies only to the first currency. For example, with a
                    // region level of 10 and an experience of 8, the message is formatted with 10.
                    HashMap<String, Object> rInfo = getRegionInfo(a_regionId);
                    minLevel = (Integer) rInfo.get("level");
                    if (ServiceLocator.getUserProfile().getExperience() < minLevel) {
                        title = c.h().b().getString(R.string.cantBuyRegionTitleError);
                        noText = c.h().b().getString(R.string.notEnoughXPError);
                        yesText = c.h().b().getString(R.string.buttonOkText);
                        String msg = String.format(noText, minLevel);
                        MessageDialog.show(title, msg, yesText, null, null, null);
                        return;
                    }
                    title = c.h().b().getString(R.string.buyRegionConfirmTitle);
                    yesText = c.h().b().getString(R.string.buttonYesText);
                    noText = c.h().b().getString(R.string.buttonNoText);

                    String msg = String.format(c.h().b().getString(R.string.buyRegionDollarsConfirmMessage), m1);

                    final MessageDialog.Callback yesCallback = new MessageDialog.Callback() {
                        @Override
                        public void execute() {
                            c.h().f().a(new Runnable() {

                                @Override
                                public void run() {
                                    // index is the list position from getRegionInfo, and the
                                    // second argument matches targetCurrency.
                                    ServiceLocator.getGridState().purchaseRegion(index, 0);
                                    dialog.dismiss();
                                }
                            });
                        }
                    };

                    // An empty callback, so choosing No only closes the confirmation.
                    final MessageDialog.Callback noCallback = new MessageDialog.Callback() {
                        @Override
                        public void execute() {

                        }
                    };

                    MessageDialog.show(title, msg, yesText, yesCallback, noText, noCallback);
                }
                break;

            case 1:
                // This path has no level check, unlike currency 0.
                if (!canAffordMoney2) {
                    title = c.h().b().getString(R.string.cantBuyRegionTitleError);
                    yesText = c.h().b().getString(R.string.notEnoughMoney1Error);
                    noText = c.h().b().getString(R.string.depositMoneyText);
                    String okText = c.h().b().getString(R.string.buttonCancelText);

                    final MessageDialog.Callback yesCallback = new MessageDialog.Callback() {
                        @Override
                        public void execute() {
                            MoneyTypeActions.selectPiastres();
                        }
                    };

                    MessageDialog.show(title, yesText, noText, yesCallback, okText, null);
                    return;
                } else {
                    title = c.h().b().getString(R.string.buyRegionConfirmTitle);
                    yesText = c.h().b().getString(R.string.buttonYesText);
                    noText = c.h().b().getString(R.string.buttonNoText);

                    String msg = String.format(c.h().b().getString(R.string.buyRegionCoinsConfirmMessage), m2);

                    final MessageDialog.Callback yesCallback = new MessageDialog.Callback() {
                        @Override
                        public void execute() {
                            c.h().f().a(new Runnable() {

                                @Override
                                public void run() {
                                    ServiceLocator.getGridState().purchaseRegion(index, 1);
                                    dialog.dismiss();
                                }
                            });
                        }
                    };

                    final MessageDialog.Callback noCallback = new MessageDialog.Callback() {
                        @Override
                        public void execute() {

                        }
                    };

                    MessageDialog.show(title, msg, yesText, yesCallback, noText, noCallback);
                }
                break;

        }
    }
}
