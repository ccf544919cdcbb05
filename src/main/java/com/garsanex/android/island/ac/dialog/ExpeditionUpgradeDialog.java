/*
 * Builds and shows a modal dialog for upgrading a StelaBuilding. The constructor fills an info
 * panel with the next level, the economy-bonus price, the upgrade time and the rewards text, then
 * adds one cell per non-money cost. The static show method schedules a new dialog only while the
 * shared shown flag is clear, and onClosed, run after dismissal, clears that flag and unregisters
 * both EventBus listeners. A build click goes through onBuildClick to tryBuild, which checks each
 * cost against the player's balances and either builds and deducts, or opens a shortage prompt. A
 * "NotifyUpdateWindows" event rebuilds the cost cells, and an "ActionPlaceBuilding" event
 * dismisses the dialog.
 */
package com.garsanex.android.island.ac.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.building.StelaBuilding;
import com.garsanex.android.island.dialogs.BuySliderDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ExpeditionUpgradeDialog {
    /**
     * Each cost entry is a map with a "type" string and a "count" value. The types "money1" and
     * "money2" are priced with the economy bonus, and any other type is treated as a resource held
     * in the ResourceManager. The constructor fills this list with one honor entry.
     */
    private ArrayList<HashMap<String, Object>> costs;
    /**
     * Kept as a decimal string and parsed back with CommonUtils.toInt wherever it is displayed.
     */
    private String upgradeTime;
    private int level;
    private ImageView arrowLeft;
    private ImageView arrowRight;
    private ResourceManager resourceManager;
    private EventListener buildListener;
    /**
     * Display scale used to turn dp sizes into pixels, such as the 55 dp bottom padding, the 120
     * dp minimum height and the -5 dp cell margin.
     */
    float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
    private StelaBuilding building;
    private EventListener updateListener;
    private LinearLayout resourcesLayout;
    private HorizontalScrollView scrollView;
    /**
     * Once purchaseResource sets this, it stays true for the life of this instance, and every
     * later purchase tap returns at once.
     */
    boolean limitReached = false;
    private Dialog dialog  = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
    private LinearLayout infoLayout;
    /**
     * Static, so it is shared by all instances. show sets it and onClosed clears it, which blocks
     * repeated show calls while a dialog is pending or open.
     */
    private static boolean shown = false;

    /**
     * The flag is set before the Runnable is posted, so a second tap that arrives before the
     * dialog is constructed is ignored.
     */
    public static void show(final StelaBuilding building){
        if(!shown) {
            shown = true;
            org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().r();
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new ExpeditionUpgradeDialog(building);
                }
            });
        }
    }

    /**
     * The listeners are removed only while shown is still set, so a repeated call does nothing
     * beyond its first statement.
     */
    private void onClosed(){
        org.cocos2d.c.d.b().a(true);
        if(shown) {
            shown = false;
            EventBus.getInstance().removeListener(updateListener);
            EventBus.getInstance().removeListener(buildListener);
            org.cocos2d.h.c.h().s();
        }
    }

    /**
     * Builds the whole view tree and ends with dialog.show(). The two listeners registered here
     * are released only through onClosed, so every instance has to be dismissed to free them.
     */
    public ExpeditionUpgradeDialog(StelaBuilding building){
        super();
        resourceManager = ServiceLocator.getUserProfile().getResourceManager();

        this.dialog.setContentView(R.layout.craft_update_view);

        this.building = building;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                org.cocos2d.h.c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        onClosed();
                    }
                });
            }
        });

        Button closeButton = (Button) this.dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        // Stores this building's object id in the key-value store as the last building used.
        ServiceLocator.getKeyValueStore().setLastBuildingId(this.building.getObjectId());

        infoLayout = (LinearLayout) this.dialog.findViewById(R.id.infoLayout);
        ImageView imageView = (ImageView)this.dialog.findViewById(R.id.image);
        RelativeLayout buttonLayout = (RelativeLayout)this.dialog.findViewById(R.id.buttonLayout);
        buttonLayout.setVisibility(View.VISIBLE);
        level = this.building.getUpgradeLevel();

        // String concatenation turns the returned number into its decimal text, for example 3600
        // becomes "3600".
        upgradeTime = "" + ServiceLocator.getSoundManager().getUpgradeTime();
        costs = new ArrayList<HashMap<String, Object>>();

        // This is the only cost entry added. Its type is neither money1 nor money2, so it appears
        // as a resource cell and tryBuild checks it against resourceManager.
        HashMap<String, Object> honor = new HashMap<String, Object>();
        honor.put("type", "honor");
        honor.put("count", ServiceLocator.getSoundManager().getHonorCount());
        costs.add(honor);

        buildListener = new EventListener("ActionPlaceBuilding") {
            @Override
            public void onEvent(Object param1, Object param2) {
                dialog.dismiss();
            }
        };
        EventBus.getInstance().addListener(buildListener);

        RelativeLayout layout = (RelativeLayout) this.dialog.findViewById(R.id.all_layout);
        int sizeL = layout.getPaddingLeft();
        int sizeR = layout.getPaddingRight();
        int sizeT = layout.getPaddingTop();
        // Only the bottom padding is replaced, with 55 dp converted to pixels. For example,
        // density 2.0 gives 110 px, while left, top and right keep their layout values.
        int sizeB = (int)(55.0 * density);
        layout.setPadding(sizeL,sizeT,sizeR,sizeB);

        RelativeLayout sizeLayout = (RelativeLayout)this.dialog.findViewById(R.id.sizeLayout);
        sizeLayout.setVisibility(View.INVISIBLE);

        TextView titleTextView = (TextView) this.dialog.findViewById(R.id.title);
        titleTextView.setText(IslandGameController.getLocalizedString("expeditionary_center"));

        if (this.building.getIcon() != null) {
            try {
                InputStream is = ResourceHelper.openBuildingIcon(building.getObjectId());
                Bitmap bm = CommonUtils.decodeBitmap(is);
                imageView.setImageBitmap(bm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Activity activity = org.cocos2d.h.c.h().b();
        // The level shown is getUpgradeLevel() + 2, so a building at upgrade level 0 reads as
        // level 2.
        String levelStr = String.format(IslandGameController.getLocalizedString("canUpgradeTextShort"), this.building.getUpgradeLevel() + 2);

        TextView levelText = new TextView(activity);
        levelText.setTextColor(Color.parseColor("#733600"));
        levelText.setTypeface(null, Typeface.BOLD);
        levelText.setText(levelStr);
        infoLayout.addView(levelText);

        // Each matching entry overwrites the previous one, so if a type appears twice, the last
        // count is the one used. With only the honor entry in costs, both prices stay 0.
        int money1Price = 0;
        int money2Price = 0;
        for (HashMap<String, Object> price : this.costs) {
            String type = (String)price.get("type");
            if (type.equals("money1"))
                money1Price = CommonUtils.toInt(price.get("count"));

            if (type.equals("money2"))
                money2Price = CommonUtils.toInt(price.get("count"));
        }
        // Takes economyBonus as a percentage discount. A bonus of 20 gives a multiplier of 0.8, so
        // a price of 1000 shows as 800. tryBuild applies the same discount when checking and
        // charging.
        float priceMultiplier = ((float)1.0-ServiceLocator.getServerStore().getFloatValue("economyBonus", null)/(float)100.0);
        // Math.round of a float returns an int. For example, 999 × 0.8 = 799.2 rounds to 799.
        money1Price = (int)Math.round(money1Price*priceMultiplier);
        money2Price = (int)Math.round(money2Price*priceMultiplier);

        String caption = IslandGameController.getLocalizedString("priceMoney1ComplexTextCaption");
        // At most one price cell is added. money1 takes precedence when both prices are positive,
        // and both branches share the same caption.
        if (money1Price > 0){
            String value = String.format(IslandGameController.getLocalizedString("priceMoney1ComplexTextValue"), CommonUtils.formatNumberWithSpaces(money1Price));
            View cell = createInfoCell(caption, value, "cash.png");
            infoLayout.addView(cell);
        } else if (money2Price > 0){
            String value = String.format(IslandGameController.getLocalizedString("priceMoney2ComplexTextValue"), CommonUtils.formatNumberWithSpaces(money2Price));
            View cell = createInfoCell(caption, value, "cash_piaster.png");
            infoLayout.addView(cell);
        }

        // The time cell is added only when the parsed time is positive, so a value of 0 hides it.
        if (upgradeTime != null && CommonUtils.toInt(upgradeTime) > 0) {
            String value = String.format(IslandGameController.getLocalizedStringById(R.string.upgradeTimeComplexTextValue), IslandUtils.formatDuration(CommonUtils.toInt(upgradeTime)));
            caption = IslandGameController.getLocalizedStringById(R.string.upgradeTimeComplexTextCaption);
            View cell = createInfoCell(caption, value, "constract_time.png");
            infoLayout.addView(cell);
        }

        TextView levelText1 = new TextView(activity);
        levelText1.setTextColor(Color.parseColor("#733600"));
        // The rewards text is treated as HTML, so tags in it are rendered rather than shown as
        // text.
        String desc = building.getRewardsText();
        levelText1.setText(Html.fromHtml(desc));
        infoLayout.addView(levelText1);

        resourcesLayout = (LinearLayout)this.dialog.findViewById(R.id.resourcesLayout);
        scrollView = (HorizontalScrollView)this.dialog.findViewById(R.id.horizontalScrollView1);
        arrowLeft = (ImageView)this.dialog.findViewById(R.id.arrowLeft);
        arrowRight = (ImageView)this.dialog.findViewById(R.id.arrowRight);

        // Must run after resourcesLayout and scrollView are looked up, because refreshRequirements
        // uses both fields and they are still null before this point.
        refreshRequirements();

        // Both arrows stay hidden, and nothing in this class shows them again.
        arrowLeft.setVisibility(View.INVISIBLE);
        arrowRight.setVisibility(View.INVISIBLE);

        // The params are FrameLayout ones because the parent HorizontalScrollView is a
        // FrameLayout. This centres the wrap-width cell row inside the scroll area.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        resourcesLayout.setLayoutParams(params);

        TextView textView6 = (TextView) this.dialog.findViewById(R.id.textView6);
        textView6.setText(IslandGameController.getLocalizedString("actionUpgradeHint"));

        Button build_but = (Button)this.dialog.findViewById(R.id.build_but);
        build_but.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBuildClick();
            }
        });
        Button cancel_but = (Button)this.dialog.findViewById(R.id.cancel_but);
        cancel_but.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        // The info panel's height is read here because views have no measured height before the
        // dialog is shown, so getHeight would return 0 earlier. That height is written into
        // imageView2's layout params.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                RelativeLayout info_text_layout = (RelativeLayout)ExpeditionUpgradeDialog.this.dialog.findViewById(R.id.info_text_image_layout);
                int infoHeight = info_text_layout.getHeight();

                ImageView imageView = (ImageView)ExpeditionUpgradeDialog.this.dialog.findViewById(R.id.imageView2);
                ViewGroup.LayoutParams lParams = imageView.getLayoutParams();
                lParams.height = infoHeight;
            }
        });

        // Rebuilding the cells on each "NotifyUpdateWindows" event keeps the have/need counts
        // current, for example after a purchase made through BuySliderDialog.
        updateListener = new EventListener("NotifyUpdateWindows") {
            @Override
            public void onEvent(Object param1, Object param2) {
                refreshRequirements();
            }
        };
        EventBus.getInstance().addListener(updateListener);

        dialog.show();
    }

    /**
     * count is the required amount. For example, holding 3 of a required 5 shows "3/5" in crimson
     * and hides the info icon, and a tap then asks to buy the missing 2. Holding 5 or more shows
     * the text in green with the icon visible, and a tap opens the item info.
     */
    private View createResourceCell(final String type, final int count){
        LayoutInflater vi = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout v = (RelativeLayout) vi.inflate(R.layout.building_resource_cell, null, false);

        ImageView npcEmpty = (ImageView)v.findViewById(R.id.npcEmpty);
        ImageView resourceIcon = (ImageView)v.findViewById(R.id.resourceIcon);
        TextView resourceCount = (TextView)v.findViewById(R.id.countText);
        TextView itemDesc = (TextView)v.findViewById(R.id.resourceDesc);
        try {
            npcEmpty.setBackgroundResource(R.drawable.npc_icon_empty);
        }
        catch (Exception e){
            Log.e("Building", "icon item lost");
        }
        building.getUpgradeLevel();
        Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/"+resourceManager.getLargeIconPath(type));

        resourceIcon.setImageBitmap(bitmap);

        String itemName = IslandGameController.getLocalizedString(resourceManager.getResourceKey(type));
        itemDesc.setText(itemName);

        ImageView infoImage = (ImageView)v.findViewById(R.id.infoImage);
        // The owned amount is cast to int, and this value is reused both for the label and for the
        // shortfall passed in the click handler.
        final int itemCountInt = (int)resourceManager.getResourceCount(type);
        String countStr;
        if (itemCountInt < count) {
            countStr = itemCountInt + "/" + count;
            resourceCount.setTextColor(Color.argb(255, 220, 20, 60));
            infoImage.setVisibility(View.INVISIBLE);
        } else {
            countStr = itemCountInt + "/" + count;
            resourceCount.setTextColor(Color.argb(255, 0, 153, 0));
            infoImage.setVisibility(View.VISIBLE);
        }

        // Items with a secondary price of 0 always show the info icon, because purchaseResource
        // sends such items to the info view rather than to a purchase.
        if (GameConfig.getItemSecondaryPrice(type)==0)
            infoImage.setVisibility(View.VISIBLE);

        resourceCount.setText(countStr);

        final String resource = type;

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (count > itemCountInt)
                    purchaseResource(resource, count-itemCountInt);
                else {
                    WindowUtils.showItemInfo(resource);
                }
            }
        });

        return v;
    }

    /**
     * Caps the requested amount at getMaxCount(itemPrice). For example, a shortfall of 7 with a
     * maximum of 4 opens the slider with 4 as both of its last two arguments. A maximum of 0 or
     * less sets limitReached and returns without showing anything.
     */
    private void purchaseResource(String item, int quantity){
        GameConfig.getInstance();
        GameConfig.getResourcesShopList();

        if (limitReached)
            return;

        int itemPrice = GameConfig.getItemSecondaryPrice(item);
        int maxCount = ServiceLocator.getUserProfile().getResourceManager().getMaxCount(itemPrice);
        if (maxCount<=0) {
            limitReached = true;
            return;
        }

        if (quantity >= maxCount)
            quantity = maxCount;

        if (itemPrice > 0)
            BuySliderDialog.showWithLimits(item, itemPrice, quantity, quantity);
        else {
            WindowUtils.showItemInfo(item);
        }
    }

    /**
     * value is rendered as HTML. A failed icon load is only logged, and the cell is still returned
     * without an image.
     */
    private View createInfoCell(String captionText, String value, String image){
        LayoutInflater vi = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout v = (RelativeLayout) vi.inflate(R.layout.building_view_item_cell, null, false);

        TextView caption = (TextView) v.findViewById(R.id.item_caption);
        ImageView imageView = (ImageView)v.findViewById(R.id.item_image);
        TextView valueView = (TextView) v.findViewById(R.id.item_value);

        TableRow.LayoutParams tParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The negative top margin pulls each cell 5 dp up toward the previous one. For example,
        // density 2.0 gives -10 px.
        tParams.setMargins(0, CommonUtils.toInt(-5 * density),0,0);
        v.setLayoutParams(tParams);

        valueView.setText(Html.fromHtml(value));
        caption.setText(captionText);

        try {
            Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/building/"+image);
            imageView.setImageBitmap(bitmap);
        }
        catch (Exception e){
            Log.e("Building", "icon item lost");
        }

        return v;
    }

    /**
     * Only a building at upgrade level 0 reaches tryBuild. Level 1 or higher shows the
     * upgrade-limit message and nothing else happens.
     */
    private void onBuildClick() {
                if (building != null) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    if (building.getUpgradeLevel() >= 1){
                        String msgTitle = IslandGameController.getLocalizedStringById(R.string.expeditionary_center);
                        String msgText = IslandGameController.getLocalizedStringById(R.string.exp_center_upgrade_limit);

                        MessageDialog.show(msgTitle, msgText, IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
                    } else
                        tryBuild();
                }
    }

    /**
     * Checks every cost entry first and acts only afterwards. On success the order is: build the
     * building, deduct the discounted money, pass each entry to addResource with a negative count,
     * then dismiss. On failure the dialog stays open and one prompt is shown.
     */
    private void tryBuild() {
        if (this.costs != null) {
            ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
            int money1Price = 0;
            int money2Price = 0;
            boolean enoughMoney1 = true;
            boolean enoughMoney2 = true;
            boolean enoughResources = true;
            float priceMultiplier = ((float)1.0-ServiceLocator.getServerStore().getFloatValue("economyBonus", null)/(float)100.0);

            // Money entries are compared at the discounted price, while every other type is
            // compared against its raw count from the ResourceManager.
            for (int i = 0; i < this.costs.size(); i++) {
                HashMap<String, Object> price = this.costs.get(i);
                long resCount;
                String type = (String) price.get("type");
                if (type.equals("money1")) {
                    money1Price = (int)Math.round(CommonUtils.toInt(price.get("count"))*priceMultiplier);
                    resCount = ServiceLocator.getUserProfile().getMoney1();
                    // Compares against the economyBonus price shown in the dialog.
                    if (money1Price > resCount) {
                        enoughMoney1 = false;
                    }
                } else if (type.equals("money2")) {
                    money2Price = (int)Math.round(CommonUtils.toInt(price.get("count"))*priceMultiplier);
                    resCount = ServiceLocator.getUserProfile().getMoney2();
                    if (money2Price > resCount) {
                        enoughMoney2 = false;
                    }
                }
                else {
                    resCount = resourceManager.getResourceCount(type);
                    if (CommonUtils.toInt(price.get("count")) > resCount) {
                        enoughResources = false;
                    }
                }
            }

            // Besides the three balance checks, the placement controller must accept the building.
            // If only canBuild fails, control falls through to the final else branch below.
            if (enoughResources && enoughMoney1 && enoughMoney2 && ServiceLocator.getMapController().getPlacementController().canBuild(building)) {
                SoundManager.playEffect(R.raw.mouse_click);
                ServiceLocator.getMapController().getPlacementController().build(building, false);
                // The deduction uses the same rounded, discounted price that was checked above, so
                // a price of 0 deducts nothing.
                if (money1Price > 0)
                    ServiceLocator.getUserProfile().addMoney1(-money1Price);
                if (money2Price > 0)
                    ServiceLocator.getUserProfile().addMoney2(-money2Price);

                // Every cost entry, including money entries, is passed to addResource with its
                // negated count.
                for (int i = 0; i < this.costs.size(); i++) {
                    HashMap<String, Object> price = this.costs.get(i);
                    String type = (String)price.get("type");
                    int resCount = CommonUtils.toInt(price.get("count"));
                    ServiceLocator.getUserProfile().getResourceManager().addResource(type, -resCount);
                }
                dialog.dismiss();
            }
            else {
                // Only one prompt is shown, chosen in this order: missing resources, then money1,
                // then money2, and otherwise the generic resources prompt.
                if (!enoughResources) {
                    String caption = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                    String text = IslandGameController.getLocalizedStringById(R.string.not_enoughs_special_resource);
                    MessageDialog.show(caption, text, IslandGameController.getLocalizedStringById(R.string.buttonOkText), null, null, null);
                } else if (!enoughMoney1)
                    WindowUtils.showNotEnoughMoneyDialog(1);
                else if (!enoughMoney2)
                    WindowUtils.showNotEnoughMoneyDialog(2);
                else
                    WindowUtils.showResourcesPrompt(null, false);
            }
        }

    }


    /**
     * Can be called repeatedly, both from the constructor and from each update event. Visibility
     * is only ever switched on here, and only when at least one cost entry is not money1 or
     * money2; in that case the info panel also gets a 120 dp minimum height.
     */
    private void refreshRequirements(){
        if (building != null) {

            RelativeLayout moneyOnlyLayout = (RelativeLayout)this.dialog.findViewById(R.id.scrollArrowLayout);
            boolean onlyMoneyNeeded = true;
            for (HashMap<String, Object> price : this.costs) {
                String type = (String)price.get("type");
                if (!type.equals("money1") && !type.equals("money2"))
                    onlyMoneyNeeded = false;
            }
            RelativeLayout info_text_layout = (RelativeLayout)this.dialog.findViewById(R.id.info_text_image_layout);
            TextView requirements = (TextView)this.dialog.findViewById(R.id.requirements);
            if (!onlyMoneyNeeded) {
                resourcesLayout.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
                moneyOnlyLayout.setVisibility(View.VISIBLE);
                requirements.setVisibility(View.VISIBLE);
                info_text_layout.setMinimumHeight((int)(120*density));
            }

            // Clearing the row first stops a repeated refresh from adding duplicate cells.
            resourcesLayout.removeAllViews();

                for (HashMap<String, Object> price : this.costs){
                    String type = (String)price.get("type");
                    int price_count = CommonUtils.toInt(price.get("count"));
                    if (!type.equals("money1") && !type.equals("money2")) {
                        resourcesLayout.addView(createResourceCell(type, price_count));
                    }
                }
        }
    }
}
