/*
 * Shows a trader dialog that prices an item as a list of required resources, and converts any
 * shortfall into a piastre cost. The constructor reads the info map, sums the piastre value of
 * missing resources into missedMoney, and uses that total to set canBuy. It then fills in the
 * title, icons, terms text, price and one cell per required resource. When the player can pay, the
 * buy button spends the resources, charges missedMoney, grants the item and posts an event.
 * Otherwise the button leads to the piastre screen. The static showing flag allows one window at a
 * time; it is set when a window is requested and cleared when the dialog is dismissed.
 */
package com.garsanex.android.island.ac.trader;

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
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.dialogs.MoneyTypeActions;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

public class TraderItemWindow
{
    /**
     * Takes the terms sentence, or the "desc" text when the info map has no "name".
     */
    private TextView termsText;
    private Dialog dialog;
    /**
     * True when the piastres the player holds cover missedMoney; it chooses the terms string, the
     * price colour and which of the two buy handlers is attached.
     */
    private boolean canBuy;
    /**
     * Piastre cost of every required resource the player lacks, summed once in the constructor and
     * reused by the price label and the buy handler.
     */
    private int missedMoney;
    
    /**
     * Shared by all instances, so a second show call while a window is pending or open does
     * nothing until the dismiss listener clears it.
     */
    private static boolean showing = false;

    /**
     * Shows the window with no purchase listener, no icon resource and no centering.
     */
    public static void show(final HashMap<String, Object> info)
    {
        show(info, null, 0, false);
    }
    
    /**
     * Behaves the same as the four-argument overload with isCentered false; construction is posted
     * instead of run in place, and showing is set before the post so repeated calls are ignored.
     */
    public static void show(final HashMap<String, Object> info, final OnPurchaseListener listener, final int iconResource)
    {
        if (!showing)
        {
            showing = true;
            org.cocos2d.h.c.h().f().post(new Runnable() {
                public void run() {
                    new TraderItemWindow(info, listener, iconResource, false);
                }
            });
        }
    }
    
    public static void show(final HashMap<String, Object> info, final OnPurchaseListener listener, final int iconResource, final boolean isCentered)
    {
        if (!showing) {
            showing = true;
            org.cocos2d.h.c.h().f().post(new Runnable() {
                public void run() {
                    new TraderItemWindow(info, listener, iconResource, isCentered);
                }
            });
        }
    }

    /**
     * Called after a purchase succeeds and the piastres are charged, before the item itself is
     * granted.
     */
    public interface OnPurchaseListener {
        void onPurchase();
    }

    /**
     * windowInfo must hold a "resources" map of resource name to required count, or the first loop
     * fails; keys such as "name", "title", "dropRes", "enchant", "isBlueprint", "partNum", "text",
     * "desc" and "buyButton" are optional.
     */
    public TraderItemWindow(final HashMap<String, Object> windowInfo, final OnPurchaseListener listener, final int iconResource, final boolean isCentered)
    {
        dialog = new Dialog(org.cocos2d.h.c.a, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.trader_item_info_window);

        termsText = (TextView) dialog.findViewById(R.id.termsTextView);

        // Display density multiplier, used below to turn pixel sizes and dp-like constants into
        // device pixels.
        float screenDpi = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;

        TextView npcName = (TextView) dialog.findViewById(R.id.npcNameTextView);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView1);
        Bitmap bitmap = null;
        
        String itemName = (String) windowInfo.get("name");
        
        missedMoney = 0;
        
        TextView titleView = (TextView) dialog.findViewById(R.id.titleTextView);
        if (windowInfo.containsKey("title"))
        {
            titleView.setText((String) windowInfo.get("title"));
            titleView.setTextColor(Color.parseColor("#fff38e"));
            titleView.setTextSize(20);
        }
        
        // Resources the player lacks are paid for in piastres
        HashMap<String, Object> resources = (HashMap<String, Object>) windowInfo.get("resources");
        // For each requirement the shortfall is priced at the resource's secondary price;
        // requiring 10 wood at price 3 while holding 4 adds (10 - 4) * 3 = 18 to missedMoney, and
        // a requirement already met adds nothing.
        for (Map.Entry<String, Object> res : resources.entrySet())
        {
            String resource = res.getKey();
            int count = CommonUtils.toInt(res.getValue());
            long userCount = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(resource);
            int price = GameConfig.getItemSecondaryPrice(resource);
            Log.e("TraderItemWindow", "res: " + resource + " req: " + count + " count: " + userCount);
            if (userCount < count) {
                missedMoney += (count - userCount) * price;
            }
        }

        // Comparing with <= means an empty resources map, or one the player already satisfies,
        // gives missedMoney 0 and canBuy true whenever the balance is not negative.
        canBuy = (missedMoney <= ServiceLocator.getUserProfile().getPiastres());
        Log.e("TraderItemWindow", "can buy: " + canBuy);
        Log.e("TraderItemWindow", "missed money: " + missedMoney);
        
        try
        {
            bitmap = ServiceLocator.getAssetLoader().loadBitmap("glassAvatar.png");
            // Scales by density so a 50 px asset on a density 2.0 screen becomes 100 px; if the
            // load throws, bitmap stays null and the avatar image is left unchanged.
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (screenDpi * bitmap.getWidth()), (int) (screenDpi * bitmap.getHeight()), true);
        }
        catch (Exception e) {
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        
        // A nonzero iconResource takes precedence over "dropRes"; the item icon loaded later for a
        // named item still replaces either image on the same view.
        if (iconResource != 0)
        {
            ImageView imageRes = (ImageView) dialog.findViewById(R.id.resImageView);
            if (isCentered)
            {
                // Centered mode fixes the icon at a 130 by 130 box scaled by density, offset 20
                // from the top-left, and fits the image inside it.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(130 * screenDpi), (int)(130 * screenDpi));
                params.setMargins((int)(20 * screenDpi), (int)(20 * screenDpi), 0, 0);
                imageRes.setLayoutParams(params);
                imageRes.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            imageRes.setImageResource(iconResource);
        }
        else if (windowInfo.get("dropRes") != null)
        {
            ImageView resImageView = (ImageView) dialog.findViewById(R.id.resImageView);
            
            Bitmap bitmap2;
            String res = (String) windowInfo.get("dropRes");
            // With "enchant" present, the "dropRes" value is replaced by a fixed gem icon scaled
            // by density, and the title text is shrunk to 14.
            if(! windowInfo.containsKey("enchant") ) {
                bitmap2 = ServiceLocator.getAssetLoader().loadBitmap("icons/" + res);
            } else {
                npcName.setTextSize(14);
                float scr = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
                res = "gems_random_2.png";
                Bitmap bitmap2b = ServiceLocator.getAssetLoader().loadBitmap("icons/resources/" + res);
                bitmap2 = Bitmap.createScaledBitmap(bitmap2b, (int) (scr*bitmap2b.getWidth()), (int) (scr*bitmap2b.getHeight()), true);
            }
            resImageView.setImageBitmap(bitmap2);
        }

        String windowTitle;

        if (itemName != null)
        {
            String igid = null;
            
            // For blueprints, "partNum" selects the part icon and the title comes from localizing
            // the name; for anything else, the resource manager supplies both the display name and
            // the icon.
            if (windowInfo.containsKey("isBlueprint") && ((Boolean) windowInfo.get("isBlueprint")).booleanValue())
            {
                igid = (String) windowInfo.get("partNum");
                windowTitle = IslandGameController.getLocalizedString(itemName);
            }
            else {
                windowTitle = ServiceLocator.getUserProfile().getResourceManager().getResourceName(itemName);
            }
            
            Bitmap bmp = null;
            
            try
            {
                String iconFileName = null;
                
                if (windowInfo.containsKey("isBlueprint") && ((Boolean) windowInfo.get("isBlueprint")).booleanValue())
                {
                    iconFileName = ServiceLocator.getUserProfile().getBlueprints().getPartIcon(itemName, igid);
                }
                else
                    iconFileName = ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(itemName);
                bmp = ServiceLocator.getAssetLoader().loadBitmap("icons/" + iconFileName);
            } catch (Exception e)
            {
                bmp = null;
            }

            // A failed icon load leaves whatever icon was set above in place.
            if (bmp != null)
            {
                ImageView image = (ImageView) dialog.findViewById(R.id.resImageView);
                image.setImageBitmap(bmp);
            }
        }
        else {
            // Without a "name", the title is taken from "text", and the terms text later comes
            // from "desc".
            windowTitle = (String) windowInfo.get("text");
        }

        if (windowTitle != null) {
            npcName.setText(windowTitle);
        }

        if (windowInfo.containsKey("name"))
        {
            // The localized string is picked by canBuy and receives the window title as its format
            // argument.
            termsText.setText(String.format(
                canBuy ? IslandGameController.getLocalizedString("traderNotEnoughtResources") : IslandGameController.getLocalizedString("traderNotEnoughtPiastres"),
                    windowTitle));
        }
        else {
            termsText.setText((String) windowInfo.get("desc"));
        }
        
        TextView priceView = (TextView) dialog.findViewById(R.id.priceTextView);
        
        // When the player holds fewer piastres than missedMoney, the label reads held/needed, for
        // example 10/18; otherwise it shows only the cost, for example 18.
        String priceString = String.format("%d/%d", canBuy ? missedMoney : (int)ServiceLocator.getUserProfile().getPiastres(), missedMoney);
        
        priceView.setText(
                (int)ServiceLocator.getUserProfile().getPiastres() >= missedMoney ? String.valueOf(missedMoney) : priceString);
        priceView.setTextColor(canBuy ? Color.BLACK : Color.RED);
        
        LinearLayout resLayout = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
        
        LayoutInflater inflater = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The map is walked again to build one cell per requirement; entries with count 0 get no
        // cell.
        for (Map.Entry<String, Object> res : resources.entrySet())
        {
            int count = CommonUtils.toInt(res.getValue());
            if (count != 0)
            {
                RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.trader_item_info_cell, null, false);
                
                RelativeLayout iconLayout = (RelativeLayout) view.findViewById(R.id.iconLayout);
                Bitmap b;
                try
                {
                    b = ServiceLocator.getAssetLoader().loadBitmap("icons/quests/npc-icon-empty.png");
                }
                catch (Exception e)
                {
                    b = null;
                }
                if (b != null)
                {
                    iconLayout.setBackgroundDrawable(new BitmapDrawable(b));
                }
                
                ImageView imageViewResView = (ImageView) view.findViewById(R.id.resImage);
                ImageView completeImageView = (ImageView) view.findViewById(R.id.complete_image);
                TextView text = (TextView) view.findViewById(R.id.textView1);
                
                String resName = (String) res.getKey();
                long userCount = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(resName);
                // Held amounts are capped at the requirement, so holding 12 of 10 shows 10/10 and
                // holding 4 of 10 shows 4/10.
                text.setText(String.format("%d/%d", count > userCount ? userCount : count, count));
                if (userCount < count) {
                    // An unmet requirement hides the completion mark and turns the counter red.
                    completeImageView.setVisibility(View.GONE);
                    text.setTextColor(Color.RED);
                }
                else {
                    text.setTextColor(Color.BLACK);
                }
                
                Bitmap b2 = null;
                try {
                    String iconFileName = ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(resName);
                    Log.e("TraderCell", "iconName: " + iconFileName);
                    b2 = ServiceLocator.getAssetLoader().loadBitmap("icons/" + iconFileName);
                } catch (Exception e) {
                    b2 = null;
                }
                if (b2 != null) {
                    imageViewResView.setImageBitmap(b2);
                }
                resLayout.addView(view);
            }
        }
        
        Button buyBtn = (Button) dialog.findViewById(R.id.button_buy);

        // The buy handler captures the resources map and missedMoney as computed at construction;
        // counts are reread at click time, but the price is not recomputed.
        if (canBuy)
        {
            String buyAndPay = windowInfo.get("buyButton") != null ? (String)(windowInfo.get("buyButton")) :
              org.cocos2d.h.c.h().b().getString(R.string.traderPayAndGet);

            buyBtn.setText(buyAndPay);

            buyBtn.setOnClickListener(new View.OnClickListener() {
                // Guards against repeated taps, so resources and piastres are taken only once per
                // dialog.
                boolean clicked = false;
                public void onClick(View v) {
                    if (!clicked)
                    {
                        clicked = true;
                        SoundManager.playEffect(R.raw.mouse_click);
                        
                        boolean result = false;
                        // Starts as the blueprint case only when the item has a "name" and
                        // isBlueprint is true; the loop below can also set it.
                        boolean isBlueprint = windowInfo.containsKey("name") && windowInfo.containsKey("isBlueprint") && ((Boolean) windowInfo.get("isBlueprint")).booleanValue();
                        
                        // Resources are spent one entry at a time, and only once the piastres for
                        // the whole shortfall are known to be available.
                        boolean affordable = ServiceLocator.getUserProfile().getPiastres() >= missedMoney
                                && ServiceLocator.getUserProfile().canChangePiastres(-missedMoney);
                        // If the shortfall cannot be paid, nothing is spent and only the piastre
                        // screen opens; the event post and dismissal below still run.
                        if (!affordable) {
                            MoneyTypeActions.selectPiastres();
                        }
                        else for (Map.Entry<String, Object> res : resources.entrySet())
                        {
                            String resource = res.getKey();
                            int count = CommonUtils.toInt(res.getValue());
                            long userCount = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(resource);
                            
                            // A met requirement is spent in full; an unmet one is cleared by
                            // adding the negative of the held amount, leaving 0, because the rest
                            // is part of missedMoney.
                            if (userCount >= count) {
                                ServiceLocator.getUserProfile().getResourceManager().spendResource(resource, count);
                                result = true;
                                
                                if (windowInfo.containsKey("name"))
                                {
                                }
                                
                            }
                            else if (ServiceLocator.getUserProfile().getPiastres() >= missedMoney) {
                                // Take whatever the player has; the rest is covered by piastres
                                ServiceLocator.getUserProfile().getResourceManager().addResource(resource, (int) (-userCount));
                                result = true;
                                
                                if (windowInfo.containsKey("name") && windowInfo.containsKey("isBlueprint"))
                                {
                                    if (((Boolean) windowInfo.get("isBlueprint")).booleanValue())
                                    {
                                        isBlueprint = true;
                                    }
                                }
                            }
                            else {
                                // result is reassigned for each entry, so after the loop it holds
                                // the outcome of the last entry visited.
                                result = false;
                                MoneyTypeActions.selectPiastres();
                            }
                        }
                        
                        // Piastres are charged and the item granted only when result is true; with
                        // an empty resources map result stays false and nothing is granted.
                        if (result && ServiceLocator.getUserProfile().canChangePiastres(-missedMoney))
                        {
                            ServiceLocator.getUserProfile().changePiastres(-missedMoney);
                            
                            if (listener != null) {
                                listener.onPurchase();
                            }
                            
                            // A blueprint adds one part, numbered by "partNum" parsed as an
                            // integer; any other named item adds one unit of the resource with
                            // that name.
                            if (isBlueprint)
                            {
                                ServiceLocator.getUserProfile().getBlueprints().addParts((String) windowInfo.get("name"),
                                        Integer.parseInt((String) windowInfo.get("partNum")),
                                            1);
                                EventLogger.getInstance().logEvent("egi",
                                        "type", "blueprint_part",
                                        "cost", missedMoney,
                                        "itemId", (String) windowInfo.get("name"));
                            }
                            else if (windowInfo.containsKey("name"))
                            {
                                String resName = (String) windowInfo.get("name");
                                ServiceLocator.getUserProfile().getResourceManager().addResource(resName, 1);
                                
                                // Buying crystal_glue this way also advances its achievement
                                // counter by 1.
                                if (resName.equals("crystal_glue")) {
                                    AchievementManager.getInstance().increaseCounter(1L, "crystal_glue_money2_bought");
                                }
                                
                                EventLogger.getInstance().logEvent("egi",
                                        "type", "resource",
                                        "cost", missedMoney,
                                        "itemId", (String) windowInfo.get("name"));
                            }
                        }
                        
                        // Posted and followed by dismissal whether or not the purchase went
                        // through, as long as it was the first tap.
                        EventBus.getInstance().notifyListeners("NotifyTradershopItemBought", null, windowInfo);
                        dialog.dismiss();
                    }
                }
            });
        }
        else {
            // When the player cannot pay, the button only closes this window and opens the piastre
            // screen.
            buyBtn.setText(org.cocos2d.h.c.h().b().getString(R.string.toBankButton));

            buyBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    dialog.dismiss();
                    MoneyTypeActions.selectPiastres();
                }
            });
        }

        Button closeButton = (Button) dialog.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });
        
        // Every dismissal path, whether buy, bank, close or back, ends here, so clearing showing
        // here is what allows the next window.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                showing = false;
                org.cocos2d.h.c.h().s();
                org.cocos2d.c.d.b().a(true);
            }
        });
        
        dialog.show();
    }

    /**
     * Plays the click sound before dismissing, so the dismiss listener does the rest of the
     * cleanup.
     */
    private void close()
    {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }
}
