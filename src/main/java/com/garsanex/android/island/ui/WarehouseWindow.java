/*
 * Shows the warehouse inventory as a modal Android dialog over the paused cocos2d scene, with one
 * grid of cells per tab. show() stops touch dispatch, pauses the director and posts creation of
 * the single window to the UI thread. createLandScapeDialog then loads the active tab's items from
 * an InventoryContent provider, binds them through GridViewAdapter and wires the tab buttons, cell
 * clicks, fabric-warehouse extension and notification observers. The static showed flag blocks a
 * second window until dismissal or a failed init clears it. The static selectedTab and
 * selectPosition carry the last tab and its scroll position from one opening to the next.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.FabricWarehouseManager;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.Warehouse;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.WarehouseService;
import com.garsanex.android.island.ui.warehouse.InventoryContent;
import com.garsanex.android.island.ui.warehouse.InventoryItem;
import com.garsanex.android.island.ui.warehouse.items.BattleChestItem;
import com.garsanex.android.island.ui.warehouse.items.BlueprintItem;
import com.garsanex.android.island.ui.warehouse.items.BonusChestItem;
import com.garsanex.android.island.ui.warehouse.items.BoxInBoxItem;
import com.garsanex.android.island.ui.warehouse.items.CertItem;
import com.garsanex.android.island.ui.warehouse.items.ChestBonusItem;
import com.garsanex.android.island.ui.warehouse.items.InventItem;
import com.garsanex.android.island.ui.warehouse.items.RecipeItem;
import com.garsanex.android.island.ui.warehouse.items.ResourceItem;
import com.garsanex.android.island.ui.warehouse.items.TicketItem;
import com.garsanex.android.island.ui.warehouse.items.WarehouseItem;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class WarehouseWindow extends WindowDialog
{
    /**
     * Holds the window created by the last show(); refresh() and close() work through it, so they
     * act only once the posted constructor has run.
     */
    private static WarehouseWindow instance;
    /**
     * Set by show() and cleared by onDialogDismiss or initDialogFail; while true, further show()
     * calls do nothing.
     */
    private static boolean showed = false;
    /**
     * Static, so the tab survives between openings; written by show(Integer) and by the dismiss
     * handler, read once in createLandScapeDialog.
     */
    private static int selectedTab = 0;
    private int activeTab;
    private GridViewAdapter adapter;
    private ArrayList<InventoryItem> items;
    private GridView gridview;
    private InventoryContent inventoryContent;
    private int activePosition;
    /**
     * Keys are tab indices as strings, values the grid's first visible position, saved on tab
     * switch and on dismiss; static so the scroll position is restored when the window is opened
     * again.
     */
    private static HashMap<String, Object> selectPosition = new HashMap<String, Object>();
    private ImageView iconImage;
    private ImageView bgImage;
    private ImageView bottomImage;

    /**
     * Invalidating makes the grid rebuild every cell from the current items list.
     */
    public static void refresh()
    {
        instance.adapter.notifyDataSetInvalidated();
    }

    public static void close()
    {
        instance.dialog().dismiss();
    }

    /**
     * Only tabs 0 to 3 are accepted; null or any other value keeps the previous selectedTab, so
     * show(4) reopens whatever tab was last used.
     */
    public static void show(Integer selectTab)
    {
        if (selectTab != null && 0 <= selectTab && selectTab <= 3)
            selectedTab = selectTab;

        show();
    }

    public static void show()
    {
        // Ignores the call while a window is already open or still being built.
        if(showed)
            return;

        showed = true;

        // Touches to the scene are switched off and the director paused so the game stays still
        // behind the dialog; the window is built through View.post, which runs the constructor on
        // the UI thread where dialogs must be created.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                instance = new WarehouseWindow();
            }
        });
    }

    /**
     * Clearing the flag first lets show() open a new window; discard() then releases the dialog
     * through the base class.
     */
    private void onDialogDismiss()
    {
        showed = false;
        discard();
    }

    /**
     * Clears the flag on failure too, otherwise no later show() could open the window.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    /**
     * Draws one warehouse cell per entry in the window's items list. Bitmaps are held in
     * SoftReferences so the garbage collector may reclaim them under memory pressure; each lookup
     * reloads an image when its reference has been cleared. Cell icons are cached by image path.
     */
    public class GridViewAdapter extends BaseAdapter {
        private Context mContext;
        SoftReference<Bitmap> typeDollarSoftBitmapRef, typePiastrSoftBitmapRef, lockSoftBitmapRef;
        HashMap<String, SoftReference<Bitmap>> imageSoftCache = new HashMap<String, SoftReference<Bitmap>>();

        public GridViewAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            // Before a tab's items are loaded the grid shows no cells.
            if (items == null)
                return 0;
            else
                return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Called on each tab switch, so icons of the previous tab can be released.
         */
        public void clearImageCache() {
            imageSoftCache.clear();
        }

        /**
         * Sorts a cell by position into a filled cell, a free slot or a slot that can be bought,
         * then sets its label, price text, currency icon and image. Recycled cells are reused, so
         * every view property set in one branch is reset in the others.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View gridView = convertView;
            if (gridView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                gridView = inflater.inflate(R.layout.warehouse_cell, parent, false);
            }

            TextView label_name = (TextView) gridView.findViewById(R.id.label_name);
            TextView label_price = (TextView) gridView.findViewById(R.id.label_price);
            ImageView image = (ImageView) gridView.findViewById(R.id.image);
            ImageView leftTopImage = (ImageView) gridView.findViewById(R.id.image_left_top_corner);
            ImageView typeImage = (ImageView) gridView.findViewById(R.id.price_type);
            RelativeLayout priceLayout = (RelativeLayout) gridView.findViewById(R.id.layout_price);
            iconImage = (ImageView)gridView.findViewById(R.id.borderImage);
            bgImage = (ImageView)gridView.findViewById(R.id.imageBg);
            bottomImage = (ImageView)gridView.findViewById(R.id.bottomIcon);
            // A recycled cell may have had these hidden by an earlier position, so both are made
            // visible again before the branches below.
            priceLayout.setVisibility(View.VISIBLE);
            typeImage.setVisibility(View.VISIBLE);
            InventoryItem iItem = items.get(position);
            WarehouseService warehouse = ServiceLocator.getWarehouse();
            int count;

            // For building items the filled cells are the stored objects plus the special objects;
            // buildings of type 3 are drawn in grayscale through a saturation of 0.
            if (iItem instanceof WarehouseItem) {
                count = warehouse.getObjects().size() + warehouse.getSpecialObjects().size();
                if (((WarehouseItem) iItem).getType() == 3){
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    iconImage.setColorFilter(filter);
                    bgImage.setColorFilter(filter);
                    bottomImage.setColorFilter(filter);
                }else {
                    // A saturation of 1 is the identity matrix, which removes any grayscale left
                    // on a recycled cell.
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(1);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    iconImage.setColorFilter(filter);
                    bgImage.setColorFilter(filter);
                    bottomImage.setColorFilter(filter);
                }
            }
            else {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(1);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconImage.setColorFilter(filter);
                bgImage.setColorFilter(filter);
                bottomImage.setColorFilter(filter);
                // On other tabs every list entry is a filled cell, so count equals the list size
                // and the free and buy branches below are never reached.
                count = getCount();
            }

            int capacity = warehouse.getCapacity();
            // Defaults for a cell that is not filled: a placeholder icon, no price text and no
            // currency type.
            String imagePath = "phantomHouse.png";
            String strPart = "";
            boolean locked = false;
            int costType = 0;
            label_price.setTextSize(10);

            // Cells past the stored objects are free slots, then slots that can be bought
            if (position < count) {
                String name = iItem.getName();
                imagePath = iItem.getIcon();
                strPart = CCDirector.theApp.getString(R.string.actionPlace);
                label_price.setGravity(Gravity.CENTER_HORIZONTAL);
                label_price.setTextSize(10);
                label_name.setText(Game.getStringById(name));
                typeImage.setVisibility(View.GONE);
            }
            else if (position < warehouse.getSpecialObjects().size() + capacity) {
                label_name.setText(R.string.emptyWord);
                priceLayout.setVisibility(View.INVISIBLE);
            }
            else if (position >= capacity + warehouse.getSpecialObjects().size()) {
                locked = true;
                label_name.setText(R.string.buttonBuyText);
                // Cost is looked up by slot index without the special objects, so position 12 with
                // 2 special objects asks for placeCost(10).
                costType = Warehouse.placeCostType(position - warehouse.getSpecialObjects().size());
                strPart = String.valueOf(Warehouse.placeCost(position - warehouse.getSpecialObjects().size()));
            }

            // Item types that carry an amount show it in the price label and hide the currency
            // icon; blueprints show their parts count instead.
            if (iItem instanceof ResourceItem)
            {
                label_price.setTextSize(10);
                label_price.setText("" + ((ResourceItem) iItem).getCount());
                typeImage.setVisibility(View.GONE);
            }
            else if (iItem instanceof InventItem)
            {
                label_price.setTextSize(10);
                label_price.setText("" + ((InventItem) iItem).getCount());
                typeImage.setVisibility(View.GONE);
            }
            else if (iItem instanceof BlueprintItem)
            {
                label_price.setTextSize(10);
                label_price.setText("" + ((BlueprintItem) iItem).getpartsCount());
                typeImage.setVisibility(View.GONE);
            }
            else if (iItem instanceof TicketItem)
            {
                label_price.setTextSize(10);
                label_price.setText("" + ((TicketItem) iItem).getCount());
                typeImage.setVisibility(View.GONE);
            }
            else if (iItem instanceof CertItem)
            {
                label_price.setTextSize(10);
                label_price.setText("" + ((CertItem) iItem).getCount());
                typeImage.setVisibility(View.GONE);
            }
            else if (iItem instanceof RecipeItem)
            {
                label_price.setTextSize(10);
                label_price.setText("" + ((RecipeItem) iItem).getCount());
                typeImage.setVisibility(View.GONE);
            }
            else if (iItem instanceof ChestBonusItem)
            {
                label_price.setTextSize(10);
                label_price.setText("" + ((ChestBonusItem) iItem).getCount());
                typeImage.setVisibility(View.GONE);
            }
            else if (iItem instanceof BattleChestItem)
            {
                label_price.setTextSize(10);
                label_price.setText("" + ((BattleChestItem) iItem).getCount());
                typeImage.setVisibility(View.GONE);
            }
            else if (iItem instanceof BonusChestItem)
            {
                label_price.setTextSize(10);
                label_price.setText("" + ((BonusChestItem) iItem).getCount());
                typeImage.setVisibility(View.GONE);
            }
            else if (iItem instanceof BoxInBoxItem)
            {
                label_price.setTextSize(10);
                label_price.setText("" + ((BoxInBoxItem) iItem).getCount());
                typeImage.setVisibility(View.GONE);
            }
            else
            {
                // Building cells fall through here and show strPart: the place action for filled
                // cells, an empty string for free slots (whose price layout is hidden anyway) and
                // the price for locked slots.
                label_price.setText(strPart);
            }

            Bitmap bitmap = null;
            // Cost type 1 uses the dollars icon and 2 the piastre icon; any other type sets a null
            // bitmap, clearing an icon left on a recycled cell.
            switch(costType)
            {
                case 1:
                    if (typeDollarSoftBitmapRef != null)
                        bitmap = typeDollarSoftBitmapRef.get();
                    if (bitmap == null)
                    {
                        bitmap  = ServiceLocator.getContentService().getImage("dollarsSmall.png");
                        typeDollarSoftBitmapRef = new SoftReference<Bitmap>(bitmap);
                    }
                    break;
                case 2:
                    if (typePiastrSoftBitmapRef != null)
                        bitmap = typePiastrSoftBitmapRef.get();
                    if (bitmap == null)
                    {
                        bitmap  = ServiceLocator.getContentService().getImage("piastrSmall.png");
                        typePiastrSoftBitmapRef = new SoftReference<Bitmap>(bitmap);
                    }
                    break;
                default:
                    bitmap = null;
            }
            typeImage.setImageBitmap(bitmap);

            // The lock image is fetched into its own soft cache only for cells offered for
            // purchase.
            if (locked)
            {
                Bitmap iBitmap;
                if (lockSoftBitmapRef != null)
                    iBitmap = lockSoftBitmapRef.get();
                else
                    iBitmap = null;
                if (iBitmap == null)
                {
                    iBitmap  = ServiceLocator.getContentService().getImage("build_lock.png");
                    lockSoftBitmapRef = new SoftReference<Bitmap>(iBitmap);
                }
            }

            Bitmap cellBitmap = null;
            SoftReference<Bitmap> ref = imageSoftCache.get(imagePath);
            if (ref != null) cellBitmap = ref.get();
            // Densities 0.75 and 1.5 are treated as 1.0, so icons are not rescaled on them; at
            // density 2.0 a 50x50 icon is scaled to 100x100, at 1.5 it stays 50x50.
            float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
            if (density == 0.75f || density == 1.5f) density = 1.0f;

            if (cellBitmap == null)
            {
                // Any exception while loading or scaling is swallowed, leaving cellBitmap null, so
                // the cell is drawn without an image rather than failing the grid.
                try
                {
                    Bitmap iBitmap;
                    // Named building items are decoded from BitmapHelpers.getBuildingIcon; unnamed
                    // ones and every other item type load from the icons folder by image path.
                    if (iItem instanceof WarehouseItem) {
                        if (iItem.getName() == null) {
                            iBitmap  = ServiceLocator.getContentService().getImage("icons/" + imagePath);
                        }
                        else
                            iBitmap = AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(iItem.getName()));
                    }
                    else
                        iBitmap = ServiceLocator.getContentService().getImage("icons/" + imagePath);

                    // Filtering is off, so scaling uses nearest-neighbour sampling; the scaled
                    // bitmap is cached under the image path, not the item.
                    cellBitmap = Bitmap.createScaledBitmap(iBitmap, (int) (iBitmap.getWidth() * density), (int) (iBitmap.getHeight() * density), false);
                    ref = new SoftReference<Bitmap>(cellBitmap);
                    imageSoftCache.put(imagePath, ref);

                    // When the size is unchanged, createScaledBitmap may hand back the source
                    // bitmap itself, so the source is recycled only when density differs from 1.0.
                    if (density != 1.0f) iBitmap.recycle();
                } catch (Exception e) {}
            }

            try
            {
                image.setImageBitmap(cellBitmap);
            } catch (Exception e) {}

            return gridView;
        }
    }

    @Override
    public void createLandScapeDialog() {

        // selectedTab can hold 4 after the fabric tab was last used; that fails this check, so a
        // fresh window keeps activeTab at its default of 0.
        if (selectedTab >= 0 && selectedTab <= 3)
            activeTab = selectedTab;

        // Restores the scroll position saved for this tab; with no saved entry the value comes
        // from AndroidHelpers.getIntValue given null.
        activePosition = AndroidHelpers.getIntValue(selectPosition.get(String.valueOf(activeTab)));
        inventoryContent = new InventoryContent();
        items = inventoryContent.getProvider(activeTab).allItems();

        dialog().setContentView(R.layout.warehouse_view);

        gridview = (GridView) dialog().findViewById(R.id.gridview);
        adapter = new GridViewAdapter(CCDirector.sharedDirector().getActivity());
        gridview.setAdapter(adapter);
        gridview.setSelection(activePosition);
        // A cell click first closes the window if the item asks for it and switches scene touches
        // off, then runs activate() on the GL render thread through queueEvent, since the item
        // acts on the game scene.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                final InventoryItem item = items.get(position);
                if (item.needCloseWindow())
                    dialog().dismiss();

                CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);

                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        item.activate();
                    }
                });

                activePosition = position;
            }
        });

        // Tags 0 to 4 are the tab indices that listener l reads back; the fifth button is the
        // fabric tab, index 4.
        int[] radioIds = {R.id.RB01, R.id.RB02, R.id.RB03, R.id.RB04, R.id.RB05};
        for(int i = 0; i < 5; i++)
            dialog().findViewById(radioIds[i]).setTag(i);

        // Each tab has its own message for an empty list; tab 0 shares the resources message with
        // the default case.
        final TextView isEmpty = (TextView)dialog().findViewById(R.id.is_empty);
        switch (activeTab) {
            case 1:
                isEmpty.setText(CCDirector.sharedDirector().getActivity().getResources().getString(R.string.resourcesEnventoryEmpty));
                break;
            case 2:
                isEmpty.setText(CCDirector.sharedDirector().getActivity().getResources().getString(R.string.inventEnventoryEmpty));
                break;
            case 3:
                isEmpty.setText(CCDirector.sharedDirector().getActivity().getResources().getString(R.string.plotsEnventoryEmpty));
                break;
            case 4:
                isEmpty.setText(Game.getStringById(R.string.fabricProductsEnventoryEmpty));
                break;
            default:
                isEmpty.setText(CCDirector.sharedDirector().getActivity().getResources().getString(R.string.resourcesEnventoryEmpty));
                break;
        }

        // Saves the old tab's scroll position before changing activeTab, then reloads items, drops
        // cached icons, rebuilds the grid and restores the new tab's position. The fabric bottom
        // bar is shown only on tab 4.
        View.OnClickListener l = new View.OnClickListener() {
            public void onClick(View v) {
                int newActiveTab = (Integer) v.getTag();

                selectPosition.put(String.valueOf(activeTab), gridview.getFirstVisiblePosition());
                activeTab = newActiveTab;
                items = inventoryContent.getProvider(activeTab).allItems();
                activePosition = AndroidHelpers.getIntValue(selectPosition.get(String.valueOf(activeTab)));
                adapter.clearImageCache();
                adapter.notifyDataSetInvalidated();
                gridview.setSelection(activePosition);

                switch (activeTab) {
                    case 1:
                        isEmpty.setText(CCDirector.sharedDirector().getActivity().getResources().getString(R.string.resourcesEnventoryEmpty));
                        break;
                    case 2:
                        isEmpty.setText(CCDirector.sharedDirector().getActivity().getResources().getString(R.string.inventEnventoryEmpty));
                        break;
                    case 3:
                        isEmpty.setText(CCDirector.sharedDirector().getActivity().getResources().getString(R.string.plotsEnventoryEmpty));
                        break;
                    case 4:
                        isEmpty.setText(Game.getStringById(R.string.fabricProductsEnventoryEmpty));
                        break;
                    default:
                        isEmpty.setText(CCDirector.sharedDirector().getActivity().getResources().getString(R.string.resourcesEnventoryEmpty));
                        break;
                }
                if (activeTab == 1 && items == null || items.size() == 0)
                    isEmpty.setVisibility(View.VISIBLE);
                else
                    isEmpty.setVisibility(View.GONE);

                if (activeTab == 4) {
                    dialog().findViewById(R.id.fabric_bottom_layout).setVisibility(View.VISIBLE);
                } else {
                    dialog().findViewById(R.id.fabric_bottom_layout).setVisibility(View.GONE);
                }
            }
        };

        // Shows fabric warehouse usage as current/limit, in red once current reaches the limit;
        // for example 40/40 is red and 39/40 black.
        final TextView fabricWarehouseCount = (TextView) dialog().findViewById(R.id.spaceText);
        long currentCount = ServiceLocator.getFabricWarehouseManager().getCurrentResourceCount();
        int limit = ServiceLocator.getFabricWarehouseManager().getCurrentLimit();
        fabricWarehouseCount.setText(currentCount + "/" + limit);
        if(currentCount >= limit) {
            fabricWarehouseCount.setTextColor(0xffff0000);
        } else {
            fabricWarehouseCount.setTextColor(0xff000000);
        }

        Button fabricExtend = (Button) dialog().findViewById(R.id.expand_fabric_warehouse_button);

        fabricExtend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Handed to the extend window; after an upgrade it re-reads count and limit and
                // updates the counter on the UI thread through post.
                View.OnClickListener upgradeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                            @Override
                            public void run() {
                                long currentCount = ServiceLocator.getFabricWarehouseManager().getCurrentResourceCount();
                                int limit = ServiceLocator.getFabricWarehouseManager().getCurrentLimit();
                                fabricWarehouseCount.setText(currentCount + "/" + limit);
                                if(currentCount >= limit) {
                                    fabricWarehouseCount.setTextColor(0xffff0000);
                                } else {
                                    fabricWarehouseCount.setTextColor(0xff000000);
                                }
                            }
                        });
                    }
                };

                // At or above the maximum upgrade level an alert is shown instead of the extend
                // window.
                if (ServiceLocator.getFabricWarehouseManager().getCurrentUpgradeLevel() >= FabricWarehouseManager.MAX_UPGRADE_LEVEL)
                { FabricWarehouseManager.showMaxUpgradesAlert(); }
                else
                { FabricWarehouseExtendWindow.show(upgradeListener); }
            }
        });

        if (activeTab == 1 && items == null || items.size() == 0)
            isEmpty.setVisibility(View.VISIBLE);
        else
            isEmpty.setVisibility(View.GONE);

        // The RadioGroup check below does not go through these OnClickListeners, so the initial
        // tab keeps the items loaded above.
        for(int i = 0; i < 5; i++)
            ((RadioButton)dialog().findViewById(radioIds[i])).setOnClickListener(l);

        ((RadioGroup)dialog().findViewById(R.id.tabs)).check(radioIds[activeTab]);

        // cancel() runs the cancel listener and then dismisses, so closing by this button also
        // triggers the dismiss handling below.
        Button btn_apple = (Button) dialog().findViewById(R.id.but_close);
        btn_apple.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog().cancel();
            }
        });

        // The cleanup runs on the GL thread: it reopens show(), unregisters both observers and
        // stores the active tab and scroll position for the next opening.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        onDialogDismiss();
                        NotificationCenter.defaultCenter().removeObserver(notifyBlueprintBuild);
                        NotificationCenter.defaultCenter().removeObserver(notifyBlueprintBought);
                        selectedTab = activeTab;
                        selectPosition.put(String.valueOf(selectedTab), gridview.getFirstVisiblePosition());
                    }
                });
            }
        });

        // appear() runs once the dialog is on screen.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        // Only a cancel, from the close button or back, plays the click sound and posts
        // ActionHideShop; a plain dismiss, such as from a cell click, does not.
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        actionClose();
                    }
                });
            }
        });

        // A blueprint purchase rebuilds the active tab's provider items and refreshes the grid;
        // ActionHideWarehouse closes the window. Both observers stay registered until the dismiss
        // handler removes them.
        notifyBlueprintBought = new NotificationObserver("NotifyBlueprintBought") {
            @Override
            public void onMessage(Object sender, Object data) {
                inventoryContent.getProvider(activeTab).buildItems();
                adapter.notifyDataSetChanged();
            }
        };
        notifyBlueprintBuild = new NotificationObserver("ActionHideWarehouse") {
            @Override
            public void onMessage(Object sender, Object data) {
                dialog().dismiss();
            }
        };
        NotificationCenter.defaultCenter().addObserver(notifyBlueprintBuild);
        NotificationCenter.defaultCenter().addObserver(notifyBlueprintBought);

        // Shown last, so all listeners, including the show listener that calls appear(), are in
        // place first.
        dialog().show();
    }

    /**
     * Kept as fields so the dismiss handler can remove the same observer objects it registered.
     */
    private NotificationObserver notifyBlueprintBought;
    private NotificationObserver notifyBlueprintBuild;

    /**
     * Private: windows are only created by show(), through the runnable it posts.
     */
    private WarehouseWindow() {
        this.createDialog();
    }

    /**
     * Plays the click sound and posts the ActionHideShop notification with no sender or data.
     */
    private void actionClose() {
        SoundSystem.playSound(R.raw.mouse_click);
        NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
    }
}
