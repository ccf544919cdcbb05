/*
 * Shows which required resources the player is short of for a trade with an NPC, and offers to buy
 * the shortfall with piastres. The constructor first reduces the required map to the resources the
 * player lacks (computeMissing); populate() then fills the terms text, the images, one cell per
 * missing resource and the total price. Each shortfall costs the item's secondary price times the
 * missing units, and canAfford() and buy() both recompute this against current counts. On buy, an
 * affordable shortfall is added to the inventory and paid for, windows are told to refresh and the
 * optional callback runs; otherwise the player is sent to the piastre purchase flow.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.dialogs2.BattleResourceDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

import org.cocos2d.h.c;

public class TraderItemInfoDialog {
    /**
     * Holds only the missing resources, each mapped to the full required amount rather than the
     * shortfall; every cost calculation subtracts the current count again.
     */
    private HashMap<String,Object> required;

    private TextView termsView;
    private LinearLayout itemsLayout;
    private String warningText;
    private String npcId;
    private String title;

    private ResourceManager resources;
    private Dialog dialog;

    private ImageView avatarView;
    private ImageView resView;

    private static boolean isShowing = false;

    public TraderItemInfoDialog(HashMap<String,Object> requiredResources, String warning, String _npcId, String _title, final BattleResourceDialog.Callback callback, String buyButtonTitle)
    {
        resources = ServiceLocator.getUserProfile().getResourceManager();
        // Must run before the buy button label and populate(), because both read required.
        required = computeMissing(requiredResources);

        dialog = new Dialog(c.a, R.style.SettingsDialogTheme);

        dialog.setContentView(R.layout.trader_item_info_window);

        warningText = warning;
        title = _title;
        npcId = _npcId;
        termsView = (TextView)dialog.findViewById(R.id.termsTextView);
        itemsLayout = (LinearLayout)dialog.findViewById(R.id.linearLayout1);

        Button closeButton;
        closeButton = (Button)dialog.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        Button b = (Button)dialog.findViewById(R.id.button_buy);

        // With a custom title, the button shows the bank text when the shortfall costs more than
        // the player's piastres. Without one it always shows Buy, and buy() still decides at click
        // time.
        if (buyButtonTitle != null)
        {
            if (!canAfford(required))
                b.setText(IslandGameController.getLocalizedStringById(R.string.toBankButton));
            else
                b.setText(buyButtonTitle);
        }
        else
        {
            b.setText(IslandGameController.getLocalizedStringById(R.string.buttonBuyText));
        }

        b.setOnClickListener(new View.OnClickListener()
        {
            // Belongs to this listener only: repeated taps are ignored, so buy() runs at most once
            // per window.
            boolean clicked = false;

            @Override
            public void onClick(View v) {
                if (!clicked) {
                    clicked = true;
                    // Dismissing first clears isShowing before buy() runs its purchase or bank
                    // flow.
                    dialog.dismiss();
                    buy(callback);
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the flag lets the next show() call open a window.
                isShowing = false;
                c.h().s();
                org.cocos2d.c.d.b().a(true);
            }
        });
        populate();

        dialog.show();
    }

    /**
     * Uses the same one-window guard as the other overload, with no callback and the default Buy
     * label.
     */
    public static void show(final HashMap<String,Object> requiredResources, final String warning, final String _npcId, final String _title)
    {
        if (!isShowing) {
            isShowing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new TraderItemInfoDialog(requiredResources, warning, _npcId, _title, null, null);
                }
            });
        }
    }

    public static void show(final HashMap<String,Object> requiredResources, final String warning, final String _npcId, final String _title, final BattleResourceDialog.Callback callback, final String buyButtonTitle)
    {
        if (!isShowing) {
            isShowing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new TraderItemInfoDialog(requiredResources, warning, _npcId, _title, callback, buyButtonTitle);
                }
            });
        }
    }

    /**
     * Keeps each resource whose required count exceeds what the player owns and stores the
     * required count itself; crystal_glue is never kept. Needing 10 wood while owning 4 maps wood
     * to 10; needing 3 stone while owning 5 drops stone.
     */
    private HashMap<String, Object> computeMissing(HashMap<String, Object> requiredResources) {
        HashMap<String, Object> missing = new HashMap<String, Object>();

        for (String rid : requiredResources.keySet()) {
            long req = CommonUtils.toLong(requiredResources.get(rid));
            long avail = resources.getResourceCount(rid);

            if ((req > avail) && !rid.equals("crystal_glue"))
                missing.put(rid, req);
        }

        return missing;
    }

    /**
     * Adds secondary price times shortfall over the keys of the given map, reading the amounts
     * from required, and accepts a total equal to the balance. Six missing units at price 2 cost
     * 12, which is affordable with exactly 12 piastres.
     */
    private boolean canAfford(HashMap<String, Object> requiredResources) {
        long total = 0;

        for (String rid : requiredResources.keySet()) {
            long req = CommonUtils.toLong(required.get(rid));
            long avail = resources.getResourceCount(rid);

            total += (avail < req) ? GameConfig.getItemSecondaryPrice(rid) * (req - avail) : 0;
        }

        return total <= ServiceLocator.getUserProfile().getPiastres();
    }

    private void populate()
    {
        final float density = c.h().b().getResources().getDisplayMetrics().density;
        String trader = resources.getResourceTitle(npcId);

        long total = 0;

        // Total piastre cost of all shortfalls; it feeds the terms text and the price label.
        for (String rid : required.keySet()) {
            long req = CommonUtils.toLong(required.get(rid));
            long avail = resources.getResourceCount(rid);

            total += (avail < req) ? GameConfig.getItemSecondaryPrice(rid) * (req - avail) : 0;
        }

        // A given warning replaces the computed terms; otherwise the text names the trader, with
        // one message when the total is below the balance and another when it is not.
        if (warningText != null)
        {
            termsView.setText(warningText);
        }
        else if (total < ServiceLocator.getUserProfile().getPiastres())
        {
            String str = IslandGameController.getLocalizedStringById(R.string.traderNotEnoughtResources);
            str = String.format(str, trader);
            termsView.setText(str);
        }
        else
        {
            String str = IslandGameController.getLocalizedStringById(R.string.traderNotEnoughtPiastres);
            str = String.format(str, trader);
            termsView.setText(str);
        }

        TextView titleText = (TextView) dialog.findViewById(R.id.titleTextView);
        if (title != null)
        {
            titleText.setText(IslandGameController.getLocalizedString(title));
        }
        else
        {
            titleText.setText(IslandGameController.getLocalizedStringById(R.string.itemBuying));
        }

        TextView npcNameText = (TextView)dialog.findViewById(R.id.npcNameTextView);
        String npcText = resources.getResourceTitle(npcId);
        npcNameText.setText(npcText);

        avatarView = (ImageView)dialog.findViewById(R.id.imageView1);
        Bitmap bmp = null;

        try
        {
            bmp = ServiceLocator.getAssetLoader().loadBitmap("glassAvatar.png");
            // Scaling by screen density turns 60 px into 120 px at density 2. A failed load leaves
            // the view unchanged.
            int resWidth = (int) (bmp.getWidth() * density);
            int resHeight = (int) (bmp.getHeight() * density);
            bmp = Bitmap.createScaledBitmap(bmp, resWidth, resHeight, true);
        }
        catch (Exception e)
        {
        }
        if (bmp != null)
            avatarView.setImageBitmap(bmp);

        resView = (ImageView)dialog.findViewById(R.id.resImageView);
        Bitmap bmp1 = null;

        try
        {
            bmp1 = ServiceLocator.getAssetLoader().loadBitmap("icons/"+resources.getResourceIcon(npcId));
        }
        catch (Exception e)
        {
        }
        if (bmp != null)
            resView.setImageBitmap(bmp1);

        itemsLayout.removeAllViews();

        for (Map.Entry<String, Object> entry : required.entrySet()) {
            int value = CommonUtils.toInt(entry.getValue());
            // Entries with a zero amount get no cell.
            if (value != 0)
            {
                LayoutInflater vi = (LayoutInflater)c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout mainLayout = (RelativeLayout) vi.inflate(R.layout.trader_item_info_cell, null, false);

                RelativeLayout backLayout = (RelativeLayout) mainLayout.findViewById(R.id.iconLayout);
                Bitmap imageBack = null;
                try {
                    imageBack = ServiceLocator.getAssetLoader().loadBitmap("icons/quests/npc-icon-empty.png");
                }
                catch (Exception e)
                {

                }
                if (imageBack != null)
                    backLayout.setBackgroundDrawable(new BitmapDrawable(imageBack));

                ImageView resIconView = (ImageView) mainLayout.findViewById(R.id.resImage);
                ImageView completeImage = (ImageView) mainLayout.findViewById(R.id.complete_image);
                TextView valueText = (TextView) mainLayout.findViewById(R.id.textView1);

                String name = entry.getKey();

                long current = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(name);
                // Shows owned/required with owned capped at the required amount: owning 4 of 10
                // shows 4/10 in red and hides the complete mark.
                valueText.setText(String.format("%d/%d", (value > current)?current:value, value));

                if (current < value) {
                    completeImage.setVisibility(View.GONE);
                    valueText.setTextColor(Color.RED);
                } else {
                    valueText.setTextColor(Color.BLACK);
                }

                Bitmap icon = null;
                try {
                    String iconName = ServiceLocator.getUserProfile().getResourceManager().getLargeIconPath(name);
                    Log.e("TraderCell","iconName: "+iconName);
                    icon = ServiceLocator.getAssetLoader().loadBitmap("icons/" + iconName);
                } catch (Exception e) {

                }

                if (icon != null)
                    resIconView.setImageBitmap(icon);

                itemsLayout.addView(mainLayout);
            }
        }

        TextView priceTextView = (TextView)dialog.findViewById(R.id.priceTextView);

        String priceText = null;

        // Below the balance, only the total is shown in black; otherwise total/balance is shown in
        // red, e.g. 120/80.
        if (total < ServiceLocator.getUserProfile().getPiastres()) {
            priceText = String.valueOf(total);
            priceTextView.setTextColor(Color.BLACK);
        } else {
            priceText = String.format("%d/%d",total,(int)ServiceLocator.getUserProfile().getPiastres());
            priceTextView.setTextColor(Color.RED);
        }

        priceTextView.setText(priceText);
    }

    /**
     * Checks affordability again at click time. For each resource still short it adds exactly the
     * missing units and accumulates their cost, deducts the total when canAddPiastres allows it,
     * broadcasts NotifyUpdateWindows and runs the callback. Needing 10 while owning 4 adds 6 units
     * at six times the secondary price.
     */
    private void buy(final BattleResourceDialog.Callback callback)
    {
        SoundManager.playEffect(R.raw.mouse_click);

        if (canAfford(required)) {
            long total = 0;

            for (String rid : required.keySet()) {
                long req = CommonUtils.toLong(required.get(rid));
                long avail = resources.getResourceCount(rid);

                if (avail < req) {
                    total += GameConfig.getItemSecondaryPrice(rid) * (req - avail);
                    resources.addResource(rid, req - avail);
                }
            }

            if (ServiceLocator.getUserProfile().canAddPiastres(-total))
                ServiceLocator.getUserProfile().addPiastres(-total);

            EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);

            if (callback != null)
                callback.onAccept();

            dialog.dismiss();
        }
        else
        {
            // Not enough piastres: the window closes and the piastre purchase flow opens instead.
            dialog.dismiss();
            MoneyTypeActions.selectPiastres();
        }
    }

    private void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }
}
