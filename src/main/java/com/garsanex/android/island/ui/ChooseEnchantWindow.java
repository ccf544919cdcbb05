/*
 * Lets the player pick an enchant from their inventory and apply it to one slot of a building. The
 * shown static methods post construction to the OpenGL view; the constructor stores the building,
 * slot and callback before handing off to the base class's createDialog. createLandScapeDialog
 * keeps only enchant items that fit the building, shows them in a grid, and on a tap checks for
 * overlapping effects, asks for confirmation, applies the enchant and calls the optional delegate.
 * The static showed flag allows one window at a time and is reset on init failure, on an empty
 * list or on dismissal.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.warehouse.InventoryContent;
import com.garsanex.android.island.ui.warehouse.InventoryItem;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ChooseEnchantWindow extends WindowDialog {

    /**
     * Holds the constructor arguments for the later dialog setup and the click callbacks. The
     * delegate may be null.
     */
    private class Params {
        public Params(Building building, int slot, BuildingWindowNew.CallbackDelegateBuildingWindow delegate) {
            this.building = building;
            this.slot = slot;
            this.delegate = delegate;
        }
        public Building building;
        public int slot;
        public BuildingWindowNew.CallbackDelegateBuildingWindow delegate;
    }

    /**
     * Set by both show overloads before they post, so a second call arriving before the post runs
     * is also rejected.
     */
    private static boolean       showed             = false;
    private              Params  mParams;
    GridViewAdapter mAdapter;
    private ArrayList<InventoryItem> mEnchants;
    /**
     * Taken when the window is created and used only for the "same effect" warning text.
     */
    private ResourceManager manager = ServiceLocator.getProfileState().getResourceManager();

    /**
     * Maps an icon file name to its decoded bitmap. It lives on the outer window so the close
     * button can empty it through the adapter.
     */
    HashMap<String, SoftReference<Bitmap>> imageSoftCache = new HashMap<String, SoftReference<Bitmap>>();

    public ChooseEnchantWindow(Building building, int slot, BuildingWindowNew.CallbackDelegateBuildingWindow delegate) {
        mParams = new Params(building, slot, delegate);
        createDialog();
    }

    /**
     * Passes a null delegate, so nothing is called after an enchant is applied.
     */
    public static void show(final Building building, final int slot) {
        if (showed)
            return;

        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new ChooseEnchantWindow(building, slot, null);
            }
        });
    }

    public static void show(final Building building, final int slot, final BuildingWindowNew.CallbackDelegateBuildingWindow delegate) {
        if (showed)
            return;

        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new ChooseEnchantWindow(building, slot, delegate);
            }
        });
    }

    @Override
    public void initDialogFail() {
        // Without this reset, a failed init would leave showed true and block every later show
        // call.
        super.initDialogFail();

        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        final Building building = mParams.building;

        // The copy is filtered while the loops walk the original list, so removing items never
        // disturbs the iteration.
        ArrayList<InventoryItem> enchants = new InventoryContent().getProvider(2).allItems();
        mEnchants = (ArrayList<InventoryItem>) enchants.clone();

        for (InventoryItem item : enchants) {
            // First pass: drop items with a null resource id or one not containing "enchant". The
            // later passes only narrow this set further.
            if (item.getResId() != null && item.getResId().contains("enchant"))
                continue;
            mEnchants.remove(item);
        }

        // Power stations: a cash building keeps every remaining enchant. Otherwise only ids
        // containing one of the four listed substrings survive. These are substring matches, so an
        // id like "enchant_energy_increase_x" also passes.
        if (building.isPowerStation()) {
            for (InventoryItem item : enchants) {
                boolean mustRemove = item.getResId() == null;
                // The null check is tested first and skips the remaining checks.
                mustRemove = mustRemove || !(building.isCashBuilding() ||
                        item.getResId().contains("enchant_energy_increase") ||
                        item.getResId().contains("enchant_staff_reduction") ||
                        item.getResId().contains("enchant_staff_and_energy_reduction") ||
                        item.getResId().contains("enchant_ino_sphere"));

                if (mustRemove)
                    mEnchants.remove(item);
            }
        } else if (!building.isPiastresProfit()) {
            for (InventoryItem item : enchants) {
                if (item.getResId() != null && !item.getResId().contains("enchant_energy_increase"))
                    continue;
                mEnchants.remove(item);
            }
        }

        // With nothing to offer, no layout is loaded. The flag is cleared here because no dismiss
        // listener exists yet to clear it.
        if (mEnchants.size() == 0) {
            showNoEnchantsAlert();
            showed = false;
            return;
        }

        dialog().setContentView(R.layout.choose_enchant_window);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The flag reset and discard are queued on the OpenGL view's event queue instead
                // of running directly in the dismiss callback.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        showed = false;
                        discard();
                    }
                });
            }
        });

        dialog().setOnShowListener( new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        Button btnClose = (Button) dialog().findViewById(R.id.but_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
                // Drops all cached bitmaps once the window is closed through the button.
                mAdapter.clearImageCache();
            }
        });

        GridView grid_view = (GridView) dialog().findViewById(R.id.gridview);
        mAdapter = new GridViewAdapter(CCDirector.sharedDirector().getActivity());
        grid_view.setAdapter(mAdapter);
        grid_view.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        SoundSystem.playSound(R.raw.mouse_click);
                        // The grid position indexes mEnchants directly, matching the order used by
                        // the adapter's getCount and getView.
                        final InventoryItem item = mEnchants.get(position);
                        CCDirector.sharedDirector().getOpenGLView().post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        final String enchantName = item.getResId();
                                        // If the enchant overlaps one already on the building,
                                        // only a warning is shown and the window stays open.
                                        // Otherwise a confirmation window decides whether to apply
                                        // it.
                                        if (!ServiceLocator.getEnchantService().enchantsIntersect(building, enchantName))
                                            WindowUtils.showEnchantAcceptOrRemoveWindow(enchantName, false, new WindowUtils.CallbackDelegate() {
                                                @Override
                                                public void call() {
                                                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Dismissal is posted, so the apply and delegate
                                                            // steps below run first in this call.
                                                            dialog().dismiss();
                                                        }
                                                    });
                                                    // The enchant is applied only when the building has
                                                    // slots and the enchant has at least one handler
                                                    // name. The delegate is called in every case once
                                                    // confirmed.
                                                    if (building.slots() != null) {
                                                        ArrayList<String> handlers = ServiceLocator.getEnchantService().getEnchantHandlerNames(enchantName);
                                                        if (handlers != null && handlers.size() > 0) {
                                                            ServiceLocator.getEnchantService().applyEnchant(building, enchantName, mParams.slot);
                                                        }
                                                    }
                                                    if (mParams.delegate != null) {
                                                        mParams.delegate.call();
                                                    }
                                                }
                                            });
                                        else {
                                            AlertLayer.showWarning(manager.resourceEnchantSameEffect(enchantName));
                                        }
                                    }
                                });

                    }
                }
        );

        dialog().show();
    }

    private void showNoEnchantsAlert() {
        // Texts for the title, message and button come from string resources. The null last
        // argument means no callback is attached to the alert.
        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(R.string.you_have_no_enchants_text), Game.getStringById(R.string.buttonOkText), null);
    }

    /*
* checks, if there are multiple enchants of single type for example 2 mining
*/
    private boolean checkForSingleTypeEnchant(Building building, String enchantName) {
        // Returns false if the new enchant has no group, or if any existing enchant has no group
        // or shares its group. Example: existing groups {A, B} with new group C gives true;
        // existing {A, C} with new C gives false.
        ResourceManager manager = ServiceLocator.getProfileState().getResourceManager();
        String groupName = manager.resourceGroup(enchantName);
        if (groupName == null)
            return false;

        for (String item : building.getEnchants()) {
            String itemGroupName = manager.resourceGroup(item);
            if (itemGroupName == null || itemGroupName.equals(groupName))
                return false;
        }

        return true;
    }

    /**
     * Builds one warehouse cell per entry of mEnchants, showing the item's name, owned count and
     * large icon.
     */
    public class GridViewAdapter extends BaseAdapter {
        private Context mContext;

        public GridViewAdapter(Context c) {
            mContext = c;
        }

        public void clearImageCache() {
            imageSoftCache.clear();
        }

        public int getCount() {
            // Before the list is built, a null list gives an empty grid instead of an exception.
            return mEnchants == null ? 0 : mEnchants.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View buttonView;
            if (convertView == null) {  // if it's not recycled, inflate a new cell
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                buttonView = inflater.inflate(R.layout.warehouse_cell, parent, false);
            } else {
                buttonView = convertView;
            }
            TextView label_name = (TextView) buttonView.findViewById(R.id.label_name);
            TextView label_price = (TextView) buttonView.findViewById(R.id.label_price);
            ImageView imageView = (ImageView) buttonView.findViewById(R.id.image);
            ImageView price_type = (ImageView) buttonView.findViewById(R.id.price_type);
            // The cell layout is shared with the warehouse. Here the price-type icon is hidden
            // because the label shows how many of the enchant the player owns, not a price.
            price_type.setVisibility(View.GONE);
            InventoryItem item = mEnchants.get(position);
            label_name.setText(Game.getStringById(item.getName()));
            label_price.setText(String.valueOf(ServiceLocator.getProfileState().getResourceManager().resourceCount(item.getResId())));
            label_price.setGravity(Gravity.CENTER_HORIZONTAL);

            String imageName = ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(item.getResId());
            Bitmap bmp = null;

            // A cached reference may have been cleared by the garbage collector; in that case get
            // returns null and the icon is decoded again below.
            SoftReference<Bitmap> ref = imageSoftCache.get(imageName);
            if (ref != null)
                bmp = ref.get();

            if (bmp == null) {
                try {
                    // Any load error is swallowed, leaving the image view as it was. A null bitmap
                    // from getImage is still cached, so the next lookup retries the load.
                    bmp = ServiceLocator.getContentService().getImage("icons/" + imageName);
                    imageSoftCache.put(imageName, new SoftReference<Bitmap>(bmp));
                } catch (Exception e) {

                }
            }
            if (bmp != null)
                imageView.setImageBitmap(bmp);

            return buttonView;
        }
    }
}
