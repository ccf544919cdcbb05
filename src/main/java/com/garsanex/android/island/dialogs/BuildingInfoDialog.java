/*
 * Shows a dialog describing what upgrading one building costs and gains, and starts the upgrade
 * when the player confirms. The static show method guards against opening a second dialog and
 * posts construction to a handler. The constructor fills infoLayout with rows for cost, time,
 * profit, experience, energy, staff and pay time, and fills resourcesLayout with one tappable cell
 * per required resource. An "NotifyUpdateWindows" listener rebuilds those resource cells while the
 * dialog is open; the dismiss listener removes it and clears the static guard. Pressing build
 * either upgrades at once or first checks resources and money through tryBuild.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.building.AdminStaffBadge;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

/**
 * One instance per open dialog; all views are created and wired in the constructor, so an instance
 * is not reused after dismissal.
 */
public class BuildingInfoDialog {

    private Dialog dialog;
    /**
     * Static so the guard spans instances: show sets it true before posting construction, and it
     * returns to false on dismiss or in the tutorial branches of the show listener.
     */
    private static boolean isShowing = false;
    private LinearLayout resourcesLayout;
    private LinearLayout infoLayout;
    private ImageView arrowLeft;
    private ImageView arrowRight;
    private final HorizontalScrollView scrollView;
    /**
     * Kept in a field so the dismiss listener can unregister the same object the constructor
     * registered.
     */
    private EventListener updateListener;
    /**
     * Set to null once an upgrade starts, which makes onBuild and updateResources do nothing for
     * the rest of this dialog's life.
     */
    private Building building;
    private ResourceManager resources;
    float density;
    /**
     * Once purchaseResource finds the player cannot afford even one item, this stays true and
     * later taps on missing resources open no purchase dialog.
     */
    boolean buyBlocked = false;

    /**
     * Reads the key-value properties stored under the building's name for the "piastres" and
     * "size" flags, hides the grid, action and arrow layouts, then builds the info rows in display
     * order before registering the update listener and showing the dialog.
     */
    public BuildingInfoDialog(Building b, BuildingWindow.ActionCallback callback) {
        resources =  ServiceLocator.getUserProfile().getResourceManager();
        density = c.h().b().getResources().getDisplayMetrics().density;
        building = b;
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.building_view_new);
        // The cleanup is handed to c.h().f().a as a Runnable rather than done inline; it clears
        // the guard, unregisters the update listener and makes the calls that pair with the ones
        // in show.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            c.h().f().a(new Runnable() {
                @Override
                public void run() {
                    isShowing = false;
                    EventBus.getInstance().removeListener(updateListener);
                    c.h().s();
                    d.b().a(true);
                }
            });
            }
        });

        // During an unfinished tutorial the close button ignores taps, so the dialog cannot be
        // closed this way.
        final Button but_close = (Button) dialog.findViewById(R.id.but_close);
        but_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (TutorialManager.getInstance().isOver()) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    dialog.dismiss();
                }
            }
        });

        // Only the presence of the "piastres" key matters here; its value is never read.
        HashMap<String, Object> itemAttr = ServiceLocator.getKeyValueStore().getProperties(b.getName());
        boolean isPayWithPiastres = itemAttr.containsKey("piastres");
        final GridView gridView = (GridView) dialog.findViewById(R.id.gridView1);
        gridView.setVisibility(View.GONE);

        infoLayout = (LinearLayout) dialog.findViewById(R.id.infoLayout);
        LinearLayout actionLayout = (LinearLayout) dialog.findViewById(R.id.actions_layout);
        actionLayout.setVisibility(View.GONE);

        RelativeLayout arrowLayout = (RelativeLayout) dialog.findViewById(R.id.arrow_container);
        arrowLayout.setVisibility(View.GONE);

        ImageView buildingImage = (ImageView) dialog.findViewById(R.id.image);

        RelativeLayout buttonLayout = (RelativeLayout) dialog.findViewById(R.id.buttonLayout);
        buttonLayout.setVisibility(View.VISIBLE);

        RelativeLayout infoImageLayout = (RelativeLayout) dialog.findViewById(R.id.info_text_image_layout);
        final TextView requeriments = (TextView) dialog.findViewById(R.id.requirements);
        // With resource requirements the requirements label is shown and the image area gets at
        // least 120 dp of height so the resource strip fits beside it.
        if (building.hasUpgradeResources()) {
            requeriments.setVisibility(View.VISIBLE);
            infoImageLayout.setMinimumHeight((int) (120 * density));
        }

        // Left, top and right padding are kept as they are; only the bottom padding is replaced
        // with 55 dp, which leaves room for the button layout.
        final RelativeLayout allRelativeLayout = (RelativeLayout) dialog.findViewById(R.id.all_layout);
        int pT = allRelativeLayout.getPaddingLeft();
        int pB = allRelativeLayout.getPaddingTop();
        int pL = allRelativeLayout.getPaddingRight();
        int pR = (int) (55.0 * density);
        allRelativeLayout.setPadding(pT, pB, pL, pR);

        RelativeLayout sizeLayout = (RelativeLayout) dialog.findViewById(R.id.sizeLayout);
        sizeLayout.setVisibility(View.INVISIBLE);

        ImageView sizeImageView = (ImageView) dialog.findViewById(R.id.sizeImage);
        TextView sizeTextView = (TextView) dialog.findViewById(R.id.sizeText);
        TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
        titleTextView.setText(IslandGameController.getLocalizedString(b.getName()));
        // For the building named "admin" the icon is chosen by the next admin tier instead of the
        // name, which needs the building to be an AdminStaffBadge; any failure is printed and the
        // layout's default image stays.
        if (b.getIcon() != null) {
            try {
                String buildingId = b.getName();
                Bitmap decodedIcon = CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(b.getName().equals("admin") ? ((AdminStaffBadge)building).getNextAdminTier() : buildingId));
                buildingImage.setImageBitmap(decodedIcon);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A size of 3 shows "3x3"; zero or negative leaves the size image and text in their layout
        // state, and the whole size layout is invisible anyway.
        int size = CommonUtils.toInt(itemAttr.get("size"));
        if (size > 0) {
            sizeImageView.setVisibility(View.VISIBLE);
            sizeTextView.setVisibility(View.VISIBLE);
            try {
                Bitmap sizeIcon = ServiceLocator.getAssetLoader().loadBitmap("icons/building/size.png");
                sizeImageView.setImageBitmap(sizeIcon);
            } catch (Exception ex) {
                Log.e("Building", "icon item lost");
            }
            sizeTextView.setText(String.valueOf(size) + "x" + String.valueOf(size));
        }

        Activity activity = c.h().b();

        // The heading names the level reached after the upgrade, so a building at level 2 formats
        // the string with 3.
        String upgradeLabel = String.format(IslandGameController.getLocalizedString("canUpgradeTextShort"), building.getUpgradeLevel() + 1);
        TextView upgradeText = new TextView(activity);
        upgradeText.setTextColor(Color.parseColor("#733600"));
        upgradeText.setTypeface(null, Typeface.BOLD);
        upgradeText.setText(upgradeLabel);
        infoLayout.addView(upgradeText);

        // The displayed price is the plain upgrade cost; the marathon buff values below only
        // decide how the row is styled, not the number shown.
        int money1Cost = building.getUpgradeCost();
        String priceMoneyLabel = IslandGameController.getLocalizedString("priceMoney1ComplexTextCaption");
        String priceMoneyStr = String.format(IslandGameController.getLocalizedString("priceMoney1ComplexTextValue"), CommonUtils.formatNumberWithSpaces((long)money1Cost));

        // Buff "mult" values are divided by 100, so 25 becomes 0.25; here they are only compared
        // with zero.
        float discount1 = ServiceLocator.getServerStore().getBuffValue("marathon_reduce_upgrade_cost_1_week", "mult") / 100.0f;
        float discount2 = ServiceLocator.getServerStore().getBuffValue("marathon_reduce_upgrade_cost_2_week", "mult") / 100.0f;
        float discount3 = ServiceLocator.getServerStore().getBuffValue("marathon_reduce_upgrade_cost_3_week", "mult") / 100.0f;
        int add1 = ServiceLocator.getServerStore().getBuffValue("marathon_reduce_upgrade_cost_1_week","add");
        int add2 = ServiceLocator.getServerStore().getBuffValue("marathon_reduce_upgrade_cost_2_week", "add");
        int add3 = ServiceLocator.getServerStore().getBuffValue("marathon_reduce_upgrade_cost_3_week", "add");
        // The price row becomes green and bold when any one case holds: week-1 buff non-zero with
        // getEnergy() 0 and footprint 2 or money2 above zero; week-2 buff with getEnergy() 1 and
        // footprint 4; week-3 buff with getEnergy() 2 and a blueprint. Otherwise the plain row is
        // used.
        if (!((discount1 != 0 || add1 != 0) && ServiceLocator.getGameController().getEnergy() == 0 &&
                (building.getFootprint() == 2 || building.getMoney2() > 0)) &&
                !((discount2 != 0 || add2 != 0) && ServiceLocator.getGameController().getEnergy() == 1 &&
                        building.getFootprint() == 4) &&
                !((discount3 != 0 || add3 != 0) && ServiceLocator.getGameController().getEnergy() == 2 &&
                        building.hasBlueprint())) {
            infoLayout.addView(createInfoRow(priceMoneyLabel, priceMoneyStr, "cash.png"));
        }
        else {
            infoLayout.addView(createStyledInfoRow(priceMoneyLabel, priceMoneyStr, "cash.png", true));
        }

        // At maximum level no time row is added at all.
        int upgradeDuration = 0;
        if (building.getUpgradeLevel() < building.getMaxLevel()) {
            String upgradeTimeLabel = IslandGameController.getLocalizedString("upgradeTimeComplexTextValue");
            String upgradeTimeCaption = IslandGameController.getLocalizedString("upgradeTimeComplexTextCaption");
            upgradeDuration = building.getUpgradeDuration();
            int electricityAdd = 0;
            float electricityMult = 0.0f;
            int adminAdd = 0;
            float adminMult = 0.0f;
            int newUpDuration = 0;
            // The energy-building buff only applies to buildings with positive energy use, and the
            // admin buff only to the building named "admin"; other buildings keep 0 for both.
            if (building.getEnergyUse() > 0) {
                electricityAdd = ServiceLocator.getServerStore().getBuffValue("global_decrease_upgrade_time_energy_building_buff", "add");
                electricityMult = ServiceLocator.getServerStore().getBuffValue("global_decrease_upgrade_time_energy_building_buff", "mult") / 100.0f;
            }
            if (building.getName().equals("admin")) {
                adminAdd = ServiceLocator.getServerStore().getBuffValue("decrease_admin_upgrade_time_buff", "add");
                adminMult = ServiceLocator.getServerStore().getBuffValue("decrease_admin_upgrade_time_buff", "mult") / 100.0f;
            }

            float mult = ServiceLocator.getServerStore().getBuffValue("global_decrease_upgrade_time_building_buff", "mult") / 100.0f;
            // Multipliers are summed and applied first, then flat reductions are subtracted: 3600
            // seconds with 0.1 energy, 0 admin and 0.2 global multipliers gives 2520, and an add
            // total of 60 leaves 2460.
            newUpDuration = (int) (upgradeDuration * (1 - electricityMult - adminMult - mult));
            newUpDuration = newUpDuration - (electricityAdd + adminAdd);
            upgradeTimeLabel = String.format(upgradeTimeLabel, IslandUtils.formatDuration(newUpDuration));
            // A non-positive result hides the row, even though the label was already formatted;
            // when any buff is non-zero the row is drawn green and bold.
            if (newUpDuration > 0) {
                if (electricityAdd != 0 || electricityMult != 0 || mult != 0 || adminAdd != 0 || adminMult != 0) {
                    infoLayout.addView(createStyledInfoRow(upgradeTimeCaption, upgradeTimeLabel, "constract_time.png", true));
                }
                else {
                    infoLayout.addView(createStyledInfoRow(upgradeTimeCaption, upgradeTimeLabel, "constract_time.png", false));
                }
            }
        }
        // Without a resource strip the title gets a leading newline to keep space above it.
        TextView afterUpgradeLabel = new TextView(activity);
        afterUpgradeLabel.setTextColor(Color.parseColor("#733600"));
        afterUpgradeLabel.setTypeface(null, Typeface.BOLD);
        if (building.hasUpgradeResources()) {
            afterUpgradeLabel.setText(IslandGameController.getLocalizedString("afterImproveTextTitle"));
        }
        else {
            afterUpgradeLabel.setText("\n" + IslandGameController.getLocalizedString("afterImproveTextTitle"));
        }
        infoLayout.addView(afterUpgradeLabel);

        // Collects every enchant type for all enchants on the building; the list is later searched
        // for "enchantProfit" and "enchantStaffReduction".
        ArrayList<String> enchantIds = building.getEnchantNames();
        ArrayList<Object> res = new ArrayList<Object>();
        for (String id : enchantIds) {
            res.addAll(ServiceLocator.getStateStore().getEnchantTypes(id));
        }
        // Profit is derived from the maximum cash at the current level; a building with no profit
        // gets no profit row.
        int curProfit = building.calcProfit(building.getMaxCash(building.getUpgradeLevel()));
        if (curProfit > 0) {
            // The gain is the difference between next and current level, so 500 now and 650 next
            // shows "500 +150"; no gain means no row.
            int upgrProfit = building.calcProfit(building.getMaxCash(building.getUpgradeLevel() + 1)) - curProfit;
            if (upgrProfit > 0) {
                String profitIconName;
                if (isPayWithPiastres) {
                    profitIconName = "cash_piaster.png";
                }
                else {
                    profitIconName = "cash.png";
                }
                // Piastre-paid buildings never get the buffed styling, even when profit buffs or
                // the profit enchant are present.
                boolean isProfitUp = false;
                int profitAdd = ServiceLocator.getServerStore().getBuffValue("global_profit", "add");
                float profitMult = ServiceLocator.getServerStore().getBuffValue("global_profit", "mult") / 100.0f;
                int profitSumm = ServiceLocator.getServerStore().getIntValue("global_profit_summ");
                boolean profitByUpgrades = res.contains("enchantProfit");
                if ((profitAdd != 0 || profitMult != 0 || profitSumm != 0 || profitByUpgrades) && !building.isPaidWithPiastres()) {
                    isProfitUp = true;
                }
                String profitTextCaption = IslandGameController.getLocalizedString("maxCashComplexTextMoney1Caption");
                String curText = CommonUtils.formatNumberWithSpaces((long) curProfit);
                String upgrProfitText = CommonUtils.formatNumberWithSpaces((long) upgrProfit);
                // With buffs the whole value is green and bold; otherwise only the "+gain" part is
                // green through inline HTML, which createStyledInfoRow parses.
                if (isProfitUp) {
                    infoLayout.addView(createStyledInfoRow(profitTextCaption, curText + " +" + upgrProfitText,
                            profitIconName, isProfitUp));
                }
                else {
                    String UpEffect = "<b><font color = #0E760E> +" + upgrProfitText + "</font></b>";
                    infoLayout.addView(createInfoRow(profitTextCaption, curText + UpEffect, profitIconName));
                }
            }
        }

        // The same experience buff pair is used for the pay-experience row and the
        // upgrade-experience row below.
        int excompAdd = ServiceLocator.getServerStore().getBuffValue("global_increase_exp_for_build_and_upgrade_buff", "add");
        float expcompMult = ServiceLocator.getServerStore().getBuffValue("global_increase_exp_for_build_and_upgrade_buff", "mult") / 100.0f;
        int curPayExp = building.getPayExp();
        int upgrExp = building.getExpForLevel(building.getUpgradeLevel() + 1);
        // Buffs are applied to the next level's total before the current value is subtracted: 100
        // with a 0.5 multiplier and add 10 gives 160, and with 40 current the increase is 120.
        if (excompAdd > 0 || expcompMult > 0) {
            upgrExp = (int)(upgrExp * (1 + expcompMult)) + excompAdd;
        }
        upgrExp = upgrExp - curPayExp;
        // The row is skipped for energy-consuming buildings, for hidden pay experience, and when
        // either value is not positive.
        if (curPayExp > 0 && upgrExp > 0 && building.getEnergyUse() <= 0 && !building.isPayExpHidden()) {
            String expText = IslandGameController.getLocalizedString("payExpComplexTextValue");
            String expTextCaption = IslandGameController.getLocalizedString("payExpComplexTextCaption");
            String curExpStr = String.format(expText, curPayExp);
            String upgrExpStr = String.format(expText, upgrExp);
            if (excompAdd > 0 || expcompMult > 0) {
                curExpStr = "<b><font color = #0E760E>" + curExpStr + " +" + upgrExpStr + "</font></b>";
            }
            else {
                curExpStr += "<b><font color = #0E760E> +" + upgrExpStr + "</font></b>";
            }
            infoLayout.addView(createInfoRow(expTextCaption, curExpStr, "pay_exp.png"));
        }

        // The building named "christmas_building_13" never shows this row; for others, 200 bonus
        // with a 0.5 multiplier and add 10 shows 310.
        if (building.getExpBonus() > 0 && !building.getName().equals("christmas_building_13")) {
            int upgradeExperience = (int)(building.getExpBonus() * (1 + expcompMult)) + excompAdd;
            String experienceText = IslandGameController.getLocalizedString("experienceComplexTextValue");
            experienceText = String.format(experienceText, upgradeExperience);
            String expCaption = IslandGameController.getLocalizedString("upgradeExpComplexTextCaption");
            if (excompAdd > 0 || expcompMult > 0) {
                experienceText = "<b><font color = #0E760E>" + experienceText + "</font></b>";
            }
            infoLayout.addView(createInfoRow(expCaption, experienceText, "exp.png"));
        }

        // Both the current use and the with-bonus value for the upgrade come from the building;
        // the buff values read below only pick the styling.
        int energyUseValue = building.getElectricityUse();
        int energyUseValWithBonuses = building.getUpgradeEnergyWithBonus();
        if (energyUseValue > 0) {
            String energyText = IslandGameController.getLocalizedString("energyUseComplexTextValue");
            String curEnergy = IslandGameController.getLocalizedString("energyUseComplexTextCaption");
            String curVal = String.format(energyText, energyUseValue);
            float enchant = ServiceLocator.getStateStore().getEnchantValue("enchantEnergyIncrease", this) / 100.0f;
            float globalEnergyAdd = ServiceLocator.getServerStore().getBuffValue("global_electricity", "add") / 100.0f;
            float globalEnergyMult = ServiceLocator.getServerStore().getBuffValue("global_electricity", "mult") / 100.0f;
            float totemEnegyAdd = ServiceLocator.getMapController().getTotemManager().getBonusValue(building, "totem_electricity", "add");
            float totemEnegyMult = ServiceLocator.getMapController().getTotemManager().getBonusValue(building, "totem_electricity", "mult");
            // Any non-zero enchant, global or totem electricity bonus colors the whole value;
            // otherwise only the "+" part is green.
            if (enchant != 0 || globalEnergyAdd != 0 || globalEnergyMult != 0 || totemEnegyAdd != 0 || totemEnegyMult != 0) {
                infoLayout.addView(createStyledInfoRow(curEnergy, String.valueOf(energyUseValue) + " + " + String.format(energyText, energyUseValWithBonuses), "energy_use.png", true));
            }
            else {
                infoLayout.addView(createInfoRow(curEnergy, String.valueOf(energyUseValue) + "<b><font color = #0E760E> +" +
                        String.format(energyText, energyUseValWithBonuses) + "</font></b>", "energy_use.png"));
            }
        }

        // Requires both the "admin" name and the AdminStaffBadge type, since the cast below reads
        // the staff value for the next tier.
        if (building.getName().equals("admin") && (building instanceof AdminStaffBadge)) {
            int curAdminTier = (Integer)b.getUpgradeLevel();
            int staff = ((AdminStaffBadge)building).getStaffValue(curAdminTier + 1);
            String adminStaffText = IslandGameController.getLocalizedString("staffUseComplexTextValue");
            String adminStaff = IslandGameController.getLocalizedString("staffUseComplexTextCaption");
            String.format(adminStaffText, ServiceLocator.getCounter().getCount());
            String curStaffStr = ServiceLocator.getCounter().getCount() + "";
            String upgrStaffStr = String.format(adminStaffText, staff);
            float subtract1 = ServiceLocator.getServerStore().getBuffValue("global_staff", "add") / 100.0f;
            float subtract2 = ServiceLocator.getServerStore().getBuffValue("global_staff", "mult") / 100.0f;
            boolean naturalDisaster = (subtract1 != 0) || (subtract2 != 0);
            // The current staff figure is the counter's value, not a per-building number; staff
            // buffs or the staff-reduction enchant color the whole row.
            if (naturalDisaster || res.contains("enchantStaffReduction")) {
                infoLayout.addView(createStyledInfoRow(adminStaff, ServiceLocator.getCounter().getCount() + " +" + upgrStaffStr, "staff.png", true));
            }
            else {
                infoLayout.addView(createInfoRow(adminStaff, curStaffStr + "<b><font color = #0E760E> +" + upgrStaffStr + "</font></b>", "staff.png"));
            }
        }

        // Shows the current pay time and how much the upgrade shortens it: 600 seconds now and 480
        // next shows 600 with "-120".
        if (building.isPaidWithPiastres()) {
            int timeStr = building.getPayTime(building.getUpgradeLevel());
            int piastersPerSecond = timeStr - building.getPayTime(building.getUpgradeLevel() + 1);
            String perSecCaption = IslandGameController.getLocalizedString("cashEstimatedComplexTextCaption");
            String perSecText = IslandUtils.formatDuration(timeStr) + "<b><font color = #0E760E> -" + IslandUtils.formatDuration(piastersPerSecond) + "</font></b>";
            infoLayout.addView(createInfoRow(perSecCaption, perSecText, "cash_estimated.png"));
        }

        resourcesLayout = (LinearLayout) dialog.findViewById(R.id.resourcesLayout);
        scrollView = (HorizontalScrollView) dialog.findViewById(R.id.horizontalScrollView1);
        arrowLeft = (ImageView) dialog.findViewById(R.id.arrowLeft);
        arrowRight = (ImageView) dialog.findViewById(R.id.arrowRight);

        // Fills the resource strip before the arrow handlers exist, so the strip already has cells
        // when the first scroll or touch arrives.
        updateResources();

        arrowLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scrollLeft(scrollView);
            }
        });

        arrowRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scrollRight(scrollView);
            }
        });

        // A zero-saturation matrix greys an arrow out; the left arrow starts grey because the
        // strip starts at scroll position 0.
        final ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        final ColorMatrixColorFilter cmf = new ColorMatrixColorFilter(colorMatrix);

        arrowLeft.setColorFilter(cmf);
        // Returns false so the scroll view still handles the touch; arrow colors are updated from
        // the position at touch time and assume every cell has the first cell's width.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (resourcesLayout.getChildCount() > 0) {
                    // At the left end the left arrow is grey; when the visible right edge reaches
                    // the total strip width the right arrow is grey; in between both are colored.
                    if (scrollView.getScrollX() == 0) {
                        arrowLeft.setColorFilter(cmf);
                        arrowRight.setColorFilter(null);
                    } else if (scrollView.getScrollX() + scrollView.getWidth() >= resourcesLayout.getChildAt(0).getWidth() * resourcesLayout.getChildCount()) {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(cmf);
                    } else {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(null);
                    }
                }
                return false;
            }
        });
        TextView tv = (TextView) dialog.findViewById(R.id.textView6);
        tv.setText(IslandGameController.getLocalizedString("actionUpgradeHint"));

        Button putButton = (Button) dialog.findViewById(R.id.build_but);

        // The callback runs after onBuild whether or not an upgrade actually started, for example
        // when resources were short.
        putButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            onBuild();
            if (callback != null) {
                callback.onAction();
            }
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_but);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dialog.dismiss();
            }
        });

        // During an unfinished tutorial the second button layout is hidden, leaving only the path
        // the tutorial expects.
        RelativeLayout button2Layout = (RelativeLayout) dialog.findViewById(R.id.button2_layout);

        if (!TutorialManager.getInstance().isOver()) {
            button2Layout.setVisibility(View.GONE);
        }
        // Runs after layout so the heights and screen positions read here are real values.
        dialog.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface dialog2) {
                RelativeLayout info_text_image_layout = (RelativeLayout) dialog.findViewById(R.id.info_text_image_layout);
                ImageView imageView2 = (ImageView)dialog.findViewById(R.id.imageView2);
                // Stretches imageView2 to the measured height of the info area.
                imageView2.getLayoutParams().height = info_text_image_layout.getHeight();
                if (!TutorialManager.getInstance().isOver()) {
                    int stepId = TutorialManager.getInstance().getCurrentStepId();
                    // In tutorial step 7 with status other than 5, and in every branch below
                    // except the arrow one, the paired d.b().a(true) call is made and the guard
                    // cleared while the dialog stays open.
                    if (stepId == 7 && building.getStatus() != 5) {
                        d.b().a(true);
                        isShowing = false;
                    } else if (stepId == 4) {
                        if (building.getName().equals("hotdog") || building.getName().equals("pier")) {
                            org.cocos2d.m.d.b();
                            if (building.getState() == 4) {
                                d.b().a(true);
                                isShowing = false;
                            } else {
                                dialog.setCancelable(false);
                                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                                params.dimAmount = 0.0f;
                                dialog.getWindow().setAttributes(params);
                                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                RelativeLayout buttonLayout = (RelativeLayout) dialog.findViewById(R.id.buttonLayout);
                                RelativeLayout root = (RelativeLayout)dialog.findViewById(R.id.root);
                                org.cocos2d.m.d.b();
                                int[] coords = new int[2];
                                buttonLayout.getLocationOnScreen(coords);
                                // The arrow is placed from the button layout's screen position,
                                // shifted left by 90 dp with no vertical offset.
                                org.cocos2d.m.d sp = org.cocos2d.m.d.a(coords[0], coords[1]);
                                float x = -90 * density;
                                float y = 0 * density;
                                showTutorialArrow(sp, root, y, x);

                                String annotationKey = String.format("tutor_step_%s_annotation_3", stepId);
                                TutorialManager.getInstance().showDialogAnnotation(
                                        IslandGameController.getLocalizedString(annotationKey), dialog, Gravity.TOP
                                        | Gravity.RIGHT, 0, 0, 0, 0, 330, 160, R.id.root,
                                        0f, 0f, false);
                                EventLogger.getInstance().logTutorialStep(21);
                            }
                        } else {
                            d.b().a(true);
                            isShowing = false;
                        }
                    } else {
                        d.b().a(true);
                        isShowing = false;
                    }
                }
            }
        });

        // Keeps the resource counts current while the dialog is open, for example after a purchase
        // raises a count.
        updateListener = new EventListener("NotifyUpdateWindows") {
            @Override
            public void onEvent(Object initiator, Object eventData) {
                updateResources();
            }
        };
        EventBus.getInstance().addListener(updateListener);
        dialog.show();
    }

    /**
     * A second call while a dialog is showing, or before its dismissal cleanup runs, is ignored;
     * construction is posted so it runs on the handler's thread.
     */
    public static void show(final Building b, final BuildingWindow.ActionCallback callback) {
        if (!isShowing) {
            isShowing = true;
            d.b().a(false);
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new BuildingInfoDialog(b, callback);
                }
            });
        }
    }

    /**
     * Plain row: the value text is not recolored, though HTML inside it still renders.
     */
    private View createInfoRow(String caption, String name, String imageName) {
        return createStyledInfoRow(caption, name, imageName, false);
    }

    /**
     * Inflates one info cell; callers may embed HTML in the value, and isUpgEffect turns the
     * entire value green and bold.
     */
    private View createStyledInfoRow(String caption, String name, String imageName, boolean isUpgEffect) {
        LayoutInflater layoutInflater  = (LayoutInflater)c.h().b().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout infoCell = (RelativeLayout)layoutInflater.inflate(R.layout.building_view_item_cell, null, false);
        TextView itemCaption = (TextView)infoCell.findViewById(R.id.item_caption);
        ImageView imageView = (ImageView)infoCell.findViewById(R.id.item_image);
        TextView itemValue = (TextView)infoCell.findViewById(R.id.item_value);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // A negative top margin of 5 dp pulls each row up against the previous one.
        layoutParams.setMargins(0, CommonUtils.toInt(-5 * density), 0, 0);
        infoCell.setLayoutParams(layoutParams);

        itemValue.setText(Html.fromHtml(name));
        if (isUpgEffect) {
            itemValue.setTextColor(Color.parseColor("#0E760E"));
            itemValue.setTypeface(null, Typeface.BOLD);
        }
        itemCaption.setText(caption);
        // A missing icon is only logged, so the row is still returned with text and no image.
        try {
            Bitmap item = ServiceLocator.getAssetLoader().loadBitmap("icons/building/" + imageName);
            imageView.setImageBitmap(item);
        } catch (Exception ex) {
            Log.e("Building", "icon item lost");
        }
        return infoCell;
    }

    /**
     * Builds one requirement cell: green "count pcs" when the player has enough, red "have/need"
     * otherwise, such as "3/5".
     */
    private View createResourceCell(final String resourceName, final int count) {
        LayoutInflater layoutInflater  = (LayoutInflater)c.h().b().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout resourceCell = (RelativeLayout)layoutInflater.inflate(R.layout.building_resource_cell, null, false);
        ImageView imageViewEmpty = (ImageView)resourceCell.findViewById(R.id.npcEmpty);
        ImageView resourceImage = (ImageView)resourceCell.findViewById(R.id.resourceIcon);
        TextView countText = (TextView)resourceCell.findViewById(R.id.countText);
        TextView resourceDesc = (TextView)resourceCell.findViewById(R.id.resourceDesc);

        try {
            imageViewEmpty.setBackgroundResource(R.drawable.npc_icon_empty);
        } catch (Exception ex) {
            Log.e("Building", "icon item lost");
        }
        int level = building.getUpgradeLevel();

        Bitmap resourceIcon = ServiceLocator.getAssetLoader().loadBitmap("icons/" + resources.getLargeIconPath(resourceName));
        resourceImage.setImageBitmap(resourceIcon);
        resourceDesc.setText(IslandGameController.getLocalizedString(resources.getResourceKey(resourceName)));
        String upgradeString;
        final int resCount = (int) resources.getResourceCount(resourceName);
        // The count is truncated to int before comparing, so a fractional stock rounds down.
        if (resCount >= count) {
            upgradeString = String.valueOf(count) + " " + IslandGameController.getLocalizedStringById(R.string.soc_pcsText);
            countText.setTextColor(Color.argb(255,0,153,0));
        }
        else {
            upgradeString = String.valueOf((int)resCount) + "/" + String.valueOf(count);
            countText.setTextColor(Color.argb(255,220,20,60));
        }
        countText.setText(upgradeString);

        // The values are captured when the cell is built, so a short cell stays in purchase mode
        // until updateResources rebuilds it; with 3 of 5 a tap tries to buy 2.
        resourceCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (count > resCount){
                    int resNeed = count - resCount;
                    purchaseResource(resourceName, resNeed);
                }
                else {
                    WindowUtils.showItemInfo(resourceName);
                }
            }
        });

        return resourceCell;
    }

    /**
     * Caps the requested amount at what the player can afford: needing 5 with 3 affordable opens
     * the buy slider with 3.
     */
    private void purchaseResource(String name, int count) {
        GameConfig.getInstance();
        GameConfig.getShopResourcesWithPrice();
        if (!buyBlocked) {
            int price = GameConfig.getItemSecondaryPrice(name);
            ResourceManager mgr = ServiceLocator.getUserProfile().getResourceManager();
            // Zero or negative means nothing can be bought; the block flag is set and no dialog
            // opens.
            int canBuyMax = mgr.getMaxAffordableCount(price);
            if (canBuyMax <= 0) {
                buyBlocked = true;
                return;
            }

            int itemCount = count;
            if (itemCount >= canBuyMax) {
                itemCount = canBuyMax;
            }
            BuySliderDialog.showWithLimits(name, price, itemCount, itemCount);
        }
    }

    /**
     * Rebuilds the strip from the resource list for the current upgrade level.
     */
    private void updateResources() {
        // After an upgrade starts building is null, so update events that arrive later do nothing.
        if (building != null) {
            RelativeLayout scrollArrowLayout = (RelativeLayout) dialog.findViewById(R.id.scrollArrowLayout);
            if (!building.hasUpgradeResources()) {
                resourcesLayout.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                scrollArrowLayout.setVisibility(View.GONE);
            } else {
                resourcesLayout.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
                scrollArrowLayout.setVisibility(View.VISIBLE);
                int level = building.getUpgradeLevel();

                ArrayList<HashMap> curLevelResources = (ArrayList<HashMap>)(building.getUpgradeResources().get(level));
                // Old cells are removed first so repeated update events do not stack duplicate
                // cells.
                resourcesLayout.removeAllViews();

                for (HashMap res : curLevelResources) {
                    String resName = (String)res.get("type");
                    int resCount = CommonUtils.toInt(res.get("count"));
                    View resV = createResourceCell(resName, resCount);
                    resourcesLayout.addView(resV);
                }
            }
        }
    }

    /**
     * Snaps the strip left to a cell boundary: with 100-pixel cells, 250 goes to 200, 200 goes to
     * 100, and 0 stays put.
     */
    private void scrollLeft(HorizontalScrollView sw) {
        int curPos = sw.getScrollX();
        if (resourcesLayout.getChildCount() > 0) {
            final ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            final ColorMatrixColorFilter cmf = new ColorMatrixColorFilter(colorMatrix);
            int itemWidth = resourcesLayout.getChildAt(0).getWidth();
            // Cell width comes from the first child, so all cells are taken to be the same width.
            int mod = curPos % itemWidth;
            if (mod != 0) {
                int value = curPos - mod;
                sw.scrollTo(value, sw.getScrollY());
            } else if (mod == 0 && curPos != 0) {
                sw.scrollTo(curPos - itemWidth, sw.getScrollY());
            }
            // Arrow state is recomputed after scrolling with the same rules as the touch listener.
            if (sw.getScrollX() == 0) {
                arrowLeft.setColorFilter(cmf);
                arrowRight.setColorFilter(null);
            } else if (sw.getScrollX() + sw.getWidth() >= itemWidth * resourcesLayout.getChildCount()) {
                arrowRight.setColorFilter(cmf);
                arrowLeft.setColorFilter(null);
            } else {
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Snaps the strip right to the next cell boundary: with 100-pixel cells, 250 goes to 300 and
     * 200 also goes to 300.
     */
    private void scrollRight(HorizontalScrollView sw) {
        int curPos = sw.getScrollX();
        if (resourcesLayout.getChildCount() > 0) {
            final ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            final ColorMatrixColorFilter cmf = new ColorMatrixColorFilter(colorMatrix);
            int itemWidth = resourcesLayout.getChildAt(0).getWidth();
            // Turning the remainder into the distance to the next boundary means an aligned
            // position moves one full cell.
            int mod = curPos % itemWidth;
            mod = itemWidth - mod;
            if (mod != 0) {
                int value = curPos + mod;
                sw.scrollTo(value, sw.getScrollY());
            } else if (mod == 0 && curPos != 0) {
                sw.scrollTo(curPos + itemWidth, sw.getScrollY());
            }
            if (sw.getScrollX() == 0) {
                arrowLeft.setColorFilter(cmf);
                arrowRight.setColorFilter(null);
            } else if (sw.getScrollX() + sw.getWidth() >= itemWidth * resourcesLayout.getChildCount()) {
                arrowRight.setColorFilter(cmf);
                arrowLeft.setColorFilter(null);
            } else {
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Returns the resource list for one level, or null when the building has no upgrade resource
     * table.
     */
    private ArrayList<Object> getLevelResources(int level) {
        ArrayList<Object> levels = building.getUpgradeResources();
        if (levels != null) {
            ArrayList<Object> levelData = (ArrayList<Object>)levels.get(level);
            return levelData;
        }

        return null;
    }

    /**
     * Checks every required resource and the upgrade cost; only when both pass does the upgrade
     * start and the dialog close.
     */
    private void tryBuild() {
        ArrayList<Object> levelData = getLevelResources(building.getUpgradeLevel());
        if (levelData != null) {
            boolean isResourcesOK = true;
            // Entries typed "money1" and "money2" are read from the profile's balances; any other
            // type is read from the resource manager.
            for (HashMap<String, Object> data : (ArrayList<HashMap>) (ArrayList) levelData) {
                String type = (String) data.get("type");
                long resCount = 0;
                if (type.equals("money1")) {
                    resCount = ServiceLocator.getUserProfile().getMoney1();
                }
                else if (type.equals("money2")) {
                    resCount = ServiceLocator.getUserProfile().getMoney2();
                }
                else {
                    resCount = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(type);
                }
                if (CommonUtils.toInt(data.get("count")) > resCount) {
                    isResourcesOK = false;
                }
            }

            // The cost check is separate from the list, so a level can pass every listed resource
            // and still fail on money1.
            int cost = building.getUpgradeCost();
            boolean ok = (ServiceLocator.getUserProfile().getMoney1() >= cost);
            // A resource shortage is reported before a money shortage when both apply.
            if (isResourcesOK && ok) {
                SoundManager.playEffect(R.raw.mouse_click);
                ServiceLocator.getMapController().getUpgradeManager().startUpgrade(building);
                // Cleared before dismissing so later clicks and update events do nothing on this
                // dialog.
                building = null;
                dialog.dismiss();
            }
            else if (!isResourcesOK) {
                WindowUtils.showNotEnoughResourcesDialog();
            }
            else if (!ok) {
                WindowUtils.showNotEnoughMoneyDialog(1);
            }
            else {
                WindowUtils.showNotEnoughResourcesDialog();
            }
        }
    }

    /**
     * Buildings without upgrade resources start the upgrade at once with no money check here;
     * others go through tryBuild.
     */
    private void onBuild() {
        if (building != null) {
            if (building.hasUpgradeResources()) {
                SoundManager.playEffect(R.raw.mouse_click);
                tryBuild();
            }
            else {
                SoundManager.playEffect(R.raw.mouse_click);
                ServiceLocator.getMapController().getUpgradeManager().startUpgrade(building);
                building = null;
                dialog.dismiss();
            }
        }
    }

    /**
     * Adds a full-width overlay to the dialog root and puts an empty container at the given point
     * plus offsets, then hands it to TutorialArrow.
     */
    private void showTutorialArrow(org.cocos2d.m.d point, RelativeLayout root, float y, float x) {
        RelativeLayout relativeLayout = new RelativeLayout(c.a);
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(rootParams);

        RelativeLayout tutorArrow = new RelativeLayout(c.a);

        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Coordinates come from the point's a and b fields plus the offsets; they are used as
        // margins inside the root layout.
        arrowParams.leftMargin = (int)(point.a + x);
        arrowParams.topMargin = (int)(point.b + y);
        tutorArrow.setLayoutParams(arrowParams);
        relativeLayout.addView(tutorArrow, arrowParams);
        root.addView(relativeLayout, relativeLayout.getLayoutParams());

        new TutorialArrow(dialog, 270, tutorArrow, new float[]{1f, 1f, 1.1f, 0.9f});
    }
}
