/*
 * Shows the upgrade panel for an expedition center and charges the cost when the player confirms.
 * The constructor reads the building's info map from the key-value store, picks the cost list at
 * the current level and fills the info area with the next-level text, a discounted money price,
 * the upgrade time and the unlock text. refreshResources adds a cell for each non-money
 * requirement; a click on a short cell leads into the purchase flow. The upgrade button runs
 * tryUpgrade, which checks a level cap and then performUpgrade, where balances are checked again
 * and charged. Two EventBus listeners (close on ActionPlaceBuilding, rebuild cells on
 * NotifyUpdateWindows) live until onDismissed, which also undoes the calls made in show.
 */
package com.garsanex.android.island.expedition;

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
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.ExpeditionCenter;
import com.garsanex.android.island.dialogs.ResourceDialogLauncher;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpeditionUpgradeDialog {
    private EventListener placeBuildingListener;
    /**
     * Shared by all instances: show refuses to open a second panel until onDismissed sets this
     * back to false.
     */
    private static boolean isShowing = false;
    private Dialog dialog;
    private ExpeditionCenter building;
    private EventListener updateListener;

    float density;
    /**
     * One entry per level, each a list of maps with "type" and "count" keys; the constructor reads
     * the entry at the building's current level.
     */
    private ArrayList<Object> upgradeResources;
    private String upgradeTime;
    private ArrayList<HashMap<String,Object>> upgradeCost;
    private LinearLayout infoLayout;
    private LinearLayout resourcesLayout;
    private HorizontalScrollView scrollView;
    private ImageView arrowLeft;
    private ImageView arrowRight;
    /**
     * Set by buyResource once the allowed purchase amount is zero or less; afterwards buyResource
     * returns at once for the rest of this dialog's life.
     */
    boolean maxed;

    private int level;

    private ResourceManager resourceManager;

    public ExpeditionUpgradeDialog(ExpeditionCenter buildingAtCoordinate) {
        resourceManager = ServiceLocator.getUserProfile().getResourceManager();
        density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
        maxed = false;
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.craft_update_view);


        building = buildingAtCoordinate;

        // The cleanup does not run inside the dismiss callback; it is handed to f().a, so
        // onDismissed runs later, there.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        ExpeditionUpgradeDialog.this.onDismissed();
                    }
                };
                org.cocos2d.h.c.h().f().a(run);
            }
        });

        final Button butClose = (Button)dialog.findViewById(R.id.but_close);
        butClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        HashMap<String,Object> buildingInfo = ServiceLocator.getKeyValueStore().getBuildingInfo(building.getBuildingId());

        infoLayout = (LinearLayout)dialog.findViewById(R.id.infoLayout);

        ImageView image = (ImageView)dialog.findViewById(R.id.image);


        RelativeLayout buttonLayout = (RelativeLayout)dialog.findViewById(R.id.buttonLayout);
        buttonLayout.setVisibility(View.VISIBLE);


        level = building.getLevel();
        // Unchecked casts; if "upgrade_resources" is absent, upgradeResources is null and the get
        // below throws a NullPointerException.
        upgradeResources = (ArrayList<Object>)buildingInfo.get("upgrade_resources");
        upgradeTime = (String)buildingInfo.get("upgrade_time");


        // The cost list for upgrading from the current level, e.g. a level-0 building reads the
        // first entry.
        upgradeCost = (ArrayList<HashMap<String,Object>>)upgradeResources.get(level);

        // Closes this panel when that event fires; onDismissed unregisters it again.
        placeBuildingListener = new EventListener("ActionPlaceBuilding") {
            @Override
            public void onEvent(Object sender, Object param) {
                dialog.dismiss();
            }
        };
        EventBus.getInstance().addListener(placeBuildingListener);

        RelativeLayout allLayout = (RelativeLayout)dialog.findViewById(R.id.all_layout);
        // 55 dp bottom padding, e.g. (int)(55.0 * 1.5) = 82 px at density 1.5.
        allLayout.setPadding(allLayout.getPaddingLeft(), allLayout.getPaddingTop(), allLayout.getPaddingRight(), (int)(55.0 * density));

        RelativeLayout sizeLayout = (RelativeLayout)dialog.findViewById(R.id.sizeLayout);
        sizeLayout.setVisibility(View.INVISIBLE);

        TextView title = (TextView)dialog.findViewById(R.id.title);

        title.setText(IslandGameController.getLocalizedString("expeditionary_center"));

        {
            if (this.building.getSprite() != null) {
                try {
                    image.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(this.building.getBuildingId())));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        {
            Context context = org.cocos2d.h.c.h().b();
            {
                // The format receives level + 2, so a building at level 3 passes 5.
                String text = String.format(IslandGameController.getLocalizedString("canUpgradeTextShort"),building.getLevel()+2);
                TextView textView = new TextView(context);
                textView.setTextColor(Color.parseColor("#733600"));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setText(text);
                infoLayout.addView(textView);
            }



            int price1 = 0;
            int price2 = 0;

            // Only the "count" of money1 and money2 entries is read here; if a type appears twice,
            // the later entry wins.
            for(HashMap<String,Object> resource : upgradeCost){

                String type = (String)resource.get("type");
                if(type.equals("money1")){
                   price1 = CommonUtils.toInt(resource.get("count"));
                }

                if(type.equals("money2")){
                    price2 = CommonUtils.toInt(resource.get("count"));
                }

            }

            // economyBonus is a percentage discount, e.g. 20 gives sale 0.8, so a price of 1000
            // shows as 800. performUpgrade applies the same discount when checking and charging.
            float sale = ServiceLocator.getServerStore().getNumber("economyBonus", (Object)null)/100f;
            sale = 1f-sale;
            // Rounded after the discount, e.g. 999 * 0.8 = 799.2 becomes 799.
            price1 = Math.round(price1*sale);
            price2 = Math.round(price2*sale);


            String priceText = IslandGameController.getLocalizedString("priceMoney1ComplexTextCaption");
            // At most one price row: money1 is shown when positive, money2 only if money1 is not,
            // and nothing when both are zero.
            if (price1 > 0) {
                String text = String.format(IslandGameController.getLocalizedString("priceMoney1ComplexTextValue"),
                        CommonUtils.formatNumberWithSpaces((long) price1));

                View view = createItemCell(priceText, text, "cash.png");
                infoLayout.addView(view);

            } else if (price2 > 0) {
                String text = String.format(IslandGameController.getLocalizedString("priceMoney2ComplexTextValue"),
                        CommonUtils.formatNumberWithSpaces((long) price2));

                View view = createItemCell(priceText, text, "cash_piaster.png");
                infoLayout.addView(view);
            }

            // upgrade_time is a comma list indexed by level. With "60,120,300" and level 1, the
            // length 3 > 2, so "120" is used; at level 2, 3 > 3 fails and no time row is added.
            // Non-positive values are also skipped.
            if(upgradeTime!=null) {
                String[] upgradeTimes = upgradeTime.split(",");


                if(upgradeTimes.length > level+1){
                    String time = upgradeTimes[level];
                    if(CommonUtils.toInt(time)>0){
                        String text = String.format(IslandGameController.getLocalizedStringById(R.string.upgradeTimeComplexTextValue),
                                IslandUtils.formatDuration(CommonUtils.toInt(time)));

                        String positionText = IslandGameController.getLocalizedStringById(R.string.upgradeTimeComplexTextCaption);
                        View view = createItemCell(positionText, text, "constract_time.png");
                        infoLayout.addView(view);
                    }

                }

            }

            {
                TextView textView = new TextView(context);
                textView.setTextColor(Color.parseColor("#733600"));
                // The unlock text is parsed as HTML, so markup in it is rendered, not shown as
                // text.
                textView.setText(Html.fromHtml(building.getUnlockText()));
                infoLayout.addView(textView);
            }
        }


        resourcesLayout = (LinearLayout)dialog.findViewById(R.id.resourcesLayout);
        scrollView = (HorizontalScrollView)dialog.findViewById(R.id.horizontalScrollView1);
        arrowLeft = (ImageView)dialog.findViewById(R.id.arrowLeft);
        arrowRight = (ImageView)dialog.findViewById(R.id.arrowRight);
        // The resource cells are filled first, and then both scroll arrows are hidden.
        refreshResources();
        arrowLeft.setVisibility(View.INVISIBLE);
        arrowRight.setVisibility(View.INVISIBLE);

        // Wraps the row's width and centres it inside the scroll view's frame, so a short row sits
        // in the middle.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        resourcesLayout.setLayoutParams(layoutParams);

        TextView textAction = (TextView)dialog.findViewById(R.id.textView6);
        textAction.setText(IslandGameController.getLocalizedString("actionUpgradeHint"));

        Button button = (Button)dialog.findViewById(R.id.build_but);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryUpgrade();
            }
        });

        Button cancelButton = (Button)dialog.findViewById(R.id.cancel_but);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Read once at show time: imageView2's layout height is set to the current height
                // of info_text_image_layout.
                RelativeLayout layoutFirstMain = (RelativeLayout)ExpeditionUpgradeDialog.this.dialog.findViewById(R.id.info_text_image_layout);
                ImageView imageView2 = (ImageView)ExpeditionUpgradeDialog.this.dialog.findViewById(R.id.imageView2);
                ViewGroup.LayoutParams params = imageView2.getLayoutParams();
                params.height = layoutFirstMain.getHeight();
            }
        });

        // Rebuilds the resource cells whenever windows are told to update, so the counts and click
        // targets follow purchases made through the cells.
        updateListener = new EventListener("NotifyUpdateWindows") {
            @Override
            public void onEvent(Object sender, Object param) {
                refreshResources();
            }
        };

        EventBus.getInstance().addListener(updateListener);

        dialog.show();
    }

    /**
     * Does nothing while a panel is open; the dialog is built later, on whatever thread f() posts
     * to.
     */
    public static void show(final ExpeditionCenter building){
        if (isShowing)
            return;

        isShowing = true;
        org.cocos2d.c.d.b().a(false);
        org.cocos2d.h.c.h().r();

        Runnable run = new Runnable() {
            @Override
            public void run() {
                new ExpeditionUpgradeDialog(building);
            }
        };
        org.cocos2d.h.c.h().f().post(run);
    }

    /**
     * a(true) runs on every call, but unregistering the listeners and calling s() happen only
     * while the flag is still set, so a second call does not repeat them.
     */
    private void onDismissed(){
        org.cocos2d.c.d.b().a(true);
        if(isShowing){
            isShowing = false;

            EventBus.getInstance().removeListener(updateListener);
            EventBus.getInstance().removeListener(placeBuildingListener);
            org.cocos2d.h.c.h().s();
        }
    }


    /**
     * Builds one requirement cell showing "current/required" in one colour when short and another
     * when enough. The info icon shows when enough is held or when the item's secondary price is
     * 0. Both counts are captured when the cell is made, so a click acts on the state at the last
     * refresh.
     */
    private View createResourceCell(final String key, int requiredCount){
        int currentCount = 0;
        Context context = org.cocos2d.h.c.h().b();
        LayoutInflater inflater = (LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.building_resource_cell, null, false);

        ImageView npc_empty = (ImageView)view.findViewById(R.id.npcEmpty);
        ImageView resImage = (ImageView)view.findViewById(R.id.resourceIcon);
        TextView resTextCount = (TextView)view.findViewById(R.id.countText);
        TextView description = (TextView)view.findViewById(R.id.resourceDesc);

        // A missing drawable is only logged; the rest of the cell is still built.
        try{
            npc_empty.setBackgroundResource(R.drawable.npc_icon_empty);
        }catch (Exception ex){
            Log.e("Building", "icon item lost");
        }

        building.getLevel();

        Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/" + resourceManager.getLargeIconPath(key));
        resImage.setImageBitmap(bitmap);

        String text = IslandGameController.getLocalizedString(resourceManager.getResourceKey(key));
        description.setText(text);

        ImageView imageInfo = (ImageView)view.findViewById(R.id.infoImage);
        // The resource count is cast to int before it is compared with the required amount.
        currentCount = (int)resourceManager.getResourceCount(key);

        if(currentCount<requiredCount){
            text = currentCount+"/"+requiredCount;
            resTextCount.setTextColor(Color.argb(255,220,20,60));

            imageInfo.setVisibility(View.INVISIBLE);
        }else{
            text = currentCount+"/"+requiredCount;
            resTextCount.setTextColor(Color.argb(255,0,153,0));
            imageInfo.setVisibility(View.VISIBLE);
        }

        // Items with a secondary price of 0 always show the info icon, even when the player is
        // short.
        if (GameConfig.getItemSecondaryPrice(key) ==0){
            imageInfo.setVisibility(View.VISIBLE);
        }

        final int itemCount = requiredCount;
        final int finalCurrentCount = currentCount;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Short by required minus current, e.g. 10 needed and 4 held sends 6 to
                // buyResource; otherwise the click opens the item info.
                if (itemCount > finalCurrentCount) {//click on needed resource
                    int bayCount = itemCount - finalCurrentCount;
                    buyResource(key,bayCount);
                    return;
                }
                WindowUtils.showItemInfo(key);
            }
        });
        resTextCount.setText(text);

        return view;
    }

    // tries to buy the missing amount of a resource
    private void buyResource(final String key, int maxCount) {
        GameConfig.getInstance();
        GameConfig.getShopResourcesWithPrice();
        if (maxed)
            return;
        // The purchase amount is capped at what getRollDurationShort allows for this price, e.g. 6
        // missing with a cap of 4 asks for 4; a price of 0 or less opens the item info instead of
        // the purchase dialog.
        int pirPrice = GameConfig.getItemSecondaryPrice(key);
        int maxbuy = ServiceLocator.getUserProfile().getResourceManager().getRollDurationShort(pirPrice);
        if (maxbuy <= 0) {
            maxed = true;
            return;
        }

        if (maxCount >= maxbuy)
            maxCount = maxbuy;

        if (pirPrice > 0)
            ResourceDialogLauncher.showWithLimits(key, pirPrice, maxCount, maxCount);
        else
            WindowUtils.showItemInfo(key);

    }

    /**
     * Builds one caption/value row with an icon from icons/building/; the value is parsed as HTML,
     * and a density-scaled negative top margin of 5 units pulls the rows closer together.
     */
    private View createItemCell(String position, String text, String icon){
        Context context = org.cocos2d.h.c.h().b();
        LayoutInflater inflater = (LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.building_view_item_cell, null, false);

        TextView buildingText = (TextView)view.findViewById(R.id.item_caption);
        ImageView buildingImage = (ImageView)view.findViewById(R.id.item_image);
        TextView buildingTextValue = (TextView)view.findViewById(R.id.item_value);

        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, CommonUtils.toInt(-5*density), 0, 0);
        view.setLayoutParams(params);

        buildingTextValue.setText(Html.fromHtml(text));
        buildingText.setText(position);


        try{
            // A failed icon load is logged and the row is returned without an image.
            Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/building/" + icon);

            buildingImage.setImageBitmap(bitmap);

        }catch (Exception ex){
            Log.e("Building", "icon item lost");
        }

        return view;
    }

    /**
     * At level 12 or above, a limit message is shown instead of trying to upgrade.
     */
    private void tryUpgrade() {
        if (building != null) {
            SoundManager.playEffect(R.raw.mouse_click);

            int level = building.getLevel();
            if (level >= 12) {
                String title = IslandGameController.getLocalizedStringById(R.string.expeditionary_center);
                String body = IslandGameController.getLocalizedStringById(R.string.exp_center_upgrade_limit);
                MessageDialog.show(title, body,
                        IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
            }
            else
                performUpgrade();
        }
    }

    /**
     * Checks every cost entry against the discounted money balances and inventory counts, plus
     * canUpgrade. Only when all checks pass does it start the upgrade, subtract the discounted
     * money, remove each cost entry through the resource manager and close the panel.
     */
    private void performUpgrade() {

        if(upgradeCost!=null) {
            ResourceManager manager = ServiceLocator.getUserProfile().getResourceManager();

            boolean isSoftEnough = true;
            boolean isHardEnough = true;
            boolean isResourceEnough = true;

            int price1 = 0;
            int price2 = 0;

            float sale = ServiceLocator.getServerStore().getNumber("economyBonus", (Object)null)/100f;
            sale = 1f-sale;

            // Money is compared against the discounted counts. Any type other than money1 or money2
            // is checked as an inventory resource.
            for (HashMap<String, Object> resource : upgradeCost) {

                String type = (String) resource.get("type");
                if (type.equals("money1")) {
                    price1 = Math.round(CommonUtils.toInt(resource.get("count"))*sale);
                    long needMoney = price1;
                    long money = ServiceLocator.getUserProfile().getMoney1();
                    if (needMoney > money) {
                        isSoftEnough = false;
                    }

                } else if (type.equals("money2")) {
                    price2 = Math.round(CommonUtils.toInt(resource.get("count"))*sale);
                    long needMoney = price2;
                    long money = ServiceLocator.getUserProfile().getMoney2();

                    if (needMoney > money) {
                        isHardEnough = false;
                    }

                } else {
                    long needResource = CommonUtils.toInt(resource.get("count"));
                    long resources = manager.getResourceCount(type);

                    if (needResource > resources) {
                        isResourceEnough = false;
                    }
                }
            }


            // canUpgrade is asked only after the cost checks; if it alone fails, the generic
            // resources prompt is shown.
            if (isResourceEnough && isSoftEnough && isHardEnough && ServiceLocator.getMapController().getBuildingManager().canUpgrade(building)) {

                SoundManager.playEffect(R.raw.mouse_click);
                ServiceLocator.getMapController().getBuildingManager().startUpgrade(building, false);
                if (price1 > 0)
                    ServiceLocator.getUserProfile().addMoney1((long) -price1);
                if (price2 > 0)
                    ServiceLocator.getUserProfile().addMoney2((long) -price2);

                for (HashMap<String, Object> resource : upgradeCost) {

                    String type = (String) resource.get("type");
                    int count = CommonUtils.toInt(resource.get("count"));

                    ServiceLocator.getUserProfile().getResourceManager().removeResource(type, count);
                }

                dialog.dismiss();

            } else {
                // Only one message is shown, in this order: missing resources, then money1, then
                // money2.
                if (!isResourceEnough) {
                    String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                    String body = IslandGameController.getLocalizedStringById(R.string.not_enoughs_special_resource);
                    MessageDialog.show(title, body, IslandGameController.getLocalizedStringById(R.string.buttonOkText), null, null, null);
                } else if(!isSoftEnough) {
                    WindowUtils.showNotEnoughMoneyDialog(1);
                }else if(!isHardEnough) {
                    WindowUtils.showNotEnoughMoneyDialog(2);
                }
                else
                    WindowUtils.showResourcesPrompt(null, false);

            }
        }
    }

    /**
     * Takes the cost list from building.getUpgradeResources() at the current level, not from the
     * cached map, and clears resourcesLayout before adding cells, so repeated event-driven calls
     * do not duplicate them.
     */
    private void refreshResources(){

        if(building!=null) {

            RelativeLayout scrollLayoutArrow = (RelativeLayout)dialog.findViewById(R.id.scrollArrowLayout);


            int level = building.getLevel();
            ArrayList<HashMap<String,Object>> upgrade_cost = (ArrayList<HashMap<String,Object>>)building.getUpgradeResources().get(level);

            boolean onlyMoney = true;
            for(HashMap<String,Object> resource : upgrade_cost){
                String type = (String)resource.get("type");
                if(!(type.equals("money1") || type.equals("money2"))){
                    onlyMoney = false;
                }

            }

            RelativeLayout infoTextImageLayout = (RelativeLayout)dialog.findViewById(R.id.info_text_image_layout);
            TextView reqText= (TextView)dialog.findViewById(R.id.requirements);
            // The resource area is shown when any entry is neither money1 nor money2; a money-only
            // cost leaves it as the layout defines it.
            if(!onlyMoney){
                resourcesLayout.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
                scrollLayoutArrow.setVisibility(View.VISIBLE);
                reqText.setVisibility(View.VISIBLE);
                // Minimum height is 120 dp, e.g. 240 px at density 2.0, so the info block has room
                // beside the resource row.
                infoTextImageLayout.setMinimumHeight((int)(120*density));
            }

            resourcesLayout.removeAllViews();
            for(HashMap<String,Object> resource : upgrade_cost){
                String type = (String)resource.get("type");
                int count = CommonUtils.toInt(resource.get("count"));
                if(!(type.equals("money1") || type.equals("money2"))){

                    View view = createResourceCell(type,count);
                    resourcesLayout.addView(view);
                }
            }
        }
    }

}
