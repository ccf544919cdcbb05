/*
 * Shows the warehouse inventory as a tabbed grid of bonus items inside an Android Dialog, and
 * tracks at most one instance through static fields. open() sets isOpening, so later calls are
 * ignored until the dismiss handler runs onClosed(); the dialog itself is built inside a Runnable
 * given to c.h().f().post. The constructor loads the chosen tab's item list from a BonusList and
 * wires the tab buttons, item clicks, the storage counter and two EventBus listeners. The inner
 * adapter renders each cell and keeps its icons in soft references. The current tab is written to
 * savedTab on dismissal and reused by the next opening.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.FabricWarehouse;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.WarehouseController;
import com.garsanex.android.island.bonus.BonusItem;
import com.garsanex.android.island.bonus.BonusList;
import com.garsanex.android.island.bonus.rewards.BuildingBonus;
import com.garsanex.android.island.bonus.rewards.CellPurchaseAction;
import com.garsanex.android.island.bonus.rewards.ChestBonus;
import com.garsanex.android.island.bonus.rewards.ConfirmedBonus;
import com.garsanex.android.island.bonus.rewards.CraftStudyAction;
import com.garsanex.android.island.bonus.rewards.ItemUseAction;
import com.garsanex.android.island.bonus.rewards.LabeledBonus;
import com.garsanex.android.island.bonus.rewards.RandomBoxBonus;
import com.garsanex.android.island.bonus.rewards.ResourceAction;
import com.garsanex.android.island.bonus.rewards.ResourceBonus;
import com.garsanex.android.island.bonus.rewards.TicketAction;
import com.garsanex.android.island.services.EventLog;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class WarehouseDialog {
    /**
     * Set only when the posted Runnable in open() builds a dialog; refreshAdapter() and close()
     * dereference it, so they need a dialog to have been created first.
     */
    private static WarehouseDialog instance = null;
    /**
     * True from open() until the dismiss handler calls onClosed(); while it is true, further
     * open() and show() calls do nothing.
     */
    private static boolean isOpening = false;

    /**
     * Reset to 0 on every tab switch and passed to gridView.setSelection, which scrolls the grid
     * back to the first cell.
     */
    private int selectedPosition;
    /**
     * Item list of the current tab; both the adapter and the click handler index into it, so it
     * must be swapped before the adapter is invalidated.
     */
    private ArrayList<BonusItem> items;
    private BonusList inventory;

    /**
     * Index of the visible tab, which is also the tag of its radio button and its index into ids;
     * it keeps the default 0 when savedTab is out of range.
     */
    private int tab;
    /**
     * Static so the last tab survives between dialog instances; written on dismissal and read by
     * the constructor.
     */
    private static int savedTab;
    private final WarehouseAdapter adapter;
    private GridView gridView;
    private Dialog dialog;

    private EventListener blueprintBoughtListener;
    private EventListener hideWarehouseListener;
    private ImageView borderImage;
    private ImageView backgroundImage;
    private ImageView bottomIcon;

    /**
     * Makes the grid rebuild every cell from the current items list.
     */
    public static void refreshAdapter()
    {
        instance.adapter.notifyDataSetInvalidated();
    }

    public static void close()
    {
        instance.dialog.dismiss();
    }

    /**
     * Only values 0 to 3 replace the saved tab; null or any other value reopens the previous tab.
     * For example, show(2) opens on the third radio button, while show(7) leaves savedTab alone
     * and still calls open().
     */
    public static void show(Integer _tab) {
        if (_tab!=null && _tab>=0 && _tab<=3)
            savedTab = _tab;
        open();
    }

    /**
     * The guard is cleared only in onClosed(), so a second call made before the first dialog is
     * dismissed creates nothing.
     */
    public static void open() {
        if (!isOpening) {
            isOpening = true;
            d.b().a(false);
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    instance = new WarehouseDialog();
                }
            });
        }
    }

    /**
     * Runs from the dismiss handler; it clears the guard so the warehouse can open again and calls
     * d.b().a(true), the counterpart of the a(false) call made in open().
     */
    private void onClosed() {
        isOpening = false;
        d.b().a(true);
    }

    private WarehouseDialog() {

        // Restores only tabs 0 to 3; a saved value of 4 leaves tab at its default 0.
        if ((savedTab >=0)&&(savedTab<=3))
            tab = savedTab;

        inventory = new BonusList();
        // The list is read before the adapter exists, so the first layout pass already has data.
        items = inventory.getBonus(tab).getItems();

        // The object returned by c.h().b() serves as the Context for the dialog, for its resources
        // and for the adapter.
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.warehouse_view);

        gridView = (GridView) dialog.findViewById(R.id.gridview);
        adapter = new WarehouseAdapter(c.h().b());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position indexes the current tab's list directly, because getItem
                // returns null.
                final BonusItem item = items.get(i);
                // Items that close the dialog are dismissed before activation, so the dismiss
                // handler is already triggered when the item runs.
                if (item.closesDialog())
                    dialog.dismiss();
                // activate() runs inside a Runnable passed to c.h().f().a after d.b().a(false),
                // not directly in the click handler.
                d.b().a(false);
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        item.activate();
                    }
                });
            }
        });

        // A button's position in this array is its tab index: RB01 is tab 0 and RB05 is tab 4.
        int[] ids = {
                R.id.RB01,
                R.id.RB02,
                R.id.RB03,
                R.id.RB04,
                R.id.RB05
        };

        for (int i=0; i<ids.length; i++) {
            RadioButton radioButton = (RadioButton) dialog.findViewById(ids[i]);
            // tabClickListener reads this tag back as the new tab.
            radioButton.setTag(i);
        }

        final TextView emptyText = (TextView) dialog.findViewById(R.id.is_empty);

        // Tabs 0 and 1 share the resources message; tab 4 gets its text through
        // IslandGameController rather than through the Context resources.
        switch (tab)
        {
            case 1:emptyText.setText(c.h().b().getResources().getString(R.string.resourcesEnventoryEmpty));
                break;

            case 2:emptyText.setText(c.h().b().getResources().getString(R.string.inventEnventoryEmpty));
                break;

            case 3:emptyText.setText(c.h().b().getResources().getString(R.string.plotsEnventoryEmpty));
                break;

            case 4:emptyText.setText(IslandGameController.getLocalizedStringById(R.string.fabricProductsEnventoryEmpty));
                break;

            default:
                emptyText.setText(c.h().b().getResources().getString(R.string.resourcesEnventoryEmpty));
                break;
        }


        // All radio buttons share this listener; the view's tag gives the new tab, and then the
        // list, icon cache, selection, empty message and fabric footer are updated in that order.
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tab = (Integer)view.getTag();
                // Swapping the list before notifyDataSetInvalidated makes the adapter take its
                // count and cells from the new tab.
                items = inventory.getBonus(tab).getItems();
                selectedPosition = 0;
                // Icons are cached by image name, so clearing them on each switch keeps only the
                // current tab's icons referenced.
                adapter.clearCache();
                adapter.notifyDataSetInvalidated();
                gridView.setSelection(selectedPosition);

                switch (tab)
                {
                    case 1:emptyText.setText(c.h().b().getResources().getString(R.string.resourcesEnventoryEmpty));
                        break;

                    case 2:emptyText.setText(c.h().b().getResources().getString(R.string.inventEnventoryEmpty));
                        break;

                    case 3:emptyText.setText(c.h().b().getResources().getString(R.string.plotsEnventoryEmpty));
                        break;

                    case 4:emptyText.setText(IslandGameController.getLocalizedStringById(R.string.fabricProductsEnventoryEmpty));
                        break;

                    default:
                        emptyText.setText(c.h().b().getResources().getString(R.string.resourcesEnventoryEmpty));
                        break;
                }

                // The message shows when the list has no entries; on tab 1 a null list also counts
                // as empty.
                if ((tab == 1 && items == null) || (items.size() == 0))
                    emptyText.setVisibility(View.VISIBLE);
                else
                    emptyText.setVisibility(View.GONE);

                // The fabric footer with the expand button is visible only on tab 4.
                if (tab == 4)
                {
                    dialog.findViewById(R.id.fabric_bottom_layout).setVisibility(View.VISIBLE);
                }
                else
                {
                    dialog.findViewById(R.id.fabric_bottom_layout).setVisibility(View.GONE);
                }
            }
        };

        // The counter shows resource count over limit, e.g. 37/50 in black; once the count reaches
        // the limit, e.g. 50/50, it turns red.
        final TextView spaceText = (TextView)dialog.findViewById(R.id.spaceText);
        long cnt = ServiceLocator.getGameEngine().getResourceCount();
        int type = ServiceLocator.getGameEngine().getLimit();

        spaceText.setText(cnt + "/" + type);

        if (cnt>=type)
        {
            spaceText.setTextColor(Color.RED);
        }
        else
        {
            spaceText.setTextColor(Color.BLACK);
        }

        Button expand_warehouse_but = (Button)dialog.findViewById(R.id.expand_fabric_warehouse_button);
        // At or above FabricWarehouse.levelCount only the max-upgrade notice appears; otherwise
        // the expand dialog receives finishCallback so the counter can refresh after an upgrade.
        expand_warehouse_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View.OnClickListener finishCallback = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Repeats the counter logic above in a Runnable given to c.h().f().post
                        // and reads fresh values at that moment.
                        c.h().f().post(new Runnable() {
                            @Override
                            public void run() {
                                long cnt = ServiceLocator.getGameEngine().getResourceCount();
                                int type = ServiceLocator.getGameEngine().getLimit();

                                spaceText.setText(cnt+"/"+type);

                                if (cnt >= type) {
                                    spaceText.setTextColor(Color.RED);
                                } else {
                                    spaceText.setTextColor(Color.BLACK);
                                }
                            }
                        });
                    }
                };

                if (ServiceLocator.getGameEngine().getLevel() >= FabricWarehouse.levelCount) {
                    FabricWarehouse.showMaxUpgradedDialog();
                } else {
                    ExpandFabricWarehouseDialog.show(finishCallback);
                }
            }
        });

        // The same empty check as in tabClickListener, applied once for the opening tab.
        if ((tab == 1 && items == null) || (items.size() == 0))
            emptyText.setVisibility(View.VISIBLE);
        else
            emptyText.setVisibility(View.GONE);

        // Listeners are attached after the initial content is set; checking the RadioGroup
        // afterwards only selects the button and does not fire these onClick handlers.
        for (int i=0; i<ids.length; i++) {
            RadioButton radioButton = (RadioButton)dialog.findViewById(ids[i]);
            radioButton.setOnClickListener(tabClickListener);
        }

        ((RadioGroup)dialog.findViewById(R.id.tabs)).check(ids[tab]);

        ((Button)dialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel() also leads to dismissal, so the close button runs both the cancel
                // handler and the dismiss handler.
                dialog.cancel();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clears the guard, stores the current tab for the next opening and unregisters
                // both EventBus listeners, so a closed dialog no longer reacts to events.
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        onClosed();
                        savedTab = tab;
                        EventBus.getInstance().removeListener(hideWarehouseListener);
                        EventBus.getInstance().removeListener(blueprintBoughtListener);
                    }
                });
            }
        });

        // The dismiss handler still runs after this, so cleanup happens there and not here.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        onCancelled();
                    }
                });
            }
        });
        // These listeners are added to the EventBus here and removed when the dialog is
        // dismissed.
        blueprintBoughtListener = new EventListener("NotifyBlueprintBought") {
            @Override
            public void onEvent(Object caller, Object param) {
                // Asks the current tab's bonus to refresh, then calls notifyDataSetChanged so the
                // visible cells redraw without the icon cache being cleared.
                inventory.getBonus(tab).refresh();
                adapter.notifyDataSetChanged();
            }
        };

        // Lets other code close the warehouse by sending ActionHideWarehouse on the EventBus.
        hideWarehouseListener = new EventListener("ActionHideWarehouse"){
            @Override
            public void onEvent(Object caller, Object data) {
                dialog.dismiss();
            }
        };

        EventBus.getInstance().addListener(hideWarehouseListener);
        EventBus.getInstance().addListener(blueprintBoughtListener);
        dialog.show();
    }

    /**
     * Plays the click sound and sends ActionHideShop with a null caller and null data.
     */
    private void onCancelled() {

        SoundManager.playEffect(R.raw.mouse_click);
        EventBus.getInstance().notifyListeners("ActionHideShop", null, null);
    }

    /**
     * Renders one grid cell per entry of the enclosing dialog's items field, so it follows tab
     * switches without being recreated.
     */
    public class WarehouseAdapter extends BaseAdapter {

        private Context context;

        public WarehouseAdapter(Context context) {
            this.context = context;
        }
        /**
         * Keyed by image name; soft references let the runtime reclaim icons under memory
         * pressure, and getView then reloads them.
         */
        HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
        /**
         * The small price icons and the lock icon are shared by all cells, held softly and
         * reloaded once collected.
         */
        SoftReference<Bitmap> dollarsIconRef;
        SoftReference<Bitmap> piastresIconRef;
        SoftReference<Bitmap> lockIconRef;

        @Override
        public int getCount() {
            // A null list gives an empty grid instead of an exception.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        public void clearCache() {
            bitmapCache.clear();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Cell views are recycled, so every branch below must reset any visibility, filter or
            // image it may have changed for an earlier item.
            if (view == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.warehouse_cell, viewGroup, false);
            }

            TextView labelName = (TextView) view.findViewById(R.id.label_name);
            TextView labelPrice = (TextView) view.findViewById(R.id.label_price);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            ImageView imageLTC = (ImageView) view.findViewById(R.id.image_left_top_corner);
            ImageView priceType = (ImageView) view.findViewById(R.id.price_type);
            RelativeLayout layoutPrice = (RelativeLayout) view.findViewById(R.id.layout_price);
            borderImage = (ImageView) view.findViewById(R.id.borderImage);
            backgroundImage = (ImageView) view.findViewById(R.id.imageBg);
            bottomIcon = (ImageView) view.findViewById(R.id.bottomIcon);

            // The price area and currency icon start visible; the branches below hide them where
            // needed.
            layoutPrice.setVisibility(View.VISIBLE);
            priceType.setVisibility(View.VISIBLE);

            BonusItem item = items.get(position);
            EventLog eventLog = ServiceLocator.getEventLog();
            int count;

            // For cell-purchase items the threshold is pending events plus history; for all other
            // items it is the list size, so every position falls into the first branch below.
            if (item instanceof CellPurchaseAction) {
                count = eventLog.getEvents().size() + eventLog.getHistory().size();

                // State 3 greys the border, background and bottom icon with a zero-saturation
                // color filter; any other state sets saturation 1, which removes the grey from a
                // recycled view.
                if (((CellPurchaseAction) item).getState() == 3) {
                    ColorMatrix matrixBorder = new ColorMatrix();
                    matrixBorder.setSaturation(0);
                    ColorMatrixColorFilter filterBorder = new ColorMatrixColorFilter(matrixBorder);
                    borderImage.setColorFilter(filterBorder);

                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    backgroundImage.setColorFilter(filter);
                    bottomIcon.setColorFilter(filter);
                } else {
                    ColorMatrix matrixBorder = new ColorMatrix();
                    matrixBorder.setSaturation(1);
                    ColorMatrixColorFilter filterBorder = new ColorMatrixColorFilter(matrixBorder);
                    borderImage.setColorFilter(filterBorder);

                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(1);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    backgroundImage.setColorFilter(filter);
                    bottomIcon.setColorFilter(filter);
                }
            } else {
                count = getCount();

                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(1);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                borderImage.setColorFilter(filter);
                backgroundImage.setColorFilter(filter);
                bottomIcon.setColorFilter(filter);
            }

            // The event log count, added to the history size, marks where purchasable cells begin.
            int limit = eventLog.getCount();

            labelPrice.setTextSize(10);
            String strPrice = "";
            String imageName = "phantomHouse.png";
            int boughtCell = 0;
            int type = 0;

            // Example with 2 events, 3 history entries and an event log count of 5: positions 0 to
            // 4 show the item with the place label, positions 5 to 7 show an empty label with no
            // price, and positions from 8 on show the buy label, with type and cost looked up at
            // position minus 3, so position 8 asks for index 5.
            if (position < count) {
                imageName = item.getImageName();
                strPrice = c.a.getString(R.string.actionPlace);
                labelPrice.setGravity(Gravity.CENTER_HORIZONTAL);
                labelPrice.setTextSize(10);
                labelName.setText(IslandGameController.getLocalizedString(item.getName()));
                priceType.setVisibility(View.GONE);
            } else if (position < eventLog.getHistory().size()+limit) {
                labelName.setText(R.string.emptyWord);
                layoutPrice.setVisibility(View.INVISIBLE);
            } else if (position >= eventLog.getHistory().size()+limit) {
                labelName.setText(R.string.buttonBuyText);
                boughtCell = 1;
                type = WarehouseController.getBuyType(position - eventLog.getHistory().size());
                strPrice = String.valueOf(WarehouseController.getCellCost(position - eventLog.getHistory().size()));
            }

            // Items that carry an amount show it in place of the price and hide the currency icon;
            // only other items show strPrice, which stays empty unless a branch above set it.
            if (item instanceof ResourceAction) {
                labelPrice.setTextSize(10);
                labelPrice.setText(""+((ResourceAction)item).getAmount()+"");
                priceType.setVisibility(View.GONE);
            } else if (item instanceof ItemUseAction) {
                labelPrice.setTextSize(10);
                labelPrice.setText(""+((ItemUseAction)item).getAmount()+"");
                priceType.setVisibility(View.GONE);
            } else if (item instanceof LabeledBonus) {
                labelPrice.setTextSize(10);
                labelPrice.setText(""+((LabeledBonus)item).getAmount()+"");
                priceType.setVisibility(View.GONE);
            } else if (item instanceof TicketAction) {
                labelPrice.setTextSize(10);
                labelPrice.setText(""+((TicketAction)item).getAmount()+"");
                priceType.setVisibility(View.GONE);
            } else if (item instanceof BuildingBonus) {
                labelPrice.setTextSize(10);
                labelPrice.setText(""+((BuildingBonus)item).getAmount()+"");
                priceType.setVisibility(View.GONE);
            } else if (item instanceof CraftStudyAction) {
                labelPrice.setTextSize(10);
                labelPrice.setText(""+((CraftStudyAction)item).getAmount()+"");
                priceType.setVisibility(View.GONE);
            } else if (item instanceof ConfirmedBonus) {
                labelPrice.setTextSize(10);
                labelPrice.setText(""+((ConfirmedBonus)item).getAmount()+"");
                priceType.setVisibility(View.GONE);
            } else if (item instanceof ResourceBonus) {
                labelPrice.setTextSize(10);
                labelPrice.setText(""+((ResourceBonus)item).getAmount()+"");
                priceType.setVisibility(View.GONE);
            } else if (item instanceof ChestBonus) {
                labelPrice.setTextSize(10);
                labelPrice.setText(""+((ChestBonus)item).getAmount()+"");
                priceType.setVisibility(View.GONE);
            } else if (item instanceof RandomBoxBonus) {
                labelPrice.setTextSize(10);
                labelPrice.setText(""+((RandomBoxBonus)item).getAmount()+"");
                priceType.setVisibility(View.GONE);
            } else {
                labelPrice.setText(strPrice);
            }

            // type is nonzero only in the buy branch, so in other cells priceBitmap stays null and
            // the recycled view's currency icon is cleared. Types 1 and 2 pick the two currency
            // icons; any other type also clears it.
            Bitmap priceBitmap = null;
            switch (type) {
                case 1:
                    if(dollarsIconRef != null){
                        priceBitmap = dollarsIconRef.get();
                    }

                    if(priceBitmap == null) {
                        priceBitmap = ServiceLocator.getAssetLoader().loadBitmap("dollarsSmall.png");
                        dollarsIconRef = new SoftReference<Bitmap>(priceBitmap);
                    }

                    break;
                case 2:
                    if(piastresIconRef != null){
                        priceBitmap = piastresIconRef.get();
                    }

                    if(priceBitmap == null) {
                        priceBitmap = ServiceLocator.getAssetLoader().loadBitmap("piastrSmall.png");
                        piastresIconRef = new SoftReference<Bitmap>(priceBitmap);
                    }

                    break;
            }

            priceType.setImageBitmap(priceBitmap);

            // For buy cells the lock icon is loaded here and kept in lockIconRef.
            if (boughtCell != 0) {
                Bitmap topBitmap = null;
                if(lockIconRef != null) {
                    topBitmap = lockIconRef.get();
                }

                if(topBitmap == null) {
                    topBitmap = ServiceLocator.getAssetLoader().loadBitmap("build_lock.png");
                    lockIconRef = new SoftReference<Bitmap>(topBitmap);
                }
            }

            // The cache is checked first; a missing entry and a collected reference both lead to a
            // reload below.
            SoftReference<Bitmap> ref = bitmapCache.get(imageName);
            Bitmap bmp = null;

            if (ref != null)
                bmp = ref.get();

            // ldpi and hdpi screens use the icons unscaled
            float scale = c.h().b().getResources().getDisplayMetrics().density;
            // Example: at density 2.0 a 40 by 40 icon becomes 80 by 80, while at 0.75 or 1.5 the
            // size is kept.
            if (scale == 0.75 || scale == 1.5) {
                scale = 1;
            }
            if (bmp == null) {
                try {
                    Bitmap oldBmp;
                    // Named cell-purchase items take a building icon through ResourceHelper;
                    // unnamed ones and all other items load "icons/" plus the image name.
                    if (item instanceof CellPurchaseAction) {
                        if (item.getName() == null)
                            oldBmp = ServiceLocator.getAssetLoader().loadBitmap("icons/" + imageName);
                        else
                            oldBmp = CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(item.getName()));
                    } else
                        oldBmp = ServiceLocator.getAssetLoader().loadBitmap("icons/" + imageName);

                    int newWidth = (int)(oldBmp.getWidth() * scale);
                    int newHeight = (int)(oldBmp.getHeight() * scale);
                    // The scaled copy is what gets cached, so later cells with the same image skip
                    // loading and scaling.
                    bmp = Bitmap.createScaledBitmap(oldBmp, newWidth, newHeight, false);
                    bitmapCache.put(imageName, new SoftReference<Bitmap>(bmp));
                    // With scale 1, createScaledBitmap can return the source bitmap itself, so the
                    // source is recycled only when a new bitmap was made.
                    if (scale != 1)
                        oldBmp.recycle();
                } catch (Exception e) {
                }
            }

            // If loading failed, bmp is null and the image is cleared, so the cell shows no icon
            // rather than a stale one from a recycled view.
            try {
                image.setImageBitmap(bmp);
            } catch (Exception e) {

            }

            return view;
        }
    }
}
