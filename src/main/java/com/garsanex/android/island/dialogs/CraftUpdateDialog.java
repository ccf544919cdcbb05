/*
 * Builds and runs a modal dialog that shows what a craft building needs for its next level and
 * carries out the upgrade. The static show method sets a static open flag, so only one dialog
 * exists at a time, and then posts the construction as a Runnable. The constructor reads the
 * building type's config and fills the info column with price, time and unlocked items. It builds
 * one cell per non-money requirement through refreshResources and registers two event-bus
 * listeners. tryUpgrade checks every requirement, upgrades, charges and dismisses, and any
 * dismissal ends in onDismissed, which clears the flag and removes both listeners.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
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
import com.garsanex.android.island.building.CraftBuilding;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class CraftUpdateDialog {
    private Dialog dialog;
    private CraftBuilding craftItem;
    private LinearLayout resourcesLayout;
    private HorizontalScrollView scrollView;
    private ImageView arrowLeft;
    private ImageView arrowRight;
    private LinearLayout infoLayout;
    private int level;
    /**
     * Cost entries for the current level, each a map with a "type" key (money1, money2 or a
     * resource id) and a "count" key, taken from upgradeResources at index level.
     */
    private ArrayList<HashMap<String, Object>> upgradeCosts;
    /**
     * Per-level list from the building config; index n holds the cost list that applies while the
     * building is at level n.
     */
    private ArrayList<Object> upgradeResources;
    /**
     * Comma-separated per-level durations, read with CommonUtils.toInt and shown through
     * IslandUtils.formatTime.
     */
    private String upgradeTime;
    /**
     * Player's resource manager captured when the dialog is built; resource cells read icons, name
     * keys and held counts from it.
     */
    private ResourceManager craftInfo = ServiceLocator.getPlayer().getResourceManager();
    private EventListener updateListener;
    private EventListener placeBuildingListener;
    private CraftBuilding.CraftCallback callback = null;
    /**
     * Static guard shared by all instances: set in show before the dialog is built and cleared
     * only in onDismissed, so a show call while a dialog is open does nothing.
     */
    private static boolean dialogOpen = false;
    /**
     * Display density used to turn dp values such as the 55 dp padding, the -5 dp margin and the
     * 120 dp minimum height into pixels.
     */
    float density = c.h().b().getResources().getDisplayMetrics().density;
    /**
     * Set by buyResource when not even one unit is affordable; once true, later buyResource calls
     * return at once for the life of this dialog.
     */
    boolean upgradeBlocked = false;

    /**
     * Builds, fills and shows the dialog in one pass; show creates it after dialogOpen has been
     * set.
     */
    public CraftUpdateDialog(CraftBuilding item, CraftBuilding.CraftCallback cb) {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.craft_update_view);
        craftItem = item;
        callback = cb;

        // Every route to dismissal (close, cancel, an ActionPlaceBuilding event or a successful
        // upgrade) ends in onDismissed, which runs inside a posted Runnable rather than directly.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                c.h().f().a(new Runnable() {
                    public void run() {
                         onDismissed();
                    }
                });
            }
        });

        Button closeButton = (Button) dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        // Config for this building type; the "upgrade_resources" and "upgrade_time" keys below are
        // read from it.
        HashMap<String, Object> infoHash = ServiceLocator.getBuildingConfig().getInfo(item.getTypeId());


        infoLayout = (LinearLayout) dialog.findViewById(R.id.infoLayout);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.image);

        RelativeLayout layButtons = (RelativeLayout) dialog.findViewById(R.id.buttonLayout);
        layButtons.setVisibility(View.VISIBLE);

        level = craftItem.getLevel();
        upgradeResources = (ArrayList<Object>) infoHash.get("upgrade_resources");
        upgradeTime = (String) infoHash.get("upgrade_time");
        // Requires the config list to hold an entry at the current level; get throws
        // IndexOutOfBoundsException otherwise.
        upgradeCosts = (ArrayList<HashMap<String, Object>>) upgradeResources.get(level);

        // Placing a building closes this dialog; the listener is removed again in onDismissed.
        placeBuildingListener = new EventListener("ActionPlaceBuilding") {
            @Override
            public void onEvent(Object sender, Object param) {
                dialog.dismiss();
            }
        };
        EventBus.getInstance().addListener(placeBuildingListener);

        RelativeLayout clayAll = (RelativeLayout) dialog.findViewById(R.id.all_layout);
        // Bottom padding of 55 dp, truncated to int, for example 110 px at density 2.0.
        clayAll.setPadding(clayAll.getPaddingLeft(), clayAll.getPaddingTop(), clayAll.getPaddingRight(), (int) (55.0*density));

        RelativeLayout laySize = (RelativeLayout) dialog.findViewById(R.id.sizeLayout);
        laySize.setVisibility(RelativeLayout.INVISIBLE);

        TextView tvTitle = (TextView)dialog.findViewById(R.id.title);
        tvTitle.setText(IslandGameController.getLocalizedString("craft_main_window_title"));

        if (craftItem.getImage() != null) {
            try {
                Bitmap image = CommonUtils.loadBitmap(ResourceHelper.getBuildingImagePath(craftItem.getTypeId()));
                imageView.setImageBitmap(image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Activity activity = c.h().b();
        // The caption shows getLevel() + 2, so a building at getLevel() 0 shows 2; the
        // unlocked-items lookup below uses the same level + 2.
        String levelCaptionInfo = String.format(IslandGameController.getLocalizedString("canUpgradeTextShort"), craftItem.getLevel() + 2);

        TextView text = new TextView(activity);
        text.setTextColor(Color.parseColor("#733600"));
        text.setTypeface(null, Typeface.BOLD);
        text.setText(levelCaptionInfo);
        infoLayout.addView(text);

        // If an entry repeats, only the last money1 and money2 counts are kept; a missing entry
        // leaves 0, and no price row is added when both stay 0.
        int cntMoney1 = 0;
        int cntMoney2 = 0;

        for (HashMap<String, Object> itemInfo : upgradeCosts) {
            String type = (String) itemInfo.get("type");
            if (type.equals("money1"))
                cntMoney1 = CommonUtils.toInt(itemInfo.get("count"));
            if (type.equals("money2"))
                cntMoney2 = CommonUtils.toInt(itemInfo.get("count"));
        }

        // economyBonus is used as a percentage: a bonus of 20 gives a ratio of 0.8, so a cost of
        // 1,000 becomes Math.round(800.0f) = 800.
        float price_ratio = 1 - (float)ServiceLocator.getBonusManager().getBonus("economyBonus",null)/100;

        // The displayed amount is discounted; tryUpgrade applies the same ratio when it checks
        // and charges the money.
        cntMoney1 = Math.round(price_ratio * (float)cntMoney1);
        cntMoney2 = Math.round(price_ratio * (float)cntMoney2);

        String caption = IslandGameController.getLocalizedString("priceMoney1ComplexTextCaption");

        // Only one price row is shown; money2 appears only when the discounted money1 cost is not
        // positive.
        if (cntMoney1 > 0) {
            infoLayout.addView(createInfoItem(caption, String.format(IslandGameController.getLocalizedString("priceMoney1ComplexTextValue"), CommonUtils.formatNumber(cntMoney1)), "cash.png"));
        } else if (cntMoney2 > 0) {
            infoLayout.addView(createInfoItem(caption, String.format(IslandGameController.getLocalizedString("priceMoney2ComplexTextValue"), CommonUtils.formatNumber(cntMoney2)), "cash_piaster.png"));
        }



        // The time row is added only when the string has more than level + 1 parts and the part at
        // index level is positive; at level 1, "0,60,120" has 3 parts, 3 > 2, and 60 is formatted.
        if (upgradeTime != null) {
            String[] upgrade_times = upgradeTime.split(",");

            if (upgrade_times.length > level + 1) {
                String upgr_time = upgrade_times[level];

                if (CommonUtils.toInt(upgr_time) > 0) {
                    String wait_info = String.format(IslandGameController.getString(R.string.upgradeTimeComplexTextValue),
                            IslandUtils.formatTime(CommonUtils.toInt(upgr_time)));
                    infoLayout.addView(createInfoItem(IslandGameController.getString(R.string.upgradeTimeComplexTextCaption),wait_info,"constract_time.png"));
                }
            }
        }

        // Item ids for level + 2 are localized, passed through formatName and joined with trailing
        // spaces into one string for the HTML message.
        ArrayList<String> buildingBuilding = ServiceLocator.getPlayer().getResourceManager().getItemsForLevel(level+2);
        if (buildingBuilding != null && buildingBuilding.size() > 0) {
            text = new TextView(activity);
            text.setTextColor(Color.parseColor("#733600"));

            String buildings = "";

            for (String item_id: buildingBuilding) {
                buildings += ServiceLocator.getPlayer().getResourceManager().formatName(IslandGameController.getLocalizedString(item_id)) + " ";
            }

            // The leading <br> puts a blank line between this text and the rows above it.
            text.setText(Html.fromHtml("<br>" + String.format(IslandGameController.getString(R.string.craft_building_upgrade_short),buildings)));
            infoLayout.addView(text);
        }

        resourcesLayout = (LinearLayout) dialog.findViewById(R.id.resourcesLayout);

        scrollView = (HorizontalScrollView) dialog.findViewById(R.id.horizontalScrollView1);
        arrowLeft = (ImageView) dialog.findViewById(R.id.arrowLeft);
        arrowRight = (ImageView) dialog.findViewById(R.id.arrowRight);

        // refreshResources needs resourcesLayout and scrollView assigned first; it runs again on
        // each NotifyUpdateWindows event.
        refreshResources();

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

        // A zero-saturation filter greys an arrow out; the left arrow starts grey to match a strip
        // at scroll position 0.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        arrowLeft.setColorFilter(colorFilter);

        // After each touch the arrows are re-greyed from the scroll position. The right end is
        // estimated as the first cell's width times the child count, so cells are taken to be
        // equal width. Returning false leaves the touch to the scroll view.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (resourcesLayout.getChildCount()>0)
                    if (scrollView.getScrollX() == 0) {
                        arrowLeft.setColorFilter(colorFilter);
                        arrowRight.setColorFilter(null);
                    } else if (scrollView.getScrollX() + scrollView.getWidth() >= resourcesLayout.getChildAt(0).getWidth()*resourcesLayout.getChildCount()) {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(colorFilter);
                    } else {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(null);
                    }
                return false;
            }
        });

        TextView tvResourcesCaption = (TextView) dialog.findViewById(R.id.textView6);
        tvResourcesCaption.setText(IslandGameController.getLocalizedString("actionUpgradeHint"));

        Button buildButton = (Button) dialog.findViewById(R.id.build_but);
        buildButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBuildClick();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_but);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The info image gets the height its container has when the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.info_text_image_layout);
                ImageView imageInfo = (ImageView) dialog.findViewById(R.id.imageView2);
                imageInfo.getLayoutParams().height = layout.getHeight();
            }
        });

        // Rebuilds the resource cells on each NotifyUpdateWindows event so the have/need counts
        // follow the current stock.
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
     * Repeated calls do nothing until the dialog is dismissed. The dialog is created later from
     * the posted Runnable, so show returns before it exists.
     */
    static public void show(final CraftBuilding item, final CraftBuilding.CraftCallback cb) {
        if (!dialogOpen) {
            dialogOpen = true;
            d.b().a(false);
            c.h().r();
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new CraftUpdateDialog(item,cb);
                }
            });
        }
    }

    /**
     * The first call runs even when dialogOpen is already false; the flag check makes the listener
     * removal and the last call happen once per opened dialog.
     */
    private void onDismissed() {
        d.b().a(true);
        if (dialogOpen) {
            dialogOpen = false;
            EventBus.getInstance().removeListener(updateListener);
            EventBus.getInstance().removeListener(placeBuildingListener);
            c.h().s();
        }
    }


    /**
     * Inflates one requirement cell with icon, localized name and have/need. A shortfall is shown
     * in crimson with the info icon hidden, otherwise green with it shown. A click buys the
     * shortfall, for example need 5 with 2 held asks for 3, or opens item info when enough is
     * held.
     */
    private View createResourceCell(String resource_id,int need) {
        Activity activity = c.h().b();
        LayoutInflater vi = (LayoutInflater)activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout nle = (RelativeLayout)vi.inflate(R.layout.building_resource_cell, null, false);
        ImageView npcEmpty = (ImageView)nle.findViewById(R.id.npcEmpty);
        ImageView resourceIcon = (ImageView)nle.findViewById(R.id.resourceIcon);
        TextView countText = (TextView)nle.findViewById(R.id.countText);
        TextView resourceDesc = (TextView)nle.findViewById(R.id.resourceDesc);

        try
        {
            npcEmpty.setBackgroundResource(R.drawable.npc_icon_empty);
        }
        catch (Exception e)
        {
            Log.e("Building", "icon item lost");
        }

        int craftLevel = craftItem.getLevel();

        resourceIcon.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/"+craftInfo.getIcon(resource_id)));
        resourceDesc.setText(IslandGameController.getLocalizedString(craftInfo.getNameKey(resource_id)));

        ImageView infoImage = (ImageView)nle.findViewById(R.id.infoImage);

        // getCount returns a long; the cast keeps the have/need comparison and the shortfall sum
        // in int.
        int have = (int)craftInfo.getCount(resource_id);
        String text;

        if (have < need) {
            text = have+"/"+need;
            countText.setTextColor(Color.argb(255, 220, 20, 60));
            infoImage.setVisibility(ImageView.INVISIBLE);
        }
        else {
            text = have+"/"+need;
            countText.setTextColor(Color.argb(255, 0, 153, 0));
            infoImage.setVisibility(ImageView.VISIBLE);
        }

        if (GameConfig.getPrice(resource_id) == 0) {
            // resources without a price always show the info icon
            infoImage.setVisibility(ImageView.VISIBLE);
        }

        countText.setText(text);

        nle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (need > have) {
                    buyResource(resource_id,need-have);
                } else {
                    WindowUtils.showItemInfo(resource_id);
                }
            }
        });

        return nle;
    }

    /**
     * Caps the amount at what the player can afford at this price; asking for 3 when
     * getAffordableCount returns 2 opens the purchase dialog with 2 in both count arguments.
     */
    private void buyResource(String item_id, int count) {
        GameConfig config = GameConfig.getInstance();
        int timeForSale = config.getTimeForSale();

        if (upgradeBlocked) return;

        int priceStone = GameConfig.getPrice(item_id);

        int countStone = ServiceLocator.getPlayer().getResourceManager().getAffordableCount(priceStone);

        // When nothing is affordable the flag is set and no dialog at all is shown, neither
        // purchase nor item info.
        if (countStone <= 0) {
            upgradeBlocked = true;
            return;
        }

        if (count >= countStone) {
            count = countStone;
        }

        if (priceStone > 0) {
            ResourceDialogLauncher.showWithLimits(item_id,priceStone,count,count);
        } else {
            //no price - no sale
            WindowUtils.showItemInfo(item_id);
        }
    }

    /**
     * Inflates one caption/value/icon row for the info column. The value is parsed as HTML, and a
     * -5 dp top margin pulls the rows closer together. A failure loading the icon from
     * icons/building/ is logged, and the row is still returned.
     */
    private View createInfoItem(String caption,String value,String ic) {
        RelativeLayout nle=null;
        Activity activity = c.h().b();
        LayoutInflater vi = (LayoutInflater)activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        nle = (RelativeLayout)vi.inflate(R.layout.building_view_item_cell, null,false);

        TextView tv = (TextView)nle.findViewById(R.id.item_caption);
        ImageView im = (ImageView)nle.findViewById(R.id.item_image);
        TextView tv1 = (TextView)nle.findViewById(R.id.item_value);

        TableRow.LayoutParams params = new TableRow.LayoutParams(
                                TableRow.LayoutParams.WRAP_CONTENT,
                                TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, CommonUtils.toInt(-5.0f * density), 0, 0);
        nle.setLayoutParams(params);

        tv1.setText(Html.fromHtml(value));
        tv.setText(caption);

        try {
            im.setImageBitmap(ServiceLocator.getBitmapCache().getBitmap("icons/building/" + ic));
        } catch (Exception e) {
            Log.e("Building", "icon item lost");
        }

        return nle;
    }

    /**
     * Moves back one cell. From a point between cells it snaps to the start of the current cell,
     * otherwise it moves a full cell; with 100 px cells, x 250 goes to 200, x 200 goes to 100 and
     * x 0 stays put. The arrows are then re-greyed as in the touch listener.
     */
    private void scrollLeft(HorizontalScrollView scrollView) {
        int x = scrollView.getScrollX();
        int w = 0;

        if (resourcesLayout.getChildCount()>0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);

            w = resourcesLayout.getChildAt(0).getWidth();
            if (x%w != 0) {
                scrollView.scrollTo(x-x%w,scrollView.getScrollY());
            } else if (x%w == 0 && x != 0) {
                scrollView.scrollTo(x-w,scrollView.getScrollY());
            }

            if (scrollView.getScrollX() == 0) {
                arrowLeft.setColorFilter(colorFilter);
                arrowRight.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= w*resourcesLayout.getChildCount()) {
                arrowRight.setColorFilter(colorFilter);
                arrowLeft.setColorFilter(null);
            } else {
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Moves forward to the next cell boundary; with 100 px cells, x 250 goes to 300 and x 200 also
     * goes to 300. The arrows are then re-greyed from the new position.
     */
    private void scrollRight(HorizontalScrollView scrollView) {
        int x = scrollView.getScrollX();
        int w = 0;

        if (resourcesLayout.getChildCount()>0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);

            w = resourcesLayout.getChildAt(0).getWidth();
            if ((w-x%w) != 0 ) {
                scrollView.scrollTo(x + (w-x%w),scrollView.getScrollY());
            } else if ((w-x%w) == 0 && x != 0) {
                scrollView.scrollTo(x+w,scrollView.getScrollY());
            }

            if (scrollView.getScrollX() == 0) {
                arrowLeft.setColorFilter(colorFilter);
                arrowRight.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= w*resourcesLayout.getChildCount()) {
                arrowRight.setColorFilter(colorFilter);
                arrowLeft.setColorFilter(null);
            } else {
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Refuses while anything is in the building's craft queue, and at getLevel() 4 or more shows a
     * message instead of upgrading; otherwise tryUpgrade does the checks.
     */
    private void onBuildClick() {

        if (craftItem != null) {
            SoundManager.playEffect(R.raw.mouse_click);
            if (craftItem.getCraftQueue() != null && craftItem.getCraftQueue().size()>0) {
                MessageDialog.show(IslandGameController.getString(R.string.warningTitleText),
                        IslandGameController.getString(R.string.craftItemWindowBusy),
                        IslandGameController.getString(R.string.buttonOkText), null);
                return;
            }

            if (craftItem.getLevel() >= 4) {
                String text = IslandGameController.getString(R.string.craft_building_upgrade_2);
                MessageDialog.show(IslandGameController.getString(R.string.craft_main_window_title),
                        text,
                        IslandGameController.getString(R.string.buttonOkText), null);
            } else {
                tryUpgrade();
            }
        }
    }

    /**
     * Every requirement is checked before anything is spent. The money checks use the discounted
     * counts, the same ones shown.
     */
    private void tryUpgrade() {
        // With no cost list nothing happens and the dialog stays open.
        if (upgradeCosts == null) {
            return;
        }

        ResourceManager craftInfo = ServiceLocator.getPlayer().getResourceManager();

        int price1=0;
        int price2=0;

        boolean hasEnough = true;
        boolean hasMoneyForMoney1 = true;
        boolean hasMoneyForMoney2 = true;
        float price_ratio = 1 - (float)ServiceLocator.getBonusManager().getBonus("economyBonus",null)/100;
        // Money entries are discounted by the same ratio as the display; each other entry compares
        // its raw count with the held amount.
        for (HashMap<String,Object> info : upgradeCosts) {
            String resource_id = (String)info.get("type");
            if ( resource_id.equals("money1") ) {
                price1 = Math.round(price_ratio * (float)CommonUtils.toInt(info.get("count")));
                long money = ServiceLocator.getPlayer().getMoney1();
                if ( price1  > money ) {
                    hasMoneyForMoney1 = false;
                }
            } else if ( resource_id.equals("money2") ) {
                price2 = Math.round(price_ratio * (float)CommonUtils.toInt(info.get("count")));
                long money = ServiceLocator.getPlayer().getMoney2();
                if ( price2 > money ) {
                    hasMoneyForMoney2 = false;
                }
            } else {
                long have = craftInfo.getCount(resource_id);
                int need = CommonUtils.toInt(info.get("count"));
                if ( need > have ) {
                    hasEnough = false;
                }
            }
        }

        // Because of && short-circuiting, canUpgrade is evaluated only when every cost check has
        // passed.
        if ( hasEnough && hasMoneyForMoney1 && hasMoneyForMoney2 && ServiceLocator.getMapManager().getBuildingManager().canUpgrade(craftItem)) {
            SoundManager.playEffect(R.raw.mouse_click);

            // The upgrade runs before any charge; the money is then taken at the discounted
            // prices.
            ServiceLocator.getMapManager().getBuildingManager().upgrade(craftItem, false);

            if (price1 > 0) {
                ServiceLocator.getPlayer().addMoney1(-price1);
            }
            if (price2 > 0) {
                ServiceLocator.getPlayer().addMoney2(-price2);
            }

            for (HashMap<String,Object> info : upgradeCosts) {
                String resource_id = (String)info.get("type");
                int count = CommonUtils.toInt(info.get("count"));
                ServiceLocator.getPlayer().getResourceManager().removeResource(resource_id, count);
            }

            if (callback != null) {
                callback.onDone();
            }

            // Announces the close to other listeners under the name CraftUpdateWindow before this
            // dialog dismisses itself.
            EventBus.getInstance().notifyListeners("ActionCloseWindow", null, "CraftUpdateWindow");

            dialog.dismiss();

        } else {

            // Only one message is shown, in order: missing resources, then money1, then money2. If
            // all cost checks passed, the refusal came from canUpgrade and the resources prompt is
            // shown.
            if ( !hasEnough ) {
                MessageDialog.show(IslandGameController.getString(R.string.warningTitleText),
                        IslandGameController.getString(R.string.not_enoughs_special_resource),
                        IslandGameController.getString(R.string.buttonOkText), null, null,null);
            } else if (!hasMoneyForMoney1) {
                WindowUtils.showNotEnoughMoneyDialog(1);
            } else if (!hasMoneyForMoney2) {
                WindowUtils.showNotEnoughMoneyDialog(2);
            } else {
                WindowUtils.showResourcesPrompt(null,false);

            }

        }
    }

    /**
     * Rebuilds the resource strip from the building's own upgrade list for its current level, read
     * again on each call rather than taken from upgradeCosts. The strip and its captions are made
     * visible when at least one requirement is not money, and money entries never get a cell.
     */
    private void refreshResources () {
        if (craftItem != null ) {
            RelativeLayout scrollLayout = (RelativeLayout) dialog.findViewById(R.id.scrollArrowLayout);

            int level = craftItem.getLevel();
            boolean onlyMoney = true;

            ArrayList<HashMap<String,Object>> requires = (ArrayList<HashMap<String,Object>>)craftItem.getUpgradeResources().get(level);

            for (HashMap<String,Object> item : requires) {
                String resource_id = (String)item.get("type");
                // onlyMoney starts true and turns false at the first non-money entry, never back;
                // an empty list keeps it true.
                onlyMoney = (resource_id.equals("money1") || resource_id.equals("money2") ) ? onlyMoney : false;
            }

            RelativeLayout textAndImageLayout = (RelativeLayout) dialog.findViewById(R.id.info_text_image_layout);
            TextView descTitle = (TextView) dialog.findViewById(R.id.requirements);

            if (!onlyMoney) {
                resourcesLayout.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
                scrollLayout.setVisibility(View.VISIBLE);
                descTitle.setVisibility(View.VISIBLE);
                textAndImageLayout.setMinimumHeight((int) (120.0f * density));
            }

            // Old cells are removed first so that repeated refreshes do not stack duplicates.
            resourcesLayout.removeAllViews();

            for (HashMap<String,Object> info : requires) {
                String resource_id = (String)info.get("type");
                int need = CommonUtils.toInt(info.get("count"));


                if (!resource_id.equals("money1") && !resource_id.equals("money2")) {
                    resourcesLayout.addView(createResourceCell(resource_id,need));
                }
            }
        }
    }

}
