/*
 * Shows a purchase or reward window for a product, looked up by id in the game controller's
 * building map. With no item list, the cells come from the product's configured entries and the
 * button starts the purchase. With a list, the cells come from the given rewards and the button
 * becomes an OK button that only closes. show posts construction through org.cocos2d.h.c.h().f()
 * and keeps the object as instance only if a dialog was actually built. The static showing flag
 * blocks overlapping windows until dismissal, buy or an early constructor return clears it.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.bonus2.BonusEntry;
import com.garsanex.android.island.bonus2.ConfiguredBonus;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductDialog {
    /**
     * Set by show before the posted constructor runs. It is cleared by dismissal, by buy, or by
     * the constructor's early returns.
     */
    private static volatile boolean showing = false;
    /**
     * Set only once a dialog exists, so the static dismiss never calls close on a half-built
     * object.
     */
    private static volatile ProductDialog instance = null;
    private Dialog dialog;
    /**
     * Supplies the configured entry list and the fallback title; it is non-null whenever dialog is
     * non-null.
     */
    private ConfiguredBonus product;
    /**
     * Used by the bonus_chest tap handler for the title, description, icon and possible awards.
     */
    private ResourceManager itemCatalog = ServiceLocator.getUserProfile().getResourceManager();
    /**
     * When null, the configured entries are shown and the button buys.
     */
    ArrayList<RewardItem> items;

    /**
     * An unknown product, or a missing building map, makes the constructor return early and clear
     * the flag. No window is shown and the half-built object is not kept as instance.
     */
    public ProductDialog(final String productId, String title, final ArrayList<RewardItem> items, boolean free) {

        HashMap<String, ConfiguredBonus> configuredBon = ServiceLocator.getGameController().getBuildings();
        if(configuredBon == null) {
            showing = false;
            return;
        }

        product = configuredBon.get(productId);
        if( product == null) {
            showing = false;
            return;
        }
        this.items = items;
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.purchase_product_view);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                instance = null;
                showing = false;
            }
        });

        TextView textView = (TextView) dialog.findViewById(R.id.textView);
        // A null title falls back to the product's configured parameter string.
        textView.setText(title==null ? product.getParam() : title);

        Button closeButton = (Button) dialog.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        Button buttonBuy = (Button) dialog.findViewById(R.id.button_buy);
        // Configured entries are offered for sale. A given reward list is shown as already
        // granted, with a blue OK button that only closes.
        if(this.items == null) {
            buttonBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buy(productId);
                }
            });
        } else {
            buttonBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
            buttonBuy.setBackgroundResource(R.drawable.button_glass_blue);
            buttonBuy.setText(R.string.buttonOkText);
        }

        populateItems();
        dialog.show();
    }

    /**
     * Closes the current window, if there is one, through the same path as the close button.
     */
    public static void dismiss() {
        if (instance != null) {
            instance.close();
        }
    }

    /**
     * Ignored while a window is open or pending.
     */
    public static void show(final String productId, final String title, final ArrayList<RewardItem> items, final boolean free) {
        if(showing)
            return;
        showing = true;

        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                ProductDialog created = new ProductDialog(productId, title, items, free);
                // A null dialog means the constructor returned early and has already cleared
                // showing.
                if (created.dialog != null) {
                    instance = created;
                }
            }
        });
    }

    /**
     * Same as the four-argument show with free set to false.
     */
    public static void show(final String productId, final String title, final ArrayList<RewardItem> items) {
        show(productId, title, items, false);
    }

    /**
     * Count and source follow the same items-null test as fillItemAt. A cell whose binding throws
     * is dropped, so the row may be shorter than the list.
     */
    private void populateItems() {
        LayoutInflater inflater = (LayoutInflater) org.cocos2d.h.c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.itemsLayout);

        int numberOfItems = (items==null)? product.getEntries().size() : items.size();

        for (int i = 0; i < numberOfItems; i++) {
            RelativeLayout inflatedLayout = (RelativeLayout) inflater.inflate(R.layout.purchase_item_view, null, false);

            try {
                fillItemAt(i, inflatedLayout);
            } catch (Exception ex) {
                ex.printStackTrace();
                inflatedLayout = null;
            }

            if (inflatedLayout != null) {
                layout.addView(inflatedLayout);
            }
        }
    }

    private void fillItemAt(int index, RelativeLayout cell) {
        // Entries are cast to BonusEntry; an element of another type throws, and populateItems
        // drops that cell.
        if(items == null) {
            BonusEntry entry = (BonusEntry) product.getEntries().get(index);
            bindEntry(entry, cell);
        }
        else {
            bindItem(items.get(index), cell);
        }
    }


    /**
     * Flagged entries get a placeholder icon and hidden-gift text, and bindCell then hides their
     * count and skips the tap handler. Otherwise blueprint types get a generated icon and
     * catalogue types a large icon path. Any other type leaves the cell unfilled, but it is still
     * added.
     */
    private void bindEntry(BonusEntry entry, RelativeLayout cell) {
        int num = 0;
        boolean hidden = entry.isFlagged();
        if (hidden) {
            bindCell(cell, "icons/bank/icon_unknown.png", org.cocos2d.h.c.h().b().getString(R.string.bankHiddenGiftItem), hidden,
                    entry.getMaxCount(), true, null, null, 0);
        } else {
            String type = entry.getType();
            //blueprint
            if (type.contains("blueprint")) {
                String desc = "";
                Bitmap createdIcon = null;
                BlueprintManager blueprintManager = ServiceLocator.getUserProfile().getBlueprintManager();
                String itemId = entry.getValue();
                // A part shows its part number on the icon and passes it as num; a whole blueprint
                // gets an unlabelled icon and num 0.
                if (type.equals("blueprint_part")) {
                    num = entry.getBlueprintPartNum();
                    createdIcon = blueprintManager.createBlueprintIcon(itemId, String.valueOf(num));
                    desc = String.format(IslandGameController.getLocalizedStringById(R.string.blueprintDescription), num, blueprintManager.getBlueprintTitle(itemId));
                } else {
                    num = 0;
                    createdIcon = blueprintManager.createBlueprintIcon(itemId, (String) null);
                    desc = String.format(IslandGameController.getLocalizedStringById(R.string.blueprintWholeDescription), blueprintManager.getBlueprintTitle(itemId));
                }
                bindCell(cell, createdIcon, desc, hidden, entry.getMaxCount(), true, itemId, type, num);
            }
            //resource, cert
            else if (type.contains("resource") || type.contains("cert") || type.contains("recipe") || type.contains("chest_bonus") || type.equals("bonus_chest")) {
                // Here chest_bonus is matched by substring, whereas bindItem requires an exact
                // match.
                ResourceManager itemsCatalog = ServiceLocator.getUserProfile().getResourceManager();
                String itemId = entry.getValue();
                String iconName = "icons/" + itemsCatalog.getLargeIconPath(itemId);
                String title = itemsCatalog.getResourceTitle(itemId);

                if (type.equals("cert")) {
                    title = String.format("%s \"%s\"", IslandGameController.getLocalizedStringById(R.string.certTitle), title);
                }
                bindCell(cell, iconName, title, hidden, entry.getMaxCount(), false, itemId, type, 0);
            }
        }
    }

    /**
     * Uses the same type dispatch as bindEntry but reads a granted reward. Blueprints show
     * getCount, other types show getAmount, and no cell is ever hidden. A type that matches no
     * branch leaves the cell unfilled.
     */
    private void bindItem(RewardItem item, RelativeLayout cell) {
        String dropType = item.getType();
        //blueprint
        if (dropType.contains("blueprint")) {
            Resources res = org.cocos2d.h.c.h().b().getResources();
            String desc = "";
            Bitmap createdIcon = null;
            BlueprintManager blueprintManager = ServiceLocator.getUserProfile().getBlueprintManager();
            String itemId = item.getDropName();

            createdIcon = blueprintManager.createBlueprintIcon(itemId, String.valueOf(item.getAmount()));
            int num = 0;
            if (dropType.equals("blueprint_part")) {
                num = item.getAmount();
                desc = String.format(res.getString(R.string.blueprintDescription), item.getAmount(), blueprintManager.getBlueprintTitle(itemId));
            } else {
                num = 0;
                desc = String.format(res.getString(R.string.blueprintWholeDescription), blueprintManager.getBlueprintTitle(itemId));
            }
            bindCell(cell, createdIcon, IslandGameController.getLocalizedString(desc), false, item.getCount(), true, itemId, dropType, num);
        }
        //resource, cert
        else if (dropType.contains("resource") || dropType.contains("cert") || dropType.contains("recipe") || dropType.equals("chest_bonus") || dropType.equals("bonus_chest")) {
            ResourceManager itemsCatalog = ServiceLocator.getUserProfile().getResourceManager();
            String itemId = item.getDropName();
            String iconName = "icons/" + itemsCatalog.getLargeIconPath(itemId);
            String title = itemsCatalog.getResourceTitle(itemId);

            if (dropType.equals("cert")) {
                title = String.format("%s \"%s\"", IslandGameController.getLocalizedStringById(R.string.certTitle), title);
            }
            bindCell(cell, iconName, title, false, item.getAmount(), false, itemId, dropType, 0);
        }
    }

    /**
     * Loads the icon from a path or uses a given Bitmap. With invertImage, the bitmap and any tap
     * handler go to itemIconContainer instead of itemIcon. A null title keeps the layout's own
     * label text.
     */
    private void bindCell(RelativeLayout cell, final Object icon, String titleText, boolean hidden, final int count, boolean invertImage, final  String itemId,final  String dropType,final  int num) {

        ImageView iconImage = (ImageView) cell.findViewById(R.id.itemIcon);
        TextView itemLabel = (TextView) cell.findViewById(R.id.itemText);
        TextView itemCount = (TextView) cell.findViewById(R.id.itemCount);
        Bitmap bitmap = null;

        if (icon != null) {
            if (icon instanceof String) {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap((String) icon);
            } else if (icon instanceof Bitmap) {
                bitmap = (Bitmap) icon;
            }
        }

        if (bitmap != null) {
            if(invertImage) {
                iconImage = (ImageView) cell.findViewById(R.id.itemIconContainer);
            }
            iconImage.setImageBitmap(bitmap);
        }

        if (titleText != null) {
            itemLabel.setText(titleText);
        }

        // Hidden cells lose the count and the button line and get no tap handler, so nothing about
        // their contents is shown.
        if (hidden) {
            itemCount.setVisibility(View.GONE);
            cell.findViewById(R.id.item_button_line).setVisibility(View.GONE);
        } else {
            String pcs = org.cocos2d.h.c.h().b().getString(R.string.soc_pcsText);
            // The count is shown with the localized pieces suffix, so 5 becomes "5 " followed by
            // that text.
            itemCount.setText(String.valueOf(count) + " "+pcs);

            // blueprint_part is tested before blueprint because it contains that word, and
            // certificate ids starting with build_ open building info without that six-character
            // prefix.
            if (itemId != null) {
                iconImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dropType != null) {
                            if (dropType.contains("blueprint_part")) {
                                BlueprintWindow.show(itemId, num, count, true);
                            } else if (dropType.contains("blueprint")) {
                                BlueprintWindow.show(itemId, count, true);
                            } else if (dropType.contains("cert")) {
                                if (itemId.startsWith("build_")) {
                                    BuildingInfoWindow.show(itemId.substring(6), true, true);
                                } else {
                                    WindowUtils.showItemInfo(itemId);
                                }
                            } else if (dropType.equals("chest_bonus")) {
                                WindowUtils.showChestBonusDialog(itemId, null, null, 3);
                            } else if (dropType.equals("bonus_chest")) {
                                ChestRewardDialog2.show(itemCatalog.getResourceTitle(itemId),itemCatalog.getResourceDescription(itemId),"icons/"+itemCatalog.getResourceIcon(itemId) ,(ArrayList)itemCatalog.getResourceDesc(itemId).get("possible_award"));
                            } else {
                                WindowUtils.showItemInfo(itemId);
                            }
                        } else {
                            WindowUtils.showItemInfo(itemId);
                        }
                    }
                });
            }
        }
    }

    /**
     * Plays the click sound and dismisses; the dismiss listener then clears instance and showing.
     */
    public void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Clears the flag and closes first. It then starts consumption of productId only when online
     * and billing is ready, and each failure shows its own message.
     */
    private void buy(String productId) {
        showing = false;
        dialog.dismiss();
        if(ServiceLocator.getSaveManager().isOnline()) {

            if (PurchaseManager2.getInstance().isBillingReady()) {
                PurchaseManager2.getInstance().consumePurchase(productId);

            } else {
                String errorText = org.cocos2d.h.c.a.getString(R.string.error);
                String closeText = org.cocos2d.h.c.a.getString(R.string.buttonCloseText);
                MessageDialog.show(errorText, IslandGameController.getLocalizedStringById(R.string.google_play_unavailable), closeText, null);
            }
        } else {
            String errorText = org.cocos2d.h.c.a.getString(R.string.errorConnection);
            String closeText = org.cocos2d.h.c.a.getString(R.string.buttonCloseText);
            MessageDialog.show(errorText, org.cocos2d.h.c.a.getString(R.string.networkErrorTextPurchaseWindow), closeText, null);
        }
    }
}
