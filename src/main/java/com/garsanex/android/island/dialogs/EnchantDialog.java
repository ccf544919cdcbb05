/*
 * Builds and shows a grid dialog that lists the enchant bonuses the player can apply to one slot
 * of a building, then applies the chosen enchant after the player confirms. The static show method
 * blocks a second instance with the isShowing flag and builds the dialog inside a posted Runnable.
 * The flag is cleared by the dismiss listener, or directly when no enchants remain and no dialog
 * is made. The constructor filters the bonus list into enchants and builds the dialog. It then
 * attaches EnchantAdapter, which renders cells from that same list and shares the outer
 * bitmapCache.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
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

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.bonus.BonusItem;
import com.garsanex.android.island.bonus.BonusList;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class EnchantDialog {
    /**
     * Created only when at least one enchant survives filtering; otherwise it stays null.
     */
    private Dialog dialog;
    /**
     * Static, so it blocks a second dialog across all instances; set in show and cleared on
     * dismiss or when nothing is listed.
     */
    private static boolean isShowing = false;
    /**
     * Filtered copy of the bonus list. The adapter and the item click listener both index it by
     * grid position, so its order is the grid order.
     */
    private ArrayList<BonusItem> enchants;
    private ResourceManager storage = ServiceLocator.getUserProfile().getResourceManager();
    /**
     * Icon bitmaps keyed by large-icon path. The soft references let the memory be reclaimed, and
     * getView then reloads the icon. Cleared when the close button is pressed.
     */
    HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();

    EnchantAdapter adapter;

    /**
     * slot is passed through to applyEnchant, and callback, when not null, runs after a confirmed
     * enchant.
     */
    public EnchantDialog(Building building, final int slot, final BuildingWindow.ActionCallback callback) {
        super();

        BonusList bonusList = new BonusList();
        // The full bonus list from getBonus(2) is the starting point that the steps below narrow
        // down.
        ArrayList<BonusItem> items = bonusList.getBonus(2).build();

        // keep only enchant bonuses
        enchants = (ArrayList<BonusItem>) items.clone();
        // Iterates the original list and removes from the clone, so removals never disturb the
        // loop. A null key or a key without "enchant" is dropped.
        for (BonusItem bonus : items){
            if (bonus.getKey() == null || !bonus.getKey().contains("enchant")) {
                enchants.remove(bonus);
            }
        }

        // Buildings with energy use keep only the energy-increase, staff-reduction and combined
        // staff-and-energy-reduction enchants; every other enchant is removed.
        if (building.hasEnergyUse()) {
            for (BonusItem bonus : items) {
                // A null key is tested first and skips the remaining checks.
                boolean isEnchant = bonus.getKey() == null
                        || (!bonus.getKey().contains("enchant_energy_increase")
                        && !bonus.getKey().contains("enchant_staff_reduction")
                        && !bonus.getKey().contains("enchant_staff_and_energy_reduction"));
                if (isEnchant) {
                    enchants.remove(bonus);
                }
            }
        }
        else if (!building.isPaidWithPiastres()) {
            for (BonusItem bonus : items) {
                if (bonus.getKey() == null || bonus.getKey().contains("enchant_energy_increase")) {
                    enchants.remove(bonus);
                }
            }
        }

        // With nothing to list, no dialog exists and no dismiss listener will run, so the flag is
        // reset here to let show open the window again later.
        if (enchants.size() == 0) {
            showNoEnchantsWarning();
            isShowing = false;
        } else {
            Activity activity = c.h().b();
            dialog = new Dialog(activity, R.style.SettingsDialogTheme);
            dialog.setContentView(R.layout.choose_enchant_window);

            // The flag is reset inside a posted Runnable, matching how show posts the
            // construction.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
                            isShowing = false;
                        }
                    });
                }
            });

            Button close = (Button)dialog.findViewById(R.id.but_close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Clearing after dismiss drops every cached icon reference held by this
                    // instance.
                    adapter.clearCache();
                }
            });

            final GridView gridView = (GridView)dialog.findViewById(R.id.gridview);
            adapter = new EnchantAdapter(c.h().b());
            gridView.setAdapter(adapter);
            // The grid position indexes enchants directly, because the adapter's getItem returns
            // null.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    final BonusItem item = enchants.get(position);
                    c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            final String enchantName = item.getKey();
                            // Applying is offered only when the building does not already carry
                            // this enchant. Otherwise a warning is shown with the same-effect text
                            // from storage.
                            if (!ServiceLocator.getStateStore().hasEnchant(building, enchantName)) {
                                WindowUtils.showEnchantAcceptDialog(enchantName, false, new WindowUtils.SimpleCallback() {
                                    @Override
                                    public void onConfirm() {
                                        // Dismissal is posted rather than done inline; the enchant
                                        // is applied below without waiting for it.
                                        c.h().f().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                            }
                                        });

                                        // The enchant is applied only when the building has
                                        // enchant slots and the state store lists at least one
                                        // slot for this enchant name. The callback runs in either
                                        // case.
                                        if (building.getEnchantSlots() != null) {
                                            ArrayList<String> slots = ServiceLocator.getStateStore().getEnchantList(enchantName);
                                            if (slots != null && slots.size() > 0) {
                                                ServiceLocator.getStateStore().applyEnchant(building, enchantName, slot);
                                            }
                                        }

                                        if(callback != null) {
                                            callback.onComplete();
                                        }
                                    }
                                });
                            }
                            else {
                                String message = storage.getSameEffectAlert(enchantName);
                                MessageDialog.showWarning(message);
                            }
                        }
                    });
                }
            });

            dialog.show();
        }
    }

    /**
     * Does anything only while the flag is false. The flag is set before the posted construction,
     * so a second call made in the meantime is ignored.
     */
    public static void show(final Building building, final int slot, final BuildingWindow.ActionCallback callback){
        if (!isShowing){
            isShowing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new EnchantDialog(building, slot, callback);
                }
            });
        }
    }

    /**
     * Shown in place of the grid when filtering leaves no enchants.
     */
    private void showNoEnchantsWarning() {
        String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
        String message = IslandGameController.getLocalizedStringById(R.string.you_have_no_enchants_text);
        String ok = IslandGameController.getLocalizedStringById(R.string.buttonOkText);

        MessageDialog.show(title, message, ok, null);
    }


    /**
     * Reads the outer enchants list and bitmapCache, so it only works for the EnchantDialog that
     * created it.
     */
    public class EnchantAdapter extends BaseAdapter {
        private Context context;

        public EnchantAdapter(Context c) {
            context = c;
        }

        public int getCount() {
            // Returns 0 when enchants is null.
            return (enchants == null) ? 0 : enchants.size();
        }

        /**
         * Lookups go through enchants by position instead.
         */
        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        public void clearCache() {
            bitmapCache.clear();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a cell only when there is no recycled view; the lookups below then fill
            // either kind.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.warehouse_cell, parent, false);
            }

            TextView label_name = (TextView)convertView.findViewById(R.id.label_name);
            TextView label_price = (TextView)convertView.findViewById(R.id.label_price);
            ImageView imageView = (ImageView)convertView.findViewById(R.id.image);
            ImageView priceType = (ImageView)convertView.findViewById(R.id.price_type);

            // Enchant cells show a count instead of a price, so the price-type icon is hidden.
            priceType.setVisibility(View.GONE);
            final BonusItem item = enchants.get(position);
            label_name.setText(IslandGameController.getLocalizedString(item.getText()));
            // The label shows how many of this enchant the player holds, read from the resource
            // manager by the bonus key.
            label_price.setText(String.valueOf(ServiceLocator.getUserProfile().getResourceManager().getResourceCount(item.getKey())));
            label_price.setGravity(Gravity.CENTER_HORIZONTAL);

            Bitmap bmp = null;

            final String path = ServiceLocator.getUserProfile().getResourceManager().getLargeIconPath(item.getKey());
            // A cache hit whose soft reference has been cleared yields null and falls through to a
            // reload.
            final SoftReference<Bitmap> cachedBitmap = bitmapCache.get(path);
            if (cachedBitmap != null) {
                bmp = cachedBitmap.get();
            }

            if (bmp == null) {
                // If loading throws, the exception is dropped, nothing is cached, and the image
                // view is left as it was.
                try {
                    bmp = ServiceLocator.getAssetLoader().loadBitmap("icons/" + path);
                    bitmapCache.put(path, new SoftReference<Bitmap>(bmp));
                } catch (Exception e) {
                }
            }

            if (bmp != null) {
                imageView.setImageBitmap(bmp);
            }

            return convertView;
        }
    }
}
