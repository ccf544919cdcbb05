/*
 * Offers a context purchase: one item picked at random from a configured pool at its own price,
 * plus a discounted pack with one random item from each of several alternative pools. The static
 * show uses the shared showing flag so that only one dialog is requested at a time, and the
 * dismiss listener clears the flag. The constructor picks the items, fills icons and texts from
 * the pool config, and wires two buy buttons. Each button asks for confirmation through
 * MessageDialog, and only on confirm does it call purchaseItem or purchasePack, which check the
 * balance, add items, deduct money, log the event and dismiss.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.ContextPurchaseManager;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.ResourceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.cocos2d.h.c;

public class ContextPurchaseDialog
{
    /**
     * True from the moment show posts a dialog until that dialog is dismissed; while it is true,
     * further show calls are ignored.
     */
    private static boolean showing = false;

    /**
     * Called only from the dismiss listener, so every way of closing the dialog (close button,
     * purchase or cancel) re-enables show.
     */
    private void resetShowing()
    {
        showing = false;
    }

    /**
     * The flag is set before posting, so a second call made before the posted Runnable runs is
     * also ignored. Construction is deferred by posting to c.h().f().
     */
    static public void show(final int poolIndex)
    {
        if (!showing)
        {
            showing = true;
            c.h().f().post(new Runnable()
            {
                @Override
                public void run()
                {
                    new ContextPurchaseDialog(poolIndex);
                }
            });
        }
    }

    public Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

    /**
     * Returns one entry from the pool config's pool list, chosen uniformly by a fresh Random. The
     * list must not be empty, because nextInt(0) throws IllegalArgumentException. Each call picks
     * anew, so reopening the dialog can show different items.
     */
    private HashMap<String, Object> pickRandomItem(int pool_id)
    {
        HashMap<String, Object> pool = ContextPurchaseManager.getPoolConfig(pool_id);
        ArrayList poolPickArray = (ArrayList) pool.get("pool");
        Random rand = new Random();
        int n = rand.nextInt(poolPickArray.size());
        HashMap<String, Object> item = (HashMap<String, Object>) poolPickArray.get(n);
        return item;
    }

    /**
     * Builds one cell whose icon and info-button action depend on type: buildings open
     * BuildingInfoWindow and resources open the item info. A failed icon load is printed and
     * leaves the cell without an image. Any other type returns a cell with no icon and no info
     * action. type must be non-null, because equals is called on it.
     */
    private View createItemCell(final HashMap<String, Object> item)
    {
        LayoutInflater vi = (LayoutInflater) c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = vi.inflate(R.layout.context_purchase_cell, null, false);

        ImageView iconImage = (ImageView) root.findViewById(R.id.iconImage);
        ImageView infoImage = (ImageView) root.findViewById(R.id.infoImage);

        String type = (String) item.get("type");
        final String name = (String) item.get("name");
        if (type.equals("building"))
        {
            try
            {
                iconImage.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(name)));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            infoImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    BuildingInfoWindow.show(name, true, true);
                }
            });
        } else if (type.equals("resource"))
        {
            try
            {
                iconImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/" + ServiceLocator.getProfileManager().getResourceManager().getIconName(name)));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            infoImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    WindowUtils.showItemInfo(name);
                }
            });
        }
        return root;
    }

    /**
     * Buys the single item. Only if the profile allows changing money by -price are the item
     * added, the money deducted and an egi event of type context logged. Otherwise the
     * not-enough-money dialog is shown and this dialog stays open.
     */
    private void purchaseItem(HashMap<String, Object> item, int price)
    {
        if (ServiceLocator.getProfileManager().canChangeMoney(-price))
        {
            final String name = (String) item.get("name");
            ServiceLocator.getProfileManager().addItem(item);
            ServiceLocator.getProfileManager().changeMoney(-price);
            EventLogger.getInstance().logEvent("egi", "type", "context", "cost", price, "itemId", name);
            dialog.dismiss();
        } else
            WindowUtils.showNotEnoughMoneyDialog(1);
    }

    /**
     * Buys the whole pack in one charge: all items are added and logged first, then price is
     * deducted once. The logged per-item cost uses integer division, so a price of 250 over 3
     * items logs 83 each, 249 in total. An empty list never enters the loop, so no division
     * happens and only the charge is made.
     */
    private void purchasePack(final ArrayList<HashMap<String, Object>> items, int price)
    {
        if (ServiceLocator.getProfileManager().canChangeMoney(-price))
        {
            for (HashMap<String, Object> item : items)
            {
                ServiceLocator.getProfileManager().addItem(item);
                final String name = (String) item.get("name");
                int cost_item = CommonUtils.toInt(price / items.size());
                EventLogger.getInstance().logEvent("egi", "type", "context_pack", "cost", cost_item, "itemId", name);
            }
            ServiceLocator.getProfileManager().changeMoney(-price);
            dialog.dismiss();

        } else
            WindowUtils.showNotEnoughMoneyDialog(1);
    }

    /**
     * Builds and shows the dialog for pool_id. The main item and every alternative are drawn here,
     * and the click handlers capture those exact picks and prices, so the player confirms exactly
     * what is displayed.
     */
    public ContextPurchaseDialog(int pool_id)
    {
        dialog.setContentView(R.layout.contex_purchase_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                resetShowing();
            }
        });
        Button butClose = (Button) dialog.findViewById(R.id.closeButton);
        butClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });


        LinearLayout mainPoolLayout = (LinearLayout) dialog.findViewById(R.id.mainLinearLayout);
        final HashMap<String, Object> item = pickRandomItem(pool_id);
        mainPoolLayout.addView(createItemCell(item));
        final String type = (String) item.get("type");
        final String name = (String) item.get("name");
        TextView mainPoolBuildingTitle = (TextView) dialog.findViewById(R.id.mainPoolBuildingTitle);
        // Resource titles are looked up under resource_ plus the name and buildings under the bare
        // name; any other type leaves the title as laid out.
        if (type.equals("resource"))
        {
            mainPoolBuildingTitle.setText(IslandGameController.getStringByKey("resource_" + name));
        } else if (type.equals("building"))
        {
            mainPoolBuildingTitle.setText(IslandGameController.getStringByKey(name));
        }

        // This is the same pool config that pickRandomItem reads. It must also hold
        // alternative_pool, with sale and alternative_pool_index, and windows.main_window, with
        // title and main_text string keys.
        final HashMap<String, Object> banner_pool = ContextPurchaseManager.getPoolConfig(pool_id);
        final int price = CommonUtils.toInt(item.get("price"));
        HashMap<String, Object> alternative_pool = (HashMap<String, Object>) banner_pool.get("alternative_pool");

        // sale is a percentage: it picks the banner image contextPurchaseSale_<sale>.png and
        // discounts the pack price below.
        final int sale = CommonUtils.toInt(alternative_pool.get("sale"));
        ImageView saleImageView = (ImageView) dialog.findViewById(R.id.saleImageView);
        try
        {
            saleImageView.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("contextPurchaseSale_" + sale + ".png"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        ArrayList<String> alternative_pool_index = (ArrayList<String>) alternative_pool.get("alternative_pool_index");
        final ArrayList<HashMap<String, Object>> alternativeItems = new ArrayList<HashMap<String, Object>>();
        int allPrice = 0;
        // Each entry is a pool id given as a string, and one random item is drawn per entry, so a
        // pool listed twice is drawn twice and may repeat an item. allPrice sums their
        // undiscounted prices.
        for (String pool_id_item : alternative_pool_index)
        {
            HashMap<String, Object> alternative_item = pickRandomItem(CommonUtils.toInt(pool_id_item));
            int tmp_p = CommonUtils.toInt(alternative_item.get("price"));
            allPrice += tmp_p;
            alternativeItems.add(alternative_item);
        }
        // покажем crossLinearLayout

        LinearLayout crossLinearLayout = (LinearLayout) dialog.findViewById(R.id.alternativeLinearLayout);
        for (HashMap<String, Object> alternative : alternativeItems)
        {
            crossLinearLayout.addView(createItemCell(alternative));
        }

        TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
        TextView mainTextView = (TextView) dialog.findViewById(R.id.mainTextView);

        HashMap<String, Object> windows = (HashMap<String, Object>) banner_pool.get("windows");
        HashMap<String, Object> main_window = (HashMap<String, Object>) windows.get("main_window");
        String main_window_title = (String) main_window.get("title");
        String main_window_text = (String) main_window.get("main_text");
        titleTextView.setText(IslandGameController.getStringByKey(main_window_title));
        mainTextView.setText(IslandGameController.getStringByKey(main_window_text));

        TextView buttonActionText = (TextView) dialog.findViewById(R.id.buttonActionText);
        Button buttonActionButton = (Button) dialog.findViewById(R.id.buttonActionButton);

        buttonActionText.setText(String.valueOf(price));
        // Main buy button: it asks for confirmation first and buys only in onConfirm. Cancel
        // passes a null callback, which leaves the dialog open.
        buttonActionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String title = IslandGameController.getString(R.string.warningTitleText);
                final String text = IslandGameController.getString(R.string.pre_buy_common_alert_text);
                final String ok = IslandGameController.getString(R.string.buttonOkText);
                final String cancel = IslandGameController.getString(R.string.buttonCancelText);
                MessageDialog.show(title, text, ok, new MessageDialog.Callback()
                        {
                            @Override
                            public void onConfirm()
                            {
                                purchaseItem(item, price);
                            }
                        }
                        , cancel, null);
            }
        });

        TextView justForTextView = (TextView)dialog.findViewById(R.id.textView);
        Button justForButton = (Button)dialog.findViewById(R.id.button);

        // The discounted pack price is computed in float. Items priced 100, 120 and 80 give an
        // allPrice of 300, and a sale of 20 gives 300 * 0.8 = 240, which is then passed to
        // CommonUtils.toInt.
        final int priceAllItems = CommonUtils.toInt(((float)allPrice*(1-((float)sale/100))));
        justForTextView.setText(IslandGameController.getString(R.string.just_for_text)+" "+String.valueOf(priceAllItems));

        // Pack button: same confirmation flow, charging priceAllItems once for all alternative
        // items.
        justForButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String title = IslandGameController.getString(R.string.warningTitleText);
                final String text = IslandGameController.getString(R.string.pre_buy_common_alert_text);
                final String ok = IslandGameController.getString(R.string.buttonOkText);
                final String cancel = IslandGameController.getString(R.string.buttonCancelText);
                MessageDialog.show(title, text, ok, new MessageDialog.Callback()
                        {
                            @Override
                            public void onConfirm()
                            {
                                purchasePack(alternativeItems, priceAllItems);
                            }
                        }
                        , cancel, null);
            }
        });
        dialog.show();
    }
}
