/*
 * Shows a one-off offer dialog for buying one building, named by itemName, for a fixed amount. The
 * static show() lets only one instance open at a time and hands construction to a posted Runnable.
 * The constructor fills the title, sale label, icon, offer button and regular price from the store
 * item. The offer button asks for confirmation, and on OK purchase() checks the amount, spends it
 * and places the building. Purchase either ends in a congratulation message leading to the
 * warehouse or leaves the offer open behind a not-enough-money dialog.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.h.c;

public class JustForDialog
{
    private Dialog dialog;
    /**
     * Shared across instances: set by show() before the dialog exists and cleared only by the
     * dismiss listener, so calls made while one offer is pending or open are ignored.
     */
    private static boolean showing = false;

    public static void show(final int slot, final String itemName, final int saleIndex, final int amount)
    {
        if (!showing)
        {
            showing = true;
            // Setting the flag before posting means repeated calls made before this Runnable runs
            // are also dropped; construction happens wherever the post through c.h().f() delivers
            // it.
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    new JustForDialog(slot, itemName, saleIndex, amount);
                }
            };
            c.h().f().post(r);
        }
    }

    private void resetShowing()
    {
        showing = false;
    }

    /**
     * The constructor ends by showing the dialog itself, so show() keeps no reference to the
     * instance. The slot argument is not read here.
     */
    public JustForDialog(int slot, final String itemName, int saleIndex, final int amount)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

        dialog.setContentView(R.layout.just_for_view);
        // The only place the showing flag is reset: dismissal by the close button or after a
        // successful purchase both allow the next show() call.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                resetShowing();
            }
        });

        Button buttonClose = (Button) dialog.findViewById(R.id.button_close);
        buttonClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });


        Button buttonFirst = (Button) dialog.findViewById(R.id.but_first);
        buttonFirst.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String msgTitle = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                String msgText = IslandGameController.getLocalizedStringById(R.string.piastr_buy_confirm);
                String textOk = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
                String textCancel = IslandGameController.getLocalizedStringById(R.string.buttonCancelText);

                // Spending happens only through the OK callback; Cancel passes a null callback, so
                // it simply closes the confirmation and leaves the offer open.
                MessageDialog.show(msgTitle, msgText, textOk, new MessageDialog.Callback()
                {
                    @Override
                    public void onConfirm()
                    {
                        purchase(itemName, amount);
                    }
                }, textCancel, null);
            }
        });

        TextView iconTitleText = (TextView) dialog.findViewById(R.id.iconTitleText);
        iconTitleText.setText(IslandGameController.getLocalizedString(itemName));

        ImageView saleLabelImage = (ImageView) dialog.findViewById(R.id.saleLabelImage);
        // A missing or unreadable sale image only logs the stack trace; the dialog still opens
        // without the label.
        try
        {
            Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("sale/sale_" + saleIndex + ".png");
            saleLabelImage.setImageBitmap(bitmap);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Looked up under the same item name; its "money1" and "money2" entries supply the regular
        // price shown below.
        HashMap<String, Object> item = ServiceLocator.getKeyValueStore().getStoreItem(itemName);

        ImageView iconImage = (ImageView) dialog.findViewById(R.id.iconImage);
        try
        {
            byte[] buff = ResourceHelper.openBuildingIcon(itemName);
            Bitmap bmp = CommonUtils.decodeBitmap(buff);
            iconImage.setImageBitmap(bmp);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        TextView buttonText = (TextView) dialog.findViewById(R.id.buttonText);
        buttonText.setText(IslandGameController.getLocalizedStringById(R.string.just_for_text) + " " + String.valueOf(amount));

        TextView rewardMainText = (TextView) dialog.findViewById(R.id.rewardMainText);
        rewardMainText.setText(Html.fromHtml(IslandGameController.getLocalizedStringById(R.string.just_for_reward_text)));

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                BuildingInfoWindow.showInfo(itemName, true);
            }
        };

        ImageView infoImage = (ImageView) dialog.findViewById(R.id.infoImage);
        infoImage.setOnClickListener(listener);
        iconImage.setOnClickListener(listener);

        // money2 wins when positive. For example, money1 5000 and money2 30 shows "30" with
        // big_piastr; money1 5000 and money2 0 shows "5000" with big_dollar.
        int price1 = CommonUtils.toInt(item.get("money1"));
        int price2 = CommonUtils.toInt(item.get("money2"));

        ImageView currencyImage = (ImageView) dialog.findViewById(R.id.rewardPiasterImage);
        TextView textView = (TextView) dialog.findViewById(R.id.realPriceText);
        if (price2 > 0)
        {
            textView.setText(String.valueOf(price2));
            currencyImage.setBackgroundResource(R.drawable.big_piastr);
        } else
        {
            textView.setText(String.valueOf(price1));
            currencyImage.setBackgroundResource(R.drawable.big_dollar);
        }

        dialog.show();
    }

    /**
     * Affordability is checked with the negated amount, and that same negated value is passed to
     * spend. The building is created before the cost is taken. The dialog is dismissed before the
     * congratulation message, whose OK opens the warehouse.
     */
    private void purchase(String itemName, int amount)
    {
        if (ServiceLocator.getUserProfile().canAfford(-amount))
        {
            Building building = ServiceLocator.getMapController().createBuilding(itemName);
            ServiceLocator.getUserProfile().spend(-amount);
            ServiceLocator.getEventLog().placeBuilding(building, false);

            dialog.dismiss();
            String msgTitle = IslandGameController.getLocalizedStringById(R.string.gratsTitleText);
            String msgText = IslandGameController.getLocalizedStringById(R.string.auction_warehouse_store_text);
            String textOk = IslandGameController.getLocalizedStringById(R.string.buttonOkText);

            MessageDialog.show(msgTitle, msgText, textOk, new MessageDialog.Callback()
            {
                @Override
                public void onConfirm()
                {
                    WarehouseDialog.open();
                }
            });

        } else
        {
            // On failure the offer dialog stays open behind the not-enough-money dialog, so the
            // player can try again.
            WindowUtils.showNotEnoughMoneyDialog(1);
        }
    }
}
