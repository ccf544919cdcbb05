/*
 * Shows a three-row list of energy items that the player can buy, or use to gain roll energy. Each
 * BatteryType maps through getEnergyKey to a resource name. setupRow wires each row's icon, info,
 * buy and use buttons once. updateRow sets the count text and swaps buy/use visibility, both when
 * the dialog is built and on every "NotifyUpdateWindows" event. Using an item asks for
 * confirmation, then hands its energy to the EnergyCallback and removes one unit. The static
 * sShowing flag allows one list at a time and is cleared in release(), which also removes the
 * event listener.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class BatteryListDialog {

    enum BatteryType {
        SMALL_BATTERY, MEDIUM_BATTERY, LARGE_BATTERY
    }

    /**
     * Receives the roll-energy amount of a consumed item; invoked only from the use confirmation's
     * OK action, just before one unit is removed.
     */
    public interface EnergyCallback {
        void onEnergyUsed(int energy);
    }

    private Dialog dialog;
    private EventListener updateListener;
    private EnergyCallback callback;
    /**
     * Shared by all three rows: set while a use confirmation is open so repeated taps on any use
     * button don't stack dialogs; each of the confirmation's three callbacks clears it.
     */
    public Boolean busy;

    private static boolean sShowing = false;
    /**
     * Calls while a list is already showing are ignored; sShowing is set right away, but the
     * dialog itself is created later inside the Runnable given to c.h().f().post.
     */
    public static void show(final EnergyCallback callback) {
        if (!sShowing) {
            sShowing = true;

            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new BatteryListDialog(callback);
                }
            });
        }
    }

    public BatteryListDialog(EnergyCallback callback) {
        Activity activity = c.h().b();
        this.callback = callback;
        dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.battery_list_window);
        // Both the dismiss and cancel listeners call release(), so the flag and event listener are
        // cleaned up however the dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BatteryListDialog.this.release();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                BatteryListDialog.this.release();
            }
        });

        Button closeButton = (Button) dialog.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // OK only closes the list, like the close button; energy is applied solely through a row's
        // use button.
        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Rows are wired and filled before the event listener is registered and before the dialog
        // is shown.
        for (BatteryType type : BatteryType.values()) {
            setupRow(type);
            updateRow(type);
        }

        // Any "NotifyUpdateWindows" broadcast, including the one this dialog sends after using an
        // item, refreshes all three rows while the list is open.
        updateListener = new EventListener("NotifyUpdateWindows") {
            @Override
            public void onEvent(Object string, Object obj) {
                for (BatteryType type : BatteryType.values()) {
                    updateRow(type);
                }
            }
        };
        EventBus.getInstance().addListener(updateListener);

        dialog.show();
    }

    /**
     * Views are looked up by per-row ids, and LARGE_BATTERY doubles as the default branch. The
     * resource name is stored as each button's tag and read back in the click handlers.
     */
    private void setupRow(BatteryType type) {
        final ResourceManager resourceManager =  ServiceLocator.getUserProfile().getResourceManager();
        final Resources resources = c.h().b().getResources();
        final String res = getEnergyKey(type);
        ImageView avatar;
        Button buyBtn;
        Button useBtn;
        ImageView infoBtn;
        switch (type) {
            case SMALL_BATTERY:
                avatar = (ImageView) dialog.findViewById(R.id.battery_avatar_1);
                buyBtn = (Button) dialog.findViewById(R.id.battery_btn_buy_1);
                useBtn = (Button) dialog.findViewById(R.id.battery_btn_use_1);
                infoBtn = (ImageView) dialog.findViewById(R.id.battery_info_1);
                break;
            case MEDIUM_BATTERY:
                avatar = (ImageView) dialog.findViewById(R.id.battery_avatar_2);
                buyBtn = (Button) dialog.findViewById(R.id.battery_btn_buy_2);
                useBtn = (Button) dialog.findViewById(R.id.battery_btn_use_2);
                infoBtn = (ImageView) dialog.findViewById(R.id.battery_info_2);
                break;
            case LARGE_BATTERY:
            default:
                avatar = (ImageView) dialog.findViewById(R.id.battery_avatar_3);
                buyBtn = (Button) dialog.findViewById(R.id.battery_btn_buy_3);
                useBtn = (Button) dialog.findViewById(R.id.battery_btn_use_3);
                infoBtn = (ImageView) dialog.findViewById(R.id.battery_info_3);
                break;
        }

        // The icon is set only if the bitmap loads; otherwise the layout's own image stays.
        Bitmap icon = ServiceLocator.getAssetLoader().loadBitmap(resourceManager.getCondIconPath(res));
        if (icon != null)
            avatar.setImageBitmap(icon);

        infoBtn.setTag(res);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = (String) v.getTag();
                WindowUtils.showItemInfo(str);
            }
        });
        buyBtn.setTag(res);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = (String) v.getTag();

                // Finds the price by scanning the shop list for the entry whose "name" equals the
                // row's resource and reading its "money2" field; if none matches, price stays 0.
                // The same price also feeds getRollDurationShort for the last argument.
                ArrayList<Object> shopResources = GameConfig.getShopResourcesWithPrice();
                int price = 0;
                for (Object item : shopResources) {
                    HashMap<String,Object> entry = (HashMap<String, Object>) item;
                    String name = (String) entry.get("name");
                    if (name.equals(str)) {
                        price = CommonUtils.toInt(entry.get("money2"));
                        break;
                    }
                }

                ResourceDialogLauncher.showWithLimits(str, price, 1, ServiceLocator.getUserProfile().getResourceManager().getRollDurationShort(price));
            }
        });
        useBtn.setTag(res);
        this.busy = false;
        useBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ignore clicks while the confirmation is open
                if (!busy) {
                    busy = true;

                    String res = (String) v.getTag();

                    String title = resources.getString(R.string.warningTitleText);
                    String negativeText = resources.getString(R.string.buttonCancelText);
                    String positiveText = resources.getString(R.string.buttonUseText);
                    String msg = resources.getString(R.string.useEnergizerQuestion);
                    final String energyResource = res;

                    // format the energy amount bold, and green when a roll energy buff applies
                    int rollEnergy = resourceManager.getRollEnergy(energyResource);
                    // The buff has two parts, an additive amount and a percentage; coeff turns the
                    // percentage into a factor, e.g. mult 25 gives 1.25 and mult 0 gives 1.0.
                    int qty = ServiceLocator.getServerStore().getBuffValue("global_increase_roll_energy_amount_buff", "add");
                    float tmpFloat = (float) ServiceLocator.getServerStore().getBuffValue("global_increase_roll_energy_amount_buff", "mult");
                    float coeff = 1.0f + (tmpFloat / 100.0f);

                    // A nonzero add or a factor other than 1.0 picks the green style; with add 0
                    // and mult 0 the amount is only bolded. Either way the number shown is
                    // getRollEnergy's value, and useEnergizerQuestion needs one format placeholder
                    // to receive it.
                    if (qty != 0 || coeff != 1.0f) {
                        msg = String.format(msg, String.format("<font color='#0E760E'><b>%1$s</b></font>", String.valueOf(rollEnergy)));
                    } else {
                        msg = String.format(msg, String.format("<b>%1$s</b>", String.valueOf(rollEnergy)));
                    }
                    MessageDialog.Callback okCallback = new MessageDialog.Callback() {
                        @Override
                        public void onAction() {
                            BatteryListDialog.this.busy = false;

                            // The count is read again when OK is pressed; if it is 0 by then,
                            // nothing is applied and the list stays open.
                            long count = resourceManager.getResourceCount(energyResource);
                            if (count > 0) {
                                callback.onEnergyUsed(rollEnergy);
                                resourceManager.removeResource(energyResource, 1L);
                                SoundManager.playSound("energy_applied");
                                // The broadcast refreshes this list's rows and any other listener
                                // before dismiss triggers release().
                                EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
                                dialog.dismiss();
                            }
                        }
                    };
                    MessageDialog.Callback cancelCallback = new MessageDialog.Callback() {
                        @Override
                        public void onAction() {
                            BatteryListDialog.this.busy = false;
                        }
                    };

                    // The third callback clears busy too, so whichever callback the MessageDialog
                    // fires, the use buttons unlock.
                    MessageDialog dlg = new MessageDialog(title, msg, positiveText, okCallback, negativeText, cancelCallback, new MessageDialog.Callback() {
                        @Override
                        public void onAction() {
                            BatteryListDialog.this.busy = false;
                        }
                    }, false, null);
                    // The confirmation shows the same icon as the row.
                    Bitmap pathBitmap = ServiceLocator.getAssetLoader().loadBitmap(resourceManager.getCondIconPath(res));
                    dlg.setImage(pathBitmap);
                }

            }
        });
    }

    /**
     * Example: a count of 3 shows "3" with only the use button visible; a count of 0 shows the
     * localized empty word with only the buy button.
     */
    private void updateRow(BatteryType type) {
        String res = getEnergyKey(type);
        TextView qtyText;
        Button buyButton;
        Button useButton;
        switch (type) {
            case SMALL_BATTERY:
                qtyText = (TextView) dialog.findViewById(R.id.battery_qty_text_1);
                buyButton = (Button) dialog.findViewById(R.id.battery_btn_buy_1);
                useButton = (Button) dialog.findViewById(R.id.battery_btn_use_1);
                break;
            case MEDIUM_BATTERY:
                qtyText = (TextView) dialog.findViewById(R.id.battery_qty_text_2);
                buyButton = (Button) dialog.findViewById(R.id.battery_btn_buy_2);
                useButton = (Button) dialog.findViewById(R.id.battery_btn_use_2);
                break;
            case LARGE_BATTERY:
            default:
                qtyText = (TextView) dialog.findViewById(R.id.battery_qty_text_3);
                buyButton = (Button) dialog.findViewById(R.id.battery_btn_buy_3);
                useButton = (Button) dialog.findViewById(R.id.battery_btn_use_3);
                break;
        }
        long count = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(res);
        if (count > 0) {
            String text;
            text = String.valueOf(count);

            qtyText.setText(text);
            buyButton.setVisibility(View.GONE);
            useButton.setVisibility(View.VISIBLE);
        } else {
            String text =  IslandGameController.getLocalizedStringById(R.string.emptyWord);
            qtyText.setText(text);
            buyButton.setVisibility(View.VISIBLE);
            useButton.setVisibility(View.GONE);
        }
    }

    /**
     * Maps SMALL, MEDIUM and LARGE to "roll_energy_0", "roll_energy_10" and "roll_energy_20".
     * These names are the resource keys for counts, icons, prices and removal.
     */
    private String getEnergyKey(BatteryType type) {
        String res;
        switch (type) {
            case SMALL_BATTERY:
                res = "roll_energy_0";
                break;
            case MEDIUM_BATTERY:
                res = "roll_energy_10";
                break;
            case LARGE_BATTERY:
            default:
                res = "roll_energy_20";
                break;
        }
        return res;
    }

    /**
     * Must run when the dialog closes. Otherwise the listener keeps updating this dialog's views,
     * and sShowing stays true and blocks later show() calls.
     */
    private void release() {
        EventBus.getInstance().removeListener(updateListener);
        sShowing = false;
    }
}
