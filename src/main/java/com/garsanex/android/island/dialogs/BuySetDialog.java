/*
 * Shows a modal window listing a set of buildings to buy, each cell with name, bonus-adjusted
 * price, currency icon, sale badge and lock marker. The first five entries are added at once. Any
 * remaining entries are added one at a time every 300 ms by a single-thread scheduler that posts
 * calls to addNextItem. The scheduler stops when addNextItem runs past the list or the window is
 * dismissed. A static showing flag blocks a second window until the dismiss listener resets it,
 * and clicking a cell passes its building id to BuildingHelper, falling back to the building info
 * window, then closes this window.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.events.BuildingHelper;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class BuySetDialog {
    private Dialog dialog;
    /**
     * Shared by all instances; show sets it before construction and only the dismiss listener
     * resets it.
     */
    private static boolean showing = false;
    private ArrayList<HashMap<String, Object>> items;
    /**
     * Index of the next entry for addNextItem; it advances for every entry, including entries
     * skipped because they have no config.
     */
    private int cellIndex = 0;
    /**
     * Created only when more than five entries exist; stays null otherwise, and stopScheduler
     * allows for that.
     */
    private ScheduledThreadPoolExecutor scheduler;

    private BuySetDialog(String title
            , String text
            , View.OnClickListener callback
            , ArrayList<HashMap<String, Object>> items)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.buy_set_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The scheduler is stopped before showing is reset through a queued runnable, so a
                // new show call is accepted only after that runnable runs.
                stopScheduler();
                c.h().f().a(new Runnable() {
                    public void run() {
                        showing = false;
                    }
                });
            }
        });

        Button cancelBut = dialog.findViewById(R.id.cancel_but);
        cancelBut.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        Button closeBut = dialog.findViewById(R.id.but_close);
        closeBut.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        TextView titleTw = dialog.findViewById(R.id.buy_set_title);
        TextView textTw = dialog.findViewById(R.id.buy_set_text);

        if(title != null) titleTw.setText(title);
        if(text != null) textTw.setText(text);

        this.items = items;

        cellIndex = 0;
        // Fills up to five cells at once; each addNextItem call advances cellIndex, which ends the
        // loop. With 8 entries, entries 0 to 4 are added here and 5 to 7 by the scheduler.
        while(cellIndex < this.items.size() && cellIndex < 5) {
            addNextItem();
        }

        if(cellIndex < this.items.size()) {
            scheduler = new ScheduledThreadPoolExecutor(1);
            // After a 300 ms delay and then every 300 ms, the next addition is posted; once
            // cellIndex passes the end, addNextItem stops the scheduler.
            scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            addNextItem();
                        }
                    });

                }
            }, 300, 300, TimeUnit.MILLISECONDS);
        }



        dialog.show();

    }

    /**
     * Opens the window only when none is showing; the flag is set before the constructor is
     * posted, so quick repeated calls are dropped.
     */
    public static void show(final String title
            , final String text
            , final View.OnClickListener callback
            , final ArrayList<HashMap<String, Object>> items)
    {
        if(showing == false) {
            showing = true;
            c.h().f().post(new Runnable() {
                public void run() {
                    new BuySetDialog(title, text, callback, items);
                }
            });
        }
    }


    /**
     * A building counts as available only when a config exists for its id; addNextItem skips
     * entries without one.
     */
    private boolean hasItem(String itemId) {
        HashMap<String, Object> itemInfo = ServiceLocator.getBuildingConfigs().getConfig(itemId);
        if(itemInfo == null) {
            return false;
        }
        return true;
    }

    private String getLocalizedName(String itemId) {
        String name = IslandGameController.getLocalizedString(itemId);
        return name;
    }

    /**
     * Defaults to 0 when the config has no discount; the cast requires the stored value to be an
     * Integer.
     */
    private int getDiscount(String itemId) {
        int discount = 0;
        HashMap<String, Object> itemInfo = ServiceLocator.getBuildingConfigs().getConfig(itemId);
        if(itemInfo.containsKey("discount")) {
            discount = (int)itemInfo.get("discount");
        }

        return discount;
    }

    /**
     * Applies economyBonus as a percentage cut: a bonus of 20 gives a factor of 0.8, so a money1
     * price of 150 shows 120. money1 is used when positive, otherwise money2, and the text stays
     * empty if neither is present.
     */
    private String getPriceText(String itemId) {
        HashMap<String, Object> itemInfo = ServiceLocator.getBuildingConfigs().getConfig(itemId);
        float economyBonus = ServiceLocator.getBonusManager().getValue("economyBonus", null);
        float buyingBonus = 1 - economyBonus/100;

        String priceText = "";

        Object price = itemInfo.get("money1");

        if(price!=null && (int)price > 0) {
            priceText += "" + Math.round(CommonUtils.toFloat(price) * buyingBonus);
        } else {
            price = itemInfo.get("money2");
            if(price!=null) {
                priceText += "" + Math.round(CommonUtils.toFloat(price) * buyingBonus);
            }
        }

        return  priceText;
    }

    /**
     * Returns 1 for a present, nonzero money1 and 2 otherwise; createItemView uses it to pick the
     * currency icon.
     */
    private int getPriceType(String itemId) {
        HashMap<String, Object> itemInfo = ServiceLocator.getBuildingConfigs().getConfig(itemId);

        Object price = itemInfo.get("money1");
        if(price!=null && (int)price != 0) {
            return 1;
        }

        return 2;
    }

    /**
     * Looks for a badge matching the exact discount, so 25 gives sale/sale_25.png, and falls back
     * to the generic sale image. Lookup exceptions are swallowed, and null is returned if neither
     * image loads.
     */
    private Bitmap loadSaleBadge(int discount) {
        Bitmap saleBadge = null;
        String fileName = String.format("sale/sale_%d.png", discount);
        try {
            saleBadge = ServiceLocator.getBitmapCache().getBitmap(fileName);
        } catch (Exception e) {};

        if(saleBadge == null) {
            try {
                saleBadge = ServiceLocator.getBitmapCache().getBitmap("sale/sale.png");
            } catch (Exception e) {};
        }
        return saleBadge;
    }

    /**
     * Stops the repeating task; it may be called more than once, and does nothing when no
     * scheduler was created.
     */
    private void stopScheduler() {
        if(scheduler != null) {
            try {
                scheduler.shutdownNow();
            } catch (Exception e) {};
        }
    }

    /**
     * Adds the cell for the entry at cellIndex if its id has a config, or stops the scheduler once
     * the list is used up; cellIndex advances either way. The id comes from name, with building as
     * the fallback.
     */
    private void addNextItem() {
        LinearLayout itemList = dialog.findViewById(R.id.buy_set_list);
        if(cellIndex < items.size()) {
            HashMap<String, Object> item = items.get(cellIndex);
            String itemId = (String)item.get("name");
            if(itemId == null) {
                itemId = (String)item.get("building");
            }
            if(hasItem(itemId)) {
                View cell = createItemView(itemId);
                if(cell != null) {
                    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The id is read from the view tag set in createItemView.
                            String itemId = (String)v.getTag();
                            if(itemId != null) {
                                // BuildingHelper gets the click first; the building info window
                                // opens only when it returns false. The window closes either way.
                                if(!BuildingHelper.handleItemClick(itemId)) {
                                    BuildingInfoWindow.showBuilding(itemId);
                                }
                                closeDialog();
                            }
                        }
                    });
                    itemList.addView(cell);
                }
            }

        } else {
            stopScheduler();
        }
        ++cellIndex;
    }

    /**
     * getDiscount and getPriceType read the config without a null check, so the id passed in must
     * be one that hasItem accepted.
     */
    public View createItemView(final String itemId) {
        LayoutInflater ltInflater = (LayoutInflater)c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout cell=(RelativeLayout)ltInflater.inflate(R.layout.buy_set_cell, null, false);
        TextView nameLabel = cell.findViewById(R.id.label_name);
        TextView priceLabel = cell.findViewById(R.id.label_price);
        ImageView image = cell.findViewById(R.id.image);
        ImageView priceTypeImage = cell.findViewById(R.id.price_type);


        nameLabel.setText(getLocalizedName(itemId));
        priceLabel.setText(getPriceText(itemId));

        ImageView saleImage = cell.findViewById(R.id.image_right_bottom_corner);
        int discount = getDiscount(itemId);

        saleImage.setVisibility(discount > 0 ? View.VISIBLE : View.GONE);

        if(discount > 0) {
            Bitmap saleBadge = loadSaleBadge(discount);
            if (saleBadge != null) {
                saleImage.setImageBitmap(saleBadge);
            }
        }

        Bitmap bitmap = null;
        switch (getPriceType(itemId))
        {
            case 1:
                bitmap = ServiceLocator.getBitmapCache().getBitmap("dollarsSmall.png");
                break;
            case 2:
                bitmap = ServiceLocator.getBitmapCache().getBitmap("piastrSmall.png");
                break;
            default:
                bitmap = null;
        }
        priceTypeImage.setImageBitmap(bitmap);

        boolean locked = !ServiceLocator.getWorld().getBuildController().isUnlocked(itemId);
        // Locked buildings get a lock icon in the top-left corner; for unlocked ones that image is
        // left as inflated.
        if (locked) {
            Bitmap lockbitmap = ServiceLocator.getBitmapCache().getBitmap("build_lock.png");
            ImageView lock = cell.findViewById(R.id.image_left_top_corner);
            lock.setImageBitmap(lockbitmap);
        }

        image.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(itemId)));

        cell.setPadding(7, 0, 7, 0);

        // The tag carries the id for the click listener attached in addNextItem.
        cell.setTag(itemId);

        ImageView infoBtn = cell.findViewById(R.id.info_button);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuildingInfoWindow.showInfo(itemId, true);
            }
        });

        return cell;
    }



    /**
     * Plays the click sound and dismisses the window; the dismiss listener then stops the
     * scheduler and resets showing.
     */
    private void closeDialog() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }



}
